/*
 * Builds, loads, prunes and saves the XML DOM of a DandD instance, whose root holds Title,
 * BackGround, Data, DataBody and Appendix children. Text items such as titles, introductions, long
 * names, target objects and explanations become Text or Name elements in Appendix. The elements
 * that use them refer to them through space-separated id lists in attributes, and each new id is
 * registered in env.docEId. Relations go into Data and DataVectors into DataBody. Loading parses a
 * local file or an http address, rewrites old relation short names and rebinds the element fields;
 * saving stamps the document, removes DataVectors and Appendix items no longer referred to, and
 * writes env.doc through a file chooser that a background thread builds once the main frame is
 * visible. The Element fields and doc must point into the document being edited, so createDoc,
 * setDocument or initInstance has to run before the methods that append through them.
 */
package TAD;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Keeps cached references to the top-level elements of one instance document; several builders
 * append through these fields instead of looking the elements up, so the fields must be rebound
 * whenever another document becomes current.
 */
public class DandDinstance{
    private TRAD env;
    private Utility util;
    private Document doc = null;
    private DocumentBuilder builder = null;
    private Element root = null;
    /**
     * Set by either setBasalElements overload; initInstance rebinds Data, DataBody and Appendix
     * but not Title or BackGround.
     */
    public Element Title = null;
    public Element BackGround = null;
    public Element Data = null;
    public Element DataBody = null;
    public Element Appendix = null;
    /**
     * Introductionlist and Titlelist are bound only by initInstance and cleared by clean.
     */
    public Element Introductionlist = null;
    public Element Titlelist = null;
    /**
     * Language codes of the loaded instance, refreshed by accomodateLangs after it adds the
     * missing ones.
     */
    String[] instanceLangs = null;
    public MyJFileChooser fcDandD;
    /**
     * Set by every action event of the save chooser and consumed by save when the dialog returns
     * CANCEL_OPTION.
     */
    private boolean cancel = false;
    FcTask fcTask;
    // this is used for "clean up" 
    private String[] RefAttr = 
	{"Title","Introduction","ParentLongName","RefId","LongName","Block",
	 "Relations","TargetObject","Explanation","Columns","IDvec","Aux",
	 "Select","With","Axes","Values","Transform","Code","Unit","UnitDefinition",
	 "Range","PopulationDefinition","PostProcessing","Numeral","Ids"};
    /**
     * Names of the attributes whose values referredIds treats as space-separated id references;
     * filled from RefAttr in the constructor.
     */
    Set<String> attrSet = new HashSet<String>();
    
