package TAD;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

// The rules the jobs rest on: tokens and quoted cells, RefId bodies, cloning a relation, time
// stamps ordering relations, and writing a document that loads again.
class UtilityTest {

  // dv_2 and dv_3 have no body of their own (RefId chain to dv_1); dv_5 takes dv_4's code; dv_6
  // sits outside the DataBody.
  static final String DAD =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<DandD Id=\"1\">\n"
      + " <Title Title=\"t1\" Language=\"English\"/>\n"
      + " <Data>\n"
      + "  <Relation Id=\"rel_1\" ShortName=\"a\" Columns=\"dv_1 dv_5\" Aux=\"\" LongName=\"r1\" TargetObject=\"o1\"/>\n"
      + "  <Relation Id=\"rel_2\" ShortName=\"b\" Columns=\"dv_3 dv_5\" LongName=\"r2\" TargetObject=\"o1\" With=\"@\" Select=\"ix\"/>\n"
      + " </Data>\n"
      + " <DataBody>\n"
      + "  <DataVector Id=\"dv_1\" DataType=\"Measurement\" ShortName=\"x\" LongName=\"n1\"> 1 2 NA 4</DataVector>\n"
      + "  <DataVector Id=\"dv_2\" DataType=\"Measurement\" ShortName=\"y\" LongName=\"n1\" RefId=\"dv_1\"/>\n"
      + "  <DataVector Id=\"dv_3\" DataType=\"Measurement\" ShortName=\"z\" LongName=\"n1\" RefId=\"dv_2\"/>\n"
      + "  <DataVector Id=\"dv_4\" DataType=\"Mark\" Code=\"c1\" ShortName=\"m\" LongName=\"n2\"> 1 2 2 1</DataVector>\n"
      + "  <DataVector Id=\"dv_5\" DataType=\"Mark\" ShortName=\"m2\" LongName=\"n2\" RefId=\"dv_4\"/>\n"
      + " </DataBody>\n"
      + " <Appendix><Text Id=\"t1\">Rules</Text><Name Id=\"r1\">A</Name><Name Id=\"r2\">B</Name>"
      + "<Name Id=\"o1\">Thing</Name><Name Id=\"n1\">X</Name><Name Id=\"n2\">M</Name>"
      + "<Code Id=\"c1\">\"say \\\"hi\\\"\" \"c:\\dir\"</Code><Index Id=\"ix\">1 2 4</Index>"
      + "<DataVector Id=\"dv_6\" DataType=\"Measurement\" ShortName=\"w\" LongName=\"n1\"> 7 8</DataVector>"
      + "</Appendix>\n"
      + "</DandD>\n";

  /** Opens path as the history box does and waits until the program is idle again. */
  static TRAD open(String path) throws Exception {
    TRAD env = AppFixture.start();
    for (int i = 0; i < 300 && env.currentTask != null; i++) Thread.sleep(100);
    env.docChange = false;
    Object before = env.doc;
    SwingUtilities.invokeAndWait(() -> env.inputFile(path));
    for (int i = 0; i < 300 && (env.doc == before || env.currentTask != null); i++) Thread.sleep(100);
    Thread.sleep(300);
    return env;
  }

  static TRAD openRules() throws Exception {
    Path f = Files.createTempDirectory("util").resolve("rules.dad");
    Files.writeString(f, DAD);
    return open(f.toString());
  }

  @Test
  void tokensAndQuotedCells() throws Exception {
    Utility util = AppFixture.start().util;
    assertArrayEquals(new String[] {"a", "b"}, Utility.split(" a \t b\n"));
    assertEquals(0, Utility.split("").length);
    // cells separated by spaces or commas; \" is a quote, other backslashes stay
    assertArrayEquals(new String[] {"a", "b \"q\"", "c:\\d", ""},
      util.getDoubleQuotedCell("\"a\" \"b \\\"q\\\"\",\"c:\\d\" \"\""));
    assertEquals(0, util.getDoubleQuotedCell("no cells").length);
    assertEquals(-1, Utility.matchIndex("z", new String[] {"a", "b"}));
  }

  @Test
  void bodiesFollowRefIdAndCodes() throws Exception {
    TRAD env = openRules();
    Utility util = env.util;
    // the relation shown last is b, whose dv_3 reaches dv_1's body through two RefIds
    assertEquals("rel_2", env.currentRelationId);
    assertArrayEquals(new String[] {"1", "2", "NA", "4"}, util.getDataBody("dv_3"));
    assertFalse(util.isOutsideDataBody());
    assertArrayEquals(new String[] {"7", "8"}, util.getDataBody("dv_6"));
    assertTrue(util.isOutsideDataBody());
    assertSame("", util.getCodeAttribute(env.docEId.getElement("dv_1")));
    assertEquals("c1", util.getCodeAttribute(env.docEId.getElement("dv_5")));
    // the filter of b (With "@") keeps records 1, 2 and 4, read through the same bodies
    assertEquals(3, env.rel.getNumberOfRecords());
    assertArrayEquals(new String[] {"say \"hi\"", "c:\\dir"}, env.rel.getMainVectors()[1].getCode(0));
  }

  @Test
  void cloneIsARegisteredCopyWithANewName() throws Exception {
    TRAD env = openRules();
    Utility util = env.util;
    Element rel = env.getCurrentRelationElement();
    String name = util.getNewRelationShortName(env.rel, "d");
    assertEquals("b.d1", name);
    Element c = util.cloneRelation(rel, name, "r1");
    String id = c.getAttribute("Id");
    assertNotEquals("rel_2", id);
    assertSame(c, env.docEId.getElement(id));
    assertNull(c.getParentNode());
    assertEquals("dv_3 dv_5", c.getAttribute("Columns"));
    assertEquals("ix", c.getAttribute("Select"));
    env.getDandDInstance().Data.appendChild(c);
    assertEquals("b.d2", util.getNewRelationShortName(env.rel, "d"));
  }

  @Test
  void stampsOrderTheRelations() throws Exception {
    TRAD env = openRules();
    Utility util = env.util;
    Element a = env.docEId.getElement("rel_1");
    assertNull(util.getLastDate(a));
    // unstamped relations come first, in document order; the newest stamp comes last
    util.Stamp(a, true, 2000);
    assertEquals(2000, util.getLastDate(a).getTime());
    env.setRelations();
    assertArrayEquals(new String[] {"rel_2", "rel_1"}, env.relations);
    util.Stamp(env.docEId.getElement("rel_2"), false, 3000);
    env.setRelations();
    assertArrayEquals(new String[] {"rel_1", "rel_2"}, env.relations);
  }

  @Test
  void writtenDocumentLoadsAgain() throws Exception {
    TRAD env = openRules();
    Utility util = env.util;
    Path dir = Files.createTempDirectory("util");
    String out = dir.resolve("out.dad").toString();
    assertEquals("", util.writeDocument(env.doc, out));
    // the indentation does not grow when a loaded document is written again
    assertEquals("", util.writeDocument(util.readDocument(out), dir.resolve("again.dad").toString()));
    assertEquals(Files.readString(Path.of(out)), Files.readString(dir.resolve("again.dad")));
    assertNotEquals("", util.writeDocument(env.doc, dir.resolve("no/such/dir.dad").toString()));
    env = open(out);
    assertArrayEquals(new String[] {"rel_1", "rel_2"}, env.relations);
    assertArrayEquals(new String[] {"1", "2", "NA", "4"}, util.getDataBody("dv_3"));
    assertArrayEquals(new String[] {"say \"hi\"", "c:\\dir"}, env.docEId.getCode("dv_5", 0));
  }
}
