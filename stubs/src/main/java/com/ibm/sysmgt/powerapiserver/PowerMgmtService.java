/*
 * Stand-in for com.ibm.sysmgt.powerapiserver.PowerMgmtService of the systems-management server's
 * power management, which can't be had. The real service has the server power a managed system on
 * or off; no managed system is reachable here, so this one records each task it is asked to start
 * and tells the listener, on the task's own thread, that it completed.
 */
package com.ibm.sysmgt.powerapiserver;

import com.ibm.sysmgt.powerapi.PowerException;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.engine.TWGManagedObjectActionListener;

import java.util.ArrayList;
import java.util.List;

public class PowerMgmtService {

	/** Status passed to the listener of a task that completed. */
	public static final int STATUS_COMPLETE = 0;

	private static final String POWER_API = "com.ibm.sysmgt.powerapi."; //$NON-NLS-1$

	private static final List<String> started = new ArrayList<String>();

	/**
	 * Starts the power task named by its class (com.ibm.sysmgt.powerapi.PowerOn, ...) on the
	 * managed object; the listener hears of the result later.
	 */
	public static void initTask(final TWGManagedObject mo, final String task, final TWGManagedObjectActionListener listener,
			final Object actionId) throws PowerException {
		if (mo == null)
			throw new PowerException("no managed object"); //$NON-NLS-1$
		if (task == null || !task.startsWith(POWER_API) || task.length() == POWER_API.length())
			throw new PowerException("unknown power task " + task); //$NON-NLS-1$
		try {
			synchronized (started) {
				started.add(task.substring(POWER_API.length()) + ' ' + mo.ObjectID());
			}
		} catch (InvalidObjectIDException e) {
			throw new PowerException("no managed object " + e.getMessage()); //$NON-NLS-1$
		}
		Thread t = new Thread("PowerMgmtService " + task) { //$NON-NLS-1$
			public void run() {
				if (listener != null)
					listener.actionResultNofication(mo, actionId, STATUS_COMPLETE);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** The tasks started so far, as "PowerOn 12" (task and managed object id), oldest first. */
	public static List<String> getStartedTasks() {
		synchronized (started) {
			return new ArrayList<String>(started);
		}
	}
}
