/*
 * Holds the configurator's shared string constants and two enums, and has no behavior of its own.
 * The values fall into groups: the keys under the DataManager heading, file and folder names for
 * the Jazz and WebSphere layouts, dotted property keys, console flags, and script names for the
 * automated WAS setup. These are compile-time constants, so a changed value reaches other classes
 * only when those classes are recompiled.
 */
package com.ibm.rdm.app.config.ui.util;

/**
 * J2EE app configurator names manager<br>
 * Contains all the constant names/paths used across the application
 * 
 */
public class NamesUtils {
	
	/**
	 * Supported RRC DDBB Server Types
	 *
	 */
	public enum DBTypes{DB2,ORACLE};
	
	/**
	 * Supported RRC App Server Types
	 *
	 */
	public enum ServerTypes{TOMCAT, WAS};
	
	/**
	 * DB Types keys
	 */
	public static final String DB_TYPE_DB2 = "DB2";
	/**
	 * Both type strings equal the DBTypes constant names, so DBTypes.valueOf(DB_TYPE_ORACLE)
	 * yields ORACLE. Renaming one side without the other breaks that match.
	 */
	public static final String DB_TYPE_ORACLE = "ORACLE";
	
	/**
	 * DataManager keys
	 */
	public static final String PARAMS_FILE_LOCATION_NAME = "PARAMS_FILE_PATH"; 
	/**
	 * The key values carry JRS_ and RRC_ prefixes that the field names lack, so stored entries are
	 * found by the value shown, not by the field name.
	 */
	public static final String SERVER_TYPE_NAME = "JRS_SERVER_TYPE";
	public static final String DB_TYPE_NAME = "RRC_DB_TYPE";
	
	/**
	 * File names/paths
	 */
	public static final String LOG_FILE_NAME = "rrc_config.log";
	/**
	 * These two are group names, not file names, despite the heading above them.
	 */
	public static final String DB2_DEFAULT_USERS_GROUP = "DB2USERS";
	public static final String WIN_ADMINS_GROUP = "Administrators";
	
	/**
	 * The Jazz scripts come in a Windows and a Unix pair. The Windows names end in .bat and the
	 * Unix names have no extension, so one name from each pair applies on a given platform.
	 */
	public static final String JAZZ_STARTUP_FILE_NAME_WIN = "server.startup.bat";
	public static final String JAZZ_STARTUP_FILE_NAME_UNIX = "server.startup";
	public static final String JAZZ_SHUTDOWN_FILE_NAME_WIN = "server.shutdown.bat";
	public static final String JAZZ_SHUTDOWN_FILE_NAME_UNIX = "server.shutdown";
	public static final String JAZZ_SERVER_SUBDIR_NAME = "server";
	public static final String JAZZ_RRC_SERVER_SUBDIR_NAME = "rrc-server-engine";
	public static final String JAZZ_TOMCAT_SUBDIR_NAME = "tomcat";
	public static final String JAZZ_WEBAPPS_SUBDIR_NAME = "webapps";
	public static final String JAZZ_WEBAPP_FILE_NAME = "jazz.war";
	public static final String JAZZ_RRC_WEBAPP_FILE_NAME = "rrcserver.war";
	public static final String JAZZ_DOCTYPES_SUBDIR_NAME = "doctypes";
	public static final String JAZZ_INDICES_SUBDIR_NAME = "indices";
	public static final String JAZZ_SERVER_PROPS_FILE_NAME = "teamserver.properties";
	/**
	 * From here down, the values are dotted property keys, not the settings themselves. The
	 * password constants hold only a key name.
	 */
	public static final String JAZZ_RDFSTORE_IDENTITY_ASSERTION = "com.ibm.team.repository.ws.allow.identity.assertion";
	public static final String JAZZ_RDFSTORE_PROVIDER_CLASSNAME = "com.ibm.team.jrs.rdfstore.provider.className";
	public static final String JAZZ_RDFSTORE_DRIVER_CLASSNAME = "com.ibm.team.jrs.rdfstore.jdbc.driverClassName";
	public static final String JAZZ_RDFSTORE_DB_URL = "com.ibm.team.jrs.rdfstore.jdbc.url";
	public static final String JAZZ_RDFSTORE_DB_USER = "com.ibm.team.jrs.rdfstore.jdbc.user";
	public static final String JAZZ_RDFSTORE_DB_PASSWORD = "com.ibm.team.jrs.rdfstore.jdbc.password";
	public static final String JAZZ_REPOSITORY_DB_VENDOR = "com.ibm.team.repository.db.vendor";
	public static final String JAZZ_REPOSITORY_DB_JDBC_LOCATION = "com.ibm.team.repository.db.jdbc.location";
	public static final String JAZZ_REPOSITORY_DB_PASSWORD = "com.ibm.team.repository.db.jdbc.password";
	/**
	 * Despite the name, the value is the property key for the DB2 content tablespace page count,
	 * not a size.
	 */
	public static final String JAZZ_CONTENTS_TABLESPACE_DEFAULT_SIZE = "com.ibm.team.repository.db.db2.content.tablespace.numpages";
	
