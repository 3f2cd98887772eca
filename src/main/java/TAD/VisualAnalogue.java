package TAD;

import java.awt.Color;

import Dendrogram.SingleLinkage;

/**
 * The visual analogue of a parallel coordinate: the order of the warps, one Warp per position,
 * the weft colouring, the clustering and the textile plot that draws them. A child analogue holds
 * the highlighted records while there are any.
 */
public class VisualAnalogue {
  private TRAD env;
  private Utility util;
  private ParallelCoordinate pc;
  private Relation rel;
  private boolean isPublic;

  public WeftColoring weftColoring;

  private int[] orderOfWarps;          // orderOfWarps[position] = main vector index
  private Warp[] warps;                // per position
  private TextilePlot[] textilePlots;  // only index 0 is used
  private VisualAnalogue[] children = new VisualAnalogue[1];  // [0]: the highlighted subset
  private boolean[] highlight = null;  // per record, null = nothing highlighted
  private VisualAnalogue parent = null;  // set only in a child

  private Dendrogram dendrogram = null;
  private SingleLinkage singleLinkage = null;

  /**
   * The order comes from the parallel coordinate's type of order. dv, if given, colours the
   * wefts.
   */
  VisualAnalogue(ParallelCoordinate pc, TRAD env, boolean isPublic, WeftColoring wc, DataVector dv) {
    this.pc = pc;
    this.env = env;
    this.isPublic = isPublic;
    rel = pc.getRelation();
    util = env.util;
    orderOfWarps = makeOrder(pc.getTypeOfOrder());
    // a clustering that failed leaves no plot; ParallelCoordinate then keeps the old one
    if (orderOfWarps == null) return;
    build(wc, dv);
  }

  VisualAnalogue(ParallelCoordinate pc, int[] dvIndex, TRAD env, boolean isPublic, WeftColoring wc) {
    this.pc = pc;
    this.env = env;
    this.isPublic = isPublic;
    rel = pc.getRelation();
    util = env.util;
    orderOfWarps = dvIndex.clone();
    build(wc, null);
  }

  // the highlighted subset of parent; it shares the parent's warps and order
  private VisualAnalogue(VisualAnalogue parent, boolean[] highlight) {
    this.parent = parent;
    env = parent.env;
    util = parent.util;
    pc = parent.pc;
    rel = parent.rel;
    orderOfWarps = parent.orderOfWarps;
    warps = parent.warps;
    weftColoring = parent.weftColoring;
    this.highlight = highlight;
  }

  /**
   * A fresh (public) build, or one without a colouring to take over, starts a new weft colouring.
   */
  private void build(WeftColoring wc, DataVector dv) {
    if (isPublic || wc == null) {
      weftColoring = new WeftColoring(env, this);
      if (dv != null) weftColoring.set(dv, false);
    } else {
      weftColoring = wc;
    }
    setWarps();
    textilePlots = new TextilePlot[] { new TextilePlot(this, pc, env) };
  }

  /**
   * DEFAULT_ORDER keeps the vectors as stored, VRIANCE_ORDER puts the largest variance first,
   * CLUSTERING_ORDER takes the leaf order of the clustering of the warps.
   */
  private int[] makeOrder(int typeOfOrder) {
    int n = rel.getNumberOfMainVectors();
    int[] order = new int[n];
    for (int i = 0; i < n; i++) order[i] = i;
    if (typeOfOrder == ParallelCoordinate.VRIANCE_ORDER) {
      double[] v = pc.getVariances();
      // insertion sort, descending and stable
      for (int i = 1; i < n; i++) {
        int o = order[i];
        int j = i - 1;
        while (j >= 0 && v[order[j]] < v[o]) {
          order[j + 1] = order[j];
          j--;
        }
        order[j + 1] = o;
      }
    } else if (typeOfOrder == ParallelCoordinate.CLUSTERING_ORDER) {
      if (n < 2) return null;
      DistanceMatrix2 distanceMatrix = new DistanceMatrix2(env, pc.getCoordinateMatrix(order),
          pc.getWeightMatrix(), rel.getNumberOfRecords(), n, null);
      dendrogram = distanceMatrix.getDendrogram();
      if (dendrogram != null) return dendrogram.getOrder().clone();
      // SingleLinkage reads the parallel coordinate through env, so it serves only a rebuild
      if (env.getParallelCoordinate() != pc) return null;
      singleLinkage = new SingleLinkage(env);
      // its order is item -> position
      int[] position = singleLinkage.getOrder();
      for (int i = 0; i < n; i++) order[position[i]] = i;
    }
    return order;
  }

