/*
 * Holds the constants shared by the task panel plugins: character sets, help panel IDs, template
 * and parameter IDs, property names, partition codes, class name strings and many SQL statement
 * texts. The SQL texts are templates: numbered placeholders such as %1 mark where values go, and a
 * placeholder inside single quotes takes a string value while a bare one takes a numeric value.
 * Template parameter IDs are split into ranges that the queries rely on. IDs below 1000000 are
 * ordinary template parameters, 1000000 to 1999999 are user parameters, 2000000 to 2999999 are
 * STC-only parameters, and 3000000 and up are structured table parameters. Any new statement or ID
 * must keep to these ranges.
 */
package com.ibm.rdm.template.base;

/*
 * This interface defines constants shared across RDM Task Panel plugins.
 */

public interface TaskCommonConstants extends RDMConstants {

  /**
   * The ten decimal digits, in order.
   */
  public static final String NUMERIC_CHARACTERS =
    "0123456789";

  /**
   * The 26 lower-case letters followed by the 26 upper-case letters, 52 characters in all.
   */
  public static final String ALPHA_CHARACTERS =
    "abcdefghijklmnopqrstuvwxyz" +
    "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	// Help panel IDs for the common panels in each plugin
  public static final String HELP_PANEL_COMMANDLIST =
    "TaskCommon.PanelCommandList";
  /**
   * Each value has the form TaskCommon.Panel plus the panel name, and is shared by every plugin
   * that shows the common panel.
   */
  public static final String HELP_PANEL_COMMAND_TYPE =
    "TaskCommon.PanelCommandType";
  public static final String HELP_PANEL_TEMPLATE_SELECTION =
    "TaskCommon.PanelTemplateSelection";
  public static final String HELP_PANEL_DESTINATION =
    "TaskCommon.PanelDestination";
  public static final String HELP_PANEL_USERPARAM =
    "TaskCommon.PanelUserParam";
  public static final String HELP_PANEL_TASKFOLDER =
    "TaskCommon.PanelTaskFolder";
  public static final String HELP_PANEL_IMAGES =
    "TaskCommon.PanelImages";
  public static final String HELP_PANEL_GENERAL =
    "TaskCommon.PanelGeneral";

  // -----------------------------------------------------
  // TEMPLATE IDs
  // -----------------------------------------------------
  public static final int COMMON_TEMPLATE_ID = 0;
  /**
   * These two IDs, 1 and 2, and their names sit below 1000000, so they fall in the ordinary
   * template parameter range that QUERY_TEMPLATEPARAM_STATEMENT reads. They are parameter IDs, not
   * template IDs, even though 1 and 2 are also BIOS_TEMPLATE_ID and CMOS_TEMPLATE_ID.
   */
  public static final int TASKENV_TEMPLATEID_PARAMID = 1;
  public static final int TASKENV_TASKTOID_PARAMID = 2;
  public static final String TASKENV_TEMPLATEID_PARAMNAME = "TaskTemplateId";
  public static final String TASKENV_TASKTOID_PARAMNAME = "TaskToid";
  /**
   * These STC-only IDs, 2000001 to 2000006, lie in the 2000000 to 2999999 range that
   * QUERY_TEMPLATE_STCONLY_STATEMENT selects. A new STC-only parameter needs an ID in that range,
   * or that query will not return it.
   */
  public static final int STC_ONLY_SYSTEM_NAME_PARAMID = 2000001;  
  public static final int STC_ONLY_SYSTEM_UUID_PARAMID = 2000002;
  public static final int STC_ONLY_IGNORE_FAILURE_PARAMID = 2000003;
  public static final int STC_ONLY_SYSTEM_MOID_PARAMID = 2000004;
  public static final int STC_ONLY_MACHINETYPE_PARAMID = 2000005;
  public static final int STC_ONLY_MACHINEMODEL_PARAMID = 2000006;
  /**
   * The names pair with the IDs above. The MOID name constant is spelled IGNORE_MOID while its ID
   * constant is SYSTEM_MOID.
   */
  public static final String STC_ONLY_MACHINETYPE_PARAMNAME = "MachineType";
  public static final String STC_ONLY_MACHINEMODEL_PARAMNAME = "MachineModel";
  public static final String STC_ONLY_SYSTEM_NAME_PARAMNAME = "SystemName";
  public static final String STC_ONLY_SYSTEM_UUID_PARAMNAME = "UUID";
  public static final String STC_ONLY_IGNORE_FAILURE_PARAMNAME = "IgnoreFailure";
  public static final String STC_ONLY_IGNORE_MOID_PARAMNAME = "MOID";

  // Property names for system identification
  public static final String PROP_UUID = "SystemUUID.0";
  public static final String PROP_SYSTEM = "SystemName.0";
  public static final String PROP_MANAGED_OBJ_ID = "moid";

  // Property names for Raid/Restore
  public static final String PROP_DISKTYPE = "HDDType";                      
  public static final String PROP_DISKSIZE = "HDDSize";                      
  public static final String PROP_RAIDMODEL = "RaidModel";
  public static final String PROP_RAIDCHANNEL = "RaidChannelID";
  public static final String PROP_RAIDID = "RaidID";
  public static final String PROP_RAIDCAPACITY = "RaidCapacity";
  public static final String PROP_SCSIID = "RaidScsiID";

  // Misc. constants

