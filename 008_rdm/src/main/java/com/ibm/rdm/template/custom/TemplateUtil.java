/*
 * Configures the inherited template utility fields for template id 3: its message bundle, its
 * user-parameter key, its data manager and properties resource, and the image and task tables used
 * for import and export. All setup happens in the constructor.
 */
package com.ibm.rdm.template.custom;

import com.ibm.rdm.template.base.TemplateUtilBase;
import com.ibm.rdm.template.base.TemplateUtilImplementor;

/**
 * Custom template utility methods.
 */
public class TemplateUtil extends TemplateUtilBase
    implements TemplateUtilImplementor, CustomTemplateConst {
  /*****************************************
   *       Constructor
   *****************************************/
  public TemplateUtil() {
    nlsBundle = "com.ibm.rdm.template.custom.nls.CustomNLS";
    iTemplateId = 3;
    // Must match the key the installer registers with addTableLastKeyUsed, whose user parameter
    // ids start at 1000000.
    sTemplateUserParameterNextKey = "CustomUserParamNextId";
    // set up table names for import and export
    arrlImageTableNames.add("RdmImage"); // primary table
    arrlTaskTableNames.add("TaskGeneral"); // primary table
    // secondary tables
    arrlTaskTableNames.add("TaskParameter");
    arrlTaskTableNames.add("StcClientTaskData");
    arrlTaskTableNames.add("StcRefColumnByTask");
    sDataManagerClassName = "com.ibm.rdm.template.custom.CustomDataManager";
    sPropertiesName = "com/ibm/rdm/template/custom/CustomInstance.properties";
    // Same task id the installer looks up with findBuiltInToid to flag the built-in task.
    sParentTaskID = "ibm|rdm|Custom";
  }
}
