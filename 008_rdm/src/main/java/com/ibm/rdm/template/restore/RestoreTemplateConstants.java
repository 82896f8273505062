package com.ibm.rdm.template.restore;

import java.awt.Color;

/**
 * Shared constants for the Restore template, implemented by its classes so that the names can be
 * used unqualified.
 */
public interface RestoreTemplateConstants {


    /*This variable defines the help context string to be used for the main panel of Restore wizard.*/
    public static final String HELP_PANEL_GENERAL          = "Restore.PanelGeneral";

    /*This variable defines the help context string to be used for the Operations panel of Restore wizard.*/
    public static final String HELP_PANEL_OPERATIONS        = "Restore.PanelOperations";

    /*This variable defines the help context string to be used for the Command List panel of Restore wizard.*/
    public static final String HELP_PANEL_COMMANDLIST        = "Restore.PanelCommandList";

    /*This variable defines the help context string to be used for the User Parameter panel of Restore wizard.*/
    public static final String HELP_PANEL_USERPARAM = "Restore.PanelUserParam";

    /*This variable defines the help context string to be used for the User Parameter dialog of Restore wizard.*/
    public static final String HELP_DIALOG_USERPARAM = "Restore.DialogUserParam";

    /*This variable defines the help context string to be used for the User Parameter dialog in Enter mode of Restore wizard.*/
    public static final String HELP_DIALOG_USERPARAM_ENTER = "Restore.DialogUserParamEnter";

    /*This variable defines the help context string to be used for the Task Folder panel of Restore wizard.*/
    public static final String HELP_PANEL_TASKFOLDER = "Restore.PanelTaskFolder";

    /*This variable defines the template default name*/
    public static final String TEMPLATE_NAME="Power Restore";

    /*This variable defines the template default bundle name*/
    public static final String TEMPLATE_BUNDLE = "com.ibm.rdm.template.restore.nls.RestoreNLS";

    /**
     * Class names are given as strings so that the framework can load the manager and data manager
     * by reflection.
     */
    public static final String TEMPLATE_MGR = "com.ibm.rdm.template.restore.RestoreTemplateManager";


    public static final String DATA_MANAGER = "com.ibm.rdm.template.restore.RestoreDataManager";

    public static final String HELP_STC_PANEL_GENERAL = "Restore.StcPanelGeneral";
    public static final String HELP_STC_PANEL_USER_PARAM = "Restore.StcPanelUserParam";

    /*This variable defines the Help System ID definition file to be used with this template*/
    public static final String TEMPLATE_HELP = "/com/ibm/rdm/template/restore/RestoreHelp";

    /*This variable defines the main help panel id in the Help System file that will be brought up when the help manual is brought up*/
    public static final String HELP_RESTORE_MAIN = "Restore.main";

    /*This variable defines the template specific INI file path needed to initialize the instance of the template*/
    public static final String TEMPLATE_INSTANCE_PROP="com/ibm/rdm/template/restore/resources/RestoreInstance.properties";

    /*This variable defines the command list file needed by base task wizard to get the list of command and associated information*/
    public static final String COMMAND_LIST_FILE = "com/ibm/rdm/template/restore/CommandList";


    /**
     * Fully qualified name of the task update class. It must stay in step with the package and
     * name of RestoreTaskUpdate.
     */
    public static final String TEMPLATE_TASKUPDATE_CLASS="com.ibm.rdm.template.restore.RestoreTaskUpdate";

	/*This variable defines the template specific Stc Helper class*/
	public static final String STC_RESTORE_HELPER_PATH = "com.ibm.rdm.template.restore.RestoreStcHelper";

    /*This constant specifies the indent from the top of the panel*/
    public static final int INDENT_FROM_TOP = 5;

    /*This constant specifies the indent from the bottom of the panel*/
    public static final int INDENT_FROM_BOTTOM = 5;

    /*This constant specifies the indent from the left of the panel*/
    public static final int INDENT_FROM_LEFT = 5;

    /*This constant specifies the indent from the right of the panel*/
    public static final int INDENT_FROM_RIGHT = 5;

    /*This variable defines the value in pixels for padding the panel from the left,
    * so that any internal borders lineup with the indent_from_left values above */
    public static final int INDENT_FROM_LEFT_FOR_INSIDE_BORDERS = 5;

    /*This variable defines the value in pixels for padding the panel from the right,
    * so that any internal borders lineup with the indent_from_right values above */
    public static final int INDENT_FROM_RIGHT_FOR_INSIDE_BORDERS = 5;

    /* This constant is for when the border is enabled.*/
    public static final Color BORDER_HILIGHT_COLOR = new Color(88,88,88);

    /* This constant is for when the border is enabled.*/
    public static final Color BORDER_SHADOW_COLOR = new Color(216,216,224);

    /* This constant is for when the border is disabled.*/
    public static final Color DISABLED_BORDER_HILIGHT_COLOR = new Color(204,204,204);
    /* This constant is for when the border is disabled.*/
    public static final Color DISABLED_BORDER_SHADOW_COLOR = new Color(204,204,204);


    /* This constant is the key of the next user parameter id */
    public static final String RESTORE_USERPARAM_NEXTPARMID_KEY = "RestoreUserParamNextId";

