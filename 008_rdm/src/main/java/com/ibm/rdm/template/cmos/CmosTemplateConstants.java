package com.ibm.rdm.template.cmos;

//-----------------------------------------------------------------
/**
        Define constants used in Cmos template
        
**/
public interface CmosTemplateConstants
{
	//*** Legal characters and max length for Cmos password
	public static final String VALID_CMOS_PASSWORD_CHARS_SET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ; ";
	/**
	 * Used with VALID_CMOS_PASSWORD_CHARS_SET above to limit what a password may hold.
	 */
	public static final int CMOS_PASSWORD_MAX_LEN = 64;
	
	// Constants used for creating HELP "links"
	public static final String HELP_PANEL_GENERAL          = "Cmos.PanelGeneral";
	public static final String HELP_PANEL_IMAGES           = "Cmos.PanelImages";
	public static final String HELP_DIALOG_IMAGES_SELECT   = "Cmos.DialogImagesSelect";
	public static final String HELP_DIALOG_IMAGES_CREATE   = "Cmos.DialogImagesCreate";
	public static final String HELP_PANEL_PASSWORD         = "Cmos.InputModulePanelSetupPassword";
	public static final String HELP_PANEL_COMMANDLIST      = "Cmos.PanelCommandList";
	public static final String HELP_PANEL_USERPARAM        = "Cmos.PanelUserParam";
	public static final String HELP_DIALOG_USERPARAM       = "Cmos.DialogUserParam";
	public static final String HELP_DIALOG_USERPARAM_ENTER = "Cmos.DialogUserParamEnter";  
	public static final String HELP_PANEL_TASKFOLDER       = "Cmos.PanelTaskFolder";
	public static final String HELP_STC_PANEL_GENERAL      = "Cmos.StcPanelGeneral";
	public static final String HELP_STC_PANEL_USER_PARAM   = "Cmos.StcPanelUserParam";
	public static final String HELP_IM_PANEL_GENERAL       = "Cmos.InputModulePanelGeneral";
	public static final String HELP_IM_PANEL_SETUP         = "Cmos.InputModulePanelSetup";
															

	/**
	 * Help links above are resolved relative to this help resource.
	 */
	public static final String TEMPLATE_HELP = "/com/ibm/rdm/template/cmos/CmosHelp";		

	public static final String TEMPLATE_NAME = "CMOS Update";
	public static final String TEMPLATE_BUNDLE = "com.ibm.rdm.template.cmos.nls.CmosNLS";

	public static final String TEMPLATE_MGR = "com.ibm.rdm.template.cmos.CmosTemplateManager";
	public static final String DATA_MANAGER = "com.ibm.rdm.template.cmos.CmosDataManager"; 

	// properties file for this task
	public static final String TEMPLATE_INSTANCE_PROP = "com/ibm/rdm/template/cmos/CmosInstance.properties";

	public static final String COMMAND_LIST_FILE = "com/ibm/rdm/template/cmos/CommandList";

	public static final String TEMPLATE_TASKUPDATE_CLASS = "com.ibm.rdm.template.cmos.CmosTaskUpdate";
	
	public static final String STC_CMOS_HELPER_PATH = "com.ibm.rdm.template.cmos.CmosStcHelper";

	//property name for the nextParmId corresponding to that templateId
	public static final String CMOS_USERPARAM_NEXTPARMID_KEY = "CmosUserParamNextId";
	//the start parmid for user parameters for this template.
	public static final int CMOS_PARAM_STARTID = 1000;

	/**
	 * The SQL statements below hard-code templateId = 2 and must change with this value.
	 */
	public static final int TEMPLATE_ID = 2;

//Const parmId values for Stc only columns
	//STC panel only column parmIds. Not automatically saved when STC panel is saved.
	//BIOS level of currently installed bios
	public static final int STC_ONLY_BIOS_CURRENT_PARAMID = 2001002;
	public static final String STC_ONLY_BIOS_CURRENT_PARAMNAME = "CurrentBiosLevel";	
	//cmosExe for chosen image
	public static final int STC_ONLY_CMOS_IMAGE_EXE_PARAMID = 2001003;
	public static final String STC_ONLY_CMOS_IMAGE_EXE_PARAMNAME = "CmosExecutable";
	//cmos exe parms for chosen image
	public static final int STC_ONLY_CMOS_EXEPARM_PARAMID = 2001004;
	public static final String STC_ONLY_CMOS_EXEPARM_PARAMNAME = "CmosExeParm";
	//internalName of reflexive Bios image for this cmos image
	public static final int STC_ONLY_CMOS_BIOSIMAGE_PARAMID = 2001005;
	public static final String STC_ONLY_CMOS_BIOSIMAGE_PARAMNAME = "BiosImage";

//Const parmId values for Task Parameters
	//check that this stuff is consistent  with what is in the properties file

