package com.ibm.rdm.ba.infra.ui.requests;

import org.eclipse.gef.Request;

/**
 * A request to show or hide the labels of connections.
 */
public class ToggleConnectionLabelsRequest extends Request {

	/** The type of toggle requests. */
	public static final String REQ_TOGGLE_CONNECTION_LABELS = "toggle_connection_labels"; //$NON-NLS-1$

	/**
	 * Fixed at construction. The request carries the wanted state, not a flip of the current one.
	 */
	private final boolean showConnectionLabel;

	public ToggleConnectionLabelsRequest(boolean showConnectionLabel) {
		super(REQ_TOGGLE_CONNECTION_LABELS);
		this.showConnectionLabel = showConnectionLabel;
	}

	/**
	 * Whether the labels are to be shown.
	 */
	public boolean showConnectionLabel() {
		return showConnectionLabel;
	}
}
