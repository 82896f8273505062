package com.ibm.rdm.richtext.model;

/**
 * Instance class of the RGBColor data type: an immutable red, green, blue triple with components
 * from 0 to 255. Its string form is the CSS hex notation "#rrggbb" that the style attributes of
 * spans and table cells carry, e.g. "#ff8000" for (255, 128, 0).
 */
public class RGBColor {

	public final int red;

	public final int green;

	public final int blue;

	public RGBColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * Reads a CSS colour value as written in a style attribute: "#rrggbb" or "rgb(r, g, b)".
	 * Returns null for any other form, so an unreadable colour is dropped like any other
	 * unknown style token.
	 */
	public static RGBColor constructFromString(String value) {
		if (value == null)
			return null;
		String text = value.trim();
		try {
			// The "#" form is exactly seven characters: "#ff8000" reads as (255, 128, 0). Two hex
			// digits cannot exceed 255, so no range check is needed here. A three-digit form such
			// as "#f80" returns null.
			if (text.length() == 7 && text.charAt(0) == '#') {
				return new RGBColor(Integer.parseInt(text.substring(1, 3), 16),
						Integer.parseInt(text.substring(3, 5), 16),
						Integer.parseInt(text.substring(5, 7), 16));
			}
			if (text.startsWith("rgb(") && text.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
				String[] parts = text.substring(4, text.length() - 1).split(","); //$NON-NLS-1$
				if (parts.length == 3) {
					// Components in this form are taken as written, with no limit to 0..255.
					return new RGBColor(Integer.parseInt(parts[0].trim()),
							Integer.parseInt(parts[1].trim()),
							Integer.parseInt(parts[2].trim()));
				}
			}
		} catch (NumberFormatException e) {
			// falls through to null
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RGBColor))
			return false;
		RGBColor other = (RGBColor) obj;
		return red == other.red && green == other.green && blue == other.blue;
	}

	@Override
	public int hashCode() {
		// Packs the components into 24 bits: (255, 128, 0) gives 0xff8000. Colours within 0..255
		// never collide.
		return (red << 16) | (green << 8) | blue;
	}

	/**
	 * Returns "#rrggbb" with two lower-case hex digits per component.
	 */
	@Override
	public String toString() {
		// %02x pads, so (0, 10, 255) gives "#000aff".
		return String.format("#%02x%02x%02x", red, green, blue); //$NON-NLS-1$
	}
}
