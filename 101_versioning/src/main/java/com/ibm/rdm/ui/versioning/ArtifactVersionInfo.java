/*
 * Holds one entry in a version history: a revision Entry, optionally the baseline it belongs to,
 * and the URL used to open it, built only through the two factory methods.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RevisionUtil;

import java.util.Date;

public class ArtifactVersionInfo {
	private String url;
	private RevisionUtil.Baseline snapshot;
	private Entry revisionEntry;
	
	private ArtifactVersionInfo() {
	}
	
	/**
	 * The URL is the revision URL, then '&', then the baseline query that BaselineUtil appends for
	 * snapshot.url; snapshot must be non-null here.
	 */
	public static ArtifactVersionInfo create(Entry versionEntry, RevisionUtil.Baseline snapshot) {
		ArtifactVersionInfo newInfo = new ArtifactVersionInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(versionEntry.getUrl().toString());
		sb.append('&');
		BaselineUtil.appendBaselineQuery(sb, snapshot.url);
		newInfo.url = sb.toString();
		newInfo.snapshot = snapshot;
		newInfo.revisionEntry = versionEntry;
		return newInfo;
	}
	
	/**
	 * A plain entry: its URL is the revision URL unchanged and its snapshot stays null, which is
	 * what callers test to tell plain from snapshot entries.
	 */
	public static ArtifactVersionInfo create(Entry versionEntry) {
		ArtifactVersionInfo newInfo = new ArtifactVersionInfo();
		newInfo.url = versionEntry.getUrl().toString();
		newInfo.revisionEntry = versionEntry;
		return newInfo;
	}

	public Date getLastModifiedDate() {
		return revisionEntry.getLastModifiedDate();
	}
	
	public RevisionUtil.Baseline getSnapshot() {
		return snapshot;
	}
	
	public String getUrl() {
		return url;
	}
	
	public Entry getRevisionEntry() {
		return revisionEntry;
	}
}
