/*
 * Reads test messages from the TestTranslationMessages bundle, loaded once under the default
 * locale when the class initialises. Missing keys return the key between exclamation marks unless
 * a "_NoId." prefix mismatch is detected.
 */
package com.ibm.team.repository.service.tests.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	public static final String BUNDLE_NAME = "com.ibm.team.repository.service.tests.nls.TestTranslationMessages"; //$NON-NLS-1$
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			checkForWrongKey(key);
			// For key "Foo" with no entry, the result is "!Foo!".
			return '!' + key + '!'; //$NON-NLS-1$
		}
	}

	/**
	 * Toggles the "_NoId." prefix: "Foo" becomes "_NoId.Foo" and "_NoId.Bar" becomes "Bar". If the
	 * toggled key exists, it prints the error and throws a RuntimeException, which the catch below
	 * does not stop.
	 */
	private static void checkForWrongKey(String key) {
		String prefix = "_NoId.";
		boolean prefixExists = key.startsWith(prefix);
		String newKey = prefixExists ? key.substring(prefix.length()) : prefix + key;
		try {
			RESOURCE_BUNDLE.getString(newKey);
			String error = String.format("The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey);
			System.err.println(error);
			throw new RuntimeException(error);
		} catch (MissingResourceException e) {
			// Fall through
		}
	}

	private Messages() {
	}
}
