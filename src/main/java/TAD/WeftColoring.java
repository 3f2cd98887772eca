package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * Colours the wefts by the values of one data vector: a clicked warp, a vector given by id, or the
 * group numbers of a Shift+drag colouring. One colour per record is kept for the weft layer, and a
 * legend lists the colours with their values.
 */
public class WeftColoring {

  private TRAD env;

  public MyJDialog legend = null;
  private MyJDialog colorDialog = null;
  private Timer timer;

  /**
   * The vector in use, null while the wefts are not coloured.
   */
  private DataVector colorDv = null;
  /**
   * true when colorDv holds Shift+drag group numbers rather than a vector of the relation.
   */
  private boolean manual = false;
  /**
   * One colour per record, null for a record without a value; the array is null while the wefts
   * are not coloured.
   */
  private Color[] colors = null;
  // legend rows: colour and text of each level, value or step
  private Color[] legendColors;
  private String[] legendLabels;

  static final String[] colorSchemes = {"blue - red", "rainbow", "gray"};

  // Lab end points of the "blue - red" scheme: pure blue and pure red.
  private static final double[] BLUE = {32.3, 79.2, -107.9};
  private static final double[] RED = {53.2, 80.1, 67.2};

  /**
   * The colours depend on the records only, not on va, so a rebuilt analogue may take this
   * colouring over.
   */
  public WeftColoring(TRAD env, VisualAnalogue va) {
    this.env = env;
  }

  public DataVector getColorDv() {
    return colorDv;
  }

  /**
   * The colour of each record, indexed like the wefts; null while the wefts are not coloured.
   */
  public Color[] getColors() {
    return colors;
  }

  public MyJDialog getLegend() {
    return legend;
  }

  /**
   * Colours the wefts by dv. Categorical vectors take one colour per level, numeric ones a colour
   * along the scheme from the smallest to the largest value. show redraws the plot and shows the
   * legend.
   */
  public void set(DataVector dv, boolean show) {
    colorDv = dv;
    manual = false;
    double[] body = dv.getBody();
    String[] codes = dv.isNumeric() ? null : dv.getCode();
    colors = new Color[body.length];
    if (codes != null) {
      // levels are 1..k; a level takes its place among all k levels
      boolean[] present = new boolean[codes.length];
      for (int i = 0; i < body.length; i++) {
        if (dv.getWeight(i) > 0 && body[i] > 0) {
          int j = (int) body[i] - 1;
          colors[i] = getColor(codes.length < 2 ? 0 : j / (double) (codes.length - 1));
          present[j] = true;
        }
      }
      int n = 0;
      for (int j = 0; j < present.length; j++) if (present[j]) n++;
      legendColors = new Color[n];
      legendLabels = new String[n];
      n = 0;
      for (int j = 0; j < present.length; j++) {
        if (!present[j]) continue;
        legendColors[n] = getColor(codes.length < 2 ? 0 : j / (double) (codes.length - 1));
        legendLabels[n++] = codes[j];
      }
    } else {
      TreeSet<Double> values = new TreeSet<Double>();
      for (int i = 0; i < body.length; i++) {
        if (dv.getWeight(i) > 0) values.add(body[i]);
      }
      if (values.isEmpty()) {
        legendColors = new Color[0];
        legendLabels = new String[0];
        show(show);
        return;
      }
      double min = values.first();
      double range = values.last() - min;
      for (int i = 0; i < body.length; i++) {
        if (dv.getWeight(i) > 0) colors[i] = getColor(range == 0 ? 0 : (body[i] - min) / range);
      }
      // Every distinct value has a row, or maxColorLegend evenly spaced steps when there are more.
      int n = Math.min(values.size(), Math.max(env.maxColorLegend, 2));
      double[] v = new double[n];
      if (n == values.size()) {
        int k = 0;
        for (double d : values) v[k++] = d;
      } else {
        for (int k = 0; k < n; k++) v[k] = min + range * k / (n - 1);
      }
      legendColors = new Color[n];
      legendLabels = new String[n];
      for (int k = 0; k < n; k++) {
        legendColors[k] = getColor(range == 0 ? 0 : (v[k] - min) / range);
        legendLabels[k] = valueLabel(dv, v[k]);
      }
    }
    show(show);
  }