  /**
   * One Warp per position. The user's label colours come from the relation; a warp whose vector
   * colours the wefts is marked; with a highlight, the levels holding highlighted records get the
   * highlight colour.
   */
  public void setWarps() {
    TextilePlotOptions txpOptions = env.getTextilePlotOptions();
    String[] columnColors = null;
    if (!rel.getCurrentRelation().getAttribute("ColumnColors").equals("")) columnColors = rel.getColumnColors();
    DataVector colorDv = weftColoring == null ? null : weftColoring.getColorDv();
    Warp[] old = warps;
    warps = new Warp[orderOfWarps.length];
    for (int p = 0; p < orderOfWarps.length; p++) {
      int i = orderOfWarps[p];
      DataVector dv = rel.getMainVector(i);
      // levels of a categorical vector with their frequencies
      MarkTable markTable = dv.isNumeric() ? null : dv.getMarkTable();
      warps[p] = new Warp(dv, markTable, pc.coordinateVector(i), dv.getNumberOfMissing(),
          dv.getNaFreq(), pc.downAxis[i], env);
      warps[p].setDefaultLabelColor(dv.getVariableType() == DataVector.RESPONSE ? 1 : 0);
      if (columnColors != null && i < columnColors.length && !columnColors[i].equals(""))
        warps[p].setUserDefinedLabelColor(util.getColor(columnColors[i]));
      if (old != null && old[p] != null) warps[p].setSelected(old[p].isSelected());
      warps[p].setColoring(dv == colorDv);
      if (highlight != null && markTable != null) {
        double[] hlFreq = dv.getMarkTable(highlight).getFrequency();
        Color[] nodeColor = new Color[hlFreq.length];
        for (int l = 0; l < hlFreq.length; l++)
          if (hlFreq[l] > 0) nodeColor[l] = txpOptions.getHighlightColor();
        warps[p].setNodeColor(nodeColor);
      }
    }
  }

  public TextilePlot getTextilePlot(int i) {
    if (textilePlots == null) return null;
    return textilePlots[i];
  }

  public ParallelCoordinate getParallelCoordinate() { return pc; }

  public Warp getWarp(int position) {
    if (warps == null) return null;
    return warps[position];
  }

  public int getNumberOfWarps() {
    if (warps == null) return 0;
    return warps.length;
  }

  public int[] getOrderOfWarps() { return orderOfWarps; }

  public String getDvId(int position) {
    return warps[position].getDataVecorId();
  }

  public Dendrogram getDendrogram() { return dendrogram; }
  public SingleLinkage getSingleLinkage() { return singleLinkage; }

  public boolean[] getHighlight() { return highlight; }

  public VisualAnalogue getChild(int i) { return children[i]; }

  /**
   * null, or a mask without any record, clears the highlight. Otherwise the child analogue holds
   * the highlighted records and the plot region gets a layer that draws their wefts.
   */
  public void setHighlight(boolean[] ids) {
    PlotRegion plotRegion = textilePlots[0].getPlotRegion();
    if (ids == null || !util.any(ids)) {
      highlight = null;
      children[0] = null;
      plotRegion.removeWeftLayerHighlight();
      return;
    }
    highlight = ids.clone();
    children[0] = new VisualAnalogue(this, highlight);
    plotRegion.setWeftLayerHighlight(new WeftLayer(textilePlots[0], env, true));
  }

  /**
   * The number of weft segments drawn: a record adds one between neighbouring warps where both
   * weights are positive, or one mark when there is a single warp. A child counts only its
   * highlighted records.
   */
  public int getTotalNumberOfLints() {
    double[][] weights = pc.getWeightMatrix();
    if (weights.length == 0) return 0;
    int n = 0;
    for (int k = 0; k < weights[0].length; k++) {
      if (parent != null && !highlight[k]) continue;
      if (orderOfWarps.length == 1) {
        if (weights[orderOfWarps[0]][k] > 0) n++;
        continue;
      }
      for (int p = 0; p < orderOfWarps.length - 1; p++)
        if (weights[orderOfWarps[p]][k] > 0 && weights[orderOfWarps[p + 1]][k] > 0) n++;
    }
    return n;
  }

  /**
   * Parallel to the plot's missing nodes: the highlight colour where highlighted records are NA,
   * else null (the default node colour).
   */
  public Color[] getMissingNodeColors() {
    MissingNode[] nodes = textilePlots[0].getMissingNodes();
    if (nodes == null || highlight == null) return null;
    Color[] colors = new Color[nodes.length];
    for (int j = 0; j < nodes.length; j++) {
      if (warps[nodes[j].getWarp()].getDataVector().getNumberOfMissing(highlight) > 0)
        colors[j] = env.getTextilePlotOptions().getHighlightColor();
    }
    return colors;
  }

  /**
   * Drops what the analogue holds; a second call does nothing more.
   */
  public void remove() {
    if (textilePlots != null && textilePlots[0] != null) textilePlots[0].remove();
    children[0] = null;
    highlight = null;
    warps = null;
    dendrogram = null;
    singleLinkage = null;
  }
}
