/*
 * Loads, edits and saves the program's XML configuration document, and copies its values into
 * fields of the shared TRAD environment object. init picks the config file from a given path or
 * the home directory, setupDir copies the template config, history and library into place when
 * they are missing, and load reads the document and assigns each recognised element to an env
 * field. edit shows a modal dialog with one editor per root child element; OK writes the values
 * back, saves and reloads, Restart TRAD does the same and then restarts, and Reset copies the
 * template over the config file. load(true) applies every element, while the load(false) calls
 * after editing skip elements marked Immediate="No". save first records the window position and
 * colour settings into the document.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Conf {
  TRAD env;
  Utility util;
  private JDialog confDialog;
  /**
   * Result of the last edit dialog: -1 while open or after closing by the window button, 0 for OK,
   * 1 for Restart TRAD and 2 for Reset. edit reads it after the modal dialog returns.
   */
  private int confFlag = -1;
  JMenuBar setMenu;
  Images images;
  R r;

  /**
   * Parsed configuration document. It stays null until load reads a file, and edit and save do
   * nothing while it is null.
   */
  public Document Conf = null;
  String configFile = null;
  /**
   * Previous value of configFile, saved by init so that load can switch back to it when the new
   * file cannot be parsed.
   */
  String oldConfigFile = null;

  /**
   * Takes util and images from env, so env must have those set before this constructor runs.
   */
  public Conf(TRAD env) {
    this.env = env;
    util = env.util;
    images = env.images;
  }

  /**
   * Reads configFile into Conf and copies each recognised element into env. It returns null on
   * success or an error message. With b true (start-up) every present element with content is
   * applied; with b false (after edit or reset) elements with Immediate="No" are skipped by ok().
   * A non-numeric value in an Integer or Double item throws NumberFormatException out of this
   * method, and the items after it are not read.
   */
  String load(boolean b) {
    String err = null;
    File file = new File(configFile);
    // A missing file is reported without touching Conf or configFile.
    if (!file.exists()) {
      return "config file " + configFile + " does not exist";
    }
    Document doc = util.readDocument(configFile);
    if (doc != null) {
      Conf = doc;
    } else {
      err = "config file read error: " + configFile;
      // On a parse failure the earlier document stays in Conf, and configFile goes back to the
      // path it had before init changed it.
      configFile = oldConfigFile;
      return err;
    }

    Element e = Conf.getDocumentElement();
    // Older files use the tag HelpBrowser. It is renamed to HtmlBrowser and its Explanation text
    // is updated, so the HtmlBrowser lookup further down finds it.
    if (b) { // upgrading aid
      Node uvp = e.getElementsByTagName("HelpBrowser").item(0);
      if (uvp != null) {
        ((Element) uvp).setAttribute("Explanation", "Html Browser");
        Conf.renameNode(uvp, Conf.getNamespaceURI(), "HtmlBrowser");
      }
    }

    if (b) {
      // WorkDir is read only at start-up; a later reload never moves the working directory.
      String workDir = getValueOf((Element) e.getElementsByTagName("WorkDir").item(0));
      if (workDir != null && !workDir.equals("")) {
        env.WorkDir = workDir;
        setDirectories(); // setupDir() not involved
      } else {
        // An empty or absent WorkDir is filled in with the current env.WorkDir, so the next save
        // records it.
        modifyItem(Conf,"WorkDir", "Working Directory", "String", env.WorkDir);
      }
    }

    // Output is checked before ok() is applied, so the else branch runs both when the name is
    // empty and when ok() rejects the element.
    Element output = (Element) e.getElementsByTagName("Output").item(0);
    String outputName = getValueOf(output);
    if (
        ok(b, output) && 
        outputName != null && 
        !outputName.equals("")) {
        // std out and std err will be redirected to the named file. 
      env.TRADerror = outputName;
    } else {
      // Default log path is .TRADerror next to the config file, e.g. /home/u/conf.TRAD gives
      // /home/u/.TRADerror; it is also written into the document.
      env.TRADerror = file.getParent() + File.separator + ".TRADerror";
      modifyItem(Conf, "Output", "Stdout and Stderr", "String", env.TRADerror);
    }

    Element BaseLanguage = (Element) e.getElementsByTagName("BaseLanguage").item(0);
    if (ok(b, BaseLanguage)) {
      String BaseLanguageName = getValueOf(BaseLanguage);
      if (BaseLanguageName != null && !BaseLanguageName.equals("")) {
        env.langs.DefaultLanguage = BaseLanguageName;
      }
    }

    // The font items below check only for null, so a value that trims to an empty string is still
    // assigned as the font name.
    Element BasicFont = (Element) e.getElementsByTagName("BasicFont").item(0);
    if (ok(b, BasicFont)) {
      String BasicFontName = getValueOf(BasicFont);
      if (BasicFontName != null) {
        env.menuFontName = BasicFontName;
      }
    }

    Element BasicFontSize = (Element) e.getElementsByTagName("BasicFontSize").item(0);
    if (ok(b, BasicFontSize)) {
      String BasicFontSizev = getValueOf(BasicFontSize);
      if (BasicFontSizev != null && !BasicFontSizev.equals("")) {
        env.basicFontSize = Integer.parseInt(BasicFontSizev);
      }
    }

    Element TitleFont = (Element) e.getElementsByTagName("TitleFont").item(0);
    if (ok(b, TitleFont)) {
      String TitleFontName = getValueOf(TitleFont);
      if (TitleFontName != null) {
        env.titleRegionFontName = TitleFontName;
      }
    }

    Element TargetFont = (Element) e.getElementsByTagName("TargetFont").item(0);
    if (ok(b, TargetFont)) {
      String TargetFontName = getValueOf(TargetFont);
      if (TargetFontName != null) {
        env.weftLayerFontName = TargetFontName;
      }
    }

    Element RangeFont = (Element) e.getElementsByTagName("RangeFont").item(0);
    if (ok(b, RangeFont)) {
      String RangeFontName = getValueOf(RangeFont);
      if (RangeFontName != null) {
        env.warpLayerFontName = RangeFontName;
      }
    }

    Element LabelFont = (Element) e.getElementsByTagName("LabelFont").item(0);
    if (ok(b, LabelFont)) {
      String LabelFontName = getValueOf(LabelFont);
      if (LabelFontName != null) {
        env.warpLabelRegionFontName = LabelFontName;
      }
    }

    Element rFont = (Element) e.getElementsByTagName("RFont").item(0);
    if (ok(b, rFont)) {
      String rFontName = getValueOf(rFont);
      if (rFontName != null) {
        env.rFontName = rFontName;
      }
    }

    // Only a true value changes the plot level; false leaves env.initialplotLevel as it was
    // instead of resetting it.
    Element NoTextilePlot = (Element) e.getElementsByTagName("NoTextilePlot").item(0);
    if (ok(b, NoTextilePlot)) {
      String NoTextilePlotv = getValueOf(NoTextilePlot);
      if (NoTextilePlotv != null &&
        !NoTextilePlotv.equals("")) {
        if (Boolean.parseBoolean(NoTextilePlotv)) {
          env.initialplotLevel = env.txpOptions.NOPLOT;
        }
      }
    }

    Element expand = (Element) e.getElementsByTagName("Expand").item(0);
    if (ok(b, expand)) {
      String expandVal = getValueOf(expand);
      if (expandVal != null &&
        !expandVal.equals("")) {
        double v = Double.parseDouble(expandVal);
        // Values of 0.1 or less are ignored. Accepted values are raised by 1%: 1.5 becomes 1.515.
        if (v > 0.1) {
          env.expand = v * 1.01;
        }
      }
    }

    Element OSscale = (Element) e.getElementsByTagName("OSscale").item(0);
    if (ok(b, OSscale)) {
      String OSscaleVal = getValueOf(OSscale);
      if (OSscaleVal != null &&
        !OSscaleVal.equals("")) {
        env.OSscale = Boolean.parseBoolean(OSscaleVal);
      }
    }

    Element helpBrowser = (Element) e.getElementsByTagName("HtmlBrowser").item(0);
    if (ok(b, helpBrowser)) {
      String helpBrowserVal = getValueOf(helpBrowser);
      if (helpBrowserVal != null &&
        !helpBrowserVal.equals("")) {
        env.htmlBrowser = helpBrowserVal;
      }
    }

    Element helpFiles = (Element) e.getElementsByTagName("HelpFiles").item(0);
    if (ok(b, helpFiles)) {
      String helpFilesVal = getValueOf(helpFiles);
      if (helpFilesVal != null &&
        !helpFilesVal.equals("")) {
        env.helpFiles = helpFilesVal;
      }
    }

    Element BasicWinSize = (Element) e.getElementsByTagName("BasicWinSize").item(0);
    if (ok(b, BasicWinSize)) {
      String BasicWinSizev = getValueOf(BasicWinSize);
      if (BasicWinSizev != null &&
        !BasicWinSizev.equals("")) {
        // The value is "width,height", e.g. "800,600" gives w=800 and h=600. Both must exceed 100
        // or the size is ignored; a value without a comma throws ArrayIndexOutOfBoundsException.
        String[] BasicWinSizei = BasicWinSizev.split(",");
        int w = Integer.parseInt(BasicWinSizei[0]);
        int h = Integer.parseInt(BasicWinSizei[1]);
        if (w > 100 & h > 100) {
          env.frameSize = new Dimension(w, h);
        }
      }
    }

    Element Maxlines = (Element) e.getElementsByTagName("Maxlines").item(0);
    if (ok(b, Maxlines)) {
      String Maxlinesv = getValueOf(Maxlines);
      if (Maxlinesv != null &&
        !Maxlinesv.equals("")) {
        env.maxlines = Integer.parseInt(Maxlinesv);
      }
    }

    Element TextMaxlines = (Element) e.getElementsByTagName("TextMaxlines").item(0);
    if (ok(b, TextMaxlines)) {
      String TextMaxlinesv = getValueOf(TextMaxlines);
      if (TextMaxlinesv != null &&
        !TextMaxlinesv.equals("")) {
        env.maxlinesDt = Integer.parseInt(TextMaxlinesv);
      }
    }

    Element NumLevelsPref = (Element) e.getElementsByTagName("NumLevelsPref").item(0);
    if (ok(b, NumLevelsPref)) {
      String NumLevelsPrefv = getValueOf(NumLevelsPref);
      if (NumLevelsPrefv != null &&
        !NumLevelsPrefv.equals("")) {
        env.NumLevelsPref = Integer.parseInt(NumLevelsPrefv);
      }
    }

    Element MaxLabelLength = (Element) e.getElementsByTagName("MaxLabelLength").item(0);
    if (ok(b, MaxLabelLength)) {
      String MaxLabelLengthv = getValueOf(MaxLabelLength);
      if (MaxLabelLengthv != null &&
        !MaxLabelLengthv.equals("")) {
        env.maxLabelLength = Integer.parseInt(MaxLabelLengthv);
      }
    }

    Element ScrollableHeight = (Element) e.getElementsByTagName("ScrollableHeight").item(0);
    if (ok(b, ScrollableHeight)) {
      String ScrollableHeightv = getValueOf(ScrollableHeight);
      if (ScrollableHeightv != null &&
        !ScrollableHeightv.equals("")) {
        env.scrollableHeight = Double.parseDouble(ScrollableHeightv);
      }
    }

    Element WarpLabelOnTop = (Element) e.getElementsByTagName("WarpLabelOnTop").item(0);
    if (ok(b, WarpLabelOnTop)) {
      String WarpLabelOnTopv = getValueOf(WarpLabelOnTop);
      if (WarpLabelOnTopv != null &&
        !WarpLabelOnTopv.equals("")) {
        env.warpLabelOnTop = Boolean.parseBoolean(WarpLabelOnTopv);
      }
    }

    Element RFontSize = (Element) e.getElementsByTagName("RFontSize").item(0);
    if (ok(b, RFontSize)) {
      String RFontSizev = getValueOf(RFontSize);
      if (RFontSizev != null &&
        !RFontSizev.equals("")) {
        env.rfontsize = Integer.parseInt(RFontSizev);
      }
    }

    Element RScrollBufferSize = (Element) e.getElementsByTagName("RScrollBufferSize").item(0);
    if (ok(b, RScrollBufferSize)) {
      // This item, and RLogSize, NA, TextEditor and HtmlEditor below, are read through
      // util.getValue rather than getValueOf.
      String RScrollBufferSizev = util.getValue(RScrollBufferSize);
      if (RScrollBufferSizev != null &&
        !RScrollBufferSizev.equals("")) {
        env.RScrollBufferSize = Integer.parseInt(RScrollBufferSizev);
      }
    }

    Element RLogSize = (Element) e.getElementsByTagName("RLogSize").item(0);
    if (ok(b, RLogSize)) {
      String RLogSizev = util.getValue(RLogSize);
      if (RLogSizev != null &&
        !RLogSizev.equals("")) {
        env.rlogsize = Integer.parseInt(RLogSizev);
      }
    }

    Element RautoLoad = (Element) e.getElementsByTagName("RautoLoad").item(0);
    if (ok(b, RautoLoad)) {
      String RautoLoadv = getValueOf(RautoLoad);
      if (RautoLoadv != null &&
        !RautoLoadv.equals("")) {
        env.RautoLoad = Boolean.parseBoolean(RautoLoadv);
      }
    }

    Element RbackupPeriod = (Element) e.getElementsByTagName("RbackupPeriod").item(0);
    if (ok(b, RbackupPeriod)) {
      String RbackupPeriodv = getValueOf(RbackupPeriod);
      if (RbackupPeriodv != null &&
        !RbackupPeriodv.equals("")) {
        // The file holds seconds and env holds milliseconds: "60" becomes 60000. A running
        // interactive session is told so that it can take up the new period.
        env.RbackupPeriod = Integer.parseInt(RbackupPeriodv) * 1000;
        if (env.rInteractive != null) env.rInteractive.backupPeriodChanged();
      }
    }

    Element Reditor = (Element) e.getElementsByTagName("Reditor").item(0);
    if (ok(b, Reditor)) {
      String Reditori = getValueOf(Reditor);
      if (Reditori != null &&
        !Reditori.equals("")) {
        env.Reditor = Reditori;
      }
    }

    Element RtabSize = (Element) e.getElementsByTagName("RtabSize").item(0);
    if (ok(b, RtabSize)) {
      String RtabSizev = getValueOf(RtabSize);
      if (RtabSizev != null &&
        !RtabSizev.equals("")) {
        env.tabSize = Integer.parseInt(RtabSizev);
      }
    }

    Element RtabNum = (Element) e.getElementsByTagName("RtabNum").item(0);
    if (ok(b, RtabNum)) {
      String RtabNumv = getValueOf(RtabNum);
      if (RtabNumv != null &&
        !RtabNumv.equals("")) {
        env.tabNum = Integer.parseInt(RtabNumv);
      }
    }

    Element MinWarpWidth = (Element) e.getElementsByTagName("MinWarpWidth").item(0);
    if (ok(b, MinWarpWidth)) {
      String MinWarpWidthv = getValueOf(MinWarpWidth);
      if (MinWarpWidthv != null &&
        !MinWarpWidthv.equals("")) {
        env.minwarpwidth = Integer.parseInt(MinWarpWidthv);
      }
    }

    Element DendroRegionRatio = (Element) e.getElementsByTagName("DendroRegionRatio").item(0);
    if (ok(b, DendroRegionRatio)) {
      String DendroRegionRatiov = getValueOf(DendroRegionRatio);
      if (DendroRegionRatiov != null &&
        !DendroRegionRatiov.equals("")) {
        env.dendroRegionRatio = Double.parseDouble(DendroRegionRatiov);
      }
    }

    Element PlotRegionRatio = (Element) e.getElementsByTagName("PlotRegionRatio").item(0);
    if (ok(b, PlotRegionRatio)) {
      String PlotRegionRatiov = getValueOf(PlotRegionRatio);
      if (PlotRegionRatiov != null &&
        !PlotRegionRatiov.equals("")) {
        env.plotRegionRatio = Double.parseDouble(PlotRegionRatiov);
      }
    }

    Element MaxLints = (Element) e.getElementsByTagName("MaxLints").item(0);
    if (ok(b, MaxLints)) {
      String MaxLintsv = getValueOf(MaxLints);
      if (MaxLintsv != null &&
        !MaxLintsv.equals("")) {
        env.maxTotalNumberOfLints = Integer.parseInt(MaxLintsv);
      }
    }

    Element MaxID = (Element) e.getElementsByTagName("MaxID").item(0);
    if (ok(b, MaxID)) {
      String MaxIDv = getValueOf(MaxID);
      if (MaxIDv != null &&
        !MaxIDv.equals("")) {
        env.maxNumLabelsToShow = Integer.parseInt(MaxIDv);
      }
    }

    Element MaxLegend = (Element) e.getElementsByTagName("MaxLegend").item(0);
    if (ok(b, MaxLegend)) {
      String MaxLegendv = getValueOf(MaxLegend);
      if (MaxLegendv != null &&
        !MaxLegendv.equals("")) {
        env.maxColorLegend = Integer.parseInt(MaxLegendv);
      }
    }

    Element NA = (Element) e.getElementsByTagName("NA").item(0);
    if (ok(b, NA)) {
      String NAv = util.getValue(NA);
      if (NAv != null &&
        !NAv.equals("")) {
        // The raw text is split by util.getDoubleQuotedCell into the list of strings treated as
        // missing values.
        env.DefaultNAStrings = util.getDoubleQuotedCell(NAv);
      }
    }

    Element FrameLocation = (Element) e.getElementsByTagName("FrameLocation").item(0);
    if (ok(b, FrameLocation)) {
      String FrameLocationv = getValueOf(FrameLocation);
      if (FrameLocationv != null &&
        !FrameLocationv.equals("")) {
        // Same "x,y" format as BasicWinSize, but with no lower bound, so negative screen positions
        // are accepted.
        String[] flocation = FrameLocationv.split(",");
        int x = Integer.parseInt(flocation[0]);
        int y = Integer.parseInt(flocation[1]);
        env.frameLocation = new Point(x, y);
      }
    }

    Element ColorScheme = (Element) e.getElementsByTagName("ColorScheme").item(0);
    if (ok(b, ColorScheme)) {
      String ColorSchemeV = getValueOf(ColorScheme);
      if (ColorSchemeV != null &&
        !ColorSchemeV.equals("")) {
        env.colorSchemeName = ColorSchemeV;
      }
    }

    Element colorSaturation = (Element) e.getElementsByTagName("ColorSaturation").item(0);
    if (ok(b, colorSaturation)) {
      String colorSaturation_v = getValueOf(colorSaturation);
      if (colorSaturation_v != null &&
        !colorSaturation_v.equals("")) {
        env.colorSaturation = Integer.parseInt(colorSaturation_v);
      }
    }

    Element backgroundBrightness = (Element) e.getElementsByTagName("BackgroundBrightness").item(0);
    if (ok(b, backgroundBrightness)) {
      String backgroundBrightness_v = getValueOf(backgroundBrightness);
      if (backgroundBrightness_v != null &&
        !backgroundBrightness_v.equals("")) {
        env.bWhite = Integer.parseInt(backgroundBrightness_v);
      }
    }

    Element LibDir = (Element) e.getElementsByTagName("LibDir").item(0);
    if (ok(b, LibDir)) {
      String LibDirv = getValueOf(LibDir);
      if (LibDirv != null &&
        !LibDirv.equals("")) {
        // The path is made absolute against the process's current directory and used only if it
        // exists; otherwise the library location is left unchanged.
        String lurl = new File(LibDirv).getAbsolutePath();
        if (new File(lurl).exists())
          env.libraryURL = lurl;
      }
    }

    Element TextEditor = (Element) e.getElementsByTagName("TextEditor").item(0);
    if (ok(b, TextEditor)) {
      String TextEditorv = util.getValue(TextEditor);
      if (TextEditorv != null &&
        !TextEditorv.equals("")) {
        // The editor command is split into separate parts by util.DoubleQuotedCellArrayList, so
        // quoted parts can contain spaces.
        env.textEditorCmd = util.DoubleQuotedCellArrayList(TextEditorv);
      }
    }

    Element HtmlEditor = (Element) e.getElementsByTagName("HtmlEditor").item(0);
    if (ok(b, HtmlEditor)) {
      String HtmlEditorv = util.getValue(HtmlEditor);
      if (HtmlEditorv != null &&
        !HtmlEditorv.equals("")) {
        env.htmlEditorCmd = util.DoubleQuotedCellArrayList(HtmlEditorv);
      }
    }
    // err is still null here, because every error path returned earlier.
    return err;
  }

  /**
   * Shows the configuration dialog and blocks until it is closed. It returns true only after
   * Reset, and false for OK, Restart, closing the window, a missing document, or when the dialog
   * is already open.
   */
  boolean edit(File f, JMenuBar menubar, R rStarter) {
    if (Conf == null) return false;

    // Only one dialog at a time: a second call brings the open one to the front and returns.
    if (confDialog != null && confDialog.isVisible()) {
      confDialog.requestFocus();
      return false;
    }
    // Points the help system at the configuration page while the dialog is in use.
    env.helpFile = "Config.htm";

    // Fixed choices for the HtmlBrowser item; a stored name not in this list leaves the combo's
    // first entry selected.
    String[] browsers = {"Microsoft Edge", "Internet Explorer", "Safari", 
      "Opera", "FireFox", "Google Chrome"};

    NodeList list = Conf.getDocumentElement().getChildNodes();

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    // editors and defaults are indexed by the root's child position, text and comment nodes included, so
    // their slots stay null. write() walks the same NodeList and skips the same nodes. The root's
    // children must not change between building the dialog and writing, or values land on the
    // wrong items.
    Object[] editors = new Object[list.getLength()];

    JTextField[] defaults = new JTextField[list.getLength()];
    String ex = "";
    for (int i = 0; i < list.getLength(); i++) {
      Node n = list.item(i);
      if (n == null) continue;
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;

      JPanel panel1 = new JPanel(new BorderLayout());
      String imm = ((Element) n).getAttribute("Immediate");
      String name = ((Element) n).getTagName();
      String expl = ((Element) n).getAttribute("Explanation");
      String vtyp = ((Element) n).getAttribute("ValueType");

      // Explanation and ValueType attributes are looked up in the translation dictionary for the
      // label.
      JLabel jlabel = new JLabel(env.dict.get(expl) + " (" + env.dict.get(vtyp) + ") ");

      // Blue labels mark items that load(false) skips, which matches the dialog title's note that
      // they take effect next time.
      if (imm != null && imm.equals("No")) {
        jlabel.setForeground(Color.blue);
      }

      panel1.add(jlabel, BorderLayout.WEST);

      // NA shows an empty default box instead of its Default attribute.
      if (name.equals("NA")) {

        defaults[i] = new JTextField(ex);

      } else {
        defaults[i] = new JTextField(((Element) n).getAttribute("Default"));
      }
      defaults[i].setEditable(false);
      panel1.add(defaults[i], BorderLayout.EAST);

      String valStr = "";
      Node vn = n.getFirstChild();
      if (vn != null) {
        valStr = vn.getNodeValue();
      }

      String prop = n.getNodeName();

      // Every tag ending in Font gets a font chooser, preselected from the font env currently uses
      // for that tag rather than from the text in the file.
      if (prop.endsWith("Font")) {
        JComboBox combo = new JComboBox(env.fontNames);
        combo.setLightWeightPopupEnabled(false);
        combo.setSelectedItem(env.getFontName(prop));
        editors[i] = combo;
        panel1.add(combo, BorderLayout.CENTER);
      } else if (prop.equals("HtmlBrowser")) {
        JComboBox combo = new JComboBox(browsers);
        combo.setLightWeightPopupEnabled(false);
        combo.setSelectedItem(env.htmlBrowser);
        editors[i] = combo;
        panel1.add(combo, BorderLayout.CENTER);
      } else if (prop.equals("BaseLanguage")) {
        JComboBox combo = new JComboBox(env.langs.languageNames);
        combo.setEditable(false);
        combo.setLightWeightPopupEnabled(false);
        // An empty stored language leaves the combo on its first entry, and OK writes that entry
        // back.
        if (!valStr.equals("")) combo.setSelectedItem(valStr);
        editors[i] = combo;
        panel1.add(combo, BorderLayout.CENTER);
      } else {
        JTextField text = new JTextField();
        text.setText(valStr);
        // LibDir shows the resolved absolute library path, not the stored text. FrameLocation and
        // ColorScheme are read-only because save() overwrites them from the window position and
        // the current scheme.
        switch (prop) {
          case "LibDir" :
            text.setText(env.libraryURL); // absolute path
            break;
          case "FrameLocation" :
            text.setEditable(false);
            break;
          case "ColorScheme" :
            text.setEditable(false);
            break;
        }
        editors[i] = text;
        panel1.add(text, BorderLayout.CENTER);
      }

      panel.add(panel1);
    }

    // Top and left padding scale with env.expand: 4 pixels at 1.0, 6 at 1.515.
    panel.setBorder(BorderFactory.createEmptyBorder(
      (int) (4.0 * env.expand), (int) (4.0 * env.expand), 0, 0));

    String[] buttonTitles = {env.dict.get("OK"), env.dict.get("Restart TRAD"), env.dict.get("Reset")};

    JPanel panel1 = new JPanel();
    JButton button = new JButton(buttonTitles[0]);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        confDialog.setVisible(false);
        confFlag = 0;
      }
    });
    panel1.add(button);
    // Restart TRAD is offered only when rStarter has no running task.
    if (rStarter.rtask == null) {
      button = new JButton(buttonTitles[1]);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          confDialog.setVisible(false);
          confFlag = 1;
        }
      });
      panel1.add(button);
    }

    button = new JButton(buttonTitles[2]);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        confDialog.setVisible(false);
        confFlag = 2;
      }
    });
    panel1.add(button);

    String wstr = configFile + env.dict.get(": blue ones effective from the next invocation of TRAD");
    // While a task runs, the title also says so, since the Restart button is missing then.
    if (rStarter.rtask != null) {
      wstr = configFile + env.dict.get(":  R is running, blue ones effective from the next invocation of TRAD");
    }
    confDialog = new JDialog(env.frame);
    confDialog.setLayout(new BorderLayout());
    // Base size 500 by 370 scaled by env.expand, e.g. 757 by 560 at 1.515 after the int cast.
    confDialog.setSize((int) (500 * env.expand), (int) (370 * env.expand));
    if (env.isWindows()) confDialog.setIconImage(images.TRAD);

    Point window1Location = env.frame.getLocationOnScreen();

    confDialog.setLocation(new Point(window1Location.x + menubar.getLocation().x,
      window1Location.y + env.topPanel.getHeight()));
    confDialog.setTitle(wstr);
    confDialog.add(new JScrollPane(panel), BorderLayout.CENTER);
    confDialog.add(panel1, BorderLayout.SOUTH);
    confDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    confDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    // Reset before showing so that closing by the window button, which only hides the dialog,
    // leaves -1 and nothing is written.
    confFlag = -1;
    confDialog.setVisible(true);
		// Runs after the modal setVisible(true) returns, once a button has set confFlag and hidden
		// the dialog.
		switch(confFlag) {
		case 0:
      write(list, editors);
			break;
		case 1:
      write(list, editors);
			new TRADClose(env).restartTRAD(); 
			break;
		case 2:
			reset();
			// Reset discards the edits: the template file replaces the config file and nothing
			// from the editors is written.
			return true;	
		}
    return false;
  }

  /**
   * Copies each editor's value into the text of the matching element, then saves to disk and
   * reloads with load(false), so only items not marked Immediate="No" change env now.
   */
  private void write(NodeList list, Object[] editors) {
    for (int i = 0; i < list.getLength(); i++) {
      Node n = list.item(i);
      if (n == null) continue;
      if (n.getNodeType() != Node.ELEMENT_NODE) continue; // comment etc

      String val = "";
      // Any editor that is not a text field was built as a combo box in edit.
      if (editors[i] instanceof JTextField) {
        val = ((JTextField) editors[i]).getText();
      } else { // JComboBox
        val = (String) ((JComboBox) editors[i]).getSelectedItem();
      }

      // An element with no child gets a new text node; otherwise its first child, normally the
      // text node, is overwritten.
      if (n.getFirstChild() == null) {
        n.appendChild(Conf.createTextNode(val));
      } else {
        n.getFirstChild().setNodeValue(val);
      }

    }
    // Saving first is needed because load re-reads configFile from disk rather than using the
    // edited document in memory.
    save();
    load(false); // effective immediately
  }

  /**
   * Replaces the user's config file with the template from the install's conf directory, then
   * reloads it. A copy failure is shown in a dialog and printed, and the old file is reloaded
   * unchanged.
   */
  private void reset() {
    File newfile = new File(env.getTRADhome() + File.separator + "conf" + File.separator + "conf.TRAD");
    File oldfile = new File(configFile);
    try {
      java.nio.file.Files.copy(newfile.toPath(), oldfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(env.frame,
        env.dict.get("Copy Error") + ":" + newfile.getAbsolutePath() + " " + oldfile.getAbsolutePath(),
        env.dict.get("Error"),
        JOptionPane.ERROR_MESSAGE);
      ex.printStackTrace(System.err);
    }
    load(false); // effective immediately
  }
	public void save(){
		save(configFile);
	}
  /**
   * Refreshes FrameLocation, ColorScheme, ColorSaturation and BackgroundBrightness from the
   * current state before writing, so these four always reflect the running program, not what the
   * dialog showed.
   */
  public void save(String path) { // Save onto disk
    if (Conf == null) return;

    Point location = env.frame.getLocation();
    int x = (int) location.getX();
    int y = (int) location.getY();
    // A frame at (120, 40) is stored as "120,40", the format load parses back.
    String loc = String.valueOf(x)+","+String.valueOf(y);
        modifyItem(Conf, "FrameLocation", "Location of TAD window", "String", loc);
    modifyItem(Conf, "ColorScheme", "Color Scheme", "String", env.colorSchemeName);
        // The longer form is used so that, if the item is missing, it is created with Default
        // "100" and ValueType Integer; for an existing item only the value changes.
        modifyItem(Conf, "ColorSaturation", "100", "Color Saturation", null, "Integer", String.valueOf(env.colorSaturation));
        modifyItem(Conf, "BackgroundBrightness", "100", "Background Brightness", null, "Integer", String.valueOf(env.bWhite));
	
   		util.writeDocument(Conf, path, false);
  }

  /**
   * Writes a copy of the configuration to ppath with WorkDir set to the current env.WorkDir, then
   * puts the original WorkDir value back in memory, so the main config file and Conf keep the old
   * directory.
   */
  public void workDir(String ppath, String ioffice) {
    if (Conf == null) return;
    Element ch;

    ch = (Element) Conf.getDocumentElement().getElementsByTagName("WorkDir").item(0);
    String orig = env.util.getValue(ch);
    modifyItem(Conf, "WorkDir", "Working Directory", "String", env.WorkDir);
    util.writeDocument(Conf, ppath, false);
    modifyItem(Conf, "WorkDir", "Working Directory", "String", orig); // back to original
  }

  public void modifyItem(Document Conf, String vname, String explanation,
    String vtype, String value) {
    modifyItem(Conf, vname, null, explanation, null, vtype, value);
  }

  /**
   * Sets the text of the first element named vname anywhere under the root, creating it at the end
   * of the root when missing. Default, Explanation, Immediate and ValueType are set only on
   * creation, so later calls never change the attributes of an existing item.
   */
  public void modifyItem(Document Conf, String vname, String vdefault, String explanation,
    String vimm, String vtype, String value) {
    Element cf0 = Conf.getDocumentElement();
    Element elem = (Element) cf0.getElementsByTagName(vname).item(0);
    // The empty text node is added so that the new element has a first child whose value is set
    // below.
    if (elem == null) { // new item
      elem = Conf.createElement(vname);
      cf0.appendChild(elem);
      elem.appendChild(Conf.createTextNode(""));
      if (vdefault != null)
        elem.setAttribute("Default", vdefault);

      elem.setAttribute("Explanation", explanation);
      if (vimm != null)
        elem.setAttribute("Immediate", vimm);

      elem.setAttribute("ValueType", vtype);
    }

    // A present element may have no children, e.g. an empty tag in the file, so a text node is
    // added then.
    if (elem.getFirstChild() == null) {
      elem.appendChild(Conf.createTextNode(value));
    } else {
      elem.getFirstChild().setNodeValue(value);
    }
  }

  /**
   * Chooses the config file and working directory, makes sure the needed files exist, and loads
   * the configuration with b true. It returns null on success or an error message.
   */
  String init(String WorkDir) {
    String wd = null;
    if (WorkDir != null) {
      File wdf = new File(WorkDir);
      if (!wdf.exists()) {
        // The defaults are set up through the null branch, and the message for the bad path is
        // returned instead of that result.
        init(null); // the start goes on with the defaults after the warning
        return wdf.getAbsolutePath() + " does not exist";
      }
      // The working directory is always the parent of the given path: /data/proj/a.csv gives
      // /data/proj, and a directory /data/proj gives /data.
      File x = wdf.getAbsoluteFile().getParentFile();
      wd = x.toString();
      oldConfigFile = configFile;

      // A path ending in .TRAD is used as the config file itself; any other path uses conf.TRAD in
      // the parent, e.g. /data/proj/conf.TRAD.
      if (wdf.getName().endsWith(".TRAD")) {
        configFile = wdf.getAbsolutePath();
      } else {
        configFile = x.getAbsolutePath() + File.separator + "conf.TRAD";
      }
    } else {
      // With no path, both the config file and the working directory are in env.Home.
      oldConfigFile = configFile;
      configFile = env.Home + File.separator + "conf.TRAD";
      wd = env.Home;
    }

    // Must run before load, because it copies the template config into place when configFile does
    // not exist yet.
    setupDir(wd);
    String err = load(true);
    if (err != null) return err;
    // Run again because load(true) may have replaced env.WorkDir with the stored WorkDir.
    setDirectories();
    return null;
  }

  /**
   * Prepares the files the program needs: chooser directories, the config file, the history file
   * and the user library. Each missing item is copied from the install directory, and a failed
   * copy is reported but start-up goes on.
   */
  void setupDir(String wd) {

    setDirectories();
    File oldfile = new File(env.getTRADhome() + File.separator + "conf" + File.separator + "conf.TRAD");
    File newfile = null;

    // Copy without REPLACE_EXISTING, and only when the file is absent, so an existing user config
    // is never overwritten here.
    newfile = new File(configFile);
    if (!newfile.exists()) {
      try {
        java.nio.file.Files.copy(oldfile.toPath(), newfile.toPath());
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(env.frame,
          env.dict.get("Copy Error") + ":" + oldfile.getAbsolutePath() + " " + newfile.getAbsolutePath(),
          env.dict.get("Error"),
          JOptionPane.ERROR_MESSAGE);
        ex.printStackTrace(System.err);
      }
    }
    // copy .TRADhistory file from  files/conf directory to working directory. 

    createHistoryFile(env.historyFile); // if does not exist, create one by copying from conf

    // Without a LibDir, the library defaults to DandDlibrary under env.HOME.
    if (env.libraryURL == null) {
      env.libraryURL = env.HOME + File.separator + "DandDlibrary";
    }
    // A missing library directory is filled by copying the install's DandDlibrary; failures are
    // only printed.
    newfile = new File(env.libraryURL);
    if (!newfile.exists()) {
      try {
        util.copyTransfer(env.getTRADhome() +
          File.separator + "DandDlibrary", env.libraryURL);
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
    }
  }

  /**
   * Derives the file chooser start directories and the history file path from env.WorkDir and
   * env.libraryURL, so it must run again whenever either changes.
   */
  void setDirectories() {
    env.filechooserDirForOpen = new File(env.WorkDir);
    env.filechooserDirForSaveDandD = new File(env.libraryURL + File.separator + "Private");
    env.filechooserDirForSaveCSV = new File(env.WorkDir);
    env.filechooserDirForImg = new File(env.WorkDir);
    env.historyFile = env.WorkDir + File.separator + ".TRADhistory";
  }

  /**
   * The target is env.historyFile as set by setDirectories, and the template is conf/.TRADhistory
   * in the install directory.
   */
  void createHistoryFile(String f) { // if does not exist, create a  new one
    File oldfile, newfile;
    oldfile = new File(env.getTRADhome() + File.separator + "conf" + File.separator + ".TRADhistory");
    newfile = new File(env.historyFile);
    if (!newfile.exists()) {
      try {
        util.copyFile(oldfile, newfile);
      } catch (Exception e2) {
        JOptionPane.showMessageDialog(env.frame,
          env.dict.get("Copy Error") + ":" + oldfile.getAbsolutePath() + " " + newfile.getAbsolutePath(),
          env.dict.get("Error"),
          JOptionPane.ERROR_MESSAGE);
        e2.printStackTrace(System.err);
      }
    }
  }

  /**
   * Decides whether load applies an element. The element must exist and have content; at start-up
   * (load true) that is enough, otherwise Immediate must not be "No". E.g. Immediate="No" with
   * load false gives false.
   */
  boolean ok(boolean load, Element v) {
    if (v != null && v.getFirstChild() != null) {
      String v1 = v.getAttribute("Immediate");
      // The non-short-circuit | gives the same result as || here, since both sides are plain
      // booleans.
      return load | (v1 == null || !v1.equals("No"));
    }
    return false;
  }

  /**
   * Returns null for a missing element, "" for an element with no child, and otherwise the trimmed
   * text of its first child.
   */
  String getValueOf(Element v) {
    if (v == null) {
      return null;
    } else if (v.getFirstChild() == null) {
      return "";
    } else {
      return v.getFirstChild().getNodeValue().trim();
    }
  }
 
}
