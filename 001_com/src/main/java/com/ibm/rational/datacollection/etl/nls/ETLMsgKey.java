/*
 * Defines the message keys as public static String fields, each initialised to a literal that
 * repeats its own identifier exactly. Comment banners split them into informational keys, grouped
 * by area, and error keys, grouped the same way. The class holds no methods and no instance state,
 * so nothing has to be called or set up before a key is read. Because the key text equals the
 * field name, a key seen as text can be traced to its field by a plain search.
 */
package com.ibm.rational.datacollection.etl.nls;

/**
 * All the keys of messages
 * 
 * 
 */
public class ETLMsgKey {

	/**
	 * The ENTER and EXIT keys form a pair with matching text, and the two values differ only in
	 * their last word. The value and the field name are written out separately, so a new key must
	 * repeat the identifier in both places, or searching by name would stop matching.
	 */
	public final static String					AUTHENTICATION_INFO_REQUEST_ENTER	= "AUTHENTICATION_INFO_REQUEST_ENTER";
	public final static String					AUTHENTICATION_INFO_REQUEST_EXIT	= "AUTHENTICATION_INFO_REQUEST_EXIT";
	// --ScheduleTaskTime--------------------------------------------------------------------------------
	public final static String					SCHEDULE_INFO_MAPGROUP_BEGIN		= "SCHEDULE_INFO_MAPGROUP_BEGIN";
	/**
	 * The three MAPGROUP_END keys share a prefix and differ only in the suffix SUCCESS, STATUS or,
	 * under the error banner further down, FAILED. A lookup that builds the key text by joining
	 * strings must spell each part exactly as written here.
	 */
	public final static String					SCHEDULE_INFO_MAPGROUP_END_SUCCESS	= "SCHEDULE_INFO_MAPGROUP_END_SUCCESS";
	public final static String					SCHEDULE_INFO_MAPGROUP_END_STATUS	= "SCHEDULE_INFO_MAPGROUP_END_STATUS";
	public final static String					SCHEDULE_INFO_MAPGROUP_ETL_SUBMITTED	= "SCHEDULE_INFO_MAPGROUP_ETL_SUBMITTED";
	public final static String					SCHEDULE_INFO_MAPGROUP_SQLETL_SUBMITTED	= "SCHEDULE_INFO_MAPGROUP_SQLETL_SUBMITTED";

	// --ETLTaskTime--------------------------------------------------------------------------------
	public final static String					ETL_INFO_TASK_BEGIN				= "ETL_INFO_TASK_BEGIN";
	/**
	 * The ETL_INFO_TASK keys are a separate set from the ETL_ERROR_* keys below, although both
	 * begin with the ETL prefix. The INFO or ERROR part of the text is what keeps a key in its
	 * group.
	 */
	public final static String					ETL_INFO_TASK_END				= "ETL_INFO_TASK_END";
	public final static String					ETL_INFO_UPDATE_MODIFIEDSINCE			= "ETL_INFO_UPDATE_MODIFIEDSINCE";
	public final static String					ETL_INFO_TASK_STATUS				= "ETL_INFO_TASK_STATUS";
	public final static String					ETL_INFO_SQLTASK_SET_PARAMETERS			= "ETL_INFO_SQLTASK_SET_PARAMETERS";

