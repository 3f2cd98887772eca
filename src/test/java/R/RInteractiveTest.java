/*
 * Tests the embedded R console through the program's own objects, with one R session started once
 * in startR and shared by every test. Each test queues commands, waits on the console's output
 * area or on program state, and evaluates R directly to check results. Modal dialogs are answered
 * from a helper thread while the EDT is blocked in the call that opened them. The tests run in the
 * order of their Order numbers, not in source order. Later tests rely on what earlier ones left
 * behind, such as the loaded flowers document and the objects defined in R.
 */
package R;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TAD.AppFixture;
import TAD.R;
import TAD.TRAD;
import TAD.TextilePlotOptions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The embedded R console as the R button starts it (TAD.R's task: new RInteractive, then init).
// JRI allows one R per JVM, so all tests share that session; closing it comes last.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RInteractiveTest {

  /**
   * The program instance from AppFixture, shared with the other test classes that call
   * AppFixture.start.
   */
  static TRAD env;
  /**
   * The single console session that every test talks to; it is set once in startR and ended only
   * by the Order 99 test.
   */
  static RInteractive r;

  /**
   * Holds one relation, flowers, of three columns: len has NA in its third row, and kind is a Mark
   * coded by c1 with two labels. The export tests compare R's names, factor levels, NA and long
   * names against these.
   */
  static final String DAD =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<DandD Id=\"1711411200000\">\n"
      + " <Title Title=\"t1\" Language=\"English\"/>\n"
      + " <BackGround><Introduction Introduction=\"i1\"/></BackGround>\n"
      + " <Data>\n"
      + "  <Relation Id=\"rel_1\" ShortName=\"flowers\" Columns=\"dv_1 dv_2 dv_3\" LongName=\"r1\" TargetObject=\"o1\"/>\n"
      + " </Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"dv_1\" DataType=\"Measurement\" ShortName=\"len\" LongName=\"n1\"> 5.1 4.9 NA 7.0</DataVector>\n"
      + "  <DataVector Id=\"dv_2\" DataType=\"Measurement\" ShortName=\"wid\" LongName=\"n2\"> 1.4 1.3 1.5 4.7</DataVector>\n"
      + "  <DataVector Id=\"dv_3\" DataType=\"Mark\" Code=\"c1\" ShortName=\"kind\" LongName=\"n3\"> 1 2 1 2</DataVector>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Flowers</Text><Text Id=\"i1\">Four flowers.</Text>"
      + "<Name Id=\"r1\">Iris sample</Name><Name Id=\"o1\">Flower</Name>"
      + "<Name Id=\"n1\">Length</Name><Name Id=\"n2\">Width</Name><Name Id=\"n3\">Kind</Name>"
      + "<Code Id=\"c1\">\"setosa\" \"virginica\"</Code></Appendix>\n"
      + "</DandD>\n";

  // two languages: the second can be the one shown
  static final String DAD2 =
      "<DandD Id=\"1711411200001\">\n"
      + " <Title Title=\"t1 t2\" Language=\"English Japanese\"/>\n"
      + " <Data><Relation Id=\"rel_1\" ShortName=\"pair\" Columns=\"dv_1\" LongName=\"r1 r2\" TargetObject=\"o1 o2\"/></Data>\n"
      + " <DataBody><DataVector Id=\"dv_1\" DataType=\"Measurement\" ShortName=\"x\" LongName=\"n1 n2\"> 1 2 3</DataVector></DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Pair</Text><Text Id=\"t2\">Pair2</Text><Name Id=\"r1\">r</Name><Name Id=\"r2\">r</Name>"
      + "<Name Id=\"o1\">o</Name><Name Id=\"o2\">o</Name><Name Id=\"n1\">x</Name><Name Id=\"n2\">x</Name></Appendix>\n"
      + "</DandD>\n";

  @BeforeAll
  static void startR() throws Exception {
    // AppFixture.start builds the program only on its first call, so this may return an instance
    // another test class already used.
    env = AppFixture.start();
    // A console already running in the shared program is reused rather than started a second time.
    if (env.rInteractive == null) {
      R rStarter = new R(env);
      // The starter runs R's setup on its own task; rtask is joined as a Thread so that
      // initialisation has finished before isRAlive is read below.
      rStarter.RInteractiveTaskStart();
      ((Thread) rStarter.rtask).join();
    }
    r = env.rInteractive;
    assertTrue(r.isRAlive, "R did not start");
  }

  // the program is shared with the other test classes: leave it as a fresh instance would be
  @AfterAll
  static void restore() throws Exception {
    // Cleared so that no save prompt for documents these tests changed meets the test classes that
    // run afterwards.
    env.docChange = false;
    // Plot level and mode are Swing state, so they are put back to FULLPLOT and TEXTILEPLOT on the
    // EDT.
    onEdt(() -> {
      env.topPanel.changePlotLevel(TextilePlotOptions.FULLPLOT, false);
      env.topPanel.changePlotMode(TextilePlotOptions.TEXTILEPLOT, false);
    });
  }

  static void onEdt(Runnable job) throws Exception {
    // invokeAndWait blocks until job has run on the EDT and rethrows its failure wrapped in an
    // InvocationTargetException; it must not be called from the EDT itself.
    SwingUtilities.invokeAndWait(job);
  }

  static void await(BooleanSupplier done, String what) throws Exception {
    // Polls every 100 ms for at most 300 rounds, about 30 seconds, then fails with the given
    // description.
    for (int i = 0; i < 300; i++) {
      if (done.getAsBoolean()) return;
      Thread.sleep(100);
    }
    throw new AssertionError("timed out: " + what);
  }

  static String output() {
    // The first JTextArea found depth-first in the R frame is taken as the console's output area.
    return find(r.Rframe, JTextArea.class).getText();
  }

  /**
   * A depth-first search in component order; a component is tested before its children, and null
   * is returned when nothing matches.
   */
  static <T extends Component> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** Queues the lines as typed input and returns the output they produce, once it holds expect. */
  static String run(String expect, String... lines) throws Exception {
    // The output length before queueing marks where this call's output starts. For example, if 120
    // characters were already shown, only text from index 120 on is searched and returned.
    int mark = output().length();
    for (String l : lines) r.addCommandToQueue(l);
    // Each line is queued as if typed, so incomplete lines continue into the next one. The
    // returned text is everything after the mark and may hold more than expect.
    await(() -> output().substring(mark).contains(expect), expect);
    return output().substring(mark);
  }

  static String eval(String cmd) {
    try {
      // Evaluates synchronously, bypassing the command queue and the console output; any exception
      // becomes an AssertionError carrying the command.
      return r.ParseAndEval(cmd).asString();
    } catch (Exception e) {
      throw new AssertionError(cmd, e);
    }
  }

  /** A thread that answers the next modal dialog to show. */
  static Thread answer(Consumer<Window> answer) {
    // Every 100 ms, for up to 30 seconds, the EDT is scanned for a showing modal dialog; the first
    // one found is passed to answer and the thread ends. The one-element array carries the result
    // out of the lambda. If no dialog appears, the thread simply ends, and exceptions are only
    // printed.
    Thread t = new Thread(() -> {
      try {
        for (int i = 0; i < 300; i++) {
          Thread.sleep(100);
          boolean[] done = {false};
          onEdt(() -> {
            for (Window w : Window.getWindows()) {
              if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
                answer.accept(w);
                done[0] = true;
                return;
              }
            }
          });
          if (done[0]) return;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    t.start();
    return t;
  }

  /** Runs job on the EDT while another thread answers the modal dialog it opens. */
  static void withDialog(Runnable job, Consumer<Window> answer) throws Exception {
    // The answering thread must start before the job, because onEdt blocks while the modal dialog
    // is open. The dialog's own event loop keeps the EDT serving the answerer's invokeAndWait
    // calls.
    Thread t = answer(answer);
    onEdt(job);
    // Joining makes the test continue only after the dialog has been answered or the answerer has
    // given up.
    t.join();
  }

  static Consumer<Window> choose(File... f) {
    // A multi-selection chooser gets every file and any other chooser gets only the first, so at
    // least one file must be passed. approveSelection closes the chooser as its approve button
    // would.
    return w -> {
      JFileChooser fc = find(w, JFileChooser.class);
      if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(f);
      else fc.setSelectedFile(f[0]);
      fc.approveSelection();
    };
  }

  static void pressOk(Window w) {
    // The literal "OK" is tried first and then the program's localized text; if neither button
    // exists, nothing is pressed.
    for (String t : new String[] {"OK", env.dict.get("OK")}) {
      AbstractButton b = findButton(w, t);
      if (b != null) {
        b.doClick();
        return;
      }
    }
  }

  /**
   * Matches a button's text exactly, searching depth-first like find.
   */
  static AbstractButton findButton(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = findButton((Container) k, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  static void openDad() throws Exception {
    // Skips the load when flowers is already the current relation. Tests that import other
    // relations make the next call load it again.
    if (env.doc != null && env.rel != null && "flowers".equals(env.rel.getShortName())) return;
    // Each load writes to a fresh temporary directory.
    Path f = Files.createTempDirectory("rdad").resolve("flowers.dad");
    Files.writeString(f, DAD);
    // The old document is kept so that the wait can tell when a new one has replaced it. docChange
    // is cleared so that no save prompt interrupts the load.
    Object before = env.doc;
    env.docChange = false;
    onEdt(() -> env.inputFile(f.toString()));
    // Loaded means a new document, no running task, and a current relation.
    await(() -> env.doc != before && env.currentTask == null && env.rel != null, "relation loaded");
  }

  // ---- job 1: the console

  @Test
  @Order(1)
  void commandOutputReachesTheOutputArea() throws Exception {
    // The console echoes each command after its "> " prompt, ahead of the result.
    String out = run("[1] 42", "6 * 7");
    assertTrue(out.contains("> 6 * 7"), out);
  }

  @Test
  @Order(2)
  void continuationLinesMakeOneCommandAndOneHistoryEntry() throws Exception {
    // The first two lines are incomplete R, so R shows them as continuation input with "+ ". The
    // history keeps them as one entry, joined without a line break.
    String out = run("[1] 42", "f <- function(x) {", "x * 2 }", "f(21)");
    assertTrue(out.contains("+ x * 2 }"), out);
    // the history takes a command once R is back at its prompt, just after the output
    await(() -> r.historyList.contains("f <- function(x) {x * 2 }"), "history");
  }

  @Test
  @Order(3)
  void anErrorIsShownAndLeftOutOfTheHistory() throws Exception {
    // The stop message comes back as R's error text.
    String out = run("Error: harmless mistake", "stop(\"harmless mistake\")");
    assertTrue(out.contains("> stop(\"harmless mistake\")"), out);
    // A good command after the error: once it reaches the history, the error's turn has passed, so
    // the absence checked below is meaningful.
    run("[1] 3", "1 + 2");
    await(() -> r.historyList.contains("1 + 2"), "history");
    assertFalse(r.historyList.contains("stop(\"harmless mistake\")"));
  }

  @Test
  @Order(4)
  void stopInterruptsALongCommand() throws Exception {
    // Runs long enough that Stop arrives while the command is still going; busy is awaited first
    // so that Stop has something to interrupt.
    r.addCommandToQueue("for (i in 1:1e9) z <- i");
    await(() -> r.busy, "R busy");
    onEdt(() -> r.Stop());
    await(() -> output().contains("Interrupted:"), "interrupt");
    // The session still takes commands after the interrupt.
    run("after stop", "cat(\"after stop\\n\")");
  }

  @Test
  @Order(5)
  void upAndDownBrowseEarlierInput() throws Exception {
    // These two commands become the latest history entries for the browsing below.
    run("[1] 11", "10 + 1");
    run("[1] 12", "10 + 2");
    onEdt(() -> {
      // The input field's InputMap holds the Action objects themselves, so they are invoked here
      // without any key event.
      Action up = (Action) r.inputTextField.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
      Action down = (Action) r.inputTextField.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
      // Each up goes one entry further back from the latest (10 + 2, then 10 + 1), and down comes
      // forward again.
      up.actionPerformed(new ActionEvent(r.inputTextField, 0, ""));
      assertEquals("10 + 2", r.inputTextField.getText());
      up.actionPerformed(new ActionEvent(r.inputTextField, 0, ""));
      assertEquals("10 + 1", r.inputTextField.getText());
      down.actionPerformed(new ActionEvent(r.inputTextField, 0, ""));
      assertEquals("10 + 2", r.inputTextField.getText());
    });
  }

  // ---- job 2: history, objects, editor

  @Test
  @Order(10)
  void panelsFollowTheSessionAndTheEditorAssignsBack() throws Exception {
    // One command both defines obj2 and prints its length, so it shows up in the history and in
    // the object panel.
    run("[1] 3", "obj2 <- 1:3; length(obj2)");
    await(() -> r.historyList.contains("obj2 <- 1:3; length(obj2)"), "history");
    await(() -> Arrays.asList(r.objectPanel.objects).contains("obj2"), "object panel");
    int i = Arrays.asList(r.objectPanel.objects).indexOf("obj2");
    // classes runs parallel to objects, so the same index gives obj2's class.
    assertEquals("integer", r.objectPanel.classes[i]);

    // Opens an editor on obj2; its text is R's deparsed form of the value, 1:3.
    onEdt(() -> r.Reditor("obj2"));
    RobjectEditor ed = r.rObjectEditors.values().stream()
        .filter(e -> "obj2".equals(e.getObjName())).findFirst().get();
    assertEquals("1:3", ed.textArea.getText());
    // Editing the text marks the editor changed.
    onEdt(() -> ed.textArea.setText("c(5, 6)"));
    assertTrue(ed.docChange);
    // apply assigns the text back to obj2 in R, and on success returns true and clears docChange.
    onEdt(() -> assertTrue(ed.apply()));
    assertFalse(ed.docChange);
    assertEquals("5 6", eval("paste(obj2, collapse=\" \")"));
    // Closing takes the editor out of rObjectEditors.
    onEdt(() -> ed.close());
    assertFalse(r.rObjectEditors.containsValue(ed));
  }

  // ---- job 3: workspace and source

  @Test
  @Order(20)
  void workspaceSavedAndLoadedThroughTheChooserAndAFileSourced() throws Exception {
    Path dir = Files.createTempDirectory("rws");
    File ws = dir.resolve("w.RData").toFile();
    // Defines keep in R so that the saved workspace holds it.
    r.ParseAndEval("keep <- 99");
    // The workspace chooser is waited for before the save that uses it.
    await(() -> r.workSpace.filechooser != null, "chooser");
    // The chooser is answered with w.RData, so the workspace and the history file both land in
    // dir.
    withDialog(() -> r.workSpace.SaveObjects("save"), choose(ws));
    assertTrue(ws.length() > 0);
    assertTrue(dir.resolve(r.RhistoryFile).toFile().exists());

    // keep is removed so that only the load can bring it back. format gives "99" once keep exists
    // and "" before.
    r.ParseAndEval("rm(keep)");
    withDialog(() -> r.workSpace.load(), choose(ws));
    await(() -> "99".equals(eval("if (exists(\"keep\")) format(keep) else \"\"")), "loaded");

    File src = dir.resolve("s.R").toFile();
    // The sourced file prints through cat, which is how the console output shows that it ran.
    Files.writeString(src.toPath(), "sourced <- 7\ncat(\"sourced\", sourced, \"\\n\")\n");
    await(() -> r.source.filechooser != null, "chooser");
    withDialog(() -> r.source.read(), choose(src));
    await(() -> output().contains("sourced 7"), "sourced");
  }

  @Test
  @Order(21)
  void theBackupTimerWritesTheWorkspace() throws Exception {
    // The backup file's modification time before the timer is shortened is the baseline for the
    // wait.
    File backup = new File(r.workSpace.backupFile);
    long before = backup.lastModified();
    long period = env.RbackupPeriod;
    // A smaller period is set, and reset restarts the timer with it.
    env.RbackupPeriod = 300;
    r.workSpace.reset();
    try {
      await(() -> backup.lastModified() > before, "backup");
    } finally {
      // Restored in finally, and reset again, so the timer goes back to the program's own period
      // even if the wait failed.
      env.RbackupPeriod = period;
      r.workSpace.reset();
    }
  }

  @Test
  @Order(22)
  void autoLoadRestoresWorkspaceAndHistoryAtStart() throws Exception {
    Path dir = Files.createTempDirectory("rstart");
    r.ParseAndEval("restored <- \"yes\"");
    // Saves restored into TRAD.RData in dir. Backslashes become slashes so that a Windows path is
    // a valid R string.
    r.ParseAndEval("save(restored, file=\"" + dir.resolve("TRAD.RData").toString().replace('\\', '/') + "\")");
    r.ParseAndEval("rm(restored)");
    // The history file holds a blank line between its two commands.
    Files.writeString(dir.resolve(r.RhistoryFile), "old <- 1\n\nold + 1\n");
    String load = r.LoadDir;
    // setup runs with LoadDir pointed at dir and restores the workspace and history from there;
    // LoadDir is put back in finally.
    r.LoadDir = dir.toString();
    try {
      r.setup();
    } finally {
      r.LoadDir = load;
    }
    assertEquals("yes", eval("restored"));
    assertTrue(r.historyList.contains("old + 1"));
    // setup also leaves a .RData file in the load directory.
    assertTrue(dir.resolve(".RData").toFile().exists());
  }

  @Test
  @Order(23)
  void theWorkspaceFilterTakesDirectoriesAndRData() throws Exception {
    // Accepts directories and names ending in .RData or .rda, and rejects other files such as .R
    // scripts.
    RDataFilter f = new RDataFilter(env);
    File dir = Files.createTempDirectory("filter").toFile();
    assertTrue(f.accept(dir));
    assertTrue(f.accept(new File(dir, "a.RData")));
    assertTrue(f.accept(new File(dir, "a.rda")));
    assertFalse(f.accept(new File(dir, "a.R")));
  }

  // ---- job 4: packages

  @Test
  @Order(30)
  void packagesAreListedAndALocalArchiveInstalls() throws Exception {
    // installed() fills the dialog's table of installed packages and its search list.
    onEdt(() -> r.packages.installed());
    assertTrue(r.packages.dialog.isVisible());
    boolean stats = false;
    for (int i = 0; i < r.packages.installedModel.getRowCount(); i++) {
      stats |= "stats".equals(r.packages.installedModel.getValueAt(i, 0));
    }
    assertTrue(stats);
    // R's search list starts with the global environment.
    assertEquals(".GlobalEnv", r.packages.searchList.getModel().getElementAt(0));
    onEdt(() -> r.packages.dialog.setVisible(false));

    // A minimal source package: DESCRIPTION, a NAMESPACE exporting tiny, and one R file.
    Path dir = Files.createTempDirectory("rpkg");
    Path pkg = dir.resolve("tinypkg");
    Files.createDirectories(pkg.resolve("R"));
    Files.writeString(pkg.resolve("DESCRIPTION"), "Package: tinypkg\nVersion: 0.1\nTitle: Tiny\n"
        + "Description: A tiny package.\nAuthor: t\nMaintainer: t <t@localhost>\nLicense: GPL-2\n");
    Files.writeString(pkg.resolve("NAMESPACE"), "export(tiny)\n");
    Files.writeString(pkg.resolve("R").resolve("tiny.R"), "tiny <- function() \"tiny works\"\n");
    File tar = dir.resolve("tinypkg_0.1.tar.gz").toFile();
    // Packed with the system tar, which must exit with status 0.
    assertEquals(0, new ProcessBuilder("tar", "czf", tar.getPath(), "-C", dir.toString(), "tinypkg")
        .inheritIO().start().waitFor());
    String lib = Files.createDirectories(dir.resolve("lib")).toString();
    // The new library is put first on .libPaths so that the install goes there and the check below
    // finds it.
    r.ParseAndEval(".libPaths(c(\"" + lib + "\", .libPaths()))");

    withDialog(() -> r.packages.localInstall(dir.toString()), choose(tar));
    // Installation is done when the package's DESCRIPTION is in lib, R is idle and no command
    // waits.
    await(() -> new File(lib, "tinypkg/DESCRIPTION").exists() && !r.busy && r.commandQueue.isEmpty(), "install");
    run("[1] \"tiny works\"", "library(tinypkg); tiny()");
  }

  // ---- job 5: relation <-> R

  @Test
  @Order(40)
  void anExportedRelationReadsBackInRWithItsColumns() throws Exception {
    openDad();
    // Removes any flowers left by an earlier export so that the checks below see this one.
    r.ParseAndEval("if (exists(\"flowers\", inherits=FALSE)) rm(flowers)");
    onEdt(() -> r.dataTable.export());
    assertEquals("len wid kind", eval("paste(names(flowers), collapse=\" \")"));
    // The Mark column kind becomes a factor whose levels are c1's labels.
    assertEquals("factor", eval("class(flowers$kind)"));
    assertEquals("setosa virginica setosa virginica", eval("paste(flowers$kind, collapse=\" \")"));
    // The NA in len's third row stays NA in R.
    assertEquals("TRUE", eval("format(is.na(flowers$len[3]))"));
    // Long names travel in a separate hidden object, .flowers.
    assertEquals("Length Width Kind", eval("paste(unlist(.flowers$LongNames), collapse=\" \")"));

    r.ParseAndEval("if (exists(\"Pc\", inherits=FALSE)) rm(Pc)");
    onEdt(() -> r.pc.export());
    // The export of r.pc must give an R object Pc with dimensions 4 by 3.
    assertEquals("4 3", eval("paste(dim(Pc), collapse=\" \")"));
  }

  @Test
  @Order(41)
  void aDataFramePutInOutComesBackAsARelation() throws Exception {
    openDad();
    // Assigning an object's name to .Out makes the program import that data frame as a new
    // relation.
    r.addCommandToQueue("dd <- data.frame(a=c(1.5, 2, 3), b=factor(c(\"u\", \"v\", \"u\")), ok=c(TRUE, FALSE, NA)); .Out <- \"dd\"");
    await(() -> env.rel != null && env.rel.getShortName().startsWith("dd") && env.currentTask == null, "imported");
    assertArrayEquals(new String[] {"a", "b", "ok"}, env.rel.getShortNames());
    // The R logical column ok, the third main vector, comes in with the Logical data type.
    assertEquals("Logical", env.rel.getMainVector(2).getDataTypeByName());
    // The program removes .Out once it has read it.
    await(() -> "FALSE".equals(eval("format(exists(\".Out\"))")), ".Out removed");
  }

  @Test
  @Order(45)
  void theColoringColumnComesFirstOnceAndAnIdFactorJoinsTheRowNames() throws Exception {
    openDad();
    // nm has one level per row, so it is an ID; b colours the wefts
    r.addCommandToQueue("cc <- data.frame(nm=factor(c(\"p\", \"q\", \"r\")), a=c(1.5, 2, 3), b=factor(c(\"u\", \"v\", \"u\"))); "
        + ".Out <- structure(\"cc\", coloring=\"b\")");
    await(() -> env.rel != null && env.rel.getShortName().startsWith("cc") && env.currentTask == null, "imported");
    // The coloring attribute names b, so b comes first, followed by a; nm is not among the main
    // vectors.
    assertEquals(Arrays.asList("b", "a"), Arrays.asList(env.rel.getShortNames()));
    // Two ID vectors come back, with nm first.
    assertEquals(2, env.rel.getIDVectors().length);
    assertEquals("nm", env.rel.getIDVectors()[0].getShortName());
  }

  @Test
  @Order(42)
  void anExportedRelationComesBackWithItsNames() throws Exception {
    openDad();
    r.ParseAndEval("if (exists(\"flowers\", inherits=FALSE)) rm(flowers)");
    // The export writes flowers together with its hidden list, .flowers.
    onEdt(() -> r.dataTable.export());
    // with its own hidden list the frame comes back as a new instance; the offer to save the
    // current one is declined
    Thread t = answer(w -> find(w, JFileChooser.class).cancelSelection());
    r.addCommandToQueue(".Out <- \"flowers\"");
    await(() -> env.rel != null && env.rel.getShortName().startsWith("flowers_R") && env.currentTask == null, "imported");
    t.join();
    // The long names come back from .flowers.
    assertEquals("Length", env.rel.getMainVector(0).getLongName());
    assertEquals("Kind", env.rel.getMainVector(2).getLongName());
  }

  @Test
  @Order(46)
  void aLevelAddedAfterTheExportComesBackAsItsOwnLabel() throws Exception {
    // the new document's kind has the id of the shown relation's kind, whose codes are not taken
    openDad();
    r.ParseAndEval("if (exists(\"flowers\", inherits=FALSE)) rm(flowers)");
    onEdt(() -> r.dataTable.export());
    Thread t = answer(w -> find(w, JFileChooser.class).cancelSelection());
    // Adds a third level, other, and uses it in the first row before sending the frame back.
    r.addCommandToQueue("levels(flowers$kind) <- c(levels(flowers$kind), \"other\"); flowers$kind[1] <- \"other\"; "
        + ".Out <- \"flowers\"");
    await(() -> env.rel != null && env.rel.getShortName().startsWith("flowers_R") && env.currentTask == null, "imported");
    t.join();
    // The code keeps the exported labels in order and appends the new label after them.
    assertArrayEquals(new String[] {"setosa", "virginica", "other"}, env.rel.getMainVector(2).getCode());
  }

  @Test
  @Order(43)
  void anLmComesBackAsResidualsAndContributions() throws Exception {
    openDad();
    // run waits for the class, so the model exists before .Out names it.
    run("[1] \"lm\"", "ir <- iris[seq(1, 150, 5), ]; fit <- lm(Sepal.Length ~ Petal.Length + Species, data=ir); class(fit)");
    // R's thread shows the result at its next prompt and asks for the new table's long name
    Thread t = answer(RInteractiveTest::pressOk);
    r.addCommandToQueue(".Out <- \"fit\"");
    await(() -> env.rel != null && Arrays.asList(env.rel.getShortNames()).contains("resid") && env.currentTask == null, "lm shown");
    t.join();
    // An lm comes back as the column resid plus the model's terms, in the formula's order.
    assertEquals(Arrays.asList("resid", "Petal.Length", "Species"), Arrays.asList(env.rel.getShortNames()));
  }

  @Test
  @Order(47)
  void anLmComesBackWithNoDocumentWhileTheSecondLanguageIsShown() throws Exception {
    Path dir = Files.createTempDirectory("rlang");
    // The second language, Japanese, is chosen before a load that fails.
    Files.writeString(dir.resolve("pair.dad"), DAD2);
    env.docChange = false;
    onEdt(() -> env.inputFile(dir.resolve("pair.dad").toString()));
    await(() -> env.rel != null && "pair".equals(env.rel.getShortName()) && env.currentTask == null, "pair loaded");
    env.langs.setLanguage("Japanese");
    // a file that fails to load leaves no document, and the language as it was
    withDialog(() -> env.inputFile(dir.resolve("missing.dad").toString()), RInteractiveTest::pressOk);
    await(() -> env.doc == null && env.currentTask == null, "load failed");
    // Language number 1 is kept.
    assertEquals(1, env.langs.getLanguageNumber());

    Thread t = answer(RInteractiveTest::pressOk);
    // With no document open, the lm is imported under a name starting with the data frame's name,
    // ir.
    r.addCommandToQueue("ir <- iris[seq(1, 150, 5), ]; fit <- lm(Sepal.Length ~ Petal.Length + Species, data=ir); .Out <- \"fit\"");
    await(() -> env.rel != null && env.rel.getShortName().startsWith("ir_R") && env.currentTask == null, "lm shown");
    t.join();
    assertEquals(Arrays.asList("resid", "Petal.Length", "Species"), Arrays.asList(env.rel.getShortNames()));
  }

  @Test
  @Order(44)
  void outNamingAMissingObjectMakesNoRelation() throws Exception {
    Object rel = env.rel;
    // "1" is queued after the assignment so that the console moves on and prints the error.
    String out = run("not found", ".Out <- \"no_such_frame\"", "1");
    // The current relation is the same object as before.
    assertEquals(rel, env.rel);
    await(() -> "FALSE".equals(eval("format(exists(\".Out\"))")), ".Out removed");
    assertTrue(out.contains("Error"), out);
  }

  // ---- job 6: closing

  @Test
  @Order(99)
  void closeAsksTheEditorsAndEndsR() throws Exception {
    // Reditor(null) opens an editor that has no object name.
    onEdt(() -> r.Reditor(null));
    RobjectEditor ed = r.rObjectEditors.values().stream()
        .filter(e -> e.getObjName() == null).findFirst().get();
    // Any text makes the editor count as unsaved, so discarding is refused.
    onEdt(() -> ed.textArea.setText("1"));
    assertFalse(r.canDiscardEditors());
    onEdt(() -> ed.textArea.setText(""));
    // Clearing the text alone is not relied on; docChange is reset too before discarding is
    // allowed.
    ed.docChange = false;
    assertTrue(r.canDiscardEditors());

    // Close returns 0, hides the R frame and writes the history file into LoadDir.
    assertEquals(0, r.Close());
    assertFalse(r.Rframe.isVisible());
    assertTrue(new File(r.LoadDir, r.RhistoryFile).exists());
  }
}
