/*
 * Ties a database to one server by comparing a server-side lock id with the value stored under the
 * key "db.repoLockId" in the database's PROPERTIES table. The check path borrows or takes a
 * connection and skips everything when that table is missing. It accepts a matching id, throws on
 * a different one and, when asked, creates a new id if none is stored. A new id is first written
 * to the service configuration file on a separate thread that is joined, then put into the
 * database properties and committed. Resetting removes the stored id and sets a process-wide skip
 * flag that shouldCheckRepoLocks reads.
 */
package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.IConnectionPool;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IRepoLockService;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;

public class RepoLockIdUtil {

    public static final String SERVER_LOCK_ID_DEFAULT= "[none]";

    final static String WARN_NO_URL_FOR_LOCKID = "Unable to save new lock id because there is no url for the teamserver.properties file";

    /**
     * MessageFormat patterns: {0} is the server id, {1} the database id and {2} the connection
     * URL. In the verbose form {3} is the provisioning context path, and each doubled single quote
     * prints as one quote.
     */
    final static String LOCKIDS_DO_NOT_MATCH = "Server lock id value {0} and database lock id {1} do not match for database {2}.";

    final static String LOCKIDS_DO_NOT_MATCH_VERBOSE = "Server lock id value {0} and database lock id {1} do not match for database {2}.  " +
    "Use the ''repotools-{3} -resetRepoLockId'' command to remove the DB lockID, after ensuring this DB is not used by another JTS or application.";

    final static String FAILED_SAVE = "Failed on commit while saving new lock id";

    final static String INFO_GENERATED_NEW_LOCKDID = "Generated and saved new lock id";

    final static String UPDATING_LOCKID_IN_DATABASE = "Updating the database lock id value after table creation";

    final static String WARN_SKIPPING_LOCKID_CHECK_NO_TABLE = "Skipping lock id check because the properties table is not present in the database";

    final static String WARN_SKIPPING_LOCKID_UPDATE_NO_TABLE = "Skipping lock id update in db because the properties table is not present in the database";
    
    public static final String COM_IBM_TEAM_REPOSITORY_DB_SCHEMA_PREFIX = "com.ibm.team.repository.db.schemaPrefix";

    private final String EMPTY_STRING = "";

    private final Schema fPersistentMappingSchema;

    private final IDbProvider fDbProvider;

    /**
     * Takes the database provider and mapping schema from the service, so both constructors leave
     * the same two fields set.
     */
    public RepoLockIdUtil(IPersistentMappingService persistentMappingService) {
        this(persistentMappingService.getDbProvider(), persistentMappingService.getSchema());
        
    }
    
    public RepoLockIdUtil (IDbProvider dbProvider, Schema persistentMappingSchema) {
        this.fDbProvider = dbProvider;
        this.fPersistentMappingSchema = persistentMappingSchema;
    }

    private IDbProvider getDbProvider() {
        return this.fDbProvider;
    }

    private Schema getSchema() {
        return this.fPersistentMappingSchema;
    }

