/*
 * Drives the install or upgrade of one template and supplies the helpers a concrete subclass uses
 * to do it. install() decides the path by comparing the codebase version with either a version
 * passed to the constructor or the InstallComplete value stored in the template's Template row,
 * then calls the subclass's fresh, upgrade or recovery method. While work runs, the row holds an
 * in-progress marker, and it is overwritten with the codebase version only when the chosen path
 * succeeds. The remaining helpers build task property tables, SQL text and a statement batch that
 * is created, filled and executed in that order.
 */
package com.ibm.rdm.template.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.RdmVersion;
import com.ibm.rdm.base.RepositoryAccessBase;
import com.ibm.rdm.template.datacommon.TemplateInstallInfo;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGDefaultTask;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskCreationException;
import com.tivoli.twg.libs.TWGEnvironment;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

//------------------------------------------------------------------------------
public abstract class TemplateInstall extends RepositoryAccessBase implements TaskCommonConstants
{
	/**
	 * this method must be implemented by all subclasses of TemplateInstall
	 */
	public abstract boolean initInstall();	

	/**
	 * Returns true when nothing needed doing or the chosen path succeeded, and false when no
	 * Template row is found, an exception is thrown or no branch applies. The last case includes a
	 * stored version newer than this codebase, where success keeps its initial false.
	 */
	protected boolean install()
	{
		RdmDebug.entry("TemplateInstall.install()");

		boolean success = false;

		try
		{
			if (templateAlreadyExists())
			{		
				// The "Tools" and "ibm|rdm" names compare against rdmVersionCurrentlyInstalled,
				// which only the two-argument constructor sets. Every other name reads its version
				// from the Template row.
				if (sTemplateName.equals("Tools"))
				{
					// check for same version
					if (rdmVersionCurrentlyInstalled.versionsIdentical(RDMConstants.rdmVersionThisCodebase))
					{
						RdmDebug.exit("TemplateInstall.install(TOOLS) - same version");
						return true;
					}
					
					success = doUpgradeInstall();			
				}
				else if (sTemplateName.equals("ibm|rdm"))
				{
					// check for same version installed
					if (rdmVersionCurrentlyInstalled.versionsIdentical(RDMConstants.rdmVersionThisCodebase))
					{
						RdmDebug.exit("TemplateInstall.install(RDM) - same version");
						return true;
					}

					success = doUpgradeInstall();			
				}
				else
				{
					// 1) get template installvalue in orgin
					rdmVersionTemplateInstall = getTemplateInstallVersion();	
					// A null here means the query found no Template row for lTemplateId.
					if (rdmVersionTemplateInstall == null)
					{
						RdmDebug.exit("TemplateInstall.install(corrupted database)");
						return false;
					}
					
					RdmDebug.debug("TemplateInstall.already installed Version ("+ rdmVersionTemplateInstall.toString() +")");
					RdmDebug.debug("TemplateInstall.this run's codeBaseVersion is (" + RDMConstants.rdmVersionThisCodebase.toString() + ")");
					
					// 2) check for same version installed
					if (RDMConstants.rdmVersionThisCodebase.versionsIdentical(rdmVersionTemplateInstall))
					{
						RdmDebug.exit("TemplateInstall.install(" + sTemplateName + ") - same version");
						return true;
					}
					else
					{
						// 4) a previous upgrade did not finish
						if (rdmVersionTemplateInstall.versionsIdentical(RDMConstants.rdmVersionUpdateInProgress))
						{
							// An earlier upgrade stopped while the row still held the update
							// marker, so recovery runs first and the upgrade is then repeated. The
							// value install() returns reflects the upgrade call.
							RdmDebug.debug("TemplateInstall.install(" + sTemplateName + ") - redo failed upgrade");
							success = doRecoverUpgradeInstall();
							
							// doUpgradeInstall
							success = doUpgradeInstall();							
						}
						else
						{
							// 5) a previous fresh install did not finish
							if (rdmVersionTemplateInstall.versionsIdentical(RDMConstants.rdmVersionFreshInProgress))
							{
								// redo failed fresh install
								RdmDebug.debug("TemplateInstall.install(" + sTemplateName + ") - redo failed fresh install");
								// The fresh marker is written again before recovery, so a second
								// interruption is still detected as an unfinished fresh install on
								// the next run.
								setTemplateInstallVersion(RDMConstants.rdmVersionFreshInProgress);
								success = doRecoverFreshInstall();
			
								// do FreshInstall
								success = doFreshInstall();
							}
							else
							{
								// 6) doUpgradeInstall 4.1 and up
								if(RDMConstants.rdmVersionThisCodebase.versionNewerThanPassedIn(rdmVersionTemplateInstall))
								{
									// The update marker is stored before the upgrade starts, so a
									// crash during doUpgradeInstall is caught by the
									// update-in-progress branch on the next run.
									RdmDebug.debug("TemplateInstall.install(" + sTemplateName + ") - upgrade from 4.1 and up");
									
									// upgrade-install 4.1 and up
									setTemplateInstallVersion(RDMConstants.rdmVersionUpdateInProgress);
									success = doUpgradeInstall();	
								}
							}
						}		
					}
				}
			}
			else
			{
				RdmDebug.exit("TemplateInstall.install(" + sTemplateName + ") - fresh install this codebase");
				// No task with this template's id exists yet, so the fresh path runs without
				// reading any stored version.
				rdmVersionTemplateInstall = RDMConstants.rdmVersionFresh;
				success = doFreshInstall();
			}
			
			// The codebase version replaces the in-progress marker only after success, and only
			// when a template id has been set.
			if (success && (lTemplateId != 0L))
			{
				// set install OK
				updateTemplateInstallComplete(lTemplateId);
			}
		}
		catch (Exception ex)
		{
			// Any exception ends the attempt, and the success value reached so far is returned.
			RdmDebug.error("TemplateInstall - install - exception thrown", ex);
		}
		
		RdmDebug.exit("TemplateInstall.install(OK)");
		return success;
	}
	/**
	 * this method must be implemented by all subclasses of TemplateInstall
	*/
	public abstract boolean doFreshInstall();

