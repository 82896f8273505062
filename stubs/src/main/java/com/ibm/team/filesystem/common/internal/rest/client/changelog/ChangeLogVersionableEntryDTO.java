/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogVersionableEntryDTO the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog;

import java.util.List;

public interface ChangeLogVersionableEntryDTO extends ChangeLogEntryDTO {

	boolean isResolved();

	void setResolved(boolean value);

	List<String> getSegments();
}
