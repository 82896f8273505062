package com.ibm.rdm.template.donor;

import com.ibm.rdm.template.base.TemplateUtilBase;
import com.ibm.rdm.template.base.TemplateUtilImplementor;

/**
 * Class that provides template ID, properties file name, and data manager class
 * name to the template utility base so that access to utility methods is
 * provided.
 * 
 */
public class TemplateUtil extends TemplateUtilBase implements
        TemplateUtilImplementor, DonorTemplateConst
{

    /**
     * Constructor
     */
    public TemplateUtil()
    {
        super();

        // Names must match those in RDMdonor: template id 4, the DonorNLS bundle and the parent
        // task ID ibm|rdm|Donor.
        nlsBundle = "com.ibm.rdm.template.donor.nls.DonorNLS";
        iTemplateId = 4;
        sDataManagerClassName = "com.ibm.rdm.template.donor.DonorDataManager";
        sPropertiesName = "com/ibm/rdm/template/donor/DonorInstance.properties";
        sParentTaskID = "ibm|rdm|Donor";
    }

}
