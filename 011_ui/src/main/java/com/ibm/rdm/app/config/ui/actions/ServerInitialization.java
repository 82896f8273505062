/*
 * Supplies the shared steps that concrete server initializations run against a progress monitor:
 * stopping and restarting the JRS server with polling, stopping WAS, uninstalling the web
 * application, registering the CONFIG repository, creating the "rdm" project area, role and
 * collections, and preparing the local database user. Every step reads its settings from the
 * string map given to the constructor, keyed by the toString of JRSParams or WASParams values.
 * Most steps report a failure or cancel through the InitializeServer passed in, using handleError
 * or handleCancel, before returning false. A caller runs the steps in sequence and should stop at
 * the first false.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage;
import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage.JRSParams;
import com.ibm.rdm.app.config.ui.WASSettingsWizardPage.WASParams;
import com.ibm.rdm.app.config.ui.util.ConfigRuntimeUtils;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.SysUtils;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

/**
 * Superclass with common server initialization tasks.
 * 
 */
public abstract class ServerInitialization implements IRunnableWithProgress
{	
	/**
	 * storage map for values
	 */
	protected Map<String, String> storeValues;
	
	/** Higher level class that started the initialization */
	protected InitializeServer initializer;
	
	/**
	 * This is set to true when a request is issued to stop the JRS server
	 */
	private boolean JRSServerIsBeingStopped = false;
	
	/* (non-Javadoc)
	 * JRSServerIsBeingStopped accessor
	 */
	public synchronized boolean isJRSServerIsBeingStopped() {
		// Read under the instance lock, as the setter writes under it, so a value set on one
		// thread is seen by another that calls this accessor.
		return JRSServerIsBeingStopped;
	}
	
	/* (non-Javadoc)
	 * JRSServerIsBeingStopped accessor
	 */
	public synchronized void setJRSServerIsBeingStopped(boolean serverIsBeingStopped) {
		// shutdownJRSWithWait sets this to true only after shutdownJRS reports success, and that
		// flag is what makes it poll for the stop.
		JRSServerIsBeingStopped = serverIsBeingStopped;
	}

	/**
	 * Constructor
	 * @param initializer
	 * @param storeValues 
	 */
	public ServerInitialization(InitializeServer initializer, Map<String, String> storeValues)
	{
		// Keeps the caller's map itself, not a copy, so entries the caller adds later are seen by
		// every step.
		this.storeValues = storeValues;
		// All log, error and cancel reporting in the steps below goes through this initializer.
		this.initializer = initializer;
	}

