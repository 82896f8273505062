/*
 * Prepares and runs an export of images or tasks into a destination folder, started either from a
 * console thread (run) or from the command line (CLIExport and its two wrappers). prepareToExport
 * resolves the items to export. processExportItems then expands them with dependent images,
 * subtasks and referenced images, and fills the shared dataHolderToProcess with source/destination
 * file pairs, their total size and an XML string built from database table dumps. The caller
 * checks that the target path does not exist and that there is enough disk space, then hands the
 * holder to ImportExportUtil.doExport. Console errors and progress go out as commands through a
 * per-export service node, which also receives cancel and overwrite requests; command-line errors
 * come back as returned strings.
 */
package com.ibm.rdm.tools.taskimex;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.RdmUtilForLinux;
import com.ibm.rdm.base.CopyObserver;
import com.ibm.rdm.dbaccess.TableXmlDumpInfo;
import com.ibm.rdm.dbaccess.exception.DbAccessException;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TemplateUtilImplementor;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.RdmTaskInfo;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tools.taskimex.nls.TaskimexNLS;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.NotSerializableException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Keeps all export state in instance fields, which prepareToExport and the helpers fill in step by
 * step. The constructor chosen sets the entry path: the no-argument one with
 * setImportExportDataHolder for the console thread, the three-argument one for the command line.
 */
public class TaskExportHandler implements Runnable, TaskimexConstants
{
	private TaskimexNLS nlsBundle;  //this is for all message strings
	/**
	 * Request from the console; run reads its item lists, its feedback service node name and its
	 * remote-console flag, and every feedback message is addressed through it. Null unless
	 * setImportExportDataHolder is called.
	 */
	private ImportExportDataHolder importExportDataHolderFromConsole; 
	/**
	 * Request built by the three-argument constructor for command-line exports; it stays null with
	 * the no-argument constructor, so CLIExportImage and CLIExportTask need the three-argument
	 * one.
	 */
	private ImportExportDataHolder importExportDataHolderFromCommandLine;
	/**
	 * Working holder created in initializeFields and filled by prepareToExport and
	 * processExportItems with paths, file pairs, total size, XML and any error message; doExport
	 * consumes it.
	 */
	private ImportExportDataHolder dataHolderToProcess;
	/**
	 * Created in prepareToExport, so it is null until that runs; doBaseValidation uses it to test
	 * the target path.
	 */
	private ImportExportValidator validator;
	/**
	 * Database access for name lookups, subtasks, image lists and table dumps; created in
	 * prepareToExport.
	 */
	private ImportExportDataManager dataManager;
	// The last error message
	private String sErrorMessage;
	//type of export - image, task, template
	private int iExportType;
	/**
	 * Items being exported: RdmImageInfo objects for image exports, RdmTaskInfo objects for task
	 * or template exports. processExportItems and the helpers it calls add to and remove from this
	 * list in place.
	 */
	private ArrayList arrlExportItems;
	private RDMDataManager rdmDataManager;
	//SNode with Handler


	private TaskExportHandlerServiceNode snTaskExportHandler; 

/**
 * Template helper objects read from the database in prepareToExport;
 * ImportExportUtil.getTemplateUtilImplementor picks the one for a template id to supply table
 * names, parameters, supporting files and dependent images.
 */
private ArrayList arrlTemplateUtilObjs;
		
	/**
	 * Progress observer for the console path, created in run; it stays null for command-line
	 * exports, and cancelDataExport then does nothing.
	 */
	private CopyObserver observer;

	/**
	 * Image external name or task name given on the command line; only prepareToExport's
	 * command-line branch reads it.
	 */
	String sImageExternalOrTaskNameName;


	/**
	 * Must be called before run starts, since run and every feedback message read the console
	 * holder.
	 */
	public void setImportExportDataHolder(ImportExportDataHolder ied)
	{
		importExportDataHolderFromConsole = ied;	
	}



	/**
	 * Returns false after reporting the error, as a feedback command for the console or in
	 * dataHolderToProcess for the command line. Returns true once dataHolderToProcess is ready for
	 * validation and doExport. Database and template lookups may throw, and run and CLIExport
	 * catch that.
	 */
	public boolean prepareToExport(ImportExportDataHolder inDataHolder, boolean isFromConsole) throws DbAccessException, SQLException, Exception {
		//Load the message bundle
		nlsBundle = (TaskimexNLS)ResourceBundle.getBundle("com.ibm.rdm.tools.taskimex.nls.TaskimexNLS");
				
		validator = new ImportExportValidator();
		dataManager  = new ImportExportDataManager();
		rdmDataManager = new RDMDataManager();
		// Loaded before anything reads it, because processExportItems and every helper it calls
		// look up template helpers in this list.
		arrlTemplateUtilObjs = rdmDataManager.getAllTemplateUtilObjFromDb();
		
		String sExportFileName = inDataHolder.getFileName();
		String sDestDirFromConsole = RdmUtilForLinux.correctFileSeparatorFromPath(inDataHolder.getDestinationDir());
		
		///////Validate Floppy////////	
		if(RdmUtil.isFloppyDisk(sDestDirFromConsole))
		{
			// Floppy destinations are rejected: the console receives command 8248 at 0 percent,
			// while the command line gets the message through dataHolderToProcess.
			sErrorMessage = nlsBundle.getMessage("RDMIE042E");
			if(isFromConsole)
			{
				sendProgressMessage(0, 8248, sErrorMessage);
				RdmDebug.debug("ERROR: "+sErrorMessage);
				return false;
			}
			else
			{
				dataHolderToProcess.setErrorMsg(sErrorMessage);
				return false;
			}
		}
		
		
		//get the full path to the file
		String targetXMLFileNamePath =  sDestDirFromConsole + File.separator + sExportFileName;
		
		////////Validate List of IMAGES or TASKS
		
		if(isFromConsole){
			// Console requests pick the type from the holder's flags: 1 for images, 2 for tasks, 3
			// for templates. Tasks and templates share the RdmTaskInfo list.
			if(importExportDataHolderFromConsole.isImageExport()){
				arrlExportItems = importExportDataHolderFromConsole.getListOfImageInfos();
				iExportType = 1;	
			}
			else if(importExportDataHolderFromConsole.isTaskExport() || importExportDataHolderFromConsole.isTemplateExport()){
				arrlExportItems = importExportDataHolderFromConsole.getListOfRdmTaskInfos();
				if (importExportDataHolderFromConsole.isTaskExport())
					iExportType = 2;	
				else
					iExportType = 3;
			}
			
			if(arrlExportItems.size() == 0 || (arrlExportItems == null))
			{
				// An empty selection is reported to the console as command 8248 and stops the
				// export.
				sErrorMessage = nlsBundle.getMessage("RDMIE002E");
				sendProgressMessage(0, 8248, sErrorMessage);
				RdmDebug.debug("ERROR: "+sErrorMessage);
				return false;
				
			}
			
		}
		else { //export from command line
			// Command-line requests export one named item: an image looked up by external name,
			// otherwise a task. This branch never sets type 3.
			if(inDataHolder.isImageExport())
			{
				iExportType = 1;
				RdmImageInfo rdmImageInfo = dataManager.getImageInfoByExternalName(sImageExternalOrTaskNameName);
				if(rdmImageInfo == null)
				{
					// Error: Image does not exist:
					sErrorMessage = nlsBundle.getMessage("RDMIE039E");
					// The %1 placeholder in the message is replaced with the name that was not
					// found.
					sErrorMessage = RdmUtil.sqlSubstituteSubstring(sErrorMessage, "%1", sImageExternalOrTaskNameName);
					dataHolderToProcess.setErrorMsg(sErrorMessage);
					return false;				
				}
				// Appended to the list that initializeFields created, which is why that field must
				// not be null here.
				arrlExportItems.add(rdmImageInfo);				
			}
			else
			{
				iExportType = 2;
				long toid = RdmTaskUtil.getToidByTaskName(sImageExternalOrTaskNameName);

				// A toid of 0 is treated as not found and stops with RDMIE040E; a template id of 0
				// below stops with RDMIE041E.
				if(toid == 0)
				{
					sErrorMessage = nlsBundle.getMessage("RDMIE040E");
					sErrorMessage = RdmUtil.sqlSubstituteSubstring(sErrorMessage, "%1", sImageExternalOrTaskNameName);
					dataHolderToProcess.setErrorMsg(sErrorMessage);
					return false;		
				}
				
				int iTemplateId = dataManager.getTaskTemplateByToid(toid);
				if(iTemplateId == 0){
					sErrorMessage = nlsBundle.getMessage("RDMIE041E");
					sErrorMessage = RdmUtil.sqlSubstituteSubstring(sErrorMessage, "%1", sImageExternalOrTaskNameName);
					dataHolderToProcess.setErrorMsg(sErrorMessage);
					return false;		
				}
				// Built here with isTemplate false, so the template filtering in
				// processExportItems keeps this task.
				RdmTaskInfo task = new RdmTaskInfo();
				task.setTaskName(sImageExternalOrTaskNameName);
				task.setTemplateId(iTemplateId);
				task.setToid(toid);
				task.setTemplate(false);
				arrlExportItems.add(task);
			}
		}
		
		//////now setup the data holder

		String sRDMVersion = RdmSystemValues.getRdmVersion();
		String sRDMExportVersion = "<Version>"+sRDMVersion+"</Version>";
		
		// Example: destination /exports and file name tasks.xml give /exports/tasks.xml as
		// DestinationDirFromServer. The file helpers place copies under
		// /exports/tasks.xml/repository/..., doBaseValidation rejects that path if it exists, and
		// handleDirOverwrite deletes it. These setters must run before processExportItems, which
		// reads that path.
		dataHolderToProcess.setDestinationDir(sDestDirFromConsole);
		dataHolderToProcess.setDestinationDirFromServer(targetXMLFileNamePath);
		dataHolderToProcess.setXMLFileName(sExportFileName);
		dataHolderToProcess.setRDMExportVersion(sRDMExportVersion);

		
		// Fills in file pairs, total size and XML, and changes arrlExportItems in place.
		processExportItems(iExportType, arrlExportItems);


		// Only the console path copies the remote-console flag, which run checks next.
		if (isFromConsole)
			dataHolderToProcess.setRemoteConsole(inDataHolder.isRemoteConsole());
		
		
		
		
		return true;
	}


	
	
	
	/**
	 * Runs the export requested from the console and reports progress
	 * through the feedback service node.
	 */
	public void run()
	{
		try
		{
			// Created first because every feedback message, including errors from prepareToExport,
			// is sent through this node; its name is TEH followed by the console's feedback node
			// name.
			snTaskExportHandler = createServiceNode("TEH" + importExportDataHolderFromConsole.getServiceNodeForFeedback());

			// On false the error has already been sent to the console.
			if(!prepareToExport(importExportDataHolderFromConsole, true))
				return;


			// For a remote console the prepared holder is sent back as command 8266 and no copy
			// happens here.
			if (dataHolderToProcess.isRemoteConsole()) {
				sendMessageASync(8266, dataHolderToProcess);
				return;
			}

			// The observer is created before the destination check, so an overwrite command
			// (16740) arriving after a failed check finds it in handleDirOverwrite.
			observer = new ServerCopyProgressThread(this);
			observer.setImportExportType(iExportType);

			//validate destination path
			if(!doBaseValidation(true))
				return;

			// Compares the free space at the destination folder with the total size of the files
			// gathered by processExportItems.
			boolean bEnoughDiskSpace = ImportExportUtil.isEnoughDiskSpace(ImportExportUtil.getDiskSpaceAvailable(dataHolderToProcess.getDestinationDir(), true, null, true), dataHolderToProcess.getTotalFileSize());
			if(!bEnoughDiskSpace){
				sErrorMessage = nlsBundle.getMessage("RDMIE008E");
				// On the console path the shortage is reported through the observer rather than by
				// a direct message.
				observer.copyFailed(sErrorMessage);
				RdmDebug.error("ERROR"+sErrorMessage);
				return;
			}

			// Passing the observer lets the copy report progress and lets cancelDataExport stop
			// it.
			ImportExportUtil.doExport(iExportType, dataHolderToProcess, observer, null);

			return;

		}
		catch (DbAccessException dbaEx) {
			// Each failure is logged and sent to the console as command 8248 at 0 percent,
			// carrying the exception's localized message.
			RdmDebug.error("DbAccessException in TaskExportHandler", dbaEx);
			sendProgressMessage(0, 8248, dbaEx.getLocalizedMessage());
			return;
		} 
		catch (SQLException sqlEx) {
			RdmDebug.error("SQLException in TaskExportHandler", sqlEx);
			sendProgressMessage(0, 8248, sqlEx.getLocalizedMessage());
			return;
		} 
		catch (Exception anyEx) {
			RdmDebug.error("unhandled exception from TaskExportHandler", anyEx);
			sendProgressMessage(0, 8248, anyEx.getLocalizedMessage());
			return;
		} 
	}

	
	
