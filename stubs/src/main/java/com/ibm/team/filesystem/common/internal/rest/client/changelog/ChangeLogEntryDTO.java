/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogEntryDTO the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog;

import java.util.List;

public interface ChangeLogEntryDTO {

	String getItemId();

	void setItemId(String value);

	String getEntryType();

	void setEntryType(String value);

	String getEntryName();

	void setEntryName(String value);

	List<ChangeLogEntryDTO> getChildEntries();
}
