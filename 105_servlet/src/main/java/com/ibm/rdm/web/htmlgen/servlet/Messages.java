/*
 * Fills the public static string fields from the messages resource bundle when the class
 * initializes. Each field is matched to the key with the same name.
 */
package com.ibm.rdm.web.htmlgen.servlet;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class Messages extends NLS {
	/**
	 * This is the base name of the bundle, resolved through the class loader as a properties file.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.web.htmlgen.servlet.messages"; //$NON-NLS-1$
	

	public static String ConverterServlet_START_PROCESS_INFO;
	public static String ConverterServlet_UNSUPPORTED_PLATFORM_ERROR;
	public static String ConverterServlet_REPOSITORY_ERROR;

	public static String HtmlGenInitialize;
	public static String HtmlGenServletError1;
	public static String HtmlGenServletError2;
	public static String HtmlGenServletError4;
	public static String HtmlGenServletError5;
	public static String HtmlGenServletError6;
	public static String HtmlGenServletError7;
	public static String HtmlGenServletError8;
	public static String HtmlGenServletError9;
	public static String HtmlGenServletError10;
	public static String HtmlGenServletError11;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {}
}
