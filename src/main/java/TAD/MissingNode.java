package TAD;

/**
 * One node of the missing region: the NAs of one warp, drawn at the warp's x with a radius that
 * grows with the share of missing records.
 */
class MissingNode {
  private int warp;   // warp position
  private double x;   // warp coordinate in [0,1]
  private double r;   // radius as a fraction of the warp layer height

  MissingNode(int warp, double x, double r) {
    this.warp = warp;
    this.x = x;
    this.r = r;
  }

  int getWarp() { return warp; }
  public double getX() { return x; }
  public double getR() { return r; }
}
