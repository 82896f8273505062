/*
 * Thread dump entry filled by JMXInfo; lockedMons must be set before either lookup method is
 * called.
 */
package com.ibm.rdm.fronting.server.threaddump;

import java.util.ArrayList;
import java.util.List;

public class TInfo {
	public long id;
	public String name;
	public Thread.State state;
	public boolean suspended;
	public boolean innative;
	public LInfo lockinfo;
	public StackTraceElement[] elements;
	public List<LInfo> lockedSyncs;
	public List<MonInfo> lockedMons;
	public int priority;
	public boolean daemon;
	
	/**
	 * Returns the monitor locked in the given frame, or null, so the frame can be annotated.
	 */
	public MonInfo getMonInfo(StackTraceElement element) {
		for (MonInfo i : lockedMons) {
			if (element.equals(i.lockedFrame)) return i;
		}
		return null;
	}

	/**
	 * Collects monitors with no recorded frame, which cannot be shown beside any stack element.
	 */
	public List<MonInfo> getUnstackedInfos() {
		List<MonInfo> m = new ArrayList<MonInfo>();
		for (MonInfo i : lockedMons) {
			if (i.lockedFrame == null) m.add(i);
		}
		return m;
				
	}
}
