/*
 * Computes single-linkage clustering of the rows of a ParallelCoordinate's coordinate matrix,
 * using its weight matrix, and runs the whole computation in the constructor. slink1 builds a
 * pointer representation: for each point, pi names a later point it joins and lambda the height of
 * that join. slink2 moves both arrays to 1-based indexes, threads tau through the points in
 * ascending height, and then rewrites tau into a leaf sequence. From that sequence it fills order
 * with each point's leaf position and nu with the heights. nu shares its array with slink1's
 * scratch work, so getHeight is meaningful only after slink2 has run.
 */
package Dendrogram;

import TAD.ParallelCoordinate;
import TAD.TRAD;

public class SingleLinkage {
    TRAD env;
    ParallelCoordinate pc;


    //input
    double[][] weight;
    double[][] coords;
    /**
     * Number of points, one per weight row; pi, lambda, work and tau get size+1 slots because
     * slink2 shifts them to 1-based indexes.
     */
    int size;
    int n; //number of coordinates per point
    //output
    int[] pi;
    double[] lambda;
    /**
     * Scratch distances from the current point in slink1; nu is the same array, so slink2 writes
     * the final heights over it.
     */
    double[] work;
    double[] nu;
    /**
     * order[p] is the 0-based position of point p in the leaf sequence.
     */
    int[] order;
    /**
     * Link array of slink2: first a ring sorted by height, then the 1-based leaf sequence.
     */
    int[] tau;


    public SingleLinkage(TRAD env){
        this.env = env;
        pc = env.getParallelCoordinate();
        weight = pc.getWeightMatrix();
        coords = pc.coordinateVectors();
        size = weight.length;
        n = weight[0].length;

        pi = new int[size+1];
        lambda = new double[size+1];
        work = new double[size+1];
        nu = work;
        tau = new int[size+1];
        order = new int[size];
        for (int i=0;i<size;i++){
            order[i] = i;
        }

        // slink2 reads the pi and lambda that slink1 leaves. Every -1 return comes before order is
        // written, so on error order keeps the identity sequence 0..size-1.
        slink1();
        int ierr = slink2();
        if (ierr != 0){
            System.err.println("error in SingleLink");
        }
    }


    public int[] getOrder(){
        return order;
    }
    public double[] getHeight(){
        return nu;
    }



    public void slink1() {
        //as part of the calculation, we obtain in the vectors pi and lambda
        //a representation of the input data as a linked list. we finally
        //represent sort - order (in tau) and the cluster "heights" (in nu)
        //by going through the elements of this list.


        for(int p=0;p<size;p++) {
            pi[p] = p;
            // MAX_VALUE marks a height not yet set.
            lambda[p] = Double.MAX_VALUE;
            for (int q=0;q<p;q++) {
                // work[q] starts as the distance from the new point p to each earlier point q.
                work[q] = dist(q,p);
            }
            for (int q=0;q<p;q++) {
                int j = pi[q];
                double m;
                // If q's height is below its distance to p, q keeps its pointer and m carries that
                // distance on to q's pointer j. Otherwise p becomes q's pointer at the smaller
                // distance, and q's old height is carried on to j instead.
                if (lambda[q] < work[q]) {
                    m = work[q];
                }    else {
                    m = lambda[q];
                    pi[q] = p;
                    lambda[q] = work[q];
                }
                if ( work[j] > m ) {
                    work[j] = m;
                }

            }
            for (int q=0; q<p;q++){
                // A point whose height is not below its pointer's height is redirected to p, so a
                // height stays below that of the point it points to.
                if (lambda[q] >= lambda[pi[q]]){
                    pi[q] = p;
                }
            }
        }
    }

