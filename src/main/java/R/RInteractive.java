/*
 * Runs an interactive R console in a Swing window and implements the REngine console callbacks.
 * R's thread calls RReadConsole whenever it needs a line, and that call blocks in
 * getCommandFromQueue until the input field, a menu item or Stop puts a command on the shared
 * queue. R's output returns through RWriteConsole into the output document. The constructor only
 * prepares fields; init then starts R, syncs and loads the workspace in setup, builds the window
 * in initComponents and sources the start-up script, in that order. Typed commands go into a ring
 * buffer for arrow-key recall, and R object editor windows are tracked by creation time.
 */
package R;

import TAD.Images;
import TAD.MyJDialog;
import TAD.MyJTextField;
import TAD.PopupMenuMouseListener;
import TAD.R;
import TAD.Relation;
import TAD.ResizeMoveMouseAdapter;
import TAD.TRAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.REngine;

public class RInteractive extends REnv {

    Source source;
    public DataTable dataTable;
    public Packages packages;
    public WorkSpace workSpace;
    public PC pc;
    private Relation rel;
    private Document outputDocument;
    private Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
    /**
     * Either an undecorated JFrame or a MyJDialog owned by the main frame. Code throughout tells
     * them apart by getOwner() being null, and casts to JFrame only in that case.
     */
    public Window Rframe = null;
    /**
     * Frame width for which R's width option was last set; starting at 0 makes the first
     * refreshConsole always send a width.
     */
    private int RframeWidth = 0;
    /**
     * Stays true until the InputLog ring wraps for the first time; BackAction uses it to stop at
     * slot 0 while no older entries exist.
     */
    private boolean FirstRound = true;
    public boolean isRAlive = false;
    /**
     * False while R waits for input and true once a command has been returned to R, so
     * RWriteConsole can tell errors from a submitted command.
     */
    private boolean Submit = false;
    /**
     * Set by Close; from then on writeConsole does nothing, the idle loop stops refreshing objects
     * and RReadConsole returns commands without echoing them.
     */
    private boolean closing = false;
    /**
     * While true, the idle loop in getCommandFromQueue does not call rniIdle.
     */
    boolean stopFlag = false;
    /**
     * Slot of InputLog that the next command will fill; it always holds an empty string, so recall
     * ends on a blank line.
     */
    private int Current = 0;
    /**
     * Slot currently shown by the Up and Down keys; RReadConsole resets it to Current after every
     * command.
     */
    private int Show = 0;
    /**
     * Ring buffer of recent commands, sized env.rlogsize in the constructor; one slot is always
     * the empty current line, so at most rlogsize minus one commands can be recalled.
     */
    private String[] InputLog;
    /**
     * Keyed by System.currentTimeMillis() at creation; insertion order is creation order, which
     * beVisible walks backwards to find the newest hidden editor.
     */
    public Map<Long, RobjectEditor> rObjectEditors = new LinkedHashMap<Long, RobjectEditor>();
    public String[] reservedObjectNames = {".Options",
        ".Random.seed", ".First", ".Last"};
    public Color bordercolor = new Color(150, 150, 150);
    /**
     * Counts calls to RReadConsole; the first call does not request an object refresh, and
     * showRobject discards .Out until the count reaches 2.
     */
    public int numReadConsole = 0;
    /**
     * History file name looked up in LoadDir by setup; the constructor replaces it on Mac.
     */
    public String RhistoryFile = (".Rhistory");
    private String InitialR;
    private Font font;
    public String LoadDir = "";
    String SourceDir = "";
    public MyJTextField inputTextField;
    private JTextArea outputTextArea;
    private JPanel InputPanel;
    private JLabel PromptLabel;
    JPanel bottomPanel;
    RhistoryPanel historyPanel;
    private boolean showingHistoryPanel = false;
    /**
     * Shown history: lines read from the history file by setup, then a timestamp entry added by
     * init, then each completed command committed at a main prompt.
     */
    DefaultListModel historyList = new DefaultListModel();
    /**
     * Command text being collected across continuation prompts; it is added to historyList at the
     * next main prompt unless an error cleared it.
     */
    String tmpHistory = "";
    public RobjectPanel objectPanel;
    boolean showingObjectPanel = true;
    /**
     * Set by RReadConsole after each command and cleared by the idle loop once the object panel
     * has been updated.
     */
    public boolean updateObjectList = false;
    public String editedObject = null;
    String imported = "";
    private Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
    private Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    public ImageIcon RIcon, HistoryIcon, ObjectsIcon, ObjectListIcon,
            HelpIcon, RemoveIcon, EditorIcon, Editor2Icon, ImportIcon, ExportIcon, RpackageIcon,
            RSourceIcon;
    /**
     * False only on Mac with versionNum below 41.0; when false, Stop returns at once and the Esc
     * and Ctrl+C bindings are not installed.
     */
    public boolean cleanJRI = true;
    boolean cairo = true;
    boolean xquartz = false;
    JLabel editorButton;
    /**
     * Workspace file name shown in the title panel; setup overwrites it with the name of the file
     * it loads.
     */
    String workSpaceLoaded = "TRAD.RData";
    JPanel headerPanel, titlePanel;
    /**
     * Click count of the latest editor-button click, written by the mouse listener and read and
     * cleared by the timer task.
     */
    int eventCnt = 0;
    /**
     * Non-daemon timer thread used to tell a single click from a double click. Its task hands the
     * check of eventCnt to the event thread.
     */
    Timer timer = new Timer("doubleClickTimer", false);
    /**
     * Must be set before initComponents, since createRFrame reads its isShiftDown to choose
     * between a frame and a dialog.
     */
    R invoker;
    /**
     * Latest prompt from R, written by RReadConsole on R's thread and shown by refreshConsole on
     * the event thread.
     */
    String prompt;

