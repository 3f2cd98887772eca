/*
 * Decides which data-type names a vector may be switched to. The private get first classifies the
 * vector's body with bodyType as integer, real, all-NA, time or string. It then picks a fixed list
 * by the current type. For Measurement and Frequency the list also depends on that class, and for
 * Ordered Mark and Mark it also depends on the code list. The public get can narrow the result to
 * names on the same numeric side as the current type. Each get call overwrites bType, withUnit and
 * timeFormat.
 */
package TAD;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Lists the data-type names offered for a vector whose data type is now currentType, based on
 * the vector's body values and its code list.
 */
class PossibleDataTypes{
	/**
	 * Holds the class of the last body examined, one of the constants below. Values 0 to 2 are the
	 * integer classes, from all integers up to naturals.
	 */
	int bType=0;
	final int NATURAL=2;
	final int NON_NEGATIVE_INT=1;
	final int INT=0;
	final int NON_NEGATIVE_REAL=-1;
	final int REAL=-2;
	final int ALL_NA=-6;
	final int STRING=-3;
	final int TIME_OR_ELAPSED_TIME_=-4;
	final int TIME_=-5;
	final int ELAPSED_TIME_=-7;
	
	TRAD env;
	Utility util;

	/**
	 * withUnit and timeFormat keep whatever the last bodyType call left in them.
	 */
	boolean withUnit=false;
	boolean timeFormat;

	PossibleDataTypes(TRAD env){
		this.env=env;
		this.util=env.util;
	}

