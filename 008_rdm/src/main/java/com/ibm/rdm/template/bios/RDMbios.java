package com.ibm.rdm.template.bios;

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
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Installs the "Bios Update" template with template id 1, and upgrades or recovers an earlier
 * install of it. Most rows are queued with addVectorForBatchInstall and written to the database
 * only when executeVectorForBatchInstall runs.
 */
public class RDMbios extends TemplateInstall implements BiosTemplateConstants, TaskCommonConstants, StcConstants {

private BiosUpgradeWork biosUpgradeWork;
RDMResourceBundle nlsBundle;
String sBuiltInTaskParentID;
String sBuiltInTaskID;
String sBuiltInTaskName;
long lTemplateToid;
long lBuiltInTaskToid;
String[][] builtInStrData;
int[][] builtInIntData;
String[][] templatePropStrData;
int[][] templatePropIntData;
String sComma;
String sCommaSQ;
String sSQComma;
String sSQCommaSQ;
String sEndParen;
String sBlankField;
String sSQ;
String sNull;


/**
 * The name and id set here must match the ones doRecoverFreshInstall passes to deleteTemplate.
 * Otherwise a partial install could not be cleaned up.
 */
public boolean initInstall() {
	sTemplateName = "Bios Update";
	lTemplateId = 1;
	
	// call the base class to drive the installation
	return install();
}

/**
 * The steps run from the oldest version to the newest, so each one builds on the schema the
 * earlier steps left behind. The first step that fails stops the chain, and the later steps do not
 * run.
 */
public boolean doUpgradeInstall() {
	RdmDebug.entry("RDMbios.doUpgradeInstall()");

	// run each upgrade step in turn; each step skips itself when the
	// installed version is already newer than the step's version.
	
	if (doUpgrade411() == false){
		RdmDebug.exit("RDMbios.doUpgradeInstall(failed)");
		return false;
	}
	
	if (doUpgrade411patch3() == false){
		RdmDebug.exit("RDMbios.doUpgradeInstall(failed)");
		return false;
	}
	
	if (doUpgrade420() == false){
		RdmDebug.exit("RDMbios.doUpgradeInstall(failed)");
		return false;
	}
	
	if (doUpgrade420patch1() == false) {
		RdmDebug.exit("RDMbios.doUpgradeInstall(420P1-failed)");
		return false;
	}
	
	if (doUpgrade420patch3() == false) {
		RdmDebug.exit("RDMbios.doUpgradeInstall(420P3-failed)");
		return false;
	}
	
	RdmDebug.exit("RDMbios.doUpgradeInstall()");
	return true;
}

public boolean doRecoverUpgradeInstall() {
	RdmDebug.entry("RDMbios.doRecoverUpgradeInstall()");
	
	// if we've recovered the database and files, we have nothing to do here.
	
	RdmDebug.exit("RDMbios.doRecoverUpgradeInstall()");
	return true;
}

public boolean doRecoverFreshInstall() {
	RdmDebug.entry("RDMbios.doRecoverFreshInstall()");

	// clean up a partial fresh installation of the template.
	TemplateDelete templateDelete = new BiosTemplateDelete();
	// Uses the same name and id as initInstall, so the rows and files of a partial fresh install
	// are the ones deleted.
	templateDelete.deleteTemplate("Bios Update", 1, "Bios");
	
	RdmDebug.exit("RDMbios.doRecoverFreshInstall()");
	return true;
}

private final boolean doUpgrade420patch3() {
	RdmDebug.entry("RDMbios.doUpgrade420patch3()");

	// check to see if this needs to be installed, (if rdm version > rdmVersion420p3, exit without doing anything)
	boolean isNeeded;
	try {
		// When the version check throws, the step reports failure instead of guessing, and
		// doUpgradeInstall stops there.
		isNeeded = !rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420p3);
	} catch (Exception exc) {
		RdmDebug.error("RDMbios.doUpgrade420patch3 - exception with versions", exc);
		return false;
	}
	
	if (isNeeded == false) {
		return true;
	} 

