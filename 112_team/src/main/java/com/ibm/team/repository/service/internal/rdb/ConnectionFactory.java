/*
 * Opens JDBC connections through the provider of a connection spec and rejects any connection that
 * is missing, closed or fails the provider's version check. It wraps each accepted connection with
 * the JDBC wrapper factory and turns SQLException into TeamRepositoryException. Two static flags,
 * shared by all factories, make the database location and the first successful connection's
 * details be logged only once. close asks the provider to disconnect from the location.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.jdbcwrappers.IJDBCWrapperFactory;
import com.ibm.team.repository.service.internal.db.jdbcwrappers.JDBCWrapperFactory;
import com.ibm.team.repository.service.internal.db.util.QueryStatisticsCollector;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This factory opens database connections through an IDbProvider. This class
 * exchanges SQLException for TeamRepositoryException.
 **/
public class ConnectionFactory implements IConnectionFactory {

    /**
     * Localized message texts, each looked up once when the class loads.
     */
    static final String CONNECTION_COULD_NOT_BE_CREATED_MSG = Messages.getServerString("ConnectionFactory.connectionCouldNotBeCreated");
    static final String CONNECTION_SUCCESSFUL_MSG = Messages.getServerString("ConnectionFactory.initialDbConnectionSuccessful");
    static final String CONNECTION_URL_MSG = Messages.getServerString("ConnectionPoolPropertyValidator.dbLocation");
    static final String CONECTION_FAILED_MSG = Messages.getServerString("ConnectionFactory.failedToConnect");
    
    static final String CONNECTION_CLOSED = Messages.getServerString("ConnectionFactory.connectionClosed");
    static final String CONNECTION_FAILING = Messages.getServerString("ConnectionFactory.connectionFailing");
    
    static final String JDBC4WRAPPER = "com.ibm.team.repository.service.internal.db.jdbcwrappers.JDBC4WrapperFactory";
    
	
    private static final Logger logger = Logger.getLogger(ConnectionFactory.class);
    static Logger sqlTxLogger;

    /**
     * These flags are static, so once one factory has logged, no other factory logs the same
     * message again.
     */
    private static Boolean fOneTimeConnectionAttemptLog;
    private static Boolean fOneTimeConnectionLog;
    
    static {
        // Forces INFO level on this logger, so the one-time info messages below are written even
        // when the inherited level is higher.
        logger.setLevel(Level.INFO);
        sqlTxLogger = Logger.getLogger("sqlTxLogger");
        fOneTimeConnectionAttemptLog = false;
        fOneTimeConnectionLog = false;
    }

    private final JDBCConnectionSpec connectionSpec;
    private final IJDBCWrapperFactory wrapperFactory;

    /**
     * Create a connection factory using the given connection spec.
     * 
     * @param connectionSpec
     * @throws TeamRepositoryException
     */
    private ConnectionFactory(JDBCConnectionSpec connectionSpec) throws TeamRepositoryException {
		
    	this.connectionSpec= connectionSpec;
        this.wrapperFactory = createWrapperFactory();
    }

    /**
     * Create a connection factory using the given provider and db location.
     * 
     * @param provider
     * @param databaseLocation
     * @throws TeamRepositoryException
     */
    public ConnectionFactory(IDbProvider provider, String databaseLocation) throws TeamRepositoryException {
    	
		this(new JDBCConnectionSpec(provider, databaseLocation));
    }

