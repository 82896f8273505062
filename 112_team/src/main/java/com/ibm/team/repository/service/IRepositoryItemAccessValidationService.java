package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A service that assists in the validation of item access (read/write)
 */
public interface IRepositoryItemAccessValidationService {

	/**
	 * Special states a server can run in. They are declared beside the read and write assertions
	 * that check item access.
	 */
	public enum ServerMode {
		/**
		 * The server is in application migration mode
		 */
		APPLICATION_MIGRATION_MODE,

		/**
		 * The server is in online debug mode
		 */
		ONLINE_DEBUG_MODE,

		/**
		 * The server is renaming (its URLs change)
		 */
		SERVER_RENAME_MODE
	}


	/**
	 * Currently only if read access to an {@link IItemHandle handle's} state 
	 * is guaranteed should an implementation return without throwing an exception.
	 * @param item the {@link IItemHandle handle} of the item to be checked
	 * @throws TeamRepositoryException If read access is not guaranteed
	 */
	void assertRead(IItemHandle item) throws TeamRepositoryException;

	/**
	 * Only if write access to an {@link IItemHandle handle's} state 
	 * is guaranteed should an implementation return without throwing an exception.
	 * @param item the {@link IItemHandle handle} of the item to be checked
	 * @throws TeamRepositoryException If write access is not guaranteed
	 */
	public void assertWrite(IItemHandle item) throws TeamRepositoryException;
}
