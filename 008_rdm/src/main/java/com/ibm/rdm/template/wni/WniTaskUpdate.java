/*
 * Turns the data received with a command into the database statements and files for an unattended
 * Windows install task. prepareTemplateTaskUpdate takes the parameter, image, disk and NIC lists
 * from the command's input. setWniDataFlags then turns them into boolean flags and into image
 * records read from the database. After that the disk list is sorted and the inherited prepare
 * steps queue the table updates. Unless the task action is 20, the answer file is loaded and
 * rewritten as answer2.txt, startup.bat is seeded, and batch and ini files are written under the
 * task's directory, with the flags deciding which files and sections appear. All steps share the
 * instance fields, so setWniDataFlags has to run before any of the file writers.
 */
package com.ibm.rdm.template.wni;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RdmReposFileOutputStream;
import com.ibm.rdm.template.base.TaskUpdateManager;
import com.ibm.rdm.template.base.TaskUtil;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.ibm.rdm.template.wincommon.WinAnswerFileException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.log.TWGRas;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Task update manager for this template: holds flags and image records for one task update and
 * writes the task's client-side files from them.
 */
public class WniTaskUpdate extends TaskUpdateManager
	implements WniTemplateConstants {

	//Wni-specific data members (flags)
	private WniDiskPartitionAccess diskAccess;	

	/**
	 * Image IDs copied from the selected image of the task image row with the matching parameter
	 * ID; each stays 0 when no such row exists.
	 */
	private int sdaImageId;
	private int osImageId;
	private int spImageId;
	private int customImageId;
	private int wallppImageId;

	/**
	 * Copied from the command input in prepareTemplateTaskUpdate and only read through
	 * hasSpBefore.
	 */
	private boolean bHasSpBefore;

	/**
	 * App image IDs, in the order of the task image rows with parameter 1700.
	 */
	private int[] arrAppImageId;

	private	RdmImageInfo sdaImageInfo;
	private WniImageInfo osImageInfo;
	private WniImageInfo spImageInfo;
	private RdmImageInfo customImageInfo;
	private RdmImageInfo wallppImageInfo;

	/**
	 * Result of one query over arrAppImageId; each item's index i names its folders (app0, app1,
	 * ...) in every generated app file.
	 */
	private ArrayList arrlAppImages;

	private int bNewTask;

	/**
	 * Both come from the OS image row; iOSType picks the answer file, driver zips and postinst
	 * argument, and iOSLang picks the language row.
	 */
	private int iOSType;
	private int iOSLang;
	
	private WniOSLangInfo osLangInfo;

	/**
	 * True for every OS type except 1 and 4.
	 */
	private boolean bInstallServer;
	private boolean bDomain;
	private boolean bServicePack;
	private boolean bUseWallpp;
	private boolean bInstallApp;
	private boolean bInstallSDA;
	private boolean bUseSMA;
	/**
	 * Set when any task parameter ID is 1000000 or higher.
	 */
	private boolean bUseUserParam;
	private boolean bUseDefaultLocale;
	private boolean bConvertPrimaryToNTFS;
	
	/**
	 * Created anew by each prepareLoadingAnswerFile call; prepareWritingAnswerFile relies on that
	 * instance.
	 */
	private WniAnswerFileManager answerFileManager;

	/**
	 * Path the answer file is read from; copyNewTaskAnswerFile briefly sets it to the template
	 * source before the caller replaces it with the copy's path.
	 */
	private String sAnswerFilePath;

	/**
	 * Written into the header lines of every generated file.
	 */
	private String sTaskname;

	/**
	 * Starts as "" so that RdmUtil.imageIsMultiVol gets a string even when no OS image row was
	 * seen.
	 */
	private String sOSImageInternalName;

	/**
	 * Defaults are set before nicAccess is replaced, so the fields start in a known state and the
	 * NIC work uses the Wni-specific object.
	 */
	public WniTaskUpdate() {
		super();
		initDefaults();
		//use the Wni specific nic access object
		nicAccess = WniNicAccess.getObject();
	}

	public boolean isInstallSP() {
		return this.bServicePack;
	}

	public boolean hasSpBefore() {
		return this. bHasSpBefore;
	}
	
	public boolean isUseDefaultLocale() {
		return this.bUseDefaultLocale;
	}

	public boolean isDomain() {
		return this.bDomain;
	}
	
	/**
	 * False only for OS types 1 and 4, as set in setWniDataFlags.
	 */
	public boolean isInstallServer() {
		return bInstallServer;
	}
	/**
	 * Also passed as the argument to postinst.bat in taskwork.bat.
	 */
	public int getOSType() {
		return iOSType;
	}
	
	public boolean isConvertPrimaryToNTFS() {
		return this.bConvertPrimaryToNTFS;
	}

	/**
	 * Derives the flags and image records from the three lists loaded by
	 * prepareTemplateTaskUpdate. Flags are only ever set to true here and start false from
	 * initDefaults.
	 */
	private final void setWniDataFlags() {
		RdmDebug.entry("WniTaskUpdate.setWniDataFlags()");
	
		int i;

		// Stops at the first row for disk "1", partition 1 with file system 3; the disk number is
		// compared as a string.
		for (i = 0; i < arrlDiskInfo.size(); i++) {
			TaskDiskPartitionInfo taskDiskPartitionInfo = 
				(TaskDiskPartitionInfo)arrlDiskInfo.get(i);
			if (taskDiskPartitionInfo.getDiskNum().equals("1") &&
				taskDiskPartitionInfo.getPartitionNum() == 1 &&
				taskDiskPartitionInfo.getPartitionFS() == 3)	// NTFS
			{
				bConvertPrimaryToNTFS = true;
				break;
			}
		}

		//walking through parameters to find out if any user defined parameter exists
		//Set convenient flags.
		for (i = 0; i < arrlTaskParamInfo.size(); i++) {
			TaskParamInfo taskParamInfo = (TaskParamInfo) arrlTaskParamInfo.get(i);
			if( taskParamInfo.getParmId() >= 1000000 )
				bUseUserParam = true;
			if( taskParamInfo.getParmId() == 1011 )
				bDomain = true;
			if( taskParamInfo.getParmId() == 1082 )
				bUseDefaultLocale = true;
		}

		// Collects app image IDs in row order so they can be looked up in one query after the
		// loop.
		Vector vAppId = new Vector(0,0);
		for (i = 0; i < arrlTaskImageInfo.size(); i++) {
			TaskImageInfo taskImageInfo = 
				(TaskImageInfo) arrlTaskImageInfo.get(i);
			RdmDebug.debug("TaskUpdate arrlTaskImage paramName " + taskImageInfo.getParmName());
			// Each row matches at most one branch. Two rows with the same single-image ID keep the
			// last one's image.
			if (taskImageInfo.getParmId() == 1700) {
				bInstallApp = true;
				vAppId.add(new Integer(taskImageInfo.getSelectedImageId()));
			}
			else if (taskImageInfo.getParmId() == 1606) {
 				bInstallSDA = true;
				sdaImageId = taskImageInfo.getSelectedImageId();
				sdaImageInfo = new WniImageInfo();
				// Asserts that exactly one row matches, so a missing image stops the update here.
				sdaImageInfo = getWniImageInfoFromDatabase(sdaImageId );

			}
			else if (taskImageInfo.getParmId() == 1607) {
				bUseSMA = true;
			}
			else if (taskImageInfo.getParmId() == 1601) {
 				osImageId = taskImageInfo.getSelectedImageId();
				osImageInfo = new WniImageInfo();
				osImageInfo = getWniImageInfoFromDatabase(osImageId );

				// Copied out because the answer file choice, driver names and multi-volume check
				// all read these fields and not osImageInfo itself.
				iOSType = osImageInfo.getOsType();
				iOSLang = osImageInfo.getOsLang();
				sOSImageInternalName = osImageInfo.getInternalName();
				// For example, type 4 gives false and type 5 gives true.
				if (iOSType != 1 && iOSType != 4)
					bInstallServer = true;
				else
					bInstallServer = false;
				
	            //Get OS startMenuText to the correct group per language 
				osLangInfo = new WniOSLangInfo();
				// The language row supplies the LocalGroup text written to taskenv.bat.
				osLangInfo = getOSLangInfoFromDatabase(iOSLang);


			}
			else if (taskImageInfo.getParmId() == 1602){
				bServicePack = true;
				spImageId = taskImageInfo.getSelectedImageId();
				spImageInfo = new WniImageInfo();
				spImageInfo = getWniImageInfoFromDatabase(spImageId);

			}
			else if (taskImageInfo.getParmId() == 1605){
				bUseWallpp = true;
				wallppImageId = taskImageInfo.getSelectedImageId();
				wallppImageInfo = new RdmImageInfo();
				wallppImageInfo = getRdmImageInfoFromDatabase(wallppImageId);
			}
		}
		//Below fields are used only if flag bInstallApp is true
		if(bInstallApp){
			arrAppImageId = new int[vAppId.size()];
			for(i=0; i < vAppId.size(); i++)
				arrAppImageId[i] = ((Integer)vAppId.get(i)).intValue();
			arrlAppImages = new ArrayList();
			arrlAppImages = getRdmImageInfoFromDatabase(arrAppImageId);
		}
		//extract taskname from the task general info
		sTaskname = taskGeneralInfo.getTaskName();
		RdmDebug.exit("WniTaskUpdate.setWniDataFlags()");
	}

	/**
	 * Does no template-specific work for the command and always reports success.
	 */
	public boolean doTemplateCommandWork(Command command) {
		return true;
	}

	//builds the statements that delete the Wni specific disk partition
	//and nic rows of a task instance
	public String[] doTemplateDeleteTaskInstance(long lToid) {
		RdmDebug.entry("WniTaskUpdate.doTemplateDeleteTaskInstance()");
		String[] statements = new String[2];
		statements[0] = sqlStatementSubstitution ("DELETE from taskDiskPartition WHERE taskDiskPartition.toid = %1", "%1", String.valueOf(lToid));
		statements[1] = sqlStatementSubstitution ("DELETE from taskNic WHERE taskNic.toid = %1", "%1", String.valueOf(lToid));
		RdmDebug.exit("WniTaskUpdate.doTemplateDeleteTaskInstance()");
		return statements;
	}

	//Complete the disk table, in order to insert a row in the disk sql table.
	public void doTemplatePrepareDiskPartitionMasterParm(){
		RdmDebug.entry("WniTaskUpdate.doTemplatePrepareDiskPartitionMasterParm()");

		RdmDebug.debug("WniTaskUpdate - arrlDiskInfo count is " + String.valueOf(arrlDiskInfo.size()));
		String diskNum = "999"; // Hack:) to get the first disk number
		for(int i =0; i <  arrlDiskInfo.size(); i++) {
			TaskDiskPartitionInfo taskDiskInfo =
				(TaskDiskPartitionInfo)arrlDiskInfo.get(i);

			if(!taskDiskInfo.getDiskNum().equals(diskNum)){
				diskNum = taskDiskInfo.getDiskNum();
				diskAccess.buildDiskSizeParm(taskDiskInfo);
			}

			diskAccess.buildPartitionFSParm(taskDiskInfo);
			diskAccess.buildPartitionSizeParm(taskDiskInfo);
			diskAccess.buildPartitionSizeUnitParm(taskDiskInfo);
		}

		RdmDebug.exit("WniTaskUpdate.doTemplatePrepareDiskPartitionMasterParm()");
	}

	/**
	 * Adds four parameter rows per partition, plus one disk size row per new disk, in the same way
	 * as the master version. With disks 1, 1, 2 that is 2 disk rows and 3×3 partition rows, 11 in
	 * all. Every row gets an empty name, column -1 and is sent to the client. Only the partition
	 * size is editable (read-only 0), and the FS and unit rows are task-only.
	 */
	public void doTemplatePrepareDiskPartitionTaskParm() {
		RdmDebug.entry("WniTaskUpdate.doTemplatePrepareDiskPartitionTaskParm()");

		TaskDiskPartitionInfo taskDiskInfo;
		String diskNum = "999"; // Hack to get the first disk number

		RdmDebug.debug("WniTaskUpdate - arrlDiskInfo count is " + String.valueOf(arrlDiskInfo.size()));
		for(int i =0; i <  arrlDiskInfo.size(); i++) {
			taskDiskInfo = (TaskDiskPartitionInfo)arrlDiskInfo.get(i);

			if(!taskDiskInfo.getDiskNum().equals(diskNum)) {
				diskNum = taskDiskInfo.getDiskNum();
				TaskParamInfo diskSize = new TaskParamInfo();
				diskSize.setParmName("");		// all disk size are dynamically built 
				diskSize.setParmId(diskAccess.getDiskSizeParmId(taskDiskInfo));
				// The disk size value is always "0"; only its ID changes with the disk.
				diskSize.setTaskValue("0");
				diskSize.setTaskColumnNumber(-1);	//dummy value
				diskSize.setReadOnly(1);
				diskSize.setSendToClient(1);
				diskSize.setTaskOnly(0);	//false - applies to master parm too
				arrlTaskParamInfo.add(diskSize);
			}

			TaskParamInfo partFS = new TaskParamInfo();
			partFS.setParmName("");
			partFS.setParmId(diskAccess.getPartitionFSParmId(taskDiskInfo));
			partFS.setTaskValue(Integer.toString(taskDiskInfo.getPartitionFS()));
			partFS.setTaskColumnNumber(-1);
			partFS.setReadOnly(1);
			partFS.setSendToClient(1);
			partFS.setTaskOnly(1);		//true 
			arrlTaskParamInfo.add(partFS);

			TaskParamInfo partSize = new TaskParamInfo();
			partSize.setParmName("");
			partSize.setParmId(diskAccess.getPartitionSizeParmId(taskDiskInfo));
			partSize.setTaskValue(Integer.toString(taskDiskInfo.getPartitionSize()));
			partSize.setTaskColumnNumber(-1);
			partSize.setReadOnly(0);
			partSize.setSendToClient(1);
			partSize.setTaskOnly(0);	//false 
			arrlTaskParamInfo.add(partSize);

			TaskParamInfo partSizeUnit = new TaskParamInfo();
			partSizeUnit.setParmName("");
			partSizeUnit.setParmId(diskAccess.getPartitionSizeUnitParmId(taskDiskInfo));
			partSizeUnit.setTaskValue(Integer.toString(taskDiskInfo.getPartitionSizeUnit()));
			partSizeUnit.setTaskColumnNumber(-1);
			partSizeUnit.setReadOnly(1);
			partSizeUnit.setSendToClient(1);
			partSizeUnit.setTaskOnly(1);	//true - does not apply to master parm too
			arrlTaskParamInfo.add(partSizeUnit);
		}
		RdmDebug.exit("WniTaskUpdate.doTemplatePrepareDiskPartitionTaskParm()");
	}

	/**
	 * Runs the full update in this order: load the input, derive flags, sort the disks, queue the
	 * table updates, then write the answer file, startup.bat and the batch and ini files. Returns
	 * false at the first answer file, startup or multi-volume step that fails, and later steps are
	 * then skipped.
	 */
	public boolean prepareTemplateTaskUpdate() {
		RdmDebug.entry("WniTaskUpdate.prepareTemplateTaskUpdate()");

		WniIpcData wniIpcData;
		int i;

		// The second command input parameter carries all the task data as a WniIpcData.
		wniIpcData = (WniIpcData) getCommandInputParameter(command, 1);

		arrlTaskParamInfo = wniIpcData.getTaskParamInfo();
		arrlTaskImageInfo = wniIpcData.getTaskImageInfo();
		arrlDiskInfo = wniIpcData.getDiskInfo();
		arrlNicInfo = wniIpcData.getNicInfo();
		bHasSpBefore  = wniIpcData.hasSpBefore();
		RdmDebug.debug("WniTaskUpdate hasSpBefore " + String.valueOf(bHasSpBefore));
		
		prepareParameterHashtable();
		// Must run before any step below, because they all read the flags, image records and task
		// name it sets.
		setWniDataFlags();

		// the disk partitions are sorted so that they are written
		// to the database table in the correct order

 		TaskDiskPartitionInfo [] tdpInfoArray = new TaskDiskPartitionInfo[arrlDiskInfo.size()];

		tdpInfoArray = (TaskDiskPartitionInfo [])arrlDiskInfo.toArray(tdpInfoArray);
		Arrays.sort(tdpInfoArray, 0, tdpInfoArray.length, new DiskPartitionComparator());

		// The same list object is refilled rather than replaced, so any other holder of
		// arrlDiskInfo sees the sorted order.
		arrlDiskInfo.clear();
		for(i = 0; i<tdpInfoArray.length; i++)
			arrlDiskInfo.add(tdpInfoArray[i]);	  

		// These inherited steps queue the table updates and must run before the early return for
		// action 20.
		prepareDiskPartitionTaskUpdate();
		prepareCommonTaskUpdate();
		prepareTaskParameterUpdate();
		prepareTaskImageUpdate();
		prepareTaskNicTaskUpdate();

		// For this task action only the tables are updated; no files are written.
		if(taskAction == 20){
			RdmDebug.exit("WniTaskUpdate.prepareTemplateTaskUpdate()");
			return true;
		}

		// Loading has to come first: it creates answerFileManager, which the write step then uses.
		if (prepareLoadingAnswerFile() == false){
			RdmDebug.exit("WniTaskUpdate.prepareTemplateTaskUpdate(failed)");
			return false;
		}
		
		if (prepareWritingAnswerFile() == false){
			RdmDebug.exit("WniTaskUpdate.prepareTemplateTaskUpdate(failed)");
			return false;
		}

		if (prepareStartupFile() == false){
			RdmDebug.exit("WniTaskUpdate.prepareStartupFile(failed)");
			return false;		
		}

		// Queues the client task data rows and writes taskenv.bat; cmdlines.txt is written only
		// for action 35.
		prepareTaskEnv();
		if (taskAction == 35) {
			prepareCmdlinesTextFile();
		}
		prepareTaskworkFile();
				
		// copyapp.bat and runapps.ini are written only when some app, SDA or SMA image is
		// selected.
		if (bInstallApp || bInstallSDA || bUseSMA) {
			prepareCopyAppAndUnzipAppBatchFiles();
			prepareRunAppIniFile();
		}
			
		// For a multi-volume OS image, a failure to build getOSImg.bat fails the whole update.
		if (RdmUtil.imageIsMultiVol(sOSImageInternalName))
		{
			if( prepareGetOSImgFile() == false )
				return false;
		}

		RdmDebug.exit("WniTaskUpdate.prepareTemplateTaskUpdate()");
		return true;
	}

	private final void prepareUnzipBatchFile(){
	}

	/**
	 * Writes copyapp.bat, unzipapp.bat and delapp.bat into the task directory. copyapp.bat always
	 * gets its header, closing lines and FAIL and END sections. unzipapp.bat gets its header only
	 * when apps are installed but always gets its closing lines. delapp.bat gets only header and
	 * rd lines.
	 */
	private final void prepareCopyAppAndUnzipAppBatchFiles() {
		RdmDebug.entry("WniTaskUpdate.prepareCopyAppAndUnzipAppBatchFiles()");
	
		int i;

		//Create CopyAppBatchFile
		String sCopyAppBatchFilePath =
			this.getTaskTemplatePath() + File.separator
			+ String.valueOf(this.getTaskToid()) + File.separator
			+ "copyapp.bat";

		String sUnzipAppBatchFilePath =
			this.getTaskTemplatePath() + File.separator
			+ String.valueOf(this.getTaskToid()) + File.separator
			+ "unzipapp.bat";

		String sDelAppBatchFilePath =
			this.getTaskTemplatePath() + File.separator
			+ String.valueOf(this.getTaskToid()) + File.separator
			+ "delapp.bat";

		RdmReposFileOutputStream stCopyAppBatch = null;
		RdmReposFileOutputStream stUnzipAppBatch = null;
		RdmReposFileOutputStream stDelAppBatch = null;
		try {

			stCopyAppBatch = new RdmReposFileOutputStream(
				sCopyAppBatchFilePath);

		} catch (FileNotFoundException e) {
			RdmDebug.error("create copyapp.bat exception "
				+ e.getMessage());
		}
		try {

			stUnzipAppBatch = new RdmReposFileOutputStream(
				sUnzipAppBatchFilePath);

		} catch (FileNotFoundException e) {
			RdmDebug.error("create unzipapp.bat exception "
				+ e.getMessage());
		}
		try {

			stDelAppBatch = new RdmReposFileOutputStream(
				sDelAppBatchFilePath);

		} catch (FileNotFoundException e) {
			RdmDebug.error("create delapp.bat exception "
				+ e.getMessage());
		}

		PrintStream prtCopyAppBatch = new PrintStream(stCopyAppBatch);
		PrintStream prtUnzipAppBatch = new PrintStream(stUnzipAppBatch);
		PrintStream prtDelAppBatch = new PrintStream(stDelAppBatch);

		RdmUtil.printBatchHeaderLines(prtCopyAppBatch, sTaskname, "ECHO");
		RdmUtil.printRDAGENTLog(true, prtCopyAppBatch,
			"Starting copyapp.bat processing to get application install files...");

		String sImgInternalName = null;
		String sImgLauncherFileName = null;
		if (bInstallApp) {

			RdmUtil.printBatchHeaderLines(prtUnzipAppBatch, sTaskname, "ECHO");
			RdmUtil.printRDAGENTLog(false, prtUnzipAppBatch,
				"Starting unzipapp.bat processing to unzip application images...");

			RdmUtil.printBatchHeaderLines(prtDelAppBatch, sTaskname, "ECHO");
			RdmUtil.printRDAGENTLog(false, prtDelAppBatch,
				"Starting delapp.bat processing to delete temporary application install folders...");

			// For app i the archive goes to temp\appi and is unzipped into appi, and the launcher
			// is saved as appi\appi.bat. appinst.cmd walks the same list in the same order, so the
			// index must mean the same image in every file.
			for (i = 0; i < arrlAppImages.size(); i++) {
				RdmImageInfo rdmImageInfo = (RdmImageInfo)arrlAppImages.get(i);
				sImgInternalName = rdmImageInfo.getInternalName();
				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"SET STATUS=\"MTFTP application file (" + sImgInternalName + ")\"");
				RdmUtil.printRDAGENTLog(true, prtCopyAppBatch,
					"MTFTP application file (" + sImgInternalName + ')');

				// In batch, "if errorlevel 1" is true for any exit code of 1 or more, so any
				// transfer error jumps to FAIL.
				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"mtftp get %SERVER_IP% image\\" + sImgInternalName + " %TARGET%\\temp\\app" 
					+ String.valueOf(i) + " -M");
				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"if errorlevel 1 goto FAIL");

				// The launcher name is derived from the image's internal name and fetched as a
				// second file for the same index.
				sImgLauncherFileName = TaskUtil.getImageLauncherFileName(sImgInternalName);
				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"SET STATUS=\"MTFTP application launcher file (" + sImgLauncherFileName + ")\"");

				//"md" should be allowed to fail here
				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"if not exist %TARGET%\\app" + String.valueOf(i) 
					+ " md %TARGET%\\app" + String.valueOf(i));
	
				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"mtftp get %SERVER_IP% image\\" + sImgLauncherFileName + " %TARGET%\\app" 
					+ String.valueOf(i) + "\\app" + String.valueOf(i) + ".bat");
				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"if errorlevel 1 goto FAIL");

				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"set appdir=" + "c:\\app" + String.valueOf(i));
				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"LCCUSTOM c:\\app" + String.valueOf(i) + "\\app" + String.valueOf(i) + ".bat");
				RdmUtil.doPSPrintLine(prtCopyAppBatch,
					"\r\n");

	//Create UnzipAppBatchFile
				//"md" should be allowed to fail here
				RdmUtil.doPSPrintLine(prtUnzipAppBatch,
					"if not exist %TARGET%\\app" + String.valueOf(i) + " md %TARGET%\\app" + String.valueOf(i));

				// Unzips with overwrite (-o), writes the error check, then deletes the archive so
				// that temp holds only images not yet processed.
				RdmUtil.doPSPrintLine(prtUnzipAppBatch,
					"%TARGET%\\unzip -o %TARGET%\\temp\\app" + String.valueOf(i)
					+ " -d %TARGET%\\app" + String.valueOf(i));

				RdmUtil.printUnzipErrorHandling(prtUnzipAppBatch,
					sImgInternalName);
				RdmUtil.doPSPrintLine(prtUnzipAppBatch,
					"del %TARGET%\\temp\\app" + String.valueOf(i));
				RdmUtil.doPSPrintLine(prtUnzipAppBatch,
				"\r\n");

	//Create DelAppBatchFile
				RdmUtil.doPSPrintLine(prtDelAppBatch,
					"rd %TARGET%\\app" + String.valueOf(i) + " /s /q");
			}
		}
		// The SDA file is saved under %TARGET%\app using the name in executableParms, quoted in
		// case it has spaces; runapps.ini refers to the same quoted name.
		if (bInstallSDA) {
			RdmUtil.doPSPrintLine(prtCopyAppBatch,
				"if not exist %TARGET%\\app md %TARGET%\\app");
			sImgInternalName = sdaImageInfo.getInternalName();
			RdmUtil.doPSPrintLine(prtCopyAppBatch,
				"SET STATUS=\"MTFTP sda file " + "(" + sImgInternalName + ")\"");
			RdmUtil.printRDAGENTLog(true, prtCopyAppBatch,
				"MTFTP sda file (" + sImgInternalName + ')');

			RdmUtil.doPSPrintLine(prtCopyAppBatch,
				"mtftp get %SERVER_IP% image\\" + sImgInternalName + " \"%TARGET%\\app\\"
				+ sdaImageInfo.getExecutableParms()
				+ "\" -M");
			RdmUtil.doPSPrintLine(prtCopyAppBatch,
				"if errorlevel 1 goto FAIL");
			RdmUtil.printBlankLine(prtCopyAppBatch);
		}

		// %smaImage% is a batch variable expanded on the client when the script runs, not a value
		// filled in here; the file is stored as smafile.sma, which runapps.ini refers to.
		if (bUseSMA) {
			// "md" should be allowed to fail here
			RdmUtil.doPSPrintLine(prtCopyAppBatch,
				"if not exist %TARGET%\\app md %TARGET%\\app");

			RdmUtil.doPSPrintLine(prtCopyAppBatch,
				"SET STATUS=\"MTFTP sma file %smaImage%\"");

			RdmUtil.printRDAGENTLog(true, prtCopyAppBatch,
				"MTFTP sma file %smaImage%");

			RdmUtil.doPSPrintLine(prtCopyAppBatch,
				"mtftp get %SERVER_IP% image\\%smaImage%" +
				" %TARGET%\\app\\smafile.sma" + " -M");
			RdmUtil.doPSPrintLine(prtCopyAppBatch,
				"if errorlevel 1 goto FAIL");
			RdmUtil.printBlankLine(prtCopyAppBatch);
		}
		RdmUtil.printRDAGENTLog(true, prtCopyAppBatch,
			"Processing of copyApp.bat completed");
		// The jump to END skips the FAIL section that follows, so FAIL runs only when an
		// errorlevel check branches to it.
		RdmUtil.doPSPrintLine(prtCopyAppBatch,
			"goto END");
		RdmUtil.printFAILSection(prtCopyAppBatch, true,
			"Processing of copyApp.bat failed");
		RdmUtil.printENDSection(prtCopyAppBatch);

		RdmUtil.printRDAGENTLog(false, prtUnzipAppBatch,
			"Processing of unzipapp.bat completed");
		RdmUtil.doPSPrintLine(prtUnzipAppBatch,
			"goto END");
		RdmUtil.printUNZIPERRSection(prtUnzipAppBatch);
		RdmUtil.printENDSection(prtUnzipAppBatch);

		prtCopyAppBatch.close();
		prtUnzipAppBatch.close();
		prtDelAppBatch.close();
		RdmDebug.exit("WniTaskUpdate.prepareCopyAppAndUnzipAppBatchFiles()");
	
	}

	// Create runapps.ini
	private final void prepareRunAppIniFile() {
		RdmDebug.entry("WniTaskUpdate.prepareRunAppIniFile()");
	
		RdmReposFileOutputStream stFile = null;
			String sFilePath =
				this.getTaskTemplatePath() + File.separator
				+ String.valueOf(this.getTaskToid()) + File.separator
				+ "runapps.ini";
			try {
	
				stFile = new RdmReposFileOutputStream(
					sFilePath);
	
			} catch (FileNotFoundException e) {
				RdmDebug.error("create runapps.ini exception "
					+ e.getMessage());
			}
	
		PrintStream prtFile = new PrintStream(stFile);
	
		RdmUtil.printBatchHeaderLines(prtFile, sTaskname, ";");
		RdmUtil.doPSPrintLine(prtFile, "[Run0]");
	
		int index = 0;
		RdmImageInfo img = null;
		if(bInstallApp){
			prepareAppInstallCmd();
			RdmUtil.doPSPrintLine(prtFile, "Program" + String.valueOf(++index)
				+ "=%TARGET%\\task\\appinst.cmd");
		}
		if (bInstallSDA) {
			img = sdaImageInfo;
			// Passes the SDA file both by full path after /c and by bare name after /f, with both
			// taken from executableParms.
			RdmUtil.doPSPrintLine(prtFile, "Program" + String.valueOf(++index)
				+ "=c:\\rdmbin\\sdainst.exe /c "
				+ "\"%TARGET%\\app\\" + img.getExecutableParms() + "\" "
				+ "/f " + "\""
				+ img.getExecutableParms() + '"');
		}
		if(bUseSMA)
			RdmUtil.doPSPrintLine(prtFile, "Program" + String.valueOf(++index)
				+ "=c:\\rdmbin\\smabat.exe /a /n %TARGET%\\app\\smafile.sma");
	
		RdmUtil.doPSPrintLine(prtFile, "Num=" + String.valueOf(index));
	
		prtFile.close();
		RdmDebug.exit("WniTaskUpdate.prepareRunAppIniFile()");

	}

	 // Create appinst.cmd
	private final void prepareAppInstallCmd() {

		RdmDebug.entry("WniTaskUpdate.prepareAppInstallCmd()");
			RdmImageInfo img = null;

			String sFilePath =
				this.getTaskTemplatePath() + File.separator
				+ String.valueOf(this.getTaskToid()) + File.separator
				+ "appinst.cmd";

			RdmReposFileOutputStream stFile = null;
		try {

			stFile = new RdmReposFileOutputStream(
				sFilePath);

		} catch (FileNotFoundException e) {
			RdmDebug.error("create appInst.cmd exception "
				+ e.getMessage());
		}

		PrintStream prtFile = new PrintStream(stFile);
		RdmUtil.printBatchHeaderLines(prtFile, sTaskname, "ECHO");
		RdmUtil.printRDAGENTLog(false, prtFile,
			"Processing appinst.cmd to install applications...");

		// A line holding only %TARGET% is run as a command on the client, before the cd lines.
		RdmUtil.doPSPrintLine(prtFile, "%TARGET%");

		for(int j= 0; j < arrlAppImages.size(); j++){
				RdmUtil.doPSPrintLine(prtFile, "cd " + "\\app" + j);
				img = (RdmImageInfo)arrlAppImages.get(j);
				RdmUtil.doPSPrintLine(prtFile, "call " + "app" + j + ".bat");
		}
		RdmUtil.doPSPrintLine(prtFile, "cd \\");

		RdmUtil.printRDAGENTLog(false, prtFile,
			"Processing appinst.cmd to install application is done");
		prtFile.close();
		RdmDebug.exit("WniTaskUpdate.prepareAppInstallCmd()");
	}

	/**
	 * Queues rows for stcClientTaskData from a four-placeholder template, with the task toid as
	 * %1, 0 as %2, a parameter ID as %3 and an image or file name quoted as %4. An OS row is
	 * always added, which requires a 1601 image row to have been seen. A service pack adds two
	 * rows, image and launcher, and wallpaper adds one.
	 */
	private final void prepareTaskEnv(){
		RdmDebug.entry("WniTaskUpdate.prepareTaskEnv()");
		
		String vecStCmd = "INSERT INTO stcClientTaskData VALUES ( %1,  %2,  %3,  '%4' )";
		
		//OS image
		String oStatement = sqlStatementSubstitution(vecStCmd, "%1", String.valueOf(taskToid));
		oStatement = sqlStatementSubstitution(oStatement, "%2", "0");
		oStatement = sqlStatementSubstitution(oStatement, "%3", String.valueOf(1601));
		oStatement = sqlStatementSubstitution(oStatement, "%4", osImageInfo.getInternalName());
		RdmDebug.debug("OSImage statement is " + oStatement);
		// Only queued in vecBatchUpdateStatements; running the statements is left to the caller.
		vecBatchUpdateStatements.add(oStatement);	

		//SP image and its launcher
		String spStatement;
		if (bServicePack) {
			spStatement = sqlStatementSubstitution(vecStCmd,
													    "%1",
													    String.valueOf(taskToid));
			spStatement = sqlStatementSubstitution(spStatement,
												        "%2",
												        "0");
			spStatement = sqlStatementSubstitution(spStatement,
												    "%3",
												    String.valueOf(1602));
			spStatement = sqlStatementSubstitution(spStatement,
													    "%4",
													    spImageInfo.getInternalName());
			vecBatchUpdateStatements.add(spStatement);	
			spStatement = sqlStatementSubstitution(vecStCmd,
													    "%1",
													    String.valueOf(taskToid));
			spStatement = sqlStatementSubstitution(spStatement,
												        "%2",
												        "0");
			spStatement = sqlStatementSubstitution(spStatement,
												    "%3",
												    String.valueOf(91003));
			spStatement = sqlStatementSubstitution(spStatement,
													    "%4",
													    TaskUtil.getImageLauncherFileName(spImageInfo.getInternalName()));
			vecBatchUpdateStatements.add(spStatement);			
		}
		//Insert stcClientTaskData for wallpaper image
		String waStatement;
		if (bUseWallpp) {
			waStatement = sqlStatementSubstitution(vecStCmd,
													    "%1",
													    String.valueOf(taskToid));
			                           
			waStatement = sqlStatementSubstitution(waStatement,
												        "%2",
												        "0");
			                           
			waStatement = sqlStatementSubstitution(waStatement,
												    "%3",
												    String.valueOf(1605));
			    								   
			waStatement = sqlStatementSubstitution(waStatement,
													    "%4",
													    wallppImageInfo.getInternalName());

			vecBatchUpdateStatements.add(waStatement);	
		}
		prepareTaskEnvFile();
		RdmDebug.exit("WniTaskUpdate.prepareTaskEnv()");

	}

	/**
	 * Writes taskenv.bat. It fetches taskwork.bat, numbers each distinct disk in sorted order, and
	 * sets the flags and driver names the client scripts read. With disk rows 1, 1, 2 it writes
	 * Disk_1=1 and Disk_2=2.
	 */
	private final void prepareTaskEnvFile() {
		RdmDebug.entry("WniTaskUpdate.prepareTaskEnvFile()");

		String sDiskName = "set Disk_";

		String sFilePath =
			this.getTaskTemplatePath() + File.separator
			+ String.valueOf(this.getTaskToid()) + File.separator
			+ "taskenv.bat";

		RdmReposFileOutputStream stFile = null;
		try {

			stFile = new RdmReposFileOutputStream(
				sFilePath);

		} catch (FileNotFoundException e) {
			RdmDebug.error("create taskenv.bat exception "
				+ e.getMessage());
		}

	PrintStream prtFile = new PrintStream(stFile);
	RdmUtil.printBatchHeaderLines(prtFile, sTaskname, "ECHO");
	RdmUtil.doPSPrintLine(prtFile, "SET STATUS=\"MTFTP FILE %TASKTEMPLATEID%\\%TASKTOID%\\taskwork.bat\"");
	RdmUtil.doPSPrintLine(prtFile, "mtftp get %SERVER_IP% template\\%TASKTEMPLATEID%\\%TASKTOID%\\taskwork.bat taskwork.bat");
	RdmUtil.doPSPrintLine(prtFile, "if errorlevel 1 goto FAIL");

	RdmDebug.debug("TaskEnvFile - arrlDiskInfo count is " + String.valueOf(arrlDiskInfo.size()));

	int diskIndex = 1;
	String diskNum = "999"; // Hack to get the first disk number
	for(int i =0; i <  arrlDiskInfo.size(); i++) {
	TaskDiskPartitionInfo taskDiskInfo =
		(TaskDiskPartitionInfo)arrlDiskInfo.get(i);
		if(!diskNum.equals(taskDiskInfo.getDiskNum())) {
			diskNum = taskDiskInfo.getDiskNum();
			RdmUtil.doPSPrintLine(prtFile, new StringBuffer().append(sDiskName).append(diskIndex).append('=').append(diskNum).toString());
			diskIndex++;
		}
	}
	if (RdmUtil.imageIsMultiVol(sOSImageInternalName))
		RdmUtil.doPSPrintLine(prtFile, "SET HAS_MORE_IMAGES=1");
	
	// 1 when apps are selected, 2 when only SDA or SMA is, and 0 otherwise; apps take precedence
	// over the other two.
	String insStatement = "set InstallApp=0";
	if (bInstallApp)
		insStatement = "set InstallApp=1";
	else if (bInstallSDA || bUseSMA)
		insStatement = "set InstallApp=2";
	
	RdmUtil.doPSPrintLine(prtFile, insStatement);

	//local group text of the OS language
	String startMenuText = osLangInfo.getLocalGroupText();
	RdmDebug.debug("LocalGroup Text is " + startMenuText);
	RdmUtil.doPSPrintLine(prtFile, "set LocalGroup="+ startMenuText);

	if (bUseWallpp) {
		String wallppOriginalName = wallppImageInfo.getExecutableParms();
		RdmDebug.debug("WallppOriginalName is " + wallppOriginalName);
		RdmUtil.doPSPrintLine(prtFile, "set WallppOriginalName="+ wallppOriginalName);
	}
	
	String pnpDriver;
	String txtDriver;
	// Type 4 uses the xp zips, every type of 5 or more uses the dnet zips, and all others,
	// including 1 to 3, use the w2k zips.
	if (iOSType == 4) {
		pnpDriver = "set PnPDriver=xppnp.zip";
		txtDriver = "set TxtDriver=xptxtm.zip";
	} else if (iOSType >= 5) {
		pnpDriver = "set PnPDriver=dnetpnp.zip";
		txtDriver = "set TxtDriver=dnettxtm.zip";
	} else {
		pnpDriver = "set PnPDriver=w2kpnp.zip";
		txtDriver = "set TxtDriver=w2ktxtm.zip";
	}
	RdmUtil.doPSPrintLine(prtFile, pnpDriver);
	RdmUtil.doPSPrintLine(prtFile, txtDriver);
	
	RdmUtil.doPSPrintLine(prtFile, "goto END");
    RdmUtil.printFAILSection(prtFile, true, "Processing of taskenv.bat failed");
    RdmUtil.printENDSection(prtFile);

	prtFile.close();
	RdmDebug.exit("WniTaskUpdate.prepareTaskEnvFile()");
	}

	/**
	 * Writes cmdlines.txt with a [Commands] section that runs getdir.exe and then imports
	 * startup.reg silently.
	 */
	private final void prepareCmdlinesTextFile(){
		RdmDebug.entry("WniTaskUpdate.prepareCmdlinesTextFile()");

			String sFilePath =
				this.getTaskTemplatePath() + File.separator
				+ String.valueOf(this.getTaskToid()) + File.separator
				+ "cmdlines.txt";

			RdmReposFileOutputStream stFile = null;
			try {
	
				stFile = new RdmReposFileOutputStream(
					sFilePath);
	
			} catch (FileNotFoundException e) {
				RdmDebug.error("create cmdlines.txt exception "
					+ e.getMessage());
			}
			PrintStream prtFile = new PrintStream(stFile);

			RdmUtil.printBatchHeaderLines(prtFile, sTaskname, ";");
			RdmUtil.doPSPrintLine(prtFile, "[Commands]");
			RdmUtil.doPSPrintLine(prtFile, "\".\\getdir.exe\"");
			RdmUtil.doPSPrintLine(prtFile, "\"regedit.exe /s .\\startup.reg\"");

			prtFile.close();
			RdmDebug.exit("WniTaskUpdate.prepareCmdlinesTextFile()");
	}

	/**
	 * Writes taskwork.bat as a script that can resume across reboots. Each section checks a
	 * done-marker file in c:\ and writes it after its work, so a rerun skips the finished parts.
	 * The service pack section reboots and jumps to END, so apps and drivers run on a later pass.
	 */
	private final void prepareTaskworkFile() {
		RdmDebug.entry("WniTaskUpdate.prepareTaskworkFile()");

		String sFilePath =
			this.getTaskTemplatePath() + File.separator
			+ String.valueOf(this.getTaskToid()) + File.separator
			+ "taskwork.bat";

		RdmReposFileOutputStream stFile = null;
		try {
	
			stFile = new RdmReposFileOutputStream(
				sFilePath);
	
		} catch (FileNotFoundException e) {
			RdmDebug.error("create taskwork.bat exception "
				+ e.getMessage());
		}
		PrintStream prtFile = new PrintStream(stFile);
	
		RdmUtil.printBatchHeaderLines(prtFile, sTaskname, "ECHO");
		RdmUtil.printRDAGENTLog(false, prtFile,
			"Start processing taskwork.bat...");
	
		// Resets the status variables that the FAIL section and the unzip check later test.
		RdmUtil.doPSPrintLine(prtFile, "SET RDRASLEVEL=0");
		RdmUtil.doPSPrintLine(prtFile, "SET RDSTATUS=\"\"");
		RdmUtil.doPSPrintLine(prtFile, "SET taskRC=0");
		RdmUtil.doPSPrintLine(prtFile, "Echo RDM_ADMIN=%USERNAME% >> c:\\client.ini");
		RdmUtil.printBlankLine(prtFile);
	
		if (bUseWallpp){
			RdmUtil.doPSPrintLine(prtFile, "if exist C:\\donewpp.txt goto SKIP_WPP");
			RdmUtil.printRDAGENTLog(false, prtFile, "Setting up wallpaper..." );
			RdmUtil.doPSPrintLine(prtFile, "regedit.exe /s c:\\rdmbin\\wallpp.reg" );
	        RdmUtil.doPSPrintLine(prtFile, "ECHO y > C:\\donewpp.txt");
			RdmUtil.printBlankLine(prtFile);
	        RdmUtil.doPSPrintLine(prtFile, ":SKIP_WPP");
			RdmUtil.printBlankLine(prtFile);
			}

		if(bServicePack){
			RdmUtil.doPSPrintLine(prtFile, "if exist c:\\donesp.txt goto SKIP_SP");
			RdmUtil.printRDAGENTLog(false, prtFile, "Unzip service pack..." );
			RdmUtil.doPSPrintLine(prtFile, "if not exist %TARGET%\\sp md %TARGET%\\sp");
            RdmUtil.doPSPrintLine(prtFile, "c:\\unzip -o %TARGET%\\temp\\sp.zip -d %TARGET%\\sp");
    		RdmUtil.printUnzipErrorHandling(prtFile, "%TARGET%\\temp\\sp.zip");
			RdmUtil.doPSPrintLine(prtFile, "del %TARGET%\\temp\\sp.zip");
			RdmUtil.printRDAGENTLog(false, prtFile, "Preparing to install service pack..." );
			RdmUtil.doPSPrintLine(prtFile, "call %TARGET%\\sp\\launchsp.bat");
			RdmUtil.doPSPrintLine(prtFile, "ECHO y > c:\\donesp.txt");	
			RdmUtil.doPSPrintLine(prtFile, "c:\\rdmbin\\lcreboot.exe");
			RdmUtil.doPSPrintLine(prtFile, "C:\\sleep.exe 60");
			RdmUtil.doPSPrintLine(prtFile, "goto END");
			RdmUtil.printBlankLine(prtFile);
			RdmUtil.doPSPrintLine(prtFile, ":SKIP_SP");
			RdmUtil.printBlankLine(prtFile);
	     } 
	
		// SKIP_APP is placed after the appsinst.exe and delapp.bat calls, so an existing
		// doneapp.txt also skips SDA and SMA installs on that pass.
		if(bInstallApp){
			RdmUtil.doPSPrintLine(prtFile, "if exist c:\\doneapp.txt goto SKIP_APP");
			RdmUtil.printRDAGENTLog(false, prtFile, "Preparing to unzip appplication images..." );
			RdmUtil.doPSPrintLine(prtFile, "call %TARGET%\\task\\unzipapp.bat");
			RdmUtil.doPSPrintLine(prtFile, "if %RDRASLEVEL%==1 goto FAIL");
			RdmUtil.printBlankLine(prtFile);
		} 
		// Without apps, the SDA and SMA installs have no marker and run on every pass through this
		// script.
		if(bInstallApp || bInstallSDA || bUseSMA)
		{
				RdmUtil.printRDAGENTLog(false, prtFile, "Preparing to install other images..." );
				RdmUtil.doPSPrintLine(prtFile, "call c:\\rdmbin\\appsinst.exe \"%TARGET%\\task\\runapps.ini\"");
		}

		if(bInstallApp){
			RdmUtil.printRDAGENTLog(false, prtFile, "Preparing to delete temporary folders of images..." );
			RdmUtil.doPSPrintLine(prtFile, "C:\\sleep.exe 20");
			RdmUtil.doPSPrintLine(prtFile, "call %TARGET%\\task\\delapp.bat");
			RdmUtil.doPSPrintLine(prtFile, "ECHO y > c:\\doneapp.txt");	
			RdmUtil.printBlankLine(prtFile);
			RdmUtil.doPSPrintLine(prtFile, ":SKIP_APP");
			RdmUtil.printBlankLine(prtFile);
		}

	     // The driver section is always written. It runs postinst.bat with the OS type number,
	     // marks itself done, then waits and reboots once.
	     RdmUtil.doPSPrintLine(prtFile, "if exist c:\\donedrv.txt goto SKIP_DRV");
	     RdmUtil.printRDAGENTLog(false, prtFile, "Preparing to run RSA, ASR drivers if necessary..." );
		 RdmUtil.doPSPrintLine(prtFile,
			"call c:\\postinst.bat " + String.valueOf(getOSType()));
	     RdmUtil.doPSPrintLine(prtFile, "ECHO y > c:\\donedrv.txt");	
		 RdmUtil.printRDAGENTLog(false, prtFile, "Allowing extra time and one reboot for loading drivers..." );
		 RdmUtil.doPSPrintLine(prtFile, "c:\\sleep.exe 10");
		 RdmUtil.doPSPrintLine(prtFile, "c:\\rdmbin\\lcreboot.exe");
		 RdmUtil.doPSPrintLine(prtFile, "c:\\sleep.exe 60");
	     RdmUtil.printBlankLine(prtFile);
	     RdmUtil.doPSPrintLine(prtFile, ":SKIP_DRV");
	     RdmUtil.printBlankLine(prtFile);

           RdmUtil.printRDAGENTLog(false, prtFile, "Processing of taskwork.bat completed" );
		   RdmUtil.doPSPrintLine(prtFile, "goto END");
		   RdmUtil.printBlankLine(prtFile);
		   // UNZIPERR runs unziprc.bat and then goes on to FAIL, which sets RDRASLEVEL and taskRC
		   // to 1 before END.
		   RdmUtil.doPSPrintLine(prtFile, ":UNZIPERR");
		   RdmUtil.doPSPrintLine(prtFile, "call c:\\unziprc.bat");
		   RdmUtil.doPSPrintLine(prtFile, "goto FAIL");
		   RdmUtil.printBlankLine(prtFile);
		   RdmUtil.doPSPrintLine(prtFile, ":FAIL");
		   RdmUtil.printRDAGENTLog(false, prtFile, "Processing of taskwork.bat failed" );
		   RdmUtil.doPSPrintLine(prtFile, "SET RDRASLEVEL=1");
		   RdmUtil.doPSPrintLine(prtFile, "SET taskRC=1");
		   RdmUtil.doPSPrintLine(prtFile, "goto END");
		   RdmUtil.printBlankLine(prtFile);
		   RdmUtil.doPSPrintLine(prtFile, ":END");

       prtFile.close();
       RdmDebug.exit("WniTaskUpdate.prepareTaskworkBatchFile()");

	}

	/**
	 * Requires the manager created by prepareLoadingAnswerFile. It merges in the task parameter
	 * table and writes answer2.txt in the task directory, which can overwrite the file that was
	 * read. An IOException is logged and returns false.
	 */
	private final boolean prepareWritingAnswerFile() {
		
		RdmDebug.entry("WniTaskUpdate.prepareWritingAnswerFile()");

		answerFileManager.loadFromTaskParamTable();

		String sAnswer2FilePath = taskTemplatePath + File.separator
			+ taskToid + File.separator + "answer2.txt";

		try {
			answerFileManager.writeOutAnswerFile(sAnswer2FilePath);
		} catch (IOException e) {
			TWGRas.error(4294967296L, "IOException: " + e.getMessage());
			RdmDebug.exit("WniTaskUpdate.prepareWritingAnswerFile()");
			return false;
		}
		RdmDebug.exit("WniTaskUpdate.prepareWritingAnswerFile()");
		return true;
	
	}


	/**
	 * Actions 37 and 34 re-read the task's existing answer2.txt. Every other action first copies a
	 * fresh base answer file for the OS type into answer2.txt and reads that copy.
	 */
	private final boolean prepareLoadingAnswerFile(){
		RdmDebug.entry("WniTaskUpdate.prepareLoadingAnswerFile()");
	
		answerFileManager = new WniAnswerFileManager(this);

		if (!(taskAction == 37 || taskAction == 34))
			sAnswerFilePath = copyNewTaskAnswerFile();
		else
			sAnswerFilePath = taskTemplatePath + File.separator
				+ taskToid + File.separator + "answer2.txt";

		try {
			answerFileManager.readInAnswerFile(sAnswerFilePath);
		} catch (WinAnswerFileException e) {
			TWGRas.error(4294967296L, "WinAnswerFileException: " + e.getMessage());
			RdmDebug.exit("WniTaskUpdate.prepareLoadingAnswerFile()");
			return false;
		} catch (IOException e) {
			TWGRas.error(4294967296L, "IOException: " + e.getMessage());
			RdmDebug.exit("WniTaskUpdate.prepareLoadingAnswerFile()");
			return false;
		}
		RdmDebug.exit("WniTaskUpdate.prepareLoadingAnswerFile()");
			return true;
	}
	
	/**
	 * Copies a base answer file into the task's answer2.txt and returns that path. A file in the
	 * template's own directory is used first, and the copy shipped in the jar otherwise. An
	 * IOException is ignored and the path is still returned.
	 */
	private final String copyNewTaskAnswerFile() {
		RdmDebug.entry("WniTaskUpdate.copyNewTaskAnswerFile()");
		FileInputStream inStream = null;
		BufferedInputStream bufferStream = null;
		String sAnswerFileName = null;
		String sAnswer2FilePath = taskTemplatePath + File.separator
				+ taskToid + File.separator + "answer2.txt";
		try {
			// Types 1 to 3 and any unlisted type use the w2k file, 4 uses the xp file, and 5 to 7
			// use the net file.
			switch (iOSType) {
				case 1:			
				case 2:
				case 3:			
					sAnswerFileName = "w2kAnswerFile";
					break;
				case 4:
					sAnswerFileName = "wxpAnswerFile";
					break;
				case 5:
				case 6:
				case 7:
					sAnswerFileName = "wnetAnswerFile";
					break;
				default:
					sAnswerFileName = "w2kAnswerFile";
					break;
			}

			sAnswerFilePath = taskTemplatePath + File.separator
				+ taskTemplateToid + File.separator + sAnswerFileName;
			File AnswerFile = new File (sAnswerFilePath);
			if (AnswerFile.exists()){
				inStream= new FileInputStream(AnswerFile);
				RdmDebug.debug("get templateToid AnswerFile. Path = " + sAnswerFilePath);
	
				if (inStream != null) {
					bufferStream = new BufferedInputStream(inStream);
					// Copies only when available() reports bytes, so an empty source file writes
					// no answer2.txt here.
					int count = bufferStream.available();
					if (count > 0) {
						byte[] bytes = new byte[count];
						bufferStream.read(bytes);
						FileOutputStream outStream = new FileOutputStream (sAnswer2FilePath);
						outStream.write(bytes);
						outStream.close();
					}
					bufferStream.close();
				}
				else {
					RdmDebug.debug("no AnswerFile file to copy from ???");
				}
			}
			else {
				RdmUtil.copyFileFromJar("com/ibm/rdm/template/wni/"+sAnswerFileName, sAnswer2FilePath);
				RdmDebug.debug("get startupBatchFile from the shipped jar");
				RdmDebug.debug("get answerFile from the shipped jar" + sAnswerFilePath);
			}
		}
		catch (IOException ex) {}
		RdmDebug.debug("AnswerFile dest is " + sAnswer2FilePath);

		RdmDebug.exit("WniTaskUpdate.copyNewTaskAnswerFile()");
		return sAnswer2FilePath;
	}
	
	/**
	 * This routine will prepare the startup.bat file of the task.
	 * 
	 * @return  true
	 */
	private final boolean prepareStartupFile() {
		RdmDebug.entry("WniTaskUpdate.prepareStartupFile()");

		String sStartupBatFilePath = 
			taskTemplatePath + File.separator
			+ taskToid + File.separator + "startup.bat" ;

		String sTaskWorkBatFilePath = 
			taskTemplatePath + File.separator
			+ taskToid + File.separator + "taskwork.bat" ;
			
		File fTaskWorkBatFile = new File(sTaskWorkBatFilePath);
		File fStartupBatFile = new File(sStartupBatFilePath);

		//nothing to do if both files already exist
		if (fTaskWorkBatFile.exists() && fStartupBatFile.exists())
			return true;

		// For actions 37 and 34 the current startup.bat is saved as startup.bak before the
		// template copy replaces it.
		if((taskAction == 37 || taskAction == 34) &&
		    new File(sStartupBatFilePath).exists())
		{
			RdmUtil.copyFileFromFileSystem(true,sStartupBatFilePath, 
				taskTemplatePath + File.separator + taskToid + File.separator + "startup.bak");
		}

		String sTemplateStartupBatFilePath = 
			taskTemplatePath + File.separator
			+ taskTemplateToid + File.separator + "startup.bat" ;

		RdmDebug.debug("get template startup.bat. The Path = " + sTemplateStartupBatFilePath);

		// if no startup.bat is found in the Template directory
		// the startupBatchFile file is taken from the JAR file.
		if (!RdmUtil.copyFileFromFileSystem(false,sTemplateStartupBatFilePath, 
				sStartupBatFilePath))
		{
			RdmUtil.copyFileFromJar("com/ibm/rdm/template/wni/startupBatchFile", 
				sStartupBatFilePath);

			RdmDebug.debug("get startupBatchFile from the shipped jar");
		}
		RdmDebug.debug("Startup.bat dest is " + sStartupBatFilePath);
		RdmDebug.exit("WniTaskUpdate.prepareStartup(OK)");

		return true;
	}

	/**
	 * Reads one image row with its optional wniImage columns. The outer join still returns images
	 * that have no wniImage row, and only template 14 images match. Asserts exactly one row before
	 * reading item 0.
	 */
	private final WniImageInfo getWniImageInfoFromDatabase(int imageId){
		RdmDebug.entry("WniTaskUpdate.getWniImageInfoFromDatabase()");
	
		ArrayList arrlImages;

		String sqlStmt =
			sqlStatementSubstitution(
				"SELECT  rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, rdmimage.templateId, rdmimage.imageTypeId,  rdmimage.dateCreated, rdmimage.dateLastUse, rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, wniImage.osType, wniImage.osLang, wniImage.spVersion FROM (rdmImage LEFT OUTER JOIN wniImage ON  \trdmImage.id = wniImage.rdmImageId) WHERE (rdmImage.templateId = 14 and rdmImage.id = %1) ",
				"%1",
				String.valueOf(imageId));

		arrlImages = runDbQuery(sqlStmt, "com.ibm.rdm.template.wni.WniImageInfo");

		boolean bImageFound = false;

		if (arrlImages.size() == 1)
		{
			bImageFound = true;
		}

		Assert.assertTrue("in getWniImageInfoFromDatabase", bImageFound);

		WniImageInfo wniImageInfo = (WniImageInfo) arrlImages.get(0);
		RdmDebug.exit("WniTaskUpdate.getWniImageInfoFromDatabase()");
		return wniImageInfo;
	} // getWniImageInfoFromDatabase

	/**
	 * Same lookup as the Wni version but on rdmImage alone, with no template filter; also asserts
	 * exactly one row.
	 */
	private final RdmImageInfo getRdmImageInfoFromDatabase(int imageId){
		RdmDebug.entry("WniTaskUpdate.getRdmImageInfoFromDatabase()");
	
		ArrayList arrlImages;

		String sqlStmt =
			sqlStatementSubstitution(
				"SELECT  id, externalName, internalName, description, templateId, imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs FROM rdmImage WHERE (id = %1) ORDER BY rdmImage.imageTypeId, rdmImage.externalName",
				"%1",
				String.valueOf(imageId));

		arrlImages = runDbQuery(sqlStmt, "com.ibm.rdm.template.datacommon.RdmImageInfo");

		boolean bImageFound = false;

		if (arrlImages.size() == 1)
		{
			bImageFound = true;
		}

		Assert.assertTrue("in getRdmImageInfoFromDatabase", bImageFound);

		RdmImageInfo rdmImageInfo = (RdmImageInfo) arrlImages.get(0);
		RdmDebug.exit("WniTaskUpdate.getRdmImageInfoFromDatabase()");
		return rdmImageInfo;

	} // getRdmImageInfoFromDatabase

	//for multiple apps
	private final ArrayList getRdmImageInfoFromDatabase(int[] imageId){
		RdmDebug.entry("WniTaskUpdate.getRdmImageInfoFromDatabase()");
	
		ArrayList arrlImages;

		String sIdList = String.valueOf(imageId[0]);
		String sqlSelect = "SELECT  id, externalName, internalName, description, templateId, imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs FROM rdmImage WHERE (id = %1) ORDER BY rdmImage.imageTypeId, rdmImage.externalName";
		//for multiple apps
		for(int i =1; i < imageId.length; i++)
			sIdList += " or id = " + String.valueOf(imageId[i]);

		String sqlStmt =
			sqlStatementSubstitution(
				sqlSelect,
				"%1",
				sIdList);

		arrlImages = runDbQuery(sqlStmt, "com.ibm.rdm.template.datacommon.RdmImageInfo");

		RdmDebug.exit("WniTaskUpdate.getRdmImageInfoFromDatabase()");
		return arrlImages;

	} // getRdmImageInfoFromDatabase

	/**
	 * Reads only the startMenuText column for a language and asserts exactly one row.
	 */
	private final String getStartMenuTextFromDatabase(int iOSLang){
		RdmDebug.entry("WniTaskUpdate.getStartMenuTextFromDatabase()");
	
		ArrayList arrlImages;

		String sqlStmt =
			sqlStatementSubstitution(
				"SELECT wniOSLang.startMenuText FROM wniOSLang WHERE (wniOSLang.osLang = %1)",
				"%1",
				String.valueOf(iOSLang));

		arrlImages = runDbQuery(sqlStmt, "com.ibm.rdm.base.DbColumnReturnSingleString");

		boolean bImageFound = false;

		if (arrlImages.size() == 1)
		{
			bImageFound = true;
		}

		Assert.assertTrue(bImageFound);

		DbColumnReturnSingleString startMenuText = (DbColumnReturnSingleString) arrlImages.get(0);
		RdmDebug.exit("WniTaskUpdate.getStartMenuTextFromDatabase()");
		return startMenuText.getValue();

	} // getStartMenuTextFromDatabase

	/**
	 * Reads the whole language row for osLang; the assert requires exactly one match before item 0
	 * is returned.
	 */
	private final WniOSLangInfo getOSLangInfoFromDatabase(int osLang){
		RdmDebug.entry("WniTaskUpdate.getOSLangInfoFromDatabase()");
	
		ArrayList arrl;

		String sqlStmt =
			sqlStatementSubstitution(
				"SELECT wniOSLang.* FROM wniOSLang WHERE (wniOSLANG.osLang = %1)",
				"%1",
				String.valueOf(osLang));

		arrl = runDbQuery(sqlStmt, "com.ibm.rdm.template.wni.WniOSLangInfo");

		boolean bTargetFound = false;

		if (arrl.size() == 1)
		{
			bTargetFound = true;
		}

		Assert.assertTrue("in getOSLangInfoFromDatabase", bTargetFound);

		WniOSLangInfo retVal = (WniOSLangInfo) arrl.get(0);
		RdmDebug.exit("WniTaskUpdate.getOSLangInfoFromDatabase()");
		return retVal;

	} // getOSLangInfoFromDatabase

	/**
	 * Writes getOSImg.bat to fetch the extra volumes of a multi-volume OS image. Volumes are
	 * listed from the internal name without its last extension. Fewer than two volumes, or none
	 * found, returns false, which fails prepareTemplateTaskUpdate.
	 */
	private final boolean prepareGetOSImgFile(){
		File[] volumes = RdmUtil.multiVolImagesFromPrimary(sOSImageInternalName.substring(0, sOSImageInternalName.lastIndexOf('.')));
		if (volumes == null || volumes.length <= 1)
			return false;
		
		String filename = taskTemplatePath + File.separator + taskToid + File.separator + "getOSImg.bat";
		RdmReposFileOutputStream stFile = null;
		
		try
		{
			stFile = new RdmReposFileOutputStream (filename);
		}
		catch (FileNotFoundException e)
		{
			RdmDebug.error("create getOSImg.bat exception " + e.getMessage());
		}
		PrintStream prtFile = new PrintStream(stFile);
		
		RdmUtil.printBatchHeaderLines(prtFile, sTaskname, "ECHO");
		RdmUtil.printRDAGENTLog(true, prtFile, "Copy other volumes of multi-volume OS image");
		RdmUtil.doPSPrintLine(prtFile, "");
        
		RdmUtil.doPSPrintLine(prtFile, "set STATUS=\"create %TARGET%\\temp if it does not exist\"");
		RdmUtil.doPSPrintLine(prtFile, "if NOT EXIST %TARGET%\\temp\\nul md %TARGET%\\temp");
		RdmUtil.doPSPrintLine(prtFile, "");
		
		RdmUtil.doPSPrintLine(prtFile, "set STATUS=\"create %TARGET%\\i386\"");
		RdmUtil.doPSPrintLine(prtFile, "if NOT EXIST %TARGET%\\i386\\nul md %TARGET%\\i386");
		RdmUtil.doPSPrintLine(prtFile, "");

		for (int i = 0; i < volumes.length; i++)
		{
			File f = volumes[i];
			// Volume files whose names contain '_' are the extra volumes; a name without one is
			// the primary, which is skipped.
			int vnum = f.getName().indexOf('_');
			
			// primary volume, dont need to include that one. it already got taken...
			if (vnum == -1) continue;
			
			RdmUtil.doPSPrintLine(prtFile, "set STATUS=\"MTFTP FILE OS IMAGE " + f.getName() + '\"');
			// Every volume goes to the same temp\os.zip and is unzipped into i386, then deleted
			// before the next one is fetched.
			RdmUtil.doPSPrintLine(prtFile, "mtftp get %SERVER_IP% image\\" + f.getName() + " %TARGET%\\temp\\os.zip -M");
			RdmUtil.doPSPrintLine(prtFile, "if errorlevel 1 goto FAIL");
			RdmUtil.doPSPrintLine(prtFile, "");
			RdmUtil.doPSPrintLine(prtFile, "REM ..... Unzip may encounter error, some error level are");
			RdmUtil.doPSPrintLine(prtFile, "REM ......more severe than others.  For now, acceptable levels");
			RdmUtil.doPSPrintLine(prtFile, "REM ......are 0, 1 and 2.");
			RdmUtil.doPSPrintLine(prtFile, "set STATUS=\"Unzipping OS.ZIP returned a non-zero error code.\"");
			
			RdmUtil.doPSPrintLine(prtFile, "unzip -o %TARGET%\\temp\\os.zip -d %TARGET%\\i386");
			// Batch errorlevel tests mean "at least", so codes 3 and up go to UNZIPERR, 1 and 2
			// call unzipwrn.bat, and the errorlevel 0 test is always true, so the status line is
			// set after every unzip.
			RdmUtil.doPSPrintLine(prtFile, "if errorlevel 3 goto UNZIPERR");
			RdmUtil.doPSPrintLine(prtFile, "if errorlevel 1 call c:\\unzipwrn.bat");
			RdmUtil.doPSPrintLine(prtFile, "if errorlevel 0 set STATUS=\"" + f.getName() + " successfully completed.\"");
			RdmUtil.doPSPrintLine(prtFile, "");
			RdmUtil.doPSPrintLine(prtFile, "del %TARGET%\\temp\\os.zip");
		}

		RdmUtil.doPSPrintLine(prtFile, "goto END");
		RdmUtil.doPSPrintLine(prtFile, "");
		RdmUtil.doPSPrintLine(prtFile, ":FAIL");
		RdmUtil.doPSPrintLine(prtFile, "SET RDRASLEVEL=1");
		RdmUtil.doPSPrintLine(prtFile, "goto END");
		RdmUtil.doPSPrintLine(prtFile, "");
			
		RdmUtil.doPSPrintLine(prtFile, ":UNZIPERR");
		RdmUtil.doPSPrintLine(prtFile, "call c:\\unziprc.bat");
		RdmUtil.doPSPrintLine(prtFile, "goto FAIL");
		RdmUtil.doPSPrintLine(prtFile, "");
		
		RdmUtil.doPSPrintLine(prtFile, ":END");	
		
		prtFile.close();
		return true;
	}
		
	/**
	 * This method initializes many values to their default.
	 */
	private final void initDefaults() {
		// The remaining int and object fields keep Java's defaults of 0 and null until
		// setWniDataFlags runs.
		diskAccess = WniDiskPartitionAccess.getObject();
		bHasSpBefore = false;
		bDomain = false;
		bServicePack = false;
		bUseWallpp = false;
		bInstallApp = false;
		bInstallSDA = false;
		bUseSMA = false;
		bUseUserParam = false;
		bUseDefaultLocale = false;
		bConvertPrimaryToNTFS = false;
		sTaskname = null;
		sOSImageInternalName = "";
	}
}
