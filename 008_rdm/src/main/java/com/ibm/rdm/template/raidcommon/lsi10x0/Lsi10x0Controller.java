/*
 * Models a RAID controller that reports limits of one array, one logical drive, one hot spare and
 * six physical drives, with RAID levels 1 and 1E and only the "1M" stripe size. The limit and
 * support queries return fixed values or branch on the exact RAID level string and on the
 * inherited firmwareVersion. A version starting with "1.00" or "01.00" rules out 1E and makes "1"
 * the default. createConfigLogic turns a RaidcustomStcConfig into cfg1030 command lines. The
 * constructor fills the inherited lists of supported levels and stripe sizes.
 */
package com.ibm.rdm.template.raidcommon.lsi10x0;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.raidcommon.InvalidRaidLevelException;
import com.ibm.rdm.template.raidcommon.RaidController;
import com.ibm.rdm.template.raidcommon.RaidTemplateConstants;
import com.ibm.rdm.template.raidcommon.UnsupportedNumDrivesException;
import com.ibm.rdm.template.raidcustom.RaidcustomStcConfig;

import java.util.ArrayList;

public class Lsi10x0Controller extends RaidController implements
		RaidTemplateConstants {

	public int maxHotSpares() {
		return 1;
	}

	public int maxArrays() {
		return 1;
	}

	public int minPhysicalDrivesInArray() {
		return 2;
	}

	public int maxPhysicalDrivesInArray() {
		return 6;
	}

	/**
	 * Matching is exact and case-sensitive through compareTo, so "1e" or " 1" throws
	 * InvalidRaidLevelException. RAID 1 needs 2 drives and 1E needs 3.
	 */
	public int minPhysicalDrivesInArray(String raidLevel) throws InvalidRaidLevelException{
		RdmDebug.entry("Lsi10x0Controller.minPhysicalDrivesInArray()2");
		int min = CONSTANT_ZERO;
		if (raidLevel.compareTo("1") == CONSTANT_ZERO) {
			min = 2;
		} else if (raidLevel.compareTo("1E") == CONSTANT_ZERO) {
			min = 3;

		} else {
			throw new InvalidRaidLevelException();
		}
		RdmDebug.exit("Lsi10x0Controller.minPhysicalDrivesInArray()2");
		return (min);
	}

	/**
	 * RAID 1 gets both a minimum and a maximum of 2, so its array is always exactly one pair. 1E
	 * may grow to the controller-wide 6.
	 */
	public int maxPhysicalDrivesInArray(String raidLevel) throws InvalidRaidLevelException {
		RdmDebug.entry("Lsi10x0Controller.maxPhysicalDrivesInArray()2");
		int max = CONSTANT_ZERO;
		if (raidLevel.compareTo("1") == CONSTANT_ZERO) {
			max = 2;
		} else if (raidLevel.compareTo("1E") == CONSTANT_ZERO) {
			max = 6;
		} else {
			throw new InvalidRaidLevelException();
		}
		RdmDebug.exit("Lsi10x0Controller.maxPhysicalDrivesInArray()2");
		return (max);
	}

	public int maxLogicalDrivesInArray() {
		return 1;
	}

	public int maxLogicalDrivesInArray(String raidLevel) {
		return 1;
	}

	public int maxTotalLogicalDrives() {
		return 1;
	}

	public int maxTotalPhysicalDrives() {
		return 6;
	}

	public String defaultStripeSize() {
		return "1M";
	}

	/**
	 * Commands are built in a fixed order: a reset to defaults, then an optional hot spare, then
	 * one CREATE per array. Each is followed by "IF ERRORLEVEL 1 GOTO ERROR", so a nonzero exit
	 * jumps to the ERROR label before any later command runs.
	 */
	public ArrayList createConfigLogic(RaidcustomStcConfig stc) {
		RdmDebug.entry("Lsi10x0Controller.createConfigLogic()");
		ArrayList cmds = new ArrayList();
		String controllerNumberString = "?";
		String cli = "cfg1030 ";
		// Get the controller ID for this controller.
		int relativeControllerId = stc.getRelativeControllerId();
		controllerNumberString = Integer.toString(relativeControllerId);

		// Reset the controller configuration to its defaults first.
		cmds.add(cli + "SETCONFIG " + controllerNumberString + " DEFAULT");
		cmds.add("IF ERRORLEVEL 1 GOTO ERROR");

		// Hot spares;
		if (stc.getNumHotSpares() != CONSTANT_ZERO) {
			int hotSpareChannelNumber = CONSTANT_ZERO;
			// Only the hot spare at index 0 is marked, which matches maxHotSpares of 1.
			int hotspareChannel = stc.getHotSpareChannel(hotSpareChannelNumber);
			String hotSpareChannel = Integer.toString(hotspareChannel);
			// Get the SCSI ID of the first hot spare. That will be the number
			// of
			// the hot spare device.
			String hotspareIdString = stc.getHotSpareScsiId(hotSpareChannelNumber);
			cmds.add(cli + "SETSTATE " + controllerNumberString + ' '
					+ hotSpareChannel + ' ' + hotspareIdString + " HSP");
			cmds.add("IF ERRORLEVEL 1 GOTO ERROR");

		}

		// Now get the number of arrays.
		int numberOfArrays = stc.getNumArrays();
		for (int i = 0; i < numberOfArrays; i++) {
			// Now get the number of logical drives in this array.
			int numberOfLogicalDrives = stc.getNumLogicalDrives(i);
			// Each array is created from its first logical drive, index 0.
			int logicalNumberForThisArray=0;

			String command = cli + "CREATE " + controllerNumberString
					+ " LOGICALDRIVE ";

			// Each array gets a single logical drive on a new array.
			command += "NEWARRAY ";

			// First we need to check on the flags that might be associated with
			// this logical drive.
			if ((stc.getLdFlags(i, logicalNumberForThisArray) != CONSTANT_ZERO)) {
				command += "MAX ";
			}

			else {
				int logicalDriveSize = stc
						.getLdSize(i, logicalNumberForThisArray);
				command += logicalDriveSize + " ";
			}

			String thisLogicalDriveRaidLevel = stc.getRaidLevel(i);
			command += thisLogicalDriveRaidLevel;

			// Now add the physical drive information
			int numberOfPhysical = stc.getNumPhysicalDrives(i);
			for (int pdIndex = CONSTANT_ZERO; pdIndex < numberOfPhysical; pdIndex++) {
				int channelNumber = stc.getPdChannel(i, pdIndex);
				String channelString = Integer.toString(channelNumber);
				String pdId = stc.getPdScsiId(i, pdIndex);
				// Each drive adds a channel and an ID. For controller 0, size 2048, level 1E and
				// drives at channel 0 with IDs 1, 2 and 3, the finished line is "cfg1030 CREATE 0
				// LOGICALDRIVE NEWARRAY 2048 1E 0 1 0 2 0 3 qsync".
				command = command + ' ' + channelString + ' ' + pdId;
			}
			// Finish up with "qsync"
			command += " qsync";
			cmds.add(command);
			cmds.add("IF ERRORLEVEL 1 GOTO ERROR");

		}

		RdmDebug.exit("Lsi10x0Controller.createConfigLogic()");
		return cmds;
	}

	/**
	 * Returns 0 when the level is usable, 2 when it is 1E but the firmware is too old, and 1 for
	 * any other level. A null raidLevel throws NullPointerException at compareTo.
	 */
	public int raidLevelSupported(String raidLevel) {
		RdmDebug.entry("Lsi10x0Controller.raidLevelSupported()");
		if (raidLevel.compareTo("1") == CONSTANT_ZERO) {
			RdmDebug.exit("Lsi10x0Controller.raidLevelSupported()1");
			return 0;
		}
		// 1E needs firmware newer than 1.00.
		else if (raidLevel.compareTo("1E") == CONSTANT_ZERO) {
			// This is a prefix test, so "1.00.5" counts as old firmware while "1.01" does not.
			if ((firmwareVersion.startsWith("1.00")) || firmwareVersion.startsWith("01.00")) {
				RdmDebug.exit("Lsi10x0Controller.raidLevelSupported()2");
				return 2;
			} else {
				RdmDebug.exit("Lsi10x0Controller.raidLevelSupported()3");
				return 0;
			}
		} else {
			RdmDebug.exit("Lsi10x0Controller.raidLevelSupported()4");
			return 1;
		}
	}

	/**
	 * Returns a message key chosen by level. Only 1E has a firmware-specific key.
	 */
	public String fwSupportMessage (String raidLevel)
	{
		if(raidLevel.compareTo("1E") == CONSTANT_ZERO)
			return new String("LSI1EFirmwareLevel");
		else
			return new String("UnsupportedRaidLevelFw");
	}

	/**
	 * Only the exact string "1M" passes. "1m" and "1024K" are rejected.
	 */
	public boolean stripeSizeSupported(String stripesize) {
		RdmDebug.entry("Lsi10x0Controller.stripeSizeSupported()");
		if (stripesize.compareTo("1M") == CONSTANT_ZERO) {
			RdmDebug.exit("Lsi10x0Controller.stripeSizeSupported()1");
			return true;
		} else {
			RdmDebug.exit("Lsi10x0Controller.stripeSizeSupported()2");
			return false;
		}
	}
	
	public String getCLI()
	{
		return "cfg1030 ";
	}
	
	public String getCommandLinePrebootEnvironment()
	{
		return "LOADDOS";
	}
	
	public String getRemoteAgentPrebootEnvironment()
	{
		return null;
	}
	public String getDriver (String osname)
	{
		return null;
	}
	
	/**
	 * With 2 drives the default is always "1". With 3 to 6 drives it is "1E", unless the firmware
	 * prefix rules 1E out, in which case it is "1". Fewer than 2 or more than 6 drives throw.
	 */
	public String determineDefaultRaidLevel(int numPDs) throws UnsupportedNumDrivesException{
		RdmDebug.entry("Lsi10x0Controller.determineDefaultRaidLevel()");
		String defaultLevel = null;
		//If numPDs are below the minimum required or above the max, throw UnsupportedNumDrivesException
		if(numPDs < 2){
			 throw new UnsupportedNumDrivesException();
		}
		else if(numPDs == 2){
			defaultLevel = "1";
		}
		else if(numPDs > 6){
			throw new UnsupportedNumDrivesException();
		}
		else if ((firmwareVersion.startsWith("1.00")) || firmwareVersion.startsWith("01.00")) {
			defaultLevel = "1";
		} else {
			defaultLevel = "1E";
		}
		RdmDebug.exit("Lsi10x0Controller.determineDefaultRaidLevel()");
		return defaultLevel;
	}

	/**
	 * The result is 3 for firmware starting with "1.00" or "01.00" and 4 otherwise.
	 */
	public int arrayDownsizeLimit() {
		if ((firmwareVersion.startsWith("1.00")) || firmwareVersion.startsWith("01.00")) {
			return 3;
		} else {
			return 4;
		}
	}

	/**
	 * RAID 1 yields one drive's smallest size whatever totalPDs is. For 1E the total is halved
	 * with integer division: 5 drives of 100 give 250, and 3 drives of 101 give 151.
	 */
	public int computeDataSpace(int totalPDs, int smallPDsize, String raidLevel) throws InvalidRaidLevelException{
		RdmDebug.entry("Lsi10x0Controller.computeDataSpace()");
		int dataSize = CONSTANT_ZERO;
		if (raidLevel.compareTo("1") == CONSTANT_ZERO) {
			dataSize = smallPDsize;
		}
		else if (raidLevel.compareTo("1E") == CONSTANT_ZERO) {

			dataSize = (totalPDs * smallPDsize) / 2;
		} else {
			throw new InvalidRaidLevelException();
		}
		RdmDebug.exit("Lsi10x0Controller.computeDataSpace()");
		return dataSize;
	}

	public boolean hotSpareNeeded(String raidLevel) {
		return true;
	}

	/**
	 * Only a position of 0 counts, so "my lsi card" is rejected. A null model throws
	 * NullPointerException at toLowerCase.
	 */
	public boolean modelSupported(String model) {
		RdmDebug.entry("Lsi10x0Controller.modelSupported()");
		// The model string must start with "lsi", ignoring case.
		String modelString = model.toLowerCase();
		int i = modelString.indexOf("lsi");
		if (i == 0) {
			RdmDebug.exit("Lsi10x0Controller.modelSupported()1");
			return true;
		} else {
			RdmDebug.exit("Lsi10x0Controller.modelSupported()2");
			return false;
		}
	}
	
	public boolean ldsizingSupported()
	{
		RdmDebug.entry("Lsi10x0Controller.ldsizingSupported()");
		//We do support logical drive sizing for LSI currently.
		return true;
	}
	public int ldsizeAdjustment()
	{
		RdmDebug.entry("Lsi10x0Controller  ldsizeAdjustment");
		return 0;
	}

	
	
	public int getCommandFileType ()
	{
		return 3;
	}
	public int getBackupFileType ()
	{
		return 4;
	}
	/**
	 * These lists hold exactly the values that raidLevelSupported and stripeSizeSupported accept.
	 */
	public Lsi10x0Controller() {
		supportedRaidLevels = new String[] { "1", "1E" };
		supportedStripeSizes = new String[] { "1M" };
	}
}
