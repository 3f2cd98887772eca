/*
 * Mirrors a hidden R list, named with a leading dot before the data name, that holds per-language
 * labels and per-column metadata keyed by short name. get reads that list from R into the fields
 * and recurses into nested .ID and .Aux entries to fill IDho and Auxho. put writes the same layout
 * back from the given arrays and the current language settings. makeConsistentLanguageOrder
 * permutes every language-indexed array to follow a requested language list, through
 * rearrangeHiddenObject and the two rearrange overloads.
 */
package R;

import TAD.DataVector;
import TAD.TRAD;
import TAD.Utility;

import java.util.LinkedHashMap;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RList;

class HiddenObject{
    REnv rEnv;
    TRAD env;
    Utility util;
    RList list = null;
  
    // -------------------------
    int langNum=1;
    int langIndex = 0; // the index in "Languages" corresponding to "Language"
    /**
     * Languages, LongName, Explanation and TargetObject hold one entry per language in Languages
     * order; LongNames, Units, Ufixs and Codes are indexed first by position in ShortNames, then
     * by language.
     */
    String[] Languages=null;
    
    String Language = null;
    String[] LongName=null;
    String[] Explanation=null;
    String[] TargetObject=null;
    String[] ShortNames=null;
    String[][] LongNames=null;
    String[] DataTypes=null;
    /**
     * Codes[i][lang] lists the code labels of short name i in one language; Codes[i] is null when
     * any language's list for that column is empty.
     */
    String[][][] Codes=null;
    String[][] Units=null;
    String[][] Ufixs=null;
    
    // the next order HiddenObjectID
    HiddenObject IDho=null;
    
