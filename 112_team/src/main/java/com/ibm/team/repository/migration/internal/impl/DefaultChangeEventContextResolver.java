/*
 * Finds the context of a change event from the item that the event refers to, through one shared
 * instance. setRepositoryItemService must be called before getChangeEventContextId, because
 * fetchItemContext reads the itemService field. If the item no longer exists, the result is the
 * public context. Any other failure is reported through the migration event dispatcher, and the
 * result is null.
 */
package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.permission.read.IChangeEventContextResolver;

/**
 * Simple context resolver that returns the context of the item the change event refers to,
 * or the public context if that item no longer exists
 *
 */
public class DefaultChangeEventContextResolver implements
		IChangeEventContextResolver {
	
	public static DefaultChangeEventContextResolver INSTANCE = new DefaultChangeEventContextResolver();
	private IRepositoryItemService itemService;
	
	private DefaultChangeEventContextResolver() {
		//not instantiable
	}
	
	public void setRepositoryItemService(IRepositoryItemService service) {
		this.itemService = service;
	}

	public UUID getChangeEventContextId(IChangeEvent changeEvent)
			throws TeamRepositoryException {
		
		IItemHandle itemHandle = changeEvent.getItem();
		return fetchItemContext(itemHandle);
	}
	
	private UUID fetchItemContext(IItemHandle itemHandle) {
		try {
			// The complete item is fetched, but only its context id is read from it.
			IItem item = itemService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			return item.getContextId();
		} catch(ItemNotFoundException e) {
			return IContext.PUBLIC;
		} catch (Exception e) {
			String message = Messages.getServerString("_NoId.RepositoryMigrationHandlerM1.ErrorSettingChangeEventContext");
			MigrationEventDispatcher.INSTANCE.fireErrorPostProcessingChangeEvents(message, e);
			// Null, not the public context, tells the caller that no context could be found.
			return null;
		}
	}

}