    private DOMParser parser = null;
    public DandDinstance(TRAD env){
	this.env = env;
	util = env.util;
	for(int i = 0; i < RefAttr.length; i++){
	    attrSet.add(RefAttr[i]);
	}
	// Starts the task that builds the save chooser once TRAD is up; save() waits for it if it is not ready.
	fcTask = new FcTask();
	fcTask.setDaemon(true); // keeps no JVM alive when TRAD stops before showing its frame
	fcTask.start();
    }
    /**
     * Drops only the Data, Appendix, DataBody, Introductionlist and Titlelist references; Title,
     * BackGround, root and the document itself stay as they are.
     */
    public void clean(){
	Data = null;
	Appendix = null;
	DataBody = null;
	Introductionlist = null;
	Titlelist = null;
    }
    /**
     * Rebinds the five top-level fields by tag lookup, so the document must already contain those
     * elements or the fields become null.
     */
    public void setDocument(Document doc){
	this.doc = doc;
	setBasalElements(doc);
    }
    public Document getDocument(){
	return doc;
    }
    /**
     * Order matters: builder first, then a new document with a DandD root, then a fresh id
     * registry for it, then the five elements are created and attached before the title and
     * introduction texts go into Appendix. languages and title are read index by index, so title
     * needs at least as many entries as languages.
     */
    public void createDoc(String[] languages, String[] intraStrings, String[] title){
	documentBuilder();
	makeDocAndsetRoot("DandD");
	// The previous registry belongs to the old document and is discarded before a new one is built
	// over doc.
	if(env.docEId != null){
	    env.docEId.remove();
	    env.docEId = null;
	}
	env.docEId = new Id(doc, env);
	setBasalElements();// set Title, BackGround, Data, DataBody, Appendix
	appendBasalElements();// Put Title, BackGround, Data, DataBody and Appendix
	setTitle(title, languages);// Put Title item
	setIntroduction(intraStrings);// Put Introduction item
    }
    public void documentBuilder(){
	try{
	    builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}catch(ParserConfigurationException e){
	    // On a configuration failure only the trace is printed and builder keeps its previous
	    // value.
	    e.printStackTrace(System.err);
	}
    }
    // set Title, BackGround, Data, DataBody, Appendix
    public void setBasalElements(){
	// The elements are created detached; appendBasalElements attaches them to the root.
	Title = doc.createElement("Title");
	BackGround = doc.createElement("BackGround");
	Data = doc.createElement("Data");
	DataBody = doc.createElement("DataBody");
	Appendix = doc.createElement("Appendix");
    }
    public void makeDocAndsetRoot(String str){
	// The root field is not set here; appendBasalElements reads it back from the new document.
	doc = builder.newDocument();
	Element rootElement = doc.createElement(str);
	doc.appendChild(rootElement);	
    }
    public void appendBasalElements(){
	root = doc.getDocumentElement();
	// Children go in the fixed order Title, BackGround, Data, DataBody, Appendix.
	root.appendChild(Title);
	root.appendChild(BackGround);
	root.appendChild(Data);
	root.appendChild(DataBody);
	root.appendChild(Appendix);
	// The root Id is the current time in milliseconds as a decimal string, registered in
	// env.docEId like every other new id.
	String newId = String.valueOf(System.currentTimeMillis());
	root.setAttribute("Id", newId);
	env.docEId.setNewIdElement(newId, root);
    }
    public void setBasalElements(Document doc){
	NodeList list = null;
	// item(0) takes the first element of each tag in document order and gives null when the tag is
	// absent.
	list = doc.getElementsByTagName("Title");
	Title = (Element)list.item(0);
	list = doc.getElementsByTagName("BackGround");
	BackGround = (Element)list.item(0);
	list = doc.getElementsByTagName("Data");
	Data = (Element)list.item(0);
	list = doc.getElementsByTagName("DataBody");
	DataBody = (Element) list.item(0);
	list = doc.getElementsByTagName("Appendix");
	Appendix = (Element) list.item(0);
    }
    // Title
    public void setTitle(String[] titleS, String[] languageS){
	String title = "";
	String languages = "";
	for(int i = 0; i < languageS.length; i++){
	    String newId = "title" + String.valueOf(i + 1);
	    Element Text = doc.createElement("Text");
	    Text.setAttribute("Id", newId);
	    env.docEId.setNewIdElement(newId, Text);
	    // An empty title is replaced in the caller's array as well as in the document.
	    if(titleS[i].equals("")){
		titleS[i] = "No Instance Title";
	    }
	    Text.appendChild(doc.createTextNode(titleS[i]));
	    Appendix.appendChild(Text);
	    // Ids and codes are joined with a leading space and trimmed at the end, giving
	    // single-space lists with no spaces at the edges.
	    title += " " + newId;
	    languages += " " + languageS[i];
	}
	Title.setAttribute("Title", title.trim());
	Title.setAttribute("Language", languages.trim());
    }
    // Introduction
    public void setIntroduction(String[] intraStrings){
	// Intro texts get ids intro1, intro2 and so on; with an empty array the Introduction element
	// still goes under BackGround, with an empty attribute.
	Element intraElement = doc.createElement("Introduction");
	String intro = "";
	for(int i = 0; i < intraStrings.length; i++){
	    String newId = "intro" + String.valueOf(i + 1);
	    intro += " " + newId;
	    Element Text = doc.createElement("Text");
	    Text.setAttribute("Id", newId);
	    env.docEId.setNewIdElement(newId, Text);
	    Text.appendChild(doc.createTextNode(intraStrings[i]));
	    Appendix.appendChild(Text);
	}
	intraElement.setAttribute("Introduction", intro.trim()); 
	BackGround.appendChild(intraElement);
    }
    // Relations
    public void addRelation(String IDR,
			     String Columns,
			     String[] LongNameS,
			     String ShortName,
			     String[] TargetObjectS,
			     String[] ExplanationS,
			     String aux,
			     String IDvec,
			     Document doc){
	if(LongNameS == null){
	    LongNameS = new String[util.split(ShortName).length];
	    for(int i = 0; i < LongNameS.length; i++){
		LongNameS[i] = util.split(ShortName)[i]; // short name--> long name
	    }
	}
	Element e = doc.createElement("Relation");
	e.setAttribute("Id", IDR);
	env.docEId.setNewIdElement(IDR, e);
	// IDvec and Aux are written trimmed and only when non-empty; Columns and ShortName are always
	// written.
	if(IDvec != null && !IDvec.equals("")){
	    e.setAttribute("IDvec", IDvec.trim());
	}
	if(aux != null && !aux.equals("")){
	    e.setAttribute("Aux", aux.trim());
	}
	e.setAttribute("Columns", Columns);
	e.setAttribute("ShortName", ShortName);
	Element element=null;
	String longName = "";
	for(int i = 0; i < LongNameS.length; i++){
	    String rId = env.docEId.getNewId(IDR+".ln");// setLongName 
	    element = doc.createElement("Name");
	    element.setAttribute("Id", rId);
	    env.docEId.setNewIdElement(rId, element);
	    element.appendChild(doc.createTextNode(LongNameS[i]));
	    Appendix.appendChild(element);
	    longName += " " + rId;
	}
	e.setAttribute("LongName", longName.trim());
	String targetObject = "";
	for(int i = 0; i < TargetObjectS.length; i++){
	    String id = env.docEId.getNewId(IDR+".tobj");
	    element = doc.createElement("Name");
	    element.setAttribute("Id", id);
	    env.docEId.setNewIdElement(id, element);
	    element.appendChild(doc.createTextNode(TargetObjectS[i]));
	    Appendix.appendChild(element);
	    targetObject += " " + id;
	}
	e.setAttribute("TargetObject", targetObject.trim());
	if(ExplanationS == null){
	}else{
	    String explanation = "";
	    for(int i = 0; i < ExplanationS.length; i++){
		String eId = env.docEId.getNewId(IDR+".exp");
		element = doc.createElement("Text");
		element.setAttribute("Id", eId);
		env.docEId.setNewIdElement(eId, element);
		element.appendChild(doc.createTextNode(ExplanationS[i]));
		Appendix.appendChild(element);
		explanation += " " + eId;
	    }
	    e.setAttribute("Explanation", explanation.trim());
	}
	// After stamping, relationChange is raised and the relation goes to the first Data element of
	// doc, refetched from doc rather than taken from the cached field.
	util.Stamp(e, true);
	env.relationChange = true;
	NodeList DataList = doc.getElementsByTagName("Data");
	Data = (Element) DataList.item(0);
	Data.appendChild(e);
    }
    /**
     * Shorthand with no units and no location, scale, contrast or variable type.
     */
    public void appendDV(String id, String type, String[] longNameS, String ShortName,
			  String longName, String code, String text ){
	appendDV(id, type, longNameS, ShortName, longName, code, text, null, "", null);
    }
    public void appendDV(String id, String type, String[] longNameS, String ShortName,
			  String longName, String code, String text, String[] UnitS,  String unitIds, String[] unitSValues){
	// DataBody is looked up again in this object's doc, which is also the document the DataVector
	// is created in.
	DataBody = (Element) doc.getElementsByTagName("DataBody").item(0);
	DataBody.appendChild(createDV(id, type, longNameS, ShortName,
				       longName, code, text, UnitS, unitIds, unitSValues, null,null,null,null,doc));
    }
    public void appendDV(String id, String type, String[] longNameS, String ShortName,
			  String longName, String code, String text, String[] UnitS,  String unitIds, String[] unitSValues,
			  String GivenLocation,
			  String GivenScale,
			  String Contrast,
			  String VariableType){
	DataBody = (Element) doc.getElementsByTagName("DataBody").item(0);
	DataBody.appendChild(createDV(id, type, longNameS, ShortName,
				       longName, code, text, UnitS, unitIds, unitSValues,
				       GivenLocation, GivenScale, Contrast,VariableType,doc));
    }

