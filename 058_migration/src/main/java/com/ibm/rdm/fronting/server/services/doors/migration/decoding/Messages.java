/*
 * Looks up localized text for the decoding package in a resource bundle loaded once, when the
 * class is initialized. A missing key does not throw; it comes back wrapped in exclamation marks,
 * so key Foo yields "!Foo!".
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.services.doors.migration.decoding.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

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
