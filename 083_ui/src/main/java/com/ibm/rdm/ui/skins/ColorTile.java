/*
 * Paints its whole target area with one solid colour, while reporting the fixed size it was
 * created with, whatever area it is asked to fill.
 */
package com.ibm.rdm.ui.skins;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

public class ColorTile extends Tile {

	protected Color color;
	protected Dimension size;

	public ColorTile(String id, Color color, Dimension size) {
		super(id);
		this.color = color;
		this.size = size;
	}

	public Dimension getSize() {
		return size;
	}

	public void paint(Graphics g, int x, int y, int width, int height) {
		// This sets the background colour of the shared Graphics, and it is not restored
		// afterward.
		g.setBackgroundColor(color);
		g.fillRectangle(x, y, width, height);		
	}

}
