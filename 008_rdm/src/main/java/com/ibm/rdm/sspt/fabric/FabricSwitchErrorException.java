package com.ibm.rdm.sspt.fabric;

/**
 * Type to indicate that the operation failed due to a switch error.
 */

public class  FabricSwitchErrorException extends FabricException{
	
	/**
	 * Class constructor.
	 * @param s String that describes the error.
	 * */
	public FabricSwitchErrorException(String s) {
		// Message only; no cause is carried.
		super(s);
		
	}
	

}
