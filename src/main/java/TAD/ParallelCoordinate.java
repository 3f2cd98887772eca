package TAD;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds the plot coordinates of every main vector of a Relation. locationAndScale maps data values
 * to axis positions, markCoordinates places each categorical level, and downAxis records whether
 * an axis runs from high to low.
 */
public class ParallelCoordinate {
	
	public double[][] locationAndScale = null; //第１要素がlocation，以降がscale．データを与えるとplot上の座標になる．
	public double[][] markCoordinates = null;
	
	public boolean [] downAxis;
	public double[] variances;
	public double[] means;
	public boolean debug = false;

	public static int DEFAULT_ORDER = 0;/** default order */
	public static int VRIANCE_ORDER = 1;		/** variance order */
	public static int CLUSTERING_ORDER = 2;/** clustering order */

	public int status = 0; /// in case of error, other than 0

	private TRAD env;
	private Utility util;
	private TextilePlotOptions txpOptions;

	private Relation rel;

	private VisualAnalogue[] visualAnalogues = null; // parallel coordinate plots; only index 0 is used

	public HorizontalityCriterion hCriterion;

	private double[] range;  // horizontality criterion には関係ない．
	private double[][] weightMatrix = null; // weights of each main vector per record

	private boolean upsideDown = false;
	private int typeOfOrder = DEFAULT_ORDER;

	/////// referrence to data in Relation //////////////
	//////////////////////////////////////////////////
	private int Q;
	private int numberOfMainVectors;
	private int numberOfRecords;
	private int[] q;		// cumulative numbers of columns of the data matrices; q[0] = 0.
	private int[] ordered;		// 1-based indices of the main vectors that are ordered categorical.

	ParallelCoordinate(Relation rel, TRAD env)
	{
		this.rel = rel;
		this.env = env;
		txpOptions = env.getTextilePlotOptions();/// this is used in setLocationAndScale().

		util = new Utility(env);

		// status comes only from setCoordinates. The plot is built only on success, because
		// VisualAnalogue reads locationAndScale. The return value of setVisualAnalogue is not kept
		// in status.
		status = setCoordinates(); // computing locationAndScale is done here. /// FUNDAMENTAL
		if (status == 0){
			setVisualAnalogue(); /// create new parallel corrdinates
		}
	}

	ParallelCoordinate(Relation rel, TRAD env, DataVector dv)
	{
		this.rel = rel;
		this.env = env;
		txpOptions = env.getTextilePlotOptions();/// this is used in setLocationAndScale().
		
		util = new Utility(env);

		status = setCoordinates(); // computing locationAndScale is done here. /// FUNDAMENTAL
		if (status == 0){
			setVisualAnalogue(dv); /// create new parallel corrdinates
		}
	}

	public void remove()
	{
		if(visualAnalogues != null)
			if(visualAnalogues[0] != null)
				visualAnalogues[0].remove();
		locationAndScale = new double[0][0]; // to avoid repaint the picture
		if( markCoordinates != null)
			markCoordinates = new double[0][0]; // to avoid repaint the picture
		weightMatrix = new double[0][0]; // to avoid repaint picture
	}

	int setVisualAnalogue()
	{
		return setVisualAnalogue(true);
	}
	int setVisualAnalogue(DataVector dv)
	{
		return setVisualAnalogue(true, null, dv);
	}

	int setVisualAnalogue(boolean isPublic)
	{
		return setVisualAnalogue(isPublic, null);
	}

	int setVisualAnalogue(boolean isPublic, WeftColoring wc)
	{
		return setVisualAnalogue(isPublic, wc, null);
	}

	/**
	 * Returns 1 when clustering order yields neither a dendrogram nor a single linkage. In that
	 * case visualAnalogues[0] keeps whatever plot it held before.
	 */
	int setVisualAnalogue(boolean isPublic, WeftColoring wc, DataVector dv)
	{
		if(visualAnalogues == null)
			visualAnalogues = new VisualAnalogue[1];
		VisualAnalogue vA = new VisualAnalogue( this, env, isPublic, wc, dv ); // locationAndScale is reffered here as pc.locationAndScale.
		if( this.getTypeOfOrder() == CLUSTERING_ORDER && vA.getDendrogram()==null && vA.getSingleLinkage()==null)
			return 1; // dendrogram creation failed.
		visualAnalogues[0] = vA;
		return 0; //success
	}
	
