/*
 * Runs the server's database connection layer. On activation it resolves the database provider for
 * the configured vendor and takes an exclusive file lock so that one process owns the database. It
 * then builds either a JDBC pool or a JNDI data-source pool, chosen by db.type. A registry
 * listener drops the pool when the provider's descriptor is deactivated, and rebuilds it when a
 * descriptor is activated while no provider is held. Each thread's connection is kept in a
 * ThreadLocal so that nested withCurrentConnection calls share one connection. The provider, pool
 * and lock fields are assigned inside blocks synchronized on this instance.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptorListener;
import com.ibm.team.repository.common.util.HashUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.util.RepoLockIdUtil;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.Hashtable;

public class ConnectionPoolService extends AbstractService implements IConnectionPoolService, IRepoLockService {
	/**
	 * Messages are resolved once, when the class loads, and are used as NLS patterns with the
	 * property name or value bound in.
	 */
	static final String FAILED_TO_CREATE_POOL_MSG = Messages.getServerString("ConnectionPoolService.failedToCreatePool"); //$NON-NLS-1$
	static final String VENDOR_PROPERTY_NOT_SET_MSG = Messages.getServerString("ConnectionPoolService.dbVendorPropertyNotSet"); //$NON-NLS-1$
	static final String FAILED_TO_GET_IMPLEMENTATION_MSG = Messages.getServerString("ConnectionPoolService.failedToGetImplementation"); //$NON-NLS-1$
	static final String FAILED_TO_CREATE_DB_PROVIDER_MSG = Messages.getServerString("ConnectionPoolService.failedToCreateImplementation"); //$NON-NLS-1$
	static final String DB_TYPE_NOT_SUPPORTED_MSG = Messages.getServerString("ConnectionPoolService.dbTypeNotSupported"); //$NON-NLS-1$
	static final String J2EE_DATASOURCE_NOT_SET_MSG = Messages.getServerString("ConnectionPoolService.j2eeDatasourcePropertyNotSet"); //$NON-NLS-1$
	/**
	 * Joins the temp directory path and the lock file name in constructJazzRepoFileName.
	 */
	static final String FIlE_SEPARATOR = File.separator;
	/**
	 * Prefix of the lock file name; the hash of the database location follows it directly.
	 */
	static final String JAZZ_REPOSITORY_PREFIX = "_JazzRepo";                        //$NON-NLS-1$
	// location used for the write lock in a J2EE environment when no location is configured
	static final String LOCATION_CONSTANT_FOR_J2EE = "everybody_loves_jazz"; //$NON-NLS-1$

	static final String J2EE = "J2EE"; //$NON-NLS-1$

	// service property used to indicate that the connection has been made
	static final String CONNECTED = "connected"; //$NON-NLS-1$

	/**
	 * Selects between VALUE_DB_TYPE_JDBC and VALUE_DB_TYPE_J2EE, compared ignoring case in
	 * connectToProvider and isJ2EE.
	 */
	static final String PROPERTY_DB_TYPE = "db.type"; //$NON-NLS-1$
	static final String PROPERTY_DB_JDBC_PASSWORD = "db.jdbc.password"; //$NON-NLS-1$
	/**
	 * Pool size and wait are read as integers only when db.type is JDBC.
	 */
	private static final String PROPERTY_DB_JDBC_POOL_WAIT = "db.jdbc.pool.wait"; //$NON-NLS-1$
	private static final String PROPERTY_DB_JDBC_POOL_SIZE = "db.jdbc.pool.size"; //$NON-NLS-1$
	static final String PROPERTY_DB_J2EE_DATASOURCE = "db.j2ee.dataSource"; //$NON-NLS-1$

	static final String VALUE_DB_TYPE_JDBC = "JDBC"; //$NON-NLS-1$
	static final String VALUE_DB_TYPE_J2EE = "J2EE"; //$NON-NLS-1$

	/** used to indicate in the db.jdbc.location property where to insert the password */
	static final String PASSWORD_PATTERN = "{password}"; //$NON-NLS-1$

	/**
	 * A MessageFormat pattern whose {0} receives the name of the missing property.
	 */
	static final String FAILED_TO_GET_REQUIRED_CONFIG_PROPERTY = "Failed getting the required property \"{0}\""; //$NON-NLS-1$

	/**
	 * Null before connectToProvider has run and after disconnectFromProvider, so the getters and
	 * delegating methods see null in those windows.
	 */
	private IConnectionPool pool;
	/**
	 * Set by initializeProvider and cleared on disconnect; the listener compares it by identity
	 * and checks it for null to decide whether to act.
	 */
	private IDbProvider provider;
	/**
	 * Created in activate when unset and removed and nulled in deactivate, so each activation
	 * registers one listener.
	 */
	private IExtensionServiceElementDescriptorListener<IDbProvider> listener;

	private IExtensionServiceElementDescriptor<IDbProvider> providerDescriptor;
	/**
	 * Holds the connection borrowed by the outermost withCurrentConnection call on each thread.
	 */
	private ThreadLocal<Connection> threadLocalConnections = new ThreadLocal<Connection>();
    private DbProviderRegistry registry;
    /**
     * The lock stays held while this channel and file are open; cleanupFileLock closes them to
     * release it.
     */
    private FileChannel fileChannel;
    private RandomAccessFile lockFile;
    private String lockFilename;

	@Override
	protected void activate() {
		super.activate();

		registry = new DbProviderRegistry();
		registry.start();

		// Synchronized so that listener callbacks, which lock the same instance, cannot interleave
		// with setup.
		synchronized (this) {
			String jdbcVendor = getStringConfigProperty("db.vendor"); //$NON-NLS-1$
			if (jdbcVendor == null)
				throw new IllegalStateException(NLS.bind(VENDOR_PROPERTY_NOT_SET_MSG, "db.vendor")); //$NON-NLS-1$

			try {
				providerDescriptor = registry.getProviderServiceDescriptor(jdbcVendor);
				if (listener == null) {
					listener = createExtensionServiceListener();
				}
				providerDescriptor.addListener(listener);
				// Must precede acquireWriteLock; getWriteLockHash dereferences provider.
				initializeProvider();
				try {
					acquireWriteLock();
				} catch (TeamRepositoryException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
				// Passes false because the provider was already fetched from the descriptor above.
				connectToProvider(false);
			} catch (TeamRepositoryException e) {
				// Clears the connected property, closes any pool and releases the lock file before
				// the failure is rethrown.
				disconnectFromProvider();
				cleanupFileLock();
				throw new RuntimeException(FAILED_TO_CREATE_POOL_MSG, e);
			}
		}
	}

    /**
     * Takes an exclusive lock on a file in the temp directory, named after a hash of the database
     * location, so that only one server process uses the same database. If the lock cannot be
     * obtained, fails with a message telling that another process is already running against it.
     * If the temp directory cannot be written, only a warning is logged.
     */
    private void acquireWriteLock() throws TeamRepositoryException {
        File tempDir;
        String tempDirName = getTempDirLocation();
        tempDir = new File(tempDirName);

        // make sure we can write
        if (!tempDir.exists() || !tempDir.canWrite()) {
            String pattern = Messages.getServerString("ConnectionPoolService.CannotWriteToTempDir"); //$NON-NLS-1$
            String message = NLS.bind(pattern, tempDirName);
            getLog().warn(message);
            return;
        }

        // The lock is keyed on the provider's unique location string, not the raw configured text.
        String jdbcLocation = getWriteLockHash();
        String hashValue = HashUtil.getHashValue(jdbcLocation);
        String fileName = null;
        
        try {
            // For example, temp dir /tmp and hash value h give /tmp + FIlE_SEPARATOR + the prefix
            // + h.
            fileName = constructJazzRepoFileName(tempDir, hashValue);
            File file = new File(fileName);
            
            if (!file.createNewFile()) {
                // the file already exists; open it for reading before opening it for writing
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r"); //$NON-NLS-1$
                randomAccessFile.close();
            }

            // Tells the finally block whether to keep the handles as fields or close them.
            boolean success = false;
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel tempFileChannel = randomAccessFile.getChannel();
            try {
                // Takes an exclusive lock on byte 0 only, without blocking. It returns null when
                // another process holds the lock; within the same JVM an overlapping lock throws
                // OverlappingFileLockException instead.
                FileLock fileLock = tempFileChannel.tryLock(0, 1, false); 
                if (fileLock == null) {
                    String pattern = Messages.getServerString("ConnectionPoolService.AnotherServerProcessRunning"); //$NON-NLS-1$
                    String message = NLS.bind(pattern, jdbcLocation);
                    throw new TeamRepositoryException(message);
                }
                success = true;
            } finally {
                if (success){
                    // keep these open for the duration of our process
                    this.lockFile = randomAccessFile;
                    this.fileChannel = tempFileChannel;
                    this.lockFilename = fileName;
                } else { 
                    // do not keep open
                    tempFileChannel.close();
                    randomAccessFile.close(); 
                }
            }
            
        } catch (NonWritableChannelException e){
            String message = constructErrorObtainingFileLock(fileName, jdbcLocation);
            throw new TeamRepositoryException(message, e);
        } catch (ClosedChannelException e) {
            String message = constructErrorObtainingFileLock(fileName, jdbcLocation);
            throw new TeamRepositoryException(message, e);
        } catch (IOException e) {
            // file access and locking error 
            String message = constructErrorObtainingFileLock(fileName, jdbcLocation);
            throw new TeamRepositoryException(message, e);
        }
    }
    
    // the temp dir can be redirected through a system property
    private String getTempDirLocation() {
        String tmpDirLocation = System.getProperty("com.ibm.team.repository.tempDir", null); //$NON-NLS-1$
        if (tmpDirLocation == null) {
            tmpDirLocation = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
        }
        return tmpDirLocation;
    }

    private String constructJazzRepoFileName(File tempDir, String hashValue) { 
        StringBuffer fileName = new StringBuffer(100);
        fileName.append(tempDir.getAbsolutePath());
        fileName.append(FIlE_SEPARATOR);
        fileName.append(JAZZ_REPOSITORY_PREFIX);
        fileName.append(hashValue);
        return fileName.toString();
    }

    /**
     * Binds the lock file name and the database location into the pattern, in that order.
     */
    private String constructErrorObtainingFileLock(String fileName, String jdbcLocation) {
        String pattern = Messages.getServerString("ConnectionPoolService.ExceptionObtainingFileLock"); //$NON-NLS-1$
        return NLS.bind(pattern, fileName, jdbcLocation);
    }
	
	/**
	 * Resolves the location in this order: db.jdbc.location, then the provider's default, then the
	 * fixed J2EE constant when db.type is J2EE. If all of these yield null, it throws. The result
	 * is also returned by getCanonicalDatabaseLocation, so the lock file and the canonical
	 * location always agree.
	 */
	public String getWriteLockHash() throws TeamRepositoryException {
        String jdbcLocation = getStringConfigProperty("db.jdbc.location"); //$NON-NLS-1$
        if (jdbcLocation == null)
            jdbcLocation = provider.getDefaultConnectionLocation();

		// if there is no location specified there is still the possibility that this could be a J2EE environment
		// if this is the case then a default constant is used regardless of config values.
		if (isJ2EE() && (jdbcLocation == null))
			jdbcLocation = LOCATION_CONSTANT_FOR_J2EE;
		
		if (jdbcLocation == null){
			String message = Messages.getServerString("JDBCConnectionSpec.requiresDbLocation"); //$NON-NLS-1$
			throw new TeamRepositoryException(message);
		}
		
		String hash = null;
		// Any Throwable from the provider falls back to the raw location after logging. Lock
		// naming then still works, but on the unnormalised string.
		try {
		    hash = provider.createLocation(jdbcLocation).getUniqueLocationString(); 
		}catch(Throwable e) {
		    String pattern = Messages.getServerString("ConnectionPoolService.UnableToComputeUniqueURLLocation"); //$NON-NLS-1$
		    String message = NLS.bind(pattern, jdbcLocation);
		    getLog().error(message, e);
		    hash = jdbcLocation;
		}
		return hash;
	}

	/**
	 * Callbacks log errors instead of throwing, since they run from the registry rather than from
	 * a caller of this service.
	 */
	private IExtensionServiceElementDescriptorListener<IDbProvider> createExtensionServiceListener() {
		return new IExtensionServiceElementDescriptorListener<IDbProvider>() {

			public void deactivated(IExtensionServiceElementDescriptor<IDbProvider> descriptor) {
				synchronized (ConnectionPoolService.this) {
					try {
						// Disconnects only if the deactivated descriptor supplies the provider
						// currently in use; other descriptors are ignored.
						if (provider == descriptor.getImplementation()) {
							disconnectFromProvider();
						}
					} catch (Throwable e) {
						getLog().error(FAILED_TO_GET_IMPLEMENTATION_MSG, e);
					}
				}
			}

			public void activated(IExtensionServiceElementDescriptor<IDbProvider> descriptor) {
				synchronized (ConnectionPoolService.this) {
					try {
						// Reconnects only when no provider is held, for example after the
						// deactivated callback cleared it. Passing true fetches the implementation
						// from the newly activated descriptor.
						if (provider == null) {
							providerDescriptor = descriptor;
							connectToProvider(true);
						}
					} catch (Throwable e) {
						getLog().error(FAILED_TO_GET_IMPLEMENTATION_MSG, e);
					}
				}
			}
		};
	}

	/**
	 * Wraps the registry's exception so that callers see only TeamRepositoryException.
	 */
	private void initializeProvider() throws TeamRepositoryException {
		try {
			this.provider = providerDescriptor.getImplementation();
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(FAILED_TO_CREATE_DB_PROVIDER_MSG, e);
		}
	}

	/**
	 * Optional settings are applied to the provider before the pool is built. An unknown or
	 * missing db.type throws, with the value bound into the message (null when unset). The
	 * connected property is set last, so it appears only once a pool exists.
	 */
	private void connectToProvider(boolean initializeProvider) throws TeamRepositoryException {
		if (initializeProvider)
			initializeProvider();

		Boolean overrideVersionCheck = getBooleanConfigProperty("db.override.versioncheck"); //$NON-NLS-1$
		if (overrideVersionCheck != null)
			provider.overrideDbVersionCheck(overrideVersionCheck);

		String vendor = getStringConfigProperty("db.vendor"); //$NON-NLS-1$
		if (vendor != null)
			provider.setName(vendor);

		String dbType = getStringConfigProperty(PROPERTY_DB_TYPE);
		if (VALUE_DB_TYPE_JDBC.equalsIgnoreCase(dbType)) {
			int poolSize = getIntegerConfigProperty(PROPERTY_DB_JDBC_POOL_SIZE);
			int poolWait = getIntegerConfigProperty(PROPERTY_DB_JDBC_POOL_WAIT);
			pool = new JDBCConnectionPool(getJdbcConnectionFactory(), poolSize, poolWait, provider);
		} else if (VALUE_DB_TYPE_J2EE.equalsIgnoreCase(dbType)) {
			pool = getJ2EEConnectionPool();
		} else {
			throw new TeamRepositoryException(NLS.bind(DB_TYPE_NOT_SUPPORTED_MSG, dbType));
		}

		setConnected(true);
	}

	/**
	 * Publishes the connected state as a service property of IConnectionPoolService, as the string
	 * "true" or "false".
	 */
	private void setConnected(boolean connected) {
		Dictionary<String, String> properties = new Hashtable<String, String>();
		properties.put(CONNECTED, Boolean.toString(connected));
		setProvidedServiceProperties(IConnectionPoolService.class, properties);
	}

	/**
	 * Clearing provider lets the listener's activated callback reconnect later; clearing pool
	 * makes getConnectionPool return null.
	 */
	private void disconnectFromProvider() {
		setConnected(false);
		if (pool != null) {
			pool.close();
			pool = null;
		}
		provider = null;
	}

	@Override
	protected void deactivate() {
		synchronized (this) {
			disconnectFromProvider();
			cleanupFileLock();
			if (listener != null && providerDescriptor != null)
				providerDescriptor.removeListener(listener);
			listener = null;
			providerDescriptor = null;
			if (registry != null) {
				registry.stop();
				registry = null;
			}
		}
		super.deactivate();
	}

    /**
     * Each close is tried on its own and its IOException is ignored, so a failure in one step does
     * not skip the others. Closing the channel releases the file lock before the file is deleted.
     * When no lock was taken, all three fields are null and nothing happens.
     */
    private void cleanupFileLock(){
        try {
            if (fileChannel != null)
                fileChannel.close();
        } catch (IOException e) {
           //ignore
        }
        try {
            if (lockFile != null)
                lockFile.close();
        } catch (IOException e) {
           //ignore
        }
        if (lockFilename != null){ 
            new File(lockFilename).delete();
        }
    }

	/**
	 * Returns null while disconnected.
	 */
	public IDbProvider getProvider() {
		return provider;
	}

	public IConnectionPool getConnectionPool() {
		return pool;
	}

	@Override
	public <E> E withCurrentConnection(IConnectionRunnable<E> runnable) throws TeamRepositoryException {
		Connection localConnection = threadLocalConnections.get();
		boolean created = false;
		if (localConnection == null) {
			localConnection = getConnectionPool().getConnection();
			try {
				localConnection.setAutoCommit(true);
			} catch (SQLException e) {
				getConnectionPool().releaseConnection(localConnection);
				throw new InternalRepositoryException("Failed to prepare connection", e);
			}
			threadLocalConnections.set(localConnection);
			created = true;
		}
		try {
			return runnable.run(localConnection);
		} finally {
			if (created) {
				// Cleared before release so that the thread never finds a connection already
				// returned to the pool.
				threadLocalConnections.set(null);
				getConnectionPool().releaseConnection(localConnection);
			}
		}
	}
	
	/**
	 * Hides the thread's current connection so that withCurrentConnection borrows and releases a
	 * fresh one. The outer connection stays held meanwhile and is restored even if the runnable
	 * throws.
	 */
	public <E> E withNewConnection(IConnectionRunnable<E> runnable) throws TeamRepositoryException {
		Connection currentConnection = threadLocalConnections.get();
		try {
			threadLocalConnections.set(null);
			return withCurrentConnection(runnable);
		} finally {
			threadLocalConnections.set(currentConnection);
		}
	}	

	/**
	 * Delegates to the pool, so it must not be called while disconnected.
	 */
	public String getLoggableDatabaseLocation() {
		return pool.getLoggableDatabaseLocation();
	}
	
	public String getCanonicalDatabaseLocation() throws TeamRepositoryException {
		return getWriteLockHash();
	}
	
	
	/**
	 * Any {password} placeholder in the location is filled in before the factory receives it.
	 */
	private IConnectionFactory getJdbcConnectionFactory() throws TeamRepositoryException {
		String jdbcLocation = getStringConfigProperty("db.jdbc.location"); //$NON-NLS-1$
		String password = getStringConfigProperty(PROPERTY_DB_JDBC_PASSWORD);
		jdbcLocation = mergePasswordIntoLocation(jdbcLocation, password);
		return new ConnectionFactory(provider, jdbcLocation);
	}

	/**
	 * A blank location becomes null, and every occurrence of PASSWORD_PATTERN is replaced. For
	 * example, "db;pw={password}" with password "p" gives "db;pw=p". With a null password, the
	 * placeholder is left in place.
	 */
	static String mergePasswordIntoLocation(String jdbcLocation, String password) {
		if (jdbcLocation != null && jdbcLocation.trim().length() == 0)
			jdbcLocation = null;
		if (password != null && jdbcLocation != null && jdbcLocation.contains(PASSWORD_PATTERN)) {
			jdbcLocation = jdbcLocation.replace(PASSWORD_PATTERN, password);
		}
		return jdbcLocation;
	}

	/**
	 * The data source name is required; the lookup itself happens in the DataSourceConnectionPool
	 * constructor.
	 */
	private IConnectionPool getJ2EEConnectionPool() throws TeamRepositoryException {
		String dataSourceName = getStringConfigProperty(PROPERTY_DB_J2EE_DATASOURCE);
		if (dataSourceName == null) {
			throw new TeamRepositoryException(NLS.bind(J2EE_DATASOURCE_NOT_SET_MSG, PROPERTY_DB_J2EE_DATASOURCE));
		}
		return new DataSourceConnectionPool(dataSourceName, getService(IJNDIService.class));
	}

	/**
	 * True only when db.type equals J2EE ignoring case; null or any other value gives false.
	 */
	private boolean isJ2EE() {
		String type = getStringConfigProperty(PROPERTY_DB_TYPE);
		if (type != null)
			if (type.equalsIgnoreCase(J2EE))
				return true;
		return false;
	}

	/**
	 * This and the next two methods delegate to the current pool; the data-source pool treats them
	 * as no-ops.
	 */
	public void checkIdleConnections(long sec) throws TeamRepositoryException {
		getConnectionPool().checkIdleConnections(sec);
	}

	public long getIdleTime() {
		return getConnectionPool().getIdleTime();
	}

	public void setIdleTime(long ms) {
		getConnectionPool().setIdleTime(ms);
	}
	
	 /**
     * get the repository lock id from config properties
     * 
     * @throws InternalRepositoryException if the property value is null
     * @return the configured repository lock id
     */
    public String getRepoLockId() throws InternalRepositoryException {
        String lockId = getStringConfigProperty("db.repoLockId"); //$NON-NLS-1$
        if (lockId != null) {
            return lockId;
        } else {
            throw new InternalRepositoryException(MessageFormat.format(FAILED_TO_GET_REQUIRED_CONFIG_PROPERTY, "db.repoLockId")); //$NON-NLS-1$
        }
    }

    /**
     * Check if whether the repository lock ids should be checked by this process.
     * 
     * @throws InternalRepositoryException if the property value is null
     * @return whether the repository lock ids should be checked
     */
    public boolean shouldCheckRepoLockIds() throws InternalRepositoryException{
        // A missing skipCheck property makes isConfigPropSkipCheckTrue throw before RepoLockIdUtil
        // is consulted.
        return RepoLockIdUtil.shouldCheckRepoLocks(isConfigPropSkipCheckTrue());
    }
    
    private boolean isConfigPropSkipCheckTrue() throws InternalRepositoryException {
        Boolean shouldSkipCheckConfigProperty = getBooleanConfigProperty("db.repoLockId.skipCheck"); //$NON-NLS-1$
        if(shouldSkipCheckConfigProperty != null){
            return shouldSkipCheckConfigProperty;
        } else {
            throw new InternalRepositoryException(MessageFormat.format(FAILED_TO_GET_REQUIRED_CONFIG_PROPERTY, "db.repoLockId.skipCheck")); //$NON-NLS-1$
        }
    }
	
}
