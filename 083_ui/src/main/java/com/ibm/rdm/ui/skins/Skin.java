/*
 * Holds the runtime form of a skin: tiles and nested state skins filled in by
 * SkinDescriptor.createResource through setTiles and setSkins. Lookups by id scan linearly and
 * return the first match, and insets and preferred size are read from the descriptor.
 */
package com.ibm.rdm.ui.skins;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Image;

public class Skin {

	Tile[] tiles;
	Skin[] skins;
	SkinDescriptor desc;

	public Skin(SkinDescriptor desc) {
		this.desc = desc;
	}

	public SkinnedBorder getBorder() {
		// The border's insets come from the descriptor's parsed insets element.
		SkinnedBorder result = new SkinnedBorder(this);
		result.setInsets(getInsets());
		return result;
	}

	String getId() {
		return desc.getId();
	}

	public Image getImage(String key) {
		// The key must name an ImageTile; a tile of another kind makes the cast throw, and an
		// unknown key returns null.
		ImageTile tile = (ImageTile) getTile(key);
		if (tile == null)
			return null;
		return tile.getImage();
	}
	
	public  Tile getTile(String key) {
		// The tiles must be set before lookup; with duplicate ids, the earliest tile wins.
		for (Tile tile : tiles) {
			if (tile.getId().equals(key))
				return tile;
		}
		return null;
	}

	public Skin getSkin(String key) {
		for (Skin skin : skins) {
			if (skin.getId().equals(key))
				return skin;
		}
		return null;
	}

	public Dimension getPreferredSize() {
		return desc.getPreferrredSize();
	}

	public Insets getInsets() {
		return desc.getInsets();
	}

	public void setTiles(Tile[] tiles) {
		this.tiles = tiles;
	}

	public void setSkins(Skin[] skins) {
		this.skins = skins;
	}
}
