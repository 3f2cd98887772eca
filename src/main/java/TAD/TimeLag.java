/*
 * Keeps one time lag for each warp of the current relation in a textile plot. The lags are stored
 * in a "Lag" XML element linked to the relation, and they can be edited in an overlay panel that
 * places an integer text field above each warp. The lags can also be searched for by scoring each
 * warp against a chosen contrast warp. reset() must run first, because it allocates skip and loads
 * coordinates and lags. setDialog collects the ranges and the contrast, then find() fills lags,
 * shows the panel and writes horizontality.R into the work directory. setLag, updateTimeLagElement
 * and setTimeLag write the edited lags back, and resetLag removes the element and the "@L" link.
 * Because warps can be reordered, most methods refetch ord, which maps a display position to a
 * main vector index.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import org.w3c.dom.Element;

class TimeLag {
	TRAD env;
	Utility util;

	/**
	 * Warp x positions in display order, scaled by the plot region's getBX and offset by getAX
	 * when fields are placed.
	 */
	double[] coordinates;
	int numOfCoord;
	final int minSearchLagDefault=-5;
	final int maxSearchLagDefault=5;
	/**
	 * Indexed by main vector index, not display position, so readers go through ord; 0 means no
	 * lag.
	 */
	int lags[]=null;
	/**
	 * Indexed by main vector index; a true entry gives that warp no text field and leaves it out
	 * of find and of the R names.
	 */
	boolean[] skip;
	/**
	 * Indexed by display position; entries at skipped positions stay null.
	 */
	JTextField[] textFields;
	/**
	 * Written to the Lag element's "filler" attribute; holds "NA", "Del" or a number typed into
	 * jcb.
	 */
	String filler="NA";
	/**
	 * Contrast data vector; while it is null, contrastPosition returns 0.
	 */
	DataVector dv0;
	int minSearchLag=minSearchLagDefault;
	int maxSearchLag=maxSearchLagDefault;
	int minRecordNo=1;
	int maxRecordNo;
	/**
	 * width and leftMargin are refreshed from the plot region before each placement of text
	 * fields.
	 */
	double height=0, width=0, leftMargin=0;

	JPanel lagPanel=null;
	/**
	 * Every integer from minSearchLag to maxSearchLag; these become the row labels of the R
	 * matrix.
	 */
	int[] searchLags=null;

	Color textFieldColor=Color.white;
	/**
	 * Caps for the "Compared" dialog size, scaled by env.expand.
	 */
	int maximumHeight, maximumWidth;
	int[] ord;
	JComboBox<String> jcb;

	TimeLag(TRAD env){
		this.env = env;
		this.util = env.util;
		maximumHeight = (int) (250*env.expand);
		maximumWidth = (int) (150*env.expand);
			// A resize only moves the fields (false), so text typed but not yet saved is kept.
			env.frame.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					repaintTimeLagPanel(false);
				}
			});
	}

	public void reset(){
		// Also sets numOfCoord, which sizes textFields and skip, so this must run before find or
		// makeLagPanel.
		coordinates=env.getTextilePlot().getWarpCoordinates();
		numOfCoord = coordinates.length;
		skip=new boolean[numOfCoord];
		// the lags of the relation's Lag element, all 0 without one
		lags = getTimeLags();
		// After a reset every warp is compared again.
		for(int i=0;i<numOfCoord;i++){ skip[i]=false; }
		minSearchLag=minSearchLagDefault;
		maxSearchLag=maxSearchLagDefault;
		minRecordNo=1;
		maxRecordNo=env.rel.NumberOfRecordsBeforeFilter;
	}

	void setDialog(Point pt){
		if(env.rel==null){ return; }
		// Upper bound used to validate both the lag range and the record range.
		final int maxNoOfRecords = env.rel.NumberOfRecordsBeforeFilter;

		final MyJDialog dg=new MyJDialog(env);
		dg.setCloseIconScale(0.9);
		dg.setTitle(env.dict.get("Settings for Find"));
		JPanel jp1=dg.getHeaderPanel();

		JPanel jp=dg.getContentPanel();
		jp.add(jp1,BorderLayout.NORTH);

		JPanel jp2=new JPanel();
		jp2.setLayout(new BoxLayout(jp2, BoxLayout.Y_AXIS));
		final JPanel jp21=new JPanel();
		jp21.add(new JLabel(env.dict.get("Lag search range")));
		jp2.add(jp21);

		final JTextField minsl=new JTextField(5); minsl.setText(String.valueOf(minSearchLag));
		final JTextField maxsl=new JTextField(5); maxsl.setText(String.valueOf(maxSearchLag));
		JPanel jp22=new JPanel();
		final String sfrom = "from";
		final String sto = "to";
		jp22.add(new JLabel(sfrom)); jp22.add(minsl); jp22.add(new JLabel(sto)); jp22.add(maxsl);
		jp2.add(jp22);

		JPanel jp23=new JPanel();
		jp23.add(new JLabel(env.dict.get("Records to compare")));
		jp2.add(jp23);

		// The record fields always start at 1 and at the total record count, not at the previous
		// choice.
		final JTextField minRec=new JTextField(5); minRec.setText(String.valueOf(1));
		final JTextField maxRec=new JTextField(5); maxRec.setText(String.valueOf(maxNoOfRecords));
		JPanel jp24=new JPanel();
		jp24.add(new JLabel(sfrom)); jp24.add(minRec); jp24.add(new JLabel(sto)); jp24.add(maxRec);
		jp2.add(jp24);

		JPanel jp25=new JPanel();
		jp25.add(new JLabel(env.dict.get("Contrast")));
		jp2.add(jp25);

		final JComboBox jcbC=new JComboBox(makeMainDvList());
		jcbC.setSelectedIndex(contrastPosition());
		jp2.add(jcbC);
		
		JPanel jp26=new JPanel();
		final JButton compared=new JButton(env.dict.get("Compared"));
		compared.setBorder(new BevelBorder(BevelBorder.RAISED));
		compared.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				showDialog(compared.getLocationOnScreen());
			}
		});
		jp26.add(compared);
		jp2.add(jp26);


		jp.add(jp2,BorderLayout.CENTER);

		JPanel jp3=new JPanel();
		JButton okBTN=new JButton("OK");
		okBTN.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				final int minLag,maxLag,firstRecord,lastRecord; 
				try {
					minLag=Integer.parseInt(minsl.getText());
					maxLag=Integer.parseInt(maxsl.getText());
					// Example with 100 records: -5..5 passes; 5..5 fails because the difference is
					// 0; -100..5 fails. On any failure the dialog stays open with no message.
					if(maxLag-minLag<=0 | maxLag-minLag>=maxNoOfRecords | Math.abs(maxLag)>=maxNoOfRecords | Math.abs(minLag)>=maxNoOfRecords){ return; }
				} catch (Exception e2){
					return;
				} 
				// The lag range is kept even if the record range below is then rejected.
				minSearchLag=minLag; maxSearchLag=maxLag;

				try {
					firstRecord=Integer.parseInt(minRec.getText());
					lastRecord=Integer.parseInt(maxRec.getText());
					if(lastRecord>maxNoOfRecords | firstRecord<1 | firstRecord>=lastRecord){ return; }
				} catch (Exception e2){
					return;
				}
				minRecordNo=firstRecord; maxRecordNo=lastRecord;

				final int contrast = jcbC.getSelectedIndex();
				ord = env.getTextilePlot().getOrderOfWarps();
				dv0=env.rel.getMainVector(ord[contrast]);
				dg.setVisible(false);
				// find recomputes the contrast position from dv0, so the choice survives the
				// reorder refetch.
				find();
			}
		});
		jp3.add(okBTN);
		jp.add(jp3,BorderLayout.SOUTH);

		dg.add(jp);
		dg.setLocation(pt);
		dg.pack();
		dg.setVisible(true);
	}

	void find(){
		HorizontalityCriterion hCriterion=new HorizontalityCriterion(env);
		setSearchLags(minSearchLag, maxSearchLag);
		ord = env.getTextilePlot().getOrderOfWarps();
		final int contrast0 = contrastPosition();
		int nSkip=0;
		// Counts display positions that are skipped or are the contrast; a skipped contrast is
		// counted once, so nSkip equals the number of rows left out.
		for(int i=0;i<skip.length;i++){ if(skip[ord[i]] | i==contrast0){ nSkip+=1; } }
		double grp[][]=new double[numOfCoord-nSkip][this.searchLags.length];
		dv0=env.rel.getMainVector(ord[contrast0]);
		for(int i=0,i2=0;i<ord.length;i++){
			if(i==contrast0 | skip[ord[i]]){ continue; }
			final DataVector dv=env.rel.getMainVector(ord[i]);
			// Each row holds one horizontality score per search lag, over the chosen record range.
			grp[i2]=hCriterion.getHorizontality( dv0, dv, searchLags, minSearchLag, maxSearchLag, minRecordNo, maxRecordNo);
			// Takes the lag at the index util.maxIndex picks from that row; with range -2..2 and
			// index 3 this gives lag 1. The contrast's own lag is not changed.
			lags[ord[i]]=searchLags[util.maxIndex(grp[i2])];
			i2+=1;
		}
		env.getTxpPanel().overlayTimeLagPanel();
		horizontalityOut(grp,dv0);
	}

	void setLag(){
		if(env.rel==null){ return; }

		// Fields created from now on use the background colour, which marks lags that are being
		// edited.
		textFieldColor = env.bgcolor;
		// A Lag element is created if needed. With the panel shown, the field values are written
		// into it; otherwise the panel is overlaid.
		if( util.getTimeLagId(env.rel)==null ){
			createTimeLagAttribute( env.rel );
		}
		if( lagPanel!=null && lagPanel.isVisible() ){
			updateTimeLagElement();
		} else {
			env.getTxpPanel().overlayTimeLagPanel();
		}
	}

	/**
	 * The loop bound is the number of warps, but i is used as a main vector index. Without a Lag
	 * element all lags are 0, and a non-integer stored lag makes parseInt throw.
	 */
	public int[] getTimeLags(){
		ord = env.getTextilePlot().getOrderOfWarps();
		int[] values=new int[ord.length];
		for(int i=0;i<values.length;i++){ values[i]=0; }
		Map<String, String> map=dvId2lag();
		if(map==null){ return values; } 
		for(int i=0;i<ord.length;i++){
			final DataVector dv=env.getTextilePlot().getRelation().getMainVector(i);
			if(map.containsKey(dv.getId())){
				values[i]=Integer.parseInt(map.get(dv.getId()));
				// Writes skip, so skip must already be allocated whenever a Lag element exists.
				skip[i]=false;
			} else {
				values[i]=0;
				skip[i]=true;
			}
		}
		return values;
	}

	Map<String,String> dvId2lag(){
		// the Lag element holds the data vector ids in its "dvIds" attribute and the lags as its text value
		final Relation rel = env.getRelation();
		final String id=util.getTimeLagId(rel);
		if(id==null){ return null; }
		final Element dvids4Lag=env.docEId.getElement(id);
		final String[] dvIds=util.split(dvids4Lag.getAttribute("dvIds"));
		final String[] ss=util.split( util.getValue(dvids4Lag) );
		// An empty id list or an empty lag list counts as no lags at all.
		if(dvIds.length==0 | ss.length==0){ return null;  }
		final Map<String,String> map = new HashMap<String,String>();
		// Pairs the i-th id with the i-th lag; if an id appears twice, its later value wins.
		for(int i=0;i<dvIds.length;i++){ map.put(dvIds[i],ss[i]); }
		return map;
	}

	/**
	 * Merges the visible field values over the stored lags, so ids without a field keep their
	 * stored lag.
	 */
	void updateTimeLagElement(){
		if(lags==null){ return; }
		ord = env.getTextilePlot().getOrderOfWarps();
		Map<String,String> map=dvId2lag();
		// a new Lag element holds no lags yet
		if(map==null){ map=new HashMap<String,String>(); }
		for(int i=0;i<lags.length;i++){
			if(!skip[ord[i]]){
				final String s=textFields[i].getText();
				// The id is looked up by display position, the same index used for textFields.
				final String id= env.getVisualAnalogue().getDvId(i);
				if(id!=null & s!=null){ map.put(id,s); }
			}
		}
		final Set<String> keys=map.keySet();
		String[] IDs=new String[map.size()];
		int[] ls=new int[map.size()];
		int j=0;
		for(String key : keys){
			IDs[j]=key; ls[j]=Integer.parseInt(map.get(key));
			j+=1;
		}
		// setTimeLag drops zero lags, so setting a field to 0 removes that id from the element.
		setTimeLag(IDs,ls,filler);
	}

	void resetLag(){
		if(env.rel==null){ return; }
		clearLagPanel();
		// Restores the colour used for fields that hold no edited lag.
		textFieldColor = Color.white;
		resetTimeLag();
	}

	void setSearchLags(int min, int max){
		// Example: min -2, max 2 gives {-2,-1,0,1,2}; min greater than max would give a negative
		// array size.
		searchLags=new int[max-min+1];
		for(int i=0; i<searchLags.length; i++){ searchLags[i]=min+i; }
	}

	String[] makeMainDvList(){
		DataVector dv[]=env.rel.getMainVectors();
		ord = env.getTextilePlot().getOrderOfWarps();
		String sa[]=new String[dv.length];
		for(int i=0;i<sa.length;i++){
			// Names are listed in display order, which matches the positions used by jcbC and
			// contrastPosition.
			DataVector dv0=dv[ord[i]];
			if(env.txpOptions.longname){
				sa[i]=dv0.getLongName();
			} else {
				sa[i]=dv0.getShortName();
			}
		}
		return sa;
	}

	/**
	 * One instance is shared by all fields. It remembers the text when a field gains focus and
	 * restores that text, with a beep, when the new text is not an integer.
	 */
	class TextFieldFocusListener implements FocusListener {
		String c = null;
		@Override
		public void focusGained(FocusEvent e) {
			JTextField tf = (JTextField)e.getSource();
			c = tf.getText();
			tf.setBackground(Color.white);
		}

		@Override
		public void focusLost(FocusEvent e) {
			JTextField tf = (JTextField)e.getSource();
			// Validation only runs when the text has changed since focus was gained.
			if( !(c!=null && c.equals(tf.getText()) ) ){
				if( !ok(tf.getText()) ){
					util.beep();
					tf.setText(c);
				}
			}
			c = null;
		}
	}

	/**
	 * Example: "-3" passes; "1.5", "" and " 2" fail.
	 */
	boolean ok(String s){
		try{
			Integer.parseInt(s);
		} catch ( Exception e ){
			return false;
		}
		return true;
	}

	void clearLagPanel(){
		if( lagPanel!=null ){
			lagPanel.setVisible(false);
			// Dropping the reference makes getLagPanel build a new panel on the next call.
			lagPanel = null;
		}
	}

	public JPanel getLagPanel(){
		if( lagPanel==null ) { lagPanel = makeLagPanel(); }
		return lagPanel;
	}

	public JPanel makeLagPanel(){
		final int fontSize = env.getTextilePlotOptions().getFontSize();
		final Font fontIcon = new Font( env.getMenuFontName(), Font.BOLD, 10 );
		final JPanel jp = new JPanel();
		jp.setOpaque(false);
		// The null layout means every child is placed by the explicit bounds set here.
		jp.setLayout(null);
		if( lags==null ){
			lags = getTimeLags();
		}
		
		String[] items={"NA","Del"};
		jcb=new JComboBox<String>(items);
		jcb.setEditable(true);
		jcb.setSelectedItem(filler);
		jcb.setFont(fontIcon);
		jcb.setBackground(new Color(230,230,230));
		jcb.setEditable(true);
		Dimension dim=jcb.getPreferredSize();
		jcb.setBounds(0+10,0+dim.height/4,fontSize*3, dim.height);
		
		jcb.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				final String s=((String)jcb.getSelectedItem()).trim();
				// "Del" and "NA" are accepted as they are; any other text must parse as a double,
				// or the combo reverts to the previous filler.
				if( s.equals("Del")|s.equals("NA") ){
					filler=s; return;
				} else {
					try {
						Double.parseDouble(s);
					} catch (Exception e2){
						jcb.setSelectedItem(filler); return;
					}
					filler=s; return;
				}
			}

		});
		jp.add(jcb);

		// The fields are added later on the event thread, so the panel is returned before it holds
		// any field.
		SwingUtilities.invokeLater( new Runnable(){ public void run(){
			ord = env.getTextilePlot().getOrderOfWarps();
			width = env.getTextilePlot().getPlotRegion().getBX();
			leftMargin = env.getTextilePlot().getPlotRegion().getAX();
			textFields = new JTextField[numOfCoord];
			TextFieldFocusListener textListener = new TextFieldFocusListener();
			for(int i=0; i<numOfCoord; i++){
				if( !skip[ord[i]] ){
					textFields[i] = new JTextField( String.valueOf(lags[ord[i]]), 2 );
					textFields[i].setFont( fontIcon );
					textFields[i].setHorizontalAlignment( JTextField.RIGHT );
					Dimension d = textFields[i].getPreferredSize();
					// Centres the field on its warp: with leftMargin 40, coordinate 0.5, width 600
					// and field width 20, x = 40+300-10+3 = 333.
					textFields[i].setBounds( (int)(leftMargin+coordinates[i]*width-d.width/2+3.0), 0+d.height/4, d.width, d.height );
					textFields[i].setToolTipText( env.dict.get("Time Lag") );
					textFields[i].setBackground( textFieldColor );
					textFields[i].addFocusListener(textListener);
					jp.add(textFields[i]);
				}
			}
		} });
		return jp;
	}

	public void repaintTimeLagPanel(){ repaintTimeLagPanel(true); }

	/**
	 * true rewrites each field from lags after a reorder; false only moves the fields.
	 */
	public void repaintTimeLagPanel(boolean warpOrderChange){
		if( lagPanel==null ) { return; }
		final TextilePlot txp = env.getTextilePlot();
		SwingUtilities.invokeLater( new Runnable(){ public void run(){
			ord = txp.getOrderOfWarps();
			double[] warpCoordinates=txp.getWarpCoordinates();
			width = txp.getPlotRegion().getBX();
			leftMargin = txp.getPlotRegion().getAX();
			// Uses fresh warp coordinates rather than the ones saved by reset.
			for(int i=0; i<warpCoordinates.length; i++){
				if( skip[ord[i]] ){ continue; }
				Dimension d = textFields[i].getPreferredSize();
				if(warpOrderChange){
					textFields[i].setText(String.valueOf(lags[ord[i]]));
				}
				textFields[i].setBounds( (int)(leftMargin+warpCoordinates[i]*width-d.width/2+3.0), 0+d.height/4, d.width, d.height );
			}
		} });
	}

	/**
	 * Adds a Lag element with "dvIds" and "filler" attributes and links it to the relation as "@L".
	 * */
	int createTimeLagAttribute(Relation relation){
		final String[] ElementName={"dvIds","filler"};
		// A new element starts with no ids, so dvId2lag returns null for it.
		final String[] ks={"",filler};
		final String lagId = util.addTextNode(env.doc,"Lag","",env.docEId.getNewId("lag"),ElementName,ks);
		final HashMap h = new HashMap<>();
		h.put("@L",lagId);
		final String[] With=util.split( relation.getAttribute("With") );
		final String[] Select=util.split( relation.getAttribute("Select") );
		// Returns 1 when linking fails; on success it returns 0 and marks the document changed.
		if(util.SelectWith(h, With, Select, "l", false)==null){ return 1; }
		env.docChange=true; 
		return 0;
	}

	/**
	 * Position of dv0 among the main vectors in data order, or -1 if it is absent.
	 */
	int contrastIndex(){
		final String id=dv0.getId();
		final DataVector[] dv=env.rel.getMainVectors();
		for(int i=0;i<dv.length;i++){
			if(dv[i].getId().equals(id)){ return i; }
		}
		return -1;
	}

	/**
	 * Position of dv0 in display order; returns 0 when no contrast has been chosen yet, and -1
	 * when dv0 is not found.
	 */
	int contrastPosition(){
		if(dv0==null){ return 0; }
		final String id=dv0.getId();
		ord = env.getTextilePlot().getOrderOfWarps();
		final DataVector[] dv=env.rel.getMainVectors();
		for(int i=0;i<dv.length;i++){
			if(dv[ord[i]].getId().equals(id)){ return i; }
		}
		return -1;
	}

	void horizontalityOut(double[][] bd, DataVector dv){
		String fileName="horizontality";
		// Appends an R attribute "contrast" that holds the contrast's long name.
		writeAsRsource( makeRoutput(fileName,bd)+";attr("+fileName+",\"contrast\")<-\""+dv.getLongName()+"\"", "horizontality.R");
	}

	String makeRoutput(String d, double[][] grp2){
		// Needs at least one compared warp, because grp2[0] gives the column count.
		final int nrow=grp2.length, ncol=grp2[0].length;
		StringBuilder rs=new StringBuilder();
		rs.append("c(");
		for(int i=0;i<nrow;i++){
			for(int j=0;j<ncol;j++){
				rs.append(grp2[i][j]);
				// Values run row by row. Because R fills matrices by column, with 2 warps and 3
				// lags c(a1,a2,a3,b1,b2,b3) becomes a 3x2 matrix whose columns are the warps.
				if(i==nrow-1&j==ncol-1){ rs.append(")"); } else { rs.append(","); }
			}
		}
		final String nm=rs.toString();
		rs.setLength(0); rs.append("c(");
		for(int i=0;i<searchLags.length;i++){
			rs.append("\"").append(searchLags[i]).append("\"");
			if(i==searchLags.length-1){ rs.append(")"); } else { rs.append(","); }
		}
		final String rr0=rs.toString();
		ord = env.getTextilePlot().getOrderOfWarps();
		final String[] ss;
		if( env.txpOptions.isLongName() ){ 
			ss=env.rel.getLongNames();
		} else {
			ss=env.rel.getShortNames();
		}
		rs.setLength(0); rs.append("c(");
		final int ncol2=ord.length;
		final int c0=contrastPosition();
		for(int i=0;i<ncol2;i++){
			// The same exclusion as in find, so the number of names matches the number of rows in
			// grp2.
			if(i==c0|skip[ord[i]]){
				// the comma after the name before is dropped when the list ends here
				if(i==ncol2-1){ if(rs.charAt(rs.length()-1)==','){ rs.setLength(rs.length()-1); } rs.append(")"); }
			} else {
				rs.append("\"").append(ss[ord[i]]).append("\"");
				if(i==ncol2-1){ rs.append(")"); } else { rs.append(","); }
			}
		}
		final String rr1="dimnames=list("+rr0+","+rs.toString()+")";
		// one column per compared warp, as grp has one row per compared warp
		return d+ "=matrix( "+ nm + ",ncol="+nrow+","+ rr1+")";
	}

	public void writeAsRsource(String arg,String filename){
		try {
			// Overwrites any existing file of that name in env.WorkDir.
			FileOutputStream fos=new FileOutputStream( new File(env.WorkDir + File.separator+ filename) );
			OutputStreamWriter osw=null;
			if( env.isWindows() ) {
				// On Windows the text is written in Shift_JIS; elsewhere the platform default
				// charset is used.
				osw=new OutputStreamWriter( fos, Charset.forName("SJIS").displayName() );
			} else {
				osw=new OutputStreamWriter( fos );
			}
			BufferedWriter bw=new BufferedWriter(osw);
			bw.write(arg); bw.newLine();
			bw.flush();
			if(bw!=null){ bw.close(); }
			if(fos!=null){ fos.close(); }
		} catch (Exception e){
			// Failures are reported in a dialog and printed to standard error, not rethrown.
			JOptionPane.showMessageDialog(
					env.frame,
					"Write Error: "+ filename,
					"Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.err);
		}
	}

	void showDialog(Point pt) {
		JScrollPane jsp = makeScrollPane(makeMainDvList());
		makeDialog(env.dict.get("Compared"),jsp,env.frame,pt,maximumHeight,maximumWidth).setVisible(true);
	}

	JScrollPane makeScrollPane(String[] labels){
		JPanel jp = new JPanel(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		JCheckBox[] cb=new JCheckBox[labels.length];
		c.gridx=0; c.gridy=0;
		c.anchor=GridBagConstraints.NORTHWEST;
		c.fill=GridBagConstraints.HORIZONTAL;
		for(int i=0;i<labels.length;i++){
			// Each warp name gets a checkbox, stacked one per grid row.
			cb[c.gridy]=new JCheckBox(labels[i]);
			cb[c.gridy].setForeground(Color.blue);
			jp.add(cb[c.gridy],c);
			c.gridy++;
		}
		return new JScrollPane(jp);
	}

	MyJDialog makeDialog(String title,JScrollPane jsp,Window window,Point pt,int maxH,int maxW){
		final MyJDialog dg = new MyJDialog(window,env);
		dg.setCloseIconScale(1.2f);
		dg.setTitle(title);
		JPanel jp1=dg.getHeaderPanel();

		JPanel jp=dg.getContentPanel(0);
		jp.add(jp1,BorderLayout.NORTH);
		jp.add(jsp,BorderLayout.CENTER);

		dg.add(jp);

		dg.setLocation(pt);
		// Closing the window does nothing on its own.
		dg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dg.pack();
		// Caps only the dimension that is too large. With caps 150x250, a packed 100x300 dialog
		// becomes 100x250.
		if(dg.getHeight()>maxH|dg.getWidth()>maxW){
			int h2=maxH, w2=maxW;
			if(dg.getHeight()<=maxH){ h2=dg.getHeight(); }
			if(dg.getWidth()<=maxW){ w2=dg.getWidth(); }
			dg.setPreferredSize(new Dimension(w2,h2));
			dg.pack();
		}
		return dg;
	}

	/*
	 * set 0 to reset lag
	 */
	public int setTimeLag(String[] dvid, int[] lags, String filler){
		final Relation rel=env.getRelation();
		rel.getNumberOfRecordsBeforeFilter();
		final int n=rel.getNumberOfRecords();
		int maxL=0,minL=0;
		// Both bounds start at 0, so maxL is never negative and minL never positive.
		for(int i=0;i<lags.length;i++){
			if(lags[i]>maxL){maxL=lags[i]; }
			if(lags[i]<minL){minL=lags[i]; }
		}
		// Example with 10 records: lags {3,-4} leave 10-3-4 = 3 and pass; lags {5,-4} leave 1 and
		// are rejected with a message and return 1.
		if(n-maxL+minL<2){
			JOptionPane.showMessageDialog(env.frame,"timeLag:"+ env.dict.get("Multiple records should remain (timeLag)"),"Error",JOptionPane.ERROR_MESSAGE);
			return 1;
		}
		final StringBuilder sb=new StringBuilder(); //value
		final StringBuilder sb2=new StringBuilder(); //dvId
		for (int i=0; i<lags.length;i++){
			// Zero lags are left out, so the element stores only non-zero lags, as space-separated
			// lists.
			if(lags[i]==0){ continue; }
			sb.append(" ").append(lags[i]);
			sb2.append(" ").append(dvid[i]);
		}
		// The Lag element must already exist; setLag creates it before the update path runs.
		final String lRefId=util.getTimeLagId(rel);
		env.docEId.setAttribute(lRefId, "dvIds", sb2.toString().trim() );
		env.docEId.setAttribute(lRefId, "filler", filler );
		env.docEId.setNodeValue(lRefId, sb.toString().trim() );
		env.docChange=true;
		env.showRelationTaskStart(true);
		return 0;
	}

	public void resetTimeLag(){
		final String lRefId=util.getTimeLagId( env.rel );
		if(lRefId!=null){
			env.docEId.removeElement(lRefId);
		}
		final String relID = env.rel.getId();
		final Element re = env.docEId.getElement(relID);
		final String[] with=util.split(re.getAttribute("With"));
		final String[] select=util.split(re.getAttribute("Select"));
		// With and Select are parallel lists; if either one is empty, no link remains to remove.
		if(with.length==0|select.length==0){ return; } //No analogy is defined.
		final StringBuilder w=new StringBuilder();
		final StringBuilder s=new StringBuilder();
		for(int i=0;i<with.length;i++){
			// Drops each "@L" entry together with the Select entry at the same position.
			if(!with[i].equals("@L")){ w.append(with[i]).append(" "); s.append(select[i]).append(" "); }
		}
		final String with2=w.toString().trim();
		final String select2=s.toString().trim();
		re.setAttribute("With",with2);
		re.setAttribute("Select",select2); 
		env.docChange=true;
		env.showRelationTaskStart(true);
	}

}
