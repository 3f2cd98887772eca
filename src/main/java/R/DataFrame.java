/*
 * Imports an R data frame, named by a string expression, into a DandD document as one relation,
 * turning each column into a data variable with values, code labels, long names and units written
 * through a DandDinstance. imprt reads the request attributes and evaluates the object in R. It
 * then loads any companion metadata via getHiddenObject, picks or creates the document in setDoc
 * and converts each column with importDv. setIDvecsAndAux adds row-name, ID and Aux variables, and
 * makeRelationAndShow registers and displays the relation. The fields classOnR and IDflag carry
 * per-column state between imprt and importDv, and errorMessage carries the outcome, null meaning
 * success.
 */
package R;

import TAD.DandDinstance;
import TAD.TRAD;
import TAD.TextilePlotOptions;
import TAD.Utility;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.RFactor;
import org.rosuda.REngine.RList;

public class DataFrame {

    TRAD env;
    Utility util;
    REnv rEnv;
    TextilePlotOptions txpOptions;

    /**
     * Set by imprt to "Date" or "POSIXct" from a column's R class attribute and read by importDv,
     * which then stores the numbers as milliseconds of type Time; null for every other column.
     */
    private String classOnR = null;
    
    /**
     * Set by importDv when a factor has as many levels as values; imprt then files that column
     * with the identifier variables instead of the main list.
     */
    private boolean IDflag = false;
    private DandDinstance dandD;
    String errorMessage;
    HiddenObject hiddenObject;
    /**
     * Space-separated data-variable ids written by setIDvecsAndAux and handed to the relation as
     * its auxiliary and identifier lists.
     */
    String Aux = "";
    String IDvecs = "";
    /**
     * Name of the column to colour by, taken from the coloring attribute; colorDvId receives that
     * column's data-variable id once it is imported, from the main columns or from the Aux table.
     */
    String colorDvName = "";
    String colorDvId = null;
    /**
     * Length of the frame's first column; ID and Aux tables are imported only when their first
     * column has this many entries.
     */
    int numRecord;
    boolean newdoc;
    boolean exportAux = true;
    boolean exportID = true;

   /**
    * Starts in new-document mode only when the environment has no open document; imprt and
    * getHiddenObject may change newdoc later.
    */
   DataFrame(TRAD env, REnv rEnv) {
	    this.env = env;
		util = env.util;
		this.rEnv = rEnv;
		txpOptions = env.getTextilePlotOptions();
		dandD=new DandDinstance(env);
		
		if (env.doc==null){
			newdoc = true;
		}
		else{
			newdoc = false;
		}
	}


