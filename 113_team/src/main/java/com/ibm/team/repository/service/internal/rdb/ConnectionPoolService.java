/*
 * Manages the repository's database connection pool for its whole service lifecycle. On activation
 * it finds a database provider by the configured vendor. Unless concurrent access is allowed, it
 * takes exclusive file locks in a temp directory keyed on the database location, so a second
 * server process using the same location fails to start. It then builds either a JDBC pool or a
 * container data-source pool, depending on db.type. A descriptor listener disconnects or
 * reconnects when the provider implementation goes away or comes back, and these transitions
 * synchronize on the service instance. Callers run work through the withCurrent/withNew connection
 * methods, which share a per-thread connection provider: nested calls reuse one connection, and
 * only the outermost call returns it to the pool.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptorListener;
import com.ibm.team.repository.common.util.HashUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.internal.DbProviderInfo;
import com.ibm.team.repository.service.internal.db.util.RepoLockIdUtil;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Service responsible for maintaining/creating the database connection.
 */
@ServiceName("Connection Pool Service")
@ServiceDescription("Provides an <link>repository:com.ibm.team.repository.service.internal.rdb.IConnectionPoolService</link>, API for obtaining and managing a <link>repository:com.ibm.team.repository.service.internal.rdb.JDBCConnectionPool</link>. Also provides <link>repository:com.ibm.team.repository.service.internal.rdb.IRepoLockService</link> and <link>repository:com.ibm.team.repository.service.internal.rdb.JDBCConnectionPool.IConnectionConfigurationProvider</link>.")
@Comment("Provides API for obtaining and managing a <link>repository:com.ibm.team.repository.service.internal.rdb.JDBCConnectionPool</link>.")
@Visibility("internal")
public class ConnectionPoolService extends AbstractService implements IConnectionPoolService, IRepoLockService, JDBCConnectionPool.IConnectionConfigurationProvider
{
    /**
     * Localized message patterns, used either as NLS.bind patterns with a property name or value,
     * or as fixed exception messages during activation and provider setup.
     */
    static final String FAILED_TO_CREATE_POOL_MSG = com.ibm.team.repository.service.internal.rdb.Messages.getServerString("ConnectionPoolService.failedToCreatePool");

    static final String VENDOR_PROPERTY_NOT_SET_MSG = com.ibm.team.repository.service.internal.rdb.Messages.getServerString("ConnectionPoolService.dbVendorPropertyNotSet");

    static final String FAILED_TO_GET_IMPLEMENTATION_MSG = com.ibm.team.repository.service.internal.rdb.Messages.getServerString("ConnectionPoolService.failedToGetImplementation");

    static final String FAILED_TO_CREATE_DB_PROVIDER_MSG = com.ibm.team.repository.service.internal.rdb.Messages.getServerString("ConnectionPoolService.failedToCreateImplementation");

    static final String DB_TYPE_NOT_SUPPORTED_MSG = com.ibm.team.repository.service.internal.rdb.Messages.getServerString("ConnectionPoolService.dbTypeNotSupported");

    static final String J2EE_DATASOURCE_NOT_SET_MSG = com.ibm.team.repository.service.internal.rdb.Messages.getServerString("ConnectionPoolService.j2eeDatasourcePropertyNotSet");

    /**
     * Platform path separator, placed between the temp directory and the lock file name.
     */
    static final String FIlE_SEPARATOR = File.separator;

    /**
     * Fixed start of every lock file name; the location hash, optionally preceded by the schema
     * prefix, is appended to it.
     */
    static final String JAZZ_REPOSITORY_PREFIX = "_JazzRepo";

    static final String LOCATION_CONSTANT_FOR_J2EE = "everybody_loves_jazz";

    static final String J2EE = "J2EE"; //$NON-NLS-1$

    static final String CONNECTED = "connected"; //$NON-NLS-1$

    static final String PROPERTY_DB_TYPE = "db.type"; //$NON-NLS-1$

    /**
     * Its value replaces the {password} placeholder in db.jdbc.location before the JDBC connection
     * factory is built.
     */
    static final String PROPERTY_DB_JDBC_PASSWORD = "db.jdbc.password"; //$NON-NLS-1$

    private static final String PROPERTY_DB_JDBC_POOL_WAIT = "db.jdbc.pool.wait"; //$NON-NLS-1$

    private static final String PROPERTY_DB_JDBC_POOL_SIZE = "db.jdbc.pool.size"; //$NON-NLS-1$

    /**
     * Read by getConnectionMaxAgeInMs, the configuration-provider method this service passes to
     * the JDBC pool.
     */
    private static final String PROPERTY_DB_JDBC_POOL_MAX_AGE = "db.jdbc.pool.max.age"; //$NON-NLS-1$

    /**
     * When unset or empty, initializeTimeZone falls back to the JVM default zone and writes that
     * zone ID back under this key.
     */
    private static final String PROPERTY_DB_TIMEZONE = "db.timezone"; //$NON-NLS-1$

    static final String PROPERTY_DB_J2EE_DATASOURCE = "db.j2ee.dataSource"; //$NON-NLS-1$

