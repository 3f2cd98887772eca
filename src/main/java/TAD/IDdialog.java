package TAD;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Small dialog listing the ID labels of records: the wefts under the pointer while hovering with
 * the Weft tool, or the records that are NA on a warp.
 */
public class IDdialog {

  private TRAD env;
  MyJDialog idDialog = null;
  /**
   * When the hover dialog was last hidden, in milliseconds. VisualOperation reshows it only
   * ReshowDelay later, and sets it too to hold the dialog off after a highlight.
   */
  long LastClosedTime = 0;
  private boolean[] shownIds = null;
  private Timer timer;

  public IDdialog(TRAD env) {
    this.env = env;
  }

  /**
   * Lists the wefts under the pointer. When some of them are highlighted only those are listed.
   * Returns false, and hides the dialog, when the pointer is on no weft.
   */
  public boolean showIDDialog(MouseEvent e) {
    TextilePlot txp = env.getTextilePlot();
    if (txp == null) return false;
    boolean[] ids = env.getVisualOperation().identifiedWefts(e.getPoint(), (int) (3 * env.epsilon));
    if (ids == null || count(ids) == 0) {
      hide();
      return false;
    }
    VisualAnalogue child = txp.getVisualAnalogue().getChild(0);
    if (child != null && child.getHighlight() != null) {
      boolean[] highlight = child.getHighlight();
      boolean[] h = new boolean[ids.length];
      for (int i = 0; i < ids.length; i++) h[i] = ids[i] & highlight[i];
      if (count(h) > 0) ids = h;
    }
    int x = e.getXOnScreen() + env.effectiveFontSize;
    int y = e.getYOnScreen() + env.effectiveFontSize;
    if (idDialog != null && idDialog.isVisible() && Arrays.equals(ids, shownIds)) {
      idDialog.setLocation(x, y);
    } else {
      if (idDialog != null) idDialog.dispose();
      idDialog = makeDialog(ids, count(ids) + " " + env.dict.get("Records"));
      // The frame keeps the focus, so the glass pane goes on receiving the pointer.
      idDialog.setFocusableWindowState(false);
      idDialog.setLocation(x, y);
      idDialog.setVisible(true);
      shownIds = ids;
    }
    if (timer != null) timer.cancel();
    timer = new Timer();
    timer.schedule(new TimerTask() {
      public void run() {
        hide();
      }
    }, env.getVisualOperation().DismissDelay);
    return true;
  }

  /**
   * Lists the records that are NA on a warp, next to the click. It stays until it loses the focus
   * or is closed.
   */
  public void showIDDialogMissing(MouseEvent e, boolean[] isNA, String title) {
    idDialog = makeDialog(isNA, title + " (NA: " + count(isNA) + ")");
    idDialog.setLocation(e.getXOnScreen() + env.effectiveFontSize, e.getYOnScreen());
    idDialog.setVisible(true);
    timer = new Timer();
    timer.schedule(new MissingDialogHide(), 50);
  }

  // hides the NA list once it has lost the focus
  class MissingDialogHide extends TimerTask {
    public void run() {
      if (idDialog.isFocused() | env.stopMotion) {
        timer.schedule(new MissingDialogHide(), 50);
      } else {
        idDialog.setVisible(false);
      }
    }
  }

  private void hide() {
    if (idDialog != null && idDialog.isVisible()) {
      idDialog.setVisible(false);
      LastClosedTime = System.currentTimeMillis();
    }
    shownIds = null;
  }

  /**
   * One ID label a line, at most maxNumLabelsToShow of them, in a box of at most 300 x 200 px.
   */
  private MyJDialog makeDialog(boolean[] ids, String title) {
    String[] labels = env.getRelation().getIDLabels();
    StringBuilder sb = new StringBuilder();
    int n = 0;
    for (int i = 0; i < ids.length && i < labels.length; i++) {
      if (!ids[i]) continue;
      if (n == env.maxNumLabelsToShow) {
        sb.append("\n...");
        break;
      }
      if (n++ > 0) sb.append("\n");
      sb.append(labels[i]);
    }
    MyJDialog dialog = new MyJDialog(env.frame, env);
    dialog.setCloseIconScale(0.6);
    dialog.setCenterComponent(new JLabel(title));
    JPanel header = dialog.getHeaderPanel();
    JPanel content = dialog.getContentPanel(0);
    JTextArea textArea = new JTextArea(sb.toString());
    textArea.setFont(new Font(env.getWarpLayerFontName(), Font.PLAIN,
        (int) (env.getTextilePlotOptions().getFontSize() * 0.9)));
    textArea.setEditable(false);
    textArea.setMargin(new Insets(2, 3, 2, 3));
    textArea.addMouseListener(new PopupMenuMouseListener(env, "output"));
    JScrollPane sp = new JScrollPane(textArea);
    content.add(header, BorderLayout.NORTH);
    content.add(sp, BorderLayout.CENTER);
    dialog.add(content);
    dialog.pack();
    int maxWidth = 300;
    int maxHeight = 200;
    if (dialog.getWidth() > maxWidth | dialog.getHeight() > maxHeight) {
      sp.setPreferredSize(new Dimension(Math.min(dialog.getWidth(), maxWidth), Math.min(dialog.getHeight(), maxHeight)));
      dialog.pack();
    }
    return dialog;
  }

  private static int count(boolean[] b) {
    int n = 0;
    for (int i = 0; i < b.length; i++) if (b[i]) n++;
    return n;
  }
}
