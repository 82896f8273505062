package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;

/**
 * Get progress information from R:RDG
 */
public class RPEReportListener implements RPEListener {
	//Current post request
	private static ReportPostRequest reportRequest = null;
	/**
	 * Shared by every listener instance, so only one report can be tracked at a time;
	 * setReportRequest must be called before generation starts and cleanReportRequest after it
	 * ends.
	 */
	private static int status = 0;

	/**
	 * Set the current processor post request
	 * 
	 * @param repo
	 */
	static public void setReportRequest(ReportPostRequest repo) {
		// Resets progress to 0 so a new request never starts from the previous report's
		// percentage.
		reportRequest = repo;
		status = 0;
	}
	
	/**
	 * Clean current processed report
	 */
	static public void cleanReportRequest() {
		reportRequest = null;
		status = 0;
	}

	/**
	 * Process information from RPE report
	 * 
	 * @param message
	 */
	@Override
	public void progress(String message) {
		// Matching is by substring, so any message containing "ERROR" is only logged and never
		// updates status or gets published.
		if (message.contains("ERROR")) {
			PublishService.logger.error((reportRequest != null ? reportRequest.getID() + " - " : "") + message);
		} else {
			PublishService.logger.debug((reportRequest != null ? reportRequest.getID() + " - " : "") + message);
			//Update status only if request is active
			if (reportRequest != null) {
				// Status only moves through 20, 40, 60 and 80; a message matching none of these
				// keeps the last value.
				if (message.contains("Processing document")) {
					status = 20;
				} else if (message.contains("Using URL")) {
					// Replaces the raw message so the published text is the caching notice rather
					// than the original line.
					message = PublishMessages.RRDG_Status_CachingInfo;
					status = 40;
				} else if (message.contains("Finalizing document generation")) {
					status = 60;
				} else if (message.contains("Document generation finished")) {
					status = 80;
				}
				// These messages still update status above but are not published to the client.
				if (!message.contains("Processed") && !message.contains("Invalid data source") && !message.contains("Initialized") && !message.contains("Cache location")) {
					reportRequest.publishStatus(message, status);
				}
			}
		}
	}
}
