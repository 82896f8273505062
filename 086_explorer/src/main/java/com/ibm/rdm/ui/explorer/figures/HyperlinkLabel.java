/*
 * A label that paints like a hyperlink by reading its parent's button state. It turns light grey
 * while pressed, takes the hyperlink colour on hover, and is underlined while hovered.
 */
package com.ibm.rdm.ui.explorer.figures;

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

public class HyperlinkLabel extends Label {

	public HyperlinkLabel() {
		super();
	}

	public HyperlinkLabel(String string) {
		super(string);
	}

	public HyperlinkLabel(String string, Image image) {
		super(string, image);
	}

	protected void paintFigure(Graphics g) {
		// The parent must be a Clickable; any other parent makes this cast fail.
		ButtonModel model = ((Clickable)getParent()).getModel();
		boolean active = model.isMouseOver();
		// Armed wins over hover for the colour, but the underline depends only on hover.
		if (model.isArmed()) {
			g.setForegroundColor(ColorConstants.lightGray);
		} else if (active) {
			g.setForegroundColor(JFaceColors.getHyperlinkText(null));
		}
		super.paintFigure(g);

		if (active && getText().length() > 0) {
			Point offset = getTextBounds().getLocation();
			Dimension d = getSubStringTextSize();
			FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
			// Places the line just under the glyphs: line height minus leading, plus one pixel.
			// For example, height 15 and leading 2 put it 14 pixels below the text top.
			offset.y += fm.getHeight() - fm.getLeading() + 1;

			// The width comes from the displayed text, which may be shortened, so the underline
			// matches what is drawn.
			g.drawLine(offset, offset.getTranslated(d.width, 0));
		}
	}
}
