package com.ibm.rdm.ui.presentations.figures;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * 
 * Like a GradientBackground, but can be painted in different color areas
 * 
 * @see org.eclipse.draw2d.IBackground
 */

public class ComplexGradientBackground extends AbstractBackground {

	/* Colors list for the gradient painting
	 * the length of this array must be gradientIntervals.length + 1
	 * interval A : gradient[0] <-> gradient[1]
	 * interval B : gradient[1] <-> gradient[2]
	 */
	private Color[] gradient;
	/**
	 * Pixel length of each band, one per adjacent colour pair.
	 */
	private int[]   gradientIntervals;
	
	private boolean vertical;

	private int insets;

	/**
	 * Constructs a background object with given gradient and insets.
	 * 
	 * @param gradient
	 *            the gradient
	 * @param insets
	 *            the insets
	 */
	public ComplexGradientBackground(Color[] gradient,int[] gradientIntervals,	boolean vertical, int insets) {
		super();
		this.gradient = gradient;
		this.gradientIntervals = gradientIntervals;
		this.vertical = vertical;
		this.insets = insets;
		// Runs after the fields are set, so a mismatched pair fails construction here rather than
		// with an index error during painting.
		Assert.isTrue(gradient.length - 1 == gradientIntervals.length);
	}

	/**
	 * @see org.eclipse.draw2d.IBackground#getInsets(IFigure)
	 */
	public Insets getInsets(IFigure figure) {
		// The same inset value is applied on all four sides.
		return new Insets(insets);
	}

	/**
	 * @see org.eclipse.draw2d.IBackground#paintBackground(IFigure,Graphics,Insets)
	 */
	public void paintBackground(IFigure figure, Graphics g, Insets insets) {
		Rectangle paintRectangle = getPaintRectangle(figure, insets);
		// A single colour has no pair to blend, so nothing is painted.
		if (gradient.length < 2) {
			return;
		}

		// Bands are painted end to end from the rectangle's origin; with intervals {10, 20} and
		// vertical, the first fills y..y+10 and the second y+10..y+30. Intervals are not scaled to
		// the figure, so any area past their sum stays unpainted.
		for (int i = 1; i < gradient.length; i++) {
			g.setForegroundColor(gradient[i - 1]);
			g.setBackgroundColor(gradient[i]);
			if (vertical){
				paintRectangle.height = gradientIntervals[i-1]; // size of the interval
			} else {
				paintRectangle.width  = gradientIntervals[i-1]; // size of the interval
			}
			g.fillGradient(paintRectangle, vertical);// paint the color interval
			if (vertical){
				paintRectangle.y = paintRectangle.y + gradientIntervals[i-1];   // add offset for the next interval 
			} else {
				paintRectangle.x = paintRectangle.x + gradientIntervals[i-1];   // add offset for the next interval
			}
		}
	}
}
