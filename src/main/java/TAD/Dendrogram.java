/*
 * Holds a finished dendrogram (its merge nodes, their count and the leaf order), filled by
 * DistanceMatrix2.getDendrogram through the setters and drawn onto a Graphics2D.
 */
package TAD;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

//クラスタリングした要素の順番	

class Dendrogram
{
	private int numberOfNode;
	private DendrogramNode dendrogramNodes[];
	private int order[];
	
	void drawDendrogram(Graphics2D g, double xOffset, double xScale, double yScale) 
	{
        for (int i=0; i<numberOfNode; i++) 
        {
            double x1 = dendrogramNodes[i].getLeft() * xScale + xOffset;
            double x2 = dendrogramNodes[i].getRight() * xScale + xOffset;

            // Heights run upward, so height 0 maps to y = yScale and height 1 to y = 0; with
            // yScale 200, height 0.25 gives y 150.
            double y0 = yScale - dendrogramNodes[i].getHeight() * yScale;
            double y1 = yScale - dendrogramNodes[i].getLeftHeight() * yScale;
            double y2 = yScale - dendrogramNodes[i].getRightHeight() * yScale;

            double x[] = {x1, x1, x2, x2};
            double y[] = {y1, y0, y0, y2};

            // The three segments draw up from the left child, across at the node's height, then
            // down to the right child.
            for (int j=0; j<3; j++)
            	g.draw(new Line2D.Double(x[j], y[j], x[j+1], y[j+1]));
        } 
    }
	
	DendrogramNode[] getDendrogramNode() 
	{
		return dendrogramNodes;
	}
        
    int getNumber() 
    {
    	return numberOfNode;
    }
    
    int[] getOrder() 
    {
    	return order;
    }
	
    void setDendrogramNode(DendrogramNode dendrogramNodes[])
    {
    	this.dendrogramNodes = dendrogramNodes;
    }
    
    void setNumber(int numberOfNode)
    {
    	this.numberOfNode = numberOfNode;
    }
    
    void setOrder(int ord[], int size)
    {
    	order = new int[size];
    	for (int i=0; i<size; i++) order[i] = ord[i];
    }
}
