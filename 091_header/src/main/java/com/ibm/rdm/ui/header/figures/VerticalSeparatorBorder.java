/*
 * Keeps a margin border's insets and paints a two-pixel vertical groove: a dark line with a light
 * line one pixel to the right and one lower, along the figure's left edge or, when drawOnLeft is
 * false, its right edge.
 */
package com.ibm.rdm.ui.header.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A simple border used to draw two colored lines to provide a vertical separator
 */
public class VerticalSeparatorBorder extends MarginBorder {

	private boolean drawOnLeft = true;
	
public VerticalSeparatorBorder() {
	// Defaults to a 7-pixel left inset, with the groove drawn on the left.
	this(0,7,0,0, true);
}

public VerticalSeparatorBorder(int t, int l, int b, int r, boolean drawOnLeft) {
	super(t,l,b,r);
	this.drawOnLeft = drawOnLeft;
}

/**
 * @see org.eclipse.draw2d.Border#paint(IFigure, Graphics, Insets)
 */
public void paint(IFigure f, Graphics g, Insets i) {
	Rectangle r = f.getBounds().getCopy();
	if (!drawOnLeft) {
		// Narrows the area to a 2-pixel strip at the right edge, so the lines fall at right()-2
		// and right()-1.
		r = new Rectangle(r.right()-2, r.y, 2, r.height);
	}
	// The height is cut by one so the dark line stops a pixel short of the bottom edge.
	r.height--;
	g.setForegroundColor(ColorConstants.buttonDarker);
	g.drawLine(r.x,r.y, r.x, r.bottom());
	g.setForegroundColor(ColorConstants.buttonLightest);
	g.drawLine(r.x + 1, r.y + 1, r.x + 1, r.bottom() + 1);
}
}
