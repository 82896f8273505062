/*
 * Drives a storage subsystem by launching the SMcli command-line tool as a child process. Each
 * public operation validates its labels, builds a script command string and hands it to
 * runCommandOnConnection, which tries each address of the connection, or to runCommandOnIP for one
 * controller address. runCommandOnIP assembles the argument vector, runSMCliCommand runs it on a
 * CommandRunner thread under a timeout, and checkOutput scans the captured stdout for known error
 * prefixes. FAStTErrorHandler turns the string result code into an int; on success an audit record
 * is written, and some operations also update the in-memory StorageSystem model. Instance fields
 * carry state between these steps (processOutput from the runner to checkOutput, outputLines from
 * checkOutput to discoverSystem's parser, failureReason for the caller), so calls on one instance
 * are meant to run one after another.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.common.setting.DeviceSettingListType;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.common.utils.LabelChecker;
import com.ibm.rdm.sspt.log.SSPTAuditLog;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.HostGroup;
import com.ibm.rdm.sspt.storage.HostType;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.SCSIController;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageAccessor;
import com.ibm.rdm.sspt.storage.StorageConnection;
import com.ibm.rdm.sspt.storage.StoragePool;
import com.ibm.rdm.sspt.storage.StorageSystem;
import com.tivoli.twg.libs.TWGEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * This class implements the StorageAccessor API using the 
 * FAStT (DS4000) smcli CLI
 *
 */
