/*
 * Installs and upgrades the Donor template (template ID 4) by queuing SQL statements and running
 * them as one batch through the TemplateInstall helpers. A fresh install creates the template task
 * and its built-in "Get Donor" task, copying each new toid out of lTaskObjectID right after its
 * createTask call. It then queues the template, taskGeneral, parameter, STC and image-type rows,
 * creates the per-toid command-list directories and executes the batch. An upgrade runs the 411,
 * 411 update 3 and 420 steps in that order, and each step returns early once the installed version
 * is newer than its target. The SQL fragment fields are set by initFields from the constructor, so
 * they exist before any row is built.
 */
package com.ibm.rdm.template.donor;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskUtil;
import com.ibm.rdm.template.base.TemplateDelete;
import com.ibm.rdm.template.base.TemplateInstall;
import com.ibm.rdm.template.stc.StcConstants;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Installer class for installing RDM Donor template
 * 
 */
public class RDMdonor extends TemplateInstall 
        implements DonorTemplateConst, TaskCommonConstants, StcConstants
{
    // Title of the built-in task
    String sBuiltInTaskName;
    // String to hold parent task ID for the built-in task
    String sBuiltInTaskParentID;
    // String to hold task ID for the built-in task
    String sBuiltInTaskID;

    // Long to hold toid for the built-in task
    long lBuiltInTaskToid;
    // Long to hold toid for the template
    long lTemplateToid;

    // Bundle holding the NLS language strings
    RDMResourceBundle nlsBundle;

    // Some constants for database commands
    String sComma, sCommaSQ, sSQComma, sSQCommaSQ, sEndParen;
    String sBlankField;
    String sSQ, sNull;

    /**
     * method that begins the install by calling install
     * 
     * @return true - install successful
     */
    public boolean initInstall()
    {
        // Name and ID are set before install() runs; 4 is the same template ID that every query
        // and row in this class uses.
        sTemplateName = "Donor";
        lTemplateId = 4;
        return install();
    }

    /**
     * method to drive upgrade install for DONOR tables
     * 
     * @return true if upgrade install success
     */
    public boolean doUpgradeInstall()
    {
        RdmDebug.entry("RDMdonor.doUpgradeInstall()");
        // Steps run oldest first and stop at the first failure, so a failed step leaves every
        // later step unapplied; each step checks the installed version itself and reports true
        // when it has nothing to do.
        if (!doUpgrade411())
        {
            RdmDebug.exit("RDMdonor.doUpgradeInstall(failed)");
            return false;
        }
        if (!doUpgrade411update3())
        {
            RdmDebug.exit("RDMdonor.doUpgradeInstall update3 (failed)");
            return false;
        }
        if (!doUpgrade420())
        {
            RdmDebug.exit("RDMdonor.doUpgradeInstall(failed)");
            return false;
        }
        RdmDebug.exit("RDMdonor.doUpgradeInstall()");
        return true;
    }

    /**
     * recover upgrade install for DONOR template
     * 
     * @return true
     */
    public boolean doRecoverUpgradeInstall()
    {
        // No recovery work is done for an interrupted upgrade: the method only logs entry and exit
        // and reports success.
        RdmDebug.entry("RDMdonor.doRecoverUpgradeInstall()");

        RdmDebug.exit("RDMdonor.doRecoverUpgradeInstall()");
        return true;
    }

    /**
     * recover interrupted fresh install for DONOR
     * 
     * @return true
     */
    public boolean doRecoverFreshInstall()
    {
        RdmDebug.entry("RDMdonor.doRecoverFreshInstall()");
        // Recovery from an interrupted fresh install deletes template 4 through the Donor delete
        // class; the result of deleteTemplate is not checked and true is returned regardless.
        TemplateDelete newDonor = new DonorTemplateDelete();
        newDonor.deleteTemplate("Donor", 4,
                "Donor");
        RdmDebug.exit("RDMdonor.doRecoverFreshInstall()");
        return true;
    }

    private final boolean doUpgrade411()
    {
        RdmDebug.entry("RDMdonor.doUpgrade411()");
        try
        {
            // A version newer than 411 means this step has nothing to do, while an exception from
            // the version check fails the whole upgrade chain.
            if (rdmVersionTemplateInstall.versionNewerThan411())
                return true;
        }
        catch (Exception e)
        {
            RdmDebug.error("RDMdonor.doUpgrade411 - exception " +
                            "with versions", e);
            return false;
        }

        long templateToid = 0;
        long taskToid = 0;

        // update command list for the existing template
        ArrayList returnVal = runDbQuery("SELECT templateToid FROM Template WHERE TemplateId = 4",
                DbColumnReturnSingleLong.class.getName());
        // Only the first row is used; if template 4 has no row, templateToid stays 0 and the task
        // update below is skipped as well.
        if (returnVal.size() > 0)
        {
            templateToid = ((DbColumnReturnSingleLong) returnVal.get(0))
                    .getValue();
            replaceExistingCommandList("com/ibm/rdm/template/donor/CommandList", templateToid);
        }

        // taskGeneral returns the toids associated with the template;
        // the second one gets its command list updated as well
        returnVal = runDbQuery("SELECT toid FROM taskGeneral WHERE templateId = 4 ORDER BY toid",
                DbColumnReturnSingleLong.class.getName());
        // The taskGeneral rows for template 4 are sorted by toid and the second one is taken, e.g.
        // rows 1200 and 1201 give 1201; this needs at least two rows and a template toid found
        // above.
        if (returnVal.size() > 1 && templateToid != 0)
        {
            taskToid = ((DbColumnReturnSingleLong) returnVal.get(1)).getValue();
            replaceExistingCommandList("com/ibm/rdm/template/donor/CommandList", taskToid);
        }

        RdmDebug.exit("RDMdonor.doUpgrade411()");
        return true;
    }

    private final boolean doUpgrade420()
    {
        RdmDebug.entry("RDMdonor.doUpgrade420()");
        // make sure current version is not newer than 420
        try
        {
            // The version check comes before any statement is queued, so an up-to-date or
            // unreadable version leaves the database untouched.
            if (rdmVersionTemplateInstall
                    .versionNewerThanPassedIn(RDMConstants.rdmVersion420))
            {
                RdmDebug.exit("RDMdonor.doUpgrade420(no upgrade needed");
                return true;
            }
        }
        catch (Exception e)
        {
            RdmDebug.error("RDMdonor.doUpgrade420 - exception " +
                            "with versions", e);
            return false;
        }
        // Statements below are only queued; nothing is written until executeVectorForBatchInstall,
        // so an early return discards them all.
        createVectorForBatchInstall();

        // find built in template toid
        String name = "ibm|rdm|Donor";
        // The toid is looked up by task path, and 0 means not found; returning here happens before
        // the batch runs, so no partial update is written.
        long toid = RdmTaskUtil.findBuiltInToid(name);

        if (toid == 0)
        {
            RdmDebug.debug("RDMdonor.doUpgrade420(builtInTemplateToid 0)"
                    + name);
            RdmDebug.exit("RDMdonor.doUpgrade420(failed)");
            return false;
        }
        // update the taskGeneral value
        String sBuiltInTemplateInsert = "UPDATE taskGeneral SET builtIn = 1"
                + " WHERE toid = " + toid;
        addVectorForBatchInstall(sBuiltInTemplateInsert);

        // find built in task
        name = "ibm|rdm|Donor|Get Donor";
        // From here on toid holds the built-in Get Donor task's toid, and it is reused for the
        // taskParameter insert below.
        toid = RdmTaskUtil.findBuiltInToid(name);
        if (toid == 0)
        {
            RdmDebug.debug("RDMdonor.doUpgrade420(builtInTaskToid 0)" + name);
            RdmDebug.exit("RDMdonor.doUpgrade420(failed)");
            return false;
        }
        // update the taskGeneral value
        String sBuiltInTaskInsert = "UPDATE taskGeneral SET builtIn = 3"
                + " WHERE toid = " + toid;
        addVectorForBatchInstall(sBuiltInTaskInsert);

        ArrayList returnValue = runDbQuery(
            "select parmId from TemplateParameter where TemplateId = 4 AND parmId =2001001",
                    DbColumnReturnSingleLong.class.getName());
        int aiiExist = 0;
        // Exactly one row means parameter 2001001 already exists for template 4; otherwise both
        // its template row and the built-in task's row are queued.
        if (returnValue.size() == 1)
            aiiExist = 1;
        if (aiiExist == 0)
        {
            // insert parameter into tables
            String insertParam = TaskUtil.insertToTemplateParam(4,
                    2001001, "InteName", "", //$NON-NLS-1$
                    "The internal name of the image to clone", 3, 1, 1, 1, 1, 0); //$NON-NLS-1$
            addVectorForBatchInstall(insertParam);

            // With toid 1201 this builds INSERT INTO taskParameter VALUES (1201, 2001001, '', 1),
            // where sCommaSQ followed by sSQComma yields an empty string literal.
            insertParam = "INSERT INTO taskParameter VALUES (" + toid + sComma
                    + "2001001" + sCommaSQ + sSQComma + "1" + sEndParen;
            addVectorForBatchInstall(insertParam);
        }
        // For attention flag for existing template only
        String updateAttentionFlag = "UPDATE taskGeneral SET ClientFailQDialogSetting = 3"
                + " WHERE templateId = 4";
        // This update applies to every taskGeneral row of template 4, not only the template and
        // built-in tasks.
        addVectorForBatchInstall(updateAttentionFlag);

        // All statements queued since createVectorForBatchInstall run here together; a failure
        // makes the whole upgrade report false.
        if (!executeVectorForBatchInstall())
        {
            RdmDebug.debug("RDMdonor.executeVectorForBatchInstall() " +
                            "failed ");
            RdmDebug.exit("RDMdonor.doUpgrade420(failed)");
            return false;
        }

        RdmDebug.exit("RDMdonor.doUpgrade420(OK)");
        return true;
    }

    private final boolean doUpgrade411update3()
    {
        RdmDebug.entry("RDMdonor.doUpgrade411update3()");
        ArrayList returnValue = null;
        String taskToid = null;

        // make sure current version is not newer than 411update3
        try
        {
            // Versions newer than 411 update 3 skip this step entirely; a version-check exception
            // fails it.
            if (rdmVersionTemplateInstall
                    .versionNewerThanPassedIn(RDMConstants.rdmVersion411p3))
                return true;
        }
        catch (Exception e)
        {
            RdmDebug.error("RDMscan.doUpgrade411patch2 - exception "
                    + "with versions", e);
            return false;
        }

        // alter table - add column
        String sAddSysprepType = "ALTER TABLE DonorImage ADD COLUMN "
                + "SysprepType INTEGER DEFAULT 1 not null";
        // The ALTER runs at once through runDbUpdate rather than through the batch, so the column
        // exists before the queued UPDATE of DonorImage executes; its result is not checked.
        runDbUpdate(sAddSysprepType);

        createVectorForBatchInstall();

        // default values for some rows

        // defaultParms in TemplateParameter table
        String sDefaultSysprep = "";

        // This builds INSERT INTO templateParameter VALUES (4, 1004, 'SysprepType', '1', 'Type of
        // sysprep used on Donor', 3, 6, 6, 0, 1, 0), the same row that createTemplateParameterRows
        // writes on a fresh install.
        sDefaultSysprep += "INSERT INTO templateParameter VALUES (4"
                + sComma + "1004" + sCommaSQ + "SysprepType"
                + sSQCommaSQ + "1" + sSQCommaSQ
                + "Type of sysprep used on Donor" + sSQComma
                + "3" + sComma + "6" + sComma + "6" + sComma
                + "0" + sComma + "1" + sComma + "0" + sEndParen;
        addVectorForBatchInstall(sDefaultSysprep);

        // taskParameter table
        String sSysprepParam = "";
        String sSysprepParamBuiltIn = "";
        String sSystemName1ID = null;

        String sBuiltInTask = "SELECT Toid FROM TaskGeneral WHERE TemplateID =4";
        returnValue = runDbQuery(sBuiltInTask,
                DbColumnReturnSingleString.class.getName());
        // The toids come back as strings from the first two rows and are concatenated straight
        // into the inserts below, so each of those tasks gets a parameter 1004 row matching the
        // fresh install.
        if (returnValue.size() > 1)
        {
            sSystemName1ID = ((DbColumnReturnSingleString) returnValue
                    .get(0)).getValue();
            taskToid = ((DbColumnReturnSingleString) returnValue
                    .get(1)).getValue();
        }
        // With a toid of 1200 this builds INSERT INTO taskParameter VALUES (1200, 1004, '', 4).
        sSysprepParamBuiltIn += "INSERT INTO taskParameter VALUES ("
                + sSystemName1ID + sComma + "1004" + sCommaSQ + sSQComma
                + "4" + sEndParen;
        addVectorForBatchInstall(sSysprepParamBuiltIn);

        sSysprepParam += "INSERT INTO taskParameter VALUES (" + taskToid
                + sComma + "1004" + sCommaSQ + sSQComma
                + "4" + sEndParen;
        addVectorForBatchInstall(sSysprepParam);

        // StcColumn table
        String createStcC = "INSERT INTO StcColumn VALUES (4"
                + sComma + "1004" + sComma
                + "2" + sComma + "1" + sComma
                + sNull + sComma + sNull + sEndParen;
        // This StcColumn row for parameter 1004 matches the last row that createStcDbRows queues,
        // and sNull is unquoted so both trailing columns are SQL NULL.
        addVectorForBatchInstall(createStcC);

        // Update DonorImage table SysprepType column

        String updateSysprepType = "UPDATE DonorImage SET SysprepType = "
                + "'" + "1" + "'";

        // Every existing DonorImage row is set to 1, written as the quoted literal '1'.
        addVectorForBatchInstall(updateSysprepType);

        // The template parameter, task parameter, StcColumn and DonorImage changes are all written
        // in this one batch.
        if (!executeVectorForBatchInstall())
        {
            RdmDebug.debug("RDMDonor.executeVectorForBatchInstall() failed ");
            return false;
        }

        RdmDebug.exit("RDMdonor.doUpgrade411update3(OK)");
        return true;
    }

    /**
     * method to drive fresh install for Donor tables
     * 
     * @return true if fresh install successful
     */
    public boolean doFreshInstall()
    {
        RdmDebug.entry("RDMdonor.doFreshInstall()");

        // One Properties object serves both createTask calls; prepareBuiltInTaskProperties reads
        // the template's TaskID from it before clearing it.
        Properties taskProperties = new Properties();
    	int iCmdResult = 0;

        // Create a vector to batch up all nonquery database transactions
        createVectorForBatchInstall();

        // Create the Donor template task
        setTaskPropDefaults(taskProperties, "ibm|rdm", "Donor", true,
                "com.ibm.rdm.template.donor.nls.DonorNLS",
                "com.ibm.rdm.template.donor.DonorTemplateMgr",
                "/com/ibm/rdm/template/donor/DonorHelp");
        
        // createTask leaves the new task's toid in lTaskObjectID, which the next createTask
        // overwrites, so it is copied straight into lTemplateToid.
        if (!createTask(taskProperties))
        {
            RdmDebug.exit("RDMdonor.doFreshInstall()");
            return false;
        }
        // lTemplateToid must be set here because createGetDonorDbRows and the command-list
        // directory both use it.
        lTemplateToid = lTaskObjectID;

        // Create properties for the built in task

        prepareBuiltInTaskProperties("com/ibm/rdm/template/donor/DonorBuiltIn.properties", taskProperties);

        // Create Donor template for built in task
        if (!createTask(taskProperties))
        {
            RdmDebug.exit("RDMdonor.doFreshInstall()");
            return false;
        }
        // The built-in task's toid is kept for its taskGeneral and taskParameter rows, its
        // command-list directory and its STC client rows.
        lBuiltInTaskToid = lTaskObjectID;

        // Both row builders only queue statements and, as written, return true; a false return
        // would abandon the queued batch before execution.
        if (!createGetDonorDbRows())
        {
            RdmDebug.exit("RDMdonor.doFreshInstall()");
            return false;
        }

        // StcColumn and StcTabByTemplate tables
        if (!createStcDbRows())
        {
            RdmDebug.exit("RDMdonor.doFreshInstall()");
            return false;
        }

        createDonorTables();
        // create rows for Donor image type table
        createDonorImageTypeDbRows();

        // Create the template directory that holds the command lists
        String templateDir = getTemplateRoot() + File.separator
                + "4";
        (new File(templateDir)).mkdir();
        
        // the subdir where the command list
        // for the template will live
        String templateToidDir = templateDir + File.separator + lTemplateToid;
        (new File(templateToidDir)).mkdir();

        // mkdir creates one level at a time, so the template directory is made before the toid
        // directory; e.g. toid 1200 puts the list at root/4/1200/CommandList, and the mkdir
        // results are not checked.
        installCommandList("com/ibm/rdm/template/donor/CommandList", templateToidDir + File.separator
                + "CommandList");

        String builtInDir = templateDir + File.separator + lBuiltInTaskToid;
        (new File(builtInDir)).mkdir();

        // The same command-list resource is copied a second time under the built-in task's own
        // toid directory.
        installCommandList("com/ibm/rdm/template/donor/CommandList", builtInDir + File.separator
                + "CommandList");

        // STC client task data rows are built for template 4 and the built-in task toid before the
        // batch runs.
        buildStcClientTaskDataRows(4, lBuiltInTaskToid);

        // Start the batch insert process
        if (!executeVectorForBatchInstall())
        {
            // Directories and command lists created above remain on disk when the batch fails;
            // only the database rows depend on this call.
            RdmDebug.debug("RDMdonor.executeVectorForBatchInstall() " +
                            "failed ");
            RdmDebug.exit("RDMdonor.doFreshInstall()");
            return false;
        }

        RdmDebug.exit("RDMdonor.doFreshInstall()");
        return true;
    }

    /**
     * Must be called after the template's createTask, since it takes the template TaskID as the
     * parent; if TaskID is ibm|rdm|Donor, the child ID becomes ibm|rdm|Donor|Get Donor.
     */
    private final void prepareBuiltInTaskProperties(String sPropertiesFileName,
            Properties taskProperties)
    {
        sBuiltInTaskParentID = 
                taskProperties.getProperty("TaskID");

        sBuiltInTaskID = sBuiltInTaskParentID
                + "|Get Donor";

        // Get default built in properties
        // and update properties object
        taskProperties.clear();
        InputStream propertiesStream = null;
        try
        {
            // Defaults come from the classpath resource; after an IOException the properties stay
            // empty apart from the three keys put below.
            propertiesStream = TWGEnvironment.getResourceAsStream(sPropertiesFileName);
            taskProperties.load(propertiesStream);
        }
        catch (IOException e)
        {
            TWGRas.error(4294967296L, "IOException " + e.getMessage());
        }
        finally
        {
            // The stream is closed in finally whether or not load succeeded, and a close failure
            // is only logged.
            if (propertiesStream != null)
            {
                try
                {
                    propertiesStream.close();
                }
                catch (IOException e)
                {
                    TWGRas.error(4294967296L, "IOException " + e.getMessage());
                }
            }
        }

        // update task ID and parent task ID
        taskProperties.put("TaskID", sBuiltInTaskID);
        taskProperties.put("ParentTaskID", sBuiltInTaskParentID);

        // update title with
        // Donor_BuiltIn_tfTaskName value
        sBuiltInTaskName = nlsBundle.getMessage(
                "Donor_BuiltIn_tfTaskName");
        // The NLS title replaces any Title read from the file and is also kept in
        // sBuiltInTaskName.
        taskProperties.put("Title", sBuiltInTaskName);
    }

    private final void createDonorTables()
    {
    }

    private final void createDonorImageTypeDbRows()
    {
		String specificRow = null;

        TWGRas.debug(4294967296L,"*********** createDonorImageTypeDbRows()");

        // This builds INSERT INTO RdmImageType VALUES (4, 1, 'CloneWindowsOS', 'Clone windows
        // operating system', 'DONOR_NLSKey_ImageType_CloneWindows_OS', 1, 0).
        specificRow = "INSERT INTO RdmImageType VALUES "
                + "(4" + sComma + "1" + sCommaSQ
                + "CloneWindowsOS" + sSQCommaSQ
                + "Clone windows operating system" + sSQCommaSQ
                + "DONOR_NLSKey_ImageType_CloneWindows_OS" + sSQComma + "1" + sComma + "0"
                + sEndParen;
        addVectorForBatchInstall(specificRow);
    }

    private final boolean createGetDonorDbRows()
    {
        String specificRow = null;

        // The template row takes lTemplateToid, so this method has to run after the template's
        // createTask has set it.
        specificRow = buildTemplateInstallString(4, nlsBundle
                .getMessage("TemplateTitle"),
                1000, "", "", "",
                "com.ibm.rdm.template.base.TemplateDeleteImageBase", lTemplateToid,
                "com.ibm.rdm.template.donor.DonorTaskDriver",
                "com.ibm.rdm.template.donor.DonorValidation",
                "com.ibm.rdm.template.donor.DonorQualification", "", 0, "", 
                "com.ibm.rdm.template.donor.DonorStcHelper", "donor");
        addVectorForBatchInstall(specificRow);

        // The template and built-in taskGeneral rows differ only in toid, description and the
        // final argument, 1 versus 3.
        specificRow = buildTaskGeneralRow(lTemplateToid, 4,
                nlsBundle.getMessage(""),
                0, 0, 1, 0, 3, 1);
        addVectorForBatchInstall(specificRow);

        // taskGeneral row for built in task
        specificRow = buildTaskGeneralRow(lBuiltInTaskToid,
                4, nlsBundle
                        .getMessage("Donor_BuiltIn_taTaskDesc"),
                        0, 0, 1, 0, 3, 3);
        addVectorForBatchInstall(specificRow);

        // TemplateParameter rows are queued before the taskParameter rows that reference the same
        // parameter IDs, keeping that order inside the batch.
        createTemplateParameterRows();

        // insert a default record in _TaskParameter table for the
        // template operating system flag
        specificRow = "INSERT INTO taskParameter VALUES (" + lTemplateToid
                + sComma + "1002" + sCommaSQ + sSQComma + "1" + sEndParen;
        // The template task gets parameters 1001 to 1004; the built-in task gets those four plus
        // 2000001, 2000003 and 2001001.
        addVectorForBatchInstall(specificRow);

        // insert into TaskParameter - image name
        specificRow = "INSERT INTO taskParameter VALUES (" + lTemplateToid
                + sComma + "1001" + sCommaSQ + sSQComma
                + "2" + sEndParen;
        addVectorForBatchInstall(specificRow);
       
        // insert into TaskParameter - image description
        specificRow = "INSERT INTO taskParameter VALUES (" + lTemplateToid + sComma
                + "1003" + sCommaSQ + sSQComma + "3"
                + sEndParen;
        addVectorForBatchInstall(specificRow);

        // insert into TaskParameter - sysprep type
        specificRow = "INSERT INTO taskParameter VALUES (" + lTemplateToid + sComma
                + "1004" + sCommaSQ + sSQComma + "4"
                + sEndParen;
        addVectorForBatchInstall(specificRow);

        // Add built in task parameters
        // - sysprep type
        specificRow = "INSERT INTO taskParameter VALUES (" + lBuiltInTaskToid + sComma
                + "1004" + sCommaSQ + sSQComma + "4"
                + sEndParen;
        addVectorForBatchInstall(specificRow);

        specificRow = "INSERT INTO taskParameter VALUES (" + lBuiltInTaskToid + sComma
                + "1002" + sCommaSQ + sSQComma + "1" + sEndParen;
        addVectorForBatchInstall(specificRow);

        // insert into TaskParameter - image name
        specificRow = "INSERT INTO taskParameter VALUES (" + lBuiltInTaskToid + sComma
                + "1001" + sCommaSQ + sSQComma
                + "2" + sEndParen;
        addVectorForBatchInstall(specificRow);

        // insert into TaskParameter - image description
        specificRow = "INSERT INTO taskParameter VALUES (" + lBuiltInTaskToid + sComma
                + "1003" + sCommaSQ + sSQComma +
                "3" + sEndParen;
        addVectorForBatchInstall(specificRow);

        // insert into TaskParameter - system name
        specificRow = "INSERT INTO taskParameter VALUES (" + lBuiltInTaskToid + sComma
                + "2000001" + sCommaSQ + sSQComma + "2"
                + sEndParen;
        addVectorForBatchInstall(specificRow);

        // insert into TaskParameter - ignore failure
        specificRow = "INSERT INTO taskParameter VALUES (" + lBuiltInTaskToid + sComma
                + "2000003" + sCommaSQ + "0" + sSQComma
                + "-1" + sEndParen;
        // Unlike the other rows, this one stores '0' as its value: INSERT INTO taskParameter
        // VALUES (toid, 2000003, '0', -1).
        addVectorForBatchInstall(specificRow);

        // insert into TaskParameter - internal name
        specificRow = "INSERT INTO taskParameter VALUES (" + lBuiltInTaskToid + sComma
                + "2001001" + sCommaSQ + sSQComma + "1"
                + sEndParen;
        addVectorForBatchInstall(specificRow);

        // Every statement here is only queued, so this method returns true unconditionally;
        // database errors surface later in executeVectorForBatchInstall.
        return true;
    }

    private final void createTemplateParameterRows()
    {
        RdmDebug.entry("createTemplateParameterRows() in RDMdonor ");
        String specificRow = null;

        // insert into TemplateParameter for Template
         // - OperatingSystem
        specificRow = TaskUtil.insertToTemplateParam(4,
                1002, "OperatingSystem", "",
                "Operating system selected",
                3, 2,
                1,
                0, 1,
                0);
        addVectorForBatchInstall(specificRow);

        
        // insert into TemplateParameter for Template - SysprepType
        specificRow = "INSERT INTO templateParameter VALUES (4"
                + sComma + "1004" + sCommaSQ + "SysprepType"
                + sSQCommaSQ + "1" + sSQCommaSQ 
                + "Type of sysprep used on Donor" + sSQComma
                + "3" + sComma + "6" + sComma + "6" + sComma
                + "0" + sComma + "1" + sComma + "0" + sEndParen;
        addVectorForBatchInstall(specificRow);
        
        // insert into TemplateParameter for Template - Image Name
        specificRow = TaskUtil.insertToTemplateParam(4,
        		1001, "ImageName", "",
        		"Clone image external name",
        		3, 1,
        		1,
        		0, 1,
        		0);
        addVectorForBatchInstall(specificRow);

        // insert into TemplateParameter for Template - image description
        specificRow = TaskUtil.insertToTemplateParam(4,
                1003, "ImageDescription", "Clone Image",
                "Donor Image Description", 3, 3,
                1,
                0, 1,
                0);
        addVectorForBatchInstall(specificRow);

        // insert into TemplateParameter for Template - system name
        specificRow = TaskUtil.insertToTemplateParam(4,
                2000001, "SystemName", "",
                "The name of the systems used by STC", 3, 1,
                1,
                1, 1,
                0);
        addVectorForBatchInstall(specificRow);

        // insert into TemplateParameter for Template - ignore failure
        specificRow = TaskUtil.insertToTemplateParam(4,
                2000003, "IgnoreFailure", "0",
                "System level flag to ignore qualification failure",
                1, 1, -1, 0, 1, 0);
        addVectorForBatchInstall(specificRow);

        // insert into TemplateParameter for Template - internal name
        specificRow = TaskUtil.insertToTemplateParam(4,
                2001001, "InteName", "",
                "The internal name of the image to clone",
                        3, 1,
                        1,
                        1, 1,
                        0);
        addVectorForBatchInstall(specificRow);
        RdmDebug.entryExit("createTemplateParameterRows() in RDMdonor");
    }

    private final boolean createStcDbRows()
    {
        String specificRow = null;

        // This builds INSERT INTO StcColumn VALUES (4, 2000001, 1, 1, NULL, NULL); each StcColumn
        // row here differs only in parameter ID and third value.
        specificRow = "INSERT INTO StcColumn VALUES (4" + sComma
                + "2000001" + sComma + "1" + sComma
                + "1" + sComma + sNull + sComma + sNull + sEndParen;
        addVectorForBatchInstall(specificRow);

        specificRow = "INSERT INTO StcColumn VALUES (4" + sComma
                + "1001" + sComma + "1" + sComma
                + "1" + sComma + sNull + sComma + sNull + sEndParen;
        addVectorForBatchInstall(specificRow);

        specificRow = "INSERT INTO StcColumn VALUES (4" + sComma
                + "1002" + sComma + "2" + sComma
                + "1" + sComma + sNull + sComma + sNull + sEndParen;
        addVectorForBatchInstall(specificRow);

        specificRow = "INSERT INTO StcColumn VALUES (4" + sComma
                + "1003" + sComma + "1" + sComma
                + "1" + sComma + sNull + sComma + sNull + sEndParen;
        addVectorForBatchInstall(specificRow);

        // This builds INSERT INTO StcTabByTemplate VALUES (4, 1, 'GENERAL', 1).
        specificRow = "INSERT INTO StcTabByTemplate VALUES (4"
                + sComma + "1" + sCommaSQ + "GENERAL" + sSQComma + "1"
                + sEndParen;
        addVectorForBatchInstall(specificRow);

        
        // Same StcColumn row for parameter 1004 as the one queued by doUpgrade411update3.
        specificRow = "INSERT INTO StcColumn VALUES (4" + sComma
                + "1004" + sComma + "2" + sComma
                + "1" + sComma + sNull + sComma + sNull + sEndParen;
        addVectorForBatchInstall(specificRow);


        return true;
    }

    private final void initFields()
    {
        // The cast requires the loaded DonorNLS bundle to be an RDMResourceBundle; any other
        // bundle type throws ClassCastException during construction.
        nlsBundle = (RDMResourceBundle) ResourceBundle
                .getBundle("com.ibm.rdm.template.donor.nls.DonorNLS");

        // The fragments combine into SQL values: sCommaSQ opens a quoted value, sSQComma closes
        // one, and sSQCommaSQ closes one and opens the next.
        sComma = ", ";
        sCommaSQ = ", '";
        sSQComma = "', ";
        sSQCommaSQ = "', '";
        sEndParen = ")";
        sBlankField = "' '";
        sSQ = "'";
        sNull = "NULL";
    }

    /**
     * Installer constructor.
     * 
     * @param cmd parameter - command issued
     * @param templateDirectory - RDM template provider root directory
     */
    public RDMdonor(String cmd, String templateDirectory)
    {
        super(cmd, templateDirectory);
        // initFields runs only after the superclass constructor returns, so the bundle and
        // fragments are null until then.
        initFields();
    }

}
