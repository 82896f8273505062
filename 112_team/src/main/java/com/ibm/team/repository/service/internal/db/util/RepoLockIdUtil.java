package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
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

/**
 * Utility class for checking java and sql repository Lock Ids. The repository Lock Id is stored in
 * the database in the properties table under key "db.repoLockId" The repostory Lock Id is stored in
 * the jts server configuration properties file under key "db.repoLockId"
 */
public class RepoLockIdUtil {

	static final String FAILED_SAVE = "Failed on commit while saving new lock id"; //$NON-NLS-1$

    static final String INFO_GENERATED_NEW_LOCKDID = "Generated and saved new lock id"; //$NON-NLS-1$

    static final String UPDATING_LOCKID_IN_DATABASE = "Updating the database lock id value after table creation"; //$NON-NLS-1$

    static final String WARN_SKIPPING_LOCKID_CHECK_NO_TABLE = "Skipping lock id check because the properties table is not present in the database"; //$NON-NLS-1$

    static final String WARN_SKIPPING_LOCKID_UPDATE_NO_TABLE = "Skipping lock id update in db because the properties table is not present in the database"; //$NON-NLS-1$

    static final String WARN_NO_URL_FOR_LOCKID = "Unable to save new lock id because there is no url for the teamserver.properties file"; //$NON-NLS-1$

    static final String LOCKIDS_DO_NOT_MATCH = "Server lock id value {0} and database lock id {1} do not match for database {2}."; //$NON-NLS-1$

    static final String LOCKIDS_DO_NOT_MATCH_VERBOSE = "Server lock id value {0} and database lock id {1} do not match for database {2}.  Use the ''repotools-{3} -resetRepoLockId'' command to remove the DB lockID, after ensuring this DB is not used by another JTS or application."; //$NON-NLS-1$

   private final String EMPTY_STRING = ""; //$NON-NLS-1$

    private final Schema fPersistentMappingSchema;

    private final IDbProvider fDbProvider;

	public RepoLockIdUtil(IPersistentMappingService persistentMappingService) {
		this(persistentMappingService.getDbProvider(), persistentMappingService.getSchema());
	}

	public RepoLockIdUtil(IDbProvider dbProvider, Schema persistentMappingSchema) {
		this.fDbProvider = dbProvider;
		this.fPersistentMappingSchema = persistentMappingSchema;
	}

	private IDbProvider getDbProvider() {
		return fDbProvider;
	}

	private Schema getSchema() {
		return fPersistentMappingSchema;
	}

	public String getLockIdFromDb(IInternalTransactionService transactionService) throws TeamRepositoryException{

		// Runs in a read-only transaction. It returns null both when the PROPERTIES table is
		// missing and when no lock id is stored.
		Object result = transactionService.runInTransaction(true,
				new ConnectionRunnable() {
					public String run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
						if (!doesTableExist(c)) {
							return null;
						}
						RepoProperties repoProps = getRepoProperties(c);
						if (repoProps.containsKey("db.repoLockId")) { //$NON-NLS-1$
						   return repoProps.get("db.repoLockId"); //$NON-NLS-1$
						} else {
							return null;
						}
					}
		});

