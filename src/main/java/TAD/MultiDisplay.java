package TAD;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

/**
 * The displays attached to this machine.
 */
public class MultiDisplay {
  GraphicsDevice[] devices;

  public MultiDisplay() {
    devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
  }

  /**
   * True if the point lies on one of the displays.
   */
  public boolean contains(Point p) {
    for (int i = 0; i < devices.length; i++) {
      if (devices[i].getDefaultConfiguration().getBounds().contains(p)) return true;
    }
    return false;
  }
}