	// replace the command list (for both template and built-in tasks)
	ArrayList cmds;
	// Unlike doUpgrade411 and doUpgrade420patch1, this rewrites the command list for every
	// taskGeneral row of template 1. That includes tasks created after install, not just the first
	// two.
	cmds = runDbQuery("SELECT toid FROM taskGeneral WHERE templateId = 1 ORDER BY toid", "com.ibm.rdm.base.DbColumnReturnSingleLong");
	for (int i = 0; i < cmds.size(); i++) {
		replaceExistingCommandList("com/ibm/rdm/template/bios/CommandList", ((DbColumnReturnSingleLong) cmds.get(i)).getValue());
	}
	
	RdmDebug.exit("RDMbios.doUpgrade420patch3()");
	return true;
}	

private final boolean doUpgrade420patch1() {
	RdmDebug.entry("RDMbios.doUpgrade420patch1()");

	// check to see if this needs to be installed, (if rdm version > rdmVersion420p1, exit without doing anything)
	boolean isNeeded;
	try {
		isNeeded = !rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420p1);
	} catch (Exception exc) {
		RdmDebug.error("RDMbios.doUpgrade420patch1 - exception with versions", exc);
		return false;
	}
	
	if (isNeeded == false) {
		return true;
	} 
		
	// point the template's TaskDriver column at the bios task driver class.
	createVectorForBatchInstall();
	// This update is queued and executed on its own. It is committed before the command lists
	// below are replaced.
	addVectorForBatchInstall("UPDATE template SET TaskDriver = 'com.ibm.rdm.template.bios.BiosTaskDriver' WHERE TemplateId = 1");
	boolean bSuccess = executeVectorForBatchInstall();
	if (bSuccess == false) {
		RdmDebug.debug("RDMbios.executeVectorForBatchInstall() failed ");
		RdmDebug.exit("RDMbios.doUpgrade420patch1(failed)");
		return (false);
	} 
	
	// put the command list text back in place
	ArrayList cmds;

	long templateToid = 0;
	// If no Template row exists, templateToid stays 0 and the built-in task's command list is
	// skipped as well.
	cmds = runDbQuery("SELECT templateToid FROM Template WHERE TemplateId = 1", "com.ibm.rdm.base.DbColumnReturnSingleLong");
	if (cmds.size() > 0) {
		templateToid = ((DbColumnReturnSingleLong) cmds.get(0)).getValue();
		replaceExistingCommandList("com/ibm/rdm/template/bios/CommandList", templateToid);
	}
	
	cmds = runDbQuery("SELECT toid FROM taskGeneral WHERE templateId = 1 ORDER BY toid", "com.ibm.rdm.base.DbColumnReturnSingleLong");
	// The query sorts by toid, so index 0 is assumed to be the template task and index 1 the
	// built-in task. Fresh install creates them in that order. With only one row, nothing more is
	// replaced.
	if (cmds.size() > 1 && templateToid != 0) {
		replaceExistingCommandList("com/ibm/rdm/template/bios/CommandList", ((DbColumnReturnSingleLong) cmds.get(1)).getValue());
	}
	
	return true;
}	

