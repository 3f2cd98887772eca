/*
 * Draws a textile plot by mapping the parallel coordinate range onto pixel space and stacking
 * separately rendered weft, highlight, target and warp images. On each paint, init recomputes the
 * scale from the plot's margins and passes the size and scale to every layer. Then draw renders
 * the layers into off-screen ARGB images and copies the stack to the screen. Reuse flags let a
 * caller keep the cached warp, weft or highlight-weft image for one paint. Upside-down mode
 * mirrors the vertical scale.
 */
package TAD;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JLayeredPane;

public class PlotRegion extends JLayeredPane{
	private boolean debug=false;
	private TRAD env;
	private TextilePlot txp;
	private TextilePlotOptions txpOptions;
    private WarpLayer warpLayer=null;
    private WeftLayer weftLayer=null;
    private WarpLayer warpLayerHighLight=null;
    private WeftLayer weftLayerHighLight=null;
    private double weftLabelWidth;
    private boolean upsideDown=false;
    private double ax,bx,ay,by;
    /**
     * Window scale set by setWindowScale. x is the identity (offset 0, span 1), and y spans the
     * parallel coordinate range, offset by its low end.
     */
    private double wax,way,wbx,wby;
    private BufferedImage imgs=null,imgWarp=null,imgWeft=null,imgTarget=null,imgHWeft=null;
    /**
     * A set flag keeps the matching cached image on the next draw instead of repainting it. Draw
     * clears all three flags afterwards, so a set flag covers one paint only.
     */
    private boolean reuseWarpImg=false,reuseWeftImg=false,reuseHighlightWeftImg=false;
    private Graphics g;
    
    public BufferedImage getImage() {
		return imgs;
	}
    public BufferedImage getImgWarp() {
		return imgWarp;
	}
    public BufferedImage getImgWeft() {
		return imgWeft;
	}
    public BufferedImage getImgHWeft() {
		return imgHWeft;
	}
    public void setImgWarp(BufferedImage imgWarp) {
		this.imgWarp = imgWarp;
	}
    public void setImgWeft(BufferedImage imgWeft) {
		this.imgWeft = imgWeft;
	}
    public void setImgHWeft(BufferedImage imgHWeft) {
		this.imgHWeft = imgHWeft;
	}
    
	PlotRegion(WarpLayer warpLayer,WeftLayer weftLayer,
			TextilePlot txp,TRAD env){
		if(debug)System.out.println("PlotRegion()");

		this.env=env;
		this.txp=txp;
		this.txpOptions=env.getTextilePlotOptions();
		// Needs txp assigned first, and txp must already have a parallel coordinate, because
		// setWindowScale reads its range without the null check that init makes.
		setWindowScale();
		setOpaque(false);

		this.warpLayer=warpLayer;
		this.weftLayer=weftLayer;
		setVisible(true);
	}
	public double getAX(){
		// A non-positive bx is taken to mean init has not run yet, so the scale is computed on
		// demand.
		if(bx<=0)init();
		return ax;
	}
	public double getAY(){
		if(bx<=0)init();
		return ay;
	}
	public double getBX(){
		if(bx<=0)init();
		return bx;
	}
	public double getBY(){
		if(by<=0)init();
		return by;
	}
	public boolean getUpsideDown(){return upsideDown;}
	public WarpLayer getWarpLayer(){return warpLayer;}
	public WarpLayer getWarpLayerHighLight(){return warpLayerHighLight;}
	public double getWeftLabelWidth(){return weftLabelWidth;}
	public WeftLayer getWeftLayer(){return weftLayer;}
	public WeftLayer getWeftLayerHighLight(){return weftLayerHighLight;}
	public Graphics getGraphics(){
		// g is never set, so the component's own graphics context is given
		return super.getGraphics();
	}
	public void init(){
		if(txp.getParallelCoordinate()==null)return;
		double[] range=txp.getParallelCoordinate().getCoordinateRange();
		double bias=range[1]-range[0];

		// Margins become fractions of the coordinate range. For example, range 0..10 with margins
		// 1 and 9 gives axm 0.1 and bxm 0.9.
		double axm=(txp.getPlotBottomMargin()-range[0]) / bias;
		double bxm=(txp.getPlotTopMargin()-range[0]) / bias;
		txp.setXY(getSize(),axm,bxm);
		
		// Dividing by the window span and shifting by its offset makes ay+by*v equal
		// txp.ay+txp.by*(v-range[0])/bias, so data values map straight to pixels. The x scale
		// passes through unchanged because wax is 0 and wbx is 1.
		bx=txp.bx/wbx;
		ax=txp.ax-wax*bx;
		by=txp.by/wby;
		ay=txp.ay-way*by;
		// After this step, value v lands where wby+2*way-v used to. For range 2..5 that gives 7-v,
		// so 2 and 5 trade places.
		if(upsideDown){
			ay+=by*(wby+way*2);
			by=-by;
		}

		// Every layer, highlight layers included, gets the same size and scale so that their
		// images line up when stacked in draw.
		weftLayer.setSize(getSize());
		warpLayer.setSize(getSize());
		weftLayer.setRegionSize(ax,bx,ay,by);
		warpLayer.setRegionSize(ax,bx,ay,by);
		if(warpLayerHighLight!=null){
			warpLayerHighLight.setSize(getSize());
			warpLayerHighLight.setRegionSize(ax,bx,ay,by);
		}
		if(weftLayerHighLight!=null){
			weftLayerHighLight.setSize(getSize());
	    	weftLayerHighLight.setRegionSize(ax,bx,ay,by);
		}
	}

