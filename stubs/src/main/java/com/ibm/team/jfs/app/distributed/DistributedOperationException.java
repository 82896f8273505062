/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): the failure of an operation on
 * shared (distributed) data, e.g. a value that can't be serialized.
 */
package com.ibm.team.jfs.app.distributed;

public class DistributedOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DistributedOperationException(String message) {
		super(message);
	}

	public DistributedOperationException(Throwable cause) {
		super(cause);
	}

	public DistributedOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
