package com.ibm.rdm.ba.process.ui;

/**
 * Non-instantiable class containing all debug options
 *  of the com.ibm.rdm.ba.process.ui plugin
 */
public final class ProcessUIDebugOptions 
{
	/** 
	 * debug option - debug to provide any debug information
	 */
	public static final String DEBUG = "com.ibm.rdm.ba.process.ui/debug";
	
	/** 
	 * debug option - debug to provide information when exceptions are being caught
	 */
	public static final String EXCEPTIONS_CATCHING = DEBUG + "/exceptions/catching";
	
	/** 
	 * debug option - debug to provide information when exceptions are being thrown
	 */
	public static final String EXCEPTIONS_THROWING = DEBUG + "/exceptions/throwing";
	
	/** 
	 * debug option - debug to provide information when methods are being entered
	 */
	public static final String METHODS_ENTERING = DEBUG + "/methods/entering";
	
	/** 
	 * debug option - debug to provide information when methods are being exited
	 */
	public static final String METHODS_EXITING = DEBUG + "/methods/exiting";
	
	/**
	 * Every option key above is built from DEBUG, so renaming DEBUG moves all the nested option
	 * paths with it.
	 */
	private ProcessUIDebugOptions() {} // cannot instantiate
}
