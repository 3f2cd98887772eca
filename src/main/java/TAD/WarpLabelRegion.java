/*
 * Draws each axis label rotated upright above the textile plot on a transparent panel. myGetHeight
 * builds the label strings and their pixel widths and sizes the region from the widest one;
 * paintComponent then places each label at its axis coordinate, mapped through the plot's
 * transform adjusted by this panel's window scale. While any warp is selected a timer repaints
 * every 300 ms, and every third paint hides selected labels so they blink. Labels with a user
 * colour get a coloured and a light-grey frame.
 */
package TAD;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.Timer;

public class WarpLabelRegion extends JPanel{
  private TRAD env;

  private int orderOfWarps[];
  private TextilePlot txp;
  Timer timer;
  public int height;
  /**
   * Pixel widths matching labels, both filled by myGetHeight; paintComponent reads them, so the
   * height must be computed before the first paint.
   */
  int strlens[];
  String labels[];
  

  private int leftWidth;
  private int rightWidth;
  /**
   * Space above the labels; part of the height and applied as a vertical translation in drawLabel.
   */
  private int topGap = 40;
  /**
   * Gap between the axis point and the start of each label, also counted in the height.
   */
  int bottomGap = 7;

  private String fontName;
  int fontSize;

  Font font;

  /**
   * Window scale: offset and factor per direction, applied on top of the plot transform; identity
   * is 0 and 1.
   */
  double wax, wbx, way, wby;

  int num;
  float x,y;
  /////////////////////////////////////////////////////////////////////
  WarpLabelRegion(TextilePlot txp, TRAD env){
      this.env = env;

	this.txp = txp;
        setOpaque(false);
	// Started and stopped by paintComponent according to whether any warp is selected.
	timer = new Timer(300,taskPerformer);
	setWindowScale();

	orderOfWarps = txp.getOrderOfWarps();
	
	fontName = env.getWarpLabelRegionFontName();
	num = txp.getNumberOfDataVectors();
	fontSize = env.getTextilePlotOptions().getFontSize();
	font = new Font(fontName,Font.ITALIC, fontSize);
	strlens = new int[num];
	labels = new String[num];
    }

    // repaints periodically so that selected labels blink
    ActionListener taskPerformer = new ActionListener(){
	    public void actionPerformed(ActionEvent evt){
		repaint();
	    }
	};

    public int getFontSize(){
	return fontSize;
    }

    public int getLeftWidth(){
	return leftWidth;
    }

   public int getRightWidth(){
    	return rightWidth;
    }

    
    
    /**
     * Recomputes labels and widths and resizes the panel to the new height while keeping its
     * width.
     */
    public int getWarpLabelRegionHeight(){
	height = myGetHeight();
	setSize(getWidth(), height);
	return height;
    }

    /**
     * Paint counter driving the blink phase; reset to zero whenever blinking stops.
     */
    int count = 0;
    /////////////////////////////////////////////////////////////////////
    public void paintComponent(Graphics g){
	super.paintComponent(g);

	Graphics2D g2 = (Graphics2D)g;
	getSize();

	if(isSelected()) timer.start();
	else if(timer.isRunning()) {
	    timer.stop();
	    count = 0;
	}

	count++;
	
	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

	g2.setFont(font);

	// Maps the plot margins into this panel's window scale before txp.setXY recomputes the
	// transform.
	double transBottom = (txp.getPlotBottomMargin() - way)/wby;
	double transTop    = (txp.getPlotTopMargin() - way)/wby;

	txp.setXY(getSize(), transBottom, transTop);

	// With wax = 0.5 and wbx = 2 the factor becomes txp.bx/2 and the offset txp.ax - 0.25*txp.bx;
	// the defaults 0 and 1 leave the plot transform unchanged.
	double ax = txp.ax - wax*txp.bx/wbx;
	double bx = txp.bx/wbx;
	double ay = txp.ay- way*txp.by/wby;
	double by = txp.by/wby;

	for(int i = 0; i <num; i++){
	    Warp warp = txp.getVisualAnalogue().getWarp(i);
	    // A missing warp ends the whole paint, leaving later labels undrawn.
	    if(warp == null) return;

	    setColorWithAlpha(g2, warp.getDefaultLabelColor(), 255);

      
	    if(warp.isSelected()){
 		// On every third paint the selected label is drawn in the background colour so it flashes;
 		// skipped while env.saving so saved output shows it.
 		if(count%3==0 & !env.saving) g2.setColor(getBackground());
	    }
	    drawLabel(g2,txp.getWarpCoordinate(i), bx, ax, labels[i], fontSize, height, strlens[i], warp.getLabelColor());
	}
    } // paintComponent
    // -------------------------------------------------------------
    public void setColorWithAlpha(Graphics2D g, Color colorWithAlpha, int alpha){
	
	// The colour's own alpha is dropped and replaced by the given one.
	int r = colorWithAlpha.getRed();
	int gr = colorWithAlpha.getGreen();
	int b = colorWithAlpha.getBlue();
	g.setColor(new Color(r,gr,b,alpha));
    }
    // -------------------------------------------------------------
    private void drawLabel(Graphics2D g, double coord, double bx, double ax, String label,
                                       int fontSize, int height, int strlen, Color labelColor){

	// The translate and rotate are undone in reverse order at the end, so each label starts from
	// the same Graphics state.
	g.translate(0,topGap);
	g.rotate(-Math.PI/2, Math.floor(coord*bx + ax), strlen);
	
	// After the quarter turn about the axis point, x runs upward along the label, starting
	// bottomGap beyond the point.
	x = (float)Math.floor(coord*bx+ax) + bottomGap; // bottomGap: label and point
	y = (float) (strlen + fontSize*0.4);
	g.drawString(label, x, y);
	
	drawRect(g,strlen,labelColor);

	g.rotate(Math.PI/2,  Math.floor(coord*bx+ax), strlen);
	g.translate(0,-topGap);
    }

