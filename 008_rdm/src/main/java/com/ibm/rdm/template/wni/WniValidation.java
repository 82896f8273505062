/*
 * Validates a Windows NT Intel task's parameters for every client by running a chain of field
 * validators. validateAllClients first calls querryValidateParameters, which reads the task's
 * workgroup (1012) and domain (1011) values and sets nJoinWorkgroup. That field then decides
 * whether the workgroup or the domain validator joins the chain, so the query must run before the
 * list is built. Queries go straight to the database on the server, or through the template
 * manager on the client.
 */
package com.ibm.rdm.template.wni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.validation.AbstractValidator;
import com.ibm.rdm.template.validation.CompanyNameValidator;
import com.ibm.rdm.template.validation.ComputerNameValidator;
import com.ibm.rdm.template.validation.DomainValidator;
import com.ibm.rdm.template.validation.LocalAccountValidator;
import com.ibm.rdm.template.validation.UniquenessValidator;
import com.ibm.rdm.template.validation.UserNameValidator;
import com.ibm.rdm.template.validation.WorkgroupValidator;
import com.ibm.rdm.template.wincommon.WinUtil;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Validates the parameters of a Windows NT Intel task for all clients.
 */

public class WniValidation extends AbstractValidator
	implements WniTemplateConstants
{
	/**
	 * Join mode for the current task: 1 when the workgroup value is non-empty, otherwise 0, which
	 * selects the domain check; written only by querryValidateParameters.
	 */
	int nJoinWorkgroup;
	RDMResourceBundle wniResourceBundle;
	/**
	 * Rebuilt on every validateAllClients call, with the template manager only when running on the
	 * client; used here to fetch the task's NIC rows.
	 */
	RDMDataManager dataManager;
/**
 * WniValidation default constructor.
 */
public WniValidation()
{
	super();
	
	initializeFields();
	
}
public boolean validateAllClients(long lToid,
                                      ArrayList arrayBulkData)
		                              
{
		RdmDebug.entry("WniValidation.validateAllClients(): Toid = " + lToid);
		
		if (isRunningOnServer() == true)
		{
			dataManager = new RDMDataManager();
		}
		else
		{
			dataManager = new RDMDataManager(getTemplateManager());
		}
		try {
		boolean bAllData = true;
		boolean bError = false;
		ArrayList fieldsToValidate = new ArrayList();
		//dont't return here right after query by the one fields
		//need to query all fields and get the value of join workgroup etc
		querryValidateParameters(lToid);
		AbstractValidator rowValidator = new WniRowValidator();
		rowValidator.setTemplateManager(getTemplateManager());
		rowValidator.setIsRunningOnServer(isRunningOnServer());
		fieldsToValidate.add(rowValidator);
		AbstractValidator validator = new CDKeyValidator();
		validator.setTemplateManager(getTemplateManager());
		validator.setIsRunningOnServer(isRunningOnServer());
		fieldsToValidate.add(validator);
        // Computer name (parm 1007) gets two checks: its format here and its uniqueness across
        // clients just below.
        validator = new ComputerNameValidator();
        validator.setParmId(1007);
        fieldsToValidate.add(validator);
        UniquenessValidator uValidator = new UniquenessValidator();
		uValidator.setParmId(1007);
		uValidator.setTemplateManager(getTemplateManager());
		uValidator.setIsRunningOnServer(isRunningOnServer());
        fieldsToValidate.add(uValidator);
        // Check values of join workgroup
		if(nJoinWorkgroup!=0){
        // Only one of the two join checks is added; for example, workgroup "WG" with an empty
        // domain gives nJoinWorkgroup 1, so parm 1012 is validated and 1011 is not.
        validator = new WorkgroupValidator();
        //validates the workgroup name to join
        validator.setParmId(1012);
        fieldsToValidate.add(validator);
        }else{
        validator = new DomainValidator();
        //validates the domain name to join
        validator.setParmId(1011);
        fieldsToValidate.add(validator);
        }
        //validates nic name and nic count
		ArrayList nics = dataManager.getTaskNicFromDatabase(lToid);//used for validation
		// The helper returns the list to carry on with, so the result replaces fieldsToValidate
		// rather than relying on in-place additions.
		fieldsToValidate = WinUtil.collectValidatorForNicParm(14,
                                    dataManager,
                                    nics,
                                    fieldsToValidate,
                                    getTemplateManager(),
                                    this.isRunningOnServer());
		validator = new LocalAccountValidator();
		validator.setParmId(1009);
		fieldsToValidate.add(validator);
		validator = new UserNameValidator();
        validator.setParmId(1002);
        fieldsToValidate.add(validator);
		validator = new CompanyNameValidator();
        validator.setParmId(1001);
        fieldsToValidate.add(validator);
        // Every validator runs, even after one fails, so all client problems are checked in one
        // pass; bAllData drops to false at the first failure and never returns to true.
        for(int i = 0;i<fieldsToValidate.size();i++){
        	AbstractValidator abstractValidator = (AbstractValidator)fieldsToValidate.get(i);
        	abstractValidator.setTaskId(lToid);
        	abstractValidator.setTemplateId(14);
        	boolean bData = abstractValidator.validateAllClients(lToid,arrayBulkData);
        	if(bData==false && bError == false){
        		bAllData=bData;
        		bError = true;
        	}
        }
		return bAllData;
		} catch (Exception e) {
			// Any exception makes the whole validation fail, including the StcFatalException
			// raised when both the workgroup and domain are empty.
			RdmDebug.error(e);
			RdmDebug.exit("WniValidation.validateAllClients(): Toid = " + lToid);
			return false;
		}
		
	}
	void querryValidateParameters(long lToid) throws SqlExecutorException,
																InvalidSqlResultException,
																StcFatalException
	{
		// Fetches only the workgroup and domain parameter rows of this task for template 14,
		// ordered by parmId.
		String sQuery = "SELECT taskParameter.parmId, " +
						"templateParameter.parmName, " +
						"taskParameter.taskValue, " +
						"taskParameter.taskColumnNumber " +
						"FROM taskParameter, templateParameter " +
						"WHERE (taskParameter.toid =" + lToid + " " + 
						"and taskParameter.parmId = templateParameter.parmId " +
						"and templateParameter.templateId = 14" +
						"and taskParameter.parmId " +
                               "in (" + 1012 +
                               "," + 1011 +
                               ")" + ")" + "ORDER BY taskParameter.parmId";
		String sReturnedClass = TaskParamInfo.class.getName();
		ArrayList alSingleData = new ArrayList();
        
        if (isRunningOnServer() == true)
        {
            RunDbAction runDbAction = getDbActionObj();
            alSingleData= runDbAction.queryDb(sQuery,sReturnedClass);
            
            int nReturnCode = runDbAction.getErrorCode();
            // Only code 16385 is accepted as a successful query; any other code is thrown as
            // SqlExecutorException.
            if (nReturnCode != 16385)
            {
            	throw new SqlExecutorException(nReturnCode);
            }
            runDbAction.closeConnection();
            runDbAction = null;
        }
        else // Running on the client
        {
        	// Query through the template manager
            TemplateManager templateManager = getTemplateManager();

            // The client path cannot query without a template manager, so it fails with a message
            // from the WNI bundle naming this method.
            if (templateManager == null)
            {
            	StcFatalException  stcFatalException = null;
            	
            	String sMsg = wniResourceBundle.getMessage("RDM_BaseQualStcFatalExc_NoTemplateMgr");
            	sMsg = sMsg + "querryValidateParameters()";
            	stcFatalException = new StcFatalException(sMsg);
            	throw stcFatalException;
            }

            alSingleData = templateManager.queryDb(sQuery,sReturnedClass);
        }
        String sWorkgroupName=null,sDomainName = null;
        // If a parameter appears in more than one row, the value from the last row read wins.
        for (int i = 0; i < alSingleData.size(); i++)
        {
        	TaskParamInfo taskParamInfo = (TaskParamInfo)alSingleData.get(i);
        	switch(taskParamInfo.getParmId()){
        	case 1012:
        		sWorkgroupName=taskParamInfo.getTaskValue();
        		break;
        	case 1011:
        		sDomainName= taskParamInfo.getTaskValue();
        		break;
        	default:
        		break;
        	}
        }
        
        // A task must name either a workgroup or a domain; when both are null or empty, validation
        // cannot choose a join check and stops here.
        if((sWorkgroupName == null || sWorkgroupName.length()==0)&&(sDomainName==null || sDomainName.length()==0))
        	{
        	String sMsg = wniResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
        	sMsg = sMsg + "querryValidateParameters() - sDomainName and sWorkGroupName";
        	StcFatalException stcFatalException= new StcFatalException(sMsg);
        	throw stcFatalException;
        	}
        else
        	{
        	// The workgroup takes priority when both are filled; for example, workgroup "WG" and
        	// domain "CORP" still give nJoinWorkgroup 1.
        	if(sWorkgroupName!=null && sWorkgroupName.length()!=0){
            	nJoinWorkgroup = 1; 
            }
            else{
            	nJoinWorkgroup = 0;
            }
        	}
        RdmDebug.exit("WniValidation.querryValidateParameters(): Toid = " + lToid);
       
	}
/**
 * ...Initialize any fields that are only set one time.
 */
private final void initializeFields()
{
    // Loaded once per instance; supplies the text of the fatal exception messages built in
    // querryValidateParameters.
    this.wniResourceBundle = 
		(RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.wni.nls.WniNLS");
}
}
