/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogVersionableEntry2DTO implementation the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.*;
import com.ibm.team.filesystem.common.internal.rest.client.core.ContributorDTO;

/**
 * Keeps a versionable entry's resolved flag, short and long version ids, child entries and
 * segments in plain fields and lists, without EMF's change notification. toString prints only the
 * class name, entry type, item id and entry name, in this stub's own bracketed format.
 */
public class ChangeLogVersionableEntry2DTOImpl implements ChangeLogVersionableEntry2DTO {

	private String itemId;

	private String entryType;

	private String entryName;

	private boolean resolved;

	private String shortVersionId;

	private String longVersionId;

	private final List<ChangeLogEntryDTO> childEntries = new ArrayList<ChangeLogEntryDTO>();

	private final List<String> segments = new ArrayList<String>();

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String value) {
		this.itemId = value;
	}

	public String getEntryType() {
		return entryType;
	}

	public void setEntryType(String value) {
		this.entryType = value;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String value) {
		this.entryName = value;
	}

	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean value) {
		this.resolved = value;
	}

	public String getShortVersionId() {
		return shortVersionId;
	}

	public void setShortVersionId(String value) {
		this.shortVersionId = value;
	}

	public String getLongVersionId() {
		return longVersionId;
	}

	public void setLongVersionId(String value) {
		this.longVersionId = value;
	}

	public List<ChangeLogEntryDTO> getChildEntries() {
		return childEntries;
	}

	public List<String> getSegments() {
		return segments;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getEntryType() + " " + getItemId() + " " + getEntryName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
