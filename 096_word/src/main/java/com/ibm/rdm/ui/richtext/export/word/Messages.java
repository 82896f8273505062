/*
 * Loads localized strings: when the class loads, NLS fills each public static String field from
 * the bundle named by BUNDLE_NAME.
 */
package com.ibm.rdm.ui.richtext.export.word;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.richtext.export.word.messages"; //$NON-NLS-1$

	public static String RichTextDocWriter_Embedded_Name_With_Type;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
