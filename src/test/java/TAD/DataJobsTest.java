/*
 * Runs the program's data jobs end to end on the one shared program instance. Each test writes a
 * file, loads it through reload or inputFile, and inspects the resulting relation, document or
 * dialog. Presser threads answer the modal dialogs a job opens, and idle waits until the previous
 * task is over before the next step starts. Tests share the current document and its change flag,
 * so open and noChangeLeft clear docChange to keep save prompts out of later tests.
 */
package TAD;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Each data job through the program's own path: reading tables and instances, saving, the data
// tables dialog, the data table view, editing vectors, the introduction and explanations.
class DataJobsTest {

  /**
   * Holds two relations over the same vectors: rel_2 takes only len and wid. dv_3 is a Mark whose
   * labels carry a unit, and the DOCTYPE names a DTD file the test does not provide.
   */
  static final String DAD =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<!DOCTYPE DandD SYSTEM \"DandD_3.1.13.dtd\">\n"
      + "<DandD Id=\"1711411200000\">\n"
      + " <Title Title=\"t1\" Language=\"English\"/>\n"
      + " <BackGround><Introduction Introduction=\"i1\"/></BackGround>\n"
      + " <Data>\n"
      + "  <Relation Id=\"rel_1\" ShortName=\"iris\" Columns=\"dv_1 dv_2 dv_3\" LongName=\"r1\" TargetObject=\"o1\" Explanation=\"e1\"/>\n"
      + "  <Relation Id=\"rel_2\" ShortName=\"iris.d1\" Columns=\"dv_1 dv_2\" LongName=\"r2\" TargetObject=\"o1\"/>\n"
      + " </Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"dv_1\" DataType=\"Measurement\" ShortName=\"len\" LongName=\"n1\"> 5.1 4.9 NA 7.0</DataVector>\n"
      + "  <DataVector Id=\"dv_2\" DataType=\"Measurement\" ShortName=\"wid\" LongName=\"n2\"> 1.4 1.3 1.5 4.7</DataVector>\n"
      + "  <DataVector Id=\"dv_3\" DataType=\"Mark\" Code=\"c1\" ShortName=\"weight\" LongName=\"n3\"> 1 2 1 2</DataVector>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Flowers</Text><Text Id=\"i1\">Four flowers.</Text><Text Id=\"e1\">Measured in cm.</Text>"
      + "<Name Id=\"r1\">Iris sample</Name><Name Id=\"r2\">Iris part</Name><Name Id=\"o1\">Flower</Name>"
      + "<Name Id=\"n1\">Length</Name><Name Id=\"n2\">Width</Name><Name Id=\"n3\">Weight</Name>"
      + "<Code Id=\"c1\">\"12kg\" \"13.5kg\"</Code></Appendix>\n"
      + "</DandD>\n";

  // tables iris and irisX, and grp.sub under a parent-only row grp
  static final String TABLES = DAD.replace("ShortName=\"iris.d1\"", "ShortName=\"irisX\"")
      .replace(" </Data>", "  <Relation Id=\"rel_3\" ShortName=\"grp.sub\" Columns=\"dv_1 dv_2\" LongName=\"r2\" TargetObject=\"o1\"/>\n </Data>");

  // iris with two more marks, whose labels are times of day
  static final String TIMES = DAD.replace("Columns=\"dv_1 dv_2 dv_3\"", "Columns=\"dv_1 dv_2 dv_3 dv_4 dv_5\"")
      .replace(" </DataBody>", "  <DataVector Id=\"dv_4\" DataType=\"Mark\" Code=\"c4\" ShortName=\"start\" LongName=\"n1\"> 1 2 1 2</DataVector>\n"
          + "  <DataVector Id=\"dv_5\" DataType=\"Mark\" Code=\"c5\" ShortName=\"stop\" LongName=\"n2\"> 2 1 2 1</DataVector>\n </DataBody>")
      .replace("</Appendix>", "<Code Id=\"c4\">\"01:30\" \"02:45\"</Code><Code Id=\"c5\">\"10:05\" \"11:20\"</Code></Appendix>");

