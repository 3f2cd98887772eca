/*
 * Builds and runs the desktop application's main window: a borderless Swing frame stacked as a top
 * toolbar panel, an overlaid plot area and a one-line status bar. It turns a chosen file into
 * relations held in a DOM document. Flat files (Excel, csv, tsv, txt) go through encoding
 * detection, delimiter or sheet dialogs and ProcessTbl. A .dad instance is handed to
 * dandDinstance. Each long job runs as a worker thread started through a *TaskStart method. That
 * method refuses while currentTask is set or stopButton is non-zero, and the job brackets its work
 * with reload2stop and stop2reload. A MonitorTask thread polls killRequest and copies the shared
 * progress field into the progress bar. The accessors walk rel, parallel coordinate, visual
 * analogue, textile plot and plot region, and return null at the first missing link.
 */
package TAD;

import R.RInteractive;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.FontUIResource;

import org.apache.poi.ss.usermodel.Workbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/* ========================================================================================
 
  Tools for Relational Analytics of DandD (TRAD)

  Layout

      TopPanel
        JPanel history
    
        JPanel workDir
    
      JPanel plotPanel
        VisualOperation visualOperation=new VisualOperation(this)    
        TxpPanel txpPanel=new TxpPanel(this)
    
      JPanel bottomPanel 


 ========================================================================================= */

public class TRAD{
  static final String Version="TRAD20240326";         //   version

  public String DTD     =  "DandD_3.1.13.dtd";        //   DTD of DandD specification    
  /**
   * Read from the "debug" system property in the constructor. Levels above 0, 2 and 3 switch on
   * more and more console tracing in the methods below.
   */
  public int debug      =  0;                         //   debug level
  boolean  debugTasks   =  false;                     //   debug level in Tasks
  /**
   * When true, System.gc() is also called after the window is filled and after each flat file
   * load. MonitorTask calls it on idle cycles whatever this flag says.
   */
  public boolean explicitGC  =  false;                //   Indicate explicit call to "System.gc()"
  
  // Directories and files
  public static String TRADhome;                                    //   ./TRAD
  /**
   * Left at the plain user home, while Home below gets "Documents" appended on Windows during
   * construction.
   */
  public static String HOME = System.getProperty("user.home");      //   ~
  /**
   * Static and adjusted in the constructor body. TRADerrorDefault is an instance field initialised
   * before that body runs, so on a first start the default error file sits directly in the user
   * home even on Windows.
   */
  public static String Home = System.getProperty("user.home");      //   default HOME dir
  public String libraryURL;                                               //   URL of R library
  public String WorkDir;                                            //   Work dir of this DandD instance
  /**
   * Static and null until configuration sets it. loadHistory builds a File from it, so it must
   * hold a path before fillMainFrame runs.
   */
  public static String historyFile=null;                            //   history file of input URLs
  String TRADerrorDefault    = Home + File.separator +".TRADerror";
  /**
   * Can be replaced by the configuration. The constructor switches output to it only when not
   * interactive, and only if nothing was written to the default file yet.
   */
  String TRADerror           = TRADerrorDefault;    //   File to write error message
    
  // preferences of Layout
  public double expand                  = 1.01;                           //   Expansion ratio
  /**
   * When false, makeMainFrame sets sun.java2d.uiScale to 1.0 just before the first frame is
   * created, so Java2D does not scale the window by the OS factor.
   */
  public boolean OSscale                = true;                           //   When scale of window is determined by OS
  public int maxlines                   = 50;                             //   max lines in a TextArea
  public int maxlinesDt                 = 100000;                         //   TextArea(DandD)
  public long RbackupPeriod             = 120*1000;                       //   Period of backup of R history
  /**
   * Preference value kept with the other layout settings; nothing in this class reads it.
   */
  public int NumLevelsPref              = 100;                             //   number of levels of VisualAnalogue   
  public int maxNumLabelsToShow         = 10000;                           //   max number of labels to show
  public int maxLabelLength             = 7;                              //   max length of label to show
  public int maxTotalNumberOfLints      = 200000;                         //   Max number of lints
  public int  minwarpwidth              = 20;                             //   min width of warp
  public double dendroRegionRatio       = 0.10;                           //   ratio of dendrogram region
  public double plotRegionRatio         = 0.85;                            //   ratio of plot region
  /**
   * Handed to each new InputSpecification in ProcessTbl as the strings to treat as missing; the
   * list includes the empty string.
   */
  public String[] DefaultNAStringsDefault    = {"NA", "n/a", "NaN", "Inf", "-Inf", "", "･", "・", "…", "-"};   //   Default key words representing NA
  /**
   * Starts as the very same array object as the default list, so element changes show through both
   * names until the configuration assigns a new array.
   */
  public String[] DefaultNAStrings           = DefaultNAStringsDefault;     //   Default key words representing NA
  public ArrayList<String> textEditorCmd     = null;                        //   text editor
  public ArrayList<String> htmlEditorCmd     = null;                        //   html editor
  public double scrollableHeight             =0.5;                          //   height ratio of scrollable region 
  public boolean warpLabelOnTop              = false;                       //   bottom label
  public int RScrollBufferSize               = 1000000;                     //   JTextArea buffer size of rlogPanel 
  public int rfontsize                       = 12;                          //   Font size of R font in the workSpace
  public int rlogsize                        = 200;                         //   Number of R log lines 
  public boolean RautoLoad                   = true;                        //   Auto load of R 
  public String Reditor                      = "internal";                  //   text editor for R function view
  public int tabSize                         = 2;                           //   Tab length
  public int tabNum                          = 20;                          //   Number of panels
  public int maxColorLegend                  = 1000;                        //   Number of Colors in a color legend
  public String colorSchemeName              ="blue - red";                 //   Color scheme 
  public int colorSaturation                 =  100;                        //   Number of color saturation
  public int bWhite                          = 100;                         //   Number of white in b in Lab color space
  public String menuFontName                 = "";                          //   font                       
  public String htmlBrowser                  = "";                          //   html browser
  public static String helpFiles             = "";                           //   external help html files
  public static String defaultHelpFiles      = "https://help.example/TRAD/TRAD20240326/help/"; //   default external help html files

  /**
   * Lets code that is passed this instance, or a nested task, reach the application object through
   * one field, e.g. env.currentRelationId in ShowRelationTask.
   */
  public TRAD env = this;                          //   Myself

  //------------------------------------------------------------------------------

  public Images images;                               //   Class for image processing etc.
  public Utility util;                                //   Class for misc. tools
  public TimeUtility timeUtil;                        //   Class for time utility 
  public TextFile txtFile;                            //   Class for text file analysis

  public Dictionary dict;                             //   dictionary
  public RInteractive rInteractive=null;              //   interactive R session
  public Id    docEId;                                //   Class for id-element DOM storage

  public TableData td;                                //   Class for table object of this instance
  public InputSpecification iSpec;                    //   Class for specification of this instance
  public Languages langs;                             //   class for language object of this instance
  public DandDEditor danddEd;                         //   class for dandd editor
  public Document doc=null;                           //   DOM document of DandD specification of this instance

  public Relation rel;                              //   Class for relation object of this instance
  public DataTableText dataTableText;               //   Class for DataTable dialog frame  
  public Conf conf;                                 //   Configuration
  public Locale locale;                             //   Locale

  DataTables dataTables;                      //   Class for DataTables
  DandDinstance dandDinstance;                      //   Class for DandDinstance
  EditDataVectors editDataVectors;                  //   Diag to edit DataVectors
  TextilePlotOptions txpOptions;                      //   class for options to make a new relation
  public TxpPanel txpPanel=null;                      //   class for TxpPanel

  public VisualOperation visualOperation;             //   Class for visual operation

  public Help help;                                 //   Help frame        

  Excel excel=null; 
  /**
   * Holds the Apache POI workbook only while file2Show processes an Excel file; it is set back to
   * null after the sheets are handled or when the flat file task is stopped.
   */
  private Workbook wb=null;                           //   Excel workbook being loaded

  public String helpFile="TAD_Window.htm";

  //------------------------------------------------------------------------------

  public JFrame frame;              //   Big frame
  private GraphicsDevice device;

  public TopPanel topPanel=null;    //   TopPanel
  JPanel bottomPanel   = null;      //   Bottom panel of this Relation    

  MyProgressBar progressBar;        //   Progress bar

  public boolean windows;
  public boolean mac;
    
  /**
   * Set by main from the first command-line argument. A name ending in ".TRAD" is passed to
   * conf.init as the configuration; any other name is put into the input history after the frame
   * is built.
   */
  private static String initialfile=null;  //   File given in the command line
  /**
   * Filled with the localised "Yes" and "No" once the dictionary's language code has been set in
   * the constructor.
   */
  public Object[] options=new Object [2];       //   Alternative of JOptionPane

  JDialog dg0=null,dg1=null,dg2=null;

  /**
   * Parallel to relationShortNames and relationLongNames: all three are rebuilt by updateRelations
   * in the order given by orderOfRelations, and entry i of each describes the same relation.
   */
  public String[] relations;            //   Ids(Relation) of current instance
  /**
   * Entry i holds the DOM index, among the document's Relation elements, of the i-th relation in
   * display order, e.g. [2,0,1] shows the third element first.
   */
  int [] orderOfRelations;              //   Order of relations in a TargetObject   
  public String [] relationShortNames;  //   ShortNames
  String [] relationLongNames;          //   LongNames

  /**
   * Set to ToolBar.WEFT in initialFontAndSizeSet and selected again each time showRelation
   * rebuilds a relation.
   */
  public int DefaultTool=-1;                //   Default tool

  /**
   * Derived in file2Show from the loaded file, e.g. "data/sales.csv" becomes "data/sales.dad". A
   * name without an extension gets ".dad" appended with no directory. When a .dad is reloaded, its
   * own path is used.
   */
  public String DandDSaveFile="";    //   target file name when a dad is saved

  public double epsilon=3;           //   margin in time differece, in seconds
  /**
   * Values per record for the "str" reading mode. It is asked for in file2Show and kept across
   * loads.
   */
  public int cNum    =1;             //   number of values of str file
  public int initialplotLevel=TextilePlotOptions.FULLPLOT;     //   default plot level
  public String currentRelationId=null;  //   Current Relation's Id

  /**
   * Set back to true by refresh and by each successful ProcessTbl, so the weft colours are worked
   * out again.
   */
  public boolean relationChange=true;    //   false: recalculation of weftcolor is not necessary
  /**
   * Set by setRelations whenever it runs with loaded=false. While it is true, reload and
   * ProcessTbl offer to save the current instance before replacing it.
   */
  public boolean docChange=false;        //   true: doc has been changed, false:doc has not been changed

  //   File related
  public String encoding=null;
  boolean drop=false;   //   set when a file is dropped on the frame
  private long urlLastTime=0;   //   time stamp in milliseconds
  /**
   * Applied with the reshow and dismiss delays to Swing's shared ToolTipManager in fillMainFrame,
   * so they affect every tooltip in the process.
   */
  public int ttInitDelay=500;         // delay of tooltip appearance (msec)
  public int ttReshowDelay=500; 
  public int ttDismissDelay=1300;    //  msec 

  //-------------------------  Objects for row object loading

  public String[] SheetNames; 
  /**
   * Reset to null at the start of each file2Show.
   */
  public int[] SheetNumLines;             //   Number of lines of a sheet. Initial value: null
  public String InstanceTitle="";
  /**
   * False makes the next ProcessTbl build a fresh document; true makes it append blocks to the
   * existing doc. file2Show clears it at the start, the Excel loop turns it on after the first
   * sheet is stored, and it is set true when a load finishes.
   */
  public boolean add=false;
  /**
   * Cleared at the start of each file2Show. When it is true at the Excel step, all selected sheets
   * are read as one table instead of one relation per sheet.
   */
  public boolean Union=false;

  //-------------------------  objects related to file loading and analysis

