/*
 * Holds the localized message strings for converter resource handling. When the class loads, NLS
 * fills each public static String field from the properties bundle named by BUNDLE_NAME, matching
 * each key to a field name.
 */
package com.ibm.rdm.web.htmlgen.convert;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle. Each field below must have a key of the same name in that
	 * properties file, or NLS cannot fill it.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.web.htmlgen.convert.messages"; //$NON-NLS-1$

	public static String ConvertedResource_RENDER_URI;
	public static String ConvertedResource_ACCEPT_PRIVATE;
	public static String ConvertedResource_SUPPRESS_COMMENT_DIV;
	public static String ConvertedResource_CONTENT_TYPE_PARAM;
	public static String ConvertedResource_EXCEPTION;
	public static String ConvertedResource_RESOURCE_PARAM;
	public static String ConvertedResource_FRAME_INDEX_PARAM;
	public static String ConvertedResource_REVISION_PARAM;
	public static String ConvertedResource_WIDTH_PARAM;
	public static String ConvertedResource_HEIGHT_PARAM;
	public static String ConvertedResource_MULTI_REQ_ERROR;
	public static String ConvertedResource_PERSIST_ERROR;
	public static String ConvertedResource_CREATE_CACHE_ERROR;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor blocks instances, since only the static fields are read.
	 */
	private Messages() {
	}
}
