/*
 * Looks up localized strings for this package from one resource bundle, which is loaded once when
 * the class is first used.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.services.doors.archive.internal.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, so "Foo.Bar" gives
			// "!Foo.Bar!" instead of failing.
			return '!' + key + '!';
		}
	}
}
