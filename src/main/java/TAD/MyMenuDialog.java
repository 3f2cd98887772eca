package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal menu of names. Clicking a name opens its own dialog beside the menu (e.g. the levels of
 * a mark); OK or Cancel closes the menu. Go() returns 0 for OK and 1 for Cancel or close.
 */
public class MyMenuDialog {
  TRAD env;
  MyJDialog dialog;
  Font font;
  JPanel itemPanel;
  MyJDialog[] dialogs;
  int result = 1;

  public MyMenuDialog(JFrame frame, TRAD env, String title, Font font, ImageIcon icon) {
    this.env = env;
    this.font = font;
    dialog = new MyJDialog(frame, env);
    dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

    dialog.setLeftComponent(new JLabel(icon));
    JLabel titleLabel = new JLabel(title);
    titleLabel.setFont(font);
    dialog.setCenterComponent(titleLabel);
    JPanel hpanel = dialog.getHeaderPanel();

    itemPanel = new JPanel(new GridLayout(0, 1));
    itemPanel.setBackground(env.bgcolor2);

    JPanel ctrlPanel = new JPanel();
    JButton ok = new JButton(env.dict.get("OK"));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        close(0);
      }
    });
    ctrlPanel.add(ok);
    JButton cancel = new JButton(env.dict.get("Cancel"));
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        close(1);
      }
    });
    ctrlPanel.add(cancel);

    JPanel panel = dialog.getContentPanel(2);
    panel.add(hpanel, BorderLayout.NORTH);
    panel.add(itemPanel, BorderLayout.CENTER);
    panel.add(ctrlPanel, BorderLayout.SOUTH);
    dialog.add(panel);
  }

  public JDialog getDialog() {
    return dialog;
  }

  public void setLocation(int x, int y) {
    dialog.setLocation(x, y);
  }

  /**
   * One item per name, in its color; items marked skip are left out. The dialogs are excluded
   * from the menu's modality, so they can be used while the menu waits.
   */
  public void set(String[] names, Color[] colors, MyJDialog[] dialogs, boolean[] skip) {
    this.dialogs = dialogs;
    itemPanel.removeAll();
    for (int i = 0; i < names.length; i++) {
      if (skip[i] || dialogs[i] == null) continue;
      dialogs[i].setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
      JButton item = new JButton(names[i]);
      item.setFont(font);
      item.setForeground(colors[i]);
      item.setHorizontalAlignment(JButton.LEFT);
      final int k = i;
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          showDialog(k, item);
        }
      });
      itemPanel.add(item);
    }
  }

  /**
   * Shows dialog k to the right of the menu, level with its item, and hides the others.
   */
  void showDialog(int k, JButton item) {
    for (int i = 0; i < dialogs.length; i++) {
      if (i != k && dialogs[i] != null) dialogs[i].setVisible(false);
    }
    dialogs[k].setLocation(dialog.getX() + dialog.getWidth(), item.getLocationOnScreen().y);
    dialogs[k].setVisible(true);
    dialogs[k].toFront();
  }

  void close(int r) {
    result = r;
    dialog.setVisible(false);
  }

  /**
   * Shows the menu and waits until it is closed.
   */
  public int Go() {
    result = 1;
    dialog.pack();
    dialog.setVisible(true);
    return result;
  }
}
