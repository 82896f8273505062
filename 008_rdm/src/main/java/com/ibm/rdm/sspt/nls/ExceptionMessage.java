package com.ibm.rdm.sspt.nls;

import java.util.Vector;

/**
 * Formats the localized texts of the SSPT exceptions. init() loads the message bundle
 * (ExceptionMessageResources); a key missing from it is returned as its own text.
 */
public class ExceptionMessage {

	/** Name of the bundle with the exception texts. */
	public static final String RESOURCE_NAME = "com.ibm.rdm.sspt.nls.ExceptionMessageResources";

	/**
	 * This stays null until the first message is formatted, or until init is called.
	 */
	private static SSPTMessageFormatter formatter = null;

	/**
	 * Loads the message bundle; called again, it loads it anew.
	 */
	public static synchronized void init() {
		formatter = new SSPTMessageFormatter(RESOURCE_NAME);
	}

	/**
	 * This is synchronized together with init, so concurrent first calls load the bundle once and
	 * see the loaded formatter.
	 */
	private static synchronized SSPTMessageFormatter getFormatter() {
		if (formatter == null)
			init();
		return formatter;
	}

	/**
	 * Formats the message of the key with the arguments, filling {0}, {1} and so on in turn.
	 */
	public static String formatMessage(String key, Object... arguments) {
		// Only fetching the formatter holds the lock. Formatting itself runs outside it.
		return getFormatter().formatMessage(key, arguments);
	}

	/**
	 * Appends every element of the vector to the message of the key.
	 */
	public static String formatComplexMessage(String key, Vector vector) {
		return getFormatter().formatComplexMessage(key, vector);
	}
}