private final boolean doUpgrade420() {
	RdmDebug.entry("RDMbios.doUpgrade420()");

	// check to see if this needs to be installed, (if rdm version > rdmVersion420, exit without doing anything)
	boolean isNeeded;
	try {
		isNeeded = !rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420);
	} catch (Exception exc) {
		RdmDebug.error("RDMbios.doUpgrade420 - exception with versions", exc);
		return false;
	}
	
	if (isNeeded == false) {
		RdmDebug.exit("RDMbios.doUpgrade420(no upgrade needed");
		return true;
	} 
	
	ArrayList cmds;
	// make vector for the updates to taskXXX tables
	createVectorForBatchInstall();

	// Get 'Bios Update' new template toid, and change built in based on given toid updated.
	long builtInTemplateToid = 0;
	String stcBuiltInName = "ibm|rdm|Bios Update";
	// findBuiltInToid returns 0 when nothing matches. A missing template task is fatal, but a
	// missing built-in task below is only logged.
	builtInTemplateToid = RdmTaskUtil.findBuiltInToid(stcBuiltInName);
	
	if (builtInTemplateToid == 0) {
		RdmDebug.debug("RDMbios.doUpgrade420(builtInTemplateToid 0)" + stcBuiltInName);
		RdmDebug.exit("RDMbios.doUpgrade420(failed)");
		return (false);
	} 
	// builtIn = 1 marks the template task and builtIn = 2 marks the built-in task. These are the
	// same values buildTaskGeneralRow writes on a fresh install.
	addVectorForBatchInstall("UPDATE taskGeneral SET builtIn = 1 WHERE toid = " + builtInTemplateToid);
		
	// Get 'Deploy latest system firmware' new builtin toid, and change built in based on given toid updated.
	long builtInTaskToid = 0;
	String stcBuiltInTask = stcBuiltInName + "|Deploy latest system firmware";
	builtInTaskToid = RdmTaskUtil.findBuiltInToid(stcBuiltInTask);
	
	if (builtInTaskToid == 0) {
		RdmDebug.debug("RDMbios.doUpgrade420(builtInTaskToid 0)" + stcBuiltInTask);
	} else {
		addVectorForBatchInstall("UPDATE taskGeneral SET builtIn = 2 WHERE toid = " + builtInTaskToid);
	}

	// create/modify image table
	if (biosUpgradeWork == null) {
		biosUpgradeWork = new BiosUpgradeWork(this);
	}
	
	// get rid of the obsolete column
	biosUpgradeWork.removeColumnInBiosImage();
	// make the new field
	biosUpgradeWork.addColumnToBiosImage();
	
	//move old data to new field
	boolean bSuccess = biosUpgradeWork.updateOldBiosImage();

	if (bSuccess == false) {
		RdmDebug.debug("RDMbios.--updateOldBiosImage()failed ");
		RdmDebug.exit("RDMbios.doUpgrade420(failed)");
		return (false);
	} 
	
	bSuccess = executeVectorForBatchInstall();
	if (bSuccess == false) {
		RdmDebug.debug("RDMbios.executeVectorForBatchInstall()--updateBiosImage table failed ");
		RdmDebug.exit("RDMbios.doUpgrade420(failed)");
		return (false);
	} 
	
	// put the command list text back in place
	cmds = runDbQuery("SELECT toid FROM taskGeneral WHERE templateId = 1 ORDER BY toid", "com.ibm.rdm.base.DbColumnReturnSingleLong");
	for (int i = 0; i < cmds.size(); i++) {
		replaceExistingCommandList("com/ibm/rdm/template/bios/CommandList", ((DbColumnReturnSingleLong) cmds.get(i)).getValue());
	}

	RdmDebug.exit("RDMbios.doUpgrade420(OK)");
	return true;
}

private final boolean doUpgrade411patch3() {
	RdmDebug.entry("RDMbios.doUpgrade411patch3()");

	// check to see if this needs to be installed, (if rdm version > rdmVersion411p3, exit without doing anything)
	boolean isNeeded;
	try {
		isNeeded = !rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p3);
	} catch (Exception exc) {
		RdmDebug.error("RDMbios.doUpgrade411patch3 - exception with versions", exc);
		return false;
	}
	
	if (isNeeded == false) {
		return true;
	} 
	
	// make vector for the updates to taskXXX tables
	createVectorForBatchInstall();
	
	// These three rows are also added by createTemplateParameterRows, so an upgraded database ends
	// up with the same parameters as a fresh install.
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2001005, "BiosExeParm", "", "The exeparm of the selected traditional bios", 2, 0, 0, 1, 1, 0));
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2001006, "EmbeddedExeParm", "", "The exeparm of the selected H8 bios", 2, 0, 0, 1, 1, 0));
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2001007, "ISMPExeParm", "", "The exeparm of the selected ISMP bios", 2, 0, 0, 1, 1, 0));


	boolean bSuccess = executeVectorForBatchInstall();
	if (bSuccess == false) {
		RdmDebug.debug("RDMbios.executeVectorForBatchInstall() failed ");
		RdmDebug.exit("RDMbios.doUpgrade411patch3(failed)");
		return (false);
	} 
	
	RdmDebug.exit("RDMbios.doUpgrade411patch3(OK)");
	return true;
}

