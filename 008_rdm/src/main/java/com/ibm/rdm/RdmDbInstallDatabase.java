/*
 * Prepares the RDM database during installation. It writes RDMDbAccess.properties with a driver,
 * URL, user and encrypted password, and it creates or removes the RDM data directory that holds
 * that file. For PostgreSQL, rdm_postgreSqlConnection opens a connection to template1 and keeps it
 * in postgreJdbcConnection, and the verify, create and drop methods then run over that connection,
 * so it must be called first. For Oracle, rdm_OracleConnection does all its work in one
 * administrator session: it creates two tablespaces, a rollback segment, the TWG_DB role and its
 * grants, and the RDM user. Each status-returning method yields 0 for success or 8 for failure and
 * puts its error text at the front of the caller's StringBuffer; the vendor code passed to the
 * constructor selects the driver, the URL form and which error codes are tolerated.
 */
package com.ibm.rdm;

import com.tivoli.twg.engine.TWGDbCrypt;
import com.tivoli.twg.engine.TWGDbDisplayUtilities;
import com.tivoli.twg.libs.IntelByteBuffer;
import com.tivoli.twg.libs.MultiLocaleBundle;
import com.tivoli.twg.libs.TWGEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * The vendor code, the verified URL, the undo-mode flag and the resource bundle are static, so
 * every instance in the same class loader sees whatever value any instance last wrote. Only
 * postgreJdbcConnection belongs to a single instance.
 */
public class RdmDbInstallDatabase {

	/**
	 * Vendor code set by the constructor. The branches treat 1 as DB2, 3 as SQL Server, 4 as
	 * Oracle and 7 as PostgreSQL, and any other value takes the ODBC path in both the properties
	 * writer and driver registration.
	 */
	private static int currentDbmsVendor;
	
    /**
     * Status for success; every failure path in this class returns 8 in its place.
     */
    private static final int success = 0;
    /**
     * The PostgreSQL connection opens this database, not the RDM one, because the RDM database may
     * not exist yet when create or verify runs.
     */
    private static final String POSTGRESQL_TEMP_CONNECTION_DATABASE = "template1";
    private static final String POSTGRESQL_DATABASE_ENCODING = "'SQL_ASCII'";
    /**
     * Oracle vendor codes compared with SQLException.getErrorCode(). The user, role,
     * rollback-segment and online codes mean the object is already in place and the step is
     * treated as done. The tablespace code is still reported as a failure, and the auto-undo code
     * turns off the rollback segment steps.
     */
    private static final int ORACLE_USER_PRE_EXISTING = 1920;
    private static final int ORACLE_ROLLBACK_SEGMENT_ALREADY_ONLINE = 1636;
    private static final int ORACLE_ROLLBACK_SEGMENT_PRE_EXISTING = 1535;
    private static final int ORACLE_ROLLBACK_SEGMENT_ILLEGAL_IN_AUTO_UNDO_MODE = 30019;
    private static final int ORACLE_TABLESPACE_PRE_EXISTING = 1543;
    private static final int ORACLE_UNDETERMINED_CONNECT_FAILURE = 17002;
    private static final int ORACLE_ROLE_ALREADY_EXISTS = 1921;
    private static String verifiedUrl;
    /**
     * Becomes true when Oracle rejects rollback segment creation with code 30019. Because it is
     * static, later Oracle runs in the same JVM skip both rollback segment steps without trying
     * them.
     */
    private static boolean automaticUndoMode = false;
    
    private static final String SINGLE_QUOTE = "'";
    private static final String DOUBLE_QUOTE = "\"";
    private static final String ORACLE_URL_THIN_PREFIX = "thin:@";
    private static final String TWG_DB_INSTALL_BUNDLE_NAME = "com.tivoli.twg.engine.TWGDbInstallResources";
    /**
     * Loaded on first use by getBundleString, then shared by every instance.
     */
    private static MultiLocaleBundle databaseMLB = null;

    private static final String DATABASE_ROLE_NAME = "RDM_DB";


    /**
     * Connection to template1 opened in autocommit mode by rdm_postgreSqlConnection.
     * createPostgreSqlDatabase, verifyPostgreSqlDatabaseExist and dropPostgreSqlDatabase call
     * prepareStatement on it directly, so they throw NullPointerException if it was never opened.
     */
    public Connection postgreJdbcConnection;

