/*
 * Holds the request type constant for bounds-update requests.
 */
package com.ibm.rdm.ba.process.ui.diagram.requests;

public class ProcessRequestConstants {

	public static final Object REQ_UPDATE_BOUNDS = "update bounds"; //$NON-NLS-1$
	
}
