/*
 * Installs, upgrades and recovers the Tools template by defining the task "ibm|rdm|Tools", whose
 * subtasks put entries on the main menu, and by adding the system parameters those tools use.
 * initInstall sets the inherited template name and id, then defers to the inherited install(). A
 * fresh install builds the whole task description in a Properties object and saves it with
 * createTask. An upgrade runs the 4.2 step and then the 4.2 patch 3 step; each step does nothing
 * when the installed version is newer than its threshold. Both upgrade steps rebuild the menu
 * through redoRDMToolsMenu, which works on the stored task rather than on a Properties
 * description.
 */
package com.ibm.rdm.template.tools;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.TemplateInstall;
import com.tivoli.twg.engine.TWGDefaultTask;
import com.tivoli.twg.engine.TWGPersistentObjectSaveException;
import com.tivoli.twg.engine.TWGTaskCreationException;

import java.util.Properties;

/*=============================================================
* FILENAME : RDMtools.java
*
*
* DESCRIPTION: Install/Uninstall functions for the Tools template
*
*==============================================================
*/
public class RDMtools extends TemplateInstall implements RDMConstants, ToolsTemplateConst
{

  /**
   * initialize the installation with the template name and ID
   */
  public boolean initInstall()
  {
    sTemplateName = TEMPLATE_NAME;
    // The id starts at zero here; only the name comes from the shared constants.
    lTemplateId = 0L;
    return install();
  }

  /**
   * This bit handles the version upgrades
   */
  public boolean doUpgradeInstall()
  {
    RdmDebug.entry("RDMtools.doUpgradeInstall()");
    // The order matters: a failed 4.2 step returns before the patch 3 step is tried, and either
    // failure makes the whole upgrade report false.
    if (!doUpgrade420()) {
      RdmDebug.exit("RDMtools.doUpgradeInstall(failed)");
      return false;
    }
    if (!doUpgrade420patch3()) {
      RdmDebug.exit("RDMtools.doUpgradeInstall(420P2-failed)");
      return false;
    }
    RdmDebug.exit("RDMtools.doUpgradeInstall()");
    return true;


  }

  /**
   * Returns true with no changes when the installed version is newer than 4.2 patch 3. Otherwise
   * it adds the wake parameters and rebuilds the menu. It returns false only when the version
   * check throws, and it returns true whatever redoRDMToolsMenu returns.
   */
  public boolean doUpgrade420patch3()
  {
    /**
     * If the installed version of the rdm product is newer than version 4.2 patch 3 there is
     * nothing to do so return.
     */
    try
    {
      if (rdmVersionCurrentlyInstalled.versionNewerThanPassedIn(rdmVersion420p3))
      {
        return true;
      }
    }
    catch(Exception twgExVer)
    {
      // A failed version comparison counts as a failed upgrade, so doUpgradeInstall stops here.
      RdmDebug.error("RDMtools.doUpgrade420patch3 - exception with versions", twgExVer);
      return false;
    }

    // Entry is logged only after the version gate, so a skipped step leaves no entry/exit pair in
    // the log.
    RdmDebug.entry("RDMtools.doUpgrade420patch3()");

    // These are the same two values that doFreshInstall adds, so upgraded and freshly installed
    // systems end up with matching wake settings.
    addSystemParm("WakeRetries", "3", 0);
    addSystemParm("WakeTimeOut", "300", 0);

    // The menu is rebuilt again even if the 4.2 step already did it, so both steps leave the same
    // subtask set.
    redoRDMToolsMenu();

    RdmDebug.exit("RDMtools.doUpgrade420patch3()");
    return true;

  }

  /**
   * Called to recover an upgrade install
   */
  public boolean doRecoverUpgradeInstall()
  {
    // Recovery of an upgrade does no work and always reports success.
    RdmDebug.entry("RDMtools.doRecoverUpgradeInstall()");
    RdmDebug.exit("RDMtools.doRecoverUpgradeInstall()");
    return true;
  }