    // -------------------------------------------------------------
    private void drawRect(Graphics2D g, int strlen, Color labelColor){

	// Frames are drawn only for a user-set label colour, since the default label colour equals the
	// background.
	if(labelColor.equals(env.getTextilePlotOptions().getBackgroundColor())) 	    return;
	g.setColor(labelColor);
	g.setStroke(new BasicStroke(1.5f));
	
	// An inner 1.5-pixel frame in the label colour and a wider outer light-grey frame.
	g.drawRect((int)x-2, (int)(y-fontSize*1.2), strlen + 5 , (int)(fontSize*1.5));
	g.setColor(Color.lightGray);
	g.setStroke(new BasicStroke(1.0f));
	g.drawRect((int)x-4, (int)(y-fontSize*1.1)-5, strlen + 10 , (int)(fontSize*2.0));
    }

    /////////////////////////////////////////////////////////////////////
    public int myGetHeight(){
	// A 1x1 scratch image supplies font metrics before the panel is shown.
	Graphics g = (new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB)).createGraphics();
	int maxLabelWidth = 0; 
	FontMetrics fm = g.getFontMetrics(font);
	for(int i = 0; i <num; i++){
	    labels[i] = getLabel(i);
	    int stringWidth = fm.stringWidth(labels[i]);
	    strlens[i] = stringWidth;
	    if(stringWidth > maxLabelWidth) 	maxLabelWidth = stringWidth;

	}
 	// With a widest label of 120 pixels the height is 7 + 40 + 120 = 167.
 	int maxTextHeight = bottomGap + topGap + maxLabelWidth;

	int left = 5;
	// With font size 12, leftWidth is 60 and rightWidth is 28 after truncating 28.8.
	leftWidth = left *txp.getOptions().getFontSize();
	rightWidth = (int)(2.4 * txp.getOptions().getFontSize());

        g.dispose();
	return maxTextHeight;
    }

    String getLabel(int order){
	int i = order;
	String label = "";
	String units;

	if(env.getTextilePlotOptions().longname == true) {	    
	    label = txp.getWarpLabel(i);

	    units  = txp.getWarpUnit(i);

	    // Units that are empty, a single space or a full-width space are left off the label.
	    if(units != null &&
	       ((!units.equals("") &
		 !units.equals(" "))
		& !units.equals("\u3000"))) {
		// A "postfix" setting appends "(unit)"; any other setting puts it in front.
		if(txp.getWarpUfix(i).equals("postfix"))
		    label +=  "(" + units + ")";
		else
		    label =  "(" + units + ")" + label;
	    }

	} // if
	else 
	    label = txp.getWarpShortName(i);

	return label.trim();
    }
    /////////////////////////////////////////////////////////////////////
    public void setWindowScale(){
	// Resets to the identity scale.
	wax = 0.0;
	wbx = 1.0;
	way = 0.0;
	wby = 1.0;
    }
    /////////////////////////////////////////////////////////////////////
  public void setWindowScale(double wax, double wbx, double way, double wby){
	this.wax = wax;
	this.wbx = wbx;
	this.way = way;
	this.wby = wby;
    }

    //-------------------------------------------------------------
    public void setWindowScale(double wax, double wbx){
	this.wax = wax;
	this.wbx = wbx;
    }

    /**
     * True at the first selected warp; a missing warp ends the scan with false.
     */
    public boolean isSelected(){
	int num = txp.getNumberOfDataVectors();
	for(int i = 0; i<num; i++){
	    Warp warp = txp.getVisualAnalogue().getWarp(i);
	    if(warp == null) return false;
	    if(warp.isSelected()) return true;
	}
	return false;
    }

}
