/*
 * Supplies the English text for a RAID custom configuration template as one fixed table of key and
 * text pairs. The table covers wizard and property sheet titles, tab and field labels, task
 * actions, parameter names and descriptions, validation errors and failure messages. All of it
 * sits in a single static array that getContents returns, so every instance shares the same rows.
 * getParentBundleName names a second bundle by its fully qualified class name and leaves it to
 * RDMResourceBundle to use that name. No text is computed here; each string is stored exactly as
 * written and found through its key.
 */
package com.ibm.rdm.template.raidcustom.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * Adds no instance state. Its whole behaviour is the static table plus the two methods below,
 * together with whatever RDMResourceBundle does with their results.
 */
public class RaidcustomNLS extends RDMResourceBundle {
	
	/**
	 * Each row holds exactly two elements: a String key first, then the String text shown for it.
	 * Keys are the identifiers, so rewording a text stays local to its row, while renaming a key
	 * changes what a lookup must ask for. The final modifier fixes only the array reference; the
	 * rows and their elements can still be reassigned. Keys ending in _HK sit beside a label key
	 * with the same stem and hold a single letter, for example RAIDCUSTOM_Controller_Stripe_Size
	 * with S and RAIDCUSTOM_Controller_Arrays with A. The RAIDCUSTOM_Level_5E_WarningA, B and C
	 * texts are fragments with deliberate leading and trailing spaces, so trimming them changes
	 * any sentence built by joining them.
	 */
	private static final Object[][] contents= new Object[][] {
		{"RAIDCUSTOM_TemplateProperty_taTaskDesc", " "},
		{"Template_Generalwz_taPageDesc", "You are creating a new task that uses the default properties that you set on the pages in this property sheet."},
		{"TemplateTitle", "RAID Custom Configuration"},
		{"TmpltEditProperties", "Edit Template Properties"},
		{"TaskInstanceEdit", "Edit task..."},
		{"TaskInstanceDelete", "Delete task"},
		{"TaskInstanceCopy", "Copy task..."},
		{"TaskInstanceConfigureSystems", "Configure systems..."},
		{"TaskInstanceRunSystems", "Run systems..."},
		{"Task_NotebookTitle", "RAID Custom Configuration"},
		{"Template_WizardTitle", "RAID Custom Configuration Template"},
		{"Template_NotebookTitle", "RAID Custom Configuration Template"},
		{"ExpressRaid_BuiltIn_TaskName", "Express RAID Configuration" },
		{"ExpressRaid_BuiltIn_TaskDesc", "Configures RAID according to default rules" },		
        {"Template_General_NEW_taPageDesc", "You are creating a new task that uses the default properties that you set on the pages in this property sheet."},
        {"Template_General_EDIT_taPageDesc", "You can change the default properties for this task on the pages in this property sheet."},
        {"Template_General_COPY_taPageDesc", "You are creating a new task by copying an existing task.  The new task uses the default properties that you set on the pages in this property sheet."},
        {"Template_General_PROPERTIES_taPageDesc", "All new RAID Custom Configuration tasks will use the default properties that you set on the pages in this property sheet."},
		{"RAIDCUSTOM_Template_Property_Sheet_Title", "RAID Custom Configuration Template"},
		{"RAIDCUSTOM_Controller_Title", "General Controller Information"},
		{"RAIDCUSTOM_Controller_Tab", "Controller"},
		{"RAIDCUSTOM_Controller_Description", ""},
		{"RAIDCUSTOM_Controller_Stripe_Size", "Stripe Size:"},
		{"RAIDCUSTOM_Controller_Stripe_Size_HK", "S"},
		{"RAIDCUSTOM_Controller_Hot_Spares", "Hot Spares:"},
		{"RAIDCUSTOM_Controller_Hot_Spares_HK", "T"},
		{"RAIDCUSTOM_Controller_Arrays", "Arrays:"},
		{"RAIDCUSTOM_Controller_Arrays_HK", "A"},
		{"RAIDCUSTOM_Controller_Maximum_Logical_Drive_Size", "Maximum Logical Drive Size"},
		{"RAIDCUSTOM_Controller_No_Limit", "No Limit"},
		{"RAIDCUSTOM_Controller_No_Limit_HK", "L"},
		{"RAIDCUSTOM_Controller_Limit_In_Megabytes", "Limit in Megabytes"},
		{"RAIDCUSTOM_Controller_Limit_In_Megabytes_HK", "M"},
		{"RAIDCUSTOM_Array_Title", "Array Information"},
		{"RAIDCUSTOM_Array_Tab", "Arrays"},
		{"RAIDCUSTOM_Array_Description", ""},
		{"RAIDCUSTOM_Array_Number_Label", "Array"},
		{"RAIDCUSTOM_Array_RAID_Level_Label", "RAID Level"},
		{"RAIDCUSTOM_Array_Physical_Drive_Label", " Physical Drives"},
		{"RAIDCUSTOM_Array_Logical_Drive_Label", "   Logical Drives"},
		{"PHYSICAL_DRIVES_CHANGED", "The physical drives selection has been changed because the previous one was invalid for the new RAID level."},
		{"SoftwareBug_InvalidRaidLevelException_Min", "Software bug - InvalidRaidLevelException in getting min drives"},
		{"SoftwareBug_InvalidRaidLevelException_Max", "Software bug - InvalidRaidLevelException in getting max drives"},
		{"CONTROLLER", "Controller"},
		{"HOT_SPARES", "Hot Spares"},
		{"ARRAYS", "Arrays"},
		{"LOGICAL_DRIVES", "Logical Drives"},
		{"UNCONFIGURED_DRIVES", "Unconfigured Drives"},
		{"RAIDCUSTOM_Logical_Drive_Title", "Logical Drive Information"},
		{"RAIDCUSTOM_Logical_Drive_Tab", "Logical Drives"},
		{"RAIDCUSTOM_Logical_Drive_Description", ""},
		{"RAIDCUSTOM_Logical_Drive_Logical_Drive_Label", "Logical Drive"},
		{"RAIDCUSTOM_Logical_Drive_Array_Label", "Array"},
		{"RAIDCUSTOM_Logical_Drive_Size_Label", "Size"},
		{"RAIDCUSTOM_Logical_Drive_Unit_Label", "Unit"},
		{"Default", "Default"},		
		{"MB", "Megabytes (MB)"},
		{"Percent_Remaining", "% Remainder"},
		{"Invalid_Ldsize", "Error - all logical drive sizes must be filled in and non-zero."},
        {"Invalid_Maxldsize", "Error - Max logical drive size must be filled in and non-zero if Limit in Megabytes selected."},
        {"Percent_Exceeds_100", "Error - Total % rem numbers for an array may not exceed 100."},
        {"Size_Exceeds_Max", "Error - Logical drive size exceeds maximum logical drive size designated on controller information panel"},
		{"RAIDCUSTOM_Controller_Model_Param_Name", "Model"},
		{"RAIDCUSTOM_Controller_Model_Param_Desc", "Controller model"},
		{"RAIDCUSTOM_Controller_Param_Name", "Controller"},
		{"RAIDCUSTOM_Controller_Param_Desc", "The controller number"},
		{"RAIDCUSTOM_Firmware_Version_Param_Name", "Firmware"},
		{"RAIDCUSTOM_Firmware_Version_Param_Desc", "Firmware version of controller"},
		{"RAIDCUSTOM_Stripe_Size_Param_Name", "Stripe Size"},
		{"RAIDCUSTOM_Stripe_Size_Param_Desc", "Amount of data written to a drive in an array before advancing to the next drive."},
		{"RAIDCUSTOM_Num_Hot_Spares_Param_Name", "Num Hot Spares"},
		{"RAIDCUSTOM_Num_Hot_Spares_Param_Desc", "Number of hot spares"},
		{"RAIDCUSTOM_Num_Arrays_Param_Name", "Num Arrays"},
		{"RAIDCUSTOM_Num_Arrays_Param_Desc", "Number of arrays"},
		{"RAIDCUSTOM_Max_Logical_Drive_Size_Param_Name", "Max Logical Drive Size"},
		{"RAIDCUSTOM_Max_Logical_Drive_Size_Param_Desc", "Maximum size a logical drive can be configured for"},
		{"Array_Raid_Level", "RAID Level of Array" },
		{"Hot_Spare_Channel", "Channel of Hot Spare Drive" },
		{"Hot_Spare_ScsiId", "SCSI ID of Hot Spare Drive" },
		{"Hot_Spare_Size", "Size of Hot Spare Drive in Megabytes" },
		{"Physical_Drive_Channel", "Channel of Physical Drive" },
		{"Physical_Drive_ScsiId", "SCSI ID of Physical Drive" },
		{"Physical_Drive_Size", "Size of Physical Drive in Megabytes" },
		{"Logical_Drive_Array", "Array of Logical Drive" },
		{"Logical_Drive_Size", "Size of Logical Drive" },
		{"Logical_Drive_Size_Qualifier", "Size Qualifier of Logical Drive" },
		{"NoSystemControllerInfoFailure", "No system controller information available"},
		{"Softwarebug_TooManyArraysException_generateConfig", "Software bug - TooManyArraysException in generateConfig"},
		{"Softwarebug_InvalidStripeSizeException_generateConfig", "Software bug - InvalidStripeSizeException in generateConfig"},
		{"Softwarebug_InvalidConfigException_generateConfig", "Invalid Configuration - Number of Arrays is 0.  Not enough drives."},
		{"Softwarebug_InvalidNumLDsException_generateConfig", "Invalid Configuration - Controller supports only one logical drive per array"},
		{"Softwarebug_NoDriveMatchException_deleteLastPhysicalDrive", "Software bug - NoDriveMatchException in deleteLastPhysicalDrive"},
		{"Softwarebug_InvalidArrayException_addPhysicalDrive", "Software bug - InvalidArrayException in addPhysicalDrive"},
		{"Softwarebug_InvalidArrayException_addLogicalDrive", "Software bug - InvalidArrayException in addLogicalDrive"},
		{"UnsupportedControllerType", "Controller type not supported"},
		{"UnsupportedNumberOfArrays", "Number of arrays exceeds maximum supported by controller"},
		{"UnsupportedNumberOfLogicalDrives", "Number of logical drives exceeds maximum supported by controller"},
		{"UnsupportedStripeSize", "Invalid stripe size.  Valid sizes are:"},
		{"SoftwareBug_NoDriveMatchException_allocateDefaultArrayConfig1", "Software bug - NoDriveMatchException 1 in allocateDefaultArrayConfig"},
		{"SoftwareBug_NoDriveMatchException_allocateDefaultArrayConfig2", "Software bug - NoDriveMatchException 2 in allocateDefaultArrayConfig"},
		{"SoftwareBug_UnsupportedNumDrivesException_allocateDefaultArrayConfig", "System does not contain required number of drives for requested configuration"},
		{"NotEnoughDrivesForHotSpares", "System does not contain enough drives for requested hot spares"},
		{"TooManyHotSpares", "System does not support requested hot spares"},
		{"SoftwareBug_NoDriveMatchException_allocateMinHotSpares", "Software bug - NoDriveMatchException in allocateMinHotSpares"},
		{"InvalidRaidLevel", "RAID level not supported by controller"},
		{"SoftwareBug_InvalidRaidLevelException_allocatePhysicalandLogicalDrives", "Software bug - InvalidRaidLevelException in allocatePhysicalandLogicalDrives"},
		{"SoftwareBug_InvalidRaidLevelException_allocatePhysicalandLogicalDrives2", "Software bug - InvalidRaidLevelException in allocatePhysicalandLogicalDrives 2"},
		{"SoftwareBug_InvalidRaidLevelException_getMaxDrives", "Software bug - InvalidRaidLevelException in getMaxDrives"},
		{"NotEnoughSameSizeDrivesToAccommodateConfig", "Not enough same size drives to accommodate configuration"},
		{"LogicalDriveTooLargeForAllocatedArray", "Not enough space in array to accommodate logical drive size"},
		{"NotEnoughPhysicalDrivesAvailable", "Not enough physical drives available"},
		{"SoftwareBug_NoDriveMatchException_allocatePhysicalandLogicalDrives", "Software bug - NoDriveMatchException in allocatePhysicalandLogicalDrives"},
		{"SoftwareBug_InvalidQualifier", "Software bug - invalid logical drive size qualifier"},
		{"SoftwareBug_InvalidRaidLevel_maxPhysicalDrivesInArray", "Software bug - invalid RAID level in maxPhysicalDrivesInArray"},
		{"SoftwareBug_InvalidRaidLevel_computeDataSpace", "Software bug - invalid RAID level in computeDataSpace"},
		{"SoftwareBug_InvalidRaidLevel_computeDataSpace2", "Software bug - invalid RAID level in computeDataSpace 2"},
		{"SoftwareBug_InvalidRaidLevel_computeDataSpace3", "Software bug - invalid RAID level in computeDataSpace 3"},
		{"SoftwareBug_NoDriveMatchException_deallocateHotSpare", "Software bug - NoDriveMatchException in deallocateHotSpare"},
		{"SoftwareBug_InvalidParamId_addParametersForController", "Software bug - invalid param id in addParametersForcontroller"},
		{"NumberFormatException_Controller", "Controller field not numeric"},
		{"NumberFormatException_Channel", "Channel field not numeric"},
		{"NumberFormatException_Size", "Size field not numeric"},
		{"RDRCTM000I", "PASSED RAIDCUSTOM QUALIFICATION"},
		{"RDRCTM000E", "ERROR: RAID model is not available"},
		{"RDRCTM001E", "ERROR: RAID model is neither ServeRAID, LSI, IDEal RAID, SCSI HostRAID, SATA HostRAID, SATA RAID (ServeRAID-7t)"},
		{"UnsupportedRaidLevelFw", "RAID level is not supported by controller's firmware version"},
		{"LSI1EFirmwareLevel", "RAID level 1E is only supported by firmware version 1.01.xx.xx or later"},
		{"RAIDCUSTOM_Level_5E_WarningA", "RAID level "},
		{"RAIDCUSTOM_Level_5E_WarningB", " not supported.  RAID level "},
		{"RAIDCUSTOM_Level_5E_WarningC", " used."},
		{"RAIDCUSTOM_LDSizeSetMax_Warning","Logical drive size was ignored.  The maximum available space was used."}			
	};
		
	
    public Object[][] getContents()
    {
    	// Hands out the static array itself rather than a copy, so every caller and every instance
    	// receives the same object. A caller that writes into a row, or swaps the text for a key,
    	// changes what all later readers see for the rest of the run.
    	return contents;
    }

	@Override
	public String getParentBundleName() {
		// The literal is a fully qualified class name, so it has to be edited by hand if BaseNLS
		// moves to another package or is renamed; no compiler check links the two. The trailing
		// //$NON-NLS-1$ marker tells Eclipse's string externalization check that this literal is a
		// class name, not display text to translate.
		String strReturn = "com.ibm.rdm.template.base.nls.BaseNLS"; //$NON-NLS-1$
		// A constant is returned on every call, so the parent bundle never varies by instance,
		// locale or call order.
		return strReturn;
	}

}