	/**
	 * Command-line counterpart of run: same preparation and checks, but no service node or
	 * observer, and the result comes back as text, an empty string on success and otherwise the
	 * error message.
	 */
	public String CLIExport()
	{

		try
		{
			// prepareToExport and doBaseValidation store their message in dataHolderToProcess on
			// this path instead of sending it, so it is read back from there.
			if(!prepareToExport(importExportDataHolderFromCommandLine, false))
				return dataHolderToProcess.getErrorMsg();
			
			//validate destination path	
			if(!doBaseValidation(false))
				return dataHolderToProcess.getErrorMsg();


			// The disk-space message is returned directly, not stored in the holder.
			boolean bEnoughDiskSpace = ImportExportUtil.isEnoughDiskSpace(ImportExportUtil.getDiskSpaceAvailable(dataHolderToProcess.getDestinationDir(), true, null, true), dataHolderToProcess.getTotalFileSize());
			if(!bEnoughDiskSpace){
				sErrorMessage = nlsBundle.getMessage("RDMIE008E");
				RdmDebug.error("ERROR"+sErrorMessage);
				return sErrorMessage;
			}

			// With no observer the copy runs without progress reports, and cancelDataExport cannot
			// stop it.
			ImportExportUtil.doExport(iExportType, dataHolderToProcess, null, null);

			return "";

		}
		catch (DbAccessException dbaEx) {
			// Each exception is logged and its localized message returned to the caller.
			RdmDebug.error("DbAccessException in TaskExportHandler", dbaEx);
			return dbaEx.getLocalizedMessage();
		} 
		catch (SQLException sqlEx) {
			RdmDebug.error("SQLException in TaskExportHandler", sqlEx);
			return sqlEx.getLocalizedMessage();
		} 
		catch (Exception anyEx) {
			RdmDebug.error("unhandled exception from TaskExportHandler", anyEx);
			return anyEx.getLocalizedMessage();
		} 

	}

