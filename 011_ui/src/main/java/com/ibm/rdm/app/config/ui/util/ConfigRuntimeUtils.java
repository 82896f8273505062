/*
 * Drives the local setup of the JRS and WAS servers for the configuration wizard. It tests whether
 * hosts and URLs are local and whether install folders hold the expected subfolders and scripts.
 * It starts and stops servers and runs wsadmin scripts through Runner, picking Windows or shell
 * forms via SysUtils.isLocalOSWindows, and creates repository tables through a temporary script.
 * It checks and drops tables through DBUtils and queries or creates project areas, users, role
 * assignments and resource collections through RESTServices. Feed queries share one lazily built
 * static SAX reader whose FeedHandler is reset after each query. It also rewrites
 * teamserver.properties from the wizard's stored values.
 */
package com.ibm.rdm.app.config.ui.util;

import com.ibm.rdm.app.config.ui.DB2DataSettingsWizardPage;
import com.ibm.rdm.app.config.ui.DB2IndexSettingsWizardPage;
import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage;
import com.ibm.rdm.app.config.ui.OracleDataSettingsWizardPage;
import com.ibm.rdm.app.config.ui.jrs.RESTServices;
import com.ibm.rdm.app.config.ui.jrs.util.JRSPropsEditor;
import com.ibm.rdm.app.config.ui.jrs.util.JRSUtils;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Static helpers whose only shared state is the feed reader; the nls suppression covers the many
 * literal paths, commands and property keys.
 */
@SuppressWarnings("nls")
public class ConfigRuntimeUtils {

	/**
	 * Created on first use by initializeReader and then reused by every feed query; its content
	 * handler is the FeedHandler that each query reads and then resets.
	 */
	private static XMLReader reader;

	/**
	 * Results of getJRSPathStatus, listed in the order its checks run.
	 */
	public enum JRSPathStatus {
		VALID, EMPTY, MISSING_SERVER_SUBDIR, MISSING_CRITICAL_FILES, PATH_HAS_SPACES
	}

	/**
	 * Results of getWASPathStatus; unlike the JRS check there is no test for spaces.
	 */
	public enum WASPathStatus {
		VALID, EMPTY, MISSING_BIN_SUBDIR, MISSING_CRITICAL_FILES
	}

	public static boolean isUrlLocal(String url) throws Exception {
		URL localUrl = new URL(url);

		String host = localUrl.getHost();
		InetAddress local = InetAddress.getLocalHost();
		InetAddress urlAddress = InetAddress.getByName(host);
		if (!("localhost".equals(host) || "127.0.0.1".equals(host) || local.getHostName().equals(host) || local.equals(urlAddress))) {
			return false;
		}
		return true;
	}