	int setVisualAnalogue(int[] dvIndex, WeftColoring wc) // wc is given from the outside of VisualAnalogue
	{
		return setVisualAnalogue(dvIndex, true, wc);
	}
	int setVisualAnalogue(int[] dvIndex, boolean isPublic, WeftColoring wc) // wc is given from the outside of VisualAnalogue
	{
		visualAnalogues = new VisualAnalogue[1];
		visualAnalogues[0] = new VisualAnalogue( this, dvIndex, env, isPublic, wc ); // locationAndScale is reffered here as pc.locationAndScale.
		return 0; //success
	}

	public double[] getCoordinateRange(){return range;}

	public double[][] getMarkCoordinates(){return markCoordinates;}
	/**
	 * Returns level indices sorted by mark coordinate, so order[r] is the level with the r-th
	 * smallest position.
	 */
	public int[] getOrderOfLevels(int dv)
	{
		if(markCoordinates==null) return null;
		double[] c=markCoordinates[dv];
		int[] order = new int[c.length];
		// putting to TreeMap; equal coordinates are shifted slightly to keep them distinct
		Map<Double, Integer> m = new TreeMap<Double, Integer>();
		for(int i=0; i<c.length; i++)
			if( m.containsKey(c[i]) ){
				// A repeated coordinate is scaled by 0.99999999 until the key is unused, so tied
				// levels still get their own slot in the sorted order; zero, which scaling leaves
				// as it is, steps to the next lower value instead.
				double cc = c[i];
				while(true){
					cc = (cc*0.99999999 != cc) ? cc*0.99999999 : Math.nextDown(cc);
					if(!m.containsKey(cc)) break;
				}
				m.put(cc, i);
			}else
				m.put(c[i], i);
		// re-taking out from TreeMap
		Set<Double> treeSet = m.keySet();
		int i=0;
		Iterator<Double> it = treeSet.iterator();
		while (it.hasNext()){order[i] = m.get(it.next());  i++;}

		return order;
	}
	public double[] getCoordinateVector(int dv){return coordinateVector(dv);}
	public double[][] getCoordinateMatrix(){return coordinateVectors();}
	public double[][] getCoordinateMatrix(int[] dvIndex)
	{
		double[][] cM = new double[dvIndex.length][];
		int i=0;
		for(int df : dvIndex)
			cM[i++] = coordinateVector(df);
		return cM;
	}

	public double[][] getLocationAndScale(){return locationAndScale;}
	public double[] getMeans()			{ return means; }
	public double[] getVariances()	{ return variances; }
	public Relation getRelation()	{ return rel; }
	public String[] getTitles() { return rel.getTitles(); }
	public int getTypeOfOrder(){return typeOfOrder;}
	public VisualAnalogue[] getVisualAnalogue(){return visualAnalogues;}
	public VisualAnalogue getVisualAnalogue(int i)
	{
		if(visualAnalogues == null)
			return null;
		return visualAnalogues[i];
	} // the array holds a single plot.
	public double[][] getWeightMatrix(){ return weightMatrix; }
	public double[][] getWeightMatrix(int[] dvIndex)
	{
		double[][] wM = new double[dvIndex.length][];
		int i=0;
		for(int j:dvIndex){
			DataVector dv = rel.getMainVector(j);
			wM[i++] = dv.getWeight();
		}
		return wM;
	}

