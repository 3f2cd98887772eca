/*
 * Translates interface strings using conf/dictionary.xml under the TRAD home. The constructor
 * loads language codes, language names and one row of translations per Map element, keyed by its
 * Key attribute. setCodeNo chooses the column that get and replace read, while getDisp picks its
 * column by language name and getKey maps a shown value back to its key. A lookup that cannot be
 * answered returns the key unchanged.
 */
package TAD;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Dictionary 
{
	private	TRAD env;
	private Utility util;
	String displayLang = "";
	int codeNo;
	String languageNames[] = {};	// stay empty without a dictionary file or its element
	String languageCodes[] = {};
	String keyLanguageName;
	String keyLanguageCode;
	String values[][];
    String keys[];
	HashMap<String, Integer> key2Index = new HashMap<String, Integer>();
	HashMap<String, String> valueKey = new HashMap<String, String>();

	
	Dictionary(TRAD env)
    { 
		this.env = env;
		util = new Utility(env);
		loadDictionary();
	}
    
    void setCodeNo(String lang) 
    { 
    	// A two-character argument is matched against the language codes, anything else against
    	// the language names; codeNo stays 0 until this runs.
    	if (lang.length() == 2) codeNo = util.matchIndex(lang, languageCodes);
    	else codeNo = util.matchIndex(lang, languageNames, languageNames.length, true);
    }

    private void loadDictionary() 
    {
   		String path = env.getTRADhome()+File.separator+"conf"+File.separator+"dictionary.xml";
    	File file = new File(path);
    	if (!file.exists()) return;
        Document doc = util.readDocument(path);
        if (doc == null) return;
    
        Element root = doc.getDocumentElement();
        Element nd = (Element)root.getElementsByTagName("LanguageCode").item(0);
        if (nd != null && nd.getFirstChild() != null) {
    		String vs = nd.getFirstChild().getNodeValue().trim();
    		languageCodes = util.getDoubleQuotedCell(vs);
    		keyLanguageCode = nd.getAttribute("Key");
    	}
    	nd = (Element)root.getElementsByTagName("Languages").item(0);
    	if (nd != null && nd.getFirstChild() != null) {
    		String vs = nd.getFirstChild().getNodeValue().trim();
    		languageNames = util.getDoubleQuotedCell(vs);
    		keyLanguageName = nd.getAttribute("Key");
    		int n = languageNames.length;
    		// The list handed to env.langs has two extra slots in front, an empty entry and the
    		// key language name, so the file's name k sits at index k+2.
    		String langs[] = new String[n+2];
    		langs[0] = "";
    		langs[1] = keyLanguageName;
    		for (int i=0; i<n; i++) langs[i+2] = languageNames[i];
    		env.langs.languageNames = langs;
    	}
    	
    	NodeList list = root.getElementsByTagName("Map"); 
    	int len = list.getLength();
    	values = new String[len][];
    	keys = new String[len];
    	for (int i=0; i<len; i++) {
    		values[i] = util.getDoubleQuotedCell((list.item(i).getFirstChild().getNodeValue().trim()));
    		keys[i] = ((Element)list.item(i)).getAttribute("Key");
    		key2Index.put(keys[i], i);
        }
    }

    public String get(String key) {
      if (values == null || codeNo < 0) return key;
      Integer ki = key2Index.get(key);
      if (ki == null || ki < 0) return key;
      if (values[ki].length == 0) return key;
      if (values[ki][codeNo].equals("")) return key;
      return values[ki][codeNo];
    }
    
    public String replace(String key) {
    	key = key.trim();
    	String s = get(key);
    	// The whole phrase is tried first; only when it has no translation is it split on single
    	// spaces and each word looked up alone. Every word gets a leading space, so "Save As" with
    	// neither word known comes back as " Save As".
    	if (!s.equals(key)) return s;
        String keys[] = key.split(" ");
    	StringBuilder sb = new StringBuilder();
    	for (int i=0; i<keys.length; i++) sb.append(" ").append(get(keys[i]));
    	return sb.toString();
    }
    
    public String[] getDisp(String keys[])
    { 
    	String result[] = new String[keys.length];
        for (int i=0; i<keys.length; i++) result[i] = getDisp(keys[i]);
    	return result;
    }
    
    public String getDisp(String key) {
    	return getDisp(key, env.langs.getLanguageName());
    }
    
    public String getDisp(String key, int i) {
    	return getDisp(key, env.langs.getLanguageName());
    }
    
    public String getDisp(String key, String lang) {
    	if (values == null || codeNo < 0) return key;
        Integer ki = key2Index.get(key);
        if (ki == null || ki < 0) return key;
        if (values[ki].length == 0) return key;
    	// The column comes from the given language name rather than codeNo, though a negative
    	// codeNo still makes every call return the key.
    	int coden = util.matchIndex(lang, languageNames);
    	if (coden < 0) return key;
    	if (values[ki][coden].equals("")) return key;
    	return values[ki][coden];
    }
    
    public String getKey(String value) {
    	String lang = env.langs.getLanguageName();
    	int coden = util.matchIndex(lang, languageNames);
    	if (value == null || value.equals("")) return "";
    	if (coden < 0) return value;
    	if (key2Index.containsKey(value)) return value;
    	// The value-to-key map is rebuilt only when the display language changed since it was
    	// built. If two keys share a value, the later Map element wins, and a value not in the map
    	// yields null.
    	if (!lang.equals(displayLang)) {
    		valueKey.clear();
    		for (int i=0; i<keys.length; i++) {
    			if (values[i].length == 0) continue;
    			valueKey.put(values[i][coden], keys[i]);
    		}
    		displayLang = lang;
    	}
    	return valueKey.get(value);
    }

}
