/*
 * Plans a RAID layout for one system's controller from a task's settings and stores it as rows in
 * the taskParameter and stcClientTaskData tables. generateConfig loads controller and drive data
 * into a RaidSystemControllerInfo. It then either builds a default layout or follows the task's
 * array, drive and logical-drive counts, choosing hot spares first and finding drive sizes for the
 * arrays by back-tracking. The controller object reads the plan back through the public getters to
 * build script commands, and these are written along with the plan under fixed parameter-ID
 * ranges. On a failure, the task's earlier data rows are replaced by a reason message, the
 * controller model and firmware, the released drives listed as unconfigured, and a forced error
 * command.
 */
package com.ibm.rdm.template.raidcustom;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbAccessBase;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.raidcommon.ChannelFormatException;
import com.ibm.rdm.template.raidcommon.ControllerDoesNotExistException;
import com.ibm.rdm.template.raidcommon.ControllerFormatException;
import com.ibm.rdm.template.raidcommon.DriveDownsizeException;
import com.ibm.rdm.template.raidcommon.InvalidConfigException;
import com.ibm.rdm.template.raidcommon.InvalidNumLDsException;
import com.ibm.rdm.template.raidcommon.InvalidRaidLevelException;
import com.ibm.rdm.template.raidcommon.InvalidStripeSizeException;
import com.ibm.rdm.template.raidcommon.NoDriveMatchException;
import com.ibm.rdm.template.raidcommon.RaidArray;
import com.ibm.rdm.template.raidcommon.RaidController;
import com.ibm.rdm.template.raidcommon.RaidLogicalDrive;
import com.ibm.rdm.template.raidcommon.RaidPhysicalDrive;
import com.ibm.rdm.template.raidcommon.RaidSystemControllerInfo;
import com.ibm.rdm.template.raidcommon.RaidTemplateConstants;
import com.ibm.rdm.template.raidcommon.SizeFormatException;
import com.ibm.rdm.template.raidcommon.TooManyArraysException;
import com.ibm.rdm.template.raidcommon.UnconfigurableSystemException;
import com.ibm.rdm.template.raidcommon.UnsupportedControllerException;
import com.ibm.rdm.template.raidcommon.UnsupportedNumDrivesException;
import com.ibm.rdm.template.stc.StcConstants;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Keeps the working plan in the hotSpares and arrays lists, which both the allocation steps and
 * the controller's createConfigLogic read. The constructor must run first: it creates these lists
 * and loads nlsBundle, whose messages are compared against task values such as "Default". One
 * instance serves one task and system pair, given by taskId and systemId.
 */
public class RaidcustomStcConfig extends DbAccessBase implements RaidTemplateConstants, RaidcustomTemplateConstants, TaskCommonConstants, StcConstants
{
	/**
	 * Task settings held as strings. Values such as the array count, stripe size and drive counts
	 * are first compared with localized nlsBundle words such as "Default", and only otherwise
	 * parsed as base-10 integers.
	 */
	private RaidcustomTaskDbInfo taskRaidInfo;
	private int controllerId;
	private int relativeControllerId;
	private long taskId;
	private long systemId;
	private String stripeSize;
	private ArrayList hotSpares;
	private ArrayList arrays;
	/**
	 * Set and read only when logicalDriveSizeLimited is true; it is parsed from the task's maximum
	 * logical drive size.
	 */
	private int maxLogicalDriveSize;
	private boolean logicalDriveSizeLimited;
    /**
     * Copied from the controller in resolveRaidConfig. It decides whether logical drives keep
     * their requested sizes or are raised to the whole array's data space.
     */
    private boolean bSupportsLDSizing;
	private RaidSystemControllerInfo systemInfo;
	private RaidController raidController; // composition
	/**
	 * Shared cursor for the next parameter ID. Each writer resets it to its own base (1001, 2000,
	 * 4000 plus an array offset, 6000, 7000) and then counts upward.
	 */
	private int paramId;
	/**
	 * Shared column counter written with each taskParameter row. The hot spare, array,
	 * unconfigured-drive and failure writers reset it to 1, and it carries on from an array's own
	 * row into that array's physical-drive rows.
	 */
	private int column;
	private String dbCommand;
	private String insertTaskParameterTable;
	private String insertStcClientTaskDataTable;
	/**
	 * Next logical-drive parameter ID, starting at 5000. Only initDefaults sets it, so it keeps
	 * counting across all arrays, and each logical drive takes three IDs. Example: two arrays with
	 * one logical drive each use 5000-5002 and 5003-5005.
	 */
	private int ldParamId;
	/**
	 * Base for the one flag row per logical drive. addParametersForLogicalDrives adds the drive's
	 * index within its own array to it.
	 */
	private int ldParamIdFlags;
	/**
	 * Column counter for logical-drive rows. Only initDefaults sets it to 1, and it advances four
	 * times per logical drive: three values plus the flag.
	 */
	private int ldColumn;
	/**
	 * Scratch reference to the array being handled, reused by the allocation and writing loops; no
	 * later step reads it as state.
	 */
	private RaidArray raidArray;
	/**
	 * Localized messages. They are matched against task values such as "Default", "MB" and
	 * "Percent_Remaining", and they turn failure keys into the stored reason text.
	 */
	RDMResourceBundle nlsBundle = null;
	 // config script commands to be written to the database
    private ArrayList configLogic;

