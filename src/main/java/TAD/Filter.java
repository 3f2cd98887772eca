/*
 * Builds modal Swing dialogs that narrow the records of the current relation, and writes the
 * chosen subset back into the XML document as Index text nodes passed to util.SelectWith.
 * recordFilterByIndex is the shared sink: it takes one boolean per record, starts from the
 * existing "@" index set or from record numbers 1..n, removes the deselected record ids, and
 * stores what remains as a new Index. MissingFilter lists the data vectors that have missing
 * values as check boxes and, after OK, drops every record that is missing in any checked vector
 * before calling recordFilterByIndex. The inner RecordFilterByMarkValues shows a menu of
 * per-variate level dialogs for mark and logical vectors and builds one Index of level numbers for
 * each variate whose boxes changed. Both entry points share env.dg0 and beep instead of opening
 * while that dialog is visible.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**   This class contains methods to filter records.
 *         <UL>
 *         <LI>   int MissingFilter( rel )  record filter by Missings
 *         <LI>   int recordFilterByIndex( sel ) to filter records by a selection
 *         <LI>   RecordFilterByMarkValues  record filter by mark levels
 *         </UL>
 *
 */
public class Filter{

    TRAD env;
    Utility util;
    int langNo;
    TextilePlotOptions txpOptions;

    /**
     * used by JOptionPane
     */
    int rcflag = JOptionPane.NO_OPTION;
    int dvflag = JOptionPane.NO_OPTION;
    /**
     * Set to YES_OPTION only by the OK button in MissingFilter; closing the window any other way
     * leaves it at NO_OPTION.
     */
    int flag = JOptionPane.NO_OPTION;

    /**
     * Italic font used for the level check boxes in makeLevelSelection.
     */
    Font fontTypeI;    /* warpFont italic */
    /**
     * Size caps for a level dialog, scaled by env.expand; with expand 2.0 the caps are 500 high
     * and 300 wide.
     */
    int maximumHeight;    /* CheckBox panel */
    int maximumWidth;
    /**
     * Computed once in the constructor from the frame and menu positions, so dialogs open below
     * the top panel at the filter menu's x even if the frame moves later.
     */
    int locationY;
    int locationX;
    /**
     * Used as the preferred width of the MissingFilter scroll pane.
     */
    int width;
    /**
     * Holds the env.rel reference given at construction; if env.rel is later reassigned, this
     * instance keeps the old relation.
     */
    RecordFilterByMarkValues recordFilterByMarkValues;


    /**
     * constructor
     */
    Filter(TRAD env, Utility util ){
        this.env = env;
        txpOptions = env.getTextilePlotOptions();
        this.util = util;
        if( env.debug > 1 ) System.out.println("\tFilter");

        int size = env.effectiveFontSize;
        String fontType = env.getWarpLayerFontName();
        fontTypeI = new Font(fontType,Font.ITALIC,size);

        maximumHeight = (int)(250.0 * env.expand);
        maximumWidth = (int)(150.0 * env.expand);

        recordFilterByMarkValues = new RecordFilterByMarkValues(env.doc,env.rel,env.docEId);

        locationX = env.frame.getX()+env.topPanel.filterTableMenu.getX();
        locationY = env.frame.getY() + env.topPanel.getHeight() + 6;
        // Spans from the filter menu's x to the frame's right edge, minus a 15 pixel margin.
        width = env.frame.getWidth() - env.topPanel.filterTableMenu.getX() - 15;
    }


