package TAD;

import java.awt.Color;

/**
 * Options of the textile plot: plot mode and level, which regions are shown and in what order,
 * and the colours and font sizes every region and layer reads.
 */
public class TextilePlotOptions {

  // plot modes; each one indexes Relation.parallelCoordinates, and TEXTILEPLOT must be 0
  public static final int TEXTILEPLOT  = 0;  // horizontality criterion
  public static final int sTEXTILEPLOT = 1;  // [0,1] axes with the textile plot's directions
  public static final int NORMALISE    = 2;  // min -> 0, max -> 1
  public static final int ASIS         = 3;  // raw values
  public static final int GIVEN        = 4;  // location and scale given by the data vectors
  public static final int NUM_PLOTMODE = 5;

  // plot levels
  public static final int NOPLOT   = 0;
  public static final int FULLPLOT = 1;
  public static final int NOWEFTS  = 2;

  private TRAD env;

  public int plotMode = TEXTILEPLOT;
  private int plotLevel;
  private boolean weftLayer = true;
  private boolean warpLayer = true;

  // region visibility, named like the region classes
  public boolean TitleRegion = true;
  public boolean DendrogramRegion = true;
  public boolean PlotRegion = true;
  public boolean MissingRegion = true;
  public boolean WarpLabelRegion = true;
  // title, dendrogram, plot, missing, labels; title must stay 0
  public int[] orderOfRegions = {0, 1, 2, 3, 4};

  public boolean longname = true;
  public boolean bwOnly = false;
  private boolean darkBackground = false;
  private boolean target = true;

  // set while a plot is exported
  public boolean bitmapGraphics = false;
  public boolean vectorGraphics = false;

  public Color bordercolor;
  public float glassPaneCompositeAlpha = 0.3f;
  public float missingCompositeAlpha = 0.6f;

  // 1 ID, 2 aux, 3 main, 4 frequency/weight, 5 response
  public Color[] variableModeColor = {
    Color.black, new Color(0, 128, 0), Color.gray, Color.blue, new Color(128, 0, 128), Color.red };

  // row: 0 light background, 1 dark background
  // column: 0 colour, 1 colour & colouring, 2 bw, 3 bw & colouring
  public Color[][] warpLabelColor0 = {
    { new Color(0, 0, 150), new Color(200, 0, 0), Color.black, Color.gray },
    { new Color(150, 200, 255), new Color(255, 120, 100), Color.white, Color.lightGray } };
  public Color[][] warpLabelColor1 = {
    { new Color(0, 100, 0), new Color(200, 0, 0), Color.darkGray, Color.gray },
    { new Color(150, 255, 150), new Color(255, 120, 100), Color.lightGray, Color.gray } };

  private int fontSize;
  private int labelFontSize;

  public TextilePlotOptions(TRAD env) {
    this.env = env;
    plotLevel = env.initialplotLevel;
    bordercolor = env.bordercolor;
    ResetSize(false);
  }

  public int getPlotLevel() { return plotLevel; }
  public void setPlotLevel(int plotLevel) { this.plotLevel = plotLevel; }

  public boolean isWeftLayer() { return weftLayer; }
  public void setWeftLayer(boolean weftLayer) { this.weftLayer = weftLayer; }
  public boolean isWarpLayer() { return warpLayer; }
  public void setWarpLayer(boolean warpLayer) { this.warpLayer = warpLayer; }

  public boolean isLongName() { return longname; }
  public boolean isTarget() { return target; }
  public void setTarget(boolean target) { this.target = target; }

  public boolean isDarkBackground() { return darkBackground; }
  public void setDarkBackground(boolean darkBackground) { this.darkBackground = darkBackground; }

  /**
   * Font sizes follow the program's effective font size; true also lays the plot out again.
   */
  public void ResetSize(boolean redraw) {
    fontSize = (int) (env.effectiveFontSize * 1.2);
    labelFontSize = env.effectiveFontSize;
    if (redraw && env.getTxpPanel() != null) env.getTxpPanel().setPanel();
  }

  public int getFontSize() { return fontSize; }
  public int getLabelFontSize() { return labelFontSize; }

  public Color getBackgroundColor() {
    return darkBackground ? Color.black : Color.white;
  }

  public Color getTitleColor() {
    if (bwOnly) return darkBackground ? Color.white : Color.black;
    return darkBackground ? new Color(255, 230, 150) : new Color(0, 0, 128);
  }

  public Color getDendrogramColor() {
    if (bwOnly) return darkBackground ? Color.lightGray : Color.darkGray;
    return darkBackground ? new Color(255, 200, 0) : new Color(160, 80, 0);
  }

  // default fill of a missing node
  public Color getNodeColor() {
    if (bwOnly) return Color.lightGray;
    return darkBackground ? new Color(120, 120, 200) : new Color(200, 200, 255);
  }

  // "NA" text in the missing region
  public Color getMissingRegionColor() {
    return darkBackground ? Color.white : Color.black;
  }

  public Color getVariateColor(int i) {
    return variableModeColor[i];
  }

  // wefts that are not coloured
  Color getWeftColor() {
    if (bwOnly) return darkBackground ? Color.lightGray : Color.darkGray;
    return darkBackground ? new Color(120, 200, 255) : new Color(40, 80, 200);
  }

  // highlighted wefts and highlighted shares of the warp marks
  Color getHighlightColor() {
    if (bwOnly) return darkBackground ? Color.white : Color.black;
    return darkBackground ? new Color(255, 80, 80) : new Color(230, 0, 0);
  }

  Color getWarpColor() {
    if (bwOnly) return darkBackground ? Color.white : Color.black;
    return darkBackground ? new Color(220, 220, 220) : new Color(60, 60, 60);
  }
}