  // two long names for one target object; a Logical with no code, a Time, and time stamps as labels
  static final String DAYS =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<DandD Id=\"1711411200002\">\n"
      + " <Title Title=\"t1\" Language=\"English\"/>\n"
      + " <BackGround><Introduction Introduction=\"i1\"/></BackGround>\n"
      + " <Data><Relation Id=\"rel_1\" ShortName=\"days\" Columns=\"dv_1 dv_2 dv_3 dv_4\" LongName=\"r1 r2\" TargetObject=\"o1\"/></Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"dv_1\" DataType=\"Measurement\" ShortName=\"speed\" LongName=\"n1\"> 5 6 NA 6</DataVector>\n"
      + "  <DataVector Id=\"dv_2\" DataType=\"Logical\" ShortName=\"ok\" LongName=\"n2\"> 0 1 NA 1</DataVector>\n"
      + "  <DataVector Id=\"dv_3\" DataType=\"Time\" ShortName=\"when\" LongName=\"n3\"> 1000000000000 1000086400000 1000172800000 1000259200000</DataVector>\n"
      + "  <DataVector Id=\"dv_4\" DataType=\"Mark\" ShortName=\"stamp\" LongName=\"n4\"> 2020/01/05-10:20 2020/01/06-11:00 2020/01/05-10:20 2020/01/07-09:30</DataVector>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Days</Text><Text Id=\"i1\">Four days.</Text><Name Id=\"r1\">Four days</Name><Name Id=\"r2\">Vier Tage</Name>"
      + "<Name Id=\"o1\">Day</Name><Name Id=\"n1\">Speed</Name><Name Id=\"n2\">OK</Name><Name Id=\"n3\">When</Name><Name Id=\"n4\">Stamp</Name></Appendix>\n"
      + "</DandD>\n";

