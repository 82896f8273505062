package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.editpolicies.CreationEditPolicy;
import com.ibm.rdm.ba.infra.ui.editpolicies.DragDropEditPolicy;
import com.ibm.rdm.ba.infra.ui.editpolicies.XYLayoutEditPolicy;
import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.infra.ui.figures.ShapeCompartmentFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPolicy;

/**
 * The edit part of a compartment holding shapes, placed freely by their bounds.
 */
public abstract class ShapeCompartmentEditPart extends CompartmentEditPart {

	public ShapeCompartmentEditPart(EObject model) {
		super(model);
	}

	@Override
	protected IFigure createFigure() {
		return new ShapeCompartmentFigure(getCompartmentName());
	}

	public ShapeCompartmentFigure getCompartmentFigure() {
		return (ShapeCompartmentFigure) getFigure();
	}

	@Override
	public IFigure getContentPane() {
		// Child shape figures go into the compartment figure's content pane, not directly into the
		// compartment figure.
		return getCompartmentFigure().getContentPane();
	}

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		// The XY layout places child shapes by their bounds. Creation and drag-drop are installed
		// under their own string keys.
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy());
		installEditPolicy("CreationPolicy", new CreationEditPolicy()); //$NON-NLS-1$
		installEditPolicy("DragDropPolicy", new DragDropEditPolicy()); //$NON-NLS-1$
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		// Every refresh resets the ratio to 1.0, so any other ratio set in the parent is
		// overwritten on the next refresh.
		setRatio(Double.valueOf(1.0));
	}

	/**
	 * Gives the compartment the ratio of the space of its shape (when the shape lays out its
	 * compartments by ratio).
	 */
	protected void setRatio(Double ratio) {
		IFigure parent = getFigure().getParent();
		// Nothing is set before the figure has a parent, or when the parent's layout does not take
		// ratios.
		if (parent != null && parent.getLayoutManager() instanceof ConstrainedToolbarLayout) {
			parent.setConstraint(getFigure(), ratio);
		}
	}
}
