/*
 * Builds the two rows of controls above the plot and reacts to them, mostly by changing the shared
 * TextilePlotOptions or env fields and then starting one of env's tasks
 * (createTextilePlotTaskStart, TxpPanelTaskStart, VisualAnalogueTaskStart, showRelationTaskStart).
 * Most handlers first check that a relation or a plot exists and only beep when there is none. The
 * history box and historyAction work together through the adding and opened flags, so that changes
 * made by the code itself never open a file, and an entry is opened once per user action. The
 * ControlPanel at the end of row 0 stands in for the window's title bar, including closing through
 * TRADClose.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/* ========================================================================================

  Control surface of the main window (above the plot)

      row 0   reload | open | history/URL box | introduction | progress | help | window controls
      row 1   tools | data tables | plot level | plot menu | appearance | filter | edit |
              save & language | settings | R

  Both rows start at x=0 of the panel, so the x of a control inside a row is also its x in the
  top panel; Filter, Projection, Variates, EditDataVectors, DataDialog, WorkDir and DandDinstance
  place their dialogs under these controls that way.

 ========================================================================================= */

public class TopPanel extends JPanel {
  private TRAD env;
  private Utility util;
  private Images images;
  /**
   * Taken from env once; every toggle in this panel writes into this object, and the plot reads it
   * when it is built or laid out again.
   */
  private TextilePlotOptions txpOptions;

  public ToolBar toolbarPanel;                //   weft, warp and move tools
  public JComboBox<String> jComboBox;         //   history of opened files and URLs, editable
  public String currentURL = "";              //   entry opened last (reload opens it again)
  public JButton reloadButton;                //   reload, or stop while a task runs
  public ImageIcon reloadOffIcon, stopOffIcon;
  public JButton IntroductionButton;          //   title of the instance; shows its introduction
  public JButton relationButton;              //   data tables dialog
  public JButton RButton;                     //   R console
  public AbstractButton TxpButton;            //   plot level
  public JMenuItem dendrogramItem, missingItem;
  public JButton timeLagButton;
  JPopupMenu timeLagMenu;
  public JPanel appearancePanel;
  public JButton dataTableShowButton;
  public JMenuBar filterTableMenu;
  public JMenuBar metaEdMenuBar;
  public JMenu danddEdMenu;
  public JMenuBar saveLangMenu;
  public JMenu saveMenu;
  public JMenuBar setMenu;
  public JMenuItem Wdir;
  public WorkDir workDir;
  public Magnifier mtask = null;              //   running magnifier; null stops it
  public ControlPanel controlPanel;

  R rStarter;                                 //   R starter, shared with conf.edit
  JMenu langMenu;                             //   languages of the instance
  JMenu plotModeMenu;
  JMenuItem[] plotModeItems;
  JMenuItem[] orderItems;
  JButton openButton, helpButton;
  JButton magnifierButton, namesButton, darkButton, bwButton, upsideDownButton;
  JButton hueButton, saturationButton, brightnessButton, opacityButton;

  // plot modes in menu order, with their icons
  int[] plotModes = {TextilePlotOptions.TEXTILEPLOT, TextilePlotOptions.sTEXTILEPLOT,
    TextilePlotOptions.NORMALISE, TextilePlotOptions.ASIS, TextilePlotOptions.GIVEN};
  /**
   * Dictionary keys for the menu texts and tooltips. Index i here, in plotModes, in plotModeIcons
   * and in plotModeItems always names the same mode.
   */
  String[] plotModeNames = {"Textile plot", "Textile plot [0,1]", "Normalised", "As is", "Given"};
  ImageIcon[] plotModeIcons;

  boolean adding = false;         //   true while addHistory changes the box: no file is opened
  String opened = null;           //   entry opened by the event just handled
  Rectangle normalBounds = null;  //   frame bounds before maximising

