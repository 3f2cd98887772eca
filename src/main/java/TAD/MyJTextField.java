package TAD;

import java.awt.event.KeyEvent;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A text field whose input map may bind a key straight to an Action, as the R console does for
 * Up/Down; other bindings go through the action map as usual.
 */
public class MyJTextField extends JTextField {

  public MyJTextField() {
    super();
  }

  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    Object binding = getInputMap(condition).get(ks);
    if (binding instanceof Action) {
      return SwingUtilities.notifyAction((Action) binding, ks, e, this, e.getModifiersEx());
    }
    return super.processKeyBinding(ks, e, condition, pressed);
  }
}
