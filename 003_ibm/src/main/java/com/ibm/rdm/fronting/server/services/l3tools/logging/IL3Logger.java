/*
 * Declares the logging contract the tools write through: levelled messages, optional newline
 * control, timestamped variants, exception dumps, progress marks and a final close of the log
 * file.
 */
package com.ibm.rdm.fronting.server.services.l3tools.logging;

/**
 * Logging API.
 *
 */
public interface IL3Logger
{

	/**
	 * Levels rise with verbosity, so an implementation can test a configured level against a
	 * threshold with >=, and DEBUG is the most verbose.
	 */
	public static final int LOGGING_LEVEL_ERROR = 0;
	public static final int LOGGING_LEVEL_WARNING = 1;
	public static final int LOGGING_LEVEL_INFO = 2;
	public static final int LOGGING_LEVEL_DEBUG = 3;

	public static final int DEFAULT_LOGGING_LEVEL = LOGGING_LEVEL_INFO;


	public void debug(String msg);

	public void debugNoNewline(String msg);

	public void debug(String msg, boolean terminate);

	public void debugTime(String msg);

	public void logException(String msg, Throwable t);

	public void logError(String msg);

	public void logWarning(String msg);

	public void logInfo(String msg);

	public void logInfo(String msg, boolean terminate);

	public void logInfoNoNewline(String msg);

	public void logProgress();

	public void logProgress(String msg);

	public void logTime(String msg);

	public void closeLogFile();

}
