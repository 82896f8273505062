package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.draw2d.text.FlowBox;
import com.ibm.rdm.draw2d.text.FlowFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Draws the number of an ordered list item, such as "3.", in front of its text; the indent depends
 * on the nesting level, as for bullets.
 */
public class NumberedBorder extends BulletBorder {

	/**
	 * Starts at 1, so an item shows "1." until setNumber is called.
	 */
	private int number = 1;

	public NumberedBorder(int nestingLevel) {
		super(nestingLevel);
	}

	/**
	 * Sets the number shown and repaints the item's figure when it changed.
	 */
	public void setNumber(int number, IFigure figure) {
		// An unchanged number is not repainted.
		if (this.number == number)
			return;
		this.number = number;
		figure.repaint();
	}

	public void paint(FlowFigure figure, Graphics graphics, Rectangle where, int sides, FlowBox flowBox) {
		String text = Integer.toString(number) + '.';
		Dimension size = FigureUtilities.getStringExtents(text, figure.getFont());
		Rectangle rect = getPaintRectangle(figure, IFigure.NO_INSETS);
		// The number ends 6 pixels before the indented text and sits on the text's baseline.
		int x = rect.x + nestingLevel * 40 - 6 - size.width;
		int ascent = FigureUtilities.getFontMetrics(figure.getFont()).getAscent()
				+ FigureUtilities.getFontMetrics(figure.getFont()).getLeading();
		graphics.setFont(figure.getFont());
		graphics.setForegroundColor(ColorConstants.black);
		// drawString takes the top of the text. Subtracting ascent plus leading from the baseline
		// gives that top.
		graphics.drawString(text, x, rect.y + getBaseline(figure) - ascent);
	}
}
