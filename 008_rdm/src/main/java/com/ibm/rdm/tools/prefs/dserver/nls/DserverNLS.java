package com.ibm.rdm.tools.prefs.dserver.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.tools.prefs.dserver.DserverConstants;

/**
 * Contains all D-Server hardcoded String constants.
 */
public class DserverNLS
	extends RDMResourceBundle
	implements DserverConstants
{
	/**
	 * Key/value table built once by the constructor. Each row is a two-element array of a String
	 * key and its String text. The field stays null until initContents assigns it.
	 */
	private Object[][] oContents;

	/**
	 * Returns the array built by initContents, so its rows are fixed once the constructor has
	 * finished.
	 */
	public Object[][] getContents()
	{
		// The field itself is returned, not a copy, so a caller that writes into a row changes
		// what every later call to getContents returns.
		return oContents;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.template.base.RDMResourceBundle#getParentBundleName()
	 */
	public String getParentBundleName()
	{
		
		// The parent is named by a plain string literal, so a renamed or moved parent class is not
		// caught by the compiler. The string must match that class's package and name exactly.
		return "com.ibm.rdm.template.base.nls.BaseNLS";
	}

	/**
	 * Fills oContents with rows in the order shown, and the block comments group those rows by
	 * screen. Values starting with <html> use <BR> tags for line breaks, so edit their wording as
	 * markup. Connections_tipVersionMismatch keeps %remoteversion% and %currentversion% as literal
	 * tokens, and nothing here replaces them. The Invalid_ messages only state limits, such as
	 * 1024 to 65535 for the master HTTP port or multiples of 512 for blocksizes. This class checks
	 * none of them, so a changed limit needs its message edited too. Leading spaces in
	 * Transaction_lbManyTrans and the Dserver_Status_ values are part of the text.
	 */
	private final void initContents()
	{
		/**
		 * A list of all hardcoded values in the D-Server folder.
		 */
		oContents = new Object[][] {
				/*
				 * D-Server UI (Main)
				 */
				{"Main_Title", "Deployment Server Management Options"},
				{"Main_DserverName", "D-Server Name"},
				{
						"Main_msgCancel",
						"<html>Are you sure you want to exit the <br>" +
								"RDM D-Server Options without saving any " +
								"changes?"},
				{
						"Main_msgDserverRestartWarnAll",
						"<html>You have changed setting on the Deployment " +
								"Server that will require <BR>"
								+ "it to be restarted.  This will terminate " +
								"any transactions currently<BR>"
								+ "in progress on the D-Server. Are you sure " +
								"you wish to continue? <BR>"
								+ "Choose Yes to keep these changes and " +
								"proceed, or No to return to the <BR>"
								+ "settings and modify them.</html>"},
				/*
				 * D-Server UI (Action Buttons)
				 */
				{"Dserver_pbClose", "Close"},
				{"Dserver_pbRefresh", "Refresh"},
				/*
				 * Connection tab-related
				 */
				{"Connections", "Connections"},
				{"Connections_tbConnectionOptions", "Connection Options"},
				{"Connections_ckDserverEnabled", "D-Server Enabled"},
				{"Connections_ServerIdentification", "Network Setup"},
				{"Connections_lbDserverName", "D-Server Name:"},
				{"Connections_lbIP", "IP Address:"},
				{"Connections_lbSubnetMask", "Subnet Mask:"},
				{"Connections_lbHttpPort", "HTTP Port:"},
				{"Connections_pbAdd", "Add Server..."},
				{"Connections_pbDelete", "Delete Server"},
				{
						"Connections_lbConfirmDelete",
						"Are you sure you want to delete the selected " +
								"D-Server?"},
				{"Connections_lbConfirm", "Delete Confirmation"},
				{
						"Connections_tipConfigureRDS",
						"The IP address for a Remote D-Server must be " +
								"changed at the Remote D-Server."},
				// Shown as a tooltip; keep the line breaks formatted as below.
				{"Connections_tipVersionMismatch",
				 "<html>There is a version mismatch for this D-Server. " +
				 "The Remote D-Server is<BR>" +
				 "at version %remoteversion% and your Master D-Server is " +
				 "at version %currentversion%.<BR>" +
				 "Please upgrade to the correct version."},
				/*
				 * Multicast tab-related
				 */
				{"Multicast", "Multicast"},
				{"Multicast_tbMulticastOptions", "Multicast Options"},
				{"Multicast_ckMulticastEnabled", "Multicast Enabled"},
				{"Multicast_tbMtftpTimeouts", "MTFTP Timeouts (seconds):"},
				{"Multicast_lbMtftpListen", "Client Listen:"},
				{"Multicast_lbMtftpDelay", "Client Delay:"},
				{"Multicast_MtftpSettings", "Multicast Configuration:"},
				{"Multicast_lbMtftpStartIp", "Start IP:"},
				{"Multicast_lbMtftpPoolSize", "Pool Size:"},
				{"Multicast_lbMtftpPort", "Port:"},
				{"Multicast_MtftpServer", "MTFTP Server:"},
				{"Multicast_lbMtftpServerPort", "Start Port:"},
				{"Multicast_lbMtftpServerPortRange", "Port Range:"},
				{"Multicast_MtftpBlocksize", "MTFTP Blocksize (bytes):"},
				{"Multicast_lbMtftpGetBlocksize", "Get Blocksize:"},
				{"Multicast_lbMtftpPutBlocksize", "Put Blocksize:"},
				/*
				 * Replication tab-related
				 */
				{"Replication", "Replication"},
				{"Replication_tbReplicationOptions", "Replication Options"},
				{"Replication_tbLargeHours", "Large-File Hours:"},
				{"Replication_tbSmallHours", "Small-File Hours:"},
				{
						"Replication_lbLargeThreshold",
						"Large-File Threshold (MB):"},
				{"Replication_lbLargeStart", "Start:"},
				{"Replication_lbLargeEnd", "End:"},
				{"Replication_lbSmallStart", "Start:"},
				{"Replication_lbSmallEnd", "End:"},
				{"Replication_Status", "Status"},
				{"Replication_ckReplicationEnabled", "Replication Enabled"},
				{"Replication_pbTransactionList", "Transaction List..."},
				/*
				 * Subnets tab-related
				 */
				{"Subnets", "Subnets"},
				{"Subnets_tbNewSubnetInfo", "New Subnet Information"},
				{"Subnets_tbSubnetOptions", "Subnet Options"},
				{"Subnets_pbAdd", "Add Subnet..."},
				{"Subnets_pbDelete", "Delete Subnet"},
				{"Subnets_pbManage", "Manage All Subnets..."},
				{"Subnets_SubnetIP", "Subnet IP"},
				{"Subnets_SubnetMask", "Subnet Mask"},
				{"Subnets_Manage", "Subnet Management"},
				{"Subnets_msgConfirmDelete",
			 "Are you sure you want to delete the selected Subnet?"},
				{"Subnets_ttlConfirmDelete", "Confirm Deletion"},
				{"Subnets_msgToolTxtDserverAssign", "Click for D-Server Assignment"},
				/*
				 * Transaction list-related
				 */
				{"Transaction_List", "Transaction List - "},
				{"Transaction_lbTime", "Scheduled Time"},
				{"Transaction_lbFile", "File"},
				{"Transaction_lbStatus", "Status"},
				{"Transaction_lbSize", "Size"},
				{"Transaction_lbType", "Type"},
				{"Transaction_lbNoTrans",
				 "No transactions for this Deployment Server"},
				{"Transaction_lbOneTrans",
			 "1 transaction for this Deployment Server"},
				{"Transaction_lbManyTrans",
			 " transactions for this Deployment Server"},
				{"Transaction_RequestedTrue", "User Initiated"},
				{"Transaction_RequestedFalse", "Automatic Update"},
				{"Transaction_titleConfirm", "Confirm Transaction Deletion"},
				{"Transaction_msgDelete",
			 "Are you sure you want to delete the selected Transaction?"},
				/*
				 * Add Subnet/Remote D-Server dialog (DSAddDialog)
				 */
				{"Add_Subnet", "Add Subnet"},
				{"Add_Dserver", "Add D-Server"},
				{
				 "Add_msgDserverInvalid",
				 "The D-Server configuration is invalid."},
				{"Add_msgSubnetInvalid", "The subnet mask is invalid."},
				{"Add_titleInvalid", "Invalid Settings"},
				/*
				 * Validation error-related for the Options UI/Dialog
				 */
				{"ValidationTitle", "Validation Error"},
				{
				 "Invalid_msgMasterHttpPort",
				 "<html>Invalid HTTP port specified. Value must be between " +
						 "1024 and 65535.</html>"},
				{
				 "Invalid_msgRemoteHttpPort",
				 "<html>Invalid HTTP port specified. Value must be between " +
						 "80 and 65535.</html>"},
				{
				 "Invalid_msgMtftpPoolSize",
				 "<html>Invalid Multicast Pool Size specified. Value must be " +
						 "between 10 and 255.</html>"},
				{
				 "Invalid_msgMtfpPort",
				 "<html>Invalid Multicast Port specified.  Value must be " +
						 "between 70 and 65535.</html>"},
				{
				 "Invalid_msgMtfpIp",
				 "<html>Invalid Multicast Start IP specified.  Value must be " +
						 "between 226.0.1.1 and 239.255.255.1.</html>"},
				{
				 "Invalid_msgSamePorts",
				 "<html>The HTTP port and MTFTP port must be different!</html>"},
				{
				 "Invalid_msgMtftpServerPort",
				 "<html>Invalid MTFTP Server Starting Port specified.  Value " +
						 "must be between 4016 and 65535.</html>"},
				{
				 "Invalid_msgMtftpServerPortRange",
				 "<html>Invalid MTFTP Server Port Range specified. Value must " +
						 "be between 10 and 1000.</html>"},
				{
				 "Invalid_msgMtftpGetBlocksize", "<html>Invalid " +
						 "MTFTP Get Blocksize specified. Value must be " +
						 "between 512 and 8192.</html>"},
				{
				 "Invalid_msgMtftpPutBlocksize", "<html>Invalid " +
						 "MTFTP Put Blocksize specified. Value must be between " +
						 "512 and 2560.</html>"},
				{
				 "Invalid_msgMtftpBlocksizeMultiple", "<html>Invalid " +
						 "MTFTP Blocksize specified. Value must be a multiple " +
						 "of 512.</html>"},
				{
				 "Invalid_msgTimeoutMtftpListen", "<html>The MTFTP Client " +
						 "Listen Timeout must be greater than 0.</html>"},
				{
				 "Invalid_msgTimeoutMtftpDelay", "<html>The MTFTP Client " +
						 "Delay Timeout must be greater than 0.</html>"},
				/*
				 * Status states for the D-Server icon (on System UI)
				 */
				{
				 "Dserver_Status_Mismatch",
				 "   Deployment Server Status: Version Mismatch"},
				{
				 "Dserver_Status_Online",
				 "   Deployment Server Status: Online"},
				{
				 "Dserver_Status_Offline",
				 "   Deployment Server Status: Offline"},

				/**
				 * Required MNEMONICS for accessibility
				 */
				{"Main_DserverName_Mnemonic", "N"},
				{"Dserver_pbClose_Mnemonic", "C"},
				{"Dserver_pbRefresh_Mnemonic", "R"},
				{"Replication_ckReplicationEnabled_Mnemonic", "B"},
				{"Replication_lbLargeThreshold_Mnemonic", "L"},
				{"Replication_lbLargeStart_Mnemonic", "S"},
				{"Replication_lbLargeEnd_Mnemonic", "E"},
				{"Replication_lbSmallStart_Mnemonic", "t"},
				{"Replication_lbSmallEnd_Mnemonic", "n"},
				{"Replication_Status_Mnemonic", "U"},
				{"Replication_pbTransactionList_Mnemonic", "r"},
				{"Connections_ckDserverEnabled_Mnemonic", "B"},
				{"Connections_pbAdd_Mnemonic", "A"},
				{"Connections_pbDelete_Mnemonic", "D"},
				{"Connections_lbDserverName_Mnemonic", "N"},
				{"Connections_lbIP_Mnemonic", "I"},
				{"Connections_lbSubnetMask_Mnemonic", "M"},
				{"Connections_lbHttpPort_Mnemonic", "R"},
				{"Multicast_ckMulticastEnabled_Mnemonic", "u"},
				{"Multicast_lbMtftpListen_Mnemonic", "L"},
				{"Multicast_lbMtftpDelay_Mnemonic", "D"},
				{"Multicast_lbMtftpStartIp_Mnemonic", "T"},
				{"Multicast_lbMtftpPoolSize_Mnemonic", "Z"},
				{"Multicast_lbMtftpPort_Mnemonic", "P"},
				{"Multicast_lbMtftpServerPort_Mnemonic", "S"},
				{"Multicast_lbMtftpServerPortRange_Mnemonic", "g"},
				{"Multicast_lbMtftpGetBlocksize_Mnemonic", "e"},
				{"Multicast_lbMtftpPutBlocksize_Mnemonic", "B"},
				{"Subnets_pbAdd_Mnemonic", "A"},
				{"Subnets_pbDelete_Mnemonic", "D"},
				{"Subnets_pbManage_Mnemonic", "M"},
				{"Subnets_SubnetIP_Mnemonic", "I"},
				{"Subnets_SubnetMask_Mnemonic", "M"},
		};
	}

	/**
	 * Builds the whole table at construction, so the first call to getContents already sees every
	 * row.
	 */
	public DserverNLS()
	{
		// This call must run before getContents is used. Without it, oContents stays null and
		// getContents returns null instead of the table.
		initContents();
	}
}