	/**
	 * this method must be implemented by all subclasses of TemplateInstall
	*/
	public abstract boolean doUpgradeInstall();

	/**
	 * this method must be implemented by all subclasses of TemplateInstall
	*/
	public abstract boolean doRecoverFreshInstall();

	/**
	 * this method must be implemented by all subclasses of TemplateInstall
	*/
	public abstract boolean doRecoverUpgradeInstall();

	/**
	 * Templates cannot be removed; tells the user so.
	 *
	 */
	public boolean remove()
	{
		RdmDebug.entry("TemplateInstall.remove()");

		// The dialog has a null parent, so it is centred on the screen, and the method reports
		// true whatever the user does.
		JOptionPane.showMessageDialog(null, "The Template cannot be removed.");

		RdmDebug.exit("TemplateInstall.remove()");
		return true;
	}

	/**
	 * Example: "Tools" is checked as task id "ibm|rdm|Tools", while "ibm|rdm" itself is checked
	 * unchanged as the root id.
	 */
	public boolean templateAlreadyExists(String sTemplate)
	{
		RdmDebug.entry("TemplateInstall.templateAlreadyExists()1");
		
		String taskId = null;
		//---- build the task id
		if (sTemplate.equals("ibm|rdm"))
		{
			taskId = sTemplate;	
		}
		else
		{
			taskId  = "ibm|rdm|" + sTemplate;
		}
		
		//---- check if template already installed
		if (TWGTask.isTaskID(taskId))
		{
			RdmDebug.exit("TemplateInstall.templateAlreadyExists(true)1");
			return true;
		}
			
		RdmDebug.exit("TemplateInstall.templateAlreadyExists(false)1");
		return false;
	}

	/**
	 * Same check as the overload above, applied to sTemplateName. That field must be non-null,
	 * because equals is called on it.
	 */
	public boolean templateAlreadyExists()
	{
		RdmDebug.entry("TemplateInstall.templateAlreadyExists()2");
		
		String taskId = null;
		//---- build the task id
		
		if (sTemplateName.equals("ibm|rdm"))
		{
			taskId = "ibm|rdm";
		}
		else
		{
			taskId = "ibm|rdm|" + sTemplateName;	
		}
		
		//---- check if template already installed
		if (TWGTask.isTaskID(taskId))
		{
			RdmDebug.exit("TemplateInstall.templateAlreadyExists(true)2");
			return true;
		}
			
		RdmDebug.exit("TemplateInstall.templateAlreadyExists(false)2");
		return false;
	}