	// --Statistics per task--------------------------------------------------------------------------------
	public final static String					ETLEXECUTIONUTIL_INFO_INSERTED_1000	= "ETLEXECUTIONUTIL_INFO_INSERTED_1000";
	/**
	 * Each value here is a literal in a static final String field, so Java treats it as a
	 * compile-time constant. Code in other classes that reads the field gets the text copied in
	 * when it compiles, so changing a value here takes effect there only after that code is
	 * compiled again.
	 */
	public final static String					ETLEXECUTIONUTIL_INFO_UPDATED_1000		= "ETLEXECUTIONUTIL_INFO_UPDATED_1000";
	public final static String					ETLEXECUTIONUTIL_INFO_INSERT_EXECUTEDBATCH	= "ETLEXECUTIONUTIL_INFO_INSERT_EXECUTEDBATCH";
	public final static String					ETLEXECUTIONUTIL_INFO_UPDATE_EXECUTEDBATCH	= "ETLEXECUTIONUTIL_INFO_UPDATE_EXECUTEDBATCH";
	/**
	 * The ETL_DATA_TITLE_* keys share one prefix and each names a single column or quantity, such
	 * as resource, thread, rows or cost time. Adding a title means adding one field, with its
	 * value equal to its name.
	 */
	public final static String					ETL_DATA_TITLE_RESOURCE				= "ETL_DATA_TITLE_RESOURCE";
	public final static String					ETL_DATA_TITLE_THREAD				= "ETL_DATA_TITLE_THREAD";
	public final static String					ETL_DATA_TITLE_TABLEMAPPING			= "ETL_DATA_TITLE_TABLEMAPPING";
	public final static String					ETL_DATA_TITLE_DBTABLE				= "ETL_DATA_TITLE_DBTABLE";
	public final static String					ETL_DATA_TITLE_INSERTROWS			= "ETL_DATA_TITLE_INSERTROWS";
	public final static String					ETL_DATA_TITLE_UPDATEROWS			= "ETL_DATA_TITLE_UPDATEROWS";
	public final static String					ETL_DATA_TITLE_TOTALEXECUTEDSQL			= "ETL_DATA_TITLE_TOTALEXECUTEDSQL";
	public final static String					ETL_DATA_TITLE_SQLCOSTTIME			= "ETL_DATA_TITLE_SQLCOSTTIME";
	public final static String					ETL_DATA_TITLE_TRANSFORMFILTER_COSTTIME		= "ETL_DATA_TITLE_TRANSFORMFILTER_COSTTIME";
	public final static String					ETL_DATA_TITLE_TRANSFORM_COSTTIME		= "ETL_DATA_TITLE_TRANSFORM_COSTTIME";
	public final static String					ETL_DATA_TITLE_TRANSFORMLOCK_COSTTIME		= "ETL_DATA_TITLE_TRANSFORMLOCK_COSTTIME";
	public final static String					ETL_DATA_TITLE_TRANSFORMCHECKDK_COSTTIME	= "ETL_DATA_TITLE_TRANSFORMCHECKDK_COSTTIME";

	/**
	 * These five are declared public static without final, unlike every other key in the class.
	 * Their text is therefore read from the field each time it is used rather than copied in at
	 * compile time, and any assignment to one of them changes it for every reader.
	 */
	public static String						ETL_DATA_TITLE_TRANSFORMLOOKUPQUERY_COSTTIME		= "ETL_DATA_TITLE_TRANSFORMLOOKUPQUERY_COSTTIME";
	public static String						ETL_DATA_TITLE_TRANSFORMLOOKUPLOCK_COSTTIME		= "ETL_DATA_TITLE_TRANSFORMLOOKUPLOCK_COSTTIME";
	public static String						ETL_DATA_TITLE_TRANSFORMPLACEHOLDERINSERT_COSTTIME	= "ETL_DATA_TITLE_TRANSFORMPLACEHOLDERINSERT_COSTTIME";
	public static String						ETL_DATA_TITLE_QUERY_CACHE_HIT						= "ETL_DATA_TITLE_QUERY_CACHE_HIT";
	public static String						ETL_DATA_TITLE_QUERY_CACHE_MISS						= "ETL_DATA_TITLE_QUERY_CACHE_MISS";

	// --Fetcher Task Time--------------------------------------------------------------------------------
	public final static String					FETCHER_INFO_BEGIN				= "FETCHER_INFO_BEGIN";
	/**
	 * The BEGIN and END keys pair up in the same way as the ENTER and EXIT keys further up.
	 * RETRIEVED_RESOURCES_NUMBER is the third key in this group and has no partner.
	 */
	public final static String					FETCHER_INFO_END				= "FETCHER_INFO_END";
	public final static String					FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER			= "FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER";

