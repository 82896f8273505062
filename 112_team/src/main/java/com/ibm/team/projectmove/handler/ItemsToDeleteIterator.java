/*
 * Collects item handles to be deleted, buffering each handle from queryResult unchanged and
 * handing them out in FIFO order. The type list and project areas go to the superclass; this class
 * overrides only the buffering, the iteration and the public-type fetch.
 */
package com.ibm.team.projectmove.handler;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.List;

public class ItemsToDeleteIterator<T extends IItemHandle> extends AbstractItemHandleQueryIterator<T> {

	private List<IItemHandle> itemHandlesToDelete = new ArrayList<IItemHandle>(1);

	public ItemsToDeleteIterator(IServerQueryService queryService, List<IItemType> itemTypes,
			List<IItemHandle> projectAreasToMove) {
		super(queryService, itemTypes, projectAreasToMove);
	}

	/**
	 * If the buffer is empty, only one refresh is tried. When that refresh adds nothing, the
	 * result is false.
	 */
	public boolean hasNext() throws TeamRepositoryException {
		if (itemHandlesToDelete.size() != 0) {
			return true;
		} else {
			refreshItemsToMove();
			if (itemHandlesToDelete.size() != 0) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public T next() throws TeamRepositoryException {
		// The buffer is refilled here too, so next works without a preceding hasNext call.
		if (itemHandlesToDelete.size() == 0) {
			refreshItemsToMove();
		}
		if (itemHandlesToDelete.size() == 0) {
			throw new TeamRepositoryException("No more items to delete");
		}
		IItemHandle itemHandle = itemHandlesToDelete.get(0);
		itemHandlesToDelete.remove(0);
		return (T) itemHandle;
	}
	
	/**
	 * Left empty, so this class issues no query for a public type.
	 */
	protected void fetchItemsForPublicType(IItemType itemType) throws TeamRepositoryException {
		
	}
	
	/**
	 * Every handle is buffered as-is, whatever its kind, one per call.
	 */
	protected void processNextItemHandle() throws TeamRepositoryException {
		IItemHandle itemHandle = queryResult.nextHandle();
		itemHandlesToDelete.add(itemHandle);
	}

}