  private String FileType="";       //   "excel", "csv", "txt" or "str"
  private BufferedReader br;

  //-------------------------  multiThread
 
  public Thread currentTask=null;          //   Reference to current task(thread) such as showFile, showRelation, 
                                        //   stop:       currentTask.stop()
  
  public int progress=0;                //   progress : 0-100, 0 : not used.  
  /**
   * Polled by MonitorTask, which resets it and calls stopCurrentTask when a task is running.
   */
  public boolean killRequest = false;   //   [Stop/Reload] -> [Stop] makes kill request
  /**
   * 0 means the reload icon is shown and a new task may start. 1 means the stop icon is shown for
   * a running task. reload_stop also handles 2 by only restoring the reload icon.
   */
  int stopButton=0;
  boolean saving=false;
  /**
   * Recomputed by MonitorTask on each cycle: true while the save menu popup, the snip popup or a
   * save is active.
   */
  public boolean stopMotion=false;      //   stop caluculation of time lag etc. while a menu is shown.
  public boolean closing=false;          // True during the applcation is closing
  
  FlatFileTask ftask=null;                                 //   Flat File task
  private DandDinstanceTask dtask=null;                                //   Dand Document task
  private createTextilePlotTask tpTask=null;                         //   Create TextilePlot task
  private VisualAnalogueTask vtask=null;                          //   Create VisualAnalogue
  private ShowRelationTask showRelationTask=null;                                       //   Show Relation
  TxpPanelTask txpPanelTask = null;
  private PlotRegionRepaintTask plotRegionRepaintTask;

  private String[] targetObjects;   //    target objects
  private String[] title;           //    title for each language
  /**
   * Lines of the history file read by loadHistory, or a single " " entry when the file holds at
   * most one byte.
   */
  String[] comboString;             //    Historical bookmark
  private String[] variables;             //   Variables for edit screen
  private int choosenVariable;        //   selected variable in edit screen

  public double snipScaling=1;

  public Path tmpDir;     //   temporary file directory

  //--------------------------  Magnifier stuff
  
  ArrayList<String[]> brLines;
  int magnifierSize   = 300;           //   square 
  int minMagnifierSize= 100;           //   samllest size
  int maxMagnifierSize= 500;           //   largest size

  //--------------------------  Toolkit
  
  boolean interactive=true;

  /**
   * All built in initialFontAndSizeSet from the menu font name and effectiveFontSize; fixedFont
   * uses the R font name.
   */
  public Font menuFont,menuPlainFont,buttonFont,buttonFont2,italicButtonFont,fixedFont;        
  public int basicFontSize               = 10;
  /**
   * Recomputed in initialFontAndSizeSet with a floor of 6 points, after the configuration may have
   * changed expand.
   */
  public int effectiveFontSize           = (int)(basicFontSize*expand);
  /**
   * Rounded down to an even size: rfontsize 12 with expand 1.01 gives 12*1.01/2 = 6.06, so 6, then
   * 12; a size of 13 gives 6.565, so 6, then 12 as well.
   */
  public int effectiveRFontSize          = (int)(rfontsize*expand/2.0)*2;
  public String [] fontNames;  

  public String titleRegionFontName=""; 
  public String warpLabelRegionFontName="";
  public String weftLayerFontName=""; 
  public String warpLayerFontName="";
  public String rFontName="";
  public Color bgcolor2          = new Color(240,248,255);
  public Color bgcolor           = new Color(225,225,250);   // lavender
  public Color fgcolor           = Color.blue;
  /**
   * Refers to the same Color object as bgcolor at start, so the status bar borders match the
   * background.
   */
  public Color bordercolor       = bgcolor;
  public Color silvercolor       = new Color(192,192,192); // silver
  public Color blue2             = new Color(0,175,204);
  public Color blue3             = new Color(0,255,255);

  public Dimension RframeSize     = new Dimension(930, 610); 
  public Dimension RhistorySize   = new Dimension (235, 400);
  public Dimension RobjectSize    = new Dimension (235, 425);
  public Dimension ReditorSize    = new Dimension (720, 500);
  public Dimension frameSize           = new Dimension(1240, 762);
  /**
   * Computed once from the field value of expand when the object is created; a later change of
   * expand by the configuration does not update it here.
   */
  public int topPanelHeight         = (int)(110 * expand);
  public int bottomPanelHeight      = (int)(30 * expand);
  public Dimension minimumSizeMainFrame;
  public Point frameLocation                 = new Point(0,0);
  public Dimension normaliseCheckPanelSize = new Dimension(450,120);
  public Dimension missingCheckPanelSize = new Dimension(450,120);
  public Dimension InputDialogSize= new Dimension(200,350);
  public Dimension InputDialogSize2=new Dimension(240,150); 
  private Dimension normalisePanelSize = new Dimension(600, 200);
  /**
   * Preferred size of the status bar's URL panel; initialFontAndSizeSet passes it through
   * util.expandDim once more.
   */
  private Dimension leftLabelSize = new Dimension(100, (int)(14 * expand));

  public Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
  public Cursor normalCursor    = new Cursor(Cursor.DEFAULT_CURSOR);

  public String Rprofile    = "";     //   R profile
  public String HomeR       = "";     //   R home directory

  private KeyEvent ke=null;

  /**
   * Updated in file2Show to the parent directory of each local file that is opened.
   */
  File filechooserDirForOpen;           //   last visited directory for loading
  File filechooserDirForSaveDandD;      //   last visited directory for saveing   
  File filechooserDirForImg;            //   last visited directory for saving image
  File filechooserDirForSaveCSV;        //   last visited directory for saving CSV 

  boolean titleBlink=true;
  public static String TRADicons;       //   directory of icons
  public ResizeMoveMouseAdapter resizeMoveMouseAdapter;

  //------------------------------------------------------------------------------
  //   accessors

  public JFrame getFrame(){   
    return this.frame; 
  }

  public DandDinstance getDandDInstance(){          
    return  dandDinstance;
  }

  public MyProgressBar getProgressBar(){ 
    return this.progressBar; 
  }

  public TxpPanel getTxpPanel(){ 
    return this.txpPanel; 
  }

  public VisualOperation getVisualOperation(){ 
    return this.visualOperation; 
  }

  public TextilePlotOptions getTextilePlotOptions(){
    return this.txpOptions;
  }

  public String getHelpDir(){   
    return helpFiles;   
  } 

  /**
   * Returns null whenever no relation id is current, even if an older rel object is still held.
   */
  public Relation getRelation(){    
    if(currentRelationId==null){
      return null;
    }else{
      return rel;
    }
  }

  /**
   * Also returns null for a relation with zero main vectors, so callers only need one null check.
   */
  public DataVector[] getMainVectors(){  
    if(rel==null || rel.getNumberOfMainVectors()==0){
      return null;
    }else{
      return rel.getMainVectors();
    }
  }

  public DataVector getMainVector(int columnNo){
    if(rel==null || rel.getNumberOfMainVectors()==0){
      return null;
    }else{
      return rel.getMainVector(columnNo);
    }
  }

  /**
   * Picks the coordinate that matches the current plot mode in txpOptions; a relation can
   * therefore carry one per mode.
   */
  public ParallelCoordinate getParallelCoordinate(){
    if(rel==null || rel.getNumberOfMainVectors()==0){
      if(debug>0)System.out.println("rel is null");
      return null;
    }else{      
      return rel.getParallelCoordinate(txpOptions.plotMode);
    }
  }

  /**
   * Only the first visual analogue of the parallel coordinate is used throughout this class.
   */
  public VisualAnalogue getVisualAnalogue(){   
    if(getParallelCoordinate()==null){
      if(debug>0)System.out.println("pa is null");
      return null;
    }else{
      return getParallelCoordinate().getVisualAnalogue(0);         
    }
  }

  public WeftColoring getWeftColoring(){
    if(getVisualAnalogue()==null){
      return null;
    }else{
      return getVisualAnalogue().weftColoring;         
    }
  }  

  public TextilePlot getTextilePlot(){
    if(getVisualAnalogue()==null){
      if(debug>0)System.out.println("va is null");
      return null;
    }else{
      return getVisualAnalogue().getTextilePlot(0);         
    }
  }

  public PlotRegion getPlotRegion(){
    TextilePlot tp=getTextilePlot();
    if(tp==null){
      return null;
    }else{
      return tp.getPlotRegion();  
    }
  }
  
  public InputSpecification2 getInputSpec2(){                 
    if(td!=null){
      return td.inputSpec2;
    }else{
      return null;
    }
  }  

  /**
   * Worked out once and cached in the static field. Under a packaged launcher the
   * jpackage.app-path property points at the executable, and two parents up plus "app" is used,
   * e.g. /opt/x/bin/x gives /opt/x/app. Otherwise the working directory is used.
   */
  public String getTRADhome(){ // TRAD.getTRADhome()
    if(TRADhome!=null){
      return TRADhome;
    }else{
      String app=System.getProperty("jpackage.app-path");
      if(app!=null){
        TRADhome =new File(app).getParentFile().getParentFile().toString()+File.separator+"app";
      }else{
        TRADhome=System.getProperty("user.dir");
      }
      return TRADhome;
    }
  }
  
  public String getTRADicons(){
    // Ends with a separator, so callers can append an icon file name directly.
    if(TRADicons==null ) {TRADicons=getTRADhome()+File.separator+"icons"+File.separator;}
    return TRADicons;
  }
  
  /**
   * Maps a font role key to the name stored for that role; an unknown key yields "".
   */
  public String getFontName(String fontType){
    if(fontType.equals("BasicFont")){
      return getMenuFontName();
    }else if(fontType.equals("TitleFont")){
      return getTitleRegionFontName();
    }else if(fontType.equals("TargetFont")){
      return getWeftLayerFontName();
    }else if(fontType.equals("RangeFont")){
      return getWarpLayerFontName();
    }else if(fontType.equals("LabelFont")){
      return getWarpLabelRegionFontName();
    }else if(fontType.equals("RFont")){
      return getRFontName();
    }else{
      return "";
    }    
  }

  public String getRFontName(){ 
    // An empty setting falls back to the bundled monospace font whose name initialFontAndSizeSet
    // puts first in fontNames.
    if(rFontName.equals("")){
      return "Noto Sans Mono CJK JP Regular";
    }else{
      return rFontName;
    }
  }
  
  public String getDefaultFontName(){                
    // On Windows a specific UI font is preferred when it is among fontNames, otherwise the logical
    // SansSerif font is used. fontNames is filled in initialFontAndSizeSet, so before that call
    // the check always fails.
    if(isWindows()){
      if(isFontAvailable("Meiryo UI")){
        return "Meiryo UI";
      }else{
        return "SansSerif";
      }
    }else{   //   Mac and Linux 
      return "SansSerif";  
    }
  }
  
  public String getMenuFontName(){
    // This getter and the four like it below treat both null and "" as unset and fall back to
    // getDefaultFontName.
    if(menuFontName==null || menuFontName.equals("")){
      return getDefaultFontName();
    }else{
      return menuFontName;
    }
  }
  
  public String getWarpLayerFontName(){
    if(warpLayerFontName==null || warpLayerFontName.equals("")){
      return getDefaultFontName();
    }else{
      return warpLayerFontName;
    }
  }

  public String getWeftLayerFontName(){
    if(weftLayerFontName==null || weftLayerFontName.equals("")){
      return getDefaultFontName();
    }else{
      return weftLayerFontName;
    }
  }    

  public String getWarpLabelRegionFontName(){
    if(warpLabelRegionFontName==null || warpLabelRegionFontName.equals("")){
      return getDefaultFontName();
    }else{
      return warpLabelRegionFontName;
    }
  } 

  public String getTitleRegionFontName(){
    if(titleRegionFontName==null || titleRegionFontName.equals("")){
      return getDefaultFontName();
    }else{
      return titleRegionFontName;
    }
  } 

