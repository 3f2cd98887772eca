/*
 * Tests DatafileAccess on temporary local files given as file URIs. The first test checks that the
 * copy drops the lines before the offset and that convertToVector cuts to the given length. The
 * second points java.io.tmpdir at a folder holding an empty cache list and checks that a second
 * read of a changed source returns the first copy.
 */
package Entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import TAD.AppFixture;
import TAD.TRAD;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatafileAccessTest {

  @Test
  void getDatafileCopiesTheLinesPastTheOffsetAndConvertToVectorKeepsAtMostLength() throws Exception {
    Path source = Files.createTempFile("entity", ".txt");
    Files.write(source, List.of("title", "units", "1.5", "2.5", "3.5"));
    DatafileAccess access = new DatafileAccess(source.toUri().toString(), 2, AppFixture.start());
    File file = access.getDatafile("UTF-8");
    // Offset 2 skips "title" and "units", leaving the three values.
    assertEquals(List.of("1.5", "2.5", "3.5"), Files.readAllLines(file.toPath()));
    // The length "2" keeps only the first two of the three lines.
    assertEquals(List.of("1.5", "2.5"), access.convertToVector(file, "2"));
  }

  @Test
  void withACacheListUnderTheTempFolderASourceIsReadAgainFromItsCopy() throws Exception {
    TRAD env = AppFixture.start();
    Path tmp = Files.createTempDirectory("cachetmp");
    Files.createDirectories(tmp.resolve("cache"));
    Files.write(tmp.resolve("cache").resolve("CacheList.txt"), List.of());
    Path source = Files.createTempFile("entity", ".txt");
    Files.write(source, List.of("title", "1", "2"));
    String tmpdir = System.getProperty("java.io.tmpdir");
    // The temp folder is redirected before any DatafileAccess is built, and restored in finally so
    // later tests see the real one.
    System.setProperty("java.io.tmpdir", tmp.toString());
    try {
      new DatafileAccess(source.toUri().toString(), 1, env).getDatafile("UTF-8");
      // the source changes, but within the day its cached copy is read
      Files.write(source, List.of("title", "3"));
      File file = new DatafileAccess(source.toUri().toString(), 1, env).getDatafile("UTF-8");
      // With offset 1 the first copy held "1" and "2", and those come back rather than the new
      // "3".
      assertEquals(List.of("1", "2"), Files.readAllLines(file.toPath()));
    } finally {
      System.setProperty("java.io.tmpdir", tmpdir);
    }
  }
}