  public TopPanel(TRAD env) {
    this.env = env;
    util = env.util;
    images = env.images;
    txpOptions = env.getTextilePlotOptions();

    // Two rows stacked in column 0; fill HORIZONTAL with weightx 1 makes each row panel as wide as
    // this panel and start at its left edge.
    setLayout(new GridBagLayout());
    setBackground(env.bgcolor);
    setOpaque(true);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.gridx = 0;
    gbc.gridy = 0;
    // Row 0 is built first and sets env.progressBar and controlPanel. Row 1 creates toolbarPanel,
    // which the setVisible call below needs, so both rows must exist before that call.
    add(makeHistoryPanel(), gbc);
    gbc.gridy = 1;
    add(makeOperationPanel(), gbc);
    // One pixel line along the bottom only, between these controls and the plot.
    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, env.bordercolor));
    // Laid out once at its preferred size: Filter, Variates and Projection work out where their
    // dialogs go (the height and the x of the controls) while the frame is still being built.
    // The tool bar hides itself when made; it is shown here, as TRAD shows it next, so that the
    // controls after it get their places.
    toolbarPanel.setVisible(true);
    setSize(getPreferredSize());
    doLayout();
    // doLayout on this panel only places and sizes the two row panels; each row must then lay out
    // its own controls, or their getX would still be 0.
    for (Component c : getComponents()) c.doLayout();
  }

  //------------------------------------------------------------------------  row 0

  private JPanel makeHistoryPanel() {
    JPanel p = rowPanel();
    // Each row keeps one constraints object and moves gridx one step right for every control it
    // adds.
    GridBagConstraints gbc = rowConstraints();

    reloadOffIcon = new ImageIcon(images.reloadOff);
    stopOffIcon = new ImageIcon(images.stopOff);
    // Both icons are kept in public fields, so the button can be switched between reload and stop.
    reloadButton = iconButton(reloadOffIcon, "Reload / Stop");
    reloadButton.setPressedIcon(new ImageIcon(images.reloadOn));
    reloadButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        env.reload_stop(e);
      }
    });
    p.add(reloadButton, gbc);

    openButton = iconButton(new ImageIcon(images.fileRead), "Open a file");
    openButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JButton b = (JButton) e.getSource();
        Point pt = b.getLocationOnScreen();
        // Places the file dialog at the button's screen x and just under the top panel: for
        // example a frame at y 100 and a panel 70 px high give y 170.
        new Source(env).read(new Point(pt.x, env.frame.getY() + getHeight()), false, env.filechooserDirForOpen);
      }
    });
    gbc.gridx++;
    p.add(openButton, gbc);

    // Starts with the history entries in env.comboString; it is editable, so a path or URL can be
    // typed in.
    jComboBox = new JComboBox<String>(env.comboString);
    jComboBox.setEditable(true);
    // A heavyweight popup, so the list is drawn above heavyweight components too.
    jComboBox.setLightWeightPopupEnabled(false);
    jComboBox.setMaximumRowCount(20);
    // arrow keys move in the list without opening each entry; Enter or a click opens it
    jComboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
    jComboBox.setToolTipText(env.dict.get("File or URL to open (history)"));
    // Only the width is fixed, at 300 px scaled by env.expand (450 px at 1.5); the height stays
    // the box's own.
    jComboBox.setPreferredSize(new Dimension((int) (300 * env.expand), jComboBox.getPreferredSize().height));
    jComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The action command is passed on, so historyAction can tell a selection (comboBoxChanged)
        // from an Enter in the editor (comboBoxEdited).
        historyAction(e.getActionCommand());
      }
    });
    gbc.gridx++;
    // Row 0's spare width is shared 0.6 to the history box and 0.4 to the introduction button;
    // every control after them has weight 0.
    gbc.weightx = 0.6;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    p.add(jComboBox, gbc);

    // Its text is also the label that showIntroduction puts into the dialog header.
    IntroductionButton = new JButton(env.dict.get("No DandD Instance Loaded"), new ImageIcon(images.DandDSelected));
    IntroductionButton.setFont(env.menuFont);
    IntroductionButton.setBackground(env.bgcolor2);
    IntroductionButton.setFocusable(false);
    IntroductionButton.setBorder(new BevelBorder(BevelBorder.RAISED));
    IntroductionButton.setToolTipText(env.dict.get("Introduction (right click to edit)"));
    // a fixed preferred width, so the row keeps its places whatever the title
    IntroductionButton.setPreferredSize(new Dimension((int) (200 * env.expand), IntroductionButton.getPreferredSize().height));
    IntroductionButton.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A left click shows the introduction; a right click opens it for editing.
        showIntroduction(SwingUtilities.isRightMouseButton(e));
      }
    });
    gbc.gridx++;
    gbc.weightx = 0.4;
    p.add(IntroductionButton, gbc);

    gbc.weightx = 0.0;
    // From here on the controls keep their preferred size and do not stretch.
    gbc.fill = GridBagConstraints.NONE;
    // Created here but kept in env, so other code reaches the progress bar through env; 80 by 16
    // px, scaled by env.expand.
    env.progressBar = new MyProgressBar();
    env.progressBar.setPreferredSize(new Dimension((int) (80 * env.expand), (int) (16 * env.expand)));
    env.progressBar.setToolTipText(env.dict.get("Progress"));
    gbc.gridx++;
    p.add(env.progressBar, gbc);

    helpButton = iconButton(new ImageIcon(images.help), "Help");
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        env.help.show(env.helpFile);
      }
    });
    gbc.gridx++;
    p.add(helpButton, gbc);

    // Last in row 0; it holds the minimise, maximise and close buttons.
    controlPanel = new ControlPanel();
    gbc.gridx++;
    p.add(controlPanel, gbc);
    return p;
  }

  //------------------------------------------------------------------------  row 1

  private JPanel makeOperationPanel() {
    JPanel p = rowPanel();
    GridBagConstraints gbc = rowConstraints();

    toolbarPanel = new ToolBar(env);
    p.add(toolbarPanel, gbc);

    relationButton = iconButton(new ImageIcon(images.dataTables), "Data Tables");
    relationButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showDataTables();
      }
    });
    gbc.gridx++;
    p.add(relationButton, gbc);

    JButton txp = iconButton(new ImageIcon(images.warpWeft), "Plot level: wefts and warps, warps only, no plot");
    txp.setRolloverIcon(new ImageIcon(images.noWarpWeft));
    txp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // FULLPLOT -> NOWEFTS -> NOPLOT -> FULLPLOT, as the rollover icon shows
        int level = txpOptions.getPlotLevel();
        // Any other level, NOPLOT included, goes to FULLPLOT.
        if (level == TextilePlotOptions.FULLPLOT) changePlotLevel(TextilePlotOptions.NOWEFTS, true);
        else if (level == TextilePlotOptions.NOWEFTS) changePlotLevel(TextilePlotOptions.NOPLOT, true);
        else changePlotLevel(TextilePlotOptions.FULLPLOT, true);
      }
    });
    // Kept as a field, since changePlotLevel swaps its icon and rollover icon to show the level in
    // use.
    TxpButton = txp;
    gbc.gridx++;
    p.add(TxpButton, gbc);

    gbc.gridx++;
    // makePlotMenuBar also fills plotModeItems and orderItems before it marks the current mode and
    // order in them.
    p.add(makePlotMenuBar(), gbc);

    appearancePanel = makeAppearancePanel();
    gbc.gridx++;
    p.add(appearancePanel, gbc);

    filterTableMenu = makeFilterMenuBar();
    gbc.gridx++;
    p.add(filterTableMenu, gbc);

    metaEdMenuBar = makeEditMenuBar();
    gbc.gridx++;
    p.add(metaEdMenuBar, gbc);

    saveLangMenu = makeSaveLangMenuBar();
    gbc.gridx++;
    p.add(saveLangMenu, gbc);

    setMenu = makeSetMenuBar();
    gbc.gridx++;
    p.add(setMenu, gbc);

    // The configuration item made by makeSetMenuBar above reads this field only when it is
    // clicked, so creating the starter after that menu is in time.
    rStarter = new R(env);
    RButton = iconButton(images.ScaledIcon(images.RButton2, 1.9F), "R console (right click: check the R environment)");
    RButton.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // The whole mouse event is handed over, so the starter can tell the right click from the
        // left one.
        rStarter.interactive(e);
      }
    });
    gbc.gridx++;
    p.add(RButton, gbc);

    gbc.gridx++;
    gbc.weightx = 1.0;
    // This empty label has all of row 1's spare width, so the controls stay packed at the left
    // edge at fixed x positions.
    p.add(new JLabel(""), gbc);
    return p;
  }

  // plot mode, order of warps, dendrogram and missing regions
  private JMenuBar makePlotMenuBar() {
    JMenuBar bar = menuBar();
    // In the same order as plotModes and plotModeNames.
    plotModeIcons = new ImageIcon[] {new ImageIcon(images.TextilePlotDark), new ImageIcon(images.sTextilePlotDark),
      new ImageIcon(images.normaliseDark), new ImageIcon(images.asisDark), new ImageIcon(images.givenDark)};
    plotModeMenu = new JMenu();
    plotModeMenu.setToolTipText(env.dict.get("Plot mode and order of warps"));
    plotModeItems = new JMenuItem[plotModes.length];
    for (int i = 0; i < plotModes.length; i++) {
      final int mode = plotModes[i];
      plotModeItems[i] = menuItem(env.dict.get(plotModeNames[i]), plotModeIcons[i]);
      plotModeItems[i].addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Goes through selectPlotMode, which refuses GIVEN when the data table gives no location
          // and scale.
          selectPlotMode(mode);
        }
      });
      plotModeMenu.add(plotModeItems[i]);
    }
    plotModeMenu.addSeparator();

    // The Ctrl keys are part of the menu text only; menuItem sets no accelerator.
    String[] orders = {"Default order Ctrl-D", "Variance order Ctrl-G", "Clustering order Ctrl-H"};
    orderItems = new JMenuItem[orders.length];
    for (int i = 0; i < orders.length; i++) {
      final int type = i;   // ParallelCoordinate DEFAULT_ORDER, VRIANCE_ORDER, CLUSTERING_ORDER
      orderItems[i] = menuItem(env.dict.get(orders[i]), null);
      orderItems[i].addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          changeOrderOfWarps(type);
        }
      });
      plotModeMenu.add(orderItems[i]);
    }
    plotModeMenu.addSeparator();

    // The check state starts from the option and is written back to it on every click; the item
    // starts disabled.
    dendrogramItem = new JCheckBoxMenuItem(env.dict.get("Dendrogram"), new ImageIcon(images.dendro), txpOptions.DendrogramRegion);
    dendrogramItem.setFont(env.menuPlainFont);
    dendrogramItem.setEnabled(false);
    dendrogramItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        txpOptions.DendrogramRegion = dendrogramItem.isSelected();
        // The flag is read when the panel is laid out again, so the region appears or disappears
        // without a new plot.
        env.TxpPanelTaskStart();
      }
    });
    plotModeMenu.add(dendrogramItem);

    missingItem = new JCheckBoxMenuItem(env.dict.get("Missing region"), new ImageIcon(images.na), txpOptions.MissingRegion);
    missingItem.setFont(env.menuPlainFont);
    missingItem.setEnabled(false);
    missingItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        txpOptions.MissingRegion = missingItem.isSelected();
        env.TxpPanelTaskStart();
      }
    });
    plotModeMenu.add(missingItem);

    bar.add(plotModeMenu);
    // With redraw false this only sets the menu icon, tooltip and bold item: plotMode TEXTILEPLOT
    // gives index 0, so the TextilePlotDark icon.
    changePlotMode(txpOptions.plotMode, false);
    // At start the default order is the one marked.
    resetOrderOfWarpsMenu(ParallelCoordinate.DEFAULT_ORDER);
    return bar;
  }

  private JPanel makeAppearancePanel() {
    JPanel p = new JPanel(new GridBagLayout());
    p.setOpaque(false);
    GridBagConstraints gbc = rowConstraints();

    dataTableShowButton = iconButton(new ImageIcon(images.dataTable), "Data Table");
    dataTableShowButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (env.currentRelationId == null) {
          util.beep();
          return;
        }
        // Only one DataTableText is kept in env: a running one is stopped before a new one starts.
        if (env.dataTableText != null) env.dataTableText.myStop();
        env.dataTableText = new DataTableText(env);
        env.dataTableText.start();
      }
    });
    p.add(dataTableShowButton, gbc);

    magnifierButton = iconButton(new ImageIcon(images.magnifier), "Magnifier");
    magnifierButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        magnifier();
      }
    });
    gbc.gridx++;
    p.add(magnifierButton, gbc);

    timeLagButton = iconButton(new ImageIcon(images.timelag), "Time lag");
    timeLagButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (env.getTextilePlot() == null) {
          util.beep();
          return;
        }
        // The menu opens just under the button, at y equal to the button's height.
        timeLagMenu.show(timeLagButton, 0, timeLagButton.getHeight());
      }
    });
    // find the lags, set the shown lags to the relation, or reset them
    timeLagMenu = new JPopupMenu();
    JMenuItem item = menuItem(env.dict.get("Find"), null);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The dialog of the search is placed at the position env.location gives for the button.
        env.getVisualOperation().timeLag.setDialog(env.location(timeLagButton));
      }
    });
    timeLagMenu.add(item);
    item = menuItem(env.dict.get("Set"), null);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        env.getVisualOperation().timeLag.setLag();
      }
    });
    timeLagMenu.add(item);
    item = menuItem(env.dict.get("Reset"), null);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        env.getVisualOperation().timeLag.resetLag();
      }
    });
    timeLagMenu.add(item);
    gbc.gridx++;
    p.add(timeLagButton, gbc);

    namesButton = iconButton(null, "Long names / short names");
    // The button is made without an icon; setNamesIcon picks one of four, by name length and
    // background.
    setNamesIcon();
    namesButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        txpOptions.longname = !txpOptions.longname;
        setNamesIcon();
        // Long or short names change the warp labels and their sizes, so the plot is built again.
        redraw();
      }
    });
    gbc.gridx++;
    p.add(namesButton, gbc);

    darkButton = iconButton(new ImageIcon(images.bBrightness), "Dark background");
    darkButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        txpOptions.setDarkBackground(!txpOptions.isDarkBackground());
        setPressed(darkButton, txpOptions.isDarkBackground());
        // The names icon has a dark and a light form, so it follows the background.
        setNamesIcon();
        redraw();
      }
    });
    gbc.gridx++;
    p.add(darkButton, gbc);

    bwButton = iconButton(new ImageIcon(images.bw), "Black and white");
    bwButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        txpOptions.bwOnly = !txpOptions.bwOnly;
        // setPressed lowers and greys the button while black and white is on.
        setPressed(bwButton, txpOptions.bwOnly);
        redraw();
      }
    });
    gbc.gridx++;
    p.add(bwButton, gbc);

    upsideDownButton = iconButton(new ImageIcon(images.upsidedown), "Upside down");
    upsideDownButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ParallelCoordinate pa = env.getParallelCoordinate();
        PlotRegion plotRegion = env.getPlotRegion();
        if (pa == null || plotRegion == null) {
          util.beep();
          return;
        }
        // the region flips its mapping and repaints; the coordinate keeps the choice for the
        // next plot of the same data table (resetPlotPref)
        plotRegion.upsideDown();
        // The parallel coordinate is flipped only when it differs from the region, so after this
        // both always agree.
        if (pa.getUpsideDown() != plotRegion.getUpsideDown()) pa.upsideDown();
      }
    });
    gbc.gridx++;
    p.add(upsideDownButton, gbc);

    hueButton = iconButton(new ImageIcon(images.hue), "Colour scheme");
    hueButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Built anew on each click, so the bold item follows the current env.colorSchemeName.
        JPopupMenu popup = new JPopupMenu();
        for (int i = 0; i < WeftColoring.colorSchemes.length; i++) {
          final String scheme = WeftColoring.colorSchemes[i];
          JMenuItem item = menuItem(env.dict.get(scheme), null);
          if (scheme.equals(env.colorSchemeName)) item.setFont(env.menuFont);
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              env.colorSchemeName = scheme;
              // Only the weft colours change, so no new plot is built.
              recolor();
            }
          });
          popup.add(item);
        }
        popup.show(hueButton, 0, hueButton.getHeight());
      }
    });
    gbc.gridx++;
    p.add(hueButton, gbc);

    saturationButton = iconButton(new ImageIcon(images.sat), "Color Saturation");
    saturationButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        slider(saturationButton, "Color Saturation", 0, 100, env.colorSaturation, new ChangeListener() {
          public void stateChanged(ChangeEvent ce) {
            JSlider s = (JSlider) ce.getSource();
            // Values passed while the knob is being dragged are skipped; the colours change once,
            // when it is released.
            if (s.getValueIsAdjusting()) return;
            env.colorSaturation = s.getValue();
            recolor();
          }
        });
      }
    });
    gbc.gridx++;
    p.add(saturationButton, gbc);

    brightnessButton = iconButton(new ImageIcon(images.brightness), "Brightness");
    brightnessButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Same scheme as the saturation slider, for env.bWhite.
        slider(brightnessButton, "Brightness", 0, 100, env.bWhite, new ChangeListener() {
          public void stateChanged(ChangeEvent ce) {
            JSlider s = (JSlider) ce.getSource();
            if (s.getValueIsAdjusting()) return;
            env.bWhite = s.getValue();
            recolor();
          }
        });
      }
    });
    gbc.gridx++;
    p.add(brightnessButton, gbc);

    opacityButton = iconButton(new ImageIcon(images.opacity), "Opacity");
    opacityButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The slider starts at the missing-region alpha times 100 (0.6 gives 60). On release both
        // alphas get value / 100, so after any change they are equal: 45 gives 0.45 for each.
        slider(opacityButton, "Opacity", 0, 100, (int) (txpOptions.missingCompositeAlpha * 100), new ChangeListener() {
          public void stateChanged(ChangeEvent ce) {
            JSlider s = (JSlider) ce.getSource();
            if (s.getValueIsAdjusting()) return;
            txpOptions.missingCompositeAlpha = s.getValue() / 100.0f;
            txpOptions.glassPaneCompositeAlpha = s.getValue() / 100.0f;
            // The alphas are read when the regions paint, so the plot is built again instead of
            // recoloured.
            redraw();
          }
        });
      }
    });
    gbc.gridx++;
    p.add(opacityButton, gbc);
    return p;
  }

  private JMenuBar makeFilterMenuBar() {
    JMenuBar bar = menuBar();
    JMenu menu = new JMenu();
    menu.setIcon(new ImageIcon(images.weft));
    menu.setToolTipText(env.dict.get("Filters"));

    JMenuItem item = menuItem(env.dict.get("Records by levels"), new ImageIcon(images.mark));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Relation rel = env.getRelation();
        if (rel == null) {
          util.beep();
          return;
        }
        Filter filter = env.getVisualOperation().filter;
        // the record filter was made at start with no relation: it is made again for the current one
        filter.recordFilterByMarkValues = filter.new RecordFilterByMarkValues(env.doc, rel, env.docEId);
        filter.recordFilterByMarkValues.showMenu();
      }
    });
    menu.add(item);

    item = menuItem(env.dict.get("Records by Missings"), new ImageIcon(images.na));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (env.getRelation() == null) {
          util.beep();
          return;
        }
        // Works on the relation shown now; without one it only beeps.
        env.getVisualOperation().filter.MissingFilter(env.getRelation());
      }
    });
    menu.add(item);

    item = menuItem(env.dict.get("Variates"), new ImageIcon(images.main_aux));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (env.getRelation() == null) {
          util.beep();
          return;
        }
        env.getVisualOperation().variates.variateSelection();
      }
    });
    menu.add(item);

    item = menuItem(env.dict.get("Projection"), new ImageIcon(images.projection));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (env.getRelation() == null || env.getTextilePlot() == null) {
          util.beep();
          return;
        }
        // A new Projection for each use, given the relation, the plot and the instance's Data.
        new Projection(env, util).Projections(env.getRelation(), env.getTextilePlot(), env.getDandDInstance().Data);
      }
    });
    menu.add(item);
    bar.add(menu);
    return bar;
  }

  private JMenuBar makeEditMenuBar() {
    JMenuBar bar = menuBar();
    danddEdMenu = new JMenu();
    danddEdMenu.setIcon(new ImageIcon(images.editor));
    danddEdMenu.setToolTipText(env.dict.get("Edit the DandD instance"));

    JMenuItem item = menuItem(env.dict.get("Attributes of Data Vectors"), new ImageIcon(images.warp));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        EditDataVectors();
      }
    });
    danddEdMenu.add(item);

    item = menuItem(env.dict.get("Introduction"), new ImageIcon(images.info));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // true opens the introduction for editing, not only for reading.
        showIntroduction(true);
      }
    });
    danddEdMenu.add(item);
    bar.add(danddEdMenu);
    return bar;
  }

  private JMenuBar makeSaveLangMenuBar() {
    JMenuBar bar = menuBar();
    saveMenu = new JMenu();
    saveMenu.setIcon(new ImageIcon(images.fileWrite));
    saveMenu.setToolTipText(env.dict.get("Save"));

    JMenuItem item = menuItem(env.dict.get("Save DandD instance"), new ImageIcon(images.DandD));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        env.getDandDInstance().save("Save DandD instance");
      }
    });
    saveMenu.add(item);
    saveMenu.addSeparator();

    String[] types = {"PNG", "EPS", "SVG"};
    for (int i = 0; i < types.length; i++) {
      // Captured by the listener; "PNG" is not tested, so it falls to saveImage with "png".
      final String type = types[i];
      item = menuItem(env.dict.get("Save plot as") + " " + type, null);
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (env.getTextilePlot() == null) {
            util.beep();
            return;
          }
          // x is the frame's x plus the bar's x in row 1, which is also its x in the top panel,
          // plus the menu's x in the bar; y is just under the top panel. A frame at 100 and a bar
          // at 600 with the menu at 0 give 700.
          Point pt = new Point(env.frame.getX() + saveLangMenu.getX() + saveMenu.getX(), env.frame.getY() + getHeight());
          SaveGraphics sg = new SaveGraphics(env);
          if (type.equals("EPS")) sg.saveEPS(pt);
          else if (type.equals("SVG")) sg.saveSVG(pt);
          else sg.saveImage("png", pt);
        }
      });
      saveMenu.add(item);
    }
    bar.add(saveMenu);

    langMenu = new JMenu();
    langMenu.setFont(env.menuFont);
    langMenu.setToolTipText(env.dict.get("Language"));
    bar.add(langMenu);
    // Fills the language menu, which must already be in the bar, from the instance's languages.
    setLanguageMenu();
    return bar;
  }

  private JMenuBar makeSetMenuBar() {
    JMenuBar bar = menuBar();
    JMenu menu = new JMenu();
    menu.setIcon(new ImageIcon(images.expand));
    menu.setToolTipText(env.dict.get("Settings"));

    JMenuItem item = menuItem(env.dict.get("Configuration"), new ImageIcon(images.check));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        env.conf.edit(new File(env.conf.configFile), setMenu, rStarter);
      }
    });
    menu.add(item);

    // The tooltip shows env.WorkDir as it was when the menu was built.
    workDir = new WorkDir(env);
    Wdir = menuItem(env.dict.get("Working Directory"), new ImageIcon(images.objects));
    Wdir.setToolTipText(env.WorkDir);
    Wdir.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        workDir.change();
      }
    });
    menu.add(Wdir);
    bar.add(menu);
    return bar;
  }

  //------------------------------------------------------------------------  history

  public void addHistory(String url) {
    addHistory(url, true);
  }

  /**
   * Puts url first in the history box, dropping an earlier copy; save writes the history file.
   */
  public void addHistory(String url, boolean save) {
    // Surrounding spaces are dropped before comparing, and an empty entry is never added.
    url = url.trim();
    if (url.equals("")) return;
    // Removing and inserting items can fire action events; while this is true historyAction
    // returns at once, so nothing is opened.
    adding = true;
    // Goes backwards so removals do not shift items not yet seen; blank items go too. Items [a,
    // "", b] with url b leave [a], and then [b, a] after the insert.
    for (int i = jComboBox.getItemCount() - 1; i >= 0; i--) {
      String item = jComboBox.getItemAt(i);
      if (item.trim().equals(url) || item.trim().equals("")) jComboBox.removeItemAt(i);
    }
    jComboBox.insertItemAt(url, 0);
    adding = false;
    // With save false only the box changes, and the history file keeps its old content.
    if (save) saveHistory();
  }

  /**
   * Writes the history box to env.historyFile, one entry a line, newest first.
   */
  void saveHistory() {
    // No history file set means nothing is written.
    if (TRAD.historyFile == null) return;
    BufferedWriter bw = null;
    try {
      // the default charset, as TRAD.loadHistory reads it
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(TRAD.historyFile)));
      // Every entry is written as it stands, the "#" session lines included, newest first.
      for (int i = 0; i < jComboBox.getItemCount(); i++) {
        bw.write(jComboBox.getItemAt(i));
        bw.newLine();
      }
    } catch (IOException e) {
      e.printStackTrace(System.err);
    } finally {
      try {
        // Closed in finally, so a failed write still releases the file.
        if (bw != null) bw.close();
      } catch (IOException e) {
        e.printStackTrace(System.err);
      }
    }
  }

  // A chosen or typed entry is opened as reload does; the "# date" session lines are not files.
  private void historyAction(String command) {
    // Changes made by addHistory or by the selection below are not user actions.
    if (adding) return;
    Object o = jComboBox.getSelectedItem();
    if (o == null) return;
    String url = o.toString().trim();
    // Enter on a new entry fires comboBoxChanged and then comboBoxEdited: it is opened once
    if (command.equals("comboBoxEdited") && url.equals(opened)) return;
    opened = url;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // opened lives only until the queued task runs, so it lasts through the events of the same
        // key press. Enter on "x" gives comboBoxChanged, which opens x and sets opened to "x",
        // then comboBoxEdited, which sees "x" and returns.
        opened = null;
      }
    });
    if (url.equals("") || url.startsWith("#")) return;
    // An older entry chosen from the list moves to the front; the selection is then moved to index
    // 0 with adding set, so this does not open it twice.
    if (jComboBox.getSelectedIndex() != 0) {
      addHistory(url);
      adding = true;
      jComboBox.setSelectedIndex(0);
      adding = false;
    }
    // Set before reload runs, since this field is what reload opens.
    currentURL = url;
    // after the event, so the list of the box is closed before a dialog of the load shows; a
    // file named on the command line waits until the window shows, since the data tables
    // dialog is placed under relationButton
    final Runnable open = new Runnable() {
      public void run() {
        env.reload();
      }
    };
    if (isShowing()) {
      SwingUtilities.invokeLater(open);
      return;
    }
    addHierarchyListener(new HierarchyListener() {
      public void hierarchyChanged(HierarchyEvent e) {
        // Only the change that made the panel show counts; the listener then removes itself, so
        // the file is opened once.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0 || !isShowing()) return;
        removeHierarchyListener(this);
        SwingUtilities.invokeLater(open);
      }
    });
  }

  //------------------------------------------------------------------------  plot level, mode, order

  public void changePlotLevel(int level, boolean redraw) {
    // The icon shows the level now in use, and the rollover icon the one the next click gives, as
    // in the cycle in row 1.
    txpOptions.setPlotLevel(level);
    if (level == TextilePlotOptions.FULLPLOT) {
      TxpButton.setIcon(new ImageIcon(images.warpWeft));
      TxpButton.setRolloverIcon(new ImageIcon(images.noWarpWeft));
    } else if (level == TextilePlotOptions.NOWEFTS) {
      TxpButton.setIcon(new ImageIcon(images.noWarpWeft));
      TxpButton.setRolloverIcon(new ImageIcon(images.noBird));
    } else {
      TxpButton.setIcon(new ImageIcon(images.noBird));
      TxpButton.setRolloverIcon(new ImageIcon(images.warpWeft));
    }
    // Without redraw, or before the plot panel exists, only the option and the icons change.
    if (!redraw || env.txpPanel == null) return;
    if (level == TextilePlotOptions.NOPLOT) {
      // NOPLOT hides the panel; the plot itself is kept and shown again by the next level.
      env.txpPanel.setVisible(false);
    } else if (env.getTextilePlot() == null) {
      // the relation was shown without a plot
      if (env.getRelation() != null) env.createTextilePlotTaskStart();
    } else {
      // A plot exists, so it is only laid out and painted again at the new level.
      env.TxpPanelTaskStart();
    }
  }

  public void changePlotMode(int mode, boolean redraw) {
    txpOptions.plotMode = mode;
    for (int i = 0; i < plotModes.length; i++) {
      if (plotModes[i] == mode) {
        plotModeMenu.setIcon(plotModeIcons[i]);
        plotModeMenu.setToolTipText(env.dict.get(plotModeNames[i]));
      }
      // The chosen mode is bold and the rest plain; a mode not in plotModes leaves the icon as it
      // was and makes every item plain.
      plotModeItems[i].setFont(plotModes[i] == mode ? env.menuFont : env.menuPlainFont);
    }
    // At NOPLOT nothing is rebuilt; the mode is used by the next plot.
    if (redraw && env.getRelation() != null && txpOptions.getPlotLevel() != TextilePlotOptions.NOPLOT) {
      env.createTextilePlotTaskStart();
    }
  }

  // GIVEN needs a location and scale given for every main vector
  private void selectPlotMode(int mode) {
    // Without a relation the check is skipped and GIVEN is accepted; it is checked only against a
    // data table that is shown.
    if (mode == TextilePlotOptions.GIVEN && env.getRelation() != null && !env.getVisualOperation().isGiven()) {
      JOptionPane.showMessageDialog(env.frame, env.dict.get("No given location and scale in this data table"),
        env.dict.get("Warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    changePlotMode(mode, true);
  }

  /**
   * t is ParallelCoordinate's DEFAULT_ORDER, VRIANCE_ORDER or CLUSTERING_ORDER.
   */
  public void changeOrderOfWarps(int t) {
    ParallelCoordinate pa = env.getParallelCoordinate();
    if (pa == null || env.getVisualAnalogue() == null) {
      util.beep();
      return;
    }
    // The order type is kept by the parallel coordinate; the visual analogue task then builds the
    // warps again in that order.
    pa.setTypeOfOrder(t);
    resetOrderOfWarpsMenu(t);
    env.VisualAnalogueTaskStart();
  }

  /**
   * Marks the order in use; -1 (a warp moved by hand) marks none.
   */
  public void resetOrderOfWarpsMenu(int t) {
    for (int i = 0; i < orderItems.length; i++) {
      // Only i == t matches, so -1 or any other number out of range marks no item and leaves every
      // item plain.
      orderItems[i].setIcon(i == t ? images.dotIcon : null);
      orderItems[i].setFont(i == t ? env.menuFont : env.menuPlainFont);
    }
  }

  /**
   * Brings a newly built plot to the preferences kept for it: upside down is kept by the
   * parallel coordinate, while each plot region starts upright.
   */
  public void resetPlotPref() {
    ParallelCoordinate pa = env.getParallelCoordinate();
    PlotRegion plotRegion = env.getPlotRegion();
    if (pa == null || plotRegion == null) return;
    // upsideDown toggles, so the region is flipped only when it differs from the kept choice.
    if (plotRegion.getUpsideDown() != pa.getUpsideDown()) plotRegion.upsideDown();
  }

  //------------------------------------------------------------------------  language

  /**
   * One item for each language of the instance; the one shown is in bold.
   */
  public void setLanguageMenu() {
    // Emptied first, so calling this again after a load or a change of language does not add items
    // twice.
    langMenu.removeAll();
    String[] languages = env.langs.languages;
    // The menu text is set even when the instance has no languages; the menu is then disabled.
    langMenu.setText(env.langs.getLanguageName());
    if (languages == null) {
      langMenu.setEnabled(false);
      return;
    }
    langMenu.setEnabled(true);
    for (int i = 0; i < languages.length; i++) {
      final String language = languages[i];
      JMenuItem item = menuItem(language, null);
      if (language.equals(env.langs.getLanguageName())) item.setFont(env.menuFont);
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          changeLanguage(language);
        }
      });
      langMenu.add(item);
    }
  }

  private void changeLanguage(String language) {
    // The language is set first, since the frame title, the relation names and the data tables
    // dialog all read it.
    env.langs.setLanguage(language);
    env.setFrameTitle();
    env.updateRelations();
    env.dataTables.set();
    // Rebuilt so the bold item moves to the new language.
    setLanguageMenu();
    // The plot is built again only when a data table is shown and the plot level is not NOPLOT.
    if (env.currentRelationId != null && txpOptions.getPlotLevel() != TextilePlotOptions.NOPLOT) {
      env.showRelationTaskStart(env.currentRelationId, true);
    }
  }

  //------------------------------------------------------------------------  jobs

  public void EditDataVectors() {
    if (env.getRelation() == null) {
      util.beep();
      return;
    }
    env.editDataVectors.edit();
  }

  private void showDataTables() {
    if (env.dataTables == null || env.dataTables.dataTableDialog == null) {
      util.beep();
      return;
    }
    // shown under the button and in front (a load may leave it shown behind the frame); its own
    // close button hides it
    MyJDialog dialog = env.dataTables.dataTableDialog;
    // x from the button's screen position, y just under the top panel.
    dialog.setLocation(relationButton.getLocationOnScreen().x, env.frame.getY() + getHeight());
    dialog.setVisible(true);
    dialog.toFront();
  }

  /**
   * The introduction of the instance in the current language: shown, or edited when edit is
   * true (the edited text replaces it).
   */
  private void showIntroduction(boolean edit) {
    DandDinstance dandd = env.getDandDInstance();
    if (env.doc == null || dandd.Introductionlist == null) {
      util.beep();
      return;
    }
    // The Introduction attribute lists node ids, one for each language, which util.split
    // separates.
    String[] ids = util.split(dandd.Introductionlist.getAttribute("Introduction"));
    int n = env.getLanguageNumber();
    // A language past the listed ids falls back to the first: two ids and language number 3 give
    // ids[0].
    if (n >= ids.length) n = 0;
    // No ids gives an empty text, shown or edited as such.
    String text = ids.length == 0 ? "" : env.docEId.getNodeValue(ids[n]);

    MyJDialog dialog = new MyJDialog(env);
    dialog.setTitle(env.dict.get("Introduction"));
    JPanel header = dialog.getHeaderPanel();
    header.add(new JLabel(IntroductionButton.getText(), new ImageIcon(images.DandD), JLabel.LEFT), BorderLayout.WEST);
    Point pt = IntroductionButton.getLocationOnScreen();
    // A 500 by 300 box, scaled by env.expand, at the button's x and just under the top panel.
    Rectangle bounds = new Rectangle(pt.x, env.frame.getY() + getHeight(), (int) (500 * env.expand), (int) (300 * env.expand));
    HtmlText htmlText = new HtmlText(env, dialog);
    if (!edit) {
      htmlText.show(header, text, bounds);
      return;
    }
    String newText = htmlText.showAndEdit(header, text, true, null, bounds);
    // A null result leaves the instance as it was; a new text marks it changed, so TRADClose
    // offers to save it on closing.
    if (newText != null) {
      env.danddEd.setIntroduction(newText, dandd.Introductionlist);
      env.docChange = true;
    }
  }

  private void magnifier() {
    if (mtask != null) {
      mtask = null;   // the running magnifier ends itself
      return;
    }
    // getLocationOnScreen throws when the panel is not showing, so that case is refused here.
    if (env.getTextilePlot() == null || !env.txpPanel.isShowing()) {
      util.beep();
      return;
    }
    Point p = env.txpPanel.getLocationOnScreen();
    // The magnifier covers the plot panel's area on the screen.
    mtask = new Magnifier(p.x, p.y, env.txpPanel.getWidth(), env.txpPanel.getHeight(), env);
  }

  // after an appearance change: the plot is laid out and painted again
  private void redraw() {
    // Without a plot, or at NOPLOT, the options only take effect at the next plot.
    if (env.getTextilePlot() == null || txpOptions.getPlotLevel() == TextilePlotOptions.NOPLOT) return;
    env.createTextilePlotTaskStart();
  }

  // the wefts coloured again with the colour scheme, saturation and brightness now set
  private void recolor() {
    WeftColoring weftColoring = env.getWeftColoring();
    // Nothing to do when no data vector colours the wefts.
    if (weftColoring == null || weftColoring.getColorDv() == null) return;
    // The same colouring vector is set again, so the new scheme, saturation and brightness are
    // applied to it.
    weftColoring.set(weftColoring.getColorDv(), true);
  }

  private void setNamesIcon() {
    boolean dark = txpOptions.isDarkBackground();
    // Four icons: long or short names, each in a light and a dark form.
    if (txpOptions.longname) namesButton.setIcon(new ImageIcon(dark ? images.longNameDark : images.longName));
    else namesButton.setIcon(new ImageIcon(dark ? images.shortNameDark : images.shortName));
  }

  // a value from 0 to max chosen in a pop-up slider under the button
  private void slider(JButton b, String title, int min, int max, int value, ChangeListener l) {
    // The start value is clamped into range: 130 gives 100 and -5 gives 0.
    JSlider s = new JSlider(min, max, Math.max(min, Math.min(max, value)));
    // For 0 to 100 a major tick every 25, labelled 0, 25, 50, 75 and 100.
    s.setMajorTickSpacing((max - min) / 4);
    s.setPaintTicks(true);
    s.setPaintLabels(true);
    s.setFont(env.menuPlainFont);
    s.addChangeListener(l);
    JPopupMenu popup = new JPopupMenu();
    JLabel label = new JLabel(env.dict.get(title));
    label.setFont(env.menuFont);
    popup.add(label);
    popup.add(s);
    // The popup opens under the button; the listener acts on each released value while it stays
    // open.
    popup.show(b, 0, b.getHeight());
  }

  //------------------------------------------------------------------------  small parts

  private JPanel rowPanel() {
    JPanel p = new JPanel(new GridBagLayout());
    p.setOpaque(false);
    return p;
  }

  private GridBagConstraints rowConstraints() {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    // Two pixels on each side, scaled by env.expand: 3 px at 1.5, truncated toward zero.
    gbc.insets = new Insets((int) (2 * env.expand), (int) (2 * env.expand), (int) (2 * env.expand), (int) (2 * env.expand));
    return gbc;
  }

  private JButton iconButton(ImageIcon icon, String tooltip) {
    JButton b = new JButton(icon);
    // Not focusable, so a click leaves the keyboard focus where it was; the tooltip is looked up
    // in the dictionary.
    b.setFocusable(false);
    b.setBackground(env.bgcolor);
    b.setBorder(new BevelBorder(BevelBorder.RAISED));
    b.setToolTipText(env.dict.get(tooltip));
    return b;
  }

  // a toggle shown as a lowered button while it is on
  private void setPressed(JButton b, boolean on) {
    // Lowered and grey while on, raised with the panel colour while off.
    b.setBorder(new BevelBorder(on ? BevelBorder.LOWERED : BevelBorder.RAISED));
    b.setBackground(on ? new Color(150, 150, 150) : env.bgcolor);
  }

  private JMenuBar menuBar() {
    JMenuBar bar = new JMenuBar();
    bar.setOpaque(false);
    // Transparent and without a border, so the menu bar looks like the other buttons of the row.
    bar.setBorderPainted(false);
    return bar;
  }

  private JMenuItem menuItem(String text, ImageIcon icon) {
    JMenuItem item = new JMenuItem(text, icon);
    // Plain by default; bold marks the item in use in the mode, order, scheme and language menus.
    item.setFont(env.menuPlainFont);
    return item;
  }

  /**
   * Minimise, maximise / normal size and close, since the frame has no title bar.
   */
  class ControlPanel extends JPanel {
    TRADClose tradClose;
    MyButton fullButton, closeButton;

    ControlPanel() {
      // The one TRADClose that the close button uses.
      tradClose = new TRADClose(env);
      setOpaque(false);
      setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(0, 2, 0, 2);

      MyButton smallButton = new MyButton(new ImageIcon(images.small));
      smallButton.setToolTipText(env.dict.get("Minimise"));
      smallButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          env.frame.setExtendedState(JFrame.ICONIFIED);
        }
      });
      add(smallButton, gbc);

      fullButton = new MyButton(new ImageIcon(images.full));
      fullButton.setToolTipText(env.dict.get("Maximise / normal size"));
      fullButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          maximise();
        }
      });
      gbc.gridx = 1;
      add(fullButton, gbc);

      closeButton = new MyButton(new ImageIcon(images.closeL), new ImageIcon(images.closeRolloverL),
        new ImageIcon(images.closeRolloverL));
      closeButton.setToolTipText(env.dict.get("Close TRAD"));
      closeButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // A click while a close is running does nothing; TRADClose.start checks the same flag
          // again.
          if (env.closing) return;
          tradClose.closeTaskStart();
        }
      });
      gbc.gridx = 2;
      add(closeButton, gbc);
    }

    // the frame fills the screen, or goes back to its former bounds
    void maximise() {
      // normalBounds is null only while the frame is not maximised. The bounds are kept and the
      // frame takes the screen's window area, which leaves out task bars.
      if (normalBounds == null) {
        normalBounds = env.frame.getBounds();
        env.frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
        fullButton.setIcon(new ImageIcon(images.normal));
      } else {
        env.frame.setBounds(normalBounds);
        normalBounds = null;
        fullButton.setIcon(new ImageIcon(images.full));
      }
      // The frame lays itself out at its new size first; a plot that is shown is then laid out
      // again to fit it.
      env.frame.validate();
      if (env.getTextilePlot() != null && txpOptions.getPlotLevel() != TextilePlotOptions.NOPLOT) env.TxpPanelTaskStart();
    }
  }
}