	/*** CORE OF THE CORE!!!
	 * set coordinates, ranges, weights, means and variances of each data vector
	 * @return	int	= 0 -> ok; otherwise error
	 */
	public int setCoordinates()
	{
		numberOfMainVectors = rel.getNumberOfMainVectors();
		numberOfRecords = rel.getNumberOfRecords();
		locationAndScale = new double[numberOfMainVectors][];

		DataVector[] dv = rel.getMainVectors();		
		int[] numCol = new int[numberOfMainVectors];
		// The first loop stores only each vector's column count here. The second loop turns that
		// into running sums, e.g. numCol {1,3,2} gives q {0,1,4,6} and Q=6.
		q = new int[numberOfMainVectors+1];		// q[0]=0; q[i+1]=numCol[0]+...+numCol[i].
		q[0]=0;	Q=0;
		int numOrd = 0;
		for(int i=0; i<numberOfMainVectors; i++){
			if(dv[i].getDataType() == DataVector.ORDERED_MARK) numOrd++;     /// ordered categorical
			q[i+1] = numCol[i] = dv[i].getNumberOfColumnsOfDataMatrix();
			Q = Q + numCol[i];
		}

		weightMatrix = new double[numberOfMainVectors][numberOfRecords]; /// weights of dv[i] per record.
		ordered = new int[numOrd];
		int i_o = 0;
		for(int i = 0; i < numberOfMainVectors; i++){
			for(int j = 0; j < numberOfRecords; j++){
				if(dv[i].getWeight() == null) System.out.println("weight for DV is NULL!");
				weightMatrix[i][j] = dv[i].getWeight()[j];  /// taking weight for mainvectors.
			}
			if(dv[i].getDataType() == DataVector.ORDERED_MARK){
				// Stored 1-based, e.g. vectors 0 and 2 being ordinal give {1,3}.
				ordered[i_o] = i+1;
				i_o++;
			}
			q[i+1] = q[i]+q[i+1];
		}
		
		
		
		int err;
		if( txpOptions.plotMode==TextilePlotOptions.TEXTILEPLOT ){ ////// horizontality criterion is implemented only for TEXTILEPLOT !!
			// PERFORM HORIZONTALITY CRITERIAN
			hCriterion = new HorizontalityCriterion(env);
			
			err = hCriterion.setLocationAndScale(dv, weightMatrix, q, numCol, Q, ordered);
			locationAndScale = hCriterion.getLocationAndScale();
			}
		else
			err = setLocationAndScaleForPcp(dv, numCol);
		
		if(err!=0){
			return err;
		}

		// Must run exactly once after locationAndScale is set, since it rewrites categorical rows
		// in place. It must also precede setRangeLocationMeanVariance, which reads the absolute
		// positions and markCoordinates.
		setMarkCoords();	// setting markCoordinate

		setRangeLocationMeanVariance();

		return 0;
	}
	
