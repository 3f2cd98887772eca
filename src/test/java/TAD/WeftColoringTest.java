/*
 * JUnit tests that start the application through AppFixture, make sure a six-record cars relation
 * is loaded, and then act on it as a user would. Mouse events are built by hand and dispatched to
 * the VisualOperation component, after converting points from plot-region pixels into txpPanel
 * coordinates. Before each test, load selects the weft tool and resets highlight and colouring, so
 * every test starts from the same state. Between steps, idle waits for the background task and
 * drains the Swing event queue before any assertion reads plot state.
 */
package TAD;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Weft colouring, highlight and the ID dialog, driven through the glass pane as the mouse does.
class WeftColoringTest {

  /**
   * six cars with three main columns Weight, Origin (three coded levels Japan, Europe, USA) and
   * Fuel, plus an ID vector naming each car; the tests depend on record 5 (ram) having the largest
   * weight 2.4 and record 2 the smallest, 1.1.
   */
  static final String DAD =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<DandD Id=\"1711411200001\">\n"
      + " <Title Title=\"t1\" Language=\"English\"/>\n"
      + " <BackGround><Introduction Introduction=\"i1\"/></BackGround>\n"
      + " <Data><Relation Id=\"rel_1\" ShortName=\"cars\" Columns=\"dv_1 dv_2 dv_3\" IDvec=\"dv_4\" LongName=\"r1\" TargetObject=\"o1\"/></Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"dv_1\" DataType=\"Measurement\" Unit=\"u1\" ShortName=\"Weight\" LongName=\"n1\"> 1.2 1.5 1.1 2.0 1.8 2.4</DataVector>\n"
      + "  <DataVector Id=\"dv_2\" DataType=\"Mark\" Code=\"c2\" ShortName=\"Origin\" LongName=\"n2\"> 1 1 2 3 2 3</DataVector>\n"
      + "  <DataVector Id=\"dv_3\" DataType=\"Measurement\" ShortName=\"Fuel\" LongName=\"n3\"> 18 15 19 9 11 8</DataVector>\n"
      + "  <DataVector Id=\"dv_4\" DataType=\"Mark\" Code=\"c4\" ShortName=\"cars.ID\" LongName=\"n4\"> 1 2 3 4 5 6</DataVector>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Cars</Text><Text Id=\"i1\">Six cars.</Text><Name Id=\"r1\">Six cars</Name>"
      + "<Name Id=\"o1\">Car</Name><Name Id=\"n1\">Weight</Name><Unit Id=\"u1\">t</Unit><Name Id=\"n2\">Origin</Name>"
      + "<Name Id=\"n3\">Fuel</Name><Name Id=\"n4\">Car</Name>"
      + "<Code Id=\"c2\">\"Japan\" \"Europe\" \"USA\"</Code>"
      + "<Code Id=\"c4\">\"civic\" \"golf\" \"polo\" \"mustang\" \"passat\" \"ram\"</Code></Appendix>\n"
      + "</DandD>\n";

  TRAD env;
  VisualOperation vo;

  @BeforeEach
  void load() throws Exception {
    env = AppFixture.start();
    idle();
    // an already loaded cars relation is reused; only otherwise is DAD written to a temporary file
    // and read in.
    if (env.rel == null || !"cars".equals(env.rel.getShortName())) {
      Path f = Files.createTempDirectory("wc").resolve("cars.dad");
      Files.writeString(f, DAD);
      env.docChange = false;
      SwingUtilities.invokeAndWait(() -> env.inputFile(f.toString()));
      // polls at most 300 times at 100 ms, about 30 s, until both the relation and the textile
      // plot exist; it ends silently when time runs out.
      for (int i = 0; i < 300 && (env.rel == null || !"cars".equals(env.rel.getShortName())
          || env.getTextilePlot() == null); i++) Thread.sleep(100);
    }
    idle();
    vo = env.getVisualOperation();
    // these calls touch Swing components, so they run on the event thread and finish before idle
    // is called.
    SwingUtilities.invokeAndWait(() -> {
      env.topPanel.toolbarPanel.selectTool(ToolBar.WEFT);
      vo.highlight(null, vo);
      env.getWeftColoring().reset(true);
    });
    idle();
  }