private final boolean doUpgrade411() {
	RdmDebug.entry("RDMbios.doUpgrade411()");

	// check to see if this needs to be installed, (if rdm version > rdmVersion411, exit without doing anything)
	boolean isNeeded;
	try {
		// Unlike the later steps, this check uses the dedicated 4.1.1 comparison rather than
		// versionNewerThanPassedIn.
		isNeeded = !rdmVersionTemplateInstall.versionNewerThan411();
	} catch (Exception exc) {
		RdmDebug.error("RDMbios.doUpgrade411 - exception with versions", exc);
		return false;
	}
	
	if (isNeeded == false) {
		return true;
	} 
	
	ArrayList cmds;

	long templateToid = 0;
	cmds = runDbQuery("SELECT templateToid FROM Template WHERE TemplateId = 1", "com.ibm.rdm.base.DbColumnReturnSingleLong");
	if (cmds.size() > 0) {
		templateToid = ((DbColumnReturnSingleLong) cmds.get(0)).getValue();
		replaceExistingCommandList("com/ibm/rdm/template/bios/CommandList", templateToid);
	}
	
	cmds = runDbQuery("SELECT toid FROM taskGeneral WHERE templateId = 1 ORDER BY toid", "com.ibm.rdm.base.DbColumnReturnSingleLong");
	// The same template-then-built-in toid ordering is assumed here as in doUpgrade420patch1.
	if (cmds.size() > 1 && templateToid != 0) {
		replaceExistingCommandList("com/ibm/rdm/template/bios/CommandList", ((DbColumnReturnSingleLong) cmds.get(1)).getValue());
	}
	
	RdmDebug.exit("RDMbios.doUpgrade411()");
	return true;
}

public boolean doFreshInstall() {
	RdmDebug.entry("RDMbios.doFreshInstall()");

	Properties prop = new Properties();
	boolean bSuccess;
	String sPath;
	File dir;
	int count = 0;
	
// 	section to create the direct template (called from tpc-template)
	createVectorForBatchInstall();
	
	// The first createTask builds the template task from these properties. Afterwards
	// prepareBuiltInTaskProperties reads TaskID from the same prop to use as the parent ID, so it
	// must not run before this call.
	setTaskPropDefaults(prop, "ibm|rdm", "Bios Update", true, "com.ibm.rdm.template.bios.nls.BiosNLS", 
							"com.ibm.rdm.template.bios.BiosTemplateManager", "/com/ibm/rdm/template/bios/BiosHelp");
	// count++ numbers the subtasks 0 and 1 in the order they are added.
	addTaskPropSubtask(prop, "NewTask", count++, "TmpltCreateTask,51", "TaskIcon", "interactive:true | server:false | client:ignore | targeted:none", "");
	addTaskPropSubtask(prop, "TemplateProperties", count++, "TmpltProperties,52", "TaskIcon", "interactive:true | server:false | client:ignore | targeted:none", "");
			
	// create the global template task object
	bSuccess = createTask(prop);  

	if (bSuccess == false) {
		RdmDebug.exit("RDMbios.doFreshInstall()");
		return (false);
	}
	// lTaskObjectID is overwritten by the next createTask call, so the template toid has to be
	// captured right here.
	lTemplateToid = lTaskObjectID;
	
// 	section to create the built-in
	prepareBuiltInTaskProperties("com/ibm/rdm/template/bios/BiosBuiltIn.properties", prop);
	bSuccess = createTask(prop);    
	
	if (bSuccess == false) {
		RdmDebug.exit("RDMbios.doFreshInstall()");
		return (false);
	}
	// Both toids must be set before createBiosDbRows and createStcClientTaskDataRows run, because
	// those methods write them into SQL.
	lBuiltInTaskToid = lTaskObjectID;

// 	now finish off by putting up several batches of db rows
// 	1. Bios DB rows
	bSuccess = createBiosDbRows();
	
	if (bSuccess == false) {
		RdmDebug.exit("RDMbios.doFreshInstall()");
		return (false);
	}
	
// 	2. Stc DB rows 
	bSuccess = createStcDbRows();

	if (bSuccess == false) {
		RdmDebug.exit("RDMbios.doFreshInstall()");
		return (false);
	}

	// create the directory for xml documents for this specific template
	sPath = getTemplateRoot() + File.separator + String.valueOf(1);
	dir = new File(sPath);
	// File.mkdir does not create parents, so the template-id directory is made before the per-task
	// directories. Its return value is ignored, so a directory that already exists does not stop
	// the install. The layout is <root>/1/<toid>/CommandList.
	dir.mkdir();
	
	// create the sub-directory for the command list file for the template task
	String sTemplatePath = sPath + File.separator + String.valueOf(lTemplateToid);
	dir = new File(sTemplatePath);
	dir.mkdir();
	installCommandList("com/ibm/rdm/template/bios/CommandList", sTemplatePath + File.separator + "CommandList");
	
	// create the sub-directory for the command list file for the built in task
	String sBuiltInPath = sPath + File.separator + String.valueOf(lBuiltInTaskToid);
	dir = new File(sBuiltInPath);
	dir.mkdir();
	installCommandList("com/ibm/rdm/template/bios/CommandList", sBuiltInPath + File.separator + "CommandList");

	// 	3. StcClientTAskData rows 
	createStcClientTaskDataRows();

	// now actually write the commands to the database
  	bSuccess = executeVectorForBatchInstall();
	if (bSuccess == false) {
		RdmDebug.debug("RDMbios.executeVectorForBatchInstall() failed ");
		RdmDebug.exit("RDMbios.doFreshInstall()");
		return (false);
	} 
			
	RdmDebug.exit("RDMbios.doFreshInstall()");
	return true;
}