    int slink2() {
        int j=0;
        //sort the lambda values into increasing order

        int k=size;
        // Shifts pi and lambda up one slot and adds 1 to each pointer, giving indexes 1..size.
        // Slot 0 is not read again, and tau treats 0 as an invalid link.
        for(int i=k;i>0;i--) {
            pi[i] = pi[i-1]+1;
            lambda[i] = lambda[i-1];
        }
        int nn = size;

        // Point nn is the ring's sentinel. Its lambda stays MAX_VALUE because slink1 never lowers
        // the last point's height, so the ring always closes back at nn.
        tau[nn] = nn;
        int c = 0;
        for(int r=2;r<nn+1;r++) {
            // Inserts points nn-1 down to 1 into the ring in ascending lambda order, after any
            // points of equal height.
            double beta = lambda[nn+1-r];
            j = nn;
            k = tau[j];
            c = 0;
            while (beta>=lambda[k]) {
                j = k;
                k = tau[j];
                // A height equal to MAX_VALUE is not below any ring entry, the sentinel included,
                // so the walk would circle forever. The counter c stops it after more than nn
                // steps with -1.
                if (c++>nn){
                    return -1;
                }
            }
            tau[j] = nn+1-r;
            tau[nn+1-r] = k;
        }
        // Visits points in ascending height from the ring's first entry, joining each point cur to
        // its pointer l. A positive tau is the next point in height order, while a negative entry
        // -m says that link now sits on point m.
        k = tau[nn];
        c = 0;
        while (true){
            int cur = k;
            int l = pi[cur];
            if (tau[cur] == 0){
                return -1;
            }
            if (tau[cur] > 0) {//(35)
                k = tau[cur];
                if (tau[l] == 0){
                    return -1;
                }
                if (tau[l] > 0) {//(36)
                    tau[cur] = tau[l];
                    tau[l] = -cur;
                }else {//(37)
                    int m = -tau[l];
                    tau[cur] = tau[m];
                    tau[l] = -cur;
                    pi[cur] = m;
                }

            } else {
                int m = -tau[cur];
                k = tau[m];
                if (tau[l] == 0){
                    return -1;
                }

                if ( tau[l] > 0 ) {//(38)
                    tau[m] = tau[l];
                    tau[l] = -m;
                }else {//(39)
                    pi[cur] = -tau[l];
                    tau[l] = -m;
                    tau[m] = tau[pi[cur]];
                }

            }
            // The walk ends when the next link is the sentinel nn. A link past nn, a zero link or
            // too many passes returns -1.
            if (k>nn){
                return -1;
            }
            if (k>=nn){
                break;
            }
            if (c++>nn){
                return -1;
            }
        }

        // The sentinel's negative entry names the first leaf; following pi from it writes the
        // 1-based leaf sequence into tau[1..nn].
        j = -tau[nn];
        for(int i=1;i<nn+1;i++) {
            tau[i] = j;
            j = pi[j];
        }
        for(int i=1;i<nn+1;i++) {
            k = tau[i];
            pi[i] = k;
            nu[i-1] = lambda[k];
        }
        for(int i=1;i<nn+1;i++) {
            j = pi[i];
            // Inverts the sequence to 0-based positions: for the sequence 3,1,2, order becomes
            // {1,2,0}, since point 2 (index 2) is first.
            order[j-1] = i-1;
        }

        return 0;
    }


    /**
     * Weighted mean absolute difference over every column (one per record), using only columns where
     * both weights are positive and neither value is NaN. Differences of 2 and 4 with weights 1 and 0.5
     * give (2+2)/2 = 2. With no usable column the result is MAX_VALUE.
     */
    double dist(int i,int j){
        double sum =0;
        int count = 0;
        for (int k=0;k<n;k++){
            if (weight[i][k]>0 && weight[j][k]>0 && !Double.isNaN(coords[i][k]) && !Double.isNaN(coords[j][k])){
                sum = sum + weight[i][k]*Math.abs(coords[i][k]-coords[j][k]);
                count++;
            }
        }
        if (count==0){
            // Equal to slink1's unset height, so a pair with no usable column never joins below a
            // real distance.
            return Double.MAX_VALUE;
        }else{
            return sum/count;
        }
    }

    /**
     * Prints the first size entries of pi and lambda to standard output as comma-separated lists.
     */
    void printout1(){
        System.out.println("pi");
        for (int i=0;i<size;i++){
            System.out.print(pi[i]+",");
        }
        System.out.println("\nlambda");

        for (int i=0;i<size;i++){
            System.out.print(lambda[i]+",");
        }
    }

    void printout2(){
        System.out.println("\norder");
        for (int i=0;i<size;i++){
            System.out.print(order[i]+",");
        }
        System.out.println("\nnu");
        for (int i=0;i<size;i++){
            System.out.print(nu[i]+",");
        }
    }



}
