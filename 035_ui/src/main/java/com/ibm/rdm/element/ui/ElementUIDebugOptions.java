/*
 * Holds the plug-in's debug option keys as string constants: one root debug flag and keys for
 * exception throwing and catching and for method entry and exit tracing.
 */
package com.ibm.rdm.element.ui;

public final class ElementUIDebugOptions {
	
	public static final String DEBUG = "com.ibm.rdm.element.ui/debug"; //$NON-NLS-1$
	public static final String EXCEPTIONS_THROWING = "com.ibm.rdm.element.ui/debug/exceptions/throwing"; //$NON-NLS-1$
	public static final String EXCEPTIONS_CATCHING = "com.ibm.rdm.element.ui/debug/exceptions/catching"; //$NON-NLS-1$
	public static final String METHODS_ENTERING = "com.ibm.rdm.element.ui/debug/methods/entering"; //$NON-NLS-1$
	public static final String METHODS_EXITING = "com.ibm.rdm.element.ui/debug/methods/exiting"; //$NON-NLS-1$

	/**
	 * The private constructor keeps this constants-only class from being created elsewhere.
	 */
	private ElementUIDebugOptions() {}
	
}
