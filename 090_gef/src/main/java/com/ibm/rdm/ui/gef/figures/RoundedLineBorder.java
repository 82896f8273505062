package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Color;

/**
 * A LineBorder drawn as a rectangle with rounded corners; the corner dimensions are the width and
 * height of the arcs.
 */
public class RoundedLineBorder extends LineBorder {

	private final Dimension cornerDimensions;

	public RoundedLineBorder(Color color, Dimension cornerDimensions) {
		super(color);
		this.cornerDimensions = cornerDimensions;
	}

	public Dimension getCornerDimensions() {
		return cornerDimensions;
	}

	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		// tempRect is a rectangle inherited from the border classes and reused on every paint
		// instead of allocating a new one.
		tempRect.setBounds(getPaintRectangle(figure, insets));
		// As LineBorder does, the rectangle loses one pixel for odd widths and is moved in by
		// half the width, so the line stays inside the figure.
		if (getWidth() % 2 == 1) {
			tempRect.width--;
			tempRect.height--;
		}
		// With width 3, a 100 by 50 rectangle becomes 99 by 49, then 97 by 47, one pixel in on
		// each side.
		tempRect.shrink(getWidth() / 2, getWidth() / 2);
		// The saved state restores the line width and colour, so later painting of the figure is
		// unaffected.
		graphics.pushState();
		graphics.setLineWidth(getWidth());
		if (getColor() != null) {
			graphics.setForegroundColor(getColor());
		}
		graphics.drawRoundRectangle(tempRect, cornerDimensions.width, cornerDimensions.height);
		graphics.popState();
	}
}
