package com.ibm.rdm.ba.infra.ui.graphics;

import org.eclipse.draw2d.Graphics;

/**
 * A graphics that scales all coordinates and sizes (and fonts) by a zoom factor before passing
 * them to the graphics it wraps.
 */
public class ScaledGraphics extends org.eclipse.draw2d.ScaledGraphics {

	private final Graphics wrapped;

	public ScaledGraphics(Graphics graphics) {
		super(graphics);
		// This is kept so callers can reach the unscaled graphics underneath through getGraphics.
		this.wrapped = graphics;
	}

	/**
	 * The graphics this one draws on.
	 */
	public Graphics getGraphics() {
		return wrapped;
	}
}
