package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.sspt.SSPTException;
import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTLunNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.logic.SSPTServer;
import com.ibm.rdm.template.base.PMOMgr;
import com.ibm.rdm.template.base.PMOMgrConst;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TemplateTaskDriver;
import com.ibm.rdm.template.scan.ScanTaskDriver;
import com.ibm.rdm.tim.TimImage;
import com.ibm.rdm.tim.TimImageController;
import com.ibm.rdm.tim.TimImageCreationDescription;
import com.ibm.sysmgt.platform.PlatformFactory;
import com.tivoli.twg.engine.TWGTaskActivation;
import com.tivoli.twg.libs.LongValueSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Task driver for SAN storage commands; each command is sent through the SSPT server and the
 * results go into STC parameters, the TIM image table and platform inventory.
 */
public class RsTaskDriver extends TemplateTaskDriver implements
		RsTemplateConstants, TaskCommonConstants, PMOMgrConst {

	protected RDMResourceBundle nlsBundle;

	ArrayList arrlStcLunInfo;

	SSPTServer sspt;

	/**
	 * The bundle is loaded here so the public methods that run without processCommandLine also
	 * have it; processCommandLine loads it again.
	 */
	public RsTaskDriver() {
		init();
		nlsBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.rs.nls.RsNLS");
	}

	private final void init() {
		nlsBundle = null;
		arrlStcLunInfo = new ArrayList();
	}

	/**
	 * Chooses the handler from cmdLine, case-insensitively. null means success, END stops the
	 * task, and any other string is an error message; an unknown command is returned unchanged.
	 */
	public String processCommandLine(String cmdLine, long moid, long toid,
			String IPAddress, int IPSubnetMask, String MACAddress,
			TWGTaskActivation activation, String auditLogID, String cmdSeq) {

		String retString = null;
		try {
			RdmDebug.debug("SSPT call from RDM - calling SSPTServer.getInstance - no parameters");
			sspt = SSPTServer.getInstance();
			nlsBundle = (RDMResourceBundle) ResourceBundle
					.getBundle("com.ibm.rdm.template.rs.nls.RsNLS");
			sendLogging(nlsBundle.getMessage("RDMSYS014I") + cmdLine,
					0, activation, moid, auditLogID);
			/**
			 * hostname used to access all SSPT API's follow the convention MOID
			 * followed by the moid #
			 */
			String hostname = "MOID" + moid;
			if (cmdLine.equalsIgnoreCase("CreateHostProfileImage"))
				retString = createHostProfileImage(moid, toid, hostname,
						activation, auditLogID);
			else if (cmdLine.equalsIgnoreCase("ReassignHostProfile"))
				retString = reassignHostProfile(moid, toid, hostname,
						activation, auditLogID);
			else if (cmdLine.equalsIgnoreCase("DeleteMapping"))
				retString = deleteMappingAndLUNs(moid, toid, hostname, false,
						activation, auditLogID);
			else if (cmdLine.equalsIgnoreCase("DeleteMappingAndLun"))
				retString = deleteMappingAndLUNs(moid, toid, hostname, true,
						activation, auditLogID);
			else if (cmdLine.equalsIgnoreCase("DeployLUN"))
				retString = deployLUN(moid, toid, hostname, activation,
						auditLogID);
			else if (cmdLine.equalsIgnoreCase("EndIfNoBootLUNDefined"))
				retString = endIfNoBootLUNDefined(moid, toid, hostname,
						activation, auditLogID);
			else if (cmdLine.equalsIgnoreCase("EndIfBootLunNotUnmapped"))
				retString = endIfBootLunNotUnmapped(moid, toid, hostname,
						activation, auditLogID);
			else if (cmdLine.equalsIgnoreCase("QueryClientProfile"))
				retString = queryClientProfile(moid, toid, hostname, activation,
						auditLogID);
			else if (cmdLine.equalsIgnoreCase("GatherSanInfo"))
				retString = gatherSanInfo(moid, toid, hostname, activation,
						auditLogID);
            else if (cmdLine.equalsIgnoreCase("SetFibreBiosCommands"))
                retString = setFibreBiosCommands(moid, toid, activation,
                        auditLogID);
            else if (cmdLine.equalsIgnoreCase("HandleScanOutput")) {
            	ScanTaskDriver std = new ScanTaskDriver();
            	// Both addresses are required by the scan handlers; if either is null an error
            	// string is returned and the handler is not called.
            	if(IPAddress!=null && MACAddress!=null)
            		retString = std.handleScanOutput(moid, toid, IPAddress, IPSubnetMask, MACAddress,
                            activation, auditLogID);
            	else{
            		RdmDebug.error("Error: either IP or Mac are not valid (null ptr)");
            		retString = "Error: Null pointer in IP or Mac Address";
            	}
            } else if (cmdLine.equalsIgnoreCase("HandleUserPrompt")) {
            	ScanTaskDriver std = new ScanTaskDriver();
            	if(IPAddress!=null && MACAddress!=null)
            		retString = std.handleUserPrompt(moid, toid, IPAddress, IPSubnetMask, MACAddress,
                            activation, auditLogID);
            	else{
            		RdmDebug.error("Error: either IP or Mac are not valid (null ptr)");
            		retString = "Error:Null pointer in IP or Mac Address";
            	}
            } else if (cmdLine.equalsIgnoreCase("TaskCancelled"))
                retString = cancelledTaskCleanup(activation, auditLogID);
            else
                retString = cmdLine;
        } catch (Exception e) {
            // Any exception a handler throws is turned into an error string, so this method never
            // throws.
            e.printStackTrace();
            retString = "Error:Exception occurred when processing "+ cmdLine  + ": " + e.toString();
        }
		return retString;
	}

	private final String insertIntoTim(long moid, long toid, String filePath,
			String stamp) {

		TimImage timImg = new TimImage();
		RsUtils rsUtils;

		File f = new File(filePath);
		try {
			rsUtils = new RsUtils();
			timImg.setExternalName(rsUtils.getStcParameter(nlsBundle.getMessage(
					"RS_IMAGENAME_Parm_Name"), moid, toid));
			timImg.setDescription(rsUtils.getStcParameter(nlsBundle.getMessage(
					"RS_IMAGEDESC_Parm_Name"), moid, toid));
		} catch (InvalidParameterException e) {
			return nlsBundle.getMessage("ERROR_RETRIEVING_IMAGE_STC_PARAM");
		}
		// These fixed TIM fields are set as literal numbers here, and only their values are shown.
		timImg.setImageType(1);
		timImg.setInternalName(stamp);
		// File.length gives the size in bytes, and that count is converted to megabytes for the
		// size field; as in TimImageController, a file under 1 MB is recorded as 1.
		timImg.setSizeInMegs(Math.max(1, f.length() / (1024 * 1024)));
		timImg.setTemplateId(17L);
		timImg.setExeName("");
		timImg.setExeParms("");
		timImg.setLanguage(0);
		timImg.setImageStruct(1);
		TimImageCreationDescription tcd = new TimImageCreationDescription();
		tcd.setTimImage(timImg);
		tcd = TimImageController.prepareTimImageDescBaseFields(tcd,
				stamp);

		String execStatements[] = new String[1];
		execStatements[0] = TimImageController.buildImageInsertString(tcd);
		if (!runDbBatchUpdate(execStatements)) {
			return nlsBundle.getMessage("ERROR_CREATING_TIM_IMAGE_IN_DATABASE");
		}

		return null;
	}

	private final String createHostProfileImage(long moid, long toid,
			String hostname, TWGTaskActivation activation, String auditLogID) {

		String retString = null;
		// get filename
		String stamp = String.valueOf(System.currentTimeMillis());
		String sImageRepoPath = getSystemParm("ImagePath");
		String filePath = sImageRepoPath + File.separator + stamp;

		/*
		 * create byte output stream to get profile. This will be used to write
		 * the xml file.
		 */
		ByteArrayOutputStream profileFileBos = new ByteArrayOutputStream();

		try {
			RdmDebug.debug("SSPT call from RDM - calling getHostProfile with hostname " + hostname + " and profileFileStream");
			sspt.getHostProfile(hostname, profileFileBos);
			RdmDebug.debug("SSPT getHostProfile call succeeded");
			RdmDebug.debug("XML that will be used in createHostProfileImage");
			RdmDebug.debug(profileFileBos.toString());
		} catch (SSPTNativeException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNABLE_TO_RETRIEVE_HOST_PROFILE");
		} catch (SSPTUsageException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNABLE_TO_RETRIEVE_HOST_PROFILE");
		} catch (SSPTHostNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNABLE_TO_RETRIEVE_HOST_PROFILE");
		} catch (SSPTPortNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNABLE_TO_RETRIEVE_HOST_PROFILE");
		} catch (SSPTStorageNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNABLE_TO_RETRIEVE_HOST_PROFILE");
		}

		// byte array out of stream so we can save it to disk
		byte[] byteProfileXML = profileFileBos.toByteArray();
		RsXmlLun[] luns = null;
		RsXmlStorageLuns[] storageluns = null;
		try {
			storageluns = RsXml.getXmlStorageLUNs(byteProfileXML);
			luns = RsXml.convertStorageLUNsToLUNs(storageluns);
		} catch (SAXParseException e) {
			RdmDebug.error("Xml SAXParseException, Data is not well formed: "
					+ e.getMessage());
		} catch (SAXException e) {
			RdmDebug.error("Xml SAXException, Could not check data: "
					+ e.getMessage());
		} catch (IOException e) {
			RdmDebug.error("Xml IOException " + e.getMessage());
		} catch (WrongXmlException e) {
			RdmDebug.error("Wrong XML:" + e.getMessage());
		}

		String storageName = null;
		String status = null;
		if (null != storageluns) {
			for(int i = 0; i < storageluns.length; i++) {
				status = storageluns[i].getstorageStatus();
				// A storage server whose status is not OK only logs a warning, and the image is
				// still created.
				if (!status.equalsIgnoreCase("OK")) {
					// write out warning message to log file and continue
					storageName = storageluns[i].getstorageName();
					sendLogging(RdmUtil.substituteSubstring(RdmUtil
							.substituteSubstring(nlsBundle
									.getMessage("WARN_STORAGE_STATUS"),
									"%storage%", storageName), "%status%",
							status), 0, activation, moid,
							auditLogID);
				}
			}
		}
		
		// The profile is saved and registered only when it maps at least one LUN.
		if (luns != null && luns.length > 0) {
			// written to file
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(filePath);
			} catch (FileNotFoundException e) {
				return nlsBundle.getMessage("ERROR_OPENING_IMAGE_FILE")
						+ e.getMessage();
			}

			try {
				// If the write fails, the method returns before the close below, so the stream is
				// left open.
				fos.write(byteProfileXML);
			} catch (IOException e) {
				return nlsBundle.getMessage("ERROR_WRITING_IMAGE_FILE")
						+ e.getMessage();
			}

			try {
				fos.close();
			} catch (IOException e) {
				return nlsBundle.getMessage("ERROR_CLOSING_IMAGE_FILE")
						+ e.getMessage();
			}

			// The image row is inserted only after the file is fully written and closed; the file
			// is not removed if the insert fails.
			retString = insertIntoTim(moid, toid, filePath, stamp);
		} else {
			retString = nlsBundle.getMessage("ERROR_NO_LUNS_MAPPED");
		}
		
		return retString;
	}

	private final String reassignHostProfile(long moid, long toid,
			String hostname, TWGTaskActivation activation, String auditLogID) {

		FileInputStream fis;
		String retString = null;
		String stamp = null;
		RsUtils rsUtils;

		// If the name parameter is missing the exception is ignored, stamp stays null, and the
		// path ends in "null", so the open below fails with image not found.
		try {
			rsUtils = new RsUtils();
			stamp = rsUtils.getStcParameter(nlsBundle.getMessage(
					"RS_IMAGENAME_Parm_Name"), moid, toid);
		} catch (InvalidParameterException e1) {
		}

		// get filename
		String sImageRepoPath = getSystemParm("ImagePath");
		String filePath = sImageRepoPath + File.separator + stamp;
		try {
			fis = new FileInputStream(filePath);
		} catch (FileNotFoundException e1) {
			return nlsBundle.getMessage("IMAGE_FILE_NOT_FOUND")
					+ e1.getMessage();
		}

		// unmap hosts
		try {
			RdmDebug.debug("SSPT call from RDM - calling unmapHost with hostname " + hostname + " and deleteLUN false");
			sspt.unmapHost(hostname, false);
			RdmDebug.debug("SSPT unmapHost call succeeded");
		} catch (SSPTNativeException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNMAPPING_HOST");
		} catch (SSPTUsageException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNMAPPING_HOST");
		} catch (SSPTHostNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNMAPPING_HOST");
		} catch (SSPTPortNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNMAPPING_HOST");
		} catch (SSPTStorageNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_UNMAPPING_HOST");
		}

		// reassign host profile
		try {
			RdmDebug.debug("SSPT call from RDM - calling reassignhostprofile with hostname " + hostname + " and profileFileStream");
			sspt.reassignHostProfile(fis, hostname);
			RdmDebug.debug("SSPT reassignHostProfile call succeeded");
		} catch (SSPTNativeException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_REASSIGNING_HOST_PROFILE");
		} catch (SSPTUsageException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_REASSIGNING_HOST_PROFILE");
		} catch (SSPTStorageNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_REASSIGNING_HOST_PROFILE");
		} catch (SSPTLunNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_REASSIGNING_HOST_PROFILE");
		} catch (SSPTHostNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_REASSIGNING_HOST_PROFILE");
		} catch (SSPTPortNotFoundException e) {
			// Write message to log
			sendLogging(e.getMessage(), 0, activation, moid,
					auditLogID);
			return nlsBundle.getMessage("ERROR_REASSIGNING_HOST_PROFILE");
		}try {
			fis.close();
		} catch (IOException e) {
			return nlsBundle.getMessage("ERROR_CLOSING_IMAGE_FILE")
					+ e.getMessage();
		}

		// The file is opened again, because the first stream was used up by reassignHostProfile.
		try {
			fis = new FileInputStream(filePath);
		} catch (FileNotFoundException e2) {
			return nlsBundle.getMessage("IMAGE_FILE_NOT_FOUND")
					+ e2.getMessage();
		}

		// read the file
		byte[] b = null;
		try {
			// available() is taken as the full file size, and one read() call is expected to fill
			// the buffer.
			int size = fis.available();
			b = new byte[size];
			fis.read(b, 0, size);
		} catch (IOException e) {
			return nlsBundle.getMessage("ERROR_READING_IMAGE_FILE")
					+ e.getMessage();
		}

		RsXmlLun[] luns = null;
		try {
			// A parse failure leaves luns null; generateStcParams would then throw
			// NullPointerException on its length.
			luns = RsXml.getLUNs(b);
		} catch (SAXParseException e) {
			RdmDebug.error("Xml SAXParseException, Data is not well formed: "
					+ e.getMessage());
		} catch (SAXException e) {
			RdmDebug.error("Xml SAXException, Could not check data: "
					+ e.getMessage());
		} catch (IOException e) {
			RdmDebug.error("Xml IOException " + e.getMessage());
		} catch (WrongXmlException e) {
			RdmDebug.error("Wrong XML " + e.getMessage());
		}

		try {
			fis.close();
		} catch (IOException e) {
			return nlsBundle.getMessage("ERROR_CLOSING_IMAGE_FILE")
					+ e.getMessage();
		}

		// query for io address
		String ioAddress;
		ioAddress = getIOAddress(moid);
		if (ioAddress.startsWith("ERROR")) {
			retString = ioAddress;
		} else {
			// do update pass
			generateStcParams(luns, ioAddress, toid, moid);
		}
		return retString;
	}

	private final String deleteMappingAndLUNs(long moid, long toid,
			String hostname, boolean deleteLUNs, TWGTaskActivation activation,
			String auditLogID) {

		/**
		 * Read STC for deletion data
		 */
		ArrayList deleteInfoFromSTC;
		RsUtils rsUtils = new RsUtils();
		deleteInfoFromSTC = rsUtils.getDeleteInfoFromSTC(moid, toid, activation, auditLogID);

		/**
		 * Determine whether any LUN's selection differs from the requested
		 * action. If so, set the boolean flag to true so that each LUN is
		 * handled individually.
		 */
		RsStcDelete rsStcDelete;
		// If even one STC entry differs from the requested action, the whole-host call cannot be
		// used, and each LUN is handled by itself below.
		boolean needToDelLUN = false;
		for (int i = 0; i < deleteInfoFromSTC.size(); i++) {
			rsStcDelete = (RsStcDelete) deleteInfoFromSTC.get(i);
			if (deleteLUNs) {
				if (rsStcDelete.getDeleteSelection().compareTo(
						nlsBundle.getMessage("RDM_RsDelete_DeleteMappingAndLun")) != 0) {
					needToDelLUN = true;
				}
			} else {
				if (rsStcDelete.getDeleteSelection().compareTo(
						nlsBundle.getMessage("RDM_RsDelete_DeleteMapping")) != 0) {
					needToDelLUN = true;
				}
			}
		}

		// Entries with no matching selection, such as no action, are skipped; the first failure
		// stops the loop, and the LUNs already handled stay unmapped.
		if (needToDelLUN) {
			/**
			 * Unmap and/or delete LUNs
			 */
			String errMsgString;
			errMsgString = nlsBundle.getMessage("ERROR_UNMAPPING_LUN");
			try {
				/**
				 * Walk array of LUNs and unmap and/or delete only those for
				 * which delete action is defined
				 */
				for (int indexToDeleteData = 0; indexToDeleteData < (deleteInfoFromSTC
						.size()); indexToDeleteData++) {
					rsStcDelete = (RsStcDelete) deleteInfoFromSTC
							.get(indexToDeleteData);
					/**
					 * Delete Mapping and LUN
					 */
					if (rsStcDelete.getDeleteSelection().compareTo(
							nlsBundle.getMessage("RDM_RsDelete_DeleteMappingAndLun")) == 0) {
						// errMsgString follows the action now in progress, so the message that is
						// returned names the kind of step that failed.
						errMsgString = nlsBundle
								.getMessage("ERROR_UNMAPPING_AND_DELETING_LUN");
						RdmDebug.debug("SSPT call from RDM - calling unmapLUN with storage server " + rsStcDelete.getStorageServer() + " and LUN name " + rsStcDelete.getLUNname() + " and deleteLUN true");
						sspt.unmapLUN(rsStcDelete.getStorageServer(),
								rsStcDelete.getLUNname(), true);
						RdmDebug.debug("SSPT unmapLUN call succeeded");
					}
					/**
					 * Delete Mapping
					 */
					else if (rsStcDelete.getDeleteSelection().compareTo(
							nlsBundle.getMessage("RDM_RsDelete_DeleteMapping")) == 0) {
						errMsgString = nlsBundle.getMessage("ERROR_UNMAPPING_LUN");
						RdmDebug.debug("SSPT call from RDM - calling unmapLUN with storage server " + rsStcDelete.getStorageServer() + " and LUN name " + rsStcDelete.getLUNname() + " and deleteLUN false");
						sspt.unmapLUN(rsStcDelete.getStorageServer(),
								rsStcDelete.getLUNname(), false);
						RdmDebug.debug("SSPT unmapLUN call succeeded");
					}
				}// for
				return null; // all DeleteMapping s and DeleteMappingAndLun s
				// were successful
			} catch (SSPTNativeException e) {
				sendLogging(e.getMessage(), 0, activation, moid,
						auditLogID);
				return errMsgString;
			} catch (SSPTUsageException e) {
				sendLogging(e.getMessage(), 0, activation, moid,
						auditLogID);
				return errMsgString;
			} catch (SSPTStorageNotFoundException e) {
				sendLogging(e.getMessage(), 0, activation, moid,
						auditLogID);
				return errMsgString;
			} catch (SSPTLunNotFoundException e) {
				sendLogging(e.getMessage(), 0, activation, moid,
						auditLogID);
				return errMsgString;
			}
		}// Do LUN unmap/delete

		/**
		 * Unmap the whole host, deleting its LUNs if requested
		 */
		else {
			String errMsgString;
			errMsgString = nlsBundle.getMessage("ERROR_UNMAPPING_HOST");

			try {
				RdmDebug.debug("SSPT call from RDM - calling unmapHost with hostname " + hostname + " and deleteLUNs = " + deleteLUNs );
				if (deleteLUNs)
					errMsgString = nlsBundle
							.getMessage("ERROR_UNMAPPING_AND_DELETING_HOST");

				sspt.unmapHost(hostname, deleteLUNs);
				RdmDebug.debug("SSPT unmapHost call succeeded");
				return null;
			} catch (SSPTUsageException e) {
				sendLogging(e.getMessage(), 0, activation, moid,
						auditLogID);
				return errMsgString;
			} catch (SSPTNativeException e) {
				sendLogging(e.getMessage(), 0, activation, moid,
						auditLogID);
				return errMsgString;
			} catch (SSPTHostNotFoundException e) {
				sendLogging(e.getMessage(), 0, activation, moid,
						auditLogID);
				return errMsgString;
			} catch (SSPTPortNotFoundException e) {
				sendLogging(e.getMessage(), 0, activation, moid,
						auditLogID);
				return errMsgString;
			} catch (SSPTStorageNotFoundException e) {
				sendLogging(e.getMessage(), 0, activation, moid,
						auditLogID);
				return errMsgString;
			}
		}// else , unmap host
	}

	long computeSizeInMb(long size, String unit)
			throws InvalidSizeUnitException {

		long sizeInMb;
		if (unit.compareTo("MB") == 0) {
			sizeInMb = size;
		} else if (unit.compareTo("GB") == 0) {
			// The result is in MB with 1024 per step, so 2 GB gives 2048 and 1 TB gives 1048576;
			// the unit must match exactly and in upper case, and any other unit throws.
			sizeInMb = size * 1024;
		} else if (unit.compareTo("TB") == 0) {
			sizeInMb = size * 1024 * 1024;
		} else {
			throw new InvalidSizeUnitException();
		}
		return sizeInMb;
	}

	ArrayList getLUNinfoFromSTC(long moid, long toid,
			TWGTaskActivation activation, String auditLogID)
			throws InvalidSizeUnitException, InvalidParameterException {
		String devicePrefix;
		long deviceSize;
		String deviceSetting;
		String storageNames;
		String strDeviceSize;
		String strDeviceSizeUnit;
		int LUNinstance;
		String name;

		// The shared list is cleared and filled again each time, so the list that is returned is
		// the field itself.
		arrlStcLunInfo.clear();
		LUNinstance = 1;
		// LUN definitions are read for instance 1, 2 ... until the first missing parameter. That
		// exception ends the loop normally, and it is logged only when even LUN 1 is missing.
		do {
			try {
				RsUtils rsUtils = new RsUtils();
				name = rsUtils.getStcParameter(RsStatic.getLunPrefixParmName(LUNinstance), moid, toid);
				devicePrefix = name;
				// The long is changed to a string and parsed back, which gives the same number
				// again; a value that is not a number throws NumberFormatException and leaves this
				// method.
				strDeviceSize = String.valueOf(getLongStcParameter(RsStatic.getLunSizeParmName(LUNinstance), moid, toid));
				strDeviceSizeUnit = rsUtils.getStcParameter(RsStatic.getLunSizeUnitParmName(LUNinstance), moid, toid);
				deviceSize = computeSizeInMb(Long.valueOf(strDeviceSize)
						.longValue(), strDeviceSizeUnit);
				deviceSetting = rsUtils.getStcParameter(RsStatic.getLunRaidLevelParmName(LUNinstance), moid, toid);
				storageNames = rsUtils.getStcParameter(RsStatic.getLunStorageServerParmName(LUNinstance), moid, toid);

				Vector<String> vect = new Vector<String>();
				// A storage server of Any, in any case, gives an empty vector, so no storage
				// server is named in the request.
				if (0 != storageNames.compareToIgnoreCase("Any")) {
					vect.add(storageNames);
				}
				RsStcLun rsStcLun = new RsStcLun(devicePrefix, deviceSize, deviceSetting, vect);
				arrlStcLunInfo.add(rsStcLun);
				LUNinstance++;
			} catch (InvalidParameterException e) {
				if (LUNinstance == 1)
					sendLogging(e.getMessage(), 0, activation, moid,
							auditLogID);
				return arrlStcLunInfo;
			}
		} while (true);
	}

	String getIOAddress(long moid) {
		String retStr = null;
		String ioAddr;
		PMOMgr mod =  new PMOMgr();
		String []fibre = {"FibAdapter"};
		LongValueSet lvsMoid = new LongValueSet();
		lvsMoid.InsertValue(moid);
		ArrayList alFibAdapter = mod.getInvTableEntries(lvsMoid, fibre);
		
		int index = 0;
		// Callers find an error by checking whether the result starts with ERROR, so the bundle
		// messages used here must start with that text.
		if (alFibAdapter==null || alFibAdapter.size()==0 )
			return nlsBundle.getMessage("ERROR_RETRIEVING_FIBRE_INVENTORY");
		
		Properties props = (Properties)alFibAdapter.get(0);
		
		// lowest IO address of the adapters that have a fabric name
		do{
			ioAddr = props.getProperty("FibIOAddr."+index);
			// Reaching the end of the list without any adapter that has a fabric name is an error,
			// even when adapters exist.
			if (ioAddr==null){
				if (retStr!=null)
					return retStr;
				else return nlsBundle.getMessage("ERROR_RETRIEVING_FIBRE_IOADDRESS");
			}

			String fabricName = props.getProperty("FibFabricName."+index);
			if (fabricName!=null && fabricName.length()>0)
				if (retStr==null)
					retStr = ioAddr;
				else if (ioAddr.compareTo(retStr) < 0)
					retStr = ioAddr;
			index ++;
		}while(true);
	}

	/**
	 * This method checks the STC data to determine if there is a Boot LUN and
	 * return the proper end code
	 * 
	 * @param moid
	 * @param toid
	 * @param hostname
	 * @param activation
	 * @param auditLogID
	 * @return END if no LUN zero with a delete action is found, null
	 *         otherwise.
	 */
	private final String endIfBootLunNotUnmapped(long moid, long toid,
			String hostname, TWGTaskActivation activation, String auditLogID) {
		// This returns null, so the task goes on, only when LUN 0 is set to be unmapped or
		// deleted; in every other case it returns END.
		boolean foundUnmappedBootLun = false;
		/*
		 * Read STC for deletion data
		 */
		ArrayList deleteInfoFromSTC;
		RsUtils rsUtils = new RsUtils();
		deleteInfoFromSTC = rsUtils.getDeleteInfoFromSTC(moid, toid, activation, auditLogID);

		/*
		 * walk through array of LUNs looking for LUN 0
		 */
		RsStcDelete rsStcDelete;
		// The loop stops at the first LUN 0 whose selection is anything other than no action.
		for (int indexToDeleteData = 0; ((indexToDeleteData < (deleteInfoFromSTC.size())) && (!foundUnmappedBootLun)); indexToDeleteData++) {
			rsStcDelete = (RsStcDelete) deleteInfoFromSTC
					.get(indexToDeleteData);
			if (rsStcDelete.getLUNnumber() == 0) {
				if (rsStcDelete.getDeleteSelection().compareTo(
						nlsBundle.getMessage("RDM_RsDelete_NoAction")) != 0) {
					foundUnmappedBootLun = true;
				}
			}
		}
		if (foundUnmappedBootLun) {
			return null;
		} else {
			return "END";
		}
	}

	/**
	 * This method checks the STC data to determine if the server boots from
	 * SAN and, if so, stores the boot LUN parameters
	 * 
	 * @param moid
	 * @param toid
	 * @param hostname
	 * @param activation
	 * @param auditLogID
	 * @return END if the server is not set to boot from SAN, null for
	 *         successful operation, otherwise error message.
	 */
	private final String endIfNoBootLUNDefined(long moid, long toid,
			String hostname, TWGTaskActivation activation, String auditLogID) {
		String errorMessage = null;

		boolean bootfromsan;
		try {
			bootfromsan = getBooleanStcParameter(nlsBundle.getMessage(
					"RS_1ST_BOOTABLE_Parm_Name"), moid, toid);
		} catch (InvalidParameterException e4) {
			return nlsBundle.getMessage("ERROR_RETRIEVING_1ST_BOOTABLE_STC_PARAM");
		}

		// A server that does not boot from SAN ends the task with END, and no STC boot values are
		// written.
		if (!bootfromsan) {
			return "END";
		}

		String hba0Address = getIOAddress(moid);
		if (hba0Address.startsWith("ERROR")) {
			return hba0Address;
		}

		// These defaults are used for any boot WWPN slot that the profile does not fill.
		String[] hba0wwPns = { "0000000000000000", "0000000000000000",
				"0000000000000000", "0000000000000000" };

		RsXmlLun[] lunArray = null;
		try {
			lunArray = RsStatic.getLUNsFromXMLProfile("MOID" + moid);
		} catch (SSPTException e) {
			return nlsBundle.getMessage("ERROR_UNABLE_TO_RETRIEVE_HOST_PROFILE")
					+ ": " + e.getMessage();
		}
		if (lunArray.length == 0) {
			return nlsBundle.getMessage("RsQual_NoLunsMapped");
		}

		// The WWPNs come from LUN 0; if several entries have LUN 0, the last one wins, and with no
		// LUN 0 the defaults stay.
		for (int indexForLunArray = 0; indexForLunArray < lunArray.length; indexForLunArray++) {
			// does this LUN represent the boot
			// device
			if (lunArray[indexForLunArray].getLUN() == 0) {
				String names[] = lunArray[indexForLunArray].getLunwwPNames();
				if (names != null) {
					if (names.length > 0)
						hba0wwPns[0] = names[0];
					if (names.length > 1)
						hba0wwPns[1] = names[1];
					if (names.length > 2)
						hba0wwPns[2] = names[2];
					if (names.length > 3)
						hba0wwPns[3] = names[3];
				}
			}
		}

		// Update stcclientdata parameter
		String updateStcIoAddress = "UPDATE StcClientTaskData SET " + " "
				+ "parmValue" + " = " + sqlLiteral(hba0Address)
				+ " WHERE toid = " + toid + " and " + "moid = " + moid
				+ " and " + "parmId" + " = " + 1012;
		// Parameters 1012, 1002, 1003, 1015 and 1016 hold the boot I/O address and the four boot
		// WWPNs. The result of each update is not checked.
		runDbUpdate(updateStcIoAddress);

		// Update stcclientdata parameter
		String updateStcFibre0wwPn0Address = "UPDATE StcClientTaskData SET "
				+ " " + "parmValue" + " = " + sqlLiteral(hba0wwPns[0])
				+ " WHERE toid = " + toid + " and " + "moid = " + moid
				+ " and " + "parmId" + " = " + 1002;
		runDbUpdate(updateStcFibre0wwPn0Address);

		// Update stcclientdata parameter
		String updateStcFibre0wwPn1Address = "UPDATE StcClientTaskData SET "
				+ " " + "parmValue" + " = " + sqlLiteral(hba0wwPns[1])
				+ " WHERE toid = " + toid + " and " + "moid = " + moid
				+ " and " + "parmId" + " = " + 1003;
		runDbUpdate(updateStcFibre0wwPn1Address);

		// Update stcclientdata parameter
		String updateStcFibre0wwPn2Address = "UPDATE StcClientTaskData SET "
				+ " " + "parmValue" + " = " + sqlLiteral(hba0wwPns[2])
				+ " WHERE toid = " + toid + " and " + "moid = " + moid
				+ " and " + "parmId" + " = " + 1015;
		runDbUpdate(updateStcFibre0wwPn2Address);

		// Update stcclientdata parameter
		String updateStcFibre0wwPn3Address = "UPDATE StcClientTaskData SET "
				+ " " + "parmValue" + " = " + sqlLiteral(hba0wwPns[3])
				+ " WHERE toid = " + toid + " and " + "moid = " + moid
				+ " and " + "parmId" + " = " + 1016;
		runDbUpdate(updateStcFibre0wwPn3Address);

		// Parameter 1013 is always set to boot LUN 0 here.
		String sTemp = String.valueOf(0);
		// Update stcclientdata parameter
		String updateStcBootLUN = "UPDATE StcClientTaskData SET " + " "
				+ "parmValue" + " = " + sTemp + " WHERE toid = " + toid
				+ " and " + "moid = " + moid + " and " + "parmId" + " = "
				+ 1013;
		runDbUpdate(updateStcBootLUN);

		return errorMessage;
	}

	private final String queryClientProfile(long moid, long toid,
			String hostname, TWGTaskActivation activation, String auditLogID) {
		String errorMessage = null;
		RsXmlLun[] lunArray = null;
		try {
			lunArray = RsStatic.getLUNsFromXMLProfile("MOID" + moid);
		} catch (SSPTException e1) {
			return nlsBundle.getMessage("ERROR_UNABLE_TO_RETRIEVE_HOST_PROFILE")
					+ ": " + e1.getMessage();
		}
		if (lunArray.length == 0) {
			return nlsBundle.getMessage("RsQual_NoLunsMapped");
		}
		String hba0Address = getIOAddress(moid);
		if (hba0Address.startsWith("ERROR"))
			return hba0Address;
		generateStcParams(lunArray, hba0Address, toid, moid);
		return errorMessage;
	}

	/**
	 * Writes the boot adapter I/O address into parameter 1012 and then chooses the boot script.
	 * With a LUN 0 present, the enable script and the boot WWPNs are also written.
	 */
	void generateStcParams(RsXmlLun[] lunArray, String hba0Address, long toid,
			long moid) {
		boolean bootDeviceFound = false;
		long bootLun = 0;
		String hba0BootDeviceAddress0 = "0000000000000000";
		String hba0BootDeviceAddress1 = "0000000000000000";
		String hba0BootDeviceAddress2 = "0000000000000000";
		String hba0BootDeviceAddress3 = "0000000000000000";

		for (int indexForLunArray = 0; indexForLunArray < lunArray.length; indexForLunArray++) {
			// does this LUN represent the boot
			// device
			if (lunArray[indexForLunArray].getLUN() == 0) {
				bootDeviceFound = true;
				// This is always 0, because only LUN 0 gets past the check above.
				bootLun = lunArray[indexForLunArray].getLUN();
				String names[] = lunArray[indexForLunArray].getLunwwPNames();
				if (names != null) {
					if (names.length > 0)
						hba0BootDeviceAddress0 = names[0];
					if (names.length > 1)
						hba0BootDeviceAddress1 = names[1];
					if (names.length > 2)
						hba0BootDeviceAddress2 = names[2];
					if (names.length > 3)
						hba0BootDeviceAddress3 = names[3];
				}
			}
		}
		// Update stcclientdata parameter
		String updateStcIoAddress = "UPDATE StcClientTaskData SET " + " "
				+ "parmValue" + " = " + sqlLiteral(hba0Address)
				+ " WHERE toid = " + toid + " and " + "moid = " + moid
				+ " and " + "parmId" + " = " + 1012;
		runDbUpdate(updateStcIoAddress);

		// Without LUN 0, only the script name in 1001 changes; the WWPN and boot LUN parameters
		// keep the values they had before.
		if (bootDeviceFound) {

			// Update stcclientdata parameter
			String updateScriptname = "UPDATE StcClientTaskData SET " + " "
					+ "parmValue" + " = " + "'" + "qlgcenbt.bat" + "'"
					+ " WHERE toid = " + toid + " and " + "moid = " + moid
					+ " and " + "parmId" + " = " + 1001;
			runDbUpdate(updateScriptname);

			// Update stcclientdata parameter
			String updateStcFibre0wwPn0Address = "UPDATE StcClientTaskData SET "
					+ " "
					+ "parmValue"
					+ " = "
					+ sqlLiteral(hba0BootDeviceAddress0)
					+ " WHERE toid = " + toid + " and " + "moid = " + moid + " and " + "parmId" + " = " + 1002;
			runDbUpdate(updateStcFibre0wwPn0Address);

			// Update stcclientdata parameter
			String updateStcFibre0wwPn1Address = "UPDATE StcClientTaskData SET "
					+ " "
					+ "parmValue"
					+ " = "
					+ sqlLiteral(hba0BootDeviceAddress1)
					+ " WHERE toid = " + toid + " and " + "moid = " + moid + " and " + "parmId" + " = " + 1003;
			runDbUpdate(updateStcFibre0wwPn1Address);

			// Update stcclientdata parameter
			String updateStcFibre0wwPn2Address = "UPDATE StcClientTaskData SET "
					+ " "
					+ "parmValue"
					+ " = "
					+ sqlLiteral(hba0BootDeviceAddress2)
					+ " WHERE toid = " + toid + " and " + "moid = " + moid + " and " + "parmId" + " = " + 1015;
			runDbUpdate(updateStcFibre0wwPn2Address);

			// Update stcclientdata parameter
			String updateStcFibre0wwPn3Address = "UPDATE StcClientTaskData SET "
					+ " "
					+ "parmValue"
					+ " = "
					+ sqlLiteral(hba0BootDeviceAddress3)
					+ " WHERE toid = " + toid + " and " + "moid = " + moid + " and " + "parmId" + " = " + 1016;
			runDbUpdate(updateStcFibre0wwPn3Address);

			long tempLUN = bootLun;

			String sTemp = String.valueOf(tempLUN);
			// Update stcclientdata parameter
			String updateStcBootLUN = "UPDATE StcClientTaskData SET " + " "
					+ "parmValue" + " = " + sTemp + " WHERE toid = " + toid
					+ " and " + "moid = " + moid + " and " + "parmId" + " = "
					+ 1013;
			runDbUpdate(updateStcBootLUN);
		} else {

			// Update stcclientdata parameter
			String updateScriptname = "UPDATE StcClientTaskData SET " + " "
					+ "parmValue" + " = " + "'" + "qlgcdsbt.bat" + "'"
					+ " WHERE toid = " + toid + " and " + "moid = " + moid
					+ " and " + "parmId" + " = " + 1001;
			runDbUpdate(updateScriptname);
		}
	}

	private final String deployLUN(long moid, long toid, String hostname,
			TWGTaskActivation activation, String auditLogID) {
		String[] graphicMessage = null;
		try {
			arrlStcLunInfo = getLUNinfoFromSTC(moid, toid, activation,
					auditLogID);
		} catch (InvalidSizeUnitException e) {
			return nlsBundle.getMessage("SIZE_UNIT_EXCEPTION");
		} catch (InvalidParameterException e1) {
			return nlsBundle.getMessage("ERROR_RETRIEVING_LUN_STC_PARAM");
		}

		// Each slot is filled only when its LUN is deployed, so undoDeployLUNs must read no more
		// than the count it is given.
		StringBuffer allocatedStorageName[] = new StringBuffer[arrlStcLunInfo
				.size()];
		StringBuffer allocatedDeviceName[] = new StringBuffer[arrlStcLunInfo
				.size()];

		boolean bIsServerBootable;
		try {
			bIsServerBootable = getBooleanStcParameter(nlsBundle.getMessage(
					"RS_1ST_BOOTABLE_Parm_Name"), moid, toid);
		} catch (InvalidParameterException e3) {
			return nlsBundle.getMessage("ERROR_RETRIEVING_1ST_BOOTABLE_STC_PARAM");
		}
		// LUNs are deployed in STC order. Only the first one is marked bootable, and only when the
		// server is set to boot from SAN.
		for (int i = 0; i < arrlStcLunInfo.size(); i++) {
			RsStcLun rsTopLevelStcLun = (RsStcLun) arrlStcLunInfo.get(i);
			try {

				allocatedStorageName[i] = new StringBuffer();
				allocatedDeviceName[i] = new StringBuffer();
				boolean bBootable = false;
				// if system IS bootable, is this the first LUN?
				if (i == 0 && bIsServerBootable) {
					// it is the first LUN
					bBootable = true;
				}
				RdmDebug.debug("SSPT call from RDM - calling deployLUN with prefix "+rsTopLevelStcLun.getDevicePrefix()+" and device size "+rsTopLevelStcLun.getDeviceSize()+" and device setting " +rsTopLevelStcLun.getDeviceSetting()+" and boot "+bBootable+" and storage name "+rsTopLevelStcLun.getStorageNameArr()+" and null host group name and hostname " + hostname +" sharedStorage false");
				sspt.deployLUN(rsTopLevelStcLun.getDevicePrefix(),
						rsTopLevelStcLun.getDeviceSize(), rsTopLevelStcLun
								.getDeviceSetting(), bBootable,
						rsTopLevelStcLun.getStorageNameArr(), null, hostname,
						false, allocatedStorageName[i], allocatedDeviceName[i]);
				RdmDebug.debug("SSPT deployLUN call succeeded - allocatedStorageName "+i+" returned is "+allocatedStorageName[i]+" and allocatedDeviceName "+i+"returned is "+allocatedDeviceName[i]);
			} catch (SSPTUsageException e) {
				sendLogging("SSPTUsageException: " + e.getMessage(),
						0, activation, moid, auditLogID);
				// Passing i rolls back only the LUNs 0 to i-1 that were already deployed; the LUN
				// that just failed is not deleted.
				return undoDeployLUNs(allocatedStorageName, allocatedDeviceName,
						i, activation, moid, auditLogID);
			} catch (SSPTHostNotFoundException e) {
				sendLogging("SSPTHostNotFoundException: " + e.getMessage(),
						0, activation, moid, auditLogID);
				return undoDeployLUNs(allocatedStorageName, allocatedDeviceName,
						i, activation, moid, auditLogID);
			} catch (SSPTPortNotFoundException e) {
				sendLogging("SSPTPortNotFoundException: " + e.getMessage(),
						0, activation, moid, auditLogID);
				return undoDeployLUNs(allocatedStorageName, allocatedDeviceName,
						i, activation, moid, auditLogID);
			} catch (SSPTStorageNotFoundException e) {
				sendLogging("SSPTStorageNotFoundException: " + e.getMessage()
						+ ": LUN " + i, 0, activation, moid,
						auditLogID);
				return undoDeployLUNs(allocatedStorageName, allocatedDeviceName,
						i, activation, moid, auditLogID);
			} catch (SSPTNativeException e) {
				sendLogging("SSPTNativeException: " + e.getMessage(),
						0, activation, moid, auditLogID);

				return undoDeployLUNs(allocatedStorageName, allocatedDeviceName,
						i, activation, moid, auditLogID);
			}
			graphicMessage = new String[3];
			graphicMessage[0] = nlsBundle.getMessage("RS_DeployLUN_Success1")
					+ allocatedDeviceName[i]
					+ nlsBundle.getMessage("RS_DeployLUN_Success2")
					+ allocatedStorageName[i];
			sendLogging(graphicMessage[0], 0, activation, moid,
					auditLogID);
			
		}
		// All were successful
		return null;
	}

	/**
	 * Unmaps and deletes the first maxLUNs LUNs that were allocated, and returns the allocation
	 * error message.
	 */
	public String undoDeployLUNs(StringBuffer[] allocatedStorageName,
			StringBuffer[] allocatedDeviceName, int maxLUNs,
			TWGTaskActivation activation, long moid, String auditLogID) {
		int j;
		String[] graphicMessage = null;

		// Every LUN already deployed is deleted. One failed deletion is logged and does not stop
		// the others.
		for (j = 0; j < maxLUNs; j++) {
			boolean bLunException = false;
			try {
				sspt.unmapLUN(allocatedStorageName[j].toString(),
						allocatedDeviceName[j].toString(), true);
			} catch (Exception e1) {
				bLunException = true;
			}
			
			if (bLunException) {
				graphicMessage = new String[3];
				graphicMessage[0] = nlsBundle
						.getMessage("RS_DeployLUN_DeleteFailed1")
						+ allocatedDeviceName[j]
						+ nlsBundle
								.getMessage("RS_DeployLUN_DeleteFailed2")
						+ allocatedStorageName[j];
				sendLogging(graphicMessage[0], 0, activation, moid, auditLogID);
			}
			else {
				graphicMessage = new String[3];
				graphicMessage[0] = nlsBundle.getMessage("RS_DeployLUN_Delete1")
						+ allocatedDeviceName[j]
						+ nlsBundle.getMessage("RS_DeployLUN_Delete2")
						+ allocatedStorageName[j];
				sendLogging(graphicMessage[0], 0, activation, moid, auditLogID);				
			}
		}

		// Always returns the allocation error, because this method runs only after a deploy has
		// failed.
		return nlsBundle.getMessage("ERROR_ALLOCATING_LUN");
	}

	Properties getCurrentInventory(long moid) {
		PMOMgr mod = new PMOMgr();
		String[] items = {"Disk", "FibAdapter"};
		LongValueSet lvsMoid = new LongValueSet();
		lvsMoid.InsertValue(moid);
		ArrayList alProps = mod.getInvTableEntries(lvsMoid, items);

		// Takes the first result row, the one for the single moid that was asked for.
		return (Properties) alProps.get(0);
	}

	int findNextAvailableDiskIndex(Properties invProps, int startIndex) {

		int diskIndex = startIndex;
		// Returns the first index at or after startIndex that has no HDDType; with types at 0 and
		// 1 and startIndex 0, it returns 2.
		while (invProps.getProperty("HDDType."
				+ String.valueOf(diskIndex)) != null) {
			diskIndex++;
		}
		return diskIndex;
	}

	Properties convertProps(Properties inProps) {
		Properties oldInv = new Properties();
		String intPropName;
		String intValue;
		int diskIndex = 0;

		// Disks are read from index 0 until the first missing HDDIndex, so any entries after a gap
		// in the numbering are dropped.
		while ((intValue = inProps.getProperty("HDDIndex."
				+ String.valueOf(diskIndex))) != null) {
			intPropName = "TWG_DISK.DISK_INDEX." + diskIndex;
			oldInv.put(intPropName, intValue);

			intValue = inProps.getProperty("HDDType."
					+ String.valueOf(diskIndex));
			if (intValue != null) {
				intPropName = "TWG_DISK.DISK_TYPE." + diskIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("HDDSize."
					+ String.valueOf(diskIndex));
			if (intValue != null) {
				intPropName = "TWG_DISK.DISK_TOTAL_SIZE_KB." + diskIndex;
				oldInv.put(intPropName, intValue);
			}
			diskIndex++;

		}

		int fibreIndex = 0;
		// Adapters are read until the first missing FibPortWWN; each other field is copied only
		// when it is present for that index.
		while ((intValue = inProps.getProperty("FibPortWWN."
				+ String.valueOf(fibreIndex))) != null) {
			intPropName = "TWG_FIBRE_ADAPTER.PortWWN." + fibreIndex;
			oldInv.put(intPropName, intValue);

			intValue = inProps.getProperty("FibModel."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.Model." + fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibMan."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.Manufacturer." + fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibFirmware."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.FirmwareVersion." + fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibDriver."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.DriverVersion." + fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibIOAddr."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.IOAddress." + fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibNodeWWN."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.NodeWWN." + fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibBootStat."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.BootStatus." + fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibBootWWN."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.BootWWN."	+ fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibBootLUN."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.BootLUN."	+ fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibBiosStat."
					+ String.valueOf(fibreIndex));			
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.BiosStatus."	+ fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			intValue = inProps.getProperty("FibFabricName."
					+ String.valueOf(fibreIndex));
			if (intValue != null) {
				intPropName = "TWG_FIBRE_ADAPTER.FabricName."	+ fibreIndex;
				oldInv.put(intPropName, intValue);
			}

			fibreIndex++;
		}

		return oldInv;
	}

	public String gatherSanInfo(long moid, long toid, String hostname,
			TWGTaskActivation activation, String auditLogID) {

		/*
		 * create byte output stream to get profile.
		 */
		String retString = new String("INIT");
		ByteArrayOutputStream profileFileBos = new ByteArrayOutputStream();
		
		// A server without fibre gets no SAN inventory, and this counts as success.
		if (!RsUtils.serverHasFibre(moid)) {
			return null;
		}
		
		try {
			RdmDebug.debug("SSPT call from RDM - getHostProfile with hostname " + hostname + " and profileStream");
			sspt.getHostProfile(hostname, profileFileBos);
			RdmDebug.debug("SSPT getHostProfile call succeeded");
			RdmDebug.debug("profileStream XML after call is:");
			RdmDebug.debug(profileFileBos.toString());
		} catch (SSPTUsageException e) {
			retString = e.getMessage();
		} catch (SSPTNativeException e) {
			retString = e.getMessage();
		} catch (SSPTHostNotFoundException e) {
			retString = e.getMessage();
		} catch (SSPTPortNotFoundException e) {
			retString = e.getMessage();
		} catch (SSPTStorageNotFoundException e) {
			retString = e.getMessage();
		}

		if (retString.compareTo("INIT") != 0) {

			sendLogging(retString, 0, activation, moid,
					auditLogID);

			return null;
		}

		// byte array out of stream for parsing
		byte[] b = profileFileBos.toByteArray();

		RsXmlLun[] luns = null;

		try {
			Properties currentInventory = getCurrentInventory(moid);

			luns = RsXml.getLUNs(b);
			RsXmlLun oneLun;

			RdmDebug.debug("LUNS.length = " + luns.length);
			// New SAN disks are added after the highest existing HDDType index, so existing disk
			// entries are kept and not overwritten.
			int nextAvailableIndex = findNextAvailableDiskIndex(currentInventory, 0);
			for (int indexForLuns = 0; indexForLuns < luns.length; indexForLuns++) {
				oneLun = luns[indexForLuns];
				// LUN 0 is left out of the disk inventory; only other LUNs are added as SANDISK
				// entries.
				if (oneLun.getLUN() != 0) {

					// construct inventory for this LUN
					currentInventory.put("HDDType." + nextAvailableIndex, "SANDISK");
					currentInventory.put("HDDIndex." + nextAvailableIndex, String.valueOf(nextAvailableIndex));
					// The LUN size is multiplied by 1024 to fill HDDSize, which convertProps
					// stores as the KB total size; for example 20 becomes 20480.
					currentInventory.put("HDDSize." + nextAvailableIndex, String.valueOf(oneLun.getLDSize()*1024));

					nextAvailableIndex++;
				}
			}

			boolean found = false;
			int index = 0;
			String fibrePortWWN;
			RsXmlFabric[] fabricNames = null;
			fabricNames = RsXml.getFabric(b);
			// Walks FibPortWWN.0, .1 ... until the first missing index; each port gets the name of
			// the first fabric whose WWPN list contains it, or an empty name.
			do {
				// Get PortWWN
				fibrePortWWN = currentInventory.getProperty("FibPortWWN."+index);

				if (fibrePortWWN == null)
					break;

				String[] wwpns;
				found = false;
				RdmDebug.debug("fabricNames.length is " + fabricNames.length);
				for (int indexForFabric = 0; indexForFabric < fabricNames.length; indexForFabric++) {
					int indexForWwpns = 0;
					wwpns = fabricNames[indexForFabric].getwwPNames();
					RdmDebug.debug("fabricNames " + indexForFabric + " is " + fabricNames[indexForFabric].getFabricName());
					RdmDebug.debug("fibrePortWWN is " + fibrePortWWN);
					for (; wwpns != null && indexForWwpns < wwpns.length; indexForWwpns++) {
						RdmDebug.debug("fabricNames " + indexForFabric + " wwpns " + indexForWwpns + " is " + wwpns[indexForWwpns]);
						if (wwpns[indexForWwpns].compareTo(fibrePortWWN) == 0) {
							currentInventory.put("FibFabricName." + index, fabricNames[indexForFabric].getFabricName());
							RdmDebug.debug("FibFabricName" + index + '=' + fabricNames[indexForFabric].getFabricName());
							found = true;
							break;
						}
					}
					if (found)
						break;
				}
				if (!found) {

					// The empty name is written on purpose: getIOAddress skips adapters with an
					// empty FibFabricName when it picks the boot adapter.
					currentInventory.put("FibFabricName." + index, "");

				}

				index++;
			} while (true);

			// The inventory is converted to TWG_ key names before it is stored; a parse error
			// skips the whole update, and the method still returns null.
			PlatformFactory.updatePlatformInventory(moid, convertProps(currentInventory));
			
		} catch (SAXParseException e) {
			RdmDebug.error("Xml SAXParseException, Data is not well formed: " + e.getMessage());
		} catch (SAXException e) {
			RdmDebug.error("Xml SAXException, Could not check data: " + e.getMessage());
		} catch (IOException e) {
			RdmDebug.error("Xml IOException " + e.getMessage());
		} catch (WrongXmlException e) {
			RdmDebug.error("Xml WrongXmlException " + e.getMessage());

		}
		// Always null; parse failures go only to the debug log and are not reported to the task.
		return null;
	}

