/*
 * Unchecked exception that carries the cause of a migration failure together with an
 * ErrorCategory, which callers read back through getErrorCategory to classify it.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

public class SoftMigrationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum ErrorCategory {
		Dashboards,
		LastResortTransformerUsed,
		Unknown,
		Update,
		Validation;
	}

	private final ErrorCategory errorCategory;

	public SoftMigrationException(Throwable cause, ErrorCategory errorCategory) {
		super(cause);
		this.errorCategory = errorCategory;
	}

	public ErrorCategory getErrorCategory() {
		return errorCategory;
	}

}
