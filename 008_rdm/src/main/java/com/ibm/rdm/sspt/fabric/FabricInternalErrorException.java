package com.ibm.rdm.sspt.fabric;

/**
 * Type to indicate that the operation failed due to an internal error.
 */
public class FabricInternalErrorException extends FabricException {
	/**
	 * Class constructor.
	 */
	public FabricInternalErrorException(String s) {
		// Only the message is kept; no cause chaining.
		super(s);
	}
}
