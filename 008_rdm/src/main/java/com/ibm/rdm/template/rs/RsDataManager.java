package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.TaskDataManager;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.tivoli.twg.libs.Command;

public class RsDataManager extends TaskDataManager implements RsTemplateConstants
{
    private RsTemplateManager tm = null;
    private RsIpcData taskIpcData = null;
    /**
     * Assembles the task template definition, task instance data, RS data and command list data.
     * @return true, task data is assembled successfully; false otherwise.
     */

    public boolean prepareRsDataInfo()
    {
        RdmDebug.entry("RsDataManager.prepareRsDataInfo()");
        // Get template data
        if (!prepareTemplateParamData())
        {
            RdmDebug.exit("RsDataManager.prepareRsDataInfo()1");
            return false;
        }

        // Get task instance data
        if (!prepareTaskParamData())
        {
            RdmDebug.exit("RsDataManager.prepareRsDataInfo()2");
            return false;
        }

        // Get RS task instance data
        if (!prepareRsData())
        {
            RdmDebug.exit("RsDataManager.prepareRsDataInfo()3");
            return false;
        }

        // Get command list data
        prepareCommandListData();
        RdmDebug.exit("RsDataManager.prepareRsDataInfo()4");
        return true;
    }

    protected boolean prepareRsData()
    {
        RdmDebug.entry("RsDataManager.prepareRsData()");
        // Loads LUN information into the template manager; this step always reports success.
        if (tm != null)
        {
            tm.getLunInfoFromDatabase();
        }
        RdmDebug.exit("RsDataManager.prepareRsData()");
        return true;
    }

    /**
     * Assembles the task data to be saved to database.
     */
    public boolean prepareTemplateDataForSaving()
    {
        RdmDebug.entry("RsDataManager.prepareTemplateDataForSaving()");

        // General task parameters are assembled before the ones used only by this task type.
        prepareTaskParamInfoForSaving();
        prepareStcOnlyTaskParamInfoForSaving();
        RdmDebug.exit("RsDataManager.prepareTemplateDataForSaving()");
        return true;
    }

    protected TaskIpcData prepareIpcDataObject()
    {
        // The IPC object is kept in a field because sending task data to the server reuses it.
        taskIpcData = new RsIpcData(taskToid, taskTemplateId, taskTemplateToid, taskCopyFromToid, taskAction,
                sInstanceCommandList, taskGeneralInfo);
        return taskIpcData;
    }

    /**
     * Prepare data to be sent to the server.
     * @return
     *   The Command object containing all the data
     */
    public Command prepareSendingTaskDataToServer()
    {
        RdmDebug.entry("RsDataManager.prepareSendingTaskDataToServer()");
        Command command = tm.prepareSendingTaskDataToServer();
        // Relies on prepareIpcDataObject having run first, since the IPC field starts as null.
        taskIpcData.setTaskParamArrayList(arrlTaskParamInfo);
        taskIpcData.setLunInfoArrayList(tm.arrlTaskLunInfo);
        tm.setCommandInputParameter(command, taskIpcData);
        RdmDebug.exit("RsDataManager.prepareSendingTaskDataToServer()");
        return command;
    }

    /**
     * Prepares the task data for the CLI.
     *
     * @return	The operation result, true if successful, otherwise false.
     */
    public boolean cliPrepareDataInfo()
    {
        RdmDebug.entryExit("RsDataManager.cliPrepareDataInfo()");
        return prepareRsDataInfo();
    }

    private final void initFields()
    {
        tm = null;
        taskIpcData = null;
    }

    //
    // The default constructor used by the CLI
    //
    public RsDataManager()
    {
        super();
        initFields();
        RdmDebug.entry("RsDataManager.RsDataManager(cli)");
        // With no template manager, the command line always works on a template and not a task
        // instance.
        bTaskInstance = false;
        // Both constructors use the same key for the next user parameter id.
        sUserParamNextParmIdKey = "RsUserParamNextId";
        RdmDebug.exit("RsDataManager.RsDataManager(cli)");
    }

    /**
     * The constructor for processing in the Task Instance GUI Notebook.
     * @param tm  The RS template manager.
     * @param bTaskInstance  Whether this is a TASK instance or TEMPLATE.
     */
    public RsDataManager(RsTemplateManager tm, boolean bTaskInstance)
    {
        super(tm);
        initFields();
        RdmDebug.entry("RsDataManager.Constructor()");
        this.tm = tm;
        this.bTaskInstance = bTaskInstance;
        sUserParamNextParmIdKey = "RsUserParamNextId";
        RdmDebug.exit("RsDataManager.Constructor()");
    }

}
