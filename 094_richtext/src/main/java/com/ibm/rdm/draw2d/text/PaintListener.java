package com.ibm.rdm.draw2d.text;

import org.eclipse.draw2d.Graphics;

/**
 * Told after a flow figure, its children and its border are painted, so it can draw on top, in the
 * figure's coordinates.
 */
public interface PaintListener {

	void post(FlowFigure figure, Graphics g);

	/**
	 * A listener that does nothing.
	 */
	class Stub implements PaintListener {
		public void post(FlowFigure figure, Graphics g) {
		}
	}
}
