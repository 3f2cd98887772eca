/*
 * Captures a rectangle of the screen with Robot, draws it scaled into an RGB image and offers that
 * image on the system clipboard, with this object itself as the clipboard contents. exec does the
 * capture and sets the image field; getTransferData hands that field out only for the image
 * flavor.
 */
package TAD;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Copies a rectangle of the screen, scaled, to the system clipboard as an image.
 */
public class ClipboardImage implements Transferable {

  private Point origin;
  private Dimension size;
  private double scaling = 1;
  private Image image;

  public ClipboardImage(Point origin, Dimension size, double scaling) {
    this.origin = origin;
    this.size = size;
    this.scaling = scaling;
  }

  public ClipboardImage(Point origin, Dimension size) {
    this(origin, size, 1);
  }

  /**
   * Captures the rectangle, scales it by scaling (1 keeps the screen size) and puts it on the
   * clipboard.
   */
  public void exec() {
    BufferedImage shot;
    try {
      // On AWTException the stack trace is printed and nothing is put on the clipboard.
      shot = new Robot().createScreenCapture(new Rectangle(origin, size));
    } catch (AWTException e) {
      e.printStackTrace(System.err);
      return;
    }
    // Example: a 800 x 600 rectangle with scaling 0.5 gives 400 x 300; a width of 1 with scaling
    // 0.4 casts to 0 and Math.max raises it to 1.
    int w = Math.max(1, (int) (size.width * scaling));
    int h = Math.max(1, (int) (size.height * scaling));
    BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = scaled.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.drawImage(shot, 0, 0, w, h, null);
    g.dispose();
    image = scaled;
    // The owner is null, so nothing is told when other contents replace this image.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(this, null);
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {DataFlavor.imageFlavor};
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return DataFlavor.imageFlavor.equals(flavor);
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
    return image;
  }
}
