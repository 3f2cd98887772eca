package TAD;

import R.RInteractive;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the interactive R session and prepares what it needs: on Windows the R_HOME, PATH and
 * REngine user variables, on macOS the jri properties and the TRAD.cfg classpath for the installed
 * R.
 */
public class R {
    TRAD env;
    Dictionary dict;
    JFrame frame;
    Utility util;
    
    String[] batchCommands;
    public  RInteractiveTask rtask;
    
    ArrayList<String> execOut;
    /**
     * True while a start is in progress. Every early return in interactive clears it; otherwise
     * RInteractiveTask clears it once init returns, or its handler if init throws.
     */
    boolean invokingR;
    /**
     * Cached after a successful Windows check so later clicks skip the check.
     */
    boolean okR = false;
    /**
     * Filled as a side effect of getR_Version.
     */
    public String R_MAJOR = "", R_MINOR = "";
    R invoker = this;
    
    public boolean isShiftDown;
    
    public boolean ownership = true;

    public R (TRAD ENV) {
        env = ENV;
        dict = env.dict;
        frame = env.frame;
        util = env.util;
    }

    void interactive(MouseEvent e) {
        // Recorded before the reentry guard, so it reflects the latest click even when that click
        // is ignored.
        isShiftDown = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
        // A right click forces a full environment check even after one has succeeded.
        boolean forceCheck = SwingUtilities.isRightMouseButton(e);
        
        if (invokingR) {
            return;
        }
        invokingR = true;
        if (env.isWindows()) {
            if (!okR | forceCheck) {
                // checkREnv returns true only when the existing setup is usable. After it changes
                // user variables it returns false and no session is started.
                okR = checkREnv(forceCheck);
                    if (okR) {
                        RInteractiveTaskStart();
                    } else {
                        invokingR = false;
                    }
                return;
            }
            RInteractiveTaskStart();
        } else if (env.isMac()) {
            String rHomeStr = System.getenv("R_HOME");
            if (rHomeStr == null) {
                JOptionPane.showMessageDialog(env.frame,
                                              this.dict.get("no R_HOME set") + " ",
                                              this.dict.get("Error"),
                                              JOptionPane.ERROR_MESSAGE);
                invokingR = false;
                return;
            }
            File rHome = new File(rHomeStr);
            if (!rHome.exists()) {
                JOptionPane.showMessageDialog(env.frame,
                                              this.dict.get("No R found. Please install an R") + " ",
                                              this.dict.get("Warning"),
                                              JOptionPane.WARNING_MESSAGE);
                invokingR = false;
                return;
            }
            // Called for its side effect of filling R_MAJOR and R_MINOR; the returned string is
            // not used here.
            getR_Version(rHomeStr);
            String jriDllName = "libjri.jnilib";
            String rVersion = "MacX64";
            // A JVM on Apple silicon reports aarch64 here.
            if (System.getProperty("os.arch").equals("aarch64")) {
                rVersion = "MacAArch64";
            }
            // 0 means TRAD.cfg is missing, empty or already names this version. 1 means it was
            // rewritten and takes effect only after a restart. 2 and 3 are read and write
            // failures. Any nonzero value aborts the start.
            int ret = TRADcfg(R_MAJOR + "." + R_MINOR, rVersion);
            if (ret != 0) {
                Object[] options = {"OK"};
                String str = "";
                switch (ret) {
                case 1 : str = env.dict.get("Please restart TRAD by hand"); break;
                case 2 : str = env.dict.get("Failed to read R config file"); break;
                case 3 : str = env.dict.get("Failed to write R config file"); break;
                }
                JOptionPane.showOptionDialog(env.frame,
                                             str + " ",
                                             env.dict.get("Message"),
                                             JOptionPane.DEFAULT_OPTION,
                                             JOptionPane.QUESTION_MESSAGE,
                                             null, options, options[0]);
                invokingR = false;
                return;
            }
            // For example, R 4.2 on Apple silicon gives <TRAD
            // home>/JRI/4.2/MacAArch64/libjri.jnilib.
            String jriDllDir = env.getTRADhome() + "/JRI/" + R_MAJOR + "." + R_MINOR + "/" + rVersion + "/";
         
            String jriDllStr = jriDllDir + jriDllName;
            // Both properties are set before the task thread starts, so they are in place when
            // RInteractive is created on that thread.
            System.setProperty("jri.dll", jriDllStr);
            System.setProperty("jri", jriDllStr);
            RInteractiveTaskStart();
        } else {
            RInteractiveTaskStart();
        }
    }

