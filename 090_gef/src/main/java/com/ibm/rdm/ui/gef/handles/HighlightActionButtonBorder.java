package com.ibm.rdm.ui.gef.handles;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * Border of a {@link HighlightActionButton}: a thin frame that shows only while the mouse is over
 * the button or it is pressed, around the highlight background the button paints itself.
 */
class HighlightActionButtonBorder extends AbstractBorder {

	/**
	 * One colour is created with the default device and shared by every border of this kind.
	 */
	private static final Color STROKE_COLOR = new Color(null, 229, 166, 76);

	private static final Insets INSETS = new Insets(2);

	public Insets getInsets(IFigure figure) {
		return INSETS;
	}

	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		// The figure must be a Clickable; this border only goes on such buttons.
		ButtonModel model = ((Clickable) figure).getModel();
		if (!((Clickable) figure).isRolloverEnabled() || !(model.isMouseOver() || model.isSelected())) {
			return;
		}
		Rectangle r = getPaintRectangle(figure, insets);
		// Draw2d draws a rectangle one pixel wider and taller than its size, so shrinking by one
		// keeps the frame inside the figure.
		r.resize(-1, -1);
		graphics.setForegroundColor(STROKE_COLOR);
		graphics.drawRectangle(r);
	}
}
