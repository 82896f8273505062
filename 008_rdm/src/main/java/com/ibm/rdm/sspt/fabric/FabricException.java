/*
 * Checked base type that every fabric error subclass extends; it carries only a message.
 */
package com.ibm.rdm.sspt.fabric;

public class FabricException extends Exception {
	
	public FabricException(String error){
		
		super(error);
	}
	
}
