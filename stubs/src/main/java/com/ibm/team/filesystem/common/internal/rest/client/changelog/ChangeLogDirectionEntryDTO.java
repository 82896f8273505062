/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogDirectionEntryDTO the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog;

public interface ChangeLogDirectionEntryDTO extends ChangeLogEntryDTO {

	String getFlowDirection();

	void setFlowDirection(String value);
}
