package com.ibm.rdm.template.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.datacommon.SubtaskInfo;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGConObject;
import com.tivoli.twg.engine.TWGConTask;
import com.tivoli.twg.engine.TWGDefaultTask;
import com.tivoli.twg.engine.TWGPersistentObjectSaveException;
import com.tivoli.twg.engine.TWGRemoteTaskManager;
import com.tivoli.twg.engine.TWGServerServiceNode;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskCreationException;
import com.tivoli.twg.libs.LongKeyTable;
import com.tivoli.twg.libs.TWGEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

// ============================================================================
/**
 * This class implements task utilities for RDM tasks.
 * 
 */
public class RdmTaskUtil
{
    /**
     * This method returns true if there are no RDM tasks
     * that have the same taskName.
     *
     * @param taskName
     * @return boolean
     */
    public static boolean checkTaskNameUnique ( String taskName )
    {
        boolean result = false;

        RdmDebug.entry ( "RdmTaskUtil.checkTaskNameUnique(" + taskName + ')' );

        ArrayList strList = getExistingRdmTaskNames ();

        // indexOf uses equals, so this check is exact and case sensitive. getToidByTaskName, by
        // contrast, compares trimmed names ignoring case.
        if ( strList.indexOf ( taskName ) == -1 )
        {
            result = true;
        }

        RdmDebug.exit ( "RdmTaskUtil.checkTaskNameUnique()" );
        
        return result;
    }

    // ----------------------------------------------------------------------------

    /**
     * This method returns an ArrayList containing all the names of all the
     * RDM tasks in this TWG installation.
     *
     * @return ArrayList
     */
    public static ArrayList getExistingRdmTaskNames ()
    {
        ArrayList result = new ArrayList ();
        
        // This lists tasks for the local service node in the default locale. A null table gives an
        // empty list.
        LongKeyTable conTasks = TWGRemoteTaskManager.getConTasks ( TWGServerServiceNode.GetServiceNode (), Locale.getDefault () );
        
        if ( conTasks != null )
        {
            long [] keys = conTasks.GetAllKeys ();

            for ( int i=0; i<keys.length; i++ )
            {
                TWGConTask task = ( TWGConTask ) conTasks.FindObject ( keys [ i ] );

                // Only tasks whose ID begins with "ibm|rdm" count as RDM tasks.
                if ( task.getID ().startsWith ( "ibm|rdm" ) )
                {
                    // The name used is the TWGTask title in the default locale, not the con task
                    // name. IDs with no matching TWGTask are skipped.
                    TWGTask predecessorTask = TWGTask.getTask ( task.getID () );
                    
                    if ( predecessorTask != null )
                    {
                        String taskName = predecessorTask.getTitle ( Locale.getDefault () );
                        result.add ( taskName );
                    }
                }
            }
        }

        return result;
    }

    // ----------------------------------------------------------------------------
    /**
     * This method will delete the RDM task referenced by the toid
     * by calling the TWGTask.deleteTask method.
     *
     * @param lTaskToid
     * @return boolean
     */
    public static boolean deleteRdmTask (long lTaskToid )
    {        
        TWGTask researchTask = TWGTask.getTask ( lTaskToid );

        int result = -1;

        // If the toid resolves to no task, the result stays -1 and the method returns false.
        if ( researchTask != null )
        {
            result = TWGTask.deleteTask ( researchTask );
        }

        boolean isTheTaskDeleted = false;
        
        // Results 0 and 2 mean the task was deleted; anything else is a failure.
        switch ( result )
        {
            // Results 0 and 2 are the only ones treated as a successful delete.
            case 0:
            case 2:
                isTheTaskDeleted = true;
                break;

            default:
                break;
        }

        return isTheTaskDeleted;
    }

    // ----------------------------------------------------------------------------

    /**
     * This method creates a new RDM task with the given title, unless
     * the title is already in the given task name list.
     * 
     * @param subordinateTaskNames is an ArrayList containing a list of existing task names
     * @param title is the title of the new task
     * @param parentTaskToid is the toid of the parent task
     * @param tui supplies the properties name and parent task ID
     * @return long (the toid of the task, -1 if the title already exists)
     */
    public static long createTask ( ArrayList subordinateTaskNames, String title, long parentTaskToid, TemplateUtilImplementor tui )
    {
        RdmDebug.entry ( "RdmTaskUtil.createTask()" );
        
        // Does this task title exist in the task list?
        
        long result = -1;

        // A duplicate is matched exactly, the same way as in checkTaskNameUnique. In that case -1
        // comes back and nothing is created.
        if ( subordinateTaskNames.indexOf ( title ) != -1 )
        {
            return result;
        }

        Properties props = prepareTaskInstanceProperties ( title, tui.getPropertiesName (), tui.getParentTaskID() );

        // If creation throws, 0 is returned. So 0 means failure, while -1 means the title was
        // already in the list.
        long lNewTaskToid = 0;
        
        try
        {
            // The loader class name is given as a string, so renaming that class means updating
            // this literal.
            lNewTaskToid = new TWGDefaultTask ( props, "com.ibm.rdm.template.base.ExtensionLoader" ).ObjectID ();
        }
        catch ( TWGTaskCreationException taskEx )
        {
            RdmDebug.error ( "TWGTaskCreationException " + taskEx.getMessage () );
        }
        catch ( InvalidObjectIDException iox )
        {
            RdmDebug.error ( "InvalidObjectIDException " + iox.getMessage () );
        }

        RdmDebug.exit ( "RdmTaskUtil.createTask() - new Toid is" + lNewTaskToid );
        
        return lNewTaskToid;
    }