    /**
     * Compared case-insensitively with db.type in connectToProvider to choose the pool kind; any
     * value other than this or the J2EE value is rejected.
     */
    static final String VALUE_DB_TYPE_JDBC = "JDBC"; //$NON-NLS-1$

    static final String VALUE_DB_TYPE_J2EE = "J2EE"; //$NON-NLS-1$
    
    /**
     * Placeholder in the JDBC location; mergePasswordIntoLocation replaces every occurrence with
     * the configured password.
     */
    static final String PASSWORD_PATTERN = "{password}"; //$NON-NLS-1$

    /**
     * MessageFormat pattern whose {0} is the missing property name, for example db.repoLockId.
     */
    static final String FAILED_TO_GET_REQUIRED_CONFIG_PROPERTY = "Failed getting the required property \"{0}\""; //$NON-NLS-1$

    /**
     * Null before connecting and after disconnectFromProvider, so every method that goes through
     * getConnectionPool() assumes the service is connected.
     */
    private IConnectionPool pool;

    /**
     * Set by initializeProvider and nulled on disconnect; the listener reads a null value here as
     * "disconnected" and a non-null one as "the implementation in use".
     */
    private IDbProvider provider;

    /**
     * Created once and reused by later activations; it is attached to providerDescriptor in
     * activate and removed in deactivate.
     */
    private IExtensionServiceElementDescriptorListener<IDbProvider> listener;

    /**
     * Descriptor for the configured vendor; the listener's activated callback can replace it with
     * the descriptor that fired.
     */
    private IExtensionServiceElementDescriptor<IDbProvider> providerDescriptor;

    //Maintain a per thread state regarding the connection that should be used
    private ThreadLocal<IConnectionProvider> threadLocalConnections = new ThreadLocal<IConnectionProvider>();

    /**
     * A new registry is created and started in each activate, and stopped and nulled in
     * deactivate; it maps the vendor name to a provider descriptor.
     */
    private DbProviderRegistry registry;

    // if true, the connection pool will be tracked and the stack traces for connection errors emitted
    private volatile boolean enableJdbcPoolTracking = Boolean.getBoolean("jazz.enableJdbcPoolTracking"); //$NON-NLS-1$
    
    // if true, the connection pool will incorporate debug traces on connections
    private volatile boolean enableJdbcPoolTraces = Boolean.getBoolean("jazz.enableJdbcPoolTraces"); //$NON-NLS-1$
    
    // If true, Java dumps should be taken when a connection error happens.  This only works on IBM VMs for now.
    private volatile boolean enableJdbcPoolTraceDumps = Boolean.getBoolean("jazz.enableJdbcPoolTraceDumps"); //$NON-NLS-1$

    /**
     * Holds one lock file's handles so they can be closed together. acquireWriteLock records an
     * instance for every attempt that reaches tryLock, even when that attempt got no lock, so
     * cleanupFileLock can close the handles.
     */
    class LockedFile {
        private FileChannel fileChannel;
        private RandomAccessFile lockFile;
        private String lockFilename;
        private FileLock fileLock;

        /**
         * fileLock is null when tryLock found the region held by another process.
         */
        LockedFile(RandomAccessFile randomAccessFile,
                FileChannel tempFileChannel, String fileName, FileLock fileLock) {
            this.fileChannel = tempFileChannel;
            this.lockFile = randomAccessFile;
            this.lockFilename = fileName;
            this.fileLock = fileLock;
        }

