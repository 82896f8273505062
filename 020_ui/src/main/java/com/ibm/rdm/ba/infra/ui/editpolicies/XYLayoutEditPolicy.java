/*
 * Turns moves, resizes and adds of child parts into commands that set the bounds of each child's
 * notation view, and gives each child its own primary drag policy. Creating children here yields
 * no command.
 */
package com.ibm.rdm.ba.infra.ui.editpolicies;

import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.commands.SetBoundsCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Places the children of its host by their bounds: moving or resizing a child (or adding one)
 * sets the bounds of its view.
 */
public class XYLayoutEditPolicy extends org.eclipse.gef.editpolicies.XYLayoutEditPolicy {

	@Override
	protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
		// Children that are not graphical edit parts, and constraints that are not rectangles, get
		// no command.
		if (!(child instanceof IGraphicalEditPart) || !(constraint instanceof Rectangle)) {
			return null;
		}
		View view = ((IGraphicalEditPart) child).getNotationView();
		Rectangle bounds = (Rectangle) constraint;
		return new ICommandProxy(new SetBoundsCommand(((IGraphicalEditPart) getHost()).getEditingDomain(), "Move", view, //$NON-NLS-1$
				bounds));
	}

	/**
	 * An added child is handled like a moved one: only the bounds of its view are set.
	 */
	@Override
	protected Command createAddCommand(EditPart child, Object constraint) {
		return createChangeConstraintCommand(child, constraint);
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}

	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) {
		// Graphical children supply their own drag policy; other children get the superclass
		// default.
		if (child instanceof IGraphicalEditPart) {
			return ((IGraphicalEditPart) child).getPrimaryDragEditPolicy();
		}
		return super.createChildEditPolicy(child);
	}
}
