/*
 * Unchecked exception that only wraps a cause and carries no error category.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

public class TerminalMigrationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TerminalMigrationException(Throwable cause) {
		super(cause);
	}

}
