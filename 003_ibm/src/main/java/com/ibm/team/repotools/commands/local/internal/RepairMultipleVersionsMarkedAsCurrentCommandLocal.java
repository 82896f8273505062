/*
 * Runs the multiple-versions-marked-as-current repair directly against the repository from a local
 * repotools command. execute starts the service registry, stops with code 1 if the server is
 * running, and logs in, returning code 2 on failure. On a configuration-aware server it first
 * repairs through the vvc repository service and logs how many version tables changed. It then
 * always repairs through the sdk configuration service and logs how many configurations changed.
 * Code 3 means a repair call threw TeamRepositoryException, code 4 means a missing service or any
 * other exception, and 0 means success; logout runs in a finally block on every path past the
 * server check.
 */
package com.ibm.team.repotools.commands.local.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;
import com.ibm.team.repotools.commands.local.internal.nls.Messages;

import org.eclipse.osgi.util.NLS;

public class RepairMultipleVersionsMarkedAsCurrentCommandLocal extends LocalRepositoryCommand {
	
	/**
	 * Codes 1 and 2 stay private, while 3 and 4 are public and match the values the remote command
	 * uses.
	 */
	private static final int RC_SERVER_IS_RUNNING = 1;
	private static final int RC_FAILED_TO_LOGIN = 2;
	public static final int RC_ERROR_REPAIR_MULTIPLE_VERSIONS_MARKED_AS_CURRENT = 3;
	public static final int RC_ERROR_INITIALIZING_INTERNAL_SERVICE = 4;
	
	public RepairMultipleVersionsMarkedAsCurrentCommandLocal() {
		super();
	}

	protected int execute() throws Exception {
		
		boolean loginSuccessful = false;
		boolean isServerRunning;

		// The registry is started before any early return, so it is started even when the command
		// then exits with code 1.
		TeamServiceRegistry.INSTANCE.start( new String[0] );

		isServerRunning = isServerRunningForLocalRepotoolsCommand();
		if (isServerRunning){
			return RC_SERVER_IS_RUNNING;
		}
		
		// login sits inside the try, so the finally's logout runs even when login returns false or
		// throws.
		try {
		
			loginSuccessful = login();
			if (!loginSuccessful){
				return RC_FAILED_TO_LOGIN;
			}
			
			//calling repairMultipleVersionsMarkedAsCurrent on the repository IInternalConfigurationManagementService
			boolean isConfigurationAware = SimpleServerDescription.INSTANCE.isConfigurationAware();
			// On a configuration-aware server this first pass must succeed: a
			// TeamRepositoryException here returns 3 before the second pass runs.
			if(isConfigurationAware) {
    			if(getRepositoryConfigurationService() == null) {
    				String message = Messages.getString("RepairMultipleVersionsMarkedAsCurrentCommand.ErrorInitializingService"); //$NON-NLS-1$
    				logError(message);
    				return RC_ERROR_INITIALIZING_INTERNAL_SERVICE;
    			}
				
				try {
					Integer value = getRepositoryConfigurationService().repairMultipleVersionsMarkedAsCurrent();
					String message = Messages.getString("RepairMultipleVersionsMarkedAsCurrentCommand.versionTablesModified"); //$NON-NLS-1$
					// NLS.bind fills the pattern's {0} with the returned count; for example, a
					// value of 5 puts 5 into the version-tables message.
					message = NLS.bind(message, value);
					logInfo(message);
				} catch (TeamRepositoryException e) {
					// Only the exception message is logged here, without the stack trace that the
					// outer catch records.
					String message = e.getMessage();
					logError(message);
            	    return RC_ERROR_REPAIR_MULTIPLE_VERSIONS_MARKED_AS_CURRENT;
				}
			} 
		
			//calling repairMultipleVersionsMarkedAsCurrent on IInternalConfigurationManagementService
			IInternalConfigurationManagementService configService = getLVConfigurationService();
			if(getLVConfigurationService() == null) {
				String message = Messages.getString("RepairMultipleVersionsMarkedAsCurrentCommand.ErrorInitializingService"); //$NON-NLS-1$
				logError(message);
				return RC_ERROR_INITIALIZING_INTERNAL_SERVICE;
			}
			
			try {
				Integer value = configService.repairMultipleVersionsMarkedAsCurrent();
				String message = Messages.getString("RepairMultipleVersionsMarkedAsCurrentCommand.configurationsModified"); //$NON-NLS-1$
				message = NLS.bind(message, value);
				logInfo(message);
			} catch (TeamRepositoryException e) {
				String message = e.getMessage();
				logError(message);
        	    return RC_ERROR_REPAIR_MULTIPLE_VERSIONS_MARKED_AS_CURRENT;
			}
		} catch (Exception e){
			String message = Messages.getString("RepairMultipleVersionsMarkedAsCurrentCommand.ErrorInitializingService"); //$NON-NLS-1$
			logError(message, e);
			return RC_ERROR_INITIALIZING_INTERNAL_SERVICE;
		}
		finally {
			logout();
		}
	
		// Reached only after every pass that ran has succeeded.
		return 0;
	}
	
	/**
	 * Helper method to get a LocalVersioning service on this repotools server
	 * @return IInternalConfigurationManagementService
	 */
	private synchronized IInternalConfigurationManagementService getLVConfigurationService(){
		// Both helpers call getService, but for two different interfaces that share the simple
		// name IInternalConfigurationManagementService. This one asks for the imported sdk type,
		// and the next one asks for the fully qualified vvc type.
		return getService(IInternalConfigurationManagementService.class);
	}

	/**
	 * Helper method to get a VersionableConfiguration service on this repotools server
	 * @return IInternalConfigurationManagementService
	 */
	private synchronized com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService getRepositoryConfigurationService(){
		return getService(com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService.class);
	}
	
}
