/*
 * Stand-in for com.ibm.sysmgt.powerapi.PowerException of the systems-management server's power
 * management, which can't be had. Raised when a power task cannot be started.
 */
package com.ibm.sysmgt.powerapi;

public class PowerException extends Exception {
	private static final long serialVersionUID = 1L;

	public PowerException(String message) {
		super(message);
	}
}
