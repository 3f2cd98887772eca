/*
 * Turns mouse, wheel and keyboard input over the textile plot into plot operations. This
 * transparent component sits above the plot panel. A global key dispatcher keeps the Shift and
 * Ctrl state and runs the shortcuts. One MouseAdapter per tool (weft, warp, move, none) is
 * attached at a time, and changeTool swaps them. Every handler first calls dispatchEvent, which
 * forwards events over the scroll bars or time-lag fields to those components. The handlers share
 * the drag rectangle rect, which paintComponent draws and a timer erases, and the press event me.
 * The region tests convert pixels to warp coordinates through the plot region's AX/BX and AY/BY
 * factors.
 */
package TAD;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Refers to itself through glassPane. Mouse events are converted from this component's coordinates
 * into those of the scroll bars, the time-lag fields and the components found under the pointer.
 */
public class VisualOperation extends JComponent {
    private TRAD env;
    private Utility util;
    Dimension dvExplanationSize, explanationSize;
    /**
     * Set only by the key dispatcher from KEY_PRESSED and KEY_RELEASED of Shift and Ctrl, not from
     * mouse modifiers. The weft tool reads them to decide whether a rectangle replaces, extends or
     * colors a selection.
     */
    public boolean shiftKeyPressed = false, controlKeyPressed = false;
    /**
     * Press event of the warp tool. WeftListener and MoveListener declare their own me, so only
     * WarpListener writes this one. eraseRectangleTask keeps the rectangle on screen while it is
     * non-null.
     */
    private MouseEvent me;
    /**
     * timerL drives the 50 ms polling that hides the levels dialog; timerR schedules the 4000 ms
     * auto-erase of rect. Each is cancelled before being replaced, so at most one schedule of each
     * kind stays live.
     */
    private Timer timerL, timerR;
    /**
     * True only after X is pressed while Ctrl is already recorded as held, and cleared when Ctrl
     * is released. It makes a Ctrl rectangle remove its records from the highlight instead of
     * adding them.
     */
    private boolean ctrlX = false;
    private VisualOperation glassPane;
    private TextilePlotOptions txpOptions;
    public boolean noIDDialog = false;
    private MyJDialog LevelsDialog;
    private IDdialog idDialog;
    public boolean idDialogOK = false;
    /**
     * Drag rectangle in this component's pixel coordinates, or null when none is shown. Release
     * handlers treat null as "no drag happened" and leave the click to mouseClicked.
     */
    private Rectangle2D.Double rect;
    private ToolBar toolBar;
    private JPanel txpPanel;
    /**
     * Indexed by the ToolBar tool numbers, like cursors. Each listener constructor stores its own
     * cursor into cursors, so both arrays must exist before the listeners are built.
     */
    private MouseAdapter[] listeners;
    private Cursor[] cursors;
    /**
     * Delays in milliseconds. DismissDelay (3000) hides the weft popup after 3 × 3000 = 9000 ms
     * and the clipboard message after 3000 × 2 / 3 = 2000 ms. ReshowDelay is the minimum gap after
     * the ID dialog closes before hover may show it again.
     */
    int DismissDelay = 3000;
    public long ReshowDelay = 1000;
    private int warpPopupDelay = 2000;
    /**
     * Kept apart from idDialog.LastClosedTime. The warp handlers stamp it when they hide
     * warpPopup, and weft releases backdate it by ReshowDelay.
     */
    private long LastClosedTime = 0;
    private boolean levelsDialogVisible = true;
    private JDialog warpPopup;
    int warpPopupType = -1;
    /**
     * One label reused by setWarpName; only its text is copied into the warp menu's name item.
     */
    JLabel Name = new JLabel();
    private JDialog missingPopup;
    public JPopupMenu snipPopup;
    private Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
    private Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    int Width = 0;
    public Filter filter;
    public Variates variates;
    /**
     * colorIdentifying is true between a Shift press that starts manual coloring and its end.
     * colorIdentified becomes true once a rectangle was completed during it, and without it the
     * end step does nothing.
     */
    boolean colorIdentifying = false, colorIdentified = false;
    /**
     * Group number per record (0 means no group), sized to the record count when coloring starts.
     * colorID is the number the next rectangle assigns; it starts at 1 and grows by one per
     * rectangle.
     */
    private int[] colorIds;
    int colorID = 1;
    /**
     * Maintained incrementally by every select and clear path rather than recounted. The warp
     * label menu chooses its layout by whether this is exactly 1 or more than 1.
     */
    private int numberOfSelectedWarps = 0;
    TimeLag timeLag;
    /**
     * Refreshed from the plot panel by the wheel listener and the scroll-bar region tests.
     * dispatchEvent relies on that refresh having happened just before it forwards an event.
     */
    JScrollBar hsBar;
    JScrollBar vsBar;
    
