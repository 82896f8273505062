/*
 * Green-tinted highlight polygon, inset 6 pixels, that records which highlight kinds are on.
 * updateHighlight switches each kind on or off from the request's count, and numEnabled counts the
 * kinds currently on.
 */
package com.ibm.rdm.ui.gef.highlight;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;

public class HighlightFigure extends AlphaBlendedFeedbackFigure {

	protected int numEnabled = 0;
	protected Map<Highlight, Boolean> enabledState = new HashMap<Highlight, Boolean>(3);
	
	public HighlightFigure(IFigure referenceFigure) {
		super(referenceFigure);
		
		setForegroundColor(ColorConstants.green);
		setBackgroundColor(ColorConstants.lightGreen);

		setInsets(new Insets(6));
	}
	
	public void updateHighlight(HighlightRequest request) {
		for (Highlight highlight : Highlight.values()) {
			int count = request.getHighlightInfo(highlight);
			if (count > 0) {
				enableHighlight(highlight);
			} else {
				disableHighlight(highlight);
			}
		}
		repaint();
	}
	
	public void enableHighlight(Highlight highlight) {
		Boolean previous = enabledState.put(highlight, Boolean.TRUE);
		// == works here because put only ever stores Boolean.TRUE or Boolean.FALSE. Only a change
		// from unset or off to on is counted, so enabling COMMENT twice leaves numEnabled at 1.
		if (previous == null || previous == Boolean.FALSE) {
			numEnabled++;
		}
	}
	
	public void disableHighlight(Highlight highlight) {
		Boolean previous = enabledState.put(highlight, Boolean.FALSE);
		// Only a kind that was on lowers the count, so disabling an unset or already-off kind
		// leaves numEnabled unchanged and never below zero.
		if (previous == Boolean.TRUE) {
			numEnabled--;
		}
	}
	
}
