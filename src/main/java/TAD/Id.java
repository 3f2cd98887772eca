/*
 * Indexes every element of an XML document that has a non-empty Id attribute, mapping that value
 * to its element, and answers lookups by Id for tag name, text, attributes, short and long names
 * and codes. New Ids are built from a prefix plus "_" and a counter, and are reserved in the same
 * map with a null element until setNewIdElement binds one; until then getElement reports them as
 * absent. Text, attribute and removal edits go straight to the DOM through the looked-up element.
 * remove() clears and nulls both maps, so it must be the last call on the object.
 */
package TAD;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Id {
  private TRAD env;
  private Utility util;

  /**
   * Maps each Id to its element; when the document repeats an Id, the element later in document
   * order wins because put overwrites. Ids reserved by getNewId sit here with a null value.
   */
  HashMap<String, Element> set = new HashMap<String, Element>();
  /**
   * Last counter handed out for each prefix, so the next getNewId search starts just past it.
   */
  HashMap<String, Integer> lastId = new HashMap<String, Integer>();

  Id(Document xmlDocument, TRAD env) {
    this.env = env;
    util = new Utility(env);
    if (xmlDocument == null) return;
    String attr = null;

    NodeList nodeList = xmlDocument.getElementsByTagName("*");
    if (nodeList == null) {
      System.out.println("nodeList is null");
      return;
    }
    for (int i = 0; i < nodeList.getLength(); i++) {
      Element item = (Element) nodeList.item(i);
      attr = item.getAttribute("Id");
      // getAttribute gives "" for an element without Id, so such elements are skipped.
      if (attr.equals("")) {
      } else {
        set.put(attr, item);
      }
    }
  }

  /**
   * Strips a trailing "_digits" suffix to get the prefix, then takes the first free prefix_N.
   * Example: "Row_12" skips 2 and 1, finds '_' at index 3, so the prefix is "Row" and the first
   * call yields "Row_1" unless that Id is taken. "Row12" has no underscore, so the prefix stays
   * "Row12" and the result is "Row12_1".
   */
  public String getNewId(String originalId) {
    String prefix = originalId;
    int l = originalId.length() - 1;
    char c;
    for (; l > -1; l--) {// search backwards for the first non numeric character
      c = originalId.charAt(l);
      if (c >= '0' & c <= '9') {
        continue;
      } else {
        if (c == '_') prefix = originalId.substring(0, l);
        break;
      }
    }
    int i = 1;
    if (lastId.containsKey(prefix)) {
      i = lastId.get(prefix);
      i++;
    }
    String newId = "";
    while (true) {
      newId = prefix + "_" + String.valueOf(i);
      if (!set.containsKey(newId)) {
        // Reserving with null keeps a second call from returning the same Id before an element is
        // bound to it.
        set.put(newId, null);
        lastId.put(prefix, i);
        break;
      }
      i++;
    }
    return newId;
  }

  /**
   * Returns null for a null or empty Id, an unregistered Id, or one only reserved; the callers
   * below that dereference the result require a registered, bound Id.
   */
  public Element getElement(String id) {
    if ((id == null) || (id.equals(""))) {
      return null;
    }

    if (!set.containsKey(id)) {
      System.out.println("no such Id registered:".concat(id));
      return null;
    }

    Element e = set.get(id);
    if (e == null) {
      System.out.println("The element is null in Id.getElement:" + id);
      return null;
    }

    return e;
  }

  public String getTagName(String id) {
    Element e = getElement(id);
    return e.getTagName();
  }

  /**
   * Returns the value of the first child node, or "" when there is none; per DOM that value is
   * null when the first child is an element.
   */
  public String getNodeValue(String id) {// Node value does not need language
                                         // number
    if (id == null) {
      return null;
    }
    if (getElement(id) == null) {
      return null;
    }
    if (getElement(id).getChildNodes() == null) {
      return "";
    }
    if (getElement(id).getChildNodes().item(0) == null) {
      return "";
    } else {
      return (getElement(id).getChildNodes().item(0).getNodeValue());
    }
  }

  public String getLongName(String id) {
    return getLongName(id, env.getLanguageNumber());
  }

  /**
   * languageNumber indexes the split LongName list and must be below its length; the text of the
   * chosen Id's first child is returned.
   */
  public String getLongName(String id, int languageNumber) {
    // example:
    // id=02CosmosDataTable:
    // LongName="_none_ _CosmosDataTable_lab _Statistick_lab _Cosmos_lab"
    // <LongName Id="_CosmosDataTable_lab">F&sched; gegevensbladen</LongName>
    // <LongName Id="_Statistick_lab">F&sched; statistiek</LongName>
    // the first index is _none_

    String feedbackLongName = null;

    // get all elements from the LongName attribute
    String[] myElementArray = util.split((getElement(id).getAttribute("LongName")));

    // Now pick one
    String elementId = myElementArray[languageNumber];

    // Now find the LongName value
    Element e = getElement(elementId);
    Node n = e.getChildNodes().item(0);
    feedbackLongName = n.getNodeValue();

    return feedbackLongName;
  }

  public String getShortName(String id) {
    return getElement(id).getAttribute("ShortName");
  }

  public String getAttribute(String nr, String attName) {
    return getElement(nr).getAttribute(attName);
  }

  /**
   * The data vector of the shown relation of this document is tried first. If there is none, the
   * Code attribute is used, then the Code of a single RefId. Code entries are Ids whose text is the
   * code.
   */
  public String[] getCode(String id, int linkSet) {
    if (id.equals("")) return null;
    String[] code = null;
    // Reference comparison: the data vector is consulted only when the shown relation's document
    // is this environment's document.
    if (env.rel != null && env.rel.doc == env.doc) {
      DataVector dv = env.rel.getDvById(id);
      if (dv != null) code = dv.getCode(linkSet);
      if (code != null) return code;
    }
    Element e = getElement(id);
    String codeString = e.getAttribute("Code");
    if (codeString == null || codeString.equals("")) {
      String[] refIds = util.split(e.getAttribute("RefId"));
      // A RefId is followed only when exactly one is listed; none or several give null.
      if (refIds.length != 1) return null;
      codeString = getElement(refIds[0]).getAttribute("Code");
      if (codeString == null | codeString.equals("")) return null;
    }
    String[] s = util.split(codeString);
    // An out-of-range link set falls back to the first code, for example two codes and linkSet 5
    // use index 0.
    if (linkSet >= s.length) linkSet = 0;
    String ret = s[linkSet];
    // The selected code entry is itself an Id; its trimmed text is the code value.
    ret = getNodeValue(ret).trim();
    return util.getDoubleQuotedCell(ret);
  }

  public void setNewIdElement(String nr, Element element) {
    set.put(nr, element);
  }

  /**
   * Overwrites the first child's value, or appends a new text node when the element has no
   * children.
   */
  public void setNodeValue(String id, String newValue) {
    Node textNode = getElement(id).getChildNodes().item(0);
    if (textNode != null) textNode.setNodeValue(newValue);
    else getElement(id).appendChild(getElement(id).getOwnerDocument().createTextNode(newValue));
  }

  public void setAttribute(String id, String attName, String newValue) {
    getElement(id).setAttribute(attName, newValue);
  }

  /**
   * Detaches the element from its parent, which it must have, and unregisters its Id.
   */
  public void removeElement(String id) {
    Element e = getElement(id);
    e.getParentNode().removeChild(e);
    set.remove(id);
  }

  /**
   * Unregisters the Id only; the DOM is left untouched.
   */
  public void remove(String ref) {
    set.remove(ref);
  }

  public void remove() {
    set.clear();
    set = null;
    lastId.clear();
    lastId = null;
  }

}
