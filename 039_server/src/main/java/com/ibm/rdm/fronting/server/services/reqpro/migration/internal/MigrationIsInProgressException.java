/*
 * Checked exception that carries only a message, thrown to signal that a migration is already
 * running.
 */
package com.ibm.rdm.fronting.server.services.reqpro.migration.internal;

public class MigrationIsInProgressException extends Exception {

	private static final long serialVersionUID = -5879828363669532261L;

	public MigrationIsInProgressException(String msg) {
		super(msg);
	}
}
