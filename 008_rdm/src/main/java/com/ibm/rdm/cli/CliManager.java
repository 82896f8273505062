/*
 * Backs the command-line task commands for one template. It loads template and task rows from the
 * database and builds a task data manager class chosen by the template, prepared according to the
 * action code. It creates or updates tasks through the task engine and synchronous IPC commands
 * sent to RDMSystemEngine, validates and adds user parameters, and applies per-client key=value
 * settings. The constructor sets the state that later calls read: prepareDataManagerObject must
 * run before any method that uses the data manager, and validateUserParamKeys before
 * createUserParam. Most failures are not thrown but recorded in sErrorMessage, which isError
 * reports as non-null and getErrorMsg returns with the RDMCLI-MSG prefix.
 */
package com.ibm.rdm.cli;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.base.UserParamAdder;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.RDMIpcConstants;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskDataManager;
import com.ibm.rdm.template.base.TemplateUtilImplementor;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.ibm.rdm.template.datacommon.TaskParamInfo2;
import com.ibm.rdm.template.datacommon.TemplateParamInfo;
import com.ibm.rdm.template.datacommon.UserParamAdderInfo;
import com.ibm.rdm.template.qualification.TemplateQualifier;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.validation.TaskValidationBase;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGDefaultTask;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskCreationException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.CommandCompleteListener;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.libs.TWGEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class CliManager implements TaskCommonConstants, RDMIpcConstants, CliConstants, CommandCompleteListener {
	/**
	 * Stays null until prepareDataManagerObject builds it by reflection, so every method that
	 * delegates to it needs that call first.
	 */
	private TaskDataManager dataManager;
	private TemplateUtilImplementor utilObject;
	private String sPackageName;
	/**
	 * Filled by getTaskGeneralInfoFromDatabase and then handed to the data manager through
	 * cliSetData.
	 */
	private TaskGeneralInfo tgi;
	private RDMResourceBundle cliResourceBundle;
	/**
	 * A non-null value is what marks this object as failed; most failures overwrite it, so only
	 * the last message survives.
	 */
	private String sErrorMessage;
	/**
	 * Mirror of the error state, refreshed by isError and setErrorMsg rather than read directly.
	 */
	private boolean bError;
	private long lTemplateId;
	/**
	 * Set by getTemplateToid and used in place of a task toid when the action is 35.
	 */
	private long lTemplateToid;
	private long lTaskToid;
	private long lTaskCopyFromToid;
	private String sTaskTitle;
	
	/**
	 * Selects which preparation branch prepareDataManagerObject runs and whether createTask does
	 * anything.
	 */
	private int iAction;

	/**
	 * Built by validateUserParamKeys and consumed by createUserParam; calling createUserParam
	 * first passes null to addUserParam.
	 */
	private UserParamAdderInfo userParamAdderInfo;
	
	/**
	 * Lazily filled cache of the template's parameters; it is not refreshed within this instance,
	 * so parameters added later are not seen here.
	 */
	private ArrayList arrlTemplateParam;



	/**
	 * Queries the database only on the first call and returns the same list afterwards; the list
	 * is never null because queryTheDatabase returns an empty list instead.
	 */
	public ArrayList getTemplateParamArrayList(){
		if (arrlTemplateParam == null) {
			arrlTemplateParam = getTemplateParamFromDatabase();
		}	
		return arrlTemplateParam;
	}
	
	
	
	private final ArrayList getTemplateParamFromDatabase() {
		RdmDebug.entry("CliManager.getTemplateParamFromDatabase()");
		// %1 is replaced with this instance's template id, and rows come back sorted by parameter
		// name and mapped into TemplateParamInfo objects.
		String q = "SELECT templateParameter.parmId, templateParameter.parmName, templateParameter.defaultValue, templateParameter.parmDescription, templateParameter.dataType, templateParameter.columnNumber, templateParameter.tabId, templateParameter.readOnly, templateParameter.sendToClient, templateParameter.taskOnly FROM templateParameter WHERE (templateParameter.templateId = %1 ) ORDER by templateParameter.parmName";
		String sSql = RdmUtil.sqlSubstituteSubstring(q, "%1", String.valueOf(lTemplateId));
		
		ArrayList arrlTemplateParam = queryTheDatabase(sSql, TemplateParamInfo.class.getName());
		RdmDebug.debug("Statement is " + sSql);
		RdmDebug.debug("Count is " + arrlTemplateParam.size());
		RdmDebug.exit("CliManager.getTemplateParamFromDatabase()");
		return arrlTemplateParam;
	}
		
	/**
	 * Collects the parameters of task toid that are neither read-only nor task-only, so they may
	 * be set per client. Plain values and image parameters come from two queries and are merged
	 * into one list, with the image rows appended after the value rows.
	 */
	private final ArrayList getClientOnlyTaskParamByToid(long toid) {
		RdmDebug.entry("CliManager.getClientOnlyTaskParamByToid()");		
		/*
		 * Get TaskParameters
		 */
		String q = "SELECT taskParameter.parmId, templateParameter.parmName, taskParameter.taskValue, taskParameter.taskColumnNumber, templateParameter.readOnly, templateParameter.sendToClient, templateParameter.taskOnly FROM taskParameter, templateParameter WHERE (taskParameter.toid = %1 and taskParameter.parmId = templateParameter.parmId and templateParameter.templateId = %2 and templateParameter.readOnly = 0 and templateParameter.taskOnly = 0) ORDER BY templateParameter.parmId";
		
		String sQuery = RdmUtil.sqlSubstituteSubstring(q, "%1", String.valueOf(toid));
		sQuery = RdmUtil.sqlSubstituteSubstring(sQuery, "%2", String.valueOf(lTemplateId));
		ArrayList arrlTaskParams = queryTheDatabase(sQuery, TaskParamInfo2.class.getName());
		RdmDebug.debug("Statement is " + sQuery);
		RdmDebug.debug("Count is " + arrlTaskParams.size());		

		/*
		 * Get Task Images
		 */
		q = "SELECT taskImage.parmid, templateParameter.parmName, rdmImage.internalName, 0, templateParameter.readOnly, templateParameter.sendToClient, templateParameter.taskOnly FROM taskImage, templateParameter, rdmImage WHERE (taskImage.toid = %1 and taskImage.imageId = rdmImage.id and taskImage.parmId = templateParameter.parmId and templateParameter.templateId = %2 and templateParameter.readOnly = 0 and templateParameter.taskOnly = 0) ORDER BY templateParameter.parmId";
		sQuery = RdmUtil.sqlSubstituteSubstring(q, "%1", String.valueOf(toid));
		sQuery = RdmUtil.sqlSubstituteSubstring(sQuery, "%2", String.valueOf(lTemplateId));
		ArrayList arrlTaskImages = queryTheDatabase(sQuery, TaskParamInfo2.class.getName());
		RdmDebug.debug("Statement is " + sQuery);
		RdmDebug.debug("Count is " + arrlTaskImages.size());
		
		// Appending keeps value rows first, each group ordered by parmId; for example values for
		// ids 2 and 5 and an image for id 3 give the order 2, 5, 3.
		if (arrlTaskImages != null && arrlTaskImages.size() != 0) {
			RdmDebug.debug("arrlTaskImages.size() is " + arrlTaskImages.size());
			for (int i = 0; i < arrlTaskImages.size(); i++) {
				TaskParamInfo2 tpInfo = (TaskParamInfo2) arrlTaskImages.get(i);
				arrlTaskParams.add(tpInfo);
			}
		}

		for (int i = 0; i < arrlTaskParams.size(); i++) {
			TaskParamInfo2 tpInfo = (TaskParamInfo2) arrlTaskParams.get(i);
			RdmDebug.debug("entry of ClientOnlyTaskParam is " + tpInfo.getParmName() + "=" + tpInfo.getTaskValue());
		}
		
		RdmDebug.exit("CliManager.getClientOnlyTaskParamByToid()");
		return arrlTaskParams;
	}

	/**
	 * The lTemplateId parameter shadows the field, so qualification runs for the template passed
	 * in, not necessarily this instance's one.
	 */
	public void invokeQualification(JobConfiguration jobConfig, ArrayList arrlToids, long lTemplateId) {		
		RdmDebug.entry("CliManager.invokeQualification()");
		long[] aToids = null;
		// A null or empty list leaves aToids null, and that null array is what qualifyClients
		// receives.
		if ( arrlToids != null && !arrlToids.isEmpty()) {
			aToids = new long[arrlToids.size()];
			for (int i = 0; i < arrlToids.size(); i++) {
				aToids[i] = ((Long) arrlToids.get(i)).longValue();
			}
		}
		TemplateQualifier tempQualifier = new TemplateQualifier(lTemplateId);
		try {
			tempQualifier.qualifyClients(aToids, jobConfig);
		}
		catch (StcFatalException stcfe) {
			RdmDebug.error("CLI Qualification StcFatalException " + stcfe.getMessage());
			sErrorMessage = "CLI Qualification StcFatalException " + stcfe.getMessage();
		}
		RdmDebug.exit("CliManager.invokeQualification()");
	}
	
	/**
	 * Applies each "name=value" entry in arrlKeyValues to a client machine through the data
	 * manager, but only for names that belong to the client-settable parameters of task longTtoid.
	 * Names that match none of them are reported on ww as RDMCLI-MSG lines, and the loop goes on
	 * with the next entry.
	 */
	public void applySTCKeyValues(JobConfiguration jobConfig, ArrayList arrlKeyValues, long longTtoid, Writer ww)throws Exception {
		RdmDebug.entry("applySTCKeyValues()");
		int iCount = 0;
		ClientMachine cm = null;
		ArrayList arrlClientOnlyTp = getClientOnlyTaskParamByToid(longTtoid);
		TaskParamInfo2 tpInfo;
		// No client-settable parameters means nothing can be applied, so the method stops with
		// RDMCLI220E before touching the job configuration.
		if (arrlClientOnlyTp.isEmpty()) {
			sErrorMessage = cliResourceBundle.getMessage("RDMCLI220E");
			return;
		}
		ArrayList arrlClientMachines = jobConfig.getClientMachines();
		if (arrlClientMachines == null || arrlClientMachines.isEmpty()) {
			sErrorMessage = cliResourceBundle.getMessage("RDMCLI221E");
		}
		else {
			for (int i = 0; i < arrlClientMachines.size(); i++) {
				cm = (ClientMachine) arrlClientMachines.get(i);
			}
			boolean bFound = false;
			// Each entry must contain '='; without it indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			for (iCount = 0; iCount < arrlKeyValues.size(); iCount++) {
				String sTemp = (String) arrlKeyValues.get(iCount);
				// The split is at the first '=', so "Color=a=b" gives the name "Color" and the
				// value "a=b".
				String sParmName = sTemp.substring(0, sTemp.indexOf("="));
				String sValue = sTemp.substring(sTemp.indexOf("=") + 1);
				RdmDebug.debug("" + sParmName + "=" + sValue);			
				
				bFound = false;
				
				for (int jCount = 0; jCount < arrlClientOnlyTp.size(); jCount++) {
					tpInfo = (TaskParamInfo2) arrlClientOnlyTp.get(jCount);
					int parmId = 0;
					String parmName = tpInfo.getParmName();
					parmId = tpInfo.getParmId();
					// Matching is case-sensitive and stops at the first parameter with that name,
					// so each entry is applied at most once.
					if (sParmName.equals(parmName)){ 
						bFound = true;
						dataManager.cliApplySTCValue(cm, parmId, sParmName, sValue);						
						break;
					}
				}
				
				if (bFound == false) {
					String sMsg = "RDMCLI-MSG: " + cliResourceBundle.getMessage("RDMCLI223E");
					ww.write(sMsg + sTemp + '\n');					
				}
			}
			RdmDebug.exit("CliManager.applySTCKeyValues()");
		}
	}

	/**
	 * Runs the template's validator, if it has one, in server mode over the job's clients. It then
	 * writes every collected error message to ww and drops each client that reported errors from
	 * the client list, so only error-free clients stay in it.
	 */
	public void invokeValidation(JobConfiguration jobConfig, Writer ww) throws Exception {
		RdmDebug.entry("CliManager.invokeValidation()");
		TaskValidationBase obValidation = getValidationObject();

		if (obValidation != null) {
			obValidation.setIsRunningOnServer(true);
			obValidation.validateClients(jobConfig);
		}
		
		// Assumes getClientMachines returns a non-null list here, since size is called on it
		// directly.
		ArrayList arrlClientMachines = jobConfig.getClientMachines();
		ErrorMessage em = null;
		ArrayList arrlErrorMessages = null;
		for (int i = 0; i < arrlClientMachines.size(); i++) {
			ClientMachine cm = (ClientMachine) arrlClientMachines.get(i);
			arrlErrorMessages = cm.getErrorObjects();
			if (!arrlErrorMessages.isEmpty()) {
				for (int j = 0; j < arrlErrorMessages.size(); j++) {
					em = (ErrorMessage) arrlErrorMessages.get(j);
					String sMsg = "RDMCLI-MSG: " + em.getMessage();
					ww.write(sMsg + '\n');
				}
				// Removing shifts the next client down to index i, so i is decremented to check
				// it; for [A, B, C] with errors on A, i goes to -1, then back to 0, where B now
				// sits.
				arrlClientMachines.remove(i);
				i--;
			}
		}
		

		RdmDebug.exit("CliManager.invokeValidation()");
	}	
	
	/**
	 * Writes the per-client data held in the job configuration through a fresh RunDbAction and
	 * closes that connection right after.
	 */
	public void saveSTCData(JobConfiguration jcObj){
		RdmDebug.entry("CliManager.saveSTCData()");

		RunDbAction dba = new RunDbAction();
		
		jcObj.saveClientMachineDataToDb(dba);
		dba.closeConnection();
		dba = null;

		RdmDebug.exit("CliManager.saveSTCData()");
	}
	

	/**
	 * Runs sql and maps each row into an object of the class named by sClassName. A null or empty
	 * sql or class name skips the query, and a null result is turned into an empty list, so
	 * callers can always call size on the result.
	 */
	protected ArrayList queryTheDatabase(String sql, String sClassName) {
		RdmDebug.entry("CliManager.queryTheDatabase()");

		ArrayList arrl = null;
		if (sql != null && !sql.equals("") && sClassName != null && !sClassName.equals("")) {
			RunDbAction dba = null;
			// A new RunDbAction is opened and closed for every query, so no connection is held
			// between calls.
			dba = new RunDbAction();
			arrl = dba.queryDb(sql, sClassName);
			dba.closeConnection();
			dba = null;
		}
		if (arrl == null) {
			arrl = new ArrayList();
		}
		
		RdmDebug.exit("CliManager.queryTheDatabase()");
		return arrl;
	}

	/**
	 * Same guard and per-call connection as queryTheDatabase, for statements that return no rows.
	 */
	protected void updateTheDatabase(String sql) {
		RdmDebug.entry("CliManager.updateTheDatabase()");

		if (sql != null && !sql.equals("")) {
			RunDbAction dba = null;
			dba = new RunDbAction();
			dba.updateDb(sql);
			dba.closeConnection();
			dba = null;
		}
		
		RdmDebug.exit("CliManager.updateTheDatabase()");
	}

	/**
	 * Listener callback for commands sent with this object as listener, which only logs: 8211 is
	 * the code updateTaskData treats as success and passes silently, -65534 and 8194 log an IPC
	 * failure, and any other code is logged as unknown.
	 */
	public void CommandComplete(Command command) {
		RdmDebug.entry("CliManager.CommandComplete()");

		switch ((int) command.ReturnCode()) {
			case -65534 :
			case 8194 : {
				RdmDebug.error("Command IPC Failed!!!");
				break;
			}
			case 8211 : {
				break;
			}
			default : {
				RdmDebug.error("Unknown Return Code: " + command.ReturnCode());
				break;
			}
		}
		
		RdmDebug.exit("CliManager.CommandComplete()");
	}

	/**
	 * Sends command synchronously through a service node named "CLIServiceNode" and returns true
	 * only when SendCommand succeeds. The command's own result must still be read from its
	 * ReturnCode afterwards, and any service node exception is logged and gives false.
	 */
	protected boolean syncSend(Command command) {
		RdmDebug.entry("CliManager.syncSend()");

		ServiceNode serviceNode = null;
		boolean bSuccess = false;
		try {
			serviceNode = new ServiceNode("CLIServiceNode");
			if (serviceNode.Create()) {
				if (command instanceof Command) {
					// 240000 ms gives the receiver four minutes to answer before the send times
					// out.
					command.SetTimeOut(240000);
					if (!serviceNode.SendCommand(command)) {
						RdmDebug.error("syncSend Command failed.");
					}
					else {
						bSuccess = true;
						serviceNode.Close();
					}
				}
			}
		}
		catch (ServiceNodeClosedException snce) {
			RdmDebug.error("ServiceNodeClosedException: " + snce.getMessage());
		}
		catch (InterruptedException ioe) {
			RdmDebug.error("InterruptedException: " + ioe.getMessage());
		}
		catch (ServiceNodeException sne) {
			RdmDebug.error("ServiceNodeException: " + sne.getMessage());
		}

		RdmDebug.exit("CliManager.syncSend()");
		return bSuccess;
	}
	
	/**
	 * Deserializes input parameter iIndex; stream or class-loading failures are logged and give
	 * null, so callers must handle a null result.
	 */
	protected Object getCommandInputParameter(Command command, int iIndex) {
		RdmDebug.entry("CliManager.getCommandInputParameter()");
		Object obj = null;
		try {
			obj = command.GetObjectFromInputParm(iIndex);
		}
		catch (ObjectStreamException ose) {
			RdmDebug.error("ObjectStreamException " + ose.getMessage());
		}
		catch (ClassNotFoundException cnfe) {
			RdmDebug.error("ClassNotFoundException " + cnfe.getMessage());
		}
		RdmDebug.exit("CliManager.getCommandInputParameter()");
		return obj;
	}

	/**
	 * Same as getCommandInputParameter but for the output parameters the receiver filled in.
	 */
	protected Object getCommandOutputParameter(Command command, int iIndex) {
		RdmDebug.entry("CliManager.getCommandOutputParameter()");
		Object obj = null;
		try {
			obj = command.GetObjectFromOutputParm(iIndex);
		}
		catch (ObjectStreamException ose) {
			RdmDebug.error("ObjectStreamException " + ose.getMessage());
		}
		catch (ClassNotFoundException cnfe) {
			RdmDebug.error("ClassNotFoundException " + cnfe.getMessage());
		}
		RdmDebug.exit("CliManager.getCommandOutputParameter()");
		return obj;
	}

	/**
	 * Appends obj as the next output parameter; false means obj could not be serialized and
	 * nothing was added.
	 */
	protected boolean setCommandOutputParameter(Command command, Object obj) {
		RdmDebug.entry("CliManager.setCommandOutputParameter()");
		boolean success = false;
		try {
			command.AddObjectAsOutputParm(obj);
			success = true;
		}
		catch (NotSerializableException nse) {
			RdmDebug.error("NotSerializableException " + nse.getMessage());
		}
		RdmDebug.exit("CliManager.setCommandOutputParameter()");
		return success;
	}

	/**
	 * Input parameters are indexed in the order they are added, so the call order sets each
	 * value's index.
	 */
	protected boolean setCommandInputParameter(Command command, Object obj) {
		RdmDebug.entry("CliManager.setCommandInputParameter()");
		boolean success = false;
		try {
			command.AddObjectAsInputParm(obj);
			success = true;
		}
		catch (NotSerializableException nse) {
			RdmDebug.error("NotSerializableException " + nse.getMessage());
		}
		RdmDebug.exit("CliManager.setCommandInputParameter()");
		return success;
	}
	
	/**
	 * Asks the data manager for the task's IPC data and sends it with command 16684 to
	 * RDMSystemEngine. A null from the data manager returns false without setting any message; a
	 * return code other than 8211 builds an error from RDM_jopTaskUpdate_Fail plus the bundle text
	 * of the key found in output parameter 0.
	 */
	public boolean updateTaskData() {
		RdmDebug.entry("CliManager.updateTaskData()");

		boolean success = true;
		TaskIpcData tid = dataManager.cliUpdateTaskData();
		if (tid != null) {
			Command createTaskCmd = new Command(16684L);
			createTaskCmd.SetDestinationAddress("RDMSystemEngine");
			createTaskCmd.setCommandCompleteListener(this);
			// The Integer 4 is added before the task data, so they occupy input indices 0 and 1 in
			// that order.
			setCommandInputParameter(createTaskCmd, new Integer(4));
			setCommandInputParameter(createTaskCmd, tid);
			syncSend(createTaskCmd);

			if (createTaskCmd.ReturnCode() == 8211L) {
				success = true;
			}
			else {
				String sIpcErrMsg = (String) getCommandOutputParameter(createTaskCmd, 0);
				// When the receiver sent no key back, a fixed key is used so the bundle lookup
				// below still gets a name.
				if (sIpcErrMsg == null) {
					sIpcErrMsg = new String("RDM_errTaskUpdate_ServiceNodeException");
				}
				sErrorMessage = cliResourceBundle.getMessage("RDM_jopTaskUpdate_Fail") + cliResourceBundle.getMessage(sIpcErrMsg);
				success = false;
			}
		}
		else {
			success = false;
		}

		RdmDebug.exit("CliManager.updateTaskData()");
		return success;
	}

	/**
	 * Scans every registered task and returns the toid of the first whose title, in the default
	 * locale, equals taskTitle exactly; returns 0 when none does.
	 */
	private final long getTaskToidFromTitle(String taskTitle) {
		RdmDebug.entry("RdmCli.getTaskToidFromTitle(" + taskTitle + ')');

		long[] objectIds = TWGTask.getAllTaskIdentifiers();
		int i = 0;
		int j = 0;
		long lTaskToid = 0;
		while (i < objectIds.length) {
			TWGTask task = TWGTask.getTask(objectIds[i]);
			if (task != null) {
				if (task.getTitle(Locale.getDefault()).equals(taskTitle)) {
					lTaskToid = objectIds[i];
					break;
				}
			}
			i++;
		}
		RdmDebug.exit("RdmCli.getTaskToidFromTitle(" + lTaskToid + ')');

		return lTaskToid;
	}

	
	/**
	 * A name counts as unique only when getTask returns null for the toid found by title, which is
	 * 0 when no title matched; a null name is never unique.
	 */
	private final boolean taskNameUnique(String taskName) {
		RdmDebug.entry("CliManager.taskNameUnique(" + taskName + ')');

		boolean isUnique = false;
		
		if (taskName != null)
		{
			TWGTask task = TWGTask.getTask(getTaskToidFromTitle(taskName));
			if (task == null){
				isUnique =true;
			}
			
		}
		RdmDebug.exit("CliManager.taskNameUnique(" + isUnique + ')');

		return isUnique;
	}
	
	
	/**
	 * Returns true exactly when sErrorMessage is non-null and copies that result into bError.
	 */
	public boolean isError() {
		boolean iRet;
		int iNull = 1;
		if (sErrorMessage == null)
			iNull = 0;
		iRet = (iNull > 0);
		bError = iRet;
		return bError;
	}

	
	/**
	 * Passing null clears the error state, which is how validateUserParamKeys starts from a clean
	 * state.
	 */
	public void setErrorMsg(String msg) {
		sErrorMessage = msg;
		if (msg == null)
			bError = false;
		else
			bError = true;
	}
	
	
	/**
	 * A null message is concatenated as the text "null", so this is only meaningful after isError
	 * returns true.
	 */
	public String getErrorMsg() {
		RdmDebug.entryExit("CliManager.getErrorMsg()");
		return "RDMCLI-MSG: " + sErrorMessage;
	}
	
	
	/**
	 * Copies the data manager's error text into sErrorMessage when the task cannot be made, so it
	 * can be reported through getErrorMsg.
	 */
	public boolean canMakeTask() {
		RdmDebug.entry("CliManager.canMakeTask()");
		boolean isTaskCanMake = false;
		if (dataManager.cliCanMakeTask()) {
			isTaskCanMake = true;
		}
		else {
			isTaskCanMake = false;
			sErrorMessage = dataManager.cliGetErrorMsg();
		}

		RdmDebug.exit("CliManager.canMakeTask()");
		return isTaskCanMake;
	}
	
	/**
	 * Hands the info built by validateUserParamKeys to UserParamAdder; a result of 0 is treated as
	 * failure and sets an error message.
	 */
	public boolean createUserParam() {
		RdmDebug.entry("CliManager.validateUserParmKeys()");
        int iResult = UserParamAdder.getObject().addUserParam(userParamAdderInfo,  99);
        if (iResult == 0){
            sErrorMessage = cliResourceBundle.getMessage("RDM_errTaskUpdate_UserParamAdder_Add");
            return false;
        }		
		return true;
	}
	
	public void prepareOSDependentParam(ArrayList arrlOSDepend_Kiss_Values)
	{
		RdmDebug.entry("CliManager.prepareOSDependentParam()");
		dataManager.cliPrepareOSDependentParam(arrlOSDepend_Kiss_Values);
		RdmDebug.exit("CliManager.prepareOSDependentParam()");
	}
	
	/**
	 * Delegates validation of the "key=value" list to the data manager and copies its error text
	 * on failure.
	 */
	public boolean validateKeys(ArrayList arrlKey_Value) {
		RdmDebug.entry("CliManager.validateKeys()");
		
		boolean bRet = true;

		if (dataManager.cliValidateKeys(arrlKey_Value) == false) {
			bRet = false;
			sErrorMessage = dataManager.cliGetErrorMsg();
		}
		RdmDebug.exit("CliManager.validateKeys()");
		return bRet;
	}
	
	/**
	 * Splits a comma-separated "key=value" string into trimmed "key=value" entries, for example "
	 * a = 1 ,b=x=y" becomes "a=1" and "b=x=y". Each token must contain '=', or substring throws.
	 * An input with no tokens yields an empty list and appends RDMCLI028E to the error message.
	 */
	public ArrayList setKeysValues(String sKey_Value) {
		RdmDebug.entry("CliManager.setKeyValues()");

		ArrayList arrlKey_Value = new ArrayList();
		StringTokenizer st = new StringTokenizer(sKey_Value, ",");
		String sRet = null;

		while (st.hasMoreTokens()) {
			String sToken = st.nextToken();
			String sKey = sToken.substring(0, sToken.indexOf("=")).trim();
			String sValue = sToken.substring(sToken.indexOf("=") + 1, sToken.length()).trim();
			arrlKey_Value.add(sKey + '=' + sValue);
		}
		if (arrlKey_Value.isEmpty()) {
			// sRet is always null at this point, so only the first branch of the conditional is
			// taken.
			sRet = (sRet == null) ? "RDMCLI-MSG: " + cliResourceBundle.getMessage("RDMCLI028E") : sRet + "RDMCLI-MSG: " + cliResourceBundle.getMessage("RDMCLI028E");
			bError = true;
			sErrorMessage = sErrorMessage + sRet;
		}
		
		RdmDebug.exit("CliManager.setKeyValues()");
		return arrlKey_Value;
	}
	
	public String showCpRdmTaskUsage() {
		RdmDebug.entry("CliManager.showCpRdmTaskUsage()");
		String sUsageTemp = cliResourceBundle.getMessage("CPRDMTASK_TEMPLATE_USAGE");
		String sUsage = sUsageTemp + cliResourceBundle.getMessage("RULE_RDMTASK_TEMPLATE_USAGE");

		RdmDebug.exit("CliManager.showCpRdmTaskUsage()");
		return sUsage;
	}
	
	public String showChRdmTaskUsage() {
		RdmDebug.entry("CliManager.showChRdmTaskUsage()");
		String sUsageTemp = cliResourceBundle.getMessage("CHRDMTASK_TEMPLATE_USAGE");
		String sUsage = sUsageTemp + cliResourceBundle.getMessage("RULE_RDMTASK_TEMPLATE_USAGE");

		RdmDebug.exit("CliManager.showChRdmTaskUsage()");
		return sUsage;
	}
	
	/**
	 * Unlike the other usage texts, this one adds the parameter help the data manager builds for
	 * this template.
	 */
	public String showMkRdmTaskUsage() {
		RdmDebug.entry("CliManager.showUsage()");
		String sUsageTemp = cliResourceBundle.getMessage("MKRDMTASK_TEMPLATE_USAGE");
		String sUsage = sUsageTemp + cliResourceBundle.getMessage("RULE_RDMTASK_TEMPLATE_USAGE");
		String sRet = sUsage + dataManager.cliShowMkRdmTaskUsage(lTemplateId);

		RdmDebug.exit("CliManager.showUseage()");
		return sRet;
	}
	
	public String showChRdmStcUsage() {
		RdmDebug.entry("CliManager.showChRdmStcUsage()");
		return dataManager.cliShowChRdmStcUsage();
	}
	
	/**
	 * Instantiates className through its no-argument constructor and casts it to TaskDataManager.
	 * Any reflection failure is logged, its message is appended to sErrorMessage and null is
	 * returned; a null className sets RDMCLI019E instead.
	 */
	private final TaskDataManager getTaskDataManager(String className) {

		RdmDebug.entry("CliManager.getTaskDataManager()");

		TaskDataManager dataMgr = null;
		if (className != null) {
			try {
				Object obj = Class.forName(className).newInstance();
				dataMgr = (TaskDataManager) obj;
			}
			catch (ClassNotFoundException e) {
				RdmDebug.error("ClassNotFoundException", e);
				sErrorMessage += e.getMessage();
			}
			catch (InstantiationException e) {
				RdmDebug.error("InstantiationException", e);
				sErrorMessage += e.getMessage();
			}
			catch (IllegalAccessException e) {
				RdmDebug.error("IllegalAccessException", e);
				sErrorMessage += e.getMessage();
			}
		}
		else {
			sErrorMessage = new StringBuffer().append(cliResourceBundle.getMessage("RDMCLI019E")).append(className).toString();			
		}

		RdmDebug.exit("CliManager.getTaskDataManager()");
		return dataMgr;
	}
	
	/**
	 * Asks RDMSystemEngine, with command 16675 and the toid as its only input, for the task's
	 * command list; return code 8207 means success and the list is read from output parameter 0,
	 * any other code gives null.
	 */
	private final String getTaskCmdList(long toid) {

		RdmDebug.entry("CliManager.getTaskCmdList()");

		String strCmdList = null;

		Command retrieveCommand = new Command(16675L);
		retrieveCommand.SetDestinationAddress("RDMSystemEngine");
		setCommandInputParameter(retrieveCommand, new Long(toid));

		syncSend(retrieveCommand);
		
		if (retrieveCommand.ReturnCode() == 8207L) {
			strCmdList = (String) getCommandOutputParameter(retrieveCommand, 0);
		}
		else {
			RdmDebug.error("CliManager.retrieveCommandList() error return" + retrieveCommand.ReturnCode());
			RdmDebug.exit("CliManager.getTaskCmdList()");
			return null;
		}

		RdmDebug.exit("CliManager.getTaskCmdList()");

		return strCmdList;	
	}

	/**
	 * Loads the taskGeneral row for lToid into tgi and succeeds only when exactly one row matches;
	 * zero or several rows leave tgi unchanged and return false.
	 */
	private final boolean getTaskGeneralInfoFromDatabase(long lToid) {
		
		RdmDebug.entry("CliManager.getTaskGeneralInfoFromDatabase()");
		String sSql = "SELECT toid, templateId, taskDescription, bSkipSTCGrid, taskIgnoreQFailure, bRunOnConfiguredSystems, LastUpdate, ClientFailQDialogSetting, builtIn FROM taskGeneral WHERE toid = %1";

		sSql = RdmUtil.substituteSubstring(sSql, "%1", String.valueOf(lToid));
		String sClassName = "com.ibm.rdm.template.datacommon.TaskGeneralInfo";
		ArrayList array = queryTheDatabase(sSql, sClassName);
		if (array.size() == 1) {
			tgi = (TaskGeneralInfo) array.get(0);
			
 			// The loaded template id is replaced by this instance's template id, narrowed to int.
 			tgi.setTemplateId(((int)lTemplateId));
			RdmDebug.debug("setTaskName = "+ sTaskTitle);			
			RdmDebug.debug("setTemplateId = "+ lTemplateId);
			RdmDebug.exit("CliManager.getTaskGeneralInfoFromDatabase()");		
			return true;
		}

		RdmDebug.exit("CliManager.getTaskGeneralInfoFromDatabase()");

		return false;
	}
	
	/**
	 * Registers a new task with the task engine under the title held by the data manager and
	 * stores the new object id as that task's toid. Action 37 returns true at once without
	 * creating anything. Failure to read the properties resource returns false but leaves
	 * sErrorMessage unchanged.
	 */
	public boolean createTask() {
		RdmDebug.entry("CliManager.createTask()");
		boolean isTaskCreated = true;
		if (iAction == 37){			
			return isTaskCreated;
		}		
		
		Properties props = new Properties();
		InputStream stream = null;
		try {
			// The task properties come from the resource named by the util object; the lines below
			// add the id, parent and title on top of them.
			stream = TWGEnvironment.getResourceAsStream(utilObject.getPropertiesName());
			props.load(stream);
		}
		catch (IOException ioe) {
			isTaskCreated = false;
			RdmDebug.error("IOException " + ioe.getMessage());
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException ioe) {
					RdmDebug.error("IOException " + ioe.getMessage());
					isTaskCreated = false;
				}
				finally {
					stream = null;
				}
			}
		}
		
		/*
		 * Add at run time from User input...
		 */
		
		if (isTaskCreated) {		
			String taskTitle = dataManager.getTaskGeneralInfo().getTaskName();
			// A title already used by any task stops creation with RDMCLI004E followed by the
			// title.
			if (taskNameUnique(taskTitle)) {
				// The id is the parent task id, a '|' and the title; for parent "P" and title "T"
				// it starts as "P|T".
				props.put("TaskID",utilObject.getParentTaskID() + '|' + taskTitle);
				props.put("ParentTaskID", utilObject.getParentTaskID());			
				props.put("Title", taskTitle);
				// When that id is not yet known to the engine, the current time in milliseconds is
				// appended, so "P|T" becomes "P|T" followed by digits; an id that is already known
				// fails with RDMCLI004E.
				if (!TWGTask.isTaskID(props.getProperty("TaskID"))) {
					props.setProperty("TaskID", props.getProperty("TaskID")+ String.valueOf(System.currentTimeMillis()));				
					try {
						TWGDefaultTask dt = new TWGDefaultTask(props, "com.ibm.rdm.template.base.ExtensionLoader");
						dataManager.getTaskGeneralInfo().setToid(dt.ObjectID());
						RdmDebug.debug("new toid is:" + dt.ObjectID());
					}
					catch (TWGTaskCreationException twgtce) {
						isTaskCreated = false;
						sErrorMessage = "TWGTaskCreationException " + twgtce.getMessage();
					}
					catch (InvalidObjectIDException ioide) {				
						isTaskCreated = false;					
						sErrorMessage = "InvalidObjectIDException " + ioide.getMessage();
					}
				}
				else {
					isTaskCreated = false;
					sErrorMessage = cliResourceBundle.getMessage("RDMCLI004E") + taskTitle;
				}			
			}
			else {
				isTaskCreated = false;
				sErrorMessage = cliResourceBundle.getMessage("RDMCLI004E") + taskTitle;				
			}
		}
		
		RdmDebug.exit("CliManager.createTask()");
		return isTaskCreated;
	}
	
	/**
	 * Reads the template's toid into lTemplateToid from the first returned row; no row sets
	 * RDMCLI007E with the upper-cased package name and returns false.
	 */
	private final boolean getTemplateToid() {
		RdmDebug.entry("CliManager.getTemplateToid()");
		String sSql = "SELECT TemplateToid FROM Template WHERE TemplateID = " + lTemplateId;
		ArrayList array = queryTheDatabase(sSql, "com.ibm.rdm.base.DbColumnReturnSingleLong");

		boolean isSucceed = false;
		if (array != null && !array.isEmpty()) {
			isSucceed = true;
			lTemplateToid = ((DbColumnReturnSingleLong) array.get(0)).getValue();
		}
		else {
			// sPackageName must be non-null here, since toUpperCase is called on it.
			sErrorMessage = cliResourceBundle.getMessage("RDMCLI007E") + sPackageName.toUpperCase();
		}
		RdmDebug.exit("CliManager.getTemplateToid()");
		return isSucceed;
	}
	
	/**
	 * Builds the data manager and loads the data the action code needs. Actions 30, 90 and 91 stop
	 * after building it, 35 prepares from the template's own toid, and 37 and 34 prepare from the
	 * task toid and also load the task's parameter data. Any other action stops after building it,
	 * like the first group.
	 */
	public void prepareDataManagerObject(){
		RdmDebug.entry("CliManager.prepareDataManagerObject()");
		dataManager = this.getTaskDataManager(utilObject.getDataManagerClassName());
		if (dataManager == null){
			sErrorMessage = cliResourceBundle.getMessage("RDMCLI019E");
			RdmDebug.exit("CliManager.prepareDataManagerObject(Failed)");
			return;
		}
		if (iAction == 30){				
			return;
		}
		else if (iAction == 90 || iAction == 91){				
			return;
		}
		else if (iAction == 35){		
			if (getTemplateToid()) {
				// For action 35 the template's toid is used in place of a task toid, both to read
				// general info and to fetch the command list.
				if (getTaskGeneralInfoFromDatabase(lTemplateToid)) {
					String taskCmdList = getTaskCmdList(lTemplateToid);
					if (taskCmdList != null) {
						dataManager.setInstanceCommandList(taskCmdList);
					}
					else {
						// A missing command list only records an error; preparation continues, and
						// a later failure overwrites this message.
						sErrorMessage = cliResourceBundle.getMessage("RDMCLI006E") + sPackageName.toUpperCase();
					}
					dataManager.cliSetData(tgi, lTemplateToid,lTaskCopyFromToid,iAction,utilObject);
					if (!dataManager.cliPrepareDataInfo()) {
						sErrorMessage = cliResourceBundle.getMessage("RDMCLI023E");					
					}
				}
				else {
					sErrorMessage = cliResourceBundle.getMessage("RDMCLI022E");
				}
			}
			else{
				sErrorMessage = cliResourceBundle.getMessage("RDMCLI022E");
			}
			RdmDebug.exit("CliManager.prepareDataManagerObject(error is )" + sErrorMessage);
			return;
		}
		else if (iAction == 37 || iAction == 34) {
			if (getTaskGeneralInfoFromDatabase(lTaskToid)) {				
				// The stored title is replaced by the one given to the constructor before the data
				// is handed to the data manager.
				tgi.setTaskName(sTaskTitle);
				String taskCmdList = getTaskCmdList(lTaskToid);
				if (taskCmdList != null) {
					dataManager.setInstanceCommandList(taskCmdList);
				}
				else {
					sErrorMessage = cliResourceBundle.getMessage("RDMCLI006E") + sPackageName.toUpperCase();
				}
				dataManager.cliSetData(tgi, lTemplateToid,lTaskCopyFromToid,iAction,utilObject);
				if (!dataManager.cliPrepareDataInfo()) {
					sErrorMessage = cliResourceBundle.getMessage("RDMCLI023E");
				}
				// Called whatever cliPrepareDataInfo returned, so its failure message can be the
				// one left even if this step runs.
				dataManager.cliPrepareTaskParamData();		
			}
			else {
				sErrorMessage = cliResourceBundle.getMessage("RDMCLI022E");			
			}
			RdmDebug.exit("CliManager.prepareDataManagerObject(error is )" + sErrorMessage);
			return;
		}
	}
	
	
	/**
	 * Loads the validator class named in the template's ValidationDriver column and returns a new
	 * instance, or null when the column is empty or the class cannot be loaded or created. If
	 * several rows come back, the last one's value is used.
	 */
	private final TaskValidationBase getValidationObject() {
		TaskValidationBase validationBase = null;
		String sValidationDriver = null;
		String sql = "SELECT Template.ValidationDriver FROM Template WHERE TemplateId = "	+ String.valueOf(lTemplateId);
		ArrayList array = queryTheDatabase(sql, "com.ibm.rdm.base.DbColumnReturnSingleString");
		for (int i = 0; i < array.size(); i++) {
			DbColumnReturnSingleString temp = (DbColumnReturnSingleString) array.get(i);
			sValidationDriver = temp.getValue();
		}
		if (sValidationDriver == null || sValidationDriver.length() <= 0)
			return validationBase;
		Class validatorClass = null;
		try {
			validatorClass = Class.forName(sValidationDriver);
			try {
				validationBase = (TaskValidationBase) validatorClass.newInstance();
			}
			catch (InstantiationException instantiationexception) {
				RdmDebug.error("InstantiationException " + instantiationexception.getMessage());
			}
			catch (IllegalAccessException illegalaccessexception) {
				RdmDebug.error("IllegalAccessException " + illegalaccessexception.getMessage());
			}
		}
		catch (ClassNotFoundException classnotfoundexception) {
			RdmDebug.error("ClassNotFoundException " + classnotfoundexception.getMessage());
		}
		return validationBase;
	}

