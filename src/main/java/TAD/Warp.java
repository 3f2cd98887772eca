/*
 * Holds what the textile plot needs to draw one axis: its data vector, its plotting coordinates,
 * counts and density of missing values, level frequencies and, for the second constructor, range
 * data and a regression slope and intercept. Frequencies come from the mark table when one was
 * given, otherwise from the array passed in. Label colour is resolved in two layers: a user-set
 * colour overrides the background colour, while the default colour is looked up from option tables
 * by background, black-and-white mode and coloring state. The selected and coloring flags are set
 * from outside and read back by the label drawing code.
 */
package TAD;

import java.awt.Color;

/////////////////////////////////////////////////////////////////////
public class Warp { 
    private TRAD env;

    private DataVector dataVector; // data vector (para)

    /**
     * Loaded lazily from env by setDefaultLabelColor or getDefaultLabelColor; getLabelColor reads
     * it without loading, so one of those must run first when no user colour is set.
     */
    private TextilePlotOptions txpOptions;

    /**
     * Indexed [background][mode] and taken whole from one of the two option tables;
     * getDefaultLabelColor picks one entry.
     */
    private Color defaultLabelColor[][];
    /**
     * When non-null, getLabelColor returns this instead of the background colour.
     */
    Color userDefinedLabelColor = null;

    private double coordinates[]; // plotting coordinate values on warp axis (para)

    private Color nodeColor[];

    private double alpha;// slope of regression line
    private double beta;// intercept


    // controls the direction of points (ascending or descending) drawn on the
    // warp axis from upper left
    private boolean upsidedown;

    private int numberOfMissings; // # of missing values (para)
    private double naFreq; // frequency density of missing values (para)

    /* variables used for categorical data and geographic data */
    private double frequency[];
    private String rangeLabels[];
    private double dataRangeCoordinates[]; // frequency and frequency density
					   // of levels and cities
    /* variables for geographical data */
    private double variableRangeCoordinates[][];

    /**
     * When present, its frequencies take precedence over the frequency array; only the first
     * constructor sets it.
     */
    private MarkTable markTable = null;

    private boolean selected = false;
    private boolean coloring = false;

    /**
     * Leaves frequency, range labels, range coordinates and the regression values unset, so
     * frequency lookups depend on markTable.
     */
    Warp(DataVector dataVector, MarkTable markTable, double coordinates[],
	 int numberOfMissings, double naFreq, boolean upsidedown, TRAD env){
	
	this.env = env;

	this.coordinates = coordinates;
	this.dataVector = dataVector;
	this.upsidedown = upsidedown;
	this.numberOfMissings = numberOfMissings;
	this.naFreq = naFreq;

	this.markTable = markTable;
    }

    /**
     * Sets no mark table, so getFrequency returns the frequency array passed here.
     */
    Warp(DataVector dataVector, double frequency[], double coordinates[], 
	 String rangeLabels[], double dataRangeCoordinates[], 
	 int numberOfMissings, double naFreq, boolean upsidedown, 
	 double variableRangeCoordinates[][], 
	 double alpha, double beta, TRAD env){

	this.env = env;

	this.coordinates = coordinates;
	this.dataVector = dataVector;
	this.upsidedown = upsidedown;
	this.numberOfMissings = numberOfMissings;
	this.naFreq = naFreq;

	this.frequency = frequency;

	this.rangeLabels = rangeLabels;
	this.dataRangeCoordinates = dataRangeCoordinates;
	this.variableRangeCoordinates = variableRangeCoordinates;

	this.alpha = alpha;
	this.beta = beta;
    }

    double getAlpha(){
	return this.alpha;
    }
    double getBeta(){
	return this.beta;
    }   

    public Color[] getNodeColor(){
	return this.nodeColor;
    }

    double[] getCoordinate(){
	return coordinates;
    }

    double getCoordinate(int i){
	return coordinates[i];
    }

    double[] getDataRangeCoordinates(){
	return dataRangeCoordinates;
    }

    int getNumberOfMissing(){
	return numberOfMissings;
    }

    double getNaFreq(){
	return naFreq;
    }
    public boolean getSelected(){
	return selected;
    }
    public boolean isSelected(){
	return selected;
    }
    public boolean isColoring(){
	return coloring;
    }
    boolean getUpsideDown(){
	return upsidedown;
    }

    double[][] getVariableRangeCoordinates(){
	return variableRangeCoordinates;
    }

    String[] getDataRangeLabels(){
	return rangeLabels;
    }

    void setDataRangeLabels(String rangeLabels[]){
	this.rangeLabels = rangeLabels;
    }

    int getDataType(){
	return dataVector.getDataType();
    }
    
