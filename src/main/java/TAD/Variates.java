/*
 * Builds the dialogs that derive a new relation from the current one by moving data vectors
 * between the ID, main and aux roles, and lets the user color warp labels. visualVariateSelection
 * and variateSelection each clone the current relation element under a new short and long name,
 * write new role attributes, append the clone to the DandD Data node, stamp it and flag
 * relationChange. doSelection shows a modal grid of checkboxes, labels and color combos and, once
 * it closes, turns the checkbox states into a RelationAttrs. Color picks are kept in columnColors,
 * indexed by column position, which ord translates from visual warp position; setColumnColor
 * stores that array in a Colors node of the Appendix.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
This class controls two important functions for data vectors:
(1) producing the dialog boxes to specify ID's, Main's and aux's data vectors;
(2) coloring data vectors.
*/


public class Variates 
{
	TRAD env;

	Utility util;

	/**
	Uses the things in the TextilePlotOptions class to assign colors to the variate classes.
	*/

	TextilePlotOptions txpOptions;
	int langNo;

	/**
	 * doSelection sets this to 1 just before showing its dialog and only the OK button clears it,
	 * so a dialog closed from its window frame still reads 1 and yields no result.
	 */
	int dvflag=1;		// set to 0 when dialog to select variates is closed

// clumsy way to center the variate dialog under the filter menu

	int locationY;										// y location of below top panel
	/**
	 * Computed once in the constructor from the frame and filter menu positions, so the dialog
	 * placement follows the frame as it was when this object was built.
	 */
	int locationX;
	/**
	 * Runs from the filter menu's x position to the frame's right edge, less 15 pixels;
	 * doSelection uses it as the scroll pane width.
	 */
	int width;


// color strings

	final String[] colorNames = {	"", 						// empty "" means remove user label color
									"black",
									"blue",
									"cyan", 
									"darkGray", 
									"gray", 
									"green", 
									"lightGray",
									"magenta", 
									"orange", 
									"pink", 
									"red", 
									"white", 
									"yellow"};

									
	/**
	 * Reverse lookup from a color name to its combo index, used to preselect each combo from the
	 * stored column colors; the empty name maps to 0.
	 */
	HashMap<String,Integer> colorNamesMap = new HashMap<String,Integer>();

	Variates(TRAD tr, Utility u)

	{	this.env = tr;
		txpOptions = tr.getTextilePlotOptions();
		this.util=u;

		for (int i=0;i<colorNames.length;i++) colorNamesMap.put(colorNames[i],i);  


		// The localized list keeps the length and order of colorNames, so a combo's selected index
		// indexes colorNames directly.
		if(localColorNames==null) {
			localColorNames = new String[colorNames.length];
			for (int i=0;i<localColorNames.length;i++)
				localColorNames[i] = env.dict.get(colorNames[i]);
		}
		
		if(env.debug>1) System.out.println("\tFilter");

//////////////////////////  Top panel menu ////////////////////////////////////

		int ifontSize = env.effectiveFontSize;
		env.getWarpLayerFontName();

// again, a clumsy way to center the variate dialog under the filter menu

		locationX = env.frame.getX()+env.topPanel.filterTableMenu.getX();
		// Places the dialog 6 pixels below the top panel.
		locationY = env.frame.getY()+env.topPanel.getHeight()+6;

		width = env.frame.getWidth()-env.topPanel.filterTableMenu.getX()-15;

	}

// order of variates

	int[] ord;

