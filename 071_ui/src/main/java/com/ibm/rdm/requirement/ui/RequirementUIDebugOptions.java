package com.ibm.rdm.requirement.ui;

/**
 * A class representing all available debugging options for the 
 * Requirement UI plug-in
 */
public final class RequirementUIDebugOptions {
	
    /** Debugging on/off option */
    public static final String DEBUG = "com.ibm.rdm.requirement.ui/debug"; //$NON-NLS-1$

    /** Debugging methods option */
    public static final String METHODS_ENTERING= DEBUG + "/methods/entering";    //$NON-NLS-1$
    /**
     * Each option is a path under DEBUG, so it only has meaning when the DEBUG option itself is
     * on.
     */
    public static final String METHODS_EXITING = DEBUG + "/methods/exiting";     //$NON-NLS-1$
 
    /** Debug exception option */
    public static final String EXCEPTIONS_CATCHING = DEBUG + "/exceptions/catching"; //$NON-NLS-1$
    public static final String EXCEPTIONS_THROWING = DEBUG + "/exceptions/throwing"; //$NON-NLS-1$

	/**
	 * Holds only constants and is never instantiated.
	 */
	private RequirementUIDebugOptions() {
	}

}
