/*
 * Runs one task-instance window: pInit reads the task from taskActivator, resolves its object ids
 * and parent id, and by the action code either checks the parent, loads the task's general info
 * and runs qualification, validation and scheduling, asks to delete the instance, or opens help.
 * buildView then returns the panel for that action, either from overridable factory methods or
 * from the qualification path that builds an STC panel. Qualification sends a command to the
 * RDMSystemEngine destination and keeps the returned JobConfiguration in jobConfig, which the
 * client-list, failed-client dialog and scheduler launch then read. Other methods create, update
 * and delete task instances with synchronous commands and load TaskGeneral rows into
 * taskGeneralInfo. pInit must run before buildView and initTaskTemplate, because it sets
 * taskAction, lTaskToid and sTaskParentID.
 */
package com.ibm.rdm.template.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.datacommon.UserParamAdderInfo;
import com.ibm.rdm.template.qualification.SystemQualificationDlg;
import com.ibm.rdm.template.qualification.UnSupportedObjects;
import com.ibm.rdm.template.script.BadTaskNameException;
import com.ibm.rdm.template.script.CircularReferenceException;
import com.ibm.rdm.template.script.ScriptSTCPanel;
import com.ibm.rdm.template.script.ScriptTemplateManager;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.LongResult;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcEnvironment;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.stc.StcHolderPanel;
import com.ibm.rdm.template.stc.StcManager;
import com.tivoli.twg.console.TWGMainGUI;
import com.tivoli.twg.engine.TWGConTask;
import com.tivoli.twg.engine.TWGSubtask;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.TWGEnvironment;

