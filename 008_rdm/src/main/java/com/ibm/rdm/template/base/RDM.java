package com.ibm.rdm.template.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.GetNextTableKey;
import com.ibm.rdm.dserver.DServerUpgrade;
import com.ibm.rdm.dserver.Utils;
import com.ibm.rdm.dserver.bean.ds.DsConfigBean;
import com.ibm.rdm.dserver.bean.ds.IpConfigBean;
import com.ibm.rdm.dserver.exception.ConfigFileException;
import com.ibm.rdm.template.stc.StcDbTablePopulator;
import com.ibm.rdm.template.validation.ValidationDbTablePopulator;
import com.ibm.rdm.tools.prefs.dserver.DserverSubnetsTableRow;
import com.ibm.rdm.tools.prefs.dserver.DserverTableRow;
import com.tivoli.twg.engine.TWGDefaultTask;
import com.tivoli.twg.engine.TWGPersistentObjectSaveException;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * This contains the RDM Template installer code.
 */

public class RDM extends TemplateInstall implements RDMConstants {

	/**
	 * proper method while installing RdmTemplate
	 * 
	 * @return boolean
	 * 
	 */
	public boolean initInstall() {

		// The template is installed under the "ibm|rdm" name with id 0, the same package name used
		// for the top-level task.
		sTemplateName = "ibm|rdm";
		lTemplateId = 0L;

		return install();

	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.template.base.TemplateInstall#doRecoverFreshInstall()
	 */
	public boolean doRecoverFreshInstall() {

		RdmDebug.entry("RDM.doRecoverFreshInstall()");

		// Do nothing

		RdmDebug.exit("RDM.doRecoverFreshInstall()");

		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.template.base.TemplateInstall#doRecoverUpgradeInstall()
	 */
	public boolean doRecoverUpgradeInstall() {

		RdmDebug.entry("RDM.doRecoverUpgradeInstall()");

		RdmDebug.exit("RDM.doRecoverUpgradeInstall()");

		return true;

	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.template.base.TemplateInstall#doUpgradeInstall()
	 */
	/**
	 * Runs the upgrade steps in order. Each step checks the installed
	 * version itself and does nothing if it is already newer.
	 *
	 */
	public boolean doUpgradeInstall() {
		RdmDebug.entry("RDM.doUpgradeInstall()");

		// The steps run from oldest to newest and the first one to fail stops the rest, so a later
		// step never runs on a schema an earlier step left unfinished.
		if (!doUpgrade411()) {
			RdmDebug.exit("RDM.doUpgradeInstall(failed)");
			return false;
		}

		if (!doUpgrade420()) {
			RdmDebug.exit("RDM.doUpgradeInstall(failed)");
			return false;
		}

		if (!doUpgrade420patch3()) {
			RdmDebug.exit("RDM.doUpgradeInstall(420P3-failed)");
			return false;
		}

		RdmDebug.exit("RDM.doUpgradeInstall()");

		return true;

	} // end of method doUpgradeInstall

	/**
	 * This method performs upgrades up to 420patch3 level.
	 *
	 */
	public boolean doUpgrade420patch3() {
		RdmDebug.entry("RDM.doUpgrade420patch3()");
		RdmDebug.debug("rdmVersionVersionCurrentlyInstalled is " + rdmVersionCurrentlyInstalled.toString());
		RdmDebug.debug("rdmVersion420 is " + rdmVersion420.toString());

		boolean bUpgrade = true;
		try {
			// If the installed version is already newer than 4.2.0 patch 3, nothing is queued and
			// the step counts as a success.
			if (rdmVersionCurrentlyInstalled.versionNewerThanPassedIn(rdmVersion420p3))
				return true;
		} catch (Exception e) {
			RdmDebug.error("RDM.doUpgrade420update2 - exception with versions", e);
			return false;
		}

		// Statements are queued here and run together by executeVectorForBatchInstall below; a
		// batch failure fails the step.
		createVectorForBatchInstall();

		// Add new columns to Dserver table to support mTFTP pkt sizes:
		addVectorForBatchInstall("ALTER TABLE Dserver ADD COLUMN blocksizeMtftpGet INTEGER");
		// The new columns must exist before the UPDATEs below give them default sizes.
		addVectorForBatchInstall("ALTER TABLE Dserver ADD COLUMN blocksizeMtftpPut INTEGER");

		// Update new colunmn w/ default values:
		addVectorForBatchInstall("UPDATE Dserver SET blocksizeMtftpGet = 2560");
		addVectorForBatchInstall("UPDATE Dserver SET blocksizeMtftpPut = 1024");

		String sParentTaskId = null;
		String sTopLevelPackageName = "ibm|rdm";
		String sSubtaskId = "";
		String sTaskNLSClass = "";
		String sTemplateMgrClass = "";
		String sHelpTopicsMapping = "";
		String sIconName = "TaskIcon";
		String sProperties = "interactive:true | server:false | client:ignore | targeted:none";
		String sCommandLine = "";

		TWGDefaultTask rdmTask = null;

		rdmTask = (TWGDefaultTask) TWGDefaultTask.getTask(sTopLevelPackageName);
		RdmDebug.debug("Before adding menu items.  sTaskId is " + sTopLevelPackageName);

		// Check and update local help mappings
		sHelpTopicsMapping = (rdmTask != null) ? rdmTask.getHelpTopicsMapping() : null;
		try {
			// Only the old help mapping is replaced; a task that already has another mapping is
			// left as is. When rdmTask is null this test stops before the null mapping is read.
			if (rdmTask != null && sHelpTopicsMapping.equals("/com/ibm/rdm/RDMHelp")) {
				rdmTask.setHelpTopicsMapping("/com/ibm/rdm/template/base/RDMHelp");
				rdmTask.save();
			}
		} catch (TWGPersistentObjectSaveException e) {
			RdmDebug.error("TWGPersistentObjectSaveException " + e.getMessage());
			// A failed save is remembered but the SQL batch still runs; the step then reports
			// false.
			bUpgrade = false; // attempt to perform the rest of the install
		}

		// Now Execute all the queued sql statements
		if (!executeVectorForBatchInstall()) {
			RdmDebug.error("RDM.doUpgrade420update3().executeVectorForBatchInstall() failed ");
			return false;
		}

		RdmDebug.exit("RDM.doUpgrade420patch3()");

		return bUpgrade;
	}

	/**
	 * This method performs upgrades up to 420 level.
	 *
	 */
	public boolean doUpgrade420() {
		RdmDebug.entry("RDM.doUpgrade420()");
		RdmDebug.debug("rdmVersionVersionCurrentlyInstalled is " + rdmVersionCurrentlyInstalled.toString());
		RdmDebug.debug("rdmVersion420 is " + rdmVersion420.toString());

		boolean bUpgrade = true;
		try {
			if (rdmVersionCurrentlyInstalled.versionNewerThanPassedIn(rdmVersion420))
				return true;
		} catch (Exception e) {
			RdmDebug.error("RDM.doUpgrade420 - exception with versions", e);
			return false;
		}

		// add the schema updates here
		createVectorForBatchInstall();

		// Image type name updated to support longer names:
		addVectorForBatchInstall("ALTER TABLE RdmImageType ALTER imageTypeName VARCHAR(255)");
		// Add new colunmn for tab position by template
		addVectorForBatchInstall("ALTER TABLE StcTabByTemplate ADD COLUMN TabPosition INTEGER NOT NULL");
		// Order matters: the new column is filled from Position before Position is dropped, so
		// moving the DROP earlier loses the tab order.
		addVectorForBatchInstall("UPDATE StcTabByTemplate SET TabPosition = Position");
		addVectorForBatchInstall("ALTER TABLE StcTabByTemplate DROP COLUMN Position");
		// Add new table TaskNic
		addVectorForBatchInstall(" CREATE TABLE TaskNic " + 
									  			 "(  " +
									      		"Toid INTEGER NOT NULL,   " +
									      		"NicNum VARCHAR(5) NOT NULL,   " +
									      	 	"DHCP INTEGER NOT NULL,   " +
									      		"DNS INTEGER,   " +
												"WINS INTEGER,   " +
												"IpStart VARCHAR(15),   " +
												"IpEnd VARCHAR(15),   " +
												"SubnetMask VARCHAR(15),   " +
												"DefaultGateway VARCHAR(15),   " +
												"DNSDomainName VARCHAR(255),   " +
												"DNSPreferredIP VARCHAR(15),   " +
												"DNSAlternateIP VARCHAR(15),   " +
												"WINSPrimaryIP VARCHAR(15),   " +
												"WINSSecondaryIP VARCHAR(15) " +
												")");
		// Add new columns to Template table for multiple package
		addVectorForBatchInstall("ALTER TABLE Template ADD COLUMN packageName VARCHAR(255) NOT NULL,  "
													+ "bCanBuildImages INTEGER NOT NULL "); 
		// Now update the delete image template to the correct class
		addVectorForBatchInstall("Update Template SET databaseClassName = 'com.ibm.rdm.template.base.TemplateDeleteImageBase' "
													+ "WHERE databaseClassName = ''"); 
		// Only templates with a positive id are marked as able to build images; template 0 keeps
		// the default.
		addVectorForBatchInstall("Update Template SET bCanBuildImages = 1 "
													+ "WHERE  templateId > 0"); 
		// Each package name is tied to a fixed template id; ids missing from this list (6, 12, 15)
		// get no name here.
		addVectorForBatchInstall("Update Template SET packageName = 'bios' "
                             + "WHERE templateId = 1"); 
		addVectorForBatchInstall("Update Template SET packageName = 'cmos' "
                             + "WHERE templateId = 2"); 
		addVectorForBatchInstall("Update Template SET packageName = 'custom' "
                             + "WHERE templateId = 3"); 
		addVectorForBatchInstall("Update Template SET packageName = 'donor' "
                             + "WHERE templateId = 4"); 
		addVectorForBatchInstall("Update Template SET packageName = 'lni' "
                             + "WHERE templateId = 5"); 
		addVectorForBatchInstall("Update Template SET packageName = 'restore' "
                             + "WHERE templateId = 7"); 
		addVectorForBatchInstall("Update Template SET packageName = 'raidcustom' "
                             + "WHERE templateId = 8"); 
		addVectorForBatchInstall("Update Template SET packageName = 'scan' "
                             + "WHERE templateId = 9"); 
		addVectorForBatchInstall("Update Template SET packageName = 'script' "
                             + "WHERE templateId = 10"); 
		addVectorForBatchInstall("Update Template SET packageName = 'sdd' "
                             + "WHERE templateId = 11"); 
		addVectorForBatchInstall("Update Template SET packageName = 'wci' "
                             + "WHERE templateId = 13"); 
		addVectorForBatchInstall("Update Template SET packageName = 'wni' "
                             + "WHERE templateId = 14"); 
		addVectorForBatchInstall("Update Template SET packageName = 'raidclone' "
                             + "WHERE templateId = 16");
		// Add new columns to TaskGeneral table
		addVectorForBatchInstall("ALTER TABLE TaskGeneral ADD COLUMN builtIn INTEGER NOT NULL");
		addVectorForBatchInstall("Update TaskGeneral SET builtIn = 0");

		// Add new columns to Dserver table:
		addVectorForBatchInstall("ALTER TABLE Dserver ADD COLUMN "
                             + "mtftpServerPort INTEGER,   "
							 + "COLUMN mtftpServerPortRange INTEGER,  "
							 + "COLUMN bRunOnWinOs INTEGER, "
							 + "COLUMN bMulticastEnabled INTEGER, "
							 + "COLUMN transTimeoutSecMtftpClntDelay INTEGER, "
							 + "COLUMN transTimeoutSecMtftpClntListen INTEGER, "
							 + "COLUMN transTimeoutSecSystemToDServer INTEGER, "
							 + "COLUMN transTimeoutSecServerToDServer INTEGER");
		// Update new colunmn w/ default values:
		addVectorForBatchInstall("UPDATE Dserver SET mtftpServerPort = 4016, "
													  + "mtftpServerPortRange = 50, "
														+ "bRunOnWinOs = 1, "
														+ "bMulticastEnabled = 1, "
														+ "transTimeoutSecMtftpClntDelay = transTimeoutSecMtftpClientDelay, "
														+ "transTimeoutSecMtftpClntListen = transTimeoutSecMtftpClientListen, "
														+ "transTimeoutSecSystemToDServer = transactionTimeoutSecSystemToDServer, "
														+ "transTimeoutSecServerToDServer = transactionTimeoutSecServerToDServer");
		// The old long-named columns are dropped only after the UPDATE above has copied their
		// values into the short-named columns; the statements must stay in this order.
		addVectorForBatchInstall("ALTER TABLE Dserver DROP COLUMN transTimeoutSecMtftpClientDelay, "
													  + "COLUMN transTimeoutSecMtftpClientListen, "
													  + "COLUMN transactionTimeoutSecSystemToDServer, "
													  + "COLUMN transactionTimeoutSecServerToDServer");
		// Set Template Parameters to Task Prop
    addVectorForBatchInstall(" UPDATE TemplateParameter SET TaskOnly = 1 WHERE ReadOnly = 1 "
						                         + "  and TaskOnly = 0 "
                                     + " and templateParameter.parmId >= 1000000 "
                                     + " and templateParameter.parmId < 2000000");
		// Add new columns to RunningTask table
		addVectorForBatchInstall("ALTER TABLE RunningTask ADD COLUMN add1 VARCHAR(255) NOT NULL, "
													  + "add2 VARCHAR(255) NOT NULL, "
													  + "add3 VARCHAR(255) NOT NULL, "
													  + "add4 VARCHAR(255) NOT NULL, "
													  + "add5 INTEGER NOT NULL, "
													  + "add6 INTEGER NOT NULL");					
		// reserve IDs for system parameters
		addVectorForBatchInstall(TaskUtil.insertToTemplateParam(0, // templateId 
																																2000005,  // parmyId
																														   "MachineType",  // name
																														   "",  // value
																														   "System machineType",  // desc
																														   3,  // type
																														   0,   // precision
																														   0,   // scale
																														   1,   // required
																														   1,   // readOnly
																														   0   // taskOnly
																														 ));
		addVectorForBatchInstall(TaskUtil.insertToTemplateParam(0, // templateId 
																																2000006,  // parmyId
																														   "MachineModel",  // name
																														   "",  // value
																														   "System machineModel",  // desc
																														   3,  // type
																														   0,   // precision
																														   0,   // scale
																														   1,   // required
																														   1,   // readOnly
																														   0  // taskOnly
																														 ));
		// Remove qualifier tables
		addVectorForBatchInstall("DROP TABLE QualifierParmByTask;");
		addVectorForBatchInstall("DROP TABLE QualifierParmKey;");
		addVectorForBatchInstall("DROP TABLE QualifierByTemplate;");
		addVectorForBatchInstall("DROP TABLE Qualifier;");
		// Create the SSPT tables
		for (int idx = 0; idx < RdmTableConstants.arrCreateSsptTableStatement.length; idx++) {
			addVectorForBatchInstall(RdmTableConstants.arrCreateSsptTableStatement[idx]);
		}
		// Now Execute all the queued sql statements
		if (!executeVectorForBatchInstall()) {
			RdmDebug.error("RDM.doUpgrade420().executeVectorForBatchInstall() failed ");
			return false;
		}
		
		RdmDebug.exit("RDM.doUpgrade420()");

		return bUpgrade;
	}

	/**
	 * This method performs upgrades up to 411 level.
	 */
	public boolean doUpgrade411() {

		RdmDebug.entry("RDM.doUpgrade411()");

		try {
			// Unlike the later steps, this check uses its own 4.1.1 test instead of a version
			// constant.
			if (rdmVersionCurrentlyInstalled.versionNewerThan411())
				return true;
		} catch (Exception e) {
			RdmDebug.error("RDM.doUpgrade411 - exception with versions", e);
			return false;
		}

		RdmDebug.debug("Upgrade Dserver table");
		DServerUpgrade duUpgrade = new DServerUpgrade(rdmVersionCurrentlyInstalled, rdmVersionThisCodebase);
		// The RunningTask and Template changes run only when the Dserver upgrade succeeded;
		// otherwise its false result is returned as is.
		boolean upgrade = duUpgrade.upgrade();
		if (upgrade) {

			if (TWGRas.isTraceRDM)
				RdmDebug.debug("Upgrading RunningTask Table");

			// All RunningTask rows are deleted first, so the NOT NULL columns added next have no
			// existing rows to fill.
			String sqlMsg1 = "DELETE from RunningTask";
			String sqlMsg2 = "ALTER TABLE RunningTask ADD COLUMN dsIp VARCHAR(255) not null";
			String sqlMsg3 = "ALTER TABLE RunningTask ADD COLUMN dsHttp INTEGER not null";

			runDbUpdate(sqlMsg1);
			runDbUpdate(sqlMsg2);
			runDbUpdate(sqlMsg3);

			// Any return code other than 16385 is treated as failure. Only the code left by the
			// last of the three statements is checked, and the later statements still run.
			if (idbAccessReturnCode != 16385) {
				if (TWGRas.isTraceRDM)
					RdmDebug.error("Unable to upgrade RunningTask Table");

				upgrade = false;
				// attempt to perform the rest of the install
			}

			//  Recreate the InstallComplete column of the Template table

			String sqlMsg4 = "alter table template drop InstallComplete ";
			String sqlMsg5 = "alter table template add InstallComplete varchar(32) not null";
			String sqlMsg6 = "update template set installComplete = ''";

			// The column is dropped and added again instead of changed, then set to an empty
			// string for every row so the NOT NULL column holds a value.
			runDbUpdate(sqlMsg4);

			if (idbAccessReturnCode != 16385) {
				if (TWGRas.isTraceRDM)
					RdmDebug.error("Unable to upgrade Template Table - drop InstallComplete");

				upgrade = false;
				// attempt to perform the rest of the install
			}

			runDbUpdate(sqlMsg5);

			if (idbAccessReturnCode != 16385) {
				if (TWGRas.isTraceRDM)
					RdmDebug.error("Unable to upgrade Template Table - add InstallComplete VARCHAR(32) NOT NULL");

				upgrade = false;
				// attempt to perform the rest of the install
			}

			runDbUpdate(sqlMsg6);

			if (idbAccessReturnCode != 16385) {
				if (TWGRas.isTraceRDM)
					RdmDebug.error("Unable to upgrade Template Table - initialize InstallComplete");

				upgrade = false;
				// attempt to perform the rest of the install
			}

			// This step runs each statement directly instead of using the batch, so the connection
			// is closed here. It is only reached on the upgrade path.
			closeConnection();
		}

		RdmDebug.exit("RDM.doUpgrade411()");
		return upgrade;

	} // end of method doUpgrade411

	/* (non-Javadoc)
	* @see com.ibm.rdm.template.base.TemplateInstall#doFreshInstall()
	*/
	public boolean doFreshInstall() {

		RdmDebug.entry("RDM.doFreshInstall()");
		
		// The install stops before anything is touched when rdm.ini is missing or lacks any of the
		// required keys.
		if(!verifyRdmIniForUse()){
			RdmDebug.exit("RDM.doFreshInstall(Fail) rdm.ini is bad or not exist.");
			return false;
		}
		

		/**
		 * A fresh install requires an empty rdm.mdb, so make sure there are
		 * no tables in it before installing.
		 */

		// Create a batch of SQL statements which will create all of the tables and indexes.

		createVectorForBatchInstall();

		// Check whether the tables should be created.

		CreateRdmDbTables aCreateRdmDbTables = new CreateRdmDbTables(true);
		// A database that already holds RDM tables is refused instead of overwritten.
		if (!aCreateRdmDbTables.needToInstallTables()) {
			aCreateRdmDbTables.closeServiceNode();
			aCreateRdmDbTables = null;
			RdmDebug.exit("RDM.doFreshInstall(fail) - rdm.mdb is not empty. Why?");
			return false;
		}

		//  --- Delete ALL old RDM tables. This ensures that we're doing a true fresh install. 

		int[] iCreate = { 12292 };
		int[] iDrop = { 12293 };

		String oldStyleSupportTable[] =
			{
				"CREATE TABLE TableLastKeyUsed (               tableName VARCHAR(64) not null,                lastKeyUsed integer not null      ,          recoveryQuery VARCHAR(255)); "
		};

		// The key table is dropped and created again in its older layout before the other RDM
		// tables are dropped.
		aCreateRdmDbTables.installSingleTable(new String[] { "DROP TABLE TableLastKeyUsed;" }, iDrop);
		aCreateRdmDbTables.installSingleTable(oldStyleSupportTable, iCreate);

		aCreateRdmDbTables.dropRdmTables();

		aCreateRdmDbTables.closeServiceNode();
		aCreateRdmDbTables = null;

		int i;

		// insert the table and index command into the Vector
		for (i = 0; i < RdmTableConstants.arrCreateTableStatement.length; i++) {
			addVectorForBatchInstall(RdmTableConstants.arrCreateTableStatement[i]);
		}

		// insert the supporting data in to the tables command into the Vector
		for (i = 0; i < StcDbTablePopulator.arrSTCSupportRows.length; i++) {
			addVectorForBatchInstall(StcDbTablePopulator.arrSTCSupportRows[i]);
		}

		// insert the validation rows
		for (i = 0; i < ValidationDbTablePopulator.arrValRows.length; i++) {
			addVectorForBatchInstall(ValidationDbTablePopulator.arrValRows[i]);
		}

		// First, let us populate any of the information we might already know.
		String sRdmPath = "";
		String sRepository = "";
		String sBasePath = "";
		String sTempPath = "";
		String sBinPath = "";
		String sLogPath = "";
		String sDirectorPath = "";

		Properties rdmProperties = new Properties();
		i = 0;
		// Now fill in some default SystemParameters
		// 1. SystemParameter.  RDM Version Information.
		addVectorForBatchInstall(
			buildSystemParm(
				"version",
				rdmVersionThisCodebase.toString(),
				0));

		// Set a variable and read in the rdm properties file  in classes directory, that
		// has been previously updated if an earlier version of RDM was installed

		String classesDir = TWGEnvironment.getClassesDirectory();
		// The values read here were checked by verifyRdmIniForUse; keys that are missing or empty
		// leave the matching path as an empty string.
		if(classesDir != null && classesDir.length() > 0) {
		
			String szRDMPropertiesFileLocation = classesDir + File.separator + "rdm.ini";
			File rdmPropertiesFileLocation = new File(szRDMPropertiesFileLocation);
		
			try {
				//create a input stream per the file location
				FileInputStream rdmFis = new FileInputStream(rdmPropertiesFileLocation);
				Properties rdmSet = new Properties();
				//load the properties
				rdmSet.load(rdmFis);
				//pull out the various values
				String sLocRdmPath;
				if ( (sLocRdmPath = (String) rdmSet.get("base")) != null
					&& (sLocRdmPath.length() > 0))
					sBasePath = sLocRdmPath;
				String sLocRepository;
				if ( (sLocRepository = (String) rdmSet.get("repository")) != null
					&& (sLocRepository.length() > 0))
					sRepository = sLocRepository;
				String sLocalETCPath;
				if ( (sLocalETCPath = (String) rdmSet.get("repositoryroot")) != null
					&& (sLocalETCPath.length() > 0))
					sLocalETCPath = sLocalETCPath;
				String sTempLocation;
				if ( (sTempLocation = (String) rdmSet.get("temp")) != null
					&& (sTempLocation.length() > 0))
					sTempPath = sTempLocation;
				String sBin;
				if ( (sBin = (String) rdmSet.get("bin")) != null
					&& (sBin.length() > 0))
					sBinPath = sBin;
				String sLog;
				if ( (sLog = (String) rdmSet.get("log")) != null
					&& (sLog.length() > 0))
					sLogPath = sLog;
				String sDirectorDir;
				if ( (sDirectorDir = (String) rdmSet.get("directordir")) != null
					&& (sDirectorDir.length() > 0))
					sDirectorPath = sDirectorDir;

				//close it. reopen it later as needed.
				rdmFis.close();
				rdmPropertiesFileLocation = null;
				rdmFis = null;

			} catch (FileNotFoundException e) {
				RdmDebug.error("attempt to open file " + szRDMPropertiesFileLocation + " failed " +e.getMessage());
			} catch (IOException ioe) {
				RdmDebug.error("attempt to load file " + szRDMPropertiesFileLocation + " failed " +ioe.getMessage());
			}
		
		}

		// repository
		addVectorForBatchInstall(
			buildSystemParm(
				"Repository",
				sRepository,
				1));
		// base path
		addVectorForBatchInstall(
			buildSystemParm(
				"BasePath",
				sBasePath,
				1));

		// temp path
		addVectorForBatchInstall(
			buildSystemParm(
				"TempPath",
				sTempPath,
				1));

		// bin path
		addVectorForBatchInstall(
			buildSystemParm(
				"BinPath",
				sBinPath,
				1));

		// log path
		addVectorForBatchInstall(
			buildSystemParm(
				"LogPath",
				sLogPath,
				1));

		// Director Path
		addVectorForBatchInstall(
			buildSystemParm(
				"DirectorPath",
				sDirectorPath,
				1));

		// image path
		String sImagePath = "";
		// Both paths are built from the repository, so an empty repository gives paths that start
		// at the root separator, such as "/image".
		sImagePath = sRepository + File.separator + "image";
		addVectorForBatchInstall(
			buildSystemParm(
				"ImagePath",
				sImagePath,
				1));

		// template path
		String sTemplatePath = "";
		sTemplatePath = sRepository + File.separator + "template";
		addVectorForBatchInstall(
			buildSystemParm(
				"TemplatePath",
				sTemplatePath,
				1));

		// Create the basepath , repository, image and template directories...
		File guiBasePathDir = new File(sBasePath);
		guiBasePathDir.mkdir();
		
		File repositoryDir = new File(sRepository);
		repositoryDir.mkdir();

		File imageDir = new File(sRepository, "image");
		imageDir.mkdir();

		File templateDir = new File(sRepository, "template");
		templateDir.mkdir();

		if (TWGRas.isTraceRDM)
			RdmDebug.debug("initializing tablelastkey");

		// initialize TableLastKeyUsed
		// so that these values are populated before GetNextTableKey kicks in
		int iRC = idbAccessReturnCode;

		// Any return code other than 16385 is treated as failure for these entries and ends the
		// install.
		iRC = addTableLastKeyUsed("__Dirty_Flag__", 999);
		if (iRC != 16385) {
			RdmDebug.error("Unable to add RDM_TABLE_LAST_KEY_DIRTY_FLAG entry into TableLastKeyUsed.");
			return false;
		}

		iRC = addTableLastKeyUsed("DServer", 1, "select max(id) from DServer");
		if (iRC != 16385) {
			RdmDebug.error("Unable to add Dserver entry into TableLastKeyUsed.");
			return false;
		}

		iRC = addTableLastKeyUsed("RunningTask", 1, "select max(entryId) from RunningTask");
		if (iRC != 16385) {
			RdmDebug.error("Unable to add RunningTask entry into TableLastKeyUsed.");
			return false;
		}

		iRC = addTableLastKeyUsed("TaskGosub", 1, "select max(entryId) from TaskGosub");
		if (iRC != 16385) {
			RdmDebug.error("Unable to add TaskGosub entry into TableLastKeyUsed.");
			return false;
		}

		// A failure to add the RdmImage entry does not stop the install.
		iRC =
			addTableLastKeyUsed(
				"RdmImage",
				600000,
				"select max(id) from RdmImage");
		if (iRC != 16385) {
		}

		//Install template parameters
		// reserved parameters for tasks
		addVectorForBatchInstall(
			TaskUtil.insertToTemplateParam(
				0,
				1,
				"TaskTemplateId",
				"",
				"Task templateId",
				1,
				0,
				0,
				1,
				1,
				1));

		addVectorForBatchInstall(
			TaskUtil.insertToTemplateParam(
				0,
				2,
				"TaskToid",
				"",
				"Task Toid",
				1,
				0,
				0,
				1,
				1,
				1));
		// reserve IDs for system parameters
		addVectorForBatchInstall(TaskUtil.insertToTemplateParam(0, // templateId 
																																2000005,  // parmyId
																														   "MachineType",  // name
																														   "",  // value
																														   "System machineType",  // desc
																														   3,  // type
																														   0,   // precision
																														   0,   // scale
																														   1,   // required
																														   1,   // readOnly
																														   0    // taskOnly
																														 ));
		addVectorForBatchInstall(TaskUtil.insertToTemplateParam(0, // templateId 
																																2000006,  // parmyId
																														   "MachineModel",  // name
																														   "",  // value
																														   "System machineModel",  // desc
																														   3,  // type
																														   0,   // precision
																														   0,   // scale
																														   1,   // required
																														   1,   // readOnly
																														   0  // taskOnly
																														 ));

		//	 Populate the repository with the master dserver record!
		boolean mdsPopulated = createMasterDserver(sBasePath);
		if (!mdsPopulated) {
			RdmDebug.error("Fatal Error creating Master Dserver... exiting.");
			return false;
		}

		// Update the Command List system parameters
		addCommandListDefaults();

		// Now Define the Task Information
		setTaskPropDefaults(rdmProperties, "PARENT", "ibm|rdm", true, "com.ibm.rdm.template.base.nls.BaseNLS", "com.ibm.rdm.template.base.RDMTemplateMgr", "/com/ibm/rdm/template/base/RDMHelp");

		//		 add the subphase
		addTaskPropSubtask(
			rdmProperties,
			"DeleteIcons",
			i++,
			"RDM,790|DeleteStatusIcon,791",
			"ObjectIcon",
			"interactive:true | server:false | client:ignore | targeted:multi",
			"");

		addTaskPropSubtask(
			rdmProperties,
			"CancelTask",
			i++,
			"RDM,790|CancelTasks,792",
			"ObjectIcon",
			"interactive:true | server:false | client:ignore | targeted:multi",
			"");

		//		 Now add the Task for the build contextMenu
		if (!createTask(rdmProperties)) {
			RdmDebug.exit("RDM.doFreshInstall()");
			return false;
		}

		// Now Execute all the queued sql statements
		if (!executeVectorForBatchInstall()) {
			RdmDebug.exit("RDM.executeVectorForBatchInstall() failed ");
			return false;
		}

		RdmDebug.exit("RDM.doFreshInstall()");

		return true;
	} // end of method doFreshInstall

	/**
	 * Populate the Dserver table with the Master Dserver record.
	 */
	private final boolean createMasterDserver(String sBasePath) {
		RdmDebug.entry("RDM.createMasterDserver()");
		// First of all we need to get the file containing the information for the dserver.
		// The file of interest is in base\local and is dserver.ini
		String sDServerLocation = sBasePath +
														 	File.separator +
														 	"local" + 
														 	File.separator +
														 	"dserver.ini";

		// java objects needed to access the file information
		DsConfigBean dsConfigBean = null;
		IpConfigBean[] ipConfigBean = null;
		String sHost = null;
		String sIp = null;
		String sMask = null;
		String sIpCompare = null;
		String sLogFileName = null;
		String sLogPath = null;

		RdmDebug.debug("Get DServer info: " + sDServerLocation);

		// Since our attempts to access information are happening in an init state
		// the code can not really recover from many errors.

		try {
			// Read in the information from the dserver.ini file.
			dsConfigBean = new DsConfigBean(sDServerLocation, true);
			RdmDebug.debug("Got dsConfigBean");

			// Now let's get and subnet information we can
			ipConfigBean = Utils.getIpConfig();
			RdmDebug.debug("Got ipConfigBean");
		} catch (ConfigFileException e) {
			RdmDebug.error("ConfigFileException " + e.getMessage());
		} catch (IOException e) {
			RdmDebug.error("IOException " + e.getMessage());
		}

		// Both beans are needed. A failure while reading either one is only logged in the catch
		// blocks, so this null check is the one place that stops the install.
		if (dsConfigBean == null || ipConfigBean == null) {
			RdmDebug.error("dsConfigBean or ipConfigBean == null");
			return false;
		}

		RdmDebug.debug("get GetNextTableKey object");

		// Get the next free dserver key value
		GetNextTableKey cGNTK = GetNextTableKey.getObject();

		if (cGNTK == null) {
			RdmDebug.error("getNextTableKey == null");
			return false;
		}

		RdmDebug.debug("got GetNextTableKey object, now get the key for DServer");
		// get the next table key for the Dserver table
		long aLong = cGNTK.getNextAvailableKey("DServer");

		// The key table was just seeded with DServer at 1, so the first key handed out must be 1;
		// any other value means the seed failed or another key was already taken, and the master
		// record would get an id that does not match the subnet rows below.
		if (aLong != 1L) {
			RdmDebug.error("DServer Getnextkey error");
			return false;
		}

		RdmDebug.debug("got GetNextTableKey for DServer");
		// get the following directly out of the dsConfigBean
		sHost = dsConfigBean.getHostname();
		RdmDebug.debug("sHost: " + sHost);

		sIp = dsConfigBean.getIpAddress();
		RdmDebug.debug("sIp: " + sIp);

		if (sHost == null || sIp == null) {
			RdmDebug.error("sHost or sIp == null");
			return false;
		}

		// after we have the host, we want to step through the subnets of the
		// the machine and get back the mask for the ipAddress supplied.
		if (sIpCompare == null) {
			RdmDebug.debug("Calling ipConfigBean[i].getIpAddress()");
			for (int i = 0; i < ipConfigBean.length; i++) {
				sIpCompare = ipConfigBean[i].getIpAddress();

				if (sIpCompare == null) {
					RdmDebug.error("sIpCompare == null");
					return false;
				}
				RdmDebug.debug("sIpCompare: " + sIpCompare);

				// There is no break, so if several interfaces report the same address, the mask of
				// the last match wins; a null address on any interface fails the whole step, even
				// after a match.
				if (sIpCompare.equals(sIp))
					sMask = ipConfigBean[i].getSubnetMask();
			}
		}

		// A null mask means the address in dserver.ini matches none of this machine's interfaces,
		// so no master record can be built.
		if (sMask == null) {
			RdmDebug.error("sMask == null");
			return false;
		}
		RdmDebug.debug("sMask: " + sMask);

		RdmDebug.debug("get tablerow");

		// The log location is fixed per platform and is not read from rdm.ini; only the Windows
		// test picks between the two paths.
		sLogPath = (TWGEnvironment.isWindows()) ? ("C:\\program files\\ibm\\rdm\\log") : ("/opt/IBM/RDM/log");
		sLogFileName = "mds.log";

		// Construct a DserverTableRow object
		DserverTableRow dtr = new DserverTableRow(aLong, sHost, sIp, sMask, sLogPath, sLogFileName);

		if (dtr == null) {
			RdmDebug.error("dtr == null");
			return false;
		}
		RdmDebug.debug("got tablerow");

		//see if we can set these values or not...
		String defStartIP;
		if ((defStartIP = dsConfigBean.getMcastStartAddress()) != null)
			dtr.setMtftpIpRangeStart(defStartIP);
		dtr.setMtftpPoolSize(dsConfigBean.getMcastPoolSize());
		dtr.setMtftpPortNumber(dsConfigBean.getMcastPort());
		dtr.setHttpPortNumber(dsConfigBean.getHttpPort());
		dtr.setVersion(dsConfigBean.getVerFlag());
		dtr.setRunOnWinOs(dsConfigBean.isRunOnWinOs());

		RdmDebug.debug("log file name " + sLogFileName);
		RdmDebug.debug("log file path " + sLogPath);

		dtr.setIsMaster(true);
		dtr.setPxeServicesEnabled(true);
		dtr.setServerDisabled(false);
		dtr.setRepositoryEnabled(true);

		// Set the mTFTP packet sizes:
		dtr.setBlocksizeMtftpGet(dsConfigBean.getMtftpGetBlockSize());
		dtr.setBlocksizeMtftpPut(dsConfigBean.getMtftpPutBlockSize());

		// Get the SQL to create the Dserver Master
		addVectorForBatchInstall(dtr.getSqlInsert());
		dtr = null;

		// Create Dserver subnet entries for each of the subnets that the particular
		// host has connectivity to.
		DserverSubnetsTableRow dsstr = null;
		sIpCompare = null;
		sIp = null;
		sMask = null;

		RdmDebug.debug("populate subnet table");
		for (int i = 0; i < ipConfigBean.length; i++) {
			sIp = ipConfigBean[i].getIpAddress();
			sMask = ipConfigBean[i].getSubnetMask();

			// Every subnet row reuses the master's key so all of this host's subnets belong to the
			// master Dserver, including subnets other than the one whose mask was chosen above.
			dsstr = new DserverSubnetsTableRow(aLong, sIp, sMask);
			addVectorForBatchInstall(dsstr.getSqlInsert());
			dsstr = null;

			RdmDebug.debug("populate subnet row = " + (i + 1));
		}

		sHost = null;
		sLogFileName = null;
		sLogPath = null;
		sMask = null;

		RdmDebug.exit("RDM.createMasterDserver()");

		return true;
	}

	/**
	 * Set up the defaults for the command list systemParameters
	*/
	protected void addCommandListDefaults() {
		RdmDebug.entry("RDM.addCommandListDefaults");

		// Default foreground
		addVectorForBatchInstall(
			buildSystemParm(
				"DefaultForeground",
				"black",
				1));
		// Default Background
		addVectorForBatchInstall(
			buildSystemParm(
				"DefaultBackground",
				"white",
				1));
		// Default Bold
		addVectorForBatchInstall(
			buildSystemParm(
				"DefaultBold",
				"false",
				1));
		// Default Italic		
		addVectorForBatchInstall(
			buildSystemParm(
				"DefaultItalic",
				"false",
				1));

		// Comment Foreground
		addVectorForBatchInstall(
			buildSystemParm(
				"CommentForeground",
				"darkGray",
				1));
		// Comment Background
		addVectorForBatchInstall(
			buildSystemParm(
				"CommentBackground",
				"lightGray",
				1));
		// Comment Bold
		addVectorForBatchInstall(
			buildSystemParm(
				"CommentBold",
				"false",
				1));					
		// Comment Italic
		addVectorForBatchInstall(
			buildSystemParm(
				"CommentItalic",
				"true",
				1));

		// Parm Foreground
		addVectorForBatchInstall(
			buildSystemParm(
				"ParmForeground",
				"red",
				1));
		// Parm Background
		addVectorForBatchInstall(
			buildSystemParm(
				"ParmBackground",
				"lightGray",
				1));
		// Parm Bold
		addVectorForBatchInstall(
			buildSystemParm(
				"ParmBold",
				"false",
				1));					
		// Parm Italic
		addVectorForBatchInstall(
			buildSystemParm(
				"ParmItalic",
				"true",
				1));

		// Command Foreground
		addVectorForBatchInstall(
			buildSystemParm(
				"CommandForeground",
				"blue",
				1));
		// Command Background
		addVectorForBatchInstall(
			buildSystemParm(
				"CommandBackground",
				"white",
				1));
		// Command Bold
		addVectorForBatchInstall(
			buildSystemParm(
				"CommandBold",
				"true",
				1));					
		// Command Italic
		addVectorForBatchInstall(
			buildSystemParm(
				"CommandItalic",
				"false",
				1));

		RdmDebug.exit("RDM.addCommandListDefaults");
	}

	/**
	 * A method to verify that base, repository, temp, ..etc b are in place
	 * in the rdm.ini file.
	 * At this time, only making sure paths are there.   If they do not exist,
	 * the install should fail.
	 * 
	 * @return
	 */
	private final boolean verifyRdmIniForUse(){
		// Only whether each key is present is checked; an empty value passes here but is later
		// read as a blank path.
		boolean bRc=true;
		// Set a variable and read in the rdm properties file  in classes directory
		String classesDir = TWGEnvironment.getClassesDirectory();
		// A null classes directory fails the check, but an empty one goes on and looks for rdm.ini
		// relative to the working directory.
		if(classesDir == null){
			bRc=false;
		}else{
			String szRDMPropertiesFileLocation = classesDir + File.separator + "rdm.ini";
			File rdmPropertiesFileLocation = new File(szRDMPropertiesFileLocation);
		
			try {
				//create a input stream per the file location
				FileInputStream rdmFis = new FileInputStream(rdmPropertiesFileLocation);
				Properties rdmSet = new Properties();
				//load the properties
				rdmSet.load(rdmFis);
				Properties rdmProperties = rdmSet;
				//pull out the various values
				String sLocRdmPath;
				if ( (sLocRdmPath = (String) rdmProperties.get("base")) == null){
				
					bRc=false;
				}

				String sLocRepository;
				if ( (sLocRepository = (String) rdmProperties.get("repository")) == null){
					bRc=false;
				}

				String sTempLocation;
				if ( (sTempLocation = (String) rdmProperties.get("temp")) == null){
					bRc=false;
				}
				String sBin;
				if ( (sBin = (String) rdmProperties.get("bin")) == null){
					bRc=false;
				}

				String sLog;
				if ( (sLog = (String) rdmProperties.get("log")) == null){
					bRc=false;
				}

				String sDirectorDir;
				if ( (sDirectorDir = (String) rdmProperties.get("directordir")) == null){
					bRc=false;
				}
				
				rdmFis.close();
				rdmPropertiesFileLocation = null;
				rdmFis = null;
	
				
			} catch (FileNotFoundException e) {
				RdmDebug.error("attempt to open file " + szRDMPropertiesFileLocation + " failed " +e.getMessage());
				bRc=false;
			} catch (IOException ioe) {
				RdmDebug.error("attempt to load file " + szRDMPropertiesFileLocation + " failed " +ioe.getMessage());
				bRc=false;
			}
			
		
		}
		
		return bRc;
	}// end of verify rdm.ini
	
	
	
	
	/**
	 * Creates the RDM template installer.
	 * 
	 * @param tableList
	 * @param tempList
	 */
	public RDM(String tableList, String tempList) {
		super(tableList, tempList);
	}

} // end of class RDM
