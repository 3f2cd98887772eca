/*
 * Loads a seven-relation instance from an inline DandD document and checks the textile plot the
 * program builds for each relation: warp order and spacing, missing nodes, margins, mode switches,
 * variance and clustering orders, level scales of ordered and partly unused marks, frequency
 * weights, PNG and SVG export, and the symmetry of horizontality. Every change goes through the
 * top panel or env on the event thread and is followed by idle. The assertions therefore read the
 * plot that replaced the old one, not one still being built. A fresh load before each test keeps
 * one test's modes and orders from reaching the next.
 */
package TAD;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The textile plot of a loaded relation, its plot modes, levels and warp orders, and its export.
class TextilePlotTest {

  // "body": 6 people, an NA in weight and in age; "survey": a contingency table; "parts": a has
  // values only where b and c have none; "first": p and q differ most in the first record;
  // "graded": an ordered grade; "rank": an ordered mark without its first level; "colour": a mark
  // without its last two levels
  static final String DAD =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<DandD Id=\"1711411200002\">\n"
      + " <Title Title=\"t1\" Language=\"English\"/>\n"
      + " <BackGround><Introduction Introduction=\"i1\"/></BackGround>\n"
      + " <Data><Relation Id=\"r1\" ShortName=\"body\" Columns=\"v1 v2 v3 v4\" IDvec=\"v5\" LongName=\"r1.ln\" TargetObject=\"r1.t\"/>\n"
      + "  <Relation Id=\"r2\" ShortName=\"survey\" Columns=\"v6 v7 v8\" LongName=\"r2.ln\" TargetObject=\"r1.t\"/>\n"
      + "  <Relation Id=\"r3\" ShortName=\"parts\" Columns=\"v10 v11 v12 v9\" LongName=\"r2.ln\" TargetObject=\"r1.t\"/>\n"
      + "  <Relation Id=\"r4\" ShortName=\"first\" Columns=\"v13 v14 v15\" LongName=\"r2.ln\" TargetObject=\"r1.t\"/>\n"
      + "  <Relation Id=\"r5\" ShortName=\"graded\" Columns=\"v16 v17 v18\" LongName=\"r2.ln\" TargetObject=\"r1.t\"/>\n"
      + "  <Relation Id=\"r6\" ShortName=\"rank\" Columns=\"v19\" LongName=\"r2.ln\" TargetObject=\"r1.t\"/>\n"
      + "  <Relation Id=\"r7\" ShortName=\"colour\" Columns=\"v20\" LongName=\"r2.ln\" TargetObject=\"r1.t\"/></Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"v1\" DataType=\"Measurement\" ShortName=\"height\" LongName=\"n1\"> 170.5 158.2 181.0 165.3 175.8 162.0</DataVector>\n"
      + "  <DataVector Id=\"v2\" DataType=\"Measurement\" ShortName=\"weight\" LongName=\"n2\"> 65 52 NA 58 72 55</DataVector>\n"
      + "  <DataVector Id=\"v3\" DataType=\"Mark\" Code=\"c3\" ShortName=\"sex\" LongName=\"n3\"> 1 2 1 2 1 2</DataVector>\n"
      + "  <DataVector Id=\"v4\" DataType=\"Measurement\" ShortName=\"age\" LongName=\"n4\"> 34 28 45 NA 52 31</DataVector>\n"
      + "  <DataVector Id=\"v5\" DataType=\"Mark\" Code=\"c5\" ShortName=\"name\" LongName=\"n5\"> 1 2 3 4 5 6</DataVector>\n"
      + "  <DataVector Id=\"v6\" DataType=\"Mark\" Code=\"c3\" ShortName=\"Sex\" LongName=\"n3\"> 1 1 2 2</DataVector>\n"
      + "  <DataVector Id=\"v7\" DataType=\"Logical\" Code=\"c7\" ShortName=\"Smoker\" LongName=\"n7\"> 1 2 1 2</DataVector>\n"
      + "  <DataVector Id=\"v8\" DataType=\"Frequency\" ShortName=\"Count\" LongName=\"n8\"> 12 5 10 3</DataVector>\n"
      + "  <DataVector Id=\"v9\" DataType=\"Measurement\" ShortName=\"a\" LongName=\"n1\"> 2 1 2 NA NA NA NA</DataVector>\n"
      + "  <DataVector Id=\"v10\" DataType=\"Measurement\" ShortName=\"b\" LongName=\"n1\"> NA NA NA 1 1 1 0</DataVector>\n"
      + "  <DataVector Id=\"v11\" DataType=\"Measurement\" ShortName=\"c\" LongName=\"n1\"> NA NA NA 1 1 0 1</DataVector>\n"
      + "  <DataVector Id=\"v12\" DataType=\"Measurement\" ShortName=\"d\" LongName=\"n1\"> 0 0 0 1 1 1 1</DataVector>\n"
      + "  <DataVector Id=\"v13\" DataType=\"Measurement\" ShortName=\"p\" LongName=\"n1\"> 4 0 2 2</DataVector>\n"
      + "  <DataVector Id=\"v14\" DataType=\"Measurement\" ShortName=\"q\" LongName=\"n1\"> 0 0 4 2</DataVector>\n"
      + "  <DataVector Id=\"v15\" DataType=\"Measurement\" ShortName=\"r\" LongName=\"n1\"> 4 0 4 3</DataVector>\n"
      + "  <DataVector Id=\"v16\" DataType=\"Mark\" Code=\"c16\" ShortName=\"grade\" LongName=\"n1\"> 2 4 3 2 1 4</DataVector>\n"
      + "  <DataVector Id=\"v17\" DataType=\"Measurement\" ShortName=\"x\" LongName=\"n1\"> 5 1 4 2 0 9</DataVector>\n"
      + "  <DataVector Id=\"v18\" DataType=\"Measurement\" ShortName=\"y\" LongName=\"n1\"> 2 0 7 2 3 3</DataVector>\n"
      + "  <DataVector Id=\"v19\" DataType=\"Mark\" Code=\"c16\" ShortName=\"rank\" LongName=\"n1\"> 2 3 4 2 3 3 4</DataVector>\n"
      + "  <DataVector Id=\"v20\" DataType=\"Mark\" Code=\"c20\" ShortName=\"colour\" LongName=\"n1\"> 1 2 1 1 2</DataVector>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Test</Text><Text Id=\"i1\">Six people.</Text>"
      + "<Name Id=\"r1.ln\">Body sizes</Name><Name Id=\"r2.ln\">Smoking</Name><Name Id=\"r1.t\">Person</Name>"
      + "<Name Id=\"n1\">Height</Name><Name Id=\"n2\">Weight</Name><Name Id=\"n3\">Sex</Name><Name Id=\"n4\">Age</Name>"
      + "<Name Id=\"n5\">Name</Name><Name Id=\"n7\">Smoker</Name><Name Id=\"n8\">Count</Name>"
      + "<Code Id=\"c3\">\"male\" \"female\"</Code><Code Id=\"c5\">\"a\" \"b\" \"c\" \"d\" \"e\" \"f\"</Code>"
      + "<Code Id=\"c7\">\"no\" \"yes\"</Code><Code Id=\"c16\" Order=\"ascending\">\"low\" \"mid\" \"high\" \"top\"</Code>"
      + "<Code Id=\"c20\">\"red\" \"green\" \"blue\" \"grey\"</Code></Appendix>\n"
      + "</DandD>\n";

