package com.ibm.rdm;

/**
 * An IP address or subnet mask that is not well formed: the text, and the position of the part
 * found wrong.
 */
public class InvalidIpException extends Exception {

	public InvalidIpException(String sAddress, int iPosition) {
		super("Invalid IP address: " + sAddress + " (at part " + iPosition + ")");
	}
}
