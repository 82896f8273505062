/*
 * Looks up user-facing strings for this package in a resource bundle loaded once, when the class
 * initialises. A missing key yields the key wrapped in exclamation marks; for example, "Foo" gives
 * "!Foo!".
 */
package com.ibm.rdm.fronting.server.doors.configuration.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.doors.configuration.internal.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Never throws for a missing key, so log and reason-phrase text degrade instead of
			// failing the request.
			return '!' + key + '!';
		}
	}
}
