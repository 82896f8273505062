package com.ibm.rdm.ba.infra.ui.figures;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Figure helpers of the diagrams: besides draw2d's text and color helpers, conversions between
 * colors and the RGB integers ({@code red | green << 8 | blue << 16}) the notation styles store.
 */
public class FigureUtilities extends org.eclipse.draw2d.FigureUtilities {

	private static final Map<Integer, Color> COLORS = new HashMap<Integer, Color>();

	/**
	 * The RGB integer of the color.
	 */
	public static Integer colorToInteger(Color color) {
		return RGBToInteger(color.getRGB());
	}

	/**
	 * The RGB integer of the RGB value.
	 */
	public static Integer RGBToInteger(RGB rgb) {
		// Red goes in the low byte and blue in the high one. For example, RGB(255, 128, 0) gives
		// 0x0080FF, which is 33023.
		return Integer.valueOf((rgb.blue << 16) | (rgb.green << 8) | rgb.red);
	}

	/**
	 * The RGB value of the RGB integer.
	 */
	public static RGB integerToRGB(Integer color) {
		int n = color.intValue();
		// The inverse of RGBToInteger; bits above the low 24 are ignored.
		return new RGB(n & 0xFF, (n >> 8) & 0xFF, (n >> 16) & 0xFF);
	}

	/**
	 * A shared color for the RGB integer (the colors are kept for the life of the program).
	 */
	public static synchronized Color integerToColor(Integer color) {
		// Synchronized, so every caller gets one Color per integer. The colors are never disposed,
		// and a null integer throws in integerToRGB.
		Color result = COLORS.get(color);
		if (result == null) {
			result = new Color(null, integerToRGB(color));
			COLORS.put(color, result);
		}
		return result;
	}
}
