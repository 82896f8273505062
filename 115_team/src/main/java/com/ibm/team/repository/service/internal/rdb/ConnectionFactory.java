/*
 * Opens JDBC connections to one fixed database location through its provider. Each new connection
 * is checked to be open and at the expected database version, then wrapped by a wrapper factory
 * that is loaded reflectively in the constructor. The wrapped connection is then exercised with a
 * keep-alive before it is returned. The location and the details of the first successful
 * connection are each logged once per instance, guarded by two flags that are only touched under
 * the instance lock. If anything fails after the raw connection is obtained, the raw connection is
 * closed before the exception propagates.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.jdbcwrappers.IJDBCWrapperFactory;
import com.ibm.team.repository.service.internal.db.util.QueryStatisticsCollector;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The {@link ConnectionFactory } is responsible for obtaining direct
 * connections to the underlying database and wrapping them so that it can be
 * determined whether a wrapped {@link Connection} has been closed.
 * 
 */
public class ConnectionFactory implements IConnectionFactory<IConnectionLeakWrapper>
{
    static
    {
        // Runs at class load and raises this class's log4j logger to INFO, so the one-time
        // informational messages below are emitted unless the level is changed later.
        Logger.getLogger(ConnectionFactory.class).setLevel(Level.INFO);
    }
    
    private static final JazzLog log = JazzLog.getLog(ConnectionFactory.class);
    private static final com.ibm.team.repository.service.Messages messages = com.ibm.team.repository.service.Messages.getMessages(ConnectionFactory.class);
    /**
     * These are message keys resolved through messages, not display text.
     */
    private static final String NLS_connectionCouldNotBeCreated = "ConnectionFactory.connectionCouldNotBeCreated"; //$NON-NLS-1$
    private static final String NLS_initialDbConnectionSuccessful = "ConnectionFactory.initialDbConnectionSuccessful"; //$NON-NLS-1$
    private static final String NLS_dbLocation = "ConnectionPoolPropertyValidator.dbLocation"; //$NON-NLS-1$
    private static final String NLS_failedToConnect = "ConnectionFactory.failedToConnect"; //$NON-NLS-1$
    private static final String NLS_connectionClosed = "ConnectionFactory.connectionClosed"; //$NON-NLS-1$
    private static final String NLS_connectionFailing = "ConnectionFactory.connectionFailing"; //$NON-NLS-1$
    private static final String NLS_unableToLoadWrapperFactory = "ConnectionFactory.unableToLoadWrapperFactory"; //$NON-NLS-1$
    
    /**
     * Keep track of whether the initial connection to the database has been
     * logged.
     */
    private Boolean fOneTimeConnectionAttemptLog = false;
    /**
     * Set only after the first connection passes every check. It is read and written only inside
     * synchronized (this).
     */
    private Boolean fOneTimeConnectionLog = false;
    
    /**
     * Holds the provider and location used by every createConnection call and by close.
     */
    private final JDBCConnectionSpec connectionSpec;
    /**
     * Loaded once during construction. If it cannot be loaded, the factory is never built.
     */
    private final IJDBCWrapperFactory wrapperFactory;
    
    /**
     * Create a connection factory object.
     * 
     * @param connectionSpec The {@link IDbProvider} and location for the
     *            database
     * @throws TeamRepositoryException
     */
    private ConnectionFactory(JDBCConnectionSpec connectionSpec)
        throws TeamRepositoryException
    {
        this.connectionSpec = connectionSpec;
        // createWrapperFactory reports failure as an unchecked IllegalStateException, so a missing
        // wrapper class surfaces as a runtime exception rather than a TeamRepositoryException.
        wrapperFactory = createWrapperFactory();
    }
    
    public ConnectionFactory(IDbProvider provider, String databaseLocation)
        throws TeamRepositoryException
    {
        this(new JDBCConnectionSpec(provider, databaseLocation));
    }

