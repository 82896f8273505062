/*
 * Stand-in for the storage server's data-migration client (com.ibm.team.jfs.app.migration): a
 * transformer that decides itself what a failure on one revision does to the migration.
 */
package com.ibm.team.jfs.app.migration;

public interface IDataMigrationTransformer2 extends IDataMigrationTransformer {

	public enum ErrorResponse {
		/** The migration of the storage area stops with the exception. */
		THROW,
		/** The revision is skipped and the migration goes on. */
		IGNORE
	}

	ErrorResponse processError(DataMigrationException exception);
}