	/**
	 * Same four tests as isUrlLocal, applied to a bare host name with no URL parsing.
	 */
	public static boolean isHostLocal(String host) throws Exception {
		InetAddress local = InetAddress.getLocalHost();
		InetAddress urlAddress = InetAddress.getByName(host);
		if (!("localhost".equals(host) || "127.0.0.1".equals(host) || local.getHostName().equals(host) || local.equals(urlAddress))) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a new RESTServices for each call and returns its isThisJRS answer for the URL.
	 */
	public static boolean isJRSRunning(String url, String user, String password) throws MalformedURLException {
		RESTServices restServices = new RESTServices(); 
		return restServices.isThisJRS(url);
	}

	/**
	 * Probes the admin console on the fixed local port 9060. getHeaderField(0) sends the request
	 * and returns the HTTP status line, or null when there is none, which counts as not alive.
	 */
	public static boolean isWASAlive() throws Exception {
		URL adminConsole = new URL("http://localhost:9060/ibm/console");
		URLConnection conn = null;
		conn = adminConsole.openConnection();
		String header = conn.getHeaderField(0);
		if (header == null) {
			return false;
		}
		// Substring test on the status line: "HTTP/1.1 302 Found" passes and "HTTP/1.1 404 Not
		// Found" fails.
		if (!header.contains("200") && !header.contains("302")) { // a URL request for the admin console should return a 200 or 302 (302 = redirect)
			return false;
		}
		return true;
	}

	/**
	 * The first failing check decides the result. listFiles returns null for a path that is not a
	 * readable directory, so both a missing folder and an empty one give EMPTY. A folder with
	 * spaces that also lacks startup files reports MISSING_CRITICAL_FILES, because the space test
	 * runs last.
	 */
	public static JRSPathStatus getJRSPathStatus(String path) {
		File rootPath = new File(path);
		File[] files = rootPath.listFiles();
		if (files == null || files.length == 0) {
			return JRSPathStatus.EMPTY;
		}
		String srvPath = path;
		// A separator is added only when missing, so "C:\JRS" and "C:\JRS\" both lead to
		// "C:\JRS\server\".
		if (! path.endsWith(File.separator)) {
			srvPath = srvPath.concat(File.separator);
		}
		srvPath = srvPath.concat("server".concat(File.separator));
		if (!new File(srvPath).exists()) {
			return JRSPathStatus.MISSING_SERVER_SUBDIR;
		}
		// All three files must exist. The scripts take .bat on Windows and no extension elsewhere,
		// while teamserver.properties is the same on every OS.
		if (!new File(srvPath + (SysUtils.isLocalOSWindows() ? "server.startup.bat" : "server.startup")).exists() 
				|| !new File(srvPath + (SysUtils.isLocalOSWindows() ? "server.shutdown.bat" : "server.shutdown")).exists() 
				|| !new File(srvPath + "teamserver.properties").exists()) {
			return JRSPathStatus.MISSING_CRITICAL_FILES;
		}
		// Reached only when the layout is complete, so a full install under "C:\Program Files\JRS"
		// returns PATH_HAS_SPACES (the space is at index 10).
		if(path.indexOf(" ") > 0) {
			return JRSPathStatus.PATH_HAS_SPACES;
		}
		return JRSPathStatus.VALID;
	}

	/**
	 * Same ordered checks as getJRSPathStatus, but for a bin subfolder holding startServer and
	 * stopServer scripts (.bat on Windows, .sh elsewhere).
	 */
	public static WASPathStatus getWASPathStatus(String path) {
		File rootPath = new File(path);
		File[] files = rootPath.listFiles();
		if (files == null || files.length == 0) {
			return WASPathStatus.EMPTY;
		}
		String srvPath = path;
		if (! path.endsWith(File.separator)) {
			srvPath = srvPath.concat(File.separator);
		}
		srvPath = srvPath.concat("bin".concat(File.separator));
		if (!new File(srvPath).exists()) {
			return WASPathStatus.MISSING_BIN_SUBDIR;
		}
		if (!new File(srvPath + (SysUtils.isLocalOSWindows() ? "startServer.bat" : "startServer.sh")).exists() 
				|| !new File(srvPath + (SysUtils.isLocalOSWindows() ? "stopServer.bat" : "stopServer.sh")).exists()) {
			return WASPathStatus.MISSING_CRITICAL_FILES;
		}
		return WASPathStatus.VALID;
	}

	/**
	 * Builds the path to the shutdown script under server and throws with a localized message if
	 * the script is absent. Otherwise it runs the script through cmd /c or sh with server as the
	 * working folder and returns Runner's result.
	 */
	public static boolean shutdownJRS(String jrsPath) throws Exception {
		String execPath = jrsPath + File.separator + "server" + File.separator + (SysUtils.isLocalOSWindows() ? "server.shutdown.bat" : "server.shutdown"); 
		if (!new File(execPath).exists()) {
			throw new Exception(Messages.RRCCannotStartJRSMissingFiles_Error);
		}
		return Runner.execCmd(SysUtils.isLocalOSWindows() ? new String[] { "cmd", "/c", execPath } : new String[] { "sh", execPath },
				new File(jrsPath + File.separator + "server"), true);
	}

	/**
	 * Mirror of shutdownJRS for the startup script, with the same missing-file exception and
	 * working folder.
	 */
	public static boolean startJRS(String JRSpath) throws Exception {
		String execPath = JRSpath + File.separator + "server" + File.separator + (SysUtils.isLocalOSWindows() ? "server.startup.bat" : "server.startup"); 
		if (!new File(execPath).exists()) {
			throw new Exception(Messages.RRCCannotStartJRSMissingFiles_Error);
		}
		return Runner.execCmd(SysUtils.isLocalOSWindows() ? new String[] { "cmd", "/c", execPath } : new String[] { "sh", execPath },
				new File(JRSpath + File.separator + "server"), true);
	}

	/**
	 * Normalizes the trailing separator, then runs startServer with serverName as its only
	 * argument from the bin folder.
	 */
	public static boolean startWAS(String wasBinPath, String serverName) {
		if (!wasBinPath.endsWith(File.separator)) {
			wasBinPath = wasBinPath + File.separator;
		}
		return Runner.execCmd(SysUtils.isLocalOSWindows() ? new String[] { "cmd", "/c", wasBinPath + "startServer.bat", serverName } : new String[] { "sh", wasBinPath + "startServer.sh",
				serverName }, new File(wasBinPath), true);
	}

	/**
	 * Chooses one of four command lines, by OS and by whether credentials are given. -user and
	 * -password are appended only when user is non-null and not blank, and the password is passed
	 * exactly as received.
	 */
	public static boolean stopWAS(String wasBinPath, String serverName, String user, String password) {
		if (!wasBinPath.endsWith(File.separator)) {
			wasBinPath = wasBinPath + File.separator;
		}
		return Runner.execCmd(SysUtils.isLocalOSWindows() ? (user != null && !"".equals(user.trim()))
					? new String[] { "cmd", "/c", wasBinPath + "stopServer.bat", serverName, "-user", user, "-password", password }
					: new String[] { "cmd", "/c", wasBinPath + "stopServer.bat", serverName }
				: (user != null && !"".equals(user.trim()))
					? new String[] { "sh", wasBinPath + "stopServer.sh", serverName, "-user", user, "-password", password }
					: new String[] { "sh", wasBinPath + "stopServer.sh", serverName }, new File(wasBinPath), true);
	}

	/**
	 * Builds one command string for Windows, quoting each argument and wrapping everything after
	 * /c in one more quote pair, opened in the constructor and closed at the end. Example: folder
	 * "C:\W\bin\", script "s.py", no user, param1 "x" gives cmd /c ""C:\W\bin\wsadmin.bat" -f
	 * "s.py" "x"".
	 */
	private static String getWinParams(String wsadminFolderPath, String scriptPath, String user, String password, String param1, String param2){		
		StringBuffer params = new StringBuffer("cmd /c \"");
		params.append("\"" + wsadminFolderPath + "wsadmin.bat" + "\"");
		if (user != null && !"".equals(user.trim())) {
			params.append(" -user ");
			params.append("\"" + user + "\"");
			params.append(" -password ");
			params.append("\"" + password + "\"");
		}
		params.append( " -f ");	
		params.append("\"" + scriptPath + "\"");
		if(param1 != null) params.append(" \"" + param1 + "\"");
		if(param2 != null) params.append(" \"" + param2 + "\"");
		params.append("\"");
		
		return params.toString();
	}
	
	/**
	 * Builds an argument array, so no quoting is needed; null params are left out rather than
	 * passed as empty strings. execSimpleAdminScript calls this only on non-Windows systems, so in
	 * practice the sh branch is the one used.
	 */
	private static String[] getParams(String wsadminFolderPath, String scriptPath, String user, String password, String param1, String param2){		
		ArrayList<String> params = new ArrayList<String>();
		if(SysUtils.isLocalOSWindows()){
			params.add("cmd");
			params.add("/c");
			params.add(wsadminFolderPath + "wsadmin.bat");
		}
		else{
			params.add("sh");
			params.add(wsadminFolderPath + "wsadmin.sh");
		}
		if (user != null && !"".equals(user.trim())) {
			params.add("-user");
			params.add(user);
			params.add("-password");
			params.add(password);
		}
		params.add("-f");
		params.add(scriptPath);
		if(param1 != null) params.add(param1);
		if(param2 != null) params.add(param2);
		return params.toArray(new String[0]);
	}
	
	/**
	 * Normalizes the folder, then uses the quoted single-string command on Windows and the
	 * argument array elsewhere, always from the wsadmin folder. The process output collected in
	 * the buffer is handed back through msg, so msg needs at least one element.
	 */
	public static boolean execSimpleAdminScript(String wsadminFolderPath, String scriptPath, String user, String password, String param1, String param2, String[] msg) {
		if (!wsadminFolderPath.endsWith(File.separator)) {
			wsadminFolderPath = wsadminFolderPath + File.separator;
		}
		StringBuffer output = new StringBuffer(1000);
		boolean result = false;
		if(SysUtils.isLocalOSWindows()){
			result = Runner.execCmd(getWinParams(wsadminFolderPath, scriptPath, user, password, param1, param2), new File(wsadminFolderPath), output);
		}
		else{
			result = Runner.execCmd(getParams(wsadminFolderPath, scriptPath, user, password, param1, param2), new File(wsadminFolderPath), output);
		}
		// Set whether or not the script succeeded, so callers can show wsadmin's output on
		// failure.
		msg[0] = output.toString();
		return result;
	}

	/**
	 * Checks the connection first, so an unreachable database raises an exception rather than
	 * looking like a missing table; DBUtils may already have written details into msg.
	 */
	public static boolean doesTableExist(String dbAlias, String user, String password, String tabSchema, String tabName, String[] msg) throws Exception {
		if (! DBUtils.canConnectToDb(dbAlias, user, password, msg)) {
			throw new Exception(Messages.RRCCannotCheckTableNoConnection_Error);
		}
		return DBUtils.doesTableExist(dbAlias, user, password, tabSchema, tabName, msg);
	}

	/**
	 * Throws if the database cannot be reached. A table that does not exist counts as dropped and
	 * returns true, so repeated calls are harmless.
	 */
	public static boolean dropTable(String dbAlias, String user, String password, String tabSchema, String tabName, String[] msg) throws Exception {
		if (! DBUtils.canConnectToDb(dbAlias, user, password, msg)) {
			throw new Exception(Messages.RRCCannotDropTableNoConnection_Error);
		}
		if (! DBUtils.doesTableExist(dbAlias, user, password, tabSchema, tabName, msg)) { // table doesn't exist. stop here.
			return true;
		}
		return DBUtils.dropTable(dbAlias, user, password, tabSchema, tabName, msg);
	}

	/**
	 * Writes a temporary script that runs the repotools command built by SysUtils with
	 * -createTables, runs it from the server folder and then deletes it. If the script file cannot
	 * be created, the error is logged, copied to msg[0] and false is returned without running
	 * anything.
	 */
	public static boolean createJRSTables(String jrsPath, String oracleJDBCpath, String[] msg) throws Exception {
		boolean result = false;
		//win 
		if(SysUtils.isLocalOSWindows()){

			ScriptWriter repotools;
			try {
				repotools = new ScriptWriter("cmd");
				// Keeps cmd from echoing each script line into the output.
				repotools.println("@echo off");
			} catch (Exception e) {
				RRCLogger.error(e.getMessage(), e);
				msg[0] = e.getMessage();
				return false;
			}		
			// The relative "./teamserver.properties" resolves only because the script is run with
			// server as its working folder below.
			String exec = SysUtils.getRepotoolsWinCmd(jrsPath, oracleJDBCpath, new String[]{"-createTables", "teamserver.properties=./teamserver.properties", "noPrompt" });
			repotools.println(exec);
			// Passes repotools' exit code out of the script so Runner can report failure.
			repotools.println("exit %errorlevel%");
			repotools.close();
			// run the generated script from the server folder
			result = Runner.execCmd("cmd /c \"" + repotools.getStriptPath() + "\"", new File(jrsPath + File.separator + "server"), true);
			// The script is removed after the run whatever the result.
			repotools.delete(false);
		}
		else{
			ScriptWriter repotools;
			try {
				repotools = new ScriptWriter("sh");
			} catch (Exception e) {
				RRCLogger.error(e.getMessage(), e);
				msg[0] = e.getMessage();
				return false;
			}		
			String exec = SysUtils.getRepotoolsUnixCmd(jrsPath, oracleJDBCpath,new String[]{"-createTables", "teamserver.properties=./teamserver.properties", "noPrompt" });
			repotools.println(exec);
			// Passes the repotools exit status out of the shell script, as %errorlevel% does on
			// Windows.
			repotools.println("exit $?");
			repotools.close();
			result = Runner.execCmd(new String[] {"sh", repotools.getStriptPath()}, new File(jrsPath + File.separator + "server"), true);
			repotools.delete(false);
		}
		return result;
	}


	/**
	 * Disables both kinds of external entities and installs one FeedHandler as both content and
	 * error handler. The feed queries later fetch it back with getContentHandler, so it must stay
	 * a FeedHandler for their casts to work.
	 */
	private static void initializeReader() throws SAXException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// feeds come from a remote server; do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		reader = parser.getXMLReader();
		JRSUtils.FeedHandler feedHandler = new JRSUtils.FeedHandler();
		reader.setContentHandler(feedHandler);
		reader.setErrorHandler(feedHandler);

	}

