package TAD;

import java.awt.Dimension;

import Dendrogram.DendrogramPanel;

/**
 * The textile plot of a visual analogue: its regions (title, dendrogram, plot, missing, warp
 * labels), the x position of each warp, the plot margins and the pixel mapping the regions share.
 */
public class TextilePlot {
  // pixel = ax + bx * x and ay + by * y; written by setXY, read right after by the caller
  public double ax, ay, bx, by;

  private TRAD env;
  private VisualAnalogue va;
  private ParallelCoordinate pc;

  private double[] warpCoordinates;   // per position, in [0,1]; shared with the WarpLayer
  private double plotBottomMargin, plotTopMargin;  // in coordinate units, around the range

  private TitleRegion titleRegion;
  private DendrogramRegion dendrogramRegion = null;
  private DendrogramPanel dendrogramPanel = null;
  private PlotRegion plotRegion;
  private MissingRegion missingRegion = null;
  private MissingNode[] missingNodes = null;
  private WarpLabelRegion warpLabelRegion;

  TextilePlot(VisualAnalogue va, ParallelCoordinate pc, TRAD env) {
    this.va = va;
    this.pc = pc;
    this.env = env;

    int n = va.getOrderOfWarps().length;
    // evenly spaced; a single warp stands in the middle
    warpCoordinates = new double[n];
    for (int i = 0; i < n; i++) warpCoordinates[i] = n == 1 ? 0.5 : (double) i / (n - 1);

    // 5% of the coordinate range below and above it
    double[] range = pc.getCoordinateRange();
    double margin = (range[1] - range[0]) * 0.05;
    plotBottomMargin = range[0] - margin;
    plotTopMargin = range[1] + margin;

    titleRegion = new TitleRegion(pc.getRelation().getTitle(), env);
    // the height TxpPanel lays it out at (its preferred height plus the row's 30 px ipady), given
    // now because TxpPanel measures it before the first layout
    titleRegion.setSize(0, titleRegion.getPreferredSize().height + 30);
    if (va.getDendrogram() != null) dendrogramRegion = new DendrogramRegion(va.getDendrogram(), this, env);
    else if (va.getSingleLinkage() != null) dendrogramPanel = new DendrogramPanel(this, va.getSingleLinkage());
    plotRegion = new PlotRegion(new WarpLayer(this, env), new WeftLayer(this, env, false), this, env);
    setMissingRegion();
    warpLabelRegion = new WarpLabelRegion(this, env);
  }

  /**
   * One node per warp with NAs; the radius grows with the square root of the missing share.
   */
  private void setMissingRegion() {
    int n = va.getNumberOfWarps();
    int numberOfRecords = pc.getRelation().getNumberOfRecords();
    int count = 0;
    for (int p = 0; p < n; p++) if (va.getWarp(p).getNumberOfMissing() > 0) count++;
    if (count == 0) return;
    missingNodes = new MissingNode[count];
    count = 0;
    for (int p = 0; p < n; p++) {
      int numberOfMissing = va.getWarp(p).getNumberOfMissing();
      if (numberOfMissing == 0) continue;
      double r = 0.015 + 0.035 * Math.sqrt((double) numberOfMissing / numberOfRecords);
      missingNodes[count++] = new MissingNode(p, warpCoordinates[p], r);
    }
    missingRegion = new MissingRegion(missingNodes, this, 2 * getOptions().getFontSize(),
        env.getWarpLayerFontName(), env);
  }

  /**
   * x maps [0,1] between the label margins (5 and 2.4 font sizes, as WarpLabelRegion reserves);
   * y maps lo to the bottom and hi to the top of size.
   */
  public void setXY(Dimension size, double lo, double hi) {
    int fontSize = getOptions().getFontSize();
    double left = 5 * fontSize;
    double right = 2.4 * fontSize;
    ax = left;
    bx = size.getWidth() - left - right;
    by = -size.getHeight() / (hi - lo);
    ay = -by * hi;
  }

  /**
   * Upside down the margins trade sizes, so each stays on the same side of the picture.
   */
  public void swapMargin() {
    double[] range = pc.getCoordinateRange();
    double bottom = range[0] - plotBottomMargin;
    double top = plotTopMargin - range[1];
    plotBottomMargin = range[0] - top;
    plotTopMargin = range[1] + bottom;
  }

  public double getPlotBottomMargin() { return plotBottomMargin; }
  public double getPlotTopMargin() { return plotTopMargin; }

  public ParallelCoordinate getParallelCoordinate() { return pc; }
  public Relation getRelation() { return pc.getRelation(); }
  public VisualAnalogue getVisualAnalogue() { return va; }
  public TextilePlotOptions getOptions() { return env.getTextilePlotOptions(); }

  public int getNumberOfDataVectors() { return va.getOrderOfWarps().length; }
  public int[] getOrderOfWarps() { return va.getOrderOfWarps(); }

  public double[] getWarpCoordinates() { return warpCoordinates; }
  public double getWarpCoordinate(int i) { return warpCoordinates[i]; }

  public double[][] getWeightMatrix() { return pc.getWeightMatrix(); }
  public double[][] getWeightMatrix(int[] dvIndex) { return pc.getWeightMatrix(dvIndex); }

  public TitleRegion getTitleRegion() { return titleRegion; }
  public DendrogramRegion getDendrogramRegion() { return dendrogramRegion; }
  public DendrogramPanel getDendrogramPanel() { return dendrogramPanel; }
  public PlotRegion getPlotRegion() { return plotRegion; }
  public MissingRegion getMissingRegion() { return missingRegion; }
  MissingNode[] getMissingNodes() { return missingNodes; }
  public WarpLabelRegion getWarpLabelRegion() { return warpLabelRegion; }

  // also fills the labels the region paints
  public int getWarpLabelRegionHeight() { return warpLabelRegion.getWarpLabelRegionHeight(); }

  public String getWarpLabel(int i) { return va.getWarp(i).getWarpLabel(); }
  public String getWarpShortName(int i) { return va.getWarp(i).getWarpShortName(); }
  public String getWarpUnit(int i) { return va.getWarp(i).getWarpUnit(); }

  // the unit follows the name unless the vector says otherwise
  public String getWarpUfix(int i) {
    String ufix = va.getWarp(i).getWarpUfix();
    return ufix == null ? "postfix" : ufix;
  }

  // stops the blinking timers of the regions
  void remove() {
    titleRegion.blinkTimer.stop();
    warpLabelRegion.timer.stop();
  }
}
