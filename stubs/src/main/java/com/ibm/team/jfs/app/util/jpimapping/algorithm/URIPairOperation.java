/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): one change to the JPI mapping
 * table (sourceUri is the JPI, targetUri its URL).
 */
package com.ibm.team.jfs.app.util.jpimapping.algorithm;

import java.io.Serializable;

public class URIPairOperation implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum OperationAction {
		ADD, REMOVE, UPDATE
	}

	public final OperationAction action;
	public final String sourceUri;
	public final String targetUri;

	public URIPairOperation(OperationAction action, String sourceUri, String targetUri) {
		this.action = action;
		this.sourceUri = sourceUri;
		this.targetUri = targetUri;
	}

	@Override
	public String toString() {
		return action + " " + sourceUri + " -> " + targetUri; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
