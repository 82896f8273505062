/*
 * Decides pass or fail for a task across a list of clients by running the validators that fit the
 * task's type. The type comes from the taskParameter table. It is read through a RunDbAction when
 * isRunningOnServer is true, and through the template manager otherwise. Each chosen validator
 * gets the same template manager and server flag, then template id 17 and the task id, before it
 * runs.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.TaskParamInfo3;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.validation.AbstractValidator;
import com.ibm.rdm.template.validation.UniquenessValidator;

import java.util.ArrayList;
import java.util.ResourceBundle;

public class RsValidation extends AbstractValidator implements RsTemplateConstants {

	/**
	 * Overwritten on each validateAllClients call with the value read for that call's toid.
	 */
	int tasktype; // get tasktype
	RDMResourceBundle rsResourceBundle;
	static Class taskParamInfo3Class;

	/**
	 * run the validators for the task's type against all clients
	 */
	public boolean validateAllClients(long toid, ArrayList clients) {
		RdmDebug.entry("RsValidation.validateAllClients(): Toid = " + toid);
		try {
			ArrayList validators = new ArrayList();
			boolean alldone = true;
			boolean firstFailed = false;

			// Type 6 adds the LUN size validator. Type 4 adds the image name validator with
			// imageExists "false". Type 5 adds the not-blank validator. Types 4 and 5 also add
			// uniqueness on parm 1009. For example, type 4 runs two validators, and any other type
			// runs none and returns true.
			tasktype = getTaskType(toid);


			// add LUN Size Validator to validate the size of the lun
			if (tasktype == 6) {
		
				RsLunSizeValidator lunsizevalidator = new RsLunSizeValidator();
				lunsizevalidator.setTemplateManager(getTemplateManager());
				lunsizevalidator.setIsRunningOnServer(isRunningOnServer());
				validators.add(lunsizevalidator);
			}
			
			// add image validator to validate the image originally used
			if (tasktype == 4) {
			RsImageNameValidator imgvalidator = new RsImageNameValidator();
			  imgvalidator.setValidatorProperty("imageExists", "false");
			  imgvalidator.setTemplateManager(getTemplateManager());
			  imgvalidator.setIsRunningOnServer(isRunningOnServer());
			validators.add(imgvalidator);
			} 
			// add image validator to validate the first image entered is not blank
			if (tasktype == 5) {
				RsImageNotBlankValidator imgblankval = new RsImageNotBlankValidator();
				imgblankval.setTemplateManager(getTemplateManager());
			    imgblankval.setIsRunningOnServer(isRunningOnServer());
				validators.add(imgblankval);
			}
			
			// uniqueness validator for image and profile tasks
			if ((tasktype == 4 || tasktype == 5)) {
				UniquenessValidator unique = new UniquenessValidator();
				unique.setParmId(1009);
				unique.setTemplateManager(getTemplateManager());
			    unique.setIsRunningOnServer(isRunningOnServer());
				validators.add(unique);
			}
			
			// Every validator runs even after a failure. alldone turns false at the first failure
			// and stays false, so results true, false, true give false.
			for (int i = 0; i < validators.size(); i++) {
				AbstractValidator curVal = (AbstractValidator) validators.get(i);

				// run validation
				curVal.setTemplateId(17);
				curVal.setTaskId(toid);
				boolean donetest = curVal.validateAllClients(toid, clients);

				// if validation fails, use the first one that failed for errors
				if ((!donetest) && (!firstFailed)) {
					alldone = donetest;
					firstFailed = true;
				}
			}

			return alldone;
		} catch (Exception e) {
			RdmDebug.error(e);
			RdmDebug.exit("RsValidation.validateAllClients(): Toid = " + toid);
			return false;
		}
	}

	//gets the task type given a toid
	int getTaskType(long ltoid) throws SqlExecutorException, InvalidSqlResultException, StcFatalException {

		ArrayList listTaskTypeInfo;
		String sql = new StringBuffer("SELECT taskParameter.parmId, taskParameter.taskValue FROM taskParameter WHERE (taskParameter.toid =").append(ltoid).append(" and taskParameter.parmId=1011)").toString();

		Class class$ = taskParamInfo3Class;
		if (class$ == null) {
			taskParamInfo3Class = class$ = classForName("[Lcom.ibm.rdm.template.datacommon.TaskParamInfo3;",false);
		}
        String className = class$.getName();		
		listTaskTypeInfo = new ArrayList();   

		if (isRunningOnServer())
		{   			
			// run the service node version
			RunDbAction runSql = getDbActionObj();

			listTaskTypeInfo = runSql.queryDb(sql, className);

			int errorCode = runSql.getErrorCode();
			// A RunDbAction error code other than 16385 is thrown as SqlExecutorException.
			if(errorCode != 16385)
			{
				throw new SqlExecutorException(errorCode);
			}
			runSql.closeConnection();
			runSql = null;
		}
		else
		{
			// Running in an RDM program
			TemplateManager mgr = getTemplateManager();
			// Without a template manager the type cannot be read, so a StcFatalException is
			// thrown. Its message is the bundle header followed by the method name.
			if (mgr == null)
			{
				String sErrHeader = rsResourceBundle.getMessage("RDM_BaseQualStcFatalExc_NoTemplateMgr");
				String sErrMessage = new StringBuffer().append(sErrHeader).append("getTaskType()").toString();
				throw new StcFatalException(sErrMessage);
			}

			listTaskTypeInfo = mgr.queryDb(sql, className);
		}

		// Unlike RsTemplateManager.getTaskType, which returns 0, a missing type row here throws
		// StcFatalException. A non-numeric value still throws NumberFormatException from parseInt.
		if (listTaskTypeInfo.size() == 0)
		{
			String sErrHeader = rsResourceBundle.getMessage("RsVal_NoTaskType");
			String sErrMessage = new StringBuffer().append(sErrHeader).append("getTaskType()").toString();
			throw new StcFatalException(sErrMessage);
		} else
		{
			TaskParamInfo3 rsInfo = (TaskParamInfo3) listTaskTypeInfo.get(0);
			return Integer.parseInt(rsInfo.getTaskValue());
		}

	}
	/**
	 * Loads the named array class and returns its component type when buildInType is false. A
	 * missing class becomes NoClassDefFoundError.
	 */
	static Class classForName (String name, boolean buildInType)
	{
		try
		{
			Class retVal = null;
			retVal = Class.forName(name);
			if (!buildInType)
				retVal = retVal.getComponentType();
			return retVal;
		} catch (ClassNotFoundException x)
		{
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
	
	
	private final void initFields() {
		// The bundle is loaded once at construction and supplies the error headers used by
		// getTaskType.
		rsResourceBundle = (RDMResourceBundle) (Object) ResourceBundle.getBundle("com.ibm.rdm.template.rs.nls.RsNLS");
	}
	public RsValidation() {
		super();
		initFields();
	}

}