    /**
     * Update the RDM db property file with the given values
     * @param dbPortNumber
     * @param dbHostName
     * @param databaseName
     * @param userName
     * @param password
     * @param errorBuffer
     * @return status success or failure
     */
    public int upDateServerPropertiesFile(String dbPortNumber,
            							  String dbHostName, 
										  String databaseName,
										  String userName,
										  String password,
            							  StringBuffer errorBuffer) {
        // Writes a driver line and a URL line chosen by the vendor code, then a user line and a
        // password line. DB2 (vendor 1) gets only the user and password lines. Any failure returns
        // 8, with the message placed at the front of errorBuffer.
        int returnStatus = success;
        PrintStream out = null;

        // The target path is <data dir>/RDM/RDMDbAccess.properties. That directory has to exist
        // already (createInstallDirectory makes it); otherwise opening the stream throws and the
        // status is 8.
        String dataDir = TWGEnvironment.getDataDirectory();
        String rdmDataDir = dataDir + File.separator + "RDM";
        try {
            // FileOutputStream is opened without the append flag, so each call replaces the whole
            // file and no earlier settings survive.
            FileOutputStream fos = new FileOutputStream(new File(rdmDataDir + File.separator + "RDMDbAccess.properties"));
            // PrintStream does not throw on write failures, so the IOException branch below
            // effectively covers only failing to open the file.
            out = new PrintStream(fos);
            if (this.currentDbmsVendor == 3) {
            	// Microsoft SQL Server
            	out.println("rdm.database.jdbc.driver=com.microsoft.jdbc.sqlserver.SQLServerDriver");
            	StringBuffer sbUrl = new StringBuffer("rdm.database.jdbc.url=");
            	sbUrl.append("jdbc:microsoft:sqlserver://");
            	sbUrl.append(dbHostName);
            	sbUrl.append(':');
            	sbUrl.append(dbPortNumber);
            	sbUrl.append(";Databasename=");
            	sbUrl.append(databaseName);
            	sbUrl.append(";SelectMethod=Cursor");
            	out.println(sbUrl.toString());
            } else if (this.currentDbmsVendor == 4) {
            	// Oracle
            	out.println("rdm.database.jdbc.driver=oracle.jdbc.driver.OracleDriver");
            	// Builds the same host:field:database shape that rdm_OracleConnection uses, though
            	// that method puts dbInstanceId in the middle field where this one puts
            	// dbPortNumber. Host "dbhost", port "1521" and database "RDM" give
            	// "jdbc:oracle:thin:@dbhost:1521:RDM".
            	StringBuffer sbUrl = new StringBuffer("rdm.database.jdbc.url=");
            	sbUrl.append("jdbc:oracle:thin:@");
            	sbUrl.append(dbHostName);
            	sbUrl.append(':');
            	sbUrl.append(dbPortNumber);
            	sbUrl.append(':');
            	sbUrl.append(databaseName);
            	out.println(sbUrl.toString());            	
            } else if (this.currentDbmsVendor == 1) {
                // DB2: no driver or url entry is written
            } else if (this.currentDbmsVendor == 7) {
            	// PostgreSQL
            	out.println("rdm.database.jdbc.driver=org.postgresql.Driver");
            	StringBuffer sbUrl = new StringBuffer("rdm.database.jdbc.url=");
            	// Host, port and database name are all written for PostgreSQL, so later
            	// connections reach the configured server.
            	sbUrl.append("jdbc:postgresql://");
            	sbUrl.append(dbHostName);
            	sbUrl.append(':');
            	sbUrl.append(dbPortNumber);
            	sbUrl.append('/');
            	sbUrl.append(databaseName);
            	out.println(sbUrl.toString());            	
            } else {
            	// Every vendor not matched above, including unlisted codes, uses the ODBC bridge.
            	// The URL holds only the data source name, for example "jdbc:odbc:RDM", so host
            	// and port are not written.
            	out.println("rdm.database.jdbc.driver=sun.jdbc.odbc.JdbcOdbcDriver");
            	StringBuffer sbUrl = new StringBuffer("rdm.database.jdbc.url=");
            	sbUrl.append("jdbc:odbc:");
            	sbUrl.append(databaseName);
            	out.println(sbUrl.toString());            	            	
            }
            // The user name is written as given. StringBuffer.append turns a null into the text
            // "null".
            StringBuffer sbUserName = new StringBuffer("rdm.database.jdbc.user=");
            sbUserName.append(userName);
            out.println(sbUserName.toString());
            StringBuffer sbPassword = new StringBuffer();
            // An empty password writes the key with no value. A null password throws
            // NullPointerException here, which the general catch turns into status 8.
            if (password.length() > 0) {
            	// The password is turned into a byte array sized by GetCompUnicodeLength and
            	// filled from offset 0 by WriteCompUnicode. TWGDbCrypt.Encrypt then encrypts it,
            	// and BytesToString produces the text stored after the key.
            	byte[] testBytePassword1Array = new byte[IntelByteBuffer.GetCompUnicodeLength(password)];
            	IntelByteBuffer.WriteCompUnicode(testBytePassword1Array, password, 0);
            	byte[] test1EncryptedPasswordArray = TWGDbCrypt.Encrypt(testBytePassword1Array);
            	sbPassword.append("rdm.database.jdbc.password=");
            	sbPassword.append(TWGDbCrypt.BytesToString(test1EncryptedPasswordArray));
            } else {
            	sbPassword.append("rdm.database.jdbc.password=");
            }
            out.println(sbPassword.toString());
        } catch (java.io.IOException e) {
            // Both catch branches insert the same text at index 0, so this message comes before
            // anything already in the buffer, and both set status 8.
            errorBuffer.insert(0, "RDMDbAccess.properties create fail" + e);
            returnStatus = 8;
        } catch (Exception e) {
            errorBuffer.insert(0, "RDMDbAccess.properties create fail" + e);
            returnStatus = 8;
        } finally {
            // out stays null only when opening the file failed. Closing the PrintStream also
            // closes the FileOutputStream under it.
            if (out != null) {
                out.close();
            }
        }
        return returnStatus;
    }
    
    public int createInstallDirectory(StringBuffer errorBuffer) {
        // Makes sure <data dir>/RDM exists. mkdirs also creates missing parent directories. A path
        // that already exists returns success without checking that it is a directory.
        int returnStatus = success;
        String dataDir = TWGEnvironment.getDataDirectory();
        String rdmDataDir = dataDir + File.separator + "RDM";

        File dirInstallFile =  new File(rdmDataDir);
        if (!dirInstallFile.exists()) {
        	if (!dirInstallFile.mkdirs()) {
        		errorBuffer.insert(0, "Cannot make RDM database setup directory");
        		returnStatus = 8;
        	} else {
        		returnStatus = success;
        	}
        }
        return returnStatus;
    }

    public int removeInstallDirectory(StringBuffer errorBuffer) {
        // Removes <data dir>/RDM. File.delete removes a directory only when it is empty, so this
        // returns 8 while RDMDbAccess.properties is still inside. A directory that does not exist
        // returns success.
        int returnStatus = success;
        String dataDir = TWGEnvironment.getDataDirectory();
        String rdmDataDir = dataDir + File.separator + "RDM";

        File dirInstallFile =  new File(rdmDataDir);
        if (dirInstallFile.exists()) {
        	if (!dirInstallFile.delete()) {
        		errorBuffer.insert(0, "Fail to delete RDM database setup directory");
        		returnStatus = 8;
        	} else {
        		returnStatus = success;
        	}
        }
        return returnStatus;
    }    
    
    /**
     * This method will check for Jet Database existance with name RDM
     * @param errorBuffer
     * @return status success or failure
     */
    public int verifyRDMJetDatabaseExist(StringBuffer errorBuffer) {
        // The status has the opposite sense to the method name. Success means <root
        // dir>/database/RDM.mdb is absent, and an existing file gives 8 with the "already exists"
        // message.
        int returnStatus = success;
        String rootDir = TWGEnvironment.getRootDirectory();
        String databaseDir = rootDir + File.separator + "database" + File.separator ;

        File fileData = new File(databaseDir + "RDM.mdb");
        File fileLock = new File(databaseDir + "RDM.ldb");

        // Only the data file decides the result.
        if (fileData.exists() ) {
        	errorBuffer.insert(0, "MS Jet database name RDM already exists");
        	returnStatus = 8;
        }
        return returnStatus;
    }

