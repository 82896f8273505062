package com.ibm.rdm.ui.explorer.userdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Reads, for the sections of a user dashboard, the artifacts and requirements changed in the
 * user's projects of the repository within the last six months. The sections share one read: the
 * result is read on first demand and kept until reset.
 */
public class ResourceFetcher {

	private final Repository repository;
	private List<RecentArtifactInfo> result;
	private long timestamp;

	public ResourceFetcher(Repository repository) {
		this.repository = repository;
	}

	/**
	 * The recent artifacts, newest first; read now when there is no kept result.
	 */
	public synchronized List<RecentArtifactInfo> getResult() {
		// The methods are synchronized, so sections that ask at the same time wait for one read
		// instead of each reading.
		if (result == null) {
			refresh();
		}
		return result;
	}

	/**
	 * Reads the recent artifacts again.
	 */
	public synchronized void refresh() {
		List<Project> projects = UserDashboardUtil.getProjects(repository);
		List<RecentArtifactInfo> infos = RecentActivityUtil.getRecentArtifactAndRequirementInfos(
				projects.toArray(new Project[projects.size()]), getSinceDate());
		// A null answer is kept as an empty list, so the result stays non-null and getResult does
		// not read again on every call.
		result = infos == null ? Collections.<RecentArtifactInfo> emptyList() : infos;
		// Set only after the read succeeds; if the query throws, the previous result and timestamp
		// stay.
		timestamp = System.currentTimeMillis();
	}

	/**
	 * Drops the kept result; the next getResult reads again.
	 */
	public synchronized void reset() {
		result = null;
		timestamp = 0;
	}

	/**
	 * When the kept result was read (milliseconds); 0 when there is none.
	 */
	public synchronized long getTimestamp() {
		return timestamp;
	}

	private Date getSinceDate() {
		Calendar calendar = Calendar.getInstance();
		// Calendar clamps the day: a 31st whose month six back has fewer days gives that month's
		// last day.
		calendar.add(Calendar.MONTH, -6);
		return calendar.getTime();
	}
}
