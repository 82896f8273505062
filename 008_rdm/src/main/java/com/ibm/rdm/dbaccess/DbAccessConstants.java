/*
 * Holds the shared constants of the database-access code: property file and key names with JDBC
 * driver and URL values, request-type and status codes kept in separate numeric ranges, markers
 * for a table dump, and getAccessStatus, which turns a status code back into its constant name.
 * Everything is static, and the private constructor keeps the class from being instantiated.
 */
package com.ibm.rdm.dbaccess;

import com.ibm.rdm.template.base.RDMIpcConstants;

/**
 * This class contains all of the constants used by the DbAccess class.
 * 
 */
public class DbAccessConstants implements RDMIpcConstants {
	
    public static final String RDM_DBACCESS_DIRECTORY_NAME = "RDM";
    
    public static final String RDM_DBACCESS_PROPERTYFILE = "RDMDbAccess.properties";

    /*
     * jdbc driver definitions
     */
    public static final String JDBC_DRIVER_KEY = "rdm.database.jdbc.driver";
    public static final String JDBC_DRIVER_VALUE_JDBC_ODBC_SUN = "sun.jdbc.odbc.JdbcOdbcDriver";
    public static final String JDBC_DRIVER_VALUE_MSSQL="com.microsoft.jdbc.sqlserver.SQLServerDriver";
    public static final String JDBC_DRIVER_VALUE_POSTGRES = "org.postgresql.Driver";
    public static final String JDBC_DRIVER_VALUE_ORACLE = "oracle.jdbc.driver.OracleDriver"; 

    /**
     * The URL values end in a separator and carry no host or data source, so they are prefixes for
     * the value stored under JDBC_URL_KEY rather than full addresses.
     */
    public static final String JDBC_URL_KEY = "rdm.database.jdbc.url";
    public static final String JDBC_URL_VALUE_JDBC_ODBC = "jdbc:odbc:";
    public static final String JDBC_URL_VALUE_MSSQL="jdbc:microsoft:sqlserver://";
    public static final String JDBC_URL_VALUE_POSTGRES = "jdbc:postgresql:";
    public static final String JDBC_URL_VALUE_ORACLE = "jdbc:oracle:thin:@"; 

    public static final String JDBC_USER_KEY = "rdm.database.jdbc.user";
    public static final String JDBC_PASSWORD_KEY = "rdm.database.jdbc.password";

    // ISTC driver service node name
    public static final String DBA_DRIVER_SERVICE_NODE_NAME = "RDMDbAccessTestDriver";

    // task ID
    public static final String TASK_ID = "ibm|rdm|dbaccess";
    public static final String EXTENSION_PROPERTY_FILE = "com/ibm/rdm/dbaccess/DbAccess.properties";
    
    // Tracing
    public static final long LogComponent = 0x100000000L;	// debug component
    public static final String ResourceFile = "com.ibm.rdm.dbaccess.DbAccessResources";

    // TEMPLATE ISTC class constants 
    public static final String WILDCARD = "*";

    /**
     * Request types run from 0x3001 to 0x3007, and the private base is not itself a type; because
     * types and statuses sit under different bases, getAccessStatus returns null for any type
     * code.
     */
    private static final int DB_ACCESS_TYPE_BASE = 0x3000;
    public static final int DB_ACCESS_TYPE_INIT = DB_ACCESS_TYPE_BASE+1;
    public static final int DB_ACCESS_TYPE_UPDATE = DB_ACCESS_TYPE_BASE+2;
    public static final int DB_ACCESS_TYPE_QUERY = DB_ACCESS_TYPE_BASE+3;
    public static final int DB_ACCESS_TYPE_CREATE_TABLE = DB_ACCESS_TYPE_BASE+4;
    public static final int DB_ACCESS_TYPE_DROP_TABLE = DB_ACCESS_TYPE_BASE+5;
    public static final int DB_ACCESS_TYPE_BATCH_UPDATE = DB_ACCESS_TYPE_BASE+6;
    public static final int DB_ACCESS_TYPE_TABLE_VERIFICATION = DB_ACCESS_TYPE_BASE+7;
    
    /**
     * Statuses run from 0x4001 to 0x4004 and must stay in the same order as dbAccessStatus,
     * because getAccessStatus finds a name by its offset from this base.
     */
    private static final int DB_ACCESS_STATUS_BASE = 0x4000;
    public static final int DB_ACCESS_STATUS_SUCCESS = DB_ACCESS_STATUS_BASE+1;
    public static final int DB_ACCESS_STATUS_FAIL = DB_ACCESS_STATUS_BASE+2;
    public static final int DB_ACCESS_STATUS_FAIL_WRONG_INPUT = DB_ACCESS_STATUS_BASE+3;
    public static final int DB_ACCESS_STATUS_HARNESS_FAIL = DB_ACCESS_STATUS_BASE+4;
    
    public static final int DB_ACCESS_INIT_VALUE = -1;
    public static final int DB_ACCESS_UPDATE_RESULT_INIT = -1;
    
    private static final String dbAccessStatus[] = {
    	"DB_ACCESS_STATUS_SUCCESS",
    	"DB_ACCESS_STATUS_FAIL",
    	"DB_ACCESS_STATUS_FAIL_WRONG_INPUT",
    	"DB_ACCESS_STATUS_HARNESS_FAIL"};
    
    /**
     * Concatenation yields the root tags <RDMTableDump> and </RDMTableDump>.
     */
    public static final String ROOT_BEGIN_TAG = "<" + "RDMTableDump" + ">";
    public static final String ROOT_CLOSE_TAG = "<" + "/RDMTableDump" + ">";
    public static final String NOT_FOUND_STRING = "TABLE_NOT_FOUND";
    
    public static final String ERROR_MISSING_QNAME = "objectFullyQualifiedClassName is missing in .DbAccessRequestBean object";
    
    public static String getAccessStatus(int status){
    	String accessStatus = null;
    	// The offset must lie in 1 to the array length: 0x4003 gives offset 3 and index 2, the
    	// wrong-input name, while 0x4000, 0x4005 or a type code such as 0x3001 leave the result
    	// null.
    	if (status-DB_ACCESS_STATUS_BASE>0 && 
    			status-DB_ACCESS_STATUS_BASE<=dbAccessStatus.length)
    		accessStatus = dbAccessStatus[status-DB_ACCESS_STATUS_BASE-1];
    	return accessStatus;
    }
    
    // end of class constants
    
    private DbAccessConstants(){
    }
 
}
