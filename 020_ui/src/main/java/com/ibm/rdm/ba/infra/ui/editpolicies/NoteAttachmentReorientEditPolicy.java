/*
 * Lets the source or target of a note attachment be moved onto the host view. Both reconnect
 * requests go to one helper, which builds a transactional command that sets the chosen end of the
 * edge to the host's view. Other connections get no command from this policy.
 */
package com.ibm.rdm.ba.infra.ui.editpolicies;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.NoteAttachmentEditPart;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Moves an end of a note attachment to its host.
 */
public class NoteAttachmentReorientEditPolicy extends GraphicalNodeEditPolicy {

	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		return getReorientConnectionSourceCommand(request);
	}

	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		return getReorientConnectionTargetCommand(request);
	}

	/**
	 * Moves the source of a note attachment to the host; null for other connections.
	 */
	protected Command getReorientConnectionSourceCommand(ReconnectRequest request) {
		return reorient(request, true);
	}

	/**
	 * Moves the target of a note attachment to the host; null for other connections.
	 */
	protected Command getReorientConnectionTargetCommand(ReconnectRequest request) {
		return reorient(request, false);
	}

	private Command reorient(ReconnectRequest request, final boolean source) {
		// Only note attachments are handled here; any other connection yields null.
		if (!(request.getConnectionEditPart() instanceof NoteAttachmentEditPart)) {
			return null;
		}
		// The edge and the new end are read when the command is built, not when it runs, so
		// executing it later acts on these same objects.
		final Edge edge = (Edge) request.getConnectionEditPart().getModel();
		final View newEnd = (View) getHost().getModel();
		IGraphicalEditPart host = (IGraphicalEditPart) getHost();
		// The edge change is wrapped in a transactional command on the host's editing domain, then
		// wrapped as a GEF command through ICommandProxy.
		return new ICommandProxy(new AbstractTransactionalCommand(host.getEditingDomain(), "Reorient") { //$NON-NLS-1$
			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				// The source flag picks the end: true moves the source, false the target, and the
				// other end is left as it is.
				if (source) {
					edge.setSource(newEnd);
				} else {
					edge.setTarget(newEnd);
				}
				return Status.OK_STATUS;
			}
		});
	}
}
