/*
 * Extends the GEF alignment request so each figure can be aligned against its own target
 * rectangle. A map from figure bounds to alignment bounds is copied in, and
 * getTransformedRectangle switches the alignment rectangle per figure before delegating to the
 * standard alignment.
 */
package com.ibm.rdm.ba.ui.diagram.requests;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.requests.AlignmentRequest;

public class AlignmentDistributeRequest extends AlignmentRequest {

	private Map<Rectangle, Rectangle> figureRect2alignRect;

	public AlignmentDistributeRequest() {
		super();
	}

	/**
	 * @param type
	 */
	public AlignmentDistributeRequest(Object type) {
		super(type);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.requests.AlignmentRequest#getTransformedRectangle(org.eclipse.draw2d.geometry.Rectangle)
	 */
	@Override
	public Rectangle getTransformedRectangle(Rectangle rect) {
		if (figureRect2alignRect != null) {
			Rectangle alignRect = figureRect2alignRect.get(rect);
			// A figure with no entry in the map keeps its bounds unchanged.
			if (alignRect == null)
				return rect;

			setAlignmentRectangle(alignRect);
		}

		return super.getTransformedRectangle(rect);
	}

	public void setAlignmentRectangleMap(Map<Rectangle, Rectangle> figureRect2alignRect) {
		if (figureRect2alignRect != null) {
			// Copying means later changes to the caller's map do not affect this request; a null
			// argument leaves any earlier map in place.
			this.figureRect2alignRect = new HashMap<Rectangle, Rectangle>(figureRect2alignRect);
		}
	}

	public Map<Rectangle, Rectangle> getAlignmentRectangleMap() {
		return figureRect2alignRect != null ? Collections.unmodifiableMap(figureRect2alignRect) : null;
	}
}
