/*
 * Validates the image name parameter of every client in a task, attaching a localized error to
 * each client that fails and returning true only when all of them pass. validateAllClients reads
 * parameter 1009 from each ClientMachine. It then uses the "imageExists" validator property to
 * choose how to call imageExists: either the name must already exist for template 17, or it must
 * not be used by any image. imageExists reads names from the rdmImage table, directly through a
 * RunDbAction on the server or through the TemplateManager on the client, and compares them
 * without regard to case.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.validation.AbstractValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

class RsImageNameValidator extends AbstractValidator implements RsTemplateConstants
{
	/**
	 * Message bundle loaded once by the constructor; every error text and fatal message comes from
	 * it.
	 */
	RDMResourceBundle rsResourceBundle;

public boolean validateAllClients(long toid, ArrayList arrlTaskClientInfo)
{
	try
	{
		boolean bAllClientsPassed = true;
		
		ClientMachine taskClientInfo;
		String imageName;
		
		for (Iterator iterator = arrlTaskClientInfo.iterator(); iterator.hasNext();)
		{
			taskClientInfo = (ClientMachine)iterator.next();
			
			imageName = taskClientInfo.getParameter(1009);
			
			// A missing or empty name is reported and the existence check is skipped for that
			// client, since there is nothing to look up.
			if ((imageName == null) || (imageName.length() == 0))
			{
				bAllClientsPassed = false;
				taskClientInfo.addErrorObject(new ErrorMessage(getTaskName(), rsResourceBundle.getMessage("RsVal_NoImageName"))); 
				continue;
			}
			
			// A property value of "true" means the image must already exist among template 17
			// images. Any other value means the name must be new across all images, so "Img1" is
			// rejected as a duplicate when "IMG1" is stored.
			if (this.getValidatorProperty("imageExists").compareTo("true") == 0)
			{
				if (!imageExists(imageName, 17))
				{
					bAllClientsPassed = false;
					taskClientInfo.addErrorObject(new ErrorMessage(getTaskName(), rsResourceBundle.getMessage("RsVal_ImageNameDoesNotExist"))); 
				}
			}
			else
			{
				if (imageExists(imageName, 0))
				{
					bAllClientsPassed = false;
					taskClientInfo.addErrorObject(new ErrorMessage(getTaskName(), rsResourceBundle.getMessage("RsVal_DuplicateImageName"))); 
				}
			}
		}
		
		// Each failing client gets its own error, so the loop never stops early.
		return(bAllClientsPassed);
    }
    catch (Exception x)
    {
        RdmDebug.error(x);
        return (false);
    }
}

	boolean imageExists(String imageName, int iTemplateId) throws SqlExecutorException, StcFatalException
	{
		String strSql;
		// A template id of 0 drops the WHERE clause, so the lookup covers every image in the
		// table.
		if (iTemplateId == 0)
		{
			strSql = "SELECT externalName FROM rdmImage";
		}
		else
		{
			strSql = new StringBuffer("SELECT externalName FROM rdmImage WHERE templateId = ").append(iTemplateId).toString();
		}

		ArrayList arrlNames = new ArrayList();
		
		// check db to see if image exists
        if (isRunningOnServer())
        {
            RunDbAction db = getDbActionObj();
            arrlNames = db.queryDb(strSql, "com.ibm.rdm.base.DbColumnReturnSingleString");
            int iReturnCode = db.getErrorCode();
    
            // Any return code other than 16385 is raised as a SqlExecutorException carrying that
            // code.
            if (iReturnCode != 16385)
            {
                throw new SqlExecutorException(iReturnCode);
            }
    
            db.closeConnection();
            db = null;
        }
        else
        {
			TemplateManager tm = getTemplateManager();
			
			if(tm == null)
			{
				String errMsg = rsResourceBundle.getMessage("RDM_BaseQualStcFatalExc_NoTemplateMgr");
				throw new StcFatalException(errMsg);
			}
            
			arrlNames = tm.queryDb(strSql, "com.ibm.rdm.base.DbColumnReturnSingleString");
           }
        // An empty result means no name can match, so the name counts as unused.
        if((arrlNames != null) && ( arrlNames.size() == 0 ) )
        {
        	return(false);
        }

		DbColumnReturnSingleString colSingleString;
		for (int i = 0; i < arrlNames.size(); i++)
		{
			colSingleString = (DbColumnReturnSingleString) arrlNames.get(i);
			if (imageName.compareToIgnoreCase(colSingleString.getValue()) == 0)
			{
				return (true);
			}
		}
		// the image name can be used
		return (false);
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
 * Constructor for RsImageNameValidator class.  
 *
 * @param none
 * @return void
 */
public RsImageNameValidator()
{
	super();
	initFields();
}
}
