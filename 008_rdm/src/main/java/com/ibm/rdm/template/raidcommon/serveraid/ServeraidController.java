package com.ibm.rdm.template.raidcommon.serveraid;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.raidcommon.InvalidRaidLevelException;
import com.ibm.rdm.template.raidcommon.InvalidStripeSizeException;
import com.ibm.rdm.template.raidcommon.RaidController;
import com.ibm.rdm.template.raidcommon.RaidTemplateConstants;
import com.ibm.rdm.template.raidcommon.TooManyArraysException;
import com.ibm.rdm.template.raidcommon.UnsupportedNumDrivesException;
import com.ibm.rdm.template.raidcustom.RaidcustomStcConfig;
import com.ibm.rdm.template.raidcustom.RaidcustomTemplateConstants;

import java.util.ArrayList;
import java.util.ResourceBundle;

public class ServeraidController extends RaidController implements RaidTemplateConstants, RaidcustomTemplateConstants {

	
	/**
	 * One hot spare is allowed per possible array, so both limits are 8.
	 */
	public int maxHotSpares() { 
		return maxArrays();
	}
	public int maxArrays() { 
		return 8; // limit of 8
	}
	public int minPhysicalDrivesInArray() { 
		return 1;
	}
	public int maxPhysicalDrivesInArray() { 
		return 16; // fixed limit of 16
	}
	/**
	 * Unknown levels throw InvalidRaidLevelException rather than returning a default.
	 */
	public int minPhysicalDrivesInArray(String raidLevel) throws InvalidRaidLevelException { 
		RdmDebug.entry("ServeraidController.minPhysicalDrivesInArray()2"); 
		
		int minPhysDrives = 1;
		
		if (raidLevel.compareTo("0") == 0) // RAID 0
			minPhysDrives = 1;
		else if (raidLevel.compareTo("1E") == 0) // RAID 1E
			minPhysDrives = 3;
		else if (raidLevel.compareTo("5") == 0) // RAID 5
			minPhysDrives = 3;
		else if (raidLevel.compareTo("5E") == 0) // RAID 5E
			minPhysDrives = 4;
		else if (raidLevel.compareTo("5EE") == 0) // RAID 5EE
			minPhysDrives = 4;
		else if (raidLevel.compareTo("1") == 0) // RAID 1
			minPhysDrives = 2;
		else 
			throw new InvalidRaidLevelException();
		
		RdmDebug.exit("ServeraidController.minPhysicalDrivesInArray()2"); 

		return minPhysDrives;
	}
	
	/**
	 * Every level allows up to 16 drives except RAID 1, which is capped at exactly 2, the same as
	 * its minimum.
	 */
	public int maxPhysicalDrivesInArray(String raidLevel) throws InvalidRaidLevelException { 
		RdmDebug.entry("ServeraidController.maxPhysicalDrivesInArray()2"); 
		
		int maxPhysicalDrives = 0;
		
		if (raidLevel.compareTo("0") == 0) // RAID 0
			maxPhysicalDrives = maxPhysicalDrivesInArray();
		else if (raidLevel.compareTo("1E") == 0) // RAID 1E
			maxPhysicalDrives = maxPhysicalDrivesInArray();
		else if (raidLevel.compareTo("5") == 0) // RAID 5
			maxPhysicalDrives = maxPhysicalDrivesInArray();
		else if (raidLevel.compareTo("5E") == 0) // RAID 5E
			maxPhysicalDrives = maxPhysicalDrivesInArray();
		else if (raidLevel.compareTo("5EE") == 0) // RAID 5EE
			maxPhysicalDrives = maxPhysicalDrivesInArray();
		else if (raidLevel.compareTo("1") == 0) // RAID 1
			maxPhysicalDrives = 2;
		else 
			throw new InvalidRaidLevelException();
		
		RdmDebug.exit("ServeraidController.maxPhysicalDrivesInArray()2"); 

		return maxPhysicalDrives;
	}
	public int maxLogicalDrivesInArray() { 
		return 8; // limit of 8
	}
	public int maxLogicalDrivesInArray(String raidLevel) { 
		RdmDebug.entry("ServeraidController.maxLogicalDrivesInArray()2"); 
		
		// 5E and 5EE arrays hold only one logical drive, so the 5E and 5EE retry in
		// createConfigLogic always applies to the first logical drive.
		if ((raidLevel.compareTo("5E") == 0)||(raidLevel.compareTo("5EE") == 0)) {
			RdmDebug.exit("ServeraidController.maxLogicalDrivesInArray()2,1"); 
			return 1;
		}
		
		RdmDebug.exit("ServeraidController.maxLogicalDrivesInArray()2,2"); 
		
		return 8; // limit of 8
	}
	public int maxTotalLogicalDrives() { 
		return 8; // yes, only 8 total logical drives
	}
	public String defaultStripeSize() { 
		return "8K";
	}
	public int maxTotalPhysicalDrives() {
		return 64; // fixed limit of 64
	}
	
