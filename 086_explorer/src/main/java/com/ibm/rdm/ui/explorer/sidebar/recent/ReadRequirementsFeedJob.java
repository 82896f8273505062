/*
 * Feed job that fetches recent requirement infos for its project from the ReadFeedJob since date,
 * with no result cap, and shares its job name message with the artifacts job.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import java.util.Date;
import java.util.List;

/**
 * A job that reads the most recently modified requirements
 */
public class ReadRequirementsFeedJob extends ReadFeedJob<RecentArtifactInfo> {

	/**
	 * The session parameter is the Project handed on to ReadFeedJob.
	 */
	public ReadRequirementsFeedJob (Project session, Date date, RecentActivityUtil.RecentActivityTimeFrame timeFrame) {
		super(ExplorerMessages.ReadArtifactsFeedJob_0, date, timeFrame, session);
	}

	protected List doReadResults() {
		return RecentActivityUtil.getRecentRequirementInfos(this.project, getSinceDate());
	}
}
