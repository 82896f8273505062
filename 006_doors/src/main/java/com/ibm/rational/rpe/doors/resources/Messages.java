package com.ibm.rational.rpe.doors.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the DXL runner, read from the messages bundle beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.rational.rpe.doors.resources.messages"; //$NON-NLS-1$
	private static Messages instance = null;
	private final ResourceBundle bundle;

	public static synchronized Messages getInstance() {
		if (instance == null) {
			instance = new Messages();
		}
		return instance;
	}

	private Messages() {
		bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	}

	/**
	 * A missing key is logged and returns an empty string instead of throwing.
	 */
	public String getMessage(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			System.err.println("String not found: <" + key + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * args fill the {0}, {1}... placeholders of the pattern.
	 */
	public String getMessage(String key, String[] args) {
		String pattern = getMessage(key);
		return pattern.isEmpty() ? pattern : MessageFormat.format(pattern, (Object[]) args);
	}
}