	/**
	 * Builds the reader on first use and adds a trailing slash, so ".../jazz" becomes
	 * ".../jazz/projects/". A null stream counts as no project. Otherwise it parses the feed, asks
	 * the handler for the id and resets it so the next query starts empty.
	 */
	public static boolean doesProjectAreaExist(String jrsURL,  String user, String password, String projectArea) throws Exception {
		if (reader == null) {
			initializeReader();
		}

		if (! jrsURL.endsWith("/")) {
			jrsURL = jrsURL + "/";
		}
		
		RESTServices restServices = new RESTServices();
		InputStream is =  restServices.getResource(jrsURL + "projects/"); 
		if (is == null) {
			return false;
		}

		reader.parse(new InputSource(is));
		JRSUtils.FeedHandler feedHandler = (JRSUtils.FeedHandler) reader.getContentHandler();
		boolean projectExists = feedHandler.doesIdExist(projectArea);
		feedHandler.reset();
		return projectExists;
	}

	/**
	 * Same parse-then-reset pattern as doesProjectAreaExist, reading the "users" feed and looking
	 * up jrsUser's id.
	 */
	public static boolean doesUserExist(String jrsURL,  String user, String password, String jrsUser) throws Exception {
		if (reader == null) {
			initializeReader();
		}

		if (! jrsURL.endsWith("/")) {
			jrsURL = jrsURL + "/";
		}
		RESTServices restServices = new RESTServices(); 
		InputStream is = restServices.getResource(jrsURL + "users");
		if (is == null) {
			return false;
		}
		reader.parse(new InputSource(is));
		JRSUtils.FeedHandler feedHandler = (JRSUtils.FeedHandler) reader.getContentHandler();
		boolean userExists = feedHandler.doesIdExist(jrsUser);		
		feedHandler.reset();
		return userExists;
	}

