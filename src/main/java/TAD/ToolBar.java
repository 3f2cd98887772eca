/*
 * Provides a hidden panel of tool buttons (weft, warp, warp move) that choose the active tool of
 * the visual operation. A click passes the button's index to selectTool, which repaints the old
 * and new buttons, sets the help page and hands both the previous and the new tool to changeTool.
 * Clicking weft again while it is selected toggles the idDialogOK flag instead, and the button
 * turns yellow while the flag is on. Leaving the move tool with warps out of their identity order
 * calls reflectOrderOfWarps, which clones the current relation element with its Columns permuted
 * and rebuilds the relations.
 */
package TAD;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.w3c.dom.Element;

public class ToolBar extends JPanel {	
    private TRAD env;		
	private Utility util;	
	boolean debug=false;
	TextilePlotOptions txpOptions;			

	/**
	 * Index of the active tool, or -1 when none is chosen; WEFT, WARP and MOVE double as indices
	 * into buttons, while NO has no button.
	 */
	public int selectedTool=-1; 
    protected int numberOfTools=5; 	//Weft Tool, Warp Tool, Warp Move Tool,Time lag  No tool 
	static public int WEFT=0,WARP=1,MOVE=2,LAG=3,NO=4;

    private String iconsDir;
    private String [] iconFiles=new String[4];
	public String [] tooltips=new String[ 4];  
	//-------------------------------------------------------------------	
    private JTextField textField,textField2;
	private boolean visible=false;
	private JButton[] buttons;
	private MouseEvent start;	
	//-------------------------------------------------------------------		
	ToolBar(TRAD pEnv) {	
 		 env=pEnv;
		 txpOptions=env.getTextilePlotOptions();	
		 iconsDir=env.getTRADicons();	
		 iconFiles[0]=iconsDir+"toolbar/weft.gif";
		 iconFiles[1]=iconsDir+"toolbar/warp.gif";
		 iconFiles[2]=iconsDir+"toolbar/shift.png";

		 // The starting tool comes from the environment; the button loop below paints its button
		 // light grey.
		 selectedTool=env.DefaultTool;
         env=pEnv;
 		 util=new Utility(env);	
		 tooltips[0]=env.dict.get("Weft Operation")+" Ctrl-E";
		 tooltips[1]=env.dict.get("Warp Operation")+" Ctrl-R";
		 tooltips[2]=env.dict.get("Shift Warp")+" Ctrl-T";
 		//====================================================================================================
		setBackground(env.bgcolor);	
        setOpaque(true);	
		setLayout(new GridBagLayout());
	    GridBagConstraints gridBagConstraints =new GridBagConstraints();
		JPanel buttonPanel = new JPanel(new GridBagLayout());		
		buttonPanel.setOpaque(false);
		buttons=new JButton[numberOfTools];

		gridBagConstraints.insets = new Insets(1,1,1,1);
 		gridBagConstraints.gridwidth=1;
 		gridBagConstraints.gridy=0;

 		// Builds numberOfTools-1 buttons, so NO never gets one; each button's name holds its own
 		// index for the click listener to parse back.
 		for(int i=0;i< (numberOfTools-1); i++)
		{
			// The icon is scaled to 1.8 times the effective font size, for example a 10 point font
			// gives 18 pixel icons.
			ImageIcon icon = Images.ScaledIcon(iconFiles[i], (int) (env.effectiveFontSize*1.8));			
			buttons[i]= new JButton(icon)
			{public Point getToolTipLocation(MouseEvent event) {
                    	return new Point(event.getX() + 5, event.getY() + 5);}
			};

 			gridBagConstraints.gridx=i; 
 			gridBagConstraints.gridy = 0;
            buttons[i].setFocusable(false);
			buttons[i].setContentAreaFilled(false);
            buttons[i].setOpaque(true);
			buttons[i].setBorder(new BevelBorder(BevelBorder.RAISED));
            
			// Light grey marks the selected tool and dark grey the rest; selectTool reuses the
			// same two colours.
			if(i== selectedTool){buttons[i].setBackground(new Color(230,230,230));}
            else{buttons[i].setBackground(new Color(150,150,150));}

            buttonPanel.add(buttons[i], gridBagConstraints);
			buttons[i].setName(String.valueOf(i));
			buttons[i].setToolTipText(tooltips[i]);			

 			buttons[i].addActionListener(new ActionListener() {
                		public void actionPerformed(ActionEvent e) {
 			    		JButton button = (JButton)e.getSource();					
					selectTool(Integer.parseInt(button.getName()));					
						    	}
				});
			}

		add(buttonPanel);
		
 		 // Calls the superclass directly, so the panel starts hidden while the visible field keeps
 		 // its initial false; setVisible or showDialogue reveal it.
 		 super.setVisible(false);
		//======================================================================	
		}
	//-----------------------------------------------------------------------------------------------------
	public  int getSelectedTool(){return selectedTool;}
	public  boolean getVisible(){return visible;}
	//-----------------------------------------------------------------------------------------------------
	boolean  isOrderChanged(int[] orderOfWarps) 
	{
		// Returns true at the first slot that does not hold its own index, e.g. {0,2,1} stops at
		// index 1; an empty array yields false.
		for(int i=0;i<orderOfWarps.length;i++)
			{ if(orderOfWarps[i]!=i){return true;}}
		return false;
	}

 	public void selectTool(int tool){selectTool(tool,false);};
	
