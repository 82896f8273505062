/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a mapping event as read from the
 * mapping event feed.
 */
package com.ibm.team.jfs.app.util.urlmapping.internal;

import java.util.List;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.urlmapping.IURLMappingEvent;

public class URLMappingEvent implements IURLMappingEvent {

	private final String mappingEventId;
	private final List<URIPair> urlMappings;
	private final long modificationTime;
	private final RenameStatus renameStatus;

	public URLMappingEvent(String mappingEventId, List<URIPair> urlMappings, long modificationTime, RenameStatus renameStatus) {
		this.mappingEventId = mappingEventId;
		this.urlMappings = urlMappings;
		this.modificationTime = modificationTime;
		this.renameStatus = renameStatus;
	}

	public String getMappingEventId() {
		return mappingEventId;
	}

	public List<URIPair> getUrlMappings() {
		return urlMappings;
	}

	public long getModificationTime() {
		return modificationTime;
	}

	public RenameStatus getRenameStatus() {
		return renameStatus;
	}
}
