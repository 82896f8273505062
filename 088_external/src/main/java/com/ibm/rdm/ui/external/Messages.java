/*
 * Holds localized strings for the external-editor helpers: the static block has NLS fill each
 * public static String field from the messages bundle whose key matches the field name.
 */
package com.ibm.rdm.ui.external;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.external.messages"; //$NON-NLS-1$

	public static String ExternalEditorRequirementSourceHelper_Requirements;

	public static String ExternalEditorLinksHelper_Modify_Link;
	public static String ExternalEditorLinksHelper_Delete_Link;
	public static String ExternalEditorLinksHelper_Create_Link;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