  /**
   * Colours the wefts by the vector of the current relation with that id.
   */
  public void set(String dvId) {
    DataVector dv = env.getRelation().getDvById(dvId);
    if (dv == null) return;
    reset(false);
    set(dv, true);
  }

  /**
   * Colours the wefts by the group numbers of a Shift+drag colouring. Records of no group (weight
   * 0) keep the default colour.
   */
  public void doMIdentifiedWefts(DataVector dv) {
    colorDv = dv;
    manual = true;
    double[] body = dv.getBody();
    TreeSet<Double> groups = new TreeSet<Double>();
    for (int i = 0; i < body.length; i++) {
      if (dv.getWeight(i) > 0) groups.add(body[i]);
    }
    Double[] g = groups.toArray(new Double[0]);
    legendColors = new Color[g.length];
    legendLabels = new String[g.length];
    for (int k = 0; k < g.length; k++) {
      legendColors[k] = getColor(g.length < 2 ? 0 : k / (double) (g.length - 1));
      legendLabels[k] = String.valueOf(g[k].intValue());
    }
    colors = new Color[body.length];
    for (int i = 0; i < body.length; i++) {
      if (dv.getWeight(i) > 0) colors[i] = legendColors[groups.headSet(body[i]).size()];
    }
    show(true);
  }

  /**
   * Turns the colouring off. redraw also clears the mark of the colouring warp and redraws the
   * plot; without it only the state is cleared before a new colouring.
   */
  public void reset(boolean redraw) {
    colorDv = null;
    manual = false;
    colors = null;
    legendColors = null;
    legendLabels = null;
    if (legend != null) legend.setVisible(false);
    if (redraw) {
      env.getVisualOperation().setColoringWarp(null);
      redraw();
    }
  }

  /**
   * Shows the legend of the current colouring after the plot was built, and marks the warp whose
   * vector colours the wefts. Without colouring the legend is hidden.
   */
  public void colorLegend() {
    if (colorDv == null) {
      if (legend != null) legend.setVisible(false);
      return;
    }
    env.getVisualOperation().setColoringWarp(colorDv);
    TextilePlot txp = env.getTextilePlot();
    if (txp != null && txp.getWarpLabelRegion() != null) txp.getWarpLabelRegion().repaint();
    setLegend();
    legend.setVisible(true);
  }

