/*
 * Declares one public static String per localized message; when the class loads, the static block
 * has NLS fill each field from the messages bundle entry whose key matches the field name.
 */
package com.ibm.rdm.integration.common;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.integration.common.messages"; //$NON-NLS-1$

	public static String Operation_failed;
	public static String Product_shortname;
	public static String ReqPro_name;
	public static String Requirement_label;
	public static String Requirements_label;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