	/**
	 * Looks in the project's role-assignments feed for an id joined with '+', for example project
	 * "P1", user "admin" and role "Administrator" give "P1+admin+Administrator".
	 */
	public static boolean isAdminRoleAssigned(String jrsURL,  String user, String password, String projectArea, String jrsUser, String role) throws Exception {
		if (reader == null) {
			initializeReader();
		}
		if (! jrsURL.endsWith("/")) {
			jrsURL = jrsURL + "/";
		}
		RESTServices restServices = new RESTServices(); 
		String lookForRole = projectArea + "+" + jrsUser + "+" + role;
		InputStream is = restServices.getResource(jrsURL + "projects/" + projectArea + "/role-assignments" );
		if (is == null) {
			return false;
		}
		reader.parse(new InputSource(is));
		JRSUtils.FeedHandler feedHandler = (JRSUtils.FeedHandler) reader.getContentHandler();
		boolean roleIsAssigned = feedHandler.doesIdExist(lookForRole);
		feedHandler.reset();
		return roleIsAssigned;
	}

	/**
	 * Asks RESTServices whether the collection at resources/<project>/resources exists; no feed is
	 * parsed, so the shared reader is not involved.
	 */
	public static boolean doesResourcesCollectionExist(String jrsURL,  String user, String password, String projectArea) throws MalformedURLException {
		if (! jrsURL.endsWith("/")) {
			jrsURL = jrsURL + "/";
		}
		RESTServices restServices = new RESTServices(); 
		return restServices.resourceExists(jrsURL + "resources/" + projectArea + "/resources");
	}

