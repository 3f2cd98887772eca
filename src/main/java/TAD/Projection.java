/*
 * Splits a relation into several projected relations, with the user choosing the groups.
 * Projections reorders the relation's vectors to match the textile plot's warp order. It moves a
 * leading "/group/" prefix of each long name out into a renamed reference copy of that vector. It
 * then calls divide, which shows a modal dialog with one text field per vector and returns group
 * names mapped to space-separated vector ids. Projections clones the relation once per group, sets
 * that group's ids as the clone's Columns and appends each clone under rseRoot.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Projection {
	/**
	 * Set to 1 before the dialog opens and cleared only by the OK button, so a value still 1 after
	 * the modal dialog returns means it was closed without confirming.
	 */
	int dvflag=1;
	TRAD env;
	Utility util;
	TextilePlotOptions txpOptions;
	int langNo;
	int locationY, locationX, width;
	
	Projection(TRAD env, Utility util) {
		this.env = env;
		this.txpOptions = env.getTextilePlotOptions();
		this.util = util;
		int fontSize = env.effectiveFontSize;
		String fontName = env.getWarpLayerFontName();		

		// Places the dialog's left edge under the filter table menu and just below the top panel;
		// width runs from there to the frame's right edge less 15 pixels and sizes the scroll pane
		// in divide.
		locationX = env.frame.getX()+env.topPanel.filterTableMenu.getX();
		locationY = env.frame.getY()+env.topPanel.getHeight()+6;
		width = env.frame.getWidth()-(env.topPanel.filterTableMenu.getX())-15;
    }

    /**
     * Does nothing when rvp is null, its id is empty or no element has that id; otherwise it ends
     * by marking relations changed and showing the relation task.
     */
    public void Projections(Relation rvp,TextilePlot tp,Element rseRoot) {
    	if(rvp == null)
    		return ;
    	String rvpId = rvp.getId();   
    	if(rvpId.equals(""))
    		return;
    	Element rvpRef = env.docEId.getElement(rvpId);
    	if(rvpRef == null)
    		return;
		langNo = env.getLanguageNumber();
		
		String [] mainVectors = rvp.getMainVectorIds();  // this is the original order
		// visualOrder[v] is the original index of the vector drawn at position v, so mainVectors
		// {a,b,c} with order {2,0,1} become {c,a,b}; the variances below use the same mapping so
		// each row keeps its own variance.
		int[] visualOrder = tp.getVisualAnalogue().getOrderOfWarps();
		//reorder main vectors so that the order of vectors is the same as in the textile plot window
		String[] vectors = new String[mainVectors.length];
		Color[] vectorColors = new Color[vectors.length];
		for(int v=0;v<mainVectors.length;v++) {
			vectors[v] = mainVectors[visualOrder[v]];
			vectorColors[v]= Color.blue; // default
			// VariateMode "1" shows the vector's name in black in the dialog; any other or missing
			// mode shows it in blue.
			Node dataModeAttr = env.docEId.getElement(vectors[v]).getAttributes().getNamedItem("VariateMode");
			if(dataModeAttr!=null) {
  				String mode=dataModeAttr.getNodeValue();
  				if(mode.equals("1"))  {
  					vectorColors[v]= Color.black;
  				}
  			}
		}

		double [] variances = rvp.getParallelCoordinate(txpOptions.plotMode).getVariances();
		
		double [] varianceValues = new double[variances.length];
		for(int i=0;i<varianceValues.length;i++)
			varianceValues[i] = variances[visualOrder[i]];  // reorder
			
		String [] vnames = new String[vectors.length];
		String [] groupNames = new String[vectors.length];
		for(int v=0;v<vectors.length;v++) { // create renaming references before making calls to the dialog box
			vnames[v] = env.docEId.getLongName(vectors[v],env.getLanguageNumber());
			// For "/Size/Width" the group is "Size" and the name becomes "/Width", because the
			// substring starts at the second slash; with no second slash the group stays empty and
			// the name unchanged, but a reference vector is still made.
			if(vnames[v].indexOf('/')== 0) {  // a leading / marks start of group name
				int lastGroupSeparator = (vnames[v].indexOf('/', 1));
				if(lastGroupSeparator!= -1) {
					String name = vnames[v].substring(lastGroupSeparator);
					groupNames[v] = vnames[v].substring(1, lastGroupSeparator); // contains group name only
					vnames[v] = name; // new name without group name
				} else 	groupNames[v] = "";
				// The vector is replaced by a new reference element whose LongName points at a
				// fresh name element for the current language, and its id takes the original's
				// place in vectors, so the dialog and the new Columns use the renamed reference.
				Element oldRef = util.createRefDv(vectors[v],env.doc,env);			
				String newId = oldRef.getAttribute("Id");            
				String newref = util.createNameElement(vnames[v],env.docEId.getNewId(newId+".ln"),env.doc);
				String oldLongName = oldRef.getAttribute("LongName");
				oldRef.setAttribute("LongName",util.replaceId(oldLongName, newref, langNo) );
				vectors[v]= newId;
			} else groupNames[v] = "";
		}

		
        // A null result means the dialog was already open, was closed without OK, or no field
        // named a group; nothing is created then.
        Map<String,String> groups = divide(vectors, vectorColors, env.dict.get("Projection")+" "+rvp.getTitle(),groupNames,varianceValues,env);
		if(groups == null) {
			return;
		}		
		Set<String>keySet =groups.keySet();
		int i = 1;
		// Groups are numbered from 1 in the map's iteration order, which sets both the short name
		// suffix p1, p2, ... and the long name.
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
		    String title = iterator.next();
		   
		    String newName = util.getNewRelationShortName(rvp,"p",i);
		    String newTitle = util.getNewRelationLongNameAttr(rvp,"p"+i,title);
		    // A null title stops the loop: relations already appended stay under rseRoot, and
		    // relationChange is not set.
		    if(newTitle == null)
		    	return; // fault ...
		    
		    Element rvpRef1=util.cloneRelation(rvpRef,newName,newTitle);
		    rvpRef1.setAttribute("Columns",groups.get(title).trim());
		      
		    util.Stamp(rvpRef1);
		      
		    rseRoot.appendChild(rvpRef1);
		    
		    i++;
	    	}

		env.relationChange = true;
	    	
		env.showRelationTaskStart();  				
    }
           
	
	/**
	 * Builds the grouping dialog and blocks until it is hidden, since it is application-modal.
	 * Replaces env and util from its arguments. Returns null after a beep if env.dg0 is already
	 * showing, if the dialog was closed other than by OK, or if every field is empty.
	 */
	public Map<String,String> divide(String [] vectors,Color[] vectorColors,String title,String [] groupNames, double[] variances, TRAD env) {
		this.env=env;
		util = new Utility(env);
		langNo = env.getLanguageNumber();
		
		if(env.dg0!=null && env.dg0.isVisible()) {
			util.beep();
			return null;  // this is probably a duplicate command
		}
		
		// Each row shows its variance divided by this total to four decimals: variances {2, 6}
		// give 0.2500 and 0.7500.
		double totalVar = Utility.sum(variances);

		final JTextField [] jtf = new JTextField [vectors.length];
		int dvLength = vectors.length;    
		
		// One adapter serves all fields, so its prevIndex remembers the last field clicked across
		// every row.
		TextFieldAdapter mouseAdapter=new TextFieldAdapter(jtf);
		final JPanel labelPanel1 =new JPanel();
		labelPanel1.setLayout(new GridBagLayout()); 
		GridBagConstraints gbc = new GridBagConstraints();  

		gbc.fill = GridBagConstraints.HORIZONTAL;

		gbc.insets = new Insets(2, 20, 0, 0); // top padding
		gbc.anchor = GridBagConstraints.LINE_START;

		JLabel jd1 = new JLabel(env.dict.get("data table names projected"));
		JLabel jd2 = new JLabel(env.dict.get(""));
		JLabel jd3 = new JLabel(env.dict.get(""));// data type
		JLabel jd4 = new JLabel(env.dict.get(""));
		JLabel jd5 = new JLabel(env.dict.get("rel. variance"));

		
		// Row 0 holds the column headers; vector rows start at gridy 1.
		gbc.gridx = 0; gbc.gridy = 0;
		labelPanel1.add(jd1, gbc); 
		gbc.gridx = 1; 
		labelPanel1.add(jd4, gbc); 
		gbc.gridx = 2; 
		labelPanel1.add(jd2, gbc); 
		gbc.gridx = 3;
		labelPanel1.add(jd3, gbc);
		gbc.gridx = 4;
		labelPanel1.add(jd5, gbc);

		for(int v=0;v<dvLength;v++)  {        	
			String dvId = vectors[v];
			gbc.gridy = v+1;
			Element dv = env.docEId.getElement(dvId);
			String dvLongName = env.docEId.getLongName(dvId,langNo);
			JLabel dvLabel = new JLabel(util.trim(dvLongName));

			dvLabel.setForeground(vectorColors[v]);
			String shortName = dv.getAttributes().getNamedItem("ShortName").getNodeValue();
			JLabel dvLabel2 = new JLabel(shortName);
			String dataType = dv.getAttributes().getNamedItem("DataType").getNodeValue();
			JLabel dvTypeLabel = new JLabel(env.dict.get(dataType));
			JLabel dvVarianceLabel = new JLabel(String.format("%.4f",variances[v]/totalVar));
			jtf[v]=new JTextField(15);
			jtf[v].addMouseListener(mouseAdapter);
			// The action command stores the row index, which the mouse adapter reads back from the
			// field's toString text.
			jtf[v].setActionCommand(String.valueOf(v));
			// Fields start with the group parsed from the long name, so untouched rows keep that
			// group when OK is pressed.
			if(groupNames != null)  jtf[v].setText(groupNames[v]);
			
			gbc.gridx = 0; 
			labelPanel1.add(jtf[v], gbc); 
			gbc.gridx = 1; 
			labelPanel1.add(dvLabel, gbc); 
			gbc.gridx = 2; 
			labelPanel1.add(dvLabel2, gbc); 
			gbc.gridx = 3;
			labelPanel1.add(dvTypeLabel, gbc);
			gbc.gridx = 4;
			labelPanel1.add(dvVarianceLabel, gbc);                        
		}
		JScrollPane sp = new JScrollPane(labelPanel1);
		sp.setPreferredSize(new Dimension(width, (int)(150*env.expand))); 
		sp.getHorizontalScrollBar().setBlockIncrement(20);
		sp.getHorizontalScrollBar().setUnitIncrement(20);

		env.dg0 = new MyJDialog(env.frame,env);
		JPanel p2=((MyJDialog)env.dg0).getHeaderPanel(); 
		
		JPanel p1 = new JPanel();
		p1.setBackground(env.bgcolor);
		JLabel icon = new JLabel(env.images.ScaledIcon(env.images.projection,1.2f));
		p1.add(icon);
		p2.add(p1,BorderLayout.WEST);
		
		JPanel headerText= new JPanel();
		JLabel headerText2 =new JLabel(title);
		
		headerText.setLayout(new BorderLayout());
		headerText.add(headerText2, BorderLayout.CENTER);
                
		p2.add(headerText2,BorderLayout.CENTER);
				
		JPanel p=((MyJDialog)env.dg0).getContentPanel(2);		
		
		p.add(p2, BorderLayout.NORTH);	
		p.add(sp, BorderLayout.CENTER);
		
		JPanel bp=new JPanel();		
		JButton bact=new JButton("OK"); 		
		dvflag=1;
		bact.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dvflag=0;
				env.dg0.setVisible(false);
			}
		});	
		bp.add(bact);
		p.add(bp, BorderLayout.SOUTH);
				
		env.dg0.add(p);
		env.dg0.pack(); 
		env.dg0.setLocation(locationX,locationY);
		env.dg0.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE); // hide window
		
		// setVisible(true) on an application-modal dialog blocks here until OK or the window close
		// hides it; only then is dvflag checked.
		env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);        	        	
		env.dg0.setVisible(true);
		env.dg0.setVisible(false);
        	
		if(dvflag==1 ) {
			return null;
		}
        	
		Map<String, String> groupMap = new LinkedHashMap<String,String>();
        // map each group name to the ids of its vectors
        	
		for (int  i = 0 ; i < dvLength ; i++) {
			String gName = jtf[i].getText();
			String dvId = vectors[i];
			if(gName.equals(""))
				continue;    		
			String [] gNames = gName.split(",");
			for(int j = 0;j < gNames.length;j++) {
				String key = gNames[j].trim();
				if(!groupMap.containsKey(key)) {
					groupMap.put(key, dvId);
				}	else {
					String v = groupMap.remove(key);
					v += " " + dvId;
					groupMap.put(key,v);
				}
			}
		}
    
		if(groupMap.size()==0) {
			return null;
		}
		return groupMap;
	}


	/**
	 * Handles clicks on the group fields. It recovers the clicked row from the "command=" entry of
	 * the field's toString text, which carries the action command set in divide. Ctrl-click copies
	 * the previously clicked field's text into this one. Shift-click copies it into the rows
	 * between: previous 1 and current 4 fills rows 2 to 4, previous 4 and current 1 fills rows 1
	 * to 3. Every click then becomes the previous one.
	 */
	class TextFieldAdapter extends MouseAdapter {
		int prevIndex=-1;
		JTextField[] jtextF;
		TextFieldAdapter(JTextField[] jtf){
			jtextF=jtf;
		}

		public void mouseClicked(MouseEvent me){

			JTextField jtFieldSource=(JTextField)me.getSource();
			int commandNo=-1;
	
			String toks=new String(jtFieldSource.toString());
			StringTokenizer st=new StringTokenizer(toks,",");		
			while(st.hasMoreTokens()){
				String tok=st.nextToken();
				if(tok.startsWith("command=")){		
					commandNo=Integer.parseInt(tok.substring("command=".length()));
					break;
				}			  	
			}
			if(me.isControlDown()){		
				// prevIndex is -1 until the first click, so a first ctrl or shift click changes
				// nothing.
				if(prevIndex!=-1){		
					jtFieldSource.setText(jtextF[prevIndex].getText());
				}
			}	
			if(me.isShiftDown()){
				if(prevIndex!=-1){
					String text1=jtextF[prevIndex].getText();

					if(prevIndex<commandNo){
						for(int i = prevIndex;i<commandNo;i++){	
							jtextF[i+1].setText(text1);
						}
					}
					else{
						for(int i = commandNo;i < prevIndex;i++){
							jtextF[i].setText(text1);
						}
					}
				}
			}
			prevIndex=commandNo;
		}	
	}	
	 
	
	/**
	 * Same click handling as TextFieldAdapter, written against the full MouseListener interface
	 * with the other callbacks left empty.
	 */
	class TextFieldListener implements MouseListener {
		int prevIndex=-1;
		JTextField[] jtextF;
		TextFieldListener(JTextField[] jtf){
		   jtextF=jtf;
		}

		public void mouseClicked(MouseEvent me){

			JTextField jtFieldSource=(JTextField)me.getSource();
			int commandNo=-1;
	
			String toks=new String(jtFieldSource.toString());
			StringTokenizer st=new StringTokenizer(toks,",");		
			while(st.hasMoreTokens()){
				String tok=st.nextToken();
				if(tok.startsWith("command=")){		
					commandNo=Integer.parseInt(tok.substring("command=".length()));
					break;
				}			  	
			}
			if(me.isControlDown()){		
				if(prevIndex!=-1){		
					jtFieldSource.setText(jtextF[prevIndex].getText());
				}
			}	
			if(me.isShiftDown()){
				if(prevIndex!=-1){
					String text1=jtextF[prevIndex].getText();

					if(prevIndex<commandNo){
						for(int i = prevIndex;i<commandNo;i++){	
							jtextF[i+1].setText(text1);
						}
					}
					else{
						for(int i = commandNo;i < prevIndex;i++){
							jtextF[i].setText(text1);
						}
					}
				}
			}
			prevIndex=commandNo;
		}

		public void mouseEntered(MouseEvent arg0) {

		}

		public void mouseExited(MouseEvent arg0) {

		}

		public void mousePressed(MouseEvent arg0) {

		}

		public void mouseReleased(MouseEvent arg0) {

		}

	}
}
