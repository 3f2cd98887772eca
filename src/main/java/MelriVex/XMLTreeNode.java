package MelriVex;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * One element of the document in the tree. Its children are its child elements, made once when
 * the node is made, so the tree always gets the same node objects back.
 */
public class XMLTreeNode implements TreeNode {
    private Element element;
    private XMLTreeNode parent;
    private Vector<XMLTreeNode> children = new Vector<XMLTreeNode>();

    public XMLTreeNode(Element element,XMLTreeNode parent){
        this.element = element;
        this.parent = parent;
        NodeList list = element.getChildNodes();
        for(int i=0;i<list.getLength();i++){
            if(list.item(i) instanceof Element){
                children.addElement(new XMLTreeNode((Element)list.item(i),this));
            }
        }
    }

    public String getAttribute(String name){
        return element.getAttribute(name);
    }

    /**
     * The element's own text (text and CDATA children), without the text of its child elements.
     */
    public String getText(){
        String text = "";
        NodeList list = element.getChildNodes();
        for(int i=0;i<list.getLength();i++){
            if(list.item(i) instanceof Text){
                text += list.item(i).getNodeValue();
            }
        }
        return text;
    }

    /**
     * The label in the tree: the name attribute, or the tag name when there is none.
     */
    public String toString(){
        String name = element.getAttribute("name");
        if(name.equals("")){
            return element.getTagName();
        }
        return name;
    }

    public TreeNode getChildAt(int childIndex){
        return children.elementAt(childIndex);
    }

    public int getChildCount(){
        return children.size();
    }

    public TreeNode getParent(){
        return parent;
    }

    public int getIndex(TreeNode node){
        return children.indexOf(node);
    }

    public boolean getAllowsChildren(){
        return true;
    }

    // An element without child elements is a leaf, even if it has text.
    public boolean isLeaf(){
        return children.isEmpty();
    }

    public Enumeration<? extends TreeNode> children(){
        return children.elements();
    }
}