		return (String)result;
	}

	private String getLockIdFromDb(RepoProperties repoProperties) throws TeamRepositoryException{
		final String lockIdDB;
		if (repoProperties.containsKey("db.repoLockId")) { //$NON-NLS-1$
			lockIdDB = repoProperties.get("db.repoLockId"); //$NON-NLS-1$
		} else {
			lockIdDB = null;
		}
		return lockIdDB;
	}

	private void setInternalSkipCheck(Boolean skipCheck) {
		RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.db.repoLockId.skipCheck", skipCheck.toString()); //$NON-NLS-1$
	}

	public void reset(IInternalTransactionService transactionService) throws TeamRepositoryException{
		// The skip-check property is set before the lock id is removed, so later lock checks in
		// this process are skipped instead of failing or creating a new id. It stays set even if
		// the transaction fails.
		setInternalSkipCheck(true);
		transactionService.runInTransaction(false,	new ConnectionRunnable() {
			@Override
			public Object run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException {
				Connection c= ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
				if (!doesTableExist(c)) {
					return null;
				}
				RepoProperties repoProps = getRepoProperties(c);
				repoProps.remove("db.repoLockId"); //$NON-NLS-1$
				return null;
			}
		});
	}

	private RepositoryQueryRewriter rewriter() {
		return new RepositoryQueryRewriter(getSchema());
	}

	/**
	 * Checks the server lock id matches the database lock id.
	 * If the database does not have a lock id and createId is set then a new one is installed.
	 * @throws TeamRepositoryException
	 */
	public void checkServerToSchemaLock(String lockId, IConnectionPoolService connectionService, boolean createId)
			throws TeamRepositoryException {
		IConnectionPool pool = connectionService.getConnectionPool();
		Connection connection = pool.getConnection();
		try {
			checkServerToSchemaLock(lockId, connection, createId);
		} finally {
			pool.releaseConnection(connection);
		}
	}

	/**
	 * Checks the server lock id matches the database lock id.
	 * If the database does not have a lock id and createId is set then a new one is installed.
	 * @throws TeamRepositoryException
	 */
	public void checkServerToSchemaLock(String lockIdServer, Connection connection, boolean createId)
			throws TeamRepositoryException {
		// With no PROPERTIES table there is nothing to compare, so the check only warns and
		// passes.
		if (!doesTableExist(connection)) {
			getLog().warn(WARN_SKIPPING_LOCKID_CHECK_NO_TABLE);
			return;
		}
		final RepoProperties repoProperties = getRepoProperties(connection);
		final String lockIdDB = getLockIdFromDb(repoProperties);

		if (lockIdDB != null) {
			// Once an id is stored in the database, it must equal the server's id. A null server
			// id never matches, so it throws.
			if (lockIdDB.equals(lockIdServer)) {
				return;
			}
			throw new TeamRepositoryException(getRepoLockExceptionMessage(lockIdServer, lockIdDB, getDBLocation(connection)));
		}
		// A new id is created only when the database has none. Without createId, a database with
		// no id passes silently.
		if (createId) {
			addNewLockId(repoProperties);
			try {
				// Commits only when auto-commit is off. Otherwise the put has already been
				// committed. The SQLException cause is not kept in the thrown exception.
				if (!connection.getAutoCommit()){
				  connection.commit();
				}}
			catch(SQLException e){
				throw new TeamRepositoryException(FAILED_SAVE);
			}
		}
	}

	/**
	 * @return the lockid logger
	 */
	private Log getLog(){
		return LogFactory.getLog("RepoLockIdCheck"); //$NON-NLS-1$
	}


	/**
	 * add new lock ID to config file, repo properties and log message
	 * @throws TeamRepositoryException
	 */
	private void addNewLockId(RepoProperties repoProps) throws TeamRepositoryException{
		// The config-file save finishes before the database put, so a failed file write keeps
		// the id out of the database.
		String newLockId = UUID.generate().getUuidValue();
		try {
			saveLockIdToConfigFile(newLockId);
		} catch (RuntimeException e) {
			// Failures inside the save thread are rethrown by saveLockIdToConfigFile and
			// unwrapped here.
			if (e.getCause() instanceof TeamRepositoryException) {
				throw ((TeamRepositoryException) e.getCause());
			}
			throw e;
		} catch (InterruptedException e) {
			throw new TeamRepositoryException(e);

		}
		repoProps.put("db.repoLockId", newLockId); //$NON-NLS-1$
		getLog().info(INFO_GENERATED_NEW_LOCKDID);
	}

	/**
	 * saves the new lock id to the config file in a separate thread and waits for it
	 * @throws InterruptedException
	 */
	private void saveLockIdToConfigFile(final String newLockId) throws InterruptedException {
		final RuntimeException[] failure = new RuntimeException[1];
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try{
					doSaveLockIdToConfigFile(newLockId);
				}catch(TeamRepositoryException e) {
					failure[0] = new RuntimeException(e);
				}catch(RuntimeException e) {
					failure[0] = e;
				}
			}
		};
		// The caller waits for this thread, and exceptions from run() are rethrown to
		// addNewLockId.
		Thread thread = new Thread(runnable);
		thread.start();
		thread.join();
		if (failure[0] != null) {
			throw failure[0];
		}
	 }

	private void doSaveLockIdToConfigFile(String newLockId) throws TeamRepositoryException {
		ServiceConfigurationUpdate update = null;
		OsgiServicesManager serviceManager = OsgiServicesManager.INSTANCE;
		try {
			// An IllegalArgumentException here means the properties file has no URL. The id is
			// then kept only in the database, and a warning is logged.
			update = serviceManager.createConfigurationUpdate(true);
		} catch (IllegalArgumentException e) {
			getLog().warn(WARN_NO_URL_FOR_LOCKID);
			return;
		}
		ServiceConfiguration config = getConfigFile(serviceManager);
		config.addUpdate(update, "db.repoLockId", newLockId); //$NON-NLS-1$
		update.apply();
	}

	private ServiceConfiguration getConfigFile(OsgiServicesManager serviceManager) {
    	return serviceManager.getServiceConfiguration(IRepoLockService.class);
	}

	/**
	 * @return true if properties table exists
	 * @throws TeamRepositoryException
	 */
	private boolean doesTableExist(Connection connection)
			throws TeamRepositoryException {
		return getDbProvider().doesTableExist(getSchema().getTable("PROPERTIES"), connection); //$NON-NLS-1$
	}

	private String getRepoLockExceptionMessage(String lockId, String dbValue, String dbLocation){
		String contextPath = System.getProperty("com.ibm.team.repository.provision.context.path");
		
			// When a provisioning context path is set, the message also names the repotools
			// command for that context.
			if (contextPath == null || contextPath.length() == 0){
				return MessageFormat.format(LOCKIDS_DO_NOT_MATCH, new Object[]{lockId, dbValue, dbLocation});	
			}
			else{
				return MessageFormat.format(LOCKIDS_DO_NOT_MATCH_VERBOSE, new Object[]{lockId, dbValue, dbLocation, contextPath});	
			}
	}

	private String getDBLocation(Connection connection){
		String dbLocation;
		try {
			dbLocation = connection.getMetaData().getURL();
		} catch (SQLException e) {
			// If the URL cannot be read, the location in the message is an empty string rather
			// than an error.
			dbLocation = EMPTY_STRING;
		}
		return dbLocation;
	}

	private RepoProperties getRepoProperties(Connection connection) {
		return new RepoProperties(rewriter(), connection);
	}

	/**
	 * Check if we should do the repository lock checks
	 * @return true unless the config property or the internal skip-check property is set
	 * @throws InternalRepositoryException
	 */
	public static boolean shouldCheckRepoLocks(boolean shouldSkipCheckConfigProperty) throws InternalRepositoryException{
    	// The check is skipped if either the configuration property or the internal property set
    	// by reset is true. The internal property defaults to false.
    	boolean shouldSkipCheckInternalProperty = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.db.repoLockId.skipCheck", false); //$NON-NLS-1$
    	if(shouldSkipCheckConfigProperty || shouldSkipCheckInternalProperty) return false;
    	return true;
	}
}
