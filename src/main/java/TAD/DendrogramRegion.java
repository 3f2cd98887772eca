package TAD;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Allocate the space for the dendrogram between various plot windows
 *
 *
 *
 */
public class DendrogramRegion extends JPanel {

	///////////////
	//
	// variables
	//
	///////////////


	TRAD env;
	TextilePlot txp;

	private Dendrogram dend;
	double 	wax; // window minimum
	double  wbx; // window maximum
	double	way; // univers minimum
	double  wby; // universe maximum


	DendrogramRegion(){
		setWindowSize(0, 1, 0, 1);
		setOpaque(false);
	}
	DendrogramRegion(Dendrogram dend, TextilePlot txp, TRAD env){

		this.dend = dend;
		this.txp = txp;
		this.env = env;
		setWindowSize();
		setOpaque(false);
	}
	@Override
	protected void paintComponent(Graphics g) {

		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The plot margins are mapped into the window's vertical range; with the default window
		// (0, 1) they pass through unchanged.
		double bordoy0 = (txp.getPlotBottomMargin()- way)/wby;
		double bordoy1 = (txp.getPlotTopMargin()- way)/wby;
		// setXY must come first, because ax and bx are read from txp afterwards.
		txp.setXY(getSize(), bordoy0, bordoy1);
		// Offset and scale for the horizontal window. With wax 0.2 and wbx 0.5, bx0 is 2·bx and
		// ax0 is ax − 0.4·bx.
		double ax0 = txp.ax - wax*txp.bx/wbx;
		double bx0 =txp.bx/wbx;
		double ay0 = txp.ay- way*txp.by/wby ;;
		double by0 = txp.by/wby ;

		g2.setColor(env.getTextilePlotOptions().getDendrogramColor());
		// The baseline sits a third of the font size above the panel's bottom edge.
		dend.drawDendrogram(g2,  ax0, bx0, getHeight()-txp.getOptions().getFontSize()/3-0);
	}

	/**
	 * set the default window to the entire space
	 */
	public void setWindowSize() {
		this.wax=0;
		this.wbx=1;
		this.way=0;
		this.wby=1;
	}

	/**
	 * set the window to the given values.
	 * This allows rectangular shapes
	 * @param wax
	 * @param wbx
	 * @param way
	 * @param wby
	 */
	public void setWindowSize(double wax, double wbx, double way, double wby) {
		this.wax=wax;
		this.wbx=wbx;
		this.way=way;
		this.wby=wby;
	}
}
