package com.ibm.rdm.ba.infra.ui.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Answers the drop of edit parts dragged from another container onto its host by asking the host
 * to add them.
 */
public class DragDropEditPolicy extends GraphicalEditPolicy {

	/** The type of the request made when parts are dropped on another container. */
	public static final String REQ_DROP = "drop"; //$NON-NLS-1$

	/**
	 * Both the type and the class must match, because getCommand casts to ChangeBoundsRequest.
	 */
	@Override
	public boolean understandsRequest(Request request) {
		return REQ_DROP.equals(request.getType()) && request instanceof ChangeBoundsRequest;
	}

	@Override
	public Command getCommand(Request request) {
		if (understandsRequest(request)) {
			return getDropCommand((ChangeBoundsRequest) request);
		}
		return null;
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		// The host becomes the target only of drop requests, so other requests still reach other
		// policies.
		return understandsRequest(request) ? getHost() : null;
	}

	/**
	 * Asks the host to add the dropped parts, with the same bounds changes.
	 */
	protected Command getDropCommand(ChangeBoundsRequest request) {
		// The drop is re-issued as REQ_ADD, so the host's layout policy builds the command with
		// the same parts, deltas, location and data.
		ChangeBoundsRequest req = new ChangeBoundsRequest(RequestConstants.REQ_ADD);
		req.setEditParts(request.getEditParts());
		req.setMoveDelta(request.getMoveDelta());
		req.setSizeDelta(request.getSizeDelta());
		req.setLocation(request.getLocation());
		req.setResizeDirection(request.getResizeDirection());
		req.setExtendedData(request.getExtendedData());
		// A null result from the host means the drop is not allowed.
		return getHost().getCommand(req);
	}
}
