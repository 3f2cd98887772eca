package TAD;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * A file chooser whose dialog gets an icon and a place on the screen. It is often built on a
 * background thread while TRAD is starting, so the constructor uses nothing of env; the icon and
 * location are applied when the dialog is made.
 */
public class MyJFileChooser extends JFileChooser {
  TRAD env;
  Image iconImage = null;
  Point location = null;       //   upper left corner of the dialog
  Point locationRight = null;  //   upper right corner of the dialog

  public MyJFileChooser(TRAD env) {
    super();
    this.env = env;
  }

  public MyJFileChooser(TRAD env, String dir) {
    super(dir);
    this.env = env;
  }

  public void setIconImage(Image image) {
    iconImage = image;
  }

  public void setLocation(Point p) {
    location = p;
    locationRight = null;
  }

  /**
   * The dialog's right edge goes to p.x, so it opens to the left of p.
   */
  public void setLocationRight(Point p) {
    locationRight = p;
    location = null;
  }

  @Override
  protected JDialog createDialog(Component parent) throws HeadlessException {
    JDialog dialog = super.createDialog(parent);
    if (iconImage != null) dialog.setIconImage(iconImage);
    if (location != null) {
      dialog.setLocation(location);
    } else if (locationRight != null) {
      dialog.setLocation(locationRight.x - dialog.getWidth(), locationRight.y);
    }
    return dialog;
  }
}
