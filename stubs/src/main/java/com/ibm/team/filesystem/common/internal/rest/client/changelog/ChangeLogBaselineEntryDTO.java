/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the ChangeLogBaselineEntryDTO the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog;

import com.ibm.team.filesystem.common.internal.rest.client.core.ContributorDTO;

public interface ChangeLogBaselineEntryDTO extends ChangeLogEntryDTO {

	int getBaselineId();

	void setBaselineId(int value);

	ContributorDTO getCreator();

	void setCreator(ContributorDTO value);

	long getCreationDate();

	void setCreationDate(long value);
}
