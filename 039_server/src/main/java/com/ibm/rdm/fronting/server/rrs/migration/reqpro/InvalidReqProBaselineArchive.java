/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

public class InvalidReqProBaselineArchive extends Exception {
	
	private static final long serialVersionUID = -5630453993281101451L;

	public InvalidReqProBaselineArchive(String message) {
	        super(message);
	}
}
