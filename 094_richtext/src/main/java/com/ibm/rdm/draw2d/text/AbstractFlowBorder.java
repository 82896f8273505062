package com.ibm.rdm.draw2d.text;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Base flow border with no margins that paints nothing. Flow figures call the variant that also
 * passes the box being painted.
 */
public abstract class AbstractFlowBorder extends AbstractBorder implements FlowBorder {

	public Insets getInsets(IFigure figure) {
		return IFigure.NO_INSETS;
	}

	/**
	 * Zero margins: this border adds no horizontal space to a line.
	 */
	public int getLeftMargin() {
		return 0;
	}

	public int getRightMargin() {
		return 0;
	}

	/**
	 * Flow borders are painted by their flow figure through the flow variants, never as a plain
	 * border.
	 */
	public final void paint(IFigure figure, Graphics graphics, Insets insets) {
	}

	/**
	 * Empty by default; a subclass that paints overrides this variant or the one with a box.
	 */
	public void paint(FlowFigure figure, Graphics g, Rectangle where, int sides) {
	}

	/**
	 * Paints for the given box; by default the same as the variant without a box.
	 */
	public void paint(FlowFigure figure, Graphics g, Rectangle where, int sides, FlowBox box) {
		// Subclasses that need the box override this method; the rest ignore the box.
		paint(figure, g, where, sides);
	}
}
