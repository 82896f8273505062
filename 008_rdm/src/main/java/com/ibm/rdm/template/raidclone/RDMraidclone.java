package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TemplateDelete;
import com.ibm.rdm.template.base.TemplateInstall;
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

public class RDMraidclone extends TemplateInstall // class for template install
        implements RaidcloneTemplateConstants,
                   TaskCommonConstants,
		   RaidTemplateConstants,
		   StcConstants {

    long lTemplateToid;                       // Task Master object id

    String dbCommand;           // holds the command for DB action

    RDMResourceBundle nlsBundle;              // the resource bundle for this template

    public boolean initInstall() {    // sets up all the needed fields in the base RDM code
        sTemplateName = "RAID Clone Configuration";
        // Template id 16 is also hard-coded throughout the SQL and paths below. Changing it here
        // alone would leave the rows out of step.
        lTemplateId = 16L;     // set up the template id

        return(install());                               // call the base class to install the template

    }
      
    //
    // doUpgradeInstall       : upgrade template
    // doRecoverUpgradeInstall: recover upgrade
    // doRecoverFreshInstall  : recover fresh install
    //
    // doUpgradeInstall() runs each version step in order; every step returns
    // early when the installed version is already newer than that step.
    //
    public boolean doUpgradeInstall() {
	RdmDebug.entry("RDMraidclone.doUpgradeInstall()");

	if (!doUpgrade411()) {
	    RdmDebug.exit("RDMraidclone.doUpgradeInstall(failed)");
            return(false);
	}

	if (!doUpgrade411patch1()) {
	    RdmDebug.exit("RDMraidclone.doUpgradeInstall patch1 (failed)");
            return(false);
	}

	if (!doUpgrade411patch2()) {
	    RdmDebug.exit("RDMraidclone.doUpgradeInstall patch2 (failed)");
            return(false);
	}

	if (!doUpgrade411patch3()) {
	    RdmDebug.exit("RDMraidclone.doUpgradeInstall patch3 (failed)");
            return(false);
	}

	if (!doUpgrade420()) {
	    RdmDebug.exit("RDMraidclone.doUpgradeInstall 420 (failed)");
            return(false);
	}
	if (!doUpgrade420patch3()) {
		RdmDebug.exit("RDMraidclone.doUpgradeInstall 420 patch 3 (failed)");
			return(false);
		}

	RdmDebug.exit("RDMraidclone.doUpgradeInstall()");
        return(true);
    }

    /**
     * Nothing is rolled back on a failed upgrade. Each step skips itself once the version is
     * newer, so a rerun continues from the step that failed.
     */
    public boolean doRecoverUpgradeInstall() {
        RdmDebug.entry("RDMraidclone.doRecovreUpgradeInstall()");

        RdmDebug.exit("RDMraidclone.doRecoverUpgradeInstall()");
        return(true);
    }

    public boolean doRecoverFreshInstall() {    // removes the template again
        RdmDebug.entry("RDMraidclone.doRecoverFreshInstall()");

        TemplateDelete templateDelete = new TemplateDelete();
        // The name, id and directory key must match what doFreshInstall created, so that the
        // removal finds the partial install.
        templateDelete.deleteTemplate("RAID Clone Configuration", 16, "Raidclone");

        RdmDebug.exit("RDMraidclone.doRecoverFreshInstall()");
        return(true);
    }

    //doUpgrade411 - changes to 4.1.1 version
    //
    // Replace the command list contents of the template.

    private final boolean doUpgrade411() {
        RdmDebug.entry("RDMraidclone.doUpgrade411()");

	try {
            // Each upgrade step checks the installed version on its own. Running the full chain on
            // a newer install is therefore a no-op, and a version check that throws stops the
            // chain with false.
            if (rdmVersionTemplateInstall.versionNewerThan411()) { // no upgrade needed
                return(true);      
            }
	 } catch(Exception e1) {
           RdmDebug.error("RDMraidclone.doUpgrade411 - exception with versions",e1);
           return(false); // exit return code.
        }  //catch       

	// no return's between here and return as it modifies data
	long lRaidToid = 0;
       	// retrive the templateToid from the DB
       	String query1String = "SELECT templateToid FROM Template WHERE TemplateId = 16";
       	String procCall = "com.ibm.rdm.base.DbColumnReturnSingleLong";
    	// Only the first row is used. TemplateId is expected to identify a single template row.
    	ArrayList array = runDbQuery(query1String, procCall);	  	  
	// If no Template row with id 16 exists, nothing is replaced and the step still reports
	// success.
	if (array.size() > 0) {	// extract the values from the array
    		  DbColumnReturnSingleLong returnObject = (DbColumnReturnSingleLong)array.get(0);
    		  lRaidToid = returnObject.getValue(); 
                  // call method to update the Database with command list file changes.
		  replaceExistingCommandList("com/ibm/rdm/template/raidclone/CommandList", lRaidToid);
	}
	return(true);
    }

    //doUpgrade411patch1 - changes to 4.1.1 patch1
    //
    // Add entry for new filetype ImageTypeId (5,6) - HyperCommand and HyperBackup.
    //
    private final boolean doUpgrade411patch1() {
        RdmDebug.entry("RDMraidclone.doUpgrade411patch1()");

	try {
            if (rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p1)) { // no upgrade needed
                return(true);      
            }
	 } catch(Exception e1) {
           RdmDebug.error("RDMraidclone.doUpgrade411patch1 - exception with versions",e1);
           return(false); // exit return code.
        }  //catch             	

	// Setup the installation directories...
        // ... the root plugin directory + the raidclone directory
        String sRaidcloneDir = getTemplateRoot() + File.separator + String.valueOf(16);  // a string to hold the path to the template directory

	// Internationalized messages. 
	RDMResourceBundle nlsBundle;
	nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.raidclone.nls.RaidcloneNLS");

        // Install the batch file.
        installBatchFile("com/ibm/rdm/template/raidclone/raidclon.bat", sRaidcloneDir + File.separator + 
            "raidclon.bat");

        // Set up vectors to hold the commands to the database
        createVectorForBatchInstall();

	//
	// Add/replace ImageTypes for Hyperdisk 5, 6
	//

        // an int array to hold the imageTypeIds for batch install
	   int[] idsToAdd = {5,6};

	// a String array to hold the shortNames of the file type
	String[] shortNamesToAdd = { "HyperCommand",
				     "HyperBackup" };

	// a String array to hold the full names of the file types
	String[] namesToAdd = { "IDEal RAID Command File",
			     	"IDEal RAID Configuration Backup File" };

	// an array to hold the file ids
	String[] filesToAdd =  { "Hyperdisk_Command_File", "Hyperdisk_Backup_File" };

	// add the values to the image table (enableVerify, enableCommand = 1)
	for (int i=0; i<idsToAdd.length; i++) {
    	    // These are plain inserts, not upserts. Running this step again against a database
    	    // that already holds image types 5 and 6 depends on how executeVectorForBatchInstall
    	    // handles the duplicate rows.
    	    addVectorForBatchInstall(
    	        "INSERT INTO RdmImageType VALUES ("
		+ 16
		+ ", "
		+ idsToAdd[i]
		+ ", '"
		+ shortNamesToAdd[i]
		+ "', '"
		+ namesToAdd[i]
		+ "', '"
		+ filesToAdd[i]
		+ "', 1, 1)");
	}

	if (!executeVectorForBatchInstall()) {
	    RdmDebug.debug("RDMraidclone.executeVectorForBatchInstall() failed ");
    	    return(false);
    	}
	return(true);
    }

    //doUpgrade411patch2 - changes to 4.1.1 patch2
    //
    // Create a new STC parameter called Controller ("Controller to Import")
    // and the relative controller number parameter.
    // Set the database class name of the template and rename the Hyper image types.
    //
    private final boolean doUpgrade411patch2() {
        RdmDebug.entry("RDMraidclone.doUpgrade411patch2()");

	try {
            if (rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p2)) { // no upgrade needed
                return(true);      
            }
	 } catch(Exception e1) {
           RdmDebug.error("RDMraidclone.doUpgrade411patch2 - exception with versions",e1);
           return(false); // exit return code.
        }  //catch             	

	// Setup the installation directories...
        // ... the root plugin directory + the raidclone directory
        String sRaidcloneDir = getTemplateRoot() + File.separator + String.valueOf(16);  // a string to hold the path to the template directory

	// Internationalized messages. 
	RDMResourceBundle nlsBundle;
	nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.raidclone.nls.RaidcloneNLS");

        // Install the batch file.
        installBatchFile("com/ibm/rdm/template/raidclone/raidclon.bat", sRaidcloneDir + File.separator + 
            "raidclon.bat");

        // Set up vectors to hold the commands to the database
        createVectorForBatchInstall();

	// Re-set up the paramter list for the new parameter
	// 1003 ==> Controller to Import
	// 1004 ==> Relative Controller Number
	// the ids must match the ones used on fresh install

	//Parmeter for the controller.
	addVectorForBatchInstall(new StringBuffer("INSERT INTO templateParameter VALUES (")
		.append(16)
		.append(", ")
		.append(1003)
		.append(", '")
		.append(nlsBundle.getMessage("RAIDCLONE_Controller_Param_Name"))
		.append("', '")
		.append(nlsBundle.getMessage("RAIDCLONE_Per_Command_File"))
		.append("', '")
		.append(nlsBundle.getMessage("RAIDCLONE_Controller_Param_Desc"))
		.append("', 3, 4, 1, 0, 0, 0")
		.append(")")
		.toString());
	 // Only 1003 gets an StcColumn row. 1004 has none, which is also true on a fresh install in
	 // createStcDbEntries.
	 addVectorForBatchInstall(
		"INSERT INTO StcColumn VALUES ("
		+ 16
		+ ", "
		+ 1003
		+ ", 1, 1, NULL, "
		+ "NULL"
		+ ")");

	//parameter to hold the relative controller number
	addVectorForBatchInstall(new StringBuffer("INSERT INTO templateParameter VALUES (")
		.append(16)
		.append(", ")
		.append(1004)
		.append(", '")
		.append(nlsBundle.getMessage("RAIDCLONE_Relative_Controller_Param_Name"))
		.append("', '")
		.append(nlsBundle.getMessage("RAIDCLONE_Per_Command_File"))
		.append("', '")
		.append(nlsBundle.getMessage("RAIDCLONE_Relative_Controller_Param_Desc"))
		.append("', 3, -1, 1, 0, 1, 0")
		.append(")")
		.toString());

	// The WHERE clause also matches the localized TemplateTitle. If the current locale's title
	// differs from the stored name, this update changes no rows.
	addVectorForBatchInstall(new StringBuffer("UPDATE Template SET databaseClassName = '")
			.append("com.ibm.rdm.template.raidclone.RaidcloneTemplateImage")
			.append("' ")
			.append(" WHERE (TemplateId = ")
			.append(16)
			.append(" AND TemplateName = '")
			.append(nlsBundle.getMessage("TemplateTitle"))
			.append("')")
			.toString());

	//Changed all the HyperFiles to be IDEal Raid command type. For clone tool.
	addVectorForBatchInstall("UPDATE RdmImageType SET imageTypeName = 'IDEal RAID Command File' "
			+" WHERE (templateId = "+16+" AND imageTypeShortName = 'HyperCommand')");
	// Renaming by short name keeps both old and newly inserted Hyper rows in line with the names
	// used on fresh install.
	addVectorForBatchInstall("UPDATE RdmImageType SET imageTypeName = 'IDEal RAID Configuration Backup File' "
					+" WHERE (templateId = "+16+" AND imageTypeShortName = 'HyperBackup')");

	if (!executeVectorForBatchInstall()) {
	    RdmDebug.debug("RDMraidclone.executeVectorForBatchInstall() failed ");
    	    return(false);
    	}
	return(true);
    }//doUpgrade411patch2

    //doUpgrade411patch3 - changes to 4.1.1 patch3
    //
    // Add entry for new filetype ImageTypeId (7, 8, 9, 10) - HostRaid Command and Backup files, etc.
    //
    private final boolean doUpgrade411patch3() {
        RdmDebug.entry("RDMraidclone.doUpgrade411patch3()");

	try {
            if (rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p3)) { // no upgrade needed
                return(true);      
            }
	 } catch(Exception e1) {
           RdmDebug.error("RDMraidclone.doUpgrade411patch3 - exception with versions",e1);
           return(false); // exit return code.
        }  //catch             	

	// Setup the installation directories...
        // ... the root plugin directory + the raidclone directory
        String sRaidcloneDir = getTemplateRoot() + File.separator + String.valueOf(16);  // a string to hold the path to the template directory

	// Internationalized messages. 
	RDMResourceBundle nlsBundle;
	nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.raidclone.nls.RaidcloneNLS");

        // Install the batch file.
        installBatchFile("com/ibm/rdm/template/raidclone/raidclon.bat", sRaidcloneDir + File.separator + 
            "raidclon.bat");

        // Set up vectors to hold the commands to the database
        createVectorForBatchInstall();

	//
	// Add/replace ImageTypes for Hostraid 7, 8, 9, 10
	//

        // an int array to hold the imageTypeIds for batch install
	   int[] idsToAdd = {7,8,9,10};

	// a String array to hold the shortNames of the file type
	String[] shortNamesToAdd = { "HRCommand",
				     "HRBackup", 
				     "TampaBackup",
				     "SataHRBackup" };

	// a String array to hold the full names of the file types
	String[] namesToAdd = { "IBM ServeRAID-7e (Adaptec HostRAID) SCSI Command File",
			     	"IBM ServeRAID-7e (Adaptec HostRAID) SCSI Configuration Backup File",
				"IBM ServeRAID 7t Configuration Backup File",
				"IBM ServeRAID-7e (Adaptec HostRAID) SATA Configuration Backup File" };

	// an array to hold the file ids
	String[] filesToAdd =  { "Hostraid_Command_File", "Hostraid_Backup_File", 
				 "Tampa_Backup_File", "SataHR_Backup_File" };

	// add the values to the image table (enableVerify, enableCommand = 1)
	for (int i=0; i<idsToAdd.length; i++) {
    	    addVectorForBatchInstall(
    	        "INSERT INTO RdmImageType VALUES ("
		+ 16
		+ ", "
		+ idsToAdd[i]
		+ ", '"
		+ shortNamesToAdd[i]
		+ "', '"
		+ namesToAdd[i]
		+ "', '"
		+ filesToAdd[i]
		+ "', 1, 1)");
	}

	if (!executeVectorForBatchInstall()) {
	    RdmDebug.debug("RDMraidclone.executeVectorForBatchInstall() failed ");
    	    return(false);
    	}
	return(true);
    }

    //doUpgrade420 - changes to 4.2.0
    // Marks the built-in task, resets the imageTableName to '' and
    // replaces the command list of every clone task.
    private final boolean doUpgrade420() {
        RdmDebug.entry("RDMraidclone.doUpgrade420()");

	try {
            if (rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420)) { //don't need to upgrade
	       RdmDebug.exit("RDMraidclone.doUpgrade420(no upgrade needed");
               return(true);      
            }
	 } catch(Exception e1) {
           RdmDebug.error("RDMraidclone.doUpgrade420 - exception with versions",e1);
           return(false); // exit return code.
        }  //catch

	   // Setup the installation directories...
	   // ... the root plugin directory + the raidclone directory
	   String sRaidcloneDir = getTemplateRoot() + File.separator + String.valueOf(16);  // a string to hold the path to the template directory

	   // Internationalized messages.
	   RDMResourceBundle nlsBundle;
	   nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.raidclone.nls.RaidcloneNLS");

	   // Install the batch file.
	   installBatchFile("com/ibm/rdm/template/raidclone/raidclon.bat", sRaidcloneDir + File.separator +
		    "raidclon.bat");

	   // Set up vectors to hold the commands to the database
	   createVectorForBatchInstall();

	   // reset the builtin fields = 1
	   String sBuiltInTemplateName = "ibm|rdm|RAID Clone Configuration";
	   // Zero means the built-in task was not found. The step fails before any SQL runs, and no
	   // command lists are touched.
	   long lBuiltInTemplateToid = RdmTaskUtil.findBuiltInToid(sBuiltInTemplateName);
	   if (lBuiltInTemplateToid == 0) {
	    	RdmDebug.debug("RDMraidclone.doUpgrade420(builtInTemplateToid 0)" + sBuiltInTemplateName);
	    	RdmDebug.exit("RDMraidclone.doUpgrade420(failed)");
	    	return(false);
	    }
	    addVectorForBatchInstall("UPDATE taskGeneral SET builtIn = 1 " + "WHERE toid = " + lBuiltInTemplateToid);
	    //update the image table name to ''
	    addVectorForBatchInstall("UPDATE Template SET imageTableName = '' WHERE TemplateId = " + lTemplateId);

		// The builtIn and imageTableName updates must be committed before the per-task loop. A
		// failure here stops the step before any command list is replaced.
		if (!executeVectorForBatchInstall()) {
			RdmDebug.debug("RDMraidclone.executeVectorForBatchInstall() failed ");
			RdmDebug.exit("RDMraidclone.doUpgrade420(failed)");
			return(false);
		}

	     // Iterate through all clone tasks
	    long lRaidToid = 0;
	    // retrive the task toids from the DB
	    String query1String = "SELECT toid FROM taskGeneral WHERE templateId = 16 ORDER BY toid";
	    String procCall = "com.ibm.rdm.base.DbColumnReturnSingleLong";
	    ArrayList array = runDbQuery(query1String, procCall);
	    for (int i = 0; i < array.size(); i++){
		  lRaidToid = ((DbColumnReturnSingleLong) array.get(i)).getValue();
		   // call method to update the Database with command list file changes.
		  replaceExistingCommandList("com/ibm/rdm/template/raidclone/CommandList", lRaidToid);
	    }

	RdmDebug.exit("RDMraidclone.doUpgrade420(OK)");
    return(true);
   }

    //doUpgrade420patch3 - changes to 4.2.0patch3
    //
    // Add entry for new filetype ImageTypeId (11,12) - SasBackup, etc.
    //
    private final boolean doUpgrade420patch3() {
        RdmDebug.entry("RDMraidclone.doUpgrade420patch3()");

	try {
            if (rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420p3)) { // no upgrade needed
                return(true);
            }
	 } catch(Exception e1) {
           RdmDebug.error("RDMraidclone.doUpgrade420patch3 - exception with versions",e1);
           return(false); // exit return code.
        }  //catch

	// Setup the installation directories...
        // ... the root plugin directory + the raidclone directory
        String sRaidcloneDir = getTemplateRoot() + File.separator + String.valueOf(16);  // a string to hold the path to the template directory

	// Internationalized messages.
	RDMResourceBundle nlsBundle;
	nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.raidclone.nls.RaidcloneNLS");

        // Install the batch file.
        installBatchFile("com/ibm/rdm/template/raidclone/raidclon.bat", sRaidcloneDir + File.separator +
            "raidclon.bat");

        // Set up vectors to hold the commands to the database
        createVectorForBatchInstall();

	//
	// Add/replace ImageTypes for SAS and SATA 11, 12
	//

        // an int array to hold the imageTypeIds for batch install
	   int[] idsToAdd = {11,12};

	// a String array to hold the shortNames of the file type
	String[] shortNamesToAdd = { "SasBackup",
				     "SataHRWBackup" };

	// a String array to hold the full names of the file types
	String[] namesToAdd = { "ServeRAID 8i SAS Configuration Backup File",
			     	"IBM ServeRAID-7e (Adaptec HostRAID) SATA for Intellistation A-Pro" };

	// an array to hold the file ids
	String[] filesToAdd =  { "Sas_Backup_File", "SataHRW_Backup_File" };

	// add the values to the image table (enableVerify, enableCommand = 1)
	for (int i=0; i<idsToAdd.length; i++) {
    	    addVectorForBatchInstall(
    	        "INSERT INTO RdmImageType VALUES ("
		+ 16
		+ ", "
		+ idsToAdd[i]
		+ ", '"
		+ shortNamesToAdd[i]
		+ "', '"
		+ namesToAdd[i]
		+ "', '"
		+ filesToAdd[i]
		+ "', 1, 1)");
	}

	if (!executeVectorForBatchInstall()) {
	    RdmDebug.debug("RDMraidclone.executeVectorForBatchInstall() failed ");
    	    return(false);
    	}
	return(true);
    }

    public boolean doFreshInstall() {   // install into the RDM db and copy the template files
        RdmDebug.entry("RDMraidclone.doFreshInstall()");

	Properties taskProperties = new Properties();         // to store the data
	int iProp = 0;                                          // for taskProperties array index

        // Set up vectors to hold the commands to the database
        createVectorForBatchInstall();


	setTaskPropDefaults(taskProperties,"ibm|rdm","RAID Clone Configuration", true, "com.ibm.rdm.template.raidclone.nls.RaidcloneNLS",
        "com.ibm.rdm.template.raidclone.RaidcloneTemplateManager","/com/ibm/rdm/template/raidcommon/RaidHelp");

	addTaskPropSubtask(taskProperties,"NewTask",iProp++,"TmpltCreateTask,51","TaskIcon","interactive:true | server:false | client:ignore | targeted:none","");

	addTaskPropSubtask(taskProperties,"TemplateProperties",iProp++,"TmpltProperties,52","TaskIcon","interactive:true | server:false | client:ignore | targeted:none","");

	// only executes this code if fails
	// fails the installation in the middle.
	if (!createTask(taskProperties)) {
	    RdmDebug.exit("RDMraidclone.doFreshInstall()2");
    	    return(false);
    	}

	// set the taskMaster id
	lTemplateToid = lTaskObjectID;

	// only executes this code if fails
	if (!createDbEntries()) {
	    RdmDebug.exit("RDMraidclone.doFreshInstall()3");
    	    return(false);
    	}

	// Need to have all the file type rows
	createRdmImageTypeDbRows();

        // Setup the installation directories...
        // ... the root plugin directory + the raidclone directory
        String sRaidcloneDir = getTemplateRoot() + File.separator +
                                String.valueOf(16);  // a string to hold the path to the template directory

        // creat the directory with the template id
        File templateDirR = new File(sRaidcloneDir);
        // The result of mkdir is not checked. An existing directory is fine, and a failure shows
        // up later when the files are copied in.
        templateDirR.mkdir();

        // make command list directory
        String sCommandListDir = sRaidcloneDir + File.separator +
                                 String.valueOf(lTemplateToid);  // path to the command list


        File templateDirT = new File(sCommandListDir);
        templateDirT.mkdir();

        // install the command list file
        installCommandList("com/ibm/rdm/template/raidclone/CommandList", sCommandListDir +
                            File.separator + "CommandList");

        // install the clone batch file
        installBatchFile("com/ibm/rdm/template/raidclone/raidclon.bat", sRaidcloneDir + File.separator +
                                             "raidclon.bat");

	// install the error batch file
        installBatchFile("com/ibm/rdm/template/raidclone/clonerr.bat", sRaidcloneDir + File.separator +
                                             "clonerr.bat");

	// only executes this code if fails
	if (!executeVectorForBatchInstall()) {
	    RdmDebug.debug("RDMraidclone.executeVectorForBatchInstall() failed ");
	    RdmDebug.exit("RDMraidclone.doFreshInstall()4");
	    return(false);
	}

     RdmDebug.exit("RDMraidclone.doFreshInstall()5");
        return(true);
    }       // doFreshInstall

    //
    // createDbEntries: Generate the insert statements for Template table, taskMaster table and template paramter table
    //
    private final boolean createDbEntries() {
        RdmDebug.entry("RDMraidclone.createDbEntries()");

    	createTemplateDbEntry();
    	createTaskGeneralDbEntry();
        createTemplateParameterDbEntries();
    	createStcDbEntries();

        RdmDebug.exit("RDMraidclone.createDbEntries()");
        return(true);
    }

    //
    // createTemplateDbEntry: build a command to insert the template into the Template table
    //
    private final void createTemplateDbEntry() {
    	RdmDebug.entry("RDMraidclone.createTemplateDbEntry()");


     // first add a unique row in the taskParmIdTable for the template user parameter ids
    addTableLastKeyUsed("RaidCloneUserParamNextId", 1000000, RdmUtil.substituteSubstring("SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 1000000 and parmId < 2000000","%1",String.valueOf(16)));

	// create the template insert command
	dbCommand = buildTemplateInstallString(
	                  16,
	                  nlsBundle.getMessage("TemplateTitle"),
	                  1000,
	                  "com.ibm.rdm.tim.TemplateImageBase",
	                  "com.ibm.rdm.template.raidcommon.InputModuleRaidPanel",
	                  "",
	                  "com.ibm.rdm.template.raidclone.RaidcloneTemplateImage",
	                  lTemplateToid,
	                  "com.ibm.rdm.template.base.TemplateTaskDriver",
	                  "com.ibm.rdm.template.raidclone.RaidcloneValidation",
	                  "com.ibm.rdm.template.raidclone.RaidcloneQualification",
	                  "",
	                  0,
	                  "com.ibm.rdm.template.raidclone.RaidcloneTaskUpdate",
	                  "com.ibm.rdm.template.raidclone.RaidcloneStcHelper",
	                  "raidclone");
        addVectorForBatchInstall(dbCommand);

        RdmDebug.exit("RDMraidclone.createTemplateDbEntry()");
    }

    //
    // createTaskGeneralDbEntry: build a command to insert the main object into the Taskppm table
    //
    private final void createTaskGeneralDbEntry() {
    	RdmDebug.entry("RDMraidclone.createTaskGeneralDbEntry()");

    	// create the taskMaster insert command
        dbCommand = buildTaskGeneralRow(
                     lTemplateToid,
                     16,
                     nlsBundle.getMessage("RAIDCLONE_TemplateProperty_taTaskDesc"),
                     0,
                     0,
                     0,
                     0,
                     2,
                     1);
	addVectorForBatchInstall(dbCommand);

        RdmDebug.exit("RDMraidclone.createTaskGeneralDbEntry()");
    }

    //
    // createTemplateParameterDbEntries: Generate the insert statements for template parameter table
    //
    private final void createTemplateParameterDbEntries () {
       	RdmDebug.entry("RDMraidclone.createTemplateParameterDbEntries()");

	// Each row here is matched by index to a row of the parameter array below. Both arrays must
	// keep the same length and order.
	String[][] parameterNameDesc = {
	    {"SystemName","","The name of the systems used by STC"},
	    {"IgnoreFailure","0","System level flag to ignore qualification failure"},
	    {nlsBundle.getMessage("RAIDCLONE_File_Type_Param_Name"),"ServeRAID",nlsBundle.getMessage("RAIDCLONE_File_Type_Param_Desc")},
	    {nlsBundle.getMessage("RAIDCLONE_File_Name_Param_Name"),"",nlsBundle.getMessage("RAIDCLONE_File_Name_Param_Desc")},
	    {nlsBundle.getMessage("RAIDCLONE_Controller_Param_Name"),nlsBundle.getMessage("RAIDCLONE_Per_Command_File"),nlsBundle.getMessage("RAIDCLONE_Controller_Param_Desc")},
	    {nlsBundle.getMessage("RAIDCLONE_Relative_Controller_Param_Name"),nlsBundle.getMessage("RAIDCLONE_Per_Command_File"),nlsBundle.getMessage("RAIDCLONE_Relative_Controller_Param_Desc")},
	};

	// The columns are id, type, image type id, key field, transient, status and overrideable, in
	// the order they are appended below. An image type id of -1 means no image type.
	int[][] parameter = {
	    {2000001,3,1,1,1,1,0},                  // SystemName
	    {2000003,1,-1,-1,0,1,0},           // IgnoreFailure
            {1001,3,2,1,1,1,0},             // File Type
            {1002,3,3,1,1,1,0},             // File Name
            {1003,3,4,1,0,0,0},            // Controller to Import
            {1004,3,-1,1,0,1,0}            // Relative Controller Number
        };

	// Names and descriptions are inserted without escaping. A localized string containing a quote
	// would break the statement.
	String insertPrefix= "INSERT INTO templateParameter VALUES (";
	for (int i=0; i<parameterNameDesc.length; i++) {
    	    dbCommand =
    	        insertPrefix                                // the actually command text
    		+ String.valueOf(16)      // the templateId for the template
    	    	+ ", "
    	    	+ String.valueOf(parameter[i][0])          // the parameter id
    	    	+ ", '"
    	    	+ parameterNameDesc[i][0]                  // the name of the parameter
    	    	+ "', '"
    	    	+ parameterNameDesc[i][1]                  // the default value for the parameter
    	    	+ "', '"
    	    	+ parameterNameDesc[i][2]                  // the desc. of the parameter
    	    	+ "', "
    	    	+ String.valueOf(parameter[i][1])          // the type of the parameter
    	    	+ ", "
		+ String.valueOf(parameter[i][2])          // the image type id if parameter type is imagefile
		+ ", "
		+ String.valueOf(parameter[i][3])          // key field o/p Y=1 N=0
		+ ", "
		+ String.valueOf(parameter[i][4])          // transient flag
		+ ", "
		+ String.valueOf(parameter[i][5])          // status field
		+ ", "
		+ String.valueOf(parameter[i][6])          // overrideable field
		+ ")";
	    addVectorForBatchInstall(dbCommand);
    	}

        RdmDebug.exit("RDMraidclone.createTemplateParameterDbEntries()");
    }   // createTemplateParameterDbEntries


    //
    // createStcDeEntries: Generate the insert statements for Stc
    //

    private final boolean createStcDbEntries () {
    	RdmDebug.entry("RDMraidclone.createStcDbEntries()");

    	String dbCommand = null;          // Database call for Stc Tables

	// for the StcColumn table
    	dbCommand =
    	    "INSERT INTO StcColumn VALUES ("
		+ 16                                  // the template id
		+ ", "
		+ 2000001                          // the column id
		+ ", 1, 1, NULL, "
		+ "NULL)";
    	addVectorForBatchInstall(dbCommand);

	// for the StcColumn table
    	dbCommand =
    	    "INSERT INTO StcColumn VALUES ("
		+ 16                                  // the template id
		+ ", "
		+ 1001                               // the column id
		+ ", 1, 1, NULL, "
		+ "NULL)";
    	addVectorForBatchInstall(dbCommand);

    	// for the StcColumn table
    	dbCommand =
    	    "INSERT INTO StcColumn VALUES ("
		+ 16                                  // the template id
		+ ", "
		+ 1002                               // the column id
		+ ", 1, 1, NULL, "
		+ "NULL)";
    	addVectorForBatchInstall(dbCommand);

	// for the StcColumn table
    	dbCommand =
    	    "INSERT INTO StcColumn VALUES ("
		+ 16                                  // the template id
		+ ", "
		+ 1003                          // the column id
		+ ", 1, 1, NULL, "
		+ "NULL)";
    	addVectorForBatchInstall(dbCommand);

    	// for StcTabByTemplate table
    	dbCommand =
    	 "INSERT INTO StcTabByTemplate VALUES ("
    	 + 16                                                        // the template id
    	 + ", 1"                                                                         // the tab id
    	 + ", '" + "GENERAL" + "'"                                                       // the short name for the tab
    	 + ", 1)";                                                                       // the order for the tab

    	addVectorForBatchInstall(dbCommand);

    	// for StcTabByTemplate table
    	dbCommand =
    	 "INSERT INTO StcTabByTemplate VALUES ("
    	 + 16                                                        // the template id
    	 + ", " + 99                                                      // the tab id
    	 + ", " + "'USER_PARAMETERS'"                                                     //short name
    	 + ", 99)";                                                                     // the order for the tab

    	addVectorForBatchInstall(dbCommand);

        RdmDebug.exit("RDMraidclone.createStcDbEntries()");
	return(true);
    }   // createStcDbEntries

    //
    // createRdmImageTypeDbRows: Generate the insert statements for RdmImagetype
    //
    private final  void createRdmImageTypeDbRows() {
	RdmDebug.entry("RDMraidclone.createRdmImageTypeDbRows()");
        RDMResourceBundle nlsBundle;
	nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.raidclone.nls.RaidcloneNLS");
	String dbCommand = null;

    	// an int array to hold the imageTypeIds for batch install
    	int[] ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

	// a String array to hold the shortNames of the file type
	String[] shortNames = { "SRCommand", "SRBackup",
				"LSICommand", "LSIBackup",
				"HyperCommand", "HyperBackup",
				"HRCommand", "HRBackup",
				"TampaBackup", "SataHRBackup",
				"SasBackup", "SataHRWBackup"};

	// a String array to hold the full names of the file types
	String[] fullNames = { "ServeRAID Command File",
			       "ServeRAID Configuration Backup File",
			       "LSI53C1020/1030 Command File",
			       "LSI53C1020/1030 Configuration Backup File",
			       "IDEal RAID Command File",
			       "IDEal RAID Configuration Backup File",
			       "IBM ServeRAID-7e (Adaptec HostRAID) SCSI Command File",
			       "IBM ServeRAID-7e (Adaptec HostRAID) SCSI Configuration Backup File",
			       "IBM ServeRAID 7t Configuration Backup File",
			       "IBM ServeRAID-7e (Adaptec HostRAID) SATA Configuration Backup File",
			       "ServeRAID 8i SAS Configuration Backup File",
			       "IBM ServeRAID-7e (Adaptec HostRAID) SATA for Intellistation Configuration Backup File"};

	// an array to hold the file ids
	String[] fileID =  { "Serveraid_Command_File", "Serveraid_Backup_File",
			     "Lsi10x0_Command_File", "Lsi10x0_Backup_File",
			     "Hyperdisk_Command_File", "Hyperdisk_Backup_File",
			     "Hostraid_Command_File", "Hostraid_Backup_File",
			     "Tampa_Backup_File", "SataHR_Backup_File",
			     "Sas_Backup_File", "SataHRW_Backup_File"};

	// add the values to the image table (enableVerify, enableCommand = 1)
	for (int i=0; i<ids.length; i++) {
    	    dbCommand =
    	        "INSERT INTO RdmImageType VALUES ("
		+ 16
		+ ", "
		+ ids[i]
		+ ", '"
		+ shortNames[i]
		+ "', '"
		+ fullNames[i]
		+ "', '"
		+ fileID[i]
		+ "', 1, 1)";
	    addVectorForBatchInstall(dbCommand);
	}

	RdmDebug.exit("RDMraidclone.createRdmImageTypeDbRows()");
    }

    //
    // installBatchFile: copy a batch file resource to the given path
    //

    private final void installBatchFile(String commandListName, String sCommandListNameCopyTo) {
	RdmDebug.entry("RDMraidclone.installBatchFile()");
        int bytesToWrite = 0;
        byte[] fileValue = null;

        // This will get the file as a stream.
	InputStream is = TWGEnvironment.getResourceAsStream(commandListName);
	try {
	    // A missing resource is skipped without error, so the install continues without the batch
	    // file.
	    if (is != null) {
            /*  read the input stream into an array in memory   */
        	BufferedInputStream bistmp = new BufferedInputStream(is);
      		// The stream is read until its end, so the file is copied in full. An empty or
      		// missing resource writes no file at all and leaves any existing copy in place.
      		ByteArrayOutputStream baos = new ByteArrayOutputStream();
      		RdmUtil.streamCopy(bistmp, baos, 4);
      		fileValue = baos.toByteArray();
      		bytesToWrite = fileValue.length;
      		if (bytesToWrite > 0) {

            	/*  write to the file           */

      		    FileOutputStream aFOS = new FileOutputStream(sCommandListNameCopyTo);
       		    aFOS.write(fileValue);
       		    aFOS.close();

     		}
  			bistmp.close();
		}
        } catch(IOException e) {
    	    TWGRas.error(4294967296L,"Error creating raidclon.bat in template directory "+e.getMessage());
    	    JOptionPane.showMessageDialog(null,("IOException installing raidclone template - "+e.getMessage()),("IOException installing raidclone template - "+e.getMessage()),JOptionPane.ERROR_MESSAGE);
    	    // Any IOException aborts the whole install with an unchecked exception after logging
    	    // it and showing a dialog. Callers get no false return here, so the failure cannot be
    	    // told apart from others by the boolean protocol.
    	    throw new RuntimeException();
    	}
	RdmDebug.exit("RDMraidclone.installBatchFile()");
    }	// installBatchFile

    //
    // initFields:   initialise fields
    //
    private final void initFields() {
        dbCommand = null;
        // createTemplateDbEntry, createTaskGeneralDbEntry and createTemplateParameterDbEntries
        // read this field. It must be set in the constructor before doFreshInstall runs, or they
        // would fail with a null bundle.
        nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.raidclone.nls.RaidcloneNLS");
    }

    //
    // Constructor RDMraidclone -
    // passes both arguments to the base class and initialises the fields
    //
    public RDMraidclone(String param1, String param2) {
    	super(param1,param2);
        initFields();
    }
}
