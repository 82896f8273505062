package com.ibm.relm.frontservice.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages the front services show to clients, read from messages.properties in this package.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.relm.frontservice.nls.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @return the message of the key, or the key between '!' when the bundle lacks it
	 */
	public static String getClientString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
