package com.ibm.rdm.fronting.server.services.counters.internal;

import java.util.Collections;
import java.util.Locale;

/**
 * Translated strings of the server, looked up in this package's messages bundle through
 * {@link ClientMessages}.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.services.counters.internal.messages"; //$NON-NLS-1$

	private Messages() {
	}

	/** A string for a client, in the client's locale. */
	public static String getClientString(String key) {
		return ClientMessages.getString(Messages.class, BUNDLE_NAME, key);
	}

	/** A string for the server's own log and errors, in the server's locale. */
	public static String getServerString(String key) {
		return ClientMessages.getString(Messages.class, BUNDLE_NAME, key,
				Collections.enumeration(Collections.singleton(Locale.getDefault())));
	}
}
