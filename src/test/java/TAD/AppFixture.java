package TAD;

import java.nio.file.Files;

// Starts the program once per test run, as main() does, with a fresh home folder.
public class AppFixture {

  static TRAD env;

  public static synchronized TRAD start() throws Exception {
    if (env == null) {
      System.setProperty("interactive", "");
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      env = new TRAD();
    }
    return env;
  }
}
