/*
 * Gives a node figure a default preferred size that ignores the size hints, unless an explicit
 * preferred size has been set.
 */
package com.ibm.rdm.ba.infra.ui.figures;

import org.eclipse.draw2d.geometry.Dimension;

/**
 * A node figure whose preferred size is a default size, unless a preferred size is set.
 */
public class DefaultSizeNodeFigure extends NodeFigure {

	private Dimension defaultSize;

	public DefaultSizeNodeFigure(Dimension defaultSize) {
		setDefaultSize(defaultSize);
	}

	public DefaultSizeNodeFigure(int width, int height) {
		this(new Dimension(width, height));
	}

	public Dimension getDefaultSize() {
		return defaultSize;
	}

	public void setDefaultSize(Dimension defaultSize) {
		// Stores a copy, so later changes to the caller's Dimension have no effect; null means a
		// zero size.
		this.defaultSize = defaultSize == null ? new Dimension() : defaultSize.getCopy();
	}

	public void setDefaultSize(int width, int height) {
		setDefaultSize(new Dimension(width, height));
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		if (prefSize != null) {
			return prefSize;
		}
		// Returns a copy, so callers that change the result do not change the default.
		return getDefaultSize().getCopy();
	}
}