	/**
	 * POSTs an Atom entry that uses the project area name for both title and id. If the first POST
	 * reports failure, it logs a warning, closes the first stream and posts a newly built stream
	 * once more.
	 */
	public static void createProjectArea(String jrsURL, String user, String password, String projectArea) throws Exception {
		InputStream is = JRSUtils.getStream(JRSUtils.formatString(
				"<?xml version=\"1.0\"?><entry><title><{0}></title><id><{0}></id></entry>", projectArea));
		RESTServices restServices = new RESTServices();
		if (! jrsURL.endsWith("/")) {
			jrsURL = jrsURL + "/";
		}
		boolean result = restServices.postResource(jrsURL + "projects", is, "application/atom+xml");
		if (! result) { // POST failed. Attempt again.
			RRCLogger.warn(Messages.RRCProjectAreaCreationFailed_Warning);
			is.close();
			is = JRSUtils.getStream(JRSUtils.formatString(
					"<?xml version=\"1.0\"?><entry><title><{0}></title><id><{0}></id></entry>", projectArea));
			restServices.postResource(jrsURL + "projects", is, "application/atom+xml");
		}
	}

	/**
	 * POSTs an entry linking the project's Administrator role to the user into the same
	 * role-assignments collection that isAdminRoleAssigned reads.
	 */
	public static void assignAdminRole(String jrsURL, String user, String password, String projectArea, String jrsUser) throws Exception {
		InputStream is = JRSUtils.getStream(JRSUtils.formatString(
				"<?xml version=\"1.0\" ?><entry xmlns=\"http://www.w3.org/2005/Atom\"><title> Role Assignment </title><link rel=\"http://galbenia.net/xmlns/project/v0.6#role\" href=\"/jazz/projects/<{0}>/roles/Administrator\"/><link rel=\"http://galbenia.net/xmlns/project/v0.6#user\" href=\"/jazz/users/<{1}>\"/></entry>", projectArea, jrsUser));
		if (! jrsURL.endsWith("/")) {
			jrsURL = jrsURL + "/";
		}
		RESTServices restServices = new RESTServices();
		restServices.postResource(jrsURL + "projects/" + projectArea + "/role-assignments", is, "application/atom+xml");
	}

