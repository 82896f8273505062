/*
 * Is the root content of a sketch viewer. It uses a white, opaque figure whose stack layout lets
 * its single child, the widget layer, fill the whole area.
 */
package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.model.widgets.UIDiagram;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The contents of a sketch viewer: a sketched screen, whose one child is the layer of its widgets.
 */
public class UIDiagramEditPart extends AbstractGraphicalEditPart {

	public UIDiagramEditPart(UIDiagram diagram) {
		setModel(diagram);
	}

	public UIDiagram getDiagram() {
		return (UIDiagram) getModel();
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
		// Returns a new UILayer on each call. UILayer equality compares the wrapped diagram, so
		// refreshChildren keeps the existing layer edit part instead of replacing it.
		return Collections.singletonList(new UILayer(getDiagram()));
	}
}
