/*
 * Looks up localized strings for the walker package from a resource bundle that is loaded once,
 * when the class initializes.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A missing key returns the key wrapped in exclamation marks, such as !Foo.Bar!, instead of
	 * throwing, so missing text shows up in logs.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