	public boolean templateInstallComplete()
	{
		// Returns the constant false and makes no database lookup.
		return false; 
	}

	/**
	 * Reads the same InstallComplete column as getTemplateInstallVersion but for any id. It
	 * returns null when no row matches and hands an empty stored value to RdmVersion unchanged,
	 * with no 4.1 fallback.
	 */
	public RdmVersion whichVersionOfTemplateWasCompletelyInstalled(long lTemplateId)
	{		
		RdmVersion rdmVersionCompletelyInstalled = null;
		
		String sqlStatement = "SELECT Template.installComplete " +
								"FROM Template " +
								"WHERE (Template.TemplateId = " + lTemplateId + ") ";
	

		ArrayList results = runDbQuery(sqlStatement, "com.ibm.rdm.template.datacommon.TemplateInstallInfo");
		
		if (results.size() != 0)
		{
			TemplateInstallInfo templateInstallInfo = 	(TemplateInstallInfo)results.get(0);
			String sCompleteVersion = templateInstallInfo.getInstalledVersion();			
			rdmVersionCompletelyInstalled = new RdmVersion(sCompleteVersion);
		}
		
		return rdmVersionCompletelyInstalled;
	}

	/**
	 * Fills the TWG task property table shared by the parent task and its template subtasks.
	 * Optional values are written only when non-null and non-empty, and both Client.0 and Client.1
	 * entries are always added.
	 */
	public static void setTaskPropDefaults(Properties props, String parentTaskID, String taskID, boolean addTitle, String resourceBundle, String gui, String helpTopicsMapping)
	{
		RdmDebug.entry("TemplateInstall.setTaskPropDefaults()");

		String taskPrefix = "";
		
		// Global task properties pertain to the parent task only
		if (parentTaskID == "PARENT")
		{
			// The PARENT branch gives the top-level task its own icons, an auto-loading server and
			// visibility flags. No ParentTaskID is set, so taskPrefix stays empty.
			props.setProperty("Icon.Small", "/com/ibm/rdm/template/base/rdm.gif");
			props.setProperty("Icon.Small.Selected", "/com/ibm/rdm/template/base/rdm.gif"); 
			props.setProperty("Icon.Large", "/com/ibm/rdm/template/base/rdmBig.gif");
			props.setProperty("Icon.Large.Selected", "/com/ibm/rdm/template/base/rdmBig.gif"); 
			props.setProperty("Server", "class:com.ibm.rdm.template.base.RDMServer | auto-load:true | sameJVM:true");
			props.setProperty("TaskIconHidden", "false");
			props.setProperty("TaskUnrestricted", "false");
			props.setProperty("ServericeNode", "RDMSystemEngine");
		}
		else
		{
			// Example: parent "ibm|rdm" with taskID "Tools" yields ParentTaskID "ibm|rdm" and
			// TaskID "ibm|rdm|Tools", and the server is not auto-loaded.
			props.setProperty("ParentTaskID",parentTaskID);
			taskPrefix = parentTaskID + '|';

			props.setProperty("Icon.Small", "/com/ibm/rdm/template/base/TaskTemplate.gif");
			props.setProperty("Icon.Small.Selected", "/com/ibm/rdm/template/base/TaskTemplate.gif"); 
			props.setProperty("Icon.Large", "/com/ibm/rdm/template/base/TaskTemplateBig.gif");
			props.setProperty("Icon.Large.Selected", "/com/ibm/rdm/template/base/TaskTemplateBig.gif"); 
			props.setProperty("Server", "class:com.ibm.rdm.template.base.RDMServer | auto-load:false | sameJVM:true");
		}

		//---------------------------------
		// Global and Local Task Properties
		//---------------------------------
		if (helpTopicsMapping != null && helpTopicsMapping != "") 
		{
			props.setProperty("helpTopicsMapping", helpTopicsMapping);
		}

		if (addTitle)
		{
			props.setProperty("Title", "TemplateTitle");
		}

		// taskPrefix is empty for the parent and "parent|" for a child, so the stored TaskID is
		// always the full pipe-separated path.
		if (taskID != null && taskID != "") 
		{
			props.setProperty("TaskID", taskPrefix + taskID);
		}

		if (resourceBundle != null && resourceBundle != "") 
		{
			props.setProperty("ResourceBundle", resourceBundle);
		}

		if (gui != null && gui != "") 
		{
			props.setProperty("GUI", "class:" + gui);
		}

		
		//--------------------
		// Default Task Client
		//--------------------
		props.setProperty("Client.0.Class", "com.tivoli.twg.engine.TWGNativeManagedObject");
		props.setProperty("Client.0.Bind", "Class");

		props.setProperty("Client.1.Class", "com.ibm.sysmgt.platform.Platform");
		props.setProperty("Client.1.Bind", "Class");
		
		RdmDebug.exit("TemplateInstall.setTaskPropDefaults()");
	}
	