  public static final String NEW_LINE_CHARACTER = "\n";
  /**
   * Wrapping a string in these two tags gives the form "<html>text</html>".
   */
  public static final String HTML_TAG_START = "<html>";
  public static final String HTML_TAG_END = "</html>";
  public static final String BREAK_TAG = "<p>";

  // -----------------------------------------------------
  // TEMPLATE IDs
  // -----------------------------------------------------
  public static final int BIOS_TEMPLATE_ID = 1;
  /**
   * The template IDs run without gaps from 1 to 18, and COMMON_TEMPLATE_ID takes 0. A new template
   * needs an unused value.
   */
  public static final int CMOS_TEMPLATE_ID = 2;
  public static final int CUSTOM_TEMPLATE_ID = 3;
  public static final int DONOR_TEMPLATE_ID = 4;
  public static final int LNI_TEMPLATE_ID = 5;
  public static final int LCI_TEMPLATE_ID = 6;
  public static final int RESTORE_TEMPLATE_ID = 7;
  public static final int RAIDCUSTOM_TEMPLATE_ID = 8;  
  public static final int SCAN_TEMPLATE_ID = 9;
  public static final int SCRIPT_TEMPLATE_ID = 10;
  public static final int SDD_TEMPLATE_ID = 11;
  public static final int SVCP_TEMPLATE_ID = 12;
  public static final int WCI_TEMPLATE_ID = 13;
  public static final int WNI_TEMPLATE_ID = 14;
  public static final int RAIDRGUI_TEMPLATE_ID = 15;
  public static final int RAIDCLONE_TEMPLATE_ID = 16;
  public static final int RS_TEMPLATE_ID = 17;
  public static final int VNI_TEMPLATE_ID = 18;

  /**
   * Here %1 is a table name, not a value. The result is the largest Id in that table. Under
   * standard SQL, MAX over an empty table gives NULL rather than 0.
   */
  public static final String TABLELASTKEYUSED_RECOVERY_IMAGETABLE_STATEMENT =
    "SELECT MAX (Id) FROM %1";
  // Checks only user param ranges
  public static final String TABLELASTKEYUSED_RECOVERY_USERPARAM_STATEMENT =
    "SELECT MAX (parmId) FROM TemplateParameter " +
    "WHERE templateId = %1 and " +
    "parmId >= " + "1000000" + " and " +
    "parmId < " + "2000000";
  // Checks only struct param ranges
  public static final String TABLELASTKEYUSED_RECOVERY_STRUCTUREDTABLEPARAM_STATEMENT =
    "SELECT MAX (parmId) FROM TemplateParameter " +
    "WHERE templateId = %1 and " +
    "parmId >= " + "3000000";

  // ------------------------------------------------
  // CommandString commands
  // ------------------------------------------------

  public static final String COMMAND_LIST_NAME = "CommandList";

  /**
   * The command types are numbered 1 to 7 without gaps.
   */
  public static final int COMMANDTYPE_CREATETASKFOLDER = 1;
  public static final int COMMANDTYPE_CREATECOMMANDLIST = 2;
  public static final int COMMANDTYPE_COPYTEMPLATECOMMANDLIST = 3;
  public static final int COMMANDTYPE_SERVERPROCESSING_TASKUPDATE = 4;
  public static final int COMMANDTYPE_USERPARAMADDER = 5;
  public static final int COMMANDTYPE_DELETETASKINSTANCE = 6;
  public static final int COMMANDTYPE_TEMPLATE_REQUEST = 7;

  /**
   * Returns the TaskUpdateClassName column of the one Template row whose templateId is %1.
   */
  public static final String QUERY_TASKUPDATE_CLASSNAME_STATEMENT =
    "SELECT TaskUpdateClassName FROM Template WHERE templateId = %1";
  
  /**
   * These three statements have no placeholders. Each reads one named row, RepositoryRoot,
   * TemplatePath or BasePath, from RdmSystemParms.
   */
  public static final String QUERY_REPOSITORY_ROOT_STATEMENT =
    "SELECT ParmValue FROM RdmSystemParms WHERE Name = 'RepositoryRoot'";
  public static final String QUERY_TEMPLATE_PATH_STATEMENT =
    "SELECT ParmValue FROM RdmSystemParms WHERE Name = 'TemplatePath'";
  public static final String QUERY_BASE_PATH_STATEMENT =
    "SELECT ParmValue FROM RdmSystemParms WHERE Name = 'BasePath'";

  /**
   * This statement and the next can be chained. The first maps a task toid to its templateId, and
   * the second maps that templateId to the template's own templateToid.
   */
  public static final String QUERY_TEMPLATE_ID_STATEMENT =
    "SELECT templateId FROM taskGeneral WHERE toid = %1";
  public static final String QUERY_TEMPLATE_TOID_STATEMENT =
    "SELECT templateToid FROM template WHERE templateId = %1";

