package com.ibm.rdm.sspt.fabric;

/**
 * Type to indicate that the operation failed.
 */
public class FabricGenericException extends FabricException {
	/**
	 * Class constructor.
	 */
	public FabricGenericException(String s) {
		// Only the message is kept; no cause chaining.
		super(s);
	}
}
