/*
 * Draws one link target as a label of fixed size, 100 by 86, with the icon above a two-line
 * caption and each line centred on its own. The background follows the button model of the parent,
 * which must be a Clickable: a gold gradient framed by lines when selected, a light fill on hover,
 * a blue fill while pressed, and a darker gradient when selected and hovered. calculateTextSize
 * measures both caption lines and caches their sizes in line1Dim and line2Dim, and paintFigure
 * uses those sizes to centre each line.
 */
package com.ibm.rdm.linking.ui;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Figure for an individual link target.
 * 
 * 
 */
public class LinkTargetFigure extends Label {

	/**
	 * Shared by every instance; it leaves 4 pixels of space on each side.
	 */
	static final Border MARGIN = new MarginBorder(4,4,4,4);

	/**
	 * Each color is created once when the class loads and is shared by all instances.
	 */
	static final Color COLOR_HOVER = new Color(null, 235, 239, 248);
	static final Color COLOR_ARMED = new Color(null, 193, 210, 237);
	static final Color COLOR_GRAD_FG = new Color(null, 248, 212, 107);
	static final Color COLOR_GRAD_BG = new Color(null, 241, 179, 60);
	static final Color COLOR_LINE = new Color(null, 176, 112, 48);
	static final Color COLOR_TOP_INNER_LINE = new Color(null, 252, 238, 195);
	static final Color COLOR_BTM_INNER_LINE = new Color(null, 249, 224, 177);

	// Colors for a selected figure under the mouse
	static final Color COLOR_LINE_HOVER = new Color(null, 176, 112, 48);
	static final Color COLOR_TOP_INNER_LINE_HOVER = new Color(null, 234, 193, 96);
	static final Color COLOR_BTM_INNER_LINE_HOVER = new Color(null, 234, 202, 151);
	static final Color COLOR_GRAD_FG_HOVER = new Color(null, 234, 192, 95);
	static final Color COLOR_GRAD_BG_HOVER = new Color(null, 229, 166, 58);
	
	/**
	 * Written by calculateTextSize and read by paintFigure; both stay null until the text size is
	 * first computed.
	 */
	Dimension line1Dim;
	Dimension line2Dim;
	
	
	public LinkTargetFigure(String text, Image icon) {
		super(text, icon);
		// Puts the text below the icon.
		setTextPlacement(PositionConstants.SOUTH);
        setBorder(MARGIN);
	}
	
	protected String getLine1() {
		String text = getText();
		int lineBreak = text.indexOf('\n');
		return text.substring(0, lineBreak);
	}

	protected String getLine2() {
		String text = getText();
		int lineBreak = text.indexOf('\n');
		return text.substring(lineBreak+1, text.length());
	}

	public Dimension getMaximumSize() {
		return new Dimension(100,86);
	}
	
	public Dimension getMinimumSize(int wHint, int hHint) {
		return new Dimension(100,86);
	}
	
	protected Dimension calculateTextSize() {
		String text = getText();
		int lineBreak = text.indexOf('\n');
		String line1 = text.substring(0, lineBreak);
		String line2 = text.substring(lineBreak+1, text.length());
		
		line1Dim = FigureUtilities.getTextExtents(line1, getFont());
		line2Dim = FigureUtilities.getTextExtents(line2, getFont());
		
		int width = Math.max(line1Dim.width, line2Dim.width);
		// The width is that of the wider line, and the height is twice the taller line so that the
		// two lines stack without overlapping.
		int height = Math.max(line1Dim.height, line2Dim.height) * 2;
		
		return new Dimension(width, height);
	}
	
	@Override
	public void paintFigure(Graphics graphics) {

		ButtonModel model = ((Clickable)getParent()).getModel();
		
		Rectangle area = getBounds().getCopy();

		// When selected and the mouse is away, the plain gradient is drawn; when hovered, the
		// branch below paints over the area instead.
		if (model.isSelected() && !model.isMouseOver()) {
			graphics.setBackgroundColor(COLOR_GRAD_BG);
			graphics.setForegroundColor(COLOR_GRAD_FG);
			graphics.fillGradient(area, true);
				
			// line at top
			graphics.setForegroundColor(COLOR_LINE);
			graphics.drawLine(area.getTopLeft(), area.getTopRight());
				
			// shrink(0, 1) pulls both the top and the bottom in by one pixel, so the next lines
			// are drawn just inside the outer ones.
			area.shrink(0, 1);
			// two lines at bottom
			graphics.drawLine(area.getBottomLeft(), area.getBottomRight());
			graphics.setForegroundColor(COLOR_TOP_INNER_LINE);
			graphics.drawLine(area.getTopLeft(), area.getTopRight());
				
			area.shrink(0, 1);
			graphics.setForegroundColor(COLOR_BTM_INNER_LINE);
			graphics.drawLine(area.getBottomLeft(), area.getBottomRight());
			
			// Undoes the two shrinks so that the hover fills below cover the full bounds.
			area.expand(0, 2);
		}
		else {
			graphics.setBackgroundColor(ColorConstants.white);
			graphics.fillRectangle(area);				
		}
		
		if (model.isMouseOver()) {
			// A press takes priority over the look for a selected figure under the mouse.
			if (model.isPressed() ) {
				graphics.setBackgroundColor(COLOR_ARMED);
				graphics.fillRectangle(area);				
			}
			else if (!model.isSelected()) {
				graphics.setBackgroundColor(COLOR_HOVER);
				graphics.fillRectangle(area);
			}
			else {
				graphics.setBackgroundColor(COLOR_GRAD_BG_HOVER);
				graphics.setForegroundColor(COLOR_GRAD_FG_HOVER);
				graphics.fillGradient(area, true);
					
				// line at top
				graphics.setForegroundColor(COLOR_LINE_HOVER);
				graphics.drawLine(area.getTopLeft(), area.getTopRight());
					
				area.shrink(0, 1);
				// two lines at bottom
				graphics.drawLine(area.getBottomLeft(), area.getBottomRight());
				graphics.setForegroundColor(COLOR_TOP_INNER_LINE_HOVER);
				graphics.drawLine(area.getTopLeft(), area.getTopRight());
					
				area.shrink(0, 1);
				graphics.setForegroundColor(COLOR_BTM_INNER_LINE_HOVER);
				graphics.drawLine(area.getBottomLeft(), area.getBottomRight());
				
				area.expand(0, 2);
			}
		}
		
		Rectangle bounds = getBounds();
		// The icon and text locations are relative to the figure's bounds, so drawing is shifted
		// to them here and shifted back at the end.
		graphics.translate(bounds.x, bounds.y);
		if (getIcon() != null) {
			graphics.drawImage(getIcon(), getIconLocation());
		}
		graphics.setForegroundColor(ColorConstants.black);
		
		Point pt = new Point(getTextLocation().x, getTextLocation().y);
		// getTextSize computes the size through calculateTextSize when none is cached, which fills
		// line1Dim and line2Dim before they are read.
		Dimension textSize = getTextSize();
		if (line1Dim.width < textSize.width) {
			pt.x += (textSize.width - line1Dim.width) / 2;
		}
		graphics.drawText(getLine1(), pt);
		
		pt = new Point(getTextLocation().x, getTextLocation().y);
		// The second line starts half the text height lower, which is one line height because
		// calculateTextSize doubled it.
		pt.y += getTextSize().height/2;
		if (line2Dim.width < textSize.width) {
			pt.x += (textSize.width - line2Dim.width) / 2;
		}
		graphics.drawText(getLine2(), pt);	
		
		graphics.translate(-bounds.x, -bounds.y);
	}

}