	/**
	 * Moves the main vectors at the given visual positions to aux. Example: ord {2,0,1}, Columns
	 * "a b c", variateIndices {0}: ii is 2, "c" is taken out, Columns becomes "a b" and Aux
	 * becomes the old aux followed by " c".
	 */
	public void visualVariateSelection(int[] variateIndices)
	{
		String colstring = env.rel.getAttribute("Columns");
		String auxstring0 = env.rel.getAttribute("Aux");
		String[] cols = util.split(colstring);

		ord = env.getVisualAnalogue().getOrderOfWarps();
		
		String[] selectedColstring = new String[variateIndices.length]; 
		
		int k=0;
		for(int i=0;i<variateIndices.length;i++)
		{
			int ii = ord[variateIndices[i]];
			selectedColstring[k] = cols[ii];
			// Blanked entries are skipped when Columns is rebuilt below.
			cols[ii] = "";
			k++;
		}
		
		String auxstring = auxstring0 + " " + util.paste(selectedColstring);

		StringBuilder sb = new StringBuilder();
		// cols[0] is appended even when blanked; then the result starts with a space (for example
		// " b") that the trim on the Columns attribute removes.
		sb.append(cols[0]);
		for(int i=1;i<cols.length;i++) 
			if(!cols[i].equals("")) sb.append(" ").append(cols[i]);
		String colstring2 = sb.toString();
		
		// The element is looked up by id and then cloned, so the current relation's element is
		// left unchanged.
		Element rel2 = env.docEId.getElement(env.rel.getId());
		String newShortname= util.getNewRelationShortName(env.rel, "v");

		String longname = util.getNewRelationLongNameAttr(env.rel, env.dict.get("VariateSelected"));
		// When no long name comes back, no relation is created.
		if (longname == null) return;

		rel2 = util.cloneRelation(rel2, newShortname, longname);
		rel2.setAttribute("Columns", colstring2.trim());
		rel2.setAttribute("Aux", auxstring.trim());

		// Append rel2 at the end of DandD
		env.getDandDInstance().Data.appendChild(rel2);
		util.Stamp(rel2);

		// Flagging the change before showRelationTaskStart lets the new relation be picked up.
		env.relationChange = true;
		env.showRelationTaskStart();
		
	}
	
	 public void variateSelection()
    	{   	
	    
	    // Each guard returns quietly: no relation, an empty id, no element for the id, or no plot
	    // or visual analogue.
	    if(env.rel==null) return;
	    String relId = env.rel.getId();
	    if(relId.equals("")) return;

	    Element rel = env.docEId.getElement(relId);       // original node for relationtag  
	    if(rel==null) return;

		TextilePlot tpl = env.getTextilePlot();
		if(tpl==null || tpl.getVisualAnalogue()==null) return;

		String[] mainIds0 = env.rel.getMainVectorIds();
		boolean[] isIDmain0 = env.rel.getMainVectorIsIDs();

		// order main ids to visual order
		ord = tpl.getVisualAnalogue().getOrderOfWarps();
		// Reorders the main ids into visual order: mainIds[i] = mainIds0[ord[i]]. Example: ord
		// {2,0,1} and {a,b,c} give {c,a,b}. That is why doSelection indexes isIDmain by visual
		// position but columnColors through ord.
		String[] mainIds = new String[ord.length];
		boolean[] isIDmain = new boolean[ord.length];
		for(int i=0;i<mainIds0.length;i++) { mainIds[i] = mainIds0[ord[i]]; isIDmain[i] = isIDmain0[ord[i]]; }

		
		RelationAttrs ra = doSelection(mainIds, isIDmain, env.dict.get("Variate Assortment"),env);	
		if (ra == null) return;
		
		String fId = env.rel.getFrequencyId();
		// The frequency vector id, when the relation has one, is appended to the new Columns after
		// the dialog.
		if(fId!=null) { ra.Columns += " " + fId; }					// add frequency variate if any
	    
		String newShortname= util.getNewRelationShortName(env.rel, "v");

		String longname = util.getNewRelationLongNameAttr(env.rel, env.dict.get("VariateSelected"));
		if (longname == null) return;

		Element rel2 = util.cloneRelation(rel, newShortname, longname);
		// ra.set applies the collected role and color attributes to the clone.
		ra.set(rel2,env.doc);
		
		// Append rel2 at the end of DandD
		env.getDandDInstance().Data.appendChild(rel2);
		util.Stamp(rel2);

		env.relationChange = true;
		env.showRelationTaskStart();

     } 
	                  

    // Dialog used to select variates, control which are main, aux and id. 
    // Also controls coloring of variates.
    // A checked ID variate becomes aux, a checked aux variate becomes main,
    // a checked main variate becomes ID (if it holds IDs) or aux.
	