  void idle() throws Exception {
    // up to about 30 s for currentTask to clear, then the empty invokeAndWait returns only after
    // every event queued before it has run.
    for (int i = 0; i < 300 && env.currentTask != null; i++) Thread.sleep(100);
    SwingUtilities.invokeAndWait(() -> { });
  }

  // warp position of a main vector
  int position(String shortName) {
    // order maps a display position to a main-vector index, so the result is the position and not
    // the index; -1 means no vector has that name.
    int[] order = env.getTextilePlot().getOrderOfWarps();
    for (int p = 0; p < order.length; p++) {
      if (env.rel.getMainVector(order[p]).getShortName().equals(shortName)) return p;
    }
    return -1;
  }

  // the glass-pane point of a plot-region pixel
  Point onPane(Component c, double x, double y) {
    // the pixel is rounded to the nearest integer, and x and y are taken relative to c.
    return SwingUtilities.convertPoint(c, (int) Math.round(x), (int) Math.round(y), env.txpPanel);
  }

  void mouse(int id, Point p, int button, int mods, int clicks) throws Exception {
    // dispatched synchronously on the event thread with vo as source, so the handlers have
    // finished when mouse returns.
    SwingUtilities.invokeAndWait(() -> ((Component) vo).dispatchEvent(
        new MouseEvent(vo, id, System.currentTimeMillis(), mods, p.x, p.y, clicks, false, button)));
  }

  void clickLabel(int position) throws Exception {
    PlotRegion pr = env.getPlotRegion();
    WarpLabelRegion wl = env.getTextilePlot().getWarpLabelRegion();
    // AX + BX * warp coordinate is the plot's linear map from plot x to pixels; the y is the
    // vertical middle of the warp label strip.
    int x = onPane(pr, pr.getAX() + pr.getBX() * env.getTextilePlot().getWarpCoordinate(position), 0).x;
    Point p = new Point(x, onPane(wl, 0, wl.getHeight() / 2).y);
    mouse(MouseEvent.MOUSE_CLICKED, p, MouseEvent.BUTTON1, 0, 1);
    idle();
  }

  /**
   * depth-first over the component tree, collecting the non-empty text of components of the given
   * type, one per line in component order.
   */
  static String text(Container c, Class<? extends Component> type) {
    StringBuilder sb = new StringBuilder();
    for (Component k : c.getComponents()) {
      String t = k instanceof JLabel ? ((JLabel) k).getText() : k instanceof JTextArea ? ((JTextArea) k).getText() : "";
      // colour swatches are labels without text
      if (type.isInstance(k) && !t.isEmpty()) sb.append(t).append("\n");
      if (k instanceof Container) sb.append(text((Container) k, type));
    }
    return sb.toString();
  }

  @Test
  void clickOnWarpLabelColoursEachWeftByItsLevelAndClickAgainTurnsItOff() throws Exception {
    int p = position("Origin");
    clickLabel(p);
    WeftColoring wc = env.getWeftColoring();
    DataVector origin = env.rel.getMainVector(env.getTextilePlot().getOrderOfWarps()[p]);
    // clicking the Origin label makes Origin the colour vector.
    assertSame(origin, wc.getColorDv());
    Color[] c = wc.getColors();
    // levels 1 1 2 3 2 3: one colour a level, the scheme's ends for the first and last level
    assertEquals(c[0], c[1]);
    assertEquals(c[2], c[4]);
    assertEquals(c[3], c[5]);
    assertEquals(wc.getColor(0), c[0]);
    assertEquals(wc.getColor(1), c[3]);
    assertNotEquals(c[0], c[2]);
    assertNotEquals(c[2], c[3]);
    assertTrue(env.getVisualAnalogue().getWarp(p).isColoring());
    assertTrue(wc.getLegend().isVisible());
    // the legend gives the title, then the levels from code 3 (USA) down to code 1 (Japan).
    assertEquals("Origin\nUSA\nEurope\nJapan\n", text(wc.getLegend().getContentPane(), JLabel.class));

    // a second click on the same label switches the colouring off.
    clickLabel(p);
    assertNull(wc.getColorDv());
    assertNull(wc.getColors());
    assertFalse(wc.getLegend().isVisible());
    assertFalse(env.getVisualAnalogue().getWarp(p).isColoring());
  }

