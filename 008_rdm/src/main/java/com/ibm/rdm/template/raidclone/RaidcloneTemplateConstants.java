package com.ibm.rdm.template.raidclone;

import java.awt.Color;

/**
* This interface is where all the constants are defined for the Raidclone Template
*/
public interface RaidcloneTemplateConstants
{
	/**
	* The template name.
	* This is to make for quick lookup and not as an API for other templates.
	*/
	final public static String TEMPLATE_NAME = "RAID Clone Configuration";
	/**
	 * The bundle name is also passed to the base manager and loaded by RaidcloneTemplateImage, so
	 * renaming the NLS class means changing it here only.
	 */
	final public static String TEMPLATE_BUNDLE = "com.ibm.rdm.template.raidclone.nls.RaidcloneNLS";
	/**
	 * Class names are kept as strings so they can be loaded by name; they must match the fully
	 * qualified names of the classes in this package.
	 */
	final public static String TEMPLATE_MGR = "com.ibm.rdm.template.raidclone.RaidcloneTemplateManager";
	final public static String DATA_MANAGER = "com.ibm.rdm.template.raidclone.RaidcloneDataManager";

	/** The path in the resources folder to the correct properties file */
	final public static String TEMPLATE_INSTANCE_PROP = "com/ibm/rdm/template/raidclone/RaidcloneInstance.properties";

	/** The path in the resources folder to the correct class template helper class (StcTemplateHelper) */
	final public static String STC_RAIDCLONE_HELPER_PATH = "com.ibm.rdm.template.raidclone.RaidcloneStcHelper";

	/** These are the Help IDs for the STC Configuration Panel */
	final public static String HELP_STC_PANEL_GENERAL = "Raidclone.StcPanelGeneral";
	/**
	 * Help IDs are keys into the help file named by TEMPLATE_HELP; changing one without the help
	 * file breaks the lookup.
	 */
	final public static String HELP_STC_PANEL_USER_PARAM = "Raidclone.StcPanelUserParam";

	/** The name of the help file that houses all the help for this template */
	final public static String TEMPLATE_HELP = "/com/ibm/rdm/template/raidcommon/RaidHelp";

	/** The main help key for the Main template help */
	final public static String HELP_RAIDCLONE_MAIN = "Raid" + ".main";

	/** The file which lists the support commands for a specific image */
	final public static String COMMAND_LIST_FILE= "com/ibm/rdm/template/raidclone/CommandList";

	/** Batch files used to do the actual cloning. */
	final public static String RAIDCLON_BATCH_FILE = "com/ibm/rdm/template/raidclone/raidclon.bat";
	/**
	 * Both batch files are resource paths with slashes, unlike the dotted class names above, and
	 * are resolved from the classpath.
	 */
	final public static String RAIDCLON_ERROR_FILE = "com/ibm/rdm/template/raidclone/clonerr.bat";

	/**
	* The task update class for this template.
	*/
	final public static String TEMPLATE_TASKUPDATE_CLASS = "com.ibm.rdm.template.raidclone.RaidcloneTaskUpdate";

	/**
	* This section and the comments which accompany it, define the IDs of all the parameters for Raidclone.
	*
	* All template Parameter IDs should start at 1000
	* The first parameter ID should be defined as the PARAM_STARTID
	*/
	final public static int RAIDCLONE_PARAM_STARTID = 1000;

	/** The first user supplied parameter for Raidclone is the FileType*/
	final public static int RAIDCLONE_FILE_TYPE_PARAMID = 1001;

	/** The name of the file to set up the correct image for Raidclone */
	final public static int RAIDCLONE_FILE_NAME_PARAMID = 1002;

	/** The name of the controller we are setting up */
	final public static int RAIDCLONE_CONTROLLER_PARAMID = 1003;

	/** The name of the controller we are using as a source when doing a relative clone */
	final public static int RAIDCLONE_RELATIVE_CONTROLLER_PARAMID = 1004;

