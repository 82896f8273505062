/*
 * Paints one rectangular region of an image into a target area. The region's origin and size are
 * captured from the rectangle at construction.
 */
package com.ibm.rdm.ui.skins;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

public class ImageTile extends Tile {
	private final Image image;
	private Point offset;
	private Dimension size;
	
	public ImageTile(String id, Image image, Rectangle r) {
		super(id);
		this.image = image;
		offset = new Point(r.x, r.y);
		size = new Dimension(r.width,r.height);
	}

	public Image getImage() {
		return image;
	}
	
	@Override
	public Dimension getSize() {
		return size;
	}

	@Override
	public void paint(Graphics g, int x, int y, int width, int height) {
		// The source region is stretched to the destination. For example, a region of (10,0,4,20)
		// painted into a 100x20 area spreads 4 source pixels across 100.
		g.drawImage(image, offset.x, offset.y, size.width, size.height,
				x, y, width, height);
	}
}
