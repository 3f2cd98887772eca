/*
 * Holds one data column read from an XML element: its values as doubles, or as longs for Time and
 * Elapsed Time, plus per-row weights and missing flags, level labels per language, and names,
 * units and ranges per language. The id constructor runs create, which reads the element's
 * attributes and parses the raw tokens with setBody or setBodyCode according to the data type. For
 * categorical data it then builds a MarkTable of level frequencies. Categorical rows hold 1-based
 * level numbers with 0 for missing, and the highlight counts, mark tables and makeDataMatrix all
 * index levels as value minus one. Rows with weight 0 are treated as missing throughout.
 */
package TAD;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

public class DataVector implements Cloneable{
private boolean debug = false;

private TRAD env;
private Utility util;
private Relation rel;   

private String Id = null;
private String[] bodyTemp; // String
/**
 * Filled by setBody for every type except Time and Elapsed Time, which fill bodyLong instead.
 * Categorical rows hold a 1-based level number, or 0 when missing.
 */
public double[] body; // numeric
public long[] bodyLong;
public boolean outsideDataBody = false;
/**
 * Level labels, one row per language. A categorical value v in body names the label at position
 * v-1 of a row.
 */
private String[][] code;
/**
 * Per-row weight: 0 for missing rows, otherwise 1, or the relation's frequency for that raw row
 * when frequencies are given.
 */
public double[] weight = null; 
public boolean[] isNA;
private int numOfActiveLevels = 0;
public java.awt.Color foregroundColor = java.awt.Color.blue;// Color
private double givenLocation = 0;
private double[] givenScale = null;
private boolean givenLocationAndScale = false;
private String contrast;

/**
 * Starts at negative infinity so the first counted value replaces it. If no row is counted, both
 * extremes keep their infinite start values.
 */
private double bodyMax = Double.NEGATIVE_INFINITY; 
public int bodyMaxIndex = 0; 
private double bodyMin = Double.POSITIVE_INFINITY;
public int bodyMinIndex = 0;
private String rangeString[];
private String[] longNames;
private String shortName = null;
private String[] units;
private String[] ufix;
public int numberOfMissing = 0; 
private double naFreq = 0;
/**
 * Set by setMarkTableCategorical to the number of active levels minus one, but never below 1.
 */
private int NumberOfColumnsOfDataMatrix = 1; 
private String[][] ranges = null; 
private String[] orderOfLevels = null;
private MarkTable markTable = null; 
private int variableType = 0;
public static int RESPONSE= 1;
private  int dataType; // 1:Measurement, 2:Cardinal 3:Ordinal 5:Mark 6:Logical 7:Frequency 8:ElapsedTime
public static final int TIME = 0;
public static final int MEASUREMENT = 1;
public static final int CARDINAL = 2;
public static final int ORDINAL = 3;
public static final int ORDERED_MARK = 4;
public static final int MARK= 5;
public static final int LOGICAL = 6;
public static final int FREQUENCY = 7;
public static final int ELAPSED_TIME = 8;

/**
 * Positions match the type constants above, so DataType2int and getDataTypeByName convert between
 * a name and its code through this array.
 */
public static final String datatypes[] = {"Time","Measurement","Cardinal",
		"Ordinal","Ordered Mark","Mark","Logical","Frequency","Elapsed Time"};

public DateFormat dfmat;


public DataVector(){; }

public DataVector(TRAD env){ 
	this.env = env; 
	this.util = new Utility(env); 
	}

/**
 * Builds a placeholder Ordinal column of the given length, with every value and weight 0 and every
 * row counted as missing. Long names are set to a dash label for each language; util and rel stay
 * unset.
 */
public DataVector(int numberOfMissing, TRAD env){
	this.env = env;
	dataType = ORDINAL;
    this.setForeground(java.awt.Color.pink);
    body = new double[numberOfMissing];
    weight = new double[numberOfMissing];
    for (int i=0; i<weight.length; i++) {weight[i] = 0; body[i] = 0; }
    int numberOfLanguages = env.langs.numberOfLanguages;
	longNames = new String[numberOfLanguages];
	orderOfLevels = new String[numberOfLanguages];
	for (int i=0; i<numberOfLanguages; i++) longNames[i] = " ------ ";
    this.numberOfMissing = numberOfMissing;
}

/**
 * Requires env.docEId to hold an element with this id, because create reads all of its attributes
 * from that element.
 */
public DataVector(String id, Relation rel, TRAD env){
	Id = id; this.env = env; this.util = new Utility(env);
    this.rel = rel;
    create(id);
	}

private void create(String id) {
	// Row filter from the relation; setBody and setBodyCode keep only the rows it marks.
	boolean[] filter = rel.getFilter(id);
	Element e = env.docEId.getElement(id);
	if (e==null) System.out.println("DataVector " + id + " is null");
	setShortName(e);
	setLongName(e);
	  	String type = e.getAttribute("DataType").trim();
	  	dataType = DataType2int(type);
	  		bodyTemp = util.getDataBody(e);
	    	outsideDataBody = util.isOutsideDataBody();
	    	// With no data body the method returns here, so location, scale, contrast and variable
	    	// type are left unread.
	    	if (bodyTemp== null) return;
	    	// Frequency columns get values only, with no units, ranges or mark table.
	    	if (dataType==FREQUENCY)  {
	    		setBody(filter, rel.Frequencies,dataType );
	    	}
	    	else if (isNumeric()) { // numeric data
	    		setUnit(e);
	    		String attribute = e.getAttribute("Range");            
	            // The Range attribute lists ids of range elements. Each one supplies Min and Max,
	            // falling back to Inf and Sup when these are empty.
	            if (!attribute.equals(""))  { 
	            	String rt[] = Utility.split(attribute);
	            	ranges = new String[rt.length][2];	            	
	            	for (int i=0; i<rt.length; i++) {
	            		Element er = env.docEId.getElement(rt[i]);
	            		String min = er.getAttribute("Min");
	            		String max = er.getAttribute("Max");
	            		if(!min.equals("")) { ranges[i][0] = min;}
	            		else {ranges[i][0] = er.getAttribute("Inf");}
	            		if(!max.equals("")) {ranges[i][1] = max;}
	            		else {ranges[i][1] = er.getAttribute("Sup");}
	            		// For time types the bounds are parsed as longs and stored as display
	            		// labels, so ranges then holds text and not numbers.
	            		if(dataType==ELAPSED_TIME) {
	            			long et0 = Long.parseLong(ranges[i][0]);
	            			ranges[i][0] = getETimeLabel(et0);
	            			long et1 = Long.parseLong(ranges[i][1]);
	            			ranges[i][1] = getETimeLabel(et1);
	            		}
	            		else if (dataType==TIME) {
	            			long time0 = Long.parseLong(ranges[i][0]);
	            			ranges[i][0] = getTimeLabel(time0);
	            			long time1 = Long.parseLong(ranges[i][1]);
	            			ranges[i][1] = getTimeLabel(time1);
	            		}
	            	}
	            }
	            else {
	            	// Without a Range attribute, one empty bound pair is kept per language.
	            	ranges = new String[env.langs.numberOfLanguages][2];
	            	for (int i=0; i<env.langs.numberOfLanguages; i++) {
	            		ranges[i][0] = ""; ranges[i][1] = "";
	            	}
	            }
	  		    setBody(filter, rel.Frequencies, dataType );
	  		    // Must follow setBody, since the range text is built from bodyMin and bodyMax,
	  		    // which setBody computes.
	  		    rangeString = makeRangeString();
	  	} 
	    else if ((dataType==MARK)| (dataType==LOGICAL)) {

        	// With a code attribute, labels come from the referenced code elements. Otherwise
        	// Logical data gets fixed False/True labels and Mark data builds its labels from the
        	// distinct raw tokens.
        	String cc = util.getCodeAttribute(e);
        	if (cc!="") {
	    	    setCode(cc);
	  		    setBody(filter,rel.Frequencies,dataType);
	        }
        	else {
        		if(dataType==LOGICAL) {
        			setBody(filter, rel.Frequencies,dataType);
        			// Only one label row is built, and getCode falls back to row 0 for every
        			// language.
        			code = new String[1][2];
        			code[0][0] = "False";
        			code[0][1] = "True";
        			// Shifts the stored values up by one so that they work as 1-based indices into
        			// "False" and "True". NA rows stay 0.
        			for(int i=0; i<body.length; i++) if(!isNA[i]) body[i] = body[i] + 1;
        		}
        		else {setBodyCode(e,filter,rel.Frequencies,MARK);}
        	}
        	setMarkTable();
	    }
	    // The flag set here is cleared again when GivenScale is absent, so isGivenLocationAndScale
	    // is true only when both attributes are present.
	    String temp = e.getAttribute("GivenLocation");
	    if(!temp.equals("")) { // for empty guard
            givenLocationAndScale = true;
            setGivenLocation(Double.parseDouble(temp));
            }
    	temp = e.getAttribute("GivenScale");
           	if(!temp.equals("")) { // for empty guard  
               String scl[] = Utility.split(temp);
               double s[] = new double[scl.length];
               for(int i=0;i<s.length; i++) s[i] = Double.parseDouble(scl[i]);
               setGivenScale(s);
           	}
       		else {
       		givenLocationAndScale = false;
       		}
    	temp = e.getAttribute("Contrast");
    	if(!temp.equals("")) setContrast(temp);
    	temp = e.getAttribute("VariableType"); 
    	if(!temp.equals("")) setVariableType(Integer.parseInt(temp));
    	
}

public java.awt.Color getForeground(){return foregroundColor;}

public String[] getRangeString(){ return rangeString;  }

public int getVariableType() { return variableType;}

public int getNumOfActiveLevels() { return numOfActiveLevels; }

public String getContrast() { return contrast; }

public double getGivenLocation() { return givenLocation; }

public double[] getGivenScale() { return givenScale; }

public boolean[] getIsNA(){ return isNA; }

public boolean isNA(int i) { return isNA[i]; }

public int getBodyLength() { return body.length;}

public double getBodyMin()  { return bodyMin;}

public int getBodyMinIndex()  { return bodyMinIndex; }

public double getBodyMax() { return bodyMax; }

public int getBodyMaxIndex() { return bodyMaxIndex; }

public double getNaFreq() { return naFreq; }

/**
 * For time types a new double array is built on each call, so writing into the result does not
 * change bodyLong.
 */
public double[] getBody()  {
	if(body != null) return body; // for numeric data
	else {
		if(bodyLong != null) {
	    double[] bd = new double[bodyLong.length];
	    for(int i=0; i<bd.length; i++) bd[i] = bodyLong[i];
	    return bd;
	    }
			else return null;
		}
}

/**
 * Returns NaN when neither value array exists.
 */
public double getBody(int i) { 
	if(body != null) return body[i]; // for numeric data
	else {
		if(bodyLong != null) return bodyLong[i];
		else return Double.NaN;
		}
}

public long[] getBodyLong() { return bodyLong; }

public long getBodyLong(int i) { return bodyLong[i]; }

public String[] getCode()  {
	return getCode(env.getLanguageNumber());
	}

/**
 * A language index past the last label row falls back to row 0.
 */
public String[] getCode(int i) {
	int langN = i;
	if(code==null) return null;
	else {
		if((langN+1)>code.length) return code[0]; else return  code[langN];
	}
    }

/**
 * When there are fewer label rows than languages, the result is padded to one row per language.
 * Each extra row is the same array as row 0.
 */
public String[][] getCodes()  {
	int numberOfL = env.langs.numberOfLanguages;
	if(code==null) return null;
	else {
		if(numberOfL > code.length) {
			String[][] cd = new String[numberOfL][]; 
			for(int i=0; i<numberOfL; i++) {if(i>code.length-1) cd[i] = code[0]; else cd[i] = code[i]; }
	    	return cd;
		}
		else return code;
		}
}

/**
 * Returns the number of label rows, that is languages, not the number of labels in a row.
 */
public int getCodeLength()   {   // number of levels
	if(code==null) return 0; else return code.length;
    }

/**
 * Counts the selected rows per level, skipping missing rows. A selected row with value 2 adds one
 * to entry 1.
 */
public int[] getNumOfHighlights(boolean[] selected){
    if(code==null) return null;
	else {
		int codeLength = code[0].length;
		int numOfHL[] = new int[codeLength];
		if (selected == null) return numOfHL; else {
		for(int i=0; i<selected.length; i++) {
			if (selected[i] & (body[i]!=0))  numOfHL[(int)body[i]-1]++ ;
			}
	  }
	return numOfHL;
	}
}

/**
 * Per level, the share of non-missing rows that are selected. Example: a level with 4 rows, 1
 * selected, gives 0.25. An empty level gives 0. Rows are counted, not weighted.
 */
public float[] getFractionOfHighlights(boolean[] selected){
    if(code==null) return null;
	else {
		int codeLength = code[0].length;
		float fractionOfHL[] = new float[codeLength];
		if (selected == null) return fractionOfHL; else {
			int numOfHL[] = new int[codeLength];
			int frequency[] = new int[codeLength];
			for(int i=0; i<selected.length; i++) {
				if(body[i]!=0) {
					frequency[(int)body[i]-1]++;
					if (selected[i])  {numOfHL[(int)body[i]-1]++ ; }
				}
			}
			for (int i=0; i<numOfHL.length; i++){
				if(frequency[i]==0) fractionOfHL[i] = 0;
				else fractionOfHL[i] = (float)numOfHL[i] / frequency[i]; 
			}
	  }
	return fractionOfHL;
	}
}

public double[][] getDataMatrix(){
	return makeDataMatrix();
}


public MarkTable getMarkTable() { 
	if(markTable == null) setMarkTable();
	return markTable; 
	}

/**
 * Builds a fresh table restricted to the selected rows and does not replace the cached markTable.
 */
public MarkTable getMarkTable(boolean[] selected) { 
	if(!isNumeric()) return getMarkTableCategorical(selected);
	else return getMarkTableNumerical(selected);
}

private MarkTable getMarkTableCategorical(boolean[] selected) { 
	int size = body.length;
	
		double[] frequency = rel.getFrequency(); 
		double[] f = new double[code[0].length]; 
		double[] v = new double[code[0].length]; 
		for (int k=0; k< code[0].length; k++)  v[k] = k+1; 
		double scaleUp = findScaleUp(frequency);
		for (int i=0; i<size; i++)  {
			if ((weight[i]>0)&(body[i]>0) & selected[i]) { 
				// Turns a 1-based level value into an array index: 3.0 gives (int)2.00001, which
				// is 2.
				int j = (int)(body[i] -.99999); 
				if (frequency==null) f[j] = f[j] + 1;
				else { f[j] = f[j]+frequency[i]*scaleUp;} 
				} 
			} 
	return new MarkTable(v,f);
	
}


/**
 * A TreeMap collects each distinct value in ascending order with its row count, or its scaled
 * frequency sum when the relation has frequencies. Rows with weight 0 are left out.
 */
private MarkTable getMarkTableNumerical(boolean[] selected) {
			int size = body.length; 
			double b; 
		    Map<Double, Double> m = new TreeMap<Double, Double>();
		    Double val, count; 
			double[] frequency = rel.getFrequency(); 
			if (frequency == null) {
				for (int i=0; i<size; i++)  {  
					b = body[i];  
			      	if ((weight[i]>0)& selected[i] ){   			    
						val = (Double)(b); 
						count = m.get(val); 
						if (count == null) { m.put(val, 1.0); }
						else {m.put(val, count+1.0); }  	
			      	}   		      	
				} 
			}  
			
			else  {
				double scaleUp = findScaleUp(frequency);
				for (int i=0; i<size; i++)  {  
					b = body[i];  
			      	if ((weight[i]>0)& selected[i] )   {  				    
						val = (Double)(b); 
						count = m.get(val); 
						if (count == null) { m.put(val, frequency[i]*scaleUp); }
						else {m.put(val, count+frequency[i]*scaleUp ); }  	
			      	}  
				} 
			} 
			
			// The two arrays line up by position and keep the map's ascending key order.
			double[] Value = new double[m.size()];
			double[] freq  = new double[m.size()];
		    Set<Double> keys = m.keySet();
		    Iterator<Double> iter = keys.iterator();
		    double key;
		      int index = 0;
		    while (iter.hasNext()) {
		        key = (double)(iter.next());
		        Value[index] = key;
		        freq[index] = m.get(key);
		        index++;
		    }
		    m.clear(); m = null; //for clean

			return new MarkTable(Value,freq);
				 
}

public int getDataType()  { return dataType; } 

public String getDataTypeByName() { return datatypes[dataType]; } 

public String int2DataType(int i) { return datatypes[i]; }

public static int DataType2int(String dataType)  {  
	return Utility.matchIndex(dataType, datatypes); 
	}

/**
 * A language number past the stored names falls back to language 0.
 */
public String getLongName()  { 
	int language = env.langs.getLanguageNumber(); 
	if (language >= longNames.length) language = 0; 
	return longNames[language]; 
	}

public String []getLongNames()  {   
	return longNames; 
	}

public String getShortName()  {   
	return shortName; 
	}

public int getNumberOfColumnsOfDataMatrix() { return NumberOfColumnsOfDataMatrix;}

public int getNumberOfMissing()  {   return numberOfMissing; }
	
/**
 * Counts rows that are both selected and missing. selected must be at least as long as isNA.
 */
public int getNumberOfMissing(boolean[] selected)  {  
    if (selected == null) return numberOfMissing; 
	int n = 0;
	for(int i=0; i<isNA.length; i++) {
		if (selected[i]&isNA[i]) n++; 
		}
	return n; 
	}

public int getNumberOfRanges() { 
	if (ranges==null) return 0; else return ranges.length;
	}

/**
 * An index past the stored entries falls back to entry 0.
 */
public String getOrderOfLevels(int i) {
	if( i >= orderOfLevels.length) return orderOfLevels[0]; else
	return orderOfLevels[i] ;
	}

public String[][] getRanges() { return ranges;}

public void setUnit() { setUnit(env.docEId.getElement(Id)); }

/**
 * The Unit attribute lists ids of unit elements, one per language. Each found element gives a unit
 * text and a fix; an id with no element leaves both entries null.
 */
public void setUnit(Element e) {
    String attribute = e.getAttribute("Unit");  
    if (!attribute.equals("")) { 
    	String u[] = Utility.split(attribute);
    	units = new String[u.length];
    	ufix = new String[u.length]; 
    	for (int i=0; i<u.length; i++) { 
    		Element et = env.docEId.getElement(u[i]);
    		if(et!=null) {units[i] =  util.getValue(et); ufix[i] = util.getFix(et); }
    	}
    } 
    
}       
  
public String getUnit() { 
	if (units==null) return ""; 
	int language = env.langs.getLanguageNumber();
	if (language >= units.length) {language = 0;} 
	return units[language]; 
	}

/**
 * With no units, returns one empty string per language. Otherwise returns a trimmed copy, so
 * callers cannot change the stored units.
 */
public String[] getUnits() { 
	if (units==null)  {
		int numberOfLanguages = env.langs.numberOfLanguages;
		String[] units = new String[numberOfLanguages];
		for (int i=0; i<numberOfLanguages; i++) units[i]="";
		return units;
	}	else {
	String[] u = new String[units.length];
	for(int i=0; i<units.length; i++) u[i] = util.trim(units[i]);
	return u;
	}
}

public String getUfix() { 
	if (ufix==null) return null; 
	int language = env.langs.getLanguageNumber();
	if (language >= ufix.length) language = 0; 
	return ufix[language]; 
	}

public String[] getUfixs() { return ufix;}


public double[] getWeight() { return weight; };

/**
 * Returns 1 when no weights exist.
 */
public double getWeight(int i) { 
    if(weight==null) return (double)1; 
    else return weight[i]; 
}

public String getId() { return Id; }


/**
 * Parses the raw tokens into values, weights and missing flags. When the relation's filler is set
 * and is not "Del", it pads the column for the lag. It adds maxLag-lag rows before the data and
 * lag-minLag rows after. Example: maxLag 2, minLag 0, lag 1 gives one row before and one after.
 * The parameter dataType shadows the field, but isNumeric() still reads the field. Returns 1 when
 * there are no raw tokens, otherwise 0.
 */
public int setBody(boolean[] selected, double[] freq, int dataType ) {
	boolean isLong = false;
	if (dataType==TIME | dataType==ELAPSED_TIME) isLong = true;
	String filler = rel.filler; 
	boolean fillerValid = false;
	if ((filler!=null )&& (!filler.equals("Del") )) fillerValid = true;
	double fillerValue = 0;  boolean fillerIsNA = true;
	// An "NA" filler, and any filler for long or categorical data, keeps fillerValue 0 and marks
	// the padded rows as missing. "Del" pads nothing.
	if (fillerValid && !(filler.equals("NA")|isLong|!isNumeric()) )  {fillerValue = Double.parseDouble(filler); fillerIsNA = false; }
	int maxLag = rel.maxLag, minLag = rel.minLag;
    int lag  = rel.getLag(Id);
	if (bodyTemp==null) return 1;
	else {
		int n = bodyTemp.length;
    	// n must equal the number of selected rows plus the padding, since the loops write exactly
    	// one output row for each.
    	if (selected != null) { n = util.sum(selected);}
        if (fillerValid)  { n = n+maxLag-minLag; }   
        if (isLong) bodyLong = new long[n]; else body = new double[n];
        weight = new double[n]; isNA = new boolean[n] ;
        int k = 0;  double bd = 0;
        if (fillerValid)  { 
        	for (int i =0; i<maxLag-lag; i++) {
        		if(isLong) bodyLong[k] = (long)fillerValue; 
        		else body[k] = fillerValue;
        		if( fillerIsNA) {isNA[k] = true; weight[k]=0;}
        		else {isNA[k] = false;weight[k]=1;} 
           		// Padded rows add to numberOfMissing even when a numeric filler gives them weight
           		// 1. The count is added to and never reset here.
           		numberOfMissing++; 
           		k++;
        	}
        } 
    	for (int i=0; i<bodyTemp.length; i++) {
    		if(selected==null || selected[i]) { 
    		    if(bodyTemp[i].equals("NA")) { 
    		 		isNA[k] = true;
    		 		if(isLong) bodyLong[k] = 0L; else body[k] = 0;
    		 		weight[k]=0;
    		 		numberOfMissing++;
        		} else {isNA[k] = false;
    		 		weight[k]=1; 
    		  		// freq is indexed by raw row i, while the output row is k.
    		  		if(freq != null) weight[k] = freq[i];
    		 		// A token that is not a whole number is parsed as a double and truncated:
    		 		// "12.7" becomes 12.
    		 		if(isLong) {try{ bodyLong[k] = Long.parseLong(bodyTemp[i]);
    		 		}catch  (NumberFormatException e) {
    		 				bd = Double.parseDouble(bodyTemp[i]);
    		 				bodyLong[k] = (long)bd;
    		 			}
    		 		}
        			else 
    		 			{bd = Double.parseDouble(bodyTemp[i]);  
    		 			body[k] = bd;}
    		    	// Only numeric rows with nonzero weight move the extremes, and each extreme
    		    	// keeps the output index of its row.
    		    	if(isNumeric()&(weight[k]!=0)) {
    		    		double x;
    		    		if(isLong) {x = bodyLong[k];} else x = bd;
    		    		if(x <bodyMin) {bodyMin = x; bodyMinIndex = k; } // for(long)}
    		    		if(x >bodyMax)  {bodyMax = x; bodyMaxIndex = k; }
    		    	}
    		     }
    		 		 k++;
            } // ends if selected.....
    	}  // ends for loop

    	if (fillerValid) {
    		for (int i=0; i < lag-minLag; i++) {
           if (isLong) bodyLong[k] = (long)fillerValue; else body[k] = fillerValue; 
           if (fillerIsNA) {isNA[k] = true; weight[k] = 0;}
           else {isNA[k] = false;weight[k] = 1; }
           numberOfMissing++; 
           k++;
    		}
    		// With a real filler, the extremes widen to include fillerValue unless lag equals both
    		// maxLag and minLag, the case with no padding. Example: filler "5", lag 0, maxLag 1
    		// adds a trailing 5 and raises bodyMax to 5 if it was lower.
    		if (!filler.equals("NA")) {
    			if (bodyMax < fillerValue & !(lag == maxLag & lag == minLag )) bodyMax = fillerValue; 
    			if (bodyMin > fillerValue & !(lag == maxLag & lag == minLag )) bodyMin = fillerValue; 
    		}     
    	} 

    	// naFreq is the missing-row count, or with frequencies the sum of scaled frequencies of
    	// selected rows whose weight is 0.
    	naFreq = numberOfMissing;
      if (freq!=null) {
    	  double scale = findScaleUp(freq);
    	  k=0; naFreq = 0;
    	  for(int i=0;i<freq.length; i++) {
    		    if(selected==null || selected[i]) { 
    		    	if(weight[k] == 0) naFreq = naFreq + freq[i]*scale;
    		    	k++;
    		    }
    	    }
      }
      return 0;
	}
  }


/**
 * codes lists ids of code elements, one per language. If any of them has an Order attribute, the
 * type becomes Ordered Mark.
 */
public void setCode(String codes) { // For Mark Data Type
	String cd[] = Utility.split(codes);
	code = new String[cd.length][]; 
	orderOfLevels = new String[cd.length]; 
	for (int i=0; i<cd.length; i++) {
    	Element ec = env.docEId.getElement(cd[i]);
    	String attribute = ec.getAttribute("Order");
    	if (attribute == null || attribute.equals("")) {
    		orderOfLevels[i] = "";
    		}else { dataType = ORDERED_MARK; orderOfLevels[i] = (ec.getAttribute("Order")); }
    	code[i] = env.docEId.getCode(Id,i);
	}
}

/**
 * Numbers the distinct non-NA tokens 1, 2, ... in first-seen order through a LinkedHashMap. Tokens
 * in unselected rows are also numbered, so level numbers do not depend on the filter.
 */
private void setBodyCode(Element e, boolean[] selected, double[] freq, int dataType) {
	String[] body0 = util.getDataBody(e);
	if (body0 == null) return; 
	outsideDataBody = util.isOutsideDataBody();
    int n = body0.length;
	if (selected !=null ) {n= util.sum(selected); }
    body = new double[n];
    weight = new double[n]; 
    isNA = new boolean[n]; 
    int k = 0;
    int m=0;
	Map<String, Integer> map = new LinkedHashMap<String, Integer>(); 
	Integer val;
	 String code0 = "";
	for (int i=0; i<body0.length; i++) {
		code0 = body0[i];
		if(selected==null || selected[i]){ 
		if (code0.equals("NA")) {
			isNA[k] = true;
			body[k] = 0;
			weight[k] = 0;
			numberOfMissing++;
		}else {
		isNA[k] = false;
		val = map.get(code0);  
		if (val == null) {
			m++;
			map.put(code0, m);
    		body[k] = m; } else 
    			{body[k] = map.get(code0);}
	      	weight[k] = 1;
	      	if(freq != null) weight[k] = freq[i];
		}
		k++;
	    }else {val = map.get(code0); 
	    		if (val == null) {m++;map.put(code0, m);}
	             }
    }
	// Forces at least two levels. If every token is "a", the labels become "a" and "!a".
	if(map.size()==1) {
		String  nc = "!" + code0; 
		map.put(nc, 2);
		m++;
	}
	naFreq = numberOfMissing;
      if (freq!=null) {
    	  double scale = findScaleUp(freq);
    	  k=0; naFreq = 0;
    	  for(int i=0;i<freq.length; i++) {
    		    if(selected==null || selected[i]) { 
    		    	if(weight[k] == 0) naFreq = naFreq + freq[i]*scale;
    		    	k++;
    		    }
    	    }
      }	

	// A single label row, in the same order as the level numbers.
	code =new String[1][m];
	int i = 0;
    Set<String> keys = map.keySet();
    Iterator<String> iter = keys.iterator();
    String key;
	while (iter.hasNext()) {
        key = iter.next();
        code[0][i] = key;
		i++;
	}

}
	
public void setForeground(java.awt.Color c) { foregroundColor = c; }

public void setRangeString(String[] s){ rangeString = s;}

public void setRangeString( ){    rangeString = makeRangeString(); }

public void setVariableType(int variableType) { this.variableType = variableType; }

public void setContrast(String contrast) {this.contrast = contrast; }

public void setGivenLocation(double givenLocation) {this.givenLocation = givenLocation; }

public void setGivenScale(double[] s) {this.givenScale = s; }
  
public void setLongName(Element e){ 
	String Longname;
	Longname = e.getAttribute("LongName");   
	    String ln[]=Utility.split(Longname);
		longNames = new String[ln.length];
		for (int i=0;i<ln.length; i++) { 
			longNames[i] = util.trim(env.docEId.getNodeValue(ln[i]));
		}
	} 

public void setShortName(Element e) { 
	shortName = (e.getAttribute("ShortName"));
   if (shortName.equals("" )) { shortName = Id; e.setAttribute("ShortName", shortName); }
	}

public void setDataType(int dt)   { dataType = dt; }

/**
 * Extremes only widen here. Overwriting the current extreme row with a less extreme value does not
 * shrink them.
 */
public void setBody(int i, double d) {
    body[i] = d;
    if (d > bodyMax) {bodyMax = d; bodyMaxIndex = i; };
    if (d < bodyMin) {bodyMin = d; bodyMinIndex = i; }
}
  
public void setWeight(int i, double w) { weight[i] = w ; }


/**
 * Numeric columns only print a message, and Frequency columns are skipped, so markTable stays
 * unchanged for both.
 */
public void setMarkTable() 
{ 
	if(dataType==FREQUENCY) return;
   	if(isNumeric()) {System.out.println("no numerical Mark Table"); return; }
	else  setMarkTableCategorical();
	}
	
/**
 * Totals each level's rows, or scaled frequencies, over rows with positive weight and nonzero
 * value. It then counts levels with a positive total. Example: totals 5, 0, 2 give 2 active levels
 * and one matrix column.
 */
private void setMarkTableCategorical()  { 
		
		if(code == null) return;
		
			int size = body.length;
			
			double[] frequency = rel.getFrequency(); 
			double[] f = new double[code[0].length]; 
			double[] v = new double[code[0].length]; 
			for (int k=0; k< code[0].length; k++)  v[k] = k+1; 
			double scaleUp = findScaleUp(frequency);
			for (int i=0; i<size; i++)  {
				if ((weight[i]>0)&(body[i]>0))  {
									int j = (int)(body[i] -.99999); 
									if (frequency==null) f[j] = f[j] + 1;
									else { f[j] = f[j]+frequency[i]*scaleUp;} 
									} 
				} 
			
			numOfActiveLevels = 0;
			for (int i=0; i<code[0].length; i++) { 
				if (f[i]>0)  numOfActiveLevels++;
				}
			markTable =  new MarkTable(v, f);
			// (numOfActiveLevels<=1), Number of Columns of data matrix == 1.	
			if (numOfActiveLevels>1)  
					NumberOfColumnsOfDataMatrix = numOfActiveLevels-1;
				else  	NumberOfColumnsOfDataMatrix = 1;
		}


/**
 * For categorical data with more than one active level, the first active level is the baseline and
 * gets no row. Each later active level gets an indicator row. Unordered rows mark values equal to
 * that level; ordered rows mark values at or above it. Example: active levels 1, 2, 3 give rows
 * for 2 and 3, and the ordered row for 2 marks values 2 and 3. Relies on numOfActiveLevels from
 * the latest setMarkTable.
 */
public double[][] makeDataMatrix() {
        double[] bd = getBody();
    	int nr = bd.length; double[][] xmat = null;
	    if(!isNumeric()){ 
	    	if (code==null) {
	    		return null; 
	    	}
	    	else 
	    	{
	    		int nc= numOfActiveLevels;
	    		if (nc>1) {
	    		    if(debug) System.out.println("Id=" + Id + " num=" + nc + " n=" + nr);
	    		    xmat = new double[nc-1][nr];  
	    			int k = -1;
					if (dataType ==ORDERED_MARK) {  
	    			for (int j=0; j<code[0].length; j++) {     
	    				if (getMarkTable().getFrequency()[j]>0) {
	    					if(k>-1) {  
	    					for (int i=0; i<nr; i++) {
	    						if (weight[i]>0 && ( (bd[i] >= getMarkTable().getValue()[j] ) ) ) xmat[k][i] = 1; else xmat[k][i] = 0; 
	    						}
	    					}
	    					k++;
	    				} 
	    			}

	    		} else { 
	    				for (int j=0; j<code[0].length; j++) {     
	    						if (getMarkTable().getFrequency()[j] > 0){
	    							if(k>-1) {  
	    								for (int i=0; i<nr; i++) {
	    									if (weight[i]>0 && ( (bd[i] ==j+1 ) ) ) xmat[k][i] = 1; else xmat[k][i] = 0; 
	    								}
	    							}
	    							k++;
	    						} 
	    					}
	    				}
	    			}
	    		else { 
	    			// With one or no active level, the single row is the weights.
	    			xmat = new double[1][nr];
	    			for (int i=0; i<nr; i++) { xmat[0][i] = weight[i];}
	    		} 
	    	}

	    } else {    
	    	
	    	// Time and Elapsed Time count as numeric, so their long values pass through getBody
	    	// and are multiplied by weight here.
	    	xmat = new double[1][nr];  // numeric
	    	for (int i=0; i<nr; i++) { xmat[0][i] = bd[i]*weight[i];}
	    } // end if numerical stype
       	return xmat;
    }


/**
 * Returns 10 to the power of the largest number of decimal digits among the frequencies. This
 * makes fractional frequencies whole: with 0.25, the scale is 100, so that row adds 25.
 */
private double findScaleUp(double[] frequency) { 
	double scale = 1;
	int i = ScaleUp2Int(frequency);
	if (i != 0) scale = Math.pow(10,i);
	return scale;
	}

/**
 * Counts the digits after the point in each frequency's string form. A value ending in ".0" counts
 * as 0. The largest count is kept, capped at 6, and a null array gives 0.
 */
private int ScaleUp2Int(double[] freq) {
    int result = 0;
    if(freq==null) result = 0;
    else{
        int scale = 0;
       for (int k=0; k<freq.length; k++) {
         String s=""+freq[k];
         if (!(s.matches("^.*\\.0+$")) ) {
         	int n = s.indexOf(".");
         	scale = s.substring(n+1).length();  
         }
         else {
        	scale = 0; 
           	}
         if (scale > result) result = scale;
           }
        if (result>6) result = 6;
        }
    return result;
	}

public void removeAll() {
	removeMarkTable(); body = null; weight = null; code = null; }

public void removeMarkTable() {
	if(markTable == null) return; else  markTable.remove(); markTable = null; }

/**
 * Tiles the column m times in place and returns this: with n=2 and m=3, values become b0 b1 b0 b1
 * b0 b1. isNA and bodyLong keep their old length.
 */
public DataVector repeat(int m){
    int n = body.length;
    double[] newDt = new double[m*n];
    double[] newWt = new double[m*n];
    for (int i=0; i<n; i++) {
        for (int j=0; j<m; j++) {
            newDt[i+j*n] = body[i];
            newWt[i+j*n] = weight[i];
        }
    }
    body = newDt; weight = newWt; newDt = null; newWt = null;
    return this;
}

/**
 * True for Mark and Ordered Mark when the row count equals the number of labels in row 0.
 */
public boolean isID() { return (dataType==MARK|dataType ==ORDERED_MARK ? getBody().length==code[0].length : false);}

/**
 * Only a numeric column with values changes type, and only to Ordered Mark. For any other request,
 * only the mark table is rebuilt.
 */
public void changeDataType(int newType) {
	if(newType==ORDERED_MARK) {
		if(isNumeric() & body != null){
			boolean[] all = new boolean[body.length];
			Arrays.fill(all, true);
			markTable = getMarkTable(all); // the distinct values, ascending
			code = new String[1][getMarkTable().getValue().length];
	        orderOfLevels = new String[1];
	        orderOfLevels[0] = "ascending";
	        dataType = ORDERED_MARK;
	        double[] mtv = getMarkTable().getValue().clone();
	        Arrays.sort(mtv); 
	        for(int i=0; i<mtv.length; i++) code[0][i] = Double.toString(mtv[i]);
	        for(int i=0; i<body.length; i++) {
	        	// Rows with positive weight are recoded to the 1-based position of their value
	        	// among the sorted distinct values. Rows with weight 0 keep their old value.
	        	if( weight[i]>0) body[i] = util.match(body[i], mtv)+1;
	        }
	        ranges = null;
		}
	}
	// After a conversion the type is Ordered Mark, so the numeric table stored above is replaced
	// by a categorical one.
	setMarkTable();
}

/**
 * Cloning a String[][] copies only the outer array, so the inner code and range arrays stay
 * shared. isNA, rel and the extremes are not copied. If an exception is thrown it is
 * printed and the partly filled copy is returned.
 */
public DataVector clone() {
	DataVector vector=new DataVector(env);
   	try {   		
   		if (body != null) vector.body= body.clone();
   		if (bodyLong != null) vector.bodyLong= bodyLong.clone();
   		vector.numberOfMissing = numberOfMissing;
   		if (markTable != null) vector.markTable = markTable.clone();
   		vector.dataType = dataType;
   		vector.longNames = longNames.clone();
   		if (units != null)  vector.units= units.clone();
   		if (ufix != null)  vector.ufix= ufix.clone();
   		if (code != null)  vector.code= code.clone();
   		if (ranges != null)  vector.ranges= ranges.clone();
   		if (orderOfLevels != null)  vector.orderOfLevels= orderOfLevels.clone();
   		vector.weight = weight.clone();  
   	} catch(Exception e) {
   		e.printStackTrace( System.err );
   	}
   	return vector;
}

public void updateNamesAndUnit() { updateNamesAndUnit(Id);}
  
/**
 * Switches to a new element id and re-reads names from it. Units are re-read only for numeric
 * types other than Frequency.
 */
public void updateNamesAndUnit(String id) { 
	if(debug) System.out.println("updateNamesAndUnit");
	Id = id;
	Element e = env.docEId.getElement(id);
	setShortName(e);        	
	setLongName(e);
	if(isNumeric()&(dataType!=FREQUENCY)) setUnit(e);
}

/**
 * Measurement values with magnitude between 0.0001 and 100000, or exactly 0, use the default
 * number format; others use scientific form, e.g. 123456 becomes "1.23E5". Time types label the
 * values at the extreme rows. Other types truncate to int and switch to scientific form from
 * 100000.
 */
public String[] makeRangeString(){
	String[] range = new String[2];  
	DecimalFormat form = new DecimalFormat("0.##E0");
	NumberFormat formatter = NumberFormat.getInstance();
	NumberFormat formatterForInt = NumberFormat.getIntegerInstance(); 
	if(dataType ==MEASUREMENT) {
	    double x = bodyMin;
	    if (x < 0) x = -x;
	  	if((x >.0001) & (x < 100000) | (x==0)) range[0] = formatter.format(bodyMin); else range[0] = form.format(bodyMin);
	    x = bodyMax;
	    if (x < 0) x = -x;
	  	if((x >.0001) & (x < 100000) | (x==0)) range[1] = formatter.format(bodyMax); else range[1] = form.format(bodyMax);
	} else if(dataType==ELAPSED_TIME) {  
		range[0] = getETimeLabel(getBodyLong(bodyMinIndex));	
		range[1] = getETimeLabel(getBodyLong(bodyMaxIndex));
	} else if(dataType==TIME) {
		range[0] = getTimeLabel(getBodyLong(bodyMinIndex));	
		range[1] = getTimeLabel(getBodyLong(bodyMaxIndex));
	 } else {
		int min = (int)bodyMin;
	 	if (min< 100000)	range[0] = formatterForInt.format(min); else range[0] = form.format(min);
	 	int max = (int)bodyMax;
	 	if (max< 100000)	range[1] = formatterForInt.format(max); else range[1] = form.format(max);
	}
	return range;
}

public String getTimeLabel(long time){
    	return env.timeUtil.getTimeLabel(time, getUnit());
    }

/**
 * Appends the current unit to the number: 90 with unit "s" gives "90s".
 */
public String getETimeLabel(long time){
    	return ((String.valueOf(time)) + getUnit());
    }

public boolean isNumeric() { return isNumeric(dataType); }

/**
 * Every type except Logical, Mark and Ordered Mark counts as numeric, including Time, Elapsed
 * Time, Frequency, Cardinal and Ordinal.
 */
static public boolean isNumeric(int dataType) { 
	return (!(dataType ==LOGICAL|dataType ==MARK|dataType ==ORDERED_MARK)); }

static public boolean isNumeric(String dataTypeString) { return isNumeric(DataType2int(dataTypeString)); }

public boolean  isGivenLocationAndScale() { return givenLocationAndScale;  }

}
