package com.ibm.rdm.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Plugin class for the RDM core
 */
public class RDMPlatform extends Plugin {
	public RDMPlatform() {
		super();
		plugin = this;
	}

	private static RDMPlatform plugin;

	public static RDMPlatform getDefault() {
		return plugin;
	}
	
	public static String getPluginId(){
		// This throws NullPointerException if the plugin has not been constructed yet.
		return getDefault().getBundle().getSymbolicName();
	}
	
	/** Logs a status to the plugin log */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	/** Logs a message and exception to the plugin log */
	public static void log(String pluginID, String message, int messageID, 
		Throwable exception, int severity) {
		
		// When no message is given, the exception's message is used, which may itself be null.
		if (message == null && exception != null) {
			message = exception.getMessage();
		}
		IStatus status = new Status(severity, pluginID, messageID, message, exception);
		log(status);
	}
	
	/** Logs a message and exception to the plugin log */
	public static void log(String pluginID, String message, Throwable exception, int severity) {
		log(pluginID, message, 0, exception, severity);
	}

	/** Logs exception to the plugin log */
	public static void log(String pluginID, Throwable exception) {
		// getMessage can be null, so toString is the fallback, giving at least the exception class
		// name.
		String message  = exception.getMessage();
		if (message == null) { message = exception.toString(); }
		// Before the plugin has been constructed there is no log, so the trace goes to standard
		// error instead.
		if(getDefault() != null){
			IStatus status = new Status(IStatus.ERROR, pluginID, 0, message, exception);
			getDefault().getLog().log(status);
		}else{
			exception.printStackTrace(System.err);
		}
	}
}
