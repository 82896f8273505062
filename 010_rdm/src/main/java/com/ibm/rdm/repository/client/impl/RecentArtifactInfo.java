package com.ibm.rdm.repository.client.impl;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.recentartifact.Artifact;
import com.ibm.rdm.fronting.server.common.recentartifact.Entry;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

/**
 * One entry of a project's recent artifacts feed: the artifact, when it changed and in which
 * project.
 */
public class RecentArtifactInfo {

	/**
	 * Day and month names in this pattern are English, hence Locale.US when parsing. "kk" is the
	 * hour 1–24, so midnight reads as 24; for example "Tue, 05 Mar 2013 24:00:00 GMT".
	 */
	private static final String FEED_DATE_FORMAT = "EEE, dd MMM yyyy kk:mm:ss z"; //$NON-NLS-1$

	private final Entry entry;
	private final Project jfsProject;
	private String project;

	public RecentArtifactInfo(Entry entry, Project jfsProject) {
		this.entry = entry;
		this.jfsProject = jfsProject;
	}

	public Entry getEntry() {
		return entry;
	}

	/**
	 * When the artifact was last changed; the time of the call if the feed gives no date it can
	 * read.
	 */
	public Date getUpdatedDate() {
		String updated = entry.getUpdated();
		// Only a missing date falls back to the current time. Parsing a date string that is
		// present is left entirely to DateFormatUtil.
		return updated == null ? new Date() : DateFormatUtil.parse(FEED_DATE_FORMAT, updated, Locale.US);
	}

	/**
	 * The artifact's URL, resolved against the repository when the feed gives it relative; null
	 * when the entry names no artifact.
	 */
	public URL getUrl() {
		Artifact artifact = entry.getContent() == null ? null : entry.getContent().getArtifact();
		if (artifact == null || artifact.getResourceUri() == null) {
			return null;
		}
		String uri = artifact.getResourceUri();
		// Without a project the URI is used as the feed gives it, so a relative URI fails to
		// become a URL and the result is null.
		if (jfsProject != null) {
			uri = RelativeUriUtil.resolveRelativeUri(jfsProject.getRepository().getUrlString(), uri);
		}
		try {
			return new URL(uri);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * The artifact's name; null when the entry names no artifact.
	 */
	public String getName() {
		Artifact artifact = getArtifact();
		return artifact == null ? null : artifact.getName();
	}

	/**
	 * The artifact's content type (its format); null when the entry names no artifact.
	 */
	public String getMimeType() {
		Artifact artifact = getArtifact();
		return artifact == null ? null : artifact.getFormat();
	}

	/**
	 * Who last changed the artifact (the contributor the feed gives, a user id or user URL); null
	 * when the entry names no artifact.
	 */
	public String getLastModifiedBy() {
		Artifact artifact = getArtifact();
		return artifact == null ? null : artifact.getContributor();
	}

	private Artifact getArtifact() {
		return entry.getContent() == null ? null : entry.getContent().getArtifact();
	}

	/**
	 * The name of the artifact's project, once set.
	 */
	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}
}