  @Test
  void dragHighlightsTheWeftsUnderTheRectangleAndTheIdDialogListsThem() throws Exception {
    // a small square around the heaviest car (ram, 2.4) on the Weight warp
    int p = position("Weight");
    PlotRegion pr = env.getPlotRegion();
    TextilePlot txp = env.getTextilePlot();
    // index 5 is the sixth record, ram, whose coordinate is its weight 2.4.
    double v = txp.getParallelCoordinate().getCoordinateVector(txp.getOrderOfWarps()[p])[5];
    Point at = onPane(pr, pr.getAX() + pr.getBX() * txp.getWarpCoordinate(p), pr.getAY() + pr.getBY() * v);
    // press, drag and release span a square 4 pixels each side of the point, with button 1 held
    // during the drag.
    mouse(MouseEvent.MOUSE_PRESSED, new Point(at.x - 4, at.y - 4), MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 1);
    mouse(MouseEvent.MOUSE_DRAGGED, new Point(at.x + 4, at.y + 4), MouseEvent.NOBUTTON, InputEvent.BUTTON1_DOWN_MASK, 0);
    mouse(MouseEvent.MOUSE_RELEASED, new Point(at.x + 4, at.y + 4), MouseEvent.BUTTON1, 0, 1);
    idle();
    // only record 5 falls inside the square, so it alone is highlighted.
    assertArrayEquals(new boolean[] {false, false, false, false, false, true},
        env.getVisualAnalogue().getChild(0).getHighlight());

    // hovering there, after the reshow delay, lists the highlighted record
    vo.idDialogOK = true;
    // the wait exceeds ReshowDelay by a 200 ms margin before the move arrives.
    Thread.sleep(vo.ReshowDelay + 200);
    mouse(MouseEvent.MOUSE_MOVED, at, MouseEvent.NOBUTTON, 0, 0);
    MyJDialog id = vo.getIDDialog();
    assertNotNull(id);
    assertTrue(id.isVisible());
    // the dialog lists the ID level of the highlighted record.
    assertEquals("ram\n", text(id.getContentPane(), JTextArea.class));
    vo.idDialogOK = false;
  }

  @Test
  void numbersAndShiftGroupsTakeColoursAlongTheScheme() throws Exception {
    WeftColoring wc = env.getWeftColoring();
    DataVector weight = env.rel.getMainVector(env.getTextilePlot().getOrderOfWarps()[position("Weight")]);
    // set runs on the event thread, as the colour legend is a Swing window.
    SwingUtilities.invokeAndWait(() -> wc.set(weight, true));
    Color[] c = wc.getColors();
    // 1.1 is the lightest, 2.4 the heaviest; "blue - red" runs from blue to red
    assertEquals(wc.getColor(0), c[2]);
    assertEquals(wc.getColor(1), c[5]);
    assertTrue(c[2].getBlue() > c[2].getRed() && c[5].getRed() > c[5].getBlue());
    // the legend heading combines the short name with the unit t, followed first by the maximum
    // value.
    assertTrue(text(wc.getLegend().getContentPane(), JLabel.class).startsWith("Weight(t)\n2.4\n"));

    // Shift+drag groups 1 and 2; record 1 is in no group and keeps the default colour
    DataVector groups = new DataVector(6, env);
    // group numbers per record; 0 means the record is left out of the loop below.
    int[] g = {1, 0, 2, 1, 2, 2};
    for (int i = 0; i < g.length; i++) {
      if (g[i] > 0) {
        // only grouped records get a body and weight 1.0; record 1 keeps the defaults of a fresh
        // DataVector.
        groups.setBody(i, g[i]);
        groups.setWeight(i, 1.0);
      }
    }
    SwingUtilities.invokeAndWait(() -> wc.doMIdentifiedWefts(groups));
    c = wc.getColors();
    // record 1 has no group, so it gets no colour of its own.
    assertNull(c[1]);
    assertEquals(c[0], c[3]);
    assertEquals(c[2], c[5]);
    assertNotEquals(c[0], c[2]);
    // colouring by groups does not mark the Weight warp as the colouring warp.
    assertFalse(env.getVisualAnalogue().getWarp(position("Weight")).isColoring());
  }
}