    public Element createDV(String id, String type, String[] longNameS, String ShortName,
			     String longName, String code, String text, String[] UnitS,  String unitIds, String[] unitSValues,
			     Document doc){
 	return createDV(id, type, longNameS, ShortName,
			 longName, code, text, UnitS, unitIds, unitSValues, null,null,null,null,doc);
    }
    public Element createDV(String id, String type, String[] longNameS, String ShortName,
			     String longName, String code, String text, Document doc){
	return createDV(id, type, longNameS, ShortName,
			 longName, code, text, null, null, null,null,null,null,null,doc);
    }
    /**
     * Builds a detached DataVector and, as side effects, the Name elements for its long names and
     * any unit elements through util; the caller appends the vector. type and code must be
     * non-null, because the non-short-circuit & evaluates code.equals even when the type is
     * neither Mark nor Logical.
     */
    public Element createDV(String id, String type, String[] longNameS, String ShortName,
			     String longName, String code, String text, String[] UnitS,  String unitIds, String[] unitSValues,
			     String GivenLocation,
			     String GivenScale,
			     String Contrast,
			     String VariableType,
			     Document doc){
	Element dV = doc.createElement("DataVector");
	dV.setAttribute("Id", id);
	env.docEId.setNewIdElement(id, dV);
	// Ordered Mark is stored with the plain Mark data type.
	if(type.equals("Ordered Mark")){
	    type = "Mark";
	}
	dV.setAttribute("DataType",type);
	if((type.equals("Mark") | type.equals("Logical")) & !code.equals("")){
	    dV.setAttribute("Code", code);
	}
	dV.setAttribute("ShortName", ShortName);
	// The four optional attributes are written only when non-null, so the shorter overloads leave
	// them out.
	if(GivenLocation != null){
	    dV.setAttribute("GivenLocation", GivenLocation);
	}
	if(GivenScale != null){
	    dV.setAttribute("GivenScale", GivenScale);
	}
	if( Contrast != null){
	    dV.setAttribute( "Contrast", Contrast);
	}
	if( VariableType != null){
	    dV.setAttribute( "VariableType", VariableType);
	}
	// longName is a space-separated id list whose i-th id labels longNameS[i]; longNameS needs at
	// least as many entries as there are ids.
	String[] longNameIds = util.split(longName);
	for(int i = 0; i < longNameIds.length; i++){
	    createLongName(longNameS[i], longNameIds[i], doc);
	}
	dV.setAttribute("LongName", longName);
	// UnitS
	if(UnitS != null && UnitS.length != 0 &
	   unitSValues != null && unitSValues.length != 0){
	    String[] unitIdS = util.split(unitIds);
	    for(int i = 0; i < unitIdS.length; i++){
		util.createUnitElement(UnitS[i], unitIdS[i], unitSValues[i], doc);// create UnitElements
	    }
	    dV.setAttribute("Unit", unitIds);
	}
	// The vector's data is carried as its text content.
	dV.appendChild(doc.createTextNode(text));
	return dV;
    }
    private void createLongName(String name, String id, Document doc){
	Element longNameElement = doc.createElement("Name");
	longNameElement.setAttribute("Id", id);
	env.docEId.setNewIdElement(id, longNameElement);
	longNameElement.appendChild(doc.createTextNode(name));
	// Appendix is refetched from the given doc so the name lands in that document.
	Appendix = (Element) doc.getElementsByTagName("Appendix").item(0);
	Appendix.appendChild(longNameElement);
    }
    //create Code Element
    public void createCode(String code, String newId, Document doc){
	createCode(code, newId, "", doc);
    }
    public void createCode(String code, String newId, String type, Document doc){
	// The code must end up with at least two quoted cells: no cell becomes one empty quoted cell,
	// and a single cell gets a second cell with the same content prefixed by !. Example: "yes" in
	// quotes becomes "yes" "!yes". Two or more cells pass through unchanged.
	String[] code2 = util.getDoubleQuotedCell(code);
	int codeNum = 0;
	if(code2 != null) codeNum = code2.length;
	if(codeNum == 0){
	    code = "\"\"";
	    codeNum++;
	}
	if(codeNum == 1){
	    // replaceAll strips every quote in the whole string, not just the outer ones.
	    String code3 = code.replaceAll("\"", "").trim();
	    code += " " + "\"!" + code3 + "\"";
	}
	util.createCodeElement(code, newId, doc, type);
    }
    /**
     * Empties the five top-level elements and the root two levels deep, then removes every child
     * of the document and drops doc and builder; the Element fields keep pointing at the emptied
     * nodes.
     */
    public void remove(){
	clearElement(Title);
	clearElement(BackGround);
	clearElement(Data);
	clearElement(DataBody);
	clearElement(Appendix);
	clearElement(root);
	if(doc != null){
	    NodeList list = doc.getChildNodes();
	    // Child lists are live, so removal runs from the last index down to keep the remaining
	    // indices valid.
	    for(int i = list.getLength() - 1; i >= 0; i--){
		Node n = list.item(i);
		NodeList l = n.getChildNodes();
		for(int j = l.getLength() - 1; j >= 0; j--)n.removeChild(l.item(j));
		doc.removeChild(n);
	    }
	    doc = null;
	}
	builder = null;
    }
    private void clearElement(Element e){
	if(e == null) return;
	NodeList list = e.getChildNodes();
	// Backwards for the same live-list reason; each child loses its own children before it is
	// removed.
	for(int i = list.getLength() - 1; i >= 0; i--){
	    Node l = list.item(i);
	    NodeList ll = l.getChildNodes();
	    for(int j = ll.getLength() - 1; j >= 0; j--){
		l.removeChild(ll.item(j));
	    }
	    e.removeChild(l);
	}
    }
    /**
     * Reads Language from the first Title element of doc, but addLangToInstance writes through the
     * Title field, so both must be the same element. Example: instance "en" and application
     * languages {"en","ja"} turn Language into "en ja"; codes already present are not repeated.
     */
    void accomodateLangs(String[] languages){ // here adjust Languages/TitleElement
	// See if there are languages that the app has but the instance doesn't
	Element languageElement = (Element)doc.getElementsByTagName("Title").item(0);
	instanceLangs = util.split(languageElement.getAttribute("Language"));
	ArrayList instLangList = new ArrayList();
	for(int i = 0; i < instanceLangs.length; i++){
	    instLangList.add(instanceLangs[i]);
	}
	ArrayList newLangs = new ArrayList();
	for(int i = 0; i < languages.length; i++){
	    if(instLangList.contains(languages[i]) == false){
		newLangs.add(languages[i]);
	    }
	}
	if(newLangs.size() > 0){
	    // Adjust the DandD instance
	    addLangToInstance((String[])newLangs.toArray(new String[0]));
	}
	// Read again so instanceLangs includes the codes just added.
	instanceLangs = util.split(languageElement.getAttribute("Language"));
    }
    /**
     * Appends the codes in the given order to the Language attribute, single-spaced and trimmed.
     */
    void addLangToInstance(String[] newLangs){ // here adjust the DandD instance
	String tmpLang = Title.getAttribute("Language");
	for(int i = 0; i < newLangs.length; i++) tmpLang += " " + newLangs[i];
	Title.setAttribute("Language", tmpLang.trim());
    }
    void adjustLanguagesOfDataTable(){
    }
    /**
     * Deep-copies the element registered under Id, gives the copy the id that getNewId derives
     * from newId, appends it to Appendix and returns that id; Appendix must belong to the same
     * document as the source element, as DOM forbids appending nodes across documents.
     */
    String copyTextNode(String Id, String newId){
	String newId2 = env.docEId.getNewId(newId);
	Element e = env.docEId.getElement(Id);
	Element e2 = (Element) e.cloneNode(true);
	e2.setAttribute("Id", newId2);
	Appendix.appendChild(e2);
	return newId2;
    }
    /**
     * Returns "" on success. An http address failure shows a dialog and returns "error", while a
     * local failure returns a localized message without a dialog, so callers must handle both
     * forms. On success env.doc, not this object's doc, receives the parsed document.
     */
    public String loadInstance(String path){
	env.progress = 45;
	parser = new DOMParser();
	try{
	    // External general and parameter entities are switched off; if the parser rejects a
	    // feature the trace is printed and parsing goes on.
	    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}catch(SAXException e){
	    e.printStackTrace(System.err);
	}
	MyResolver res = new MyResolver();
	parser.setEntityResolver(res);
	// A null path skips parsing altogether.
	if(path != null){
	    // Any path starting with http, https included, is handed to the parser as a URL.
	    if(path.startsWith("http")){
		env.setBottomPanel(env.dict.get("getting a DandD instance over Internet"),Color.RED);
		try{
		    parser.parse(path);
		}catch(SAXParseException e){
		    e.printStackTrace(System.err);
		    JOptionPane.showMessageDialog(env.frame, env.dict.get("SAXParseError:")+e.toString(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);		    
		    return "error";
		}catch(SAXException e){
		    e.printStackTrace(System.err);
		    JOptionPane.showMessageDialog(env.frame, env.dict.get("SAXerror:") + e.toString(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
		    return "error";
		}catch(IOException e){
		    e.printStackTrace(System.err);
		    if(e instanceof FileNotFoundException){
			JOptionPane.showMessageDialog(env.frame, env.dict.get("File Not Found") + ".(" + e.toString() + ")", env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
		    }else if(e instanceof ConnectException){
			JOptionPane.showMessageDialog(env.frame, env.dict.get("HTTP Server Not Found") + ".(" + e.toString() + ")", env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
		    }else{
			JOptionPane.showMessageDialog(env.frame, env.dict.get("IO Exception") + ".(" + e.toString() + ")", env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
		    }
		    return "error";
		}
	    }else{
		if(path.startsWith("file://localhost/")){
		    int len = "file://localhost/".length();
		    path = path.substring(len, path.length());
		}else if(path.startsWith("file:///")){ 
		    int len = "file:///".length();
		    path = path.substring(len, path.length());
		}else if(path.startsWith("file://")){ 
		    int len = "file://".length();
		    path = path.substring(len, path.length());
		}
		try{
		    parser.parse(new InputSource(new FileInputStream(path)));
		}catch(IOException e){
		    // A missing local file returns the message without a stack trace; the other failures
		    // print one.
		    if(e instanceof FileNotFoundException){
			return env.dict.get("File Not Found");
		    }else if(e instanceof ConnectException){
			e.printStackTrace(System.err);
			return env.dict.get("HTTP Server Not Found") + ".(" + e.toString() + ")";
		    }else{
			e.printStackTrace(System.err);
			return env.dict.get("IO Exception") + ".(" + e.toString() + ")";
		    }
		}catch(SAXException e){
		    e.printStackTrace(System.err);
		    return env.dict.get("XML Syntax error") + ". (" + e.toString() + ")";
		}
	    }
	}

	
	env.doc = parser.getDocument();
	// Short names are rewritten before initInstance, so the rest of the setup sees the current
	// forms.
	makeDataTableShortNamesCompatible(env.doc);
	initInstance(env.doc, true);
	env.progress = 50;
	// The parser is reset and dropped, so each load builds a fresh one.
	parser.reset();
	parser = null;
	return "";// correctly read
    }
    public class MyResolver implements EntityResolver{
	// a local DTD under getTRADhome()/DTD/ is used if there is one,
	// otherwise an empty one, since nothing is validated
	public InputSource resolveEntity(String publicId, String systemId)
	    throws FileNotFoundException {
	    InputSource is = new InputSource();
	    is.setPublicId(publicId);
	    // Keeps the tail of systemId after the last occurrence of the given character (the whole
	    // id when it is absent, since -1 + 1 is 0) and looks for a file of that name under the DTD
	    // directory of getTRADhome().
	    String s = systemId.substring(systemId.lastIndexOf(47) + 1);
	    File local = new File(env.getTRADhome() + File.separator + "DTD" + File.separator + s);
	    if(local.exists()){
		is.setSystemId(local.toURI().toString());
	    }else{
		is.setCharacterStream(new java.io.StringReader(""));
	    }
	    return is;
	}
    }    
    // Used when loading a Data-and-Description instance file
    public void initInstance(Document doc, boolean reEntrant) {
	if (reEntrant) {
	    if (env.docEId != null) {
		env.docEId.remove();
		env.docEId = null;
	    }
	    env.docEId = new Id(doc, env);
	}
	Appendix = (Element) doc.getElementsByTagName("Appendix").item(0);
	DataBody = (Element) doc.getElementsByTagName("DataBody").item(0);
	Data = (Element) doc.getElementsByTagName("Data").item(0);
	Introductionlist = (Element) doc.getElementsByTagName("Introduction").item(0);
	Titlelist = (Element) doc.getElementsByTagName("Title").item(0);
	String langStr = Titlelist.getAttribute("Language");
	env.langs.setLanguages(util.split(langStr));
	env.langs.setLanguage(env.langs.DefaultLanguage);
	env.topPanel.toolbarPanel.selectTool(ToolBar.WEFT);
    }
    
    // special processing to make the short names of relations in old DandD instances
    // compatible with the current ones.
    // Relations without a short name get "rel" + index; the suffixes of the short
    // names are converted by adjustSuffix():
    // c -> v, V -> v, O -> o, l -> n, e -> d, vc -> v, vr -> r, na -> m
    void makeDataTableShortNamesCompatible(Document doc){
	NodeList list = doc.getElementsByTagName("Relation");
	if(list == null)return;
	for(int i = 0; i < list.getLength(); i++){
	    Element e = (Element)list.item(i);
	    String shortName = e.getAttribute("ShortName");
	    if(shortName.equals("")){
		// Index i follows document order and counts named relations too, so the third relation, if
		// unnamed, becomes rel2.
		shortName = "rel" + i;		
	    }
	    shortName = adjustSuffix(shortName);
	    e.setAttribute("ShortName", shortName);
	}
    }
    /**
     * Example: x.c1.vr2.na becomes x.v1.r2.m. Only the first one or two letters of each dotted
     * part after the first are mapped, and the single-letter rules win over the two-letter ones.
     */
    String adjustSuffix(String shortName){
	// Only the suffixes are modified.
	String[] parts = shortName.split("\\.");
	// split drops trailing empty parts, so a name like a. comes back unchanged; the name must not
	// hold two dots in a row, since ch[0] is read without a length check.
	if(parts.length == 1)return shortName;

	StringBuilder sb = new StringBuilder();
	sb.append(parts[0]);
	
	char[] ch;
	StringBuilder tmpSb;
	for(int i = 1; i < parts.length; i++){
	    sb.append(".");
	    //get the first element
	    ch = parts[i].toCharArray();
	    tmpSb = new StringBuilder();
	    if(ch[0] == 'c' | ch[0] == 'V'){// c-> v, V-> v
		tmpSb.append('v');
		for(int j = 1; j < ch.length; j++){
		    tmpSb.append(ch[j]);
		}
		sb.append(tmpSb.toString());
	    }else if(ch[0] == 'O'){// O-> o
		tmpSb.append('o');
		for(int j = 1; j < ch.length; j++){
		    tmpSb.append(ch[j]);
		}
		sb.append(tmpSb.toString());
	    }else if(ch[0] =='l'){ // l->n
		tmpSb.append('n');
		for(int j = 1; j < ch.length; j++){
		    tmpSb.append(ch[j]);
		}
		sb.append(tmpSb.toString());
	    }else if(ch[0] =='e'){ // e->d
		tmpSb.append('d');
		for(int j = 1; j < ch.length; j++){
		    tmpSb.append(ch[j]);
		}
		sb.append(tmpSb.toString());
	    }else if(ch.length > 1){
		if(ch[0] == 'v' & ch[1] == 'c'){ // vc -> v
		    tmpSb.append('v');
		    for(int j = 2; j < ch.length; j++){
			tmpSb.append(ch[j]);
		    }
		    sb.append(tmpSb.toString());
		}else if(ch[0] == 'v' & ch[1] == 'r'){ // vr -> r
		    tmpSb.append('r');
		    for(int j = 2; j < ch.length; j++){
			tmpSb.append(ch[j]);
		    }
		    sb.append(tmpSb.toString());
		}else if(ch[0] =='n' & ch[1] =='a'){ // na->m
		    tmpSb.append('m');
		    for(int j = 2; j < ch.length; j++){
			tmpSb.append(ch[j]);
		    }
		    sb.append(tmpSb.toString());
		}else{
		    sb.append(parts[i]); // unchanged
		}
	    }else{
		sb.append(parts[i]); // unchanged
	    }
	}
	return sb.toString();
    }
    /**
     * Uses env.DandDSaveFile as the suggested path.
     */
    public int save(String title){
	return save(title, env.DandDSaveFile, null);
    }
    public int save(String title, Point p){
	return save(title, env.DandDSaveFile, p);
    }
    // back end of save methods, which are invoked by the save methods
    // with title and path information 
    public int save(String title, String path, Point p){
	if(env.doc == null){
	    JOptionPane.showMessageDialog(env.frame, env.dict.get("No instance to be saved"), "",  JOptionPane.INFORMATION_MESSAGE);
	    return 0;
	}
	if(env.docChange){ // if there is any change in env.doc, we first make util.Stamp(env.doc) for its root
	    util.Stamp(env.doc.getDocumentElement());
	}
	this.cleanup();
	// JFileChooser creation. If it is not ready yet, wait for the start-up task.
	if(fcDandD == null){
	    try{
		fcTask.join(); 
	    }catch(Exception e){
		e.printStackTrace(System.err);
	    }
	}
	fcDandD.setDialogTitle(env.dict.get(title));
	if(p !=null ){
	    fcDandD.setLocation(p);
	}else{
	    Point loc = new Point(env.frame.getLocation().x + env.topPanel.saveLangMenu.getLocation().x + env.topPanel.saveMenu.getLocation().x,
				  env.frame.getLocation().y + env.topPanelHeight);
	    fcDandD.setLocation(loc);
	}
	// Current directory is adjusted. a force. 
	File f = null;
	// An existing parent directory of path becomes the remembered save directory.
	if(path != null && !path.equals("")){ // path will be set by env.DandDSaveFile
	    f = new File(path);
	    if(f != null && f.getParent() != null){
		File dir = new File(f.getParent());
		if(dir.exists()){
		    env.filechooserDirForSaveDandD = dir;
		}
	    }
	}
	// Applied later on the event thread and only when it differs, so the change is queued behind
	// other pending UI work.
	SwingUtilities.invokeLater(
	    new Runnable(){
		public void run(){
		    if(!fcDandD.getCurrentDirectory().equals(env.filechooserDirForSaveDandD)){
			fcDandD.setCurrentDirectory(env.filechooserDirForSaveDandD);
		    }
		}}
	    );
	String basename = "work.dad";
	if(f != null) basename = f.getName(); // tmp file basename
	if(path != null && path.startsWith("http://"))fcDandD.setSelectedFile(new File(basename));
	else if(path != null && path.startsWith("file://")){
	    // the scheme "file://" is removed from the path
	    fcDandD.setSelectedFile(new File(path.substring("file://".length(), path.length())));
	}
	else fcDandD.setSelectedFile(new File(basename)); // temp file
	String saveFile = "";
	fcDandD.setLocation(new Point(env.frame.getLocation().x + env.topPanel.saveLangMenu.getLocation().x + env.topPanel.saveMenu.getLocation().x,
				      env.frame.getLocation().y + env.topPanelHeight));
	int returnVal = fcDandD.showDialog(env.frame,env.dict.get("Save"));
	// Remembered whatever the outcome, so the next save opens in the directory last browsed.
	env.filechooserDirForSaveDandD = fcDandD.getCurrentDirectory(); // memorize it 
	switch(returnVal){
	case JFileChooser.ERROR_OPTION:
	    return 2;
	case JFileChooser.APPROVE_OPTION:
	    saveFile = fcDandD.getSelectedFile().getAbsolutePath();
	    String ext = util.getExtension(saveFile);
	    // For example, a selected report becomes report.dad.
	    if( !(ext.equals("dad") )){		    
		saveFile += ".dad";
	    }
	    break;
	case JFileChooser.CANCEL_OPTION: // when cancel was pushed
	    // cancel comes from the chooser's ActionListener; when set, the cancel also clears
	    // docChange and is reported as 1.
	    if(cancel){
		env.docChange = false;
		cancel = false;
		return 1;
	    }
	    return 2;
	}
	File fileToSave = new File(saveFile);
	// Declining the overwrite reopens the chooser; anything but approval there ends save with the
	// chooser's result.
	while(fileToSave.exists()){ // If fileToSave exists
	    int n = JOptionPane.showOptionDialog(env.frame, env.dict.get("Overwrite?"),
						 fileToSave.getName(),
						 JOptionPane.YES_NO_OPTION,
						 JOptionPane.QUESTION_MESSAGE,
						 null,
						 env.options,
						 env.options[0]);
	    if(n == JOptionPane.YES_OPTION)break;
	    returnVal = fcDandD.showDialog(env.frame, env.dict.get("Save"));
	    if(returnVal != JFileChooser.APPROVE_OPTION){
		return returnVal;
	    }
	    fileToSave = fcDandD.getSelectedFile();
	}
	// util.writeDocument gives "" on success; any other text is shown to the user, and docChange
	// is cleared either way.
	String errorMessage = util.writeDocument(env.doc, fileToSave.getAbsolutePath());
	if(!errorMessage.equals("")){
	    JOptionPane.showMessageDialog(env.frame, env.dict.get("SaveDandD:") + errorMessage, env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
	}
	env.docChange = false;
	return 0;
    }
    /**
     * Waits until TRAD shows its frame, so its UI defaults (menuFont) are set and no longer enumerated,
     * then builds the chooser. save() joins this thread while fcDandD is still null.
     */
    public class FcTask extends Thread{ // a class for getting the JFileChooser object available
	public void run(){
	    try{
		// Polls every 100 ms; an interruption ends the wait early and the chooser is built at
		// once.
		do sleep(100); while(env.frame == null || !env.frame.isVisible());
	    }catch(Exception e){
		e.printStackTrace(System.err);
	    }
	    fcDandD = makeFcDandD();
	}
    }
    /**
     * Builds the .dad save chooser with the frame icon, the locale, a refreshed UI, hidden files
     * shown, a dad filter and icon view, files only and a localized approve label. Its listener
     * sets cancel on every action event, approve and cancel alike.
     */
    public MyJFileChooser makeFcDandD(){
	MyJFileChooser jfc = new MyJFileChooser(env);
	jfc.setIconImage(env.images.DandD);
	jfc.setLocale(env.locale);
	SwingUtilities.updateComponentTreeUI(jfc);
	jfc.setFileHidingEnabled(false); // show hidden files
	FileFilter filter = new FileNameExtensionFilter("DandD", "dad");
	jfc.setFileFilter(filter);
	IconFileView icv = new IconFileView();
	icv.add(".dad",new ImageIcon(env.images.DandD));
	jfc.setFileView(icv);
	jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	jfc.setApproveButtonText(env.dict.get("Save"));
	jfc.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    cancel = true;
		}
	    });
	return jfc;
    }
    // special task at saving: removes the DataVectors and Appendix elements
    // that are not referred to
    void cleanup(){
	Element e = null;
	// Worked case: if a Data relation has Columns="dv1 dv2" and dv1 has RefId="dv3", then dv1, dv2
	// and dv3 stay while an unreferenced dv4 is removed. The starting set holds every id named by
	// a listed attribute on any element under Data.
	e = (Element) env.doc.getElementsByTagName("Data").item(0); // obtain the Data element
	// Remove the Datavectors that are not referred to 
	Set<String> refIds = referredIds("*", e);
	Map<String, String[]> IdToAttrs = null;// make IdToattrs pairs
	Set<String> currentIds = null;
	// Local set shadowing the field: only RefId links count when following DataVector chains.
	Set<String> attrSet = new HashSet<String>();
	attrSet.add("RefId");
	IdToAttrs = Id2Attr("DataVector", attrSet);
	currentIds = IdToAttrs.keySet();
	Set<String> refdIds = new HashSet<String>();
	Iterator<String> it = currentIds.iterator();
	String id = null;
	while(it.hasNext()){
	    id = it.next();
	    if(!refIds.contains(id)) continue;
	    refdIds.add(id);
	    check(id, IdToAttrs, refdIds); // nest the search
	}
	// Ids covers every element under DataBody; those without an Id give "" and are skipped.
	Set<String> DataVectorIds = Ids("DataBody");
	for(String dvid: DataVectorIds){
	    if(dvid.equals("")) continue;
	    if(!refdIds.contains(dvid)){
		env.docEId.removeElement(dvid); // removed since not refered
	    }
	}
	// AppendixIds cleanup  
	Set<String> appID = null;
	// refrdIds is the same set object as refIds, which grows here. DataBody references are
	// gathered after the vector removal, so texts used only by removed vectors are removed too.
	Set<String> refrdIds = refIds; // refIds from the Data part
	refrdIds.addAll(referredIds("Title", null)); // Title refIDs
	refrdIds.addAll(referredIds("*", (Element) env.doc.getElementsByTagName("BackGround").item(0)));
	refrdIds.addAll(referredIds("*", (Element) env.doc.getElementsByTagName("DataBody").item(0))); // DataBody part can have Code elements that should be retrieved 
	Set<String> filterSet = new HashSet<String>();
	filterSet.add("Text");
	filterSet.add("Name");
	filterSet.add("Code");
	// Only Text, Name and Code elements of Appendix are candidates; an item stays if any listed
	// attribute on elements in Data, Title, BackGround or DataBody names it.
	appID = Ids("Appendix", filterSet); // get refIds in the Appendix part
	Iterator<String> iterator = appID.iterator();
	while(iterator.hasNext()){
	    String appId = iterator.next();
	    if(appId.equals("")) continue;
	    env.docEId.getTagName(appId); 
	    if(!refrdIds.contains(appId)){ // check if the Appendix id is referred to from elsewhere
		env.docEId.removeElement(appId);
	    }
	}
    }
    
    /**
     * With e null the search covers every element of env.doc with tagName; otherwise it covers e's
     * descendants only, not e itself. Values of attributes named in the field attrSet are split
     * into ids; all other attributes are ignored.
     */
    Set<String> referredIds(String tagName, Element e){
	Set<String> refIds = new HashSet<String>();
	NodeList list = null;
	if(e == null){
	    list = env.doc.getElementsByTagName(tagName);
	}else{
	    list = e.getElementsByTagName(tagName);
	}
	for(int i = 0; i < list.getLength(); i++){
	    Element elem = (Element)list.item(i);
	    NamedNodeMap attributes = elem.getAttributes();
	    if(attributes != null){
		for(int j = 0; j < attributes.getLength(); j++){
		    Node refId = attributes.item(j);
		    String name = refId.getNodeName();
		    String refIdstrings = "";
		    if(attrSet.contains(name)){// Check if the attrName is contained in the list
			refIdstrings = refId.getNodeValue();
		    }
		    if(refIdstrings.equals("")) continue;
		    String[] lst = util.split(refIdstrings);
		    for(int k = 0;k < lst.length;k++){
			refIds.add(lst[k]); // the list of refIds
		    }
		}
	    }
	}
	return refIds;
    }
    Set<String> Ids(String tagName){
	return Ids(tagName, null);
    }
    /**
     * Collects the Id attribute of every descendant of the first tagName element, limited to the
     * filter's tag names when a filter is given; an element without Id contributes "", and the tag
     * must exist.
     */
    Set<String> Ids(String tagName, Set<String> filter){
	Set<String> ids = new HashSet<String>();
	Element elements = null;
	elements = (Element)env.doc.getElementsByTagName(tagName).item(0);
	NodeList list = elements.getElementsByTagName("*");//include BasicElement
	for(int i = 0; i < list.getLength(); i++){
	    Element e = (Element)list.item(i);
	    if(filter != null){
		if(filter.contains(e.getTagName())){
		    ids.add(e.getAttribute("Id"));
		}
	    }else{
		ids.add(e.getAttribute("Id"));
	    }
	}
	return ids;
    }
    // used by cleanup() to map the Ids of the elements to their referred ids
    Map<String, String[]> Id2Attr(String tagName, Set<String> attrNames){
	Map<String, String[]> id2attr = new HashMap<String, String[]>();
	NodeList list = null;
	list = env.doc.getElementsByTagName(tagName);
	for(int i = 0;i < list.getLength(); i++){
	    Element e = (Element)list.item(i);
	    NamedNodeMap attributes = e.getAttributes();
	    String id = e.getAttribute("Id");
	    // Get the focal id
	    ArrayList<String> tmplst	= new ArrayList<String>();
	    if(attributes != null){
		for(int j = 0; j < attributes.getLength(); j++){
		    Node attr =  attributes.item(j);
		    if(attrNames.contains(attr.getNodeName())){// name contained in the list
			if(attrNames.contains(attr.getNodeName())){
			    String[] lst = util.split(attr.getNodeValue());
			    for(int k = 0; k < lst.length; k++){
				tmplst.add(lst[k]);
			    }
			}
		    }
		}
	    }
	    if(tmplst != null){
		id2attr.put(id, tmplst.toArray(new String[tmplst.size()]));
	    }
	}
	return id2attr;
    }
    // called from cleanup(), where check(id, ) works recursively 
    void check(String id, Map<String, String[]> map, Set<String> set){
	String[] strs = map.get(id); // get string[]
	if(strs == null) return;// sanity check
	int len = strs.length;
	for(int i = 0; i < len; i++){
	    set.add(strs[i]);
	    check(strs[i], map, set);
	}
    }
}