    // ----------------------------------------------------------------------------

    /**
     * Prepare Task instance properties, editing only essential properties.
     */
    public static Properties prepareTaskInstanceProperties ( String taskTitle, String propertiesName, String parentTaskID )
    {
        InputStream propsStream = null;
        Properties props  = new Properties ();

        try
        {
            propsStream = TWGEnvironment.getResourceAsStream ( propertiesName  );
            // If loading fails, the error is logged and the properties continue with only the
            // three keys set below.
            props.load ( propsStream );
        }
        catch ( IOException e )
        {
            RdmDebug.error ( "IOException " + e.getMessage() );
        }
        finally
        {
            if ( propsStream != null )
            {
                try
                {
                    propsStream.close();
                    propsStream = null;
                }
                catch ( IOException e )
                {
                    RdmDebug.error ( "IOException " + e.getMessage() );
                }
                finally
                {
                    // The reference is cleared whether or not close succeeded.
                    propsStream = null;
                }
            }
        }

        // Properties must contain at a minimum the ParentTaskID, TaskID and Title.

        StringBuffer taskID = new StringBuffer ();
        taskID.append ( parentTaskID );
        taskID.append ( '|' );
        taskID.append ( taskTitle );
        // There is no separator between the title and the timestamp. For example, parent
        // "ibm|rdm|X", title "Deploy" and millis 1000 give "ibm|rdm|X|Deploy1000". The timestamp
        // keeps IDs apart when a title is reused.
        taskID.append ( String.valueOf ( System.currentTimeMillis () ) );
        
        // These entries are set after loading, so they override the same keys from the resource
        // file.
        props.put ( "TaskID", taskID.toString () );
        props.put ( "ParentTaskID", parentTaskID );
        props.put ( "Title", taskTitle );

        return props;
    }

    // ================================================================================

    /**
     * Add new Subtask.
     * @param taskId
     * @param fullyQualifiedSubtaskID
     * @param subtaskName
     * @param operation_level
     * @param operation_exec_type
     * @param operation_exec_peer
     * @return true if the subtask was added and the task saved
     */
    public static boolean addRdmSubtask ( String taskId, String fullyQualifiedSubtaskID, String subtaskName, String operation_level, String operation_exec_type, String operation_exec_peer )
    {
        boolean result = false;
        
        TWGDefaultTask twgDefaultTask = ( TWGDefaultTask ) TWGDefaultTask.getTask ( taskId );

        // If the ID does not name a task, the assertion stops the method before addSubtask is
        // called.
        Assert.assertNotNull ( "twgDefaultTask returned null for addsubtask:" + taskId, twgDefaultTask );

        try
        {
            twgDefaultTask.addSubtask ( fullyQualifiedSubtaskID, subtaskName, operation_level, operation_exec_type, operation_exec_peer );
            // Save runs only after addSubtask succeeds. If save throws, false is returned even
            // though the subtask was already added to the in-memory task.
            twgDefaultTask.save ();

            result = true;
        }
        catch ( TWGTaskCreationException tAppEx )
        {
            RdmDebug.error ( "TWGTaskCreationException " + tAppEx.getMessage() );
        } catch ( TWGPersistentObjectSaveException e )
        {
            RdmDebug.error ( "TWGPersistentObjectSaveException " + e.getMessage() );
        }

        return result;
    }

    // ================================================================================

    /**
     * This method returns the object id of the built-in task with the
     * given task ID, or 0 if it is not found.
     *
     * @param builtInServiceOperationID is the task ID of the built-in task.
     * @return long
     */
    public static long findBuiltInToid ( String builtInServiceOperationID )
    {
        RdmDebug.entry ( "RdmTaskUtil.findBuiltInToid()" );
        
        // A result of 0 means either that no task has this ID or that ObjectID failed.
        long result = 0;

        TWGTask inputSubtaskBuiltIn = TWGTask.getTask ( builtInServiceOperationID );
        
        if ( inputSubtaskBuiltIn != null )
        {
            try
            {
                result = inputSubtaskBuiltIn.ObjectID ();
            }
            catch ( InvalidObjectIDException iox )
            {
                RdmDebug.error ( "TWGTask.ObjectID() exception " + iox.getMessage () );
            }
        }

        RdmDebug.exit ( "RdmTaskUtil.findBuiltInToid() - Toid is" + result );
        
        return result;
    }

