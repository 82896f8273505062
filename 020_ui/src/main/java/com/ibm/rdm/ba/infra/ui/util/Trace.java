package com.ibm.rdm.ba.infra.ui.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

/**
 * Writes traces of a plug-in when its debug options turn them on.
 */
public final class Trace {

	private Trace() {
	}

	private static String getId(Plugin plugin) {
		// Null when there is no plug-in or no bundle; the trace line then starts with "[null]".
		return plugin == null || plugin.getBundle() == null ? null : plugin.getBundle().getSymbolicName();
	}

	/**
	 * Whether the plug-in runs in debug mode with the given option on.
	 */
	public static boolean shouldTrace(Plugin plugin, String option) {
		// Both the plug-in's debug flag and the option must be on. An unset option, or any value
		// other than "true" in any case, counts as off.
		if (plugin == null || !plugin.isDebugging()) {
			return false;
		}
		String value = Platform.getDebugOption(option);
		return value != null && Boolean.parseBoolean(value);
	}

	/**
	 * Traces an exception caught in a method, when the option is on.
	 */
	public static void catching(Plugin plugin, String option, Class<?> clazz, String methodName, Throwable throwable) {
		if (shouldTrace(plugin, option)) {
			trace(getId(plugin), "CAUGHT in " + clazz.getName() + "." + methodName + ": " + throwable); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Traces a message about a caught exception, when the plug-in traces.
	 */
	public static void traceCatching(Plugin plugin, Class<?> clazz, String message) {
		// Needs only the plug-in's debug flag, not an option.
		if (plugin != null && plugin.isDebugging()) {
			trace(getId(plugin), "CAUGHT in " + clazz.getName() + ": " + message); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void trace(String id, String message) {
		// Written to standard output, not to the plug-in log.
		System.out.println("[" + id + "] " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