	/**
	 * Runs the whole planning pass for one controller and writes either the plan or a failure
	 * record. Call it after the constructor; it stores controllerId and taskRaidInfo in fields
	 * that the later steps and the controller's callbacks read. Failures inside the steps write
	 * their own reason to the database and then throw UnconfigurableSystemException, which is
	 * caught at the end. The method therefore returns normally either way, and the outcome shows
	 * only in the stored rows.
	 */
	public void generateConfig(int controllerId, RaidcustomTaskDbInfo taskRaidInfo) 
	{
		RdmDebug.entry("RaidcustomStcConfig.generateConfig()");
		
		this.controllerId = controllerId;
		this.taskRaidInfo = taskRaidInfo;
		
		// Must exist before any failure writer runs, because writeConfigFailureReasonToDb reads
		// the model and firmware from it and releases its drives.
		systemInfo = new RaidSystemControllerInfo(systemId, this.controllerId);
		
		// Each init failure maps to one message key and returns at once, before any layout work.
		try {
			systemInfo.init();
		} catch(ControllerDoesNotExistException e) {
			writeConfigFailureReasonToDb("NoSystemControllerInfoFailure");
			RdmDebug.exit("RaidcustomStcConfig.generateConfig()1");
			return;
		} catch(UnsupportedControllerException e) {
			writeConfigFailureReasonToDb("UnsupportedControllerType");
			RdmDebug.exit("RaidcustomStcConfig.generateConfig()2");
			return;
		}
		catch(ControllerFormatException e) {
			writeConfigFailureReasonToDb("NumberFormatException_Controller");
			RdmDebug.exit("RaidcustomStcConfig.generateConfig()3");
			return;
		}
		catch(ChannelFormatException e) {
			writeConfigFailureReasonToDb("NumberFormatException_Channel");
			RdmDebug.exit("RaidcustomStcConfig.generateConfig()4");
			return;
		}
		catch(SizeFormatException e) {
			writeConfigFailureReasonToDb("NumberFormatException_Size");
			RdmDebug.exit("RaidcustomStcConfig.generateConfig()6");
			return;
		}
		
		/* fill in our object with system level info */
		raidController = systemInfo.getController();
		raidController.setControllerModel(systemInfo.getControllerModel());
		raidController.setFirmwareVersion(systemInfo.getFirmwareVersion());
		// A task value equal to the localized "No limit" text turns the cap off; any other value
		// must be a base-10 integer. Example: "2048" sets logicalDriveSizeLimited and a
		// maxLogicalDriveSize of 2048.
		if(this.taskRaidInfo.getMaxLogicalDriveSize().compareTo(nlsBundle.getMessage("RAIDCUSTOM_Controller_No_Limit"))==0)
			logicalDriveSizeLimited = false;
		else {
			logicalDriveSizeLimited = true;
			maxLogicalDriveSize = Integer.valueOf(this.taskRaidInfo.getMaxLogicalDriveSize(), 10).intValue();
		}
		
		try {
			
			// Fills hotSpares and arrays, either as a default layout or from the task's explicit
			// settings.
			resolveRaidConfig();
			
			try {
				try
				{		    
					// Computed only after a layout has been found. Each exception is mapped to a
					// reason message and then to UnconfigurableSystemException, so the outer catch
					// ends the run.
					this.relativeControllerId = RaidController.computeRelativeControllerId(systemId, this.controllerId);
				}
				catch(ControllerDoesNotExistException e)
				{
					writeConfigFailureReasonToDb("Softwarebug_SystemControllerException1_computeRelativeControllerId");
					throw new UnconfigurableSystemException();
				}
				catch(UnsupportedControllerException e)
				{
					writeConfigFailureReasonToDb("Softwarebug_SystemControllerException2_computeRelativeControllerId");
					throw new UnconfigurableSystemException();
				} catch (ControllerFormatException e) {
					writeConfigFailureReasonToDb("NumberFormatException_Controller");
					throw new UnconfigurableSystemException();
				} catch (ChannelFormatException e) {
					writeConfigFailureReasonToDb("NumberFormatException_Channel");
					throw new UnconfigurableSystemException();
				} catch (SizeFormatException e) {
					writeConfigFailureReasonToDb("NumberFormatException_Size");
					throw new UnconfigurableSystemException();
				}
				// A plan with no arrays is reported as an invalid configuration and is not
				// written.
				if(getNumArrays()==0) //if no arrays, return without creating tool properties
				{
					throw new InvalidConfigException();			
				}
				
				// The controller reads this object back through its public getters. The command
				// strings it returns are kept for addParametersForConfigLogic.
				configLogic=raidController.createConfigLogic(this);
				writeConfigToDb();
				
			} catch (TooManyArraysException e) {
				writeConfigFailureReasonToDb("Softwarebug_TooManyArraysException_generateConfig");
				throw new UnconfigurableSystemException();
			} catch (InvalidStripeSizeException e) {
				writeConfigFailureReasonToDb("Softwarebug_InvalidStripeSizeException_generateConfig");
				throw new UnconfigurableSystemException();
			} catch (InvalidConfigException e) {
				writeConfigFailureReasonToDb("Softwarebug_InvalidConfigException_generateConfig");
				throw new UnconfigurableSystemException();
			} 
			catch (InvalidNumLDsException e) {
				writeConfigFailureReasonToDb("Softwarebug_InvalidNumLDsException_generateConfig");
				throw new UnconfigurableSystemException();
			}
		}
		 catch (UnconfigurableSystemException e) {
		 }
		
		// Reached both after a successful write and after a caught UnconfigurableSystemException.
		RdmDebug.exit("RaidcustomStcConfig.generateConfig()3");
	}
	
	/* getter functions */
	
	public RaidController getControllerObject() {
		return raidController;
	}
	
	public int getControllerId() {
		return controllerId;
	}
	
	public int getRelativeControllerId() {
		return relativeControllerId;
	}
	
	public String getStripeSize() {
		return stripeSize;
	}
	
	/**
	 * The index follows the order in which hot spares were added, after any removals by
	 * deallocateHotSpare.
	 */
	public RaidPhysicalDrive getHotSpare(int index) {
		return (RaidPhysicalDrive)hotSpares.get(index);
	}
	
	public int getNumHotSpares() {
		return hotSpares.size();
	}
	
	public int getHotSpareChannel(int index) {
		return ((RaidPhysicalDrive)hotSpares.get(index)).getChannel();
	}
	
	public String getHotSpareScsiId(int index) {
		return ((RaidPhysicalDrive)hotSpares.get(index)).getScsiId();
	}
	
	public int getNumArrays() {
		return arrays.size();
	}
									
	public int getNumLogicalDrives(int index) {
		return ((RaidArray)arrays.get(index)).getNumLogicalDrives();
	}
	
	public int getLdSize(int array, int index) {
		return ((RaidArray)arrays.get(array)).getLogicalDrive(index).getSize();
	}

	/**
	 * Flags as this class sets them: 0 for an explicitly sized drive, 1 for a drive that takes the
	 * rest of the array, and 2 for a drive raised to the array's full data space when the
	 * controller cannot size logical drives.
	 */
	public int getLdFlags(int array, int index) {
		return ((RaidArray)arrays.get(array)).getLogicalDrive(index).getFlags();
	}

	public String getRaidLevel(int index) {
		return ((RaidArray)arrays.get(index)).getRaidLevel();
	}
	
	public void setRaidLevel(int index, String raidLevel) {
		((RaidArray)arrays.get(index)).setRaidLevel(raidLevel);
	}
	
	public int getNumPhysicalDrives(int index) {
		return ((RaidArray)arrays.get(index)).getNumPhysicalDrives();
	}
	
	public RaidPhysicalDrive getPhysicalDrive(int array, int index) {
		return ((RaidArray)arrays.get(array)).getPhysicalDrive(index);
	}
	
	//deletes the last physical drive from the array. Returns true if the array is empty.
	public boolean deleteLastPhysicalDrive(int index) throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.deleteLastPhysicalDrive()");
		
		RaidArray array = (RaidArray)arrays.get(index);
		try
		{
			array.deleteLastPhysicalDrive();
		}
		catch(NoDriveMatchException e)
		{
			writeConfigFailureReasonToDb("Softwarebug_NoDriveMatchException_deleteLastPhysicalDrive");
			throw new UnconfigurableSystemException();
		}

