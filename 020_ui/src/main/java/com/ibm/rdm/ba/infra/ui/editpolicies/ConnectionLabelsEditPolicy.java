/*
 * Answers a ToggleConnectionLabelsRequest with a transactional command that sets the visibility of
 * label views. Those views come from the host itself when it is a connection, otherwise from each
 * of the host's source and target connections. The views are collected when the command is built
 * and are changed only when it executes.
 */
package com.ibm.rdm.ba.infra.ui.editpolicies;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.LabelEditPart;
import com.ibm.rdm.ba.infra.ui.requests.ToggleConnectionLabelsRequest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Shows or hides the labels of its host's connections (or of its host, when it is a connection).
 */
public class ConnectionLabelsEditPolicy extends AbstractEditPolicy {

	@Override
	public boolean understandsRequest(Request request) {
		return request instanceof ToggleConnectionLabelsRequest;
	}

	@Override
	public Command getCommand(Request request) {
		// Other requests get no command, and so does a request that finds no label views.
		if (!understandsRequest(request)) {
			return null;
		}
		final boolean show = ((ToggleConnectionLabelsRequest) request).showConnectionLabel();
		final List<View> labels = new ArrayList<View>();
		if (getHost() instanceof ConnectionEditPart) {
			collectLabels(getHost(), labels);
		} else if (getHost() instanceof GraphicalEditPart) {
			for (Object c : ((GraphicalEditPart) getHost()).getSourceConnections()) {
				collectLabels((EditPart) c, labels);
			}
			for (Object c : ((GraphicalEditPart) getHost()).getTargetConnections()) {
				collectLabels((EditPart) c, labels);
			}
		}
		if (labels.isEmpty()) {
			return null;
		}
		// The editing domain comes from the host, so the host must be an IGraphicalEditPart.
		return new ICommandProxy(new AbstractTransactionalCommand(((IGraphicalEditPart) getHost()).getEditingDomain(),
				show ? "Show Labels" : "Hide Labels") { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				for (View label : labels) {
					// Every collected view is set to the same value, including views already in
					// that state.
					label.setVisible(show);
				}
				return Status.OK_STATUS;
			}
		});
	}

	/**
	 * A connection that both starts and ends at the host is visited twice, so its child views can
	 * be listed twice; each one is still set to the same value.
	 */
	private static void collectLabels(EditPart connection, List<View> labels) {
		Object model = connection.getModel();
		if (model instanceof View) {
			// Every child view of the connection's view is added, not only label views.
			for (Object child : ((View) model).getChildren()) {
				labels.add((View) child);
			}
		}
		for (Object child : connection.getChildren()) {
			// Adds label parts whose views were not already found among the view's children; the
			// contains check avoids adding one twice.
			if (child instanceof LabelEditPart && !labels.contains(((LabelEditPart) child).getModel())) {
				labels.add((View) ((LabelEditPart) child).getModel());
			}
		}
	}
}