  /**
   * The running program, reloaded before each test; the tests read its current plot, relation and
   * options from it directly.
   */
  TRAD env;

  // loads the instance afresh, in textile plot mode with the full plot
  @BeforeEach
  void load() throws Exception {
    env = AppFixture.start();
    idle();
    SwingUtilities.invokeAndWait(() -> {
      // Mode and level are set before the file is read, with the flag false, so the plot built by
      // the load already uses textile plot mode and the full plot.
      env.topPanel.changePlotMode(TextilePlotOptions.TEXTILEPLOT, false);
      env.topPanel.changePlotLevel(TextilePlotOptions.FULLPLOT, false);
    });
    Path f = Files.createTempDirectory("txp").resolve("body.dad");
    Files.writeString(f, DAD);
    // The load is recognised by env.doc becoming a different object, so the old document is kept
    // for the comparison.
    Object before = env.doc;
    env.docChange = false;
    SwingUtilities.invokeAndWait(() -> env.inputFile(f.toString()));
    // Polls every 100 ms, at most 300 times (30 s), until a new document is in, no task runs and a
    // plot exists. A timeout does not fail here; the assertions that follow fail instead.
    for (int i = 0; i < 300 && (env.doc == before || env.currentTask != null || env.getTextilePlot() == null); i++)
      Thread.sleep(100);
    idle();
    // Shows r1 so that every test starts from the body relation.
    show("r1");
  }

