/*
 * Fills its area with a vertical gradient from c1 at the top to c2 at the bottom. Its reported
 * size is fixed at construction, apart from the area it is asked to fill.
 */
package com.ibm.rdm.ui.skins;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

public class GradientTile extends Tile {

	Dimension size;
	private final Color c1;
	private final Color c2;

	GradientTile(String id, Color c1, Color c2, int w, int h) {
		super(id);
		this.c1 = c1;
		this.c2 = c2;
		this.size = new Dimension(w, h);
	}

	public Dimension getSize() {
		return size;
	}

	public void paint(Graphics g, int x, int y, int width, int height) {
		g.setForegroundColor(c1);
		g.setBackgroundColor(c2);
		// The true argument makes the gradient run vertically, from the foreground colour to the
		// background colour.
		g.fillGradient(x, y, width, height, true);
	}
}