	/**
	 * Both wrappers set a flag on the command-line holder, so they need the three-argument
	 * constructor. CLIExportTask relies on the image flag being unset, since prepareToExport
	 * chooses between image and task by that flag alone.
	 */
	public String CLIExportImage()
	{
		importExportDataHolderFromCommandLine.setImageExport(true);
		return CLIExport();
	}
	public String CLIExportTask()
	{
		importExportDataHolderFromCommandLine.setTaskExport(true);
		return CLIExport();
	}

	
	/*
	 * Fails if the destination path already exists.
	 */
	private final boolean doBaseValidation(boolean isFromConsole){
		// Checks the full target path, not the destination folder. The console gets 8249 sent
		// synchronously, after which run returns; an overwrite command received later is handled
		// by handleDirOverwrite.
		if(validator.doesPathExist(dataHolderToProcess.getDestinationDirFromServer()))
		{
			sErrorMessage = nlsBundle.getMessage("RDMIE001E");
			sErrorMessage = RdmUtil.sqlSubstituteSubstring(sErrorMessage, "%1", dataHolderToProcess.getDestinationDirFromServer());

			if(isFromConsole)
				sendProgressMessageSync(0, 8249, sErrorMessage);
			else
				dataHolderToProcess.setErrorMsg(sErrorMessage);

			RdmDebug.error("ERROR: "+sErrorMessage);
			return false;
		}
		else
			return true;				

	}

	
/**
 * Works on the passed list in place and writes its results into dataHolderToProcess. Only types 1
 * and 2 are handled; any other type returns without setting files, size or XML.
 */
private final void processExportItems(int exportType, ArrayList arrlExportItems) throws DbAccessException, SQLException, Exception {
	ArrayList arrlExportItemFiles = new ArrayList();
	long lTotalArrlExportItemFileSize = 0;
	String srtXML = "";

	
	switch (exportType){
	case 1: // image export
		// Dependents are added to the list first, so their files and table rows are included too.
		addDependentImages(arrlExportItems, arrlTemplateUtilObjs);	
		arrlExportItemFiles = getImageFilesToCopy(arrlExportItems, dataHolderToProcess.getDestinationDirFromServer());
		lTotalArrlExportItemFileSize = ImportExportUtil.getTotalFilesSize(arrlExportItemFiles, null);
		srtXML = generateXMLStringForImages(arrlExportItems, arrlTemplateUtilObjs);
		break;
	case 2: // task export
		// The bound is read before the loop, so subtasks appended for a task with template id 10
		// are exported but not expanded in turn. Example: [T1] where T1 has template 10 and
		// subtasks S1, S2 becomes [T1, S1, S2] after one pass.
		int iSize = arrlExportItems.size();
		for(int i = 0; i < iSize; i++){ 
			RdmTaskInfo taskTInfo =  (RdmTaskInfo) arrlExportItems.get(i);
			if (taskTInfo.getTemplateId() == 10){
				ArrayList arrlFormGroupSubType = dataManager.getSubtaskRdmTaskInfoArrayList(taskTInfo.getToid());
				for (int j=0; j< arrlFormGroupSubType.size(); j++){
					ImportExportUtil.addToListIfDoesNotExist(arrlExportItems, (RdmTaskInfo) arrlFormGroupSubType.get(j));
				}
			}
		}	
		// Order matters: this call removes template entries from arrlExportItems, so every later
		// step sees only tasks, and the structured-table call finds none left to remove.
		HashMap hmUserDefinedParms = getTasksUserDefinedParms(arrlExportItems, arrlTemplateUtilObjs);
		ArrayList arrlStructuredTableParms = getTasksStructuredTableParms(arrlExportItems, arrlTemplateUtilObjs);
		// Image identifiers from two sources are merged without duplicates: images used by the
		// tasks and images named in their command lists.
		ArrayList allImagesForTaskExport = getAllImagesForTaskExport(arrlExportItems);		
		//add the images referenced by the tasks' command lists
		ArrayList  arrlOtherImagesUsedByExport = getAllImagesFromCommandList(arrlExportItems, arrlTemplateUtilObjs);
		if (arrlOtherImagesUsedByExport != null && arrlOtherImagesUsedByExport.size() != 0 ){
			for (int m =0; m < arrlOtherImagesUsedByExport.size(); m++){
				ImportExportUtil.addToListIfDoesNotExist(allImagesForTaskExport, (Long) arrlOtherImagesUsedByExport.get(m));
			}			
		}
		
		
		
		// Turns the merged identifiers into image info objects, which then go through the same
		// dependent-image, file and XML steps as an image export.
		ArrayList allImages = dataManager.getImageInfo(allImagesForTaskExport);
		String srtTaskNameXML = generateXMLStringForTaskNames(arrlExportItems);
		String srtTaskTablesXML = generateXMLStringForTaskTables(arrlExportItems, arrlTemplateUtilObjs);
		String srtUserDefinedParmsXML = generateXMLStringForUserDefinedParameters(hmUserDefinedParms);
		String srtScanPromptAndLangDetailsXML = generateXMLStringForScanPromptAndLangParameters(hmUserDefinedParms);
		String srtStructuredTableParmsXML = generateXMLStringForStructuredTableParameters(arrlStructuredTableParms);		
		String srtStcColumnsXML =  generateXMLStringForStcColumn(hmUserDefinedParms);
		
		String srtImagesXML = "";
		if (allImages != null && allImages.size() != 0){
			addDependentImages(allImages, arrlTemplateUtilObjs);
			// Replaces the empty list created at the top; the task files are appended after it.
			arrlExportItemFiles = getImageFilesToCopy(allImages, dataHolderToProcess.getDestinationDirFromServer());
			srtImagesXML = generateXMLStringForImages(allImages, arrlTemplateUtilObjs);
		}
		
		arrlExportItemFiles.addAll(getTaskFilesToCopy(arrlExportItems, dataHolderToProcess.getDestinationDirFromServer()));    
		
		lTotalArrlExportItemFileSize = ImportExportUtil.getTotalFilesSize(arrlExportItemFiles, null);
		// Sections are joined in a fixed order: user-defined parameters, scan prompt and language,
		// structured table parameters, task names, images, task tables, StcColumn rows.
		srtXML = srtUserDefinedParmsXML + srtScanPromptAndLangDetailsXML + srtStructuredTableParmsXML + srtTaskNameXML + srtImagesXML + srtTaskTablesXML + srtStcColumnsXML;
		break;
	default:
		return;
	}
	
	// Each result is stored only when non-empty or non-zero; otherwise that field of the holder is
	// left untouched.
	if(arrlExportItemFiles != null && arrlExportItemFiles.size() != 0)
		dataHolderToProcess.addListOfFilesToProcess(arrlExportItemFiles);
	if(lTotalArrlExportItemFileSize != 0)
		dataHolderToProcess.setTotalFileSize(lTotalArrlExportItemFileSize);
	if (srtXML != null && srtXML != "")
		dataHolderToProcess.setXMLString(srtXML);
}


/*****************************************************
 * This method will return the list of files to be copied 
 * for the tasks given as input.
 * @param arrlTasks
 * @param dstDirFromServ
 * @return
 */

private final ArrayList getTaskFilesToCopy(ArrayList arrlTasks, String dstDirFromServ) { 
	int taskSize = 0;
	String taskDir = "";
	String tmpDir = "";
	String dstDir = "";  
	String taskID = "";
	String taskTypeID = "";   			
	ArrayList arrlTaskFiles =  null;
	RdmTaskInfo task = null;	


	// Source folders are <templateRoot>/<templateId>/<toid>. Each file found under one adds two
	// entries, source then destination, with that prefix replaced. Example: template 3, toid 42,
	// file <templateRoot>/3/42/a.cfg goes to <dst>/repository/template/3/42/a.cfg. Tasks whose
	// folder is missing or empty add nothing.
	String strTaskTypeDir = RdmSystemValues.getTemplateRoot();
	ArrayList arrlFilesToCopy = new ArrayList();
	taskSize = arrlTasks.size();

	for(int k = 0; k < taskSize; k++){
		task = (RdmTaskInfo) arrlTasks.get(k);  
		taskID = (new Long(task.getToid())).toString();
		taskTypeID = (new Integer(task.getTemplateId())).toString();
		tmpDir = strTaskTypeDir + File.separator + taskTypeID + File.separator + taskID;
		dstDir = dstDirFromServ + File.separator + "repository" +
		File.separator + "template" + File.separator + taskTypeID + File.separator + taskID;

		File tf = new File(tmpDir);		
		if (tf.exists()){
			arrlTaskFiles = IMFileSystem.listAllFilesRecursive(tmpDir, true);   


			if (arrlTaskFiles == null || arrlTaskFiles.size() == 0){
				continue;
			}

			for(int z = 0; z < arrlTaskFiles.size(); z++){
				taskDir = ((String) arrlTaskFiles.get(z));
				File f = new File(taskDir);
				// Directory entries from the recursive listing are skipped; only files become
				// pairs.
				if (f.isDirectory()){
					continue;
				}
				else
				{
					arrlFilesToCopy.add(taskDir);
					arrlFilesToCopy.add(RdmUtil.sqlSubstituteSubstring(taskDir, tmpDir, dstDir));	
				}
			}
		}
	}

	return arrlFilesToCopy;
}



	
	/*****************************************************
	 * This method will return the list of files to be copied 
	 * for the images given as input.
	 * @param arrlImageData
	 * @param dstDirFromServ
	 * @return
	 */

