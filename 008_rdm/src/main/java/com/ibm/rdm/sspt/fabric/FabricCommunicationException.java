package com.ibm.rdm.sspt.fabric;

/**
 * Type to indicate that the operation failed due to a communication error between the appliance 
 * and the switch.
 */

public class FabricCommunicationException extends FabricException {

	
	
	/**
	 * Class constructor.
	 * @param s String that describes the error.
	 * */
	public FabricCommunicationException(String s) {
		// Message only; no cause is carried, so callers get the original error text as a string.
		super(s);
		
	}
	
	

}
