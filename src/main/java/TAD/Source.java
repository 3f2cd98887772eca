package TAD;

import java.awt.Point;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

// creates the file chooser used to read the data source (a dad, csv, tsv, txt or excel file)
//---------------------------------------------------------------------------//
public class Source {

    /**
     * shared by all read calls
     */
    TRAD env;
    /**
     * the last directory used; it starts from env but is kept only in this object
     */
    File filechooserDirForOpen;
    /**
     * null until FcTask finishes building it
     */
    MyJFileChooser filechooser;
    FcTask fcTask;
    Point location = null;
    /**
     * when true the chooser is placed with setLocationRight at location
     */
    boolean right = false;

    public Source(TRAD env) {
        this.env = env;
        filechooserDirForOpen = env.filechooserDirForOpen;
        // builds the chooser off the calling thread, as the first read may follow soon after
        fcTask = new FcTask();
        fcTask.start();
    }

    public class FcTask extends Thread {

        public void run() {
// thread to create file chooser
            filechooser = makeFileChooser();
        }
    }// end of FcTask

    MyJFileChooser makeFileChooser() {
        MyJFileChooser filechooser = new MyJFileChooser(env);

        // one filter accepts all supported input types
        filechooser.setFileFilter(new FileNameExtensionFilter("DandD, CSV, TSV, TXT, XLS or XLSX", "dad", "csv", "tsv", "txt", "xls", "xlsx")); // extensions are case insentitive
        filechooser.setDialogTitle(env.dict.get("File Selection"));
        filechooser.setIconImage(env.images.fileRead);
        IconFileView iconFileView = new IconFileView();
        // .dad files get their own icon in the chooser list
        iconFileView.add(".dad", new ImageIcon(env.images.DandD));
        filechooser.setFileView(iconFileView);
        filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        filechooser.setApproveButtonText(env.dict.get("Open"));
        return filechooser;
    }// end of makeFileChooser
    //---------------------------------------------------------------------------//

    public void read(Point location, boolean right, File filechooserDirForOpen) {
// reads the file selected in filechooser.
// parameters: location - location of the file chooser
//			   right - if true the file chooser is displayed on the right, 
	//		   if false at location
//			   filechooserDirForOpen - file chooser initial directory
        this.filechooserDirForOpen = filechooserDirForOpen;
        // the given directory replaces the remembered one before the dialog opens
        read(location, right);
    }// end of read
    //---------------------------------------------------------------------------//    

    public void read(Point location, boolean right) {
// reads the file selected in filechooser.
// parameters: location - location of the file chooser
//			   right - if true the file chooser is displayed on the right, 
	//		   if false at location

        this.location = location;
        this.right = right;
        // waits for the background thread (a finished one at once) so filechooser is set, and
        // fully seen, before read() uses it
        try {
            fcTask.join();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        // read() uses filechooser directly, so it relies on this wait or on a previous call having
        // completed it
        read();
    }// end of read
    //---------------------------------------------------------------------------//    

    public void read() {
// reads the file selected in filechooser and passes its name to env.

        MyJFileChooser jc = filechooser;
        jc.setCurrentDirectory(filechooserDirForOpen);
        // with no location the chooser keeps its own placement
        if (location != null) {
            if (right) {
                jc.setLocationRight(location);
            } else {
                jc.setLocation(location);
            }
        }

        int result = jc.showOpenDialog(env.frame);
        // the directory is remembered even when the dialog is cancelled
        filechooserDirForOpen = jc.getCurrentDirectory();

        if (result == JFileChooser.APPROVE_OPTION) {
            File f = jc.getSelectedFile();
            // only the path string is handed to env; nothing is read from the file here
            env.inputFile(f.toString());
        }

    }// end of read
}