	private final ArrayList getImageFilesToCopy(ArrayList arrlImageData, String dstDirFromServ) { 
		int imageSize = 0;
		String internalImageName = "";
		int iTemplateID = 0;

		String defWniDirFromServ = "";
		String dstWniDirFromServ = "";
		ArrayList arrlWniHives = null;
		String tmpDir = "";     
		String destDir = "";
		File img = null;    
		RdmImageInfo imgInfo = null;

		ArrayList arrlFilesToCopy = new ArrayList();
		// Null or empty input gives an empty list. Otherwise entries come in pairs, source then
		// destination.
		if (arrlImageData == null || arrlImageData.size() == 0)
			return arrlFilesToCopy;

		// The hive folder is listed once, and each image is then matched against that listing.
		defWniDirFromServ = RdmSystemValues.getRepository() + File.separator + "wnihives";
		dstWniDirFromServ = dstDirFromServ + File.separator + 
		"repository" + File.separator + "wnihives";
		arrlWniHives = IMFileSystem.listDirFile(defWniDirFromServ);

		String strImageRootDir = RdmSystemValues.getImageRoot();
		String strImageDestDir = dstDirFromServ + File.separator + "repository" +
		File.separator + "image";

		imageSize = arrlImageData.size();

		for(int k = 0; k < imageSize; k++){
			imgInfo = (RdmImageInfo) arrlImageData.get(k);  
			iTemplateID = imgInfo.getTemplateId();
			internalImageName = imgInfo.getInternalName();
			// Each image lives at <imageRoot>/<internalName>, either as a single file or as a
			// folder. Images whose path does not exist add nothing, not even hive files.
			tmpDir = strImageRootDir + File.separator + internalImageName;
			tmpDir = RdmUtilForLinux.correctFileSeparatorFromPath(tmpDir);

			img = new File(tmpDir);     
			if (img.exists()){  
				if(!img.isDirectory()){
					arrlFilesToCopy.add(tmpDir);
					arrlFilesToCopy.add(strImageDestDir + File.separator + internalImageName);
					// A single-file image also brings the supporting files and volume files its
					// template helper reports, each copied flat into repository/image.
					TemplateUtilImplementor tutilImplementor = ImportExportUtil.getTemplateUtilImplementor(arrlTemplateUtilObjs, iTemplateID);
					ArrayList arrlSupportingFiles = tutilImplementor.getSupportingFiles(internalImageName);
					//supporting files of the image
					if (arrlSupportingFiles != null && arrlSupportingFiles.size() != 0) 
					{
						int iSupportingFileSize = arrlSupportingFiles.size();
						for(int iInd=0;iInd<iSupportingFileSize;iInd++)
						{
							String sSupportImageName=(String)arrlSupportingFiles.get(iInd);
							arrlFilesToCopy.add(strImageRootDir + File.separator + sSupportImageName);
							arrlFilesToCopy.add(strImageDestDir + File.separator + sSupportImageName);
						}
					}
					//multi volume images
					if(tutilImplementor.supportMultiVolumeImage(imgInfo)){
						// add volume files
						if(RdmUtil.imageIsMultiVol(imgInfo.getInternalName()))
						{
							String multivolLocalImgName = imgInfo.getInternalName();
							// Volume files are looked up from the internal name with its last
							// extension cut off.
							File[] volfiles = RdmUtil.multiVolImagesFromPrimary(multivolLocalImgName.substring(0,multivolLocalImgName.lastIndexOf('.')));
							for(int iVolIndex=0; iVolIndex<volfiles.length;iVolIndex++) {
								File f = volfiles[iVolIndex];
								arrlFilesToCopy.add(strImageRootDir + File.separator +f.getName());
								arrlFilesToCopy.add(strImageDestDir + File.separator + f.getName());
							}
						}
					}
				}
				else	{
					// A folder image is copied recursively, with the image root prefix swapped for
					// repository/image in each destination.
					ArrayList arrlImageFiles = IMFileSystem.listAllFilesRecursive(tmpDir, true);   	
					if (arrlImageFiles != null && arrlImageFiles.size() != 0){
						for(int y = 0; y < arrlImageFiles.size(); y++){
							tmpDir = ((String) arrlImageFiles.get(y));

							img = new File(tmpDir);     
							if (img.isDirectory()){
								continue;
							}
							else
							{
								arrlFilesToCopy.add(tmpDir);
								destDir = RdmUtil.sqlSubstituteSubstring(tmpDir, strImageRootDir, strImageDestDir);
								arrlFilesToCopy.add(destDir);
							}
						}
					}
				}


				if (arrlWniHives != null && arrlWniHives.size() != 0){
					for(int z = 0; z < arrlWniHives.size(); z++){
						tmpDir = ((String) arrlWniHives.get(z));
						// Any hive whose path contains the internal name is copied, and every
						// match goes to the same destination
						// <dst>/repository/wnihives/<internalName>.
						if(tmpDir.indexOf(internalImageName) != -1){
							arrlFilesToCopy.add(tmpDir);
							arrlFilesToCopy.add(dstWniDirFromServ + File.separator + internalImageName);
						}
					}
				} 
			}
		}    
		return arrlFilesToCopy;
	}
	
	
	/**
	 * Inserts each missing dependent just before the image that needs it and skips dependents
	 * already listed by image id. Example: [A] with dependents D1, D2: D1 goes in at 0 and i
	 * becomes 1, D2 goes in at 1 and i becomes 2, giving [D1, D2, A]. The loop then ends, so
	 * inserted dependents are not checked for their own dependents. Returns the message for the
	 * last image whose helper reports dependents but returns none, or an empty string.
	 */
	private final String addDependentImages(ArrayList arrlImageInfos, ArrayList arrlTemplateUtilObjs){
		String sMessage = "";
		//loop through the images and depending on the images add the required dependent images 
		for(int i =0; i<arrlImageInfos.size(); i++){
			RdmImageInfo rdmImgInfo = (RdmImageInfo)arrlImageInfos.get(i);
			int iImgTemlateId = rdmImgInfo.getTemplateId();
			TemplateUtilImplementor tuimplementor = ImportExportUtil.getTemplateUtilImplementor(arrlTemplateUtilObjs, iImgTemlateId);
			if(tuimplementor.hasDependentImages()){
				ArrayList arrlDependentImages = tuimplementor.getDependentImages(rdmImgInfo.getImageId());
				if (arrlDependentImages == null || arrlDependentImages.size() == 0){
					sMessage = nlsBundle.getMessage("RDMIE023E");
					sMessage = RdmUtil.sqlSubstituteSubstring(sMessage, "%1", rdmImgInfo.getExternalName());
				}
				else{		
					int iSizeOfArrlDependentImages = arrlDependentImages.size();
					for(int j = 0; j < iSizeOfArrlDependentImages; j++){
						RdmImageInfo rdmDependentImgInfo = (RdmImageInfo)arrlDependentImages.get(j);
						boolean isDuplicateImage = false;
						// Re-read for each dependent because earlier insertions grow the list; the
						// scan covers dependents inserted earlier in this pass.
						int iArrlImgInfoSize = arrlImageInfos.size();
						for(int k = 0; k < iArrlImgInfoSize; k++){	
							RdmImageInfo rdmImage = (RdmImageInfo) arrlImageInfos.get(k);
							if(rdmImage.getImageId() == rdmDependentImgInfo.getImageId()){
								isDuplicateImage = true;
								break;
							}
						}
						if (!isDuplicateImage) {
							arrlImageInfos.add(i, rdmDependentImgInfo);
							// Advances the outer index past each inserted dependent entry so the image
							// that triggered it is not processed again. When the dependent was already
							// in the list, nothing is inserted and the index stays where it is.
							i++;
						}
					}	
				}
			}	
		}
	
	return sMessage;
}

	/*****************************************************
	 * This method will return a string which an be used 
	 * as an XML file for the images provided
	 * @param arrlImages
	 * @param arrlTemplateUtilObjs
	 * @return
	 * @throws DbAccessException
	 * @throws SQLException
	 * @throws Exception
	 */
	private final String generateXMLStringForImages(ArrayList arrlImages, ArrayList arrlTemplateUtilObjs) throws DbAccessException, SQLException, Exception {
		int iImageInfoSize;
		String srtImageXML = "";
		int itemplateId;
		ArrayList arrlTablesName;
		
		ArrayList arrlTableXmlDumpInfo = new ArrayList();
		
		if(arrlImages == null || arrlImages.size() == 0 )
			return srtImageXML; //empty string
		
		iImageInfoSize = arrlImages.size();
			for (int i =0; i < iImageInfoSize; i++){
				RdmImageInfo rimginfo = (RdmImageInfo) arrlImages.get(i);
				itemplateId = rimginfo.getTemplateId(); 
				int iIMageId = rimginfo.getImageId();
				//Get the table names from the template util implementor
				arrlTablesName = ImportExportUtil.getTemplateUtilImplementor(arrlTemplateUtilObjs, itemplateId).getImageTableNames();
				// Images whose template reports no image tables add nothing.
				if (arrlTablesName == null || arrlTablesName.size() == 0){
					continue;
				}
				int iTableNameSize = arrlTablesName.size();
				for (int tableNameCount = 0; tableNameCount< iTableNameSize; tableNameCount++ ){
					String srtTableName = (String) arrlTablesName.get(tableNameCount);
					String sWhereClause = null;
					TableXmlDumpInfo tableXmlDumpInfo = null;
					// The RdmImage table is keyed by id and every other image table by rdmImageId,
					// with the name compared ignoring case; for image 7 the clauses are WHERE id =
					// 7 and WHERE rdmImageId = 7.
					if(srtTableName.compareToIgnoreCase("RdmImage") == 0)
						sWhereClause ="WHERE id = " + iIMageId ;
					else
						sWhereClause = "WHERE rdmImageId = " + iIMageId;
					tableXmlDumpInfo = new TableXmlDumpInfo(srtTableName, sWhereClause);                 
					arrlTableXmlDumpInfo.add(tableXmlDumpInfo);
				}
		}
		// All images' table requests go into one dump call, and the RDMTableDump tag in the result
		// is renamed ImageInfo.
		TableXmlDumpInfo [] ArrayOfTableXmlDumpInfo = new TableXmlDumpInfo[arrlTableXmlDumpInfo.size()];
		arrlTableXmlDumpInfo.toArray(ArrayOfTableXmlDumpInfo );
		

		ImportExportDataManager importExportDataMgr = new ImportExportDataManager();
		String srtReturnXML = importExportDataMgr.getXMLString(ArrayOfTableXmlDumpInfo);
		srtReturnXML = RdmUtil.sqlSubstituteSubstring(srtReturnXML, "RDMTableDump", "ImageInfo");
		return srtReturnXML;
}