		// Removing an emptied array shifts every later array down one index. Callers that hold an
		// array count must decrement it, as allocateDefaultArrayConfig does.
		if(array.getNumPhysicalDrives() == 0) {
			arrays.remove(index);
			return true;
		}
		RdmDebug.exit("RaidcustomStcConfig.deleteLastPhysicalDrive()");
		return false;
	}
	
	public int getPdChannel(int array, int index) {
		return ((RaidArray)arrays.get(array)).getPhysicalDrive(index).getChannel();
	}
	
	public String getPdScsiId(int array, int index) {
		return ((RaidArray)arrays.get(array)).getPhysicalDrive(index).getScsiId();
	}
	
	public int getPdSize(int array, int index) {
		return ((RaidArray)arrays.get(array)).getPhysicalDrive(index).getSize();
	}
	
	
	/* setter functions, used by raid controller object */
	
	public void setControllerId(int id) {
		controllerId = id;
	}

	public void setStripeSize(String stripeSize) {
		this.stripeSize = stripeSize;
	}
	
	public void addHotSpare(RaidPhysicalDrive hotSpare) {
		hotSpares.add(hotSpare);
	}
	
	/**
	 * Adds the drive to an existing array or, when arrayIndex equals the current count, to a new
	 * array. Default allocation creates its arrays this way.
	 */
	public void addPhysicalDrive(int arrayIndex, RaidPhysicalDrive pd) throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.addPhysicalDrive()");
		Object o = null;
		
		RaidArray array = null;
		
		// An index more than one past the end is rejected, so arrays stay numbered without gaps.
		// Example: with two arrays, index 2 creates a third and index 3 fails.
		if(arrayIndex < arrays.size()) {
			array = (RaidArray)arrays.get(arrayIndex);
		}
		else if (arrayIndex == arrays.size()) {
			array = new RaidArray();
			arrays.add(array);
		}
		else {
			writeConfigFailureReasonToDb("Softwarebug_InvalidArrayException_addPhysicalDrive");
			throw new UnconfigurableSystemException();
		}
		
		array.addPhysicalDrive(pd);
		RdmDebug.exit("RaidcustomStcConfig.addPhysicalDrive()");
	}
	
	/**
	 * Sizes are always tagged with the localized "MB" qualifier, including sizes derived from
	 * percentages. If the array does not exist, a failure reason is recorded.
	 */
	public void addLogicalDrive(int index, int size, int flags) throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.addLogicalDrive()");
		Object o = null;
		
		if(index < arrays.size()) {
			((RaidArray)arrays.get(index)).addLogicalDrive(size, nlsBundle.getMessage("MB"), flags);
		} 
		else {
			writeConfigFailureReasonToDb("Softwarebug_InvalidArrayException_addLogicalDrive");
			throw new UnconfigurableSystemException();
		}
		RdmDebug.exit("RaidcustomStcConfig.addLogicalDrive()");
	} 
	
	
	
	/**
	 * The order matters. The stripe size is checked before any drive is taken, and the minimum hot
	 * spares are taken before arrays, so array planning works only with the drives left over.
	 */
	private final void resolveRaidConfig() throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.resolveRaidConfig()");
		
		bSupportsLDSizing=raidController.ldsizingSupported();
		
		resolveStripeSize();
		
		allocateMinHotSpares(raidController.maxHotSpares());
		
		if(taskRaidInfo.getNumArrays().compareTo(nlsBundle.getMessage("Default")) == 0)
			allocateDefaultArrayConfig(raidController.maxArrays(), raidController.maxPhysicalDrivesInArray());
		else {
			// An explicit array count above the controller maximum is rejected before any array
			// drive is chosen. Example: "3" with maxArrays 2 fails with UnsupportedNumberOfArrays.
			if(Integer.valueOf(taskRaidInfo.getNumArrays(), 10).intValue() > raidController.maxArrays()) {
				writeConfigFailureReasonToDb("UnsupportedNumberOfArrays");
				throw new UnconfigurableSystemException() ;
			}
			allocatePhysicalandLogicalDrives();		
		}
		RdmDebug.exit("RaidcustomStcConfig.resolveRaidConfig()");
	}
	
	/**
	 * "Default" takes the controller's stripe size; an explicit size must be one the controller
	 * supports, or the run fails with the supported list.
	 */
	private final void resolveStripeSize() throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.resolveStripeSize()");
		
		String stripeSizes = " ";
		
		if(taskRaidInfo.getStripeSize().compareTo(nlsBundle.getMessage("Default")) == 0)
			setStripeSize(raidController.defaultStripeSize());
		else {
			if(!(raidController.stripeSizeSupported(taskRaidInfo.getStripeSize()))) {
				String[] supportedStripeSizes = raidController.getSupportedStripeSizes();
				// Builds the list appended to the failure message, which starts and ends with a
				// space. Example: supported sizes "8" and "16" give " 8 16 ".
				for(int i=0; i<supportedStripeSizes.length; i++)
					stripeSizes = stripeSizes + supportedStripeSizes[i] + ' ';
				writeConfigFailureReasonToDb("UnsupportedStripeSize", stripeSizes);
				throw new UnconfigurableSystemException();
			}
			setStripeSize(taskRaidInfo.getStripeSize());
		}
		RdmDebug.exit("RaidcustomStcConfig.resolveStripeSize()");
	}
	
	/**
	 * Builds arrays greedily from the free drives, then adds a hot spare if the resulting RAID
	 * levels call for one. It drops arrays too small to be valid and gives each remaining array
	 * its default RAID level and one logical drive.
	 */
	private final void allocateDefaultArrayConfig(int maxArrays, int maxPhysicalDrivesInArray) throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.allocateDefaultArrayConfig()");
		Object o = null;
		
		int arrayIndex = 0;
		int physicalDriveCountInArray = 0;
		int arraysFull = 0;
		boolean needHotSpare = false;
		// Drives already taken as hot spares count as used, so the loop ends once hot spares plus
		// array drives reach the system's drive count.
		int physicalDrivesUsed = hotSpares.size();
		
		while(physicalDrivesUsed < systemInfo.getNumPhysicalDrives()) {
			// always allocate an array starting with the smallest remaining drive
			RaidPhysicalDrive minPdInArray = null;
			try {
				minPdInArray = systemInfo.allocateNextAvailableDrive();
			} catch(NoDriveMatchException e) {
				writeConfigFailureReasonToDb("SoftwareBug_NoDriveMatchException_allocateDefaultArrayConfig1");
				throw new UnconfigurableSystemException();
			}
			physicalDrivesUsed++;
			int minPhysicalDriveSize = minPdInArray.getSize();

			addPhysicalDrive(arrayIndex, minPdInArray);
			physicalDriveCountInArray++;

			// Fills the array with drives matched against its first drive's size until it reaches
			// the controller maximum or no drive matches.
			while(physicalDriveCountInArray < raidController.maxPhysicalDrivesInArray()) {
				RaidPhysicalDrive pd = null;
				try {
					pd = systemInfo.allocateNextAvailableDrive(minPhysicalDriveSize);
					physicalDrivesUsed++;
				}
				catch(NoDriveMatchException e) {
					break;
				}
				addPhysicalDrive(arrayIndex, pd);
				physicalDriveCountInArray++;
			}
			
			arrayIndex++;
			// Only arrays that reach the controller minimum count toward maxArrays. A short array
			// still takes an index and is removed later. Example: with maxArrays 2 and a minimum
			// of 2, a one-drive array does not stop the loop.
			if(physicalDriveCountInArray >= raidController.minPhysicalDrivesInArray())
				arraysFull++;
			physicalDriveCountInArray = 0;
			
			if(arraysFull >= raidController.maxArrays())
				break;
		}
		
		// Every index used above holds an array, so arrayIndex equals the number of arrays built.
		int numberOfArrays = arrayIndex;
		
		//allocate HS if needed
		if(taskRaidInfo.getNumHotSpares().compareTo(nlsBundle.getMessage("Default")) == 0) {
			// this checks to see if a hot spare would absolutely need to be allocated simply b/c of the raid level that would
			// be created in a given array
			for(int i=0; i<numberOfArrays; i++) {
				int physicalDrivesInArray = getNumPhysicalDrives(i);
				try {
					String raid;
					// The last array is judged with one drive fewer, matching the drive removal
					// made below. Drive counts the controller does not support are ignored.
					// Example: arrays of 4 and 3 drives are checked as 4 and 2.
					if(i == numberOfArrays - 1) 
						raid = raidController.determineDefaultRaidLevel(physicalDrivesInArray - 1);
					else
						raid = raidController.determineDefaultRaidLevel(physicalDrivesInArray);
					
					if(raidController.hotSpareNeeded(raid)) {
						needHotSpare = true;
						break;
					}				
				} catch(UnsupportedNumDrivesException e) {}
			}
		}
		
		// A free drive is used if one remains. Otherwise the scan runs from the last array
		// backward to move an array's last drive to hot spare duty.
		if(needHotSpare) {
			try {
				addHotSpare(systemInfo.allocateNextAvailableDrive());
			} catch(NoDriveMatchException e) {
				// we must take one drive out of an existing array to use as a hot spare
				for(int i=numberOfArrays - 1; i >= 0; i--) {
					int drivesInArray = getNumPhysicalDrives(i);
					try{
						// An array at or above the downsize limit gives up its last drive. An
						// array of 2 or more drives below the limit ends the scan with no spare.
						// Smaller arrays let the scan move to the previous array.
						if(drivesInArray >= raidController.arrayDownsizeLimit()) {
							RaidPhysicalDrive pd = getPhysicalDrive(i, drivesInArray - 1);
							if(deleteLastPhysicalDrive(i)) numberOfArrays--;
							addHotSpare(pd);
							break;
						}
						else if (drivesInArray >= 2)
							break;
					}
					catch(DriveDownsizeException e1) {
						// When the controller signals DriveDownsizeException, only arrays of 3 or
						// 5 drives give up a drive; for any other size the scan moves to the
						// previous array.
						if(drivesInArray == 3 || drivesInArray == 5) {
							RaidPhysicalDrive pd = getPhysicalDrive(i, drivesInArray - 1);
							if(deleteLastPhysicalDrive(i)) numberOfArrays--;
							addHotSpare(pd);
							break;
						}
					}
				}
			}
		}
		
		//need to correct arrays that do not have minimum factor of needed drives
		for(int i=0; i<numberOfArrays; i++) {
			// Arrays below the controller minimum return their drives to systemInfo, where
			// addParametersForUnconfiguredDrives can list them later.
			int physicalDrivesInArray = getNumPhysicalDrives(i);
			if(physicalDrivesInArray < raidController.minPhysicalDrivesInArray()) {
				for(int j=0; j<physicalDrivesInArray; j++) {
					RaidPhysicalDrive pd = getPhysicalDrive(i, j);
					try {
						systemInfo.deallocatePhysicalDrive(pd);
					}
					catch(NoDriveMatchException e1) {
						writeConfigFailureReasonToDb("SoftwareBug_NoDriveMatchException_allocateDefaultArrayConfig2");
						throw new UnconfigurableSystemException();
					}

				}
				
				// Stepping i back keeps the scan on the array that has shifted into this index.
				arrays.remove(i);
				i--;
				numberOfArrays--;
			}
		}
		
		for(int i=0; i<numberOfArrays; i++) {
			int physicalDrivesInArray = getNumPhysicalDrives(i);
			String defaultRaid;
			
			try {
				// Unlike the hot spare check above, an unsupported drive count here fails the run,
				// because every kept array needs a RAID level.
				defaultRaid = raidController.determineDefaultRaidLevel(physicalDrivesInArray);
			} catch(UnsupportedNumDrivesException e2) {
				writeConfigFailureReasonToDb("SoftwareBug_UnsupportedNumDrivesException_allocateDefaultArrayConfig");
				throw new UnconfigurableSystemException();
			}
			
			setRaidLevel(i, defaultRaid);
			
			// The first drive is the array's smallest, and its size is the per-drive size used for
			// data space.
			RaidPhysicalDrive pd = getPhysicalDrive(i, 0);
			int dataSpace; 
			try {
				dataSpace = raidController.computeDataSpace(physicalDrivesInArray, pd.getSize(), defaultRaid);
			} catch(InvalidRaidLevelException e1) {
				writeConfigFailureReasonToDb("SoftwareBug_InvalidRaidLevel_computeDataSpace");
				throw new UnconfigurableSystemException();
			}
			// If a cap is in force, the data space exceeds it and logical-drive sizing is
			// available, the single logical drive is set to the cap with flag 0. Otherwise it
			// takes the data space less ldsizeAdjustment per drive, with flag 1. Example: data
			// space 1000, adjustment 2 and 4 drives with no cap give size 992.
			if(logicalDriveSizeLimited && dataSpace>maxLogicalDriveSize && bSupportsLDSizing)
			{
				addLogicalDrive(i, maxLogicalDriveSize,0);
			}
			else
				addLogicalDrive(i, (dataSpace - raidController.ldsizeAdjustment()*physicalDrivesInArray), 1);
		}
		RdmDebug.exit("RaidcustomStcConfig.allocateDefaultArrayConfig()");
	}
	
	/**
	 * Takes the largest free drives as hot spares before any array is planned. With "Default", one
	 * spare is taken only when the task gives an array count and one of its requested RAID levels
	 * needs a spare. Otherwise the task's number is used, capped at maxHotSpares. Example: a
	 * request for 3 with maxHotSpares 2 takes 2.
	 */
	private final void allocateMinHotSpares(int maxHotSpares) throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.allocateMinHotSpares()");
		int hotSpares = 0;
		Object o = null;
		
		String numHotSpares = taskRaidInfo.getNumHotSpares();
		if(numHotSpares.compareTo(nlsBundle.getMessage("Default")) == 0) {
			boolean needHotSpare = false;
			if(taskRaidInfo.getNumArrays().compareTo(nlsBundle.getMessage("Default")) != 0) {
				int numArrays = Integer.valueOf(taskRaidInfo.getNumArrays(), 10).intValue();
				for(int i=0; i<numArrays; i++) {
					String raidLevel = taskRaidInfo.getRaidLevel(i);
					if(raidController.hotSpareNeeded(raidLevel)) {
						needHotSpare = true;
						break;
					}
				}
			}
			if(needHotSpare) hotSpares++;			
		}
		else
			hotSpares = Integer.valueOf(numHotSpares, 10).intValue();
			
		if(hotSpares > maxHotSpares) 
			hotSpares = maxHotSpares;
		
		// Checked against the system's total drive count after the cap has been applied.
		if(hotSpares > systemInfo.getNumPhysicalDrives()) {
			writeConfigFailureReasonToDb("NotEnoughDrivesForHotSpares");
			throw new UnconfigurableSystemException() ;
		}
		
		for(int i=0; i<hotSpares; i++) {
			RaidPhysicalDrive pd = null;
			
			try {
				pd = systemInfo.allocateLargestAvailableDrive();
			} catch(NoDriveMatchException e) {
				writeConfigFailureReasonToDb("SoftwareBug_NoDriveMatchException_allocateMinHotSpares");
				throw new UnconfigurableSystemException();
			}
									
			addHotSpare(pd);
		}
		RdmDebug.exit("RaidcustomStcConfig.allocateMinHotSpares()");
	}
	
	/**
	 * Follows explicit array settings in five passes. It checks each requested RAID level, lists
	 * candidate drive sizes and finds an assignment by back-tracking, takes the drives, grows
	 * arrays with a default count up to the level's maximum, and then sizes the logical drives.
	 * allocateMinHotSpares must already have filled hotSpares.
	 */
	private final void allocatePhysicalandLogicalDrives() throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.allocatePhysicalandLogicalDrives()");
		int arrayIndex = 0;
		int hotSpareCount = 0;
		String raidLevel;
		Object o1 = null;
		String numHotSpares = taskRaidInfo.getNumHotSpares();
		Object o2 = null;
		int numberOfArrays = Integer.valueOf(taskRaidInfo.getNumArrays(), 10).intValue();
		
		for(; arrayIndex< numberOfArrays; arrayIndex++) 
		{
			raidArray = new RaidArray();
			raidLevel = taskRaidInfo.getRaidLevel(arrayIndex);
			int raidLevelSupport = raidController.raidLevelSupported(raidLevel);
			// raidLevelSupported returns 1 for a level the controller lacks and 2 for a level its
			// firmware lacks; the message for 2 comes from fwSupportMessage. Other values pass.
			if(raidLevelSupport == 1) 
			{
				writeConfigFailureReasonToDb("InvalidRaidLevel");
				throw new UnconfigurableSystemException();
			}
			else if(raidLevelSupport == 2)
			{
				writeConfigFailureReasonToDb(raidController.fwSupportMessage(raidLevel));
				throw new UnconfigurableSystemException();
			}
			raidArray.setRaidLevel(raidLevel);
			arrays.add(raidArray);
		}	

		// Repeats until a layout fits or until no default hot spare is left to give back. Each
		// pass rebuilds the candidate size lists from the drives currently free.
		while(true) {
			
			for(arrayIndex = 0; arrayIndex< numberOfArrays; arrayIndex++) {
				raidArray = (RaidArray) arrays.get(arrayIndex);
				String numDrives = taskRaidInfo.getNumPhysicalDrives(arrayIndex);
				
				int minDataSpace = taskRaidInfo.getMinLdSize(nlsBundle, arrayIndex);
				getPossibleArrayDriveSizes(raidArray, numDrives, minDataSpace);
			}
			
			try
			{
				distributeDrivesBetweenArrays();
				break;
			}
			catch (UnconfigurableSystemException e)
			{
				// Only a spare taken under a default count may be given up. The first spare goes
				// back to the free pool, the candidate lists are cleared, and planning retries
				// with one more drive. An explicit count, or no spares left, ends the run.
				if(numHotSpares.compareTo(nlsBundle.getMessage("Default")) == 0) {
					if(getNumHotSpares() != 0) {
						deallocateHotSpare(hotSpareCount);
						for(int i=0; i<numberOfArrays; i++) {
							((RaidArray) arrays.get(i)).clearPossibleLists();
						}
						continue;
					}
				}
				writeConfigFailureReasonToDb("NotEnoughSameSizeDrivesToAccommodateConfig");
				throw new UnconfigurableSystemException();
			}
		}
		
		// Each array takes getActualNumDrives drives of its chosen size. A NoDriveMatchException
		// here fails the run.
		for(arrayIndex = 0; arrayIndex < numberOfArrays; arrayIndex++) {
			raidArray = (RaidArray) arrays.get(arrayIndex);
			raidLevel = raidArray.getRaidLevel();
			int size = raidArray.getActualDriveSize();
			int numDrives = raidArray.getActualNumDrives();
			
			for(int i=0; i < numDrives; i++) {
				RaidPhysicalDrive pd = null;
				try {
					pd = systemInfo.allocateNextAvailableDrive(size);
				} catch(NoDriveMatchException e) {
					writeConfigFailureReasonToDb("SoftwareBug_NoDriveMatchException_allocatePhysicalandLogicalDrives");
					throw new UnconfigurableSystemException();
				}
				addPhysicalDrive(arrayIndex, pd);
			}
		}
		
		// Walks the arrays from last to first. Only arrays with a "Default" drive count and a
		// level other than "1" grow, using drives of their chosen size, until they reach the
		// level's maximum or no drive matches.
		for(arrayIndex = numberOfArrays - 1; arrayIndex >= 0; arrayIndex--) {
			String taskNumDrives = taskRaidInfo.getNumPhysicalDrives(arrayIndex);
			raidArray = (RaidArray) arrays.get(arrayIndex);
			raidLevel = raidArray.getRaidLevel();
			if(taskNumDrives.compareTo(nlsBundle.getMessage("Default")) == 0 && raidLevel.compareTo("1") != 0) {
				int driveSize = raidArray.getActualDriveSize();
				int maxDrives = 0;
				try {
					maxDrives = raidController.maxPhysicalDrivesInArray(raidLevel);
				} catch(InvalidRaidLevelException e) {
					writeConfigFailureReasonToDb("SoftwareBug_InvalidRaidLevel_maxPhysicalDrivesInArray");
					throw new UnconfigurableSystemException();
				}
				while(raidArray.getNumPhysicalDrives() < maxDrives) {
					RaidPhysicalDrive pd;
					try {
						pd = systemInfo.allocateNextAvailableDrive(driveSize);
					} catch(NoDriveMatchException e2) {
						break;
					}
					addPhysicalDrive(arrayIndex, pd);
				}
			}
		}

		// Logical drives are sized from each array's final data space, after any growth.
		for(arrayIndex = 0; arrayIndex < numberOfArrays; arrayIndex++) {
			raidArray = (RaidArray) arrays.get(arrayIndex);
			raidLevel = raidArray.getRaidLevel();
			int numDrives = raidArray.getNumPhysicalDrives();
			int driveSize = raidArray.getActualDriveSize();
			int ds;
			try{		       
				ds = raidController.computeDataSpace(numDrives, driveSize, raidLevel);
			}
			catch(InvalidRaidLevelException e) {
				writeConfigFailureReasonToDb("SoftwareBug_InvalidRaidLevel_computeDataSpace2");
				throw new UnconfigurableSystemException();
			}
			
			
			// Rejects more logical drives than the RAID level allows on this controller.
			if(raidController.maxLogicalDrivesInArray(raidLevel) < taskRaidInfo.getNumLogicalDrives(arrayIndex)) {
				writeConfigFailureReasonToDb("UnsupportedNumberOfLogicalDrives");
				throw new UnconfigurableSystemException();
			}

			int originalDataSpace=ds;
			// First pass: with logical-drive sizing, fixed "MB" sizes are taken out of ds, so
			// percentage drives share only what remains. Example: ds 1000 with a 200 MB drive
			// leaves 800.
			for(int i=0; i<taskRaidInfo.getNumLogicalDrives(arrayIndex); i++) { 
			    if(taskRaidInfo.getLdSizeQualifier(arrayIndex,i).compareTo(nlsBundle.getMessage("MB"))==0)
			    {
					int size = taskRaidInfo.getLdSize(arrayIndex,i);
					
					if(bSupportsLDSizing)
						ds -= size;
			    }
			}

			for(int i=0; i<taskRaidInfo.getNumLogicalDrives(arrayIndex); i++) {
				String ldQualifier=taskRaidInfo.getLdSizeQualifier(arrayIndex,i);
				int size;
				
				if(ldQualifier.compareTo(nlsBundle.getMessage("MB"))==0)
				{
					size = taskRaidInfo.getLdSize(arrayIndex,i);
				} else if (ldQualifier.compareTo(nlsBundle.getMessage("Percent_Remaining"))==0)
				{
					// Each percentage is taken from what is left after earlier drives, not from
					// the original space. Example: from ds 800, 50% gives 400 and leaves 400, then
					// 100% gives 400.
					size = (taskRaidInfo.getLdSize(arrayIndex,i) * ds)/100;
					ds = ds - size;
				}
				else
				{
					writeConfigFailureReasonToDb("SoftwareBug_InvalidQualifier");
					throw new UnconfigurableSystemException();
				}

				int flags=0;

				if(bSupportsLDSizing)
				{
					//maximum LD size is somewhat situation dependent. There is a maximum logical drive size for all LDs
					//and the maximum total size of an array if percentages add up to 100 percent and are not explicitly
					//sized. An LD larger than the maximum LD size is capped to it and the space it gives up is returned
					//to the remaining data space, so later percentage-sized LDs are computed from that.
					
					if(logicalDriveSizeLimited && size>maxLogicalDriveSize)
					{
						ds=ds+(size-maxLogicalDriveSize); //positive number being added means negative space. Watch sign
						size=maxLogicalDriveSize;					
					}
					
					// A size that reaches the array's data space less ldsizeAdjustment per drive
					// is marked as taking the rest (flag 1) and is reduced by that adjustment.
					// Smaller sizes keep flag 0. Example: original 1000, adjustment 2 and 4
					// drives: 991 keeps flag 0, while 992 becomes 984 with flag 1.
					if(size<(originalDataSpace-raidController.ldsizeAdjustment()*numDrives))
					{
						flags=0;
					}
					else{
						flags=1; //if >=, then it is NOT explicitly sized
						size-=raidController.ldsizeAdjustment()*numDrives;
					}					
				}
				else{
					// without LD sizing, smaller sizes are raised to the data space of the entire array
					if(size<originalDataSpace){
						// Example: with a data space of 1000, a request for 400 is stored as 1000
						// with flag 2, while a request of 1000 or more keeps its size with flag 1.
						flags=2;
						size=originalDataSpace;
					}
					else{
						flags=1;
					}
				}
				addLogicalDrive(arrayIndex, size,flags);
			}
		}	
		RdmDebug.exit("RaidcustomStcConfig.allocatePhysicalandLogicalDrives()");
	}
	
	/**
	 * Returns a hot spare to the free pool and removes it from hotSpares, which shifts later
	 * spares down one index.
	 */
	private final void deallocateHotSpare(int index) throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.deallocateHotSpare()");
		RaidPhysicalDrive pd = getHotSpare(index);
		 try {
		 		systemInfo.deallocatePhysicalDrive(pd);
		 		hotSpares.remove(pd);
		 } catch(NoDriveMatchException e) {
		 		writeConfigFailureReasonToDb("SoftwareBug_NoDriveMatchException_deallocateHotSpare");
		 		throw new UnconfigurableSystemException();
		 }
		RdmDebug.exit("RaidcustomStcConfig.deallocateHotSpare()");
	}
	
	/**
	 * Writes the parameter blocks in this order. addParametersForUnconfiguredDrives must follow
	 * the arrays because it takes the drives still free. configLogic must already hold the
	 * commands from createConfigLogic.
	 */
	private final void writeConfigToDb() throws UnconfigurableSystemException
	{
		RdmDebug.entry("RaidcustomStcConfig.writeConfigToDb()");
		
		addParametersForController();
		addParametersForHotSpares();
		addParametersForArrays();
		addParametersForUnconfiguredDrives();
        addParametersForConfigLogic();
		
		RdmDebug.exit("RaidcustomStcConfig.writeConfigToDb()");
	}
	
	public void deletePrevStcClientTaskDataEntries()
	{
		RdmDebug.entry("RaidcustomStcConfig.deletePrevStcClientTaskDataEntries()");		
		// Clears every stcClientTaskData row for this task and system; this method does not touch
		// taskParameter rows.
		dbCommand = (new StringBuffer("DELETE FROM StcClientTaskData WHERE Toid = ")).append(taskId).append(" AND Moid = ").append(systemId).toString();
		runDbUpdate(dbCommand);
		RdmDebug.exit("RaidcustomStcConfig.deletePrevStcClientTaskDataEntries()");
	}
		
	/**
	 * Writes seven controller values at IDs 1001-1007, each as a taskParameter row with its column
	 * and a stcClientTaskData row with the value. Column numbers do not follow the IDs: 1001-1006
	 * use columns 3-8, and 1007 uses column 2.
	 */
	private final void addParametersForController() throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.addParametersForController()");
		String stringValue = null;
		Object o = null;
		
		paramId = 1001;
		for(int i=0; i<7; i++) 
		{
			// general controller format
			// insert into taskparameter table -- requires parameter ID
			// insert into stcclienttaskdata table -- requires parameter id, system id, and task id
			switch(paramId) {
				case 1001:
					stringValue = systemInfo.getControllerModel();
					column = 3;
					break;
				case 1002:
					stringValue = systemInfo.getFirmwareVersion();
					column = 4;
					break;
				case 1003:
					stringValue = stripeSize;
					column = 5;
					break;
				case 1004:
					stringValue = String.valueOf(hotSpares.size());
					column = 6;
					break;
				case 1005:
					stringValue = String.valueOf(arrays.size());
					column = 7;
					break;
				case 1006: 
					stringValue = taskRaidInfo.getMaxLogicalDriveSize();
					column = 8;
					break;
				case 1007:
                    stringValue = String.valueOf(controllerId);
                    column=2;
					break;
				default:
					writeConfigFailureReasonToDb("SoftwareBug_InvalidParamId_addParametersForController");
					throw new UnconfigurableSystemException();
			}
			
			// Values go into SQL string literals through escapeSql, which doubles single quotes.
			// IDs and numbers are appended as they are.
			dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(paramId).append(", '', ").append(column).append(')').toString();
			runDbUpdate(dbCommand);
			dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(paramId).append(", ").append("'").append(escapeSql(stringValue)).append("')").toString();
			runDbUpdate(dbCommand);
			
			paramId++;
		}
		RdmDebug.exit("RaidcustomStcConfig.addParametersForController()");
	}
	
	/**
	 * Failure variant: writes only IDs 1001 and 1002, the model and the firmware, at columns 1 and
	 * 2, so it does not need a planned layout.
	 */
	private final void addParametersForControllerIfFailure() {
		RdmDebug.entry("RaidcustomStcConfig.addParametersForControllerIfFailure()");
		String stringValue = null;
		Object o = null;
		
		column = 1;
		paramId = 1001;
		for(int i=0; i<2; i++) 
		{
			dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(paramId).append(", '', ").append(column).append(')').toString();
			runDbUpdate(dbCommand);
			switch(paramId) {
				case 1001:
					stringValue = systemInfo.getControllerModel();
					break;
				case 1002:
					stringValue = systemInfo.getFirmwareVersion();
					break;
				case 1007:
                    stringValue = String.valueOf(controllerId);
                    break;
				default:
					stringValue="";
			}
			dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(paramId).append(", ").append("'").append(escapeSql(stringValue)).append("')").toString();
			runDbUpdate(dbCommand);
			
			paramId++;
			column++;
		}
		RdmDebug.exit("RaidcustomStcConfig.addParametersForControllerIfFailure()");
	}
	
	/**
	 * Each hot spare takes three consecutive IDs from 2000 and three columns from 1, holding its
	 * channel, SCSI ID and size. Example: the second spare uses IDs 2003-2005 and columns 4-6.
	 */
	private final void addParametersForHotSpares() {
		RdmDebug.entry("RaidcustomStcConfig.addParametersForHotSpares()");
		RaidPhysicalDrive pd;
		String stringValue = new String();
		
		column = 1;
		paramId = 2000;
		for(int i=0; i < hotSpares.size(); i++) {
			pd = (RaidPhysicalDrive)hotSpares.get(i);
			
			// add channel, scsi, size per hotspare
			for(int j=0; j < 3; j++) {
				dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(paramId).append(", '', ").append(column).append(')').toString();
				runDbUpdate(dbCommand);

				switch(j) {
					case 0: stringValue = Integer.toString(pd.getChannel());
					break;
					case 1: stringValue = pd.getScsiId();
					break;
					case 2: stringValue = Integer.toString(pd.getSize());
					break;
					default:
				}
				
				dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(paramId).append(", ").append("'").append(escapeSql(stringValue)).append("')").toString();
				runDbUpdate(dbCommand);
				
				paramId++;
				column++;
			}
		}
		RdmDebug.exit("RaidcustomStcConfig.addParametersForHotSpares()");
	}

	/**
	 * Writes each array's RAID level at IDs from 3000 upward, each followed by that array's
	 * physical and logical drives. The column counter carries on from the array row into its
	 * physical-drive rows.
	 */
	private final void addParametersForArrays() {
		RdmDebug.entry("RaidcustomStcConfig.addParametersForArrays()");
		column = 1;
		int arrayParamId = 3000;
		for(int i=0; i < arrays.size(); i++) {
			raidArray = (RaidArray)arrays.get(i);
			
			dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(arrayParamId).append(", '', ").append(column).append(')').toString();
			runDbUpdate(dbCommand);
			dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(arrayParamId).append(", ").append("'").append(escapeSql(raidArray.getRaidLevel())).append("')").toString();
			runDbUpdate(dbCommand);

			arrayParamId++;
			column++;
			
			addParametersForPhysicalDrives(i, raidArray);
			addParametersForLogicalDrives(i, raidArray);
		}
		RdmDebug.exit("RaidcustomStcConfig.addParametersForArrays()");
	}
	
	private final void addParametersForPhysicalDrives(int arrayIndex, RaidArray raidArray) {
		RdmDebug.entry("RaidcustomStcConfig.addParametersForPhysicalDrives()");
		RaidPhysicalDrive pd;
		String stringValue = new String();
		
		paramId = 4000 + ((16 * 3) * (arrayIndex)); // every array is padded with extra parameter space reserved
		// Each array's block has room for 16 drives at three IDs each, so array 1 starts at 4048
		// and array 2 at 4096.
		for(int i=1; i <= raidArray.getNumPhysicalDrives(); i++) {
			pd = raidArray.getPhysicalDrive(i-1);
			
			// add channel, scsi, size per physical drive
			for(int j=0; j < 3; j++) {
				dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(paramId).append(", '', ").append(column).append(')').toString();
				runDbUpdate(dbCommand);

				switch(j) {
					case 0: stringValue = Integer.toString(pd.getChannel());
					break;
					case 1: stringValue = pd.getScsiId();
					break;
					case 2: stringValue = Integer.toString(pd.getSize());
					break;
				}
				dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(paramId).append(", ").append("'").append(escapeSql(stringValue)).append("')").toString();
				runDbUpdate(dbCommand);
				
				paramId++;
				column++;
			}
		}
		RdmDebug.exit("RaidcustomStcConfig.addParametersForPhysicalDrives()");
	}
	
	/**
	 * Each logical drive writes its array number (counted from 1), size and qualifier at three
	 * ldParamId IDs, then its flags at ldParamIdFlags plus its index within the array.
	 */
	private final void addParametersForLogicalDrives(int arrayIndex, RaidArray raidArray) {
		RdmDebug.entry("RaidcustomStcConfig.addParametersForLogicalDrives()");
		RaidLogicalDrive ld;
		String stringValue = null;
		
		for(int i=0; i < raidArray.getNumLogicalDrives(); i++) 
		{
			ld = raidArray.getLogicalDrive(i);

			for(int j=0; j < 3; j++) 
			{
				// add array number, size, and qualifier
				dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(ldParamId).append(", '', ").append(ldColumn).append(')').toString();
				runDbUpdate(dbCommand);

				switch(j) {
					case 0: stringValue = Integer.toString(arrayIndex+1);
					break;
					case 1: stringValue = Integer.toString(ld.getSize());
					break;
					case 2: stringValue = ld.getSizeQualifier();
					break;
				}
				dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(ldParamId).append(", ").append("'").append(escapeSql(stringValue)).append("')").toString();
				runDbUpdate(dbCommand);
			
				ldParamId++;
				ldColumn++;
			}			
            // The index i restarts for each array, so the flag IDs of every array begin at
            // ldParamIdFlags.
            int paramIdForFlags=ldParamIdFlags+i;
            //Insert flag for LD entry
            dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(paramIdForFlags).append(", '', ").append(ldColumn).append(')').toString();
            runDbUpdate(dbCommand);
                
            dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(paramIdForFlags).append(", ").append("'").append(Integer.toString(ld.getFlags())).append("')").toString();
			runDbUpdate(dbCommand);
			//increment the column no
			ldColumn++;
		}
		RdmDebug.exit("RaidcustomStcConfig.addParametersForLogicalDrives()");
	}
	
	/**
	 * Lists each drive systemInfo still hands out, at three IDs each from 6000, holding its
	 * channel, SCSI ID and size. The loop relies on each call returning another drive until
	 * NoDriveMatchException ends it.
	 */
	private final void addParametersForUnconfiguredDrives() {
		RdmDebug.entry("RaidcustomStcConfig.addParametersForUnconfiguredDrives()");
		RaidPhysicalDrive pd;
		String stringValue = new String();
		
		column = 1;
		paramId = 6000;
		while(true) {
			try {
				pd = systemInfo.allocateNextAvailableDrive();
			}
			catch (NoDriveMatchException e) {
				break;
			}
			
			for(int j=0; j < 3; j++) {
				dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(paramId).append(", '', ").append(column).append(')').toString();
				runDbUpdate(dbCommand);
				
				switch(j) {
					case 0: stringValue = Integer.toString(pd.getChannel());
					break;
					case 1: stringValue = pd.getScsiId();
					break;
					case 2: stringValue = Integer.toString(pd.getSize());
					break;
					default:
				}
				dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(paramId).append(", ").append("'").append(escapeSql(stringValue)).append("')").toString();
				runDbUpdate(dbCommand);
				
				paramId++;
				column++;
			}
		}
		RdmDebug.exit("RaidcustomStcConfig.addParametersForUnconfiguredDrives()");
	}
	
	// writes the collected config script commands to the database
	void addParametersForConfigLogic()
    {
		RdmDebug.entry("RaidcustomStcConfig.addParametersForConfigLogic()");
        // Script commands go at IDs from 7000 upward with column -1, in the order
        // createConfigLogic produced them.
        paramId=7000;
        for(int i=0;i<configLogic.size();i++)
        {
        	String $str=(String)configLogic.get(i);
            dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(paramId).append(", '', ").append("-1").append(')').toString();
            runDbUpdate(dbCommand);
            dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(paramId).append(", ").append("'").append(escapeSql($str)).append("')").toString();
            runDbUpdate(dbCommand);
            paramId++; 
        }
        RdmDebug.exit("RaidcustomStcConfig.addParametersForConfigLogic()");
    }
    
	/**
	 * Writes the single command "GOTO ERROR" at ID 7000, the first ID of the script-command block.
	 */
	void addParameterForForceFailCommand() {
		RdmDebug.entry("RaidcustomStcConfig.addParameterForForceFailCommand()");
		
		paramId = 7000;
		
		String failCommand= "GOTO ERROR";
		
		dbCommand = (new StringBuffer(insertTaskParameterTable)).append(taskId).append(", ").append(paramId).append(", '', ").append("-1").append(')').toString();
		runDbUpdate(dbCommand);
				
		dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(paramId).append(", ").append("'").append(failCommand).append("')").toString();
		runDbUpdate(dbCommand);

		RdmDebug.exit("RaidcustomStcConfig.addParameterForForceFailCommand()");

	}
	
	/**
	 * Replaces the task's data rows with a failure record. It writes the localized reason at ID
	 * 50001, then the model and firmware, then, after deallocateAllDrives, the drives listed as
	 * unconfigured, and finally the forced error command. Most callers then throw
	 * UnconfigurableSystemException; generateConfig's init failures return instead.
	 */
	void writeConfigFailureReasonToDb(String failure) {
		RdmDebug.entry("RaidcustomStcConfig.writeConfigFailureReasonToDb()");
		
		// Deleting first keeps partial plan data for the same task and system out of the failure
		// record.
		deletePrevStcClientTaskDataEntries();
		
		dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(50001).append(", '").append(escapeSql(nlsBundle.getMessage(failure))).append("')").toString();
		runDbUpdate(dbCommand);
		
		addParametersForControllerIfFailure();
		systemInfo.deallocateAllDrives();
		addParametersForUnconfiguredDrives();
		addParameterForForceFailCommand();
		
		RdmDebug.exit("RaidcustomStcConfig.writeConfigFailureReasonToDb()");
	}
	
	/**
	 * Works like the one-argument form, with the list of supported stripe sizes appended to the
	 * reason text.
	 */
	void writeConfigFailureReasonToDb(String failure, String supportedStripeSizes) {
		RdmDebug.entry("RaidcustomStcConfig.writeConfigFailureReasonToDb2()");
		
		deletePrevStcClientTaskDataEntries();
		
		dbCommand = (new StringBuffer(insertStcClientTaskDataTable)).append(taskId).append(", ").append(systemId).append(", ").append(50001).append(", '").append(escapeSql(nlsBundle.getMessage(failure))).append(escapeSql(supportedStripeSizes)).append("')").toString();
		runDbUpdate(dbCommand);
		
		addParametersForControllerIfFailure();
		systemInfo.deallocateAllDrives();
		addParametersForUnconfiguredDrives();
		addParameterForForceFailCommand();
		
		RdmDebug.exit("RaidcustomStcConfig.writeConfigFailureReasonToDb2()");
	}
	
	// doubles single quotes so a value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Fills the array's parallel candidate lists of drive size and drive count, then drops
	 * candidates whose data space stays below minDataSpace. Candidates come from repeated
	 * getCommonDriveSize calls, each passing the previous size, until one throws
	 * NoDriveMatchException. The drive count starts at the task's number, or at the RAID level's
	 * minimum for "Default".
	 */
	private final void getPossibleArrayDriveSizes(RaidArray array, String numDrives, int minDataSpace) throws UnconfigurableSystemException {   
		RdmDebug.entry("RaidcustomStcConfig.getPossibleArrayDriveSizes()");
		int minDrivesToAllocate;
		int potentialDriveSize=0;
		
		String raidLevel = array.getRaidLevel();
		
		if(numDrives.compareTo(nlsBundle.getMessage("Default")) == 0) {
			try {
				minDrivesToAllocate = raidController.minPhysicalDrivesInArray(raidLevel);
			} catch(InvalidRaidLevelException e) {
				writeConfigFailureReasonToDb("SoftwareBug_InvalidRaidLevelException_allocatePhysicalandLogicalDrives2");
				throw new UnconfigurableSystemException();
			}
		}
		else
			minDrivesToAllocate = Integer.valueOf(numDrives, 10).intValue();
		
		while(true) {
			try {
				potentialDriveSize = systemInfo.getCommonDriveSize(minDrivesToAllocate, potentialDriveSize);
			} catch(NoDriveMatchException e) {
				// Pruning pass over the collected candidates. Each removal steps i back so the
				// next candidate is not skipped.
				for(int i=0; i < array.getNumPossibleDriveSizes(); i++) {
					int size = array.getPossibleDriveSize(i);
					int driveCount = array.getPossibleNumDrives(i);
					int positionInList = i;
					int dataSpace;
					try {
						while(true) {
							dataSpace = raidController.computeDataSpace(driveCount, size, raidLevel);
							
							if(dataSpace >= minDataSpace ) 
								break;
							
							// With a default count and a level other than "1", a candidate may add
							// drives to reach minDataSpace, but only while the common size for one
							// more drive stays equal to the candidate's size. Example: 3 drives of
							// 500 that are short of space try 4; if the common size then drops to
							// 400, the candidate is dropped.
							if(numDrives.compareTo(nlsBundle.getMessage("Default")) == 0 && raidLevel.compareTo("1") != 0) {
								driveCount++;
								try {
									size = systemInfo.getCommonDriveSize(driveCount, size - 1);
								}
								catch(NoDriveMatchException e1) {
									array.removePossibleDriveSize(i);
									array.removePossibleNumDrives(i);
									i--;
									break;
								}
								if(size != array.getPossibleDriveSize(positionInList)) {
									array.removePossibleDriveSize(i);
									array.removePossibleNumDrives(i);
									i--;
									break;
								}
							}
							else {
								array.removePossibleDriveSize(i);
								array.removePossibleNumDrives(i);
								i--;
								break;
							}
						}
						// A candidate that reached minDataSpace keeps its grown count. A removed
						// candidate leaves dataSpace below the minimum and is skipped here.
						if(dataSpace >= minDataSpace) 
							array.setPossibleNumDrives(i, driveCount);
					} catch(InvalidRaidLevelException e2) {
						writeConfigFailureReasonToDb("SoftwareBug_InvalidRaidLevel_computeDataSpace3");
						throw new UnconfigurableSystemException();
					}
				}
				break;
			}

			array.addPossibleDriveSize(potentialDriveSize);
			array.addPossibleNumDrives(minDrivesToAllocate);
		}
		RdmDebug.exit("RaidcustomStcConfig.getPossibleArrayDriveSizes()");
	}
	
	/**
	 * Depth-first search over the arrays in index order. It tries each candidate of this array,
	 * reserves drives for it under this array's number, and recurses to the next array. It returns
	 * true when the last array fits; when a later array cannot fit, this array's drives are
	 * returned and its next candidate is tried. An array with no candidates returns false.
	 */
	private final boolean allocateArray(int currentArrayNumber) {
		RdmDebug.entry("RaidcustomStcConfig.allocateArray()");
		int driveSize; 
		int driveCount; 
		
		RaidArray currentArray = (RaidArray)arrays.get(currentArrayNumber);

		for(int i=0; i < currentArray.getNumPossibleDriveSizes(); i++) {
			driveSize = currentArray.getPossibleDriveSize(i);
			driveCount = currentArray.getPossibleNumDrives(i);

			try {
				systemInfo.reservePhysicalDrives(currentArrayNumber, driveSize, driveCount);
			} catch(NoDriveMatchException e) {
				// Returns any drives partly reserved before the failure, so the next candidate
				// starts from the same free pool.
				systemInfo.returnPhysicalDrives(currentArrayNumber); 
				continue;
			}
			
			currentArray.setActualDriveSize(driveSize);
			currentArray.setActualNumDrives(driveCount);
			
			// The chosen size and count stay set even if back-tracking later moves on; the next
			// successful candidate overwrites them.
			if(currentArrayNumber + 1 >= arrays.size()) {
				RdmDebug.exit("RaidcustomStcConfig.allocateArray()1");
				return true;
			}
			if(allocateArray(currentArrayNumber + 1)) {
				RdmDebug.exit("RaidcustomStcConfig.allocateArray()2");
				return true;
			}
			systemInfo.returnPhysicalDrives(currentArrayNumber);
		}
		RdmDebug.exit("RaidcustomStcConfig.allocateArray()3");
		return false;
	}
	
	/**
	 * Throws when no assignment exists. allocatePhysicalandLogicalDrives catches this to free a
	 * hot spare and retry.
	 */
	private final void distributeDrivesBetweenArrays() throws UnconfigurableSystemException {
		RdmDebug.entry("RaidcustomStcConfig.distributeDrivesBetweenArrays()");
		
		// recursive back-tracking algorithm to determine if a drive size arrangement can be created
		// for all drives
		
		if(!allocateArray(0))
			throw new UnconfigurableSystemException();
		RdmDebug.exit("RaidcustomStcConfig.distributeDrivesBetweenArrays()2");
		return;
	}
	
	/**
	 * Sets the SQL prefixes and the logical-drive ID and column counters. nlsBundle is set to null
	 * here and loaded by the constructor after this call.
	 */
	private final void initDefaults() {
		insertTaskParameterTable = "INSERT INTO taskParameter VALUES (";
		insertStcClientTaskDataTable = "INSERT INTO stcClientTaskData VALUES (";
		ldParamId = 5000;
		ldParamIdFlags = 8000;
		ldColumn = 1;
		
		nlsBundle = null;
	}
	
	/**
	 * Prepares an empty plan for one task and system; generateConfig does the actual work.
	 */
	public RaidcustomStcConfig(long taskId, long systemId) {
		
		initDefaults();
		RdmDebug.entry("RaidcustomStcConfig.Constructor()");
		this.taskId = taskId;
		this.systemId = systemId;
		hotSpares = new ArrayList();
		arrays = new ArrayList();
        //To store STC config script commands
        configLogic = new ArrayList();
		// The loaded bundle is cast to RDMResourceBundle, so the named bundle must be of that type
		// or the cast throws ClassCastException.
		nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.raidcustom.nls.RaidcustomNLS");
		RdmDebug.exit("RaidcustomStcConfig.Constructor()");
	}
}