import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public abstract class TaskTemplateManager
    extends TemplateManager
    implements TaskCommonConstants
{
  /**
   * Set in pInit to the parent task's id for the actions that need a parent (the ones logged as
   * COPY_TASK and EDIT_TASK), and to the task's own id for the other actions that reach that
   * point; createTask uses it as the prefix of a new TaskID.
   */
  protected String  sTaskParentID;
  /**
   * Null until initTaskTemplate or the run branch of pInit loads it from the TaskGeneral row;
   * handleNoConfiguredSystemsForRun reads it, so it must be loaded before runQualVal.
   */
  protected TaskGeneralInfo taskGeneralInfo;
  protected String sInstanceProperties;
  /**
   * Starts equal to lTaskToid in pInit.
   */
  protected long lTaskCopyFromToid;
  /**
   * Looked up in pInit from the template table using iRdmTemplateId.
   */
  protected long lTaskTemplateToid;

  protected Dimension dimension;
  /**
   * Replaced by each qualification run with the configuration the server returns; while null,
   * getClientMachines yields an empty list.
   */
  private JobConfiguration jobConfig;

  /**
   * Keeps iRdmTemplateId as the superclass leaves it; the four-argument constructor overrides it.
   */
  public TaskTemplateManager(boolean bIsDisabled,
                             String templateTcNamespace,
                             String taskTcNamespace)
  {
    super( bIsDisabled, templateTcNamespace, taskTcNamespace );
    // Resets the subclass fields to null once the superclass constructor has finished.
    initFields();

    RdmDebug.entryExit("TaskTemplateManager.TaskTemplateManager()");
  }

  /**
   * constructor that sets the template Id during construction
   */
  public TaskTemplateManager(boolean bIsDisabled,
                             String templateTcNamespace,
                             String taskTcNamespace,
                             int templateId)
  {
    super( bIsDisabled, templateTcNamespace, taskTcNamespace );

    initFields();

    RdmDebug.entry("TaskTemplateManager.TaskTemplateManager()");
    // Assigned after initFields and before pInit, which needs it to look up lTaskTemplateToid.
    this.iRdmTemplateId = templateId;
    RdmDebug.exit("TaskTemplateManager.TaskTemplateManager()");

  }


  /**
   * A false return ends initialization early. The run, delete and help actions do their work here
   * and then return false, so only actions that need a panel from buildView return true.
   */
  public boolean pInit()
  {
    if (!super.pInit())
      return false;

    RdmDebug.entry("TaskTemplateManager.pInit()");

    setIcon();

    // taskActivator must already be set when super.pInit returns; every value read below comes
    // from its task and subtask.
    Assert.assertNotNull("taskActivator = getTaskActivator(); return null", taskActivator);

    strTaskName = taskActivator.getTask().getName(); // default task instance name
    Assert.assertNotNull("strTaskName = taskActivator.getTask().getName(); return null", strTaskName);
    RdmDebug.debug("strTaskName = " + strTaskName);

    // sMenuItem keeps the subtask id; buildView passes it to customizedTask when taskAction
    // matches no known case.
    sMenuItem = taskActivator.getSubtask().getID(); // customized menu item
    RdmDebug.debug("subtask is: " + sMenuItem);
    // taskAction selects the branches here, in initTaskTemplate and in buildView.
    taskAction = getSubTask("");

    lTaskToid = taskActivator.getTask().ObjectID();
    lTaskCopyFromToid = lTaskToid;
    // Asserts that exactly one template row matches iRdmTemplateId.
    lTaskTemplateToid = getTemplateToidFromDatabase( iRdmTemplateId );
    sTaskID = taskActivator.getTask().getID();  // task id
    RdmDebug.debug("taskAction = " + taskAction);
    RdmDebug.debug("lTaskToid = " + lTaskToid);
    RdmDebug.debug("lTaskTemplateToid = " + lTaskTemplateToid);
    RdmDebug.debug("lTaskCopyFromToid = " + lTaskCopyFromToid);
    RdmDebug.debug("sTaskID = " + sTaskID);

    // These two actions work from an existing instance, so the instance must have a parent; the
    // parent's id becomes sTaskParentID, and without a parent an error dialog is shown and init
    // stops.
    if (taskAction == 34
      ||taskAction == 37){

      // check if parent task exists
         TWGConTask parentTask = taskActivator.getTask().getParent();
         if (parentTask == null)
         {
           JOptionPane.showMessageDialog(this,
             rdmResourceBundle.getMessage("RDM_jopInvalidTaskInstance_Invalid_NoParent"),
             rdmResourceBundle.getMessage("RDM_jopInvalidTaskInstance_Title"), JOptionPane.ERROR_MESSAGE);
           RdmDebug.debug("This task has no parent: " + sTaskID );
           return false;
         }
         else
           sTaskParentID = parentTask.getID();
    }
    else if ( taskAction == 31 ) {
      // qualify and validate the selected systems, then launch the task
      try {
        // The general info is loaded before runQualVal because handleNoConfiguredSystemsForRun,
        // called from it, reads getRunOnConfiguredSystems from taskGeneralInfo.
        taskGeneralInfo = new TaskGeneralInfo();
        if ( !getTaskGeneralInfoFromDatabase() ) {
          JOptionPane.showMessageDialog(this,
            rdmResourceBundle.getMessage("RDM_jopInvalidTaskInstance_Invalid"),
            rdmResourceBundle.getMessage("RDM_jopInvalidTaskInstance_Title"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
        runQualVal();
      }
      catch ( StcFatalException e ) {
        // The errors from qualification, validation or task-name handling are shown as dialogs
        // here, since this action has no panel to show them in.
        JOptionPane.showMessageDialog(this, e.getReason(), "System/Task Configuration", JOptionPane.ERROR_MESSAGE);
      }
      catch ( BadTaskNameException e ) {
        JOptionPane.showMessageDialog(this, ScriptTemplateManager.badTaskNameMessage(e),
          "System/Task Configuration", JOptionPane.ERROR_MESSAGE);
      }
      catch ( CircularReferenceException e ) {
        JOptionPane.showMessageDialog(this, ScriptTemplateManager.circularReferenceMessage(e),
          "System/Task Configuration", JOptionPane.ERROR_MESSAGE);
      }
      // Returns false on success too; the run has already launched the scheduler and needs no
      // window.
      return false;
    }
    else {
      // For the remaining actions the task itself is the parent, so an instance created from it
      // gets a TaskID of the form parentID|name in createTask.
      sTaskParentID = taskActivator.getTask().getID();
    }

    RdmDebug.debug("sTaskParentID = " + sTaskParentID);

    // Delete and help are checked only after sTaskParentID is set; both act immediately and end
    // init with false.
    if ( taskAction == 38 ) {
      processDeleteTaskInstance();
      return false;
    }
    else if ( taskAction == 40 ) {
      getHelpContext().launchHelp("/com/ibm/rdm/template/base/RDMHelp", "RDM.OnlineSupport");
      return false;
    }

    RdmDebug.exit("TaskTemplateManager.pInit()");
    return true;
  }

  /**
   * set up taskGeneralInfo for each instance
   */
  public boolean initTaskTemplate()
  {
    RdmDebug.entry("TaskTemplateManager.initTaskTemplate()");

    // A fresh object is made first so that taskGeneralInfo is never left holding data from an
    // earlier load when no row is found.
    taskGeneralInfo = new TaskGeneralInfo();
    if ( !getTaskGeneralInfoFromDatabase() ) {
      JOptionPane.showMessageDialog(this,
        rdmResourceBundle.getMessage( "RDM_jopInvalidTaskInstance_Invalid" ),
        rdmResourceBundle.getMessage( "RDM_jopInvalidTaskInstance_Title" ), JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // New, wizard and copy actions start with an empty name so the user must supply one; edit
    // keeps the name loaded from the database.
    if (  taskAction == 36     // new task
        || taskAction == 35    // new task wizard
        || taskAction == 34 )  // copy task
    {
      taskGeneralInfo.setTaskName("");
    }

    RdmDebug.exit("TaskTemplateManager.initTaskTemplate()");

    return true;
  }

  /**
   * Returns null here; buildView asserts that the container is non-null, so a subclass must
   * override each factory for the actions it supports.
   */
  protected Container newTask()
  {
    return null;
  }

  protected Container newTaskWizard()
  {
    return null;
  }

  /**
   * Receives lTaskToid from buildView, which for a copy is the task being copied.
   */
  protected Container copyTask( long taskToid )
  {
    return null;
  }

  protected Container editTask( long taskToid )
  {
    return null;
  }

  /**
   * Creates the specific panel for this task
   */
  protected Container cacTask() throws StcFatalException{
	    // Builds the STC panel for the systems already stored for this task: reads their moids
	    // from the database, stops with a fatal message when there are none, then runs
	    // qualification and returns the panel from initializeSTC.
	    RdmDebug.entry("TaskTemplateManager.cacTask()");
	    try {
	    	long toid = 0;
			toid = taskActivator.getTask().ObjectID();
			RdmDebug.debug("Toid is " + toid);
			// Only systems that have rows in StcClientTaskData for this toid are used, not the
			// systems selected in the console.
			long[] selectedSystems = getClientMachinesByToid(toid);
			if ( selectedSystems.length == 0 )
			{

			    String reason = rdmResourceBundle.getMessage("RDM_StcNoConfiguredClientsForTask");
			    throw new StcFatalException(reason);

			}

			// Registers this manager with the shared StcEnvironment before qualification and panel
			// construction.
			StcEnvironment.instance().setTemplateManager(this);
			// A fresh configuration is sent as the initial one; initializeQualification replaces
			// jobConfig with the server's result.
			jobConfig = new JobConfiguration();
	        initializeQualification(selectedSystems);
	        return initializeSTC(jobConfig);

	    }catch (StcFatalException e) {
	         RdmDebug.error("StcFatalException " + e.getReason());
	       	 // Rethrown with the same reason so that buildView can show it in a PanelMessage.
	       	 throw new StcFatalException(e.getReason());

	    }catch (SqlExecutorException e) {
	       	 // A database failure is turned into the same exception type, so that buildView
	       	 // reports it through its single catch.
	       	 throw new StcFatalException(e.getMessage());

	    }
  }

  /**
   * Like cacTask, but the systems come from the moids selected in taskActivator, and no empty
   * check is made here; an empty selection leaves the outcome to the server's reply and to the
   * empty-client check in initializeQualification.
   */
  protected Container cacConfigureTask() throws StcFatalException{
	    RdmDebug.entry("TaskTemplateManager.cacConfigureTask()");

        int             i = 0;

    	try {

			LongValueSet Moids = getTaskActivator().getMoid();
		    // Copies the console's LongValueSet into a plain array, in the same order, for the
		    // command parameter.
		    long [] moids2 = new long[Moids.Length()];

            for ( i = 0; i < Moids.Length(); i++ )
	    	{

                moids2[i] = Moids.GetValue(i);
                RdmDebug.debug("Have moid of " + moids2[i]);

	    	}

	    jobConfig = new JobConfiguration();
		initializeQualification(moids2);
		return initializeSTC(jobConfig);


	    }catch (StcFatalException e) {
	         RdmDebug.error("StcFatalException " + e.getReason());
	       	 throw new StcFatalException(e.getReason());

	    }
  }

  /**
   * initialize qualification against design center
   */
  protected void initializeQualification(long[] selectedSystems) throws StcFatalException
  {
    // Sends the task toid, the selected moids and jobConfig to the server, and on success stores
    // the returned configuration in jobConfig. It may show the unsupported-objects dialog and the
    // failed-systems dialog, and throws StcFatalException when the server reports an error, the
    // IPC fails or times out, or no client remains.
    RdmDebug.entry("TaskTemplateManager.initializeQualification()");
    long toid = taskActivator.getTask().ObjectID();
    String errMsg = null;
    Command command = null;

    // This manager is the completion listener, and the timeout is set before the send.
    command = new Command(16680L);
    command.SetDestinationAddress("RDMSystemEngine");
    command.setCommandCompleteListener(this);
    command.SetTimeOut(480000);

    // The three inputs are added in this order: task toid, array of client moids, current job
    // configuration.
    setCommandInputParameter(command, Long.valueOf(toid));   // task toid
    setCommandInputParameter(command, selectedSystems);       // array of client machine moids
    setCommandInputParameter(command, jobConfig);       // initial job configuration


    // After the synchronous send, the server-exception return code is checked first, then the IPC
    // failure and timeout flags, and only then the output is read.
    syncSend(command);



    //The server reported an exception during qualification
    if ( command.ReturnCode() == 8274L )
    {
      String defaultErrMsg = rdmResourceBundle.getMessage("RDM_StcFatalExcQualErrorBase");
      // Output parameter 1 carries the server's exception; if it is null, control falls through to
      // the IPC checks below.
      StcFatalException exception = (StcFatalException)getCommandOutputParameter(command, 1);
      if ( exception != null )
      {
	//Check NestedExceptions
	Throwable nestedException = exception.getNestedException();
	// A nested cause is only logged; the thrown exception keeps its own reason.
	if ( nestedException != null )
	  RdmDebug.error( nestedException );
	// A null or empty reason is replaced by the generic qualification error text; a non-empty
	// reason is kept.
	if (exception.getReason() != null && !exception.getReason().equals(""))
	  exception.setReason( exception.getReason() );
	else
	  exception.setReason( defaultErrMsg );
	RdmDebug.error( "StcHolderPanel.initializeStcManager - bad command ReturnCode " + command.ReturnCode(), exception );
	throw exception;
      }
    }

    // IPC failure is tested before timeout; either gives the qualification-failed text followed by
    // the cause text.
    if (isIpcCommandFail())
	  errMsg = rdmResourceBundle.getMessage("RDM_jopQualification_Fail") + rdmResourceBundle.getMessage("RDM_errIpcCommand_FailUnknown");
	else if (isIpcCommandTimeout())
	  errMsg = rdmResourceBundle.getMessage("RDM_jopQualification_Fail") + rdmResourceBundle.getMessage("RDM_errIpcCommand_Timeout");

	if (errMsg != null)
		throw new StcFatalException(errMsg);


	// Command was successful
	jobConfig = (JobConfiguration)getCommandOutputParameter(command, 0);

	// Let the user know if there are any non-management objects
	if(jobConfig.getMessage().length()!=0 )
	{
	  // Shown only when the server put a non-empty message in the configuration, listing the
	  // objects it could not handle.
	  UnSupportedObjects unsupported = new UnSupportedObjects (
		this,
		rdmResourceBundle.getMessage("RDM_DeployingNMO_Title"),
		rdmResourceBundle.getMessage("RDM_DeployingNMO_Message"),
		jobConfig.getMessage());
	  unsupported.showDialog();
	}

	// Both lists are taken from the new jobConfig: all clients, and those whose isPassed is false.
	ArrayList clients = this.getClientMachines();

	//We get all failed clients by default
	ArrayList failClients = this.getFailedClientMachines();
	//If there were failed clients, then show the pop-up
	if ( !jobConfig.getTaskIgnoreQFailure() )
	{
	  // The failed-systems dialog opens only when failures are not ignored for this task, at least
	  // one client failed, and the dialog setting is not 1. For example, with setting 2 and two of
	  // five clients failed, it opens with user interaction enabled; setting 3 opens it read-only.
	  if ( getFailedClientMachines().size() != 0  )
	  {
	    //With dialog setting 1 the pop-up is not shown.
	    if ( jobConfig.getClientFailQDialogSetting() == 1L )
	    {
	      //Do Nothing
	    }
	    //Otherwise, display the pop-up
	    else
	    {

	      showFailedClients( clients, failClients );

	    }
	  }
	}

	// Checked after any dialog has closed, on the same list object that was passed to it; an empty
	// list ends the run with a fatal message.
	String failureReason = rdmResourceBundle.getMessage("RDM_StcNoPassedClients_Msg");
	if ( clients.size() == 0 )
	{
	  throw new StcFatalException( failureReason );
	}



  }

  protected void runQualVal()  throws StcFatalException{
	    // Runs the task without a panel: qualifies the selected systems, validates them with
	    // StcManager, drops disqualified systems when allowed, saves the data and launches the
	    // scheduler with the systems left.
	    RdmDebug.entry("TaskTemplateManager.runQualVal()");

	    try {
	    	long toid = 0;
			toid = taskActivator.getTask().ObjectID();
			RdmDebug.debug("Toid is " + toid);

			ArrayList clientMachines = null;



	    	// Moids come from the systems selected in the console, copied in order into an array.
	    	LongValueSet Moids = getTaskActivator().getMoid();

		    long [] moids2 = new long[Moids.Length()];


		     for (int i = 0; i < Moids.Length(); i++){

		                moids2[i] = Moids.GetValue(i);

			    		RdmDebug.debug("Have moid of " + moids2[i]);
		    }

		     // Returns quietly when the task may run only on configured systems and none of the
		     // selected ones are configured; the error dialog is shown inside that method.
		     if ( handleNoConfiguredSystemsForRun( moids2 ) )
		          return;

			// Qualification must come first because it replaces jobConfig, which validation then
			// reads and updates.
			jobConfig = new JobConfiguration();
		        initializeQualification(moids2);

		        // Registered before StcManager is created, as cacTask does before building its
		        // panel.
		        StcEnvironment.instance().setTemplateManager(this);
		        StcManager stcManager = new StcManager( toid, jobConfig, false );
		        stcManager.doValidation(jobConfig);

			clientMachines = jobConfig.getClientMachines();

			   	boolean bHasSystemErrors = false;
			   	ArrayList errors = new ArrayList();
			   	// A value of 0 means disqualified systems are removed before the launch; any other
			   	// value keeps them.
			   	int ignoreDisqual = stcManager.getIgnoreSystemDisqualification();

			   	// Only detects whether any machine has errors; the scan stops at the first one
			   	// found.
			   	for( int i = 0; i < clientMachines.size(); i++ )
			   	{
			   	  ClientMachine clientMachine = (ClientMachine)clientMachines.get(i);
			   	  errors = clientMachine.getErrorObjects();
			   	  if ( errors.size() != 0 )
			   	  {
			   	    bHasSystemErrors = true;
			   	    break;
			   	  }
			   	}

			ArrayList unQualified = new ArrayList();
			// Collects machines that have errors and whose parameter 2000003 equals "0" ignoring
			// case; their errors are logged. For example, A with errors and "0", B with errors and
			// "1", and C with no errors give a removal list of just A; B is still launched.
			if ( bHasSystemErrors && ignoreDisqual == 0 )
			{
			    for( int i = 0; i < clientMachines.size(); i++ )
			    {
			      ClientMachine clientMachine = (ClientMachine)clientMachines.get(i);
			      String skipSystem = clientMachine.getParameter(2000003);
			      int iSkipSystem = skipSystem.compareToIgnoreCase(String.valueOf(0));

			      if ( iSkipSystem == 0  && clientMachine.getErrorObjects().size() != 0 )
			      {
			        errors = clientMachine.getErrorObjects();
				    for ( int j = 0; j < errors.size(); j++)
			            {
			             ErrorMessage errorMessage = (ErrorMessage)errors.get(j);
			             String errorMsg = errorMessage.getMessage();
			             String parmName = errorMessage.getTask();
			             RdmDebug.error(clientMachine.getSystemName() + ":  " + parmName + ": " + errorMsg);
			            }

			        unQualified.add(clientMachine);
			      }
			    }
			  }

			// Each listed machine is removed from clientMachines once a machine with the same moid
			// is found; the loop breaks right after the removal, so the iterator is not advanced
			// past it.
			if ( unQualified.size() > 0 )
			{
			  for ( int i  = 0; i < unQualified.size(); i++ )
			  {
			    ClientMachine unQualifiedMachine = (ClientMachine)unQualified.get(i);
			    long moid = unQualifiedMachine.getMoid();
			    Iterator allClients = clientMachines.iterator();
			    while(allClients.hasNext())
			    {
			      ClientMachine client = (ClientMachine)allClients.next();
			      if ( moid == client.getMoid() )
			      {
			        clientMachines.remove(unQualifiedMachine);
			        break;
			      }
			    }
			  }
			}
			// launchScheduler reads jobConfig.getClientMachines again, so the systems launched are
			// the ones left after these removals; if none are left, the run fails.
			if ( clientMachines.size() > 0 )
			{

			  stcManager.saveData();

			  this.launchScheduler();//launch the scheduler with systems that passed val
			  RdmDebug.debug("after CAC.launchScheduler");
			}
			else
			{
			  String failureReason = rdmResourceBundle.getMessage("RDM_jopValidation_NonePassedVal");
			  throw new StcFatalException( failureReason );
			}

	    	RdmDebug.exit("TaskTemplateManager.cacRunTask()");

	    }catch (StcFatalException e) {
	         RdmDebug.error("StcFatalException " + e.getReason());
	       	 // Rethrown with only the reason, which pInit shows in a dialog.
	       	 throw new StcFatalException(e.getReason());

	    }
  }

  /**
   * Opens SystemQualificationDlg for all clients and the failed ones, with this manager as owner
   * and listener, then logs parameter 2 of each client marked to be ignored.
   */
  private final void showFailedClients( ArrayList clientSystems, ArrayList failedClientSystems )
  {
    RdmDebug.entry("StcHolderPanel.showFailedClients()");

     // Setting 3 opens the dialog with user interaction disabled; any other value reaching here
     // lets the user choose.
     long lShowDisqDialog = jobConfig.getClientFailQDialogSetting();
    boolean bDisableUserInteraction = false;
   	  if (lShowDisqDialog  == 3)
   	    bDisableUserInteraction = true;

   	 SystemQualificationDlg dlgSystemQualification;
   	  dlgSystemQualification = new SystemQualificationDlg( this, clientSystems, failedClientSystems, this, lTaskToid, bDisableUserInteraction );
   	  dlgSystemQualification.pack();
   	  dlgSystemQualification.setVisible(true);



   	  // This loop only logs; it does not change the client list.
   	  for (int i = 0; i < clientSystems.size(); i++)
   	  {
   	    if (((ClientMachine)clientSystems.get(i)).isIgnore() == true)
   	    {
   	    	RdmDebug.debug("Client is " + ((ClientMachine)clientSystems.get(i)).getParameter(2));

		}

   	  }

    RdmDebug.exit("StcHolderPanel.showFailedClients()");
  }

  private final Container initializeSTC( JobConfiguration aConfig) throws StcFatalException
  {

    //Register this manager with the StcEnvironment instance.
    StcEnvironment.instance().setTemplateManager(this);


    // Template id 10 gets a ScriptSTCPanel, set up with the current client machines; any other id
    // gets a StcHolderPanel whose grid is launched before the frame contents are created, an order
    // that follows the panel's own comments.
    StcHolderPanel stcHolder;
    if ( iRdmTemplateId != 10 )
    {
      //Create the instance of the stcHolderPanel
      stcHolder = new StcHolderPanel(this.lTaskToid, aConfig, true);
      //create the grid panel
      stcHolder.launchGrid();
      //Add everything to the frame
      stcHolder.createFrameContents();
    }
    else
    {


      //Create the instance of the script panel
      stcHolder = new ScriptSTCPanel(this.lTaskToid, aConfig, true);
      //build the script panel GUI
      ((ScriptSTCPanel)stcHolder).setupGUI();
      //pass the client machines to the script panel
      ((ScriptSTCPanel)stcHolder).updateSystems(((StcHolderPanel)stcHolder).getClientMachines());
    }


    // The panel is returned as the container that buildView shows.
    return stcHolder;
  }





  /**
   * Collects the moid of each client machine in jobConfig into a LongValueSet, in list order, and
   * launches the task's NonInteractiveTask subtask on them; for moids 7 and 9 the set is {7, 9}.
   */
  public void launchScheduler(){
	RdmDebug.entry("StcHolderPanel.launchScheduler()");

    ArrayList selectedSystems  = jobConfig.getClientMachines();
    ClientMachine[] arrayClientMachines = new ClientMachine[selectedSystems.size()];
    selectedSystems.toArray(arrayClientMachines);

    LongValueSet list = new LongValueSet();
    for (int i = 0; i < arrayClientMachines.length; i++)
    {
      list.InsertValue(arrayClientMachines[i].getMoid());
    }
    // When the manager is disabled, the moid list is still built but nothing is launched.
    if ( !bIsDisabled ) {
      TWGSubtask instSubtask = getTaskActivator().getTask().getSubtask("NonInteractiveTask");

      TWGMainGUI.getMainConsole().launchTask(instSubtask, list, null, null);
    }



  }


  /**
   * Before any qualification run this yields an empty new list, so callers never see null.
   */
  public ArrayList getClientMachines(){
    if (jobConfig != null)
      return jobConfig.getClientMachines();
    else
      return new ArrayList();
  }

  /**
   * Keeps, in order, the clients whose isPassed returns false; with no jobConfig the result is
   * empty.
   */
  public ArrayList getFailedClientMachines()
  {
    ArrayList clients = getClientMachines();
    ClientMachine[] clientArray = new ClientMachine[clients.size()];
    clients.toArray(clientArray);
    Iterator i = clients.iterator();
    ArrayList failedClients = new ArrayList();
    while ( i.hasNext() )
    {
      ClientMachine client = (ClientMachine)i.next();
      if ( !client.isPassed() )
        failedClients.add(client);
    }
    return failedClients;
  }

  /**
   * Returns the distinct moids configured for the task, sorted ascending, or a zero-length array
   * when there are none.
   */
  private final long[] getClientMachinesByToid(long aToid) throws SqlExecutorException
  {
    RdmDebug.entry("TaskTemplateManager.getClientMachinesByToid()");

    // For toid 42 this reads: SELECT DISTINCT Moid FROM StcClientTaskData WHERE Toid = 42 AND
    // ParmId <> 2000003 AND Moid <> 0  ORDER BY Moid, so rows for parameter 2000003 and moid 0 do
    // not count as configuration.
    String stmt = "SELECT DISTINCT Moid FROM StcClientTaskData "
        + "WHERE Toid = " + aToid + " AND ParmId <> 2000003 AND Moid <> 0"
            + " " + " ORDER BY Moid";
    // The LongResult class is resolved once through class$ and cached in the static field; its
    // name tells queryDb which type to build for each row.
    Class returnClass = longResultClass != null ? longResultClass
        : (longResultClass = class$("[Lcom.ibm.rdm.template.stc.LongResult;", false));
    List results = queryDb( stmt, returnClass.getName() );
    long[] returnValue = null;
    // A null or empty result becomes a zero-length array, which is what the empty check in cacTask
    // relies on.
    if ( results != null && results.size() > 0 )
    {
      returnValue = new long[results.size()];
      for ( int i = 0; i < returnValue.length; i++ )
      {
        returnValue[i] = ((LongResult)results.get(i)).getResult();
      }
    }
    else
    {
      returnValue = new long[0];
    }
    RdmDebug.exit("TaskTemplateManager.getClientMachinesByToid()");

    return returnValue;
  }

  /**
   * Returns a SQL 'in' clause with the given list of values.<br>
   * For example, assume a is column, 10 and 20 are values:<br>
   * "a IN (10,20)"
   * @param aColumn the column name
   * @param aValues the array of possible values for the column
   * @return the SQL `in' clause
   */
  private final String buildSqlInClause(String aColumn, long[] aValues)
  {
    RdmDebug.entry("StcHolderPanel.buildSqlInClause()");

    StringBuffer buffer = new StringBuffer();
    buffer.append(aColumn + " IN (");
    // The first value is written without a comma, so aValues must hold at least one element;
    // handleNoConfiguredSystemsForRun checks the length before calling. For example, ("Moid", {5})
    // gives "Moid IN (5)".
    buffer.append(aValues[0]);
    for (int i = 1; i < aValues.length; i++)
    {
      buffer.append(",");
      buffer.append(aValues[i]);
    }
    buffer.append(")");

    RdmDebug.exit("StcHolderPanel.buildSqlInClause()");

    return buffer.toString();
  }

  /**
   * Returns true when the run must stop. That happens only when the task may run just on
   * configured systems and none of the selected moids has a StcClientTaskData row for this task;
   * any other flag value lets the run go on.
   */
  public boolean handleNoConfiguredSystemsForRun(long[] aSelectedSystems)
  {
    RdmDebug.entry("StcHolderPanel.handleNoConfiguredSystemsForRun()");
    if ( taskGeneralInfo.getRunOnConfiguredSystems() == 1 )
    {
      Class returnClass = clientMachineAttributeClass != null ? clientMachineAttributeClass
          : (clientMachineAttributeClass = class$("[Lcom.ibm.rdm.template.stc.ClientMachineAttribute;", false));
      // With no system selected there is nothing to query, and no system is configured.
      List results = null;
      if ( aSelectedSystems.length > 0 )
      {
        // For toid 42 and selected moids {3, 8} the query reads: ... FROM StcClientTaskData AS CTD
        // WHERE Toid = 42 AND Moid IN (3,8) ORDER BY Moid.
        String stmt = "SELECT CTD.Moid, CTD.ParmId, CTD.ParmValue " + "FROM StcClientTaskData AS CTD WHERE Toid = "
            + lTaskToid + " AND " + buildSqlInClause("Moid", aSelectedSystems) + " ORDER BY Moid";
        results = queryDb(stmt, returnClass.getName());
      }
      // A single row for any selected system is enough to continue.
      if ( results != null && results.size() > 0 )
      {
        // There is at least one configured System, so continue
        RdmDebug.debug("There is at least one configured client, so continue.");
        RdmDebug.exit("StcHolderPanel.handleNoConfiguredSystemsForRun()");
        return false;
      }
      // No systems are configured, so stop
      RdmDebug.debug("No configured clients, stop.");
      JOptionPane.showMessageDialog(this, rdmResourceBundle.getMessage("RDM_StcNoConfiguredClients_Msg"), rdmResourceBundle
          .getMessage("RDM_StcNoConfiguredClients_Title"), JOptionPane.ERROR_MESSAGE);
      RdmDebug.exit("StcHolderPanel.handleNoConfiguredSystemsForRun()");
      return true;
    }

    // The task is running on configured and un-configured systems
    RdmDebug.exit("StcHolderPanel.handleNoConfiguredSystemsForRun()");
    return false;
  }


  protected Container templateProperties()
  {
    return null;
  }

  /**
   * Receives the subtask id from buildView's default case; like the other factories it returns
   * null here, which that case asserts against.
   */
  protected Container customizedTask( String customizedCommand )
  {
    return null;
  }

  public long getTaskToid(){
    return lTaskToid;
  }
  public String getTaskName(){
    return strTaskName;
  }

  public int getTaskAction(){
    return taskAction;
  }

  public Container deleteTask(){
	  return null;
  }

  public String getTaskParentID(){
    return sTaskParentID;
  }


  public String getTaskID(){
    return sTaskID;
  }

  public TaskGeneralInfo getTaskGeneralInfo(){

    RdmDebug.entryExit("TaskTemplateManager.getTaskGeneralInfo()");
    return taskGeneralInfo;
  }

  public String getInstancePropertiesString()
  {
    RdmDebug.entryExit("TaskTemplateManager.getInstancePropertiesString()");

    return sInstanceProperties;
  }

  public long getTaskTemplateToid()
  {
    RdmDebug.entryExit("TaskTemplateManager.getTaskTemplateToid()");

    return lTaskTemplateToid;
  }

  private final void setIcon()
  {
    RdmDebug.entry("TaskTemplateManager.setIcon()");

    ImageIcon icon = new ImageIcon( getClass().getResource( "/com/ibm/rdm/template/base/TaskInstance.gif" ) );
    setIconImage( icon.getImage() );

    RdmDebug.exit("TaskTemplateManager.setIcon()");
  }

  /**
   * Chooses the panel for taskAction. Factory-built panels are asserted non-null, while the two
   * qualification cases turn any reported error into a PanelMessage in a 300 by 175 frame instead
   * of failing.
   */
  public Container buildView()
  {
    RdmDebug.entry("TaskTemplateManager.buildView()");

    Container panelSelected = null;

    switch ( taskAction )
    {
        case 35: 	 // end user create a new instance
	      {
	          panelSelected = newTaskWizard();
	        Assert.assertNotNull("newTaskWizard returned null container", panelSelected);
	        }
	        break;
        case 36: 	 // end user create a new instance
	      {
	           panelSelected = newTask();
	        Assert.assertNotNull("newTask returned null container", panelSelected);
	        }
	        break;
        case 34:
        {
	          RdmDebug.debug("COPY_TASK: lTaskToid is " + lTaskToid);
          panelSelected = copyTask( lTaskToid );
          Assert.assertNotNull("copyTask returned null container", panelSelected);
        }
        break;

        case 37:
        {
	          RdmDebug.debug("EDIT_TASK: lTaskToid is " + lTaskToid);
          panelSelected = editTask( lTaskToid );
          Assert.assertNotNull("editTask returned null container", panelSelected);
        }
        break;

        // Uses the systems selected in the console, unlike case 39, which uses the systems already
        // stored for the task.
        case 30:
        {
            try {
          panelSelected = cacConfigureTask();
            }
            catch ( StcFatalException cacException )
            {
              String reason = cacException.getReason();
	          panelSelected = new PanelMessage( this, reason );
	          // The frame is shrunk to fit the short message panel that replaces the STC panel.
	          setFrameSize( new Dimension(300,175) );
            } catch (BadTaskNameException e)
            {
	          String badTaskNameMsg = ScriptTemplateManager.badTaskNameMessage(e);
	          panelSelected = new PanelMessage( this, badTaskNameMsg);
	          setFrameSize( new Dimension(300,175) );

            }catch (CircularReferenceException e)
            {
		          String circularRefMsg = ScriptTemplateManager.circularReferenceMessage(e);
		          panelSelected = new PanelMessage( this, circularRefMsg);
		          setFrameSize( new Dimension(300,175) );

            }

        }
        break;

             case 39: // CAC
        {
            try {
                panelSelected = cacTask();
            }
            catch ( StcFatalException cacException )
            {
              String reason = cacException.getReason();
	          panelSelected = new PanelMessage( this, reason );
	          setFrameSize( new Dimension(300,175) );
            }
            catch (BadTaskNameException e)
            {
	          String badTaskNameMsg = ScriptTemplateManager.badTaskNameMessage(e);
	          panelSelected = new PanelMessage( this, badTaskNameMsg);
	          setFrameSize( new Dimension(300,175) );

            }catch (CircularReferenceException e)
            {
		          String circularRefMsg = ScriptTemplateManager.circularReferenceMessage(e);
		          panelSelected = new PanelMessage( this, circularRefMsg);
		          setFrameSize( new Dimension(300,175) );

            }

        }
        break;
            case 20:
            panelSelected = templateProperties();
        Assert.assertNotNull("templateProperties returned null container", panelSelected);
        break;
        // An unknown action falls through to customizedTask with the subtask id, so subclasses can
        // add their own menu items.
        default:
        {
	          RdmDebug.debug("unrecognized Task type" + sMenuItem);
              panelSelected = customizedTask( sMenuItem );
          Assert.assertNotNull("customizedTask returned null container", panelSelected);
        }
    }

    RdmDebug.exit("TaskTemplateManager.buildView()");
    return panelSelected;
  }


  /**
   * GUI issue: check if the new instance name had been used.
   */
  public boolean changeTaskInstanceName( String newTaskName )
  {
    // Only checks whether the name is free, showing an error dialog if it is not; no rename is
    // sent.
    RdmDebug.entry("TaskTemplateManager.changeTaskInstanceName()");
    boolean bOk = false;

    if ( checkTaskNames( newTaskName ) ) {
      bOk = true;
    }
    else {
      JOptionPane.showMessageDialog(this, rdmResourceBundle.getMessage( "RDM_jopCreateTaskInstance_NameExist" ),
                      rdmResourceBundle.getMessage( "RDM_jopChangeTaskName_Title" ), JOptionPane.ERROR_MESSAGE);
    }
    RdmDebug.exit("TaskTemplateManager.changeTaskInstanceName()");
    return bOk;
  }


  /**
   * Creates a new task instance if its name is not used yet.
   * @param taskNewName name of the new task instance
   * @param newPropertiesFileName properties resource the instance is created from
   * @return boolean success or failure
   */
  public boolean createTaskInstance( String taskNewName, String newPropertiesFileName )
  {
    // Creates the instance only when checkTaskNames finds the name unused. If createTask returns a
    // message, it is shown and consoleCancel is called; a taken name only shows a dialog and
    // leaves the console open.
    RdmDebug.entry("TaskTemplateManager.createTaskInstance()");
    String errMsg = null;
    boolean bOk = false;

    if ( checkTaskNames(taskNewName)) {
      errMsg = createTask( taskNewName, newPropertiesFileName );
      if ( errMsg == null ) {
        bOk = true;
      }
      else {
         JOptionPane.showMessageDialog(this, errMsg,
                        rdmResourceBundle.getMessage( "RDM_jopCreateTaskInstance_Title" ),
                        JOptionPane.ERROR_MESSAGE);
         consoleCancel();
      }
    }
    else {
      JOptionPane.showMessageDialog(this, rdmResourceBundle.getMessage( "RDM_jopCreateTaskInstance_NameExist" ),
             rdmResourceBundle.getMessage( "RDM_jopCreateTaskInstance_Title" ), JOptionPane.ERROR_MESSAGE);
    }
    RdmDebug.exit("TaskTemplateManager.createTaskInstance()");
    return bOk;
  }



  /**
   * Returns true when taskName matches no existing task whose parent id starts with "ibm|rdm". The
   * match is exact and case-sensitive, so with an existing "Deploy A", "Deploy A" is refused and
   * "deploy a" is accepted.
   */
  public boolean checkTaskNames( String taskName )
  {
    RdmDebug.entry("TaskTemplateManager.checkTaskNames(" + taskName + ')');

    boolean bOk = false;
    Enumeration etaskHierarchy = null;
    com.tivoli.twg.engine.TWGConTask conTask = null;
    java.util.List tasks = null;
    String path = "ibm|rdm";

     etaskHierarchy = TWGConTask.AllConTasks();

    String oldTaskName = "";
    String parentTaskID = "";
    TWGConTask parentTask = null;

    tasks = new ArrayList();

    while ( etaskHierarchy.hasMoreElements() ) {
      conTask = (com.tivoli.twg.engine.TWGConTask)etaskHierarchy.nextElement();
      parentTask = conTask.getParent();
      // Tasks without a parent are skipped, as are tasks under any other parent prefix.
      if ( parentTask != null ) {
        parentTaskID = parentTask.getID();
        if ( parentTaskID.startsWith( path ) ) {
          oldTaskName = conTask.getName();
          tasks.add( oldTaskName );
        }
      }
    }

    if ( tasks.indexOf(taskName) == -1 ) {
      bOk = true;
    }

    RdmDebug.exit("TaskTemplateManager.checkTaskNames()");
    return bOk;
  }

  /**
   * Create task instance based on *.properties.
   * @return null means success; otherwise an error message for the user
   */
  private final String createTask( String strTaskName, String strPropertiesFileName )
  {
      // Loads the instance properties from a resource, sets TaskID, ParentTaskID and Title, and
      // sends them to the server. It returns null on the success code and a message for IPC
      // failure, timeout or an existing task; any other code is only logged and returns null.
      RdmDebug.entry("TaskTemplateManager.createTask()");

    String errMsg = null;
    InputStream is = null;
    Properties propList = null;

    propList = new Properties();
    try {
      is = TWGEnvironment.getResourceAsStream(strPropertiesFileName);
      // A read failure returns the load-failed message at once; the finally block still closes the
      // stream.
      propList.load(is);
    }
    catch( IOException e1 ) {
      errMsg = rdmResourceBundle.getMessage("RDM_jopCreateTaskInstance_PropertiesLoadFail");
      RdmDebug.error("IOException " + e1.getMessage());
      RdmDebug.exit("TaskTemplateManager.createTask(failed)");
      return errMsg;
    }
    finally {
      try {
        if ( is != null )
          is.close();
      }
      catch( IOException e2 ) {
              RdmDebug.error("IOException " + e2.getMessage() );
      }
        finally {
            is = null;
        }
    }

    // The new id is the parent id, a bar, and the name: parent "ibm|rdm|tmpl" and name "Nightly"
    // give "ibm|rdm|tmpl|Nightly", so sTaskParentID must be set by pInit first.
    propList.put( "TaskID", sTaskParentID + '|' + strTaskName );
    propList.put( "ParentTaskID", sTaskParentID );

    propList.put( "Title", strTaskName );
    Command command = null;
    command = new Command(16658L);
    command.SetDestinationAddress("RDMSystemEngine");
    command.setCommandCompleteListener(this);
    setCommandInputParameter(command, propList);
    syncSend(command);
    if ( command.ReturnCode() == 8196L )
    {
      RdmDebug.debug("createTask() complete; new task toid is " + String.valueOf(lTaskToid));
    }
    else if (isIpcCommandFail())
      errMsg = rdmResourceBundle.getMessage("RDM_jopCreateTaskInstance_FailUnknown") + rdmResourceBundle.getMessage("RDM_jopCreateTaskInstance_FailAction");
    else if (isIpcCommandTimeout())
      errMsg = rdmResourceBundle.getMessage("RDM_jopCreateTaskInstance_Timeout") + rdmResourceBundle.getMessage("RDM_jopCreateTaskInstance_FailAction");
    else if ( command.ReturnCode() == 8198L )
    {
      errMsg = rdmResourceBundle.getMessage("RDM_jopCreateTaskInstance_TaskExist");
    }
    else
    {
           RdmDebug.error("createTask() fail with unknown returnCode(decimal) is " + command.ReturnCode());
    }

    propList = null;
    command = null;
      RdmDebug.exit("TaskTemplateManager.createTask()");

    return errMsg;
  }

  /**
   * Query Table TaskGeneral and load the core information of this task into taskGeneralInfo
   * @return true if a row was found
   */
  public boolean getTaskGeneralInfoFromDatabase()
  {
    // Loads the TaskGeneral row for lTaskToid into taskGeneralInfo and then overwrites its name
    // and template id with this manager's values; returns false, leaving taskGeneralInfo
    // unchanged, when there is no row.
    RdmDebug.entry("TaskTemplateManager.getTaskGeneralInfoFromDatabase()");
    List returnValue = null;
    String className = "com.ibm.rdm.template.datacommon.TaskGeneralInfo";
    String operation = "SELECT toid, templateId, taskDescription, bSkipSTCGrid, taskIgnoreQFailure, bRunOnConfiguredSystems, LastUpdate, ClientFailQDialogSetting, builtIn FROM taskGeneral WHERE toid = %1";

    // For toid 42, %1 is replaced so the statement ends "WHERE toid = 42".
    operation = sqlStatementSubstitution(operation, "%1", String.valueOf(lTaskToid));
    RdmDebug.debug("TaskGeneral db statement is" + operation);
    returnValue = queryDb( operation, className);
    if ( returnValue.size() > 0 ) {
      // Only the first row is used.
      taskGeneralInfo = (TaskGeneralInfo)returnValue.get(0);
      taskGeneralInfo.setTaskName( getTaskName());
      taskGeneralInfo.setTemplateId( iRdmTemplateId);
      RdmDebug.debug("setTaskName = " + getTaskName());
      RdmDebug.debug("setTemplateId = " + iRdmTemplateId);
      RdmDebug.exit("TaskTemplateManager.getTaskGeneralInfoFromDatabase()");
      return true;
    }

    RdmDebug.exit("TaskTemplateManager.getTaskGeneralInfoFromDatabase()");
    return false;
  }


  public String sqlStatementSubstitution( String aStatement, String symbolName, String value )
  {
    RdmDebug.entryExit("TaskTemplateManager.sqlStatementSubstitution()");

    // The value is inserted into the statement text as given.
    return RdmUtil.substituteSubstring( aStatement, symbolName, value );
  }

  /**
   * Sends a command with no inputs and no completion listener; on the success code it returns
   * output 0 as a String array, and on any other code it returns null without a dialog.
   */
  public String[] retrieveDirectorInventoryList()
  {
    RdmDebug.entry("TaskTemplateManager.retrieveDirectorInventoryList()");

    String[] cmdListArray = null;

  Command command = null;
  command = new Command(16762L);
  command.SetDestinationAddress("RDMSystemEngine");
  syncSend(command);

    if (command.ReturnCode() != 8280L)
  {
  RdmDebug.exit( new StringBuffer("TaskTemplateManager.retrieveDirectorInventoryList() error return").append(command.ReturnCode()).toString());
        return null;
  }
  else
  {
  cmdListArray = (String[])getCommandOutputParameter(command, 0);
  }
  command = null;


  RdmDebug.exit("TaskTemplateManager.retrieveDirectorInventoryList()");

    return cmdListArray;
  }



  /**
   * Sends the task toid and returns output 0 as a String on the success code; any other code gives
   * null and only a log entry.
   */
  public String retrieveCommandList()
  {
    RdmDebug.entry("TaskTemplateManager.retrieveCommandList()");

       String returnValue = null;

    RdmDebug.debug("lTaskToid is " + this.lTaskToid);

  Command command = null;
  command = new Command(16675L);
  command.SetDestinationAddress("RDMSystemEngine");
  setCommandInputParameter(command, new Long(lTaskToid));


  syncSend(command);

    if (command.ReturnCode() != 8207L)
  {
  RdmDebug.exit( new StringBuffer("TaskTemplateManager.retrieveCommandList() error return").append(command.ReturnCode()).toString());
        return null;
  }
  else
  {
    returnValue = (String)getCommandOutputParameter(command, 0);
  }
  command = null;


    RdmDebug.exit("TaskTemplateManager.retrieveCommandList()");

    return returnValue;
  }

  /**
   * Builds the command without sending it; the caller passes it to sendTaskDataToServer. The three
   * builders of command 16684 differ in the leading Integer they add: 5 here, 4 for task data, and
   * 6 for delete.
   */
  public Command prepareSendingUserParamAdderInfoToServer(UserParamAdderInfo aUpaInfo)
  {


    RdmDebug.entry("TaskTemplateManager.prepareSendingUserParamAdderInfoToServer()");

    Command command = new Command(16684L);
    command.SetDestinationAddress("RDMSystemEngine");
    command.setCommandCompleteListener(this);
    setCommandInputParameter(command, new Integer(5));
    setCommandInputParameter(command, aUpaInfo);


    RdmDebug.exit("TaskTemplateManager.prepareSendingUserParamAdderInfoToServer()");
    return command;
  }

  /**
   * Only the leading Integer is added, so the caller appends the task data before sending.
   */
  public Command prepareSendingTaskDataToServer()
  {
    RdmDebug.entry("TaskTemplateManager.prepareSendingTaskDataToServer()");

    Command command = new Command(16684L);
    command.SetDestinationAddress("RDMSystemEngine");
    command.setCommandCompleteListener(this);
    setCommandInputParameter(command, new Integer(4));

    RdmDebug.exit("TaskTemplateManager.prepareSendingTaskDataToServer()");
    return command;
  }

  /**
   * Sends a prepared command and returns true on the success code. Otherwise it builds a message
   * for IPC failure, timeout or a server error, shows it in a dialog titled with the task name,
   * and returns false.
   */
  public boolean sendTaskDataToServer(Command command)
  {
    RdmDebug.entry("TaskTemplateManager.sendTaskDataToServer()");

      String errMsg = null;

      syncSend(command);
    if ( command.ReturnCode() == 8211L )
      {
        RdmDebug.exit("TaskTemplateManager.sendTaskDataToServer(OK)");
        return true;
      }

    else if ( isIpcCommandFail() )
      errMsg = rdmResourceBundle.getMessage("RDM_jopTaskUpdate_Fail")
          + rdmResourceBundle.getMessage("RDM_errIpcCommand_FailUnknown");
    else if ( isIpcCommandTimeout() )
      errMsg = rdmResourceBundle.getMessage("RDM_jopTaskUpdate_Fail")
          + rdmResourceBundle.getMessage("RDM_errIpcCommand_Timeout");
    else
    {
      // The server returns a resource key as output 0, not display text; when it is missing, a
      // generic service-node key is used, and either key is looked up in the bundle.
      errMsg = (String)getCommandOutputParameter(command, 0);
      if (errMsg == null)
        errMsg = new String("RDM_errTaskUpdate_ServiceNodeException");
      errMsg = rdmResourceBundle.getMessage( "RDM_jopTaskUpdate_Fail" )
                   + rdmResourceBundle.getMessage(errMsg);
    }

    JOptionPane.showMessageDialog( this, errMsg, rdmResourceBundle.getMessage("RDM_jopTaskUpdate_Title")
                       + " for the task " + strTaskName, JOptionPane.ERROR_MESSAGE );

    RdmDebug.exit("TaskTemplateManager.sendTaskDataToServer(fail)");
    return false;

  }

  // command for deleteTaskInstance
  protected void processDeleteTaskInstance()  {

      Command command = null;
    String errMsg = null;

    RdmDebug.entry("TaskTemplateManager.processDeleteTaskInstance()");
      RdmDebug.debug("toid = " + lTaskToid);

    int confirm = JOptionPane.showConfirmDialog(this, rdmResourceBundle.getMessage("RDM_jopDeleteTaskInstance_Confirm"),
                            rdmResourceBundle.getMessage("RDM_jopDeleteTaskInstance_Title"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
    if ( confirm != JOptionPane.YES_OPTION ) {
       RdmDebug.exit("TaskTemplateManager.processDeleteTaskInstance()");
       return;
    }

      // The inputs, in order: the Integer 6, the task toid, the task id string, and the template
      // id widened to a Long.
      command = new Command(16684L);
    command.SetDestinationAddress("RDMSystemEngine");

    setCommandInputParameter(command, new Integer(6));
    setCommandInputParameter(command, new Long(lTaskToid));
    setCommandInputParameter(command, sTaskID);
    setCommandInputParameter(command, new Long(iRdmTemplateId));


    syncSend(command);

      // Uses the same success code as sendTaskDataToServer; on success nothing is shown.
      if ( command.ReturnCode() == 8211L )
      {
        RdmDebug.exit("TaskTemplateManager.processDeleteTaskInstance(OK)");
      }
    else
    {
      if ( isIpcCommandFail() )
      {
        errMsg = rdmResourceBundle.getMessage("RDM_jopDeleteTaskInstance_Fail")
          + rdmResourceBundle.getMessage("RDM_jopIpcCommand_SyncSend")
          + rdmResourceBundle.getMessage("RDM_errIpcCommand_FailUnknown");
      }
      else if ( isIpcCommandTimeout() )
      {
        errMsg = rdmResourceBundle.getMessage("RDM_jopDeleteTaskInstance_Fail")
          + rdmResourceBundle.getMessage("RDM_jopIpcCommand_SyncSend")
          + rdmResourceBundle.getMessage("RDM_errIpcCommand_Timeout");
      }
        else
        {
          Vector list = null;
          // Output 0 is a Vector of resource keys. The task-is-part-of-script key consumes the
          // next element as plain text, appended as is and followed by a newline. For example,
          // ["RDM_errX", "RDM_errDeleteTaskInstance_TaskIsPartOfScript", "Backup"] gives the fail
          // text, then "    " and the text for RDM_errX, then "    ", the text for the script key,
          // "Backup" and a newline.
          list = (Vector)getCommandOutputParameter(command, 0);

          StringBuffer errMsgbuf = null;
          String keyError = null;
          if ( list != null )
        {
        errMsgbuf = new StringBuffer(rdmResourceBundle.getMessage("RDM_jopDeleteTaskInstance_Fail"));
        int i = 0;
        while ( i < list.size() )
           {
          keyError = (String)list.get(i);
          errMsgbuf.append("    ");
          errMsgbuf.append(rdmResourceBundle.getMessage(keyError));
          if(keyError.equals("RDM_errDeleteTaskInstance_TaskIsPartOfScript"))
            {
          keyError = (String)list.get(++i);
            errMsgbuf.append(keyError);
            errMsgbuf.append('\n');
          }
          i = i + 1;
           }

          errMsg = errMsgbuf.toString();
          errMsgbuf = null;
        }
        else
        {
          // With no key list, a generic failure text is shown and the return code is logged.
          errMsg = rdmResourceBundle.getMessage("RDM_errIpcCommand_FailUnknown");
          RdmDebug.error("delete Task fail with unknown returnCode(decimal) is " + command.ReturnCode());
        }
      }

        JOptionPane.showMessageDialog( this, errMsg, rdmResourceBundle.getMessage("RDM_jopDeleteTaskInstance_Title")
                                         + " for the task " + strTaskName, JOptionPane.ERROR_MESSAGE );
      RdmDebug.exit("TaskTemplateManager.processDeleteTaskInstance(fail)");
    }

  }

/**
 * Sends the package name and returns output 0 as a File array on the success code. For any other
 * code it shows an error dialog titled for the command list editor and returns null; one return
 * code has its own null-output message.
 */
public File[] getFilesForImage(String pkgName) {
    RdmDebug.exit("TaskTemplateManager.getFilesForImage");
    File[] files = null;
    Command command = new Command(16761L);
    command.SetDestinationAddress("RDMSystemEngine");
    command.setCommandCompleteListener(this);

  setCommandInputParameter(command, pkgName);
  syncSend(command);

  if (command.ReturnCode() == 8278L) {
      files = (File[]) getCommandOutputParameter(command, 0);
      return files;
  }
  else
  {
    String resultErrMsg = null;
    if (isIpcCommandFail())
      resultErrMsg = rdmResourceBundle.getMessage("RDM_jopCmdList_Fail")
          + rdmResourceBundle.getMessage("RDM_errIpcCommand_FailUnknown");
    else if (isIpcCommandTimeout())
      resultErrMsg = rdmResourceBundle.getMessage("RDM_jopCmdList_Fail")
          + rdmResourceBundle.getMessage("RDM_errIpcCommand_Timeout");
    else if (command.ReturnCode() == 8279L)
      resultErrMsg = rdmResourceBundle.getMessage("RDM_jopCmdList_Fail")
          + rdmResourceBundle.getMessage("RDM_jopCmdList_Null_Output");
    else
      resultErrMsg = rdmResourceBundle.getMessage("RDM_jopCmdList_Fail")
          + rdmResourceBundle.getMessage("RDM_errTaskUpdate_ServiceNodeException");

    JOptionPane.showMessageDialog(this, resultErrMsg, rdmResourceBundle
        .getMessage("RDM_CommandListEditorWizard_Title"), JOptionPane.ERROR_MESSAGE);
  }
    RdmDebug.exit("TaskTemplateManager.getFilesForImage");
    return files;
  }

  /**
   * Lookup toid of a given template in database
   * @param templateId
   * @return toid
   */
  public long getTemplateToidFromDatabase( long templateId )
  {
    // Returns the templateToid of the row with the given templateId, asserting that exactly one
    // row matches.
    RdmDebug.entry("TaskTemplateManager.getTemplateToidFromDatabase()");
    List results = null;

    String operation = "SELECT templateToid FROM template WHERE templateId = %1";
    operation = sqlStatementSubstitution( operation,
        "%1", String.valueOf(templateId));
    results = queryDb( operation, "com.ibm.rdm.base.DbColumnReturnSingleLong");
    RdmDebug.debug("getTemplateToidFromDatabase " + operation + ' ' + results.size());
    Assert.assertTrue( results.size() == 1 );
    // The single column is read through DbColumnReturnSingleLong, the row type named in the query
    // call.
    DbColumnReturnSingleLong value = (DbColumnReturnSingleLong)results.get(0);
    RdmDebug.exit("TaskTemplateManager.getTemplateToidFromDatabase()");
    return value.getValue();
  }

  // Classes for Class.forName()
  static Class longResultClass;
  /**
   * Caches the ClientMachineAttribute class used as the row type by
   * handleNoConfiguredSystemsForRun; resolved on first use.
   */
  static Class clientMachineAttributeClass;

  /**
   * Loads a class by name. With newInstance false it returns the element type of an array class,
   * so "[Lcom.ibm.rdm.template.stc.LongResult;" yields LongResult; with true it returns the loaded
   * class itself. A missing class becomes NoClassDefFoundError with the same message.
   */
  static Class class$(String type, boolean newInstance)
  {
    try
    {
      Class c = Class.forName(type);
      return (newInstance ? c : c.getComponentType());
    }
    catch (ClassNotFoundException ex)
    {
      String msg = ex.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  /**
   * Called by both constructors right after the superclass constructor.
   */
  private final void initFields()
  {
    sTaskParentID = null;
    taskGeneralInfo = null;
    sInstanceProperties = null;

    dimension = null;
    jobConfig = null;
  }
}
