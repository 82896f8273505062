/*
 * Looks up message text by key in one resource bundle, loaded once when the class initializes and
 * shared by every call.
 */
package com.ibm.rdm.rql.expr;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.rdm.rql.expr.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw; it comes back wrapped in exclamation marks, so key "X"
			// yields "!X!".
			return '!' + key + '!';
		}
	}
}
