/*
 * Computes location and scale for a group of data vectors through LocationScale and exposes its
 * rank, maximum eigenvalue and summed weights. The six-argument setLocationAndScale takes prepared
 * weights, offsets and row counts and stacks the vectors' rows by reference. getHorizontality
 * instead builds, for each shift, an aligned window of two vectors and their weights. Both fill
 * the shared fields and then call the no-argument setLocationAndScale, which reads them, empties
 * dataMatrix and leaves the result in locationScale for the getters.
 */
package TAD;

import javax.swing.JOptionPane;

/**
 * Horizontality Coefficient を求めるクラス。
 *
 */
class HorizontalityCriterion{
	TRAD	env;

    LocationScale locationScale;

    private int	numberOfDataVectors; //# of Vector combined

    private int	numberOfRecords;
    /**
     * Each row holds one data vector's per-record weights; getN sums every entry.
     */
    private double[][] weightMatrix = null; //size: M*N

    private double[][] dataMatrix = null;

	/**
	 * As built in getHorizontality, entry k is the first row of vector k in dataMatrix and the
	 * last entry is the total row count.
	 */
	private int[] columnOffsets;

    private int[] numberOfColumns;

    private int	numberOfRows; //dataMatrix.length

    /**
     * Indices of the data vectors treated as ordered; null or empty means none, and LocationScale
     * is then told ordering is not in use.
     */
    private int[] ordered;

	HorizontalityCriterion( TRAD env ){
	super();
		this.env = env;
	}

	/**
	 * データ行列を組み立てて位置と尺度を計算する。
	 * @return 成功なら0、失敗なら1
	 */
	public int setLocationAndScale( DataVector[] dv, double[][] weights,
							int[] offsets, int[] nc, int nr, int[] orderedIndices ){
		weightMatrix		= weights;
		// Rows of weights are data vectors (M) and columns are records (N), so weights needs at
		// least one row.
		numberOfDataVectors	= weights.length; //M
		numberOfRecords	= weights[0].length; //N

		columnOffsets	= offsets;
		numberOfColumns		= nc;

		numberOfRows = nr;
		ordered = orderedIndices;
		dataMatrix = makeDataMatrix( dv, nc );

		return setLocationAndScale();
	}

    /**
     * Needs dataMatrix, weightMatrix and the layout fields set first, since it starts by reading
     * dataMatrix[0], so each call needs a freshly built matrix. Returns 0 on success, or 1 when
     * find reports false or memory runs out.
     */
    public int setLocationAndScale(){
		locationScale = new LocationScale( env );

        int ordered_length = 0;
        if( ordered != null ){
        	ordered_length = ordered.length;
        }
        boolean ordered_is_okay = ordered_length != 0;
        if( env.rel != null ){
            locationScale.set( env.rel.numericOnly(), env.rel.contingency, env.rel.missing,
							ordered_is_okay );
        }

		int status = 0;

		boolean allowed = true;

        this.numberOfRecords = dataMatrix[0].length; //N
		try{
				allowed = locationScale.find( dataMatrix,	weightMatrix, numberOfRecords,
				numberOfDataVectors, columnOffsets,	numberOfRows, ordered, 1, numberOfColumns );
		}catch( OutOfMemoryError err ){
			JOptionPane.showMessageDialog( env.frame, "OutOfMemory", "Error", JOptionPane.ERROR_MESSAGE );
			status = 1;
		}
		if( allowed == false ) status = 1;

		// The matrix is dropped after find so its memory can be reclaimed; in the six-argument
		// path its rows still belong to the data vectors.
		dataMatrix = new double[0][0];
		return status;
    }