	/**
	 * When numeric is true, only the types whose DataVector.isNumeric matches that of currentType are
	 * kept, in their original order.
	 */
	String[] get(int currentType,Element eVector,boolean numeric){
		String[] dataType=get(currentType, eVector);
		if(!numeric){
			return dataType;
		}else{//keep only the types whose numeric kind matches the axis
			// With numeric true, currentType must be one of the handled types, because a null list
			// would be dereferenced here.
			boolean[] numericType=new boolean[dataType.length];
			for(int j=0;j<numericType.length;j++){
				numericType[j]=DataVector.isNumeric(dataType[j]);
			}
			ArrayList<String> dTypes=new ArrayList<String>();
			if(DataVector.isNumeric(currentType)){
				for(int i=0;i<dataType.length;i++){
					if(numericType[i])dTypes.add(dataType[i]);
				}
			}else{
				for(int i=0;i<dataType.length;i++){
					if(!numericType[i])dTypes.add(dataType[i]);
				}
			}
			dataType=new String[dTypes.size()];
			dTypes.toArray(dataType);
			return dataType;
		}
	}
	private String[] get(int currentType,Element eVector){
		String[] dType=new String[0];

		String id=eVector.getAttribute("Id");
		// Codes are fetched for the current language. Whether the list is empty, and whether it
		// has exactly two entries, steers the mark cases below.
		String[] code=env.docEId.getCode(id,env.getLanguageNumber());

		// bType is stored for every type, including types whose list does not depend on it.
		bType=bodyType(util.getDataBody(eVector));
		switch (currentType){
		case DataVector.TIME: dType=new String[]{
				"Time","Measurement","Ordered Mark"};
				break;
		// For Measurement the body class widens the choices. A NATURAL body may become Ordinal or
		// Logical, while a NON_NEGATIVE_REAL body gets only Measurement, Frequency, Mark and
		// Ordered Mark.
		case DataVector.MEASUREMENT: switch(bType){
				case NATURAL:dType=new String[]{
						"Measurement","Cardinal","Ordinal","Time","Elapsed Time","Frequency","Mark","Ordered Mark","Logical"};break;
				case NON_NEGATIVE_INT:dType=new String[]{
						"Measurement","Cardinal","Time","Elapsed Time","Frequency","Mark","Ordered Mark","Logical"};break;
				case NON_NEGATIVE_REAL:dType=new String[]{
						"Measurement","Frequency","Mark","Ordered Mark"};break;
				case ELAPSED_TIME_:dType=new String[]{
						"Measurement","Elapsed Time","Mark","Ordered Mark"};break;
				case INT:dType=new String[]{
						"Measurement","Time","Elapsed Time","Mark","Ordered Mark"};break;
				case ALL_NA:dType=new String[]{
						"Measurement","Cardinal","Time","Elapsed Time","Mark","Ordered Mark","Logical"};break;
				default:dType=new String[]{ "Measurement",
						"Mark","Ordered Mark"};break;
				}
				break;
		case DataVector.CARDINAL: dType=new String[]{
				"Cardinal","Measurement","Frequency","Ordered Mark"
				};break;
		case DataVector.ORDINAL: dType=new String[]{"Ordinal","Ordered Mark","Measurement"};break;
		// An empty code list offers the wide list regardless of the body. Otherwise the body class
		// decides.
		case DataVector.ORDERED_MARK: if(util.isEmptyCode(code)){
				dType=new String[]{
						"Ordered Mark","Measurement","Cardinal","Ordinal","Time","Elapsed Time","Mark","Logical"};break;
				}
				switch(bType){
				case NON_NEGATIVE_INT:dType=new String[]{
						"Ordered Mark","Mark","Measurement","Cardinal"};break;
				case NATURAL:dType=new String[]{"Ordered Mark","Mark","Measurement","Cardinal","Ordinal"};break;
				case TIME_OR_ELAPSED_TIME_:
					dType=new String[]{"Ordered Mark","Time","Elapsed Time","Mark"};break;
				case ELAPSED_TIME_:dType=new String[]{"Ordered Mark","Mark","Elapsed Time"};break;
				case TIME_:dType=new String[]{"Ordered Mark","Time","Mark"};break;
				// A string body adds Logical only when canbeLogical finds exactly two codes.
				case STRING: if(canbeLogical(code)){
						dType=new String[]{"Ordered Mark","Logical","Mark"};
						break;
				}
				dType=new String[]{"Ordered Mark","Mark"};break;
				default:if(canbeLogical(code)){
						dType=new String[]{
								"Ordered Mark","Mark","Measurement","Logical"};
						break;
				}
				dType=new String[]{"Ordered Mark","Mark","Measurement","Logical"};break;
				}
				break;
		// Mark follows the same scheme as Ordered Mark, with Mark listed first.
		case DataVector.MARK:if(util.isEmptyCode(code)){
				dType=new String[]{"Mark","Ordered Mark","Measurement","Cardinal","Ordinal","Time","Elapsed Time",
						"Ordered Mark","Logical"};break;
				}
				switch(bType){
				case NON_NEGATIVE_INT:dType=new String[]{"Mark","Ordered Mark","Measurement","Cardinal","Elapsed Time"};
				break;
				case NATURAL:dType=new String[]{"Mark","Ordered Mark","Measurement","Cardinal","Ordinal","Elapsed Time"};
				break;
				case TIME_OR_ELAPSED_TIME_:dType=new String[]{"Mark","Ordered Mark","Time","Elapsed Time"};
				break;
				case ELAPSED_TIME_:dType=new String[]{"Mark","Ordered Mark","Elapsed Time"};break;
				case TIME_:dType=new String[]{"Mark","Ordered Mark","Time"};break;
				case STRING: if(canbeLogical(code)){
					dType=new String[]{"Mark","Logical","Ordered Mark"};
					break;
				}
				dType=new String[]{"Mark","Ordered Mark"};
				break;
				default:
					if(canbeLogical(code)){
						dType=new String[]{"Mark","Ordered Mark","Measurement","Logical"};
						break;
					}
					dType=new String[]{"Mark","Ordered Mark","Measurement","Elapsed Time"};
					break;
				}break;
		case DataVector.LOGICAL: dType=new String[]{"Logical","Measurement","Mark","Ordered Mark"};break;
		// Cardinal is offered only for a NON_NEGATIVE_INT body, which needs at least one zero. A
		// body of naturals falls to the default.
		case DataVector.FREQUENCY: switch(bType){
				case NON_NEGATIVE_INT:dType=new String[]{"Frequency","Measurement","Cardinal"};break;
				default:dType=new String[]{"Frequency","Measurement"};
			}break;
		case DataVector.ELAPSED_TIME: dType=new String[]{"Elapsed Time","Measurement","Ordered Mark"};break;
		// Types outside 0 to 8 give null.
		default: dType=null;
		}

		return dType;
	}
	int bodyType(String[] body){
		boolean negative=false;
		boolean zero=false;
		boolean natural=true;
		// Tolerance for treating a value as whole. For example, 3.00000000001 counts as whole and
		// 2.5 does not.
		double limit=1e-10;
		boolean allNa=true;
		// Both flags start true and turn false at the first value that fails their test. After
		// that, the test is no longer applied to later values.
		timeFormat=true;
		withUnit=true;
		NumericWithUnit nwu=new NumericWithUnit(env);
		TimeUtility tu=new TimeUtility(env);
		ArrayList<Object> config=null,firstConfig=null;
		try{
			for(int i=0;i<body.length;i++){
				String data=util.trim(body[i]);
				if(!data.equals("NA")){
					allNa=false;
					if(timeFormat){
						timeFormat=tu.isTimeFormat(data);
						if(timeFormat){
							config=tu.getConfig();
							// Every time value must share the first one's layout. A mismatch
							// classifies the body as STRING.
							if(firstConfig!=null && !tu.identical(firstConfig, config)){
								return STRING;
							}
							firstConfig=config;
							// A value read as time skips the numeric checks.
							continue;
						}
					}
					if(withUnit){
						withUnit=nwu.check(data);
						if(nwu.index()==data.length())
							return STRING;
						// While units are still recognised, the value is replaced by the checker's
						// numeric part before parsing.
						data=nwu.getNumeric();
					}
					double d=Double.parseDouble(data);
					// Values outside int range, or with a fractional part beyond the tolerance on
					// either side, are not whole. For example, -2.5 leaves -0.5 after the cast to
					// long.
					if(d<Integer.MIN_VALUE|d>Integer.MAX_VALUE)natural=false;
					else if(d-(long)d>limit | d-(long)d<-limit)natural=false;
					if(d<0)negative=true;
					if(d==0)zero=true;
				}
			}
		}catch(NumberFormatException e){
			return STRING;
		}
		// An empty body also lands here.
		if(allNa)return ALL_NA;
		// Reaching here means every non-NA value passed the time test, so config is set, and its
		// third entry holds the layout's characters. A date separator alone gives TIME_. A date
		// separator together with ':', '.', a degree or quote sign, or 時, 分 or 秒 gives
		// TIME_OR_ELAPSED_TIME_. No date separator gives STRING.
		if(timeFormat){
			ArrayList<Character> format=(ArrayList<Character>)config.get(2);
			if(format.contains('-')|format.contains('/')|format.contains(' ')
					|format.contains('年')|format.contains('月')|format.contains('日')){
				if(format.contains(':')|format.contains('.')
						|format.contains('°')|format.contains('\'')
						|format.contains('\"')
						|format.contains('時')|format.contains('分')|format.contains('秒')){
					return TIME_OR_ELAPSED_TIME_;
				}else
					return TIME_;
			}else
				return STRING;
		}
		// Once parsed, values 0 and 3 give NON_NEGATIVE_INT, 1 and 2 give NATURAL, -1 and 4 give
		// INT, and -1.5 and 2 give REAL.
		if(natural){
			if(negative)return INT;
			if(zero)return NON_NEGATIVE_INT;
			return NATURAL;
		}else{
			if(negative)return REAL;
			return NON_NEGATIVE_REAL;
		}
	}
	boolean canbeLogical(String[] code){
		// True exactly when the code list has two entries, the only shape that is offered Logical.
		if(code.length==2)
			return true;
		return false;
	}
}