	public void selectTool(int tool,boolean setOption){
		//==========================    Cool text option==========================================
	    if((selectedTool>-1)&(tool==selectedTool)&(selectedTool==WEFT))
		{
		   if(!setOption){env.getVisualOperation().idDialogOK^=true;}
			else{env.getVisualOperation().idDialogOK=true;}
			//===========Button is yellow if cool text is ON ========================
 	if(env.getVisualOperation().idDialogOK)
 				{buttons[selectedTool].setBackground(Color.yellow);}
			else{buttons[selectedTool].setBackground(new Color(230,230,230));}
			//==========================================================================
		  buttons[selectedTool].setVisible(true);return;
		}
		// With no plot drawn, tool changes are ignored. The weft toggle above still works. A
		// negative tool has no button and changes nothing.
		if(txpOptions.getPlotLevel()==txpOptions.NOPLOT|tool<0){return;}
		// Leaving the move tool commits a changed warp order to a new relation before the tool
		// switch proceeds.
		if((selectedTool==MOVE)&(tool!=MOVE))
		{	
			TextilePlot textilePlot=env.getTextilePlot();
			if(textilePlot!=null)
			{
				int[] orderOfWarps=textilePlot.getVisualAnalogue().getOrderOfWarps();
				if((orderOfWarps!=null)&&(isOrderChanged(orderOfWarps)))
				reflectOrderOfWarps(orderOfWarps);
			}
		}		
		// The outgoing button is reset to raised dark grey, unless it is NO, which has no button.
		if(selectedTool>-1){	
			if(selectedTool!=NO)
				{buttons[selectedTool].setBorder(new BevelBorder(BevelBorder.RAISED));
				buttons[selectedTool].setBackground(new Color(150,150,150));}			
			// The incoming button is highlighted, yellow for weft when idDialogOK is on, and the
			// matching help page is chosen.
			if(tool!=NO){
			    Color toolColor=new Color(230,230,230);
				//=======Cool text option=======================================
			    if((tool==WEFT)&env.getVisualOperation().idDialogOK){toolColor=Color.yellow;}
				//===========Button is yellow if cool text is ON ========================
				buttons[tool].setBackground(toolColor);
				if(tool==WEFT){env.helpFile="WeftsTool.htm";}
			    if(tool==WARP){env.helpFile="warp_tool.htm";}
			    if(tool==MOVE){env.helpFile="Warp_move_tool.htm";}
				}	 
		}

 		// changeTool receives the previous tool before selectedTool is overwritten, so both values
 		// must be read in this order.
 		env.getVisualOperation().changeTool(selectedTool,tool);	
		if(tool>-1){selectedTool=tool;}
	}
		//----------------------------------------------------------------------------------------------------	
	public void setVisible(boolean v){super.setVisible(v);	visible=v;}
		//-----------------------------------------------------------------------------------------------------
	public void showDialogue(Component comp)
		{   
		    setVisible(true);	
		}
		//=================================================================================================================	

	public void reflectOrderOfWarps(int[] newOrder)
	{
		// Returns without change unless a relation with main vectors exists, its id is non-empty
		// and its element is found.
		if((env.rel==null)||(env.rel.getNumberOfMainVectors()==0)){return;} 
		String oldRelId=env.rel.getId();
		if(oldRelId.equals("")){return;}
		Element oldRel=env.docEId.getElement(oldRelId);
		if(oldRel==null){return;}
		String oldColumnIds= oldRel.getAttribute("Columns").trim();
		if(oldColumnIds==null){return;}
		String newRelShortName= util.getNewRelationShortName(env.rel,"o");//new quickOrderOfWarps 
		// Builds the new Columns list: Frequency columns keep their slot, and each other slot j
		// takes oldColArray[newOrder[j]]. With columns a b c, none of them Frequency, and newOrder
		// {2,0,1}, the result is "c a b ".
		String[] oldColArray=util.split(oldColumnIds);
		StringBuffer newColBuf=new StringBuffer();
		int j=0;
		for(int i=0;i<oldColArray.length;i++)
		{
			if(env.docEId.getElement( oldColArray[i]).getAttribute("DataType").equals("Frequency"))   //Frequency variable
				{newColBuf.append(oldColArray[i]).append(" ");}
			else{newColBuf.append(oldColArray[newOrder[j]]).append(" ");j++;
			}
		}
		String newColumns=newColBuf.toString();
		String newRelLongName=null;
		
		if(newColumns.equals("Columns"))
		{return;}
		
		// Asks the user for the long name of the new table; a null result means the dialog was
		// cancelled and nothing is saved.
		newRelLongName=util.getNewRelationLongNameAttr(env.rel,
		env.dict.get("OrderOfWarps"), env.dict.get("Save order of warps ?"),
		env.dict.get("Longname of new data table"));
		
 		if(newRelLongName==null){return;}//Cancel button was hit
		// The clone receives the new short name, long name and permuted columns, is appended to
		// the Data element, and setRelations rebuilds the relations from the document.
		Element newRel=util.cloneRelation(oldRel, newRelShortName,newRelLongName);
 		newRel.setAttribute("Columns",newColumns.trim()); 
		env.getDandDInstance().Data.appendChild(newRel);
		String errorMsg=env.setRelations();
		
		// An empty error string means success: the new relation is stamped, the relation change is
		// flagged and the data table list is refreshed.
		if(errorMsg.equals(""))
		{util.Stamp(newRel);
	    env.relationChange=true;
		env.dataTables.set();
 		}
		else
		{ 
		JOptionPane.showMessageDialog(env.frame,
		env.dict.get("Error in setRelations() called from columnSelection()"),env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
		//===============================================================================
	}

}
