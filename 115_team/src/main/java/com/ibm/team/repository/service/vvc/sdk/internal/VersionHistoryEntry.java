/*
 * Holds one entry of a version history: the version, its creator, its creation time and optionally
 * the change set info behind it. The constructors set every field and the getters return the
 * stored values unchanged, with no copying or null checks.
 */
package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;

import java.sql.Timestamp;

public class VersionHistoryEntry implements IVersionHistoryEntry {

	private String version;
	private String creator;
	private Timestamp creationTime;
	private ChangeSetInfo changeSetInfo;

	/**
	 * Leaves changeSetInfo null, so getChangeSetInfo returns null for entries built this way.
	 */
	public VersionHistoryEntry(String version, String creator, Timestamp creationTime) {
		this.version = version;
		this.creator = creator;
		this.creationTime = creationTime;
	}

	/**
	 * changeSetInfo describes the change set that made the version; null for a version made
	 * outside a change set.
	 */
	public VersionHistoryEntry(String version, String creator, Timestamp creationTime, ChangeSetInfo changeSetInfo) {
		// Delegates first so the three shared fields are set in one place before changeSetInfo is
		// added.
		this(version, creator, creationTime);
		this.changeSetInfo = changeSetInfo;
	}


	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getCreator() {
		return creator;
	}

	@Override
	public Timestamp getCreationTime() {
		return creationTime;
	}

	@Override
	public ChangeSetInfo getChangeSetInfo() {
		return changeSetInfo;
	}
}
