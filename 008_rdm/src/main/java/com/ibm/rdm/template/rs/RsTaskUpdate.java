package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.GetNextTableKey;
import com.ibm.rdm.template.base.TaskUpdateManager;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.tivoli.twg.libs.Command;

import java.util.ArrayList;

/**
 * Builds the batch SQL and task parameters that replace a remote storage task's LUN list. Each
 * update deletes every RsLUN row for the task and then reinserts the whole list, so the stored
 * rows always mirror the list read from the input parameters.
 */
public class RsTaskUpdate extends TaskUpdateManager implements RsTemplateConstants
{
    //local fields . . .
    protected ArrayList arrlLunInfo;

    // helpers . . .
    protected GetNextTableKey getNextTableKey;
    /**
     * Singleton helper fetched in initialize. It must be set before any prepare step runs, because
     * the LUN parameter methods call it directly.
     */
    private RsLunAccess lunAccess;

    /**doTemplateDeleteTaskInstance
     * Build the table-specific SQL to delete the Task.
     *
     * Add the first several SQL delete statements used to delete Task instance info
     *     from our template table.
     *
     * @param lTaskToid toid of the task to delete
     * @return the SQL delete statements
     *
     */
    public String[] doTemplateDeleteTaskInstance(long lTaskToid)
    {
        RdmDebug.entry("RsTaskUpdate.doTemplateDeleteTaskInstance()");

        // A single statement that covers only the RsLUN rows keyed by this task toid.
        String sSql[] = new String[1];

        // Create SQL to delete the LUN Info associated with this task.
        sSql[0] = new StringBuffer("DELETE from RsLUN WHERE RsLUN.Toid = ").append(Long.toString(lTaskToid)).toString();

        RdmDebug.exit("RsTaskUpdate.doTemplateDeleteTaskInstance()");

        return sSql;
    }


    /**prepareTemplateTaskUpdate
     */
    public boolean prepareTemplateTaskUpdate()
    {
        RdmDebug.entry("RsTaskUpdate.prepareTemplateTaskUpdate()");

        // get input params
        RsIpcData ipcData = ( RsIpcData ) getCommandInputParameter(command, 1);          // parm copies

        // get info . . .
        arrlTaskParamInfo      = ipcData.getTaskParamInfo();
        // Must be read before createLunTemplateParameters and the LUN steps below. All of them
        // index into this list, so a null list fails on size() and an empty list adds no LUN rows
        // or parameters.
        arrlLunInfo            = ipcData.getLunInfo();

        // collect and prepare common info for template
        prepareCommonTaskUpdate();

        //create LUN Template Parameters
        createLunTemplateParameters();

        // collect and prepare specific info for template
        prepareRsLunDelete();     // delete lunInfos
        // Order matters: the delete enters the batch before the inserts. Reversed, the delete
        // would remove the rows just inserted and leave the task with no LUNs.
        prepareRsLunUpdate();     // add lunInfos

        //Create the Lun Task Parameters
        createLunTaskParameters();

        // Create the client task parameters for task action 36.
        if (taskAction == 36)
        {
            // The client parameters are added only for this action value. No other action adds
            // them.
            createClientTaskParameters();
        }

        // prepare the TaskParmeterInfos for processing
        prepareTaskParameterUpdate();

        RdmDebug.exit("RsTaskUpdate.prepareTemplateTaskUpdate()");
        return true;
    }


    /** * * * * * * * *   B u i l d  B a t c h  U p d a t e   * * * * * * * **/

    /**prepareRsLunDelete
     * Create SQL to delete the LUN Info associated with this task.
     *
     */

    private final void prepareRsLunDelete()
    {
        RdmDebug.entry("RsTaskUpdate.prepareLunInfoDelete()");

        //Create the SQL to delete all existing LUNs
        String sTheSql = new StringBuffer("DELETE from RsLUN WHERE RsLUN.Toid = ").append(Long.toString(taskToid)).toString();

        //put onto the batch update vector.
        vecBatchUpdateStatements.add(sTheSql);

        RdmDebug.exit("RsTaskUpdate.prepareLunInfoDelete()");
    }

