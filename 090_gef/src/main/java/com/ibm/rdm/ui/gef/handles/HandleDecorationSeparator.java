/*
 * Draws a fixed 8x20 vertical divider between groups of toolbar buttons. It is painted as two
 * adjacent one-pixel lines: a light grey line at the middle and a white line just to the right of
 * it.
 */
package com.ibm.rdm.ui.gef.handles;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class HandleDecorationSeparator extends Figure {

	private static final Color LEFT_LINE = new Color(null, 222, 224, 227);
	private static final Color RIGHT_LINE = ColorConstants.white;
	
	/**
	 * @see org.eclipse.draw2d.Figure#getPreferredSize(int, int)
	 */
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		return new Dimension(8, 20);
	}
	
	@Override
	protected void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);
		
		Rectangle rect = getBounds().getCopy();
		// The origin moves to the horizontal middle of the bounds and one pixel down, so lines
		// drawn along the bounds' left edge land at the centre. The second translate moves one
		// more pixel right for the white line.
		graphics.translate(rect.width/2, 1);
		graphics.setForegroundColor(LEFT_LINE);
		graphics.drawLine(rect.getTopLeft(), rect.getBottomLeft());
		graphics.translate(1, 0);
		graphics.setForegroundColor(RIGHT_LINE);
		graphics.drawLine(rect.getTopLeft(), rect.getBottomLeft());
	}

}
