/*
 * Base for JDBC-backed server tests: setUp wraps the inherited connection in a JdbcDB that
 * subclasses reach through db(). Helper methods open DB2 or Derby connections through the provider
 * registry and close connections. Section and end markers are routed to Trace output.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.query.crud.util.Trace;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;
import com.ibm.team.repository.service.tests.AbstractServerDataAccess;

import org.apache.log4j.Logger;

public abstract class AbstractJDBCTestCase extends AbstractServerDataAccess {

    private JdbcDB fDB;
    
    /**
     * Shared by every subclass; connection failures in the helpers below are logged here rather
     * than thrown.
     */
    protected static Logger LOGGER = Logger.getLogger(AbstractJDBCTestCase.class);
    
    public AbstractJDBCTestCase(String name) {
		super(name);
	}
    
    /**
     * Perform any initialization that needs to happen for each test method.
     */
    @Override
    public void setUp() throws Exception {
    	super.setUp();
    	// connection() is called only after super.setUp() has run, so the wrapper is built over
    	// whatever the parent has just set up.
    	db(new JdbcDB(connection()));
    }
    
    
    public void db(JdbcDB aDB)
    {
    	fDB = aDB;
    }
    
    public JdbcDB db()
    {
    	return fDB;
    }
    
    /**
     * Looks up the "db2" provider and appends user and password properties to location. Any
     * exception is logged and null is returned, so callers must check for null.
     */
    public java.sql.Connection connectToDB2Type4(String location)
    {
	    	java.sql.Connection conn=null;
	    	try {

                final IDbProvider provider = DbProviderRegistry.INSTANCE.getProvider("db2");
	        	conn = provider.getConnection(location + ":user=testuser;password=PASSWORD_PLACEHOLDER");

	    	} catch (Exception e) {
	    		LOGGER.error(e);
	    	}
	    	return conn;
    }
    
    /**
     * A null connection is ignored, and a failure while closing is reported through Trace rather
     * than thrown.
     */
    public void closeConnection(java.sql.Connection aConn)
    {
    	Trace.show(">>>>Closing connection");
    	try {
    		if (aConn != null)
    			aConn.close();
    	} catch (Exception e) {
    		Trace.showException(e, "closeConnection", true);
    	}
    	
    }
    
    /**
     * Works like connectToDB2Type4 but uses the "derby" provider and passes location unchanged; it
     * also returns null on failure.
     */
    public java.sql.Connection connectToDerby(String location)
    {
	    	java.sql.Connection conn=null;
	    	try {
                final IDbProvider provider = DbProviderRegistry.INSTANCE.getProvider("derby");
	    		conn = provider.getConnection(location);
	    	} catch (Exception e) {
	    		LOGGER.error(e);
	    	}
	    	return conn;
    }
    
    @Override
	protected void section(String aString)
    {
    	Trace.showSection(aString);
    }
    
    @Override
	protected void endMarker()
    {
    	Trace.showLine();
    }

}
