/*
 * Checked FabricException subtype that carries only a message string.
 */
package com.ibm.rdm.sspt.fabric;

public class FabricOutOfResourceException extends FabricException {
	
	public FabricOutOfResourceException(String s) {
		super(s);
	}
}
