package com.ibm.rdm.ui.gef.highlight;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

/**
 * This locator behaves in a similar fashion to
 * {@link org.eclipse.draw2d.MarginBorder} but on a
 * {@link org.eclipse.draw2d.Polygon}.
 *
 */
public class ShapePolygonFeedbackLocator implements Locator {

	protected IFigure reference;

	public ShapePolygonFeedbackLocator(IFigure reference) {
		assert reference != null;
		this.reference = reference;
	}

	public void relocate(IFigure target) {
		assert target instanceof Polygon;
		Polygon feedback = (Polygon)target;
		Insets insets = feedback.getInsets();
		// Work on a precise copy so translating and cropping never touch the reference figure's
		// own bounds.
		PrecisionRectangle bounds = new PrecisionRectangle(processBounds(reference));
		// change our bounds to be in the same coordinate system as the
		// feedback figure
		reference.translateToAbsolute(bounds);
		// The order matters: first go to absolute coordinates from the reference, then into the
		// feedback figure's coordinates.
		feedback.translateToRelative(bounds);
		// crop half the line width from each side
		int lineWidth = feedback.getLineWidth();
		// The right and bottom lose one extra pixel; with a line width of 3 the crop is 1, 1, 1 on
		// top, left and bottom and 2 on the right, leaving the outline inside the reference.
		Insets toCrop = new Insets(lineWidth / 2, lineWidth / 2, lineWidth / 2,
				lineWidth / 2 + 1);
		bounds.crop(toCrop);
		// expand the resulting bounds by the borders insets so that there is
		// some padding around the figure edges (if the user hasn't also
		// added a margin border to the feedback figure this will make the
		// feedback look like a margin border sitting on top of the figure).
		bounds.expand(insets);

		// The four corners go in clockwise order starting at top left, so the polygon outlines the
		// cropped rectangle.
		PointList pList = new PointList(4);
		pList.addPoint(bounds.getTopLeft());
		pList.addPoint(bounds.getTopRight());
		pList.addPoint(bounds.getBottomRight());
		pList.addPoint(bounds.getBottomLeft());

		feedback.setPoints(pList);
	}

	/**
	 * Handle bounds are used when the figure offers them, and the figure's insets are removed from
	 * them.
	 */
	protected Rectangle processBounds(IFigure fig) {
		Rectangle bounds = (fig instanceof HandleBounds) ? ((HandleBounds)fig)
				.getHandleBounds()
				: fig.getBounds();
		// A copy is taken because crop changes the rectangle in place and the figure's own bounds
		// must stay as they are.
		bounds = bounds.getCopy();
		return bounds.crop(fig.getInsets());
	}

}
