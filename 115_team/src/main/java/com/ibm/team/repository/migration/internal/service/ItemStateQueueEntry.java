/*
 * Holds one queued item state: its item type resolved from the type database id, a handle built
 * from the item and state UUIDs, the modified time, and whether it is the item's current state.
 */
package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;

import java.util.Date;

public class ItemStateQueueEntry {

	protected boolean isCurrentItemState;
	protected ItemType type;
	protected int typeDbId;
	protected IItemHandle handle;
	protected Date modified;
	
	protected ItemStateQueueEntry(int typeDbId, UUID itemId, UUID stateId, Date modified, boolean isCurrentItemState) throws TeamRepositoryException {
		type = ItemTypesToDBIDs.INSTANCE.getType(typeDbId);
		this.typeDbId = typeDbId;
		handle = type.createItemHandle(itemId, stateId);
		// Only auditable types keep the flag computed from the query. Any other type is always
		// marked current, so a non-auditable state with no current row still shows current=true.
		this.isCurrentItemState = type.isAuditable() ? isCurrentItemState : true;
		this.modified = modified;
	}
	
	@Override
	public String toString() {
		return String.format("%s(id=%s,state=%s,modified=%s,current=%s)",
			type.getName(), handle.getItemId().getUuidValue(),
			handle.getStateId().getUuidValue(),
			modified, isCurrentItemState);
	}
}
