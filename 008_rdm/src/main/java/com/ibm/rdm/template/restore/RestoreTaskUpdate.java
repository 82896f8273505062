package com.ibm.rdm.template.restore;

import com.ibm.rdm.template.base.TaskUpdateManager;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.tivoli.twg.libs.Command;

/**
 * This is the template specific implementation of common TaskUpdateManager class.
 * RestoreTaskUpdate provide the following template specific functions.
 * <ol>
 * <li>doTemplateDeleteTaskInstance: Delete template specific task information.</li>
 * <li>prepareTemplateTaskUpdate: Prepare template specific task update.</li>
 * </ol>
 */
public class RestoreTaskUpdate extends TaskUpdateManager implements RestoreTemplateConstants {


    /**
     * This template keeps no extra task information, so nothing is deleted.
     *@param lTaskId TaskID
     */
    public String[] doTemplateDeleteTaskInstance(long lTaskId) {
        // Returning null rather than an empty array signals that there are no template specific
        // rows to remove for the task.
        return null;
    }


    public boolean prepareTemplateTaskUpdate() {
        // index 1 of the command input holds the task IPC data
        arrlTaskParamInfo = ((TaskIpcData)getCommandInputParameter(command, 1)).getTaskParamInfo();
        // The common update runs before the parameter update and uses the parameter info read just
        // above. The result is true only when both the common and the parameter update succeed.
        if( true == (prepareCommonTaskUpdate()) && true == (prepareTaskParameterUpdate()) ) {
            return true;
        }
        return false;
    }


    public boolean doTemplateCommandWork(Command command) {
        // No template specific command work is done, and the command is always reported as
        // handled.
        return true;
    }


}
