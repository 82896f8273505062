/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogWorkItemEntryDTO the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog;

import com.ibm.team.filesystem.common.internal.rest.client.core.ContributorDTO;

public interface ChangeLogWorkItemEntryDTO extends ChangeLogEntryDTO {

	int getWorkItemNumber();

	void setWorkItemNumber(int value);

	ContributorDTO getResolver();

	void setResolver(ContributorDTO value);
}
