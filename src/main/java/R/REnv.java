package R;

import TAD.TRAD;
import TAD.Utility;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.rosuda.JRI.Rengine;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REngine;
import org.rosuda.REngine.REngineCallbacks;
import org.rosuda.REngine.REngineInputInterface;
import org.rosuda.REngine.REngineOutputInterface;
import org.rosuda.REngine.REngineUIInterface;
import org.rosuda.REngine.JRI.JRIEngine;

/**
 * The embedded R engine (JRI) and the callbacks R's read loop makes. The console itself
 * (RReadConsole, RWriteConsole, RBusyState, the command queue) is RInteractive.
 */
public abstract class REnv implements REngineCallbacks, REngineInputInterface,
        REngineOutputInterface, REngineUIInterface {

    protected TRAD env;
    protected Utility util;
    JFrame parent;
    public JRIEngine rengine = null;
    /**
     * Lines waiting to be returned to R by RReadConsole.
     */
    LinkedList commandQueue = new LinkedList();
    /**
     * Written on R's thread by RBusyState and polled by other threads.
     */
    public volatile boolean busy = false;
    /**
     * major+minor as one number, e.g. "4" and "2.2" give 42.2; 0 when not known.
     */
    public double versionNum = 0;
    /**
     * R's read loop calls back before the JRIEngine constructor returns, so calls into R wait
     * here until rengine is set.
     */
    private CountDownLatch started = new CountDownLatch(1);
    /**
     * Set when rengine is closed: R's thread is then parked at its next read, so that it makes no
     * more calls while the program exits.
     */
    private volatile boolean closed = false;
    private CountDownLatch parked = new CountDownLatch(1);

    public REnv(JFrame parent, TRAD env, String major, String minor) {
        this.parent = parent;
        this.env = env;
        this.util = env.util;
        try {
            versionNum = Double.parseDouble(major + minor);
        } catch (NumberFormatException ex) {
            versionNum = 0;
        }
    }

    public abstract void addCommandToQueue(String s);

    public abstract void Stop();

    /**
     * Starts R with its read loop on R's own thread. Returns "" when R runs; otherwise the
     * message, which has been shown already.
     */
    public String initR() {
        String err = "";
        // A missing libjri then leaves Rengine.jriLoaded false instead of ending the program.
        System.setProperty("jri.ignore.ule", "yes");
        try {
            String dll = System.getProperty("jri.dll");
            if (dll != null && new File(dll).exists()) {
                System.load(dll);
                Rengine.jriLoaded = true;
            }
            if (!Rengine.jriLoaded || !Rengine.versionCheck()) {
                err = env.dict.get("Cannot load the JRI native library") + " (java.library.path="
                        + System.getProperty("java.library.path") + ")";
            } else if (System.getenv("R_HOME") == null) {
                err = env.dict.get("no R_HOME set");
            }
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
            err = env.dict.get("Cannot load the JRI native library") + ": " + ex;
        }
        if (err.equals("")) {
            try {
                rengine = new JRIEngine(new String[]{"--no-save", "--quiet"}, new Callbacks(), true) {
                    @Override
                    public boolean close() {
                        closed = true;
                        // an empty line takes R out of the read it waits in, to the parking one
                        addCommandToQueue("");
                        try {
                            parked.await(2, TimeUnit.SECONDS);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace(System.err);
                        }
                        return super.close();
                    }
                };
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                err = env.dict.get("Unable to start R") + ": " + ex.getMessage();
            }
        }
        // calls into R made meanwhile go on (or fail, returning null, when R did not start)
        started.countDown();
        if (err.equals("")) {
            try {
                versionNum = Double.parseDouble(ParseAndEval("paste0(R.version$major, R.version$minor)").asString());
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        } else {
            JOptionPane.showMessageDialog(parent, err, env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
        }
        return err;
    }

    /**
     * Parses and evaluates in the global environment. Never throws: any failure gives null.
     */
    public REXP ParseAndEval(String cmd) {
        try {
            started.await();
            return rengine.parseAndEval(cmd);
        } catch (Exception ex) {
            System.err.println("R: " + cmd + ": " + ex.getMessage());
            return null;
        }
    }

    public void Assign(String name, REXP value) {
        try {
            started.await();
            rengine.assign(name, value);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * What JRIEngine calls back: passes each call on to this REnv. R's thread parks here once
     * rengine is closed, and an exception from RReadConsole becomes an empty line, since R would
     * take it for the end of input and end the program.
     */
    class Callbacks implements REngineCallbacks, REngineInputInterface, REngineOutputInterface,
            REngineUIInterface {

        public String RReadConsole(REngine engine, String prompt, int addToHistory) {
            if (closed) {
                park();
            }
            try {
                return REnv.this.RReadConsole(engine, prompt, addToHistory);
            } catch (Throwable ex) {
                ex.printStackTrace(System.err);
                return "\n";
            }
        }

        public void RWriteConsole(REngine engine, String text, int oType) {
            REnv.this.RWriteConsole(engine, text, oType);
        }

        public void RShowMessage(REngine engine, String message) {
            REnv.this.RShowMessage(engine, message);
        }

        public void RFlushConsole(REngine engine) {
            REnv.this.RFlushConsole(engine);
        }

        public void RBusyState(REngine engine, int which) {
            REnv.this.RBusyState(engine, which);
        }

        public String RChooseFile(REngine engine, boolean newFile) {
            return REnv.this.RChooseFile(engine, newFile);
        }
    }

    private void park() {
        parked.countDown();
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ex) {
                // rengine.close() interrupts R's thread; it stays here
            }
        }
    }

    @Override
    public void RShowMessage(REngine engine, String message) {
        JOptionPane.showMessageDialog(parent, util.utfString2(message), "R", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public void RFlushConsole(REngine engine) {
        // RWriteConsole writes straight into the output area, so nothing is held back to flush.
    }

    @Override
    public String RChooseFile(REngine engine, boolean newFile) {
        JFileChooser fc = new JFileChooser(env.WorkDir);
        int ret = newFile ? fc.showSaveDialog(parent) : fc.showOpenDialog(parent);
        if (ret != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return fc.getSelectedFile().getPath();
    }
}
