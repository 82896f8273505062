/*
 * Looks up the color used to highlight an element of a given Highlight type, from a fixed table
 * filled once when the class loads.
 */
package com.ibm.rdm.ui.gef.highlight;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

/**
 * A singleton which maps element types to highlight colors.
 *
 */
public class HighlightColors {

	public static final HighlightColors INSTANCE = new HighlightColors();

	private static final Map<Highlight, Color> HIGHLIGHT_COLORS = new HashMap<Highlight, Color>(
			3);
	static {
		HIGHLIGHT_COLORS.put(Highlight.COMMENT, ColorConstants.green);
		HIGHLIGHT_COLORS.put(Highlight.LINK, ColorConstants.green);
		HIGHLIGHT_COLORS.put(Highlight.REQUIREMENT, ColorConstants.green);
	}

	private HighlightColors() {

	}

	/**
	 * Returns null for any Highlight value without an entry; the three mapped types all give
	 * green.
	 */
	public Color getHighlightColor(Highlight highlight) {
		return HIGHLIGHT_COLORS.get(highlight);
	}
}