	// local color names allow internationalization
	String[] localColorNames;
    /**
     * One color name per column in relation column order, "" meaning no user color; shared by
     * doSelection, colorDialog, the color listeners and Othello.
     */
    String[] columnColors;

	/**
	 * Grid columns hold the ID vectors first, then aux, then main in visual order; rows are
	 * checkbox, short name, long name, type, levels button and color combo (main only). Returns
	 * null when another dg0 dialog is visible (after a beep), when the dialog is closed without
	 * OK, when no box is checked, or when no main vector would remain.
	 */
	public RelationAttrs doSelection(String[] mainIds, boolean[] isIDmain, String title,TRAD tr)
	{

		this.env = tr;
		util = new Utility(tr);

		RelationAttrs ra = new RelationAttrs(env);
		
		String[] auxIds = env.rel.getAuxIds();
		String[] IDids = env.rel.getIDIds();
		String basetext="", marktext="", labeltext="";
	  
     	langNo = env.getLanguageNumber();

		// Only one such dialog at a time is allowed through env.dg0.
		if(env.dg0!=null && env.dg0.isVisible())
		{
			util.beep();
			return null;
		}

		int n0 = IDids.length;
		int n0a = n0 + auxIds.length;
		// Index ranges: [0,n0) IDs, [n0,n0a) aux, [n0a,n) main. Example: 1 ID, 2 aux and 3 main
		// give n0 1, n0a 3, n 6, and column i 4 is main position 1.
		final int n = n0a + mainIds.length;
		
        final int[] tp= new int[n];   /* type: 1 ID, 2 aux, 3 main */ 
	    JCheckBox[] cb = new JCheckBox[n];
	    final CheckBoxListener cbl = new CheckBoxListener(cb, env);

		JComboBox[] colorCombos = new JComboBox[mainIds.length];
		final ColorCombosActionListener ccal = new ColorCombosActionListener(colorCombos);
		columnColors = env.rel.getColumnColors();
		// Refreshed here because the color combos and their listener translate visual positions
		// through ord.
		ord = env.getVisualAnalogue().getOrderOfWarps();

		JPanel varPanelT = new JPanel();
		varPanelT.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
					
		c.insets = new Insets(2,20,0,0);
		c.anchor = GridBagConstraints.WEST;

		JLabel mainAux = new JLabel(env.dict.get("Main/Aux"));
		JLabel nameLabel = new JLabel(env.images.ScaledIcon(env.images.longName,1.5f));
		nameLabel.setToolTipText(env.dict.get("LongName"));
		JLabel shortN = new JLabel(env.images.ScaledIcon(env.images.shortName,1.5f));
		shortN.setToolTipText(env.dict.get("ShortName"));
		JLabel variateType = new JLabel(env.images.ScaledIcon(env.images.type,1.5f));
		variateType.setToolTipText(env.dict.get("DataType"));
		JLabel levels = new JLabel(env.images.ScaledIcon(env.images.mark,1.5f));
		levels.setToolTipText(env.dict.get("Levels"));
		JLabel colorLabel = new JLabel(env.images.ScaledIcon(env.images.colorBar,1.5f));
		colorLabel.setToolTipText(env.dict.get("Label Color"));

		// The first grid column holds the row headers, one per gridy value.
		c.gridx = 0;
		c.gridy = 0;
		varPanelT.add(mainAux, c);
		c.gridy = 1;
		varPanelT.add(shortN, c);
		c.gridy = 2;
		varPanelT.add(nameLabel, c);
		c.gridy = 3;
		varPanelT.add(variateType, c);
		c.gridy = 4;
		varPanelT.add(levels, c);
		c.gridy = 5;
		varPanelT.add(colorLabel, c);

		final int[] dlevs = new int[n];
		final JLabel[] vardName = new JLabel[n];
		final JLabel[] vname = new JLabel[n];
		final JLabel[] vartype = new JLabel[n];
		JLabel[] vlevels = new JLabel[n];
		JButton[] bCodes = new JButton[n];

		Node varmod;
		String varmode="";

		for(int i=0;i<n;i++)
		{
			// Column 0 holds the headers, so vector i goes in grid column i+1.
			c.gridx = i+1;
			
			String vid;
			if(i<n0)                 				// ID
			{
				tp[i] = 1;
				vid = IDids[i];	
			}	
			else if(i<n0a)							// aux
			{
				tp[i] = 2;
				vid = auxIds[i-n0];
			}
			else {									// main
				tp[i] = 3;
				vid = mainIds[i-n0a]; 
			}
			
			Element dv = env.docEId.getElement(vid);	
			int lev = util.Nlevels(dv);
			dlevs[i] = lev;
			vardName[i] = new JLabel( util.trim(env.docEId.getLongName(vid,langNo)) );
			vname[i] = new JLabel(dv.getAttributes().getNamedItem("ShortName").getNodeValue());
		
			String mtp = dv.getAttributes().getNamedItem("DataType").getNodeValue();
			// A Mark vector that util.isOrdered reports as ordered is shown with the "Ordered
			// Mark" type label.
			if (mtp.equals("Mark") && util.isOrdered(dv,env)) mtp = "Ordered Mark";
			vartype[i] = new JLabel(env.dict.get(mtp));

			if(lev>0)
			{
				
				bCodes[i] = new JButton(String.valueOf(lev));
				bCodes[i].setFont(env.menuFont);
				// The vector id travels as the action command, so the listener can find which
				// vector's codes to open.
				bCodes[i].setActionCommand(vid);
		
				bCodes[i].addActionListener(
					new ActionListener() {
		// Listens to the button
						public void actionPerformed(ActionEvent e)
						{
			
							String dvId = e.getActionCommand();
							DataVector dv = env.rel.getDvById(dvId);
							String title = dv.getLongName();
							// The code dialog is owned by env.dg0, the selection dialog being
							// built here.
							env.editDataVectors.CodeDialog("", env.dg0, title, dv.getOrderOfLevels(langNo), dv, dv.getCode(langNo), false);
							return;

						}    // of actionPerformed
					}		// of ActionListener
				);	    // of addActionListener
			}

			varmod = dv.getAttributes().getNamedItem("VariateMode");
			
			varmode = "";
			if (varmod != null) varmode = varmod.getNodeValue();

			int ifontSize = env.effectiveFontSize;
			
			c.gridy = 0;

			// The checkbox text is the vector id, read back later as varname. Every branch below
			// clears the box, so each column starts unchecked.
			cb[i] = new JCheckBox(vid,true);
			cb[i].setFocusable(false); 
			if(tp[i]==1) 
			{	cb[i].setSelected(false);									// id's not checked
				cb[i].setForeground(txpOptions.getVariateColor(1)); 
			} 
			else if(tp[i]==2)
			{
				cb[i].setSelected(false); 
				cb[i].setForeground(txpOptions.getVariateColor(2));
			}
			else 
			{
				cb[i].setSelected(false); 
				// Main vectors whose VariateMode is "1" get variate color 5 instead of 3.
				if (varmode.equals("1")) cb[i].setForeground(txpOptions.getVariateColor(5));
				else cb[i].setForeground(txpOptions.getVariateColor(3)); 
			}
			
			cb[i].addItemListener(cbl);
			varPanelT.add(cb[i], c);
		
			c.gridy = 1;
			// ID columns other than the relation's current ID are grayed; since IDs come first, i
			// is also the index into IDids.
			if(tp[i]==1 & i != env.rel.getIDindex()) vname[i].setForeground(Color.gray);
			varPanelT.add(vname[i], c);
			
			c.gridy = 2;
			if(tp[i]==1 & i != env.rel.getIDindex()) vardName[i].setForeground(Color.gray);
			varPanelT.add(vardName[i], c);

			c.gridy = 3;
			if(tp[i]==1 & i != env.rel.getIDindex()) vartype[i].setForeground(Color.gray);
			varPanelT.add(vartype[i], c);

			c.gridy = 4;

			if(dlevs[i]>0)
			{
		
				JPanel leveltemp = new JPanel();
				leveltemp.setLayout(new GridBagLayout());
			
				GridBagConstraints cl = new GridBagConstraints();
				cl.fill = GridBagConstraints.HORIZONTAL;		
                cl.anchor = GridBagConstraints.CENTER;

				bCodes[i].setPreferredSize(new Dimension(ifontSize * 6, (int) (ifontSize * 1.3)));

				leveltemp.add(bCodes[i], cl);
				varPanelT.add(leveltemp, c);
			}

			// Only main columns get a color combo, indexed by visual main position i - n0a.
			if (i - n0a >= 0) {
				c.gridy = 5;
				colorCombos[i - n0a] = new JComboBox<String>(localColorNames);
				// The selection is set before the listener is attached, so preselecting fires no
				// color change.
				if(columnColors != null) colorCombos[i - n0a].setSelectedIndex(colorNamesMap.get(columnColors[ord[i - n0a]]));
				colorCombos[i - n0a].addActionListener(ccal);
				colorCombos[i - n0a].setActionCommand(String.valueOf(i - n0a));
				colorCombos[i - n0a].setPreferredSize(new Dimension(ifontSize * 6, (int) (ifontSize * 1.3)));					
				colorCombos[i - n0a].setEditable(false);
				varPanelT.add(colorCombos[i - n0a], c);
			}
			
			// Clicking any label of an ID column makes that ID the relation's current one.
			if (i < n0) {
				IDLabelAdapter idla = new IDLabelAdapter(vname, vardName, vartype, n0, i);
				vardName[i].addMouseListener(idla);
				vname[i].addMouseListener(idla);
				vartype[i].addMouseListener(idla);
			}

		}

		
	  	JScrollPane scrollPane = new JScrollPane(varPanelT);

	  	// The height of 130 is scaled by env.expand.
	  	scrollPane.setPreferredSize(new Dimension(width,(int)(130*env.expand)));
		
		scrollPane.getHorizontalScrollBar().setBlockIncrement(20);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
		
		env.dg0 = new MyJDialog(env.frame,tr);

		JPanel header = ((MyJDialog) env.dg0).getHeaderPanel();
		JPanel headerPicture = new JPanel();
		headerPicture.setBackground(env.bgcolor);
		headerPicture.add(new JLabel(env.images.ScaledIcon(env.images.main_aux,1.2f)));
		
		header.add(headerPicture,BorderLayout.WEST);
		
		JPanel htemp = new JPanel();
		JLabel l = new JLabel(title);
		htemp.setLayout(new BorderLayout());
		htemp.add(l,BorderLayout.CENTER);
		
		header.add(l,BorderLayout.CENTER);
				
		JPanel contentPanel = ((MyJDialog) env.dg0).getContentPanel(2);
		
		contentPanel.add(header, BorderLayout.NORTH);
		contentPanel.add(scrollPane,BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		
		JButton cont = new JButton("OK");
		
		// Reset before showing, so only an OK press during this showing clears it.
		dvflag = 1;
	    
	    cont.addActionListener(
	    	new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {	
	            dvflag = 0;
				env.dg0.setVisible(false);
				return;
			}
		});
		
		buttonPanel.add(cont);

		contentPanel.add(buttonPanel,BorderLayout.SOUTH);
		
 
	// Make it visible
		env.dg0.add(contentPanel);
		env.dg0.pack();
	 	env.dg0.setLocation(locationX, locationY);		
	 	env.dg0.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
	 	env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);        // does nothing until this dialog is closed
		// Being modal, setVisible returns only after OK or the close button hides the dialog, so
		// the code below reads the final checkbox state.
		env.dg0.setVisible(true);
		
