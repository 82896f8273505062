/*
 * Loads skin descriptors from XML files under skins/ on the test class path. It checks nested
 * skins, their insets and tile kinds, the fallback of unknown states to the default skin, and how
 * colors written as comma-separated text are parsed.
 */
package com.ibm.rdm.ui.skins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class SkinDescriptorTest {

	private static SkinDescriptor skin(String name) {
		// A file missing from the class path gives a null URL here.
		URL url = SkinDescriptorTest.class.getClassLoader().getResource("skins/" + name);
		return new SkinDescriptor(url);
	}

	@Test
	void readsNestedSkinsWithTheirInsetsAndTiles() {
		SkinDescriptor section = skin("section.xml");
		SkinDescriptor header = section.getSkinDescriptor("header");
		// Insets are given in draw2d order: top, left, bottom, right.
		assertEquals(new Insets(3, 6, 3, 6), header.getInsets());
		assertTrue(header.getTileDescriptor(Tile.BACKGROUND) instanceof GradientTileDescriptor);
		assertTrue(header.getTileDescriptor(Tile.BOTTOM) instanceof ColorTileDescriptor);
		// A tile the skin does not define comes back as null.
		assertNull(header.getTileDescriptor(Tile.TOP));
		assertEquals(new Insets(4, 12, 6, 4), section.getSkinDescriptor("content").getInsets());

		SkinDescriptor page = skin("page.xml");
		assertTrue(page.getTileDescriptor(Tile.BACKGROUND) instanceof ColorTileDescriptor);
		assertEquals("viewport", page.getSkinDescriptor("viewport").getId());
	}

	@Test
	void unknownStateFallsBackToTheDefaultSkin() {
		SkinDescriptor button = skin("button.xml");
		// An unknown state such as "pressed" and a null state both return the very object returned
		// for "default".
		assertSame(button.getSkinDescriptor("default"), button.getSkinDescriptor("pressed"));
		assertSame(button.getSkinDescriptor("default"), button.getSkinDescriptor(null));
		// In section.xml, an unknown name gives null rather than a fallback.
		assertNull(skin("section.xml").getSkinDescriptor("missing"));
	}

	@Test
	void parsesCommaSeparatedColors() {
		// The three components must be separated by bare commas.
		assertEquals(new RGB(255, 128, 0), TileDescriptor.parseColor("255,128,0"));
		// A space after a comma makes parsing throw NumberFormatException.
		assertThrows(NumberFormatException.class, () -> TileDescriptor.parseColor("255, 128, 0"));
		// A single component with no comma throws StringIndexOutOfBoundsException.
		assertThrows(StringIndexOutOfBoundsException.class, () -> TileDescriptor.parseColor("255"));
	}
}
