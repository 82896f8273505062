package com.ibm.rdm.template.rs;

import java.awt.Color;

/**
 * Constants used throughout the template
 *
 */

public interface RsTemplateConstants
{
//Built-in task ID for the 5 built-in tasks
    String GetProfile_Builtin_TaskID = "Get Profile";
    /**
     * These names identify the built-in tasks. BUILTIN_COMMANDLIST_FILES lists one command list
     * file for each of them.
     */
    String PutProfile_Builtin_TaskID = "Put Profile";
    String DeleteMapping_Builtin_TaskID = "Delete Mapping";
    String DeleteMappingLuns_Builtin_TaskID = "Delete Mapping and LUNs";
    String ConfigureFibreHba_Builtin_TaskID = "Configure Fibre HBA Boot Settings";


    String TEMPLATE_NAME = "Remote Storage Configuration";
    /**
     * Resource bundle name used by RsTemplateDelete and RsTemplateImage to load their messages.
     */
    String TEMPLATE_BUNDLE = "com.ibm.rdm.template.rs.nls.RsNLS";

    // template manager class name
    String TEMPLATE_MGR     = "com.ibm.rdm.template.rs.RsTemplateManager";

    // the template data manager class that handles template data manipulation
    String DATA_MANAGER  = "com.ibm.rdm.template.rs.RsDataManager";

    // the template task driver class
    String TEMPLATE_TASKDRIVER_CLASS = "com.ibm.rdm.template.base.TemplateTaskDriver";
    // the template task update class
    String TEMPLATE_TASKUPDATE_CLASS = "com.ibm.rdm.template.rs.RsTaskUpdate";
    // the template STC Helper class
    String STC_RS_HELPER_PATH = "com.ibm.rdm.template.rs.RsStcHelper";

    // the input module
    String RS_INPUTMODULE    = "com.ibm.rdm.template.rs.InputModuleRsPanel";

    // rs image base class
    String RS_IMAGEBASE_CLASSPATH = "com.ibm.rdm.tim.TemplateImageBase";

    String TEMPLATE_HELP = "/com/ibm/rdm/template/rs/RsHelp";

    // help keys
    String HELP_RS_MAIN = "Rs.main";
    /**
     * Help keys share the Rs. prefix and must match the entries in the help set named by
     * TEMPLATE_HELP.
     */
    String HELP_PANEL_GENERAL = "Rs.PanelGeneral";
    String HELP_LUN_PANEL = "Rs.LunPanel";
    String HELP_PANEL_COMMANDLIST = "Rs.PanelCommandList";
    String HELP_PANEL_USERPARAM = "Rs.PanelUserParam";
    String HELP_PANEL_TASKFOLDER = "Rs.PanelTaskFolder";
    String HELP_DIALOG_USERPARAM = "Rs.DialogUserParam";
    String HELP_DIALOG_USERPARAM_ENTER = "Rs.DialogUserParamEnter";

    String HELP_STC_PANEL_GENERAL = "Rs.StcPanelGeneral";
    String HELP_IM_PANEL_GENERAL = "Rs.InputModulePanelGeneral";

    String HELP_STC_Configure = "Rs.StcConfigure";
    String HELP_STC_DeleteMapping = "Rs.StcDeleteMapping";
    String HELP_STC_DeleteMappingLun = "Rs.StcDeleteMappingLun";
    String HELP_STC_GetProfile = "Rs.StcGetProfile";
    String HELP_STC_PutProfile = "Rs.StcPutProfile";

    /** template instance property file **/
    String TEMPLATE_INSTANCE_PROP = "com/ibm/rdm/template/rs/RsInstance.properties";

    //the task instance property file for the built-in tasks
    String BUILTIN_GENERIC_INSTANCE_PROP = "com/ibm/rdm/template/rs/RsGenericBuiltIn.properties";
    String BUILTIN_PUTPROFILE_INSTANCE_PROP = "com/ibm/rdm/template/rs/RsPutProfileBuiltIn.properties";

    /** Command list file **/
    String COMMAND_LIST_FILE = "com/ibm/rdm/template/rs/CommandList";

    /**The command list files corresponding to the 5 built-in tasks */
    String[] BUILTIN_COMMANDLIST_FILES = {"com/ibm/rdm/template/rs/ConfigureFibreHBACommandList", "com/ibm/rdm/template/rs/DeleteMappingCommandList", "com/ibm/rdm/template/rs/DeleteMappingLUNsCommandList", "com/ibm/rdm/template/rs/GetProfileCommandList", "com/ibm/rdm/template/rs/PutProfileCommandList"};


    /** * * * * * * * *   C o n s t a t n t s   * * * * * * * **/


    String RSTASK_LUNDBINFO_CLASSPATH = "com.ibm.rdm.template.rs.RsTaskLunDbInfo";

    // standard indent values . . .
    int INDENT_FROM_TOP = 5;
    /**
     * Every indent is 5. The inside-border indents are added on top of the left and right indents,
     * so content inside a border sits 10 from the edge.
     */
    int INDENT_FROM_BOTTOM = 5;
    int INDENT_FROM_LEFT = 5;
    int INDENT_FROM_RIGHT = 5;
    // note these extra indents are used in addition to the others.
    int INDENT_FROM_LEFT_FOR_INSIDE_BORDERS = 5;
    int INDENT_FROM_RIGHT_FOR_INSIDE_BORDERS = 5;

