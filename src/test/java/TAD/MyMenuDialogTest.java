/*
 * Builds a levels menu with one blue "Species" entry and its own levels dialog, then shows it
 * through Go on the test thread while a second thread presses one of its buttons. The test expects
 * OK to make Go return 0 and the dictionary's Cancel text to make it return 1. The presser waits
 * until the dialog is showing, because a click before that would find no button.
 */
package TAD;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

// The record filter applies the levels only when its menu returns 0 (OK); 1 (Cancel) leaves it.
class MyMenuDialogTest {

  @Test
  void okGivesZeroAndCancelGivesOne() throws Exception {
    TRAD env = AppFixture.start();
    assertEquals(0, go(env, "OK"));
    assertEquals(1, go(env, env.dict.get("Cancel")));
  }

  int go(TRAD env, String press) throws Exception {
    // The menu is built on the event thread and handed back through a one-element array, since a
    // lambda can only capture effectively final locals.
    MyMenuDialog[] mdg = new MyMenuDialog[1];
    SwingUtilities.invokeAndWait(() -> {
      mdg[0] = new MyMenuDialog(env.frame, env, "Records by Levels", env.menuFont,
          new ImageIcon(env.images.weft));
      MyJDialog levels = new MyJDialog(env.frame, env);
      mdg[0].set(new String[] {"Species"}, new Color[] {Color.blue}, new MyJDialog[] {levels},
          new boolean[] {false});
    });
    Thread presser = new Thread(() -> {
      try {
        while (!mdg[0].getDialog().isShowing()) Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> button(mdg[0].getDialog(), press).doClick());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // The presser starts before Go is called and is joined after Go returns, so the press is what
    // lets Go return.
    presser.start();
    int result = mdg[0].Go();
    presser.join();
    return result;
  }

  /**
   * Depth-first search for the first button whose text equals text; it returns null when none
   * matches, and the presser's doClick would then throw.
   */
  JButton button(Container c, String text) {
    for (Component x : c.getComponents()) {
      if (x instanceof JButton && text.equals(((JButton) x).getText())) return (JButton) x;
      if (x instanceof Container) {
        JButton b = button((Container) x, text);
        if (b != null) return b;
      }
    }
    return null;
  }
}
