/*
 * Looks up text in the messages resource bundle, which is loaded once when the class loads; a
 * missing key comes back wrapped in '!' characters instead of throwing.
 */
package com.ibm.rdm.fronting.server.doors.datalock.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.doors.datalock.internal.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