	public String getCLI() {
		return "ipssendl "; 
	}
	
	public String getCommandLinePrebootEnvironment() {
		return "LOADDOS";
	}
	
	public String getRemoteAgentPrebootEnvironment() {
		return "LOADLINUX";
	}

	/**
	 * Builds the batch script lines for this controller. The order is: reset to defaults, stripe
	 * size, hot spares, then each array's logical drives. Every step is checked so a failure jumps
	 * to ERROR.
	 */
	public ArrayList createConfigLogic(RaidcustomStcConfig cfg) throws TooManyArraysException, InvalidStripeSizeException {
		
		RdmDebug.entry("ServeraidController.createConfigLogic()");
		
		ArrayList logic = new ArrayList(); // what we'll eventually return
		String target = new String(""); // scsi controller's relative id
		int controllerRelID = 0;

		controllerRelID = cfg.getRelativeControllerId(); 
		target = Integer.toString(controllerRelID); // convert the controller's relative id from int to string
		
		String raidLevel = new String("?"); 
		String prevLevel = ""; // for storing previous raidlevel attempted, in case a downgrade failed.

		
		RDMResourceBundle nls = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.raidcustom.nls.RaidcustomNLS");
		
		// Add logic to delete existing configuration
		logic.add("ipssendl "+"SETCONFIG "+target+" DEFAULT NOPROMPT");
		// In a DOS batch file, "IF ERRORLEVEL 1" is true for any exit code of 1 or more, so any
		// failing step jumps to the ERROR label.
		logic.add("IF ERRORLEVEL 1 GOTO ERROR");
		
		// Add logic to set stripe size
		logic.add("ipssendl "+"STRIPESIZE "+target+" "+convertStripeSize(cfg.getStripeSize()));
		logic.add("IF ERRORLEVEL 1 GOTO ERROR");
		
		// Add commands to create member hot spares
		int nHotSpares = cfg.getNumHotSpares();
		// Hot spares are assigned right after the reset and stripe size, before any array is
		// created. Each spare is given by channel and SCSI ID.
		for (int i = 0; i < nHotSpares; i++) {
			int pdChannel = cfg.getHotSpareChannel(i);
			String pdScsiId = cfg.getHotSpareScsiId(i);

			logic.add("ipssendl "+"SETSTATE "+target+" "+Integer.toString(pdChannel)+" "+pdScsiId+" HSP");
			logic.add("IF ERRORLEVEL 1 GOTO ERROR");
		}

		// Add commands to create the new arrays and their logical drives
		int nArrays = cfg.getNumArrays();
		// The array index becomes the array letter for logical drives after the first. An index of
		// 8 or more throws TooManyArraysException partway through building the list.
		for(int array = 0; array < nArrays; array++) {
			int nLogDrives = cfg.getNumLogicalDrives(array);
			boolean levelDowngraded = false; // did we downgrade it?
			
			for (int ld = 0; ld < nLogDrives; ld++) {
				
				//reset counter used to limit number of attempts to downgrade in case of failure.
				int downgradeDepth = 0;
				
				/* 
				 * For RAID 5E and 5EE, if creating the logical drive fails, the script
				 * retries it once with the other of the two levels (5E to 5EE, or vice-versa).
				 * A marker file named "five" tells the script that the retry is needed.
				 */
				
				String raidLevelText = cfg.getRaidLevel(array);
				

				
				// command prefix; this may be set again for a retry of the first logical drive
				String command = 	 "ipssendl "
				 					 + "CREATE "
				 					 + target 
				 					 + " LOGICALDRIVE ";
	
				// the first logical drive determines what physical drives are used.
				// if the logical drive is 0, determine what physical drives will be used 
				// for this new array.  for all others, use the array designation instead
				while (true){ 
					// The first logical drive of an array creates the array itself, so only it
					// lists the physical drives as channel and SCSI ID pairs; later drives name
					// the existing array by letter instead.
					if (ld == 0) { 
						command += "NEWARRAY ";
	
						// Add the logical drive size
						// set command according to whether we're using the rest of fill size or not
						if (cfg.getLdFlags(array, ld) != 0) { // this is a "fill" drive
							command += "MAX ";
						}
						else
							command += cfg.getLdSize(array, ld)+" ";
		
						command += raidLevelText;
		
						// Add physical drive(s) that this array consists of
						int nPhysDrives = cfg.getNumPhysicalDrives(array);
		
						for (int n=0; n<nPhysDrives; n++) { 
							int pdChannel = cfg.getPdChannel(array, n);
							String pdScsiId = cfg.getPdScsiId(array, n);
						
							command += " " + Integer.toString(pdChannel) + " " + pdScsiId;
						}
					}
					else { // if we get here, it's a logical drive other than the first
						// the logical drive goes into the existing array, named by its letter
						String arrayLetter = convertArrayNumToLetter(array); 
	
		
						command += arrayLetter;
		
						// Add the logical drive size and raid level
						command += " "+cfg.getLdSize(array, ld)+" ";
						command += raidLevelText;
					}
	
					
					command += " NOPROMPT";
					
					logic.add(command);
					
					// On the retry pass, the command already carries the "IF EXIST five" prefix,
					// so it only runs when the first attempt failed. Its result then decides
					// whether the script stops.
					if(levelDowngraded) {
						logic.add("IF ERRORLEVEL 1 GOTO ERROR"); // exit the script if command fails
						
						// If the marker is still present, the retry was needed, so the user is
						// warned that the level changed from prevLevel to raidLevelText. The
						// marker is then erased so a later 5E or 5EE drive starts without it.
						logic.add("IF EXIST five tamcheq " + nls.getMessage("RAIDCUSTOM_Level_5E_WarningA")+ prevLevel +nls.getMessage("RAIDCUSTOM_Level_5E_WarningB")+ raidLevelText + nls.getMessage("RAIDCUSTOM_Level_5E_WarningC"));
						logic.add("IF EXIST five erase five");
					}
					else if (++downgradeDepth < 2 && ((raidLevelText.compareTo("5E") == 0) || (raidLevelText.compareTo("5EE") == 0))) {
						// if the command fails, create the marker file so that the alternative level is tried
						logic.add("IF ERRORLEVEL 1 copy ramdrive.bat five");
						
						/* 
						 * Switch to the alternative level.
						 * Keep a record of the previous raid level attempted for the warning message.
						 */
						if (raidLevelText.compareTo("5E") == 0){
							raidLevelText = "5EE";
							prevLevel = "5E";
						}
						else {
							raidLevelText = "5E";
							prevLevel = "5EE";
						}
						
						// the retry only runs if the marker file exists
						command = "IF EXIST five "+"ipssendl "+"CREATE "+target + " LOGICALDRIVE ";
						
						// levelDowngraded is only set here, just before the second pass. It is not
						// cleared for later logical drives of the same array;
						// maxLogicalDrivesInArray allows 5E and 5EE only one drive per array.
						levelDowngraded = true;
						// Loops back to rebuild the same logical drive with the switched level.
						// downgradeDepth is already 1, so at most one retry is generated per
						// logical drive.
						continue;
					}
					else
						logic.add("IF ERRORLEVEL 1 GOTO ERROR"); // exit the script if command fails

					// Reached after a plain command or a retry, so each logical drive produces at
					// most two CREATE lines.
					break;
				}
			} // end logical drive loop
		} // end array loop
		
		RdmDebug.exit("ServeraidController.createConfigLogic()");
		
		return logic;
	}
	