    /** Filters records, keeping those whose flag in newSel is true. */
    public int recordFilterByIndex( boolean[] newSel ){
	// FC is passed through unchanged to util.SelectWith; MissingFilter passes "m" instead of the
	// default "r".
	return recordFilterByIndex( newSel, "r" );
    }
    /**
     * Returns 0 after writing the new Index, or 1 when fewer than two records would remain or
     * SelectWith returns null; newSel[i] refers to the record whose id is recordId[i].
     */
    public int recordFilterByIndex( boolean[] newSel, String FC ){


	Relation rel = env.getRelation();
        int nrv = rel.getNumberOfRecordsBeforeFilter();
        // expected: newSel.length == nrv;

	int k=0;
        for( int i=0; i<newSel.length; i++ ) if( newSel[i] ) k++;

	// Example: with selection {true,false,false} k is 1, so an error dialog is shown and nothing
	// is written.
	if( k < 2 ){
	    JOptionPane.showMessageDialog( env.frame,
	    	"recordFilterByIndex:" + env.dict.get("Multiple records should remain (recordFilterByIndex)"),
			"Error", JOptionPane.ERROR_MESSAGE );
	    return 1;
	}

	String[] with = util.split( rel.getAttribute("With") );
	String[] select = util.split( rel.getAttribute("Select") );
	String[] recordId = rel.getIndex();

	// Starts empty and is filled either from the current "@" index element or with "1".."nrv".
	Set is = new HashSet();
	String INDEXid = null;
	// No break here, so if several With entries are "@" the last one supplies the index id.
	for( int m=0; m<with.length; m++ ){
	    if( with[m].equals("@")) INDEXid = select[m];
	}

	/* to copy INDEX of weft */
	if( INDEXid != null ){
	    is = util.IndexSet( env.docEId.getElement(INDEXid) );
	}
	else for(int i=0;i<nrv;i++) is.add( String.valueOf(i+1) );

	// Removal matches by the record id string, so ids from rel.getIndex() must have the same form
	// as those in the set; with nrv 4, no "@", and newSel {t,f,t,t}, "2" is removed, leaving 1, 3
	// and 4.
	for( int i=0; i<newSel.length; i++ )
	    if( !newSel[i] ) is.remove( recordId[i] );

	// Ids are joined in HashSet iteration order, which need not be numeric.
	StringBuilder sb = new StringBuilder();
	Iterator iter = is.iterator ();
	while (iter.hasNext ()) sb.append (" ").append (iter.next ());
	String indexNL = util.addTextNode( env.doc, "Index",
		sb.toString().trim(), env.docEId.getNewId("index") );

	HashMap selWith = new HashMap();
	// Only the "@" key is given, so SelectWith receives just the new record index.
	selWith.put( "@", indexNL );
	Element sw = util.SelectWith( selWith, with, select, FC );
	// On failure the document is not marked as changed.
	if( sw == null ) return 1;

	selWith.clear();
	selWith = null;
	indexNL = null;

	// The change flag and the relation redisplay happen only after SelectWith succeeds.
	env.docChange = true;
	env.showRelationTaskStart();
	return 0;
    }