	/**
	 * Adds one numbered subtask entry to a task property table. Example: taskIndex 3 writes keys
	 * such as "Subtask.3.ID" and "Subtask.3.Menu", so callers pick distinct indexes to avoid
	 * overwriting an earlier subtask.
	 */
	public static void addTaskPropSubtask(Properties props, String taskID, int taskIndex , String menu, String menuLocation, String context, String actions)
	{
		RdmDebug.entry("TemplateInstall.addTaskPropSubtask()");

		String index = Integer.toString(taskIndex);

		String taskIDProp = "Subtask." + index + ".ID";
		String menuProp = "Subtask." + index + ".Menu";
		String menuLocationProp = "Subtask." + index + ".MenuLocation";
		String contextProp = "Subtask." + index + ".Context";
		String actionsProp = "Subtask." + index + ".Actions";
		
		// The ID key is written unconditionally, while the other four keys are skipped when their
		// value is null or empty.
		props.setProperty(taskIDProp, taskID);

		if (menu != null && menu != "") 
		{
			props.setProperty(menuProp, menu);
		}

		if (menuLocation != null && menuLocation != "") 
		{
			props.setProperty(menuLocationProp, menuLocation);
		}

		if (context != null && context != "") 
		{
			props.setProperty(contextProp, context);
		}

		if (actions != null && actions != "") 
		{
			props.setProperty(actionsProp, actions);
		}
		
		RdmDebug.exit("TemplateInstall.addTaskPropSubtask()");
	}
	
	/**
	 * Creates the task described by the property table, unless a task
	 * with that TaskID already exists.
	 *
	 * @param  props:  the task properties
	 *
	 * @return boolean:  true if the task was created, false otherwise
	 */
	protected boolean createTask(Properties props)
	{
		RdmDebug.entry("TemplateInstall.createTask()");
		boolean taskCreated = false;
		
		//---- check if task already installed
		String taskID = props.getProperty("TaskID");
		// An existing TaskID makes this a no-op that returns false, so calling it twice for the
		// same properties does not create a duplicate task.
		if (!TWGTask.isTaskID(taskID))
		{
		
			TWGDefaultTask task = null;
		
			try
			{
				task = new TWGDefaultTask(props, "com.ibm.rdm.template.base.ExtensionLoader");
		   		
				// Save this object..
				lTaskObjectID = 0L;
				// lTaskObjectID is reset to 0 first, then holds the new task's object id for later
				// use.
				lTaskObjectID = task.ObjectID();
		 		taskCreated = true;
			}
			catch (TWGTaskCreationException e) 
			{	
				RdmDebug.error("TWGTaskCreationException" + e.getMessage());
			}
			catch (InvalidObjectIDException e) 
			{	
				RdmDebug.error("InvalidObjectIDException "+ e.getMessage());
			}
		}
		
	 	RdmDebug.exit("TemplateInstall.createTask()");
		return taskCreated;
	}

	/**
	 * Returns true without using the template name.
	 */
	protected boolean createTemplateDirInRepository(String sTemplate)
	{
		return true;
	}

	/**
	 * Passes both arrays unchanged to CreateRdmDbTables and closes its service node before
	 * returning.
	 */
	protected void createDatabaseTables (String[] aTables, int[] aCounts)
	{
		RdmDebug.entry("TemplateInstall.createDatabaseTables()");

		//---------------
		// Get New Tables
		//---------------
		CreateRdmDbTables createRdmDbTables = new CreateRdmDbTables(true);
		createRdmDbTables.installSingleTable(aTables, aCounts);
		createRdmDbTables.closeServiceNode();		
		createRdmDbTables = null;
		
		RdmDebug.exit("TemplateInstall.createDatabaseTables()");
	}

