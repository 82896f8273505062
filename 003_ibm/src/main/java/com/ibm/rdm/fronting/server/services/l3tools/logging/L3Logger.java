/*
 * Writes log messages both to standard output and to a file in the l3ToolLogs folder under the
 * configuration directory. The constructor opens the file, and every logging method sends its file
 * output through primLog. After closeLogFile ends the writer, any call that reaches primLog
 * throws. The level set at construction only decides what reaches the console, except debug
 * messages, which are dropped entirely below DEBUG.
 */
package com.ibm.rdm.fronting.server.services.l3tools.logging;

import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The implementation for concrete logging output to a specific file.
 *
 */
class L3Logger implements IL3Logger
{

	private int loggingLevel;

	private String logFileName;

	private FileWriter fw;

	private static final String L3TOOLS_LOG_DIR = "l3ToolLogs";

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	private static final String NEWLINE = System.getProperty("line.separator");


	/**
	 * Constructor for L3Logger
	 *
	 * @param logFileName
	 */
	L3Logger(String logFileName, int loggingLevel) {
		super();
		this.logFileName = logFileName;
		this.loggingLevel = loggingLevel;

		// Ensure .../l3ToolLogs/ directory exists
		try {
			// Only the last directory level is created here, and any failure surfaces as a
			// RuntimeException, which the factory catches.
			File realLogFileDir = new File(Config.getInstance().getAppContextConfigDir(), L3TOOLS_LOG_DIR);
			if (!realLogFileDir.isDirectory()) {
				if (!realLogFileDir.mkdir()) {
					throw new RuntimeException("Could not create log file directory: "+L3TOOLS_LOG_DIR);
				}
			}
			File logFile = new File(realLogFileDir, logFileName);
			// Opening without append mode truncates an existing file of the same name.
			fw = new FileWriter(logFile);
		}
		catch (IOException e) {
			throw new RuntimeException("Could not create log file: "+logFileName, e);
		}
	}


	public void debug(String msg)
	{
		debug(msg, true);
	}

	public void debugNoNewline(String msg)
	{
		debug(msg, false);
	}

	public void debug(String msg, boolean terminate)
	{
		if (loggingLevel >= LOGGING_LEVEL_DEBUG) {
			if (terminate) {
				msg += NEWLINE;
			}
			System.out.print(msg);
			primLog(msg);
		}
	}

	public void debugTime(String msg)
	{
		debug(DATE_FORMAT.format(new Date()) + " - " + msg);
	}

	public void logException(String msg, Throwable t)
	{
		 ByteArrayOutputStream bos = new ByteArrayOutputStream();
		 PrintWriter pw = new PrintWriter(bos);
		 t.printStackTrace(pw);
		 pw.close();
		logError(msg+NEWLINE+t.getMessage()+NEWLINE+bos.toString());
	}

	public void logError(String msg)
	{
		msg = "ERROR: "+msg+NEWLINE;

		// At level 0 or higher the console print always happens, and the file gets every error
		// whatever the level.
		if (loggingLevel >= LOGGING_LEVEL_ERROR) {
			System.out.print(msg);
		}
		primLog(msg);
	}

	public void logWarning(String msg)
	{
		msg = "WARNING: "+msg+NEWLINE;

		// For example, at INFO (2) a warning goes to the console and the file, while at ERROR (0)
		// it goes to the file only.
		if (loggingLevel >= LOGGING_LEVEL_WARNING) {
			System.out.print(msg);
		}
		primLog(msg);
	}

	public void logInfo(String msg)
	{
		logInfo(msg, true);
	}

	public void logInfo(String msg, boolean terminate)
	{
		if (terminate) {
			msg += NEWLINE;
		}

		if (loggingLevel >= LOGGING_LEVEL_INFO) {
			System.out.print(msg);
		}
		primLog(msg);
	}

	public void logInfoNoNewline(String msg)
	{
		logInfo(msg, false);
	}

	public void logProgress()
	{
		logProgress(".");
	}

	/**
	 * Progress marks go to the console only and are never written to the file.
	 */
	public void logProgress(String msg)
	{
		if (loggingLevel >= LOGGING_LEVEL_INFO) {
			System.out.print(msg);
		}
	}

	public void logTime(String msg)
	{
		logInfo(DATE_FORMAT.format(new Date()) + " - " + msg);
	}

	private void primLog(String msg)
	{
		if (fw != null) {
			try {
				fw.write(msg);
				// Flushing after each write keeps the file complete even if the process stops
				// before closeLogFile.
				fw.flush();
			}
			catch (IOException e) {
				throw new RuntimeException("Fatal error occurred writing to log file.", e);
			}
		}
		else {
			throw new RuntimeException("Log file has already been closed. No further writes allowed.");
		}
	}

	public void closeLogFile()
	{
		try {
			fw.close();
		}
		catch (IOException e) {
			throw new RuntimeException("Could not close log file: "+logFileName, e);
		}
		finally {
			// The writer is cleared even when close fails, which marks the logger closed, so later
			// writes fail in primLog.
			fw = null;
		}
	}

}
