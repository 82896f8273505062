package com.ibm.rdm.template.sdd;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.TaskDataManager;
import com.tivoli.twg.libs.Command;

public class SddDataManager extends TaskDataManager implements SddTemplateConstants
{
	private SddTemplateManager sddTemplate;

 
	/**
 	* Creates the template info list model list
 	*
 	* @return	boolean
 	*		True: creation was successful
 	*		False: creation was not successful
 	*/
	public boolean prepareSddDataInfo()
    {
		if (!prepareTemplateParamData()) {
            return false;
        }
        if (!prepareTaskParamData()) {
            return false;
        }
        prepareCommandListData();
        return true;
	}
	
	/**
  	* Prepare template information to be saved to the database.
  	*
  	* @return	boolean
  	*		True: prepare was successful
  	*		False: prepare was not successful
  	*/
	public boolean prepareTemplateDataForSaving()
	{
        prepareTaskParamInfoForSaving();
        prepareStcOnlyTaskParamInfoForSaving();
        return true;
	}
	
    /**
     * The task parameter list is attached to the IPC data before it is set as the command input,
     * so the panel values saved in updateDataObject reach the server. This needs the two-argument
     * constructor, because the CLI constructor leaves sddTemplate unset.
     */
    public Command prepareSendingTaskDataToServer()
    {
        Command cmd = sddTemplate.prepareSendingTaskDataToServer();
		taskIpcData.setTaskParamArrayList(arrlTaskParamInfo);
		sddTemplate.setCommandInputParameter(cmd, taskIpcData);
        return cmd;
    }
           
    /**
     *  CLI override of <code>cliPrepareDataInfo()</code>
     *
     * @return	boolean
     * 			True: creation was successful
     * 			False: creation was not successful
     */
	public boolean cliPrepareDataInfo()
	{
		RdmDebug.entryExit("SddDataManager.cliPrepareDataInfo()");
		return prepareSddDataInfo();
	}
    /**
     * CLI constructor: it has no template manager and never makes a task instance.
     */
    public SddDataManager() // for CLI
    {
        super();
        RdmDebug.entry("SddDataManager.SddDataManager(cli)");
        bTaskInstance = false;
        sUserParamNextParmIdKey = "SddUserParamNextId";
	    RdmDebug.exit("SddDataManager.SddDataManager(cli)");
    }
	public SddDataManager(SddTemplateManager sddTMPara, boolean bTaskInstance)
	{
		super(sddTMPara);
		this.sddTemplate = sddTMPara;
		this.bTaskInstance = bTaskInstance;
		sUserParamNextParmIdKey = "SddUserParamNextId";
	}
}
