package TAD;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JCheckBox;

/**
 * Shared by a row of check boxes. A click with Shift held gives every enabled box between the
 * previously clicked one and this one the state of this one, e.g. tick 2, then Shift-tick 5
 * ticks 2 to 5. The array may be filled after construction.
 */
public class CheckBoxListener implements ItemListener {
  JCheckBox[] cb;
  TRAD env;
  int anchor = -1;        //   index of the box clicked last
  boolean busy = false;   //   true while boxes are set here, so their events are ignored

  public CheckBoxListener(JCheckBox[] cb, TRAD env) {
    this.cb = cb;
    this.env = env;
  }

  public void itemStateChanged(ItemEvent e) {
    if (busy) return;
    int i = indexOf(e.getSource());
    if (i < 0) return;

    if (shiftDown() & anchor != -1 & anchor != i) {
      boolean selected = cb[i].isSelected();
      busy = true;
      for (int k = Math.min(anchor, i); k <= Math.max(anchor, i); k++) {
        if (cb[k] != null && cb[k].isEnabled()) cb[k].setSelected(selected);
      }
      busy = false;
      if (env.debug > 2) System.out.println("\t\tCheckBoxListener: " + anchor + " to " + i);
    }
    anchor = i;
  }

  int indexOf(Object source) {
    for (int k = 0; k < cb.length; k++) {
      if (cb[k] == source) return k;
    }
    return -1;
  }

  /**
   * The item event carries no modifiers; the input event being dispatched does.
   */
  boolean shiftDown() {
    AWTEvent ev = EventQueue.getCurrentEvent();
    return ev instanceof InputEvent && ((InputEvent) ev).isShiftDown();
  }
}
