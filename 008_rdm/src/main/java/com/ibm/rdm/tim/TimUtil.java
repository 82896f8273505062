package com.ibm.rdm.tim;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.TemplateManager;
import com.tivoli.twg.console.TWGMainGUI;
import com.tivoli.twg.guilibs.TWGDirectoryChooser;
import com.tivoli.twg.guilibs.TWGFileDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Container for some shared/utility functions
 */
public class TimUtil {

	/**
	 * Is the console running on a machine other than the server
	 * 
	 * @return true = neither the local host name nor the local IP matches the server host name
	 */

	static public boolean consoleIsRemote() {
		// Defaults to not remote, so a failed local host lookup or a null server host name reports
		// the console as running on the server.
		boolean consoleRemote = false;

		// Get mainConsole
		TWGMainGUI mainConsole = TWGMainGUI.getMainConsole();
		String hostName;

		hostName = mainConsole.getMainViewPlugIn().getHostname();
		RdmDebug.debug(" remote host name from TWG calls is : " + hostName);

		String consoleHostName = null;
		String consoleHostIp = null;
		InetAddress thisMachine = null;
		try {
			thisMachine = InetAddress.getLocalHost();
			consoleHostName = thisMachine.toString();
		}
		catch (UnknownHostException uhe) {
			// The lookup failure is swallowed; consoleHostName stays null and the comparison below
			// is skipped.
			uhe.getMessage();
		}

		// the local address string has the form "name/ip"
		if (consoleHostName != null && hostName != null) {
			consoleHostIp = consoleHostName.substring(consoleHostName.indexOf("/") + 1);
			consoleHostName = consoleHostName.substring(0, consoleHostName.indexOf("/"));

			RdmDebug.debug(" local host name is " + consoleHostName);
			RdmDebug.debug(" local host Ip is " + consoleHostIp);

			// if neither local host name nor local IP matches the server host name then console is remote
			if (consoleHostName.compareToIgnoreCase(hostName) != 0 && consoleHostIp.compareToIgnoreCase(hostName) != 0)
				consoleRemote = true;
			else
				RdmDebug.debug("running on RDMServer");
		}

		return consoleRemote;
	}

	/**
	 * has the name already been used for an image?
	 * 
	 * @param imageName
	 *            possible new name
	 * @param TM
	 *            template manager used to query the database
	 * @return true = name already used
	 */
	public static boolean nameAlreadyInUse(String imageName, TemplateManager TM) {

		String sqlName;
		// escape single quotes in the name
		sqlName = RdmUtil.verifyFormatSqlString(imageName);

		String sql;
		// sqlName is quoted into the statement, so the single-quote escaping above must run first
		// or a name containing a quote breaks the query.
		sql = "select externalName from RdmImage where externalName = '" + sqlName + '\'';

		Map imagesWithExistingName = TM.queryDb(sql, "com.ibm.rdm.base.DbColumnReturnSingleString");

		// if suggested imageName already exists - return true...
		if (imagesWithExistingName.size() == 1) {
			return true;
		}
		else {
			return false;
		}

	}

	/**
	 * Prompt for and return a directory, starting at the server location
	 * 
	 * @param owningFrame
	 *            owner of the dialog
	 * @param prompt
	 *            dialog title
	 * @return the chosen directory, or null if none was chosen
	 */
	public static ImageEntry getDirectoryViaTwgDialog(JFrame owningFrame, String prompt) {
		return getDirectoryViaTwgDialog(owningFrame, prompt, true);

	}

	/**
	 * Prompt for and return a directory, starting at the server location
	 * 
	 * @param owningFrame
	 *            owner of the dialog
	 * @param prompt
	 *            dialog title
	 * @param directoryCanBeInaccessable
	 *            whether the user may switch between local and server location
	 * @return the chosen directory, or null if none was chosen
	 */
	public static ImageEntry getDirectoryViaTwgDialog(JFrame owningFrame, String prompt, boolean directoryCanBeInaccessable) {
		boolean createFileAtSelection = false;

		TWGDirectoryChooser dirChooser = new TWGDirectoryChooser(owningFrame, prompt);
		// The chooser always opens at the server location, whatever directoryCanBeInaccessable is.
		setInitialLocationToLocal(dirChooser, false);

		// mark the location as changeable
		dirChooser.setLocationChangeable(directoryCanBeInaccessable);

		// Presents the GUI for the directory chooser
		dirChooser.setVisible(true);

		String openDirectory;
		ImageEntry sourceDirectory = null;
		openDirectory = null;

		// convert "/" to the system file separator
		if (dirChooser.getDirectory() != null) {
			// The chosen path is normalised to this machine's separator, e.g. "C:/images/a"
			// becomes "C:\images\a" on Windows.
			openDirectory = dirChooser.getDirectory().replace('/', File.separatorChar);
			// createFileAtSelection is always false here, so the entry is built for an existing
			// directory.
			sourceDirectory = new ImageEntry(openDirectory, createFileAtSelection);
		}

		return sourceDirectory;

	}

	/**
	 * was file source local to console user or on the server
	 * 
	 * @param nonRdmFileDlg
	 *            the file dialog
	 * @return true = source is local
	 */
	public static boolean isSourceLocal(TWGFileDialog nonRdmFileDlg) {
		boolean locationLocal = false;

		// Source location 0 means local to the console; any other value is treated as on the
		// server.
		if (nonRdmFileDlg.getSourceLocation() == 0)
			locationLocal = true;
		return locationLocal;
	}

	/**
	 * was file source local to console user or on the server
	 * 
	 * @param nonRdmFileDlg
	 *            the directory chooser
	 * @return true = source is local
	 */
	public static boolean isSourceLocal(TWGDirectoryChooser nonRdmFileDlg) {
		boolean locationLocal = false;

		if (nonRdmFileDlg.getSourceLocation() == 0)
			locationLocal = true;
		return locationLocal;
	}

	/*
	 * sets the directory source as local or remote depending on boolean parm
	 */
	public static void setInitialLocationToLocal(TWGDirectoryChooser newDlg, boolean initialSourceLocal) {
		if (initialSourceLocal){
			// 0 selects the console-local source and 1 the server, matching the test in
			// isSourceLocal.
			newDlg.setInitialSourceLocation(0);
		}
		else {
			newDlg.setInitialSourceLocation(1);
		}
	}

	/*
	 * sets the file source as local or remote depending on boolean parm
	 */

	public static void setInitialLocationToLocal(TWGFileDialog newDlg, boolean initialSourceLocal) {
		if (initialSourceLocal){
			// Same 0 = local, 1 = server codes as for the directory chooser.
			newDlg.setInitialFileSource(0);
		}
		else {
			newDlg.setInitialFileSource(1);
		}
	}
}
