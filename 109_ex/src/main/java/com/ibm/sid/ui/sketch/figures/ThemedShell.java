/*
 * Draws a window: a fixed title bar above a white contents area whose children are placed by XY
 * constraints. layout splits the client area between the two. paintFigure fills the title strip
 * before the children are painted, so the title label appears over that color.
 */
package com.ibm.sid.ui.sketch.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A sketched window: a title bar above a contents area that holds the window's widgets at their
 * own places.
 */
public class ThemedShell extends Figure {

	/**
	 * Height of the title strip. Both layout and paintFigure use it, so the label and the painted
	 * band line up.
	 */
	private static final int TITLE_HEIGHT = 22;

	private final Label title = new Label();
	private final IFigure contents = new Figure();

	public ThemedShell() {
		setBorder(new LineBorder(ColorConstants.darkGray, 1));
		setOpaque(true);
		setBackgroundColor(ColorConstants.button);
		title.setLabelAlignment(PositionConstants.LEFT);
		title.setForegroundColor(ColorConstants.white);
		contents.setLayoutManager(new XYLayout());
		contents.setOpaque(true);
		contents.setBackgroundColor(ColorConstants.white);
		add(title);
		add(contents);
	}

	/**
	 * The area below the title bar; the window's widgets are its children.
	 */
	public IFigure getContents() {
		return contents;
	}

	public void setTitle(String text) {
		title.setText(text == null ? "" : text); //$NON-NLS-1$
	}

	public void layout() {
		Rectangle area = getClientArea();
		// The title is indented 4 pixels on the left, so its text does not touch the border.
		title.setBounds(new Rectangle(area.x + 4, area.y, area.width - 4, TITLE_HEIGHT));
		// Clamped at 0, so a window shorter than the title bar does not give the contents a
		// negative height.
		contents.setBounds(new Rectangle(area.x, area.y + TITLE_HEIGHT, area.width, Math.max(0, area.height - TITLE_HEIGHT)));
	}

	protected void paintFigure(Graphics graphics) {
		// super fills the opaque figure with the button color; the title color then covers the top
		// strip.
		super.paintFigure(graphics);
		Rectangle area = getClientArea();
		graphics.setBackgroundColor(ColorConstants.titleBackground);
		graphics.fillRectangle(area.x, area.y, area.width, TITLE_HEIGHT);
	}
}
