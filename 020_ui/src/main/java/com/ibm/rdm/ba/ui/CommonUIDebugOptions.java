package com.ibm.rdm.ba.ui;

public final class CommonUIDebugOptions {

	/**
	 * The common prefix for all debug options of this plugin.
	 */
	public static final String DEBUG = "com.ibm.rdm.ba.ui/debug"; //$NON-NLS-1$
	
	/**
	 * Each option key extends the DEBUG prefix, so a key stays tied to this plugin's debug tree as
	 * long as it begins with that prefix.
	 */
	public static final String EXCEPTIONS_CATCHING = "com.ibm.rdm.ba.ui/debug/exceptions/catching"; //$NON-NLS-1$
	
	public static final String EXCEPTIONS_THROWING = "com.ibm.rdm.ba.ui/debug/exceptions/throwing"; //$NON-NLS-1$
	
	public static final String METHODS_ENTERING = "com.ibm.rdm.ba.ui/debug/methods/entering"; //$NON-NLS-1$
	
	public static final String METHODS_EXITING = "com.ibm.rdm.ba.ui/debug/methods/exiting"; //$NON-NLS-1$
	
	/**
	 * Only constants live here, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private CommonUIDebugOptions() {
		super();
	}
	
}
