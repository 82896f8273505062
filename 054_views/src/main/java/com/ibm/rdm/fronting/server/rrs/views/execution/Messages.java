/*
 * Binds localized message strings for view execution: the static initializer loads the messages
 * bundle and fills each public static field whose name matches a key.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.rrs.views.execution.messages"; //$NON-NLS-1$

	public static String ViewExecutor_1;
	public static String ViewExecutor_3;

	public static String ViewExecutor_4;
	public static String ViewExecutor_5;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	private Messages() {
	}
}
