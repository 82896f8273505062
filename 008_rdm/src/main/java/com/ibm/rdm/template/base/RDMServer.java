/*
 * Runs the server side of the RDM task service: serverActivate reads rdm.ini settings and primes
 * singletons, and run creates a named service node and a queue timer, then blocks until
 * serverDeactivate clears bKeepGoing and notifies it. The nested RDMServiceNode receives each
 * console Command and switches on its code to call one handler here. A handler reads input
 * parameters by position, appends output parameters in a fixed order and sets a return code, or
 * postpones the reply and hands the Command to a worker thread. Static hashtables shared by all
 * threads track cached activations, clients running tasks, saved boot sequences, waking clients
 * and per-client timeouts, several of them through static synchronized methods. RunningTask
 * database rows are deleted when an activation fails, a client task is cancelled, a managed object
 * is destroyed and at shutdown.
 */
package com.ibm.rdm.template.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DServerChange;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnStringLong;
import com.ibm.rdm.base.GetNextTableKey;
import com.ibm.rdm.base.RdmReposFileOutputStream;
import com.ibm.rdm.base.RdmVersion;
import com.ibm.rdm.base.ReceiveFileViaServiceNode;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.base.ServerAsyncContinue;
import com.ibm.rdm.dserver.bean.ds.DsMsgEnvelope;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.logic.SSPTServer;
import com.ibm.rdm.template.bios.BiosGetFiles;
import com.ibm.rdm.template.bios.BiosInputMod;
import com.ibm.rdm.template.lni.LniVerifyCD;
import com.ibm.rdm.template.qualification.QualificationRunner;
import com.ibm.rdm.template.script.ScriptDataManager;
import com.ibm.rdm.template.wci.WciGetFiles;
import com.ibm.rdm.template.wni.WNI_InputMod;
import com.ibm.rdm.template.wni.WniOsImageVerification;
import com.ibm.rdm.tim.TimImageController;
import com.ibm.rdm.tim.TimImageCreationDescription;
import com.ibm.rdm.tim.TimImageExport;
import com.ibm.rdm.tim.timinput.DeviceDrvInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvTxtmodeEditInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvTxtmodeInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvrUtilsInputMod;
import com.ibm.rdm.tim.timinput.DrvInfo_Ini_Data;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.ParseKeyValuePairFile;
import com.ibm.rdm.tools.replication.ReplicationManager;
import com.ibm.rdm.tools.ssptconfig.SSPTConfigurationStorageTableRow;
import com.ibm.rdm.tools.ssptconfig.SSPTConfigurationSwitchesTableRow;
import com.ibm.rdm.tools.taskimex.ImportExportDataHolder;
import com.ibm.rdm.tools.taskimex.ImportExportUtil;
import com.ibm.rdm.tools.taskimex.TaskExportHandler;
import com.ibm.rdm.tools.taskimex.TaskImportHandler;
import com.ibm.sysmgt.bootconfig.BootConfigExtension;
import com.ibm.sysmgt.platform.Platform;
import com.ibm.sysmgt.platform.PlatformFactory;
import com.tivoli.twg.alertmgr.TWGBaseEvent;
import com.tivoli.twg.alertmgr.TWGDetail;
import com.tivoli.twg.alertmgr.TWGEventCorrelator;
import com.tivoli.twg.alertmgr.TWGEventDetail;
import com.tivoli.twg.alertmgr.TWGPublishCommand;
import com.tivoli.twg.alertmgr.TWGPublishDetail;
import com.tivoli.twg.alertmgr.TWGPublishEventType;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.SetClearMOStatusCmd;
import com.tivoli.twg.engine.TWGConTask;
import com.tivoli.twg.engine.TWGDefaultTask;
import com.tivoli.twg.engine.TWGEventRouter;
import com.tivoli.twg.engine.TWGJob;
import com.tivoli.twg.engine.TWGLocalManagedObject;
import com.tivoli.twg.engine.TWGLocalTaskClients;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.engine.TWGManagedObjectLifeCycleListener;
import com.tivoli.twg.engine.TWGNativeManagedObject;
import com.tivoli.twg.engine.TWGObject;
import com.tivoli.twg.engine.TWGObjectDestroyException;
import com.tivoli.twg.engine.TWGPersistentObject;
import com.tivoli.twg.engine.TWGPersistentObjectSaveException;
import com.tivoli.twg.engine.TWGRemoteTaskManager;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskActivation;
import com.tivoli.twg.engine.TWGTaskCreationException;
import com.tivoli.twg.engine.TWGTaskServer;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongKeyTable;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.QueueTimer;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

/**
 * RDMServer Command Server and Service Node Interface
 * for RDM System
 */