	/**
	 * PUTs a feed definition at resources/<project>/resources, the same path
	 * doesResourcesCollectionExist checks, with a serial-number naming policy and unique-suffix
	 * clash policy.
	 */
	public static void createResourcesCollection(String jrsURL, String user, String password, String projectArea) throws Exception {
		InputStream is = JRSUtils.getStream(
				"<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:jrs=\"http://galbenia.net/xmlns/v0.6\">" 
					+"<id/>"
					+"<updated/>" 
					+"<title>Resources</title>"
					+"<jrs:memberNamingPolicy scheme=\"serial-number\">" 
					+" <jrs:entryPath>{1}</jrs:entryPath>" 
					+"<jrs:mediaPath>rrc{1}</jrs:mediaPath>" 
					+"<jrs:clashPolicy scheme=\"unique-suffix\"/>"
					+"</jrs:memberNamingPolicy>" 
					+"<jrs:jurisdictionManagement scheme=\"multiple\"/>"
					+"</feed>");
		RESTServices restServices = new RESTServices(); 
		if (! jrsURL.endsWith("/")) {
			jrsURL = jrsURL + "/";
		}
		restServices.putResource(jrsURL + "resources/" + projectArea + "/resources", is, "application/atom+xml");
	}

	/**
	 * Same form as createResourcesCollection, but PUT at projectresources with the title
	 * ProjectResources and different entry and media path prefixes.
	 */
	public static void createProjectResourcesCollection(String jrsURL, String user, String password, String projectArea) throws Exception {
		InputStream is = JRSUtils.getStream(
				"<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:jrs=\"http://galbenia.net/xmlns/v0.6\">" 
					+"<id/>" 
					+"<updated/>"
					+"<title>ProjectResources</title>" 
					+"<jrs:memberNamingPolicy scheme=\"serial-number\">" 
					+" <jrs:entryPath>projres{1}</jrs:entryPath>" 
					+"<jrs:mediaPath>{1}</jrs:mediaPath>" 
					+"<jrs:clashPolicy scheme=\"unique-suffix\"/>" 
					+"</jrs:memberNamingPolicy>"
					+"<jrs:jurisdictionManagement scheme=\"multiple\"/>" 
					+"</feed>");
		RESTServices restServices = new RESTServices();
		if (! jrsURL.endsWith("/")) {
			jrsURL = jrsURL + "/";
		}
		restServices.putResource(jrsURL + "resources/" + projectArea + "/projectresources", is, "application/atom+xml");
	}