	// converts an array index to its array letter
	private final String convertArrayNumToLetter(final int arrayNum) throws TooManyArraysException {

		RdmDebug.entry("ServeraidController.convertArrayNumToLetter()");
		
		String arrayLetter = new String("");
		
		switch (arrayNum) {
			case 0: arrayLetter = "A"; break;
			case 1: arrayLetter = "B"; break;
			case 2: arrayLetter = "C"; break;
			case 3: arrayLetter = "D"; break;
			case 4: arrayLetter = "E"; break;
			case 5: arrayLetter = "F"; break;
			case 6: arrayLetter = "G"; break;
			case 7: arrayLetter = "H"; break;
			default: throw new TooManyArraysException();
		}
		
		RdmDebug.exit("ServeraidController.convertArrayNumToLetter()");
		
		return arrayLetter;
	}
	
	/**
	 * Strips the trailing K for the STRIPESIZE command, so "16K" becomes "16". This accepts the
	 * same four sizes as stripeSizeSupported.
	 */
	private final String convertStripeSize(final String stripeSize) throws InvalidStripeSizeException {
		RdmDebug.entry("ServeraidController.convertStripeSize()");
		
		String size = new String("");
		
		if (stripeSize.compareTo("8K") == 0)
			size = "8";
		else if (stripeSize.compareTo("16K") == 0)
			size = "16";
		else if (stripeSize.compareTo("32K") == 0)
			size = "32";
		else if (stripeSize.compareTo("64K") == 0)
			size = "64";
		else 
			throw new InvalidStripeSizeException();

		RdmDebug.exit("ServeraidController.convertStripeSize()");
		return size;
	}

