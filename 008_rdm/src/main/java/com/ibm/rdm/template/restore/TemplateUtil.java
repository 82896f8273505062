/*
 * Fills inherited TemplateUtilBase fields in the constructor with the restore template's bundle,
 * id, task table names, data manager class and instance properties path.
 */
package com.ibm.rdm.template.restore;

import com.ibm.rdm.template.base.TemplateUtilBase;
import com.ibm.rdm.template.base.TemplateUtilImplementor;

public class TemplateUtil extends TemplateUtilBase implements
        TemplateUtilImplementor, RestoreTemplateConstants {

    public TemplateUtil() {
        nlsBundle = TEMPLATE_BUNDLE;
        iTemplateId = TEMPLATE_ID;
        arrlTaskTableNames.add("TaskGeneral");
        arrlTaskTableNames.add("TaskParameter");
        arrlTaskTableNames.add("StcClientTaskData");
        arrlTaskTableNames.add("StcRefColumnByTask");
        sDataManagerClassName = DATA_MANAGER;
        sPropertiesName = TEMPLATE_INSTANCE_PROP;
        // Joins the prefix to TEMPLATE_NAME, giving "ibm|rdm|Power Restore".
        sParentTaskID = "ibm|rdm|" + TEMPLATE_NAME;

    }

}
