package com.ibm.rdm.sspt.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * Commons Logging Log that filters by a numeric level and sends each formatted line to an
 * overridable writer, stderr by default.
 */
public class SSPTSimpleLog implements Log {
    /**
     * This SSPTSimpleLog instance's configured level
     * Defines the minimum level of messages to be logged by default 
     */
    private int currentLogLevel; 

    /**
     * This SSPTSimpleLog instance's full set long name of this instance
     */
    private String fullLogName; 

    /**
     * This SSPTSimpleLog instance's short log name.
     */
    private String shortLogName; 

    /**
     * DateFormatter that defines the format of the date appearing at the beginning of each line in the log. 
     * @see java.text.SimpleDateFormat
     */
    protected static DateFormat dateFormatter = null;

    /**
     * Date format default template
     * @see java.text.SimpleDateFormat
     */
    protected static String dateTimeFormat = "dd/MM/yy HH:mm:ss";

    /**
     * True if all debug log entry should be prefixed with the date and time of logging.
     * Check whether if any entry will have the date (true); or none of them will have date and time (false)
     */
    protected static boolean showDateTime = false;

    /**
     * True if all debug log entry should be prefixed with the name of the log, full name
     * Check whether if any entry will have the complete log name (true); or only the short name (false)
     */
    protected static boolean showFullName = false;

    /**
     * True if all debug log entry should be prefixed with the name of the log, short name
     * Check whether if any entry will have the complete log name (false); or only the short log name (true)
     */
    protected static boolean showShortName = true;

    /**
     * Log entry prefix when writing the DEBUG level messages
     */
    protected static final String LOG_PREFIX_DEBUG = "[SSPT_DEBUG] ";

    /**
     * Log entry prefix when writing the ERROR level messages
     */
    protected static final String LOG_PREFIX_ERROR = "[SSPT_ERROR] ";

    /**
     * Log entry prefix when writing the FATAL level messages
     */
    protected static final String LOG_PREFIX_FATAL = "[SSPT_FATAL] ";

    /**
     * Log entry prefix when writing the INFO level messages
     */
    protected static final String LOG_PREFIX_INFO = "[SSPT_INFO] ";

    /**
     * Log entry prefix when writing the TRACE level messages
     */
    protected static final String LOG_PREFIX_TRACE = "[SSPT_TRACE] ";

    /**
     * Log entry prefix when writing the WARNING level messages
     */
    protected static final String LOG_PREFIX_WARN = "[SSPT_WARN] ";

    /**
     * TRACE log level
     */
    public static final int LOG_LEVEL_TRACE = 1;

    /**
     * DEBUG log level
     */
    public static final int LOG_LEVEL_DEBUG = 2;

    /**
     * INFO log level
     */
    public static final int LOG_LEVEL_INFO = 3;

    /**
     * WARNING log level
     */
    public static final int LOG_LEVEL_WARN = 4;

    /**
     * ERROR log level
     */
    public static final int LOG_LEVEL_ERROR = 5;

    /**
     * FATAL log level
     */
    public static final int LOG_LEVEL_FATAL = 6;

    /**
     * ALL log levels (minimum defined level)
     */
    public static final int LOG_LEVEL_ALL = 0;

    /**
     * OFF all logs up to the maxim level
     */
    public static final int LOG_LEVEL_OFF = LOG_LEVEL_FATAL + 1;

    /**
     * Helper method to retrieve the current log level
     * @return Current log level defined by the SSPTSimpleLog
     * @see SSPTSimpleLog#setLevel(int)
     */
    public int getLevel() {
        // Levels run from 0 (all) to 7 (off); a message is written when its level is at least this
        // value.
        return currentLogLevel;
    }

    /**
     * Setup the log level that this SSPTSimpleLog is to use
     * @param lLogLevel SSPTSimpleLog.LOG_LEVEL_XXX
     */
    public void setLevel(int lLogLevel) {
        // No range check is made; a value above 7 suppresses everything and a negative value
        // enables everything.
        currentLogLevel = lLogLevel;
    }
    
