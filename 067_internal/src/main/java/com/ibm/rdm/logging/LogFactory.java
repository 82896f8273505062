package com.ibm.rdm.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out the logs of the logging subsystem, each backed by the Log4j logger named after the
 * class that logs.
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		// Log4j returns the same logger for a class, but each call wraps it in a new Log object.
		final Logger logger = LogManager.getLogger(clazz);
		return new Log() {
			public void warn(String message) {
				logger.warn(message);
			}

			public void warn(String message, Throwable t) {
				logger.warn(message, t);
			}

			public void error(String message, Throwable t) {
				logger.error(message, t);
			}
		};
	}
}
