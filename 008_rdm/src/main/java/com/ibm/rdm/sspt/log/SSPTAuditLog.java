package com.ibm.rdm.sspt.log;

import com.ibm.rdm.sspt.SSPTInitializationException;
import com.ibm.rdm.sspt.logic.SystemsManagement;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.nls.SSPTMessageFormatter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;

/**
 * Writes time-stamped audit messages to the audit log file.
 * 
 * The audit log file is created if it doesn't exist, otherwise messages are appended to an existing audit log file.
 */
public class SSPTAuditLog {

	 /**
	  * Shared by every caller and never closed here; it stays null until init() runs, so
	  * log(String) fails with a NullPointerException if called first.
	  */
	 private static FileOutputStream auditFile;
	 private static Log log;
	 /**
	  * Null until init() succeeds, so the formatMessage overloads cannot be used before init().
	  */
	 private static SSPTMessageFormatter messageFormatter;
	 
	 /**
	  * Appended directly to the log directory with no separator, so getLogDirectory() must end
	  * with a path separator or the file lands beside the directory.
	  */
	 private static final String auditLogName = "SSPTAudit.log";
	 private static final String exceptionsResourceName = "com.ibm.rdm.sspt.log.nls.AuditLogResource";
	 /**
	     * Log message layout pattern.
	     */
	    final static String SSPT_AUDITLOG_PATTERN = "%d{DATE} %m%n";
	 
	 
	 	/**
		 * Creates the trace log used by this class.
		 */
		static {
			// The trace log is created at class load, before init(), so trace calls in
			// formatMessage and log work even when init() was never called.
			Class auditLogClass = SSPTAuditLog.class;
			log = SSPTLogFactory.getLog(auditLogClass.getName());
		}
	
	/**
	 * Returns a formatted log string.
	 * 
	 * @param messageKey
	 *            The message resource to use, a string.
	 * @param arg0
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg1
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * 
	 * @return The formatted string.
	 */
	public static String formatMessage(String messageKey, Object arg0, Object arg1) {
	    // Every argument is dereferenced with toString() for the trace line, so a null argument
	    // throws a NullPointerException before any formatting, even when tracing is off.
	    StringBuffer tempStringBuffer = new StringBuffer();
	    tempStringBuffer.append("formatMessage - enter, messageKey = ").append(messageKey);
	    tempStringBuffer.append(", arg0 = ").append(arg0.toString());
	    tempStringBuffer.append(", arg1 = ").append(arg1.toString());
	    
	    // The trace text is built on every call whether or not tracing is enabled; the message is
	    // passed to the formatter as the two arguments {0} and {1}.
	    log.trace(tempStringBuffer.toString());

		// Adapt the parameters for the formatter.
		Object[] parameters = { arg0, arg1 };

		// The returned text depends on the pattern stored under messageKey in the audit resource
		// bundle; placeholders beyond {1} are left to the formatter.
		return messageFormatter.formatMessage(messageKey, parameters);
	}

	/**
	 * Returns a formatted log string.
	 * 
	 * @param messageKey
	 *            The message resource to use, a string.
	 * @param arg0
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg1
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg2
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * 
	 * @return The formatted string.
	 */
	public static String formatMessage(String messageKey, Object arg0, Object arg1, Object arg2) {
	    // Same as the two-argument form: a null argument fails here, before the formatter is
	    // reached.
	    StringBuffer tempStringBuffer = new StringBuffer();
	    tempStringBuffer.append("formatMessage - enter, messageKey = ").append(messageKey);
	    tempStringBuffer.append(", arg0 = ").append(arg0.toString());
	    tempStringBuffer.append(", arg1 = ").append(arg1.toString());
	    tempStringBuffer.append(", arg2 = ").append(arg2.toString());
	    
	    log.trace(tempStringBuffer.toString());

		// Adapt the parameters for the formatter.
		Object[] parameters = { arg0, arg1, arg2 };

		// Arguments map to {0}, {1}, {2} of the pattern, in the order given.
		return messageFormatter.formatMessage(messageKey, parameters);
	}

	/**
	 * Returns a formatted log string.
	 * 
	 * @param messageKey
	 *            The message resource to use, a string.
	 * @param arg0
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg1
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg2
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg3
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * 
	 * @return The formatted string.
	 */
	public static String formatMessage(String messageKey, Object arg0, Object arg1, Object arg2, Object arg3) {
	    // A null argument fails on toString() here, so callers must substitute placeholders for
	    // missing values.
	    StringBuffer tempStringBuffer = new StringBuffer();
	    tempStringBuffer.append("formatMessage - enter, messageKey = ").append(messageKey);
	    tempStringBuffer.append(", arg0 = ").append(arg0.toString());
	    tempStringBuffer.append(", arg1 = ").append(arg1.toString());
	    tempStringBuffer.append(", arg2 = ").append(arg2.toString());
	    tempStringBuffer.append(", arg3 = ").append(arg3.toString());
	    
	    log.trace(tempStringBuffer.toString());

		// Adapt the parameters for the formatter.
		Object[] parameters = { arg0, arg1, arg2, arg3 };

		// Arguments map to {0} through {3} of the pattern, in the order given.
		return messageFormatter.formatMessage(messageKey, parameters);
	}