    /**
     * This method will connect to the postgresql template database and remember the RDM database url
     * @param dbPortNumber
     * @param dbHostName
     * @param databaseName
     * @param userName
     * @param password
     * @param systemAdministrator
     * @param systemAdministratorPassword
     * @param errorBuffer
     * @return status success or failure
     */
    public int rdm_postgreSqlConnection(String dbPortNumber, String dbHostName,
                                 String databaseName, String userName, String password,
                                 String systemAdministrator, String systemAdministratorPassword, 
                                 StringBuffer errorBuffer) {
        // Registers the driver first. The URL strings are built even when registration fails, but
        // the connect is skipped and the 8 from registerJdbcDriver is returned. The login uses
        // userName and password.
        int returnStatus = success;
        String jdbcSubprotocol = "";
        String subName = "";

        returnStatus = registerJdbcDriver(errorBuffer);
        // jdbcSubprotocol is empty, so the shared base is "//host:port/". For example, "dbhost"
        // and "5432" give "//dbhost:5432/", which is then finished with "template1" for connecting
        // and with databaseName for verifiedUrl.
        StringBuffer postgreConnectString = new StringBuffer(jdbcSubprotocol);
        postgreConnectString.append("//");
        postgreConnectString.append(dbHostName);
        postgreConnectString.append(':');
        postgreConnectString.append(dbPortNumber);
        postgreConnectString.append('/');
        StringBuffer postgreConnectWithTemp1 = new StringBuffer(postgreConnectString.toString());
        postgreConnectWithTemp1.append(POSTGRESQL_TEMP_CONNECTION_DATABASE);
        StringBuffer postgreConnectWithDb = new StringBuffer(postgreConnectString.toString());
        postgreConnectWithDb.append(databaseName);
        
        if (returnStatus == success) {
	        try {
    	        // getDriver throws SQLException when no registered driver accepts the prefix, so a
    	        // driver problem reaches the catch before any network attempt.
    	        DriverManager.getDriver("jdbc:postgresql");
    	        StringBuffer newPostgreConnectWithTemp1 = new StringBuffer("jdbc:postgresql:");
    	        newPostgreConnectWithTemp1.append(postgreConnectWithTemp1.toString());
        		this.postgreJdbcConnection = DriverManager.getConnection(newPostgreConnectWithTemp1.toString(),
																         userName, password);
	        	// Reached only after getConnection returned. It stores the URL of the target
	        	// database, not template1, without the "jdbc:postgresql:" prefix.
	        	this.verifiedUrl = postgreConnectWithDb.toString();
	            if (this.postgreJdbcConnection != null) {
	                // Autocommit is on because PostgreSQL refuses CREATE DATABASE and DROP
	                // DATABASE inside a transaction block, and create and drop both run on this
	                // connection.
	                this.postgreJdbcConnection.setAutoCommit(true);
	            }
	        } catch (SQLException sqle) {
            	this.processSQLException(sqle, errorBuffer);
            	returnStatus = 8;
            }
        }
        return returnStatus;
    }

    /**
     * This method will create the RDM postgreSql Database accordingly
     * @param databaseName
     * @param errorBuffer
     * @return status success or failure
     */
    public int createPostgreSqlDatabase(String databaseName, StringBuffer errorBuffer) {
    	// Needs a successful rdm_postgreSqlConnection first. The name becomes a double-quoted
    	// identifier with any embedded double quote doubled. For example, a"b produces CREATE
    	// DATABASE "a""b" WITH ENCODING = 'SQL_ASCII'. Quoted identifiers keep their case in
    	// PostgreSQL, while verifyPostgreSqlDatabaseExist compares names ignoring case.
    	int returnStatus = this.success;
		PreparedStatement createPreparedStatement = null;
		int postgreSqlErrorCode = 0;

        StringBuffer newDatabaseName = new StringBuffer(DOUBLE_QUOTE);
        newDatabaseName.append(databaseName.replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE));
        newDatabaseName.append(DOUBLE_QUOTE);

        StringBuffer newEncoding = new StringBuffer(SINGLE_QUOTE);
        newEncoding.append("SQL_ASCII");
        newEncoding.append(SINGLE_QUOTE);

        // the database name is always a double-quoted identifier
        StringBuffer createPreparedStatementString = new StringBuffer("CREATE DATABASE ");
        createPreparedStatementString.append(newDatabaseName);
        createPreparedStatementString.append(" WITH ENCODING = ");
        createPreparedStatementString.append(newEncoding);
        try {
			// If preparation fails, the status is 8 and the statement stays null. The execute step
			// is then skipped, and closePreparedStatement accepts the null.
			createPreparedStatement = this.postgreJdbcConnection.prepareStatement(createPreparedStatementString.toString());
		} catch (SQLException sqle) {
			this.processSQLException(sqle, errorBuffer);
			returnStatus = 8;
		}
		if (createPreparedStatement != null) {
			// On a successful prepare, the execute result replaces the status, so this call alone
			// decides success.
			returnStatus = this.executePreparedStatement(createPreparedStatement, errorBuffer);
		}
		this.closePreparedStatement(createPreparedStatement);
		createPreparedStatement = null;

