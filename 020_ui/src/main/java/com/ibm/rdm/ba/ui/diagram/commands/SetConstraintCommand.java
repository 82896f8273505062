/*
 * Writes a draw2d location or rectangle into the layout constraint of a notation node inside an
 * EMF operation. The target view is either given directly or, when the command is built from a
 * create request, read at execution time from the request's extended data where CreateViewCommand
 * stored it, so that command must have executed first.
 */
package com.ibm.rdm.ba.ui.diagram.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;

public class SetConstraintCommand extends AbstractEMFOperation {

	protected Object constraint;
	protected View view;
	/**
	 * When set, the request wins: doExecute overwrites the view field with the view stored in the
	 * request.
	 */
	protected CreateRequest request;

	public SetConstraintCommand(TransactionalEditingDomainImpl domain, View view, Object constraint) {
		super(domain, "Set Constraint"); //$NON-NLS-1$
		this.view = view;
		this.constraint = constraint;
	}

	public SetConstraintCommand(TransactionalEditingDomainImpl domain, CreateRequest request, Object constraint) {
		super(domain, "Set Constraint"); //$NON-NLS-1$
		this.request = request;
		this.constraint = constraint;
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		
		if (request != null){
			// take the view stored in the request by CreateViewCommand
			view = (View) ((request.getExtendedData().get(CreateViewCommand.DATA_NEW_VIEW))); 
		}
		
		// Views that are not Nodes, a null view, and nodes without a layout constraint are left
		// unchanged.
		if (constraint != null && view instanceof Node) {
			Location layoutconstraint = (Location) ((Node) view).getLayoutConstraint();
			// A Point moves the node only, and any other constraint is cast to Rectangle; its size
			// is applied only when the node's constraint is a Bounds. For example, Rectangle(10,
			// 20, 100, 50) on a Bounds sets x=10, y=20, width=100 and height=50, but on a plain
			// Location it sets only x and y.
			Point location = constraint instanceof Point ? (Point) constraint : ((Rectangle) constraint).getLocation();
			Dimension size = constraint instanceof Point ? null : ((Rectangle) constraint).getSize();
			if (layoutconstraint != null) {
				layoutconstraint.setX(location.x);
				layoutconstraint.setY(location.y);
				if (layoutconstraint instanceof Bounds && size != null) {
					Bounds bounds = (Bounds) layoutconstraint;
					bounds.setWidth(size.width);
					bounds.setHeight(size.height);
				}
			}
		}
		return Status.OK_STATUS;
	}
}
