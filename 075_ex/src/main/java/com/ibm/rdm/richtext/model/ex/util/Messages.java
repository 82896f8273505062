/*
 * Holds localized strings for embedded diagrams and documents, filled by NLS from the messages
 * bundle when the class loads.
 */
package com.ibm.rdm.richtext.model.ex.util;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$
	public static String EmbeddedDiagram;
	public static String EmbeddedDoc;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