    /**
     * Runs a fixed R script with R CMD BATCH and loads the CSV it writes as a table. It uses R.exe
     * under R_HOME.
     */
    void ts() {
        String rHomeStr = System.getenv("R_HOME");
        
        if (rHomeStr == null) {
            JOptionPane.showMessageDialog(env.frame,
                                          this.dict.get("no R_HOME set") + " ",    
                                          this.dict.get("Error"),
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // R string literals treat a backslash as an escape, so the temp path is passed to setwd
        // with forward slashes.
        String wd = env.tmpDir.toString().replaceAll("\\\\", "/");
        
        ArrayList<String> commands = new ArrayList<String>();
        
        commands.add("setwd(\"" + wd + "\")");
        commands.add("date()");
        commands.add("write.csv(iris, file=\"out.csv\")");
        
        
  
        String scriptfilename = env.tmpDir + "/scriptfile";
        File f = new File(scriptfilename);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            for(int i = 0; i < commands.size(); i++) {
                String s = commands.get(i);
                bw.write(s);
                bw.newLine();
            }
            bw.flush();
            if (bw != null) bw.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return;
        }
        // out.csv lands in wd because the script starts with setwd. execCmd waits for R to exit
        // before the file is read.
        execCmd(rHomeStr + "/bin/R.exe  CMD BATCH --no-save -q " + scriptfilename);
      
        String[][] d = env.txtFile.read(wd + "/out.csv", "UTF-8", ",");
        if (d == null) {
            return;
        }
        // d[0] is the header row and the rest are data rows, so each column array holds nrow - 1
        // values.
        int ncol = d[0].length;
        int nrow = d.length;
        
        ArrayList<String[]> columns = new ArrayList<String[]>();
        String[] column = new String[ncol];
        for (int i = 0; i < ncol; i++) {
            column[i] = d[0][i];
            String[] column1 = new String[nrow - 1];
            for (int j = 1; j < nrow; j++) {
                column1[j - 1] = d[j][i];
            }
            columns.add(column1);
        }
        
        env.ProcessTbl("", true, false, wd + "/out.csv", d, env.txtFile.LineNumString);
    }

    private boolean isNumeric(String str) {
        if (str == null) return false;
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
    
    
    class RInteractiveTask extends Thread{
        @Override
        public void run() {
            // RInteractive is created once and kept in env. Later starts only call init again.
            if (env.rInteractive == null) {
                env.rInteractive = new RInteractive(frame, env, R_MAJOR, R_MINOR);
            }
            env.rInteractive.init(invoker);
            invokingR = false;
        }
    }
    
    public void RInteractiveTaskStart() {
        rtask = new RInteractiveTask();
        // Exceptions thrown by init are printed by this handler instead of by the default thread
        // handler.
        rtask.setUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        rtask.start();
    }
    
    public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t,Throwable e){
            invokingR = false;
            System.out.println( "UncaughtExceptionHandler" );
            e.printStackTrace(System.err);
        }
    }
 