    /**
     * Read from the nested .Aux entry the same way IDho is read from .ID; both stay null when the
     * entry is absent.
     */
    HiddenObject Auxho=null;
    
//--------------------------
// Constructer... set and get
//--------------------------
    HiddenObject (TRAD env, REnv rio){
	this.env = env;
	this.rEnv = rio;
	this.util = env.util;
	// Starting value only, replaced by the stored Language when get finds one.
	this.Language = env.langs.DefaultLanguage;
    }

//--------------------------------
//  get Shortname in the dataVector
//---------------------------------
    public HiddenObject get(String import_data, String prefix){
	try{
	    try{
		// ShortNames first comes from the names attribute of the R object itself; without that
		// attribute this call throws and the catch below returns this with nothing else read.
		ShortNames = rEnv.ParseAndEval(prefix + import_data).getAttribute("names").asStrings();
	    
	    // check whether the hidden object exists 
	    boolean obj_exists;
	    // The hidden list sits beside the data under a leading dot: with prefix "" and data "d" it
	    // is ".d"; in the nested calls the prefix is ".d$", so "ID" resolves to ".d$.ID".
	    String import_dataPrefix = prefix + "." + import_data;
	    // At top level exists() tests for the variable; under a prefix the list element is
	    // evaluated and a NULL result counts as absent.
	    if(prefix.equals("")){
		obj_exists = 
		    rEnv.ParseAndEval("exists(\"."+import_data+"\")").asInteger()>0; 
	    }
	    else {
		obj_exists = !rEnv.ParseAndEval(import_dataPrefix).isNull(); 
	    }
	    if(obj_exists){  
		list = rEnv.ParseAndEval( (prefix + "." + import_data)).asList();
		if(list !=null){      
		    REXP le;
		    le= list.at("Language"); // the current language
		    if(le!=null) Language = le.asStrings()[0];
		    le= list.at("Languages");  // the possible languages
		    if(le!=null){
			Languages = le.asStrings();
			// The default langIndex of 0 is kept when the list has no Languages entry.
			langIndex = Utility.matchIndex(Language, Languages);
		    }
		    else { // old relation does not have Language info.
			Languages = new String[1];
			Languages[0] = env.langs.DefaultLanguage;
		    }
		    // langNum sizes every per-language default below and the Codes rows.
		    langNum = Languages.length;
		    
		    le= list.at("LongName");
		    if(le!=null){
			LongName=le.asStrings();
		    }
		    le= list.at("TargetObject");
		    if(le!=null) TargetObject = le.asStrings();
		    else{
			// Defaults fill one slot per language so language-indexed reads stay in range.
			String TAR = "Target?";
			TargetObject = new String[langNum];
			for(int i=0;i<TargetObject.length;i++) TargetObject[i] = TAR;
		    }
		    le= list.at("Explanation");
		    if(le!=null){
			// An empty Explanation vector leaves the field null rather than installing the default
			// text.
			if(le.asStrings().length != 0){
			    Explanation = le.asStrings();
			}
		    }
		    else{
			String EXP = "\"R object imported\"";
			Explanation = new String[langNum];
			for(int i=0;i<Explanation.length;i++) Explanation[i] = EXP;
		    }
		    le= list.at("DataTypes");
		    if(le!=null) DataTypes= le.asStrings();
		    
		    le = list.at("ShortNames");
		    // A stored ShortNames entry replaces the names taken from the object, and all keyed
		    // lookups below use it.
		    if(le!=null) ShortNames = le.asStrings();
		    
		    int SNsize = ShortNames.length;
		    LongNames = new String[SNsize][];
		    le = list.at("LongNames");
		    if(le!=null){
			RList longNamesList = le.asList();
			// RList の中では順番と名前の対応ができる
			for(int i=0;i<SNsize;i++){
			    // Entries are found by short name, not position, so every short name must have an
			    // entry here.
			    REXP longNamesOneVector= longNamesList.at(ShortNames[i]);
			    LongNames[i]=longNamesOneVector.asStrings(); 
			}
		    }
		    le=list.at("Codes");

		    if(le==null) Codes=null;
		    else{
			// Rows for short names without a Codes entry stay allocated with null per-language
			// entries.
			Codes = new String[SNsize][langNum][];
			RList CodesList = le.asList();
			// CodesList はShortNames のList.
			for(int i=0;i<SNsize;i++){
			    if(CodesList.at(ShortNames[i])!=null){
				RList oneCodesList= CodesList.at(ShortNames[i]).asList();
				boolean isCodeNull =false;
				// Inner entries are read by position, so the ia-th element must be the ia-th
				// language's codes, which is the order put writes them in.
				for(int ia=0;ia<langNum;ia++){
				    String[] c = oneCodesList.at(ia).asStrings();
				    if(c.length==0) isCodeNull = true; 
				}
				if(isCodeNull) Codes[i] = null;
				else{
				    for(int ia=0;ia<langNum;ia++){
					Codes[i][ia] = oneCodesList.at(ia).asStrings();
				    }
				}
			    }
			}
		    }

		    Units = new String[SNsize][];
		    le=list.at("Units");
		    if(le!=null){
			RList UnitsList = le.asList();
			for(int i=0;i<SNsize;i++){
			    REXP UnitsOneVector = UnitsList.at(ShortNames[i]);
			    Units[i] = UnitsOneVector.asStrings();
			}
		    }

		    Ufixs = new String[SNsize][];
		    le=list.at("Ufixs");
		    if(le!=null){
			RList UfixsList = le.asList();
			for(int i=0;i<SNsize;i++){
			    REXP UfixsOneVector = UfixsList.at(ShortNames[i]);
			    Ufixs[i] = UfixsOneVector.asStrings();
			}
		    }

		    le = list.at(".ID");
		    // The recursive get uses prefix ".d$", so nested ShortNames come from ".d$ID" and the
		    // nested metadata from ".d$.ID".
		    if(le!=null) IDho = new HiddenObject(env, rEnv).get("ID", "." + import_data + "$");
		    
		    le = list.at(".Aux");
		    if(le!=null) Auxho = new HiddenObject(env, rEnv).get("Aux", "." + import_data + "$");
		    return this;
		}
		else return this;
	    }
	    }
	    catch(Exception e){
		// A failure keeps whatever fields were filled so far and still returns this.
		e.printStackTrace(System.err);
		return this;
	    }
	}
	catch(Throwable e){ 
	    return this;
	}
	// Reached when the hidden list does not exist; only ShortNames has been set.
	return this;
    }
    
//--------------------------------------------------
//  Make langugages consistent for a hiddenbohect 
//--------------------------------------------------
    HiddenObject makeConsistentLanguageOrder (String[] _langs){
	// e.g. _langs = "English" "Japanese"
	// hiddenObj ht .Language = "Japanese"
	// hiddenObj ht .Languages= "English" "Japanese" 

	// make a dictnary of .Languages, with the index
	LinkedHashMap<String, Integer> languagesIndexMap = new  LinkedHashMap<String, Integer>();
	// Maps each of the object's languages to its position; only the first _langs.length entries of
	// Languages are read, so Languages needs at least that many.
	for(int i=0;i<_langs.length;i++){
	    languagesIndexMap.put(this.Languages[i], i);  // the index in that hash
	}
	// give up if a requested language is missing
	boolean LangInconsistency = false;
	for(int i=0;i<_langs.length;i++){
	    if(! languagesIndexMap.containsKey(_langs[i])){
		LangInconsistency=true;
		break;
	    }
	}
	// null means nothing changed, both here and when the order already matches.
	if(LangInconsistency) return null;
	// nothing to do if the order already matches
	boolean orderConsistent = true;
	for(int i=0;i<_langs.length;i++){
	    if(languagesIndexMap.get(_langs[i])!=i) orderConsistent = false;
	}
	if(orderConsistent) return null;
	// Example: _langs English, Japanese with Languages Japanese, English gives the map
	// Japanese->0, English->1 and _indices {1, 0}, which swaps every language-indexed array.
	int[] _indices= new int[_langs.length];
	for(int i=0;i<_langs.length;i++){
	    _indices[i]= languagesIndexMap.get(_langs[i]);
	}
	rearrangeHiddenObject(_indices);
	return this;
    }
//-----------------------------------------
    HiddenObject rearrangeHiddenObject(int[] _indices){
	// Languages is permuted as well, so a second call with the same list finds the order
	// consistent.
	if(this.Languages!=null) this.Languages = rearrange (this.Languages , _indices);
	if(this.LongName!=null)      this.LongName      = rearrange (this.LongName      , _indices);
	if(this.Explanation!=null)   this.Explanation   = rearrange (this.Explanation   , _indices);
	if(this.TargetObject!=null)  this.TargetObject  = rearrange (this.TargetObject  , _indices);
	
	// LongNames must be non-null; get allocates it with one row per short name once the hidden
	// list is found, and that count bounds Units, Ufixs and Codes too.
	int rankSN = this.LongNames.length;
	for(int i=0;i<rankSN;i++){
	    if(this.LongNames!=null&&this.LongNames[i]!=null){
		this.LongNames[i] = rearrange (this.LongNames[i], _indices);
	    }
	    if(this.Units!=null&&this.Units[i]!=null){
				this.Units[i]     = rearrange (this.Units[i]     , _indices);
	    }
	    if(this.Ufixs!=null&&this.Ufixs[i]!=null){
		this.Ufixs[i]     = rearrange (this.Ufixs[i]     , _indices);
	    }
	    if(this.Codes!=null&&this.Codes[i]!=null){
		// The String[][] overload moves whole per-language code arrays.
		this.Codes[i]=rearrange (this.Codes[i], _indices);
	    }
	}
	return this;
    }
//--------------------------------------------------
    String[] rearrange(String[] originalOrder, int[] _indices){
	if(originalOrder==null) return null;
	String[] rearrangedOrder = new String[originalOrder.length];
	for(int i=0;i<originalOrder.length;i++){
	    // result[i] = originalOrder[_indices[i]], so {"E","J"} with {1,0} gives {"J","E"};
	    // _indices needs at least as many entries as the array.
	    rearrangedOrder[i] = originalOrder[_indices[i]];
	}
	return rearrangedOrder;
    }

