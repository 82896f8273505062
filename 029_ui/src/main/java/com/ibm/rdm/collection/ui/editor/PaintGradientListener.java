package com.ibm.rdm.collection.ui.editor;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Paints the header bar background: a white-to-beige vertical gradient with a two-pixel border
 * along the bottom.
 */
public final class PaintGradientListener implements PaintListener {
	/**
	 * These colours are static and are never disposed; they live as long as the class.
	 */
	private static final Color HEADER_GRADIENT_BOTTOM = new Color(null, 246, 245, 237);
	private static final Color HEADER_BOTTOM_LINE = new Color(null, 222, 222, 221);

	public void paintControl(PaintEvent e) {
		// get the dimensions of the area to be painted
		final Composite canvas = (Composite) e.widget;
		Point size = canvas.getSize();
		// Draws a vertical gradient as a background for the header bar
		e.gc.setForeground(ColorConstants.white);
		e.gc.setBackground(HEADER_GRADIENT_BOTTOM);
		e.gc.fillGradientRectangle(0, 0, size.x, size.y, true);
		// Draws the bottom white line below the gradient
		e.gc.setLineWidth(1);
		e.gc.setForeground(ColorConstants.white);
		// The white line sits on the second-to-last row and the grey line on the last, for example
		// rows 28 and 29 when the height is 30.
		e.gc.drawLine(0, size.y - 2, size.x, size.y - 2);
		// Draws the bottom grey line below the white line
		e.gc.setForeground(HEADER_BOTTOM_LINE);
		e.gc.drawLine(0, size.y - 1, size.x, size.y - 1);
	}
}