    /**
     * Prints a Debug Log Message, if the log level
     * is equal/more severe than LOG_LEVEL_DEBUG
     * 
     * @see org.apache.commons.logging.Log#debug(java.lang.Object)
     */
    public void debug(Object arg0) {
        // With the level at LOG_LEVEL_ALL (0), every message passes this check.
        if (isLevelEnabled(LOG_LEVEL_DEBUG)) {
            // String.valueOf turns a null message into the text "null" instead of throwing.
            writeDebugMessage(formatLogMessage(LOG_PREFIX_DEBUG, String.valueOf(arg0)));
        }
    }

    /**
     * Prints a Debug Log Message, if the log level is equal/more severe than LOG_LEVEL_DEBUG
     * @see org.apache.commons.logging.Log#debug(java.lang.Object, java.lang.Throwable)
     */
    public void debug(Object arg0, Throwable arg1) {
        if (isLevelEnabled(LOG_LEVEL_DEBUG)) {
            // A null Throwable is accepted and gives the same line as the one-argument form.
            writeDebugMessage(formatLogMessage(LOG_PREFIX_DEBUG, String.valueOf(arg0), arg1));
        }        
    }

    /**
     * Prints a ERROR Log Message, if the log level
     * is equal/more severe than LOG_LEVEL_ERROR
     * @see org.apache.commons.logging.Log#error(java.lang.Object)
     */
    public void error(Object arg0) {
        if (isLevelEnabled(LOG_LEVEL_ERROR)) {
            // The error writer is separate so subclasses can route errors apart from other levels.
            writeErrorMessage(formatLogMessage(LOG_PREFIX_ERROR, String.valueOf(arg0)));
        }
        
    }

    /**
     * Prints a ERROR Log Message, if the log level is equal/more severe than LOG_LEVEL_ERROR
     * @see org.apache.commons.logging.Log#error(java.lang.Object, java.lang.Throwable)
     */
    public void error(Object arg0, Throwable arg1) {
        if (isLevelEnabled(LOG_LEVEL_ERROR)) {
            // The exception text and stack trace are appended to the same buffer after the
            // message.
            writeErrorMessage(formatLogMessage(LOG_PREFIX_ERROR, String.valueOf(arg0), arg1));
        }
        
    }

    /**
     * Prints a FATAL Log Message, if the log level
     * is equal/more severe than LOG_LEVEL_FATAL
     * @see org.apache.commons.logging.Log#fatal(java.lang.Object)
     */
    public void fatal(Object arg0) {
        if (isLevelEnabled(LOG_LEVEL_FATAL)) {
            // Fatal passes the check unless the level is set to LOG_LEVEL_OFF or above.
            writeFatalMessage(formatLogMessage(LOG_PREFIX_FATAL, String.valueOf(arg0)));
        }

    }

    /**
     * Prints a FATAL Log Message, if the log level is equal/more severe than LOG_LEVEL_FATAL
     * @see org.apache.commons.logging.Log#fatal(java.lang.Object, java.lang.Throwable)
     */
    public void fatal(Object arg0, Throwable arg1) {
        if (isLevelEnabled(LOG_LEVEL_FATAL)) {
            // The exception text and stack trace follow the message in one buffer.
            writeFatalMessage(formatLogMessage(LOG_PREFIX_FATAL, String.valueOf(arg0), arg1));
        }

    }

    /**
     * Prints a INFO Log Message, if the log level
     * is equal/more severe than LOG_LEVEL_INFO
     * @see org.apache.commons.logging.Log#info(java.lang.Object)
     */
    public void info(Object arg0) {
        if (isLevelEnabled(LOG_LEVEL_INFO)) {
            // Info passes when the current level is 3 or lower.
            writeInfoMessage(formatLogMessage(LOG_PREFIX_INFO, String.valueOf(arg0)));
        }

    }

