package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/** auxiliary class to display data table and messages */
class DataDialog{
    /** Tad environment */
    TRAD env;
    /** button to display number of records */
    JButton recordNumButton;
    /** message for number of records */
    String recordNum;
    /** control variable for showing the full data table */
    boolean allTableText = false;

    /** constructor 
     * @param env Tad environment */
    DataDialog(TRAD env){
	this.env = env;
    }

    /** to show data table or message in a dialog; data table is shown in blue
     * @param table data table to be shown
     * @param jtf text field containing data table header
     * @param title title of the dialog
     * @param titles components of data table header
     * @return new Dialog for data table */
    public MyJDialog makeDialogAndShow(String[][] table, JTextWrapPane jtf,
				       String title, String [] titles){
	SimpleAttributeSet mattr = new SimpleAttributeSet();
	mattr.addAttribute(StyleConstants.Foreground, Color.BLUE);
	return  makeDialogAndShow(table, jtf, title, titles, mattr);
    }

    /** to show data table or message in a dialog
     * @param table data table to be shown
     * @param jtf text field containing data table
     * @param title title of the dialog
     * @param titles components of data table header
     * @param mattr text attributes
     * @return new Dialog for data table */
    public MyJDialog makeDialogAndShow(String[][] table, JTextWrapPane jtf,
				       String title, String [] titles,
				       SimpleAttributeSet mattr){
	showTable(jtf, table, titles, mattr);
	MyJDialog fFrame = makeDialog(title, jtf);
	fFrame.setFocusable(false);
	// The dialog is shown on a later event-queue pass, so the caller gets it back before it is
	// visible.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    fFrame.toFront();
		    fFrame.setVisible(true);
		}
	    });
	return fFrame;
    }

    /** write out table in a text field; data table is shown in blue
     * @param jtf text field where to write out table
     * @param table table to write out
     * @param titles components of the table header */
    public void showTable(JTextWrapPane jtf, String[][] table, String[] titles){
	SimpleAttributeSet mattr = new SimpleAttributeSet();
	mattr.addAttribute(StyleConstants.Foreground, Color.BLUE);
	showTable(jtf, table, titles, mattr);
    }

    /** write out table in a text field
     * @param jtf text field where to write out table
     * @param table table to write out
     * @param titles components of the table header
     * @param mattr text attributes */
    public void showTable(JTextWrapPane jtf, String[][] table, String[] titles,
			  SimpleAttributeSet mattr){
	SimpleAttributeSet tattr = new SimpleAttributeSet();
	tattr.addAttribute(StyleConstants.Foreground, Color.black);	
	SimpleAttributeSet commattr = new SimpleAttributeSet();
	commattr.addAttribute(StyleConstants.Foreground, Color.lightGray);
	BatchDocument doc = new BatchDocument();
	// Titles and rows pair by index; a null title ends the listing, and a table with fewer rows
	// than titles stops at the first title without a row.
	for (int i=0; i<titles.length && titles[i]!=null; i++){
	    doc.appendBatchString(titles[i], tattr);
	    if (i<table.length){
		int inlen = 0;
		if (table[i]!=null)
		    inlen = table[i].length;
		// The last title gets no row and no line feed, and neither does a title whose row is null
		// or empty. Values go comma-separated in mattr, with light gray commas.
		if (inlen>0 & i<titles.length-1){
		    for (int j=0; j<inlen-1; j++){
			doc.appendBatchString(table[i][j], mattr);
			doc.appendBatchString(",", commattr);
		    }
		    doc.appendBatchString(table[i][inlen-1], mattr);
		    doc.appendBatchLineFeed(mattr);
		}
	    }
	    else 
		break;
	}
	doc.appendBatchLineFeed(tattr);
	doc.appendBatchLineFeed(tattr);
	// Counts every row of table, including any the loop above did not print.
	doc.appendBatchString(env.dict.get("Total number of lines=")+
			 table.length, tattr);
	try{
	    // Inserts the batched text at offset 0. On failure an error is reported, but the document
	    // is still installed below.
	    doc.processBatchUpdates(0);
	}
	catch (Exception exc){
	    exc.printStackTrace(System.err); 
	    JOptionPane.showMessageDialog(env.frame, 
					  env.dict.get("ShowInputFile error:")
					  + exc.toString(), 
					  "Error",
					  JOptionPane.ERROR_MESSAGE);
	}    
	jtf.setDocument(doc);
	// Scrolls the view back to the start of the text.
	jtf.setCaretPosition(0);
    }

    /** write out message in a text field
     * @param jtf text field where to write out message
     * @param msg message to write out
     * @param mattr text attributes */
    public void showMessage(JTextWrapPane jtf, String msg, 
			    SimpleAttributeSet mattr){
	SimpleAttributeSet tattr = new SimpleAttributeSet();
	tattr.addAttribute(StyleConstants.Foreground, Color.red);	
	BatchDocument doc = new BatchDocument();
	// The message is always red; mattr does not change it.
	doc.appendBatchString(msg, tattr);
	try{
	    doc.processBatchUpdates(0);
	}
	catch (Exception exc){
	    exc.printStackTrace(System.err); 
	    JOptionPane.showMessageDialog(env.frame, 
					  env.dict.get("ShowInputFile error:") 
					  + exc.toString(), 
					  "Error",
					  JOptionPane.ERROR_MESSAGE);
	}    
	jtf.setDocument(doc);
	jtf.setCaretPosition(0);
    }

    /** regular dialog for data table or message 
     * @param title title of the dialog
     * @param showTbl component containing table or message
     * @return  new Dialog for data table*/
    public MyJDialog makeDialog(final String title, 
				final JComponent showTbl){
	return makeDialog(title, showTbl, null);
    }

    /** to show data table or message in a regular dialog, 
     * allows sorting, headers 
     * @param title title of the dialog
     * @param showTbl component containing table or message
     * @param dataTableText not null if table can be sorted and with headers
     * @return  new Dialog for data table*/
    public MyJDialog makeDialog(final String title, final JComponent showTbl, final DataTableText dataTableText){
	final MyJDialog frame = new MyJDialog(env.frame, env);
	JScrollPane txpScroll = new JScrollPane(showTbl);
	txpScroll.getViewport().setBackground(env.bgcolor2);
	Dimension sz = env.txpPanel.getSize();
	// Half the width and 90% of the height of the main text panel, e.g. 800x600 gives 400x540.
	txpScroll.setPreferredSize(new Dimension((int)(sz.getWidth()*0.5),
						 (int)(sz.getHeight()*0.9)));
	txpScroll.getVerticalScrollBar().setBlockIncrement(40);
	txpScroll.getVerticalScrollBar().setUnitIncrement(40);
	JPanel procPanel, p, jp;
	if (dataTableText!=null){
	    procPanel = new JPanel();
	    procPanel.setBackground(env.bgcolor);
	    procPanel.add(dataTableText.jtf);
	    recordNum = String.valueOf(dataTableText.table.length)+" "+env.dict.get("records");
	    // Sized from the font, e.g. size 12 gives 120x18.
	    Dimension d = new Dimension(env.effectiveFontSize*10, 
					(int)(1.5*env.effectiveFontSize));
	    // A clickable count only when the table has more rows than maxlines; its colour then
	    // follows the result of showDialog(-1).
	    if (dataTableText.maxlines<dataTableText.table.length){ //button
		recordNumButton = new JButton(recordNum);
		recordNumButton.setFont(env.buttonFont);
		recordNumButton.setForeground(Color.gray);
		recordNumButton.setFocusable(false);
		recordNumButton.setToolTipText(env.dict.get("total number of records"));
		recordNumButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    if (dataTableText.showDialog(-1))
				recordNumButton.setForeground(Color.black);
			    else
				recordNumButton.setForeground(Color.gray);
			}
		    });
		recordNumButton.setPreferredSize(d);
		procPanel.add(recordNumButton);
	    }
	    else{ //label
		JLabel label = new JLabel(recordNum);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setPreferredSize(d);
		procPanel.add(label);
	    }
	    procPanel.add(Box.createHorizontalStrut(env.effectiveFontSize));
	    ImageIcon icon = env.images.ScaledIcon(env.images.all, 1.7F);
	    final MyButton allButton = new MyButton(icon);
	    allButton.setToolTipText(env.dict.get("All"));
	    allButton.setOpaque(true);
	    allButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			// allTableText belongs to this DataDialog, not to the dialog, so every dialog it
			// builds shares one toggle state. The toggle acts on env.dataTableText rather than on
			// the dataTableText argument.
			if (!allTableText){
			    allTableText = true;
			    allButton.setBackground(new Color(150, 150, 150));
			    env.dataTableText.setJTable(true, true);
			}
			else{
			    allTableText = false;
			    allButton.setBackground(new Color(230, 230, 230));
			    env.dataTableText.setJTable(true, false);
			}
		    }
		});
	    procPanel.add(allButton);
	    ImageIcon sicon = env.images.ScaledIcon(env.images.small, 1.7F);
	    MyButton smallButton = new MyButton(sicon);
	    smallButton.setToolTipText(env.dict.get("hide"));
	    smallButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			// Only hides the dialog, so it can be shown again with its contents intact.
			frame.setVisible(false);
		    }
		});
	    procPanel.add(smallButton);
	    jp = frame.getHeaderPanel(procPanel);
	    p = new JPanel();
	    p.setBackground(env.bgcolor);
	    p.add(new JLabel(title));
	    jp.add(p, BorderLayout.WEST); 
	}
	else{
	    jp = frame.getHeaderPanel(false);
	    jp.add(new JLabel(title));
	    jp.setBackground(env.bgcolor); 
	}
	JPanel panel = frame.getContentPanel(2);
	panel.add(jp, BorderLayout.NORTH);
	panel.add(txpScroll, BorderLayout.CENTER);
	frame.add(panel);
	frame.pack();
	// Puts the dialog's right edge at the right edge of the data table button and 10 pixels below
	// the top panel, but not left of the main window. The x sum assumes the button sits inside
	// appearancePanel, which sits inside the top panel.
	frame.setLocation(Math.max(env.frame.getX(),env.frame.getX()+env.topPanel.appearancePanel.getX()
			  +env.topPanel.dataTableShowButton.getX()
			  +env.topPanel.dataTableShowButton.getWidth()
			  -frame.getWidth()), 
			  env.frame.getY()+env.topPanel.getHeight()+10);
	// Keeps this dialog usable while an application-modal dialog is open.
	frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
	return frame;
    }
}
