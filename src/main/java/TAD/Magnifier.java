/*
 * Shows a borderless, always-on-top circular dialog holding a MagnifierPanel and moves it inside
 * the screen rectangle given to the constructor. A TimeUpdate thread, started by the constructor,
 * first moves the system pointer to the dialog's center. It then steps the dialog one pixel
 * diagonally every 10 ms, bouncing off the rectangle's edges, and hands each position to the event
 * thread. Mouse presses pause, resume or resize the magnifier, dragging repositions it, and
 * leaving the rectangle closes it. The loop runs until env.topPanel.mtask is null, which exit()
 * sets.
 */
package TAD;

import java.awt.AWTException;
import java.awt.Container;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Ellipse2D;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class Magnifier extends JDialog {

  private Container container = getContentPane();
  private TimeUpdate timeUpdate = new TimeUpdate();
  /**
   * Pause between animation steps, in milliseconds.
   */
  private int timeUpdateDelay = 10;
  private int onScreenMoveDidectionUp = 1;
  private int onScreenMoveDidectionDown = -1;
  private int screenX = 100;
  private int screenY = 200;
  private int screenWidth = 1000;
  private int screenHeight = 200;
  private MagnifierPanel magnifierPanel;
  /**
   * Current step per axis, +1 or -1 pixel; both start at +1, so the first moves go right and down.
   */
  private int onScreenMoveDidectionX = onScreenMoveDidectionUp;
  private int onScreenMoveDidectionY = onScreenMoveDidectionUp;
  /**
   * Top-left corner of the dialog, written both by the animation thread and by dragging.
   */
  private int coordinateX;
  private int coordinateY;
  private int absoluteCoordinateX;
  private int absoluteCoordinateY;
  /**
   * Pointer offset inside the dialog when it was pressed, so a drag keeps the grabbed point under
   * the pointer.
   */
  private int relativeCoordinateXWhenMousePressed;
  private int relativeCoordinateYWhenMousePressed;
  private boolean mousePressedNow;
  /**
   * Volatile because the mouse listeners set it on the event thread while the animation thread
   * reads it on each step.
   */
  private volatile boolean magnifierStopped;
  private TRAD env;

  public Magnifier(int screenX, int screenY, int screenWidth, int screenHeight, TRAD env) {
    this.screenX = screenX;
    this.screenY = screenY;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.env = env;
    coordinateX = screenX;
    coordinateY = screenY;
    magnifierPanel = new MagnifierPanel(env.magnifierSize);
    setUndecorated(true);
    setAlwaysOnTop(true);
    container.add(magnifierPanel);
    addMouseListener(new MouseFunctions());
    addMouseMotionListener(new MouseMotionFunctions());
    updateLocation(screenX, screenY);
    updateSize(env.magnifierSize);
    // The thread starts before the dialog is made visible, and its first act is to place the
    // pointer at the magnifier's center.
    timeUpdate.start();
    setVisible(true);
  }

  public void updateSize(int magnifierSize) {
    // The new size is written back into env, because the animation bounds and the drag clamps read
    // it from there.
    env.magnifierSize = magnifierSize;
    magnifierPanel.setMagnifierSize(env.magnifierSize);
    // create circular Magnifier
    setShape(new Ellipse2D.Double(0, 0, env.magnifierSize, env.magnifierSize));
    setSize(env.magnifierSize, env.magnifierSize);
    validate();
  }

  public void updateLocation(int x, int y) {
    magnifierPanel.setMagnifierLocation(x, y);
    setLocation(x, y);
  }

  private class TimeUpdate extends Thread {
    public void run() {
      // Robot Mouse in the center of Magnifier

      try {
        Robot robot = new Robot();
        robot.mouseMove(
          (coordinateX + env.magnifierSize / 2),
          (coordinateY + env.magnifierSize / 2)
        );
      } catch (AWTException awte) {
        awte.printStackTrace(System.err);
        exit();
      }

      try {
        // Gives the dialog time to appear before it starts moving.
        Thread.sleep(500);
      } catch (InterruptedException ie) {
        ie.printStackTrace(System.err);
        exit();
      }
      do {

        // Moves only while not paused and while the rectangle is larger than the magnifier in both
        // directions; otherwise the loop just sleeps.
        if (
          (!magnifierStopped) &
          (screenWidth > env.magnifierSize) &
          (screenHeight > env.magnifierSize)
        ) {
          // The step is applied before the bounds checks, so the dialog can pass an edge by one
          // pixel before turning: with screenX 100, width 1000 and size 200, the last allowed x is
          // 900 and the direction flips at 901.
          coordinateX += onScreenMoveDidectionX;
          coordinateY += onScreenMoveDidectionY;

          // bounce off the left and top borders
          if (coordinateX < screenX) onScreenMoveDidectionX = onScreenMoveDidectionUp;
          if (coordinateY < screenY) onScreenMoveDidectionY = onScreenMoveDidectionUp;

          // bounce off the right and bottom borders
          if (coordinateX > screenX + screenWidth - env.magnifierSize) onScreenMoveDidectionX =
            onScreenMoveDidectionDown;
          if (coordinateY > screenY + screenHeight - env.magnifierSize) onScreenMoveDidectionY =
            onScreenMoveDidectionDown;

          // the dialog is moved on the event thread
          final int x = coordinateX, y = coordinateY;
          // x and y are copied into finals so the queued task uses this step's position even if
          // the fields change before it runs.
          SwingUtilities.invokeLater(new Runnable() { public void run() { updateLocation(x, y); } });

        }

        try {
          Thread.sleep(timeUpdateDelay);
        } catch (InterruptedException ie) {}
      } while (env.topPanel.mtask != null);
      // The body always runs at least once, and the loop ends only after mtask has been cleared,
      // by exit() or elsewhere.
      exit();
    }
  }

  /**
   * Clearing mtask also stops the animation loop at its next check; this method is called from
   * both the animation thread and the event thread.
   */
  void exit() {
    env.progress = 0;
    env.topPanel.mtask = null;
    dispose();
  }

  private class MouseFunctions extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e)) {
        // A single left click pauses the animation and records the grab offset for dragging.
        if (e.getClickCount() == 1) {
          mousePressedNow = true;
          relativeCoordinateXWhenMousePressed = e.getX();
          relativeCoordinateYWhenMousePressed = e.getY();
          magnifierStopped = true;
        }

        // The second press of a double click resumes movement, after its first press has already
        // paused it.
        if (e.getButton() == MouseEvent.BUTTON1) // left mouse button
        if (e.getClickCount() == 2) {
          magnifierStopped = false;
        }
      } else {
        // Any non-left button grows the magnifier by 100 pixels and wraps to the minimum once past
        // the maximum; with a maximum of 500 and a minimum of 100, a size of 500 becomes 600 and
        // so wraps to 100.
        env.magnifierSize += 100;
        if (env.magnifierSize > env.maxMagnifierSize) {
          env.magnifierSize = env.minMagnifierSize;
        }
        updateSize(env.magnifierSize);
        magnifierStopped = false;
      }
    }

    public void mouseReleased(MouseEvent e) {
      mousePressedNow = false;
    }

    public void mouseExited(MouseEvent e) {
      // The dialog closes only when the pointer leaves to a screen position outside the rectangle;
      // leaving onto another part of the rectangle keeps it open.
      int yOnScreen = e.getYOnScreen();
      int xOnScreen = e.getXOnScreen();
      // close the magnifier if the cursor is outside the screen region
      if (
        (xOnScreen < screenX) |
        (xOnScreen > screenX + screenWidth) |
        ((yOnScreen < screenY) |
        (yOnScreen > screenY + screenHeight))
      ) {
        exit();
      }
    }
  }

  private class MouseMotionFunctions extends MouseMotionAdapter {
    public void mouseDragged(MouseEvent e) {
      if (mousePressedNow) {
        // The clamps let the top-left corner range from half a diameter before the rectangle's
        // left or top edge to half a diameter before its right or bottom edge, so the center stays
        // inside; size 200, screenX 100 and width 1000 allow x from 0 to 1000.
        int M = env.magnifierSize / 2;
        absoluteCoordinateX = getLocationOnScreen().x + e.getX();
        absoluteCoordinateY = getLocationOnScreen().y + e.getY();

        coordinateX = absoluteCoordinateX - relativeCoordinateXWhenMousePressed;
        coordinateY = absoluteCoordinateY - relativeCoordinateYWhenMousePressed;

        if (coordinateX < screenX - M) coordinateX = screenX - M;
        if (coordinateX > screenX + screenWidth - M) coordinateX = screenX + screenWidth - M;
        if (coordinateY < screenY - M) coordinateY = screenY - M;
        if (coordinateY > screenY + screenHeight - M) coordinateY = screenY + screenHeight - M;
        updateLocation(coordinateX, coordinateY);
      }
    }
  }
}