	// --JDBCConnection--------------------------------------------------------------------------------
	public final static String					CONNECTIONPOOL_INFO_JDBC_CONNECTION_CREATED	= "CONNECTIONPOOL_INFO_JDBC_CONNECTION_CREATED";

	// --Consumer Task Time--------------------------------------------------------------------------------
	public final static String					CONSUMER_INFO_PROCESS_BEGIN			= "CONSUMER_INFO_PROCESS_BEGIN";
	/**
	 * The consumer keys run in the order BEGIN, INITIALIZE_FINISH and END. Only their names show
	 * this order; nothing in the class enforces it.
	 */
	public final static String					CONSUMER_INFO_INITIALIZE_FINISH			= "CONSUMER_INFO_INITIALIZE_FINISH";
	public final static String					CONSUMER_INFO_PROCESS_END			= "CONSUMER_INFO_PROCESS_END";

	// --DCCThreadPoolExecutor--------------------------------------------------------------------------------
	public final static String					DCCThreadPoolExecutor_INFO_SHUTDOWN		= "DCCThreadPoolExecutor_INFO_SHUTDOWN";

	// --General method--------------------------------------------------------------------------------
	public final static String					METHODS_ILLEGAL_PARAMETERS			= "METHODS_ILLEGAL_PARAMETERS";

	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// Errors
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// --DCCThreadPoolExecutor--------------------------------------------------------------------------------
	public final static String					DCCThreadPoolExecutor_ERROR_CAN_NOT_SHUTDOWN	= "DCCThreadPoolExecutor_ERROR_CAN_NOT_SHUTDOWN";

