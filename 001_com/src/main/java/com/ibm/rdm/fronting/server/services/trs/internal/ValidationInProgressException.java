package com.ibm.rdm.fronting.server.services.trs.internal;

/**
 * Checked exception whose message is also stored and returned by getUUID, so the text passed in
 * doubles as the identifier that callers read back.
 */
public class ValidationInProgressException extends Exception {
	
	private static final long serialVersionUID = 7488711082034720150L;
	private String UUID;

	public ValidationInProgressException(String message) {
		   super(message);
		   this.UUID=message;
	}
	
	public String getUUID() {
		return UUID;
	}
}