		// Color picks made before closing this way have already been applied to the warps and
		// columnColors but are not written to the document here.
		if(dvflag==1) return null;
		
		int cbselflag=0;
		for(int i=0;i<n;i++) if(cb[i].isSelected()) { cbselflag=1; break; }
		// With no box checked the roles stay as they are and only the label colors picked in the
		// dialog are saved (none when the table has no colors and none was picked).
		if(cbselflag==0) { if(columnColors != null) setColumnColor(env.rel, columnColors); return null; }

		StringBuilder auxstring = new StringBuilder();
		StringBuilder IDstring = new StringBuilder();
		StringBuilder mainstring = new StringBuilder();
		StringBuilder colorstring = new StringBuilder();

		// Role changes: a checked ID becomes aux; a checked aux becomes main; a checked main
		// becomes ID if it holds IDs, otherwise aux; unchecked vectors keep their role.
		for(int i=0;i<n;i++)
		{
			boolean bb = cb[i].isSelected();
			String varname = cb[i].getText();
			
			if (tp[i] == 1) {
				if (bb) auxstring.append(" ").append(varname);				
				else IDstring.append(" ").append(varname);
			} else if (tp[i] == 2) {
				if (bb) {
					mainstring.append(" ").append(varname);
					// A vector moved to main gets an empty color, so ColorString keeps one entry
					// per name in Columns and in the same order.
					if(columnColors != null) colorstring.append(" ").append("\"\"");
				} else auxstring.append(" ").append(varname);
			}
			else {
				if (bb) {						
					if(isIDmain[i-n0a]) IDstring.append(" ").append(varname);
					else auxstring.append(" ").append(varname);
				}
				else {
					mainstring.append(" ").append(varname);
					// A main vector that stays keeps the stored color of its column, found through
					// ord.
					if(columnColors != null) colorstring.append(" ").append("\"").append(columnColors[ord[i-n0a]]).append("\"");
				}
			}
		
		}
		
