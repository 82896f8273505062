/*
 * Looks up localized strings in the messages resource bundle, loaded once at class initialisation.
 * A missing key comes back wrapped in exclamation marks, e.g. "!Foo!", instead of throwing.
 */
package com.ibm.rdm.fronting.server.services.doors.config.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.services.doors.config.internal.messages"; //$NON-NLS-1$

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
