package com.ibm.rdm.sspt.nls;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * localization formatter Class to format messages
 */
public class SSPTMessageFormatter {
	/** the exception resources */
	private ResourceBundle exceptionsResource;

	private static final Log log = SSPTLogFactory
			.getLog(SSPTMessageFormatter.class.getName());

	/**
	 * @param key
	 *            message key
	 * @return string of resource of key
	 */
	private final String getMessage(String key) {
		String result = null;
		try {
			// If the constructor failed to load the bundle, exceptionsResource is null and the
			// resulting exception is caught here too, so callers get the key back instead of an
			// error.
			result = exceptionsResource.getString(key);
		} catch (Exception e) {
			log
					.warn("getMessage - exception retrieving the value for key: "
							+ key + "message:" + e.getMessage());
			// The key itself is returned as the message text, so a missing key still yields a
			// readable, formattable string.
			return key;
		}
		return result;
	}

	/**
	 * creates a formatted message from key and arguments
	 * 
	 * @param key
	 *            resource bundle key
	 * @param arguments
	 *            arguments of the message
	 * @return string representation of the formatted message text
	 */
	public String formatMessage(String key, Object[] arguments) {

		// A null arguments array fails here with a NullPointerException before any formatting
		// happens.
		log.debug("formatMessage - received " + arguments.length
				+ " arguments:");
		for (int i = 0; i < arguments.length; i++) {
			log.debug("formatMessage - number " + i + ": "
					+ arguments[i]);
		}
		// The resolved text is a MessageFormat pattern, so a single quote in it must be doubled to
		// appear literally.
		return MessageFormat.format(getMessage(key), arguments);
	}
	
	/**
	 * Creates a string out of all the string in the vector.
	 * Should be used where there is a need to get a dynamic number of arguments.
	 */
	public String formatComplexMessage(String key, Vector vector){
		// The message text is not run through MessageFormat; each vector element is appended as-is
		// with no separator.
		StringBuffer msgBuffer = new StringBuffer(getMessage(key));
		Iterator iTerator = vector.iterator();
		while (iTerator.hasNext()) {
			msgBuffer.append(iTerator.next());
		}
		return msgBuffer.toString();
	}

	public SSPTMessageFormatter(String resourceName) {
		// Try to get resources by name
		log.trace("init - enter");
		try {
			// Lookup uses the JVM default locale; a failure leaves exceptionsResource null rather
			// than throwing.
			exceptionsResource = ResourceBundle.getBundle(resourceName);
		} catch (MissingResourceException e) {
			log.warn("SSPTMessage - could not find the resource bundle for exception messages: "
					+ resourceName
					+ " for locale: "
					+ Locale.getDefault().getDisplayName()
					+ ", error message: " + e.getMessage());
		} catch (ClassCastException ce) {
			log.warn("SSPTMessage - fail to load the resource bundle for exception messages: "
					+ resourceName + ", error message: " + ce.getMessage());
		}
		log.trace("init - exit");
	}

}
