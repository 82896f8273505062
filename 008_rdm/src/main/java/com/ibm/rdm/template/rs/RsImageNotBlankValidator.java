package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.validation.AbstractValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Ensure that user did in fact specify an image name
 */
class RsImageNotBlankValidator extends AbstractValidator implements RsTemplateConstants
{
    RDMResourceBundle rsResourceBundle;
    
    /**
     * Method to validate template parameters.
     *
     * @param toid  The toid of the task the we are validating.
     * @param arrlTaskClients  The list of task clients that are in the task.
     * @return boolean  Success.
     */
    public boolean validateAllClients(long toid, ArrayList arrlTaskClients)
    {
        try
        {
            // Checks only that parameter 1009 (the image name) is present and non-empty for each
            // client, with no database lookup.
            boolean bAllClientsPassed = true;
            
            ClientMachine tc;
            String strLunCount;
            
            for (Iterator iterator = arrlTaskClients.iterator(); iterator.hasNext();)
            {
                tc = (ClientMachine)iterator.next();
                
                strLunCount = tc.getParameter(1009);
                
                if ((strLunCount == null) || (strLunCount.length() == 0))
                {
                    // Every blank client gets its own error, so the loop continues rather than
                    // stopping at the first failure.
                    bAllClientsPassed = false;
                    tc.addErrorObject(new ErrorMessage(getTaskName(), rsResourceBundle.getMessage("RsVal_NoImageName"))); 
                    continue;
                }
            }
            
            return(bAllClientsPassed);
        }
        catch (Exception x)
        {
            RdmDebug.error(x);
            return (false);
        }
    }
    
    /**
     * Instantiates local objects & fields for validator object.
     *
     * @param none
     * @return void
     */
    private final void initFields()
    {
        rsResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.rs.nls.RsNLS");
    }
    
    /**
     * Constructor for RsImageNotBlankValidator class.  
     *
     * @param none
     * @return void
     */
    public RsImageNotBlankValidator()
    {
        super();
        initFields();
    }
}
