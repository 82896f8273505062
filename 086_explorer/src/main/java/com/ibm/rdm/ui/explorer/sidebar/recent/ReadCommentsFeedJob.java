/*
 * Feed job that fetches recent comment infos for its project, starting from the ReadFeedJob since
 * date. It reads them through a RecentActivityUtilHelper rather than the static utility the
 * sibling jobs call.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import java.util.Date;
import java.util.List;

/**
 * A job that reads the most recent comments
 */
public class ReadCommentsFeedJob extends ReadFeedJob<RecentCommentInfo> {
	private RecentActivityUtil.RecentActivityUtilHelper recentActvityUtilHelper;

	public ReadCommentsFeedJob(Project project, Date date, RecentActivityUtil.RecentActivityTimeFrame timeFrame) {
		// Uses the helper's DEFAULT instance; the other constructor lets a caller substitute its
		// own helper.
		this(project, RecentActivityUtil.RecentActivityUtilHelper.DEFAULT, date, timeFrame);
	}

	public ReadCommentsFeedJob(Project project,
			RecentActivityUtil.RecentActivityUtilHelper recentActivityUtilHelper, Date date,
			RecentActivityUtil.RecentActivityTimeFrame timeFrame) {
		super(ExplorerMessages.ReadCommentsFeedJob_0, date, timeFrame, project);
		this.recentActvityUtilHelper = recentActivityUtilHelper;
	}

	protected List doReadResults() {
		// Only the helper supplied at construction is queried, so it must be non-null.
		return recentActvityUtilHelper.getRecentCommentInfos(this.project, getSinceDate());
	}

}
