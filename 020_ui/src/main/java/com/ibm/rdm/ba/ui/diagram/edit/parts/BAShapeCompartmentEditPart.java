package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.ShapeCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.figures.ShapeCompartmentFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The edit part of a compartment holding the shapes of a container (pool, lane, system
 * boundary): its content pane lays out the shapes with the compartment's layout manager, when it
 * gives one.
 */
public abstract class BAShapeCompartmentEditPart extends ShapeCompartmentEditPart {

	public BAShapeCompartmentEditPart(View view) {
		super(view);
	}

	@Override
	protected IFigure createFigure() {
		// The cast requires the base figure to be a ShapeCompartmentFigure.
		ShapeCompartmentFigure figure = (ShapeCompartmentFigure) super.createFigure();
		LayoutManager layout = getLayoutManager();
		if (layout != null) {
			// Only the content pane, where the shapes go, takes the layout.
			figure.getContentPane().setLayoutManager(layout);
		}
		return figure;
	}

	/**
	 * The layout of the shapes in the compartment, or null to keep the free layout.
	 */
	protected LayoutManager getLayoutManager() {
		// Returning null keeps the free layout of the base figure.
		return null;
	}
}
