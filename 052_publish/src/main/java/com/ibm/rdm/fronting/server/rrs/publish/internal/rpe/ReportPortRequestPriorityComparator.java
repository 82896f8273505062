package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import java.util.Comparator;

/**
 * Compare report priority
 *
 */
 class ReportPortRequestPriorityComparator implements Comparator<ReportPostRequest> {

	/**
	 * Compare the priority, with the time they were created 
	 * @param report1
	 * @param report2
	 */
	@Override
	public int compare(ReportPostRequest report1, ReportPostRequest report2) {
		// Lower integer priority sorts first; equal priorities fall back to the earlier request
		// time, so the order is first come, first served within a level.
		if (report1.getPrioriry().getIntValue() > report2.getPrioriry().getIntValue()) {
			return 1; 
		}
		if (report1.getPrioriry().getIntValue()  < report2.getPrioriry().getIntValue() ){
			return -1;
		}
		//If priority is same for both, then compare the request time
		return report1.getRequestTime().compareTo(report2.getRequestTime());
	}
}
