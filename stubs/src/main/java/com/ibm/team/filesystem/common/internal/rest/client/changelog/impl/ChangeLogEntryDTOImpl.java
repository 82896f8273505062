/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogEntryDTO implementation the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.*;
import com.ibm.team.filesystem.common.internal.rest.client.core.ContributorDTO;

public class ChangeLogEntryDTOImpl implements ChangeLogEntryDTO {

	private String itemId;

	private String entryType;

	private String entryName;

	private final List<ChangeLogEntryDTO> childEntries = new ArrayList<ChangeLogEntryDTO>();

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

	public List<ChangeLogEntryDTO> getChildEntries() {
		return childEntries;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getEntryType() + " " + getItemId() + " " + getEntryName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
