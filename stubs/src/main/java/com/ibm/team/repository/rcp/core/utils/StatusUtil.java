/*
 * Stand-in for the team platform's RCP StatusUtil: logs a status, message or exception on behalf of a caller into
 * the Eclipse platform log when the platform runs, else to standard error.
 */
package com.ibm.team.repository.rcp.core.utils;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class StatusUtil {

	private static final String PLUGIN_ID = "com.ibm.team.repository.rcp.core"; //$NON-NLS-1$

	public static void log(IStatus status) {
		ILog log = null;
		try {
			if (Platform.isRunning()) {
				log = Platform.getLog(StatusUtil.class);
			}
		} catch (RuntimeException e) {
			log = null;
		}
		if (log != null) {
			log.log(status);
		} else {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	public static void log(Object caller, Throwable exception) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, name(caller) + ": " + exception.getMessage(), exception)); //$NON-NLS-1$
	}

	public static void log(Object caller, String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, name(caller) + ": " + message)); //$NON-NLS-1$
	}

	private static String name(Object caller) {
		if (caller instanceof Class) {
			return ((Class<?>) caller).getName();
		}
		return caller == null ? "" : caller.getClass().getName(); //$NON-NLS-1$
	}
}
