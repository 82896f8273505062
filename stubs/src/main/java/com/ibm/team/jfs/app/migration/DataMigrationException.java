/*
 * Stand-in for the storage server's data-migration client (com.ibm.team.jfs.app.migration): the
 * failure of a data migration step (reading a storage area or a revision, or a transformer that
 * failed on a revision).
 */
package com.ibm.team.jfs.app.migration;

public class DataMigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataMigrationException(String message) {
		super(message);
	}

	public DataMigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