    DataVector getDataVector(){
	return dataVector;
    }

    String getDataVecorId(){
	return dataVector.getId();
    }

    String[] getLabelsOfLevels(int i){
	return dataVector.getCode(i);
    }

    int getNumberOfVariableRanges(){
	return dataVector.getNumberOfRanges();
    }
    String getOrderOfLevels(int i){
	return dataVector.getOrderOfLevels(i);
    }

    /*  ### access to the data vector  ### */
    String[] getWarpLabels(){
        return dataVector.getLongNames();
    }
    String getWarpLabel(){
        return dataVector.getLongName();
    }
    String[] getWarpUnits(){
        return dataVector.getUnits();
    }
    String getWarpUnit(){
        // Checks the units array for null before asking for the single unit, so a vector without
        // units yields null.
        if(dataVector.getUnits() == null)
            return null;
        return dataVector.getUnit();
    }
    String[] getWarpUfixs(){
        return dataVector.getUfixs();
    }
    String getWarpUfix(){
        if(dataVector.getUfix() == null)
            return null;
        return dataVector.getUfix();
    }
    String getWarpShortName(){
        return dataVector.getShortName();
    }

    String[][] getVariableRange(){
	return dataVector.getRanges();
    }
    
    double[] getFrequency(){
	if(markTable != null)
	    return markTable.getFrequency();
	else
	    return frequency; // set by Warp(dataVector, frequency, coordinates, rangeLabels,...)  
    }

    /**
     * Returns 0.0 when neither source holds frequencies; rangeNumber is not range-checked and must
     * be a valid index.
     */
    double getFrequency(int rangeNumber){
	if(getFrequency() ==  null)
	    return 0.0;
        return getFrequency()[rangeNumber];
    }

    /**
     * 0.0 when there are no frequencies, otherwise the largest entry as reported by Utility.max.
     */
    double getMaxFrequency(){
	if(getFrequency() ==  null)
	    return 0.0;
        return Utility.max(getFrequency());
    }

    public void setUserDefinedLabelColor(Color col){
	userDefinedLabelColor = col;
    }

    public void setDefaultLabelColor(int i){
	if(txpOptions == null) {
	    txpOptions = env.getTextilePlotOptions();
	}
	// Only 0 and 1 select a table; any other value keeps the current one.
	if(i == 0) defaultLabelColor = txpOptions.warpLabelColor0;
	if(i == 1) defaultLabelColor = txpOptions.warpLabelColor1;
	
    }
    public Color getLabelColor(){
	// Without a user colour the label takes the background colour, which WarpLabelRegion.drawRect
	// treats as drawing no frame.
	if(userDefinedLabelColor != null) 
	    return userDefinedLabelColor;
	else
	    return txpOptions.getBackgroundColor();
    }


    public Color getDefaultLabelColor(){
	// row: 1 = dark background, 0 = light background
	// column: 0 = color, 1 = color & coloring, 2 = bwOnly, 3 = bwOnly & coloring
	    if(txpOptions == null) {
		txpOptions = env.getTextilePlotOptions();
	    }
	    // Falls back to the first option table when setDefaultLabelColor was never called.
	    if(defaultLabelColor == null)
		defaultLabelColor = txpOptions.warpLabelColor0;
	
	// For example, a dark background in colour mode with coloring on returns
	// defaultLabelColor[1][1].
	if(txpOptions.isDarkBackground()){
	    if(txpOptions.bwOnly){
		if(coloring){ 
		    return defaultLabelColor[1][3];
		}
		else{
		    return defaultLabelColor[1][2];
		}
	    }
	    else{
		if(coloring){ 
		    return defaultLabelColor[1][1];
		}
		else{
		    return defaultLabelColor[1][0];
		}

	    }
	}
	else{
	    if(txpOptions.bwOnly){
		if(coloring){
		    return defaultLabelColor[0][3];
		}
		else{
		    return defaultLabelColor[0][2];
		}
	    }
	    else{
		if(coloring){
		    return defaultLabelColor[0][1];
		}
		else{
		    return defaultLabelColor[0][0];
		}

	    }
	}
    }// getDefaultLabelColor()

    /**
     * A selected warp blinks in WarpLabelRegion, which also runs its repaint timer while any warp
     * is selected.
     */
    public void setSelected(boolean t){
	selected = t;
    }

    /**
     * Moves getDefaultLabelColor to the coloring columns, 1 in colour mode and 3 in
     * black-and-white mode.
     */
    public void setColoring(boolean t){
	coloring = t;
    }

    public void setNodeColor(Color nodeColor[]){
	this.nodeColor = nodeColor;
    }	
}
