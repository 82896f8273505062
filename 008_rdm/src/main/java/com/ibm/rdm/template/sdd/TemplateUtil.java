/*
 * Configures the shared template utility for the disk-scrub template by filling base-class fields
 * in the constructor. These are the NLS bundle name, template id 11, user parameter key, the four
 * task tables, data manager class, instance properties path, and parent task id "ibm|rdm|Secure
 * Data Disposal".
 */
package com.ibm.rdm.template.sdd;

import com.ibm.rdm.template.base.TemplateUtilBase;
import com.ibm.rdm.template.base.TemplateUtilImplementor;

public class TemplateUtil extends TemplateUtilBase implements TemplateUtilImplementor, SddTemplateConstants {

  // --------------------------------------------------------------------------------  
  // Constructors
  // --------------------------------------------------------------------------------
  public TemplateUtil(){
    nlsBundle                     = TEMPLATE_BUNDLE;
    iTemplateId                   = TEMPLATE_ID;
    sTemplateUserParameterNextKey = SDD_USERPARAM_NEXTPARMID_KEY;
    arrlTaskTableNames.add("TaskGeneral");
    arrlTaskTableNames.add("TaskParameter");
    arrlTaskTableNames.add("StcClientTaskData");
    arrlTaskTableNames.add("StcRefColumnByTask");
  	sDataManagerClassName= DATA_MANAGER;
    sPropertiesName = TEMPLATE_INSTANCE_PROP;
    sParentTaskID = "ibm|rdm|"+TEMPLATE_NAME;
  }  
}
