package TAD;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows a text table as read with the detected character set and lets the user confirm it or
 * pick another one; the preview follows the choice.
 */
class Encode{
  TRAD env;
  Utility util;
  /** the character set chosen; never null after check */
  String encoding;
  /** the table as read with encoding */
  String[][] table;
  /** the preview; the caller disposes it */
  MyJDialog fFrame;

  String[] charsets={"UTF-8","Shift_JIS","windows-31j","EUC-JP","ISO-2022-JP","UTF-16",
                     "ISO-8859-1","windows-1252","GB18030","Big5","EUC-KR"};
  JTextWrapPane jtf;
  DataDialog dataDialog;

  Encode(TRAD env, Utility util){
    this.env=env;
    this.util=util;
  }

  int check(String[][] tbl, String file, String enc, String delim){
    return check(tbl,file,enc,delim,0);
  }

  int check(String[][] tbl, String file, String enc, int cNum){
    return check(tbl,file,enc,null,cNum);
  }

  /**
   * Returns 0 when the user confirms, 1 when the dialog is cancelled or closed (the preview is
   * then disposed here).
   */
  private int check(final String[][] tbl, final String file, final String enc, final String delim, final int cNum){
    encoding=enc;
    table=tbl;
    final String name=new File(file).getName();
    final Object[] options={env.dict.get("OK"),env.dict.get("Cancel")};
    final JOptionPane pane=new JOptionPane();
    final JDialog[] dialog=new JDialog[1];
    // Built on the event thread: the caller is a loading task.
    onEdt(new Runnable(){
      public void run(){
        jtf=new JTextWrapPane();
        jtf.setEditable(false);
        dataDialog=new DataDialog(env);
        fFrame=dataDialog.makeDialogAndShow(tbl,jtf,name+" ("+enc+")",env.txtFile.LineNumString);

        final JComboBox<String> menu=new JComboBox<String>(charsets);
        menu.setEditable(true);
        menu.setLightWeightPopupEnabled(false);
        menu.setSelectedItem(enc);
        menu.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
            String cs=((String)menu.getSelectedItem()).trim();
            if(cs.equals(encoding)) return;
            String[][] t=delim!=null ? env.txtFile.read(file,cs,delim) : env.txtFile.read(file,cs,cNum);
            if(t==null) return;
            encoding=cs;
            table=t;
            dataDialog.showTable(jtf,table,env.txtFile.LineNumString);
            fFrame.setTitle(name+" ("+cs+")");
          }
        });
        JPanel panel=new JPanel(new BorderLayout());
        panel.add(new JLabel(env.dict.get("Character set")+" "),BorderLayout.WEST);
        panel.add(menu,BorderLayout.CENTER);
        pane.setMessage(panel);
        pane.setMessageType(JOptionPane.QUESTION_MESSAGE);
        pane.setOptions(options);
        pane.setInitialValue(options[0]);
        dialog[0]=pane.createDialog(env.frame,env.dict.get("Encoding")+": "+name);
        dialog[0].setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        dialog[0].setLocation(fFrame.getX()+fFrame.getWidth()+10,fFrame.getY());
      }
    });
    dialog[0].setVisible(true);
    dialog[0].dispose();
    if(pane.getValue()==null || !pane.getValue().equals(options[0])){
      fFrame.setVisible(false);
      fFrame.dispose();
      return 1;
    }
    return 0;
  }

  static void onEdt(Runnable r){
    if(SwingUtilities.isEventDispatchThread()){
      r.run();
      return;
    }
    try{
      SwingUtilities.invokeAndWait(r);
    }catch(Exception e){
      e.printStackTrace(System.err);
    }
  }
}
