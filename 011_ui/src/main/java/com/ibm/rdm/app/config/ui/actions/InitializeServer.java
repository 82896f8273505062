/*
 * Runs the server initialization from a workbench action. It loads the configuration from the file
 * named by the PARAMS_FILE_PATH system property, or from the saved settings, and uses RRC_DB_TYPE
 * to pick the DB2 or Oracle precheck and main-initialization runnables. Each runnable runs in a
 * cancelable ProgressMonitorDialog on a forked thread. The runnables report back through this
 * object's synchronized flags and logging helpers, and run() reads those flags between phases to
 * decide whether to go on. After the main phase come the resource upload and, for WAS with
 * auto-configuration on, a WAS configuration phase, with progress written to the "Log" console.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.util.ConfigRuntimeUtils;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.NamesUtils;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.SysUtils;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;

public class InitializeServer implements IWorkbenchWindowActionDelegate {
	
	// Constants for the retry mechanism.
	public static final int NO_OF_RETRIES = 24;
	public static final int SLEEP_TIME = 5000; // 5 sec
	public static final String JAZZ_DEFAULT_PROJECT_NAME = "rdm";
	public static final String JAZZ_ADMINISTRATOR_ROLE = "Administrator";
	// The workbench window this action belongs to
	private IWorkbenchWindow window;
	/**
	 * Stream on the "Log" console, replaced on each run once the console is cleared; while it is
	 * null, the log helpers only warn and write to the logger.
	 */
	private MessageConsoleStream stream; 
	
	private String _eol = System.getProperty("line.separator");
	
	/**
	 * The runnables write these flags on the dialog's worker thread and run() reads them on the UI
	 * thread, which is why every accessor is synchronized.
	 */
	private boolean cancelled;
	private boolean errors;
	private boolean dataDBExists = false;
	private boolean replaceDataTables = true;
	private boolean userAddedToAdmins = false;
	/**
	 * Set by the Oracle main initialization to the folder of the unpacked WAS files.
	 */
	private String scriptsFolderPath;
	
	public synchronized boolean isUserAddedToAdmins() {
		return userAddedToAdmins;
	}

	public synchronized void setUserAddedToAdmins(boolean userAddedToAdmins) {
		this.userAddedToAdmins = userAddedToAdmins;
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	public synchronized void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public synchronized void setErrors(boolean errors) {
		this.errors = errors;
	}

	public synchronized boolean hasErrors() {
		return errors;
	}

	public synchronized boolean doesDataDBExist() {
		return dataDBExists;
	}

	public synchronized void setDataDBExists(boolean dataDBExists) {
		this.dataDBExists = dataDBExists;
	}

	public synchronized boolean doReplaceDataTables() {
		return replaceDataTables;
	}

	public synchronized void setReplaceDataTables(boolean replaceDataTables) {
		this.replaceDataTables = replaceDataTables;
	}
	
	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// Clears errors left by an earlier run of the same delegate before any check can bail out.
		setErrors(false);
		String paramsFileLocation = System.getProperty("PARAMS_FILE_PATH");
		
		/* If no config file is passed as argument and
		  the configuration was not updated, there should be no initialization.*/
		if (!(paramsFileLocation != null || SysUtils.isConfigurationUpdated())) {
			WorkbenchUtils.postMessage (Messages.RRCNoConfigAvailableForInitialization_Error, 
										1);
			RRCLogger.error (Messages.RRCNoConfigAvailableForInitialization_Error);
			return;
		}
		
		setCancelled (false);
		setDataDBExists(false);

		WorkbenchUtils.clearConsole("Log");		
		stream = WorkbenchUtils.getNewStream("Log");
		
		Map<String,String> storeValues;
		if (paramsFileLocation != null) {
			try {
				storeValues = SysUtils.getConfigurationValues(paramsFileLocation);
				SysUtils.logConfigurationValues(InitializeServer.class.getCanonicalName(), storeValues);
				// Values from a params file are also saved to the JRS properties file. A failure
				// in reading, logging or saving flags an error and ends the run before any
				// database work.
				ConfigRuntimeUtils.saveParamsToJRSPropertiesFile (storeValues);
			} catch (Exception e) {
				setErrors (true);
				RRCLogger.error (e.getMessage(), e);
				logMessage (e.getMessage());
				return;
			} 
		} else {
			storeValues = SysUtils.getConfigurationValues ();
			SysUtils.logConfigurationValues(InitializeServer.class.getCanonicalName(), storeValues);
		}
		
		ServerInitialization prechecker;
		// Only the exact text DB2 selects the DB2 runnables; any other value, including a missing
		// key, falls through to Oracle.
		if (NamesUtils.DBTypes.DB2.toString().equals(storeValues.get("RRC_DB_TYPE"))) {
			prechecker = new DB2InitializationPrechecks(this, storeValues);
		} else {
			prechecker = new ORAInitializationPrechecks(this, storeValues);
		}

		if (hasErrors()) {
			return;
		}
		
		try {
			// fork=true runs the precheck off the UI thread and the call blocks until it returns.
			// Exceptions are only logged here; failures inside the precheck show up through
			// handleError, which sets the cancelled flag tested below.
			new ProgressMonitorDialog(PlatformUI.getWorkbench().
					getActiveWorkbenchWindow().getShell()).run (true, true, prechecker);
		} catch (InvocationTargetException e) {
			RRCLogger.error(Messages.RRCServerPreInitializationFailed_Error, e);
			logMessage(e.getMessage());
		} catch (InterruptedException e) {
			RRCLogger.error(Messages.RRCServerPreInitializationInterrupted_Error, e);
			logMessage(e.getMessage());
		}
		
	    // The precheck sets this flag when the data store already exists. A NO answer stops the
	    // run, YES keeps replaceDataTables true, and any other answer sets it false, so
	    // initialization goes on without recreating the data tables.
	    if (doesDataDBExist()) {
	    	int response = 
	    		WorkbenchUtils.askQuestion (Messages.RRCDestroyingTables_Warning, 
	    									Messages.DestroyingTablesTitle, 
	    									SWT.ICON_WARNING);
	    	if (SWT.NO == response) {
				logMessage(Messages.RRCDisableNoDataRecreation_Error);
				logMessage(Messages.InitializationCompletedWithErrors_Msg);
				// This return comes before the try below, so the cancelled flag stays set until
				// the next run clears it.
				setCancelled(true);
				return;
			} else {
				setReplaceDataTables (SWT.YES == response);
			}
		}
	    
		try {
			// Set by handleError or handleCancel during the precheck, so a failed or cancelled
			// precheck never reaches the main initialization.
			if(isCancelled()){
			    return;
			}
			
			ServerInitialization mainInitialization;
			if (NamesUtils.DBTypes.DB2.toString().equals(storeValues.get("RRC_DB_TYPE"))) {
				mainInitialization = new DB2MainInitialization(this, storeValues);
			} else {
				mainInitialization = new ORAMainInitialization(this, storeValues);
			}
			
			new ProgressMonitorDialog(PlatformUI.getWorkbench().
					getActiveWorkbenchWindow().getShell()).run(true, true, mainInitialization);

			if (hasErrors()) {
				return;
			}
			
			if(isCancelled()){
				setCancelled(true);
			    return;
			}
			
			// The upload runs as its own action with the same IAction and keeps its own error
			// state, which is read right after.
			UploadResources upload = new UploadResources();
			upload.run(action);

			if (upload.hasErrors()) {
				logMessage(Messages.InitializationCompletedWithErrors_Msg);
				return;
			}
			
			logMessage("");
			String serverType = storeValues.get("JRS_SERVER_TYPE");
			if(isCancelled()){
				setCancelled(true);
			    return;
			}
			
			// WAS configuration runs only for a WAS server type with WAS_AUTO_CONFIG exactly
			// "true". This is the same condition under which the Oracle main initialization
			// unpacks the WAS files.
			if (NamesUtils.ServerTypes.WAS.toString().equals(serverType) &&
				"true".equals(storeValues.get("WAS_AUTO_CONFIG"))) {
				
				ServerInitialization wasConfiguration = 
					new WASConfiguration(this, storeValues);
				new ProgressMonitorDialog(PlatformUI.getWorkbench().
						getActiveWorkbenchWindow().getShell()).run(true, true, wasConfiguration);
			}
			
			if (!hasErrors()) {
				logMessage(Messages.InitializationCompletedSuccessfully_Msg);
			}
		} catch (InvocationTargetException e) {
			RRCLogger.error (Messages.RRCServerMainInitializationFailed_Error, e);
			logMessage (e.getMessage());
		} catch (InterruptedException e) {
			RRCLogger.error (Messages.RRCServerMainInitializationInterrupted_Error, e);
			logMessage (e.getMessage());
		} finally {
			// Runs on every exit from the try, including the early returns, so the next run starts
			// uncancelled.
			setCancelled(false);
		}
	}

	/**
	 * Selection in the workbench has been changed. We 
	 * can change the state of the 'real' action here
	 * if we want, but this can only happen after 
	 * the delegate has been created.
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {}
	
	/**
	 * We can use this method to dispose of any system
	 * resources we previously allocated.
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			RRCLogger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Caches the workbench window.
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow _window) {
		this.window = _window;
	}

	/**
	 * Writes msg without a line separator and also sends it to the info log, even when there is no
	 * console stream.
	 */
	protected void appendMessage(String msg) {
	    try{
	    	if(stream != null) {
	    		stream.write(msg);
				// flushing the stream is important because otherwise the message won't appear in the GUI.
	    		stream.flush();
	    	} else {
	    		RRCLogger.warn("null stream!");
	    	}
		    RRCLogger.info(msg);
		}catch (IOException e){
			RRCLogger.error("Could not append to stream", e);
		}
	}
	
	protected void logMessage(String msg)
	{
		try{
	    	if(stream != null) {
	    		stream.write(msg);
	    		stream.write(_eol);
				// flushing the stream is important because otherwise the message won't appear in the GUI.
	    		stream.flush();
	    	} else {
	    		RRCLogger.warn("null stream!");
	    	}
		    RRCLogger.info(msg);
		}catch (IOException e){
			RRCLogger.error("Could not write to stream", e);
		}
	}
	
	/**
	 * Shows msg as the progress task name, and also writes it to the console and log unless
	 * onlyMonitor is true.
	 */
	protected void logMessage(IProgressMonitor monitor, String msg, boolean onlyMonitor) {
		monitor.setTaskName (msg);
		if (!onlyMonitor)
			logMessage(msg);
	}
	
	protected void logMessage(int msg) {
		logMessage (new Integer(msg).toString());
	}
	
	protected void logMessage(Object msg) {
		logMessage (msg.toString());
	}
	
	/**
	 * Shared failure path for the runnables. Each message goes to the console and the error log in
	 * order, then the monitor is ended and both errors and cancelled are set, which makes run()
	 * skip every later phase.
	 */
	protected void handleError(String[] messages, IProgressMonitor monitor) {
		
		for (String message: messages) {
			logMessage (message);
			RRCLogger.error (message);
		}
		setErrors (true);
		monitor.done();
		setCancelled (true);
	}	
	
	/**
	 * Like handleError but without the error flag, so run() stops on the cancelled flag alone.
	 */
	protected void handleCancel (IProgressMonitor monitor) {
		logMessage (Messages.OperationCanceled_Msg);
		RRCLogger.cancel (Messages.OperationCanceled_Msg);
		monitor.done();
		setCancelled (true);
	}	

	public String getScriptsFolderPath() {
		return scriptsFolderPath;
	}

	public void setScriptsFolderPath(String scriptsFolderPath) {
		this.scriptsFolderPath = scriptsFolderPath;
	}	
}
