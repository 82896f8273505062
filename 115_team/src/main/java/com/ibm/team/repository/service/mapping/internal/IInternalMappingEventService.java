package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.MappingEvent;

import java.util.List;

/**
 * Stores the mapping events (URL mappings of the server renames, in the order they came) of the repository.
 */
public interface IInternalMappingEventService {

	/**
	 * @param mappingEventId
	 *            the id of the mapping event after which the events are returned; null for all events
	 * @return the mapping events, oldest first
	 */
	List<MappingEvent> getMappingEvents(UUID mappingEventId) throws TeamRepositoryException;

	/**
	 * @return the mapping event with the given id, or null
	 */
	MappingEvent getMappingEvent(UUID mappingEventId) throws TeamRepositoryException;

	/**
	 * Creates and saves a mapping event; fails when an event with the id exists.
	 */
	MappingEvent createMappingEvent(List<URIPair> urlMappings, UUID mappingEventId) throws TeamRepositoryException;

	/**
	 * Saves a working copy of a mapping event.
	 *
	 * @return the saved mapping event
	 */
	MappingEvent saveMappingEvent(MappingEvent mappingEvent) throws TeamRepositoryException;

	/**
	 * @return the id of the newest mapping event, or null when there is none
	 */
	UUID getLatestMappingEventId() throws TeamRepositoryException;
}
