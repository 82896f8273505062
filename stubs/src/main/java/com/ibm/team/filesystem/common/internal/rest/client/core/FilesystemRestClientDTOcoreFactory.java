/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.core, an EMF model in the client library):
 * the factory of the core DTOs the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface FilesystemRestClientDTOcoreFactory {

	FilesystemRestClientDTOcoreFactory eINSTANCE = new FilesystemRestClientDTOcoreFactory() {
		public ContributorDTO createContributorDTO() {
			return new ContributorDTO() {
				private String userId;
				public String getUserId() { return userId; }
				public void setUserId(String value) { userId = value; }
				private String fullName;
				public String getFullName() { return fullName; }
				public void setFullName(String value) { fullName = value; }
				private String emailAddress;
				public String getEmailAddress() { return emailAddress; }
				public void setEmailAddress(String value) { emailAddress = value; }
				private String contributorItemId;
				public String getContributorItemId() { return contributorItemId; }
				public void setContributorItemId(String value) { contributorItemId = value; }
			};
		}
	};

	ContributorDTO createContributorDTO();
}