  //  -----------------------------------------------------------
  //  Table Diffs
  //  -----------------------------------------------------------
  public static final String RDMTASKINFO_CLASSPATH =
    "com.ibm.rdm.template.datacommon.RdmTaskInfo";
  /**
   * These are fully qualified class names in dotted form, held as strings. A class that is moved
   * or renamed must have its string updated here.
   */
  public static final String TASKGENERAL_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TaskGeneralInfo";
  public static final String TEMPLATEPARAM_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TemplateParamInfo";
  public static final String TEMPLATE_INSTALLINFO_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TemplateInstallInfo";
  public static final String TASKIMAGE2_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TaskImageInfo2";
  public static final String TASKIMAGE3_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TaskImageInfo3";
  public static final String TASKPARAM_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TaskParamInfo";
  public static final String TASKNIC_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TaskNicInfo";
  public static final String TASKDISKPARTITION_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo";
  /**
   * These two names point into the rs package, while the other class names here are in datacommon.
   */
  public static final String TASKLUNINFO_CLASSPATH =
    "com.ibm.rdm.template.rs.RsTaskLunDbInfo";
  public static final String TASKBOOTABLELUNINFO_CLASSPATH =
    "com.ibm.rdm.template.rs.RsTaskBootableLunDbInfo";
  public static final String TASKIMAGE_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TaskImageInfo";
  public static final String RDMIMAGES_CLASSPATH =
    "com.ibm.rdm.template.datacommon.RdmImageInfo";
  public static final String RDMIMAGETYPE_CLASSPATH =
    "com.ibm.rdm.template.datacommon.RdmImageTypeInfo";
  public static final String TEMPLATE_UTIL_CLASSPATH =
    "com.ibm.rdm.template.datacommon.TemplateUtilInfo";

  // -----------------------------------------------------
  // StcRefColumnByTask Table Diff
  // -----------------------------------------------------
  public static final String DELETE_STCREFCOLUMNBYTASK_STATEMENT =
    "DELETE FROM stcRefColumnByTask WHERE toid = %1";

  // -----------------------------------------------------
  // StcClientTaskData Table Text Diff
  // -----------------------------------------------------
  public static final String DELETE_ALL_CLIENT_TASKPARAM_BYTOID_STATEMENT =
	  "DELETE FROM stcClientTaskData WHERE toid = %1";
  /**
   * Unlike the statement above, which removes every row for the toid, this one removes only the
   * rows whose moid is 0. Rows for other moid values stay.
   */
  public static final String DELETE_CLIENT_TASKPARAM_STATEMENT =
    "DELETE FROM stcClientTaskData WHERE (toid = %1 and moid = 0)";
  /**
   * Takes four positional values. Only %4 is quoted, so it is the string value and the first three
   * are numeric.
   */
  public static final String INSERT_CLIENT_TASKPARAM_STATEMENT =
    "INSERT INTO stcClientTaskData VALUES ( %1,  %2,  %3,  \'%4\' )";

  // -----------------------------------------------------
  // TaskGeneral Table Diff
  // -----------------------------------------------------
  public static final String QUERY_ALLTASKGENERAL_STATEMENT =
    "SELECT toid, templateId " +
    "FROM taskGeneral ORDER by taskGeneral.templateId";
  /**
   * Returns the nine columns for one task in the same order that INSERT_TASKGENERAL_STATEMENT
   * writes them. Code that reads the result by position depends on this order.
   */
  public static final String QUERY_TASKGENERAL_STATEMENT =
    "SELECT toid, templateId, taskDescription, bSkipSTCGrid, " +
    "taskIgnoreQFailure, bRunOnConfiguredSystems, LastUpdate, ClientFailQDialogSetting, builtIn " +
    "FROM taskGeneral WHERE toid = %1";
  /**
   * The numbers do not follow the column order. %6 is the toid in the WHERE clause, and %7 to %9
   * come after it in the SET list. Only %2, the description, is quoted.
   */
  public static final String UPDATE_TASKGENERAL_STATEMENT =
    "UPDATE taskGeneral SET  templateId = %1, taskDescription = " +
    "\'%2\', bSkipSTCGrid = %3, taskIgnoreQFailure = %4, " +
    "bRunOnConfiguredSystems = %5 " +
    ", lastUpdate = %7 " +
    ", ClientFailQDialogSetting = %8 " +
    ", builtIn = %9 " +
    "WHERE toid = %6";
  /**
   * Removes the single taskGeneral row keyed by toid. The task's rows in taskParameter, taskNic,
   * taskImage and taskDiskPartition are removed by their own DELETE statements, not by this one.
   */
  public static final String DELETE_TASKGENERAL_STATEMENT =
    "DELETE from taskGeneral WHERE toid = %1";
  /**
   * The VALUES list is positional with no column list, so %1 to %9 must follow the table's column
   * order: toid, templateId, description (quoted), then the six numeric flags and settings.
   */
  public static final String INSERT_TASKGENERAL_STATEMENT =
    "INSERT INTO taskGeneral VALUES ( %1,  %2, " +
    "\'%3\', %4,  %5,  %6,  %7,  %8,  %9 )";

