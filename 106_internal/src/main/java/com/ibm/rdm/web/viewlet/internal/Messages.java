package com.ibm.rdm.web.viewlet.internal;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localized strings of the viewlets, from the "messages" bundle of this package.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.rdm.web.viewlet.internal.messages"; //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * @return the string of key in locale, or the key between exclamation marks when the bundle
	 *         has no such key
	 */
	public static String getString(String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