    /** MissingFilter records by Missings.
     */
    int MissingFilter( Relation rel ){
        // Returns 1 for a null relation, an open shared dialog, no main vectors or no missing
        // values; otherwise returns the dialog flag, which is YES_OPTION after OK.
        if( rel == null ) return 1;

	if( env.dg0 != null && env.dg0.isVisible() ){
	    util.beep();
	    return 1;
	}

	String titleName = env.dict.get( "Records by Missings" );

        DataVector[] mv = rel.getMainVectors();
	if( mv == null ) return 1;

	// k counts vectors with at least one missing value and sizes all parallel arrays below.
	int k=0;
	for( int i=0; i<mv.length; i++ )
	if( mv[i].getNumberOfMissing() != 0 ) k++;

	JCheckBox[] mCkbox = new JCheckBox[k];

	String[] id = new String[k];

	String[] shortNames = new String[k];
	String[] longNames = new String[k];
	boolean[][] isNA = new boolean[k][];

	// kk indexes the compacted arrays, so entry kk does not generally match vector i.
	int kk=0;
	int mk=0;
	for(int i=0; i<mv.length; i++ ){
	    if( mv[i].getNumberOfMissing() != 0 ){
        	id[kk] = mv[i].getId();
        	shortNames[kk] = mv[i].getShortName();
        	longNames[kk] = mv[i].getLongName();
		isNA[kk] = mv[i].getIsNA();

		if( mv[i].getNumberOfMissing() != 0 ) mk=1;
		kk++;
	    }
	}
	// There are no Missings
	if( mk == 0 ) return 1;

	CheckBoxListener missingCheckBoxListener = new CheckBoxListener( mCkbox, env );

	JPanel mainPanel  = new JPanel();
	mainPanel.setLayout(new GridBagLayout());
	GridBagConstraints gb = new GridBagConstraints();
	gb.fill = GridBagConstraints.HORIZONTAL;
	gb.insets = new Insets( 2, 20, 0, 0 );
	gb.anchor = GridBagConstraints.WEST;

	// Grid layout: column 0 holds the header icons, column i+1 holds variate i, with the check box
	// in row 0 and name labels in rows 1 and 2.
	gb.gridx=0;
	gb.gridy=0;
	mainPanel.add( new JLabel(" "), gb );

	gb.gridy=1;
	ImageIcon longNameIcon = env.images.ScaledIcon(env.images.longName,  1.5f);
	JLabel longNameLabel = new JLabel(longNameIcon);
	longNameLabel.setToolTipText(env.dict.get("LongName"));
	mainPanel.add( longNameLabel, gb );

	gb.gridy=2;
	ImageIcon shortNameIcon = env.images.ScaledIcon(env.images.shortName,  1.5f);
        JLabel shortNameLabel = new JLabel(shortNameIcon);
        shortNameLabel.setToolTipText(env.dict.get("ShortName"));
	mainPanel.add( shortNameLabel, gb );

	for( int i=0; i<mCkbox.length; i++ ){
	    gb.gridx = i + 1;
	    mCkbox[i] = new JCheckBox( id[i], false );
	    mCkbox[i].addItemListener( missingCheckBoxListener );
	    gb.gridy=0;
	    mainPanel.add( mCkbox[i], gb );

	    JLabel iLabel_shortName = new JLabel( shortNames[i] );
	    if( ! mCkbox[i].isEnabled() ){
		iLabel_shortName.setForeground(Color.gray);
            }
    	    gb.gridy = 1;
	    mainPanel.add( iLabel_shortName, gb );

	    JLabel iLabel_longName = new JLabel( longNames[i] );
	    if( ! mCkbox[i].isEnabled() ){
		iLabel_longName.setForeground(Color.gray);
            }
    	    gb.gridy = 2;
	    mainPanel.add( iLabel_longName, gb );
	}

	JScrollPane mScrollPane = new JScrollPane( mainPanel );
	mScrollPane.setPreferredSize( new Dimension(width,(int)(150.0*env.expand)) );
	mScrollPane.getHorizontalScrollBar().setBlockIncrement( 20 );
	mScrollPane.getHorizontalScrollBar().setUnitIncrement( 20 );

	JButton ok = new JButton("OK");
	// Hiding the modal dialog makes setVisible(true) below return; flag records that OK was
	// pressed.
	ok.addActionListener( new ActionListener(){
	    public void actionPerformed( ActionEvent e ){
		env.dg0.setVisible(false);
		flag = JOptionPane.YES_OPTION;
	    }
        });
	JPanel ctrlPanel  = new JPanel();
	ctrlPanel.add( ok );

	// A new dialog replaces env.dg0 on each call, which is what the visibility guard of both
	// filters checks.
	env.dg0 = new MyJDialog( env.frame, env );
	JPanel hpanel = ((MyJDialog)env.dg0).getHeaderPanel();

	JPanel iconPanel = new JPanel();
	iconPanel.setBackground(env.bgcolor);
	iconPanel.add( new JLabel( env.images.ScaledIcon(env.images.na, 1.2f) ) );
	hpanel.add( iconPanel, BorderLayout.WEST );

	JPanel appearPanel = new JPanel();
	JLabel titleLabel = new JLabel( titleName );
	appearPanel.setLayout( new BorderLayout() );
	appearPanel.add( titleLabel, BorderLayout.CENTER );
	hpanel.add( titleLabel, BorderLayout.CENTER );

	JPanel topPanel = ((MyJDialog)env.dg0).getContentPanel(2);
	topPanel.add( hpanel, BorderLayout.NORTH );
	topPanel.add( mScrollPane, BorderLayout.CENTER );
	topPanel.add( ctrlPanel, BorderLayout.SOUTH );

	env.dg0.add( topPanel );

	env.dg0.pack();
	env.dg0.setLocation( locationX, locationY );

	env.dg0.setDefaultCloseOperation(
				WindowConstants.HIDE_ON_CLOSE );
	env.dg0.setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
	// flag is a field shared across calls, so it is reset before the dialog blocks.
	flag = JOptionPane.NO_OPTION;
	// Blocks here because the dialog is application modal, until OK or the close button hides it.
	env.dg0.setVisible( true );

	// dialog was closed.
	if( flag != JOptionPane.YES_OPTION  ) return flag;

	// check && filtering

	boolean [] sel = new boolean[ rel.getNumberOfRecords() ];
	// Every record starts as kept.
	for( int i=0; i< sel.length; i++ ) sel[i] = true;

	// Each checked vector clears the records that are missing in it; with isNA {f,t,f} and {f,f,t}
	// both checked, sel becomes {t,f,f}.
	int counts=0;
	for( int i=0; i<mCkbox.length ; i++ )
	    if( mCkbox[i].isSelected() ){
        	for( int j=0; j<sel.length; j++ )
		    sel[j] &= ! isNA[i][j];
		    counts++;
	    }
	// OK with no box checked returns YES_OPTION without filtering.
	if( counts == 0 ) return JOptionPane.YES_OPTION;

	// Its return code is not checked, so YES_OPTION is returned even when it reports too few
	// remaining records.
	recordFilterByIndex( sel, "m" );
	return JOptionPane.YES_OPTION;
    }
    // End of MissingFilter



