/*
 * Implements every logging method as a no-op, so callers given this logger by the factory after a
 * failed file setup can keep logging without checks.
 */
package com.ibm.rdm.fronting.server.services.l3tools.logging;

/**
 * A logger that does nothing -- The null object design pattern.
 * 
 *
 */
class NullL3Logger implements IL3Logger {

	public void debug(String msg) {}
	public void debugNoNewline(String msg) {}
	public void debug(String msg, boolean terminate) {}
	public void debugTime(String msg) {}
	public void logException(String msg, Throwable t) {}
	public void logError(String msg) {}
	public void logWarning(String msg) {}
	public void logInfo(String msg) {}
	public void logInfo(String msg, boolean terminate) {}
	public void logInfoNoNewline(String msg) {}
	public void logProgress() {}
	public void logProgress(String msg) {}
	public void logTime(String msg) {}
	/**
	 * Closing does nothing, so it may be called any number of times.
	 */
	public void closeLogFile() {}

}
