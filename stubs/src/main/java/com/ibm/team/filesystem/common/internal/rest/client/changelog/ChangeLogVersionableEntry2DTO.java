/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogVersionableEntry2DTO the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog;

public interface ChangeLogVersionableEntry2DTO extends ChangeLogVersionableEntryDTO {

	String getShortVersionId();

	void setShortVersionId(String value);

	String getLongVersionId();

	void setLongVersionId(String value);
}
