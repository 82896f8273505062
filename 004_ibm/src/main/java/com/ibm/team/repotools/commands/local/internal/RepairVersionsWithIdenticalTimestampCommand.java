package com.ibm.team.repotools.commands.local.internal;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.vvc.IConfigurationManagementRepairService;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

public class RepairVersionsWithIdenticalTimestampCommand extends LocalRepositoryCommand {

    private static final String ANALYZE_ONLY = "analyzeOnly";
    /**
     * The return code that is set when the Jazz server is running at the time
     * when this command is run.
     */
    private static final int RC_SERVER_IS_RUNNING = 1;

    /**
     * The return code that is set when the database does not exist at the time
     * when this command is run.
     */
    private static final int RC_DATABASE_DOES_NOT_EXIST = 2;

    /**
     * The return code that is set when login failed.
     */
    private static final int RC_FAILED_TO_LOGIN = 3;

    /**
     * The return code that is set when the version of one of the check-fix
     * commands Jazz component doesn't match its schema version.
     */
    private static final int RC_COMPONENT_VERSION_MISMATCH = 4;
    
    /**
     * The return code that is set if there is an error initializing lV-internal service
     */
    public static final int RC_ERROR_INITIALIZING_lV_INTERNAL_SERVICE = 6;

    JazzLog       logger = JazzLog.getLog(RepairVersionsWithIdenticalTimestampCommand.class);

    /**
     * The migrating flag is set after super.preExecute() and before execute() starts the service
     * registry, so services start in that mode.
     */
    @Override
    protected void preExecute() throws Exception {
        super.preExecute();

        // Mark the repository as migrating.
        RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository",
                Boolean.TRUE.toString());
    }

    protected int execute() throws Exception {
        boolean loginSuccessful = false;
        
        try {
            // This must come before the registry starts, so a component version mismatch stops
            // startup instead of starting the server.
            setDoNotStartServerOnVersionMismatchError();
            TeamServiceRegistry.INSTANCE.start(new String[] {});
            
            if (isServerRunning()) {
                return RC_SERVER_IS_RUNNING;
            }
    
            if (!databaseExists()) {
                logDatabaseDoesNotExistMessage();
                return RC_DATABASE_DOES_NOT_EXIST;
            }
    
            loginSuccessful = login();
            if (!loginSuccessful) {
                return RC_FAILED_TO_LOGIN;
            }
            
            
            if (!validateInstalledComponents()) {
                return RC_COMPONENT_VERSION_MISMATCH;
            }
            
            // The flag is true only when the parameter is present and equals "true" ignoring case;
            // a missing or other value means repair mode.
            String analyzeOnlyStr = getParameter(ANALYZE_ONLY);
            boolean analyzeOnly = false;
            if (analyzeOnlyStr != null) {
                analyzeOnly = Boolean.parseBoolean(analyzeOnlyStr);
            }
            
            try {
                // The configuration service runs first, then the repair service; both use the same
                // analyzeOnly flag, so a dry run never modifies either store.
                info( "Checking Local Versioning... ");
                int rc = getConfigService().repairVersionsWithIdenticalTimestamps(analyzeOnly);
                if(analyzeOnly) {
                    // In analyze mode the count is configurations with the problem; in repair mode
                    // it is configurations changed.
                    info("Found issue with %d configuration(s)", rc);
                } else {
                    info("%d configuration(s) modified.", rc);
                }
                              
                info( "Checking 0.6 Configuration Aware... ");
                rc = getRepairService().repairVersionsWithIdenticalTimestamps(analyzeOnly);
                if(analyzeOnly) {
                    info("Found issue with %d item(s)", rc);
                } else {
                    info("%d item(s) modified.", rc);
                }
               
            } catch (Exception e) {
                throw e;
            }

            // Zero is success; non-zero codes 1 to 4 come from the checks above.
            return 0;
        } finally {
            // Logout runs only if login succeeded, so early returns before login (server running,
            // no database) skip it, and so does a rethrown repair failure after login.
            if (loginSuccessful) {
                logout();
            }
        }
    }
    
    private IInternalConfigurationManagementService getConfigService() {
        return (IInternalConfigurationManagementService) getService(IInternalConfigurationManagementService.class);
           
    }
    
    private IConfigurationManagementRepairService getRepairService() {
    	return (IConfigurationManagementRepairService) getService(IConfigurationManagementRepairService.class);
    }
    
    /**
     * The message is formatted only when info logging is enabled, so disabled logging costs no
     * String.format call.
     */
    private final void info(String format, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format(format, args));
        }
    }
}
