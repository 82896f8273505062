package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * An exception which wraps the underlying team repository exception and is used to
 * indicate to a transport that the exception was logged. 
 *
 */
public class LoggedException extends TeamRepositoryException {

	private static final long serialVersionUID = -6519703208491854554L;

	/**
	 * The cause is passed straight through; serializeException unwraps it with getCause, so a null
	 * cause leaves nothing to serialize.
	 */
	public LoggedException(Throwable cause) {
		super(cause);
	}
}
