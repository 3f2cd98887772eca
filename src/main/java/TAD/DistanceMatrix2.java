/*
 * Builds a dendrogram from pairwise distances between records. The second constructor stores the
 * weighted city-block distance of every pair in one packed array. getDendrogram repeatedly takes
 * the smallest unused pair through getMinimum, accepting it only if both elements still have a
 * free end and are not already linked, so the accepted pairs form one chain through all records.
 * order1/order2 hold those pairs, isConnected and fillOrder walk them, and the chain later yields
 * the leaf order and the node positions.
 */
package TAD;

//2次元の距離行列

class DistanceMatrix2 
{
	TRAD env;
	private int maxNumLoop = 1000000;
	private double  dist[];
	private int size, numberOfDist;
	int order[], order1[], order2[], work1[], work2[];
	
	/**
	 * The sizes agree: 101 elements give 101*100/2 = 5050 pairs, each set to the square root of a
	 * random number.
	 */
	DistanceMatrix2(TRAD env){//仮の距離行列
	  super();
	  this.env = env;
	  dist = new double[5050];
	  for(int i=0;i<5050;i++)dist[i]=Math.sqrt(Math.random());
	  size = 101;
	  numberOfDist = (size * ( size - 1 )) / 2;	
	}
	
	/**
	 * Pairs (i,j) with i<j are stored row by row in one array; for row=4: (0,1)=0, (0,2)=1,
	 * (0,3)=2, (1,2)=3, (1,3)=4, (2,3)=5. Every column, one per record, is compared.
	 */
	DistanceMatrix2(TRAD env, double coordinates[][], double weights[][], int column, int row, double mask[]){
		int k;
		this.env = env;
		dist = new double[(((row-1)*row)/2)];
		k=0;
		for(int i=0; i<row - 1; i++){
			for(int j=i+1; j<row; j++){
				dist[k] = 0.0D; 
				boolean calculated=false;
				for(int l=0;l<column;l++) {
		            // A column counts only when both records give it a positive weight and a
		            // non-NaN value, and the first record's weight scales the absolute difference.
		            // A pair with no such column gets MAX_VALUE, so it is picked last.
		            if (weights[i][l] > 0.0D &&  weights[j][l] > 0.0D && ! Double.isNaN(coordinates[i][l])  && ! Double.isNaN(coordinates[j][l])){
		                if (mask != null) {
		                    dist[k] += weights[i][l]*Math.abs(coordinates[i][l] - coordinates[j][l]);
		                    calculated=true;
		                }else{ 
		                    dist[k] += weights[i][l]*Math.abs(coordinates[i][l] - coordinates[j][l]);
		                    calculated=true;
		                }
		            }
		        }
		        if ( ! calculated )dist[k] = Double.MAX_VALUE;
		        k++;
			}
		}
		size = row;
		numberOfDist = (((row-1)*row)/2);
     }
	
