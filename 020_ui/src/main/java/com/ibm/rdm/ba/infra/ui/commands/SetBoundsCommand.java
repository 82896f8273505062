/*
 * Changes a node view's layout constraint to a new location, size or both, as a transactional
 * command. The target may be a View or anything adaptable to one, and it is resolved each time it
 * is needed. Only the parts given are written, and only into a constraint of that kind: location
 * into a Location, size into a Size.
 */
package com.ibm.rdm.ba.infra.ui.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.Size;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Sets the location and/or size of a node view's layout constraint.
 */
public class SetBoundsCommand extends AbstractTransactionalCommand {

	private final Object viewOrAdapter;

	private final Point location;

	private final Dimension size;

	public SetBoundsCommand(TransactionalEditingDomainImpl domain, String label, Object view, Rectangle bounds) {
		// A rectangle sets both parts. For (10, 20, 100, 50), a constraint that is both a Location
		// and a Size gets x 10, y 20, width 100 and height 50.
		this(domain, label, view, bounds.getLocation(), bounds.getSize());
	}

	public SetBoundsCommand(TransactionalEditingDomainImpl domain, String label, Object view, Point location) {
		this(domain, label, view, location, null);
	}

	public SetBoundsCommand(TransactionalEditingDomainImpl domain, String label, Object view, Dimension size) {
		this(domain, label, view, null, size);
	}

	private SetBoundsCommand(TransactionalEditingDomainImpl domain, String label, Object view, Point location,
			Dimension size) {
		super(domain, label == null ? "Set Bounds" : label); //$NON-NLS-1$
		this.viewOrAdapter = view;
		// Copies keep later changes to the caller's point or dimension out of the command.
		this.location = location == null ? null : location.getCopy();
		this.size = size == null ? null : size.getCopy();
	}

	private View getView() {
		if (viewOrAdapter instanceof View) {
			return (View) viewOrAdapter;
		}
		if (viewOrAdapter instanceof IAdaptable) {
			return ((IAdaptable) viewOrAdapter).getAdapter(View.class);
		}
		return null;
	}

	@Override
	public boolean canExecute() {
		// The command is executable only for a node view with a location or a size to set.
		return getView() instanceof Node && (location != null || size != null) && super.canExecute();
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		View view = getView();
		if (!(view instanceof Node)) {
			return Status.OK_STATUS;
		}
		Object constraint = ((Node) view).getLayoutConstraint();
		if (location != null && constraint instanceof Location) {
			((Location) constraint).setX(location.x);
			((Location) constraint).setY(location.y);
		}
		// A constraint that is only a Location ignores the size, and one that is only a Size
		// ignores the location. Neither case reports an error.
		if (size != null && constraint instanceof Size) {
			((Size) constraint).setWidth(size.width);
			((Size) constraint).setHeight(size.height);
		}
		return Status.OK_STATUS;
	}
}
