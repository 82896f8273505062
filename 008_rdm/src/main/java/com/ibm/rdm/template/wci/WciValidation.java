/*
 * Validates a Wci task's per-client parameters before the task runs. validateAllClients first
 * reads the task's domain and workgroup values through querryValidateParameters, which sets
 * nJoinWorkgroup. It then builds an ordered list of AbstractValidator instances: computer name,
 * uniqueness, CD key, workgroup or domain, the NIC validators, local account, user name and
 * company name. Each one gets the task id and template id 13 and runs against the same client
 * list. The query goes to a RunDbAction connection on the server and to the TemplateManager
 * otherwise, and the nested CDKeyValidator attaches an error message to each client whose product
 * key has the wrong format.
 */
package com.ibm.rdm.template.wci;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.validation.AbstractValidator;
import com.ibm.rdm.template.validation.CompanyNameValidator;
import com.ibm.rdm.template.validation.ComputerNameValidator;
import com.ibm.rdm.template.validation.DomainValidator;
import com.ibm.rdm.template.validation.InvalidPropertyException;
import com.ibm.rdm.template.validation.LocalAccountValidator;
import com.ibm.rdm.template.validation.UniquenessValidator;
import com.ibm.rdm.template.validation.UserNameValidator;
import com.ibm.rdm.template.validation.WorkgroupValidator;
import com.ibm.rdm.template.wincommon.WinUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

public class WciValidation extends  AbstractValidator  implements WciTemplateConstants{
	/**
	 * Set only by querryValidateParameters: 1 when a workgroup name is present, 0 otherwise.
	 * validateAllClients reads it to choose between the workgroup and the domain validator.
	 */
	int nJoinWorkgroup;
	/**
	 * Loaded from the WciNLS bundle in the constructor; querryValidateParameters builds its
	 * exception messages from it.
	 */
	RDMResourceBundle  wciResourceBundle;
	RDMDataManager dataManager;
	/**
	 * Returns true only if every validator accepts the list. Any exception is logged and turns
	 * into false, including the StcFatalException thrown when neither a workgroup nor a domain is
	 * set.
	 */
	public boolean validateAllClients(  long toid, 	ArrayList clientList){		
		// The data manager is rebuilt on each call: standalone on the server, and wrapping the
		// template manager on the client. It supplies the task's NIC rows below.
		if (isRunningOnServer()){
			dataManager=new RDMDataManager();			
		}
		else{
			dataManager=new RDMDataManager(getTemplateManager());			
		}
		
		try {
			System.out.print("WciValidation");
			boolean ret = true;		
			ArrayList parmValidators = new ArrayList(); 
			// Must run before the branch below because it sets nJoinWorkgroup; if it throws, no
			// validator runs and the method returns false.
			querryValidateParameters(toid);
			
			ComputerNameValidator cpValidator = new ComputerNameValidator();
			cpValidator.setParmId(1007); 	
			parmValidators.add(cpValidator);
			
			// Checks the same parameter id 1007 as the computer name validator, and also receives
			// the template manager and the server flag.
			UniquenessValidator 	uniquValidator=new UniquenessValidator();
			uniquValidator.setParmId(1007);	
			uniquValidator.setTemplateManager(getTemplateManager());	
			uniquValidator.setIsRunningOnServer(isRunningOnServer());
			parmValidators.add(uniquValidator);
			
			
			CDKeyValidator cKeyValidator = new CDKeyValidator(this);		
			cKeyValidator.setTemplateManager(getTemplateManager());
			cKeyValidator.setIsRunningOnServer(isRunningOnServer());
		
			parmValidators.add(cKeyValidator);
			
			// A workgroup wins when both names are set, because nJoinWorkgroup is 1 whenever the
			// workgroup value is non-empty.
			if( nJoinWorkgroup != 0 ) {
				//  workgroup
				WorkgroupValidator workgroupValidator = new WorkgroupValidator();				
				workgroupValidator.setParmId(1012); 
				parmValidators.add(workgroupValidator);
					  
			} else {
				// domain 
				DomainValidator  domainValidator = new DomainValidator();		
				domainValidator.setParmId(1011); 
				parmValidators.add(domainValidator); 		
			}
			
			
			//special validator for nic
			ArrayList nicParm =  	 dataManager.getTaskNicFromDatabase(toid);
			// The returned list replaces the local one, so the validators added after this call
			// come after whatever it returns.
			parmValidators = WinUtil.collectValidatorForNicParm(13,dataManager,
																nicParm,parmValidators,getTemplateManager(),isRunningOnServer());
			
			
			
	
			LocalAccountValidator localAccountValidator = new LocalAccountValidator();
			localAccountValidator.setParmId(1009);
			parmValidators.add(localAccountValidator);			

			UserNameValidator userNameValidator = new UserNameValidator();
			userNameValidator.setParmId(1002);
			parmValidators.add(userNameValidator);
			
			CompanyNameValidator companyNameValidator = new CompanyNameValidator();
			companyNameValidator.setParmId(1001);
			parmValidators.add(companyNameValidator);
			
	
			boolean isValid;
			int nSetRet = 1;
			// The loop does not stop at the first failure, so every validator runs against the
			// whole client list.
			for(int i=0;i<parmValidators.size();i++){
				AbstractValidator aV = (AbstractValidator)parmValidators.get(i);	
				
				aV.setTaskId( toid );
				aV.setTemplateId( 13 );
				
				isValid = aV.validateAllClients(toid,clientList);
				if( !isValid && nSetRet!=0 )  { // if any invalid, ret is false and the folowing "true" will make no sense
					ret = isValid;
					nSetRet = 0;  // only the first invalid result can set ret false
				}
			}
			return ret;
		}
		catch( Exception e ) {
			RdmDebug.error( e );
			RdmDebug.exit( "WciValidation.validateAllClients(): Toid = " + toid );
		}
		return false;
	}
	
