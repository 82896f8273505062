package com.ibm.rdm.template.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RdmAuthentication;
import com.ibm.rdm.base.RdmVersion;
import com.ibm.rdm.dbaccess.bean.DbAccessRequestBean;
import com.ibm.rdm.dbaccess.bean.DbAccessResultBean;
import com.tivoli.twg.console.TWGTaskFrame;
import com.tivoli.twg.engine.TWGConServer;
import com.tivoli.twg.engine.TWGTaskActivator;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.CommandCompleteListener;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * This is the base frame for RDM task templates. It owns the service node used for IPC with the
 * RDM server processes and receives command completions as their listener.
 */
public abstract class TemplateManager extends TWGTaskFrame implements RDMConstants, RDMIpcConstants, CommandCompleteListener 
{
	//	the following constants define the file operation sent to the server when a local
	//	file is written onto the server in chunks.  OPEN_FILE_FOR_WRITING and
	//	DONE_WRITING_THE_FILE_CLOSE_IT mark the beginning and the end of the writing,
	//	ADD_MORE_CONTENT_TO_THE_OPEN_FILE is used to continue writing to the same file.
	public static final int OPEN_FILE_FOR_WRITING = 0xAD;
	public static final int ADD_MORE_CONTENT_TO_THE_OPEN_FILE = 0x61F;
	public static final int DONE_WRITING_THE_FILE_CLOSE_IT = 0x5;

	private boolean bIpcCommandFail;
	private boolean bIpcCommandTimeout;
	
	protected String strTaskName;
	protected int taskAction;
	
	//	Console side inter-process-communication service node 
	protected ServiceNode serviceNode;
	//	RDM data
	protected String sMenuItem;
	protected String sTemplateName;
	protected int iRdmTemplateId;
	protected long lTaskToid;
	//	The id of the task, returned by the server in CommandComplete(Command).
	protected String sTaskID;
	protected boolean bIsDisabled; //	if the task is disabled
	protected SubclassVerifyOnClose subclassVerifyOnClose;
	protected TWGTaskActivator taskActivator;
	
	protected PanelBase activePanel;
	protected RDMResourceBundle rdmResourceBundle; //	e.g. com.ibm.rdm.template.base.nls.BaseNLS
	
	//	if set this is the help topic id of this frame
	protected String sHelpTopicID;
	
	protected Dimension dimension;
	
	public boolean isIpcCommandFail() {
		return bIpcCommandFail;
	}
	
	public boolean isIpcCommandTimeout() {
		return bIpcCommandTimeout;
	}
	
	/**
	 * @return the {@link RDMResourceBundle} set at class construction time.
	 */
	public RDMResourceBundle getRdmResourceBundle() {
		RdmDebug.entry("TemplateManager.getRdmResourceBundle()");
		Assert.assertNotNull("RDMResourceBundle instance variable null", rdmResourceBundle);
		RdmDebug.exit("TemplateManager.getRdmResourceBundle()");
		return rdmResourceBundle;
	}
	
	/**
	 * Sets the background color of this frame to lightGray.
	 */
	public void setBackgroundFrameColor()
	{
		RdmDebug.entry("TemplateManager.setBackgroundFrameColor()");
		setBackground(Color.lightGray);
		RdmDebug.exit("TemplateManager.setBackgroundFrameColor()");
	}
	
	public Dimension getFrameSize() {
		RdmDebug.entry("TemplateManager.getFrameSize()");
		if (dimension != null) {
			RdmDebug.exit("TemplateManager.getFrameSize()");
			return dimension;
		}
		RdmDebug.exit("TemplateManager.getFrameSize()");
		// When no size has been set, a new 640 by 480 Dimension is returned on each call, so
		// callers may change it freely.
		return new Dimension(640, 480);
	}
	
	/**
	 * Sets the frame size returned by getFrameSize().
	 * @param dimension
	 */
	public void setFrameSize(Dimension dimension) {
		RdmDebug.entryExit("TemplateManager.setFrameSize()");
		this.dimension = dimension;
	}
	
	
	/** The Template Id is shown in the RdmTemplate table. */
	public int getTemplateId() {
		RdmDebug.entryExit("TemplateManager.getTemplateId()");
		return iRdmTemplateId;
	}
	
	/** Set an icon to represent the TaskTemplate */
	private final void setIcon()
	{
		RdmDebug.entry("TaskTemplateManager.setIcon()");
		ImageIcon imageIcon = 
			new ImageIcon(getClass().getResource("/com/ibm/rdm/template/base/TaskInstance.gif"));
		setIconImage( imageIcon.getImage() );
		RdmDebug.exit("TaskTemplateManager.setIcon()");	
	}
	