private final void createStcClientTaskDataRows() {
	//  build the StcClientTaskData rows for the template and built-in task
	buildStcClientTaskDataRows(1L, lBuiltInTaskToid);
	buildStcClientTaskDataRows(lBuiltInTaskToid, 1001, String.valueOf(1));
	buildStcClientTaskDataRows(lBuiltInTaskToid, 1010, String.valueOf(1));
	buildStcClientTaskDataRows(lBuiltInTaskToid, 1002, String.valueOf(1));
	buildStcClientTaskDataRows(lBuiltInTaskToid, 1003, String.valueOf(1));
	buildStcClientTaskDataRows(lBuiltInTaskToid, 1004, String.valueOf(1));
}

private final void prepareBuiltInTaskProperties(String sPath, Properties prop) {
	InputStream ins = null;  
	
	// TaskID must be read before prop.clear(), because it still holds the template task's
	// properties at this point.
	sBuiltInTaskParentID = prop.getProperty("TaskID");
	sBuiltInTaskID = sBuiltInTaskParentID + "|Deploy latest system firmware";
	
	// clear for reuse
	prop.clear();

	// now load the requested properties directly from the file
	try {
		ins = TWGEnvironment.getResourceAsStream(sPath);
		prop.load(ins);
	} catch (IOException e) {
		// On a read failure, the error is only logged. prop then holds just the TaskID,
		// ParentTaskID and Title set below, and createTask is still called with it.
		TWGRas.error(4294967296L, "IOException " + e.getMessage());
	} finally {
		if (ins != null) {
			try {
				ins.close();
			} catch (IOException e) {
				TWGRas.error(4294967296L, "IOException " + e.getMessage());
			} finally {
				ins = null;
			}
		}
	}

	// now place the parent and builtin IDs back again.
	prop.put("TaskID", sBuiltInTaskID);
	prop.put("ParentTaskID", sBuiltInTaskParentID);
	// nlsBundle is set in initFields, which the constructor runs, so it is never null here.
	sBuiltInTaskName = nlsBundle.getMessage("BIOS_BuiltIn_tfTaskName");
	prop.put("Title", sBuiltInTaskName);
	
	// the prop value will be used in the next step to create the built-in task
}