    public RInteractive(JFrame frame, TRAD env, String major, String minor) {
        super(frame, env, major, minor);
        dataTable = new DataTable(env, this);
        packages = new Packages(env, this);
        pc = new PC(env, this);
        // Evaluates to false only when both conditions hold.
        cleanJRI = !(versionNum < 41.0 & env.isMac());
        if (env.isMac()) {
            RhistoryFile = (".Rapp.history");
        }
        font = env.fixedFont;
        InputLog = new String[env.rlogsize];
        // Start-up R script sourced by init after the window is built.
        InitialR = env.getTRADhome() + File.separator + "conf" + File.separator + "Initial.R";
        LoadDir = env.WorkDir;
        workSpace = new WorkSpace(env, this);

        String TRADicons = env.getTRADicons();
        // Each icon size is a multiple of effectiveFontSize; for example, size 10 gives 20 for the
        // R logo, 18 for the panel icons and 19 for the toolbar icons.
        RIcon = Images.ScaledIcon(TRADicons + "Rlogo0.gif", (int) (env.effectiveFontSize * 2.0));
        HistoryIcon = Images.ScaledIcon(TRADicons + "history.png", (int) (env.effectiveFontSize * 1.8));
        ObjectsIcon = Images.ScaledIcon(TRADicons + "objects.gif", (int) (env.effectiveFontSize * 1.8));
        ObjectListIcon = Images.ScaledIcon(TRADicons + "objectList.gif", (int) (env.effectiveFontSize * 1.8));
        RemoveIcon = Images.ScaledIcon(TRADicons + "remove.gif", (int) (env.effectiveFontSize * 1.8));
        EditorIcon = Images.ScaledIcon(TRADicons + "editor.png", (int) (env.effectiveFontSize * 1.9));
        Editor2Icon = Images.ScaledIcon(TRADicons + "editor.gif", (int) (env.effectiveFontSize * 1.9));
        ImportIcon = Images.ScaledIcon(TRADicons + "import.png", (int) (env.effectiveFontSize * 1.9));
        ExportIcon = Images.ScaledIcon(TRADicons + "export.png", (int) (env.effectiveFontSize * 1.9));
        RpackageIcon = Images.ScaledIcon(TRADicons + "Rpackage.gif", (int) (env.effectiveFontSize * 1.9));
        RSourceIcon = Images.ScaledIcon(TRADicons + "fileRead.png", (int) (env.effectiveFontSize * 1.9));
        env.helpFile = "R_Window.htm";
    }

