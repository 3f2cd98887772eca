package TAD;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress of the current task, 0-100. MonitorTask sets it from its own thread, so the value is
 * passed on to the event thread.
 */
public class MyProgressBar extends JProgressBar {

  public MyProgressBar() {
    super(0, 100);
    setStringPainted(true);
  }

  @Override
  public void setValue(int n) {
    if (SwingUtilities.isEventDispatchThread()) {
      super.setValue(n);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          MyProgressBar.super.setValue(n);
        }
      });
    }
  }
}