  // -----------------------------------------------------
  // TemplateParameter Table Text Diff
  // -----------------------------------------------------
  public static final String INSERT_TEMPLATEPARAM_STATEMENT =
    "INSERT INTO templateParameter VALUES (%1 ," +
    "%2 ,\'%3\' ,\'%4\' ,\'%5\' ," +
    "%6 ,%7 ,%8 ,%9 ,%10 ,%11 )";
  /**
   * Changes four fields of one parameter, found by template %5 and parameter %6. %1 and %2 are
   * quoted strings, and %3 and %4 are numeric.
   */
  public static final String UPDATE_TEMPLATEUSERPARAM_STATEMENT =
    "UPDATE templateParameter SET  defaultValue = \'%1\' , " +
    "parmDescription = \'%2\' , dataType = %3 , readOnly = %4 " +
    "WHERE templateId = %5 and parmId = %6";
  /**
   * Changes only the default value, leaving the description, type and flags as they are.
   */
  public static final String UPDATE_TEMPLATEPARAM_DEFAULTVALUE_STATEMENT = 
    "UPDATE templateParameter SET  defaultValue = \'%1\' " +
    "WHERE templateId = %2 and parmId = %3";
  /**
   * Uses the same ten-column select list as the user and ordinary parameter queries below, so one
   * row reader can handle all three. They differ only in the parmId range.
   */
  public static final String QUERY_TEMPLATE_STCONLY_STATEMENT =
  "SELECT templateParameter.parmId, templateParameter.parmName, " +
  "templateParameter.defaultValue, templateParameter.parmDescription, " +
  "templateParameter.dataType, templateParameter.columnNumber, " +
  "templateParameter.tabId, templateParameter.readOnly, " +
  "templateParameter.sendToClient, templateParameter.taskOnly " +
  "FROM templateParameter WHERE (templateParameter.templateId = %1 " + 
  "       and templateParameter.parmId >= " + 
  "2000000" + 
  "       and templateParameter.parmId < " + 
  "3000000" + 
  ")";
  /**
   * Selects user parameters only, IDs 1000000 to 1999999. For example, parmId 1000005 is returned,
   * while 2000001 is returned by the STC-only query instead.
   */
  public static final String QUERY_TEMPLATEUSERPARAM_STATEMENT =
    "SELECT templateParameter.parmId, templateParameter.parmName, " +
    "templateParameter.defaultValue, templateParameter.parmDescription, " +
    "templateParameter.dataType, templateParameter.columnNumber, " +
    "templateParameter.tabId, templateParameter.readOnly, " +
    "templateParameter.sendToClient, templateParameter.taskOnly " +
    "FROM templateParameter WHERE (templateParameter.templateId = %1 " + 
    "       and templateParameter.parmId >= " + 
    "1000000" +  
    "       and templateParameter.parmId < " + 
    "2000000" + 
    ")";
  /**
   * Has no lower bound, so every parameter below 1000000 is returned, including IDs 1 and 2 used
   * for the task environment.
   */
  public static final String QUERY_TEMPLATEPARAM_STATEMENT =
    "SELECT templateParameter.parmId, templateParameter.parmName, " + 
    "templateParameter.defaultValue, templateParameter.parmDescription, " + 
    "templateParameter.dataType, templateParameter.columnNumber, " +  
    "templateParameter.tabId, templateParameter.readOnly, " +
    "templateParameter.sendToClient, templateParameter.taskOnly " +   
    "FROM templateParameter WHERE (templateParameter.templateId = %1 " +   
    "       and templateParameter.parmId < " + 
    "1000000" + 
    ")";

  // -----------------------------------------------------
  // TaskParameter Table Text Diff
  // -----------------------------------------------------
  public static final String QUERY_TASKPARAM_STATEMENT =
    "SELECT taskParameter.parmId, templateParameter.parmName, " +
    "taskParameter.taskValue, taskParameter.taskColumnNumber " +
    "FROM taskParameter, templateParameter " +
    "WHERE (taskParameter.toid = %1 " +
    "and taskParameter.parmId = templateParameter.parmId " +
    "and templateParameter.templateId = %2) ORDER BY templateParameter.parmId";
  /**
   * Needs only the toid, because the template is found through the task's taskGeneral row. Unlike
   * the query above, it has no ORDER BY, so row order is not fixed.
   */
  public static final String QUERY_USER_DEFINED_TASKPARAM_STATEMENT =
    "SELECT taskParameter.parmId, templateParameter.parmName, " +
    "taskParameter.taskValue, taskParameter.taskColumnNumber " +
    "FROM taskParameter, templateParameter, taskGeneral " +
    "WHERE (taskParameter.toid = %1 " +
    "       and taskGeneral.toid = taskParameter.toid " +
    "       and templateParameter.templateId = taskGeneral.templateId " +
    "       and templateParameter.parmId = taskParameter.parmId " +
    "       and templateParameter.parmId >= " + 
    "1000000" + 
    "       and templateParameter.parmId < " + 
    "2000000" + 
    ")";
  /**
   * Selects task values for structured table parameters, parmId 3000000 and up, of template %2.
   * The row order is not fixed.
   */
  public static final String QUERY_STRUCT_TABLE_TASKPARAM_STATEMENT =
    "SELECT taskParameter.parmId, templateParameter.parmName, " +
    "taskParameter.taskValue, taskParameter.taskColumnNumber " +
    "FROM taskParameter, templateParameter " +
    "WHERE (taskParameter.toid = %1 " +
    "       and templateParameter.templateId = %2 " +
    "       and templateParameter.parmId = taskParameter.parmId " +
    "       and taskParameter.parmId >= " + 
    "3000000" +
    ")";

  /**
   * Returns every parameter of the template across all ID ranges, sorted by name rather than by
   * ID.
   */
  public static final String QUERY_CLI_TEMPLATEPARAM_STATEMENT =
    "SELECT templateParameter.parmId, templateParameter.parmName, " +
    "templateParameter.defaultValue, templateParameter.parmDescription, " +
    "templateParameter.dataType, templateParameter.columnNumber, " +
    "templateParameter.tabId, templateParameter.readOnly, " +
    "templateParameter.sendToClient, templateParameter.taskOnly " +  
    "FROM templateParameter WHERE (templateParameter.templateId = %1 ) " +
    "ORDER by templateParameter.parmName";

