package com.ibm.rdm.sspt.fabric;

/**
 * Type to indicate that the operation failed due to an invalid parameter value.
 */
public class FabricInvalidParameterException extends FabricException {
	/**
	 * Class constructor.
	 */
	public FabricInvalidParameterException(String s) {
		// Only the message is kept; no cause chaining.
		super(s);
	}
}
