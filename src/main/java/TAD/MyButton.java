package TAD;

import java.awt.Insets;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A flat button showing only its icon.
 */
public class MyButton extends JButton {

  public MyButton(ImageIcon icon) {
    super(icon);
    setFlat();
  }

  /**
   * icon when normal, when the mouse is over it and when pressed
   */
  public MyButton(ImageIcon icon, ImageIcon rollover, ImageIcon pressed) {
    super(icon);
    setRolloverIcon(rollover);
    setPressedIcon(pressed);
    setFlat();
  }

  void setFlat() {
    setMargin(new Insets(0, 0, 0, 0));
    setBorderPainted(false);
    setContentAreaFilled(false);
    setFocusPainted(false);
    setRolloverEnabled(true);
  }
}
