/*
 * FabricManager throws this when the accessor reports its library is not loaded.
 */
package com.ibm.rdm.sspt.fabric;

public class FabricLibraryLoadException extends FabricException {

	public FabricLibraryLoadException(String s) {
		super(s);
	}
	

}