	/**
	 * this is called when the plot mode is not TEXTILEPLOT. => FOR ORDINARY PCP
	 */
	public int setLocationAndScaleForPcp(DataVector[] dv, int[] numCol)
	{
		for(int i = 0; i < numberOfMainVectors; i++)
			locationAndScale[i] = new double[numCol[i]+1]; /// numCol[i] -> loc & sca

		if( txpOptions.plotMode==TextilePlotOptions.sTEXTILEPLOT ){ // REFER TEXTILE PLOT!
			// Reuses the axis directions and level order of the TEXTILEPLOT coordinates, so that
			// plot must exist first.
			ParallelCoordinate pc = rel.getParallelCoordinate(TextilePlotOptions.TEXTILEPLOT);
			if(pc==null){System.out.println("no pc for TEXTILEPLOT");return 1;}

			for(int i = 0; i < numberOfMainVectors; i++){
				DataVector vector = dv[i];
				if( vector.isNumeric() ){
					double min = vector.getBodyMin();
					double max = vector.getBodyMax();
					double r = max - min;
					// A constant vector would divide by zero, so it keeps scale 1 and maps to 0.
					if(r==0) r = 1;

					if(!pc.downAxis[i]){
						locationAndScale[i][0] = -min/r;
						locationAndScale[i][1] = 1/r;
						}
					else{
						// A reversed axis maps max to 0 and min to 1.
						locationAndScale[i][0] = max/r;
						locationAndScale[i][1] = -1/r;
						}
					}
				else{ // in case of categorical vectors
					double d = 1./(locationAndScale[i].length - 1);
  				if(pc.getOrderOfLevels(i)==null){System.out.println("no order of levels"); return 1;}
					int[] orderOfLevels = pc.getOrderOfLevels(i); /// ORDER OF LEVELS: SMALL TO LARGE
					if( vector.getDataType() != DataVector.ORDERED_MARK ){ /// not ordered
						double[] loc = new double[locationAndScale[i].length];
						// Nominal levels are spaced evenly by d in the textile level order, then
						// stored as location plus offsets. E.g. order {2,0,1} with d=0.5 gives loc
						// {0.5,1.0,0} and row {0.5,0.5,-0.5}. loc has a slot only for the levels
						// some record takes, in level order, so the others are passed over.
						double[] freq = vector.getMarkTable().getFrequency();
						int k0 = 0;
						for(int lev : orderOfLevels){
							if(freq[lev] <= 0) continue;
							int slot = 0;
							for(int l = 0; l < lev; l++) if(freq[l] > 0) slot++;
							loc[slot] = (k0++)*d;
						}
						locationAndScale[i][0] = loc[0];
						for(int k = 1; k < locationAndScale[i].length; k++) // offsets from locationAndScale[i][0]
							locationAndScale[i][k] = loc[k]- loc[0];
					}
					else{ /// ------> ORDINAL
						if(!pc.downAxis[i]){
	  					// Ordinal rows hold equal steps, not positions. setMarkCoords accumulates
	  					// them, and the steps are negative when the axis runs down.
	  					locationAndScale[i][0] = 0.0;
							for(int k = 1; k < locationAndScale[i].length; k++)
								locationAndScale[i][k] = d;
							}
						else{
							locationAndScale[i][0] = 1.0;
							for(int k = 1; k < locationAndScale[i].length; k++)
								locationAndScale[i][k] = -d;
							}
					}
				}
			}
			return 0; //////// TextillePlot ///////
		}
		else if( txpOptions.plotMode==TextilePlotOptions.NORMALISE ){ // NORMALISE MODE
			for(int i = 0; i < numberOfMainVectors; i++){
				DataVector vector = dv[i];
				if( vector.isNumeric() ){
					double min = vector.getBodyMin();
					double max = vector.getBodyMax();
					double r = max - min;
					if(r==0) r = 1;
					locationAndScale[i][0] = -min/r;
					locationAndScale[i][1] = 1/r;
					}
				else{ // in case of categorical vectors
					double loc = 0;
					double d = 1./(locationAndScale[i].length - 1);
					locationAndScale[i][0] = 0;

					for(int k = 1; k < locationAndScale[i].length; k++){
						// Nominal offsets grow d, 2d, ..., while ordinal steps stay d. Both end at
						// 1 once setMarkCoords has added them up.
						if( vector.getDataType() != DataVector.ORDERED_MARK) loc += d;
						else loc = d;
						locationAndScale[i][k] = loc;
						}
					}
				}
				return 0; //////// NORMALISE Mode ///////
			}

		else if( txpOptions.plotMode==TextilePlotOptions.ASIS ){ // SCALE IS THE SAME!!!!
			// Numeric vectors keep their raw values. Categorical levels are spread from 0 over a
			// length equal to the span of all numeric data.
			double[] mm = getNumericRange(dv);
			double mini = mm[0]; 
			double maxi = mm[1];
			
			for(int i = 0; i < numberOfMainVectors; i++){
				DataVector vector = dv[i];
				if( vector.isNumeric() ){
					locationAndScale[i][0] = 0;
					locationAndScale[i][1] = 1;
				}else{
					double loc = 0;
					locationAndScale[i][0] = loc;
					double d = (maxi-mini)/(locationAndScale[i].length - 1);
					for(int k = 1; k < locationAndScale[i].length; k++){
						if( vector.getDataType() != DataVector.ORDERED_MARK) loc += d;
						else loc = d;
						locationAndScale[i][k] = loc;
					}
				}
			}
				return 0; //////// ASIS Mode ///////
		}

		else if( txpOptions.plotMode==TextilePlotOptions.GIVEN ){  /// GIVEN IS FOR ALL VECTORS. GIVEN DATA MUST BE SET.
			for(int i = 0; i < numberOfMainVectors; i++){
				DataVector vector = dv[i];
				locationAndScale[i][0] = vector.getGivenLocation();
				double[] g = vector.getGivenScale();
				// The given scale must hold at least numCol entries.
				for(int k = 0; k < locationAndScale[i].length-1; k++)
					locationAndScale[i][k+1] = g[k];
			}
			return 0;
		}

		// Any other mode leaves every row at zeros.
		return 0; // unknown mode
	}

