/*
 * Maps level names to numeric levels and builds file loggers, returning a do-nothing logger when
 * the log file cannot be set up.
 */
package com.ibm.rdm.fronting.server.services.l3tools.logging;

/**
 * Logging factory for L3 tools.
 *
 */
public class L3LoggerFactory
{

	public static String[] LOGGING_LEVELS = { "ERROR", "WARNING", "INFO", "DEBUG" };
	public static final String DEFAULT_LOGGING_LEVEL_NAME = LOGGING_LEVELS[IL3Logger.DEFAULT_LOGGING_LEVEL];

	public static int getLoggingLevel(String loggingLevel)
	{
		for (int i = 0; i < LOGGING_LEVELS.length; i++) {
			if (LOGGING_LEVELS[i].equalsIgnoreCase(loggingLevel)) {
				return i;
			}
		}
		// Names match case-insensitively by array index, so "warning" gives 1, while null or
		// unknown names give -1.
		return -1;
	}

	public static IL3Logger getLogger(String logFileName, int loggingLevel)
	{
		try {
			return new L3Logger(logFileName, loggingLevel);
		}
		catch (RuntimeException e) {
			return new NullL3Logger();
		}
	}

}
