/*
 * Shared id strings for an action group and for ordering and description-editing actions, used
 * where actions are registered and looked up.
 */
package com.ibm.rdm.baseline.ui.actions;

public interface BaselineActionIds {

	public static final String GROUP_OPEN = "com.ibm.sid.open"; //$NON-NLS-1$
	public static final String BRING_FORWARD = "sid.bringForward"; //$NON-NLS-1$
	public static final String BRING_TO_FRONT = "sid.bringToFront"; //$NON-NLS-1$
	public static final String SEND_BACKWARD = "sid.sendBackward"; //$NON-NLS-1$
	public static final String SEND_TO_BACK = "sid.sendToBack"; //$NON-NLS-1$
	public static final String EDIT_DESCRIPTION = "com.ibm.sid.description";

}
