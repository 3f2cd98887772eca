/*
 * Exports the parallel-coordinate view to R as a matrix named Pc, one column per axis in the
 * textile plot's current warp order and one row per ID label. It first checks the global
 * environment for Pc and asks before overwriting; cancelling returns focus to the R input field.
 * Coordinates whose weight is zero are written as NA, and row and column labels go in through
 * dimnames.
 */
package R;

import TAD.ParallelCoordinate;
import TAD.TRAD;
import TAD.TextilePlot;
import TAD.TextilePlotOptions;
import TAD.Utility;

import javax.swing.JOptionPane;

public class PC{
    TRAD env;
    Utility util;
    RInteractive rInt;
    ParallelCoordinate pCoord;
    TextilePlot txp;
    TextilePlotOptions txpOptions;
    
	/**
	 * coord[i] is the axis at position i of the warp order; coord[i][j] is its value for case j.
	 */
	double[][] coord;
    
    PC(TRAD env, RInteractive rInt){
	this.env = env;
	util = this.env.util;
	this.rInt = rInt;
	this.txpOptions = this.env.getTextilePlotOptions();
    }

    void export(){
        String PcVar = "Pc";
        
        int exist=0;
        try{
            // where=1 with inherits=FALSE limits the test to the global environment; if the query
            // fails, exist stays 0 and the export goes ahead without asking.
            exist= rInt.ParseAndEval("exists(\""+ PcVar +"\", inherits=FALSE, where=1 )").asInteger();
        }
        catch(Exception e){
            e.printStackTrace(System.err);
        }
        if(exist>0){
            String m = env.dict.get("Overwrite")+ " "+ PcVar+"?";
            String t = env.dict.get("Confirm");
            // Any answer but the first option, including closing the dialog, cancels.
            if(JOptionPane.showOptionDialog(rInt.Rframe,
                                            m, t,
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.QUESTION_MESSAGE, 
                                            null, env.options, env.options[0])!=0)
            {rInt.inputTextField.requestFocus();
              rInt.inputTextField.setCaretPosition(0);
                return;
            }
        }
	
        txp = env.getTextilePlot();
	this.pCoord = env.getParallelCoordinate();
        int[] order = txp.getOrderOfWarps();
	
	this.coord = this.pCoord.getCoordinateMatrix(order);
	final int xSize = coord.length;
	final int ySize = coord[0].length;
	
	double[][] weightMatrix = this.pCoord.getWeightMatrix(order);

	
	StringBuilder CoOrd = new StringBuilder();
	CoOrd.append("c(");
	// Values go out axis by axis, matching R's column-major fill: with xSize 2 and ySize 3 the
	// vector is coord[0][0..2] then coord[1][0..2].
	for(int i=0;i<xSize;i++){
	    for(int j=0;j<ySize;j++){
		if(weightMatrix[i][j]==0) CoOrd.append("NA");
		else{
		    CoOrd.append(coord[i][j]);
		}
		// Only the very last value is followed by the closing parenthesis; every other one gets a
		// comma.
		if(i==xSize-1&j==ySize-1) CoOrd.append(")");
                else CoOrd.append(",");
	    }
	}
	String Cvar= CoOrd.toString();

	//Row
	String ids[] = env.rel.getIDLabels();
	// R rejects the dimnames unless there are exactly ySize row labels.
	StringBuilder rowSB = new StringBuilder(); 
	rowSB.append("c(");
	for(int i=0; i<ids.length; i++){
	    rowSB.append("\"");
	    rowSB.append(escapeRString(ids[i]));
	    rowSB.append("\"");
	    if(i == ids.length -1) rowSB.append(")");
	    else rowSB.append(",");
	}
	String Rvar = rowSB.toString();
	//col
	String longNames[];
	if(txpOptions.isLongName()) longNames = env.rel.getLongNames();
	else longNames = env.rel.getShortNames();

	StringBuilder colSB = new StringBuilder();
	colSB.append("c(");
	for(int i=0; i<xSize; i++){	    
	    colSB.append("\"");
	    // Labels are taken through the warp order so each stays with its column.
	    colSB.append(escapeRString(longNames[order[i]]));
	    colSB.append("\"");
	    if(i == xSize -1) colSB.append(")");
	    else colSB.append(",");
	}
	String Wvar = "dimnames=list("+ Rvar+","+colSB.toString()+")";
	String assignCMD = PcVar+"=matrix( " + Cvar + ",ncol="+xSize+","+Wvar+")";

        rInt.ParseAndEval(assignCMD);
        
        if(rInt.objectPanel!=null)rInt.objectPanel.updateObjects(PcVar);
    }

    // escape a label for use inside a double-quoted R string literal
    private static String escapeRString(String s){
	return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
