/*
 * Declares the operations for recording and querying change events. Item events can be created
 * through one general method that takes a numeric event type, a configuration and a UUID, or
 * through named variants for creation, modification, archiving, deletion and merging. Project-wide
 * variants cover modification, opt-in and configuration changes. Events can be found as the latest
 * one or by numeric id, deleted relative to a timestamp, and a saved event is reported by its id.
 */
package com.ibm.rqm.history.common.service;

import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;

public interface ITrsEventService {

	/**
	 * This is the only creation method that takes the event type as a plain int and receives both
	 * the configuration and the UUID explicitly; the named variants below take just the item and
	 * the process area.
	 */
	void createEvent(IItemHandle item, int eventType, IProcessAreaHandle processArea, IConfigurationHandle configuration, UUID uuid) throws TeamRepositoryException;

	void createItemCreatedEvent(IItemHandle item, IProcessAreaHandle processArea) throws TeamRepositoryException;

	void createItemModifiedEvent(IItemHandle item, IProcessAreaHandle processArea) throws TeamRepositoryException;

	void createItemArchivedEvent(IItemHandle item, IProcessAreaHandle processArea) throws TeamRepositoryException;

	void createItemDeletedEvent(IItemHandle item, IProcessAreaHandle processArea) throws TeamRepositoryException;

	/**
	 * Unlike the other variants, the merge target is given as a bare UUID, while the source is an
	 * item handle.
	 */
	void createItemMergedEvent(UUID toItem, IItemHandle fromRootItem, IProcessAreaHandle processArea, IConfigurationHandle configuration) throws TeamRepositoryException;

	void createProjectModifiedEvents(IItemHandle item, IProcessAreaHandle processArea) throws TeamRepositoryException;

	ITrsChangeEventHandle findLastChangeEvent() throws TeamRepositoryException;
	
	ITrsChangeEventHandle findChangeEvent(long changeEventId) throws TeamRepositoryException;
	
	void createProjectOptInEvents(IConfiguration projectConfiguration, IProcessAreaHandle processArea) throws TeamRepositoryException;

	void createConfigurationModifiedEvent(IConfigurationHandle configuration, IProjectAreaHandle processArea) throws TeamRepositoryException;

	void deleteExpiredEvents(Timestamp expiredLaterThan) throws TeamRepositoryException;

	void notifyEventSaved(long changeEventId) throws TeamRepositoryException;

	long resolveQueryableOrderLimit() throws TeamRepositoryException;
}
