/*
 * Shades a compartment light gray while parts are dragged over it. It saves the compartment's
 * background color and opacity first and restores them when the feedback is erased.
 */
package com.ibm.rdm.ba.infra.ui.editpolicies;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.Request;
import org.eclipse.swt.graphics.Color;

/**
 * The drop policy of a shape compartment: it highlights the compartment while parts are dragged
 * over it.
 */
public class ShapeCompartmentDropEditPolicy extends DragDropEditPolicy {

	private Color savedBackground;

	private boolean savedOpaque;

	private boolean highlighted;

	@Override
	public void showTargetFeedback(Request request) {
		// The highlighted flag makes repeated feedback calls during one drag keep the first saved
		// colors instead of saving the gray.
		if (understandsRequest(request) && !highlighted) {
			IFigure figure = getHostFigure();
			savedBackground = figure.getBackgroundColor();
			savedOpaque = figure.isOpaque();
			figure.setBackgroundColor(ColorConstants.lightGray);
			figure.setOpaque(true);
			highlighted = true;
		}
	}

	@Override
	public void eraseTargetFeedback(Request request) {
		if (highlighted) {
			IFigure figure = getHostFigure();
			figure.setBackgroundColor(savedBackground);
			figure.setOpaque(savedOpaque);
			highlighted = false;
		}
	}
}
