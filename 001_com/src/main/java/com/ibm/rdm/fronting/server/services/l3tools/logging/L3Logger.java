/*
 * Writes one tool's log messages to its own file under the l3ToolLogs directory of the application
 * config directory and echoes them to standard output according to a numeric level, 0 ERROR to 3
 * DEBUG, matching the factory's LOGGING_LEVELS. Errors, warnings and info messages always reach
 * the file, and the level gates only their console echo. Debug messages are dropped entirely below
 * level 3, while progress marks go only to the console. Each file write is flushed at once, and
 * after closeLogFile any further file write throws.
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
 * <p>Logger implementation for L3 Tools.  Allows logging to local file.</p>
 */
class L3Logger implements IL3Logger
{
    private int loggingLevel;
    private String logFileName; // Retained only so we can display it in the error msg if closeLogFile fails.
    private FileWriter fw;
    
    private static final String L3TOOLS_LOG_DIR = "l3ToolLogs";
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); //$NON-NLS-1$
    private static final String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$
    
    /**
     * Create a new Log file.
     * 
     * @param fileName Name of the new log file
     * @param loggingLevel Initial logging level for the Logger
     */
    L3Logger(String fileName, int loggingLevel)
    {
        this.logFileName = fileName;
        this.loggingLevel = loggingLevel;
        try
        {
            File logDir = new File(Config.getInstance().getAppContextConfigDir(), L3TOOLS_LOG_DIR);
            // mkdir creates only the last directory, so this fails when the config directory
            // itself does not exist; an existing directory is reused.
            if (!logDir.isDirectory() && !logDir.mkdir())
            {
                throw new RuntimeException("Could not create log file directory: " + L3TOOLS_LOG_DIR); //$NON-NLS-1$
            }
            File logFile = new File(logDir, logFileName);
            // FileWriter truncates an existing file of the same name, so each new logger for a
            // tool starts the log afresh.
            fw = new FileWriter(logFile);
            // A level outside 0 to 3 makes this index throw ArrayIndexOutOfBoundsException, which
            // bypasses the IOException handler below; the factory's RuntimeException catch then
            // substitutes its null logger.
            logInfo("Logging enabled at level: " + L3LoggerFactory.LOGGING_LEVELS[loggingLevel]); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not create log file: " + fileName, e); //$NON-NLS-1$
        }
    }

    public void debug(String message)
    {
        debug(message, true);
    }

    public void debugNoNewline(String message)
    {
        debug(message, false);
    }

    public void debug(String message, boolean newline)
    {
        // 3 = DEBUG
        if (loggingLevel >= 3)
        {
            if (newline)
                message = message + NEWLINE;
            System.out.print(message);
            primLog(message);
        }
    }
    
    public void debugTime(String message)
    {
        debug(DATE_FORMAT.format(new Date()) + " - " + message); //$NON-NLS-1$
    }

    public void logException(String message, Throwable t)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bos);
        t.printStackTrace(pw);
        pw.close();
        // The entry holds the caller's message, the exception's own message (the text null if it
        // has none) and the full stack trace, each on its own line.
        logError(message + NEWLINE + t.getMessage() + NEWLINE + bos.toString());
    }

    public void logError(String message)
    {
        message = "ERROR: " + message + NEWLINE; //$NON-NLS-1$
        // 0 = ERROR
        if (loggingLevel >= 0)
            System.out.print(message);
        primLog(message);
    }

    public void logWarning(String message)
    {
        message = "WARNING: " + message + NEWLINE; //$NON-NLS-1$
        // 1 = WARNING
        if (loggingLevel >= 1)
            System.out.print(message);
        primLog(message);
    }
    
    public void logInfo(String message)
    {
        logInfo(message, true);
    }

    public void logInfo(String message, boolean newline)
    {
        if (newline)
            message = message + NEWLINE;
        // 2 = INFO
        if (loggingLevel >= 2)
            System.out.print(message);
        primLog(message);
    }

    public void logInfoNoNewline(String message)
    {
        logInfo(message, false);
    }

    public void logProgress()
    {
        logProgress("."); //$NON-NLS-1$
    }
    
    public void logProgress(String message)
    {
        // Progress marks never touch the file, so they keep working after closeLogFile without
        // hitting the closed-file check in primLog.
        if (loggingLevel >= 2)
            System.out.print(message);
    }

    public void logTime(String message)
    {
        logInfo(DATE_FORMAT.format(new Date()) + " - " + message); //$NON-NLS-1$
    }

    /**
     * Do the actual work of writing to the log.  The message is assumed to have already been properly formatted;
     * in particular, no trailing newlines will be added.
     * 
     * @param message
     */
    private void primLog(String message)
    {
        // fw becomes null only in closeLogFile, so this check stops any file write after closing.
        if (fw != null)
        {
            try
            {
                fw.write(message);
                // Flushing after every message keeps the file current if the process stops
                // abruptly, at the cost of one flush per message.
                fw.flush();
            }
            catch (IOException e)
            {
                throw new RuntimeException("Fatal error occurred writing to log file.", e); //$NON-NLS-1$

            }
        }
        else
        {
            throw new RuntimeException("Log file has already been closed. No further writes allowed.");
        }
    }
    
    public void closeLogFile()
    {
        try
        {
            fw.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not close log file: " + logFileName, e); //$NON-NLS-1$
        }
        finally
        {
            // Cleared even when close fails, so the logger counts as closed either way; a second
            // closeLogFile call then throws NullPointerException at fw.close().
            fw = null;
        }
    }
}