	public boolean stripeSizeSupported(String stripeSize) {
		RdmDebug.entry("ServeraidController.stripeSizeSupported()");
		
		if ((stripeSize.compareTo("8K") == 0)||(stripeSize.compareTo("16K") == 0)||(stripeSize.compareTo("32K") == 0)||(stripeSize.compareTo("64K") == 0)) {
			RdmDebug.exit("ServeraidController.stripeSizeSupported()1");
			return true;

		}
		RdmDebug.exit("ServeraidController.stripeSizeSupported()2");
		return false;
	}

	/**
	 * Returns 0 when the level is supported and 1 when it is not. 5E and 5EE are accepted only
	 * when controllerModel does not contain "5i".
	 */
	public int raidLevelSupported(String raidLevel) {
		RdmDebug.entry("ServeraidController.raidLevelSupported()");
 
		if((raidLevel.compareTo("0") == 0) || (raidLevel.compareTo("1") == 0) || (raidLevel.compareTo("1E") == 0)|| (raidLevel.compareTo("5") == 0)) {
			
			RdmDebug.exit("ServeraidController.raidLevelSupported()1");
			return 0;
		}
		else if(((raidLevel.compareTo("5E") == 0)|| (raidLevel.compareTo("5EE") == 0)) && (controllerModel.lastIndexOf("5i") == -1)){
			
			RdmDebug.exit("ServeraidController.raidLevelSupported()2");
			return 0;
		}
		
		RdmDebug.exit("ServeraidController.raidLevelSupported()3");
		return 1;
	}

	/**
	 * Returns null for any preboot environment other than LOADDOS.
	 */
	public String getDriver(String preboot) {
		RdmDebug.entry("ServeraidController.getDriver()");

		String bootFloppyImage = null; // driver path, only set for the DOS preboot environment

		if (preboot.compareTo("LOADDOS") == 0) { 
			bootFloppyImage = new String("dos\\ipsraspi.sys");
		} 

		RdmDebug.exit("ServeraidController.getDriver()");

		return bootFloppyImage;

	}

	// given the number of drives in an array, pick a default raid level
	public String determineDefaultRaidLevel(final int numDrives) throws UnsupportedNumDrivesException {
		
		RdmDebug.entry("ServeraidController.determineDefaultRaidLevel()");

		String raidLevel = null;
		
		// determines the most appropriate default raid level, given the number of drives in the array
		switch (numDrives) {
			case 0: throw new UnsupportedNumDrivesException();
			case 1: raidLevel = "0"; break;
			case 2: raidLevel = "1"; break;
			default: raidLevel = "5"; break;
		}

		RdmDebug.exit("ServeraidController.determineDefaultRaidLevel()");

		return raidLevel;
	}