    /**
     * 2つのベクトルをずらしながら、各ずらし量に対する最大固有値を求める。
     */
    public double[] getHorizontality( DataVector vector1, DataVector vector2, int[] ShiftArray,
                                       int TargetColumn1, int TargetColumn2,
  	                                   int MinOfDenominator1, int MaxOfDenominator1 )
        {
        double[][] dataMatrix1 = vector1.getDataMatrix();
        double[][] dataMatrix2 = vector2.getDataMatrix();
        double[] vector1weight = vector1.getWeight();
		double[] vector2weight = vector2.getWeight();
		int TotalNumberOfRecords = dataMatrix1[0].length;

		numberOfDataVectors = 2;
        int NumberOfRows1 = dataMatrix1.length;
        int NumberOfRows2 = dataMatrix2.length;

        numberOfRows = NumberOfRows1 + NumberOfRows2;

        double[] results = new double[ShiftArray.length];
		// For each shift a window of records is chosen so both vectors stay in range. Example: 100
		// records, shift 3 and denominator bounds 0 and 100 give MinC1 3 and MaxC1 97, so 94
		// records, and vector1's record j pairs with vector2's record j+3, reaching index 99.
		for(int i = 0; i < ShiftArray.length; i++){
			int CurrentShift = ShiftArray[i];
			int MinC1 = Math.max(Math.abs(CurrentShift),MinOfDenominator1);
			//larger of them
			int MaxC1 = Math.min(TotalNumberOfRecords - Math.abs(CurrentShift),MaxOfDenominator1);
			//smaller of them
			int NumberOfRecordsForDenominator = MaxC1 - MinC1;
		 	dataMatrix = new double[numberOfRows][NumberOfRecordsForDenominator];
		 	weightMatrix = new double[numberOfDataVectors][NumberOfRecordsForDenominator];

		 	if( CurrentShift > 0){ //2番目のベクトルをずらす。

        		for( int k = 0; k < NumberOfRows1; k++ ){
        			for( int j = MinC1; j < MaxC1; j++ ){
        				dataMatrix[k][j-MinC1] = dataMatrix1[k][j];
        				// Weights are copied once per record, on the first row only, since a
        				// vector has one weight per record.
        				if(k == 0)
        					weightMatrix[0][j-MinC1] = vector1weight[j];
				    }
				}
        		for(int k = 0; k < NumberOfRows2; k++){
				    for(int j = MinC1; j < MaxC1; j++){
        				dataMatrix[NumberOfRows1 + k][j-MinC1] = dataMatrix2[k][j + CurrentShift];
						if(k == 0)
						weightMatrix[1][j-MinC1] = vector2weight[j + CurrentShift];
	        		}
				}

		 	}else{ //1番目のベクトルをずらす。

				// A negative shift moves vector1 instead: shift -3 pairs vector1's record j+3 with
				// vector2's record j.
				int OneLeftShift = Math.abs(CurrentShift);
		 		for(int k = 0; k < NumberOfRows1; k++){
					for(int j = MinC1; j < MaxC1; j++){
        				dataMatrix[k][j-MinC1] = dataMatrix1[k][j + OneLeftShift];
        				if(k == 0)
        				weightMatrix[0][j-MinC1] = vector1weight[j + OneLeftShift];
        			}
        		}

				for(int k = 0; k < NumberOfRows2; k++){
        			for(int j = MinC1; j < MaxC1; j++){
        				dataMatrix[NumberOfRows1 + k][j - MinC1] = dataMatrix2[k][j];
        				if(k == 0)
        				weightMatrix[1][j-MinC1] = vector2weight[j];
        			}
        		}

			}
        	int orderedLength = 0;
        	int ordered1check = 0;
        	int ordered2check = 0;
        	if(vector1.getDataType() == DataVector.ORDERED_MARK){ //ordered
        		orderedLength = orderedLength + 1;
        		ordered1check = 1;
        		}
			if(vector2.getDataType() == DataVector.ORDERED_MARK){ //ordered
				orderedLength = orderedLength + 1;
				ordered2check = 1;}

					// Holds vector indices 0 and/or 1; if only vector2 is ordered, orderedLength -
					// 1 is 0, so the array is {1}.
					ordered = new int[orderedLength];

					if(ordered1check != 0){ //dv indexで指定する。
					ordered[0] = 0;
					}

					if(ordered2check != 0){
					ordered[orderedLength - 1] = 1;
					}

			numberOfColumns = new int[2];
			numberOfColumns[0] = vector1.getNumberOfColumnsOfDataMatrix();
			numberOfColumns[1] = vector2.getNumberOfColumnsOfDataMatrix();

			// Prefix sums of the column counts: counts 2 and 3 give offsets {0, 2, 5}.
			columnOffsets = new int[ numberOfDataVectors + 1 ];
			columnOffsets[0] = 0;

			for( int k = 0; k < numberOfDataVectors; k++ ){
				columnOffsets[k+1] = columnOffsets[k] + numberOfColumns[k];
			}

			// a failed shift counts as nothing computed
			if( setLocationAndScale() == 0 ) results[i] = getMaximumEigenvalue();
			else results[i] = Double.NEGATIVE_INFINITY;

		}
		return results;
	}


	double[][]	getLocationAndScale(){
		if( locationScale == null ) return null;
		return	locationScale.locationAndScale;
	}
	int			getRank(){
		if( locationScale == null ) return 0;
		return	locationScale.R;
	}
	double		getMaximumEigenvalue(){
		if( locationScale == null ) return Double.NEGATIVE_INFINITY;
		return	locationScale.maxEv;
	}
	/**
	 * Total of all weights over every vector and record, or 0 before any weights are set.
	 */
	double getN(){
		if( weightMatrix == null ) return 0;
		double	s=0;
		for( int i=0; i<weightMatrix.length; ++i ){
			for( int j=0; j<weightMatrix[i].length; ++j ){
				s += weightMatrix[i][j];
			}
		}
		return s;
	}

	/**
	 * 各ベクトルのデータ行列の行を参照で並べた行列を作る。
	 */
	double[][]	makeDataMatrix( DataVector[] ldv, int[] columns ){
		// Rows are laid out vector by vector, columns[j] rows from vector j, so numberOfRows must
		// be at least their sum or indexing fails.
		double[][]	dmatrix = new double[numberOfRows][];
		int i=0;	//offset
		int k;
		for( int j=0; j<numberOfDataVectors; ++j ){
			double[][] dmtx = ldv[j].getDataMatrix();
			for( k=0; k<columns[j]; ++k ){
				dmatrix[i+k] = dmtx[k];
			}
			i += columns[j];

			dmtx = new double[0][0];
		}
		return	dmatrix;
	}
}