  /** Waits until no task runs and the stop button is back to reload, as a new task needs. */
  static void idle(TRAD env) throws Exception {
    // Waits at most 600 rounds of 100 ms, about a minute, and returns without failing if the
    // program never becomes idle. The empty EDT job lets events queued before it run, so state
    // they change is seen.
    for (int i = 0; i < 600 && (env.currentTask != null || env.stopButton != 0); i++) {
      Thread.sleep(100);
      onEdt(() -> { });
    }
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component k : c.getComponents()) {
      // When text is given, a matching component is cast to AbstractButton to read its text, so
      // text may only be passed for button types. Null text accepts the first component of the
      // type.
      if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  /**
   * Answers every modal dialog that shows while it runs: prepare sees it first, then the first
   * button among OK and Yes is pressed, or a file chooser approves its selection.
   */
  static class Presser extends Thread {
    /**
     * Written by the test thread and read by this thread's loop, hence volatile.
     */
    volatile boolean stop = false;
    final TRAD env;
    final Consumer<Window> prepare;
    /**
     * Maps each modal dialog to the time it was first noticed. The entry is removed when the
     * dialog is answered, so a reused window waits again.
     */
    final java.util.Map<Window, Long> seen = new java.util.HashMap<>();

    Presser(TRAD env, Consumer<Window> prepare) {
      this.env = env;
      this.prepare = prepare;
      // As a daemon it never keeps the JVM alive, and it starts itself on construction.
      setDaemon(true);
      start();
    }

    public void run() {
      while (!stop) {
        try {
          // Each round runs on the EDT and answers at most one dialog; a dialog with neither a
          // chooser nor a matching button is skipped.
          Thread.sleep(200);
          onEdt(() -> {
            for (Window w : Window.getWindows()) {
              if (!(w instanceof Dialog) || !w.isShowing() || !((Dialog) w).isModal()) continue;
              // a dialog answered before its shown event is handled would be reset by it
              long now = System.currentTimeMillis();
              // computeIfAbsent stores now on first sight, so the difference is 0 and the dialog
              // waits. With 200 ms rounds, a dialog first seen at t is answered in the first round
              // at or after t + 400.
              if (now - seen.computeIfAbsent(w, k -> now) < 400) continue;
              seen.remove(w);
              if (prepare != null) prepare.accept(w);
              JFileChooser fc = find((Container) w, JFileChooser.class, null);
              // A chooser is approved with its current selection, which prepare may have set.
              if (fc != null) { fc.approveSelection(); return; }
              // The localized OK, the literal OK and the localized Yes are tried in that order.
              for (String t : new String[] {env.dict.get("OK"), "OK", env.dict.get("Yes")}) {
                AbstractButton b = find((Container) w, AbstractButton.class, t);
                if (b != null) { b.doClick(); return; }
              }
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /** Opens path as the reload button does and answers the dialogs until the program is idle. */
  static void open(TRAD env, String path, Consumer<Window> prepare) throws Exception {
    // A task still running would hold off the reload, so the program must be idle first.
    idle(env);
    // no save prompt for what earlier tests changed
    env.docChange = false;
    Document before = env.doc;
    Presser p = new Presser(env, prepare);
    onEdt(() -> {
      // reload loads whatever path currentURL holds, as the reload button does.
      env.topPanel.currentURL = path;
      env.reload();
    });
    // Waits up to a minute for a new document with no task running; a load that makes no new
    // document runs out the full minute.
    for (int i = 0; i < 600 && (env.doc == before || env.currentTask != null); i++) Thread.sleep(100);
    // The extra 300 ms leaves the presser time to answer a dialog shown at the end of the load.
    Thread.sleep(300);
    p.stop = true;
    p.join();
  }

  // what a test changed is not left for a save prompt in the tests after it
  @AfterEach
  void noChangeLeft() throws Exception {
    // AppFixture.start only returns the existing instance here.
    idle(AppFixture.start());
    AppFixture.start().docChange = false;
  }

  /** Opens the vectors dialog of the current table, as its button does, without waiting for it. */
  static Window vectorsDialog(TRAD env) throws Exception {
    // invokeLater rather than invokeAndWait, because edit shows a modal dialog that would block
    // the caller. The result may be null or not showing if the dialog took longer than about 10
    // seconds.
    SwingUtilities.invokeLater(() -> env.editDataVectors.edit());
    for (int i = 0; i < 100 && (env.dg0 == null || !env.dg0.isShowing()); i++) Thread.sleep(100);
    return env.dg0;
  }

  /** The data type box of column i of the vectors dialog. */
  static JComboBox<?> typeBox(Container c, int i) {
    for (Component k : c.getComponents()) {
      // The type box is the combo box whose action command is the column index and whose model
      // offers Mark, which tells it apart from other boxes of the same column.
      if (k instanceof JComboBox && String.valueOf(i).equals(((JComboBox<?>) k).getActionCommand())
          && ((javax.swing.DefaultComboBoxModel<?>) ((JComboBox<?>) k).getModel()).getIndexOf("Mark") >= 0) return (JComboBox<?>) k;
      if (k instanceof Container) {
        JComboBox<?> b = typeBox((Container) k, i);
        if (b != null) return b;
      }
    }
    return null;
  }

  static DataVector vector(Relation rel, String shortName) {
    // Throws NoSuchElementException when no main vector has that short name.
    return Arrays.stream(rel.getMainVectors()).filter(v -> v.getShortName().equals(shortName)).findFirst().get();
  }

  static double[] body(DataVector v) {
    return v.getBody();
  }

  static String[] shortNames(DataVector[] v) {
    return Arrays.stream(v).map(DataVector::getShortName).toArray(String[]::new);
  }

  @Test
  void csvOpensAsRelationOfTypedVectors() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("csv").resolve("shop.csv");
    // Rows hold a name, a weight with a unit, a colour label and a price; the pear's price is "-".
    Files.writeString(f, "item,weight,colour,price\napple,12kg,red,1.5\npear,13kg,green,-\nplum,11kg,red,2\n");
    open(env, f.toString(), null);
    Relation rel = env.rel;
    assertEquals("shop", rel.getShortName());
    DataVector[] v = rel.getMainVectors();
    // item becomes the ID vector rather than a main vector.
    assertArrayEquals(new String[] {"weight", "colour", "price"}, shortNames(v));
    assertEquals("Measurement", v[0].getDataTypeByName());
    // The labels 12kg, 13kg and 11kg turn into the numbers 12, 13 and 11 with the unit kg.
    assertEquals("kg", v[0].getUnit());
    assertArrayEquals(new double[] {12, 13, 11}, body(v[0]));
    assertEquals("Mark", v[1].getDataTypeByName());
    // Colour labels are kept in order of first appearance: red, then green.
    assertArrayEquals(new String[] {"red", "green"}, v[1].getCode());
    // The "-" price in row 1 becomes NA.
    assertTrue(v[2].isNA(1));
    assertEquals("item", rel.getIDVectors()[0].getShortName());
    // A table read from CSV is a new, unsaved instance.
    assertTrue(env.docChange);
  }

  @Test
  void excelSheetsJoinedByUnion() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("xlsx").resolve("book.xlsx");
    try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f.toFile())) {
      // Two sheets, s0 and s1, each with a header row and two rows; x is 10 * s + r, giving 1, 2
      // for the first sheet and 11, 12 for the second.
      for (int s = 0; s < 2; s++) {
        Sheet sh = wb.createSheet("s" + s);
        sh.createRow(0).createCell(0).setCellValue("x");
        sh.getRow(0).createCell(1).setCellValue("group");
        for (int r = 1; r <= 2; r++) {
          sh.createRow(r).createCell(0).setCellValue(10 * s + r);
          sh.getRow(r).createCell(1).setCellValue(s == 0 ? "a" : "b");
        }
      }
      wb.write(out);
    }
    // the sheet dialog: both sheets, joined
    open(env, f.toString(), w -> {
      // prepare only acts on the sheet dialog: without a Union box it leaves the dialog as it is.
      JCheckBox union = find((Container) w, JCheckBox.class, env.dict.get("Union"));
      if (union == null) return;
      union.setSelected(true);
      // Both sheet boxes are ticked, and then the presser presses OK.
      for (int i = 1; i <= 2; i++) find((Container) w, JCheckBox.class, "sheet " + i).setSelected(true);
    });
    DataVector[] v = env.rel.getMainVectors();
    assertEquals("book_1-2_001", env.rel.getShortName());
    // The union stacks the sheets' rows in sheet order.
    assertArrayEquals(new double[] {1, 2, 11, 12}, body(v[0]));
    assertArrayEquals(new String[] {"a", "b"}, v[1].getCode());
  }

  @Test
  void dadWithDoctypeButNoDtdLoadsAndReloads() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("dad").resolve("iris.dad");
    Files.writeString(f, DAD);
    open(env, f.toString(), null);
    // Loading succeeds even though the named DTD is absent, and keeps the root's Id.
    assertEquals("1711411200000", env.doc.getDocumentElement().getAttribute("Id"));
    assertEquals(2, env.relations.length);
    // The frame title is the text of the Title's t1 entry.
    assertEquals("Flowers", env.frame.getTitle());
    Document first = env.doc;
    onEdt(() -> env.reload());
    // A reload must build a new Document with the same two relations.
    for (int i = 0; i < 300 && (env.doc == first || env.currentTask != null); i++) Thread.sleep(100);
    assertTrue(env.doc != first);
    assertEquals(2, env.relations.length);
  }

  @Test
  void everyDottedSuffixOfAShortNameKeepsItsDot() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("suffix").resolve("s.dad");
    Files.writeString(f, DAD.replace("ShortName=\"iris.d1\"", "ShortName=\"iris.c1.e2\""));
    open(env, f.toString(), null);
    assertTrue(Arrays.asList(env.relationShortNames).contains("iris.v1.d2"), Arrays.toString(env.relationShortNames));
  }

  @Test
  void instanceTakesTheProgramsLanguagesAndEmptiesOnRemove() throws Exception {
    TRAD env = AppFixture.start();
    Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new org.xml.sax.InputSource(new java.io.StringReader(TopPanelTest.MONTHLY)));
    DandDinstance d = new DandDinstance(env);
    d.setDocument(doc);
    // The program's languages are written into the Title's Language attribute, in the given order.
    d.accomodateLangs(new String[] {"English", "Japanese"});
    assertEquals("English Japanese", d.Title.getAttribute("Language"));
    Element data = d.Data;
    // remove empties the Data element and detaches the root from its document.
    d.remove();
    assertEquals(0, data.getChildNodes().getLength());
    assertNull(doc.getDocumentElement());
  }

  @Test
  void valueSetOnAnEmptyElementIsKept() throws Exception {
    TRAD env = AppFixture.start();
    Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new org.xml.sax.InputSource(new java.io.StringReader("<DandD><Appendix><Name Id=\"n1\"/></Appendix></DandD>")));
    // n1 starts with no text child, so setting its value has to create one.
    Id ids = new Id(doc, env);
    ids.setNodeValue("n1", "Length");
    assertEquals("Length", ids.getNodeValue("n1"));
  }