  public int getChoosenVariable(){ 
    return this.choosenVariable; 
  }

  /**
   * The relation's IDvec attribute is split by util.split into vector ids and the relation's ID
   * index picks one, e.g. index 1 of "v1 v2" gives v2. That element's LongName holds one text id
   * per language; the current language number selects one, and its node value is trimmed. Returns
   * null with no relation or an empty IDvec.
   */
  public String getIDLongName(){   
    if(  getRelation()==null                        ) {return null;}
    String unit=getRelation().getAttribute("IDvec");    
    if( unit==null || unit.equals("") )            {return null;}    
    String[] w=util.split(unit);
      
    Element element = docEId.getElement(w[getRelation().getIDindex()]);
    String[] w2=util.split(element.getAttribute("LongName"));
    String longName=w2[getLanguageNumber()];
    return util.trim(docEId.getNodeValue(longName));
  } 

  /**
   * Same lookup as getIDLongName, but ShortName is returned as stored, without language selection
   * or node lookup.
   */
  public String getIDShortName(){   
    if(  getRelation()==null                        ) {return null;}
    String unit=getRelation().getAttribute("IDvec");
    if( unit==null   || unit.equals(""))            {return null;}    
    String[] w = util.split(unit);
    Element element = docEId.getElement(w[getRelation().getIDindex()]);
    return element.getAttribute("ShortName");
  } 

  /**
   * Uses the current relation element; its LongName attribute lists one text id per language and
   * the current language's entry is resolved and trimmed.
   */
  public String getLongName(){ 
    Element element = docEId.getElement(currentRelationId);
    if(element==null) {return null;}
    String[] w     = util.split(element.getAttribute("LongName"));
    String   title = w[getLanguageNumber()];
    return util.trim(docEId.getNodeValue(title));
  }

  /**
   * Resolves every language entry of the current relation's LongName, in attribute order; null
   * when the current id has no element.
   */
  public String[] getLongNames(){ 
    Element element = docEId.getElement(currentRelationId);
    if(element==null) {return null;}
    String[] wx     =  util.split(element.getAttribute("LongName"));
    String[] re=new String[wx.length];
    for(int i=0;i<wx.length;i++){
      re[i]= util.trim(docEId.getNodeValue(wx[i]));
    }
    return re;
  }   

  public String getLanguageName(){
    return langs.getLanguageName();
  }

  public int getLanguageNumber(){
    return langs.getLanguageNumber();
  }

  public String[] getLanguages(){   
    return langs.getLanguages();
  }

  /**
   * TargetObject follows the same per-language id scheme as LongName.
   */
  public String getTargetObject(){
    Element element = docEId.getElement(currentRelationId);
    if(element==null) {return null;}
    String[] w=util.split(element.getAttribute("TargetObject"));
    return util.trim(docEId.getNodeValue(w[getLanguageNumber()]));
  }

  public String[] getTargetObjects(){
    Element element = docEId.getElement(currentRelationId);
    if(element==null) {return null;}
    String[] w1  = util.split(element.getAttribute("TargetObject"));
    String[] re=new String[w1.length];
    for(int i=0;i<w1.length;i++){
      re[i]= util.trim(docEId.getNodeValue(w1[i]));
    }
    return re;
  }

  public String[] getRelationList(){
    return relations;
  }

  public Element getCurrentRelationElement(){
    return docEId.getElement(currentRelationId);
  }  

  //   main : the first argument is the initial file
  
  public static void main(String args[]) {
    
    // Only the first argument is used; any further ones are ignored.
    if (args.length >0) { initialfile=args[0];} 

    new TRAD();
  }

  //------------------------------------------------------------------------------

  TRAD(){  

    // A non-numeric value makes Integer.parseInt throw and aborts start-up; an absent or empty
    // property keeps level 0.
    String debugStr=System.getProperty("debug");
    if(debugStr==null || debugStr.equals("") ){

    }else{
      debug=Integer.parseInt(debugStr);
    }
    
    // Only the presence of the property counts: -Dinteractive and even -Dinteractive=false both
    // give interactive mode, and only leaving it out sends output to the error file.
    String interactive=System.getProperty("interactive");    //  > java                      -jar ./bin/TAD/RELEASE/TAD.jar 
    this.interactive= interactive!=null;                     //  > java -Dinteractive        -jar ./bin/TAD/RELEASE/TAD.jar
                                                             //  > java -Dinteractive=false  -jar ./bin/TAD/RELEASE/TAD.jar
        
    if(!this.interactive)setOutAndErr(TRADerrorDefault);

    util =new Utility(this);

    langs = new Languages(this);

    images    = new Images(this);

    dandDinstance    = new DandDinstance(this);

    // Cached here because isWindows is needed right below for Home, and by later calls such as
    // getDefaultFontName.
    windows=checkWindows();
    mac=checkMac();

    //---------------------------------     local Home
    if (this.isWindows()==true){
      Home=Home+File.separator+"Documents";
    }
    
    WorkDir=Home;    

    this.locale = Locale.getDefault(); 

    // A Japanese default locale starts the program in Japanese, any other in English; conf.init
    // below may replace this choice.
    if (locale.getLanguage().equals("ja")==true){
      langs.DefaultLanguage="Japanese";
    }else{
      langs.DefaultLanguage="English";
    }
        
    dict=new Dictionary(this);
    
    conf = new Conf(this);
    
    String msg="";
    // A ".TRAD" argument is the configuration itself; anything else leaves conf.init to use its
    // usual file.
    if (initialfile!=null && initialfile.endsWith(".TRAD")){ 
      msg=conf.init(initialfile);
    }else{
      msg=conf.init(null);
    }

    // conf.init returns null when there is nothing to report. The frame is still null here, so the
    // warning has no parent window.
    if (msg!=null)JOptionPane.showMessageDialog(frame,msg,dict.get("Warning"),JOptionPane.WARNING_MESSAGE);

    //--------------------------------------------------------------------------------    set up err files for "not interactive" and "not default"
    if(!this.interactive && !TRADerror.equals(TRADerrorDefault)){
      File file=new File(TRADerrorDefault);
      // Output written before the config was read keeps the default file; the start goes on.
      if(file.length()==0){
        setOutAndErr(TRADerror);      
      }
    }
    
    //------------------------------------------------------------    re-create locale as customized
    this.locale =new Locale(langs.DefaultLanguage); 

    dict.setCodeNo(locale.getLanguage());    

    options[0]=dict.get("Yes");    options[1]=dict.get("No");

    help=new Help(this);

    // The help location is kept only if it ends with "/help/" and exists as a local path;
    // otherwise the built-in default location is used.
    if(!helpFiles.endsWith("/help/")|  helpFiles.equals("") ){
      helpFiles=defaultHelpFiles;
    }else{
      File fileHelp=new File(helpFiles);
      if(!fileHelp.exists()){
        helpFiles=defaultHelpFiles;
      }
    }
    
    //----------------------------------------
    
    frame       = makeMainFrame();
    // Order matters: the frame must exist before initialFontAndSizeSet calls frame.setFont, and
    // sizes such as frameSize are expanded there before setMainFrameSizeAndLocation uses them.
    txpOptions = new TextilePlotOptions(this);  
    txtFile    = new TextFile(this,util); 
    danddEd = new DandDEditor(this);  

    editDataVectors= new EditDataVectors(this);
    td=new TableData(this);

    initialFontAndSizeSet();
    
    // Runs after initialFontAndSizeSet, so the ToolTip.font entry put here replaces the fixed font
    // stored at the end of that method with menuFont.
    try{
      UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");          
      UIManager.put("FileChooser.cancelButtonText",dict.get("Cancel"));               
      UIManager.put("OptionPane.cancelButtonText",dict.get("Cancel"));
      UIManager.put("OptionPane.okButtonText","OK");
      UIManager.put("OptionPane.noButtonText",dict.get("No"));
      UIManager.put("OptionPane.yesButtonText",dict.get("Yes"));      
      UIManager.put("ToolTip.font", menuFont); 
    }catch(Exception e){
      e.printStackTrace(System.err);
    }

    setMainFrameSizeAndLocation();
    fillMainFrame();
    
    // A non-configuration argument is only put into the history combo and its editor; inputFile
    // starts no load by itself.
    if(initialfile!=null){                         //  > java -jar ./bin/TRAD/RELEASE/TAD.jar  File && .TRAD      
      if(!initialfile.endsWith(".TRAD")){
        inputFile(initialfile);
      }
    }
    
    frame.setVisible(true);
    
    //------------------------- hiding plot ----------------

    if(initialplotLevel==txpOptions.NOPLOT){        
      topPanel.changePlotLevel(txpOptions.NOPLOT,false);
    }

    // Created after the window is visible; on failure the trace is printed and tmpDir stays null.
    try{
      tmpDir=  Files.createTempDirectory("TRAD");
    }catch(Exception e){
      e.printStackTrace(System.err);
    }

  } 

  //----------------------------------------------------------------------    main frame

  JFrame makeMainFrame(){
        
    // Must be set before the first frame is created to change Java2D's scale, so it is done right
    // here.
    if(!OSscale){
      System.setProperty("sun.java2d.uiScale", "1.0"); 
    }
    
    JFrame frame = new JFrame();         
    // Without native decorations, moving and resizing rely on the mouse adapter attached below.
    // Closing is left to MainListener, since the default close operation does nothing.
    frame.setUndecorated(true);
    // Keeps the main frame usable while an application-modal dialog is open.
    frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);    
    if(isWindows()){frame.setIconImage(images.TRADwin);}
    frame.getRootPane().setBorder(BorderFactory.createLineBorder(bgcolor,4));        

    resizeMoveMouseAdapter=new ResizeMoveMouseAdapter(frame,this){
        // A click on the frame hides the R window if an R session exists and shows it, and resets
        // the R button icon; with no session it returns at once.
        public void mouseClicked(MouseEvent e){
          //   hide the R frame
          RInteractive r=env.rInteractive;
          if(r==null)return;
          if( r.Rframe.isVisible() ){
            r.Rframe.setVisible(false);
          }     

          topPanel.RButton.setIcon(images.ScaledIcon(images.RButton2,1.9F)); 
        }
      };

