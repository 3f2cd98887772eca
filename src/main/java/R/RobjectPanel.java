/*
 * Lists R's global environment as a read-only table of object names and their first classes.
 * updateObjects reads both lists from R on the calling thread and then fills the table on the
 * Swing event thread. The arrays objects and classes are replaced in the same step as the rows, so
 * a table row index also indexes objects. The double-click handler and removeObjects rely on this
 * to turn rows back into R names. Removing asks for confirmation, runs rm in R and reads the list
 * again, while editing and dumping are handed to rInt.
 */
package R;

import TAD.MyButton;
import TAD.MyJDialog;
import TAD.TRAD;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.rosuda.REngine.REXP;

/**
 * Window listing the objects of R's global environment with their classes. A double click opens
 * the object in an editor; the buttons remove the selected objects or dump them to an R file.
 */
public class RobjectPanel extends MyJDialog {
  RInteractive rInt;
  public JTable tbl;
  /**
   * Names and classes, row by row as the table shows them.
   */
  public String[] objects = new String[0];
  public String[] classes = new String[0];
  DefaultTableModel model;

  public RobjectPanel(Window owner, TRAD env) {
    super(owner, env);
    rInt = env.rInteractive;

    // Cells are read-only because the table only mirrors R: renaming or changing an object goes
    // through the editor instead.
    model = new DefaultTableModel(new Object[]{env.dict.get("Object"), env.dict.get("Class")}, 0) {
      @Override
      public boolean isCellEditable(int row, int column) {
        return false;
      }
    };
    tbl = new JTable(model);
    tbl.setFont(env.fixedFont);
    tbl.setRowHeight(env.fixedFont.getSize() + 6);
    tbl.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() < 2) return;
        int row = tbl.rowAtPoint(e.getPoint());
        // rowAtPoint gives -1 for a click below the last row, so a double click on empty space
        // opens no editor.
        if (row >= 0) rInt.Reditor(objects[row]);
      }
    });

    MyButton removeButton = new MyButton(rInt.RemoveIcon);
    removeButton.setToolTipText(env.dict.get("Remove selected objects"));
    removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        removeObjects(tbl.getSelectedRows());
      }
    });
    MyButton dumpButton = new MyButton(env.images.ScaledIcon(env.images.fileWrite, 1.5f));
    dumpButton.setToolTipText(env.dict.get("Save objects as R source"));
    dumpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        rInt.source.save(false);
      }
    });
    JPanel buttons = new JPanel();
    buttons.setBackground(env.bgcolor);
    buttons.add(dumpButton);
    buttons.add(removeButton);

    setIconImage(rInt.ObjectListIcon.getImage(), 1.2f);
    JPanel header = getHeaderPanel(buttons);
    header.add(new JLabel(env.dict.get("Objects")), BorderLayout.CENTER);
    JPanel panel = getContentPanel(3);
    panel.add(header, BorderLayout.NORTH);
    panel.add(new JScrollPane(tbl), BorderLayout.CENTER);
    add(panel);
    setSize(env.RobjectSize);
    // to the right of the R window
    setLocation(owner.getX() + owner.getWidth(), owner.getY());
    // The first fill happens at construction, with no row selected.
    updateObjects(null);
  }

  /**
   * Reads ls() and the class of each object from R and shows them; the row of the object named
   * select (may be null) is selected.
   */
  public void updateObjects(final String select) {
    REXP o = rInt.ParseAndEval("ls(envir=.GlobalEnv)");
    // Both calls enumerate ls() in the same order, so the i-th class belongs to the i-th name; [1]
    // keeps only the first class of an object that has several, and the "" template makes vapply
    // return a character vector.
    REXP c = rInt.ParseAndEval(
        "vapply(ls(envir=.GlobalEnv), function(x) class(get(x, envir=.GlobalEnv))[1], \"\")");
    String[] objs = new String[0];
    String[] cls = new String[0];
    try {
      // If either call failed (ParseAndEval gives null), both arrays stay empty and the table is
      // cleared.
      if (o != null && c != null && !o.isNull()) {
        objs = o.asStrings();
        cls = c.asStrings();
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
    final String[] fo = objs;
    final String[] fc = cls;
    // Arrays and rows are swapped together in one runnable on the event thread, so a click never
    // sees rows from one read and names from another.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        objects = fo;
        classes = fc;
        model.setRowCount(0);
        for (int i = 0; i < fo.length; i++) {
          model.addRow(new Object[]{fo[i], fc[i]});
        }
        if (select != null) {
          for (int i = 0; i < fo.length; i++) {
            if (fo[i].equals(select)) {
              tbl.setRowSelectionInterval(i, i);
              tbl.scrollRectToVisible(tbl.getCellRect(i, 0, true));
            }
          }
        }
      }
    });
  }

  void removeObjects(int[] rows) {
    // An empty selection shows no dialog and makes no call into R.
    if (rows.length == 0) return;
    StringBuilder names = new StringBuilder();
    StringBuilder list = new StringBuilder();
    // For example, rows holding x and df build "x, df" for the question and "x","df" for the
    // command, giving rm(list=c("x","df"), envir=.GlobalEnv).
    for (int i = 0; i < rows.length; i++) {
      if (i > 0) {
        names.append(", ");
        list.append(",");
      }
      names.append(objects[rows[i]]);
      list.append("\"").append(objects[rows[i]]).append("\"");
    }
    if (JOptionPane.showConfirmDialog(this, env.dict.get("Remove") + " " + names + "?",
        env.dict.get("Confirm"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
    rInt.ParseAndEval("rm(list=c(" + list + "), envir=.GlobalEnv)");
    // The list is read again so the removed rows disappear and row indexes keep matching objects.
    updateObjects(null);
  }
}
