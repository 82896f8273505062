/*
 * Holds localized log message strings for this package's transformers, loaded from a resource
 * bundle.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.messages"; //$NON-NLS-1$

	/**
	 * NLS.initializeMessages fills each public static String field from the bundle entry of the
	 * same name, so field names must match bundle keys.
	 */
	public static String FullObjectFetchTransformer_0;
	public static String FullObjectFetchTransformer_3;
	public static String FullObjectFetchTransformer_4;
	
	public static String AbstractMultiValueFetchTransformer_0;
	public static String AbstractMultiValueFetchTransformer_2;
	
	public static String MultiValueFetchTransformer_0;
	public static String MultiValueFetchTransformer_2;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
