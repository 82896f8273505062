/*
 * Label meant to sit inside a Clickable. It paints its text light gray while the button is armed,
 * and in the platform hyperlink color with an underline while the mouse is over it.
 */
package com.ibm.rdm.ui.figures;

import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;

public class HyperlinkLabel extends Label
{
	public HyperlinkLabel()
	{
		super();
	}

	public HyperlinkLabel(String string)
	{
		super(string);
	}

	public HyperlinkLabel(String string, Image image)
	{
		super(string, image);
	}

	protected void paintFigure(Graphics g)
	{
		// The parent must be a Clickable, since its button model supplies the armed and hover
		// states.
		ButtonModel model = ((Clickable)getParent()).getModel();
		boolean mouseOver = model.isMouseOver();
		if (model.isArmed())
		{
			g.setForegroundColor(ColorConstants.lightGray);
		}
		else if (mouseOver)
		{
			g.setForegroundColor(JFaceColors
				.getHyperlinkText(null));
		}
		super.paintFigure(g);
		if (mouseOver && getText().length() > 0)
		{
			Point offset = getTextBounds().getLocation();
			Dimension d = getSubStringTextSize();

			FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
			// The underline sits one pixel below the glyphs, at the text top plus font height
			// minus leading, and spans the width of the drawn, possibly shortened, text.
			offset.y += fm.getHeight() - fm.getLeading() + 1;
			g.drawLine(offset, offset.getTranslated(d.width, 0));
		}
	}
}
