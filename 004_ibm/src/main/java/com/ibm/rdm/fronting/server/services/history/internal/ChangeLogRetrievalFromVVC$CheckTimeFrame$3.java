/*
 * Sorts pairs of dates by their left date, from earliest to latest, for
 * ChangeLogRetrievalFromVVC.CheckTimeFrame.
 */
package com.ibm.rdm.fronting.server.services.history.internal;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings("restriction")
class ChangeLogRetrievalFromVVC$CheckTimeFrame$3 implements
		Comparator<Pair<Date, Date>> {
	final ChangeLogRetrievalFromVVC.CheckTimeFrame checkTimeFrame;

	ChangeLogRetrievalFromVVC$CheckTimeFrame$3(ChangeLogRetrievalFromVVC.CheckTimeFrame frame) {
		checkTimeFrame = frame;
	}

	public int compare(Pair<Date, Date> p1, Pair<Date, Date> p2)
	{
		// Right dates are ignored, and equal left dates give 1, so two pairs never compare as
		// equal.
		return p1.getLeft().before(p2.getLeft()) ? -1 : 1;
	}
}
