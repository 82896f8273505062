package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

public class RecentReportsFeedItem {
	
	//Report location
	private String reportLocation;
	//Report timestamp
	private String timestap;
	//Number of failed attempts for this report
	private int failedAttempts;
	
	
	/**
	 * Create the feed item 
	 * @param sReportLocation
	 * @param sReportTimestamp
	 */
	public RecentReportsFeedItem(String sReportLocation, String sReportTimestamp){
		// failedAttempts starts at 0 and only counts up.
		reportLocation = sReportLocation;
		timestap = sReportTimestamp;
	}
	
	public String getReportLocation() {
		return reportLocation;
	}
	
	public String getTimestap() {
		return timestap;
	}

	public void incrementAttemptedCounter() {
		++failedAttempts;
	}
	
	public int getFailedAttempts() {
		return failedAttempts;
	}
}