  @Test
  void targetObjectRenewedWhenLongNamesOutnumberIt() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("target").resolve("days.dad");
    Files.writeString(f, DAYS);
    open(env, f.toString(), null);
    // DAYS gives relation days two long names but one target object; after o1's text changes,
    // setTarget renews the relation's copy.
    env.docEId.setNodeValue("o1", "Date");
    env.rel.setTarget();
    assertEquals("Date", env.rel.getTargetObjects()[0]);
  }

  @Test
  void vectorsConvertAndCloneWithTheirData() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("convert").resolve("days.dad");
    Files.writeString(f, DAYS);
    open(env, f.toString(), null);
    DataVector when = env.rel.getDvById("dv_3");
    // A clone keeps its type, its long-valued body and its weights.
    DataVector copy = when.clone();
    assertEquals("Time", copy.getDataTypeByName());
    assertArrayEquals(when.getBodyLong(), copy.getBodyLong());
    assertArrayEquals(when.getWeight(), copy.getWeight());
    // numbers become ordered levels; labels keep theirs
    DataVector speed = new DataVector("dv_1", env.rel, env);
    speed.changeDataType(DataVector.ORDERED_MARK);
    assertEquals("Ordered Mark", speed.getDataTypeByName());
    // speed is 5, 6, NA, 6: the numbers become the levels 5.0 and 6.0, and the body becomes 1, 2,
    // 0, 2, with NA as 0.
    assertArrayEquals(new String[] {"5.0", "6.0"}, speed.getCode(0));
    assertArrayEquals(new double[] {1, 2, 0, 2}, speed.getBody());
    DataVector stamp = new DataVector("dv_4", env.rel, env);
    String[] levels = stamp.getCode(0).clone();
    // stamp's labels are time stamps, and they stay as they were.
    stamp.changeDataType(DataVector.ORDERED_MARK);
    assertArrayEquals(levels, stamp.getCode(0));
    assertEquals("Time", speed.int2DataType(DataVector.TIME));
  }

  @Test
  void savedInstanceLoadsAgainWithItsRelations() throws Exception {
    TRAD env = AppFixture.start();
    Path dir = Files.createTempDirectory("save");
    Files.writeString(dir.resolve("in.dad"), DAD);
    open(env, dir.resolve("in.dad").toString(), null);
    String[] names = env.relationShortNames.clone();
    Path out = dir.resolve("out.dad");
    // Marked changed so that save writes the instance.
    env.docChange = true;
    // The presser points the save chooser at out.dad, so the reload below reads the saved copy.
    Presser p = new Presser(env, w -> {
      JFileChooser fc = find((Container) w, JFileChooser.class, null);
      if (fc != null) fc.setSelectedFile(out.toFile());
    });
    int[] r = new int[1];
    // save runs on the EDT and returns 0 once the file is written; it also clears docChange.
    onEdt(() -> r[0] = env.getDandDInstance().save("Save", dir.resolve("in.dad").toString(), null));
    p.stop = true;
    assertEquals(0, r[0]);
    assertTrue(!env.docChange);
    open(env, out.toString(), null);
    assertArrayEquals(names, env.relationShortNames);
    Element dv3 = env.docEId.getElement("dv_3");
    // The Mark's code keeps both labels after the round trip.
    assertEquals("\"12kg\" \"13.5kg\"", env.docEId.getNodeValue(dv3.getAttribute("Code")).trim());
  }

  @Test
  void dataTablesChooseRenameRemove() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("tables").resolve("t.dad");
    Files.writeString(f, DAD);
    open(env, f.toString(), null);
    // the newest relation is current; choose the other one
    onEdt(() -> env.showRelationTaskStart("rel_1", true));
    idle(env);
    assertEquals("iris", env.rel.getShortName());
    // updateTables writes the given text as the current relation's title.
    onEdt(() -> env.dataTables.updateTables("Irises"));
    idle(env);
    assertEquals("Irises", env.rel.getTitle());
    // remove the derived table, confirming the question
    onEdt(() -> {
      // set rebuilds the tree, and row 1 selects the derived table iris.d1.
      env.dataTables.set();
      env.dataTables.dataTableTree.setSelectionRows(new int[] {1});
    });
    Presser p = new Presser(env, null);
    // The remove adapter is built as the dialog does, with its index taken from dataTables; the
    // presser answers the confirmation.
    onEdt(() -> env.dataTables.new RemoveMouseAdapter() {{ setIndex(env.dataTables.index); }}.mouseClicked(null));
    p.stop = true;
    idle(env);
    assertNull(env.docEId.getElement("rel_2"));
    assertEquals(1, env.relations.length);
  }

  @Test
  void dataTablesRemoveATableBesideALongerNameAndAParentOnlyRow() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("tables").resolve("t.dad");
    Files.writeString(f, TABLES);
    open(env, f.toString(), null);
    // isChild must report iris as having a child when iris.d1 is in the list.
    assertTrue(env.dataTables.isChild("iris", new String[] {"iris", "iris.d1"}));
    // iris has no child: irisX is another table
    onEdt(() -> {
      env.dataTables.set();
      // Row 0 is iris; irisX is another table, not a child of it.
      env.dataTables.dataTableTree.setSelectionRows(new int[] {0});
    });
    Presser p = new Presser(env, null);
    onEdt(() -> env.dataTables.new RemoveMouseAdapter() {{ setIndex(env.dataTables.index); }}.mouseClicked(null));
    idle(env);
    assertNull(env.docEId.getElement("rel_1"));
    // the parent-only row grp and its leaf sub are the same table, asked for twice
    onEdt(() -> {
      env.dataTables.set();
      // Rows 1 and 2 are the parent-only row grp and its leaf sub, both standing for rel_3.
      env.dataTables.dataTableTree.setSelectionRows(new int[] {1, 2});
    });
    onEdt(() -> env.dataTables.new RemoveMouseAdapter() {{ setIndex(env.dataTables.index); }}.mouseClicked(null));
    p.stop = true;
    idle(env);
    assertNull(env.docEId.getElement("rel_3"));
    // Only irisX is left.
    assertArrayEquals(new String[] {"irisX"}, env.relationShortNames);
  }

  @Test
  void dataTableViewShowsAndCopiesRows() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("view").resolve("v.dad");
    Files.writeString(f, DAD);
    open(env, f.toString(), null);
    onEdt(() -> env.showRelationTaskStart("rel_1", true));
    idle(env);
    DataTableText dt = new DataTableText(env);
    env.dataTableText = dt;
    // DataTableText runs as a thread that builds the view; joining it and then polling for the
    // frame makes the table ready before it is read.
    dt.start();
    dt.join();
    for (int i = 0; i < 50 && (dt.dFrame == null || !dt.dFrame.isShowing()); i++) Thread.sleep(100);
    JTable t = dt.jtbl;
    assertEquals(4, t.getRowCount());
    String[] copied = new String[1];
    onEdt(() -> {
      t.clearSelection();
      // With no selection, the copy must yield a header line and all four rows, five lines in
      // total.
      t.getActionMap().get("copyCells").actionPerformed(null);
      try {
        copied[0] = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    String[] lines = copied[0].split("\n");
    assertEquals(5, lines.length);
    // Row 1 of the copy is the first data row, and it shows the label 12kg rather than its level.
    assertTrue(lines[1].contains("5.1") && lines[1].contains("12kg"), lines[1]);
    // rebuilt under a record filter, the table keeps every row
    onEdt(() -> dt.jtf.setText("5\\.1"));
    assertEquals(1, dt.jtbl.getRowCount());
    // the all-columns toggle rebuilds the table
    onEdt(() -> dt.setJTable(true, true));
    assertEquals(4, dt.jtbl.getModel().getRowCount());
    // every row is shown, so the rows toggle goes back to the first maxlines
    dt.maxlines = 2;
    onEdt(() -> dt.sorter.setRowFilter(javax.swing.RowFilter.regexFilter("5\\.1")));
    boolean[] all = new boolean[1];
    onEdt(() -> all[0] = dt.showDialog(-1));
    assertTrue(!all[0]);
    assertEquals(2, dt.jtbl.getModel().getRowCount());
    // myStop closes the view so that no frame is left for later tests.
    onEdt(() -> dt.myStop());
  }

  @Test
  void editDataVectorsTurnsLabelsWithUnitIntoNumbers() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("edit").resolve("e.dad");
    Files.writeString(f, DAD);
    open(env, f.toString(), null);
    onEdt(() -> env.showRelationTaskStart("rel_1", true));
    idle(env);
    String[] id = new String[1];
    // Mark2Numeric turns dv_3's labels into Double numbers and returns the new vector's Id.
    onEdt(() -> id[0] = env.editDataVectors.Mark2Numeric("dv_3", "Double", 0, "Measurement"));
    Element dv = env.docEId.getElement(id[0]);
    // The labels 12kg and 13.5kg become 12.0 and 13.5, following the levels 1, 2, 1, 2.
    assertEquals("12.0 13.5 12.0 13.5", String.join(" ", env.util.getDataBody(dv)));
    Element unit = env.docEId.getElement(dv.getAttribute("Unit"));
    // The unit stripped from the labels is kept in a separate element named by the Unit attribute.
    assertEquals("kg", env.util.getValue(unit));
    // the level table of the coded vector: level, label, frequency, ratio
    DataVector w = env.rel.getDvById("dv_3");
    JTable t = new CodeTableDialog(env).makeTable("Mark", 2, true,
        env.editDataVectors.makeValueAndFrequency(w, w.getNaFreq()), "", true);
    // Each level occurs twice in four rows, so column 2 holds the frequency 2.0 and column 3 the
    // ratio 2/4, 0.5000.
    assertEquals("2.0", t.getValueAt(0, 2));
    assertEquals("0.5000", t.getValueAt(1, 3));
    // The label column can be edited.
    assertTrue(t.isCellEditable(0, 1));
  }

  @Test
  void editDataVectorsTurnsMarksOfTimesIntoElapsedTime() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("times").resolve("t.dad");
    Files.writeString(f, TIMES);
    open(env, f.toString(), null);
    onEdt(() -> env.showRelationTaskStart("rel_1", true));
    idle(env);
    Relation before = env.rel;
    EditDataVectors ed = env.editDataVectors;
    Window w = vectorsDialog(env);
    // labels in no time format: the box goes back to Mark
    JComboBox<?> weight = typeBox(w, Arrays.asList(ed.Ids).indexOf("dv_3"));
    SwingUtilities.invokeLater(() -> weight.setSelectedItem("Elapsed Time"));
    Thread.sleep(1000);
    assertEquals("Mark", weight.getSelectedItem());
    // the right column first, then the left one, each with its format confirmed
    int start = Arrays.asList(ed.Ids).indexOf("dv_4"), stop = Arrays.asList(ed.Ids).indexOf("dv_5");
    // The higher column index is changed first; each change opens a format dialog owned by the
    // vectors dialog, and its OK is pressed.
    for (int i : new int[] {Math.max(start, stop), Math.min(start, stop)}) {
      JComboBox<?> box = typeBox(w, i);
      SwingUtilities.invokeLater(() -> box.setSelectedItem("Elapsed Time"));
      Window format = null;
      for (int k = 0; k < 100 && format == null; k++) {
        Thread.sleep(100);
        // The format dialog is found as any showing window owned by the vectors dialog.
        for (Window x : w.getOwnedWindows()) if (x.isShowing()) format = x;
      }
      Window fw = format;
      onEdt(() -> find((Container) fw, AbstractButton.class, "OK").doClick());
    }
    // OK, and the proposed long name of the new table
    Presser p = new Presser(env, null);
    // A changed vector produces a new relation, so the wait ends when env.rel is replaced.
    for (int i = 0; i < 100 && env.rel == before; i++) Thread.sleep(100);
    p.stop = true;
    idle(env);
    assertEquals("Elapsed Time", vector(env.rel, "start").getDataTypeByName());
    // start's labels 01:30 and 02:45 become milliseconds: 1.5 h is 5400000 and 2.75 h is 9900000,
    // following the levels 1, 2, 1, 2.
    assertArrayEquals(new double[] {5400000, 9900000, 5400000, 9900000}, body(vector(env.rel, "start")));
    // stop's levels are 2, 1, 2, 1, so 11:20 (40800000) comes first and 10:05 (36300000) second.
    assertArrayEquals(new double[] {40800000, 36300000, 40800000, 36300000}, body(vector(env.rel, "stop")));
  }

  @Test
  void levelTableSortedByLabelKeepsEachLabelOnItsLevel() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("levels").resolve("l.dad");
    Files.writeString(f, DAD);
    open(env, f.toString(), null);
    onEdt(() -> env.showRelationTaskStart("rel_1", true));
    idle(env);
    Relation before = env.rel;
    EditDataVectors ed = env.editDataVectors;
    vectorsDialog(env);
    int k = Arrays.asList(ed.Ids).indexOf("dv_3");
    SwingUtilities.invokeLater(() -> ed.codeButton[k].doClick());
    for (int i = 0; i < 100 && (env.dg1 == null || !env.dg1.isShowing()); i++) Thread.sleep(100);
    onEdt(() -> {
      // labels descending: 13.5kg shows first
      ed.tbl.getRowSorter().toggleSortOrder(1);
      ed.tbl.getRowSorter().toggleSortOrder(1);
      // The edit is made in view row 0 and must reach level 2, not model row 0.
      ed.tbl.setValueAt("13.5 kg", 0, 1);
      find(env.dg1, AbstractButton.class, "OK").doClick();
    });
    // OK, and the proposed long name of the new table
    Presser p = new Presser(env, null);
    for (int i = 0; i < 100 && env.rel == before; i++) Thread.sleep(100);
    p.stop = true;
    idle(env);
    DataVector v = vector(env.rel, "weight");
    assertArrayEquals(new String[] {"12kg", "13.5 kg"}, v.getCode());
    // Only the label changes; the levels in the body stay 1, 2, 1, 2.
    assertArrayEquals(new double[] {1, 2, 1, 2}, body(v));
  }

  @Test
  void introductionAndExplanationAreWritten() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("intro").resolve("i.dad");
    Files.writeString(f, DAD);
    open(env, f.toString(), null);
    // rel_2 has no Explanation attribute, unlike rel_1.
    onEdt(() -> env.showRelationTaskStart("rel_2", true));
    idle(env);
    // Writes the introduction text into i1 and marks the document changed.
    onEdt(() -> env.danddEd.setIntroduction("Five flowers.", env.getDandDInstance().Introductionlist));
    assertEquals("Five flowers.", env.docEId.getNodeValue("i1"));
    assertTrue(env.docChange);
    // a right click on the title edits the explanation of a relation that had none
    Presser p = new Presser(env, w -> {
      javax.swing.JTextArea a = find((Container) w, javax.swing.JTextArea.class, null);
      if (a != null) a.setText("Half of it.");
    });
    // A right-button click on the visual operation, built by hand and given straight to
    // showOrEditExp.
    java.awt.event.MouseEvent right = new java.awt.event.MouseEvent(env.getVisualOperation(), 0, 0,
        java.awt.event.InputEvent.BUTTON3_DOWN_MASK, 10, 10, 10, 10, 1, false, java.awt.event.MouseEvent.BUTTON3);
    onEdt(() -> new DandDEditor(env).showOrEditExp(right));
    p.stop = true;
    String exp = env.getCurrentRelationElement().getAttribute("Explanation");
    // The relation now carries an Explanation Id, and the element it names holds the text typed
    // into the dialog.
    assertNotNull(env.docEId.getElement(exp));
    assertEquals("Half of it.", env.docEId.getNodeValue(exp));
  }

  @Test
  void emptyFileAndMissingPathLoadNothing() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempFile("empty", ".csv");
    idle(env);
    Document before = env.doc;
    // The presser answers whatever error dialogs the two failed loads show.
    Presser p = new Presser(env, null);
    onEdt(() -> env.inputFile(f.toString()));
    idle(env);
    onEdt(() -> env.inputFile(f.getParent().resolve("no-such-file.csv").toString()));
    idle(env);
    p.stop = true;
    // Neither load replaces the current document or leaves a task running.
    assertTrue(env.doc == before);
    assertNull(env.currentTask);
  }

  /** Opens path and presses Esc (which stops the current task) while the load waits in a dialog. */
  static Thread escWhileLoadAsks(TRAD env, Path path) throws Exception {
    idle(env);
    env.docChange = false;
    // Windows open before the load are recorded so that only dialogs opened by the load are
    // counted and later disposed.
    Set<Window> before = new HashSet<Window>(Arrays.asList(Window.getWindows()));
    onEdt(() -> env.inputFile(path.toString()));
    Thread task = null;
    Window asks = null;
    for (int i = 0; i < 300 && asks == null; i++) {
      Thread.sleep(100);
      // The task is captured while it runs, because currentTask is cleared once the task ends.
      if (env.currentTask != null) task = env.currentTask;
      for (Window w : Window.getWindows()) {
        if (!before.contains(w) && w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) asks = w;
      }
    }
    assertNotNull(asks);
    // stopCurrentTask is what Esc triggers; the task then gets up to five seconds to end.
    onEdt(env::stopCurrentTask);
    task.join(5000);
    // Disposes every window the load opened, including the dialog it was waiting in.
    for (Window w : Window.getWindows()) if (!before.contains(w)) onEdt(w::dispose);
    idle(env);
    return task;
  }

  @Test
  void escStopsATextFileLoadAskingItsEncoding() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempFile("sep", ".txt");
    // A text file whose load stops to ask its encoding, which gives the helper a dialog to wait
    // in.
    Files.writeString(f, "a b\n1 2\n");
    assertFalse(escWhileLoadAsks(env, f).isAlive());
    assertNull(env.currentTask);
  }

  @Test
  void escStopsAnInstanceLoadShowingItsError() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempFile("broken", ".dad");
    // The Title tag is never closed, so the load ends in an error dialog.
    Files.writeString(f, "<?xml version=\"1.0\"?>\n<DandD Id=\"1\">\n <Title Title=\"t1\"\n</DandD>\n");
    assertFalse(escWhileLoadAsks(env, f).isAlive());
    assertNull(env.currentTask);
  }
}
