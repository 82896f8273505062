/*
 * Supplies the English text for the Server and System preference pages as key/value rows for the
 * RDMResourceBundle base class. The constructor fills oContents through initContents, and
 * getContents returns that array. getParentBundleName names the ToolsNLS class as the parent
 * bundle. Mnemonic rows reuse a label's key with _Mnemonic appended.
 */
package com.ibm.rdm.tools.prefs.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * Contains all preferences hardcoded String constants
 *
 */
public class PrefsNLS
	extends RDMResourceBundle
{
	/**
	 * Rows of a String key and its String text. Null until the constructor runs initContents.
	 */
	private Object[][] oContents;

	public Object[][] getContents()
	{
		// Returns the field itself, not a copy, so writes into a row change what later calls
		// return.
		return oContents;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.template.base.RDMResourceBundle#getParentBundleName()
	 */
	public String getParentBundleName()
	{
		// The parent class name is a plain string literal, so the compiler does not check it. It
		// must match that class's package and name exactly.
		return "com.ibm.rdm.template.tools.nls.ToolsNLS";
	}

	/**
	 * Yes and No carry no screen prefix, unlike the other labels. Each mnemonic row holds one
	 * letter for its label: for example, Server_lblWolRetries_Mnemonic holds N for "Number of
	 * retries:".
	 */
	private final void initContents()
	{		
		/**
		 * A list of all hardcoded values in the preferences folder.
		 */
		oContents = new Object[][] {
				/*
				 * Server
				 */
				{"Server", "Server"},
				{"Server_tbServerOptions", "Server Options"},
				{"Server_tbTimeouts", "Timeouts"},
				{"Server_tbTimeKeepTransactions", "Time to Keep Replication Transactions"},
				{"Server_tbScanTask", "Scan Task"},
				{"Server_lblServerWaitSys", "Time for Server to wait for a System response (minutes):"},
				{"Server_lblScanWaitUser", "Time for Scan to wait for a user's response to questions (minutes):"},
				{"Server_lbDefaultScanTask", "Default Scan Task:"},
				{"Server_lbScanOn", "Scan Enabled"},
				{"Server_lbScanOff", "Scan Disabled"},
				{"Server_lblKeepSuccess", "Time after success (minutes):"},
				{"Server_lblKeepError", "Time after error (minutes):"},
				{"Server_tbWol", "Wake-On-Lan"},
				{"Server_lblWolRetries", "Number of retries:"},
				{"Server_lblWolTimeout", "Time between retries (seconds):"},
				/*
				 * System
				 */
				{"System", "System"},
				{"System_tbSystemOptions", "System Options"},
				{"System_tbTimeouts", "Timeouts"},
				{"System_lblSysWaitServer", "Time for System to wait for a Server response (seconds):"},
				{"System_tbAllowForced", "Allow Forced Shutdown of remote systems using Director Agent:"},
				{"Yes", "Yes"},
				{"No", "No"},
				/*
				 * Messages and mnemonics
				 */
				{"Prefs_msgConfirmCancel","<html>Are you sure you want to exit the RDM <BR>Options without saving changes?</html>"},
				{"Prefs_msgValidation","Validation Error"},
				{"Server_lblServerWaitSys_Mnemonic","S"},
				{"Server_lblScanWaitUser_Mnemonic","u"},
				{"Server_lbDefaultScanTask_Mnemonic","f"},
				{"Server_lblKeepSuccess_Mnemonic","a"},
				{"Server_lblKeepError_Mnemonic","r"},
				{"Server_lbScanOn_Mnemonic","e"},
				{"Server_lbScanOff_Mnemonic","D"},
				{"Server_lblWolRetries_Mnemonic","N"},
				{"Server_lblWolTimeout_Mnemonic","b"},
				{"System_lblSysWaitServer_Mnemonic","S"},
				{"System_tbAllowForced_Mnemonic","F"},
				{"Yes_Mnemonic", "Y"},
				{"No_Mnemonic", "N"},				
		};
	}

	public PrefsNLS()
	{
		// Without this call, getContents would return null.
		initContents();
	}
}