	Dendrogram getDendrogram() 
	{	    
        Dendrogram dendrogram = new Dendrogram();
        // done[e] becomes 1 once element e is an end of two accepted pairs; it then sits inside
        // the chain and cannot take a third.
        int done[] = new int[size];//クラスタが作られたかの判定	    
        order = new int[size];
        order1 = new int[size-1];
        order2 = new int[size-1];
        work1 = new int[size-1];
        work2 = new int[size-1];
        DendrogramNode dendnodes[];
        double currentHeight = -1.0;
        double distx;
        dendrogram.getDendrogramNode();
        dendnodes = new DendrogramNode[numberOfDist];	    
        int loopNum;
        for (int i=0; i<size-1; i++){//クラスタの数＝Size-1
           loopNum = 0;
           boolean flg;
           do{
             DendrogramNode  node = getMinimum(currentHeight);//最小値を取得 
             loopNum += 1;
             currentHeight = node.getHeight();
             int nodeLeft = node.getLeftInt();
             int nodeRight = node.getRightInt();
             // Both ends must be free and, after the first merge, not already joined through
             // earlier pairs; otherwise the next smallest pair is drawn. More than maxNumLoop
             // rejected picks for one merge end the build with null.
             if(done[nodeLeft] == 0 && done[nodeRight] == 0 && (i == 0 || isConnected(nodeLeft,nodeRight,i) == false)){
               flg = true;
               order1[i] = nodeLeft;
               order2[i] = nodeRight;
               // order[e] > 0 means e already belongs to cluster order[e] (merge index plus one).
               // That child is stored as the negative cluster number, later resolved to
               // dendnodes[number-1], and the end is marked done as this is its second pair.
               if(order[nodeLeft] > 0){
	             node.setLeftInt(-order[nodeLeft]);
	             done[nodeLeft] = 1;
                 if(order[nodeRight] > 0){
                   node.setRightInt(-order[nodeRight]);
                   done[nodeRight] = 1;
                 }
               }
               else if(order[nodeRight] > 0){
                 node.setRightInt(-order[nodeRight]);
                 done[nodeRight] = 1;
               }
               fillOrder(nodeLeft,nodeRight,i);//連結した要素のorder[]にクラスタ番号を記録
               dendnodes[i] = node;
             }
             else{	        	 
               flg = false;         
               if(loopNum > maxNumLoop){ 
           	     return null;
               }
             }
           }while(!flg);              
        }      
        // The first element that is not done has at most one pair, so it is an end of the chain
        // and becomes the leftmost leaf.
        for(int i=0; i<size; i++){//クラスタ化されていない要素を探す
          if(done[i] == 0){
            order[0] = i;//クラスタ化されていない要素  
            break;
          }
        } 
        // Each step finds the unused pair holding the current leaf, takes its other element as the
        // next leaf and gives that node the positions i/(size-1) and (i+1)/(size-1); with 5
        // elements the leaves sit at 0, 0.25, 0.5, 0.75 and 1.
        for(int i=0; i<size-1; i++){
          int j = 0;         
          do{
            if(order[i] == order1[j]){            
               order[i+1] = order2[j]; 
               dendnodes[j].setLeft((double)i/(size-1));      
               dendnodes[j].setRight((double)(i+1)/(size-1)); 
               order2[j] = order1[j] = -1;
               break;            
            }            
            else if(order[i] == order2[j]){              
              order[i+1] = order1[j];
              dendnodes[j].setLeft((double)(i+1)/(size-1));
              dendnodes[j].setRight((double)i/(size-1));
              order2[j] = order1[j] = -1;              
              break;
            }
            else j++;
          }while(j < size -1);
        }
        
        double yScale = 0;
        // Heights are divided by the last finite merge height, so the highest real merge reaches
        // 1, while merges of pairs with no common column stay infinite.
        for (int i=0; i<size-1; i++) {
            distx = dendnodes[size-2-i].getHeight();
            if ( !Double.isInfinite(distx)  && ! Double.isNaN(distx)  && distx < Double.MAX_VALUE) {
                yScale = distx;
                break;
            }
        } 
        for (int i=0; i<size-1; i++) {
            distx =  dendnodes[i].getHeight();
            distx = distx/yScale;
            dendnodes[i].setHeight(distx);
        }  
        // A child cluster always has a lower index than its parent, so its position is already
        // final. The parent's end moves to the middle of the child's two ends and starts at the
        // child's height, while a leaf child starts at 0.
        for (int i=0; i<size-1; i++) {
          if(dendnodes[i].getLeftInt()<0){
            int j = -dendnodes[i].getLeftInt()-1; 
            distx = (dendnodes[j].getRight()+dendnodes[j].getLeft())/2.0;    	
            dendnodes[i].setLeft(distx);
            dendnodes[i].setLeftHeight(dendnodes[j].getHeight());
          }
          else dendnodes[i].setLeftHeight(0.0);
          if(dendnodes[i].getRightInt()<0){
            int j = -dendnodes[i].getRightInt()-1;            
            distx = (dendnodes[j].getRight()+dendnodes[j].getLeft())/2.0;                 
            dendnodes[i].setRight(distx);
            dendnodes[i].setRightHeight(dendnodes[j].getHeight());
          }
          else dendnodes[i].setRightHeight(0.0);
        }
	    dendrogram.setDendrogramNode(dendnodes);
	    dendrogram.setNumber(size-1);
	    dendrogram.setOrder(order,size);
	    return dendrogram;
	}
	
