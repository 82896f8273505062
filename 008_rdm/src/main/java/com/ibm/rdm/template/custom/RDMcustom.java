package com.ibm.rdm.template.custom;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskUtil;
import com.ibm.rdm.template.base.TemplateDelete;
import com.ibm.rdm.template.base.TemplateInstall;
import com.ibm.rdm.template.stc.StcConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class defines the generic template table entries for the customer for the Rapid Deployment Template.
 * This class causes uniquely defined raw db entries to be placed in the RapidDeploy db
 * that define the basic resources required by ALL customized installations
 * which use the RapidDeploy Template.
 */
public class RDMcustom extends TemplateInstall
       implements RDMConstants, TaskCommonConstants,
                CustomTemplateConst, StcConstants {
  /**
   * Field initialisers run before the constructor body, so these stay null until initFields() is
   * called from the constructor after super returns.
   */
  RDMResourceBundle nlsBundle;
  String sComma;
  String sCommaSQ;
  String sSQComma;
  String sSQCommaSQ;
  String sEndParen;
  String sBlankField;
  String sSQ;
  String sNull;

  public boolean initInstall() {
    sTemplateName = "Custom";
    // Template id 3 is the key shared by every row this class writes; the same literal is repeated
    // in the SQL and in TemplateUtil, so they must change together.
    lTemplateId = 3;

    return install();
  }

  /**
   * Upgrades for the custom template.
   *
   * @return true - if successful otherwise false.
   */
  public boolean doUpgradeInstall() {
    RdmDebug.entry("RDMcustom.doUpgradeInstall()");

    // Steps run oldest first; each checks the installed version itself and returns true when
    // already past its level, so rerunning an upgrade is harmless.
    if (doUpgrade411() == false) {
      RdmDebug.exit("RDMcustom.doUpgradeInstall(failed)");
      return false;
    }
    if (doUpgrade420() == false) {
      RdmDebug.exit("RDMcustom.doUpgradeInstall(failed)");
      return false;
    }

    RdmDebug.exit("RDMcustom.doUpgradeInstall()");
    return true;
  }


  /**
   * 420 changes for the custom template.
   *
   * @return true - if successful otherwise false.
   */
  public boolean doUpgrade420(){
    RdmDebug.entry("RDMcustom.doUpgrade420()");
    RdmDebug.debug("rdmVersionVersionCurrentlyInstalled is " + rdmVersionCurrentlyInstalled.toString());
    RdmDebug.debug("rdmVersion420 is " + RDMConstants.rdmVersion420.toString());

    String sCommand;

    try{
      // Unlike doUpgrade411, this compares the installed product version, not the template install
      // version.
      if (this.rdmVersionCurrentlyInstalled.versionNewerThanPassedIn(RDMConstants.rdmVersion420)) {
        // we are newer - nothing to do
        return true;
      }
    }
    catch (Exception e) {
      RdmDebug.error("RDMcustom.doUpgrade420 - exception with versions", e);
     return false;
    }

    // Nothing queued here reaches the database until executeVectorForBatchInstall runs, so an
    // early return below leaves the database untouched.
    createVectorForBatchInstall();
    // custom template in image type
    sCommand = "INSERT INTO RdmImageType VALUES (3" + sComma +
               "0" + sCommaSQ + "Custom" + sSQCommaSQ +
               "Custom Image" + sSQCommaSQ +
               "Custom_NLSKey_ImageType" + sSQComma + "0" +
               sComma + "0" + sEndParen;
    addVectorForBatchInstall(sCommand);

    // set the database class name for the custom template
    sCommand = "Update Template SET databaseClassName = 'com.ibm.rdm.template.custom.CustomTemplateImage' WHERE templateId = 3";
    addVectorForBatchInstall(sCommand);

    String sParentTaskID = "ibm|rdm|Custom";
    // A result of 0 means no built-in task was found; the queued insert and update are then
    // dropped and the upgrade fails.
    long builtInTemplateToid = RdmTaskUtil.findBuiltInToid(sParentTaskID);
    if (builtInTemplateToid == 0) {
      RdmDebug.debug("RDMcustom.doUpgrade420(builtInTemplateToid 0)"+
            sParentTaskID);
      RdmDebug.exit("RDMcustom.doUpgrade420(failed)");
      return false;
    }

    sCommand = "UPDATE taskGeneral SET builtIn = 1 WHERE toid = " + builtInTemplateToid;
    addVectorForBatchInstall(sCommand);
    if (executeVectorForBatchInstall() == false) {
      RdmDebug.error("RDMcustom.doUpgrade420().executeVectorForBatchInstall() failed ");
      return false;
    }

    RdmDebug.exit("RDMcustom.doUpgrade420()");
    return true;
  }

  /**
   * Recover an upgrade install; nothing to do for this template.
   *
   * @return true - the task was successful. false if it was totally failed.
   */
  public boolean doRecoverUpgradeInstall() {
    RdmDebug.entry("RDMcustom.doRecoverUpgradeInstall()");

    RdmDebug.exit("RDMcustom.doRecoverUpgradeInstall()");
    return true;
  }

  /**
   * Recover no matter how messed up we are.
   */
  public boolean doRecoverFreshInstall() {
    RdmDebug.entry("RDMcustom.doRecoverFreshInstall()");
    TemplateDelete deleter = new TemplateDelete();
    // Deletes by template id and name, so it clears the rows of a partial fresh install regardless
    // of how far doFreshInstall got.
    deleter.deleteTemplate("Custom", 3, "Custom");
    RdmDebug.exit("RDMcustom.doRecoverFreshInstall()");
    return true;
  }

  /**
   * Upgrades for custom to bring it to 411 level.
   *
   * @return true - if successful otherwise false.
   */
  private final boolean doUpgrade411() {
    RdmDebug.entry("RDMcustom.doUpgrade411()");
    try{
      if(this.rdmVersionTemplateInstall.versionNewerThan411()){
        // we are newer - nothing to do
        return true;
      }
    }
    catch ( Exception e){
      RdmDebug.error("RDMcustom.doUpgrade411 - exception with versions",e);
     return false;
    }

    long tmpltToid = 0;
    ArrayList tmpltToidList =
    runDbQuery("SELECT templateToid FROM Template " +
               "WHERE TemplateId = 3",
               "com.ibm.rdm.base.DbColumnReturnSingleLong");
    // With no Template row for id 3 there is nothing to upgrade, and the step still reports
    // success.
    if (tmpltToidList.size() > 0) {
      tmpltToid = ((DbColumnReturnSingleLong)tmpltToidList.get(0)).getValue();
      // replace the old command list with the new command list
      replaceExistingCommandList("com/ibm/rdm/template/custom/CommandList", tmpltToid);
    }
    RdmDebug.exit("RDMcustom.doUpgrade411()");
    return true;
  }

  /**
   * Create the required rows for RapidDeploy Template entries for the custom template
   * in a freshly create RapidDeploy db.
   *
   * @return true - the task was successful. false if it was totally failed.
   */
  public boolean doFreshInstall() {
    RdmDebug.entry("RDMcustom.doFreshInstall()");
    String sComm;
    String sCmdList;

    /*************************************
     * Batch these updates
     *************************************/
    createVectorForBatchInstall();

    // Must run before the Template and TaskGeneral rows are built, since those use lTaskObjectID.
    if (createTaskInDirector() == false) {
      RdmDebug.exit("RDMcustom.doFreshInstall()");
      return false;
    }

    // Custom user parameter ids are counted from 1000000 and kept below 2000000, which keeps them
    // apart from the fixed ids 2000001 and 2000003 created below. The query seeds the counter from
    // the highest id already used in that range for template 3.
    addTableLastKeyUsed("CustomUserParamNextId",
                        1000000,
                        RdmUtil.substituteSubstring(
                            "SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 1000000 and parmId < 2000000",
                            "%1",
                            String.valueOf(3)));

    // Create the Template Row
    sComm = buildTemplateInstallString(
        3, "Custom", 1000,
        "com.ibm.rdm.tim.TemplateImageBase",
        "com.ibm.rdm.template.custom.InputModuleCustomPanel", "",
        "com.ibm.rdm.template.custom.CustomTemplateImage",
        lTaskObjectID,
        "com.ibm.rdm.template.base.TemplateTaskDriver",
        "com.ibm.rdm.template.custom.CustomValidation",
        "com.ibm.rdm.template.custom.CustomQualification", "",
        0,
        "com.ibm.rdm.template.custom.CustomTaskUpdate",
        "com.ibm.rdm.template.custom.CustomStcHelper", "custom");
    addVectorForBatchInstall(sComm);

    // General row is filled with the task row which resides w/i the template
    // being installed - indeed this is the customizing template instance
    sComm = buildTaskGeneralRow(
        lTaskObjectID, 3,
        nlsBundle.getMessage("TemplateProperty_taTaskDesc"), 0, 1, 0, 0, 1, 1);
    addVectorForBatchInstall(sComm);

    // Now insert the required rows into the RDMimageType table
    // with the version control initialized to 0
    sComm = "INSERT INTO RdmImageType VALUES (3" + sComma +
            "0" + sCommaSQ + "Custom" + sSQCommaSQ +
            "Custom Image" + sSQCommaSQ +
            "Custom_NLSKey_ImageType" + sSQComma + "0" +
            sComma + "0" + sEndParen;
    addVectorForBatchInstall(sComm);

    // create the template parameter rows for the template
    createTemplateParameterRows();
    // create the command list file
    String sCommandListPathAndName = getTemplateRoot();
    // The directory layout is <template root>/3/<task object id>/CommandList; mkdir return values
    // are ignored, so an existing directory is reused.
    File templateDir = new File(sCommandListPathAndName,
                                Long.toString(3));
    RdmDebug.debug("RDMCustom about to create File " + sCommandListPathAndName +
                   ' ' + Long.toString(3));
    templateDir.mkdir();
    // the command for the custom template resides in its template directory
    sCommandListPathAndName += File.separator +
                               Long.toString(3);

    File taskCommandDir = new File(sCommandListPathAndName,
                                   Long.toString(lTaskObjectID));
    RdmDebug.debug("RDMCustom about to create File " + sCommandListPathAndName +
                   ' ' + Long.toString(lTaskObjectID));
    taskCommandDir.mkdir();
    sCmdList = "com/ibm/rdm/template/custom/CommandList";
    // Only the last path segment is kept, so the copied file is named CommandList.
    sCommandListPathAndName = taskCommandDir.getPath() +
                              File.separator + sCmdList.substring(
        sCmdList.lastIndexOf("/") + 1);
    // The command list file is written straight away, before the batch runs, so a later batch
    // failure can leave the file without its database rows.
    installCommandList(sCmdList, sCommandListPathAndName);

    // create the STC db rows
    if (createStcDbRows() == false) {
      RdmDebug.exit("RDMcustom.doFreshInstall()");
      return false;
    }

    // All queued rows are committed in this one call, after the file system work and the STC rows
    // are queued.
    if (executeVectorForBatchInstall() == false) {
      RdmDebug.debug("RDMcustom.executeVectorForBatchInstall() failed ");
      RdmDebug.exit("RDMcustom.doFreshInstall()");
      return false;
    }

    RdmDebug.exit("RDMcustom.doFreshInstall()");
    return true;
  }

  /**
   * Build the initial buttons and subtasks for the director for the custom template
   */
  boolean  createTaskInDirector() {
    Properties props = new Properties();
    // The post-increment gives the subtasks indexes 0 and 1 in the order they are added.
    int isubTask = 0; // number of sub tasks for this task

    // Now build the table/property resource entries for the panel
    setTaskPropDefaults(props, "ibm|rdm", "Custom", true,
                        "com.ibm.rdm.template.custom.nls.CustomNLS",
                        "com.ibm.rdm.template.custom.CustomTemplateMgr",
                        "/com/ibm/rdm/template/custom/CustomHelp"   );

    // now build the local subtasks (Buttons) for this task and put them in the props list
    addTaskPropSubtask(props, "NewTask",
                       isubTask++, "TmpltCreateTask,50", "TaskIcon",
                       "interactive:true | server:false | client:ignore | targeted:none",
                       "");
    addTaskPropSubtask(props, "TemplateProperties",
                       isubTask++, "TmpltProperties,52", "TaskIcon",
                       "interactive:true | server:false | client:ignore | targeted:none",
                       "");
    if (createTask(props) == false) {
      RdmDebug.debug("RDMCustom - createTask failed");
      return false;
    }
    return true;
  }

  /**
   * Creates the STC db entries for the custom (Rapid Deploy) Template.
   */
  private final boolean createStcDbRows() {
    String sComm = null;
    // StcColumn

    sComm = "INSERT INTO StcColumn VALUES (3" + sComma +
        "2000001" + sComma + "1" + sComma + "1" + sComma
        + sNull + sComma + sNull + sEndParen;
    addVectorForBatchInstall(sComm);

    //StcTabByTemplate table entries

    //General table entries
    sComm = "INSERT INTO StcTabByTemplate VALUES (3"
             + sComma
             + "1" + sCommaSQ
             + "GENERAL" + sSQComma
             + "1"
             + sEndParen;
    addVectorForBatchInstall(sComm);

    // create user param tab entries
    sComm = "INSERT INTO StcTabByTemplate VALUES (3"
             + sComma
             + "99" + sCommaSQ
             + "USER_PARAMETERS" + sSQComma
             + "99"
             + sEndParen;
    addVectorForBatchInstall(sComm);

    return true;
  }

  /**
   * Create the rows for the parameters of the template.
   */
  final private void createTemplateParameterRows() {
    RdmDebug.entry("createTemplateParameterRows() in RDMcustom ");

    // These fixed ids sit at or above 2000000, outside the range the CustomUserParamNextId counter
    // hands out.
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        3, 2000001, "SystemName",
        "", "The name of the systems used by STC",
        3, 1, 1, 1, 1, 0
        ));

    // system/template level param values for all installations
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        3, 2000003,
        "IgnoreFailure", "0",
        "System level flag to ignore qualification failure",
        1, -1, -1, 0, 1, 0
        ));
    // Default param value - interpreted at run time after parameters defined
    // for the instance to resolve defaults
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        3, 1100,
        "default", "default",
        "default parameter",
        3, 9999, 1, 1, 0, 1
        ));

    RdmDebug.entryExit("createTemplateParameterRows() in RDMcustom");
    return;
  }
  /**
   * Initialize the fields for the customization template install.
   */
  final private void initFields() {
    // The bundle is looked up by base name, and the cast throws ClassCastException if it does not
    // resolve to an RDMResourceBundle.
    nlsBundle = (RDMResourceBundle) (Object) ResourceBundle.getBundle("com.ibm.rdm.template.custom.nls.CustomNLS");
    // These fragments build SQL VALUES lists, where SQ is a single quote opening or closing a
    // string literal; "3, 'Custom', 'x')" comes from "3" + sCommaSQ + "Custom" + sSQCommaSQ + "x"
    // + sSQ + sEndParen.
    sComma = ", ";
    sCommaSQ = ", '";
    sSQComma = "', ";
    sSQCommaSQ = "', '";
    sEndParen = ")";
    sBlankField = "' '";
    sSQ = "'";
    sNull = "NULL";
  }

  /*****************************************************************
   *             Constructor                                        *
   ******************************************************************/
  public RDMcustom(String pathToRdmJar, String pathToRdmData) {
    super(pathToRdmJar, pathToRdmData);
    // Must run after super so that every install step sees the separators and bundle set.
    initFields();
  }
}
