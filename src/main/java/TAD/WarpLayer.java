package TAD;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import javax.swing.JComponent;

/**
 * Paints the warps: an axis over the coordinates each vector takes, with the smallest and largest
 * value at its ends for a numeric vector, and one node per level of a categorical vector, as wide
 * as the level is frequent. It is a painter for PlotRegion, never added as a component.
 */
class WarpLayer extends JComponent {
  private TRAD env;
  private TextilePlot txp;
  private double ax, bx, ay, by;  // PlotRegion's mapping in data units

  WarpLayer(TextilePlot txp, TRAD env) {
    this.txp = txp;
    this.env = env;
  }

  public void setRegionSize(double ax, double bx, double ay, double by) {
    this.ax = ax;
    this.bx = bx;
    this.ay = ay;
    this.by = by;
  }

  /**
   * Moves the warp at position pos to the pixel x while it is dragged.
   */
  public void setWarpCoordinate(int pos, int pixelX) {
    txp.getWarpCoordinates()[pos] = (pixelX - ax) / bx;
  }

  /**
   * The position of the warp nearest to the pixel x.
   */
  public int getNeighbor(int pixelX) {
    double[] warpCoordinates = txp.getWarpCoordinates();
    int nearest = 0;
    for (int p = 1; p < warpCoordinates.length; p++) {
      if (Math.abs(ax + bx * warpCoordinates[p] - pixelX) < Math.abs(ax + bx * warpCoordinates[nearest] - pixelX))
        nearest = p;
    }
    return nearest;
  }

  public void Paint(Graphics2D g2) {
    TextilePlotOptions txpOptions = env.getTextilePlotOptions();
    VisualAnalogue va = txp.getVisualAnalogue();
    ParallelCoordinate pc = txp.getParallelCoordinate();
    int[] order = txp.getOrderOfWarps();
    double[][] weights = pc.getWeightMatrix();
    int fontSize = txpOptions.getFontSize();
    Font font = new Font(env.getWarpLayerFontName(), Font.PLAIN, (int) (fontSize * 0.8));
    g2.setFont(font);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    Color warpColor = txpOptions.getWarpColor();
    Color nodeColor = txpOptions.getNodeColor();
    // nodes of the most frequent level are as wide as a quarter of the warp spacing
    double maxWidth = order.length > 1 ? Math.abs(bx) / (order.length - 1) / 4 : Math.abs(bx) / 8;
    maxWidth = Math.max(4, Math.min(maxWidth, 2 * fontSize));
    double nodeHeight = Math.max(4, fontSize * 0.6);

    for (int p = 0; p < order.length; p++) {
      Warp warp = va.getWarp(p);
      if (warp == null) return;
      int i = order[p];
      DataVector dv = warp.getDataVector();
      double x = ax + bx * txp.getWarpCoordinate(p);

      double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
      double[] c = warp.getCoordinate();
      for (int k = 0; k < c.length; k++) {
        if (weights[i][k] <= 0) continue;
        min = Math.min(min, c[k]);
        max = Math.max(max, c[k]);
      }
      if (min > max) continue;  // no valid record

      g2.setColor(warp.isSelected() ? txpOptions.getHighlightColor() : warpColor);
      g2.setStroke(new BasicStroke(warp.isSelected() ? 2.5f : 1.5f));
      g2.draw(new Line2D.Double(x, ay + by * min, x, ay + by * max));

      if (dv.isNumeric()) {
        // the ends carry the smallest and largest value, at their own coordinates
        double[] ls = pc.getLocationAndScale()[i];
        boolean left = p > 0 && p == order.length - 1;
        drawValue(g2, dv, dv.getBodyMin(), x, ay + by * (ls[0] + dv.getBodyMin() * ls[1]), left);
        drawValue(g2, dv, dv.getBodyMax(), x, ay + by * (ls[0] + dv.getBodyMax() * ls[1]), left);
        continue;
      }

      double[] frequency = warp.getFrequency();
      if (frequency == null) continue;
      double maxFrequency = warp.getMaxFrequency();
      double[] marks = pc.getMarkCoordinates()[i];
      String[] codes = dv.getCode();
      Color[] nodeColors = warp.getNodeColor();
      for (int l = 0; l < frequency.length; l++) {
        if (frequency[l] <= 0) continue;
        double w = maxWidth * frequency[l] / maxFrequency;
        double y = ay + by * marks[l];
        Rectangle2D.Double node = new Rectangle2D.Double(x - w, y - nodeHeight / 2, 2 * w, nodeHeight);
        g2.setColor(nodeColors != null && nodeColors[l] != null ? nodeColors[l] : nodeColor);
        g2.fill(node);
        g2.setColor(warpColor);
        g2.setStroke(new BasicStroke(1.0f));
        g2.draw(node);
        // right of the node, but left of it on the last warp, which has the narrower margin
        if (codes != null && l < codes.length) {
          float left = (float) (x + w + 3);
          if (p > 0 && p == order.length - 1) left = (float) (x - w - 3 - g2.getFontMetrics().stringWidth(codes[l]));
          g2.drawString(codes[l], left, (float) (y + fontSize * 0.3));
        }
      }
    }
  }

  // a short tick with the value beside it, left of the warp on the last one
  private void drawValue(Graphics2D g2, DataVector dv, double v, double x, double y, boolean left) {
    g2.setStroke(new BasicStroke(1.5f));
    g2.draw(new Line2D.Double(x - 3, y, x + 3, y));
    String label;
    if (dv.getDataType() == DataVector.TIME) label = dv.getTimeLabel((long) v);
    else if (dv.getDataType() == DataVector.ELAPSED_TIME) label = dv.getETimeLabel((long) v);
    else label = new DecimalFormat("0.###").format(v);
    float lx = left ? (float) (x - 5 - g2.getFontMetrics().stringWidth(label)) : (float) (x + 5);
    g2.drawString(label, lx, (float) (y + g2.getFont().getSize() * 0.35));
  }
}
