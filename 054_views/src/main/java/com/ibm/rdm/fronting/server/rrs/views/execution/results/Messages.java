/*
 * Holds localized message strings as static fields, which NLS fills from the messages bundle when
 * the class first loads; no instances are ever created.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.rrs.views.execution.results.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {}

	public static String SummaryTableTransformer_5;
	public static String ViewQueryResults_0;
}
