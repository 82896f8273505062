/*
 * Top edit part of a screen flow: an opaque white figure whose StackLayout stretches its one
 * child, the activities layer, over the full area.
 */
package com.ibm.sid.ui.screenflow.editparts;

import com.ibm.sid.model.flow.FlowDiagram;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The contents of a screen flow viewer, whose one child is the layer of the activities.
 */
public class FlowDiagramEditPart extends AbstractGraphicalEditPart {

	public FlowDiagramEditPart(FlowDiagram diagram) {
		setModel(diagram);
	}

	protected IFigure createFigure() {
		Figure figure = new Figure();
		figure.setLayoutManager(new StackLayout());
		figure.setOpaque(true);
		figure.setBackgroundColor(ColorConstants.white);
		return figure;
	}

	protected void createEditPolicies() {
	}

	protected List getModelChildren() {
		// A new ActivitiesLayer is made on each call. Because its equals compares the diagram,
		// refreshChildren still matches it to the existing child part instead of replacing that
		// part.
		return Collections.singletonList(new ActivitiesLayer((FlowDiagram) getModel()));
	}
}
