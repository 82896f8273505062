package com.ibm.rdm.template.cmos;

import com.ibm.rdm.template.base.TaskUpdateManager;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.tivoli.twg.libs.Command;

/*
 * Gets information for a task through the Command object.
 */

public class CmosTaskUpdate
    extends TaskUpdateManager
    implements CmosTemplateConstants
{
	
//-------------------------------------------------------------------------
/**
 * Prepares the information for a task that will be used to get all of the task's parameter's from the 
 * database.
 * 
 * prepareTemplateTaskUpdate() prepares TaskIpcData from the input command object
 * return boolean
 */
	public boolean prepareTemplateTaskUpdate()
	{
		/*
		 * Call the common method which prepares the data in the 
		 * command which is expected be in a specific format. 
		 * The template specific processing begins in the methods 
		 * doTemplateCommandWork and doTemplateDeleteTaskInstance.
		 */
		TaskIpcData tid = (TaskIpcData) getCommandInputParameter(command, 1);
		// Parameter and image lists must be set before the prepare calls, which read them.
		arrlTaskParamInfo = tid.getTaskParamInfo();
		arrlTaskImageInfo = tid.getTaskImageInfo();

		// Common task data is prepared first, then parameters, then images.
		prepareCommonTaskUpdate();
		prepareTaskParameterUpdate();
		prepareTaskImageUpdate();

		// Always reports success; a failure in the calls above surfaces only as an exception.
		return true;

	}	// end of CmosTaskUpdate.prepareTemplateTaskUpdate()


//-------------------------------------------------------------------------
/**
 * Override doTemplateCommandWork in TaskUpdateManager; no template specific
 * work is done for Cmos.
 *
 * @param command the command being processed
 * 
 * @return true
 */
	public boolean doTemplateCommandWork(Command command)
	{
		// Returning true lets the base processing continue.
		return true;

	}	// end of CmosTaskUpdate.doTemplateCommandWork()


//-------------------------------------------------------------------------
/**
 * Override doTemplateDeleteTaskInstance in TaskUpdateManager
 * 
 * No template-specific database rows have to be deleted for a Cmos task instance.
 *  
 * @param toid the template-specific task update_instance id of the task.  
 * 
 * @return null, no sql statements to be run
 */
public String[] doTemplateDeleteTaskInstance(long toid)
{
	// Null means there are no template-specific SQL statements to run on delete.
	return null;

}	// end of CmosTaskUpdate.doTemplateDeleteTaskInstance()



}	// end of CmosTaskUpdate