	public void setMarkCoords()
	{
		int state; // 1: before, 2: between, 3 after

		markCoordinates = new double[numberOfMainVectors][];
		downAxis = new boolean[numberOfMainVectors];
		for(int i = 0; i < numberOfMainVectors; i++){
			DataVector vector = rel.getMainVectors()[i];
			if( vector.isNumeric() ){ // don't depend on weightMatrix.
				// A negative scale means larger values sit lower.
				downAxis[i] = locationAndScale[i][1] < 0; // => downAxis[i] = true when locationAndScale[i][1] < 0;	
				continue;
			}

			int vectorType = vector.getDataType();
			double[] freq = vector.getMarkTable().getFrequency();

			markCoordinates[i] = new double[freq.length];
			if( vectorType == DataVector.ORDERED_MARK){
				int k;
				for(int lev = 1; lev < locationAndScale[i].length; lev++)
					locationAndScale[i][lev] += locationAndScale[i][lev-1];
				double max = Utility.max(locationAndScale[i]);
				double min = Utility.min(locationAndScale[i]);
				downAxis[i] = locationAndScale[i][locationAndScale[i].length-1] < locationAndScale[i][0];
				// Levels with zero frequency get no slot in locationAndScale. Before the first
				// present level they sit at the starting end, between two present levels at their
				// midpoint, and after the last at the far end.
				state = 1;
				k = 0;
				for(int lev = 0; lev < freq.length; lev++){
					if( freq[lev]> 0 ){
						markCoordinates[i][lev] = locationAndScale[i][k];
						k++;
						state = 2;
						if( locationAndScale[i].length==k ) state = 3;
						}
					else if(state==1){
						if( downAxis[i] )
							markCoordinates[i][lev] = max;
						else
							markCoordinates[i][lev] = min;
						}
					else if(state==2){
						markCoordinates[i][lev] = (locationAndScale[i][k]+locationAndScale[i][k-1])/2;
						}
					else if(state==3){
						if( downAxis[i] )
							markCoordinates[i][lev] = min;
						else
							markCoordinates[i][lev] = max;
						}
					}
				}
			else{
				for(int lev = 1; lev < locationAndScale[i].length; lev++)
					locationAndScale[i][lev] += locationAndScale[i][0];
				Utility.max(locationAndScale[i]);
				double min = Utility.min(locationAndScale[i]);
				int k = 0;
				for(int lev = 0; lev < freq.length; lev++){
					if( freq[lev]> 0 ){
						markCoordinates[i][lev] = locationAndScale[i][k];
						k++;
						}
					else{
						markCoordinates[i][lev] = min;
						}
					}
				}
			}
		}

	public double[] getNumericRange( DataVector[] dv )
	{
		double mini = Double.POSITIVE_INFINITY;
		double maxi = Double.NEGATIVE_INFINITY;
		for(int i = 0; i < numberOfMainVectors; i++){
			DataVector vector = dv[i];
			if( vector.isNumeric() ){
				double min = vector.getBodyMin();
				double max = vector.getBodyMax();
				if( min < mini ) mini = min;
				if( max > maxi ) maxi = max;				
				}
			}
		// With no numeric vector the range falls back to [0,1].
		if(mini == Double.POSITIVE_INFINITY) { // all the DV are categorical!!
			mini = 0;
			maxi = 1;
			}
		return new double[]{mini, maxi};
		}

