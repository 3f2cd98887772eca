package R;

import TAD.MyButton;
import TAD.MyJDialog;
import TAD.TRAD;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPString;

/**
 * Editor window for one R object: shows the object as R source (deparse), and Apply assigns the
 * edited source back under the name in the name field.
 */
public class RobjectEditor {
  TRAD env;
  RInteractive rInt;
  long id;
  MyJDialog editFrame;
  JTextField nameField;
  JTextArea textArea;
  String objName = null;
  /**
   * True while the text holds edits not yet assigned in R.
   */
  public boolean docChange = false;

  public RobjectEditor(TRAD env, RInteractive rInt, long id) {
    this.env = env;
    this.rInt = rInt;
    this.id = id;
  }

  /**
   * Builds and shows the editor for the object obj; null gives an empty editor for a new object.
   */
  public void makeReditorFrame(String obj) {
    objName = obj;
    editFrame = new MyJDialog(rInt.Rframe, env);

    nameField = new JTextField(obj == null ? "" : obj, 16);
    nameField.setFont(env.fixedFont);
    textArea = new JTextArea();
    textArea.setFont(env.fixedFont);
    textArea.setTabSize(env.tabSize);
    textArea.setCaret(rInt.new VisibleCaret(500));
    if (obj != null) {
      textArea.setText(deparse(obj));
    }
    textArea.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        docChange = true;
      }

      public void removeUpdate(DocumentEvent e) {
        docChange = true;
      }

      public void changedUpdate(DocumentEvent e) {
        // attribute changes only; plain text has none
      }
    });

    MyButton applyButton = new MyButton(env.images.ScaledIcon(env.images.fileWrite, 1.5f));
    applyButton.setToolTipText(env.dict.get("Assign to R"));
    applyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        apply();
      }
    });
    MyButton hideButton = new MyButton(env.images.ScaledIcon(env.images.small, 1.5f));
    hideButton.setToolTipText(env.dict.get("hide"));
    hideButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        editFrame.setVisible(false);
        rInt.hideREditor(id);
      }
    });
    MyButton closeButton = new MyButton(env.images.ScaledIcon(env.images.remove, 1.5f));
    closeButton.setToolTipText(env.dict.get("close"));
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        close();
      }
    });
    JPanel buttons = new JPanel();
    buttons.setBackground(env.bgcolor);
    buttons.add(applyButton);
    buttons.add(hideButton);
    buttons.add(closeButton);

    JPanel namePanel = new JPanel();
    namePanel.setBackground(env.bgcolor);
    namePanel.add(new JLabel(rInt.EditorIcon));
    namePanel.add(nameField);
    editFrame.setRightPanel(buttons);
    editFrame.setCenterPanel(namePanel);
    JPanel header = editFrame.getHeaderPanel(false);
    JPanel panel = editFrame.getContentPanel(3);
    panel.add(header, BorderLayout.NORTH);
    panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
    editFrame.add(panel);
    editFrame.setSize(env.ReditorSize);
    editFrame.setLocationRelativeTo(rInt.Rframe);
    editFrame.setVisible(true);
    rInt.setFocus(textArea);
  }

  /**
   * The object as R source, one line of deparse per line.
   */
  String deparse(String obj) {
    REXP r = rInt.ParseAndEval("paste(deparse(get(\"" + obj + "\", envir=.GlobalEnv)), collapse=\"\\n\")");
    try {
      if (r != null) return r.asString();
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
    return "";
  }

  /**
   * Evaluates the text in R and assigns the result to the name in the name field.
   */
  boolean apply() {
    String name = nameField.getText().trim();
    if (name.equals("")) {
      JOptionPane.showMessageDialog(editFrame, env.dict.get("Give the object a name"),
          env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The text goes to R as a string, so it needs no quoting here.
    rInt.Assign(".editText", new REXPString(textArea.getText()));
    REXP r = rInt.ParseAndEval("{assign(\"" + name + "\", eval(parse(text=.editText), envir=.GlobalEnv), envir=.GlobalEnv); TRUE}");
    rInt.ParseAndEval("rm(.editText)");
    if (r == null) {
      // R has written the error into the console
      JOptionPane.showMessageDialog(editFrame, env.dict.get("R could not evaluate the text"),
          env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    objName = name;
    rInt.editedObject = name;
    docChange = false;
    rInt.updateObjects(name);
    return true;
  }

  void close() {
    if (docChange) {
      int ret = JOptionPane.showConfirmDialog(editFrame, env.dict.get("Assign the changes to R?"),
          objName == null ? "" : objName, JOptionPane.YES_NO_CANCEL_OPTION);
      if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION) return;
      if (ret == JOptionPane.YES_OPTION && !apply()) return;
    }
    editFrame.setVisible(false);
    editFrame.dispose();
    rInt.removeREditor(id);
  }

  public JDialog getEditFrame() {
    return editFrame;
  }

  public String getObjName() {
    return objName;
  }
}
