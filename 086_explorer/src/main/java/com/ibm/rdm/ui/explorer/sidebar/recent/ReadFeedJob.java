package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractReadFeedJob;

import java.util.Calendar;
import java.util.Date;

/**
 * Base job for reading recent activity of a project within a time frame
 */
public abstract class ReadFeedJob<ElementType> extends AbstractReadFeedJob<ElementType> {

	private Date date; // calendar time to count calendar time frames back from
	private RecentActivityUtil.RecentActivityTimeFrame frame;
	protected Project project;

	/**
	 * date is the reference point the time frame is counted back from.
	 */
	public ReadFeedJob(String name, Date date, RecentActivityUtil.RecentActivityTimeFrame frame, Project project) {
		super(name);
		this.date = date;
		this.frame = frame;
		this.project=project;
	}

	
	/**
	 * The start of this time frame, counted back from the date.
	 * 
	 * @return the since date, at the start of its day
	 */
	protected Date getSinceDate() {
		// Uses the default time zone and locale, so the start of the day is local midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		// for the since date, set time to zero to be inclusive of everything
		// on a particular day
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		// Milliseconds are not cleared, so the result can sit up to 999 ms after midnight.
		cal.set(Calendar.SECOND, 0);
		
		// Example: a reference date of March 10 at 15:30 gives March 10 00:00:00 for TODAY, March
		// 9 for YESTERDAY, March 3 for PAST_WEEK and February 10 for PAST_MONTH.
		switch (frame) {
		case YESTERDAY:
			cal.add(Calendar.DAY_OF_YEAR, -1);
			break;
		case PAST_WEEK:
			cal.add(Calendar.DAY_OF_YEAR, -7);
			break;
		case PAST_MONTH:
			// Subtracting a month clamps to the last valid day; March 31 gives the end of
			// February.
			cal.add(Calendar.MONTH, -1);
			break;
		case TODAY:
		default:
			break;
		}
		return cal.getTime();
	}

	protected RecentActivityUtil.RecentActivityTimeFrame getTimeFrame() {
		return frame;
	}
	
	public com.ibm.rdm.client.api.Project getProject() {
		return this.project.getJFSProject();
	}
	
}
