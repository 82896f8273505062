/*
 * Named, described group of color entries tied to one style id. Subclasses fill the list returned
 * by getEntries, which is the live list rather than a copy.
 */
package com.ibm.rdm.ui.gef.actions;

import java.util.ArrayList;
import java.util.List;

public abstract class ColorPalette {

	private List<ColorEntry> entries = new ArrayList<ColorEntry>();
	protected ColorPalette(String name, String description, String styleId) {
		this.name = name;
		this.styleId = styleId;
		this.description = description;
	}
	private String name;
	private String description;
	private String styleId;
	
	public String getDescription() {
		return description;
	}
	public List<ColorEntry> getEntries() {
		return entries;
	}
	public String getName() {
		return name;
	}
	public String getStyleId() {
		return styleId;
	}
}
