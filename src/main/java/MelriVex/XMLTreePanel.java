/*
 * Swing panel that shows an XML Document as a JTree through XMLTreeModel. A title bar holds expand
 * and help buttons plus the caller's close button, and a read-only field sits below the tree.
 * Selecting a node whose path ends in an XMLTreeNode shows its text in the field. When the trimmed
 * text is not empty, Library followed by that text goes to env.inputFile. Right-clicking a row
 * selects it and expands its whole subtree, and the expand button opens every row.
 */
package MelriVex;

import TAD.Images;
import TAD.MyButton;
import TAD.TRAD;
import TAD.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

public class XMLTreePanel  extends JPanel {
    private JTree tree;
    private XMLTreeModel model;
    private TRAD env;
    private Utility util;
    private JButton closeButton;

    public XMLTreePanel(TRAD env,String Library,JButton closeButton,String title ){
        this.env = env;
        this.util = new Utility(env);
        this.closeButton = closeButton;
        env.frame.getFont().getSize();
        // Icons are 2.2 times the effective font size, truncated: font size 12 gives 26 pixels.
        ImageIcon opicon = Images.ScaledIcon(env.getTRADicons()+"open.png",(int)(env.effectiveFontSize*2.2));
        ImageIcon help = Images.ScaledIcon(env.getTRADicons()+"question.gif",(int)(env.effectiveFontSize*2.2));
        this.setLayout(new BorderLayout());
        model = new XMLTreeModel();
        tree = new JTree();
        tree.setModel(model);
        // A JTree shows cell tooltips only once it is registered with the ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);
        CustomDefaultTreeCellRenderer custumeRenderer =  new CustomDefaultTreeCellRenderer ();
        custumeRenderer.setLeafIcon(new ImageIcon(env.images.born));
        tree.setCellRenderer(custumeRenderer);
        tree.setShowsRootHandles(true);
        tree.setEditable(false);

        // right click selects the row and expands its whole subtree
        MouseAdapter rightClickListener = new MouseAdapter() {
            public void mousePressed(MouseEvent evt){
                if (SwingUtilities.isRightMouseButton(evt)){
                    // getRowForLocation gives -1 when the click is not on a row, so clicks on
                    // empty space do nothing.
                    int row = tree.getRowForLocation(evt.getX(), evt.getY());
                    if (row != -1) {
                        tree.setSelectionRow(row);
                        for (TreePath selectedPath : tree.getSelectionPaths()){
                            expandAll(tree, selectedPath, true);
                        }
                    }
                }
            }
        };

        tree.addMouseListener(rightClickListener);
        JScrollPane scrollPane = new JScrollPane(tree);
        // Base size of 330 by 550 pixels, scaled by env.expand: 1.5 gives 495 by 825.
        scrollPane.setPreferredSize(new Dimension((int)(330*env.expand),(int)(550*env.expand)));
        this.add(scrollPane,BorderLayout.CENTER);
        JTextField clickedNode = new JTextField();
        clickedNode.setEditable(false);
        clickedNode.setBackground(env.bgcolor);
        clickedNode.setFont(env.buttonFont);
        this.add(clickedNode,BorderLayout.SOUTH);

        MyButton expandButton = new MyButton(opicon,opicon,opicon);
        expandButton.setToolTipText(env.dict.get("expand all nodes"));
        expandButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                expand();
            }
        });
        MyButton helpButton = new MyButton(help,help,help);
        helpButton.setToolTipText(env.dict.get("help"));
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                env.help.show(Library,"index.htm");
            }
        });
        JPanel panel = new JPanel();
        panel.setBackground(env.bgcolor);
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(expandButton);
        panel.add(helpButton);
        // The caller's close button joins this bar; a Swing component has a single parent, so it
        // leaves any earlier container.
        panel.add(closeButton);
        JPanel upperPanel = new JPanel();
        upperPanel.setLayout(new BorderLayout());
        JLabel label = new JLabel(title);
        label.setBackground(env.bgcolor);
        label.setOpaque(true);
        upperPanel.add(label,BorderLayout.CENTER);
        upperPanel.add(panel,BorderLayout.EAST);
        this.add(upperPanel,BorderLayout.NORTH);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getPath();
                // Only XMLTreeNode paths carry text; selecting any other node, or a path leaving
                // the selection, leaves the field unchanged.
                if (e.isAddedPath() && path.getLastPathComponent() instanceof XMLTreeNode){
                    XMLTreeNode selectedNode = (XMLTreeNode)path.getLastPathComponent();
                    selectedNode.getAttribute("name");
                    // The field shows the text untrimmed; only the trimmed text is used to build
                    // the input path.
                    String text = selectedNode.getText();
                    clickedNode.setText(text);
                    text = text.trim();
                    if (text != null && !text.equals("")){
                        // Library is prefixed as is, with no separator added between it and the
                        // node text.
                        env.inputFile(Library+text);
                    }
                }
            }

        });
    }

    public void setDocument(Document document){
        model.setDocument(document);
    }

    public Document getDocument() {
        return model.getDocument();
    }

    /**
     * getRowCount is read again on each pass, so children shown by expanding a row are expanded in
     * turn and the whole tree opens.
     */
    public void expand(){
        for(int i=0;i<tree.getRowCount();i++){
            tree.expandRow(i);
        }
    }

    /**
     * Works from the bottom row up, so collapsing a row never shifts the index of a row still to
     * be visited.
     */
    public void collapse(){
        for(int i=tree.getRowCount()-1;0<=i;i--){
            tree.collapseRow(i);
        }
    }

    /**
     * Every path component must be a TreeNode, since the node is cast without a check.
     */
    public void expandAll(JTree tree, TreePath path, boolean expand) {
        TreeNode node = (TreeNode)path.getLastPathComponent();
        // Children are handled first, recursing as deep as the subtree.
        if (node.getChildCount()>=0) {
            for (Enumeration e=node.children(); e.hasMoreElements(); ) {
                TreeNode n = (TreeNode)e.nextElement();
                TreePath npath = path.pathByAddingChild(n);
                expandAll(tree, npath, expand);
            }
        }
        if (expand){
            tree.expandPath(path);
        }else{
            tree.collapsePath(path);
        }
    }

}
