/*
 * Lets the user pick R objects from the object panel and write them to a file with R's dump, read
 * an R file back with source, or just pick a path to read or write, all through one shared file
 * chooser. The chooser is built on a background thread started in the constructor, and each dialog
 * method joins that thread before using the field. Commands are not run here but handed to the
 * interactive session's command queue. Backslashes in paths are turned into forward slashes first,
 * so a Windows path stays a valid R string.
 */
package R;

import TAD.MyJFileChooser;
import TAD.IconFileView;
import TAD.TRAD;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A Class for source data read/write and dump I/O
 */
class Source {
  RobjectPanel rObjectPanel;
  TRAD env;
  MyJFileChooser filechooser;
  FcTask fcTask;
  /**
   * Class names whose objects are never dumped; dumpOK looks up an object's class here by its row
   * index.
   */
  Set<String> dumpNG = new HashSet<String>();
  RInteractive rInt;
  JTextField inputTextField;

  Source(RobjectPanel rObjectPanel, RInteractive rInt, TRAD env){
    this.rInt = rInt;
    this.rObjectPanel = rObjectPanel;
    this.env = env;

    // filechooser is assigned only when this thread finishes, and every dialog method below joins
    // it first.
    fcTask = new FcTask();
    fcTask.start();

    dumpNG.add("expression");
    dumpNG.add("environment");
    
    // Taken from env.rInteractive rather than the rInt argument; save and read give focus back to
    // this field after queuing a command.
    inputTextField = env.rInteractive.inputTextField;
  }

  public class FcTask extends Thread {
    // make a load file chooser to speed up opening the choser later
    public void run() {
      filechooser = makeFileChooser();
    }
  }
  
  /**
   * The start directory is LoadDir at build time; the read and write dialogs later move it to
   * SourceDir, while save reuses wherever the chooser was last left.
   */
  MyJFileChooser makeFileChooser() {
    MyJFileChooser fc = new MyJFileChooser(env, env.rInteractive.LoadDir);

    fc.setFileFilter( new FileNameExtensionFilter(env.dict.get("R Source File"),"R") );
    fc.setIconImage(env.images.ScaledImage(env.images.fileRead,2.0f));
    IconFileView ffv = new IconFileView(); ffv.add(".R", env.rInteractive.RIcon); fc.setFileView(ffv);
    fc.setSelectedFile(new File("dumpdata.R"));
    fc.setApproveButtonText(env.dict.get("Save"));
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

    return fc;
  }

