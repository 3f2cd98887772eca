package R;

import TAD.TRAD;
import TAD.TextilePlotOptions;
import TAD.TopPanel;
import TAD.Utility;

import java.util.Vector;

import javax.swing.JOptionPane;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.RList;

public class LinearModel{
    TRAD env;
    RInteractive rInt;
    Utility util;
    TextilePlotOptions txpOptions;
    DataFrame dataFrame;
    
    LinearModel( TRAD env, RInteractive rInt ){
	this.env = env;
	this.rInt = rInt;
	dataFrame = new DataFrame(env,rInt);
	this.util = env.util;
	this.txpOptions = env.getTextilePlotOptions();
    }
    
    /**
     * Splits the fitted linear model named by the string in res into residuals and one column per
     * model term, then shows them as a relation.
     */
    public void showResult(REXP res){
	boolean new_dt = env.doc == null;
	StringBuilder dvIds = new StringBuilder();
	
	try{
	    final String DATA = res.asString();
	    if(res.getAttribute("new") != null){
		// An attribute "new" equal to 1 forces a new data table even when a document is open.
		new_dt |= (res.getAttribute("new").asInteger()==1);
	    }
	    
	    String dataName = rInt.ParseAndEval(DATA + "$call$data").asString();
	    String dataTableName = dataName;
	    if(res.getAttribute("dataTableName")!=null)
		dataTableName  = res.getAttribute("dataTableName").asString();
	    String[] effectNames = rInt.ParseAndEval("coefficients("+DATA+")").asStrings();
	    // Mean of each model-matrix column times its coefficient, giving each coefficient's
	    // average contribution.
	    double[] effects = rInt.ParseAndEval("apply( model.matrix("+DATA+"),2,mean)*coefficients("+DATA+")").asDoubles();
	    String[] responseNames = 
		rInt.ParseAndEval("attr(terms("+DATA+"), \"term.labels\")").asStrings();
	    REXP residuals = rInt.ParseAndEval("resid("+DATA+")");
	    
	    int[] assignNumber = rInt.ParseAndEval(DATA+"$assign").asIntegers();
	    String[] coefNames = new String[responseNames.length];	    
	    double[] dT = new double[responseNames.length];
	    // ceofficientsから表示できる情報を取り出す。
	    // 各応答変数ごとにnameとdTを作成して、importDvsする。
	    for(int i = 0; i < assignNumber.length; i ++){
		// assign holds each coefficient's term number, with 0 for the intercept. Example:
		// (Intercept), x, fB, fC with assign 0, 1, 2, 2 give coefNames = {"b_x", "b_fB b_fC"}, their
		// coefficients as text (the terms' given scales), and dT[1] = effect of fB + effect of fC.
		int assignE = assignNumber[i];
		// 切片を除く
		if(assignE >= 1){
		    if(coefNames[assignE-1] == null) coefNames[assignE-1] = effectNames[i];
		    else{
			coefNames[assignE-1] = coefNames[assignE-1] + " " + effectNames[i];
		    }
		    dT[assignE-1] = dT[assignE-1] + effects[i];
		}	     
	    }

	    String rxfName = util.getNewRelationLongName("回帰診断");
	    HiddenObject ho = dataFrame.getHiddenObject(dataName, env.getLanguages());
	    String relationShortName = dataFrame.setDoc(ho, dataName, new_dt);

	    REXP dt_Rexp = rInt.ParseAndEval(dataName);
	    if((dt_Rexp == null) || (dt_Rexp.isNull())){
		rInt.ParseAndEval("rm(.Out)");
		return;
	    }
	    
	    RList columns = dt_Rexp.asList();
	    int numCase = columns.at(0).length();
	    // dataTable中で使っているobject名。
	    // これは重複しているのが可とする。
	    Vector _Names = columns.names;
	    String [] _names = new String[columns.size()];
	    for(int iv=0; iv < columns.size(); iv++){
		_names[iv] = _Names.get(iv).toString();
	    }
	    // Duplicate column names are made unique before term labels are matched against them.
	    String[] names = util.makeUniqueNames(_names);

	    int[] index2make = util.match(responseNames, names);
	    // responseのみを対象にする。
	
	    // export residuals
	    dvIds.append(dataFrame.importDv(residuals,"resid",
					    ho,"0","1",null,null));
	    // export explanatory variables' corrections
	    for(int i=0; i<index2make.length; i++){
		REXP de = columns.at(index2make[i]);
		String smallDataColName = names[index2make[i]];
		// Each term column is imported with its mean contribution negated as the offset. A null
		// dvId aborts the whole import.
		String dvId = dataFrame.importDv(de, smallDataColName,
						    ho,(-dT[i]) + "",coefNames[i],null,null);
		if(dvId == null) return;
		if(dvIds.length() == 0) dvIds.append(dvId);
		else{
		    dvIds.append(" "+ dvId);
		}
	    }
	    String dvList = dvIds.toString();
	
	    int lan_num = env.getLanguageNumber();
	    String[] lname;
	    if(ho.LongName!=null){
		lname = ho.LongName;
		// With stored long names, the entry replaced is the one for the hidden object's current
		// language. Otherwise it is the hidden object's language index, as lname follows its languages.
		for(int j=0;j<ho.Languages.length;j++){
		    if(ho.Languages[j].equals(ho.Language)) lan_num=j;
		}
	    }
	    else{
		lname = new String[ho.langNum];
		for(int i=0;i<lname.length; i++) {
		    lname[i]=relationShortName;
		}
		lan_num = ho.langIndex;
	    }
	    // No relation is made here, but the cleanup in finally still runs.
	    if(rxfName == null) return;
	    lname[lan_num] = rxfName;
		
	    dataFrame.makeRelationAndShow(ho, relationShortName,
					  lname,dvList, null, null, new_dt, null);
	    env.topPanel.changePlotMode(TextilePlotOptions.GIVEN,true);
	    return;
	}
	catch(Exception e){
	    e.printStackTrace(System.err);
	    JOptionPane.showMessageDialog(this.rInt.parent, 
					  env.dict.get("Error in importing R object"), 				    "Error", JOptionPane.ERROR_MESSAGE);
	}
	finally{
	    // Runs on every exit, including early returns and errors, to remove the temporaries .Out,
	    // .tmp and ..tmp.
	    rInt.ParseAndEval("rm(.Out)");
	    rInt.ParseAndEval("if(exists(\".tmp\")) rm(.tmp)");
	    rInt.ParseAndEval("if(exists(\"..tmp\")) rm(..tmp)");
	}
	return;
    }
}
