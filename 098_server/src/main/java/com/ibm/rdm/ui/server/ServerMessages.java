/*
 * Looks up localized strings in the "messages" resource bundle, which is loaded once when the
 * class initializes.
 */
package com.ibm.rdm.ui.server;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ServerMessages {

	private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private ServerMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key gives the key between exclamation marks, so "title" becomes "!title!".
			return '!' + key + '!';
		}
	}
}
