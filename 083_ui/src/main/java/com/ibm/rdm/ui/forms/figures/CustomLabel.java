package com.ibm.rdm.ui.forms.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;

/**
 * Figure that draws its text centered with a TextStyle and caches both its text size and its
 * preferred size.
 */
public class CustomLabel extends Figure {

	private String text = ""; //$NON-NLS-1$

	private Dimension labelSize;

	private TextStyle textStyle = new TextStyle();

	private Point labelOffset;

	/**
	 * Provides the preferred size required to fit the label and its Border insets.
	 * 
	 * @param wHint
	 *            width hint
	 * @param hHint
	 *            height hint
	 * @return the preferred size
	 */

	public Dimension getPreferredSize(int wHint, int hHint) {
		// The cached size ignores the hints, and only setText clears it.
		if (prefSize != null) {
			return prefSize;
		}

		if (getBorder() != null) {
			Insets insets = getBorder().getInsets(this);
			prefSize = getLabelSize().getExpanded(insets.getWidth(),
					insets.getHeight());
		} else {
			prefSize = getLabelSize();
		}

		return prefSize;
	}

	private Dimension getLabelSize() {
		if (labelSize == null) {
			// The size is measured once and reused until the text changes.
			labelSize = textStyle.getTextExtents(text, getFont());
		}
		return labelSize;
	}

	/**
	 * Returns the text for this Label.
	 * 
	 * @return the text string
	 */
	public String getText() {
		return text;
	}

	public void invalidate() {
		super.invalidate();
		// The centering offset is cleared here and worked out again in validate.
		labelOffset = null;
	}

	/**
	 * Paints the text centered in the figure using the text style.
	 * 
	 * @param graphics
	 *            The Graphics object used for painting
	 */
	protected void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);
		Point where = getLocation();
		where.translate(labelOffset);
		textStyle.paint(text, where, graphics);
	}

	/**
	 * Sets the text for this Label and clears the cached sizes.
	 * 
	 * @param s
	 *            The Label's new text String
	 */
	public void setText(String s) {
		text = s;
		labelSize = null;
		prefSize = null;
		revalidate();
		repaint();
	}

	public void validate() {
		// Half of the spare room goes on each side. A 100x20 figure with a 60x12 label gives an
		// offset of (20, 4).
		Dimension space = getSize().getDifference(getLabelSize());
		labelOffset = new Point(space.width / 2, space.height / 2);
		super.validate();
	}
}
