/*
 * Stand-in for GEF's PaletteToolbar (GEF 3.4 and later), which the GEF 3.2 on the classpath lacks:
 * a palette container whose tools are shown together as one group (the palette of GEF 3.2 draws it
 * as a group).
 */
package org.eclipse.gef.palette;

/**
 * A palette container holding a row of tools, such as the selection and zoom tools.
 */
public class PaletteToolbar extends PaletteGroup {

	/**
	 * Creates a toolbar with the given label.
	 */
	public PaletteToolbar(String label) {
		super(label);
	}
}