private final String setFibreBiosCommands(long moid, long toid, TWGTaskActivation activation, String auditLogID){
	String retVal = null;
	
        String cmd;
        PMOMgr mod =  new PMOMgr();
		String []fibre = {"FibAdapter"};
		LongValueSet lvsMoid = new LongValueSet();
		lvsMoid.InsertValue(moid);
		ArrayList alFibAdapter = mod.getInvTableEntries(lvsMoid, fibre);
		
		// The service node is deleted right after the inventory read and before the results are
		// used.
		mod.deleteServiceNode();
		// Only null is checked; an empty list would make get(0) below throw
		// IndexOutOfBoundsException.
		if (alFibAdapter!=null){
		   Properties props = (Properties)alFibAdapter.get(0);
		   int index=0;
		   String ioAddr;
		   do{
	              // Stops at the first missing FibIOAddr index, so adapters after a gap in the
	              // numbering get no command.
	              ioAddr = props.getProperty("FibIOAddr."+index);
	              if (ioAddr==null) break;
	              String biosStat = props.getProperty("FibBiosStat."+index);
			      // Any adapter whose BIOS status is not E gets the /D form of the command. The
			      // status must be present for every adapter that has an I/O address.
			      if (biosStat.equalsIgnoreCase("E")) {
				            cmd="fibrecfg /E "+ioAddr;
			      } else {
				            cmd="fibrecfg /D "+ioAddr;
			      }
		          
			       // Each adapter index i becomes parameter 1004 + i, for example 1004, 1005 ...;
			       // the row is inserted, not updated, so running this twice adds a second row for
			       // each parameter.
			       runDbUpdate("INSERT INTO stcClientTaskData VALUES ("+
	           			    toid+", "+		// ID of task(to)
					        moid+", "+		// ID of device (mo)
			      	        (1004+index)+", "+
						    sqlLiteral(cmd)+")"
						    );
		          index++;
			   }while(true);
		}

	return retVal;
	
}
	
	public boolean getBooleanStcParameter(String parameterID, long moid, long toid)
			throws InvalidParameterException {
		boolean retVal = false;
		String value = null;
		RsUtils rsUtils = new RsUtils();
		value = rsUtils.getStcParameter(parameterID, moid, toid);
		// Only a first character of '1' means true; "0", "true" or any other text gives false, and
		// an empty value throws StringIndexOutOfBoundsException.
		char c = value.charAt(0);
		if (c == '1') {
			retVal = true;
		}
		return retVal;
	}

	public long getLongStcParameter(String parameterID, long moid, long toid)
			throws InvalidParameterException {
		
		RsUtils rsUtils = new RsUtils();
		// The value is trimmed before parsing so surrounding spaces are accepted; any other
		// non-numeric text throws NumberFormatException, which is not an InvalidParameterException
		// and escapes to the caller.
		return Long.parseLong(rsUtils.getStcParameter(parameterID, moid, toid).trim());

	}

	/**
	 * Returns the value as a quoted SQL string literal, with embedded single
	 * quotes doubled.
	 */
	private static String sqlLiteral(String value) {
		// String.valueOf turns a null value into the text null, so the result is 'null' and never
		// SQL NULL. Doubling quotes keeps a value such as O'Neil as one literal: 'O''Neil'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Checks if the server is using fibre. If the server is using fibre and has a
	 * fabric name, the SSPT Server is asked to put the server's WWPNs into an
	 * isolation state.
	 * 	
	 * @param moid The moid of the server to work with
	 * @param activation The TWGTaskActivation object of the currently running task
	 * @param auditLogID The DBAuditLogID that corresponds to the correct line in the Audit Log table
	 * @return <code>null</code>; problems are written to the log.
	 */
    public String isolateServer(long moid, TWGTaskActivation activation, String auditLogID) {
		sendLogging(nlsBundle.getMessage("RS_Processing_IsolateServerIfFibre"), 0, activation, moid, auditLogID);
    	
		// Isolation is asked for only when the server has fibre and a fabric name; SSPT errors are
		// logged and do not stop the task.
		if (RsUtils.serverHasFibre(moid)) {
			//check if server has Fabric Name
			if (!RsUtils.serverHasFabricName(moid)) {
				//add a warning to log message here
				//stating that the server does not have a fibre fabric name
				sendLogging(nlsBundle.getMessage("RS_TaskDriver_Warn_NoFabricName"), 0, activation, moid, auditLogID);
			}
			else {
				// Get instance of SSPTServer
				RdmDebug.debug("SSPT call from RDM - SSPTServer.getInstance with no parameters");
				SSPTServer server = SSPTServer.getInstance();
				String hostname = "MOID" + moid;
				try {
					RdmDebug.debug("SSPT call from RDM - isolateServer with hostname " + hostname + " and second param null");
					server.isolateServer(hostname, null);
					RdmDebug.debug("SSPT call to isolateServer succeeded");
				} catch (SSPTException e) {
					sendLogging(e.getMessage(), 0, activation, moid, auditLogID);
				}				
			}			
		}
		
		return null;
    }
    
    /**
	 * Checks if the server is using fibre. If the server is using fibre and has a
	 * fabric name, the SSPT Server is asked to put the server's WWPNs back into an
	 * unisolated state.
	 * 	
	 * @param moid The moid of the server to work with
	 * @param activation The TWGTaskActivation object of the currently running task
	 * @param auditLogID The DBAuditLogID that corresponds to the correct line in the Audit Log table
	 * @return <code>null</code>; problems are written to the log.
	 */
    public String unisolateServer(long moid, TWGTaskActivation activation, String auditLogID) {
		sendLogging(nlsBundle.getMessage("RS_Processing_UnisolateServerIfFibre"), 0, activation, moid, auditLogID);
    	
		// Removing isolation follows the same rules as isolateServer: fibre and a fabric name are
		// both needed, and errors are only logged.
		if (RsUtils.serverHasFibre(moid)) {
			//check if the server has a Fabric Name
			if (!RsUtils.serverHasFabricName(moid)) {
				//if we get here, then we need to add a warning to the 
				//log file stating that we are skipping this portion
				//because the server does not have a fabric name
				sendLogging(nlsBundle.getMessage("RS_TaskDriver_Warn_NoFabricName"), 0, activation, moid, auditLogID);
			}
			else {
				// Get instance of SSPTServer
				RdmDebug.debug("SSPT call from RDM - SSPTServer.getInstance with no parameters");
				SSPTServer server = SSPTServer.getInstance();
				String hostname = "MOID" + moid;
				try {
					RdmDebug.debug("SSPT call from RDM - unIsolateServer with hostname " + hostname);
					server.unIsolateServer(hostname);
					RdmDebug.debug("SSPT call to unIsolateServer succeeded");
				} catch (SSPTException e) {
					sendLogging(e.getMessage(), 0, activation, moid, auditLogID);
				}				
			}			
		}
		
		return null;
    }
    
    /**
     * Contacts the SSPT server to configure the Host Type settings of a server's LUN using the given command line.  
     * The command line contains the arguments to pass to the server's storage system.
     * An example myScript.py Host_GUID ADT_Disabled "argument 1" "argument 2" "argument 3".
     * 	
	 * @param cmdLine The HOST_GUID, ADT state, and arguments for which the given storage server needs to process.
	 * @param moid The moid of the server to work with
	 * @param activation The TWGTaskActivation object of the currently running task
	 * @param auditLogID The DBAuditLogID that corresponds to the correct line in the Audit Log table
     * @return <code>null</code>; errors are written to the log.
     */
    public String setLunHostType(String cmdLine, long moid, TWGTaskActivation activation, String auditLogID) {
    	
    	RdmDebug.entry("RsTaskDriver.setLunHostType()");
    	
    	// NOERROR is a sentinel meaning no failure; every later step runs only while errMsg still
    	// equals it.
    	String errMsg = "NOERROR";
    	boolean adt = true;
    	
    	
		sendLogging(nlsBundle.getMessage("RDMSYS014I") + cmdLine, 0, activation, moid, auditLogID);
        
    	// retrieve the ADT flag
    	adt = getAdtFlagFromCmd(cmdLine);
    	
    	// Get the list of host type unique identifiers
    	String [] names = null;
    	names = getHostTypeIdentifiers(cmdLine);
    	// A null or empty identifier list sets errMsg, and the fibre block below then does
    	// nothing; the message is logged at the end.
    	if (names == null || names.length <= 0) {
    		errMsg = nlsBundle.getMessage("RS_SETLUNHOSTTYPE_InvalidUsage");
    	}
	
		// Only run setLunHostType logic on OS deployments that need to have their LUNs mapped
		if (RsUtils.serverHasFibre(moid) && errMsg.equals("NOERROR")) {
			// Get instance of SSPTServer  
			SSPTServer server = SSPTServer.getInstance();
			String hostname = "MOID" + moid;
			ByteArrayOutputStream profileFileBos = new ByteArrayOutputStream();
			RsXmlLun[] luns = null;
			RsXmlStorageLuns[] storageLuns = null;
			int i;
	
			try {
				// Get entire host profile in XML form
				RdmDebug.debug("SSPT call from RDM - calling getHostProfile with hostname " + hostname + " and profileFileStream");
				server.getHostProfile(hostname, profileFileBos);
				RdmDebug.debug("SSPT getHostProfile call succeeded");
			} catch (SSPTException e) {
				errMsg= e.getMessage();
			}		
			
			if (errMsg.equals("NOERROR")) {
				try {
					// This call has no effect; its result is not used and the next line converts
					// the stream again.
					profileFileBos.toByteArray();
					storageLuns = RsXml.getXmlStorageLUNs(profileFileBos.toByteArray());
					luns = RsXml.convertStorageLUNsToLUNs(storageLuns);
				} catch (SAXParseException e) {
					errMsg = e.getMessage();
				} catch (SAXException e) {
					errMsg = e.getMessage();
				} catch (IOException e) {
					errMsg = e.getMessage();
				} catch (WrongXmlException e) {
					errMsg = e.getMessage();
				}
			}
			
			// For each storage server returned in the host profile, run
			// the configureHostType() function for the given storage server with the
			// the command line arguments built above.
			if (errMsg.equals("NOERROR") && (luns != null && luns.length > 0)) {
				// Loops over storageLuns, not luns; a non-empty luns array comes from parsing
				// storageLuns, so storageLuns is non-null here.
				for(i = 0; i < storageLuns.length; i++) {
						// if no luns are defined for this storage server then don't configure it.
						RsXmlLun[] tmpLuns = storageLuns[i].getAllLuns();
						if (tmpLuns != null && tmpLuns.length > 0) {
							// Attempt to set the host type on the storage server	
							try {
								RdmDebug.debug("SSPT call from RsTaskDriver - configureHostType");
								server.configureHostType(hostname, storageLuns[i].getstorageName(), names, adt);
								RdmDebug.debug("SSPT call to configureHostType succeeded");
							} catch (SSPTException e) {
								// A failure on one storage server does not stop the loop; only the
								// last error message is kept and logged.
								errMsg = e.getMessage();
							}
						
						}
				}
			}
		}
		
		if (!errMsg.equals("NOERROR")) {
			sendLogging(errMsg, 0, activation, moid, auditLogID);
		}
		
		RdmDebug.exit("RsTaskDriver.setLunHostType()");
		
        // Always null; every error goes only to the log, so callers cannot tell failure from
        // success by the return value.
        return null;
    }

    /**
     * Reads the ADT flag, the second word of the command line
     * 
     * @param arg The command line
     * @return <code>false</code> if the second word is ADT_Disabled,
     * otherwise <code>true</code>
     */
    private final boolean getAdtFlagFromCmd(String arg) {
    	
    	int textEnd = -1;
    	int textStart = -1;
    	boolean adt = true;
    	
    	textStart = arg.indexOf(' ');
    	
		// if we found a space then look to see if another space follows 
		if (++textStart > 0) {
   			textEnd = arg.indexOf(' ', textStart);
   		}
   		
		// see if we have a valid text before the next space
		// and don't allow empty lines...
		if (textEnd > 0) {
			if (arg.substring(textStart, textEnd).equalsIgnoreCase("ADT_Disabled")) {
				adt = false;
			}
		}
		return adt;
    }
    
    /**
     * Parse the host type identifiers for each storage server's LUN configuration
     * 
     * @param arg The command line, with the identifiers contained within quotation marks
     * @return The identifiers found, or <code>null</code> if none are found
     * or the quotation marks don't match up
     */
    private final String[] getHostTypeIdentifiers(String arg) {
    	StringTokenizer st = null;
    	String str = null;
    	String[] names = null;
    	int numIdFound = 0;
    	int textEnd = -1;
    	int textStart = -1;
    	
    	// we first need to identify the beginning of the list of name identifiers in the cmd line
    	// we do this by assuming that the given cmd line will use the form described by SETLUN_HOSTTYPE.
    	// in this format there will be two white space breaks before the begining of the list identifiers
    	textStart = arg.indexOf(' ');
    	
    	if (textStart > 0) {
    		textStart = arg.indexOf(' ', textStart + 1);
    	}
    	
   		// see if we have a valid list of names before the end of the command line
    	if (textStart > 0) {
    		str = arg.substring(textStart).trim();
    		
    		// Now we need to count how many quote marks we have and make sure they match up
    		textStart = 0;
    		textEnd = 0;
    		while (textStart >= 0) {
    			// Each pass finds the next quote at or after textEnd, so every quote mark in the
    			// tail is counted once; the loop ends when indexOf returns -1.
    			textStart = str.indexOf("\"", textEnd);
    			if (textStart >= 0) {
    				numIdFound++;
    				if (textStart >= 0) {
    					textEnd = textStart + 1;
    				}
    			}
    			else {
    				break;
    			}
    		}
    		
    		// Each identifier needs an opening and a closing quote, so the count must be even and
    		// non-zero; for example four quotes give two names.
    		if (numIdFound%2 == 0 && numIdFound > 0) {
    			// we can proceed because we have an even amount of quotes
    			numIdFound = numIdFound / 2;
    			names = new String[numIdFound];
    		}
    		else {
    			// this error will be caught in the calling function
    			return null;
    		}
    		
    		// tokenize the given string against the quotes
    		st = new StringTokenizer(str, "\"", false);
    		numIdFound = 0;
    		String tmpToken = null;

    		while(st.hasMoreTokens()) {
    			tmpToken = st.nextToken().trim();
    			// we need to check the string length because of how tokenizer works
    			if (tmpToken.length() > 0) {
    				// Non-blank text outside the quotes also becomes a token, so more tokens than
    				// half the quote count would overrun names with
    				// ArrayIndexOutOfBoundsException.
    				names[numIdFound] = tmpToken;
    				numIdFound++;
    			}
    		}
    		
    	}

    	return names;
   	   	
    }
	
}
