package com.ibm.rdm.template.scan;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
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
import com.tivoli.twg.libs.TWGEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

public class RDMscan extends TemplateInstall implements
      TaskCommonConstants, ScanTemplateConstants, StcConstants {

   private long lBuiltInTaskToid;
   private long lTemplateToid;
   private String sBuiltInTaskID;
   private String sBuiltInTaskName;
   private String sBuiltInTaskParentID;

   private RDMResourceBundle nlsBundle;

   String[][] scanLangStrData;
   int[] scanLangIntData;

   // Strings used throughout the initdb SQL statements
   // to eliminate "magic strings" - easier to read and maintain

   // Commonly used SQL strings

   String sComma;
   String sCommaSQ;
   String sSQComma;
   String sSQCommaSQ;
   String sEndParen;
   String sBlankField;
   String sSQ;
   String sNull;

   public RDMscan(String rootDirString, String templateName) {
      super(rootDirString, templateName);
      initFields();
   }

   public boolean initInstall() {
      sTemplateName = "Scan";
      lTemplateId = 9;
      return this.install();
   }

   // Recovers (deletes) the current install for this template.

   public boolean doRecoverFreshInstall() {
      RdmDebug.entry("RDMscan.doRecoverFreshInstall()");

      TemplateDelete tmpltHandler;

      tmpltHandler = new ScanTemplateDelete();
      tmpltHandler.deleteTemplate("Scan", 9, "Scan");

      RdmDebug.exit("RDMscan.doRecoverFreshInstall()");
      return true;
   }

   // Nothing needs to be undone after a failed upgrade of this template.

   public boolean doRecoverUpgradeInstall() {
      RdmDebug.entry("RDMscan.doRecoverUpgradeInstall()");

      RdmDebug.exit("RDMscan.doRecoverUpgradeInstall()");
      return true;
   }

   // Runs the version specific upgrade steps in order; stops at the first
   // one that fails.

   public boolean doUpgradeInstall() {
      RdmDebug.entry("RDMscan.doUpgradeInstall()");
      // The steps run from oldest to newest. Each one returns true without doing anything when the
      // installed version is already newer than its own level, so running the whole chain again
      // skips the finished steps.
      if (!doUpgrade411patch2()) {
         RdmDebug.exit("RDMscan.doUpgrade411Patch2(failed)");
         return false;
      }

      if (!doUpgrade411patch3()) {
         RdmDebug.exit("RDMscan.doUpgrade411Patch3(failed)");
         return false;
      }

      if (!doUpgrade420()) {
         RdmDebug.exit("RDMscan.doUpgradeInstall420(failed)");
         return false;
      }
      
      RdmDebug.exit("RDMscan.doUpgradeInstall()");
      return true;
   }

   // Upgrade steps for RDM 4.1 patch 2: installs SystemNaming.properties and
   // adds the SystemNaming template parameter.

   private final boolean doUpgrade411patch2() {
      String sSharePath;
      boolean rejected ;

      rejected = false;
      RdmDebug.entry("RDMscan.doUpgrade411patch2()");

      try
      {
          // A true result means the installed level is already past 4.1 patch 2. The step is then
          // skipped and counts as a success.
          rejected = rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p2);
      }
      catch (Exception e)
      {
          RdmDebug.error("RDMscan.doUpgrade411patch2 - exception with versions", e);
          // A failure to compare versions stops the whole upgrade chain, because doUpgradeInstall
          // stops at the first false.
          return false;
      }
      if (rejected)
      {
          return true;
      }

      // copy SystemNaming.properties file to ROOT/templates/Scan/9 dir
      sSharePath = getTemplateRoot()
            + File.separator + Integer.toString(9);

      installTemplateFile(
            "com/ibm/rdm/template/scan/SystemNaming.properties", sSharePath
                  + File.separator + "SystemNaming.properties");

      // create dbvector
      createVectorForBatchInstall();

      // ADD THE NEW TEMPLATE PARM SystemNaming for template ID = 9
      this
            .addVectorForBatchInstall(TaskUtil
                  .insertToTemplateParam(
                        9,
                        1003,
                        "SystemNaming",
                        String
                              .valueOf(0),
                        "The flag for systemNaming", 2, 0, 0, 1, 0, 1));

      // run command to DB
      if (!executeVectorForBatchInstall()) {
         RdmDebug.debug("RDMscan.executeVectorForBatchInstall() failed ");
         RdmDebug.exit("RDMscan.doUpgrade411patch2(failed)");
         return false;
      }
      RdmDebug.exit("RDMscan.doUpgrade411patch2(OK)");
      return true;
   }

   // Upgrade steps for RDM 4.2.0: marks the template and its basic task as
   // built in, adds the fibre config parameters, replaces the command lists
   // of all Scan tasks and copies SystemNaming.properties to the local dir.

   private final boolean doUpgrade420() {
      
      RdmDebug.entry("RDMscan.doUpgrade420()");

      try
      {
          if (rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420))
          {
              RdmDebug.exit("RDMscan.doUpgrade420(no upgrade needed");
              return true;
          }
      }
      catch (Exception e)
      {
          RdmDebug.error("RDMscan.doUpgrade420 - exception with versions", e);
          return false;
      }

      long builtInToid;      
      long builtInTaskToid;  

      String builtInTemplateId;  
      String builtInTaskId;  
      String sBaseDir;
      String sTgtCfgFile;
      
      ArrayList alObject ;   
      // create dbvector
      createVectorForBatchInstall();
      // Set the template as built in
      builtInTemplateId = "ibm|rdm|Scan";
      // A toid of 0 means the built-in template was not found. That fails the upgrade, because
      // nothing else in this step can be tied to it.
      builtInToid = RdmTaskUtil.findBuiltInToid(builtInTemplateId);
      if (builtInToid == 0)
      {
          RdmDebug.debug("RDMscan.doUpgrade420(builtInTemplateToid 0)"+builtInTemplateId);
          RdmDebug.exit("RDMscan.doUpgrade420(failed)");
          return false;
      }
      // builtIn = 1 marks the template row. The Basic Scan task below gets 2, the same values that
      // createScanDbRows writes on a fresh install.
      this.addVectorForBatchInstall("UPDATE taskGeneral SET builtIn = 1 WHERE toid = "+builtInToid);
      
      // Set the task as builtIn
      
      builtInTaskId = "ibm|rdm|Scan|Basic Scan";
      builtInTaskToid = RdmTaskUtil.findBuiltInToid(builtInTaskId);
      // A missing Basic Scan task is only logged. The rest of the 4.2.0 upgrade still runs.
      if (builtInTaskToid == 0)
      {
          RdmDebug.debug("RDMscan.doUpgrade420(builtInTaskToid 0)"+builtInTaskId);
      } else
      {
          this.addVectorForBatchInstall("UPDATE taskGeneral SET builtIn = 2 WHERE toid = "+builtInTaskToid);
      }
      
      // Add FibreCfg parameters 1004 through 1011
      
      addTemplateParameterForFibreCfg();
      
      // Now do the same for the tasks
      
      // List of all TASK toid for Scan (ID = 9)
      
      String sqlQuery ;
      // This selects every task of template 9, the template's own row included. Each one gets a
      // fresh command list and the eight fibre parameters.
      sqlQuery = "SELECT toid FROM taskGeneral WHERE templateId = "+9+" ORDER BY toid";

      alObject = runDbQuery(sqlQuery,
            "com.ibm.rdm.base.DbColumnReturnSingleLong") ;
      
      for (int i = 0; i < alObject.size(); i++)      
      {
          long taskToid   ;  
          DbColumnReturnSingleLong  dbColRJ  ;
          dbColRJ  = (DbColumnReturnSingleLong) alObject.get(i);              
          taskToid = dbColRJ.getValue() ;
          replaceExistingCommandList("com/ibm/rdm/template/scan/CommandList",taskToid);
          // The parameters are inserted without first checking whether they exist. This relies on
          // the version check above so that the step runs only once per install.
          addTaskParametersForFibreCfg(taskToid);
      }
      
      String newcfgFile;
      // The source is the file that doUpgrade411patch2 or doFreshInstall placed under
      // ROOT/templates/Scan/9.
      newcfgFile = getTemplateRoot()   + File.separator
            + Integer.toString(9) + File.separator
            + "SystemNaming.properties";
      sBaseDir = RdmSystemValues.getBase();
      sTgtCfgFile = sBaseDir 
       + File.separator + "local"+ File.separator + "SystemNaming.properties" ;

      if (RdmUtil.copyFileFromFileSystem(true, newcfgFile,sTgtCfgFile)){
          RdmDebug.error("Failed to copy systemNaming.properties to rdm local directory");
      }
      
      // The taskGeneral updates, the template parameters and the task parameters queued above are
      // all written in this single batch.
      if (!executeVectorForBatchInstall()) 
      {
         RdmDebug.debug("RDMscan.executeVectorForBatchInstall() failed ");
         RdmDebug.exit("RDMscan.doUpgrade420(failed)");
         return false;
      }      
      RdmDebug.exit("RDMscan.doUpgrade420(OK)");
      return true;
   }
   
   // Upgrade steps for RDM 4.1 patch 3: adds the SystemNaming parameter to
   // every Scan task that does not have it yet.

   private final boolean doUpgrade411patch3() {
      boolean bRc;

      ArrayList alScanTaskParmId;
      DbColumnReturnSingleLong rowScanTaskParmId;

      long mTaskToidBuff;


      RdmDebug.entry("RDMscan.doUpgrade411patch3()");

      // check if Install for SystemNaming parameter for all Scan task is needed
      try
      {
          // This is skipped when the installed level is already past 4.1 patch 3.
          bRc = rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p3);
          if (bRc)
          {
              return true;
          }
      }
      catch (Exception e)
      {
          RdmDebug.error("RDMscan.doUpgrade411patch3 - exception with versions", e);
          return false;
      }


      // create dbvector
      createVectorForBatchInstall();

      // Get list of all TASK toid for Scan (ID = 9)
      alScanTaskParmId = runDbQuery(
            "SELECT Toid From TaskGeneral  WHERE TemplateID =9",
            "com.ibm.rdm.base.DbColumnReturnSingleLong");
      for (int i = 0; i < alScanTaskParmId.size(); i++)
      {
         rowScanTaskParmId = (DbColumnReturnSingleLong) alScanTaskParmId.get(i);
         mTaskToidBuff = rowScanTaskParmId.getValue();

         // ADD THE NEW TASK PARM FOR EACH TASK ID = 1003(systemNaming)

         if (!this.IsParmIdExistInTask(1003, mTaskToidBuff))
         {
            this
                  .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                        + mTaskToidBuff
                        + sComma
                        + "1003" // id
                        + sCommaSQ
                        + String
                              .valueOf(0)
                        + sSQComma + '0' // restrict
                        + sEndParen);
         }
      }

      // run command to DB
      if (!executeVectorForBatchInstall())
      {
         RdmDebug.debug("RDMscan.executeVectorForBatchInstall() failed ");
         RdmDebug.exit("RDMscan.doUpgrade411patch3(failed)");
         return false;
      }

      RdmDebug.exit("RDMscan.doUpgrade411patch3(OK)");

      return true;
   }

   public boolean doFreshInstall() {

      int iTmp; // working integer
      Properties pTaskProperties;
      boolean bRc; // true/false return from called methods
      String sFileSeparator; // local version of File.separator
      String sSharePath; // path to where to put installed files
      String sTaskPath; // per task directory below sSharePath

      RdmDebug.entry("RDMscan.doFreshInstall()");

      iTmp = 0;
      pTaskProperties = new Properties();

      // Create a batch install vector to be executed by the method
      // 'executeVectorForBatchInstall'.

      createVectorForBatchInstall();

      // ***** ***** Do the template task installs ***** *****

      // Setup the properties and subtasks for the first task
      setTaskPropDefaults(pTaskProperties, "ibm|rdm", "Scan", true,
            "com.ibm.rdm.template.scan.nls.ScanNLS",
            "com.ibm.rdm.template.scan.ScanTemplateManager",
            "/com/ibm/rdm/template/scan/ScanHelp");
      // iTmp++ numbers the subtasks 0 and 1 in the order they are added.
      addTaskPropSubtask(pTaskProperties, "NewTask", iTmp++,
            "TmpltCreateTask,51", "TaskIcon",
            "interactive:true | server:false | client:ignore | targeted:none",
            "");
      addTaskPropSubtask(pTaskProperties, "TemplateProperties", iTmp++,
            "TmpltProperties,52", "TaskIcon",
            "interactive:true | server:false | client:ignore | targeted:none",
            "");

      bRc = createTask(pTaskProperties);
      if (!bRc) {
         return false;
      }

      // lTaskObjectID is read right after each createTask call, so it must be captured before the
      // next createTask runs. Otherwise the template toid would be replaced by the built-in task
      // toid.
      lTemplateToid = lTaskObjectID;
      // The parent ID must be read here, before prepareBuiltInTaskProperties clears the same
      // Properties object. The built-in task ID is built from it.
      sBuiltInTaskParentID = pTaskProperties.getProperty("TaskID");
      prepareBuiltInTaskProperties(
            "com/ibm/rdm/template/scan/ScanBuiltIn.properties",
            pTaskProperties);
      bRc = createTask(pTaskProperties);
      if (!bRc) {
         return false;
      }
      // This toid names the built-in task's directory, its taskGeneral row, its taskParameter
      // rows, its STC client rows and the ScanDefaultTaskToid value. Every step that uses it must
      // therefore run after this line.
      lBuiltInTaskToid = lTaskObjectID;

      // The rows are only queued into the batch vector here. Nothing reaches the database until
      // executeVectorForBatchInstall runs at the end of doFreshInstall.
      bRc = createScanDbRows();
      if (!bRc) {
         RdmDebug.exit("RDMscan.doFreshInstall()");
         return false;
      }

      bRc = createStcDbRows();
      if (!bRc) {
         RdmDebug.exit("RDMscan.doFreshInstall()");
         return false;
      }

      // Build the ROOT/templates/Scan directory
      sSharePath = getTemplateRoot()
            + File.separator + Integer.toString(9);
      // The per-template directory must exist before the per-task subdirectories below it are
      // created. mkdir creates only one level, so the order of these calls matters.
      new File(sSharePath).mkdir();
      // Build the ROOT/templates/Scan/x directory for the template
      sTaskPath = sSharePath + File.separator + Long.toString(lTemplateToid);
      new File(sTaskPath).mkdir();
      // Install the CommandList into the ROOT/templates/Scan/x
      // directory for the template
      installCommandList("com/ibm/rdm/template/scan/CommandList",
            sTaskPath + File.separator + "CommandList");
      // Build the ROOT/templates/Scan/y directory for the builtIn task
      sTaskPath = sSharePath + File.separator + Long.toString(lBuiltInTaskToid);
      new File(sTaskPath).mkdir();
      // Install the CommandList into the ROOT/templates/Scan/y
      // directory for the builtIn task
      installCommandList("com/ibm/rdm/template/scan/CommandList",
            sTaskPath + File.separator + "CommandList");

      // prepareTaskEnvFile writes into the built-in task directory, so it has to run after that
      // directory is created.
      prepareTaskEnvFile();

      // create STC client-side task data rows for this template.
      createStcClientTaskDataRows();

      // copy SystemNaming.properties file to ROOT/rdm/local dir
      sSharePath = RdmSystemValues.getBase();
      sFileSeparator = File.separator;

      installTemplateFile(
            "com/ibm/rdm/template/scan/SystemNaming.properties",
            sSharePath + sFileSeparator + "local" + sFileSeparator
                  + "SystemNaming.properties");

      // run command to DB
      if (!executeVectorForBatchInstall()) {
         RdmDebug.debug("RDMscan.executeVectorForBatchInstall() failed ");
         RdmDebug.exit("RDMscan.doFreshInstall(failed)");
         return false;
      }

      RdmDebug.exit("RDMscan.doFreshInstall(OK)");

      return true;
   }

   private final void prepareTaskEnvFile() {
      // This points to the built-in task directory that doFreshInstall creates. lBuiltInTaskToid
      // must already be set when this is called.
      String sSharePath = getTemplateRoot()
            + File.separator + Integer.toString(9)
            + File.separator + Long.toString(lBuiltInTaskToid);
      String taskEnvFileName = sSharePath + File.separator + "taskenv.bat";
      PrintStream pstEnvFile = null;
      FileOutputStream fileOutputStream = null;

      try {
         fileOutputStream = new FileOutputStream(taskEnvFileName);
      } catch (FileNotFoundException e) {
         RdmDebug.error("RDMscan create taskenv.bat exception " + e.getMessage());
      }
      pstEnvFile = new PrintStream(fileOutputStream);
      // create taskenv.bat with "set HasPrompt=0" in it.

      RdmUtil.doPSPrintLine(pstEnvFile, "set HasPrompt=0");

      pstEnvFile.close();
   }

   private final void prepareBuiltInTaskProperties(String rsrcPropPath,
         Properties taskProperties) {
      // Create a locale specific task name and the task ID for the BuiltIn
      // task.

      InputStream istmPropFileStream;

      // The title comes from the NLS bundle, so it follows the locale. The task ID does not use
      // the title, so it stays fixed.
      sBuiltInTaskName = nlsBundle
            .getMessage("SCAN_BuiltIn_tfTaskName");
      // Example: a parent "ibm|rdm|Scan" gives "ibm|rdm|Scan|Basic Scan". doUpgrade420 looks up
      // the task by this same string.
      sBuiltInTaskID = sBuiltInTaskParentID
            + "|Basic Scan";

      // Copy the property name and values from the BuiltIn task properties file
      // into the properties list. These properties are used to create the
      // BuiltIn task.

      taskProperties.clear();
      istmPropFileStream = null;

      try {
         
         istmPropFileStream = TWGEnvironment.getResourceAsStream(rsrcPropPath);               
         // If loading fails, only the error is logged. The three keys set below are still put into
         // whatever properties are present.
         taskProperties.load(istmPropFileStream);
      } catch (IOException e) {
         RdmDebug.error("RDMscan IOException " + e.getMessage());
      } finally {
         if (istmPropFileStream != null) {
            try {
               istmPropFileStream.close();
            } catch (IOException e) {
               RdmDebug.error("RDMscan IOException " + e.getMessage());
            } finally {
               istmPropFileStream = null;
            }
         }
      }

      // Replace the property values for TaskID, ParentTaskID, and Title with
      // the proper values for the BuiltIn task in this template.

      taskProperties.put("TaskID", sBuiltInTaskID);
      taskProperties.put("ParentTaskID", sBuiltInTaskParentID);
      taskProperties.put("Title", sBuiltInTaskName);

      return;
   }

   /*
    * Method that creates the client-side STC TaskData rows for this template.
    */
   public void createStcClientTaskDataRows()
   {
       // built-in task data only, template has none

       //build row for Template CiId
       
       buildStcClientTaskDataRows(9L, lBuiltInTaskToid);
       
       // prompt text language (parameter 1001) set to 1
       buildStcClientTaskDataRows(lBuiltInTaskToid, 1001, "1");
              
       // prompt timeout (parameter 1002) set to 20 seconds
       buildStcClientTaskDataRows(lBuiltInTaskToid, 1002, "20");        
     
     }

   // This method will create server-side STC template information for this
   // template. This includes: 1- STC template table column definition rows
   // 2- STC server template tab definition rows
   //
   // The following tables are filled in:
   // StcColumn
   // StcTabByTemplate

   private final boolean createStcDbRows() {
      // 2000001 is the SystemName parameter defined in createTemplateParameterRows, so this column
      // shows that parameter.
      int iParmID;

      iParmID = 2000001;
      this
            .addVectorForBatchInstall("INSERT INTO StcColumn VALUES ("
                  + 9
                  + sComma
                  + iParmID
                  + sComma
                  + '1' // Column displays on tab
                  + sComma
                  + '1'
                  + sComma // editable
                  + sNull
                  + sComma
                  + sNull
                  + sEndParen);

      this
            .addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES ("
                  + 9
                  + sComma
                  + '1'
                  + sCommaSQ
                  + "GENERAL"
                  + sSQComma + '1'
                  + sEndParen);

      this
            .addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES ("
                  + 9
                  + sComma
                  + '2'
                  + sCommaSQ
                  + "SCAN PROMPT"
                  + sSQComma + '2'
                  + sEndParen);

      this
            .addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES ("
                  + 9
                  + sComma
                  + "99"
                  + sCommaSQ
                  + "USER_PARAMETERS"
                  + sSQComma + "99"
                  + sEndParen);

      // done
      return true;
   }

   // This method creates the template parameter rows for this template.

   private final void createTemplateParameterRows() {

      RdmDebug.entry("createTemplateParameterRows() in RDMscan ");

      String sParmDefVal;
      String sDescription;

      // Scan prompt text language parm

      sParmDefVal = String.valueOf(1);
      sDescription = "User parameters used are of English prompt text";

      // The trailing integers of each insertToTemplateParam call follow the one order that helper
      // defines. The built-in task's taskParameter rows, and their restrict values, are written to
      // match these parameter IDs.
      this.addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
            9,
            1001,
            "PromptTextLanguage", sParmDefVal,
            sDescription,
            1,
            0,
            0,
            1,
            1,
            1));

      // Scan TimeoutSec parm

      sParmDefVal = "20";
      sDescription = "Timeout seconds for each prompt";

      this.addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
            9,
            1002,
            "PromptTimeout", sParmDefVal,
            sDescription,
            1,
            0,
            0,
            1,
            1,
            1));

      // Scan System Name parm

      sParmDefVal = "";
      sDescription = "The name of the systems used by STC";

      this.addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
            9,
            2000001,
            "SystemName", sParmDefVal,
            sDescription,
            3,
            1,
            1,
            1,
            1,
            0));

      // Scan ignore Failure parm

      sParmDefVal = "0";
      sDescription = "System level flag to ignore qualification failure";

      this.addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
            9,
            2000003,
            "IgnoreFailure", sParmDefVal,
            sDescription,
            1,
            -1,
            -1,
            0,
            1,
            0));

        // Scan systemNaming parm

       sParmDefVal = String.valueOf(0);
       sDescription = "The flag for systemNaming";

       // This is the same definition that doUpgrade411patch2 adds to older installs.
       this.addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
           9,
           1003,
           "SystemNaming", sParmDefVal,
           sDescription,
           2,
           0,
           0,
           1,
           0,
           1));
             
      // Scan FibreCfgCommand parms

      addTemplateParameterForFibreCfg();      

      //-----------------------------------------------------------------
      
      RdmDebug.entryExit("createTemplateParameterRows() in RDMscan");

      return;
   }

    private final void addTemplateParameterForFibreCfg()
    {
        // These are the parameters 1004 to 1011
        for (int kk=0;kk<8 ; kk++)
        {
            this
            .addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
                    9,
                    1004+kk, "FibreConfigCommand"
                    + kk, "",
                    "Fibre Config Command for Scan",
                    3,
                    0,
                    0,
                    1,
                    1,
                    1));
            
        }
        
    }
      
    
    // Add the Scan fibrecfg parameters to an existing Scan task
    private final void addTaskParametersForFibreCfg(long taskToid)
    {
        // These are the parameters 1004 to 1011
        for (int kk=0;kk<8 ; kk++)
        {
            // Use the restrict = 0
            this
            .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                    + taskToid
                    + sComma
                    + (1004 + kk)
                    + sCommaSQ
                    + sSQComma + '0'
                    + sEndParen);
        }
        
    }
    
   // This method creates the template, task general, system parameter,
   // template parameter, prompt language and task parameter rows for this
   // template and its built-in task.

   private final boolean createScanDbRows() {

      String sTemplateAliases;
      String sCiClassName;
      String sTaskDriverClassName;
      String sTaskValidationClassName;
      String sTaskQualificationClassName;

      String sTaskUpdateClassName;
      int iTaskStepCount;

      String sFormatString;
      String sClassName;

      // Insert into lastUsedTableKeys
      // User Parameter range 1000000-1999999
      // Prompt Parameters range 1100-999999

      sClassName = "com.ibm.rdm.template.base.TemplateDeleteImageBase";

      // The user parameter keys start at 1000000 and stay below 2000000, so they stay clear of the
      // 2000001 and 2000003 system parameters.
      this
            .addTableLastKeyUsed(
                  "ScanUserParamNextId",
                  1000000,
                  RdmUtil
                        .substituteSubstring(
                              "SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 1000000 and parmId < 2000000",
                              "%1", String.valueOf(9)));

      // The prompt parameter keys run from 1100 to 999999. This is above the fixed IDs 1001 to
      // 1011 used by this template.
      this.addTableLastKeyUsed(
            "ScanPromptParamNextId",
            1100,
            RdmUtil
                  .substituteSubstring(
                        "SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = 9 and parmId >= 1100 and parmId < 1000000",
                        "%1", String.valueOf(9)));

      // Values common to all rows

      sTemplateAliases = "";
      sCiClassName = "";
      sTaskDriverClassName = "com.ibm.rdm.template.scan.ScanTaskDriver";
      sTaskValidationClassName = "com.ibm.rdm.template.scan.ScanValidation";
      sTaskQualificationClassName = "com.ibm.rdm.template.scan.ScanQualification";
      sTaskUpdateClassName = "com.ibm.rdm.template.scan.ScanTaskUpdate";
      iTaskStepCount = 0;

      this
            .addVectorForBatchInstall(buildTemplateInstallString(
                  9,
                  nlsBundle
                        .getMessage("TemplateTitle"),
                  1000, sTemplateAliases, sCiClassName, "",
                  sClassName, lTemplateToid, sTaskDriverClassName,
                  sTaskValidationClassName, sTaskQualificationClassName, "",
                  iTaskStepCount, sTaskUpdateClassName,
                  "com.ibm.rdm.template.scan.ScanStcHelper", "scan"));

      // taskGeneral Row for the template
      sFormatString = nlsBundle
            .getMessage("SCAN_TemplateProperty_taTaskDesc");
      // The template row uses builtIn value 0 here. doUpgrade420 later sets the template to 1 on
      // upgraded installs.
      this
            .addVectorForBatchInstall(buildTaskGeneralRow(lTemplateToid,
                  9, sFormatString, 0,
                  1,
                  0,
                  0,
                  1,
                  1));

      // taskGeneral Row for the built in task
      sFormatString = nlsBundle
            .getMessage("SCAN_BuiltIn_taTaskDesc");
      // The built-in task gets builtIn value 2, matching the update in doUpgrade420.
      this
            .addVectorForBatchInstall(buildTaskGeneralRow(lBuiltInTaskToid,
                  9, sFormatString, 1,
                  1,
                  0,
                  0,
                  1,
                  2));

      // save the BuiltIn task as the default in RdmSystemParms

      this
            .addVectorForBatchInstall(new StringBuffer()
                  .append("INSERT INTO RdmSystemParms VALUES (")
                  .append(sSQ)
                  .append(
                        "ScanDefaultTaskToid")
                  .append(sSQCommaSQ).append(lBuiltInTaskToid).append(
                        sSQComma).append('1').append(sEndParen)
                  .toString());

      // enable Scan at install

      this
            .addVectorForBatchInstall(new StringBuffer()
                  .append("INSERT INTO RdmSystemParms VALUES (")
                  .append(sSQ)
                  .append(
                        "ScanEnabled")
                  .append(sSQCommaSQ)
                  .append(1)
                  .append(sSQComma).append('1').append(sEndParen)
                  .toString());

      // Create Template Parameter Rows

      createTemplateParameterRows();

      // create data tables needed for prompting

      runDbDropTable("DROP TABLE scanLang");
      this
            .addVectorForBatchInstall("CREATE TABLE ScanLang ("
                  + "    langId INTEGER NOT NULL, "
                  + "    langShortName VARCHAR(10) NOT NULL, "
                  + "    langName VARCHAR(64) NOT NULL, "
                  + "    langNLSKey VARCHAR(64), "
                  + "PRIMARY KEY (langId))");

      runDbDropTable("DROP TABLE scanPromptAndLang");
      this
            .addVectorForBatchInstall("CREATE TABLE scanPromptAndLang ("
                  + "    promptParmId INTEGER NOT NULL, "
                  + "    promptLangId INTEGER NOT NULL, "
                  + "PRIMARY KEY (promptParmId, promptLangId))");

      // create taskParameter data rows for Scan template
      this
            .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                  + lTemplateToid
                  + sComma
                  + "1001"
                  + sCommaSQ
                  + '1'
                  + sSQComma
                  + '0' // restrict
                  + sEndParen);

      this
            .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                  + lTemplateToid
                  + sComma
                  + "1002"
                  + sCommaSQ
                  + "20"
                  + sSQComma
                  + '0' // restrict
                  + sEndParen);

      this
            .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                  + lTemplateToid
                  + sComma
                  + "1003" // id
                  + sCommaSQ
                  + String
                        .valueOf(0)
                  + sSQComma + '0' // restrict
                  + sEndParen);

      // Create taskParameter data rows for BuiltIn task

      // parm 2000001 (system name) is restricted
      // parm 2000003 (ignore failure) restrict set to -1

      this
            .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                  + lBuiltInTaskToid
                  + sComma
                  + "1001"
                  + sCommaSQ
                  + String.valueOf(1)
                  + sSQComma
                  + '0' // restrict
                  + sEndParen);

      this
            .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                  + lBuiltInTaskToid
                  + sComma
                  + "1002"
                  + sCommaSQ
                  + "20"
                  + sSQComma
                  + '0' // restrict
                  + sEndParen);

      this
            .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                  + lBuiltInTaskToid
                  + sComma
                  + "2000001"
                  + sCommaSQ
                  + sSQComma
                  + '1' // restrict
                  + sEndParen);

      this
            .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                  + lBuiltInTaskToid
                  + sComma
                  + "2000003"
                  + sCommaSQ
                  + '0'
                  + sSQComma + "-1" // restrict
                  + sEndParen);

      this
            .addVectorForBatchInstall("INSERT INTO taskParameter VALUES ("
                  + lBuiltInTaskToid
                  + sComma
                  + "1003" // id
                  + sCommaSQ
                  + String
                        .valueOf(0)
                  + sSQComma + '0' // restrict
                  + sEndParen);
       
      // Add fibre cfg for debugging
       addTaskParametersForFibreCfg(lBuiltInTaskToid);

      // populate the scanLang table with languages

      for (int i = 0; i < scanLangStrData.length; i++) {
         this
               .addVectorForBatchInstall("INSERT INTO scanLang VALUES ("
                     + scanLangIntData[i]
                     + sCommaSQ
                     + scanLangStrData[i][0]
                     + sSQCommaSQ
                     + scanLangStrData[i][1]
                     + sSQCommaSQ
                     + scanLangStrData[i][2]
                     + sSQ
                     + sEndParen);
      }

      return true;
   }

   private final void initFields() {
      // initialize the SQL strings, the NLS bundle and the language data

      sComma = ", ";
      sCommaSQ = ", '";
      sSQComma = "', ";
      sSQCommaSQ = "', '";
      sEndParen = ")";
      sBlankField = "' '";
      sSQ = "'";
      sNull = "NULL";

      // The cast requires that the bundle found under this name is an RDMResourceBundle. Any other
      // type throws a ClassCastException while the object is being constructed.
      nlsBundle = (RDMResourceBundle) ResourceBundle
            .getBundle("com.ibm.rdm.template.scan.nls.ScanNLS");

      scanLangStrData = new String[][] { { "EN", "English",
            "SCAN_NLSKey_Lang_EN" } };
      // Language ID 1 is the default value of PromptTextLanguage (1001).
      scanLangIntData = new int[] { 1 };

   }

}
