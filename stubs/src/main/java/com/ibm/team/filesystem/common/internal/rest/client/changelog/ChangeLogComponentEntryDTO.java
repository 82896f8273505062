/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogComponentEntryDTO the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog;

public interface ChangeLogComponentEntryDTO extends ChangeLogEntryDTO {

	String getChangeType();

	void setChangeType(String value);
}
