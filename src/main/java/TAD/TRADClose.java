package TAD;

import R.RInteractive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

/**
 * Closes the program: offers to save a changed instance (Cancel keeps the program open), lets the
 * R session finish its editors and save, keeps the settings and the history, removes the
 * temporary folder and exits. restartTRAD does the same and starts the program again.
 */
public class TRADClose {
  private TRAD env;

  /**
   * Set once the program is closing; HtmlText then stops a running external editor.
   */
  public static boolean killProcess = false;

  public TRADClose(TRAD env) {
    this.env = env;
  }

  public void closeTaskStart() {
    start(false);
  }

  public void restartTRAD() {
    start(true);
  }

  // env.closing makes further close requests do nothing while this one runs
  private void start(boolean restart) {
    if (env.closing) return;
    env.closing = true;
    new CloseTask(restart).start();
  }

  class CloseTask extends Thread {
    boolean restart;

    CloseTask(boolean restart) {
      this.restart = restart;
    }

    public void run() {
      if (close() != 0) {
        env.closing = false;   // the user kept the program open
        return;
      }
      if (restart) relaunch();
      System.exit(0);
    }
  }

  /**
   * Every step before the exit. Returns 0 when the program may exit, 1 when the user chose to
   * keep it open.
   */
  int close() {
    //-----------------------------------------   changed instance
    if (env.docChange && env.doc != null) {
      Object[] options = {env.dict.get("Yes"), env.dict.get("No"), env.dict.get("Cancel")};
      int answer = JOptionPane.showOptionDialog(env.frame,
        env.dict.get("Save current DandD instance before closing ?"), env.dict.get("Close TRAD"),
        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
      if (answer == JOptionPane.YES_OPTION) {
        // a cancelled file chooser keeps the program open, and the instance still counts as changed
        if (env.getDandDInstance().save("Save current DandD instance before closing ?") != 0) {
          env.docChange = true;
          return 1;
        }
      } else if (answer != JOptionPane.NO_OPTION) {
        return 1;
      }
    }

    //-----------------------------------------   R session
    RInteractive r = env.rInteractive;
    if (r != null) {
      if (!r.canDiscardEditors()) {
        Object[] options = {env.dict.get("Yes"), env.dict.get("No")};
        int answer = JOptionPane.showOptionDialog(env.frame,
          env.dict.get("Discard the changes in the R object editors ?"), env.dict.get("Close TRAD"),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        if (answer != JOptionPane.YES_OPTION) {
          r.checkEditors();
          return 1;
        }
      }
      if (r.Close() != 0) System.err.println("R is still busy at close");
      saveRprofile();
    }

    //-----------------------------------------   settings, history, editors, temporary files
    env.conf.save();
    env.topPanel.saveHistory();
    killProcess = true;
    deleteTmpDir();
    return 0;
  }

  /**
   * Keeps the packages of this R session (env.Rprofile, an options(defaultPackages=...) line) in
   * the user's .Rprofile, in place of an earlier such line; other lines stay.
   */
  void saveRprofile() {
    if (env.Rprofile == null || env.Rprofile.equals("") || env.HomeR == null || env.HomeR.equals("")) return;
    File file = new File(env.HomeR, ".Rprofile");
    List<String> lines = new ArrayList<String>();
    try {
      if (file.exists()) {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        for (String line = br.readLine(); line != null; line = br.readLine()) {
          if (!line.trim().startsWith("options( defaultPackages=")) lines.add(line);
        }
        br.close();
      }
      lines.add(env.Rprofile);
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
      for (String line : lines) {
        bw.write(line);
        bw.newLine();
      }
      bw.close();
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }

  // the temporary folder of this run, with everything in it
  void deleteTmpDir() {
    if (env.tmpDir == null) return;
    try (Stream<Path> paths = Files.walk(env.tmpDir)) {
      paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * Starts the program again the way this one was started: the packaged launcher, or the same
   * java with the same options and class path.
   */
  void relaunch() {
    List<String> cmd = new ArrayList<String>();
    String app = System.getProperty("jpackage.app-path");
    if (app != null) {
      cmd.add(app);
    } else {
      cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.add("TAD.TRAD");
    }
    try {
      ProcessBuilder pb = new ProcessBuilder(cmd);
      pb.directory(new File(System.getProperty("user.dir")));
      pb.inheritIO();
      pb.start();
    } catch (IOException e) {
      e.printStackTrace(System.err);
      JOptionPane.showMessageDialog(env.frame, env.dict.get("Please restart TRAD by hand"),
        env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
    }
  }
}