    /**prepareRsLunUpdate
     * Creates the SQL to insert a new version
     * of the LUN info
     */
    private final void prepareRsLunUpdate()
    {
        RdmDebug.entry("RsTaskUpdate.prepareLunUpdate()");

        // The zero-based index i becomes the second column, so three LUNs give rows 0, 1 and 2
        // under the same toid. Text values are escaped and quoted, while the size is written
        // unquoted as a number. For example, toid 42, index 0 and prefix O'Brien give INSERT INTO
        // RsLun VALUES (42, 0, 'O''Brien', ...
        for (int i = 0 ; i < arrlLunInfo.size() ; i++)
        {
            //  get the lunInfo we wish to insert . . .
            RsTaskLunDbInfo aLun = (RsTaskLunDbInfo)arrlLunInfo.get(i);

            // create SQL to update info . . .
            String sTheSql = new StringBuffer("INSERT INTO RsLun VALUES (").append(taskToid).append(sComma).append(i).append( sCommaSQ ).
                append(escapeSql(aLun.getLunPrefix())).append( sSQCommaSQ ).append(escapeSql(aLun.getRaidLevel())).append( sSQCommaSQ ).
                append(escapeSql(aLun.getStorageServer())).append( sSQComma ).append(aLun.getSize()).append( sCommaSQ ).
                append(escapeSql(aLun.getSizeQualifier())).append( sEndParen ).toString();

            // throw on to the batch update vector.  we have a theSql string representing the new version of the
            // lun.
            vecBatchUpdateStatements.add(sTheSql);

        }

        RdmDebug.exit("RsTaskUpdate.prepareLunUpdate()");
    }

    /**escapeSql
     * Double single quotes so the value stays inside its SQL string literal.
     */
    private static String escapeSql(String sValue)
    {
        // Each single quote becomes two, so it's becomes it''s. Null is returned unchanged, and
        // StringBuffer.append then writes the text null between the quotes.
        return sValue == null ? null : sValue.replaceAll("'", "''");
    }


    /**
     * createLunTemplateParameters
     * Create a list of lun parameters
     * based on the list of lunInfos retreived from the user
     */
    public void createLunTemplateParameters()
    {
        // Numbering here is one-based, unlike the zero-based RsLUN row index.
        // createLunTaskParameters passes i+1 so that it finds the same parameter names.
        for ( int i = 1 ; i <= arrlLunInfo.size() ; i++)
        {
            lunAccess.buildLunPrefixParm(i);
            lunAccess.buildRaidLevelParm(i);
            lunAccess.buildStorageServerParm(i);
            lunAccess.buildSizeParm(i);
            lunAccess.buildSizeQualifierParm(i);
        }
    }


    //------------------------------------------------------------------------


