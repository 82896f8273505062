/*
 * Reads start and end colours from a tile element and creates a GradientTile with two new device
 * Colors and a fixed 1x1 size.
 */
package com.ibm.rdm.ui.skins;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Node;

public class GradientTileDescriptor extends TileDescriptor {
	private static final String ATTR_START = "start"; //$NON-NLS-1$
	private static final String ATTR_END = "end"; //$NON-NLS-1$
	RGB start;
	RGB end;
	
	GradientTileDescriptor(Node node) {
		super(node);
		
		// Both colours are parsed from attribute text by the inherited parseColor.
		start = parseColor(getAttributeValue(node, ATTR_START));
		end = parseColor(getAttributeValue(node, ATTR_END));
	}

	@Override
	public Tile createResource(Device device) {
		return new GradientTile(getId(), new Color(device, start), new Color(device, end), 1, 1);
	}

	@Override
	public void destroyResource(Object previouslyCreatedObject) {

	}

	@Override
	public boolean equals(Object obj) {
		return false;
	}

	@Override
	public int hashCode() {
		// The hash combines both colours.
		return this.start.hashCode() ^ this.end.hashCode();
	}

}
