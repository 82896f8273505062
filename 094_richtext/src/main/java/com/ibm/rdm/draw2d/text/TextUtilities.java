package com.ibm.rdm.draw2d.text;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Font;

/**
 * Measures text the way the flow figures lay it out.
 */
public class TextUtilities {

	/**
	 * The shared instance.
	 */
	public static final TextUtilities INSTANCE = new TextUtilities();

	/**
	 * Returns the size of the given text drawn in the given font; line breaks in the text make it
	 * taller.
	 */
	public Dimension getTextExtents(String s, Font f) {
		// Delegates to draw2d's FigureUtilities, so text is measured the way draw2d measures it
		// for the same font.
		return FigureUtilities.getTextExtents(s, f);
	}
}