    /**
     * Prints a INFO Log Message, if the log level is equal/more severe than LOG_LEVEL_INFO
     * @see org.apache.commons.logging.Log#info(java.lang.Object, java.lang.Throwable)
     */
    public void info(Object arg0, Throwable arg1) {
        if (isLevelEnabled(LOG_LEVEL_INFO)) {
            // The exception text and stack trace follow the message in one buffer.
            writeInfoMessage(formatLogMessage(LOG_PREFIX_INFO, String.valueOf(arg0), arg1));
        }

    }

    /**
     * Check if the logs messages of DEBUG level are enabled in this SSPTSimpleLog instance
     * @see org.apache.commons.logging.Log#isDebugEnabled()
     * @return True if this SSPTSimpleLog instance will log DEBUG level messages
     */
    public boolean isDebugEnabled() {
        // Callers can test this first to skip costly message building.
        return isLevelEnabled(LOG_LEVEL_DEBUG);
    }

    /**
     * Check if the logs messages of ERROR level are enabled in this SSPTSimpleLog instance
     * @see org.apache.commons.logging.Log#isErrorEnabled()
     * @return True if this SSPTSimpleLog instance will log ERROR level messages
     */
    public boolean isErrorEnabled() {
        // Enabled for any current level up to 5.
        return isLevelEnabled(LOG_LEVEL_ERROR);
    }

    /**
     * Check if the logs messages of FATAL level are enabled in this SSPTSimpleLog instance
     * @see org.apache.commons.logging.Log#isFatalEnabled()
     * @return True if this SSPTSimpleLog instance will log FATAL level messages
     */
    public boolean isFatalEnabled() {
        // False only when the level is above 6, that is LOG_LEVEL_OFF.
        return isLevelEnabled(LOG_LEVEL_FATAL);
    }

    /**
     * Check if the logs messages of INFO level are enabled in this SSPTSimpleLog instance
     * @see org.apache.commons.logging.Log#isInfoEnabled()
     * @return True if this SSPTSimpleLog instance will log INFO level messages
     */
    public boolean isInfoEnabled() {
        // Enabled for any current level up to 3.
        return isLevelEnabled(LOG_LEVEL_INFO);
    }

    /**
     * Check if the logs messages of TRACE level are enabled in this SSPTSimpleLog instance
     * @see org.apache.commons.logging.Log#isTraceEnabled()
     * @return True if this SSPTSimpleLog instance will log TRACE level messages
     */
    public boolean isTraceEnabled() {
        // True only when the current level is 0 or 1.
        return isLevelEnabled(LOG_LEVEL_TRACE);
    }

    /**
     * Check if the logs messages of WARNING level are enabled in this SSPTSimpleLog instance
     * @see org.apache.commons.logging.Log#isWarnEnabled()
     * @return True if this SSPTSimpleLog instance will log WARNING level messages
     */
    public boolean isWarnEnabled() {
        // Enabled for any current level up to 4.
        return isLevelEnabled(LOG_LEVEL_WARN);
    }

    /**
     * Prints a TRACE Log Message, if the log level
     * is equal/more severe than LOG_LEVEL_TRACE
     * @see org.apache.commons.logging.Log#trace(java.lang.Object)
     */
    public void trace(Object arg0) {
        // Trace is the lowest named level, so it needs the current level at 0 or 1.
        if (isLevelEnabled(LOG_LEVEL_TRACE)) {
            writeTraceMessage(formatLogMessage(LOG_PREFIX_TRACE, String.valueOf(arg0)));
        }        
    }

    /**
     * Prints a TRACE Log Message, if the log level is equal/more severe than LOG_LEVEL_TRACE
     * @see org.apache.commons.logging.Log#trace(java.lang.Object, java.lang.Throwable)
     */
    public void trace(Object arg0, Throwable arg1) {
        if (isLevelEnabled(LOG_LEVEL_TRACE)) {
            // The exception text and stack trace follow the message in one buffer.
            writeTraceMessage(formatLogMessage(LOG_PREFIX_TRACE, String.valueOf(arg0), arg1));
        }        
    }

