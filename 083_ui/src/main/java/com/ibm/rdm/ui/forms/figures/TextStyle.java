/*
 * Draws text in black and measures it one pixel taller than the font extent.
 */
package com.ibm.rdm.ui.forms.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Font;

public class TextStyle {
	public void paint(String text, Point p, Graphics g) {
		g.setForegroundColor(ColorConstants.black);
		g.drawText(text, p);
	}

	public Dimension getTextExtents(String text, Font f) {
		// expand adds 1 to the height of the returned Dimension.
		return FigureUtilities.getTextExtents(text, f).expand(0, 1);
	}
}