	// --AuthenticationUtil--------------------------------------------------------------------------------
	public final static String					AUTHENTICATION_ERROR_CAN_NOT_GETCONETNT		= "AUTHENTICATION_ERROR_CAN_NOT_GETCONETNT";
	/**
	 * Everything from the Errors banner onward is an error key, and each one still keeps the rule
	 * that its value equals its identifier. In this group the AUTHENTICATION_ERROR prefix is
	 * shared by every key, and the words after it tell the keys apart.
	 */
	public final static String					AUTHENTICATION_ERROR_CONFIGURE_SSL		= "AUTHENTICATION_ERROR_CONFIGURE_SSL";
	public final static String					AUTHENTICATION_ERROR_CAN_NOT_REDIRECT		= "AUTHENTICATION_ERROR_CAN_NOT_REDIRECT";
	public final static String					AUTHENTICATION_ERROR_CLOSE_CONNECTION		= "AUTHENTICATION_ERROR_CLOSE_CONNECTION";
	public final static String					AUTHENTICATION_ERROR_RESPONSE_NOTNULL		= "AUTHENTICATION_ERROR_RESPONSE_NOTNULL";
	public final static String					AUTHENTICATION_ERROR_FORM_POST_AUTH		= "AUTHENTICATION_ERROR_FORM_POST_AUTH";
	public final static String					AUTHENTICATION_ERROR_FORM_AUTHMSG		= "AUTHENTICATION_ERROR_FORM_AUTHMSG";
	public final static String					AUTHENTICATION_ERROR_USER_PASS			= "AUTHENTICATION_ERROR_USER_PASS";
	public final static String					AUTHENTICATION_ERROR_CONSUMER_KEY_SECRET	= "AUTHENTICATION_ERROR_CONSUMER_KEY_SECRET";
	/**
	 * The OAUTH_NOT_GET keys differ only in the URL kind at the end: OAUTH, IDENTITY, SECURITY,
	 * FINAL or ORIGINAL. A key for a new URL kind would follow the same pattern.
	 */
	public final static String					AUTHENTICATION_ERROR_CAN_NOT_REACH_TARGET_SERVER	= "AUTHENTICATION_ERROR_CAN_NOT_REACH_TARGET_SERVER";
	public final static String					AUTHENTICATION_ERROR_OTHER_ISSUE		= "AUTHENTICATION_ERROR_OTHER_ISSUE";
	public final static String					AUTHENTICATION_ERROR_OAUTH_NOT_GET_OAUTH_URL	= "AUTHENTICATION_ERROR_OAUTH_NOT_GET_OAUTH_URL";
	public final static String					AUTHENTICATION_ERROR_OAUTH_NOT_GET_IDENTITY_URL	= "AUTHENTICATION_ERROR_OAUTH_NOT_GET_IDENTITY_URL";
	public final static String					AUTHENTICATION_ERROR_OAUTH_NOT_GET_SECURITY_URL	= "AUTHENTICATION_ERROR_OAUTH_NOT_GET_SECURITY_URL";
	public final static String					AUTHENTICATION_ERROR_OAUTH_NOT_GET_FINAL_URL	= "AUTHENTICATION_ERROR_OAUTH_NOT_GET_FINAL_URL";
	public final static String					AUTHENTICATION_ERROR_OAUTH_NOT_GET_ORIGINAL_URL	= "AUTHENTICATION_ERROR_OAUTH_NOT_GET_ORIGINAL_URL";
	public final static String					AUTHENTICATION_ERROR_JFS_ADD_AUTHHEADER		= "AUTHENTICATION_ERROR_JFS_ADD_AUTHHEADER";
	public final static String					AUTHENTICATION_ERROR_SSL_NOT_SUPPORT		= "AUTHENTICATION_ERROR_SSL_NOT_SUPPORT";
	public final static String					AUTHENTICATION_ERROR_RESPONSE_TOO_LARGE		= "AUTHENTICATION_ERROR_RESPONSE_TOO_LARGE";
	public final static String					AUTHENTICATION_ERROR_RESPONSE_STATUS		= "AUTHENTICATION_ERROR_RESPONSE_STATUS";
	public final static String					AUTHENTICATION_ERROR_GENERAL			= "AUTHENTICATION_ERROR_GENERAL";

	// --ScheduleTask--------------------------------------------------------------------------------
	public final static String					SCHEDULE_ERROR_MAPGROUP_END_FAILED		= "SCHEDULE_ERROR_MAPGROUP_END_FAILED";
	/**
	 * The ScheduleTask error keys share the SCHEDULE_ERROR prefix with the schedule info keys near
	 * the top. Both sets appear under banners that carry the ScheduleTask name.
	 */
	public final static String					SCHEDULE_ERROR_EMPTY_MAPGROUP			= "SCHEDULE_ERROR_EMPTY_MAPGROUP";
	public final static String					SCHEDULE_ERROR_CAN_NOT_FIND_MAPGROUP		= "SCHEDULE_ERROR_CAN_NOT_FIND_MAPGROUP";
	public final static String					SCHEDULE_ERROR_FAILED_WITH_EXCEPTION		= "SCHEDULE_ERROR_FAILED_WITH_EXCEPTION";