  /**
   * The result shape matches QUERY_CLI_CLIENTONLY_TASKPARAM_STATEMENT column by column. The
   * image's internalName takes the value slot and a literal 0 takes the column number slot, so
   * image rows and parameter rows can be read the same way. Both keep only parameters with
   * readOnly 0 and taskOnly 0.
   */
  public static final String QUERY_CLI_CLIENTONLY_TASKIMAGE_STATEMENT =
    "SELECT taskImage.parmid, templateParameter.parmName, rdmImage.internalName, " +
    "0, templateParameter.readOnly, templateParameter.sendToClient, " +
    "templateParameter.taskOnly " +
    "FROM taskImage, templateParameter, rdmImage " +
    "WHERE (taskImage.toid = %1 and taskImage.imageId = rdmImage.id " +
    "and taskImage.parmId = templateParameter.parmId " +
    "and templateParameter.templateId = %2 " +
    "and templateParameter.readOnly = 0 " +
    "and templateParameter.taskOnly = 0) " + 
    "ORDER BY templateParameter.parmId";

  /**
   * Returns a task's values together with the parameter's readOnly, sendToClient and taskOnly
   * flags, keeping only rows where readOnly and taskOnly are both 0.
   */
  public static final String QUERY_CLI_CLIENTONLY_TASKPARAM_STATEMENT =
    "SELECT taskParameter.parmId, templateParameter.parmName, " +
    "taskParameter.taskValue, taskParameter.taskColumnNumber, " +
    "templateParameter.readOnly, templateParameter.sendToClient, " +
    "templateParameter.taskOnly " +
    "FROM taskParameter, templateParameter " +
    "WHERE (taskParameter.toid = %1 and taskParameter.parmId = templateParameter.parmId " +
    "and templateParameter.templateId = %2 " +
    "and templateParameter.readOnly = 0 " +
    "and templateParameter.taskOnly = 0) " +
    "ORDER BY templateParameter.parmId";

  /**
   * Same seven columns as the client-only query, but with no readOnly or taskOnly filter, so every
   * task parameter of template %2 is returned.
   */
  public static final String QUERY_JOBCONFIG_TASKPARAM_STATEMENT =
    "SELECT taskParameter.parmId, templateParameter.parmName, " +
    "taskParameter.taskValue, taskParameter.taskColumnNumber, " +
    "templateParameter.readOnly, templateParameter.sendToClient, " +
    "templateParameter.taskOnly " +
    "FROM taskParameter, templateParameter " +
    "WHERE (taskParameter.toid = %1 and taskParameter.parmId = templateParameter.parmId " +
    "and templateParameter.templateId = %2) " +
    "ORDER BY templateParameter.parmId";

  // Query for the task's template params of a given data type
  public static final String QUERY_TASKINVENTORYPARAM_STATEMENT =
    "SELECT templateParameter.parmId, templateParameter.parmName, " +
    "templateParameter.defaultValue, templateParameter.parmDescription, " +
    "templateParameter.dataType, templateParameter.columnNumber, " +
    "templateParameter.tabId, templateParameter.readOnly, " +
    "templateParameter.sendToClient, templateParameter.taskOnly " +
    "FROM templateParameter " +
    "WHERE (templateParameter.templateId = %1 " +
    " and templateParameter.dataType = %3 " +
    " and templateParameter.parmId IN " +
    "  (SELECT parmId FROM TaskParameter WHERE toid = %2))";

  /**
   * Removes every parameter row of the task. A caller that rewrites a task's parameters can run
   * this and then insert the full set again with the next statement.
   */
  public static final String DELETE_TASKPARAM_STATEMENT =
    "DELETE from taskParameter WHERE taskParameter.toid = %1";
  /**
   * Positional values in the order toid, parmId, quoted value, column number, matching the columns
   * read by the task parameter queries.
   */
  public static final String INSERT_TASKPARAM_STATEMENT =
    "INSERT INTO taskParameter VALUES ( %1,  %2,  '%3',  %4)";

  //  -----------------------------------------------------------
  //  TaskNIC Table Diff
  //  -----------------------------------------------------------
  // Query for any imaging task NIC information
  public static final String QUERY_TASKNIC_STATEMENT =
    "SELECT  taskNic.nicNum, taskNic.DHCP, taskNic.DNS, taskNic.WINS, " +
    "taskNic.ipStart, taskNic.ipEnd, taskNic.subnetMask, taskNic.defaultGateway, " +
    "taskNic.DNSDomainName, taskNic.DNSPreferredIP, taskNic.DNSAlternateIP, " +
    "taskNic.WINSPrimaryIP, taskNic.WINSSecondaryIP FROM taskNic " +
    "WHERE (taskNic.toid = %1) ORDER BY taskNic.nicNum";

  /**
   * Removes all NIC rows of one task. Rows are keyed by toid and nicNum.
   */
  public static final String DELETE_TASKNIC_STATEMENT =
    "DELETE from taskNic WHERE taskNic.toid = %1";
  /**
   * Fourteen positional values, one per column in CREATE_TASKNIC_STATEMENT's order. %1 to %5 are
   * the numeric Toid, NicNum, DHCP, DNS and WINS, and %6 to %14 are the quoted address and name
   * columns. NicNum is a VARCHAR column even though it is written unquoted.
   */
  public static final String INSERT_TASKNIC_STATEMENT =
    "INSERT INTO taskNic VALUES ( %1,  %2,  %3,  %4,  %5,  '%6',  '%7',  '%8',  '%9',  '%10',  '%11',  '%12',  '%13',  '%14' )";

