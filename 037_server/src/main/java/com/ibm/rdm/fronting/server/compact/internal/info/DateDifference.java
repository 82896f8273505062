/*
 * Turns the time since a given date into a short relative phrase by comparing it with the current
 * clock against fixed millisecond thresholds.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import java.util.Date;

public class DateDifference {

	private static final int SECOND = 1000;
	private static final int MINUTE = 60000;
	private static final int HOUR = 3600000;
	private static final int DAY = 86400000;
	/**
	 * The long literal keeps the product in long range: 365 × 86,400,000 is 31,536,000,000, past
	 * the int limit.
	 */
	private static final long YEAR = 365L * DAY;

	public static String diff(Date date) {
		Date now = new Date();
		long duration = now.getTime() - date.getTime(); 

		// Thresholds are checked smallest first; a future date gives a negative duration and so
		// "Now", and 2,700,000 ms gives "45 minutes ago".
		if (duration < 7 * SECOND) {
			return "Now";
		} else if (duration < MINUTE) { 
			return (int)Math.floor(duration / SECOND) + " seconds ago";
		} else if (duration < 2 * MINUTE) { 
			return "About 1 minute ago";
		} else if (duration < HOUR) { 
			return  (int)Math.floor(duration / MINUTE) + " minutes ago";
		} else if (duration < 2 * HOUR) { 
			return  "About 1 hour ago";
		} else if (duration < DAY) {
			return  (int)Math.floor(duration / HOUR) + " hours ago";
		} else if (duration > DAY && duration < 2 * DAY) { 
			return "Yesterday";
		} else if (duration < YEAR) { 
			return (int)Math.floor(duration / DAY) + " days ago";
		} else  {
			return "Over a year ago";
		} 
	}

}