	/**
	 * The following method is for initialization of the manager class.
	 * @return - boolean -> ( true, success; false, failed. )
	 */
	public boolean pInit()
	{
		RdmDebug.entry("TemplateManager.pInit()");
		setIcon();
		boolean bIsOk = false; //	set based on whether or not can successfully init
		// The current time is appended to the node name so that several frames for the same
		// template each get their own service node name.
		try{
			//	Create a service node for the communication with the server.
			//	Naming strategy: Template manager name + service node + current time
			serviceNode = new ServiceNode( sTemplateName + "ServiceNode" + String.valueOf( System.currentTimeMillis() ) );
			if( serviceNode.Create() ) {
				RdmDebug.debug("ServiceNode Created: " + serviceNode.Name() );
				bIsOk = true;
			} else {
				RdmDebug.error("ServiceNode creation failed.");
			}
		} catch (BadServiceNodeImplException e) {
			RdmDebug.error("BadServiceNodeImplException " + e.getMessage() );
		} catch (ServiceNodeClosedException e) {
			RdmDebug.error("ServiceNodeClosedException " + e.getMessage() );
		} catch (ServiceNodeException e) {
			RdmDebug.error("ServiceNodeException " + e.getMessage() );
		}
		
		// The version check runs only if the service node was created, since RdmAuthentication
		// talks to the server through this manager.
		if( bIsOk ) {
			RdmAuthentication serverVersion = RdmAuthentication.getObject(this); 
			if( !serverVersion.isVersionMatch() ) {
				bIsOk = false;
				String sConsole = 
					RdmUtil.translateVersionToMarketString(serverVersion.getConsoleVersion());					
				String strDB;
				if( serverVersion.getServerVersion() == null ) {
					strDB = rdmResourceBundle.getMessage("RDM_jopAuthentication_Fail_UnknownServerVersion");
				} else {
					strDB = RdmUtil.translateVersionToMarketString(serverVersion.getServerVersion());
				}
				
				String strMessage = rdmResourceBundle.getMessage("RDM_jopAuthentication_Fail");
				strMessage = RdmUtil.sqlSubstituteSubstring(strMessage, "%1", sConsole);
				strMessage = RdmUtil.sqlSubstituteSubstring(strMessage, "%2", strDB);
				String strTitle = rdmResourceBundle.getMessage("RDM_jopAuthentication_Title");
				JOptionPane.showMessageDialog(this,
					strMessage,
					strTitle,
					JOptionPane.ERROR_MESSAGE );
			} else {
				bIsOk = true;
			}
		}
		
		//	ask the system engine about the task of this activator; a licensing failure disables the task
		taskActivator = getTaskActivator();
		Assert.assertNotNull("taskActivator = getTaskActivator(); return null");
		Command cmd =
			new Command( 16728L );
		cmd.SetDestinationAddress("RDMSystemEngine");
		cmd.setCommandCompleteListener( this );
		Long longTaskActivatorMoid = new Long(taskActivator.getTask().ObjectID());
		// The input parameter is the object id of the activator's task, wrapped as a Long so it
		// can be serialized.
		setCommandInputParameter( cmd, longTaskActivatorMoid );
		syncSend( cmd );
		
		// This code marks a licensing failure; it disables the task and also forces pInit to
		// return false, whatever the version check found.
		if( cmd.ReturnCode() == 8233L) {
			String strMessageLicense = rdmResourceBundle.getMessage("RDMSYS041E");
			String strTitleLicense = rdmResourceBundle.getMessage("RDMSYS040E"); 
			JOptionPane.showMessageDialog(this, strMessageLicense, strTitleLicense, JOptionPane.ERROR_MESSAGE);
			bIsOk = false;
			bIsDisabled = true;
		}
	
		RdmDebug.exit("TemplateManager.pInit()");
		return bIsOk;
	}
	
	/**
	 * Be used to release some resources.
	 */
	public void pCleanUp()
	{
		RdmDebug.entry("TemplateManager.pCleanUp()");
		try {
			RdmDebug.debug("ServiceNode closed." );
			// If pInit never ran, serviceNode is null and this call throws a NullPointerException,
			// which the catch clauses here do not handle.
			serviceNode.Close();
		} catch (ServiceNodeClosedException e) {
			RdmDebug.error("ServiceNodeClosedException " + e.getMessage() );
		} catch (ServiceNodeException e) {
			RdmDebug.error("ServiceNodeException " + e.getMessage() );
		} finally {
			if(serviceNode != null) {
				serviceNode = null;
			}
		}
		taskActivator = null;
		RdmDebug.exit("TemplateManager.pCleanUp()");
	}
	
	////	command methods
	
	/**
	 * Sends the given DbAccessRequestBean database request asynchronously to the
	 * RDMDbAccessServer.<br><br>
	 * 
	 * The result arrives in CommandComplete(Command) and can be gotten with the method
	 * getCommandOutputParameter.
	 * 
	 * @see DbAccessRequestBean
	 * 
	 * @param mode - int, not used
	 * @param additionalFlag - long, not used
	 * @return long, the Ipc command id
	 */
	public long sendRequestToDatabase(DbAccessRequestBean dbReg, int mode, long additionalFlag) 
	{
		RdmDebug.entry("TemplateManager.sendRequestToDatabase()");
		Command cmd = null;
		cmd = new Command(16665L);
		// The id is read before sending so that the caller can match it to the reply that arrives
		// later in CommandComplete.
		long lCmd = cmd.CmdId();
		cmd.SetDestinationAddress("RDMDbAccessServer");
		cmd.setCommandCompleteListener(this);
		setCommandInputParameter(cmd, dbReg);

		asyncSend( cmd );
		RdmDebug.exit("TemplateManager.sendRequestToDatabase()");
		return lCmd;
	}
	
	/**
	 * Sends the given database request and waits for the result.
	 * 
	 * @param mode - int, not used
	 * @return DbAccessResultBean, object returned by RdmDbAccessServer, or an empty one if the
	 * 	request failed
	 */
	public DbAccessResultBean sendSynchronousRequestToDatabase(DbAccessRequestBean dbReg, int mode) {
		RdmDebug.entry("TemplateManager.sendSynchronousRequestToDatabase()");
		Command command = null;
		DbAccessResultBean dbResult = null;
		command = new Command(16665L);
		command.CmdId();
		command.SetDestinationAddress("RDMDbAccessServer");
		command.setCommandCompleteListener(this);
		setCommandInputParameter(command, dbReg);
		syncSend( command );

		long lRC = command.ReturnCode();
		// Only this code counts as success; any other code, a timeout included, gives an empty
		// result bean instead of null, so callers can read it without a null check.
		if ( lRC == 8193L ){
			dbResult = (DbAccessResultBean) getCommandOutputParameter(command, 0);
		} else {
			RdmDebug.debug("Database return code not RDM_CMD_RETURN_OKAY" + lRC );
			dbResult = new DbAccessResultBean();
		}
		RdmDebug.exit("TemplateManager.sendSynchronousRequestToDatabase()");
		return dbResult;
	}
	
