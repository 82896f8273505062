/*
 * Handles the commands of a scan task run against one managed server. processCommandLine sends
 * each command to a handler. The handlers fetch output files from the target (user.out, scan.out)
 * and load them as properties from the temp directory, deleting each file once it is read. The
 * loaded values then update the platform inventory, rename the system, fill in fibre and network
 * adapter data, pass changed port WWNs to the switch zoning and may start the task named by the
 * LCCM profile. The handlers share the nlsBundle messages and the wwnChanged flag. In
 * handleScanOutput, saveOldPortWwns runs before either inventory update, so it compares against
 * the stored adapter data as it was when the scan output arrived.
 */
package com.ibm.rdm.template.scan;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.sspt.logic.SSPTServer;
import com.ibm.rdm.template.base.PMOMgr;
import com.ibm.rdm.template.base.PMOMgrConst;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RDMServer;
import com.ibm.rdm.template.base.RunRDMTask;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TemplateTaskDriver;
import com.ibm.rdm.template.base.UpdateRDMInfoTable;
import com.ibm.rdm.template.lni.LniXWindowSetupPanel;
import com.ibm.rdm.template.rs.RsTaskDriver;
import com.ibm.rdm.template.rs.RsUtils;
import com.ibm.sysmgt.platform.ByteArray;
import com.ibm.sysmgt.platform.Platform;
import com.ibm.sysmgt.platform.PlatformFactory;
import com.tivoli.twg.engine.TWGDatabase;
import com.tivoli.twg.engine.TWGDbNoMoreRowException;
import com.tivoli.twg.engine.TWGDbResultSet;
import com.tivoli.twg.engine.TWGLocalManagedObject;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.engine.TWGPersistentObject;
import com.tivoli.twg.engine.TWGPersistentObjectSaveException;
import com.tivoli.twg.engine.TWGSubtask;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskActivation;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds on TemplateTaskDriver and uses its helpers readFile, sendLogging, getPlatformObj,
 * getSystemParm, runDbQuery and cancelledTaskCleanup; the implemented constant interfaces supply
 * the shared constant names.
 */
