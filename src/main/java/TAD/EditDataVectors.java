/*
 * Builds and runs a modal dialog that shows every vector of the current relation side by side, one
 * column per vector in the order ID, Aux, main (warp order), frequency. In it the user edits short
 * and long names, units, data types, level labels, explanations and NA padding. edit() blocks
 * until the dialog closes, writes name, unit and explanation changes into the document, and calls
 * newRelation to append a cloned relation when a data type, the levels or the padding changed. The
 * columns share parallel arrays indexed by column position, while fields such as index,
 * bodyString, codeIdsString and codenum carry results from one helper to the next, so those
 * helpers must run in the order the callers use. changeDataTypeDialog is a second path that
 * converts one vector from a small popup without opening the main dialog.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.TableRowSorter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the state of one open editor: most arrays are rebuilt by each edit() call and are indexed
 * by column position, so Ids[i], vMode[i], dvs[i], Datatypes[i] and the widget arrays at i all
 * describe the same vector.
 */
class EditDataVectors{
    TRAD env;
    Utility util;
    TextilePlotOptions txpOptions;
    boolean debug=false;
    int langNo;
    PossibleDataTypes possibleDataTypes;

    /**
     * Unit keys offered for Elapsed Time; Numeric2MarkExec also matches their display text against
     * a unit field to find the key for the other languages.
     */
    String[] eTimeUnits = {"msecs","secs","min","hours","days"};
    /**
     * Unit keys offered for Time; that combo is not editable, and the OK step stores Time units
     * with fix "neglect".
     */
    String[] timeUnits = {"date","date_time","time"};
    /**
     * Unit keys offered for Cardinal vectors, in an editable combo.
     */
    String[] cardinalUnits = {"counts","points","people"};
    /**
     * Unit labels offered in the editable Measurement combo; the empty first entry lets a
     * measurement be left without a unit.
     */
    String[] measurementUnits = {"",
                                 "\u00A5",
                                 "\u20AC",
                                 "$",
                                 "\u00A3",
                                 "yen",
                                 "yuan",
				 "\u00A2",
				 "\u0025",
				 "bit",                   
				 "byte",
				 "bps",
				 "cc",
				 "L",
                                 "mg",
				 "g",                   
                                 "kg",
                                 "mg/L",
                                 "t",
                                 "\u3395","\u3396","\u3397","\u3398","\u3399","\u339A",
                                 "\u339B","\u339C","\u339D","\u339E","\u339F","\u33A0","\u33A1","\u33A2",
                                 "\u33A3","\u33A4","\u33A5","\u33A6","\u33A7","\u33A8","\u33A9","\u33B0",
                                 "\u33B1","\u33B2","\u33B3","\u33B4","\u33B5","\u33B6","\u33B7","\u33B8",
                                 "\u33B9","\u33BA","\u33BB","\u33BC","\u33BD","\u33BE","\u33BF",
                                 "\u2103",
                                 "\u2109",
                                 "K",
				 "A",                   
				 "V",                   
				 "\u03A9",              
				 "Hz",                  
				 "dB",
				 "cd",                                      
				 "pH",
				 "mol",
				 "mol/L",                       
				 "W",                   
				 "kWh",
				 "N",                   
				 "J",
				 "cal",
				 "hp",
    };

    /**
     * Units written before the number; choosing one in a unit combo sets the field to left
     * alignment, which the OK step stores as "prefix".
     */
    String[] prefixUnits = {
	"\u00A5",
	"\u20AC",
	"$",
	"\u00A3"
    };

    /**
     * Unit keys offered for Frequency vectors, in an editable combo.
     */
    String[] frequencyUnits = {"records","frequencies"};

    Element Appendix = null;
    /**
     * Mode of each column as listed in the table-modes comment in edit(); it picks the label
     * colour and decides whether an id goes to IDvec, Aux or Columns on OK, and Numeric2Mark and
     * changeCodeExec may switch a column between 1 and 2.
     */
    private int[] vMode;
    /**
     * Aux, IDvec, Columns and With are space-separated id lists built on OK and read back by
     * newRelation through the getters.
     */
    String Aux="";
    String IDvec="";
    String Columns="";
    String With ="";
    String[] Ids;
    String[] Datatypes;
    DataVector[] dvs;
    /**
     * Text of the new data body written by Numeric2MarkExec and read by Numeric2Mark right after
     * it.
     */
    String bodyString="";
    /**
     * Number of values in the data body last read by Numeric2MarkExec or changeCodeExec; compared
     * with the level count to decide ID mode.
     */
    int bodylength = 0;
    /**
     * Level count produced by Numeric2MarkExec, at least 2 once it returns.
     */
    int codenum = 0;
    /**
     * Space-separated ids of the per-language code elements created by Numeric2MarkExec, stored as
     * the new vector's Code attribute.
     */
    String codeIdsString = "";
    /**
     * Current level count per column; changeCodeExec updates it, and an ID column whose count no
     * longer equals nlevelsOrig is listed as Aux on OK.
     */
    int[] nlevels;
    int[] nlevelsOrig;
    /**
     * Maps display position to main vector index; for ord {2,0,1} main vector 2 comes first.
     */
    int[] ord = null;
    /**
     * order is the ordering chosen when the level dialog is confirmed, Order the one it was opened
     * with; updateCode treats a difference as a change.
     */
    String order = null;
    String Order = null;
    JButton[] codeButton;
    String[] IDshortnames;
    String[] IDlongnames;
    JCheckBox[] ckbox;
    JTextField[] IDlongText;
    JTextField[] IDshortText;
    JCheckBox[] IDckbox; 
    JTextField[] longText;
    JTextField[] shortText;
    JTextField[] unitText;
    JComboBox[] unitCombos;
    String[] ufixs;
    String[] explanations;
    JTextField unitByString;
    JScrollPane sp;
    JPanel spec;
    GridBagConstraints gbc;
    /**
     * Set when a column's data type combo changes; its level button then refuses to open until OK
     * has been pressed.
     */
    boolean[] datatypeChanged;
    boolean[] changeDataType = null;
    boolean dataTypeChange = false;
    boolean markChange = false;
    boolean padding = false;
    boolean[] unitOK;
    String targetObjectAttr=null;
    /**
     * Marks columns whose id now names a newly created vector; such columns cannot have their
     * levels edited in the same session.
     */
    boolean[] newVector;
    /**
     * Column whose level dialog is open; set by the level button and read by updateCode and
     * changeCodeExec.
     */
    int index;
    /**
     * 1 means the main dialog closed without OK; the OK button sets 0 before hiding it.
     */
    int dvflag  =  1;
    /**
     * Same as dvEflag for the all-at-once edit dialog.
     */
    int nmflag  =  1;
    int dvEflag =   1;
    JButton[] dtypeButton;
    /**
     * Shared builder that several methods replace with a new instance and set to null when done,
     * so it must not be relied on between calls.
     */
    StringBuilder sb=new StringBuilder();
    /**
     * Value and frequency rows of the level dialog; row i stands for level i+1, with NA as an
     * extra last level.
     */
    ValueAndFrequency[] vf=null;
    JButton[] eButton;
    MyJDialog changeDataTypePopup;
    HtmlText htmlText;
    DataTypeComboListener dataTypeComboListener;
    UnitComboListener unitComboListener;
    Dimension Size0;
    /**
     * One entry per column: an empty list until a Mark column is switched to a time type, then the
     * time format config for its labels, or null when none was obtained; Mark2Numeric reads it on
     * OK.
     */
    ArrayList timeConfigs;
    TimeUtility timeUtil;
    /**
     * Item of the last DESELECTED data type event, used by the SELECTED event that follows it.
     */
    Object deselectedItem;
    Point changeDataTypePopupLocation;
    FlowLayout flow;
    JPanel bp;
    /**
     * Labels shown in the level dialog, with "<NA>" appended when the vector has NA values.
     */
    String[] Code;
    /**
     * Ids of the source and target Mark vectors picked in the mapping dialog.
     */
    String fromId=null;
    String toId=null;
    JButton exeButton;
    /**
     * Relations offering at least two Mark vectors, filled by numMapTable together with their long
     * and short names.
     */
    String[] relationIds;
    String[] longNames;
    String[] shortNames;
    /**
     * Table of the open level dialog; the mapping dialog writes mapped labels into its second
     * column.
     */
    JTable tbl;

    //***** [[[Set attributes of DataVectors]]] *********
    EditDataVectors( TRAD env ){
	// The shared GridBagConstraints is reused by edit, setCodeButton and setUnitButton, which each
	// set gridx and gridy before adding a widget.
	this.env = env;
	util  = env.util; 
        txpOptions = env.txpOptions;
	gbc = new GridBagConstraints();
        timeUtil = new TimeUtility(env);
        possibleDataTypes = new PossibleDataTypes(env);
    }

    public String getColumns(){return Columns;}
    public String getIDvec(){return IDvec;}
    public String getAux(){return Aux;}
    public String getWith(){return With;}  

    /**
     * Hides the main and secondary dialogs and stops an external editor process left running by
     * ExplanationThread.
     */
    public void Reset(){
        if(env.dg0!=null){env.dg0.setVisible(false);}
        if(env.dg1!=null){env.dg1.setVisible(false);}
        if(htmlText != null && htmlText.process != null && htmlText.process.isAlive()){ 
            htmlText.process.destroy();
        }
    } //Reset

