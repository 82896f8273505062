/*
 * Builds and runs temporary command scripts that check or change DB2 and Oracle databases. Each
 * operation writes a script through ScriptWriter and closes it, then runs it through Runner. The
 * DB2 operations write a cmd or sh script, and the Oracle ones write an SQL script for sqlplus.
 * Every operation copies the captured output into msg[0], deletes the script and turns the exit
 * code into a result. The DB2 scripts exit with ERRLVL after lines from
 * SysUtils.getErrorLevelHandler(0), and on Windows they run inside db2cmd. getDBCreationCmdString
 * and getUpdateDbParameterString supply the command text that createDatabase and updateDatabase
 * embed.
 */
package com.ibm.rdm.app.config.ui.util;

import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class DBUtils {

	/**
	 * Each status is a distinct bit, as the binary comments show, so values can be combined with |
	 * and tested with &. For example, CATALOGED | REMOTE is 4 | 16 = 20.
	 */
	public static final int DB_STATUS_UNKNOWN      =  1; // 00001
	public static final int DB_STATUS_NOT_CATALOGED = 2; // 00010
	public static final int DB_STATUS_CATALOGED    =  4; // 00100
	public static final int DB_STATUS_LOCAL        =  8; // 01000
	public static final int DB_STATUS_REMOTE       = 16; // 10000
	
	/**
	 * Produces one db2 CLI CREATE DATABASE line for alias with UTF-8 codeset, US territory and 32
	 * K pages. An ON clause is added only when dbDrive has non-blank text.
	 */
	public static String getDBCreationCmdString(String alias, String dbDrive) {
		
		StringBuffer cmd = new StringBuffer(150);
		
		cmd.append("db2 CREATE DATABASE "); 
		cmd.append(alias);
		cmd.append(" AUTOMATIC STORAGE YES ");
		
		if (dbDrive != null && dbDrive.trim().length() > 0) {
			cmd.append(" ON '");
			cmd.append(dbDrive);
			cmd.append("'");
		}
		
		cmd.append(" USING CODESET UTF-8 TERRITORY US PAGESIZE 32 K");
		
		// Collapses every pair of backslashes in the whole command to one, so a drive path typed
		// with doubled backslashes ends up with single ones.
		String command = cmd.toString().replace("\\\\", "\\");
		
		RRCLogger.debug(command);
		
		return command;
		
	}

	/**
	 * Builds one UPDATE DATABASE CONFIGURATION line. parameterName and parameterValue are appended
	 * exactly as given, separated by a space.
	 */
	public static String getUpdateDbParameterString(String dbAlias, String parameterName, String parameterValue) {
		
		StringBuffer cmd = new StringBuffer(150);
		
		cmd.append("db2 UPDATE DATABASE CONFIGURATION FOR "); 
		cmd.append(dbAlias);
		cmd.append(" USING ");
		cmd.append(parameterName);
		cmd.append(" ");
		cmd.append(parameterValue);
		
		String command = cmd.toString();
		
		RRCLogger.debug(command);
		
		return command;
		
	}	
	
	/**
	 * Returns true only when the script exits with code 0. The db2 output is stored in msg[0]
	 * whatever the result, so msg needs at least one element.
	 */
	public static boolean canConnectToDb(String alias, String username, String password, String[] msg) throws Exception {
		
		// The script kind follows the local OS: a cmd file on Windows and a shell file elsewhere.
		ScriptWriter script = new ScriptWriter(SysUtils.isLocalOSWindows() ? "cmd" : "sh" );
		
		if(SysUtils.isLocalOSWindows()) script.println("@echo off");
		
		script.println( "db2 connect to " + alias + 
				" user " + username + 
				" using " + password );
		
		script.println(); 
		script.println(SysUtils.getErrorLevelHandler(0));
		// The script's exit status is ERRLVL, which becomes the code that Runner returns below.
		script.println(SysUtils.isLocalOSWindows() ? "exit %ERRLVL%" : "exit $ERRLVL");
		
		// Closing writes the script out before it is run.
		script.close();
		
		StringBuffer output = new StringBuffer(500);
		// On Windows the script runs through db2cmd with /c /w /i so the call waits for it.
		// Elsewhere the script path is executed directly.
		int code = Runner.execCmdGetCode(SysUtils.isLocalOSWindows() ? "db2cmd /c /w /i \"" + script.getStriptPath() + "\"" : script.getStriptPath(), 
				null, output);

		msg[0] = output.toString();
		
		// The temporary script is removed once its output has been captured.
		script.delete(false);
		
		if (code == 0)
			return true;
		
		return false;
		
	}
	
	/**
	 * Follows the same flow as canConnectToDb but uses db2 attach to an instance node. The result
	 * is true only for exit code 0.
	 */
	public static boolean canAttachToNode(String node, String username, String password, String[] msg) throws Exception {
		
		ScriptWriter script = new ScriptWriter(SysUtils.isLocalOSWindows() ? "cmd" : "sh" );
		
		if(SysUtils.isLocalOSWindows()) script.println("@echo off");
		
		script.println("db2 attach to " + node + 
				" user " + username + 
				" using " + password );
		
		script.println(); 
		script.println(SysUtils.getErrorLevelHandler(0));
		script.println(SysUtils.isLocalOSWindows() ? "exit %ERRLVL%" : "exit $ERRLVL");
		
		script.close();
		
		StringBuffer output = new StringBuffer(500);
		int code = Runner.execCmdGetCode(SysUtils.isLocalOSWindows() ? "db2cmd /c /w /i \"" + script.getStriptPath() + "\"" : script.getStriptPath(), null, output);
		
		msg[0] = output.toString();
		
		script.delete(false);
		
		if (code == 0) {
			return true;
		}

		return false;
		
	}	
	
	/**
	 * Checks an Oracle login by running a trivial query through sqlplus. The header makes any SQL
	 * or OS error exit with failure, so code 0 means both the connect and the query worked.
	 */
	public static boolean canUserConnect(String netService, String username, String password, String[] msg) throws Exception {
		ScriptWriter scriptOut = new ScriptWriter("sql");
		
		putOracleScriptHeader(scriptOut);
		
		putOracleConnect(scriptOut, netService, username, password);
		
		scriptOut.println("select 1 from dual;");
		
		scriptOut.println();		
		
		scriptOut.println("exit SUCCESS");
		
		scriptOut.close(); //Flush
		
		StringBuffer output = new StringBuffer(500);
		
		// sqlplus runs with -L for a single logon attempt, -S for silent output and /nolog, so the
		// script's own CONNECT line performs the login. @path then runs the script.
		String[] commands = new String[] {
				"sqlplus", //$NON-NLS-1$ 
				"-L", //$NON-NLS-1$
				"-S", //$NON-NLS-1$
				"/nolog", //$NON-NLS-1$
				"@" + scriptOut.getStriptPath() 
		};
		
		int code = Runner.execCmdGetCode(commands, null, output);

		msg[0] = output.toString();
		
		scriptOut.delete(false);
		
		if (code == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Tests for an Oracle user whose name is schema, uppercased and quote-escaped. SELECT INTO
	 * raises NO_DATA_FOUND when no row matches, and WHENEVER SQLERROR turns that into a failure
	 * exit. So false covers both a missing schema and a failed login.
	 */
	public static boolean doesSchemaExist(String netService, String username, String password, 
			String schema, String[] msg) throws Exception {
		ScriptWriter scriptOut = new ScriptWriter("sql");
		
		putOracleScriptHeader(scriptOut);
		
		putOracleConnect(scriptOut, netService, username, password);
		
		scriptOut.println("declare");
		
		scriptOut.println("v_count integer;");
		
		scriptOut.println("begin");
		
		scriptOut.println("select 1 into v_count from all_users where username = '" + escapeSqlLiteral(schema.toUpperCase()) + "';");
		
		scriptOut.println("end;");
		
		// The slash line makes sqlplus execute the PL/SQL block above it.
		scriptOut.println("/");

		scriptOut.println();
		
		scriptOut.println("exit SUCCESS");

		scriptOut.close();
		
		StringBuffer output = new StringBuffer(500);
		
		String[] commands = new String[] {
			"sqlplus", //$NON-NLS-1$ 
			"-L", //$NON-NLS-1$
			"-S", //$NON-NLS-1$
			"/nolog", //$NON-NLS-1$
			"@" + scriptOut.getStriptPath() 
		};
		
		int code = Runner.execCmdGetCode(commands, null, output);
		
		msg[0] = output.toString();

		scriptOut.delete(false);

		if (code == 0) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Roles that createSchema grants to the new user, in array order.
	 */
	static private String[] jrsRoles = new String[] {
			"CONNECT", //$NON-NLS-1$
			"RESOURCE", //$NON-NLS-1$
			"SELECT_CATALOG_ROLE", //$NON-NLS-1$
	};
	
	/**
	 * System privileges that createSchema grants after the roles.
	 */
	static private String[] jrsSysPrivileges = new String[] {
			"CREATE TABLE", //$NON-NLS-1$
			"CREATE VIEW", //$NON-NLS-1$
			"CREATE SEQUENCE", //$NON-NLS-1$
			"ALTER SESSION", //$NON-NLS-1$
	};
	
	/**
	 * Creates an Oracle user while connected as admin, then grants jrsRoles and jrsSysPrivileges,
	 * all in one sqlplus script. The first failing statement ends the script with a failure code.
	 */
	public static boolean createSchema(String netService, String admin, String adminPassword, 
			String schema, String schemaPassword, String defaultTablespace, String tempTablespace,
			String[] msg) throws Exception {
		ScriptWriter scriptOut = new ScriptWriter("sql");
		
		putOracleScriptHeader(scriptOut);
		
		putOracleConnect(scriptOut, netService, admin, adminPassword);
		
		// DEFINE sets substitution variables that sqlplus expands wherever &JRSUser and
		// &JRSPassword appear later in the script.
		scriptOut.println("DEFINE JRSUser = " + schema);
		
		scriptOut.println("DEFINE JRSPassword = " + schemaPassword);

		// CREATE USER spans several printed lines and ends at the semicolon after PROFILE DEFAULT.
		// Each tablespace clause is added only for a non-blank name.
		scriptOut.println("CREATE USER &JRSUser IDENTIFIED BY &JRSPassword");

		if (defaultTablespace != null && !"".equals(defaultTablespace.trim())) { //$NON-NLS-1$
			scriptOut.println(" DEFAULT TABLESPACE " + defaultTablespace);
		}
		
		if (tempTablespace != null && !"".equals(tempTablespace.trim())) { //$NON-NLS-1$
			scriptOut.println(" TEMPORARY TABLESPACE " + tempTablespace);
		}
		
		scriptOut.println(" PROFILE DEFAULT;");
		
		// An unlimited quota is granted only when a default tablespace was named, because there is
		// no tablespace to name otherwise.
		if (defaultTablespace != null && !"".equals(defaultTablespace.trim())) { //$NON-NLS-1$
			scriptOut.println("ALTER USER &JRSUser QUOTA UNLIMITED ON " + defaultTablespace + ";");
		}
		
		for (int i=0; i<jrsRoles.length; i++) {
			scriptOut.println("GRANT " + jrsRoles[i] + " TO &JRSUser;");
		}
		
		for (int i=0; i<jrsSysPrivileges.length; i++) {
			scriptOut.println("GRANT " + jrsSysPrivileges[i] + " TO &JRSUser;");
		}
		
		scriptOut.println();
		
		scriptOut.println("exit SUCCESS");

		scriptOut.close();
		
		StringBuffer output = new StringBuffer(500);
		
		String[] commands = new String[] {
			"sqlplus", //$NON-NLS-1$ 
			"-L", //$NON-NLS-1$
			"-S", //$NON-NLS-1$
			"/nolog", //$NON-NLS-1$
			"@" + scriptOut.getStriptPath() 
		};
		
		int code = Runner.execCmdGetCode(commands, null, output);
		
		msg[0] = output.toString();

		scriptOut.delete(false);

		if (code == 0) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Sets up quiet sqlplus output, with no headings, paging, substitution echo or feedback, and
	 * enables server output. Any SQL or OS error exits with failure, which lets callers rely on
	 * the exit code.
	 */
	private static void putOracleScriptHeader(ScriptWriter scriptOut) {
		scriptOut.println("SET HEADING OFF");
		scriptOut.println("SET PAGESIZE 0");
		scriptOut.println("SET VERIFY OFF");
		scriptOut.println("SET FEEDBACK OFF");
		scriptOut.println("SET TERMOUT ON");
		scriptOut.println("SET SERVEROUTPUT ON SIZE 100000");
		scriptOut.println("WHENEVER SQLERROR EXIT FAILURE");
		scriptOut.println("WHENEVER OSERROR EXIT FAILURE");
	}
	
	/**
	 * Writes a CONNECT user/password@service line and adds AS SYSDBA when the user is sys in any
	 * letter case.
	 */
	private static void putOracleConnect(ScriptWriter scriptOut, String netService, String username, String password) {
		scriptOut.println("CONNECT " + username + "/" + password + "@" + netService + 
				(username.equalsIgnoreCase("sys") ? " AS SYSDBA" : ""));
	}
	
	// Doubles single quotes so the value cannot leave its SQL string literal.
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
		
	/**
	 * Connects and then queries syscat.tables for the escaped schema and table name. Exit code 0
	 * returns true, 1 or 2 returns false, and any other code throws.
	 */
	public static boolean doesTableExist(String alias, String username, String password, String tabSchema, String tabName, String[] msg) throws Exception {
		
		ScriptWriter script = new ScriptWriter(SysUtils.isLocalOSWindows() ? "cmd" : "sh" );
		
		if(SysUtils.isLocalOSWindows()) script.println("@echo off");
		
		script.println( "db2 connect to " + alias + 
				" user " + username + 
				" using " + password );
		
		script.println(); 
		script.println(SysUtils.getErrorLevelHandler(0));
		script.println();		
		
		script.println("db2 \"select 1 from syscat.tables where tabschema = '" + escapeSqlLiteral(tabSchema) + "' and tabname = '" + escapeSqlLiteral(tabName) + "'\"");
		
		script.println(SysUtils.getErrorLevelHandler(0));
		
		script.println(SysUtils.isLocalOSWindows() ? "exit %ERRLVL%" : "exit $ERRLVL");
		
		script.close();

		StringBuffer output = new StringBuffer(500);
		int code = Runner.execCmdGetCode(SysUtils.isLocalOSWindows() ? "db2cmd /c /w /i \"" + script.getStriptPath() + "\"" : script.getStriptPath(), 
				null, output);

		msg[0] = output.toString();
		
		script.delete(false);
		
		// For example, code 1 returns false, while code 4 or -1 throws with tabName in the
		// message.
		if (code <= 2 && code >= 0) {
			if (code == 0)
				return true;
			return false;
		}
			
		throw new Exception(NLS.bind(Messages.RRCCouldNotCheckTableExists_Error, new Object[]{tabName}));		
		
	}
	
	/**
	 * Drops tabSchema.tabName, or the unqualified tabName when tabSchema is null. The exit code is
	 * mapped the same way as in doesTableExist.
	 */
	public static boolean dropTable(String alias, String username, String password, String tabSchema, String tabName, String[] msg) throws Exception {
		
		ScriptWriter script = new ScriptWriter(SysUtils.isLocalOSWindows() ? "cmd" : "sh" );
		
		if(SysUtils.isLocalOSWindows()) script.println("@echo off");
		
		script.println( "db2 connect to " + alias + 
				" user " + username + 
				" using " + password );
		
		script.println(); 
		script.println(SysUtils.getErrorLevelHandler(0));
		script.println();		
		
		script.println("db2 \"drop table " + (tabSchema == null ? "" : tabSchema + ".") + tabName + "\"");
		
		script.println(SysUtils.getErrorLevelHandler(0));
		
		script.println(SysUtils.isLocalOSWindows() ? "exit %ERRLVL%" : "exit $ERRLVL");
		
		script.close();

		StringBuffer output = new StringBuffer(500);
		int code = Runner.execCmdGetCode(SysUtils.isLocalOSWindows() ? "db2cmd /c /w /i \"" + script.getStriptPath() + "\"" : script.getStriptPath(), 
				null, output);

		msg[0] = output.toString();
		
		script.delete(false);
		
		if (code <= 2 && code >= 0) {
			if (code == 0)
				return true;
			return false;
		}
			
		throw new Exception(NLS.bind(Messages.RRCCouldNotDropTable_Error, new Object[]{tabName}));	
	}

	/**
	 * Attaches to the node as admin and runs the line from getDBCreationCmdString. It then ends
	 * the CLI session with db2 terminate and discards terminate's output.
	 */
	public static boolean createDatabase(String node, String admin, String password, String alias, String dbDrive, String[] msg) throws Exception {

		ScriptWriter script = new ScriptWriter(SysUtils.isLocalOSWindows() ? "cmd" : "sh" );
		
		if(SysUtils.isLocalOSWindows()) script.println("@echo off");
		
		script.println( "db2 attach to " + node + 
				" user " + admin + 
				" using " + password );
		
		script.println(); 
		script.println(SysUtils.getErrorLevelHandler(0));
		
		script.println( getDBCreationCmdString(alias, dbDrive) );		
		
		script.println(SysUtils.getErrorLevelHandler(0));
		script.println();		
		
		// The script still exits with ERRLVL after terminate, so terminate itself does not change
		// the code returned.
		if (SysUtils.isLocalOSWindows()) {
			script.println("db2 terminate >NUL:");			
			script.println("exit %ERRLVL%");
		} else {
			script.println("db2 terminate >/dev/null");			
			script.println("exit $ERRLVL");
		}
		
		script.close();

		StringBuffer output = new StringBuffer(500);
		int code = Runner.execCmdGetCode(SysUtils.isLocalOSWindows() ? "db2cmd /c /w /i \"" + script.getStriptPath() + "\"" : script.getStriptPath(), 
				null, output);

		msg[0] = output.toString();
		
		script.delete(false);
		
		// Code 0 means the database was created, 1 or 2 returns false, and anything else throws
		// with the alias in the message.
		if (code <= 2 && code >= 0) {
			if (code == 0)
				return true;
			return false;
		}
						
		throw new Exception(NLS.bind(Messages.RRCCouldNotCreateDatabase_Error, new Object[]{alias}));
		
	}	
	
	/**
	 * Writes one UPDATE DATABASE CONFIGURATION line per map entry, in the map's iteration order,
	 * each followed by an error-level line. An empty map only attaches and terminates.
	 */
	public static boolean updateDatabase(String node, String admin, String password, String alias, Map<String, String> parameterValues, String[] msg) throws Exception {
		
		ScriptWriter script = new ScriptWriter(SysUtils.isLocalOSWindows() ? "cmd" : "sh" );
		
		if(SysUtils.isLocalOSWindows()) script.println("@echo off");
		
		script.println( "db2 attach to " + node + 
				" user " + admin + 
				" using " + password );
		
		script.println(); 
		script.println(SysUtils.getErrorLevelHandler(0));

		for (String key : parameterValues.keySet()) {
			script.println( getUpdateDbParameterString(alias, key, parameterValues.get(key)) );		
			script.println(SysUtils.getErrorLevelHandler(0));
		}
		
		script.println();		
		
		if (SysUtils.isLocalOSWindows()) {
			script.println("db2 terminate >NUL:");			
			script.println("exit %ERRLVL%");
		} else {
			script.println("db2 terminate >/dev/null");			
			script.println("exit $ERRLVL");
		}		
		
		script.close();

		StringBuffer output = new StringBuffer(500);
		int code = Runner.execCmdGetCode(SysUtils.isLocalOSWindows() ? "db2cmd /c /w /i \"" + script.getStriptPath() + "\"" : script.getStriptPath(), 
				null, output);

		msg[0] = output.toString();
		
		script.delete(false);
		
		// Uses the same mapping as createDatabase: codes outside 0..2 throw with the alias in the
		// message.
		if (code <= 2 && code >= 0) {
			if (code == 0)
				return true;
			return false;
		}
			
		throw new Exception(NLS.bind(Messages.RRCCouldNotUpdateDatabase_Error, new Object[]{alias}));
		
	}	

}