private final boolean createBiosDbRows() {
	String sTmpCap = null;
	int count = 0;

	//template specific
	addTableLastKeyUsed("BiosImage", 1, RdmUtil.substituteSubstring("SELECT MAX (Id) FROM %1", "%1", "BiosImage"));
	
	// The user parameter key counter starts from the highest parmId in the range 1000000 to
	// 1999999 for template 1. Ids of 2000000 and above, used by the Stc parameters, are outside
	// this range.
	addTableLastKeyUsed("BiosUserParamNextId", 1000000, RdmUtil.substituteSubstring("SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 1000000 and parmId < 2000000", "%1",  String.valueOf(1)));
	
	addVectorForBatchInstall(buildTemplateInstallString(1, nlsBundle.getMessage("TemplateTitle"), 1000, "com.ibm.rdm.tim.TemplateImageBase",
							"com.ibm.rdm.template.bios.InputModuleBiosPanel", "BiosImage", "com.ibm.rdm.template.bios.BiosTemplateImage", lTemplateToid,
							"com.ibm.rdm.template.bios.BiosTaskDriver", "com.ibm.rdm.template.bios.BiosValidation",
							"com.ibm.rdm.template.bios.BiosQualification", "", 0, 
							"com.ibm.rdm.template.bios.BiosTaskUpdate", "com.ibm.rdm.template.bios.BiosStcHelper", "bios"));

	// building images types
	count = 1;
	// count++ numbers the image types 1, 2 and 3 in order: Bios = 1, H8 = 2, ISMP = 3. Reordering
	// these inserts changes the ids.
	addVectorForBatchInstall("INSERT INTO RdmImageType VALUES (1" + sComma + count++ + sCommaSQ +
								"Bios" + sSQCommaSQ + "Traditional Bios" + sSQCommaSQ +
								"BIOS_NLSKey_ImageType_Traditional" + sSQComma + "0" + sComma + "0" + sEndParen);
	addVectorForBatchInstall("INSERT INTO RdmImageType VALUES (1" + sComma + count++ + sCommaSQ +
								"H8" + sSQCommaSQ + "H8 Bios" + sSQCommaSQ +
								"BIOS_NLSKey_ImageType_H8" + sSQComma + "0" + sComma + "0" + sEndParen);
	addVectorForBatchInstall("INSERT INTO RdmImageType VALUES (1" + sComma + count++ + sCommaSQ +
								"ISMP" + sSQCommaSQ + "Integrated System Management Processor" + sSQCommaSQ +
								"BIOS_NLSKey_ImageType_ISMP" + sSQComma + "0" + sComma + "0" + sEndParen);
	
	//	create the taskGeneral rows
	// create the parent template configuration row
	addVectorForBatchInstall(buildTaskGeneralRow(lTemplateToid, 1, 
				nlsBundle.getMessage("BIOS_TemplateProperty_taTaskDesc"), 0, 0, 0, 0, 2, 1));
		
	// create the taskGeneral row statement for the built-in task
	addVectorForBatchInstall(buildTaskGeneralRow(lBuiltInTaskToid, 1, 
			nlsBundle.getMessage("BIOS_BuiltIn_taTaskDesc"), 1, 0, 0, 0, 2, 2));

	// create templateParameter rows
	createTemplateParameterRows();

	// Prepare the 'taskParameter' table rows for inserting into the database - for the template task
	sTmpCap = "INSERT INTO taskParameter VALUES (";
	// templatePropStrData and templatePropIntData are parallel by row, and the loop bound comes
	// from the string array. For example, row 1 gives "INSERT INTO taskParameter VALUES
	// (<templateToid>, 1002, '1', 2)".
	for (int i = 0; i < templatePropStrData.length; i++) {
		// build the sql string
		addVectorForBatchInstall(sTmpCap + lTemplateToid + sComma + templatePropIntData[i][0] + sCommaSQ + 
				templatePropStrData[i][0] + sSQComma + templatePropIntData[i][1] + sEndParen);
	}

	// Prepare the 'taskParameter' table rows for inserting into the database - built-in subtask
	sTmpCap = "INSERT INTO taskParameter VALUES (";
	// builtInStrData and builtInIntData are parallel by row in the same way. For example, row 5
	// gives "INSERT INTO taskParameter VALUES (<builtInToid>, 2000001, '', 1)".
	for (int i = 0; i < builtInStrData.length; i++) {
		// build the sql string
		addVectorForBatchInstall(sTmpCap + lBuiltInTaskToid + sComma + builtInIntData[i][0] + sCommaSQ + 
				builtInStrData[i][0] + sSQComma + builtInIntData[i][1] + sEndParen);
	}
	
	// The parameter ids 1100, 1101 and 1102 match the image parameters defined in
	// createTemplateParameterRows.
	addVectorForBatchInstall("INSERT INTO taskImage VALUES (" + lBuiltInTaskToid + sComma + 
							"1100" + sComma + "0" + sComma + "3" + sEndParen);
	addVectorForBatchInstall("INSERT INTO taskImage VALUES (" + lBuiltInTaskToid + sComma + 
							"1101" + sComma + "0" + sComma + "5" + sEndParen);
	addVectorForBatchInstall("INSERT INTO taskImage VALUES (" + lBuiltInTaskToid + sComma + 
							"1102" + sComma + "0" + sComma + "7" + sEndParen);
	
	return true;
}

