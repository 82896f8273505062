package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * Enumeration that represents the kind of transaction that can be performed.
 */
public enum RqTransactionType {

	/**
	 * The kinds of change a transaction can apply.
	 */
	INSERT,
	UPDATE,
	DELETE;
}
