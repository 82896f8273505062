package com.ibm.rdm.ba.usecase.ui;

/**
 * UseCase UI debug options.  This class provides constants which can be used
 * to refer to the debug options of this bundle.
 * 
 */
public final class UseCaseUIDebugOptions {
	
	/**
	 * Private Constructor.
	 */
	private UseCaseUIDebugOptions() {
		// declare private constructor to avoid default public constructor
	}

	/** The switch for turning debug on/off for this bundle.  This option should be the first 
	  * segment of the path pointing to all the other options.
      */
	public static final String DEBUG = "com.ibm.rdm.ba.usecase.ui/debug"; //$NON-NLS-1$
	
	/** The switch for turning debug on and off for printing to the console the names of 
	  * methods being entered.
      */
	public static final String METHODS_ENTERING = "com.ibm.rdm.ba.usecase.ui/debug/methods/entering"; //$NON-NLS-1$
	
	/** The switch for turning debug on and off for printing to the console the names of 
	  * methods being exited.
      */
	public static final String METHODS_EXITING = "com.ibm.rdm.ba.usecase.ui/debug/methods/exiting"; //$NON-NLS-1$
	
	/** The switch for turning debug on and off for real time printing of all exceptions being thrown.
      */
	public static final String EXCEPTIONS_THROWING = "com.ibm.rdm.ba.usecase.ui/debug/exceptions/throwing"; //$NON-NLS-1$
	
	/** The switch for turning debug on and off for post handling printing of all exceptions being caught.
      */
	public static final String EXCEPTIONS_CATCHING = "com.ibm.rdm.ba.usecase.ui/debug/exceptions/catching"; //$NON-NLS-1$
	
}