    protected void paintComponent(Graphics g) {
    	super.paintComponent(g);
    	init();
    	draw(getWidth(), getHeight(), g);
	}

    private void draw(int w,int h,Graphics g){
		// A set warp highlight layer is painted in place of the plain warp layer, not on top of
		// it.
		if(txpOptions.isWarpLayer() & (imgWarp==null|!reuseWarpImg)){
			imgWarp = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2Warp=imgWarp.createGraphics();
    		if(warpLayerHighLight==null)warpLayer.Paint(g2Warp);
    		else warpLayerHighLight.Paint(g2Warp);
		}

		if(txpOptions.isWeftLayer() & (imgWeft==null|!reuseWeftImg)){
			imgWeft = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
    		Graphics2D g2Weft=imgWeft.createGraphics();
    		weftLayer.Paint(g2Weft);
		}

    	// Without a highlight layer, the old highlight image is dropped so that it is not stacked
    	// again.
    	if(txpOptions.isWeftLayer() & (imgHWeft==null|!reuseHighlightWeftImg)){
	   		if(weftLayerHighLight!=null){
				imgHWeft=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
	    		Graphics2D g2HLWeft=imgHWeft.createGraphics();
	       		weftLayerHighLight.Paint(g2HLWeft,true);
	   		}else imgHWeft=null;
   		}

		// The target image is rebuilt on every draw, whatever the reuse flags say.
		imgTarget = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
    	Graphics2D g2Target=imgTarget.createGraphics();
    	weftLayer.paintTarget(g2Target);
    	
		imgs = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
    	Graphics2D ig=imgs.createGraphics();
    	ig.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1));
    	// Stack order is weft, highlight weft, target, warp. Each later image is drawn over the
    	// earlier ones, so warp ends on top.
    	if(txpOptions.isWeftLayer()){
    		ig.drawImage(imgWeft,0,0,null);//weft
    		if(imgHWeft!=null){
    			ig.drawImage(imgHWeft,0,0,null);//weft
    		}
    	}
 
    	if(imgTarget!=null){
    		ig.drawImage(imgTarget,0,0,null);
    	}
    	if(txpOptions.isWarpLayer()){
    		ig.drawImage(imgWarp,0,0,null);//warp
    	}
    	ig.dispose();
    	ig.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
        	
    	g.drawImage(imgs,0,0,null);
    	reuseWarpImg=reuseWeftImg=reuseHighlightWeftImg=false;
    }
    public static void overlay(BufferedImage front, BufferedImage back){
        // Walks front's size, so back must be at least as large. Any back pixel with a nonzero
        // ARGB value, translucent ones included, replaces the front pixel, while 0 leaves it as
        // is.
        int width = front.getWidth();
        int height = front.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int backRGB = back.getRGB(x, y);
                if(backRGB!=0)front.setRGB(x, y, backRGB);
            }
        }
    }

    public void setReuseImg(boolean flag){
    	this.reuseHighlightWeftImg=this.reuseWeftImg=this.reuseWarpImg=flag;
    }
    public boolean isReuseImg(){
    	return reuseWarpImg & reuseWeftImg & reuseHighlightWeftImg;
    }
    public void setReuseWarpImg(boolean flag){
    	reuseWarpImg=flag;
    }
    public void setReuseWeftImg(boolean flag){
    	reuseWeftImg=flag;
    }
    public void setReuseHighlightWeftImg(boolean flag){
    	reuseHighlightWeftImg=flag;
    }
    public void setPaintForced(){
		this.revalidate();
		this.repaint(0);
	}
    public void setUpsideDown(boolean flag){
    	upsideDown=flag;
    }
    public void setWeftLabelWidth(){
    	weftLabelWidth=0;
    }
    public void setWeftLayerHighlight(WeftLayer weftLayerHL){
    	weftLayerHighLight=weftLayerHL;
    }
    public void removeWeftLayerHighlight(){
    	weftLayerHighLight=null;
    }
	public void setWindowScale() {
		wax=0;
		wbx=1;
		double[] range=txp.getParallelCoordinate().getCoordinateRange();
		double bias=range[1]-range[0];
		way=range[0];
		wby=bias;
	}
	public void upsideDown(){
		upsideDown=!upsideDown;
		// The plot's margins swap as well, and the forced repaint reruns init, which then mirrors
		// the y scale.
		txp.swapMargin();
		setPaintForced();
	}
}
