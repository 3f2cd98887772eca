/*
 * Holds the geometry of one dendrogram joint: the left and right positions x1 and x2, their
 * heights y1 and y3, and the height y2 of the bar joining them. A second constructor keeps only
 * integer pixel positions and the bar height.
 */
package TAD;

class DendrogramNode {

	private double x1;
	private double x2;
	private double y1;
	private double y2;
	private double y3;

	private int x1int;
	private int x2int;


	DendrogramNode (double x1, double x2, double y1, double y2, double y3) {

		this.x1 = x1;
		this.x2 = x2;
		this.y2 = y2;
		this.y1 = y1;
		this.y3 = y3;
	}
	/**
	 * middle height
	 * @return
	 */
	double getHeight() {
		return y2;
	}
	double getLeft() {
		return x1;
	}

	double getLeftHeight() {
		return y1;
	}

	double getRight() {
		return x2;
	}

	double getRightHeight() {
		return y3;
	}

	void setHeight(double y2) {
		this.y2=y2;
	}
	void setLeft(double x1) {
		this.x1=x1;
	}

	void setLeftHeight(double y1) {
		this.y1=y1;;
	}

	void setRight(double x2) {
		this.x2=x2;
	}

	void setRightHeight(double y3) {
		this.y3=y3;
	}

	// stores only pixel positions
	DendrogramNode (int x1, int x2, double y2) {

		// Nodes built this way keep 0 in the double positions and side heights.
		this.x1int = x1;
		this.x2int = x2;
		this.y2 = y2;
	}
	void setRightInt(int x2) {
		this.x2int=x2;
	}
	void setLeftInt(int x1) {
		this.x1int=x1;
	}
	int getRightInt() {
		return x2int;
	}

	int getLeftInt() {
		return x1int;
	}
}
