/*
 * Lays out the textile plot: a title region on row 0 and, below it, a scroll pane whose inner
 * panel stacks the dendrogram, missing, plot and warp label regions in the rows given by
 * orderOfRegions. setPanel rebuilds everything each time. It hides the panel and, when the lint
 * count exceeds the limit, drops to a no-weft plot. It then removes the old title and scroll pane,
 * hides all regions and re-adds them with visibility taken from the options. Finally, on the event
 * thread, it shows the panel again and overlays the time lag panel. addScrollablePanel computes
 * width and height, which getRealWidth and getRealHeight report, and carries the old scroll bar
 * values over to the new scroll pane.
 */
package TAD;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

//============================================================================
class TxpPanel extends JPanel 
{
    private TRAD env;
	TextilePlotOptions txpOptions;
	TopPanel topPanel;
 	Utility util;
	Images images; 
    TextilePlot txp; 
    JScrollPane sp;
    JPanel titleRegion;
	JScrollBar hsBar;
	JScrollBar vsBar;
	/**
	 * When true the inner panel is sized from the data; when false its width and height fall back
	 * to 0 and the frame width.
	 */
	boolean hScrollOK=true;
	boolean vScrollOK=true;
	JPanel scrollablePanel;	
	int num;
	InputMap hsInputMap,vsInputMap;
	/**
	 * Set by addScrollablePanel; a height of 0 means vertical scrolling is off.
	 */
	int width,height,plotPanelHeight;
	//==========================================================================	
	TxpPanel(TRAD pEnv)
	{
		 env=pEnv;
		 txpOptions=env.getTextilePlotOptions();
 		 topPanel=env.topPanel;
	     util=env.util;
	     images=env.images;
		 //===========================
	 	 setOpaque(true);
		setLayout(new GridBagLayout());
		// Nests four matte borders so each side gets a 1 pixel line in the border colour.
		setBorder(new CompoundBorder( new CompoundBorder(
					new MatteBorder(0,1,0,0,env.bordercolor),
					new MatteBorder(0,0,0,1,env.bordercolor)),
					new CompoundBorder(
					new MatteBorder(1, 0,0,0,env.bordercolor),
					new MatteBorder(0, 0,1,0,env.bordercolor)	)));	
		//============================================================================   
	}

    public Point getViewPosition(){
        // Before the first setPanel there is no scroll pane, so the origin is reported.
        if(sp==null) return new Point(0,0);
        JViewport viewport = sp.getViewport();
        return viewport.getViewPosition();
    }