  //  -----------------------------------------------------------
  //  Timezone name prefixes
  //  -----------------------------------------------------------
  public static final String W2K_TIMEZONE = "w2kTimezone_";
  /**
   * Each prefix ends with an underscore, so whatever is appended follows directly after it.
   */
  public static final String WXP_TIMEZONE = "wxpTimezone_";
  public static final String WNET_TIMEZONE = "wnetTimezone_";

  //  -----------------------------------------------------------
  //  TaskImage Table Diff
  //  -----------------------------------------------------------
  public static final String QUERY_COUNT_TASKIMAGE_BYID_STATEMENT =
    "SELECT COUNT (imageId) FROM taskImage WHERE imageId = ";
  /**
   * Limited to one parameter, %2, of template %3. The next statement differs only in dropping that
   * parameter filter. Both join taskImage to rdmImage to get the image type and external name, and
   * sort by that name.
   */
  public static final String QUERY_TASKIMAGE_STATEMENT =
    "SELECT templateParameter.parmId, templateParameter.parmName, " +
    "taskImage.imageId, taskImage.taskColumnNumber, " +
    "rdmImage.imageTypeId, rdmImage.externalName FROM templateParameter, taskImage, rdmImage WHERE " +
    "(taskImage.toid = %1 and " +
    "templateParameter.parmId = %2 and " +
    "templateParameter.templateId = %3 and " +
    "templateParameter.parmId = taskImage.parmId and " +
    "taskImage.imageId = rdmImage.id)" +
    " ORDER BY rdmImage.externalName";
  public static final String QUERY_ALLTASKIMAGE_STATEMENT =
    "SELECT templateParameter.parmId, templateParameter.parmName, " +
    "taskImage.imageId, taskImage.taskColumnNumber, " +
    "rdmImage.imageTypeId, rdmImage.externalName FROM templateParameter, taskImage, rdmImage WHERE " +
    "(taskImage.toid = %1 and " +
    "templateParameter.templateId = %2 and " +
    "templateParameter.parmId = taskImage.parmId and " +
    "taskImage.imageId = rdmImage.id)" +
    " ORDER BY rdmImage.externalName";

  /**
   * Removes every image row of the task. Each row holds four values, matching the four
   * placeholders of the insert below.
   */
  public static final String DELETE_TASKIMAGE_STATEMENT =
    "DELETE from taskImage WHERE taskImage.toid = %1";
  /**
   * All four values are unquoted, so each is numeric.
   */
  public static final String INSERT_TASKIMAGE_STATEMENT =
    "INSERT INTO taskImage VALUES ( %1,  %2,  %3,  %4 )";

  //  -----------------------------------------------------------
  //  TaskDiskPartition Table Diff
  //  -----------------------------------------------------------
  public static final String QUERY_TASKLUNINFO_STATEMENT =
    "SELECT  * FROM RsLun WHERE (RsLun.toid = %1) ";
  /**
   * Has no placeholder. It returns all bootable LUN rows across tasks, sorted by moid.
   */
  public static final String QUERY_ALLBOOTABLELUNINFO_STATEMENT =
    "SELECT  * FROM RsBootableLun ORDER BY moid";
  /**
   * Rows come out by disk, then by partition. The first row has the lowest partition number, 0
   * included, which the STC variant below leaves out.
   */
  public static final String QUERY_TASKDISKPARTITION_STATEMENT =
    "SELECT  taskDiskPartition.diskNum, taskDiskPartition.partitionNum, " +
    "taskDiskPartition.partitionFS, taskDiskPartition.partitionSize, " +
    "taskDiskPartition.partitionSizeUnit, taskDiskPartition.partitionPWQBackupTo, " +
    "taskDiskPartition.busType, taskDiskPartition.mountPoint " +
    "FROM taskDiskPartition WHERE (taskDiskPartition.toid = %1) " +
    "ORDER BY taskDiskPartition.diskNum, taskDiskPartition.partitionNum";

  // Query for any imaging task Partition information relevant to the STC
  public static final String QUERY_STC_TASKDISKPARTITION_STATEMENT =
    "SELECT  taskDiskPartition.diskNum, taskDiskPartition.partitionNum, " +
    "taskDiskPartition.partitionFS, taskDiskPartition.partitionSize, " +
    "taskDiskPartition.partitionSizeUnit, taskDiskPartition.partitionPWQBackupTo, " +
    "taskDiskPartition.busType, taskDiskPartition.mountPoint " +
    "FROM taskDiskPartition WHERE (taskDiskPartition.toid = %1  " +
    // Partitions numbered 0 are excluded
    "AND taskDiskPartition.partitionNum > 0)" +
    "ORDER BY taskDiskPartition.diskNum, taskDiskPartition.partitionNum";

  public static final String DELETE_TASKDISKPARTITION_STATEMENT =
    "DELETE from taskDiskPartition WHERE taskDiskPartition.toid = %1";
  /**
   * Nine positional values. %2, %8 and %9 are quoted, and the rest are numeric.
   */
  public static final String INSERT_TASKDISKPARTITION_STATEMENT =
    "INSERT INTO taskDiskPartition VALUES ( %1,  \'%2\',  %3,  %4,  %5,  %6,  %7,  \'%8\',  \'%9\' )";