    /**
     * Matches PARAMSTART_ID, so both starting ids are 1000.
     */
    public static final int RESTORE_PARAM_STARTID = 1000;
    /* This constant defines the template id */
    public static final int TEMPLATE_ID = 7;

    /* This constant defines the paramater starting id */
    public static final int PARAMSTART_ID = 1000;

    /* This constant defines the param id for task name param id. */
    public static final int RESTORE_TASK_NAME_PARAMID = PARAMSTART_ID+1;
    /* The following constants define the task name param */
    public static final String RESTORE_TASK_NAME_PARAMNAME = "TaskName";

    /* This constant defines the param id for task description param id. */
    public static final int RESTORE_TASK_DESCRIPTION_PARAMID = PARAMSTART_ID+2;
    /* The following constants define the task description param */
    public static final String RESTORE_TASK_DESCRIPTION_PARAMNAME = "TaskDescription";

    /* The following constants define the system name performing Back up/Restore */
    public static final int RESTORE_SYSTEM_NAME_PARAMID = PARAMSTART_ID+1001; //2001
    /**
     * Parameter name of the system name. Its column index 1 is the first of the five parameter
     * columns, numbered 1 to 5.
     */
    public static final String RESTORE_SYSTEM_NAME_PARAMNAME = "SystemName";
    public static final int RESTORE_SYSTEM_NAME_COLUMN = 1;

    /* The following constant define the action - Backup or Restore */
    public static final int RESTORE_ACTION_PARAMID = PARAMSTART_ID+1002; //2002
    /**
     * Action switch. "/S" saves and "/R" restores, and save is the default.
     */
    public static final String RESTORE_ACTION_PARAMNAME = "Action";
    public static final String RESTORE_ACTION_SAVE = "/S";
    public static final String RESTORE_ACTION_RESTORE = "/R";
    public static final String RESTORE_ACTION_DEFAULT = RESTORE_ACTION_SAVE;
    public static final String RESTORE_ACTION_DESCRIPTION = "S for Save operations, R for Restore operations";
    /**
     * Column 2 holds the action. The column values 1 to 5 follow the parameter ids 2001 to 2005 in
     * order.
     */
    public static final int RESTORE_ACTION_COLUMN = 2;

    /* The following constant define the Master Boot Record */
    public static final int RESTORE_MSTR_BOOT_REC_PARAMID = PARAMSTART_ID+1003; //2003
    /**
     * Master boot record switch, "/Y" to act on it or "/N" to ignore it. The default is "/Y".
     */
    public static final String RESTORE_MSTR_BOOT_REC_PARAMNAME = "MasterBootRecord";
    public static final String RESTORE_MSTR_BOOT_REC_YES = "/Y";
    public static final String RESTORE_MSTR_BOOT_REC_NO = "/N";
    public static final String RESTORE_MSTR_BOOT_REC_DEFAULT = RESTORE_MSTR_BOOT_REC_YES;
    public static final String RESTORE_MSTR_BOOT_REC_DESCRIPTION = "Y to act on MBR, N to ignore MBR";
    public static final int RESTORE_MSTR_BOOT_REC_COLUMN = 3;

    /* The following constant define the Boot partition */
    public static final int RESTORE_BOOT_PART_PARAMID = PARAMSTART_ID+1004; // 2004
    /**
     * Boot partition switch. It uses the same "/Y" and "/N" values as the master boot record
     * switch, and it also defaults to "/Y".
     */
    public static final String RESTORE_BOOT_PART_PARAMNAME = "BootPartition";
    public static final String RESTORE_BOOT_PART_YES = "/Y";
    public static final String RESTORE_BOOT_PART_NO = "/N";
    public static final String RESTORE_BOOT_PART_DEFAULT = RESTORE_BOOT_PART_YES;
    public static final String RESTORE_BOOT_PART_DESCRIPTION= "Y to act on Boot partition, N to ignore Boot partition";
    public static final int RESTORE_BOOT_PART_COLUMN = 4;

    /* The following constant define the Restore Boot Partition File */
    public static final int RESTORE_BOOT_PART_FILE_PARAMID = PARAMSTART_ID+1005; //2005
    /**
     * Picks which boot partition file to use. "/N" here means Newer, not No as in the switches
     * above.
     */
    public static final String RESTORE_BOOT_PART_FILE_PARAMNAME = "BootPartitionFile";
    public static final String RESTORE_BOOT_PART_FILE_A = "/A";
    public static final String RESTORE_BOOT_PART_FILE_B = "/B";
    public static final String RESTORE_BOOT_PART_FILE_OLD = "/O";
    public static final String RESTORE_BOOT_PART_FILE_NEW = "/N";
    /**
     * "/I" is defined but has no explanation in the description text below, which lists only A, B,
     * O and N.
     */
    public static final String RESTORE_BOOT_PART_FILE_IGNORE = "/I";
    public static final String RESTORE_BOOT_PART_FILE_DEFAULT = RESTORE_BOOT_PART_FILE_A;
    public static final String RESTORE_BOOT_PART_FILE_DESCRIPTION = "A for A file, B for B, O for Older and N for Newer";
    public static final int RESTORE_BOOT_PART_FILE_COLUMN = 5;


}
