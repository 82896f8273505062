package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.editpolicies.CreationEditPolicy;
import com.ibm.rdm.ba.infra.ui.editpolicies.DragDropEditPolicy;
import com.ibm.rdm.ba.infra.ui.editpolicies.XYLayoutEditPolicy;
import com.ibm.rdm.ba.infra.ui.figures.FreeFormLayoutEx;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Viewport;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * The edit part of a diagram: the contents of the viewer, holding the shapes placed freely.
 */
public class DiagramEditPart extends GraphicalEditPart {

	public DiagramEditPart(EObject diagram) {
		super(diagram);
	}

	public Diagram getDiagramView() {
		return (Diagram) getModel();
	}

	@Override
	protected IFigure createFigure() {
		FreeformLayer layer = new FreeformLayer();
		// A freeform layer lets shapes sit at any coordinate, including negative ones; the border
		// keeps a margin of 5 around the contents.
		layer.setLayoutManager(new FreeFormLayoutEx());
		layer.setBorder(new MarginBorder(5));
		return layer;
	}

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy());
		// These two policies are under their own role names, so subclasses can replace or remove
		// them by those names.
		installEditPolicy("CreationPolicy", new CreationEditPolicy()); //$NON-NLS-1$
		installEditPolicy("DragDropPolicy", new DragDropEditPolicy()); //$NON-NLS-1$
	}

	/**
	 * The viewport of the viewer showing the diagram, or null.
	 */
	public Viewport getViewport() {
		RootEditPart root = getRoot();
		// Null when the root is not graphical or its figure is not a viewport.
		if (root instanceof org.eclipse.gef.GraphicalEditPart) {
			IFigure figure = ((org.eclipse.gef.GraphicalEditPart) root).getFigure();
			if (figure instanceof Viewport) {
				return (Viewport) figure;
			}
		}
		return null;
	}

	/**
	 * The diagram's figures are not selectable as one.
	 */
	@Override
	public boolean isSelectable() {
		return false;
	}
}