private final boolean createStcDbRows() {
	String sTmp = null;
	
	//  stc STC rows
	sTmp = "INSERT INTO StcColumn VALUES (1";
	// system name vital column
	addVectorForBatchInstall(sTmp + sComma + "2000001" + sComma + 1 + sComma + 
								"1" + sComma + sNull + sComma + sNull + sEndParen);
	//current traditional bios level non-vital column
	addVectorForBatchInstall(sTmp + sComma + "2001002" + sComma + 1 + sComma + 
								"1" + sComma + sNull + sComma + sNull + sEndParen);
	//current H8 level non-vital column
	addVectorForBatchInstall(sTmp + sComma + "2001003" + sComma + 1 + sComma + "1" +
								sComma + sNull + sComma + sNull + sEndParen);
	//current ISMP level non-vital column
	addVectorForBatchInstall(sTmp + sComma + "2001004" + sComma + 1 + sComma + 
								"1" + sComma + sNull + sComma + sNull + sEndParen);
	// desired bios level for traditional Non-Vital Column
	addVectorForBatchInstall(sTmp + sComma + "1100" + sComma + 1 + sComma + "1" +
								sComma + sNull + sComma + sNull + sEndParen);
	// desired H8 level Non-Vital Column
	addVectorForBatchInstall(sTmp + sComma + "1101" + sComma + 1 + sComma + "1" +
								sComma + sNull + sComma + sNull + sEndParen);
	//desired ISMP level Non-Vital Column
	addVectorForBatchInstall(sTmp + sComma + "1102" + sComma + 1 + sComma +
								"1" + sComma + sNull + sComma + sNull + sEndParen);

	// Tab ids 1 and 99 both belong to template 1. The last value repeats the tab id.
	addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (1" + sComma + "1" + sCommaSQ +
								"GENERAL" + sSQComma + "1" + sEndParen);
	addVectorForBatchInstall("INSERT INTO StcTabByTemplate VALUES (1" + sComma + "99" +
								sCommaSQ + "USER_PARAMETERS" + sSQComma + "99" + sEndParen);

	return true;
}