public class RDMServer implements TWGTaskServer, RDMConstants, RDMIpcConstants
    ,TWGManagedObjectLifeCycleListener
{ 
  //Contains the activation ID to activation
  static Hashtable htTaskActivation = new Hashtable(10);
  //Contains client MOID to activation ID
  private static Hashtable htTaskClients = new Hashtable(50);
  //Contains client MOID to boot sequence
  private static Hashtable htBootSeq = new Hashtable(50);
  //Contains client MOIDs for servers waking up
  static Hashtable htWolClients = new Hashtable(50);
  //Contains client MOID to timeout task
  static Hashtable htTimeoutClients = new Hashtable(50);
 
  /**
   * Set by run() and nulled when run() shuts down. The static status, cancel and event helpers
   * send their commands through it, so they depend on run() having created it.
   */
  private static ServiceNode snRDMServiceNode;
  /**
   * Controls the wait loop in run(). It starts true, takes the result of the service node's Create
   * call, and serverDeactivate sets it false before notifying the waiting thread.
   */
  private static boolean bKeepGoing = true;
  
  //Timer Queue
  static QueueTimer qt;
  
  /**
   * Open RdmReposFileOutputStream objects for chunked uploads in createFileOnServer, keyed by the
   * full destination path; an entry lives from the opening chunk until the closing chunk removes
   * it.
   */
  private static Hashtable fileOutputStreamsHashtable = new Hashtable();
  /**
   * Text type codes; only TEXT_TYPE_ASCII is compared, against the result of RdmUtil.textFileType
   * in startProcessingPNPDriverInfFile.
   */
  static final int TEXT_TYPE_BASE=0;
  /**
   * Any result of RdmUtil.textFileType other than this value sends an INF file through
   * Unicode-to-ANSI conversion before it is parsed.
   */
  static final int TEXT_TYPE_ASCII=1;  
  /**
   * Passed as the third ReceiveFileViaServiceNode constructor argument where the destination is a
   * full path; startFileTransferFromConsole and createImageFromRemoteServer use the two-argument
   * form with only a file name.
   */
  public static final int PATH_IS_ABSOLUTE = 3;
  /**
   * Loaded once for the class; getMessage turns message keys, such as those passed to sendEvent,
   * into the text that is logged and sent in events. The cast requires the bundle found for that
   * base name to be an RDMResourceBundle.
   */
  public static RDMResourceBundle rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS");
  
  //Script Task Data  
  private static Hashtable htRDMTasks;
  /**
   * Together with htRDMTasks, rebuilt by getRdmAndScriptTaskList and set back to null by
   * isTaskPartOfScript and modifyScriptTasks, so both hold data only while one of those
   * class-synchronized methods is running.
   */
  private static ArrayList arrlScriptTasks;
  
  
  /**
   * Created on first use by createCmdList, updateCmdList or getCmdList and reused by every later
   * list command on this server instance; each use sets or passes the toid it works on before
   * calling it.
   */
  CommandListController commandListController;
  /**
   * Multi-volume TimImageController objects keyed by the feedback service node name of the image
   * description; processTimCommand adds one at the first volume and removeTimControllerFromTreeMap
   * drops it.
   */
  TreeMap treeMapMultiVolImageControllers = new TreeMap();
  /**
   * Transfers started by startFileTransferFromConsole, keyed by the timestamp file name returned
   * to the console; EndFileTransferFromConsole looks the entry up by that name, completes it and
   * removes it.
   */
  TreeMap mapReceiveFileViaServiceNodes = new TreeMap();
  
  /**
   * Method serverActivate
   * 
   * @param t_Param0
   * 
   * @return
   * 
   */
  public boolean serverActivate(TWGTask t_Param0)
  {
    // Prepares the server before run() starts taking commands. It registers this object so
    // managedObjectDestroyed purges database rows for deleted objects, reads rdm.ini from the
    // classes directory, and hands the configured base directory to the replication manager. It
    // then obtains the BootEnvironmentChanges and CommonDbLookups singletons. A missing or
    // unreadable ini file is only logged, so activation always reports true.
    RdmDebug.entry( "RDMServer.serverActivate()" );
        RdmDebug.debug( "RDM Task Server started..." );
    
    //Register Listener for OBJ Destruction
    TWGManagedObject.RegisterLifeCycleListener(this);
    
    // Fetched before the ini is parsed; the master dServer is updated from sBase once parsing is
    // over, whether or not it succeeded.
    ReplicationManager replicationManager = ReplicationManager.getObject();
    RdmDebug.debug( "[d11268] --> RDMServer" );
    // sBase stays null unless rdm.ini exists and has a non-empty base entry; that null is still
    // passed to updateMasterDserverByDserverIniFile below.
    String sIniPath,sBase=null;
    //configure RDM Appliance properties using rdm.ini file
    String sClassesDirectory = TWGEnvironment.getClassesDirectory();
    // With no classes directory the whole ini step is skipped and sBase remains null.
    if ( (sClassesDirectory != null) && (sClassesDirectory.length() > 0)) 
    {
      sIniPath= sClassesDirectory + File.separator + "rdm.ini";
      // RDM ini path
      //get rdm system directory paths
      File fIniPath=new File(sIniPath);
      FileInputStream instream=null;
      Properties     properties=null;
      // Properties.load parses key=value lines, so an ini holding base=/opt/rdm and
      // enableAllRds=YES yields sBase "/opt/rdm" and turns automatic enabling on.
      try {
        instream=new FileInputStream(fIniPath);
        properties=new Properties();
        //if file isn't found then the system will catch a FileNotFoundException 
        properties.load(instream);
        
        String sDsHome=(String)properties.get("base");
        if ((sDsHome!=null)&&(sDsHome.length()>0)){
          sBase=sDsHome;
        }
        
        // Only a case-insensitive "yes" calls setAutoEnableRds(true); any other or missing value
        // leaves the replication manager's current setting as it is rather than setting it false.
        String enableAllRds = (String)properties.get("enableAllRds");
        if ((enableAllRds != null) && (enableAllRds.length() > 0)) {
            if (0 == "yes".compareToIgnoreCase(enableAllRds)) {
                ReplicationManager.setAutoEnableRds(true);
            }
        }
        instream.close();
        instream=null;
        properties=null;
      } catch (FileNotFoundException notFound) {
        RdmDebug.error( "attempt to open file "+sIniPath+" failed "+notFound.getMessage() );
      } catch (IOException ioexc){
        RdmDebug.error("attempt to load file "+ sIniPath+" failed "+ioexc.getMessage());
      }
    }
    //Set the master dServer from the ini base directory
    replicationManager.updateMasterDserverByDserverIniFile(sBase);
    RdmDebug.debug( "[d11268] <-- RDMServer" );
    //end rdm.ini 
    
    BootEnvironmentChanges.getObject();
    
    // Its return value is discarded; subtaskActivate later calls doDbLookups on the same class
    // before waking clients.
    CommonDbLookups.getObject();
    
    RdmDebug.exit("RDMServer.serverActivate()");
    return true;
  }

    /**
     * Method serverDeactivate
     */
    public void serverDeactivate()
    {
    // Shutdown order: tasks still listed in RunningTask are reported and the table is emptied,
    // table keys are persisted, the life-cycle listener is removed, and only then is the run()
    // thread released. Setting bKeepGoing before notify matters, because the woken thread
    // re-checks the flag and would wait again if it were still true.
    RdmDebug.entry( "RDMServer.serverDeactivate()" );
    RdmDebug.debug( "RDM Task Server exiting." );
    checkRunningTasksAtShutdown();
    // Persist the next table keys.
    GetNextTableKey.getObject().persistToDb();
    
    // From here on managedObjectDestroyed is no longer called for this server.
    TWGManagedObject.UnregisterLifeCycleListener(this);
    //Stop the thread waiting
    bKeepGoing = false;
    
    // notify must be called while holding this object's monitor, the same one run() waits on;
    // calling it without the lock throws IllegalMonitorStateException.
    synchronized( this )
    {
      this.notify();
    }
    RdmDebug.exit("RDMServer.serverDeactivate()");



  } // method serverDeactivate

    /**
     * Method checkRunningTasksAtShutdown
     * 
     * 
     */
    private final void checkRunningTasksAtShutdown()
    {
    // Reports every running task as interrupted by shutdown. For each RunningTask row it finds the
    // cached activation by activation id and the client whose persistent ID converts to the row's
    // moid, then logs RDMSYS039E to that client and sends a severity 3 event. Rows whose
    // activation is not cached are only traced. Afterwards every RunningTask row is deleted.
    RdmDebug.entry( "RDMServer.checkRunningTasksAtShutdown()" );
    String query= "SELECT * from RunningTask";
    RunningTaskData ListData;

    RunDbAction runDbAction = new RunDbAction();
    ArrayList alActivation=runDbAction.queryDb(query, "com.ibm.rdm.template.base.RunningTaskData");
    ListData = null;
    
    if(alActivation != null && !alActivation.isEmpty())
    {
      for(int i = 0; i < alActivation.size(); i++)
      {
        ListData = (RunningTaskData)alActivation.get(i);
        long lActivationID = ListData.getActivationId();
        long lMoid = ListData.getMoid();
        String sTaskID = ListData.getTaskId();
        
        // Keys are the Long activation object IDs stored by saveActivation, so only activations
        // that went through its status 0 branch can be found here.
        TWGTaskActivation activation = (TWGTaskActivation)htTaskActivation.get(new Long(lActivationID));
        if(activation != null)
        {
          Object[] Clients = activation.getClients().getAllClients();
          for(int x = 0;x < Clients.length; x++)
          {
            TWGLocalManagedObject client = (TWGLocalManagedObject)Clients[x];
            TWGManagedObject clientMO = client.getMO();
            // Client IDs from the activation are persistent IDs; fromPersistID converts them to
            // the moid form stored in RunningTask before comparing.
            long value = TWGPersistentObject.fromPersistID(client.getID());
            if(lMoid == value)
            {
              String msg = rdmResourceBundle.getMessage("RDMSYS039E");
              activation.logMessage(msg, 0, clientMO);
              sendEvent(msg, lMoid, (short) 3, null, sTaskID, clientMO);
              // At most one client per row is notified.
              break;
            }
          }
        }
        else if(TWGRas.isTraceRDM)
        {
          RdmDebug.error("Logging activation not found for server shutdown.");
        }
      }
      
      // Deletes all rows, including those whose activation was not found; this delete and closing
      // the connection happen only when the query returned rows.
      runDbAction.updateDb("Delete from RunningTask");
      runDbAction.closeConnection();
      runDbAction=null;
      alActivation=null;
    }//End for if db is not empty
    else
    {
      RdmDebug.debug("No systems running rdm tasks at server shutdown.");      
    }
    
    
    
    RdmDebug.exit("RDMServer.checkRunningTasksAtShutdown()");

  } // method checkRunningTasksAtShutdown
    
  /**
   * Method subtaskActivate
   * 
   * @param t_Param0
   * 
   * @return
   * 
   */
  public int subtaskActivate(TWGTaskActivation t_Param0)
  {
      // Accepts only the subtask id "NonInteractiveTask". For it, the method refreshes the boot
      // environment table and the common database lookups, then hands the activation to a
      // WakeClients thread so this call returns 0 promptly. Any other subtask id is rejected by
      // setting status -4, destroying the activation and returning 1.
      RdmDebug.entry( "RDMServer.subtaskActivate()" );

      TWGTaskActivation act = t_Param0;
      int iRetVal = 0;
      // Get the Subtask that we need to process.
      String SubTaskID = act.getSubtask().getID();
  
      //Check for what kind of subtask activation is needed.
      
      if ( SubTaskID.equals( "NonInteractiveTask" ) ) // Its time to continue a task
      {
        // Both refreshes finish on this thread before the WakeClients thread is started.
        BootEnvironmentChanges.getObject().updateEnvironmentDBTable();
       
        CommonDbLookups.getObject();  
        CommonDbLookups.doDbLookups();
      
        //Pass off work to another thread, so we can exit this one.
        RdmDebug.debug( "RDMServer.subtaskActivate(calling WakeClients())" );
        Runnable runnable = new WakeClients( act );
        // The thread name carries the activation title, which makes each WakeClients thread
        // identifiable in thread dumps.
        Thread thread01 = new Thread( runnable, "WakeClients " + act.getTitle() );
        thread01.start();
      }
      else // Not a valid sub task
      {
          RdmDebug.debug( "RDMServer.subtaskActivate(unknown Task Type)" + SubTaskID );
          // -4 lies in the range at or below -3 that subtaskDeactivate and saveActivation treat as
          // a failed activation.
          t_Param0.setStatus( -4 );
        
        try
        {
            // A failed Destroy is only logged; the method still returns 1.
            t_Param0.Destroy();
        }
        catch ( TWGObjectDestroyException e )
        {
            RdmDebug.error( e );
        }
        
        iRetVal = 1;
      }


      RdmDebug.exit( "RDMServer.subtaskActivate()" );
      return ( iRetVal );

  } // subtaskActivate

    /**
     * Method subtaskDeactivate
     * Saves the activation of a failed task through saveActivation.
     * @param t_Param0
     * 
     */
    public void subtaskDeactivate(TWGTaskActivation t_Param0)
    {
    // Only activations whose status is -3 or lower reach saveActivation, which then runs its
    // failure cleanup; statuses -2 and above, 0 included, pass through unchanged, so no activation
    // is cached from here.
    if ( TWGRas.isTraceRDM )
    {
      RdmDebug.entry( "RDMServer.subtaskDeactivate()" );
    }
    if(t_Param0.getStatus() <= -3)
    {
      saveActivation(t_Param0);
    }

    
    if ( TWGRas.isTraceRDM )
    {
        RdmDebug.exit( "RDMServer.subtaskDeactivate()" );
    }
  } // subtaskDeactivate

    /**
     * Method saveActivation
     * Stores a new activation, or cleans up the running clients of a failed one.
     * @param t_Param0
     * 
     */
    public static void saveActivation(TWGTaskActivation t_Param0)
    {
    // Acts by status. Status 0 marks the activation as 1 and caches it in htTaskActivation under
    // its object ID. Status -3 or lower runs the failure cleanup for every RunningTask row of the
    // task. Statuses 1, -1 and -2 match neither branch and change nothing.
    if ( TWGRas.isTraceRDM )
    {
      RdmDebug.entry( "RDMServer.saveActivation()" );
      RdmDebug.debug( "Task Activation Status=" + t_Param0.getStatus() );
    }
    //Take care of the client based task data
    
    if(t_Param0.getStatus() == 0)
    {
      // Changing the status to 1 before caching means a second call for the same activation no
      // longer matches the status 0 branch.
      t_Param0.setStatus( 1 );
      TWGTaskActivation previousObject = null;
      
      try
      {
        // Hashtable.put returns the previous value for the key, so the trace only fires when the
        // activation was not cached yet; an existing entry is still replaced.
        if( ( previousObject = (TWGTaskActivation)htTaskActivation.put(new Long(t_Param0.ObjectID()), t_Param0)) == null)
          if ( TWGRas.isTraceRDM )
          {
            RdmDebug.debug( "subtaskDeactivate(InsertObject Successful:" + t_Param0.ObjectID() + ')' );
          }
      } catch (InvalidObjectIDException e)
      {
          RdmDebug.error( e );
      }
    }
    else if(t_Param0.getStatus() <= -3)
    {
      //Get information about the task for processing
      long taskID = 0;
      try
      {
          taskID = t_Param0.getTask().ObjectID();
      } catch (InvalidObjectIDException e)
      {
         RdmDebug.error("InvalidObjectIDException: " + e.getMessage());
      }
      
      //Attempt to retrieve entries from the db.
      String query= "SELECT * from RunningTask WHERE toid=" + taskID + " OR parentToid=" + taskID + " OR childToid=" + taskID;
      
      RunDbAction runDbAction = new RunDbAction();
      ArrayList alActivation=runDbAction.queryDb(query, "com.ibm.rdm.template.base.RunningTaskData", true);
      RunningTaskData ListData=null;

      LongValueSet lvsErrorClients = new LongValueSet();
      
      if(!alActivation.isEmpty())
      {
        for(int i = 0; i < alActivation.size(); i++)
        {
          ListData = (RunningTaskData)alActivation.get(i);
          
          /**Send task aborted event**/
          long moid = ListData.getMoid();
          // FindObject may return null or an object that is not a managed object; then the message
          // and event are skipped, but the rest of the cleanup for the row still runs.
          TWGObject twgObject = TWGObject.FindObject(moid);
          TWGManagedObject clientMO = null;
          if(twgObject instanceof TWGManagedObject)
          {
            clientMO = (TWGManagedObject)twgObject;
            String msg = rdmResourceBundle.getMessage("RDMSYS012I");
            t_Param0.logMessage(msg, 0, clientMO);
          }
          
          if(clientMO!=null)
            sendEvent("RDMSYS012I", ListData.getMoid(), (short) 3, null, ListData.getTaskId(),clientMO);
          /****/
          
          
          Long lActivationID = new Long(ListData.getActivationId());
          
          // lAct is null when the activation was never cached or was already removed; it is passed
          // to the driver either way.
          TWGTaskActivation lAct = (TWGTaskActivation)htTaskActivation.get(lActivationID);
          
          //Send to the Template Driver
          
          TemplateTaskDriver ttd = QualificationValidationCallerBase.
            getTemplateTaskDriver(ListData.getToid());

          // The task's TemplateTaskDriver, looked up by toid, is told the task was cancelled,
          // along with the row's dServer address, port and system id.
          if (null != ttd )
          {
              ttd.processCommandLine( "TaskCancelled",
                                      ListData.getMoid(),
                                      ListData.getToid(),
                                      ListData.getDsIp(),
                                      ListData.getDsHttpPort(),
                                      ListData.getSystemId(),
                                      lAct, 
                                      ListData.getTaskId(),
                                      "" ); // Not requester SHN
          }
          else
          {
              if (TWGRas.isTraceRDM)
                  RdmDebug.debug("No TaskDriver OR TaskDriver doesn't know the command");
          }
          
          
          // Every affected moid is collected so the icon updates after the loop go out as one set.
          lvsErrorClients.InsertValue(ListData.getMoid());
          // Passing false removes the client from htTaskClients and first restores any boot
          // sequence saved for it; the activation id argument is not used on removal.
          clientsRunningTasks(false, ListData.getMoid(), 0);
          
          // clientsWakingUp(moid, false, false) removes the client from WOL tracking; the result
          // only decides which trace line is written.
          if(clientsWakingUp(ListData.getMoid(), false, false))
          {
            if ( TWGRas.isTraceRDM )
            {
              RdmDebug.debug( ListData.getMoid() + " Removed from WOL tracking" );
            }
          }
          else
          {
            if ( TWGRas.isTraceRDM )
            {
              RdmDebug.debug( ListData.getMoid() + " NOT Removed from WOL tracking" );
            }
          }
        }//End for each entry update the clients having issue.
        
        // Icons are cleared first and the error state is set afterwards; clearStatusIcons also
        // clears the error status, so the reverse order would wipe the new error icon.
        clearStatusIcons(lvsErrorClients);
        
        //Set the status to error.
        setStatusIcon("rdmStatus.error", lvsErrorClients, true);

        // Deletes with the same predicate as the query above, so the rows just processed are
        // removed, together with any matching row added in between.
        String strDelSql = "DELETE from RunningTask" +
        " WHERE toid=" + taskID + " OR parentToid=" + taskID + " OR childToid=" + taskID;
        runDbAction.updateDb(strDelSql);
        ListData = null;
        runDbAction.closeConnection();
        runDbAction = null;
        alActivation = null;
        lvsErrorClients = null;
      }
      Object objSave = null;
      try
      {
          // The failed activation is removed from the cache whether or not any RunningTask rows
          // were found.
          htTaskActivation.remove(new Long(t_Param0.ObjectID()));
          if( objSave != null)
              if ( TWGRas.isTraceRDM )
              {
                RdmDebug.debug( "subtaskDeactivate(RemoveObject Successfull:" + t_Param0.ObjectID() + ')' );
              }
      } catch (InvalidObjectIDException e)
      {
          RdmDebug.error( e );
      }
  
    }
    
    if ( TWGRas.isTraceRDM )
    {
        RdmDebug.exit( "RDMServer.saveActivation()" );
    }
  } // saveActivation

    /**
     * Method run
     * 
     * 
     */
    public void run()
    {
    // Runs on the task server's main thread for the server's whole life. It creates the
    // "RDMSystemEngine" service node, whose CommandReceived dispatches console commands, and the
    // "RunningTaskTimer" queue that addTimeout uses. It then publishes the RDM event types and
    // blocks until serverDeactivate wakes it. On wake-up it closes the node and the timer and
    // nulls both statics.
    RdmDebug.entry( "RDMServer.run()" );



    // Start the service node.
    try
    {
      snRDMServiceNode = new RDMServiceNode( this, "RDMSystemEngine" );
      
      // Created right after the node object and before Create; addTimeout and removeTimeout
      // enqueue into and remove from it.
      qt = new QueueTimer("RunningTaskTimer");
      
      // Create's result becomes the loop flag: if it fails, the wait loop below is skipped and the
      // shutdown steps run at once.
      bKeepGoing = snRDMServiceNode.Create();
      
      if (!bKeepGoing)
      {
        RdmDebug.error("RDM ServiceNode create failed.");
      }
      else
      {
        RdmDebug.debug("RDM ServiceNode created, name = " + snRDMServiceNode.Name());
      }        
    }
    catch ( ServiceNodeException e )
    {
            // If the constructor or Create throws, bKeepGoing keeps its current value, so the
            // thread still waits for serverDeactivate; the publish calls below catch and log any
            // exception of their own.
            RdmDebug.error( "ServiceNodeException " + e.getMessage() );
    }
    
    // Registers the event types that sendEvent and sendFibreAdapterEvent later raise.
    publishEvents();
    publishFibreEvents();

    // Now just wait.
    RdmDebug.debug( "RDM Main thread waiting..." );
    // The flag is checked again after every wake-up, so an interrupt, or a wake-up not caused by
    // serverDeactivate, just leads back to wait().
    while ( bKeepGoing )
    {
      synchronized (this)
      {
        try
        {
            this.wait();
        }
        catch ( InterruptedException e )
        {
                RdmDebug.error( "InterruptedException " + e.getMessage() );
        }
      }
    }

    // Shutdown has been called, clean up.
    RdmDebug.debug( "RDM Main thread closed." );
    try
    {
      if (snRDMServiceNode!=null)
      {
        snRDMServiceNode.Close();
        snRDMServiceNode = null;
        
        try{
          // finalize is called directly to stop the queue timer; it declares Throwable, hence the
          // broad catch. This only happens when the service node was created.
          qt.finalize();
        }
        catch (Throwable t)
        {
          RdmDebug.error("Unable to close Queue " + t.getMessage());          
        }        
      }
    }
    catch ( ServiceNodeException e )
    {
      RdmDebug.error( "ServiceNodeException " + e.getMessage() );
    }
    finally
    {
      // Both statics end up null whatever happened above, so getServiceNode returns null after
      // shutdown.
      if ( snRDMServiceNode != null )
      {
        snRDMServiceNode = null;
      }
      if( qt != null)
      {
        qt = null;
      }
    }

    
    RdmDebug.exit( "RDMServer.run()" );
  } // method run
  
  /**
   * Method getServiceNode
   *
   *
   */
  public static ServiceNode getServiceNode()
  {
    // Returns the node created by run(); it is null before run() creates it and after shutdown.
    RdmDebug.entryExit("RDMServer.getServiceNode()");
    return snRDMServiceNode;
  }
  
  /**
   * 
   * @param activationID
   * @param clientID
   * @param qtoid
   * @param timeout
   * @param taskID
   * @param ignoreRemoveFail
   * @return
   */
  protected static synchronized boolean addTimeout(long activationID, 
                                                long clientID,
                                                long qtoid,
                                                long timeout,
                                                String taskID,
                                                boolean ignoreRemoveFail)
  {
    // Arms one timeout per client in the queue timer. The delay is timeout minutes plus a five
    // second margin: timeout 10 gives 1000*60*10 + 1000*5 = 605000 ms. A new TaskTimeout always
    // replaces the client's entry in htTimeoutClients. An earlier one is dequeued first, and the
    // new one is queued only if that removal succeeded or ignoreRemoveFail is set. The result is
    // true for a first timeout, otherwise the removal result.
    RdmDebug.entry("RDMServer.addTimeout()");
    boolean success = false;
    int status = 0;
    
    // Carries the activation, client, qtoid and task id that the timeout needs when the queue
    // timer hands it back.
    TaskTimeout tTimeout = new TaskTimeout(activationID,clientID,qtoid,taskID);
    //Add qtoid to list 
    TaskTimeout removeTimeout = (TaskTimeout)htTimeoutClients.put(new Long(clientID),tTimeout);
    
    if(removeTimeout==null)
    {
      //Add timeout for client 5 seconds plus.		
      qt.enqueue(tTimeout, ((1000 * 60 * timeout) + (1000 * 5)), false);
      success = true;
    }
    else
    {
      //Remove timeout
      success = removeTimeout(removeTimeout);
    
      // With ignoreRemoveFail the new timeout is queued even when the old one could not be taken
      // out of the queue, and success still reports that failure.
      if(success||ignoreRemoveFail)
      {
        //add timeout if successfully 
        qt.enqueue(tTimeout, ((1000 * 60 * timeout) + (1000 * 5)), false);
      }
      else
      {
        RdmDebug.debug("Unable to remove timeout for: " + clientID);
      }
    }
     
    RdmDebug.exit("RDMServer.addTimeout()");
    return success;
  }
  
  /**
   * Remove the timeout.
   * @param tTaskClient - cleaned up timeout object
   * @return sucess
   */
  protected static synchronized boolean removeTimeout(TaskTimeout tTaskClient)
  {
    // Returns qt.remove's result for the given object, false when the queue does not hold it.
    // Being static synchronized, it shares the class lock with addTimeout, so a replacement and a
    // removal cannot interleave.
    RdmDebug.entry("RDMServer.removeTimeout()");
    boolean success = false;
    int status = 0;
    
    success = qt.remove(tTaskClient);
    
    RdmDebug.exit("RDMServer.removeTimeout()");
    return success;
    
  }

    /**
     * Method checkConsoleAuthentication
     * 
     * @param cCommand
     * 
     * 
     */
    private final void checkConsoleAuthentication( Command cCommand )
    {
    // Answers the console's version handshake. Input 0 is the console's RdmVersion. The reply
    // always carries the server's own rdmVersionThisCodebase as output 0 with return code 8232,
    // whether or not versionsCompatible accepts the console's version. An exception from the
    // comparison is only logged.
    RdmDebug.entry("RDMServer.checkConsoleAuthentication()");
    RdmVersion versionSent;
    RdmVersion aLegalConsoleVersion=rdmVersionThisCodebase;
    versionSent = (RdmVersion) getCommandInputParameter(cCommand, 0);
    try
    {
      if (aLegalConsoleVersion.versionsCompatible(versionSent))
      {
        aLegalConsoleVersion = rdmVersionThisCodebase;
      }
    }
    catch (Exception e)
    {
      RdmDebug.error("RdmAuthentication constructor - versionsCompatible failed", e);
    }

    setCommandOutputParameter(cCommand, aLegalConsoleVersion);
    cCommand.SetReturnCode(8232L);
    RdmDebug.exit("RDMServer.checkConsoleAuthentication()");
  } // method checkConsoleAuthentication
    /**
     * Method processUpdateInfoTable
     * 
     * @param pCommand
     * 
     */
    public void processUpdateInfoTable(Command pCommand )
    {
    // Input 0 is a properties tree and input 1 its audit key; both are wrapped in one-element
    // lists because updateInventory takes parallel lists of trees and keys. The return code moves
    // from 8194 to 8213 only when the update reports success.
    RdmDebug.entry( "RDMServer.processUpdateInfoTable()" );
    long lPSReturnCtr = 8194L;
    Properties musTree                = (Properties) getCommandInputParameter(pCommand, 0);
    Long       lAuditKey              = (Long) getCommandInputParameter(pCommand, 1);
    
    UpdateRDMInfoTable gset = new UpdateRDMInfoTable();
    ArrayList InvList = new ArrayList();
    InvList.add(musTree);
    ArrayList AuditList = new ArrayList();
    AuditList.add(lAuditKey);
    if (gset.updateInventory(InvList,AuditList))lPSReturnCtr = 8213L;

    pCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit( "RDMServer.processUpdateInfoTable()" );
  } // method processUpdateInfoTable
  
  
    /**
     * Method deleteRdmTask
     * 
     * @param cCommand
     * 
     * 
     */
    private final void deleteRdmTask( Command cCommand )
    {
    // Input 0 is the task's id string. deleteTask results 0 and 1 both give 8197; every other
    // result, negative ones included, gives 8194.
    RdmDebug.entry("RDMServer.deleteRdmTask()");
    long lPSReturnCtr = 8194L;
    int iReturnCode     = -1;
    String  sTaskNameKey  = null;

    sTaskNameKey = (String) getCommandInputParameter(cCommand, 0);
    iReturnCode = TWGTask.deleteTask(sTaskNameKey);
    switch (iReturnCode)
    {
      case 0:
      case 1:
        lPSReturnCtr = 8197L;
        break;
      default:
        lPSReturnCtr = 8194L;
        break;
    }

    cCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit("RDMServer.deleteRdmTask()");
  } // method deleteRdmTask

    /**
     * Method checkTaskDisabled
     * 
     * @param cCommand
     * 
     * 
     */
    private final void checkTaskDisabled( Command cCommand )
    {
    // Three outcomes for the TOID in input 0: no such task keeps 8194, a disabled task gives 8233
    // and an enabled one gives 8262.
    RdmDebug.entry( "RDMServer.checkTaskDisabled()" );
    long lPSReturnCtr = 8194L;
    Long       lTOID              = (Long) getCommandInputParameter(cCommand, 0);
    TWGTask twgTaskForEdit = TWGTask.getTask( lTOID.longValue() );
    if(twgTaskForEdit != null)
    {
      if(twgTaskForEdit.isDisabled())
        lPSReturnCtr = 8233L;
      else
        lPSReturnCtr = 8262L;
    }
    
    cCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit("RDMServer.checkTaskDisabled()");
  } // method checkTaskDisabled

    /**
     * Method removeRdmSubtask
     * 
     * @param cCommand
     * 
     * 
     */
    private final void removeRdmSubtask( Command cCommand )
    {
    // Input 0 is the task id string and input 1 the subtask id. The task is saved only when
    // removeSubtask returns true, and 8203 is set only after that save succeeds; a missing task
    // trips the assertion before any change.
    RdmDebug.entry("RDMServer.removeRdmSubtask()");
    TWGDefaultTask twgDefaultTask;
    long lPSReturnCtr = 8194L;
    boolean bRetVal = false;
    String sTOID = null;

    sTOID = (String) getCommandInputParameter(cCommand, 0);
    String sSubTaskID = (String) getCommandInputParameter(cCommand, 1);

    twgDefaultTask = (TWGDefaultTask) TWGDefaultTask.getTask(sTOID);
    Assert.assertNotNull("twgDefaultTask returned null for removesubtask:"
        + sTOID, twgDefaultTask);
    try
    {
      bRetVal = twgDefaultTask.removeSubtask(sSubTaskID);
      if(bRetVal){
        twgDefaultTask.save();
        lPSReturnCtr = 8203L;
      }
    }
    catch (TWGPersistentObjectSaveException e)
    {
    RdmDebug.error("TWGPersistentObjectSaveException " + e.getMessage());
    }
    cCommand.SetReturnCode(lPSReturnCtr);
    twgDefaultTask = null;
    RdmDebug.exit("RDMServer.removeRdmSubtask()");
  } // method removeRdmSubtask

    /**
     * Method getCommandInputParameter
     * 
     * @param cmdCommand
     * @param iID
     * 
     * @return
     * 
     */
    private final Object getCommandInputParameter( Command cmdCommand,
                                                    int iID )
    {
    // Deserializes input parameter iID of the command. Stream and class-loading errors are logged
    // and give null; callers that cast and use that null then throw, and such exceptions end in
    // the catch of CommandReceived.
    RdmDebug.entry("RDMServer.getCommandInputParameter()");
    Object oParam = null;

    try
    {
      oParam = cmdCommand.GetObjectFromInputParm(iID);
    }
    catch (ObjectStreamException e)
    {
        RdmDebug.error("ObjectStreamException " + e.getMessage());
    }
    catch (ClassNotFoundException e)
    {
        RdmDebug.error("ClassNotFoundException " + e.getMessage());
    }
    RdmDebug.exit("RDMServer.getCommandInputParameter()");
    return oParam;
  } // method getCommandInputParameter
  
  
    /**
     * Method getCommandOutputParameter
     * 
     * @param cmdCommand
     * @param iID
     * 
     * @return
     * 
     */
    private final Object getCommandOutputParameter( Command cmdCommand,
                                                     int iID )
    {
    // Output-side counterpart of getCommandInputParameter with the same null-on-error behaviour.
    RdmDebug.entry("RDMServer.getCommandOutputParameter()");
    Object oParam = null;

    try
    {
      oParam = cmdCommand.GetObjectFromOutputParm(iID);
    }
    catch (ObjectStreamException e)
    {
        RdmDebug.error("ObjectStreamException " + e.getMessage());
    }
    catch (ClassNotFoundException e)
    {
        RdmDebug.error("ClassNotFoundException " + e.getMessage());
    }
    RdmDebug.exit("RDMServer.getCommandOutputParameter()");
    return oParam;
  } // method getCommandOutputParameter

    /**
     * Method setCommandOutputParameter
     * 
     * @param cmdCommand
     * @param oParam
     * 
     * @return
     * 
     */
    private final boolean setCommandOutputParameter( Command cmdCommand,
                                                      Object oParam )
    {
    // Appends oParam after any outputs already added, so the order of calls in each handler is the
    // reply layout the console reads by position. Returns false, after logging, when the object
    // cannot be serialized.
    RdmDebug.entry("RDMServer.setCommandOutputParameter()");
    boolean bRetVal = false;

    try
    {
            cmdCommand.AddObjectAsOutputParm( oParam );
            bRetVal = true;
    }
    catch (NotSerializableException e)
    {
        RdmDebug.error("NotSerializableException " + e.getMessage());
    }
    RdmDebug.exit("RDMServer.setCommandOutputParameter()");
    return bRetVal;
  } // method setCommandOutputParameter

    /**
     * Method setCommandInputParameter
     * 
     * @param cmdCommand
     * @param oParam
     * 
     * @return
     * 
     */
    private final boolean setCommandInputParameter( Command cmdCommand, 
                                                     Object oParam )
    {
    // Input-side counterpart of setCommandOutputParameter; returns false when the object cannot be
    // serialized.
    RdmDebug.entry("RDMServer.setCommandInputParameter()");
    boolean bRetVal = false;

    try
    {
      cmdCommand.AddObjectAsInputParm( oParam);
      bRetVal = true;
    }
    catch (NotSerializableException e)
    {
        RdmDebug.error("NotSerializableException " + e.getMessage());
    }
    RdmDebug.exit("RDMServer.setCommandInputParameter()");
    return bRetVal;
  } // method setCommandInputParameter

    /**
     * Method addRdmSubtask
     * 
     * @param cCommand
     * 
     * 
     */
    private final void addRdmSubtask( Command cCommand )
    {
    // Inputs 0 to 5 are the task id string, subtask id, title key, class name, arguments and
    // options, in that order. The task is saved right after the subtask is added; either failure
    // is logged and leaves 8194, and a missing task trips the assertion.
    RdmDebug.entry("RDMServer.addRdmSubtask()");
    
    long lPSReturnCtr = 8194L;
    TWGDefaultTask twgDefaultTask;
    String sTOID = null;

    sTOID = (String) getCommandInputParameter(cCommand, 0);
    String sSubTaskID = (String) getCommandInputParameter(cCommand, 1);
    String sSubTaskTitleKey = (String) getCommandInputParameter(cCommand, 2);
    String sSubTaskClassName = (String) getCommandInputParameter(cCommand, 3);
    String sSubTaskArgs = (String) getCommandInputParameter(cCommand, 4);
    String sSubTaskOpts = (String) getCommandInputParameter(cCommand, 5);

    twgDefaultTask = (TWGDefaultTask) TWGDefaultTask.getTask(sTOID);
    Assert.assertNotNull("twgDefaultTask returned null for addsubtask:"
        + sTOID, twgDefaultTask);
    try
    {
      twgDefaultTask.addSubtask(sSubTaskID, sSubTaskTitleKey,
          sSubTaskClassName, sSubTaskArgs, sSubTaskOpts);
        twgDefaultTask.save();
        lPSReturnCtr = 8203L;
    }
    catch (TWGTaskCreationException e)
    {
        RdmDebug.error("TWGTaskCreationException " + e.getMessage());
    }
    catch (TWGPersistentObjectSaveException e)
    {
        RdmDebug.error("TWGPersistentObjectSaveException " + e.getMessage());
    }
    cCommand.SetReturnCode(lPSReturnCtr);
    twgDefaultTask = null;
    RdmDebug.exit("RDMServer.addRdmSubtask()");
  } // method addRdmSubtask

    /**
     * Method createRdmTask
     * 
     * @param pCommand
     * 
     * 
     */
    private final void createRdmTask( Command pCommand )
    {
    // Creates a task from the properties tree in input 0. Its TaskID gets the current time in
    // milliseconds appended, so "Deploy" at 1200000000000 ms becomes "Deploy1200000000000". If
    // that id already exists, the reply is 8198 with no outputs. Otherwise the outputs are the new
    // object id and the final TaskID, and 8196 is set only when creation and both outputs
    // succeeded.
    RdmDebug.entry("RDMServer.createRdmTask()");
    boolean bSetOk = false;
    long lPSReturnCtr = 8194L;
    TWGDefaultTask twgDefaultTask;
    Properties musTree = (Properties) getCommandInputParameter(pCommand, 0);
    // Make the task ID unique by appending a time stamp.
    musTree.setProperty("TaskID",
        musTree.getProperty("TaskID")+""+ System.currentTimeMillis());
    String sTaskID = musTree.getProperty("TaskID");
    long l = 0;
    boolean bCreated = false;
    // isTaskID is checked after the suffix is added, so only a clash on the suffixed id blocks
    // creation.
    if (!TWGTask.isTaskID(sTaskID))
    {
      try
      {
        twgDefaultTask = new TWGDefaultTask(musTree,
            "com.ibm.rdm.template.base.ExtensionLoader");
        l = twgDefaultTask.ObjectID();
        bCreated = true;
      }
      catch (TWGTaskCreationException e)
      {
        RdmDebug.error("TWGTaskCreationException " + e.getMessage());
      }
      catch (InvalidObjectIDException e)
      {
        RdmDebug.error("InvalidObjectIDException " + e.getMessage());
      }
      
      // Outputs are written even when creation failed, then with id 0; && stops after a failed
      // first write, so the TaskID is added only when the id was.
      bSetOk = setCommandOutputParameter(pCommand, new Long(l))
          && setCommandOutputParameter(pCommand, sTaskID);
      if (bSetOk && bCreated)
      {
        lPSReturnCtr = 8196L;
      }
    }
    else
    {
      lPSReturnCtr = 8198L;
    }
    pCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit("RDMServer.createRdmTask()");
  } // method createRdmTask


 /**
   * Method renameRdmTask
   * 
   * @param pCommand
   * 
   * 
   */
  private final void renameRdmTask( Command pCommand )
  {
    // Input 0 is the new title key and input 1 the id of the task to rename. The old title, read
    // in the default locale before setTitleKey, is the name that script command lists refer to, so
    // modifyScriptTasks can rewrite them afterwards. Scripts are rewritten even when the save
    // failed, and the reply is 8199 only after a successful save.
    RdmDebug.entry("RDMServer.renameRdmTask()");
    TWGDefaultTask twgDefaultTask;
    long lPSReturnCtr = 8194L;
    TWGTaskCreationException exception;

    String sNewTaskName = (String) getCommandInputParameter(pCommand, 0);
    String sOldTaskName = (String) getCommandInputParameter(pCommand, 1);
    // Must be read before setTitleKey changes the title.
    String sOldTitle = TWGTask.getTask(sOldTaskName).getTitle(Locale.getDefault());
    Assert.assertNotNull("sNewTaskName null" + sNewTaskName, sNewTaskName);
    Assert.assertNotNull("sOldTaskName null" + sOldTaskName, sOldTaskName);
    exception = null;
    twgDefaultTask = (TWGDefaultTask) TWGDefaultTask.getTask(sOldTaskName);
    twgDefaultTask.setTitleKey(sNewTaskName);
    try
    {
      twgDefaultTask.save();
      lPSReturnCtr = 8199L;
    }
    catch (TWGPersistentObjectSaveException e)
    {
        RdmDebug.error("TWGPersistentObjectSaveException " + e.getMessage());
    }
    
    //Make a change to any Script tasks with conflicting rename.
    modifyScriptTasks(sOldTitle,sNewTaskName);
      
    pCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit("RDMServer.renameRdmTask()");
  } // method renameRdmTask
  
  
    /**
     * Method renameRdmTaskDirect
     * 
     * @param sNewTaskName
     * @param lTaskOID
     * 
     * 
     */
    public static synchronized boolean renameRdmTaskDirect( String sNewTaskName, long lTaskOID )
    {
    // Same rename as renameRdmTask for callers inside the server, addressed by object id instead
    // of an id string and returning whether the save succeeded. It is class-synchronized, like
    // modifyScriptTasks, so two direct renames cannot interleave.
    RdmDebug.entry("RDMServer.renameRdmTaskDirect()");
    TWGDefaultTask twgDefaultTask;
    boolean bRetVal = false;
    TWGTaskCreationException exception;

    TWGTask twgTask = TWGTask.getTask(lTaskOID);
    // The id string is needed because TWGDefaultTask.getTask below looks tasks up by id string.
    String sOldTaskName = TWGTask.getTask(lTaskOID).getID();
    String sOldTitle = twgTask.getTitle(Locale.getDefault());
    Assert.assertNotNull("sNewTaskName null" + sNewTaskName, sNewTaskName);
    Assert.assertNotNull("sOldTaskName null" + sOldTaskName, sOldTaskName);
    exception = null;
    twgDefaultTask = (TWGDefaultTask) TWGDefaultTask.getTask(sOldTaskName);
    twgDefaultTask.setTitleKey(sNewTaskName);
    try
    {
      twgDefaultTask.save();
      bRetVal = true;
    }
    catch (TWGPersistentObjectSaveException e)
    {
        RdmDebug.error("TWGPersistentObjectSaveException " + e.getMessage());
    }
    
    //Make a change to any Script tasks with conflicting rename.
    modifyScriptTasks(sOldTitle, sNewTaskName);
      
    RdmDebug.exit("RDMServer.renameRdmTaskDirect()");
    return( bRetVal );
  } // method renameRdmTaskDirect


  /**
   * Returns the TimImageController for the image described by the command.
   * @param cCmd - Command Code.
   */
  protected TimImageController processTimCommand( Command cCmd )
  {
    // Chooses the TimImageController for an image command from the description in input 0. A
    // multi-volume input whose image struct is not 2 keeps one controller for all its commands,
    // keyed by the feedback service node name: the first volume creates and registers it, and
    // later commands fetch it. Every other image gets a new controller. Either way the
    // controller's description is replaced by the one just received.
    RdmDebug.entry("RDMServer.processTimCommand()");
    TimImageController tic = null;

    TimImageCreationDescription timImage = (TimImageCreationDescription) getCommandInputParameter(
                                              cCmd, 0 );

    if( ( timImage.getInputMultiVolume()  ) &&
          timImage.getTimImage().getImageStruct() != 2   )
    {
      //For Multi-Volume handling we need to get the existing TIC   
      String key = timImage.getServiceNodeForFeedback();
      // A later-volume command must follow a first-volume command with the same key; otherwise get
      // returns null and setting the description below throws.
      if( !timImage.getIsFirstVolume() )
      {
        //This should return the TIC for this Node.
        tic = (TimImageController)treeMapMultiVolImageControllers.get( key );
      }
      else
      {
        //Create a new TIC for this image.
        tic = new TimImageController();
        // A second first-volume command with the same key replaces the stored controller.
        treeMapMultiVolImageControllers.put( key, tic );        
      }
    }
    else //This is not a Multi-Volume so create a new TIC 
    {
      tic = new TimImageController();
    }
    
    //Set the CD for the TIC.
    tic.setTimImageCreationDescription( timImage );
    
    RdmDebug.exit("RDMServer.processTimCommand()");
    
    return( tic );
  } // method processTimCommand
  
  
  public void removeTimControllerFromTreeMap( String key )
  {
    // Removing the key makes the next multi-volume command for that node start with a new
    // controller; TreeMap.remove ignores keys it does not hold.
    RdmDebug.entryExit("RDMServer.removeTimControllerFromTreeMap()");
    treeMapMultiVolImageControllers.remove( key );
  } // method removeTimControllerFromTreeMap
  
  

    /**
   * Method createTimImage
   * 
   * @param cmdCommand
   * 
   * 
   */
  private final void createTimImage( Command cmdCommand )
  {
    // Prepares the image with createImage on this thread, then runs the controller on its own
    // thread so the reply returns at once. The reply is 8226 even when createImage threw, in which
    // case no thread is started.
    RdmDebug.entry("RDMServer.createTimImage()");
    
    long lPSReturnCtr = 8226L;

    //Look up or create the TIC for this image.
    TimImageController timImageController = processTimCommand( cmdCommand );
    
    try
    {
      timImageController.createImage();
      Thread timCreateImage = new Thread( 
          timImageController, "TimImageController" );
      timCreateImage.start();
    }
    catch (NotSerializableException e)
    {
      RdmDebug.error("NotSerializableException " + e.getMessage());
    }

    cmdCommand.SetReturnCode(lPSReturnCtr);
    timImageController = null;
    RdmDebug.exit("RDMServer.createTimImage()");
  } // method createTimImage

                                           
  private final void processImageExport(Command cmdCommand)
  {
      // Inputs are the zip path, an ArrayList of exported properties and a temporary directory.
      // The export runs on its own thread, and the reply 8216 is set without waiting for it.
      String exportedZipFile = (String) getCommandInputParameter(cmdCommand, 0);
      ArrayList exportedProperties = (ArrayList) getCommandInputParameter(cmdCommand, 1);
      String tempDir = (String) getCommandInputParameter(cmdCommand, 2);
 
      TimImageExport imageExport = new TimImageExport(exportedZipFile, exportedProperties, tempDir);
      Thread timExportImage = new Thread(imageExport, "TimImageExport " + exportedZipFile);
      timExportImage.start();
      
      cmdCommand.SetReturnCode(8216L);
  }
  
  private final void createFolderAndCopyFilesForLNI( Command cmdCommand )
  {  
    // Creates a task folder below the directory for the keyword in input 0 and copies files into
    // it. Input 1 is the folder. From input 2 on, parameters come in source and destination pairs:
    // 2 and 3 are the first file, 4 and 5 the second, and so on. Copying stops at the first source
    // read as null or at the first failure, which replies 8272 with the failing source path as
    // output.
    long lPSReturnCtr = 8221L;
    String rdmSystemValueKeyword = (String) getCommandInputParameter(cmdCommand, 0);
    String base = RdmSystemValues.getDirForThisKeyword( rdmSystemValueKeyword );

    String lniTaskFolder = (String) getCommandInputParameter(cmdCommand, 1);
    
    // The folder is appended to the base directory with no separator in between, so one of them
    // has to supply it.
    String lniTaskLocationOnRemoteSystem = base + lniTaskFolder;
    File fileLniTaskLocationOnRemoteSystem = new File(lniTaskLocationOnRemoteSystem);
    
    // A folder outside base is not created; the mkdir result does not stop the copies, each of
    // which is checked on its own below.
    boolean mkdirSuccess = isPathInsideBase(base, lniTaskLocationOnRemoteSystem)
        && fileLniTaskLocationOnRemoteSystem.mkdir();
    
    int indexOfSource = 2;    
    int indexOfDest = indexOfSource + 1;
    String sourceFileName = (String) getCommandInputParameter(cmdCommand,(int) indexOfSource); 
    String destFileName;
    
    while((sourceFileName!=null)){
      
      destFileName = (String) getCommandInputParameter(cmdCommand,(int) indexOfDest);
      String remoteSystemFileName = lniTaskLocationOnRemoteSystem + File.separator + destFileName;
      // Each destination is confined to base separately, since a destination name may itself
      // contain path segments.
      boolean success = isPathInsideBase(base, remoteSystemFileName)
          && LniVerifyCD.filecopy(sourceFileName,remoteSystemFileName);
      
      if (success){
      indexOfSource += 2;
      indexOfDest  += 2;    
      sourceFileName = (String) getCommandInputParameter(cmdCommand,(int) indexOfSource);
      }
      else
      {
        //break loop if it runs into a problem 
        //report back to the console which file transfer failed
        
        lPSReturnCtr = 8272L;
        try{
          cmdCommand.AddObjectAsOutputParm(sourceFileName);
        }
        catch(NotSerializableException nE){
          RdmDebug.error("In RDMServer.createFolderAndCopyFilesForLNI, the source wasn't serializable");
        }
        // Setting the source to null ends the loop after the failure has been reported.
        sourceFileName = null;
      }
    } 
    cmdCommand.SetReturnCode(lPSReturnCtr);
  } 
  
  /**
   * Returns whether the given path resolves to the base directory or a location below it.
   */
  private static boolean isPathInsideBase(String base, String path)
  {
    // Both paths are canonicalized, which resolves "." and ".." segments, so "/srv/rdm/../etc/x"
    // under base "/srv/rdm" becomes "/srv/etc/x" and is rejected. A null base is treated as the
    // empty path, which File resolves against the working directory.
    try
    {
      String sBase = new File(base == null ? "" : base).getCanonicalPath();
      String sPath = new File(path).getCanonicalPath();
      if (sPath.equals(sBase))
      {
        return true;
      }
      // Appending the separator before the prefix test keeps a sibling such as "/srv/rdm2" from
      // passing for base "/srv/rdm".
      if (!sBase.endsWith(File.separator))
      {
        sBase += File.separator;
      }
      return sPath.startsWith(sBase);
    }
    catch (IOException e)
    {
      // If either path cannot be canonicalized, the location counts as outside.
      return false;
    }
  }
  
  private final void createFileOnServer( Command cmdCommand )
  {  
    // Writes a file below the directory for the keyword in input 0, at the relative path in input
    // 1; input 2 says whether the contents come in chunks. The labelled block lets the close and
    // unknown-order cases jump straight to setting the return code. Any exception gives 8223.
    long lPSReturnCtr = 8222L;
    fileCreation:{ 

      try{
        String rdmSystemValueKeyword = (String) getCommandInputParameter(cmdCommand, 0);
        String base = RdmSystemValues.getDirForThisKeyword( rdmSystemValueKeyword );
  
        String lniTaskFolder = (String) getCommandInputParameter(cmdCommand, 1);
        
        // Unlike createFolderAndCopyFilesForLNI, a separator is inserted here between base and
        // path.
        String lniTaskLocationOnRemoteSystem = base + File.separator + lniTaskFolder;
  
        boolean isFileIsChunked = ((Boolean) getCommandInputParameter(cmdCommand,2)).booleanValue();
        
        RdmReposFileOutputStream fileOutputStream = null;
        if(isFileIsChunked)
        {
          //the file is sent in chunks; streams are kept by file name between commands
          
          int theByteTransmissionOrder = ((Integer) getCommandInputParameter(cmdCommand,3)).intValue();
          
          // Input 3 is the chunk order: 173 opens a new file and writes the first chunk, 1567
          // appends a further chunk, 5 closes the stream, and any other value ends the command
          // with nothing written. Inputs 4 to 6 are the stream key, the byte array and the count
          // of bytes to write.
          switch(theByteTransmissionOrder)
          {
            case 5:
            {
              //close the file output stream
              ((RdmReposFileOutputStream) fileOutputStreamsHashtable.get(
                                            (String) getCommandInputParameter(cmdCommand,4))).close();
              // Once removed, a later chunk with the same key finds no stream.
              fileOutputStreamsHashtable.remove( (String) getCommandInputParameter(cmdCommand,4) );
              
              fileOutputStream = null;
              
              // A close command writes no bytes.
              break fileCreation;
            }
            
            case 173:
            {
              //z:/shn2/123abc/filename.txt
              if (!isPathInsideBase(base, lniTaskLocationOnRemoteSystem))
              {
                throw new IOException("Path is outside the base directory: " + lniTaskLocationOnRemoteSystem);
              }
              File tempFile = new File(lniTaskLocationOnRemoteSystem);
              // An existing file is deleted first, so the new stream starts it empty.
              if(tempFile.exists()) 
              {
                //Delete if file exists
                tempFile.delete();
              }
              fileOutputStream = new RdmReposFileOutputStream(tempFile);
              
              // The stream is keyed by the full path, which also goes back to the console as
              // output; the console must send that path as input 4 with every later chunk.
              fileOutputStreamsHashtable.put( lniTaskLocationOnRemoteSystem, fileOutputStream );
              cmdCommand.AddObjectAsOutputParm( lniTaskLocationOnRemoteSystem );
              break;
            }
            
            case 1567:
            {
              // A continuing chunk only needs the stream looked up below.
              break;
            }

            default:
            {
              break fileCreation;
            }
          }//switch

          //need to stream data to the fileoutputstream
          if(fileOutputStream == null) 
          {
            // For an unknown key get returns null, the write throws, and the catch below turns
            // that into 8223.
            fileOutputStream = ((RdmReposFileOutputStream) fileOutputStreamsHashtable.get( (String) getCommandInputParameter(cmdCommand,4) ));                
          }
          
          int numRawBytes = ((Integer) getCommandInputParameter(cmdCommand,6)).intValue();
          
          // Only the first numRawBytes bytes of the array are written, so a last chunk can arrive
          // in a larger buffer; the count must not exceed the array length.
          fileOutputStream.write( (byte[]) getCommandInputParameter(cmdCommand,5), 0, numRawBytes );              
        }//If chunked
        else
        {        
          // In a single command, input 3 holds the whole contents as a String, a Vector of lines
          // or an ArrayList of lines.
          Object contentsOfTheFile = (Object) getCommandInputParameter(cmdCommand,3);
          
          //remove existing file
          //z:/shn2/123abc/filename.txt   <--full path name
          if (!isPathInsideBase(base, lniTaskLocationOnRemoteSystem))
          {
            throw new IOException("Path is outside the base directory: " + lniTaskLocationOnRemoteSystem);
          }
          File tempFile = new File(lniTaskLocationOnRemoteSystem);
          RdmReposFileOutputStream fileStream = null;
          if(tempFile.exists()) tempFile.delete();
          fileStream = new RdmReposFileOutputStream(tempFile);
          
          if(contentsOfTheFile instanceof String) 
          {
            // getBytes uses the platform's default charset.
            fileStream.write(  ((String) contentsOfTheFile).getBytes() );
            fileStream.close();
          }
          else if(contentsOfTheFile instanceof Vector)
          {
            
            // println adds the platform line separator after each line; closing the PrintStream
            // also closes the file stream.
            PrintStream ps = new PrintStream(fileStream);
            Enumeration e = ((Vector) contentsOfTheFile).elements();
  
            while(e.hasMoreElements())
            {
                String lineFromVector = (String) e.nextElement();
                
                //write to the file
                ps.println( lineFromVector);
            }
            ps.close();
          }             
          else if(contentsOfTheFile instanceof ArrayList)
          {
            
            PrintStream ps = new PrintStream(fileStream);

            for(int i=0;i<((ArrayList) contentsOfTheFile).size();i++)
            {  
              //write to the file
              ps.println( (String) ((ArrayList) contentsOfTheFile).get(i));
            }
            ps.close();
          }
          else
          {
            RdmDebug.debug("TaskUpdateRunner.createFileOnServer error:  contentsOfTheFile isn't a supported type: "+contentsOfTheFile);
            // For an unsupported type the file has already been recreated empty.
            lPSReturnCtr = 8223L;
          } 
        }//Else Not Chunked
      }
      catch(FileNotFoundException fnfe)
      {
        TWGRas.error(4294967296L, "TaskUpdateRunner.createFileOnServer FileNotFoundException ", fnfe);
        lPSReturnCtr = 8223L;
      }
      catch(IOException ioE)
      {
        TWGRas.error(4294967296L, "TaskUpdateRunner.createFileOnServer IOException ", ioE);
        lPSReturnCtr = 8223L;      
      }
      catch(Exception e)
      {
        TWGRas.error(4294967296L, "TaskUpdateRunner.createFileOnServer Exception ", e);
        lPSReturnCtr = 8223L;      
      }   
    }//fileCreation 
    
    cmdCommand.SetReturnCode(lPSReturnCtr);
  } 

  //Determines if a file exists on the director
  private final void seeIfFileExistsOnServer( Command cmdCommand )
  {
    // Input 0 is used as given, relative paths resolving against the server's working directory;
    // the reply is 8275 when the file exists and 8276 otherwise.
    long lPSReturnCtr = 8276L;
        
    String fileName = (String) getCommandInputParameter(cmdCommand, 0);
    
    File tempFile =new File(fileName);
    
    if(tempFile.exists()) lPSReturnCtr = 8275L;
        
    cmdCommand.SetReturnCode(lPSReturnCtr);
  }


  /**
   * Continues a multi-volume image with the next volume and
   * accepts the async return key.
   * @param cCommand - Command object to process.
   */
  private final void nextVolumeTimImage( Command cCommand )
  {
    // processTimCommand returns the shared controller here because the description is not a first
    // volume. The async return key from input 1 is handed over before the controller's thread
    // starts, so the thread has it from the beginning.
    RdmDebug.entry("RDMServer.nextVolumeTimImage()");
    
    long lPSReturnCtr = 8226L;

    //Look up the TIC for this image.
    TimImageController timImageController = processTimCommand( cCommand );
    
    try
    {
      timImageController.createImageNextVolume();
      // Input 1 must be a Long.
      timImageController.acceptAsyncReturnKey((Long) getCommandInputParameter(cCommand,1));
      Thread timCreateImage = new Thread( 
          timImageController, "TimImageController" );
      timCreateImage.start();
    }
    catch (NotSerializableException e)
    {
      RdmDebug.error("NotSerializableException " + e.getMessage());
    }

    cCommand.SetReturnCode(lPSReturnCtr);
    timImageController = null;
    RdmDebug.exit("RDMServer.nextVolumeTimImage()");
  } // method nextVolumeTimImage

  /**
   * Get the contents of the multi-volume image ArrayList.
   * @param cCommand the Command object that is sent from the Console.
   */
  private final void multiVolumeImageDone( Command cCommand )
  {
    // Asks the shared controller to finish the set and returns the list of volume names as output
    // only when it is not null, so the console must accept a reply with no outputs. The reply code
    // is 8226 in every case.
    RdmDebug.entry("RDMServer.nextVolumeTimImage()");
    
    long lPSReturnCtr = 8226L;

    //Look up the TIC for this image.
    TimImageController timImageController = processTimCommand( cCommand );

    try
    {
      ArrayList alVolNames = new ArrayList();
      // The empty list created above is replaced by the controller's result.
      alVolNames = timImageController.multiVolumeImageDone();
      
      if( alVolNames != null )
      {
        //Send the ArrayList of sparse file names back to the Console.
        cCommand.AddObjectAsOutputParm(alVolNames);
      }
    }
    catch (NotSerializableException e)
    {
      RdmDebug.error("NotSerializableException " + e.getMessage());
    }

    cCommand.SetReturnCode(lPSReturnCtr);
    timImageController = null;
    RdmDebug.exit("RDMServer.nextVolumeTimImage()");
  } // method multiVolumeImageDone

  /**
   * Just cancel the multi-volume image.
   * @param cCommand the Command object that is sent from the Console.
   */
  private final void multiVolumeImageCancel( Command cCommand )
  {
    // Cancels through the controller that processTimCommand selects: the shared one for a later
    // volume, a newly created and registered one for a first volume. The reply is 8226 either way.
    RdmDebug.entry("RDMServer.multiVolumeImageCancel()");
    
    long lPSReturnCtr = 8226L;

    TimImageController timImageController = processTimCommand( cCommand );

    try
    {
      timImageController.multiVolumeImageCancel();
    }
    catch (NotSerializableException e)
    {
      RdmDebug.error("NotSerializableException " + e.getMessage());
    }

    cCommand.SetReturnCode(lPSReturnCtr);
    timImageController = null;
    RdmDebug.exit("RDMServer.multiVolumeImageCancel()");
  } // method multiVolumeImageCancel

  /**
   * Cancel the multi-volume image at the end of the current volume.
   * @param cCommand the Command object that is sent from the Console.
   */
  
  private final void multiVolumeImageCancelAtEndOfVolume( Command cCommand )
  {
    // Unlike multiVolumeImageCancel, this asks the controller to stop once the current volume
    // ends; the reply is 8226 either way.
    RdmDebug.entry("RDMServer.multiVolumeImageCancelAtEndOfVolume()");
    
    long lPSReturnCtr = 8226L;

    TimImageController timImageController = processTimCommand( cCommand );

    try
    {
      timImageController.multiVolumeImageCancelAtEndOfVolume();
    }
    catch (NotSerializableException e)
    {
      RdmDebug.error("NotSerializableException " + e.getMessage());
    }

    cCommand.SetReturnCode(lPSReturnCtr);
    timImageController = null;
    RdmDebug.exit("RDMServer.multiVolumeImageCancelAtEndOfVolume()");
  } // method multiVolumeImageCancelAtEndOfVolume


  /**
   * Returns whether the listed images may be deleted.
   * @param cCmd - Command Code.
   */
  private final void okToDeleteTimImages( Command cCmd )
  {
    // Input 0 is an int array of image ids. The output is whatever okToDeleteImages returns for
    // them, and the reply code is 8226 even when that output could not be added.
    RdmDebug.entry("RDMServer.okToDeleteTimImages()");
    
    long lPSReturnCtr = 8226L;
    
    //These are the images at the remote station.
    int iToDelete[] = (int[]) getCommandInputParameter(cCmd, 0);
    
    boolean bSetOk = setCommandOutputParameter(cCmd, 
        new TimImageController().okToDeleteImages(iToDelete));
    
    if(!bSetOk) RdmDebug.debug("Error okToDeleteTimImages setCommandOutputParameter");
    
    iToDelete = null;
    cCmd.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit("RDMServer.okToDeleteTimImages()");
  } // method okToDeleteTimImages
  
  /**
   * Delete the local image whose ID is passed in the console Command.
   * @param cCommand - Command Object to process.
   */
  
  private final void deleteTimImage( Command cCommand )
  {
    // The reply code is deleteImage's own result; the Integer id from input 0 is widened to long
    // for that call.
    RdmDebug.entry("RDMServer.deleteTimImage()");

    long lPSReturnCtr = 8226L;
    int iToDelete  = -1;
    //We will get a pInteger object
    Integer idOfProposedDelete = (Integer) getCommandInputParameter(cCommand, 0);
    TimImageController timImageController = new TimImageController();

    RdmDebug.debug("idOfProposedDelete.longValue() "+idOfProposedDelete.longValue());
    lPSReturnCtr = timImageController.deleteImage(idOfProposedDelete.longValue());
    timImageController = null;
    cCommand.SetReturnCode(lPSReturnCtr);
    

    RdmDebug.exit("RDMServer.deleteTimImage()");
  } // method deleteTimImage

  
  
  /**
   * Method replicateTimImages
   * @param cCommand  This is the Cmd Object that was sent to the console. 
   */
  private final void replicateTimImages( Command cCommand )
  {
    // Input 0 is an int array of image ids and input 1 a list of DbColumnReturnStringLong entries
    // whose long value is a target dServer. Every image is requested for every target, its
    // additional files first and then the image itself: 2 images and 3 targets give 6 image
    // requests, plus each image's files three times. The reply is 8210 without waiting for any
    // download.
    RdmDebug.entry("RDMServer.replicateTimImages()");

    long lPSReturnCtr = 8210L;
    int iToReplicate[] = (int[]) getCommandInputParameter(cCommand, 0);
    
    ArrayList alRemoteDS = (ArrayList) getCommandInputParameter(cCommand, 1);
    TimImageController timImageController = new TimImageController();
    for( int i=0; i<iToReplicate.length; i++ )
    {
      for( Iterator iter=alRemoteDS.iterator(); iter.hasNext(); )
      {
        DbColumnReturnStringLong dbDual = (DbColumnReturnStringLong) iter.next();
        
        ArrayList alAdditionalFiles = timImageController.getAdditionalFilesToReplicate(iToReplicate[i]);
        
        if(alAdditionalFiles != null)
        {
          for(Iterator iFiles = alAdditionalFiles.iterator(); iFiles.hasNext(); )
          {
            // Need to contact the Master dServer for a file to DL
            String sFullPathToFile = (String) iFiles.next();
            //the user is requesting a replication, so the request should override QOS
            ReplicationManager.getObject().requestToDownloadFromConsole(dbDual.getLongValue(), sFullPathToFile);
          }
        }
        
        // Need to contact the Master dServer for a file to DL
        // The user is requesting a replication, so the request should override QOS.
        ReplicationManager.getObject().requestToDownloadFromConsole(dbDual.getLongValue(), iToReplicate[i]);
        
      }
    }
    
    
    cCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit("RDMServer.replicateTimImages()");
  } // method replicateTimImages
  
  /**
   * Validate the image path for proper naming. 
   * @param cCommand Command Object
   */
  private final void validateImagePath( Command cCommand )
  {
    // The reply code comes straight from validateImagePath for the name in input 0.
    RdmDebug.entry("RDMServer.validateImagePath()");

    long lPSReturnCtr = 8226L;
    int iToDelete  = -1;
    String planningNameString = (String) getCommandInputParameter(cCommand, 0);

    lPSReturnCtr = new TimImageController().validateImagePath( planningNameString );
    planningNameString = null;
    cCommand.SetReturnCode(lPSReturnCtr);
    

    RdmDebug.exit("RDMServer.validateImagePath()");
  } // method validateImagePath
    

   /**
   * Method getNextAvailableDirOnServer
   * 
   * @param pCommand
   * 
   * 
   */
  private final void getNextAvailableDirOnServer( Command pCommand )
  {
    // Three outcomes: a free directory is sent as output; an error code of 300 with no directory
    // sends the string "NULL"; any other error sends nothing. The return code stays 8194 on
    // success too, and changes to 8224 or 8225 only when writing the output fails.
    RdmDebug.entry("RDMServer.getNextAvailableDirOnServer()");
    long lPSReturnCtr = 8194L;
    boolean bSetOk = false;
    String sNextDir = null;

    String sTemp = (String) getCommandInputParameter(pCommand, 0);

    DeviceDrvInputMod devDrvMod = new DeviceDrvInputMod();
    sNextDir = devDrvMod.nextDirLetter();

    if (sNextDir != null)
    {
      RdmDebug.debug("RDMServer.getNextAvailableDirOnServer return ...sNextDir = " + sNextDir);
      bSetOk = setCommandOutputParameter(pCommand, sNextDir);

      if (!bSetOk)
      {
        lPSReturnCtr = 8224L;
      }
      else
      {
        RdmDebug.debug("RDMServer.getNextAvailableDirOnServer return ...sNextDir = " + sNextDir);

      }
    }
    else if ( devDrvMod.getError() == 300 )
    {
      bSetOk = setCommandOutputParameter( pCommand, "NULL" );
      
      if ( bSetOk == false )
      {
        lPSReturnCtr = 8225L;
      }
    }

    devDrvMod = null;
    pCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit( "Finish RDMServer.getNextAvailableDirOnServer");

  } // method getNextAvailableDirOnServer
  
  /**
   * Method getNextAvailableTxtModeDirOnServer
   * 
   * @param pCommand
   * 
   * 
   */
  private final void getNextAvailableTxtModeDirOnServer( Command pCommand )
  {
    // setInit runs on a new instance before the static findNextAvailableDir is called. The return
    // code stays 8194 on success and becomes 8224 only when the directory could not be added as
    // output; with no directory there is no output at all.
    RdmDebug.entry("RDMServer.getNextAvailableTxtModeDirOnServer()");
    long lPSReturnCtr = 8194L;
    boolean bSetOk = false;
    String sNextDir = null;

    String sTemp = (String) getCommandInputParameter(pCommand, 0);

    DeviceDrvTxtmodeInputMod devDrvTxtMod = new DeviceDrvTxtmodeInputMod();

    devDrvTxtMod.setInit();
    sNextDir = DeviceDrvTxtmodeInputMod.findNextAvailableDir(  );

    if (sNextDir != null)
    {
      RdmDebug.debug("RDMServer.getNextAvailableTxtModeDirOnServer return ...sNextDir = " + sNextDir);
      bSetOk = setCommandOutputParameter(pCommand, sNextDir);

      if (!bSetOk)
      {
        lPSReturnCtr = 8224L;
      }
      else
      {
        RdmDebug.debug("RDMServer.getNextAvailableTxtModeDirOnServer return ...sNextDir = " + sNextDir);

      }
    }
    
    devDrvTxtMod = null;
    pCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit( "Finish RDMServer.getNextAvailableTxtModeDirOnServer");

  } // method getNextAvailableTxtModeDirOnServer

  /**
   * Method getBaseDirFromRdmSystemParmsServer
   * 
   * @param pCommand
   * 
   * 
   */
  private final void getBaseDirFromRdmSystemParmsServer( Command pCommand )
  {
    // Sends RdmSystemValues.getBase as output when it is not null. As in the directory lookups,
    // the reply is 8194 on success and 8224 only when the output cannot be added.
    RdmDebug.entry("RDMServer.getBaseDirFromRdmSystemParmsServer()");
    long lPSReturnCtr = 8194L;
    boolean bSetOk = false;
    String sBaseDir = null;

    String sTemp = (String) getCommandInputParameter(pCommand, 0);

    sBaseDir = RdmSystemValues.getBase();

    if (sBaseDir != null)
    {
      RdmDebug.debug("RDMServer.getBaseDirFromRdmSystemParmsServer return ...sBaseDir = " + sBaseDir);
      bSetOk = setCommandOutputParameter(pCommand, sBaseDir);

      if (!bSetOk)
      {
        lPSReturnCtr = 8224L;
      }
      else
      {
        RdmDebug.debug("RDMServer.getBaseDirFromRdmSystemParmsServer return ...sNextDir = " + sBaseDir);

      }
    }
    
    
    pCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit( "Finish RDMServer.getBaseDirFromRdmSystemParmsServer");

  } // method getBaseDirFromRdmSystemParmsServer

  /**
   * Method delPNPDriverOnServer
   * 
   * @param pCommand
   * 
   * 
   */
  private final void delPNPDriverOnServer( Command pCommand )
  {
    // Deletes a plug-and-play driver chosen by its description in input 0. The description is
    // resolved to a DeviceDrivers id, which stays 0 when the description is null or unknown. The
    // whole table is then loaded into the module and deletePNPDriver removes the driver; on
    // success delDBEntries removes its rows and the reply becomes 8224.
    String sQuery = null;
    RdmDebug.entry("RDMServer.delDriverOnServer  ()");
    
    long lPSReturnCtr = 8194L;
    ArrayList arrlDevDrv;
    DbColumnReturnSingleLong dcrsl ;
    
    RunDbAction   rundbaction = new RunDbAction();
    String sDesc = (String) getCommandInputParameter(pCommand, 0);
    DeviceDrvInputMod devDrvMod = new DeviceDrvInputMod();
    
    Long lID ;
    int iPrimID=0;
    
    // Quotes in the description are doubled for the SQL literal, so "Vendor's NIC" is matched as
    // 'Vendor''s NIC'.
    if (sDesc !=null)
    {
       // quote the description for the SQL literal
       sQuery = "Select id from DeviceDrivers where Description = '" + sDesc.replace("'", "''") + '\'';
       arrlDevDrv = rundbaction.queryDb(sQuery,"com.ibm.rdm.base.DbColumnReturnSingleLong",true);
       // When several rows share the description, the first one is used.
       if (arrlDevDrv.size() >= 1){
        dcrsl = (DbColumnReturnSingleLong) arrlDevDrv.get(0);
        lID = new Long(dcrsl.getValue());
        iPrimID = lID.intValue();  
        RdmDebug.debug("RDMServer.delDriverOnServer return ...iPrimID = " + iPrimID);
      }
    }
  
    sQuery = "Select * from DeviceDrivers ";
    arrlDevDrv = rundbaction.queryDb(sQuery, "com.ibm.rdm.tim.timinput.DBGetDeviceDriver");
    // The connection is closed before delDBEntries, which opens its own.
    rundbaction.closeConnection();
    
    RdmDebug.debug("RDMServer delDriverOnServer return ...arrlDevDrv = " + arrlDevDrv);
    if (arrlDevDrv.size()>0)
      devDrvMod.setDeviceDriverDB(arrlDevDrv);

    if (devDrvMod.deletePNPDriver(iPrimID))
    {
      delDBEntries(iPrimID);
      lPSReturnCtr = 8224L;
    }
    
    arrlDevDrv = null;
    pCommand.SetReturnCode(lPSReturnCtr);
    
    RdmDebug.exit( "Finish RDMServer.delDriverOnServer");
  }

  private final void delDBEntries(int iPrimID)
  {
    
    // Removes a driver row and, when no other driver still uses it, its manufacturer row. The
    // manufacturer id is read before the driver row is deleted, and the remaining-driver check
    // runs after the delete so the driver being removed no longer counts. If no manufacturer id is
    // found it stays 0, and the check and delete use id 0.
    ArrayList arrlDevDrv;
    int sMfg_id=0;
    DbColumnReturnSingleLong dcrsl ;
    String sQuery = InputModConstants.SELECT_DRV_MFG_FR_DEVICEDRIVER_DB+iPrimID;
    RunDbAction   rundbaction = new RunDbAction();

    arrlDevDrv = rundbaction.queryDb(sQuery,"com.ibm.rdm.base.DbColumnReturnSingleLong",true);
    if (arrlDevDrv.size()>0){
        dcrsl = (DbColumnReturnSingleLong) arrlDevDrv.get(0);
        Long lID = new Long(dcrsl.getValue());
        sMfg_id = lID.intValue();  
     }
    //delete from device driver table
    rundbaction.updateDb(InputModConstants.DELETE_FR_DEVICEDRIVER_DB_PRIME_ID+iPrimID,true);
    
    // delete from device mfg
    sQuery = InputModConstants.SELECT_FROM_DEVICEDRIVER_DB_WHERE_DRV_MFGID + sMfg_id;
    arrlDevDrv = rundbaction.queryDb(sQuery, "com.ibm.rdm.tim.timinput.DBGetDeviceDriver",true);
    
    if (arrlDevDrv == null || arrlDevDrv.isEmpty())
    {
      rundbaction.updateDb(InputModConstants.DELETE_FROM_DRIVER_MFG_DB_MFGID + sMfg_id);
    }
 
    rundbaction.closeConnection();
    
  }
  
  /**
   * Method buildPNPDriverJarOnServer
   * 
   * @param pCommand
   * 
   * 
   */
  private final void buildPNPDriverJarOnServer( Command pCommand )
  {
    // Rebuilds the driver archives by calling mkJar with 1, 2 and 4 when DeviceDrivers has rows;
    // with an empty table nothing is built. The reply is 8194 in both cases.
    RdmDebug.entry("RDMServer.buildPNPDriverJarOnServer  ()");
    long lPSReturnCtr = 8194L;

    DeviceDrvInputMod devDrvMod = new DeviceDrvInputMod();
    ArrayList arrlDevDrv;
    
    String sQuery = "Select * from DeviceDrivers ";
    RunDbAction   rundbaction = new RunDbAction();
    arrlDevDrv = rundbaction.queryDb(sQuery, "com.ibm.rdm.tim.timinput.DBGetDeviceDriver");
    rundbaction.closeConnection();

    if (arrlDevDrv.size()>0)
    {
      devDrvMod.setDeviceDriverDB(arrlDevDrv);
      devDrvMod.mkJar(1);
      devDrvMod.mkJar(2);
      devDrvMod.mkJar(4);
    }

    devDrvMod = null;
    arrlDevDrv = null;
    pCommand.SetReturnCode(lPSReturnCtr);
    RdmDebug.exit( "Finish RDMServer.buildPNPDriverJarOnServer");
  }
  
  protected void startDriverFileTransferFromConsole( Command committment)
  {
    // Prepares to receive a driver file from the console. The destination is the PNP driver
    // directory below the base plus the relative path in input 0; a path that leaves that
    // directory is refused with 8194. Otherwise a ReceiveFileViaServiceNode is started for the
    // absolute destination, and the outputs are its name and the destination path, with 8210. File
    // data for a transfer is not handled by this node, as the 16686 case in CommandReceived shows.
    RdmDebug.entry("RDMServer.startDriverFileTransferFromConsole()");
    
    String fileName = String.valueOf(System.currentTimeMillis());
    String filedir = (String) getCommandInputParameter(committment, 0);
    String fileToCrt= null;
    String localDir = RdmSystemValues.getBase()+InputModConstants.DRVR_LOCAL_DIR;
    String w2kDir = localDir + InputModConstants.DRVR_LOCAL_W32DRIVERS;
    String pnpDir = w2kDir + InputModConstants.DRVR_LOCAL_PNP;
    
    // The trailing separator makes input 0 a child of the directory and gives isPathInsideBase the
    // directory itself as base.
    pnpDir += File.separator;

    fileToCrt= pnpDir+ filedir;
    if (!isPathInsideBase(pnpDir, fileToCrt))
    {
      committment.SetReturnCode( 8194L );
      RdmDebug.exit("RDMServer.startDriverFileTransferFromConsole()");
      return;
    }
    // The node name is built from the relative path, so two transfers of the same path get the
    // same name.
    String fileTransferName = "startDriverFileTransferFromConsole " + filedir;

    ReceiveFileViaServiceNode receiveFileViaServiceNode = new ReceiveFileViaServiceNode(
        fileTransferName, fileToCrt, PATH_IS_ABSOLUTE );

    // prepareToRun comes before start, the order every transfer in this class uses.
    receiveFileViaServiceNode.prepareToRun();
    receiveFileViaServiceNode.start();

    setCommandOutputParameter( committment, fileTransferName );
    setCommandOutputParameter( committment, fileToCrt );

    committment.SetReturnCode( 8210L );
    RdmDebug.debug("RDMSERVER-- PNP driver transfer ....cmd return serverOK = 8210" );
    RdmDebug.exit("RDMServer.startDriverFileTransferFromConsole()");    
  }

  protected void startTextModeFileTransferFromConsole( Command committment)
  {
    // Same flow as startDriverFileTransferFromConsole, with the text-mode driver directory as the
    // allowed root.
    RdmDebug.entry("RDMServer.startTextModeFileTransferFromConsole()");
    
    String fileName = String.valueOf(System.currentTimeMillis());
    String filedir = (String) getCommandInputParameter(committment, 0);
    String fileToCrt= null;
    String localDir = RdmSystemValues.getBase()+InputModConstants.DRVR_LOCAL_DIR;
    String w2kDir = localDir + InputModConstants.DRVR_LOCAL_W32DRIVERS;
    String txtDir = w2kDir + InputModConstants.DRVR_LOCAL_TXTMODE;
    
    txtDir += File.separator;

    fileToCrt= txtDir+ filedir;
    if (!isPathInsideBase(txtDir, fileToCrt))
    {
      committment.SetReturnCode( 8194L );
      RdmDebug.exit("RDMServer.startTextModeFileTransferFromConsole()");
      return;
    }
    String fileTransferName = "startTextModeFileTransferFromConsole " + filedir;

    ReceiveFileViaServiceNode receiveFileViaServiceNode = new ReceiveFileViaServiceNode(
        fileTransferName, fileToCrt, PATH_IS_ABSOLUTE );

    receiveFileViaServiceNode.prepareToRun();
    receiveFileViaServiceNode.start();

    setCommandOutputParameter( committment, fileTransferName );
    setCommandOutputParameter( committment, fileToCrt );

    committment.SetReturnCode( 8210L );
    
    RdmDebug.exit("RDMServer.startTextModeFileTransferFromConsole()");    
  }

  protected void moveFilesOnServerToRepository( Command committment)
  {
    // Inputs are the source path, the destination directory and a type string; exactly "TEXTMODE"
    // selects text-mode copying and any other string passes false. Success replies 8210; failure
    // adds the Long 111 as output and replies 8194.
    RdmDebug.entry("RDMServer.moveFilesOnServerToRepository()");
    String sSrcPath = (String) getCommandInputParameter(committment, 0);
    String sDestDir = (String) getCommandInputParameter(committment, 1);
    
    String sType = (String) getCommandInputParameter(committment, 2);
    boolean isTxtType = false;
    
    if (sType.equals("TEXTMODE"))
      isTxtType = true;
    
    RdmDebug.debug("in moveFilesOnServerToRepository... sSrcPath = " + sSrcPath +", sDestDir = " + sDestDir);
    
    DeviceDrvrUtilsInputMod drvrUtil = new DeviceDrvrUtilsInputMod();
    boolean isComplete = drvrUtil.copyTxtDriverFiles(sSrcPath,sDestDir,isTxtType);
    
    if (isComplete){
      RdmDebug.debug("in moveFilesOnServerToRepository... successfully completed"+sSrcPath+", sDestDir = " + sDestDir);
      committment.SetReturnCode( 8210L );
    }
    else{
      
      RdmDebug.debug("in moveFilesOnServerToRepository... failed"+sSrcPath+", sDestDir = " + sDestDir);
      setCommandOutputParameter( committment, new Long(111L));
      committment.SetReturnCode( 8194L );
    }
    drvrUtil= null;
    RdmDebug.exit("RDMServer.moveFilesOnServerToRepository()");    
  }
  protected void finishTextModeDriverImport( Command committment)
  {
    // Inputs are the next directory, an Integer type and a DrvInfo_Ini_Data that may be null.
    // After TextModeDriver is loaded into the module, a successful
    // finishingDriverImportFromConsole rebuilds the archive and replies 8210, while a failure
    // sends the module's error code with 8194. If the table is empty, no return code is set here
    // at all.
    RdmDebug.entry("RDMServer.finishTextModeDriverImport()");
    ArrayList arrlDevDrv;
    DrvInfo_Ini_Data  dmi;
    
    String sNextDir = (String) getCommandInputParameter(committment, 0);
    RdmDebug.debug("sNextDir ... "+ sNextDir);
    Integer inType = (Integer) getCommandInputParameter(committment, 1);
    
    dmi = new DrvInfo_Ini_Data();
    // The object created just above is replaced by the deserialized input.
    dmi = (DrvInfo_Ini_Data) getCommandInputParameter(committment, 2);
    if (dmi == null)
    {
      RdmDebug.debug("drvInfo_Ini_Data is null... ");
      
    }
    else
    {
      RdmDebug.debug("drvInfo_Ini_Data is null... "+ dmi.getSInstallMode());
    }
    
    DeviceDrvTxtmodeInputMod devDrvTxtMod = new DeviceDrvTxtmodeInputMod();
    devDrvTxtMod.setInitFromRDMServer();
    
    String sQuery = "Select * from TextModeDriver";
    RunDbAction   rundbaction = new RunDbAction();
    arrlDevDrv = rundbaction.queryDb(sQuery, "com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr");
    rundbaction.closeConnection();
    
    if (arrlDevDrv.isEmpty() == false)
    {
      devDrvTxtMod.setDB_DeviceDriver(arrlDevDrv);
      devDrvTxtMod.populateDescriptionDB();
      
      if (devDrvTxtMod.finishingDriverImportFromConsole(sNextDir,inType.intValue(),dmi)){
        devDrvTxtMod.mkJar();
        committment.SetReturnCode( 8210L );
      }
      else{
        setCommandOutputParameter( committment, new Long(devDrvTxtMod.getErrorCode()));
        committment.SetReturnCode( 8194L );
      }
    }
    arrlDevDrv=null;
    devDrvTxtMod = null;
    RdmDebug.exit("RDMServer.finishTextModeDriverImport()");    
  }
  
  private final void deleLCAFileAndRebuildJar( Command committment)
  {
    // Input 0 is a primary id as a decimal string; a string that is not a number throws
    // NumberFormatException, which CommandReceived catches. After the file is deleted, the
    // description is read while the loaded list still holds the id. The PCI rows are deleted
    // before the driver row, the table is reloaded, and finishingTxtDriverRemove runs with the
    // saved name.
    RdmDebug.entry("RDMServer.deleLCAFileAndRebuildJar()");

    String sPrimaryID = (String) getCommandInputParameter(committment, 0);

    Integer inPrimID = new Integer(sPrimaryID);
    int iPrimaryId = inPrimID.intValue();
    
    DeviceDrvTxtmodeInputMod devDrvTxtMod = new DeviceDrvTxtmodeInputMod();
    devDrvTxtMod.setInitFromRDMServer();
    
    String sQuery = "Select * from TextModeDriver";
    RunDbAction   rundbaction = new RunDbAction();
    ArrayList arrlDevDrv = rundbaction.queryDb(sQuery, "com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr",true);
    
    if (arrlDevDrv.isEmpty() == false)
    {
      devDrvTxtMod.setDB_DeviceDriver(arrlDevDrv);
      devDrvTxtMod.populateDescriptionDB();
      
      if (devDrvTxtMod.deleleLCAFileOnly(iPrimaryId)){
     
        // Read before the rows are deleted and the module is reloaded, after which the id no
        // longer resolves.
        String sName = devDrvTxtMod.getDescFromPrimID(inPrimID);
        
        String sLCADeleteQuery="Delete from TextModePciId where referenceId = "+iPrimaryId;      
        rundbaction.updateDb(sLCADeleteQuery);
        sLCADeleteQuery="Delete from TextModeDriver where id ="+iPrimaryId;
        rundbaction.updateDb(sLCADeleteQuery);
        // Reloads the table so finishingTxtDriverRemove works on the rows left after the deletes.
        devDrvTxtMod.setDB_DeviceDriver(rundbaction.queryDb("Select * from TextModeDriver", "com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr"));
        devDrvTxtMod.finishingTxtDriverRemove(sName);
        setCommandOutputParameter( committment, "Done");
        committment.SetReturnCode( 8210L );
      }
      else
      {
        RdmDebug.debug("deleLCAFileAndRebuildJar.delteLCAFileOnly failed.... iPrimaryId = "+iPrimaryId);
        committment.SetReturnCode( 8194L );
      }
    }
    // With an empty table no return code is set.
    arrlDevDrv=null;
    devDrvTxtMod = null;
    rundbaction.closeConnection();
  }
  
  protected void removeRemoteCopiesOfJars(Command cCmd)
  {
    // Input 0 "PNP" selects the plug-and-play archive set and any other value the text-mode set.
    // Input 1 "ALL" removes the whole set; any other value is taken as one archive path to remove.
    // The reply is 8210 when doReplicationToRemoteSites reports that it acted.
    RdmDebug.entry("RDMServer.removeRemoteCopiesOfJars()");
    boolean isPNP = false;
    boolean isRemoveAll = true;
    String sDelJarName=null;
    boolean isCompleted = false;
    sDelJarName = (String) getCommandInputParameter(cCmd,  0);
    RdmDebug.entry("RDMServer.removeRemoteCopiesOfJars()"+"...sDriverType"+sDelJarName);

    if (sDelJarName.equals("PNP"))
      isPNP=true;

    sDelJarName = (String) getCommandInputParameter(cCmd,  1);
    RdmDebug.entry("RDMServer.removeRemoteCopiesOfJars()"+"....sJarName"+sDelJarName);
    
    if (sDelJarName.equals("ALL"))
      isRemoveAll = true;
    else 
      isRemoveAll = false;

    isCompleted=doReplicationToRemoteSites(isPNP,isRemoveAll,sDelJarName);

    if (isCompleted)
      cCmd.SetReturnCode( 8210L );
    else
      cCmd.SetReturnCode( 8194L );
    RdmDebug.exit("RDMServer.removeRemoteCopiesOfJars()");
  }
  
  protected void removeTextModeDriver( Command committment)
  {
    // Removes a text-mode driver by description. Its rows are deleted first, and the OS type is
    // looked up from the module's in-memory data after the delete and before the reload. The table
    // is then reloaded, finishingTxtDriverRemove runs, and the archive for that OS type is
    // rebuilt. A null description or an empty table replies 8194.
    RdmDebug.entry("RDMServer.removeTextModeDriver()");
    ArrayList arrlDevDrv;
    
    String sDesc = (String) getCommandInputParameter(committment, 0);
    
    DeviceDrvTxtmodeInputMod devDrvTxtMod = new DeviceDrvTxtmodeInputMod();
    devDrvTxtMod.setInitFromRDMServer();
    
    String sQuery = "Select * from TextModeDriver";
    RunDbAction   rundbaction = new RunDbAction();
    arrlDevDrv = rundbaction.queryDb(sQuery, "com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr",true);
    
    if (arrlDevDrv.isEmpty()==false){

      devDrvTxtMod.setDB_DeviceDriver(arrlDevDrv);
      devDrvTxtMod.populateDescriptionDB();
      RdmDebug.debug("populate IM DB....");
      if (sDesc !=null){
          int osType;
          devDrvTxtMod.removeDriverEntries(sDesc,rundbaction);
          //must call this method to bld jar and common txtsetup.oem file based on OS images
          osType = devDrvTxtMod.getOSType(devDrvTxtMod.getPrimaryIDFr_Description(sDesc));
          
          RdmDebug.debug("Driver has been removed, DB has been cleaned.... rebuild txtsetup.oem common file + rebuild jars");
          arrlDevDrv = rundbaction.queryDb("Select * from TextModeDriver", "com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr");
          RdmDebug.debug( arrlDevDrv.toString());
          devDrvTxtMod.setDB_DeviceDriver(arrlDevDrv);
          devDrvTxtMod.finishingTxtDriverRemove(sDesc);
          devDrvTxtMod.mkJar(osType);
          setCommandOutputParameter( committment, "Done");
          committment.SetReturnCode( 8210L );
      }
      else{
      RdmDebug.debug("removeDriver failed...");
      committment.SetReturnCode( 8194L );
       }
    }
    else{
    RdmDebug.debug("arrlDevDrv is empty..."+arrlDevDrv.size());
    committment.SetReturnCode( 8194L );
    }
    arrlDevDrv = null;
    devDrvTxtMod = null;
    rundbaction.closeConnection();
    RdmDebug.exit("RDMServer.removeTextModeDriver()");
  }
 
  public boolean doReplicationToRemoteSites(boolean isPNP, boolean isRemoveAll, String sDelJarName)
  {
    // Asks the replication manager to delete remote copies of driver archives in the repository
    // image directory. In single mode it deletes the given path; in ALL mode it deletes the three
    // plug-and-play or the four text-mode archive names listed. The result is false only when
    // there is no replication manager, or in single mode with a null name.
    ReplicationManager repMgr= ReplicationManager.getObject();
    boolean isReplicated = false;
    if (null != repMgr )
    {
      String sDir = RdmSystemValues.getRepository();
      String sFullPathToImage = sDir + InputModConstants.DRVR_REPOSITORY_IMAGE;
      DeviceDrvrUtilsInputMod drvUtilMod = new DeviceDrvrUtilsInputMod();
      sFullPathToImage = drvUtilMod.appendBackSlash(sFullPathToImage);
      if (!isRemoveAll)// delete a single jar
      {       
        if (sDelJarName != null){
          repMgr.deleteRemoteCopies(sDelJarName);
          isReplicated= true;
        }
      }
      else
      {
        if ( isPNP )
        {
          repMgr.deleteRemoteCopies(sFullPathToImage + "w2kpnp.zip");
          repMgr.deleteRemoteCopies(sFullPathToImage + "xppnp.zip");
          repMgr.deleteRemoteCopies(sFullPathToImage + "dnetpnp.zip");
          isReplicated= true;
        }
        else
        {
          repMgr.deleteRemoteCopies(sFullPathToImage + "lca.zip");
          repMgr.deleteRemoteCopies(sFullPathToImage + "dnettxtm.zip");
          repMgr.deleteRemoteCopies(sFullPathToImage + "w2ktxtm.zip");
          repMgr.deleteRemoteCopies(sFullPathToImage + "xptxtm.zip");
          isReplicated= true;
        }
      }

    }
    return isReplicated;
  }
  protected void startProcessingPNPDriverInfFile( Command committment)
  {
    // Parses the INF file in input 0 for the driver type in input 1, a Long narrowed to int, after
    // loading the module with DeviceDrivers. An ASCII file is parsed as is; any other file is
    // converted to a temporary ANSI copy and parsed with both names, and a conversion failure
    // yields 8246. On success the manufacturer is added or found, and the outputs are manufacturer
    // name, manufacturer id, version, description array and driver class, with 8210. On failure
    // the module's error code is sent, plus the duplicate description when known for error 101.
    RdmDebug.entry("RDMServer.processPNPFileFromServer()");
    
    String sFullINFName = (String) getCommandInputParameter(committment, 0);
    int iType = ((Long) getCommandInputParameter(committment, 1)).intValue();
    boolean isGoodInfFile=false;
    RunDbAction running = new RunDbAction();
    long lPSReturnCtr = 8194L;
    if (sFullINFName!=null){
      DeviceDrvInputMod   devDrvInpMod = new DeviceDrvInputMod();
      prepareInitDrvInputMod(devDrvInpMod);
      // Despite its name, this local holds RdmUtil's type code for the file.
      final int ASCII = RdmUtil.textFileType(sFullINFName);
      if ( ASCII == TEXT_TYPE_ASCII)
      {
       isGoodInfFile= processPNPInfFile(devDrvInpMod,sFullINFName,null,iType);
      }
      else
      {
        try 
        {
          IMFileSystem imFileSystem = new IMFileSystem();
          
          // throws IOException
          String sNeedsConversion = imFileSystem
              .convertUnicodeFileToANSI( sFullINFName );
          
          if ( processPNPInfFile(devDrvInpMod,sNeedsConversion,sFullINFName,iType))
          {
            isGoodInfFile = true;
            // The temporary ANSI file is deleted only when parsing succeeded.
            IMFileSystem.deleteFile( sNeedsConversion ); // delete the temporary ANSI file generated by the conversion
          }
        }
        catch (IOException ioe)
        {
          lPSReturnCtr = 8246L;
        }
      }
      
      if (isGoodInfFile)
      {
        Long   lMfgID;
        Object oTest = null;
        String sMfgName = devDrvInpMod.getMfg();
        String sDriverVersion = devDrvInpMod.getVer();
        
        String[] sArrDescriptions = devDrvInpMod.getFirstSetOfDesc();

        String temp = null;
  
        // This loop only traces the descriptions; temp is overwritten on each pass.
        for (int i=0; i < sArrDescriptions.length ; i++)
        {
          RdmDebug.debug("length of arrsDescr" + sArrDescriptions.length);
          RdmDebug.debug("arrsDescr:" + sArrDescriptions[i]);
          temp = sArrDescriptions[i] + "&&";
        }
        
        // Without a manufacturer the reply carries id 0 and an empty name.
        if (sMfgName != null)
        {
          addMfgToDB(devDrvInpMod, sMfgName);
          lMfgID = new Long(devDrvInpMod.getMfgID());
        }
        else
        {
          lMfgID = new Long(0);
          sMfgName = "";
        }
        
        String sDriverClass = devDrvInpMod.getDriverClass();
        System.out.println("Sending info from server... " + sMfgName +", " +lMfgID +", "+sDriverVersion+", "+sDriverClass);
        setCommandOutputParameter( committment, sMfgName);
        setCommandOutputParameter( committment, lMfgID);
        setCommandOutputParameter( committment, sDriverVersion);
        setCommandOutputParameter( committment, sArrDescriptions);
        setCommandOutputParameter( committment, sDriverClass);
        committment.SetReturnCode( 8210L );
        RdmDebug.debug("RDMSERVER-- ProcessINFFile ....cmd return serverOK = 8210" );
      }
      else{
        RdmDebug.debug("RDMSERVER-- PNP ProcessINFFile ....cmd return server NOT OK !");
        Long lError = new Long(devDrvInpMod.getError());
        RdmDebug.debug("RDMSERVER-- PNP ProcessINFFile ...lError = "+ lError );
        setCommandOutputParameter( committment, lError);
        if (lError.intValue() == 101)
        {
          String sDesc = DeviceDrvInputMod.getFirstDesc();
          RdmDebug.debug("RDMSERVER-- PNP ProcessINFFile ....Duplicate driver! sDesc=" + sDesc );
          if (sDesc != null){
            setCommandOutputParameter( committment, sDesc);
          }
        }
        
        // lPSReturnCtr is 8194 here unless the conversion failed, in which case it is 8246.
        committment.SetReturnCode( lPSReturnCtr );
      }
      
      devDrvInpMod = null;
    }
    else{
      // A null file name replies 8247 with no outputs.
      committment.SetReturnCode( 8247L );
    }
    
    RdmDebug.exit("RDMServer.processPNPFileFromServer()"); 
  }
  
  
  private final boolean  processPNPInfFile(DeviceDrvInputMod devDrvInpMod,String sConvertedINFName,String sDestInfName,int iType){
    // A null sDestInfName means the file was parsed in place and the single-name check is used;
    // otherwise the converted copy is checked together with the original name.
    boolean isGoodInfFile = false;
    
    if ( sDestInfName == null)
    {
      
      if (devDrvInpMod.isInfFileInSource(sConvertedINFName, iType))
      {
        isGoodInfFile = true;
      }
    }
    else 
    {
      if (devDrvInpMod.isInfFileInSource(sConvertedINFName,sDestInfName, iType))
      {
        isGoodInfFile = true;
      }
    }  
    return isGoodInfFile;
  }
  
  private final boolean prepareInitDrvInputMod(DeviceDrvInputMod devDrvInpMod )
  {
    // Loads every DeviceDrivers row into the module, builds its description-to-id map and
    // initializes it; with an empty table nothing is set up and false is returned.
    boolean isInitOK = false;
    String sQuery = "Select * from DeviceDrivers ";
    RunDbAction   rundbaction = new RunDbAction();
    ArrayList arrlDevDrv = rundbaction.queryDb(sQuery, "com.ibm.rdm.tim.timinput.DBGetDeviceDriver");
    
    rundbaction.closeConnection();
    RdmDebug.debug("RDMServer .arrlDevDrv = " + arrlDevDrv);

    RdmDebug.debug("In Server, setup deviceDrInputMod, and calling processPNPInfFile locally (on the server)" );

    if(arrlDevDrv.size()>0)
    {
      devDrvInpMod.setDeviceDriverDB(arrlDevDrv);
      devDrvInpMod.populateDesc_IDHashmap(); 
      devDrvInpMod.setInit();
      isInitOK = true;
    }
    return isInitOK;
  }

  private final boolean addMfgToDB(DeviceDrvInputMod devDrvInpMod,String sMfgName ){
    // Makes the module hold a manufacturer id for sMfgName. When DriverMfg has rows, listAllMfg
    // fills the module's manufacturer map. A known name reuses its id; an id of 0 or less
    // allocates the next DriverMfg key and inserts the name if addDriverMfgToDb returns SQL. With
    // an empty DriverMfg table nothing happens. The result is always true.
    RunDbAction running = new RunDbAction();
    ArrayList arrlDriverMfg;
    String sSQL = null;
    
    arrlDriverMfg =running.queryDb("Select * from DriverMfg ","com.ibm.rdm.tim.timinput.DBGetOEM_Mfg"); 
    if (arrlDriverMfg !=null && arrlDriverMfg.isEmpty()==false)
    {
     
      ArrayList arrlMfgname = devDrvInpMod.listAllMfg(arrlDriverMfg);

      long lMfgID = devDrvInpMod.getMfgID_FromStoredHashMap(sMfgName);
      if (lMfgID <= 0 )
      {
        RdmDebug.debug("Didn't find mfg id");
      
        lMfgID=GetNextTableKey.getObject().getNextAvailableKey("DriverMfg");
      
        RdmDebug.debug( "got last key used from mfg table lmfgID = " + lMfgID);
        devDrvInpMod.setMfgID(lMfgID);
        sSQL = devDrvInpMod.addDriverMfgToDb(sMfgName,arrlMfgname, lMfgID);
       
        if (sSQL != null)
        {
          running.updateDb(sSQL);
        }
      }
      else
      {
        RdmDebug.debug( "got last key used from hashmap = " + lMfgID + "  = existing mfg");
        devDrvInpMod.setMfgID(lMfgID);
      }
    }
     
    running.closeConnection();
    sSQL = null;
    
    arrlDriverMfg = null;
    running = null;
    
    return true;
  }
  
  protected void startProcessingTxtsetupOEMDriverFile( Command committment)
  {
    // Imports a text-mode driver from the setup file in input 0 into the directory in input 1,
    // numbered by input 2, a Long narrowed to int. All three must be present and the number
    // positive, otherwise 8247. Both modules are loaded with the current driver and PCI id rows
    // before importDriver runs. Success sends the list of created table objects with 8210; failure
    // sends the error code and the PCI description with 8194.
    RdmDebug.entry("RDMServer.startProcessingTxtsetupOEMDriverFile()");
    boolean isGoodInfFile=false;
    ArrayList arrlDevDrv;
    ArrayList arrlPCIID_Device;
    ArrayList arrlPCIID;
    String sTxtSetupOEMPath = (String) getCommandInputParameter(committment, 0);
    String sDir = (String) getCommandInputParameter(committment, 1);
    int iNextDirNum = ((Long) getCommandInputParameter(committment, 2)).intValue();

    RunDbAction running = new RunDbAction();
    long lPSReturnCtr = 8194L;
    if ((sTxtSetupOEMPath !=null) && (sDir !=null )&& (iNextDirNum > 0 ))
    {
      DeviceDrvTxtmodeInputMod   devDrvTxtInpMod = new DeviceDrvTxtmodeInputMod();
      DeviceDrvTxtmodeEditInputMod   devDrvTxtEditInpMod = new DeviceDrvTxtmodeEditInputMod();
      devDrvTxtInpMod.setInit();
      devDrvTxtEditInpMod.setInit(new IMFileSystem(), new ParseKeyValuePairFile(), new DeviceDrvrUtilsInputMod());
      arrlDevDrv = running.queryDb("Select * from TextModeDriver", "com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr");
      arrlPCIID_Device = running.queryDb("Select * from TextModePciId", "com.ibm.rdm.template.wni.DBGetTxtModeLCAParms");
     
      Assert.assertNotNull(arrlPCIID_Device);
      arrlPCIID = running.queryDb("Select pciId from TextModePciId", "com.ibm.rdm.base.DbColumnReturnSingleString");
      devDrvTxtEditInpMod.setDBDevDrvTxt(arrlDevDrv);
      devDrvTxtEditInpMod.listTxtDrvrDescFromDB();
      //this needs to go before any processing...
      devDrvTxtEditInpMod.setInitDB_ONTextModePciID(arrlPCIID_Device, arrlPCIID);
      
      // The connection is closed before the import, which receives only paths and the directory
      // number.
      running.closeConnection();

      arrlDevDrv = null;
      arrlPCIID= null;
      arrlPCIID_Device=null;
      
      if ( devDrvTxtInpMod.importDriver(sTxtSetupOEMPath,sDir,iNextDirNum))
      {
        isGoodInfFile = true;
      }

      if (isGoodInfFile)
      {

        RdmDebug.debug("Sending info from server... " );
        ArrayList arrlTxtModeObjList= new ArrayList();
        arrlTxtModeObjList = (devDrvTxtInpMod.getDBTxtModeObjects());
        RdmDebug.debug("Sending info from server..part2 arraysize. " +  arrlTxtModeObjList.size());
        setCommandOutputParameter( committment, arrlTxtModeObjList);
        committment.SetReturnCode( 8210L );
        RdmDebug.debug("RDMSERVER-- ProcessINFFile ....cmd return serverOK = 8210" );
      }
      else{
        RdmDebug.debug("RDMSERVER-- startProcessingTxtsetupOEMDriverFile....cmd return server NOT OK !");
        setCommandOutputParameter( committment, new Long(devDrvTxtInpMod.getErrorCode()));
        setCommandOutputParameter( committment, devDrvTxtInpMod.getPCIDesc());
        committment.SetReturnCode( lPSReturnCtr );
      }
      
      arrlDevDrv =null;
      running = null;
      devDrvTxtInpMod = null;
      devDrvTxtEditInpMod = null;
    }
    else{
      committment.SetReturnCode( 8247L );
    }
    
    RdmDebug.exit("RDMServer.processTxtFileFromServer()"); 
  }
  
  private final void deleteDuplicateTxtmodeDriverOnServer( Command committment)
  {
    // Deletes the text-mode driver rows for the description in input 0 after loading the same
    // state as the import path. A null description sets 8194 early but the setup still runs, and
    // the final SetReturnCode sends 8210 only when removeDriverEntries succeeds.
    RdmDebug.entry("RDMServer.deleteDuplicateTxtmodeDriverOnServer()___Start");
    ArrayList arrlDevDrv;
    ArrayList arrlPCIID_Device;
    ArrayList arrlPCIID;
    String sDesc = (String) getCommandInputParameter(committment, 0);
    RunDbAction running = new RunDbAction();
    long lPSReturnCtr = 8194L;
    
    // init things
    if (sDesc == null)
      committment.SetReturnCode( lPSReturnCtr );

    DeviceDrvTxtmodeInputMod   devDrvTxtInpMod = new DeviceDrvTxtmodeInputMod();
    DeviceDrvTxtmodeEditInputMod   devDrvTxtEditInpMod = new DeviceDrvTxtmodeEditInputMod();
    devDrvTxtInpMod.setInit();
    devDrvTxtEditInpMod.setInit(new IMFileSystem(), new ParseKeyValuePairFile(), new DeviceDrvrUtilsInputMod());
    
    // db transaction, get ID's for txt mode drv (arrlDevDrv), and PCIid an device LCA info (arrlPCIID)
    arrlDevDrv = running.queryDb("Select * from TextModeDriver", "com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr");
    arrlPCIID_Device = running.queryDb("Select * from TextModePciId", "com.ibm.rdm.template.wni.DBGetTxtModeLCAParms");
    
    Assert.assertNotNull(arrlPCIID_Device);
    
    arrlPCIID = running.queryDb("Select pciId from TextModePciId", "com.ibm.rdm.base.DbColumnReturnSingleString");
    
    devDrvTxtEditInpMod.setDBDevDrvTxt(arrlDevDrv);
    devDrvTxtEditInpMod.listTxtDrvrDescFromDB();
    //this needs to go before any processing...
    devDrvTxtEditInpMod.setInitDB_ONTextModePciID(arrlPCIID_Device, arrlPCIID);
    
    // removeDriverEntries works through the open connection, which is closed right after.
    if (sDesc != null && devDrvTxtInpMod.removeDriverEntries(sDesc,running)){
      lPSReturnCtr = 8210L;
    }
    running.closeConnection();
    arrlDevDrv = null;
    arrlPCIID= null;
    arrlPCIID_Device = null;
    running = null;
    devDrvTxtInpMod = null;
    devDrvTxtEditInpMod = null;
    committment.SetReturnCode( lPSReturnCtr );
    
    RdmDebug.exit("RDMServer.deleteDuplicateTxtmodeDriverOnServer()___End");   
  }

  /**
   * 
   * @param committment
   */
  private final void replicateImage( Command committment )
  {
    // Inputs are the image table key and the target dServer id, both Longs. The image's additional
    // files are requested first and then the image itself; the reply 8208 is set without waiting
    // for the downloads.
    RdmDebug.entry("RDMServer.replicateImage()");
    Long lTableKey = (Long) getCommandInputParameter( committment, 0 );
    Long targetMachID = (Long) getCommandInputParameter(committment, 1);
    
    TimImageController timImageController = new TimImageController();
    
    ArrayList alAdditionalFiles = timImageController.getAdditionalFilesToReplicate(lTableKey);
    
    if(alAdditionalFiles != null)
    {
      for(Iterator iFiles = alAdditionalFiles.iterator(); iFiles.hasNext(); )
      {
        // Need to contact the Master dServer for a file to DL
        String sFullPathToFile = (String) iFiles.next();
        //the user is requesting a replication, so the request should override QOS
        ReplicationManager.getObject().requestToDownloadFromConsole(targetMachID.longValue(), sFullPathToFile);
      }
    }
    
    // the user is requesting a replication, so the request should override QOS.
    ReplicationManager.getObject().requestToDownloadFromConsole( targetMachID.longValue(),
                                                                 lTableKey.longValue() );
    committment.SetReturnCode( 8208L );
    RdmDebug.exit("RDMServer.replicateImage()");
  }
  
  /**
   * 
   * @param committment
   */
  private final void replicatePathFile( Command committment )
  {
    // Requests one file by full path for the target in input 1; no return code is set here.
    RdmDebug.entry("RDMServer.replicatePathFile()");
    String fullPathToFile = (String) getCommandInputParameter( committment, 0 );
    Long targetMachID = (Long) getCommandInputParameter(committment, 1);
    
    // the user is requesting a replication, so the request should override QOS.
    ReplicationManager.getObject().requestToDownloadFromConsole( targetMachID.longValue(),
                                                                 fullPathToFile );
    RdmDebug.exit("RDMServer.replicatePathFile()");
  }

  private final void retrievePendingReplTrans( Command committment )
  {
    // Sends the replication entries for the dServer id in input 0 as one list, with 8208.
    RdmDebug.entry("RDMServer.retrievePendingReplTrans()");
    Long lDServerID = (Long) getCommandInputParameter( committment, 0 );
    
    ReplicationManager replMgr = ReplicationManager.getObject();
                                 
    ArrayList remPending = replMgr.getEntriesForDServer( lDServerID.longValue() );
    
    setCommandOutputParameter( committment, remPending );
    committment.SetReturnCode( 8208L );
    
    RdmDebug.exit("RDMServer.retrievePendingReplTrans()");
  }
  
  private final void retrieveInProcessReplTrans( Command committment )
  {
    // Sends every transaction whose status equals 258 as one list, with 8208.
    RdmDebug.entry("RDMServer.retrieveInProcessReplTrans()");
    
    ReplicationManager replMgr = ReplicationManager.getObject();
                                 
    ArrayList remProcess = replMgr.getAllTransactionsOfStatus( 258L );
    setCommandOutputParameter( committment, remProcess );
    committment.SetReturnCode( 8208L );
    
    RdmDebug.exit("RDMServer.retrieveInProcessReplTrans()");
  }
  
  private final void deleteReplTrans( Command committment )
  {
    // Deletes one replication entry, identified by dServer id and entry key from inputs 0 and 1;
    // the reply is 8208 whatever the outcome.
    RdmDebug.entry("RDMServer.deleteReplTrans()");
    Long lDServerID = (Long) getCommandInputParameter( committment, 0 );
    Long lEntryKey = (Long) getCommandInputParameter( committment, 1 );
    
    ReplicationManager replMgr = ReplicationManager.getObject();
                                 
    replMgr.deleteReplicationEntry( lDServerID, lEntryKey );
    
    committment.SetReturnCode( 8208L );
    RdmDebug.exit("RDMServer.deleteReplTrans()");
  }

  private final void createCmdList( Command cCommand )
  {
    // Input 0 is the task's toid and input 1 the command list text. The shared controller's toid
    // is set before createCommandList, whose result becomes the reply code.
    RdmDebug.entry("RDMServer.createCmdList()");
    long lPSRetCode = 8194L;

    Long toid = (Long) getCommandInputParameter( cCommand, 0 );
    String sCmdList = (String) getCommandInputParameter( cCommand, 1 );
    
    if ( commandListController == null )
    {
      commandListController = new CommandListController();
    }

    commandListController.setToid( toid ); 
    lPSRetCode = commandListController.createCommandList( sCmdList );
    cCommand.SetReturnCode( lPSRetCode );    
    
    RdmDebug.exit("RDMServer.createCmdList()");
    
  } // method createCmdList

  /**
   * Method updateCmdList
   * 
   * @param cCommand
   * 
   * 
   */
  private final void updateCmdList( Command cCommand )
  {
    // Unlike createCmdList, the toid goes straight into updateCommandList as an int, and the
    // controller's stored toid is left as it was.
    RdmDebug.entry("RDMServer.updateCmdList()");
    long lPSReturnCtr = 8194L;

    Long toid = (Long) getCommandInputParameter( cCommand, 0 );
    String sUpdateCmdList = (String) getCommandInputParameter( cCommand, 1 );

    if ( commandListController == null )
    {
      commandListController = new CommandListController();
    }
    
    //Update the current rowid.
    lPSReturnCtr = commandListController.updateCommandList(toid.intValue(),
                                                           sUpdateCmdList);
 
    cCommand.SetReturnCode( lPSReturnCtr );

    RdmDebug.exit("RDMServer.updateCmdList()");
  } // method updateCmdList


    /**
     * Method acceptDServerChanges
     * @param cCmd Command
     */
    private final void acceptDServerChanges( Command cCmd )
    {
    // Forwards the DServerChange array from input 0 to the replication manager; no return code is
    // set here.
    RdmDebug.entry("RDMServer.acceptDServerChanges()");
    DServerChange[] ChangeArray = (DServerChange[]) getCommandInputParameter( cCmd, 0 );

    ReplicationManager.getObject().dServerDataChangedCmd( ChangeArray );
    RdmDebug.exit("RDMServer.acceptDServerChanges()");
  } // method acceptDServerChanges

  private final void getDServerFromIp( Command cCmd )
  {
    // Sends the dServer id that the replication manager gives for the IP in input 0; no return
    // code is set here.
    RdmDebug.entry("RDMServer.getDServerFromIp()");
    String ip = (String) getCommandInputParameter( cCmd, 0 );
    long lDServerID = ReplicationManager.getObject().dServerFromIp(ip);
    
    if( !setCommandOutputParameter( cCmd, new Long(lDServerID) ) )
    {
        RdmDebug.error("Error getDServerFromIp setCommandOutputParameter");
    }
    RdmDebug.exit("RDMServer.getDServerFromIp()");
  } // method getDServerFromIp
  
  private final void getDServerHeartbeats( Command cCmd )
  {
    // Input 0 is the list of dServers; their heartbeats go back as one list with 8208.
    RdmDebug.entry("RDMServer.getDServerHeartbeats()");

    ArrayList serverList = (ArrayList) getCommandInputParameter( cCmd, 0 );
    
    ReplicationManager replicationManager = ReplicationManager.getObject();
                                 
    ArrayList heartBeats = replicationManager.getHeartBeatsForDServers( serverList );
    
    if( !setCommandOutputParameter( cCmd, heartBeats ) )
    {
        RdmDebug.error("Error getDServerHeartbeats setCommandOutputParameter");
    }
    cCmd.SetReturnCode( 8208L );
    RdmDebug.exit("RDMServer.getDServerHeartbeats()");
  } 

  /**
   * Method getCmdList
   * @param cCommand
   * 
   * 
   */
  private final void getCmdList( Command cCommand )
  {
    // Sets the controller's toid and then reads the list by the int value. Only a non-null list is
    // sent, with 8207; otherwise the reply is 8194 with no output.
    RdmDebug.entry("RDMServer.getCmdList()");
    long lPSReturnCtr = 8194L;

    Long toid = (Long) getCommandInputParameter( cCommand, 0 );
    String sCmdList = null;
    
    if ( commandListController == null )
    {
      commandListController = new CommandListController();
    }
    
    commandListController.setToid( toid );
    
    sCmdList = commandListController.getCommandList( toid.intValue() );

    if ( sCmdList != null ) 
    {
      lPSReturnCtr = 8207L;
      setCommandOutputParameter(cCommand, sCmdList);
    }

    cCommand.SetReturnCode(lPSReturnCtr);
    

    RdmDebug.exit("RDMServer.getCmdList()");
  } // method getCmdList
  

    /**
     * Method startFileTransferFromConsole
     * 
     */
    protected void startFileTransferFromConsole( Command committment)
    {
    // Starts a receiver named "startFileTransferFromConsole" for a file named after the current
    // time in milliseconds and registers it under that name in mapReceiveFileViaServiceNodes. The
    // reply is 8210 with the node name and file name as outputs, and EndFileTransferFromConsole
    // later completes the transfer by that file name.
    RdmDebug.entry("RDMServer.startFileTransferFromConsole()");
    String fileName = String.valueOf(System.currentTimeMillis());
    String fileTransferName = "startFileTransferFromConsole";
    File destinationFile = null;

    ReceiveFileViaServiceNode receiveFileViaServiceNode = new ReceiveFileViaServiceNode(
        fileTransferName, fileName );

    receiveFileViaServiceNode.prepareToRun();
    receiveFileViaServiceNode.start();
    // Registered before the outputs are added, so the entry exists by the time the console learns
    // the name from the reply.
    mapReceiveFileViaServiceNodes.put( fileName, receiveFileViaServiceNode );

    setCommandOutputParameter( committment, fileTransferName );
    setCommandOutputParameter( committment, fileName );

    committment.SetReturnCode( 8210L );
    RdmDebug.exit("RDMServer.startFileTransferFromConsole()");
  } // method startFileTransferFromConsole
  
//-----------------------------------------------------------
//Start of Code supporting image replication from Remote DS

  
    protected void startRemoteDirImage( Command committment)
    {
    // Receives an image from a remote dServer into the image root, under a millisecond timestamp
    // name with an absolute destination, and replies 8210 with the node name and full path. This
    // receiver is not put into mapReceiveFileViaServiceNodes.
    RdmDebug.entry("RDMServer.startRemoteDirImage()");
    String fileDir =  RdmSystemValues.getImageRoot();
    String fileName = String.valueOf(System.currentTimeMillis());
    
    String fileToCrt= fileDir+File.separator+fileName;
    String fileTransferName = "startRemoteDirImage";
    File destinationFile = null;

    ReceiveFileViaServiceNode receiveFileViaServiceNode = new ReceiveFileViaServiceNode(
        fileTransferName, fileToCrt, PATH_IS_ABSOLUTE );

    receiveFileViaServiceNode.prepareToRun();
    receiveFileViaServiceNode.start();

    setCommandOutputParameter( committment, fileTransferName );
    setCommandOutputParameter( committment, fileToCrt );

    committment.SetReturnCode( 8210L );
    RdmDebug.exit("RDMServer.startRemoteDirImage()");
  } // method startRemoteDirImage
  
  
  protected void remoteDirImageComplete( Command committment)
  {
    // Finishes a remote image through the controller that processTimCommand selects for the
    // description in input 0, and replies 8210.
    RdmDebug.entry("RDMServer.remoteDirImageComplete()");
    
    TimImageController timImageController = processTimCommand( committment );
    
    timImageController.remoteImageDone();

    committment.SetReturnCode( 8210L );
    RdmDebug.exit("RDMServer.remoteDirImageComplete()");
  }
  
//End of Code supporting image replication from Remote DS
//-----------------------------------------------------------

  /**
   * Method createImageFromRemoteServer
   * 
   */
    protected void createImageFromRemoteServer( Command committment)

    {
    // Creates an image whose data comes from a remote server. The receiver is handed to the
    // controller with setupForRemoteImage before createImage runs and before the controller's
    // thread starts. Outputs are the receiver name, "RDMReceiveFile" plus the timestamp, and the
    // timestamp file name; the reply is 8210 even when createImage threw.
    RdmDebug.entry("RDMServer.createImageFromRemoteServer()");
    long lPSReturnCtr = 8226L;
    String fileName = String.valueOf(System.currentTimeMillis());
    String fileTransferName = "RDMReceiveFile" + fileName;
    // Create the Service Node
    ReceiveFileViaServiceNode receiveFileViaServiceNode = new ReceiveFileViaServiceNode(
        fileTransferName, fileName );
    TimImageController timImageController = processTimCommand( committment );
    timImageController.setupForRemoteImage( receiveFileViaServiceNode );
    
    try
    {
        timImageController.createImage();
       Thread timCreateImage = new Thread( 
           timImageController, "TimImageController" );
        timCreateImage.start();
    }
    catch (NotSerializableException e)
    {
           RdmDebug.error("NotSerializableException " + e.getMessage());
    }
        
   // Now can send the return code
   setCommandOutputParameter( committment, fileTransferName );
   setCommandOutputParameter( committment, fileName );

   committment.SetReturnCode( 8210L );
   RdmDebug.exit("RDMServer.createImageFromRemoteServer()");
   
  } // method createImageFromRemoteServer
    
    /**
     * Method EndFileTransferFromConsole
     * 
     */
    protected void EndFileTransferFromConsole( Command committment)
    {
    // Input 0 is the file name returned by startFileTransferFromConsole; an unknown name does
    // nothing. No return code is set here.
    RdmDebug.entry("RDMServer.EndFileTransferFromConsole()");
    String fileName = (String)getCommandInputParameter(committment, 0);
    
    ReceiveFileViaServiceNode receiveFileViaServiceNode = (ReceiveFileViaServiceNode)mapReceiveFileViaServiceNodes.get(fileName);
    
    if(receiveFileViaServiceNode != null)
    {
      receiveFileViaServiceNode.fileTransferComplete();
      mapReceiveFileViaServiceNodes.remove(fileName);
      receiveFileViaServiceNode = null;
    }
    
    RdmDebug.exit("RDMServer.EndFileTransferFromConsole()");
  } // method EndFileTransferFromConsole
  

  /**
   * Method getNextTableKey
   * 
   */
  protected void getNextTableKey( Command committment)
  {
      // Allocates the next key for the table named in input 0 and always sends it as output. Only
      // the one value compared below gives 8194; every other key, negative ones included, gives
      // 8210.
      RdmDebug.entry("RDMServer.getNextTableKey()");
      
      String sTableName = (String) getCommandInputParameter( committment, 0 );

      //Request the Table Key from the GetNextTableKey class
      long lKey = GetNextTableKey.getObject().getNextAvailableKey( sTableName );

      //Set the Command Return Code
      int iReturn = 8210;
      if( lKey == -268435456L )
        iReturn = 8194;
      
      //Send command return code
      committment.SetReturnCode(iReturn);
      setCommandOutputParameter(committment, new Long(lKey) );

      RdmDebug.exit("RDMServer.getNextTableKey()");
      
      
      
    } // method getNextTableKey
  

  protected void registerAsyncConsole( Command committment)
  {
      // Registers the console id in input 0 with ServerAsyncContinue and sends back the Long
      // sequence reference it assigns; deRegisterAsyncConsole takes that reference to undo the
      // registration.
      RdmDebug.entry("RDMServer.registerAsyncConsole()");
      
      String cID = (String) getCommandInputParameter( committment, 0 );
      Long lReference = ServerAsyncContinue.getObject().getNextSequenceRegisterConsole(cID);
      //Set the Command Return Code.
      committment.SetReturnCode( 8210L );
      
      //Now send back the command output parameter.
      setCommandOutputParameter(committment, lReference);
      
      RdmDebug.exit("RDMServer.registerAsyncConsole()");
    } // method registerAsyncConsole
  
  protected void deRegisterAsyncConsole( Command committment)
  {
      // Input 0 is the Long reference from registerAsyncConsole; the reply is 8210 whatever
      // deRegisterConsole does.
      RdmDebug.entry("RDMServer.deRegisterAsyncConsole()");
      
      //Get the Command 
      Long lReference = (Long) getCommandInputParameter( committment, 0 );
      ServerAsyncContinue.getObject().deRegisterConsole(lReference);
      
      //Set the Command Return Code.
      committment.SetReturnCode( 8210L );
      
      RdmDebug.exit("RDMServer.deRegisterAsyncConsole()");
    } // method deRegisterAsyncConsole
  
  
  /**
   * Method isThisTaskRunning
   * 
   * @param lTOID
   * 
   * @return
   * 
   */
  public static synchronized boolean isThisTaskRunning(long lTOID)
  {
   // A task counts as running when at least one RunningTask row has it as toid; rows where it
   // appears only as parent or child do not count.
   RdmDebug.entry("RDMServer.isThisTaskRunning()");
   String query= "SELECT * FROM RunningTask WHERE toid=" + lTOID;
   boolean bRetVal = false;
    
   RunDbAction runDbAction = new RunDbAction();
   ArrayList alRunning = runDbAction.queryDb(query, "com.ibm.rdm.template.base.RunningTaskData");
   runDbAction.closeConnection();
   if(!alRunning.isEmpty()) bRetVal = true;
   runDbAction = null;
   RdmDebug.exit("RDMServer.isThisTaskRunning(" + bRetVal + ')');
   return bRetVal;
  } // method isThisTaskRunning
  
  
   /**
   * Method isThisTaskScheduledToRun
   * Loop the jobs looking for the current toid.  Then if the job contains
   * a non-zero MO.
   * @param lTOID
   * 
   * @return
   * 
   */
  public static synchronized boolean isThisTaskScheduledToRun(long lTOID)
  {
    // Scans every job and returns true when any job for this task targets at least one managed
    // object. A job for the task with no targets does not count, and the scan goes on after a
    // match.
    RdmDebug.entry("RDMServer.isThisTaskScheduledToRun()");
    boolean bRetVal = false;
     
    TWGJob jobToCheck;
    
    long[] tIDArray = TWGJob.getAllIdentifiers();
    
    if( tIDArray != null )
    {
      //Let's loop the jobs looking for the task.
      for( int i=0; i<tIDArray.length; i++ )
      {
        // Ids for which find returns null are skipped.
        jobToCheck = TWGJob.find(tIDArray[i]);
        if( jobToCheck != null && jobToCheck.getTaskIdentifier() == lTOID )
        {
          //If it is found then check for a non-zero MOIDs ArrayList
          if (jobToCheck.getManagedObjectIdentifiers().Length() > 0)
          {
            //Well the lTOID is a schedulable Task.
            bRetVal = true;
          }
        }
      }    
    }
    RdmDebug.exit("RDMServer.isThisTaskScheduledToRun(" + bRetVal + ')');
    return bRetVal;
  } // method isThisTaskScheduledToRun
  
  /**
   * Returns the names of the script tasks that contain the given RDM task.
   * @param toid
   * @return
   */
  public static synchronized ArrayList isTaskPartOfScript(long toid)
  {
    // Rebuilds the task lists, looks the toid up among RDM tasks and returns the trimmed names of
    // every script task whose command list names that task. An unknown toid returns an empty list.
    // The static lists are set to null at the end of the normal path, while the early return
    // leaves them filled.
    RdmDebug.entry("RDMServer.isTaskPartOfScript(" + toid + ')');
    
    ArrayList arScriptTasks = new ArrayList();
    
    int i = 0, l = 0, size = 0;
    String sCurrRdmTaskName = null;
    
    getRdmAndScriptTaskList();
    
    RdmDebug.debug("Found " + htRDMTasks.size() + " RDM tasks");
    boolean bFound = false;
    
    TWGConTask taskCur = (TWGConTask) htRDMTasks.get( new Long(toid) );
    
    if ( taskCur != null )
    {
      RdmDebug.debug("Found toid " + taskCur.ObjectID() + ": " + taskCur.getName().trim());
      bFound = true;
      // The name is trimmed because containsSubtask compares it for exact equality with the
      // subtask name taken from each command line.
      sCurrRdmTaskName = taskCur.getName().trim();
    }
    
    
    taskCur = null;
    
    if(!bFound) 
    {
      RdmDebug.error("Toid couldn't be found within RDM task list?");
      RdmDebug.exit("RDMServer.isTaskPartOfScript(" + toid + ')');
      return arScriptTasks;
    }
    
    size = arrlScriptTasks.size();
    
    for(i = 0; i < size; i++)
    {
      TWGConTask curScript = (TWGConTask) arrlScriptTasks.get( i );
      if( containsSubtask( curScript.ObjectID(), sCurrRdmTaskName) )
      {
        arScriptTasks.add( curScript.getName().trim() );
      }
    }
    arrlScriptTasks = null;
    htRDMTasks = null;

    RdmDebug.exit("RDMServer.isTaskPartOfScript(" + toid + ')');
    return arScriptTasks;
  }
  

  private static final synchronized void modifyScriptTasks(String oldName, String newName)
  {
    // Rewrites every script task whose command list references oldName so those lines name newName
    // instead; both rename methods call it with the title the task had before the rename.
    RdmDebug.entry("RDMServer.modifyScriptTasks: " + oldName + " to " + newName);
    
    getRdmAndScriptTaskList();
    long scriptTOID = 0;
    int i = 0, size = 0;
    oldName.trim();
    size = arrlScriptTasks.size();
    
    for(i = 0; i < size; i++)
    {
      scriptTOID = ((TWGConTask)arrlScriptTasks.get( i )).ObjectID();
      // containsSubtask reads the list once to decide, and modifyScriptCommandList reads it again
      // to rewrite it.
      if( containsSubtask( scriptTOID, oldName ) )
      {
        modifyScriptCommandList( scriptTOID, oldName, newName );
      }
    }
    
    arrlScriptTasks = null;
    htRDMTasks = null;
    RdmDebug.exit("RDMServer.modifyScriptTasks()");
   
    
  }
  
  private static final synchronized void modifyScriptCommandList(long lTaskID, String sOldSubTaskName, String sNewSubTaskName)
  {
    // Reads the command list line by line until the line "END", and replaces each line whose
    // subtask is sOldSubTaskName with a line built for sNewSubTaskName. Every line, END included,
    // is joined with CRLF and the result is stored. Lines a, old and END become a, the new line
    // and END, each followed by CRLF.
    RdmDebug.entry("RDMServer.modifyScriptCommandList()");
    String sTotalCurrentCommandList = "";
    CommandListLineReader cmdListLineReader = new CommandListLineReader();
    if( cmdListLineReader.retrieveCommandList(lTaskID) )
    {
      String sLine = null, sSubTaskName = null;
      boolean isDone = false;
      int index = 0;
      do
      {
        sLine = cmdListLineReader.getListLine( index );
        // The loop relies on the list ending with an END line; index stops advancing once that
        // line is reached.
        if( !sLine.equals("END") )
        {
          sSubTaskName = ScriptDataManager.extractSubtaskFromCommandLine( sLine );
          
          if(sSubTaskName!=null && sSubTaskName.equals(sOldSubTaskName))
            sLine = ScriptDataManager.convertSubtaskToCommandLine(sNewSubTaskName);
            
          index++;
        }
        else
          isDone = true;
          
        sTotalCurrentCommandList += sLine + "\r\n";
      }while(!isDone);
      // A fresh controller is used because this static method has no server instance.
      CommandListController cmdListController = new CommandListController();
      cmdListController.updateCommandList(lTaskID, sTotalCurrentCommandList);
    }  
    RdmDebug.exit("RDMServer.modifyScriptCommandList()");
  }
  
  /**
   * Method getRdmAndScriptTaskList
   * Fills the RDM task table and the script task list.
   */
  public static synchronized void getRdmAndScriptTaskList()
  {
    // Replaces htRDMTasks and arrlScriptTasks with the console tasks known to the task manager,
    // using this server's service node, so run() must have created it. IDs starting with SCRIPT_ID
    // go to the script list, and every ID starting with RDM_ID goes into the table keyed by object
    // id. Since SCRIPT_ID begins with RDM_ID, every script task lands in both.
    RdmDebug.entry("RDMServer.getScriptTaskList()");
    
    htRDMTasks = new Hashtable();
    arrlScriptTasks = new ArrayList();
    
    //Get reference to the taskManager
    LongKeyTable lktTaskRef = TWGRemoteTaskManager.getConTasks(
        RDMServer.getServiceNode(), Locale.getDefault() );
    
    int i;
    long [] lArray = lktTaskRef.GetAllKeys();
    
    TWGConTask task = null;
    final String SCRIPT_ID = "ibm|rdm|Script Task|";
    final String RDM_ID = "ibm|rdm|";
    for(i=0; i<lArray.length; i++)
    {
      //Lets loop to populate the scriptTasks ArrayList
      task = (TWGConTask) lktTaskRef.FindObject(lArray[i]); 
      if( task.getID().startsWith( SCRIPT_ID ) )
      {
        arrlScriptTasks.add( task );
      }
      if( task.getID().startsWith( RDM_ID ) )
      {
        htRDMTasks.put( new Long( lArray[i] ), task);
      }
    }
    RdmDebug.exit("RDMServer.getScriptTaskList()");
    
  }
  
  public static synchronized boolean containsSubtask(long scriptTOID, String subtaskName)
  {
    // Scans the script's command list from the first line and stops at the first line naming
    // subtaskName or at END; a list that cannot be retrieved gives false.
    RdmDebug.entry("RDMServer.containsSubtask(" + scriptTOID + ')');
    boolean blnRetValue = false;
    
    CommandListLineReader cmdListLineReader = new CommandListLineReader();
    
    if( cmdListLineReader.retrieveCommandList(scriptTOID, false) )
    {
      String sLine, sSubTaskName;
      boolean isDone = false;
      for( int index = 0; !isDone; ++index )
      {
        sLine = cmdListLineReader.getListLine( index );
        if( !sLine.equals("END") )
        {
          sSubTaskName = ScriptDataManager.extractSubtaskFromCommandLine( sLine );
          
          if( sSubTaskName != null && sSubTaskName.equals( subtaskName ) )
          {
            blnRetValue = true;
            isDone = true;
          }
        }
        else
        {
          isDone = true;
        }
      }
    }
    RdmDebug.exit("RDMServer.containsSubtask(" + scriptTOID + ')');
    return blnRetValue;
    
  }
  
  /**
   * Method clearStatusIcons
   * 
   * @param lvs
   * 
   */
  public static synchronized void clearStatusIcons(LongValueSet lvs)
  {
    // Maps the moids to platform moids and clears four RDM status values on them (starting,
    // connected, waiting and error), with a 300 ms pause between commands. Because the method is
    // static synchronized, other synchronized statics of this class wait out those pauses.
    RdmDebug.entry("RDMServer.clearStatusIcons()");
    //Send message to snodeTWGPlatformManager
    if ((lvs != null) && (lvs.Length() > 0))
    {
      // Lookup PMO moid
      LongValueSet pmoMoid = getPmoMoid(lvs);
      if ((pmoMoid != null) && (pmoMoid.Length() > 0))
      {
        RdmDebug.debug("Clearing Icons");
        try
        {
          snRDMServiceNode.SendAsynchCommand(new SetClearMOStatusCmd(
              "rdm.status", "rdmStatus.starting", pmoMoid, false, 2));
          try
          {
            Thread.sleep(300);
          }
          catch (InterruptedException e){}
          snRDMServiceNode.SendAsynchCommand(new SetClearMOStatusCmd(
              "rdm.status", "rdmStatus.connected", pmoMoid, false, 2));
          try
          {
            Thread.sleep(300);
          }
          catch (InterruptedException e){}
          snRDMServiceNode.SendAsynchCommand(new SetClearMOStatusCmd(
              "rdm.status", "rdmStatus.waiting", pmoMoid, false, 2));          
          try
          {
            Thread.sleep(300);
          }
          catch (InterruptedException e){}
          snRDMServiceNode.SendAsynchCommand(new SetClearMOStatusCmd(
              "rdm.status", "rdmStatus.error", pmoMoid, false, 2));
        }
        catch (ServiceNodeException e)
        {
          RdmDebug.error("ServiceNodeException " + e.getMessage());
        }
        catch (InterruptedException e)
        {
          RdmDebug.error("InterruptedException " + e.getMessage());
        }
      }
    }
    else
    {
      RdmDebug.error("No Client ID's for Icon clearing");
    }
    RdmDebug.exit("RDMServer.clearStatusIcons()");
  }

  /**
   * Method getPmoMoid
   * 
   * @param lvs
   * @return
   * 
   */
  public static LongValueSet getPmoMoid(LongValueSet lvs)
  {
    // Returns the platform moids for the given moids. A moid already in the platform list is taken
    // as is. For one that is a native managed object, every id from getAllManagedObjectIDs,
    // converted with fromPersistID, that is also in the platform list is added. Other moids are
    // skipped, and with no platforms the result is empty. The PMOMgr's service node is deleted
    // before returning.
    RdmDebug.entry("RDMServer.getPmoMoid()");
    //Am I a pmo or an nmo? Get my platform id(or myself)
    
    //First, lookup the list directly to see if this is a PMO moid
    //If not, get the #nmos and get their moids.  Then check the PMO
    // and see if it contains one of them
    PMOMgr mgr = new PMOMgr();
    LongValueSet pmoMoid = new LongValueSet();
    LongValueSet lvsListPlatforms = mgr.getListOfPlatforms();
    if( ( lvsListPlatforms != null ) && (lvsListPlatforms.Length() > 0) )
    {
      for (int i = 0; i < lvs.Length(); i++)
      {
        boolean blnFoundPMO = false;
        long lNMOMoid = lvs.GetValue(i);
       
        //First, check list of PMO moids to see if we have one
        for (int x = 0; x < lvsListPlatforms.Length(); x++)
        {
          if (lNMOMoid == lvsListPlatforms.GetValue(x)) 
          {
            blnFoundPMO = true;
            pmoMoid.InsertValue(lNMOMoid);
            // break stops the scan of the platform list once the moid is found there.
            break;
          }
        }
        
        // We didn't have one, so check this NMOs list of PMOs
        if( !blnFoundPMO )
        {
          TWGObject twgObject = TWGObject.FindObject( lNMOMoid );
          if( ( twgObject != null ) && ( twgObject instanceof TWGNativeManagedObject ) )
          {
            TWGNativeManagedObject mo = (TWGNativeManagedObject) twgObject;
            //get the list of all PMOs
            int[] pmoList = TWGNativeManagedObject.getAllManagedObjectIDs();
            blnFoundPMO = false;
            long lPMOid = 0;
            
            //check for it in our list of managed objects
            if(pmoList != null)
            {
              for (int j = 0; j < pmoList.length; j++)
              {
                long lMoId = TWGPersistentObject.fromPersistID(pmoList[j]);
                
                for (int y = 0; y < lvsListPlatforms.Length(); y++)
                {
                  if (lMoId == lvsListPlatforms.GetValue(y)) //We got a match
                  {
                    RdmDebug.debug("This NMO moid:" + lNMOMoid + " is associated with this PMO moid:" + lMoId);
                    blnFoundPMO = true;
                    pmoMoid.InsertValue(lMoId);
                    // This break only ends the scan of the platform list for the current id; the
                    // loop over all managed-object ids continues.
                    break;
                  }
                }
              }//end for j
            
              if (!blnFoundPMO)
              {
                RdmDebug.debug("This moid:" + lNMOMoid + " is not for a NMO or PMO... ignoring");
              }
            }//end if pmo List
          }//end if TWGObj
        }//end if blnFoundPMO
      }//end for i
    }
    mgr.deleteServiceNode();
    RdmDebug.exit("RDMServer.getPmoMoid()");
    return pmoMoid;
  }
  
  /**
   * Method cancelRunningTask
   * 
   * 
   *
   */
  public static void cancelRunningTask(LongValueSet clientMoids)
  {
    // Cancels the RDM task on each client after a two second pause. Each moid is mapped to its
    // platform moid, its status icons are reset, and it is removed from WOL and timeout tracking.
    // If RunningTask has rows for it, the last row drives the rest: rows for the moid or its
    // system id are deleted, the client is updated in the cached activation, tracking is dropped
    // and the template driver is told. Without rows, each MAC address of the platform is tried as
    // a system id and the first match is cleared.
    RdmDebug.entry("RDMServer.cancelRunningTask()");
    // The pause comes before any lookup; it also delays the reply to the 16697 command, which
    // calls this method synchronously.
    try{Thread.sleep(2000);}catch(InterruptedException ie){}
    RunDbAction queryRunDbAction;
    ArrayList removeRetList;
    if ((clientMoids != null) && (clientMoids.Length() > 0))
    {
      //Send message to snodeTWGPlatformManager
      LongValueSet pmoMoid = getPmoMoid(clientMoids);
      if ((pmoMoid != null) && (pmoMoid.Length() > 0)) //MOID vs PMO MOID look up
      {
        long lNMOMoid = -1;
        for (int x = 0; x < pmoMoid.Length(); x++)
        {
          long clientMoid = pmoMoid.GetValue(x);
          RdmDebug.debug("Cancelling task for: " + clientMoid);

          //Clear icons(waiting/rebooting..), set error and set error summary
          LongValueSet oneClient = new LongValueSet(); //Keep it simple for now.
          oneClient.InsertValue(clientMoid);
          // Starting, connected and waiting are cleared one by one with 300 ms gaps before any
          // error icon is set.
          setStatusIcon("rdmStatus.starting", oneClient, false);
          try
          {
            Thread.sleep(300);
          }
          catch (InterruptedException e){}
          setStatusIcon("rdmStatus.connected", oneClient, false);
          try
          {
            Thread.sleep(300);
          }
          catch (InterruptedException e){}
          setStatusIcon("rdmStatus.waiting", oneClient, false);
          //Remove from wake clients
          clientsWakingUp(clientMoid, false, false);

          //remove the timeout entry  
          removeTimeout((TaskTimeout) htTimeoutClients.remove(new Long(
              clientMoid)));

          //Get some task data for this particular client
          String query = "SELECT * FROM RunningTask WHERE moid=" + clientMoid;

          queryRunDbAction = new RunDbAction();
          removeRetList = queryRunDbAction.queryDb(query,
              "com.ibm.rdm.template.base.RunningTaskData", true);

          if ((removeRetList != null) && (!removeRetList.isEmpty()))
          {
            RdmDebug.debug("Task is running for: " + clientMoid);
            // The last row is used when several rows exist for the client.
            RunningTaskData removeTaskData = (RunningTaskData) removeRetList
                .get(removeRetList.size() - 1);
            removeRetList = null;

            // Deleting by system id as well removes rows recorded under the same system id even
            // when their moid differs.
            String strDelSql = "DELETE from RunningTask" + " WHERE moid="
                + clientMoid + " OR systemId='"
                + removeTaskData.getSystemId() + '\'';
            //Delete that condition from the db.
            queryRunDbAction.updateDb(strDelSql, true);
            strDelSql = null;

            TWGTaskActivation activation = (TWGTaskActivation) htTaskActivation
                .get(new Long(removeTaskData.getActivationId()));
            // Without a cached activation only the else branch below logs, and the template driver
            // is not notified either.
            if (activation != null)
            {
              TWGLocalTaskClients clients = activation.getClients();
              if (clients != null)
              {
                //Make sure we have the correct client and set it to error
                Object[] Clients = clients.getAllClients();
                for (int y = 0; y < Clients.length; y++)
                {
                  TWGLocalManagedObject cli = (TWGLocalManagedObject) Clients[y];
                  TWGManagedObject cliMO = cli.getMO();
                  long value = TWGPersistentObject.fromPersistID(cli.getID());
                  if (clientMoid == value)
                  {
                    String msg = rdmResourceBundle
                        .getMessage("RDMSYS012I");
                    activation.logMessage(msg, 0, cliMO);
                    // The client task status is set before taskClientsEmpty decides whether the
                    // whole activation is finished.
                    clients.setClientTaskStatus(cli, 3);
                    sendEvent("RDMSYS012I", value,
                        (short) 3, null, removeTaskData
                            .getTaskId(), cliMO);
                    setStatusIcon("rdmStatus.error", oneClient, true);
                    clientsRunningTasks(false, clientMoid, 0);
                    
                    if (taskClientsEmpty(activation.getServerActID()))
                    {
                      // -1 is set on the activation before it is dropped from the cache.
                      activation.setStatus(-1);
                      try
                      {
                        htTaskActivation.remove(new Long(activation.ObjectID()));
                      }
                      catch (InvalidObjectIDException e)
                      {
                        RdmDebug.error(e);
                      }
                    }
                    // Only the first matching client is handled.
                    break;
                  }
                } //end for clients
              }
              else
              {
                RdmDebug.debug("Couldn't find TaskActivation.  This task must have ended.");
              }
              TemplateTaskDriver ttd = QualificationValidationCallerBase
                  .getTemplateTaskDriver(removeTaskData.getToid());
              if (null != ttd)
              {
                ttd.processCommandLine(
                    "TaskCancelled",
                    clientMoid,
                    removeTaskData.getToid(),
                    removeTaskData.getDsIp(),
                    removeTaskData.getDsHttpPort(),
                    removeTaskData.getSystemId(),
                    activation,
                    removeTaskData.getTaskId(),
                    "" ); // Not requester SHN
              }
              else 
              { //Note: The RDM Server will sometimes get in here 
                // as CancelRunningTask is called localy and via 
                // event trigger.  It is ok to log.
                if (TWGRas.isTraceRDM)
                  RdmDebug.debug("No TaskDriver OR TaskDriver doesn't know the TaskCancelled command.");
              }
                                          
              removeTaskData = null;
            }
            else
            {
              RdmDebug.debug("Couldn't find Activation Clients.  NULL Returned from Director");
            }
          }
          else
          {
            //No running task data found for the moid, so we have no activation id.
            //Look up the client's MAC addresses in the DB instead.
            TWGObject objClient = TWGObject.FindObject(clientMoid);

            if (objClient != null)
            {
              // The cast assumes the object is a Platform, which holds for moids taken from
              // getPmoMoid's platform list.
              Platform platform = (Platform) objClient;

              // The MAC list is copied into an ArrayList for indexed access.
              ArrayList macAddr = new ArrayList(platform.getMACAddrList());
              if (macAddr != null && !macAddr.isEmpty())
              {
                for (int i = 0; i < macAddr.size(); i++)
                {
                  String macInList = macAddr.get(i).toString();

                  if (macInList != null && !macInList.equals(""))
                  {
                    String macQuery = "SELECT * FROM RunningTask WHERE systemId='"
                        + macInList + '\'';

                    ArrayList macRet = new ArrayList();
                    macRet = queryRunDbAction.queryDb(macQuery,
                        "com.ibm.rdm.template.base.RunningTaskData", true);

                    if ((macRet != null) && (!macRet.isEmpty()))
                    {
                      setStatusIcon("rdmStatus.error", oneClient, true);
                      clientsRunningTasks(false, clientMoid, 0);

                      String strMacDelSql = "DELETE from RunningTask"
                          + " WHERE" + " systemId='" + macInList + '\'';

                      queryRunDbAction.updateDb(strMacDelSql, true);
                      strMacDelSql = null;
                      // Stops after the first MAC address that had rows.
                      break;
                    }
                  }
                }
              }
              macAddr = null;
              platform = null;
            }
            else
            {
              RdmDebug.error("Director returned null object, cannot cancel task for: " + clientMoid);
            }
          }
          oneClient = null;
          // One connection is opened and closed per moid.
          queryRunDbAction.closeConnection();
        } //end for
      } //end if moid != null
      else
      {
        RdmDebug.error("Attempt to Cancel Task Failed... MOID=NULL");
      }
      pmoMoid = null;
    }
    else
    {
      RdmDebug.error("Attempt to Cancel Task Failed... MOID=NULL");
    }
    RdmDebug.exit("RDMServer.cancelRunningTask()");
  }

  /**
   * Validates the UUID by checking the default and invalid values
   * 
   * @param aUUID -
   *            byte[] of UUID to validate
   * @return boolean valid or not
   */
  public static synchronized boolean isValidUUID(byte[] aUUID)
  {
    // Returns true only for a non-null UUID that differs from InvalidUUID in at least one byte and
    // also, in at least one byte, from TempUUID, a fresh byte[16] that Java fills with zeros. A
    // null or empty array gives false. Both tables have 16 entries, so the UUID must not be
    // longer.
    if (TWGRas.isTraceRDM)
    {
      RdmDebug.entry("WakeClients.isValidUUID()");
    }
    boolean blnValidated = false;
    byte[] InvalidUUID = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF };

    byte[] TempUUID = new byte[16];

    if (aUUID != null)
    {
      //Any byte that differs from the invalid value makes it valid so far.
      for (int i = 0; i < aUUID.length; i++)
      {
        if (aUUID[i] != InvalidUUID[i])
        {
          blnValidated = true;
          break;
        }
      }

      if (blnValidated) //Need to check against an all-zero UUID
      {
        //Set it back to false and process the 2nd check.
        blnValidated = false;

        for (int i = 0; i < aUUID.length; i++)
        {
          if (aUUID[i] != TempUUID[i])
          {
            blnValidated = true;
            break;
          }
        }
      }
    } //end of UUID validation

    if (TWGRas.isTraceRDM)
    {
      RdmDebug.exit("WakeClients.isValidUUID(" + blnValidated + ')');
    }
    return blnValidated;
  }

  /**
   * Method checkMoidForNMO
   * 
   * @param alActivation
   * @param bootSequences
   * @param alEnableData
   * @return
   * 
   */
  public static ArrayList checkMoidForNMO(ArrayList alActivation,
      ArrayList bootSequences, ArrayList alEnableData)
  {
    // Walks three parallel lists by index: alActivation holds the Long native managed object id,
    // bootSequences the matching TWGNativeManagedObject, and alEnableData the
    // TWGLocalManagedObject to pass on. Each entry's platform is found by UUID when isValidUUID
    // accepts it, otherwise by MAC address, or created from the native id. The result is a flat
    // list of triples (platform moid as Long, enable data, platform object), so two matched
    // entries give six elements. Entries with no platform, or whose platform does not list this id
    // first among its native MOs, are left out.
    if (TWGRas.isTraceRDM)
    {
        RdmDebug.entry("RDMServer.checkMoidForNMO()");
    }
    
      ArrayList finalList = new ArrayList();
      long activationID = 0;
      TWGNativeManagedObject mof = null;
      TWGLocalManagedObject tMo = null;
      for (int i = 0; i < alActivation.size(); i++)
      {
        mof = (TWGNativeManagedObject) bootSequences.get(i);
        activationID = ((Long) alActivation.get(i)).longValue();
        byte[] remoteUUID = mof.getUUID();
        Platform pMo = null;
        TWGNativeManagedObject tmpNMO = null;
        if (!isValidUUID(remoteUUID))
        {
          //Need to look up by Stored MAC address.
          String[] arrMac = mof.getAllMACAddrs();

          if (arrMac != null) //Use if, no MAC address on UNIX
          {
            String macForConversion = "";
            for (int x = 0; x < arrMac.length; x++)
            {
              // Each MAC is prefixed with twenty zero digits and parsed into length/2 bytes: a
              // 12-digit MAC such as 001122AABBCC gives 32 digits, a 16-byte id whose last 6 bytes
              // are the MAC.
              macForConversion = "00000000000000000000".concat(arrMac[x]);
              pMo = (Platform) PlatformFactory
                  .getPlatformByID(parse(macForConversion, macForConversion
                      .length() / 2));
              // The first MAC that finds a platform ends the search.
              if (pMo != null)
              {
                //Found one at least, so we dont need to do the UUID Lookup
                break;
              }
            }
          }
        }
        else
        {
          pMo = (Platform) PlatformFactory.getPlatformByID(remoteUUID); // returns a platform if it exists
        }

        if (pMo == null)
        {
          //Create the PMO from the NMO MOID
          LongValueSet lvsNMOs = new LongValueSet();
          lvsNMOs.InsertValue(activationID);
          PMOMgr mgr = new PMOMgr();
          Properties props = mgr.createPMOsfromNMOs(lvsNMOs);
          // createPMOsfromNMOs returns properties keyed by the native id as a decimal string, with
          // the new platform moid as value.
          String pmo = props.getProperty(String.valueOf(activationID));
          if (pmo != null)
          {
            Long lMOID = new Long(Long.parseLong(pmo));
            Platform boxPmo = (Platform) TWGObject.FindObject(lMOID);
            if (boxPmo != null)
            {
              finalList.add(lMOID); //Add the PMO to the list
              finalList.add((TWGLocalManagedObject) alEnableData.get(i));//add the enable data to the list
              finalList.add(boxPmo);
            }
          }
          lvsNMOs = null;
          mgr.deleteServiceNode();
        }
        else
        {
          long[] nmos = pMo.getNativeMOList();
          
          if (nmos != null && nmos.length > 0)
          {
            long nmoID = nmos[0];
            long pmoID = 0;
            // Only a platform whose first native MO is this entry's id is accepted, so the order
            // of getNativeMOList decides.
            if (nmoID == activationID)
            {
              try
              {
                pmoID = pMo.ObjectID();
              }
              catch (InvalidObjectIDException e)
              {
                RdmDebug.error("InvalidObjectIDException", e);
              }
              finalList.add(new Long(pmoID));
              finalList.add((TWGLocalManagedObject) alEnableData.get(i));
              finalList.add(pMo);
            }

          }
        }
      }

     if (TWGRas.isTraceRDM)
     {
         RdmDebug.exit("RDMServer.checkMoidForNMO()");
     }
     return finalList;
  }

  /**
   * Method parse
   * 
   * @param hex
   * @param nrBytes
   * @return
   * @throws IllegalArgumentException
   * 
   */
  public static synchronized byte[] parse(String hex, int nrBytes)
      throws IllegalArgumentException
  {
    // Turns a hex string into nrBytes bytes after strip removes braces, dashes, colons and spaces.
    // Exactly 2*nrBytes digits must remain, and each pair is read in base 16: "{0A-FF}" with
    // nrBytes 2 becomes "0AFF" and then 10 and -1, since 255 cast to byte is -1. A wrong length or
    // a non-hex pair throws IllegalArgumentException.
    if (TWGRas.isTraceRDM)
    {
        RdmDebug.entry("RDMServer.parse()");
    }
    StringBuffer strbuf = strip(new StringBuffer(hex));

    if (strbuf.length() != 2 * nrBytes)
    {
        RdmDebug.error("Error: Length too short");
        throw new IllegalArgumentException();
    }
    byte[] bytes = new byte[nrBytes];

    try
    {
      for (int i = 0; i < nrBytes; ++i)
        bytes[i] = (byte) Integer.parseInt(strbuf.substring(2 * i,
            2 * i + 2), 16);
    }
    catch (Exception e)
    {
        RdmDebug.error("Exception", e);
        throw new IllegalArgumentException();
    }
    if (TWGRas.isTraceRDM)
    {
        RdmDebug.exit("RDMServer.parse()");
    }
    return bytes;
  }
  
  /**
   * Method strip
   * 
   * @param strbuf
   * @return
   * 
   */
  public static synchronized StringBuffer strip(StringBuffer strbuf)
  {
    // Removes the separator characters in place. The inner while is needed because deleting at i
    // shifts the next character into i; for "{-a", both '{' and '-' are removed before i moves on,
    // giving "a".
    if (TWGRas.isTraceRDM)
    {
      RdmDebug.entry("RDMServer.strip()");
    }
    for (int i = 0; i < strbuf.length(); ++i)
      while ((i < strbuf.length())
          && ((strbuf.charAt(i) == '{') || (strbuf.charAt(i) == '}')
              || (strbuf.charAt(i) == '-') || (strbuf.charAt(i) == ':') || (strbuf
              .charAt(i) == ' ')))
        strbuf.deleteCharAt(i);

    if (TWGRas.isTraceRDM)
    {
      RdmDebug.exit("RDMServer.strip()");
    }
    return strbuf;
  }

  /**
   * Method clientsRunningTasks
   * 
   * @param blnAdd
   * @param clientId
   * @param activationID
   * @return
   * 
   */
  protected static synchronized boolean clientsRunningTasks(boolean blnAdd,
      long clientId, long activationID)
  {
    // With blnAdd it maps the client to the activation id and returns true only if the client was
    // not tracked before; an existing entry still gets the new id, since put replaces it. Without
    // blnAdd it first restores any saved boot sequence, then removes the client and returns
    // whether it was tracked.
    if (TWGRas.isTraceRDM)
    {
        RdmDebug.entry("RDMServer.clientsRunningTasks()");
    }
    boolean success = false;
    Long value = new Long(clientId);
    Long serverTaskKey = null;
    Long timeoutKey = null;
    Hashtable tmpTable = null;
    value = new Long(clientId);
    serverTaskKey = new Long(activationID);

    if (blnAdd) //Need to add to tracking
    {
      if (htTaskClients.put(value, serverTaskKey) == null)
      {
        success = true;
        if (TWGRas.isTraceRDM)
        {
          RdmDebug.entry("Client added to task tracking");
        }
      }
      else
      {
        if (TWGRas.isTraceRDM)
        {
          RdmDebug.entry("Client is already being tracked.");
        }
      }
    }
    else //need to remove from tracking
    {
      // The boot sequence is restored even when the client is not in htTaskClients.
      if (isBootSeq(clientId))
      {
        removeBootSeq(clientId);
      }

      if (htTaskClients.remove(value) != null)
      {
        success = true;
        if (TWGRas.isTraceRDM)
        {
          RdmDebug.entry("Client removed from task tracking");
        }
      }
      else
      {
        if (TWGRas.isTraceRDM)
        {
          RdmDebug.entry("Unable to remove client from task tracking");
        }
      }
    }
    RdmDebug.exit("RDMServer.clientsRunningTasks(" + success + ')');
    return success;
  }

  /**
   * Determine if the client is currently running a task
   * @param clientID - clients OID
   * @return - true if yes, false if no
   */
  protected static synchronized boolean isClientRunningTask(long clientID) {
    // True while clientsRunningTasks holds the client in htTaskClients.
    Long clientOID = new Long(clientID);
    return htTaskClients.containsKey(clientOID);
  }
  
  /**
   * Method isBootSeq
   * 
   * @param clientId
   * @return
   * 
   */
  public static synchronized boolean isBootSeq(long clientId)
  {
    // True while a boot sequence saved by putBootSeq has not yet been restored by removeBootSeq.
    Long value = new Long(clientId);
    if (htBootSeq.containsKey(value))
      return true;
    else
      return false;
  }

  /**
   * Method putBootSeq
   * 
   * @param clientId
   * @param list
   * 
   */
  public static synchronized void putBootSeq(long clientId, List list)
  {
    // Keeps the list to restore later; a second call for the same client replaces the first list.
    Long value = new Long(clientId);
    htBootSeq.put(value, list);

  }

  /**
   * Method removeBootSeq
   * 
   * @param clientId
   * 
   */
  public static synchronized void removeBootSeq(long clientId)
  {
    // Restores the saved sequence through BootConfigExtension and forgets it, so a sequence is
    // written back at most once; nothing happens when none was saved.
    Long value = new Long(clientId);
    Object obj = htBootSeq.remove(value);
    if (obj != null)
    {
      BootConfigExtension.setBootSequence(clientId, (List) obj);
      if (TWGRas.isTraceRDM)
      {
        RdmDebug.entry("Client boot sequence restored.");
      }
    }
  }

  /**
   * Method clientsWakingUp
   * 
   * @param clientId
   * @param blnAdd
   * @param blnCheck
   * @return
   * 
   */
  protected static synchronized boolean clientsWakingUp(long clientId,
      boolean blnAdd, boolean blnCheck)
  {
    // Works in three modes. With blnCheck it only tests membership and blnAdd is ignored;
    // otherwise blnAdd true adds the client and false removes it. The result is true for a found,
    // newly added or actually removed client, so adding a client twice returns false the second
    // time.
    if (TWGRas.isTraceRDM)
    {
        RdmDebug.entry("RDMServer.clientsWakingUp()");
    }
    boolean success = false;
    Long exists = new Long(clientId);

    if (blnCheck) //Need to see if we found it
    {
      if (htWolClients.containsKey(exists))
      {
        success = true;
        if (TWGRas.isTraceRDM)
        {
          RdmDebug.debug("WOL tracking existance=" + success);
        }
      }

    }
    else
    {
      if (blnAdd) //Need to add to tracking
      {
        if (htWolClients.put(exists, exists) == null)
        {
          success = true;
          if (TWGRas.isTraceRDM)
          {
            RdmDebug.debug("WOL tracking added=" + success);
          }
        }
      }
      else //need to remove from tracking
      {
        if (htWolClients.remove(exists) != null)
        {
          success = true;
          if (TWGRas.isTraceRDM)
          {
            RdmDebug.debug("WOL tracking removed=" + success);
          }
        }
      }
    }

    if (TWGRas.isTraceRDM)
    {
      RdmDebug.exit("RDMServer.clientsWakingUp(" + success + ')');
    }
    return success;
  }

  /**
   * Method taskClientsEmpty
   * 
   * @param activationID
   * @return
   * 
   */
  protected static synchronized boolean taskClientsEmpty(long activationID)
  {
    // Hashtable.contains searches values, not keys, so this first test asks whether any tracked
    // client is mapped to the activation id; when none is, the activation counts as empty.
    RdmDebug.entry("RDMServer.taskClientsEmpty()");
    boolean blnIsEmpty = false;
    Hashtable tmpTable = null;
    Object obj = null;
    Long activation = new Long(activationID);

    if (!htTaskClients.contains(activation))
    {
      blnIsEmpty = true;
    }

    if (!blnIsEmpty)
    {
      TWGTaskActivation act = (TWGTaskActivation) htTaskClients
          .get(activation);

      if (act != null)
      {
        obj = act.getClients().getAllClients();

        Object[] tmpArray = (Object[]) obj;

        TWGLocalManagedObject tMo = null;

        for (int x = 0; x < tmpArray.length; x++)
        {
          tMo = (TWGLocalManagedObject) tmpArray[x];
          if (tMo.getClientTaskStatus() < 2)
          {
            //If even one client isn't complete or failed, the task isn't done
            blnIsEmpty = false;
            break;
          }
          blnIsEmpty = true;
        }
      }
    }

    RdmDebug.exit("RDMServer.taskClientsEmpty(" + blnIsEmpty + ')');
    return blnIsEmpty;
  }

  /**
   * Method setStatusIcon
   * 
   * @param sStatus
   * @param clientMoids
   * @param blnCheckError
   * 
   */
  public static synchronized void setStatusIcon(String sStatus,
      LongValueSet clientMoids, boolean blnCheckError)
  {
    // Maps the moids to platform moids and sends one asynchronous SetClearMOStatusCmd for the
    // "rdm.status" category with sStatus and blnCheckError; nothing is sent when the input or the
    // mapped set is empty. It needs the service node created by run().
    RdmDebug.entry("RDMServer.setStatusIcon()");
    if ((clientMoids != null) && (clientMoids.Length() > 0)) //MOID vs PMO MOID look up
    {
      // Lookup PMO moid
      LongValueSet pmoMoid = getPmoMoid(clientMoids);
      if ((pmoMoid != null) && (pmoMoid.Length() > 0))
      {
        try
        {
          snRDMServiceNode.SendAsynchCommand(new SetClearMOStatusCmd(
              "rdm.status", sStatus, pmoMoid, blnCheckError, 2));
        }
        catch (ServiceNodeException e)
        {
          RdmDebug.error("ServiceNodeException " + e.getMessage());
        }
        catch (InterruptedException e)
        {
          RdmDebug.error("InterruptedException " + e.getMessage());
        }
      }
      else
      {
        RdmDebug.debug("LongValueSet=NULL - Could not update status icon.");
      }
    }
    else
    {
      RdmDebug.debug("LongValueSet=NULL - Could not update status icon.");
    }
    RdmDebug.exit("RDMServer.setStatusIcon()");
  } // method setStatusIcon

  private final void verifyWniOs(Command committment)
  {
      // The verification object travels both ways: it is deserialized from input 0, isOsValid runs
      // on it, and it is sent back as output 0, null included. No return code is set here.
      RdmDebug.entry("RDMServer.verifyWniOs()");
      long lPSReturnCtr = 8228L;
      WniOsImageVerification wniOsImageVer = (WniOsImageVerification) getCommandInputParameter(committment, 0);
      
      if( wniOsImageVer != null )
      {
        //Verify Wni and OS installations LNIs
        wniOsImageVer.isOsValid();
      }
      
      setCommandOutputParameter( committment, wniOsImageVer );
      
      RdmDebug.exit("RDMServer.verifyWniOs()");
  } // method verifyWniOs

    protected void startHivesftFileTransferFromConsole( Command committment )
    {
    // Starts a receiver whose absolute destination is the server's temp directory itself, and
    // replies 8210 with the receiver name and that directory.
    RdmDebug.entry("RDMServer.startHivesftFileTransferFromConsole()");
    String fileName = String.valueOf(System.currentTimeMillis());
    String filedir = RdmSystemValues.getTemp();
    String fileTransferName = "startHivesftFileTransferFromConsole";

    ReceiveFileViaServiceNode receiveFileViaServiceNode = new ReceiveFileViaServiceNode(
        fileTransferName, filedir, PATH_IS_ABSOLUTE );

    receiveFileViaServiceNode.prepareToRun();
    receiveFileViaServiceNode.start();

    setCommandOutputParameter( committment, fileTransferName );
    setCommandOutputParameter( committment, filedir );

    committment.SetReturnCode( 8210L );
    
    RdmDebug.exit("RDMServer.startHivesftFileTransferFromConsole()");    
  } // method startHivesftFileTransferFromConsole

    protected void finishingHivesftFileTransferFromConsole( Command committment )
    {
    // Inputs are the driver directory and an Integer driver count; modifyHivesft runs only when
    // the directory is given. No return code is set here.
    RdmDebug.entry("RDMServer.finishingHivesftFileTransferFromConsole()");
    String sDriverDir = (String) getCommandInputParameter(committment, 0);
    int iNumDrivers = ((Integer) getCommandInputParameter(committment, 1)).intValue();
    
    RdmDebug.debug("finishingHivesftFileTransferFromConsole " + sDriverDir );
    WNI_InputMod wni = new WNI_InputMod();
    if (sDriverDir != null){
       wni.modifyHivesft(sDriverDir,iNumDrivers);
    }
    
    RdmDebug.exit("RDMServer.finishingHivesftFileTransferFromConsole()");    
  } // method finishingHivesftFileTransferFromConsole

    protected void doHIVESsftFileTransferOnServer( Command committment )
    {
      // Copies the hive INF file from the directory in input 2 to the temp directory under the
      // base. The name is tried in lower case, then in upper case, and finally through
      // bldLinuxCaseSensivtivePath, which finds it in any case on a case-sensitive file system.
      // Only when all three miss is 8194 set; a successful copy sets no return code.
      RdmDebug.entry("RDMServer.doHIVESsftFileTransferOnServer()");
      String sDest = (String) getCommandInputParameter(committment, 0);
      int iNumDrivers = ((Integer) getCommandInputParameter(committment, 1)).intValue();
      String sTargetInf = (String) getCommandInputParameter(committment, 2);
     
      RdmDebug.debug("finishingHivesftFileTransferFromConsole " + sDest);
      DeviceDrvrUtilsInputMod drvUtilsMod = new DeviceDrvrUtilsInputMod();
      
      // sDest from input 0 is replaced here by input 2 with a trailing separator, so input 0 only
      // appears in the trace above.
      sDest = drvUtilsMod.appendBackSlash(sTargetInf);
      String sSourceInfFile = sDest + "hivesft.inf";
      String sBase = RdmSystemValues.getBase();
      sBase = sBase + File.separator + "temp";
      sBase = drvUtilsMod.appendBackSlash(sBase);
      String sCopyTo = sBase  + "hivesft.inf";
   
      if (IMFileSystem.isFile(sSourceInfFile) == true)
      {
         drvUtilsMod.copyFile(sSourceInfFile,sCopyTo);
      }
      else
      {
        // Hive filename in upper case
        String sInfTemp = drvUtilsMod.appendBackSlash(sTargetInf) + "hivesft.inf".toUpperCase();
        if (IMFileSystem.isFile(sInfTemp) == true){
          sSourceInfFile = sInfTemp;
          drvUtilsMod.copyFile(sSourceInfFile,sCopyTo);
          
        }
        // on a case sensitive file system, look up the name in any case
        else
        {
          String sHiveInfPath = drvUtilsMod.bldLinuxCaseSensivtivePath("hivesft.inf",sTargetInf);
          if (IMFileSystem.isFile(sHiveInfPath) == true){
           
            sSourceInfFile = sHiveInfPath;
            drvUtilsMod.copyFile(sSourceInfFile,sCopyTo);
          }
          else{
            committment.SetReturnCode( 8194L );
          }
        }
      }
      
      RdmDebug.exit("RDMServer.finishingEasternNLS_HIVESsftFileTransferOnServer()");    
  } // method doHIVESsftFileTransferOnServer
    
    
    protected void getWciFilesOnServer(Command committment)
    {
      // Round-trips the WciGetFiles object: setWciFiles runs on it and it is sent back as output,
      // or null is echoed when input 0 was missing. No return code is set here.
      RdmDebug.entry("RDMServer.getWciFilesOnServer()");
      WciGetFiles wciMod = (WciGetFiles) getCommandInputParameter(committment, 0);
      
      if (wciMod != null)
      {
        wciMod.setWciFiles();
      }
      else
      {
        RdmDebug.error("RDMServer.getWciFilesOnServer() didn't get a list of files.");
      }
      
      setCommandOutputParameter( committment, wciMod);
      RdmDebug.exit("RDMServer.getWciFilesOnServer()");
    }
    
    //Flash BIOS Images
    protected void getBiosFilesOnServer(Command committment)
    {
      // Same round trip as getWciFilesOnServer for BiosGetFiles, with setBiosFiles; no return code
      // is set here.
      RdmDebug.entry("RDMServer.getBiosFilesOnServer()");
      BiosGetFiles biosMod = (BiosGetFiles) getCommandInputParameter(committment, 0);
      
      if (biosMod != null)
      {
        biosMod.setBiosFiles();
      }
      else
      {
        RdmDebug.error("RDMServer.getbiosFilesOnServer() didn't get a list of files.");
      }
      
      setCommandOutputParameter( committment, biosMod);
      RdmDebug.exit("RDMServer.getBiosFilesOnServer()");
    }
    
    //Flash Bios Exec IDs
    protected void getbiosExeOnServer(Command committment)
    {
      // Allocates the next BiosImage key before looking up the executable name, so each call uses
      // up a key whether or not a name is found. The object is sent back as output and the reply
      // is always 8194.
      RdmDebug.entry("RDMServer.getbiosExeOnServer()");
      long lPSReturnCtr = 8194L;
      BiosGetFiles biosMod = (BiosGetFiles) getCommandInputParameter(committment, 0);
      
      if (biosMod != null)
      {
        long imageKey =  GetNextTableKey.getObject().getNextAvailableKey("BiosImage") ;
        biosMod.setLNextID(imageKey);
        boolean exec = biosMod.getExecutableName();
        if(!exec)
        {
          RdmDebug.error("RDMServer.getbiosExeOnServer() didn't get a list of files.");
        }
      }
      
      setCommandOutputParameter( committment, biosMod);
      committment.SetReturnCode(lPSReturnCtr);
      RdmDebug.exit("RDMServer.getbiosExeOnServer()");
    }
    
    //Flash BIOS SPType naming
    protected void getVolumeNameFromServer(Command committment)
    {
      // On a non-null type name the outputs are that name and then the module's error code as an
      // Integer, with 8270; otherwise there are no outputs and the reply is 8194.
      RdmDebug.entry("RDMServer.getVolumeNameFromServer()");
      long lPSReturnCtr = 8194L;
      String sRealPath = (String) getCommandInputParameter(committment, 0);
      
      if (sRealPath != null)
      {
        BiosInputMod biosMod = new BiosInputMod();
        Assert.assertNotNull(biosMod);
        String sSPType = biosMod.getVolumeName(sRealPath);
        if(sSPType != null)
        {
          setCommandOutputParameter( committment, sSPType);
          setCommandOutputParameter( committment, new Integer(biosMod.getErrorReturned()));
          lPSReturnCtr = 8270L;
        }
      }
      
      committment.SetReturnCode(lPSReturnCtr);
      RdmDebug.exit("RDMServer.getVolumeNameFromServer()");
    }
    
    //Get the BIOS image version from the server
    protected void getVersionNameOnServer(Command committment)
    {
      // evaluateDisketteType is called with true first, and getVersion then supplies the version;
      // outputs and codes follow getVolumeNameFromServer.
      RdmDebug.entry("RDMServer.getVersionNameOnServer()");
      long lPSReturnCtr = 8194L;
      String sRealPath = (String) getCommandInputParameter(committment, 0);
      
      if (sRealPath != null)
      {
        BiosInputMod biosMod = new BiosInputMod();
        Assert.assertNotNull(biosMod);

        biosMod.evaluateDisketteType(sRealPath, true);
        String sVersion = (String)biosMod.getVersion();
        if(sVersion != null)
        {
          setCommandOutputParameter( committment, sVersion);
          setCommandOutputParameter( committment, new Integer(biosMod.getErrorReturned()));
          lPSReturnCtr = 8270L;
        }
      }
      
      committment.SetReturnCode(lPSReturnCtr);
      RdmDebug.exit("RDMServer.getVersionNameOnServer()");
    }
    
    protected void getFilesForImage(Command committment)
    {
      // Sends the File array for all volumes that RdmUtil finds from the primary image name, with
      // 8278; null gives 8279 and no output.
      RdmDebug.entry("RDMServer.getFilesForImage()");
      long lPSReturnCtr = 8279L;
      File files[] = null;
      
      String imageName = (String) getCommandInputParameter(committment, 0);
      files = RdmUtil.multiVolImagesFromPrimary( imageName );
      
      if(files != null)
      {
        setCommandOutputParameter( committment, files);
        lPSReturnCtr = 8278L;
      }
      
      committment.SetReturnCode(lPSReturnCtr);
      RdmDebug.exit("RDMServer.getFilesForImage()");
    }//eof getFilesForImage
    
    //Get the diskette type.
    protected void getDisketteTypeFromServer(Command committment)
    {
      // Gives the module a database handle first, then evaluates the diskette type with false. The
      // outputs are type, version and machine type in that order, and the connection is closed
      // before the 8270 reply is set.
      RdmDebug.entry("RDMServer.getDisketteTypeFromServer()");
      long lPSReturnCtr = 8194L;
      String sRealPath = (String) getCommandInputParameter(committment, 0);
      
      if (sRealPath != null)
      {
        BiosInputMod biosMod = new BiosInputMod();
        Assert.assertNotNull(biosMod);
        RunDbAction running = new RunDbAction();
        biosMod.setInit(running);
        Integer TYPE = new Integer(biosMod.evaluateDisketteType(sRealPath,false));
        if(TYPE  != null)
        {
          setCommandOutputParameter( committment, TYPE);
          setCommandOutputParameter( committment, biosMod.getVersion());
          setCommandOutputParameter( committment, biosMod.getMachineType());
          lPSReturnCtr = 8270L;
        }
        running.closeConnection();
      }
      
      committment.SetReturnCode(lPSReturnCtr);
      RdmDebug.exit("RDMServer.getDisketteTypeFromServer()");
    }
    
    protected void getDiskSpaceAvailable(Command committment)
    {      
      // Sends the free space that ImportExportUtil reports for the path in input 0; no return code
      // is set here.
      RdmDebug.entry("RDMServer.getDiskSpaceAvailable()");      
      long lAvailable = ImportExportUtil.getDiskSpaceAvailable((String) getCommandInputParameter(committment, 0));            
      setCommandOutputParameter(committment, new Long(lAvailable));            
      RdmDebug.exit("RDMServer.getDiskSpaceAvailable()");
    }
    
    protected void cleanupImportedFiles(Command committment)
    {      
      // Passes the data holder from input 0, with true and null, to cleanupImportedFiles; there is
      // no output or return code.
      RdmDebug.entry("RDMServer.cleanupImportedFiles()");      
      ImportExportUtil.cleanupImportedFiles((ImportExportDataHolder) getCommandInputParameter(committment, 0), true, null);            
      RdmDebug.exit("RDMServer.cleanupImportedFiles()");
    }
   
    protected void publishEvents()
    {
    	// Registers the RDM event types component and task event with their NLS bundle, and then
    	// the task-name detail that sendEvent attaches to each event. Both go out as asynchronous
    	// commands on the service node, which is why run() calls this after creating it; any
    	// exception is only logged.
    	RdmDebug.entry("RDMServer.publishEvents");
    	try {
	    	// event types to publish
	    	String[] rdmEventType = {"rdmEvent.component", "rdmEvent.taskEvent"};
	 		TWGPublishEventType type = new TWGPublishEventType("RDM",rdmEventType,
	 				2,rdmEventType,"com.ibm.rdm.template.base.nls.BaseNLS",0);
 			TWGPublishCommand pubCmd = new TWGPublishCommand(type);
 			snRDMServiceNode.SendAsynchCommand(pubCmd);
 			// add details for each event type
 			TWGPublishDetail detail = new TWGPublishDetail("RDM",rdmEventType,Locale.getDefault());
 			detail.addDetail(new TWGDetail("rdmEvent.RdmTaskNameDetail", "rdmEvent.RdmTaskNameDetail", null, 9));
 			pubCmd = new TWGPublishCommand(detail);
 			snRDMServiceNode.SendAsynchCommand(pubCmd);
    	} catch (Exception e){
    		RdmDebug.error("Exception " + e.getMessage());
    	}
    	RdmDebug.exit("RDMServer.publishEvents");
    }
    
    public static void sendEvent(String eventKey, 
    					   long lMoid,
                           short sEventType,
                           String[] astrParms, 
                           String taskName,
                           TWGManagedObject twg)
    {
        // Raises an RDM task event for a managed object. eventKey is resolved through the resource
        // bundle to the event text, and a null parameter array is replaced by a fixed two-element
        // array. Severity 4 sends the event suppressed, and taskName goes into the task-name
        // detail registered by publishEvents. The event is queued with TWGEventRouter against twg.
        RdmDebug.entry("RDMServer.sendEvent()");
        RdmDebug.debug("sending event " + eventKey + " for moid="+lMoid+" severity="+sEventType+" taskName="+taskName);
        String[] strParms = astrParms;
        if (strParms == null)
        {
            strParms = new String[2];
            strParms[0] = "Hi";
            strParms[1] = "Mom";
        }
        // events of type 4 are sent suppressed
        boolean supress=false;
        if (sEventType == 4)
            supress=true;
        try {
	        String[] rdmEventType = {"rdmEvent.component", "rdmEvent.taskEvent"};
	        String eventComponent = rdmResourceBundle.getMessage(eventKey);
	        
	        String detailKey = "rdmEvent.RdmTaskNameDetail";
		
			TWGEventCorrelator correlatedBy = new TWGEventCorrelator(17);
			String uniqueEvent = null;
		
			TWGBaseEvent event = new TWGBaseEvent(
			        "RDM", 
			        rdmEventType,
			        sEventType,
			        lMoid,
			        ServiceNode.LocalUniqueID(),
			        eventComponent, 
			        Locale.getDefault(), 
			        strParms, 
			        correlatedBy,supress);
			event.addEventDetail(new TWGEventDetail(detailKey, taskName));
			TWGEventRouter.enqueueEvent(twg, event);
		} catch (ServiceNodeException e) {
			RdmDebug.error("ServiceNodeException " + e.getMessage());
		}
		RdmDebug.exit("RDMServer.sendEvent()");
    }
    
    protected void publishFibreEvents()
    {
    	// Same registration as publishEvents for the fibre adapter and HBA configuration types and
    	// their change detail.
    	RdmDebug.entry("RDMServer.publishFibreEvents");
    	try {
	    	// event types to publish
	    	String[] rdmEventType = {"rdmEvent.fibreAdapter","rdmEvent.configureHba"};
	 		TWGPublishEventType type = new TWGPublishEventType("RDM",rdmEventType,
	 				2,rdmEventType,"com.ibm.rdm.template.base.nls.BaseNLS",0);
 			TWGPublishCommand pubCmd = new TWGPublishCommand(type);
 			snRDMServiceNode.SendAsynchCommand(pubCmd);
 			// add details for each event type
 			TWGPublishDetail detail = new TWGPublishDetail("RDM",rdmEventType,Locale.getDefault());
 			detail.addDetail(new TWGDetail("rdmEvent.RdmFibreChangeDetail", "rdmEvent.RdmFibreChangeDetail", null, 9));
 			pubCmd = new TWGPublishCommand(detail);
 			snRDMServiceNode.SendAsynchCommand(pubCmd);
    	} catch (Exception e){
    		RdmDebug.error("Exception " + e.getMessage());
    	}
    	RdmDebug.exit("RDMServer.publishEvents");
    }
    
    public static void sendFibreAdapterEvent(long lMoid, String detailParms, TWGManagedObject twg)
    {
    	// Raises a severity 0 fibre adapter event for lMoid with no parameters and no correlator;
    	// the detail key is looked up in the resource bundle and detailParms is its value.
    	try {
	        String[] rdmEventType = {"rdmEvent.fibreAdapter","rdmEvent.configureHba"};
	        String eventKey = "rdmEvent.configure";
	        String eventComponent = rdmResourceBundle.getMessage(eventKey);
	        String detailKey = rdmResourceBundle.getMessage("rdmEvent.RdmFibreChangeDetail");	        
			String uniqueEvent = null;
		
			TWGBaseEvent event = new TWGBaseEvent(
			        "RDM", 
			        rdmEventType,
			        (short) 0,
			        lMoid,
			        ServiceNode.LocalUniqueID(),
			        eventComponent, 
			        Locale.getDefault(), 
			        new String[0], 
			        null, false);
			event.addEventDetail(new TWGEventDetail(detailKey, detailParms));
			TWGEventRouter.enqueueEvent(twg, event);
		} catch (ServiceNodeException e) {
			RdmDebug.error("ServiceNodeException " + e.getMessage());
		}
    }
   
   	/**
   	 * Created managed objects need no RDM action.
   	 */
   	public void managedObjectCreated(TWGManagedObject managedObject) {}
 
    
    /**
     * Removes all entries associated with a managed object being removed.
     */
    public void managedObjectDestroyed(TWGManagedObject managedObject) {
        // Deletes the StcClientTaskData, RunningTask and TaskGosub rows of the destroyed object in
        // one batch. If its id cannot be read, clientID stays 0 and the batch runs for moid 0; a
        // failed batch is only traced.
        RdmDebug.entry("RDMServer.managedObjectDestroyed()");

        long clientID = 0;
        try {
            clientID = managedObject.ObjectID();
        } catch (InvalidObjectIDException e) {
            RdmDebug.error("InvalidObjectIDException", e);
        }
        
        String[] batch = new String[3];
        // Remove the local system references to the deleted MO
        batch[0] = "DELETE FROM StcClientTaskData WHERE Moid=" + clientID;
        batch[1] = "DELETE FROM RunningTask WHERE moid=" + clientID;
        batch[2] = "DELETE FROM TaskGosub WHERE moid=" + clientID;

        RunDbAction runDbAction = new RunDbAction();
        if(runDbAction.runDbBatchUpdate(batch))
            RdmDebug.debug("RDM moid references deleted for: " + clientID);
        else
            RdmDebug.debug("Failed to delete moid references for: " + clientID);
            

        runDbAction.closeConnection();
        batch = null;
        runDbAction = null;
        RdmDebug.exit("RDMServer.managedObjectDestroyed()");	
    }

  	/**
  	 * Changed managed objects need no RDM action.
  	 */
  	public void managedObjectChanged(TWGManagedObject managedObject, int arg1) {}

    /******************************************************************** 
    * 
    * End: managedObjectLifeCycleListener implementation
    * 
    ********************************************************************/

    private final void startExportProcess( Command committment )
    {
      // CommandReceived has already postponed the reply. The code is chosen from the data holder:
      // image export 8234, task export 8238, otherwise 8242. The export then runs on its own
      // thread, and the postponed reply is sent at once with that code, without waiting for the
      // export.
      RdmDebug.entry("RDMServer.startExportProcess()");
      ImportExportDataHolder dataHolder = (ImportExportDataHolder) getCommandInputParameter(committment, 0);
      long lReturnCode;
      if (dataHolder.isImageExport())
        lReturnCode = 8234L;
      else if (dataHolder.isTaskExport())
        lReturnCode = 8238L;
      else
        lReturnCode = 8242L;

      if (dataHolder != null)
      {
        TaskExportHandler exportHandler = new TaskExportHandler();
        exportHandler.setImportExportDataHolder(dataHolder);
        Thread exportThread = new Thread(exportHandler, "TaskExportHandler");
        exportThread.start();
        try
        {
          committment.SetReturnCode(lReturnCode);
          getServiceNode().SendPostponedReply(committment);
        }
        catch (ServiceNodeClosedException e)
        {
          RdmDebug.error("RDMServer ServiceNodeClosedException: " + e.getMessage());
        }
        catch (ServiceNodeException e)
        {
          RdmDebug.error("RDMServer ServiceNodeException: " + e.getMessage());
        }
        catch (Exception e)
        {
          RdmDebug.error("RDMServer, there was an Exception, ServiceNodeException: " + e.getMessage());
          RdmDebug.error(e);
        }
        RdmDebug.exit("RDMServer.startExportProcess()");
      }
    } // method startExportProcess

    private final void startImportProcess( Command committment )
    {
      // Like startExportProcess, with the command type from input 1 passed to the handler. The
      // reply code is read from the handler right after its thread starts, and the postponed reply
      // is then sent.
      RdmDebug.entry("RDMServer.startImportProcess()");
      ImportExportDataHolder dataHolder = (ImportExportDataHolder) getCommandInputParameter(committment, 0);
      Integer commandType = (Integer) getCommandInputParameter(committment, 1);

      if (dataHolder != null)
      {
        TaskImportHandler importHandler = new TaskImportHandler();
        importHandler.setImportExportDataHolder(dataHolder);
        importHandler.setCommandType(commandType);
        Thread importThread = new Thread(importHandler, "TaskImportHandler");
        importThread.start();
        try
        {
          committment.SetReturnCode(importHandler.getReturnCodeFromThread());
          getServiceNode().SendPostponedReply(committment);
        }
        catch (ServiceNodeClosedException e)
        {
          RdmDebug.error("RDMServer ServiceNodeClosedException: " + e.getMessage());
        }
        catch (ServiceNodeException e)
        {
          RdmDebug.error("RDMServer ServiceNodeException: " + e.getMessage());
        }
        catch (Exception e)
        {
          RdmDebug.error("RDMServer, there was an Exception, ServiceNodeException: " + e.getMessage());
          RdmDebug.error(e);
        }
        RdmDebug.exit("RDMServer.startImportProcess()");
      }
    } // method startImportProcess

    private final void retrieveSsptSupportedStorageServers( Command committment )
    {
      // The SSPT server writes the list into a byte stream whose bytes are sent as one output with
      // 8268; a usage or native error replies 8269 with no output.
      RdmDebug.entry("RDMServer.retrieveSsptSupportedStorageServers()");
      SSPTServer ssptServer = SSPTServer.getInstance();
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      try
      {
        ssptServer.getSupportedStorageServers(outStream);
        setCommandOutputParameter(committment, outStream.toByteArray());
        committment.SetReturnCode(8268L);
      }
      catch (SSPTUsageException e)
      {
        RdmDebug.error("SSPTUsageException " + e.getMessage());
        committment.SetReturnCode(8269L);
      }
      catch (SSPTNativeException e)
      {
        RdmDebug.error("SSPTNativeException " + e.getMessage());
        committment.SetReturnCode(8269L);
      }
      RdmDebug.exit("RDMServer.retrieveSsptSupportedStorageServers()");
    } // method retrieveSsptSupportedStorageServers

    private final void retrieveSsptSetting( Command committment )
    {
      // Sends the current SSPT setting with 8268; any exception gives 8269.
      RdmDebug.entry("RDMServer.retrieveSsptSetting()");
      SSPTServer ssptServer = SSPTServer.getInstance();
      try
      {
        setCommandOutputParameter(committment, ssptServer.getSettingManager().getSSPTSetting());
        committment.SetReturnCode(8268L);
      }
      catch (Exception e)
      {
        RdmDebug.error("Exception " + e.getMessage());
        committment.SetReturnCode(8269L);
      }
      RdmDebug.exit("RDMServer.retrieveSsptSetting()");
    } // method retrieveSsptSetting

    private final void getSupportedStorageSystemsModelAndType( Command committment )
    {
      // Sends two lists of equal length, models and their screen names at matching indexes, with
      // 8268; a usage error gives 8269 without outputs.
      RdmDebug.entry("RDMServer.getSupportedStorageSystemsModelAndType()");
      SSPTServer ssptServer = SSPTServer.getInstance();
      ArrayList alModels = new ArrayList();
      ArrayList alScreenNames = new ArrayList();
      try
      {
        String[] sSupported = ssptServer.getSupportedStorageSystems();
        for (int i = 0; i < sSupported.length; i++)
        {
          alModels.add(sSupported[i]);
          alScreenNames.add(ssptServer.getStorageScreenName(sSupported[i]));
        }
        setCommandOutputParameter(committment, alModels);
        setCommandOutputParameter(committment, alScreenNames);
        committment.SetReturnCode(8268L);
      }
      catch (SSPTUsageException e)
      {
        RdmDebug.error("SSPT UsageException " + e.getMessage());
        committment.SetReturnCode(8269L);
      }
      RdmDebug.exit("RDMServer.getSupportedStorageSystemsModelAndType()");
    } // method getSupportedStorageSystemsModelAndType

    private final void getSupportedFabricSwitchesModelAndType( Command committment )
    {
      // Fabric switch counterpart of the storage model lists, with the same index pairing and
      // codes.
      RdmDebug.entry("RDMServer.getSupportedFabricSwitchesModelAndType()");
      SSPTServer ssptServer = SSPTServer.getInstance();
      ArrayList alModels = new ArrayList();
      ArrayList alScreenNames = new ArrayList();
      try
      {
        String[] sSupported = ssptServer.getSupportedFabricSwitches();
        for (int i = 0; i < sSupported.length; i++)
        {
          alModels.add(sSupported[i]);
          alScreenNames.add(ssptServer.getFabricScreenName(sSupported[i]));
        }
        setCommandOutputParameter(committment, alModels);
        setCommandOutputParameter(committment, alScreenNames);
        committment.SetReturnCode(8268L);
      }
      catch (SSPTUsageException e)
      {
        RdmDebug.error("SSPT UsageException " + e.getMessage());
        committment.SetReturnCode(8269L);
      }
      RdmDebug.exit("RDMServer.getSupportedFabricSwitchesModelAndType()");
    } // method getSupportedFabricSwitchesModelAndType

    private final void getStorageRowsForTableModel( Command committment )
    {
      // Turns each storage configuration row from input 0 into a four-string array: name, first
      // IP, second IP and the screen name for its model. When SSPT is not initialized, the output
      // is the init exception's message and reason on two lines, or the reason alone when there is
      // no message, with 8269.
      RdmDebug.entry("RDMServer.getStorageRowsForTableModel()");
      SSPTServer ssptServer = SSPTServer.getInstance();
      if (SSPTServer.isInitialized())
      {
        ArrayList alRows = (ArrayList) getCommandInputParameter(committment, 0);
        ArrayList alTableRows = new ArrayList();
        try
        {
          for (int i = 0; i < alRows.size(); i++)
          {
            SSPTConfigurationStorageTableRow row = (SSPTConfigurationStorageTableRow) alRows.get(i);
            String[] sRow = new String[4];
            sRow[0] = row.getName();
            sRow[1] = row.getIp1();
            sRow[2] = row.getIp2();
            sRow[3] = ssptServer.getStorageScreenName(row.getModel());
            alTableRows.add(sRow);
          }
          setCommandOutputParameter(committment, alTableRows);
          committment.SetReturnCode(8268L);
        }
        catch (SSPTUsageException e)
        {
          RdmDebug.debug("Storage device screen name error.");
          RdmDebug.error("SSPT UsageException " + e.getMessage());
          // On a screen-name error the message replaces the table as the only output.
          setCommandOutputParameter(committment, e.getMessage());
          committment.SetReturnCode(8269L);
        }
      }
      else
      {
        String sMessage = SSPTServer.getInitializationException().getMessage();
        if (sMessage == null)
        {
          setCommandOutputParameter(committment,
              "" + SSPTServer.getInitializationException().getReason());
        }
        else
        {
          setCommandOutputParameter(committment,
              sMessage + '\n' + SSPTServer.getInitializationException().getReason());
        }
        committment.SetReturnCode(8269L);
      }
      RdmDebug.exit("RDMServer.getStorageRowsForTableModel()");
    } // method getStorageRowsForTableModel

    private final void getFabricRowsForTableModel( Command committment )
    {
      // Same as the storage rows, with five-element arrays holding name, first IP, user and screen
      // name; the fifth entry stays null.
      RdmDebug.entry("RDMServer.getFabricRowsForTableModel()");
      SSPTServer ssptServer = SSPTServer.getInstance();
      if (SSPTServer.isInitialized())
      {
        ArrayList alRows = (ArrayList) getCommandInputParameter(committment, 0);
        ArrayList alTableRows = new ArrayList();
        try
        {
          for (int i = 0; i < alRows.size(); i++)
          {
            SSPTConfigurationSwitchesTableRow row = (SSPTConfigurationSwitchesTableRow) alRows.get(i);
            String[] sRow = new String[5];
            sRow[0] = row.getName();
            sRow[1] = row.getIp1();
            sRow[2] = row.getUser();
            sRow[3] = ssptServer.getFabricScreenName(row.getModel());
            alTableRows.add(sRow);
          }
          setCommandOutputParameter(committment, alTableRows);
          committment.SetReturnCode(8268L);
        }
        catch (SSPTUsageException e)
        {
          RdmDebug.debug("Fabric device screen name error.");
          RdmDebug.error("SSPT UsageException " + e.getMessage());
          setCommandOutputParameter(committment, e.getMessage());
          committment.SetReturnCode(8269L);
        }
      }
      else
      {
        String sMessage = SSPTServer.getInitializationException().getMessage();
        if (sMessage == null)
        {
          setCommandOutputParameter(committment,
              "" + SSPTServer.getInitializationException().getReason());
        }
        else
        {
          setCommandOutputParameter(committment,
              sMessage + '\n' + SSPTServer.getInitializationException().getReason());
        }
        committment.SetReturnCode(8269L);
      }
      RdmDebug.exit("RDMServer.getFabricRowsForTableModel()");
    } // method getFabricRowsForTableModel

    private final void getDirectorInventoryList( Command committment )
    {
      // Reads InventoryList.properties under the base's local directory and sends, with 8280, the
      // sorted names that also appear in the first column of PMOMgrConst.TableConvert. A file that
      // cannot be read has its stack trace printed and leaves the property set empty, which, like
      // having no matching name, gives 8194 and no output.
      String[] sInventoryList = null;
      RdmDebug.entry("RDMServer.getDirectorInventoryList()");
      String sLocalDir = RdmSystemValues.getBase() + File.separator + "local";
      String sPropFile = sLocalDir + File.separator + "InventoryList.properties";
      Properties props = new Properties();
      try
      {
        props.load(new FileInputStream(sPropFile));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      if (props != null)
      {
        //Keep only the names that have a table conversion
        Properties convertedProps = new Properties();
        Enumeration eNames = props.propertyNames();
        while (eNames.hasMoreElements())
        {
          String sName = (String) eNames.nextElement();
          for (int i = 0; i < PMOMgrConst.TableConvert.length; i++)
          {
            if (PMOMgrConst.TableConvert[i][0].equals(sName))
            {
              // Only the key set is used afterwards, so the second column stored as the value does
              // not reach the reply.
              convertedProps.put(PMOMgrConst.TableConvert[i][0], PMOMgrConst.TableConvert[i][1]);
            }
          }
        }
        Enumeration eConverted = convertedProps.propertyNames();
        sInventoryList = new String[convertedProps.size()];
        int index = 0;
        while (eConverted.hasMoreElements())
        {
          String sName = (String) eConverted.nextElement();
          sInventoryList[index++] = sName;
        }
        // Sorting makes the order independent of the Properties hash order.
        Arrays.sort(sInventoryList);
      }
      long lPSReturnCtr;
      if (sInventoryList != null && sInventoryList.length != 0)
      {
        lPSReturnCtr = 8280L;
        setCommandOutputParameter(committment, sInventoryList);
      }
      else
      {
        lPSReturnCtr = 8194L;
      }
      committment.SetReturnCode(lPSReturnCtr);
      RdmDebug.exit("RDMServer.getDirectorInventoryList()");
    } // method getDirectorInventoryList

    public RDMServer()
    {
      // Holds no state of its own at construction; the server starts through serverActivate and
      // run.
      RdmDebug.entryExit("RDMServer.RDMServer()");
    } // constructor
    
    
    /******************************************************************** 
     * 
     * inner classes
     * 
     ********************************************************************/
    static class RDMServiceNode extends ServiceNode {
        /**
         * The server instance whose handler methods this node calls; set once in the constructor.
         */
        final RDMServer rdmServer;
        
        /***************************************
        * Dispatches a command received by the
        * RDM service node to the RDMServer and
        * logs commands that take more than one
        * second to process.
        ***************************************/
       public boolean CommandReceived( Command allegedCommand )
       {
           // Most cases finish the command on this thread. The cases that call PostponeReply first
           // hand the command to another thread or handler, which sends the reply itself.
           RdmDebug.entry( "RDMServiceNode.CommandReceived(" + 
                   (int) allegedCommand.CommandCode() + ')' );
           
           try
           {
               long lStartTime = System.currentTimeMillis();
               switch ( (int) allegedCommand.CommandCode() )
               {
                   case 16657:
                   {
                       RdmDebug.debug("TIMESTAMP COMMAND RECIEVED FROM DSERVER:" + System.currentTimeMillis());
                       
                       // The reply is postponed before the TaskHandler thread starts, so that
                       // thread can answer when it has finished.
                       allegedCommand.PostponeReply();
                       //Set the client Envelope mac address for processing
                       DsMsgEnvelope msgEnv = 
                           (DsMsgEnvelope) rdmServer.getCommandInputParameter(allegedCommand, 0);
                       
                       String sFindMAC = msgEnv.getSysHeader().getClientMacAddress();
                       
                       // The thread is named after the client's MAC address, or "NO_MAC" when the
                       // envelope has none, which makes each handler thread identifiable.
                       if(sFindMAC != null) sFindMAC = sFindMAC.trim();
                       
                       if(sFindMAC == null || sFindMAC.equals(""))
                       {
                           sFindMAC = "NO_MAC";
                       }
                       
                       // Need to create a Thread for processing this request
                       Runnable thRun = new TaskHandler(
                               allegedCommand);
                       Thread threadRun = new Thread( 
                               thRun, sFindMAC );
                       threadRun.start();
                       break;
                   }

                   case 16658:
                       rdmServer.createRdmTask( allegedCommand );
                       break;
                   case 16659:
                       rdmServer.renameRdmTask( allegedCommand );
                       break;
                   case 16660:
                       rdmServer.deleteRdmTask( allegedCommand );
                       break;
                   case 16662:
                       rdmServer.addRdmSubtask( allegedCommand );
                       break;
                   case 16663:
                       rdmServer.removeRdmSubtask( allegedCommand );
                       break;
                   
                   case 16666:
                       rdmServer.createTimImage( allegedCommand );
                       break;
                       
                   case 16667:
                       rdmServer.deleteTimImage( allegedCommand );
                       break;
                       
                   case 16668:
                       rdmServer.replicateTimImages( allegedCommand );
                       break;
                       
                   case 16669:
                       rdmServer.okToDeleteTimImages( allegedCommand );
                       break;
                       
                   case 16670:
                       rdmServer.validateImagePath( allegedCommand );
                       break;

                   case 16671:
                       rdmServer.nextVolumeTimImage( allegedCommand );
                       break;
                   case 16672:
                       rdmServer.multiVolumeImageDone( allegedCommand );
                       break;
                   
                   case 16673:
                       rdmServer.multiVolumeImageCancel( allegedCommand );
                       break;

                   case 16674:
                       rdmServer.updateCmdList( allegedCommand );
                       break;
                       
                   case 16675:
                       rdmServer.getCmdList( allegedCommand );
                       break;
                       
                   case 16676:
                       rdmServer.createCmdList( allegedCommand );
                       break;
                   
                   case 16680:
                   {
                       allegedCommand.PostponeReply();
                       
                       // Same postponed pattern as the dServer timestamp command:
                       // QualificationRunner answers from its own thread.
                       QualificationRunner qualObj = new QualificationRunner(  allegedCommand );
                       Thread timeQualTask= new Thread( qualObj, "QualificationRunner"); 
                       timeQualTask.start();
                       break;
                   }
                   
                   case 16681:
                       rdmServer.replicateImage( allegedCommand );
                       break;

                   case 16682:
                       rdmServer.replicatePathFile( allegedCommand );
                       break;
                   
                   case 16683:
                       rdmServer.retrievePendingReplTrans( allegedCommand );
                       break;
                       
                   case 16684:
                   {
                       allegedCommand.PostponeReply();
                       
                       // TaskUpdateRunner also sends the postponed reply from its own thread.
                       TaskUpdateRunner taskUpdateRunner = new TaskUpdateRunner(allegedCommand);
                       Thread taskUpdateRunnerThread = new Thread( taskUpdateRunner, "TaskUpdateRunner" );
                       taskUpdateRunnerThread.start();
                       break;                
                   }
                   
                   case 16685:
                       rdmServer.startFileTransferFromConsole( allegedCommand );
                   break;

                   // File data for a transfer belongs to the ReceiveFileViaServiceNode started for
                   // it; data arriving here gets the same 8195 as an unknown code.
                   case 16686:
                       RdmDebug.error("RDMServiceNode.CommandReceived() command should go to ReceiveFileViaServiceNode"
                            + (int) allegedCommand.CommandCode());
                       allegedCommand.SetReturnCode(8195L);
                   break;
                   
                   case 16687:
                       rdmServer.EndFileTransferFromConsole( allegedCommand );
                       break;
                   
                   case 16688:
                       rdmServer.getNextTableKey( allegedCommand );
                       break;
                       
                   case 16689:
                        rdmServer.deleteReplTrans( allegedCommand );
                        break;

                   case 16690:
                   {
                       // Input 0 is the LongValueSet of client moids; the icon clearing, pauses
                       // included, finishes before 8212 is set.
                       LongValueSet lvs = (LongValueSet) rdmServer.getCommandInputParameter(
                                                           allegedCommand, 0);
                       //Clear all the icons(waiting/rebooting..), set error and set error summary
                       clearStatusIcons(lvs);
                       allegedCommand.SetReturnCode(8212L);
                       break;
                   }
                   
                   case 16691:
                       rdmServer.acceptDServerChanges( allegedCommand );
                       break;
                       
                   case 16693:
                       rdmServer.getDServerFromIp( allegedCommand );
                       break;
                       
                   case 16695:
                       rdmServer.processUpdateInfoTable( allegedCommand );
                       break;
                       
                   case 16697:
                   {
                       // cancelRunningTask runs here, pause included, before 8215 is set.
                       LongValueSet lvsClientMoids = (LongValueSet) rdmServer.getCommandInputParameter(
                                                           allegedCommand, 0);
                       cancelRunningTask(lvsClientMoids);
                       allegedCommand.SetReturnCode(8215L);
                       break;
                   }

                   case 16698:
                       rdmServer.processImageExport(allegedCommand);
                       break;
                       
                   case 16700:
                       rdmServer.createFolderAndCopyFilesForLNI(allegedCommand);
                       break;
                       
                   case 16701:
                       rdmServer.createFileOnServer(allegedCommand);
                       break;
                       
                   case 16702:
                       rdmServer.createImageFromRemoteServer( allegedCommand );
                       break;
                       
                   case 16705:
                       rdmServer.getNextAvailableDirOnServer( allegedCommand );
                       break;

                   case 16706:
                       rdmServer.delPNPDriverOnServer( allegedCommand );
                       break;
                       
                   case 16707:
                       rdmServer.buildPNPDriverJarOnServer( allegedCommand );
                       break;
                       
                   case 16708:
                       rdmServer.startDriverFileTransferFromConsole(allegedCommand);
                       break;

                   case 16709:
                       rdmServer.getNextAvailableTxtModeDirOnServer( allegedCommand );
                       break;
                       
                   case 16710:
                       rdmServer.startTextModeFileTransferFromConsole(allegedCommand);
                       break;

                   case 16711:
                       rdmServer.finishTextModeDriverImport( allegedCommand );
                       break;

                   case 16712:
                       rdmServer.removeTextModeDriver( allegedCommand );
                       break;
           
                   case 16713:
                       rdmServer.deleLCAFileAndRebuildJar( allegedCommand );
                       break;
           
                   case 16714:
                	   rdmServer.retrieveInProcessReplTrans( allegedCommand );
                	   break;
                       
                   case 16718:
                        rdmServer.startRemoteDirImage( allegedCommand );
                        break;
                    
                   case 16719:
                        rdmServer.remoteDirImageComplete( allegedCommand );
                        break;

                   case 16720:
                       rdmServer.verifyWniOs(allegedCommand );
                       break;
                       
                   case 16721:
                       rdmServer.startHivesftFileTransferFromConsole(allegedCommand );
                       break;

                  case 16722:
                       rdmServer.finishingHivesftFileTransferFromConsole(allegedCommand );
                       break;    
                   
                   case 16723:
                       rdmServer.doHIVESsftFileTransferOnServer(allegedCommand );
                       break;

                   case 16725:
                       rdmServer.getWciFilesOnServer(allegedCommand );
                       break;
                       
                   case 16726:
                       RdmDebug.debug("Console authentication received from remote console");
                       rdmServer.checkConsoleAuthentication(allegedCommand );
                       break;

                   	case 16727:
                   	{
                   		boolean exists;
                   		// Answers inline with a Boolean output and no return code.
                   		exists = IMFileSystem.isFile((String) rdmServer.getCommandInputParameter(allegedCommand, 0));        
                   		allegedCommand.AddObjectAsOutputParm( new Boolean( exists ));
                   		break;
                   	}
                   		
                   case 16728:
                       rdmServer.checkTaskDisabled(allegedCommand );
                       break;
                       
                   case 16729:
                       // Both export codes postpone the reply here; startExportProcess sends it.
                       allegedCommand.PostponeReply();
                       rdmServer.startExportProcess(allegedCommand );
                       break;
                       
                   case 16731:
                       allegedCommand.PostponeReply();
                       rdmServer.startExportProcess(allegedCommand );
                       break;                       
                        
                   case 16735:
                       rdmServer.removeRemoteCopiesOfJars( allegedCommand );
                       break;
                   case 16736:
                       rdmServer.startProcessingPNPDriverInfFile( allegedCommand );
                       break;
                       
                   case 16737:
                       rdmServer.startProcessingTxtsetupOEMDriverFile(allegedCommand );
                       break;  

                   case 16738:
                       rdmServer.moveFilesOnServerToRepository(allegedCommand );
                       break; 

                    case 16739:
                        // startImportProcess sends the postponed reply.
                        allegedCommand.PostponeReply();
                        rdmServer.startImportProcess(allegedCommand );
                        break; 
                        
                    case 16741:
                        rdmServer.retrieveSsptSupportedStorageServers(allegedCommand );
                        break;
                        
                    case 16742:
                        rdmServer.getSupportedStorageSystemsModelAndType(allegedCommand );
                        break;
                                                
                    case 16743:
                        rdmServer.getSupportedFabricSwitchesModelAndType(allegedCommand );
                        break;
                        
                    case 16744:
                        rdmServer.getStorageRowsForTableModel(allegedCommand );
                        break;
                        
                    case 16745:
                        rdmServer.getFabricRowsForTableModel(allegedCommand );
                        break;

                   case 16746:
                       rdmServer.getBiosFilesOnServer(allegedCommand );
                       break;
                       
                   case 16747:
                       rdmServer.getVolumeNameFromServer(allegedCommand );
                       break;
                       
                   case 16748:
                       rdmServer.getDisketteTypeFromServer(allegedCommand );
                       break;
                       
                   case 16749:
                      rdmServer.getbiosExeOnServer(allegedCommand );
                      break;
                   
                   case 16751:
                       rdmServer.deleteDuplicateTxtmodeDriverOnServer(allegedCommand);
                       break;
                       
      			 case 16752:
      				 rdmServer.getDiskSpaceAvailable(allegedCommand);
      				break;
      				
      			case 16753:
      				rdmServer.cleanupImportedFiles(allegedCommand);
      				break;
      				
      			case 16754:
      			    rdmServer.multiVolumeImageCancelAtEndOfVolume( allegedCommand );
      			    break;
      			    
      			case 16755:
      			    rdmServer.retrieveSsptSetting(allegedCommand );
                    break;
                    
                case 16756:
                    rdmServer.getDServerHeartbeats(allegedCommand );
                    break;
                
                case 16757:
                    rdmServer.getVersionNameOnServer(allegedCommand);
                    break;
                
                case 16758:
                        rdmServer.seeIfFileExistsOnServer( allegedCommand );
                        break;
                    case 16759:
                        rdmServer.registerAsyncConsole(allegedCommand);
                        break;
                    case 16760:
                        rdmServer.deRegisterAsyncConsole(allegedCommand);
                        break;	
                    case 16761:
                        rdmServer.getFilesForImage(allegedCommand);
                        break;
                    case 16762:
                        rdmServer.getDirectorInventoryList(allegedCommand);
                        break;
                        
                    case 16764:
                        rdmServer.getBaseDirFromRdmSystemParmsServer(allegedCommand);
                        break;
                               
                      default:
                          // Unknown codes are logged and get 8195.
                          RdmDebug.error("RDMServiceNode.CommandReceived() unknown command:"
                                  + (int) allegedCommand.CommandCode());
                          allegedCommand.SetReturnCode(8195L);
                  break;
               }
               
               long lEndTime = System.currentTimeMillis();
               
               // Only commands that take more than a second are traced with their elapsed time;
               // postponed commands are timed only up to their hand-off.
               if((lEndTime - lStartTime) > 1000L)
                   RdmDebug.debug("RdmServer.commandReceived processing > 1 sec time: " + (lEndTime-lStartTime) + " action: " + allegedCommand.CommandCode());
               
           }
           catch ( Exception e )
           {
              // Any exception from a handler, such as a failed cast or a null input, ends up here.
              // It is logged between marker lines, this path sets no return code, and the method
              // still returns true.
              RdmDebug.error("! R D M !");
              RdmDebug.error("!RDM!");
              RdmDebug.error("RdmServer.CommandReceived - exception caught",e);
              RdmDebug.error("!RDM!");
              RdmDebug.error("! R D M !");
           }
           
           RdmDebug.exit("RDMServiceNode.CommandReceived()");
           return true;
       } // method CommandReceived
       
        /***************************************
         * constructor
         * @param aRdmServer RDMServer - handle for the sibling 'server' object
         * @param aName String - name
         * **************************************/
        public RDMServiceNode( RDMServer aRdmServer, 
                           String aName )
                           throws BadServiceNodeImplException,
                                  ServiceNodeClosedException,
                                  ServiceNodeException
        {
            // The name becomes the service node's name; run() calls Create on the node after
            // construction.
            super(aName);
            rdmServer = aRdmServer;
            RdmDebug.entryExit("RDMServiceNode.RDMServiceNode()");
        } // constructor
    
    } // class RDMServiceNode
} // class RDMServer
