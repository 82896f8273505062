/*
 * Draws an open menu: its label at the top left and, below it, a bordered popup that stacks the
 * menu's items. Sizes and places are worked out by hand from the preferred sizes of the two parts.
 */
package com.ibm.sid.ui.sketch.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A sketched menu shown open: its label, and below it the popup that lists the menu's items.
 */
public class ThemedMenu extends Figure {

	private final Label label = new Label();
	private final IFigure popup = new Figure();

	public ThemedMenu() {
		label.setBorder(new MarginBorder(2, 6, 2, 6));
		popup.setLayoutManager(new ToolbarLayout(false));
		popup.setBorder(new LineBorder(ColorConstants.darkGray, 1));
		popup.setOpaque(true);
		popup.setBackgroundColor(ColorConstants.menuBackground);
		add(label);
		add(popup);
	}

	/**
	 * The open list of the menu's items.
	 */
	public IFigure getPopup() {
		return popup;
	}

	public void setText(String text) {
		label.setText(text == null ? "" : text); //$NON-NLS-1$
	}

	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension l = label.getPreferredSize();
		Dimension p = popup.getPreferredSize();
		// Example: a label of 40x20 and a popup of 90x60 give 90x80. The size hints are not used.
		return new Dimension(Math.max(l.width, p.width), l.height + p.height);
	}

	public void layout() {
		Rectangle area = getClientArea();
		Dimension l = label.getPreferredSize();
		// The label keeps its own preferred width and is not stretched across the client area.
		label.setBounds(new Rectangle(area.x, area.y, l.width, l.height));
		Dimension p = popup.getPreferredSize();
		// The popup is at least as wide as the client area, and wider if its items need it. It can
		// therefore overhang a narrow figure.
		popup.setBounds(new Rectangle(area.x, area.y + l.height, Math.max(p.width, area.width), p.height));
	}
}