	/**
	 * 
	 * This is a helper method to shield the command and returnBean from the called.<br>
	 * This the "Select [column names] from" SQL query case.<br><br>
	 * 
	 * @param sql is a String representing a valid SQL query query in the form "select * from MyTestTable".
	 * There must be no terminating semicolon (";").
	 * @param objectQName is a String representing the Java type that will encapsulate the return columns of each row.
	 * @return An ArrayList the Java objects, one per row returned, containing the objects, one per column.
	 * 
	 * <br><br>Ex. usage: <code>
	 * ArrayList alReturn = queryDb( "select * from testTable1", "com.ibm.rdm.base.MyTable1" );
	 * </code>
	 */
	public ArrayList queryDb(String sql, String objectQName) {
		RdmDebug.entry("TemplateManager.queryDb()");
		DbAccessRequestBean dbReg = new DbAccessRequestBean();
		dbReg.setAccessType(12291);
		dbReg.setSqlStatement(sql);
		dbReg.setObjectQName(objectQName);

		// 	the resulting objects are of the type given by objectQName;
		//	a missing list is returned as an empty one
		DbAccessResultBean resultReg = sendSynchronousRequestToDatabase(dbReg, 0);
		// A null list from the server becomes an empty one, so callers can always call size() on
		// the result.
		ArrayList result = resultReg.getQueryResultingObjects();
		
		if( result == null ) {
			result = new ArrayList();
		}
		RdmDebug.exit("TemplateManager.queryDb()");
		return result;
	}
	
	
	/**
	 * 
	 * This is a helper method to shield the command and DbAccessRequestBean from the caller.<br>
	 * This covers the SQL "update" or "delete", etc. case.
	 * 
	 * @param sql is the SQL statement to be run.
	 * @return the access return code of the result
	 * 
	 * <br><br>Ex. usage: 
	 * <code>int iRC = 
	 * updateDb("update RdmTaskInstance set status = "+2+" where Id = " +id);
	 * </code>
	 */
	public int updateDb(String sql) { 
		RdmDebug.entry("TemplateManager.updateDb()");
		DbAccessRequestBean dbReg = new DbAccessRequestBean();
		dbReg.setAccessType(12290);
		dbReg.setSqlStatement(sql);

		DbAccessResultBean resultBean = sendSynchronousRequestToDatabase(dbReg, 0);
		int accessReturnCode = resultBean.getAccessReturnCode();
		RdmDebug.exit("TemplateManager.updateDb()");
		return accessReturnCode;
	}

	public boolean batchUpdateDb(String[] sqlStatements) { 
		RdmDebug.entry("TaskTemplateManager.batchUpdateDb()");
		RdmDebug.debug("Batch size is = " + sqlStatements.length);
		DbAccessRequestBean dbReg = new DbAccessRequestBean();
		dbReg.setAccessType(12294);
		dbReg.setSqlBatchStatements(sqlStatements);

		//	this returns false if the update failed, otherwise
		//	this returns true
		DbAccessResultBean resultBean = sendSynchronousRequestToDatabase(dbReg, 0);
		// Only this access return code counts as success for a batch; any other code is logged
		// together with the server's error message.
		if (resultBean.getAccessReturnCode() == 16385) {
			RdmDebug.exit("TaskTemplateManager.batchUpdateDb()");
			return true;
		}
		RdmDebug.error("runDbQuery error - error on query " + resultBean.getErrorMessage() + resultBean.getAccessReturnCode());
		RdmDebug.exit("TaskTemplateManager.batchUpdateDb()");
		return false;
	}

	
	////	DbAccess command
	
	/**
	 * Sends the given DbAccessRequestBean database request asynchronously to the
	 * RDMDbAccessServer.<br><br>
	 * 
	 * The result arrives in CommandComplete(Command) and can be gotten with the method
	 * getCommandOutputParameter.
	 * 
	 * @see DbAccessRequestBean
	 * 
	 * @param mode int, not used
	 * @return always true
	 */
	public boolean sendRequestToDatabase(DbAccessRequestBean dbReg, int mode) 
	{
		RdmDebug.entry("TemplateManager.sendRequestToDatabase()");
		Command cmd = null;
		cmd = new Command(16665L);
		cmd.SetDestinationAddress("RDMDbAccessServer");
		cmd.setCommandCompleteListener(this);
		setCommandInputParameter(cmd, dbReg);

		asyncSend( cmd );
		RdmDebug.exit("TemplateManager.sendRequestToDatabase()");
		return true;
	}
	
	/**
	 * Sends the command to the server without waiting for the command results
	 */
	public void asyncSend(Command cmd) {
		RdmDebug.entry("TemplateManager.asyncSend()");

		try {
			if( serviceNode.SendAsynchCommand(cmd) == false ) {
				RdmDebug.error("-- SendAsynchCommand failed." );
			}
		} catch (ServiceNodeClosedException e) {
			RdmDebug.error("-- ServiceNodeClosedException: " + e.getMessage() );
		} catch (InterruptedException e) {
			RdmDebug.error("-- InterruptedException: " + e.getMessage() );
		} catch (ServiceNodeException e) {
			RdmDebug.error("-- ServiceNodeException: " + e.getMessage() );
		}
		RdmDebug.exit("TemplateManager.asyncSend()");
	}
	
	/**
	 * Sends the command to the server and waits until the command is complete.  Returns false 
	 * if an error occured, such as a SN closed exception or an interrupted exception.
	 * 
	 * @param cmd
	 * @return boolean true if the command returned successfully, false otherwise
	 */
	public boolean syncSend(Command cmd) {
		RdmDebug.entry("TemplateManager.syncSend()");
		boolean bIsOk = true; //	set if failed in send
		//	set here to false for this sync send, but the method CommandComplete(Command) sets these to true
		//	on a failure or a timeout
		bIpcCommandFail = false;
		bIpcCommandTimeout = false;
		//	keep the command from timing out prematurely, put it to at least 4 minutes
		if( cmd.TimeOut() < 240000 ) 
			cmd.SetTimeOut( 240000 );
		try {
			// A false result from SendCommand is only logged and still leaves bIsOk true, so a
			// true return means only that no exception was thrown; callers check ReturnCode to
			// learn the outcome.
			if( serviceNode.SendCommand(cmd) == false ) {
				RdmDebug.error("-- SendsynchCommand failed." );
			}
		} catch (ServiceNodeClosedException e) {
			RdmDebug.error("-- ServiceNodeClosedException: " + e.getMessage() );
			bIsOk = false;
		} catch (InterruptedException e) {
			RdmDebug.error("-- InterruptedException: " + e.getMessage() );
			bIsOk = false;
		} catch (ServiceNodeException e) {
			RdmDebug.error("-- ServiceNodeException: " + e.getMessage() );
			bIsOk = false;
		}
		RdmDebug.exit("TemplateManager.syncSend()");
		return bIsOk;
	}

