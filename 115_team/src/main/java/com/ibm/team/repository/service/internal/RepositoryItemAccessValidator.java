package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.service.AbstractRepositoryItemAccessValidator;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;

import java.util.Arrays;
import java.util.List;

/**
 * Implements default Repository Server logic for item access validation.
 */
public class RepositoryItemAccessValidator extends AbstractRepositoryItemAccessValidator {
	
	/**
	 * Item types that may still be written in application migration and server rename modes; the
	 * list is fixed in size, because Arrays.asList rejects add and remove.
	 */
	public static final List<IItemType> READ_ONLY_MODE_ALLOW_WRITES = Arrays.asList(IChangeEvent.ITEM_TYPE, RepositoryRoot.ITEM_TYPE);

	/**
	 * Always allows read operations.
	 */
	@Override
	public boolean isReadAllowed(IRepositoryItemAccessValidationService.ServerMode mode, IItemHandle handle) {
		return true;
	}

	/**
	 * In application migration mode and server rename mode, allows only writes
	 * of change events and the repository root. Denies writes in all other modes.
	 */
	@Override
	public boolean isWriteAllowed(IRepositoryItemAccessValidationService.ServerMode mode, IItemHandle handle) {
		if (IRepositoryItemAccessValidationService.ServerMode.APPLICATION_MIGRATION_MODE == mode
				|| IRepositoryItemAccessValidationService.ServerMode.SERVER_RENAME_MODE == mode) {
			// In these modes only change events and the repository root may be written, and a null
			// handle would throw here.
			return READ_ONLY_MODE_ALLOW_WRITES.contains(handle.getItemType());
		}
		// Every other mode refuses writes, including any server mode added later.
		return false;
	}

}
