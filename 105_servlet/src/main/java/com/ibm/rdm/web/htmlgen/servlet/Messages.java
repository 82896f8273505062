package com.ibm.rdm.web.htmlgen.servlet;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$
	

	public static String ConverterServlet_START_PROCESS_INFO;
	public static String ConverterServlet_UNSUPPORTED_PLATFORM_ERROR;
	public static String ConverterServlet_REPOSITORY_ERROR;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {}
}
