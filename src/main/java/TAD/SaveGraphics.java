package TAD;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

// Saves TAD graphics (image) in EPS, SVG or bitmap
//---------------------------------------------------------------------------//
class SaveGraphics {

    TRAD env;						// variable which refers the java class that collects and manages data needed
    TextilePlot txp;		  	 	// variable which refer to the Textile Plot
    Relation rel;	// variable which refers to the Relation (input data)
    TextilePlotOptions txpOptions;	// variable which refers to textile plot options
    FileOutputStream fos;
    Utility util;
    /**
     * total downward translation applied by paintRegion, undone at the end of paintTxpPanel
     */
    int ty = 0;					// transform vertical position
    MyJFileChooser jc;				// file chooser
    /**
     * builds the file chooser off the calling thread so it is ready, or nearly, by the first save
     */
    JcTask jcTask;						// thread which manages the creation of jc

    SaveGraphics(TRAD env) {
// constructor
// parameters: TRAD env - variable which refers the java class that collects and manages data needed

        this.env = env;
        util = new Utility(env);
        // started at construction; every save method joins it before touching jc
        jcTask = new JcTask();
        jcTask.start();
    }// end of constructor //---------------------------------------------------------------------------//

    public class JcTask extends Thread {
// Thread to create file chooser

        public void run() {
// thread to create file chooser
            jc = makeJc();
        }
    }// end of JcTask

    /**
     * the approve text, filter, title and file name are set per save, since one chooser serves
     * bitmap, EPS and SVG
     */
    private MyJFileChooser makeJc() {
// make a new file chooser
        MyJFileChooser jc;

        jc = new MyJFileChooser(env);
        jc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jc.setIconImage(env.images.fileWrite);
        // reapplies the current look and feel to a chooser built outside the event thread
        SwingUtilities.updateComponentTreeUI(jc);
        return jc;
    }//---------------------------------------------------------------------------//

    /**
     * re-read on every save so the export uses the current plot, data and options
     */
    private void setup() {
// main variables setup
        txp = env.getTextilePlot();
        rel = env.getRelation();
        txpOptions = env.getTextilePlotOptions();
    }//---------------------------------------------------------------------------//

