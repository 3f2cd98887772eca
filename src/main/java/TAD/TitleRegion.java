/*
 * Draws a transparent title band: the title centered, an icon for the current plot mode at the top
 * left, and in textile plot mode the maximum eigenvalue beside it. setTitle starts a blink when
 * env.titleBlink is set, showing the data table dialog and running a 333 ms timer whose ticks only
 * repaint. paintComponent counts each paint while the timer runs, draws the title in the
 * background color on every third count and stops the timer once the count passes 10. Title width
 * and position are measured during painting, so the getters report the last paint.
 */
package TAD;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;
import javax.swing.Timer;

// Displays the title and the icon of the current plot mode

class TitleRegion extends JPanel {
	private String title;
	private int titleX,titleY,titleH,titleW;
	private TRAD env;
	private Images images;
	private TextilePlotOptions txpOptions;
	/**
	 * Starts at and resets to 2; counts 3, 6 and 9 hide the title and 11 stops the blink, so about
	 * nine paints give three hidden frames. Paints from any other cause while the timer runs also
	 * advance it.
	 */
	int count = 2;
	Timer blinkTimer;
	Graphics g;
	ActionListener taskPerformer;

	/**
	 * The timer is built before setTitle, which may start it.
	 */
	TitleRegion(String title, TRAD env) {
		this.env = env;
		setOpaque(false);
		images = env.images;
		txpOptions = env.getTextilePlotOptions();
		taskPerformer = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
		        repaint();
		    }
		};
		blinkTimer = new Timer(333,taskPerformer);// every 1000/3(=333.3)msec
		setTitle(title);
	}

	public String getTitleString() {
		return title;
	}

	public int getTitleX() {
		return titleX;
	}

	public int getTitleW() {
		return titleW;
	}

	public void setTitle(String title) {
		this.title = title;
		// titleBlink is a one-shot request, cleared once the blink starts.
		if(env.titleBlink) {
			MyJDialog dataTableDialog = env.dataTables.dataTableDialog;
			if(dataTableDialog != null) dataTableDialog.setVisible(true);
			blinkTimer.start();
			env.titleBlink = false;
		}
	}

	// including drawing image
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if(blinkTimer.isRunning()) {
			count++;
			if(count>10) {
				blinkTimer.stop();
				count = 2;
			}
		}
		// While env.saving is set the title is drawn in its normal color, so an image saved
		// mid-blink still shows it.
		if(!blinkTimer.isRunning() | env.saving) g.setColor(txpOptions.getTitleColor());
		else {
			if(count%3 != 0) g.setColor(txpOptions.getTitleColor());
			else g.setColor(getBackground());
		}
		
		Graphics2D g2 = (Graphics2D)g;
		int fontSize = env.getTextilePlotOptions().getFontSize();
		g2.setFont(new Font(env.getTitleRegionFontName(), Font.BOLD, fontSize));
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// titleW and titleX are recomputed on each paint; before the first paint getTitleX and
		// getTitleW return 0.
		titleW = g2.getFontMetrics().stringWidth(title);
		titleH = fontSize;

		titleX = getWidth()/2 - titleW/2;
		// The baseline sits half a font size below the middle, roughly centering the text
		// vertically.
		titleY = getHeight()/2 + titleH/2;
		g2.drawString(title,titleX,titleY);

		// Resets the color so the icon and eigenvalue text ignore the blink.
		g2.setColor(txpOptions.getTitleColor());

		// Each mode picks its black-and-white image when bwOnly is set, else the dark-background
		// variant, else the plain one; other modes leave image null and draw neither icon nor
		// eigenvalue.
		Image image = null;
		boolean bwOnly = env.getTextilePlotOptions().bwOnly;
		if(this.txpOptions.plotMode == TextilePlotOptions.TEXTILEPLOT)
			if(bwOnly) image = images.TextilePlotBw;
			else if(this.txpOptions.isDarkBackground()) image = images.TextilePlotR;
			else image = images.TextilePlot;
		else if(this.txpOptions.plotMode == TextilePlotOptions.sTEXTILEPLOT)
			if(bwOnly) image = images.sTextilePlotBw;
			else if(this.txpOptions.isDarkBackground()) image = images.sTextilePlotR;
			else image = images.sTextilePlot;
		else if(this.txpOptions.plotMode == TextilePlotOptions.NORMALISE)
			if(bwOnly) image = images.normaliseBw;
			else if(this.txpOptions.isDarkBackground()) image = images.normaliseR;
			else image = images.normalise;
		else if(this.txpOptions.plotMode == TextilePlotOptions.ASIS)
			if(bwOnly) image = images.asisBw;
			else if(this.txpOptions.isDarkBackground()) image = images.asisR;
			else image = images.asis;
		else if(this.txpOptions.plotMode == TextilePlotOptions.GIVEN)
			if(bwOnly) image = images.givenBw;
			else if(this.txpOptions.isDarkBackground()) image = images.givenR;
			else image = images.given;
		
		if(image != null) {
			// Identity scale with a 2-pixel shift right and down.
			g2.drawImage(image,new AffineTransform(1.0f, 0, 0, 1.0f, 2, 2), null);// draw image
			
			if(this.txpOptions.plotMode == TextilePlotOptions.TEXTILEPLOT) {
			ParallelCoordinate parallelCoordinate = env.getParallelCoordinate();
				if(parallelCoordinate != null) {
					double maximumEigenvalue = parallelCoordinate.hCriterion.getMaximumEigenvalue();
					int labelFontSize = env.getTextilePlotOptions().getLabelFontSize();
					String layerFontName = env.getWarpLayerFontName();
					g2.setFont(new Font(layerFontName,Font.BOLD | Font.ITALIC,labelFontSize));

					// Shown with three decimals, at x twice the label font size and with its
					// baseline one label font size down.
					g2.drawString(String.format("%.3f", maximumEigenvalue),labelFontSize*2,labelFontSize);
				}
			}
		}
	}
}