  /**
   * Called to recover a "fresh" install
   */
  public boolean doRecoverFreshInstall()
  {
    // Recovery of a fresh install also does no work and always reports success.
    RdmDebug.entry("RDMtools.doRecoverFreshInstall()");

    RdmDebug.exit("RDMtools.doRecoverFreshInstall()");
    return true;
  }

  /**
   * Performs the upgrade function for 4.2 of the RDM product
   */
  public boolean doUpgrade420()
  {
    RdmDebug.entry("RDMtools.doUpgrade420()");
    // Both versions are logged before the comparison, which helps when the gate below skips the
    // upgrade unexpectedly.
    RdmDebug.debug("rdmVersionVersionCurrentlyInstalled is " + rdmVersionCurrentlyInstalled.toString());
    RdmDebug.debug("rdmVersion420 is " + rdmVersion420.toString());
    /**
     * The following block of code checks to see if the current installed version of the rdm product is
     * older  than version 4.2 If version 4.2 is installed then any upgrades need to be applied.  If the
     * product is newer then there is nothing to do so return.
     */
    try
    {
      // The same gate is used for patch 3, but against the 4.2 threshold instead.
      if (rdmVersionCurrentlyInstalled.versionNewerThanPassedIn(rdmVersion420))
      {
        return true;
      }
    }
    catch(Exception twgExVer)
    {
      RdmDebug.error("RDMtools.doUpgrade420 - exception with versions", twgExVer);
      return false;
    }

    // The rebuild's result is the step's result, so a task-creation or save failure during the
    // rebuild fails the whole upgrade.
    return redoRDMToolsMenu();

  }

