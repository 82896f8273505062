/*
 * Immutable pairing of an RGBColor with the name shown for it.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.richtext.model.RGBColor;

public class ColorEntry {

	public final RGBColor rgb;
	public final String name;

	public ColorEntry(int red, int green, int blue, String name) {
		this.rgb = new RGBColor(red, green, blue);
		this.name = name;
	}

}