	/*****************************************************
	 * Returns an Hashmap which has templateId and the list of used parameters in a task defined by
	 * the user. Template entries are removed from the given list.
	 * @param arrlTasks
	 * @param arrlTemplateUtilObjs
	 * @return
	 */

	private final HashMap getTasksUserDefinedParms(ArrayList arrlTasks, ArrayList arrlTemplateUtilObjs){
		// Maps each non-template task's template id, as an Integer, to a list of ParamInfo holding
		// that template id and a parameter id, without duplicates. A key is added even when the
		// task has no such parameters, leaving an empty list that the XML generators skip.
		HashMap hmTasksUsedParms = new HashMap();
		Iterator itr = arrlTasks.iterator();
		while(itr.hasNext()){
			RdmTaskInfo rdmTask = (RdmTaskInfo) itr.next();
			if(rdmTask.isTemplate()){
				// Removing through the iterator changes the caller's list, which in
				// processExportItems is arrlExportItems.
				itr.remove();
			}else
			{
				long lToid = rdmTask.getToid();	
				int iTemplateId = rdmTask.getTemplateId();
				ArrayList arrlParaIds = null;
				Integer iTemplateIdObj = new Integer(iTemplateId);
				if (hmTasksUsedParms.containsKey(iTemplateIdObj)){
					arrlParaIds = (ArrayList) hmTasksUsedParms.get(iTemplateIdObj);	  	
				} else{
					arrlParaIds = new ArrayList();
					hmTasksUsedParms.put(iTemplateIdObj, arrlParaIds); 	
				}
				// Parameter ids come back as Long objects from the helper for this task's
				// template.
				ArrayList arrlIds = ImportExportUtil.getTemplateUtilImplementor(arrlTemplateUtilObjs, iTemplateId).getUserDefinedParamtersForTask(lToid);		
				if (arrlIds.size() == 0 || arrlIds == null){		
					continue;
				}		
				for(int i = 0; i < arrlIds.size(); i++){
					ParamInfo paramInfo = new ParamInfo();
					paramInfo.setTemplateId(iTemplateId);
					paramInfo.setParmId(((Long)arrlIds.get(i)).longValue());
					ImportExportUtil.addToListIfDoesNotExist(arrlParaIds, paramInfo);
				}
			}
		}
		return hmTasksUsedParms;
	}




	/*****************************************************
	 * Returns the list of structured table parameters used by the tasks.
	 * Template entries are removed from the given list.
	 * @param arrlTasks
	 * @param arrlTemplateUtilObjs
	 * @return
	 */
	private final ArrayList getTasksStructuredTableParms(ArrayList arrlTasks, ArrayList arrlTemplateUtilObjs){
		
		// One flat list of ParamInfo for structured table parameters across all non-template
		// tasks, kept without duplicates by addToListIfDoesNotExist.
		ArrayList arrlStructuredTableParms = new ArrayList();
		Iterator itr = arrlTasks.iterator();
		while(itr.hasNext()){
			RdmTaskInfo rdmTask = (RdmTaskInfo) itr.next();
			if(rdmTask.isTemplate()){
				// Same in-place removal of template entries as in getTasksUserDefinedParms.
				itr.remove();
			}else
			{
				long lToid = rdmTask.getToid();	
				int iTemplateId = rdmTask.getTemplateId();		
				ArrayList arrlStructuredTableParmIds = ImportExportUtil.getTemplateUtilImplementor(arrlTemplateUtilObjs, iTemplateId).getStructuredTableParamtersForTask(lToid);
				if (arrlStructuredTableParmIds.size() == 0 || arrlStructuredTableParmIds == null){		
					continue;
				}
				for(int i = 0; i < arrlStructuredTableParmIds.size(); i++){
					ParamInfo paramInfo = new ParamInfo();
					paramInfo.setTemplateId(iTemplateId);
					paramInfo.setParmId(((Long)arrlStructuredTableParmIds.get(i)).longValue());
					ImportExportUtil.addToListIfDoesNotExist(arrlStructuredTableParms, paramInfo);
				}
			}
		}
		return arrlStructuredTableParms;
	}


	/*****************************************************
	 * This method will return a string which an be used 
	 * as an XML file for the tasks info provided
	 * @param arrlTasks
	 * @return
	 */
	private final String generateXMLStringForTaskNames(ArrayList arrlTasks) { 
		String srtXML = "<TaskNameInfo>";
		int iTaskSize = arrlTasks.size() ;
		for (int i = 0; i <iTaskSize; i++){
			RdmTaskInfo rtaskinfo = (RdmTaskInfo)arrlTasks.get(i);
			
			// Placeholders %1 to %4 take the toid, the task or template name, the template id and
			// yes or no. Example: toid 42, template 3, task Deploy gives
			// <Record><TaskId>42</TaskId><TaskName>Deploy</TaskName><TemplateId>3</TemplateId><IsTemplate>no</IsTemplate></Record>.
			String srtXMLTemplateLevel ="<Record><TaskId>%1</TaskId><TaskName>%2"
					+ "</TaskName><TemplateId>%3</TemplateId><IsTemplate>%4</IsTemplate></Record>";	
			String srtRecord = "";
			int iTemplateId = rtaskinfo.getTemplateId();
			long lToid = rtaskinfo.getToid();
			
			String srtTaskNameOrTemplateName = "";
			String sIsTemplate = "";
			// When called from processExportItems the template entries are already removed, so
			// every record there carries no.
			if (rtaskinfo.isTemplate())
			{
				sIsTemplate = "yes";
				srtTaskNameOrTemplateName = rtaskinfo.getTemplateName();
			}
			else
			{
				sIsTemplate = "no";
				srtTaskNameOrTemplateName = rtaskinfo.getTaskName();					
			}
			// Only the name is escaped for XML reserved characters; the other values are numbers
			// or fixed words.
			srtTaskNameOrTemplateName = RdmUtil.replaceAllXMLReservedChars(srtTaskNameOrTemplateName);
			

			srtRecord = RdmUtil.sqlSubstituteSubstring(srtXMLTemplateLevel, "%1", String.valueOf(lToid));
			srtRecord = RdmUtil.sqlSubstituteSubstring(srtRecord, "%3", String.valueOf(iTemplateId));
			srtRecord = RdmUtil.sqlSubstituteSubstring(srtRecord, "%2", srtTaskNameOrTemplateName);
			srtRecord = RdmUtil.sqlSubstituteSubstring(srtRecord, "%4", sIsTemplate);
			srtXML += srtRecord;
		}
		srtXML += "</TaskNameInfo>";		  
		return srtXML; 
	}

	/**
	 * Takes array list of RdmTaskInfo as input and returns the list of 
	 * images used by these tasks, without duplicates.
	 * @param arrlTaskInfos
	 * @return
	 */
	private final ArrayList getAllImagesForTaskExport(ArrayList arrlTaskInfos ){
		// loop through the list of tasks and add the images they use 
		ArrayList arrlImageTOIDs = new ArrayList();
		// Collects whatever identifiers dataManager.getImagesUsedByTask returns for each task's
		// toid, keeping the first occurrence of each.
		int iArrlTaskInfosSize = arrlTaskInfos.size();
		for(int i = 0; i < iArrlTaskInfosSize; i++)
		{		
			long lToid = ((RdmTaskInfo) arrlTaskInfos.get(i)).getToid();
			ArrayList arrlImages = dataManager.getImagesUsedByTask(lToid);
			if (arrlImages == null || arrlImages.size() == 0){
				continue;
			}
			else{
				int iArrlImagesSize = arrlImages.size();
				for(int z = 0; z < iArrlImagesSize; z++)
				ImportExportUtil.addToListIfDoesNotExist(arrlImageTOIDs,arrlImages.get(z));
			}
		}		
		return arrlImageTOIDs;
	}

	private final ArrayList getAllImagesFromCommandList(ArrayList arrlTaskInfos, ArrayList tutilObjs ){
		// loop through the list of tasks and add the corresponding images used 
		ArrayList arrlImageIds = new ArrayList();
		// Command lists name images by internal name. Each name is turned into an id through
		// dataManager and wrapped as a Long, the type processExportItems casts to when merging it
		// with the other image list.
		int iArrlTaskInfosSize = arrlTaskInfos.size();
		for (int j= 0; j< iArrlTaskInfosSize; j++){
			RdmTaskInfo rdmTask = (RdmTaskInfo) arrlTaskInfos.get(j);
			long lToid = rdmTask.getToid();
			int iTemplateId = rdmTask.getTemplateId();
			ArrayList arrlTaskImages = ImportExportUtil.getImagesFromCommandList(lToid, iTemplateId ); 
			if (arrlTaskImages == null || arrlTaskImages.size() == 0){
				continue; 
			}else {
				int iArrlTaskImagesSize = arrlTaskImages.size();
				for(int k = 0; k < iArrlTaskImagesSize; k++){		
					String sImageName = (String)arrlTaskImages.get(k);		
					long imgId = dataManager.getImageIdFromInternalName(sImageName);  	
					ImportExportUtil.addToListIfDoesNotExist(arrlImageIds, new Long(imgId));
				}	
			}
		}
		return arrlImageIds;
	}
	
	
	
	