  // Partition type codes
  public static final int PARTITION_INT_PWQ = 0;
  /**
   * The int codes 0 to 3 correspond one-to-one, in the same order, to the PARTITION_STRING
   * constants below. For example, 2 pairs with "Fat32".
   */
  public static final int PARTITION_INT_FAT16 = 1;
  public static final int PARTITION_INT_FAT32 = 2;
  public static final int PARTITION_INT_NTFS = 3;

  // DB stores partition types as strings, not ints; these are the corresponding strings
  public static final String PARTITION_STRING_PWQ = "PWQ";
  /**
   * The case matters when these strings are compared with the stored text: "Fat16" and "Fat32" are
   * mixed case, while "PWQ" and "NTFS" are all upper case.
   */
  public static final String PARTITION_STRING_FAT16 = "Fat16";
  public static final String PARTITION_STRING_FAT32 = "Fat32";
  public static final String PARTITION_STRING_NTFS = "NTFS";

  // Partition size units
  public static final int PARTITION_INT_SIZE_MB = 1;
  /**
   * With code 2, a size value is not needed to fix the size. Code 1 reads the size in megabytes
   * and code 3 as a percentage.
   */
  public static final int PARTITION_INT_SIZE_ALL_AVAILABLE = 2;
  public static final int PARTITION_INT_SIZE_PCT = 3;

  // Value meaning no partition backup
  public static final int PARTITION_INT_BACKUP_NONE = 999;

  //  -----------------------------------------------------------
  //  Windows Common Panels Server And Client Processing info
  //  -----------------------------------------------------------
  // Package path for the Windows common panels
  public static final String WINCOMMON_PACKAGE_PATH =
    "com/ibm/rdm/template/wni";  
  //  -----------------------------------------------------------
  //  ImageDescription
  //  -----------------------------------------------------------
  public static final String QUERY_ALLRDMTASKS_STATEMENT =
    "SELECT DISTINCT  taskGeneral.Toid,  taskGeneral.TemplateId,  " +
    "taskGeneral.TaskDescription  FROM taskGeneral  ORDER BY taskGeneral.TemplateId";
  /**
   * The only difference from the statement above is the filter: tasks whose builtIn value is 3 are
   * left out.
   */
  public static final String QUERY_ALLRDMTASKS_BUILTIN_NOEDIT_STATEMENT =
    "SELECT DISTINCT  taskGeneral.Toid,  taskGeneral.TemplateId,  " +
    "taskGeneral.TaskDescription  FROM taskGeneral  WHERE taskGeneral.builtIn <> " + 
    "3  " + 
    "ORDER BY taskGeneral.TemplateId";

  /**
   * Returns all image rows with no filter. The next four statements select the same eleven
   * columns, so one row reader can serve all five.
   */
  public static final String QUERY_ALLRDMIMAGES_STATEMENT =
    "SELECT  id, externalName, internalName, description, " +
    "templateId, imageTypeId,  dateCreated, dateLastUse," +
    " executableName, executableParms, sizeInMegs FROM rdmImage " +
    "ORDER BY rdmImage.externalName";

  /**
   * Filters by template %1 and image type %2, with both values written unquoted.
   */
  public static final String QUERY_RDMIMAGES_BYTYPE_STATEMENT =
    "SELECT  id, externalName, internalName, description, " +
    "templateId, imageTypeId,  dateCreated, dateLastUse," +
    " executableName, executableParms, sizeInMegs FROM rdmImage " +
    "WHERE (templateId = %1 and imageTypeId = %2)" +
    " ORDER BY rdmImage.externalName";

  /**
   * Adds a quoted %3 that must match externalName exactly, so at most the images with that name
   * for the given template and type are returned.
   */
  public static final String QUERY_RDMIMAGE_BY_NAMEANDTYPE_STATEMENT =
    "SELECT  id, externalName, internalName, description, " +
    "templateId, imageTypeId,  dateCreated, dateLastUse," +
    " executableName, executableParms, sizeInMegs FROM rdmImage " +
    "WHERE (templateId = %1 and imageTypeId = %2 and externalName = '%3' " +
    ") ORDER BY rdmImage.externalName";

  /**
   * Returns all images of template %1 regardless of image type.
   */
  public static final String QUERY_RDMIMAGES_STATEMENT =
    "SELECT  id, externalName, internalName, description, " +
    "templateId, imageTypeId,  dateCreated, dateLastUse," +
    " executableName, executableParms, sizeInMegs FROM rdmImage " +
    "WHERE (templateId = %1)" +
    " ORDER BY rdmImage.externalName";

  /**
   * Filters on the image id, so it returns one row when the id exists and none otherwise.
   */
  public static final String QUERY_RDMIMAGES_BYID_STATEMENT =
    "SELECT  id, externalName, internalName, description, " +
    "templateId, imageTypeId,  dateCreated, dateLastUse," +
    " executableName, executableParms, sizeInMegs FROM rdmImage " +
    "WHERE (id = %1)" +
    " ORDER BY rdmImage.imageTypeId, rdmImage.externalName";

  /**
   * Returns every column of rdmImageType for template %1. The next statement returns all types,
   * sorted by template.
   */
  public static final String QUERY_RDMIMAGETYPE_STATEMENT =
    "SELECT rdmImageType.* FROM rdmImageType WHERE (templateId = %1) ";

