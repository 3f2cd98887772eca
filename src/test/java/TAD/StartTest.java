package TAD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

// The program starts as main() starts it: the main window shows the top panel, the plot area and
// the status bar.
class StartTest {

  @Test
  void mainWindowShowsTopPanelPlotAreaAndStatusBar() throws Exception {
    TRAD env = AppFixture.start();
    SwingUtilities.invokeAndWait(() -> {
      assertTrue(env.frame.isShowing());
      assertTrue(env.topPanel.isShowing());
      assertTrue(SwingUtilities.isDescendingFrom(env.txpPanel, env.frame));
      assertTrue(env.bottomPanel.isShowing());
      Component status = env.bottomPanel.getComponent(0);
      assertTrue(status instanceof IconTextPanel && status.isShowing());
      assertTrue(env.topPanel.getHeight() > 0 && env.bottomPanel.getHeight() > 0);
    });
  }

  // a configuration named on the command line that does not exist is warned about, and the start
  // goes on with the default one and its home files
  @Test
  void missingConfigurationStartsWithTheDefaults() throws Exception {
    TRAD env = AppFixture.start();
    TRAD.historyFile = null;
    String warning = new Conf(env).init("nothere.TRAD");
    assertTrue(warning.endsWith("nothere.TRAD does not exist"));
    assertEquals(env.WorkDir + File.separator + ".TRADhistory", TRAD.historyFile);
    assertTrue(new File(TRAD.historyFile).exists());
  }

  // without -Dinteractive the output goes to the error file from the start: the one that the
  // default configuration names, beside it in the home folder
  @Test
  void outputBeforeTheConfigurationGoesToItsErrorFile() throws Exception {
    TRAD env = AppFixture.start();
    assertEquals(env.TRADerror, env.TRADerrorDefault);
  }

  // a start without -Dinteractive whose settings send the output to another file goes on to the
  // end when something was written before the settings were read (here, for the missing icons)
  @Test
  void startWithOutputElsewhereGoesOnAfterEarlyMessages() throws Exception {
    Path home = Files.createTempDirectory("home");
    Path app = Files.createTempDirectory("app");
    Path tmp = Files.createDirectories(home.resolve("tmp"));
    Files.createDirectories(app.resolve("conf"));
    try (Stream<Path> conf = Files.list(Path.of("conf"))) {
      for (Path f : (Iterable<Path>) conf::iterator) Files.copy(f, app.resolve(f));
    }
    Files.writeString(home.resolve("conf.TRAD"), Files.readString(Path.of("conf", "conf.TRAD"))
        .replaceFirst("(<Output[^>]*>)", "$1" + home.resolve("other.log")));
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + home, "-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), "TAD.TRAD")
        .directory(app.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("console").toFile()).start();
    try {
      // the start ends by making its temporary folder
      for (int i = 0; i < 300 && p.isAlive() && tmp.toFile().list().length == 0; i++) Thread.sleep(100);
      assertTrue(p.isAlive());
      assertTrue(tmp.toFile().list().length > 0);
      assertTrue(home.resolve(".TRADerror").toFile().length() > 0);
    } finally {
      p.destroyForcibly().waitFor();
    }
  }

  // a program home without a dictionary starts with every text untranslated
  @Test
  void missingDictionaryLeavesTextsUntranslated() throws Exception {
    TRAD env = AppFixture.start();
    String home = TRAD.TRADhome;
    TRAD.TRADhome = Files.createTempDirectory("nodictionary").toString();
    try {
      Dictionary dict = new Dictionary(env);
      dict.setCodeNo("english");
      assertEquals("Yes", dict.get("Yes"));
    } finally {
      TRAD.TRADhome = home;
    }
  }
}
