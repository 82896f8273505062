/*
 * Flow border that frames an inline element with hexagonal labels: one side shows the given text
 * and the others show it prefixed with a slash. Label sizes are measured once in the constructor
 * with a fixed 8-point font, and both margins leave room for the slash label. A nested border,
 * when given, is painted first so the label lies over it.
 */
package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.draw2d.text.AbstractFlowBorder;
import com.ibm.rdm.draw2d.text.FlowBorder;
import com.ibm.rdm.draw2d.text.FlowBox;
import com.ibm.rdm.draw2d.text.FlowFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

public class DebugTagBorder extends AbstractFlowBorder {
	
	private static final Font FONT = new Font(null, "Courier New", 8, SWT.NORMAL);
	/**
	 * Width of the slash that the second label adds, measured in the same font.
	 */
	private static final int EXTRA_WIDTH = FigureUtilities.getStringExtents("/", FONT ).width;
	private static final int GAP = 1;
	private int startWidth;
	private int slant = 7;
	private int margin = 0;
	private int height;
	private String startText;
	private String endText;
	private FlowBorder nestedBorder;
	
	public DebugTagBorder(String text)
	{
		startText = text;
		endText = '/' + text;
		Dimension size = FigureUtilities.getStringExtents(startText, FONT);
		startWidth = size.width;
		height = size.height + margin * 2;
	}
	
	public DebugTagBorder(String text, FlowBorder nestedBorder)
	{
		this(text);
		this.nestedBorder = nestedBorder;
	}
	
	public int getLeftMargin() {
		// Adds the label text width, both slanted ends, the margins, two pixels and the slash
		// width; for example, a 30-pixel text gives 30 + 14 + 0 + 2 + slash.
		return startWidth + slant * 2 + margin * 2 + 2 + EXTRA_WIDTH;
	}

	public int getRightMargin() {
		return getLeftMargin();
	}
	
	public void paint(FlowFigure figure, Graphics g, Rectangle where, int side,
			FlowBox box) {
		
		if (nestedBorder != null) {
			g.restoreState();
			if (nestedBorder instanceof AbstractFlowBorder) {
				((AbstractFlowBorder)nestedBorder).paint(figure, g, where, side, box);
			} else {
				nestedBorder.paint(figure, g, where, side);
			}
		}
		
		
        // Nothing more is drawn for side 0 or an empty area, although the nested border has
        // already painted.
        if (side == 0 || where.width == 0)
            return;

        where.width--;
        where.height--;

        where.shrink(GAP, 0);

        // When the ascent is tall enough, the label keeps its full text height with its bottom on
        // the baseline; for example, ascent 12 and height 10 move it down 2. Otherwise the label
        // is squeezed to the ascent.
        if (box.getAscent() >= height) {
        	where.y += (box.getAscent() - height);
            where.height = height;
        }
        else {
        	where.height = box.getAscent();        	
        }
        
        // Builds a hexagon that is pointed at the left and right middles, with its top and bottom
        // edges inset by the slant.
        PointList list = new PointList();

        list.addPoint(where.getLeft());
        list.addPoint(where.x + slant, where.y);
        list.addPoint(where.x + where.width - slant, where.y);
        list.addPoint(where.getRight());
        list.addPoint(where.x + where.width - slant, where.y + where.height);
        list.addPoint(where.x + slant, where.y + where.height);

        g.setForegroundColor(ColorConstants.tooltipForeground);
        g.setBackgroundColor(ColorConstants.tooltipBackground);
        g.setFont(FONT);
        g.fillPolygon(list);

        g.setAntialias(SWT.ON);

        g.drawPolygon(list);

        // Light gray lines one pixel below the lower right and bottom edges give a drop shadow.
        g.setForegroundColor(ColorConstants.lightGray);

        Point pt = new Point(where.x + where.width - slant, 
                                 where.y + where.height + 1);
        g.drawLine(where.getRight().translate(1, 1), pt);
        g.drawLine(where.x + slant + 1, where.y + where.height + 1,
                pt.x, pt.y);

        g.setForegroundColor(ColorConstants.tooltipForeground);
        g.setAntialias(SWT.OFF);
        
        String text = endText;
        // For side 16384 the text has no slash, so the text area is narrowed by the slash width
        // and shifted by half of it to center the shorter label.
        if (side == 16384) {
        	text = startText;
        	// put the string in the middle of the available area
        	where.x += (EXTRA_WIDTH + 1) / 2;
        	where.width -= EXTRA_WIDTH;
        }

        // Clips to the label so the text cannot spill outside it, then puts back the previous
        // clip.
        Rectangle oldClip = g.getClip(Rectangle.SINGLETON);
        g.setClip(where);
        g.drawString(text, where.x + slant + margin, where.y + margin);
        g.setClip(oldClip);
	}
	
	
	
}