    /**
     * Create a DB connection.
     * 
     * <p>This method exchanges SQLException for TeamRepositoryException.</p>
     * 
     * @return new connection
     * 
     * @throws TeamRepositoryException wrapping an SQLException, or if the connection is missing or closed
     */
    @Override
    public Connection createConnection() throws TeamRepositoryException {
        
    	// The start time is handed to the connection wrapper.
    	long startTime = System.currentTimeMillis();
    	Connection connection = null;
    	boolean success = false;
        
    	try {
        	synchronized (fOneTimeConnectionAttemptLog) {
        		// The location is logged before the attempt, so it appears even when connecting
        		// fails.
        		if(fOneTimeConnectionAttemptLog == false) {
        			String msg = NLS.bind(CONNECTION_URL_MSG, 
        					connectionSpec.getLoggableDatabaseLocation());
        			logger.info(msg);
                    fOneTimeConnectionAttemptLog = true;
        		}
			}
        
            // Get the connection 
        	IDbProvider provider = connectionSpec.getProvider();
    		connection = provider.getConnection(connectionSpec.getDatabaseLocation());
            
    		// Check if the connection is valid
    		checkConnection(connection);
    		    		
    		// Check version
    		provider.checkDbVersion(connection);
    		
    		// Do the first connection logging, only once per JVM
    		synchronized (fOneTimeConnectionLog) {
    			if( fOneTimeConnectionLog == false ) {
    				// The logged URL is built from the loggable location, not the raw one.
    				String jdbcURL = provider.getConnectionURL(connectionSpec.getLoggableDatabaseLocation());
        			String msg = NLS.bind(CONNECTION_SUCCESSFUL_MSG, 
        					connection.getMetaData().getDatabaseProductName(),
        					new Object[]{ connection.getMetaData().getDatabaseProductVersion(),
        	        			jdbcURL,
        	        			connection.getMetaData().getDriverName(),
        	        			connection.getMetaData().getDriverVersion() } );
        			logger.info(msg);
        			fOneTimeConnectionLog = true;
        		}
    		}

            // wrap the returned Connection object with the wrappers
        	connection = this.wrapperFactory.createConnectionWrapper(connection, provider, startTime);
        	
        	// optional SQL statistics collection for diagnostics
        	boolean collectSqlStats = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.collectSqlStats");
        	// When the property is true, the statistics collector's global switches are set again
        	// on every connection made.
        	if(collectSqlStats) {
        		QueryStatisticsCollector.setCollectTo(true);
        		QueryStatisticsCollector.setPrintAtShutdown(true);
        	}
        	// This is set only after every check and the wrapping succeed; the finally block
        	// relies on it.
        	success = true;
        	
        } catch (SQLException e) {
        	String msg = NLS.bind(CONECTION_FAILED_MSG, connectionSpec.getLoggableDatabaseLocation(), new Object[]{e.getMessage()});
        	logger.error(msg, e);
        	
        	// log extra SQL exceptions
        	SQLException nxtExc = e.getNextException();
        	// Each SQLException in the next-exception chain is logged, because the wrapper thrown
        	// below carries only the first one.
        	while( nxtExc != null ) {
        		logger.error("Next exception in SQL exception chain", nxtExc);
        		nxtExc = nxtExc.getNextException();
        	}

        	// TeamRepositoryExceptions from checkConnection or checkDbVersion are not caught here
        	// and propagate without this logging.
        	throw new TeamRepositoryException(e);
        } finally {
        	// Any failure after the provider returned a connection closes it, including a runtime
        	// exception. A failure to close is ignored, so the caller sees the original exception.
        	if (!success && connection != null) {
        		try {
        			connection.close();
        		} catch (SQLException e) {
        			// the original failure is the one reported
        		}
        	}
        }
        
		return connection;
    }
	
    public String getLoggableDatabaseLocation() {
    	return connectionSpec.getLoggableDatabaseLocation();
    }
    
    /**
     * Close all DB connections.
     */
    @Override
    public void close() {
    	
    	String databaseLocation = connectionSpec.getDatabaseLocation();
    	// Disconnects the provider from the same location that createConnection connects to.
    	connectionSpec.getProvider().disconnect(databaseLocation);
    }

    private static IJDBCWrapperFactory createWrapperFactory() throws InternalRepositoryException {
    	
        return new JDBCWrapperFactory();
    }     

	/**
	 * Checks that the passed connection is open, log any errors
	 * @throws TeamRepositoryException 
	 */
	private void checkConnection(Connection c) throws TeamRepositoryException {
	   
		// A null connection reports the provider name and location. A closed one, or one whose
		// isClosed call fails, reports that state, with the SQLException kept as the cause. The
		// error is logged, with its cause when there is one, before it is thrown.
		TeamRepositoryException newExp = null;

	   if(null == c){
		   newExp = new TeamRepositoryException(NLS.bind(CONNECTION_COULD_NOT_BE_CREATED_MSG, connectionSpec.getProvider().getName(), connectionSpec.getLoggableDatabaseLocation()));
	   }
	   else {
		try {
			if (c.isClosed()) {
				newExp = new TeamRepositoryException(CONNECTION_CLOSED);
			}
		}
		catch (SQLException e) {
			newExp = new TeamRepositoryException(CONNECTION_FAILING, e);
		}
	   }
	   
	   if (newExp == null) {
		   return;
	   }
	   
	   // log
	   if (newExp.getCause() != null) {
		   logger.error(newExp.getMessage(), newExp.getCause());
	   }
	   else {
		   logger.error(newExp.getMessage());
	   }
	   
	   throw newExp;
	}
}
