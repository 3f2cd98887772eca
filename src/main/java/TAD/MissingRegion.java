package TAD;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.JLayeredPane;

/** Missing values drawn as nodes in a region of the TextilePlot.
 */
class MissingRegion extends JLayeredPane {

  private TRAD env;
  private TextilePlot txp;
  private MissingNode[] nodes;
  private Color[] color;
  private Color defaultColor;

  private String font = "Century Gothic"; // default

  public int height;

  MissingRegion(TRAD env) {
    this.env = env;
  }

  /**
   * txp must be assigned before setWindowSize(), which reads its parallel coordinate range.
   */
  MissingRegion(MissingNode[] nodes, TextilePlot txp, int minHeight, String font, TRAD env) {
    this.env = env;
    this.txp = txp;
    this.nodes = nodes;
    this.font = font;

    setWindowSize(); // get window coord

    setOpaque(false);

    // With no nodes this stays negative infinity; the cast then yields Integer.MIN_VALUE and
    // height falls back to minHeight.
    double nodeWidth = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < nodes.length; i++) {
      nodeWidth = Math.max(nodeWidth, nodes[i].getR());
    }

    // set height correlated to node size
    height = (int) (nodeWidth * 2.5 * env.frame.getHeight() * .7f);
    // A product that truncates to 0 keeps height 0, so minHeight is not applied and the region
    // collapses.
    if (height != 0) {
      height = Math.max(height, minHeight);
    }

    defaultColor = env.getTextilePlotOptions().getNodeColor();
  }

  private int translate = 0;

  public void setTranslate(int translate) {
    this.translate = translate;
  }

  public int getRegionHeight() {
    return height;
  }

  protected void paintComponent(Graphics g) {
    if (nodes == null || nodes.length == 0) return;
    PlotRegion plotRegion = txp.getPlotRegion();
    // Node radii scale with the warp layer height, so the plot region is initialized first if it
    // has not been laid out.
    if (plotRegion.getWarpLayer().getHeight() == 0) {
      plotRegion.init();
    }
    double heightLayer = plotRegion.getWarpLayer().getHeight();

    super.paintComponent(g);

    // Margins are mapped into window coordinates: (margin - way) / wby.
    double of1 = (txp.getPlotBottomMargin() - way) / wby;
    double of2 = (txp.getPlotTopMargin() - way) / wby;

    // fake setProfileSize:
    txp.setXY(getSize(), of1, of2);

    // Linear x mapping: pixel = ndm + x * app = txp.ax + (x - wax) * txp.bx / wbx; with wax 0 and
    // wbx 1, app equals txp.bx.
    double ndm = txp.ax - wax * txp.bx / wbx;
    double app = txp.bx / wbx;

    double ndy = txp.ay - way * txp.by / wby;
    double rfactor = txp.by / wby;

    // display the missing data
    Graphics2D g2 = (Graphics2D) g;

    // Everything below is shifted vertically by translate.
    g2.translate(0, translate);
    g2.setComposite(
      AlphaComposite.getInstance(
        AlphaComposite.SRC_OVER,
        env.getTextilePlotOptions().missingCompositeAlpha
      )
    );

    // in Java2D coordinates
    // Fill each single node with data

    Ellipse2D.Double mark;

    // get node colors, could be null
    color = txp.getVisualAnalogue().getMissingNodeColors();
    for (int i = 0; i < nodes.length; i++) {
      // Circle centered at the mapped x and the vertical middle of this component, radius getR()
      // times the warp layer height.
      mark =
        new Ellipse2D.Double(
          ndm + nodes[i].getX() * app - nodes[i].getR() * heightLayer,
          getHeight() / 2 - nodes[i].getR() * heightLayer,
          2 * nodes[i].getR() * heightLayer,
          2 * nodes[i].getR() * heightLayer
        );
      Color color = defaultColor;
      // The color array, when present, is indexed like nodes and must be at least as long; null
      // entries fall back to the default node color.
      if (this.color != null && this.color[i] != null) {
        color = this.color[i];
      }
      g2.setPaint(color);
      g2.fill(mark);
      g2.setPaint(Color.gray);
      g2.draw(mark);
    }

    // Set the rest of the graphics attributes
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    g2.setFont(new Font(font, Font.PLAIN, env.getTextilePlotOptions().getFontSize()));
    g2.setPaint(env.getTextilePlotOptions().getMissingRegionColor());
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

    // Draw NA in the middle of each node
    for (int i = 0; i < nodes.length; i++) {
      // Centered horizontally on the node; half the font size lowers the baseline to roughly
      // center the text vertically.
      g2.drawString(
        "NA",
        (float) (ndm + nodes[i].getX() * app) - g2.getFontMetrics().stringWidth("NA") / 2,
        (float) (getHeight() / 2) + txp.getOptions().getFontSize() / 2
      );
    }
    g2.setPaint(Color.BLACK);
  }

  // offset and range of the window coordinates
  double wax, wbx;
  double way, wby;

  // single missing data as nodes
  public void setWindowSizeOld() {
    wax = 0.0; // old untransformed plot region
    wbx = 1.0;
    way = 0.0;
    wby = 1.0;
  }

  // set window plot sizes
  public void setWindowSize(double wax, double wbx, double way, double wby) {
    this.wax = wax;
    this.wbx = wbx;
    this.way = way;
    this.wby = wby;
  }

  // use parallel coord
  public void setWindowSize() {
    // Example: a range of [-1, 3] gives way -1 and wby 4, so a margin of 0.5 maps to 0.375; a
    // zero-width range makes wby 0.
    wax = 0.0; // old untransformed plot region
    wbx = 1.0;
    // y is set ParallelCoordinates
    double[] cr = txp.getParallelCoordinate().getCoordinateRange();
    double r = cr[1] - cr[0];
    way = cr[0];
    wby = r;
  }
}
