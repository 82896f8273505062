package com.ibm.rdm.sspt.fabric;

/**
 * Type to indicate that the operation failed because there was a failure during zoning. 
 * Zone count limit.
 */

public class FabricZoningErrorException extends FabricException {

	
	
	/**
	 * Class constructor.
	 * @param s String that describes the error.
	 * */
	public FabricZoningErrorException(String s) {
		// Message only; no cause is carried.
		super(s);
		
	}
	

}
