/*
 * Paints a figure's background by stretching one tile over the figure's bounds cropped by the
 * insets; with no tile set, it paints nothing.
 */
package com.ibm.rdm.ui.skins;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

public class TileBackground extends AbstractBackground {

	protected Tile background;

	
	public void paintBackground(IFigure figure, Graphics g, Insets insets) {
		// fill the region.
		Rectangle r = figure.getBounds().getCropped(insets);
		if (background != null)
			background.paint(g, r.x, r.y, r.width, r.height);
	}

	/**
	 * SkinnedBorder overrides this and ignores the call when its skin supplied a background.
	 */
	public void setBackground(Tile tile) {
		background = tile;
	}

}