        /**
         * Closes the channel and then the file, ignoring errors, because release runs only on
         * cleanup paths and must not stop the other entries from being released.
         */
        public void release() {
            try {
                if (this.fileChannel != null)
                    this.fileChannel.close();
            } catch (IOException e1) {
                // ignore, for cleanup only
            }
            try {
                if (this.lockFile != null)
                    this.lockFile.close();
            } catch (IOException e1) {
                // ignore, for cleanup only
            }
            // The file is deleted only when this process held the lock; with a null fileLock the
            // file belongs to the process that holds it, so it is left in place.
            if (this.lockFilename != null && this.fileLock != null) {
                final boolean result = (new File(this.lockFilename)).delete();
                if (!result)
                {
                    // A failed delete is only logged at debug level, so the lock is still released
                    // below.
                    getLog().debug(new StringBuilder().append("Failed to delete lock file ").append(lockFilename).toString());//$NON-NLS-1$
                }
                try {
                    // The channel is already closed at this point, so an IOException here is
                    // swallowed like the others.
                    this.fileLock.release();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Stays null when concurrent access is allowed, since no locks are taken; otherwise activate
     * creates a fresh list and cleanupFileLock empties it.
     */
    List<LockedFile> lockedFile = null;

    /**
     * Runs in this order: start the registry, resolve the provider from db.vendor, attach the
     * listener, initialize the provider, take the file locks unless concurrent access is allowed,
     * then connect. Any TeamRepositoryException undoes the connection and the locks and is
     * rethrown as a RuntimeException, so the activation fails.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void activate()
    {
        super.activate();

        registry = new DbProviderRegistry();
        registry.start();

        // Holding the instance monitor keeps the listener's callbacks from changing provider or
        // pool state halfway through activation.
        synchronized(this)
        {
            String jdbcVendor = getStringConfigProperty("db.vendor"); //$NON-NLS-1$
            // IllegalStateException is not a TeamRepositoryException, so it skips the cleanup
            // catch below and propagates unchanged.
            if(jdbcVendor == null)
            {
                throw new IllegalStateException(NLS.bind(VENDOR_PROPERTY_NOT_SET_MSG, "db.vendor")); //$NON-NLS-1$
            }
            try {
                providerDescriptor = registry.getProviderServiceDescriptor(jdbcVendor);
                // Reused if an earlier activation already created it, so the same listener object
                // is the one later removed.
                if(listener == null) {
                    listener = createExtensionServiceListener();
                }
                providerDescriptor.addListener(listener);
                initializeProvider();

                // Defaults to false, so locking is on unless this repository property turns it
                // off.
                boolean allowConcurrentAccess = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.db.allowConcurrentAccess", false);
                if(!allowConcurrentAccess) {

                    // A new list per activation, so cleanupFileLock releases only the locks taken
                    // during this activation.
                    lockedFile = new ArrayList<LockedFile>();
                    String prefix = getPrefix();

                    String tempDirName = getTempDirLocation();
    
                    File tempDir = new File(tempDirName);
                    // A missing or read-only temp directory only produces a warning; the service
                    // then starts without any locks.
                    if(!tempDir.exists() || !tempDir.canWrite()) {
                        String pattern = com.ibm.team.repository.service.internal.rdb.Messages.getServerString("ConnectionPoolService.CannotWriteToTempDir"); //$NON-NLS-1$
                        String message = NLS.bind(pattern, tempDirName);
                        getLog().warn(message);
                    } else {
                        try {
                            // A blank prefix counts as no prefix, so only the hash-only lock below
                            // is attempted.
                            if(prefix != null && prefix.trim().length() == 0)
                                prefix = null;
                            // With a prefix, the first lock file's name carries the prefix in
                            // front of the hash, for example _JazzRepo plus P plus H for prefix P
                            // and hash H. Any failure releases locks already taken before the
                            // activation fails.
                            if(prefix != null)
                                acquireWriteLock(true, prefix, tempDir);
                        } catch (TeamRepositoryException e)
                        {
                            cleanupFileLock();
                            throw new RuntimeException(e.getMessage(), e);
                        }
                        try 
                        {
                            // This lock always uses the hash alone, so every server on the same
                            // database location contends for this one file, whatever its prefix.
                            acquireWriteLock(false, prefix, tempDir);
                        } catch (TeamRepositoryException e) 
                        {
                            cleanupFileLock();
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    }
                }
                // Passing false avoids fetching the provider again, because initializeProvider
                // already ran above.
                connectToProvider(false);
               }
            catch (TeamRepositoryException e)
            {
                // Disconnects before releasing the locks, so the pool is closed while this process
                // still holds the location.
                disconnectFromProvider();
                cleanupFileLock();
                throw new RuntimeException(FAILED_TO_CREATE_POOL_MSG, e);    
            }
        }
    }

    /**
     * Takes an exclusive lock on the first byte of a temp file named after the database location's
     * hash. If another process holds that lock, it throws a message naming the location. Every I/O
     * failure is reported as the same lock error, with the file name and the location.
     */
    private void acquireWriteLock(boolean useInFileName, String prefix, File tempDir)
            throws TeamRepositoryException {
        /*
         * Create a hash of the lock information
         */
        if (!shouldCreateWriteLock()) {
            return;
        }
        // This is the provider's normalized location string, or the data source name in J2EE mode.
        String jdbcLocation = getWriteLockHash();

        String hashValue = HashUtil.getHashValue(jdbcLocation);
        // For example, prefix P and hash H give hashValue PH, so the file becomes
        // tempDir/_JazzRepoPH; without the prefix it is tempDir/_JazzRepoH.
        if (useInFileName && prefix != null)
        {
            hashValue = new StringBuilder().append(prefix).append(hashValue).toString();
        }

        String fileName = null;
        try
        {
            fileName = constructJazzRepoFileName(tempDir, hashValue);

            File file = new File(fileName);
            /*
             * The following code block attempts to get a file handle for the
             * specified file. If the createNewFile method fails, we know that
             * the file already exists. In that case it may have been open by
             * another server and need to open it with read-only access to
             * check.
             */
            if (!file.createNewFile())
            {
                RandomAccessFile accessFile = new RandomAccessFile(file, "r");//$NON-NLS-1$
                accessFile.close();
            }
            // Read-write mode is needed both to write the prefix and to take an exclusive lock on
            // the channel.
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");//$NON-NLS-1$
            FileChannel tempFileChannel = randomAccessFile.getChannel();
            // The prefix bytes are written from position 0 and overwrite only that many bytes of
            // an existing file.
            if (prefix != null)
            {
                tempFileChannel.write(ByteBuffer.wrap(prefix.getBytes("UTF-8"))); //$NON-NLS-1$
            }

            // tryLock does not block; it returns null when another process already holds an
            // overlapping lock on byte 0.
            FileLock fileLock = tempFileChannel.tryLock(0, 1, false);
            // Recorded before the null check, so the handles are closed by cleanupFileLock even
            // when the lock was refused.
            lockedFile.add(new LockedFile(randomAccessFile, tempFileChannel,
                    fileName, fileLock));

            if (fileLock == null)
            {
                String pattern = com.ibm.team.repository.service.internal.rdb.Messages
                        .getServerString("ConnectionPoolService.AnotherServerProcessRunning"); //$NON-NLS-1$
                String message = NLS.bind(pattern, jdbcLocation);
                throw new TeamRepositoryException(message);
            }
        }
        catch (NonWritableChannelException e)
        {
            String message = constructErrorObtainingFileLock(fileName,
                    jdbcLocation);
            throw new TeamRepositoryException(message, e);
        }
        catch (ClosedChannelException e)
        {
            String message = constructErrorObtainingFileLock(fileName,
                    jdbcLocation);
            throw new TeamRepositoryException(message, e);
        }
        catch (IOException e)
        {
            String message = constructErrorObtainingFileLock(fileName,
                    jdbcLocation);
            throw new TeamRepositoryException(message, e);
        }
    }

    /**
     * May return null or a blank string; activate treats both as no prefix.
     */
    private String getPrefix() {
        return getService(IConfigurationPropertiesService.class).getString("com.ibm.team.repository.db.schemaPrefix"); //$NON-NLS-1$
    }

    /**
     * The repository's tempDir system property takes precedence; otherwise the JVM's
     * java.io.tmpdir is used.
     */
    private String getTempDirLocation() {
        String tmpDirLocation = System.getProperty("com.ibm.team.repository.tempDir", null); //$NON-NLS-1$
        if (tmpDirLocation == null) {
            tmpDirLocation = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
        }
        return tmpDirLocation;
    }

    /**
     * Builds the absolute temp directory path, then the separator, then the fixed prefix, then the
     * hash, with no extension.
     */
    private String constructJazzRepoFileName(File tempDir,
            String hashValue) {
        StringBuffer fileName = new StringBuffer(100);
        fileName.append(tempDir.getAbsolutePath());
        fileName.append(FIlE_SEPARATOR);
        fileName.append(JAZZ_REPOSITORY_PREFIX);
        fileName.append(hashValue);
        return fileName.toString();
    }

    /**
     * Binds the lock file name and the database location into the localized pattern.
     */
    private String constructErrorObtainingFileLock(String fileName,
            String jdbcLocation)
    {
        String pattern = com.ibm.team.repository.service.internal.rdb.Messages
                .getServerString("ConnectionPoolService.ExceptionObtainingFileLock"); //$NON-NLS-1$
        return NLS.bind(pattern, fileName, jdbcLocation);
    }

    /**
     * Subclasses can override this method. 
     * If this method returns true, a exclusive lock is created on
     * the location of the server. 
     * Otherwise, if this method is false, then no lock is created. 
     */
    protected boolean shouldCreateWriteLock()
    {
        return true;
    }

    /**
     * In J2EE mode this returns the configured data source name, which may be null. Otherwise it
     * takes db.jdbc.location or the provider's default and normalizes it through
     * provider.createLocation. Any failure there falls back to the raw location string, so locking
     * can still go ahead. The provider must already be initialized.
     */
    public String getWriteLockHash()
            throws TeamRepositoryException {
        String jdbcLocation = getStringConfigProperty("db.jdbc.location"); //$NON-NLS-1$
        // This lookup runs even in J2EE mode, so a null configured location still calls the
        // provider here.
        if (jdbcLocation == null)
        {
            jdbcLocation = provider.getDefaultConnectionLocation();
        }

        if (isJ2EE()) {
            // When doing managed connectors, there's no connection location
            // so use the datasource instead.
            return getStringConfigProperty(PROPERTY_DB_J2EE_DATASOURCE);
        }

        // With no configured location and no provider default, lock acquisition fails and so does
        // activation.
        if (jdbcLocation == null)
        {
            String message = Messages.getServerString("JDBCConnectionSpec.requiresDbLocation"); //$NON-NLS-1$
            throw new TeamRepositoryException(message);
        }

        String hash = null;
        // Throwable is caught so any provider failure, including runtime errors, falls back to the
        // unnormalized location and only logs it.
        try
        {
            hash = provider.createLocation(jdbcLocation)
                    .getUniqueLocationString();
        }
        catch (Throwable e)
        {
            String pattern = com.ibm.team.repository.service.internal.rdb.Messages
                    .getServerString("ConnectionPoolService.UnableToComputeUniqueURLLocation"); //$NON-NLS-1$
            String message = NLS.bind(pattern, jdbcLocation);
            getLog().error(message, e);
            hash = jdbcLocation;
        }

        return hash;
    }

    /**
     * deactivated disconnects only when the departing descriptor's implementation is the provider
     * in use. activated reconnects only when no provider is in use, adopting the new descriptor.
     * Errors are logged rather than thrown, so a failed reconnect leaves the service disconnected.
     */
    private
    IExtensionServiceElementDescriptorListener<IDbProvider> createExtensionServiceListener()
    {
        return new IExtensionServiceElementDescriptorListener<IDbProvider>()
        {
            public void deactivated(
                    IExtensionServiceElementDescriptor<IDbProvider> descriptor)
            {
                synchronized(ConnectionPoolService.this)
                {
                    try
                    {
                        // This is an identity comparison; an event for some other implementation
                        // is ignored, and getImplementation failures land in the catch below.
                        if(provider == descriptor.getImplementation())
                        {
                            disconnectFromProvider();
                        }
                    }
                    catch(Throwable e)
                    {
                        getLog().error(FAILED_TO_GET_IMPLEMENTATION_MSG, e);
                    }
                }
            } 

            public void activated(
                    IExtensionServiceElementDescriptor<IDbProvider> descriptor)
            {
                synchronized(ConnectionPoolService.this)
                {
                    try
                    {
                        // While a provider is in use, an activated event does nothing, even if it
                        // comes from a different descriptor.
                        if(provider == null)
                        {
                            providerDescriptor = descriptor;
                            // Passing true fetches the implementation from the new descriptor.
                            // Reconnecting here does not take the file locks again.
                            connectToProvider(true);
                        }
                    }
                    catch(Throwable e)
                    {
                        getLog().error(FAILED_TO_GET_IMPLEMENTATION_MSG, e);
                    }
                }
            }
        };
    }

    /**
     * Fetches the implementation from providerDescriptor, wrapping registry failures in a
     * TeamRepositoryException with the create-provider message.
     */
    private void initializeProvider() throws TeamRepositoryException
    {
        try
        {
            provider = providerDescriptor.getImplementation();
            
        } catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(FAILED_TO_CREATE_DB_PROVIDER_MSG, e);
        }
        
        // Only the main repository component publishes its provider as the current provider info.
        if ("com.ibm.team.repository".equals(getComponentId())) { //$NON-NLS-1$
            DbProviderInfo.CURRENT.updateWrappedProviderInfo(provider);
        }
    }

    /**
     * Configures the provider with the version-check override, the vendor name and the time zone,
     * then builds the pool chosen by db.type. The connected property is published only after a
     * pool exists. An unsupported type throws before pool is assigned.
     */
    private void connectToProvider(boolean initializeProvider) throws TeamRepositoryException
    {
        if (initializeProvider) {
            initializeProvider();
        }
        // Null means the property is unset, so the provider keeps its own version-check behaviour.
        Boolean versionCheckOverride = getBooleanConfigProperty("db.override.versioncheck"); //$NON-NLS-1$
        if(versionCheckOverride != null)
        {
            provider.overrideDbVersionCheck(versionCheckOverride);
        }

        String vendor = getStringConfigProperty("db.vendor"); //$NON-NLS-1$
        if (vendor != null) {
            provider.setName(vendor);
        }
        provider.setTimeZone(initializeTimeZone());
        String dbType = getStringConfigProperty(PROPERTY_DB_TYPE);
        if (VALUE_DB_TYPE_JDBC.equalsIgnoreCase(dbType)) {
            // Pool size and wait come from configuration; this service is also passed to the pool
            // as its configuration provider.
            int poolSize = getIntegerConfigProperty(PROPERTY_DB_JDBC_POOL_SIZE);
            int poolWait = getIntegerConfigProperty(PROPERTY_DB_JDBC_POOL_WAIT);
            JDBCConnectionPool jdbcPool = new JDBCConnectionPool(getJdbcConnectionFactory(), poolSize, poolWait, provider, this);
            pool = jdbcPool;
            // The trace flags take effect only when tracking is on. The dump flag is only
            // announced here; possiblePoolTracking acts on it.
            if (enableJdbcPoolTracking) {
                getLog().warn("JDBC pool tracking is enabled.");//$NON-NLS-1$
                if (enableJdbcPoolTraces) {
                    getLog().warn("JDBC pool tracing is enabled.");//$NON-NLS-1$
                    jdbcPool.setEnablePoolTraces(enableJdbcPoolTraces);
                }
                if (enableJdbcPoolTraceDumps) {
                    getLog().warn("JDBC pool trace dumps are enabled.");//$NON-NLS-1$
                }
            }
        } else if (VALUE_DB_TYPE_J2EE.equalsIgnoreCase(dbType)) {
            // The pool is managed by the container and looked up as a data source
            pool = getJ2EEConnectionPool();
        } else {
            // For example, an unset db.type binds null into the message; activate's catch then
            // disconnects and releases the locks.
            throw new TeamRepositoryException(NLS.bind(DB_TYPE_NOT_SUPPORTED_MSG, dbType)); 
        }

        // Published as a property of the IConnectionPoolService registration.
        setConnected(true);
    }

    /**
     * Returns db.timezone when it is set. Otherwise it uses the JVM default zone ID and writes
     * that ID back as this class's db.timezone configuration property.
     */
    private String initializeTimeZone() {
        String timezoneId = getStringConfigProperty(PROPERTY_DB_TIMEZONE);
        // if saved value(timezoneId) is null or empty, retrieve current system Time Zone setting.
        if (timezoneId == null || timezoneId.isEmpty()) {
            TimeZone timeZone = TimeZone.getDefault();
            timezoneId = timeZone.getID();

            //Set the default
            OsgiServicesManager manager = OsgiServicesManager.INSTANCE;
            manager.setConfigurationProperty(ConnectionPoolService.class.getName(), PROPERTY_DB_TIMEZONE, timezoneId, true);
        }
        return timezoneId;
    }

    /**
     * Replaces the provided service properties with the single entry connected set to "true" or
     * "false".
     */
    private void setConnected(boolean connected)
    {
        Dictionary<String,String> properties = new Hashtable<String,String>();
        properties.put(CONNECTED, Boolean.toString(connected));
        setProvidedServiceProperties(IConnectionPoolService.class, properties);
    }

    /**
     * Marks the service disconnected first, then closes and drops the pool. Because a null pool is
     * skipped, this also runs after a partial activation. The shared provider info is cleared
     * whatever the component ID.
     */
    private void disconnectFromProvider()
    {
        setConnected(false);
        if(pool != null) {
            pool.close();
            pool = null;
        }
        DbProviderInfo.CURRENT.clearWrappedProviderInfo();
        provider = null;
    }

    /**
     * Under the instance monitor it disconnects, releases the locks, detaches the listener and
     * stops the registry. super.deactivate runs after the monitor is released.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void deactivate()
    {
        synchronized(this)
        {
            disconnectFromProvider();

            cleanupFileLock();

            // The listener is removed only when both references exist, and before they are nulled,
            // because afterwards there is no descriptor to remove it from.
            if(listener != null && providerDescriptor != null)
            {
                providerDescriptor.removeListener(listener);
            }
            listener = null;
            providerDescriptor = null;

            if(registry != null)
            {
                registry.stop();
                registry = null;
            }
        }
        super.deactivate();
    }

    /**
     * Releases every recorded lock file and empties the list; it does nothing when locking was
     * never set up.
     */
    private void cleanupFileLock() {
        if (this.lockedFile != null)
        {
            for (LockedFile lf : this.lockedFile) {
                lf.release();
            }
            this.lockedFile.clear();
        }
    }

    /**
     * Returns null while disconnected.
     */
    public IDbProvider getProvider()
    {
        return provider;
    }

    /**
     * Returns null while disconnected, which the delegating methods below do not check.
     */
    public IConnectionPool getConnectionPool() { 
        return pool; 
    }

    /**
     * Runs the runnable on the connection bound to this thread, or takes one from the pool and
     * binds it for the length of the call. For example, an outer call binds connection C; a nested
     * call finds the binding, runs on C and releases nothing; the outer call's finally then
     * returns C. A TeamRepositoryException from the runnable first triggers the optional pool
     * report.
     */
    public <E> E withCurrentConnection(IConnectionRunnable<E> runnable) throws TeamRepositoryException {
        
        // Reuse a connection already bound to this thread; otherwise take one from the pool
        // and bind it to the thread for the duration of this call.
        IConnectionProvider localConnectionProvider = threadLocalConnections.get();
        Connection localConnection = null;
        boolean created = false;
        if (localConnectionProvider == null) {
            // Needs a live pool; this method assumes the service is connected.
            localConnection = getConnectionPool().getConnection();
            try {
                // If auto-commit cannot be set, the connection goes back to the pool before the
                // error propagates, so it is not lost.
                prepareConnection(localConnection);
            } catch (InternalRepositoryException e) {
                cleanupCreatedConnection(localConnection);
                throw e;
            }
            localConnectionProvider = new StandardConnectionProvider(localConnection);
            // The connection is bound before the runnable runs, so nested calls on this thread
            // share it.
            threadLocalConnections.set(localConnectionProvider);
            created = true;
        } else {
            // a previously cached connection is available
            localConnection = localConnectionProvider.getConnection();
        }
        try {
            return runnable.run(localConnection);
        } catch (TeamRepositoryException e) {
            possiblePoolTracking(e);
            throw e;
        } finally {
            // Only the call that took the connection releases it: it unbinds it, clears the
            // provider's reference so any leftover holder sees null, and returns the connection to
            // the pool.
            if (created) {
                threadLocalConnections.set(null);
                ((StandardConnectionProvider) localConnectionProvider).cleanup();
                cleanupCreatedConnection(localConnection);
            }
        }
    }

    /**
     * Sets auto-commit on, and wraps any SQLException as an internal exception.
     */
    private static void prepareConnection(Connection localConnection) throws InternalRepositoryException {
        try {
            localConnection.setAutoCommit(true);
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException("Failed to prepare connection", e);
        }
    }

    private void cleanupCreatedConnection(Connection localConnection) {
        getConnectionPool().releaseConnection(localConnection);
    }

    /**
     * Acts only when tracking is on and the pool is a JDBCConnectionPool. The monitor keeps
     * reports from concurrent failures from interleaving in the log. The dump class is loaded by
     * reflection, so on a JVM without it the Throwable is only logged.
     */
    private void possiblePoolTracking(TeamRepositoryException e) {
        // If there was pool tracking enabled, generate a report for any TeamRepositoryException
        if (enableJdbcPoolTracking && pool instanceof JDBCConnectionPool) {
            synchronized(this) {
                getLog().warn(new StringBuilder("Generating pool report for exception: ").append(e.getLocalizedMessage()).toString());//$NON-NLS-1$
                getLog().warn(((JDBCConnectionPool) pool).getPoolTrackingReport());
                if (enableJdbcPoolTraceDumps) {
                    try {
                        Class<?> dumpClass = Class.forName("com.ibm.jvm.Dump"); //$NON-NLS-1$
                        Method dumpMethod = dumpClass.getMethod("JavaDump"); //$NON-NLS-1$
                        dumpMethod.invoke(null);
                    } catch (Throwable t) {
                        getLog().warn("Failed to produce javacore", t);//$NON-NLS-1$
                    }
                }
            }
        }
    }
    
    /**
     * Hides the current binding so withCurrentConnection takes a fresh connection and releases it.
     * The outer binding is restored in finally, even on failure, so the caller's connection is
     * untouched.
     */
    public <E> E withNewConnection(IConnectionRunnable<E> runnable) throws TeamRepositoryException {
        IConnectionProvider currentConnectionProvider = threadLocalConnections.get();
        try {
            threadLocalConnections.set(null);
            return withCurrentConnection(runnable);
        } finally {
            threadLocalConnections.set(currentConnectionProvider);
        }
    }
    
    /**
     * Shared stateless initializer that sets auto-commit on each deferred connection when the
     * connection is first obtained.
     */
    private final static IDeferredConnectionProvider.IRunnable PREPARE_CONNECTION = new IDeferredConnectionProvider.IRunnable() {
        public void run(Connection conn) throws InternalRepositoryException {
            prepareConnection(conn);
        }
    };
    
    /**
     * Binds a lazy provider, so a connection is taken from the pool only if the runnable calls
     * getConnection. On exit it unbinds the provider, lets cleanup return any connection and block
     * further use, then restores the outer binding.
     */
    public <E> E withNewDeferredConnection(IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException {
        IConnectionProvider currentConnectionProvider = threadLocalConnections.get();
        try {
            DeferredConnectionProvider dcp = new DeferredConnectionProvider();
            dcp.addInitializer(PREPARE_CONNECTION);
            threadLocalConnections.set(dcp);
            try {
                return runnable.run(dcp);
            } catch (TeamRepositoryException tre) {
                possiblePoolTracking(tre);
                throw tre;
            } finally {
                threadLocalConnections.set(null);
                dcp.cleanup();
            }
        } finally {
            threadLocalConnections.set(currentConnectionProvider);
        }
    }
    
    /**
     * Without a binding this behaves like withNewDeferredConnection. A bound deferred provider is
     * reused as it is. A bound standard connection is wrapped in a deferred provider around that
     * same connection.
     */
    public <E> E withCurrentDeferredConnection(IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException {
        // If there's already a connection provider bound to the thread, use it.
        IConnectionProvider localConnectionProvider = threadLocalConnections.get();
        if (localConnectionProvider == null) {
            return withNewDeferredConnection(runnable);
        }
        try {
            DeferredConnectionProvider dcp = null;
            if (localConnectionProvider instanceof DeferredConnectionProvider) {
                // a previously cached deferred connection is available
                dcp = (DeferredConnectionProvider) localConnectionProvider; 
            } else {
                // The wrapper is neither bound nor cleaned up here, so the outer call that owns
                // the connection still returns it.
                dcp = new DeferredConnectionProvider(localConnectionProvider.getConnection());                    
            }
            return runnable.run(dcp);
        } catch (TeamRepositoryException e) {
            possiblePoolTracking(e);
            throw e;
        }
    }

    /**
     * Delegates to the pool, which must be non-null.
     */
    public String getLoggableDatabaseLocation()
    {
        return pool.getLoggableDatabaseLocation();
    }
    
    public String getCanonicalDatabaseLocation() throws TeamRepositoryException
    {
        // The write lock hash uniquely identifies the database location.
        return getWriteLockHash();
    }

    /**
     * Merges the password into the configured location; a blank location becomes null and is
     * passed to ConnectionFactory unchanged.
     */
    private IConnectionFactory<IConnectionLeakWrapper> getJdbcConnectionFactory() throws TeamRepositoryException
    {
        String jdbcLocation = getStringConfigProperty("db.jdbc.location"); //$NON-NLS-1$
        String password = getStringConfigProperty(PROPERTY_DB_JDBC_PASSWORD);
        jdbcLocation = mergePasswordIntoLocation(jdbcLocation, password);
        return new ConnectionFactory(provider, jdbcLocation);
    }

    /**
     * A blank location becomes null. A non-null password replaces every {password}, for example
     * "db;password={password}" with password p gives "db;password=p". A null password leaves the
     * placeholder in place.
     */
    static String mergePasswordIntoLocation(String jdbcLocation, String password) {
        if (jdbcLocation != null && jdbcLocation.trim().length() == 0) {
            jdbcLocation = null;
        }

        if (password != null && jdbcLocation != null)
        {
            // Fill in the password if the placeholder is present in the
            // location.
            if (jdbcLocation.contains(PASSWORD_PATTERN)) {
                jdbcLocation = jdbcLocation.replace(PASSWORD_PATTERN,
                        password);
            }
        }
        return jdbcLocation;
    }

    /**
     * A missing data source name throws with the property name; otherwise the pool looks up that
     * name through the JNDI service.
     */
    private IConnectionPool getJ2EEConnectionPool() throws TeamRepositoryException {
        String dataSourceName = getStringConfigProperty(PROPERTY_DB_J2EE_DATASOURCE);
        if (dataSourceName == null) {
            throw new TeamRepositoryException(NLS.bind(J2EE_DATASOURCE_NOT_SET_MSG, PROPERTY_DB_J2EE_DATASOURCE));
        }
        return new DataSourceConnectionPool(dataSourceName, getService(IJNDIService.class));
    }

    /**
     * Compares case-insensitively and treats a null type as not J2EE.
     */
    private boolean isJ2EE() {
        String type = getStringConfigProperty(PROPERTY_DB_TYPE);
        if (type != null && type.equalsIgnoreCase(J2EE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates to the current pool, which must exist.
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
     * The property is required; when it is unset, the error names it instead of returning null.
     */
    @Override
    public String getRepoLockId() throws InternalRepositoryException
    {
        String lockId = getStringConfigProperty("db.repoLockId"); //$NON-NLS-1$
        if(lockId == null){
            throw new InternalRepositoryException(MessageFormat.format(FAILED_TO_GET_REQUIRED_CONFIG_PROPERTY, "db.repoLockId")); //$NON-NLS-1$
        }
        return lockId;
    }

    /**
     * The decision is left to RepoLockIdUtil, which receives the skip flag; an unset flag throws
     * before that.
     */
    @Override
    public boolean shouldCheckRepoLockIds() throws InternalRepositoryException
    {
        return RepoLockIdUtil.shouldCheckRepoLocks(isConfigPropSkipCheckTrue());
    }

    /**
     * An unset skip flag is an error rather than a default of false.
     */
    private boolean isConfigPropSkipCheckTrue() throws InternalRepositoryException
    {
        Boolean shouldSkipCheckConfigProperty = getBooleanConfigProperty("db.repoLockId.skipCheck"); //$NON-NLS-1$
        if(shouldSkipCheckConfigProperty != null){
            return (boolean)shouldSkipCheckConfigProperty;
        }
        else {
            throw new InternalRepositoryException(MessageFormat.format(FAILED_TO_GET_REQUIRED_CONFIG_PROPERTY, 
                "db.repoLockId.skipCheck")); //$NON-NLS-1$
        }
    }

    @Override
    public long getConnectionMaxAgeInMs() {
        return getLongConfigProperty(PROPERTY_DB_JDBC_POOL_MAX_AGE);
    }

    /**
     * Wraps a connection that has already been obtained. cleanup only drops the reference; the
     * code that took the connection must return it to the pool.
     */
    public static class StandardConnectionProvider implements IConnectionProvider {
        private Connection conn;
        
        public StandardConnectionProvider(Connection conn) {
            this.conn = conn;
        }
        
        public Connection getConnection() {
            return conn;
        }

        public boolean isConnectionAvailable() {
            if (conn != null) {
                return true;
            }
            return false;
        }

        /**
         * The cast succeeds only for a subclass that implements IDeferredConnectionProvider;
         * otherwise it throws the declared ClassCastException.
         */
        public IDeferredConnectionProvider assertDeferred() throws ClassCastException {
            return (IDeferredConnectionProvider) this;   
        }
        
        public void cleanup() {
            conn = null;
        }
    }
    
    /**
     * Takes its connection lazily on the first getConnection. After cleanup, getConnection returns
     * null instead of taking a new connection.
     */
    private class DeferredConnectionProvider implements IDeferredConnectionProvider {
        
        private Connection conn;
        private boolean cleanedUp = false;
        private List<IDeferredConnectionProvider.IRunnable> initializers;
        
        public DeferredConnectionProvider() {}
        
        /**
         * Initializers are not run for a connection passed in here, and cleanup would return it to
         * the pool.
         */
        public DeferredConnectionProvider(Connection conn) {
            this.conn = conn;
        }
        
        /**
         * The first call takes a connection and runs the initializers in the order they were
         * added; later calls return that same connection. On failure, cleanup returns any
         * connection taken, and a checked TeamRepositoryException is rethrown as an
         * InternalRepositoryException.
         */
        public Connection getConnection() throws InternalRepositoryException {
            if (conn == null && !cleanedUp) {
                try {
                    conn = getConnectionPool().getConnection();
                    if (conn != null && initializers != null) {
                        for (IDeferredConnectionProvider.IRunnable runnable : initializers) {
                            runnable.run(conn);
                        }
                    }
                } catch (InternalRepositoryException ire) {
                    cleanup();
                    throw ire;
                } catch (TeamRepositoryException tre) {
                    cleanup();
                    throw new InternalRepositoryException(tre.getMessage(), tre);
                }
            }
            return conn;
        }

        public boolean isConnectionAvailable() {
            if (conn != null) {
                return true;
            }
            return false;
        }

        public IDeferredConnectionProvider assertDeferred() {
            return this;
        }

        /**
         * An initializer added after the connection was obtained never runs on it.
         */
        public void addInitializer(IDeferredConnectionProvider.IRunnable initializer) {
            if (initializers == null) {
                initializers = new ArrayList<IDeferredConnectionProvider.IRunnable>();
            }
            initializers.add(initializer);
        }

        /**
         * Returns any held connection to the pool and marks the provider cleaned up, so later
         * getConnection calls yield null.
         */
        public void cleanup() {
            if (conn != null) {
                cleanupCreatedConnection(conn);
            }
            cleanedUp = true;
            conn = null;
        }

    }
    
}