	/**
	 * The controller is created lazily and then shared with installCommandList for the life of
	 * this object.
	 */
	protected void replaceExistingCommandList (String sCommandListName, long lTemplateId)
	{
		RdmDebug.entry("TemplateInstall.replaceExstingCommandList()");
				
		if(commandListController == null)
		{
			commandListController = new CommandListController();
		}
		
		commandListController.replaceExistingCommandList(sCommandListName, lTemplateId);

		RdmDebug.exit("TemplateInstall.replaceExistingCommandList()");
	}

	/**
	 * The template name passed in shadows the sTemplateName field and is the one handed to the
	 * controller.
	 */
	protected void installCommandList (String sTemplateName, String sCommandListName)
	{
		RdmDebug.entry("TemplateInstall.installCommandList()");
		
		if(commandListController == null)
		{
			commandListController = new CommandListController();
		}
		
		commandListController.installCommandList(sTemplateName, sCommandListName);
		
		RdmDebug.exit("TemplateInstall.installCommandList()");
	}

	protected void installTemplateFile (String from, String to)
	{
		RdmDebug.entry("TemplateInstall.installTemplateFile()");

		// The source path is resolved as a resource through TWGEnvironment, not on the file
		// system, and a missing resource yields null.
		InputStream isInputFile = TWGEnvironment.getResourceAsStream(from);
		
		RdmDebug.debug("install TemplateFile from = "+from+" to "+to);
	    try
		{
			 if (isInputFile != null)
	    	 {
				// FileOutputStream creates the target file or truncates an existing one before the
				// copy starts.
				BufferedInputStream isInputBuffered = new BufferedInputStream(isInputFile);
		
			  	// The resource is copied in 8 KB chunks until the end of the stream.
	          		
      				//---- write output file to disk
      				FileOutputStream fsOutputFile = new FileOutputStream(to);
      				RdmUtil.streamCopy(isInputBuffered, fsOutputFile, 8);
                    fsOutputFile.close();
			 
			  	isInputBuffered.close();
	  		}
	  		else
	  		{
	  			// A missing resource is only logged, so the target file is neither created nor
	  			// changed.
	  			RdmDebug.error("no such template file in the jar");
	  		}
	    }
	    catch (IOException e) 
	    {	
	    	RdmDebug.error("IOException "+ e.getMessage());
	    }
	    
		RdmDebug.exit("TemplateInstall.installTemplateFile()");
	}

	//----------------------------------------------------------------------------	
	// marks the template as completely installed with this codebase's version
	//
	private final void updateTemplateInstallComplete(long lTemplateId)
	{
		RdmDebug.entry("TemplateInstall.updateTemplateInstallComplete()");
		
		// The argument is not used; setTemplateInstallVersion picks the row by the lTemplateId
		// field.
		setTemplateInstallVersion(RDMConstants.rdmVersionThisCodebase);
				
		RdmDebug.exit("TemplateInstall.updateTemplateInstallComplete()");
	}
	//----------------------------------------------------------------------------	

	//----------------------------------------------------------------------------	
	public void setTemplateInstallVersion(RdmVersion rdmVersion)
	{
		// The version text is embedded as a quoted literal, and the WHERE clause uses the
		// instance's lTemplateId.
		String statement = "UPDATE Template SET InstallComplete = '"+ rdmVersion.toString() + "' WHERE TemplateId = " + this.lTemplateId;

		runDbUpdate(statement);
	}
	//----------------------------------------------------------------------------	

