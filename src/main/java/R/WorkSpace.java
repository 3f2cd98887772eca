/*
 * Manages the R workspace: saving all objects to an .RData file with save.image, loading one with
 * load, writing the command history, and a timed backup to TRAD.RData in the load directory. As in
 * Source, the file chooser is built on a background thread, and each dialog method joins it first.
 * reset or autoBackup arm a one-shot backup timer. Each run re-arms it while RbackupPeriod stays
 * positive. save evaluates directly and then waits until R is no longer busy, whereas load only
 * queues its command.
 */
package R;

import TAD.MyJFileChooser;
import TAD.IconFileView;
import TAD.TRAD;
import TAD.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.rosuda.REngine.REXP;

/**
 * A Class for handling an R workspace
 */

public class WorkSpace {
  TRAD env;
  Utility util;
  RInteractive rInt;
  FcTask fcTask;
  MyJFileChooser filechooser;
  Timer timer;
  String saveFile, backupFile;

  WorkSpace(TRAD env, RInteractive rInt){
    this.env = env;
    this.util = env.util;
    this.rInt = rInt;
    // Both paths are fixed from LoadDir at construction; later changes to LoadDir made by load do
    // not move them.
    saveFile = rInt.LoadDir+File.separator+".RData";
    backupFile = rInt.LoadDir+File.separator+"TRAD.RData";

    // make a load file chooser in background to speed up opening the choser later
    fcTask = new FcTask();
    fcTask.start();
  }

  public class FcTask extends Thread {
    // make a load file chooser in background to speed up opening the choser later
    public void run() {
      filechooser = makeFileChooser();
    }
  }

  MyJFileChooser makeFileChooser() {
    MyJFileChooser fc = new MyJFileChooser(env);
    fc.setLocale(env.locale);
    SwingUtilities.updateComponentTreeUI(fc);
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    return(fc);
  }

  // reset timer for auto back up
  public void reset() {
    // Cancelling drops any pending backup. With a period of zero or less no new timer starts, so
    // auto backup stays off.
    if(timer != null) timer.cancel();
    if(env.RbackupPeriod > 0)  autoBackup();
  }

  // auto backup workspace
  public void autoBackup() {
    if(env.RbackupPeriod > 0) {
      timer = new Timer();
      // A one-shot delay in milliseconds, not a repeating schedule; BackupTask re-arms itself
      // after each run.
      timer.schedule(new BackupTask(), env.RbackupPeriod);
    }
  }
  class BackupTask extends TimerTask {
    public void run() {
      backup();
      if(env.RbackupPeriod > 0) { // restart timer
        // A fresh Timer each time keeps the field pointing at the latest one, which is the one
        // reset cancels.
        timer = new Timer();
        timer.schedule(new BackupTask(), env.RbackupPeriod);
      }
    }
  }

  // backup workspace
  public void backup() {
    backup(false);
  }
  public void backup(boolean force) {
    // Skipped while rInt.stopFlag is set unless forced; the quit path forces it.
    if(!force & rInt.stopFlag) {
      return;
    }
    save(backupFile);
  }

  public int SaveObjects(String title) {
    return SaveObjects(title, false);
  }

  /**
   * save objects to ".RData" binary format in the work directory
   *
   * @return 0 on success, 1 if cancelled, -1 otherwise
   */
  public int SaveObjects(String title, boolean isQuit) {
    // On quit no dialog is shown. A running command is stopped, the workspace is cleaned and
    // backed up to TRAD.RData, and a halt note with the current time is added to the history
    // before it is written to LoadDir.
    if(isQuit) {
      if(rInt.busy) rInt.Stop();
      cleanup();
      backup(true);
      rInt.historyList.addElement("#TRAD halted R on "+Calendar.getInstance().getTime());
      SaveHistory( rInt.LoadDir+File.separator+rInt.RhistoryFile );
      return(0);
    }

    try{ fcTask.join(); }catch(InterruptedException e){ e.printStackTrace(System.err); } // filechooser is set once its task ends
    IconFileView ffv = new IconFileView(); ffv.add(".RData", rInt.RIcon); filechooser.setFileView(ffv);
    filechooser.setDialogTitle( title );
    filechooser.setIconImage(env.images.ScaledImage(env.images.objects,1.5f));
    filechooser.setFileFilter(new RDataFilter(env));

    filechooser.setApproveButtonText(env.dict.get("Save"));

    // The default selection is LoadDir/.RData.
    filechooser.setSelectedFile(new File(saveFile));
    // Result is 0 after saving on approve, 1 on cancel, and -1 for any other chooser result.
    int ret = filechooser.showOpenDialog(rInt.Rframe);

    if(ret == JFileChooser.APPROVE_OPTION) {
      /*
      * clean up workspace
      */
      cleanup();
      save(filechooser.getSelectedFile().getPath());

      // clean up input text field
      rInt.inputTextField.requestFocus();
      rInt.inputTextField.setCaretPosition(0);

      // Save history
      SaveHistory(filechooser.getCurrentDirectory().toString()+File.separator+rInt.RhistoryFile);

      return(0);
    } else if(ret == JFileChooser.CANCEL_OPTION) {
      return(1);
    }

    return(-1);
  }

