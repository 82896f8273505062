/*
 * Caches system parameters read through DbAccessBase.getSystemParm as static strings and returns
 * them lazily. Each getter loads its value only while its field is null. The eight path getters
 * share loadStrings(), which reads all of them over one connection; the version, wake-timeout and
 * wake-retries values each have their own loader. reloadValues() re-reads only the paths, so the
 * other three stay cached once loaded.
 */
package com.ibm.rdm;

import com.ibm.rdm.base.DbAccessBase;

public class RdmSystemValues {

	static String sRepositoryBase = null;
	static String sRepository = null;
	static String sImageRoot = null;
	static String sTemplateRoot = null;
	static String sBase = null;
	static String sTemp = null;
	static String sBin = null;
	static String sLog = null;
	static String sDirectorDir = null;
	static String sRdmVersion = null;
	static String sWakeTimeout = null;
	static String sWakeRetries = null;
	
	/**
	 * Refreshes only the eight path fields; version and wake values keep whatever they last held.
	 */
	public static void reloadValues() {
		loadStrings();
	}
	
	public static String getRdmVersion() {
		if (sRdmVersion == null) {
			loadRdmVersion();
		}
		return sRdmVersion;
	}
	
	public static String getRepository() {
		if (sRepository == null) {
			loadStrings();
		}
		return sRepository;
	}
	
	public static String getImageRoot() {
		if (sImageRoot == null) {
			loadStrings();
		}
		return sImageRoot;
	}
	
	public static String getTemplateRoot() {
		if (sTemplateRoot == null) {
			loadStrings();
		}
		return sTemplateRoot;
	}
	
	public static String getBase() {
		if (sBase == null) {
			loadStrings();
		}
		return sBase;
	}
	
	public static String getTemp() {
		if (sTemp == null) {
			loadStrings();
		}
		return sTemp;
	}
	
	public static String getBin() {
		if (sBin == null) {
			loadStrings();
		}
		return sBin;
	}
	
	public static String getLog() {
		if (sLog == null) {
			loadStrings();
		}
		return sLog;
	}
	
	public static String getDirectorDir() {
		if (sDirectorDir == null) {
			loadStrings();
		}
		return sDirectorDir;
	}
	
	/**
	 * The cached text is parsed on every call, for example "30" gives 30; text that is not a
	 * number throws NumberFormatException each time.
	 */
	public static int getWakeTimeout() {
		if (sWakeTimeout == null) {
			loadWakeTimeout();
		}
		return (Integer.parseInt(sWakeTimeout));
	}
	
	public static int getWakeRetries() {
		if (sWakeRetries == null) {
			loadWakeRetries();
		}
		return (Integer.parseInt(sWakeRetries));
	}
	
	/**
	 * Matching is exact and case-sensitive, so "imagepath" returns ""; only sDirectorDir is
	 * checked before loading, and "version" returns sRdmVersion, which stays null until
	 * getRdmVersion() has run.
	 */
	public static String getDirForThisKeyword(String sKey) {
		String sValue = null;
		if (sDirectorDir == null)
			loadStrings();
		if (sKey.compareTo("Repository") == 0)
			sValue = sRepository;
		else if (sKey.compareTo("ImagePath") == 0)
			sValue = sImageRoot;
		else if (sKey.compareTo("TemplatePath") == 0)
			sValue = sTemplateRoot;
		else if (sKey.compareTo("TempPath") == 0)
			sValue = sTemp;
		else if (sKey.compareTo("LogPath") == 0)
			sValue = sLog;
		else if (sKey.compareTo("BinPath") == 0)
			sValue = sBin;
		else if (sKey.compareTo("BasePath") == 0)
			sValue = sBase;
		else if (sKey.compareTo("DirectorPath") == 0)
			sValue = sDirectorDir;
		else if (sKey.compareTo("version") == 0)
			sValue = sRdmVersion;
		else
			sValue = "";
		return sValue;
	}
	
	/**
	 * Opens a connection, reads one parameter and closes the connection before returning.
	 */
	protected static void loadRdmVersion() {
		DbAccessBase dba = new DbAccessBase();
		sRdmVersion = new String(dba.getSystemParm("version"));
		dba.closeConnection();
		dba = null;
	}

	
	public static void loadWakeRetries() {
		DbAccessBase dba = new DbAccessBase();
		sWakeRetries = new String(dba.getSystemParm("WakeRetries"));
		dba.closeConnection();
		dba = null;		
	}

	public static void loadWakeTimeout() {
		DbAccessBase dba = new DbAccessBase();
		sWakeTimeout = new String(dba.getSystemParm("WakeTimeOut"));
		dba.closeConnection();
		dba = null;		
	}

	/**
	 * Overwrites all eight path fields in one pass, so any path getter that finds its field null
	 * refreshes every path at once.
	 */
	protected static void loadStrings() {
		DbAccessBase dba = new DbAccessBase();
		
		sTemplateRoot = new String(dba.getSystemParm("TemplatePath"));
		sImageRoot = new String(dba.getSystemParm("ImagePath"));
		sBase = new String(dba.getSystemParm("BasePath"));
		sRepository = new String(dba.getSystemParm("Repository"));

		sTemp = new String(dba.getSystemParm("TempPath"));
		sBin = new String(dba.getSystemParm("BinPath"));
		sLog = new String(dba.getSystemParm("LogPath"));
		sDirectorDir = new String(dba.getSystemParm("DirectorPath"));

		// The connection is closed only after all eight reads have completed.
		dba.closeConnection();
		dba = null;
	}
	
	private RdmSystemValues() {
	}
	
}
