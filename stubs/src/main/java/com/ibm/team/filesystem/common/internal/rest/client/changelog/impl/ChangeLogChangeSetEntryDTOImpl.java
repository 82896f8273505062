/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogChangeSetEntryDTO implementation the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.*;
import com.ibm.team.filesystem.common.internal.rest.client.core.ContributorDTO;

/**
 * Keeps a change-set entry in plain fields and three lists, each created once, so setters notify
 * no one as EMF objects would. toString gives "ChangeLogChangeSetEntryDTOImpl[type id name]", a
 * format of this stub, not EMF's generated attribute listing.
 */
public class ChangeLogChangeSetEntryDTOImpl implements ChangeLogChangeSetEntryDTO {

	private String itemId;

	private String entryType;

	private String entryName;

	private ContributorDTO creator;

	private long creationDate;

	private final List<ChangeLogEntryDTO> childEntries = new ArrayList<ChangeLogEntryDTO>();

	private final List<ChangeLogWorkItemEntryDTO> workItems = new ArrayList<ChangeLogWorkItemEntryDTO>();

	private final List<ChangeLogOslcLinkEntryDTO> oslcLinks = new ArrayList<ChangeLogOslcLinkEntryDTO>();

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

	public ContributorDTO getCreator() {
		return creator;
	}

	public void setCreator(ContributorDTO value) {
		this.creator = value;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long value) {
		this.creationDate = value;
	}

	public List<ChangeLogEntryDTO> getChildEntries() {
		return childEntries;
	}

	public List<ChangeLogWorkItemEntryDTO> getWorkItems() {
		return workItems;
	}

	public List<ChangeLogOslcLinkEntryDTO> getOslcLinks() {
		return oslcLinks;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getEntryType() + " " + getItemId() + " " + getEntryName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