public class ScanTaskDriver extends TemplateTaskDriver implements
		ScanTemplateConstants, TaskCommonConstants, PMOMgrConst {
	/**
	 * Source of every status and error message sent by sendLogging or returned to the caller; the
	 * constructor loads it and processCommandLine loads it again on each call.
	 */
	protected RDMResourceBundle nlsBundle;
	/**
	 * Set by saveOldPortWwns when any stored port WWN differs from the scanned one, and only
	 * cleared by initFields at construction, so it covers every change this instance has seen.
	 */
	boolean wwnChanged;

	/*
	 * Processes a command of the scan task. HandleScanOutput,
	 * HandleUserPrompt, EndIfNoFibre and TaskCancelled are handled here,
	 * GatherSanInfo and SetFibreBiosCommands are passed on to RsTaskDriver.
	 */
	public String processCommandLine(String command, long serverMOID, long taskToid,
			String serverIPAddress, int port, String serverMACAddress,
			TWGTaskActivation twgtaskactivation, String tid, String commandParm) {
		RdmDebug.entry((new StringBuffer())
				.append("ScanTaskDriver.processCommandLine() The command is =")
				.append(command).toString());
		try {
			// Reloaded on every command so the handlers below always have a message source, even
			// if the field was cleared.
			nlsBundle = (RDMResourceBundle) ResourceBundle
					.getBundle("com.ibm.rdm.template.scan.nls.ScanNLS");
			{
				// HandleScanOutput and HandleUserPrompt both build file names from the MAC address
				// and talk to the target by IP, so they are refused with an error string when
				// either is null.
				if (command.equalsIgnoreCase("HandleScanOutput")) {
					RdmDebug.exit((new StringBuffer())
							.append("ScanTaskDriver.processCommandLine()")
							.toString());

					if (serverIPAddress != null && serverMACAddress != null)
						return handleScanOutput(serverMOID, taskToid, serverIPAddress, port,
								serverMACAddress, twgtaskactivation, tid); // Call the handler for
														// HandleScanOutput
														// command.
					else {
						RdmDebug.error("Error: either IP or Mac are not valid (null ptr)");
						return "Error:Null pointer in IP or Mac Address";
					}

				} else if (command.equalsIgnoreCase("HandleUserPrompt")) {
					RdmDebug.exit((new StringBuffer())
							.append("ScanTaskDriver.processCommandLine()")
							.toString());

					if (serverIPAddress != null && serverMACAddress != null)
						return handleUserPrompt(serverMOID, taskToid, serverIPAddress, port,
								serverMACAddress, twgtaskactivation, tid); // Call the handler for
														// HandleUserPrompt
														// command.
					else {
						RdmDebug.error("Error: either IP or Mac are not valid (null ptr)");
						return "Error:Null pointer in IP or Mac Address";
					}

				} else if (command.equalsIgnoreCase("EndIfNoFibre"))

				{

					// The fibre check depends on network adapter inventory, so this blocks for up
					// to about four minutes until that inventory appears; "END" is returned when
					// the server has no fibre or no switch is configured, and null lets the task
					// go on.
					waitForNetAdapterInventory(serverMOID);
					if (RsUtils.serverHasFibre(serverMOID)) {
						// Retrieve Switch Configuration table
						String sqlStatement = "Select Name, IPAddress1, IPAddress2, UserID, Password, Type "
								+ "from SSPTSwitchConfiguration";

						RunDbAction switchConfigurationQuery = new RunDbAction();
						ArrayList queryResults = null;

						queryResults = switchConfigurationQuery
								.queryDb(
										sqlStatement,
										"com.ibm.rdm.base.DbColumnReturnSixStrings",
										true);

						// 16385 is the return code of a successful query
						if (switchConfigurationQuery.getReturnCode() != 16385)
							RdmDebug
									.error((new StringBuffer())
											.append(
													"Get SwitchConfiguration error ")
											.append(
													switchConfigurationQuery
															.getReturnCode())
											.toString());

						// check to see if there are any switches in the Switch
						// Configuration table
						if (queryResults.size() == 0) {
							// An empty switch table means zoning cannot be done, so the task is
							// ended with a status message even though the server has fibre.
							sendLogging(nlsBundle.getMessage("SCAN_Status_Msg10"), 0,
									twgtaskactivation, serverMOID, tid);
							return "END";
						}
						return null;
					} else {
						return "END";
					}
				}

				else if (command.equalsIgnoreCase("TaskCancelled"))

					command = cancelledTaskCleanup(twgtaskactivation, tid);
				else if (command.equalsIgnoreCase("GatherSanInfo")) {

					// SAN gathering and fibre BIOS commands belong to the RS template, so a new
					// RsTaskDriver handles them with the same arguments and its answer is returned
					// unchanged.
					RsTaskDriver taskdriver = new RsTaskDriver();

					return taskdriver.processCommandLine(command, serverMOID, taskToid,
							serverIPAddress, port, serverMACAddress,
							twgtaskactivation, tid, commandParm);
				} else if (command.equalsIgnoreCase("SetFibreBiosCommands")) {
					RsTaskDriver taskdriver = new RsTaskDriver();

					return taskdriver.processCommandLine(command, serverMOID, taskToid,
							serverIPAddress, port, serverMACAddress,
							twgtaskactivation, tid, commandParm);
				}
			}
		} catch (Exception exception) {
			// Any exception in dispatch or in a handler turns into an error string that names the
			// command, so the caller always receives a String.
			RdmDebug.error(exception); // Print the exception
			return (new StringBuffer())
					.append("Error:Exception occurred when processing ")
					.append(command).toString();
		}
		// Reached for TaskCancelled, whose cleanup result has replaced command, and for any
		// unrecognised command, which is echoed back unchanged.
		RdmDebug.exit((new StringBuffer())
				.append("ScanTaskDriver.processCommandLine()").toString());
		return command;
	}

	/**
	 * @return - returns the properties that are retrived from the input file
	 */
	public Properties getPropertiesFromFile(String fileSuffix, long serverMOID, String serverMACAddress) {

		// Looks for <TempPath>/<MAC><suffix>, loads it as Properties and deletes it; returns null
		// when the file is missing or unreadable, and after a load error returns the partly filled
		// Properties object.
		int fileFound = 0;
		String filePath = null;
		// Return value
		FileInputStream propertiesFile = null;
		RdmDebug
				.entry((new StringBuffer())
						.append("ScanTaskDriver.getPropertiesFromFile()")
						.toString());

		File file = null;

		{
			// The MAC address is a plain prefix with no separator; for example MAC "AABBCCDDEEFF"
			// and suffix "scan.out" give "AABBCCDDEEFFscan.out" in the TempPath directory.
			String shortName = (new StringBuffer()).append(serverMACAddress).append(fileSuffix)
					.toString();
			String fileName = (new StringBuffer()).append(
					getSystemParm("TempPath")).append(File.separator)
					.append(shortName).toString();
			file = new File(fileName); // Check to see if file exists
			if (file.exists()) {
				filePath = fileName;
				fileFound = 1;
			}
			// A missing file is reported as null, which the callers treat as "no output received".
			if (fileFound == 0) {
				RdmDebug.debug((new StringBuffer()).append("Scan file").append(
						fileName).append(" not found").toString());
				RdmDebug
						.exit((new StringBuffer())
								.append(
										"ScanTaskDriver.getPropertiesFromFile()")
								.toString());
				return null;
			}

		}

		Properties properties = null;

		try {

			File f = new File(filePath);

			if (!f.canRead()) {
				return properties;
			}

			// The object is created before load, so if reading fails part-way the caught exception
			// leaves a non-null, possibly partial Properties as the result.
			properties = new Properties();
			propertiesFile = new FileInputStream(f);

			properties.load(propertiesFile);
			propertiesFile.close();
			propertiesFile = null;

			// Deleting the file after a successful load means each output file is consumed once; a
			// later call for the same MAC finds nothing until a new file is fetched.
			if (f.delete()) {
				RdmDebug.debug((new StringBuffer()).append(filePath).append(
						" DELETED").toString());
			} else {
				RdmDebug.debug((new StringBuffer())
						.append("ERROR: ")
						.append(filePath).append(" NOT DELETED").toString());
			}
			f = null;

		} catch (NullPointerException npe) {
			RdmDebug.error((new StringBuffer()).append(
					"NullPointerException=").append(npe.getMessage())
					.toString());
		} catch (FileNotFoundException fnfe) {
			RdmDebug.error((new StringBuffer()).append(
					"FileNotFoundException=").append(fnfe.getMessage())
					.toString());
		} catch (SecurityException se) {
			RdmDebug.error((new StringBuffer()).append("SecurityException=")
					.append(se.getMessage()).toString());
		} catch (IOException ioe) {
			RdmDebug.error((new StringBuffer()).append("IOException=").append(
					ioe.getMessage()).toString());
		}
		RdmDebug
				.exit((new StringBuffer())
						.append("ScanTaskDriver.getPropertiesFromFile()")
						.toString());
		return properties;
	}

	/**
	 * Reads user.out, updates the inventory and renames the system when the
	 * task is a scan task with system naming enabled.
	 */
	public String handleUserPrompt(long taskAssociatedServerMOID,
			long taskToid, String serverIPAddress, int port, String serverMACAddress,
			TWGTaskActivation twgtaskactivation, String tid) {

		// Returns null both on success and for the logged non-fatal cases; only an inactive
		// database, a missing platform, a save failure or a database error during naming return a
		// message string.
		RdmDebug.entry("ScanTaskDriver.handleUserPrompt()");

		sendLogging(nlsBundle.getMessage("SCAN_Status_Msg0"), 0,
				twgtaskactivation, taskAssociatedServerMOID, tid);

		// Read in the user.out file
		readFile("user.out", serverIPAddress, port, serverMACAddress, false);

		// Get the property object from the user.out file
		Properties imnProperties = getPropertiesFromFile("user.out", taskAssociatedServerMOID,
				serverMACAddress);

		// An empty user.out counts the same as a missing one: the status is logged and the task
		// carries on with null.
		if (imnProperties == null || imnProperties.size() == 0) {

			sendLogging(nlsBundle.getMessage("SCAN_Status_Msg1"), 0,
					twgtaskactivation, taskAssociatedServerMOID, tid);

			RdmDebug.exit("ScanTaskDriver.handleUserPrompt() ");

			return null;

		}

		// The inventory update and the naming queries below need the database, so the method stops
		// here with the status message as its result.
		if (!TWGDatabase.isActive()) {

			sendLogging(nlsBundle.getMessage("SCAN_Status_Msg11"), 0, twgtaskactivation,
					taskAssociatedServerMOID, tid);

			RdmDebug.exit("ScanTaskDriver.handleScanOutput() ");

			return nlsBundle.getMessage("SCAN_Status_Msg11");

		}

		// Updates the inventory in the temperary table.
		UpdateRDMInfoTable updateInventoryInfo = new UpdateRDMInfoTable();

		// updateInventory takes parallel lists of property sets and server IDs; this call passes
		// exactly one pair.
		ArrayList imnPropertiesInfoList = new ArrayList();
		imnPropertiesInfoList.add(imnProperties);
		ArrayList taskAssociatedServerList = new ArrayList();
		taskAssociatedServerList.add(new Long(taskAssociatedServerMOID));

		updateInventoryInfo.updateInventory(imnPropertiesInfoList,
				taskAssociatedServerList);

		// The platform object is looked up before naming, so a missing platform ends the call
		// before any rename is tried.
		Platform twgplatform = getPlatformObj(taskAssociatedServerMOID);

		if (twgplatform == null) {
			RdmDebug.exit("ScanTaskDriver.handleScanOutput() ");
			return nlsBundle.getMessage("SCAN_Platform_NotFound");
		}

		// checks to see if the task is a scan task
		boolean isScanTask = checkForScanTask(taskToid);
		// gets the system naming flag from the database
		boolean systemNamingFlag = false;
		// The naming parameter is only read for tasks of the scan template; for any other task
		// systemNamingFlag stays false and the else branch logs SCAN_Status_Msg4.
		if (isScanTask)
			systemNamingFlag = getSystemNamingFromDatabase(taskToid);

		if (isScanTask == true && systemNamingFlag == true) {

			// Chassis UUID and blade slot come from user.out and may be null; handleBladeRenaming
			// returns its error marker when a format key needs a value that is null.
			String chassisUUID = null;
				chassisUUID = imnProperties
						.getProperty("CHASSIS_UUID");

			String bladeSlot = imnProperties
					.getProperty("BLADE_SLOT");

			String renamedBladeName = handleBladeRenaming(taskAssociatedServerMOID,
					taskToid, serverIPAddress, port, serverMACAddress, bladeSlot,
					chassisUUID);

			// handleBladeRenaming returns this fixed marker string when a value needed by the
			// naming file is null, and it is turned into SCAN_Error_Msg0 here.
			if (renamedBladeName != null && renamedBladeName
					.equalsIgnoreCase("ERROR From Director Database")){
				return nlsBundle.getMessage("SCAN_Error_Msg0");
			}
			// Only names of at most 64 characters are stored; for example a 70-character name is
			// logged as too long and the platform keeps its old name.
			if (renamedBladeName != null
					&& renamedBladeName.length() <= 64) {

				twgplatform.setName(renamedBladeName);

				try {
					twgplatform.save();
					return null;
				} catch (TWGPersistentObjectSaveException twgpoe) {
					RdmDebug.error(twgpoe);
					return nlsBundle.getMessage(
							"SCAN_Platform_Exception1");
				}
			} else {

				// A null name means the naming file was missing, had no format or did not match;
				// this is logged and the task continues.
				if (renamedBladeName == null) {

					sendLogging(nlsBundle.getMessage("SCAN_Status_Msg2"), 0,
							twgtaskactivation, taskAssociatedServerMOID, tid);

				} else {

					// The name is too long
					sendLogging(nlsBundle.getMessage("SCAN_Status_Msg3"), 0,
							twgtaskactivation, taskAssociatedServerMOID, tid);
				}

				return null;
			}
		} else {

			sendLogging(nlsBundle.getMessage("SCAN_Status_Msg4"), 0, twgtaskactivation,
					taskAssociatedServerMOID, tid);

			RdmDebug.exit("ScanTaskDriver.handleUserPrompt() ");
			return null;
		}
	}//end of handleUserPrompt

	/**
	 * Reads scan.out and updates the inventory of the platform in the PMO.
	 * Changed fibre port WWNs are passed on to the switch, and the task named
	 * by the LCCM profile is run when the LCCM update time had to be fixed.
	 */
	public String handleScanOutput(long taskAssociatedServerMOID,
			long taskToid, String serverIPAddress, int port, String serverMACAddress,
			TWGTaskActivation twgtaskactivation, String tid) {

		// Set when the LCCM update time in scan.out had to be corrected.
		boolean wasTimeFixed = false;

		// Returns null when the inventory work finishes or is skipped after a failed PMO update, a
		// message string for a missing platform, a missing scan.out or an inactive database, and a
		// fixed string when any exception is thrown.
		try {
			RdmDebug.entry((new StringBuffer()).append(
					"ScanTaskDriver.handleScanOutput() ").toString());

			sendLogging(nlsBundle.getMessage("SCAN_Status_Msg6"), 0, twgtaskactivation,
					taskAssociatedServerMOID, tid);

			// The platform is looked up first so that nothing is fetched or updated for a server
			// with no system object.
			Platform twgplatform = getPlatformObj(taskAssociatedServerMOID);

			if (twgplatform == null) {

				sendLogging(nlsBundle.getMessage("SCAN_Status_Msg7"), 0,
						twgtaskactivation, taskAssociatedServerMOID, tid);

				RdmDebug.exit((new StringBuffer()).append(
						"ScanTaskDriver.handleScanOutput() ").toString());

				return nlsBundle.getMessage("SCAN_Platform_NotFound");
			}

			// Read in the scan.out file
			readFile("scan.out", serverIPAddress, port, serverMACAddress,
					false);

			// Unlike handleUserPrompt, an empty scan.out is accepted here; only a null result ends
			// the call.
			Properties scanProperties = getPropertiesFromFile("scan.out", taskAssociatedServerMOID,
					serverMACAddress);

			if (scanProperties == null) {

				sendLogging(nlsBundle.getMessage("SCAN_Status_Msg8"), 0,
						twgtaskactivation, taskAssociatedServerMOID, tid);

				RdmDebug.exit((new StringBuffer()).append(
						"ScanTaskDriver.handleScanOutput() ").toString());

				return nlsBundle.getMessage("SCAN_File_NotFound");
			}

			// Collect the stored port WWNs that differ from the newly scanned
			// ones - one vector of old WWNs and another of new WWNs.
			Vector oldWwns = new Vector();
			// Both vectors are filled in step, so index i of oldWwns and index i of newWwns always
			// describe the same adapter.
			Vector newWwns = new Vector();
			// Fill in the old and new WWNs.
			saveOldPortWwns(scanProperties, taskAssociatedServerMOID, oldWwns, newWwns);

			// Verify that the database is up before proceeding
			if (!TWGDatabase.isActive()) {

				// Checked after saveOldPortWwns but before any inventory write, so a database
				// outage leaves the PMO untouched.
				sendLogging(nlsBundle.getMessage("SCAN_Status_Msg11"), 0,
						twgtaskactivation, taskAssociatedServerMOID, tid);

				RdmDebug.exit((new StringBuffer()).append(
						"ScanTaskDriver.handleScanOutput() ").toString());
				return nlsBundle.getMessage("SCAN_Status_Msg11");
			}

			UpdateRDMInfoTable updateInventory = new UpdateRDMInfoTable();
			// The server is marked as scanned before the inventory is written, so this happens
			// even if a later step fails.
			updateInventory.updateIsScannedDbRow(taskAssociatedServerMOID);

			// Handle Fibre
			scanProperties = handleFibre(scanProperties, taskAssociatedServerMOID);

			// Enumerate through scan.out
			Enumeration enum1 = scanProperties.keys();
			// Counts PCI devices by their VENDOR_ID keys; this count limits the video adapter
			// search below.
			int pciDeviceCount = 0;
			String value;
			String key;

			// Set up the properties that get sent to update the inventory
			Properties NICProperties = new Properties();
			Properties propertiesForInventoryUpdate = new Properties();

			while (enum1.hasMoreElements()) {
				key = (String) enum1.nextElement();
				value = (String) scanProperties.get(key);

				// The count assumes each PCI device has exactly one VENDOR_ID key, numbered from
				// 0.
				if (key.startsWith("TWG_PCI_DEVICE.VENDOR_ID"))
					pciDeviceCount++;

				// Disk, UMS_SR and fibre adapter data is updated first
				if (key.startsWith("TWG_DISK") || key.startsWith("UMS_SR")
						|| key.startsWith("TWG_FIBRE_ADAPTER"))
					NICProperties.put(key, value);
				else
					propertiesForInventoryUpdate.put(key, value);

			}

			// Update the inventory in the PMO
			PlatformFactory.updatePlatformInventory(taskAssociatedServerMOID,
					NICProperties);

			// Disk, UMS_SR and fibre adapter entries are written in a first update; the remaining
			// keys, with the video and NIC changes made below, go in the second update.
			NICProperties = null;

			// A short pause separates the two inventory updates so the first can settle before the
			// second is sent.
			Thread.sleep(500);

			String classCode = null;
			String videoAdapterString = null;


			int scanOutputMaxInt = pciDeviceCount;

			int videoIndex = 0;

			// Device numbers run from 0 to the counted total, and the search stops at the first
			// missing CLASS_CODE key.
			for (int k = 0; k < scanOutputMaxInt; k++) {

				classCode = (String) propertiesForInventoryUpdate
						.get((new StringBuffer()).append(
								"TWG_PCI_DEVICE.CLASS_CODE.").append(
								String.valueOf(k)).toString());
				if (classCode == null)
					break;
				// Class code 3 is a display controller
				if (classCode.equals("3")) {

					// The vendor ID goes in the high 16 bits and the device ID in the low 16 bits;
					// for example vendor 5 and device 7 give 5 << 16 = 327680, plus 7 = 327687.
					int status = (Integer
							.parseInt((String) propertiesForInventoryUpdate
									.get((new StringBuffer())
											.append(
													"TWG_PCI_DEVICE.VENDOR_ID.")
											.append(String.valueOf(k))
											.toString()))) << 16;
					status += Integer
							.parseInt((String) propertiesForInventoryUpdate
									.get((new StringBuffer())
											.append(
													"TWG_PCI_DEVICE.DEVICE_ID.")
											.append(String.valueOf(k))
											.toString()));
					videoAdapterString = LniXWindowSetupPanel
							.getKickstartFileStringForVideoAdapter(status);
					// Only the first display controller is recorded, because of the break below,
					// so videoIndex is 0 here and the entries written are VIDEO_INDEX.0 = "1" and
					// VIDEO_ADAPTER.0.
					propertiesForInventoryUpdate
							.put(
									(new StringBuffer())
											.append(
													"TWG_VIDEO.VIDEO_INDEX.")
											.append(String
													.valueOf(videoIndex))
											.toString(),
									String
											.valueOf(videoIndex+1));
					propertiesForInventoryUpdate.put((new StringBuffer())
							.append("TWG_VIDEO.VIDEO_ADAPTER.").append(
									String
											.valueOf(videoIndex++))
							.toString(), videoAdapterString);
					break;
				}
			}
			String sLCCMUpdateTime  = (String) propertiesForInventoryUpdate.get("UMS_ASSETID.LCCMUpdateTime.0");
			// An all-zero date here is replaced with a fixed valid timestamp before the update,
			// and wasTimeFixed later decides whether the LCCM profile task is started.
			if (sLCCMUpdateTime != null && sLCCMUpdateTime.startsWith("0000-00-00") ) {
					propertiesForInventoryUpdate.put("UMS_ASSETID.LCCMUpdateTime.0", "1999-12-31 12:00:00");
					wasTimeFixed = true;
            }

			// Check to see if the platform name matches one of the MAC
			// Addresses in the system object.
			// If it does, the system name is built from the inventory
			// data and used to update the platform name in the system object.
			String platformName = twgplatform.getName();
			// A platform still named after one of its own MAC addresses has never had a real name,
			// so it is renamed from the scanned inventory.
			Collection macAddrList = (Collection) twgplatform.getMACAddrList();
			Iterator iter = macAddrList.iterator();
			String productName = null;
			String productSerial = null;
			String assetTag = null;
			while (iter.hasNext()) {
				ByteArray bArray = (ByteArray) iter.next();
				if (bArray.toString().equalsIgnoreCase(platformName)) {
					productName = (String) propertiesForInventoryUpdate
							.getProperty("TWG_COMPONENT_ID.PRODUCT.0");
					productSerial = (String) propertiesForInventoryUpdate
							.getProperty("TWG_COMPONENT_ID.SERIAL_NUMBER.0");
					assetTag = (String) propertiesForInventoryUpdate
							.getProperty("UMS_ASSETID.Name.0");
					// With product "8677" and serial "ABC123" the name is "8677-ABC123"; an asset
					// name such as "web01" that differs from the product name, ignoring case, is
					// used instead.
					if (productName != null && productSerial != null) {
						String compareString = (new StringBuffer())
								.append(productName).append('-').append(
										productSerial).toString();
						if (assetTag != null) {
							// An asset name that differs from the product
							// name is used instead.
							if (!productName.equalsIgnoreCase(assetTag))
								compareString = assetTag;
						}
						// A failed save is only logged; the scan still goes on to the second
						// inventory update.
						twgplatform.setName(compareString);
						try {
							twgplatform.save();
						} catch (TWGPersistentObjectSaveException twgpoe) {
							RdmDebug.error(twgpoe);
						}
					}
					break;
				}
			}

			//Handle multiple NICs
			propertiesForInventoryUpdate = handleMultiNic (propertiesForInventoryUpdate,
					taskAssociatedServerMOID);

			// Now that we are done making changes to scan.out in memory, the
			// updated info can be updated
			// into the PMO
			boolean status =
			PlatformFactory.updatePlatformInventory(taskAssociatedServerMOID,
					propertiesForInventoryUpdate);

			// Another pause after the second update, before the switch zoning and the event use
			// the new data.
			Thread.sleep(1000);

            if (status){

				// When saveOldPortWwns found a change, the old and new WWNs are handed to
				// SSPTServer so the zoning follows the adapters.
				if (wwnChanged) // This indicates that at least one WWN changed.
						{
					SSPTServer sspt = SSPTServer.getInstance();

				// Update the FW zoning configuration with the new WWNs in the fabric.
					RdmDebug
					.debug((new StringBuffer())
							.append(
									"Calling sspt.switchWWPN(").append(oldWwns.elementAt(0)).append(',')
									.append(newWwns.elementAt(0)).append(')')
									.toString());

					if (oldWwns.size() > 0) {
						String oldWwnsArray[] = new String[oldWwns.size()];
						// Sized from oldWwns because saveOldPortWwns adds one element to each
						// vector for every change, so both vectors have the same length.
						String newWwnsArray[] = new String[oldWwns.size()];
						for (int ii = 0; ii < oldWwns.size(); ii++) {
							oldWwnsArray[ii] = (String) oldWwns.elementAt(ii);
							newWwnsArray[ii] = (String) newWwns.elementAt(ii);
						}
				
						sspt.switchWWPN(oldWwnsArray, newWwnsArray);
		}							
		}

				// Only the client whose ID matches the scanned server gets the fibre adapter
				// event, and only once, because of the break.
				if (twgtaskactivation != null) {
					Object[] clientExecutableSubtasks = twgtaskactivation
							.getClients().getAllClients();

					for (int j = 0; j < clientExecutableSubtasks.length; j++) {
						TWGLocalManagedObject MO = (TWGLocalManagedObject) clientExecutableSubtasks[j];
						TWGManagedObject mo = MO.getMO();
						long currentServerMOID_rst = TWGPersistentObject
								.fromPersistID(MO.getID());

						if (taskAssociatedServerMOID == currentServerMOID_rst && wwnChanged) {
							RdmDebug.debug(" %%%%%%%%%$$$$$$$$$   FIRING FIBRE ADAPTER EVENT $$$$$$$%%%%%%%% ");
							RDMServer.sendFibreAdapterEvent(taskAssociatedServerMOID, tid, mo);
							break;
						}
					}

				}

			// Retrieve LCCMProfile and LCCMUpdateTime
			String LCCMProfile = (String) propertiesForInventoryUpdate
					.getProperty("UMS_ASSETID.LCCMProfile.0");

			// Check for null
			if (LCCMProfile != null) {

				// The LCCM profile task runs only when the profile is set and the update time had
				// to be fixed above; a profile with a valid time starts nothing.
				String LCCMUpdateTime = (String) propertiesForInventoryUpdate
						.getProperty("UMS_ASSETID.LCCMUpdateTime.0");

				if (wasTimeFixed){

				// The profile value is matched against task titles; -1 means no task has that
				// title, and then nothing is run.
				long TOID = getRDMTaskTOID(LCCMProfile);

				if (TOID != -1)
					runTask(taskAssociatedServerMOID, TOID); // Runs Task associated by the LCCMProfile.
				}
			}

		} else
			RdmDebug.debug("ERROR updating PMO");

		} catch (Exception e) {
			// Exceptions, including NumberFormatException from the PCI IDs and interruption of the
			// sleeps, end the scan with this fixed string, and the completion message is not
			// logged.
			RdmDebug.debug((new StringBuffer()).append(
					"Exception in HandleScanOutput").append(e.getMessage())
					.toString());
			return "Exception in HandleScanOutput";
		}

		// Logged after the try block, so it is sent both when the update succeeds and when only
		// "ERROR updating PMO" was recorded.
		sendLogging(nlsBundle.getMessage("SCAN_Status_Msg9"), 0, twgtaskactivation,
				taskAssociatedServerMOID, tid);

		RdmDebug.exit((new StringBuffer()).append(
				"ScanTaskDriver.handleScanOutput() ").toString());

		return null;

	} // end of HandleScanOutput

	/**
	 * Compares the port WWN stored for each fibre adapter with the scanned
	 * port WWN of the adapter at the same IO address. For each change the
	 * stored WWN is added to oldWwns, the scanned WWN to newWwns, and
	 * wwnChanged is set.
	 */

	public void saveOldPortWwns(Properties scanProperties, long MOID,
			Vector oldWwns,	Vector newWwns) {

		// Returns without changes when scan.out reports no fibre adapters; otherwise each stored
		// adapter is matched to a scanned adapter by IO address.
		String currentScanIOAddressString = null;
		String currentScanPortWWN;
		String currentFibreAdapterPort1WWN;
		String currentFibreAdapterIOAddress;
		int k3;

		String numAdapterString = (String) scanProperties
				.getProperty("TWG_FIBRE_ADAPTER.NumAdapter");

		// Check to see if we are even given the proper data to continue
		if (numAdapterString == null)
			return;

		// Determine how many fibre adapters were reported in the Inventory
		// Results
		int numAdapters = Integer.parseInt(numAdapterString);

		// Reads the stored FibAdapter inventory of this server through PMOMgr; deleteServiceNode
		// is called right after each query, before its results are read.
		String sqlQueryString[] = { "FibAdapter" };
		PMOMgr pmoInfo2 = new PMOMgr();

		LongValueSet valueSet = new LongValueSet();
		valueSet.InsertValue(MOID);

		// Execute the query
		ArrayList queryResults2 = pmoInfo2.getInvTableEntries(valueSet,
				sqlQueryString);
		pmoInfo2.deleteServiceNode();

		// Get the fibre adapter properties that were retrieved from the
		// database
		Properties dbFibreAdapterInfo = (Properties) queryResults2.get(0);

		// Get the count of the fibre adapters
		String fibAdapterCountString = (String) dbFibreAdapterInfo
				.getProperty("FibAdapterCount");
		
		// No stored adapter count means there is nothing to compare, so the vectors and wwnChanged
		// are left as they are.
		if (fibAdapterCountString != null)
			{
			int fibreAdapterCount = Integer.parseInt(fibAdapterCountString);

		// Enumerate through the database Results
		int k = 0;
		while (k < fibreAdapterCount) {
			currentFibreAdapterPort1WWN = (String) dbFibreAdapterInfo.getProperty(
					(new StringBuffer()).append("FibPortWWN.").append(
							String.valueOf(k)).toString());
			
			RdmDebug	.debug((new StringBuffer())
					.append("Robin's ** from RDM,   FibPortWWN =  ")
					.append(currentFibreAdapterPort1WWN).toString());

		 // Stored adapters without a port WWN are skipped, since there is no old value to replace.
		 if (currentFibreAdapterPort1WWN != null)
			{

			currentFibreAdapterIOAddress = (String) dbFibreAdapterInfo.getProperty(
					(new StringBuffer()).append("FibIOAddr.").append(
							String.valueOf(k)).toString());

			RdmDebug
			.debug((new StringBuffer())
					.append("Robin's ** from RDM,   FibIOAddr =  ")
					.append(currentFibreAdapterIOAddress).toString());
			// Scan for the same IO address within the results we got from
			// scan.out
			for (k3 = 0; k3 < numAdapters; k3++) {

				currentScanIOAddressString = (String) scanProperties.get((new StringBuffer())
										.append("TWG_FIBRE_ADAPTER.IOAddress.")
										.append(k3).toString());
				RdmDebug
				.debug((new StringBuffer())
						.append("Robin's ** from Scan,   IOAddress =  ")
						.append(currentScanIOAddressString).toString());


					// Index k in the database and index k3 in scan.out can differ; for example
					// stored FibIOAddr.0 "0x3000" can match scanned IOAddress.1 "0x3000", and only
					// that pair's WWNs are compared.
					if (currentFibreAdapterIOAddress.equals(currentScanIOAddressString)) {

						currentScanPortWWN = (String) scanProperties.get((new StringBuffer())
										.append("TWG_FIBRE_ADAPTER.PortWWN.")
										.append(k3).toString());
						RdmDebug
						.debug((new StringBuffer())
								.append("Robin's ** from Scan,   PortWWN =  ")
								.append(currentScanPortWWN).toString());

						// For example stored WWN "A" and scanned WWN "B" add "A" to oldWwns and
						// "B" to newWwns at the same index.
						if (!currentFibreAdapterPort1WWN.equals(currentScanPortWWN))
						{	// Indicates that a WWN of a fibre adapter retrieved from the database changed.
							wwnChanged = true;
							// Add the changed WWN to oldWwns and the scanned WWN to newWwns elements to be passed to the Switch.
							oldWwns.add(currentFibreAdapterPort1WWN);
							newWwns.add(currentScanPortWWN);
						}
						// Only the first scanned adapter with the same IO address is used for each
						// stored adapter.
						break;
					}
				}
			}

			k++;
		}
			}
	}

	/**
	 * handleFibre
	 * 
	 * Copies the fabric names stored for the fibre adapters into the scanned
	 * properties of the adapters with the same IO address. If scan.out has no
	 * fibre adapters, they are marked for deletion.
	 * 
	 */
	public Properties handleFibre(Properties scanProperties, long MOID) {

		// Returns the same Properties object it was given, changed in place.
		String currentFibreAdapterFabricName;
		String currentFibreAdapterIOAddress;
		int k3;
		int fibreIndex;

		// Without a NumAdapter key, scan.out has no fibre adapters, so a wildcard DELETE entry is
		// added so the stored adapters are removed by the inventory update.
		String numAdapterString = (String) scanProperties
				.getProperty("TWG_FIBRE_ADAPTER.NumAdapter");

		// Check to see if we are even given the proper data to continue
		if (numAdapterString == null) {
			// If there are no fibre adapters they must be purged from the
			// database.
			// set all fields to DELETE.
			scanProperties.put("TWG_FIBRE_ADAPTER.*.0", "DELETE");
			return scanProperties;
		}

		String sqlQueryString[] = { "FibAdapter" };
		PMOMgr pmoInfo = new PMOMgr();

		LongValueSet valueSet = new LongValueSet();
		valueSet.InsertValue(MOID);

		// Execute the query
		ArrayList queryResults = pmoInfo.getInvTableEntries(valueSet,
				sqlQueryString);
		pmoInfo.deleteServiceNode();

		// Get the fibre adapter properties that were retrieved from the
		// database
		Properties dbFibreAdapterInfo = (Properties) queryResults.get(0);

		String scanIOAddress;

		// Get the count of the fibre adapters
		String fibAdapterCountString = (String) dbFibreAdapterInfo
				.getProperty("FibAdapterCount");
		// No stored adapters means no fabric names to carry over, so the scanned values go through
		// unchanged.
		if (fibAdapterCountString != null)
			fibreIndex = Integer.parseInt(fibAdapterCountString);
		else
			return scanProperties;

		// Determine how many fibre adapters were reported in the Inventory
		// Results
		int numAdapters = Integer.parseInt(numAdapterString);

		// Enumerate through the database Results
		for (int k = 0; k < fibreIndex; k++) {
			// The fabric name is not in scan.out, so the stored one is copied to the scanned
			// adapter with the same IO address and is not lost when the inventory is rewritten.
			currentFibreAdapterFabricName = (String) dbFibreAdapterInfo
					.getProperty((new StringBuffer()).append("FibFabricName.")
							.append(String.valueOf(k)).toString());
			if (currentFibreAdapterFabricName != null) {
				currentFibreAdapterIOAddress = (String) dbFibreAdapterInfo
						.getProperty((new StringBuffer()).append("FibIOAddr.")
								.append(String.valueOf(k)).toString());
				// Scan for the same IO address within the results we got from
				// scan.out
				scanIOAddress = null;
				for (k3 = 0; k3 < numAdapters; k3++) {
					scanIOAddress = (String) scanProperties.get((new StringBuffer()).append(
							"TWG_FIBRE_ADAPTER.IOAddress.").append(k3)
							.toString());
					// The fabric name is written under the scan.out index k3, not the database
					// index k, so it stays with the scanned adapter at that address.
					if (currentFibreAdapterIOAddress.equals(scanIOAddress)) {
						scanProperties.put((new StringBuffer()).append(
								"TWG_FIBRE_ADAPTER.FabricName.").append(
								String.valueOf(k3)).toString(),
								currentFibreAdapterFabricName);
						break;
					}
				}
			}
		}

		return scanProperties;
	}

	/**
	 * <pre>
	 * handle multi NIC - If the MAC address of the second network adapter in
	 * scan.out is 000000000000 and the PMO holds more than one network adapter,
	 * none of them with MAC address 000000000000, the network adapter
	 * properties in scan.out are set from the PMO.
	 * </pre>
	 * 
	 * @param scanProperties
	 * @param MOID
	 * @return Properties
	 */
	public Properties handleMultiNic(Properties scanProperties, long MOID) {

		// Returns the same Properties object, changed in place only when every condition in the
		// description holds.
		String propForMultiNicFileRandomMAC_pos5 = 
			((String) scanProperties.getProperty("TWG_NETWORK_ADAPTER.MAC_ADDRESS.1"));

		if (propForMultiNicFileRandomMAC_pos5 != null && 
				propForMultiNicFileRandomMAC_pos5.equals("000000000000")) {

				String sqlQueryString[] = {"NetAdapter"};
				PMOMgr pmoInfo = new PMOMgr();
				LongValueSet valueSet = new LongValueSet();
				valueSet.InsertValue(MOID);
				
				// Execute the query
				ArrayList queryResults = pmoInfo.getInvTableEntries(valueSet, sqlQueryString);
				pmoInfo.deleteServiceNode();
				Properties dbNetAdapterInfo =(Properties) queryResults.get(0);
				
				// Save the count to find if the network adapter count is > 1
				String netAdapterCountString = (String)dbNetAdapterInfo.getProperty("NetAdapterCount");

				// Without a stored network adapter count there is nothing to copy, so scan.out is
				// left as it is.
				if (netAdapterCountString != null){
					int pmoNetAdapterCount = Integer.parseInt(netAdapterCountString);
					
					if (pmoNetAdapterCount > 1){
						// The network adapter count should be > 1 - multi-NIC.
						
						// scan.out is only updated if no MAC in the PMO
						// is 000000000000
						
						boolean blnUpdateScan_out = true;
						
						String propForMultiNicDBAdapterMAC_pos20 = null;
						
						// Any stored MAC of "000000000000" means the stored data is no better than
						// the scan, so the copy is cancelled.
						for (int ii = 0; ii < pmoNetAdapterCount; ii++){
							propForMultiNicDBAdapterMAC_pos20 = (String)dbNetAdapterInfo.getProperty((new StringBuffer()).append("MacAddress.").append(String.valueOf(ii)).toString());					

							if (propForMultiNicDBAdapterMAC_pos20 != null){
								if ((propForMultiNicDBAdapterMAC_pos20.equals("000000000000"))){
										blnUpdateScan_out = false;
									break;
								}
							}
						}
						
								
						if (blnUpdateScan_out) {
							String propForMultiNicDBAdapterIndex_pos17 = null;
							String propForMultiNicDBNetAdapterID_pos18 = null;
							String propForMultiNicDBAdapterMAC_pos19 = null;

							// Every stored adapter must have its AdapterIndex, NetAdapter and
							// MacAddress entries, because Properties does not accept null values.
							for (int ii = 0; ii < pmoNetAdapterCount; ii++){
								//Get values from DB to set the scan.out properties
								
								propForMultiNicDBAdapterIndex_pos17 = (String)dbNetAdapterInfo.getProperty((new StringBuffer()).append("AdapterIndex.").append(String.valueOf(ii)).toString());					
								propForMultiNicDBNetAdapterID_pos18 = (String)dbNetAdapterInfo.getProperty((new StringBuffer()).append("NetAdapter.").append(String.valueOf(ii)).toString());					
								propForMultiNicDBAdapterMAC_pos19 = (String)dbNetAdapterInfo.getProperty((new StringBuffer()).append("MacAddress.").append(String.valueOf(ii)).toString());					

								//Insert the properties with the MACs saved in the RDMDBS
								scanProperties.put((new StringBuffer()).append("TWG_NETWORK_ADAPTER.MAC_ADDRESS.").append(String.valueOf(ii)).toString(), propForMultiNicDBAdapterMAC_pos19);
								scanProperties.put((new StringBuffer()).append("TWG_NETWORK_ADAPTER.ADAPTER_INDEX.").append(String.valueOf(ii)).toString(),propForMultiNicDBAdapterIndex_pos17);
								scanProperties.put((new StringBuffer()).append("TWG_NETWORK_ADAPTER.ADAPTER_TYPE.").append(String.valueOf(ii)).toString(),propForMultiNicDBNetAdapterID_pos18);
						        
						}
					}
				}
			}
		}
		
	return scanProperties;
}
	        
	/**
	 * Walks every task and compares its title in the default locale; the first exact match wins,
	 * and -1 means none matched.
	 */
	public long getRDMTaskTOID(String lccmProfile) {

		RdmDebug.entry((new StringBuffer()).append(
				"ScanTaskDriver.getListofRDMTask() ").toString());
		long[] toids = TWGTask.getAllTaskIdentifiers();

		for (int k = 0; k < toids.length; k++)
			if (TWGTask.getTask(toids[k]).getTitle(Locale.getDefault())
					.equals(lccmProfile)) {
				RdmDebug.exit((new StringBuffer())
						.append("ScanTaskDriver.getListofRDMTask() ").append(
								toids[k]).toString());
				return toids[k];
			}

		RdmDebug.exit("ScanTaskDriver.getListofRDMTask() TOID not found");
		return -1;
	}

	/**
	 * A subtask can be run from here only if it is not interactive and is scheduled.
	 */
	public static boolean isSubtaskExecutable(TWGSubtask twgsubtask) {
		if (twgsubtask.isInteractive())
			return false;
		if (!twgsubtask.isScheduled())
			return false;
		else
			return true;
	}

	/**
	 * Returns the job ID of the first subtask that passes isSubtaskExecutable, or -1 when the task
	 * has none.
	 */
	private final long getJobID(TWGTask twgtask) {
		Enumeration enum1 = twgtask.getAllSubtasks();
		do {
			if (!enum1.hasMoreElements())
				break;
			TWGSubtask twgsubtask = (TWGSubtask) enum1.nextElement();
			if (isSubtaskExecutable(twgsubtask))
				return twgsubtask.getJobID();
		} while (true);
		return -1L;
	}

	public void runTask(long MOID, long TOID) {

		RdmDebug.entry((new StringBuffer()).append("ScanTaskDriver.runTask() ")
				.toString());
		// The calling thread is handed to RunRDMTask, which runs on its own thread named
		// "runRDMTask", so the scan handler does not wait for it.
		Thread thread = Thread.currentThread();
		long jobID = getJobID(TWGTask.getTask(TOID));

		// A task with no executable subtask is not started, and nothing is reported.
		if (jobID != -1L) {
			RunRDMTask runrdmtask = new RunRDMTask(thread, jobID, MOID);
			(new Thread(runrdmtask, "runRDMTask")).start();
		}
	}

	/**
	 * Replaces the placeholder with the value; for example "toid = %1" with "%1" and "42" becomes
	 * "toid = 42".
	 */
	public String sqlStatementSubstitution(String sqlStatement,
			String parmIdentifier, String parmName) {

		return RdmUtil.substituteSubstring(
				sqlStatement, parmIdentifier, parmName);
	}

	/**
	 * Reads the template ID from the first taskGeneral row of the task, so the task must have such
	 * a row.
	 */
	public boolean checkForScanTask(long TOID) {

		String sqlStatement = sqlStatementSubstitution(
				"SELECT templateId FROM taskGeneral WHERE toid = %1", "%1",
				String.valueOf(TOID));

		ArrayList queryResults = null;

		boolean scanTaskFlag = false;

		queryResults = runDbQuery(
				sqlStatement, "com.ibm.rdm.base.DbColumnReturnSingleLong");

		long queryReturnedTemplateId = ((DbColumnReturnSingleLong) queryResults
				.get(0)).getValue();

		// 9 is the template id of the scan task
		if (queryReturnedTemplateId == 9L)
			scanTaskFlag = true;

		return scanTaskFlag;
	}

	/**
	 * Returns true only when the stored value of parameter 1003 for this task is "1"; no row or
	 * any other value gives false.
	 */
	public boolean getSystemNamingFromDatabase(long TOID) {

		String sqlStatement = "SELECT taskValue FROM TaskParameter WHERE toid = %1 AND parmId = %2";

		sqlStatement = sqlStatementSubstitution(
				sqlStatement, "%1", String.valueOf(TOID));

		// 1003 is the system naming parameter
		sqlStatement = sqlStatementSubstitution(
				sqlStatement, "%2", String
						.valueOf(1003));

		ArrayList queryResults = null;

		boolean systemNamingFlag = false;

		queryResults = runDbQuery(
				sqlStatement, "com.ibm.rdm.base.DbColumnReturnSingleString");

		if (queryResults.size() == 0)
			return systemNamingFlag;

		String systemNamingFlagString = ((DbColumnReturnSingleString) queryResults
				.get(0)).getValue();

		if (systemNamingFlagString
				.equalsIgnoreCase(String
						.valueOf(1)))
			systemNamingFlag = true;

		return systemNamingFlag;
	}

	/**
	 * The table has ten rows of {format token, value}; the value goes into the first row whose
	 * token equals compareString, and false is returned when no row matches or that row is already
	 * filled.
	 */
	protected boolean fillinValue(String compareString,
			String serverValue, String[][] table) {
		int index = 0;

		while (true) {
			// Ten matches the number of rows built in handleBladeRenaming.
			if (index >= 10)
				return false;
			if (compareString.equals(table[index][0])) {
				// A filled value means two naming keys map to the same token, and that duplicate
				// makes the naming fail.
				if (!table[index][1]
						.equals(""))
					return false;
				table[index][1] = serverValue;
				return true;
			}
			index++;
		}

	}

	/**
	 * Reads the RdmInfo inventory of the server as numbered ParmName/ParmValue pairs and returns
	 * the value of the first matching name, or null when there is no count or no match.
	 */
	protected String getRDMInfoValue(String rdmParmName, long targetMOID) {

		String sqlQueryString[] = {"RdmInfo"};
		PMOMgr pmoInfo = new PMOMgr();
		LongValueSet valueSet = new LongValueSet();
		valueSet.InsertValue(targetMOID);

		// Execute the query
		ArrayList queryResults = pmoInfo.getInvTableEntries(valueSet, sqlQueryString);
		pmoInfo.deleteServiceNode();
		Properties rdmInfoProps = (Properties)queryResults.get(0);

		String rdmInfoCountStr = rdmInfoProps.getProperty("RdmInfoCount");
		if (rdmInfoCountStr == null)
			return null;

		int rdmInfoCount = Integer.parseInt(rdmInfoCountStr);

		// Each ParmName.i up to the count must exist, since its value is compared without a null
		// check.
		for (int ii = 0; ii<rdmInfoCount; ii++) {
			if (rdmInfoProps.getProperty((new StringBuffer()).append("ParmName.").append(String.valueOf(ii)).toString()).equals(rdmParmName)) 
				return rdmInfoProps.getProperty((new StringBuffer()).append("ParmValue.").append(String.valueOf(ii)).toString());
		}
		return null;
	}


	/*
	 * Builds the system name from the format line and the values defined in
	 * SystemNaming.properties.
	 */
	public String handleBladeRenaming(long taskAssociatedServerMOID,
			long taskToid, String serverIPAddress, int port, String serverMACAddress,
			String bladeSlot, String chassisUUID) {

    	// Ten {token, value} rows in format order; rows not named by the format keep "" and add
    	// nothing to the final name.
    	String format[][] = {
				{ "", "" },
				{ "", "" },
				{ "", "" },
				{ "", "" },
				{ "", "" },
				{ "", "" },
				{ "", "" },
				{ "", "" },
				{ "", "" },
				{ "", "" } };

		if (TWGRas.isTraceRDM)
			RdmDebug.entry("ScanTaskDriver.handleBladeRenaming()");

		String formatLine = "";
		Properties namingProperties = new Properties();
		PMOMgr mgr = new PMOMgr();
		// The task's own naming file is looked for first, under <templateRoot>/9/<taskToid>; if it
		// is missing, a shared copy under <base>/local is used.
		String SystemNamingFile = (new StringBuffer()).append(
				RdmSystemValues.getTemplateRoot()).append(File.separator).append(
				'9').append(File.separator).append(
				String.valueOf(taskToid)).append(File.separator).append(
				"SystemNaming.properties").toString();

		// to be a stream initialized for reading from ...
		FileInputStream binaryFile = null;

		try {
			File file = new File(SystemNamingFile);

			// With no naming file in either place, null is returned and the caller logs that the
			// system was not renamed.
			if (!file.exists()) {
				file = null;
				String SystemNamingFileFromBase = (new StringBuffer())
						.append(RdmSystemValues.getBase()).append(File.separator)
						.append("local").append(File.separator).append(
								"SystemNaming.properties").toString();
				file = new File(SystemNamingFileFromBase);
				
				if (!file.exists()) {
					file = null;
					if (TWGRas.isTraceRDM)
						RdmDebug
								.exit("ScanTaskDriver.handleBladeRenaming() - File does not exist");
					return null;
				}
			}

			binaryFile = new FileInputStream(file);

			namingProperties.load(binaryFile);

			binaryFile.close();

			binaryFile = null;

			Enumeration enum1 = namingProperties.keys();
			boolean gotFormat = false;

			// The format value is split on "+", and each token is trimmed and lowercased; for
			// example "Prefix + Chassis + Bay" gives tokens prefix, chassis and bay in rows 0 to
			// 2.
			while (enum1.hasMoreElements()) {
				String tempString = (String) enum1.nextElement();

				if (tempString.equals("format")) {
					if (gotFormat)
						gotFormat = false;
					else {
						formatLine = namingProperties.getProperty(tempString);
						StringTokenizer formatLineTokens = new StringTokenizer(
								formatLine, "+");
						for (int j = 0; formatLineTokens.hasMoreElements(); j++) {
							String formatTokenString = (String) formatLineTokens
									.nextElement();
							formatTokenString = formatTokenString.trim();
							formatTokenString = formatTokenString.toLowerCase();
							format[j][0] = formatTokenString;
						}
						gotFormat = true;
					}
				}
			}

			// Without a format line nothing can be filled in, so the naming fails with null.
			if (gotFormat == false) {

				mgr.deleteServiceNode();

				if (TWGRas.isTraceRDM)
					RdmDebug
							.exit("ScanTaskDriver.handleBladeRenaming() - no renaming format given");
				return null;
			}

			enum1 = namingProperties.keys();

			while (enum1.hasMoreElements()) {
				String key = (String) enum1.nextElement();
				String parmName = namingProperties.getProperty(key);
				// Keys are lowercased so they match the lowercased tokens; for example key "Bay"
				// fills the row for token bay.
				key = key.toLowerCase();
				if (key.equals("format"))
					continue;
				// A quoted value is literal text with its quotes removed; for example
				// prefix="srv-" puts srv- into the prefix row, and an opening quote with no
				// closing quote fails the naming.
				if (parmName.startsWith("\"")) {
					if (parmName.endsWith("\"") == false) {

						mgr.deleteServiceNode();

						if (TWGRas.isTraceRDM)
							RdmDebug
									.exit("ScanTaskDriver.handleBladeRenaming() - no matching quote");
						return null;
					} else {
						parmName = parmName.substring(1, parmName.length() - 1);
						if (fillinValue(key, parmName, format) == false) {

							mgr.deleteServiceNode();

							if (TWGRas.isTraceRDM)
								RdmDebug
										.exit("ScanTaskDriver.handleBladeRenaming() - no Valid format");
							return null;
						}
					}
				} else if (parmName.equals("CHASSIS_NAME")) {
					// The chassis name needs the UUID from user.out; without it the error marker
					// is returned, and handleUserPrompt reports it as a database error.
					if (chassisUUID == null) {
						if (TWGRas.isTraceRDM)
							RdmDebug
									.exit("ScanTaskDriver.handleBladeRenaming() - null UUID");
						return "ERROR From Director Database"; 
					}

					Vector propName = new Vector();
					propName.add("MANAGED_OBJ_ID");
					TWGDbResultSet rs = mgr.getdbInvTableEntry(
							"BCCHASSIS_VPD", propName,
							"MEMBER_UUID", chassisUUID);
					// When no chassis row has this UUID, the UUID itself is used as the chassis
					// part of the name.
					if (rs == null
							|| rs.getNumOfRows() == 0) {
						if (fillinValue(key, chassisUUID, format) == false) {

							mgr.deleteServiceNode();

							if (TWGRas.isTraceRDM)
								RdmDebug
										.exit("ScanTaskDriver.handleBladeRenaming() - db result empty");
							return null;
						}
					} else {
						// The first matching chassis row gives the object ID of the chassis, whose
						// Label inventory supplies SystemName.0 as the name part.
						rs.setPosition(1);
						Integer MOID = (Integer) rs.getObject(1);
						String query[] = { "Label" };
						LongValueSet valueSet = new LongValueSet();
						valueSet.InsertValue(MOID.longValue());
						ArrayList queryResults = mgr.getInvTableEntries(
								valueSet, query);
						Properties twgProperties = (Properties) queryResults
								.get(0);
						String rsString = twgProperties
								.getProperty("SystemName.0");
						if (fillinValue(key, rsString, format) == false) {

							mgr.deleteServiceNode();

							if (TWGRas.isTraceRDM)
								RdmDebug
										.exit("ScanTaskDriver.handleBladeRenaming() - chassis not matched");

							return null;
						}
					}
				} else { 
					String locatorInRdmInfoTable = null;
					String rdmInfoTableValue = null;

					// RDM.BLADE_BAY uses the slot from user.out; any other RDM.<name> is looked up
					// as <name> in the RdmInfo inventory, and other values are rejected.
					if (parmName.equals("RDM.BLADE_BAY")) {
						locatorInRdmInfoTable = "BLADE_SLOT";
					} else if (parmName.startsWith("RDM.")) {
						locatorInRdmInfoTable = parmName.substring(4);
					}  else {
						mgr.deleteServiceNode();

						if (TWGRas.isTraceRDM)
							RdmDebug
							.exit("ScanTaskDriver.handleBladeRenaming() - Error, neither chassis nor slot ");
						return null;
					}

					if (locatorInRdmInfoTable.equals("BLADE_SLOT")) {
						rdmInfoTableValue = bladeSlot; // passed into this method
					} else {
						rdmInfoTableValue = getRDMInfoValue(locatorInRdmInfoTable, taskAssociatedServerMOID);
					}
						
					// A value missing from user.out or RdmInfo gives the same error marker as a
					// missing chassis UUID.
					if (rdmInfoTableValue  == null) {
						if (TWGRas.isTraceRDM)
							RdmDebug
									.exit("ScanTaskDriver.handleBladeRenaming() - null UUID");
						return "ERROR From Director Database";
					}

					if (fillinValue(key, rdmInfoTableValue, format) == false) {

						mgr.deleteServiceNode();

						if (TWGRas.isTraceRDM)                       
							RdmDebug
							.exit("ScanTaskDriver.handleBladeRenaming() - User defined RDMInfo not matched");

						return null;
					}

				}
			}
		} catch (NullPointerException npe) {
			// Caught exceptions are only logged, and execution goes on to build a name from the
			// rows filled so far.
			RdmDebug.error((new StringBuffer()).append(
					"NullPointerException=").append(npe.getMessage())
					.toString());
		} catch (FileNotFoundException fnfe) {
			RdmDebug.error((new StringBuffer()).append(
					"FileNotFoundException=").append(fnfe.getMessage())
					.toString());
		} catch (SecurityException se) {
			RdmDebug.error((new StringBuffer())
					.append("SecurityException=").append(se.getMessage())
					.toString());
		} catch (TWGDbNoMoreRowException nmre) {
			RdmDebug.error((new StringBuffer())
					.append("IOException=").append(nmre.getMessage())
					.toString());
		} catch (IOException ioe) {
			RdmDebug.error((new StringBuffer()).append("IOException=")
					.append(ioe.getMessage()).toString());
		}//end of try/catch

		mgr.deleteServiceNode();

		if (TWGRas.isTraceRDM)
			RdmDebug.exit("ScanTaskDriver.handleBladeRenaming()");

		// With tokens prefix, chassis and bay filled with "srv-", "RackA" and "4", the result is
		// "srv-RackA4"; the rows are joined with no separator.
		return (new StringBuffer()).append(format[0][1]).append(
				format[1][1]).append(format[2][1]).append(
				format[3][1]).append(format[4][1]).append(
				format[5][1]).append(format[6][1]).append(
				format[7][1]).append(format[8][1]).append(
				format[9][1]).toString();
	}

	/**
	 * Polls the NetAdapter inventory of the server until it reports at least one adapter, sleeping
	 * 15 seconds after each miss, for at most 240 / 15 = 16 misses, about four minutes.
	 */
	public void waitForNetAdapterInventory(long serverMOID) {
		RdmDebug.entry("ScanTaskDriver.waitForNetAdapterInventory()");
		int timeInterval = 15; // seconds
		int maxTimeSpan = 60 * 4; // seconds
		int timeCount = 0;
		String netAdapterCount;
		boolean netAdapterInventoryPropertyExists = false;
		String sqlQueryString[] = { "NetAdapter" };
		PMOMgr pmoInfo = new PMOMgr();
		ArrayList queryResults;
		LongValueSet valueSet = new LongValueSet();
		valueSet.InsertValue(serverMOID);
		// A missing count or a count of 0 both count as not ready; an interrupted sleep is logged
		// and still uses up one interval.
		while (netAdapterInventoryPropertyExists == false
				&& timeCount < (maxTimeSpan / timeInterval)) {
			queryResults = pmoInfo.getInvTableEntries(valueSet,
					sqlQueryString);
			pmoInfo.deleteServiceNode();
			// Get the network adapter properties that were retrieved from the
			// database
			Properties dbNetAdapterInfo = (Properties) queryResults
					.get(0);
			netAdapterCount = (String) dbNetAdapterInfo
					.getProperty("NetAdapterCount");
			if (netAdapterCount != null) {
				int netCount = Integer.parseInt(netAdapterCount);
				if (netCount > 0)
					netAdapterInventoryPropertyExists = true;
				else
					netAdapterInventoryPropertyExists = false;
			}
			if (netAdapterInventoryPropertyExists == false) {
				try {
					Thread.sleep(1000 * timeInterval);
				} catch (InterruptedException ie) {
					RdmDebug
							.debug((new StringBuffer())
									.append(
											"Interrupted Exception in waitForNetAdapterInventory:")
									.append(ie.getMessage()).toString());
				}
				timeCount++;
			}
		}
		RdmDebug
				.exit((new StringBuffer())
						.append(
								"ScanTaskDriver.waitForNetAdapterInventory()  - waited for ")
						.append(timeCount).append(" ").append(timeInterval)
						.append(" second intervals.").toString());
	}

	{
		// Runs before the constructor body, so wwnChanged starts false and nlsBundle starts null
		// until the constructor loads it.
		initFields();
	}
	private final void initFields() {
		nlsBundle = null;
		wwnChanged = false;
	}

	/**
	 * Basic constructor...
	 */
	public ScanTaskDriver() {
		super();
		// Loaded here so handlers called directly, without processCommandLine, still have their
		// messages.
		nlsBundle = (RDMResourceBundle) ResourceBundle
				.getBundle("com.ibm.rdm.template.scan.nls.ScanNLS");
		RdmDebug.entryExit("ScanTaskDriver.ScanTaskDriver()");
	}
}