    /** recordFilterByMarkValues modifies records.
     *  A class in Filter.class
     */
    class RecordFilterByMarkValues {

	Document doc;
	Relation rel;
	Id Id;

	/**
	 * Id of the vector shown as the first menu entry, or "" when there is none or it has too many
	 * records.
	 */
	String ID;
	String[] with;
	String[] select;

	/**
	 * Set by showMenu from the first With entry equal to "@".
	 */
	boolean At = false;
	String AtIndexId = "";

	/**
	 * Starts as the number of main columns and is reassigned in showMenu to the number of main
	 * marks once an auxiliary mark is found.
	 */
	int m0;
	int numColumnAux;

	/**
	 * Parallel arrays over all main columns followed by all auxiliary columns.
	 */
	String[] ids;
	String[] shortnames;

	/**
	 * Entries listed in the menu: an optional first entry for the ID vector or "@", then the kept
	 * mark vectors.
	 */
	String[] Withst;
	String[] Withln;
	/**
	 * Filled in makeLevelsDialogs with the element id of each entry, or "@".
	 */
	String[] WithId;
	String[] names;
	Color[] colors;
	/**
	 * True for the "@" entry, which gets no check boxes; its Ckbox and initialSelection slots stay
	 * null.
	 */
	boolean[] skip;
	boolean longName;

	JCheckBox[][] Ckbox;
	boolean[][] initialSelection;

	MyJDialog[] levelsDialogs;



	/**
	 * constructor
	 */
	RecordFilterByMarkValues(Document doc,
			Relation rel, Id Id ){
            this.doc = doc;
	    this.rel = rel;
	    this.Id = Id;
	    if( env.debug > 1 ) System.out.println("\tRecordFilterByMarkValues");
	}




