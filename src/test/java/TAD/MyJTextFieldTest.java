package TAD;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

// The R console binds Up/Down straight to Action objects in the input map (history browsing).
class MyJTextFieldTest {

  @Test
  void keyBoundToAnActionRunsItWithTheFieldAsSource() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      MyJTextField tf = new MyJTextField();
      tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          ((MyJTextField) e.getSource()).setText("previous command");
        }
      });
      KeyEvent up = new KeyEvent(tf, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
          KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
      // the step of key dispatch that looks the key stroke up, as for the focused field
      tf.processKeyBinding(KeyStroke.getKeyStrokeForEvent(up), up, JComponent.WHEN_FOCUSED, true);
      assertEquals("previous command", tf.getText());
    });
  }
}