	/**
	 * Takes array list of RdmTaskInfo as input and for each task if constructs the 
	 * data of all the task relation tables and 
	 * Returns the xml string which contains table dump for task tables for all the 
	 * tasks given as input.
	 * @param arrlTaskInfos
	 * @return String
	 * @throws DbAccessException
	 * @throws SQLException
	 * @throws Exception
	 */
	private final String generateXMLStringForTaskTables(ArrayList arrlTaskInfos, ArrayList arrlTemplateUtilObjs) throws DbAccessException, SQLException, Exception {
		ArrayList arrlTableXmlDumpInfo = new ArrayList();
		// Groups toids by template id, so each template's task tables are dumped with one IN
		// clause.
		HashMap templateIdToidMap = new HashMap(); 
		// generate the template id and toid map
		
		for(int i = 0; i < arrlTaskInfos.size(); i++){
			RdmTaskInfo rdmTaskInfo = (RdmTaskInfo) arrlTaskInfos.get(i);	
			int iTemplateId = rdmTaskInfo.getTemplateId();	
			long lToid = rdmTaskInfo.getToid();
			//Since taking an Integer as HashMap Key
			Integer iTemplateIdObj = new Integer(iTemplateId);
			if (templateIdToidMap.containsKey(iTemplateIdObj)){
				ArrayList arrlTempToid = (ArrayList) templateIdToidMap.get(iTemplateIdObj);
				arrlTempToid.add(new Long(lToid));	
			}else {
				ArrayList arrlTempToid = new ArrayList();
				arrlTempToid.add(new Long(lToid));
				templateIdToidMap.put(new Integer(iTemplateId), arrlTempToid);
			}			
		}
		String srtWhereClause = null;
		ArrayList arrlTablesName = null;
		TableXmlDumpInfo tableXmlDumpInfo = null;
		
		Set setOfTemplateIdSet = templateIdToidMap.keySet();	
		Iterator itr = setOfTemplateIdSet.iterator();
		// HashMap key order is unspecified, so the order of template sections in the XML is not
		// fixed.
		while (itr.hasNext()){
			Integer tIdObj = (Integer)itr.next();
			TemplateUtilImplementor templateUtilImplementor = ImportExportUtil.getTemplateUtilImplementor(arrlTemplateUtilObjs, tIdObj);
			arrlTablesName = templateUtilImplementor.getTaskTableNames();		
			ArrayList toidSet = (ArrayList) templateIdToidMap.get(tIdObj);					
				// Example: toids 5 and 9 under one template give WHERE toid in (5,9). Each key
				// holds at least one toid, so cutting the last character removes a comma.
				srtWhereClause = "";
				srtWhereClause += "WHERE toid in (";
				
	
				
				Iterator tempItr = toidSet.iterator();
				while (tempItr.hasNext()){
					Long toidValue = (Long) tempItr.next();
					String sToidValue = toidValue.toString();
					srtWhereClause += sToidValue + "," ;
				}
				//removing trailing comma
				srtWhereClause = srtWhereClause.substring(0, srtWhereClause.length()-1 );			
				srtWhereClause += ")";
				int iArrlTablesNameSize = arrlTablesName.size();
				for(int tNameCount = 0; tNameCount < iArrlTablesNameSize; tNameCount++){
					// StcClientTaskData rows are further limited to Moid = 0; all other task
					// tables use the plain clause.
					if (((String)arrlTablesName.get(tNameCount)).compareToIgnoreCase("StcClientTaskData") != 0)
							tableXmlDumpInfo = new TableXmlDumpInfo((String)arrlTablesName.get(tNameCount), srtWhereClause);
					else
							tableXmlDumpInfo = new TableXmlDumpInfo((String)arrlTablesName.get(tNameCount), srtWhereClause + " AND Moid = 0");

					arrlTableXmlDumpInfo.add(tableXmlDumpInfo);
				}		
		}


		// One dump covers every template, and its RDMTableDump tag is renamed TaskInfo.
		TableXmlDumpInfo []arrlTableXmlDumpInfoArry = new TableXmlDumpInfo[arrlTableXmlDumpInfo.size()];
		arrlTableXmlDumpInfo.toArray(arrlTableXmlDumpInfoArry);
		
		String srtTableTasksXML = dataManager.getXMLString(arrlTableXmlDumpInfoArry);

		srtTableTasksXML = RdmUtil.sqlSubstituteSubstring(srtTableTasksXML, "RDMTableDump", "TaskInfo");
		return srtTableTasksXML;
	}




/**
 * This method will return an xml file string for all the data in StcColumn table
 * for the tasks given in the input hashmap 
 * @param hmTasksUsedParms
 * @return
 * @throws DbAccessException
 * @throws SQLException
 * @throws Exception
 */
private final String generateXMLStringForStcColumn(HashMap hmTasksUsedParms) throws DbAccessException, SQLException, Exception {
	
	String srtStcColumnsXML = "";
	// Empty when no non-template task was found. Otherwise each template with parameters gets one
	// StcColumn dump with a clause such as WHERE templateId = 3 AND ParmId in (11,12), renamed to
	// TaskInfo and appended; templates with an empty list add nothing.
	if(hmTasksUsedParms.size() == 0)
		return srtStcColumnsXML;
	String srtWhereClause;
	TableXmlDumpInfo [] arrayOfTableXmlDumpInfo;
	
	Iterator itr = hmTasksUsedParms.keySet().iterator();
	while(itr.hasNext()){
		srtWhereClause = "WHERE ";
		Integer IntTI = (Integer) itr.next();
		srtWhereClause += "templateId = ";
		srtWhereClause +=  IntTI.toString() + " AND ";
		srtWhereClause += "ParmId in (";
		ArrayList arrlIntIds = (ArrayList) hmTasksUsedParms.get(IntTI);
		if (arrlIntIds.size() > 0){
			
			for(int pId= 0; pId<arrlIntIds.size(); pId++){
				ParamInfo paramInfo = (ParamInfo) arrlIntIds.get(pId); 	
				srtWhereClause += paramInfo.getParmId() + ","; 
			}
			//removing trailing comma
			srtWhereClause = srtWhereClause.substring(0, srtWhereClause.length()-1 );
			srtWhereClause += ")";
	
			ArrayList arrlTableXmlDumpInfo = new ArrayList();
			TableXmlDumpInfo tableXmlDumpInfo = new TableXmlDumpInfo("StcColumn", srtWhereClause);
			arrlTableXmlDumpInfo.add(tableXmlDumpInfo);	
			//get the table based info in a string and add it to the main xml
			arrayOfTableXmlDumpInfo = new TableXmlDumpInfo[arrlTableXmlDumpInfo.size()];
			arrlTableXmlDumpInfo.toArray(arrayOfTableXmlDumpInfo);
			String srtXML = dataManager.getXMLString(arrayOfTableXmlDumpInfo);
			//the dump is returned under the tag RDMTableDump so replace it 
			srtXML =  RdmUtil.sqlSubstituteSubstring(srtXML, "RDMTableDump", "TaskInfo");
			srtStcColumnsXML += srtXML;				
		}
	}
	return srtStcColumnsXML;
}






/**
 * This method will return an xml file string for all the data in TemplateParameter table
 * for the tasks given in the input hashmap 
 * @param hmTasksUsedParms
 * @return
 * @throws DbAccessException
 * @throws SQLException
 * @throws Exception
 */
private final String generateXMLStringForUserDefinedParameters(HashMap hmTasksUsedParms) throws DbAccessException, SQLException, Exception {
	// Same per-template clause as generateXMLStringForStcColumn, but the rows come from
	// TemplateParameter and the tag becomes TemplateInfo.
	String srtTemplateParameterXML = "";
	if(hmTasksUsedParms.size() == 0)
		return srtTemplateParameterXML;
	
	TableXmlDumpInfo [] arrayOfTableXmlDumpInfo;

	Iterator itr = hmTasksUsedParms.keySet().iterator();
	while(itr.hasNext()){
		String srtWhereClause = "WHERE ";
		Integer IntTI = (Integer) itr.next();
		srtWhereClause += "templateId = ";
		srtWhereClause +=  IntTI.toString() + " AND ";
		ArrayList arrlIntIds = (ArrayList) hmTasksUsedParms.get(IntTI);
		srtWhereClause += "ParmId in (";

		if (arrlIntIds.size() > 0){		
			for(int pId=0; pId<arrlIntIds.size(); pId++){
				ParamInfo paramInfo = (ParamInfo) arrlIntIds.get(pId);		
				srtWhereClause += paramInfo.getParmId() + ",";
			}
			//removing trailing comma
			srtWhereClause = srtWhereClause.substring(0, srtWhereClause.length()-1 );
			srtWhereClause += ")";
		
			ArrayList arrlTableXmlDumpInfo = new ArrayList();
			TableXmlDumpInfo tableXmlDumpInfo = new TableXmlDumpInfo("TemplateParameter", srtWhereClause);	
			arrlTableXmlDumpInfo.add(tableXmlDumpInfo);	
			
			

			//get the table based info in a string and add it to the main xml
			arrayOfTableXmlDumpInfo = new TableXmlDumpInfo[arrlTableXmlDumpInfo.size()];
			arrlTableXmlDumpInfo.toArray(arrayOfTableXmlDumpInfo);
			String srtXML = dataManager.getXMLString(arrayOfTableXmlDumpInfo);
			//the dump is returned under the tag RDMTableDump so replace it 
			srtXML =  RdmUtil.sqlSubstituteSubstring(srtXML, "RDMTableDump", "TemplateInfo");
			srtTemplateParameterXML += srtXML;
		}
	}
	return srtTemplateParameterXML;
}

