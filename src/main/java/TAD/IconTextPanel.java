/*
 * Builds a status-bar strip: the icon sits at the west and the black message fills the centre,
 * over an opaque background of the given color.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * An icon followed by a message, on the given background color (the status bar).
 */
public class IconTextPanel extends JPanel {
  JLabel iconLabel;
  JLabel textLabel;

  public IconTextPanel(ImageIcon icon, String text, Color color, int fontSize) {
    setLayout(new BorderLayout());
    setBackground(color);
    setOpaque(true);

    iconLabel = new JLabel(icon);
    iconLabel.setBorder(new EmptyBorder(0, 2, 0, 4));
    add(iconLabel, BorderLayout.WEST);

    textLabel = new JLabel(text);
    textLabel.setForeground(Color.black);
    // The cast to float matters, because deriveFont(int) would set the font style, not its point
    // size.
    textLabel.setFont(textLabel.getFont().deriveFont((float) fontSize));
    add(textLabel, BorderLayout.CENTER);
  }
}
