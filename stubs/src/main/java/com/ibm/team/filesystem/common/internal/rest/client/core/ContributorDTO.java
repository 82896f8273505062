/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.core, an EMF model in the client library):
 * the ContributorDTO the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ContributorDTO {

	String getUserId();

	void setUserId(String value);

	String getFullName();

	void setFullName(String value);

	String getEmailAddress();

	void setEmailAddress(String value);

	String getContributorItemId();

	void setContributorItemId(String value);
}
