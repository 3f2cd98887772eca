/*
 * Tests for how the data jobs turn raw input into typed data. They cover reading text files into
 * string tables, analysing columns into types, units, codes and levels, parsing times, splitting a
 * table into header and blocks, and opening an instance with a Lag element. Each test starts its
 * own environment with AppFixture.start(). The later tests write an instance to a temporary file
 * and open it through DataJobsTest.open before checking the relation's vectors.
 */
package TAD;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

// The rules the data jobs rest on: reading cells, NA strings, type detection, units, codes, levels
// and lags.
class DataRulesTest {

  /**
   * Wraps the rows in a growable list for analyse; rows may be shorter than the header, as in the
   * NA test where a short row leaves the last column missing.
   */
  static List<String[]> rows(String[]... r) {
    return new ArrayList<String[]>(Arrays.asList(r));
  }

  @Test
  void textFileSplitsCsvQuotesAndRunsOfSpaces() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempFile("cells", ".csv");
    // One line holds a byte order mark, a quoted comma, doubled quotes and a newline inside
    // quotes, and a record ends with an empty cell; the mark is expected to vanish from "a".
    Files.writeString(f, "\uFEFFa,\"b, c\",\"say \"\"hi\"\"\"\n1,\"two\nlines\",\n");
    String[][] t = env.txtFile.read(f.toString(), "UTF-8", ",");
    assertArrayEquals(new String[] {"a", "b, c", "say \"hi\""}, t[0]);
    assertArrayEquals(new String[] {"1", "two\nlines", ""}, t[1]);
    // Each line gets a numbered label, padded on the left, with a dot and a space after the
    // number.
    assertEquals("   1. ", env.txtFile.LineNumString[0]);

