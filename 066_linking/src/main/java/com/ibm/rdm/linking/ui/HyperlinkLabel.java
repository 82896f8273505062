/*
 * Draw2d label that paints like a hyperlink, taking its state from the parent Clickable's button
 * model. It turns light gray when armed, blue when the mouse is over it, and is underlined while
 * hovered.
 */
package com.ibm.rdm.linking.ui;

import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;

/**
 * Label that renders itself as a hyperlink.
 *
 */
public class HyperlinkLabel extends Label {
	
	/** Default constructor. */
	public HyperlinkLabel() {
	}

	/** Constructor.
	 * @param s label text */
	public HyperlinkLabel(String s) {
		super(s);
	}

	/** Constructor.
	 * @param text label text
	 * @param image labels image 
	 */
	public HyperlinkLabel(String text, Image image) {
		super(text, image);
	}

	protected void paintFigure(Graphics g) {
		// The label must sit inside a Clickable; any other parent causes a ClassCastException.
		ButtonModel model = ((Clickable)getParent()).getModel();
		boolean mouseOver = model.isMouseOver();
		if (model.isArmed()) {
			g.setForegroundColor(ColorConstants.lightGray);
		}
		else if (mouseOver) {
			g.setForegroundColor(ColorConstants.blue);
		}
		super.paintFigure(g);
		// Empty text gets no underline.
		if (mouseOver && getText().length() > 0) {
			Point offset = getTextBounds().getLocation();
			Dimension d = getSubStringTextSize();
			FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
			// Puts the line just below the text; for example, a font height of 15 with leading 2
			// draws it 14 pixels below the top of the text bounds.
			offset.y += fm.getHeight() - fm.getLeading() + 1;
			g.drawLine(offset, offset.getTranslated(d.width, 0));
		}
	}
}
