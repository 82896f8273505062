/*
 * Command entry point that runs the folder component repair against a local repository. It starts
 * the service registry, then refuses to run if the server is running, the database is missing,
 * login fails or component validation fails. It then registers a service that reports the
 * configuration directory, reads the analyze and verbose options, and runs RepairFolderComponents.
 * It returns 0 on success and 1 on any failure; the finally block logs out only after a successful
 * login and always stops the registry.
 */
package com.ibm.rdm.repotools.commands.upgrade.migration;

import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.provision.IAppConfDirectoryService;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class RepairFolderComponentsCommand extends LocalRepositoryCommand {

	public static final String ANALYZE_ONLY = "analyzeOnly"; //$NON-NLS-1$
	public static final String VERBOSE = "verbose"; //$NON-NLS-1$
	
	private static final int SUCCESS_CODE = 0;
	private static final int ERROR_CODE = 1;
	
	
	/**
	 * The early returns also pass through finally, so the registry is stopped on every path.
	 */
	protected int execute() throws Exception {
		boolean loggedIn = false;
		boolean errorOccurred = false;
		try {
			setDoNotStartServerOnVersionMismatchError();
			TeamServiceRegistry.INSTANCE.start(new String[0]);

			if (isServerRunning()) {
				return ERROR_CODE;
			}
			if (!databaseExists()) {
				logDatabaseDoesNotExistMessage();
				return ERROR_CODE;
			}

			loggedIn = login();

			if (!loggedIn) {
				return ERROR_CODE;
			}
			if (!validateInstalledComponents()) {
				return ERROR_CODE;
			}
    		        		
            // register ourselves as able to return the directory of the teamserver.properties
            IAppConfDirectoryService locatorService = new IAppConfDirectoryService() {
            	// The configuration directory is the parent directory of the teamserver properties
            	// file, given as a URL; a malformed URL prints the trace and yields null.
            	public URL getConfDirectory() {
                    File f = new File(getTeamserverProperties());          	
                    try {
                        return f.getParentFile().toURI().toURL();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            };
            // Registered under the interface name through the bundle context of this class's
            // bundle, with no service properties.
            BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
            bundleContext.registerService(IAppConfDirectoryService.class.getName(), locatorService, null);
            
            String analyzeOnlyValue = this.getParameter(ANALYZE_ONLY);
            
			// Only the exact value "true" selects analyze mode; a missing or different value runs
			// the repair.
			boolean onlyAnalyze = "true".equals(analyzeOnlyValue); //$NON-NLS-1$

			if (onlyAnalyze) {
				getLog().logInfo(
						((Messages) RRSNLS.getNLS(Messages.class)).FolderComponentRepair_analyzemode); //$NON-NLS-1$
			} else {
				getLog().logInfo(
						((Messages) RRSNLS.getNLS(Messages.class)).FolderComponentRepair_repairmode); //$NON-NLS-1$
			}

			// Verbose is a flag without a value; it turns on the repair's detailed logging of the
			// SQL and of each folder change.
			boolean verbose = isUnaryParameterSpecified(VERBOSE);
			
			if(verbose){
				getLog().logInfo(
						((Messages)RRSNLS.getNLS(Messages.class)).FolderComponentRepair_verbose);								
			}
			
			RepairFolderComponents m = new RepairFolderComponents(onlyAnalyze,verbose);
			
			// The log must be set before handleMigration, which writes to it from the start.
			m.setLog(getLog());
			m.handleMigration();
		} catch (Exception e) {
			// Any exception, including one thrown by the repair, is logged with its message and
			// turns the result into ERROR_CODE.
			errorOccurred = true;
			String message = ((Messages) RRSNLS.getNLS(Messages.class)).FolderComponentRepair_migration_failed;
			message = NLS.bind(message, e.getMessage());
			getLog().logError(message, e);
			e.printStackTrace();
		} finally {
			if (loggedIn) {
				logout();
			}
			TeamServiceRegistry.INSTANCE.stop();
		}
		
		if(errorOccurred){
			return ERROR_CODE;
		} else {
			return SUCCESS_CODE;			
		}		
			
	}	
}