	public double[] coordinateVector(int dvIndex)
	{
		double[] cV = new double[numberOfRecords];
		DataVector dv = rel.getMainVectors()[dvIndex];
		double[] bd = dv.getBody();

		if(dv.isNumeric()){
			// Records with weight 0 or less stay at 0.0.
			for(int k = 0; k < numberOfRecords; k++)
				if( weightMatrix[dvIndex][k] > 0 )	// only for valid records	
					cV[k] = locationAndScale[dvIndex][0] + bd[k]*locationAndScale[dvIndex][1];
			}
		else {
			for(int k = 0; k < numberOfRecords; k++)
				if( weightMatrix[dvIndex][k] > 0 )	// only for valid records	
					cV[k] = markCoordinates[dvIndex][(int)bd[k]-1];	/// categorical index starts from 1 in the body.
			}

		return cV;
	}

	public double[][] coordinateVectors()
	{
		double[][] cM = new double[numberOfMainVectors][];
		for(int i = 0; i < numberOfMainVectors; i++){
			cM[i] = coordinateVector(i); // *** CORE ***
		}
		return cM;
	}


	/**
	 * computes the overall range of the coordinates and the mean and variance of each axis.
	 */
	
	public void setRangeLocationMeanVariance()
	{
		range = new double[2];
		range[1] = Double.NEGATIVE_INFINITY;
		range[0] = Double.POSITIVE_INFINITY;

		double[][] rangeL = new double[numberOfMainVectors][2];

		variances = new double[getRelation().getNumberOfMainVectors()];
		means = new double[getRelation().getNumberOfMainVectors()];

		for(int i = 0; i < numberOfMainVectors; i++){
			rangeL[i][1] = Double.NEGATIVE_INFINITY;
			rangeL[i][0] = Double.POSITIVE_INFINITY;

			DataVector vector = rel.getMainVectors()[i];
			double[] body = vector.getBody();
			variances[i] = 0.0;
			means[i] = 0.0;
			double sumFreq = 0.0;

			vector.getDataType();

			for(int k = 0; k < numberOfRecords; k++){
				// Only records with positive weight count toward range, mean and variance.
				if( weightMatrix[i][k] > 0 ){
					double v = 0.0;
					if( vector.isNumeric() )
						v = locationAndScale[i][0] + body[k]*locationAndScale[i][1];
					else
						v = markCoordinates[i][(int)body[k]-1];

					if(rangeL[i][0] > v) rangeL[i][0] = v;
					if(rangeL[i][1] < v) rangeL[i][1] = v;

					if(rel.getFrequency()!=null){
						variances[i] += v*v*rel.getFrequency()[k];
						means[i] += v*rel.getFrequency()[k];
						sumFreq += rel.getFrequency()[k];
						}
					else{
						variances[i] += v*v;
						means[i] += v;
						sumFreq++;
						}
					}
				}

			// Range data
			if(range[0] > rangeL[i][0]) range[0] = rangeL[i][0];
			if(range[1] < rangeL[i][1]) range[1] = rangeL[i][1];

			// Mean and variance
			means[i] = means[i]/sumFreq;
			variances[i] = variances[i]/sumFreq;
			// Population variance is computed as E[v²] − mean².
			variances[i] = variances[i] - means[i]*means[i];
			}
		}

	public void setTypeOfOrder(int typeOfOrder){this.typeOfOrder = typeOfOrder;}

	public void setData(Relation newRel)
	{
		// Only the relation is swapped. The coordinates stay as they were until setCoordinates
		// runs again.
		this.rel = newRel;
	}

	/**
	 * Toggles the flag and returns the new state.
	 */
	public boolean upsideDown()
	{
		if(upsideDown) upsideDown = false;
		else upsideDown = true;
		return upsideDown;
	}
	public boolean getUpsideDown(){return upsideDown;}
}
