package com.ibm.rdm.dbaccess;

import com.ibm.rdm.RdmDebug;
import com.tivoli.twg.engine.TWGDbCrypt;
import com.tivoli.twg.libs.IntelByteBuffer;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

/**
 * This class will create and save a JDBC connection
 */
class JdbcConnection
{
    /**
     * Created lazily on first getInstance; the constructor opens the database connection, so the
     * first caller pays that cost.
     */
    private static JdbcConnection JDBC_CONNECTION = null;

    /**
     * Create a JdbcConnection object as singleton
     */
    public synchronized static JdbcConnection getInstance()
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("JdbcConnection.getInstance");
        }

        // getInstance is synchronized, so concurrent first calls cannot build two instances or
        // open two connections.
        if (JDBC_CONNECTION == null)
        {
            JDBC_CONNECTION = new JdbcConnection();
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("JdbcConnection.getInstance");
        }

        return JDBC_CONNECTION;
    }

    /**
     * Private internal variables.
     */
    private boolean serverReady;

    private String driverClassName;

    private String URL;

    private String user;

    private String password;

    private Connection connection;

    private Driver driver;

    /**
     * creates a new connection
     * 
     * @return JDBC Connection
     */
    private final Connection newConnection()
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("JdbcConnection.newConnection()");
        }

        Connection con = null;
        try
        {
            // A missing user property yields null and selects the URL-only overload; an empty user
            // still uses the user and password overload.
            if (user == null)
            {
                con = DriverManager.getConnection(URL);
            }
            else
            {
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("URL, user: " + URL + ", " + user);
                }                

                con = DriverManager.getConnection(URL, user, password);
            }

            // Any warnings from connecting are only traced; they never stop the connection from
            // being returned.
            DbAccessUtil.checkForWarning(con.getWarnings());

            // Get the initial state of the Auto Commit attribute
            boolean tryCommit = true;
            // Failures while reading metadata are only printed, and tryCommit keeps its default of
            // true, so auto-commit is still switched off.
            try
            {
                tryCommit = con.getAutoCommit();
                if(TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- autoCommitState: " + tryCommit);
                }

                DatabaseMetaData dbmd = con.getMetaData();
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("Transactions: " + dbmd.supportsTransactions());
                }

                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("Read only = " + con.isReadOnly());
                }
            }
            catch (SQLException sqle)
            {
                DbAccessUtil.printSQLException(sqle);
            }

            // JDBC defaults to autocommit, so turn it off
            if (tryCommit)
            {
                try
                {
                    con.setAutoCommit(false);
                }
                catch (SQLException sqle)
                {
                    DbAccessUtil.printSQLException(sqle);
                }
            }
        }
        catch (SQLException e)
        {
            log(e, "Can't create a new connection for " + URL);
            RdmDebug.error("Can't create a new connection for " + URL );

            if (TWGRas.isTraceRDM)
            {
                RdmDebug.exitH("JdbcConnection.newConnection()");
            }

            // A null return leaves the shared connection null; init reports it, and getConnection
            // then returns null to every caller.
            return null;
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("JdbcConnection.newConnection()");
        }

        return con;
    }

    /**
     * Does nothing; the single connection is kept open
     */
    public void freeConnection(String name, Connection con)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryExitH("JdbcConnection.freeConnection()");
        }
    }

    /**
     * get the shared connection
     * 
     * @return JDBC Connection
     */
    public Connection getConnection(String name)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryExitH("JdbcConnection.getConnection()");
        }

        // Every caller receives the same Connection object, so transactions and commits on it are
        // shared across callers.
        return connection;
    }

    /**
     * get the shared connection; the time argument is ignored
     * 
     * @return JDBC Connection
     */
    public Connection getConnection(String name, long time)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryExitH("JdbcConnection.getConnection()");
        }

        return connection;
    }

    /**
     * Does nothing; the single connection is kept open
     */
    public synchronized void release()
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryExitH("JdbcConnection.release()");
        }
    }

    /**
     * IsServerReady method, specifies if it is ready to accept requests
     * 
     * @return Server Flag True or False
     */
    public boolean isServerReady()
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryExitH("JdbcConnection.isServerReady()");
        }

        // serverReady is set false in initFields and not changed anywhere in this class, so this
        // returns false here.
        return serverReady;
    }

    // Internal methods
    /**
     * init method, called once by the class constructor. Reads RDMDbAccess.properties from the data directory,
     * or the bundled default properties if it is missing, then creates the connection
     */
    private final void init()
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("JdbcConnection.init()");
        }

        //Read the properties information from the RDMDbAccess.properties file
        Properties properties = new Properties();

        String dataDirectory = TWGEnvironment.getDataDirectory();
        // Checks for an override file at <data directory>/RDM/RDMDbAccess.properties before
        // falling back to the bundled defaults.
        String propertyFile = dataDirectory + File.separator + "RDM" + File.separator + "RDMDbAccess.properties";        
        File f = new File(propertyFile);
        if (!f.exists())
        {
            // Use the default properties files
            InputStream propStream = null;
            // A '/' separator selects the Linux defaults; any other separator selects the Windows
            // defaults.
            if (File.separatorChar == '/')
            {
                propStream = this.getClass().getResourceAsStream("/com/ibm/rdm/dbaccess/DbAccessConfigLnx.properties");
            }
            else
            {
                propStream = this.getClass().getResourceAsStream("/com/ibm/rdm/dbaccess/DbAccessConfigWin.properties");
            }
            try
            {
                // If the resource is absent, propStream is null and load throws, which lands in
                // the catch and leaves URL unset and no connection opened.
                properties.load(propStream);
                propStream.close();
            }
            catch (Exception e)
            {
                RdmDebug.error("Can't read the properties file. Make sure DbAccessConfigXXX.properties is in the CLASSPATH");
                // Returning here skips newConnection, so connection stays null and getConnection
                // returns null.
                return;
            }
        }
        else
        {
            try
            {
                FileInputStream propStream = new FileInputStream(f);
                properties.load(propStream);
                propStream.close();
            }
            catch (Exception e)
            {
                RdmDebug.error("Can't read the properties file. Make sure RDMDbAccess.properties exists in the Data directory");
                return;
            }
        }

        // Dumps every property to standard output, including the password value as stored in the
        // file.
        properties.list(System.out);

        // Register JDBC drivers
        loadDrivers(properties);

        URL = properties.getProperty("rdm.database.jdbc.url");
        user = properties.getProperty("rdm.database.jdbc.user");
        password = properties.getProperty("rdm.database.jdbc.password");

        // The stored password is encrypted; decrypt it
        if (null != password && !password.equals(""))
        {
            // Only a non-empty value is decrypted. A missing password property leaves password
            // null, and initFields' default of "" is overwritten by that null.
            password = IntelByteBuffer.ReadCompUnicode(TWGDbCrypt.Decrypt(TWGDbCrypt.StringToBytes(password)), 0);
        }
        // Create the database connection
        connection = newConnection();
        if (null == connection)
        {
            RdmDebug.error("Failed to create JDBC connection!");
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("JdbcConnection.init()");
        }
    }

    /**
     * This will load the JdbcDriver as specified by the given properties bundle
     */
    private final void loadDrivers(Properties props)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("JdbcConnection.loadDrivers()");
        }

        String classname = props.getProperty("rdm.database.jdbc.driver");
        driverClassName = classname;

        try
        {
            // A missing driver property passes null to Class.forName, which throws; the failure is
            // only logged, and connecting is still attempted.
            driver = (Driver) Class.forName(classname).newInstance();
            DriverManager.registerDriver(driver);
        }
        catch (Exception e)
        {
            log("Can't register JDBC driver: " + classname + ", Exception: " + e);
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("JdbcConnection.loadDrivers()");
        }
    }

    /**
     * Writes a message to the trace when RDM tracing is on
     * 
     * @param msg -
     *            Log Message
     */
    private final void log(String msg)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("JdbcConnection.log()");
            RdmDebug.debugH(new Date() + ": " + msg);
            RdmDebug.exitH("JdbcConnection.log()");
        }
    }

    /**
     * Writes the exception and message to the trace when RDM tracing is on
     * 
     * @param e -
     *            Exception to log
     * @param msg -
     *            Message to log
     */
    private final void log(Throwable e, String msg)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("JdbcConnection.log()");
            RdmDebug.debugH(new Date() + ": " + msg, e);
            RdmDebug.exitH("JdbcConnection.log()");
        }
    }

    /**
     * JdbcConnection class constructor
     */
    private JdbcConnection()
    {
        // Defaults must be set before init, because init overwrites user and password from the
        // properties.
        initFields();

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("JdbcConnection.JdbcConnection()");
        }

        // Load the configuration and open the connection
        init();

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("JdbcConnection.JdbcConnection()");
        }
    }

    /**
     * This method will initialize the Private Fields of this class
     */
    private final void initFields()
    {
        serverReady = false;
        // These defaults matter only if init returns early; a successful properties load replaces
        // both, with null when a key is missing.
        user = "";
        password = "";
    }
}
