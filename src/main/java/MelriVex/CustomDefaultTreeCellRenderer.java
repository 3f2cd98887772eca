package MelriVex;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws a node with its label and the folder or leaf icons, and gives it the node's text (the
 * file it opens) as tooltip. Nodes without text have no tooltip.
 */
public class CustomDefaultTreeCellRenderer extends DefaultTreeCellRenderer {

    public Component getTreeCellRendererComponent(JTree tree,Object value,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus){
        super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
        String text = null;
        if (value instanceof XMLTreeNode){
            text = ((XMLTreeNode)value).getText().trim();
            if (text.equals("")){
                text = null;
            }
        }
        setToolTipText(text);
        return this;
    }
}
