package com.ibm.rdm.ba.infra.ui.l10n;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Shares the colors of the diagrams: one color per RGB value (or RGB integer), made on first use
 * and kept for the life of the program.
 */
public final class DiagramColorRegistry {

	private static final DiagramColorRegistry INSTANCE = new DiagramColorRegistry();

	private final Map<RGB, Color> colors = new HashMap<RGB, Color>();

	private DiagramColorRegistry() {
	}

	public static DiagramColorRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * The color of the RGB value (null for null).
	 */
	public synchronized Color getColor(RGB rgb) {
		if (rgb == null) {
			return null;
		}
		Color color = colors.get(rgb);
		if (color == null) {
			// The color is made with no device and never disposed; it lives as long as the
			// registry.
			color = new Color(null, rgb);
			// The key is a fresh copy, because RGB fields are public and mutable. A caller
			// changing its own RGB later cannot corrupt the map key.
			colors.put(new RGB(rgb.red, rgb.green, rgb.blue), color);
		}
		return color;
	}

	/**
	 * The color of the RGB integer ({@code red | green << 8 | blue << 16}).
	 */
	public Color getColor(Integer rgb) {
		if (rgb == null) {
			return null;
		}
		int n = rgb.intValue();
		// The lowest byte is red: 0x0000FF gives pure red and 0xFF0000 gives pure blue.
		return getColor(new RGB(n & 0xFF, (n >> 8) & 0xFF, (n >> 16) & 0xFF));
	}
}