	/**
	 * Returns a formatted log string.
	 * 
	 * @param messageKey
	 *            The message resource to use, a string.
	 * @param arg0
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg1
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg2
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg3
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * @param arg4
	 *            Additional parameter to pass to <code>MessageFormat</code>
	 * 
	 * @return The formatted string.
	 */
	public static String formatMessage(String messageKey, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
	    // A null argument fails on toString() here, as in the other overloads.
	    StringBuffer tempStringBuffer = new StringBuffer();
	    tempStringBuffer.append("formatMessage - enter, messageKey = ").append(messageKey);
	    tempStringBuffer.append(", arg0 = ").append(arg0.toString());
	    tempStringBuffer.append(", arg1 = ").append(arg1.toString());
	    tempStringBuffer.append(", arg2 = ").append(arg2.toString());
	    tempStringBuffer.append(", arg3 = ").append(arg3.toString());
	    tempStringBuffer.append(", arg4 = ").append(arg4.toString());
	    
	    log.trace(tempStringBuffer.toString());

		// Adapt the parameters for the formatter.
		Object[] parameters = { arg0, arg1, arg2, arg3, arg4 };

		// Arguments map to {0} through {4} of the pattern, in the order given.
		return messageFormatter.formatMessage(messageKey, parameters);
	}

	/**
	 * Initializes audit logging: opens the audit file and creates the message formatter.
	 */
	public static void init() {
	    // Must run before any audit message is written or formatted; calling it again opens a
	    // second stream and replaces the shared field without closing the first.
	    log.trace("init - enter");

		// Open the output stream for output auditing files.
        String auditFileName = new StringBuffer().append(SystemsManagement.getManager().getLogDirectory()).append(auditLogName).toString();
		// The file name is built as log directory plus "SSPTAudit.log", so a directory of
		// "/var/sspt/" gives "/var/sspt/SSPTAudit.log".
		try {
		    log.debug(new StringBuffer("init - creating the audit file: ").append(auditFileName).toString());
			// Opened in append mode so earlier audit entries survive a restart; the file is
			// created when absent.
			auditFile = new FileOutputStream(auditFileName, true /* append */);
		} catch (FileNotFoundException e) {
			String errorMsg = ExceptionMessage.formatMessage("INIT_AUDIT_LOG", auditFileName);
	        log.warn(new StringBuffer("init - ").append(errorMsg).toString(), e);
			// A missing directory or a denied open stops initialization; the formatter is not
			// created in that case, so later formatting also fails.
			throw new SSPTInitializationException(errorMsg,e);
		}
		
        log.debug("init - creating the log message formatter, resource bundle: " + exceptionsResourceName);
		// Created only after the file opens, so a formatter exists only when the audit file does.
		messageFormatter = new SSPTMessageFormatter(exceptionsResourceName);
		
        log.trace("initAuditLog - exit");
	}

	/**
	 * Writes a message, prefixed with the current date, to the audit log file.
	 * 
	 * @param aMessage
	 *            is the message to log.
	 */
	public static void log(String aMessage) {

		// Get current date.
		Calendar date = new GregorianCalendar();

		// Save the current date to the message with line feed at end of line.
		String toLog = new String(date.getTime().toString() + ' ' + aMessage + '\n');

        // The line holds the Date.toString() stamp, one space, the message and a newline, as in
        // "Mon Jan 05 10:00:00 UTC 2009 text\n".
        log.trace("log - message=" + toLog);

		// Finally, write the message to the log file.
		try {
			// Encoded with the platform default charset and written without an explicit flush.
			auditFile.write(toLog.getBytes());
		} catch (IOException e) {
            // A failed write is only traced as a warning; the audit entry is lost and the caller
            // is not told.
            log.warn("IOException on writing to audit file: " + toLog);
		}
	}

	/**
	 * This method is convenient because it formats common message parts "deviceType" and "deviceIP".
	 * 
     * @param deviceType
     *            the type of device
     * @param deviceIP
     *            the IP address of the device sending the request
	 * @param message
	 *            the message text
	 */
	public static void log(String deviceType, String deviceIP, String message){
        // The trace happens before null substitution, so it shows the raw values including "null".
        log.trace("log - deviceType=" + deviceType + ", deviceIP=" + deviceIP + ", message=" + message);
        
        // Ensure parameters have non-null values
        if (deviceType==null) deviceType = "noDeviceType";
        // Substitutes placeholders because formatMessage calls toString() on each argument and
        // would throw on null.
        if (deviceIP==null) deviceIP = "noDeviceIP";
        if (message==null) message = "noMessage";

        // The three values fill {0}, {1} and {2} of the AUDIT_MESSAGE_FORMAT pattern, and the
        // result is stamped and appended to the audit file.
        SSPTAuditLog.log(
                SSPTAuditLog.formatMessage("AUDIT_MESSAGE_FORMAT",
                    deviceType, deviceIP, message));
	}
}
