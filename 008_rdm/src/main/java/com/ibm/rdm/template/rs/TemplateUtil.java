package com.ibm.rdm.template.rs;

import com.ibm.rdm.template.base.TemplateUtilBase;
import com.ibm.rdm.template.base.TemplateUtilImplementor;

/**
 *	Template Utility class.  Contains helpful information for a template that might be needed by code external to the template manager.
 */
public class TemplateUtil extends
		TemplateUtilBase 
	implements
		TemplateUtilImplementor,
		RsTemplateConstants
{
	/**
	 * These values must match RsTemplateManager: bundle RsNLS, template id 17 and
	 * RsInstance.properties.
	 */
	public TemplateUtil()
	{
		super();

		nlsBundle = "com.ibm.rdm.template.rs.nls.RsNLS";
		iTemplateId = 17;

		sTemplateUserParameterNextKey = "RsUserParamNextId";
		sTemplateStructuredTableParameterNextKey = "RsStructuredTableParamNextId";

		// Db tables affected by task
		arrlTaskTableNames.add("TaskGeneral");
		arrlTaskTableNames.add("TaskParameter");
		arrlTaskTableNames.add("StcClientTaskData");
		arrlTaskTableNames.add("StcRefColumnByTask");

		sDataManagerClassName = "com.ibm.rdm.template.rs.RsDataManager";
		
		sPropertiesName = "com/ibm/rdm/template/rs/RsInstance.properties";
		
		sParentTaskID = "ibm|rdm|Remote Storage Configuration";
	}

}
