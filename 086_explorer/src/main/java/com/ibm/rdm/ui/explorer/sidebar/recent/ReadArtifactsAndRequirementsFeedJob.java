/*
 * Feed job that fetches recent artifact and requirement infos for its project, starting from the
 * since date computed by ReadFeedJob and capped at maxResults.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import java.util.Date;
import java.util.List;

/**
 * A job that reads the most recently modified requirements and artifacts
 */
public class ReadArtifactsAndRequirementsFeedJob extends ReadFeedJob<RecentArtifactInfo> {

	private int maxResults;

	public ReadArtifactsAndRequirementsFeedJob(Project project, Date date, RecentActivityUtil.RecentActivityTimeFrame timeFrame, int maxResults) {
		super(ExplorerMessages.ReadArtifactsFeedJob_0, date, timeFrame, project);
		this.maxResults = maxResults;
	}
	
	protected List doReadResults() {
		// getSinceDate truncates the given date to midnight and steps back by the frame, so
		// PAST_WEEK from 15:30 gives midnight seven days earlier.
		return RecentActivityUtil.getRecentArtifactAndRequirementInfos(this.project, getSinceDate(), maxResults);
	}

}