	protected Object getCommandInputParameter( Command cmd, int iPos ) {
		RdmDebug.entry("TemplateManager.getCommandInputParameter()");
		Object o = null;
		try {
			o = cmd.GetObjectFromInputParm( iPos );
		} catch (ObjectStreamException e) {
			TWGRas.error(4294967296L, "ObjectStreamException " + e.getMessage() );
		} catch (ClassNotFoundException e) {
			TWGRas.error(4294967296L, "ClassNotFoundException " + e.getMessage() );
		}
		RdmDebug.exit("TemplateManager.getCommandInputParameter()");
		return o;
	}
	
	
	/** Returns the Command Output Parameter at the given position.  To get at the first command output
	 * parameter, call this method with 0 as the second argument.  
	 * @param cmd is the Command returned from the command call.
	 * @param iPos is an int representing the position of the object parameter returned within the command.
	 * @return Object, the command output parameter found at the specified position, iPos, or null on error.
	 * **/
	public Object getCommandOutputParameter( Command cmd, int iPos ) {
		RdmDebug.entry("TemplateManager.getCommandOutputParameter()");
		Object o = null;
		try {
			o = cmd.GetObjectFromOutputParm( iPos );
		} catch (ObjectStreamException e) {
			TWGRas.error(4294967296L, "ObjectStreamException " + e.getMessage() );
		} catch (ClassNotFoundException e) {
			TWGRas.error(4294967296L, "ClassNotFoundException " + e.getMessage() );
		}
		RdmDebug.exit("TemplateManager.getCommandOutputParameter()");
		return o;
	}

	/** Add one command parameter object to the output list. */
	protected boolean setCommandOutputParameter(Command cmd, Object o) {
		RdmDebug.entry("TemplateManager.setCommandOutputParameter()");
		boolean bReturn = false;
		try {
			cmd.AddObjectAsOutputParm( o );
			bReturn = true;
		} catch (NotSerializableException e) {
			TWGRas.error(4294967296L, "NotSerializableException " + e.getMessage() );
		}
		RdmDebug.exit("TemplateManager.setCommandOutputParameter()");
		return bReturn;
	}
	
	/** Add one command parameter object to input list.
	 * @param cmd is the Command the parameter is added to.
	 * @param o is a serializable Object to be passed to the server side 
	 * **/
	public boolean setCommandInputParameter(Command cmd, Object o) {
		RdmDebug.entry("TemplateManager.setCommandInputParameter()");
		boolean bReturn = false;
		try {
			cmd.AddObjectAsInputParm( o );
			bReturn = true;
		} catch (NotSerializableException e) {
			TWGRas.error(4294967296L, "NotSerializableException " + e.getMessage() );
		}
		RdmDebug.exit("TemplateManager.setCommandInputParameter()");
		return bReturn;
	}

	/**
	 * This method is used to receiving the command result asynchronously.
	 * @see com.tivoli.twg.libs.CommandCompleteListener
	 * @param cmd
	 */
	public void CommandComplete(Command cmd) {
		RdmDebug.entry("TemplateManager.CommandComplete()");
		// The return code is a long narrowed to int before the switch; every code listed here fits
		// in an int, so the cast keeps their values.
		switch((int)cmd.ReturnCode()) {
			case 8193:
			case 8195:
			case 8197:
			case 8198:
			case 8199:
			case 8203:
			case 8209:
			case 8210:
			case 8211:
			case 8212:
			case 8226:
			case 8232:
			case 8233:
			case 8234:
			case 8238:
			case 8251:
			case 8262:
				//	do nothing
				break;
			//	the server side TaskUpdateRunner reported a failure
			case 8265:
				RdmDebug.debug("TemplateManager.commandComplete()" +
					"ServerSide TaskUpdateRunner returned CMD_RETURN_TASKDATA_UPDATE)FAIL." +
					"\n-- cmd.ReturnCode(): " + cmd.ReturnCode() );
				break;
			case 8194:
				RdmDebug.error("TemplateManager.commandComplete()" +
					"ServerSide CMD_RETURN_FAIL occurs." +
					"\n-- cmd.ReturnCode(): " + cmd.ReturnCode() );
				break;
			// The timeout code is the only case that sets bIpcCommandTimeout, and
			// getServerAuthentication reads that flag after a sync send.
			case -65534:
				bIpcCommandTimeout = true;
				String sErrorMsg =
					"TemplateManager.commandComplete()" +
					"Timeout occurs." +
					"\n-- cmd.ReturnCode(): " + cmd.ReturnCode();
				RdmDebug.error(sErrorMsg);
				break;
			//	the server returned the task object id and the task id
			case 8196:
				lTaskToid = ((Long)getCommandOutputParameter(cmd, 0)).longValue(); 
				sTaskID = (String)getCommandOutputParameter(cmd, 1);
				break;
			// Any return code not listed above counts as a failure and sets bIpcCommandFail, which
			// getServerAuthentication checks after its sync send.
			default:
				bIpcCommandFail = true;
				sErrorMsg = "TemplateManager.commandComplete()" +
					"Error occurs." +
					"\n-- cmd.ReturnCode(): " + cmd.ReturnCode();
				RdmDebug.error(sErrorMsg);
		}
		
		RdmDebug.exit("TemplateManager.CommandComplete()");
	}
	
	/**
	 * Handles the incoming data from the database, may be
	 * overridden by the class extending this class.
	 * @param result - the result retrieved
	 */
	protected void haveDbResults( DbAccessResultBean result ) {
		RdmDebug.entryExit("TemplateManager.haveDbResults()");
	}

	/**
	 * Handles failed requests to the database, may be
	 * overridden by the class extending this class.
	 * @param iBdRequestMode the mode in which the request was made.
	 */
	protected void dbRequestFailed( int iBdRequestMode ) {
		RdmDebug.entryExit("TemplateManager.dbRequestFailed()");
	}
	
	/**
	 * Get the LongValueSet contains the array of the client id that will run the task.
	 * @return LongValueSet
	 * @see com.tivoli.twg.libs.LongValueSet
	 */
	public LongValueSet getClientList() {
		RdmDebug.entryExit("TemplateManager.getClientList()");
		return taskActivator.getMoid();
	}
	
	/**
	 * Get the LongValueSet contains the array of the client machine id that will run the task.
	 * @return LongValueSet, always null here
	 * @see com.tivoli.twg.libs.LongValueSet
	 */
	protected LongValueSet getClientMachineList() {
		RdmDebug.entry("TemplateManager.getClientMachineList()");
		LongValueSet longValueSet = null;
		RdmDebug.exit("TemplateManager.getClientMachineList()");
		return longValueSet;
	}

	/**
	 * Be used to retrieve service node by TaskTemplateManager sub-classes.
	 * @return ServiceNode
	 */
	public ServiceNode GetLocalServiceNode()
	{
		RdmDebug.entry("TemplateManager.GetLocalServiceNode()");
		if( serviceNode != null ) {
			RdmDebug.exit("TemplateManager.GetLocalServiceNode()");
			return serviceNode;
		} else {
			RdmDebug.error("serviceNode requested and non present" );
			RdmDebug.exit("TemplateManager.GetLocalServiceNode()");
			return null;
		}
	}