	//----------------------------------------------------------------------------	
	// an empty install value is treated as version 4.1
	//
	private final RdmVersion getTemplateInstallVersion()
	{
		RdmVersion rdmVersion  = null;

		String statement;
	
		statement = "SELECT Template.installComplete " + 
					"FROM Template " +
					"WHERE (Template.TemplateId = " + this.lTemplateId + ") ";

		ArrayList aResults  = runDbQuery(statement , "com.ibm.rdm.template.datacommon.TemplateInstallInfo");
				
		// No matching row returns null, which install() treats as a corrupted database.
		if (aResults.size() == 0)
		{
			return null;
		}
		else
		{
			TemplateInstallInfo checkInfo = (TemplateInstallInfo)aResults.get(0);
			String   checkInfoVersionString = checkInfo.getInstalledVersion();
			if (checkInfoVersionString.equals(""))
			{
				rdmVersion = RDMConstants.rdmVersion41;
			}
			else
			{
 				rdmVersion = new RdmVersion(checkInfoVersionString);
			}
			RdmDebug.debug("the installedversion is " + rdmVersion.toString());
		}
		
		return rdmVersion;
	}
	//----------------------------------------------------------------------------	


	private Vector vecForBatchInstall;
    /**
     * Created on first use by the two command-list helpers and reset to null by initFields.
     */
    CommandListController commandListController;
	/**
	 * Identifies the Template row for every version read and write; 0 after initFields, and
	 * install() skips the completion write while it stays 0.
	 */
	protected long lTemplateId;
	protected String sTemplateName;
	/**
	 * Set from the constructor's version string and compared only for the "Tools" and "ibm|rdm"
	 * templates.
	 */
	protected RdmVersion rdmVersionCurrentlyInstalled;
	/**
	 * Holds the version found in the Template row, or the fresh marker on the fresh-install path,
	 * for subclasses to inspect during their install methods.
	 */
	protected RdmVersion rdmVersionTemplateInstall;

	public RDMResourceBundle rdmResourceBundle;
	
	/**
	 * Object id of the task most recently made by createTask, or 0 if none.
	 */
	protected long lTaskObjectID;
 
	//----------------------------------------------------------------------------	
	private final void initFields()
	{
		// Called first by both constructors, so every field starts from the same state. The batch
		// vector stays null until createVectorForBatchInstall runs.
		lTaskObjectID = 0;
	
		vecForBatchInstall = null;
		commandListController = null;
	
		lTemplateId = 0;
		sTemplateName = null;
		rdmVersionCurrentlyInstalled = null;
	
		// getBundle throws MissingResourceException if BaseNLS cannot be found, and the cast
		// requires the loaded bundle to be an RDMResourceBundle.
		rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS");
	}
	//----------------------------------------------------------------------------

	public  void buildStcClientTaskDataRows(long objectID,int objectType,String timeOrOwningObjectList)
	{
		// The statement text comes from TaskUtil and is queued in the batch, not run, so the batch
		// vector must already exist.
		String sql = TaskUtil.insertToStcClientTaskData(objectID,objectType, timeOrOwningObjectList);
		addVectorForBatchInstall(sql);
	}

	public  void buildStcClientTaskDataRows(long taskCriteriaObjectID,long lObjectID)
	{
		// Example: lObjectID 42 and criteria 7 queue a DELETE for toid 42 with moid 0, then rows
		// (42, 0, 1, '7') and (42, 0, 2, '42').
		RdmDebug.entry("TemplateInstall.buildStcClientTaskDataRows()");

		String statement;
		// Deleting first means a rerun replaces the rows for this toid with moid 0 instead of
		// adding a second pair.
		statement = "DELETE FROM stcClientTaskData WHERE (toid = %1 and moid = 0)";
		statement = RdmUtil.sqlSubstituteSubstring(statement,"%1",String.valueOf(lObjectID));
		addVectorForBatchInstall(statement);
	
		statement = "INSERT INTO stcClientTaskData VALUES ( %1,  %2,  %3,  '%4' )";
		statement = RdmUtil.sqlSubstituteSubstring(statement,"%1",String.valueOf(lObjectID));
		statement = RdmUtil.sqlSubstituteSubstring(statement,"%2","0");
		statement = RdmUtil.sqlSubstituteSubstring(statement,"%3",String.valueOf(1));
		statement = RdmUtil.sqlSubstituteSubstring(statement,"%4", String.valueOf(taskCriteriaObjectID));	
		addVectorForBatchInstall(statement);
	

		statement = "INSERT INTO stcClientTaskData VALUES ( %1,  %2,  %3,  '%4' )";
		statement = RdmUtil.sqlSubstituteSubstring(statement,"%1",String.valueOf(lObjectID));
		statement = RdmUtil.sqlSubstituteSubstring(statement,"%2","0");
		statement = RdmUtil.sqlSubstituteSubstring(statement,"%3",String.valueOf(2));
		statement = RdmUtil.sqlSubstituteSubstring(statement,"%4", String.valueOf(lObjectID));	
		addVectorForBatchInstall(statement);

		RdmDebug.exit("TemplateInstall.buildStcClientTaskDataRows()");
	}