 	protected void paintComponent(Graphics g) 
	{
	        super.paintComponent(g);          
              // Paints over the default background with the plot's own background colour.
              g.setColor(env.getTextilePlotOptions().getBackgroundColor());
              g.fillRect(0, 0, getWidth(), getHeight());
	}
  	//======================================================================================
  	//======================================================================================
	public void setPanel(){setPanel(this,false);}
    //----------------------------------------------------------------------------------------
  	public void setPanel(final JPanel txpPanel,boolean withHighlight)
	{ 	 
		// Does nothing without a target panel, a current relation and a textile plot.
		if((txpPanel==null)||(env.rel==null)){return;}
 		 txp=env.getTextilePlot();
		 if(txp==null){return;}
 	    setCursor(env.hourglassCursor);	
		// The panel stays hidden during the rebuild; the deferred task at the end shows it again.
		txpPanel.setVisible(false);
 	//=======================================================================
			if((env.getPlotRegion()!=null)&&
			(!env.getPlotRegion().isReuseImg()))
				{ 
			    // With a highlight, the lints of the highlighted child count toward the limit too.
			    int nLints=env.getVisualAnalogue().getTotalNumberOfLints();
				if(withHighlight)
					{
					VisualAnalogue highlightVa=env.getVisualAnalogue().getChild(0);
					if(highlightVa!=null){nLints+=highlightVa.getTotalNumberOfLints();}
					}
			   // When the plot has too many lints, a message is shown on the event thread and
			   // cleared 3000 ms later by a MessageOffTask on a separate Timer thread. The plot
			   // level drops to NOWEFTS, with the weft layer off and the warp layer on.
			   if(nLints>env.maxTotalNumberOfLints){
			   final String msg=env.dict.get("No Weft Drawn")+"("+nLints+" "+env.dict.get("lints")+")";
			    SwingUtilities.invokeLater(new Runnable() {
                public void run() {
				util.Message(msg);
				Timer txpmessageTimer=new Timer();
				txpmessageTimer.schedule(new MessageOffTask(), 3000); 
				  }
               });
				txpOptions.setPlotLevel(txpOptions.NOWEFTS);
				txpOptions.setWeftLayer(false);
				txpOptions.setWarpLayer(true);	
				topPanel.TxpButton.setRolloverIcon(new ImageIcon(images.noBird));
				topPanel.TxpButton.setIcon(new ImageIcon(images.noWarpWeft));
				}//end of plot too big
				else{	
				// Within the limit, the layers and button icons follow the plot level; any level
				// other than these two leaves them unchanged.
				switch(txpOptions.getPlotLevel() )		
				{
				case TextilePlotOptions.FULLPLOT: txpOptions.setWeftLayer(true);
					txpOptions.setWarpLayer(true);						   
					topPanel.TxpButton.setRolloverIcon(new ImageIcon(images.noWarpWeft));
					topPanel.TxpButton.setIcon(new ImageIcon(images.warpWeft));
						break;			
				case TextilePlotOptions.NOWEFTS:  txpOptions.setWeftLayer(false);
						 txpOptions.setWarpLayer(true);
						 topPanel.TxpButton.setRolloverIcon(new ImageIcon(images.noBird));
						 topPanel.TxpButton.setIcon(new ImageIcon(images.noWarpWeft));
						 break;
			    default:
						 break;
				}//end of switch
					
				}//end of else
				}//end of if for button state
	//==========================================================
		if(titleRegion!=null){txpPanel.remove(titleRegion);}	
 		if(sp!=null){txpPanel.remove(sp);
			}
		// Every region is hidden first; visibility is reapplied from the options only after the
		// regions are placed again.
		if(txp.getTitleRegion()!=null){txp.getTitleRegion().setVisible(false);}
		if(txp.getDendrogramRegion()!=null){ txp.getDendrogramRegion().setVisible(false);}
		if(txp.getPlotRegion()!=null){ txp.getPlotRegion().setVisible(false);}
		if(txp.getMissingRegion()!=null){ txp.getMissingRegion().setVisible(false);}
		if(txp.getWarpLabelRegion()!=null){ txp.getWarpLabelRegion().setVisible(false);}

		//=================================
	    GridBagConstraints gridBagConstraints =new GridBagConstraints();
	 	gridBagConstraints.insets=new Insets(0, 0, 0, 0);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Adds 30 pixels to the title row's height; weightx 1 stretches it across the full width.
		gridBagConstraints.ipady=30;
		gridBagConstraints.weightx=1D;
		gridBagConstraints.gridx=0;
 		titleRegion= txp.getTitleRegion();	
		//=====================Title panel================================================	 
		if(titleRegion!=null){ 
		gridBagConstraints.gridy=0;
 		txpPanel.add(titleRegion,gridBagConstraints);	
  		txp.getTitleRegion().setVisible(txpOptions.TitleRegion);
   		}
		//==================================================================================
		addScrollablePanel(txpPanel,gridBagConstraints);
		//=====================three panels in scrollablePanel=============
 		if(txp.getTitleRegion()!=null){ txp.getTitleRegion().setVisible(txpOptions.TitleRegion);}
 		if(txp.getDendrogramRegion()!=null){
			txp.getDendrogramRegion().setVisible(txpOptions.DendrogramRegion);}
		if(txp.getDendrogramPanel()!=null){
			txp.getDendrogramPanel().setVisible(txpOptions.DendrogramRegion);}
 		if(txp.getPlotRegion()!=null){ txp.getPlotRegion().setVisible(txpOptions.PlotRegion);}
 		if(txp.getMissingRegion()!=null){ txp.getMissingRegion().setVisible(txpOptions.MissingRegion);}
	 	if(txp.getWarpLabelRegion()!=null){ txp.getWarpLabelRegion().setVisible(txpOptions.WarpLabelRegion);}
		//===============================================================================
 		SwingUtilities.invokeLater(new Runnable() {
                public void run() { 
		    txpPanel.setVisible(true);
			setCursor(null); //turn off the wait cursor	
			//overlay the time lag panel when the relation has a time lag
			if(util.getTimeLagId(env.rel)!=null)
				{overlayTimeLagPanel();}
				}//end of run
       		});

	}

	/**
	 * Moves the system mouse pointer to the given screen coordinates through a Robot.
	 */
	private void moveMousePointer(final Integer x, final Integer y) { 
		Robot robot=null;
		try {robot= new Robot();} catch (AWTException e) {e.printStackTrace();}
		robot.mouseMove(x,y);
	  	} 
  
