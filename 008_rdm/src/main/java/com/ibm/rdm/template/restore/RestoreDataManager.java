package com.ibm.rdm.template.restore;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.TaskDataManager;
import com.tivoli.twg.libs.Command;

/**
 * This class manages the data for RDM restore.
 */

public class RestoreDataManager extends TaskDataManager implements RestoreTemplateConstants {

		private RestoreTemplateManager tm;

    	/****************************************************************************************
     	 * Function Name: prepareRestoreDataInfo
     	 ***************************************************************************************/
		public boolean prepareRestoreDataInfo() {
			boolean ok = true;
			
			// Task parameters are prepared only when template parameters loaded. Either failure
			// returns false.
			if (prepareTemplateParamData() == false) {
	        	ok = false;
			} else {
	        	if (prepareTaskParamData() == false) {
	        		ok = false;
	        	}
			}
			
			return ok;
		}        

    	/****************************************************************************************
     	 * Function Name: prepareTemplateDataForSaving
     	 ***************************************************************************************/
    	public boolean prepareTemplateDataForSaving() {

   		    // Task parameters are prepared first, and STC-only parameter records are then removed
   		    // from what is saved.
   		    prepareTaskParamInfoForSaving();

			// get rid of stc only parm records
			prepareStcOnlyTaskParamInfoForSaving();
			
			return true;
		}
    	
    	/****************************************************************************************
     	 * Function Name: prepareSendingTaskDataToServer
     	 ***************************************************************************************/
    	public Command prepareSendingTaskDataToServer() {
    		
            // Create a new command.
            Command command = tm.prepareSendingTaskDataToServer();
            // This relies on tm, which only the UI constructors set.
            taskIpcData.setTaskParamArrayList(arrlTaskParamInfo);
            
            tm.setCommandInputParameter(command, taskIpcData);
                    
            return command;
        }

    	public boolean cliPrepareDataInfo() {
    		RdmDebug.entryExit("RestoreDataManager.cliPrepareDataInfo()");
    		return prepareRestoreDataInfo();
    	}
	
	//zero fields
	private final void initFields() {
		tm = null;
	}

    /**
     * The CLI constructor leaves tm null and bTaskInstance false. The key must equal the
     * TableLastKeyUsed name that RDMrestore registers.
     */
    public RestoreDataManager() { // cli
    	initFields();
    	
        RdmDebug.entry("RestoreDataManager.RestoreDataManager(cli)");
        bTaskInstance = false;

        // The sUserParamNextParmIdKey is the key of this template's entry in
        // the TableLastKeyUsed table
        sUserParamNextParmIdKey = "RestoreUserParamNextId";
        RdmDebug.exit("RestoreDataManager.RestoreDataManager(cli)");
   }

    /**
     * Unlike the other constructors, this one sets neither sUserParamNextParmIdKey nor
     * bTaskInstance.
     */
    public RestoreDataManager(RestoreTemplateManager tm) { // ui
       
    	super(tm);
    	initFields();
   
    	this.tm = tm;
    }

    public RestoreDataManager(RestoreTemplateManager tm, boolean bTaskInstance) { // ui
 
    	super(tm);
        initFields();
        
        this.tm = tm;
        this.bTaskInstance = bTaskInstance;
        // The sUserParamNextParmIdKey is the key of this template's entry in
        // the TableLastKeyUsed table
        sUserParamNextParmIdKey = "RestoreUserParamNextId";
    }
}
