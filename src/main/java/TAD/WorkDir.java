/*
 * Lets the user choose the working directory and applies it across the application. The directory
 * chooser is built on a background thread at construction, and change joins that thread before
 * showing it, guarded by a flag against opening it twice. An approved choice is created if
 * missing, then stored in env, passed to the R session when there is one, applied to the
 * configured directories and the button tooltip, and finally the user may create a conf.TRAD file
 * there.
 */
package TAD;

import java.awt.Point;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class WorkDir {
    private TRAD env;
    private Utility util;

    /**
     * True while the chooser dialog is open, so a second call to change returns at once.
     */
    boolean working = false;

    public MyJFileChooser workDirChooser;


  public WorkDir(TRAD env){
      this.env = env;
      util = env.util;
      // The chooser is built on a background thread so construction does not wait for it; change()
      // joins this thread before using the chooser.
      workDirChooserTask = new WorkDirChooserTask();
      workDirChooserTask.start();
  }


    // builds the chooser in the background
    public WorkDirChooserTask workDirChooserTask;
    public class WorkDirChooserTask extends Thread{
	public void run(){
	
	    workDirChooser = makeWorkDirChooser();
	}
    }
    
    MyJFileChooser makeWorkDirChooser(){
	
	// Opens in the current env.WorkDir.
	workDirChooser = new MyJFileChooser(env, env.WorkDir);
	workDirChooser.setDialogTitle(env.dict.get("Current Working Directory"));
	
	workDirChooser.setApproveButtonText(env.dict.get("Set"));
	workDirChooser.setIconImage(env.images.TRAD);
	workDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	workDirChooser.setFileHidingEnabled(false);
	workDirChooser.setAcceptAllFileFilterUsed(false);

	// This second call replaces the earlier "Set" button text, so the button shows the "Change"
	// entry.
	workDirChooser.setApproveButtonText(env.dict.get("Change"));
	workDirChooser.setApproveButtonToolTipText(env.dict.get("Change working directory"));
	
	return workDirChooser;
    }


  
public void change(){

    if(working) return;

    // Waits for the chooser task (a finished one at once), so the chooser is whole and fully seen.
    try{
	workDirChooserTask.join();
    }
    catch(Exception e){
	e.printStackTrace(System.err);
    }
    working = true;

    // Places the dialog below the top panel, aligned with the working-directory button inside the
    // menu.
    workDirChooser.setLocation(new Point(  
	env.frame.getLocation().x + env.topPanel.setMenu.getLocation().x  + env.topPanel.Wdir.getLocation().x, 
	env.frame.getLocation().y + env.topPanel.getHeight()));

    int val = workDirChooser.showOpenDialog(env.frame);
    working = false;

    if(val ==  JFileChooser.APPROVE_OPTION) {
	File workDir = workDirChooser.getSelectedFile();
	String dirname = workDir.toString();
       
	// A chosen path that does not exist yet is created as a single directory before it is applied.
	if(!workDir.exists())
		workDir.mkdir();
	    ChangeWorkDir(dirname);


    }
}
  public void ChangeWorkDir(String dirname){

        env.WorkDir = dirname;
        ChangeWorkDir();
	
        Object[] options = {env.dict.get("Yes"), env.dict.get("No")};
        int yesno =
            JOptionPane.showOptionDialog(
                                         env.frame,
                                         dirname +  File.separator + "conf.TRAD",
                                         env.dict.get("Create a new config file ?"),
                                         JOptionPane.DEFAULT_OPTION,
                                         JOptionPane.QUESTION_MESSAGE,
                                         null,
                                         options,
                                         options[1]);
      // Closing the dialog or choosing No, the default, leaves any existing configuration
      // untouched.
      if(yesno == JOptionPane.CLOSED_OPTION){
            return;
        }
      else if(yesno == JOptionPane.YES_OPTION){
            env.conf.workDir(dirname + File.separator + "conf.TRAD", dirname);

	
        }

    }


    public void ChangeWorkDir(){
      // The R working directory is updated only when an R session exists; the other settings are
      // always refreshed.
      if(env.rInteractive != null) {
	    env.rInteractive.setRworkdir(env.WorkDir);
      }
	env.conf.setDirectories();
	env.topPanel.Wdir.setToolTipText(env.WorkDir);
    }

    
}