	public static final String BIOS_TYPE_SYSTEM = "Default System BIOS";
	public static final String FIRMWARE_TYPE = "FirmType";
	public static final String FIRMWARE_LEVEL = "FirmLevel";

	//non-template data type indicators
	public static final int IMAGETYPE_CMOS = 1; //value for field rdmImage.imageTypeId
		

	//parmId const values
	public static final int CMOS_IMAGE_PARAMID = 1001;
	public static final int CMOS_USE_PASSWORD_PARAMID = 1002;
	public static final int CMOS_PASSWORD_PARAMID = 1003;
	public static final int CMOS_SCANCODE_PASSWORD_PARAMID = 1004;

	public static final String CMOS_IMAGE_PARAMNAME = "CmosImage";
	public static final String CMOS_USE_PASSWORD_PARAMNAME = "UsePassword";
	public static final String CMOS_PASSWORD_PARAMNAME = "Password";
	public static final String CMOS_SCANCODE_PASSWORD_PARAMNAME = "SCDP"; 
	

	//InputModule Class name
	public static final String CMOS_INPUTMODULE = "com.ibm.rdm.template.cmos.InputModuleCmosPanel";
	
	//Class to be created at runtime for accessing Cmos Image Data
	public static final String CMOS_IMAGEBASE_CLASSPATH = "com.ibm.rdm.tim.TemplateImageBase";
	
	// Class to be created at runtime for holding Cmos Image Data
	public static final String CMOSIMAGE_CLASSPATH = "com.ibm.rdm.template.cmos.CmosImageInfo";

	
	/**
	 * The image id is appended directly to the end of this statement, so it must stay the last
	 * text.
	 */
	public static final String DELETE_IMAGE_BY_RDMIMAGEID_STATEMENT =
		"DELETE from cmosImage " + 
		"WHERE rdmImageId = ";
		
	// This statement is used to see if an image is being used by any client (including a different task than the
	// one being used to delete the image)
	public static final String QUERY_COUNT_IMAGE_USED_BY_CLIENT_STATEMENT = 
		"SELECT COUNT(parmValue) " + 
		"FROM StcClientTaskData " + 
		"WHERE toid in (SELECT toid " + 
						"FROM taskGeneral " + 
						"WHERE templateId = 2) " + 
		"AND parmId in (1001) " +
		"AND parmValue" + " in " + "(Select internalName from RdmImage WHERE id = %1)";

	/**
	 * %1 is replaced by an image type id such as IMAGETYPE_CMOS.
	 */
	public static final String QUERY_CMOSIMAGE_BY_TYPE_STATEMENT = 
		"SELECT " + 
		" rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, rdmimage.templateId, rdmimage.imageTypeId, " + 
		" rdmimage.dateCreated, rdmimage.dateLastUse, rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, " + 
		"cmosImage.biosProductType, cmosImage.biosLevel, cmosImage.bIgnoreBiosLevel, cmosImage.dependingBiosImageId " + 
		"FROM rdmImage, cmosImage " +
		"WHERE (rdmImage.templateId = 2 and rdmImage.id = cmosImage.rdmImageId and rdmImage.imageTypeId = %1) " + 
		"ORDER BY rdmImage.externalName";
	
	// This statement is used to query for all cmosImage objects
	public static final String QUERY_CMOSIMAGE_STATEMENT = 
		"SELECT " + 
		" rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, rdmimage.templateId, rdmimage.imageTypeId, " + 
		" rdmimage.dateCreated, rdmimage.dateLastUse, rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, " + 
		"cmosImage.biosProductType, cmosImage.biosLevel, cmosImage.bIgnoreBiosLevel, cmosImage.dependingBiosImageId " + 
		"FROM rdmImage, cmosImage " +
		"WHERE (rdmImage.templateId = 2 and rdmImage.id = cmosImage.rdmImageId)";

	/**
	 * With the name above this gives "CurrentBiosLevel.0".
	 */
	public static final String CURRENT_BIOS_LEVEL = STC_ONLY_BIOS_CURRENT_PARAMNAME + ".0";
	
}