	/**
	* The database columns in which these parameter types are found.
	*/
	final public static int RAIDCLONE_SYSTEM_NAME_COLUMN = 1;
	/**
	 * Column numbers are positional within the query result, so they have to follow the column
	 * order the data manager reads.
	 */
	final public static int RAIDCLONE_FILE_TYPE_COLUMN = 2;
	final public static int RAIDCLONE_FILE_NAME_COLUMN = 3;
	final public static int RAIDCLONE_CONTROLLER_COLUMN = 4;

	/** The name of the input module to be set up for Raidclone. */
	final public static String RAIDCLONE_INPUTMODULE = "com.ibm.rdm.template.raidcommon.InputModuleRaidPanel";

	/**
	* The image base class used for Raidclone images.
	*/
	final public static String RAIDCLONE_IMAGEBASE_CLASSPATH = "com.ibm.rdm.tim.TemplateImageBase";

	/** The key to use for finding the Next ID to use for user parameters */
	final public static String RAIDCLONE_USERPARAM_NEXTPARMID_KEY = "RaidCloneUserParamNextId";

	/** The SQL Statement used to query for all the images of a specific type. */
	final public static String QUERY_RAIDCLONEIMAGE_BY_TYPE_STATEMENT = "SELECT rdmImage.*, "
		+ " raidcloneImage.raidcloneProductType, "
		+ "raidcloneImage.raidcloneLevel "
		+ "FROM rdmImage, "
		+ "raidcloneImage "
		+ "WHERE (rdmImage.templateId = 16 "
		+ "and rdmImage.id = raidcloneImage.rdmImageId "
		+ "and rdmImage.imageTypeId = %1) "
		+ "ORDER BY rdmImage.externalName";

	/** The SQL Statement used to query for all the types of images */
	final public static String QUERY_RAIDCLONEIMAGE_STATEMENT = "SELECT rdmImage.*, "
		+ " raidcloneImage.raidcloneProductType, "
		+ "raidcloneImage.raidcloneLevel "
		+ "FROM rdmImage, "
		+ "raidcloneImage "
		+ "WHERE (rdmImage.templateId = 16 "
		+ "and rdmImage.id = raidcloneImage.rdmImageId)";

	/** The SQL Statement used to find out the number of clients using a spcific image */
	final public static String QUERY_COUNT_IMAGE_USED_BY_CLIENT_STATEMENT = "SELECT COUNT(parmValue) "
		+ "FROM StcClientTaskData "
		+ "WHERE toid in (SELECT toid FROM taskGeneral WHERE templateId = 16) "
		+ "AND parmId in (1002) "
		+ "AND parmValue in (Select internalName from RdmImage WHERE id = %1)";

	/**
	 * The value 16 is repeated literally in the SQL statements above and in the manager
	 * constructor; if the template ID ever changes, every copy has to change with it.
	 */
	final public static int TEMPLATE_ID = 16;

	/* Panel indents */
	final public static int INDENT_FROM_TOP = 5;
	/**
	 * All indents are in pixels; the inside-border pair applies to components nested within an
	 * etched border.
	 */
	final public static int INDENT_FROM_BOTTOM = 5;
	final public static int INDENT_FROM_LEFT = 5;
	final public static int INDENT_FROM_RIGHT =5;
	final public static int INDENT_FROM_LEFT_FOR_INSIDE_BORDERS = 5;
	final public static int INDENT_FROM_RIGHT_FOR_INSIDE_BORDERS = 5;

	/* Border colors */
	final public static Color BORDER_HILIGHT_COLOR = new Color(88,88,88);
	/**
	 * The enabled pair gives a dark highlight against a light shadow for a visible etched edge;
	 * the disabled pair uses one gray for both, so the etch flattens out.
	 */
	final public static Color BORDER_SHADOW_COLOR = new Color(216,216,224);
	final public static Color DISABLED_BORDER_HILIGHT_COLOR = new Color(204,204,204);
	final public static Color DISABLED_BORDER_SHADOW_COLOR = new Color(204,204,204);
} // End of Interface definition