	/**   showMenu()
	 *   Shows the menu of mark levels and filters the records
	 *   by the levels selected in it.
	 */
	public void showMenu(){
	    // Collects mark vectors, builds one level dialog per entry, runs the menu, then writes an
	    // Index for each entry whose check boxes changed from their initial state.
	    if( env.debug > 2 ) System.out.println("\t\tshowMenu()");

	    if( env.dg0 != null && env.dg0.isVisible() ){
		util.beep();
		return;
	    }
	    if( rel == null ) return;

		// Replaces the outer Filter's util with a fresh Utility on each call.
		util = new Utility(env);
		langNo = env.getLanguageNumber();
		longName = env.getTextilePlotOptions().longname;

		with = util.split( rel.getAttribute("With") );
		select = util.split( rel.getAttribute("Select") );

		At = false;
		AtIndexId = "";
		// Unlike recordFilterByIndex, the first "@" entry wins here because of the break.
		for( int m=0; m<with.length; m++ ){
		    // "@"
		    if( with[m].equals("@")){
			At = true;
			AtIndexId = select[m];
			break;
		    }
		}

		String TooMuchLabels = "";

		// Get ID of Marks to use as weft bars
		ID = rel.getAttribute("IDvec");
		// The IDvec attribute may list several ids; the one at env.rel.getIDindex() is used,
		// unless the record count exceeds maxNumLabelsToShow, in which case its name goes into
		// TooMuchLabels and ID becomes "".
		String[] tmpIds = util.split( ID );
		if( tmpIds.length == 0 ) ID = "";
		else if( rel.NumberOfRecordsBeforeFilter > env.maxNumLabelsToShow ){
	    	    if( longName )
			TooMuchLabels = rel.getLongNameById( tmpIds[env.rel.getIDindex()], langNo ) + " ";
		    else
			TooMuchLabels = rel.getShortNameById( tmpIds[env.rel.getIDindex()] ) + " ";
		    ID = "";
		}else ID = tmpIds[env.rel.getIDindex()];

	    	String[] mainShortNames = rel.getShortNames();
	    	String[] mainLongNames = rel.getLongNames();
	    	String[] mainId = rel.getMainVectorIds();
		int[] dataType = rel.getDataTypes();
		m0 = mainShortNames.length;
	    	String[] auxId = rel.getAuxIds();
		// Total column count, main plus auxiliary, not the auxiliary count alone.
		numColumnAux = m0 + auxId.length;

	        ids= new String[numColumnAux];
	        shortnames= new String[numColumnAux];
	        String[] longnames= new String[numColumnAux];
	        int[] dtArray = new int[numColumnAux];

		// Main (aux.length may be 0)
		for( int i=0; i<m0; i++ ){
	            shortnames[i] = mainShortNames[i];
		    longnames[i] = mainLongNames[i];
	            dtArray[i] = dataType[i];
		    ids[i] = mainId[i];
	        }
		for( int i=m0; i<numColumnAux; i++ ){
		    ids[i] = auxId[i-m0];
		    shortnames[i] = rel.getShortNameById( auxId[i-m0] );
		    longnames[i] = rel.getLongNameById( auxId[i-m0], langNo );
		    // Auxiliary data types come from the element's DataType attribute rather than from
		    // rel.getDataTypes().
		    dtArray[i] = DataVector.DataType2int( env.docEId.getElement(
					auxId[i-m0]).getAttribute("DataType") );
	        }

		int[] markIds = new int[numColumnAux];
		//m0 is  num of main columns
		m0 = mainShortNames.length;
		int kk=0;
		boolean mw = false;


		//Check all DVs to find out marks (data types 4, 5 and 6).
		for( int i=0; i<numColumnAux; i++ ){
	    	    // Only ordered mark, mark and logical vectors become menu entries.
	    	    if(dtArray[i] == DataVector.ORDERED_MARK ||
		      dtArray[i] == DataVector.MARK  ||
		      dtArray[i] == DataVector.LOGICAL	){

		    	DataVector ddv;
		    	if( i < mainShortNames.length ) ddv = rel.getMainVector( i );
		    	else ddv = rel.getAuxVector( i - mainShortNames.length );
		    	// Vectors whose getCode(0) array is longer than maxNumLabelsToShow are left out
		    	// and named in TooMuchLabels.
		    	if( ddv.getCode(0).length > env.maxNumLabelsToShow ){
			    if( longName ) TooMuchLabels +=(longnames[i] + " ");
			    else TooMuchLabels +=(shortnames[i] + " ");
		    	}else{

			    // at the first aux mark, m0 becomes the number of main marks
		    	    if( i >= m0 && !mw ){ m0 = kk; mw=true; }

		    	    markIds[kk++] = i;
		    	}
		    }
	    	}

		// Any answer other than YES_OPTION aborts the menu.
		if( !TooMuchLabels.equals("") ){
		    Point p = new Point(locationX, locationY);
		    if( ConfirmDialog.show( env, env.frame, env.images.mark,
				env.dict.get("Skip variate with too many labels") + " ", TooMuchLabels,
				p, null, env.bgcolor, JOptionPane.INFORMATION_MESSAGE ) !=
					JOptionPane.YES_OPTION ) return;
		}

	    	if( kk == 0 & ID.equals("") ){
		    JOptionPane.showMessageDialog( env.frame,env.dict.get("no Mark value DV"),"",JOptionPane.INFORMATION_MESSAGE);
		    return;
	    	}

		// With an ID vector, entry 0 uses its element's ShortName, and its LongName attribute
		// lists one id per language, of which s[langNo] is read.
		if( ! ID.equals("") ){
		    Element e = Id.getElement( ID );

		    Withst = new String[kk + 1];
		    Withln = new String[kk + 1];

		    Withst[0] = e.getAttribute("ShortName");
		    String[] s = util.split( e.getAttribute("LongName") );
		    String markLongNameId = s[langNo];
		    Withln[0] = util.getValue( env.docEId.getElement( markLongNameId ) );
		    for( int i=0; i<kk; i++ ){
		        Withst[i+1] = shortnames[ markIds[i] ];
		        Withln[i+1] = longnames[ markIds[i] ];
		    }
		}else if( At ){

		    // "@" level may implicitly exist.

		    Withst = new String[kk + 1];
		    Withln = new String[kk + 1];

		    Withst[0] = "@";
		    Withln[0] = env.dict.get("by sequence number");
		    for( int i=0; i<kk; i++ ){
		        Withst[i+1] = shortnames[ markIds[i] ];
		        Withln[i+1] = longnames[ markIds[i] ];
		    }
		}else{

		    // no "@" in array Withst

		    Withst = new String[kk];
		    Withln = new String[kk];
		    for( int i=0; i<kk; i++ ){
			Withst[i] = shortnames[ markIds[i] ];
			Withln[i] = longnames[ markIds[i] ];
		    }
		}

		// Reached only when there is no mark, no ID vector and no "@" entry.
		if( Withst.length == 0 ){
		    JOptionPane.showMessageDialog( env.frame,env.dict.get("No Mark data vector to filter records"),"",JOptionPane.INFORMATION_MESSAGE);
		    return;
	    	}

		WithId = new String[Withst.length];
		names = new String[Withst.length];
		colors = new Color[Withst.length];
		skip = new boolean[Withst.length];

		Ckbox = new JCheckBox[Withst.length][];
		initialSelection = new boolean[Withst.length][];
		levelsDialogs = new MyJDialog[Withst.length];

		// Must follow the allocations above, since it fills WithId, names, colors, skip, Ckbox,
		// initialSelection and levelsDialogs.
		makeLevelsDialogs();

	        MyMenuDialog mdg = new MyMenuDialog( env.frame, env,
			env.dict.get("Records by Levels"),
					env.menuFont, new ImageIcon(env.images.weft) );

		// The menu dialog becomes env.dg0, so the visibility guards see it while it is open.
		env.dg0 = mdg.getDialog();
	        mdg.setLocation( env.frame.getX()+env.topPanel.filterTableMenu.getX(), locationY );
		mdg.set( names, colors, levelsDialogs, skip );
		// A result of 1 means the menu was left without asking to filter.
		int result = mdg.Go();

	 	// Level dialogs are disposed, but their check boxes are still read below.
	 	for( int i=0; i<levelsDialogs.length; i++ ){
		    if( levelsDialogs[i] != null ) levelsDialogs[i].dispose();
		}

		boolean noFilter = ( result == 1 );

	        boolean check = true;
		// check stays true only if every non-skipped entry matches its initial selection exactly.
		for( int i=0; i<initialSelection.length; i++ ) {
		    if( skip[i] ) continue;	// "@" has no check boxes
		    for( int j=0; j<initialSelection[i].length; j++ ) {
			if( initialSelection[i][j] != Ckbox[i][j].isSelected() ){
			    check = false;
			    break;
			}
		    }
		    if( ! check ) break;
		}

		// The menu closes without filtering when Go() returns 1 or when no check box differs from its
		// initial state.
		noFilter |= check;

		if( noFilter ) {
		    env.dg0.setVisible(false);
		    return;
		}

		// Maps each changed entry's id to its new Index value, or to null when all its levels are
		// selected.
		HashMap selWith = new HashMap();

		ArrayList<String> selStrs = new ArrayList<>();
		ArrayList<String> selLongStrs = new ArrayList<>();

		for( int i=0; i<Withst.length; i++ ){
		    // Entries with id "@" or "@L" produce no Index.
		    if( WithId[i].equals("@") | WithId[i].equals("@L") ) continue;

		    boolean check0 = false;

		    // Each entry is compared on its own, so unchanged entries are left out of selWith.
		    check = true;
		    for( int j=0; j<initialSelection[i].length; j++ ) {
			if( initialSelection[i][j] != Ckbox[i][j].isSelected() ){
			    check = false;
			    break;
			}
		    }
		    if( ! check ) check0 = true;
		    if( check0 ){

			StringBuilder sb = new StringBuilder();
			int com = 0;
			int m = -1;
    			// Builds 1-based level numbers; with levels 1 and 3 of 4 checked, S is "1 3" and
    			// com is 2.
    			for( int j=0; j<Ckbox[i].length; j++){
			    if( Ckbox[i][j].isSelected() ){
				m = j;
				sb.append (" ").append ( String.valueOf(j+1) );
				com++;
			    }
			}

			// Exactly one chosen level is recorded as the id plus "long name:level label" and
			// passed to SelectWith.
			if( com == 1 ){
			    selStrs.add( WithId[i] );
			    selLongStrs.add( Withln[i] + ":" + Ckbox[i][m].getText() );
			}

			String S = sb.toString().trim();

			// An entry with no level checked shows a message and ends without calling SelectWith.
			if( S.equals("") ){
			    JOptionPane.showMessageDialog( env.frame,
				env.dict.get("Empty Selection:") + Withst[i],"",JOptionPane.INFORMATION_MESSAGE );
			    return;
			}

		        String indexNL = null;
			// When every level is checked, no Index node is created and null is stored for the id.
			if( com != Ckbox[i].length )
		        	indexNL = util.addTextNode( doc, "Index", S, Id.getNewId("index") );

	            	selWith.put( WithId[i].trim(), indexNL );
		    }
		}
		String[] selStrs0 = selStrs.toArray(new String[0]);
		String[] selLongStrs0 = selLongStrs.toArray(new String[0]);
		Element e = util.SelectWith( selWith, with, select, "r", selStrs0, selLongStrs0 );
		if( e == null ) return;

		selWith.clear();
		selWith = null;
		// Stamps the returned element and sets relationChange rather than docChange.
		util.Stamp( e );
		env.relationChange = true;
		env.showRelationTaskStart();
    	    }



