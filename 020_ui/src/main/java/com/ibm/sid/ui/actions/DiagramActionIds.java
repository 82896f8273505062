package com.ibm.sid.ui.actions;

/**
 * Ids of the actions the diagram editors share; the palette and toolbar ids of each diagram kind
 * extend this interface.
 */
public interface DiagramActionIds {

	/**
	 * ZOrderAction uses these ids as its kind strings, so changing one changes which move it
	 * performs.
	 */
	public static final String BRING_FORWARD = "sid.bringForward"; //$NON-NLS-1$
	public static final String BRING_TO_FRONT = "sid.bringToFront"; //$NON-NLS-1$
	public static final String SEND_BACKWARD = "sid.sendBackward"; //$NON-NLS-1$
	public static final String SEND_TO_BACK = "sid.sendToBack"; //$NON-NLS-1$

}