	public String buildTaskGeneralRow(long lObjectID, int matrixHostImpl ,String sClass,int numOfSelections,int minSelections,int maxSelections,int provideDefaultGuiConstructor,int provideDefaultLauncher,int serverProcessObjectName)
	{

		RdmDebug.entry("TemplateInstall.buildTaskGeneralRow()");
		String taskGeneralStatement;

		// Builds the text only; the caller decides whether to queue it. Only %3 is quoted, so
		// sClass is the single string column. Example: (5, 1, "X", 0, 1, 1, 0, 0, 0) gives "INSERT
		// INTO taskGeneral VALUES ( 5, 1, 'X', 0, 1, 1, 0, 0, 0 )" apart from spacing.
		taskGeneralStatement = new String("INSERT INTO taskGeneral VALUES ( %1,  %2, '%3', %4,  %5,  %6,  %7,  %8,  %9 )");
		taskGeneralStatement = RdmUtil.sqlSubstituteSubstring(taskGeneralStatement,"%1",String.valueOf(lObjectID));
		taskGeneralStatement = RdmUtil.sqlSubstituteSubstring(taskGeneralStatement,"%2",String.valueOf(matrixHostImpl));
		taskGeneralStatement = RdmUtil.sqlSubstituteSubstring(taskGeneralStatement,"%3",sClass);
		taskGeneralStatement = RdmUtil.sqlSubstituteSubstring(taskGeneralStatement,"%4",String.valueOf(numOfSelections));
		taskGeneralStatement = RdmUtil.sqlSubstituteSubstring(taskGeneralStatement,"%5",String.valueOf(minSelections));	
		taskGeneralStatement = RdmUtil.sqlSubstituteSubstring(taskGeneralStatement,"%6",String.valueOf(maxSelections));		
		taskGeneralStatement = RdmUtil.sqlSubstituteSubstring(taskGeneralStatement,"%7",String.valueOf(provideDefaultGuiConstructor));		
		taskGeneralStatement = RdmUtil.sqlSubstituteSubstring(taskGeneralStatement,"%8",String.valueOf(provideDefaultLauncher));		
		taskGeneralStatement = RdmUtil.sqlSubstituteSubstring(taskGeneralStatement,"%9",String.valueOf(serverProcessObjectName));
		RdmDebug.exit("TemplateInstall.buildTaskGeneralRow()");
		return taskGeneralStatement;
	}

	public static String 	buildTemplateInstallString(int templateId,String templateName,int templateType,String description,String licensed,String vendor,String manager,long timeInstalled,String version,String comments,String baseName, String baseVersion,int helpResourceId,String tprFile,String filePath,String reqTemplateIds)
	{
		// Forwards its arguments by position, so baseName fills %11%, baseVersion %12%, tprFile
		// %14%, filePath %15% and reqTemplateIds %17%, with the flag set to true.
		return buildTemplateInstallString(templateId,templateName,templateType,description,licensed,vendor,manager,timeInstalled,version,comments,baseName,baseVersion,helpResourceId,tprFile,filePath,reqTemplateIds,true);
	}
	public static String 	buildTemplateInstallString(int templateId,String templateName,int templateType,String description,String licensed,String vendor,String manager,long timeInstalled,String version,String comments,String licensePath, String vendorPath,int helpResourceId,String swidtag,String reqTemplateList,String delAllowedFlagList,boolean templateInstallComplete)
	{
		RdmDebug.entry("TemplateInstall.buildTemplateInstallString()");
		String templateInstallStatement;

		// the two-digit placeholders are substituted first so that %1..%9 do not match inside them
		templateInstallStatement = new String(
		"INSERT INTO Template " + 
		"Values (  %1,    '%2',  %3,    '%4',  '%5',  '%6',  '%7',  %8,    '%9',  '%10%',  '%11%',  '%12%',   %13%,   '%14%',  '%15%',  '%16%',  '%17%',  '%18%'  )");
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%10%",comments);
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%11%",licensePath);
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%12%",vendorPath);
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%13%",new Integer(helpResourceId).toString());
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%14%",swidtag);
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%15%",reqTemplateList);
		// Each new row starts with the fresh-in-progress marker in its version column, so an
		// interrupted fresh install is picked up by install() on the next run.
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%16%",RDMConstants.rdmVersionFreshInProgress.toString());
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%17%",delAllowedFlagList);
	  
	  	// The final column holds 1 or 0 according to the flag.
	  	if(templateInstallComplete)
	  	{
	  		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%18%",1L);
	  	}
	  	else
	  	{
	  		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%18%",0L);
	  	}
	  
		// By this point only one-digit placeholders remain, so %1 through %9 each match exactly
		// once.
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%1",new Integer(templateId).toString());
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%2",templateName);
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%3",new Integer(templateType).toString());
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%4",description);
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%5",licensed);
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%6",vendor);
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%7",manager);
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%8",new Long(timeInstalled).toString());
		templateInstallStatement = RdmUtil.sqlSubstituteSubstring(templateInstallStatement,"%9",version);
		RdmDebug.exit("TemplateInstall.buildTemplateInstallString()");
		return templateInstallStatement;
	}
	