	    /**   makeLevelsDialogs()
	     */
	    void makeLevelsDialogs(){

		// For each menu entry, resolves its id and level codes, sets the initial check states,
		// chooses a display name and color, and packs a level dialog.
		for( int i=0; i<Withst.length; i++ ){

		    String[] codes = null;
		    if( !ID.equals("") && i == 0 ){

			WithId[0] = ID;
		    	codes = env.docEId.getCode(ID, langNo);
		    }else{
		    	if( Withst[i].equals( "@" )){
			    WithId[i] = "@";
		    	    skip[i] = true;
		    	    continue;
		    	}
		    	// Finds the first column whose short name equals the entry's short name.
		    	int k=0;
		    	for( k=0; k<numColumnAux; k++ ){
			    if( Withst[i].equals( shortnames[k] )){
			        break;
		    	    }
		    	}

		    	WithId[i] = ids[k];
		    	codes = env.docEId.getCode( ids[k], langNo );
		    }

		    // All levels start selected when no existing selection applies.
		    boolean[] levelSel = new boolean[codes.length];
		    for( int j=0; j<codes.length; j++ ) levelSel[j] = true;

		    // For an ID entry with "@", level j starts checked only if j+1 is in both the ID index
		    // set and the "@" index set.
		    if( i == 0 && !ID.equals("") && At ){
			Set is = util.IndexSet( env.docEId.getElement( ID ) );
			Set isa = util.IndexSet( env.docEId.getElement( AtIndexId ) );

			for( int j=0; j<codes.length; j++ ){
			    String s = Integer.toString(j+1);
			    levelSel[j] = is.contains(s) &&
							isa.contains(s);
			}

		    }

	    	    // A With entry matching this id overrides the defaults with its Select index; "2
	    	    // 4" over 5 codes gives {f,t,f,t,f}.
	    	    for( int i0=0; i0<with.length; i0++ ){

			if( ! WithId[i].equals(with[i0]) ) continue;

			String sel = select[i0];

			Set is = util.IndexSet( env.docEId.getElement(sel) );
			for( int i1=0; i1<codes.length; i1++ ){
			    levelSel[i1] = is.contains( Integer.toString(i1+1) );
			}

			break;
		    }

		    if( longName ) names[i] = Withln[i];
		    else names[i] = Withst[i];

                    // Colors: entries past m0 use blue2, the ID entry uses variate color 1, others
                    // use color 5 when VariateMode is "1" and color 3 otherwise.
                    if( i > m0 ) colors[i] = env.blue2;
		    else if( !ID.equals("") && i == 0 )
			colors[i] = txpOptions.getVariateColor(1);
	            else{
			Node n= env.docEId.getElement(WithId[i]).getAttributes().getNamedItem("VariateMode");
			if( n != null && n.getNodeValue().equals("1") )
			    colors[i] = txpOptions.getVariateColor(5);
			else colors[i] = txpOptions.getVariateColor(3);
        	    }

		    LevelSelection levelSelection = makeLevelSelection( codes, levelSel, WithId[i] );

		    // initialSelection keeps the same array used to set the boxes, so showMenu can compare
		    // later states against it.
		    Ckbox[i] = levelSelection.ckbox;
		    initialSelection[i] = levelSelection.selected;

		    MyJDialog ldg = new MyJDialog( env.dg0, env );
		    JPanel hpanel = ldg.getHeaderPanel();

		    JPanel iconPanel = new JPanel();
		    iconPanel.setBackground(env.bgcolor);
		    iconPanel.add( new JLabel( env.images.ScaledIcon(env.images.mark, 1.2f)) );
		    hpanel.add( iconPanel, BorderLayout.WEST );

		    JPanel appearPanel = new JPanel();
		    JLabel titleLabel = new JLabel( names[i] );
		    titleLabel.setForeground( colors[i] );
		    appearPanel.setLayout( new BorderLayout() );
		    appearPanel.add( titleLabel, BorderLayout.CENTER );
		    hpanel.add( titleLabel, BorderLayout.CENTER );

		    JPanel panel = ldg.getContentPanel(2);
		    panel.add( hpanel, BorderLayout.NORTH );
		    panel.add( levelSelection.sp, BorderLayout.CENTER );

		    ldg.add( panel );
		    ldg.pack();

		    // A dialog over either cap gets a scroll pane capped at the limit, with the side under
		    // its limit grown by 15; caps 150 by 250 and a 120 by 400 dialog give 135 by 250.
		    if( ldg.getHeight() > maximumHeight |
			ldg.getWidth() > maximumWidth ){

			int MW=maximumWidth, MH=maximumHeight;
			if( ldg.getHeight() <= maximumHeight )
							MH = ldg.getHeight()+15;
			if( ldg.getWidth() <= maximumWidth )
							MW = ldg.getWidth()+15;
			levelSelection.sp.setPreferredSize( new Dimension(MW,MH) );
			ldg.pack();
		    }
		    levelsDialogs[i] = ldg;

		}
    	    }
	    // makeLevelsDialogs()


