/*
 * Adds a long RGB triple to a double triple component by component, in primitive and boxed forms,
 * optionally scaling the long triple by a weight; a null first triple counts as zeros and the
 * result is a new three-element array.
 */
package TAD;

class RGBUtility {

    // specific to this program
    public static double[] addRGB(double []c1, long [] c2) {
    	double [] retval = new double[3];
    	if(c1==null) c1 = new double[3];
    	retval[0] =c1[0]+c2[0];
    	retval[1] =c1[1]+c2[1];
    	retval[2] =c1[2]+c2[2];  
    	return retval;
    }
    public static Double[] addRGB(Double []c1, long [] c2) {
    	Double [] retval = new Double[3];
    	if(c1==null) c1 = new Double[] {0.0, 0.0, 0.0};
    	retval[0] =c1[0]+c2[0];
    	retval[1] =c1[1]+c2[1];
    	retval[2] =c1[2]+c2[2];  
    	return retval;
    }
    /**
     * With weight 0.5, {1,2,3} plus {10,20,30} gives {6,12,18}.
     */
    public static double[] addRGB(double []c1, long [] c2,double weight) {
    	double [] retval = new double[3];
    	if(c1==null) c1 = new double[3];
    	retval[0] =c1[0]+weight*c2[0];
    	retval[1] =c1[1]+weight*c2[1];
    	retval[2] =c1[2]+weight*c2[2];  
    	return retval;
    }
    public static Double[] addRGB(Double []c1, long [] c2,double weight) {
    	Double [] retval = new Double[3];
    	if(c1==null) c1 = new Double[] {0.0, 0.0, 0.0};
    	retval[0] =c1[0]+weight*c2[0];
    	retval[1] =c1[1]+weight*c2[1];
    	retval[2] =c1[2]+weight*c2[2];  
    	return retval;
    }
}
