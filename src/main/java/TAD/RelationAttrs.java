/*
 * Holds a relation's Columns, IDvec, Aux and color strings and writes them onto its XML element;
 * colors go in a separate Colors element under Appendix, linked by id.
 */
package TAD;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class RelationAttrs {
    TRAD env;

    String Columns;
    String IDvec;
    String Aux;
    String ColorString;
    int flag;

    RelationAttrs(TRAD ENV) {
        env = ENV;
    }

    RelationAttrs(String columns, String idVec, String aux, TRAD ENV){
        env  = ENV;
        Columns = columns; IDvec = idVec; Aux = aux;
        flag = 0;
    }

    RelationAttrs(String columns, String idVec, String aux, int flag, TRAD ENV){
        env  = ENV;
        Columns = columns; IDvec = idVec; Aux = aux;
        this.flag = flag;
    }

    /**
     * A null field leaves that attribute on the element unchanged; env.doc, not doc, is used to
     * build nodes.
     */
    void  set(Element element, Document doc) {
        if (Columns != null) element.setAttribute("Columns", Columns);
        if (IDvec != null) element.setAttribute("IDvec", IDvec);
        if (Aux != null) element.setAttribute("Aux", Aux);
        if (ColorString != null) {
            String colorsId = element.getAttribute("ColumnColors");
            // DOM getAttribute gives an empty string when the attribute is absent, so a non-empty
            // id means the Colors node exists and only its text changes.
            if (colorsId != null && !colorsId.equals("")) {
                env.docEId.setNodeValue(colorsId, ColorString);
            } else {
                String id = env.docEId.getNewId(element.getAttribute("Id"));

                Element colorsElem = env.doc.createElement("Colors");
                colorsElem.setAttribute("Id", id);
                env.docEId.setNewIdElement(id, colorsElem);
                Text colorsText = env.doc.createTextNode(ColorString);
                colorsElem.appendChild(colorsText);
                ((Element)env.doc.getElementsByTagName("Appendix").item(0)).appendChild(colorsElem);

                // Storing the new id lets the next call update this Colors node instead of adding
                // another.
                element.setAttribute("ColumnColors", id);
            }
        }

    }
}
