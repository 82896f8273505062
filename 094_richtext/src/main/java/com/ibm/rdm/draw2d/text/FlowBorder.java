package com.ibm.rdm.draw2d.text;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A border for flow figures. It is painted once for each line box of the figure; the sides flags
 * (SWT.LEFT, SWT.RIGHT) tell whether the box holds the figure's start or its end. Inline figures
 * keep the left and right margins free at their start and end.
 */
public interface FlowBorder extends Border {

	/**
	 * Blank width kept before the figure's first box; inline flows add it only when it is
	 * positive.
	 */
	int getLeftMargin();

	int getRightMargin();

	/**
	 * Called once per box. sides holds SWT.LEFT on the first box and SWT.RIGHT on the last, and
	 * both when there is only one box.
	 */
	void paint(FlowFigure figure, Graphics g, Rectangle where, int sides);
}