    /**
     * createLunTaskParameters
     * Create a list of TaskParamInfo corresponding to the LUNs specified
     * in the LunInfo array list
     */
    public void createLunTaskParameters()
    {
        //Loop through the child lun information, and create an arraylist of task param info
        //to use.
        for ( int i = 0 ; i < arrlLunInfo.size() ; i++)
        {
            //get the object
            RsTaskLunDbInfo aLun = (RsTaskLunDbInfo)arrlLunInfo.get(i);

            //LUN Prefix
            TaskParamInfo aLunPrefixInfo = new TaskParamInfo();
            aLunPrefixInfo.setParmName("");
            // i+1 matches the one-based names built in createLunTemplateParameters, so the lookup
            // finds the parameter created there for this LUN.
            aLunPrefixInfo.setParmId(lunAccess.getParmIdByParmName(RsStatic.getLunPrefixParmName(i+1)));
            aLunPrefixInfo.setTaskValue(aLun.getLunPrefix());
            // Every LUN field gets the same column -1 and zero flags. None of them are sent to the
            // client, unlike the client parameters below.
            aLunPrefixInfo.setTaskColumnNumber(-1);
            aLunPrefixInfo.setReadOnly(0);
            aLunPrefixInfo.setSendToClient(0);
            aLunPrefixInfo.setTaskOnly(0);
            arrlTaskParamInfo.add(aLunPrefixInfo);

            //LUN Raid Level
            TaskParamInfo aLunRaidLevelInfo = new TaskParamInfo();
            aLunRaidLevelInfo.setParmName("");
            aLunRaidLevelInfo.setParmId(lunAccess.getParmIdByParmName(RsStatic.getLunRaidLevelParmName(i+1)));
            aLunRaidLevelInfo.setTaskValue(aLun.getRaidLevel());
            aLunRaidLevelInfo.setTaskColumnNumber(-1);
            aLunRaidLevelInfo.setReadOnly(0);
            aLunRaidLevelInfo.setSendToClient(0);
            aLunRaidLevelInfo.setTaskOnly(0);
            arrlTaskParamInfo.add(aLunRaidLevelInfo);

            //LUN Storage Server
            TaskParamInfo aLunStorageServerInfo = new TaskParamInfo();
            aLunStorageServerInfo.setParmName("");
            aLunStorageServerInfo.setParmId(lunAccess.getParmIdByParmName(RsStatic.getLunStorageServerParmName(i+1)));
            aLunStorageServerInfo.setTaskValue(aLun.getStorageServer());
            aLunStorageServerInfo.setTaskColumnNumber(-1);
            aLunStorageServerInfo.setReadOnly(0);
            aLunStorageServerInfo.setSendToClient(0);
            aLunStorageServerInfo.setTaskOnly(0);
            arrlTaskParamInfo.add(aLunStorageServerInfo);

            //LUN Size
            TaskParamInfo aLunSizeInfo = new TaskParamInfo();
            aLunSizeInfo.setParmName("");
            aLunSizeInfo.setParmId(lunAccess.getParmIdByParmName(RsStatic.getLunSizeParmName(i+1)));
            // The size is an int and is stored as its decimal text, so 20 becomes "20".
            aLunSizeInfo.setTaskValue(Integer.toString(aLun.getSize()));
            aLunSizeInfo.setTaskColumnNumber(-1);
            aLunSizeInfo.setReadOnly(0);
            aLunSizeInfo.setSendToClient(0);
            aLunSizeInfo.setTaskOnly(0);
            arrlTaskParamInfo.add(aLunSizeInfo);

            //LUN Size Qualifier
            TaskParamInfo aLunSizeQualifierInfo = new TaskParamInfo();
            aLunSizeQualifierInfo.setParmName("");
            aLunSizeQualifierInfo.setParmId(lunAccess.getParmIdByParmName(RsStatic.getLunSizeUnitParmName(i+1)));
            aLunSizeQualifierInfo.setTaskValue(aLun.getSizeQualifier());
            aLunSizeQualifierInfo.setTaskColumnNumber(-1);
            aLunSizeQualifierInfo.setReadOnly(0);
            aLunSizeQualifierInfo.setSendToClient(0);
            aLunSizeQualifierInfo.setTaskOnly(0);
            arrlTaskParamInfo.add(aLunSizeQualifierInfo);

        } //end for ( int i = 0 ; i < arrlLunInfo.size() ; i++) . . .

    }

