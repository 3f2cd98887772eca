/*
 * Drives controls of the top panel as a user would, through buttons, menu items, pop-up sliders,
 * file choosers and option dialogs, against one program started once for the whole class. Each
 * test then checks the state left in env, in the plot or in the files written. Before each test
 * the flowers instance is opened again through the history box. Clicks that may open a modal
 * window are posted with invokeLater, and the new window is found by comparing snapshots of the
 * showing windows. Answers are given on the event thread, and idle then waits until no task runs.
 * env is shared by all tests, so tests that change options restore them in finally blocks.
 */
package TAD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Every job joined to a control of the top panel, through the control as a user would use it,
// on a small instance opened through the history box before each test.
class TopPanelTest {

  /**
   * Each Title, LongName, Name and Introduction attribute lists one id per language, English
   * first, matching Language="English Japanese". The width vector has an NA in record 3.
   */
  static final String DAD =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<DandD Id=\"1711411200000\">\n"
      + " <Title Title=\"t1 t2\" Language=\"English Japanese\"/>\n"
      + " <BackGround><Introduction Introduction=\"i1 i2\"/></BackGround>\n"
      + " <Data>\n"
      + "  <Relation Id=\"rel_1\" ShortName=\"iris\" Columns=\"dv_1 dv_2 dv_3\" LongName=\"r1 r2\" TargetObject=\"o1 o2\"/>\n"
      + " </Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"dv_1\" DataType=\"Measurement\" ShortName=\"len\" LongName=\"n1 n1\"> 5.1 4.9 4.7 7.0 6.3</DataVector>\n"
      + "  <DataVector Id=\"dv_2\" DataType=\"Measurement\" ShortName=\"wid\" LongName=\"n2 n2\"> 1.4 1.5 NA 4.7 6.0</DataVector>\n"
      + "  <DataVector Id=\"dv_3\" DataType=\"Mark\" Code=\"c1\" ShortName=\"kind\" LongName=\"n3 n3\"> 1 1 1 2 3</DataVector>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Flowers</Text><Text Id=\"t2\">Hana</Text>"
      + "<Text Id=\"i1\">Five flowers.</Text><Text Id=\"i2\">Itsutsu.</Text>"
      + "<Name Id=\"r1\">Iris sample</Name><Name Id=\"r2\">Ayame</Name><Name Id=\"o1\">Flower</Name><Name Id=\"o2\">Ka</Name>"
      + "<Name Id=\"n1\">Length</Name><Name Id=\"n2\">Width</Name><Name Id=\"n3\">Kind</Name>"
      + "<Code Id=\"c1\">\"setosa\" \"versicolor\" \"virginica\"</Code></Appendix>\n"
      + "</DandD>\n";

  // a table kept to records 1..3 by sequence number (With="@"), with two marks
  static final String SURVEY =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<DandD Id=\"1711411200000\">\n"
      + " <Title Title=\"t1\" Language=\"English\"/>\n"
      + " <BackGround><Introduction Introduction=\"i1\"/></BackGround>\n"
      + " <Data>\n"
      + "  <Relation Id=\"rel_1\" ShortName=\"survey\" Columns=\"dv_1 dv_2\" LongName=\"r1\" TargetObject=\"o1\" With=\"@\" Select=\"index_1\"/>\n"
      + " </Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"dv_1\" DataType=\"Mark\" Code=\"c1\" ShortName=\"sex\" LongName=\"n1\"> 1 1 2 2</DataVector>\n"
      + "  <DataVector Id=\"dv_2\" DataType=\"Mark\" Code=\"c2\" ShortName=\"smoker\" LongName=\"n2\"> 1 2 1 2</DataVector>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Survey</Text><Text Id=\"i1\">Four people.</Text>"
      + "<Name Id=\"r1\">Smoking</Name><Name Id=\"o1\">Person</Name><Name Id=\"n1\">Sex</Name><Name Id=\"n2\">Smoker</Name>"
      + "<Code Id=\"c1\">\"male\" \"female\"</Code><Code Id=\"c2\">\"no\" \"yes\"</Code>"
      + "<Index Id=\"index_1\">1 2 3</Index></Appendix>\n"
      + "</DandD>\n";

  /**
   * Shared by every test in the class and set once in start; a change a test leaves behind carries
   * into the next test.
   */
  static TRAD env;
  static TopPanel top;
  static Path dir;
  static String dad;

  @BeforeAll
  static void start() throws Exception {
    // One program serves the whole class; the instance file is written once into a temporary
    // folder that later tests also use for their own files.
    env = AppFixture.start();
    top = env.topPanel;
    dir = Files.createTempDirectory("toppanel");
    dad = dir.resolve("flowers.dad").toString();
    Files.writeString(Path.of(dad), DAD);
  }

  @BeforeEach
  void openInstance() throws Exception {
    idle();
    // docChange is cleared so that a flag left by the previous test does not carry over into the
    // reopen.
    env.docChange = false;
    onEdt(() -> {
      // Level and mode go back to the full textile plot, with the flag false, as settings for the
      // plot that the reopen builds.
      top.changePlotLevel(TextilePlotOptions.FULLPLOT, false);
      top.changePlotMode(TextilePlotOptions.TEXTILEPLOT, false);
    });
    open(() -> {
      // Adding the path puts it first in the history box, and selecting index 0 opens it as a pick
      // from the box would.
      top.addHistory(dad);
      top.jComboBox.setSelectedIndex(0);
    });
  }

  //------------------------------------------------------------------------  helpers

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  // until no task runs and the work queued on the event thread is done
  static void idle() throws Exception {
    // Each of up to 300 rounds flushes the event queue twice and returns once there is no current
    // task and stopButton is 0. Otherwise it sleeps 100 ms, and after about 30 s it returns
    // without failing.
    for (int i = 0; i < 300; i++) {
      onEdt(() -> { });
      onEdt(() -> { });
      if (env.currentTask == null && env.stopButton == 0) return;
      Thread.sleep(100);
    }
  }

