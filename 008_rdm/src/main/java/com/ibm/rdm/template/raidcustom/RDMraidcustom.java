package com.ibm.rdm.template.raidcustom;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TemplateDelete;
import com.ibm.rdm.template.base.TemplateInstall;
import com.ibm.rdm.template.raidcommon.RaidController;
import com.ibm.rdm.template.raidcommon.RaidTemplateConstants;
import com.ibm.rdm.template.stc.StcConstants;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Installs and upgrades the RAID Custom Configuration template (template id 8). It creates the
 * template task, an "Express RAID Configuration" built-in task under it, the RAID tables, the
 * TemplateParameter and STC rows, and the batch files and command lists on disk.
 */
public class RDMraidcustom extends TemplateInstall implements RDMConstants, RaidcustomTemplateConstants, 
        TaskCommonConstants, RaidTemplateConstants, StcConstants {


                        

      /**
       * Name, IDs, description and toid of the built-in task. prepareBuiltInTaskProperties and the
       * second createTask in doFreshInstall fill these in.
       */
      String          sBuiltInTaskName;
      String          sBuiltInTaskParentID;
      String          sBuiltInTaskID;
      String          sBuiltInTaskDesc;
      long            lBuiltInTaskToid;

      /**
       * Toid of the template task. createDbRows, and the directory under which its CommandList is
       * installed, depend on it.
       */
      long            lTemplateToid;

      /**
       * Shared scratch buffer for the SQL statement currently being built. It holds nothing
       * between steps.
       */
      String          dbCommand;

      RaidController[] supportedRaidControllers;

      /**
       * Largest per-controller limits across all supported controllers.
       * createTemplateParameterEntries sets them, and createStcDbEntries reads them afterwards, so
       * that method must not run first or it sees zeros.
       */
      int             maxhs;
      int             maxarrays;
      int             maxld;
      int             maxpd;
      int             maxtd;

      RDMResourceBundle nlsBundle;

/**
 * This method must refresh the values defaulted in the class constructor; then
 * call the install method of the TemplateInstall class and pass the defaulted
 * values (and possibly others) as parameters. Finally, the install result
 * (true or false) is returned.
 * 
 * @return <code>boolean</code> Result result of the install: true == success; 
 *          false == failure
 *          
 */

      public boolean initInstall() {

       // The name and id must match the literal 8 and "RAID Custom Configuration" used throughout
       // this class and in doRecoverFreshInstall.
       sTemplateName = "RAID Custom Configuration";
       lTemplateId = 8;

       return(install());       // Call TemplateInstall/install()

      }
      
/**
 * This method is called when a fresh install needs to be performed.
 * 
 * @return <code>boolean </code> result of the install: true == success;
 *         false == failure
 */

      public boolean doFreshInstall() {

         // Every statement queued between createVectorForBatchInstall and
         // executeVectorForBatchInstall runs in one batch at the end. If a step returns false
         // first, nothing queued is executed.
         RdmDebug.entry("RDMraidcustom.doFreshInstall()");

          Properties  properties      = new Properties();
          int         iSubtaskNumber  = 0;

          /************************************************
           * Install properties.
           ************************************************/

          createVectorForBatchInstall();

          /*************************/
          /* Setup Task Properties */
          /*************************/

          setTaskPropDefaults(properties, "ibm|rdm",
                              "RAID Custom Configuration", true,
                              "com.ibm.rdm.template.raidcustom.nls.RaidcustomNLS",
                              "com.ibm.rdm.template.raidcustom.RaidcustomTemplateManager",
                              "/com/ibm/rdm/template/raidcommon/RaidHelp");

          // Subtask numbers come from the post-increment, so the wizard is subtask 0 and the
          // properties subtask is 1.
          addTaskPropSubtask(properties, "WizardNewTask", iSubtaskNumber++,
                             "TmpltCreateWizard,50", "TaskIcon",
                             "interactive:true | server:false | client:ignore | targeted:none", "");

          addTaskPropSubtask(properties, "TemplateProperties", iSubtaskNumber++,
                             "TmpltProperties,51", "TaskIcon",
                             "interactive:true | server:false | client:ignore | targeted:none", "");

          /********************************************************/
          /* Call TemplateInstall/createTask() to insert template */
          /********************************************************/

          if (createTask(properties) == false) {
              RdmDebug.exit("RDMraidcustom.doFreshInstall()2");
              return false;
          }

          // Taken right after the first createTask and before the second one. This keeps the
          // template toid and the built-in task toid apart.
          lTemplateToid = lTaskObjectID;


          /*************************/
          /* Setup Task Properties */
          /*************************/
          prepareBuiltInTaskProperties("com/ibm/rdm/template/raidcustom/RaidcustomExpressBuiltIn.properties",
                              properties);

          /********************************************************/
          /* Call TemplateInstall/createTask() to insert template */
          /********************************************************/

          if (createTask(properties) == false) {
              RdmDebug.exit("RDMraidcustom.doFreshInstall()3");
              return false;
          }

          // The built-in task toid is used for its taskGeneral row, its RaidcustomTaskController
          // and taskParameter rows, and its own CommandList directory.
          lBuiltInTaskToid = lTaskObjectID;


         // The CREATE TABLE statements are queued ahead of the inserts from createDbRows. The
         // batch runs in queue order, so the tables exist before the built-in task's
         // RaidcustomTaskController row is inserted.
         createRaidTables();

         /***********************************************
          * Create the database rows for the template and built in tasks.
          ***********************************************/
         if (createDbRows() == false) {
             RdmDebug.exit("RDMraidcustom.doFreshInstall()4");
             return false;
         }
         
         /***********************************************
          * Create command list for this particular template
          ***********************************************/
         
         String sTemplatePath = getTemplateRoot()+File.separator+String.valueOf(8);
         // The layout is <templateRoot>/8/<toid>/CommandList, with one command list per task. The
         // batch files sit once in <templateRoot>/8. The mkdir results are not checked, so a
         // directory that already exists does not matter.
         new File(sTemplatePath).mkdir();
         String sDestTemplatePath = sTemplatePath+File.separator+String.valueOf(lTemplateToid);
         new File(sDestTemplatePath).mkdir();
         installCommandList("com/ibm/rdm/template/raidcustom/CommandList", sDestTemplatePath+File.separator+"CommandList");
         
         String sBuiltInTemplatePath = sTemplatePath+File.separator+String.valueOf(lBuiltInTaskToid);
         new File(sBuiltInTemplatePath).mkdir();
         installCommandList("com/ibm/rdm/template/raidcustom/CommandList", sBuiltInTemplatePath+File.separator+"CommandList");
         
         // installBatchFile throws a RuntimeException on an IOException, so a failed copy ends the
         // install rather than returning false.
         installBatchFile("com/ibm/rdm/template/raidcustom/raidcstm.bat", sTemplatePath+File.separator+"raidcstm.bat");
         installBatchFile("com/ibm/rdm/template/raidcustom/hyper.bat", sTemplatePath+File.separator+"hyper.bat");
         installBatchFile("com/ibm/rdm/template/raidcustom/raiderr.bat", sTemplatePath+File.separator+"raiderr.bat");

         /************************************************
          * Perform the batch installation and return the result
          * If successful, exit with True, else exit with False
          ************************************************/

        if (executeVectorForBatchInstall() == false) {
            // The batch runs only after the files are installed. A database failure therefore
            // still leaves the files on disk; doRecoverFreshInstall is what removes the template.
            RdmDebug.debug("RDMraidcustom.executeVectorForBatchInstall() failed ");
            RdmDebug.exit("RDMraidcustom.doFreshInstall()5");
            return false;
        }   

        RdmDebug.exit("RDMraidcustom.doFreshInstall()6");      
        return (true);
         
}

      /************************************************
       * Prepares the property table for the built in task.
       ************************************************/

      private final void prepareBuiltInTaskProperties(String resourcePath, Properties properties) {
        RdmDebug.entry("RDMraidcustom.prepareBuiltInTaskProperties()");

              // The task name and description come from the NLS bundle. The TaskID suffix below is
              // a fixed English string, so the ID does not change with locale.
              sBuiltInTaskName     = (nlsBundle.getMessage("ExpressRaid_BuiltIn_TaskName"));

              sBuiltInTaskDesc     = (nlsBundle.getMessage("ExpressRaid_BuiltIn_TaskDesc"));
              // This must be read before properties.clear(). The built-in task becomes a child of
              // the template task.
              sBuiltInTaskParentID = properties.getProperty("TaskID");
              // The result is "ibm|rdm|RAID Custom Configuration|Express RAID Configuration" when
              // the parent TaskID is "ibm|rdm|RAID Custom Configuration". doUpgrade420 looks the
              // task up by exactly this string.
              sBuiltInTaskID       = sBuiltInTaskParentID + "|Express RAID Configuration";
 
          // Clear the properties map
          properties.clear();
          
          InputStream inst = null;
          try {
              inst = TWGEnvironment.getResourceAsStream(resourcePath);

              // If the resource cannot be loaded, the error is only logged. The map then holds
              // just the three entries put below, and createTask still runs with them.
              properties.load(inst);
              
          } catch (IOException ioe) {
              TWGRas.error(4294967296L, "IOException " + ioe.getMessage());
          } finally {
              if(inst != null) {
                  try {
                      inst.close();
                  } catch (IOException e) {
                      TWGRas.error(4294967296L, "IOException " + e.getMessage());
                  }
                  finally {
                      inst = null;
                  }
              }
          }
            
          // Replace some properties in the map.
          properties.put("TaskID", sBuiltInTaskID);
          properties.put("ParentTaskID", sBuiltInTaskParentID);
          properties.put("Title", sBuiltInTaskName);  

        RdmDebug.exit("RDMraidcustom.prepareBuiltInTaskProperties()");
      }

      /************************************************
       * Create the database records for the built in task
       ************************************************/
      public boolean createBuiltInTaskDbRows() {

        RdmDebug.entry("RDMraidcustom.createBuiltInTaskDbRows()");

        int raidGroupId = 0;

        // Basic controller parm values.
          addVectorForBatchInstall("INSERT INTO RaidcustomTaskController VALUES (" + lBuiltInTaskToid + ", 1, 'Default', 'Default', 'Default', '" + nlsBundle.getMessage("RAIDCUSTOM_Controller_No_Limit") + "')");
         
          // Built in task task parameters.
          
          addVectorForBatchInstall("INSERT INTO taskParameter VALUES (" + lBuiltInTaskToid + ", 2000001, '', 1)");
         
          addVectorForBatchInstall("INSERT INTO taskParameter VALUES (" + lBuiltInTaskToid + ", 2000003, '0', -1)");
         

           // The STC client data rows are keyed by template 8 and the built-in task toid. For this
           // reason the method runs only after lBuiltInTaskToid is known.
           super.buildStcClientTaskDataRows(8L, lBuiltInTaskToid);

        RdmDebug.exit("RDMraidcustom.createBuiltInTaskDbRows()");
        return true;
      }


      /************************************************
       * Updates the database after an upgrade install of the Raid Custom Configuration.
       *
       * Runs each version upgrade step in order.
       ************************************************/

      public boolean doUpgradeInstall() {

          RdmDebug.entry("RDMraidcustom.doUpgradeInstall()");

          // The steps run oldest to newest and the order must be kept. Each step returns true
          // without doing anything when the installed version is already newer than its level, so
          // only the missing steps apply. The first failure stops the chain.
          if (doUpgrade411() == false) {
              RdmDebug.exit("RDMraidcustom.doUpgradeInstall(failed)");
              return false;
          }
          if (doUpgrade411patch1() == false) {
              RdmDebug.exit("RDMraidcustom.doUpgradeInstall patch1 (failed)");
              return false;
          }
          if (doUpgrade411patch2() == false) {
              RdmDebug.exit("RDMraidcustom.doUpgradeInstall patch2 (failed)");
              return false;
          }
          if (doUpgrade411patch3() == false) {
              RdmDebug.exit("RDMraidcustom.doUpgradeInstall patch3 (failed)");
              return false;
          }
          if (doUpgrade420() == false) {
              RdmDebug.exit("RDMraidcustom.doUpgradeInstall 420 (failed)");
              return false;
          }
          if (doUpgrade420patch3() == false) {
              RdmDebug.exit("RDMraidcustom.doUpgradeInstall 420 patch2 (failed)");
              return false;
          }
          
          RdmDebug.exit("RDMraidcustom.doUpgradeInstall()");
          return true;

      } /** End of the doUpgradeInstall method **/


      /************************************************
       * Recover from an upgrade install; nothing needs to be done.
       ************************************************/

      public boolean doRecoverUpgradeInstall() {

          RdmDebug.entry("RDMraidcustom.doRecoverUpgradeInstall()");

          RdmDebug.exit("RDMraidcustom.doRecoverUpgradeInstall()");
          
          // An upgrade is not undone; returning true reports that recovery succeeded.
          return true;
         
      } /** End of the doRecoverUpgradeInstall method **/


      /************************************************
       * Recover from a fresh install
       ************************************************/

      public boolean doRecoverFreshInstall() {

          RdmDebug.entry("RDMraidcustom.doRecoverFreshInstall()");

          TemplateDelete td = new RaidcustomTemplateDelete();                                    
              
          // The recovery removes the template by name and id, including the tasks and rows a
          // partial fresh install may have created.
          td.deleteTemplate("RAID Custom Configuration", 8, "RaidCustom");
          RdmDebug.exit("RDMraidcustom.doRecovreFreshInstall()");
          return true;
         
      } /** End of the doRecoverFreshInstall method **/

      /************************************************
       * Does the plugin upgrade for 411
       ************************************************/
      private final boolean doUpgrade411() {
          
          RdmDebug.entry("RDMraidcustom.doUpgrade411()");

          // Version check for rdm 411... if we are already there, we do nothing.
          try {
              // A version check that throws counts as a failed upgrade, not as "already upgraded".
              if(rdmVersionTemplateInstall.versionNewerThan411() == true) {
                  return true;
              }
          } catch(Exception e) {
              RdmDebug.error("RDMradicustom.doUpgrade411 - exception with versions", e);
              return false;
          }
          
          long templateToid = 0;
          // When no Template row is found, templateToid stays 0 and no command list is replaced,
          // not even the built-in task's below.
          ArrayList results = runDbQuery("SELECT templateToid FROM Template WHERE TemplateId = 8", "com.ibm.rdm.base.DbColumnReturnSingleLong");
          if(results.size() > 0) {
              templateToid = ((DbColumnReturnSingleLong) results.get(0)).getValue();
              replaceExistingCommandList("com/ibm/rdm/template/raidcustom/CommandList", templateToid);
          }
          
          results = runDbQuery("SELECT toid FROM taskGeneral WHERE templateId = 8 ORDER BY toid", "com.ibm.rdm.base.DbColumnReturnSingleLong");
          // Index 1 is the second taskGeneral row in toid order for template 8. It gets a command
          // list only when there are at least two rows and the template row was found.
          if(results.size() > 1) {
        	  if(templateToid != 0) { 
        		  replaceExistingCommandList("com/ibm/rdm/template/raidcustom/CommandList", ((DbColumnReturnSingleLong) results.get(1)).getValue());
        	  }
          }
          
          RdmDebug.exit("RDMraidcustom.doUpgrade411()");
          return true;
      }

      /************************************************
       * Does the plugin upgrade for 411 patch 1
       ************************************************/
      private final boolean doUpgrade411patch1() {
          RdmDebug.entry("RDMraidcustom.doUpgrade411patch1()");

          // Version check for rdm 411 patch 1... if we are already there, we do nothing.
          try {
              if(rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p1) == true) {
                  return true;
              }
          } catch(Exception e) {
              RdmDebug.error("RDMraidcustom.doUpgrade411patch1 - exception with versions", e);
              return false;
          }

          // Install the hyper.bat file
          String sTemplatePath = getTemplateRoot()+File.separator+String.valueOf(8);
          // A newer hyper.bat overwrites the copy in <templateRoot>/8.
          installBatchFile("com/ibm/rdm/template/raidcustom/hyper.bat", sTemplatePath+File.separator+"hyper.bat");
          
          long templateToid = 0;
          ArrayList results = runDbQuery("SELECT templateToid FROM Template WHERE TemplateId = 8", "com.ibm.rdm.base.DbColumnReturnSingleLong");
          if(results.size() > 0) {
              templateToid = ((DbColumnReturnSingleLong) results.get(0)).getValue();
              replaceExistingCommandList("com/ibm/rdm/template/raidcustom/CommandList", templateToid);
          }
          
          results = runDbQuery("SELECT toid FROM taskGeneral WHERE templateId = 8 ORDER BY toid", "com.ibm.rdm.base.DbColumnReturnSingleLong");
          if(results.size() > 1) {
        	  if(templateToid != 0) { 
        		  replaceExistingCommandList("com/ibm/rdm/template/raidcustom/CommandList", ((DbColumnReturnSingleLong) results.get(1)).getValue());
        	  }
          }
          
          RdmDebug.exit("RDMraidcustom.doUpgrade411patch1()");
          return true;
      }
    
      /************************************************
       * Does the plugin upgrade for 411 patch 2
       ************************************************/
      private final boolean doUpgrade411patch2() {
          RdmDebug.entry("RDMraidcustom.doUpgrade411patch2()");

          // Version check for rdm 411 patch 2... Add new template option for controller #, updates raidcstm.bat file
          try {
              if(rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p2) == true) {
                  return true;
              }
          } catch(Exception e) {
              RdmDebug.error("RDMraidcustom.doUpgrade411patch2 - exception with versions", e);
              return false;
          }

          // Install the raidcstm.bat file
          String sTemplatePath = getTemplateRoot()+File.separator+String.valueOf(8);
          installBatchFile("com/ibm/rdm/template/raidcustom/raidcstm.bat", sTemplatePath+File.separator+"raidcstm.bat");
          
          // add the new option to the db
          createVectorForBatchInstall();
          // This adds parm 1007 (the controller number) with column 2 on tab 2. The values match
          // the fresh-install row in createTemplateParameterEntries.
          dbCommand = "INSERT INTO templateParameter VALUES (8, 1007, '" + 
                  escapeSqlText(nlsBundle.getMessage("RAIDCUSTOM_Controller_Param_Name")) + 
                  "', '" + 
                  escapeSqlText(nlsBundle.getMessage("1")) + 
                  "', '" + 
                  escapeSqlText(nlsBundle.getMessage("RAIDCUSTOM_Controller_Param_Desc")) +
                  "', 3, 2, 2, 1, 1, 0)";
          addVectorForBatchInstall(dbCommand);
          
          // Update the column numbers on the remaining controller parms (1001 - 1006)
          int count = 3; // column numbers start at 3
          // This shifts parms 1001 to 1006 into columns 3 to 8, leaving column 2 free for 1007.
          // For example, 1001 gets column 3 and 1006 gets column 8. These updates run right away
          // and are not part of the batch.
          for(long i = 1001; i < 1007; i++) {
              runDbUpdate("update TemplateParameter set ColumnNumber = " + count + " where TemplateId = 8 and ParmId = " + i);
              
              count = count + 1; // increase for the next column
          }
          
          // Gives 1007 the same StcColumn row that createStcDbEntries writes on a fresh install.
          dbCommand = "INSERT INTO StcColumn VALUES (8, 1007, 1, 1, NULL, NULL)";
          addVectorForBatchInstall(dbCommand);
          
          if (executeVectorForBatchInstall() == false) {
              RdmDebug.debug("RDMraidcustom.executeVectorForBatchInstall() failed ");
              return false;
          }
          
          return true;
      }
       
      /************************************************
       * Does the plugin upgrade for 411 patch 3
       ************************************************/
      private final boolean doUpgrade411patch3() {
          RdmDebug.entry("RDMraidcustom.doUpgrade411patch3()");

          // Version check for rdm 411 patch 3... updates raidcstm.bat file
          try {
              if(rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p3) == true) {
                  return true;
              }
          } catch(Exception e) {
              RdmDebug.error("RDMraidcustom.doUpgrade411patch3 - exception with versions", e);
              return false;
          }

          // Install the raidcstm.bat file
          String sTemplatePath = getTemplateRoot()+File.separator+String.valueOf(8);
          installBatchFile("com/ibm/rdm/template/raidcustom/raidcstm.bat", sTemplatePath+File.separator+"raidcstm.bat");
          
          return true;
      }

      private final boolean doUpgrade420() {
          RdmDebug.entry("RDMraidcustom.doUpgrade420()");

          // Version check for rdm 420... sets the builtin flags on the template and built in task, updates raidcstm.bat and the command lists
          try {
              if(rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420) == true) {
                  RdmDebug.exit("RDMraidcustom.doUpgrade420(no upgrade needed");
                  return true;
              }
          } catch(Exception e) {
              RdmDebug.error("RDMraidcustom.doUpgrade420 - exception with versions", e);
              return false;
          }

          // install files needed
          
          String sTemplatePath = getTemplateRoot()+File.separator+String.valueOf(8);
          installBatchFile("com/ibm/rdm/template/raidcustom/raidcstm.bat", sTemplatePath+File.separator+"raidcstm.bat");
          
          createVectorForBatchInstall();
          
          String builtInName = "ibm|rdm|RAID Custom Configuration";
          // A result of 0 means the task was not found, and the upgrade fails before any builtIn
          // flag is queued.
          long builtInTemplateToid = RdmTaskUtil.findBuiltInToid(builtInName);
          if(builtInTemplateToid == 0) {
        	  RdmDebug.debug("RDMraidcustom.doUpgrade420(builtInTemplateToid 0)" + builtInName);
        	  RdmDebug.exit("RDMraidcustom.doUpgrade420(failed)");
        	  return false;
          }
          
          // builtIn 1 marks the template task and builtIn 3 marks the built-in task. These are the
          // same values passed to buildTaskGeneralRow in createDbRows.
          addVectorForBatchInstall("UPDATE taskGeneral SET builtIn = 1 WHERE toid = " + builtInTemplateToid);          	  
          
          builtInName = "ibm|rdm|RAID Custom Configuration|Express RAID Configuration";

          long builtInTaskToid = RdmTaskUtil.findBuiltInToid(builtInName);
          
          if(builtInTaskToid == 0) {
        	  RdmDebug.debug("RDMraidcustom.doUpgrade420(builtInTaskToid 0)" + builtInName);
        	  RdmDebug.exit("RDMraidcustom.doUpgrade420(failed)");
        	  return false;
          }
          
          addVectorForBatchInstall("UPDATE taskGeneral SET builtIn = 3 WHERE toid = " + builtInTaskToid);
          
          if (executeVectorForBatchInstall() == false) {
        	  RdmDebug.debug("RDMraidcustom.executeVectorForBatchInstall() failed ");
        	  RdmDebug.exit("RDMraidcustom.doUpgrade420(failed)");
              return false;
          }
          
          // This refreshes the command list of every task on template 8, not just the first two.
          ArrayList results = runDbQuery("SELECT toid FROM taskGeneral WHERE templateId = 8 ORDER BY toid", "com.ibm.rdm.base.DbColumnReturnSingleLong");
          for(int i = 0; i < results.size(); i++) {
              replaceExistingCommandList("com/ibm/rdm/template/raidcustom/CommandList", ((DbColumnReturnSingleLong) results.get(i)).getValue());
          }
          
          RdmDebug.exit("RDMraidcustom.doUpgrade420(OK)");          
          return true;
      }
      
      private final boolean doUpgrade420patch3() {
    	  RdmDebug.entry("RDMraidcustom.doUpgrade420patch3 ()");
    	  
    	  //
          // The following array holds a list of suffixes for logical drive parameter names.
          //
          String logicalDriveSuffixes[] = {".Array", ".Size", ".Unit", ".Flags"};
          //
          // The following array holds a list of labels for logical drive column names.
          //
          String logicalDriveLabels[] = {nlsBundle.getMessage("Logical_Drive_Array"), nlsBundle.getMessage("Logical_Drive_Size"),
                  nlsBundle.getMessage("Logical_Drive_Size_Qualifier"), nlsBundle.getMessage("Logical_Drive_Flags")};
          //
          // The following array holds the data type values for logical drive parameters.
          //
          int logicalDriveFlags[] = {1, 1, 3, 1};
          
          String insertStatement = "INSERT INTO templateParameter VALUES (";
          // Parm id 8000 starts the hidden LogicalDriveN.Flags range, the same as on a fresh
          // install. This keeps upgraded and freshly installed databases alike.
          int paramId = 8000;
          
          // Version check for rdm 420 patch 3... adds the logical drive flags parms and sets the task driver
          try {
              if(rdmVersionTemplateInstall.versionNewerThanPassedIn(rdmVersion420p3) == true) {
                  return true;
              }
          } catch(Exception e) {
              RdmDebug.error("RDMraidcustom.doUpgrade420patch3 - exception with versions", e);
              return false;
          }

          createVectorForBatchInstall();
                    
          // This stores the value in the field maxld. The count comes from the controllers
          // supported now, so the number of flag rows follows the current controller list.
          maxld = getMaxLogicalDrives();
          
          //We add hidden flags for the ldX.flags(s)
          for(int i =1; i<= maxld; i++) {
              // Column and tab are -1, so the flag is hidden. Its default is '0' and its data type
              // is 1. For example, with maxld 8 this makes LogicalDrive1.Flags to
              // LogicalDrive8.Flags as parms 8000 to 8007.
              dbCommand = insertStatement + "8, " + paramId + ", '" + 
            	  "LogicalDrive" + i + logicalDriveSuffixes[3] + "', '0', '" + 
            	  escapeSqlText(logicalDriveLabels[3]) + i  + "', " + logicalDriveFlags[3] +
            	  ", -1, -1, 0, 1, 0)";
              addVectorForBatchInstall(dbCommand);            
              paramId++;
          }
          
          // Point the template at the task driver
          dbCommand = "update Template set TaskDriver = 'com.ibm.rdm.template.raidcustom.RaidcustomTaskDriver' where TemplateId = 8";
          addVectorForBatchInstall(dbCommand);
          
          if (executeVectorForBatchInstall() == false) {
              RdmDebug.debug("RDMraidcustom.executeVectorForBatchInstall() failed ");
              return false;
          }
          
          
          // Update the command list files of the template and all its tasks
          dbCommand = "SELECT toid FROM taskGeneral WHERE templateId = 8 ORDER BY toid";
          ArrayList results = runDbQuery(dbCommand, "com.ibm.rdm.base.DbColumnReturnSingleLong");
          for(int i = 0; i < results.size(); i++) {
              replaceExistingCommandList("com/ibm/rdm/template/raidcustom/CommandList", ((DbColumnReturnSingleLong) results.get(i)).getValue());
          }
          
          // The step returns true at this point; the entry() log call marks the end of the step.
          RdmDebug.entry("RDMraidcustom.doUpgrade420patch3 (OK)");          

    	  return true;
      }
      

      /**
       * Queues the template, taskGeneral, TemplateParameter, STC and built-in task rows. The order
       * matters: createTemplateParameterEntries sets maxhs, maxarrays, maxpd, maxld and maxtd,
       * which createStcDbEntries then reads.
       */
      private final boolean createDbRows() {
          RdmDebug.entry("RDMraidcustom.createDbRows()");

          // Add the LastKey number to the TableLastKeyUsed table.
          addTableLastKeyUsed("RaidCustomUserParamNextId", 1000000, 
                  RdmUtil.substituteSubstring("SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1" +
                          " and parmId >= 1000000" +
                          " and parmId < 2000000", 
                          "%1", String.valueOf(8)));
          
          // build the Template record
          dbCommand = buildTemplateInstallString(8, nlsBundle.getMessage("TemplateTitle"), 1000,
                  "", "", "", "com.ibm.rdm.template.base.TemplateDeleteImageBase",
                  lTemplateToid, "com.ibm.rdm.template.raidcustom.RaidcustomTaskDriver",
                  "com.ibm.rdm.template.raidcustom.RaidcustomValidation",
                  "com.ibm.rdm.template.raidcustom.RaidcustomQualification", "", 0,
                  "com.ibm.rdm.template.raidcustom.RaidcustomTaskUpdate",
                  "com.ibm.rdm.template.raidcustom.RaidcustomStcHelper", "raidcustom");

          addVectorForBatchInstall(dbCommand);
   
          /********************************************************/
          /* build the taskGeneral rows                           */
          /********************************************************/
          
          dbCommand = buildTaskGeneralRow(lTemplateToid, 8, 
                      nlsBundle.getMessage("RAIDCUSTOM_TemplateProperty_taTaskDesc"),
                      0, 0, 0, 0, 3, 1);
         
         addVectorForBatchInstall(dbCommand);
         
         dbCommand = buildTaskGeneralRow(lBuiltInTaskToid, 8,
                 nlsBundle.getMessage("RAIDCUSTOM_TemplateProperty_taTaskDesc"), 
                 0, 0, 0, 0, 3, 3);
         
         addVectorForBatchInstall(dbCommand);

          // Create the parms in the TemplateParameter table.
          createTemplateParameterEntries();

          // Create the rows needed for STC, managed systems plugin stuff.
          createStcDbEntries();
          
         // Create the rows for the built in task
          createBuiltInTaskDbRows();
          
          RdmDebug.exit("RDMraidcustom.createDbRows()1");
          return true;
      }

      /**
       * Helper method that creates all the entries in the TemplateParameter table.
       */

      private final void createTemplateParameterEntries() {

          RdmDebug.entry("RDMraidcustom.createTemplateParameterEntries()");

          //
          // The following array contains the parameters for the STC plugin.
          //
          String templateParms[][] = 
                  {
                          /* name, default value, description */
                          {"SystemName", "", "The name of the systems used by STC"},
                          {"IgnoreFailure", "0", "System level flag to ignore qualification failure"},
                          {nlsBundle.getMessage("RAIDCUSTOM_Controller_Model_Param_Name"), "Default", 
                                  nlsBundle.getMessage("RAIDCUSTOM_Controller_Model_Param_Desc")},
                          {nlsBundle.getMessage("RAIDCUSTOM_Firmware_Version_Param_Name"), "Default",
                               nlsBundle.getMessage("RAIDCUSTOM_Firmware_Version_Param_Desc")},
                          {nlsBundle.getMessage("RAIDCUSTOM_Stripe_Size_Param_Name"), "Default", 
                          			nlsBundle.getMessage("RAIDCUSTOM_Stripe_Size_Param_Desc")},
                          {nlsBundle.getMessage("RAIDCUSTOM_Num_Hot_Spares_Param_Name"), "Default",
                              	nlsBundle.getMessage("RAIDCUSTOM_Num_Hot_Spares_Param_Desc")},
                         	{nlsBundle.getMessage("RAIDCUSTOM_Num_Arrays_Param_Name"), "Default", 
                             	nlsBundle.getMessage("RAIDCUSTOM_Num_Arrays_Param_Desc")},
                         	{nlsBundle.getMessage("RAIDCUSTOM_Max_Logical_Drive_Size_Param_Name"),
                                	nlsBundle.getMessage("RAIDCUSTOM_Controller_No_Limit"), 
                                 	nlsBundle.getMessage("RAIDCUSTOM_Max_Logical_Drive_Size_Param_Desc")},
                        
                        	{nlsBundle.getMessage("RAIDCUSTOM_Controller_Param_Name"), 
                              	nlsBundle.getMessage("1"), 
                               	nlsBundle.getMessage("RAIDCUSTOM_Controller_Param_Desc")}
                                
                  };
        	
          // Each row matches the templateParms row at the same index, so both arrays must keep 9
          // rows in the same order. Column -1 and tab -1 hide IgnoreFailure.
          int templateInts[][]= 
              {/* ParmId, DataType, ColumnNumber, TabNumber, followed by three flag columns */
        	      /*  SystemName */    {2000001, 3, 1, 2, 1, 1, 0},
        	      /* IgnoreFailure */ {2000003, 1, -1, -1, 0, 1, 0},
        		  /*       Model */   {1001, 3, 3, 2, 1, 0, 1},
                  /* FwVersion */     {1002, 3, 4, 2, 1, 0, 1},
                  /* StripSize */     {1003, 3, 5, 2, 1, 0, 1},
                  /* NumHotSpares */  {1004, 1, 6, 2, 1, 0, 1},
                  /* NumArrays */     {1005, 1, 7, 2, 1, 0, 1},
                  /* Max Log Size */  {1006, 3, 8, 2, 1, 0, 1},
                   /* Controller */  {1007, 3, 2, 2, 1, 1, 0}

              };
          
          /*************************/
          /* Add Raid parms        */
          /*************************/

          // Update the TemplateParameter table with data items needed for this plugin.
          for (int i = 0; i < templateParms.length ; i++) {
              // The NLS text has its quotes doubled before it goes into the SQL literal.
              dbCommand = "INSERT INTO templateParameter VALUES (8, " + 
                  templateInts[i][0] + ", '" + 
                  escapeSqlText(templateParms[i][0]) + "', '" + 
                  escapeSqlText(templateParms[i][1]) + "', '" + 
                  escapeSqlText(templateParms[i][2]) +
                  "', " + templateInts[i][1] + ", " + templateInts[i][2] + 
                  ", " + templateInts[i][3] + ", " + templateInts[i][4] +
                  ", " + templateInts[i][5] + ", " + templateInts[i][6] + ")";
              addVectorForBatchInstall(dbCommand);
          }

          //
          // The following array holds a list of suffixes for hot spare parameter names.
          //
          String hotSpareSuffixes[] = {".Channel", ".ScsiId", ".Size"};
          //
          // The following array holds a list of labels for hot spare column names.
          //
          String hotSpareLabels[] = {nlsBundle.getMessage("Hot_Spare_Channel"),
        		  						nlsBundle.getMessage("Hot_Spare_ScsiId"),
        		  						nlsBundle.getMessage("Hot_Spare_Size")};
          //
          // The following array holds a list of suffixes for physical drives parameter names.
          //
          String physicalDriveSuffixes[] = {".Channel", ".ScsiId", ".Size"};
          //
          // The following array holds a list of labels for physical drive column names.
          //
          String physicalDriveLabels[] = {nlsBundle.getMessage("Physical_Drive_Channel"),
									nlsBundle.getMessage("Physical_Drive_ScsiId"),
									nlsBundle.getMessage("Physical_Drive_Size")};
          //
          // The following array holds a list of suffixes for logical drive parameter names.
          //
          String logicalDriveSuffixes[] = {".Array", ".Size", ".Unit", ".Flags"};
          //
          // The following array holds a list of labels for logical drive column names.
          //
          String logicalDriveLabels[] = {nlsBundle.getMessage("Logical_Drive_Array"),
									nlsBundle.getMessage("Logical_Drive_Size"),
									nlsBundle.getMessage("Logical_Drive_Size_Qualifier"),
									nlsBundle.getMessage("Logical_Drive_Flags")};
          //
          // The following array holds the data type values for logical drive parameters.
          //
          int logicalDriveFlags[] = {1, 1, 3, 1};

          String insertStatement = "INSERT INTO templateParameter VALUES (";

          // Column numbers restart at 1 for each tab, while parm ids keep counting inside each id
          // range.
          int colNumber = 1; // keeps track of the current column #
          int paramId = 2000; // keeps track of the current parm ID

          // Create a sequence of Hot Spare STC-only parms, enough for the controller
          // supporting the most hot spares.
          maxhs = getMaxHotSpares();
          
          // For example, with maxhs 4 this makes HotSpare1.Channel through HotSpare4.Size as parms
          // 2000 to 2011 in columns 1 to 12 on tab 3. If no controller supports hot spares, maxhs
          // is 0 and no rows are written.
          for(int i =1; i<= maxhs; i++) {
              for(int j = 0; j < hotSpareSuffixes.length; j++, paramId++) {
                  dbCommand = insertStatement + "8, " + paramId + ", '" + 
                      "HotSpare" + i + hotSpareSuffixes[j] + "', '', '" + 
                      escapeSqlText(hotSpareLabels[j]) + i  + "', 1, " + colNumber + ", 3, 1, 0, 1)";
                  colNumber = colNumber + 1; // increase for the next column
                  addVectorForBatchInstall(dbCommand);
              }
          }

          //
          // parm Id values 3000-3999 are reserved for array info
          // 
          paramId = 3000;
          colNumber = 1;
          maxarrays = getMaxArrays();
          maxpd = getMaxPhysicalDrivesInArray();
          
          // Create a sequence of Array STC-only parms, enough for the controller
          // supporting the most arrays.
          for(int k = 0; k < maxarrays; k++) {
              // One RaidLevel parm per array, at ids 3000 + k, on tab 4.
              dbCommand = insertStatement + "8, " + paramId + ", '" + 
                  "Array" + (k + 1) + ".RaidLevel', '', '" + 
                  escapeSqlText(nlsBundle.getMessage("Array_Raid_Level")) + k + "', 3, " + colNumber + 
                  ", 4, 1, 0, 1)";
              addVectorForBatchInstall(dbCommand);    
              colNumber = colNumber + 1; // increase for the next column
              paramId++;

              // Create the physical drive in array parameters
              int fixedParamId = 4000 + (k * maxpd * 3);
              for(int i =1; i<= maxpd; i++) {
                  for(int j = 0; j < physicalDriveSuffixes.length; j++, fixedParamId++) {
                      dbCommand = insertStatement + "8, " + fixedParamId + ", '" + 
                          "Array" + (k + 1) + ".PhysicalDrive" +
                          i + physicalDriveSuffixes[j] + "', '1', '" + 
                          escapeSqlText(physicalDriveLabels[j]) + i  + "', 1" +
                          ", " + colNumber + ", 4, 1, 0, 1)";
                      colNumber = colNumber + 1; // increase for the next column
                      addVectorForBatchInstall(dbCommand);
                  }
              }
          }

          //
          // parm Id values 5000- 5999 are reserved for logical drive info
          // 
          paramId = 5000;
          colNumber = 1;
          maxld = getMaxLogicalDrives();
          for(int i =1; i<= maxld; i++) {
              // Only the first three suffixes (.Array, .Size, .Unit) get visible columns on tab 5.
              // .Flags is written separately as hidden parms from 8000.
              for(int j = 0; j < 3; j++, paramId++) {
                  dbCommand = insertStatement + "8, " + paramId + ", '" + 
                      "LogicalDrive" + i + logicalDriveSuffixes[j] + "', '', '" + 
                      escapeSqlText(logicalDriveLabels[j]) + i  + "', " + logicalDriveFlags[j] +
                      ", " + colNumber + ", 5, 1, 0, 1)";
                  addVectorForBatchInstall(dbCommand);
                  colNumber = colNumber + 1; // increase for the next column
              }
          }

          //
          // parm Id values 6000-6999 are reserved for unconfigured drive info
          // 
          paramId = 6000;
          colNumber = 1;
          maxtd = getMaxTotalPhysicalDrives();
          // Unconfigured drives are sized by the total drive count of a controller, not by the
          // per-array count. For example, with maxtd 16 this makes ids 6000 to 6047.
          for(int i =1; i<= maxtd; i++) {
              for(int j = 0; j < physicalDriveSuffixes.length; j++, paramId++) {
                  dbCommand = insertStatement + "8, " + paramId + ", '" + 
                      "PhysicalDrive" + i + physicalDriveSuffixes[j] + "', '', '" + 
                      escapeSqlText(physicalDriveLabels[j]) + i  + "', 1" +
                      ", " + colNumber + ", 6, 1, 0, 1)";
                  addVectorForBatchInstall(dbCommand);
                  colNumber = colNumber + 1; // increase for the next column
              }
          }

          paramId = 7000;
          colNumber = -1;
          // two config commands for each logical drive, each hot spare and two extra entries
          int numConfigCommands = ((maxld + maxhs + 2) * 2);
          for(int i =1; i<= numConfigCommands; i++, paramId++) {
              dbCommand = insertStatement + "8, " + paramId + ", '" + 
                  "ConfigCommand" + i + 
                  "', '', 'Config Logic Command " + i  + "', 3" +
                  ", " + colNumber + ", 5, 0, 1, 0)";
              addVectorForBatchInstall(dbCommand);
          }
          
          paramId = 8000;
          // This must produce the same rows as doUpgrade420patch3, so fresh and upgraded templates
          // agree.
          for(int i =1; i<= maxld; i++) {
              dbCommand = insertStatement + "8, " + paramId + ", '" + 
            	  "LogicalDrive" + i + logicalDriveSuffixes[3] + "', '0', '" + 
            	  escapeSqlText(logicalDriveLabels[3]) + i  + "', " + logicalDriveFlags[3] +
            	  ", -1, -1, 0, 1, 0)";
              addVectorForBatchInstall(dbCommand);            
              paramId++;
          }

          RdmDebug.exit("RDMraidcustom.createTemplateParameterEntries()");
      }
      
      /**
       * This method will create any tables that will be needed for this template
       */
      
      private final void createRaidTables() {

          RdmDebug.entry("RDMraidcustom.createRaidTables()");
          
              // Controller rows are keyed by task toid and controller number. Array and logical
              // drive rows hang off them through the foreign keys, so inserts must be made parent
              // first.
              dbCommand = "CREATE TABLE RaidcustomTaskController(" +
                              "    Toid INTEGER NOT NULL, " +
                              "    ControllerNumber INTEGER NOT NULL, " +
                              "    StripeSize VARCHAR(255), " +
                              "    NumHotSpares VARCHAR(255), " +
                              "    NumArrays VARCHAR(255), " +
                              "    LogicalDriveMaxSize VARCHAR(255)," +
                              "   PRIMARY KEY (Toid, ControllerNumber)" +
                              " )";        
          
          addVectorForBatchInstall(dbCommand);
          
          dbCommand = "CREATE TABLE RaidcustomTaskArray(" +
                              "    Toid INTEGER NOT NULL, " +
                              "    ControllerNumber INTEGER NOT NULL, " +
                              "    ArrayNumber INTEGER, " +
                              "    RaidLevel VARCHAR(255), " +
                              "    NumPhysicalDrives VARCHAR(255) NULL," +
                              "   PRIMARY KEY (Toid, ControllerNumber, ArrayNumber)," +
                              "   FOREIGN KEY (Toid, ControllerNumber) REFERENCES RaidcustomTaskController(Toid, ControllerNumber)" +
                              ")"; 
          
          addVectorForBatchInstall(dbCommand);
          
          dbCommand = "CREATE TABLE RaidcustomTaskLogicalDrive(" +
                              "    Toid INTEGER NOT NULL, " +
                              "    ControllerNumber INTEGER NOT NULL, " +
                              "    ArrayNumber INTEGER, " +
                              "    LogicalDriveNumber INTEGER, " +
                              "    Size INTEGER, " +
                              "    SizeQualifier VARCHAR(255)," +
                              "   PRIMARY KEY (Toid, ControllerNumber, ArrayNumber, LogicalDriveNumber)," +
                              "   FOREIGN KEY (Toid, ControllerNumber, ArrayNumber) REFERENCES RaidcustomTaskArray(Toid, ControllerNumber, ArrayNumber)" +
                              ")"; 
          
          addVectorForBatchInstall(dbCommand);
          
          RdmDebug.exit("RDMraidcustom.createRaidTables()");

      }

      /**
       * This method will create all the Stc Client data rows for this template
       */
      
      public boolean createStcDbEntries() {  
          
          RdmDebug.entry("RDMraidcustom.createStcDbEntries()");
          
          int columnNumber = 1;
          
          /********************************************************/
          /* Stc client table columns                              */
          /********************************************************/

          // rdmstcclientbyTemplate data rows
          
          addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, 2000001, 1, 1, NULL, NULL)");
          addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, 1007, 1, 1, NULL, NULL)");
         
          // Raid controller parms
          
          addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, 1001, 1, 1, NULL, NULL)");
         
          addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, 1002, 1, 1, NULL, NULL)");
         
          addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, 1003, 1, 1, NULL, NULL)");
         
          addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, 1004, 1, 1, NULL, NULL)");
         
          addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, 1005, 1, 1, NULL, NULL)");
          

          addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, 1006, 1, 1, NULL, NULL)");
         
          // Hot Spare parms
          
          columnNumber = 2000;
          for(int i = 0; i < (maxhs * 3); i++, columnNumber++) {
              addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, " + columnNumber + ", 1, 1, NULL, NULL)");
          }

          // Array parms
          
          columnNumber = 3000;
          for(int i = 0; i < maxarrays; i++, columnNumber++) {
              addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, " + columnNumber + ", 1, 1, NULL, NULL)");
          }

          // Physical drive in array parms
          
          columnNumber = 4000;
          for(int i = 0; i < (maxarrays * maxpd * 3); i++, columnNumber++) {
              addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, " + columnNumber + ", 1, 1, NULL, NULL)");
          }

          // Logical Drive parms
          
          columnNumber = 5000;
          for(int i = 0; i < (maxld * 3); i++, columnNumber++) {
              addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, " + columnNumber + ", 1, 1, NULL, NULL)");
          }

          // Unconfigured Drive parms
          
          columnNumber = 6000;
          for(int i = 0; i < (maxtd * 3); i++, columnNumber++) {
              addVectorForBatchInstall("INSERT INTO StcColumn VALUES (8, " + columnNumber + ", 1, 1, NULL, NULL)");
          }


          // The tab numbers here are the tab values used on the parameter rows: 2 controller, 3
          // hot spares, 4 arrays, 5 logical drives, 6 unconfigured drives.
          addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (8, 2, 'CONTROLLER', 2)");

          addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (8, 3, 'HOT_SPARES', 3)");
          addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (8, 4, 'ARRAYS', 4)");
          addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (8, 5, 'LOGICAL_DRIVES', 5)");
          addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (8, 6, 'UNCONFIGURED_DRIVES', 6)");
          addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (8, 99, 'USER_PARAMETERS', 99)");

          RdmDebug.exit("RDMraidcustom.createStcDbEntries()");
          
          return true;
      }
      
      // Returns the greatest number of hot spares supported by any single controller.
      private final int getMaxHotSpares() {

    	  RdmDebug.entry("RDMraidcustom.getMaxHotSpares()");
          
          int maxtd = 0;
          
          // An empty controller list returns 0, and the generated parm blocks that use this value
          // are then left out.
          for(int i = 0; i < supportedRaidControllers.length; i++) {
              if(supportedRaidControllers[i].maxHotSpares() > maxtd) {
                  maxtd = supportedRaidControllers[i].maxHotSpares();
              }
          }
          
          RdmDebug.exit("RDMraidcustom.getMaxHotSpares()");
          
          return maxtd;
      }
      
      // Returns the greatest total number of logical drives supported by any single controller.
      private final int getMaxLogicalDrives() {

    	  RdmDebug.entry("RDMraidcustom.getMaxLogicalDrives()");

          int maxtd = 0;
          for(int i = 0; i < supportedRaidControllers.length; i++) {
              if(supportedRaidControllers[i].maxTotalLogicalDrives() > maxtd) {
                  maxtd = supportedRaidControllers[i].maxTotalLogicalDrives();
              }
          }
          
          RdmDebug.exit("RDMraidcustom.getMaxLogicalDrives()");
          
          return maxtd;
      }

      // We want a list of the greatest # of physical drives in an array across controllers, not
      // the total's because each array has its own list of physical drives, so we only need 
      // to account for physical drives in an array.
      private final int getMaxPhysicalDrivesInArray() {

    	  RdmDebug.entry("RDMraidcustom.getMaxPhysicalDrivesInArray()");
    		 
          int maxpd = 0;
          for(int i = 0; i < supportedRaidControllers.length; i++) {
              if(supportedRaidControllers[i].maxPhysicalDrivesInArray() > maxpd) {
                  maxpd = supportedRaidControllers[i].maxPhysicalDrivesInArray();
              }
          }

          RdmDebug.exit("RDMraidcustom.getMaxPhysicalDrivesInArray()");
          
          return maxpd;
      }
      
      private final int getMaxArrays() {

    	  RdmDebug.entry("RDMraidcustom.getMaxArrays()");
    		 
          int maxarrays = 0;
          for(int i = 0; i < supportedRaidControllers.length; i++) {
              if(supportedRaidControllers[i].maxArrays() > maxarrays) {
                  maxarrays = supportedRaidControllers[i].maxArrays();
              }
          }

          RdmDebug.exit("RDMraidcustom.getMaxArrays()");
          
    		 
          return maxarrays;
      }

      private final int getMaxTotalPhysicalDrives() {

    	  RdmDebug.entry("RDMraidcustom.getMaxTotalPhysicalDrives()");

          int maxpd = 0;

          for(int i = 0; i < supportedRaidControllers.length; i++) {
              if(supportedRaidControllers[i].maxTotalPhysicalDrives() > maxpd) {
                  maxpd = supportedRaidControllers[i].maxTotalPhysicalDrives();
              }
          }

          RdmDebug.exit("RDMraidcustom.getMaxTotalPhysicalDrives()");
          
          return maxpd;
      }

      /**
       * This method will copy a binary file from the resource jar file to the
       * specified location using the specified file name.
       * @param resource name of the resource to be installed
       * @param filename name of the installed resource
       */

     private final void installBatchFile(String resource, String filename) {

         RdmDebug.entry("RDMraidcustom.installBatchFile()");
 
         InputStream inst = TWGEnvironment.getResourceAsStream(resource); 
         try {
	         if(inst != null) {
	             BufferedInputStream bos = new BufferedInputStream(inst);
	             // The whole resource is read into memory. If it is empty, no file is written and
	             // no error is raised.
	             ByteArrayOutputStream data = new ByteArrayOutputStream();
	             RdmUtil.streamCopy(bos, data, 4);
	             if(data.size() > 0) {
	                 byte[] buffer = data.toByteArray();
	                 // An existing file at filename is overwritten.
	                 FileOutputStream fos = new FileOutputStream(filename);
	                 fos.write(buffer);
	                 fos.close();
	             }
	             bos.close();
	         }
         } catch (IOException ioe) {
			 TWGRas.error(4294967296L, "Error creating raidcstm.bat in template directory " + ioe.getMessage());
			 JOptionPane.showMessageDialog(null, 
					 "IOException installing raidcustom template - " + ioe.getMessage(),  
					 "IOException installing raidcustom template - " + ioe.getMessage(), 
					 JOptionPane.ERROR_MESSAGE);
			 // This aborts the whole install or upgrade instead of returning false. The dialog is
			 // shown first so the failure is visible.
			 throw new RuntimeException();
         }
         RdmDebug.exit("RDMraidcustom.installBatchFile()");
     }
     
      // Doubles single quotes so the text can sit inside an SQL string literal.
      private static String escapeSqlText(String s) {
          if (s == null) {
              return s;
          }
          StringBuffer sb = new StringBuffer();
          RdmUtil.duplicateSingleQuotes(s, sb);
          return sb.toString();
      }

      // Field initialization run from the constructor

      private final void initFields() {

         dbCommand = null;
         
         // The bundle must be an RDMResourceBundle. Otherwise the cast throws during construction.
         nlsBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.raidcustom.nls.RaidcustomNLS");

      }

     /**
      * Constructor that takes a dropFile name and directory where
      * the dropFile resides.
       * @param sDropFileName File name to be used for install
       * @param sFileDir Directory where the dropFile resides
      */

      public RDMraidcustom(String sDropFileName, String sFileDir) {

         // Call the parent class's constructor

         super(sDropFileName, sFileDir);

         initFields();
         
         // The controller list must be loaded here, because every getMax method reads it during
         // install.
         supportedRaidControllers = RaidController.getSupportedControllers();

      }

}
