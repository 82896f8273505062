/*
 * Stand-in for the file-system client REST DTO model (com.ibm.team.filesystem.common.internal.rest.client.changelog, an EMF model in the client library):
 * the factory the change log code reads and writes, with a plain implementation made by the factory.
 */
package com.ibm.team.filesystem.common.internal.rest.client.changelog;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.impl.*;

/**
 * One shared anonymous instance makes plain Java objects for each of the ten DTO types; unlike the
 * EMF-generated factory, the objects it returns are not EMF objects, so setting a field sends no
 * change notification.
 */
public interface FilesystemRestClientDTOchangelogFactory {

	FilesystemRestClientDTOchangelogFactory eINSTANCE = new FilesystemRestClientDTOchangelogFactory() {
		public ChangeLogEntryDTO createChangeLogEntryDTO() {
			return new ChangeLogEntryDTOImpl();
		}
		public ChangeLogRootEntryDTO createChangeLogRootEntryDTO() {
			return new ChangeLogRootEntryDTOImpl();
		}
		public ChangeLogDirectionEntryDTO createChangeLogDirectionEntryDTO() {
			return new ChangeLogDirectionEntryDTOImpl();
		}
		public ChangeLogComponentEntryDTO createChangeLogComponentEntryDTO() {
			return new ChangeLogComponentEntryDTOImpl();
		}
		public ChangeLogBaselineEntryDTO createChangeLogBaselineEntryDTO() {
			return new ChangeLogBaselineEntryDTOImpl();
		}
		public ChangeLogChangeSetEntryDTO createChangeLogChangeSetEntryDTO() {
			return new ChangeLogChangeSetEntryDTOImpl();
		}
		public ChangeLogWorkItemEntryDTO createChangeLogWorkItemEntryDTO() {
			return new ChangeLogWorkItemEntryDTOImpl();
		}
		public ChangeLogOslcLinkEntryDTO createChangeLogOslcLinkEntryDTO() {
			return new ChangeLogOslcLinkEntryDTOImpl();
		}
		public ChangeLogVersionableEntryDTO createChangeLogVersionableEntryDTO() {
			return new ChangeLogVersionableEntryDTOImpl();
		}
		public ChangeLogVersionableEntry2DTO createChangeLogVersionableEntry2DTO() {
			return new ChangeLogVersionableEntry2DTOImpl();
		}
	};

	ChangeLogEntryDTO createChangeLogEntryDTO();

	ChangeLogRootEntryDTO createChangeLogRootEntryDTO();

	ChangeLogDirectionEntryDTO createChangeLogDirectionEntryDTO();

	ChangeLogComponentEntryDTO createChangeLogComponentEntryDTO();

	ChangeLogBaselineEntryDTO createChangeLogBaselineEntryDTO();

	ChangeLogChangeSetEntryDTO createChangeLogChangeSetEntryDTO();

	ChangeLogWorkItemEntryDTO createChangeLogWorkItemEntryDTO();

	ChangeLogOslcLinkEntryDTO createChangeLogOslcLinkEntryDTO();

	ChangeLogVersionableEntryDTO createChangeLogVersionableEntryDTO();

	ChangeLogVersionableEntry2DTO createChangeLogVersionableEntry2DTO();
}
