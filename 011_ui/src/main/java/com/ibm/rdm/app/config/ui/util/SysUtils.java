package com.ibm.rdm.app.config.ui.util;

import com.ibm.rdm.app.config.ui.DB2DataSettingsWizardPage.DB2DataParams;
import com.ibm.rdm.app.config.ui.DB2IndexSettingsWizardPage.DB2IdxParams;
import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage.JRSParams;
import com.ibm.rdm.app.config.ui.OracleDataSettingsWizardPage.ORADataParams;
import com.ibm.rdm.app.config.ui.WASSettingsWizardPage.WASParams;
import com.ibm.rdm.app.config.ui.util.NamesUtils.DBTypes;
import com.ibm.rdm.app.config.ui.util.NamesUtils.ServerTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * This class is used as Utility class for providing general services to RRC Config UI
 *
 */
public class SysUtils {
	
	/**
	 * This variable contains the path to temporary directory used for processing used for scripts generation
	 */
	public static String _temporaryDirectoryPath = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
	
	private static boolean loggingEnabled;
	
	/** OS dependent error level handler for database type host running Windows or Unix/Linux */
	private static String[] errLevelHndl;
	
	/**
	 * Tests whether the port is already active
	 * 
	 * @param port	port to test
	 * @return		true if port is active; false otherwise
	 */
	public static boolean isThePortActive(int port) {
		
		// Try to bind a socket to specified port
		try {
			// Binding succeeds only when nothing else listens on the port; any IOException,
			// including a missing permission for low ports, is reported as "active".
			ServerSocket socket = new ServerSocket(port);
			socket.close();
		}
		// If for some reason port is busy, return failure
		catch(IOException e) {
			RRCLogger.warn(NLS.bind(Messages.RRCCannotOpenPort_Warning, port), e);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Provides list of writable drives.
	 * 
	 * @return	array with drives or an empty array
	 */
	public static String[] getWritableDrives() {
		
		// Filter writable drives - exclude A and B
		File[] roots = File.listRoots();
		
		ArrayList<String> drives = new ArrayList<String>(roots.length);
		
		for(File root : roots) {
			try {
				// Roots starting with A or B are skipped without probing them, so canWrite is
				// never called on those drives.
				if(root.getAbsolutePath().toUpperCase().startsWith("A") || //$NON-NLS-1$
				   root.getAbsolutePath().toUpperCase().startsWith("B")) { //$NON-NLS-1
					continue;
				}
				else if(!root.canWrite()) {
					continue;
				}
				
				drives.add(root.getAbsolutePath());
			}
			catch(Exception ex) {
				RRCLogger.warn(NLS.bind(Messages.RRCCannotCheckDrive_Warning, root.getPath()), ex);
			}
		}
		
		return drives.toArray(new String[0]);
	}
	
	/**
	 * Checks whenever configuration parameters are updated by checking the 
	 * values of DB2 Index Administrator user password,
	 * DB2 Index Database Alias
	 * 
	 * @return	true if configuration is updated; false otherwise
	 */
	public static boolean isConfigurationUpdated() {
		
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		
		// The configuration counts as not updated only when both values are empty; either one
		// being set is enough to return true.
		if("".equals(store.getString(DB2IdxParams.DB2_IDX_ADMIN_PSWD.toString())) && //$NON-NLS-1$
		   "".equals(store.getString(DB2IdxParams.DB2_IDX_DB_ALIAS.toString()))) { //$NON-NLS-1$
			return false;
		}
		
		return true;
	}
	
	/**
	 * Logs all given parameters except passwords
	 * 
	 * @param title		title to display
	 * @param values	parameter values to log
	 */
	public static void logConfigurationValues(String title, Map<String, String> values) {
		
		Set<String> keys = values.keySet();
		
		RRCLogger.debug(title + "STORE DUMP BEGIN"); //$NON-NLS-1$
		
		for(String key : keys) {
			
			// Password keys are skipped so they never reach the debug log; any new password
			// parameter must be added to this list or it will be logged in clear text.
			if(JRSParams.JRS_ADMIN_PSWD.toString().equals(key) || 
			   JRSParams.JRS_DB_PSWD.toString().equals(key) || 
			   JRSParams.JRS_DB_PSWD2.toString().equals(key) ||
			   DB2DataParams.DB2_DATA_ADMIN_PSWD.toString().equals(key) ||
			   ORADataParams.ORA_DATA_ADMIN_PSWD.toString().equals(key) ||
			   DB2IdxParams.DB2_IDX_ADMIN_PSWD.toString().equals(key)) {
				continue;
			}
			
			RRCLogger.debug(key + " : " + values.get(key)); //$NON-NLS-1$
		}
		
		RRCLogger.debug("STORE DUMP END"); //$NON-NLS-1$
	}
	/**
	 * Tries to obtain parameters from a given file
	 * 
	 * @param paramsFilePath	path to the properties file
	 * @return					map with configuration parameter values
	 * @throws Exception		if the file cannot be read or a required parameter is missing
	 */
	public static Map<String,String> getConfigurationValues(String paramsFilePath) throws Exception {
		Properties props = new Properties();
		// The input stream is never closed here, and any missing or unreadable file surfaces as
		// the thrown exception.
		props.load(new FileInputStream(paramsFilePath));
		
		// Prepare parameters
		Map<String,String> storeValues = new HashMap<String, String>();
		storeValues.put("RRC_DB_TYPE", (String)props.get("RRC_DB_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
		storeValues.put("JRS_SERVER_TYPE", (String)props.get("JRS_SERVER_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
		storeValues.put("WAS_AUTO_CONFIG", (String)props.get("WAS_AUTO_CONFIG")); //$NON-NLS-1$ //$NON-NLS-2$
		
		for(int i = 0; i < JRSParams.values().length; i++) {
			// JRS_DB_PSWD2 has no key of its own in the file: it is filled from the JRS_DB_PSWD
			// entry, so both map keys always carry the same password value.
			Object value = props.get(i == JRSParams.JRS_DB_PSWD2.ordinal() ? JRSParams.JRS_DB_PSWD.toString() : JRSParams.values()[i].toString());
			if(value == null) {
				throw new Exception(JRSParams.values()[i].toString() + " not initialized"); //$NON-NLS-1$
			}
			
			storeValues.put(JRSParams.values()[i].toString(), (String)value);
		}
		
		if(ServerTypes.WAS.toString().equals((String)props.get("JRS_SERVER_TYPE"))) { //$NON-NLS-1$
			for(int i = 0; i < WASParams.values().length; i++) {
				Object value = props.get(WASParams.values()[i].toString());
				// A missing WAS value only fails when WAS_AUTO_CONFIG is exactly "true"; otherwise
				// the key is still put into the map, with a null value.
				if(value == null && "true".equals(props.get("WAS_AUTO_CONFIG"))) { //$NON-NLS-1$ //$NON-NLS-2$
					throw new Exception(WASParams.values()[i].toString() + " not initialized"); //$NON-NLS-1$
				}
				
				storeValues.put(WASParams.values()[i].toString(), (String)value);
			}
		}
		
		// DB2 and Oracle data blocks are chosen by exact, case-sensitive string match on
		// RRC_DB_TYPE; any other value adds neither block and raises no error.
		if(DBTypes.DB2.toString().equals((String)props.get("RRC_DB_TYPE"))) { //$NON-NLS-1$
			for(int i = 0; i < DB2DataParams.values().length; i++) {
				Object value = props.get(DB2DataParams.values()[i].toString());
				if(value == null) {
					throw new Exception(DB2DataParams.values()[i].toString() + " not initialized"); //$NON-NLS-1$
				}
				
				storeValues.put(DB2DataParams.values()[i].toString(), (String)value);
			}
		}
		
		if(DBTypes.ORACLE.toString().equals((String)props.get("RRC_DB_TYPE"))) { //$NON-NLS-1$
			for(int i = 0; i < ORADataParams.values().length; i++) {
                Object value = props.get(ORADataParams.values()[i].toString());
				if(value == null) {
					throw new Exception(ORADataParams.values()[i].toString() + " not initialized"); //$NON-NLS-1$
				}
				
				storeValues.put(ORADataParams.values()[i].toString(), (String)value);
			}
		}
		
		// DB2 index parameters are required whatever RRC_DB_TYPE is, so an Oracle-only file must
		// still define every DB2IdxParams key.
		for(int i = 0; i < DB2IdxParams.values().length; i++) {
			Object value = props.get(DB2IdxParams.values()[i].toString());
			if(value == null) {
				throw new Exception(DB2IdxParams.values()[i].toString() + " not initialized"); //$NON-NLS-1$
			}
			
			storeValues.put(DB2IdxParams.values()[i].toString(), (String)value);
		}
		
		return storeValues;
	}
	
	/**
	 * Tries to obtain configurations parameters from a configuration store
	 * 
	 * @return	data wrapper with configuration parameter values
	 */
	public static Map<String,String> getConfigurationValues() {
		
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		
		// Prepare parameters
		Map<String,String> storeValues = new HashMap<String, String>();
		storeValues.put("RRC_DB_TYPE", store.getString("RRC_DB_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
		storeValues.put("JRS_SERVER_TYPE", store.getString("JRS_SERVER_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
		storeValues.put("WAS_AUTO_CONFIG", store.getString("WAS_AUTO_CONFIG")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// JRS parameters
		for(int i = 0; i < JRSParams.values().length; i++) {
			// Unlike the file-based overload, every parameter group is read here regardless of
			// database or server type, and missing keys come back as the store's default string
			// rather than causing an error.
			storeValues.put(JRSParams.values()[i].toString(), store.getString(JRSParams.values()[i].toString()));
		}
		
		// WAS parameters (store them always)
		for(int i = 0; i < WASParams.values().length; i++) {
			storeValues.put(WASParams.values()[i].toString(), store.getString(WASParams.values()[i].toString()));
		}
		
		// DB2 parameters (store them always)
		for(int i = 0; i < DB2DataParams.values().length; i++) {
			storeValues.put(DB2DataParams.values()[i].toString(), store.getString(DB2DataParams.values()[i].toString()));
		}
		
		// ORACLE parameters (store them always)
		for(int i = 0; i < ORADataParams.values().length; i++) {
			storeValues.put(ORADataParams.values()[i].toString(), store.getString(ORADataParams.values()[i].toString()));
		}
		
		// DB2 Index parameters
		for(int i = 0; i < DB2IdxParams.values().length; i++) {
			storeValues.put(DB2IdxParams.values()[i].toString(), store.getString(DB2IdxParams.values()[i].toString()));
		}
		
		return storeValues;
	}
	
	/**
	 * Unpacks contents from RDM plugin to targeted directory
	 * 
	 * @param pathToUnzipFrom	path inside RDM to search in
	 * @param pathToUnzipTo		path outside the plugin where contents of RDM plugin is placed
	 * @param errorString		reference holder for any error that occurs
	 * @return					true if unpacking was successful; false otherwise
	 */
	public static boolean unpackResources(String pathToUnzipFrom, String pathToUnzipTo, String[] errorString) {
		
		// Check if destination folder is valid
		File destination = new File(pathToUnzipTo);
		if(!destination.exists()) {
			errorString[0] = NLS.bind(Messages.RRCDestinationDoesNotExist_Error, destination.getPath());
			return false;
		}
		else if(destination.isFile()) {
			errorString[0] = NLS.bind(Messages.RRCDestinationIsNotDirectory_Error, destination.getPath());
			return false;
		}
		else if(!destination.canWrite()) {
			errorString[0] = NLS.bind(Messages.RRCDestinationNoWriteAccess_Error, destination.getPath());
			return false;
		}
		
		// Append separator if it's not provided
		if(!pathToUnzipTo.endsWith(File.separator)) {
			// The separator is appended because target paths below are built by plain string
			// concatenation with the entry file name.
			pathToUnzipTo += File.separator;
		}
		
		// Find bundle - com.ibm.rdm.app.config.ui
		Bundle b = Platform.getBundle("com.ibm.rdm.app.config.ui"); //$NON-NLS-1$
		
		// Find entries contained in the given folder
		URL[] urls = FileLocator.findEntries(b, new Path(pathToUnzipFrom));
		
		// The emptiness check assumes findEntries returns an array rather than null when nothing
		// matches the folder.
		if(urls.length == 0) {
			errorString[0] = Messages.RRCNoResourceFilesFound_Error;
			return false;
		}
		
		// Extract files
		try {
			
			// Only *.xml files directly in the folder are copied; the false flag stops recursion
			// into subfolders.
			Enumeration<?> indexFiles = b.findEntries(pathToUnzipFrom, "*.xml", false); //$NON-NLS-1$
			
			while(indexFiles.hasMoreElements()) {
				
				Object url = indexFiles.nextElement();
				if(url instanceof URL) {
					
					// Obtain destination file
					File newFile = new File(((URL)url).getPath());
					// Only the entry's file name is kept, so bundle folder structure is flattened
					// into the destination folder.
					newFile = new File(pathToUnzipTo + newFile.getName());
					
					// createNewFile fails when the file already exists, so unpacking twice into
					// the same folder stops at the first existing file.
					if(!newFile.createNewFile()) {
						throw new Exception(NLS.bind(Messages.RRCCannotCreateFile_Error, newFile.getAbsolutePath()));
					}
					
					copyFile(((URL)url).openStream(), new FileOutputStream(newFile));
				}
			}
			
			return true;
		}
		catch(Exception e) {
			// Failures while copying are logged and reported through errorString; the method
			// returns false.
			RRCLogger.error(Messages.RRCCannotUnpackResources_Error, e);
			errorString[0] = Messages.RRCCannotUnpackResources_Error;
		}
		
		return false;
	}

	/**
	 * Extracts WAS files to given location (usually a temporary folder)
	 * 
	 * @param pathToUnzipTo	target location
	 * @param errorString	reference holder for any error that occurs
	 * @return				true if unpacking was successful; false otherwise
	 */
	public static boolean unpackWASFiles(String pathToUnzipTo, String[] errorString) {
		
		// Check if target folder is valid
		File destination = new File(pathToUnzipTo);
		if(!destination.exists()) {
			errorString[0] = NLS.bind(Messages.RRCTargetDoesNotExist_Error, destination.getPath());
			return false;
		}
		else if(destination.isFile()) {
			errorString[0] = NLS.bind(Messages.RRCTargetIsNotDirectory_Error, destination.getPath());
			return false;
		}
		else if(!destination.canWrite()) {
			errorString[0] = NLS.bind(Messages.RRCTargetNoWriteAccess_Error, destination.getPath());
			return false;
		}
		
		// Append separator if it's not provided
		if(!pathToUnzipTo.endsWith(File.separator)) {
			pathToUnzipTo += File.separator;
		}
		
		// Find bundle - com.ibm.rdm.app.config.ui
		Bundle b = Platform.getBundle("com.ibm.rdm.app.config.ui"); //$NON-NLS-1$
		
		java.net.URL[] urls = FileLocator.findEntries(b, new Path("setup/jacl/")); //$NON-NLS-1$
		
		if(urls.length == 0) {
			errorString[0] = Messages.RRCNoFilesFound_Error;
			return false;
		}
		
		// Extract files
		try {
			
			// Only *.jacl files directly in setup/jacl/ are copied, without recursing into
			// subfolders.
			Enumeration<?> jaclFiles = b.findEntries("setup/jacl/", "*.jacl", false); //$NON-NLS-1$
			
			while(jaclFiles.hasMoreElements()) {
				
				Object url = jaclFiles.nextElement();
				if(url instanceof URL) {
					
					// Obtain destination file
					File newFile = new File(((URL)url).getPath());
					newFile = new File(pathToUnzipTo + newFile.getName());
					
					if(!newFile.createNewFile()) {
						throw new Exception(NLS.bind(Messages.RRCCannotCreateTargetFile_Error, newFile.getAbsolutePath()));
					}
					
					copyFile(((URL)url).openStream(), new FileOutputStream(newFile));
				}
			}
			
			return true;
		}
		catch(Exception e) {
			// As in unpackResources, a copy failure is logged and the caller receives false.
			RRCLogger.error(Messages.RRCCannotUnpackFiles_Error, e);
			errorString[0] = Messages.RRCCannotUnpackFiles_Error;
		}
		
		return false;
	}

	/**
	 * Generates a unique folder under a temporary directory
	 * 
	 * @return	unique folder name on success; null otherwise
	 */
	public static File getUniqueTemporaryFolder() {
		
		// Generate a unique ID for temporary folder
		String name = UUID.randomUUID().toString();
		
		// Generate temporary location
		File newDir = new File(_temporaryDirectoryPath.endsWith(File.separator) ?
							   _temporaryDirectoryPath + name + File.separator :
							   _temporaryDirectoryPath + File.separator + name + File.separator);
		
		// Check if new folder was successfully created
		if(!newDir.mkdir()) {
			return null;
		}
		
		return newDir;
	}
	
	/**
	 * Deletes a directory and its contents.
	 * 
	 * @param directory		directory to be deleted
	 * @return				true if all elements are successfully deleted; false otherwise 
	 */
	public static boolean deleteDirectory(File directory) {
		// Handle trivial case
		if(directory.isFile()) {
			return directory.delete();
		}
		
		// Remove children of the directory
		boolean overallStatus = true;
		// listFiles returns null for a path that is neither a file nor a readable directory, which
		// makes this loop throw.
		for(File subFile : directory.listFiles()) {
			// Every child is attempted even after a failure; the status only records whether all
			// deletions succeeded.
			overallStatus &= deleteDirectory(subFile);
		}
		
		// Finally, try to remove current folder (should be successful; otherwise last status will be false)
		overallStatus &= directory.delete();
		
		return overallStatus;
	}

	/**
	 * Checks if given user already exists on the current machine
	 * 
	 * @param username	name of the user to check
	 * @return			true if user exists; false otherwise
	 */
	public static boolean doesUserExist(String username) {
		
		// Results output
		StringBuffer output = new StringBuffer(500);
		
		// The result reflects only whether the command succeeded; the captured output is
		// discarded.
		if(isLocalOSWindows()) {
			return Runner.execCmd(new String[] { "net", "user", username }, null, output); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			return Runner.execCmd(new String[] { "id", username }, null, output); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks if given windows group already exists on the current machine
	 * 
	 * @param groupname		name of the group to check
	 * @param msg			will contain last system's message
	 * @return				true if the group exists; false otherwise
	 */
	public static boolean doesWinGroupExist(String groupname, String[] msg) {
		
		// Results output
		StringBuffer output = new StringBuffer(500);
		
		boolean exists = Runner.execCmd(new String[] { "net", "localgroup", groupname }, null, output); //$NON-NLS-1$ //$NON-NLS-2$
		
		if(!exists) {
			msg[0] = output.toString();
		}
		
		return exists;
	}
	
	/**
	 * Creates a new user in current machine
	 * 
	 * @param username	name of the user
	 * @param password	password associated with the user being created
	 * @param msg		will contain last system's message
	 * @return			true if user was successfully created; false otherwise
	 */
	public static boolean createWinUser(String username, String password, String[] msg) {
		
		StringBuffer output = new StringBuffer(500);
		
		boolean created = Runner.execCmd(new String[] { "net", "user", username, password, "/add" }, null, output); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if(!created) {
			msg[0] = output.toString();
		}
		
		return created;
	}
	
	/**
	 * Obtains primary group of given user
	 * 
	 * @param username	name of the user to obtain primary group for
	 * @param msg		will contain last system's message
	 * @return			name of the group or null if something goes wrong
	 */
	public static String getPrimaryGroup(String username, String[] msg) {
		
		StringBuffer output = new StringBuffer(500);
		
		boolean created = Runner.execCmd(new String[] { "groups", username }, null, output); //$NON-NLS-1$
		
		if(!created) {
			msg[0] = output.toString();
			return null;
		}
		
		// The first whitespace-separated token of the groups output is returned as the primary
		// group; an empty output yields null.
		StringTokenizer tokenizer = new StringTokenizer(output.toString());
		if(!tokenizer.hasMoreElements()) {
			return null;
		}
		
		return tokenizer.nextToken();
	}
	
	/**
	 * Obtains user's name
	 * 
	 * @return	name of the user
	 */
	public static String whoAmI() {
		
		StringBuffer output = new StringBuffer(500);
		
		// The command's success is not checked, so a failure yields an empty or error-text name
		// rather than null.
		Runner.execCmd("whoami", null, output); //$NON-NLS-1$
		
		return output.toString().trim();
	}
	
	/**
	 * Adds an existing user to specified group
	 * 
	 * @param username	name of the user
	 * @param group		name of the group
	 * @param msg		will contain last system's response
	 * @return			true if user was successfully added to given group; false otherwise
	 */
	public static boolean addUserToGroup(String username, String group, String[] msg) {
		
		StringBuffer output = new StringBuffer(500);
		
		boolean added = Runner.execCmd(new String[] { "net", "localgroup", group, username, "/add" }, null, output); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if(!added) {
			msg[0] = output.toString();
		}
		
		return added;
	}
	
	/**
	 * Removes existing user from specified group
	 * 
	 * @param username	name of the user
	 * @param group		name of the group
	 * @param msg		will contain last system's response
	 * @return			true if user was successfully removed from given group; false otherwise
	 */
	public static boolean removeUserFromGroup(String username, String group, String[] msg) {
		
		StringBuffer output = new StringBuffer(500);
		
		boolean removed = Runner.execCmd(new String[] { "net", "localgroup", group, username, "/delete" }, null, output); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if(!removed) {
			msg[0] = output.toString();
		}
		
		return removed;
	}
	
	/**
	 * Provides logging status
	 * 
	 * @return	true if logging is enabled; false otherwise
	 */
	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}
	
	/**
	 * Utility method for copying a file content to another location
	 * 
	 * @param is			input stream
	 * @param fos			file output stream
	 * @throws IOException	if any I/O error occurs
	 */
	public static void copyFile(InputStream is, FileOutputStream fos) throws IOException {
		
		// The loop copies in 4096-byte chunks until read returns -1; a read of zero bytes just
		// writes nothing and continues.
		byte[] buffer = new byte[4096];
		int length; 
		
		while(true) {
			length = is.read(buffer);
			if(length < 0) break;
			
			fos.write(buffer, 0, length);
		}
		
		fos.flush();
		// Both streams are closed here on success, so callers must not reuse them; on an exception
		// neither stream is closed.
		is.close();
		fos.close();
	}
	
	public static String getRepotoolsUnixCmd(String jazzServerPath, String oracleJDBCpath, String[] parameters)
    throws Exception
	{
		// Null server path or parameter array returns null instead of a command string.
		if(jazzServerPath == null || parameters == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(1000);
		
		//remove quotes if present
		if(jazzServerPath.startsWith("\"")) //$NON-NLS-1$
		{
			jazzServerPath = jazzServerPath.substring(1);
		}
		
		if(jazzServerPath.endsWith("\"")) //$NON-NLS-1$
		{
			jazzServerPath = jazzServerPath.substring(0, jazzServerPath.length() - 1);
		}
		//append trailing separator
		if(!jazzServerPath.endsWith(File.separator))
		{
			jazzServerPath = jazzServerPath + File.separator;
		}
		//RELEVANT VALUES
		sb.append(jazzServerPath);
		sb.append("server/linux/ibm-java2-i386-50/jre/bin/java "); //$NON-NLS-1$
		sb.append("-Xmx512M "); //$NON-NLS-1$
		sb.append("-Dcom.ibm.team.repository.provision.profile=./provision_profiles "); //$NON-NLS-1$
		sb.append("-Dorg.eclipse.emf.ecore.plugin.EcorePlugin.doNotLoadResourcesPlugin=true "); //$NON-NLS-1$
		sb.append("-Djava.awt.headless=true "); //$NON-NLS-1$
		//special handling for ORACLE jdbc files
		if(oracleJDBCpath != null)
		{
			// The Oracle JDBC path is wrapped in quotes so a path containing spaces stays a single
			// system property value.
			sb.append("-DORACLE_JDBC=\""); //$NON-NLS-1$
			sb.append(oracleJDBCpath);
			sb.append("\" "); //$NON-NLS-1$
		}
		
		sb.append("-jar \""); //$NON-NLS-1$
		sb.append(jazzServerPath);
		sb.append("repotools/eclipse/plugins/org.eclipse.equinox.launcher_1.0.1.R33x_v20080118.jar\" "); //$NON-NLS-1$
		sb.append("-application com.ibm.team.repotools.rcp.repotools_application "); //$NON-NLS-1$
		// Each parameter is followed by a space, so the command always ends with a trailing space
		// and parameters are not quoted here.
		for(int i=0; i<parameters.length; i++)
		{
			sb.append(parameters[i]);
			sb.append(" "); //$NON-NLS-1$
		}
		
		RRCLogger.debug(sb.toString());
		return sb.toString();		
	}

	public static String getRepotoolsWinCmd(String jazzServerPath, String oracleJDBCpath, String[] parameters)
	{
		if(jazzServerPath == null || parameters == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(1000);
		
		//open quote around java executable path
		sb.append("\""); //$NON-NLS-1$
		
		//remove quotes if present
		if(jazzServerPath.startsWith("\"")) //$NON-NLS-1$
		{
			jazzServerPath = jazzServerPath.substring(1);
		}
		
		if(jazzServerPath.endsWith("\"")) //$NON-NLS-1$
		{
			jazzServerPath = jazzServerPath.substring(0, jazzServerPath.length() - 1);
		}
		//append trailing separator
		if(!jazzServerPath.endsWith(File.separator))
		{
			jazzServerPath = jazzServerPath + File.separator;
		}
		//RELEVANT VALUES
		sb.append(jazzServerPath);
		sb.append("server\\win32\\ibm-java2-i386-50\\jre\\bin\\java\" "); //$NON-NLS-1$
		sb.append("-Xmx512M "); //$NON-NLS-1$
		sb.append("-Dcom.ibm.team.repository.provision.profile=./provision_profiles "); //$NON-NLS-1$
		sb.append("-Dorg.eclipse.emf.ecore.plugin.EcorePlugin.doNotLoadResourcesPlugin=true "); //$NON-NLS-1$
		sb.append("-Djava.awt.headless=true "); //$NON-NLS-1$
		//special handling for ORACLE jdbc files
		if(oracleJDBCpath != null)
		{
			sb.append("-DORACLE_JDBC=\""); //$NON-NLS-1$
			sb.append(oracleJDBCpath);
			sb.append("\" "); //$NON-NLS-1$
		}
		
		sb.append("-jar \""); //$NON-NLS-1$
		sb.append(jazzServerPath);
		sb.append("repotools\\eclipse\\plugins\\org.eclipse.equinox.launcher_1.0.1.R33x_v20080118.jar\" "); //$NON-NLS-1$
		sb.append("-application com.ibm.team.repotools.rcp.repotools_application "); //$NON-NLS-1$
		for(int i=0; i<parameters.length; i++)
		{
			sb.append(parameters[i]);
			sb.append(" "); //$NON-NLS-1$
		}
		
		RRCLogger.debug(sb.toString());
		return sb.toString();		

	}
	
	/**
	 * Returns script lines that store the error level and, if it differs from the given halt value,
	 * terminate db2 and exit with that error level in local OS context.
	 * The lines are built once and reused on later calls.
	 * 
	 * @return	script lines of the error level handler
	 */
	public static String[] getErrorLevelHandler(int haltValue)
	{
		// The handler is cached on first call, so haltValue only takes effect the first time;
		// later calls return the same lines even with a different haltValue.
		if(errLevelHndl != null)
			return errLevelHndl;
		
		if(SysUtils.isLocalOSWindows())
		{
			// Example with haltValue 4: the second line becomes if "%ERRLVL%" NEQ "4" (, so only
			// error level 4 continues the script and any other level, including 0, runs db2
			// terminate and exits.
			errLevelHndl = new String[]{ 
					"SET ERRLVL=%errorlevel%",
					"if \"%ERRLVL%\" NEQ \""+haltValue+"\" (",
					"db2 terminate >NUL:",
					"exit %ERRLVL% )"
			};
		}
		else
		{
			// The error level is captured into ERRLVL first because the following test command
			// would otherwise overwrite $?.
			errLevelHndl = new String[]{ 
					"ERRLVL=$?",
					"if [ \"$ERRLVL\" != \""+haltValue+"\" ]; then",
					"db2 terminate >/dev/null",
					"exit $ERRLVL",
					"fi"
			};			
		}
		return errLevelHndl;
	}
    /**
     * convenience method for checking whether the local OS is Windows
     * 
     * @return	true if the local OS is Windows; false otherwise
     */
    public static boolean isLocalOSWindows()
    {
    	// This depends on the os.name property starting with "Windows"; a null property would
    	// throw here.
    	return System.getProperty("os.name").startsWith("Windows");
    }

    /**
	 * Unzips the RDM's internally held zip archive to provided location
	 *
	 * @param zipRelativePath
	 * @param pathToUnzipTo
	 * @param errorString
	 * @return true if unzipping was successful; false otherwise
	 */
	public static boolean unzipResources(String zipRelativePath, String pathToUnzipTo, String[] errorString)
	{
		// Check if destination folder is valid
		File destination = new File(pathToUnzipTo);
		if(!destination.exists()) {
			errorString[0] = Messages.RRCInvalidZipDestination_Error;
			return false;
		}
		else if(destination.isFile()) {
			errorString[0] = Messages.RRCNonDirectoryZipDestination_Error;
			return false;
		}
		else if(!destination.canWrite()) {
			errorString[0] = Messages.RRCCannotWriteToDestination_Error;
			return false;
		}
		
		// Find bundle: com.ibm.rdm.app.config.ui
		Bundle b = Platform.getBundle("com.ibm.rdm.app.config.ui"); //$NON-NLS-1$
		
		//find path
		java.net.URL[] urls = FileLocator.findEntries(b, new Path(zipRelativePath));
		// Only the first matching URL is opened as the archive.
		if(urls.length==0)
		{
			errorString[0] = Messages.RRCCannotFindZip_Error;
			return false;
		}
		
		ZipInputStream zStream = null;
		try
		{
			zStream=new ZipInputStream(urls[0].openStream());
		}
		catch(Exception e)
		{
			errorString[0] = e.getMessage();
			return false;
		}
		
		//target path holder
		try
		{
			ZipEntry entry = null;
			// Entry names are resolved against the destination folder, whose URI is taken after
			// validation.
			EntryPath path = new EntryPath(destination.toURI());
			while( ( entry = zStream.getNextEntry() ) != null )
			{
				if(entry.isDirectory())
				{			
					// A directory entry whose parent does not yet exist is not created here, since
					// mkdir creates only one level.
					new File(path.getEntryPath(entry.getName())).mkdir();
					continue;
				}
				
				// Obtain destination file
				File entryTarget = new File(path.getEntryPath(entry.getName()));

				// Create missing parent directories
				File   parent  = entryTarget.getParentFile();
				// mkdirs already creates every missing ancestor, so after a success the loop
				// climbs to an existing parent and ends.
				while(!parent.exists()) {
					if(!parent.mkdirs()) {
						errorString[0] = NLS.bind(Messages.RRCCannotCreateZipSubfolder_Error, parent.getAbsolutePath());
						return false;
					}
					parent = parent.getParentFile();
				}
				
				// Existing files are kept and then overwritten by the stream below, so repeated
				// unzipping replaces contents.
				if(!entryTarget.exists() && !entryTarget.createNewFile())
				{
					errorString[0] = NLS.bind(Messages.RRCCannotCreateZipFile_Error, entry.getName());
					return false;
				}
				
				FileOutputStream fos = new FileOutputStream(entryTarget);
				byte[] buffer = new byte[4096];
				int length;
				
				while(true) {
					length = zStream.read(buffer);
					if(length < 0) break;
					
					fos.write(buffer, 0, length);
				}
				
				fos.flush();
				fos.close();
				// closeEntry advances past the current entry so getNextEntry starts on the next
				// one.
				zStream.closeEntry();
			}
			zStream.close();
			return true;
		}
		catch(IOException e)
		{
			// On a read or write failure the open zip stream and any open file stream are not
			// closed.
			errorString[0] = NLS.bind(Messages.RRCErrorUnpackingZip_Error, e.getMessage());
			RRCLogger.error(e.getMessage(), e);
			return false;
		}
	}

}
