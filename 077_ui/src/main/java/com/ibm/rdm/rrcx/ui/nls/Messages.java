/*
 * Holds localized message strings; the static block fills each public static String field from the
 * messages bundle entry whose key matches the field name.
 */
package com.ibm.rdm.rrcx.ui.nls;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.rrcx.ui.nls.messages";//$NON-NLS-1$

	public static String PluginWindowBridge_ERR_MethodNotExist;
	public static String PluginWindowBridge_ERR_RequestNotAccepted;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