    /**
     * Returns null when the dialog is refused, cancelled or left without changes, "" when only
     * names, units or explanations changed, and "new" after newRelation has appended a relation.
     */
    public String edit(){
        // A second editor cannot open while the first is showing.
        if(env.dg0!=null && env.dg0.isVisible()){util.beep(); return null;}
        Element e;	
        langNo = env.getLanguageNumber();
        Relation relation = env.getRelation();
	// The utility flags are set by util.setLongAndShort, setUnit and setExplanation and read at
	// the end to decide what to refresh.
	util.shortNameChange=false;
	util.longNameChange=false;
	util.unitChange=false;
        util.ufixChange=false;
	util.expChange=false;
	dataTypeChange=false;
	markChange=false;
	padding=false;

	String title=env.dict.get("Attributes of Data Vectors");
        env.dg0= new MyJDialog(env.frame,env);
        JPanel headerPanel=((MyJDialog)env.dg0).getHeaderPanel();
	JPanel hp=new JPanel();
        hp.setBackground(env.bgcolor);
	hp.add(new JLabel(env.images.ScaledIcon(env.images.warp,1.6f)));
	JLabel header=new JLabel(title);
        header.setBackground(env.bgcolor);
	headerPanel.add(header,BorderLayout.CENTER);
	headerPanel.add(hp,BorderLayout.WEST);

        // Sized for the main vectors plus one slot for the frequency vector, which is stored right
        // after the ordered main vectors.
        String[] Ids_ = new String[relation.getNumberOfColumns()];
	Ids = relation.getMainVectorIds();
	String frequencyId=relation.getFrequencyId();

        if(Ids.length!=0){
            // Main vectors are taken in warp order so the columns match the plot.
            ord = (env.getTextilePlot().getVisualAnalogue()).getOrderOfWarps();
            for(int i=0; i<ord.length; i++) {
                Ids_[i] = Ids[ord[i]];
            }
            if(frequencyId != null) Ids_[ord.length] = frequencyId;//添え字注意
        }

        String[] IDIds_ = relation.getIDIds();
        String[] AuxIds_ = relation.getAuxIds();

        // Ids_ already holds the frequency vector, if any
        int vNum = IDIds_.length + AuxIds_.length + Ids_.length ;
        Ids  = new String[vNum] ;
        vMode = new int[vNum] ;
        dvs   = new DataVector[vNum] ;
        unitOK  = new boolean[vNum] ;
        Datatypes = new String[vNum] ;
        nlevels   = new int[vNum] ;
        nlevelsOrig = new int[vNum] ;
        // One empty list per column, so a column never switched to a time type is told apart from
        // one whose config failed (null).
        timeConfigs  = new ArrayList(vNum);
        for(int i=0;i<vNum;i++) {
        timeConfigs.add(new ArrayList());
        }

        String[] shortNameVals = new String[vNum] ;
        String[] longNameVals   = new String[vNum] ;
        eButton = new JButton[vNum] ;
        String[] explanationSrc = new String[vNum] ;

        // table modes: 1 ID, 2 Aux, 3 data vector, 4 frequency, 5 response
        if(frequencyId != null){
                // The frequency column is filled before the loop so the loop can skip the last
                // index.
                vMode[vNum - 1] = 4;
                dvs[vNum - 1] = relation.getFrequencyDv();
                Ids[vNum - 1] = frequencyId;
        }

        // Columns are laid out ID vectors first, then Aux, then main vectors, then frequency.
        for(int i=0; i<vNum; i++){
            if(i < IDIds_.length){
                Ids[i] = IDIds_[i];
                vMode[i] = 1;
                dvs[i] = relation.getIDVector(i);
            }
            else if(i < IDIds_.length+AuxIds_.length){
                Ids[i] = AuxIds_[i-IDIds_.length];
                vMode[i] = 2;
                dvs[i] = relation.getAuxVector(i - IDIds_.length);
            }
            else if(frequencyId!=null & i == vNum-1){
                // the frequency vector has been set above
            }
            else{
                Ids[i] = Ids_[i-IDIds_.length-AuxIds_.length];
                vMode[i] = 3;
                // The main vector is fetched through ord, keeping dvs[i] in step with Ids[i].
                dvs[i] = relation.getMainVector(ord[i-IDIds_.length-AuxIds_.length]);
                // Response vectors get mode 5 only for their label colour; on OK they go into
                // Columns like mode 3.
                if(dvs[i].getVariableType()==DataVector.RESPONSE){vMode[i]=5;}
            }           
            e = env.docEId.getElement(Ids[i]);
            // The level count comes from the language-0 labels; a vector without labels, or a
            // column with no vector, keeps 0.
            if(dvs[i]!=null){
                String[] code = dvs[i].getCode(0);
                if(code==null){
                    nlevels[i]=0;
                }
                else{
                    nlevels[i] = code.length;
                }
            }
            nlevelsOrig[i] = nlevels[i];
            // getDataType may report a Mark as "Ordered Mark", which is the form the combo and
            // changeDataType use.
            Datatypes[i] = getDataType(e, nlevels[i]);
            unitOK[i] = isUnitOK(Datatypes[i]);
            shortNameVals[i] = e.getAttribute("ShortName").trim();
            longNameVals[i]  = env.docEId.getLongName(Ids[i],langNo).trim();
            String expln = e.getAttribute("Explanation");
            if(!(expln == null || expln.equals(""))){
                // The Explanation attribute lists one element id per language; only the current
                // language's id is kept.
                explanationSrc[i] = util.split(expln)[env.getLanguageNumber()];
            }
        } //for(int i=0; i<vNum; i++){

        // explanationSrc holds element ids; getExplanations turns them into text, using "" where a
        // column has none.
        explanations = getExplanations(explanationSrc);

        ExplanationMouseAdapter expMouseAdapter = 
	    new ExplanationMouseAdapter(longNameVals, explanationSrc);
 
        longText  = new JTextField[vNum];
        shortText = new JTextField[vNum];
        unitText  = new JTextField[vNum];
        unitCombos = new JComboBox[vNum];
        // The listeners keep references to these arrays, which are filled later in the loop and by
        // setUnitCombo.
        unitComboListener = new UnitComboListener(unitCombos);
        ufixs = new String[vNum];
	newVector = new boolean[vNum];
	JComboBox[] dataTypeCombo = new JComboBox[vNum];
	datatypeChanged = new boolean[vNum];
        dataTypeComboListener = new DataTypeComboListener(dataTypeCombo,datatypeChanged,unitText);
	// A local array, separate from the ckbox field; the OK loop reads this one.
	JCheckBox[] ckbox = new JCheckBox[vNum];
	codeButton = new JButton[vNum];
        Color blankColor=Color.black;
        javax.swing.border.Border lineBorder = new LineBorder(blankColor,1,true);
    
	//********** [[[ ID ]]] ***************************************************
	JLabel infoId = new JLabel("Id",JLabel.CENTER);

	//********* [[[ ShortName ]]] **************************************************
	JLabel infoSN = new JLabel(new ImageIcon(env.images.shortName));
	infoSN.setToolTipText(env.dict.getDisp("ShortName"));
	infoSN.setBackground(env.bgcolor2);
	infoSN.setOpaque(true);
	infoSN.setBorder(new BevelBorder(BevelBorder.RAISED)); 	
	JPanel jpinfoSN = new JPanel();
	jpinfoSN.setLayout(new FlowLayout(FlowLayout.LEFT));
	jpinfoSN.add(infoSN);

	//********** [[[ LongName ]]] *************************************************
	JLabel infoLN = new JLabel(new ImageIcon(env.images.longName));
	infoLN.setToolTipText(env.dict.getDisp("LongName"));
	infoLN.setBackground(env.bgcolor2);
	infoLN.setOpaque(true);
	infoLN.setBorder(new BevelBorder(BevelBorder.RAISED));
	JPanel jpinfoLN = new JPanel();
	jpinfoLN.add(infoLN);

        //************* [[[ Unit ]]] *******************************************
	JLabel infoU = new JLabel( new ImageIcon(env.images.unit));
        infoU.setToolTipText(env.dict.getDisp("Unit"));
	JPanel jpinfoU  = new JPanel();
	infoU.setBackground(env.bgcolor2);
	infoU.setOpaque(true);
	infoU.setBorder(new BevelBorder(BevelBorder.RAISED));
	jpinfoU.add(infoU);	
	JLabel infoTp = new JLabel( new ImageIcon(env.images.type));
        infoTp.setToolTipText(env.dict.getDisp("DataType"));	
	JLabel infoLVS= new JLabel(new ImageIcon(env.images.mark));
        infoLVS.setToolTipText(env.dict.getDisp("Levels"));	
	JLabel infoPad= new JLabel(env.dict.getDisp("Pad NA"),JLabel.CENTER);		
	JLabel infoEp = new JLabel(new ImageIcon(env.images.info));
        infoEp.setToolTipText(env.dict.getDisp("Explanation"));
	infoEp.setBorder(new BevelBorder(BevelBorder.RAISED));
	JPanel jpinfoEp = new JPanel(); 
	jpinfoEp.add(infoEp);
	//************** [[[ spec ]]] *****************************************************
	spec = new JPanel();
	spec.setLayout(new GridBagLayout());
	gbc.fill= GridBagConstraints.HORIZONTAL; 
	gbc.insets = new Insets(2,20,0,0);
	gbc.gridy = 0;
	gbc.gridx = 0;
	gbc.anchor = GridBagConstraints.WEST;
	spec.add(infoId,gbc);
	gbc.gridy = 1;
	spec.add(jpinfoSN,gbc);
	gbc.gridy = 2;
	spec.add(jpinfoLN,gbc);
	gbc.gridy = 3;
	spec.add(jpinfoU,gbc);
	gbc.gridy = 4;
	spec.add(infoTp,gbc);
	gbc.gridy = 5;
	spec.add(infoLVS,gbc);
	gbc.gridy = 6;
	spec.add(jpinfoEp,gbc);
	gbc.gridy = 7;
        spec.add(infoPad,gbc);

	//insert blocks
        for(int i=0; i<vNum; i++) {
            e = env.docEId.getElement(Ids[i]);
            // Only the first column has a left inset; the header icons sit in column 0.
            if(i>0) {gbc.insets = new Insets(0,0,0,0);}
	    gbc.gridx = i+1;
	    //ID
            gbc.gridy = 0;
	    JLabel idLabel = new JLabel(Ids[i]);
	    idLabel.setForeground(txpOptions.variableModeColor[vMode[i]]);
        
	    spec.add(idLabel,gbc);
	    //ShortName
	    gbc.gridy = 1;
	    shortText[i] = new JTextField(shortNameVals[i],10);
	    spec.add(shortText[i],gbc);
	    //LongName
	    gbc.gridy = 2;
	    longText[i] = new JTextField(longNameVals[i],10);
	    spec.add(longText[i],gbc);
	    //Unit
            if(vMode[i]!=1  & unitOK[i]){
                String valUnit = "";
                String unit = e.getAttribute("Unit");  
                if(!(unit==null || unit.equals(""))){
                    // The Unit attribute lists one element id per language; that element supplies
                    // the unit text and whether it is a prefix or postfix.
                    String unitId = util.split(unit)[langNo];
                    Element unitElement = env.docEId.getElement(unitId);
                    if(unitElement!=null){
                        valUnit = util.getValue(unitElement);
                        ufixs[i]= util.getFix(unitElement);
                    }
                }
                // first=true builds the combo without touching unitOK, which was set from isUnitOK
                // above.
                setUnitButton(Datatypes[i],valUnit,i,true);
            }
	    //DataType
            gbc.gridy = 4;
            if(dvs[i]!=null){
                dataTypeCombo[i] = dataTypeCombo(Datatypes[i],e,dvs[i],nlevels[i],vMode[i]);
                dataTypeCombo[i].addItemListener(dataTypeComboListener);
                // The action command carries the column index that every listener parses back.
                dataTypeCombo[i].setActionCommand(String.valueOf(i));
                spec.add(dataTypeCombo[i],gbc);
            }
            String levelsText="";
	    //CodeButton
            if(nlevels[i] > 0){
                setCodeButton(Datatypes[i],i,true);
	    }
	    //Explanation
            gbc.gridy=6;
	    String btext=util.elipsis(explanations[i],env.maxLabelLength);
	    eButton[i] = new JButton(btext);
	    // Explanation buttons take the text field's size, so long explanations are cut by
	    // util.elipsis instead of widening the column.
	    eButton[i].setPreferredSize(shortText[i].getPreferredSize());
	    eButton[i].addMouseListener(expMouseAdapter);
	    eButton[i].setActionCommand(String.valueOf(i));
	    spec.add(eButton[i],gbc);
            gbc.gridy=7;
            // Every non-ID column gets a checkbox object so the OK loop can test it, but only Mark
            // vectors inside the data body that canbePadded accepts get one shown.
            if(vMode[i]!=1){
                ckbox[i] = new JCheckBox(env.dict.getDisp("pad"));
		if(Datatypes[i].equals("Mark") && canbePadded(Ids[i]) && !(dvs[i].outsideDataBody)){
                    spec.add(ckbox[i],gbc);
                } 
            }
        } //for(int i=0; i<vNum; i++) done
 
        // Clicking a header icon edits that row for all columns at once; the unit icon reacts only
        // when some column takes a unit.
        infoSN.addMouseListener(new AllAtOnceAdapter(shortText,env.dg0,"ShortNames",env.images.shortName));
        infoLN.addMouseListener(new AllAtOnceAdapter(longText,env.dg0,"LongNames",env.images.longName));
	if(util.any(unitOK))
            infoU.addMouseListener(new AllAtOnceAdapter(unitText,env.dg0,"Units",env.images.unit));
	infoEp.addMouseListener(new AllAtOnceAdapter(true,env.dg0,"Explanation",env.images.info));
   
        sp = new JScrollPane(spec);
        // Size0 is computed once per instance and reused, also by setCodeButton when it rebuilds
        // the scroll pane.
        if(Size0==null){
            int w = env.frame.getWidth() - 
                env.topPanel.metaEdMenuBar.getX() - env.topPanel.danddEdMenu.getX()-5;
            int h = (int)(250*env.expand);
            Size0 = new Dimension(w,h);
        }
        sp.setPreferredSize(Size0);	

        sp.getHorizontalScrollBar().setBlockIncrement(20);
	sp.getHorizontalScrollBar().setUnitIncrement(20);

        JPanel p  = ((MyJDialog)env.dg0).getContentPanel();
	p.add(headerPanel,BorderLayout.NORTH);
        p.add(sp,BorderLayout.CENTER);
	JPanel p2 = new JPanel(); 	    
	JButton okButton = new JButton("OK");
        // Stays 1 unless OK is pressed; the modal setVisible(true) below blocks until the dialog
        // is hidden, after which this flag tells OK from close.
        dvEflag=1;
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                // OK is refused while the external editor still runs, so its output cannot arrive
                // after the values have been written.
                if(htmlText != null && htmlText.process != null && htmlText.process.isAlive()){
		    JOptionPane.showMessageDialog(env.frame,
                        env.dict.get("Close Editor First"),"",JOptionPane.ERROR_MESSAGE);
                    return;
		}
                dvEflag=0; 
                env.dg0.setVisible(false);
	    }
        });
	p2.add(okButton);
	p.add(p2,BorderLayout.SOUTH);  
	env.dg0.add(p);
        env.dg0.pack();

        int x=env.frame.getX()+env.topPanel.metaEdMenuBar.getX()+env.topPanel.danddEdMenu.getX();
        int y=env.frame.getY()+env.topPanel.getHeight()+5;
	env.dg0.setLocation(x,y);  
	env.dg0.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
	env.dg0.setVisible(true);  
        
	//***** jumps from here as buttons are pressed **************************
	
	//*** Cancel ***
        if(dvEflag==1) {
            if(htmlText != null && htmlText.process != null && htmlText.process.isAlive()){ 
                htmlText.process.destroy();
            }
	    return  null;
	}

	//*** OK ***
	// blank ShortNames are not accepted; the dialog is shown again
	while(util.isBlank(shortText))
	{
	    // Each pass re-shows the same dialog with a red warning title; closing it again without OK
	    // leaves edit returning null.
	    dvEflag=1;
	    env.dg0.setTitle(env.dict.get("No blank ShortName allowed!"));
            env.dg0.setForeground(Color.red);
	    env.dg0.setVisible(true);  	
	    if(dvEflag==1) return null;
	}

        // Repeats until the data type choices pass the frequency check; a dialog closed without OK
        // ends the method with null.
        while(true) {
            dvEflag=1;

            String[] dataTypesNew   = new String[Ids.length];
            int countFreq=0;
            for(int i=0; i<dataTypeCombo.length; i++){  
                dataTypesNew[i] = (String)dataTypeCombo[i].getSelectedItem();
                // Only main vectors (mode 3) switched to Frequency count; an existing frequency
                // column has mode 4.
                if((vMode[i] == 3)&(dataTypesNew[i].equals("Frequency"))){countFreq++;}
            }
            //No multiple Frequency
            if(countFreq > 1 || (countFreq == 1 && Ids_.length == 1)) {
                // Rejected cases are two new Frequency vectors, or a Frequency choice when Ids_
                // holds a single column.
                env.dg0.setTitle(env.dict.getDisp("No multiple Frequency data vectors allowed"));
                if(Ids_.length == 1) {
                    env.dg0.setTitle(env.dict.getDisp("A Frequency data vector only"));
                }
                env.dg0.setForeground(Color.red);
                env.dg0.setVisible(true);
                if(dvEflag== 1) return null;
            }
            else{
                String Columns_ = "";
                String aux = "";
                IDvec = "";
                With = env.getCurrentRelationElement().getAttribute("With");

                for(int i=0; i < dataTypeCombo.length; i++){
                    // Padding creates a vector named after the id plus "_" and renames the id
                    // inside With too, so later steps work on the padded vector.
                    if(vMode[i]!=1 & ckbox[i]!=null && ckbox[i].isSelected()) {
                        String id_ = Pad(Ids[i]);
                        if(With != null && !With.equals("")){
                            With = replaceWith(Ids[i],id_,With);
                        }
                        Ids[i] = id_; //ids is replaced here
                        newVector[i] = true;
                        padding = true;
                    } 
                    // changeDataType gets the padded id when padding ran first; a null result
                    // (cancelled target object or unusable time labels) abandons the whole edit.
                    if(!Datatypes[i].equals(dataTypesNew[i])){
                        dataTypeChange = true;
                        String id_ = changeDataType(Datatypes[i],dataTypesNew[i],Ids[i],newVector[i],i);
                        if(id_==null){return null;}
                        // A differing id means a new vector was created, which blocks further
                        // level editing for this column.
                        newVector[i] = newVector[i] | (!id_.equals(Ids[i])) ;
                        Ids[i] = id_;
                        Datatypes[i] = dataTypesNew[i];
                    }

                    // An ID vector keeps its role only while its level count is unchanged;
                    // otherwise it is listed as Aux.
                    if(vMode[i] == 1){
                        if(nlevels[i]==nlevelsOrig[i])IDvec += " " + Ids[i];
                        else aux += " " + Ids[i];
                    }

                    if( vMode[i] == 2){
                        aux += " " + Ids[i];
                    }

                    // Modes 3, 4 and 5 all become Columns, so the frequency and response vectors
                    // stay in the relation's columns.
                    if( vMode[i] >= 3){    
                        Columns_ += " " +  Ids[i];
                    }
                } //for(int i=0; i < dataTypeCombo.length; i++)

                //***** Datatypes[i] *****
                setDataTypes(Ids,Datatypes);
                // setDataTypes has written the chosen types (Ordered Mark stored as Mark); the
                // leading spaces left by the concatenation are trimmed here.
                Aux = aux.trim();
                IDvec = IDvec.trim();
                Columns = Columns_.trim();
                //** long short names
                String[] Ids_tmp = util.setLongAndShort(env.doc,Ids,longText,shortText,langNo,false,null); //set names
                // The util.set methods return a new id array when they returned renamed ids,
                // otherwise null, so Ids keeps the latest ids.
                if(Ids_tmp != null){
                    Ids = Ids_tmp;
                }

                String[] units    = new String[Ids.length];
                String[] unitfixs = new String[Ids.length];
                // Only columns with a unit get entries; the others stay null and are skipped by
                // util.setUnit through unitOK.
                for(int i=0; i<Ids.length; i++){
                    // The typed text wins over the combo selection, and dict.getKey turns the
                    // displayed text back into its dictionary key.
                    if(unitOK[i]){
                        String unit = unitText[i].getText().trim();
                        if(unit.equals("")){
                            unit = (String)unitCombos[i].getSelectedItem();
                        }
                        units[i] = env.dict.getKey(unit);
                        // Time units are stored with fix "neglect"; for other types left alignment
                        // means "prefix" and anything else "postfix".
                        if(Datatypes[i].equals("Time")){
                            unitfixs[i] = "neglect";
                        }
                        else{
                            unitfixs[i] = "postfix";
                            if(unitText[i].getHorizontalAlignment()==JTextField.LEFT) {
                                unitfixs[i] = "prefix";
                            }
                        }
                    }
                }
                Ids_tmp = util.setUnit(env.doc,Ids,units,unitfixs,unitOK,langNo,false,null);
                if(Ids_tmp != null){
                    Ids = Ids_tmp;
                }
                Ids_tmp = util.setExplanation(env.doc,Ids,explanations,langNo,false,null);
                if(Ids_tmp != null){
                    Ids = Ids_tmp;
                }
                env.dg0.setVisible(false);
                break;
            } //else no Freq
        }//while(true) 

        // Without a structural change no new relation is made; if nothing changed at all null is
        // returned, otherwise the views are refreshed in place.
        if( !dataTypeChange & !markChange & !padding ){
            if(!(util.shortNameChange||util.longNameChange||util.unitChange||
               util.ufixChange) &&!util.expChange){
               return null;
               }

               // This local dvs shadows the field and holds the relation's main vectors, which
               // reload their names and units.
               DataVector[] dvs = relation.getMainVectors();
               for(int i=0;i<dvs.length;i++){
                   dvs[i].updateNamesAndUnit();
               }
               // A unit change affects the weft legend and the parallel coordinate plot, so both
               // are rebuilt.
               if(util.unitChange){
                   WeftColoring weftColoring = env.getWeftColoring();
                   if(weftColoring!=null && weftColoring.getLegend()!=null){
                       weftColoring.setLegend();
                   }
                   env.getParallelCoordinate().setVisualAnalogue();
               }
               env.getTxpPanel().setPanel();


               return "";
        }
        // A data type, level or padding change needs new vector ids, so a new relation built from
        // the lists gathered above is appended.
        newRelation();
        return "new";
    }

    /**
     * Clones the current relation with a new short name and a long name listing the kinds of
     * change, and returns quietly if util.getNewRelationLongNameAttr yields null.
     */
    void newRelation(){
        //***** New Relation Factory *****
        String ds = util.getNewRelationShortName(env.rel,"d");
        // With a data type change and padding the long name becomes the dictionary text of
        // "DataType" and "Padding" joined by a comma, followed by that of "Change".
        String dl = "";
        if(dataTypeChange){dl+=","+env.dict.get("DataType");}
        if(markChange){dl+=","+env.dict.get("Marks");}
        if(padding){dl+=","+env.dict.get("Padding");}
        if(dl.startsWith(",")){dl= dl.substring(1);}
        dl +=env.dict.get("Change");
        dl = util.getNewRelationLongNameAttr(env.rel,dl); 
        if(dl==null){return;}
        Element re = env.docEId.getElement(env.currentRelationId);
        Element nre = util.cloneRelation(re,ds,dl);  
        // The lists come from the edit() that just ran, read through env.editDataVectors.
        nre.setAttribute("Columns",env.editDataVectors.getColumns());
        nre.setAttribute("Aux",env.editDataVectors.getAux());
        nre.setAttribute("IDvec",env.editDataVectors.getIDvec());
        nre.setAttribute("With",env.editDataVectors.getWith());

        String to = nre.getAttribute("TargetObject");
        // A target object made by a Frequency change wins; otherwise a clone without one gets
        // "Target Object" in every language.
        if(env.editDataVectors.targetObjectAttr!=null){
            nre.setAttribute("TargetObject",env.editDataVectors.targetObjectAttr);
        }else{
            if(to==null || to.equals("")){    
                String[] names = new String[env.langs.numberOfLanguages];
                for(int i=0; i<names.length; i++){
                    names[i] = "Target Object"; 
                }
                to = util.makeNamesAttr(ds,names,env.doc);
                nre.setAttribute("TargetObject",to);
            }
        } 
        // The stamped clone is appended to the Data element and the relation view is told to
        // restart.
        util.Stamp(nre);
        Element rel = env.getDandDInstance().Data;
        rel.appendChild(nre);
        env.relationChange = true;
        env.showRelationTaskStart();
    } //newRelation

    /**
     * Same combo without the frequency exclusion, as used by the main dialog.
     */
    JComboBox dataTypeCombo(String datatype, Element e, DataVector dv, int nlevels, int mode){  
        return dataTypeCombo(datatype,e,dv,nlevels,mode,false);
    }
    
    JComboBox dataTypeCombo(String datatype, Element e, DataVector dv, int nlevels, int mode, boolean excludeFreq){
        // The offered types depend on the current type, the element and whether the data lies
        // outside the data body.
        int bType = DataVector.DataType2int(datatype);
        String[] dataTypes = possibleDataTypes.get(bType,e,dv.outsideDataBody);
        // With excludeFreq set, a non-Frequency vector cannot be turned into a second Frequency
        // when the relation already has one.
        if(excludeFreq & bType != DataVector.FREQUENCY & isThereFrequency()){
            dataTypes = excludeFrequency(dataTypes);
        }
        JComboBox combo = new JComboBox(dataTypes);
        // A heavyweight popup is used.
        combo.setLightWeightPopupEnabled(false);
	// Items stay dictionary keys such as "Mark" while the renderer shows their translated text.
	combo.setRenderer(new MyCellRenderer());
        combo.setEditable(false);
	combo.setEnabled(true);
	// Ordered Mark, Mark and Logical cannot be changed when they have no levels.
	if((bType == DataVector.MARK || bType == DataVector.LOGICAL
            || bType == DataVector.ORDERED_MARK)&& nlevels  == 0){combo.setEnabled(false);}
        // Mark, Ordered Mark and Logical without labels are disabled by the check above, and
        // mode-1 columns here.
        if(mode == 1) combo.setEnabled(false); // ID vectors keep their data type
        return combo;
    }
    
    /**
     * Shows each combo item through env.dict.getDisp so the stored value stays the untranslated
     * key.
     */
    class MyCellRenderer extends JLabel implements ListCellRenderer{
        public Component getListCellRendererComponent(
    JList list,Object value,int index,boolean isSelected,
    boolean cellHasFocus){
            setText(env.dict.getDisp(value.toString()));
            return this;
        }
    }
    
    /**
     * Reacts to a data type choice in the main dialog: asks for a time format when needed, marks
     * the column changed, rebuilds its unit and level widgets, and with Shift applies the choice
     * over a range.
     */
    class DataTypeComboListener implements ItemListener{
        JComboBox[] combos;
        JTextField[] unitText;
        int prevIndex=-1;
        Object prevSelectedItem;
        boolean busy=false;
        boolean[] datatypeChanged;
	DataTypeComboListener(JComboBox[] combos,boolean[] datatypeChanged,JTextField[] unitText){
            this.combos = combos;
            this.unitText = unitText;
	    this.datatypeChanged = datatypeChanged;
	}
	/**
	 * Swing fires DESELECTED for the old item before SELECTED for the new one, so the first event
	 * only records the old item.
	 */
	public void itemStateChanged (ItemEvent e){
            ((JComboBox)e.getSource()).setPopupVisible(false);
	    if(e.getStateChange() == ItemEvent.DESELECTED){
                deselectedItem=e.getItem();
		return;
	    }
            Object item = e.getItem();
            // The guard below ignores the event that restores an old item after a failed time
            // config: with timeConfigs null, moving from Time back to Mark fires DESELECTED of
            // Time, and that SELECTED event returns early.
            int index = Integer.parseInt(((JComboBox)e.getSource()).getActionCommand());
            //セットされたり、自分がDeselect時に他のComboからSelectされたりしたくないEvent:
            //1)timeConfigsないのにTime/Elapsed Timeに取られたり、Time/Elapsed TimeをDeSelectしたりすること
            //2)Mark/OrderedMarkをDeselectし
            //Time/Elapsed TimeのComboに取られたりすること。
            if((timeConfigs.get(index)==null) & (((String)deselectedItem).equals("Time") | ((String)deselectedItem).equals("Elapsed Time")) ){return;}
            // Changing a Mark to a time type needs a time format for its labels, which is asked
            // for now. A null config (dialog cancelled, or labels in no time format) puts the old
            // item back.
            if( (deselectedItem.toString().equals("Mark") | deselectedItem.toString().equals("Ordered Mark")) 
              & (item.toString().equals("Time") | item.toString().equals("Elapsed Time")) ){
                // The first label in the current language is the sample tested for a time format
                // and used to build the config.
                JComboBox combo=((JComboBox)e.getSource());
                String label = dvs[index].getCode(langNo)[0];
                // config reads the separators that isTimeFormat finds in the label
                ArrayList config = timeUtil.isTimeFormat(label) ?
                    timeUtil.config(label,combo.getLocationOnScreen(),item.toString()) : null;
                // The config, or null, is kept per column for Mark2Numeric to use on OK.
                timeConfigs.set(index,config);
                if(config==null){
                    combo.setSelectedItem(deselectedItem);
                    combo.setForeground(Color.black);           
                    return;
                }
            }
            // Blue marks a changed type, and the unit and level widgets are rebuilt to suit the
            // new type.
            combos[index].setForeground(Color.blue);
            datatypeChanged[index]=true;
            setUnitButton((String)item,"",index,false);
            setCodeButton((String)item,index,false);

            // With Shift held, the same type chosen in two columns is copied to all columns
            // between them; busy stops the selections made by dataTypeOthello from starting
            // another range.
            if(env.getVisualOperation().shiftKeyPressed && !busy && prevIndex!=-1){
                busy = true;
                dataTypeOthello(prevIndex,prevSelectedItem,index,item,combos);
                busy = false;
            }
            prevIndex = index;
            prevSelectedItem = item;
	    spec.validate();
        }
    }
    
    /**
     * Reacts to a unit choice: colours the field blue, switches to left alignment for prefix
     * units, and with Shift copies the unit over a range of columns.
     */
    class UnitComboListener implements ItemListener{
        JComboBox[] combos;
        int prevIndex=-1;
        Object prevSelectedItem;
        boolean busy=false;
	UnitComboListener(JComboBox[] combos){
            this.combos = combos;
	}
	public void itemStateChanged (ItemEvent e){
	    if(e.getStateChange() == ItemEvent.DESELECTED) return;
            Object item = e.getItem();
            int index = Integer.parseInt(((JComboBox)e.getSource()).getActionCommand());
            unitText[index].setForeground(Color.blue);
            if(env.util.match(unitText[index].getText(),env.dict.getDisp(prefixUnits))){
                unitText[index].setHorizontalAlignment(JTextField.LEFT);
            }
            if(env.getVisualOperation().shiftKeyPressed && !busy && prevIndex!=-1){
                busy = true;
                unitOthello(prevIndex,prevSelectedItem,index,item,combos);
                busy = false;
            }
            prevIndex = index;
            prevSelectedItem = item;
	    spec.validate();
        }
    }

    /**
     * Pressing Enter in a unit field flips it between left and right alignment, which the OK step
     * stores as prefix or postfix.
     */
    class UnitTextActionListener implements ActionListener{
        JTextField jtf;
        UnitTextActionListener(JTextField jtf){
            this.jtf = jtf;
        }
        public void actionPerformed(ActionEvent e){
            if(jtf.getHorizontalAlignment() == JTextField.LEFT){
                jtf.setHorizontalAlignment(JTextField.RIGHT);
            }else{
                jtf.setHorizontalAlignment(JTextField.LEFT);
            }
        }
    }

    /**
     * Left-clicking an explanation button opens ExplanationDialog for that column, placed at five
     * sixths of the main dialog's height; LongNames supplies the title and Eid the explanation
     * element id.
     */
    class ExplanationMouseAdapter extends MouseAdapter{
        String[] LongNames;
        String what;
        String[] Eid;
        ExplanationMouseAdapter(String[] names, String[] explanations){
            LongNames = names;
            Eid = explanations;
        }
   
        public void mouseClicked(MouseEvent e){
	    Object button=e.getSource(); 
            int index=Integer.parseInt(((JButton)button).getActionCommand());
            if(SwingUtilities.isRightMouseButton(e)){return;}
            
            ExplanationDialog(explanations[index],LongNames[index],index,
                            env.dg0.getX(),env.dg0.getY()+((env.dg0.getHeight() * 5)/6),
                            Eid[index],e);
        }

    }

    /**
     * Nulling env.dg1 after hiding it lets the "already visible" checks of the other dialogs open
     * a new one.
     */
    class JDialogWindowListener extends WindowAdapter{
        public void windowClosing (WindowEvent e){
	    env.dg1.setVisible(false);
            env.dg1 = null;
        }
    } 

    /**
     * Edits one explanation; OK stores the text in explanations[i] and shortens it onto the
     * button, and the document is written only when the main dialog's OK runs util.setExplanation.
     */
    public void ExplanationDialog(String explanation, String title,int i,
            int x, int y, String eId, MouseEvent e){
	boolean input = false;
	//*** check if the dialog is reopened
        
	if(env.dg1!=null && env.dg1.isVisible()){util.beep(); return;}
	
        // The text passes through util.AccomodateBackWithXML before it is shown for editing.
        explanation = util.AccomodateBackWithXML(explanation);

        env.dg1 = new JDialog(env.dg0,title);

	env.dg1.setLayout(new BorderLayout());
	if(env.isWindows()) {
	    env.dg1.setIconImage(env.images.ScaledImage(env.images.info, 2.1f));
	}
	env.dg1.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	env.dg1.addWindowListener(new JDialogWindowListener());  
	final JTextArea jtf = new JTextArea();
	
        if(input){
            jtf.addMouseListener(new PopupMenuMouseListener(env,"input"));
        }else{
            jtf.addMouseListener(new PopupMenuMouseListener(env,"output"));
        }

	jtf.setText(explanation);
	JScrollPane js = new JScrollPane(jtf);
	
        //ScrollPane for editing in explanationDialog
        js.setPreferredSize(new Dimension((int)(150*env.expand),(int)(100*env.expand))); 

	JButton OKButton = new JButton("OK");
        OKButton.setFont(env.buttonFont2);
        int fontSize=env.buttonFont2.getSize();
        OKButton.setPreferredSize(new Dimension((int)(6.5*fontSize),fontSize*3));

        OKButton.addActionListener(new ActionListener()
        {
	    public void actionPerformed(ActionEvent e){
		explanations[i]=jtf.getText();
                eButton[i].setText(util.elipsis(explanations[i],env.maxLabelLength));
                env.dg1.setVisible(false); 
		env.dg1 = null;
            }
        });

	JPanel p = new JPanel();
        p.add(OKButton);
        env.dg1.add(js,BorderLayout.CENTER);
	env.dg1.add(p,BorderLayout.SOUTH);
       	env.dg1.pack();

        env.dg1.setLocation(x,y);
	env.dg1.setVisible(true);
    } //public void ExplanationDialog

    /**
     * Joins one row of all columns into a newline-separated text, one line per column, edits it in
     * a dialog or in an external editor, and splits the lines back into the fields.
     */
    class AllAtOnceAdapter extends MouseAdapter{
        MyJDialog dg;
        JPanel headerPanel,contentPanel;
        JTextArea textArea;
        JTextField[] textFields=null;
        boolean explanation=false;
        JDialog parent;
        String title;
        Image image;
        AllAtOnceAdapter(JTextField[] textFields,JDialog parent,String title,Image image){
            this.textFields = textFields;
            this.parent = parent;
            this.title = title;
            this.image = image;
        }
        AllAtOnceAdapter(boolean explanation,JDialog parent,String title,Image image){
            this.explanation = explanation;
            this.parent = parent;
            this.title = title;
            this.image = image;
        }

        public void mouseClicked(MouseEvent e){
            String str;
            // In the unit row, columns without a unit appear as "---" so line positions still
            // match column indices.
            if(explanation){
                str = makeString(explanations);
            }
            else{
                if(title.equals("Units")){
                    str = makeString(textFields,unitOK);
                }
                else{
                    str = makeString(textFields,null);
                }
            }
            // A right-click on Windows sends the text to the external editor on its own thread;
            // any other click opens the built-in dialog.
            if(SwingUtilities.isRightMouseButton(e) & env.isWindows()){
                (new ExplanationThread(str)).start();
            }
            else{
                setUpDialog(parent,title,image);
                str = editDialog(str,true);
                if(str==null){return;}
                splitBack(str,textFields,explanation);
            }
        } 

    	/**
    	 * Returns the edited text, or null when the dialog was closed without OK or applyButton is
    	 * false.
    	 */
    	String editDialog(String str, boolean applyButton){
            textArea.setText(str);
            textArea.setMargin(new Insets(0,5,0,5));
            if(explanation){
                textArea.setRows(explanations.length);
            }
            else{
                textArea.setRows(textFields.length);
            }
            textArea.addMouseListener(new PopupMenuMouseListener(env,"output"));
            int fontSize = env.buttonFont2.getSize();
            JPanel p = new JPanel(); 
            p.setBackground(env.bgcolor);
            p.setPreferredSize(new Dimension(fontSize*12,(int)(fontSize*5.5)));
            JButton okButton = new JButton("OK");
            okButton.setFont(env.buttonFont2);
            okButton.setPreferredSize(new Dimension((int)(fontSize*6.5),fontSize*3));
            nmflag = 1;
            okButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        nmflag=0; 
                        dg.setVisible(false);
                    }
                });
            JPanel p2 = new JPanel();
            p2.add(okButton);
            p2.setBackground(env.bgcolor);
            p.add(p2);
            contentPanel.add(p,BorderLayout.SOUTH);
            contentPanel.add(p,BorderLayout.SOUTH);
            dg.add(contentPanel);
            dg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dg.setLocation(env.dg0.getX(),env.dg0.getY()+30);
            dg.pack();
            dg.setVisible(true);
            // nmflag is 0 only if OK was pressed while the modal dialog was showing.
            if(nmflag == 1 | !applyButton){dg.setVisible(false);return null;}
            dg.setVisible(false);
            return textArea.getText();
        }

        /**
         * Creates a new dialog, header and text area on each click, so editDialog always fills
         * fresh components.
         */
        void setUpDialog(JDialog parent,String title,Image image){
            dg = new MyJDialog(parent,env);
            dg.setCloseIconScale((float)1.2);
            headerPanel = dg.getHeaderPanel();
            JPanel p = new JPanel();
            p.setBackground(env.bgcolor);
            p.add(new JLabel(env.images.ScaledIcon(image,1.4f)));
            headerPanel.add(p,BorderLayout.WEST);
            contentPanel = dg.getContentPanel(3);
            contentPanel.add(headerPanel,BorderLayout.NORTH);
            textArea = new JTextArea();
            JScrollPane jsp = new JScrollPane(textArea);
            jsp.getHorizontalScrollBar().setBlockIncrement(20);
            jsp.getHorizontalScrollBar().setUnitIncrement(20);
            contentPanel.add(jsp,BorderLayout.CENTER);
        }
    }//class AllAtOnceAdapter

    /**
     * Runs the external HtmlText editor off the event thread and passes its output to
     * splitBack(String), which writes the lines into explanations.
     */
    class ExplanationThread extends Thread{
        String edString;
        public void run(){
            // Only one external editor process at a time; a later request is dropped while it
            // runs.
            if(htmlText != null && htmlText.process != null && htmlText.process.isAlive()){return;}
            htmlText = new HtmlText(env);
            String output = htmlText.textEditor(edString,"Name");
            if(output==null){return;}
            splitBack(output);
            env.docChange = true;
        }
        ExplanationThread(String edString){
            this.edString = edString;
        }
    }

    /**
     * Newlines inside an entry become spaces so each entry is one line; {"a","b\nc"} gives "a\nb
     * c\n".
     */
    String makeString(String[] strs){
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<strs.length; i++){
            if(i!=0){sb.append("\n");}
            sb.append(strs[i].replaceAll("\n"," "));
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Builds the same one-line-per-column text from text fields, putting "---" where isOK is false
     * for the column.
     */
    String makeString(JTextField[] textFields, boolean[] isOK){
        StringBuilder sb = new StringBuilder();
        String str;
        for(int i=0; i<textFields.length; i++){
            if(i!=0){sb.append("\n");}
            if(isOK!=null && !isOK[i]){str = "---";}
            else{str = textFields[i].getText();}
            sb.append(str);
        }
        sb.append("\n");
        String output = sb.toString();
        sb = null;
        return output;
    }
    /**
     * Treats the text as explanations.
     */
    void splitBack(String str){
        splitBack(str,null,true);
    }

    /**
     * String.split drops trailing empty strings, so "a\nb\n" gives two lines; missing lines leave
     * later entries unchanged and extra lines are ignored.
     */
    void splitBack(String str, JTextField[] textFields, boolean explanation){
        String[] strs = str.split("\n");
        if(strs!=null){
            int length = strs.length;
            if(explanation){
                length = Math.min(explanations.length,length);
                for(int i=0; i<length; i++){
                    explanations[i] = strs[i].trim();
                    eButton[i].setText(util.elipsis(explanations[i],env.maxLabelLength));
                }
            }
            else{
                length = Math.min(textFields.length,length);
                for(int i=0; i<length; i++){
                    // A field is overwritten only where unitOK is null or true for its column.
                    if(unitOK==null || unitOK[i]){
                        textFields[i].setText(strs[i].trim());
                    }
                }
            }
            env.dg0.revalidate();
        }
    }
    /**
     * The Order attribute of the current language's code element ("" without one) decides whether
     * the table is ordered, and only vectors stored inside the data body can be edited.
     */
    void EditCode(String id, JDialog dg, String title, DataVector dv){
        Element idElement = env.docEId.getElement(id);
        String cid = util.getCid(idElement,langNo);
        String order="";
        if(cid!=null){
            order = env.docEId.getElement(cid).getAttribute("Order"); 
        }

        CodeDialog("",dg,title,order,dv,dv.getCode(langNo),!dv.outsideDataBody);
    }

    /**
     * Shows a table of level number, label, frequency and proportion, and on OK passes the edited
     * labels and order to updateCode.
     */
    void CodeDialog(String codeStr, JDialog dg_, String title, String order_, DataVector dv,
            String[] codes, boolean editable){
        // A visible secondary dialog blocks an editable level dialog with a beep but is replaced
        // when this one is read-only.
        if(env.dg1 != null && env.dg1.isVisible()){
            if(editable){env.util.beep();return;}
            else{env.dg1.dispose();}
        }
        String datatype = dv.getDataTypeByName();
        double NAFreq = dv.getNaFreq();
        // Row i of vf holds level i+1; with labels {"a","b"}, frequencies {3,5} and NA frequency
        // 2, Code becomes {"a","b","<NA>"}, the total is 10 and the proportions 0.3000, 0.5000 and
        // 0.2000.
        vf = makeValueAndFrequency(dv,NAFreq);
	if(NAFreq > 0){
	    Code = new String[codes.length+1];
	    for(int i=0;i<codes.length;i++){Code[i]=codes[i];}
	    Code[codes.length] = "<NA>";
	}else{
            Code = codes;
        }
        Order = order_;
        order = order_;
        // A non-empty order makes the table sortable by level number only.
        boolean ordered = !order.equals("");
        double total = 0;
        for(int i=0; i<Code.length; i++){
            total += vf[i].getFrequency();
        }

        int nrow = Code.length;
        //if empty, one row
        if(util.isEmptyCode(codes)){nrow = 1;}
        // When util.isEmptyCode reports the labels as empty, the table has one row and stays
        // disabled, and no OK panel is built.
        tbl = (new CodeTableDialog(env)).makeTable(
            datatype,nrow,!ordered,vf,order,editable);
        tbl.setEnabled(editable & nrow!=1);

        for(int i=0; i<nrow; i++){
            // Levels are 1-based, so row i shows Code[code-1], with "NA" as the number of the NA
            // row.
            int code     = vf[i].getValue();
            double freq_ = vf[i].getFrequency();
            //replace <NA> with NA
	    if(Code[code-1].equals("<NA>")){tbl.setValueAt("NA",i,0);}
	    else{tbl.setValueAt(String.valueOf(code),i,0);}
            // Tabs appear as the two characters backslash and t so they can be seen and edited; OK
            // turns them back.
            tbl.setValueAt(Code[code-1].replaceAll("\t","\\\\t"),i,1);
            // Without a frequency vector the counts are whole numbers; with one they are weighted
            // sums.
            if(env.getRelation().getFrequencyId()==null){
                tbl.setValueAt((int)freq_,i,2);
            }
            else{
                tbl.setValueAt(freq_,i,2);
            }
            // Proportions are left blank when the total is zero, which avoids dividing by zero.
            if(total != 0){tbl.setValueAt(String.format("%.4f",(freq_/total)),i,3);}
        }
        JScrollPane pane = new JScrollPane(tbl);
        if(!ordered){
            pane.setPreferredSize(new Dimension((int)(213*env.expand),(int)(100*env.expand)));
        }
        else{
            pane.setPreferredSize(new Dimension((int)(231*env.expand),(int)(100*env.expand)));
        }
        pane.getHorizontalScrollBar().setBlockIncrement(20);
        pane.getHorizontalScrollBar().setUnitIncrement(20);
        flow = new FlowLayout(FlowLayout.RIGHT,5,10);
        bp=null;
        if(editable & nrow!=1){
            bp = new JPanel();
            bp.setBackground(env.bgcolor);
            int fontSize=env.buttonFont2.getSize();
            bp.setPreferredSize(new Dimension(fontSize*12,fontSize*4));
            JButton OKButton = new JButton("OK");
            OKButton.setFont(env.buttonFont2);
            OKButton.setPreferredSize(new Dimension((int)(6.5*fontSize),fontSize*3));
            OKButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    if(!editable){
                        env.dg1.setVisible(false);
                        return;
                    }
                    // Commits a cell still being edited so its value is read below.
                    if(tbl.isEditing()){tbl.getCellEditor().stopCellEditing();}
                    String[] newCode = new String[Code.length];
                    String[] newValues = new String[Code.length];
                    boolean ascending=false;
                    // For an ordered table the sort key of column 0 gives the new order; a
                    // descending sort stores "descending" and reads the rows back to front.
                    if(ordered){
                        RowSorter.SortKey key = 
                            (RowSorter.SortKey)tbl.getRowSorter().getSortKeys().get(0);
                        if(key!=null){
                            if(key.getSortOrder()==SortOrder.DESCENDING){
                                order = "descending";
                                ascending=true;
                            }
                            else{order = "ascending";}
                        }
                    }
                    // In the ordered case rows are read in view order, so the sort itself sets the
                    // level order; with three rows sorted descending, view row 0 fills index 2.
                    for(int i=0; i<newCode.length; i++){
                        if(ordered){
                            int ii=i;
                            if(ascending){ii=newCode.length-i-1;}
                            newValues[ii] = (String)tbl.getValueAt(i,0);//replace with code
                            newCode[ii] = 
                             ((String)tbl.getValueAt(i,1)).replaceAll("\\\\t","\t"); //code label
                        }
                        else{
                            // model row i holds vf[i], whatever the sort shows
                            newValues[vf[i].getValue()-1] = (String)tbl.getModel().getValueAt(i,0);
                            // For unordered tables, rows go back to their original level position,
                            // so sorting the view never reorders the levels.
                            String str = (String)tbl.getModel().getValueAt(i,1);
                            str = str.replaceAll("\\\\t","\t");
                            newCode[vf[i].getValue()-1] = str;
                        }
                    }
		    // updateCode decides whether anything changed and, if so, builds the new vector for
		    // column index.
		    if(updateCode(Code,newCode,newValues,dv.getId())){
                        newVector[index] = true;
                    }
                    env.dg1.setVisible(false);
                }});
            bp.add(OKButton,flow);
            // A Replace button is offered only when some relation has at least two Mark vectors to
            // map between.
            if(numMapTable()>0){
                final JButton mapButton = 
                    new JButton(env.dict.get("Replace"));
                mapButton.setFont(env.buttonFont2);
                mapButton.setPreferredSize(new Dimension(fontSize*12,fontSize*3));
                mapButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        mapMenu(mapButton.getLocationOnScreen());
                    }
                });
                bp.add(mapButton,flow);
            }
        }
        if(!ordered){
            // Clicking a column cycles ascending, descending and unsorted, instead of only
            // flipping between the two sorts.
            TableRowSorter sorter = new TableRowSorter(tbl.getModel()){
                public void toggleSortOrder(int column) {
                    if (column >= 0 && column < getModelWrapper().getColumnCount() && isSortable(column)) {
                        List keys = new ArrayList(getSortKeys());
                        if (!keys.isEmpty()) {
                            // Only the primary sort key is examined.
                            SortKey sortKey = (SortKey) keys.get(0);
                            // a click on a descending column clears the sort
                            if((sortKey.getColumn() == column) && (sortKey.getSortOrder()==SortOrder.DESCENDING)){
                                setSortKeys(null);
                                return;
                            }
                        }
                    }
                    super.toggleSortOrder(column);
                }
            };
            
            // Level numbers compare as integers, labels as text, and frequencies and proportions
            // as doubles.
            for(int i=0; i<4; i++){
                Comparator cmp;
                switch(i){
                case 0:
                    cmp = Utility.comparatorINT;
                    break;
                case 1:
                    cmp = Utility.comparator;
                    break;
                case 2:
                    cmp = Utility.comparatorDBL;
                    break;
                case 3:
                    cmp = Utility.comparatorDBL;
                    break;
                default:
                    continue;
                }
                sorter.setComparator(i,cmp);
            }
            
            tbl.setRowSorter(sorter);
        }
        else{
            // Ordered tables sort only by level number; they start ascending and toggle once more
            // when the stored order is descending.
            TableRowSorter sorter = new TableRowSorter(tbl.getModel()){
                public boolean isSortable(int column){
                    if(column==0){return true;}
                    else{return false;}
                }

                public void toggleSortOrder(int column) {
                    super.toggleSortOrder(column);
                }
            };
            sorter.setComparator(0,Utility.comparatorINT);
            sorter.toggleSortOrder(0);
            if(order.equals("descending")){
                sorter.toggleSortOrder(0);
            }
            tbl.setRowSorter(sorter); 
        }

        String labeltext =  "";
	if(codeStr.equals("")){ labeltext = env.dict.getDisp("Levels");}
	// The dialog is placed over the top-left corner of its parent.
	env.dg1  = new MyJDialog(dg_,env);
        JPanel headerPanel = ((MyJDialog)env.dg1).getHeaderPanel();
        JPanel contentPanel = ((MyJDialog)env.dg1).getContentPanel();
        env.dg1.addWindowListener(new JDialogWindowListener());
        JPanel p = new JPanel();
        p.add(new JLabel(title));
        p.setBackground(env.bgcolor);
        headerPanel.add(p,BorderLayout.CENTER);
        p = new JPanel();
        p.setBackground(env.bgcolor);
        p.add(new JLabel(env.images.ScaledIcon(env.images.mark,1.7f)));
        headerPanel.add(p,BorderLayout.WEST);
        contentPanel.add(headerPanel,BorderLayout.NORTH);
        contentPanel.add(pane,BorderLayout.CENTER);
        if(bp!=null){contentPanel.add(bp,BorderLayout.SOUTH);}
        ((MyJDialog)env.dg1).add(contentPanel);
    	env.dg1.pack();
        env.dg1.setLocation(dg_.getX()+0,dg_.getY()+0);
        env.dg1.setVisible(true);
    }

    /**
     * Builds one row per level from the vector's mark table, plus one for NA when naFreq is
     * positive.
     */
    ValueAndFrequency[] makeValueAndFrequency(DataVector dv,double naFreq){
        double[] freq = dv.getMarkTable().getFrequency();
        //the length of freq is the number of levels wrt main data
        int length = freq.length;

        //if NA exists in the main data,
	if(naFreq>0){    
            length++;
        }

        ValueAndFrequency[] vf = new ValueAndFrequency[length];
        for(int i=0; i<freq.length; i++) {
            vf[i] = new ValueAndFrequency(i+1,freq[i]);  
	}

	if(naFreq>0){vf[freq.length] = new ValueAndFrequency(freq.length+1,naFreq);}

        return vf;
    }

    /**
     * Applies the edit when any label differs from the old one at the same position or the
     * ordering changed; it relies on the field index naming the column being edited.
     */
    boolean updateCode(String[] codeStr, String[] labels, String[] indexStr,
            String id){
        boolean labelChanged = false;
        for(int i=0; i<labels.length; i++){
            if(!codeStr[i].equals(labels[i])){
                labelChanged = true;
                break;
            }
        }     
        // Order holds the ordering the dialog opened with and order the one chosen on OK.
        boolean changed = labelChanged || !Order.equals(order);
	if(changed){
            changeCodeExec(id,labels,indexStr);
            newVector[index] = true;
            // changeCodeExec has already updated nlevels, so the button shows the merged level
            // count.
            codeButton[index].setText(String.valueOf(nlevels[index]));
            markChange = true;
	}
        return changed;
    }

    /**
     * Builds a new vector from edited labels, merging equal labels into one level: labels
     * {"a","b","a","<NA>"} with numbers {"1","2","3","NA"} give levels a=1 and b=2, map old levels
     * 1 and 3 to a, and turn body value 3 into 1.
     */
    void changeCodeExec(String id,String[] labels,String[] index_){
        LinkedHashMap codeMap = new LinkedHashMap();
        String code;
        int ncode=0;
        for(int i=0; i<labels.length; i++){
            code = labels[i];
            // codeMap keeps first appearance order, so the first distinct label becomes level 1,
            // and "<NA>" maps to "NA" without taking a number.
            if(!codeMap.containsKey(code)){  
                if(code.equals("<NA>")){
                    codeMap.put("<NA>","NA");
                }
                else{
                    codeMap.put(code,String.valueOf(ncode+1)); //label ver.
                    ncode++;
                }
            }  
        }
        Set set = codeMap.keySet();
        Iterator iter = set.iterator();
    
        StringBuilder sb = new StringBuilder();
        while(iter.hasNext()){
            code =  (String)iter.next();
            if(!code.equals("<NA>")){
                // Quotes inside labels are escaped because the code string is a list of
                // double-quoted cells.
                code = code.replaceAll("\"","\\\\\"");
                sb.append(" \"").append(code).append("\"");
            }
        }
    
        LinkedHashMap mapToOld = new LinkedHashMap();
        for(int j=0; j<labels.length; j++){
            code = labels[j];
            // mapToOld records, per new label, the old level numbers merged into it, later used to
            // rebuild the other languages' labels.
            if(!code.equals("<NA>") & !index_[j].equals("NA")){
                ArrayList codes;
                if(mapToOld.containsKey(code)){
                    codes = (ArrayList)mapToOld.get(code);
                }
                else{
                    codes = new ArrayList();
                }
                codes.add(Integer.parseInt(index_[j]));  
                mapToOld.put(code,codes);
            }
	}
        // A single remaining level gets a second "!"+label level with no old levels, so a Mark
        // always has at least two levels.
        if(ncode==1){
            String str = "!"+codeMap.keySet().toArray()[0];
            sb.append(" \"").append(str).append("\"");
            ncode++;
            mapToOld.put(str,new ArrayList());
        }
    
        nlevels[index] = ncode;
        String codeStr = sb.toString().trim();
        String[] idCode = util.getDataBody(
            env.docEId.getElement(id));
        bodylength = idCode.length;
        if(vMode!=null){
            // When every value has its own level the vector can serve as an ID; an ID vector that
            // lost this goes to Aux.
            if(ncode==bodylength){
                vMode[index] = 1;
            }
            else{
        	if(vMode[index]==1){vMode[index] = 2;}
            }
        }

        //setting newDv is delayed to get its Id
        Element newDv = util.createNewDv(env.docEId.getElement(id),id,false,env);
        // The new vector's id replaces the old one in the column so the OK step lists it.
        String newId = newDv.getAttribute("Id");
        Ids[index] = newId;
	//***** [[[ Making new multilingual Code ]]] *****
        String[] originalCodes = util.split(
            util.getCodeAttribute(env.docEId.getElement(id)));  
        // Per language, the current language takes the edited labels; the others rebuild theirs
        // from their original labels through mapToOld, sharing the first code element when only
        // one exists.
        String origCode = "";
        String codeNew="";
        String codeStr_="";
        for(int i=0; i<env.langs.numberOfLanguages; i++){
            if(i==langNo){codeNew = codeStr;}
            else if(originalCodes.length==1){
                origCode = util.getValue(env.docEId.getElement(originalCodes[0]));
                codeNew = makeNewCodeString(origCode,mapToOld);
            }
            else{
                origCode = util.getValue(env.docEId.getElement(originalCodes[i]));
                codeNew = makeNewCodeString(origCode,mapToOld);
            }
            //createCodeElement() requires Order instruction
            codeNew = util.createCodeElement(codeNew,env.docEId.getNewId(newId+".code"),env.doc,order);
	    // The code element ids are collected into one space-separated Code attribute.
	    codeStr_ = codeStr_+" "+codeNew;
	}
        newDv.setAttribute("Code",codeStr_.trim());
        
        //complete body replacing and append it to bodies
        StringBuilder sb2 = new StringBuilder();
        // Each old body value is mapped through its edited label to the new level; an NA value is
        // looked up by the last label, which is "<NA>" when an NA row was shown.
        for(int i=0; i<idCode.length; i++){
            String idCode_ = idCode[i].trim();
            code = labels[labels.length-1]; 
            if(!idCode_.equals("NA")){ 
        	code = labels[Integer.parseInt(idCode_)-1];
            }
            sb2.append(" ").append(
                (String)codeMap.get(code));
        }
        String bodyNew = sb2.toString().trim();
        codeMap.clear();
        codeMap=null;
        sb2=null;

        setBodyNewDv(newDv,bodyNew);
        util.cleanSelectWith(env.getCurrentRelationElement(),id);
    }

    /**
     * Rebuilds another language's labels by joining the old labels of each merged level with "+":
     * labels "x","y","z" with a from {1,3} and b from {2} give "x+z" and "y"; an entry without old
     * levels gets "!" plus the first new label.
     */
    String makeNewCodeString(
	    String origCode, LinkedHashMap<String,ArrayList<Integer>> mapToOld){
	String[] splitCode = util.getDoubleQuotedCell(origCode);
        Set set = mapToOld.keySet();
	Iterator iter = set.iterator();
	String[] codeNew = new String[set.size()]; 
	int ncode=0;
	while(iter.hasNext()){
	    String code = (String)iter.next();
            ArrayList index = mapToOld.get(code);
            if(index.size()!=0){
                codeNew[ncode] = splitCode[((Integer)index.get(0)-1)];
                for(int i=1; i<index.size(); i++){
                    codeNew[ncode] += "+"+splitCode[((Integer)index.get(i)-1)];
                }
            }
            else{
                codeNew[ncode] = "!"+codeNew[0];
            }
            ncode++;
	}
        StringBuilder sb = new StringBuilder();
	for(int i=0; i<codeNew.length; i++){
            sb.append(" \"").append(codeNew[i]).append("\"");
        }
        return sb.toString().trim();
    } 