/**
 * Parses the "key=value" entries for a new user parameter and, when they pass, stores the result
 * in userParamAdderInfo for createUserParam. UserParmName is required and must not match an
 * existing parameter in any case. A DirectorQuery value counts only when it equals one of
 * sDirectorQueries ignoring case, and then also becomes the default value. Returns false with the
 * error message set on any failure.
 */
public boolean validateUserParamKeys(ArrayList arrlKey_Value, String sDirectorQueries[]) {
		
		RdmDebug.entry("CliManager.validateUserParamKeys()");		
		UserParamAdderInfo upInfo = null;
		ArrayList arrlParm = null;
		int dataType_i;
		String sParmName = null;
		String value;
		String sParmDesc = "";
		String sDefaultValue = "";
		String sDirectorQuery = null;
		// Defaults without keys: data type 3, shown in the configuration grid and not read-only.
		int iShownInStc = 1;
		int iReadOnly = 0;
		int iDataType = 3;
		
		arrlTemplateParam = getTemplateParamArrayList();
			
		setErrorMsg(null);
		
		// The loop ends at the first entry that sets an error, so later keys are not read.
		for (int i=0; i < arrlKey_Value.size() && !isError(); i++){
			String sTemp = (String) arrlKey_Value.get(i);
			String sKeyName = sTemp.substring(0, sTemp.indexOf("="));
			String sKeyValue = sTemp.substring(sTemp.indexOf("=") + 1);
			RdmDebug.debug("" + sKeyName + "=" + sKeyValue);
			
			// Only this key is matched case-sensitively; the other keys are compared ignoring
			// case.
			if (sKeyName.equals("UserParmName")){				
				if (checkParmNameExists(sKeyValue) > 0) {
					setErrorMsg(cliResourceBundle.getMessage("RDMCLI230E"));
					RdmDebug.error("Invalid: ParmName exists.");
					break;
				}
				else {
					setErrorMsg(null);
					// A name rejected here is still stored in sParmName, but the error set stops
					// the loop and the method returns false below.
					switch (ParamValidator.validateUserParamName(sKeyValue)) {
						case 1 :									
								setErrorMsg(cliResourceBundle.getMessage("RDM_DialogUserParamEnter_InvalidParamName"));
							break;
						case 2 :											
								setErrorMsg(cliResourceBundle.getMessage("RDM_DialogUserParamEnter_ParamNameTooLong"));
							break;
						case 3 : 									
								setErrorMsg(cliResourceBundle.getMessage("RDM_DialogUserParamEnter_ParamNameInvalidCharacters"));
							break;
						default :
							RdmDebug.debug("sKeyValue is OK" + sKeyValue);
					}
					sParmName = sKeyValue;
				}
			}
			else if (sKeyName.equalsIgnoreCase("DataType")){				
				// The input code maps to the stored type: "1" to 1, "2" to 3, "3" to 6 and "4" to
				// 8; each code also accepts its localized label. Any other value leaves the type
				// unchanged.
				if (sKeyValue.equals("1") || sKeyValue.equalsIgnoreCase(cliResourceBundle.getMessage("RDM_DialogUserParamEnter_cbiInt"))){
					iDataType = 1;
				}
				else if (sKeyValue.equals("2") || sKeyValue.equalsIgnoreCase(cliResourceBundle.getMessage("RDM_DialogUserParamEnter_cbiString"))){
					iDataType = 3;
				}
				else if (sKeyValue.equals("3") || sKeyValue.equalsIgnoreCase(cliResourceBundle.getMessage("RDM_DialogUserParamEnter_cbiAlphaNum"))){
					iDataType = 6;
				}
				else if (sKeyValue.equals("4") || sKeyValue.equalsIgnoreCase(cliResourceBundle.getMessage("RDM_DialogUserParamEnter_cbiDirectorInv"))){
					// Director inventory query
					iDataType = 8; 
					//appear on the STC screen
					iShownInStc = 1;
					//read only
					iReadOnly = 1;
				}				
			}
			else if (sKeyName.equalsIgnoreCase("DefaultValue")){				
				sDefaultValue = sKeyValue;
			}
			else if (sKeyName.equalsIgnoreCase("Description")){				
				sParmDesc = sKeyValue;
			}
			else if (sKeyName.equalsIgnoreCase("StcConfigure")){			
				int iTemp = 0;
				// A verified true value gives shown 1 and read-only 0; anything else gives shown 0
				// and read-only 1, so the two flags always disagree.
				if (ParamValidator.verifyBoolean(sKeyValue) == 1){
					iTemp = 1;
				}
				iShownInStc = iTemp;
				iReadOnly = 1 -iShownInStc; 
			}
			else if (sKeyName.equalsIgnoreCase("DirectorQuery")){				
				for (int j= 0; j < sDirectorQueries.length; j++){
					if (sKeyValue.equalsIgnoreCase(sDirectorQueries[j])){
						sDirectorQuery = sKeyValue;
						sDefaultValue = sDirectorQuery;
						break;
					}
				}
			}			
		}
	
		if (isError()) {
			RdmDebug.exit("CliManager.validateUserParamKeys(Failed)");
			return false;	
		}
		/*
		 * just to make sure that everything entered before making the task so it does not break
		 */
		if (iDataType == 8 && sDirectorQuery == null) {
			setErrorMsg(cliResourceBundle.getMessage("RDMCLI233E"));
			RdmDebug.error("Director Query item not valid.");
		}
		// If both checks fail, the missing-name message replaces the query message because
		// setErrorMsg overwrites.
		if (sParmName == null) {
			setErrorMsg(cliResourceBundle.getMessage("RDMCLI232E"));
			RdmDebug.error("mkrdmuserparm \"UserParmName\" key missing.");			
		}
		if (isError()) {
			RdmDebug.exit("CliManager.validateUserParamKeys(Failed)");
			return false;	
		}
		
		userParamAdderInfo = new UserParamAdderInfo();
		userParamAdderInfo.setParmName(sParmName);
		userParamAdderInfo.setParmDesc(sParmDesc);
		userParamAdderInfo.setDefaultValue(sDefaultValue);
		userParamAdderInfo.setDataType(iDataType);
		userParamAdderInfo.setShownInStc(iShownInStc != 0);
		userParamAdderInfo.setReadOnly(iReadOnly != 0);
		// For example UserParmName=Foo, DataType=4 and a listed DirectorQuery give type 8, shown
		// true, read-only true, with task-only and send-to-client 0. Other types make task-only
		// follow the read-only flag, and leave send-to-client unset.
		if (iDataType == 8){
			userParamAdderInfo.setTaskOnly(0);
			userParamAdderInfo.setSendToClient(0);
		}
		else {
			userParamAdderInfo.setTaskOnly(iReadOnly);			
		}
		
		userParamAdderInfo.setTemplateId((int)lTemplateId);
		userParamAdderInfo.setNextIdKeyName(utilObject.getTemplateUserParameterNextKey());
		userParamAdderInfo.setAction("Add");
		
		RdmDebug.exit("CliManager.validateUserParamKeys(OK)");
		return true;		
	}
	
	/**
	 * Returns the id of the first cached template parameter whose name equals sParmName ignoring
	 * case, or 0 when there is none; callers treat a result above 0 as already existing.
	 */
	public int checkParmNameExists(String sParmName) {
		RdmDebug.entry("CliManager.checkParmNameExists()");
		int iParmId = 0;
		ArrayList arrlTemplatepList = getTemplateParamArrayList();
		for (int i = 0; i < arrlTemplatepList.size(); i++) {
			TemplateParamInfo tpInfo = (TemplateParamInfo) arrlTemplatepList.get(i);
			if (tpInfo.getParmName().equalsIgnoreCase(sParmName)){
				iParmId = tpInfo.getParmId();
				break;				
			}
		}
		RdmDebug.exit("CliManager.checkParmNameExists()");
		return iParmId;
	}

	/**
	 * Resets every field to its starting value before the constructor applies its arguments; the
	 * CLI message bundle is loaded here and must be an RDMResourceBundle for the cast to succeed.
	 */
	private final void this_() {
		dataManager = null;
		utilObject = null;
		sPackageName = null;
		iAction = 37;
		tgi = null;
		lTemplateId = 0;
		lTemplateToid = 0;
		lTaskToid = 0;
		lTaskCopyFromToid = 0;
		sTaskTitle = null;
	    cliResourceBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.cli.nls.CliNLS");
	    sErrorMessage = null;
	    bError = false;
	    userParamAdderInfo = null;
	    arrlTemplateParam = null;
	}


	public CliManager(int iAction, long lTemplateId, long lTaskCopyFromToid, long lTaskToid, TemplateUtilImplementor utilObject, String sPackageName, String sTaskTitle) {
		// Must run first, since the assignments below would otherwise be reset by it.
		this_();
		this.iAction = iAction; 
		this.lTemplateId = lTemplateId;
		this.lTaskCopyFromToid = lTaskCopyFromToid; 
		this.lTaskToid = lTaskToid; 
		this.utilObject = utilObject;
		this.sPackageName = sPackageName;
		this.sTaskTitle = sTaskTitle;
	}
}