    /**
     * Prints a WARNING Log Message, if the log level
     * is equal/more severe than LOG_LEVEL_WARN
     * @see org.apache.commons.logging.Log#warn(java.lang.Object)
     */
    public void warn(Object arg0) {
        if (isLevelEnabled(LOG_LEVEL_WARN)) {
            // Warn passes when the current level is 4 or lower.
            writeWarnMessage(formatLogMessage(LOG_PREFIX_WARN, String.valueOf(arg0)));
        }
        
    }

    /**
     * Prints a WARNING Log Message, if the log level is equal/more severe than LOG_LEVEL_WARN
     * @see org.apache.commons.logging.Log#warn(java.lang.Object, java.lang.Throwable)
     */
    public void warn(Object arg0, Throwable arg1) {
        if (isLevelEnabled(LOG_LEVEL_WARN)) {
            // The exception text and stack trace follow the message in one buffer.
            writeWarnMessage(formatLogMessage(LOG_PREFIX_WARN, String.valueOf(arg0), arg1));
        }

        
    }
    
    /**
     * Write a message line to the log
     * This method will be called on the non overriden methods
     * This method is a spearator to be overriden to implement a different logging technology, instead of stderr
     * @param lMsg Message to be logged, the System.getProperty("line.separator") is appended by this method and must not be included
     */
    protected void writeLogMessage(StringBuffer lMsg) {
        // println adds the line separator, so the buffer must not already end with one.
        System.err.println(lMsg.toString());
    }

    /**
     * Write a message line to the log as a Debug message
     * @param lMsg Message, without the log entry time and other references
     */
    protected void writeDebugMessage(StringBuffer lMsg) {
        // The default routes every level to one writer; subclasses override per level.
        writeLogMessage(lMsg);
    }

    /**
     * Write a message line to the log as a Error message
     * @param lMsg Message, without the log entry time and other references
     */
    protected void writeErrorMessage(StringBuffer lMsg) {
        // Falls through to writeLogMessage unless a subclass overrides it.
        writeLogMessage(lMsg);
    }

    /**
     * Write a message line to the log as a fatal message
     * @param lMsg Message, without the log entry time and other references
     */
    protected void writeFatalMessage(StringBuffer lMsg) {
        // Falls through to writeLogMessage unless a subclass overrides it.
        writeLogMessage(lMsg);
    }

    /**
     * Write a message line to the log as a INFO message
     * @param lMsg Message, without the log entry time and other references
     */
    protected void writeInfoMessage(StringBuffer lMsg) {
        // Falls through to writeLogMessage unless a subclass overrides it.
        writeLogMessage(lMsg);
    }

    /**
     * Write a message line to the log as a TRACE message
     * @param lMsg Message, without the log entry time and other references
     */
    protected void writeTraceMessage(StringBuffer lMsg) {
        // Falls through to writeLogMessage unless a subclass overrides it.
        writeLogMessage(lMsg);
    }

    /**
     * Write a message line to the log as a WARNING message
     * @param lMsg Message, without the log entry time and other references
     */
    protected void writeWarnMessage(StringBuffer lMsg) {
        // Falls through to writeLogMessage unless a subclass overrides it.
        writeLogMessage(lMsg);
    }

    /**
     * Checks if the requested log level is enabled by the currently set log level
     * @param logLevel Requested log level
     * @return True if the requested log level is enabled by the currently set log level
     */
    protected boolean isLevelEnabled(int logLevel) {

        // Higher numbers are more severe; with the level at 4, warn (4) passes and debug (2) does
        // not.
        boolean isEnabled = false;

        // enabled when the requested level is at least the current level
        if (logLevel >= currentLogLevel) {
            isEnabled = true;
        }

        return isEnabled;
    }

