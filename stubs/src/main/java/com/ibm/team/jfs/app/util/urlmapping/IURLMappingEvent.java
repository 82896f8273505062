/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a mapping event of a server
 * rename: its id and the URL mappings it applies.
 */
package com.ibm.team.jfs.app.util.urlmapping;

import java.util.List;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;

public interface IURLMappingEvent {

	enum RenameStatus {
		NOT_STARTED, VALIDATION, IN_PROGRESS, COMPLETED, ERROR, READ_ONLY
	}

	String getMappingEventId();

	List<URIPair> getUrlMappings();

	/** The time (milliseconds) the event was last modified. */
	long getModificationTime();

	RenameStatus getRenameStatus();
}
