/*
 * Adds the drop-URIs request type to the inherited request type constants.
 */
package com.ibm.rdm.ba.ui.diagram.requests;

public interface RequestConstants extends com.ibm.rdm.ba.infra.ui.requests.RequestConstants {

	String REQ_DROP_URIS = "drop_uris"; //$NON-NLS-1$

}
