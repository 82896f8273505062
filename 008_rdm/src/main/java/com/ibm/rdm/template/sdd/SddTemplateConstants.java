/*
 * Shared constants for the disk-scrub template: help panel keys, class and resource names, scrub
 * switches, and the parameter ids and names used by qualification, the client helper, deletion and
 * setup. Task parameter ids are offsets from SDD_PARAM_STARTID, and the three client-only ids form
 * a separate range.
 */
package com.ibm.rdm.template.sdd;

public interface SddTemplateConstants {

	//	local help file panel names
	public static final String HELP_PANEL_GENERAL         = "Sdd.PanelGeneral";
	public static final String HELP_PANEL_DISPOSAL        = "Sdd.PanelDisposal";	
	public static final String HELP_PANEL_COMMANDLIST     = "Sdd.PanelCommandList";
	public static final String HELP_PANEL_USERPARAM       = "Sdd.PanelUserParam";	
	public static final String HELP_DIALOG_USERPARAM      = "Sdd.DialogUserParam";	
	public static final String HELP_DIALOG_USERPARAM_ENTER= "Sdd.DialogUserParamEnter";	
	public static final String HELP_PANEL_TASKFOLDER      = "Sdd.PanelTaskFolder";

	//	stc help file panel names
	public static final String HELP_STC_PANEL_GENERAL = "Sdd.StcPanelGeneral";
	public static final String HELP_STC_PANEL_USER_PARAM = "Sdd.StcPanelUserParam";
	
	//	Help Directory location
    public static final String TEMPLATE_HELP = "/com/ibm/rdm/template/sdd/SddHelp";
	
	//	Task IDs and Task Names.
	public static final String SDD_BUILTIN_QUICK_INTERNAL_TASKID       = "Level-1: Limited Partition Removal";
	public static final String SDD_BUILTIN_STANDARD_INTERNAL_TASKID    = "Level-2: 1-Overwrite Security";
	public static final String SDD_BUILTIN_SECURE_INTERNAL_TASKID      = "Level-3: 4-Overwrite DOD Security";
	public static final String SDD_BUILTIN_ULTRASECURE_INTERNAL_TASKID = "Level-4: 7-Overwrite DOD Security";

	//	Template properties 	
	public static final String TEMPLATE_NAME                = "Secure Data Disposal";
	public static final String TEMPLATE_BUNDLE              = "com.ibm.rdm.template.sdd.nls.SddNLS";
	public static final String TEMPLATE_MGR                 = "com.ibm.rdm.template.sdd.SddTemplateManager";
	public static final String DATA_MANAGER                 = "com.ibm.rdm.template.sdd.SddDataManager";
	public static final String SDD_PACKAGE_PATH             = "com/ibm/rdm/template/sdd";
	/**
	 * Built from the package path, giving "com/ibm/rdm/template/sdd/SddInstance.properties"; the
	 * next two paths follow the same pattern.
	 */
	public static final String TEMPLATE_INSTANCE_PROP       = SDD_PACKAGE_PATH + "/SddInstance.properties";
	public static final String BUILTIN_INSTANCE_PROP        = SDD_PACKAGE_PATH + "/SddBuiltIn.properties";
	public static final String COMMAND_LIST_FILE            = SDD_PACKAGE_PATH + "/CommandList";
	public static final String TEMPLATE_TASKUPDATE_CLASS    = "com.ibm.rdm.template.sdd.SddTaskUpdate";
	public static final String STC_SDD_HELPER_PATH          = "com.ibm.rdm.template.sdd.SddStcHelper";
	public static final String SDD_USERPARAM_NEXTPARMID_KEY = "SddUserParamNextId";
	/**
	 * Base for task parameter ids: method is 1001, drive is 1002 and overwrite count is 1003.
	 */
	public static final int    SDD_PARAM_STARTID            = 1000;	
	/**
	 * Passed to the template manager and TemplateUtil as this template's numeric id.
	 */
	public static final int    TEMPLATE_ID                  = 11;	       
     
	// SDD Common
	public static final String SCRUB_QUICK      = "/L:1";
	public static final String SCRUB_STANDARD   = "/L:2";
	public static final String SCRUB_SECURE     = "/L:3";
	public static final String SCRUB_ULTRA_SECURE = "/L:4";
	/**
	 * Only a prefix; SddStcHelper appends the stored overwrite count, giving for example "/W:7".
	 */
	public static final String SCRUB_WITH_OVERWRITE = "/W:";
	/**
	 * SddQualification compares the drive value with this ignoring case, so "all" also selects
	 * every drive.
	 */
	public static final String ALL_DRIVES = "ALL";	
    
	//	Task-specific parameters
	public static final int    SDD_SCRUB_METHOD_PARAMID = SDD_PARAM_STARTID + 1;	
	/**
	 * Holds "0", "ALL" or a 1-based disk number, which SddQualification reads.
	 */
	public static final int    SDD_SCRUB_DRIVE_PARAMID  = SDD_PARAM_STARTID + 2;	
	public static final int    SDD_OVERWRITE_NUM_PARAMID   = SDD_PARAM_STARTID + 3;
	public static final String SDD_SCRUB_METHOD_PARAMNAME  = "ScrubMethod";	
	public static final String SDD_SCRUB_DRIVE_PARAMNAME   = "ScrubDrive";	
	public static final String SDD_OVERWRITE_NUM_PARAMNAME = "OverwriteNumber";
	/**
	 * SddQualification sets these on each passing client: the ServeRAID and LSI flags as "0" or
	 * "1", and the channel and drive pairs as space-separated text.
	 */
	public static final int    STC_ONLY_SERVERAID_PARAMID      = 2001001;	
	public static final int    STC_ONLY_LSIRAID_PARAMID         = 2001002;	
	public static final int    STC_ONLY_CHANNELSCSI_PARAMID     = 2001003;	
	public static final String STC_ONLY_SERVERAID_PARAMNAME      = "ServeRaid";	
	public static final String STC_ONLY_LSIRAID_PARAMNAME         = "LsiRaid";	
	public static final String STC_ONLY_CHANNELSCSI_PARAMNAME     = "ChannelScsi";
}
