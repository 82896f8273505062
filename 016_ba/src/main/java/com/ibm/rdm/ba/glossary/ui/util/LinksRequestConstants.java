package com.ibm.rdm.ba.glossary.ui.util;

/**
 * Request type strings for link requests. Their values must stay distinct.
 */
public interface LinksRequestConstants {
	
	/**
	 * The request type for "create link" requests
	 */
	static final String REQ_CREATE_LINK = "link create"; //$NON-NLS-1$

	/**
	 * The request type for "edit link" requests
	 */
	static final String REQ_UPDATE_LINK = "link update"; //$NON-NLS-1$

	/**
	 * The request type for "delete link" requests
	 */
	static final String REQ_DELETE_LINK = "link delete"; //$NON-NLS-1$
}