  /**
   * With saveAll true, or with no table rows selected, every listed object is a candidate;
   * otherwise only the selected rows. Row numbers index objects and classes directly, so table
   * rows must be in the same order as those arrays.
   */
  void save(boolean saveAll){
    int i, n;
    int flg = 0;
    ArrayList<String> tmp = new ArrayList<String>();
    StringBuilder msg = new StringBuilder();
    
    int[] row = rObjectPanel.tbl.getSelectedRows();
    
    if(saveAll | row.length==0){
      for(i=0; i<rObjectPanel.objects.length; i++)
        if(dumpOK(i))
          tmp.add(rObjectPanel.objects[i]);
        else
          flg = 1;
    }else{
      for(i=0; i<row.length; i++)
        if(dumpOK(row[i]))
          tmp.add(rObjectPanel.objects[row[i]]);
        else
          flg = 1;
    }
    // The warning is shown once however many objects were skipped, and the remaining objects are
    // still saved.
    if(flg!=0)
      JOptionPane.showMessageDialog(rInt.Rframe, env.dict.get("Expression or environment objects excluded"), "", JOptionPane.ERROR_MESSAGE);

    n = tmp.size();
    if(n==0){
      JOptionPane.showMessageDialog(rInt.Rframe, env.dict.get("No objects saved"), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // Names are joined by commas, with a line break after the entries at indexes 10, 20 and so on,
    // so the first title line holds eleven names and later lines ten.
    for(i=0; i<n; i++){
      msg.append(tmp.get(i));
      if(i!=n-1) msg.append(",");
      if(i!=0 & i%10==0) msg.append("\n");
    }

    
    try{ fcTask.join(); }catch(InterruptedException e){ e.printStackTrace(System.err); } // filechooser is set once its task ends
    filechooser.setDialogTitle(env.dict.get("Save")+": "+msg.toString());
    filechooser.setIconImage(env.images.ScaledImage(env.images.fileWrite,2.0f));
    filechooser.setApproveButtonText(env.dict.get("Save"));
    // Cancelling or closing the dialog returns without queuing anything.
    if(filechooser.showOpenDialog(env.rInteractive.Rframe)!=JFileChooser.APPROVE_OPTION) return;

    String fname = filechooser.getSelectedFile().getPath();

    // For objects a and b and the file C:\x\d.R this builds dump( c("a","b"), file="C:\x\d.R"),
    // and the replaceAll turns that into file="C:/x/d.R".
    msg = new StringBuilder();
    msg.append("dump( c(");
    for(i=0; i<n-1; i++)
      msg.append("\"").append(tmp.get(i)).append("\",");
    msg.append("\"").append(tmp.get(n-1)).append("\"), file=\"").append(fname).append("\")");
    env.rInteractive.addCommandToQueue(msg.toString().replaceAll("\\\\", "/"));

    inputTextField.requestFocus();
    inputTextField.setCaretPosition(0);
  }

  /*
   * read source data
   */
  public void read() {
    File srcFiles = getFileToRead();

    if(srcFiles!=null){
      rInt.addCommandToQueue("source(\""+srcFiles.toString().replaceAll("\\\\", "/")+"\")");
    }

    inputTextField.requestFocus();
    inputTextField.setCaretPosition(0);
  }

  /**
   * return a source file to read
   */
  public File getFileToRead() {
    try{ fcTask.join(); }catch(InterruptedException e){ e.printStackTrace(System.err); } // filechooser is set once its task ends
    // An empty SourceDir falls back to the working directory.
    if(rInt.SourceDir.equals("")) rInt.SourceDir = env.WorkDir;
    filechooser.setCurrentDirectory(new File(rInt.SourceDir));
    filechooser.setDialogTitle( env.dict.get("Read an R source file") );
    filechooser.setIconImage(env.images.ScaledImage(env.images.fileRead,2.0f));
    filechooser.setApproveButtonText(env.dict.get("Read"));
    if(filechooser.showOpenDialog(rInt.Rframe) == JFileChooser.APPROVE_OPTION) {
      // The chosen directory is stored so the next dialog opens there.
      rInt.SourceDir = filechooser.getCurrentDirectory().toString().replaceAll("\\\\", "/");
      return(filechooser.getSelectedFile());
    } else {
      return(null);
    }
  }

  /**
   * return a source file to write
   */
  public File getFileToWrite() {
    // With no default, the chooser keeps its previous selection, which starts as dumpdata.R.
    return getFileToWrite(null);
  }
  public File getFileToWrite(File defaultFileName) {
    try{ fcTask.join(); }catch(InterruptedException e){ e.printStackTrace(System.err); } // filechooser is set once its task ends
    if(rInt.SourceDir.equals("")) rInt.SourceDir = env.WorkDir;
    filechooser.setCurrentDirectory(new File(rInt.SourceDir));
    filechooser.setDialogTitle(env.dict.get("R source file to write") );
    
    if(defaultFileName != null) filechooser.setSelectedFile(defaultFileName);
    filechooser.setApproveButtonText(env.dict.get("Write out"));

    if(filechooser.showOpenDialog(rInt.Rframe) == JFileChooser.APPROVE_OPTION) {
      rInt.SourceDir = filechooser.getCurrentDirectory().toString().replaceAll("\\\\", "/");
      File srcFiles = filechooser.getSelectedFile();
      // A name without the .R suffix gets it appended, so "analysis" becomes "analysis.R". The
      // chooser's selection is updated to match.
      if(!srcFiles.getName().endsWith(".R")) {
        srcFiles = new File(srcFiles.getAbsolutePath() + ".R");
        filechooser.setSelectedFile(srcFiles);
      }
      return(srcFiles);
    } else {
      return(null);
    }
  }

  /**
   * True when the class of object i is not in dumpNG.
   */
  boolean dumpOK(int i){
    return !dumpNG.contains(rObjectPanel.classes[i]);
  }

}
