package com.ibm.rdm.ba.ui.diagram.commands;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Creates the view (an edge of the container's diagram) of the new connection of a connection
 * request and joins it to the views of the request's source and target edit parts. Like
 * CreateViewCommand it puts the new view in the request's extended data under DATA_NEW_VIEW.
 */
public class CreateConnectionViewCommand extends CreateViewCommand {

	/**
	 * Key under which the location the connection was started at is kept in the request's
	 * extended data (the request's own location moves on to the target while drawing).
	 */
	public static final String DATA_SOURCE_LOCATION = "Source Location"; //$NON-NLS-1$

	public CreateConnectionViewCommand(TransactionalEditingDomainImpl domain, CreateConnectionRequest request,
			View containerView, ViewFactory factory, String type, PreferencesHint hint) {
		super(domain, request, containerView, factory, type, hint);
	}

	/**
	 * Null when there is no edit part or when its model is not a view; the edge end is then left
	 * unset.
	 */
	private static View getView(EditPart part) {
		return part != null && part.getModel() instanceof View ? (View) part.getModel() : null;
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// The superclass makes the view and inserts it into the diagram. Its failing status is
		// returned unchanged.
		IStatus status = super.doExecute(monitor, info);
		if (!status.isOK()) {
			return status;
		}
		// Only an edge can be joined to ends; any other kind of view gives an error status.
		if (!(newView instanceof Edge)) {
			return new Status(IStatus.ERROR, "com.ibm.rdm.ba.ui", "Connection View Creation Failed"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The cast holds because the constructor takes only a CreateConnectionRequest.
		CreateConnectionRequest connectionRequest = (CreateConnectionRequest) request;
		Edge edge = (Edge) newView;
		// The ends are set only after the edge is already in the diagram.
		edge.setSource(getView(connectionRequest.getSourceEditPart()));
		edge.setTarget(getView(connectionRequest.getTargetEditPart()));
		return Status.OK_STATUS;
	}
}
