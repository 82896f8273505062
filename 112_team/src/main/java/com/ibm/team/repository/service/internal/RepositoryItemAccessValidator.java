/*
 * Default migration-mode validator. Every read is allowed, and a write is allowed only in
 * application migration mode and only for the change event and repository root item types.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.service.AbstractRepositoryItemAccessValidator;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;

import java.util.Arrays;
import java.util.List;

/*
 * This is the default access validator for the migration mode - it allows
 * all reads, but only writes to "Change Event" and repository root items.
 */
public class RepositoryItemAccessValidator extends AbstractRepositoryItemAccessValidator {

	public static final List<IItemType> READ_ONLY_MODE_ALLOW_WRITES;
	
	static {
		IItemType[] allowedItemTypes = { IChangeEvent.ITEM_TYPE, RepositoryRoot.ITEM_TYPE };
		
		// The list is fixed-size and backed by the array, and membership is tested with equals on
		// the item type.
		READ_ONLY_MODE_ALLOW_WRITES = Arrays.asList(allowedItemTypes);
	}
	
	public RepositoryItemAccessValidator() {
	}

	@Override
	public boolean isReadAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item) {
		return true;
	}

	@Override
	public boolean isWriteAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item) {
		// Any other mode, including a null one, denies every write.
		if (IRepositoryItemAccessValidationService.ServerMode.APPLICATION_MIGRATION_MODE == serverMode) {
			return READ_ONLY_MODE_ALLOW_WRITES.contains(item.getItemType());
		}
		return false;
	}
	
}
