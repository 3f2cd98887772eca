package R;

import TAD.MyJDialog;
import TAD.MyJFileChooser;
import TAD.TRAD;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.rosuda.REngine.REXP;

/**
 * R packages: the installed packages with the search list, and installing from a local archive.
 */
public class Packages {
  TRAD env;
  RInteractive rInt;
  MyJDialog dialog;
  DefaultTableModel installedModel;
  JList searchList;

  public Packages(TRAD env, RInteractive rInt) {
    this.env = env;
    this.rInt = rInt;
  }

  /**
   * Shows the installed packages (name, version, library) next to the search list. A double click
   * on a package attaches it with library().
   */
  public void installed() {
    if (dialog == null) {
      installedModel = new DefaultTableModel(new Object[]{env.dict.get("Package"),
          env.dict.get("Version"), env.dict.get("Library")}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
          return false;
        }
      };
      final JTable tbl = new JTable(installedModel);
      tbl.setFont(env.fixedFont);
      tbl.setRowHeight(env.fixedFont.getSize() + 6);
      tbl.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          int row = tbl.rowAtPoint(e.getPoint());
          if (e.getClickCount() < 2 || row < 0) return;
          // its messages and errors go to the console
          rInt.ParseAndEval("library(" + installedModel.getValueAt(row, 0) + ")");
          update();
        }
      });
      searchList = new JList();
      searchList.setFont(env.fixedFont);

      JPanel lists = new JPanel(new GridLayout(1, 2));
      JPanel left = new JPanel(new BorderLayout());
      left.add(new JLabel(env.dict.get("Installed")), BorderLayout.NORTH);
      left.add(new JScrollPane(tbl), BorderLayout.CENTER);
      JPanel right = new JPanel(new BorderLayout());
      right.add(new JLabel(env.dict.get("Search List")), BorderLayout.NORTH);
      right.add(new JScrollPane(searchList), BorderLayout.CENTER);
      lists.add(left);
      lists.add(right);

      dialog = new MyJDialog(rInt.Rframe, env);
      dialog.setIconImage(rInt.RpackageIcon.getImage(), 1.2f);
      dialog.setTitle("Installed and Search List");
      JPanel panel = dialog.getContentPanel(3);
      panel.add(dialog.getHeaderPanel(), BorderLayout.NORTH);
      panel.add(lists, BorderLayout.CENTER);
      dialog.add(panel);
      dialog.setSize(env.RframeSize.width * 2 / 3, env.RframeSize.height * 2 / 3);
      dialog.setLocationRelativeTo(rInt.Rframe);
    }
    update();
    dialog.setVisible(true);
    dialog.toFront();
  }

  /**
   * Reads installed.packages() and search() again.
   */
  void update() {
    installedModel.setRowCount(0);
    try {
      REXP p = rInt.ParseAndEval("installed.packages()[, \"Package\"]");
      REXP v = rInt.ParseAndEval("installed.packages()[, \"Version\"]");
      REXP l = rInt.ParseAndEval("installed.packages()[, \"LibPath\"]");
      String[] ps = p.asStrings(), vs = v.asStrings(), ls = l.asStrings();
      for (int i = 0; i < ps.length; i++) {
        installedModel.addRow(new Object[]{ps[i], vs[i], ls[i]});
      }
      searchList.setListData(rInt.ParseAndEval("search()").asStrings());
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  /**
   * Installs package archives chosen in dir; null opens the packages shipped in the program's
   * Rpackages folder. The install runs as console commands, so its output shows there.
   */
  public void localInstall(String dir) {
    if (dir == null) {
      dir = env.getTRADhome() + File.separator + "Rpackages";
    }
    MyJFileChooser fc = new MyJFileChooser(env, dir);
    fc.setDialogTitle(env.dict.get("Install R packages"));
    fc.setFileFilter(new FileNameExtensionFilter(env.dict.get("R package archive"), "gz", "tgz", "zip"));
    fc.setMultiSelectionEnabled(true);
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (fc.showDialog(rInt.Rframe, env.dict.get("Install")) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    for (File f : fc.getSelectedFiles()) {
      // a source archive is built here; .tgz and .zip are the macOS and Windows binaries
      String type = f.getName().endsWith(".tar.gz") ? "source" : "binary";
      rInt.addCommandToQueue("install.packages(\"" + f.getPath().replaceAll("\\\\", "/")
          + "\", repos=NULL, type=\"" + type + "\")");
    }
  }
}