  /**
   * Waits up to 30 s for the current task to end, then flushes the event queue twice. The first
   * empty runnable lets the events already queued run, and the second lets anything those events
   * posted run as well.
   */
  void idle() throws Exception {
    for (int i = 0; i < 300 && env.currentTask != null; i++) Thread.sleep(100);
    SwingUtilities.invokeAndWait(() -> { });
    SwingUtilities.invokeAndWait(() -> { });
  }

  /**
   * Runs r synchronously on the event thread, then waits for any task it started.
   */
  void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
    idle();
  }

  void show(String id) throws Exception {
    onEdt(() -> env.showRelationTaskStart(id, true));
  }

  @Test
  void loadedRelationGivesTextilePlotOfItsWarps() throws Exception {
    TextilePlot txp = env.getTextilePlot();
    assertNotNull(txp);
    // The default order keeps the column order, and the four warps are spaced evenly over [0, 1],
    // so with 4 warps each gap is 1/3.
    assertArrayEquals(new int[] {0, 1, 2, 3}, txp.getOrderOfWarps());
    assertArrayEquals(new double[] {0, 1 / 3.0, 2 / 3.0, 1}, txp.getWarpCoordinates(), 1e-12);
    String[] names = new String[4];
    for (int p = 0; p < 4; p++) names[p] = txp.getWarpShortName(p);
    assertArrayEquals(new String[] {"height", "weight", "sex", "age"}, names);
    assertEquals("Body sizes", txp.getTitleRegion().getTitleString());
    // the eigenvalue the title shows in textile plot mode
    assertTrue(txp.getParallelCoordinate().hCriterion.getMaximumEigenvalue() > 0);
    // 6 records over 3 gaps, less the segments at the two NAs
    assertEquals(15, txp.getVisualAnalogue().getTotalNumberOfLints());
    // one missing node on each warp with an NA
    MissingNode[] nodes = txp.getMissingNodes();
    // Weight is warp 1 and age is warp 3, so their missing nodes sit at x = 1/3 and x = 1. The 15
    // segments come from 6 records times 3 gaps, which is 18. The NA in weight (record 3) removes
    // two of them, and the NA in age (record 4) removes one.
    assertEquals(2, nodes.length);
    assertEquals(1 / 3.0, nodes[0].getX(), 1e-12);
    assertEquals(1.0, nodes[1].getX(), 1e-12);
    SwingUtilities.invokeAndWait(() -> {
      assertTrue(txp.getPlotRegion().isShowing());
      assertTrue(SwingUtilities.isDescendingFrom(txp.getMissingRegion(), env.txpPanel));
      assertTrue(SwingUtilities.isDescendingFrom(txp.getWarpLabelRegion(), env.txpPanel));
      // the x mapping puts each warp between the label margins
      PlotRegion plotRegion = txp.getPlotRegion();
      // The left margin is 5 font sizes and the right one 7.4. With a 12 point font, for example,
      // AX is 60 and BX is the width less 88.8.
      assertEquals(5 * env.txpOptions.getFontSize(), plotRegion.getAX(), 1e-9);
      int fontSize = env.txpOptions.getFontSize();
      assertEquals(plotRegion.getWidth() - 7.4 * fontSize, plotRegion.getBX(), 1e-9);
    });
  }

  // the first layout counts the title's height, so laying the plot out again moves no region
  // (a highlight puts back images made for the first layout)
  @Test
  void firstLayoutIsTheLayoutOfTheShownTitle() throws Exception {
    TextilePlot txp = env.getTextilePlot();
    int[] first = new int[2];
    SwingUtilities.invokeAndWait(() -> {
      first[0] = txp.getPlotRegion().getHeight();
      first[1] = txp.getWarpLabelRegion().getY();
    });
    // setPanel runs on the event thread and idle follows it, so the second layout has ended before
    // anything is measured again.
    onEdt(() -> env.txpPanel.setPanel());
    SwingUtilities.invokeAndWait(() -> {
      assertEquals(first[0], txp.getPlotRegion().getHeight());
      assertEquals(first[1], txp.getWarpLabelRegion().getY());
    });
  }

  @Test
  void switchingPlotModeBuildsThePlotOfThatMode() throws Exception {
    TextilePlot textile = env.getTextilePlot();
    onEdt(() -> env.topPanel.changePlotMode(TextilePlotOptions.NORMALISE, true));
    TextilePlot normalised = env.getTextilePlot();
    // A mode change builds a new TextilePlot rather than rescaling the old one. In NORMALISE mode
    // every warp spans [0, 1].
    assertNotSame(textile, normalised);
    assertArrayEquals(new double[] {0, 1}, normalised.getParallelCoordinate().getCoordinateRange(), 1e-12);
    assertTrue(env.txpPanel.isAncestorOf(normalised.getPlotRegion()));
    // the textile plot stays cached for its mode
    assertNotNull(env.rel.getParallelCoordinate(TextilePlotOptions.TEXTILEPLOT));
  }

  @Test
  void warpOrderFollowsVarianceAndClustering() throws Exception {
    // Orders warps by variance from largest to smallest; ties may fall in either order, because
    // the check is >=. order[p] is a column index, so v is indexed through it, and warp 0 shows
    // column order[0].
    onEdt(() -> env.topPanel.changeOrderOfWarps(ParallelCoordinate.VRIANCE_ORDER));
    TextilePlot txp = env.getTextilePlot();
    double[] v = txp.getParallelCoordinate().getVariances();
    int[] order = txp.getOrderOfWarps();
    for (int p = 1; p < order.length; p++) assertTrue(v[order[p - 1]] >= v[order[p]]);
    assertEquals(env.rel.getMainVector(order[0]).getShortName(), txp.getWarpShortName(0));

    onEdt(() -> env.topPanel.changeOrderOfWarps(ParallelCoordinate.CLUSTERING_ORDER));
    txp = env.getTextilePlot();
    assertNotNull(txp.getDendrogramRegion());
    // The clustering order is the dendrogram's leaf order, which must still use each of the four
    // columns once. Going back to the default order removes the dendrogram region.
    assertArrayEquals(txp.getVisualAnalogue().getDendrogram().getOrder(), txp.getOrderOfWarps());
    int[] sorted = txp.getOrderOfWarps().clone();
    Arrays.sort(sorted);
    assertArrayEquals(new int[] {0, 1, 2, 3}, sorted);
    onEdt(() -> env.topPanel.changeOrderOfWarps(ParallelCoordinate.DEFAULT_ORDER));
    assertNull(env.getTextilePlot().getDendrogramRegion());
  }

  // the plot of relation id in NORMALISE mode, its warps ordered by clustering
  TextilePlot clustered(String id) throws Exception {
    // The mode is set before the order, so the clustering is computed on the normalised warps.
    show(id);
    onEdt(() -> env.topPanel.changePlotMode(TextilePlotOptions.NORMALISE, true));
    onEdt(() -> env.topPanel.changeOrderOfWarps(ParallelCoordinate.CLUSTERING_ORDER));
    return env.getTextilePlot();
  }

  /**
   * In r3, a has values only in records 1 to 3, while b and c have values only in records 4 to 7.
   * A dendrogram region is the sign that the clustering still ends when a shares no record with
   * its only partners.
   */
  @Test
  void clusteringJoinsWarpsThatShareNoRecord() throws Exception {
    // d is joined to b and c first, so a can only join b or c, with which it shares no record
    assertNotNull(clustered("r3").getDendrogramRegion());
  }

  @Test
  void clusteringCountsTheFirstRecord() throws Exception {
    // without the first record q would lie between p and r
    assertEquals(2, clustered("r4").getOrderOfWarps()[1]);
  }

  @Test
  void orderedMarkGetsTheBestScalesThatKeepItsOrder() throws Exception {
    // grade uses code c16, which has Order="ascending", so its four level scores are searched only
    // among scales that keep low < mid < high < top.
    show("r5");
    // 0.530 when the search stops without trying to free the first grade step
    assertEquals(0.5482889615577917, env.getParallelCoordinate().hCriterion.getMaximumEigenvalue(), 1e-9);
  }

  @Test
  void sTextilePlotOfLevelsTiedAtZero() throws Exception {
    show("r6");
    // the textile plot puts the unused "low", "mid" and "high" all at 0
    ParallelCoordinate textile = env.getParallelCoordinate();
    // A preemptive 10 s timeout makes a search that never ends over the tied levels fail the test
    // instead of hanging it. order[3] = 3 puts top last.
    int[] order = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> textile.getOrderOfLevels(0));
    assertEquals(3, order[3]);
    onEdt(() -> env.topPanel.changePlotMode(TextilePlotOptions.sTEXTILEPLOT, true));
    assertNotNull(env.getTextilePlot());
  }

  @Test
  void sTextilePlotOfAMarkWithUnusedLevels() throws Exception {
    // colour's code has four levels, but only red and green (1 and 2) occur in the data.
    show("r7");
    onEdt(() -> env.topPanel.changePlotMode(TextilePlotOptions.sTEXTILEPLOT, true));
    TextilePlot txp = env.getTextilePlot();
    assertNotNull(txp);
    // the two colours used take the ends of the axis
    double[] marks = txp.getParallelCoordinate().getMarkCoordinates()[0];
    // A gap of exactly 1 between the two used levels means they sit at the two ends of the unit
    // axis, with no room kept for the unused blue and grey.
    assertEquals(1, Math.abs(marks[0] - marks[1]), 1e-12);
  }

  // the save runs on the event thread as from the menu; the file chooser it opens is answered here
  File save(String type) throws Exception {
    // The save is posted with invokeLater because the file chooser it opens is modal and would
    // block the calling thread until it closes.
    File file = Files.createTempDirectory("save").resolve("plot." + type).toFile();
    SwingUtilities.invokeLater(() -> {
      SaveGraphics saveGraphics = new SaveGraphics(env);
      if (type.equals("svg")) saveGraphics.saveSVG(new Point(0, 0));
      else saveGraphics.saveImage(type, new Point(0, 0));
    });
    boolean[] approved = new boolean[1];
    // Polls every 100 ms, up to 10 s, for a showing window that holds a JFileChooser, then
    // approves it with the temporary file. The loop stops after the first approval.
    for (int i = 0; i < 100 && !approved[0]; i++) {
      Thread.sleep(100);
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          JFileChooser chooser = w.isShowing() ? chooser(w) : null;
          if (chooser != null) {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            approved[0] = true;
          }
        }
      });
    }
    // One more flush lets the writing that follows the approval finish before the caller reads the
    // file.
    SwingUtilities.invokeAndWait(() -> { });
    return file;
  }

  /**
   * Depth-first search of c and its descendants for a JFileChooser, returning null when there is
   * none.
   */
  static JFileChooser chooser(Container c) {
    if (c instanceof JFileChooser) return (JFileChooser) c;
    for (Component k : c.getComponents()) {
      JFileChooser f = k instanceof Container ? chooser((Container) k) : null;
      if (f != null) return f;
    }
    return null;
  }

  @Test
  void plotIsSavedAsPngAndSvg() throws Exception {
    File png = save("png");
    BufferedImage image = ImageIO.read(png);
    assertNotNull(image);
    // as wide as the plot on screen, not as the frame is high
    assertTrue(image.getWidth() >= env.getPlotRegion().getWidth());
    File svg = save("svg");
    assertTrue(svg.length() > 0);
    assertTrue(Files.readString(svg.toPath()).contains("Body sizes"));
  }

  @Test
  void givenModeWithoutGivenLocationAndScaleFallsBackToTextilePlot() throws Exception {
    // This instance carries no given location and scale, so asking for GIVEN leaves the mode at
    // TEXTILEPLOT and still leaves a plot.
    onEdt(() -> env.topPanel.changePlotMode(TextilePlotOptions.GIVEN, true));
    assertEquals(TextilePlotOptions.TEXTILEPLOT, env.txpOptions.plotMode);
    assertNotNull(env.getTextilePlot());
  }

  @Test
  void relationShownWithoutPlotFinishesItsTask() throws Exception {
    // NOPLOT is set with the flag false and the relation is then shown again. The task must end
    // and leave no plot, and FULLPLOT with the flag true must build a plot again.
    onEdt(() -> env.topPanel.changePlotLevel(TextilePlotOptions.NOPLOT, false));
    onEdt(() -> env.showRelationTaskStart(true));
    assertNull(env.currentTask);
    assertNull(env.getTextilePlot());
    onEdt(() -> env.topPanel.changePlotLevel(TextilePlotOptions.FULLPLOT, true));
    assertNotNull(env.getTextilePlot());
  }

  @Test
  void frequenciesWeighMeansAndVariancesByRecord() throws Exception {
    show("r2");
    onEdt(() -> env.topPanel.changePlotMode(TextilePlotOptions.NORMALISE, true));
    // female (1) counts 10+3 of 30, a smoker (1) 5+3 of 30
    double[] v = env.getParallelCoordinate().getVariances();
    // Count weights the four cells 12, 5, 10 and 3, which total 30. A 0/1 mark whose weighted
    // share is p has variance p − p². Sex gives 13/30 − (13/30)² ≈ 0.2456, and smoker gives 8/30 −
    // (8/30)² ≈ 0.1956.
    assertEquals(13 / 30.0 - Math.pow(13 / 30.0, 2), v[0], 1e-12);
    assertEquals(8 / 30.0 - Math.pow(8 / 30.0, 2), v[1], 1e-12);
  }

  @Test
  void horizontalityOfTwoWarpsIsSymmetric() throws Exception {
    DataVector weight = env.rel.getMainVector(1);
    DataVector age = env.rel.getMainVector(3);
    int n = env.rel.getNumberOfRecords();
    // The two calls differ only in the order of the warps. Weight and age have their NAs in
    // different records, so the equality also covers records that are missing in only one of the
    // two warps.
    double h1 = new HorizontalityCriterion(env).getHorizontality(weight, age, new int[] {0}, -1, 1, 0, n)[0];
    double h2 = new HorizontalityCriterion(env).getHorizontality(age, weight, new int[] {0}, -1, 1, 0, n)[0];
    assertEquals(h1, h2, 1e-9);
  }
}
