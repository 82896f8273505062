package com.ibm.rdm.ui.skins;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * Represents a tile available within a skin.
 */
public abstract class Tile {

	private String id;

	protected Tile(String id) {
		this.id = id;
	}
	
	public static final String 
	TOP_LEFT = "topleft", //$NON-NLS-1$
	TOP_RIGHT = "topright", //$NON-NLS-1$
	BOTTOM_LEFT = "bottomleft", //$NON-NLS-1$
	BOTTOM_RIGHT = "bottomright", //$NON-NLS-1$
	TOP = "top", //$NON-NLS-1$
	LEFT = "left", //$NON-NLS-1$
	BOTTOM = "bottom", //$NON-NLS-1$
	RIGHT = "right", //$NON-NLS-1$
	BACKGROUND = "background", //$NON-NLS-1$
	CENTER = "center"; //$NON-NLS-1$

	public String getId() {
		return id;
	}
	
	public abstract Dimension getSize();

	/**
	 * Paints the tile at its natural size, with (x, y) as its top left corner.
	 */
	public final void paint(Graphics g, int x, int y) {
		Dimension size = getSize();
		paint(g, x, y, size.width, size.height);
	}

	/**
	 * Paints the tile at its natural size; bit 1 of the position anchors the
	 * tile at its bottom edge, bit 8 at its right edge.
	 */
	public final void paint(Graphics g, int x, int y, int position) {
		// E.g. position 9 at (100, 50) with a 10 x 20 tile paints its top left at (90, 30).
		if ((position & 1) != 0)
			y -= getSize().height;
		if ((position & 8) != 0) 
			x -= getSize().width;
		paint(g, x, y);
	}

	/**
	 * Draws nothing by default; subclasses override it to fill the given area.
	 */
	public void paint(Graphics g, int x, int y, int width, int height) {
	}

}
