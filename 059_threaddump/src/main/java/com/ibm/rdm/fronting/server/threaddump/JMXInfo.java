/*
 * Gathers a snapshot of the running JVM from the platform MXBeans (threads, deadlocks, memory
 * pools, class loading) and copies it into plain holder objects. getStackTraces is the main path:
 * it dumps every thread into a TInfo with its blocking lock, held synchronizers and held monitors,
 * then adds priority and daemon flags by matching thread ids against live Thread objects. Deadlock
 * detection and thread dumping each fall back to older, less detailed MXBean calls when the newer
 * method raises a LinkageError.
 */
package com.ibm.rdm.fronting.server.threaddump;

import java.lang.management.ThreadInfo;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class JMXInfo {

	public boolean isSupported() {

		return true;
	}

	@SuppressWarnings("restriction")
	public long[] getDeadlocks() {
		java.lang.management.ThreadMXBean tb = java.lang.management.ManagementFactory.getThreadMXBean();

		long[] deadlocks = null;
		// findDeadlockedThreads also counts ownable synchronizers; if the runtime lacks it,
		// detection falls back to monitors only.
		try {
			deadlocks = tb.findDeadlockedThreads();
		} catch (LinkageError e) {
			deadlocks = tb.findMonitorDeadlockedThreads();
		}
		// Both calls return null when no threads are deadlocked, so callers always get an array,
		// possibly empty.
		if (deadlocks == null) {
			deadlocks = new long[0];
		}

		return deadlocks;
	}

	/**
	 * Linear scan that returns the first entry with the given id, or null if none matches.
	 */
	public TInfo findTInfoById(Collection<TInfo> infos, long id) {
		for (TInfo info : infos) {
			if (info.id == id)
				return info;
		}
		return null;
	}

	private Thread findThreadById(Collection<Thread> threads, long id) {
		for (Thread thread : threads) {
			if (thread.getId() == id)
				return thread;
		}
		return null;
	}

	@SuppressWarnings("restriction")
	public List<TInfo> getStackTraces() {

		List<TInfo> infos = new ArrayList<TInfo>();

		java.lang.management.ThreadMXBean tb = java.lang.management.ManagementFactory.getThreadMXBean();

		try {

			// Monitor and synchronizer data are requested only when supported, since asking for
			// unsupported data makes dumpAllThreads throw.
			java.lang.management.ThreadInfo[] info = tb.dumpAllThreads(tb.isObjectMonitorUsageSupported(), tb.isSynchronizerUsageSupported());

			for (java.lang.management.ThreadInfo threadInfo : info) {
				TInfo t = new TInfo();
				t.name = threadInfo.getThreadName();
				t.id = threadInfo.getThreadId();
				t.state = threadInfo.getThreadState();
				t.elements = threadInfo.getStackTrace();
				t.innative = threadInfo.isInNative();
				t.suspended = threadInfo.isSuspended();

				LInfo lockinfo = null;
				// The lock is null when the thread is not blocked or waiting, and then lockinfo
				// stays null.
				if (threadInfo.getLockInfo() != null) {
					lockinfo = new LInfo();
					lockinfo.className = threadInfo.getLockInfo().getClassName();
					lockinfo.hashcode = threadInfo.getLockInfo().getIdentityHashCode();
					t.lockinfo = lockinfo;
				}

				infos.add(t);

				t.lockedSyncs = new ArrayList<LInfo>();

				for (java.lang.management.LockInfo lock : threadInfo.getLockedSynchronizers()) {
					LInfo lockedSync = new LInfo();
					lockedSync.className = lock.getClassName();
					lockedSync.hashcode = lock.getIdentityHashCode();
					t.lockedSyncs.add(lockedSync);
				}

				t.lockedMons = new ArrayList<MonInfo>();
				for (java.lang.management.MonitorInfo mon : threadInfo.getLockedMonitors()) {
					MonInfo monInfo = new MonInfo();
					monInfo.lockedDepth = mon.getLockedStackDepth();
					monInfo.lockedFrame = mon.getLockedStackFrame();
					monInfo.className = mon.getClassName();
					monInfo.hashcode = mon.getIdentityHashCode();
					t.lockedMons.add(monInfo);
				}
			}
		} catch (LinkageError e) {
			// Older path with no lock data; the lists become immutable empty lists so TInfo's
			// loops still work. A depth of Integer.MAX_VALUE asks for full stacks.
			ThreadInfo[] info0 = tb.getThreadInfo(tb.getAllThreadIds(), Integer.MAX_VALUE);

			for (java.lang.management.ThreadInfo threadInfo : info0) {
				TInfo t = new TInfo();
				t.name = threadInfo.getThreadName();
				t.id = threadInfo.getThreadId();
				t.state = threadInfo.getThreadState();
				t.elements = threadInfo.getStackTrace();
				t.innative = threadInfo.isInNative();
				t.suspended = threadInfo.isSuspended();
				t.lockedMons = Collections.emptyList();
				t.lockedSyncs = Collections.emptyList();

				infos.add(t);
			}
		}

		// ThreadInfo carries no priority or daemon flag, so these come from live Thread objects. A
		// thread that ended between the two calls is not found and keeps priority 0 and daemon
		// false.
		Map<Thread, java.lang.StackTraceElement[]> threads = Thread.getAllStackTraces();

		for (TInfo tInfo : infos) {
			Thread t = findThreadById(threads.keySet(), tInfo.id);
			if (t != null) {
				tInfo.priority = t.getPriority();
				tInfo.daemon = t.isDaemon();
			}
		}

		return infos;

	}

	@SuppressWarnings("restriction")
	public List<JMXMemoryPool> snapshot() {
		List<JMXMemoryPool> result = new ArrayList<JMXMemoryPool>();
		try {
			java.lang.management.MemoryMXBean memoryBean = java.lang.management.ManagementFactory.getMemoryMXBean();
			List<java.lang.management.MemoryPoolMXBean> list = java.lang.management.ManagementFactory.getMemoryPoolMXBeans();

			java.lang.management.MemoryUsage memoryUsage = memoryBean.getNonHeapMemoryUsage();

			// The aggregate non-heap entry is always first, followed by one entry per pool in
			// MXBean order.
			JMXMemoryPool nonheap = new JMXMemoryPool();
			nonheap.name = "Non Heap";
			nonheap.memoryUsage = this.copyMemoryUsage(memoryUsage);
			nonheap.heap = false;
			result.add(nonheap);

			for (java.lang.management.MemoryPoolMXBean memoryPoolMXBean : list) {
				JMXMemoryPool pool = new JMXMemoryPool();
				pool.name = memoryPoolMXBean.getName();
				pool.memoryUsage = this.copyMemoryUsage(memoryPoolMXBean.getUsage());
				pool.heap = memoryPoolMXBean.getType() == java.lang.management.MemoryType.HEAP;
				result.add(pool);
			}

			return result;
		} catch (Exception e) {
			// does not matter
		}
		return result;
	}

	@SuppressWarnings("restriction")
	public JMXClassLoadingInfo getClassLoadingInfo() {
		JMXClassLoadingInfo cli = new JMXClassLoadingInfo();
		java.lang.management.ClassLoadingMXBean classLoadingBean = java.lang.management.ManagementFactory.getClassLoadingMXBean();
		cli.loadedClassCount = classLoadingBean.getLoadedClassCount();
		cli.totalLoadedClassCount = classLoadingBean.getTotalLoadedClassCount();
		cli.unloadedClassCount = classLoadingBean.getUnloadedClassCount();
		return cli;
	}

	@SuppressWarnings("restriction")
	public long getThreadCpuTime(long threadId) {
		java.lang.management.ThreadMXBean tb = java.lang.management.ManagementFactory.getThreadMXBean();
		// Returns -1 when CPU time measurement is disabled or the thread is not alive.
		return tb.getThreadCpuTime(threadId);
	}

	public long getThreadId(Thread t) {
		return t.getId();
	}

	@SuppressWarnings("restriction")
	private JMXMemoryUsage copyMemoryUsage(java.lang.management.MemoryUsage memoryUsage) {
		JMXMemoryUsage m = new JMXMemoryUsage();
		m.committed = memoryUsage.getCommitted();
		m.init = memoryUsage.getInit();
		m.max = memoryUsage.getMax();
		m.used = memoryUsage.getUsed();
		return m;
	}

	/**
	 * These holders are non-static inner classes, so creating one needs an enclosing JMXInfo
	 * instance.
	 */
	public class JMXMemoryPool {
		public String name;
		public JMXMemoryUsage memoryUsage;
		public boolean heap;
	}

	public class JMXMemoryUsage {
		public long committed;
		public long init;
		public long max;
		public long used;
	}

	public class JMXClassLoadingInfo {
		public int loadedClassCount;
		public long totalLoadedClassCount;
		public long unloadedClassCount;
	}

	public static String readableFileSize(long size) {
		if(size <= 0) return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// The unit index is the whole number of times 1024 divides into size. For example, 1536
		// gives log10(1536)/log10(1024) ≈ 1.06, so 1, and 1536/1024 prints as "1.5 KB".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