  public void save(String fname) {
    // Save all objects in the current Work Space
    rInt.ParseAndEval("save.image(file=\""+fname.replaceAll("\\\\", "/")+"\")");
    
    // wait the end of saving
    while(rInt.busy) {
      try {
        Thread.sleep(10);
      } catch(Exception e) {
      e.printStackTrace(System.err);
      }
    }
  }

  /**
   * loading a work space
   */
  void load(){

    try{ fcTask.join(); }catch(InterruptedException e){ e.printStackTrace(System.err); } // filechooser is set once its task ends
    IconFileView ffv = new IconFileView(); ffv.add(".RData", rInt.RIcon);
    // Starts in SourceDir, not LoadDir; after approval LoadDir becomes the chosen directory.
    filechooser.setCurrentDirectory(new File(rInt.SourceDir));
    filechooser.setIconImage(env.images.ScaledImage(env.images.objects,1.5f)); filechooser.setFileView(ffv);
    filechooser.setDialogTitle(env.dict.get("Load a saved working space") );
    filechooser.setFileFilter(new RDataFilter(env));

    if(filechooser.showDialog(rInt.Rframe, env.dict.get("Replace all objects on RWorkspace"))!=JFileChooser.APPROVE_OPTION) return;

    File f = filechooser.getSelectedFile();
    rInt.LoadDir = filechooser.getCurrentDirectory().toString().replaceAll("\\\\", "/");
    // Queued, so the load runs after any commands already waiting. The frame title is updated with
    // the file name before the load has run.
    rInt.addCommandToQueue("load(\""+f.toString().replaceAll("\\\\", "/")+"\")");

    rInt.workSpaceLoaded = f.getName();
    rInt.updateRframeTitle();

    // clean up input text field
    rInt.inputTextField.requestFocus();
    rInt.inputTextField.setCaretPosition(0);
  }

  /**
   * save .Rhistory
   */
  public void SaveHistory(String fname) {
    File obj = new File(fname);
    FileOutputStream out = null;
    BufferedWriter bw = null;
    try {
      // FileOutputStream truncates an existing file, so the history is rewritten in full each
      // time, one entry per line.
      if(!obj.exists()) obj.createNewFile();
      out = new FileOutputStream(obj);
      bw = new BufferedWriter(
        new OutputStreamWriter(out) );
      // Each entry is cast to String, so the list must hold only strings.
      Object[] str = rInt.historyList.toArray();

      int i, n = str.length;
      for(i=0; i<n; i++) {
        bw.write((String)str[i] );
        bw.newLine();
      }
      bw.flush();
      if(bw!=null) bw.close();
      if(out!=null) out.close();
    } catch(Exception e) {
      e.printStackTrace(System.err);
      JOptionPane.showMessageDialog(rInt.parent,
                                      "Unable to write .Rhistory file",
                                      "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /*
   * clean up work space
   */
  public void cleanup() {
    String[] obj = null;
    try {
      REXP ret = rInt.ParseAndEval("objects(all=T)");
      // A null result or R NULL means there is nothing to clean.
      if(ret==null || ret.isNull()) return;
      obj = ret.asStrings();
    } catch(Exception e) {
      e.printStackTrace(System.err);
    }
    int i, n = obj.length;

    String str, cmd;
    for(i=0; i<n; i++) {
      str = obj[i];
      // Names starting with a dot and not in reservedObjectNames are checked. For ".x", the
      // command removes .x from the global environment (where=1) only when .x exists there and x
      // does not, so a dotted copy whose undotted object still exists is kept.
      if(!util.match(str, rInt.reservedObjectNames) && str.startsWith(".")) {
        str = str.substring(1);
        cmd = "if( !exists(\""+str+"\", where=1, inherits=FALSE) && exists(\"."+str+"\", where=1, inherits=FALSE)) rm(\"."+str+"\")";
        rInt.ParseAndEval(cmd);
      }
    }
  }
}
