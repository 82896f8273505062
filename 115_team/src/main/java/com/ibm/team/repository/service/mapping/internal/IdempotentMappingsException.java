package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A mapping event whose URL mappings change nothing in the mapping table (they were applied before).
 */
public class IdempotentMappingsException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * A subclass of TeamRepositoryException: catch it before TeamRepositoryException to tell a
	 * repeated event from a failure.
	 */
	public IdempotentMappingsException(String message) {
		super(message);
	}
}