    /**
     * createClientTaskParameters
     * Create the client task parameters, initialized as follows . . .
     * - adapter batch file: qlgcenbt.bat
     * - I/O address: empty
     * - WWN 1: 0000000000000000
     * - WWN 2: 0000000000000000
     * - LUN number: 0
     */
    public void createClientTaskParameters()
    {
        //adapter batch file info
        TaskParamInfo aAdapterBatchFileParmInfo = new TaskParamInfo();
        aAdapterBatchFileParmInfo.setParmName("");
        // These five parameters use fixed ids from RsTemplateConstants instead of a lookup by
        // name, and all are sent to the client with flag 1.
        aAdapterBatchFileParmInfo.setParmId(RS_ADAPTER_BATCHFILE_PARAMID);
        aAdapterBatchFileParmInfo.setTaskValue("qlgcenbt.bat");
        aAdapterBatchFileParmInfo.setTaskColumnNumber(-1);
        aAdapterBatchFileParmInfo.setReadOnly(0);
        aAdapterBatchFileParmInfo.setSendToClient(1);
        aAdapterBatchFileParmInfo.setTaskOnly(0);
        arrlTaskParamInfo.add(aAdapterBatchFileParmInfo);
        //ioAddress info
        TaskParamInfo aIoAddressParmInfo = new TaskParamInfo();
        aIoAddressParmInfo.setParmName("");
        aIoAddressParmInfo.setParmId(RS_IOADDRESS_PARAMID);
        aIoAddressParmInfo.setTaskValue("");
        aIoAddressParmInfo.setTaskColumnNumber(-1);
        aIoAddressParmInfo.setReadOnly(0);
        aIoAddressParmInfo.setSendToClient(1);
        aIoAddressParmInfo.setTaskOnly(0);
        arrlTaskParamInfo.add(aIoAddressParmInfo);
        //wwn1
        TaskParamInfo aWwn1ParmInfo = new TaskParamInfo();
        aWwn1ParmInfo.setParmName("");
        aWwn1ParmInfo.setParmId(RS_WWN1_PARAMID);
        // Sixteen zeros are the starting value for both WWN parameters.
        aWwn1ParmInfo.setTaskValue("0000000000000000");
        aWwn1ParmInfo.setTaskColumnNumber(-1);
        aWwn1ParmInfo.setReadOnly(0);
        aWwn1ParmInfo.setSendToClient(1);
        aWwn1ParmInfo.setTaskOnly(0);
        arrlTaskParamInfo.add(aWwn1ParmInfo);
        //wwn2
        TaskParamInfo aWwn2ParmInfo = new TaskParamInfo();
        aWwn2ParmInfo.setParmName("");
        aWwn2ParmInfo.setParmId(RS_WWN2_PARAMID);
        aWwn2ParmInfo.setTaskValue("0000000000000000");
        aWwn2ParmInfo.setTaskColumnNumber(-1);
        aWwn2ParmInfo.setReadOnly(0);
        aWwn2ParmInfo.setSendToClient(1);
        aWwn2ParmInfo.setTaskOnly(0);
        arrlTaskParamInfo.add(aWwn2ParmInfo);
        //Lun number
        TaskParamInfo aLunNumberParmInfo = new TaskParamInfo();
        aLunNumberParmInfo.setParmName("");
        aLunNumberParmInfo.setParmId(RS_LUNNUMBER_PARAMID);
        aLunNumberParmInfo.setTaskValue("0");
        aLunNumberParmInfo.setTaskColumnNumber(-1);
        aLunNumberParmInfo.setReadOnly(0);
        aLunNumberParmInfo.setSendToClient(1);
        aLunNumberParmInfo.setTaskOnly(0);
        arrlTaskParamInfo.add(aLunNumberParmInfo);
    }

    /**doTemplateCommandWork
     */
    public boolean doTemplateCommandWork(Command cmdToFillSuccess)
    {
        // do nothing
        return true;
    }
    /** * * * * * *     I n i t a l i z e        * * * * * * */

    private final void initialize()
    {
        // get the singletons . . .
        getNextTableKey = GetNextTableKey.getObject();
        // Both helpers are shared singletons and are not created per instance.
        lunAccess = RsLunAccess.getObject();
    }

    // constructor . . .
    public RsTaskUpdate()
    {
        super();
        // initialize runs after super(), so the superclass constructor runs before these helpers
        // exist.
        initialize();
    }

}