    /**
     * Expects rxp to hold the R object's name as a string. Optional attributes are dataTableName
     * for the relation, new equal to 1 to force a new document, plotMode, logical Aux and ID
     * switches, one logical selection entry per column and the coloring column name.
     */
    public String imprt(REXP rxp) {

    	StringBuilder StringBuilderAux = new StringBuilder();
    	StringBuilder StringBuilderDv = new StringBuilder();
    	boolean[] selection = null;

    	// Cleared first so that a null result means this call succeeded.
    	errorMessage = null;

    	String dvLists;
    	String dvId;
    	String relName;

    	try {
    		String rObjectName;
    		String dataTableName;

    		rObjectName = rxp.asString();
    		dataTableName = rObjectName;
    		if (rxp.getAttribute("dataTableName") != null) {
                dataTableName = rxp.getAttribute("dataTableName").asString();
            }
    		if (rxp.getAttribute("new") != null) {
            	// With |= the attribute can only switch a new document on; new other than 1 leaves
            	// the earlier choice.
            	newdoc |= ((rxp.getAttribute("new").asInteger()== 1)? true : false) ;
            }    		
    		
    		if (rxp.getAttribute("plotMode") != null) {
            	String plotMode = rxp.getAttribute("plotMode").asString();
            	// txp and no switch the top panel, pcp and given only set the plot-mode option,
            	// and any other value is ignored.
            	if(plotMode.equals("txp")){env.topPanel.changePlotMode(TextilePlotOptions.TEXTILEPLOT, false);}
            	if(plotMode.equals("no")){env.topPanel.changePlotLevel(TextilePlotOptions.NOPLOT, false);}
            	if(plotMode.equals("pcp")){txpOptions.plotMode = TextilePlotOptions.ASIS;}
            	if(plotMode.equals("given")){txpOptions.plotMode = TextilePlotOptions.GIVEN;}
            	
            }
    		if (rxp.getAttribute("Aux") != null) {
    			// Only the first element of each logical vector counts.
    			exportAux = ((REXPLogical)rxp.getAttribute("Aux")).isTRUE()[0];
    		}
    		if (rxp.getAttribute("ID") != null) {
    			exportID = ((REXPLogical)rxp.getAttribute("ID")).isTRUE()[0];
             }
    		if (rxp.getAttribute("selection") != null) {
    			selection = ((REXPLogical)rxp.getAttribute("selection")).isTRUE();
             }
    		if (rxp.getAttribute("coloring") != null) {
    			colorDvName = rxp.getAttribute("coloring").asString();    			
             }
        	// The object is evaluated in R and read as a list of columns; its row.names attribute
        	// is used later by setIDvecsAndAux.
        	REXP rxp0 = rEnv.ParseAndEval(rObjectName);
        	if (rxp0 != null && !rxp0.isNull()) {
           		RList l = rxp0.asList();
            	numRecord = l.at(0).length();
        		// Without a selection every column goes into the relation; a given selection is
        		// indexed by column position, so it needs one entry per column.
        		if (selection == null) {
	            	selection=new boolean[l.size()];
	            	for (int i=0;i<l.size();i++){
	            		selection[i]=true;
	            	}
        		} 
        		
            	// Must run before setDoc, because it may turn newdoc on when the stored languages
            	// cannot be matched to the open document.
            	hiddenObject = getHiddenObject(rObjectName, env.getLanguages()) ;
            	
            	// put it together
            	relName = setDoc(hiddenObject, dataTableName, newdoc);
    			Vector<?> v = l.names;
            	String[] colnames= new String[l.size()];
            	for (int i=0; i<l.size(); i++) {
            		colnames[i]=v.get(i).toString();
            	}
        		// Duplicate column names are made distinct before they serve as short names and
        		// are matched against the coloring name.
        		colnames=util.makeUniqueNames(colnames);
            	for (int j=0; j<l.size(); j++) {
            		REXP r = l.at(j);
            		String cn = colnames[j];
            		// Reset for each column because importDv reads classOnR and only sets IDflag
            		// for factors with levels.
            		IDflag = false;
            		classOnR = null;
            		REXP rAtt = null;
            		try {
         			   rAtt = r.getAttribute("class");
	         			if (rAtt != null) {
	         				 
	         				 String[] cls = rAtt.asStrings();
	         				 // The whole class vector is scanned, so for c("POSIXct","POSIXt") the
	         				 // POSIXct entry is found; a failure reading the attribute leaves
	         				 // classOnR null.
	         				 for (int i = 0; i < cls.length; i++) {
	         					 if (cls[i].equals("Date")) classOnR="Date";
	         					 if (cls[i].equals("POSIXct")) classOnR="POSIXct";
	         				 }
	         			}
	         		} catch (Exception ex) {		           
	        		            ex.printStackTrace(System.err);
         			}
            		
            		// Both branches import the column; the coloring one also keeps its id so it
            		// can head the variable list.
            		if (colorDvName.equals(cn)) {
            			dvId = importDv(r, cn, hiddenObject);
            			if (dvId==null) {
            				return errorMessage;
            			} else {
 	           			colorDvId = dvId;
            			}
            			
            		} else {
            			dvId = importDv(r, cn, hiddenObject);
            			if (dvId==null) {
            				return errorMessage;
            			}
            		}
            		
            		// Identifier-like factors go into the builder later passed to setIDvecsAndAux,
            		// which appends the row-name variable to it; unselected and coloring columns
            		// are left out of the main list.
            		if (IDflag){
            			StringBuilderAux.append(" ").append(dvId);
    				} else if (selection[j] && !colorDvName.equals(cn)){ // the coloring column is put first below
    						if (StringBuilderDv.length()==0){
    							StringBuilderDv.append(dvId);	
    						} else {
    							StringBuilderDv.append(" ").append(dvId);
    						}	
    				}				
            	}   
            	dvLists = StringBuilderDv.toString();
            	if (colorDvId !=null) {
            		// Example: selected ids a and b with coloring id c give the list "c a b".
            		dvLists = colorDvId +" "+ dvLists;
            	}
            	String sia = setIDvecsAndAux(rxp0, rObjectName, relName, StringBuilderAux);
            	// A non-null result means an ID or Aux column failed and errorMessage already
            	// holds the reason.
            	if (sia != null) {
            		return errorMessage;
            	}
            	env.getLanguageNumber();
            	String[] relName0 = new String[env.langs.numberOfLanguages];
            	// Relation long names come from the metadata when present; otherwise the relation
            	// short name fills every language slot of the environment.
            	if (hiddenObject.LongName != null) {
            		relName0 = hiddenObject.LongName;
            		for (int j=0; j<hiddenObject.Languages.length;j++){
            			if (hiddenObject.Languages[j].equals(hiddenObject.Language)){
            				int currentLanguage = j;
            			}
            		}
            	} else {
            		for (int i=0; i<relName0.length;i++){
            			relName0[i] = relName;
            		}

            	}
            	makeRelationAndShow(hiddenObject, relName, relName0, dvLists, Aux, IDvecs, newdoc, colorDvId);

    		} else {
    			// An object that evaluates to null or R NULL adds nothing to the document.
    			rEnv.ParseAndEval("rm(.Out)");
            	return errorMessage;
        	}
    	
    	
    	} catch (Exception ex) {
    		// Any exception above, including ones thrown inside importDv, ends the import with
    		// this fixed message.
    		ex.printStackTrace(System.err);
        	errorMessage = "Error in importing R object";
        	return errorMessage;
    	} finally {    		
    		// always remove the temporary R objects and report the current error state
    		rEnv.ParseAndEval("if(exists(\".Out\")) rm(.Out)");
    		rEnv.ParseAndEval("if(exists(\".tmp\")) rm(.tmp)");
    		rEnv.ParseAndEval("if(exists(\"..tmp\")) rm(..tmp)");
    		// A return in finally overrides the returns in try and catch and discards any
    		// exception not caught above.
    		return errorMessage;
    	}
    }  // end imprt

