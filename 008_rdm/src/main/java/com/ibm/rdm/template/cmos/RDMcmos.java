package com.ibm.rdm.template.cmos;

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
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Template installation class
 */
public class RDMcmos
    extends TemplateInstall implements CmosTemplateConstants, TaskCommonConstants, StcConstants {

  RDMResourceBundle nlsBundle;
  long lTemplateToid;
  String sComma;
  String sCommaSQ;
  String sSQComma;
  String sSQCommaSQ;
  String sEndParen;
  String sBlankField;
  String sSQ;
  String sNull;

  private final void initFields() {
    // The bundle is cast to RDMResourceBundle, so the CmosNLS bundle must be of that type or the
    // constructor throws ClassCastException.
    nlsBundle = (RDMResourceBundle) (Object) ResourceBundle.getBundle("com.ibm.rdm.template.cmos.nls.CmosNLS");
    // These fragments build SQL literals by concatenation; sCommaSQ and sSQCommaSQ open and close
    // quoted values, so a value containing a single quote would break the statement.
    sComma = ", ";
    sCommaSQ = ", '";
    sSQComma = "', ";
    sSQCommaSQ = "', '";
    sEndParen = ")";
    sBlankField = "' '";
    sSQ = "'";
    sNull = "NULL";
  }

  public boolean doUpgradeInstall() {
    RdmDebug.entry("RDMcmos.doUpgradeInstall()");

    // The 4.1.1 step runs before the 4.2.0 step so the password parameters exist before the later
    // command list replacement; the first failing step stops the whole upgrade.
    if (!doUpgrade411()) {
      RdmDebug.exit("RDMcmos.doUpgrade411(fail)");
      return false;
    }

    if (!doUpgrade420()) {
      RdmDebug.exit("RDMcmos.doUpgrade420(fail)");
      return false;
    }

    RdmDebug.exit("RDMcmos.doUpgradeInstall(ok)");
    return true;

  }

  /**
   * Preforms (or does not) recovery type actions for upgrade
   */
  public boolean doRecoverUpgradeInstall() {
    RdmDebug.entry("RDMcmos.doRecoverUpgradeInstall()");

    // Do Nothing
    RdmDebug.exit("RDMcmos.doRecoverUpgradeInstall()");
    return true;

  }

  /**
   * Preforms recovery type actions for failed Fresh Install
   */
  public boolean doRecoverFreshInstall() {
    RdmDebug.entry("RDMcmos.doRecoverFreshInstall()");

    // Removes the rows a partial fresh install may have left for template 2 so the install can be
    // retried.
    TemplateDelete templateDelete = new TemplateDelete();
    // remove the template's data
    templateDelete.deleteTemplate("CMOS Update",
                                  2,
                                  "Cmos");

    RdmDebug.exit("RDMcmos.doRecoverFreshInstall()");
    return true;

  }

  /**
   * Upgrade for versions up to 4.2.0: sets the builtIn flag of the CMOS Update task and replaces
   * the command list of every CMOS task.
   */
  private final boolean doUpgrade420() {
    RdmDebug.entry("RDMcmos.doUpgrade420()");

    try {
      // Databases already newer than 4.2.0 skip this step and count as success; a failure while
      // comparing versions aborts the upgrade.
      if (rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.
          rdmVersion420)) {
        RdmDebug.exit("RDMcmos.doUpgrade420(no upgrade needed");
        return true;
      }
    }

    catch (Exception e) {
      RdmDebug.error("RDMcmos.doUpgrade420 - exception with versions",
                     e);
      return false;
    }

    // create vector to store data for batch installs (these methods are in TemplateInstall class)
    createVectorForBatchInstall();

    // set the builtIn flag of the CMOS Update task
    String parentTaskId = "ibm|rdm|CMOS Update";
    // A toid of 0 means the CMOS Update built-in task row was not found, so the flag update cannot
    // target anything and the upgrade fails.
    long builtInTemplateToid = RdmTaskUtil.findBuiltInToid(parentTaskId);
    if (builtInTemplateToid == 0) {
      RdmDebug.debug("RDMcmos.doUpgrade420(builtInTemplateToid 0)" + parentTaskId);
      RdmDebug.exit("RDMcmos.doUpgrade420(failed)");
      return false;
    }
    // The builtIn update is queued on its own and executed before the command lists are replaced,
    // so a failed batch leaves the command lists untouched.
    addVectorForBatchInstall("UPDATE taskGeneral SET builtIn = 1 WHERE toid = " + builtInTemplateToid);

    // execute Vector for given template
    if (!executeVectorForBatchInstall()) {
      RdmDebug.debug("RDMcmos.executeVectorForBatchInstall() failed ");
      RdmDebug.exit("RDMcmos.doUpgrade420(failed)");
      return false;
    }

    // Every task row of template 2 gets the current command list, in toid order; an empty result
    // replaces nothing and still succeeds.
    ArrayList toids = runDbQuery(
        "SELECT toid FROM taskGeneral WHERE templateId = 2 ORDER BY toid",
            "com.ibm.rdm.base.DbColumnReturnSingleLong");
    for (int i = 0; i < toids.size(); i++) {
      DbColumnReturnSingleLong dbQueue = (DbColumnReturnSingleLong) toids.get(i);
      replaceExistingCommandList("com/ibm/rdm/template/cmos/CommandList",
                                 dbQueue.getValue());
    }

    RdmDebug.exit("RDMcmos.doUpgrade420(OK)");
    return true;

  }

  private final boolean doUpgrade411() {
    RdmDebug.entry("RDMcmos.doUpgrade411()");

    try {
      // Databases newer than 4.1.1 already hold the password parameters, so nothing is queued and
      // the step succeeds.
      if (rdmVersionTemplateInstall.versionNewerThan411()) {
        return true;
      }
    }

    catch (Exception e) {
      RdmDebug.error("RDMcmos - doUpgrade411 - exception ", e);
      return false;
    }

    // create vector to store data for batch installs (these methods are in TemplateInstall class)
    createVectorForBatchInstall();

    // Create the vector for the modifying the TemplateParameter table
    this.prepare411Data();

    // execute Vector for given template
    if (!executeVectorForBatchInstall()) {
      RdmDebug.exit("RDMcmos.doUpgrade411(fail) in executeVectorForBatchInstall() failed ");
      return false;
    }

    long templateToid = 0;

    // Only the first Template row for template 2 is used; if none exists the parameters are still
    // added but no command list is replaced.
    ArrayList batchCmlToid = runDbQuery("SELECT templateToid FROM Template WHERE TemplateId = 2",
                                        "com.ibm.rdm.base.DbColumnReturnSingleLong");
    if (batchCmlToid.size() > 0) {
      templateToid = ( (DbColumnReturnSingleLong) batchCmlToid.get(0)).getValue();
      replaceExistingCommandList("com/ibm/rdm/template/cmos/CommandList",
                                 templateToid);
    }

    RdmDebug.exit("RDMcmos.doUpgrade411(OK)");
    return true;

  }

  /**
   * Adds the password parameters (UsePassword, SCDP, Password) and the STC rows for the password
   * control.
   */
  private final void prepare411Data() {
    /*
     ***********************************************
     ***** Template Parameters *****
     ***********************************************
     */

    // Password flag
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
                               2,
                               1002,
                               "UsePassword",
                               String.valueOf(0),
                               "The flag to tell the batch command whether a password is needed ",
                               2,
                               -1, -1, 1,
                               1, 1));

    // Converted password
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
                               2,
                               1004,
                               "SCDP",
                               "",
                               "The converted password used during runtime",
                               3,
                               -1, -1,
                               0,
                               1, 0));

    // Parameter 1003 is the one the STC rows below refer to, so its id has to match the StcColumn
    // and StcControlAttributeByParm inserts.
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
                               2,
                               1003,
                               "Password",
                               "",
                               "The password used in gui",
                               3,
                               7,
                               1, 0,
                               1, 0));

    // Builds INSERT INTO StcColumn VALUES (2, 1003, 5, 1, NULL, NULL) from the separator fields.
    addVectorForBatchInstall("INSERT INTO StcColumn VALUES (2"
                             + sComma + 1003
                             + sComma + "5"
                             + sComma + "1"
                             + sComma + sNull + sComma
                             + sNull + sEndParen);

    // MaxLength of the Password
    addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (2"
                             + sComma + 1003 + sCommaSQ
                             + "MaxLength" + sSQCommaSQ
                             + "64" + sSQ + sEndParen);

    // Valid Input
    addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (2"
                             + sComma + 1003 + sCommaSQ
                             + "Valid" + sSQCommaSQ
                             + "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ; " +
                             sSQ + sEndParen);

    // IgnoreCase
    addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (2"
                             + sComma + 1003 + sCommaSQ
                             + "IgnoreCase" + sSQCommaSQ
                             + "true" + sSQ + sEndParen);

  } // end prepare411Data()

  /**
   * Performs a fresh install
   *
   * @return true if installed
   */
  public boolean doFreshInstall() {
    RdmDebug.entry("RDMcmos.doFreshInstall()");
    Properties taskProperties = new Properties();

    long ltaskObjectId = 0;
    int subtaskNumber = 0;

    // create vector to store data for batch installs (these methods are in TemplateInstall class)
    createVectorForBatchInstall();

    // set properties for installing template Task object (these methods are in TemplateInstall class)
    setTaskPropDefaults(taskProperties, "ibm|rdm", "CMOS Update", true,
                        "com.ibm.rdm.template.cmos.nls.CmosNLS", "com.ibm.rdm.template.cmos.CmosTemplateManager",
                        "/com/ibm/rdm/template/cmos/CmosHelp");
    addTaskPropSubtask(taskProperties, "NewTask", subtaskNumber++, "TmpltCreateTask,51",
                       "TaskIcon",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    addTaskPropSubtask(taskProperties, "TemplateProperties", subtaskNumber++, "TmpltProperties,52",
                       "TaskIcon",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // install the template Task in the database (this method is in TemplateInstall class)
    if (createTask(taskProperties) == false) {
      RdmDebug.exit("RDMcmos.doFreshInstall()");
      return false;
    }
    else {
      // lTaskObjectID is set by createTask and becomes the template toid used for the Template,
      // TaskGeneral rows and the instance directory.
      ltaskObjectId = lTaskObjectID;
    }

    lTemplateToid = ltaskObjectId;

    // install Template into data base
    if (createCmosDbRows() == false) {
      RdmDebug.exit("RDMcmos.doFreshInstall()");
      return false;
    }

    // install stc parameter into the database
    if (createStcDbRows() == false) {
      RdmDebug.exit("RDMcmos.doFreshInstall()");
      return false;
    }

    // Create the vector for the table TemplateParameter
    this.prepare411Data();

    // create templates directory location and save files there
    String templateRoot = getTemplateRoot();

    // Files live under <templateRoot>/2/<templateToid>/CommandList; mkdir results are ignored, so
    // an existing directory does not stop the install.
    StringBuffer dir = new StringBuffer().append(templateRoot).append(File.separator).append(String.
        valueOf(2));
    new File(dir.toString()).mkdir();

    StringBuffer installInstance = new StringBuffer().append(dir).append(File.separator);
    new File(installInstance.append(lTemplateToid).toString()).mkdir();
    installInstance.append(File.separator).append("CommandList");
    installCommandList("com/ibm/rdm/template/cmos/CommandList", installInstance.toString());

    //Run the queries to create the Task and Template
    if (!executeVectorForBatchInstall()) {
      RdmDebug.debug("RDMcmos.executeVectorForBatchInstall() failed ");
      RdmDebug.exit("RDMcmos.doFreshInstall()");
      return false;
    }

    RdmDebug.exit("RDMcmos.doFreshInstall()");

    return true;
  }

  /**
   * Queues the rows for the Template, RdmImageType, TaskGeneral and TemplateParameter tables.
   *
   * @return boolean
   */
  private final boolean createCmosDbRows() {

    /***************************************************************************
     *** Update the following tables for TemplateImage - Start
     ***************************************************************************/

    addTableLastKeyUsed("CmosImage",
                        1,
                        RdmUtil.substituteSubstring(
                            "SELECT MAX (Id) FROM %1",
                            "%1",
                            "CmosImage"));

    // next key for the template's user parameter ids
    addTableLastKeyUsed("CmosUserParamNextId",
                        1000000,
                        RdmUtil.substituteSubstring(
                            "SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 1000000 and parmId < 2000000",
                            "%1",
                            String.valueOf(2)));

    // add template to Template table
    addVectorForBatchInstall(buildTemplateInstallString(
        2,
        nlsBundle.getMessage("TemplateTitle"),
        1000,
        "com.ibm.rdm.tim.TemplateImageBase",
        "com.ibm.rdm.template.cmos.InputModuleCmosPanel",
        "CmosImage",
        "com.ibm.rdm.template.cmos.CmosTemplateImage",
        lTemplateToid,
        "com.ibm.rdm.template.base.TemplateTaskDriver",
        "com.ibm.rdm.template.cmos.CmosValidation",
        "com.ibm.rdm.template.cmos.CmosQualification",
        "",
        0,
        "com.ibm.rdm.template.cmos.CmosTaskUpdate",
        "com.ibm.rdm.template.cmos.CmosStcHelper",
        "cmos"));

    // add entry into RdmImageType table
    addVectorForBatchInstall("INSERT INTO RdmImageType VALUES (2"
                             + sComma + 1 + sCommaSQ
                             + "cmos" + sSQCommaSQ
                             + "CMOS update" + sSQCommaSQ
                             + "CMOS_NLSKey_ImageType_Setup" + sSQComma
                             + 0 + sComma + 0 + sEndParen);

    // Add this template to TaskGeneral table
    addVectorForBatchInstall(buildTaskGeneralRow(
        lTemplateToid,
        2,
        nlsBundle.getMessage("CMOS_TemplateProperty_taTaskDesc"),
        0,
        0,
        0,
        0,
        2,
        1));

    // add cetain parameters for TemplateParameter table
    createTemplateParameterRows();

    /***************************************************************************
     *** Update the following tables for TemplateImage - End
     ***************************************************************************/

    return true;
  }

  /**
   * Queues the rows for the TemplateParameter table.
   */
  private final void createTemplateParameterRows() {
    RdmDebug.entry("createTemplateParameterRows() in RDMcmos ");
    /*
     ***********************************************
     ***** Template Parameters *****
     ***********************************************
     */

    // Image Name
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        2,
        1001,
        "CmosImage",
        "",
        "The selected Cmos image internal name as defined in the TIM rdmImage table",
        3,
        6,

        1, 1, 1, 0));

    // System Name from Director
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        2,
        2000001,
        "SystemName",
        "",
        "The name of the systems from Director",
        3,
        1,

        1, 1, 1, 0));

    // IgnoreFailure defaults to "0", so a failed qualification is not ignored unless this is set.
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        2,
        2000003,
        "IgnoreFailure",
        "0",
        "System level flag to ignore qualification failure",
        1,
        -1, -1, 0,
        1, 0));

    // BIOS
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        2,
        2001002,
        "CurrentBiosLevel",
        "",
        "The name of the current Bios image used by STC",
        3,
        5,

        1, 1, 1, 0));

    // Executable Binary
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        2,
        2001003,
        "CmosExecutable",
        "",
        "The cmos executable for the selected cmos image",
        3,
        4,

        1, 1, 1, 0));

    // Executable Parameters
    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        2,
        2001004,
        "CmosExeParm",
        "",
        "The argument for cmos executable",
        3,
        3,

        1, 1, 1, 0));

    addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
        2,
        2001005,
        "BiosImage",
        "",
        "The depending bios image for the selected cmos",
        3,
        2,

        1, 1, 1, 0));

    RdmDebug.entryExit("createTemplateParameterRows() in RDMcmos ");
  }

  /**
   * Queues the rows for the StcColumn and StcTabByTemplate tables.
   *
   * @return boolean
   */
  private final boolean createStcDbRows() {

    // Begins the queued rows that lay out the STC columns and tabs for template 2.
    TWGRas.debug(4294967296L, "*********** Begin addVectorForBatchInstall() in CMOS ");

    // add system name to this template
    addVectorForBatchInstall(
        "INSERT INTO StcColumn VALUES (2, 2000001, 1, 1, NULL, NULL)");

    addVectorForBatchInstall(
        "INSERT INTO StcColumn VALUES (2, 2001002, 1, 1, NULL, NULL)");

    // Image Name, related to the current bios level column
    addVectorForBatchInstall("INSERT INTO StcColumn VALUES (2, 1001, 2, 1, 2, 2001002)");

    // Create the GENERAL tab
    addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (2, 1, 'GENERAL', 1)");

    // create USER PARMS tab in order to populate the tmpCtrlTable
    addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (2, 99, 'USER_PARAMETERS', 99)");

    return true;
  } // end createStcDbRows()

  /**
   * Constructor for the RDMcmos object
   */
  public RDMcmos(String installRoot, String name) {
    super(installRoot, name);

    initFields();
  }

  public boolean initInstall() {

    sTemplateName = "CMOS Update";
    lTemplateId = 2;

    // Template name and id must be set before install() runs, since the base install uses them.
    return install();

  }
}