    /**
     * The first successful call starts R and builds everything. Later calls only restore the
     * window, and both paths end by placing the pointer and focus on the input field. If initR
     * fails, isRAlive stays false, so the next call tries again.
     */
    public void init(R inv) {
        invoker = inv;
        if (env.isMac()) {
            // Must be set before initComponents, which offers mirror installation on Mac only when
            // Xquartz is present.
            xquartz = new File("/usr/X11/bin/Xquartz").exists();
        }

        if (!isRAlive) {
            // An empty string means R started; any other text returns before isRAlive is set, with
            // no window built.
            String err = initR();
            if (!err.equals("")) { // R dead
                return;
            }
            isRAlive = true;
            // Runs before initComponents so the workspace, historyList and InputLog are filled
            // before the console is shown.
            setup();
            if (env.isWindows())
            {
                try {
                    // Keeps only the last path component of R's user library. For example, a/b/c
                    // gives c, and the library becomes Home/Documents/R/win-library/c, with
                    // backslashes turned into slashes because R string literals treat a backslash
                    // as an escape.
                    String[] libdirs = ParseAndEval("Sys.getenv(\"R_LIBS_USER\")").asStrings()[0].split("/");
                    String lastlib = libdirs[libdirs.length - 1];
                    String userlib = env.Home.replaceAll("\\\\", "/") + "/Documents/R/win-library/" + lastlib;
                    ParseAndEval("Sys.setenv(R_LIBS_USER=\"" + userlib + "\")");
                    ParseAndEval(".libPaths(\"" + userlib + "\")");
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }

            try {
                env.HomeR = ParseAndEval("Sys.getenv(\"HOME\")").asStrings()[0];
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
            // The option is set only for a named external editor; an empty value or "internal"
            // leaves R's default in place.
            String editor = env.Reditor.replaceAll("\\\\", "/");
            if (!editor.equals("") && !editor.equals("internal")) {
                ParseAndEval("options( editor=\"" + editor + "\")");
            }
            initComponents();
            // Added after setup, so the stamp follows the lines read from the history file.
            historyList.addElement("#TRAD ran R on " + Calendar.getInstance().getTime());
            // The working directory is set before .First runs, and .First is called only if it
            // exists and is a function.
            ParseAndEval("source(\"" + InitialR.replaceAll("\\\\", "/") + "\")");
            ParseAndEval("Setwd(\"" + env.WorkDir.replaceAll("\\\\", "/") + "\")");
            ParseAndEval("if(exists(\".First\") && is.function(.First)) .First()");
            if (env.isMac()) {// Cairo
                try {
                    // Warnings are turned off around require so a missing Cairo package does not
                    // print a warning; require's logical result becomes 1 or 0 through asInteger.
                    ParseAndEval("options(device=\"CairoX11\")");
                    ParseAndEval("options(warn=-1)");
                    cairo = ParseAndEval("require(Cairo, quietly=T)").asInteger() > 0;
                    ParseAndEval("options(warn=0)");
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    cairo = false;
                }

                if (!cairo) {
                    if (JOptionPane.showConfirmDialog(Rframe,
                            env.dict.get("Install Cairo"),
                            env.dict.get("Graphics support library"),
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // cairo is set after the install dialog regardless of outcome; the library
                        // call below, with logical=TRUE, decides whether Cairo is actually loaded.
                        packages.localInstall(null);
                        cairo = true;
                    }
                }

                if (cairo) {
                    int i = 0;
                    try {
                        Thread.sleep(100);
                        i = ParseAndEval("library(\"Cairo\", logical=TRUE)").asInteger();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                    if (i != 0) { // has Cairo
                        ParseAndEval("CairoFonts( regular=\"Noto Sans Mono CJK JP Regular\", bold=\"Noto Sans Mono CJK JP Bold\")");
                        // With Cairo loaded but no Xquartz at the fixed path, the user is told to
                        // install it and a download page is opened with the macOS open command; a
                        // failure is shown in an error dialog.
                        if (!new File("/usr/X11/bin/Xquartz").exists()) {//X11
                            JOptionPane.showMessageDialog(Rframe,
                                    env.dict.get("Get XQuartz.pkg from the download in Finder and install it"),
                                    env.dict.get("Install XQuartz to support graphics"), JOptionPane.PLAIN_MESSAGE);
                            String XQuartz = "https://www.xquartz.org/";
                            try {
                                Runtime.getRuntime().exec(new String[]{"open", "-a", "Safari", XQuartz});
                            } catch (Exception ex) {
                                ex.printStackTrace(System.err);
                                JOptionPane.showMessageDialog(Rframe, "Faild in openning " + XQuartz, "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
            // Created only now that Rframe exists; until then, the null checks in writeConsole,
            // RReadConsole and the idle loop skip them.
            historyPanel = new RhistoryPanel(Rframe, env);
            objectPanel = new RobjectPanel(Rframe, env);
            source = new Source(objectPanel, this, env);

            workSpace.autoBackup();
            // With the initial flag values, only the object panel opens on first start.
            if (showingHistoryPanel) {
                historyPanel.setVisible(true);
            }
            if (showingObjectPanel) {
                objectPanel.setVisible(true);
            }
        } else {
            // On a later call R is already running and the window is only restored: a frame leaves
            // the minimized state, a hidden window is shown again, and either is raised.
            if (Rframe.getOwner() == null) {
                // The cast holds because an owner-less Rframe is always the JFrame made by
                // createRFrame. The button icon goes back to the normal one that hide had
                // replaced.
                if ((((JFrame) Rframe).getExtendedState() == JFrame.ICONIFIED)) {
                    ((JFrame) Rframe).setExtendedState(JFrame.NORMAL);
                    env.topPanel.RButton.setIcon(env.images.ScaledIcon(env.images.RButton, (float) 1.9));
                }
            }
            if (!Rframe.isVisible()) {
                Rframe.setVisible(true);
                env.topPanel.RButton.setIcon(env.images.ScaledIcon(env.images.RButton, (float) 1.9));
            }
            // a window left behind the main frame comes to the front as well
            Rframe.toFront();
        }

        // Moves the pointer over the input row: frame position plus the bottom panel's offset, two
        // font sizes in and half the panel height down. Any exception from Robot is ignored.
        Point f = Rframe.getLocation();
        Point p = bottomPanel.getLocation();
        try {
            Robot tk = new Robot();
            tk.mouseMove(f.x + p.x + font.getSize() * 2, f.y + p.y + bottomPanel.getHeight() / 2);
        } catch (Exception ex) {
        }
        inputTextField.requestFocus();
        inputTextField.setCaretPosition(0);
    }

    /**
     * Makes TRAD.RData and .RData in LoadDir agree. If neither exists, a new image is saved and
     * copied. If only one exists, it is copied to the other. If both exist, the newer replaces the
     * older; equal timestamps copy nothing. Afterwards it optionally loads the workspace and
     * restores history.
     */
    void setup() {
        try {
            String ws = LoadDir + File.separator + "TRAD.RData";
            File wsF = new File(ws);
            String Rdata = LoadDir + File.separator + ".RData";
            File RdataF = new File(Rdata);
            if (!wsF.exists()) {
                if (RdataF.exists()) {
                    Files.copy(Paths.get(Rdata), Paths.get(ws));
                } else {
                    ParseAndEval("save.image( file=\"" + ws.replaceAll("\\\\", "/") + "\")");
                    Files.copy(Paths.get(ws), Paths.get(Rdata));
                }
            } else {
                if (!RdataF.exists()) {
                    Files.copy(Paths.get(ws), Paths.get(Rdata));
                } else {
                    if (wsF.lastModified() > RdataF.lastModified()) {
                        Files.copy(Paths.get(ws), Paths.get(Rdata), StandardCopyOption.REPLACE_EXISTING);

                    }
                    if (wsF.lastModified() < RdataF.lastModified()) {
                        Files.copy(Paths.get(Rdata), Paths.get(ws), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // exists() checks the disk again, so after the copies above it is true in every branch
            // that did not throw.
            if (env.RautoLoad && wsF.exists()) { // workspace
                workSpaceLoaded = ws.substring(ws.lastIndexOf(File.separator) + 1);
                ParseAndEval("load(\"" + ws.replaceAll("\\\\", "/") + "\")");
                String rhf = LoadDir + File.separator + RhistoryFile;
                if ((new File(rhf)).exists()) {
                    // Blank lines in the history file are skipped; the rest are appended to
                    // historyList in file order.
                    try (BufferedReader infile = new BufferedReader(new InputStreamReader(new FileInputStream(rhf)))) {
                        String str = infile.readLine();
                        while (str != null) {
                            if (!str.equals("")) {
                                historyList.addElement(str);
                            }
                            str = infile.readLine();
                        }
                    }
                }
                int l, l0;
                l0 = l = historyList.getSize();
                if (l > 0) { //historyList
                    if (l > InputLog.length - 1) {
                        l = InputLog.length - 1;
                    }
                    for (int i = 0; i < l; i++) {
                        InputLog[i] = (String) historyList.getElementAt(l0 - l + i);

                    }
                    InputLog[l] = "";
                    Show = l;
                    Current = l;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Builds the console window and its controls, then shows it. It needs font and invoker set,
     * and it runs before source and the side panels exist.
     */
    private void initComponents() {
        int FontSize = font.getSize();
        outputTextArea = createOutputTextPane();
        outputDocument = outputTextArea.getDocument();
        // set only once the console exists: refreshConsole, queued by R's thread, reads both
        Rframe = createRFrame();
        JScrollPane outputScrollPane = new JScrollPane(outputTextArea);

        InputPanel = new JPanel();
        // refreshConsole replaces this text with each prompt R sends.
        PromptLabel = new JLabel("> ", SwingConstants.RIGHT);
        InputPanel.setLayout(new BorderLayout());
        InputPanel.add(Box.createVerticalStrut(FontSize / 2), BorderLayout.NORTH);
        InputPanel.add(PromptLabel, BorderLayout.WEST);
        inputTextField = createInputTextField();
        InputPanel.add(new JScrollPane(inputTextField), BorderLayout.CENTER);
        InputPanel.add(Box.createVerticalStrut(FontSize / 2), BorderLayout.SOUTH);
        InputPanel.setBackground(new Color(253, 253, 253));

        JLabel rbtn = new JLabel(RIcon);
        rbtn.setToolTipText(env.dict.get("R main panel"));

        JLabel Rsource = new JLabel(RSourceIcon);
        Rsource.setBorder(new BevelBorder(BevelBorder.RAISED));

        Rsource.setToolTipText(env.dict.get("Read R Source"));
        Rsource.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                env.helpFile = "R_source.htm";
                source.read();
            }

        });

        JMenu loadMenu = new JMenu("");
        loadMenu.setIcon(ObjectsIcon);
        loadMenu.setBorder(new BevelBorder(BevelBorder.RAISED, Color.orange, Color.green));
        loadMenu.setToolTipText(env.dict.get("Load/Save Working Space"));
        JMenuItem loadMenuItem = new JMenuItem(env.dict.get("Load Working Space"));
        loadMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                env.helpFile = "R_Load_Save.htm";
                workSpace.load();
            }
        });
        JMenuItem saveMenuItem = new JMenuItem(env.dict.get("Save Working Space"));
        saveMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                env.helpFile = "R_Load_Save.htm";
                workSpace.SaveObjects(env.dict.get("Working space saving to"));
            }
        });
        loadMenu.add(saveMenuItem);
        loadMenu.add(loadMenuItem);

        JMenu packageMenu = new JMenu("");
        packageMenu.setIcon(RpackageIcon);
        packageMenu.setToolTipText(env.dict.get("R Packages"));
        JMenuItem installedPackages = new JMenuItem(env.dict.get("Installed and Search List"));
        installedPackages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                env.helpFile = "R_package.htm";
                packages.installed();
            }
        });
        JMenuItem importPackages = new JMenuItem(env.dict.get("Install from Mirror Site"));
        importPackages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                env.helpFile = "R_package.htm";
                // Mirror install and update are queued like typed input, so R runs them at its
                // next prompt and their output appears in the console.
                addCommandToQueue("install.packages(verbose=TRUE)");
            }
        });
        JMenuItem localPackageInstall = new JMenuItem(env.dict.get("Install TRAD packages"));
        localPackageInstall.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                env.helpFile = "R_package.htm";
                packages.localInstall(null);
            }
        });
        JMenuItem directPackageInstall = new JMenuItem(env.dict.get("Direct Install"));
        directPackageInstall.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                env.helpFile = "R_package.htm";
                packages.localInstall(env.WorkDir);
            }
        });
        JMenuItem updatePackages = new JMenuItem(env.dict.get("Update"));
        updatePackages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                env.helpFile = "R_package.htm";
                addCommandToQueue("update.packages()");
            }
        });
        packageMenu.add(installedPackages);
        // Mirror installation is offered everywhere except on Mac without Xquartz.
        if(!env.isMac() || xquartz) {
            packageMenu.add(importPackages);
        }
        packageMenu.add(directPackageInstall);
        packageMenu.add(localPackageInstall);
        packageMenu.add(updatePackages);
        packageMenu.setBorder(new BevelBorder(BevelBorder.RAISED));
        packageMenu.setBackground(Rsource.getBackground());

        JLabel importDT = new JLabel(ImportIcon);
        importDT.setToolTipText(env.dict.get("import data table/coordinates"));
        importDT.setBorder(new BevelBorder(BevelBorder.RAISED));
        importDT.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Does nothing until env.doc exists. A right click goes to pc.export and any other
                // click to dataTable.export, the same split that ExportTask makes by click count.
                if (env.doc == null) {
                    return;
                }
                env.helpFile = "R_DataTableRead.htm";
                if (SwingUtilities.isRightMouseButton(e)) {
                    pc.export();
                } else {
                    dataTable.export();
                }
            }

        });
        JLabel exportDT = new JLabel(ExportIcon);
        exportDT.setToolTipText(env.dict.get("export data frame/equivalent"));
        exportDT.setBorder(new BevelBorder(BevelBorder.RAISED));
        exportDT.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
            }
        });

        editorButton = new JLabel(EditorIcon);
        editorButton.setToolTipText(env.dict.get("R object editor"));
        editorButton.setBorder(new BevelBorder(BevelBorder.LOWERED));
        editorButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                env.helpFile = "R_Editor.htm";
                eventCnt = e.getClickCount();
                // Only the first click of a sequence schedules the task; a second click just
                // raises eventCnt before the task checks it on the event thread. One click reopens the
                // newest hidden editor or opens a new one. A double click always opens a new
                // editor with no object.
                if (e.getClickCount() == 1) {
                    // wait briefly so a double click can be told apart from a single click
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // the editors are Swing windows: open them on the event thread
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // The task runs on the event thread, the same thread as
                                    // mouseClicked, so it sees the latest count a double click
                                    // left.
                                    if (eventCnt == 1) {
                                        Reditor();
                                    } else if (eventCnt > 1) {
                                        Reditor(null);
                                    }
                                    eventCnt = 0;
                                }
                            });
                        }
                    }, 400);
                }
            }

        });
        JLabel history = new JLabel(HistoryIcon);
        history.setBorder(new BevelBorder(BevelBorder.LOWERED));
        history.setToolTipText(env.dict.get("History Panel"));
        history.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                env.helpFile = "R_history.htm";
                // The panel is only shown and scrolled to its last entry here; the click does
                // nothing if the panel is already visible.
                if (!historyPanel.isVisible()) {
                    historyPanel.setVisible(true);
                    historyPanel.scrollBar.setValue(historyPanel.scrollBar.getMaximum());
                    showingHistoryPanel = true;
                }
            }
        });

        JLabel object = new JLabel(ObjectListIcon);
        object.setBackground(env.bgcolor);
        object.setBorder(new BevelBorder(BevelBorder.LOWERED));
        object.setToolTipText(env.dict.get("R Object Panel"));
        object.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                env.helpFile = "R_objectPanel.htm";
                if (!objectPanel.isVisible()) {
                    objectPanel.setVisible(true);
                    showingObjectPanel = true;
                }
            }
        });

        // Opens whatever page env.helpFile names; each button sets it before acting, so help
        // follows the feature used last.
        JLabel help = new JLabel(env.images.ScaledIcon(env.images.help, (float) 2.5));
        help.setToolTipText(env.dict.get("R Window Help"));
        help.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                env.help.show(env.helpFile);
            }
        });

        JLabel hide = new JLabel(env.images.ScaledIcon(env.images.small, (float) 1.7));
        hide.setToolTipText(env.dict.get("hide"));
        hide.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // An owner-less frame is minimised and a dialog is hidden; in both cases the
                // alternate button icon marks the hidden state until init restores the window.
                if (Rframe.getOwner() == null) {
                    ((JFrame) Rframe).setExtendedState(JFrame.ICONIFIED);
                    env.topPanel.RButton.setIcon(env.images.ScaledIcon(env.images.RButton2, (float) 1.9));
                } else {
                    Rframe.setVisible(false);
                    env.topPanel.RButton.setIcon(env.images.ScaledIcon(env.images.RButton2, (float) 1.9));
                }
            }
        });

        JPanel topLeft = new JPanel();
        topLeft.setBackground(env.bgcolor);
        topLeft.add(rbtn);
        topLeft.add(Box.createHorizontalStrut(FontSize / 3));
        JMenuBar loadMenuBar = new JMenuBar();
        loadMenuBar.add(loadMenu);
        topLeft.add(loadMenuBar);
        JMenuBar packageMenuBar = new JMenuBar();
        packageMenuBar.add(packageMenu);
        topLeft.add(packageMenuBar);

        JPanel topRight = new JPanel();
        topRight.setBackground(env.bgcolor);

        topRight.add(Rsource);
        topRight.add(importDT);
        topRight.add(exportDT);
        topRight.add(Box.createRigidArea(new Dimension((int) (3 * env.expand), 1)));
        topRight.add(history);
        topRight.add(object);
        topRight.add(editorButton);
        topRight.add(help);
        topRight.add(hide);

        Rframe.setFont(new Font(Font.MONOSPACED, Font.PLAIN, font.getSize()));
        Rframe.setBackground(Color.WHITE);

        titlePanel = makeTitlePanel();

        headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());
        headerPanel.setBackground(env.bgcolor);
        headerPanel.add(topLeft, BorderLayout.WEST);
        headerPanel.add(topRight, BorderLayout.EAST);
        headerPanel.add(titlePanel, BorderLayout.CENTER);

        JPanel panel;
        // A dialog supplies its own content panel through MyJDialog; a frame gets a new
        // BorderLayout panel that is added to it below.
        if (Rframe.getOwner() != null) {
            panel = ((MyJDialog) Rframe).getContentPanel(1);
        } else {
            panel = new JPanel();
            panel.setLayout(new BorderLayout());
        }
        panel.add(headerPanel, BorderLayout.NORTH);

        panel.add(outputScrollPane, BorderLayout.CENTER);

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.add(InputPanel, BorderLayout.NORTH);
        bottomPanel.add(Box.createVerticalStrut((int) (15 * env.expand)), BorderLayout.SOUTH);
        bottomPanel.setBackground(env.bgcolor);
        panel.add(bottomPanel, BorderLayout.SOUTH);

        Rframe.add(panel);
        Rframe.setVisible(true);
    }

    /**
     * Synchronised on this like getCommandFromQueue; notifyAll wakes R's waiting thread at once
     * instead of after its 1-second timeout.
     */
    @Override
    public synchronized void addCommandToQueue(String s) {
        commandQueue.addLast(s);
        notifyAll();
    }

    /**
     * Runs on R's thread inside RReadConsole. While the queue is empty, it lets R handle pending
     * events, refreshes the object panel when requested and waits. wait releases the monitor so
     * addCommandToQueue can enter.
     */
    private synchronized String getCommandFromQueue() {
        // wait until we have a next command
        while (commandQueue.isEmpty()) {
            if (!stopFlag) {
                (rengine.getRni()).rniIdle();
            }
            // The refresh runs at most once per request because updateObjectList is cleared right
            // after.
            if (objectPanel != null & updateObjectList & !closing) {
                objectPanel.updateObjects(null); // from idle loop
                updateObjectList = false;
            }
            try {
                // Times out after 1 second so rniIdle and the object refresh keep running even
                // when nothing is queued.
                wait(1000);
            } catch (InterruptedException ie) {

            }
        }
        // remove the first one and return it
        return (String) commandQueue.poll();
    }

    /**
     * Bound to Enter. It splits the field text on carriage returns so each line answers one
     * prompt; for example, "a<-1\rb<-2" queues two commands. An empty field queues one empty line.
     */
    private class SubmitCommandAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            MyJTextField txtComp = (MyJTextField) e.getSource();
            String[] input = txtComp.getText().split("\r");
            for (int i = 0; i < input.length; i++) {
                addCommandToQueue(input[i]);
            }
            txtComp.setText("");
        }
    }

    private class StopAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            Stop();
        }
    }

    /**
     * Bound to Esc and Ctrl+C when cleanJRI is true. After the interrupt and a 100 ms pause, it
     * prints a notice and queues an empty line for R's next read.
     */
    @Override
    public void Stop() {
        if (!cleanJRI) {
            return;
        }
        // Queued commands are discarded first so nothing runs after the interrupt. stopFlag keeps
        // the idle loop from calling into R during the 100 ms pause after rniStop.
        // Only a busy R is interrupted: left pending while R waits for input, the interrupt would
        // be taken by rniIdle and R would jump out through the Java frames of RReadConsole.
        commandQueue.clear();
        stopFlag = true;
        try {
            if (busy) {
                rengine.getRni().rniStop(0);
            }
            Thread.sleep(100);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        // During Close the method stops here, so stopFlag stays true and nothing is written to the
        // console.
        if (closing) {
            return;
        }
        writeConsole("Interrupted:\n", 1);
        inputTextField.setText("");
        addCommandToQueue("");
        stopFlag = false;
    }

    /**
     * Records the loaded packages for the next start, hides the window, queues graphics.off(),
     * saves objects and interrupts R. It waits at least 2000 × 1 ms for R to go idle, returning 1
     * if R is still busy and 0 after closing the engine.
     */
    public int Close() {
        closing = true;
        // As in Stop, the idle loop must not call into R once rniStop is pending: rniIdle would take
        // the interrupt and R would jump out through the Java frames of RReadConsole (JVM crash).
        stopFlag = true;
        REXP expr = ParseAndEval(".packages()");
        if (expr != null && !expr.isNull()) {
            String[] ss = null;
            try {
                ss = expr.asStrings();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
            if (ss != null) {
                // Package names are written in reverse order; for example, a, b, c from
                // .packages() become options( defaultPackages=c("c","b","a")).
                StringBuilder sb = new StringBuilder("options( defaultPackages=c(" + "\"" + ss[ss.length - 1] + "\"");
                for (int i = ss.length - 2; i >= 0; i--) {
                    sb.append(",\"" + ss[i] + "\"");
                }
                sb.append("))");
                env.Rprofile = sb.toString();
            }
        }
        Rframe.setVisible(false);
        addCommandToQueue("graphics.off()");
        workSpace.SaveObjects("", true);
        rengine.getRni().rniStop(0);

        int stime = 2000;
        try {
            // The loop sleeps at most 2000 times, 1 ms each, and ends early once RBusyState clears
            // busy.
            while (busy & (stime--) > 0) {
                Thread.sleep(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }

        if (busy) {
            return 1;
        }
        rengine.close();
        return 0;
    }

    /**
     * Returns false as soon as any editor reports unsaved changes through docChange, and true for
     * no editors.
     */
    public boolean canDiscardEditors() {
        if (rObjectEditors.size() == 0) {
            return true;
        }
        Object[] keys = rObjectEditors.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            RobjectEditor objectEditor = rObjectEditors.get((long) keys[i]);
            if (objectEditor.docChange) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows and raises every editor with unsaved changes, leaving the others as they are.
     */
    public void checkEditors() {
        if (rObjectEditors.size() == 0) {
            return;
        }
        Object[] keys = rObjectEditors.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            RobjectEditor objectEditor = rObjectEditors.get((long) keys[i]);
            if (objectEditor.docChange) {
                objectEditor.getEditFrame().setVisible(true);
                objectEditor.getEditFrame().toFront();
            }
        }
    }

    /**
     * Called on R's thread each time R needs a line, and blocks until a command is queued. At a
     * main prompt it trims the output and commits the finished command to history; then it queues
     * a GUI refresh, stores the command in the InputLog ring, echoes it and returns it
     * newline-terminated.
     */
    @Override
    public String RReadConsole(REngine engine, String prompt, int addToHistory) {
        this.prompt = util.utfString2(prompt);
        // The prompt is checked before conversion; an empty one is shown as "???> ".
        if (prompt.equals("")) {
            this.prompt = "???> ";
        }
        Submit = false;
        // From the second call onward, each prompt asks the idle loop to refresh the object panel.
        if (numReadConsole > 0) {
            updateObjectList = true; //after console
        }
        // R's current prompt and continue strings are read on each call, so a changed option is
        // still recognised.
        final String rPrompt = ((REXPString) ParseAndEval("getOption(\"prompt\")")).asStrings()[0];
        final String rContinue = ((REXPString) ParseAndEval("getOption(\"continue\")")).asStrings()[0];
        numReadConsole++;

        // Only at a main prompt: Check runs, and the command collected across continuation lines
        // joins historyList, unless it is empty.
        if (this.prompt.equals(rPrompt)) {
            Check();
            if (!tmpHistory.equals("")) {
                historyList.addElement(tmpHistory);
            }
            tmpHistory = "";
        }
        // Swing components are updated on the event thread, while this thread goes on to wait for
        // input.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                refreshConsole();
            }
        });
        String r = getCommandFromQueue();

        Submit = true;
        // Stores the command and advances the ring. For example, with rlogsize 3 and Current 2,
        // the command goes to slot 2, Current wraps to 0, FirstRound becomes false and slot 0 is
        // blanked as the new current line.
        InputLog[Current] = r;
        if (Current == InputLog.length - 1) {
            Current = 0;
            FirstRound = false;
        } else {
            Current++;
        }
        InputLog[Current] = "";
        Show = Current;
        // While closing, commands go to R without being echoed or added to history.
        if (closing) {
            return r + "\n";
        }

        // Continuation lines are joined with no separator. At other prompts a non-empty line
        // replaces the collected text; an empty line at a main prompt leaves it empty.
        if (this.prompt.equals(rContinue)) {
            tmpHistory = tmpHistory + r;
        } else {
            if (!r.equals("")) {
                tmpHistory = r;
            }
        }

        // Only lines typed at R's main or continue prompt are echoed with their prompt.
        if ((this.prompt.equals(rPrompt) | this.prompt.equals(rContinue))) {
            writeConsole(this.prompt + r + "\n", 2);
        }
        if (historyPanel != null && historyPanel.scrollBar != null) {
            historyPanel.scrollBar.setValue(historyPanel.scrollBar.getMaximum());
        }
        // R expects the returned line to end with a newline.
        return r + "\n";
    }

    /**
     * Runs on the event thread after each prompt: it shows the prompt, clears the input field,
     * resizes R's output width when the frame width has changed, and puts focus back on the input.
     */
    private void refreshConsole() {
        if (PromptLabel != null) {
            PromptLabel.setText(prompt);
        }
        if (inputTextField != null) {
            inputTextField.setText("");
            inputTextField.repaint(0);
        }
        // The width is estimated as characters about half the font size wide, minus 5. For
        // example, a 900-pixel frame with a 12-point font gives 900/12*2-5 = 145 columns.
        if (Rframe != null && Rframe.getWidth() != RframeWidth) {
            RframeWidth = Rframe.getWidth();
            float w = (outputTextArea.getFont()).getSize2D();
            int width = (int) (RframeWidth / w * 2 - 5);
            ParseAndEval("options(width=" + width + ")");
            ParseAndEval(".Options$width=" + width);
        }
        if (objectPanel != null) {
            objectPanel.repaint();
        }
        if (inputTextField != null) {
            inputTextField.requestFocus();
            inputTextField.setCaretPosition(0);
        }
    }

    /**
     * Null text is dropped. On stream 1, text containing "Error" after a submission clears
     * tmpHistory so the failed command is not added to history, and other stream-1 text is
     * relabelled type 3.
     */
    @Override
    public void RWriteConsole(REngine engine, String text, int oType) {
        if (text == null) {
            return;
        }
        if (oType == 1 & Submit && text.indexOf("Error") != -1) {
            tmpHistory = "";
        }
        if (oType == 1 & text.indexOf("Error") == -1) {
            oType = 3;
        }
        writeConsole(text, oType);
    }

    /**
     * Keeps busy in step with R for Stop and Close, and shows a wait cursor over the input while R
     * evaluates. It may be called before the input field exists, hence the null check.
     */
    @Override
    public void RBusyState(REngine engine, int which) {
        busy = (which != 0);
        if (inputTextField == null) {
            return;
        }
        if (busy) {
            inputTextField.setCursor(hourglassCursor);
        } else {
            inputTextField.setCursor(normalCursor);
            inputTextField.requestFocus();
            inputTextField.setCaretPosition(0);
        }
    }

    /**
     * Read-only and unwrapped, so line breaks come from R's width option set in refreshConsole.
     * Margins are half the font size, with none at the bottom.
     */
    private JTextArea createOutputTextPane() {
        JTextArea tp = new JTextArea(100, 150);
        tp.setLineWrap(false);
        tp.setEditable(false);
        tp.setFont(font);
        int m = font.getSize() / 2;
        tp.setBorder(new EmptyBorder(m, m, 0, m));
        tp.addMouseListener(new PopupMenuMouseListener(env, "output"));
        return tp;
    }

    /**
     * Appends the converted text to the end of the document and moves the caret there so the view
     * follows new output. It does nothing before the console exists or once closing is set.
     */
    private void writeConsole(String text, int type) {
        if (outputTextArea == null | closing) {
            return;
        }
        String s = util.utfString2(text);
        try {
            outputDocument.insertString(outputDocument.getLength(), s, null);
        } catch (BadLocationException ble) {
            ble.printStackTrace(System.err);
            JOptionPane.showMessageDialog(Rframe, "Write Console Error", "Error", JOptionPane.ERROR_MESSAGE);
        }
        if (historyPanel != null && historyPanel.scrollBar != null) {
            historyPanel.scrollBar.setValue(historyPanel.scrollBar.getMaximum());
        }
        // Moving the caret to the end scrolls the output area to the last line.
        outputTextArea.setCaretPosition(outputDocument.getLength());
        outputTextArea.setVisible(true);
    }

    /**
     * Builds the command line: Enter submits, Up and Down recall from InputLog, and Ctrl+U clears
     * the field. An "edit" action opens the selection in an editor.
     */
    private MyJTextField createInputTextField() {
        MyJTextField tf = new MyJTextField();
        int textFontSize = font.getSize();
        tf.setFont(font);
        int m = textFontSize / 2;
        tf.setBorder(new EmptyBorder(m, m, m, m));
        tf.getActionMap().put("submitCommand", new SubmitCommandAction());
        tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "submitCommand");
        // Stop keys are installed only when cleanJRI allows interrupting R.
        if (cleanJRI) {
            tf.getActionMap().put("stop", new StopAction());
            tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "stop");
            tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "stop");
        }
        tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), new BackAction());
        tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), new FwdAction());
        tf.getActionMap().put("erase", new EraseAction());
        tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK), "erase");
        tf.getActionMap().put("edit", new EditActionForInput());
        tf.requestFocus();
        tf.setCaretPosition(0);
        tf.addMouseListener(new PopupMenuMouseListener(env, "input"));
        return tf;
    }

    private class EraseAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            inputTextField.setText("");
        }
    }

    /**
     * Moves Show one slot back, wrapping from 0 to the last slot, and shows that entry. It stops
     * at slot 0 before the first wrap, and at the slot after Current, which holds the oldest
     * entry.
     */
    private class BackAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            MyJTextField txtComp = (MyJTextField) e.getSource();
            // Example with rlogsize 4 after a wrap and Current 1: Show steps 1, 0, 3, 2 and stops
            // at 2 because 2 equals Current plus 1.
            if ((!(FirstRound & Show == 0)) & (Show != Current + 1)) {
                if (Show == 0) {
                    Show = InputLog.length - 1;
                } else {
                    Show--;
                }
                txtComp.setText(InputLog[Show]);
            }
        }
    }

    /**
     * Moves Show one slot forward, wrapping from the last slot to 0, and stops on Current, the
     * empty current line.
     */
    private class FwdAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            MyJTextField txtComp = (MyJTextField) e.getSource();
            if (Show != Current) {
                if (Show == InputLog.length - 1) {
                    Show = 0;
                } else {
                    Show++;
                }
                txtComp.setText(InputLog[Show]);
            }
        }
    }

    /**
     * Opens the selected input text in an editor; an editor already holding an object of that name
     * is raised instead.
     */
    private class EditActionForInput extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            Reditor(inputTextField.getSelectedText());
        }
    }

    /**
     * Called at each main prompt. It trims the console when its length exceeds twice
     * RScrollBufferSize, then shows the R object named by .Out if that variable exists.
     */
    private void Check() {
        int ssize = env.RScrollBufferSize;
        int dLength = 0;
        if (outputDocument != null) {
            dLength = outputDocument.getLength();
        }
        // Removes everything up to and including the first newline at or after length minus ssize.
        // For example, ssize 1000, length 2500, next newline at 1520: 1521 characters go and 979
        // remain. With no newline, the whole text goes.
        if (dLength > 2 * ssize) {
            try {
                int offs = dLength - ssize;
                while (true) {
                    if ((outputDocument.getText(offs, 1)).equals("\n")) {
                        break;
                    } else if (offs < dLength - 1) {
                        offs++;
                    } else {
                        break;
                    }
                }
                outputDocument.remove(0, offs + 1);
            } catch (BadLocationException ble) {
                ble.printStackTrace(System.err);
            }
        }

        int rout = 0;
        try {
            rout = ParseAndEval("exists(\".Out\")").asInteger();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(parent, "Error1 in Check()", "Error", JOptionPane.ERROR_MESSAGE);
        }

        // The main window leaves the minimised state before the object is shown.
        if (rout > 0) {
            if (parent.getExtendedState() == JFrame.ICONIFIED) {
                parent.setExtendedState(JFrame.NORMAL);
            }
            showRobject();
        }
    }

    /**
     * Shows the object whose name .Out holds. A data frame is imported through DataFrame, with any
     * returned error key shown translated; a linear model goes to LinearModel. Any exception
     * removes .Out.
     */
    public void showRobject() {
        try {
            REXP expr;
            String className = null;
            expr = ParseAndEval(".Out");
            // numReadConsole is already 1 at the first prompt, so a .Out present then, for example
            // from a loaded workspace, is removed instead of shown.
            if (expr == null || expr.isNull() || numReadConsole < 2) {
                ParseAndEval("rm(.Out)");
                return;
            }
            // class() is applied to the text that .Out holds, so that text is taken as an R
            // expression naming the object.
            className = ParseAndEval("class(" + expr.asString() + ")").asString();
            if (className.equals("data.frame")) {
                DataFrame df = new DataFrame(env, this);
                String err = df.imprt(expr);
                if (err == null) {
                    return;
                }
                JOptionPane.showMessageDialog(parent, env.dict.get(err), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            } else if (className.equals("lm")) {
                LinearModel LM = new LinearModel(env, this);
                LM.showResult(expr);
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            // e.g. .Out names no object; left in place it would fail again at every prompt
            ParseAndEval("if(exists(\".Out\")) rm(.Out)");
            return;
        }
    }

    /**
     * Single-click action: shows the newest hidden editor, or opens a new empty one when none
     * exists or all are visible.
     */
    public void Reditor() {
        if (rObjectEditors == null) {
            Reditor(null);
            return;
        }
        if (rObjectEditors.size() == 0) {
            Reditor(null);
            return;
        }
        RobjectEditor editor = beVisible();
        if (editor == null) {
            Reditor(null);
        } else {
            JDialog editFrame = editor.getEditFrame();
            if (editFrame != null) {
                editFrame.setVisible(true);
            }
            // Runs again after the frame is shown so the button icon returns to the plain one once
            // no hidden editor remains.
            beVisible();
        }
    }

    /**
     * For a non-null name, an editor already holding that object is raised instead of opening a
     * second one; null always opens a new editor.
     */
    public void Reditor(String object) {
        if (object != null) {
            if (toFrontReditor(object)) {
                return;
            }
        }
        // The creation time in milliseconds is the editor's key and id.
        long id = System.currentTimeMillis();
        RobjectEditor editor = new RobjectEditor(env, this, id);
        editor.makeReditorFrame(object);
        rObjectEditors.put(id, editor);
    }

    /**
     * Returns true only when an editor with that object name has a frame. That frame is shown if
     * hidden, which also updates the button icon, and is raised.
     */
    public boolean toFrontReditor(String object) {
        if (rObjectEditors == null) {
            return false;
        }
        if (rObjectEditors.size() == 0) {
            return false;
        }
        Object[] ids = rObjectEditors.keySet().toArray();
        for (Object obj : ids) {
            RobjectEditor editor = rObjectEditors.get(obj);
            String key = editor.getObjName();
            if (key != null && key.equals(object)) {
                JDialog editFrame = editor.getEditFrame();
                if (editFrame != null) {
                    if (!editFrame.isVisible()) {
                        editFrame.setVisible(true);
                        beVisible();
                    }
                    editFrame.toFront();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Switches the button to the icon that signals hidden editors.
     */
    public void hideREditor(long id) {
        editorButton.setIcon(Editor2Icon);
    }

    /**
     * After removal, the plain icon returns when no hidden editor is left.
     */
    public void removeREditor(long id) {
        rObjectEditors.remove(id);
        if (beVisible() == null) {
            editorButton.setIcon(EditorIcon);
        }
    }

    /**
     * Run by any click on the console window; hides every editor frame and switches the button
     * icon.
     */
    public void hideREdtiors() {
        Object[] ids = rObjectEditors.keySet().toArray();
        if (ids.length == 0) {
            return;
        }
        for (Object obj : ids) {
            JDialog editFrame = rObjectEditors.get(obj).getEditFrame();
            editFrame.setVisible(false);
        }
        editorButton.setIcon(Editor2Icon);
    }

    /**
     * Returns the newest editor whose frame is hidden without showing it. When there is none, it
     * restores the plain button icon and returns null.
     */
    public RobjectEditor beVisible() {
        Object[] ids = rObjectEditors.keySet().toArray();
        if (ids.length != 0) {
            for (int i = ids.length - 1; i > -1; i--) {
                RobjectEditor editor = rObjectEditors.get(ids[i]);
                if (!editor.getEditFrame().isVisible()) {
                    return editor;
                }
            }
        }
        editorButton.setIcon(EditorIcon);
        return null;
    }

    /**
     * Posts a synthetic focus-gained event for the area to the event queue, then moves its caret
     * to the start.
     */
    public void setFocus(JTextArea TP) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new FocusEvent(TP, FocusEvent.FOCUS_GAINED));

        TP.setCaretPosition(0);
    }

    /**
     * Keeps the caret and selection visible whenever the component gains focus; the no-argument
     * form keeps the default blink rate.
     */
    public class VisibleCaret extends DefaultCaret {

        public VisibleCaret() {

        }

        public VisibleCaret(int blinkRate) {
            setBlinkRate(blinkRate);
        }

        @Override
        public void focusGained(FocusEvent e) {
            setVisible(true);
            setSelectionVisible(true);
        }
    }

    /**
     * Has effect only while R runs: it shows the window, records the directory as LoadDir, changes
     * R's working directory and rebuilds the title.
     */
    public void setRworkdir(String path) {
        if (isRAlive) {
            Rframe.setVisible(true);
            LoadDir = path;
            ParseAndEval("Setwd(\"" + path.replaceAll("\\\\", "/") + "\")");
            updateRframeTitle();
        }
    }

    /**
     * Only while R runs: it resets workSpace and refreshes the title for the new backup period.
     */
    public void backupPeriodChanged() {
        if (isRAlive) {
            workSpace.reset();
            updateRframeTitle();
        }
    }

    /**
     * Swaps in a new title panel, and validate lays out the header again so the new text appears.
     */
    void updateRframeTitle() {
        headerPanel.remove(titlePanel);
        titlePanel = makeTitlePanel();
        headerPanel.add(titlePanel, BorderLayout.CENTER);
        headerPanel.validate();
    }

    JPanel makeTitlePanel() {
        JPanel titlePanel = new JPanel();
        titlePanel.setBackground(env.bgcolor);
        titlePanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        StringBuilder sb = new StringBuilder();
        sb.append(env.dict.get("Working Directory") + ": "
                + env.WorkDir + " (" + workSpaceLoaded + " " + env.dict.get("loaded"));
        // The period is in milliseconds and is shown in whole seconds; for example, 300000 shows
        // 300 and 1500 shows 1. Zero or less shows no auto-backup.
        if (env.RbackupPeriod > 0) {
            sb.append(", " + env.dict.get("backup") + "/"
                    + env.RbackupPeriod / 1000 + env.dict.get("sec") + ")");
        } else {
            sb.append(", " + env.dict.get("no auto-backup") + ")");
        }
        titlePanel.add(new JLabel(sb.toString()), c);
        return titlePanel;
    }

    /**
     * Creates the console window, without showing it, as either an undecorated frame or a dialog.
     * It is sized from env.RframeSize, placed relative to the main frame, and set so the window
     * system's close control does nothing.
     */
    private Window createRFrame() {
        Window rFrame;
        // Holding Shift when R is first opened gives a dialog owned by the main frame; otherwise a
        // borderless frame that ResizeMoveMouseAdapter lets the user move and resize.
        if (!invoker.isShiftDown) {
            rFrame = new JFrame();
            ((JFrame) rFrame).setUndecorated(true);
            ((JFrame) rFrame).getRootPane().setBorder(BorderFactory.createLineBorder(env.bgcolor, 4));
            ResizeMoveMouseAdapter rMMA = new ResizeMoveMouseAdapter(rFrame, env);
            rFrame.addMouseListener(rMMA);
            rFrame.addMouseMotionListener(rMMA);
        } else {
            rFrame = new MyJDialog(env.frame, env);
        }
        rFrame.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                hideREdtiors();
            }
        });
        rFrame.setSize(env.RframeSize);
        // Placed half a font size right of the main frame and 120 × expand pixels below its top.
        rFrame.setLocation(parent.getX() + font.getSize() / 2, parent.getY() + (int) (120 * env.expand));
        if (env.isWindows()) {
            rFrame.setIconImage(env.images.RButton);
        }
        // The owner test again separates the dialog from the frame for the two casts.
        if (rFrame.getOwner() != null) {
            ((MyJDialog) rFrame).setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        } else {
            ((JFrame) rFrame).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        }
        return rFrame;
    }

    /**
     * Passes the object list text directly to the object panel.
     */
    public void updateObjects(String objects) {
        objectPanel.updateObjects(objects);
    }
}