  public static final String QUERY_ALL_RDMIMAGETYPE_STATEMENT =
    "SELECT rdmImageType.* FROM rdmImageType ORDER BY rdmImageType.templateId";


  //  -----------------------------------------------------------
  //  OSTimezone Table Diff
  //  -----------------------------------------------------------
  // Query for imaging task Timezone info
  public static final String OSTIMEZONE_CLASSPATH =
    "com.ibm.rdm.template.datacommon.OSTimezoneInfo";
  /**
   * %1 is the OS type and %2 the language. Rows come out in displaySequence order, not by index.
   */
  public static final String QUERY_OSTIMEZONE_BYOSTYPE_STATEMENT =
    "SELECT  timezoneIndex,  displayString FROM OSTimezone WHERE (osType = %1 and osLang = %2) ORDER BY displaySequence";

  /**
   * The query below has no placeholder. It reads every OSLocale row in display order, and
   * OSLocaleInfo is the class name string paired with it.
   */
  public static final String OSLOCALE_CLASSPATH =
    "com.ibm.rdm.template.datacommon.OSLocaleInfo";
  public static final String QUERY_OSLOCALE_STATEMENT =
    "SELECT  osType,  osLang,  displaySequence,  localeLangId,  localeLangGroup,  displayString,  keyboardCombo FROM OSLocale ORDER BY displaySequence";

  //  -----------------------------------------------------------
  //  Template Table Diff
  //  -----------------------------------------------------------
  public static final String INSERT_INTO_TEMPLATE =
    "INSERT INTO Template Values (  %1,    \'%2\',  %3,    \'%4\',  \'%5\',  \'%6\',  \'%7\'," + 
    "  %8,    \'%9\',  \'%10%\',  \'%11%\',  \'%12%\', " + 
    "  %13%,   \'%14%\',  \'%15%\',  \'%16%\',  \'%17%\',  \'%18%\'  )";
    
  //  -----------------------------------------------------------
  //  STC Column Table Diff
  //  -----------------------------------------------------------
  public static final String QUERY_COUNT_STCCOLUMN_STATEMENT =
    "SELECT COUNT (parmId) FROM StcColumn WHERE parmId = %1 AND TemplateId = %2";

//-- TASKNIC TABLE ---
// Stores information about client NICs

  public static final String CREATE_TASKNIC_STATEMENT = " CREATE TABLE TaskNic (" + 
  "  Toid INTEGER NOT NULL, " + 
  "  NicNum VARCHAR(5) NOT NULL, " + 
  "  DHCP INTEGER NOT NULL, " + 
  "  DNS INTEGER, " + 
  "  WINS INTEGER, " + 
  "  IpStart VARCHAR(15), " + 
  "  IpEnd VARCHAR(15), " + 
  "  SubnetMask VARCHAR(15), " + 
  "  DefaultGateway VARCHAR(15), " + 
  "  DNSDomainName VARCHAR(255), " + 
  "  DNSPreferredIP VARCHAR(15), " + 
  "  DNSAlternateIP VARCHAR(15), " + 
  "  WINSPrimaryIP VARCHAR(15), " + 
  "  WINSSecondaryIP VARCHAR(15) " + 
  ")";

  /**
   * Returns only the packageName of the template whose ID is %1.
   */
  public static final String QUERY_TEMPLATE_UTIL_BY_TEMPLATE_ID_STATEMENT =
    " SELECT    Template.packageName " + 
    " FROM Template " + 
    " WHERE (TemplateId = %1)";
 
  /**
   * Has no WHERE clause, so every template row is returned with ID, package and name, in no fixed
   * order.
   */
  public static final String QUERY_ALL_TEMPLATE_UTIL_STATEMENT =
    " SELECT    Template.TemplateId," + 
    "    Template.packageName," + 
    "    Template.TemplateName " + 
    " FROM Template ";
 
  /**
   * Keeps only templates whose ID appears at least once in RdmImageType.
   */
  public static final String QUERY_TEMPLATE_UTIL_WITH_IMAGES_STATEMENT =
    " SELECT    Template.TemplateId," + 
    "    Template.packageName," + 
    "    Template.TemplateName " + 
    " FROM Template " + 
    " WHERE TemplateId in (SELECT distinct templateId FROM RdmImageType)";

  /**
   * Counts client data rows in the user parameter range whose value equals the quoted %1. A count
   * of 0 means the string appears in no client user parameter value. The next statement runs the
   * same check against task values in taskParameter.
   */
  public static final String QUERY_COUNT_IMAGE_REFERENCED_IN_CLIENT_USERPARAM_STATEMENT =
    "SELECT COUNT(parmValue) FROM StcClientTaskData " +
    "WHERE parmId >= " + 
    "1000000" +
    " AND parmId < " + 
    "2000000" +
    " AND parmValue = '%1'";

  /**
   * Rows outside 1000000 to 1999999 are not counted, even when their value matches %1.
   */
  public static final String QUERY_COUNT_IMAGE_REFERENCED_IN_TASK_USERPARAM_STATEMENT =
    "SELECT COUNT(taskValue) FROM taskParameter " +
    "WHERE parmId >= " + 
    "1000000" + 
    " AND parmId < " + 
    "2000000" +
    " AND taskValue = '%1'";
}
