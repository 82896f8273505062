package com.ibm.rdm.ba.process.ui.diagram.figures;

import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A circle decorating the end of a connection (the start of a message flow): centered on the
 * connection's end point, the same in every direction.
 */
public class CircleFigure extends Ellipse implements RotatableDecoration {

	/**
	 * Centers the circle on the given point.
	 */
	@Override
	public void setLocation(Point p) {
		// Only the position changes, so the size must be set first. Width 8 placed at (20, 30)
		// gives bounds starting at (16, 26).
		Rectangle bounds = getBounds();
		setBounds(new Rectangle(p.x - bounds.width / 2, p.y - bounds.height / 2, bounds.width, bounds.height));
	}

	/**
	 * A circle looks the same whatever direction the connection comes from.
	 */
	public void setReferencePoint(Point p) {
	}
}