    // get HiddenObject System 
    HiddenObject getHiddenObject(String dataTableName, String[] langs){
    	HiddenObject hiddenObject = null;
    	hiddenObject = new HiddenObject(env, rEnv);
    	// A non-null list means metadata was stored with the R object.
    	hiddenObject = hiddenObject.get(dataTableName, "");
    	
    	if (hiddenObject.list != null) {
    		// With metadata and an open document, the import moves to a new document unless the
    		// stored language list has the same length as the document's and
    		// makeConsistentLanguageOrder returns a reordered object; two stored languages against
    		// a three-language document always force a new one.
    		if (!newdoc & (hiddenObject.Languages != null)) {
	    		newdoc = true;
	    		if (langs!=null) {
	    			if (langs.length==hiddenObject.Languages.length) {
			    		newdoc = true;
			    		HiddenObject hho = hiddenObject.makeConsistentLanguageOrder(langs);
			    		if (hho != null) {
			    			newdoc = false;
			    			hiddenObject = hho;
			    		}
	    			}
	    		}
        		// The Aux and ID sub-objects are reordered with the same list whenever the main
        		// object has languages, even when the main reorder gave null.
        		if (hiddenObject.Auxho != null) {
        			HiddenObject hho = hiddenObject.Auxho.makeConsistentLanguageOrder(langs);
			    		if (hho != null) {
			    			hiddenObject.Auxho = hho;
			    		}
        		}
        		if (hiddenObject.IDho != null) {
        			HiddenObject hho = hiddenObject.IDho.makeConsistentLanguageOrder(langs);
			    		if (hho != null) {
			    			hiddenObject.IDho = hho;
			    		}
        		}
    		}

		} else {
			// Without metadata the names are synthesised: one default language for a new document,
			// or every language of the open one. In both cases each long name equals its short
			// name and each target object is a placeholder.
			if (newdoc) {
				hiddenObject.Languages = new String[1];
				hiddenObject.Languages[0] = env.langs.DefaultLanguage;
				hiddenObject.TargetObject = new String[1];
				hiddenObject.TargetObject[0] = "Target?";
				hiddenObject.LongNames = new String[hiddenObject.ShortNames.length][1];
				for (int j = 0; j < hiddenObject.ShortNames.length; j++) {
					hiddenObject.LongNames[j][0] = hiddenObject.ShortNames[j];
				}
			} else {
				hiddenObject.Languages = env.langs.languages;			
				hiddenObject.langNum = env.langs.numberOfLanguages;
				hiddenObject.langIndex = env.langs.languageNumber;
				hiddenObject.Language = env.langs.languageName;
				hiddenObject.TargetObject = new String[hiddenObject.langNum];
				for (int k = 0; k < hiddenObject.langNum; k++) {
					hiddenObject.TargetObject[k] = "Target?";
					
				}
				hiddenObject.LongNames = new String[hiddenObject.ShortNames.length][hiddenObject.langNum];
				for (int j = 0; j < hiddenObject.ShortNames.length; j++) {
					for (int k = 0; k < hiddenObject.langNum; k++) {
					hiddenObject.LongNames[j][k] = hiddenObject.ShortNames[j];
					}
				}	
			}
		}
    	return hiddenObject;
    }
    