	/** Doubles single quotes so that the value can be placed inside an SQL string literal. */
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * Adds a System Parameter to the Rdm System Parameters table 
	 * using the updateDb SQL insert.  Default parameter control to false.
	 * 
	 * @param name - A string identifier used wit this parameter. 
	 * @param value - An arbitrary String value that is allotted for to this parameter 
	 * @see #updateDb
	 * @return the result of updateDb. 
	 */
	public int addSystemParm(String name, String value) {
		RdmDebug.entryExit("TemplateManager.addSystemParm()");
		return addSystemParm(name, value, 0);
	}
	
	/**
	 * Adds a System Parameter to the Rdm System Parameters table 
	 * using the updateDb SQL insert.
	 * 
	 * @param name - A string identifier used wit this parameter. 
	 * @param value - An arbitrary String value that is allotted for to this parameter
	 * @param bUserCanModify - defines if the user may modify a given system parameter 0 = false, 1 = true.
	 * @see #updateDb
	 * @return the result of updateDb.
	 */
	public int addSystemParm(String name, String value, int bUserCanModify) {
		RdmDebug.entry("TemplateManager.addSystemParm()");		
		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append("insert into ");
		queryBuffer.append("RdmSystemParms");
		// The insert gives no column list, so the values must follow the table's column order:
		// name, value, then the modify flag.
		queryBuffer.append(" values ('");
		queryBuffer.append(escapeSqlLiteral(name));
		queryBuffer.append("', '");
		queryBuffer.append(escapeSqlLiteral(value));
		queryBuffer.append("', ");
		queryBuffer.append(bUserCanModify);
		queryBuffer.append(')');
		RdmDebug.exit("TemplateManager.addSystemParm()");
		return updateDb(queryBuffer.toString());
	}

	/**
	 * Updates an already existing System Parameter in the Rdm System Parameters table 
	 * using the updateDb SQL update.  Default parameter control to false.
	 * 
	 * @param name - A string identifier used wit this parameter. 
	 * @param value - An arbitrary String value that is allotted for to this parameter
	 * @see #updateDb
	 * @return the result of updateDb.
	 */
	public int updateSystemParm(String name, String value) {
		RdmDebug.entryExit("TemplateManager.updateSystemParm()");		
		return updateSystemParm(name, value, 0);
	}
	
	/**
	 * Updates an already existing System Parameter in the Rdm System Parameters table 
	 * using the updateDb SQL update.
	 * 
	 * @param name - A string identifier used wit this parameter. 
	 * @param value - An arbitrary String value that is allotted for to this parameter
	 * @param bUserCanModify - defines if the user may modify a given system parameter 0 = false, 1 = true.
	 * @see #updateDb
	 * @return the result of updateDb.
	 */
	public int updateSystemParm(String name, String value, int bUserCanModify) {
		RdmDebug.entry("TemplateManager.updateSystemParm()");		
		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append("update ");
		queryBuffer.append("RdmSystemParms");
		queryBuffer.append(" set ");
		queryBuffer.append("ParmValue");
		queryBuffer.append(" = '");
		queryBuffer.append(escapeSqlLiteral(value));
		queryBuffer.append("', ");
		queryBuffer.append("bUserCanModify");
		queryBuffer.append(" = ");
		queryBuffer.append(bUserCanModify);
		queryBuffer.append(" where "); 
		queryBuffer.append("Name");
		queryBuffer.append(" = '");
		queryBuffer.append(escapeSqlLiteral(name));
		queryBuffer.append('\'');
		RdmDebug.exit("TemplateManager.updateSystemParm()");
		return updateDb(queryBuffer.toString());
	}

	/**
	 * Gets the Rdm System Parameter matching the desired "String name" to the table 
	 * using the queryDb SQL select.
	 * 
	 * @see #queryDb
	 * @param name - A string identifier used to extact from the Rdm System Parameter table.
	 * @return a String representing the parameter value, null if it does not exist 
	 */
	public String getSystemParm(String name) {
		RdmDebug.entry("TemplateManager.getSystemParm()");
		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append("select ");
		queryBuffer.append("ParmValue");
		queryBuffer.append(" from ");
		queryBuffer.append("RdmSystemParms");
		queryBuffer.append(" where ");
		queryBuffer.append("Name");
		queryBuffer.append(" = '");
		queryBuffer.append(escapeSqlLiteral(name));
		queryBuffer.append('\'');
		String strReturn = null;
		ArrayList recordRef = queryDb(queryBuffer.toString(), "com.ibm.rdm.base.DbColumnReturnSingleString");
		//	will only find one
		if(recordRef.size()==1) {
			strReturn = 
				((DbColumnReturnSingleString)recordRef.get(0)).getValue();
		} else if(recordRef.size()==0) {
			//	this means it does not exist - eg the table has no parameter defined yet
			RdmDebug.error("requested non-existing parm" + name );
		} else {
			//	this should never happen.
			RdmDebug.error("unexpected result" + recordRef.size() + name );
		}
		RdmDebug.exit("TemplateManager.getSystemParm()");
		return strReturn;
	}

	
	/**
	 * Gets a boolean flag indicator, bUserCanModify, for the Rdm System Parameter matching
	 * the desired "String name" to the table using the queryDb SQL select.
	 * 
	 * @see #queryDb
	 * @param name - A string identifier used to extact from the Rdm System Parameter table.
	 * @return a boolean, true if the flag is 1
	 */
	public boolean isSystemParmUserModifiable(String name) {
		RdmDebug.entry("TemplateManager.isSystemParmUserModifiable()");
		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append("select ");
		queryBuffer.append("bUserCanModify");
		queryBuffer.append(" from ");
		queryBuffer.append("RdmSystemParms");
		queryBuffer.append(" where ");
		queryBuffer.append("Name");
		queryBuffer.append(" = '");
		queryBuffer.append(escapeSqlLiteral(name));
		queryBuffer.append('\'');
		ArrayList recordRef = queryDb(queryBuffer.toString(), "com.ibm.rdm.base.DbColumnReturnSingleLong");
		//	will only find one
		if(recordRef.size()==1) {
			long flag = ((DbColumnReturnSingleLong)recordRef.get(0)).getValue();
			// Only 1 and 0 are recognised. Any other flag value, a missing row, or several rows
			// all return false.
			if(flag == 1L) {
				RdmDebug.exit("TemplateManager.isSystemParmUserModifiable()");
				return true;
			} else if(flag == 0L) {
				RdmDebug.exit("TemplateManager.isSystemParmUserModifiable()");
				return false;
			}
		} else if(recordRef.size()==0) {
			//	this means it does not exist - eg the table has no parameter defined yet
			RdmDebug.error("requested non-existing parm" + name );
		} else {
			//	this should never happen.
			RdmDebug.error("unexpected result" + recordRef.size() + name );
		}
		RdmDebug.exit("TemplateManager.isSystemParmUserModifiable()");
		return false;
	}				

