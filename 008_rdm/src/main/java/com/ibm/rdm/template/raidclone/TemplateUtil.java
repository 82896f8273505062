/*
 * Configures the shared template utility base for the template with ID 16 by filling its inherited
 * fields in the constructor: resource bundle, user-parameter key, image and task table names, data
 * manager class, properties path and parent task ID.
 */
package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.template.base.TemplateUtilBase;
import com.ibm.rdm.template.base.TemplateUtilImplementor;

/**
* the main Template Utility class for the Raidclone template
*/
public class TemplateUtil
extends TemplateUtilBase
implements TemplateUtilImplementor, RaidcloneTemplateConstants
{
public TemplateUtil()
{

	super();

	 this.nlsBundle = RaidcloneTemplateConstants.TEMPLATE_BUNDLE;

	// Same value 16 as the templateId hard-coded in the SQL constants.
	this.iTemplateId = RaidcloneTemplateConstants.TEMPLATE_ID;
	this.sTemplateUserParameterNextKey = RaidcloneTemplateConstants.RAIDCLONE_USERPARAM_NEXTPARMID_KEY;

	this.arrlImageTableNames.add("RdmImage");

	this.arrlTaskTableNames.add("TaskGeneral");
	this.arrlTaskTableNames.add("TaskParameter");
	this.arrlTaskTableNames.add("TaskImage");
	this.arrlTaskTableNames.add("StcClientTaskData");
	this.arrlTaskTableNames.add("StcRefColumnByTask");

	// Matches the DATA_MANAGER constant.
	this.sDataManagerClassName = "com.ibm.rdm.template.raidclone.RaidcloneDataManager";

	this.sPropertiesName = RaidcloneTemplateConstants.TEMPLATE_INSTANCE_PROP;

	// Ends with the TEMPLATE_NAME value.
	this.sParentTaskID = "ibm|rdm|RAID Clone Configuration";

}

} // End of TemplateUtil
