package MelriVex;

import javax.swing.tree.DefaultTreeModel;

import org.w3c.dom.Document;

/**
 * Tree model of an XML document: the root node is the document element, and every node's
 * children are its child elements.
 */
public class XMLTreeModel extends DefaultTreeModel {
    private Document document;

    public XMLTreeModel(){
        super(null);
    }

    public void setDocument(Document document){
        this.document = document;
        // setRoot tells the tree that the whole structure changed.
        setRoot(new XMLTreeNode(document.getDocumentElement(),null));
    }

    public Document getDocument(){
        return document;
    }
}