    /**
     * Points the app.classpath line of TRAD.cfg at REngine.jar for Rver and Rarch. Returns 0 when
     * nothing changes, 1 after a rewrite, 2 on a read failure and 3 on a write failure.
     */
    int TRADcfg(String Rver, String Rarch) {
        String addStr = "app.classpath=$APPDIR/JRI/" + Rver + "/" + Rarch + "/REngine.jar";
        String r = env.getTRADhome() + "/TRAD.cfg";
        File f = new File(r);
        if (!f.exists() || f.length() == 0) return 0;
        ArrayList<String> strs = new ArrayList<String>();
        boolean converted = false;
        try {
            FileInputStream fis = new FileInputStream(r);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String s = null;
            while ((s = br.readLine()) != null) {
                // If no JRI line for this arch comes before the first blank line, the new
                // classpath line goes just above that blank line. Any such JRI line found later is
                // then dropped.
                if (s.length() == 0) {
                    if (!converted) {
                        strs.add(addStr);
                        converted = true;
                    }
                    strs.add(s);
                    continue;
                }
                String s0 = s;
                // For example, "app.classpath=$APPDIR/JRI/4.1/MacX64/REngine.jar" splits into 5
                // parts, with the version "4.1" at index 2.
                String[] val = s.split("/");
                if (val.length == 5 && val[1].equals("JRI") && 
                     val[3].equals(Rarch) && val[4].equals("REngine.jar")) {
                     if (val[2].equals(Rver)) {
                         // Returns before any write, so the file is left untouched when the
                         // current version is already listed.
                         return 0;
                     }
                    // only the first matching classpath line is kept, rewritten to the new version
                    if (converted) {
                        continue;
                    }
                    s0 = val[0] + "/" + val[1] + "/" + Rver + "/" + val[3] + "/" + val[4];
                    converted = true;
                }
                strs.add(s0);
            }
            if (br != null) {
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return 2;
        }
        // With no blank line and no matching line, the classpath line is appended at the end.
        if (!converted) {
            strs.add(addStr);
        }
        try {
            f = new File(r);
            FileOutputStream fos = new FileOutputStream(f);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            for(int i = 0; i < strs.size(); i++) {
                String s = strs.get(i);
                bw.write(s);
                bw.newLine();
            }
            bw.flush();
            if (bw != null) {
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return 3;
        }
        return 1;
    }
    
    /**
     * Returns true only if the current R_HOME, REngine and PATH already fit together. Otherwise it
     * asks for an R home, stores R_HOME, PATH and REngine with SETX, asks for a restart and
     * returns false.
     */
    boolean checkREnv(boolean forceCheck) {
        if (!getOSArch().equals(getJREArch())) {
            JOptionPane.showMessageDialog(frame,
                                          " " + dict.get("Inconsistent Architectures of OS and JRE") + " ",
                                          "Warning",
                                          JOptionPane.WARNING_MESSAGE);
            return false;
        }
        String rHome = System.getenv("R_HOME");
        String rVersion = getR_Version(rHome);
        String rEngine = System.getenv("REngine");
        String path = "";
        // The quick path needs a valid R_HOME, REngine set, and no forced check.
        if (rHome != null && checkR_HOME(rHome) && (!forceCheck & rEngine != null)) {
            // The version string, such as "4.2", must appear in the R_HOME path.
            if (rVersion != null && rHome.contains(rVersion)) {
                String rJriPath = env.getTRADhome() + "/JRI/" + rVersion + "/" + getOSArch() + "/jri.dll";
                System.setProperty("jri.dll", rJriPath);
                System.setProperty("jri", rJriPath);
                String p = System.getenv("PATH");
                // PROGRA~1 is expanded on both sides so that the short and long spellings of the
                // same directory compare equal.
                p = p.replaceAll("PROGRA~1", "Program Files");
                String p2 = rHome + File.separator + "bin" + File.separator + getOSArch();
                p2 = p2.replaceAll("PROGRA~1", "Program Files");
                // Succeeds only when the PATH entry that holds R.dll is exactly this R's bin
                // directory for the OS arch. Any other result falls through to asking for an R
                // home.
                String[] ps2 = p.split(";");
                for (int j = 0; j < ps2.length; j++) {
                    Path pa = Paths.get(ps2[j] + File.separator + "R.dll");
                    if (Files.exists(pa)) {
                        if (ps2[j].equals(p2)) {
                                return true;
                        }
                    }
                }
            } else {
                    JOptionPane.showMessageDialog(frame, 
                                                  dict.get("Wrong R version number ") + rVersion + "; " + rHome,
                                                  dict.get("Message"),
                                                  JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
        rHome = askR_HOME();
        if (rHome == null) {
            return false;
        }
        rVersion = getR_Version(rHome);
        path = rHome + File.separator + "bin" + File.separator + getOSArch();
        // SETX changes the user environment for new processes only. This process keeps its old
        // values, hence the restart request and the false result.
        execCmd("CMD /C SETX R_HOME \"" + rHome + "\"");
        execCmd("REG QUERY HKCU" + File.separator + "Environment /v PATH");
        String path0 = "";
        String path1 = null;
        // REG QUERY prints a blank line and the key line first, so the third line holds the PATH
        // value.
        if (execOut.size() > 2) {
            path1 = execOut.get(2);
        }
        if (path1 != null && path1.length() > 4) {
            // Name, type and data are separated by runs of four spaces, so the last piece is the
            // PATH data.
            String[] path2 = path1.split("    ");
            path0 = path2[path2.length - 1];
            String[] path3 = path0.split(";");
            path0 = "";
            for (int i = 0; i < path3.length; i++) {
                // Earlier R bin\x64 entries (those holding R.dll) are dropped, leaving the new R bin
                // directory, placed first, as the only one.
                if (!path3[i].contains("\\bin\\x64") || !new File(path3[i], "R.dll").exists()) {
                    path0 = path0 + ";" + path3[i];
                }
            }
        }
        path = path + ";" + path0;
        execCmd("CMD /C SETX PATH \"" + path + "\"");
        execCmd("CMD /C SETX REngine \"JRI/" + rVersion + "/" + getOSArch() + "/REngine.jar" + "\"");
        Object[] options = {"OK"};
        JOptionPane.showOptionDialog(env.frame,
                                     env.dict.get("Please restart TRAD by hand") + " ",
                                     env.dict.get("Message"),
                                     JOptionPane.DEFAULT_OPTION,
                                     JOptionPane.QUESTION_MESSAGE,
                                     null, options, options[0]);
        return false;
    }
    
    String getOSArch() {
        String r = "";
        if (env.isWindows()) {
            // The ProgramFiles(x86) variable exists only on 64-bit Windows.
            r = System.getenv("ProgramFiles(x86)");
            if (r != null)
                return "x64";
        } else {
            r = System.getProperty("os.arch");
            if (r.indexOf("64") != -1)
                return "x64";
        }
        return "i386";
    }
    String getJREArch() {
        String jvmArch = System.getProperty("java.vm.name");
        // For example, "OpenJDK 64-Bit Server VM" gives x64.
        boolean is64JVM = jvmArch.matches("^.*64.*$");
        if (is64JVM)
            return "x64";
        return "i386";
    }
    
    String getR_Version() {
        String r = System.getenv("R_HOME");
        if (r == null)
            return null;
        return getR_Version(r, true);
    }
    String getR_Version(String r) {
        if (r == null)
            return null;
        return getR_Version(r, false);
    }
    /**
     * Sets R_MAJOR and R_MINOR as a side effect. For a line like #define R_MINOR  "2.1", splitting
     * on runs of spaces puts "2.1" at index 2. The result is "4.2", or "4.2.1" when flag is set.
     * Returns null if Rversion.h cannot be read.
     */
    String getR_Version(String r, boolean flag) {
        if (env.isMac()) {
            return getR_VersionMac(r, flag);
        }
        try {
            FileInputStream fis = new FileInputStream(r + File.separator + "include" + File.separator + "Rversion.h");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String s = null;
            while ((s = br.readLine()) != null) {
                if (s.contains("R_MAJOR")) {
                    R_MAJOR = s.split("[ ]+")[2];
                }
                if (s.contains("R_MINOR")) {
                    R_MINOR = s.split("[ ]+")[2];
                }
            }
        }catch (Exception e) {
            e.printStackTrace(System.err);
            return null;
        }
        // Strips the surrounding quotes.
        R_MAJOR = R_MAJOR.substring(1, R_MAJOR.length() - 1);
        R_MINOR = R_MINOR.substring(1, R_MINOR.length() - 1);
        String a = R_MAJOR + "." + R_MINOR.split("\\.")[0];
        if (flag) {
            a = R_MAJOR + "." + R_MINOR;
        }
        return a;
    }
    String getR_VersionMac(String r, boolean flag) {
        String cmd = "grep R_MAJOR " + r + "/../Headers/Rversion.h";
        // If a grep fails, the field keeps the value from an earlier call.
        if (execCmd(cmd) == 0) {
            R_MAJOR = execOut.get(0);
            R_MAJOR = R_MAJOR.trim();
            int a = R_MAJOR.indexOf('\"') + 1;
            int b = R_MAJOR.length() - 1;
            if (a <= b) {
                R_MAJOR = R_MAJOR.substring(a, b);
            }
        }
        cmd = "grep R_MINOR " + r + "/../Headers/Rversion.h";
        if (execCmd(cmd) == 0) {
            R_MINOR = execOut.get(0);
            R_MINOR = R_MINOR.trim();
            int a = R_MINOR.indexOf('\"') + 1;
            int b = R_MINOR.length() - 1;
            if (a <= b) {
                R_MINOR = R_MINOR.substring(a, b);
                // Keeps only the part before the first dot, so on macOS both forms return the same
                // value, such as "4.2".
                R_MINOR = R_MINOR.substring(0, R_MINOR.indexOf("."));
            }
        }
        String a = R_MAJOR + "." + R_MINOR.split("\\.")[0];
        if (flag) {
            a = R_MAJOR + "." + R_MINOR;
        }
        return a;
    }
    
    /**
     * Returns null when the dialog is cancelled or checkR_HOME rejects the directory. checkR_HOME
     * shows its own message.
     */
    String askR_HOME() {
        String rHome = null;
        File f2 = new File("C:/PROGRA~1/R");
        JFileChooser jfc = new JFileChooser(f2);
        jfc.setLocale(env.locale);
        SwingUtilities.updateComponentTreeUI(jfc);
        jfc.setDialogTitle(this.dict.get("Select R home directory"));
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setApproveButtonText("OK");
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (jfc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return rHome;
        }
        rHome = jfc.getSelectedFile().toString();
        if (rHome.equals("") || !checkR_HOME(rHome)) {
            return null;
        }
        return rHome;
    }
    /**
     * Requires an include directory and a readable version. A 32-bit OS also requires a version
     * below 3.5. Each rejection shows a dialog.
     */
    boolean checkR_HOME(String rHome) {
        boolean ok = false;
        File f = new File(rHome + File.separator + "include");
        String rVersion = getR_Version(rHome);
        if (!f.exists() | rVersion == null) {
            JOptionPane.showMessageDialog(env.frame,
                                          this.dict.get("no good R home directory") + ":\n " + rHome,
                                          this.dict.get("Error"),
                                          JOptionPane.ERROR_MESSAGE);
        } else if (getOSArch().equals("i386") && Double.parseDouble(rVersion) >= 3.5) {
            JOptionPane.showMessageDialog(env.frame,
                                          dict.get("R version should be less than 3.5 for 32bit OS") + " ",
                                          dict.get("Warning"),
                                          JOptionPane.WARNING_MESSAGE);
        } else {
            ok = true;
        }
        return ok;
    }
    /**
     * Returns -1 if the process could not start, otherwise its exit code. Output is read only
     * after exit and only when the code is 0, so execOut holds the output of the last successful
     * command.
     */
    int execCmd(String cmd) {
        int code = 0;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            code = p.waitFor();
        }catch (Exception e) {
            e.printStackTrace(System.err);
        }
        // the process could not be started
        if (p == null) {
            return -1;
        }
        if (code != 0) {
            return code;
        }
        InputStream is = p.getInputStream();
        execOut = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = br.readLine();
            for(; line != null; line = br.readLine()) {
                execOut.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        return code;
    }

}