	/**
	 * Stops the JRS instance and waits for it to either stop or timeout from the query checks.
	 * @param monitor
	 * @return
	 */
	protected boolean shutdownJRSWithWait(IProgressMonitor monitor)
	{
		// Checked before any server query, so a cancel made before this step starts does no work.
		if(monitor.isCanceled())
		{
			initializer.handleCancel(monitor);
			return false;
		}

		//Check if the JRS is running. If it is, then stop it, if not then proceed to the next step.
		try {
			// A shutdown is issued only when the server answers as running; otherwise the shutdown
			// is skipped.
			if (ConfigRuntimeUtils.isJRSRunning(storeValues.get(JRSParams.JRS_URL.toString()),
												storeValues.get(JRSParams.JRS_ADMIN_USER.toString()),
												storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString())))
			{
				initializer.logMessage(monitor, Messages.JRSIsUpAndRunning_Msg,false);
				initializer.logMessage(monitor, Messages.ShuttindDownJRSServer_Msg,false);
				boolean result;
				try {
					// An exception from the shutdown call is logged and treated the same as a
					// false return.
					result = ConfigRuntimeUtils.shutdownJRS(storeValues.get(JRSParams.JRS_PATH.toString()));
				} catch (Exception e) {
					RRCLogger.error(e.getMessage(),e);
					result = false;
				}
				if (!result)
				{
					initializer.handleError(new String[] {Messages.RRCCouldNotInitiateJRSServerShutdown_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
					return false;
				}else{
					// Marks that a stop was requested, so the polling block below runs.
					setJRSServerIsBeingStopped(true);
				}
			}
		} catch (MalformedURLException e) {
			// A URL that cannot be parsed means the server state cannot be checked, so the step
			// fails.
			initializer.handleError(new String[] {Messages.RRCCouldNotVerifyJRSRunningAfterStop_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
			return false;
		}
		monitor.worked(1);
		
		if(monitor.isCanceled())
		{
			initializer.handleCancel(monitor);
			return false;
		}
		
		/*
		 * If we issued stop command, wait until stopped for at most two minutes
		 */
		if (JRSServerIsBeingStopped){
			initializer.logMessage(monitor, Messages.WaitForJRSServerToStop_Msg,false);
			int i =0;
			
			try {
				// Polls at most 24 times with a 5000 ms sleep, about 24 × 5 s = 120 s, which is
				// the two minutes named above. The loop ends early once the server stops answering
				// or the monitor is cancelled.
				while (i < 24
						&& ConfigRuntimeUtils.isJRSRunning(storeValues.get(JRSParams.JRS_URL.toString()), 
							storeValues.get(JRSParams.JRS_ADMIN_USER.toString()),
							storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString())) && !monitor.isCanceled()) {
					try {
						Thread.sleep(5000);
						if(monitor.isCanceled())
						{
							initializer.handleCancel(monitor);
							return false;
						}
					} catch (InterruptedException e) {
						// An interrupt ends the wait early; the double-check below still decides
						// the result.
						RRCLogger.error(e.getMessage(),e);
						break;
					}

					i++;
				}
			} catch (MalformedURLException e) {
				initializer.handleError(new String[] {Messages.RRCCouldNotVerifyJRSRunningAfterStop_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}

			// Covers a cancel seen only by the loop condition, which leaves the loop without
			// calling handleCancel.
			if(monitor.isCanceled())
			{
				initializer.handleCancel(monitor);
				return false;
			}
			
			initializer.logMessage("");
			
			//Double-check that JRS server is not running.
			try {
				// The loop can also end on the 24-try limit or an interrupt with the server still
				// up, so this final query decides. A server still answering is reported with a tip
				// and fails the step.
				if (ConfigRuntimeUtils.isJRSRunning(
						storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_URL
								.toString()), storeValues
								.get(JRSSettingsWizardPage.JRSParams.JRS_ADMIN_USER
										.toString()), storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_ADMIN_PSWD
										.toString()))) {
					initializer.handleError(new String[] {Messages.RRCCouldNotStopJRSServer_Error,Messages.CouldNotStopJRSServer_Tip,Messages.InitializationCompletedWithErrors_Msg}, monitor);
					return false;
				}
			} catch (MalformedURLException e) {
				initializer.handleError(new String[] {Messages.RRCCouldNotVerifyJRSRunningAfterStop_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
		}
		
		// Reached when no stop was needed or the server is confirmed stopped.
		return true;
	}

	/**
	 * Stops WAS.
	 * @param monitor
	 * @return
	 */
	protected boolean shutdownWAS(IProgressMonitor monitor)
	{
		// The server name read here is used only in the message; the stop call reads it from the
		// map again.
		String wasServer = storeValues.get(WASParams.WAS_SERVER.toString());
		initializer.logMessage(monitor, NLS.bind(Messages.StoppingWAS_Msg, wasServer),false);
		//Build bin folder string
		String wasBinFolder = storeValues.get(WASParams.WAS_PATH.toString()), tmp;
		// Builds WAS_PATH + separator + "bin" + separator with the platform separator, adding the
		// first separator only if the path lacks one. For example, "C:\WAS" and "C:\WAS\" both
		// become "C:\WAS\bin\". A null WAS_PATH throws here.
		if (!wasBinFolder.endsWith(File.separator)){
			tmp = wasBinFolder + File.separator;
			wasBinFolder = tmp;
		}
		tmp = wasBinFolder + "bin";
		wasBinFolder = tmp;
		
		//Add extra slash
		tmp = wasBinFolder + File.separator;
		wasBinFolder = tmp;

		// A false return from stopWAS fails the step. Unlike the JRS shutdown, no polling for the
		// stop follows.
		if (!ConfigRuntimeUtils.stopWAS(wasBinFolder,
						storeValues.get(WASParams.WAS_SERVER.toString()),
						storeValues.get(WASParams.WAS_ADMIN_USER.toString()),
						storeValues.get(WASParams.WAS_ADMIN_PSWD.toString())
							))
		{
			initializer.handleError(new String[] {Messages.RRCCouldNotStopWAS_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
			return false;
		}
		monitor.worked(1);
		return true;
	}
	
	/**
	 * Unregister RRC web application inside WAS
	 * @param monitor
	 * @return
	 */
	protected boolean removeWAR(IProgressMonitor monitor)
	{
		initializer.logMessage(monitor, Messages.UninstallingWebApp_Msg,false);
		// Same bin folder path as built in shutdownWAS.
		String wasBinFolder = storeValues.get(WASParams.WAS_PATH.toString()), tmp;
		if (!wasBinFolder.endsWith(File.separator)){
			tmp = wasBinFolder + File.separator;
			wasBinFolder = tmp;
		}
		tmp = wasBinFolder + "bin";
		wasBinFolder = tmp;
		
		//Add extra slash
		tmp = wasBinFolder + File.separator;
		wasBinFolder = tmp;
		// One-element array used as an out parameter. The text in msg[0] after the call goes into
		// the error report on failure and into the debug log on success.
		String [] msg = {""};
		// Runs uninstall.jacl from the initializer's scripts folder against the WAS bin folder,
		// with null for both trailing arguments.
		if (!ConfigRuntimeUtils.execSimpleAdminScript(wasBinFolder, 				//WAS Bin folder path
						(initializer.getScriptsFolderPath() + File.separator + "uninstall.jacl"), 				//Script
						storeValues.get(WASParams.WAS_ADMIN_USER.toString()), 		//Admin user
						storeValues.get(WASParams.WAS_ADMIN_PSWD.toString()), 		//Password
						null,											//Arguments
						null,
						msg
					))
		{
			initializer.handleError(new String[] {Messages.RRCCouldNotUninstallWebApp_Error,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
			return false;
		}
		
		RRCLogger.debug(msg[0]);
		monitor.worked(1);
		return true;		
	}
	
	
	/**
	 * Register JRS server.
	 * @param monitor
	 * @return
	 */
	protected boolean registerJRSServer(IProgressMonitor monitor)
	{
		URL jrsUrl;
		try {
			String jrsUrlStr = storeValues.get(JRSParams.JRS_URL.toString());
			// Ensures a trailing slash, so a URL ending in /jts becomes one ending in /jts/ before
			// it is parsed.
			if(!jrsUrlStr.endsWith("/"))
			{
				jrsUrlStr = jrsUrlStr+"/";
			}
			jrsUrl = new URL(jrsUrlStr);
		} catch (MalformedURLException e1) {
			// A bad URL here is only logged; the step returns false without calling handleError or
			// reporting progress.
			RRCLogger.error(e1.getMessage(), e1);
			return false;
		}
		
		String jrsUserName = storeValues.get(JRSParams.JRS_ADMIN_USER.toString());
		String jrsUserPassword = storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString());
		
		Repository repo = null;
		// Reuses the repository named CONFIG if the global list already has one, updating its URL
		// and user. Otherwise it creates the repository, marks it version compatible and adds it;
		// only that add can make the result false.
		repo = RepositoryList.getInstance().getRepository("CONFIG");
		boolean result = true;
		if (repo == null) {
			repo = Factory.createRepository("CONFIG", jrsUserName, jrsUrl);
			repo.setVersionCompatible(true);
			result = RepositoryList.getInstance().addRepository(repo);
		} else {
			repo.setURL(jrsUrl);
			repo.setUserId(jrsUserName);
		}
		// The password is set in both branches, after the repository is in the list.
		repo.setPassword(jrsUserPassword);
		return result;
	}

	/**
	 * Starts JRS server and waits for it to start or timeout by polling it.
	 * @param monitor
	 * @return
	 */
	protected boolean startJRSWithWait(IProgressMonitor monitor)
	{
		if(monitor.isCanceled())
		{
			initializer.handleCancel(monitor);
			return false;
		}

		//Start JRS
		initializer.logMessage(monitor, Messages.IssueJRSStart_Msg,false);
		
		boolean result;
		try {
			// An exception from the start call counts as a failed start.
			result = ConfigRuntimeUtils.startJRS(storeValues.get(JRSParams.JRS_PATH.toString()));
		} catch ( Exception e) {
			RRCLogger.error(e.getMessage(),e);
			result = false;
		}
		if (!result)			
		{
			initializer.handleError(new String[] {Messages.RRCCouldNotStartJRSServer_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
			return false;
		}

		//Block for making sure JRS is up
		initializer.logMessage(monitor, Messages.WaitJRSStart_Msg,false);
		int i =0;
		try {
			// Waits up to 24 × 5 s = 120 s for the server to answer. Unlike the stop loop, cancel
			// is not in the condition; it is only checked after each sleep.
			while (i < 24
					&& !ConfigRuntimeUtils.isJRSRunning(storeValues.get(JRSParams.JRS_URL.toString()), 
								storeValues.get(JRSParams.JRS_ADMIN_USER.toString()),
								storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString())))
			{
				try {
					Thread.sleep(5000);
					if(monitor.isCanceled())
					{
						initializer.handleCancel(monitor);
						return false;
					}
				} catch (InterruptedException e) {
					// An interrupt stops the waiting; the double-check below decides the result.
					RRCLogger.error(e.getMessage(),e);
					break;
				}
            	i++;
			}
		} catch (MalformedURLException e) {
			initializer.handleError(new String[] {Messages.RRCCouldNotVerifyJRSRunningAfterStart_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
			return false;
		}
		
		if(monitor.isCanceled())
		{
			initializer.handleCancel(monitor);
			return false;
		}
			
		initializer.logMessage("");
		
		//Double-check that JRS server is running.
		try {
			// The loop also ends on the try limit or an interrupt, so a server still not answering
			// here fails the step.
			if (!ConfigRuntimeUtils.isJRSRunning(
					storeValues.get(JRSParams.JRS_URL.toString()), storeValues
							.get(JRSParams.JRS_ADMIN_USER.toString()), storeValues
							.get(JRSParams.JRS_ADMIN_PSWD.toString())))
			{
				initializer.handleError(new String[] {Messages.RRCJRSServerNotFound_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			} else {
				initializer.logMessage(monitor, Messages.JRSIsUpAndRunning_Msg,false);
			}
		} catch (MalformedURLException e) {
			initializer.handleError(new String[] {Messages.RRCCouldNotVerifyJRSRunningAfterStart_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
			return false;
		}
		monitor.worked(1);
		return true;
	}	
	
	/**
	 * Creates a project area, project roles and resources collection.
	 * @param monitor
	 * @return
	 */
	protected boolean initializeResources(IProgressMonitor monitor)
	{
		//Check if project is already created and assigned.
		boolean projectAreaExists = false;
		boolean adminRoleIsAssigned = false;
		boolean resourcesCollectionExists = false;
		// Every query below goes to this URL with the admin user and password.
		String jrsURL = storeValues.get(JRSParams.JRS_URL.toString());
		
		/*
		 * Check whether user exists
		 */
		try{
			// The admin user is looked up by its own credentials. A missing user or any exception
			// is only logged, and the step continues.
			if (!ConfigRuntimeUtils.doesUserExist(jrsURL, 
											 storeValues.get(JRSParams.JRS_ADMIN_USER.toString()), 
											 storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString()), 
											 storeValues.get(JRSParams.JRS_ADMIN_USER.toString()))){
				RRCLogger.warn(Messages.RRCCannotFindJRSUser_Warning);
			}
		}catch (Exception e)
		{
			RRCLogger.error(e.getMessage(), e);
		}
		
		try {
			// Each existence flag stays false if its check throws, so a failed check leads to a
			// create attempt below rather than a skip.
			projectAreaExists = ConfigRuntimeUtils.doesProjectAreaExist(jrsURL, 
																		storeValues.get(JRSParams.JRS_ADMIN_USER.toString()), 
																		storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString()), 
																		"rdm");
		} catch (Exception e) {
			RRCLogger.error(e.getMessage(), e);
		}
		
		try {
			adminRoleIsAssigned = ConfigRuntimeUtils.isAdminRoleAssigned(jrsURL, 
																		storeValues.get(JRSParams.JRS_ADMIN_USER.toString()), 
																		storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString()), 
																		"rdm", 
																		storeValues.get(JRSParams.JRS_ADMIN_USER.toString()), 
																		"Administrator");
		} catch (Exception e) {
			RRCLogger.error(e.getMessage(), e);
		}

		try {
			// Only a MalformedURLException is caught here, unlike the checks above that catch any
			// Exception.
			resourcesCollectionExists = ConfigRuntimeUtils.doesResourcesCollectionExist(jrsURL, 
																		storeValues.get(JRSParams.JRS_ADMIN_USER.toString()), 
																		storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString()), 
																		"rdm");
		} catch (MalformedURLException e) {
			RRCLogger.error(e.getMessage(), e);
		}

		// The three checks do not look at cancel, so it is tested once after all of them.
		if(monitor.isCanceled())
		{
			initializer.handleCancel(monitor);
			return false;
		}
		
		if(!projectAreaExists)
		{
			initializer.logMessage(monitor, Messages.CreatingProjectArea_Msg,false);
			
			/*
			 * Sleep for 20 seconds before creating the project area
			 */
			try {
				// Waits a fixed 20 s before creating the project area. An interrupt is logged as a
				// warning, and creation goes ahead.
				Thread.sleep(20000);
			} catch (InterruptedException e2) {
				RRCLogger.warn(e2.getMessage(), e2);
			}

			try {
				ConfigRuntimeUtils.createProjectArea(jrsURL,
													 storeValues.get(JRSParams.JRS_ADMIN_USER.toString()),
													 storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString()),
													 "rdm");
			} catch (Exception e1) {
				RRCLogger.error(e1.getMessage(), e1);
				initializer.handleError(new String[] {Messages.RRCCannotCreateProject_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
		}else
			initializer.logMessage(monitor, Messages.ProjectAreaAlreadyExists_Msg,false);
		// Progress advances once for each of the three parts, whether it was created or found.
		monitor.worked(1);
		if(monitor.isCanceled())
		{
			initializer.handleCancel(monitor);
			return false;
		}
		
		if(!adminRoleIsAssigned)
		{
			initializer.logMessage(monitor, Messages.AssigningRoles_Msg,false);

			try {
				// Gives the admin user the role in the "rdm" project area.
				ConfigRuntimeUtils.assignAdminRole(jrsURL, 
												   storeValues.get(JRSParams.JRS_ADMIN_USER.toString()), 
												   storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString()), 
												   "rdm", 
												   storeValues.get(JRSParams.JRS_ADMIN_USER.toString()));
			} catch (Exception e1) {
				RRCLogger.error(e1.getMessage(), e1);
				initializer.handleError(new String[] {Messages.RRCCannotAssignRoles_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
		}
		else
			initializer.logMessage(monitor, Messages.ProjectRolesAlreadyAssigned_Msg,false);
		monitor.worked(1);
		if(monitor.isCanceled())
		{
			initializer.handleCancel(monitor);
			return false;
		}
		
		// The projects collection and the service document are only created together with the
		// resources collection. If the resources collection already exists, all three are skipped.
		if(!resourcesCollectionExists)
		{
			initializer.logMessage(monitor, Messages.CreatingResourcesCollection_Msg,false);
			try {
				ConfigRuntimeUtils.createResourcesCollection(jrsURL,
														storeValues.get(JRSParams.JRS_ADMIN_USER.toString()), 
														storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString()),
														"rdm");
			} catch (Exception e1) {
				RRCLogger.error(e1.getMessage(), e1);
				initializer.handleError(new String[] {Messages.RRCCannotCreateResourcesCollection_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
			initializer.logMessage(monitor, Messages.CreatingProjectsCollection_Msg,false);
			try {
				ConfigRuntimeUtils.createProjectResourcesCollection(jrsURL,
																storeValues.get(JRSParams.JRS_ADMIN_USER.toString()), 
																storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString()),
																"rdm");
			} catch (Exception e1) {
				RRCLogger.error(e1.getMessage(), e1);
				initializer.handleError(new String[] {Messages.RRCCannotCreateProjectsCollection_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
			
			// Any of the three creations that throws fails the step at once, so later ones are not
			// attempted.
			initializer.logMessage(monitor, Messages.CreatingServiceDocument_Msg,false);
			try {
				ConfigRuntimeUtils.createServiceDocument(jrsURL,
						storeValues.get(JRSParams.JRS_ADMIN_USER.toString()), 
						storeValues.get(JRSParams.JRS_ADMIN_PSWD.toString()),
						"rdm");
			} catch (Exception e1) {
				RRCLogger.error(e1.getMessage(), e1);
				initializer.handleError(new String[] {Messages.RRCCannotCreateServiceDocument_Error,Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
		}
		else
			initializer.logMessage(monitor, Messages.ResourcesCollectionAlreadyCreated_Msg,false);
		monitor.worked(1);
		
		return true;
	}	

	/**
	 * Creates the local JRS database user if it does not exist and,
	 * on Windows, adds it to the Administrators group.
	 * 
	 * @param monitor
	 * @return
	 */
	protected boolean checkAndCreateLocalJRSUser(IProgressMonitor monitor)
	{
		/*
		 * Create a JRS database user to run JRS as if it does not exist. 
		 * Optionally add it to administrators group on Windows
		 * 
		 * Output string for error messages
		 */
		boolean userAlreadyAdmin;
		// Shared out parameter for every SysUtils call below. Each call can overwrite msg[0], and
		// the current text goes into whichever error is reported.
		String [] msg ={""};
		// A missing user is created only on Windows; on other systems the step fails and asks for
		// the user to be created by hand.
		if (!SysUtils.doesUserExist(storeValues.get(JRSParams.JRS_DB_USER.toString())))
		{
			if (!SysUtils.isLocalOSWindows())
			{
				initializer.handleError(new String[] {Messages.RRCJRSUSerDoesNotExist_Error,Messages.CreateJRSUserManuallyAndRetry_Msg,Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
			
			/*
			 * Need to create JRS user
			 */
			initializer.logMessage(monitor, NLS.bind(Messages.CreatingJRSDatabaseUser_Msg, storeValues.get(JRSParams.JRS_DB_USER.toString())),false);
			if (!SysUtils.createWinUser(storeValues.get(JRSParams.JRS_DB_USER.toString()), storeValues.get(JRSParams.JRS_DB_PSWD.toString()), msg))
			{
				initializer.handleError(new String[] {Messages.RRCCouldNotCreateDB2JRSUser_Error,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
			else if (SysUtils.doesWinGroupExist("DB2USERS", msg) &&
					!SysUtils.addUserToGroup(storeValues.get(JRSParams.JRS_DB_USER.toString()), "DB2USERS", msg)){
				// Adding to DB2USERS is tried only when that group exists; a missing group is not
				// an error.
				initializer.handleError(new String[] {Messages.RRCCouldNotAddJRSUserToDB2Group_Error,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;			
			}
		}
		// Runs on Windows for both existing and newly created users.
		if ( SysUtils.isLocalOSWindows() )
		{
			userAlreadyAdmin = false;
			
			/*
			 * Check that the Administrators group exists.
			 */
			if (!SysUtils.doesWinGroupExist("Administrators", msg))
			{
				initializer.handleError(new String[] {Messages.RRCAdministratorsGroupDoesNotExist_Error,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
			
			/*
			 * Remove user from administrators (if it belongs to that group) 
			 * and re-add them
			 */
			if (SysUtils.removeUserFromGroup(storeValues.get(JRSParams.JRS_DB_USER.toString()), "Administrators", msg))
			{
				// A successful removal is taken to mean the user was already in Administrators.
				userAlreadyAdmin = true;
			}
			
			/*
			 * Re-add user to group
			 */
			if (!SysUtils.addUserToGroup(storeValues.get(JRSParams.JRS_DB_USER.toString()), "Administrators", msg))
			{
				// The user must end up in Administrators; if the re-add fails, the step fails
				// after the user may already have been removed.
				initializer.handleError(new String[] {Messages.RRCCouldNotAddJRSUserToAdminsGroup_Error,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
				return false;
			}
			// Reports true only when the removal did not succeed, that is, when this step is what
			// put the user in the group.
			initializer.setUserAddedToAdmins(!userAlreadyAdmin);
		}
		// On systems other than Windows this is reached only when the user already exists.
		return true;
	}
}