    frame.addMouseListener(resizeMoveMouseAdapter);
    frame.addMouseMotionListener(resizeMoveMouseAdapter);    
    frame.addWindowListener(new MainListener());
    return frame;
  }

  class MainListener extends WindowAdapter {
    /**
     * Ignored once closing is set, so repeated close events do not start a second close task.
     */
    public void windowClosing(WindowEvent e) {
      if(closing)return;

      topPanel.controlPanel.tradClose.closeTaskStart();

    }
  }

  void setMainFrameSizeAndLocation(){

    frame.setSize(new Dimension(frameSize));
    // The minimum size scales with expand: 30*1.01 gives a 30 by 30 pixel floor.
    this.minimumSizeMainFrame=new Dimension( (int) ( 30*expand),(int) ( 30*expand));
    frame.setMinimumSize(this.minimumSizeMainFrame);       

    MultiDisplay display= new MultiDisplay();
    // A saved location is restored only when a connected display contains it; otherwise the
    // platform places the frame, so a window saved on a detached monitor is not lost off-screen.
    if(display.contains(frameLocation)){
      frame.setLocation(frameLocation);
    }else{
      frame.setLocationByPlatform(true);                             
    }  
  }

  private void fillMainFrame(){   
    
    // The history must be read before TopPanel is created in makeLayeredPane, which builds the
    // history combo.
    loadHistory();
     
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    ttm.setInitialDelay (ttInitDelay);
    ttm.setReshowDelay (ttReshowDelay);
    ttm.setDismissDelay(ttDismissDelay);
    ttm.setEnabled(true);

    JLayeredPane content = makeLayeredPane();
      
    frame.add(content);
    topPanel.setVisible(true);  
    topPanel.toolbarPanel.setVisible(true);  

    visualOperation.setVisible(true);    

    DropTarget dt = new DropTarget(frame, new MyDropTargetAdapter());    

    // A FOCUS_LOST for the history combo and a FOCUS_GAINED for the plot overlay are queued, so
    // keyboard input goes to the plot area rather than the URL editor at start.
    FocusEvent fe = new FocusEvent(topPanel.jComboBox, FocusEvent.FOCUS_LOST );
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(fe);

    FocusEvent fe2 = new FocusEvent(visualOperation, FocusEvent.FOCUS_GAINED );
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(fe2);

    focus();    

    Calendar calendar1=Calendar.getInstance(); 
    // Each session starts a history entry beginning "# " plus the start time; DandDinstanceTask
    // rejects such entries as URLs.
    topPanel.addHistory("# "+calendar1.getTime(),false);
    
    if(explicitGC)System.gc();

    util.ShowMemory();
    // Started before timeUtil and dataTables exist; its loop uses only topPanel, the progress bar
    // and visualOperation, which are already built.
    MonitorTask m=new MonitorTask(); m.start();         //   thread status monitoring

    timeUtil= new TimeUtility(this);
    dataTables = new DataTables(this,frame);        
  }  

  private void focus(){
    // Same focus hand-over as in fillMainFrame, plus a direct request so the overlay gets focus as
    // soon as possible.
    FocusEvent fe = new FocusEvent(topPanel.jComboBox, FocusEvent.FOCUS_LOST );
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(fe);
    visualOperation.requestFocusInWindow();
  }

  boolean isFontAvailable(String font){    
    // An exact, case-sensitive match against fontNames, which includes the bundled font name as
    // its first entry.
    if(fontNames==null || fontNames.length ==0 || font.equals("")){
      return false;
    }
    for(int i=0;i<fontNames.length;i++){
      if(font.equals(fontNames[i])){
        return true;
        
      }
    }   
    return false;   
  }
  
  private JLayeredPane makeLayeredPane(){
    //  Layout       #  ------------  topPanel -------------------   topPanelHeight
    //                  ------------  plotPanel -------------------
    //                  ------------ bottomPanel -------------------   
    topPanel = new TopPanel(this);
      
    JPanel plotPanel  = getPlotPanel();          
    JPanel bottomPanel= getBottomPanel("");

    JLayeredPane entry = new JLayeredPane(); 
    entry.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    
    gbc.gridx=0;       gbc.gridy =0;    //   topPanel
    entry.add(topPanel,gbc);

    gbc.gridy =1;
    // Only the plot row has weight, so it takes all extra space while the top and bottom panels
    // keep their preferred heights.
    gbc.weightx=1.0; gbc.weighty=1.0;
    entry.add(plotPanel,gbc);

    gbc.gridy =2;
    gbc.weightx=0.0; gbc.weighty=0.0;
    entry.add(bottomPanel,gbc);

    entry.setBackground(new Color(0,0,0,0));
    entry.setBorder(new BevelBorder(BevelBorder.RAISED));               
    return entry;      
  }

  private void loadHistory(){
     
    // A missing history file is created first, so the read below always has a file to open.
    File history=new File(historyFile);  
    if (! history.exists()){    
      conf.createHistoryFile(historyFile);
    }

    BufferedReader br = null;  String line;
    try{
      // A file of at most one byte counts as empty and yields a single " " entry. Otherwise
      // trimmed non-blank lines are kept in file order.
      if(history.length()>1){
        br = new BufferedReader(new InputStreamReader(new FileInputStream(history)));
        line = br.readLine();
        Vector v=new Vector();  
        while(line!= null){          
          line = line.trim();
          if(line.length()!=0)v.add(line);
          line = br.readLine();
        }
        br.close();
        comboString=new String[v.size()];
        v.copyInto(comboString);  
      }else{
        comboString=new String[1];
        comboString[0]=" ";
      }
    }catch(IOException e){
      e.printStackTrace(System.err);
      JOptionPane.showMessageDialog(frame,dict.get("Load .TRADhistory Error"),dict.get("Error"),
      JOptionPane.ERROR_MESSAGE);
    }finally{      
      try{
        if(br!=null)br.close();
      }catch(IOException e){
        e.printStackTrace(System.err);
      }
    }
  }  

  private void initialFontAndSizeSet(){
             
    // The bundled monospace font is registered with the graphics environment so Font can find it
    // by name; a failure only prints a trace.
    String fontfile=getTRADhome()+File.separator+"fixed-width-font"+File.separator+"NotoSansMonoCJKjp-Regular.otf";
    Font   fontCJK=createFont(fontfile);

    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();    
    String[] fontFamilyNames = ge.getAvailableFontFamilyNames(); 
    // The bundled font name is put first, ahead of the installed families, so isFontAvailable
    // accepts it even if the environment does not list it.
    fontNames=new String[ fontFamilyNames.length+1];
    fontNames[0]="Noto Sans Mono CJK JP Regular";
    for(int i=0;i<fontFamilyNames.length;i++){
      fontNames[i+1]=fontFamilyNames[i];
    }    
    
    // With basicFontSize 10 and expand 1.01 this gives 10; button fonts then get 9 (0.9) and 7
    // (0.7) points.
    effectiveFontSize=  (int)Math.max(6,(   basicFontSize*expand));      
    menuFont       = new Font(getMenuFontName(), Font.BOLD, effectiveFontSize);
    menuPlainFont  = new Font(getMenuFontName(), Font.PLAIN,effectiveFontSize);
    buttonFont     = new Font(getMenuFontName(), Font.BOLD, (int)(effectiveFontSize*0.9)  );
    buttonFont2    = new Font(getMenuFontName(), Font.BOLD, (int)(effectiveFontSize*0.7)  );
    italicButtonFont=new Font(getMenuFontName(), Font.ITALIC, (int)(effectiveFontSize*0.9)  );

    // Every font default in UIManager is replaced by menuFont, so standard Swing components
    // created later share the menu font and size.
    Enumeration keys = UIManager.getDefaults().keys();
    while(keys.hasMoreElements()) {
      Object key = keys.nextElement();
      Object value = UIManager.get (key);
      if(value instanceof FontUIResource) {
        UIManager.put(key, menuFont);
      }           
    }
    frame.setFont(menuFont);

    effectiveRFontSize=  (  int)(rfontsize*expand/2.0)*2 ;   // 10 12 14 16 
    fixedFont   = new Font(getRFontName(), Font.PLAIN, effectiveRFontSize);
    if(fixedFont==null) fixedFont= new Font("Monospaced", Font.PLAIN,effectiveRFontSize);
        
    // Each stored dimension is scaled by expand through util.expandDim before the frame and
    // dialogs use it.
    frameSize           = util.expandDim(frameSize,expand);
    normalisePanelSize  = util.expandDim(normalisePanelSize,expand);
    normaliseCheckPanelSize = util.expandDim(normaliseCheckPanelSize,expand);
    leftLabelSize       = util.expandDim(leftLabelSize,expand);
    RframeSize=util.expandDim(RframeSize,expand);
    RhistorySize=util.expandDim(RhistorySize ,expand);
    RobjectSize=util.expandDim(RobjectSize,expand);
    ReditorSize=util.expandDim(ReditorSize ,expand);
    InputDialogSize=util.expandDim(InputDialogSize,expand);
    InputDialogSize2=util.expandDim(InputDialogSize2,expand);

    DefaultTool=ToolBar.WEFT;
    util.setScrollBarWidth(effectiveFontSize);
    
    // Overwritten later by the constructor, which sets the tooltip font to menuFont after this
    // method returns.
    UIManager.put("ToolTip.font", fixedFont ); 
  }      

  private Font createFont(String fontfile){
    Font font=null;
    try{
      // Returns null for a missing or unreadable file or a malformed font, after printing the
      // trace; a loaded font is registered so it can be used by name.
      font = Font.createFont(Font.TRUETYPE_FONT, new File(fontfile));
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      ge.registerFont(font); 
    }catch(IOException e){
      e.printStackTrace(System.err);
      return null;
    }catch(FontFormatException e){
      e.printStackTrace(System.err);
      return null;
    }
    return font;
  }  

  private void clearRelationAndTxp(){  

    txpPanel.setVisible(false);   
                  
    //-----------------------------   clear relation related
      
    if(rel!=null){

      //-----------------------------   clear dataVectors      
      DataVector [] dataVectors=rel.getMainVectors();         
      if(dataVectors!=null){         
        // Each vector is emptied and its slot nulled. Auxiliary and ID vectors are only cleared
        // when the relation has a main vector array.
        for(int i=0;i<dataVectors.length;i++)if(dataVectors[i]!=null){dataVectors[i].removeAll(); dataVectors[i]=null;}
        dataVectors=null;
        dataVectors=rel.getAuxVectors();
        for(int i=0;i<dataVectors.length;i++)if(dataVectors[i]!=null){dataVectors[i].removeAll(); dataVectors[i]=null;}      
        dataVectors=null;
        dataVectors=rel.getIDVectors();
        for(int i=0;i<dataVectors.length;i++)if(dataVectors[i]!=null){dataVectors[i].removeAll(); dataVectors[i]=null;}
        dataVectors=null;
      }

      //-----------------------------   clear Visual Analogue
      ParallelCoordinate pa  =getParallelCoordinate();
      if(pa!=null){

        // The visual analogue is removed before its parallel coordinate, since it belongs to it.
        VisualAnalogue va=pa.getVisualAnalogue(0);
        if(va!=null)va.remove();
        pa.remove();
        pa=null;
      }
    }
    
    //------------------------------   clear txpPanel part
    txpPanel.removeAll();    
    // Resets the plot level to full, so the next load starts with the complete plot.
    topPanel.changePlotLevel(txpOptions.FULLPLOT,false); 

  }

  private void clearDocAndTd(){  //   New TD for the next instance 

    // Discards the id index and the table data and drops doc, then installs an empty TableData so
    // later calls that use td find an object.
    dandDinstance.clean();
    if(docEId!= null){
      docEId.remove();      
      docEId=null;
    }     
    if(td!=null){
      td.remove();      
      td=null;
    }
    doc=null;
    td=new TableData(this);
  } 

  //------------------------------------------------------------------------------ multi Thread   
   
  class MonitorTask extends Thread{ 
    public void run(){
      // Loops forever at about 100 ms per cycle. The counter resets only after a garbage
      // collection, which runs on the first idle cycle after more than 50 cycles (about 5
      // seconds); while a task runs the counter keeps growing.
      for(int i=0;;i++){
        if(killRequest){
          killRequest=false;
          if(currentTask!=null)stopCurrentTask();
        }

        if(topPanel.saveMenu.isPopupMenuVisible() | ( getVisualOperation()!=null && getVisualOperation().snipPopup!= null &&  getVisualOperation().snipPopup.isShowing() )| saving    ) {
          stopMotion=true;
        }else{
          stopMotion=false;
        }
        
        if(currentTask ==null & i>50){
          System.gc();
          util.ShowMemory();
          i=0;          
        }

        int mid=0;
        try{ Thread.sleep(100); }
        catch (Exception e){e.printStackTrace(System.err);} 

        mid=progressBar.getValue();
        // The bar is written only when its value differs, so an idle bar is not repainted every
        // cycle.
        if(progress>0){            
          if(mid!=progress)        
            progressBar.setValue(progress);
        }else{
          if(mid!=0)
            progressBar.setValue(0);
        }          
      }  
    }              
  }

  public void stopCurrentTask(){    
    if(debug>2)System.out.println("\t\tstop CurrentTask()");
    if(currentTask==null)return;
    // A flat file task first gets its stop flag, which the Excel branch of file2Show checks, and
    // the buttons restored. Other tasks go through refresh, which clears titles and relations and
    // also calls stop2reload before the thread is stopped.
    if(currentTask.equals(ftask)){   
      ftask.stop=true;
      stop2reload();
      ftask.stop();
    }else{
      Thread task=currentTask;
      refresh();
      if(task!=null){task.stop();}
    }
    // Cleared here as well, because the stopped thread never reaches its own stop2reload.
    currentTask=null;
    progress=0;    
  }
       
  //-------------------------------------------------------------------------    FlatFileTask
  
  public class FlatFileTask extends Thread{     
    String url;
    boolean stop=false;

    FlatFileTask(String url){
      this.url=url;
    }

    public void run(){
      // The previous plot is cleared before the stop state is shown; the status from file2Show is
      // not used, since stop2reload runs either way.
      clearRelationAndTxp();          
      util.ShowMemory();
      reload2stop();
      int status=file2Show(url);
      stop2reload();
    }
  } 
      
  public void FlatFileTaskStart(String url){
    // Refused with a beep while any task runs or the stop icon is shown; the same guard opens each
    // of the other task starters.
    if(currentTask!=null |  stopButton!=0 ){
      util.beep();
      return;
    } 
    ftask=new FlatFileTask(url);    
    currentTask=ftask;
    if(debugTasks){System.err.println("FlatFileTask:"+  currentTask.getName()  );}
    ftask.start();  
  }

  //-------------------------------------------------------------------------   DandDinstanceTask
  
  class DandDinstanceTask extends Thread{
    TRAD env; String url;
    DandDinstanceTask(TRAD env, String url){
      this.env=env; this.url=url;
    }
    public void run(){
      // The old relation and document are dropped before the URL is checked, so an invalid entry
      // also leaves an empty window.
      clearRelationAndTxp();
      clearDocAndTd();
      util.ShowMemory();
      
      // History timestamp lines start with "#", and a name of three characters or fewer cannot end
      // in ".dad"; both are rejected here.
      if( url.startsWith("#") | (url.length()<=3) ){
        JOptionPane.showMessageDialog(frame,dict.get("The url does not end with dad"),
        dict.get("Error"),JOptionPane.ERROR_MESSAGE);
        stop2reload();
        return;
      }

      if(url.endsWith(".dad")){         
        reload2stop();    
        // loadInstance returns "" on success, otherwise a dictionary key that is shown as a
        // warning.
        String msg=dandDinstance.loadInstance(url);                
        if(msg.equals("")){
          setRelationsAndShow();
          topPanel.setLanguageMenu(); 
          add=false; 
          stop2reload();
        }else{ 
          JOptionPane.showMessageDialog(frame,dict.get(msg),dict.get("Warning"),
          JOptionPane.WARNING_MESSAGE);          

          // On failure the data table dialog is hidden, the relation list is dropped and refresh
          // restores the reload state.
          if( (dataTables.dataTableDialog!= null) & (topPanel.relationButton != null ) &  (txpPanel!= null )   ){
            dataTables.dataTableDialog.setVisible(false);
          }     
          relations=null;
          txpPanel.setVisible(false);
          refresh();           
        }        
      }    
    }    
  }

  void DandDinstanceTaskStart(String url){
    if(currentTask!=null |  stopButton!=0 ){
      util.beep();
      return;
    }
    
    dtask=new DandDinstanceTask(env,url);
    
    // Clears the tooltip of the plot overlay so no text from the previous instance stays visible
    // during loading.
    getVisualOperation().setToolTipText(null);

    currentTask=dtask;     
    
    if(debugTasks){
      System.err.println("DanDinstanceTask:"+  currentTask.getName()  );   
    } 
    dtask.start();
  }
  
  //-------------------------------------------------------------------------    ShowRelationTask
  
  public class ShowRelationTask extends Thread{      

    boolean redraw=true;
    boolean setRelations=false;

    ShowRelationTask(boolean redraw){ 
      this.redraw=redraw;
      setRelations=true;
    }

    ShowRelationTask(String id, boolean redraw){  
      this.redraw=redraw;
      setRelations=false;
      // Sets the current relation id at once in the caller's thread, before the task starts; the
      // worker then shows it with an id of null, which showRelation takes to mean this current id.
      env.currentRelationId=id;
    }     
    public void run(){
      if(debug>0)System.out.println("ShowRelationTask");
      reload2stop();
      if(setRelations){
        // With setRelations the relation lists are rebuilt first, and the plot is drawn only when
        // the plot level is not NOPLOT.
        String re=setRelations();
        if(re.equals(""))showRelation( txpOptions.getPlotLevel()!=txpOptions.NOPLOT,redraw,true);
      }else{ 
        showRelation(null,true,redraw,false); 
      }
      stop2reload();
    }    
  } 

  public void showRelationTaskStart(String relationId,boolean redraw){         
    // Unlike the other starters, this refusal gives no beep.
    if(currentTask!=null |  stopButton!=0 ){
      return;
    } else{
      showRelationTask=new ShowRelationTask(relationId,redraw);
      currentTask=showRelationTask;
      if(debugTasks) System.out.println("showRelationTask:"+  currentTask.getName()  );
      showRelationTask.start();
    }
  }

  public void showRelationTaskStart(){             
    showRelationTaskStart(true);
  }

  public void showRelationTaskStart(boolean redraw){ 
    if(currentTask!=null |  stopButton!=0 ){
      util.beep();
      return;
    }
    
    showRelationTask=new ShowRelationTask(redraw);      
    
    currentTask=showRelationTask;
    if(debugTasks){System.err.println("showRElationtask:"+  currentTask.getName() );} 
    showRelationTask.start();
  }

  //-------------------------------------------------------------------------    createTextilePlotTask

  public class createTextilePlotTask extends Thread{ 
    public void run(){
      reload2stop();
 
      // The plot is built later on the event dispatch thread, while stop2reload runs right after
      // queueing, so the task slot is free before the plot exists.
      SwingUtilities.invokeLater(new Runnable() {
        public void run(){
          createTextilePlot(false);  
        }
      });
      
      stop2reload();
    }
  }

  public void createTextilePlotTaskStart(){
    if(currentTask!=null |  stopButton!=0 ){
      util.beep();
      return;
    }
    tpTask=new createTextilePlotTask();
    currentTask=tpTask;
    if(debugTasks)System.err.println("createTextilePlot:"+  currentTask.getName() );
    tpTask.start();
  }

  //-------------------------------------------------------------------------    VisualAnalogueTask
  
  class VisualAnalogueTask extends Thread{  
    private String url; private TRAD env;
    private int[] orderOfWarps=null;

    VisualAnalogueTask(TRAD env){
      this.env=env; 
      this.orderOfWarps=null;
    } 

    VisualAnalogueTask(TRAD env, int[] orderOfWarps){
      this.env=env; 
      this.orderOfWarps=orderOfWarps;
    } 

    public void run(){
      if(debug>0)System.out.println("VisualAnalogueTask");
        
      // The rebuild runs on the event dispatch thread. Either the default warp order or the given
      // one is used, and the highlight flags of the old visual analogue are copied onto the new
      // one. A positive return from setVisualAnalogue ends the job before any plot is made.
      SwingUtilities.invokeLater(new Runnable() {
        public void run(){         
          ParallelCoordinate pa=getParallelCoordinate();
          boolean[] oldHighlight=getVisualAnalogue().getHighlight();
          int retVal=0;
          WeftColoring weftColoring=getWeftColoring();
          if(orderOfWarps==null){
            retVal =pa.setVisualAnalogue(false,weftColoring);
          }else{
            retVal= pa.setVisualAnalogue(orderOfWarps,false,weftColoring);
          }       
          if(retVal>0){
            System.out.println("unsuccessful setVisualAnalogue");
            stop2reload();       
            return;
          }
          if(oldHighlight!=null) getVisualAnalogue().setHighlight(oldHighlight);
          createTextilePlot(false);            
        }
      });          
      stop2reload();
    }                
  }  

  public void VisualAnalogueTaskStart(){         
    // Switches to the stop state before delegating, so the icon changes even if the start below is
    // refused.
    reload2stop();
    VisualAnalogueTaskStart(null);  
  }

  public void VisualAnalogueTaskStart(int [] orderOfWarps){
    if(currentTask!=null |  stopButton!=0 ){
      util.beep();
      return;
    }   
    vtask=new VisualAnalogueTask(this, orderOfWarps);
        
    currentTask=vtask;
    if(debugTasks){System.err.println("visualAnalgoueTask:"+  currentTask.getName()  );}
    vtask.start();
  }

  //-------------------------------------------------------------------------    TxpPanelTask
  
  public class TxpPanelTask extends Thread{ 
    public void run(){
      if(debug>0)System.out.println("txpPanelTask");
      reload2stop();
      txpPanel.setPanel();
      stop2reload();
    }
  }
  
  public void TxpPanelTaskStart(){
    if(currentTask!=null |  stopButton!=0 ){
      util.beep();
      return;
    }   
    txpPanelTask =new TxpPanelTask();
    currentTask=txpPanelTask;
    if(debugTasks)System.err.println("TxpPanelTask:"+  currentTask.getName());
    txpPanelTask.start();
  }

  //-------------------------------------------------------------------------   PlotRegionRepaintTask
  
  public class PlotRegionRepaintTask extends Thread{ 
    public void run(){
      if(debug>0)System.out.println("PlotRegionRepaintTask");
      reload2stop(); 
      TextilePlot tp = getTextilePlot();
      // Asks the plot region to repaint with its stored image instead of building a new one.
      tp.getPlotRegion().setReuseImg(true);
      tp.getPlotRegion().repaint();    
      stop2reload(); 
    }
  }

  public void PlotRegionRepaintTaskStart(){

    if(currentTask!=null |  stopButton!=0 ){
      util.beep();
      return;
    }   

    plotRegionRepaintTask =new PlotRegionRepaintTask();
    // Set before the thread starts, so the bar shows 90% at once.
    env.progress=90;

    currentTask=plotRegionRepaintTask;
    if(debugTasks)System.err.println("PlotRegionRepaint:"+  currentTask.getName());
    plotRegionRepaintTask.start();
  }

  //------------------------------------------------------------------------- related methods

  public String setRelationsAndShow(){
    // Clears the current relation and marks the document as loaded, so docChange is left as it
    // was. Returns setRelations' message, e.g. "No Relation", without showing anything.
    String msg=env.setRelations(true,true);
    if(!msg.equals("")){
      return msg;
    }else{
      showRelation( txpOptions.getPlotLevel()!=txpOptions.NOPLOT,true,true);
    }                         
    return "";
  }

  public String setRelationsAndShow(boolean clearCurrentRelation){
    // The flag is inverted for setRelations and loaded is false, so this path marks the document
    // as changed.
    String msg=setRelations(!clearCurrentRelation,false);   
    if(!msg.equals("")){
      return msg;
    }else{
      showRelation( txpOptions.getPlotLevel()!=txpOptions.NOPLOT,true,true);
    }     
    return "";
  }
  
  private int showRelation(boolean txplot, boolean txpPanel){
    return showRelation(null,txplot,txpPanel,false);
  }
  
  private int showRelation(boolean txplot, boolean txpPanel, boolean setDataTables){
    return showRelation(null,txplot,txpPanel,setDataTables);
  }
  
  private int showRelation(String id, boolean txplot, boolean showPanel,boolean setDataTables){    
    
    String weftColorDvId=null;
    
    //-------------------------------  setDataTables()
    if(setDataTables) {
      // On a failure of dataTables.set the previous relation id is restored and its non-zero
      // status is returned at once.
      int status=dataTables.set();  
      if(status!=0){
        env.currentRelationId=dataTables.oldCurrentRelationId;
        return status;
      };        
    }
    
    // The id of the current weft colour vector is saved before the relation is rebuilt, so the new
    // plot can colour by the same vector.
    WeftColoring weftColoring=getWeftColoring();
    if(weftColoring != null){
      if( weftColoring.legend!= null ){
        weftColoring.legend.setVisible(false);
      }
      if( weftColoring.getColorDv()!=null) weftColorDvId=weftColoring.getColorDv().getId();
    }

    if(id==null) id=currentRelationId;    

    topPanel.resetOrderOfWarpsMenu(ParallelCoordinate.DEFAULT_ORDER);
    progress=35;

    rel= new Relation(id,doc,this,langs.languages);      
    // A relation that fails to build has its element removed from the instance's Data node, so it
    // is not offered again; 1 is returned.
    if(rel.error){
      if(id==null)currentRelationId=null;
      dandDinstance.Data.removeChild(docEId.getElement(id));
      progress=0;
      util.beep();
      return 1;
    }    
            
    //-------------------------  store the relation object to accomodate various "makeTextilePlot"

    rel.setID(0);
    progress=80;           

    //-------------------------  clear options

    danddEd.Reset();
    editDataVectors.Reset();
    txpOptions.ResetSize(false); 
    
    topPanel.toolbarPanel.selectTool(DefaultTool,true);
    
    // Without a plot, the panel can still be rebuilt; with neither flag only the relation object
    // changes.
    if(txplot){
      createTextilePlot(false,showPanel,weftColorDvId); 
    }else{      
      if(showPanel){
        txpPanel.setPanel();
      }
    }  
    if(getTextilePlot()!=null)getVisualOperation().timeLag.reset();

    progress=0; 
    return 0; 
  }
  
  public int createTextilePlot(boolean resetPref){    //   from showRelation and jobs 
    return createTextilePlot(resetPref,true,null);
  }
  
  public int createTextilePlot(boolean resetPref, boolean showPanel, String weftColorDvId){    //   from showRelation and jobs 
    // With no relation or no main vectors the panel is hidden and emptied and 1 is returned before
    // the cursor changes.
    if(rel==null || rel.getNumberOfMainVectors()==0){
      txpPanel.setVisible(false);   
      txpPanel.removeAll();
      return 1;
    }
    setCursor(hourglassCursor);

    progress=80;

    // When no colour vector id was kept, getDvById receives null.
    DataVector mainDv=rel.getDvById(weftColorDvId); 
    
    TextilePlot tp=makeTextilePlot(mainDv); //    including VA setting
    if(tp==null){
      return 1;
    }     

    // Plot preferences are reset only on request, e.g. createTextilePlot(false) from the tasks
    // keeps them.
    if(resetPref)topPanel.resetPlotPref();
    
    progress=95;  

    if(showPanel){
      // The colour legend is redrawn only together with the panel.
      txpPanel.setPanel();
      WeftColoring weftColoring=getWeftColoring();
      if( weftColoring != null ){weftColoring.colorLegend();}      
    }

    progress=0;   

    setCursor(null);
    return 0;    
  }

  public TextilePlot makeTextilePlot(DataVector mainDv){ 
    if(debug>2)System.out.println("\t\tmakeTextilePlot()");
    if(debug>3)System.out.println("\t\t\tGivenLocationAndScale="+rel.isGivenLocationAndScale());

    int newPlotMode=txpOptions.plotMode;

    // The plot mode is forced to match the relation: GIVEN when it has its own location and scale,
    // and GIVEN falls back to TEXTILEPLOT when it does not. The menu is updated without firing a
    // new plot.
    if(rel.isGivenLocationAndScale()){    
      newPlotMode=txpOptions.GIVEN;
    }else{      
      if(txpOptions.plotMode==txpOptions.GIVEN){ 
        newPlotMode=txpOptions.TEXTILEPLOT;   
      }
    }
    if(newPlotMode!=txpOptions.plotMode)topPanel.changePlotMode(newPlotMode,false);


    //----------------------------------------parallelCoordinate    
    ParallelCoordinate pa=getParallelCoordinate();   

    // An existing parallel coordinate for the mode is reused and the warp order menu follows it;
    // otherwise one is created with the default order, using mainDv for the weft colours.
    if(pa != null){
      topPanel.resetOrderOfWarpsMenu(pa.getTypeOfOrder());           
    }else{

      topPanel.resetOrderOfWarpsMenu(ParallelCoordinate.DEFAULT_ORDER);

      rel.setParallelCoordinate(txpOptions.plotMode,mainDv);
    }

    VisualAnalogue va=getVisualAnalogue();
    if(va == null){
      if(debug>3)System.out.println("\t\t\tva is null");
      txpPanel.setVisible(false);   
      txpPanel.removeAll();
      return null;
    }

    return va.getTextilePlot(0);

  } 

  //-------------------------------------------------------------------------    plotPanel
  
  private JPanel getPlotPanel(){

    JPanel p = new JPanel(); 
    txpPanel  = new TxpPanel(this);           
    visualOperation = new VisualOperation(this,txpPanel,topPanel.toolbarPanel);    
    if (currentRelationId!=null)topPanel.toolbarPanel.selectTool(ToolBar.WEFT);

    // In the overlay the first child, visualOperation, lies above txpPanel in paint order, so it
    // receives the mouse over the plot.
    p.setLayout(new OverlayLayout(p));    
    p.add(visualOperation);    
    p.add(txpPanel);
    return p;
  }

  //----------------------------------------------------------------------   bottom line status bar
 
  private JPanel getBottomPanel(String url){
    // Built only once; a later call returns the existing panel and ignores url.
    if (bottomPanel==null){

      bottomPanel = new JPanel(); 
      bottomPanel.setLayout(new GridBagLayout());  
      bottomPanel.setOpaque(true);
      bottomPanel.setBackground(bgcolor);
      bottomPanel.setBorder(new CompoundBorder (
      new CompoundBorder (
      new MatteBorder(0, 1, 1, 1,bordercolor),
      new MatteBorder(1, 1, 0, 1,bordercolor)),
      new MatteBorder(1, 0, 0, 0,bordercolor)
      ));    
      setBottomPanel(url);
    }  
    return bottomPanel;
  }

  //-------------------------------------------------------------------------  refresh()
  
  public void refresh(){                    //   from *task
    if(debug>2)System.out.println("\t\trefresh()"); 
    // Title, language list and relation ids are dropped, so a later setRelations has to rebuild
    // them from the document.
    title=null; 
    langs.languages=null;   
    relations=null;

    relationChange=true;
    
    topPanel.resetOrderOfWarpsMenu(ParallelCoordinate.DEFAULT_ORDER);
    stop2reload();

  }

  //-------------------------------------------------------------------------    

  public void  reload_stop(ActionEvent ev){

    // While the stop icon shows (1), a click stops the running task; with 2 it only restores the
    // icon; with 0 it reloads the current URL.
    if(stopButton==1){
      if(currentTask!=null)stopCurrentTask();
      setReloadButton();
    }else if(stopButton==2){
      setReloadButton();
    }else if(stopButton==0){
      reload();
    }
  }

  public void reload2stop(){ 
    // Progress is set at once; cursor and icon change later on the event dispatch thread, since
    // this is called from worker threads.
    progress=5;

    SwingUtilities.invokeLater(new Runnable() {
      public void run(){
        setCursor(hourglassCursor);
        setStopButton(1);     
      }
    });
  }

  public void stop2reload(){

    // Dialogs left open by the specification and Excel steps are hidden. The task slot and
    // progress are cleared at once, and only the UI changes wait for the event dispatch thread.
    if( iSpec != null  &&    iSpec.sFrame!=null)  iSpec.sFrame.setVisible(false); 
    if( excel!= null  && excel.dg!=null &&  excel.dg.isVisible() )  excel.dg.setVisible(false); 

    currentTask=null;
    progress=0;

    SwingUtilities.invokeLater(new Runnable() {
      public void run(){
        setCursor(null);
        setReloadButton();              
        util.ShowMemory();
      }
    });
    
  }

  public void reload(){

    // Does nothing without a current URL, or while an instance load is still running.
    if(topPanel.currentURL==null || topPanel.currentURL.equals("")) {
      return;
    }     
    if( dtask!=null  && dtask.isAlive()) {
        return;
    }
    
    // With unsaved changes the user is asked to save first; choosing cancel aborts the reload.
    if(docChange){
      Point point=location(topPanel.reloadButton);
      int x=dandDinstance.save("Save current DandD instance before read ?",point);               
      if(x==JOptionPane.CANCEL_OPTION)return;
    }
    
    //---------------------------------------------------    
    if(topPanel.currentURL.endsWith(".dad")){
      // A .dad URL also becomes the save target, so saving writes back to the same file.
      DandDSaveFile=topPanel.currentURL;
      DandDinstanceTaskStart(topPanel.currentURL);      
    }else{
      FlatFileTaskStart(topPanel.currentURL);
    } 
  } 

  void setReloadButton(){
    topPanel.reloadButton.setIcon(topPanel.reloadOffIcon);      
    topPanel.reloadButton.setRolloverIcon(topPanel.reloadOffIcon);                                                 
    stopButton=0;
  }

  void setStopButton(int bTNo){
    // Values below 1 leave button and state unchanged.
    if(bTNo<1){ 
      return;
    }
    topPanel.reloadButton.setIcon(topPanel.stopOffIcon);      
    topPanel.reloadButton.setRolloverIcon(topPanel.stopOffIcon);                                                 
    stopButton=bTNo;
  }  

  //------------------------------------------------------------------------    inputFile
  //   Called by MyDropTargetAdapter::drop() and the TRAD constructor

  public void inputFile(String url){
    // Adds the URL to the history and puts it into the combo editor as the selected text.
    topPanel.addHistory(url);                 
    topPanel.jComboBox.setSelectedIndex(0); 
    topPanel.jComboBox.getEditor().setItem(url);                                       
  }   

  //------------===----------------------------------------------------------------------------------------------    file2Show
  //
  //  Loads a flat file (xlsx, xls, csv, tsv, txt) or a .TRAD configuration file

  public int file2Show(String url){

    Encode encode=new Encode(this,util);

    // A data table text view from the previous file is stopped and dropped before the new load
    // starts.
    if(dataTableText!= null){
      dataTableText.myStop(); 
      dataTableText=null;
    }
    
    if(debug>2)System.out.println("\t\file2Show()");
    String [][] tbl=null;

    topPanel.IntroductionButton.setText(dict.get("No DandD Instance Loaded"));    

    Union=false;
    
    String delimiter=null;      
   
    //---------------------------------------------------------------
    add=false;  
    SheetNumLines=null;
    File file = new File(url);
    String extention=util.getExtension(file);   
    // The title is the name up to its last dot, e.g. "sales.v2.csv" gives "sales.v2"; ProcessTbl
    // later turns dots into underscores.
    int pos=file.getName().lastIndexOf(".");
    if(pos==-1){
      InstanceTitle=file.getName();
    }else{
      InstanceTitle=file.getName().substring(0,pos);
    }

    //---------------------------------------------------     Set "format" methods
    String file2=url;
    // Only local paths are checked and made absolute; a missing local file returns 1 without a
    // message. Web addresses are passed on as given.
    if(!file2.startsWith("http://") &  ! file2.startsWith("https://" )  ){
        
      if(!file.exists()){                      // NOT exist
        return 1;
      }
      file2=file.getAbsolutePath();
      if(file.getParent()!=null)filechooserDirForOpen=new File(file.getParent());      
    }
      
    //---------------------------open .TRAD

    if(file.getName().endsWith(".TRAD")==true){
      // A configuration file is loaded instead of a table and the work directory follows it; 1 is
      // returned because no relation was loaded.
      conf.oldConfigFile=conf.configFile;
      conf.configFile=file.getAbsoluteFile().getAbsolutePath();
      conf.load(false);
      topPanel.workDir.ChangeWorkDir(); 
      return 1 ;    
    } 
      
    langs.resetLanguage();

    //--------------------------- compressed binary file ------------------------=============================>    xlsx

    if(extention.equals("xlsx")  | extention.equals("xls") ){      
      FileType="excel"; 

    //--------------------------- text file ---------------------------------------------=============================>  ,.txt

    }else if(extention.equals("csv")){ 
      FileType="csv";  delimiter=",";

    }else if(extention.equals("tsv")){ 
      // Tab-separated files use the csv path with a tab as delimiter.
      FileType="csv";   delimiter="\t";

    }else if(extention.equals("txt")){  
      FileType="txt"; 

    }else{
      JOptionPane.showMessageDialog(frame,dict.get("Not Supproted File:")+file.toString(),dict.get("Error"),JOptionPane.ERROR_MESSAGE);
      return 1;
    }
    
    //============----------========----------========----------========----------========----------========----------=============    
    encoding=util.charDetector(this,url);     
    if(encoding==null){
      return 1;     
    } 
    //---------------------------------------------------------------- // txtFile-> tbl-> clear tbl line[]-> Encode
    if(FileType.equals("txt")){  
    
      // The txt file is first read with one value per line only to check the encoding; Encode may
      // choose another encoding and supply the re-read table.
      tbl=txtFile.read(file2,encoding,1);
      if(tbl==null) {return 1;}

      int failed=encode.check(tbl,file2,encoding,1);
      if(failed>0) return failed;               

      if( ! encode.encoding.equals(encoding ) ){ //   encode.encoding check.encoding is guaranteed to have non-null value.
        encoding=encode.encoding;
        tbl=encode.table;
      }
      
      //--------------------------- have a file as plain text
   
      char[] signs={  ' ','\t',',','\n'}; 
      // Counts spaces, tabs, commas and newlines. The preselected choice is tab if any tab exists,
      // else spaces, else comma, else return; e.g. 0 tabs and 12 spaces preselect "spaces", i.e.
      // the two-space delimiter.
      int[] match =txtFile.scan(file2,encoding,signs);
      
      int index=0;      
      if(match[1]  !=0 ){          index=2;
      }else if(match[0]!=0 ){      index=0; 
      }else if(match[2] !=0 ){     index=3;
      }else                 {      index=4;

      }                                      
      String[] options=new String[]{dict.get("spaces"),dict.get("a space"),dict.get("a tab"),dict.get("a comma"),dict.get("return")};
      String[] signs2=new String[]{"  "     ,     " "   ,     "\t" ,    ","    ,  "\n"     };
      String msg=dict.get("Separator")+" ("+dict.get("tab")+":"+match[1]+","+dict.get("space")+":"+match[0]+
      ","+dict.get("comma")+":"+match[2]+","+dict.get("return")+":"+match[3]+")";

      JPanel	panel = new JPanel();
      JComboBox menu=new JComboBox(options);
      menu.setEditable(false);
      menu.setSelectedIndex(index);  
      menu.setLightWeightPopupEnabled(false);
      panel.add(menu,BorderLayout.CENTER);
      Object[] options2={dict.get("OK")};
                        
      JOptionPane pane = new JOptionPane(panel,JOptionPane.QUESTION_MESSAGE, 
      JOptionPane.YES_NO_OPTION,null,options2,options2[0] );
      JDialog dialog = pane.createDialog (frame, msg);       
      dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      dialog.setVisible(true);

      // Closing the dialog leaves no value and aborts the load, also closing the encoding frame.
      if(pane.getValue()==null) {
        encode.fFrame.setVisible(false); encode.fFrame.dispose();

        return 1;
      }            

      int index2=menu.getSelectedIndex();
      delimiter=signs2[index2];         
      // Choosing "return" switches to the record mode, and the encoding frame stays open until
      // that dialog ends.
      if(index2==4){ FileType="str";
      }else{ encode.fFrame.setVisible(false); encode.fFrame.dispose();
      }
    }

    //-------------------------  --------------------------- method str
    
    if( FileType.equals("str") ){
      JPanel panel=new JPanel();
      JTextField textField=new JTextField(10); 
      panel.add(textField,BorderLayout.CENTER);
      Object[] options={dict.get("OK")};
      JOptionPane pane = new JOptionPane(panel,JOptionPane.QUESTION_MESSAGE, 
      JOptionPane.YES_NO_OPTION,null,options,options[0] ){
            public void selectInitialValue(){
              super.selectInitialValue();
        }};
      JDialog dialog = pane.createDialog (frame, dict.get("Number of values in a record"));
      dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

      // The dialog reopens until a positive integer is entered, e.g. "abc" or "0" ask again;
      // cancel aborts.
      for(boolean invalidInput=true ;invalidInput;){
        dialog.setVisible(true);  
        if(pane.getValue()==null) { encode.fFrame.setVisible(false); encode.fFrame.dispose();return 1;}                    //   cancel button pushed            
        try{cNum = Integer.parseInt(textField.getText()); if( cNum>0 ) {invalidInput=false;} 
        }catch(NumberFormatException e){}
      }
      
      encode.fFrame.setVisible(false); encode.fFrame.dispose();
      progress=5;
      tbl = txtFile.read(file2, encoding, cNum);
      if(tbl== null) return 1;

      progress=25; 
      int status=ProcessTbl(InstanceTitle,true,false,file2,tbl,txtFile.LineNumString); 
      // Status 3 means the file has to be read again with the same settings and processed anew, so
      // the loop repeats until another status comes back.
      while(status==3 ) {
        tbl = txtFile.read(file2, encoding, cNum);
        if(tbl== null) return 1;
        status=ProcessTbl(InstanceTitle,true,false,file2,tbl,txtFile.LineNumString);
      }
      
      if(status > 0)return status;
    }
    
    //-------------------------  --------------------------- method csv & txt ( with encode[String])
      
    if(FileType.equals("csv") | FileType.equals("txt")){

      progress=5;
      tbl = txtFile.read(file2, encoding, delimiter);
      if(tbl== null) return 1;

      progress=15;
      // For csv the encoding check runs on the delimited table; txt was already checked above.
      if(FileType.equals("csv")){
        int failed=encode.check(tbl,file2,encoding,delimiter);
        if(failed>0) return failed;               
                                      
        if( ! encode.encoding.equals(encoding ) ){ //   encode.encoding check.encoding is guaranteed to have non-null value.
          encoding=encode.encoding;
          tbl=encode.table;                
        }
        encode.fFrame.setVisible(false); encode.fFrame.dispose();
      }             
      int status=ProcessTbl(InstanceTitle,true,false,file2,tbl,txtFile.LineNumString); 
      while(status==3 ) {
        tbl = txtFile.read(file2, encoding, delimiter);
        if(tbl==null) return 1;
        status=ProcessTbl(InstanceTitle,true,false,file2,tbl,txtFile.LineNumString); 
      }
      if(status > 0) return status;    
    }   

    //-----------------------------------------------------------------------------------------------------------------------------    excel 
      
    if( FileType.equals("excel") ){       

      progress=5;
      excel=new Excel(this,util); 
      wb=excel.readExcelFile(file2);
      if(wb==null) return 1;
      
      // A stop request that arrives while the workbook is read ends the load here.
      if(ftask!=null && ftask.stop) {wb=null; return 1;}

      int numSheets=wb.getNumberOfSheets();
      String sheetNames[]=new String [numSheets];
      for(int i=0;i<numSheets;i++){ sheetNames[i]=wb.getSheetName(i);  }

      ArrayList list = excel.sheetSelection(sheetNames, new Dimension( (int) (600*expand),(int) (100*expand) ),this);   
      if(list ==null  ||   list.size()==0 ) return 1;
      
      int [] selectedSheeto= new int[list.size()];
      SheetNames = new String[list.size()];
      for(int i=0;i<list.size();i++){
        selectedSheeto[i]= (Integer)list.get(i); 
        SheetNames[i]=wb.getSheetName( selectedSheeto[i]) ;
      }
 
      // Sheet numbers in the title are 1-based, e.g. sheets 0 and 2 give "_1-3", and sheets 0, 2
      // and 4 give "_1...5".
      if(list.size()==1     ){  InstanceTitle=InstanceTitle+"_"+(selectedSheeto[0]+1); }      
      if(list.size()==2     ){  InstanceTitle=InstanceTitle+"_"+(selectedSheeto[0]+1)+"-"+(selectedSheeto[1]+1); }
      if(list.size()>2      ){  InstanceTitle=InstanceTitle+"_"+(selectedSheeto[0]+1)+"..."+(selectedSheeto[list.size()-1]+1); }
      
      if (Union){ 

        tbl = excel.sheets( InstanceTitle, selectedSheeto ,true,wb);
        int status=ProcessTbl(InstanceTitle, true,false, file2, tbl, excel.LineNumString); 
        while(status==3 ) {
          tbl = excel.sheets(InstanceTitle, selectedSheeto,true,wb);
          status=ProcessTbl(InstanceTitle, true,false, file2, tbl, excel.LineNumString); 
        }
        progress=10;

        if (status==1) {clear(tbl);iSpec=null;return 1;}                         // method or sheet not sepecified in the dialog 

      }else{
        boolean added=false;
        for(int i=0;i<list.size();i++){
          int [] selectedSheetNo= new int[] {selectedSheeto[i] };          
          tbl = excel.sheets(SheetNames[i],selectedSheetNo,true,wb);
          // The first sheet starts a new document; each later sheet is appended once one sheet has
          // been stored with status 0, while a sheet that returned 2 is skipped.
          boolean start=(i==0);          
          boolean create=true;
          if(added & i>0){create=false; add=true;   }else{add=false;create=true;}                 
          
          int status0=ProcessTbl(SheetNames[i], create, true,file2, tbl, excel.LineNumString);         
          // A retry after status 3 always processes the sheet as a new group without the read
          // flag.
          while(status0==3 ) {
            tbl = excel.sheets(SheetNames[i],selectedSheetNo,true,wb);
            status0=ProcessTbl(SheetNames[i],true,false, file2, tbl, excel.LineNumString); 
          }

          if(status0==1) {clear(tbl);return 1;}   
          if(status0==2)  ;
          else if(status0==0) added=true;
        }
      }
      
      iSpec=null;    
      wb=null;         
      if(ftask!=null && ftask.stop) {clear(tbl);return 1;}
    }     

    //---------------------------------------------------------------- set dandDsaveFile
    int pos2=file.getName().lastIndexOf(".");
    // The save target sits beside the source file with the ".dad" extension.
    if(pos2==-1){
      DandDSaveFile=file.getName()+".dad";                      //    Special(Current) directory
    }else{
      DandDSaveFile=file.getParent()+File.separator+file.getName().substring(0,pos2)+".dad";
    }

    progress=25;

    // The document built by ProcessTbl through td; null means nothing was stored.
    doc=td.getDocument();
    if (doc==null) return 1;
    clear(tbl);
    //---------------------------------------------------------------- 

    if(explicitGC)System.gc();

    dandDinstance.initInstance(doc,false);  
          
    progress=30;

    // A fresh document clears the current relation, while an appended one keeps it; the data is
    // then shown and add is left true.
    setRelations(!add,false);
    showRelation( txpOptions.getPlotLevel()!=txpOptions.NOPLOT,true,true);
    add=true; 

    return 0;   
  }   

  //---------------------------------------------------------------------------------------------===--------------------ProcessTbl
 
  //   called by file2Show() for str, csv, txt and excel files
  public int ProcessTbl(String InstanceTitle, boolean newGroup, boolean read,
  String file2, String [][] tbl, String[] lines ){    
    // A new specification is built only for a new group; otherwise the previous iSpec is reused.
    // Do is repeated while it returns 3.
    if(newGroup) iSpec = new InputSpecification(DefaultNAStrings,this,tbl,file2,lines);
    int  status=iSpec.Do(0);

    while(status==3 ){
      status=iSpec.Do(status);
    }
    if(status>0) {
      if( iSpec.sFrame!=null )  iSpec.sFrame.setVisible(false); 
      clear(tbl);
      return status; 
    }

    //---------------------------------------------------  store to td or add to td      
    relationChange=true;

    int i=0;  boolean skip=false;
    if(!add){

      if(docChange){               
        // JOptionPane.CANCEL_OPTION is 2, so a cancelled save returns 2, which the Excel loop in
        // file2Show treats as a skipped sheet.
        status=dandDinstance.save("Save current DandD instance before read ?");
        if (status==JOptionPane.CANCEL_OPTION) {clear(tbl);return status;}
      }
      String name=InstanceTitle;
      // With several blocks the first name gets "_001". Each block becomes its own relation unless
      // the specification combines them.
      skip=1 <iSpec.numBlocks;
      if(skip){ name=InstanceTitle+"_001";}
      boolean create= skip &  !iSpec.Combine;
      progress=25;        
      clearDocAndTd();           //   new TD

      td.setNAstrings(iSpec.naStrings);

      // Dots become underscores, e.g. "sales.v2" gives "sales_v2".
      name=name.replace(".","_");
    
      status=td.createNewDoc(name,langs.DefaultLanguage,create,i, iSpec,tbl,this.InstanceTitle);
      if(status==1) {clear(tbl);if( iSpec.sFrame!=null )  iSpec.sFrame.setVisible(false); return status ;  }
              
      if(status!=0){ if( iSpec.sFrame!=null )  iSpec.sFrame.setVisible(false); return status;}
      doc=td.doc;
      td.setSource(file2);
      // A combined table or a single block is fully stored by createNewDoc, so the method ends
      // here; otherwise the loop starts at the second block.
      if (iSpec.Combine | iSpec.numBlocks==1) {clear(tbl);if( iSpec.sFrame!=null )  iSpec.sFrame.setVisible(false); return 0;}  
      i=1;
    } 
    td.setNAstrings(iSpec.naStrings);

    String name=InstanceTitle;
    for(;i<iSpec.numBlocks;i++){
      // Unless read is set, each further block gets a name unused among the document's relations;
      // addToDoc is told whether more separate blocks follow.
      if(!read) name=makeUniqueTableShortName(InstanceTitle,skip);
      status=  td.addToDoc(name,doc,i,i+1<iSpec.numBlocks & !iSpec.Combine, iSpec        , tbl );

      if(status==1) {
        clear(tbl);
        return status;  
      }else if (status!=0  ){
        return status; 
      }        
      if(iSpec.Combine)break;
    }       
    clear(tbl);
    if( iSpec.sFrame!=null )  iSpec.sFrame.setVisible(false); 
    return 0;           
  }   

  private void clear(String[][]tbl){
    clear(tbl,null);
  }

  private void clear(String[][]tbl,ArrayList<String>br){
    if(br!=null){br.clear();br=null;}
    // Only the row references are nulled; the caller's array keeps its length.
    if(tbl!=null){for(int i=0;i<tbl.length;i++)tbl[i]=null;tbl=null;}
  }

  private String makeUniqueTableShortName(String InstanceTitle, boolean numberedName){
    NodeList tableList  = doc.getElementsByTagName("Relation");
    int numReps         = tableList.getLength();
    String [] shortNames= new String[numReps];
    for (int i=0;i<numReps;i++){
      NamedNodeMap attr=tableList.item(i).getAttributes();
      shortNames[i]=(attr.getNamedItem("ShortName")).getNodeValue();      
    } 
    // The plain title is used when no relation has it. Otherwise, with numbering, suffixes "_001"
    // to "_099" are tried, then "_100", "_101" and so on; without numbering "_1", "_2" and so on.
    // E.g. with "sales" and "sales_001" taken, "sales_002" is returned.
    if(!util.match(InstanceTitle,shortNames,numReps)){
      return InstanceTitle;
    }else{
      String name="";
      for(int i=1;;i++){
        if(numberedName & i<100){
          if(i<10) { name=InstanceTitle+"_00"+String.valueOf(i);  }
          else     { name=InstanceTitle+"_0"+String.valueOf(i);  }
        }else{
          name=InstanceTitle+"_"+String.valueOf(i);           
        }            
        if(!util.match(name,shortNames)){
          return name;
        }         
      }
    } 
  }  

  private void setCursor(Cursor cursor){    
    // Applied on the event dispatch thread because workers call it. The frame, any data table
    // dialog and the plot overlay's tool cursor get the same cursor, and the frame is made visible
    // again on each call.
    SwingUtilities.invokeLater(new Runnable() {
      public void run(){

        VisualOperation visualOperation=getVisualOperation();

        frame.setCursor(cursor);
        frame.setVisible(true);

        if( dataTables.dataTableDialog   != null){
          dataTables.dataTableDialog.setCursor(cursor);
        }
        visualOperation.setToolCursor(cursor);
      }
    });
  }

  //-------------------------------------------------------------------------===------------------=====
    
  public void setBottomPanel(String url){
    setBottomPanel(url,Color.white);                         
  }  

  public void setBottomPanel(String url, Color color){
    bottomPanel.removeAll();    
   
    // The status text uses 60% of the frame font size, e.g. 10 points gives 6.
    IconTextPanel p = new IconTextPanel(new ImageIcon(images.internet),url,color, (int)(frame.getFont().getSize()*0.6) );
    p.setPreferredSize(this.leftLabelSize);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill=GridBagConstraints.BOTH;

    gbc.insets=new Insets((int) (4*expand), (int) (3*expand), (int) (2*expand), 0);
    gbc.weightx=1.0;
    gbc.ipadx=5;
    gbc.gridx=0;
    bottomPanel.add(p,gbc);

    bottomPanel.setPreferredSize(new Dimension(frame.getWidth(),bottomPanelHeight ));
    bottomPanel.revalidate();     
  }

  //-------------------------------------------------------------------------  setRelations() 
  //   Updates title, languages and the list of relations.
  //   Returns "" on success, "No Relation" when the document has no relation.
 
  public String setRelations(){
    return setRelations(false,false);  
  }

  public String setRelations(boolean clearCurrentRelation, boolean loaded){
    titleBlink=true;
    String titleIds="", languageList="";
    int i=0;

    //----------------------------------------    Titlelist

    if( (dandDinstance.Titlelist)    != null ) {

      titleIds      =dandDinstance.Titlelist.getAttribute("Title");
      languageList  =dandDinstance.Titlelist.getAttribute("Language");

      // The Title and Language attributes of Titlelist are split into parallel lists. The number
      // of languages equals the number of title ids, and each id is replaced by its text.
      title =util.split(titleIds); 
      langs.numberOfLanguages=title.length;
      langs.languages=util.split(languageList);  
      langs.setLanguages(langs.languages);     
      
      for(i=0;i<title.length;i++){                     
        title[i]= docEId.getNodeValue(title[i]);          
      }                                           
    
      langs.setLanguage(getLanguageName());   
      setFrameTitle();
    } else {    
       // Without a Titlelist an error is shown, but the relation list is still rebuilt below.
       JOptionPane.showMessageDialog(frame,dict.get("Cannot get title: Loading Error"),dict.get("Error"),JOptionPane.ERROR_MESSAGE);          
    } 

    updateRelations();   
    // Returns before the current relation is cleared or docChange is set, so an instance without
    // relations changes neither.
    if(relations==null || relations.length==0){
      return "No Relation";
    }     

    if(clearCurrentRelation){
      currentRelationId=null;
    }
    if(!loaded){
      docChange=true;
    }

    return "";
  }

  public void setFrameTitle(){
    int newLangNo=getLanguageNumber();
    // Both the intro button and the frame title show the title for the current language.
    topPanel.IntroductionButton.setText(title[newLangNo]);      
    topPanel.setBackground(this.bgcolor);    
    topPanel.revalidate();    
    frame.setTitle(title[newLangNo]);
  }

  public void updateRelations(){

    NodeList     relationList = doc.getElementsByTagName("Relation");
    if(relationList==null) return;
    int numberOfRelations=relationList.getLength();
    // With no Relation elements this returns early, and the relation arrays keep whatever they
    // held before.
    if(numberOfRelations ==0) return;
    orderOfRelations=getOrderOfRelations(relationList);    //   nth block has order of [0 1 2 3 ]->[2 3 0 1]

    relations=new String[numberOfRelations];

    updateRelationAndNames(relationList);

  }

  public void updateRelationAndNames(NodeList relationList){  
    int numberOfRelations=relationList.getLength();

    relationShortNames=new String[numberOfRelations];
    relationLongNames =new String[numberOfRelations];
 
    String id1; String shortName1; String longName2;
    Element block;
   
    for (int i=0;i<numberOfRelations;i++){              
      block = (Element)relationList.item(orderOfRelations[i]);               
      id1     =block.getAttribute("Id")            ; relations[i]=id1              ;

      shortName1=block.getAttribute("ShortName"); relationShortNames[i]=shortName1;
      String longName       =  block.getAttribute("LongName");
      String[] longNames = util.split(longName);
      int languageNum    =  getLanguageNumber();
      // An out-of-range language number falls back to the first long name, e.g. language 2 with
      // two names uses entry 0.
      if(languageNum>=longNames.length)languageNum=0;

      longName2 = longNames[languageNum];
      longName2 = docEId.getNodeValue(longName2)           ; 
      longName2 = util.trim(longName2)         ;
      relationLongNames[i] =longName2 ;
    }

  }
  
  //   order of relations by the date of last update, ties broken by position
  private int[] getOrderOfRelations(NodeList blocks){
    int numberOfBlocks = blocks.getLength();
    int[] orderOfString=new int[numberOfBlocks];

    Map map=new TreeMap();
    Element element;
    
    for(int i=0;i<numberOfBlocks;i++){
      element = (Element)blocks.item(i);
      // The TreeMap sorts by key ascending. The key is the last update time in milliseconds, or
      // the position when no date is found, so undated relations (small keys) come before dated
      // ones. Equal keys are bumped by one, e.g. two relations stamped 1000 get keys 1000 and 1001
      // and keep their document order.
      Date lastUpdated=util.getLastDate(element);      
      Long number=new Long((long)i);
      if(lastUpdated!=null)number=lastUpdated.getTime();
      for(;;){       
        if(  !map.containsKey(number)  )break;
        number++;
      }     
      map.put(number, i);       
    }

    Set set=map.keySet();
    int i=0;
    for(Iterator iterator = set.iterator(); iterator.hasNext(); ){
      Long number=(Long)iterator.next();
      orderOfString[i]=(Integer)map.get(number);
      i++;
    }   
    return orderOfString;
  }

  //-------------------------------------------------------------------------    

  private class MyDropTargetAdapter extends DropTargetAdapter{
    public void drop(DropTargetDropEvent event){
      try{
        Transferable tr = event.getTransferable();
        // Only file lists are accepted; when several files are dropped, only the first is put into
        // the history.
        if(tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor )){
          event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
          List fileList = (List)tr.getTransferData(DataFlavor.javaFileListFlavor);
          if(fileList.size()!=0){
            drop=true;
            inputFile(fileList.get(0).toString() ); 

          }
        }
      }catch(Exception e){
        e.printStackTrace(System.err); 
      }

    }
  }  

  //------------------------------------------------------------------------   
  Point location(JComponent c){
    Point p=c.getLocationOnScreen();

    // The x position of the component and a y just below the top panel, used to place the save
    // prompt.
    return new Point(p.x, frame.getY()+topPanel.getHeight() );
  }

  //------------------------------------------------------------------------
  
  private void setOutAndErr(String errFile){    
    // An empty name keeps the current streams; if the file cannot be opened, output stays where it
    // was. Standard output and error share one stream.
    if(errFile.equals(""))return;         
    try{      
      PrintStream ps=new PrintStream(errFile);
      System.setOut(ps); 
      System.setErr(ps); 
    }catch(Exception ee){           
    }      
  }   

  public boolean isMac(){
    return mac;   
  } 

  public static boolean checkMac(){
    // A case-insensitive substring test on os.name, e.g. any name containing "Mac" counts;
    // checkWindows below works the same way with "windows".
    if(System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0)return true; else return false;
  } 

  public boolean isWindows(){
    return windows;   
  } 

  public static boolean checkWindows(){
    if(System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0)return true; else return false;
  }     

}