  /**
   * Builds the complete task definition in memory, adds eleven subtasks and the system parameters,
   * then stores the task with createTask. It returns false only when createTask fails.
   */
  public boolean doFreshInstall()
  {

    RdmDebug.entry("RDMtools.doFreshInstall()");

    // Nothing is stored while this object is being filled; it is handed to createTask at the end
    // as a single definition.
    Properties twgTask = new Properties();

    // Each addTaskPropSubtask call uses the current value and then increments it, so the eleven
    // subtasks get indexes 0 through 10. Any new subtask must follow the same post-increment
    // pattern.
    int iNumSubtasks = 0;

    // set some defaults
    setTaskPropDefaults(twgTask, "ibm|rdm", TEMPLATE_NAME, false, TEMPLATE_BUNDLE, TEMPLATE_MGR,
                        TEMPLATE_HELP);

    // add the subtasks

    // RDM Options dialog ...

    addTaskPropSubtask(twgTask, "ToolsOptions", iNumSubtasks++,
                       "MmnuRDM,100 | MmnuOptions,50 | MmnuRdmOptions, 60",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");
    // DServer Menu Option
    addTaskPropSubtask(twgTask, "ToolsDServer", iNumSubtasks++,
                       "MmnuRDM,100 | MmnuOptions,50 | MmnuDServer, 65",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // File replication menu option
    addTaskPropSubtask(twgTask, "ToolsFileReplication", iNumSubtasks++,
                       "MmnuRDM,500 | MmnuImageManagement,70 | MmnuFileReplication, 80",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // image manager menu option
    addTaskPropSubtask(twgTask, "ToolsCreateModify", iNumSubtasks++,
                       "MmnuRDM,500 | MmnuImageManagement,70 | MmnuCreateModify, 85",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // Import RDM Clients
    addTaskPropSubtask(twgTask, "ToolsImportClients", iNumSubtasks++,
                       "MmnuRDM,500 | MmnuImportExport,90 | MmnuImportClients,100",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // Import RDM
    addTaskPropSubtask(twgTask, "ToolsImportRDM", iNumSubtasks++,
                       "MmnuRDM,500 | MmnuImportExport,90 | MmnuImportRDM,105",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // Export RDM
    addTaskPropSubtask(twgTask, "ToolsExportRDM", iNumSubtasks++,
                       "MmnuRDM,500 | MmnuImportExport,90 | MmnuExportRDM,110",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // Menu paths are chains of name,number pairs joined by "|". Each entry under MmnuImportExport
    // has its own rising number, from 100 for ImportClients to 125 for RDMDataImport.
    addTaskPropSubtask(twgTask, "ToolsExportTasks", iNumSubtasks++,
                       "MmnuRDM,500 | MmnuImportExport,90 | MmnuExportTasks,115",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    addTaskPropSubtask(twgTask, "ToolsExportImages", iNumSubtasks++,
                       "MmnuRDM,500 | MmnuImportExport,90 | MmnuExportImages,120",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // Import RDM Data menu selection
    addTaskPropSubtask(twgTask, "ToolsRDMDataImport", iNumSubtasks++,
                       "MmnuRDM,500 | MmnuImportExport,90 | MmnuRDMDataImport,125",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // SSPT configuration menu selection
    addTaskPropSubtask(twgTask, "ToolsSSPT", iNumSubtasks++,
                       "MmnuRDM,500 | MmnuSSPT,130",
                       "MainMenu",
                       "interactive:true | server:false | client:ignore | targeted:none", "");

    // add this things sys parms that it needs

    addSystemParm("FileEditor", "notepad.exe", 0);
    // The wait values are passed as strings, like every other parameter value here.
    addSystemParm("ServerWaitSystem", "120", 0);
    addSystemParm("ScanWaitUser", "4", 0);

    addSystemParm("SystemWaitServer", "30", 0);

    addSystemParm("AllowForcedShutdown", RDM_SYS_PARM_DEFAULT_ALLOW_FORCED_SHUTDOWN, 0);

    addSystemParm("timeKeepReplTransAfterErrorMin", "10", 0);
    addSystemParm("timeKeepReplTransAfterSuccessMin", "10", 0);
    // WakeRetries and WakeTimeOut are also added by doUpgrade420patch3.
    addSystemParm("WakeRetries", "3", 0);
    addSystemParm("WakeTimeOut", "300", 0);


    // closeConnection comes after every addSystemParm call and before createTask, so new
    // parameters belong above this line.
    closeConnection();

    // When createTask fails, the system parameters already added above are not removed.
    if (!createTask(twgTask))
    {
      RdmDebug.exit("RDMtools.doFreshInstall()");
      return false;
    }

    RdmDebug.exit("RDMtools.doFreshInstall()");
    return true;
  }

  /**
   * Loads the stored Tools task, removes every known Tools subtask and then adds back the current
   * eleven, saving after each change. If the task is not found it changes nothing and returns
   * true. It returns false when adding a subtask or saving throws.
   */
  private final boolean redoRDMToolsMenu()
  {
    TWGDefaultTask rdmTask;
    boolean addSucceeded = true;

    String sTaskId = "ibm|rdm|Tools";
    String sGroup = "MainMenu";
    String sCondition = "interactive:true | server:false | client:ignore | targeted:none";
    String sInstGrpCond = "";

    // Remove the existing menu subtasks before re-adding them.
    rdmTask = (TWGDefaultTask)(TWGDefaultTask.getTask(sTaskId));
    RdmDebug.debug("Before adding menu items.  sTaskId is " + sTaskId);
    try
    {
      // A missing task is not an error here; the method falls through and still returns true.
      if (rdmTask != null)
      {
        // save runs only when removeSubtask reports a removal, so subtasks that are already absent
        // cause no write.
        if (rdmTask.removeSubtask("ToolsOptions"))
        {
          rdmTask.save();
        }
        if (rdmTask.removeSubtask("ToolsDServer"))
        {
          rdmTask.save();
        }
        if (rdmTask.removeSubtask("ToolsFileReplication"))
        {
          rdmTask.save();
        }


        if (rdmTask.removeSubtask("ToolsCreateModify"))
        {
          rdmTask.save();
        }
        // ToolsImageManager is only removed, never added back; ToolsCreateModify below holds the
        // image management entry.
        if (rdmTask.removeSubtask("ToolsImageManager"))
        {
          rdmTask.save();
        }

        if (rdmTask.removeSubtask("ToolsImportClients"))
        {
          rdmTask.save();
        }
        if (rdmTask.removeSubtask("ToolsImportRDM"))
        {
          rdmTask.save();
        }
        if (rdmTask.removeSubtask("ToolsExportRDM"))
        {
          rdmTask.save();
        }
        if (rdmTask.removeSubtask("ToolsExportTasks"))
        {
          rdmTask.save();
        }
        if (rdmTask.removeSubtask("ToolsExportImages"))
        {
          rdmTask.save();
        }
        if (rdmTask.removeSubtask("ToolsRDMDataImport"))
        {
          rdmTask.save();
        }
        if (rdmTask.removeSubtask("ToolsSSPT"))
        {
          rdmTask.save();
        }

        // The ids, menu paths, group and condition must stay in step with doFreshInstall, or
        // upgraded and fresh installs would show different menus.
        rdmTask.addSubtask("ToolsOptions",
                           "MmnuRDM,100 | MmnuOptions,50 | MmnuRdmOptions, 60",
                           sGroup, sCondition, sInstGrpCond);
        // Saving after every add persists each entry as it goes. If an exception occurs, the
        // entries saved before it remain and the later ones are skipped.
        rdmTask.save();

        // DServer Options menu option
        rdmTask.addSubtask("ToolsDServer",
                           "MmnuRDM,100 | MmnuOptions,50 | MmnuDServer, 65",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();

        // File Replication menu option
        rdmTask.addSubtask("ToolsFileReplication",
                           "MmnuRDM,500 | MmnuImageManagement,70 | MmnuFileReplication, 80",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();



        //ImageMgr menu option
        rdmTask.addSubtask("ToolsCreateModify",
                           "MmnuRDM,500 | MmnuImageManagement,70 | MmnuCreateModify, 85",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();


        // Import RDM Clients into RDM

        rdmTask.addSubtask("ToolsImportClients",
                           "MmnuRDM,500 | MmnuImportExport,90 | MmnuImportClients,100",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();

        // Import RDM clients and system configuration into RDM

        rdmTask.addSubtask("ToolsImportRDM",
                           "MmnuRDM,500 | MmnuImportExport,90 | MmnuImportRDM,105",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();

        // Export RDM clients and system configuration out of RDM

        rdmTask.addSubtask("ToolsExportRDM",
                           "MmnuRDM,500 | MmnuImportExport,90 | MmnuExportRDM,110",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();

        // ExportTasks, ExportImages, RDMDataImport and SSPT are removed above like the others,
        // so they are not added onto any that already exist.
        rdmTask.addSubtask("ToolsExportTasks",
                           "MmnuRDM,500 | MmnuImportExport,90 | MmnuExportTasks,115",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();

        rdmTask.addSubtask("ToolsExportImages",
                           "MmnuRDM,500 | MmnuImportExport,90 | MmnuExportImages,120",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();

        rdmTask.addSubtask("ToolsRDMDataImport",
                           "MmnuRDM,500 | MmnuImportExport,90 | MmnuRDMDataImport,125",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();

        rdmTask.addSubtask("ToolsSSPT",
                           "MmnuRDM,500 | MmnuSSPT,130",
                           sGroup, sCondition, sInstGrpCond);
        rdmTask.save();

      }

    }
    catch(TWGTaskCreationException twgTaskE)
    {
      // The exception is logged and turned into a false result; the subtasks already removed or
      // added stay as they are.
      RdmDebug.error("TWGTaskCreationException " + twgTaskE.getMessage());
      addSucceeded = false;
    }
    catch(TWGPersistentObjectSaveException twgPersistE)
    {
      // A failed save is handled the same way: it is logged, the method returns false, and earlier
      // saves are not rolled back.
      RdmDebug.error("TWGPersistentObjectSaveException " + twgPersistE.getMessage());
      addSucceeded = false;
    }

    return addSucceeded;

  }

  /**
   * constructor
   */
  public RDMtools(String sRepoName, String sUserId)
  {
    // The repository name and user id go to the base class unchanged.
    super(sRepoName, sUserId);
  }

}
/*=============================================================
* EOF : RDMtools.java
*==============================================================
*/