	void addScrollablePanel(final JPanel txpPanel,GridBagConstraints gridBagConstraints){
		//=====================Scrollable panel=============
 		scrollablePanel=new JPanel();
	    scrollablePanel.setOpaque(true);
		scrollablePanel.setBackground(txpOptions.getBackgroundColor());
  
        num=txp.getNumberOfDataVectors();

	    // Height available to the plot is the frame height minus the top and bottom panels, minus
	    // the title. For example, 800 - 100 - 50 = 650, minus a 40 pixel title gives 610; a
	    // dendrogram ratio of 0.25 then yields 152.
	    plotPanelHeight =(env.frame.getHeight()-env.topPanel.getHeight()-env.bottomPanel.getHeight());
		int plotPanelHeight2=plotPanelHeight-txp.getTitleRegion().getHeight();
		//=========================Dendrogram height=============================
		int dendrogramRegionHeight=0;
		if(txp.getDendrogramRegion()!=null) 
		dendrogramRegionHeight=(int) ((plotPanelHeight2) * env.dendroRegionRatio);
		//=========================Missing height=============================
		int missingRegionHeight=0;
 		if(txp.getMissingRegion()!=null)
		missingRegionHeight=txp.getMissingRegion().getRegionHeight()*2;
		//=========================Labels  height=============================
		int warpLabelHeight=0;
		if(txp.getWarpLabelRegion()!=null)
		{
			warpLabelHeight=txp.getWarpLabelRegionHeight();
		}
		int xyHeight=(int) (plotPanelHeight2*env.plotRegionRatio);//vertical/simple	
		//=======================================================================
 		width=env.frame.getWidth();
 		// Width grows with the data, e.g. minwarpwidth 10, expand 1.5 and 40 data vectors give 600
 		// pixels.
 		if(hScrollOK){width=(int)(env.minwarpwidth*env.expand*num);}
  
 		height=0;//vertical scroll off
 		// Height is the sum of the four region heights; it stays 0 when vertical scrolling is off.
 		if(vScrollOK){height=(dendrogramRegionHeight+missingRegionHeight+warpLabelHeight+xyHeight);}

		scrollablePanel.setPreferredSize(new Dimension(width,height));
		scrollablePanel.setLayout(new GridBagLayout()); 
		GridBagConstraints gbc =new GridBagConstraints();
				   		gbc.fill = GridBagConstraints.BOTH;
						gbc.gridwidth = 1;		 	
 						gbc.weightx=1.0;	 
 						gbc.gridx=0;
						// orderOfRegions holds 1-based row positions ([1] dendrogram, [2] plot,
						// [3] missing, [4] warp labels), hence the minus 1.
						gbc.gridy=txpOptions.orderOfRegions[1]-1; // GridBagContraints start with 0
		//=========================Dendrogram panel=============================
		if(txp.getDendrogramRegion()!=null){
   		// The computed height is applied as internal padding, so the row is at least that tall.
   		gbc.ipady=dendrogramRegionHeight;
  		scrollablePanel.add(txp.getDendrogramRegion(),gbc);
		topPanel.dendrogramItem.setEnabled(true);
		}else if(txp.getDendrogramPanel()!=null){
   		gbc.ipady=dendrogramRegionHeight;
   		txp.getDendrogramPanel().setPreferredSize(
		new Dimension(txp.getDendrogramPanel().getWidth(),dendrogramRegionHeight));
   		scrollablePanel.add(txp.getDendrogramPanel(),gbc);
		topPanel.dendrogramItem.setEnabled(true);
		}else{gbc.ipady=0;topPanel.dendrogramItem.setEnabled(false);}
		//=========================Missing panel=============================
  		if(txp.getMissingRegion()!=null)
		{gbc.gridy=txpOptions.orderOfRegions[3]-1;
		gbc.ipady=missingRegionHeight;	
		scrollablePanel.add(txp.getMissingRegion(),gbc);
		topPanel.missingItem.setEnabled(true);
		}else{topPanel.missingItem.setEnabled(false);}
		//=========================Labels panel=============================
		if(txp.getWarpLabelRegion()!=null){ 
 		gbc.gridy=txpOptions.orderOfRegions[4]-1;
		gbc.ipady=warpLabelHeight;		
   		JPanel labelPanel= txp.getWarpLabelRegion();
		// OverlayLayout lets the time lag panel sit on top of the labels; any old lag panel is
		// cleared here and setPanel adds it back later when the relation has a time lag.
		labelPanel.setLayout(new OverlayLayout(labelPanel));
 		scrollablePanel.add(labelPanel,gbc);
   		env.getVisualOperation().timeLag.clearLagPanel();
			if(topPanel.timeLagButton!=null)
			topPanel.timeLagButton.setBackground(new Color(230, 230, 230));			
		}
		//=========================  plot panel
 		gbc.gridy=txpOptions.orderOfRegions[2]-1;
		// The plot region takes all remaining vertical space (weighty 1) and gets no fixed
		// padding.
		gbc.ipady=0;
		gbc.weighty=1.0;
		if(txp.getPlotRegion()!=null){scrollablePanel.add(txp.getPlotRegion(),gbc);}
		//============================================
		//==============Scrollable panel====
		 gridBagConstraints.fill = GridBagConstraints.BOTH;
	 	 gridBagConstraints.gridwidth = 1;
	 	 gridBagConstraints.weighty=0.15D;
		 gridBagConstraints.gridy=1;

		 // The old scroll bar values are read before the scroll pane is replaced, so the view
		 // position survives the rebuild.
		 int hValue=0;
		 int vValue=0;
		 if(hsBar!=null){hValue=hsBar.getValue();}
		 if(vsBar!=null){vValue=vsBar.getValue();}

		sp=new JScrollPane(scrollablePanel);
		setScrollBars(hValue,vValue);	
		sp.setBorder(null);
 		txpPanel.add(sp,gridBagConstraints);
		//====================================================
	}
	//--------------------------