    // colors
    Color BORDER_HILIGHT_COLOR = new Color (88,88,88);//Brighter color for outline border
    Color BORDER_SHADOW_COLOR = new Color (216,216,224);//Darker color for outline border

    // disabled colors
    Color DISABLED_BORDER_HILIGHT_COLOR = new Color (204, 204, 204);
    Color DISABLED_BORDER_SHADOW_COLOR = new Color (204, 204, 204);

    // get next parm id for user param in a particular task
    String RS_USERPARAM_NEXTPARMID_KEY = "RsUserParamNextId";
    // get next parm id for structured table param in a particular task
    String RS_STRUCTUREDTABLE_NEXTPARMID_KEY = "RsStructuredTableParamNextId";
    /**
     * This id is joined into QUERY_COUNT_IMAGE_USED_BY_CLIENT_STATEMENT when the interface is
     * initialized, so the query counts only tasks whose templateId is 17.
     */
    int TEMPLATE_ID = 17; //RS Template Id
    int IMAGETYPE_RS_MAPPING = 1;

    //TASK action field values !!
    int RS_CONFIGURE_TYPE = 1;
    /**
     * Task action values run from 1 to 6, one for each task type.
     */
    int RS_DELETEMAPPING_TYPE = 2;
    int RS_DELETEMAPPING_LUNS_TYPE = 3;
    int RS_GETPROFILE_TYPE = 4;
    int RS_PUTPROFILE_TYPE = 5;
    int RS_ALLOCATELUN_TYPE = 6;

    /**All built-in tasks start at PARAMID = 1000 */
    int RS_PARAM_STARTID = 1000;

    // Param IDs
    int RS_ADAPTER_BATCHFILE_PARAMID = 1001;
    /**
     * Parameter ids follow RS_PARAM_STARTID and must stay distinct. RsTaskUpdate and the image
     * query use them directly.
     */
    int RS_WWN1_PARAMID = 1002;
    int RS_WWN2_PARAMID = 1003;
    int RS_1ST_BOOTABLE_PARAMID = 1004;
    int RS_BOOTABLE_LUN_STORAGESERVER_PARAMID = 1005;
    int RS_BOOTABLE_LUN_NAME_PARAMID = 1006;
    int RS_BIOS_BOOT_PARAMID = 1007;
    int RS_DELETE_LUN_PARAMID = 1008;

    /**
     * The image-in-use query below matches on this id.
     */
    int RS_IMAGENAME_PARAMID = 1009;
    int RS_IMAGEDESC_PARAMID = 1010;
    int RS_TASKTYPE_PARAMID = 1011;
    int RS_IOADDRESS_PARAMID = 1012;
    int RS_LUNNUMBER_PARAMID = 1013;
    int RS_BOOTSETTING_ACTION_PARAMID = 1014;
    int RS_WWN3_PARAMID = 1015;
    int RS_WWN4_PARAMID = 1016;

    //Column numbers
    int RS_SYSTEM_NAME_COLUMN = 1;
    /**
     * Column numbers run from 1 to 17 without gaps, but their order differs from the ids. For
     * example, the adapter batch file is id 1001 but column 3.
     */
    int RS_1ST_BOOTABLE_COLUMN = 2;
    int RS_ADAPTER_BATCHFILE_COLUMN = 3;
    int RS_WWN1_COLUMN = 4;
    int RS_WWN2_COLUMN = 5;
    int RS_BOOTABLE_LUN_STORAGESERVER_COLUMN = 6;
    int RS_BOOTABLE_LUN_NAME_COLUMN = 7;
    int RS_BIOS_BOOT_COLUMN = 8;
    int RS_DELETE_LUN_COLUMN = 9;
    int RS_IMAGENAME_COLUMN = 10;
    int RS_IMAGEDESC_COLUMN = 11;
    int RS_TASKTYPE_COLUMN = 12;
    int RS_IOADDRESS_COLUMN = 13;
    int RS_LUNNUMBER_COLUMN = 14;
    int RS_BOOTSETTING_ACTION_COLUMN = 15;
    int RS_WWN3_COLUMN = 16;
    int RS_WWN4_COLUMN = 17;

    // columns for where the structured table info actually begins in the results set
    int RS_COL_POS_START = 3;

    /** miscellaneous sql column text added for increased readability of code **/
    String sComma = ", ";
    /**
     * These SQL fragments are used by RsTaskUpdate, where SQ is a single quote. sCommaSQ opens a
     * string literal and sSQComma closes one, so 5 + sCommaSQ + x + sSQComma gives: 5, 'x',
     */
    String sCommaSQ = ", '";
    String sSQComma = "', ";
    String sSQCommaSQ = "', '";
    String sEndParen = ")";
    String sBlankField = "' '";
    String sSQ = "'";
    String sDQ = "\"";
    String sCommaDQ = ", \"";
    String sDQComma = "\", ";
    String sSQCommaDQ = "', \"";
    /**
     * Written unquoted so that SQL reads it as NULL rather than as text.
     */
    String sNull = "NULL";

    /** * * * * *   Q u e r y   * * * * *  **/
    //%1 - id of the image (RdmImage.id)

    String QUERY_COUNT_IMAGE_USED_BY_CLIENT_STATEMENT =
        "SELECT COUNT(parmValue) FROM StcClientTaskData WHERE toid in (SELECT toid FROM taskGeneral WHERE templateId = " + TEMPLATE_ID + ") " +
            "AND parmId in (" + RS_IMAGENAME_PARAMID + ") AND parmValue in (Select internalName from RdmImage WHERE id = %1)";

    }