	/**
	 * Associate a JComponent of the GUI with a help topic id string.
	 */
	public void setHelpContext(JComponent jcomponent, String idString) {
		RdmDebug.entryExit("TemplateManager.setHelpContext()");
		getHelpContext().addHelp(jcomponent, idString);
	}

	/**
	 * Sets the help topic id string, sHelpTopicID.
	 * 
	 * @param sID the help topic id
	 */
	public void setHelpString(String sID) {
		RdmDebug.entryExit("TemplateManager.setHelpString()");
		sHelpTopicID = sID;
	}

	/**
	 * Retrieves the help topic id string, sHelpTopicID.
	 * 
	 * @return String the help topic id.
	 */
	public String getHelpString() {
		RdmDebug.entryExit("TemplateManager.getHelpString()");
		return sHelpTopicID;
	}
	
	public long getNextTableKey(String sTableName) {
		Command cmd = null;
		cmd = new Command(16688L);
		cmd.CmdId();
		cmd.SetDestinationAddress("RDMSystemEngine");
		cmd.setCommandCompleteListener(this);
		setCommandInputParameter(cmd, sTableName);
		syncSend( cmd );
		Long returnValue = null;
		try {
			// If the output parameter cannot be read, returnValue stays null and longValue() below
			// throws a NullPointerException; the key is only valid after a successful reply.
			returnValue = (Long) cmd.GetObjectFromOutputParm(0);
		} catch (ObjectStreamException e) {
			RdmDebug.debug("TemplateManager.getNextTableKey - GetObjectFromOutputParm ObjectStreamException " + e.toString()); 
		} catch (ClassNotFoundException e) {
			RdmDebug.debug("TemplateManager.getNextTableKey - GetObjectFromOutputParm  ClassNotFoundException" + e.toString()); 
		}
		return returnValue.longValue();
	}

	/**
	 * This method creates a file on the server using the privileges of RDM.
	 * 
	 * @param sWhat is a String containing the file name.
	 * @param sPath is the path where the file should be written, converted to the server's path style.
	 * @param content is either the name of the local file containing the content,
	 *  in the case that inputFromFile is true, or the raw content to be written onto the server.
 	 * @param inputFromFile is a boolean.  If true, then content is treated as a local file name
 	 * and the file is sent to the server in chunks.  If false, then the content is sent as is.
 	 * 
 	 * @return boolean, true if successful, false if not successful. 
	 */
	public boolean createFileOnServer( String sWhat, String sPath, Object content, boolean inputFromFile)
	{
		RdmDebug.entry("TemplateManager.createFileOnServer()");
		boolean bReturn = true;
		//	in case still a windows machine and server is unix or vice-versa
		sPath = TemplateManager.makePathSeparatorMatchServerOSStyle(sPath);
		Command cmd = null;
		
		if( inputFromFile ) {
			int iFileOperation = OPEN_FILE_FOR_WRITING;
			
			try{
				FileInputStream fis = new FileInputStream(
					new File( (String)content) );
				String strServerFileHandle = null;
				
				//	send the file in chunks of up to 200000 bytes until done
				while( true ) {
					byte[] byteReadFileBuffer = new byte[200000];
					int iNumberReadFromTable = fis.read(byteReadFileBuffer);
					// The loop ends at end of stream; an empty file sends no chunk, so the close
					// command below goes out with a null server handle.
					if( iNumberReadFromTable == -1 ) {
						break;
					}
					cmd = new Command(16701L);
					cmd.SetDestinationAddress("RDMSystemEngine");
			
					//	filename
					setCommandInputParameter(cmd, sWhat);
					//	path, where the file should be written
					setCommandInputParameter(cmd, sPath);
					//	is the next field an actual file to be written.
					Boolean in = new Boolean(inputFromFile);
					setCommandInputParameter(cmd, in );
			
					Integer iFileOp = new Integer(iFileOperation);
					setCommandInputParameter(cmd, iFileOp); // file operations
					// The handle is null on the first chunk, which carries OPEN_FILE_FOR_WRITING;
					// every later chunk carries the handle returned by the first reply.
					setCommandInputParameter(cmd, strServerFileHandle); // server file handle
					setCommandInputParameter(cmd, byteReadFileBuffer); // file bytes
					setCommandInputParameter(cmd, new Integer(iNumberReadFromTable) ); // limit
			
					syncSend( cmd );
					if ( cmd.ReturnCode() == 8222L ) {
						//	the first reply carries the server file handle
						if( strServerFileHandle == null ) {
							try {
								strServerFileHandle = (String)cmd.GetObjectFromOutputParm(0);
							} catch (ClassNotFoundException e) {
								bReturn = false;
								break;
							}
						}
						// After the first chunk is accepted, every later chunk appends to the file
						// the server opened.
						iFileOperation = ADD_MORE_CONTENT_TO_THE_OPEN_FILE;
					} else {
						RdmDebug.exit( "TemplateManager.createFileOnServer() error return " + cmd.ReturnCode() );
						bReturn = false;
						break;
					}
				}
				// The close command is sent only if every chunk succeeded; on any failure the loop
				// breaks early and the server is never told to close.
				if( bReturn ) {
					fis.close();
            		
            		//	tell the server that the file is complete
            		cmd = new Command(16701L);
					cmd.SetDestinationAddress("RDMSystemEngine");
			
					//	file name
					setCommandInputParameter(cmd, sWhat);
					//	path, where the file should be written
					setCommandInputParameter(cmd, sPath);
					//	is the next field an actual file to be written.
					setCommandInputParameter(cmd, new Boolean(inputFromFile) );
					//	done writing the file
					setCommandInputParameter(cmd, new Integer(DONE_WRITING_THE_FILE_CLOSE_IT) ); // file operations
					setCommandInputParameter(cmd, strServerFileHandle); // the server side handle for the file            				
					
					syncSend( cmd );
					if ( cmd.ReturnCode() != 8222L ) {
						RdmDebug.debug("TemplateManager.createFileOnServer() error return " + cmd.ReturnCode() );
						bReturn = false;
					}
				}
			} catch(IOException e) {
				RdmDebug.debug("Error reading from the file '" + (String)content
					+ "' inside the createFileOnServer method in com.ibm.rdm.template.base.TemplateManager "
					+ e.getMessage() );
				bReturn = false;
			}
		} else {
			//	uses the Object to be stuffed into one CMD
			cmd = new Command(16701L);
			cmd.SetDestinationAddress("RDMSystemEngine");
	
			//	filename
			setCommandInputParameter(cmd, sWhat);
			//	path, where the file should be written
			setCommandInputParameter(cmd, sPath);
			//	is the next field an actual file to be written.
			Boolean in = new Boolean(inputFromFile);
			setCommandInputParameter(cmd, in );
	
			setCommandInputParameter(cmd, content); // buffer
			
			syncSend( cmd );
			if ( cmd.ReturnCode() != 8222L ) {
				RdmDebug.exit("TemplateManager.createFileOnServer() error return " + cmd.ReturnCode());
				bReturn = false;
			}
		}
		
		RdmDebug.exit("TemplateManager.createFileOnServer()");
		return bReturn;
	}
	
