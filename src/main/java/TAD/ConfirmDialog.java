package TAD;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;

/**
 * A Yes/No question with an icon, a message and a wrapped detail text, shown at a given place.
 */
public class ConfirmDialog {

  /**
   * options null gives the Yes and No buttons. Returns JOptionPane.YES_OPTION when confirmed,
   * NO_OPTION or CLOSED_OPTION otherwise (with options, the index of the chosen one).
   */
  public static int show(TRAD env, JFrame frame, Image image, String msg, String detail,
      Point location, Object[] options, Color bgcolor, int messageType) {
    JPanel panel = new JPanel(new BorderLayout(0, 4));
    panel.setBackground(bgcolor);
    panel.add(new JLabel(msg), BorderLayout.NORTH);

    JTextArea text = new JTextArea(detail);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    text.setEditable(false);
    text.setFont(env.menuPlainFont);
    JScrollPane sp = new JScrollPane(text);
    sp.setPreferredSize(new Dimension((int) (300 * env.expand), (int) (80 * env.expand)));
    panel.add(sp, BorderLayout.CENTER);

    JOptionPane pane = new JOptionPane(panel, messageType, JOptionPane.YES_NO_OPTION,
        env.images.ScaledIcon(image, 1.8f), options);
    pane.setBackground(bgcolor);
    JDialog dialog = pane.createDialog(frame, env.dict.get("Confirm"));
    dialog.getContentPane().setBackground(bgcolor);
    if (location != null) dialog.setLocation(location);
    // modal: returns when a button is pressed or the dialog is closed
    dialog.setVisible(true);
    dialog.dispose();

    Object value = pane.getValue();
    if (value == null) return JOptionPane.CLOSED_OPTION;
    if (options == null) {
      if (value instanceof Integer) return ((Integer) value).intValue();
      return JOptionPane.CLOSED_OPTION;
    }
    for (int i = 0; i < options.length; i++) {
      if (options[i].equals(value)) return i;
    }
    return JOptionPane.CLOSED_OPTION;
  }
}
