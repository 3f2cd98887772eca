package R;

import TAD.MyJDialog;
import TAD.TRAD;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Window listing the commands run in the R console (rInt.historyList). A double click puts a
 * command back into the input line.
 */
class RhistoryPanel extends MyJDialog {
  RInteractive rInt;
  JList list;
  JScrollBar scrollBar;

  RhistoryPanel(Window owner, TRAD env) {
    super(owner, env);
    rInt = env.rInteractive;

    list = new JList(rInt.historyList);
    list.setFont(env.fixedFont);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() < 2) return;
        Object s = list.getSelectedValue();
        // the "#TRAD ran R on ..." marks are not commands
        if (s == null || ((String) s).startsWith("#")) return;
        rInt.inputTextField.setText((String) s);
        rInt.Rframe.toFront();
        rInt.inputTextField.requestFocus();
      }
    });
    JScrollPane sp = new JScrollPane(list);
    scrollBar = sp.getVerticalScrollBar();

    setIconImage(rInt.HistoryIcon.getImage(), 1.2f);
    JPanel header = getHeaderPanel();
    header.add(new JLabel(env.dict.get("History")), BorderLayout.CENTER);
    JPanel panel = getContentPanel(3);
    panel.add(header, BorderLayout.NORTH);
    panel.add(sp, BorderLayout.CENTER);
    add(panel);
    setSize(env.RhistorySize);
    // right of the R window, below the object panel
    setLocation(owner.getX() + owner.getWidth(), owner.getY() + env.RobjectSize.height);
  }
}
