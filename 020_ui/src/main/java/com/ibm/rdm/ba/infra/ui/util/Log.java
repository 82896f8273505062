/*
 * Wraps a message in a Status of a chosen severity and writes it to a plug-in's log. The error,
 * warning and info methods differ only in the severity they pass to the shared private method.
 */
package com.ibm.rdm.ba.infra.ui.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the log of a plug-in.
 */
public final class Log {

	private Log() {
	}

	/**
	 * Logs an error with the plug-in's id and the given code.
	 */
	public static void error(Plugin plugin, int code, String message, Throwable throwable) {
		log(plugin, IStatus.ERROR, code, message, throwable);
	}

	public static void warning(Plugin plugin, int code, String message, Throwable throwable) {
		log(plugin, IStatus.WARNING, code, message, throwable);
	}

	public static void info(Plugin plugin, int code, String message, Throwable throwable) {
		log(plugin, IStatus.INFO, code, message, throwable);
	}

	private static void log(Plugin plugin, int severity, int code, String message, Throwable throwable) {
		// A null plug-in turns every call into a no-op.
		if (plugin == null) {
			return;
		}
		// The status is tagged with the bundle's symbolic name, or with a fixed id when the
		// plug-in has no bundle. A null message becomes an empty one.
		String id = plugin.getBundle() == null ? "com.ibm.rdm.ba.infra.ui" : plugin.getBundle().getSymbolicName(); //$NON-NLS-1$
		plugin.getLog().log(new Status(severity, id, code, message == null ? "" : message, throwable)); //$NON-NLS-1$
	}
}
