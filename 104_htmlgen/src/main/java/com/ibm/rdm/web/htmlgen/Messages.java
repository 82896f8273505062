/*
 * Fills each public static String field from the same-named key in the
 * com.ibm.rdm.web.htmlgen.messages bundle when the class loads, via NLS.initializeMessages.
 */
package com.ibm.rdm.web.htmlgen;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.web.htmlgen.messages"; //$NON-NLS-1$

	public static String ActivatorPropertiesError;

	public static String ResourceHtmlGenMgrGenError;
	
	public static String ResourceHtmlGenMgrImageGenError;

	public static String ConverterCredentialsURLError;
	
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