	public String buildSystemParm (String name, String value, int hidden)
	{
		// Name and value are quoted as strings, and hidden is written as a bare number.
		String templateInstallStatement = new String ("INSERT into RdmSystemParms values ('" + name + "', '" + value + "', "+ hidden + ")");
		return templateInstallStatement;
	}
   	
	public void createVectorForBatchInstall()
	{
		// Starts a new empty batch and discards any statements queued and not yet executed.
		vecForBatchInstall = new Vector(0,0);
	}

	public void addVectorForBatchInstall(String statement)
	{
	 	// createVectorForBatchInstall must run first, because the vector is null after
	 	// construction and after every execute.
	 	vecForBatchInstall.add(statement);
	}

	public boolean executeVectorForBatchInstall()
	{
		boolean success = true;
		// Without a created batch nothing is sent and false is returned.
		if (vecForBatchInstall == null)
		{
			RdmDebug.debug("vecForBatchInstall is null");
			return false;
		}
		String[] vecCast = new String[vecForBatchInstall.size()];
		vecForBatchInstall.toArray(vecCast);

		// log the batch statements
		for (int index = 0; index < vecCast.length; index++)
		{
			RdmDebug.debug("batch sql"+index+" is "+ vecCast[index]);
		}
		
		// All queued statements go to the database in one runDbBatchUpdate call, and false from it
		// makes this method return false.
		if(! runDbBatchUpdate(vecCast))
		{
			RdmDebug.debug("Failed in batch install in templateInstall for template ");
			success = false; 
		}
		// The batch is cleared even after a failure, so a retry must create and fill a new one.
		vecForBatchInstall = null;
		return success;
	}

	protected void installDone(long lTemplateId)
	{
		// Writes the same codebase version as updateTemplateInstallComplete, but for the id passed
		// in rather than the field.
		RdmDebug.entry("TemplateManager.installDone()2");
		// As in setTemplateInstallVersion, the version is written as a quoted SQL literal.
		runDbUpdate("update Template set InstallComplete = '"+ RDMConstants.rdmVersionThisCodebase.toString() +"' where TemplateId = "+lTemplateId); 
		RdmDebug.exit("TemplateManager.installDone()2");
	}

	public TemplateInstall()
	{
		// Leaves rdmVersionCurrentlyInstalled null, so install() fails for the "Tools" and
		// "ibm|rdm" templates when this constructor is used.
		this.initFields();
		RdmDebug.entryExit("TemplateInstall.TemplateInstall()");
	}
	
	public TemplateInstall(String sCurrentlyInstalledVersion, String sTemplate)
	{
		this.initFields();
		RdmDebug.entry("TemplateInstall.TemplateInstall()");
		// Only the version string is kept; sTemplate is not stored, and sTemplateName must be
		// assigned before install() runs.
		rdmVersionCurrentlyInstalled = new RdmVersion(sCurrentlyInstalledVersion);
		RdmDebug.exit("TemplateInstall.TemplateInstall()");
	}
}
//------------------------------------------------------------------------------