	/**
	 * This method will return an xml file string for all the data in TemplateParameter table
	 * for the structured table parameters given as a list of ParamInfo 
	 * @param arrlTemplateParmStructArrlst
	 * @return
	 * @throws DbAccessException
	 * @throws SQLException 
	 * @throws Exception
	 */
	private final String generateXMLStringForStructuredTableParameters(ArrayList arrlTemplateParmStructArrlst) throws DbAccessException, SQLException, Exception {
		// selection the list of distinct templateids
		String srtParmTemplateXML = "";
		// Parameter ids are regrouped per template into a HashSet, which drops duplicates but
		// leaves their order in the clause unspecified. An empty input gives an empty map and an
		// empty result.
		HashMap hmTemplateIdAndParmIds = new HashMap();
		for(int i= 0; i< arrlTemplateParmStructArrlst.size(); i++){
			ParamInfo rdmTemplateParmStruct = (ParamInfo) arrlTemplateParmStructArrlst.get(i);
			int iTemplateId = rdmTemplateParmStruct.getTemplateId();
			Integer iTempId = new Integer(iTemplateId);
			if(hmTemplateIdAndParmIds.containsKey(iTempId)){		
				Set arrlParmIds = (Set) hmTemplateIdAndParmIds.get(iTempId);
				arrlParmIds.add(new Long(rdmTemplateParmStruct.getParmId()));
			}else {
				Set arrlParmIds = new HashSet();
				arrlParmIds.add(new Long(rdmTemplateParmStruct.getParmId()));
				hmTemplateIdAndParmIds.put(new Integer(iTemplateId), arrlParmIds);						
			}
		}
		ArrayList arrlTableXmlDumpInfo = null;
		TableXmlDumpInfo tableXmlDumpInfo = null;
		TableXmlDumpInfo[] arrayOfTableXmlDumpInfo = null;
		Iterator itr = hmTemplateIdAndParmIds.keySet().iterator();
		String srtWhereClause = "";
		while(itr.hasNext()){
			srtWhereClause = "";	
			arrlTableXmlDumpInfo = new ArrayList();
			Integer itempleteId = (Integer) itr.next();
			// Example: template 4 with ids 20 and 21 gives WHERE templateId= 4 AND parmId in
			// (20,21) once the trailing comma is cut; each set holds at least one id.
			srtWhereClause = "WHERE templateId= " + itempleteId.toString() + " AND parmId in (" ;
			Set setParmIds = (Set) hmTemplateIdAndParmIds.get(itempleteId);
			Iterator itr1 = setParmIds.iterator();
			while(itr1.hasNext()){
				Long Id = (Long) itr1.next();
				srtWhereClause += Id.toString() + ",";
			}
			//removing trailing comma
			srtWhereClause = srtWhereClause.substring(0, srtWhereClause.length()-1 );
			srtWhereClause += ")";
				
				tableXmlDumpInfo = new TableXmlDumpInfo("TemplateParameter", srtWhereClause);	
				arrlTableXmlDumpInfo.add(tableXmlDumpInfo);	
			
			
			
			//get the table based info in a string and add it to the main xml
			arrayOfTableXmlDumpInfo = new TableXmlDumpInfo[arrlTableXmlDumpInfo.size()];
			arrlTableXmlDumpInfo.toArray(arrayOfTableXmlDumpInfo);
			String srtXML = dataManager.getXMLString(arrayOfTableXmlDumpInfo);
			//the dump is returned under the tag RDMTableDump so replace it 
			srtXML =  RdmUtil.sqlSubstituteSubstring(srtXML, "RDMTableDump", "TemplateInfo");
			srtParmTemplateXML += srtXML;
			}	
			return srtParmTemplateXML;
	}

	/**
	 * Gathers, across all templates, the parameter ids whose ParamInfo is flagged as a scan prompt
	 * into one clause on promptParmId. It then dumps ScanPromptAndLang rows for them and renames
	 * the tag ScanPromptAndLang. With no flagged ids the result is an empty string.
	 */
	private final String generateXMLStringForScanPromptAndLangParameters(HashMap hmTasksUsedParms) throws DbAccessException, SQLException, Exception {
		boolean isPromptStored = false;
		String srtScanPromptAndLangDetailsXML = "";
		if(hmTasksUsedParms.size() == 0)
			return srtScanPromptAndLangDetailsXML;
		
		TableXmlDumpInfo [] arrayOfTableXmlDumpInfo; 

		String srtWhereClause = "WHERE promptParmId in (";
		Iterator itr = hmTasksUsedParms.keySet().iterator();
		while(itr.hasNext()){
			Integer IntTI = (Integer) itr.next();
			ArrayList arrlIntIds = (ArrayList) hmTasksUsedParms.get(IntTI);

			if (arrlIntIds.size() > 0){		
				for(int pId=0; pId<arrlIntIds.size(); pId++){
					ParamInfo paramInfo = (ParamInfo) arrlIntIds.get(pId);
					if (paramInfo.isScanPrompt()){
						isPromptStored = true;
						// Ids are joined with a space-comma-space separator, which is why three
						// characters are cut below: ids 11 and 12 build WHERE promptParmId in (11
						// , 12 , and end as WHERE promptParmId in (11 , 12).
						srtWhereClause += paramInfo.getParmId() + " , ";
					}
				}
			}
		}

		//removing trailing separator
		if(isPromptStored)
			srtWhereClause = srtWhereClause.substring(0, srtWhereClause.length() - 3);
		srtWhereClause += ")";
		ArrayList arrlTableXmlDumpInfo = new ArrayList();
		TableXmlDumpInfo tableXmlDumpInfo = new TableXmlDumpInfo("TemplateParameter", srtWhereClause);

		if(isPromptStored)
		{
			tableXmlDumpInfo = new TableXmlDumpInfo("ScanPromptAndLang", srtWhereClause);	
			//set an array of tablexmldumpinfo object
			arrlTableXmlDumpInfo = new ArrayList();
			arrlTableXmlDumpInfo.add(tableXmlDumpInfo);
			arrayOfTableXmlDumpInfo = new TableXmlDumpInfo[arrlTableXmlDumpInfo.size()];
			arrlTableXmlDumpInfo.toArray(arrayOfTableXmlDumpInfo);
			//get the table based info in a string and add it to the main xml
			String srtXML = dataManager.getXMLString(arrayOfTableXmlDumpInfo );
			srtScanPromptAndLangDetailsXML = RdmUtil.sqlSubstituteSubstring(srtXML, "RDMTableDump", "ScanPromptAndLang");
		}
		else
			srtScanPromptAndLangDetailsXML = "";

		return srtScanPromptAndLangDetailsXML;
	}




	/**
	 * Close the service node used for feedback. 
	 */
	private final void closeServiceNode() {
		try {
			// A failure to close is printed, not rethrown.
			snTaskExportHandler.Close();
			RdmDebug.debug("Closed service node " + snTaskExportHandler);
		} catch (ServiceNodeException svne) {
			svne.printStackTrace();
		}
	}

	/**
	 * Sends the appropriate message to client via SNode.
	 * @param percentDone 
	 * @param commandCode
	 * @param message 
	 */
	private final void sendProgressMessage(int percentDone, int commandCode, String message) {
		// Sends to the console's feedback node, so it needs importExportDataHolderFromConsole and
		// the service node created in run, and the message must not be null. The error text is
		// attached only when non-empty, so an empty message reports progress alone. If the holder
		// cannot be serialized, the command is still sent without it.
		Command comm = new Command(commandCode);
		
		comm.SetDestinationAddress(importExportDataHolderFromConsole.getServiceNodeForFeedback());
		
		ImportExportDataHolder progressDataHolder = new ImportExportDataHolder();
		progressDataHolder.setIPercentDone(percentDone);
		
		if (!message.equals(""))
			progressDataHolder.setErrorMsg(message);
		
		try {
			comm.AddObjectAsInputParm(progressDataHolder);
		} catch (NotSerializableException nse) {
			RdmDebug.error("TaskExportHandler sendProgressMessage ", nse);
		}
		
		sendTheMessage(comm);
	}

