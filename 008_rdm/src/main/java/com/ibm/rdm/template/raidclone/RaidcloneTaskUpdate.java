package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.TaskUpdateManager;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.tivoli.twg.libs.Command;

/**
 * Title: RaidcloneTaskUpdate
 *
 * Performs all of the code for the task update manager to be
 * executed on the server.
 */

public class RaidcloneTaskUpdate extends TaskUpdateManager implements RaidcloneTemplateConstants
{    // class RaidcloneTaskUpdate


/* *****************************************************************************
 * Name :  doTemplateDeleteTaskInstance
 * Description:
 *            Nothing to delete for the raidclone task.
 *
 * Parameters : lTaskToid - toid of the task instance
 * Returns: String[] - error string; always null
 * ****************************************************************************/
public String[] doTemplateDeleteTaskInstance(long lTaskToid)
{

    String arrsError[] = null;

	return (arrsError);
}    // doTemplateDeleteTaskInstance

/* *****************************************************************************
 * Name :  prepareTemplateTaskUpdate
 * Description:
 *    - insert the retrieved data from the client to the database
 * Parameters 
 * Returns: boolean - always true
 * ****************************************************************************/
public boolean prepareTemplateTaskUpdate()
{
    RdmDebug.entry("RaidcloneTaskUpdate.prepareTemplateTaskUpdate()");

	// Extract the raidclone data from the command and package it up for the database
	// function calls
    
    TaskIpcData taskIpcData;
    // Parameter index 1 must hold the TaskIpcData placed there by the client's
    // setCommandInputParameter.
    taskIpcData = (TaskIpcData) getCommandInputParameter(command, 1);
    arrlTaskParamInfo = taskIpcData.getTaskParamInfo();
    arrlTaskImageInfo = taskIpcData.getTaskImageInfo();
    
    // Common task data is updated before the parameter and image rows.
    prepareCommonTaskUpdate();
    prepareTaskParameterUpdate();
    prepareTaskImageUpdate();
    
    RdmDebug.exit("RaidcloneTaskUpdate.prepareTemplateTaskUpdate()");
    return (true);
}    // prepareTemplateTaskUpdate()

public boolean doTemplateCommandWork( Command command )
{
    
    // No server work beyond the update is needed, so this always reports success.
    return(true);
}    // doTemplateCommandWork( Command command )


}    // class RaidcloneTaskUpdate
