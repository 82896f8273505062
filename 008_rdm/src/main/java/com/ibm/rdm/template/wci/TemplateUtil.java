package com.ibm.rdm.template.wci;

import com.ibm.rdm.template.base.TemplateUtilBase;
import com.ibm.rdm.template.base.TemplateUtilImplementor;

/**
 * TemplateUtil class to handle creating task specific objects.
 */
public class TemplateUtil extends TemplateUtilBase
			  implements TemplateUtilImplementor, WciTemplateConstants
{	
	/**
	 * Constructor sets values used by the base class functions to do 
	 * common tasks.
	 */
	public TemplateUtil(){
	    //NLSBundle used for error messages in base class
	    String sNlsClass = "com.ibm.rdm.template.wci.nls.WciNLS";
  	    // Every value set here is read by the base class. The constructor must therefore set them
  	    // all before any base class operation runs.
  	    nlsBundle = sNlsClass;
  	    
  	    // This templateId determines which template this is
  	    iTemplateId = 13;
  	    
  	    // Set the names of this template's image table and the rdm table for retrieval actions
  	    sTemplateImageTableName = "DonorImage";
  	    sRdmImageTableLastKey = "DonorImage";
  	    
  	    // Sets the names of this template's UserParamNextId and StructuredParamNextId table keys
  	    sTemplateUserParameterNextKey = "WciUserParamNextId";
  	    sTemplateStructuredTableParameterNextKey = "WciStructuredParamNextId";
  	    
  	    // The Image table names are added to the base class list
  	    // The list should have the current image tables plus any added in versions and not used anymore
  	    arrlImageTableNames.add("RdmImage");
  	    // Always add the default name for image table(s)
  	    arrlImageTableNames.add(sTemplateImageTableName);
  	    
  	    // The task table names are added to the base class list
  	    // The list should have the current task tables plus any added in past versions and not used anymore
  	    arrlTaskTableNames.add("TaskGeneral");
  	    arrlTaskTableNames.add("TaskParameter");
  	    arrlTaskTableNames.add("TaskImage");
  	    arrlTaskTableNames.add("TaskNic");
  	    arrlTaskTableNames.add("StcClientTaskData");
  	    arrlTaskTableNames.add("StcRefColumnByTask");
  	    
  	    // Set the Data manger class name for use in getting data from database
  	    sDataManagerClassName = "com.ibm.rdm.template.wci.WciDataManager";
  	    
  	    // Set the property file for use in getting NLS files
  	    sPropertiesName = "com/ibm/rdm/template/wci/WciInstance.properties";
  	    
  	    //  Set the TEMPLATE_INTERNAL name of the parent task for which taskObject's images will be read from
  	    sParentTaskID = "ibm|rdm|Windows Clone Install";
	}
}