private final void createTemplateParameterRows() {
	// parent
	//					templateid, parmid, name, dflt, desc, then the numeric settings
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 1001, "UseLatestBios", 
			String.valueOf(0), "A true/false flag for Use-Latest-Bios built-in task", 
			2, -1, -1, 1, 0, 1));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 1002, "IncludeTraditional", 
			String.valueOf(1), "A true/false flag to flash traditional bios", 
			2, -1, -1, 1, 0, 1));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 1003, "IncludeH8", 
			String.valueOf(0), "A true/false flag to also flash H8", 
			2, -1, -1, 1, 0, 1));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 1004, "IncludeISMP", 
			String.valueOf(0), "A true/false flag to also flash ISMP", 
			2, -1, -1, 1, 0, 1));

	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 1010, "ApplyAlways", 
			String.valueOf(0), "A true/false flag to apply the matching Bios with no condition", 
			2, -1, -1, 1, 0, 1));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 1100, "BiosImage", 
			"", "The selected Bios image internal name as defined in the TIM rdmImage table", 
			3, 6, 1, 1, 1, 0));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 1101, "EmbeddedControllerImage", 
			"", "The selected H8 Bios image internal name as defined in the TIM rdmImage table", 
			3, 8, 1, 1, 1, 0));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 1102, "ISMPImage", 
			"", "The selected ISMP Bios image internal name as defined in the TIM rdmImage table"
			, 3, 10, 1, 1, 1, 0));

	// subtask
	//					templateid, parmid, name, dflt, desc, then the numeric settings
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2001002, "CurrentBiosLevel", 
			"", "The name of the current traditional Bios image used by STC", 
			3, 5, 1, 1, 0, 0));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2001003, "CurrentEmbeddedControllerLevel", 
			"", "The name of the current H8 image used by STC", 
			3, 7, 1, 1, 0, 0));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2001004, "CurrentISMPLevel", 
			"", "The name of the current ISMP image used by STC", 
			3, 9, 1, 1, 0, 0));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2000001, "SystemName", 
			"", "The name of the systems used by STC", 
			3, 1, 1, 1, 1, 0));
	
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2000003, "IgnoreFailure", 
			"0", "System level flag to ignore qualification failure", 
			1, -1, -1, 0, 1, 0));

	// These three rows must stay in step with doUpgrade411patch3, which adds the same rows to
	// older databases.
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2001005, "BiosExeParm", "", "The exeparm of the selected traditional bios", 2, 0, 0, 1, 1, 0));
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2001006, "EmbeddedExeParm", "", "The exeparm of the selected H8 bios", 2, 0, 0, 1, 1, 0));
	addVectorForBatchInstall(TaskUtil.insertToTemplateParam(1, 2001007, "ISMPExeParm", "", "The exeparm of the selected ISMP bios", 2, 0, 0, 1, 1, 0));	
}

// initialises the instance fields
private final void initFields() {
	biosUpgradeWork = null;
	// The bundle is cast to RDMResourceBundle. This works only if the BiosNLS lookup returns an
	// instance of that class, otherwise a ClassCastException is thrown.
	nlsBundle = (RDMResourceBundle) (Object) ResourceBundle.getBundle("com.ibm.rdm.template.bios.nls.BiosNLS");
	// Each row pairs with the same row of builtInIntData: the value here, the parameter id and the
	// number there. Both arrays must keep the same length and order.
	builtInStrData = new String[][]{
			{String.valueOf(1)},
			{String.valueOf(1)},
			{String.valueOf(1)},
			{String.valueOf(1)},
			{String.valueOf(1)},
			{""},
			{"0"},
			{""},
			{""},
			{""}
	};
	builtInIntData = new int[][]{
			{1001, -1},
			{1002, -1},
			{1003, -1},
			{1004, -1},
			{1010, -1},
			{2000001, 1},
			{2000003, -1},
			{2001002, 2},
			{2001003, 4},
			{2001004, 6}
	};
	// Each row pairs with the same row of templatePropIntData. The default values 0, 1, 0, 0 match
	// those given to the template parameters 1001 to 1004.
	templatePropStrData = new String[][]{{String.valueOf(0)}, 
		{String.valueOf(1)},
		{String.valueOf(0)},
		{String.valueOf(0)},
		{String.valueOf(1)}
	};
	templatePropIntData = new int[][]{{1001, 1},
		{1002, 2},
		{1003, 3},
		{1004, 4},
		{1010, 5}
	};

	// These fragments are concatenated to build the INSERT statements. Values are placed between
	// single quotes exactly as given.
	sComma = ", ";
	sCommaSQ = ", '";
	sSQComma = "', ";
	sSQCommaSQ = "', '";
	sEndParen = ")";
	sBlankField = "' '";
	sSQ = "'";
	sNull = "NULL";	
}

public RDMbios(String sTcTempDir, String sRdmRoot) {
	super(sTcTempDir, sRdmRoot);
	
	// The fields must be set up before any install method runs, because nlsBundle and the data
	// arrays are used there without null checks.
	initFields();
}

}