//***** [[[Mapping methods]]] *******
    
    int numMapTable(){
        // Collects the relations with at least two Mark vectors and returns their count; the three
        // arrays are replaced only when the count is non-zero.
        ArrayList relationIds_ = new ArrayList();
        ArrayList longNames_ = new ArrayList();
        ArrayList shortNames_ = new ArrayList();
        for(int i=0; i<env.relations.length; i++){
            if(getMarkDvIds(env.relations[i]).length>1){
                relationIds_.add(env.relations[i]);
                longNames_.add(env.relationLongNames[i]);
                shortNames_.add(env.relationShortNames[i]);
            }
        }
        if(relationIds_.size()==0){return 0;}
        relationIds = new String[relationIds_.size()];
        relationIds = (String[])relationIds_.toArray(relationIds);
        longNames = new String[longNames_.size()];
        longNames = (String[])longNames_.toArray(longNames);
        shortNames = new String[shortNames_.size()];
        shortNames = (String[])shortNames_.toArray(shortNames);
        return relationIds_.size();
    }

    /**
     * Lets the user pick one of those relations and opens fromToMenu for it at the same screen
     * point.
     */
    void mapMenu(final Point p){
        final MyJDialog dlg = new MyJDialog(env);
        dlg.setLocation(p);
        dlg.setTitle(env.dict.get("Reference"));
        dlg.setIconImage(env.images.dataTables);
        JPanel headerPanel = dlg.getHeaderPanel();
        JPanel p2 = dlg.getContentPanel(1);
        p2.add(headerPanel,BorderLayout.NORTH);
        final JPanel jp = new JPanel();
        jp.setLayout(new BorderLayout());
        final JComboBox combo = new JComboBox(longNames);
        jp.add(combo,BorderLayout.NORTH);
        JButton button = new JButton("OK");
        button.setFont(env.buttonFont2);
        button.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                int index = combo.getSelectedIndex();
                fromToMenu(longNames[index],relationIds[index],p);
                dlg.setVisible(false);
            }
        });
	JPanel p3 = new JPanel();
	p3.add(button);
        jp.add(p3,BorderLayout.SOUTH);
        p2.add(jp);
        dlg.add(p2);
        dlg.pack();
        dlg.setVisible(true);
    }

    /**
     * Lists the chosen relation's Mark vectors as checkboxes; the first one checked is the source
     * and the second the target, and Map writes the mapped labels into the open level table.
     */
    void fromToMenu(String title_, String relationId, Point p){
        String[] dvIds = getMarkDvIds(relationId);
        JCheckBox[] checkBox = new JCheckBox[dvIds.length];
        FromToCheckBoxListener fromToListener = new FromToCheckBoxListener(dvIds,p,checkBox);
        JPanel checkPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        for(int i = 0; i < checkBox.length; i++){ 
            // gbc.gridy starts at 0 and rises with i, so it indexes the same checkbox as i.
            checkBox[gbc.gridy] = 
               new JCheckBox(longName(dvIds[i]));
            checkBox[gbc.gridy].addItemListener(fromToListener);
            checkBox[gbc.gridy].setActionCommand(String.valueOf(gbc.gridy)); 
            checkPanel.add(checkBox[gbc.gridy],gbc);
            gbc.gridy++;
        }
        JScrollPane pane = new JScrollPane(checkPanel);
	toId=null; 
	fromId=null;
        exeButton = new JButton(env.dict.get("Map"));
        exeButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // getCodeMap returns null, after an error message, when the source values do not
                // pair up one to one.
                String[] Code = getCodeMap();
                if(Code==null){return;}
                for(int i=0; i<Code.length; i++){
                    tbl.setValueAt(Code[i].replaceAll("\t","\\\\t"),i,1);
                }
	    }
        });

        exeButton.setEnabled(false);
        JPanel p2 = new JPanel();
        p2.add(exeButton);    
	MyJDialog dlg = new MyJDialog(env);
        dlg.setLocation(p);
        dlg.setTitle(title_);
        dlg.setIconImage(env.images.mark);

        JPanel headerPanel = dlg.getHeaderPanel();
        JPanel p3 = dlg.getContentPanel(1);
        p3.add(headerPanel,BorderLayout.NORTH);
        p3.add(pane,BorderLayout.CENTER);
        p3.add(p2,BorderLayout.SOUTH);
        dlg.add(p3);
        dlg.pack();
        dlg.setVisible(true);    
    }

    /**
     * Keeps at most one source (blue) and one target (red); checking another box while both are
     * set unchecks and replaces the target.
     */
    class FromToCheckBoxListener implements ItemListener{
        String[] dvIds;
        Point p;
        JCheckBox[] ckbox;
	int from = -1;
	int to = -1;
	FromToCheckBoxListener(String[] ids, Point point, JCheckBox[] checkbox){
            dvIds = ids;
            p = point;
            ckbox = checkbox;
	}
	public void itemStateChanged (ItemEvent e)
	{   
            int stateChange = e.getStateChange();   
            String str = ((JCheckBox)e.getItem()).getActionCommand();
            int index = Integer.parseInt(str);
            if(stateChange==ItemEvent.SELECTED){
                if(from<0){
                    from = index;
                    ckbox[from].setForeground(Color.blue);
                }
                else{
                    if(to>-1){
                        ckbox[to].setForeground(Color.black);
                        ckbox[to].setSelected(false);
                    }
                    to = index;
                    ckbox[to].setForeground(Color.red);
                }
            }

            if(stateChange==ItemEvent.DESELECTED){
                if(index==from){
                    from = -1;
                }
                if(index==to){
                    to = -1;
                }
                ckbox[index].setForeground(Color.black);
            }

	    // Once both are chosen their ids are stored and the Map button is enabled.
	    if(from > -1 & to > -1){
                fromId = dvIds[from];
                toId = dvIds[to];
                exeButton.setEnabled(true);
            }
        } //public void itemStateChanged
    } //class FromToCheckBoxListener ends


    /**
     * For each label in the open level table, finds its level number among the source vector's
     * labels, follows makeMap to the target level and takes that label; a label the source lacks
     * becomes "<NA>".
     */
    String[] getCodeMap(){
        String[] codesFrom;
        String[] codesTo;
        String[] Code;
        LinkedHashMap mapping = makeMap();
        if(mapping==null){
            JOptionPane.showMessageDialog(env.frame,
                env.dict.get("duplicated values"),"",
            JOptionPane.ERROR_MESSAGE);
            return null;
        }
        codesFrom = util.getCode(fromId);
        codesTo = util.getCode(toId);

        LinkedHashMap mapFrom = new LinkedHashMap(); // label ->> number
        int nCode;
        for(int i=0; i<codesFrom.length; i++){
            mapFrom.put(codesFrom[i],i+1);
        }
        Integer value;
        Code = new String[this.Code.length];
        for(int i=0; i<this.Code.length; i++){
            value = (Integer)mapFrom.get(this.Code[i]);
            if(value==null){
                Code[i] = "<NA>";
            }
            else{
                // With source labels {"A","B"}, target labels {"x","y"} and bodies "1 2" and "2
                // 1", label "B" is level 2, maps to level 1 and becomes "x".
                nCode = ((Integer)mapping.get(value)).intValue()-1;
                Code[i]  = codesTo[nCode];
            }
        }
        return Code;
    }

    /**
     * Pairs source and target level numbers row by row, skipping rows where either is NA, and
     * returns null as soon as a source level appears in a second paired row.
     */
    LinkedHashMap<Integer,Integer> makeMap(){
        LinkedHashMap mapping = new LinkedHashMap();  
        String[] fromCode    = env.util.getDataBody(fromId);
        String[] toCode      = env.util.getDataBody(toId);
        int origNum, newNum;
        for(int i=0; i<fromCode.length; i++){
            if(fromCode[i].equals("NA")|toCode[i].equals("NA")){continue;}
            origNum = Integer.parseInt(fromCode[i]);
            newNum  = Integer.parseInt(toCode[i]);
            if(mapping.containsKey(origNum)){
                return null;
            }
            mapping.put(origNum,newNum);
	}
	return mapping;
    }

    //***** [[[ UtilityMethods ]]] *****
    String[] getMarkDvIds(String relationId){
        // Returns the ids among IDvec, Aux and Columns whose DataType is Mark or Ordered Mark, in
        // that order.
        Element re = env.docEId.getElement(relationId);
        String[] ids = util.split(
            re.getAttribute("IDvec")+" "+ re.getAttribute("Aux")+" "+ re.getAttribute("Columns"));
        int[] type = new int[ids.length];
        int idIDs = util.split(re.getAttribute("IDvec")).length;
        int auxIDs = util.split(re.getAttribute("Aux")).length;
        for(int i=0; i<ids.length; i++){
            if( i < idIDs){type[i]=1;}
            else if(i < idIDs+auxIDs){type[i]=2;}
            else{type[i]=3;}
        }
        ArrayList markIds_ = new ArrayList();
        for(int i=0; i<ids.length; i++){
            if(isMarkDv(ids[i])){
                 markIds_.add(ids[i]);
            }
        }
        String[] markIds = new String[markIds_.size()];
        markIds = (String[])markIds_.toArray(markIds);
        markIds_.clear();
        markIds_ = null;
        return markIds;
    }

    String longName(String id)
    {
	// The LongName attribute lists one name element id per language; the text of that element's
	// first child is returned.
	String value = env.docEId.getElement(id).getAttribute("LongName");
        String longName_id = util.split(value)[env.getLanguageNumber()];
        Element e = env.docEId.getElement(longName_id);
        Node node = e.getChildNodes().item(0);
        return node.getNodeValue().trim();
    }

    boolean isMarkDv(String id){
	Element idElement = env.docEId.getElement(id);
	String value = idElement.getAttribute("DataType").trim();
	if(value.equals("Mark")|value.equals("Ordered Mark")){
	    return true;
	}
	else{
	    return false;
	}
    }

    /**
     * Opens a small popup with a data type combo for one vector; a choice goes to
     * changeDataTypePopupResult, and a timer hides the popup once it is no longer focused.
     */
    void changeDataTypeDialog(DataVector dv,Component c,int x, int y){
        String Id = dv.getId();
        Element e = env.docEId.getElement(Id);
        String[] code = dv.getCode(0);
        int nlevels=0;
        if(code!=null){
            nlevels = code.length;
        }
	changeDataTypePopup = new MyJDialog(env.frame,env);
        changeDataTypePopupLocation = new Point(x,y);
	changeDataTypePopup.setLocation(changeDataTypePopupLocation);
        changeDataTypePopup.setSize(new Dimension(100,20));
        JPanel contentPanel = changeDataTypePopup.getContentPanel(0);
        String str = getDataType(e,nlevels);
        JComboBox combo = dataTypeCombo(str,e,dv,3,nlevels,true);
        combo.addItemListener(new ChangeDataTypeListener(str,Id));
        contentPanel.add(combo); 
        changeDataTypePopup.add(contentPanel);
        changeDataTypePopup.setVisible(true);
        new Timer().schedule(new CDialogHide(),500);
    }

    //hides the popup once it has lost the focus

    class CDialogHide extends TimerTask{
        /**
         * Hides the popup when it has lost focus, otherwise checks again 500 ms later.
         */
        public void run(){
            if(changeDataTypePopup == null){return;}
            if(!changeDataTypePopup.isFocused()){
                changeDataTypePopup.setVisible(false);
            }else{
                new Timer().schedule(new CDialogHide(),500);
            }
        }
    }

    class ChangeDataTypeListener implements ItemListener{
        String oldDataType;
        String Id;
        ChangeDataTypeListener(String oldDataType, String Id){
            this.oldDataType = oldDataType;
            this.Id=Id;
        }

        /**
         * Only the selection of the new item triggers the change.
         */
        public void itemStateChanged(ItemEvent e){
            if(e.getStateChange()==ItemEvent.DESELECTED){
                return;
            }
            String item = (String)e.getItem();
            changeDataTypePopupResult(oldDataType,item,Id);
        } 
    }
    
    /**
     * Converts one vector outside the main dialog: writes its new DataType (Ordered Mark stored as
     * Mark), drops the Unit, and appends a clone of the relation whose Columns name the new id.
     */
    void changeDataTypePopupResult(
            String oldDataType, String newDataType, String id)
    {
        if(changeDataTypePopup != null)
            changeDataTypePopup.setVisible(false);
	// An unchanged choice does nothing, and a null id from changeDataType ends the method before
	// any relation is made.
	if(oldDataType.equals(newDataType)){return;}
	String newId = changeDataType(oldDataType,newDataType,id,false,-1);
        if(newId == null){return;}
	Element newIdElement = env.docEId.getElement(newId);
	String newDataType_=newDataType;
	if(newDataType_.equals("Ordered Mark")){newDataType_="Mark";}
	newIdElement.setAttribute("DataType", newDataType_);
	// DOM getAttribute returns an empty string for a missing attribute, and removing an absent
	// attribute has no effect.
	if(newIdElement.getAttribute("Unit")!=null){
            newIdElement.removeAttribute("Unit");
        }

	String ds = util.getNewRelationShortName(env.rel,"d");
	String dl = env.dict.get("DataType")+env.dict.get("Change");
	dl = util.getNewRelationLongNameAttr(env.rel,dl); 
        if(dl==null){return;}
	Element re = env.getCurrentRelationElement();
	Element nre = util.cloneRelation(re,ds,dl);  
        String[] columns = util.split(nre.getAttribute("Columns"));
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<columns.length; i++){
            // Only the converted id is replaced; the other columns keep their order.
            if(columns[i].trim().equals(id)){
                sb.append(" ").append(newId);
            }
            else{
                sb.append(" ").append(columns[i]);
            }
        }
        nre.setAttribute("Columns",sb.toString().trim());
        if(targetObjectAttr!=null){
            nre.setAttribute("TargetObject",targetObjectAttr);
        }    
	util.Stamp(nre);
        Element rel = env.getDandDInstance().Data;
	rel.appendChild(nre);
	env.docChange = true;
	env.relationChange = true;
	env.showRelationTaskStart();
    } //method changeDataTypePopupResult(String oldDataType, String newDataType, String id) ends


    //***** [[[ dataTypeChanger ]]] *****

    String changeDataType(
        String oldDataType, String newDataType, String id,
        boolean newVector, int index)
    {
        // Returns the id to use after the change: the original id, a new vector's id, or null when
        // the conversion failed or the target object prompt was cancelled; index -1 marks the
        // popup path.
        String id_ = id;
	//Numeric to category
        if(debug){System.out.println("changeDataType");}
        // Numeric to Time converts the values; another numeric type only needs a reference vector
        // unless one is already new; numeric to category goes through Numeric2Mark, whose ""
        // result keeps the old id.
        if(DataVector.isNumeric(oldDataType)){
            if(DataVector.isNumeric(newDataType)){
                if(newDataType.equals("Time")){
                    id_ = Numeric2Time(id);
                }else if(!newVector){
                    id_ = util.createRefDv(
                        id,env.doc,env).getAttribute("Id");
                }
            }else{
                id_ = Numeric2Mark(id,newDataType,index);
                if(id_.equals("")){id_=id;}
            }
        }
	//Ordinal && CategoricalData
        else if(newDataType.equals("Ordinal")|
                newDataType.equals("Cardinal")|
                newDataType.equals("Frequency")){  
            // Labels of a category parse as integers for these numeric types.
            id_ = Mark2Numeric(id,"Int",index,newDataType);
        }
	else if(newDataType.equals("Measurement")){
	    //Logical to with unit
	    if(oldDataType.equals("Logical")){
		// Logical becomes 0 and 1 from the level numbers, so the first level gives 0.
		id_ = Mark2Numeric(id,"0,1",index,newDataType);
	    }else{
		// Other categories turn into Measurement by parsing their labels as doubles.
		id_ = Mark2Numeric(id,"Double",index,newDataType);
	    }
	}
        else if(newDataType.equals("Time")|newDataType.equals("Elapsed Time")){
	    // Time types parse the labels with a time format config into milliseconds.
	    id_ = Mark2Numeric(id,"Long",index,newDataType);
        }
        else{ //within category
            // Between category types a reference vector is made (unless already new) and its code
            // elements get or lose the ascending Order.
            if(!newVector){id_ = util.createRefDv(
                        id,env.doc,env).getAttribute("Id");}
            if(!(newDataType.equals(oldDataType)) && (newDataType.equals("Ordered Mark") || newDataType.equals("Logical"))
                    || newDataType.equals("Mark")){
                setOrderAttribute(env.docEId.getElement(id_),newDataType);
	    }
	}
        if(id_==null){return null;}

        //******** [[[ Frequency ]]] target object
        targetObjectAttr=null;
	//if change Frequency to or from other datatype
	if(!oldDataType.equals(newDataType) & (oldDataType.equals("Frequency") | newDataType.equals("Frequency"))){
            // Turning a vector into Frequency or back changes what the table counts, so a new
            // target object name is asked for; the default wraps the current one in parentheses,
            // or brackets when leaving Frequency.
            if(debug){System.out.println("Frequency");}
            String[] tois = env.getTargetObjects();
            String targetObject="("+tois[langNo]+")";
	    if(oldDataType.equals("Frequency")){
		targetObject = "["+tois[langNo]+"]";
	    }
	    String target = JOptionPane.showInputDialog(env.frame,
		env.dict.get("Target object of new data table"),targetObject);
            if(target==null){return null;}
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<env.langs.numberOfLanguages; i++){
                String nameId=env.docEId.getNewId(env.rel.getId()+".to");
                // The typed name is used for the current language and the parenthesised old name
                // for the others; targetObjectAttr collects the new name element ids.
                if(i==langNo){
                    util.createNameElement(target,nameId,env.doc);
                }
                else{
                    targetObject = "("+tois[i]+")";
                    util.createNameElement(targetObject,nameId,env.doc);
                }
                sb.append(nameId).append(" ");
            }
            targetObjectAttr = sb.toString();
        }
    return id_;
    }

    /**
     * Converts numbers holding a date as digits year, month, day into milliseconds and marks the
     * new vector's unit as "date" with fix "neglect" in every language.
     */
    String Numeric2Time(String id){
	Element idElement = env.docEId.getElement(id);
	Element newDv = util.createNewDv(idElement,id,false,env);
	String[] idCode = util.getDataBody(idElement);
	sb = new StringBuilder();
	String str;
	for(int i=0; i<idCode.length; i++){
            str = idCode[i].trim();
            if(str.equals("NA")){
                sb.append(" ").append("NA");
            }
            else{
                sb.append(" ").append(longValueOf(str)); 
            }
        }
	setBodyNewDv(newDv,sb.toString().trim());
        sb = null;

        int length = env.getLanguages().length;
	String[] units    = new String[length];
	String[] unitfixs = new String[length];
	for(int i=0; i<length; i++){
	    units[i]    = "date";
	    unitfixs[i] = "neglect";
        }
	util.setUnit(env.doc,newDv,units,unitfixs);

	return newDv.getAttribute("Id");
    }

    /**
     * The value divided by 10000 gives the year, the next two digits the month and the last two
     * the day, at midnight; a two-digit year above this year's last two digits counts as 1900s,
     * any other as 2000s.
     */
    String longValueOf(String dateStr){
        int systemThisYear = Calendar.getInstance().get(Calendar.YEAR);
        int date = (int)Double.parseDouble(dateStr);
        int year  = date/10000;
        int sysThisYear = systemThisYear%100;
        if(year < 100){
            if(year > sysThisYear){
                year += 1900;
            }
            else{
                year += 2000;
            }
        }
        int month = (date%10000)/100;
        int day   = date%100;
        int hour=0;
        int min =0;
        int sec = 0;
        int msec= 0;
        return String.valueOf(timeUtil.getMillisec(year,month,day,hour,min,sec,msec));
    }

    /**
     * newDataType is the parse mode ("Int", "Double", "Long" or "0,1") and newDataType2 the real
     * type; labels {"10","20"} with body "2 NA 1" in mode Int give "20 NA 10".
     */
    String Mark2Numeric(String id, String newDataType, int index, String newDataType2){
	Element idElement = env.docEId.getElement(id);                 
	Element newDv = util.createNewDv(idElement,id,false,env);
	newDv.removeAttribute("Code");
        newDv.removeAttribute("Unit");
	String[] idCode = util.getDataBody(idElement);
	// A copy: the labels are stripped of their unit below, and the vector's own labels must
	// keep it for the unit read further down.
	String[] codes = env.docEId.getCode(id,langNo).clone();

	NumericWithUnit analyzer = new NumericWithUnit(env);
	// When the first label carries a unit, every label is stripped to its number before parsing.
	boolean withUnit = analyzer.check(codes[0]); //include '$ sign'
	if(withUnit){
	    for(int i=0; i<codes.length; i++){ //replace '$ sign'
	        analyzer.set(codes[i]);
	        codes[i] = analyzer.getNumeric(); 
	    }
	}
	// Labels not in a time format end the conversion with null.
	if(newDataType.equals("Long")){
            //if not timeFormat, failed
            if(!timeUtil.isTimeFormat(codes[0])){return null;}
            // The popup path asks for the config now; the dialog path uses the one stored in
            // timeConfigs when the type was chosen.
            if(index<0){
                ArrayList c = timeUtil.config(codes[0],changeDataTypePopupLocation,newDataType2);
                timeUtil.setConfig(c);
            }
            else{
                timeUtil.setConfig((ArrayList)timeConfigs.get(index));
            }
        }

	sb = new StringBuilder();

	String str;
	for(int i=0; i<idCode.length; i++){
            str = idCode[i].trim();
	    if(str.equals("NA")){
                sb.append(" ").append("NA");
            }
            else{
	        int intValue = Integer.parseInt(str)-1;
		// In mode "0,1" the body value minus one is written, so "2 NA 1" becomes "1 NA 0".
		if(newDataType.equals("0,1")){ 
                    sb.append(" ").append(String.valueOf(intValue));
                }
                else{
		    str = codes[intValue];
		    if(newDataType.equals("Int")){
                        sb.append(" ").append(Integer.parseInt(str));
                    }
                    else if(newDataType.equals("Long")){
                        long longValue = timeUtil.getMilliSec(str);
                        sb.append(" ").append(String.valueOf(longValue)); 
                    }
		    else{
                        sb.append(" ").append(Double.parseDouble(str));
                    }
		}
	    }
	}
	setBodyNewDv(newDv,sb.toString());
        sb = null;	
	// For a Double with units, each language's unit and fix are read from its first label and set
	// on the new vector.
	if(withUnit & newDataType.equals("Double")){
	    if(debug){System.out.println("WithUnit");}

            int length = env.getLanguages().length;
	    String[] units    = new String[length];
	    String[] unitfixs = new String[length];
	    for(int i=0; i<length; i++){
	        analyzer.set(
                    env.docEId.getCode(id,i)[0]);//language number
                units[i] = analyzer.getUnit();
	        unitfixs[i]= analyzer.getFix();
	    }
	    util.setUnit(env.doc,newDv,units,unitfixs);
	}
	String id_ = newDv.getAttribute("Id");
        util.cleanSelectWith(env.getCurrentRelationElement(),id_);
	return id_;
    }

    /**
     * Uses the body, level count and code ids that Numeric2MarkExec leaves in fields, then creates
     * the new Mark vector from them.
     */
    String Numeric2Mark(String id, String idType, int index){
	Element e = env.docEId.getElement(id);
	codenum = Numeric2MarkExec(e,id,idType,env,index);
        if(codenum==-1){
            return "";
	}
	// As in changeCodeExec, one level per value makes the column an ID, and an ID column that lost
	// this becomes Aux.
	if(vMode!=null && index>-1){
            if(codenum==bodylength){
                vMode[index] = 1;
            }
	    else{
                if(vMode[index]==1){      
                    vMode[index] = 2;
                }
            }
	}
        // creating new DataVector element
        Element newDv = util.createNewDv(e,id,false,env);
        setBodyNewDv(newDv,bodyString);
        newDv.setAttribute("Code",codeIdsString);
        setOrderAttribute(newDv,idType);
        return newDv.getAttribute("Id");
    }

    /**
     * Replaces numeric values by level numbers of their sorted distinct values: body "3.5 NA 1
     * 3.5" gives labels "1" and "3.5" and body "2 NA 1 2".
     */
    int Numeric2MarkExec(Element ie, String id, String type, TRAD env, int index){
	codenum = 0;
        String[] numericData = util.getDataBody(ie);
        bodylength = numericData.length;
        String dataType = ie.getAttribute("DataType"); 
        int bType = DataVector.DataType2int(dataType); 
	int fix = JTextField.RIGHT;
	String[] unitIds = util.split(ie.getAttribute("Unit"));
	String unit = "";
	// The dialog path reads the unit and its alignment from the column's field; the popup path
	// reads the Unit element of the current language.
	if(index > -1){
            unit = unitText[index].getText();
            fix = unitText[index].getHorizontalAlignment();
        }
	else if(langNo < unitIds.length){
            unit = util.getValue(env.docEId.getElement(unitIds[langNo]));
        }
        String[] code;
        // Time values become formatted time labels, elapsed times labels in the chosen unit.
        if(bType == DataVector.TIME || bType == DataVector.ELAPSED_TIME){        
            long[] longData = new long[numericData.length];
            boolean[] isNA = new boolean[numericData.length];
            Map codes = new TreeMap();
            for(int i=0; i<numericData.length; i++){
		if(numericData[i].equals("NA")){
                    isNA[i] = true;
                }
		else{
		    isNA[i]    = false;
		    longData[i] = Long.parseLong(numericData[i].trim());

		    ArrayList ids = (ArrayList)codes.get(longData[i]);
                    if(ids==null){ids = new ArrayList();}
		    ids.add(i);
		    codes.put(longData[i],ids);
		}
	    }
	    Set set = codes.keySet();
	    code = new String[set.size()];
	    Iterator iter = set.iterator();
	    while(iter.hasNext()){
		long key = ((Long)iter.next()).longValue();
                if(bType==DataVector.ELAPSED_TIME){
                    code[codenum] = env.timeUtil.formatElapsedTime(key,unit);
                }
                else{
                    code[codenum] = env.timeUtil.getTimeLabel(key,unit);
                }
		codenum++;
            }
	    sb = new StringBuilder();
	    iter = set.iterator();
	    int codeIndex=1;
	    while(iter.hasNext()){
		long key = ((Long)iter.next()).longValue();
		String replaced = String.valueOf(codeIndex);
		ArrayList al_ = (ArrayList)codes.get(key);
		for(int i=0; i<al_.size(); i++){
                    numericData[((Integer)al_.get(i)).intValue()] = replaced;
                }
		codeIndex++;
            }
            for(int i=0; i<numericData.length; i++){
                sb.append(" ").append(numericData[i]);
            }
	    bodyString = sb.toString().trim();
            sb = null;
        } // end of time & elapsed time preparation
	else if(possibleDataTypes.bType > -1){
	    boolean[] isNA = new boolean[numericData.length];
	    if(type.equals("Logical")){
		int[] intData = new int[numericData.length];
		for(int i=0; i<numericData.length; i++){
		    if(numericData[i].equals("NA")){
                        isNA[i] = true;
                    }
		    else{
			isNA[i]  = false;
			intData[i] = 2;
			if(Double.parseDouble(numericData[i].trim())==0){
                            intData[i] = 1;
                        }
                    }
		}
		code = new String[2];
		code[0] = "False";
		code[1] = "True";
                codenum = 2;
		sb = new StringBuilder();
		for(int i=0; i<numericData.length; i++){
		    if(isNA[i]){sb.append(" ").append("NA");}
		    else{sb.append(" ").append(String.valueOf(intData[i]));}
		}
		bodyString = sb.toString();
                sb = null;
	    }
	    else{
                int[] intData = new int[numericData.length];
                Map codes = new TreeMap();
		for(int i=0; i<numericData.length; i++){
		    if(numericData[i].equals("NA")){
                        isNA[i] = true;
                    }
		    else{
			isNA[i] = false;
			intData[i] = (int)Double.parseDouble(numericData[i].trim());

			ArrayList ids = (ArrayList)codes.get(intData[i]);
			if(ids==null){ids = new ArrayList();}
			ids.add(i);
			codes.put(intData[i],ids);    
		    }
		}
		Set set = codes.keySet();
		code = new String[set.size()];
		Iterator iter = set.iterator();
                while(iter.hasNext()){
		    int key = ((Integer)iter.next()).intValue();
		    code[codenum] = String.valueOf(key);
		    codenum++;
                }
		sb = new StringBuilder();
		iter = set.iterator();

		int codeIndex=1;
		while(iter.hasNext()){
		    int key = ((Integer)iter.next()).intValue();
                    String replaced = String.valueOf(codeIndex);
                    ArrayList al_ = (ArrayList)codes.get(key);
                    for(int i=0; i<al_.size(); i++){
                        numericData[((Integer)al_.get(i)).intValue()] = replaced;
                    }
		    codeIndex++;
                }

		for(int i=0; i<numericData.length; i++){
		    sb.append(" ").append(numericData[i]);
		}
		bodyString = sb.toString().trim();
                sb = null;
	    }
	}
	else{
	    double[] doubleData = new double[numericData.length];
	    boolean[] isNA      = new boolean[numericData.length];
	    double posi=1.0;
	    //prevent outputting 0.0000000001
	    DecimalFormat form=new DecimalFormat("0.###################");
	    // For Logical every non-zero value is keyed as 1.0, so at most two keys remain.
	    boolean logical = type.equals("Logical");
            Map codes = new TreeMap();

            for(int i=0; i<numericData.length; i++){
                if(numericData[i].equals("NA")){
                    isNA[i] = true;
                    continue;
                }
                isNA[i] = false;
                doubleData[i] = Double.parseDouble(numericData[i].trim());
                Double key = new Double(doubleData[i]);
                if(logical && key.doubleValue()!=0){
                    key = new Double(posi);
                }
                ArrayList ids = (ArrayList)codes.get(key);
                if(ids==null){ids = new ArrayList();}
                ids.add(i);
                codes.put(key,ids);
            }
            Set set = codes.keySet();
            if(logical){
                code = new String[2];
                codenum=2;
                // The labels follow the key order, so with a zero present level 1 is "0", and
                // without one the only level 1 is "!0".
                if(set.contains(0.0)){
                    code[0] = "0";
                    code[1] = "!0";
                }else{
                    code[0] = "!0";
                    code[1] = "0";
                }
            }
            else{
                code = new String[set.size()];  
                Iterator iter = set.iterator();
                while(iter.hasNext()){
                    double key = ((Double)iter.next()).doubleValue();
                    code[codenum] = String.valueOf(form.format(key));
                    codenum++;
                }
            }
            sb = new StringBuilder();

            Iterator iter = set.iterator();
            int codeIndex=1;

            while(iter.hasNext()){
                double key    = ((Double)iter.next()).doubleValue();
                String replaced = String.valueOf(codeIndex);
                ArrayList al_ = (ArrayList)codes.get(key);
                for(int i=0; i<al_.size(); i++){
                    numericData[((Integer)al_.get(i)).intValue()] = replaced;
                }
                codeIndex++;
            }
            
            for(int i=0; i<numericData.length; i++){
                sb.append(" ").append(numericData[i]);
            }
            bodyString = sb.toString().trim();
            sb=null;
        } //non-Long numbers
        // No values give one empty label, and a single label gets a "!" partner, so values all
        // equal to 5 yield levels "5" and "!5".
        if(codenum==0){
            code = new String[1];
            code[0] = "";
            codenum++;
        }
        if(codenum==1){
            String value = code[0];
            code = new String[2];
            code[0] = value;
            code[1] = "!"+ value.replaceAll("\"","\\\\\"").trim();
            codenum++;
        }
        env.getLanguages();
        sb = new StringBuilder();
        for(int i=0; i<env.langs.numberOfLanguages; i++){
            // 0: unit as postfix, 1: unit as prefix, 2: no unit
            int labelFix = 2;
            // Labels get the unit as postfix (0) or prefix (1); Time labels get none, and Elapsed
            // Time in other languages uses the key whose display text equals the unit field.
            String str = "";
            if(dataType.equals("Elapsed Time")){
                labelFix = 0;
                if(langNo!=i){
                    for(int j=0; j<eTimeUnits.length; j++){
                        if(env.dict.getDisp(eTimeUnits[j]).equals(unit)){
                            str = eTimeUnits[j];
                        }
                    }
                }
                else{
                    str = env.dict.get(unit);
                }
            }
            else if(dataType.equals("Time")){
                labelFix = 2;
            }
            else{
	        // Other languages read their own unit element and its fix; the current language uses
	        // the field's text and alignment, right meaning postfix.
	        if(langNo!=i){
		    if(i < unitIds.length){
                        str = util.getValue(env.docEId.getElement(unitIds[i]));
		    }
                    if(!str.equals("")){
                        if(util.getFix(env.docEId.getElement(unitIds[i])).equals("postfix")){
                            labelFix = 0;
			}
			else{
                            labelFix = 1;
                        }
                    }
		}
		else{
		    str = unit;
		    if(fix==JTextField.RIGHT){labelFix = 0;}
		    else{labelFix = 1;}
		}
	    }
	    StringBuilder sb2 = new StringBuilder();
	    for(int j=0; j<code.length; j++){
	        if(labelFix==0)
		    {sb2.append("\"").append(code[j]+str).append("\"");}
		else if(labelFix==1)
		    {sb2.append("\"").append(str+code[j]).append("\"");}
		else
		    {sb2.append("\"").append(code[j]).append("\"");}
	    }
	    String codeStr = sb2.toString().trim();
            sb2=null; 
	    String codeId = util.createCodeElement(
		codeStr,env.docEId.getNewId(id+".code"),env.doc);
	    // An Ordered Mark target gets ascending order on each language's code element.
	    if(type.equals("Ordered Mark")){
                env.docEId.getElement(codeId).setAttribute("Order","ascending");
            }
	    sb.append(" ").append(codeId);
        }
	codeIdsString = sb.toString().trim();
        sb = null;
	return codenum;
    }

    /**
     * A Mark counts as Ordered Mark when it has levels and its first code element has a non-empty
     * Order, or when it has levels but no Code attribute.
     */
    String getDataType(Element e, int nlevels){
	String str = e.getAttribute("DataType");
        String[] code = util.split(e.getAttribute("Code"));
        if(str.equals("Mark")){
            String order = "";
            if(nlevels>0){
                if(code==null || code.length==0){
                    order = "ascending";
                }
                else{
                    order = env.docEId.getElement(code[0]).getAttribute("Order");
                }
            }
            else{order = "";}
            if(order!=null && !order.equals("")){
                str = "Ordered Mark";
            }
	}
	return str;
    }

    /**
     * Checks the current relation's main vectors for one of type FREQUENCY.
     */
    boolean isThereFrequency(){
        DataVector[] dvs = env.rel.getMainVectors();
        for(int i=0; i<dvs.length; i++){
            if(dvs[i].getDataType() == DataVector.FREQUENCY){
                return true;
            }
        }
        return false;
    }

    private String[] excludeFrequency(String[] dataTypes){
        ArrayList list = new ArrayList();
        for(int i=0; i<dataTypes.length; i++){
            if(!dataTypes[i].equals("Frequency")){
                list.add(dataTypes[i]);
            }
        }
        // Keeps the remaining types in their order.
        return (String[])list.toArray(new String[0]);
    }

    /**
     * Padding needs a non-NA first value to copy from and at least one later NA: "a NA b"
     * qualifies, "NA a" does not.
     */
    boolean canbePadded(String id){
	Element idElement = env.docEId.getElement(id);
	String[] idCode = util.getDataBody(idElement);
	if(idCode[0].trim().equals("NA")){return false;}
	for(int i=1; i<idCode.length; i++){
            if(idCode[i].trim().equals("NA")){
                return true;
            }
        }
	return false;
    }

    /**
     * Carries each value forward over following NAs, so "1 NA NA 2" becomes "1 1 1 2", in a new
     * vector created from id plus "_".
     */
    public String Pad(String id){
	Element idElement = env.docEId.getElement(id);
	String id_ = id+"_";
        Element newDv = util.createNewDv(idElement,id_,false,env);
	String[] idCode = util.getDataBody(idElement);
	for(int i=1; i<idCode.length; i++){
            if(idCode[i].equals("NA")){idCode[i] = idCode[i-1];}
        }
	sb = new StringBuilder();
	for(int i=0; i<idCode.length; i++){
            sb.append(" ").append(idCode[i]);
        }
	setBodyNewDv(newDv,sb.toString().trim());
        sb = null;
	// The id is read back from the created element.
	id_ = newDv.getAttribute("Id"); 
	return id_;
    }

    /**
     * Resolves explanation element ids to their text; a null id or an element without child text
     * gives "".
     */
    public String[] getExplanations(String[] ids){
	String[] expl = new String[ids.length];
	for(int i=0; i<ids.length; i++){
	    NodeList nl;
	    expl[i] = "";
	    if(ids[i]!=null){
		nl = env.docEId.getElement(ids[i]).getChildNodes();
		if(nl != null && nl.item(0) != null){
		    expl[i] = util.AccomodateBackWithXML(nl.item(0).getNodeValue());
		}
	    }
	}
	return expl;
    }

    /**
     * Writes an explanation to the document only when it differs from the old one, then stamps the
     * relation and closes the secondary dialog.
     */
    void setExplanation(String explanation, String explanationOld, int i, String id){
	String explanation2 = util.convertNumToChar(explanation);
        if(!explanationOld.equals(explanation2)){
            if(eButton!=null){
                eButton[i].setText(util.elipsis(explanation2,env.maxLabelLength));
            }
        
            util.setExplanation(env.doc,id,explanation2,env.currentRelationId);
            util.Stamp(env.getCurrentRelationElement(),false,
                (new Date()).getTime() );
            env.docChange = true;
            if(env.dg1 != null){env.dg1.setVisible(false);}
        }
    }

    /**
     * Replaces whole tokens only: id1 "b" in "a b c" with id2 "b_" gives "a b_ c", and "ab" stays
     * unchanged.
     */
    String replaceWith(String id1, String id2, String with){
        String str = "";
        String[] strs = util.split(with);
        for(int i=0; i<strs.length; i++){
            if(strs[i].equals(id1)){
                str += " "+id2;
            }
            else{
                str += " "+strs[i];
            }
        }
        return str.trim();
    }

    /**
     * Replaces the vector's first child with the new body text and appends the vector to the first
     * DataBody element.
     */
    void setBodyNewDv(Element newDv,String bodyNew){
        if(newDv.getFirstChild()!=null){
            newDv.removeChild(newDv.getFirstChild());
        }
        newDv.appendChild(env.doc.createTextNode(bodyNew));
        ((Element)env.doc.getElementsByTagName("DataBody").item(0)).appendChild(newDv);
    }

    /**
     * Ordered Mark is not stored as such; the order lives on the code elements.
     */
    void setDataTypes(String[] ids, String[] datatypes){
        for(int i=0; i<ids.length; i++){
            Element idElem = env.docEId.getElement(ids[i]);
            String type_ = datatypes[i].trim();
            if(type_.equals("Ordered Mark")){type_="Mark";}
            idElem.setAttribute("DataType",type_);
        }
    }

    /**
     * Ordered Mark sets ascending order on every code element of the vector; Mark and Logical
     * remove it.
     */
    void setOrderAttribute(Element newDv,String datatype){
        String[] codeIds = util.split(newDv.getAttribute("Code"));
        if(datatype.equals("Ordered Mark")){
            for(int i=0; i<codeIds.length; i++){
                env.docEId.getElement(codeIds[i]).setAttribute("Order","ascending");
            }
        }
        if(datatype.equals("Mark") || datatype.equals("Logical")){
            for(int i=0; i<codeIds.length; i++){
                env.docEId.getElement(codeIds[i]).removeAttribute("Order");
            }
        }
    }

    /**
     * Creates the unit combo for a type and returns whether it may be typed into; its editor
     * component becomes unitText[index] even when not editable.
     */
    boolean setUnitCombo(String dataType, int index){
        String[] units=null;
        boolean editable=false;
        if(dataType.equals("Measurement")){
            units = env.dict.getDisp(measurementUnits);
            editable = true;
        }
        else if(dataType.equals("Cardinal")){
            units = env.dict.getDisp(cardinalUnits);
            editable = true;
        }
        else if(dataType.equals("Elapsed Time")){
            units = env.dict.getDisp(eTimeUnits);
        }
        else if(dataType.equals("Time")){          
            units = env.dict.getDisp(timeUnits);
        }
        else if(dataType.equals("Frequency")){
            units = env.dict.getDisp(frequencyUnits);
            editable = true;
        }

        JComboBox combo = new JComboBox(units);
        unitCombos[index] = combo;
        unitCombos[index].addItemListener(unitComboListener);
        unitCombos[index].setActionCommand(String.valueOf(index));
        unitText[index] = (JTextField)combo.getEditor().getEditorComponent();
        return editable;
    }//setUnitCombo

    /**
     * hasNlevels true builds the level button while the dialog is laid out; false follows a type
     * change, removing the old button and then either rebuilding the scroll pane for a numeric
     * type or adding a red "OK first" button.
     */
    void setCodeButton(String dataType, int index, boolean hasNlevels){
        boolean isNumeric = DataVector.isNumeric(dataType);
        gbc.gridy = 5;
        gbc.gridx = index+1;
        if(!hasNlevels){
            try{
                spec.remove(codeButton[index]);
                if(isNumeric){
                    env.dg0.remove(sp);
                    sp = new JScrollPane(spec);
                    sp.setPreferredSize(Size0);
                    sp.getHorizontalScrollBar().setBlockIncrement(20);
	            sp.getHorizontalScrollBar().setUnitIncrement(20);
		    env.dg0.add(sp,BorderLayout.CENTER);
		    env.dg0.pack();
		    env.dg0.setVisible(true);
		    return;
                }
            }
            catch(Exception e){
                return;
            }
        }
        String str = env.dict.get("OK first");
	if(hasNlevels){
	    str = String.valueOf(nlevels[index]);
	    // Labels that util.isEmptyCode reports as empty show "empty" instead of a count.
	    if(util.isEmptyCode(dvs[index].getCode(0))){str = env.dict.get("empty");}
	}
        codeButton[index] = new JButton(str);
        if(!hasNlevels){codeButton[index].setForeground(Color.red);}
        codeButton[index].setActionCommand(String.valueOf(index));
        codeButton[index].addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                int idx = Integer.parseInt(ae.getActionCommand());
                EditDataVectors.this.index = idx;
                // After a type change or a new vector the levels cannot be edited until OK; the
                // button turns red and the dialog is shown again.
                if(datatypeChanged[idx]||newVector[idx]){
                    String str = env.dict.get("OK first");
                    codeButton[idx].setText(str);
                    codeButton[idx].setForeground(Color.red);
                    env.dg0.setVisible(true);
                }
                else{
                    EditCode(Ids[idx],
                        env.dg0,longText[idx].getText(),dvs[idx]);
                }
            }
        });
        spec.add(codeButton[index],gbc);
    }

    /**
     * first true lays out the initial combo; otherwise unitOK is brought in line with the new
     * type, removing an old combo and ending without a new one for a type that takes no unit.
     */
    void setUnitButton(String dataType, String unitStr, int index, boolean first){
        if(!first){
            if(unitOK[index]){
                spec.remove(unitCombos[index]);
                if(!isUnitOK(dataType)){
                    unitOK[index]=false;
                    return;
                }
            }
            else if(!isUnitOK(dataType)){
                return;
            }
            else{
                unitOK[index]=true;      
            }
        }
        boolean add = setUnitCombo(dataType,index);
        unitCombos[index].setEditable(add);

        // Only editable combos show the stored unit; an empty unit defaults to postfix.
        if(add){unitText[index].setText(env.dict.get(unitStr));}
        if(unitStr.equals("")){ufixs[index] = "postfix";}

	if(ufixs[index]!=null && ufixs[index].equals("prefix")){
	    unitText[index].setHorizontalAlignment(JTextField.LEFT);
	}else{
	    unitText[index].setHorizontalAlignment(JTextField.RIGHT);
	}
        unitText[index].addActionListener(new UnitTextActionListener(unitText[index]));
        gbc.gridy = 3;
        gbc.gridx = index+1;
        spec.add(unitCombos[index],gbc);
        return;
    }

    /**
     * Mark, Logical, Ordered Mark and Ordinal take no unit; any other type does.
     */
    boolean isUnitOK(String dataType){
        if(dataType.equals("Mark") || dataType.equals("Logical") ||
                dataType.equals("Ordered Mark") || dataType.equals("Ordinal")){
            return false;
        }
        return true;
    }

    /**
     * Applies a type chosen twice in a row over all columns between the two choices where the
     * combo offers it; Time and Elapsed Time are skipped because each column needs its own time
     * config.
     */
    public void dataTypeOthello(int fromIndex,Object fromDataType,int toIndex,Object toDataType,JComboBox[] combos){
        if(fromIndex==-1 || toIndex==-1 || (!fromDataType.toString().equals(toDataType.toString()))){return;}
        if(fromDataType.toString().equals("Time")
              |fromDataType.toString().equals("Elapsed Time")){
            return;
        }
        if(fromIndex<toIndex){
            for(int i=fromIndex; i<=toIndex; i++){
                if(selectable(combos[i],fromDataType)){
                    combos[i].setSelectedItem(fromDataType);
                    setUnitButton((String)fromDataType,"",i,false);
                    setCodeButton((String)fromDataType,i,false);
                }
            }
        }
        else{
            for(int i=toIndex; i<=fromIndex; i++){
                if(selectable(combos[i],fromDataType)){
                    combos[i].setSelectedItem(fromDataType);
                    setUnitButton((String)fromDataType,"",i,false);
                    setCodeButton((String)fromDataType,i,false);
                }
            }
        }
    }

    /**
     * Checks whether the combo offers the item.
     */
    boolean selectable(JComboBox jcb,Object item){
        String str = (String)item;
        for(int i=0; i<jcb.getItemCount(); i++){
            if(str.equals(jcb.getItemAt(i).toString())){
                return true;
            }
        }
        return false;
    }

	/**
	 * Copies a unit chosen twice in a row to every column between the two choices, colouring the
	 * fields blue and switching prefix units to left alignment.
	 */
	public void unitOthello(int fromIndex,Object fromUnit,int toIndex,Object toUnit,JComboBox[] combos){
            if(fromIndex==-1 || toIndex==-1 || (!fromUnit.toString().equals(toUnit.toString()))){return;}
            if(fromIndex<toIndex){
                for(int i=fromIndex; i<=toIndex; i++){
                    combos[i].setSelectedItem(fromUnit);
                    unitText[i].setForeground(Color.blue);
		    if(env.util.match(unitText[i].getText(),env.dict.getDisp(prefixUnits))){
		        unitText[i].setHorizontalAlignment(JTextField.LEFT);
		    }
                }
            }
            else{
                for(int i=toIndex; i<=fromIndex; i++){
                    combos[i].setSelectedItem(fromUnit);
                    unitText[i].setForeground(Color.blue);
		    if(env.util.match(unitText[i].getText(),env.dict.getDisp(prefixUnits))){
			unitText[i].setHorizontalAlignment(JTextField.LEFT);
		    }
                }
            }
        }

}
