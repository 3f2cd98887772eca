/*
 * Swing panel holding a TextilePlot and a SingleLinkage result; its paintComponent clears the
 * background through the superclass and draws nothing else.
 */
package Dendrogram;

import TAD.TextilePlot;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class DendrogramPanel extends JPanel {
    TextilePlot txp;
    SingleLinkage slink;

    public DendrogramPanel( TextilePlot txp,SingleLinkage slink ){
        this.txp = txp;
        this.slink = slink;
    }

    @Override public void paintComponent( Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;

    }
}
