package com.ibm.rdm.ba.process.ui;

/**
 * Plain int codes; OK is zero and ERROR is one, so callers can test for zero to mean success.
 */
public final class ProcessUIStatusCodes 
{
	/** status code when an operation is fine and nothing is to be done */
	public static final int OK = 0;
	
	/** status code when an operation results in an error */
	public static final int ERROR = 1;

	/** cannot instantiate */
	private ProcessUIStatusCodes() {}
}
