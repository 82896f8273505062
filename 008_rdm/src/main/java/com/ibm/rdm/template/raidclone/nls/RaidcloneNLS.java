/*
 * Supplies the English text for a RAID clone configuration template as a fixed table of key and
 * text pairs: menu labels, property sheet titles and page descriptions, clone parameter names,
 * clone file type labels, image validation messages and coded qualification results. The class
 * extends RDMResourceBundle and answers two calls. getContents hands back the whole table, and
 * getParentBundleName gives the fully qualified name of a base text bundle. No state changes after
 * class loading, since the table is a static final array built once in its initializer.
 */
package com.ibm.rdm.template.raidclone.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * Holds no instance state of its own, so every instance answers both calls the same way; all text
 * lives in the shared static table below.
 */
public class RaidcloneNLS extends RDMResourceBundle {

    private static final Object[][] contents = {
    	{ "RAIDCLONE_TemplateProperty_taTaskDesc", 
    		" "
    	},
    	{ "TemplateTitle", 
    		"RAID Clone Configuration"
    	},
    	{ "TaskInstanceEdit", 
    		"Edit task..."
    	},
    	{ "TaskInstanceDelete", 
    		"Delete task"
    	},
    	{ "TaskInstanceCopy", 
    		"Copy task..."
    	},
    	{ "TaskInstanceConfigureSystems", 
    		"Configure systems..."
    	},
    	{ "TaskInstanceRunSystems", 
    		"Run systems..."
    	},
    	{ "Task_NotebookTitle", 
    		"RAID Clone Configuration"
    	},
    	{ "Template_General_NEW_taPageDesc", 
    		"You are creating a new task that uses the default properties that you set on the pages in this property sheet."
    	},
    	{ "Template_General_EDIT_taPageDesc", 
    		"You can change the default properties for this task on the pages in this property sheet."
    	},
    	{ "Template_General_COPY_taPageDesc", 
    		"You are creating a new task by copying an existing task.  The new task uses the default properties that you set on the pages in this property sheet."
    	},
    	{ "Template_General_PROPERTIES_taPageDesc", 
    		"All new RAID Clone Configuration tasks will use the default properties that you set on the pages in this property sheet."
    	},
    	{ "Template_NotebookTitle", 
    		"RAID Clone Configuration Template"
    	},
    	{ "RAIDCLONE_Template_Property_Sheet_Title", 
    		"RAID Clone Configuration Template"
    	},
    	{ "RAIDCLONE_File_Type_Param_Name", 
    		"FileType"
    	},
    	{ "RAIDCLONE_File_Type_Param_Desc", 
    		"The clone file type"
    	},
    	{ "RAIDCLONE_File_Name_Param_Name", 
    		"FileName"
    	},
    	{ "RAIDCLONE_File_Name_Param_Desc", 
    		"The clone file name"
    	},
    	{ "RAIDCLONE_Controller_Param_Name", 
    		"Controller"
    	},
    	{ "RAIDCLONE_Controller_Param_Desc", 
    		"The controller number"
    	},
    	{ "RAIDCLONE_Relative_Controller_Param_Name", 
    		"RelController"
    	},
    	{ "RAIDCLONE_Relative_Controller_Param_Desc", 
    		"The relative controller number"
    	},
    	{ "RAIDCLONE_Per_Command_File", 
    		"Per Command File"
    	},
    	{ "Serveraid_Command_File", 
    		"ServeRAID Command File"
    	},
    	{ "Serveraid_Backup_File", 
    		"ServeRAID Configuration Backup File"
    	},
    	{ "Lsi10x0_Command_File", 
    		"LSI53C10x0 Command File"
    	},
    	{ "Lsi10x0_Backup_File", 
    		"LSI53C10x0 Configuration Backup File"
    	},
    	{ "Hyperdisk_Command_File", 
    		"IDEal RAID Command File"
    	},
    	{ "Hyperdisk_Backup_File", 
    		"IDEal RAID Configuration Backup File"
    	},
    	{ "Hostraid_Command_File", 
    		"IBM ServeRAID-7e (Adaptec HostRAID) SCSI Command File"
    	},
    	{ "Hostraid_Backup_File", 
    		"IBM ServeRAID-7e (Adaptec HostRAID) SCSI Configuration Backup File"
    	},
    	{ "Tampa_Backup_File", 
    		"IBM ServeRAID 7t Configuration Backup File"
    	},
    	{ "SataHR_Backup_File", 
    		"IBM ServeRAID-7e (Adaptec HostRAID) SATA Configuration Backup File"
    	},
    	{ "Sas_Backup_File", 
    		"ServeRAID 8i SAS Configuration Backup File"
    	},
    	{ "SataHRW_Backup_File", 
    		"IBM ServeRAID-7e (Adaptec HostRAID) SATA for Intellistation Configuration Backup File"
    	},
    	{ "RAIDCLONE_PanelImages_validateError", 
    		"You must select a clone image to use for this task."
    	},
    	{ "RAIDCLONE_Cant_Delete_Image_Because_Its_Being_Used_By_A_Task", 
    		"This image can't be deleted because it is being used by at least one task."
    	},
    	{ "RAIDCLONE_Cant_Delete_Image_Because_Its_Being_Used_By_A_Client", 
    		"This image can't be deleted because it is being used by at least one client configuration."
    	},
    	{ "RDRCLN000I", 
    		"PASSED RAIDCLONE QUALIFICATION"
    	},
    	{ "RDRCLN000E", 
    		"Raid controller does not exist"
    	},
    	{ "RDRCLN001E", 
    		"Raid controller type not supported"
    	},
    	{ "RDRCLN002E", 
    		"File type does not match controller type"
    	},
    	{ "RDRCLN003E", 
    		"Not enough space for specified drives in array "
    	},
    	{ "RDRCLN005E", 
    		"No drive exists with channel,scsi id "
    	},
    	{ "RDRCLN006E", 
    		"Invalid array letter in CREATE LOGICALDRIVE...only A-H supported"
    	},
    	{ "RDRCLN007E", 
    		"Logical drive with max size must be last in array"
    	},
    	{ "RDRCLN008E", 
    		"Clone command file not found"
    	},
    	{ "RDRCLN009E", 
    		"Can't read clone command file"
    	},
    	{ "RDRCLN010E", 
    		"Invalid RAID Level"
    	},
    	{ "RDRCLN011E", 
    		"Not enough drives specified for RAID level"
    	},
    	{ "RDRCLN012E", 
    		"RAID level not supported by controller"
    	},
    	{ "RDRCLN013E", 
    		"RAID level not supported by controller firmware"
    	},
    	{ "RDRCLN014E", 
    		"Command syntax invalid: parsing gives non-integer channel or scsiid"
    	},
    	{ "RDRCLN015E", 
    		"Unknown Error"
    	},
    	{ "RDRCLN016E", 
    		"Command syntax invalid: array letter specified before NEWARRAY created"
    	},
    	{ "RDRCLN017E", 
    		"Command syntax invalid: parsing gives non-integer controller id"
    	},
    	{ "RDRCLN018E", 
    		"Command syntax invalid"
    	},
    	{ "RDRCLN019E", 
    		"Command file does not contain a valid configuration command for this controller:  "
    	},
    	{ "RDRCLN020E", 
    		"Command syntax invalid: scsi id must be specified in hex, C,D,..."
    	},
    	{ "RDRCLN021E", 
    		"Command syntax invalid: scsi id must be specified in decimal, 12,13,..."
    	},
    	{ "RDRCLN022E", 
    		"Problem with parsing command line or line from backup file"
    	},
    	{ "RDRCLN023E", 
    		"Problem locating command or backup file"
    	},
    	{ "Softwarebug_SystemControllerException1_computeRelativeControllerId", 
    		"Software bug - SystemControllerException 1 in computeRelativeControllerId"
    	},
    	{ "Softwarebug_SystemControllerException2_computeRelativeControllerId", 
    		"Software bug - SystemControllerException 2 in computeRelativeControllerId"
    	},
    };

    /**
     * Returns the static array itself, not a copy, so the same object goes to every caller.
     * Changing a row through the returned reference would change the text seen by every later
     * lookup in this class.
     */
    public Object[][] getContents() {
    	// The reference is final but the array cells are not, so nothing here stops writes into
    	// the rows.
    	return contents;
    }
    	
    /**
     * Names the base bundle by a plain string rather than a class literal, so the compiler never
     * checks that the class exists or is spelled correctly. A renamed or moved base bundle must be
     * changed here by hand.
     */
    public String getParentBundleName() {
			// Package and class name must match the base bundle's fully qualified name exactly,
			// including case, because only this string links the two.
			return "com.ibm.rdm.template.base.nls.BaseNLS";
  	}
	
}