	/**
	 * PUTs a minimal service document with a single "Projects" workspace, sent as text/xml rather
	 * than the Atom type used by the collection calls.
	 */
	public static void createServiceDocument(String jrsURL, String user, String password, String projectArea) throws Exception {		
		InputStream is = JRSUtils.getStream(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><service xmlns=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\">" 
					+"<workspace>"
					+"<atom:title>Projects</atom:title>"
					+"</workspace>"
					+"</service>");
		RESTServices restServices = new RESTServices();
		if (! jrsURL.endsWith("/")) {
			jrsURL = jrsURL + "/";
		}
		restServices.putResource(jrsURL + "resources/" + projectArea + "/servicedocument", is, "text/xml");
	}

	/**
	 * Starts from DefaultValues, then overrides the keys computed from storeValues. Any
	 * RRC_DB_TYPE other than the DB2 enum name, including null, selects ORACLE and its location
	 * format. The data repository and rdfstore use the same JRS_DB_USER and JRS_DB_PSWD. The
	 * tablespace page count of 75000 is set only for DB2.
	 */
	public static void saveParamsToJRSPropertiesFile(Map<String, String> storeValues) throws Exception {
		Set<String> propertiesToComment = new HashSet<String>();
		propertiesToComment.add("com.ibm.team.repository.db.vendor");
		propertiesToComment.add("com.ibm.team.repository.db.jdbc.location");
		propertiesToComment.add("com.ibm.team.repository.db.jdbc.password");

		Map<String, String> propertiesToUpdate = new HashMap<String, String>();
		propertiesToUpdate.putAll(DefaultValues.getDefaultValues());

		boolean dataUsingDB2 = NamesUtils.DBTypes.DB2.toString().equals(storeValues.get("RRC_DB_TYPE"));
		propertiesToUpdate.put("com.ibm.team.repository.db.vendor", dataUsingDB2 ? "DB2" : "ORACLE");
		propertiesToUpdate.put("com.ibm.team.repository.db.jdbc.location", dataUsingDB2 ? 
				JRSUtils.getDB2LocationPropertyValue(
						storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_SERVER.toString()),
						storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_PORT.toString()),
						storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_DB_ALIAS.toString()),
						storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_USER.toString()))
				: JRSUtils.getORALocationPropertyValue(
						storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_SERVER.toString()),
						storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_PORT.toString()),
						storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_DB_GLOBAL_NAME.toString()),
						storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_USER.toString()))	);
		propertiesToUpdate.put("com.ibm.team.repository.db.jdbc.password", storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_PSWD.toString()));
		
		propertiesToUpdate.put("com.ibm.team.jrs.rdfstore.jdbc.url", "jdbc:db2://localhost:" + storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_PORT.toString()) + "/" +
		storeValues.get( DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString()));
		propertiesToUpdate.put("com.ibm.team.jrs.rdfstore.jdbc.user", storeValues.get( JRSSettingsWizardPage.JRSParams.JRS_DB_USER.toString()));
		propertiesToUpdate.put("com.ibm.team.jrs.rdfstore.jdbc.password", storeValues.get( JRSSettingsWizardPage.JRSParams.JRS_DB_PSWD.toString()));
		if(dataUsingDB2)
			propertiesToUpdate.put("com.ibm.team.repository.db.db2.content.tablespace.numpages", new Integer(75000).toString());

		boolean closePage = true;
		// Edits JRS_PATH/server/teamserver.properties, the same file getJRSPathStatus requires.
		File propsFile = new File(storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_PATH.toString()) + File.separator + "server" + File.separator + "teamserver.properties");
		// Commenting out the three database keys runs before the update, and a failure throws at
		// once, so the update never runs on a half-edited file; the message carries the editor's
		// failure reason.
		closePage &= JRSPropsEditor.commentProperties(propsFile, propertiesToComment, false);
		if (!closePage) {
			throw new Exception(NLS.bind(Messages.RRCCannotCommentJRSProperties_Error, JRSPropsEditor.getFailureReason()));
		}
		closePage &= JRSPropsEditor.updateProperties(propsFile, propertiesToUpdate, true);
		if (!closePage) {
			throw new Exception(NLS.bind(Messages.RRCCannotUpdateJRSProperties_Error, JRSPropsEditor.getFailureReason()));
		}	
	}	
}