	// --ETLTask--------------------------------------------------------------------------------
	public final static String					ETL_ERROR_ILLEGAL_PARAMETERS			= "ETL_ERROR_ILLEGAL_PARAMETERS";
	/**
	 * The ETL_ERROR keys cover parameters, the fetcher, the consumer, failed resources, status and
	 * SQL tasks. ETL_SUBTASK_ERROR keys use their own prefix, so matching on the ETL_ERROR prefix
	 * alone does not pick them up.
	 */
	public final static String					ETL_ERROR_FETCHER_FAILED			= "ETL_ERROR_FETCHER_FAILED";
	public final static String					ETL_ERROR_CONSUMER_FAILED			= "ETL_ERROR_CONSUMER_FAILED";
	public final static String					ETL_ERROR_FAILED_RESOURCES			= "ETL_ERROR_FAILED_RESOURCES";
	public final static String					ETL_ERROR_FAILED_UPDATE_MODIFIEDSINCE		= "ETL_ERROR_FAILED_UPDATE_MODIFIEDSINCE";
	public final static String					ETL_ERROR_TASK_STATUS				= "ETL_ERROR_TASK_STATUS";
	public final static String					ETL_ERROR_SQLTASK_FAILED			= "ETL_ERROR_SQLTASK_FAILED";
	public final static String					ETL_ERROR_SQLTASK_SQLEXECUTION_FAILED		= "ETL_ERROR_SQLTASK_SQLEXECUTION_FAILED";
	/**
	 * The two SUBTASK keys differ only in the trailing RESOURCE word. Code that matches on a key
	 * prefix would find both of them.
	 */
	public final static String					ETL_SUBTASK_ERROR_FAILED			= "ETL_SUBTASK_ERROR_FAILED";
	public final static String					ETL_SUBTASK_ERROR_FAILED_RESOURCE		= "ETL_SUBTASK_ERROR_FAILED_RESOURCE";

	// --SAXHandler--------------------------------------------------------------------------------
	public final static String					SAXHANDLER_ERROR_OFFER_TIMEOUT			= "SAXHANDLER_ERROR_OFFER_TIMEOUT";

	// --XMLUtil--------------------------------------------------------------------------------
	public final static String					XML_UTIL_ERROR_RELATED_JTS_NONEXISTANT		= "XML_UTIL_ERROR_RELATED_JTS_NONEXISTANT";

	// --Fetcher--------------------------------------------------------------------------------
	public final static String					FETCHER_ERROR_INPUTSTREAM_NOT_NULL		= "FETCHER_ERROR_INPUTSTREAM_NOT_NULL";
	/**
	 * The Fetcher error keys sit under their own banner, apart from the DBFetcher keys below,
	 * although FETCHER appears in both groups' key text. The banner groups below each use one
	 * prefix of their own, such as DBFETCHER, CONNECTIONPOOL or JDBC_UTIL.
	 */
	public final static String					FETCHER_ERROR_LOCATION_NOT_NULL			= "FETCHER_ERROR_LOCATION_NOT_NULL";
	public final static String					FETCHER_ERROR_INVALID_STATUS			= "FETCHER_ERROR_INVALID_STATUS";
	public final static String					FETCHER_ERROR_TIMEOUT				= "FETCHER_ERROR_TIMEOUT";
	public final static String					FETCHER_ERROR_INCOMPLETE_DATA			= "FETCHER_ERROR_INCOMPLETE_DATA";

	// --DBFetcher--------------------------------------------------------------------------------
	public final static String					DBFETCHER_ERROR_ONLY_SUPPORT_DBRG		= "DBFETCHER_ERROR_ONLY_SUPPORT_DBRG";
	/**
	 * Every RESOURCE_* key in this group is one of the DBFETCHER error keys. The rest of each name
	 * tells which step it is about: null, no columns, prepare, execute or getString.
	 */
	public final static String					DBFETCHER_ERROR_RESOURCE_STATEMENT_ISNULL	= "DBFETCHER_ERROR_RESOURCE_STATEMENT_ISNULL";
	public final static String					DBFETCHER_ERROR_RESOURCE_STATEMENT_NOCOLUMNS	= "DBFETCHER_ERROR_RESOURCE_STATEMENT_NOCOLUMNS";
	public final static String					DBFETCHER_ERROR_RESOURCE_PREPARE_STATEMENT	= "DBFETCHER_ERROR_RESOURCE_PREPARE_STATEMENT";
	public final static String					DBFETCHER_ERROR_RESOURCE_EXECUTE_STATEMENT	= "DBFETCHER_ERROR_RESOURCE_EXECUTE_STATEMENT";
	public final static String					DBFETCHER_ERROR_RESOURCE_GETSTRING		= "DBFETCHER_ERROR_RESOURCE_GETSTRING";

