package TAD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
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
}
