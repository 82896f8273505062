/*
 * Checks that each client in a task has a nonzero size for every LUN the task defines.
 * validateAllClients first loads the task's RsLUN rows through getTaskLunInfo and uses only their
 * count. For each client it then reads the LUN size parameters numbered 1 up to that count,
 * resolving each parameter id by name through getParmIdByParmName. Errors are attached to the
 * failing ClientMachine, and the result is true only when no client fails.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.validation.AbstractValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

class RsLunSizeValidator extends AbstractValidator implements RsTemplateConstants
{
	RDMResourceBundle rsResourceBundle;
	/**
	 * Overwritten on each validateAllClients call with the current task's LUN rows.
	 */
	ArrayList arrlTaskLunInfo;
	
	public boolean validateAllClients(long toid, ArrayList arrlTaskClientInfo)
	{
		try
		{
			ClientMachine taskClientInfo;
			String lunSize;
			boolean bAllClientsPassed = true;
			
			arrlTaskLunInfo = getTaskLunInfo(toid);
			
			for (Iterator iterator = arrlTaskClientInfo.iterator(); iterator.hasNext();)
			{
				taskClientInfo = (ClientMachine)iterator.next();
								
				// LUN parameter names are numbered from 1, so with three LUN rows the loop checks
				// the size parameters for LUNs 1, 2 and 3.
				for (int i = 0; i < arrlTaskLunInfo.size(); i++)  //Validate ALL LUN Info ... if there is any
				{
					lunSize = taskClientInfo.getParameter(getParmIdByParmName(RsStatic.getLunSizeParmName((i + 1))));
					// A null value means this client carries no LUN parameters, so its remaining
					// LUNs are skipped.
					if (lunSize == null) break;  //There is no LUN information for this client
					if (lunSize.length() == 0)
					{
						bAllClientsPassed = false;
						taskClientInfo.addErrorObject(new ErrorMessage(getTaskName(), rsResourceBundle.getMessage("RsVal_NoLunSize"))); 
					}
					// The size must parse as an integer. "0" adds a zero-size error, while a
					// non-numeric value throws and ends the whole validation with false through
					// the catch below.
					if ((new Integer(lunSize)).intValue() == 0)
					{
						bAllClientsPassed = false;
						taskClientInfo.addErrorObject(new ErrorMessage(getTaskName(), rsResourceBundle.getMessage("RsVal_ZeroLunSize"))); 
					}
				}
			}
			return (bAllClientsPassed);
	    }
	    catch (Exception x)
	    {
	        RdmDebug.error(x);
	        return (false);
	    }
	}

	ArrayList getTaskLunInfo(long lToid) throws SqlExecutorException, InvalidSqlResultException, StcFatalException
	{
		// Rows are ordered by LunIndex and mapped to RsTaskLunDbInfo objects.
		String strSql = new StringBuffer("SELECT RsLUN.* FROM RsLUN WHERE (RsLUN.Toid = ").append(lToid).append(") ORDER BY RsLUN.LunIndex").toString();
		ArrayList arrlTaskLunDbInfo = null;
		
		if (isRunningOnServer())
        {
			RunDbAction db = getDbActionObj();
			arrlTaskLunDbInfo = db.queryDb(strSql, RsTaskLunDbInfo.class.getName());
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
				throw new StcFatalException(errMsg + "getTaskLunInfo()");
			}
			arrlTaskLunDbInfo = tm.queryDb(strSql, RsTaskLunDbInfo.class.getName());
        }
		// A task with no LUN rows is treated as an error, so validateAllClients returns false for
		// it instead of passing with nothing checked.
		if((arrlTaskLunDbInfo == null) || ( arrlTaskLunDbInfo.size() == 0 ) )
		{
			String errMsg = rsResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
			throw new InvalidSqlResultException(errMsg + "getTaskLunInfo()");
		}
		return arrlTaskLunDbInfo;
	}
    public int getParmIdByParmName(String parmName)
    {
    	// On the client the TemplateManager is asked for template 17; on the server the
    	// RsLunAccess singleton's lookup is used for the same template.
    	if(!isRunningOnServer())
		{
			return(getTemplateManager().getParmIdByParmName(parmName, 17));
		}
    	else
    	{
    		return((int)RsLunAccess.getObject().parmNbrIfExistsTemplate(17L, parmName));    		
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
		arrlTaskLunInfo = null;
	}
	/**
	 * Constructor for RsLunSizeValidator class.
	 *
	 * @param none
	 * @return void
	 */
	public RsLunSizeValidator()
	{
		super();
		initFields();
	}
	
}