	/**
	 * Reads the workgroup and domain values of task toid for template 13, requires at least one of
	 * them to be non-empty, and records which one the task joins.
	 */
	void querryValidateParameters( long toid )
		throws com.ibm.rdm.template.stc.SqlExecutorException, 
		com.ibm.rdm.template.stc.InvalidSqlResultException, 
			com.ibm.rdm.template.stc.StcFatalException		
	{			  
		
		String querryStr = "SELECT taskParameter.parmId, templateParameter.parmName, taskParameter.taskValue, taskParameter.taskColumnNumber" + 
		" FROM taskParameter, templateParameter"  
		+ " WHERE (taskParameter.toid =" + toid								
		+		" and taskParameter.parmId = templateParameter.parmId"			
		+       " and templateParameter.templateId = "+13
		+		" and taskParameter.parmId in ("
		+				 1012			
		+				 ","				
		+				 1011			
		+				 "))"
		+		"ORDER BY taskParameter.parmId"; 
		
		
		
		java.util.ArrayList taskParamList=new java.util.ArrayList();
		
		String sDomainName = null;
		String sWorkGroupName = null;
		String classNameStr=null;
		// The array type is resolved once and cached in the static field. loadClass with flag
		// false returns its component type, so classNameStr becomes the TaskParamInfo class name,
		// and queryDb uses that name for its rows.
		Class c=WciValidation.taskParamInfoClass;					  
		if (c==null) {
		c=loadClass("[Lcom.ibm.rdm.template.datacommon.TaskParamInfo;", false);
		WciValidation.taskParamInfoClass=c;			  
		}
		classNameStr=c.getName();	
		ArrayList paraInfoList = new ArrayList();
		
		if (isRunningOnServer()) {
			
		RunDbAction dbActionObj=getDbActionObj();
		try {
		paraInfoList = dbActionObj.queryDb(querryStr, classNameStr);
		int errCode=dbActionObj.getErrorCode();
		// 16385 is the only error code treated as success; any other code is thrown, and the
		// connection is closed either way.
		if (errCode!=16385){
		throw new com.ibm.rdm.template.stc.SqlExecutorException(errCode);	
		}
		taskParamList=paraInfoList;
		} finally {
		dbActionObj.closeConnection();
		}
		dbActionObj=null;
		}
		else{
		// Off the server a template manager is required; without one the method throws
		// StcFatalException with a message taken from the bundle.
		TemplateManager templateManager=getTemplateManager();
		if (templateManager==null){
		String msg=wciResourceBundle.getMessage("RDM_BaseQualStcFatalExc_NoTemplateMgr");
		msg=msg+"querryValidateParameters()";
		throw new com.ibm.rdm.template.stc.StcFatalException(msg);
		}
		paraInfoList=templateManager.queryDb(querryStr, classNameStr);	
		taskParamList=paraInfoList;			   
		}		
				
		int taskParamListSize=taskParamList.size(); 
		for ( int i=0 ; i < taskParamListSize ; i++)  
		{	
			TaskParamInfo paramInfo = (TaskParamInfo)taskParamList.get(i);
			// Rows with other parameter ids are ignored; if a parameter appears twice, the value
			// from the later row is kept.
			switch( paramInfo.getParmId() ){
          	case  1011:
          		sDomainName = paramInfo.getTaskValue(); 
          		break; 					
         	case  1012:		  
         			sWorkGroupName = paramInfo.getTaskValue();
         			break;
         	}
		  
		} 		 
			
		
		// either a workgroup or a domain name is required
		if(
				(  ( sWorkGroupName == null || sWorkGroupName.length()==0) 
					&&
				   ( sDomainName == null ||	sDomainName.length()==0 )) )
		{
				String msg=wciResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
				msg=msg+"querryValidateParameters() - sDomainName and sWorkGroupName";
				throw new com.ibm.rdm.template.stc.StcFatalException(msg);
		}
	
		

		// Example: workgroup "WG" with domain "CORP" gives 1, while an empty workgroup with domain
		// "CORP" gives 0.
		if(  sWorkGroupName != null && sWorkGroupName.length()!= 0 ){					
					nJoinWorkgroup = 1; // join a workgroup
		}
		else{
			nJoinWorkgroup = 0; // join a domain
		}
		
}

	
	  static Class taskParamInfoClass;	
	  /**
	   * With flag true the class named by s is returned as is. With flag false its component type
	   * is returned, which is null for a non-array name. A missing class is rethrown as
	   * NoClassDefFoundError.
	   */
	  static Class loadClass(String s, boolean flag)
	    {
	        try
	        {
	            Class class1 = Class.forName(s);
	            if(!flag)
	                class1 = class1.getComponentType();
	            return class1;
	        }
	        catch(ClassNotFoundException classnotfoundexception)
	        {
	            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
	        }
	    }
	  
	  
	  private final void initResourceBundle()
	  {
		  wciResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.wci.nls.WciNLS");
	  }	  
	  
	
	public WciValidation(){
		initResourceBundle();
	}