    /**
     * Format a message to be logged
     * @param lMsgLevelPrefix Prefix of the message, indicating the logLevel( TRACE, DEBUG, ... ) of the message
     * @param lMessage Body of the message
     * @return Formatted message with the data ready to be logged
     */
    private final StringBuffer formatLogMessage(String lMsgLevelPrefix, String lMessage) {

        // The output is the optional date, the level prefix, the optional name, then the message.
        StringBuffer buffer = new StringBuffer();
        if (showDateTime) {
            // Reached only when showDateTime is true, which is also the only case where the static
            // block creates dateFormatter.
            buffer.append(dateFormatter.format(new Date()));
            buffer.append(" ");
        }
        buffer.append(lMsgLevelPrefix);
        if (showFullName) {
            // The full name wins over the short name; with both flags off, no name is written.
            buffer.append(String.valueOf(fullLogName)).append(" - ");
        } else {
            if (showShortName) {
                buffer.append(String.valueOf(shortLogName)).append(" - ");
            }
        }

        // The message is added as given; no line separator is added here.
        buffer.append(lMessage);

        return buffer;
    }

    /**
     * Format a message to be logged which has an exception and its trace tied to it.
     * @param lMsgLevelPrefix Prefix of the message, indicating the logLevel( TRACE, DEBUG, ... ) of the message
     * @param lMessage Body of the message
     * @param lRelatedException Exception object, therefore we have a trace for this
     * @return Formatted message with the data ready to be logged and the trace
     */
    private final StringBuffer formatLogMessage(String lMsgLevelPrefix, String lMessage, Throwable lRelatedException) {
        // The stack trace text comes after the "<exception>" part, so the entry spans several
        // lines.
        StringBuffer buffer = formatLogMessage(lMsgLevelPrefix, lMessage);
        //Check if there is any exception attached
        if (lRelatedException != null) {
            //Add to the buffer string version of this exception ( call .toString() )
            buffer.append(" <");
            // toString() gives the class name and message; the trace printed below repeats it as
            // its first line.
            buffer.append(lRelatedException.toString());
            buffer.append(">");
            //Add the stack trace
            StringWriter sw = new StringWriter(1024);
            // Starts at 1024 characters and grows as needed for long traces.
            PrintWriter pw = new PrintWriter(sw);
            //Get the exception stack trace
            lRelatedException.printStackTrace(pw);
            // Closing flushes the PrintWriter so the whole trace is in the StringWriter before it
            // is read.
            pw.close();
            //Get the stack trace 
            buffer.append(sw.toString());
        }
        
        return buffer;
    }

    /**
     * Initialization of fields
     */
    private final void initFields() {
        // New logs start at LOG_LEVEL_ALL, so everything is written until setLevel is called.
        currentLogLevel = LOG_LEVEL_ALL;
        fullLogName = null;
        shortLogName = null;
    }

    /**
     * Main constructor of the class, takes a lLogName defining the name of this log as input
     * @param lLogName
     */
    public SSPTSimpleLog(String lLogName) {
        // A name like "com.x.Foo" gives the short name "Foo", and "a.b/c" gives "c".
        super();
        //Initialize all the fields with the default values
        initFields();
        //Setup the full log name
        fullLogName = lLogName;        
        //Setup the log short name
        try {
            //Get the text after the last .
            shortLogName = fullLogName.substring(fullLogName.lastIndexOf(".") + 1);
            //Get the text after the last / or the full name if there is no / 
            shortLogName = shortLogName.substring(shortLogName.lastIndexOf("/") + 1);
        } catch (Exception e) {
            // A null name throws in substring, so the short name stays null and shows as "null" in
            // the output.
            shortLogName = fullLogName;
        }
    }

    /**
     * Creates the date formatter when date/time display is enabled
     */
    static {
        // Runs once at class load; turning showDateTime on later without setting dateFormatter
        // makes formatLogMessage throw a NullPointerException.
        if (showDateTime) {
            //If showDateTime is true then the dateTimeFormat needs to be set to a valid SimpleDataFormat instance
            dateFormatter = new SimpleDateFormat(dateTimeFormat);
        }
    }

    
    
}