    /**
     * nothing is saved when there is no data or plot
     */
    public void saveImage(String bitmapType, Point location) {
// saves graphics in bitmap format.
// parameters: bitmapType - bitmap type (image format name)
//			   location - location of the file chooser
        File file;
        BufferedImage bi;
        int bitmapWidth;
        int bitmapHeight;
        FileNameExtensionFilter filter;
        String inputFileName;

        setup();
        if (rel == null) {
            return;
        }
        if (txp == null) {
            return;
        }
        // waits for the background thread so jc is built before it is configured
        if (jc == null) {
            try {
                jcTask.join();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
        // env.saving stays true from here until every exit path of the save, including cancel
        env.saving = true;
        txpOptions.bitmapGraphics = true;
        String BT = bitmapType.toUpperCase(); // put type uppercase
        String bT = bitmapType.toLowerCase(); // put type in lowercase
        inputFileName = rel.getShortName();
        jc.setApproveButtonText(env.dict.get("Save"));
        // the filter description is the uppercase name and the matched extension the lowercase
        // one, e.g. "PNG" and "png"
        filter = new FileNameExtensionFilter(BT, bT);	// extensions are case insentitive
        jc.setFileFilter(filter);
        jc.setDialogTitle(BT + " " + env.dict.get("file"));
        jc.setLocation(location);
        jc.setSelectedFile(new File(inputFileName + "." + bT));	// selecting file name = input file name
        jc.setCurrentDirectory(env.filechooserDirForImg);
        // an open dialog is used with its approve button relabelled to save
        if (jc.showOpenDialog(env.frame) == jc.APPROVE_OPTION) {    // show the dialog to save the file
// retrieving the File's name
            env.filechooserDirForImg = jc.getCurrentDirectory();
            file = jc.getSelectedFile();
// if the file exist ask if it must be overwritten
            while (file.exists()) { // truncate data if file already exists
                // with a custom options array the dialog returns the chosen index, so
                // env.options[0] counts as yes; declining reopens the chooser and cancelling there
                // aborts the save
                if (JOptionPane.showOptionDialog(env.frame, env.dict.get("Overwrite?") + " ", file.getName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, env.options, env.options[0]) == JOptionPane.OK_OPTION) // yes
                {
                    break;
                }
// it isn't allowed to overwrite file
                if (jc.showOpenDialog(env.frame) == jc.APPROVE_OPTION) {
                    file = jc.getSelectedFile();
                } else {
                    env.saving = false;; // cancel export operation
                    return;
                }
            } // end of asking if overwrite file

            // the same 35 px extra height is used by the bitmap, EPS and SVG exports so all three
            // canvases match
            bitmapWidth = env.txpPanel.getRealWidth();
            bitmapHeight = env.txpPanel.getRealHeight() + 35;

            bi = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_RGB);
            bi.getGraphics().setColor(Color.WHITE);
            bi.getGraphics().fillRect(0, 0, bi.getWidth(), bi.getHeight());

            util.Message(env.dict.get("Saving"));
            // paints into the image's graphics, not the screen, so the export matches the
            // on-screen layout
            paintTxpPanel((Graphics2D) bi.getGraphics()); 	// write graphics into the buffered image

            try {
                // the uppercase type is passed as the ImageIO format name
                ImageIO.write(bi, BT, file);        // write the image to a file
            } catch (Exception e) {
                util.MessageOff();
                e.printStackTrace(System.err);
                JOptionPane.showMessageDialog(env.frame, "Save Image Error", "Error", JOptionPane.ERROR_MESSAGE);
            }
            util.MessageOff();
        } // end of file chooser export operation
        env.saving = false;
    }// end of saveImage
    //---------------------------------------------------------------------------//

    public void saveEPS(Point location) {
// saves graphics in EPS format.
// parameters: location - location of the file chooser
        File file;
        // the EPS stream is closed explicitly after finish()
        BufferedOutputStream bs;
        String inputFileName;
        FileNameExtensionFilter filter;

        setup();
        if (rel == null) {
            return;
        }
        if (txp == null) {
            return;
        }
        if (jc == null) {
            try {
                jcTask.join();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
        env.saving = true;
        // set before painting so the plot draws for vector output
        txpOptions.vectorGraphics = true;
        inputFileName = rel.getShortName();
        jc.setApproveButtonText(env.dict.get("Save"));
        filter = new FileNameExtensionFilter("EPS", "eps");	// extensions are case insentitive
        jc.setFileFilter(filter);
        jc.setDialogTitle("EPS file");
        jc.setLocation(location);
        jc.setSelectedFile(new File(inputFileName + ".eps"));	// selecting file name = input file name
        jc.setCurrentDirectory(env.filechooserDirForImg);
        // the chosen directory is remembered only when the dialog is approved
        if (jc.showOpenDialog(env.frame) == jc.APPROVE_OPTION) {    // show the dialog to save the file
// retrieving the File's name
            env.filechooserDirForImg = jc.getCurrentDirectory();
            file = jc.getSelectedFile();
// if the file exist ask if it must be overwritten
            while (file.exists()) { // truncate data if file already exists
                if (JOptionPane.showOptionDialog(env.frame, env.dict.get("Overwrite?") + " ", file.getName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, env.options, env.options[0]) == JOptionPane.OK_OPTION) { // yes
                    // the existing file is deleted before it is rewritten
                    file.delete();
                    break;
                }
// it isn't allowed to overwrite file
                if (jc.showOpenDialog(env.frame) == jc.APPROVE_OPTION) {
                    file = jc.getSelectedFile();
                } else {
                    env.saving = false;; // cancel export operation
                    return;
                }
            }// end of asking if overwrite file
            try {
                if (file == null) {
                    env.saving = false;
                    return;
                }
                fos = new FileOutputStream(file);
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                // nothing is written when the file cannot be opened
                JOptionPane.showMessageDialog(env.frame, env.dict.get("Save EPS Error"), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
                env.saving = false;
                return;
            }
            bs = new BufferedOutputStream(fos);

            util.Message(env.dict.get("Saving"));
            try { 	// create an instance of the EPSDocumentGraphics2D
                EPSDocumentGraphics2D d = new EPSDocumentGraphics2D(false); // text is not converted to shapes

                // EPSDocumentGraphics2D needs a graphic context before the document is set up and
                // drawn into
                d.setGraphicContext(new GraphicContext());
                d.setupDocument(bs, env.txpPanel.getRealWidth(), env.txpPanel.getRealHeight() + 35);

                paintTxpPanel(d);

                // finish() writes the end of the EPS document before the stream is closed
                d.finish();
                bs.close(); // EPSDocumentGraphics2D doesn't close OutputStream bs 

            } // end of try to create EPSDocumentGraphics2D
            catch (IOException ex) {
                ex.printStackTrace(System.err);
                util.MessageOff();
                JOptionPane.showMessageDialog(env.frame, "Save SVG Error", "Error", JOptionPane.ERROR_MESSAGE);
            }

            util.MessageOff();
        } // end of file chooser export operation
        env.saving = false;;
    }// end of saveEPS
    //---------------------------------------------------------------------------//

    public void saveSVG(Point location) {
// saves graphics in SVG format.
// parameters: location - location of the file chooser
        File file;
        // SVG is built as a DOM in memory and written once painting is done
        OutputStreamWriter osw;
        BufferedWriter bw;
        SVGGraphics2D s;
        String inputFileName;
        FileNameExtensionFilter filter;
        int dialogOption;	// operation selected in file chooser (cancel, approve or none)

        setup();
        if (rel == null) {
            return;
        }
        if (txp == null) {
            return;
        }
        if (jc == null) {
            try {
                jcTask.join();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
        env.saving = true;
        txpOptions.vectorGraphics = true;
        inputFileName = rel.getShortName();
        jc.setApproveButtonText(env.dict.get("Save"));
        filter = new FileNameExtensionFilter("SVG", "svg");	// extensions are case insentitive
        jc.setFileFilter(filter);
        jc.setDialogTitle("SVG file");
        jc.setLocation(location);
        jc.setSelectedFile(new File(inputFileName + ".svg"));	// selecting file name = input file name
        jc.setCurrentDirectory(env.filechooserDirForImg);
        // unlike the bitmap and EPS saves, the directory is remembered even when the dialog is
        // cancelled
        dialogOption = jc.showOpenDialog(env.frame);
        env.filechooserDirForImg = jc.getCurrentDirectory();
        if (dialogOption != JFileChooser.APPROVE_OPTION) {
            env.saving = false;
            return;
        }
// retrieving the File's name
        file = jc.getSelectedFile();
// if the file exist ask if it must be overwritten
        while (file.exists()) { // truncate data if file already exists
            if (JOptionPane.showOptionDialog(env.frame, env.dict.get("Overwrite?") + " ", file.getName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, env.options, env.options[0]) == JOptionPane.OK_OPTION) { // yes
                break;
            }
// it isn't allowed to overwrite file
            if (jc.showOpenDialog(env.frame) == jc.APPROVE_OPTION) {
                file = jc.getSelectedFile();
            } else {
                env.saving = false; // cancel export operation;
                return;
            }
        } // end of asking if overwrite file
        try {
            if (file == null) {
                env.saving = false;
                return;
            }
            fos = new FileOutputStream(file);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            // nothing is written when the file cannot be opened
            JOptionPane.showMessageDialog(env.frame, env.dict.get("Save SVG Error"), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
            env.saving = false;
            return;
        }
        boolean useCSS = true;

// Get a DOMImplementation.
        DOMImplementation domImpl =
                GenericDOMImplementation.getDOMImplementation();

// Create an instance of org.w3c.dom.Document.
        String svgNS = "http://www.w3.org/2000/svg";
        // the SVG namespace makes the root element an svg element
        Document document = domImpl.createDocument(svgNS, "svg", null);

// Create an instance of the SVGGraphics2D
        s = new SVGGraphics2D(document);
        // sets the SVG canvas to the same size as the other exports
        s.setSVGCanvasSize(new Dimension(env.txpPanel.getRealWidth(), env.txpPanel.getRealHeight() + 35));

        util.Message(env.dict.get("Saving"));

        paintTxpPanel(s);

        try {
            // written as UTF-8 so labels with non-ASCII characters keep their characters
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            // useCSS writes styling as CSS style attributes instead of separate presentation
            // attributes
            s.stream(bw, useCSS);
            if (bw != null) {
                bw.close();
            }
        } catch (IOException ex) {
            util.MessageOff();
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(env.frame, "Save SVG Error", "Error", JOptionPane.ERROR_MESSAGE);
        }
        util.MessageOff();
        env.saving = false;;
    }// end of saveSVG
    //---------------------------------------------------------------------------//

    public void paintTxpPanel(Graphics2D g2) {
// paints TextilePlot frame, dendrogram panel, plot and legend 
// ordem dos elementos segundo	txpOptions.orderOfRegions
	// { TitleRegion, DendrogramRegion, PlotRegion, MissingRegion, WarpLabelRegion} 
        int i;	// index
        // orderOfRegions must hold a permutation of 0..4: entry i is the position at which region
        // i is painted
        int[] ordem;	// txpOptions.orderOfRegions
        int[] ordem2;
        ordem = txpOptions.orderOfRegions;
        ordem2 = new int[ordem.length];

        // the panel background is painted first so the regions paint over it
        env.txpPanel.paintComponent(g2);	// paint background

        // inverts the order, e.g. orderOfRegions {2,0,1,3,4} gives ordem2 {1,2,0,3,4}: dendrogram
        // first, then plot, then title; a repeated or out-of-range entry would skip a region or
        // throw
        for (i = 0; i < 5; i++) {
            ordem2[ordem[i]] = i;
        }		// ordem2 gives the region painted at each position

        // reset so a second export doesn't add to the previous total
        ty = 0;					// initial y for translation
        for (i = 0; i < 5; i++) {
            paintRegion(g2, ordem2[i]);
        } //	paints region

        // undoes all region translations, so the dialogs below are placed from the panel's origin
        g2.translate(0, -ty); 		// to initial point of drawing area

        MyJDialog jd;

        // visible dialogs are painted over the plot at the place they have on screen relative to
        // the frame
        jd = env.getWeftColoring().getLegend();
        if (jd != null) {
            if (jd.isVisible()) {
                // subtracting the top panel height gives the offset from the plot area, not from
                // the frame
                int tx = jd.getX() - env.frame.getX();	// x translation 
                int ty = jd.getY() - env.frame.getY() - env.topPanel.getHeight(); 			// y translation 

                g2.translate(tx, ty); 		// travel to initial point
                jd.paint(g2);
                g2.translate(-tx, -ty); 		// back to initial point of drawing area
            }
        }

        jd = env.getVisualOperation().getIDDialog();
        if (jd != null) {
            if (jd.isVisible()) {
                int tx = jd.getX() - env.frame.getX();	// x translation 
                int ty = jd.getY() - env.frame.getY() - env.topPanel.getHeight(); 			// y translation 

                g2.translate(tx, ty); 		// travel to initial point
                jd.paint(g2);
                g2.translate(-tx, -ty); 		// back to initial point of drawing area
            }
        }

        jd = env.getVisualOperation().getLevelsDialog();
        if (jd != null) {
            if (jd.isVisible()) {
                int tx = jd.getX() - env.frame.getX();	// x translation 
                int ty = jd.getY() - env.frame.getY() - env.topPanel.getHeight(); 			// y translation 

                g2.translate(tx, ty); 		// travel to initial point
                jd.paint(g2);
                g2.translate(-tx, -ty); 		// back to initial point of drawing area
            }
        }
    }// end of paintTxpPanel
    //---------------------------------------------------------------------------//

    public void paintRegion(Graphics2D g2, int region) {
// paints TextilePlot region
// parameters: g2 - Graphics2D
//	           region - region index
        final int titleRegion = 0;
        final int dendrogramRegion = 1;
        final int plotRegion = 2;
        final int missingRegion = 3;
        final int warpLabelRegionIndex = 4;
        // each region paints at the current origin and then translates down by its height so the
        // next one starts below it; a disabled or absent region adds no height
        int tx;	// x translation 
        int ty; // y translation 
        switch (region) {
            case titleRegion:
// TitleRegion
                if (txpOptions.TitleRegion) {
                    // the title region is painted directly, without a null check
                    txp.getTitleRegion().paintComponent(g2);
                    tx = 0;
                    ty = txp.getTitleRegion().getHeight();
                    g2.translate(tx, ty); 		// to the next region
                    this.ty += ty;
                }// end of Title
                break;

            case dendrogramRegion:
// DendrogramRegion
                if (txpOptions.DendrogramRegion) {
                    // the dendrogram region is preferred; the dendrogram panel is used only when
                    // there is no region
                    if (txp.getDendrogramRegion() != null) {
                        txp.getDendrogramRegion().paintComponent(g2);
                        tx = 0;
                        ty = txp.getDendrogramRegion().getHeight();
                        g2.translate(tx, ty);
                        this.ty += ty;
                    } else if (txp.getDendrogramPanel() != null) {
                        txp.getDendrogramPanel().paintComponent(g2);
                        tx = 0;
                        ty = txp.getDendrogramPanel().getHeight();
                        g2.translate(tx, ty);
                        this.ty += ty;
                    }
                }
                break;

            case plotRegion:
// PlotRegion
                if (txpOptions.PlotRegion) {
                    // layers paint in order, later over earlier: target, weft, weft highlight,
                    // then warp highlight or else the plain warp layer
                    txp.getPlotRegion().getWeftLayer().paintTarget(g2);
                    txp.getPlotRegion().getWeftLayer().Paint(g2);
                    if (txp.getPlotRegion().getWeftLayerHighLight() != null) {
                        txp.getPlotRegion().getWeftLayerHighLight().Paint(g2);
                    }
                    if (txp.getPlotRegion().getWarpLayerHighLight() != null) {
                        txp.getPlotRegion().getWarpLayerHighLight().Paint(g2);
                    } else {
                        txp.getPlotRegion().getWarpLayer().Paint(g2);
                    }

                    tx = 0;
                    ty = txp.getPlotRegion().getHeight();
                    g2.translate(tx, ty);
                    this.ty += ty;
                }
                break;

            case missingRegion:
// MissingRegion
                if (txpOptions.MissingRegion) {
                    if (txp.getMissingRegion() != null) {
                        txp.getMissingRegion().paintComponent(g2);
                        tx = 0;
                        ty = txp.getMissingRegion().getHeight();
                        g2.translate(tx, ty);
                        this.ty += ty;
                    }
                }
                break;

            case warpLabelRegionIndex:
// WarpLabelRegion
                if (txpOptions.WarpLabelRegion) {
                    WarpLabelRegion warpLabelRegion;

                    warpLabelRegion = txp.getWarpLabelRegion();
                    if (warpLabelRegion != null) {
                        // the clip keeps the labels inside the region's own width and height
                        g2.setClip(0, 0, warpLabelRegion.getWidth(), warpLabelRegion.getHeight());	// mark the clipping area
                        warpLabelRegion.paintComponent(g2);
                        // setClip(null) removes the clip entirely, including any the caller had
                        // set
                        g2.setClip(null);	// restore clipping area
                        tx = 0;
                        ty = txp.getWarpLabelRegion().getHeight();
                        g2.translate(tx, ty);
                        this.ty += ty;
                    }
                }
                break;

        } // end of regions
    }// end of paintRegion
}
