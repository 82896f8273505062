/*
 * Base for shape parts. The figure comes from the abstract createNodeFigure. Its bounds come from
 * the node's Location and Size constraint and are passed to the parent as a Rectangle constraint,
 * both on refreshVisuals and on notifications about location or size. Only visible edges become
 * source or target connections, and all four anchor methods return the figure's anchor for the
 * same terminal argument. Component and drag-drop policies are installed here, and a resizable
 * shape policy is supplied when no primary drag policy is installed.
 */
package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.editpolicies.ComponentEditPolicy;
import com.ibm.rdm.ba.infra.ui.editpolicies.DragDropEditPolicy;
import com.ibm.rdm.ba.infra.ui.editpolicies.ResizableShapeEditPolicy;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.LayoutConstraint;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.Size;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The edit part of a shape: a node view placed by its bounds, which connections can start and end
 * at.
 */
public abstract class ShapeNodeEditPart extends TopGraphicEditPart implements NodeEditPart, IPrimaryEditPart {

	public ShapeNodeEditPart(EObject model) {
		super(model);
	}

	@Override
	protected IFigure createFigure() {
		// Every subclass's figure is a NodeFigure, which getNodeFigure relies on when it casts.
		return createNodeFigure();
	}

	/**
	 * Makes the figure of the shape.
	 */
	protected abstract NodeFigure createNodeFigure();

	public NodeFigure getNodeFigure() {
		return (NodeFigure) getFigure();
	}

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy());
		installEditPolicy("DragDropPolicy", new DragDropEditPolicy()); //$NON-NLS-1$
	}

	@Override
	public EditPolicy getPrimaryDragEditPolicy() {
		// When no primary drag policy is installed, a new ResizableShapeEditPolicy is returned on
		// each call without being installed.
		EditPolicy policy = getEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE);
		return policy != null ? policy : new ResizableShapeEditPolicy();
	}

	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
		// Every connection and request gets the same anchor, whatever the connection or request.
		return getNodeFigure().getConnectionAnchor(""); //$NON-NLS-1$
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return getNodeFigure().getConnectionAnchor(""); //$NON-NLS-1$
	}

	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
		return getNodeFigure().getConnectionAnchor(""); //$NON-NLS-1$
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return getNodeFigure().getConnectionAnchor(""); //$NON-NLS-1$
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected List getModelSourceConnections() {
		View view = getNotationView();
		List result = new ArrayList();
		// A null view gives an empty list, so there are no connection parts.
		if (view != null) {
			for (Object edge : view.getSourceEdges()) {
				// Hidden edges are left out, so no connection parts are created for them.
				if (((Edge) edge).isVisible()) {
					result.add(edge);
				}
			}
		}
		return result;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected List getModelTargetConnections() {
		View view = getNotationView();
		List result = new ArrayList();
		if (view != null) {
			for (Object edge : view.getTargetEdges()) {
				if (((Edge) edge).isVisible()) {
					result.add(edge);
				}
			}
		}
		return result;
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshBounds();
	}

	/**
	 * Places the figure by the bounds of the view's layout constraint (-1 for the preferred size).
	 */
	protected void refreshBounds() {
		View view = getNotationView();
		// Only Node views under a graphical parent are placed; anything else keeps its current
		// constraint.
		if (!(view instanceof Node) || !(getParent() instanceof GraphicalEditPart)) {
			return;
		}
		LayoutConstraint constraint = ((Node) view).getLayoutConstraint();
		int x = 0;
		int y = 0;
		// A width or height of -1 asks the parent's XY layout for the figure's preferred size;
		// this is kept when the constraint has no Size.
		int width = -1;
		int height = -1;
		if (constraint instanceof Location) {
			x = ((Location) constraint).getX();
			y = ((Location) constraint).getY();
		}
		// A notation Bounds is both a Location and a Size, so both branches apply. For example,
		// x=10, y=20 with an unset size gives Rectangle(10,20,-1,-1).
		if (constraint instanceof Size) {
			width = ((Size) constraint).getWidth();
			height = ((Size) constraint).getHeight();
		}
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), new Rectangle(x, y, width, height));
	}

	@Override
	protected void handleNotificationEvent(Notification notification) {
		Object feature = notification.getFeature();
		// Changes to the four bounds features only refresh the bounds and are not passed to the
		// superclass.
		if (feature == NotationPackage.Literals.LOCATION__X || feature == NotationPackage.Literals.LOCATION__Y
				|| feature == NotationPackage.Literals.SIZE__WIDTH || feature == NotationPackage.Literals.SIZE__HEIGHT) {
			refreshBounds();
		} else {
			super.handleNotificationEvent(notification);
		}
	}
}