		ra.Columns = mainstring.toString().trim();
		ra.IDvec = IDstring.toString().trim();
		ra.Aux = auxstring.toString().trim();
		ra.ColorString = colorstring.toString().trim();

		// A relation with no main vector is refused with an error message.
		if(ra.Columns.equals("")) 
		{ 
			JOptionPane.showMessageDialog(env.frame, env.dict.get("No main datavectors"), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE); 
			return null; 
		}
		
		return ra;
		
   }  // end doSelection


		MyJDialog colorDialog;

	/**
	 * Shows one color combo at point p for the warps at the given visual positions; when neither
	 * columnColors nor the relation has colors, it starts as one "" per warp.
	 */
	public void colorDialog(int[] warpIndices, Point p)
	{
		int len = env.rel.getNumberOfWarps();

		if(columnColors == null) columnColors = env.rel.getColumnColors();
		if(columnColors == null) {
			columnColors = new String[len];
			for(int i=0;i<len;i++) columnColors[i] = "";
		}

		int ifontSize = env.effectiveFontSize;
		  		
		final JComboBox colorCombo = new JComboBox(localColorNames);

		colorCombo.addActionListener(new ColorComboActionListener(colorCombo,warpIndices));

		colorCombo.setPreferredSize(new Dimension(ifontSize * 6, (int) (ifontSize * 1.3)));
		colorCombo.setEditable(false);

		// create dialog

		colorDialog = new MyJDialog(env);
		colorDialog.setCloseIconScale(0.8);

		JPanel header = colorDialog.getHeaderPanel();
		JPanel contentPanel = colorDialog.getContentPanel();

		contentPanel.add(header, BorderLayout.NORTH);
		
      	contentPanel.add(colorCombo,BorderLayout.CENTER);
  		

  		colorDialog.add(contentPanel);
		colorDialog.pack();

		// Hide the window after a timeout

		colorDialog.setLocation(p);
		colorDialog.setVisible(true);
				
		// A new Timer is made on each call; the first check runs after 200 ms.
		timer = new Timer();	   
	    timer.schedule(new ColorDialogHide(), /* delay in ms */ 200);


	}			// of colorDialog


	public class ColorComboActionListener implements ActionListener
	{
		JComboBox colorCombo = null;
		int[] warpIndices;

		
		public ColorComboActionListener(JComboBox jcb, int[] wi)		// constructor
		{
			colorCombo = jcb;
			warpIndices = wi;
		}		
		
		/**
		 * The picked index selects a name in colorNames; the empty name yields a null color, which
		 * clears the user label color. Each warp is colored, its column's name recorded through
		 * ord, the labels repainted, the colors saved and the dialog hidden.
		 */
		public void actionPerformed(ActionEvent e)
		{
			
		// color labels in the warp label layer

			int ci = colorCombo.getSelectedIndex();  			// get index of selected color
			
			// Read anew on each pick so the visual-to-column mapping matches the current warp
			// order.
			ord = env.getVisualAnalogue().getOrderOfWarps();
			
			Color c = null;
			String colName = colorNames[ci];
			if(!colName.equals("")) c = util.getColor(colName);

			for(int i=0;i<warpIndices.length;i++)   													
			{ 
			 	int wi = warpIndices[i];
				env.getVisualAnalogue().getWarp(wi).setUserDefinedLabelColor(c);
				columnColors[ord[wi]] = colName;
			}

			env.getTextilePlot().getWarpLabelRegion().repaint(); 
			setColumnColor(env.rel, columnColors);

	        colorDialog.setVisible(false);

		}

	}		

    Timer timer;

    class ColorDialogHide extends TimerTask			// timer for hiding colorDialog
    {
		/**
		 * Runs on the java.util.Timer thread. While the dialog has focus or env.stopMotion is set,
		 * it schedules another check 200 ms later; otherwise it hides a visible dialog.
		 */
		public void run()
		{
		    if(colorDialog==null) return;
	   		if(colorDialog.isFocused() | env.stopMotion) 
	   			timer.schedule(new ColorDialogHide(), 200); 
	   		else if(colorDialog.isVisible()) colorDialog.setVisible(false);

		}
    }

    /**
     * Handles the color combos of doSelection. It remembers the previous pick (j, sj); a Shift
     * pick with the same color as the previous pick colors every combo between the two.
     */
    public class ColorCombosActionListener implements ActionListener {

    	boolean busy = false;
    	/**
    	 * i and si are the current combo and its selection, j and sj the previous ones; -1 means
    	 * no pick yet.
    	 */
    	int i,j,si,sj;
    	JComboBox[] colorCombos;
    	
    	{ i = -1; j = -1; si = -1; sj = -1; }
    	
    	ColorCombosActionListener(JComboBox[] cc) { colorCombos = cc; }


    	public void actionPerformed(ActionEvent e) {

    		if(busy) return;		// ignore events fired by Othello's setSelectedIndex
    					
           	// The action command holds the combo's visual main position.
           	i = Integer.valueOf(e.getActionCommand());
    		
			si = colorCombos[i].getSelectedIndex();  			// get index of selected color
			Color c = null;
			String colName = colorNames[si];
			if(!colName.equals("")) c = util.getColor(colName);

			// Created with one "" per combo when neither the relation nor an earlier pick supplied
			// colors.
			if(columnColors == null) { 
				columnColors = new String[colorCombos.length];
				for(int k=0;k<columnColors.length;k++) columnColors[k] = ""; 
			}

    		int modifiers = e.getModifiers();
    		// Example: red picked in combo 1, then red Shift-picked in combo 4, makes Othello
    		// color combos 1 to 4. If the two colors differ, Othello does nothing and this pick
    		// only becomes the new previous pick.
    		boolean othello = (modifiers&ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK;		// SHIFT key press
    		
    		if(othello & j != -1) {

    			// Othello's setSelectedIndex calls fire this listener again; busy makes those
    			// nested calls return.
    			busy = true;
       			Othello(i, j, si, sj, colorCombos, c, colName);
    			busy = false;
    		}
    		else {
    			env.getVisualAnalogue().getWarp(i).setUserDefinedLabelColor(c);
    			// ord is the order read when doSelection built the dialog.
    			columnColors[ord[i]] = colName;
       		}
    
    		// This pick becomes the reference for the next Shift pick.
    		j = i;  sj = si;
			
			env.getTextilePlot().getWarpLabelRegion().repaint(); 

    	}
    }


    // store the column colors as a node in the document

    public void setColumnColor(Relation rel, String[] colors) {

    	// Writes the colors as quoted names joined by spaces; for example {"red",""} gives "red"
    	// "" with quotes. An existing ColumnColors id has its node value replaced; otherwise a new
    	// Colors element is made, registered under a new id, appended to the first Appendix
    	// element and linked from the relation element.
    	env.docChange = true;

    	StringBuilder sb = new StringBuilder();
		for(int i=0;i<colors.length;i++)
		{
			sb.append("\"").append(colors[i]).append("\"");
			if(i!=colors.length-1) sb.append(" ");
		}

		String colorId0 = rel.getAttribute("ColumnColors");
		if(colorId0!=null && !colorId0.equals("")) {
			env.docEId.setNodeValue(colorId0, sb.toString());
		}
		else {
			String colorId = env.docEId.getNewId(rel.getId());
			Element cols = env.doc.createElement("Colors");   	
			cols.setAttribute("Id",colorId);
			env.docEId.setNewIdElement(colorId,cols);
			cols.appendChild(env.doc.createTextNode(sb.toString()));

			Element a = (Element) env.doc.getElementsByTagName("Appendix").item(0);
			a.appendChild(cols);
			env.docEId.getElement(rel.getId()).setAttribute("ColumnColors",colorId);
		}
    }

    
    /**
     * Fills the inclusive range between i and j, in either order, with selection si, coloring each
     * warp and recording the name; it acts only when both positions are set and si equals sj.
     * Example: i 4, j 1 runs k from 1 to 4.
     */
    public void Othello(int i, int j, int si, int sj, JComboBox[] cc, Color c, String colName) {

    	if(i == -1 || j == -1 || si != sj) return;
			
    	if(i < j) {
    		for(int k=i;k<=j;k++) {
    			cc[k].setSelectedIndex(si);
				env.getVisualAnalogue().getWarp(k).setUserDefinedLabelColor(c);
				columnColors[ord[k]] = colName;
    		}
    	}
    	else {
      		for(int k=j;k<=i;k++) {
    			cc[k].setSelectedIndex(si);
				env.getVisualAnalogue().getWarp(k).setUserDefinedLabelColor(c);
				columnColors[ord[k]] = colName;
    		}
    	}
    }

	/**
	 * Implements MouseListener directly, so its other four handlers are empty; its click behavior
	 * matches IDLabelAdapter.
	 */
	public class IDLabelListener implements MouseListener		// not used anymore
	{
	
		JLabel[] vname;
		JLabel[] vardName;
		JLabel[] vartype;
		int idx; 
		int nid;
		
		IDLabelListener(JLabel[] vname, JLabel[] vardName, JLabel[] vartype, int nid, int idx)
    	{
			this.vname = vname;
			this.vardName = vardName;
			this.vartype = vartype;
			this.idx = idx;
			this.nid = nid;
    	}
    	public void mouseEntered(MouseEvent e) { }
    	public void mouseExited(MouseEvent e) { }
    	public void mousePressed(MouseEvent e) { }
    	public void mouseReleased(MouseEvent e) { }
		public void mouseClicked(MouseEvent e) 
		{
 			for(int i=0;i<nid;i++) {
 				if(i==idx)
 				{
					vardName[i].setForeground(Color.black);
					vname[i].setForeground(Color.black);
					vartype[i].setForeground(Color.black);
				}
				else 
				{
					vardName[i].setForeground(Color.gray);
					vname[i].setForeground(Color.gray);
					vartype[i].setForeground(Color.gray);
				}
			}
			env.getRelation().setID(idx);
		}
	}
 
 /**
  * Clicking a label of ID column idx shows that column in black, grays the other nid ID columns
  * and calls setID(idx) on the relation; idx is the grid index, which equals the position in the
  * ID list since IDs come first.
  */
 public class IDLabelAdapter extends MouseAdapter
	{
	
		JLabel[] vname;
		JLabel[] vardName;
		JLabel[] vartype;
		int idx; 
		int nid;
		
		IDLabelAdapter(JLabel[] vname, JLabel[] vardName, JLabel[] vartype, int nid, int idx)
    	{
			this.vname = vname;
			this.vardName = vardName;
			this.vartype = vartype;
			this.idx = idx;
			this.nid = nid;
    	}
		public void mouseClicked(MouseEvent e) 
		{
			for(int i=0;i<nid;i++) {
 				if(i==idx)
 				{
					vardName[i].setForeground(Color.black);
					vname[i].setForeground(Color.black);
					vartype[i].setForeground(Color.black);
				}
				else 
				{
					vardName[i].setForeground(Color.gray);
					vname[i].setForeground(Color.gray);
					vartype[i].setForeground(Color.gray);
				}
			}
			env.getRelation().setID(idx);
		}
 }
}
