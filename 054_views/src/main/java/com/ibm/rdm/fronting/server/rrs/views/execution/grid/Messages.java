/*
 * Holds localized strings as public static fields. NLS fills them from the grid messages bundle
 * when the class initializes, matching each field name to a key in that bundle.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.rrs.views.execution.grid.messages"; //$NON-NLS-1$

	public static String GridViewExecutor_0;

	public static String GridViewExecutor_1;

	public static String GridViewExecutor_11;

	public static String GridViewExecutor_13;

	public static String GridViewExecutor_15;

	public static String GridViewExecutor_17;

	public static String GridViewExecutor_19;

	public static String GridViewExecutor_2;

	public static String GridViewExecutor_22;
	
	public static String GridViewExecutor_21;
	
	public static String GridViewExecutor_24;

	public static String GridViewExecutor_3;

	public static String GridViewExecutor_4;

	public static String GridViewExecutor_5;

	/**
	 * Message used when LinkGridViewExecutor finds no selected objects in the view state.
	 */
	public static String GridViewExecutor_6;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is only used through its static fields.
	 */
	private Messages() {
	}
}