    /**
     * Reads the stored id inside a transaction, using the transaction's own connection. It returns
     * null both when the PROPERTIES table is missing and when it has no "db.repoLockId" entry, so
     * callers cannot tell those two cases apart.
     */
    public String getLockIdFromDb(IInternalTransactionService transactionService) throws TeamRepositoryException {

        Object r;
        r = transactionService.runInTransaction(true, new ConnectionRunnable<String>() {
            public String run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                if (! doesTableExist(c)) {
                    return null;
                }
                RepoProperties aProp = getRepoProperties(c);
                if (aProp.containsKey("db.repoLockId")) {
                    return aProp.get("db.repoLockId");
                }
                return null;
            }
        }
        );
        return (String) r;
    }

    /**
     * Same lookup over properties already loaded for a connection, so the check path opens no
     * transaction of its own.
     */
    private String getLockIdFromDb(RepoProperties repoProperties) throws TeamRepositoryException {

        String lockIdDB;
        if (repoProperties.containsKey("db.repoLockId")) {
            lockIdDB = repoProperties.get("db.repoLockId");
        } else {
            lockIdDB = null;
        }
        return lockIdDB;
    }

    /**
     * Stored as the string "true" or "false" in the process-wide RepositoryServiceProperties,
     * where shouldCheckRepoLocks reads it back with a default of false.
     */
    private void setInternalSkipCheck(Boolean skipCheck) {
    	RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.db.repoLockId.skipCheck", skipCheck.toString());    	
    }

    public void reset(IInternalTransactionService transactionService) throws TeamRepositoryException {
        // The skip flag is set before the transaction runs, so it stays set even when the table is
        // missing or the removal fails.
        setInternalSkipCheck(true);
        transactionService.runInTransaction(false, new ConnectionRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                if (! doesTableExist(c)) {
                    return null;
                }
                RepoProperties aProp = getRepoProperties(c);
                aProp.remove("db.repoLockId");
                return null;
            }
        }
        );
    }

    private RepositoryQueryRewriter rewriter() {
        return new RepositoryQueryRewriter(getSchema());
    }

    public void checkServerToSchemaLock(String lockId, IConnectionPoolService connectionService, boolean createId) throws TeamRepositoryException {
        // Same check with the resulting id discarded.
        checkServerToSchemaLockAndReturn(lockId, connectionService, createId);
    }

    public String checkServerToSchemaLockAndReturn(String lockId, IConnectionPoolService connectionService,
    		boolean createId) throws TeamRepositoryException {
        // The borrowed connection goes back to the pool in the finally block, also when the check
        // throws on a mismatch.
        IConnectionPool pool = connectionService.getConnectionPool();
        Connection connection = pool.getConnection();
        try {
            lockId = checkServerToSchemaLockAndReturn(lockId, connection, createId);
        }
        finally{
            pool.releaseConnection(connection);
        }
        return lockId;
    }

    public void checkServerToSchemaLock(String lockIdServer, Connection c, boolean createId) throws TeamRepositoryException {
        checkServerToSchemaLockAndReturn(lockIdServer, c, createId);
    }
    
    /**
     * Outcomes: a missing table gives a warning and null, and a stored id equal to lockIdServer
     * returns it. A different stored id throws. No stored id with createId returns a newly
     * generated id after saving it. No stored id without createId returns lockIdServer unchanged
     * and writes nothing. For example, server id "A" against stored "B" throws with both values
     * and the connection URL.
     */
    public String checkServerToSchemaLockAndReturn(String lockIdServer, Connection connection,
  boolean createId) throws TeamRepositoryException {

        if (! doesTableExist(connection)) {
            getLog().warn(WARN_SKIPPING_LOCKID_CHECK_NO_TABLE);
            return null;
        }

        RepoProperties repoProperties = getRepoProperties(connection);

        String lockIdDB = getLockIdFromDb(repoProperties);
        if (lockIdDB != null) {
            // equals is called on the stored value, so a null server id is simply a mismatch.
            if (lockIdDB.equals(lockIdServer)) {
                return lockIdServer;
            }
            throw new TeamRepositoryException(getRepoLockExceptionMessage(lockIdServer, lockIdDB, getDBLocation(connection)));
        }
        if (createId) {
            lockIdServer = addNewLockId(repoProperties);
            try {
                // An explicit JDBC commit is only valid when auto-commit is off. A commit failure
                // is wrapped with the FAILED_SAVE message.
                if (! connection.getAutoCommit()) {
                    connection.commit();
                }
            } catch (SQLException e) {
                throw TeamRepositoryExceptionHelper.wrapException(FAILED_SAVE,e);
            }
        }
        return lockIdServer;
    }

    private Log getLog() {
        Log log = LogFactory.getLog("RepoLockIdCheck");  //$NON-NLS-1$  
        return log;
    }

    /**
     * The config file write runs on its own thread and is waited for; its failures are rethrown
     * here, so a failed write keeps the id out of the database.
     */
    private String addNewLockId(RepoProperties aProp) throws TeamRepositoryException {
        final String newLockId = UUID.generate().getUuidValue();

        try {
            saveLockIdToConfigFile(newLockId);
        } catch (RuntimeException e) {
            // run() wraps a TeamRepositoryException in a RuntimeException because Runnable cannot
            // throw checked exceptions. The cause is unwrapped here so callers see the original
            // type, while any other runtime failure propagates as is.
            if (e.getCause() instanceof TeamRepositoryException) {
                throw (TeamRepositoryException)e.getCause();
            }
            else{
                throw e;
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting for the writer thread becomes a TeamRepositoryException,
            // and the id is not stored.
            throw new TeamRepositoryException(e);
        }
        // Only reached after the configuration write has returned, including the case where no
        // file location could be resolved and nothing was written.
        aProp.put("db.repoLockId", newLockId);
        getLog().info(INFO_GENERATED_NEW_LOCKDID);
        return newLockId;
    }

    private void saveLockIdToConfigFile(final String newLockId) throws InterruptedException {
        // Captured locals must be final, so a one-element array carries the failure from the
        // writer thread back to this thread. The join makes the writer's assignment visible before
        // it is read.
        final RuntimeException[] failure = new RuntimeException[1];
        Runnable r = new Runnable() {
            public void run() {
                try {
                    doSaveLockIdToConfigFile(newLockId);
                } catch (TeamRepositoryException e) {
                    failure[0] = new RuntimeException(e);
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            }

        };
        // The thread is joined, so the properties file is updated before this method returns,
        // and a failure in run() is rethrown to addNewLockId.
        Thread t = new Thread(r);
        t.start();
        t.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private void doSaveLockIdToConfigFile(final String newLockId)
    throws TeamRepositoryException {
        OsgiServicesManager serviceManager = OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update;
        try {
            update = serviceManager.createConfigurationUpdate(true);
        } catch (IllegalArgumentException e) {
            // cannot resolve the URL of the teamserver properties file
            getLog().warn(WARN_NO_URL_FOR_LOCKID);
            // Returning normally means addNewLockId still puts the id into the database although
            // the configuration file was not updated.
            return;
        }
        ServiceConfiguration config = getConfigFile(serviceManager);
        // The entry is recorded on the update under the same key used in the database, and then
        // apply is called to write it.
        config.addUpdate(update, "db.repoLockId", newLockId);
        update.apply();
    }

    private ServiceConfiguration getConfigFile(OsgiServicesManager serviceManager) {
        return serviceManager.getServiceConfiguration(IRepoLockService.class);
    }


    private boolean doesTableExist(Connection c) throws TeamRepositoryException {

        // The PROPERTIES table is resolved from the mapping schema and checked by the provider on
        // the given connection. Every read and write path here calls this first.
        return getDbProvider().doesTableExist(getSchema().getTable("PROPERTIES"), c);
    }


    private String getRepoLockExceptionMessage(String lockId, String dbValue, String dbLocation) {
        // The verbose message is used only when this system property is set and non-empty, and its
        // value fills placeholder {3}.
        String contextPath = System.getProperty("com.ibm.team.repository.provision.context.path");
        if ((contextPath != null) && (contextPath.length() != 0)) {
            return MessageFormat.format(
                LOCKIDS_DO_NOT_MATCH_VERBOSE,
                new Object[] {lockId, dbValue, dbLocation, contextPath});
        }
        return MessageFormat.format(
            LOCKIDS_DO_NOT_MATCH,
            new Object[] {lockId, dbValue, dbLocation});
    }

    private String getDBLocation(Connection connection) {
        String dbLocation;
        try {
            dbLocation = connection.getMetaData().getURL();
        } catch (SQLException e) {
            // A metadata failure yields an empty location rather than an exception, so building
            // the mismatch message cannot fail here.
            dbLocation = EMPTY_STRING;
        }
        return dbLocation;
    }

    private RepoProperties getRepoProperties(Connection connection) {
        // A new RepoProperties and query rewriter are built on each call, bound to the given
        // connection.
        return new RepoProperties(rewriter(), connection);
    }

	public static boolean shouldCheckRepoLocks(boolean shouldSkipCheckConfigProperty) throws InternalRepositoryException {
		boolean shouldSkipCheckInternalProperty = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.db.repoLockId.skipCheck", false);
	    // Checks run only when neither the configuration property nor the internal flag set by
	    // reset asks to skip. For example, after reset the internal flag is "true", so this
	    // returns false whatever is passed.
	    return (!shouldSkipCheckConfigProperty && !shouldSkipCheckInternalProperty);
    }

}
