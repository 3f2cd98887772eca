package TAD;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import javax.swing.JComponent;

/**
 * Paints the wefts: one polyline per record through its coordinates on the warps, in warp order.
 * A highlight layer paints only the highlighted records, thicker. It is a painter for
 * PlotRegion, never added as a component.
 */
class WeftLayer extends JComponent {
  private TRAD env;
  private TextilePlot txp;
  private boolean highlight;  // true: the layer of the highlighted records
  private double ax, bx, ay, by;  // PlotRegion's mapping in data units

  WeftLayer(TextilePlot txp, TRAD env, boolean highlight) {
    this.txp = txp;
    this.env = env;
    this.highlight = highlight;
  }

  public void setRegionSize(double ax, double bx, double ay, double by) {
    this.ax = ax;
    this.bx = bx;
    this.ay = ay;
    this.by = by;
  }

  public int getFontSize() {
    return env.getTextilePlotOptions().getFontSize();
  }

  public void Paint(Graphics2D g2) {
    Paint(g2, highlight);
  }

  /**
   * A segment joins neighbouring warps where the record has a positive weight on both. With a
   * single warp each record is a short stroke across it. Coloured wefts take their record's colour
   * from the weft colouring.
   */
  public void Paint(Graphics2D g2, boolean highlight) {
    TextilePlotOptions txpOptions = env.getTextilePlotOptions();
    VisualAnalogue va = txp.getVisualAnalogue();
    boolean[] selected = highlight ? va.getHighlight() : null;
    if (highlight && selected == null) return;
    int[] order = txp.getOrderOfWarps();
    double[][] coords = txp.getParallelCoordinate().getCoordinateMatrix(order);
    double[][] weights = txp.getWeightMatrix(order);
    int numberOfRecords = weights[0].length;
    Color[] colors = va.weftColoring == null ? null : va.weftColoring.getColors();

    // many wefts are drawn fainter so that their density shows
    int alpha = highlight ? 255 : Math.max(40, Math.min(255, (int) (255 * 40.0 / numberOfRecords)));
    Color base = highlight ? txpOptions.getHighlightColor() : txpOptions.getWeftColor();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setStroke(new BasicStroke(highlight ? 3.0f : 1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

    double[] x = new double[order.length];
    for (int p = 0; p < order.length; p++) x[p] = ax + bx * txp.getWarpCoordinate(p);
    double half = getFontSize() / 2.0;

    for (int k = 0; k < numberOfRecords; k++) {
      if (selected != null && !selected[k]) continue;
      // coloured wefts keep their colour, also when highlighted; black and white turns it grey
      Color c = colors != null && colors[k] != null ? colors[k] : base;
      if (txpOptions.bwOnly && c != base) {
        int grey = (int) (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
        c = new Color(grey, grey, grey);
      }
      g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
      if (order.length == 1) {
        if (weights[0][k] <= 0) continue;
        double y = ay + by * coords[0][k];
        g2.draw(new Line2D.Double(x[0] - half, y, x[0] + half, y));
        continue;
      }
      GeneralPath path = new GeneralPath();
      boolean open = false;
      for (int p = 0; p < order.length - 1; p++) {
        if (weights[p][k] > 0 && weights[p + 1][k] > 0) {
          if (!open) path.moveTo(x[p], ay + by * coords[p][k]);
          path.lineTo(x[p + 1], ay + by * coords[p + 1][k]);
          open = true;
        } else {
          open = false;
        }
      }
      g2.draw(path);
    }
  }

  /**
   * The relation's target object, written upwards in the left margin.
   */
  public void paintTarget(Graphics2D g2) {
    if (!env.getTextilePlotOptions().isTarget()) return;
    String target = txp.getRelation().getTargetObject();
    if (target == null || target.equals("")) return;
    int fontSize = getFontSize();
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setFont(new Font(env.getWeftLayerFontName(), Font.BOLD | Font.ITALIC, fontSize));
    g2.setColor(env.getTextilePlotOptions().getTitleColor());
    int w = g2.getFontMetrics().stringWidth(target);
    double cx = fontSize;
    double cy = getHeight() / 2.0;
    g2.rotate(-Math.PI / 2, cx, cy);
    g2.drawString(target, (float) (cx - w / 2.0), (float) cy);
    g2.rotate(Math.PI / 2, cx, cy);
  }
}
