/*
 * Stand-in for the source-control file-system client library's FileSystemException: a failure of a local
 * file-system (sandbox) operation; a TeamRepositoryException as in the client library.
 */
package com.ibm.team.filesystem.client;

import com.ibm.team.repository.common.TeamRepositoryException;

public class FileSystemException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public FileSystemException(String message) {
		super(message);
	}

	public FileSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
