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
	StringBuilder logSB = new StringBuilder();
	
	try{
	    final String DATA = res.asString();
	    if(res.getAttribute("new") != null){
		// An attribute "new" equal to 1 forces a new data table even when a document is open.
		new_dt |= (res.getAttribute("new").asInteger()==1);
	    }
	    
	    String panel = rInt.ParseAndEval(DATA + "$call$data").asString();
	    String dataTableName = panel;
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
	    String[] Names = new String[responseNames.length];	    
	    double[] dT = new double[responseNames.length];
	    // ceofficientsから表示できる情報を取り出す。
	    // 各応答変数ごとにnameとdTを作成して、importDvsする。
	    for(int i = 0; i < assignNumber.length; i ++){
		// assign holds each coefficient's term number, with 0 for the intercept. Example:
		// (Intercept), x, fB, fC with assign 0, 1, 2, 2 give Names = {"b_x", "b_fB b_fC"}, their
		// coefficients as text (the terms' given scales), and dT[1] = effect of fB + effect of fC.
		int assignE = assignNumber[i];
		// 切片を除く
		if(assignE >= 1){
		    if(Names[assignE-1] == null) Names[assignE-1] = effectNames[i];
		    else{
			Names[assignE-1] = Names[assignE-1] + " " + effectNames[i];
		    }
		    dT[assignE-1] = dT[assignE-1] + effects[i];
		}	     
	    }

	    String rxfName = util.getNewRelationLongName("回帰診断");
	    HiddenObject ho = dataFrame.getHiddenObject(panel, env.getLanguages());
	    String relationShortName = dataFrame.setDoc(ho, panel, new_dt);

	    REXP dt_Rexp = rInt.ParseAndEval(panel);
	    if((dt_Rexp == null) || (dt_Rexp.isNull())){
		rInt.ParseAndEval("rm(.Out)");
		return;
	    }
	    
	    RList DataFrame = dt_Rexp.asList();
	    int numCase = DataFrame.at(0).length();
	    // dataTable中で使っているobject名。
	    // これは重複しているのが可とする。
	    Vector _Names = DataFrame.names;
	    String [] _names = new String[DataFrame.size()];
	    for(int iv=0; iv < DataFrame.size(); iv++){
		_names[iv] = _Names.get(iv).toString();
	    }
	    // Duplicate column names are made unique before term labels are matched against them.
	    String[] names = util.makeUniqueNames(_names);

	    int[] index2make = util.match(responseNames, names);
	    // responseのみを対象にする。
	
	    // export residuals
	    logSB.append(dataFrame.importDv(residuals,"resid",
					    ho,"0","1",null,null));
	    // export explanatory variables' corrections
	    for(int i=0; i<index2make.length; i++){
		REXP de = DataFrame.at(index2make[i]);
		String smallDataColName = names[index2make[i]];
		// Each term column is imported with its mean contribution negated as the offset. A null
		// command aborts the whole import.
		String command = dataFrame.importDv(de, smallDataColName,
						    ho,(-dT[i]) + "",Names[i],null,null);
		if(command == null) return;
		if(logSB.length() == 0) logSB.append(command);
		else{
		    logSB.append(" "+ command);
		}
	    }
	    String cmd = logSB.toString();
	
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
					  lname,cmd, null, null, new_dt, null);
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
