/*
 * Models a SAS RAID controller with levels 0, 1, 1E, 5, 5EE, 6, 10, 50 and 60, up to eight arrays
 * of one logical drive each, and stripe sizes from 16K to 512K. Per-level drive limits, usable
 * capacity and hot-spare needs come from exact string comparisons on the level name.
 * createConfigLogic does not issue a create command per array. It buffers "echo" lines that
 * describe each array as key/value pairs, then emits the line count, those lines and fixed
 * commands that run acusas on config.mlc and branch on its errorlevel. The constructor fills the
 * inherited supported-level and stripe-size lists.
 */
package com.ibm.rdm.template.raidcommon.sas;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.raidcommon.InvalidRaidLevelException;
import com.ibm.rdm.template.raidcommon.InvalidStripeSizeException;
import com.ibm.rdm.template.raidcommon.RaidController;
import com.ibm.rdm.template.raidcommon.RaidTemplateConstants;
import com.ibm.rdm.template.raidcommon.TooManyArraysException;
import com.ibm.rdm.template.raidcommon.UnsupportedNumDrivesException;
import com.ibm.rdm.template.raidcustom.RaidcustomStcConfig;

import java.util.ArrayList;

public class SASController extends RaidController implements
		RaidTemplateConstants {


	/**
	 * Tied to maxArrays, so at most 8 hot spares, one for each array.
	 */
	public int maxHotSpares() {
		return maxArrays();
	}

	public int maxArrays() {
		return 8;
	}

	public int minPhysicalDrivesInArray() {
		return 2;
	}

	public int maxPhysicalDrivesInArray() {
		return 6;
	}

	/**
	 * The initial 2 is always replaced or discarded, because every listed level sets ret and any
	 * other string throws InvalidRaidLevelException. For example, "5EE", "6" and "10" need 4
	 * drives, "50" needs 6 and "60" needs 8.
	 */
	public int minPhysicalDrivesInArray(String raidLevel) throws InvalidRaidLevelException {
		RdmDebug.entry("SASController  minPhysicalDrivesInArray");
		int ret = 2;
		if (raidLevel.compareTo("0") == CONSTANT_ZERO) {
			ret = 2;
		} else if (raidLevel.compareTo("1") == CONSTANT_ZERO) {
			ret = 2;
		} else if (raidLevel.compareTo("1E") == CONSTANT_ZERO) {
			ret = 3;
		} else if (raidLevel.compareTo("5") == CONSTANT_ZERO) {
			ret = 3;
		} else if (raidLevel.compareTo("5EE") == CONSTANT_ZERO) {
			ret = 4;
		} else if (raidLevel.compareTo("6") == CONSTANT_ZERO) {
			ret = 4;
		} else if (raidLevel.compareTo("10") == CONSTANT_ZERO) {
			ret = 4;
		} else if (raidLevel.compareTo("50") == CONSTANT_ZERO) {
			ret = 6;
		} else if (raidLevel.compareTo("60") == CONSTANT_ZERO) {
			ret = 8;
		} else {
			throw new InvalidRaidLevelException();
		}
		return ret;
	}

	/**
	 * Every level except RAID 1 takes the controller-wide maximum of 6. RAID 1 is fixed at 2.
	 */
	public int maxPhysicalDrivesInArray(String raidLevel) throws InvalidRaidLevelException {
		RdmDebug.entry("SASController  maxPhysicalDrivesInArray");
		int ret = CONSTANT_ZERO;
		if (raidLevel.compareTo("0") == CONSTANT_ZERO) {
			ret = maxPhysicalDrivesInArray();
		} else if (raidLevel.compareTo("1") == CONSTANT_ZERO) {
			ret = 2;
		} else if (raidLevel.compareTo("1E") == CONSTANT_ZERO) {
			ret = maxPhysicalDrivesInArray();
		} else if (raidLevel.compareTo("5") == CONSTANT_ZERO) {
			ret = maxPhysicalDrivesInArray();
		} else if (raidLevel.compareTo("5EE") == CONSTANT_ZERO) {
			ret = maxPhysicalDrivesInArray();
		} else if (raidLevel.compareTo("6") == CONSTANT_ZERO) {
			ret = maxPhysicalDrivesInArray();
		} else if (raidLevel.compareTo("10") == CONSTANT_ZERO) {
			ret = maxPhysicalDrivesInArray();
		} else if (raidLevel.compareTo("50") == CONSTANT_ZERO) {
			ret = maxPhysicalDrivesInArray();
		} else if (raidLevel.compareTo("60") == CONSTANT_ZERO) {
			ret = maxPhysicalDrivesInArray();
		} else {
			throw new InvalidRaidLevelException();
		}
		return ret;
	}

	public int maxLogicalDrivesInArray() {
		return 1;
	}
	
	public int maxLogicalDrivesInArray(String raidLevel) {
		RdmDebug.entry("SASController  maxLogicalDrivesInArray");
		return 1;
	}

	/**
	 * Each array holds one logical drive, so the total equals the array count of 8.
	 */
	public int maxTotalLogicalDrives() {
		return maxArrays();
	}

	public String defaultStripeSize() {
		return "64K";
	}

	public int maxTotalPhysicalDrives() {
		return 6;
	}

	public String getCLI()
	{
		return "acusas ";
	}
	
	public String getCommandLinePrebootEnvironment()
	{
		return "LOADDOS";
	}
	
	public String getRemoteAgentPrebootEnvironment()
	{
		return null;
	}
	
	/**
	 * Lines go into acusasLines through the cursor freeLines, which always points at the next free
	 * slot and ends as the count of lines written. The buffer size of 1 + 12 per array fits the
	 * worst case exactly. That case has one header plus, per array: Array, ArrayNumber, Size,
	 * Type, StripeSize, Read Cache, Write Cache, Method, wait, Drives, HotspareDrives and End,
	 * which is 12 lines.
	 */
	public ArrayList createConfigLogic(RaidcustomStcConfig stc)
			throws TooManyArraysException, InvalidStripeSizeException {
		RdmDebug.entry("SASController  createConfigLogic");
		int freeLines = CONSTANT_ZERO;

		stc.getRelativeControllerId();

		// The buffer holds one header line plus up to 12 lines for each array.
		String[] acusasLines = new String[1 + 12 * stc.getNumArrays()];

		int availableStorageToUse = CONSTANT_ZERO;

		ArrayList cmds = new ArrayList();

		// Compute the total drives needed for this acusas config file.

		int numberOfArrays = stc.getNumArrays();
		for (int i = 0; i < numberOfArrays; i++) {
			int thisArrayDrives = stc.getNumPhysicalDrives(i);
			availableStorageToUse += thisArrayDrives;
		}

		// The header takes slot 0, so each array block starts at slot 1 or later.
		acusasLines[freeLines++] = "echo Controller equalrdm 0";
		for (int i = 0; i < numberOfArrays; i++) {
			// Let's assume just one logical drive in this array.
			int numberOfLogicalDrives = stc.getNumLogicalDrives(i);
			int startingLogicalDriveNumber = CONSTANT_ZERO;
			int element = startingLogicalDriveNumber;
			int arrayDrives = stc.getNumPhysicalDrives(i);
			// The array name is 1-based ("array1") while ArrayNumber is 0-based ("0") for the same
			// array.
			acusasLines[freeLines++] = "echo Array equalrdm array"
					+ (i + 1);

			acusasLines[freeLines++] = "echo ArrayNumber equalrdm " + i;

			// Only logical drive 0 of each array is read, for both its flag and its size.
			int flag = stc.getLdFlags(i, element);

			if (flag != CONSTANT_ZERO) {
				acusasLines[freeLines++] = "echo Size equalrdm Maximum";
			} else {
				int arrayRawSize = stc.getLdSize(i, element);
				String rawSize = new String(Integer.toString(arrayRawSize));
				// Short values are zero-padded after the point: 5 becomes ".005", 42 becomes
				// ".042" and 123 becomes ".123".
				int size = rawSize.length();
				String arraySizeString;
				// Insert a decimal point three digits from the right.
				if (size == 1) {
					arraySizeString = new StringBuffer(".00").append(rawSize)
							.toString();
				} else if (size == 2) {
					arraySizeString = new StringBuffer(".0").append(rawSize)
							.toString();
				} else if (size == 3) {
					arraySizeString = new StringBuffer(".").append(rawSize)
							.toString();
				} else {
					// For four or more digits the last three follow the point: 73400 splits into
					// "73" and "400", giving "73.400GB".
					int digitsLength = size - 3;
					String firstDigits = rawSize.substring(0, digitsLength);
					String lastThreeDigits = rawSize.substring(digitsLength);
					arraySizeString = new StringBuffer(firstDigits).append('.')
							.append(lastThreeDigits).toString();
				}

				acusasLines[freeLines++] = "echo Size equalrdm "
						+ arraySizeString + "GB";
			}

			// Need the raid level of the array
			String raidLevel = stc.getRaidLevel(i);
			acusasLines[freeLines++] = "echo Type equalrdm RAID" + raidLevel;
			// Stripe size without the "K" suffix
			String stripeString = stc.getStripeSize();
			// The stripe size must contain "K". Without it, indexOf returns -1 and substring(0,
			// -1) throws StringIndexOutOfBoundsException. Every supported size ends in K, so "64K"
			// becomes "64".
			int stripeSize = stripeString.indexOf("K");
			acusasLines[freeLines++] = "echo StripeSize equalrdm " +  stripeString.substring(0, stripeSize);
			
			acusasLines[freeLines++] = "echo Read Cache equalrdm Yes";
			acusasLines[freeLines++] = "echo Write Cache equalrdm Yes";
			
			// Mirrored levels get a Quick Init method and parity levels get Clear, and both set
			// wait to yes. RAID 0 falls through to the last branch, which writes no Method line
			// and sets wait to no.
			if (raidLevel.compareTo("1") == CONSTANT_ZERO ||
						raidLevel.compareTo("1E") == CONSTANT_ZERO ||
						raidLevel.compareTo("10") == CONSTANT_ZERO) {
				acusasLines[freeLines++] = "echo Method equalrdm Quick Init";
				acusasLines[freeLines++] = "echo wait equalrdm yes";
			}
			else if ((raidLevel.compareTo("5") == CONSTANT_ZERO || 
						raidLevel.compareTo("5EE") == CONSTANT_ZERO ||
						raidLevel.compareTo("6") == CONSTANT_ZERO ||
						raidLevel.compareTo("50") == CONSTANT_ZERO ||
						raidLevel.compareTo("60") == CONSTANT_ZERO)) {
				acusasLines[freeLines++] = "echo Method equalrdm Clear";
				acusasLines[freeLines++] = "echo wait equalrdm yes";
			}
			else
					acusasLines[freeLines++] = "echo wait equalrdm no";

			// Drives are written as channel:id:0 and joined by commas. Channel 0 with IDs 1 and 2
			// gives "Drives equalrdm 0:1:0,0:2:0".
			String commandLine = new String("Drives equalrdm ");
			// Now do the physical drives for this array
			for (int j = 0; j < arrayDrives; j++) {

				int arrayPdChannel = stc.getPdChannel(i, j);
				String scsiId = stc.getPdScsiId(i, j);
				commandLine = commandLine + Integer.toString(arrayPdChannel)
						+ ':' + scsiId + ":0";
				// Don't append a comma if the drive is last in the list.
				if (j < arrayDrives - 1) {
					commandLine += ',';
				}
			}
			acusasLines[freeLines++] = "echo " + commandLine;

			// Is there a hotspare for this array
			if (stc.getNumHotSpares() != 0) {
				int hotspareChannel = stc.getHotSpareChannel(0);
				String hotspareId = stc.getHotSpareScsiId(0);
				acusasLines[freeLines++] = "echo HotspareDrives equalrdm "
						+ Integer.toString(hotspareChannel) + ':' + hotspareId
						+ ":0";
			}
			acusasLines[freeLines++] = "echo End";
		}
		// The count comes before the buffered lines. Only the first freeLines slots are copied, so
		// unused trailing slots (still null) are never emitted.
		cmds.add(Integer.toString(freeLines));
		for (int i = 0; i < freeLines; i++) {
			cmds.add(acusasLines[i]);
		}
		cmds.add("call hyper");
		cmds.add("tamcheq");
		cmds
				.add("acusas /p config.mlc");
		// In batch files "if errorlevel N" is true for any exit code of N or higher. The check for
		// 100 must therefore come first, or codes of 100 and above would also go to ERROR.
		cmds.add("if errorlevel 100 goto END");
		cmds.add("if errorlevel 1  goto ERROR");
		return cmds;
	}

	/**
	 * Matching is exact and case-sensitive, so "64k" or "64" is rejected.
	 */
	public boolean stripeSizeSupported(String stripesize) {
		RdmDebug.entry("SASController  stripeSizeSupported");
		boolean ret = false;
		if ((stripesize.compareTo("16K") == CONSTANT_ZERO)
				|| (stripesize.compareTo("32K") == CONSTANT_ZERO)
				|| (stripesize.compareTo("64K") == CONSTANT_ZERO)
				|| (stripesize.compareTo("128K") == CONSTANT_ZERO)
				|| (stripesize.compareTo("256K") == CONSTANT_ZERO)
				|| (stripesize.compareTo("512K") == CONSTANT_ZERO)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns 0 for any of the nine listed levels and 1 otherwise. Unlike the 1030 controller,
	 * firmware is never consulted.
	 */
	public int raidLevelSupported(String raidLevel) {
		RdmDebug.entry("SASController  raidLevelSupported");
		int ret = 1;
		if ((raidLevel.compareTo("0") == CONSTANT_ZERO)
				|| (raidLevel.compareTo("1") == CONSTANT_ZERO)
				|| (raidLevel.compareTo("1E") == CONSTANT_ZERO)
				|| (raidLevel.compareTo("5") == CONSTANT_ZERO)
				|| (raidLevel.compareTo("5EE") == CONSTANT_ZERO)
				|| (raidLevel.compareTo("6") == CONSTANT_ZERO)
				|| (raidLevel.compareTo("10") == CONSTANT_ZERO)
				|| (raidLevel.compareTo("50") == CONSTANT_ZERO)
				|| (raidLevel.compareTo("60") == CONSTANT_ZERO)) {
			ret = 0;
		}
		return ret;
	}
	
	public String getDriver (String osname)
	{
		RdmDebug.entry("SASController  getDriver");
		return null;
	}
	
	/**
	 * 2 drives give "1" and 3 or more give "5". There is no upper bound, so 10 drives still return
	 * "5" without throwing.
	 */
	public String determineDefaultRaidLevel(int numPDs) throws UnsupportedNumDrivesException{
		RdmDebug.entry("SASController  determineDefaultRaidLevel");
		String defaultLevel = null;
		//If numPDs are below the minimum required, throw UnsupportedNumDrivesException
		if(numPDs < 2){
			 throw new UnsupportedNumDrivesException();
		}
		switch (numPDs){
			case 2: defaultLevel = "1";
			break;
			case 3: defaultLevel = "5";
			break;
			default: defaultLevel="5";
			break;
		}
		RdmDebug.exit("SASController.determineDefaultRaidLevel()");
		return defaultLevel;
	}

	public int arrayDownsizeLimit() {

		return 3;
	}
	/**
	 * Integer arithmetic throughout. With 4 drives of 100, RAID 0 gives 400, levels 1, 1E and 10
	 * give 200, 5 gives 300, and 5EE and 6 give 200. With 3 drives, RAID 1 gives (3/2)*100 = 100.
	 */
	public int computeDataSpace(int totalPDs,int smallPDsize, String raidLevel) throws InvalidRaidLevelException{
		RdmDebug.entry("SASController  computeDataSpace");
		int dataSize = CONSTANT_ZERO;
		//Striped
		if (raidLevel.compareTo("0") == CONSTANT_ZERO){
			dataSize = totalPDs * smallPDsize;
		}
		//Mirrored
		else if (raidLevel.compareTo("1") == CONSTANT_ZERO){
			dataSize = (totalPDs/2) * smallPDsize;
		}
		//Mirrored Stripe
		else if (raidLevel.compareTo("1E") == CONSTANT_ZERO){
			dataSize = (totalPDs/2) * smallPDsize;
		}
		//Stripe plus parity
		else if (raidLevel.compareTo("5") == CONSTANT_ZERO){
			dataSize = (totalPDs - 1) * smallPDsize;
		}
		//Stripe plus parity mirror
		else if (raidLevel.compareTo("5EE") == CONSTANT_ZERO){
			//5EE is effectively a RAID 5 with an extra drive mirrored to reduce risk of data loss.
			dataSize = (totalPDs - 2) * smallPDsize;
		}
		//Dual striped parity
		else if (raidLevel.compareTo("6") == CONSTANT_ZERO){
			//RAID 6 reserves the capacity of two drives for the ECC data.
			dataSize = (totalPDs - 2) * smallPDsize;
		}
		//Mirrored stripe
		else if (raidLevel.compareTo("10") == CONSTANT_ZERO){
			//RAID 10 is a combination of RAID 1 and RAID 0, so data size is the same as RAID 1's.
			dataSize =  (totalPDs/2) * smallPDsize;
		}
		//RAID 50 is a combination of two levels of raid: RAID 5 and RAID 0. 
		//It combines the straight block-level striping of RAID 0 with the distributed parity of RAID 5. 
		else if (raidLevel.compareTo("50") == CONSTANT_ZERO){
			// Two RAID 5 spans each reserve one drive for parity, so 6 drives of 100 give 400.
			dataSize = (totalPDs - 2) * smallPDsize;
		}
		else if (raidLevel.compareTo("60") == CONSTANT_ZERO){
			// Four drives' worth is reserved, so 8 drives of 100, the RAID 60 minimum, give 400.
			dataSize = (totalPDs - 4) * smallPDsize;
		}
		else{
			throw new InvalidRaidLevelException();
		}
		return dataSize;
	}

	/**
	 * Only "0" and "5EE" report no hot spare needed. Every other string, including unsupported
	 * ones, returns true.
	 */
	public boolean hotSpareNeeded(String raidLevel) {
		RdmDebug.entry("SASController  hotSpareNeeded");
		if ((raidLevel.compareTo("0") != CONSTANT_ZERO)
				&& (raidLevel.compareTo("5EE") != CONSTANT_ZERO)) {
			RdmDebug.exit("SASController.hotSpareNeeded()1");
			return true;
		} else {
			RdmDebug.exit("SASController.hotSpareNeeded()2");
			return false;
		}
	}

	/**
	 * Accepts "8i" anywhere in the name, in any case, so "x8I-card" passes.
	 */
	public boolean modelSupported(String model) {
		RdmDebug.entry("SASController  modelSupported()");
		int i = model.toLowerCase().indexOf("8i");
		if (i >= 0) {
			RdmDebug.exit("SASController.modelSupported()1");
			return true;
		} else {
			RdmDebug.exit("SASController.modelSupported()2");
			return false;
		}
	}
	public boolean ldsizingSupported()
	{
		RdmDebug.entry("SASController  ldsizingSupported");
		//We do support sizing the array on SAS.
		return true;
	}
	public int ldsizeAdjustment()
	{
		RdmDebug.entry("SASController  ldsizeAdjustment");
		return 20;
	}
	
	public int getCommandFileType ()
	{
		return 0;
	}
	public int getBackupFileType ()
	{
		return 11;
	}
	
	/**
	 * These lists hold exactly the values that raidLevelSupported and stripeSizeSupported accept.
	 */
	public SASController() {
		supportedRaidLevels = new String[] {"0", "1", "1E", "5", "5EE", "6", "10", "50", "60"};
		supportedStripeSizes = new String[] { "16K", "32K", "64K", "128K",
				"256K", "512K" };
	}

}