	// --ConnectionPool--------------------------------------------------------------------------------
	public final static String					CONNECTIONPOOL_ERROR_CAN_NOT_CREATE		= "CONNECTIONPOOL_ERROR_CAN_NOT_CREATE";
	/**
	 * The pool error keys share the CONNECTIONPOOL prefix with the single informational pool key
	 * above, CONNECTIONPOOL_INFO_JDBC_CONNECTION_CREATED. The INFO and ERROR parts of the names
	 * keep the two apart.
	 */
	public final static String					CONNECTIONPOOL_ERROR_CAN_NOT_SET_AUTOCOMMIT	= "CONNECTIONPOOL_ERROR_CAN_NOT_SET_AUTOCOMMIT";
	public final static String					CONNECTIONPOOL_ERROR_CAN_NOT_CLOSE		= "CONNECTIONPOOL_ERROR_CAN_NOT_CLOSE";
	public final static String					CONNECTIONPOOL_ERROR_POOL_IS_FULL		= "CONNECTIONPOOL_ERROR_POOL_IS_FULL";
	public final static String					CONNECTIONPOOL_ERROR_CONNECTION_NONEXISTANT	= "CONNECTIONPOOL_ERROR_CONNECTION_NONEXISTANT";
	public final static String					CONNECTIONPOOL_ERROR_CONNECTION_URL_EMPTY	= "CONNECTIONPOOL_ERROR_CONNECTION_URL_EMPTY";

	// --JDBCUtil--------------------------------------------------------------------------------
	public final static String					JDBC_UTIL_ERROR_GET_METADATA			= "JDBC_UTIL_ERROR_GET_METADATA";
	/**
	 * The JDBC_UTIL_ERROR keys are listed under the JDBCUtil banner, and their order in the file
	 * has no effect on their values.
	 */
	public final static String					JDBC_UTIL_ERROR_COLUMN_NOT_EXIST		= "JDBC_UTIL_ERROR_COLUMN_NOT_EXIST";
	public final static String					JDBC_UTIL_ERROR_VALIDATE_METADATA		= "JDBC_UTIL_ERROR_VALIDATE_METADATA";
	public final static String					JDBC_UTIL_ERROR_EMPTY_MAPGROUP			= "JDBC_UTIL_ERROR_EMPTY_MAPGROUP";
	public final static String					JDBC_UTIL_ERROR_EXECUTE_STATEMENT		= "JDBC_UTIL_ERROR_EXECUTE_STATEMENT";
	public final static String					JDBC_UTIL_ERROR_CLOSE_STATEMENT			= "JDBC_UTIL_ERROR_CLOSE_STATEMENT";
	public final static String					JDBC_UTIL_ERROR_CLEAR_PARAMETERS		= "JDBC_UTIL_ERROR_CLEAR_PARAMETERS";
	public final static String					JDBC_UTIL_ERROR_NAN				= "JDBC_UTIL_ERROR_NAN";

	// --Consumer--------------------------------------------------------------------------------
	public final static String					CONSUMER_ERROR_PROCESS_RESOURCE		= "CONSUMER_ERROR_PROCESS_RESOURCE";
	/**
	 * The Consumer error keys are split into two runs by a blank line, and both runs use the
	 * CONSUMER_ERROR prefix. CONSUMER_ERROR_DELIVERYKEY_EXIST, just above the break, is the last
	 * key of the first run.
	 */
	public final static String					CONSUMER_ERROR_NO_TABLES			= "CONSUMER_ERROR_NO_TABLES";
	public final static String					CONSUMER_ERROR_GET_REAL_VALUE			= "CONSUMER_ERROR_GET_REAL_VALUE";
	public final static String					CONSUMER_ERROR_INSERT_STATEMENT			= "CONSUMER_ERROR_INSERT_STATEMENT";
	public final static String					CONSUMER_ERROR_UPDATE_STATEMENT			= "CONSUMER_ERROR_UPDATE_STATEMENT";
	public final static String					CONSUMER_ERROR_SET_PARAMETER			= "CONSUMER_ERROR_SET_PARAMETER";
	public final static String					CONSUMER_ERROR_EXECUTE_STATEMENT		= "CONSUMER_ERROR_EXECUTE_STATEMENT";
	public final static String					CONSUMER_ERROR_INSERT_PLACEHOLDER_STATEMENT	= "CONSUMER_ERROR_INSERT_PLACEHOLDER_STATEMENT";
	public final static String					CONSUMER_ERROR_DELIVERYKEY_EXIST		= "CONSUMER_ERROR_DELIVERYKEY_EXIST";

