/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): the mapping events a server
 * rename has to process.
 */
package com.ibm.team.jfs.app.util.urlmapping;

import java.util.List;

public interface IURLMappingService {

	/** The events to process, oldest first. */
	List<IURLMappingEvent> getAllUrlMappingEvents() throws URLMappingException;
}
