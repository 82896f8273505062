/*
 * Sorts Date values from earliest to latest for ChangeLogRetrievalFromVVC.CheckTimeFrame.
 */
package com.ibm.rdm.fronting.server.services.history.internal;

import java.util.Comparator;
import java.util.Date;

@SuppressWarnings("restriction")
class ChangeLogRetrievalFromVVC$CheckTimeFrame$1 implements
		Comparator<Date> {
	final ChangeLogRetrievalFromVVC.CheckTimeFrame checkTimeFrame;

	ChangeLogRetrievalFromVVC$CheckTimeFrame$1(ChangeLogRetrievalFromVVC.CheckTimeFrame frame) {
		checkTimeFrame = frame;
	}

	public int compare(Date d1, Date d2)
	{
		// Returns -1 only when d1 is earlier; equal dates give 1, so 0 is never returned.
		return d1.before(d2) ? -1 : 1;
	}
}