    /**
     * Create a wrapped connection to the database.
     * 
     * @return The connection.
     * @throws TeamRepositoryException
     */
    public IConnectionLeakWrapper createConnection() throws TeamRepositoryException
    {
        // Holds the creation time in milliseconds and is handed to the wrapper factory as its
        // third argument.
        long useCount = System.currentTimeMillis();
        Connection c = null;
        // Stays false until the keep-alive succeeds. The finally block uses it to decide whether
        // to close the raw connection.
        boolean success = false;
        try
        {
            synchronized (this)
            {
                // Logged before connecting, so the location appears even when the first attempt
                // fails. The flag is set regardless of the later outcome.
                if (!fOneTimeConnectionAttemptLog)
                {
                    log.infoMsg(NLS_dbLocation, new Object[] {connectionSpec.getLoggableDatabaseLocation()});
                    fOneTimeConnectionAttemptLog = true;
                }
            }

            // connect to the database
            IDbProvider provider = connectionSpec.getProvider();
            // The provider may return null here; checkConnection turns that into a
            // TeamRepositoryException.
            c = provider.getConnection((connectionSpec.getDatabaseLocation()));
            // Rejects a null or already-closed connection before the version check touches it.
            checkConnection(c);
            // make sure repository is expected database version
            provider.checkDbVersion(c);

            synchronized (this)
            {
                // Logged only after the connection and version checks pass, so a failed first
                // attempt leaves the flag false and the next success logs the details. The
                // metadata calls can throw SQLException, which is handled by the catch below.
                if (!fOneTimeConnectionLog)
                {
                    log.infoMsg(NLS_initialDbConnectionSuccessful,
                                 new Object[] { c.getMetaData().getDatabaseProductName(),
                                                c.getMetaData().getDatabaseProductVersion(), provider.getConnectionURL(connectionSpec.getLoggableDatabaseLocation()),
                                                c.getMetaData().getDriverName(), c.getMetaData().getDriverVersion() });
                    fOneTimeConnectionLog = true;
                }
            }

            // wrap connection to detect closure
            IConnectionLeakWrapper wrapped = wrapperFactory.createConnectionWrapper(c, provider, useCount);

            // The property is read on every connection. When true, it switches global statistics
            // collection and printing at shutdown on; nothing here switches them off.
            boolean collectSqlStats = RepositoryServiceProperties.INSTANCE
                    .getBooleanProperty("com.ibm.team.repository.service.internal.collectSqlStats"); //$NON-NLS-1$
            if (collectSqlStats)
            {
                QueryStatisticsCollector.setCollecting(true);
                QueryStatisticsCollector.setPrintAtShutdown(true);
            }

            // Actively exercise the new connection to ensure that it was correctly configured and responds.
            provider.performKeepAliveOperation(wrapped);
            
            // Reached only after the keep-alive succeeds. Any exception earlier leaves it false,
            // which triggers cleanup.
            success = true;
            return wrapped;
        }
        catch (SQLException ex)
        {
            // Only SQLExceptions are logged and wrapped here. TeamRepositoryExceptions from
            // checkConnection or the version check pass through without being logged.
            String msg = messages.getClientString(NLS_failedToConnect, ex.getMessage());
            log.error(msg);
            throw TeamRepositoryExceptionHelper.wrapException(msg, ex);
        }
        finally
        {
            // Closes the raw connection, not the wrapper, on any failure. A failure to close is
            // swallowed so the first exception is the one that propagates.
            if (!success && c != null)
            {
                try
                {
                    c.close();
                }
                catch (SQLException closeEx)
                {
                    // the original failure is the one reported
                }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.internal.rdb.IConnectionFactory#getLoggableDatabaseLocation()
     */
    public String getLoggableDatabaseLocation() {
        return connectionSpec.getLoggableDatabaseLocation();
    }

    public void close()
    {
        // Delegates disconnection for this factory's location to the provider.
        String databaseLocation = connectionSpec.getDatabaseLocation();
        connectionSpec.getProvider().disconnect(databaseLocation);
    }

    /* special JDBCWrapperFactory */
    final static String JDBC4WRAPPER = "com.ibm.team.repository.service.internal.db.jdbcwrappers.JDBC4WrapperFactory";

    private static IJDBCWrapperFactory createWrapperFactory() throws InternalRepositoryException
    {
        // Candidates are tried in order and the first that loads and instantiates is returned.
        // With the single entry here, its failure goes straight to the exception below.
        final String[] classNames = new String[] { JDBC4WRAPPER };
        Exception lastEx = null;
        for (String className : classNames) {
           try
           {
               // Requires the class to have an accessible no-argument constructor.
               return (IJDBCWrapperFactory)Class.forName(className).newInstance();
           }
           catch (Exception ex)
           {
               lastEx = ex;
           }
        }
        String msg = messages.getServerString(NLS_unableToLoadWrapperFactory);
        // The last load failure is kept as the cause.
        throw new IllegalStateException(msg, lastEx);
    }
    
    /**
     * Check the connection in order to determine whether it is valid.
     * 
     * @param connection The object to check for validity.
     * @throws TeamRepositoryException
     */
    private void checkConnection(Connection connection) throws TeamRepositoryException
    {
        // At most one exception is built: a null connection reports the provider name and loggable
        // location, a closed connection reports closure, and an isClosed failure is wrapped as a
        // failing connection. It is thrown once at the end.
        TeamRepositoryException newExp = null;
        if (connection == null)
        {
            String msg = messages.getClientString(NLS_connectionCouldNotBeCreated, connectionSpec.getProvider().getName(), connectionSpec.getLoggableDatabaseLocation());
            newExp = new TeamRepositoryException(msg);
        }
        else
        {
            try
            {
                if (connection.isClosed())
                    newExp = new TeamRepositoryException(messages.getClientString(NLS_connectionClosed));
            }
            catch (SQLException ex)
            {
                String msg = messages.getClientString(NLS_connectionFailing);
                newExp = TeamRepositoryExceptionHelper.wrapException(msg, ex);
            }
        }
        if (newExp != null) throw newExp;
    }

}
