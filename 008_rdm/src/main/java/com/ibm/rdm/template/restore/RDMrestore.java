/*
 * Installs, upgrades and rolls back the restore template, which uses template id 7, as an
 * extension of TemplateInstall. A fresh install first queues SQL statements in the inherited batch
 * vector: the template row, the taskGeneral row, the template parameters, and the StcColumn and
 * StcTabByTemplate rows. It then writes the command list into a directory named by template id and
 * template toid, and finally executes the batch in one go. An upgrade runs three version-gated
 * steps in a fixed order. Each step returns true at once when the installed version is already
 * past its threshold, and the steps rewrite stored command lists and mark the built-in task. The
 * SQL fragment fields set by the constructor must exist before any statement is built.
 */
package com.ibm.rdm.template.restore;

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
 * Template id 7 is written as a literal in every query, parameter row, Stc row and directory name,
 * so changing the id means changing each occurrence.
 */
public class RDMrestore extends TemplateInstall implements RestoreTemplateConstants,
		TaskCommonConstants, StcConstants {
	/**
	 * Object id of the task created by createTask in doFreshInstall, and zero until then. The
	 * template row, the taskGeneral row and the command list directory all read it, so it must be
	 * set before createDbEntries runs.
	 */
	private long lTemplateToid;

	/**
	 * Scratch holder for the latest SQL statement. Each create method overwrites it and queues it
	 * at once, so its value between calls carries no meaning.
	 */
	String dbCommand;

	/**
	 * This field and the ones below are text fragments for building INSERT statements by
	 * concatenation, valued in initFields. For example, sComma is a comma plus a space, and
	 * sCommaSQ also opens a quoted string.
	 */
	String sComma;

	String sCommaSQ;

	String sSQComma;

	String sSQCommaSQ;

	String sEndParen;

	String sBlankField;

	String sSQ;

	String sNull;

	/**
	 * Message bundle loaded in initFields; it supplies the localized template title and task
	 * description that are written to the database.
	 */
	RDMResourceBundle nlsBundle;

	/**
	 * Sets the template name and id that the inherited install() works with, then delegates to it.
	 */
	public boolean initInstall() {
		sTemplateName = "Power Restore";
		lTemplateId = 7L;

		return install();
	}

	/**
	 * Runs the upgrade steps in ascending threshold order and stops at the first one that returns
	 * false, so a later step never runs after an earlier one failed. Because each step skips
	 * itself once the installed version is past it, a repeated upgrade only redoes the steps still
	 * ahead of that version.
	 */
	public boolean doUpgradeInstall() {
		RdmDebug.entry("RDMrestore.doUpgradeInstall()");
		if (doUpgrade411() == false) {
			RdmDebug.exit("RDMrestore.doUpgrade411(failed)");
			return false;
		}
		if (doUpgrade411patch3() == false) {
			RdmDebug
					.exit("RDMrestore.doUpgradeInstall patch3 (failed)");
			return false;
		}
		if (doUpgrade420() == false) {
			RdmDebug.exit("RDMrestore.doUpgrade420(failed)");
			return false;
		}
		RdmDebug.exit("RDMrestore.doUpgradeInstall(ok)");
		return true;
	}
	
	/**
	 * Nothing is undone for a failed upgrade; the method only logs entry and exit and reports
	 * success.
	 */
	public boolean doRecoverUpgradeInstall() {
		RdmDebug.entry("RDMrestore.doRecoverUpgradeInstall()");
		RdmDebug.exit("RDMrestore.doRecoverUpgradeInstall()");
		return true;
	}

	/**
	 * Rolls back a fresh install by deleting the template by name, id 7 and short name. It returns
	 * true whatever deleteTemplate does.
	 */
	public boolean doRecoverFreshInstall() {
		RdmDebug.entry("RDMrestore.doRecoverFreshInstall()");
		TemplateDelete tDelete = new TemplateDelete();
		tDelete.deleteTemplate("Power Restore", 7, "Restore");
		RdmDebug.exit("RDMrestore.doRecoverFreshInstall()");
		return true;
	}
	
	private final boolean doUpgrade420() {
		RdmDebug.entry("RDMrestore.doUpgrade420()");

		// The version check comes first: a version newer than the threshold constant means no
		// work, and an exception from the check makes the step return false before anything is
		// queued or written.
		try {
			if (rdmVersionTemplateInstall
					.versionNewerThanPassedIn(RDMConstants.rdmVersion420) == true) {
				RdmDebug.exit("RDMrestore.doUpgrade420(no upgrade needed");
				return true;
			}
		} catch (Exception e) {
			RdmDebug.error("RDMrestore.doUpgrade420 - exception with versions", e);
			return false;
		}

		createVectorForBatchInstall();

		// add stc builtin support
		String builtInTemplateKey = "ibm|rdm|Power Restore";

		// The toid registered for the built-in key. A value of 0 means no match, and the step
		// fails before anything is written.
		long builtInTemplateToid = RdmTaskUtil
				.findBuiltInToid(builtInTemplateKey);
		if (builtInTemplateToid == 0) { // cannot find builtIn correspondence
			RdmDebug.debug("RDMrestore.doUpgrade420(builtInTemplateToid 0)"
					+ builtInTemplateKey);
			RdmDebug.exit("RDMrestore.doUpgrade420(failed)");
			return false;
		}

		addVectorForBatchInstall("UPDATE taskGeneral SET builtIn = 1 WHERE toid = "
				+ builtInTemplateToid);

		// The UPDATE is executed before any command list is rewritten. If the batch fails, the
		// step returns false and leaves the command lists untouched.
		if (!executeVectorForBatchInstall()) {
			RdmDebug
					.debug("RDMrestore.executeVectorForBatchInstall() failed ");
			RdmDebug.exit("RDMrestore.doUpgrade420(failed)");
			return false;
		}

		// replace command list on existing tasks

		String sql = "SELECT toid FROM taskGeneral WHERE templateId = 7 ORDER BY toid";

		// One DbColumnReturnSingleLong per task of template 7, in toid order. An empty result
		// skips the loop and the step still returns true.
		ArrayList recs = runDbQuery(sql, "com.ibm.rdm.base.DbColumnReturnSingleLong");

		// This loop starts at index 0, unlike the one in doUpgrade411patch3. So every task of the
		// template, including the one with the lowest toid, gets the command list from the
		// resource path.
		for (int t = 0; t < recs.size(); t++) {
			long taskToid = ((DbColumnReturnSingleLong) recs.get(t)).getValue();

			String sourcePath = "com/ibm/rdm/template/restore/CommandList";

			replaceExistingCommandList(sourcePath, taskToid);
		}

		RdmDebug.exit("RDMrestore.doUpgrade420(OK)");
		return true;
	}

	private final boolean doUpgrade411() {
		RdmDebug.entry("RDMrestore.doUpgrade411()");

		/* check Rdm version to see if already had the correct version */

		try {
			// A version past this threshold returns true with no work; an exception from the check
			// returns false.
			if (rdmVersionTemplateInstall.versionNewerThan411() == true) {
				/* current version is 4.1.1 or above */
				return true;
			}
		} catch (Exception e) {
			RdmDebug.error("RDMrestore.doUpgrade411 - exception with versions", e);
			return false;
		}

		long templateToid = 0;

		String sql = "SELECT templateToid FROM Template WHERE TemplateId = 7";

		ArrayList recs = runDbQuery(sql, "com.ibm.rdm.base.DbColumnReturnSingleLong");

		// Only the first row is used. When no Template row exists for id 7, nothing is replaced
		// and the step still returns true.
		if (recs.size() > 0) {
			templateToid = ((DbColumnReturnSingleLong) recs.get(0)).getValue();

			String sourcePath = "com/ibm/rdm/template/restore/CommandList";

			replaceExistingCommandList(sourcePath, templateToid);
		}

		RdmDebug.exit("RDMrestore.doUpgrade411(OK)");
		return true;
	}

	/*
	 * replaces the command list of the template and of every task after the
	 * first one
	 */
	private final boolean doUpgrade411patch3() {
		RdmDebug.entry("RDMrestore.doUpgrade411patch3()");
		// Gate on the patch threshold: skip when the installed version is already newer, and fail
		// when the version check throws.
		try {
			if (rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p3) == true) {
				return true;
			}
		} catch (Exception e) {
			RdmDebug.error("RDMrestore.doUpgrade411patch3 - exception with versions", e);
			return false;
		}
		RdmDebug.entry("devuser doing custom patch upgrade");
		String fromDir = getTemplateRoot() + File.separator + String.valueOf(7);
		long templateToid = 0L;
		String sql = "SELECT templateToid FROM Template WHERE TemplateId = 7";
		ArrayList recs = runDbQuery(sql, "com.ibm.rdm.base.DbColumnReturnSingleLong");
		// The template's own command list is replaced first. templateToid stays 0 when no Template
		// row exists, which also blocks the task loop below.
		if (recs.size() > 0) {
			templateToid = ((DbColumnReturnSingleLong) recs.get(0)).getValue();
			String sourcePath = "com/ibm/rdm/template/restore/CommandList";
			replaceExistingCommandList(sourcePath, templateToid);
		}
		sql = "SELECT toid FROM taskGeneral WHERE templateId = 7 ORDER BY toid";
		recs = runDbQuery(sql, "com.ibm.rdm.base.DbColumnReturnSingleLong");
		// Tasks are rewritten only when the template row was found and there are at least two
		// tasks. The loop starts at index 1, so the task with the lowest toid keeps its list: with
		// tasks at toids 10, 11 and 12, only 11 and 12 are rewritten.
		if (recs.size() > 1 && templateToid != 0L) {
			long taskCount = recs.size();
			for (int t = 1; t < recs.size(); t++) {
				long taskToid = ((DbColumnReturnSingleLong) recs.get(t)).getValue();
				String sourcePath = "com/ibm/rdm/template/restore/CommandList";
				replaceExistingCommandList(sourcePath, taskToid);
			}
		}
		RdmDebug.exit("RDMraidcustom.doUpgrade411patch3()");
		return true;
	}

	/**
	 * Order matters here. createTask must succeed first because it produces lTaskObjectID, which
	 * the database rows and the directory path use. createDbEntries only queues the SQL, which
	 * runs in executeVectorForBatchInstall at the end, after the command list file is written.
	 */
	public boolean doFreshInstall() {
		RdmDebug.entry("RDMrestore.doFreshInstall()");

		// Subtask position, post-incremented so the two subtasks get positions 0 and 1.
		int nIndex = 0;
		Properties taskProp = new Properties();

		createVectorForBatchInstall();

		setTaskPropDefaults(taskProp, "ibm|rdm", "Power Restore", true,
				"com.ibm.rdm.template.restore.nls.RestoreNLS",
				"com.ibm.rdm.template.restore.RestoreTemplateManager",
				"/com/ibm/rdm/template/restore/RestoreHelp");
		addTaskPropSubtask(taskProp, "NewTask", nIndex++,
				"TmpltCreateNotebook,51", "TaskIcon",
				"interactive:true | server:false | client:ignore | targeted:none", "");
		addTaskPropSubtask(taskProp, "TemplateProperties", nIndex++,
				"TmpltProperties,52", "TaskIcon",
				"interactive:true | server:false | client:ignore | targeted:none", "");
		if (createTask(taskProp) == false) {
			RdmDebug.exit("RDMrestore.doFreshInstall()");
			return false;
		}

		// Copies the id produced by createTask; this must happen before createDbEntries, which
		// reads lTemplateToid.
		this.lTemplateToid = lTaskObjectID;

		if (createDbEntries() == false) {
			RdmDebug.exit("RDMrestore.doFreshInstall()");
			return false;
		}

		// copy over the macro
		String installRoot = getTemplateRoot();

		// Builds templateRoot/7/toid one level at a time, ignoring the result of each mkdir, so a
		// directory that already exists does not stop the install. With toid 1234, the command
		// list lands in templateRoot/7/1234/CommandList.
		String fromDir = installRoot + File.separator + String.valueOf(7);
		File f = new File(fromDir);
		f.mkdir();

		fromDir = fromDir + File.separator + this.lTemplateToid;
		f = new File(fromDir);
		f.mkdir();

		installCommandList("com/ibm/rdm/template/restore/CommandList",
				fromDir + File.separator + "CommandList");

		// Executes every queued statement. On failure the method returns false, and the command
		// list file written above remains on disk.
		if (!executeVectorForBatchInstall()) {
			RdmDebug.debug("RDMrestore.executeVectorForBatchInstall() failed ");
			RdmDebug.exit("RDMrestore.doFreshInstall()");
			return false;
		}

		RdmDebug.exit("RDMrestore.doFreshInstall()");
		return true;
	}

	/**
	 * Queues the four groups of statements in the order template, taskGeneral, parameters, Stc. It
	 * executes nothing and always returns true.
	 */
	private final boolean createDbEntries() {
		createTemplateDbEntry();
		createTaskGeneralDbEntry();
		createTemplateParameterDbEntries();
		createStcDbEntries();

		return true;
	}

	private final void createTemplateDbEntry() {
		// Registers the key that RestoreDataManager uses as sUserParamNextParmIdKey, seeded at
		// 1000000. The key comes with a query for the largest parmId of template 7 in the range
		// from 1000000 up to but not including 2000000, where %1 is replaced by 7.
		addTableLastKeyUsed("RestoreUserParamNextId",
				1000000, RdmUtil.substituteSubstring(
						"SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 1000000 and parmId < 2000000",
						"%1", String.valueOf(7)));

		// Builds the Template row. The class names passed here are the delete, task driver,
		// validation, qualification, task update and Stc helper classes for this template, and
		// lTemplateToid ties the row to the task created earlier.
		dbCommand = buildTemplateInstallString(
				7,
				nlsBundle.getMessage("TemplateTitle"),
				1000,
				"",
				"",
				"",
				"com.ibm.rdm.template.base.TemplateDeleteImageBase",
				lTemplateToid,
				"com.ibm.rdm.template.base.TemplateTaskDriver",
				"com.ibm.rdm.template.restore.RestoreValidation",
				"com.ibm.rdm.template.restore.RestoreQualification",
				"",
				0,
				"com.ibm.rdm.template.restore.RestoreTaskUpdate",
				"com.ibm.rdm.template.restore.RestoreStcHelper",
				"restore");

		addVectorForBatchInstall(dbCommand);
	}

	private final void createTaskGeneralDbEntry() {
		// Builds the taskGeneral row for the created task under template 7 with the localized
		// description. The numeric flags are passed to buildTaskGeneralRow unchanged.
		dbCommand = buildTaskGeneralRow(
				lTemplateToid,
				7,
				nlsBundle.getMessage("Restore_TemplateProperty_taTaskDesc"),
				0,
				1,
				0,
				0,
				1, 1);

		addVectorForBatchInstall(dbCommand);
	}

	private final void createTemplateParameterDbEntries() {

		// parmIds 2002 to 2005 hold the four rows with switch-style defaults such as /S and /Y,
		// and 2000001 and 2000003 hold SystemName and IgnoreFailure. The trailing integer
		// arguments are passed to insertToTemplateParam as given.
		dbCommand = TaskUtil.insertToTemplateParam(
				7,
				2002,
				"Action",
				"/S",
				"S for Save operations, R for Restore operations",
				3,
				2,
				1, 1, 1, 1);
		addVectorForBatchInstall(dbCommand);

		dbCommand = TaskUtil.insertToTemplateParam(
				7,
				2003,
				"MasterBootRecord",
				"/Y",
				"Y to act on MBR, N to ignore MBR",
				3,
				3,
				1, 1, 1, 1);
		addVectorForBatchInstall(dbCommand);

		dbCommand = TaskUtil.insertToTemplateParam(
				7,
				2004,
				"BootPartition",
				"/Y",
				"Y to act on Boot partition, N to ignore Boot partition",
				3,
				4,
				1, 1, 1, 1);
		addVectorForBatchInstall(dbCommand);

		dbCommand = TaskUtil.insertToTemplateParam(
				7,
				2005,
				"BootPartitionFile",
				"/A",
				"A for A file, B for B, O for Older and N for Newer",
				3,
				5,
				1, 1, 1, 1);
		addVectorForBatchInstall(dbCommand);

		dbCommand = TaskUtil.insertToTemplateParam(
				7,
				2000001,
				"SystemName",
				"",
				"The name of the systems used by STC",
				3,
				1,
				1, 1, 1, 0);
		addVectorForBatchInstall(dbCommand);

		dbCommand = TaskUtil
				.insertToTemplateParam(
						7,
						2000003,
						"IgnoreFailure",
						"0",
						"System level flag to ignore qualification failure",
						1,
						-1,
						-1, 0, 1, 0);

		addVectorForBatchInstall(dbCommand);
	}

	/*
	 * StcColumn rows for the parameters shown in the STC table and
	 * StcTabByTemplate rows for the General and User Parameters tabs
	 */
	private final boolean createStcDbEntries() {

		/* create the header record for System Name */

		dbCommand = "INSERT INTO StcColumn VALUES (7"
				+ sComma
				+ "2000001" // parmId
				+ sComma
				+ '1'
				+ sComma
				+ '1'
				+ sComma + sNull + sComma + sNull + sEndParen;

		// Each StcColumn row holds template 7, a parmId, two small integers and two NULLs. With
		// the fragment values, the SystemName row reads INSERT INTO StcColumn VALUES (7, 2000001,
		// 1, 1, NULL, NULL); the chars '1' and '2' join the string as digits.
		addVectorForBatchInstall(dbCommand);

		/* create the header record for Action */
		dbCommand = "INSERT INTO StcColumn VALUES (7"
				+ sComma
				+ "2002"
				+ sComma
				+ '1'
				+ sComma
				+ '1'
				+ sComma + sNull + sComma + sNull + sEndParen;

		addVectorForBatchInstall(dbCommand);

		/* create the header record for master boot record */
		dbCommand = "INSERT INTO StcColumn VALUES (7"
				+ sComma
				+ "2003"
				+ sComma
				+ '1'
				+ sComma
				+ '2'
				+ sComma + sNull + sComma + sNull + sEndParen;

		// MasterBootRecord and BootPartition use 2 in the fourth value, where the other three rows
		// use 1.
		addVectorForBatchInstall(dbCommand);

		/* create the header record for boot partition */
		dbCommand = "INSERT INTO StcColumn VALUES (7"
				+ sComma
				+ "2004"
				+ sComma
				+ '1'
				+ sComma
				+ '2'
				+ sComma + sNull + sComma + sNull + sEndParen;

		addVectorForBatchInstall(dbCommand);

		/* create the header record for boot partition file */
		dbCommand = "INSERT INTO StcColumn VALUES (7"
				+ sComma
				+ "2005"
				+ sComma
				+ '1'
				+ sComma
				+ '1'
				+ sComma + sNull + sComma + sNull + sEndParen;

		addVectorForBatchInstall(dbCommand);

		/* create two StcTabByTemplate records for General and User Parameters */
		dbCommand = "INSERT INTO StcTabByTemplate VALUES (7"
				+ sComma
				+ '1'
				+ sCommaSQ + "GENERAL" + sSQComma
				+ '1'
				+ sEndParen;

		// With the fragment values this reads INSERT INTO StcTabByTemplate VALUES (7, 1,
		// 'GENERAL', 1). The next row uses 99 for both numbers with 'USER_PARAMETERS'.
		addVectorForBatchInstall(dbCommand);

		dbCommand = "INSERT INTO StcTabByTemplate VALUES (7"
				+ sComma
				+ "99"
				+ sCommaSQ + "USER_PARAMETERS" + sSQComma
				+ "99"
				+ sEndParen;

		addVectorForBatchInstall(dbCommand);

		return true;
	}

	/**
	 * Every SQL builder depends on these fragments. getBundle throws MissingResourceException if
	 * the bundle cannot be found, and the cast throws ClassCastException if the loaded bundle is
	 * not an RDMResourceBundle.
	 */
	private final void initFields() {
		lTemplateToid = 0;

		dbCommand = null;
		sComma = ", ";
		sCommaSQ = ", '";
		sSQComma = "', ";
		sSQCommaSQ = "', '";
		sEndParen = ")";

		sBlankField = "' '";
		sSQ = "'";
		sNull = "NULL";

		nlsBundle = (RDMResourceBundle) ResourceBundle
				.getBundle("com.ibm.rdm.template.restore.nls.RestoreNLS");
	}

	/**
	 * The superclass constructor receives the install root and work directory first. initFields
	 * follows, so the fragments and the bundle exist before any install method is called.
	 */
	public RDMrestore(String instrootname, String workDir) {
		super(instrootname, workDir);
		initFields();
	}

}