  /**
   * Builds the legend again from the current colouring, e.g. after a unit was changed. A shown
   * legend stays where the user left it.
   */
  public void setLegend() {
    if (colorDv == null || legendColors == null) return;
    Point location = null;
    boolean visible = false;
    if (legend != null) {
      location = legend.getLocation();
      visible = legend.isVisible();
      legend.setVisible(false);
      legend.dispose();
    }
    legend = new MyJDialog(env);
    // The frame keeps the focus, which Shift colouring needs.
    legend.setFocusableWindowState(false);
    legend.setCloseIconScale(0.8);
    String name = manual ? env.dict.get("Group") : colorDv.getLongName();
    String unit = manual ? "" : colorDv.getUnit();
    if (unit != null && !unit.trim().equals("")) name = name + "(" + unit + ")";
    legend.setCenterComponent(new JLabel(name));
    JPanel header = legend.getHeaderPanel();
    JPanel content = legend.getContentPanel(4);
    content.add(header, BorderLayout.NORTH);

    int fontSize = env.getTextilePlotOptions().getFontSize();
    Font font = new Font(env.getWarpLayerFontName(), Font.PLAIN, fontSize);
    JPanel rows = new JPanel(new GridBagLayout());
    rows.setBackground(env.getTextilePlotOptions().getBackgroundColor());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(1, 4, 1, 4);
    c.anchor = GridBagConstraints.WEST;
    // highest value on top, as on the warps
    for (int k = legendColors.length - 1; k >= 0; k--) {
      c.gridy = legendColors.length - 1 - k;
      c.gridx = 0;
      JLabel swatch = new JLabel();
      swatch.setOpaque(true);
      swatch.setBackground(legendColors[k]);
      swatch.setPreferredSize(new Dimension(fontSize * 2, fontSize));
      rows.add(swatch, c);
      c.gridx = 1;
      JLabel label = new JLabel(legendLabels[k]);
      label.setFont(font);
      label.setForeground(env.getTextilePlotOptions().isDarkBackground() ? Color.white : Color.black);
      rows.add(label, c);
    }
    JScrollPane sp = new JScrollPane(rows);
    sp.setBorder(null);
    content.add(sp, BorderLayout.CENTER);
    legend.add(content);
    legend.pack();
    // at most 60% of the frame high
    int maxHeight = (int) (env.frame.getHeight() * 0.6);
    if (legend.getHeight() > maxHeight) {
      legend.setSize(legend.getWidth() + sp.getVerticalScrollBar().getPreferredSize().width, maxHeight);
    }
    if (location == null) {
      // top right of the plot
      location = new Point(
          env.frame.getX() + env.frame.getWidth() - legend.getWidth() - (int) (30 * env.expand),
          env.frame.getY() + env.topPanel.getHeight() + (int) (40 * env.expand));
    }
    legend.setLocation(location);
    legend.setVisible(visible);
  }

  /**
   * Small dialog at p (glass-pane pixels) to choose the colour scheme, the colour saturation and
   * the brightness of the middle colour. A change recolours the wefts at once.
   */
  public void ColorDialog(Point p) {
    if (colorDialog != null) colorDialog.setVisible(false);
    if (timer != null) timer.cancel();
    Point s = new Point(p);
    SwingUtilities.convertPointToScreen(s, env.getVisualOperation());

    colorDialog = new MyJDialog(env);
    colorDialog.setTitle("Color");
    colorDialog.setCloseIconScale(0.8);
    JPanel header = colorDialog.getHeaderPanel();
    JPanel content = colorDialog.getContentPanel();
    content.add(header, BorderLayout.NORTH);

    String[] names = new String[colorSchemes.length];
    for (int i = 0; i < names.length; i++) names[i] = env.dict.get(colorSchemes[i]);
    final JComboBox<String> scheme = new JComboBox<String>(names);
    scheme.setSelectedIndex(Math.max(0, schemeIndex()));
    final JSlider saturation = new JSlider(0, 100, Math.min(100, Math.max(0, env.colorSaturation)));
    final JSlider white = new JSlider(0, 100, Math.min(100, Math.max(0, env.bWhite)));
    final JPanel preview = new JPanel() {
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int w = getWidth();
        for (int x = 0; x < w; x++) {
          g.setColor(getColor(w < 2 ? 0 : x / (double) (w - 1)));
          g.drawLine(x, 0, x, getHeight());
        }
      }
    };
    preview.setPreferredSize(new Dimension(env.effectiveFontSize * 12, env.effectiveFontSize));

