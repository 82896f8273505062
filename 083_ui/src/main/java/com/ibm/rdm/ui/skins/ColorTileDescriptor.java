/*
 * Describes a solid-colour tile from an rgb attribute and optional w and h values, and creates a
 * ColorTile with a new SWT Color on the given device.
 */
package com.ibm.rdm.ui.skins;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Element;

public class ColorTileDescriptor extends TileDescriptor {
	private static final String ATTR_COLOR = "rgb"; //$NON-NLS-1$
	private RGB color;
	private int w;
	private int h;

	/**
	 * With this constructor, w and h keep their default 0, so tiles built from it report a 0x0
	 * size.
	 */
	public ColorTileDescriptor(RGB rgb) {
		color = rgb;
	}

	ColorTileDescriptor(Element node) {
		super(node);

		color = parseColor(getAttributeValue(node, ATTR_COLOR));
		// A missing w or h falls back to 1.
		w = getInteger(node, "w", 1); //$NON-NLS-1$
		h = getInteger(node, "h", 1); //$NON-NLS-1$
	}

	@Override
	public Tile createResource(Device device) {
		// Each call allocates a new Color for the device.
		return new ColorTile(getId(), new Color(device, color), new Dimension(w, h));
	}

	@Override
	public void destroyResource(Object previouslyCreatedObject) {
		
	}

	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof ColorTileDescriptor) )
			return false;
		
		ColorTileDescriptor other = (ColorTileDescriptor)obj;
		// Equality compares only the colour and the size; the tile id is ignored.
		if (other.color.equals(this.color) && other.w == this.w && other.h == this.h )
			return true;
		
		return false;
	}

	@Override
	public int hashCode() {
		return this.color.hashCode() ^ this.w  ^ this.h;
	}

}
