package Entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import TAD.AppFixture;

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
    assertEquals(List.of("1.5", "2.5", "3.5"), Files.readAllLines(file.toPath()));
    assertEquals(List.of("1.5", "2.5"), access.convertToVector(file, "2"));
  }
}
