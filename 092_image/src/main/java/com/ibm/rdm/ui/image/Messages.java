/*
 * When the class loads, NLS fills each public static String field from the bundle named by
 * BUNDLE_NAME, matching field names to keys.
 */
package com.ibm.rdm.ui.image;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.image.messages"; //$NON-NLS-1$

	public static String ImageService_Invalid_thread;
	public static String BackgroundWorker_Task_name;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