	public int arrayDownsizeLimit() { 
		
		return 4;
	}
	
	

	/**
	 * Usable space in the same unit as physDriveSize. For example, with 4 drives of 100: RAID 0
	 * gives 400, RAID 1 gives 100, RAID 1E gives 200, RAID 5 gives 300, and 5E or 5EE gives 200.
	 */
	public int computeDataSpace(final int numPhysDrives, final  int physDriveSize, final String raidLevel) throws InvalidRaidLevelException {
		RdmDebug.entry("ServeraidController.computeDataSpace()");

		int dataSpace = 0;
		
		if (raidLevel.compareTo("0") == 0) { // RAID 0 VOLUME
			dataSpace = numPhysDrives * physDriveSize; 
		}
		else if (raidLevel.compareTo("1") == 0) { // RAID 1 VOLUME
			dataSpace = physDriveSize;
		}
		else if (raidLevel.compareTo("1E") == 0) { // RAID 1E VOLUME
			// This uses integer division, so 3 drives of 101 give 151.
			dataSpace = numPhysDrives * physDriveSize / 2;
		}
		else if (raidLevel.compareTo("5") == 0) { // RAID 5 VOLUME 
			dataSpace = ((numPhysDrives-1) * physDriveSize); 
		}
		else if ((raidLevel.compareTo("5E") == 0)||(raidLevel.compareTo("5EE") == 0)) { // RAID 5E or 5EE VOLUME 
			// Two drives' worth is subtracted, one for parity and one for the distributed spare
			// space.
			dataSpace = ((numPhysDrives-2) * physDriveSize); 
		}
		else
			throw new InvalidRaidLevelException();

		RdmDebug.exit("ServeraidController.computeDataSpace()");

		return dataSpace;
	} 
	
	public boolean hotSpareNeeded(String raidLevel) { 

		RdmDebug.entry("ServeraidController.hotSpareNeeded()");
		
		// RAID 0, 5E and 5EE need no hot spare
		if((raidLevel.compareTo("0") == 0) || (raidLevel.compareTo("5E") == 0) || (raidLevel.compareTo("5EE") == 0)){
	
			RdmDebug.exit("ServeraidController.hotSpareNeeded()2");
			return false;
		}
		
		RdmDebug.exit("ServeraidController.hotSpareNeeded()1");
		
		return true;
	}
	
	public boolean modelSupported(String modelName) {
		RdmDebug.entry("ServeraidController.modelSupported()");
		
		// Lowercasing makes every substring test case-insensitive.
		modelName = modelName.toLowerCase();
	
		// The name must contain "serveraid". Names containing "hostraid", "7t" or "8i" are
		// rejected even then.
		if (modelName.indexOf("serveraid") < 0 || modelName.indexOf("hostraid") != -1 
				|| modelName.indexOf("7t") != -1 || modelName.indexOf("8i") != -1) { 
			RdmDebug.exit("ServeraidController.modelSupported()2");
			return false;
		}
		else{ 
			RdmDebug.exit("ServeraidController.modelSupported()1");
			return true;
		}
	}
	
	
	public boolean ldsizingSupported()
	{
		RdmDebug.entry("ServeraidController.ldsizingSupported()");
		return true;
	}
	
	public int ldsizeAdjustment() 
	{
		RdmDebug.entry("ServeraidController  ldsizeAdjustment");
		return 0;
	}
	
	public int getCommandFileType()
	{
		return 1;
	}	

	public int getBackupFileType()
	{
		return 2;
	}	

	/**
	 * These lists must match the levels and sizes accepted by the string checks in this class.
	 */
	public ServeraidController() { 
		super();

		// ServeRAID supports RAID 0, 1, 1E, 5, 5E and 5EE
		supportedRaidLevels = new String[] {
			"0",
			"1",
			"1E",
			"5",
			"5E",
			"5EE"
		};
		
		// ServeRAID supports 8K, 16K, 32K and 64K stripe sizes
		supportedStripeSizes = new String[] {
				"8K",
				"16K",
				"32K",
				"64K"
			};
	}
}