    scheme.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        env.colorSchemeName = colorSchemes[scheme.getSelectedIndex()];
        preview.repaint();
        recolor();
      }
    });
    javax.swing.event.ChangeListener sliders = new javax.swing.event.ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent e) {
        env.colorSaturation = saturation.getValue();
        env.bWhite = white.getValue();
        preview.repaint();
        // The wefts are recoloured once the knob is let go.
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) recolor();
      }
    };
    saturation.addChangeListener(sliders);
    white.addChangeListener(sliders);

    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 4, 2, 4);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0; c.gridy = 0; c.gridwidth = 2;
    panel.add(scheme, c);
    c.gridy = 1;
    panel.add(preview, c);
    c.gridwidth = 1;
    c.gridy = 2;
    panel.add(new JLabel(env.dict.get("Color Saturation")), c);
    c.gridx = 1;
    panel.add(saturation, c);
    c.gridx = 0; c.gridy = 3;
    panel.add(new JLabel(env.dict.get("Background Brightness")), c);
    c.gridx = 1;
    panel.add(white, c);
    panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    content.add(panel, BorderLayout.CENTER);
    colorDialog.add(content);
    colorDialog.pack();
    colorDialog.setLocation(s);
    colorDialog.setVisible(true);
    timer = new Timer();
    timer.schedule(new ColorDialogHide(), 200);
  }

  // hides the colour dialog once it has lost the focus
  class ColorDialogHide extends TimerTask {
    public void run() {
      if (colorDialog == null) return;
      if (colorDialog.isFocused() | env.stopMotion) timer.schedule(new ColorDialogHide(), 200);
      else if (colorDialog.isVisible()) colorDialog.setVisible(false);
    }
  }

  // colours the wefts again with the current scheme
  private void recolor() {
    if (colorDv == null) return;
    if (manual) doMIdentifiedWefts(colorDv);
    else set(colorDv, true);
  }

  private void show(boolean show) {
    if (!show) return;
    redraw();
    colorLegend();
  }

  private void redraw() {
    if (env.getTextilePlot() == null || env.getTxpPanel() == null) return;
    env.getPlotRegion().setReuseImg(false);
    env.getTxpPanel().setPanel();
  }

  private String valueLabel(DataVector dv, double v) {
    if (dv.getDataType() == DataVector.TIME) return dv.getTimeLabel((long) v);
    if (dv.getDataType() == DataVector.ELAPSED_TIME) return dv.getETimeLabel((long) v);
    return new DecimalFormat("0.####").format(v);
  }

  private int schemeIndex() {
    for (int i = 0; i < colorSchemes.length; i++) {
      if (colorSchemes[i].equals(env.colorSchemeName)) return i;
    }
    return -1;
  }

  /**
   * The colour at t (0 to 1) of the current scheme. "blue - red" runs through a light middle in
   * Lab space: bWhite lifts the middle towards white, colorSaturation scales the chroma.
   */
  Color getColor(double t) {
    double s = Math.min(100, Math.max(0, env.colorSaturation)) / 100.0;
    switch (Math.max(0, schemeIndex())) {
      case 1:
        return Color.getHSBColor((float) (2.0 / 3.0 * (1 - t)), (float) s, 0.9f);
      case 2:
        return lab2rgb(20 + 60 * t, 0, 0);
      default:
        double lm = (BLUE[0] + RED[0]) / 2;
        lm += Math.min(100, Math.max(0, env.bWhite)) / 100.0 * (70 - lm);
        double[] from = t < 0.5 ? BLUE : new double[] {lm, 0, 0};
        double[] to = t < 0.5 ? new double[] {lm, 0, 0} : RED;
        double u = t < 0.5 ? 2 * t : 2 * t - 1;
        return lab2rgb(from[0] + u * (to[0] - from[0]),
            s * (from[1] + u * (to[1] - from[1])),
            s * (from[2] + u * (to[2] - from[2])));
    }
  }

  // CIELAB (D65) to sRGB, clipped to the gamut
  static Color lab2rgb(double l, double a, double b) {
    double fy = (l + 16) / 116;
    double x = 0.95047 * finv(fy + a / 500);
    double y = finv(fy);
    double z = 1.08883 * finv(fy - b / 200);
    return new Color(
        gamma(3.2406 * x - 1.5372 * y - 0.4986 * z),
        gamma(-0.9689 * x + 1.8758 * y + 0.0415 * z),
        gamma(0.0557 * x - 0.2040 * y + 1.0570 * z));
  }

  private static double finv(double t) {
    double d = 6.0 / 29;
    return t > d ? t * t * t : 3 * d * d * (t - 4.0 / 29);
  }

  private static float gamma(double c) {
    c = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
    return (float) Math.min(1, Math.max(0, c));
  }
}
