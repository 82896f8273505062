/*
 * Carries out one server-side task command on its own thread and sends the reply when done. The
 * constructor reads only the command type from input parameter 0. run() then hands off to one of
 * four handlers: task create or update for type 4, user parameter work for type 5, task instance
 * delete for type 6, and template command work for type 7. Handlers read their own input
 * parameters into shared fields, build folder paths of the form template root / templateId /
 * taskToid, and add error keys to the command's output. Template-specific work goes to a
 * TaskUpdateManager subclass whose class name is read from the Template table and created by
 * reflection.
 */
package com.ibm.rdm.template.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbAccessBase;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.UserParamAdder;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.ibm.rdm.template.datacommon.UserParamAdderInfo;
import com.ibm.rdm.tools.replication.ReplicationManager;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * As a Runnable it is built on the calling thread but does its work in run(). The Command must
 * still be readable when run() starts, because the handlers read input parameters 1 to 3 only at
 * that point.
 */
public class TaskUpdateRunner extends DbAccessBase implements Runnable,
RDMConstants,RDMIpcConstants,TaskCommonConstants {
	
	/**
	 * The one command this runner serves: its input parameters are read, error keys are appended
	 * as outputs, and it is passed back through SendPostponedReply.
	 */
	private Command command;
	private long iReturnCode;
	/**
	 * Holds the reflection-created template handler only for the length of one call; it is set
	 * back to null after taskUpdateManagerDone().
	 */
	private TaskUpdateManager taskUpdateManager;
	
	 private long	taskToid;
	private int taskAction;
	/**
	 * Set to template root + separator + taskTemplateId, e.g. root "/t" and id 12 give "/t/12".
	 * Each task instance folder is this path + separator + taskToid, e.g. "/t/12/5000".
	 */
	private String taskTemplatePath;
	private long taskTemplateToid;
	
	/**
	 * Read only when taskAction is 34, as the toid whose folder is copied into the new instance
	 * folder.
	 */
	private long taskCopyFromToid;
	private long taskTemplateId;
	private int commandType;
	/**
	 * When null, the template's CommandList file is copied; otherwise this text is passed to
	 * CommandListController to build the list.
	 */
	private String sInstanceCommandList;
	

	
	/**
	 * Task row sent with the request. Its LastUpdate is checked against the database copy before
	 * an update.
	 */
	private TaskGeneralInfo	taskGeneralInfo;
	
	/**
	 * Only the command type is read here. If parameter 0 cannot be deserialized,
	 * getCommandInputParameter returns null and unboxing it throws NullPointerException inside the
	 * constructor. The checks for types 5 and 7 only log and return, so every type leaves this
	 * method in the same state.
	 */
	private final void initRunner() {
		RdmDebug.entry("TaskUpdateRunner.initRunner()");
		commandType = (Integer) this.getCommandInputParameter(this.command, 0);

		if (commandType == 5)
		{
			
			RdmDebug.exit("TaskUpdateRunner.initRunner()");
			return;
		}
		if (commandType == 7)
		{
			RdmDebug.exit("TaskUpdateRunner.initRunner()");
			return;
		}
		
	}
	
	/**
	 * Must run before startTaskUpdateInstance, because that method and every helper it calls read
	 * the fields filled here from the TaskIpcData in input parameter 1.
	 */
	private final void initRunnerForServerProcessing() {
		RdmDebug.entry("TaskUpdateRunner.initRunnerForServerProcessing()");
		TaskIpcData taskIpcData = (TaskIpcData) this.getCommandInputParameter(this.command, 1);
		taskToid = taskIpcData.getTaskToid();
		taskCopyFromToid = taskIpcData.getTaskCopyFromToid();
		taskAction = taskIpcData.getTaskAction();
		taskGeneralInfo = taskIpcData.getTaskGeneralInfo();
		sInstanceCommandList = taskIpcData.getInstanceCommandList();
		taskTemplateId  = taskIpcData.getTaskTemplateId();
		taskTemplateToid = taskIpcData.getTaskTemplateToid();
		taskTemplatePath =
					RdmSystemValues.getTemplateRoot() + File.separator + taskTemplateId;
		RdmDebug.debug("initRunnerForServerProcessing()-commandType is "+commandType);
		RdmDebug.debug("initRunnerForServerProcessing()-toid is "+taskToid);
		RdmDebug.debug("initRunnerForServerProcessing()-taskTemplateId is "+taskTemplateId);
		RdmDebug.debug("initRunnerForServerProcessing()-taskTemplatePath is "+taskTemplatePath);
		RdmDebug.debug("initRunnerForServerProcessing()-taskTemplateToid is "+taskTemplateToid);
		
		RdmDebug.exit("TaskUpdateRunner.initRunnerForServerProcessing()");
	}
	
	/**
	 * Runs in a fixed order. For actions 34, 35 and 36 it first creates the instance folder,
	 * because the command list is written into that folder next. The command list is then either
	 * copied from the template or built from the list that was sent. Last, for those same actions,
	 * the template task drivers are updated. On the first failure it stores one error key, returns
	 * false and leaves cleanup to the caller.
	 */
	private final boolean doCommonTaskUpdate() {
		RdmDebug.entry("TaskUpdateRunner.doCommonTaskUpdate <= serverSide of of doRDMUpdateTask()");
	
		String errorKey = (String) null;
		
		if (
					(taskAction == 36) ||
					(taskAction == 34) ||
					(taskAction == 35) ){
					
					if (createTaskFolder() == false) {
						errorKey = new String("RDM_errTaskUpdate_CreateFolder");
						this.setCommandOutputParameter(this.command, errorKey);
 						RdmDebug.debug("TaskUpdateRunner failed to create task folder - lTaskToid is "+taskToid);
						RdmDebug.exit("TaskUpdateRunner.doCommonTaskUpdate");
						return false;
					}
		}
			
		
		if (sInstanceCommandList == null) {
		
			// command list is copied from template if there is none passed in
			if (copyTemplateCommandList() == false) {
				errorKey = new String("RDM_errTaskUpdate_CopyTemplateCommandList");
				this.setCommandOutputParameter(this.command, errorKey);
 				RdmDebug.debug("TaskUpdateRunner - failed to copy template's instance CommandList - lTaskToid is "+taskToid);
				RdmDebug.exit("TaskUpdateRunner.doCommonTaskUpdate");
				return false;
			}
		}
		else {
			if (createCommandList() == false) {
				errorKey = new String("RDM_errTaskUpdate_CopyCommandList");
				this.setCommandOutputParameter(this.command, errorKey);
 				RdmDebug.debug("TaskUpdateRunner - failed in taskUpdateRunner.createCommandList - lTaskToid is "+taskToid);
				RdmDebug.exit("TaskUpdateRunner.doCommonTaskUpdate");
				return false;
			}
		}
		
		if (
					(taskAction == 36) ||
					(taskAction == 34) ||
					(taskAction == 35) ){
					
			// The delete path calls this with true; here it is called with false, only for the
			// creating actions and only after the command list is in place.
			QualificationValidationCallerBase.updateTemplateTaskDrivers(taskToid, taskTemplateId, false);
		}
		
		RdmDebug.exit("TaskUpdateRunner.doCommonTaskUpdate");
		return true;	
	}
	
	
	/**
	 * Chooses the work from the action string in the UserParamAdderInfo found in input parameter
	 * 1. Any action other than "Add", "Delete" or "Update" does nothing and returns true, e.g.
	 * "Rename" falls through to the final return.
	 */
	private final boolean doUserParamWork() {
		RdmDebug.entry("TaskUpdateRunner.doUserParamWork()");
		int iRc = 0;
		boolean finalRc = false;
		UserParamAdderInfo userParamInfo = (UserParamAdderInfo) this.getCommandInputParameter(this.command, 1);
		UserParamAdder userParamAdder = UserParamAdder.getObject();
		if (userParamInfo.getAction().equals("Add")) {
			// For Add, a nonzero result from addUserParam means success and zero means failure.
			// Delete and Update instead return a boolean.
			if((iRc = userParamAdder.addUserParam(userParamInfo, 99)) != 0) {
				finalRc = true;
				RdmDebug.exit("TaskUpdateRunner.doUserParamWork()");
				return finalRc;
			}
			else {
				this.setCommandOutputParameter(this.command, "RDM_errTaskUpdate_UserParamAdder_Add");
 				RdmDebug.exit("TaskUpdateRunner.doUserParamWork()");
        			return false;
			}
		}
		
	 	if (userParamInfo.getAction().equals("Delete")) {
	 		if (userParamAdder.deleteUserParam(userParamInfo)) {
				finalRc = true;
				RdmDebug.exit("TaskUpdateRunner.doUserParamWork()");
				return finalRc;
			}
			else {
				setCommandOutputParameter(this.command, "RDM_errTaskUpdate_UserParamAdder_Delete");
 				RdmDebug.exit("TaskUpdateRunner.doUserParamWork()");
        			return false;
			}
        	}
        	
		if (userParamInfo.getAction().equals("Update")) {
			if (userParamAdder.updateUserParam(userParamInfo)) {
				finalRc = true;
				RdmDebug.exit("TaskUpdateRunner.doUserParamWork()");
				return finalRc;
			}
			else {
				this.setCommandOutputParameter(this.command, "RDM_errTaskUpdate_UserParamAdder_Update");
 				RdmDebug.exit("TaskUpdateRunner.doUserParamWork()");
        			return false;
			}
        }
        finalRc = true;
        RdmDebug.exit("TaskUpdateRunner.doUserParamWork()");
        return finalRc;
	}
	
	/**
	 * Deletes the TWGTask for taskToid when one is found, then always deletes the folder
	 * taskTemplatePath/taskToid. taskTemplatePath must already be set, or the path starts from a
	 * null prefix.
	 */
	private final void doUncreateDirectorTask() {
		RdmDebug.entry("TaskUpdateRunner.doUncreateDirectorTask()");
		int iDtRc = -1;
		TWGTask	twgTask;
		twgTask =
					TWGTask.getTask(taskToid);
		
		if (twgTask != null) { 
			 // free up resources used by the task
			 TWGTask.deleteTask(twgTask);
		}
		else {
			// A missing task is only logged; the folder delete still goes ahead.
			RdmDebug.error("TaskUpdateRunner.doUncreateDirectorTask - "+
						"error getting TWGTask for toid: "+taskToid);
		}
		
		// delete the path to this task folder
		String sFullPathToInstanceDataFolder = (String) null;
		sFullPathToInstanceDataFolder = taskTemplatePath+
							 File.separator+
							 String.valueOf(taskToid); 
		RdmUtil.deleteTree(sFullPathToInstanceDataFolder);
		RdmDebug.exit("TaskUpdateRunner.doUncreateDirectorTask()");
	}
	
   
	/**
	 * Input parameter 1 is the toid as a Long, 2 is the task password, and 3 is a template id that
	 * is read only when the lookup fails. Every blocking condition is collected before anything is
	 * returned, so one reply lists all of them. Only after TWGTask.deleteTask succeeds are the
	 * database rows, the remote copies and the folder removed.
	 */
	private final boolean doDeleteTaskInstance(){
      RdmDebug.entry("TaskUpdateRunner.doDeleteTaskInstance()");
      
      Vector  errors;
 
      errors = new Vector(0,0);
      
      taskToid = ((Long) getCommandInputParameter(command, 1)).longValue();
      
      // When templateIdFromToid yields -1, the template id from parameter 3 is used only to find
      // the folder to remove. The running, scheduled and script checks are then skipped.
      taskTemplateId  = this.templateIdFromToid(taskToid);
 		if (taskTemplateId == -1) {
 			 taskTemplateId  = ((Long) getCommandInputParameter(command, 3)).longValue();
			taskTemplatePath =
					RdmSystemValues.getTemplateRoot() + File.separator + taskTemplateId;
			
			this.doUncreateDirectorTask();
 			RdmDebug.exit("TaskUpdateRunner.doDeleteTaskInstance()");
			return true;
		}
		
		Vector sqlStatements = new Vector(0,0);
		
		taskTemplatePath =
					RdmSystemValues.getTemplateRoot() + File.separator + taskTemplateId;
			
		// Stored but not used further on this path.
		taskTemplateToid = getTemplateToidFromDatabase();
 		
      
 		
      if (RDMServer.isThisTaskRunning(taskToid) == true) {
      		errors.add ("RDM_errDeleteTaskInstance_TaskIsRunning");
      }
      
 		if (RDMServer.isThisTaskScheduledToRun(taskToid) == true) {
     		errors.add ("RDM_errDeleteTaskInstance_TaskIsScheduled");
      }
      
 		
 		// For each script the same key is added and then the script name, so the list alternates.
 		// For example, scripts A and B give [key, A, key, B] after any running or scheduled keys.
 		ArrayList names = RDMServer.isTaskPartOfScript(taskToid);
 		int size = names.size();
 		if (size > 0) {
 			for (int i=0; i < size; i++){
      				errors.add ("RDM_errDeleteTaskInstance_TaskIsPartOfScript");
      				errors.add (names.get(i));
      			}
      	}
				
	// The whole Vector is sent as one output object, not one parameter per key.
	if (errors.size() > 0) {
		setCommandOutputParameter(this.command, errors);
		RdmDebug.exit("TaskUpdateRunner.doDeleteTaskInstance()");
 		return false;
	}
		
 	// Runs before the TWGTask is deleted, so a later failure in this method does not undo it.
 	QualificationValidationCallerBase.updateTemplateTaskDrivers(taskToid, taskTemplateId, true);				
		
	int rc = -1;
		
      String sTaskPassword = (String) getCommandInputParameter(command, 2);
      
	// Now ready to call into the task framework and delete the task
	rc = TWGTask.deleteTask(sTaskPassword); 	
		String []	statements;
      	// Results 0 and 2 both go on to remove rows and files. Any other result leaves the
      	// database and disk as they were and reports DeleteDirectorTask.
      	switch (rc)
      	{
      		case 0:
      		case 2:
      			statements = null;
 			// Statements from the template handler go into the batch first, ahead of the fixed
 			// DELETEs. A null return, such as when no handler class is defined, adds nothing.
 			statements = getDeleteStatementFromTemplateClass();
 			
 			if (statements != null) {
 				for (int i = 0; i < statements.length; i++) {
 					sqlStatements.add(statements[i]);
 				}
 			}
 				
// Each fixed statement has %1 replaced by the toid in decimal text, e.g. toid 5000 gives "DELETE
// FROM stcClientTaskData WHERE toid = 5000".
sqlStatements.add(sqlStatementSubstitution(
				"DELETE FROM stcClientTaskData WHERE toid = %1",
				"%1",String.valueOf(taskToid)));					
 				
         	sqlStatements.add(sqlStatementSubstitution(
	 			"DELETE FROM stcRefColumnByTask WHERE toid = %1",
	 			"%1",String.valueOf(taskToid)));			
			sqlStatements.add(sqlStatementSubstitution(	
					"DELETE from taskParameter WHERE taskParameter.toid = %1",
					"%1",String.valueOf(taskToid)));					
			sqlStatements.add(sqlStatementSubstitution(	
					"DELETE from taskImage WHERE taskImage.toid = %1",
					"%1",String.valueOf(taskToid)));					
			sqlStatements.add(sqlStatementSubstitution(	
					"DELETE from taskGeneral WHERE toid = %1",
					"%1",String.valueOf(taskToid)));	
					
					
				// The Vector is copied into a String array because that is what runDbBatchUpdate
				// takes. Each statement is logged before the batch runs.
				String [] dbStatements = new String[sqlStatements.size()];
				sqlStatements.toArray(dbStatements);
				for (int i=0; i < dbStatements.length; i++) {
					RdmDebug.debug("batch sql"+i+" is "+dbStatements[i]);
				}
				if (runDbBatchUpdate(dbStatements) == false) {
					RdmDebug.debug("failed in batch update of sql while doing delete task for toid "+taskToid);
		      	errors.add ("RDM_errDeleteTaskInstance_DeleteDbRows");				
		         	setCommandOutputParameter(this.command, errors);
					RdmDebug.exit("TaskUpdateRunner.doDeleteTaskInstance()");
					return false;	
				}	
				
				String sFullPathToInstanceDataFolder = (String) null;
				sFullPathToInstanceDataFolder = taskTemplatePath+
							 File.separator+
							 String.valueOf(taskToid); 
				
				// Remote copies are removed while the local folder path is still valid, before the
				// local tree is deleted.
				ReplicationManager.getObject().deleteRemoteCopies(sFullPathToInstanceDataFolder);
 			RdmUtil.deleteTree(sFullPathToInstanceDataFolder);
 			
 			// Whether deleteTree worked is judged by checking whether the folder still exists, not
 			// by any return value.
 			if (new File(sFullPathToInstanceDataFolder).exists()) {
 				// failed to delete the task directory
 				errors.add ("RDM_errDeleteTaskInstance_DeleteTaskFolder");
 				this.setCommandOutputParameter(this.command, errors);
				RdmDebug.exit("TaskUpdateRunner.doDeleteTaskInstance()");
 				return false;
 			}
 			else {
 				RdmDebug.exit("TaskUpdateRunner.doDeleteTaskInstance()");
 				return true;
 			}
     	default:
			errors.add ("RDM_errDeleteTaskInstance_DeleteDirectorTask");
			setCommandOutputParameter(this.command, errors);
			RdmDebug.exit("TaskUpdateRunner.doDeleteTaskInstance()");
			return false;
		}
	}
   
   
   /**
    * Creates the template's TaskUpdateManager by reflection and asks it for extra delete
    * statements for taskToid. It returns null when the class name is empty or when loading or
    * creating the class fails; those failures are only logged, so the delete still goes ahead with
    * the fixed statements. taskUpdateManagerDone() is called once the statements are back.
    */
   private final String [] getDeleteStatementFromTemplateClass() {
   	RdmDebug.entry("TaskUpdateRunner.getDeleteStatementFromTemplateClass()");
   	closeConnection();
   	String [] statements = null;
   
	String sTaskUpdateClassName = getTaskUpdateClassNameFromDatabase();
	if (sTaskUpdateClassName.equals("")) {
		// no template specific task delete work
  		RdmDebug.debug("delete task work: no template class defined");
 		RdmDebug.exit("TaskUpdateRunner.getDeleteStatementFromTemplateClass()");
        	return null;
	}
	    
	RdmDebug.debug("createXXXTaskUpdateInstance Class - name " +
	    sTaskUpdateClassName );
	 
	 // use reflection to create the class
  	Class createXXXTaskUpdateInstance = null;
  	  	
  	try {
  	 	createXXXTaskUpdateInstance = Class.forName(sTaskUpdateClassName);
  	 	try {
  	 		// create a new instance of the XXXTaskUpdate object 
  	 		taskUpdateManager =
  	 			(TaskUpdateManager) createXXXTaskUpdateInstance.newInstance();

            		statements = taskUpdateManager.doTemplateDeleteTaskInstance(taskToid);

  	 		taskUpdateManager.taskUpdateManagerDone();
  	 		taskUpdateManager = null;

  	 		RdmDebug.debug("done with xxxTaskUpdate instance ");
  	 	}
  	 	catch (InstantiationException e) {
  	 		RdmDebug.error("InstantiationException" +e.getMessage());
  	 	}	
  	 	catch (IllegalAccessException e) {
  	 		RdmDebug.error("IllegalAccessException" +e.getMessage());
  	 	}	
  	}
  	catch (ClassNotFoundException e) {	
  		RdmDebug.error("ClassNotFoundException" +e.getMessage());
  	}
  	
	RdmDebug.exit("TaskUpdateRunner.getDeleteStatementFromTemplateClass()");
   	return statements;
   }
   
	/**
	 * mkdir creates only the last folder in the path, so the template folder must already exist.
	 * The result depends only on the copy step: for every action other than 34 this returns true.
	 */
	private final boolean createTaskFolder(){
		RdmDebug.entry("TaskUpdateRunner.createTaskFolder() taskToid is "+taskToid);
		boolean rc = true;
 		String sInstancePath = taskTemplatePath+File.separator +String.valueOf(taskToid);
 		File directory = new File(sInstancePath);
		directory.mkdir();
		
		// a copied task starts with the source task's folder contents
		if (taskAction == 34){
			// The source folder sits under the same template path, so the task being copied must
			// belong to the same template id.
			rc = RdmUtil.copyFolder(taskTemplatePath+File.separator +String.valueOf(taskCopyFromToid), sInstancePath);
		}
		
		RdmDebug.exit("TaskUpdateRunner.createTaskFolder() + " + (rc ? "rc is true" : "rc is false"));
		return rc;
	}
		
	
	/**
	 * Builds the command list in the instance folder; the path ends with a separator. It succeeds
	 * only when CommandListController returns exactly 8205, and any other value is treated as
	 * failure.
	 */
	private final boolean createCommandList() {

		RdmDebug.entry("TaskUpdateRunner.createCommandList()");
		long	lrc = 0;
		String instancedir = taskTemplatePath+File.separator +String.valueOf(taskToid)+File.separator;
		CommandListController clc = new CommandListController();
		clc.setToid(new Long(taskToid));
		lrc = clc.createCommandList(sInstanceCommandList, instancedir);
		if (lrc == 8205)
		{
			RdmDebug.exit("TaskUpdateRunner.createCommandList()");
			return true;
		}
		else
		{
			RdmDebug.exit("TaskUpdateRunner.createCommandList()");
			return false;
		}
	}

	/**
	 * Copies the template's CommandList file into the instance folder one byte at a time, e.g.
	 * /t/12/<templateToid>/CommandList to /t/12/5000/CommandList. The destination folder must
	 * already exist. FileOutputStream replaces any CommandList already there.
	 */
	private final boolean copyTemplateCommandList(){
		RdmDebug.entry("TaskUpdateRunner.copyTemplateCommandList()");
		String sSourceFile = taskTemplatePath+File.separator +String.valueOf(taskTemplateToid)+File.separator+"CommandList";
		String sDestFile = taskTemplatePath+File.separator +String.valueOf(taskToid)+File.separator+"CommandList";
		RdmDebug.debug("sSourceFile is "+sSourceFile);
		RdmDebug.debug("sDestFile is "+sDestFile);
 		File source = new File(sSourceFile);
		File dest = new File(sDestFile);		
			
		try {
			    FileInputStream fromFile = new FileInputStream(source);
			    FileOutputStream toFile = new FileOutputStream(dest);
			    int c;
			    while ((c = fromFile.read()) != -1)
			        toFile.write(c);
			    fromFile.close();
	                    toFile.close();
		} catch(FileNotFoundException ex){
			RdmDebug.error("TaskUpdateRunner.copyTemplateCommandList exception "+ex.getMessage());
			RdmDebug.exit("TaskUpdateRunner.copyTemplateCommandList()");
			return false;
		} catch(IOException e) {
			RdmDebug.error("TaskUpdateRunner.copyTemplateCommandList exception "+e.getMessage());
			RdmDebug.exit("TaskUpdateRunner.copyTemplateCommandList()");
			return false;
		}
		RdmDebug.exit("TaskUpdateRunner.copyTemplateCommandList()");
		return true;
	}
	
   /**
    * rc keeps its starting value when the handler succeeds. It becomes 8265 when the handler
    * returns false and 8194 for an unknown command type. The reply is sent only on the normal
    * path. The catch paths log, run the cleanup for created tasks and send no reply of their own.
    */
   public void run() {
   	RdmDebug.entry("TaskUpdateRunner.run()");
   	RdmDebug.debug("TaskUpdateRunner.run() commandType is "+commandType);
	long rc  = 8211L;

 	
 	try {
 		switch (commandType) {
 				case 4:
 					initRunnerForServerProcessing();
 					if (startTaskUpdateInstance() == false) {
 						rc = 8265L;
        				}
 					break;
 					
				case 5:
					if (doUserParamWork() == false) {
 						rc = 8265L;
        				}
					break;
					
				case 6:
					if (doDeleteTaskInstance() == false) {
 						rc = 8265L;
        				}
					break;
					
				case 7:
					if (startTemplateRequest() == false) {
 						rc = 8265L;
        				}
					break;	
					
					
				default:
					rc = 8194L;
        		}
        		
        		
        		
        	// The connection is closed before the reply is sent. It is closed again after the try
        	// block so that exception paths also release it.
        	closeConnection();	
        		
        	command.SetReturnCode(rc);
	   	
 		RDMServer.getServiceNode().SendPostponedReply(command);	
 		

  	}
  	catch (ServiceNodeClosedException s) {
  		doCleanupAfterServiceNodeException();
  		RdmDebug.error("TaskUpdateRunner ServiceNodeClosedException: "+s.getMessage());
  	}
  	catch (ServiceNodeException s) {
  		doCleanupAfterServiceNodeException();
  		RdmDebug.error("TaskUpdateRunner ServiceNodeException: "+s.getMessage());
  	}
  	
  	catch (Exception e) {
  			doCleanupAfterServiceNodeException();
  			RdmDebug.error("TaskUpdateRunner.run(), there was an Exception, ServiceNodeException: "+e.getMessage());
  			RdmDebug.error(e);
  	}
  	
  	closeConnection();
  	RdmDebug.exit("TaskUpdateRunner.run()");
   }
   
   /**
    * Undoes a half-created task only for command type 4 with actions 34, 35 or 36. taskAction is
    * set only by initRunnerForServerProcessing, so other command types never reach the delete.
    */
   private final void doCleanupAfterServiceNodeException() {
 	RdmDebug.entry("TaskUpdateRunner.doCleanupAfterServiceNodeException()");
 	if (
 				(commandType == 4) &&
 				(
 					(taskAction == 36) ||
					(taskAction == 34) ||
					(taskAction == 35)
				)
		){
 		doUncreateDirectorTask();
 	}
 	RdmDebug.exit("TaskUpdateRunner.doCleanupAfterServiceNodeException()");
   }
   
/**
 * Input parameter 1 is the template id as a Long, and the class name is read for that id. The
 * whole command goes to the handler's doTemplateCommandWork, whose boolean becomes the result. An
 * empty class name or a reflection failure returns false without adding an error key.
 */
private final boolean startTemplateRequest() {
	RdmDebug.entry("TaskUpdateRunner.startTemplateRequest()");
	closeConnection();
	boolean taskUpdateResults = false;

 	taskTemplateId  = ((Long) getCommandInputParameter(command, 1)).longValue();
	String sTaskUpdateClassName = getTaskUpdateClassNameFromDatabase();
	 	   
	 RdmDebug.error("TaskUpdateRunner startTemplateRequest createXXXTaskUpdateInstance Class - name " +
	    sTaskUpdateClassName );
	 
	 
	if (sTaskUpdateClassName.equals("")) {
		// no template class defined
 		RdmDebug.exit("TaskUpdateRunner.startTemplateRequest()");
       	return false;
	}
	 // use reflection to create the class
  	Class createXXXTaskUpdateInstance = null;
  	
  	try {
  	 	createXXXTaskUpdateInstance = Class.forName(sTaskUpdateClassName);
  	 	try {
  	 		// create a new instance of the XXXTaskUpdate object
   	 		taskUpdateManager =
  	 			(TaskUpdateManager) createXXXTaskUpdateInstance.newInstance();
  	 		
  	 		// let the template object do the command work
  	 		if (taskUpdateManager.doTemplateCommandWork(command) == true) {
  	 			taskUpdateResults = true;
  	 		}
  	 		else {
  	 			taskUpdateResults = false;	
  	 		}

  	 		taskUpdateManager.taskUpdateManagerDone();
  	 		taskUpdateManager = null;

  	 		RdmDebug.debug("TaskUpdateRunner: done with xxxTaskUpdate instance ");
  	 	}
  	 	catch (InstantiationException e) {
  	 		RdmDebug.error("TaskUpdateRunner InstantiationException: " +e.getMessage());
  	 	}	
  	 	catch (IllegalAccessException e) {
  	 		RdmDebug.error("TaskUpdateRunner IllegalAccessException: " +e.getMessage());
  	 	}	
  	}
  	catch (ClassNotFoundException e) {	
  		RdmDebug.error("TaskUpdateRunner ClassNotFoundException: " +e.getMessage());
  	}
	RdmDebug.exit("TaskUpdateRunner.startTemplateRequest()");
	return taskUpdateResults;
}

/**
 * Runs in stages. Action 37 is refused while the task is running. Actions 20 and 37 check
 * LastUpdate and rewrite the taskGeneral row. Then comes the shared folder and command list work,
 * a rename check for 37, and finally the template handler. For the creating actions 34, 35 and 36,
 * each failure after the shared step calls doUncreateDirectorTask to remove the new task and its
 * folder.
 */
private final boolean startTaskUpdateInstance() {

   	RdmDebug.entry("TaskUpdateRunner.startTaskUpdateInstance()");
   	
   	boolean taskUpdateResults = false;
	
  	
	if (taskAction == 37) {
		if (RDMServer.isThisTaskRunning(taskToid) == true) {
			this.setCommandOutputParameter(this.command,"RDM_errTaskUpdate_TaskIsRunning");
			RdmDebug.debug("TaskUpdateRunner failed to update task - lTaskToid is "+taskToid);
			RdmDebug.exit("TaskUpdateRunner.startTaskUpdateInstance()");
			return false;
		}
	}
	
    	if ((taskAction == 20) ||
    	  (taskAction == 37)) {
    	  	
		String sTmpStr =
					RdmUtil.sqlSubstituteSubstring(
					"SELECT " +
					"toid, " +
					"templateId, " +
					"taskDescription, " +
					"bSkipSTCGrid, " +
					"taskIgnoreQFailure, " +
					"bRunOnConfiguredSystems, " +
					"LastUpdate, " +
					"ClientFailQDialogSetting, " +
					"builtIn " +
					"FROM taskGeneral " +
					"WHERE toid = %1",
					"%1",String.valueOf(taskToid));
		
		ArrayList queryResults =
					runDbQuery(
							sTmpStr,
							"com.ibm.rdm.template.datacommon.TaskGeneralInfo");
		
				
		// No taskGeneral row for this toid: the error key is stored and doUncreateDirectorTask
		// runs. That deletes any TWGTask for the toid and its folder under taskTemplatePath.
		if ((queryResults.size()) <= 0) {
			// delete the toid folder we just created (if any)
			String errorKey = new String("RDM_errTaskUpdate_noSuchTask");
			this.setCommandOutputParameter(this.command, errorKey);			
			doUncreateDirectorTask();
 			RdmDebug.exit("TaskUpdateRunner.startTaskUpdateInstance()");
    	  		return false;
		}
		else {
			// check the existing LastUpdate vs the LastUpdate in the new packet
			TaskGeneralInfo verifyLastUpdate =
						(TaskGeneralInfo) queryResults.get(0);
			// The update is rejected only when the stored LastUpdate is newer than the one sent.
			// For example, stored 7 and sent 6 is rejected; sent 7 passes, and 8 is written back.
			if (verifyLastUpdate.getLastUpdate() > taskGeneralInfo.getLastUpdate()) {

				this.setCommandOutputParameter(this.command, "RDM_errTaskUpdate_taskData_Stale_toSave");
 				RdmDebug.debug("TaskUpdateRunner failed to update task - lTaskToid is "+taskToid);
 				RdmDebug.exit("TaskUpdateRunner.startTaskUpdateInstance()");
				return false;
			}
			else {
				if ((taskAction == 20) ||
	  				(taskAction == 37)) {	
	  				// The new value is also set on taskGeneralInfo. The UPDATE below fills
	  				// placeholders from the innermost call outward, %1 first and %6 (the toid)
	  				// last. %2 sits inside quotes, so the description is inserted as literal SQL
	  				// text.
	  				long	newLastUpdate =
 								taskGeneralInfo.getLastUpdate() + 1;
 					taskGeneralInfo.setLastUpdate(newLastUpdate);
					
					// perform the update of the task table	
					runDbUpdate(RdmUtil.sqlSubstituteSubstring(
		 			RdmUtil.sqlSubstituteSubstring(
		 			RdmUtil.sqlSubstituteSubstring(
		 			RdmUtil.sqlSubstituteSubstring(
		 			RdmUtil.sqlSubstituteSubstring(
		 			RdmUtil.sqlSubstituteSubstring(
		 			RdmUtil.sqlSubstituteSubstring(
		 			RdmUtil.sqlSubstituteSubstring(
		 			RdmUtil.sqlSubstituteSubstring("UPDATE taskGeneral SET "+
					" templateId = %1,"+
					" taskDescription = '%2',"+
					" bSkipSTCGrid = %3,"+
					" taskIgnoreQFailure = %4,"+
					" bRunOnConfiguredSystems = %5"+
					" , lastUpdate = %7"+
					" , ClientFailQDialogSetting = %8 "+
					", builtIn = %9 "+
					"WHERE toid = %6",
					"%1",String.valueOf(taskTemplateId)),
					"%2",taskGeneralInfo.getTaskDescription()),
								"%3",String.valueOf(taskGeneralInfo.getSkipSTCGrid())),
								"%4",String.valueOf(taskGeneralInfo.getTaskIgnoreQFailure())),
								"%5",String.valueOf(taskGeneralInfo.getRunOnConfiguredSystems())),
								"%7",String.valueOf(newLastUpdate)),
								"%8",String.valueOf(taskGeneralInfo.getClientFailQDialogSetting())),
								"%9",String.valueOf(taskGeneralInfo.getBuiltIn())),
								"%6",String.valueOf(taskToid)));
	  									
				}
			}		
		}
	}
	
	// Do the following common tasks for all request actions 
 

	if (doCommonTaskUpdate() == false) {
		// Only the creating actions undo their work here. For actions 20 and 37 the taskGeneral
		// update that already ran stays in place.
		if ((taskAction == 36) ||
		(taskAction == 34) ||
		(taskAction == 35)) {
	  		// delete the toid folder we just created (if any)
	  		doUncreateDirectorTask();
		}
		RdmDebug.exit("TaskUpdateRunner.startTaskUpdateInstance()");
		return false;
	}
			
	//Done with common task update work
	//if task was just updated, verify name against director
	if (taskAction == 37) {
		// The TWGTask title in the default locale is compared with the name that was sent, and a
		// rename happens only when they differ. A failed rename returns false without adding an
		// error key.
		if ((TWGTask.getTask(taskToid).getTitle(Locale.getDefault())).equals(taskGeneralInfo.getTaskName()) == false) {
			//update task name now
 	  		if (RDMServer.renameRdmTaskDirect(taskGeneralInfo.getTaskName(), taskToid) == false) {
 	  			RdmDebug.exit("TaskUpdateRunner.startTaskUpdateInstance()");
 				return false;
 			}
		}
	}

 	closeConnection();
	
			
	// at this point, common work is done.
	// now let instance of XXXTaskUpdate do client/template specific work
	
	String sTaskUpdateClassName = getTaskUpdateClassNameFromDatabase();
	// An empty class name means there is no template handler. The request fails, and a newly
	// created task is removed.
	if (sTaskUpdateClassName.equals("")) {
		
		if ((taskAction == 36) ||
		(taskAction == 34) ||
		(taskAction == 35)) {
			// delete the toid folder we just created (if any)
			doUncreateDirectorTask();	
		}
		RdmDebug.exit("TaskUpdateRunner.startTaskUpdateInstance()");
		return false;
	}
	    
	RdmDebug.debug("createXXXTaskUpdateInstance Class - name " +
	    sTaskUpdateClassName );
	 
	 // use reflection to create the class
  	Class createXXXTaskUpdateInstance = null;
  	  	
  	try {
  	 	createXXXTaskUpdateInstance = Class.forName(sTaskUpdateClassName);
  	 	try {
  	 		// create a new instance of the XXXTaskUpdate object
  	 		taskUpdateManager =
  	 			(TaskUpdateManager) createXXXTaskUpdateInstance.newInstance();
  	 		
  	 		// The handler gets the same command and the template path. From here on it reads and
  	 		// writes the command itself, not the fields of this runner.
  	 		taskUpdateManager.initServerSideTaskUpdate(this.command,
  	 				taskTemplatePath);	
  	 			
  	 		if (taskUpdateManager.doServerSideTaskUpdate() == true) {
  	 			taskUpdateResults = true;
  	 		}
  	 		else {
  	 			taskUpdateResults = false;
  	 			// delete the toid folder we just created (if any)
  	 			if ((taskAction == 36) ||
  	 			    (taskAction == 34) ||
  	 			    (taskAction == 35)) {
  	 				
  				doUncreateDirectorTask();
     				}
  	 		}

  	 		taskUpdateManager.taskUpdateManagerDone();
  	 		taskUpdateManager = null;

  	 		RdmDebug.debug("done with xxxTaskUpdate instance ");
  	 	}
  	 	catch (InstantiationException e) {
  	 		RdmDebug.error("InstantiationException:" +e.getMessage());
  	 	}	
  	 	catch (IllegalAccessException e) {
  	 		RdmDebug.error("IllegalAccessException:" +e.getMessage());
  	 	}	
  	}
  	catch (ClassNotFoundException e) {	
  		RdmDebug.error("ClassNotFoundException:" +e.getMessage());
  	}
  	
  	// This also covers reflection failures, where taskUpdateResults stays false, so a new task is
  	// removed even though the handler never ran.
  	if (taskUpdateResults == false) {
  		if ((taskAction == 36) ||
		(taskAction == 34) ||
		(taskAction == 35)) {
		
			doUncreateDirectorTask();
     		}
  	}
  					
  	RdmDebug.debug("TaskUpdateRunner.startTaskUpdateInstance() Flag " +
    			String.valueOf(taskUpdateResults));
	RdmDebug.exit("TaskUpdateRunner.startTaskUpdateInstance()");
	return taskUpdateResults;
	}
	

	/**
	 * Looks up the handler class name for taskTemplateId. The assert expects exactly one row. Zero
	 * rows returns null; otherwise the value of the first row is returned. Callers treat an empty
	 * string as no handler.
	 */
	private final String getTaskUpdateClassNameFromDatabase() {
   		RdmDebug.entry("TaskUpdateRunner.getTaskUpdateClassNameFromDatabase()");
   		String sTmpStr = 
	 			sqlStatementSubstitution("SELECT TaskUpdateClassName " +
					"FROM Template " +
					"WHERE templateId = %1",
					"%1"
					,String.valueOf(this.taskTemplateId));
					
			ArrayList queryResults =
					runDbQuery(
							sTmpStr,
							"com.ibm.rdm.base.DbColumnReturnSingleString");

			boolean result = false;
			if (queryResults.size() == 1) {
				result = true;
			}
	
			Assert.assertTrue(result);
			
			if (queryResults.size() == 0) {
				RdmDebug.exit("TaskUpdateRunner.getTaskUpdateClassNameFromDatabase()");
				return null;
			}
			else {
				RdmDebug.exit("TaskUpdateRunner.getTaskUpdateClassNameFromDatabase()");
        			return  ((DbColumnReturnSingleString) queryResults.get(0)).getValue();
			}
   	
   }
	
   /**
    * Reads the template's toid for taskTemplateId. The assert expects exactly one row, and the
    * value is taken from row 0.
    */
   private final long getTemplateToidFromDatabase() {
   		RdmDebug.entry("TaskUpdateRunner.getTemplateToidFromDatabase()");

 			String sql = sqlStatementSubstitution("SELECT templateToid " +
					"FROM template " +
					"WHERE templateId = %1",
					"%1"
					,String.valueOf(this.taskTemplateId));	
			ArrayList queryResults =
					runDbQuery(
							sql,
							"com.ibm.rdm.base.DbColumnReturnSingleLong");

			RdmDebug.debug("getTemplateToidFromDatabase "+sql+" "+queryResults.size());

			boolean result = false;
			if (queryResults.size() == 1) {
				result = true;
			}
			Assert.assertTrue(result);
			DbColumnReturnSingleLong r = (DbColumnReturnSingleLong) queryResults.get(0);
			
        	RdmDebug.exit("TaskUpdateRunner.getTemplateToidFromDatabase()");
        	return  r.getValue();
   }
   
   
   
   
   
	
	/**
	 * Appends one output parameter to the command. It returns false only when the object cannot be
	 * serialized; the error is logged, and callers here ignore the result.
	 */
	private final boolean setCommandOutputParameter(Command command, Object parameter) {
	
    	boolean 	rc = false;

    	try {
			
			command.AddObjectAsOutputParm(parameter);
			rc = true;
		} 
		catch (NotSerializableException e) {
			RdmDebug.error("NotSerializableException "+e.getMessage());
		}

    	return (rc);
	}
	
	/**
	 * Returns null when the parameter cannot be deserialized. Callers cast and unbox it, so a null
	 * Long throws NullPointerException. On the paths run() drives, run's catch for Exception
	 * handles it.
	 */
	private final Object getCommandInputParameter(Command command, int parm_position) {
    	Object returnObject = null;
    
    	try {
			returnObject = command.GetObjectFromInputParm(parm_position);
		} 
		catch (ObjectStreamException e) {
			RdmDebug.error("ObjectStreamException "+e.getMessage());
		}
		catch (ClassNotFoundException e) {
			RdmDebug.error("ClassNotFoundException "+e.getMessage());
		}

    	return (returnObject);
	}
	
	/**
	 * Loads the class through this class's loader and builds it with its no-argument constructor;
	 * a null parameterTypes array is treated as no parameters. It then calls the public
	 * doServerSideTaskUpdate. It returns true whenever the call completes, whatever that method
	 * returns. Every reflection failure listed is logged and gives false.
	 */
	private final boolean loadDataManagerClass(String deleteClassName) {
  	RdmDebug.entry("TaskUpdateRunner.loadDataManagerClass()");

	RdmDebug.debug("TaskUpdateRunner.loadDataManagerClass() "+deleteClassName);
	ClassLoader classLoader;
	boolean success = false;
    	Class cls;
    	Object obj = (Object )null;
    	Method method;
    	Constructor constructor;
  
    	classLoader = getClass().getClassLoader();
    
    	try {
      		Class parameterTypes[];  
     		Object arglist[]; 
      
     		/* Load class */
      	cls = classLoader.loadClass(deleteClassName);
      
      	/* Get no-argument constructor */
      	parameterTypes = null; 
      	constructor = cls.getDeclaredConstructor(parameterTypes);

      	/* Construct object */
      	arglist = null;
      	obj = constructor.newInstance(arglist);
      
      	/* Get method */
      	method = cls.getMethod("doServerSideTaskUpdate", parameterTypes);

      	/* Invoke object */
      	method.invoke(obj, arglist);
      	success = true;
    	}
    	catch(ClassNotFoundException e) {
    		RdmDebug.error("ClassNotFoundException"+e.getMessage());
    	}
    	catch(NoSuchMethodException ee) {
    		RdmDebug.error("NoSuchMethodException"+ee.getMessage());
    	}
    	catch(SecurityException eee) {
       		RdmDebug.error("SecurityException"+eee.getMessage());
    	}
	catch(IllegalAccessException eeee) {
       		RdmDebug.error("IllegalAccessException"+eeee.getMessage());
   	}
   	catch(InstantiationException eeeee) {
        	RdmDebug.error("InstantiationException"+eeeee.getMessage());
    	}
    	catch(ExceptionInInitializerError eeeeee) {
        	RdmDebug.error("ExceptionInInitializerError"+eeeeee.getMessage());
    	}
    	catch(IllegalArgumentException eeeeeee) {
       		RdmDebug.error("IllegalArgumentException"+eeeeeee.getMessage());
    	}
    	catch(InvocationTargetException eeeeeeee) {
       		RdmDebug.error("InvocationTargetException"+eeeeeeee.getMessage());
    	}

    	RdmDebug.exit("TaskUpdateRunner.loadDataManagerClass()");
    	return(success);
	}
	
	/**
	 * Replaces the search text with the value as given, with no quoting. For example, ("... toid =
	 * %1", "%1", "5000") gives "... toid = 5000".
	 */
	public String sqlStatementSubstitution(
					String	sqlStatement, 
					String	stSearchForThis,
					String	putThisInstead) {
	   	return(RdmUtil.substituteSubstring(
	   		sqlStatement, 
	   		stSearchForThis, 
	   		putThisInstead));
	}
   
	/*
	 * field defaults.
	 */
	 private final void initFields() {
   		// Runs before the constructor sets command, so command is always null at this point.
   		command = (Command) null;
   		iReturnCode = 8194L;
		taskUpdateManager = (TaskUpdateManager) null;
   		
   }

   /**
    * The order matters: initFields clears command, then command is set, and only then can
    * initRunner read input parameter 0 from it.
    */
   public TaskUpdateRunner(Command command) {
   	super();
   	initFields();
   	RdmDebug.entry("TaskUpdateRunner.TaskUpdateRunner");
   	this.command = command;
   	initRunner();
   	RdmDebug.exit("TaskUpdateRunner.TaskUpdateRunner");
   	           
   }
}
