package com.ibm.rdm.template.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbAccessBase;
import com.ibm.rdm.base.TaskNicAccess;
import com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.ibm.rdm.template.datacommon.TaskNicInfo;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.tivoli.twg.libs.Command;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * TaskUpdateManager is the central class to handle all server-side processing for TaskUpdate.
 * Template-specific implementation is done in subclasses.
 * 
 * Major sub-steps involved:
 * 1) initServerSideTaskUpdate()
 *  Stores the information sent from the client and keeps it ready for use throughout the "command"'s lifetime.
 * 2) doServerSideTaskUpdate()
 *  2a) prepareTemplateTaskUpdate() is a template-specific processing since each template has its own unique set of Ipc information sent from the client.
 *  The Ipc information is then translated into statements for various task tables such as
 *               taskNic, taskDiskPartition, taskParameter etc.
 *  2b) runDbBatchUpdate() actually writes the collected statements into the database for the task.
 *
 */
public abstract class TaskUpdateManager extends DbAccessBase
    implements TaskCommonConstants, RDMConstants
{

    /*
     * Maintain one instance accessible for the whole "command" lifetime. One "command" is one TaskUpdate function call from the client.
     */
    protected TaskNicAccess nicAccess;
    
    /*
     * with respect to a particular task...
     */
    protected ArrayList arrlNicInfo;
    protected ArrayList arrlDiskInfo;
    protected ArrayList arrlTaskParamInfo;
    protected ArrayList arrlTaskImageInfo;

    
    /**
     * Stays null until prepareParameterHashtable() is called.
     */
    protected Hashtable htParameterHashtable;
    protected Command  command;
    protected int      taskAction;
    protected long     taskToid;
    protected TaskGeneralInfo taskGeneralInfo;
    protected String sInstanceProperties;
    
    /**
     * Filled from vecBatchUpdateStatements just before the batch runs. It is only a snapshot, and
     * later adds to the Vector do not reach it.
     */
    protected String[] arrBatchUpdateStatements;
    protected Vector   vecBatchUpdateStatements;
    
    protected String   taskTemplatePath;
    protected long     taskTemplateId;
    protected long     taskTemplateToid;
    protected long     taskCopyFromToid;
    
    public abstract boolean doTemplateCommandWork(Command command);
 
    public abstract String[] doTemplateDeleteTaskInstance(long taskToid);
    
    /**
     * This closes the DB connection. Call it only after doServerSideTaskUpdate() has finished with
     * the instance.
     */
    public void taskUpdateManagerDone() {
        RdmDebug.entryExit("TaskUpdateManager.taskUpdateManagerDone() closeConnection");
        closeConnection();
    }
    
    public TaskNicAccess getNicAccess(){
        return nicAccess;
    }
    
    public String getTaskTemplatePath() {
        return taskTemplatePath;
    }
    
    public long getTaskTemplateId() {
        return taskTemplateId;
    }

    public long getTaskToid() {
        return taskToid;
    }

    public ArrayList getTaskNicInfoArrayList() {
        return arrlNicInfo;
    }

    public ArrayList getTaskDiskInfoArrayList() {
        return arrlDiskInfo;
    }

   public ArrayList getTaskParamInfoArrayList() {
        return arrlTaskParamInfo;
    }

   public ArrayList getTaskImageInfoArrayList() {
       return arrlTaskImageInfo;
   }   
   
   public String getParameterValue( String parmName ){
       // prepareParameterHashtable() must run first. Before it runs htParameterHashtable is null
       // and this throws. It returns null both for an unknown name and for a parm whose task value
       // is null.
       TaskParamInfo tpi = (TaskParamInfo) htParameterHashtable.get(parmName);
       if (tpi == null){
           return null;
       }
       else {
           return tpi.getTaskValue();
       }
   }
   
   /*
    * make use of this Hashtable for convenient parm value retrieval
    */
   public void prepareParameterHashtable(){
       RdmDebug.entry("TaskUpdateManager.prepareParameterHashtable()");
       // The table is reused and cleared, so parms from an earlier call do not linger.
       if (htParameterHashtable != null){
           htParameterHashtable.clear();
       }
       else {
           htParameterHashtable = new Hashtable();
       }
       
       for (int i=0; i< arrlTaskParamInfo.size(); i++){
           TaskParamInfo tp = (TaskParamInfo) arrlTaskParamInfo.get(i);
           RdmDebug.debug(tp.getParmName() + '=' + tp.getTaskValue());
           // Hashtable rejects null keys, so a parm with a null name throws here. When names
           // repeat, the later entry in arrlTaskParamInfo wins.
           htParameterHashtable.put(tp.getParmName(), tp);
       }
       RdmDebug.exit("TaskUpdateManager.prepareParameterHashtable()");
   }
   
    public void initServerSideTaskUpdate(Command command, String taskTemplatePath) {
        RdmDebug.entry("TaskUpdateManager.initServerSideTaskUpdate()");
        this.command = command;
        
        //
        // the most important data with respect to current task
        //
        TaskIpcData taskIpcData = (TaskIpcData)this.getCommandInputParameter(this.command, 1);
        taskToid = taskIpcData.getTaskToid();
        taskCopyFromToid = taskIpcData.getTaskCopyFromToid();
        taskAction = taskIpcData.getTaskAction();
        
        //
        // task template the current task based on
        //
        taskTemplateToid = taskIpcData.getTaskTemplateToid();
        taskTemplateId = taskIpcData.getTaskTemplateId();
        this.taskTemplatePath = taskTemplatePath;
        
        
        //
        // get the data from IPC
        //
        taskGeneralInfo = taskIpcData.getTaskGeneralInfo();
        
        /*
         * for these task actions a taskGeneral row is written for the taskToid
         */
        if ( taskAction == 35
                || taskAction == 36
                || taskAction == 34 ){
            
            // The placeholders are single digits, %1 to %9, so no placeholder is a prefix of
            // another. Only %3, the description, is quoted, and it goes through
            // verifyFormatSqlString; the rest are numeric.
            String sCreationInfo = "INSERT INTO taskGeneral VALUES ( %1,  %2, '%3', %4,  %5,  %6,  %7,  %8,  %9 )";
            
            sCreationInfo = sqlStatementSubstitution(sCreationInfo, "%1", String.valueOf(taskToid) );
            sCreationInfo = sqlStatementSubstitution(sCreationInfo, "%2", String.valueOf(taskGeneralInfo.getTemplateId()) );
            sCreationInfo = sqlStatementSubstitution(sCreationInfo, "%3", RdmUtil.verifyFormatSqlString(taskGeneralInfo.getTaskDescription()) );
            
            // make sure the integer settings (skip STC Grid, ignore QFailure, run on configured systems) are the values from IPC 
            sCreationInfo = sqlStatementSubstitution(sCreationInfo, "%4", String.valueOf(taskGeneralInfo.getSkipSTCGrid()));
            sCreationInfo = sqlStatementSubstitution(sCreationInfo, "%5", String.valueOf(taskGeneralInfo.getTaskIgnoreQFailure()));
            sCreationInfo = sqlStatementSubstitution(sCreationInfo, "%6", String.valueOf(taskGeneralInfo.getRunOnConfiguredSystems()));

            //
            // make sure the setting for (date of last change and close Q failure dialogue)
            // is the one came from IPC
            //
            sCreationInfo = sqlStatementSubstitution(sCreationInfo, "%7", String.valueOf(taskGeneralInfo.getLastUpdate()));
            sCreationInfo = sqlStatementSubstitution(sCreationInfo, "%8", String.valueOf(taskGeneralInfo.getClientFailQDialogSetting()));
            
            // The ninth column is always written as 0 for new rows.
            sCreationInfo = sqlStatementSubstitution(sCreationInfo, "%9", String.valueOf(0) );
            vecBatchUpdateStatements.add(sCreationInfo);
        }
        
        RdmDebug.exit("TaskUpdateManager.initServerSideTaskUpdate()");
    }
    
    
    public boolean doServerSideTaskUpdate() {
        RdmDebug.entry("TaskUpdateManager.doServerSideTaskUpdate()");
        String msg;
        String sError = new String("RDM_errTaskUpdate_GeneralTaskUpdateFail");
        
        
        // When this fails, the batch is never run, so none of the queued statements are executed
        // by this call. The client gets the error key as its output parm.
        if (! prepareTemplateTaskUpdate()){
            String s= new String("RDM_errTaskUpdate_PrepareDbStatement");
            setCommandOutputParameter(command, s );
            msg = "failed in prepareTemplateTaskUpdate() while doing serverside processing for toid " + taskToid;
            RdmDebug.debug(msg);
            RdmDebug.exit("TaskUpdateManager.doServerSideTaskUpdate()");
            return false;
        }

        
        // Action 20 also pushes the task values into the template defaults. These statements are
        // queued after all the template's task statements.
        if (taskAction == 20){
            
            /*
             * update default values in properties of the template
             */
            prepareTemplatePropertiesDefaultValueUpdate();
            // now prepare for other updates
            prepareOtherTemplatePropertiesUpdate();
        }
        
        // ready for db access, convert vec to string array
        arrBatchUpdateStatements = new String[vecBatchUpdateStatements.size()];
        // The array is sized to the Vector, so it holds exactly the queued statements, in queue
        // order.
        vecBatchUpdateStatements.toArray(arrBatchUpdateStatements);
        
        for (int i = 0; i < arrBatchUpdateStatements.length; i++){
            msg = "batch sql" + i + " is " + arrBatchUpdateStatements[i];
            RdmDebug.debug(msg);
        }

        // execute batch
        if (!runDbBatchUpdate(arrBatchUpdateStatements)){
            String s= new String("RDM_errTaskUpdate_BatchUpdate");
            setCommandOutputParameter(command, s );
            msg = "failed in batch update of sql while doing serverside processing for toid " + taskToid;
            RdmDebug.debug(msg);
            RdmDebug.exit("TaskUpdateManager.doServerSideTaskUpdate()");
            return false;
        }
        RdmDebug.exit("TaskUpdateManager.doServerSideTaskUpdate()");
        return true;
    }
    
    /*
     * to be overridden by each template when needed
     */
    protected void prepareOtherTemplatePropertiesUpdate(){
        
    }
    
    /**
     * template-specific processing since each template has its own unique set of Ipc information 
     * The Ipc information is then translated into statements for task tables such as
     *               taskNic, taskDiskPartition, taskParameter etc.
     * 
     * @return - return false if error occurred
     */
    public abstract boolean prepareTemplateTaskUpdate();
    
    /*
     * common taskNic table update, including
     * a) master parm preparation
     * b) task parm update for taskNic
     */
    public void prepareTaskNicTaskUpdate() {
        
        String msg;
        nicAccess = this.getNicAccess();
        // Master parms are built for every NIC before any getXxxParmId(tni) call in
        // doTemplatePrepareTaskNicTaskParm(). nicAccess and arrlNicInfo must be set before this
        // runs.
        doTemplatePrepareTaskNicMasterParm();
        
        /*
         * when preparing taskNic table, the old entries in db should be deleted
         */
        String sCommand = "DELETE from taskNic WHERE taskNic.toid = %1";
        sCommand = sqlStatementSubstitution(sCommand, "%1", String.valueOf(taskToid) );
        vecBatchUpdateStatements.add(sCommand);
        
        /*
         * time to loop thru arrlNicInfo data then make corresponding processing
         */
        msg = "TaskUpdateManager - arrlNicInfo count is " + String.valueOf(arrlNicInfo.size());
        RdmDebug.debug(msg);
        for (int idx = 0; idx < arrlNicInfo.size(); idx++){
            TaskNicInfo tni = (TaskNicInfo) arrlNicInfo.get(idx);
            msg = "Nic " + tni.getNicNum();
            RdmDebug.debug(msg);
            sCommand = TaskUtil.insertToTaskNic(taskToid, tni);
            msg = "TaskNic: the statement is " + sCommand;
            RdmDebug.debug(msg);
            vecBatchUpdateStatements.add(sCommand);    
        }
        
        // time to process task parms
        doTemplatePrepareTaskNicTaskParm();
    }
    
    /**
     *  write the task parms for each nic
     */
    public void doTemplatePrepareTaskNicTaskParm() {
        RdmDebug.entry("TaskUpdateManager.doTemplatePrepareTaskNicTaskParm()");
        String sCommand;
        String msg;
        
        for (int idx = 0; idx < arrlNicInfo.size(); idx++){
            TaskNicInfo tni = (TaskNicInfo) arrlNicInfo.get(idx);
            msg = "Nic " + tni.getNicNum();
            RdmDebug.debug(msg);
            
            // Only exactly 1 means DHCP. Any other value, such as 0 or 2, takes the static branch.
            // With DHCP only the DHCP flag row is written, and no address, DNS or WINS rows.
            if (tni.getDHCP() == 1){
                // use DHCP
                // set value to true            
                sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getDHCPParmId(tni), String.valueOf(1), 0);
                vecBatchUpdateStatements.add(sCommand);
            }
            else {
                // do not use DHCP
                // put in yes/no value
                sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getDHCPParmId(tni), String.valueOf(0), 0);
                vecBatchUpdateStatements.add(sCommand);
                
                // put in template yes/no value
                sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getDNSParmId(tni), String.valueOf(tni.getDNS()), 0);
                vecBatchUpdateStatements.add(sCommand);
                sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getWINSParmId(tni), String.valueOf(tni.getWINS()), 0);
                vecBatchUpdateStatements.add(sCommand);
                
                //
                // DHCP Scope Lower Address
                //
                sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getIpStartParmId(tni), tni.getIPStart(), 0);
                vecBatchUpdateStatements.add(sCommand);
                
                //
                // DHCP Scope Upper Address
                //
                sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getIpEndParmId(tni), tni.getIPEnd(), 0);
                vecBatchUpdateStatements.add(sCommand);
                
                //
                // computer IP address
                //
                sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getComputerIPParmId(tni), "", 0);
                vecBatchUpdateStatements.add(sCommand);
                
                //
                // subnet mask
                //
                sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getSubnetMaskParmId(tni), tni.getSubnetMask(), 0);
                vecBatchUpdateStatements.add(sCommand);
                
                //
                // default gateway
                //
                sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getDefaultGatewayParmId(tni), tni.getDefaultGateway(), 0);
                vecBatchUpdateStatements.add(sCommand);
                
                // DNS info
                if (tni.getDNS() == 1){
                    
                    sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getDNSDomainNameParmId(tni), tni.getDNSDomainName(), 0);
                    vecBatchUpdateStatements.add(sCommand);
                    
                    sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getDNSPreferredIPParmId(tni), tni.getDNSPreferredIP(), 0);
                    vecBatchUpdateStatements.add(sCommand);
  
                    sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getDNSAlternateIPParmId(tni), tni.getDNSAlternateIP(), 0);
                    vecBatchUpdateStatements.add(sCommand);
                }
                
                // WINS info
                if (tni.getWINS() == 1){
                    
                    sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getWINSPrimaryIPParmId(tni), tni.getWINSPrimaryIP(), 0);
                    vecBatchUpdateStatements.add(sCommand);
                    
                    sCommand = TaskUtil.insertToTaskParam(taskToid, nicAccess.getWINSSecondaryIPParmId(tni), tni.getWINSSecondaryIP(), 0);
                    vecBatchUpdateStatements.add(sCommand);    
                }
            }
        }
        // end of process parms for taskNic table
    }
    
    /**
     * nic master parm management
     */
    public void doTemplatePrepareTaskNicMasterParm() {
        String msg;
        msg = "TaskUpdateManager - arrlNicInfo count is " + String.valueOf(arrlNicInfo.size());
        RdmDebug.debug(msg);
        // Every master parm is built for each NIC, whether or not it uses DHCP, DNS or WINS.
        for (int idx = 0; idx < arrlNicInfo.size(); idx++){
            TaskNicInfo tni = (TaskNicInfo) arrlNicInfo.get(idx);
            msg = "Nic " + tni.getNicNum();
            RdmDebug.debug(msg);

            nicAccess.buildComputerIPParm(tni);
            nicAccess.buildDefaultGatewayParm(tni);
            nicAccess.buildSubnetMaskParm(tni);
            nicAccess.buildIpStartParm(tni);
            nicAccess.buildIpEndParm(tni);
            nicAccess.buildDHCPParm(tni);
            
            nicAccess.buildDNSParm(tni);
            nicAccess.buildWINSParm(tni);
            
            nicAccess.buildDNSDomainNameParm(tni);
            nicAccess.buildDNSPreferredIPParm(tni);
            nicAccess.buildDNSAlternateIPParm(tni);
            
            nicAccess.buildWINSPrimaryIPParm(tni);
            nicAccess.buildWINSSecondaryIPParm(tni);

            nicAccess.buildPciBusNumParm(tni);
            nicAccess.buildPciDevNumParm(tni);
            nicAccess.buildPciFuncNumParm(tni);
            nicAccess.buildPciInfIdParm(tni);
        }
    }
    
    /*
     * delegate to child class for implementation
     */
    public void doTemplatePrepareDiskPartitionMasterParm(){
        
    }
    
    /*
     * delegate to child class for implementation
     */
    public void doTemplatePrepareDiskPartitionTaskParm(){
        
    }
    
    public void prepareDiskPartitionTaskUpdate() {
        RdmDebug.entry("TaskUpdateManager.prepareDiskPartitionTaskUpdate()");
        String msg;
        String sCommand;
        
        // do master parm first
        doTemplatePrepareDiskPartitionMasterParm();
        
        /*
         * when preparing taskDiskPartition table, the old entries in db should be deleted
         */
        sCommand = "DELETE from taskDiskPartition WHERE taskDiskPartition.toid = %1";
        sCommand = sqlStatementSubstitution(sCommand, "%1", String.valueOf(taskToid) );
        vecBatchUpdateStatements.add(sCommand);
        
        /*
         * time to loop thru arrlDiskInfo data then make corresponding processing
         */
        msg = "TaskUpdateManager - arrlDiskInfo count is " + String.valueOf(arrlDiskInfo.size());
        RdmDebug.debug(msg);
        for (int idx = 0; idx < arrlDiskInfo.size(); idx++){
            TaskDiskPartitionInfo tdpi = (TaskDiskPartitionInfo) arrlDiskInfo.get(idx);
            sCommand = TaskUtil.insertToTaskDiskPartition(taskToid, tdpi);
            vecBatchUpdateStatements.add(sCommand);
        }
        
        // do template-specific task parm
        doTemplatePrepareDiskPartitionTaskParm();
        
        RdmDebug.exit("TaskUpdateManager.prepareDiskPartitionTaskUpdate()");
    }
    
    /*
     * common updates to stcClientTaskData for all template and system types:
     * the old rows for the task are deleted, then the template id, the taskToid
     * and the parms flagged as "send to client" and "task only" are written
     */
    public void prepareCommonTaskUpdate() {
        RdmDebug.entry("TaskUpdateManager.prepareCommonTaskUpdate()");
        // Only rows with moid = 0 are removed, so the task's rows for other moid values survive
        // the rewrite.
        String sCommand = "DELETE FROM stcClientTaskData WHERE (toid = %1 and moid = 0)";
        sCommand = sqlStatementSubstitution(sCommand, "%1", String.valueOf(taskToid) );
        vecBatchUpdateStatements.add(sCommand);
      
        // the id of the task template
        sCommand = TaskUtil.insertToStcClientTaskData(taskToid, 1, String.valueOf(taskTemplateId));
        vecBatchUpdateStatements.add(sCommand);
        
        // the taskToid
        sCommand = TaskUtil.insertToStcClientTaskData(taskToid, 2, String.valueOf(taskToid));
        vecBatchUpdateStatements.add(sCommand);
        
        
        // loop to process those parameter metadata flagged as "send to client" and "local-task-only"
        for (int idx = 0; idx < arrlTaskParamInfo.size(); idx++){
            TaskParamInfo tpi = (TaskParamInfo) arrlTaskParamInfo.get(idx);
            // A parm is shipped only when both flags are nonzero. If either is 0 it is skipped,
            // even when it has a task value.
            if (tpi.getSendToClient() == 0 || tpi.getTaskOnly() == 0 ){
                continue;
            }
            else {
                RdmDebug.debug("TaskUpdateManager Shipping StcClientTaskData ParmId " + tpi.getParmName());
                sCommand = TaskUtil.insertToStcClientTaskData(taskToid, tpi.getParmId(), tpi.getTaskValue());
                vecBatchUpdateStatements.add(sCommand);
            }
        }
        RdmDebug.exit("TaskUpdateManager.prepareCommonTaskUpdate()");
    }
    
    /*
     * rewrite all taskParameter rows of the task
     */
    protected void prepareTaskParameterUpdate() {
        RdmDebug.entry("TaskUpdateManager.prepareTaskParameterUpdate()");
        String msg;
        /*
         * when preparing taskParameter table, the old entries in db should be deleted
         */
        String sCommand = "DELETE from taskParameter WHERE taskParameter.toid = %1";
        sCommand = sqlStatementSubstitution(sCommand, "%1", String.valueOf(taskToid) );
        vecBatchUpdateStatements.add(sCommand);
        
        if (arrlTaskParamInfo.isEmpty() ){            
            msg = "TaskUpdate: arrlTaskParamInfo is empty";
            RdmDebug.debug(msg);
            RdmDebug.exit("TaskUpdateManager.prepareTaskParameterUpdate()");
            return;
        }

        msg = "TaskUpdateManager - arrlTaskParamInfo count is " + String.valueOf(arrlTaskParamInfo.size());
        RdmDebug.debug(msg);
        
        for (int idx = 0; idx < arrlTaskParamInfo.size(); idx++){
            TaskParamInfo tpi = (TaskParamInfo) arrlTaskParamInfo.get(idx);
            msg = "TaskUpdateManager.prepareTaskParameterUpdate() ParmId " + tpi.getParmName();
            RdmDebug.debug(msg);
            sCommand = TaskUtil.insertToTaskParam(taskToid, tpi);
            vecBatchUpdateStatements.add(sCommand);
        }
        RdmDebug.exit("TaskUpdateManager.prepareTaskParameterUpdate()");
    }
    
    
    /**
     * prepare task image update statements
     */
    protected void prepareTaskImageUpdate(){
        RdmDebug.entry("TaskUpdateManager.prepareTaskImageUpdate()");
        String msg;
        /*
         * when preparing taskImage table, the old entries in db should be deleted
         */
        String sCommand = "DELETE from taskImage WHERE taskImage.toid = %1";
        sCommand = sqlStatementSubstitution(sCommand, "%1", String.valueOf(taskToid) );
        vecBatchUpdateStatements.add(sCommand);
        
        if (arrlTaskImageInfo.isEmpty() ){            
            msg = "TaskUpdate: arrlTaskImageInfo is empty";
            RdmDebug.debug(msg);
            RdmDebug.exit("TaskUpdateManager.prepareTaskImageUpdate()");
            return;
        }

        msg = "TaskUpdateManager - arrlTaskImageInfo count is " + String.valueOf(arrlTaskImageInfo.size());
        RdmDebug.debug(msg);
        
        for (int idx = 0; idx < arrlTaskImageInfo.size(); idx++){
            TaskImageInfo tii = (TaskImageInfo) arrlTaskImageInfo.get(idx);
            sCommand = TaskUtil.insertToTaskImage(taskToid, tii);
            vecBatchUpdateStatements.add(sCommand);
        }
        RdmDebug.exit("TaskUpdateManager.prepareTaskImageUpdate()");  
    }
    
    /**
     * Writes the task values as the new default values of the template parameters.
     */
    protected void prepareTemplatePropertiesDefaultValueUpdate() {
        RdmDebug.entry("TaskUpdateManager.prepareTemplatePropertiesDefaultValueUpdate()");
        String msg;
        
        String sCommand = null;
        if (arrlTaskParamInfo.isEmpty() ){            
            msg = "TaskUpdate: arrlTaskParamInfo is empty";
            RdmDebug.debug(msg);
            RdmDebug.exit("TaskUpdateManager.prepareTemplatePropertiesDefaultValueUpdate()");
            return;
        }

        msg = "TaskUpdateManager - arrlTaskParamInfo count is " + String.valueOf(arrlTaskParamInfo.size());
        RdmDebug.debug(msg);
        
        for (int idx = 0; idx < arrlTaskParamInfo.size(); idx++){
            TaskParamInfo tpi = (TaskParamInfo) arrlTaskParamInfo.get(idx);
            msg = "ParmId " + tpi.getParmName();
            RdmDebug.debug(msg);
            // put in dynamic value
            sCommand = TaskUtil.updateTemplateParamDefaultValue((int)taskTemplateId, tpi.getParmId(), tpi.getTaskValue());
            vecBatchUpdateStatements.add(sCommand); 
        }
        RdmDebug.exit("TaskUpdateManager.prepareTemplatePropertiesDefaultValueUpdate()");
    }

    public String sqlStatementSubstitution(String sCommand, String keyword, String value) {
        return RdmUtil.substituteSubstring(sCommand, keyword, value);
    }
    
    protected boolean setCommandOutputParameter(Command command, Object object){
        boolean bSuccess = false;
        
        try {
            // A non-serializable object is logged and reported by returning false; it is not
            // thrown.
            command.AddObjectAsOutputParm(object);
            bSuccess = true;
        } catch (NotSerializableException e) {
            RdmDebug.error("TaskUpdateManager NotSerializableException " + e.getMessage() );
        }
        return bSuccess;
    }

    public Object getCommandInputParameter(Command command, int idx){
        Object objParm = null;
        // Stream and class-loading errors are logged and turned into a null return, so callers
        // must expect null.
        try {
            objParm = command.GetObjectFromInputParm(idx);
        } catch (ObjectStreamException e) {
            RdmDebug.error("TaskUpdateManager ObjectStreamException " + e.getMessage() );
        } catch (ClassNotFoundException e) {
            RdmDebug.error("TaskUpdateManager ClassNotFoundException " + e.getMessage() );
        }
        return objParm;
    }

    private final void initVecBatchUpdateStatements(){
        // Capacity 0 with increment 0 makes the Vector double on growth. The statements build up
        // over the whole command, and nothing in this class clears them, so each instance should
        // serve one command only.
        vecBatchUpdateStatements = new Vector(0,0);
    }
    
    //********************************** THIS IS THE CONSTRUCTOR *********************************

    public TaskUpdateManager(){
        super();
        // The statement Vector must exist before any prepare method or initServerSideTaskUpdate()
        // adds to it.
        initVecBatchUpdateStatements();
    }
    
}
