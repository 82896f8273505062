/*
 * Draws an open drop-down list: a white field across the top and, below it, a bordered popup whose
 * children stack vertically. getPreferredSize and layout work out the sizes and places of the two
 * parts by hand. paintClientArea then draws the field's outline and a down-pointing arrow on top
 * of the children.
 */
package com.ibm.sid.ui.sketch.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A sketched drop-down list shown open: the field with its arrow, and below it the popup with the
 * list's items.
 */
public class ThemedCombo extends Figure {

	/**
	 * Width kept free at the right of the field for the arrow. Both the field's right margin and
	 * the arrow's x position use it.
	 */
	private static final int ARROW = 16;

	private final Label field = new Label();
	private final IFigure popup = new Figure();

	public ThemedCombo() {
		field.setLabelAlignment(PositionConstants.LEFT);
		// A right margin of ARROW + 2 = 18 pixels keeps the text clear of the arrow.
		field.setBorder(new MarginBorder(2, 4, 2, ARROW + 2));
		field.setOpaque(true);
		field.setBackgroundColor(ColorConstants.white);
		popup.setLayoutManager(new ToolbarLayout(false));
		popup.setBorder(new LineBorder(ColorConstants.darkGray, 1));
		popup.setOpaque(true);
		popup.setBackgroundColor(ColorConstants.white);
		add(field);
		add(popup);
	}

	/**
	 * The open list of the items.
	 */
	public IFigure getPopup() {
		return popup;
	}

	public void setText(String text) {
		field.setText(text == null ? "" : text); //$NON-NLS-1$
	}

	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension f = field.getPreferredSize();
		Dimension p = popup.getPreferredSize();
		// Takes the width of the wider part and the height of both parts stacked. Example: a field
		// of 80x20 and a popup of 60x50 give 80x70. The size hints are ignored.
		return new Dimension(Math.max(f.width, p.width), f.height + p.height);
	}

	public void layout() {
		Rectangle area = getClientArea();
		int height = field.getPreferredSize().height;
		field.setBounds(new Rectangle(area.x, area.y, area.width, height));
		// The popup starts just below the field, at its preferred height, and takes the full
		// client width.
		popup.setBounds(new Rectangle(area.x, area.y + height, area.width, popup.getPreferredSize().height));
	}

	protected void paintClientArea(Graphics graphics) {
		// super paints the children first, so the outline and the arrow drawn below end up on top
		// of the field.
		super.paintClientArea(graphics);
		Rectangle f = field.getBounds();
		graphics.setForegroundColor(ColorConstants.darkGray);
		// Width and height minus 1 keep the 1-pixel outline inside the field's bounds.
		graphics.drawRectangle(f.x, f.y, f.width - 1, f.height - 1);
		PointList arrow = new PointList();
		// Example: a field at x 0 with width 100 and height 20 gives x 87 and y 8. The points are
		// then (87,8), (95,8) and (91,12), an 8-pixel-wide triangle pointing down.
		int x = f.right() - ARROW + 3, y = f.y + f.height / 2 - 2;
		arrow.addPoint(x, y);
		arrow.addPoint(x + 8, y);
		arrow.addPoint(x + 4, y + 4);
		graphics.setBackgroundColor(ColorConstants.darkGray);
		graphics.fillPolygon(arrow);
	}
}