	/**
	 * Returns a true if the RDM processes on the server report that the file "sPath" exists.
	 * 
	 * @param sPath the full file path, which must be explicit for the server
	 * @return if the file exists on the server
	 */
	public boolean fileExistOnServer( String sPath )
	{
		sPath = TemplateManager.makePathSeparatorMatchServerOSStyle(sPath);
		boolean bIsOk = false;
		Command cmd = new Command(16758L);
		cmd.SetDestinationAddress("RDMSystemEngine");
		
		//	path of the file to be checked
		setCommandInputParameter(cmd, sPath);
		
		syncSend( cmd );

		// Only this return code means the file exists; timeouts, IPC failures and every other code
		// give false.
		if ( cmd.ReturnCode() == 8275L ) {
			bIsOk = true;
		}
		
		return bIsOk;
	}
	
	public static String makePathSeparatorMatchServerOSStyle( String sPath )
	{
		if(TWGRas.isTraceRDM) {
			RdmDebug.entry("TemplateManager.makePathSeparatorMatchServerOSStyle(String), sPath = '" + sPath + '\'');
		}
		//	in case still a windows machine and server is unix or vice-versa
		String sToReturn = sPath; //	this is the default
		// A conversion happens only when the console and server OS differ; when they match, or
		// when the console is neither Windows nor Linux, the path is returned unchanged.
		if( TWGEnvironment.isWindows() ) {
			if( TWGConServer.isLinux() ) {
				//	windows to linux
				sToReturn = RdmUtil.pathStringToLinux(sPath);
			}
		} else if( TWGEnvironment.isLinux() ) {
			if( TWGConServer.isWindows() ) {
				//	linux to windows
				sToReturn = RdmUtil.pathStringToWindows(sPath);
			}
		}
		if(TWGRas.isTraceRDM) {
			RdmDebug.exit("TemplateManager.makePathSeparatorMatchServerOSStyle(String), value returned = '" + sToReturn + '\'');
		}
		return sToReturn;
	}

	public void setSubclassVerifyOnClose(SubclassVerifyOnClose subclassVerifyOnClose) {
		this.subclassVerifyOnClose = subclassVerifyOnClose;
	}
	
	/**
	 * For the operation 1 the subclass, if one is set, is asked to verify the close.
	 * @see com.tivoli.twg.console.TWGTaskFrame#verifyOnClose
	 */
	public boolean verifyOnClose(int iOperation) {
		boolean bReturn = true; //	default to true
		if( iOperation==1 ) {
			if( subclassVerifyOnClose != null ) {
				//	call method in sub class to ask user for save choice
				bReturn = subclassVerifyOnClose.subclassVerfiyOnClose();
			} else {
				// Without a subclass verifier the close is always allowed; operations other than 1
				// are never vetoed.
				bReturn = true;
			}
		}
		return bReturn;
	}
	
	/**
	 * Given a parm name as string of a parm, and the template id that this part of,
	 * find the parm id, which can be 0
	 * @param strParmName is a String containing the TemplateParameter.ParmName field to be 
	 * queried for.
	 * @param iTemplateId is the template id that the looked for parm should be part of
	 */
	public int getParmIdByParmName( String strParmName, int iTemplateId )
	{
		int iReturn = -1;
		StringBuffer sb = 
			new StringBuffer("select parmId from " + "TemplateParameter" +
				" where " +
				"ParmName" + " = '" + escapeSqlLiteral(strParmName) + '\'' +
				" and " + "templateId" + " = " +
				iTemplateId
				);
		ArrayList arylDbResults = queryDb(sb.toString(), "com.ibm.rdm.base.DbColumnReturnSingleLong");
		// The first row is taken when one exists, so a name with no match for the
		// template returns -1.
		if( arylDbResults.size() > 0 ) {
			iReturn = (int)((DbColumnReturnSingleLong)arylDbResults.get(0)).getValue();
		}
		return iReturn;
	}
	
	public RdmVersion getServerAuthentication( RdmVersion rdmVersionConsole )
	{
		RdmDebug.entry("TemplateManager.doAuthentication()");
		RdmVersion rdmVersionServer = null;
		Command curCommand = new Command( 16726L );
		curCommand.SetDestinationAddress("RDMSystemEngine");
		curCommand.setCommandCompleteListener( this );
		
		//	the class RdmVersion is Serializable
		setCommandInputParameter(curCommand, rdmVersionConsole);
		syncSend( curCommand );

		// This code is the server's reply to the version exchange; with any other code the method
		// returns null, and pInit's RdmAuthentication path reports the server version as unknown.
		if ( curCommand.ReturnCode() == 8232L ) {
			rdmVersionServer = (RdmVersion)getCommandOutputParameter(curCommand, 0);
		} else if( isIpcCommandFail() ) {
			JOptionPane.showMessageDialog(this, 
				rdmResourceBundle.getMessage("RDM_jopIpcCommand_SyncSend") +
					rdmResourceBundle.getMessage("RDM_errIpcCommand_FailUnknown"),
				rdmResourceBundle.getMessage("RDM_jopAuthentication_Title"),
				JOptionPane.ERROR_MESSAGE );
		} else if( isIpcCommandTimeout() ) {
			JOptionPane.showMessageDialog(this, 
				rdmResourceBundle.getMessage("RDM_jopIpcCommand_SyncSend") +
					rdmResourceBundle.getMessage("RDM_errIpcCommand_Timeout"),
				rdmResourceBundle.getMessage("RDM_jopAuthentication_Title"),
				JOptionPane.ERROR_MESSAGE );
		} else if( curCommand.ReturnCode() != 8195L && curCommand.ReturnCode() == 8232L ) {
			
		}
		
		RdmDebug.exit("TemplateManager.doAuthentication()");
		return rdmVersionServer;
	}
	
