/*
 * Reads the recent-artifact feed: doReadResults asks RecentActivityUtil for artifact infos of the
 * inherited project since the date getSinceDate returns, and the job is labelled with a localized
 * message.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import java.util.Date;
import java.util.List;

public class ReadArtifactsFeedJob extends ReadFeedJob {

	public ReadArtifactsFeedJob(Project project, Date lastUpdate, RecentActivityUtil.RecentActivityTimeFrame timeFrame) {
		super(ExplorerMessages.ReadArtifactsFeedJob_0, lastUpdate, timeFrame, project); 
	}

	protected List doReadResults() {
		return RecentActivityUtil.getRecentArtifactInfos(project, getSinceDate());
	}
}