        return returnStatus;
    }

    /**
     * This method will check the RDM postgreSql Database accordingly
     * @param databaseName
     * @param errorBuffer
     * @return status success or failure
     */
    public int verifyPostgreSqlDatabaseExist(String databaseName, StringBuffer errorBuffer) {
        // Reads every row of pg_database and compares datname with databaseName ignoring case, so
        // "RDM" matches an existing "rdm". A match gives 8 with the "name exists" message, so
        // success means the name is free. Query errors also give 8, with the driver's details.
        int returnStatus = success;
        ResultSet resultSet = null;
        PreparedStatement createPreparedStatement = null;
        boolean fileExist = false;

        try {
            createPreparedStatement = this.postgreJdbcConnection.prepareStatement("SELECT datname, datdba, encoding, datistemplate, datallowconn, datlastsysoid, datpath from pg_database");
            resultSet = createPreparedStatement.executeQuery();
            // next() is evaluated before the flag, so after a match the cursor advances once more
            // before the loop ends. The result is the same.
            while ((resultSet.next()) && (fileExist == false)) {
            	if ((databaseName.compareToIgnoreCase(resultSet.getString("datname"))) == 0) {
	            	fileExist = true;
            	}
            }
            if (fileExist) {
            	errorBuffer.insert(0, "RDM postgreSQL database name exists");
            	returnStatus = 8;
            }
        } catch (SQLException sqle) {
        	this.processSQLException(sqle, errorBuffer);
        	returnStatus = 8;
    	}
        // Closing the statement also closes its ResultSet under JDBC rules, so the ResultSet needs
        // no separate close.
        this.closePreparedStatement(createPreparedStatement);
        createPreparedStatement = null;

        return returnStatus;
    }
    
    /**
     * This method will drop the RDM postgreSql Database accordingly
     * @param databaseName
     * @param errorBuffer
     * @return status success or failure
     */
    public int dropPostgreSqlDatabase(String databaseName, StringBuffer errorBuffer) {
    	// Quotes the name the same way as createPostgreSqlDatabase. For example, RDM gives DROP
    	// DATABASE "RDM", which matches only a database stored under exactly that case. Like
    	// create, it needs the template1 connection to be open.
    	int returnStatus = this.success;
        ResultSet resultSet = null;
		PreparedStatement dropPreparedStatement = null;

        // the database name is always a double-quoted identifier
        StringBuffer newDatabaseName = new StringBuffer(DOUBLE_QUOTE);
        newDatabaseName.append(databaseName.replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE));
        newDatabaseName.append(DOUBLE_QUOTE);

        StringBuffer dropPreparedStatementString = new StringBuffer("DROP DATABASE ");
        dropPreparedStatementString.append(newDatabaseName);

        try {
			dropPreparedStatement = this.postgreJdbcConnection.prepareStatement(dropPreparedStatementString.toString());
		} catch (SQLException sqle) {
			this.processSQLException(sqle, errorBuffer);
			returnStatus = 8;
		}
		if (dropPreparedStatement != null) {
			returnStatus = this.executePreparedStatement(dropPreparedStatement, errorBuffer);
		}
		this.closePreparedStatement(dropPreparedStatement);
		dropPreparedStatement = null;

        return returnStatus;
    }

    
    /**
     * This method will connect to oracle as the administrator and create the RDM
     * tablespaces, rollback segment, role and user
     * @param dbInstanceId
     * @param dbHostName
     * @param databaseName
     * @param oracleRdmUsername
     * @param oracleRdmPassword
     * @param systemAdministrator
     * @param systemAdministratorPassword
     * @param tblSpaceName
     * @param tblSpaceFileSpecification
     * @param tblSpaceMaximumFileSize
     * @param tempTblSpaceName
     * @param tempTblSpaceFileSpecification
     * @param tempTblSpaceMaximumFileSize
     * @param errorBuffer
     * @return status success or failure
     */
    public int rdm_OracleConnection(String dbInstanceId, String dbHostName,
									String databaseName, String oracleRdmUsername,
									String oracleRdmPassword, String systemAdministrator,
									String systemAdministratorPassword, String tblSpaceName,
									String tblSpaceFileSpecification, String tblSpaceMaximumFileSize,
									String tempTblSpaceName, String tempTblSpaceFileSpecification,
				                    String tempTblSpaceMaximumFileSize, 
				                    StringBuffer errorBuffer) {
        // Runs in one administrator session, in this order: register the driver, check the sizes,
        // connect, prepare all eighteen statements, and only then execute the steps. Each step
        // runs only if every earlier step succeeded. The session is then committed on success or
        // rolled back on failure, and closed.
        int returnStatus = success;
        Connection connection = null;
        String jdbcSubprotocol;
        PreparedStatement commitPreparedStatement = null;
        PreparedStatement createPreparedStatement1 = null;
        PreparedStatement createPreparedStatement2 = null;
        PreparedStatement createPreparedStatement3 = null;
        PreparedStatement alterPreparedStatement1 = null;
        PreparedStatement createRolePreparedStatement = null;
        PreparedStatement grantPreparedStatement1 = null;
        PreparedStatement grantPreparedStatement2 = null;
        PreparedStatement grantPreparedStatement3 = null;
        PreparedStatement grantPreparedStatement4 = null;
        PreparedStatement grantPreparedStatement5 = null;
        PreparedStatement grantPreparedStatement6 = null;
        PreparedStatement grantPreparedStatement7 = null;
        PreparedStatement grantPreparedStatement8 = null;
        PreparedStatement createUserPreparedStatement = null;
        PreparedStatement alterUserPreparedStatement = null;
        PreparedStatement grantUserPreparedStatement1 = null;
        PreparedStatement alterUserDefaultPreparedStatement = null;

        String rollbackSegName;
        String jdbcConnectString = new String();

        // returnStatus still holds its initial success here, so this block always runs.
        if (returnStatus == success) {
        	returnStatus = this.registerJdbcDriver(errorBuffer);
        	// Example: host "dbhost", instance "1521" and database "RDM" give
        	// "thin:@dbhost:1521:RDM", which is prefixed with "jdbc:oracle:" when connecting and
        	// stored as-is in verifiedUrl.
        	jdbcSubprotocol = ORACLE_URL_THIN_PREFIX + dbHostName;
        	StringBuffer sbJndi = new StringBuffer(jdbcSubprotocol);
        	sbJndi.append(':');
            sbJndi.append(dbInstanceId);
            sbJndi.append(':');
            sbJndi.append(databaseName);
            jdbcConnectString = sbJndi.toString();
        }

        // Both sizes are checked before connecting because they are later appended to SQL without
        // quotes. "200" and " 200 " pass, while "200M", "-5" and "" fail with status 8 and no
        // connection is made.
        if ((returnStatus == success)
                && (!isUnsignedInteger(tblSpaceMaximumFileSize) || !isUnsignedInteger(tempTblSpaceMaximumFileSize))) {
            errorBuffer.insert(0, "Oracle tablespace size is not a number");
            returnStatus = 8;
        }

        try {

            if (returnStatus == success) {
            	try {
                    DriverManager.getDriver("jdbc:oracle:" + jdbcConnectString);
                    connection = DriverManager.getConnection("jdbc:oracle:" + jdbcConnectString,
                                                                                systemAdministrator, 
                                                                                systemAdministratorPassword);
                    this.verifiedUrl = jdbcConnectString;
                    if (connection != null) {
                        // Autocommit is off so that the commit or rollback after the steps decides
                        // what is kept.
                        connection.setAutoCommit(false);
                    }

                    commitPreparedStatement = connection.prepareStatement("commit");
                    
        			// create tablespace string
        			StringBuffer tablespaceCreateSbString = new StringBuffer("create tablespace ");
        			tablespaceCreateSbString.append(DOUBLE_QUOTE);
        			// Tablespace names go inside double quotes with embedded double quotes
        			// doubled, and the file name goes inside single quotes with single quotes
        			// doubled. Name TS, file /u01/ts.dbf and size " 200 " give: create tablespace
        			// "TS" datafile '/u01/ts.dbf' size 200M REUSE ...
        			tablespaceCreateSbString.append(escapeIdentifier(tblSpaceName));
        			tablespaceCreateSbString.append(DOUBLE_QUOTE);
        			tablespaceCreateSbString.append(" datafile '");
        			tablespaceCreateSbString.append(escapeLiteral(tblSpaceFileSpecification));
        			tablespaceCreateSbString.append("' size ");
        			tablespaceCreateSbString.append(tblSpaceMaximumFileSize.trim());
        			tablespaceCreateSbString.append("M REUSE autoextend ON default storage( initial 100K next 50K pctincrease 50 minextents 2 ");
        			tablespaceCreateSbString.append("                 maxextents UNLIMITED ");
        			tablespaceCreateSbString.append(") permanent online");
        			
                    createPreparedStatement1 = connection.prepareStatement(tablespaceCreateSbString.toString());

        			// create temp tablespace string
        			StringBuffer tempTablespaceCreateSbString = new StringBuffer("create tablespace ");
        			tempTablespaceCreateSbString.append(DOUBLE_QUOTE);
        			tempTablespaceCreateSbString.append(escapeIdentifier(tempTblSpaceName));
        			tempTablespaceCreateSbString.append(DOUBLE_QUOTE);
        			tempTablespaceCreateSbString.append(" datafile '");
        			tempTablespaceCreateSbString.append(escapeLiteral(tempTblSpaceFileSpecification));
        			tempTablespaceCreateSbString.append("' size ");
        			tempTablespaceCreateSbString.append(tempTblSpaceMaximumFileSize.trim());
        			tempTablespaceCreateSbString.append("M REUSE autoextend ON default storage( initial 100K next 50K pctincrease 50 minextents 2 ");
        			tempTablespaceCreateSbString.append("                 maxextents UNLIMITED ");
        			tempTablespaceCreateSbString.append(") temporary online");
        			
                    createPreparedStatement2 = connection.prepareStatement(tempTablespaceCreateSbString.toString());;

                    // create rollback segment string
                    rollbackSegName = tblSpaceName;
                    StringBuffer rollbackCreateSbString = new StringBuffer("create public rollback segment ");
        			rollbackCreateSbString.append(DOUBLE_QUOTE);
        			rollbackCreateSbString.append(escapeIdentifier(rollbackSegName));
        			rollbackCreateSbString.append(DOUBLE_QUOTE);
        			rollbackCreateSbString.append(" tablespace ");
        			rollbackCreateSbString.append(DOUBLE_QUOTE);
        			rollbackCreateSbString.append(escapeIdentifier(tblSpaceName));
        			rollbackCreateSbString.append(DOUBLE_QUOTE);
        			rollbackCreateSbString.append(" storage( ");
        			rollbackCreateSbString.append(" initial 500K next 100K minextents 4 ");
        			rollbackCreateSbString.append("maxextents UNLIMITED ");
        			rollbackCreateSbString.append(") ");

                    createPreparedStatement3 = connection.prepareStatement(rollbackCreateSbString.toString());

                    // alter rollback segment string
                    String alterRollbackSegNameString = "alter rollback segment \"" + escapeIdentifier(rollbackSegName) + "\" online";

                    alterPreparedStatement1 = connection.prepareStatement(alterRollbackSegNameString);

        			// create role string
        			String createRoleString = new String("create ROLE TWG_DB");

        			createRolePreparedStatement = connection.prepareStatement(createRoleString);

        			// grant role strings
        			String grantRdmRoleStringArray[] = new String[] {
        				"grant CREATE SESSION, " +
        				" ALTER SESSION " +
        				" to TWG_DB",
        				"grant ALTER DATABASE to TWG_DB",
        				"grant ALTER TABLESPACE " +
        				" to TWG_DB",
        				"grant CREATE ANY TABLE, " +
        				" ALTER ANY TABLE, " +
        				" UPDATE ANY TABLE, " +
        				" INSERT ANY TABLE, " +
        				" DELETE ANY TABLE, " +
        				" DROP ANY TABLE, " +
                        " LOCK ANY TABLE, " +
                        " SELECT ANY TABLE, " +
        				" COMMENT ANY TABLE " +
        				" to TWG_DB",
        				"grant CREATE ANY INDEX , " +
                        "ALTER ANY INDEX, " +
                        " DROP ANY INDEX " +
                        " to TWG_DB",
                        "grant CREATE ANY VIEW, " +
                        " DROP ANY VIEW " +
                        " to TWG_DB",
                        "grant FORCE TRANSACTION, " +
                        " FORCE ANY TRANSACTION " +
                        " to TWG_DB",
                        "grant ANALYZE ANY to TWG_DB"
        			};

        			grantPreparedStatement1 = connection.prepareStatement(grantRdmRoleStringArray[0]);
        			grantPreparedStatement2 = connection.prepareStatement(grantRdmRoleStringArray[1]);
        			grantPreparedStatement3 = connection.prepareStatement(grantRdmRoleStringArray[2]);
        			grantPreparedStatement4 = connection.prepareStatement(grantRdmRoleStringArray[3]);
        			grantPreparedStatement5 = connection.prepareStatement(grantRdmRoleStringArray[4]);
        			grantPreparedStatement6 = connection.prepareStatement(grantRdmRoleStringArray[5]);
        			grantPreparedStatement7 = connection.prepareStatement(grantRdmRoleStringArray[6]);
        			grantPreparedStatement8 = connection.prepareStatement(grantRdmRoleStringArray[7]);

                    // The user name is escaped once here and reused in all four user statements,
                    // each time wrapped in double quotes.
                    StringBuffer sbUserName = new StringBuffer(escapeIdentifier(oracleRdmUsername));

        			// create the oracle user string
        			StringBuffer createUserSbString = new StringBuffer("create user ");
        			createUserSbString.append(DOUBLE_QUOTE);   
        			createUserSbString.append(sbUserName.toString());   
        			createUserSbString.append(DOUBLE_QUOTE);
        			createUserSbString.append(" identified by ");
        			createUserSbString.append(DOUBLE_QUOTE);
        			// The password is placed as a double-quoted identifier, so a double quote
        			// inside it is doubled by escapeIdentifier.
        			createUserSbString.append(escapeIdentifier(oracleRdmPassword));
        			createUserSbString.append(DOUBLE_QUOTE);

                    // grant the role and unlimited tablespace to the user
                    StringBuffer grantRdmUserSbString = new StringBuffer("grant ");
                    grantRdmUserSbString.append("TWG_DB");
                    grantRdmUserSbString.append(", UNLIMITED TABLESPACE to ");
                    grantRdmUserSbString.append(DOUBLE_QUOTE);
                    grantRdmUserSbString.append(sbUserName.toString());   
                    grantRdmUserSbString.append(DOUBLE_QUOTE);
                	grantRdmUserSbString.append(" identified by ");
                	grantRdmUserSbString.append(DOUBLE_QUOTE);
                	grantRdmUserSbString.append(escapeIdentifier(oracleRdmPassword));
                	grantRdmUserSbString.append(DOUBLE_QUOTE);
                    
        			// set the user's password, default and temporary tablespaces
        			StringBuffer alterRdmUserSbString = new StringBuffer("alter user ");
                    alterRdmUserSbString.append(DOUBLE_QUOTE);
                    alterRdmUserSbString.append(sbUserName.toString());   
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(" identified by ");
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(escapeIdentifier(oracleRdmPassword));
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(" default tablespace ");
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(escapeIdentifier(tblSpaceName));
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(" QUOTA UNLIMITED on ");
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(escapeIdentifier(tblSpaceName));
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(" temporary tablespace ");
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(escapeIdentifier(tempTblSpaceName));
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(" QUOTA UNLIMITED on ");
        			alterRdmUserSbString.append(DOUBLE_QUOTE);
        			alterRdmUserSbString.append(escapeIdentifier(tempTblSpaceName));
        			alterRdmUserSbString.append(DOUBLE_QUOTE);

        			// make the database role the default role string
        			StringBuffer alterRdmUserDefaultSbString = new StringBuffer("alter user ");
        			alterRdmUserDefaultSbString.append(DOUBLE_QUOTE);
        			alterRdmUserDefaultSbString.append(sbUserName.toString());   
        			alterRdmUserDefaultSbString.append(DOUBLE_QUOTE);
        			alterRdmUserDefaultSbString.append(" DEFAULT ROLE ");
        			alterRdmUserDefaultSbString.append(DOUBLE_QUOTE);
        			alterRdmUserDefaultSbString.append("TWG_DB");
        			alterRdmUserDefaultSbString.append(DOUBLE_QUOTE);

        			// Preparing does not execute anything, so a failure up to this point leaves
        			// the database unchanged and jumps to the outer catch.
        			createUserPreparedStatement = connection.prepareStatement(createUserSbString.toString());
        			alterUserPreparedStatement = connection.prepareStatement(alterRdmUserSbString.toString());
        			grantUserPreparedStatement1 = connection.prepareStatement(grantRdmUserSbString.toString());
        			alterUserDefaultPreparedStatement = connection.prepareStatement(alterRdmUserDefaultSbString.toString());

        			// create the tablespace
                    returnStatus = executeCreateTablespaceStatement(createPreparedStatement1
                    											  ,"TableSpaceReuseQuestion"
                                                                  , errorBuffer);

                    // create the temp tablespace
                    if (returnStatus == success) {

                        returnStatus = executeCreateTablespaceStatement(createPreparedStatement2
                        											  ,"TmpTableSpaceReuseQuestion"
                                                                      , errorBuffer);

                    }

                    // create the rollback segment unless the database uses automatic undo
                    if ((returnStatus == success) && (!automaticUndoMode)) {
                        // When Oracle answers 30019, the helper sets automaticUndoMode and returns
                        // success. The next condition then skips the online step in this same run.
                        returnStatus = executeCreateRollbackSegmentStatement(createPreparedStatement3, errorBuffer);
                    }

                    // alter the rollback segment to online status
                    if ((returnStatus == success) && (!automaticUndoMode)) {
                        returnStatus = executeAlterRollbackSegmentStatement(alterPreparedStatement1, errorBuffer);
                    }

                    // create the database role, an existing role is accepted
                    
                        if (returnStatus == success) {
                        	try{
                        	// An existing role (1921) is accepted and the run continues with the
                        	// grants; any other error gives 8.
                        	createRolePreparedStatement.executeUpdate();
                        	}
                        	catch(SQLException sqle){
                        	if (sqle.getErrorCode() != ORACLE_ROLE_ALREADY_EXISTS) {
                                this.processSQLException(sqle, errorBuffer);
                                returnStatus = 8;
                            }
                        }
                    }                        

                    // grant the privileges to the database role
                    if (returnStatus == success) {
                        // The first grant that fails adds its details to errorBuffer, and every
                        // later grant and user step is skipped.
                        returnStatus = this.executePreparedStatement(grantPreparedStatement1, errorBuffer);
                    }
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(grantPreparedStatement2, errorBuffer);
                    }
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(grantPreparedStatement3, errorBuffer);
                    }
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(grantPreparedStatement4, errorBuffer);
                    }
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(grantPreparedStatement5, errorBuffer);
                    }
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(grantPreparedStatement6, errorBuffer);
                    }
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(grantPreparedStatement7, errorBuffer);
                    }
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(grantPreparedStatement8, errorBuffer);
                    }
                    // create the user, an existing user is accepted
                    if (returnStatus == success) {
                        try {
                        	createUserPreparedStatement.executeUpdate();                            
                        } catch (SQLException sqle) {
                            // An existing user (1920) is accepted. The grant and alter steps below
                            // still run against that user, giving it this password and these
                            // tablespaces.
                            if (sqle.getErrorCode() == ORACLE_USER_PRE_EXISTING) {
                                returnStatus = success;
                            } else {
                                this.processSQLException(sqle, errorBuffer);
                                returnStatus = 8;
                            }
                        }
                    }

                    // grant the role and unlimited tablespace to the user
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(grantUserPreparedStatement1, errorBuffer);
                    }

                    // set the user's tablespaces
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(alterUserPreparedStatement, errorBuffer);
                    }

                    // alter the user to include the database role for the default
                    if (returnStatus == success) {
                        returnStatus = this.executePreparedStatement(alterUserDefaultPreparedStatement, errorBuffer);
                    }
                } catch (SQLException sqle) {
                    // Catches connect and prepare failures, plus execute errors that the helpers
                    // do not handle themselves.
                    this.processSQLException(sqle, errorBuffer);
                    returnStatus = 8;
                }
                // Commit on success, otherwise rollback. Errors while committing, clearing
                // warnings or closing are ignored, so the status from the steps stands.
                if (connection != null) {
                    try {
                        if (returnStatus == success) {
                            connection.commit();
                        } else {
                            connection.rollback();
                        }
                        connection.clearWarnings();
                        connection.close();
                        connection = null;
                    } catch (SQLException sqle) {
                        // ignored
                    }
                }
            }
        } finally {

            // The finally block closes every statement, including when a runtime exception
            // escapes. Statements that were never prepared are still null, which
            // closePreparedStatement accepts.
            this.closePreparedStatement(commitPreparedStatement);
            commitPreparedStatement = null;
            this.closePreparedStatement(createPreparedStatement1);
            createPreparedStatement1 = null;
            this.closePreparedStatement(createPreparedStatement2);
            createPreparedStatement2 = null;
            this.closePreparedStatement(createPreparedStatement3);
            createPreparedStatement3 = null;
            this.closePreparedStatement(alterPreparedStatement1);
            alterPreparedStatement1 = null;

            this.closePreparedStatement(createRolePreparedStatement);
            createRolePreparedStatement = null;
            this.closePreparedStatement(grantPreparedStatement1);
            grantPreparedStatement1 = null;
            this.closePreparedStatement(grantPreparedStatement2);
            grantPreparedStatement2 = null;
            this.closePreparedStatement(grantPreparedStatement3);
            grantPreparedStatement3 = null;
            this.closePreparedStatement(grantPreparedStatement4);
            grantPreparedStatement4 = null;
            this.closePreparedStatement(grantPreparedStatement5);
            grantPreparedStatement5 = null;
            this.closePreparedStatement(grantPreparedStatement6);
            grantPreparedStatement6 = null;
            this.closePreparedStatement(grantPreparedStatement7);
            grantPreparedStatement7 = null;
            this.closePreparedStatement(grantPreparedStatement8);
            grantPreparedStatement8 = null;

            this.closePreparedStatement(createUserPreparedStatement);
            createUserPreparedStatement = null;
            this.closePreparedStatement(alterUserPreparedStatement);
            alterUserPreparedStatement = null;
            this.closePreparedStatement(grantUserPreparedStatement1);
            grantUserPreparedStatement1 = null;
            this.closePreparedStatement(alterUserDefaultPreparedStatement);
            alterUserDefaultPreparedStatement = null;
        }
        return returnStatus;
    }

    /**
     * Registration of the JDBC driver for the current database vendor
     * @param errorBuffer
     * @return status success or failure
     */
    private final int registerJdbcDriver(StringBuffer errorBuffer) {
    	// Loading the class with Class.forName runs the driver's static initializer, which
    	// registers it with DriverManager for drivers of this kind. Any Exception, such as
    	// ClassNotFoundException, gives 8 and a message made of the bundle text plus the class
    	// name; a missing bundle entry leaves only the spaces and class name.
    	int returnStatus = success;
    	try {
    		 // Oracle
    		 if (this.currentDbmsVendor == 4) {
    			 Class.forName("oracle.jdbc.driver.OracleDriver");
    			}
    		 // DB2
    			 else if (this.currentDbmsVendor == 1) {
    			 Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
    	        } 
    		 // PostgreSQL
    		 else if (this.currentDbmsVendor == 7) {
             	Class.forName("org.postgresql.Driver");
	        } else {
	        	// Every vendor except 1, 4 and 7, including 3, loads the ODBC bridge driver.
	        	Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
	        }
        } catch (Exception e) {                    
            if (this.currentDbmsVendor == 4) {
                errorBuffer.insert(0, getBundleString("JdbcRegisterDriverFailure") + "  oracle.jdbc.driver.OracleDriver");
            } else if (this.currentDbmsVendor == 1) {
            	errorBuffer.insert(0, getBundleString("JdbcRegisterDriverFailure") + "  COM.ibm.db2.jdbc.app.DB2Driver");
            } else if (this.currentDbmsVendor == 7) {
                errorBuffer.insert(0, getBundleString("JdbcRegisterDriverFailure") + "  org.postgresql.Driver");
            } else {
            	errorBuffer.insert(0, getBundleString("JdbcRegisterDriverFailure") + "  sun.jdbc.odbc.JdbcOdbcDriver");
	        }
        	returnStatus = 8;
        }
        return returnStatus;
    }
    
    /**
     * Doubles the double quotes of a value placed inside a double-quoted identifier
     * @param name
     * @return the escaped value
     */
    private static String escapeIdentifier(String name) {
        // null is returned unchanged. Only the inner text is escaped and callers add the
        // surrounding quotes, for example my"ts becomes my""ts inside "my""ts".
        return (name == null) ? null : name.replace(DOUBLE_QUOTE, DOUBLE_QUOTE + DOUBLE_QUOTE);
    }

    /**
     * Doubles the single quotes of a value placed inside a string literal
     * @param value
     * @return the escaped value
     */
    private static String escapeLiteral(String value) {
        // Example: O'Brien becomes O''Brien, and the caller supplies the surrounding single
        // quotes.
        return (value == null) ? null : value.replace(SINGLE_QUOTE, SINGLE_QUOTE + SINGLE_QUOTE);
    }

    /**
     * Checks that a value consists of decimal digits only
     * @param value
     * @return true when the value is an unsigned integer
     */
    private static boolean isUnsignedInteger(String value) {
        // null, empty and blank values are rejected. The value is trimmed before checking, so " 42
        // " passes, while "+1", "1.5" and "1e3" fail because only ASCII 0-9 are allowed; there is
        // no length limit.
        if (value == null || value.trim().length() == 0) {
            return false;
        }
        String trimmed = value.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * A method to close a prepared statement
     * @param preparedStatement
     */
    private final void closePreparedStatement(PreparedStatement preparedStatement) {
        // Close errors are swallowed so a cleanup sequence keeps going through the remaining
        // statements.
        try {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        } catch (SQLException sqle) {
            // ignored
        }
    }

    /**
     * A method to execute a prepared statement
     * @param preparedStatement
     * @param errorBuffer
     * @return status success or failure
     */
    private final int executePreparedStatement(PreparedStatement preparedStatement,
                                               StringBuffer errorBuffer) {
        // The statement must not be null, and the update count is discarded. Any SQLException is
        // formatted into errorBuffer and gives 8.
        int returnStatus = success;
        try {
            preparedStatement.executeUpdate();
        } catch (SQLException sqle) {
            this.processSQLException(sqle, errorBuffer);
            returnStatus = 8;
        }

        return returnStatus;
    }

    /**
     * A method to execute a create tablespace statement
     * @param tablespaceCreateStatement
     * @param tablespaceType
     * @param errorBuffer
     * @return status success or failure
     */
    private final int executeCreateTablespaceStatement(PreparedStatement tablespaceCreateStatement,
														String tablespaceType,
    													StringBuffer errorBuffer) {

        // Code 1543 produces a fixed "already exists" message, while other errors get the full
        // SQLException details; both give 8.
        int returnStatus = success;
        int records = 0;

        try {
            records = tablespaceCreateStatement.executeUpdate();
        } catch (SQLException sqle) {
             if (sqle.getErrorCode() == ORACLE_TABLESPACE_PRE_EXISTING) {
                 errorBuffer.insert(0, "Oracle tablespace data already exists.");
                returnStatus = 8;
             } else {
                 this.processSQLException(sqle, errorBuffer);
                 returnStatus = 8;
             }
        }
        return returnStatus;
    }

    /**
     * A method to execute a create rollback segment statement
     * @param createPreparedStatement
     * @param errorBuffer
     * @return status success or failure
     */
    private final int executeCreateRollbackSegmentStatement(PreparedStatement createPreparedStatement,
                                                            StringBuffer errorBuffer) {

        int returnStatus = success;

        try {
            createPreparedStatement.executeUpdate();
        } catch (SQLException sqle) {
             // Code 1535 (segment already exists) is accepted silently. Code 30019 is accepted too
             // and sets the static automaticUndoMode, which also affects every later Oracle run in
             // this JVM. Any other code gives 8.
             if (sqle.getErrorCode() != ORACLE_ROLLBACK_SEGMENT_PRE_EXISTING &&
            	 sqle.getErrorCode() != ORACLE_ROLLBACK_SEGMENT_ILLEGAL_IN_AUTO_UNDO_MODE) {
                 this.processSQLException(sqle, errorBuffer);
                 returnStatus = 8;
             } else {
            	 if (sqle.getErrorCode() == ORACLE_ROLLBACK_SEGMENT_ILLEGAL_IN_AUTO_UNDO_MODE) {
            		 this.automaticUndoMode = true;
            	 }
             }
        }
        return returnStatus;
    }

    /**
     * A method to execute an alter rollback segment statement
     * @param createPreparedStatement
     * @param errorBuffer
     * @return status success or failure
     */
    private final int executeAlterRollbackSegmentStatement(PreparedStatement createPreparedStatement,
                                                           StringBuffer errorBuffer) {

        int returnStatus = success;

        try {
            createPreparedStatement.executeUpdate();
        } catch (SQLException sqle) {
             // Code 1636 (segment already online) counts as success, so running the install again
             // passes this step.
             if (sqle.getErrorCode() != ORACLE_ROLLBACK_SEGMENT_ALREADY_ONLINE) {
                 this.processSQLException(sqle, errorBuffer);
                 returnStatus = 8;
             } else {
                returnStatus = success;
             }
        }
        return returnStatus;
    }

    /**
     * A method to retrieve the resource string from the Db install bundle file
     * @param stringName
     * @return the resource string, or an empty string when it is missing
     */
    public String getBundleString(String stringName) {
        // Loads the shared bundle on the first call only, then looks up the key for the JVM
        // default locale. A missing key returns "", so callers concatenate it without a null
        // check.
        String retrievedString = "";
        
        if (databaseMLB == null) {
            databaseMLB =  MultiLocaleBundle.getSharedBundle(TWG_DB_INSTALL_BUNDLE_NAME); 
        }
        try {
            retrievedString = this.databaseMLB.getString(Locale.getDefault(), stringName);
        } catch (MissingResourceException mre) {
            // a missing string stays empty
        }

        return retrievedString;
    }
    
    /**
     * Walks the chained exceptions through getNextException. For each one it appends the message
     * with CR LF and lone CR turned into LF, then a labelled SQL state line and a labelled error
     * code line. A chain of two exceptions gives two such blocks in chain order, and the whole
     * text is inserted at the front of errorBuffer.
     */
    public void processSQLException(SQLException sqle, StringBuffer errorBuffer) {
        String tempString = "";
        SQLException e;

        for (e = sqle; e != null; e = e.getNextException()) {
            tempString += TWGDbDisplayUtilities.convertCrLfToLfAndCrToLf(e.getMessage());

            tempString += '\n';

            tempString += getBundleString("SqlState");
            tempString += ' ';
            tempString += e.getSQLState();
            tempString += '\n';

            tempString += getBundleString("SqlErrorCode");
            tempString += ' ';
            tempString += e.getErrorCode();
            tempString += '\n';

            // The connect-failure hint is added only when the SQL state is null and either the
            // error code is 0 or the vendor is Oracle with code 17002. Exceptions that carry a SQL
            // state never get the hint.
            if (e.getSQLState() == null) {
            	// no SQL state: report an undetermined connect failure
            	if(e.getErrorCode()==0){
            	tempString += "\n\n" + getBundleString("UnDeterminedConnectFailure");            	
                } else if (this.currentDbmsVendor == 4 && e.getErrorCode() == ORACLE_UNDETERMINED_CONNECT_FAILURE) {
                	tempString += "\n\n" + getBundleString("UnDeterminedConnectFailure");            	
                }
            }
        }

        errorBuffer.insert(0, tempString);

    }
    
    /**
     * Resets the per-instance PostgreSQL connection reference without closing any connection.
     */
    private final void clearConnection() {
    	postgreJdbcConnection = null;
    }
    
    /**
     * Also overwrites the static vendor code, so every existing instance follows the vendor of the
     * most recently constructed one.
     */
    public RdmDbInstallDatabase(int theCurrentDbmsVendor) {
        clearConnection();
        currentDbmsVendor = theCurrentDbmsVendor;
    }



}
