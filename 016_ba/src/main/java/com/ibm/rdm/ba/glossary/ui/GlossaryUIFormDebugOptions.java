package com.ibm.rdm.ba.glossary.ui;

/**
 * Debug/trace options for the glossary UI form plugin.
 * 
 * 
 */
public final class GlossaryUIFormDebugOptions  {

	/**
	 * On/off switch for the whole plugin.
	 */
	public static final String DEBUG = "com.ibm.rdm.ba.glossary.ui.form/debug";//$NON-NLS-1$

	/**
	 * Sub-options are paths under DEBUG, so they share its plugin prefix.
	 */
	public static final String EXCEPTIONS_CATCHING = DEBUG + "/exceptions/catching"; //$NON-NLS-1$

	public static final String EXCEPTIONS_THROWING = DEBUG + "/exceptions/throwing"; //$NON-NLS-1$

	public static final String METHODS_ENTERING = DEBUG + "/methods/entering"; //$NON-NLS-1$

	public static final String METHODS_EXITING = DEBUG + "/methods/exiting"; //$NON-NLS-1$

	/**
	 * This class only holds constants and is not instantiated.
	 */
	private GlossaryUIFormDebugOptions(){
	}

}