    public VisualOperation(TRAD env, JPanel txpPanel, ToolBar toolBar) {

        // Not opaque, so the plot panel underneath stays visible and only the translucent
        // rectangle painted here covers it.
        setOpaque(false);
        this.toolBar = toolBar;
        this.env = env;
        util = new Utility(env);
        this.txpPanel = txpPanel;
        txpOptions = env.getTextilePlotOptions();
        timeLag = new TimeLag(env);
        dvExplanationSize = new Dimension(100, 50);
        explanationSize = new Dimension(200, 100);
        // Filter and Variates share the Utility instance created just above, so Utility must be
        // built first.
        filter = new Filter(env, util);
        variates = new Variates(env, util);
        glassPane = this;
        // Registered with the current KeyboardFocusManager, so it sees key events for the whole
        // application, not only this component. Every path returns false, so each event is still
        // delivered to its normal target.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventDispatcher(new KeyEventDispatcher() {

                    public boolean dispatchKeyEvent(KeyEvent e) {
                        int modifiers = e.getModifiersEx();
                        int keyCode = e.getKeyCode();
                        int ID = e.getID();

                        // Escape stops any running task before the other keys are examined.
                        if (keyCode == KeyEvent.VK_ESCAPE) {
                            env.stopCurrentTask();
                        }
                        // Shift is tracked as a state so manual coloring starts on the first press
                        // and ends on release. Auto-repeated presses are ignored because
                        // shiftKeyPressed is already true. A press while Ctrl is held does not
                        // start coloring and falls through to the modifier checks below.
                        if (shiftKeyPressed) {
                            if (keyCode == KeyEvent.VK_SHIFT & ID == KeyEvent.KEY_RELEASED) {
                                shiftKeyPressed = false;
                                manualColoring(shiftKeyPressed);
                                return false;
                            }
                        } else {
                            if (keyCode == KeyEvent.VK_SHIFT & ID == KeyEvent.KEY_PRESSED) {
                                shiftKeyPressed = true;
                                if (!controlKeyPressed) {
                                    manualColoring(shiftKeyPressed);
                                    return false;
                                }
                            }
                        }
                        // With Shift held, each arrow press sets one of the panel's scroll flags
                        // (left and up false, right and down true) and rebuilds the panel so the
                        // flag takes effect.
                        if ((modifiers & KeyEvent.SHIFT_DOWN_MASK) != 0) {
                            if (keyCode == KeyEvent.VK_LEFT & ID == KeyEvent.KEY_PRESSED) {
                                env.getTxpPanel().hScrollOK = false;
                                env.getTxpPanel().setPanel();
                            }
                            if (keyCode == KeyEvent.VK_RIGHT & ID == KeyEvent.KEY_PRESSED) {
                                env.getTxpPanel().hScrollOK = true;
                                env.getTxpPanel().setPanel();
                            }
                            if (keyCode == KeyEvent.VK_UP & ID == KeyEvent.KEY_PRESSED) {
                                env.getTxpPanel().vScrollOK = false;
                                env.getTxpPanel().setPanel();
                            }
                            if (keyCode == KeyEvent.VK_DOWN & ID == KeyEvent.KEY_PRESSED) {
                                env.getTxpPanel().vScrollOK = true;
                                env.getTxpPanel().setPanel();
                            }
                        }
                        // Ctrl shortcuts. E, R and T choose the weft, warp and move tools. S snips
                        // the plot area, whose top-left lies at the frame origin shifted down by
                        // the top panel's height. D, G and H reorder the warps by the three orders
                        // of ParallelCoordinate.
                        if ((modifiers & KeyEvent.CTRL_DOWN_MASK) != 0) {
                            if (keyCode == KeyEvent.VK_E) {
                                toolBar.selectTool(toolBar.WEFT);
                            } else if (keyCode == KeyEvent.VK_R) {
                                toolBar.selectTool(toolBar.WARP);
                            } else if (keyCode == KeyEvent.VK_T) {
                                toolBar.selectTool(toolBar.MOVE);
                            } else if (keyCode == KeyEvent.VK_S) {
                                new SnipTask(
                                        new Point(env.frame.getX(), env.frame.getY() + env.topPanel.getHeight()),
                                        env.txpPanel.getSize(),
                                        env.snipScaling
                                ).start();
                            } else if (keyCode == KeyEvent.VK_D) {
                                env.topPanel.changeOrderOfWarps(ParallelCoordinate.DEFAULT_ORDER);
                            } else if (keyCode == KeyEvent.VK_G) {
                                env.topPanel.changeOrderOfWarps(ParallelCoordinate.VRIANCE_ORDER);
                            } else if (keyCode == KeyEvent.VK_H) {
                                env.topPanel.changeOrderOfWarps(ParallelCoordinate.CLUSTERING_ORDER);
                            } else if (keyCode == KeyEvent.VK_X & controlKeyPressed) {
                                ctrlX = true;
                            }
                        }
                        // The Ctrl state follows the VK_CONTROL event type. Releasing Ctrl also
                        // ends the subtractive Ctrl+X mode.
                        if (keyCode == KeyEvent.VK_CONTROL) {
                            controlKeyPressed = (ID == KeyEvent.KEY_PRESSED);
                            if (!controlKeyPressed) {
                                ctrlX = false;
                            }
                        }
                        return false;
                    }
                });
        // Shift with the wheel scrolls horizontally; otherwise the wheel scrolls vertically. The
        // event is converted to the bar's coordinates and re-dispatched to it. Nothing happens
        // when the panel currently has no such bar.
        addMouseWheelListener(
                new MouseWheelListener() {
                    @Override
                    public void mouseWheelMoved(MouseWheelEvent me) {
                        if (me.isShiftDown()) {
                            hsBar = env.getTxpPanel().hsBar;
                            if (hsBar == null) {
                                return;
                            }
                            hsBar.dispatchEvent(SwingUtilities.convertMouseEvent(glassPane, me, hsBar));
                        } else {
                            vsBar = env.getTxpPanel().vsBar;
                            if (vsBar == null) {
                                return;
                            }
                            vsBar.dispatchEvent(SwingUtilities.convertMouseEvent(glassPane, me, vsBar));
                        }
                    }
                }
        );
        // Sized by the tool count. Only WARP, MOVE, WEFT and NO get a listener; changeTool never
        // attaches one for the LAG tool.
        cursors = new Cursor[toolBar.numberOfTools];
        listeners = new MouseAdapter[toolBar.numberOfTools];
        listeners[ToolBar.WARP] = new WarpListener(txpPanel);
        listeners[ToolBar.MOVE] = new MoveListener(txpPanel);
        listeners[ToolBar.WEFT] = new WeftListener(txpPanel);
        listeners[ToolBar.NO] = new NoListener();
        // The default tool's adapter is attached as both mouse and motion listener, matching the
        // pair that changeTool later removes and adds.
        addMouseListener(listeners[env.DefaultTool]);
        addMouseMotionListener(listeners[env.DefaultTool]);
        Name.setOpaque(true);
        Name.setBackground(Color.white);
    }

    /**
     * Weft tool: identifies records (wefts) by click or rectangle, highlights them, colors wefts
     * by a clicked warp, and shows the hover ID dialog and the context popups.
     */
    class WeftListener extends MouseAdapter {

        private JPanel txpPanel;
        private MouseEvent me;
        private int grubbedWarp;
        private MouseEvent e;
        public KeyListener keyListener = null;
        private JPopupMenu jpm = null;
        private Relation rel;

        public WeftListener(JPanel txpPanel) {
            this.txpPanel = txpPanel;
            cursors[ToolBar.WEFT] = getNewCursor(env.getTRADicons() + "cursors/blackBird.png",
                    new Point(0, 0),
                    "weft");
            // Creates the shared idDialog as well. highlight and the hover code read idDialog, so
            // they work only once this listener has been constructed.
            idDialog = new IDdialog(env);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // The guards run in this order: scroll bar or time-lag forwarding, a running task,
            // then a plot, its parallel coordinate and its first visual analogue must exist.
            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            if (txp.getParallelCoordinate() == null) {
                return;
            }
            if (txp.getParallelCoordinate().getVisualAnalogue(0) == null) {
                return;
            }

            // First child of visual analogue 0. It holds the current highlight and may be null, in
            // which case a click highlights its hit records directly.
            VisualAnalogue visAnalogue = txp.getParallelCoordinate().getVisualAnalogue(0).getChild(0);
            if (isInTitleRegion(e)) {
                new DandDEditor(env).showOrEditExp(e);
                return;
            } else if (SwingUtilities.isLeftMouseButton(e)) {
                int warp = onWhichWarp(e);
                // Pick radius in pixels: 3 × epsilon, widened to 5 × epsilon when the warp under
                // the pointer has level codes. With epsilon 2 that is 6 px, or 10 px on a coded
                // warp.
                int margin = (int) (3 * env.epsilon);
                if (warp > -1) {
                    int[] orderOfWarps = txp.getOrderOfWarps();
                    DataVector mainVector = txp.getRelation().getMainVector(
                            orderOfWarps[warp]);
                    if (mainVector.getCode(env.getLanguageNumber()) != null) {
                        margin = (int) (5 * env.epsilon);
                    }
                }
                // A left click in the missing-value band lists the records that are NA on that
                // warp, but only when at least one record is NA there.
                if (isInMissingRegion(e)) {
                    int whichWarp = onWhichWarp(e);
                    if (whichWarp < 0) {
                        return;
                    }
                    boolean[] isNA = txp.getVisualAnalogue().getWarp(whichWarp).getDataVector().getIsNA();
                    if (util.sum(isNA) > 0) {
                        new IDdialog(env).showIDDialogMissing(e, isNA, env.dict.get("Records"));
                    }
                    return;
                } else if (isInWarpLabelRegion(e)) {
                    warp = onWhichWarp(e);
                    if (warp < 0 || isSelectedWarp(warp) || isColoringWarp(warp)) {
                        env.getWeftColoring().reset(true);
                        clearColoringWarps(false);
                    } else {
                        int[] orderOfWarps = txp.getOrderOfWarps();
                        DataVector mainVector = txp.getRelation().getMainVector(
                                orderOfWarps[warp]);
                        env.getWeftColoring().reset(false);
                        env.getWeftColoring().set(mainVector, true);
                        setColoringWarp(warp);
                    }
                    return;
                }
                if (!isInPlotRegion(e)) {
                    return;
                }
                // Probes a square of side 2 × margin centred on the click.
                boolean[] ids = identifiedWefts(e.getPoint(), margin);
                if (ids != null && util.any(ids)) {
                    if (txpOptions.getPlotLevel() != txpOptions.FULLPLOT) {
                        return;
                    }
                    if (visAnalogue == null) {
                        highlight(ids, glassPane);
                    } else {
                        // With an existing highlight, a plain click clears it (ids becomes null).
                        // A Ctrl click narrows it to the records that are both hit and already
                        // highlighted: highlight {0,1,2} and hit {1,3} give {1}.
                        if (!controlKeyPressed) {
                            ids = null;
                        } else {
                            boolean[] highlight = visAnalogue.getHighlight();
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] &= highlight[i];
                            }
                        }
                        highlight(ids, glassPane);
                    }
                    // Restarts the reshow delay so the hover ID dialog does not pop up over the
                    // new highlight.
                    idDialog.LastClosedTime = System.currentTimeMillis();
                } else {
                    // A left click in the plot that hits no record opens the weft coloring dialog
                    // at the click point.
                    env.getWeftColoring().ColorDialog(e.getPoint());
                }
                return;
            }

            // Non-left clicks. In the missing band they offer deleting that warp's NA records. In
            // the plot they open the highlight popup over highlighted records, target-object
            // editing at the left margin, or the snip menu elsewhere.
            if (isInMissingRegion(e)) {
                int whichWarp = onWhichWarp(e);
                if (whichWarp > -1) {
                    missingPopupMenu(whichWarp, txp).show(glassPane, e.getX(), e.getY());
                }
                return;
            } else if (isInPlotRegion(e)) {
                boolean[] ids = identifiedWefts(e.getPoint(), (int) (3 * env.epsilon));
                if (visAnalogue != null && (visAnalogue.getHighlight() != null)
                        && util.isIntersect(visAnalogue.getHighlight(), ids)) {
                    weftPopupMenu().show(glassPane, e.getX(), e.getY());
                    // JpmHide closes the popup after 9000 ms and drops jpm, so the next popup is
                    // built anew.
                    new Timer().schedule(new JpmHide(), 3 * DismissDelay);
                } else if (isOnTargetObject(e)) {
                    changeTargetObject(e);
                } else {
                    snipPopup = SnipMenu();
                    snipPopup.show(glassPane, e.getX(), e.getY());
                }
            }
        } //mouseClicked

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            if (txpOptions.getPlotLevel() != txpOptions.FULLPLOT) {
                return;
            }
            // A rectangle is drawn only for a left drag inside the plot band and outside the
            // title. drawRect also needs the press event stored by mousePressed.
            if ((SwingUtilities.isLeftMouseButton(e) & isInPlotRegion(e)) & (!isInTitleRegion(e))) {
                drawRect(e, me, txpPanel, glassPane);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            env.helpFile = "Scroll.htm";
            if (dispatchEvent(e)) {
                return;
            }
            // Takes the focus and passes the enter event on to the component under the pointer
            // inside the plot panel, because this overlay receives it first.
            requestFocusInWindow();
            redispatchMouseEvent(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            // The magnifier is stopped only when the pointer leaves through the left, top or
            // bottom edge; the right edge is not tested.
            if (isMagnifierRunning()
                    & (e.getX() < 0 | e.getY() < 0 | e.getY() > getHeight())) {
                env.topPanel.mtask = null;
            }
            redispatchMouseEvent(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {

            if (dispatchEvent(e)) {
                return;
            }
            // Non-short-circuit operators, so isInTimeLagRegion runs on every move. Hover
            // identification also waits for idDialogOK and is skipped while a task, a reduced plot
            // level, manual coloring or snipping is active.
            boolean tmp = !idDialogOK | env.currentTask != null | isInTimeLagRegion(e);
            if (tmp | txpOptions.getPlotLevel() != txpOptions.FULLPLOT
                    | noIDDialog | colorIdentifying | env.saving) {
                return;
            }
            requestFocusInWindow();

            // If the dialog closed at t = 10000 ms with ReshowDelay 1000, nothing is shown until
            // after t = 11000.
            if (System.currentTimeMillis() > idDialog.LastClosedTime + ReshowDelay) {
                if (idDialog.showIDDialog(e)) {
                    env.helpFile = "highlightWefts.htm";
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {

            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            if (isMagnifierRunning()) {
                env.topPanel.mtask = null;
            }
            if (txpOptions.getPlotLevel() != txpOptions.FULLPLOT) {
                return;
            }
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Keeps the left press as the anchor corner of the rectangle that mouseDragged
                // draws and mouseReleased evaluates.
                me = e;
                env.helpFile = "highlightWefts.htm";
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {

            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            // A null rect means there was no drag, so the release is left to mouseClicked.
            if (rect == null
                    | txpOptions.getPlotLevel() != txpOptions.FULLPLOT) {
                return;
            }
            // Without a valid press, a left button or a release outside the title, the rectangle
            // is dropped.
            if (me == null | !SwingUtilities.isLeftMouseButton(e) | isInTitleRegion(e)) {
                glassPane.eraseRectangle();
                me = null;
                // Backdates LastClosedTime by ReshowDelay, so a comparison of the current time
                // against LastClosedTime + ReshowDelay is already past.
                LastClosedTime = System.currentTimeMillis() - ReshowDelay;
                return;
            }
            boolean[] ids = identifiedWefts(me.getPoint(), e.getPoint());
            me = null;
            // Without Shift the rectangle selects records. With Ctrl and an existing highlight it
            // is combined with that highlight; otherwise it replaces the highlight.
            if (!shiftKeyPressed) {
                if (ids != null && util.any(ids)) {
                    VisualAnalogue visAnalogue = env.getTextilePlot().getParallelCoordinate()
                            .getVisualAnalogue(0).getChild(0);
                    if (controlKeyPressed & visAnalogue != null) {
                        boolean[] highlight = visAnalogue.getHighlight();
                        // With highlight {0,1,2} and rectangle {1,3}: Ctrl+X keeps highlighted
                        // records outside the rectangle, giving {0,2}. Plain Ctrl takes the union,
                        // giving {0,1,2,3}.
                        if (ctrlX) {
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = !ids[i] & highlight[i];
                            }
                        } else if (shiftKeyPressed) {
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] &= highlight[i];
                            }
                        } else {
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] |= highlight[i];
                            }
                        }
                    }
                    highlight(ids, glassPane);
                }
            } else {
                // With Shift held, each rectangle gives its records the current group number,
                // overwriting earlier groups. Rectangle one over records 2 and 3 assigns 1;
                // rectangle two over records 3 and 4 then sets both to 2. colorID grows even when
                // the rectangle is empty.
                colorIdentified = true;
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i]) {
                            colorIds[i] = colorID;
                        }
                    }
                }
                colorID++;
            }
            LastClosedTime = System.currentTimeMillis() - ReshowDelay;
        }

        /**
         * Built once and cached in jpm until JpmHide clears it. Clear removes the highlight,
         * Delete keeps only the unhighlighted records and Select keeps only the highlighted ones.
         */
        private JPopupMenu weftPopupMenu() {
            if (jpm == null) {
                jpm = new JPopupMenu();
                JMenuItem clear = new JMenuItem(env.dict.get("Clear Highlight"));
                JMenuItem del = new JMenuItem(env.dict.get("Delete Weft"));
                JMenuItem select = new JMenuItem(env.dict.get("Select Weft"));
                clear.addActionListener(new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        highlight(null, glassPane);
                    }
                });
                select.addActionListener(new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        // Reads the current highlight from the parallel coordinate of the active
                        // plot mode and filters the records down to exactly those.
                        boolean[] highlight = env.getRelation()
                                .getParallelCoordinate(txpOptions.plotMode)
                                .getVisualAnalogue(0).getChild(0).getHighlight();
                        int c = 0;
                        for (int i = 0; i < highlight.length; i++) {
                            if (highlight[i]) {
                                c++;
                            }
                        }
                        setToolTipText(null);
                        filter.recordFilterByIndex(highlight);
                        glassPane.eraseRectangle();
                    }
                });
                del.addActionListener(new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        boolean[] highlight = env.getRelation()
                                .getParallelCoordinate(txpOptions.plotMode)
                                .getVisualAnalogue(0).getChild(0).getHighlight();
                        // Keeps the complement of the highlight and refuses when fewer than two
                        // records would remain. For example, 5 records with 4 highlighted leave c
                        // = 1, so an error is shown.
                        boolean[] unhighlight = new boolean[highlight.length];
                        int c = 0;
                        for (int i = 0; i < highlight.length; i++) {
                            unhighlight[i] = !highlight[i];
                            if (!highlight[i]) {
                                c++;
                            }
                        }
                        if (c < 2) {
                            JOptionPane.showMessageDialog(env.frame,
                                    "VisualOperation:" + env.dict.get("Multiple records should remain"),
                                    "Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        setToolTipText(null);
                        filter.recordFilterByIndex(unhighlight);
                        glassPane.eraseRectangle();
                    }
                });
                jpm.add(clear);
                jpm.add(del);
                jpm.add(select);
            }
            return jpm;
        }

        class JpmHide extends TimerTask {

            public void run() {
                if (jpm != null) {
                    jpm.setVisible(false);
                }
                jpm = null;
            }
        } //JpmHide
    } //WeftListener

    /**
     * Warp tool: selects warps by click or drag in the label band, shows the level codes inside a
     * rectangle drawn on a coded warp, and offers the warp context menu.
     */
    class WarpListener extends MouseAdapter {

        private JPanel txpPanel;
        private int grubbedWarp;
        public KeyListener keyListener = null;
        private JPopupMenu jpm = null;
        /**
         * Display position of the warp last under the pointer or right-clicked. The menu actions
         * created in warpLabelPopupMenu read it when they run.
         */
        private int currentWarpIndex = 0;

        public WarpListener(JPanel txpPanel) {
            this.txpPanel = txpPanel;
            cursors[ToolBar.WARP] = getNewCursor(env.getTRADicons() + "cursors/blueBird.png",
                    new Point(0, 0),
                    "weft");
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            // Any open explanation popup is closed first, stamping LastClosedTime.
            if (warpPopup != null && warpPopup.isVisible()) {
                warpPopup.setVisible(false);
                LastClosedTime = System.currentTimeMillis();
            }
            requestFocusInWindow();
            if (env.getTextilePlot() == null) {
                return;
            }
            if (isInTitleRegion(e)) {
                new DandDEditor(env).showOrEditExp(e);
                return;
            }
            // A right click outside the label band behaves like the weft tool. Inside it, the warp
            // is added to the selection without toggling, so the menu applies to it together with
            // any warps already selected.
            if (SwingUtilities.isRightMouseButton(e)) {
                if (!isInWarpLabelRegion(e)) {
                    if (isOnTargetObject(e)) {
                        changeTargetObject(e);
                    } else {
                        snipPopup = SnipMenu();
                        snipPopup.show(glassPane, e.getX(), e.getY());
                    }
                    return;
                }
                int w = onWhichWarp(e);
                if (w > -1) {
                    currentWarpIndex = w;
                    selectWarp(currentWarpIndex, false);
                    LastClosedTime = System.currentTimeMillis();
                    env.helpFile = "Warps.htm";
                    warpLabelPopupMenu(e.getXOnScreen(), e.getYOnScreen()).show(glassPane, e.getX(), e.getY());
                }
                return;
            }
            // Left click: in the time-lag band it focuses that warp's lag field. In the label
            // band, a click beside every warp clears all selections, an unselected warp is
            // selected and a selected warp is deselected.
            int whichWarp = onWhichWarp(e);
            if (isInTimeLagRegion(e)) {
                if (whichWarp > -1) {
                    timeLag.textFields[whichWarp].requestFocusInWindow();
                }
                return;
            } else if (isInWarpLabelRegion(e) ) {
                if (whichWarp == -1) {
                    clearSelectedWarps();
                } else if ( !isSelectedWarp(whichWarp)) {
                    selectWarp(e, true);
                } else {
                    clearSelectedWarp(whichWarp, true);
                }
            }

        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            if (isMagnifierRunning()) {
                env.topPanel.mtask = null;
            }
            // Stores the outer me, which drawRect, selectWarp and onSelectedWarp use as the drag
            // anchor and eraseRectangleTask checks.
            me = e;
            if (warpPopup != null && warpPopup.isVisible()) {
                warpPopup.setVisible(false);
                LastClosedTime = System.currentTimeMillis();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            // Acts only after a drag has produced a rectangle. The rectangle may reveal level
            // codes in the plot and selects, with toggling, the warps it spans in the label band.
            if (rect == null) {
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            if (!SwingUtilities.isRightMouseButton(e)) {
                if (isInPlotRegion(e) & (LevelsDialog == null || !LevelsDialog.isVisible())) {
                    showLevels(e, txp);
                }
                if (isInWarpLabelRegion(e)) {
                    selectWarp(e, true);
                }
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            if (env.rel==null || env.rel.getNumberOfMainVectors()==0) {
                return;
            }
            // & binds tighter than |, so this reads as left button AND (plot band and not title,
            // OR label band).
            if (SwingUtilities.isLeftMouseButton(e)
                    && (isInPlotRegion(e) & !isInTitleRegion(e) | isInWarpLabelRegion(e))) {
                drawRect(e, me, txpPanel, glassPane);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            env.helpFile = "Scroll.htm";
            if (dispatchEvent(e)) {
                return;
            }
            requestFocusInWindow();
            redispatchMouseEvent(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (isMagnifierRunning()
                    & (e.getX() < 0 | e.getY() < 0 | e.getY() > getHeight())) {
                env.topPanel.mtask = null;
                return;
            }
            redispatchMouseEvent(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null | isInTimeLagRegion(e)) {
                return;
            }

            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            // Clearing the press here lets eraseRectangleTask remove an old rectangle once the
            // pointer just moves.
            me = null;
            int warp = onWhichWarp(e);
            if (warp < 0) {
                warpPopupType = -1;
                if (warpPopup != null && warpPopup.isVisible()) {
                    warpPopup.setVisible(false);
                    LastClosedTime = System.currentTimeMillis();
                }
            } else {// over warp
                currentWarpIndex = warp;
                int[] orderOfWarps = txp.getOrderOfWarps();
                DataVector mainVector = txp.getRelation().getMainVector(
                        orderOfWarps[currentWarpIndex]);
                // Over a warp but outside its label band, an open explanation popup is hidden;
                // inside the band it stays.
                if (isInWarpLabelRegion(e)) {

                } else if (warpPopup != null && warpPopup.isVisible()) {
                    warpPopup.setVisible(false);
                }
            }
            requestFocusInWindow();
        }

        /**
         * Rebuilt on every call. x and y are screen coordinates used to place the dialogs opened
         * from its items. The name item is enabled only when the warp has an explanation text,
         * which it then shows in a WarpPopup.
         */
        private JPopupMenu warpLabelPopupMenu(int x, int y) {
            jpm = new JPopupMenu();
            TextilePlot txp = env.getTextilePlot();
            int[] orderOfWarps = txp.getOrderOfWarps();
            DataVector mainVector = txp.getRelation().getMainVector(
                    orderOfWarps[currentWarpIndex]);
            final String explanation = getExplanationString(mainVector.getId(), env);
            Name = setWarpName(Name, currentWarpIndex);
            JMenuItem name = new JMenuItem(Name.getText());
            name.setBackground(env.bgcolor);

            if (!explanation.equals("")) {
                name.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.LOWERED));
                name.addActionListener(new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        warpPopup = WarpPopup(null, explanation, x, y);
                        warpPopup.setVisible(true);
                    }
                });
            } else {
                name.setEnabled(false);
            }

            //Data type
            JMenuItem changeDataType = new JMenuItem(env.dict.get("Change data type"));
            //Displace warps
            JMenuItem displaceOw = new JMenuItem(env.dict.get("Displace Warp(s)"));
            //Select 
            JMenuItem select = new JMenuItem(env.dict.get("Select Warp(s)"));
            //Color
            JMenuItem color = new JMenuItem(env.dict.get("Color"));

            changeDataType.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    TextilePlot txp = env.getTextilePlot();
                    int[] orderOfWarps = txp.getOrderOfWarps();
                    DataVector dv = null;
                    // currentWarpIndex is read when the item is chosen, not when the menu was
                    // built.
                    if (currentWarpIndex >= 0) {
                        dv = txp.getRelation().getMainVector(orderOfWarps[currentWarpIndex]);
                        env.editDataVectors.changeDataTypeDialog(dv, changeDataType, x, y);
                    }
                }
            });
            select.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // visualVariateSelection receives the unselected warp numbers for Select and
                    // the selected ones for Displace.
                    variates.visualVariateSelection(getUnselectedWarpNumbers());
                }
            });
            displaceOw.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    variates.visualVariateSelection(getSelectedWarpNumbers());
                }
            });
            color.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    int[] selectedWarpNumbers = getSelectedWarpNumbers();
                    // The color dialog opens one label font size to the right of the click.
                    int fontSize = txp.getWarpLabelRegion().getFontSize();
                    variates.colorDialog(selectedWarpNumbers, new Point(x + fontSize, y));
                }
            });

            // The layout depends on the selection count. With exactly one selected warp, its name
            // and the data type change come first; Select appears only with more than one.
            // Displace and Color are always present.
            if (numberOfSelectedWarps == 1) {
                jpm.add(name);
                jpm.addSeparator();
                jpm.add(changeDataType);
                jpm.addSeparator();
            }
            jpm.add(displaceOw);
            if (numberOfSelectedWarps > 1) {
                jpm.add(select);
            }
            jpm.add(color);
            return jpm;
        } //warpLabelPopupMenu

        private void selectWarp(int w) {
            selectWarp(w, true);
        }

        /**
         * Selecting an unselected warp always happens. A selected warp is deselected only when
         * toggle is true, which lets a right click keep it selected. Either way the label band is
         * redrawn and the rectangle erased.
         */
        private void selectWarp(int w, boolean toggle) {
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            Warp warp = txp.getVisualAnalogue().getWarp(w);
            if (!warp.isSelected()) {
                warp.setSelected(true);
                numberOfSelectedWarps++;
            } else if (toggle) {
                warp.setSelected(false);
                numberOfSelectedWarps--;
            }
            updateWarpLabelRegion(txp);
        }

        /**
         * Uses the rectangle's left edge as a fraction of the plot width to find the warp;
         * onWhichWarp returns -1 when the rectangle is wider than one warp gap. The levels shown
         * are then the marks of that warp that fall inside the rectangle's vertical range.
         */
        private void showLevels(MouseEvent e, TextilePlot txp) {

            if (rect == null) {
                return;
            }
            Point point = new Point((int) rect.getX(), (int) rect.getY());
            double warpMinCoord = (rect.getX() - txp.getPlotRegion().getAX()) / txp.getPlotRegion().getBX();
            int warpIndex = onWhichWarp(warpMinCoord);
            if (warpIndex < 0) {
                glassPane.eraseRectangle();
                return;
            }
            int[] orderOfWarps = txp.getOrderOfWarps();
            DataVector mainVector = txp.getRelation().getMainVector(orderOfWarps[warpIndex]);
            String[] codes = mainVector.getCode(env.getLanguageNumber());
            if (codes == null || codes.equals("")) {
                glassPane.eraseRectangle();
                return;
            }
            RectTxpCoord txpRect = new RectTxpCoord(
                    new Point((int) rect.getX(), (int) rect.getY()),
                    new Point((int) (rect.getX() + rect.getWidth()), (int) (rect.getY() + rect.getHeight())),
                    txp, txpPanel);
            // The mark coordinates are indexed by data-vector number, hence orderOfWarps, while
            // codes and frequencies are indexed by level.
            double[] coordinates = txp.getParallelCoordinate().
                    getMarkCoordinates()[orderOfWarps[warpIndex]];
            MarkTable markTable = mainVector.getMarkTable();
            boolean upsideDown = txp.getPlotRegion().getUpsideDown();
            Map<Double,String> markCodeMap = new TreeMap<Double,String>();
            
            // Only levels with a nonzero frequency are kept. Levels sharing one mark coordinate
            // are joined with commas under that coordinate, and the TreeMap keeps the keys in
            // ascending order.
            for (int i = 0; i < coordinates.length; i++) {
                if (markTable.getFrequency(i) != 0) {
                    if(markCodeMap.containsKey(coordinates[i])){
                        markCodeMap.put(coordinates[i], markCodeMap.get(coordinates[i])+","+codes[i]);
                    }else{
                        markCodeMap.put(coordinates[i],codes[i]);
                    }
                }
            }      
            double minYCoord = Double.POSITIVE_INFINITY;
            double maxYCoord = Double.NEGATIVE_INFINITY;
            Set<Double> keys = markCodeMap.keySet();
            StringBuffer sb = new StringBuffer();
            // Keys inside (yRange[1], yRange[0]] are collected. When not upside down, prepending
            // reverses the order. With marks 0.2 "a", 0.5 "b,c", 0.8 "d" and the range (0.3, 0.9],
            // the text is "d\nb,c" and the dialog anchors at 0.8.
            for(double key : keys){
                if(txpRect.yRange[1]<key & key<=txpRect.yRange[0]){
                    if(key<minYCoord){ minYCoord=key;}
                    if(key>maxYCoord){ maxYCoord=key;}
                    String code = markCodeMap.get(key);
                    if(sb.length() == 0){
                        sb.append(code);
                    }else{
                        if(upsideDown){
                            sb.append("\n").append(code);
                        }
                        else{
                            sb.insert(0, "\n").insert(0, code);
                        }
                    }
                }
            }
            double coord = maxYCoord;
            if(upsideDown){
                coord=minYCoord;
            }
            // The anchor is the warp's x and the extreme included mark, converted from plot-region
            // pixels into frame coordinates.
            double y = warpCoord2pixelY(coord, txp.getPlotRegion());
            double x = warpCoord2pixelX( txp.getWarpCoordinate(warpIndex), txp.getPlotRegion() );
            point = SwingUtilities.convertPoint(
                    txp.getPlotRegion(), 
                    (int)x,
                    (int)y, 
                    env.frame);
            LevelsDialog = levelsDialog(mainVector.getLongName(), sb.toString(), point);
            
        }

        /**
         * Replaces any previous levels dialog and stops its hide polling. The text uses an italic
         * font at 90% of the option font size.
         */
        private MyJDialog levelsDialog(String shortName, String r, Point p) {
            if (LevelsDialog != null) {
                LevelsDialog.setVisible(false);
            }
            if (timerL != null) {
                timerL.cancel();
            }
            int fontSize = (int) (env.getTextilePlotOptions().getFontSize() * 0.9);
            Font font = new java.awt.Font(env.getWarpLayerFontName(),Font.ITALIC, fontSize);

            MyJDialog dialog = new MyJDialog(env.frame, env);
            dialog.setCloseIconScale(0.6);
            JPanel headingPanel = dialog.getHeaderPanel();
            JPanel contentPanel = dialog.getContentPanel(0);
            JTextArea textArea = new JTextArea();
            textArea.setFont(font);
            textArea.setEditable(false);
            textArea.addMouseListener(new PopupMenuMouseListener(env, "output"));
            textArea.setText(r);
            textArea.setMargin(new Insets(2, 3, 2, 3));
            textArea.setOpaque(true);
            JScrollPane areaScrollPane = new JScrollPane(textArea);
            int maxHeight = 200;
            int maxWidth = 100;
            contentPanel.add(headingPanel, BorderLayout.NORTH);
            contentPanel.add(areaScrollPane, BorderLayout.CENTER);
            dialog.add(contentPanel);
            dialog.pack();
            // If the packed dialog exceeds 100 × 200 px in either direction, the scroll pane is
            // capped per axis and packed again. A 150 × 250 dialog becomes 100 × 200; a 150 × 120
            // one becomes 100 × 120.
            if(dialog.getHeight() > maxHeight | dialog.getWidth() > maxWidth){
                int width = maxWidth;
                int height = maxHeight;
                if(dialog.getHeight()<= maxHeight){
                    height = dialog.getHeight();
                }
                if(dialog.getWidth() <= maxWidth){
                    width = dialog.getWidth();
                }
                areaScrollPane.setPreferredSize(new Dimension(width, height));
                dialog.pack();
            }
            int TitleH = headingPanel.getHeight();
            int offset = (int)(env.expand) + 1;
            // p is in frame coordinates, so adding the frame position gives screen coordinates.
            // The dialog sits 30 × expand px to the right and above the anchor by the title,
            // button font and offset heights.
            dialog.setLocation(
                    env.frame.getX() + p.x + (int)(30.0*env.expand),
                    env.frame.getY() + p.y - TitleH - env.buttonFont.getSize() - offset);
            dialog.setVisible(true);
            timerL = new Timer();
            timerL.schedule(new LevelsDialogHide(), 50);
            return dialog;
        }

        /**
         * Re-checks every 50 ms on timerL while the dialog has focus or env.stopMotion is set.
         * Otherwise it hides the dialog and erases the rectangle. A new dialog cancels timerL,
         * which ends the old chain.
         */
        class LevelsDialogHide extends TimerTask {

            public void run() {
                if (LevelsDialog.isFocused() | env.stopMotion) {
                    timerL.schedule(new LevelsDialogHide(), 50);
                } else {
                    LevelsDialog.setVisible(false);
                    glassPane.eraseRectangle();
                }
            }
        } //LevelsDialogHide

        /**
         * When longname is off, the text is the warp label followed by "(unit)" in blue, unless
         * the unit is empty, a single space or an ideographic space. When it is on, the text is
         * the short name in black.
         */
        private JLabel setWarpName(JLabel name, int warp) {
            String nameStr = "";
            boolean longname = txpOptions.longname;
            TextilePlot txp = env.getTextilePlot();
            if (!longname) {
                nameStr = txp.getWarpLabel(warp);
                String unit = txp.getWarpUnit(warp).toString();
                if (!unit.equals("")  && !unit.equals(" ") && !unit.equals("\u3000")) {
                    nameStr = nameStr + "(" + unit + ")";
                }
                name.setForeground(Color.blue);
            } else {
                nameStr = txp.getWarpShortName(warp);
                name.setForeground(Color.black);
            }
            name.setText(nameStr);
            return name;
        }

        /**
         * Reports whether any selected warp lies inside the drag rectangle, or inside a small box
         * around the click when there was no drag. The box half-width is 1.3 × effectiveFontSize
         * px (±15 px for font 12) and its half-height is epsilon × expand.
         */
        private boolean onSelectedWarp(MouseEvent e) {
            TextilePlot txp = env.getTextilePlot();
            Point p1 = new Point();
            Point p2 = new Point();
            if (me != null && !me.getPoint().equals(e.getPoint())) {
                p1 = me.getPoint();
                p2 = e.getPoint();
            } else {
                p1 = new Point(
                        e.getPoint().x - (int) (1.3 * env.effectiveFontSize),
                        e.getPoint().y - (int) (env.epsilon * env.expand));
                p2 = new Point(
                        e.getPoint().x + (int) (1.3 * env.effectiveFontSize),
                        e.getPoint().y + (int) (env.epsilon * env.expand));
                update(glassPane.getGraphics());
            }
            double[] xRange = (new RectTxpCoord(p2, p1, txp, txpPanel)).xRange;
            for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
                if (xRange[0] <= txp.getWarpCoordinate(i)
                        && txp.getWarpCoordinate(i) <= xRange[1]) {
                    Warp warp = txp.getVisualAnalogue().getWarp(i);
                    if (warp.getSelected()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Uses the same box as onSelectedWarp when the press and release points coincide. Every
         * warp whose coordinate falls in the x range is selected, or toggled off when toggle is
         * true, with the counter adjusted for each.
         */
        private void selectWarp(MouseEvent e, boolean toggle) {
            TextilePlot txp = env.getTextilePlot();
            Point p1 = me.getPoint();
            Point p2 = e.getPoint();
            if (me == null || me.getPoint().equals(e.getPoint())) {
                p1 = new Point(
                        e.getPoint().x - (int) (1.3 * env.effectiveFontSize),
                        e.getPoint().y - (int) (env.epsilon * env.expand));
                p2 = new Point(
                        e.getPoint().x + (int) (1.3 * env.effectiveFontSize),
                        e.getPoint().y + (int) (env.epsilon * env.expand));
            }
            // RectTxpCoord orders the corners itself, so the order of p1 and p2 does not matter.
            double[] xRange = (new RectTxpCoord(p1, p2, txp, txpPanel)).xRange;
            for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
                if (xRange[0] <= txp.getWarpCoordinate(i)
                        && txp.getWarpCoordinate(i) <= xRange[1]) {
                    Warp warp = txp.getVisualAnalogue().getWarp(i);
                    if (!warp.getSelected()) {
                        warp.setSelected(true);
                        numberOfSelectedWarps++;
                    } else if (toggle) {
                        warp.setSelected(false);
                        numberOfSelectedWarps--;
                    }
                }
            }
            updateWarpLabelRegion(txp);
        } //selectWarp

    }

//MoveListener
    class MoveListener extends MouseAdapter {

        private JPanel txpPanel;
        private MouseEvent me;
        /**
         * Index returned by the warp layer's getNeighbor at the last left press. It stays 0 until
         * the first press.
         */
        private int grubbedWarp;
        private boolean[] hl;

        /**
         * Move tool: the left drag slides the warp nearest the press horizontally, and the release
         * reorders the warps by their new positions when the warp passed a neighbour.
         */
        public MoveListener(JPanel txpPanel) {
            this.txpPanel = txpPanel;
            cursors[ToolBar.MOVE] = getNewCursor(env.getTRADicons() + "cursors/yellowBird.png",
                    new Point(0, 0),
                    "move");
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.rel==null || env.rel.getNumberOfMainVectors()==0) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            if (isInTitleRegion(e)) {
                new DandDEditor(env).showOrEditExp(e);
            } else if (!isInWarpLabelRegion(e) && SwingUtilities.isRightMouseButton(e)) {
                if (isOnTargetObject(e)) {
                    changeTargetObject(e);
                } else {
                    snipPopup = SnipMenu();
                    snipPopup.show(glassPane, e.getX(), e.getY());
                }
            }
            // Consumed on every path past the guards, including clicks that did nothing.
            e.consume();
        } //mouseClicked

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            if (SwingUtilities.isLeftMouseButton(e)) {
                if (grubbedWarp > -1) {
                    // Writes the pointer's pixel x as the grabbed warp's coordinate while
                    // dragging. Below 1000 records the guide line is drawn and the panel repainted
                    // too; at 1000 or more only the coordinate changes.
                    txp.getPlotRegion().getWarpLayer().setWarpCoordinate(grubbedWarp, e.getX());
                    setToolCursor(hourglassCursor);
                    if (txp.getWeightMatrix()[0].length < 1000) {
                        drawLine(e);
                        txpPanel.repaint(0);
                    }
                }
            }
        } //mouseDragged

        @Override
        public void mouseEntered(MouseEvent e) {
            env.helpFile = "Scroll.htm";
            if (dispatchEvent(e)) {
                return;
            }
            requestFocusInWindow();
            redispatchMouseEvent(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (isMagnifierRunning()
                    & (e.getX() < 0 | e.getY() < 0 | e.getY() > getHeight())) {
                env.topPanel.mtask = null;
                return;
            }
            redispatchMouseEvent(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            requestFocusInWindow();
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.rel==null || env.rel.getNumberOfMainVectors()==0) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            if (isMagnifierRunning()) {
                env.topPanel.mtask = null;
            }
            // Presses in the title, the top-left corner square or the dendrogram band do not grab
            // a warp. Non-short-circuit |, so all three tests run.
            if (isInTitleRegion(e) |
                    isInLeftUpperCorner(e)|
                    isInDendrogramRegion(e)) {
                return;
            }
            if (SwingUtilities.isLeftMouseButton(e)) {
                TextilePlot txp = env.getTextilePlot();
                if (txp == null) {
                    return;
                }
                me = e;
                grubbedWarp = txp.getPlotRegion().getWarpLayer().getNeighbor(e.getX());
            }
        } //mousePressed

        @Override
        public void mouseReleased(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.rel==null || env.rel.getNumberOfMainVectors()==0) {
                return;
            }
            if (isInTitleRegion(e) | 
                    isInLeftUpperCorner(e)|
                    isInDendrogramRegion(e)) {
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (env.currentTask != null) {
                return;
            }
            // Restores the tool cursor after the hourglass shown during the drag.
            setToolCursor(null);
            // A release that stays between the grabbed warp's neighbours leaves the order
            // unchanged, so nothing is rebuilt.
            if (noMove(grubbedWarp, e)) {
                return;
            }
            if (SwingUtilities.isLeftMouseButton(e)) {
                if (txp == null) {
                    return;
                }
                // Cloned copies go to util.bsort2 together, so whatever it changes stays in the
                // copies, and the rebuild receives the order that results.
                int[] order = txp.getVisualAnalogue().getOrderOfWarps().clone();
                double[] coordinates = txp.getWarpCoordinates().clone();
                util.bsort2(coordinates, order);
                // -1 is no order of the menu, so the rebuild marks none
                txp.getParallelCoordinate().setTypeOfOrder(-1);
                try {
                    // A failure is only printed; the order menu reset below still runs.
                    env.VisualAnalogueTaskStart(order);
                } catch (Exception ee) {
                    ee.printStackTrace(System.err);
                }
                env.topPanel.resetOrderOfWarpsMenu(-1);
            }
        } //mouseReleased

        /**
         * The guide is a 2 px wide, full-height rectangle at the pointer x, clamped to [2, width −
         * 3]. Through setRectangle it also restarts the 4000 ms erase timer.
         */
        private void drawLine(MouseEvent e) {

            Point p = e.getPoint();
            if (p.y < 2) {
                p.y = 2;
            } else if (p.y > txpPanel.getHeight() - 3) {
                p.y = txpPanel.getHeight() - 3;
            }
            if (p.x < 2) {
                p.x = 2;
            } else if (p.x > txpPanel.getWidth() - 3) {
                p.x = txpPanel.getWidth() - 3;
            }
            glassPane.setRectangle(new Rectangle2D.Double(p.getX(), 0, 2, (double) txpPanel.getHeight()));
            glassPane.repaint(0);
        } //drawLine

    } //MoveListener

    //NoListener
    class NoListener extends MouseAdapter {

        /**
         * A null cursor lets the component inherit its parent's cursor. This tool only forwards
         * events, edits the title and passes enter and exit events through.
         */
        public NoListener() {
            cursors[ToolBar.NO] = null;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            if (isInTitleRegion(e)) {
                new DandDEditor(env).showOrEditExp(e);
                return;
            }
        } //mouseClicked

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            env.helpFile = "Scroll.htm";
            if (dispatchEvent(e)) {
                return;
            }
            redispatchMouseEvent(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
            if (isMagnifierRunning()
                    & (e.getX() < 0 | e.getY() < 0 | e.getY() > getHeight())) {
                env.topPanel.mtask = null;
                return;
            }
            redispatchMouseEvent(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (dispatchEvent(e)) {
                return;
            }
        }
    } //NoListener
    /**
     * One false entry per record, the record count being the column count of the weight matrix's
     * first row.
     */
    public boolean[] identifiedWefts() {
        boolean[] ids = new boolean[env.getTextilePlot().getWeightMatrix()[0].length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = false;
        }
        return ids;
    } //identifiedWefts

    /**
     * A square with half-side margin around e. Point (100,50) with margin 6 gives corners (106,56)
     * and (94,44); RectTxpCoord sorts the corners.
     */
    public boolean[] identifiedWefts(Point e, int margin) {
        return identifiedWefts(
                new Point(e.x + margin, e.y + margin),
                new Point(e.x - margin, e.y - margin)
        );
    }

    /**
     * Returns null when there is no plot, no warps, or a single warp outside the x range.
     * Otherwise it returns one flag per record: true when its polyline passes through the
     * rectangle.
     */
    public boolean[] identifiedWefts(Point e1, Point e2) {
        TextilePlot txp = env.getTextilePlot();
        boolean[] ids = null;
        if (txp == null || txp.getPlotRegion() == null) {
            return null;
        }
        RectTxpCoord rect = new RectTxpCoord(e1, e2, txp, txpPanel);
        double[] xRange = rect.xRange;
        double[] yRange = rect.yRange;
        double[] warpCoords = txp.getWarpCoordinates();
        if (warpCoords.length < 1) {
            return null;
        }
        // With one warp, a record is hit when its weight is nonzero and its coordinate lies
        // between the two y bounds, in either order.
        if (warpCoords.length == 1) {
            if ((warpCoords[0] < xRange[0]) | (warpCoords[0] > xRange[1])) {
                glassPane.eraseRectangle();
                return null;
            }
            double[] row = txp.getParallelCoordinate().getCoordinateMatrix()[0];
            double[] weights = txp.getWeightMatrix()[0];
            double min = yRange[0];
            double max = yRange[1];
            if (yRange[0] > yRange[1]) {
                min = yRange[1];
                max = yRange[0];
            }
            ids = new boolean[row.length];
            for (int i = 0; i < row.length; i++) {
                if (weights[i] != 0 & (min <= row[i] & max >= row[i])) {
                    ids[i] = true;
                }
            }
            return ids;
        }
        double[] w;
        int[] order;
        int start = 0;
        int end = warpCoords.length - 1;
        // Widens the span to the last warp left of the rectangle and the first warp right of it,
        // so segments that cross either edge are included. With warps 0, 0.25, 0.5, 0.75, 1 and x
        // range [0.3, 0.6], the span is warps 1 to 3.
        for (int k = 0; k < warpCoords.length; k++) {
            if (xRange[0] > warpCoords[k]) {
                start = k;
            }
            if (xRange[1] < warpCoords[k]) {
                end = k;
                break;
            }
        }
        w = new double[end - start + 1];
        order = new int[end - start + 1];
        for (int i = start; i < end + 1; i++) {
            w[i - start] = warpCoords[i];
            order[i - start] = txp.getOrderOfWarps()[i];
        }

        // The gap between the first two warps is passed as warpStep, and identify uses it as the
        // width of every segment.
        ids = identify(
                txp.getParallelCoordinate().getCoordinateMatrix(order),
                txp.getWeightMatrix(order),
                w,
                warpCoords[1] - warpCoords[0],
                xRange, yRange);
        return ids;   //if ids[i] is true, record[i] is in the rect.
    }  //identifiedWefts

    // Marks the records whose line segments between neighbouring warps pass through the rectangle.
    private boolean[] identify(double[][] coords, double[][] weights,
            double[] warpCoords, double warpStep,
            double[] xRange, double[] yRange) {
        // For a segment from (x_w, line1) to (x_w+1, line2), y at x equals line1 + (line2 −
        // line1)(x − x_w)/warpStep. All terms are multiplied by warpStep to avoid division: coeff1
        // and coeff0 are scaled y values at the clipped left and right edges, and coeff2 and
        // coeff3 are the scaled y bounds.
        int itemSize = coords[0].length;
        int warpSize = warpCoords.length;
        boolean[] ids = new boolean[itemSize];
        for (int i = 0; i < itemSize; i++) {
            ids[i] = false;
        }
        for (int w = 0; w < warpSize - 1; w++) {
            boolean overlapsRect = true;
            double[] line1 = coords[w];
            double[] line2 = coords[w + 1];
            double[] weight1 = weights[w];
            double[] weight2 = weights[w + 1];

            double[] oldCoeffs0 = new double[itemSize];
            double[] oldCoeffs1 = new double[itemSize];
            double[] oldCoeffs2 = new double[itemSize];
            double[] oldCoeffs3 = new double[itemSize];

            // Case: the rectangle lies wholly within this gap, so both of its x edges clip the
            // segment.
            if (warpCoords[w] <= xRange[0] && xRange[1] <= warpCoords[w + 1]) {
                for (int i = 0; i < itemSize; i++) {
                    if (weight1[i] > 0 && weight2[i] > 0) {
                        oldCoeffs1[i] = line2[i] - line1[i];
                        oldCoeffs0[i] = oldCoeffs1[i];
                        oldCoeffs1[i] *= (xRange[0] - warpCoords[w]);
                        oldCoeffs0[i] *= (xRange[1] - warpCoords[w]);
                        oldCoeffs3[i] = warpStep;
                        oldCoeffs2[i] = warpStep;
                        oldCoeffs2[i] *= (yRange[0] - line1[i]);
                        oldCoeffs3[i] *= (yRange[1] - line1[i]);
                    }
                }

            } else if (warpCoords[w] <= xRange[0] && xRange[0] < warpCoords[w + 1]) {
                for (int i = 0; i < itemSize; i++) {
                    if (warpCoords[w + 1] < xRange[1] & weight2[i] > 0 & line2[i] > yRange[1] & line2[i] < yRange[0]) {
                        ids[i] = true;
                    }
                    if (weight1[i] > 0 && weight2[i] > 0) {
                        oldCoeffs1[i] = line2[i] - line1[i];
                        oldCoeffs0[i] = oldCoeffs1[i];
                        oldCoeffs1[i] *= (xRange[0] - warpCoords[w]);
                        oldCoeffs0[i] *= warpStep;
                        oldCoeffs3[i] = warpStep;
                        oldCoeffs2[i] = warpStep;
                        oldCoeffs2[i] *= (yRange[0] - line1[i]);
                        oldCoeffs3[i] *= (yRange[1] - line1[i]);
                    }
                }
            } else if (warpCoords[w] < xRange[1] && xRange[1] <= warpCoords[w + 1]) {
                for (int i = 0; i < itemSize; i++) {
                    if (warpCoords[w] > xRange[0] & weight1[i] > 0 & line1[i] > yRange[1] & line1[i] < yRange[0]) {
                        ids[i] = true;
                    }
                    if (weight1[i] > 0 && weight2[i] > 0) {
                        oldCoeffs1[i] = 0;
                        oldCoeffs0[i] = line2[i] - line1[i];
                        oldCoeffs0[i] *= (xRange[1] - warpCoords[w]);
                        oldCoeffs3[i] = warpStep;
                        oldCoeffs2[i] = warpStep;
                        oldCoeffs2[i] *= (yRange[0] - line1[i]);
                        oldCoeffs3[i] *= (yRange[1] - line1[i]);
                    }
                }
            } else if (xRange[0] < warpCoords[w] && warpCoords[w + 1] < xRange[1]) {
                for (int i = 0; i < itemSize; i++) {
                    if ((weight1[i] > 0 & line1[i] > yRange[1] & line1[i] < yRange[0])
                            | (weight2[i] > 0 & line2[i] > yRange[1] & line2[i] < yRange[0])) {
                        ids[i] = true;
                    }
                    if (weight1[i] > 0 && weight2[i] > 0) {
                        oldCoeffs1[i] = 0;
                        oldCoeffs0[i] = line2[i] - line1[i];
                        oldCoeffs0[i] *= warpStep;
                        oldCoeffs3[i] = warpStep;
                        oldCoeffs2[i] = warpStep;
                        oldCoeffs2[i] *= (yRange[0] - line1[i]);
                        oldCoeffs3[i] *= (yRange[1] - line1[i]);
                    }
                }
            } else {
                overlapsRect = false;
            }
            if (overlapsRect) {
                for (int i = 0; i < itemSize; i++) {
                    if (weight1[i] > 0 && weight2[i] > 0) {
                        boolean cond1 = oldCoeffs0[i] < oldCoeffs2[i] & oldCoeffs1[i] > oldCoeffs3[i];
                        boolean cond2 = oldCoeffs1[i] < oldCoeffs2[i] & oldCoeffs0[i] > oldCoeffs3[i];
                        ids[i] |= cond1 | cond2;
                    }
                }
            }

        }
        return ids;
    } //identify

    /**
     * Runs the clipboard capture off the event thread. env.saving suppresses the hover ID dialog
     * meanwhile, and the cursor shows an hourglass until the capture has ended.
     */
    class SnipTask extends Thread {

        ClipboardImage clip;

        /**
         * The two constructors differ only in passing a scaling factor on to ClipboardImage.
         */
        SnipTask(Point origine, Dimension size, double scaling) {
            clip = new ClipboardImage(origine, size, scaling);
        }

        SnipTask(Point origine, Dimension size) {
            clip = new ClipboardImage(origine, size);
        }

        public void run() {
            env.saving = true;
            setToolCursor(hourglassCursor);
            clip.exec();
            util.Message(env.dict.get("Saved on Clipboard"));
            // The confirmation message is removed after 3000 × 2 / 3 = 2000 ms.
            new Timer().schedule(new MessageHide(), DismissDelay * 2 / 3);
            setToolCursor(null);
            env.saving = false;
        }
    }

    class MessageHide extends TimerTask {

        public void run() {
            util.MessageOff();
        }
    } //MessageHide

    /**
     * Frame position, top panel height and both sizes are captured when the menu is built, not
     * when an item is chosen. The Ctrl+S shown on the first item matches the shortcut in the key
     * dispatcher, which snips the same region.
     */
    private JPopupMenu SnipMenu() {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem sp10 = new JMenuItem(env.dict.get("Snip With Frame Box"), new ImageIcon(env.images.clipboardBox));
        sp10.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));

        JMenuItem sp11 = new JMenuItem(env.dict.get("Snip Without Frame Box"), new ImageIcon(env.images.clipboard));
        JMenuItem sp12 = new JMenuItem(env.dict.get("Snip Whole TAD Frame"), new ImageIcon(env.images.clipboardAll));
        int X = env.frame.getX();
        int Y = env.frame.getY();
        int H = env.topPanel.getHeight();
        Dimension frame = env.frame.getSize();
        Dimension txp = env.txpPanel.getSize();
        double expand = env.snipScaling;
        sp10.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        new SnipTask(new Point(X, Y + H), txp, expand).start();
                        glassPane.setVisible(true);
                    }
                });
        sp11.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        // Insets the capture by 1 px on each side: an 800 × 600 plot gives 798 ×
                        // 598 starting at (X + 1, Y + H + 1).
                        int margin = 1;
                        Dimension txpMarg = new Dimension((int) txp.getWidth() - 2 * margin, (int) txp.getHeight() - 2 * margin);
                        new SnipTask(new Point(X + margin, Y + H + margin), txpMarg, expand).start();
                    }
                });
        sp12.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        new SnipTask(new Point(X, Y), frame, expand).start();
                    }
                });
        menu.add(sp10);
        menu.add(sp11);
        menu.add(sp12);
        return menu;
    }

    /**
     * Paints only the selection rectangle, as a translucent bluish fill. Its alpha of 0.2 is
     * compounded with the composite alpha from the plot options.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2D = (Graphics2D) g;
        if (env.getTextilePlot() == null) {
            return;
        }
        if (rect != null) {
            g2D.setPaint(Color.gray);
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, env.getTextilePlotOptions().glassPaneCompositeAlpha));
            g2D.setPaint(new Color(0.6f, 0.6f, 1f, 0.2f));
            g2D.fill(rect);
        }
    } //paintComponent

    public void eraseRectangle() {
        setRectangle(null);
        repaint(0);
    }

    /**
     * Fires 4000 ms after the last setRectangle. It keeps the rectangle while manual coloring is
     * active or the outer press event is still set.
     */
    class eraseRectangleTask extends TimerTask {

        public void run() {

            if (!colorIdentifying & me == null) {
                eraseRectangle();
            }
        } //run
    } //eraseRectangleTask

    /**
     * Each call cancels the pending erase and starts a new 4000 ms one, so the rectangle vanishes
     * 4 s after its last change. eraseRectangle also goes through here, which schedules one more
     * erase with no visible effect.
     */
    public void setRectangle(Rectangle2D.Double r) {
        if (timerR != null) {
            timerR.cancel();
        }
        rect = r;
        timerR = new Timer();
        timerR.schedule(new eraseRectangleTask(), 4000);
    } //setRectangle

    /**
     * Clamps the current point into the panel with a 2 px margin and normalises to a positive
     * size. Press (50,80) with current point (20,30) gives x = 20, y = 30, w = 30, h = 50. The
     * glass pane is redrawn immediately through update.
     */
    private void drawRect(MouseEvent e, MouseEvent me, JPanel txpPanel, VisualOperation glassPane) {
        if (me == null) {
            return;
        }
        Point p = e.getPoint();
        if (p.y < 2) {
            p.y = 2;
        } else if (p.y > txpPanel.getHeight() - 3) {
            p.y = txpPanel.getHeight() - 3;
        }
        if (p.x < 2) {
            p.x = 2;
        } else if (p.x > txpPanel.getWidth() - 3) {
            p.x = txpPanel.getWidth() - 3;
        }
        setRectangle(new Rectangle2D.Double(Math.min(me.getX(), p.getX()), Math.min(me.getY(), p.getY()), Math.abs(me.getX() - p.getX()), Math.abs(me.getY() - p.getY())));
        update(glassPane.getGraphics());
    } //drawRect

    /**
     * Converts two plot-panel points into warp-coordinate ranges. xRange is ordered by pixel x.
     * The upside-down flag swaps which pixel edge feeds yRange[0]; callers compare values as
     * yRange[1] < v ≤ yRange[0].
     */
    private class RectTxpCoord {

        public double[] xRange = new double[2];
        public double[] yRange = new double[2];

        public RectTxpCoord(Point p1, Point p2, TextilePlot txp, JPanel txpPanel) {
            PlotRegion pRegion = txp.getPlotRegion();
            Point point2 = SwingUtilities.convertPoint(txpPanel, p2, pRegion);
            Point point1 = SwingUtilities.convertPoint(txpPanel, p1, pRegion);
            xRange[0] = pixel2warpCoordX(Math.min(point1.getX(), point2.getX()), pRegion);
            xRange[1] = pixel2warpCoordX(Math.max(point1.getX(), point2.getX()), pRegion);
            if (pRegion.getUpsideDown()) {
                yRange[0] = pixel2warpCoordY(Math.max(point1.getY(), point2.getY()), pRegion);
                yRange[1] = pixel2warpCoordY(Math.min(point1.getY(), point2.getY()), pRegion);
            } else {
                yRange[1] = pixel2warpCoordY(Math.max(point1.getY(), point2.getY()), pRegion);
                yRange[0] = pixel2warpCoordY(Math.min(point1.getY(), point2.getY()), pRegion);
            }
        }

        /**
         * Inverse of warpCoord2pixelX: with AX 40 and BX 600, pixel 340 maps to 0.5.
         */
        double pixel2warpCoordX(double pixel, PlotRegion pRegion) {
            return (pixel - pRegion.getAX()) / pRegion.getBX();
        }
    }

    /**
     * Inverse of warpCoord2pixelY, using the vertical factors AY and BY.
     */
    double pixel2warpCoordY(double pixel, PlotRegion pRegion) {
        return (pixel - pRegion.getAY()) / pRegion.getBY();       
    }

    /**
     * Forward map from warp coordinate to plot-region pixel: with AX 40 and BX 600, coordinate 0.5
     * maps to pixel 340.
     */
    double warpCoord2pixelX(double c,PlotRegion pRegion) {
        return c * pRegion.getBX() + pRegion.getAX();
    }
    
    double warpCoord2pixelY(double c,PlotRegion pRegion) {
        return c * pRegion.getBY() + pRegion.getAY();
    }
    /**
     * Swaps the attached listener pair; the LAG tool gets none. The warp selection is cleared
     * without a redraw. Cursor, focus and tooltip changes are deferred to the event thread.
     */
    public void changeTool(final int oldToolNo, final int newToolNo) {
        if (oldToolNo == newToolNo) {
            return;
        }
        removeMouseListener(listeners[oldToolNo]);
        removeMouseMotionListener(listeners[oldToolNo]);
        if (newToolNo != toolBar.LAG) {
            addMouseListener(listeners[newToolNo]);
            addMouseMotionListener(listeners[newToolNo]);
        }
        clearSelectedWarps(false);
        toolBar.selectedTool = newToolNo;
        if (newToolNo == toolBar.WEFT) {
            env.helpFile = "WeftsTool.htm";
        }
        if (newToolNo == toolBar.WARP) {
            env.helpFile = "warp_tool.htm";
        }
        if (newToolNo == toolBar.MOVE) {
            env.helpFile = "Warp_move_tool.htm";
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                glassPane.setCursor(cursors[newToolNo]);
                glassPane.setFocusable(true);
                glassPane.requestFocusInWindow();
                glassPane.setToolTipText(null);
            }
        });
    } //changeTool

    /**
     * A null argument restores the current tool's cursor. The work is queued on the event thread,
     * so SnipTask can call this from its own thread.
     */
    public void setToolCursor(Cursor cursor) {
        final Cursor c = cursor;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (c == null) {
                    glassPane.setCursor(cursors[toolBar.selectedTool]);
                } else {
                    glassPane.setCursor(c);
                }
                glassPane.setVisible(true);
            }
        });
    }

    /**
     * Uses raw event coordinates without subtracting the scroll position: x must lie within the
     * title text span and y within the title region.
     */
    private boolean isInTitleRegion(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        TitleRegion titleRegion = txp.getTitleRegion();
        if (titleRegion == null) {
            return false;
        }
        int titleX = titleRegion.getTitleX();
        int titleW = titleRegion.getTitleW();
        int eventX = e.getPoint().x;
        int eventY = e.getPoint().y;
        return (eventX >= titleX & eventX <= titleX + titleW)
                & (eventY >= titleRegion.getY() & eventY <= titleRegion.getY() + titleRegion.getHeight());
    }

    /**
     * The top-left square with side equal to the title height; a 30 px title covers x ≤ 30 and y ≤
     * 30.
     */
    private boolean isInLeftUpperCorner(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        TitleRegion titleRegion = txp.getTitleRegion();
        if (titleRegion == null) {
            return false;
        }
        int titleH = titleRegion.getHeight();
        int eventX = e.getPoint().x;
        int eventY = e.getPoint().y;
        return (eventX <= titleH & eventY <= titleH);
    }
    private boolean isInDendrogramRegion(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        DendrogramRegion dendro = txp.getDendrogramRegion();
        if (dendro == null) {
            return false;
        }
        int titleHeight = 0;
        if (txp.getTitleRegion().isVisible()) {
            titleHeight = txp.getTitleRegion().getHeight();
        }
        // Subtracts the visible title height, then compares against the region's y minus the
        // vertical view position, so the band follows scrolling. isInPlotRegion and
        // isInMissingRegion use the same test.
        int y = e.getPoint().y - titleHeight;
        int viewY = (env.getTxpPanel()).getViewPosition().y;
        return (y >= dendro.getY() - viewY & y <= (dendro.getY() - viewY) + dendro.getHeight());
    }

    private boolean isInPlotRegion(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        PlotRegion plotRegion = txp.getPlotRegion();
        if (plotRegion == null) {
            return false;
        }
        int titleHeight = 0;
        if (txp.getTitleRegion().isVisible()) {
            titleHeight = txp.getTitleRegion().getHeight();
        }
        int y = e.getPoint().y - titleHeight;
        int viewY = (env.getTxpPanel()).getViewPosition().y;
        return (y >= plotRegion.getY() - viewY & y <= (plotRegion.getY() - viewY) + plotRegion.getHeight());
    }

    private boolean isInMissingRegion(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        MissingRegion missingRegion = txp.getMissingRegion();
        if (missingRegion == null) {
            return false;
        }
        int titleHeight = 0;
        if (txp.getTitleRegion().isVisible()) {
            titleHeight = txp.getTitleRegion().getHeight();
        }
        int y = e.getPoint().y - titleHeight;
        int viewY = (env.getTxpPanel()).getViewPosition().y;
        return (y >= missingRegion.getY() - viewY & y <= (missingRegion.getY() - viewY) + missingRegion.getHeight());
    }

    private boolean isInWarpLabelRegion(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        WarpLabelRegion warpLabelRegion = txp.getWarpLabelRegion();
        if (warpLabelRegion == null) {
            return false;
        }
        int titleHeight = 0;
        if (txp.getTitleRegion().isVisible()) {
            titleHeight = txp.getTitleRegion().getHeight();
        }
        int y = e.getPoint().y - titleHeight;
        int viewY = (env.getTxpPanel()).getViewPosition().y;
        // With a time-lag panel, the label band starts d px lower, d being the preferred height of
        // the first lag field.
        int d = 0;
        if (timeLag.lagPanel != null ) {
                d = timeLag.textFields[0].getPreferredSize().height;
        }
        return (y >= (warpLabelRegion.getY() - viewY + d)
                & y <= (warpLabelRegion.getY() - viewY) + warpLabelRegion.getHeight());
    }

    private boolean isInHorizontalScrollBarRegion(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        int titleHeight = 0;
        if (txp.getTitleRegion().isVisible()) {
            titleHeight = txp.getTitleRegion().getHeight();
        }
        int y = e.getPoint().y - titleHeight;
        // Also refreshes hsBar, which dispatchEvent forwards to right after this returns true.
        hsBar = (env.getTxpPanel()).hsBar;
        if (hsBar == null) {
            return false;
        }
        int h = hsBar.getHeight();
        return (y > hsBar.getY() & y < hsBar.getY() + h);
    }

    private boolean isInVerticalScrollBarRegion(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        int x = e.getPoint().x;
        int titleHeight = 0;
        if (txp.getTitleRegion().isVisible()) {
            titleHeight = txp.getTitleRegion().getHeight();
        }
        int y = e.getPoint().y - titleHeight;
        vsBar = (env.getTxpPanel()).vsBar;
        if (vsBar == null) {
            return false;
        }
        int w = vsBar.getWidth();
        int vpw = getWidth();
        // The vertical bar is taken as the rightmost strip of this component, as wide as the bar,
        // for any y below the title.
        return (y > 0 & x > vpw - w & x < vpw);
    }

    private boolean isInTimeLagRegion(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        WarpLabelRegion warpLabelRegion = txp.getWarpLabelRegion();
        if (warpLabelRegion == null) {
            return false;
        }
        int titleHeight = 0;
        if (txp.getTitleRegion().isVisible()) {
            titleHeight = txp.getTitleRegion().getHeight();
        }
        int y = e.getPoint().y - titleHeight;
        int viewY = (env.getTxpPanel()).getViewPosition().y;
        int d = 0;
        if (timeLag.lagPanel != null && timeLag.textFields != null) {
            d = timeLag.textFields[0].getPreferredSize().height;
        }
        // The band runs from the label region's top to 2d below it. With label y 500, view y 0 and
        // d 20 it is 500 < y < 540. It overlaps the label band (which starts at +d); dispatchEvent
        // tests this first, so the overlap goes to the lag fields.
        return y < (warpLabelRegion.getY() - viewY + 2 * d)
                & y > (warpLabelRegion.getY() - viewY);
    }

    private boolean isOnWarp(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        double x = e.getPoint().getX() - txp.getPlotRegion().getAX();
        double bx = txp.getPlotRegion().getBX();
        double[] xRange = new double[2];
        // The tolerance of ±3 × epsilon × expand px, truncated to an int, is converted to warp
        // coordinates. The test is true if any warp falls inside it.
        xRange[0] = (x - (int) (env.epsilon * 3.0 * env.expand)) / bx;
        xRange[1] = (x + (int) (env.epsilon * 3.0 * env.expand)) / bx;
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            if (xRange[0] <= txp.getWarpCoordinate(i)
                    && txp.getWarpCoordinate(i) <= xRange[1]) {
                return true;
            }
        }
        return false;
    } //isOnWarp

    /**
     * Assumes evenly spaced warps with gap w = 1/(n − 1) and reads rect, so it needs a current
     * rectangle. It returns the nearest warp: with n = 5 (w 0.25), x = 0.3 gives 1. It returns -1
     * when the rectangle is wider than w or x ≥ 1 + w/2, and -2 without a plot.
     */
    private int onWhichWarp(double x) {// x between 0 and 1
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return -2;
        }
        int numOfII = txp.getRelation().getNumberOfMainVectors();
        double w = 1.0 / (double) (numOfII - 1);
        double bx = txp.getPlotRegion().getBX();
        if (rect.getWidth() / bx > w) {
            return -1;
        }
        double half = w / 2;
        if (x < half) {
            return 0;
        }
        for (int i = 1; i < numOfII; i++) {
            if (half <= x & x < half + w) {
                return i;
            }
            half += w;
        }
        return -1;
    } //onWhichWarp (double x)

    /**
     * Returns the first warp, by display position, within ±3 × epsilon × expand px of the pointer.
     * With epsilon 2 and expand 1.5 that is ±9 px. It returns -1 for none and -2 without a plot
     * region.
     */
    private int onWhichWarp(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null || txp.getPlotRegion() == null) {
            return -2;
        }
        double x = e.getPoint().getX() - txp.getPlotRegion().getAX();
        double bx = txp.getPlotRegion().getBX();
        double[] xRange = new double[2];
        xRange[0] = (x - (int) (env.epsilon * 3.0 * env.expand)) / bx;
        xRange[1] = (x + (int) (env.epsilon * 3.0 * env.expand)) / bx;
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            if ((xRange[0] <= txp.getWarpCoordinate(i))
                    && (txp.getWarpCoordinate(i) <= xRange[1])) {
                return i;
            }
        }
        return -1;
    } //onWhichWarp

    /**
     * Applies only when the target option is on. The pointer must map to a negative warp
     * coordinate and lie less than the weft font size plus 10 px from this component's left edge.
     */
    public boolean isOnTargetObject(MouseEvent e) {
        Point point = e.getPoint();
        if (!env.getTextilePlotOptions().isTarget()) {
            return false;
        }
        TextilePlot txp = env.getTextilePlot();
        double point1 = point.getX() - txp.getPlotRegion().getAX();
        double bx = txp.getPlotRegion().getBX();
        double pointxcoord = point1 / bx;
        int buffer = txp.getPlotRegion().getWeftLayer().getFontSize();
        if ((pointxcoord < 0) & (point.getX() < buffer + 10))
        {
            return true;
        }
        return false;
    } //isOnTargetObject

    /**
     * Index of the last warp at or left of the point: coordinates 0, 0.5, 1 with point 0.7 give 1.
     * It gives -1 before the first warp and n − 1 at or after the last.
     */
    public int leftWarp(Point point) {
        TextilePlot txp = env.getTextilePlot();
        double point2 = point.getX() - txp.getPlotRegion().getAX();
        double bx = txp.getPlotRegion().getBX();
        double pointxcoord = point2 / bx;
        int numVec = txp.getRelation().getNumberOfMainVectors();
        if (pointxcoord < txp.getWarpCoordinate(0)) {
            return -1;
        }
        for (int i = 0; i < numVec - 1; i++) {
            if ((txp.getWarpCoordinate(i) <= pointxcoord) & (pointxcoord < txp.getWarpCoordinate(i + 1))) {
                return i;
            }
        }
        return numVec - 1;
    }

    /**
     * The magnifier counts as running while topPanel.mtask is set; the handlers stop it by nulling
     * that field.
     */
    boolean isMagnifierRunning() {
        return !(env.topPanel.mtask == null);
    }

    /**
     * Edits the text of the relation's target-object element: the TargetObject attribute is split
     * per language and the entry for the current language picked. The modal dialog blocks until
     * closed.
     */
    void changeTargetObject(MouseEvent e) {
        String[] openoptions = new String[1];
        openoptions[0] = env.dict.get("OK");

        String relId = env.rel.getId();
        Element relEl = env.docEId.getElement(relId);
        String targetId = util.split(relEl.getAttribute("TargetObject"))[env.getLanguageNumber()];
        Element targetEl = env.docEId.getElement(targetId);
        JTextField field = new JTextField(
                targetEl.getChildNodes().item(0).getNodeValue());
        JOptionPane j = new JOptionPane(field, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, openoptions, openoptions[0]) {
            @Override
            public void selectInitialValue() {
                // prevent selecting the OK button
            }
        };
        JDialog d = j.createDialog(glassPane, env.dict.get("Target Object"));
        d.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        d.setLocation(e.getXOnScreen(), e.getYOnScreen());
        d.setVisible(true);
        // A null value means the dialog was closed without pressing OK. Empty text is ignored, so
        // the target cannot be cleared here.
        if (j.getValue() == null) {
            return;
        }
        String cc = field.getText();
        if (cc == null || cc.equals("")) {
            return;
        }
        // After writing the value, it refreshes the target, reuses the plot image, rebuilds the
        // panel and updates the relations. It then stamps the relation element with the current
        // time and marks the document changed.
        util.setValue(targetEl, cc, env.doc);
        env.getRelation().setTarget();
        env.getPlotRegion().setReuseImg(true);
        env.getTxpPanel().setPanel();
        env.updateRelations();
        util.Stamp(relEl, false, new Date().getTime());
        env.docChange = true;
    } //changeTargetObject

    /**
     * True when the release stays between the grabbed warp's neighbours, clamped at both ends.
     * With coordinates 0, 0.25, 0.5 and warp 1 grabbed, a release at 0.4 gives true. It is also
     * true without a plot.
     */
    private boolean noMove(int w, MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null || txp.getPlotRegion() == null) {
            return true;
        }
        double point2 = e.getPoint().getX() - txp.getPlotRegion().getAX();
        double bx = txp.getPlotRegion().getBX();
        double pointx = point2 / bx;
        int w1 = w - 1;
        if (w1 < 0) {
            w1 = 0;
        }
        double l = txp.getWarpCoordinate(w1);
        int w2 = w + 1;
        if (w == txp.getRelation().getNumberOfMainVectors() - 1) {
            w2 = w;
        }
        double r = txp.getWarpCoordinate(w2);
        boolean t = (pointx < l | r < pointx);
        return !t;
    } //noMove

    /**
     * Follows the data vector's Explanation attribute to the current language's element and
     * returns its first child text, converted by AccomodateBackWithXML. It returns "" when there
     * is no explanation, which disables the name item in the warp menu.
     */
    public String getExplanationString(String DVectorId, TRAD env) {
        String explanationId = null;
        String s = env.docEId.getElement(DVectorId).getAttribute("Explanation");
        if (s != null && !s.equals("")) {
            explanationId = util.split(s)[env.getLanguageNumber()];
        }
        String r = "";
        if (explanationId != null) {
            Element EEl = env.docEId.getElement(explanationId);
            NodeList nodeList = EEl.getChildNodes();
            if (nodeList != null) {
                if (nodeList.item(0) != null) {
                    r = util.AccomodateBackWithXML(nodeList.item(0).getNodeValue());
                }
            }
        }
        return r;
    } //getExplanationString

    /**
     * Uses the event's coordinates unchanged as plot-panel coordinates to find the deepest
     * component there. That component receives a copy of the event with the point converted to its
     * own coordinates.
     */
    private void redispatchMouseEvent(MouseEvent e) {
        Component deepComponent = SwingUtilities.getDeepestComponentAt(
                txpPanel, e.getX(), e.getY());
        if (deepComponent != null) {
            Point convertedPoint = SwingUtilities.convertPoint(txpPanel,
                    e.getPoint(), deepComponent);
            deepComponent.dispatchEvent(new MouseEvent(deepComponent,
                    e.getID(),
                    e.getWhen(),
                    e.getModifiers(),
                    convertedPoint.x,
                    convertedPoint.y,
                    e.getClickCount(),
                    e.isPopupTrigger()));
        }
    } //redispatchMouseEvent

    /**
     * True when every main vector has a given scale with one entry fewer than its active levels,
     * and at least one. For example, 4 levels need 3 entries and 1 level needs 1. A relation
     * without main vectors yields true.
     */
    public boolean isGiven() {

        DataVector[] mainVectors = env.getRelation().getMainVectors();
        for (int i = 0; i < mainVectors.length; i++) {
            DataVector dv = mainVectors[i];
            int length = dv.getNumOfActiveLevels() <= 1 ? 1 : dv.getNumOfActiveLevels() - 1;
            if (dv.getGivenScale() == null || dv.getGivenScale().length != length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Display positions of the selected warps in ascending order; getUnselectedWarpNumbers below
     * returns the complement.
     */
    private int[] getSelectedWarpNumbers() {
        List<Integer> l = new ArrayList<Integer>();
        TextilePlot txp = env.getTextilePlot();
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            if (txp.getVisualAnalogue().getWarp(i).getSelected()) {
                l.add(i);
            }
        }
        return l.stream().mapToInt(Integer::intValue).toArray();
    }
    private int[] getUnselectedWarpNumbers() {
        List<Integer> l = new ArrayList<Integer>();
        TextilePlot txp = env.getTextilePlot();
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            if (!txp.getVisualAnalogue().getWarp(i).getSelected()) {
                l.add(i);
            }
        }
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Marks the plot image for reuse and shows the label band. Erasing the rectangle also triggers
     * the repaint.
     */
    public void updateWarpLabelRegion(TextilePlot txp) {
        txp.getPlotRegion().setReuseImg(true);
        txp.getWarpLabelRegion().setVisible(true);
        glassPane.eraseRectangle();
    }

    private boolean isSelectedWarp(int w) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        return txp.getVisualAnalogue().getWarp(w).isSelected();
    }

    private void selectWarpOnly(int w) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            txp.getVisualAnalogue().getWarp(i).setSelected(i == w ? true : false);
        }
        // Sets the counter directly, since every other warp was just deselected.
        numberOfSelectedWarps = 1;
    }

    public void clearSelectedWarps() {
        clearSelectedWarps(true);
    }

    /**
     * The flag only decides whether the label band is redrawn; the counter is reset either way.
     */
    public void clearSelectedWarps(boolean selected) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            txp.getVisualAnalogue().getWarp(i).setSelected(false);
        }
        if (selected) {
            updateWarpLabelRegion(txp);
        }
        numberOfSelectedWarps = 0;
    }

    /**
     * Decrements the counter without checking the warp's state. The label click calls it only
     * after isSelectedWarp returned true.
     */
    public void clearSelectedWarp(int whichWarp, boolean selected) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        txp.getVisualAnalogue().getWarp(whichWarp).setSelected(false);
        if (selected) {
            updateWarpLabelRegion(txp);
        }
        numberOfSelectedWarps--;
    }

    private boolean isColoringWarp(int w) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        return txp.getVisualAnalogue().getWarp(w).isColoring();
    }

    /**
     * Marks the warps whose data vector equals dv; null clears them all. It loops over the visual
     * analogue's warp count rather than the relation's main vectors.
     */
    void setColoringWarp(DataVector dv) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null || txp.getVisualAnalogue() == null) {
            return;
        }
        int numOfWarps = txp.getVisualAnalogue().getNumberOfWarps();
        for (int i = 0; i < numOfWarps; i++) {
            Warp w = txp.getVisualAnalogue().getWarp(i);
            if (dv == null) {
                w.setColoring(false);
            } else {
                w.setColoring(w.getDataVector().equals(dv));
            }
        }
    }

    /**
     * Leaves exactly warp w as the coloring warp.
     */
    private void setColoringWarp(int w) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            if (i == w) {
                txp.getVisualAnalogue().getWarp(i).setColoring(true);
            } else {
                txp.getVisualAnalogue().getWarp(i).setColoring(false);
            }
        }
    }

    private void clearColoringWarps() {
        clearColoringWarps(true);
    }

    /**
     * The flag only decides whether the label band is redrawn afterwards.
     */
    private void clearColoringWarps(boolean selectingWarp) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            txp.getVisualAnalogue().getWarp(i).setColoring(false);
        }
        if (selectingWarp) {
            updateWarpLabelRegion(txp);
        }
    }

    public MyJDialog getLevelsDialog() {
        return LevelsDialog;
    }

    //Highlight
    public void highlight(boolean[] ids, VisualOperation glassPane) {
        // The hover timer is restarted before anything else, so even an early return delays the ID
        // dialog. ids is stored as visual analogue 0's highlight, and null clears it.
        idDialog.LastClosedTime = System.currentTimeMillis();
        Relation rel = env.getRelation();
        if (rel == null || rel.getNumberOfMainVectors()==0
                || rel.getParallelCoordinate(txpOptions.plotMode) == null) {
            return;
        }
        PlotRegion plotRegion = env.getPlotRegion();
        BufferedImage imgWarp = plotRegion.getImgWarp();
        BufferedImage imgWeft = plotRegion.getImgWeft();
        BufferedImage imgHWeft = plotRegion.getImgHWeft();
        VisualAnalogue visAnalogue =
                rel.getParallelCoordinate(txpOptions.plotMode).getVisualAnalogue(0);
        visAnalogue.setHighlight(ids);
        
        // With one main vector the warps are rebuilt. Otherwise the current warp, weft and
        // highlighted-weft images are stored back and flagged reusable for the setPanel call
        // below.
        if(rel.getNumberOfMainVectors()==1){
            visAnalogue.setWarps();
        }else{
            PlotRegion pRegion = env.getPlotRegion();
            pRegion.setImgWarp(imgWarp);
            pRegion.setImgWeft(imgWeft);
            pRegion.setImgHWeft(imgHWeft);
            pRegion.setReuseWeftImg(true);
            pRegion.setReuseWarpImg(true);
        }
        env.getTxpPanel().setPanel(txpPanel, true);
    } //highlight

    private void manualColoring(boolean startOrEnd) {
        // Start: refused while coloring is already on, when the frame lacks focus or when there
        // are no records. It allocates one group slot per record, resets the weft coloring and
        // numbers groups from 1.
        if (startOrEnd) {//start
            if (colorIdentifying) {
                return;
            }
            if (!env.frame.isFocused()) {
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            int curLength = txp.getWeightMatrix()[0].length;
            if (curLength < 1) {
                return;
            }
            colorIds = new int[curLength];
            env.getWeftColoring().reset(false);
            setVisible(true);
            colorID = 1;
            colorIdentifying = true;
            colorIdentified = false;
        } else {//end
            // End: does nothing until a rectangle has been completed. Grouped records get body =
            // group and weight 1, so colorIds [0,1,1,2] sets records 1 and 2 to 1 and record 3 to
            // 2. With no grouped record the coloring is reset instead.
            if (!colorIdentified) {
                return;
            }
            if (colorIdentifying) {
                DataVector temp = new DataVector(colorIds.length, env);
                boolean none = true;
                for (int i = 0; i < colorIds.length; i++) {
                    if (colorIds[i] > 0) {
                        temp.setBody(i, colorIds[i]);
                        temp.setWeight(i, 1.0);
                        none = false;
                    }
                }
                colorIdentifying = false;
                if (none) {
                    glassPane.eraseRectangle();
                    env.getWeftColoring().reset(true);
                    return;
                }
                env.helpFile = "dyeingWefts.htm";
                env.getWeftColoring().doMIdentifiedWefts(temp);
            }
        }
    } //manualColoring

    public MyJDialog getIDDialog() {
        return idDialog.idDialog;
    } //getIDDialog

    /**
     * Requests the toolkit's best cursor size near a square of 2 × effectiveFontSize (32 px for
     * font 16) and scales the image to it. When the image cannot be read, the default cursor is
     * returned.
     */
    public Cursor getNewCursor(String path, Point hotSpot, String name) {
        Toolkit t = getToolkit();
        Dimension d = t.getBestCursorSize(env.effectiveFontSize * 2, env.effectiveFontSize * 2);
        Image image = null;
        try {
            image = ImageIO.read(new File(path));
            image = image.getScaledInstance(d.width, d.height, Image.SCALE_SMOOTH);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        if (image == null) {
            return normalCursor;
        }
        return getToolkit().createCustomCursor(image, hotSpot, name);

    } //getNewCursor

    private JPopupMenu missingPopupMenu(final int whichWarp, final TextilePlot txp) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem deleteRecords = new JMenuItem(env.dict.get("Delete NA records"));
        deleteRecords.addActionListener(
                new java.awt.event.ActionListener() {

                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        // Negates each entry of the array from getIsNA, so true marks records that
                        // have a value there. Those records are kept through the filter tagged
                        // "na".
                        boolean[] ids = txp.getVisualAnalogue().getWarp(whichWarp).getDataVector().getIsNA();
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = !ids[i];
                        }
                        filter.recordFilterByIndex(ids,"na");
                    }
                });
        menu.add(deleteRecords);
        return menu;
    } //missingPopupMenu

    /**
     * Builds an undecorated dialog at screen position x, y: an optional label on top and a wrapped
     * read-only text area of 5 rows × 10 columns. The caller decides when to show it.
     */
    public JDialog WarpPopup(JLabel label, String t, int x, int y) {
        JDialog d = new JDialog(env.frame);
        d.setUndecorated(true);
        d.setLocation(x, y);
        JPanel dp0 = new JPanel();
        dp0.setLayout(new BorderLayout());
        if (label != null) {
            label.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
            dp0.add(label, BorderLayout.NORTH);
        }
        JTextArea t1 = new JTextArea(5, 10);
        t1.setLineWrap(true);
        t1.setFont(new java.awt.Font(env.getWarpLabelRegionFontName(), Font.PLAIN, env.effectiveFontSize));
        t1.setText(util.AccomodateBackWithXML(t));
        t1.setEditable(false);
        JScrollPane tP = new JScrollPane(t1);
        tP.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        dp0.add(tP, BorderLayout.CENTER);
        dp0.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        d.add(dp0);
        d.pack();
        return d;
    } //WarpPopup

    /**
     * Forwarding order: horizontal bar, vertical bar, then the time-lag band. A true result tells
     * every listener to stop. In the lag band a warp sends the event to its field and -1 sends it
     * to timeLag.jcb; -2 forwards nothing but still returns true.
     */
    boolean dispatchEvent(MouseEvent e) {
        if (isInHorizontalScrollBarRegion(e)) {
            hsBar.dispatchEvent(SwingUtilities.convertMouseEvent(glassPane, e, hsBar));
            return true;
        }
        if (isInVerticalScrollBarRegion(e)) {
            vsBar.dispatchEvent(SwingUtilities.convertMouseEvent(glassPane, e, vsBar));
            return true;
        }
        if (isInTimeLagRegion(e)) {
            int w = onWhichWarp(e);
            if (w > -1) {
                timeLag.textFields[w].dispatchEvent(
                        SwingUtilities.convertMouseEvent(glassPane, e, timeLag.textFields[w]));
            } else if (w == -1) {
                timeLag.jcb.dispatchEvent(SwingUtilities.convertMouseEvent(glassPane, e, timeLag.jcb));
            }
            return true;
        }
        return false;
    } //dispatchEvent 
}/* VisualOperation */