public class FAStTAccessor extends StorageAccessor {
	/**
	 * True once a bare SMcli invocation has returned RC_OK. While it is false, checkEnabled
	 * repeats the probe, so a tool that becomes available later is picked up without a new
	 * accessor.
	 */
	private boolean enabled;
	/**
	 * Copied from TWGEnvironment in the constructor and read only by setQuote; startCommandVector
	 * asks the environment directly instead.
	 */
	private boolean isWindows;
	/**
	 * Stdout of the last process run. runSMCliCommand sets it and checkOutput consumes it inside
	 * runCommandOnIP; every run replaces it, so no other SMcli call may come between the two.
	 */
	private InputStream processOutput;
	/**
	 * Non-empty stdout lines of the most recently checked command, rebuilt by each checkOutput
	 * call; discoverSystem hands it to the profile parser right after the discovery command.
	 */
	private Vector outputLines;
	/**
	 * Quote sequence wrapped around every user label in script commands, chosen once by setQuote.
	 */
	private String QUOTE;
	//define quote character - account for win and unix differences
	private final void setQuote(){
		// On Windows the label quote is a backslash plus a quote, elsewhere a bare quote. Host
		// name h1 thus becomes userLabel=\"h1\" or userLabel="h1" inside the -c script argument.
		if (isWindows==true)
			QUOTE = "\\\"";
		else
			QUOTE = "\"";
	}
	//start building command vector - account for windows and unix differences
	private final Vector startCommandVector() {
		// The vector starts with the program tokens; runCommandOnIP appends the IP and the
		// switches after them, so these must come first.
		Vector v = new Vector();
		// On Windows the launcher executable goes in front of SMcli, and CommandRunner.execute
		// then turns a non-zero exit value into RC_LAUNCHER_PROBLEM.
		if (TWGEnvironment.isWindows()) 
			v.add(WINDOWS_CMD_LAUNCHER);
		v.add(SMCLI_CMD);
		return v;
	}
	//check that SMcli command is functional - test by issuing it with no arguments
	private final void setSMCLIEnabled() {
		log.trace("setSMCLIEnabled - enter");
		// The probe passes no IP or script, and its output is never scanned by checkOutput, so
		// only the runner's code counts. On non-Windows systems any process that starts and ends
		// within the timeout yields RC_OK, whatever its exit value.
		String rc = runSMCliCommand(startCommandVector());
		if (rc.equalsIgnoreCase("RC_OK")) {
			log.debug("setSMCLIEnabled - SMcli command installed and runnable");
			enabled = true;
		}
		else {
			log.debug("setSMCLIEnabled - SMcli command not installed or not runnable");
			enabled=false;
		}
	}
	//invoke setSMCLIEnabled() if flag is not set
	private final void checkEnabled(String method) throws FAStTUsageException {
		// Every public operation calls this first. A failed probe is retried on each operation
		// until it succeeds, and once the flag is true it is not probed again.
		if (!enabled) {
			log.debug("checkEnabled - SMcli was not found before, try again");
			setSMCLIEnabled();
			if (!enabled) {
				String errorMessage = ExceptionMessage.formatMessage("INIT_NO_SMCLI");
				log.warn(method + " - " + errorMessage);
				// Each public method catches this, stores the message in failureReason and returns
				// -18.
				throw new FAStTUsageException(this, errorMessage);
			}
			else
				log.debug("checkEnabled - now SMcli is runnable");
		}
	}
	/**
	 * Checks connectivity to the primary and secondary ip addresses
	 * of the connection whose status is still unknown
	 */
	public int checkConnectivity(StorageConnection storageConnection) {
		try {
			checkEnabled("checkConnectivity");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			// -18 is the code the public methods return for an unavailable SMcli or a rejected
			// label, with failureReason holding the message.
			return -18;
		}
		// The probe script is show "Test Connectivity"; with the platform's quote form. Any run
		// that ends without a recognised error prefix counts as a reachable controller.
		StringBuffer cmd = new StringBuffer(SMCLI_CMD_SHOW);
		cmd.append(QUOTE+"Test Connectivity"+QUOTE);
		cmd.append(";");
		//check primary ip address
		if (storageConnection.getIpAddress() == null) {
			log.warn("checkConnectivity: primary ip is null");
			storageConnection.setIpAddressStatus("Failed");
		}
		else {
			// Only an Unknown status is probed; an address already Valid or Failed keeps its
			// status, so checking again needs the status reset to Unknown first.
			if (storageConnection.getIpAddressStatus().equals("Unknown")) {
				log.debug("checkConnectivity to primary ip " + storageConnection.getIpAddress());
				// Calls runCommandOnIP rather than runCommandOnConnection, because the aim is to
				// test this one address, not to fall back to another.
				if(runCommandOnIP(storageConnection.getIpAddress(), storageConnection.getUserName(), storageConnection.getPassword(),
						cmd.toString()).equals("RC_OK")) {
					log.debug("checkConnectivity to primary ip " + storageConnection.getIpAddress() + "- VALID");
					storageConnection.setIpAddressStatus("Valid");
				}
				else {
					log.warn("checkConnectivity to primary ip " + storageConnection.getIpAddress() + "- FAILED");
					storageConnection.setIpAddressStatus("Failed");
				}
			}
		}
		//check secondary ip address
		if (storageConnection.getSecIpAddress() == null) {
			log.warn("checkConnectivity: secondary ip is null");
			storageConnection.setSecIpAddressStatus("Failed");
		}
		else {
			if (storageConnection.getSecIpAddressStatus().equals("Unknown")) {
				log.debug("checkConnectivity to secondary ip " + storageConnection.getSecIpAddress());
				if(runCommandOnIP(storageConnection.getSecIpAddress(), storageConnection.getUserName(), storageConnection.getPassword(),
						cmd.toString()).equals("RC_OK")) {
					log.debug("checkConnectivity to secondary ip " + storageConnection.getSecIpAddress() + "- VALID");
					storageConnection.setSecIpAddressStatus("Valid");
				}
				else {
					log.warn("checkConnectivity to secondary ip " + storageConnection.getSecIpAddress() + "- FAILED");
					storageConnection.setSecIpAddressStatus("Failed");
				}
			}
		}
		// Results are reported only through the connection's statuses; apart from the -18 case the
		// method returns 0 even when both addresses fail.
		return 0;
	}
	/**
	 * This method can be called to create new storage entities:
	 * -Host
	 * -Host Port/s (ALL ports that would have the same host group name)
	 * -Host Group
	 */
	public int createHostAndPorts(
			StorageSystem storageSystem,
			String hostName,
			Vector allMyPorts,
			String hostgroupName,
			HostType myType,
			Host hostStorage,
			boolean createHostInStorage) {
		log.trace("createHostAndPorts - enter");
		try {
			checkEnabled("createHostAndPorts");
			// All labels are checked before any command is sent, so a bad name returns -18 before
			// the subsystem changes; a null name passes checkUserLabel unchecked.
			checkUserLabel( hostName, "host name");
			checkUserLabel( hostgroupName, "host group name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		// Stays 0 if no host is created and the port vector is empty, which is then the return
		// value.
		int targetcode=0;
		StringBuffer cmdOutput = new StringBuffer(); 
		// With createHostInStorage false only ports are created, and they attach to an existing
		// host named hostName.
		if (createHostInStorage) {
			StringBuffer cmd = new StringBuffer(SMCLI_CMD_CREATE_HOST);
			cmd.append(" userLabel="+QUOTE+hostName+QUOTE);
			cmd.append(" hostGroup="+QUOTE+hostgroupName+QUOTE);
			cmd.append(";");

			//send command
			targetcode = FAStTErrorHandler.getGlobalErrorCode(runCommandOnConnection(storageSystem.getConnection(),cmd.toString(), cmdOutput));
			// cmdOutput receives the IP that accepted the command, not SMcli output, and the audit
			// record stores that IP. The buffer is reused for every port, since
			// runCommandOnConnection clears it before writing.
			if (targetcode != 0) {
				log.warn("createHostAndPorts - comamnd execution failed");
				// Returns the converted error code at once; nothing created earlier in this call
				// is removed.
				return targetcode;
			}
			else {
				//send audit message
				String auditMessage=SSPTAuditLog.formatMessage("STORAGE_CREATE_HOST", hostName, hostgroupName, storageSystem.getName());
				SSPTAuditLog.log(accessorType, cmdOutput.toString(), auditMessage);
			}
		}

		//create the host ports
		int pcount=allMyPorts.size();
		// One hostPort command per FCPort, each sent and audited on its own. The first failure
		// returns immediately, leaving the host and the earlier ports in place.
		for (int kh=0; kh<pcount; kh++){
			FCPort nhp =(FCPort) allMyPorts.elementAt(kh);

			StringBuffer cmd = new StringBuffer(SMCLI_CMD_CREATE_HOST_PORT);
			String portWWN = nhp.getWwpn();
			// The port label is p_ plus the WWPN, so a 16-character WWPN gives an 18-character
			// label, within the 30-character limit that checkUserLabel enforces.
			String portLabel="p_"+nhp.getWwpn();
			try {
				checkUserLabel( portWWN, "port wwn");
				checkUserLabel( portLabel, "port name");
			} catch (FAStTUsageException e) {
				failureReason = e.getMessage();
				return -18;
			}
			cmd.append(" host="+QUOTE+hostName+QUOTE);
			cmd.append(" userLabel="+QUOTE+portLabel+QUOTE);
			cmd.append(" identifier="+QUOTE+portWWN+QUOTE);
			int typeValue=0;
			// Without an explicit HostType the system's default host type index is used; the
			// number goes into the command unquoted as hostType=N.
			if (myType==null)
				typeValue = storageSystem.getDefaultHostType();
			else
				typeValue=myType.getIndex();
			cmd.append(" hostType="+typeValue);
			cmd.append(";");

			//send command
			targetcode = FAStTErrorHandler.getGlobalErrorCode(runCommandOnConnection(storageSystem.getConnection(),cmd.toString(), cmdOutput));
			if (targetcode != 0) {
				log.warn("createHostAndPorts - command execution failed");
				return targetcode;
			}
			else {
				//send audit message - for each port
				String auditMessage = SSPTAuditLog.formatMessage("STORAGE_CREATE_HOSTPORT", hostName, portLabel, portWWN, storageSystem.getName());
				SSPTAuditLog.log(accessorType, cmdOutput.toString(), auditMessage);
			}
		}
		log.trace("createHostAndPorts - exit");
		return targetcode;
	}
	/**
	 * Create Host Group using a command such as:
	 * create hostGroup userLabel="hostgroup1";
	 */
	public int createHostGroup(StorageSystem storageSystem, String hostgroupName, HostGroup hostGroupStorage) {
		log.trace("createHostGroup - enter");
		try {
			checkEnabled("createHostGroup");
			checkUserLabel( hostgroupName, "host group name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		//check if exists in internal structure
		HostGroup hg = storageSystem.getHostGroupByName(hostgroupName);
		// A group already in the in-memory model returns 0 without contacting the subsystem. A
		// group that exists only on the subsystem is not caught here and is left to the SMcli
		// result.
		if (hg!=null)
		{
			log.debug("createHostGroup - hostGroup "+hostgroupName+" already exists in system "+storageSystem.getName());
			return 0;
		}
		StringBuffer cmdOutput=new StringBuffer();
		StringBuffer cmd = new StringBuffer(SMCLI_CMD_CREATE_HOST_GROUP);
		cmd.append(" userLabel="+QUOTE+hostgroupName+QUOTE);
		cmd.append(";");
		// cmdOutput ends up holding the address that accepted the command, which is what the audit
		// record logs.
		int rc = FAStTErrorHandler.getGlobalErrorCode(runCommandOnConnection(storageSystem.getConnection(),
				cmd.toString(), cmdOutput));
		if (rc==0){
			log.debug("createHostGroup - command suceeded");
			//send audit message - value is the ip the command ran on
			String auditMessage = SSPTAuditLog.formatMessage("STORAGE_CREATE_HOSTGROUP", hostgroupName, storageSystem.getName());
			SSPTAuditLog.log(accessorType, cmdOutput.toString(),auditMessage);
			//update internal structures on success 
			storageSystem.createHostGroup(hostgroupName);
		}
		log.trace("createHostGroup - exit");
		return rc;
	}

	/**
	 * Create Single LD BUT using existing pool
	 */
	public int createLD(
			StorageSystem storageSystem,
			StoragePool sourcePool, 
			SCSIController preferedController, 
			String ldName, 
			long sizeInMB) {
		log.trace("createLD - enter");
		try {
			checkEnabled("createLD");
			checkUserLabel( ldName, "volume name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		StringBuffer cmd = new StringBuffer(SMCLI_CMD_CREATE_LUN);
		// Example: pool 2 with RAID 5, name vol1 and 1024 MB gives create logicalDrive array[2]
		// RAIDLevel=5 userLabel="vol1" owner=<controller slot> capacity=1024MB;
		cmd.append(" array["+sourcePool.getNumber()+"]");
		cmd.append(" RAIDLevel="+sourcePool.getRAID());
		cmd.append(" userLabel="+QUOTE+ldName+QUOTE);
		cmd.append(" owner="+preferedController.getSlot());
		cmd.append(" capacity="+sizeInMB+"MB");
		cmd.append(";");
		log.debug("createLD command: "+cmd.toString());
		//send command - use the owner controller ip
		StorageConnection connection = storageSystem.getConnection();
		// Sent only to the preferred controller's own address with the connection's credentials.
		// There is no fallback to other addresses, and no address status is read or updated.
		final int rc = FAStTErrorHandler.getGlobalErrorCode(runCommandOnIP(
				preferedController.getIpAddress(), 
				connection.getUserName(), 
				connection.getPassword(),
				cmd.toString()));
		if (rc == 0){
			//send audit message
			String auditMessage = SSPTAuditLog.formatMessage("STORAGE_CREATE_LD", ldName, new Long(sizeInMB), "RAID"+sourcePool.getRAID(),storageSystem.getName());
			// The audit record stores the controller address the command went to.
			SSPTAuditLog.log(accessorType, preferedController.getIpAddress(), auditMessage);
		}
		log.trace("createLD - exit");
		return rc;
	}


	/**
	 * This command is used to allocate un-used drives from the 
	 * system into a new pool and allocate the requested
	 * storage as 1 volume
	 */
	public int createLDAndPool(
			StorageSystem storageSystem, 
			String ldName, 
			String raidName, 
			int numOfDrivesToAllocate, 
			long sizeInMB, 
			SCSIController preferedController){
		log.trace("createLDAndPool - enter");
		try {
			checkEnabled("createLDAndPool");
			checkUserLabel( ldName, "volume name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		// Converts the RAID name into the number that the RAIDLevel parameter takes, using
		// StorageAPI's mapping.
		int numericRAID = StorageAPI.getRaidLevel(raidName);

		StringBuffer cmd = new StringBuffer(SMCLI_CMD_CREATE_LUN);
		// driveCount[n] lets the subsystem pick n unassigned drives for the new array, unlike the
		// overload below, which names the drives.
		cmd.append(" driveCount["+numOfDrivesToAllocate+"]");
		cmd.append(" RAIDLevel="+numericRAID);
		cmd.append(" userLabel="+QUOTE+ldName+QUOTE);
		cmd.append(" owner="+preferedController.getSlot());
		cmd.append(" capacity="+sizeInMB+"MB");
		cmd.append(";");
		//send command -  use the owner controller ip
		StorageConnection connection = storageSystem.getConnection();
		final int rc = FAStTErrorHandler.getGlobalErrorCode(runCommandOnIP(preferedController.getIpAddress(), 
				connection.getUserName(), connection.getPassword(),cmd.toString()));
		if (rc==0){
			//send audit message
			String auditMessage = SSPTAuditLog.formatMessage("STORAGE_CREATE_LDandPOOL", ldName, new Long(sizeInMB), raidName, new Integer(numOfDrivesToAllocate), storageSystem.getName());
			SSPTAuditLog.log(accessorType, preferedController.getIpAddress(), auditMessage);
		}
		log.trace("createLDAndPool - exit");
		return rc;
	}

	/**
	 * This method creates a volume using a specific set of 
	 * un-used drives which are supplied as input parameters
	 */
	public int createLDAndPool(
			StorageSystem storageSystem, 
			String volumeName, 
			String raidName, 
			Vector allDriveNames, 
			long sizeInMB, 
			SCSIController preferedController  ){
		log.trace("createLDAndPool - enter");
		try {
			checkEnabled("createLDAndPool");
			checkUserLabel( volumeName, "volume name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		int numericRAID = StorageAPI.getRaidLevel(raidName);

		StringBuffer cmd = new StringBuffer(SMCLI_CMD_CREATE_LUN);

		// Drive names are written as given, each followed by a space, neither quoted nor
		// label-checked; names 1,1 and 1,2 give drives=( 1,1 1,2 ).
		cmd.append(" drives=( ");
		int numOfDrivesToAllocate = allDriveNames.size();
		for (int i=0; i<numOfDrivesToAllocate; i++) {
			String hw = (String)allDriveNames.elementAt(i);
			log.debug("createLDAndPool - adding drive number "+i+", name "+hw);
			cmd.append(hw+" ");
		}
		cmd.append(")");
		cmd.append(" RAIDLevel="+numericRAID);
		cmd.append(" userLabel="+QUOTE+volumeName+QUOTE);
		cmd.append(" owner="+preferedController.getSlot());
		cmd.append(" capacity="+sizeInMB+"MB");
		cmd.append(";");
		//send command - use controller specific IP
		StorageConnection connection = storageSystem.getConnection();
		// Like the other volume creations, this goes only to the preferred controller's address.
		final int rc= FAStTErrorHandler.getGlobalErrorCode(
				runCommandOnIP(preferedController.getIpAddress(), connection.getUserName(), 
						connection.getPassword(), cmd.toString()));
		if (rc==0){
			//send audit message
			String auditMessage = SSPTAuditLog.formatMessage("STORAGE_CREATE_LDandPOOL", volumeName, new Long(sizeInMB), raidName, new Integer(numOfDrivesToAllocate),storageSystem.getName());
			SSPTAuditLog.log(accessorType, preferedController.getIpAddress(), auditMessage);
		}
		log.trace("createLDAndPool - exit");
		return rc;
	}
	/**
	 * Create mapping for LUN
	 * example: create mapping logicalDrive="hdisk2" logicalUnitNumber=3 
	 * host="host1";
	 */
	public int createMapping(
			StorageSystem storageSystem, 
			String hostgroupName, 
			String hostName, 
			String volumeName, 
			int sharedLun) {
		log.trace("createMapping - enter");
		try {
			checkEnabled("createMapping");
			checkUserLabel( volumeName, "volume name");
			checkUserLabel(hostName, "host name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		StringBuffer cmd = new StringBuffer(SMCLI_CMD_CREATE_MAPPING);
		cmd.append(" logicalDrive="+QUOTE+volumeName+QUOTE);
		// sharedLun is the logical unit number under which the host sees the volume; hostgroupName
		// does not appear in the command.
		cmd.append(" logicalUnitNumber="+sharedLun);
		cmd.append(" host="+QUOTE+hostName+QUOTE);
		cmd.append(";");
		StringBuffer cmdOutput=new StringBuffer();
		//execute command
		int rc= FAStTErrorHandler.getGlobalErrorCode(
				runCommandOnConnection(storageSystem.getConnection(),cmd.toString(),	cmdOutput));
		if (rc==0){
			log.debug("createMapping - command suceeded");
			//send audit message 
			String auditMessage = SSPTAuditLog.formatMessage("STORAGE_CREATE_MAPPING", hostName, volumeName, new Integer(sharedLun),storageSystem.getName());
			SSPTAuditLog.log(accessorType, cmdOutput.toString(), auditMessage);
		}
		log.trace("createLDAndPool - exit");
		return rc;
	}
	/**
	 * Delete a target host
	 */
	public int deleteHost(
			StorageSystem storageSystem, 
			String hostName) {
		log.trace("deleteHost - enter");
		try {
			checkEnabled("deleteHost");
			checkUserLabel(hostName, "host name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		StringBuffer cmd = new StringBuffer(SMCLI_CMD_DELETE_HOST);
		// Delete commands name their object as a quoted label in square brackets, for example
		// delete host ["h1"];
		cmd.append(" ["+QUOTE+hostName+QUOTE+"]");
		cmd.append(";");
		StringBuffer cmdOutput=new StringBuffer();
		//execute command
		int rc= FAStTErrorHandler.getGlobalErrorCode(
				runCommandOnConnection(storageSystem.getConnection(),cmd.toString(),	cmdOutput));
		if (rc==0){
			log.debug("createMapping - command suceeded");
			//send audit message 
			String auditMessage = SSPTAuditLog.formatMessage("STORAGE_DELETE_HOST", hostName, storageSystem.getName());
			SSPTAuditLog.log(accessorType, cmdOutput.toString(), auditMessage);
		}
		log.trace("deleteHost - exit");
		return rc;
	}
	/**
	 * Delete a host group
	 */
	public int deleteHostGroup(
			StorageSystem storageSystem,  
			String hostgroupName
	) {
		log.trace("deleteHostGroup - enter");
		try {
			checkEnabled("deleteHostGroup");
			checkUserLabel( hostgroupName, "host group name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		StringBuffer cmd = new StringBuffer(SMCLI_CMD_DELETE_HOST_GROUP);
		cmd.append(" ["+QUOTE+hostgroupName+QUOTE+"]");
		cmd.append(";");
		StringBuffer cmdOutput=new StringBuffer();
		//execute command
		int rc= FAStTErrorHandler.getGlobalErrorCode(
				runCommandOnConnection(storageSystem.getConnection(),cmd.toString(),	cmdOutput));
		if (rc==0){
			log.debug("createMapping - command suceeded");
			//send audit message 
			String auditMessage=SSPTAuditLog.formatMessage("STORAGE_DELETE_HOSTGROUP", hostgroupName, storageSystem.getName());
			SSPTAuditLog.log(accessorType, cmdOutput.toString(), auditMessage);
		}
		log.trace("deleteHostGroup - exit");
		return rc;
	}
	/**
	 * Delete a host port
	 */
	public int deleteHostPort( 
			StorageSystem storageSystem,  
			String HostPortName, 
			String HostPortWWN) {
		log.trace("deleteHostPort - enter");
		try {
			checkEnabled("deleteHostPort");
			// Only the label is checked and sent to SMcli; the WWN is used just for the audit
			// record and the model update.
			checkUserLabel( HostPortName, "port name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		StringBuffer cmd = new StringBuffer(SMCLI_CMD_DELETE_HOST_PORT);
		cmd.append(" ["+QUOTE+HostPortName+QUOTE+"]");
		cmd.append(";");
		StringBuffer cmdOutput= new StringBuffer();
		//execute command
		int rc= FAStTErrorHandler.getGlobalErrorCode(
				runCommandOnConnection(storageSystem.getConnection(),cmd.toString(),
						cmdOutput));		
		if (rc==0){
			log.debug("deleteHostPort - command suceeded");
			//send audit message 
			String auditMessage=SSPTAuditLog.formatMessage("STORAGE_DELETE_HOSTPORT", HostPortName, HostPortWWN, storageSystem.getName());
			SSPTAuditLog.log(accessorType, cmdOutput.toString(), auditMessage);
			//update internal structures
			log.debug("deleteHostPort - updating the internal object");
			// The model entry is removed by WWN, so HostPortWWN must match the model even though
			// the subsystem deletes by label.
			storageSystem.deleteHostPort(HostPortWWN);
		}
		log.trace("deleteHostPort - exit");
		return rc;
	}
	/**
	 * Delete LD - the command is issued to the Owner of the LUN
	 */
	public int deleteLD(
			StorageSystem storageSystem, 
			String logicalDriveName) {
		log.trace("deleteLD - enter");
		try {
			checkEnabled("deleteLD");
			checkUserLabel( logicalDriveName, "volume name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		//extract the owner ip
		SCSIController owner = storageSystem.getVolumeOwner(logicalDriveName);
		StringBuffer cmd = new StringBuffer(SMCLI_CMD_DELETE_LUN);
		cmd.append(" ["+QUOTE+logicalDriveName+QUOTE+"]");
		cmd.append(";");
		if (owner == null){
			log.error("deleteLD - failed to find owner of "+logicalDriveName);
			// When the model knows no owner, -6 is returned and no command is sent.
			return -6;
		}
		//send command - use the owner controller ip
		StorageConnection connection = storageSystem.getConnection();
		// Deletion goes straight to the owning controller's address, not through the connection's
		// address list.
		int rc= FAStTErrorHandler.getGlobalErrorCode(
				runCommandOnIP(owner.getIpAddress(), connection.getUserName(), 
						connection.getPassword(), cmd.toString()));
		if (rc==0){
			//send audit message 
			String auditMessage = SSPTAuditLog.formatMessage("STORAGE_DELETE_LD", logicalDriveName, storageSystem.getName());
			SSPTAuditLog.log(accessorType, owner.getIpAddress(), auditMessage);
		}
		log.trace("deleteLD - exit");
		return rc;
	}
	/**
	 * delete Mapping command
	 */
	public int deleteMapping( 
			StorageSystem storageSystem, 
			String hostgroupName, 
			String hostname, 
			String logicalDrive ){
		log.trace("deleteMapping - enter");
		try {
			checkEnabled("deleteMapping");
			checkUserLabel( logicalDrive, "volume name");
			checkUserLabel(hostname, "host name");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		StringBuffer cmd = new StringBuffer(SMCLI_CMD_DELETE_MAPPING);
		// The mapping is identified by the volume and host labels; no LUN number is needed to
		// remove it.
		cmd.append(" logicalDrive="+QUOTE+logicalDrive+QUOTE);
		cmd.append(" host="+QUOTE+hostname+QUOTE);
		cmd.append(";");
		StringBuffer cmdOutput= new StringBuffer();
		//execute command
		int rc= FAStTErrorHandler.getGlobalErrorCode(
				runCommandOnConnection(storageSystem.getConnection(),
						cmd.toString(),cmdOutput));
		if (rc==0){
			log.debug("createMapping - command suceeded");
			//send audit message 
			String auditMessage = SSPTAuditLog.formatMessage("STORAGE_DELETE_MAPPING", hostname, logicalDrive, storageSystem.getName());
			SSPTAuditLog.log(accessorType,cmdOutput.toString(), auditMessage);
		}
		log.trace("deleteMapping - exit");
		return rc;
	}
	/**
	 * This method creates all the internal storage structure
	 * The connection object may hold several ips,
	 * the available ips are tried in turn
	 */
	public int discoverSystem(StorageConnection connection) {
		log.trace("discoverSystem - enter");
		try {
			checkEnabled("createHostGroup");
		} catch (FAStTUsageException e) {
			failureReason = e.getMessage();
			return -18;
		}
		//create the expected storage system which will be filled
		log.debug("discoverSystem - create the storage system structure");
		// A new StorageSystem is registered in the SANStorage singleton before the subsystem is
		// contacted, so it is registered even if the subsystem turns out to be unreachable.
		FAStTStorage fasttStorage = new FAStTStorage(null);
		StorageSystem storageSystem = SANStorage.getInstance().createStorageSystem(this, connection);
		fasttStorage.setStorageSystem(storageSystem);
		storageSystem.setType("FAStT");
		// instantiate the settings on this Device
		// from the settings on the profile of its type
		DeviceSettingListType deviceSettingList = SSPTSettingManager.getManager().getStorageDeviceSettingList("FAStT");
		// Each setting name in the device-type profile becomes a setting on the new system; with
		// no profile the system gets no settings.
		if (deviceSettingList != null) {
			for(int i=0; i < deviceSettingList.getDeviceSettingCount(); ++i){
				storageSystem.createSetting(deviceSettingList.getDeviceSetting(i).getDeviceSettingName());
			}
		}

		//set host port requirement 
		storageSystem.setHostPortRequirement(true);
		//run the discovery command
		log.debug("discoverSystem - run the discovery command");
		// The profile command goes through runCommandOnConnection, trying each available address
		// until one answers.
		int retcode = FAStTErrorHandler.getGlobalErrorCode(
				runCommandOnConnection(connection, SMCLI_CMD_DISCOVERY, new StringBuffer()));
		if (retcode != 0) {
			log.debug("discoverSystem - system is not accessible, set status to LOST_COMMUNICATION");
			storageSystem.setStatus("Lost Communication");
			// An unreachable subsystem still counts as a completed discovery: the system stays in
			// SANStorage, marked Lost Communication, and 0 is returned.
			return 0;
		}
		//parse the structure returned from the command into fasttStorage
		log.debug("discoverSystem - discovery succeeded, parse the returned profile");
		Parser parser = new Parser();
		try {
			// outputLines still holds the discovery command's lines, because nothing has run
			// since. The parser fills fasttStorage and, through it, the registered system.
			parser.parseProfile(outputLines, fasttStorage);
		} catch (ParserException e) {
			failureReason = ExceptionMessage.formatMessage("REASON_FAStT_PARSER");
			log.warn("discoverSystem - " +failureReason+", message: " +e.getMessage());
			// A parse failure undoes the registration made above before returning -6.
			SANStorage.getInstance().removeStorageSystem(storageSystem);
			return -6;
		}
		storageSystem.setStatus("OK");
		log.trace("discoverSystem - exit successfully");
		return 0;
	}///discover storage system

	//reads the command output into outputLines and looks for known failure strings
	private final String checkOutput(InputStream output){
		log.trace("checkOutput - enter");
		// outputLines is replaced, not appended to, so it only ever holds the latest command's
		// output.
		outputLines = new Vector();
		BufferedReader reader = new BufferedReader(new InputStreamReader(output));
		//Read the output Line By Line
		String str=null;
		while (true){
			try {
				str = reader.readLine();
			} catch (IOException e) {
				failureReason = ExceptionMessage.formatMessage("REASON_FAStT_SMCLI_IO");
				log.warn("checkOutput - "+failureReason, e);
				return "RC_IO_INT";
			}
			//if eof, finished
			if (str == null) {
				log.debug("checkOutput - end of stream");
				break;
			}
			// Empty lines are neither stored nor checked.
			if (str.length()==0) {//empty line
				log.debug("checkOutput - empty line");
				continue;
			}
			log.debug("checkOutput - "+str);
			outputLines.add(str);
			// Each line is checked as soon as it is stored, so scanning stops at the first error
			// line, and outputLines keeps only the lines up to and including it.
			if (str.startsWith(SMCLI_ERR_PASSWORD)){
				failureReason = ExceptionMessage.formatMessage("REASON_FAStT_PASSWORD");
				log.warn("checkOutput - "+failureReason);
				return "RC_SMCLI_WRONG_PASSWORD";
			}
			else if (str.startsWith(SMCLI_ERR_NETWORK_FAILURE)) {
				failureReason = ExceptionMessage.formatMessage("REASON_FAStT_NETWORK");
				log.warn("checkOutput - "+failureReason);
				return "RC_SMCLI_NO_NETWORK";
			}
			else if (str.startsWith(SMCLI_ERR_FAIL)) {
				// For a generic failure the message is every stored line joined without a
				// separator, which puts the subsystem's own error text into failureReason.
				StringBuffer msg = new StringBuffer();
				for (int i=0; i<outputLines.size(); i++){
					String line = (String) outputLines.elementAt(i);
					if (line==null || line.length()==0)
						continue;
					else
						msg.append(line);
				}
				failureReason=ExceptionMessage.formatMessage("REASON_FAStT_SMCLI_FAIL", msg.toString());
				log.warn("checkOutput - "+failureReason);
				return "RC_SMCLI_FAIL";
			}
		}//loop over output, no failure code found
		log.trace("checkOutput - exit successfully");
		// RC_OK only means that no known error prefix appeared; the exit value is not looked at
		// here.
		return "RC_OK";		
	}


	//this method is used to run an SMCLI command on the 
	//connection addresses until it succeeds on one of them
	//if a certain ip is unreachable, it is marked as failed
	private final String runCommandOnConnection(StorageConnection connection, 
			String cmd,
			StringBuffer connectedIp){
		log.trace("runCommandOnConnection - enter");
		// rc keeps the code of the last address tried, so after the loop it reflects the final
		// attempt, or the success that ended the loop.
		String rc="RC_OK";
		log.debug("runCommandOnConnection - getting connection's ips");
		Vector ips =connection.getAvailableIPs();
		for (int i=0; i< ips.size(); i++){
			String ip=(String) ips.elementAt(i);
			// A null address is skipped without running anything; RC_NO_IP stays the result only
			// if no later address changes rc.
			if (ip==null){
				log.warn("runCommandOnConnection - connection has null ip address");
				rc = "RC_NO_IP";
				continue;
			}
			// Addresses already marked Failed are skipped, so one network failure keeps an address
			// out of later calls until its status changes.
			if (connection.getIpAddressStatus(ip).equals("Failed")==true){
				log.warn("runCommandOnConnection - ip address is not accessable "+ip);
				rc = "RC_SMCLI_NO_NETWORK";
				continue;
			}
			//may try the command on the ip
			rc = runCommandOnIP(ip, connection.getUserName(), connection.getPassword(), cmd);
			if (FAStTErrorHandler.badErrorCode(rc)==false){
				log.debug("runCommandOnConnection - command succeeded on ip "+ip);
				// On success the buffer is cleared and set to this address, and the address is
				// marked Valid.
				connectedIp.delete(0, connectedIp.length());
				connectedIp.append(ip);
				//update the connection to point at the right ip
				connection.setIPStatus(ip,"Valid");
				break;
			}
			//command failed on this ip
			log.debug("runCommandOnConnection - command failed on ip "+ip);
			//on a network failure mark the ip as unreachable
			if (rc=="RC_SMCLI_NO_NETWORK"){
				log.debug("Unreachable IP address: "+ip);
				connection.setIPStatus(ip, "Failed");
			}
		}
		// failureReason is set here only when the last address was null; other failures keep the
		// reason set by checkOutput or runCommandOnIP.
		if (rc.equalsIgnoreCase("RC_NO_IP")){
			failureReason = ExceptionMessage.formatMessage("REASON_FAStT_NO_IP", connection.getStorageName());
			log.warn("runCommandOnConnection - "+failureReason);
		}
		log.trace("runCommandOnConnection - exit");

		return rc;
	}
	//this method builds the SMcli command line for the given ip and runs it
	private final String runCommandOnIP(
			String ip,
			String user,
			String password,
			String cmd){
		log.trace("runCommandOnIP - enter");
		log.trace("runCommandOnIP - checking the arguments");
		// A null or empty address fails with RC_BAD_ARGS before any process starts.
		if (ip==null || ip.length()==0){
			failureReason = ExceptionMessage.formatMessage("REASON_FAStT_NULL_IP");
			log.warn("runCommandOnIP - "+failureReason);
			return "RC_BAD_ARGS";
		}
		//construct the command
		Vector v =startCommandVector();
		// The tokens follow the program tokens in this order: the address, -n user, -p password,
		// -c script. Each switch is added only when its value is present, and user and password
		// also only when non-empty.
		v.add(ip);
		if (user!= null){
			if (user.length()>0){
				v.add("-n");
				v.add(user);
			}
		}
		if (password!= null){
			if (password.length()>0){
				v.add("-p");
				v.add(password);
			}
		}

		if (cmd!=null){
			v.add("-c");
			v.add(cmd);
		}
		//run the command
		String rc = runSMCliCommand(v);
		// The runner's code is checked first. Only when it is not an error is the stored process
		// output scanned, and the scan result becomes the return code.
		if (FAStTErrorHandler.badErrorCode(rc)==true)
			log.warn("runCommandOnIP - error running the command rc: "+rc);
		else
			rc = checkOutput(processOutput);
		log.trace("runCommandOnIP - exit, rc="+rc);
		return rc;
	}
	//checks the length and the characters of a label passed to SMcli
	private final void checkUserLabel(String s, String objectType) throws FAStTUsageException {
		log.trace("checkUserLabel - enter, userLabel="+s);
		// A null label passes as valid without further checks.
		if (s==null){
			log.warn("checkUserLabel - received null parameter");
			return;
		}
		String errorMessage;
		log.debug("checkUserLabel - checking the length");
		// Labels longer than 30 characters are rejected; exactly 30 passes.
		if (s.length()>30){
			errorMessage = ExceptionMessage.formatMessage("USAGE_SMCLI_LABEL_LENGTH", s, objectType, new Integer(30));
			log.warn("checkUserLabel - "+errorMessage);
			throw new FAStTUsageException(this, errorMessage);
		}
		log.debug("checkUserLabel - checking for disallowed characters");
		// LabelChecker decides which characters are disallowed; the first one it finds is reported
		// in the message.
		Character c = LabelChecker.findDissallowedChar(s);
		if (c!=null) {
			errorMessage = ExceptionMessage.formatMessage("USAGE_SMCLI_LABEL_CHAR", s,objectType, c);
			log.warn("checkUserLabel - "+errorMessage);
			throw new FAStTUsageException(this, errorMessage);
		}
		log.trace("checkUserLabel - exit");
	}

	/**
	 * executes an SMCLI command, keeps the process output and returns
	 * the result code from CommandRunner. 
	 * 
	 * @param cmd - command tokens to execute 
	 */

	private final String runSMCliCommand(Vector cmd){
		log.trace("runSMCliCommand - enter");
		// A new runner is made for every command, because execute starts the thread and a thread
		// can be started only once.
		CommandRunner runner = new CommandRunner(this, cmd);
		String rc = runner.execute(SMCLI_TIMEOUT);
		// Read after execute returns, so this is the buffered stdout of a finished process, or
		// null when the process never started or was timed out.
		processOutput = runner.getOutput();
		log.debug("runSMCliCommand - exit");
		return rc;
	}//runCommand

	//this helper class runs an SMCLI command in a separate thread
	private static class CommandRunner extends Thread{
		final FAStTAccessor accessor;

		private Log log;
		/**
		 * The command vector copied into an array, in order, for Runtime.exec.
		 */
		private String[] commandTokens; 
		private InputStream commandOutput;
		private int commandExitValue;
		private String retCode;
		/**
		 * Set true by execute and false on timeout. run() goes back to waiting after an
		 * interruption while it is true, and gives up with RC_SMCLI_TIMEOUT once it is false.
		 */
		private volatile boolean run;

		public void run(){
			log.debug("run - enter");
			Runtime run = Runtime.getRuntime();
			Process process;
			try {
				log.debug("run - starting process");
				// With a token array, each vector element reaches the process as one argument, so
				// the script after -c stays a single argument.
				process = run.exec(commandTokens);
			} catch (IOException e1) {
				log.debug("run - execption starting process");
				// A process that cannot start yields RC_IO_INT and leaves commandOutput null.
				retCode = "RC_IO_INT";
				return;//no point continuing here
			}
			log.debug("run - process started sucessfully");
			final InputStream stdout = process.getInputStream();
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// A separate thread drains stdout while the process runs, so a large profile cannot
			// fill the pipe and stall the process before waitFor returns.
			Thread reader = new Thread() {
				public void run() {
					byte[] b = new byte[4096];
					int n;
					try {
						while ((n = stdout.read(b)) != -1)
							buffer.write(b, 0, n);
					} catch (IOException e) {}
				}
			};
			// Daemon, so a reader that never finishes does not keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
			while (this.run){
				try {
					log.debug("run - waiting for process to end");
					process.waitFor();//if exited before interrupted, 
					//we should not ignore it.
					reader.join();
					log.debug("run - process exited, get the exitValue and output stream");
					// The stdout stream is drained while the process runs and kept in memory,
					// so it stays readable after the process is destroyed.
					commandOutput = new ByteArrayInputStream(buffer.toByteArray());
					commandExitValue = process.exitValue();
					log.debug("run - exitValue="+commandExitValue +", destroying the process");
					process.destroy();
					retCode = "RC_OK";
					return;

				} catch (InterruptedException e) {
					log.debug("run - wait interrupted");
					//if stopped not by the expected reason, ignore the exception
					if (this.run==false){
						log.debug("run - will not continue");
						retCode = "RC_SMCLI_TIMEOUT";
						return;
					}
				}	
			}
		}

		/**
		 * Runs run() on this thread and polls every 100 ms until it ends or the timeout in seconds
		 * passes; with 120 s the deadline is the start time plus 120000 ms.
		 */
		String execute(int timeout){//in sec
			log.debug("execute - enter");
			final int sleepTime=100; 

			//calculate when should we stop - timeout after the given number of seconds
			long startTime = System.currentTimeMillis();
			long endTime = startTime+timeout*1000;
			log.debug("execute - startTime="+startTime +", endTime= "+endTime +", sleepTime="+sleepTime);
			long currTime=0;
			// Must be true before start(), otherwise run() would skip its wait loop and return
			// with retCode still null.
			run=true;

			//start the thread and then wait for it to end, or timeout
			log.debug("execute - starting the helper thread");
			start();
			log.debug("execute - helper thread is started, wait for it to die or timeout to elapse");
			while (isAlive()){
				currTime = System.currentTimeMillis();
				log.debug("execute - currTime="+currTime);
				if (currTime> endTime){
					log.debug("execute - timeout elapsed, don't wait any more");
					break; 
				}
				try {
					log.debug("execute - wait more");
					sleep(sleepTime);
				} catch (InterruptedException e) {}
			}
			log.debug("execute - exited wait, checking the reason");
			//if left because of timeout, stop the thread by force
			if (isAlive()){
				log.debug("execute - exited because of the timeout, stop the thread by force");
				run=false;
				interrupt();
				while (isAlive()){};//wait for the thread to get interrupted and die
			}
			// On Windows the exit value is the launcher's, so a non-zero value turns RC_OK into
			// RC_LAUNCHER_PROBLEM; elsewhere the exit value is ignored.
			if (retCode.equalsIgnoreCase("RC_OK") && 
					TWGEnvironment.isWindows()){
				if (commandExitValue==0)
					retCode = "RC_OK" ;
				else//if windows then relate to the ssptLauncher result value
					retCode = "RC_LAUNCHER_PROBLEM";
			}
			log.debug("execute - exiting, return code: "+retCode);
			return retCode;
		}
		/**
		 * Non-null only if run() saw the process complete.
		 */
		InputStream getOutput(){
			return commandOutput;
		}
		//logging
		private final void initLog() {
			// The class is resolved once and cached in the static commandRunnerClass field, so
			// later runners reuse it.
			Class cl = commandRunnerClass;
			if (cl==null) {
				// The name is the JVM descriptor of an array of CommandRunner; with isClass false,
				// classForName returns the component type, which is CommandRunner itself.
				cl = classForName( "[Lcom.ibm.rdm.sspt.storage.fasttInterface.FAStTAccessor$CommandRunner;", false);
				commandRunnerClass = cl;
			}
			log = SSPTLogFactory.getLog(cl.getName());
		}

		CommandRunner(FAStTAccessor accessor, Vector cmd){
			this.accessor = accessor;
			initLog();
			log.trace("constructor - enter");
			commandTokens = new String[cmd.size()];
			cmd.copyInto(commandTokens);
			log.debug("constructor - command arguments:");
			for (int i=0; i<commandTokens.length; i++){
				//do not log the password that follows the -p switch
				String token = (i>0 && "-p".equals(commandTokens[i-1])) ? "****" : commandTokens[i];
				log.debug("constructor - argument "+i+" - "+token);	
			}
			log.trace("constructor - exit");
		}
	} ///class CommandRunner

	//utility inner class for SMcli usage problems
	private static class FAStTUsageException extends Exception {
		final FAStTAccessor accessor;

		/**
		 * Carries the usage message that the public methods copy into failureReason.
		 */
		public FAStTUsageException(FAStTAccessor accessor, String msg) {
			super(msg);
			this.accessor = accessor;
		}

	}

	static Class fasttAccessorClass;
	static Class commandRunnerClass;
	/**
	 * Loads the named class; with isClass false it returns the component type, so an array
	 * descriptor yields its element class. A missing class is rethrown as NoClassDefFoundError.
	 */
	static Class classForName(String className, boolean isClass) {
		Class result;
		try { 
			result = java.lang.Class.forName(className); 
			if (!isClass) result = result.getComponentType();
		} 
		catch (ClassNotFoundException x) { 
			String msg = x.getMessage();
			throw new java.lang.NoClassDefFoundError(msg); 
		} 
		return result;
	}
	private static Log log;
	static {
		// The same cached lookup as in CommandRunner.initLog; the logger is named after
		// FAStTAccessor and shared by all instances.
		Class cl = fasttAccessorClass;
		if (cl==null) {
			cl = classForName("[Lcom.ibm.rdm.sspt.storage.fasttInterface.FAStTAccessor;", false);
			fasttAccessorClass = cl;
		}
		log = SSPTLogFactory.getLog(cl.getName());
	}
	//START Constructor helper methods
	private final void initState(){
		enabled = false;
		isWindows = false;
	}
	
	/**
	 * Constructor
	 */
	public FAStTAccessor() {
		// initState comes first. The SMcli probe may run before isWindows is set, because
		// startCommandVector asks the environment directly, but setQuote must come after the
		// isWindows assignment.
		initState();
		log.trace("FAStTAccessor - enter");
		// accessorType is passed with every audit record this accessor writes.
		accessorType = new String(ACCESSOR_TYPE_FAStT);
		log.debug("FAStTAccessor - will check SMcli availability");
		setSMCLIEnabled();
		isWindows = TWGEnvironment.isWindows();
		if (isWindows)
			log.debug("FAStTAccessor - runtime environment is Windows");
		else 
			log.debug("FAStTAccessor - runtime environment is not Windows");
		setQuote();
		log.trace("FAStTAccessor - exit");
	}


	//output strings which may be returned by SMcli
	public static final String SMCLI_RESULT = "SMcli completed successfully";
	/**
	 * checkOutput compares the start of each output line with SMCLI_ERR_FAIL, SMCLI_ERR_PASSWORD
	 * and SMCLI_ERR_NETWORK_FAILURE, mapping them to RC_SMCLI_FAIL, RC_SMCLI_WRONG_PASSWORD and
	 * RC_SMCLI_NO_NETWORK.
	 */
	public static final String SMCLI_ERR_FAIL = "SMcli failed.";
	public static final String SMCLI_ERR_PASSWORD = "Error 30";
	public static final String SMCLI_ERR_PASSWORD2 = "Please re-enter the password.";
	public static final String SMCLI_ERR_OWNERSHIP = "Error 1011";
	public static final String SMCLI_ERR_NETWORK_FAILURE = "Network errors were detected";
	private static final String SMCLI_CMD = "SMcli";
	/**
	 * In seconds; execute turns 120 into a deadline 120000 ms after the start.
	 */
	private static final int SMCLI_TIMEOUT = 120;//in sec
	/**
	 * Script whose output is the profile that discoverSystem parses.
	 */
	private static final String SMCLI_CMD_DISCOVERY = "show storagesubsystem profile ;";
	private static final String SMCLI_CMD_CREATE_HOST = "create host";
	private static final String SMCLI_CMD_DELETE_HOST = "delete host";
	private static final String SMCLI_CMD_CREATE_HOST_GROUP = "create hostGroup";
	private static final String SMCLI_CMD_DELETE_HOST_GROUP = "delete hostGroup";
	private static final String SMCLI_CMD_CREATE_HOST_PORT = "create hostPort";
	private static final String SMCLI_CMD_DELETE_HOST_PORT = "delete hostPort";
	private static final String SMCLI_CMD_CREATE_LUN = "create logicalDrive";
	private static final String SMCLI_CMD_DELETE_LUN = "delete logicalDrive";
	private static final String SMCLI_CMD_CREATE_MAPPING = "create mapping";
	private static final String SMCLI_CMD_DELETE_MAPPING = "delete mapping";
	/**
	 * The trailing space separates the keyword from the quoted name appended after it.
	 */
	private static final String SMCLI_CMD_SHOW = "show ";
	/**
	 * Put in front of SMcli on Windows; its exit value decides whether execute reports
	 * RC_LAUNCHER_PROBLEM.
	 */
	private static final String WINDOWS_CMD_LAUNCHER = "ssptLauncher.exe ";
}
