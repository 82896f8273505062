/*
 * Remote counterpart of the local repair command: it runs the same two repair passes against a
 * running server, through services obtained from the client library. execute first requires the
 * caller to pass an admin check and returns 1 otherwise. On a configuration-aware server it then
 * repairs through the vvc repository service, and afterwards it always repairs through the sdk
 * configuration service, logging the count each one returns. Return codes 3 and 4 and the message
 * keys match the local command, and doLogout runs in a finally block once the try is entered.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import org.eclipse.osgi.util.NLS;

public class RepairMultipleVersionsMarkedAsCurrentCommand extends RemoteRepositoryCommand {

	public static final int RC_ERROR_REPAIR_MULTIPLE_VERSIONS_MARKED_AS_CURRENT = 3;
	public static final int RC_ERROR_INITIALIZING_INTERNAL_SERVICE = 4;
	/**
	 * Loaded once when the class initialises; it is the audit text passed to the admin check along
	 * with an empty argument array.
	 */
	private static final String AUDIT_MULTIPLE_VERSIONS_MARKED_AS_CURRENT = Messages.getString("RepairMultipleVersionsMarkedAsCurrentCommand.auditMultipleVersionsMarkedAsCurrent"); //$NON-NLS-1$
	
	/**
	 * Binds the user id to {0} and the repository URL to {1} of the not-an-admin pattern.
	 */
	protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
		String message = NLS.bind(Messages.getString("RepairMultipleVersionsMarkedAsCurrentCommand.NotAnAdminUser"), userId, repositoryURL); //$NON-NLS-1$
		return message;
	}
	
	protected int execute() throws Exception {
		
		// A failed check returns before the try, so doLogout does not run on this path.
		boolean isAdmin = assertJazzAdmins(AUDIT_MULTIPLE_VERSIONS_MARKED_AS_CURRENT, new Object[0]);
		if (!isAdmin){
			return 1;
		}

		try {
			//calling repairMultipleVersionsMarkedAsCurrent on the repository IInternalConfigurationManagementService
			boolean isConfigurationAware = SimpleServerDescription.INSTANCE.isConfigurationAware();
			if(isConfigurationAware) {
				// A TeamRepositoryException from this lookup is not inside an inner try, so the
				// outer catch turns it into code 4.
				if(getRepositoryConfigurationService() == null) {
					String message = Messages.getString("RepairMultipleVersionsMarkedAsCurrentCommand.ErrorInitializingService"); //$NON-NLS-1$
					logError(message);
					return RC_ERROR_INITIALIZING_INTERNAL_SERVICE;
				}

				try {
					// Here the lookup is inside the inner try, so the same exception would instead
					// be logged by its message and return 3.
					Integer value = getRepositoryConfigurationService().repairMultipleVersionsMarkedAsCurrent();
					String message = Messages.getString("RepairMultipleVersionsMarkedAsCurrentCommand.versionTablesModified"); //$NON-NLS-1$
					message = NLS.bind(message, value);
					logInfo(message);
				} catch (TeamRepositoryException e) {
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
			doLogout();
		}

		return 0;
	}
	
	/**
	 * Helper method to get a LocalVersioning service on this repotools server
	 * @return IInternalConfigurationManagementService
	 */
	private synchronized IInternalConfigurationManagementService getLVConfigurationService() throws TeamRepositoryException{
		// The cast narrows the client-library result to the sdk interface; a
		// TeamRepositoryException from the lookup goes to the caller.
		return (IInternalConfigurationManagementService)getServiceFromClientLibrary(IInternalConfigurationManagementService.class);
	}

	/**
	 * Helper method to get a VersionableConfiguration service on this repotools server
	 * @return IInternalConfigurationManagementService
	 */
	private synchronized com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService getRepositoryConfigurationService() throws TeamRepositoryException{
		return (com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService)getServiceFromClientLibrary(com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService.class);
	}

}