    String[][] rearrange(String[][] originalOrder, int[] _indices){
	if(originalOrder==null) return null;
	String[][] rearrangedOrder = new String[originalOrder.length][];
	for(int i=0;i<originalOrder.length;i++){
	    // Inner arrays are moved by reference, not copied.
	    rearrangedOrder[i] = originalOrder[_indices[i]];
	}
	return rearrangedOrder;
    }
//--------------------------------------------------
//  put(HiddenObjectName, ・・・)
//--------------------------------------------------
    public void put(String HiddenObjectName, 
		    String[] SN, String[][] LN, String[] DataTypesInDataVector,
		    String[][]  Units, String[][]  Ufixs, DataVector[] dv){
	// This local shadows the field list, which is left untouched.
	RList list = new RList();
	// Language data comes from the current settings, not from this object's fields.
	list.put("Language", new REXPString( env.langs.getLanguageName()));
	list.put("Languages", new REXPString( env.langs.getLanguages()));
	list.put("LongName", new REXPString( env.getLongNames() ));
	list.put("TargetObject", new REXPString( env.getTargetObjects() ));
	if(env.util.getDataTableExplanations()!=null){
	    list.put("Explanation",new REXPString(env.util.getDataTableExplanations()));
	}

	list.put("ShortNames", new REXPString(SN));
			
	list.put("DataTypes",new REXPString(DataTypesInDataVector));
			
	// Codes
	RList CODES = new RList();
	// SN, dv, LN, Units and Ufixs are matched by position; only columns with codes get an entry,
	// and its codes are named and added in language order.
	for(int i=0;i<dv.length;i++){
	    String[][] c = dv[i].getCodes();
	    if(c!=null){
		RList CODE = new RList();
		for(int j=0;j<env.langs.numberOfLanguages;j++){
		    CODE.put(env.getLanguages()[j], new REXPString(c[j]));
		}
		CODES.put(SN[i], new REXPList(CODE));
	    }
	}
	list.put("Codes",new REXPList(CODES));
		
	// LongNames
	RList LONGNAME = new RList();
	for(int i=0;i<LN.length;i++){
	    LONGNAME.put(SN[i], new REXPString(LN[i]));
	}
	list.put("LongNames",new REXPList(LONGNAME));
			
	// Units
	RList UNITS = new RList();
	for(int i=0;i<Units.length;i++){
	    UNITS.put(SN[i], new REXPString(Units[i]));
	}
	list.put("Units",new REXPList(UNITS));
	// Ufixs
	RList UFIXS = new RList();
	for(int i=0;i<Ufixs.length;i++){
	    UFIXS.put(SN[i], new REXPString(Ufixs[i]));
	}
	list.put("Ufixs",new REXPList(UFIXS));	

	REXPList relationList = new REXPList(list);
	// Stored under the leading-dot name that get looks up; no .ID or .Aux entries are written
	// here.
	rEnv.Assign ("."+HiddenObjectName, relationList);   
    }	
}
