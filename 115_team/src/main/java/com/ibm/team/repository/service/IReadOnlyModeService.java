package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The server is in read-only mode while at least one lock is held (a server rename or an online migration takes one).
 */
public interface IReadOnlyModeService {

	/**
	 * @return the ids of the locks held, in the order they were added
	 */
	String[] getLocks() throws TeamRepositoryException;

	/**
	 * Adds a lock.
	 *
	 * @param lockId
	 *            the id of the lock
	 * @param exceptionClass
	 *            the exception {@link #assertNotReadOnlyMode()} throws while the lock is held (null for a plain
	 *            {@link TeamRepositoryException})
	 */
	void addLock(String lockId, Class<? extends TeamRepositoryException> exceptionClass) throws TeamRepositoryException;

	/**
	 * Once the last lock is removed, the server leaves read-only mode.
	 */
	void removeLock(String lockId) throws TeamRepositoryException;

	/**
	 * True while at least one lock is held.
	 */
	boolean isReadOnlyMode() throws TeamRepositoryException;

	/**
	 * Throws the exception of the first lock held.
	 */
	void assertNotReadOnlyMode() throws TeamRepositoryException;
}
