package TAD;

import java.awt.AWTException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The lens of the Magnifier: shows, enlarged, the part of the screen under its centre. The screen
 * is captured once, when the panel is made and before the Magnifier shows, so the lens never
 * enlarges itself.
 */
public class MagnifierPanel extends JPanel {

  private int magnifierSize;
  private int x, y;
  private double zoom = 2;
  private BufferedImage screen;

  public MagnifierPanel(int magnifierSize) {
    this.magnifierSize = magnifierSize;
    try {
      screen = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
    } catch (AWTException e) {
      e.printStackTrace(System.err);
    }
  }

  public void setMagnifierSize(int magnifierSize) {
    this.magnifierSize = magnifierSize;
    repaint();
  }

  /**
   * x, y: the screen position of the lens's upper left corner.
   */
  public void setMagnifierLocation(int x, int y) {
    this.x = x;
    this.y = y;
    repaint();
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (screen == null) return;
    // the square of magnifierSize/zoom around the lens centre fills the lens
    int half = (int) (magnifierSize / zoom / 2);
    int cx = x + magnifierSize / 2;
    int cy = y + magnifierSize / 2;
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(screen, 0, 0, magnifierSize, magnifierSize,
        cx - half, cy - half, cx + half, cy + half, null);
  }
}
