/*
 * Label that, unless read-only, draws itself like a hyperlink following the button model of its
 * parent Clickable. It uses the selected-menu color while pressed, and the hyperlink color plus an
 * underline while hovered. Read-only labels paint as a plain label.
 */
package com.ibm.rdm.ui.forms.figures;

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

public class HyperlinkLabel extends Label
{
	@Override
	protected void paintFigure(Graphics g) {
		if(readOnly) {
			super.paintFigure(g);
			return;
		}
			
		// The parent must be a Clickable, as HyperlinkValue sets up, or the cast fails.
		ButtonModel model = ((Clickable) getParent()).getModel();
		boolean mouseOver = model.isMouseOver();
		if (model.isArmed())
			g.setForegroundColor(ColorConstants.menuForegroundSelected);
		else if (mouseOver)
			g.setForegroundColor(JFaceColors.getHyperlinkText(null));
		super.paintFigure(g);

		if (mouseOver && getText().length() > 0) {
			Point offset = getTextBounds().getLocation();
			Dimension d = getSubStringTextSize();
			FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
			
			// Font height minus leading, plus one, puts the underline just below the glyphs,
			// measured from the text's top, and the line spans the width of the visible substring.
			offset.y += fm.getHeight() - fm.getLeading() + 1;
			g.drawLine(offset, offset.getTranslated(d.width, 0));
		}
	}

	boolean readOnly;

	public HyperlinkLabel()
	{
		this(false);
	}

	public HyperlinkLabel(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public HyperlinkLabel(String s)
	{
		this(s, false);
	}

	public HyperlinkLabel(String s, boolean readOnly)
	{
		super(s);
		this.readOnly = readOnly;
	}
}