	/**
	 * Console parameters
	 */
	public static final String PARAM_USE_PARAMS_FILE = "-useParamsFile=";
	/**
	 * Unlike -useParamsFile=, whose trailing '=' means its value follows in the same argument,
	 * these two are bare flags that take no value.
	 */
	public static final String PARAM_SHOW_INDEX_INFO = "-showIndexInfo";
	public static final String PARAM_ENABLE_DEBUG = "-enableDebug";
	
	/**
	 * Websphere related
	 */
	public static final String WAS_BIN_SUBDIR_NAME = "bin";
	/**
	 * The WebSphere scripts use .bat on Windows and .sh on Unix, unlike the Jazz Unix names above,
	 * which have no extension.
	 */
	public static final String WAS_STARTUP_FILE_NAME_WIN = "startServer.bat";
	public static final String WAS_STARTUP_FILE_NAME_UNIX = "startServer.sh";
	public static final String WAS_STOP_FILE_NAME_WIN = "stopServer.bat";
	public static final String WAS_STOP_FILE_NAME_UNIX = "stopServer.sh";
	/**
	 * The value is the same text as the constant name.
	 */
	public static final String WAS_EXTENDED_SECURITY = "WAS_EXTENDED_SECURITY";
	
	/**
	 * Jazz provisioning server related
	 */
	public static final String JAZZ_PROFILES_SUBDIR_NAME = "provision_profiles";
	public static final String JAZZ_UPDATE_SITE_SUBDIR_NAME = "update-site";
	public static final String JAZZ_PROFILE_FILE_NAME = "profile.ini";
	public static final String JAZZ_PROFILER_PROFILE_FILE_NAME = "profiler-profile.ini";
	/**
	 * All three URL constants hold the same "url" key. They are separate fields, so the key for
	 * one profile file can change without affecting the others.
	 */
	public static final String JAZZ_PROFILE_URL_PROP = "url";
	public static final String JAZZ_PROFILER_URL_PROP = "url";
	
	public static final String JAZZ_LIC_PROFILE_FILE_NAME = "license-profile.ini";
	public static final String JAZZ_LIC_UPDATE_SITE_SUBDIR_NAME = "license-update-site";
	public static final String JAZZ_PROFILER_UPDATE_SITE_SUBDIR_NAME = "profiler-update-site";
	public static final String JAZZ_LIC_PROFILE_URL_PROP = "url";
	
	/**
	 * Automated WAS Configurator
	 */
	public static final String WAS_AUTO_CONFIG = "WAS_AUTO_CONFIG";
	/**
	 * This is the text "true", not a boolean, so any check against it is a string comparison and
	 * is case-sensitive with equals.
	 */
	public static final String WAS_AUTO_CONFIG_ENABLED = "true";
	public static final String WAS_WSADMIN_WIN_FILE_NAME = "wsadmin.bat";
	public static final String WAS_WSADMIN_LINUX_FILE_NAME = "wsadmin.sh";
	/**
	 * These are script file names with the .jacl extension, grouped next to the wsadmin launcher
	 * names.
	 */
	public static final String WAS_DISABLE_JAVA2_SCRIPT_NAME = "no_java2.jacl";
	public static final String WAS_SET_JVM_PROPS_SCRIPT_NAME = "jvm_props.jacl";
	public static final String WAS_DEPLOY_JRS_SCRIPT_NAME = "deployjrs.jacl";
	public static final String WAS_DEPLOY_RRC_SCRIPT_NAME = "deployrrc.jacl";
	public static final String WAS_UNINSTALL_SCRIPT_NAME = "uninstall.jacl";
	
	/**
	 * RRC props for JRS Server registration
	 */
	public static final String RRC_SERVER_JRS_URL_PROP = "com.ibm.rrc.app.server.url";
	/**
	 * The password entry is a property key name, not a password.
	 */
	public static final String RRC_SERVER_JRS_USER_PROP = "com.ibm.rrc.app.server.functionalUser";
	public static final String RRC_SERVER_JRS_PSWD_PROP = "com.ibm.rrc.app.server.functionalPassword";
	
	/**
	 * Names of db2 properties in db
	 */
	public static final String DB2_DB_APPLHEAPSZ_PARAM = "APPLHEAPSZ";
	
	/**
	 * rdf/lucene
	 */
	public static final String JAZZ_LUCENE_FILES_PROP = "com.ibm.team.jrs.lucene.directory";
	/**
	 * A bare folder name with no separators, separate from the property key on the line above.
	 */
	public static final String JAZZ_LUCENE_FILES_FOLDER_NAME = "lucene";
}