	/**
	 * Sends the given holder itself rather than a new progress holder; used for the remote-console
	 * hand-off (8266) and the failed-cancel warning (8273).
	 */
	private final void sendMessageASync(int someConstant,ImportExportDataHolder data)
	{
		Command comm = new Command(someConstant);

		comm.SetDestinationAddress(importExportDataHolderFromConsole.getServiceNodeForFeedback());


		try {
			comm.AddObjectAsInputParm(data);
		} catch (NotSerializableException nse) {
			RdmDebug.error("TaskExportHandler sendProgressMessage ", nse);
		}

		sendTheMessage(comm);
	}
	/**
	 * Sends the command asynchronously through the service node.
	 * @param comm
	 */
	private final void sendTheMessage(Command comm) {
		try {
			// Send failures are logged and swallowed, so callers never learn whether the console
			// got the message.
			snTaskExportHandler.SendAsynchCommand(comm);
		} catch (ServiceNodeClosedException snce) {
			RdmDebug.error("TaskExportHandlerController sendTheMessage ", snce);
		} catch (InterruptedException ie) {
			RdmDebug.error("TaskExportHandlerController sendTheMessage ", ie);
		} catch (ServiceNodeException snux) {
			RdmDebug.error("TaskExportHandler sendTheMessage ", snux);
		}
	}

	/**
	 * Sends the appropriate message to client via SNode and waits for it to be delivered.
	 * @param percentDone 
	 * @param commandCode
	 * @param message 
	 */
	private final void sendProgressMessageSync(int percentDone, int commandCode, String message) {

		// Built exactly as in sendProgressMessage; only the send call differs.
		Command comm = new Command(commandCode);
		comm.SetDestinationAddress(importExportDataHolderFromConsole.getServiceNodeForFeedback());

		ImportExportDataHolder progressDataHolder = new ImportExportDataHolder();
		progressDataHolder.setIPercentDone(percentDone);

		if (!message.equals(""))
			progressDataHolder.setErrorMsg(message);

		try {
			comm.AddObjectAsInputParm(progressDataHolder);
		} catch (NotSerializableException nse) {
			RdmDebug.error("TaskExportHandler sendProgressMessage ", nse);
		}

		sendTheMessageSync(comm);
	}
	/**
	 * Sends the command synchronously through the service node.
	 * @param com
	 */
	private final void sendTheMessageSync(Command com) {
		try {
			// Failures are logged and swallowed, as in sendTheMessage.
			snTaskExportHandler.SendCommand(com);  
		} catch (ServiceNodeClosedException snce) {
			RdmDebug.error("TaskExportHandlerController sendTheMessage ", snce);
		} catch (InterruptedException ie) {
			RdmDebug.error("TaskExportHandlerController sendTheMessage ", ie);
		} catch (ServiceNodeException snux) {
			RdmDebug.error("TaskExportHandler sendTheMessage ", snux);
		}
	}
	/**
	 * Returns null if the node cannot be constructed, and returns the node even when Create
	 * throws. All three exceptions are dropped without logging.
	 */
	private final TaskExportHandlerServiceNode createServiceNode(String serviceNodeName)
	{
		TaskExportHandlerServiceNode taskHandlerServiceNode = null;
		try {
			taskHandlerServiceNode = new TaskExportHandlerServiceNode(this, serviceNodeName);
			taskHandlerServiceNode.Create(); 		
		} catch (BadServiceNodeImplException bsni) {			

		} catch (ServiceNodeClosedException sni) {

		} catch (ServiceNodeException svex) {

		} 
		return taskHandlerServiceNode;
	}

	/**
	 * Handle interrupt from the client - cancel the export
	 */
	public void cancelDataExport() {
		//only point we can interrupt -- on file copy
		if (observer != null) {
			// Does nothing before run creates the observer, or on the command-line path. While the
			// copy is running the observer's stop flag is set; once it is done, the console is
			// told through command 8273 that the cancel failed.
			if (!observer.isDone()){
				observer.setStop(true);
			}else {
				ImportExportDataHolder DataFromServer = new ImportExportDataHolder();
				String sErrorMessage = nlsBundle.getMessage("WarningMsgFailedToCancel");
				DataFromServer.setErrorMsg(sErrorMessage);				
				sendMessageASync(8273, DataFromServer);		
			}
		}
	}

	/**
	 * Runs on command 16740 after doBaseValidation rejected an existing target. It deletes the
	 * whole tree at DestinationDirFromServer and repeats doExport with the state run left behind,
	 * including the observer. The disk-space check from run is not repeated here.
	 */
	private final void handleDirOverwrite() {
		RdmDebug.debug("In TaskExportHandler.handleDirOverwrite()");

		//Destination path from the server
		String sTargetXMLFileName = dataHolderToProcess.getDestinationDirFromServer();
		// Delete the existing target path before exporting again
		RdmUtil.deleteTree(sTargetXMLFileName);
		ImportExportUtil.doExport(iExportType, dataHolderToProcess, observer,  null);
	}

	// Data initialization
	private final void initializeFields(){

		// Gives every field a known start. The holder and the two lists are fresh objects because
		// prepareToExport adds to arrlExportItems and writes to the holder without creating them;
		// the rest are set again in prepareToExport or run.
		importExportDataHolderFromConsole = null;
		importExportDataHolderFromCommandLine = null;
		dataHolderToProcess = new ImportExportDataHolder();
		validator = null;
		dataManager  = null;
		sErrorMessage = "";
		iExportType = 0;
		arrlExportItems = new ArrayList();
		rdmDataManager = null;
		arrlTemplateUtilObjs = new ArrayList();
		observer = null;
		sImageExternalOrTaskNameName = "";
	}

	/**
	 * Console use: call setImportExportDataHolder, then run this on a thread.
	 */
	public TaskExportHandler(){
		initializeFields();
	}
	/**
	 * Command-line use: the item name is an image external name or a task name, resolved later in
	 * prepareToExport; then call CLIExportImage or CLIExportTask.
	 */
	public TaskExportHandler(String sExportItemName, String sExportFileName, String sDirName){
		initializeFields();
		importExportDataHolderFromCommandLine = new ImportExportDataHolder();
		sImageExternalOrTaskNameName = sExportItemName;
		importExportDataHolderFromCommandLine.setDestinationDir(sDirName);
		importExportDataHolderFromCommandLine.setFileName(sExportFileName);
	}

	/**
	 * Receives commands for one export and passes them to its handler: 16730 and 16732 cancel, and
	 * 16740 asks for an overwrite. Anything else is logged and gets return code 8195.
	 * CommandReceived returns true in every case.
	 */
	static class TaskExportHandlerServiceNode extends ServiceNode {

		final TaskExportHandler taskExportHandler;
		public boolean CommandReceived(Command comm) {
			
			// Entry tracing is written only when this trace mask is enabled.
			if (TWGRas.isTraceEnabled(4294967296L)){
				TWGRas.entry(4294967296L, ("ImageProgressReceiver.CommandReceived()" + (int) comm.CommandCode()));
			}

			switch ((int)comm.CommandCode()) {

			case 16730:
			case 16732:			
				RdmDebug.debug("Received cancel message!!!!!!!");
				taskExportHandler.cancelDataExport();			
				break;
			case 16740:
				taskExportHandler.handleDirOverwrite();
				break;
			default:
				RdmDebug.debug("TaskHandlerServiceNode.CommandReceived() unknown command:" + (int) comm.CommandCode());
				comm.SetReturnCode(8195L);
			break;
			}

			return true;
		}
		/**
		 * Unnamed variant; createServiceNode uses the named constructor below.
		 */
		TaskExportHandlerServiceNode(TaskExportHandler teh) throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException
		{
			super();

			taskExportHandler = teh;
		}

		public TaskExportHandlerServiceNode(TaskExportHandler teh, String string) throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
			super(string);
			taskExportHandler = teh;
		}
	}
	
	/**
	 * Lets the copy code report progress through the handler's sendProgressMessage, so copy
	 * progress reaches the same console feedback node as the handler's own messages.
	 */
	static class ServerCopyProgressThread extends BaseCopyProgressThread {
		final TaskExportHandler taskExportHandler;

		public void sendProgressOrMessage(int percentDone, int commandCode, String message) 
		{       	
			taskExportHandler.sendProgressMessage(percentDone, commandCode, message);
		}

		public ServerCopyProgressThread(TaskExportHandler tedc) {
			super(false);
			taskExportHandler = tedc;
		}
	}
	
}