	    //   makeLevelSelection()

	    LevelSelection makeLevelSelection( String[] levels,
						boolean[] selected, String id ){

		// One check box per level, stacked in a single column.
		JCheckBox[] ckbox = new JCheckBox[levels.length];
		CheckBoxListener cbl = new CheckBoxListener( ckbox, env);

		JPanel panel = new JPanel( new GridBagLayout() );
		GridBagConstraints gb = new GridBagConstraints();
		gb.gridx = 0;
		gb.gridy = 0;
		gb.anchor = GridBagConstraints.NORTH;
		gb.fill = GridBagConstraints.HORIZONTAL;

		// this loop translate "\t" to "\\t"
		for( int i=0; i<levels.length; i++ ){

		    String level = levels[i];

		    // A tab in a level name is shown as the two characters backslash and t.
		    ckbox[i] = new JCheckBox(level.replaceAll("\t", "\\\\t"),false);
		    ckbox[i].addItemListener(cbl);
		    ckbox[i].setFont( fontTypeI );
		    ckbox[i].setSelected( selected[i] );

		    gb.gridy = i;
		    panel.add( ckbox[i], gb );

		}
		JScrollPane sp = new JScrollPane(panel);
		// Scrolls the level list to its top-left corner.
		sp.getViewport().setViewPosition(new Point(0,0));

		LevelSelection levelSelection = new LevelSelection(sp,ckbox);
		// The array is stored by reference, so the caller's array is the recorded initial state.
		levelSelection.selected = selected;
		return levelSelection;
	    }

	    //class For LevelSelection()

	    class LevelSelection{
		/**
		 * Bundles a level dialog's scroll pane with its check boxes and initial states.
		 */
		JScrollPane sp;
		JCheckBox[] ckbox;
		boolean[] selected;
		LevelSelection(JScrollPane sp, JCheckBox[] ckbox ){
		    this.sp = sp;
		    this.ckbox = ckbox;
		}
	    }

	}
}
