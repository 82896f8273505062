package com.ibm.rdm.ba.usecase.ui;

/**
 * UseCase UI status codes.
 */
public final class UseCaseUIStatusCodes {
	
	/**
	 * Private constructor.
	 */
	private UseCaseUIStatusCodes() {
		// declare private constructor to avoid default public constructor
	}
	
	// general codes
	
	/** The status code for OK */
	public static final int OK = 0;
	/** The status code for ERROR */
	public static final int ERROR = 1;
}