 class MessageOffTask extends TimerTask
          {
          public void run(){
		 // Clears the message shown when the plot exceeds the lint limit.
		 env.util.MessageOff();
		}}
	//======================================
	void setScrollBars(int hValue,int vValue){
		VisualOperation vo=env.getVisualOperation();
		hsBar=sp.getHorizontalScrollBar();
	   	hsBar.setValue(hValue);
		hsBar.setUnitIncrement(vo.getWidth()/4);
		hsBar.setBlockIncrement((vo.getWidth()*9)/10);	
		hsInputMap=hsBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		hsInputMap.put(KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT,KeyEvent.CTRL_MASK),"positiveBlockIncrement");
		hsInputMap.put(KeyStroke.getKeyStroke( KeyEvent.VK_LEFT,KeyEvent.CTRL_MASK),"negativeBlockIncrement");	
		hsInputMap.put(KeyStroke.getKeyStroke("RIGHT"),"positiveUnitIncrement");
		hsInputMap.put(KeyStroke.getKeyStroke("LEFT"),"negativeUnitIncrement");

		vsBar=sp.getVerticalScrollBar();
 		vsBar.setValue(vValue);
		vsBar.setUnitIncrement(vo.getHeight()/4); 
		vsBar.setBlockIncrement((vo.getHeight()*9)/10);	
		vsInputMap=vsBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);	
		vsInputMap.put(KeyStroke.getKeyStroke( KeyEvent.VK_DOWN,KeyEvent.CTRL_MASK),"positiveBlockIncrement");
		vsInputMap.put(KeyStroke.getKeyStroke( KeyEvent.VK_UP,KeyEvent.CTRL_MASK),"negativeBlockIncrement");

		vsInputMap.put(KeyStroke.getKeyStroke("DOWN"),"positiveUnitIncrement");
		vsInputMap.put(KeyStroke.getKeyStroke("UP"),"negativeUnitIncrement");

		}
	//===========================================
	void overlayTimeLagPanel()
	{
	 // Marks the time lag button dark grey, sizes the lag panel to the label region's preferred
	 // size and stacks it into that region's overlay layout.
	 topPanel.timeLagButton.setBackground(new Color(150,150,150));	
	 WarpLabelRegion labelPanel= env.getTextilePlot().getWarpLabelRegion();
 	 JPanel timeLagPanel=env.getVisualOperation().timeLag.getLagPanel();	
     timeLagPanel.setPreferredSize(labelPanel.getPreferredSize());
	 labelPanel.add(timeLagPanel);
     labelPanel.validate();
	 env.getVisualOperation().timeLag.repaintTimeLagPanel();
	}
  
	/**
	 * When vertical scrolling is off, the height is 0 and the available plot height is reported
	 * instead.
	 */
	int getRealHeight(){if(height==0){return plotPanelHeight;}else{return height;}}
	/**
	 * Reports the larger of the computed width and the panel's actual width.
	 */
	int getRealWidth(){return Math.max(width,scrollablePanel.getWidth());}
	
} //end of TxpPanel
