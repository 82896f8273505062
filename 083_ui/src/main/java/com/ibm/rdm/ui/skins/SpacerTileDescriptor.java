/*
 * Describes a spacer tile whose size is read from the "w" and "h" attributes and which paints
 * nothing, because the created tile overrides only getSize.
 */
package com.ibm.rdm.ui.skins;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Device;
import org.w3c.dom.Element;

public class SpacerTileDescriptor extends TileDescriptor {
	
	private final Dimension size;

	public SpacerTileDescriptor(Element node) {
		super(node);
		// A missing attribute gives 0, so a spacer without "w" or "h" has zero size.
		size = new Dimension(getInteger(node, "w", 0), getInteger(node, "h", 0)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public Tile createResource(Device device) {
		return new Tile(getId()) {
			@Override
			public Dimension getSize() {
				return size;
			}
		};
	}

	@Override
	public void destroyResource(Object previouslyCreatedObject) {
		// do nothing
	}

}
