/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a logger whose messages are
 * String.format patterns, formatted only when the level is enabled.
 */
package com.ibm.team.jfs.app.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtil {

	private final Log log;

	public LogUtil(Class<?> owner) {
		this.log = LogFactory.getLog(owner);
	}

	public Log getLog() {
		return log;
	}

	public void traceEnter(String method) {
		if (log.isTraceEnabled()) {
			log.trace("Entering " + method); //$NON-NLS-1$
		}
	}

	public void traceLeave(String method) {
		if (log.isTraceEnabled()) {
			log.trace("Leaving " + method); //$NON-NLS-1$
		}
	}

	public void debug(String pattern, Object... args) {
		if (log.isDebugEnabled()) {
			log.debug(format(pattern, args));
		}
	}

	/** The throwable fills the pattern's placeholder (if any) and is logged with its stack. */
	public void debug(String pattern, Throwable t) {
		if (log.isDebugEnabled()) {
			log.debug(format(pattern, t), t);
		}
	}

	public void info(String pattern, Object... args) {
		if (log.isInfoEnabled()) {
			log.info(format(pattern, args));
		}
	}

	public void warn(String pattern, Object... args) {
		if (log.isWarnEnabled()) {
			log.warn(format(pattern, args));
		}
	}

	public void warn(String pattern, Throwable t) {
		if (log.isWarnEnabled()) {
			log.warn(format(pattern, t), t);
		}
	}

	public void error(String pattern, Object... args) {
		if (log.isErrorEnabled()) {
			log.error(format(pattern, args));
		}
	}

	public void error(String pattern, Throwable t) {
		if (log.isErrorEnabled()) {
			log.error(format(pattern, t), t);
		}
	}

	private static String format(String pattern, Object... args) {
		if (pattern == null || args == null || args.length == 0 || pattern.indexOf('%') < 0) {
			return pattern;
		}
		return String.format(pattern, args);
	}
}