    /**
     * Returns the relation short name; for a new document it also creates the document with one
     * category and description per language and sets the save file name.
     */
    String setDoc(HiddenObject ho, String dataTableName, boolean newdoc){
    	String newDocName = null;
    	if (newdoc == true) {
    		if (env.doc != null) {
    			// The user is asked to save the current document first; answer 0 clears the
    			// unsaved-changes flag.
    			if (dandD.save("Save current DandD instance before creating new instance ?")==0){ env.docChange = false;}
    			
    		}
    		String[]category = new String[ho.langNum];
    		String[]description = new String[ho.langNum];
    		for (int i=0; i<ho.langNum;i++) {
    			category[i]= "R objects"; description[i]="R Work";
    		}
    		dandD.createDoc(ho.Languages, category, description);
			env.doc = dandD.getDocument();
			
			// Example: data table "my.data" gives relation "my_data_R" and save file
			// "my_data_R.dad".
			newDocName=(dataTableName+"_R").replace(".", "_");
			env.DandDSaveFile = newDocName+".dad";
    	} else {
			// In an open document the name is made unique among the current relation short names
			// with an _R suffix, then its dots are replaced.
			newDocName = util.makeUniqueRelationName(dataTableName,
					env.relationShortNames, "_R", 0);
			newDocName = newDocName.replace(".", "_");
			// The open document is reused, so the relation is added beside the existing ones.
			dandD.setDocument(env.doc);
    	}
    return 	newDocName;
    }
    
    
    // subfunction 
    String setIDvecsAndAux(REXP rxp, String dataTableName, String newDocName, StringBuilder StringBuilderIDvec) {
    	RList l = null;
    	Vector<?> v = null;
    	int leng = 0;
    	String idvec = "";
    	StringBuilder StringBuilderAux = new StringBuilder();
		REXP rxp0 = null;

    	try {
           // The row names always yield an identifier variable; if they cannot be read, idvec
           // stays empty and only a space is appended.
           idvec=rownames2IDvec(rxp.getAttribute("row.names").asStrings(), newDocName, hiddenObject.langNum);
    	} catch (Exception ex) {		           
	            ex.printStackTrace(System.err);
    	}

    	StringBuilderIDvec.append(" ").append(idvec);
    	if (hiddenObject.list != null) {                     
           	// Metadata tables live in R under a dot-prefixed name, so object df is read as .df$ID
           	// and .df$Aux.
           	String dataTab = "."+dataTableName+"$ID";
           	// The non-short-circuit & evaluates the R expression even when exportID is false.
           	if (! rEnv.ParseAndEval(dataTab).isNull() & exportID){
           		rxp0 = rEnv.ParseAndEval(dataTab);
           		leng = 0;
           		 try {
           			l = rxp0.asList();
           			v = l.names;
           			leng= l.at(0).length();
           		} catch (Exception ex) {		           
           			ex.printStackTrace(System.err);
           		}   
           		// Tables whose first column length differs from numRecord are skipped, and a load
           		// failure leaves leng at 0. A matching ID table replaces the builder, dropping the
           		// row-name and identifier-factor ids gathered so far.
           		if(leng == numRecord){
           			// DV
           			StringBuilderIDvec = new StringBuilder();
           			for (int j=0; j<l.size(); j++) {
           				REXP r = l.at(j);
           				String cn = v.get(j).toString();
           				String dvId = importDv(r, cn, hiddenObject.IDho);
           				if (dvId==null) {
           					return  errorMessage;
           				}
           				if (StringBuilderIDvec.length()==0){
           					StringBuilderIDvec.append(dvId);	
           				} else {
           					StringBuilderIDvec.append(" ").append(dvId);
           				}
           			}
           		}
           	}
           	dataTab = "."+dataTableName+"$Aux";
           	if (! rEnv.ParseAndEval(dataTab).isNull() & exportAux) {
           		rxp0 = rEnv.ParseAndEval(dataTab);
           		leng = 0;
           		 try {
           			l = rxp0.asList();
           			v = l.names;
           			leng= l.at(0).length();
           		} catch (Exception ex) {		           
            		 ex.printStackTrace(System.err);
           		}
           		
           		if(leng == numRecord){
           			//DV
           			for (int j=0; j<l.size(); j++) {
           				REXP r = l.at(j);
           				String cn = v.get(j).toString();
           				String dvIdAux = importDv(r, cn, hiddenObject.Auxho);
           				if (dvIdAux==null) {
           					return errorMessage;
           				}
           				// coloring
           				if (colorDvName.equals(cn)) {
           					colorDvId = dvIdAux;
           				}
           				
           				if (StringBuilderAux.length()==0){
           					StringBuilderAux.append(dvIdAux);	
           				} else {
           					StringBuilderAux.append(" ").append(dvIdAux);
           				}
           			}
           		}
           	}	
   		}
    	// The fields are written only when every import succeeded; an early return leaves their
    	// earlier values.
    	IDvecs = StringBuilderIDvec.toString();
		Aux = StringBuilderAux.toString();
		return null;
    }
    
    
    /**
     * Adds the relation under a fresh id to env.doc, then reloads the document into the instance
     * and redraws. env.doc is reassigned first because initInstance and setRelationsAndShow work
     * from it. The parameters Aux and IDvecs shadow the fields of the same name.
     */
    void makeRelationAndShow(HiddenObject hho, String dataTableName, String[] relName0, String dvList, String Aux, String IDvecs, boolean newdoc, String colorDvId) {
         String rid = env.docEId.getNewId("rel");
    		dandD.addRelation(rid, dvList, relName0, dataTableName, hho.TargetObject, hho.Explanation, Aux, IDvecs, env.doc);
 
            env.doc = dandD.getDocument();
			env.getDandDInstance().initInstance(env.doc, newdoc);
  
            env.docChange = true;
            env.currentRelationId = "";
            env.setRelationsAndShow(newdoc);
            env.relationChange = true;
            env.topPanel.setLanguageMenu();
            env.frame.requestFocusInWindow();
            // Coloring is applied last, after the relations are displayed.
            if(colorDvId != null)
            env.getWeftColoring().set(colorDvId);
    }
    /**
     * 
     * @param rxp R vector to import as a data variable
     * @param name Data variables name 
     * @param hiddenObject hidden object holding names, codes and units
     * @return id of the new data variable, or null for an unsupported type
     */
    public String importDv(REXP rxp, String name, HiddenObject hiddenObject) {
    	return importDv(rxp, name, hiddenObject, null, null, null, null);
    }
    /**
     * Converts one R vector into a data variable and returns its id, or null with errorMessage
     * set; the four trailing strings go unchanged to appendDV. Each value entry carries a leading
     * space, e.g. " 1 NA 2".
     */
    public String importDv(REXP rxp, String name, HiddenObject hiddenObject, String CODEC, String ET, String Source, String IIF) {
        
        String dvType;
        String order = "";
        String[] values = null;
        int[] vi = null;
        RFactor f = null;
        String[] levels = null;
        
        String codes = "";
        String value = "";
        
        String[][][] Codes = hiddenObject.Codes;
    	String[][] LongNames = hiddenObject.LongNames;
        String[][] Units = hiddenObject.Units;
    	String[][] Ufixs = hiddenObject.Ufixs;
        String[] DataTypes = hiddenObject.DataTypes;
        
        int dvPos = -1;
        
        // dvPos locates the column in the metadata by short name and stays -1 when there are no
        // short names; metadata arrays are read only for a non-negative dvPos with a present
        // entry.
        if (hiddenObject.ShortNames != null) dvPos = util.matchIndex(name, hiddenObject.ShortNames);        
        
        // Code, long-name and unit ids are derived from this id as a prefix.
        String newDV = env.docEId.getNewId("dv");
                
        /*
         * REXP that is a factor
         */
        if (rxp.isFactor()) {
            dvType = "Mark";
            REXP rAtt;
            try {
            	rAtt = rxp.getAttribute("class");
        			if(rAtt != null) {
        				String[] cls = rAtt.asStrings();
                for (int i = 0; i < cls.length; i++) {
     					   // A class containing "ordered" makes the code ascending; plain factors
     					   // keep an empty order.
     					   if (cls[i].equals("ordered")) order =  "ascending";
   					}
        			}
        		} catch (Exception ex) {  
   						ex.printStackTrace(System.err);
        		}
            
            try {
                f = rxp.asFactor();
                vi = f.asIntegers();
            } catch (Exception ex) { 
                ex.printStackTrace(System.err);
            }
            
            value = "";
            
            // Values are 1-based level numbers, and non-positive ones become NA; levels a,b with
            // values a,NA,b give " 1 NA 2".
            for (int i = 0; i < vi.length; i++) {
            	String  s;
            	if (vi[i] > 0) {
            		s = String.valueOf(vi[i]);
            	} else {
                	s = "NA";
            	}
            	value = value + " " +s;
            }
            
            levels = f.levels();
            if (levels.length != 0) {
                String codeid = "";
                String[][] LocalCodes;
                String[] LocalCode;
                // Without stored codes for this column in every language, the level labels are
                // quoted and stored once per language, e.g. levels lo and hi become "lo" "hi".
                if (     (Codes==null) || 
                		(dvPos<0) ||
                		(Codes[dvPos]==null) ||
                		(Codes[dvPos].length != hiddenObject.langNum )) {
               	 
               	 int k;
               	 StringBuilder valueBuilder = new StringBuilder();
                 valueBuilder.append("\"").append(levels[0]).append("\"");
                 for (int i = 1; i < levels.length; i++) {
                     valueBuilder.append(" \"").append(levels[i]).append("\"");
                 }

                 LocalCode=null;
                 String CodeValue = valueBuilder.toString();
                 for (k = 0; k < hiddenObject.langNum; k++) {
                     codeid = env.docEId.getNewId(newDV+".code");
                     dandD.createCode(CodeValue, codeid, order, env.doc);
                     LocalCode = null;
                     codes = codes + " " + codeid;
                 }               	
                } else {
                 // Otherwise the stored labels are reordered to the current levels, and one code
                 // is created per language row.
                 LocalCodes = remakeCodes(levels, hiddenObject.langIndex, hiddenObject.langNum, Codes[dvPos] );
                 for (int k=0; k<LocalCodes.length; k++){
                    	StringBuilder cv = new StringBuilder();
                        cv.append("\"").append(LocalCodes[k][0]).append("\"");
                        for (int i = 1; i < LocalCodes[k].length; i++) {
                            cv.append(" \"").append(LocalCodes[k][i]).append("\"");
                        }
                        String CodeValue = cv.toString();
                        codeid = env.docEId.getNewId(newDV+".code");
                        dandD.createCode(CodeValue, codeid, order, env.doc);
                        LocalCode = null;
                        codes = codes + " " + codeid;                 	 
                 }
                }
                
                // A factor with as many levels as values, e.g. 10 rows and 10 levels, is flagged
                // as an identifier for imprt.
                IDflag = levels.length == vi.length;
            }
        } else if (rxp.isLogical()) {
            dvType = "Logical";
            boolean[] vb = ((REXPLogical) rxp).isTRUE();
            boolean[] na = null;
            try {
                na = rxp.isNA();
            } catch (Exception ex) {
        		     ex.printStackTrace(System.err);
            }
            
            value = "";
            String codeidi = "";

            // FALSE is coded 1 and TRUE 2, matching the order of the two labels in each code; NA
            // stays NA.
            for (int i = 0; i < vb.length; i++) {
            	String s;
                if (na[i]) {
                    s = "NA";
                } else if (vb[i]) {
                	s = "2";
                } else {
                    s = "1";
                }
                
                value = value+ " "+ s;
            }

            // Each language gets its own two-label code, from the metadata when this column has
            // codes for that language, else FALSE and TRUE.
            for (int i = 0; i < hiddenObject.langNum; i++) {
                String falseCode = "FALSE";
                String trueCode = "TRUE";
                if ((Codes == null) ||
                		(dvPos ==-1) ||
                		(Codes[dvPos] == null) ||
                		(Codes[dvPos][i] == null)) {
                	
                } else {
                	falseCode = Codes[dvPos][i][0];
                	trueCode = Codes[dvPos][i][1];
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("\"").append(falseCode).append("\" \"").append(trueCode).append("\"");
                String onecode = stringBuilder.toString();
                codeidi = env.docEId.getNewId(newDV+".code");
                dandD.createCode(onecode, codeidi, env.doc);
                onecode = null;
                codes = codes + " " + codeidi;
            }
            
        } else if (rxp.isNumeric()) {           

        	
            // Date and POSIXct columns become Time whatever the metadata says; otherwise the
            // stored data type is used for a known column, else Measurement.
            if (classOnR != null) {
            	dvType = "Time";
            }  
            else if ((dvPos>-1) &&(DataTypes != null) ) {
                dvType = DataTypes[dvPos];
            }
            else {
            	dvType = "Measurement";
            }
            
            try {
                values = rxp.asStrings();
            } catch (Exception ex) { 
                ex.printStackTrace(System.err);
            }
            
            value = "";
            for (int i = 0; i < values.length; i++) {
                String val = values[i];
                // NaN and both infinities are stored as NA; the non-short-circuit | evaluates all
                // three tests.
                if ((val.equals("NaN")) | (val.equals("Inf")) | (val.equals("-Inf"))) {
                	value = value + " " +"NA";
                } else {
                	if (classOnR != null) {
                    if (classOnR.equals("Date")) {
                    	// Dates count days and are scaled to milliseconds and truncated: 1.5
                    	// becomes 1.5 × 86400000 = 129600000; POSIXct seconds are multiplied by
                    	// 1000, so 2.5 becomes 2500.
                    	val=String.valueOf((long)(Double.parseDouble(val)*3600*1000*24));
                    }
                    if (classOnR.equals("POSIXct")) {
                    	val=String.valueOf((long)(Double.parseDouble(val)*1000));
                    }
	                   }
                	value = value + " " +val;
                }
            }
            
        } else {
        	// Any vector that is not a factor, logical or numeric stops the import with this
        	// message.
        	errorMessage = "DV with unsupported data type in data frame";
            return null; 
        }

        String[] newLNs;
        // Stored long names are used only when there is one per language. Otherwise the column
        // name is repeated, and a column named resid gets a fixed Japanese label for Japanese and
        // Residuals for every other language.
        if ((LongNames != null) &&
        		(dvPos>-1)&&
                (LongNames[dvPos]!=null) &&
            	(LongNames[dvPos].length == hiddenObject.langNum)){
        	newLNs = LongNames[dvPos];
        } else {
	    	newLNs = new String[hiddenObject.langNum];
	    	for (int j=0;j<hiddenObject.langNum; j++) {
	    		newLNs[j] = name;
	    		if (name.equals("resid")) {
	    			if (hiddenObject.Languages[j].equals("Japanese")) {
	    				newLNs[j] = "残差";
	    			} else {
	    				newLNs[j] = "Residuals";
	    			}
	    		}
	    	}    	
        }
        
        String newLNsid = "";
               
        // One long-name id per language, joined by spaces and trimmed.
        for (int j=0;j<hiddenObject.langNum; j++) {
        	newLNsid = newLNsid
            + " " + env.docEId.getNewId(newDV+".ln");
        }
        newLNsid = newLNsid.trim();
        
        String[] newUnits = null;
        String[] newUfixs = null;
        String newUnitids = "";
        
        // Units are attached only when the metadata holds one unit per language for this column;
        // the Ufixs entry at the same position goes with them.
        if ((Units!=null) &
        		(dvPos>-1)&&
            		(Units[dvPos] != null) &&
            		(Units[dvPos].length == hiddenObject.langNum)) {
        	newUnits = Units[dvPos];
        	newUfixs = Ufixs[dvPos];
        	for (int k=0; k<newUnits.length; k++) {
                newUnitids = newUnitids 
                + " " + env.docEId.getNewId(newDV+".unit");
            }
        	newUnitids = newUnitids.trim();
        }

        
        // The code list is trimmed of its leading space, while the value string keeps it.
        dandD.appendDV(newDV,dvType,newLNs,name,newLNsid,codes.trim(),value,newUnits, newUnitids, newUfixs, CODEC, ET, Source, IIF);
        
        return newDV;
}
    
    
    /**
     * Reorders the per-language code labels so that they follow the given factor levels.
     */
    private String[][] remakeCodes(String[] levelsNew, int Languageindex, int numLanguage, String[][] Codes) {
        String[][] newCodes;               
     String[] levelsOld = Codes[Languageindex];
     // if we are in the usual case, we can quickly detect and return the correct mapping    
     
     if(util.compare(levelsNew, levelsOld)){
 	    	return Codes;
 	    }
     else {
        
        // Example: current-language labels lo,hi, another language L,H and new levels hi,mid give
        // the rows hi,mid and H,mid.
        newCodes = new String[numLanguage][levelsNew.length];
	 	   Map<String, Integer> oldLevelIndex = new LinkedHashMap<String, Integer>();
	 	   // Each old label maps to its position, and a duplicated label keeps its last position.
	 	   // A new level that is not among these labels is its own label in every language.
	 	   for (int i=0; i< levelsOld.length; i++){//build a map from old levels to indices
	 	        oldLevelIndex.put(levelsOld[i], i);
	 	   }
        for(int i=0; i<levelsNew.length;i++){
     	   Integer curdex = oldLevelIndex.get(levelsNew[i]);
            for(int k=0; k<numLanguage; k++)
           	 newCodes[k][i] = curdex == null ? levelsNew[i] : Codes[k][curdex];// copy in the appropriate order
        }    	
        oldLevelIndex.clear();oldLevelIndex = null;
 	     return   newCodes;
 	    }
    }
    
     /**
      * Builds a Mark variable named after the relation plus .ID, whose labels are the distinct row
      * names in first-seen order. Rows a,b,a give labels "a" "b" and values " 1 2 1", and that
      * label list is stored once per language under long name rownames.
      */
     private String rownames2IDvec(String [] rownames, String newDocName, int numLanguage) {
    	HashMap<String, String> rowNameCodes = new HashMap<String, String>();
    	int codeCount = 0;
    	String codes = "";
    	StringBuilder tmpbu = new StringBuilder();
    	StringBuilder bu = new StringBuilder();
    	
    	// each distinct row name gets the next code number
    	for (int i = 0; i < rownames.length; i++) {
    		String val = rownames[i];
    		if (rowNameCodes.containsKey(val)) {  
    			bu.append(" ").append(rowNameCodes.get(val));
            } else {
            	rowNameCodes.put(val, String.valueOf(codeCount+1));
            	tmpbu.append(" ").append("\"").append(val).append("\"");
            	bu.append(" ").append(String.valueOf(codeCount+1));
            	codeCount++;
     		}
    	}
    	
    	String newDV = env.docEId.getNewId("dv");
        
        String newLNsid = "";
        String codeid = "";
        String onecode = tmpbu.toString();
        String[] newLNs =  new String[numLanguage];
        for (int j=0; j<numLanguage; j++) {
            codeid = env.docEId.getNewId(newDV+".code");
            dandD.createCode(onecode, codeid, env.doc);
            codes = codes + " " +codeid; 
            newLNsid = newLNsid + " " +env.docEId.getNewId(newDV+".ln");
            newLNs[j]="rownames";
        }    
        String newLNsid2 =  newLNsid.trim();
        String dvType="Mark";
        dandD.appendDV(newDV, dvType, newLNs, newDocName+".ID", newLNsid2, codes.trim(), bu.toString());
        bu=null;
        return newDV;
    }

}