	/**
	 * The second run of consumer error keys carries on with the same prefix.
	 * GENERATE_INSERTSTMT_EMPTY and GENERATE_UPDATESTMT_EMPTY differ only in INSERT versus UPDATE.
	 */
	public final static String					CONSUMER_ERROR_SELECTEDCOLUMNS_EXIST		= "CONSUMER_ERROR_SELECTEDCOLUMNS_EXIST";
	public final static String					CONSUMER_ERROR_NULL_PREPAREDSTATEMENT		= "CONSUMER_ERROR_NULL_PREPAREDSTATEMENT";
	public final static String					CONSUMER_ERROR_EXECUTE_BATCH			= "CONSUMER_ERROR_EXECUTE_BATCH";
	public final static String					CONSUMER_ERROR_GENERATE_INSERTSTMT_EMPTY	= "CONSUMER_ERROR_GENERATE_INSERTSTMT_EMPTY";
	public final static String					CONSUMER_ERROR_GENERATE_UPDATESTMT_EMPTY	= "CONSUMER_ERROR_GENERATE_UPDATESTMT_EMPTY";

	// --ResourceGroupUtil--------------------------------------------------------------------------------
	public final static String					RESOURCEGROUP_UTIL_ERROR_BASERG_NULL	= "RESOURCEGROUP_UTIL_ERROR_BASERG_NULL";
	/**
	 * Most ResourceGroupUtil keys have ERROR in their text, but TEST_CONNECTION_FAILED and, on the
	 * last key, HTTP_CODE do not. A filter that looks for ERROR in the key would miss those two.
	 */
	public final static String					RESOURCEGROUP_UTIL_ERROR_UPDATEDBASERG_NULL	= "RESOURCEGROUP_UTIL_ERROR_UPDATEDBASERG_NULL";
	public final static String					RESOURCEGROUP_UTIL_ERROR_ADDEDRG_EXISTS		= "RESOURCEGROUP_UTIL_ERROR_ADDEDRG_EXISTS";
	public final static String					RESOURCEGROUP_UTIL_ERROR_UPDATEDRG_NOEXISTANT	= "RESOURCEGROUP_UTIL_ERROR_UPDATEDRG_NOEXISTANT";
	public final static String					RESOURCEGROUP_UTIL_TEST_CONNECTION_FAILED	= "RESOURCEGROUP_UTIL_TEST_CONNECTION_FAILED";
	public final static String					RESOURCEGROUP_UTIL_ERROR_DELETEDRG_NOEXISTANT	= "RESOURCEGROUP_UTIL_ERROR_DELETEDRG_NOEXISTANT";
	public final static String					RESOURCEGROUP_UTIL_ERROR_WRONG_DB_TYPE              = "RESOURCEGROUP_UTIL_ERROR_WRONG_DB_TYPE";
        /**
         * This is the last key and keeps the same rule as the rest: its value is the identifier's
         * own text, written out in full.
         */
        public final static String                                      RESOURCEGROUP_UTIL_HTTP_CODE                        = "RESOURCEGROUP_UTIL_HTTP_CODE";
}
