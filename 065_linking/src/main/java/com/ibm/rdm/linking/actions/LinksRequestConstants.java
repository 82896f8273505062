package com.ibm.rdm.linking.actions;

/**
 * Commonly used request constants for links
 * REQ_CREATE_LINK - create connection
 * REQ_UPDATE_LINK - update connection
 * REQ_DELETE_LINK - delete connection
 */
public interface LinksRequestConstants {
	/**
	 * Request type strings for link edit requests; each value has to stay unique across requests.
	 */
	public static final String REQ_CREATE_LINK = "link create";//$NON-NLS-1$
	public static final String REQ_UPDATE_LINK = "link update";//$NON-NLS-1$
	public static final String REQ_DELETE_LINK = "link delete";//$NON-NLS-1$
}