	  DendrogramNode getMinimum(double currentHeight){//Heightが一番小さいクラスタペアを選択  	  
	            
	    int i = getMinimumIndex(currentHeight);//最小値の要素位置を取得
	           
        // The packed index is turned back into a pair by solving the row-offset formula. With size
        // 4 and i = 3, x = 6, the root is sqrt(17) ≈ 4.12, the row is ceil(0.44) = 1 and the
        // column is 1+3-4+1+1 = 2, giving the pair (1,2).
        double x=(size-1.0)*2.0;
        
        int tmp1 = (int)Math.ceil((x-1.0-Math.sqrt((x-1.0)*(x-1.0)-4.0*((i+1.0)*2.0-x)))/2.0);//行番号
       
        int tmp2 = tmp1+i-size*tmp1+(1+tmp1)*tmp1/2+1;//列番号
        
	    DendrogramNode node = new DendrogramNode(tmp2,tmp1,dist[i] -  10000.0);
	    // a picked pair is never accepted again, so it ranks behind every pair, unusable ones too
	    dist[i] = Double.POSITIVE_INFINITY;
	    return node;
	  }
	  
      /**
       * The pick adds 10000, which getMinimum takes off for the height before it makes the pair
       * infinite. MAX_VALUE is made infinite first because MAX_VALUE+10000 rounds back to MAX_VALUE;
       * an infinite entry never beats the infinite starting value again.
       */
      private int getMinimumIndex(double currentHeight){//Distarrayから最小値を持つ要素を選択	
   
        int returnint = 0;
        double returndouble = Double.POSITIVE_INFINITY;
        // NaN entries are never chosen; on ties the lowest index is kept, because only a strictly
        // smaller value replaces the pick.
        for(int i=0; i<numberOfDist; i++){
          if ( ! Double.isNaN(dist[i]) && returndouble > dist[i]){
            returndouble = dist[i];
            returnint = i;
          }
        }
        if (dist[returnint] == Double.MAX_VALUE) dist[returnint] = Double.POSITIVE_INFINITY;
        dist[returnint] = dist[returnint] + 10000.0;
        return returnint;
      }
      
	  /**
	   * Follows the chain from i through copies of the earlier pairs, using each pair once, and
	   * reports whether j is reached. As i is not done, it is a chain end or still alone, so
	   * walking one direction covers its whole chain.
	   */
	  boolean isConnected(int i, int j,  int NumberReduced){//排反のチェック
	    int tmp = i;
	    for(int k=0; k<NumberReduced; k++){
	      work1[k] = order1[k];
	      work2[k] = order2[k];
	    }
	    for(int k =0; k<NumberReduced; k++){
	      int l = 0;
	      do{
	        if(tmp == work1[l]){
	          tmp = work2[l];
              work2[l] = work1[l] = -1;
	          break;
	        }
	        else if(tmp == work2[l]){
	          tmp = work1[l];
	          work2[l] = work1[l] = -1;
	          break;
	        }
	        else l++;
	      }while(l < NumberReduced);
          if(tmp == j) return true;
        }
	    return false;
	  }
	  
	  void fillOrder(int i,int j, int NumberReduced){
	    int tmp;
	    for(int k=0; k<NumberReduced; k++){
	      work1[k] = order1[k];
	      work2[k] = order2[k];
	    }
	    tmp = i;
	    // Both new members and every element reachable from either through earlier pairs get
	    // cluster number NumberReduced+1, so order always names the newest cluster holding each
	    // element.
	    order[i] = order[j] = NumberReduced+1;
	    for(int k=0; k<NumberReduced; k++){
	      int l = 0;    
          do{
	        if(tmp == work1[l]){
	          tmp = work2[l];
	          work2[l] = work1[l] = -1;
	          order[tmp] = NumberReduced+1;
	          break;
	        }
	        else if(tmp == work2[l]){
	          tmp = work1[l];
	          work2[l] = work1[l] = -1;
	          order[tmp] = NumberReduced+1;
	          break;
	        }
	        else l++;
	      }while(l < NumberReduced);
	    }
	    tmp = j;
	    for(int k=0; k<NumberReduced; k++){
	      int l = 0;
          do{
            if(tmp == work1[l]){
              tmp = work2[l];
              work1[l] = work2[l] = -1;
              order[tmp] = NumberReduced+1;
              break;
            }
            else if(tmp == work2[l]){
              tmp = work1[l];
              work1[l] = work2[l] = -1;
              order[tmp] = NumberReduced+1;
              break;
        	}
        	else l++;
          }while(l < NumberReduced);
	    }	
	  }
	  
	  int[] getOrder(int dist1[], int dist2[]){
	    return (new int[4]);
	  }
      public int getSize(){
        return size;
      }
      double[] getDist(){
    	return dist;
      }

}
