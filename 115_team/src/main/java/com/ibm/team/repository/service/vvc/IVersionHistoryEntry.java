package com.ibm.team.repository.service.vvc;

/**
 * One entry in a concept's version history, with its version, creator and creation time.
 */
public interface IVersionHistoryEntry {
	public String getVersion();
	public String getCreator();
	public java.sql.Timestamp getCreationTime();
	/** The change set that made the version, or null. */
	public ChangeSetInfo getChangeSetInfo();
}