    // ================================================================================

    /**
     * This method returns the RDM task name as specified by the Toid.
     *
     * @param taskToid
     * @param builtInFlag
     * @return String
     */
    public static String getTaskNameByToid ( long taskToid, boolean builtInFlag )
    {
        String result = null;
        
        // Built-in tasks are looked up as TWGTask and give their localized title. Other tasks are
        // found as con objects and give their name.
        if ( builtInFlag )
        {
            TWGTask conTask = TWGTask.getTask ( taskToid );

            if ( conTask != null )
            {
                result = conTask.getTitle ( Locale.getDefault () );
            }
        }
        else
        {
            TWGConTask conTask = ( TWGConTask ) TWGConObject.FindObject ( taskToid );

            if ( conTask != null )
            {
                result = conTask.getName ();
            }
        }

        return result;
    }

    // ================================================================================

    /**
     * This method returns the Toid of the RDM task specified by the taskName.
     *
     * @param taskName is the task name
     * @return long
     */
    public static long getToidByTaskName ( String taskName )
    {
        RdmDebug.entry ( "RdmTaskUtil.getToidByTaskName()" );
        
        long result = 0;

        // This uses RDMServer's service node, whereas getExistingRdmTaskNames uses
        // TWGServerServiceNode.
        LongKeyTable conTasks = TWGRemoteTaskManager.getConTasks ( RDMServer.getServiceNode (), Locale.getDefault () );

        if ( conTasks != null )
        {
            long [] keys = conTasks.GetAllKeys ();

            String conName = "";
            String largestTaskName = "";

            for ( int i=0; i<keys.length; i++ )
            {
                TWGConTask conTask = ( TWGConTask ) conTasks.FindObject ( keys [ i ] );

                if ( conTask.getID ().startsWith ( "ibm|rdm" ) )
                {
                    // Every RDM task ID is passed to verifyFormatSqlString before its name is
                    // compared.
                    RdmUtil.verifyFormatSqlString ( conTask.getID () );
                    
                    // Names are trimmed and compared ignoring case. The first matching key wins,
                    // and 0 means no match.
                    if ( conTask.getName ().trim ().equalsIgnoreCase ( taskName ) )
                    {
                        result = keys [ i ];
                        break;
                    }
                }
            }
        }

        RdmDebug.exit ( "RdmTaskUtil.getToidByTaskName() - Toid is" + result );
        
        return result;
    }

    // ================================================================================

    /**
     * This method returns an ArrayList of SubtaskInfo entries (Toid and name)
     * for the RDM tasks named in the subtaskNames parameter.
     * @param subtaskNames is an ArrayList of Strings
     * @return ArrayList
     */
    public static ArrayList getSubtaskInfoArrayListBySubtaskNames ( ArrayList subtaskNames )
    {
        RdmDebug.entry ( "RdmTaskUtil.getToidArrayListBySubtaskNames()" );
        
        ArrayList result = new ArrayList ();

        LongKeyTable conTasks = TWGRemoteTaskManager.getConTasks ( RDMServer.getServiceNode (), Locale.getDefault () );

        if ( conTasks != null )
        {
            long [] keys = conTasks.GetAllKeys ();
            
            String conName = "";
            String largestTaskName = "";

            for ( int i=0; i<keys.length; i++ )
            {
                TWGConTask conTask = ( TWGConTask ) conTasks.FindObject ( keys [ i ] );

                if ( conTask.getID ().startsWith ( "ibm|rdm" ) )
                {
                    RdmUtil.verifyFormatSqlString ( conTask.getID () );
                    
                    conName = conTask.getName ().trim ();

                    // Each con task adds at most one entry. The entry carries the name as written
                    // in subtaskNames, not the con task's own casing. One listed name can match
                    // several tasks.
                    for ( int j=0; j < subtaskNames.size (); j++ )
                    {
                        String taskName = ( String ) subtaskNames.get ( j );
                        
                        if ( conName.equalsIgnoreCase ( taskName ) )
                        {
                            result.add ( new SubtaskInfo ( keys [ i ], taskName ) );
                            break;
                        }
                    }
                }
            }
        }

        RdmDebug.exit ( "RdmTaskUtil.getToidArrayListBySubtaskNames()" );
        
        return result;
    }

//------------------------------------------------------------------------------

} // end class RdmTaskUtil