	/**
	 * Asks the system engine to delete the task status icons.
	 * @param longValueSetClientId
	 */
	public void deleteTaskStatusIcons(LongValueSet longValueSetClientId) {
		RdmDebug.entry("TemplateManager.deleteTaskStatusIcons()");
		Command command = new Command(16690L);
		command.SetDestinationAddress("RDMSystemEngine");
		setCommandInputParameter(command, longValueSetClientId);
		// Without this manager's node, as after pCleanUp, the command goes out through the task
		// frame's own service node, so icons can still be deleted after cleanup.
		if(serviceNode==null) {
			try {
				getTaskFrameServiceNode().SendAsynchCommand(command);
			} catch (ServiceNodeException e) {
				RdmDebug.error("ServiceNodeException " + e.getMessage() );
			} catch (InterruptedException e) {
				RdmDebug.error("InterruptedException " + e.getMessage() );
			}
		} else {
			asyncSend( command );
		}
		RdmDebug.exit("TemplateManager.deleteTaskStatusIcons()");
	}

	public void cancelSystemTask(LongValueSet longValueSetClientId) {
		RdmDebug.entry("TemplateManager.cancelSystemTask()");
		Command command = new Command(16697L);
		command.SetDestinationAddress("RDMSystemEngine");
		setCommandInputParameter(command, longValueSetClientId);
		// The same fallback as in deleteTaskStatusIcons lets a cancel be sent after pCleanUp has
		// cleared the service node.
		if(serviceNode==null) {
			try {
				getTaskFrameServiceNode().SendAsynchCommand(command);
			} catch (ServiceNodeException e) {
				RdmDebug.error("ServiceNodeException " + e.getMessage() );
			} catch (InterruptedException e) {
				RdmDebug.error("InterruptedException " + e.getMessage() );
			}
		} else {
			asyncSend( command );
		}
		RdmDebug.exit("TemplateManager.cancelSystemTask()");
	}
	
	/**
	 * Maps the menu item held in the field sMenuItem to its sub task code.
	 */
	protected int getSubTask( String sName )
	{
		// The sName argument is ignored and sMenuItem is matched without regard to case; if
		// sMenuItem is null this throws.
		RdmDebug.entryExit("TemplateManager.getSubTask(" + sMenuItem + ')');
		int iReturn = 0;
		if(sMenuItem.compareToIgnoreCase("NewTask")==0) {
			iReturn = 36;
		} else if(sMenuItem.compareToIgnoreCase("EditTask")==0) {
			iReturn = 37;
		} else if(sMenuItem.compareToIgnoreCase("DeleteTask")==0) {
			iReturn = 38;
		} else if(sMenuItem.compareToIgnoreCase("CopyTask")==0) {
			iReturn = 34;
		} else if(sMenuItem.compareToIgnoreCase("WizardNewTask")==0) {
			iReturn = 35;
		} else if(sMenuItem.compareToIgnoreCase("ConfigureSystems")==0) {
			iReturn = 39;
		} else if(sMenuItem.compareToIgnoreCase("InteractiveTask")==0 ||
			sMenuItem.compareToIgnoreCase("DDConfigureSystems")==0) {
			iReturn = 30;
		} else if(sMenuItem.compareToIgnoreCase("RunSystems")==0 || 
			sMenuItem.compareToIgnoreCase("DDRunSystems")==0) {
			iReturn = 31;
		} else if(sMenuItem.compareToIgnoreCase("TemplateProperties")==0) {
			iReturn = 20;
		} else if(sMenuItem.compareToIgnoreCase("DeleteIcons")==0) {
			iReturn = 21;
		} else if(sMenuItem.compareToIgnoreCase("CancelTask")==0) {
			iReturn = 22;
		} else if(sMenuItem.compareToIgnoreCase("RdmOnlineHelp")==0) {
			iReturn = 40;
		} else {
			RdmDebug.debug("subtask not recognised, returning TASK_NOT_RECOGNISED");
			iReturn = 41;
		}
		return iReturn;
	}

	/**
	 * This runs before any other setup in both constructors, so every field starts from a known
	 * value before the constructor fills in its own.
	 */
	private final void clearFields() {
		bIpcCommandFail = false;
		bIpcCommandTimeout = false;
		strTaskName = null;
		serviceNode = null;
		sMenuItem = null;
		sTemplateName = null;
		iRdmTemplateId = 0; //	can not be null, so set to zero
		lTaskToid = 0;
		sTaskID	= null;
		bIsDisabled = false;
		subclassVerifyOnClose = null;
		taskActivator = null;
		activePanel = null;
		rdmResourceBundle = null;
		sHelpTopicID = null;
		dimension = null;
	}

	public TemplateManager() {
		clearFields();
		RdmDebug.entryExit("TemplateManager.TemplateManager()");
	}

	public TemplateManager(boolean bStatic, String strTaskName, String sBundleName) {
		// This constructor passes false to the superclass and ignores bStatic; the task name is
		// stored as the template name used in the service node name.
		super(false);
		clearFields();
		RdmDebug.entry("TemplateManager.TemplateManager()");
		this.sTemplateName = strTaskName;
		RdmDebug.debug("Task Name is: " + strTaskName );
		// The base bundle is always loaded first, and a non-empty sBundleName replaces it; both
		// casts require the bundle to be an RDMResourceBundle.
		rdmResourceBundle = 
			(RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS");
		if ( sBundleName != null && sBundleName.length() != 0 ) {
			rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle(sBundleName);
		}
		RdmDebug.exit("TemplateManager.TemplateManager()");
	}
}