    Files.writeString(f, "  x   y\tz\n\n1 2  3\n");
    // A separator of two spaces means runs of blanks and tabs split cells and leading blanks are
    // dropped, while a blank line still gives one empty cell.
    t = env.txtFile.read(f.toString(), "UTF-8", "  ");
    assertArrayEquals(new String[] {"x", "y", "z"}, t[0]);
    assertArrayEquals(new String[] {""}, t[1]);
    assertArrayEquals(new String[] {"1", "2", "3"}, t[2]);
    // "return" format: three lines make one record
    Files.writeString(f, "a\n1\n2\nb\n3\n4\n");
    // The int form groups a fixed number of lines into a record: six lines with 3 per record give
    // two records.
    t = env.txtFile.read(f.toString(), "UTF-8", 3);
    assertArrayEquals(new String[] {"b", "3", "4"}, t[1]);
    // The expected counts match the file: no commas and six newlines, reported in the order of the
    // given characters.
    assertArrayEquals(new int[] {0, 6}, env.txtFile.scan(f.toString(), "UTF-8", new char[] {',', '\n'}));
  }

  @Test
  void naStringsAndTypeDetection() throws Exception {
    TRAD env = AppFixture.start();
    // "NA" is also expected to count as missing, as the empty column shows, even though only "-"
    // and "n/a" are passed.
    InputSpecification2 s = new InputSpecification2(env, new String[] {"-", "n/a"});
    s.analyse(new String[] {"num", "text", "flag", "empty", ""},
        rows(new String[] {"1.5", "x", "TRUE", "-", "a"},
             new String[] {"n/a", "y", "false", "NA", "b"},
             new String[] {"-2e1", "x", "TRUE"}), null);
    // A column whose cells are all missing is still typed Measurement, and flagged in allNA.
    assertArrayEquals(new String[] {"Measurement", "Mark", "Logical", "Measurement", "Mark"}, s.types);
    // Bodies are the cells joined with a leading space before each one, with missing numbers
    // written as NA.
    assertEquals(" 1.5 NA -2e1", s.bodies[0]);
    assertEquals(" 1 2 1", s.bodies[1]);
    // Logical levels put false first
    assertArrayEquals(new String[] {"false", "TRUE"}, s.levels[2]);
    // TRUE is coded 2 because false holds level 1, whatever the case of the text.
    assertEquals(" 2 1 2", s.bodies[2]);
    assertTrue(s.allNA[3]);
    // a missing cell is NA; an empty header gets a name
    assertEquals(" 1 2 NA", s.bodies[4]);
    // The blank fifth header is named from its 1-based position.
    assertEquals("V5", s.names[4]);
  }

  @Test
  void unitsOfNumbers() throws Exception {
    TRAD env = AppFixture.start();
    NumericWithUnit n = new NumericWithUnit(env);
    // The numeric part and the unit are split apart, and a unit after the number is a postfix.
    assertTrue(n.check("12kg"));
    assertEquals("12", n.getNumeric());
    assertEquals("kg", n.getUnit());
    assertEquals("postfix", n.getFix());
    // A unit before the number, even with a space between them, is a prefix.
    assertTrue(n.check("$ -3.5"));
    assertEquals("-3.5", n.getNumeric());
    assertEquals("prefix", n.getFix());
    // A bare number or a date has no unit, so check fails.
    assertFalse(n.check("12"));
    assertFalse(n.check("2020-01-05"));
    n.set("abc");
    assertEquals(3, n.index());

    InputSpecification2 s = new InputSpecification2(env, env.DefaultNAStrings);
    // A space between number and unit still yields kg, and NA cells are passed over.
    s.analyse(new String[] {"w", "mixed"},
        rows(new String[] {"12kg", "1kg"}, new String[] {"NA", "2"}, new String[] {"13.5 kg", "3g"}), null);
    assertEquals("Measurement", s.types[0]);
    assertEquals("kg", s.units[0]);
    assertEquals(" 12 NA 13.5", s.bodies[0]);
    // numbers with and without a unit, or with two units, stay labels
    assertEquals("Mark", s.types[1]);
    assertEquals("", s.units[1]);
  }

  @Test
  void codesAndLevels() throws Exception {
    TRAD env = AppFixture.start();
    InputSpecification2 s = new InputSpecification2(env, env.DefaultNAStrings);
    // A null type leaves the column to detection, while "Ordered Mark" forces the first column.
    s.analyse(new String[] {"size", "n", "who"},
        rows(new String[] {"10", "say \"x\"", "ann"}, new String[] {"9", "b", "bob"},
             new String[] {"10", "b", "cy"}),
        new String[] {"Ordered Mark", null, null});
    // an ordered Mark sorts numbers as numbers
    assertArrayEquals(new String[] {"9", "10"}, s.levels[0]);
    assertEquals("ascending", s.orders[0]);
    // 10 is coded 2 because 9 sorts before it numerically, where text order would put "10" first.
    assertEquals(" 2 1 2", s.bodies[0]);
    // Levels are written as a quoted vector in the order first seen, with inner quotes escaped by
    // a backslash.
    assertEquals("\"say \\\"x\\\"\" \"b\"", s.code(1));
    // "b" appears twice, so the column is not unique, while every name in the last column differs.
    assertFalse(s.unique[1]);
    assertTrue(s.unique[2]);

    // levels of a coded vector and their frequencies
    MarkTable m = new MarkTable(new double[] {1, 2}, new double[] {3, 1});
    // The clone keeps its values and frequencies after remove() empties the original.
    MarkTable c = m.clone();
    m.remove();
    assertEquals(3, c.getFrequency(0));
    assertArrayEquals(new double[] {1, 2}, c.getValue());
  }

  @Test
  void logicalWithoutCodeKeepsItsNAOutOfFalse() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("logical").resolve("days.dad");
    Files.writeString(f, DataJobsTest.DAYS);
    DataJobsTest.open(env, f.toString(), null);
    DataVector ok = env.rel.getDvById("dv_2");
    assertEquals(0, ok.getBody(2));
    // With every record highlighted, the counts are {1, 2}: the missing value is left out rather
    // than counted as false.
    assertArrayEquals(new int[] {1, 2}, ok.getNumOfHighlights(new boolean[] {true, true, true, true}));
  }

  @Test
  void timeValuesWithDateAndClockOfferElapsedTime() throws Exception {
    TRAD env = AppFixture.start();
    Path f = Files.createTempDirectory("stamps").resolve("days.dad");
    Files.writeString(f, DataJobsTest.DAYS);
    DataJobsTest.open(env, f.toString(), null);
    // dv_4 holds values with both a date and a clock, so Elapsed Time is expected among its
    // possible types.
    String[] types = new PossibleDataTypes(env).get(4, env.docEId.getElement("dv_4"), false);
    assertTrue(Arrays.asList(types).contains("Elapsed Time"), Arrays.toString(types));
  }

  @Test
  void timeFieldsAndElapsedTimes() throws Exception {
    TRAD env = AppFixture.start();
    // 30 minutes is 30 × 60 × 1000 = 1800000 ms, and the leading minus carries through.
    assertEquals(-1800000L, Radix.parseElapsedTime("-0:30"));
    TimeUtility tu = new TimeUtility(env);
    // 3723456 ms is 1 h (3600000) + 2 min (120000) + 3 s (3000) + 456 ms.
    assertEquals("-1:02:03.456", tu.formattedTime(-3723456L, 8));
    // a two-digit year past this one belongs to the last century
    assertTrue(tu.isTimeFormat("98/01/05"));
    tu.DataType = "Time";
    tu.selectedIndices = new int[] {0, 2, 3};
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(tu.getMilliSec("98/01/05"));
    assertEquals(1998, c.get(Calendar.YEAR));
  }

  @Test
  void timeFormatDialogHasAChoiceForEveryField() throws Exception {
    TRAD env = AppFixture.start();
    TimeUtility tu = new TimeUtility(env);
    // a dotted date begins as a clock would, and has six fields
    assertTrue(tu.isTimeFormat("05.01.2020 10:20:30"));
    tu.DataType = "Time";
    tu.makeComboPanel();
    assertEquals(7, tu.combos[tu.combos.length - 1].getSelectedIndex());
    // an elapsed time whose first separator is a date's
    assertTrue(tu.isTimeFormat("10-30"));
    tu.DataType = "Elapsed Time";
    tu.makeComboPanel();
    assertEquals(1, tu.combos[tu.combos.length - 1].getSelectedIndex());
  }

  @Test
  void headerDataLinesAndBlocks() throws Exception {
    TRAD env = AppFixture.start();
    String[][] t = {{"Survey"}, {"x", "g"}, {"1", "a"}, {"2", "b"}, {""}, {"x", "g"}, {"3", "a"}};
    env.Union = false; // as file2Show starts a text file
    InputSpecification s = new InputSpecification(env.DefaultNAStrings, env, t, "s.csv", null);
    // the first line has no number, so it is taken for the header
    assertEquals(1, s.header);
    // Skipping one line drops the "Survey" title, so each block starts at its "x, g" header.
    s.skip = 1;
    s.blocks = true;
    s.setBlocks(t);
    // The blank row splits the data into two blocks, each with its own header.
    assertEquals(2, s.numBlocks);
    assertArrayEquals(new String[] {"x", "g"}, s.getHeader(t, 1));
    assertEquals(2, s.getRows(t, 0).size());
    assertArrayEquals(new String[] {"3", "a"}, s.getRows(t, 1).get(0));
    s.Combine = true;
    // Combine joins the data rows of all blocks, giving 2 + 1 = 3.
    assertEquals(3, s.getRows(t, 0).size());
    s.last = 2;
    // Setting last to 2 cuts the combined rows back to two.
    assertEquals(2, s.getRows(t, 0).size());
  }

  /** Opens the monthly instance with a Lag element of the given filler and lags of dv_1..dv_4. */
  static void openLagged(TRAD env, String filler, String lags) throws Exception {
    Path f = Files.createTempDirectory("lag").resolve("lagged.dad");
    // The replacements make the object select lag_1 and put the Lag element in the Appendix; the
    // lags string gives one shift per id in dvIds, in that order.
    Files.writeString(f, TopPanelTest.MONTHLY
        .replace("TargetObject=\"o1\"/>", "TargetObject=\"o1\" With=\"@L\" Select=\"lag_1\"/>")
        .replace("<Appendix>", "<Appendix><Lag Id=\"lag_1\" dvIds=\"dv_1 dv_2 dv_3 dv_4\" filler=\"" + filler + "\">" + lags + "</Lag>"));
    DataJobsTest.open(env, f.toString(), null);
  }

  @Test
  void delFillerCutsEveryLaggedVectorToTheRelationsRecords() throws Exception {
    TRAD env = AppFixture.start();
    // temp's lag 1 lies between the smallest, -2, and the largest, 2
    openLagged(env, "Del", "1 -1 2 -2");
    // With Del, rows are cut across the full span of lags, 2 − (−2) = 4, so the 12 records the
    // instance implies shrink to 8.
    assertEquals(8, env.rel.getNumberOfRecords());
    for (DataVector v : env.rel.getMainVectors()) {
      assertEquals(8, v.getWeight().length, v.getShortName());
    }
    // The textile plot is expected to keep using the same relation after lagging.
    assertSame(env.rel, env.getTextilePlot().getRelation());
  }

  @Test
  void zeroFillerRowsArePresentAtBothEnds() throws Exception {
    TRAD env = AppFixture.start();
    // temp is lagged by 1: the others get a leading filler row, temp a trailing one
    openLagged(env, "0", "1 0 0 0");
    DataVector temp = env.rel.getDvById("dv_1");
    DataVector sales = env.rel.getDvById("dv_2");
    // With a filler, nothing is cut: a single lag of 1 adds one row, so 12 becomes 13.
    assertEquals(13, temp.getWeight().length);
    assertFalse(sales.isNA(0));
    // Temp's trailing row gets the filler 0, so it is present with weight 1 rather than missing.
    assertFalse(temp.isNA(12));
    assertEquals(1, temp.getWeight(12));
    // 0 is no level of a Mark: its filler rows are missing
    assertTrue(env.rel.getDvById("dv_4").isNA(0));
  }
}