	/**
	 * Accepts no validator properties: setValidatorProperty throws InvalidPropertyException for
	 * any name and value.
	 */
	static class CDKeyValidator extends AbstractValidator implements TaskCommonConstants,StcConstants,WciTemplateConstants {
		RDMResourceBundle  wciResourceBundle;
		String sFailureReason;
		RDMDataManager dataManager;
		final WciValidation owner;	

		public void setValidatorProperty( String sPropName, String sPropValue)
			throws com.ibm.rdm.template.validation.InvalidPropertyException 
		{	
			throw new com.ibm.rdm.template.validation.InvalidPropertyException( sPropName, sPropValue );   	
		}
	
		
	
		
		/**
		 * Checks parameter 1006 of each client, and an empty value is skipped. A value that fails
		 * ParamValidator.verifyMSProductKeyFormat sets the result to false and adds an HTML
		 * ErrorMessage under the task name to that client. Checking continues through the rest of
		 * the list, so each bad client gets its own error. Any exception is logged and returns
		 * false.
		 */
		public boolean validateAllClients(  long toid, 	ArrayList clientList){
			
			if (isRunningOnServer()){
				dataManager=new RDMDataManager();
				
			}
			else{
				dataManager=new RDMDataManager(getTemplateManager());
				
			}
			
			try {
				boolean ret = true;
				// Iterate client list
				Iterator clientListIt = clientList.iterator();
				while( clientListIt.hasNext() )  {
					// Get next client object
					ClientMachine client = (ClientMachine) (clientListIt.next());
					// Get CD key
					String clientKey = client.getParameter(1006);
					// Check to see if empty
					if( clientKey.length() != 0 ) {
						if( !ParamValidator.verifyMSProductKeyFormat(clientKey) ) {
							// Incorrect format
							ret = false;
							sFailureReason = new StringBuffer("<html>")
								.append(wciResourceBundle.getMessage("RDM_validateError_msProductKeyNotRecognized"))
								.append("<p>")
								.append(wciResourceBundle.getMessage("RDM_validateError_msProductKeyFormat"))
								.append("<p>")
								.append(wciResourceBundle.getMessage("RDM_validateError_msProductKeyExample"))
								.append("</html>")
								.toString();
							ErrorMessage errorMsg = new ErrorMessage(getTaskName(), sFailureReason);							
							client.addErrorObject(errorMsg);							
						}
					}					
				}		
				return ret;		
			}			
			catch (Exception e)  {
				RdmDebug.error(e);	
			}
			return false;
		}
		
		private final void initResourceBundle()
		  {
			  wciResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.wci.nls.WciNLS");
		  }
	    /**
	     * The resource bundle must be loaded here because the failure message in
	     * validateAllClients is built from it.
	     */
	    CDKeyValidator(WciValidation wcivalidation)	{
	    	owner = wcivalidation;
			initResourceBundle();
		}

	}
}
