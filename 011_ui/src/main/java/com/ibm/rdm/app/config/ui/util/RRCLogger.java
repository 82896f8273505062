package com.ibm.rdm.app.config.ui.util;

import com.ibm.rdm.app.config.ui.ReqComposerConfigActivator;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Centralized RRC logger<br>
 * Developers must use it to log info and exceptions to the plugin log
 * 
 *
 */
public class RRCLogger {

	/**
	 * Every message is prefixed with its level name; debug output is logged at INFO severity, so
	 * the "DEBUG: " prefix is the only way to tell it apart.
	 */
	private final static String _DEBUG = "DEBUG: ";
	private final static String _INFO = "INFO: ";
	private final static String _WARNING = "WARNING: ";
	private final static String _ERROR = "ERROR: ";
	private final static String _CANCEL = "CANCEL: ";
	/**
	 * Debug logging stays off until enabledDebug is called, and nothing here turns it back off.
	 */
	private static boolean debugMode = false;
	
	private static ILog ilog;
	
	/**
	 * Determines if the log will show debug info
	 */
	public static void enabledDebug(){
		debugMode = true;
	}
	
	/**
	 * Return the eclipse logger for this app bundle
	 * @return ILog instance
	 */
	public static ILog getLog(){
		// The log is fetched lazily without synchronization, so the activator must be started
		// before the first log call.
		if (ilog==null){
			ilog = ReqComposerConfigActivator.getDefault().getLog();
		}
		return ilog;
	}
	
	/**
	 * Logs as error an array of messages 
	 * @param messages String array containing all those messages
	 */
	public static void error(String[] messages){
		// Every message, the last one included, is followed by "\n"; an empty array logs only the
		// "ERROR: " prefix.
		StringBuffer msg = new StringBuffer();
		for (String message : messages) {
			msg.append(message);
			msg.append("\n");
		}
		getLog().log(RRCLogger.constructStatus(IStatus.ERROR, _ERROR + msg.toString()));
	}
	
	/**
	 * Logs as cancel a message
	 * @param message String to log
	 */
	public static void cancel(String message){
		getLog().log(RRCLogger.constructStatus(IStatus.CANCEL, _CANCEL + message));
	}
	
	/**
	 * Logs as error a message
	 * @param message String to log
	 */
	public static void error(String message){
		getLog().log(RRCLogger.constructStatus(IStatus.ERROR, _ERROR + message));
	}
	
	/**
	 * Logs as warning a message
	 * @param message String to log
	 */
	public static void warn(String message){
		getLog().log(RRCLogger.constructStatus(IStatus.WARNING, _WARNING + message));
	}
	
	/**
	 * Logs as debug a message
	 * @param message String to log
	 */
	public static void debug(String message){
		// When debug mode is off, the message and throwable are dropped without any call to the
		// log.
		if (RRCLogger.debugMode){
			getLog().log(RRCLogger.constructStatus(IStatus.INFO, _DEBUG + message));
		}
	}
	
	/**
	 * Logs as info a message
	 * @param message String to log
	 */
	public static void info(String message){
		getLog().log(RRCLogger.constructStatus(IStatus.INFO, _INFO + message));
	}
	
	/**
	 * Logs as error a message and an exception
	 * @param message String to log
	 * @param throwable to log
	 */
	public static void error(String message, Throwable throwable){
		getLog().log(RRCLogger.constructStatus(IStatus.ERROR, _ERROR + message, throwable));
	}
	
	/**
	 * Logs as warning a message and an exception
	 * @param message String to log
	 * @param throwable to log
	 */
	public static void warn(String message, Throwable throwable){
		getLog().log(RRCLogger.constructStatus(IStatus.WARNING, _WARNING + message, throwable));
	}
	
	/**
	 * Logs as debug a message and an exception
	 * @param message String to log
	 * @param throwable to log
	 */
	public static void debug(String message, Throwable throwable){
		if (RRCLogger.debugMode){
			getLog().log(RRCLogger.constructStatus(IStatus.INFO, _DEBUG + message, throwable));
		}
	}
	
	/**
	 * Logs as info a message and an exception
	 * @param message String to log
	 * @param throwable to log
	 */
	public static void info(String message, Throwable throwable){
		getLog().log(RRCLogger.constructStatus(IStatus.INFO, _INFO + message, throwable));
	}
	
	/**
	 * Creates a IStatus instance with the given parameters
	 * @param statusLevel IStatus level
	 * @param message message String to log
	 * @return The created IStatus instance
	 */
	private static IStatus constructStatus(int statusLevel, String message){
		// The plug-in id is repeated as a literal in both overloads; change both together.
		return new Status(statusLevel, "com.ibm.rdm.app.config.ui", message);
	}
	
	/**
	 * Creates a IStatus instance with the given parameters 
	 * @param statusLevel IStatus level
	 * @param message message String to log
	 * @param throwable The throwable to log
	 * @return The created IStatus instance
	 */
	private static IStatus constructStatus(int statusLevel, String message, Throwable throwable){
		return new Status(statusLevel, "com.ibm.rdm.app.config.ui", message, throwable);
	}
}