  /**
   * Polls s every 50 ms, up to 200 times (about 10 s), and returns the first value that is neither
   * null nor Boolean.FALSE. The same helper therefore serves both boolean conditions and lookups
   * that return the object found. On timeout it throws an AssertionError.
   */
  static <T> T waitFor(Supplier<T> s) throws Exception {
    for (int i = 0; i < 200; i++) {
      T t = s.get();
      if (t != null && !Boolean.FALSE.equals(t)) return t;
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }

  // opens through the given action on the event thread and waits for the new relation
  static void open(Runnable action) throws Exception {
    // Waits until env.rel is a different object and a plot exists, so opening the same file again
    // still counts as a new load.
    Relation before = env.rel;
    onEdt(action);
    waitFor(() -> env.rel != before && env.getTextilePlot() != null);
    idle();
  }

  /**
   * Depth-first search for the first showing component of the given type; a hidden match is passed
   * over, but its children are still searched.
   */
  static <T extends Component> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k) && k.isShowing()) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type);
        if (t != null) return t;
      }
    }
    return null;
  }

  /**
   * Matches on the exact button text and does not require the button to be showing.
   */
  static AbstractButton button(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = button((Container) k, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  /**
   * Searches only windows that are showing and returns the first match found in Window.getWindows
   * order.
   */
  static <T extends Component> T findShowing(Class<T> type) {
    for (Window w : Window.getWindows()) {
      if (!w.isShowing()) continue;
      T t = find(w, type);
      if (t != null) return t;
    }
    return null;
  }

  /**
   * A snapshot of the showing dialogs and frames; it is taken before a click so that the window
   * the click opens can be told apart.
   */
  static Set<Window> dialogs() {
    Set<Window> s = new HashSet<Window>();
    for (Window w : Window.getWindows()) {
      if (w.isShowing() && (w instanceof Dialog || w instanceof Frame)) s.add(w);
    }
    return s;
  }

  // clicks b without waiting (the click may open a modal dialog) and returns the window it opens
  static Window clickOpens(AbstractButton b) throws Exception {
    // The click is posted rather than run with invokeAndWait, because a modal dialog it opens
    // would block this thread. The window returned is the first showing one missing from the
    // snapshot. A click that opens nothing makes waitFor time out.
    Set<Window> before = dialogs();
    SwingUtilities.invokeLater(b::doClick);
    return waitFor(() -> {
      for (Window w : dialogs()) if (!before.contains(w)) return w;
      return null;
    });
  }

  static void hide(Window w) throws Exception {
    onEdt(() -> w.setVisible(false));
    idle();
  }

  // the option-th button of the option dialog w (a message has only OK)
  static void answer(Window w, int option) throws Exception {
    // A pane without custom options takes the option as an Integer, where 0 is yes or OK, 1 is no
    // and 2 is cancel. A pane with custom options takes the option object itself. Setting the
    // value closes a dialog made by JOptionPane's own dialog methods.
    JOptionPane pane = find(w, JOptionPane.class);
    onEdt(() -> pane.setValue(pane.getOptions() == null ? Integer.valueOf(option) : pane.getOptions()[option]));
  }

  static void choose(Window w, File f) throws Exception {
    // approveSelection closes the chooser as if its approve button had been pressed, so the
    // caller's save or open goes on with f.
    JFileChooser fc = find(w, JFileChooser.class);
    onEdt(() -> {
      fc.setSelectedFile(f);
      fc.approveSelection();
    });
  }

  static MouseEvent click(Component c, int button) {
    // A single MOUSE_CLICKED event at (3, 3). Button 3 gives a right click, with BUTTON3 and its
    // down mask; any other value gives a left click.
    return new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
        button == 3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK, 3, 3, 1, false,
        button == 3 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
  }

  static void mouseClick(Component c, int button) throws Exception {
    onEdt(() -> c.dispatchEvent(click(c, button)));
  }

  static boolean gray(Color c) {
    // Only red against green and green against blue are checked, each within 3. For example, (200,
    // 203, 206) counts as gray even though red and blue differ by 6.
    return Math.abs(c.getRed() - c.getGreen()) <= 3 && Math.abs(c.getGreen() - c.getBlue()) <= 3;
  }

  //------------------------------------------------------------------------  opening

  @Test
  void historyBoxOpensTypedEntryAndKeepsItFirst() throws Exception {
    open(() -> {
      // Setting the editor's text and posting its action event does what pressing Enter in the box
      // would do.
      javax.swing.JTextField editor = (javax.swing.JTextField) top.jComboBox.getEditor().getEditorComponent();
      editor.setText(dad);
      editor.postActionEvent();
    });
    assertEquals(dad, top.currentURL);
    assertEquals("Iris sample", env.rel.getTitle());
    assertEquals(dad, top.jComboBox.getItemAt(0));
    // Opening a typed entry also writes it as the first line of the history file.
    assertEquals(dad, Files.readAllLines(Path.of(TRAD.historyFile)).get(0));
  }

  @Test
  void openButtonReadsTheChosenFile() throws Exception {
    Path other = dir.resolve("other.dad");
    // A copy with the same content under another name, so the load shows as a change of
    // currentURL.
    Files.writeString(other, DAD);
    Relation before = env.rel;
    Window w = clickOpens(top.openButton);
    choose(w, other.toFile());
    waitFor(() -> env.rel != before && env.getTextilePlot() != null);
    idle();
    assertEquals(other.toString(), top.currentURL);
    assertEquals(other.toString(), top.jComboBox.getItemAt(0));
  }

  @Test
  void reloadButtonReadsTheCurrentEntryAgain() throws Exception {
    open(() -> top.reloadButton.doClick());
    assertEquals(dad, top.currentURL);
    // When the reload has finished, the button shows its off icon again.
    assertSame(top.reloadOffIcon, top.reloadButton.getIcon());
  }

  //------------------------------------------------------------------------  data tables, data

  @Test
  void relationButtonShowsTheDataTables() throws Exception {
    // a load may leave the dialog shown (the title region shows it once)
    onEdt(() -> env.dataTables.dataTableDialog.setVisible(false));
    onEdt(() -> top.relationButton.doClick());
    assertTrue(env.dataTables.dataTableDialog.isShowing());
    // The dialog's left edge is placed at the button's x on the screen.
    assertEquals(top.relationButton.getLocationOnScreen().x, env.dataTables.dataTableDialog.getX());
    hide(env.dataTables.dataTableDialog);
  }

  @Test
  void editMenuOpensTheDataVectorEditor() throws Exception {
    Window w = clickOpens(top.danddEdMenu.getItem(0));
    // The first item of the edit menu opens the window that the program keeps in env.dg0.
    assertSame(env.dg0, w);
    hide(w);
  }

  @Test
  void editDataVectorsWithoutDataTableDoesNothing() throws Exception {
    String id = env.currentRelationId;
    // With no current relation id, EditDataVectors must return without making a dialog. The id is
    // restored in finally so that later tests still have their relation.
    env.dg0 = null;
    env.currentRelationId = null;
    try {
      onEdt(() -> top.EditDataVectors());
      assertNull(env.dg0);
    } finally {
      env.currentRelationId = id;
    }
  }

  @Test
  void dataTableButtonShowsTheTable() throws Exception {
    onEdt(() -> top.dataTableShowButton.doClick());
    DataTableText t = env.dataTableText;
    assertNotNull(t);
    // The table frame appears after the click returns, so the test waits for it; myStop closes it
    // again.
    waitFor(() -> t.dFrame != null && t.dFrame.isShowing());
    onEdt(() -> t.myStop());
  }

  @Test
  void introductionButtonShowsTheIntroduction() throws Exception {
    // The button is labelled with the instance's title in the current language.
    assertEquals("Flowers", top.IntroductionButton.getText());
    mouseClick(top.IntroductionButton, 1);
    JEditorPane pane = waitFor(() -> findShowing(JEditorPane.class));
    assertTrue(pane.getText().contains("Five flowers."));
    hide(SwingUtilities.getWindowAncestor(pane));
  }

  // shown while it has the focus, the introduction checks the focus on one timer thread
  @Test
  void introductionShownForASecondKeepsOneTimer() throws Exception {
    // Counts threads whose names start with "Timer-", the default names of java.util.Timer
    // threads. The introduction is kept open for a second, so a new timer for each focus check
    // would show up as more than one new thread.
    long before = timers();
    mouseClick(top.IntroductionButton, 1);
    JEditorPane pane = waitFor(() -> findShowing(JEditorPane.class));
    Thread.sleep(1000);
    assertTrue(pane.isShowing());
    assertTrue(timers() <= before + 1);
    hide(SwingUtilities.getWindowAncestor(pane));
  }

  static long timers() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
  }

  @Test
  void introductionRightClickEditsTheIntroduction() throws Exception {
    Set<Window> before = dialogs();
    // The right click is posted with invokeLater because the editing dialog it opens is modal. The
    // dialog is told apart from other new windows by the JTextArea it holds.
    SwingUtilities.invokeLater(() -> top.IntroductionButton.dispatchEvent(click(top.IntroductionButton, 3)));
    Window w = waitFor(() -> {
      for (Window k : dialogs()) if (!before.contains(k) && find(k, JTextArea.class) != null) return k;
      return null;
    });
    JTextArea area = find(w, JTextArea.class);
    assertEquals("Five flowers.", area.getText().trim());
    onEdt(() -> {
      area.setText("Six flowers.");
      button(w, "OK").doClick();
    });
    idle();
    // The edit is read back from the document. The Introduction attribute lists one text id per
    // language, and the node of the first id holds the English text. docChange marks the edit as
    // unsaved.
    String[] ids = Utility.split(env.getDandDInstance().Introductionlist.getAttribute("Introduction"));
    assertEquals("Six flowers.", env.docEId.getNodeValue(ids[0]).trim());
    assertTrue(env.docChange);
  }

  //------------------------------------------------------------------------  plot

  @Test
  void plotLevelButtonGoesThroughTheLevels() throws Exception {
    TextilePlotOptions o = env.txpOptions;
    // Each click moves to the next level: FULLPLOT, then NOWEFTS with the warp layer but no wefts,
    // then NOPLOT with the plot panel hidden. The third click brings both layers back.
    onEdt(() -> top.TxpButton.doClick());
    idle();
    assertEquals(TextilePlotOptions.NOWEFTS, o.getPlotLevel());
    assertFalse(o.isWeftLayer());
    assertTrue(o.isWarpLayer());
    onEdt(() -> top.TxpButton.doClick());
    idle();
    assertEquals(TextilePlotOptions.NOPLOT, o.getPlotLevel());
    assertFalse(env.txpPanel.isVisible());
    onEdt(() -> top.TxpButton.doClick());
    idle();
    assertEquals(TextilePlotOptions.FULLPLOT, o.getPlotLevel());
    assertTrue(o.isWeftLayer());
    waitFor(() -> env.txpPanel.isShowing());
  }

  @Test
  void plotModeItemRebuildsThePlotInThatMode() throws Exception {
    // plotModeItems index 2 is NORMALISE. The relation keeps a ParallelCoordinate for each mode,
    // and the plot shown must use that kept object.
    onEdt(() -> top.plotModeItems[2].doClick());   // NORMALISE
    idle();
    assertEquals(TextilePlotOptions.NORMALISE, env.txpOptions.plotMode);
    ParallelCoordinate pa = env.rel.getParallelCoordinate(TextilePlotOptions.NORMALISE);
    assertNotNull(pa);
    assertSame(pa, env.getTextilePlot().getParallelCoordinate());
  }

  @Test
  void givenModeWithoutGivenLocationAndScaleIsRefused() throws Exception {
    // This instance has no given location and scale, so GIVEN brings up a message, and after OK
    // the mode stays TEXTILEPLOT.
    Window w = clickOpens(top.plotModeItems[4]);   // GIVEN
    answer(w, 0);
    idle();
    assertEquals(TextilePlotOptions.TEXTILEPLOT, env.txpOptions.plotMode);
  }

  @Test
  void orderItemReordersTheWarpsByClustering() throws Exception {
    VisualAnalogue before = env.getVisualAnalogue();
    onEdt(() -> top.orderItems[ParallelCoordinate.CLUSTERING_ORDER].doClick());
    // Clustering builds a new visual analogue, so the wait is for a different object. The chosen
    // item then carries the dot icon, the default item has none, and the dendrogram is either a
    // region of the plot or a separate panel.
    waitFor(() -> env.getVisualAnalogue() != before);
    idle();
    assertEquals(ParallelCoordinate.CLUSTERING_ORDER, env.getParallelCoordinate().getTypeOfOrder());
    assertSame(env.images.dotIcon, top.orderItems[ParallelCoordinate.CLUSTERING_ORDER].getIcon());
    assertNull(top.orderItems[0].getIcon());
    TextilePlot tp = env.getTextilePlot();
    assertTrue(tp.getDendrogramRegion() != null || tp.getDendrogramPanel() != null);
    assertTrue(top.dendrogramItem.isEnabled());
  }

  @Test
  void dendrogramAndMissingItemsHideTheirRegions() throws Exception {
    // The plot is clustered first so that a dendrogram exists to hide. The finally block resets
    // both option flags and both item states, because they would otherwise hold in the shared env
    // for later tests.
    onEdt(() -> top.orderItems[ParallelCoordinate.CLUSTERING_ORDER].doClick());
    idle();
    try {
      onEdt(() -> top.dendrogramItem.doClick());
      idle();
      assertFalse(env.txpOptions.DendrogramRegion);
      Component d = env.getTextilePlot().getDendrogramRegion() != null
          ? env.getTextilePlot().getDendrogramRegion() : env.getTextilePlot().getDendrogramPanel();
      waitFor(() -> !d.isVisible());
      assertTrue(top.missingItem.isEnabled());
      onEdt(() -> top.missingItem.doClick());
      idle();
      assertFalse(env.txpOptions.MissingRegion);
      waitFor(() -> !env.getTextilePlot().getMissingRegion().isVisible());
    } finally {
      env.txpOptions.DendrogramRegion = true;
      env.txpOptions.MissingRegion = true;
      onEdt(() -> {
        top.dendrogramItem.setSelected(true);
        top.missingItem.setSelected(true);
      });
    }
  }

  // 12 months; sales and stock follow the temperature two months later
  static final String MONTHLY =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<DandD Id=\"1711411200001\">\n"
      + " <Title Title=\"t1\" Language=\"English\"/>\n"
      + " <BackGround><Introduction Introduction=\"i1\"/></BackGround>\n"
      + " <Data><Relation Id=\"rel_1\" ShortName=\"monthly\" Columns=\"dv_1 dv_2 dv_3 dv_4\" LongName=\"r1\" TargetObject=\"o1\"/></Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"dv_1\" DataType=\"Measurement\" ShortName=\"temp\" LongName=\"n1\"> 5 6 10 15 20 24 28 29 25 18 12 7</DataVector>\n"
      + "  <DataVector Id=\"dv_2\" DataType=\"Measurement\" ShortName=\"sales\" LongName=\"n2\"> 37 21 16 18 31 45 61 72 85 87 76 54</DataVector>\n"
      + "  <DataVector Id=\"dv_3\" DataType=\"Measurement\" ShortName=\"stock\" LongName=\"n3\"> 88 93 95 94 90 85 80 76 72 71 75 82</DataVector>\n"
      + "  <DataVector Id=\"dv_4\" DataType=\"Mark\" Code=\"c1\" ShortName=\"season\" LongName=\"n4\"> 1 1 2 2 2 3 3 3 4 4 4 1</DataVector>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Shop</Text><Text Id=\"i1\">Twelve months.</Text><Name Id=\"r1\">Monthly shop</Name>"
      + "<Name Id=\"o1\">Month</Name><Name Id=\"n1\">Temperature</Name><Name Id=\"n2\">Sales</Name><Name Id=\"n3\">Stock</Name>"
      + "<Name Id=\"n4\">Season</Name><Code Id=\"c1\">\"winter\" \"spring\" \"summer\" \"autumn\"</Code></Appendix>\n"
      + "</DandD>\n";

  // the item of the time lag button's menu: 0 find, 1 set, 2 reset
  static AbstractButton lagItem(int i) throws Exception {
    // Clicking the button shows timeLagMenu, and the menu's children are taken in order as the
    // find, set and reset items.
    onEdt(() -> top.timeLagButton.doClick());
    assertTrue(top.timeLagMenu.isVisible());
    return (AbstractButton) top.timeLagMenu.getComponent(i);
  }

  // the relation's lags as written in its Lag element, by data vector id
  static Map<String, String> writtenLags() {
    // A TreeMap, so the maps can be compared as maps whatever order dvId2lag returns them in.
    return new TreeMap<String, String>(env.getVisualOperation().timeLag.dvId2lag());
  }

  // the records of 12 that the lags leave with the "Del" filler
  static int remaining(Map<String, String> lags) {
    // Both bounds start at 0, so the lost records are the largest positive lag plus the size of
    // the most negative lag. For example, lags {dv_2: 2, dv_4: −1} give 12 − 2 + (−1) = 9.
    int max = 0, min = 0;
    for (String v : lags.values()) {
      max = Math.max(max, Integer.parseInt(v));
      min = Math.min(min, Integer.parseInt(v));
    }
    return 12 - max + min;
  }

  @Test
  void timeLagMenuFindsSetsAndResetsLags() throws Exception {
    Path monthly = dir.resolve("monthly.dad");
    Files.writeString(monthly, MONTHLY);
    open(() -> {
      top.addHistory(monthly.toString());
      top.jComboBox.setSelectedIndex(0);
    });
    TimeLag timeLag = env.getVisualOperation().timeLag;
    Window w = clickOpens(lagItem(0));
    javax.swing.JTextField from = find(w, javax.swing.JTextField.class);
    // The first text field of the find dialog is the lower bound of the search; the upper bound is
    // the fourth child of the same parent. The search covers lags from −3 to 3.
    javax.swing.JTextField to = (javax.swing.JTextField) from.getParent().getComponent(3);
    onEdt(() -> {
      from.setText("-3");
      to.setText("3");
      button(w, "OK").doClick();
    });
    // textFields holds one field for each warp; field 0 belongs to the contrast warp, temp, which
    // keeps lag 0.
    waitFor(() -> timeLag.textFields != null && timeLag.textFields[3] != null);
    assertEquals("0", timeLag.textFields[0].getText());     // the contrast
    Map<String, String> shown = new TreeMap<String, String>();
    // Only lags other than 0 are written, so the expected map leaves out fields showing 0. Warp i
    // is data vector dv_(i+1).
    for (int i = 1; i < 4; i++) {
      if (!timeLag.textFields[i].getText().equals("0")) shown.put("dv_" + (i + 1), timeLag.textFields[i].getText());
    }
    // Sales follows temp by two months, so the lag found for it is 2 in size; its sign is not
    // checked.
    assertEquals(2, Math.abs(Integer.parseInt(timeLag.textFields[1].getText())));
    // With the "Del" filler chosen, records shifted out are dropped, so the record count falls to
    // what remaining computes.
    onEdt(() -> timeLag.jcb.setSelectedItem("Del"));
    onEdt(lagItem(1)::doClick);
    idle();
    // Setting lags adds an @L entry to the relation's With attribute and records the lags by data
    // vector id.
    assertTrue(env.rel.getAttribute("With").contains("@L"));
    assertEquals(shown, writtenLags());
    assertEquals(remaining(shown), env.rel.getNumberOfRecords());
    Map<String, String> set = writtenLags();
    waitFor(() -> timeLag.textFields[3].isShowing());

    // a lag that leaves fewer than 2 records is refused
    onEdt(() -> timeLag.textFields[3].setText("11"));
    Window refused = clickOpens(lagItem(1));
    assertTrue(find(refused, JOptionPane.class).getMessage().toString().contains("Multiple records should remain"));
    answer(refused, 0);
    idle();
    assertEquals(set, writtenLags());

    // A negative lag counts through the minimum: season at −1 alongside a lag of 2 on another
    // vector leaves 12 − 2 − 1 = 9 records.
    onEdt(() -> timeLag.textFields[3].setText("-1"));
    onEdt(lagItem(1)::doClick);
    idle();
    assertEquals("-1", writtenLags().get("dv_4"));
    assertEquals(remaining(writtenLags()), env.rel.getNumberOfRecords());

    // saved and opened again, the lag stays
    File out = dir.resolve("lagged" + System.nanoTime() + ".dad").toFile();
    Window save = clickOpens(top.saveMenu.getItem(0));
    choose(save, out);
    // docChange turning false is the sign that the save has finished writing.
    waitFor(() -> out.length() > 0 && !env.docChange);
    Map<String, String> lagged = writtenLags();
    int records = env.rel.getNumberOfRecords();
    // Opening the saved file again must give back the same lags and the same record count, so the
    // Lag data travels with the instance.
    open(() -> env.inputFile(out.getPath()));
    assertEquals(lagged, writtenLags());
    assertEquals(records, env.rel.getNumberOfRecords());

    // Reset removes the Lag element and the relation's lag id, and all 12 records come back.
    onEdt(lagItem(2)::doClick);
    idle();
    assertNull(env.util.getTimeLagId(env.rel));
    assertEquals(0, env.doc.getElementsByTagName("Lag").getLength());
    assertEquals(12, env.rel.getNumberOfRecords());
  }

  @Test
  void timeLagFindWithTheLastWarpAsContrastWritesAnRMatrix() throws Exception {
    Path monthly = dir.resolve("monthly.dad");
    Files.writeString(monthly, MONTHLY);
    open(() -> {
      top.addHistory(monthly.toString());
      top.jComboBox.setSelectedIndex(0);
    });
    // Choosing season, the last warp, as the contrast makes find write horizontality.R into the
    // working directory. The old file is deleted first so that its presence proves a new write.
    File out = new File(env.WorkDir, "horizontality.R");
    out.delete();
    TimeLag timeLag = env.getVisualOperation().timeLag;
    // textFields is cleared so that the wait can tell the fields made by this find from older
    // ones.
    timeLag.textFields = null;
    Window w = clickOpens(lagItem(0));
    javax.swing.JComboBox<?> contrast = find(w, javax.swing.JComboBox.class);
    try {
      onEdt(() -> {
        contrast.setSelectedIndex(3);   // season
        button(w, "OK").doClick();
      });
      waitFor(() -> out.length() > 0 && timeLag.textFields != null);
    } finally {
      // the next find starts from the first warp, with new lag fields
      idle();
      timeLag.dv0 = null;
      timeLag.textFields = null;
    }
    String r = Files.readString(out.toPath());
    // one column for each of the three other warps, named with no empty name after them
    assertTrue(r.contains(",ncol=3,"));
    assertFalse(r.contains(",)"));
  }

  @Test
  void magnifierButtonStartsAndStopsTheMagnifier() throws Exception {
    // The button toggles the magnifier. The second click clears mtask and disposes the window,
    // which then stops being displayable.
    onEdt(() -> top.magnifierButton.doClick());
    Magnifier m = top.mtask;
    assertNotNull(m);
    assertTrue(m.isShowing());
    onEdt(() -> top.magnifierButton.doClick());
    assertNull(top.mtask);
    waitFor(() -> !m.isDisplayable());
  }

  //------------------------------------------------------------------------  filter menu

  @Test
  void recordFilterItemShowsTheLevelsMenu() throws Exception {
    // The first item of the record filter submenu shows the levels menu as a modal dialog.
    Window w = clickOpens(top.filterTableMenu.getMenu(0).getItem(0));
    assertTrue(w instanceof Dialog && ((Dialog) w).isModal());
    hide(w);
  }

  @Test
  void recordFilterOnATableFilteredBySequenceNumbersMakesANewTable() throws Exception {
    Path survey = dir.resolve("survey.dad");
    Files.writeString(survey, SURVEY);
    // With="@" and Select="index_1" keep records 1 to 3 of the four: male no, male yes and female
    // no. Unticking smoker's "yes" leaves records 1 and 3, hence 2 records.
    open(() -> {
      top.addHistory(survey.toString());
      top.jComboBox.setSelectedIndex(0);
    });
    Relation before = env.rel;
    Window menu = clickOpens(top.filterTableMenu.getMenu(0).getItem(0));
    Filter.RecordFilterByMarkValues r = env.getVisualOperation().filter.recordFilterByMarkValues;
    assertTrue(r.skip[0]);   // "@": no levels of its own
    // Row 0 of the levels grid is the "@" filter and row 1 is sex, so smoker is row 2; box 1 is
    // its second level, "yes".
    onEdt(() -> r.Ckbox[2][1].setSelected(false));   // smoker: no "yes"
    // The menu's OK is looked up through the dictionary, while the OK of the long name prompt that
    // follows is the plain text.
    Window ask = clickOpens(button(menu, env.dict.get("OK")));
    onEdt(() -> button(ask, "OK").doClick());   // the proposed long name
    waitFor(() -> env.rel != before);
    idle();
    // The result is a new table whose With attribute keeps "@" and adds dv_2 for the smoker
    // filter.
    assertEquals("@ dv_2", env.rel.getAttribute("With"));
    assertEquals(2, env.rel.getNumberOfRecords());
  }

  @Test
  void missingFilterItemShowsTheVectorsWithNA() throws Exception {
    Window w = clickOpens(top.filterTableMenu.getMenu(0).getItem(1));
    assertSame(env.dg0, w);
    // placed under the filter menu and the top panel, as the filter works it out when the
    // program starts
    assertEquals(env.frame.getX() + top.filterTableMenu.getX(), w.getX());
    // The dialog sits under the top panel and lines up with the filter menu's x within the frame.
    assertTrue(w.getY() >= env.frame.getY() + top.getHeight());
    hide(w);
  }

  @Test
  void missingFilterClosedWithoutOkAfterAnOkFiltersNothing() throws Exception {
    // The first OK is given with nothing ticked. A box ticked in the reopened dialog, which is
    // then closed without OK, must neither change env.rel nor ask for a long name.
    Relation before = env.rel;
    Window w = clickOpens(top.filterTableMenu.getMenu(0).getItem(1));
    onEdt(() -> button(w, "OK").doClick());   // nothing ticked
    idle();
    Window again = clickOpens(top.filterTableMenu.getMenu(0).getItem(1));
    onEdt(() -> find(again, javax.swing.JCheckBox.class).setSelected(true));
    hide(again);
    // no long name asked for a new table
    assertNull(findShowing(JOptionPane.class));
    assertSame(before, env.rel);
  }

  @Test
  void variatesItemShowsTheVariateDialog() throws Exception {
    Window w = clickOpens(top.filterTableMenu.getMenu(0).getItem(2));
    assertSame(env.dg0, w);
    hide(w);
  }

  @Test
  void variatesOkWithNothingTickedChangesNothing() throws Exception {
    Relation before = env.rel;
    Window w = clickOpens(top.filterTableMenu.getMenu(0).getItem(2));
    // OK with nothing ticked leaves the relation, docChange and the empty ColumnColors attribute
    // as they were.
    onEdt(() -> button(w, "OK").doClick());
    idle();
    assertSame(before, env.rel);
    assertFalse(env.docChange);
    assertEquals("", env.rel.getAttribute("ColumnColors"));
  }

  @Test
  void projectionItemShowsTheProjectionDialog() throws Exception {
    Window w = clickOpens(top.filterTableMenu.getMenu(0).getItem(3));
    assertSame(env.dg0, w);
    // Like the missing filter, the projection dialog lines up with the filter menu's x.
    assertEquals(env.frame.getX() + top.filterTableMenu.getX(), w.getX());
    hide(w);
  }

  @Test
  void projectionTakesNoGroupFromASlashInsideAName() throws Exception {
    Path speed = dir.resolve("speed.dad");
    // Renaming Length to "Speed km/h" puts a slash inside a long name. Opening the projection
    // dialog must not treat it as a group and copy the vector, so the document still has three
    // DataVector elements.
    Files.writeString(speed, DAD.replace(">Length<", ">Speed km/h<"));
    open(() -> {
      top.addHistory(speed.toString());
      top.jComboBox.setSelectedIndex(0);
    });
    Window w = clickOpens(top.filterTableMenu.getMenu(0).getItem(3));
    hide(w);
    // no renamed copy of the vector
    assertEquals(3, env.doc.getElementsByTagName("DataVector").getLength());
  }

  //------------------------------------------------------------------------  save, language

  @Test
  void saveInstanceItemWritesTheInstance() throws Exception {
    File out = dir.resolve("saved" + System.nanoTime() + ".dad").toFile();
    // docChange is set so that the save has something to clear; it turning false, together with a
    // non-empty file, shows the write has ended.
    env.docChange = true;
    Window w = clickOpens(top.saveMenu.getItem(0));
    choose(w, out);
    waitFor(() -> out.length() > 0 && !env.docChange);
    String xml = Files.readString(out.toPath());
    assertTrue(xml.contains("ShortName=\"iris\""));
    assertTrue(xml.contains("Five flowers."));
  }

  @Test
  void savePlotItemWritesPng() throws Exception {
    File out = dir.resolve("plot" + System.nanoTime() + ".png").toFile();
    // Item 2 writes a PNG whose height is the panel's real height plus 35, so the whole plot is
    // saved and not only its visible part.
    Window w = clickOpens(top.saveMenu.getItem(2));
    choose(w, out);
    waitFor(() -> out.length() > 0 && !env.saving);
    BufferedImage img = ImageIO.read(out);
    assertNotNull(img);
    assertEquals(env.txpPanel.getRealHeight() + 35, img.getHeight());
  }

  @Test
  void savePlotItemWritesEps() throws Exception {
    File out = dir.resolve("plot" + System.nanoTime() + ".eps").toFile();
    // Item 3 writes EPS, which begins with the PostScript header.
    Window w = clickOpens(top.saveMenu.getItem(3));
    choose(w, out);
    waitFor(() -> out.length() > 0 && !env.saving);
    assertTrue(Files.readString(out.toPath()).startsWith("%!PS-Adobe"));
  }

  @Test
  void savePlotItemReportsAFileThatCannotBeOpened() throws Exception {
    // The folder "missing" does not exist, so the file cannot be opened. For EPS (item 3) and SVG
    // (item 4) the save must show an error pane, end with saving false and create no file.
    for (int item = 3; item <= 4; item++) {   // EPS, SVG
      File out = dir.resolve("missing/plot" + item).toFile();
      Window w = clickOpens(top.saveMenu.getItem(item));
      Set<Window> before = dialogs();
      choose(w, out);
      Window error = waitFor(() -> {
        for (Window k : dialogs()) if (!before.contains(k) && find(k, JOptionPane.class) != null) return k;
        return null;
      });
      answer(error, 0);
      waitFor(() -> !env.saving);
      assertFalse(out.exists());
    }
  }

  @Test
  void languageMenuShowsTheOtherLanguage() throws Exception {
    // The Title's two languages give two menu items, and item 1 is Japanese. Title, button text,
    // menu text and relation title all switch, and finally switches back to English for later
    // tests.
    assertEquals(2, top.langMenu.getItemCount());
    onEdt(() -> top.langMenu.getItem(1).doClick());
    idle();
    try {
      assertEquals("Japanese", env.getLanguageName());
      assertEquals("Hana", env.frame.getTitle());
      assertEquals("Hana", top.IntroductionButton.getText());
      assertEquals("Japanese", top.langMenu.getText());
      waitFor(() -> "Ayame".equals(env.rel.getTitle()));
    } finally {
      onEdt(() -> top.langMenu.getItem(0).doClick());
      idle();
    }
  }

  //------------------------------------------------------------------------  settings, help, R

  @Test
  void configurationItemShowsTheSettings() throws Exception {
    Window w = clickOpens(top.setMenu.getMenu(0).getItem(0));
    // The settings dialog's title starts with the path of the configuration file.
    assertTrue(((Dialog) w).getTitle().startsWith(env.conf.configFile));
    hide(w);
  }

  @Test
  void workingDirectoryItemChangesTheWorkingDirectory() throws Exception {
    File wd = Files.createTempDirectory("wd").toFile();
    Window w = clickOpens(top.Wdir);
    Set<Window> before = dialogs();
    choose(w, wd);
    // "Create a new config file ?": No
    Window ask = waitFor(() -> {
      for (Window k : dialogs()) if (!before.contains(k) && find(k, JOptionPane.class) != null) return k;
      return null;
    });
    // The chooser's approval brings up the question about a new configuration file. Answer 1 is
    // No, after which WorkDir and the item's tooltip show the new folder.
    answer(ask, 1);
    waitFor(() -> wd.toString().equals(env.WorkDir));
    assertEquals(wd.toString(), top.Wdir.getToolTipText());
  }

  @Test
  void helpButtonOpensTheHelpPageInTheBrowser() throws Exception {
    Path script = dir.resolve("browser.sh");
    Path page = dir.resolve("page.txt");
    // htmlBrowser is pointed at a shell script that writes its first argument to page.txt. The
    // address the help button passes can then be read back and compared with helpFiles +
    // "help.en/" + helpFile.
    Files.writeString(script, "#!/bin/sh\necho \"$1\" > " + page + "\n");
    script.toFile().setExecutable(true);
    String browser = env.htmlBrowser;
    env.htmlBrowser = script.toString();
    try {
      onEdt(() -> top.helpButton.doClick());
      waitFor(() -> page.toFile().length() > 0);
      assertEquals(TRAD.helpFiles + "help.en/" + env.helpFile, Files.readString(page).trim());
    } finally {
      env.htmlBrowser = browser;
    }
  }

  @Test
  void rButtonStartsTheRConsole() throws Exception {
    // The test is skipped when R is already running. Otherwise it waits for the starter's thread
    // to exist and joins it for up to 120 s before checking the console frame.
    assumeTrue(env.rInteractive == null, "R already started in this run");
    mouseClick(top.RButton, 1);
    waitFor(() -> top.rStarter.rtask);
    top.rStarter.rtask.join(120000);
    assertNotNull(env.rInteractive);
    waitFor(() -> env.rInteractive.Rframe.isShowing());
  }

  //------------------------------------------------------------------------  appearance

  @Test
  void namesButtonSwitchesLongAndShortNames() throws Exception {
    boolean before = env.txpOptions.longname;
    // Each click flips longname, and the second click in finally flips it back, so the option ends
    // as it began.
    onEdt(() -> top.namesButton.doClick());
    idle();
    try {
      assertEquals(!before, env.txpOptions.longname);
    } finally {
      onEdt(() -> top.namesButton.doClick());
      idle();
    }
    assertEquals(before, env.txpOptions.longname);
  }

  @Test
  void darkButtonDarkensThePlotBackground() throws Exception {
    // The dark option also turns the scrollable panel's background black; the second click undoes
    // both.
    onEdt(() -> top.darkButton.doClick());
    idle();
    try {
      assertTrue(env.txpOptions.isDarkBackground());
      assertEquals(Color.black, env.txpPanel.scrollablePanel.getBackground());
    } finally {
      onEdt(() -> top.darkButton.doClick());
      idle();
    }
    assertFalse(env.txpOptions.isDarkBackground());
  }

  @Test
  void bwButtonDrawsTheWeftsInGray() throws Exception {
    // The wefts are coloured by kind, which has three levels, so a pixel left in colour would show
    // that the black and white option had not applied.
    onEdt(() -> env.getWeftColoring().set(env.rel.getMainVector(2), true));
    idle();
    onEdt(() -> top.bwButton.doClick());
    idle();
    try {
      assertTrue(env.txpOptions.bwOnly);
      int[] drawn = new int[2];   // pixels drawn, of them not gray
      // Up to 50 rounds, until some pixel is drawn, because the plot is rebuilt after the click
      // and its region may not be showing yet. Only pixels whose alpha is not 0 count, and
      // drawn[1] counts those that fail gray.
      for (int i = 0; i < 50 && drawn[0] == 0; i++) {
        idle();
        onEdt(() -> {
          PlotRegion pr = env.getPlotRegion();   // the region on screen, once the plot is rebuilt
          if (!pr.isShowing()) return;
          pr.setReuseImg(false);   // a drawing of the wefts now, not a kept image
          pr.paintImmediately(pr.getBounds());
          BufferedImage img = pr.getImgWeft();
          for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
              int argb = img.getRGB(x, y);
              if ((argb >>> 24) == 0) continue;
              drawn[0]++;
              if (!gray(new Color(argb))) drawn[1]++;
            }
          }
        });
      }
      assertTrue(drawn[0] > 0);
      assertEquals(0, drawn[1]);
    } finally {
      onEdt(() -> top.bwButton.doClick());
      idle();
    }
  }

  @Test
  void upsideDownButtonFlipsThePlot() throws Exception {
    // One click sets upside-down on both the plot region and the parallel coordinate, and a second
    // click clears both.
    onEdt(() -> top.upsideDownButton.doClick());
    assertTrue(env.getPlotRegion().getUpsideDown());
    assertTrue(env.getParallelCoordinate().getUpsideDown());
    onEdt(() -> top.upsideDownButton.doClick());
    assertFalse(env.getPlotRegion().getUpsideDown());
    assertFalse(env.getParallelCoordinate().getUpsideDown());
  }

  @Test
  void hueButtonChangesTheColourScheme() throws Exception {
    String scheme = env.colorSchemeName;
    onEdt(() -> env.getWeftColoring().set(env.rel.getMainVector(2), true));
    idle();
    onEdt(() -> top.hueButton.doClick());
    // The hue button opens a pop-up, and item 2 in it is the gray scheme. The finally block
    // restores only the scheme name, and the next reopen rebuilds the colours.
    JPopupMenu popup = waitFor(() -> findShowing(JPopupMenu.class));
    try {
      onEdt(() -> ((JMenuItem) popup.getComponent(2)).doClick());   // gray
      idle();
      assertEquals("gray", env.colorSchemeName);
      for (Color c : env.getWeftColoring().getColors()) assertTrue(gray(c));
    } finally {
      env.colorSchemeName = scheme;
    }
  }

  // the slider in the pop-up of b, set to value
  static void slide(AbstractButton b, int value) throws Exception {
    // The click opens a pop-up holding a JSlider. The pop-up is hidden after the value is set, and
    // idle then waits for the recolouring that follows.
    onEdt(() -> b.doClick());
    JSlider s = waitFor(() -> findShowing(JSlider.class));
    onEdt(() -> {
      s.setValue(value);
      ((JPopupMenu) s.getParent()).setVisible(false);
    });
    idle();
  }

  @Test
  void saturationButtonTakesTheColourOut() throws Exception {
    // Saturation 0 must leave every weft colour gray; the field is restored in finally.
    int saturation = env.colorSaturation;
    onEdt(() -> env.getWeftColoring().set(env.rel.getMainVector(2), true));
    idle();
    try {
      slide(top.saturationButton, 0);
      assertEquals(0, env.colorSaturation);
      for (Color c : env.getWeftColoring().getColors()) assertTrue(gray(c));
    } finally {
      env.colorSaturation = saturation;
    }
  }

  @Test
  void brightnessButtonLightensTheMiddleColour() throws Exception {
    int white = env.bWhite;
    // bWhite is set to 0 before the colouring so that the middle colour is taken without
    // lightening. Lighter is measured as a larger sum of red, green and blue.
    env.bWhite = 0;
    onEdt(() -> env.getWeftColoring().set(env.rel.getMainVector(2), true));
    idle();
    Color middle = env.getWeftColoring().getColors()[3];   // versicolor, the middle level
    try {
      slide(top.brightnessButton, 100);
      assertEquals(100, env.bWhite);
      Color lighter = env.getWeftColoring().getColors()[3];
      assertTrue(lighter.getRed() + lighter.getGreen() + lighter.getBlue() > middle.getRed() + middle.getGreen() + middle.getBlue());
    } finally {
      env.bWhite = white;
    }
  }

  @Test
  void opacityButtonSetsTheOpacityOfTheMissingRegion() throws Exception {
    float missing = env.txpOptions.missingCompositeAlpha;
    float glass = env.txpOptions.glassPaneCompositeAlpha;
    try {
      // A slider value of 20 gives an alpha of 0.2, so the value is read in hundredths, and it
      // sets both the missing region alpha and the glass pane alpha.
      slide(top.opacityButton, 20);
      assertEquals(0.2f, env.txpOptions.missingCompositeAlpha, 1e-6);
      assertEquals(0.2f, env.txpOptions.glassPaneCompositeAlpha, 1e-6);
    } finally {
      env.txpOptions.missingCompositeAlpha = missing;
      env.txpOptions.glassPaneCompositeAlpha = glass;
    }
  }

  //------------------------------------------------------------------------  window, history, close

  @Test
  void maximiseButtonFillsTheScreenAndGoesBack() throws Exception {
    Rectangle before = env.frame.getBounds();
    // The first click fills the maximum window bounds, and the second puts back the exact bounds
    // the frame had before.
    onEdt(() -> top.controlPanel.fullButton.doClick());
    idle();
    assertEquals(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds(), env.frame.getBounds());
    onEdt(() -> top.controlPanel.fullButton.doClick());
    idle();
    assertEquals(before, env.frame.getBounds());
  }

  @Test
  void addHistoryPutsAnEntryFirstOnce() throws Exception {
    String url = top.currentURL;
    // Adding an entry again moves it to the front without a duplicate, and the call with false
    // puts an entry in the box only. The box then reads "# not written", a.csv, b.csv, while the
    // file reads a.csv, b.csv.
    onEdt(() -> {
      top.addHistory("a.csv");
      top.addHistory("b.csv");
      top.addHistory("a.csv");
      top.addHistory("# not written", false);
    });
    assertEquals("# not written", top.jComboBox.getItemAt(0));
    assertEquals("a.csv", top.jComboBox.getItemAt(1));
    assertEquals("b.csv", top.jComboBox.getItemAt(2));
    int n = 0;
    for (int i = 0; i < top.jComboBox.getItemCount(); i++) if (top.jComboBox.getItemAt(i).equals("a.csv")) n++;
    assertEquals(1, n);
    List<String> lines = Files.readAllLines(Path.of(TRAD.historyFile));
    assertEquals("a.csv", lines.get(0));
    assertEquals("b.csv", lines.get(1));
    // nothing is opened by the changes of the box
    assertEquals(url, top.currentURL);
    assertNull(env.currentTask);
  }

  @Test
  void closeButtonOffersToSaveAndCancelKeepsTheProgramOpen() throws Exception {
    // With unsaved changes, the close button asks whether to save, and closing is true while it
    // asks. Answer 2 is Cancel, which keeps the frame showing and the changes unsaved.
    env.docChange = true;
    Window w = clickOpens(top.controlPanel.closeButton);
    assertTrue(env.closing);
    answer(w, 2);   // Cancel
    waitFor(() -> !env.closing);
    assertTrue(env.frame.isShowing());
    assertTrue(env.docChange);
    env.docChange = false;
  }

  @Test
  void closeStepsRemoveTheTemporaryFolderAndKeepTheRPackages() throws Exception {
    Path tmp = env.tmpDir;
    Path home = Files.createTempDirectory("rhome");
    Files.writeString(home.resolve(".Rprofile"), "x <- 1\noptions( defaultPackages=c(\"base\"))\n");
    String homeR = env.HomeR, profile = env.Rprofile;
    try {
      // A fresh temporary folder with a nested file checks that deleteTmpDir removes folders that
      // are not empty.
      env.tmpDir = Files.createTempDirectory("TRADtest");
      Files.createDirectories(env.tmpDir.resolve("sub"));
      Files.writeString(env.tmpDir.resolve("sub/f.txt"), "x");
      TRADClose close = new TRADClose(env);
      close.deleteTmpDir();
      assertFalse(Files.exists(env.tmpDir));
      env.HomeR = home.toString();
      env.Rprofile = "options( defaultPackages=c(\"base\",\"stats\"))";
      // saveRprofile keeps the other lines of .Rprofile and replaces the defaultPackages line with
      // env.Rprofile. The fields are restored in finally for later tests.
      close.saveRprofile();
      assertEquals(List.of("x <- 1", env.Rprofile), Files.readAllLines(home.resolve(".Rprofile")));
    } finally {
      env.tmpDir = tmp;
      env.HomeR = homeR;
      env.Rprofile = profile;
    }
  }
}
