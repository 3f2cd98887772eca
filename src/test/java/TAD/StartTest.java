package TAD;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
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
}
