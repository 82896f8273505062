/*
 * Background for header figures that tiles the properties header image over the painted area, with
 * fixed 4 pixel insets on every side.
 */
package com.ibm.rdm.ui.forms.figures;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;

public class HeaderBackground extends AbstractBackground
{
	private static final Insets INSETS = new Insets(4);
	private static final Image BACKGROUND = Icons.PROPERTIES_HEADER.createImage();

	public Insets getInsets(IFigure figure)
	{
		return INSETS;
	}

	public void paintBackground(IFigure figure, Graphics g, Insets insets)
	{
		Rectangle rect = getPaintRectangle(figure, insets);
		// A new pattern is made for each paint and disposed in finally, after the graphics state
		// is restored, so it is released even if filling fails.
		Pattern pattern = new Pattern(null, BACKGROUND);
		g.pushState();
		try
		{
			g.setBackgroundPattern(pattern);
			g.fillRectangle(rect);
		}
		finally
		{
			g.popState();
			pattern.dispose();
		}
	}
}
