package com.ibm.rdm.template.sdd;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskUtil;
import com.ibm.rdm.template.base.TemplateDelete;
import com.ibm.rdm.template.base.TemplateInstall;
import com.ibm.rdm.template.qualification.QualConstants;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.validation.ValConstants;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

public class RDMsdd extends TemplateInstall
	implements SddTemplateConstants, TaskCommonConstants, StcConstants, QualConstants, ValConstants {
		    
	/**
	 * The toids are filled in by doFreshInstall, in creation order: parent, then built-in tasks
	 * one to four.
	 */
	long lBuiltInTaskToid, lTemplateToid, 
	     fourthBuiltInTaskToid, secondBuiltInTaskToid, thirdBuiltInTaskToid;
	String sBuiltInTaskID, sBuiltInTaskName, sBuiltInTaskParentID; 
	RDMResourceBundle nlsBundle;
	String  [][]builtInStrData; // contains the values to be inserted into the taskParameter table
	int  [][]builtInIntData;// contains the parmIds (2nd col) to be inserted into the taskParameter table      

	// Convenience constants to help build lines.
	String sComma;
	String sCommaSQ;
	String sSQComma;
	String sSQCommaSQ;
	String sEndParen;
	String sBlankField;
	String sSQ;
	String sNull;	
	
	public boolean initInstall() {
		sTemplateName = "Secure Data Disposal";
		// Template id 11 is also written literally in queries, paths and rows throughout this
		// class. Changing it here alone leaves those unchanged.
		lTemplateId  = 11;
		boolean bReturn = install();
		return  bReturn;
	}
	
	// ***********************************************************************
	//	doUpgradeInstall -- upgrade install of the template. (Base Class)
	//	Runs the 411 and the 420 upgrade steps in turn; each step
	//	checks the installed version and does nothing when it is newer.
	// ***********************************************************************	
	public boolean doUpgradeInstall()
	{
		RdmDebug.entry("RDMsdd.doUpgradeInstall()");		
		// first, do a 411 upgrade if needed
		if( !doUpgrade411() )
		{
			RdmDebug.exit("RDMsdd.doUpgradeInstall(failed)");
			return false;
		}
		// Next, do a 420 upgrade if needed
		if( !doUpgrade420() )
		{
			RdmDebug.exit("RDMsdd.doUpgradeInstall(failed)");
			return false;
		}
		
		RdmDebug.exit("RDMsdd.doUpgradeInstall(OK)");		
		return true;
	}
	
	// ***********************************************************************
	//	doRecoverUpgradeInstall
	//	Cleanup for a failed upgrade install. (Base Class)
	//	Nothing needs to be done here.
	// ***********************************************************************	
	public boolean doRecoverUpgradeInstall()
	{
		RdmDebug.entry("RDMsdd.doRecoverUpgradeInstall()");		
		RdmDebug.exit("RDMsdd.doRecoverUpgradeInstall()");		
		return true;
	}

	// ***********************************************************************
	//	doRecoverFreshInstall
	//	Cleanup for a failed fresh install: deletes the template
	//	and its data. (Base Class)
	// ***********************************************************************	
	public boolean doRecoverFreshInstall()
	{
		RdmDebug.entry("RDMsdd.doRecoverFreshInstall()");		
		TemplateDelete del = new TemplateDelete();
		// The name, id 11 and prefix must match what doFreshInstall installed.
		del.deleteTemplate( "Secure Data Disposal", 11, "Sdd" );
		RdmDebug.exit("RDMsdd.doRecoverFreshInstall()");		
		return true;
	}	
	
	// ***********************************************************************
	//	doUpgrade420
	//	Set the builtIn column of the taskGeneral table to 1 for the
	//	template parent and 2 for the built-in tasks.
	//	Replace the previous Command list with a new list of commands.
	// ***********************************************************************	
	private final boolean doUpgrade420()
	{
		RdmDebug.entry("RDMsdd.doUpgrade420()");
		
		try
		{
			// Returns true when the installed version is newer than 4.2.0, so the step does
			// nothing.
			if( rdmVersionTemplateInstall.versionNewerThanPassedIn(
							RDMConstants.rdmVersion420) )
			{	
				RdmDebug.exit("RDMsdd.doUpgrade420(no upgrade needed");
				return true;
			}
		}
		catch( Exception ex )
		{
			RdmDebug.error("RDMsdd.doUpgrade420 - exception with versions", ex);
			return false;
		}

		createVectorForBatchInstall();

        // Mark the template parent as built-in
        String localTaskId = "ibm|rdm|Secure Data Disposal";
        long builtInTemplateToid = com.ibm.rdm.template.base.RdmTaskUtil.findBuiltInToid(localTaskId);
        // A missing template parent fails the whole upgrade. A missing built-in task below is only
        // logged, and that task keeps its builtIn value.
        if (builtInTemplateToid == 0){
            RdmDebug.debug("RDMsdd.doUpgrade420(builtInTemplateToid 0)" + localTaskId);        	
            RdmDebug.exit("RDMsdd.doUpgrade420(failed)");
            return false;
        }
        String builtInTemplatecmd = "UPDATE taskGeneral SET builtIn = 1 WHERE toid = " + builtInTemplateToid;
        addVectorForBatchInstall(builtInTemplatecmd);
        
        //built in quick task
		localTaskId = "ibm|rdm|Secure Data Disposal|Level-1: Limited Partition Removal";
		long builtInTaskToid = com.ibm.rdm.template.base.RdmTaskUtil.findBuiltInToid(localTaskId);
		if (builtInTaskToid == 0){
		    RdmDebug.debug("RDMsdd.doUpgrade420(Quick builtInTaskToid 0)" + localTaskId);        	
		}
		else{
		    String builtIncmd = "UPDATE taskGeneral SET builtIn = 2 WHERE toid = " + builtInTaskToid;
		    addVectorForBatchInstall(builtIncmd);
		}
		//built in standard task
		localTaskId = "ibm|rdm|Secure Data Disposal|Level-2: 1-Overwrite Security";
		builtInTaskToid = com.ibm.rdm.template.base.RdmTaskUtil.findBuiltInToid(localTaskId);
		if (builtInTaskToid == 0){
		    RdmDebug.debug("RDMsdd.doUpgrade420(Standard builtInTaskToid 0)" + localTaskId);
		}
		else{
		    String builtIncmd = "UPDATE taskGeneral SET builtIn = 2 WHERE toid = " + builtInTaskToid;
		    addVectorForBatchInstall(builtIncmd);
		}

		//built in secure task
		localTaskId = "ibm|rdm|Secure Data Disposal|Level-3: 4-Overwrite DOD Security";
		builtInTaskToid = com.ibm.rdm.template.base.RdmTaskUtil.findBuiltInToid(localTaskId);
		if (builtInTaskToid == 0){
		    RdmDebug.debug("RDMsdd.doUpgrade420(Secure builtInTaskToid 0)" + localTaskId);
		}
		else{
		    String builtIncmd = "UPDATE taskGeneral SET builtIn = 2 WHERE toid = " + builtInTaskToid;
		    addVectorForBatchInstall(builtIncmd);
		}

		//built in ultraSecure task
		localTaskId = "ibm|rdm|Secure Data Disposal|Level-4: 7-Overwrite DOD Security";
		builtInTaskToid = com.ibm.rdm.template.base.RdmTaskUtil.findBuiltInToid(localTaskId);
		if (builtInTaskToid == 0){
		    RdmDebug.debug("RDMsdd.doUpgrade420(UltraSecure builtInTaskToid 0)" + localTaskId);
		}
		else{
		    String builtIncmd = "UPDATE taskGeneral SET builtIn = 2 WHERE toid = " + builtInTaskToid;
		    addVectorForBatchInstall(builtIncmd);
		}
		
		// The builtIn updates are committed before the CommandList files are replaced. A later
		// file failure does not undo them.
		if( !executeVectorForBatchInstall() )
		{
		    RdmDebug.debug("RDMsdd.executeVectorForBatchInstall() failed ");
			RdmDebug.exit("RDMsdd.doUpgrade420(failed)");
		    return false;
		    						
		}
			
        String baseDirectory = 
					"com/ibm/rdm/template/sdd/CommandList";

		/********Replace the old CommamdList file ******************************/
			// Get a list of toids for all tasks of this template.
			String sql = "SELECT toid FROM taskGeneral WHERE templateId = 11 ORDER BY toid";
			// Every task of template 11 gets the new CommandList, user-created tasks as well as
			// built-in ones.
			ArrayList vTaskToid = runDbQuery(sql,"com.ibm.rdm.base.DbColumnReturnSingleLong");
			for( int i = 0; i < vTaskToid.size(); i++ )
			{
				com.ibm.rdm.base.DbColumnReturnSingleLong rowToid =
					(com.ibm.rdm.base.DbColumnReturnSingleLong) vTaskToid.get( i );
				long toid = rowToid.getValue();
	            replaceExistingCommandList(baseDirectory, toid);
			}
		/***************************************************************/					
		
		RdmDebug.exit("RDMsdd.doUpgrade420(OK)");		
		return true;
	}	

	// ***********************************************************************
	//	doUpgrade411
	//	Replace the previous Command list with a new list of commands.
	// ***********************************************************************	
	private final boolean doUpgrade411()
	{
		RdmDebug.entry("RDMsdd.doUpgrade411()");
		
		try
		{
			// Same version check for 4.1.1: a newer install skips this step.
			if( rdmVersionTemplateInstall.versionNewerThan411() )
			{	
				return true;
			}
		}
		catch( Exception ex )
		{
			RdmDebug.error("RDMsdd.doUpgrade411 - exception with versions", ex);
			return false;
		}

        String baseDirectory = 
					"com/ibm/rdm/template/sdd/CommandList";

		long lTmpltTaskToid = 0;
		/********Replace the old CommamdList file ******************************/
			// Get the toid of the template parent.
			String sql = "SELECT templateToid FROM Template WHERE TemplateId = 11";
			ArrayList vTemplate = runDbQuery(sql,"com.ibm.rdm.base.DbColumnReturnSingleLong");
			// If the Template row is missing, lTmpltTaskToid stays 0, and the built-in lists below
			// are skipped as well.
			if( vTemplate.size() > 0  )
			{
				com.ibm.rdm.base.DbColumnReturnSingleLong rowToid =
					(com.ibm.rdm.base.DbColumnReturnSingleLong) vTemplate.get( 0 );
				lTmpltTaskToid = rowToid.getValue();
	            replaceExistingCommandList(baseDirectory, lTmpltTaskToid);
			}
		/***************************************************************/					
		/********Replace the old CommamdList file  for SDD built-in tasks******************************/
			// Get a list of toids for the built in task for this template.
			ArrayList vTaskToid = runDbQuery( 
			"SELECT toid FROM taskGeneral WHERE templateId = 11 ORDER BY toid",
				"com.ibm.rdm.base.DbColumnReturnSingleLong");
			// Only when the template parent and all four built-in tasks exist.
			if( vTaskToid.size() > 4 && lTmpltTaskToid != 0 )
			{
				com.ibm.rdm.base.DbColumnReturnSingleLong rowToid =
					(com.ibm.rdm.base.DbColumnReturnSingleLong) vTaskToid.get( 1 );
				long toid = rowToid.getValue();
	            replaceExistingCommandList(baseDirectory, toid);

				rowToid = 
					(com.ibm.rdm.base.DbColumnReturnSingleLong) vTaskToid.get( 2 );
				toid = rowToid.getValue();
	            replaceExistingCommandList(baseDirectory, toid);
	            
				rowToid = 
					(com.ibm.rdm.base.DbColumnReturnSingleLong) vTaskToid.get( 3 );
				toid = rowToid.getValue();
	            replaceExistingCommandList(baseDirectory, toid);

				// builtin task #4 for ultra-secure
				rowToid = 
					(com.ibm.rdm.base.DbColumnReturnSingleLong) vTaskToid.get( 4 );
				toid = rowToid.getValue();
	            replaceExistingCommandList(baseDirectory, toid);           
			}
		/***************************************************************/					

		RdmDebug.exit("RDMsdd.doUpgrade411()");		
		return true;
	}
	
	// ***********************************************************************
	//	doFreshInstall -- install a new template.
	//	Creates the template parent and the four built-in tasks,
	//	their database rows and their work areas with the CommandList.
	// ***********************************************************************	
	public boolean doFreshInstall()
	{
        RdmDebug.entry("RDMsdd.doFreshInstall()");
        
        int iSubTaskIndex = 0;

		Properties props = new Properties();
		createVectorForBatchInstall();

		// Set template tool defaults for all flavors of SDD
		setTaskPropDefaults( props,
				"ibm|rdm",							// TaskID root
				"Secure Data Disposal",				// Title
				true,								// System closed task
				"com.ibm.rdm.template.sdd.nls.SddNLS", // TaskHelper NLS prefix
				"com.ibm.rdm.template.sdd.SddTemplateManager", // Task Manager
				"/com/ibm/rdm/template/sdd/SddHelp" // base help URI
			);
		addTaskPropSubtask( props, "NewTask", iSubTaskIndex++, "TmpltCreateTask,51",
			"TaskIcon", "interactive:true | server:false | client:ignore | targeted:none", "");
		addTaskPropSubtask( props, "TemplateProperties", iSubTaskIndex++, "TmpltProperties,52",
			"TaskIcon", "interactive:true | server:false | client:ignore | targeted:none", "");
			
		// The built-in task is made from this.
		if( !createTask( props ) )
		{
            RdmDebug.exit("RDMsdd.doFreshInstall()");
			return false;
		}
		// createTask leaves the new object id in lTaskObjectID. It must be copied out before the
		// next createTask call overwrites it.
		lTemplateToid = lTaskObjectID;
		// The built-in task ids are built from this parent id, for example parent + "|Level-1:
		// Limited Partition Removal". They must stay equal to the ids that doUpgrade420 looks up.
		sBuiltInTaskParentID = props.getProperty( "TaskID" );
			
		//SDD Quick builtin task
		prepareBuiltInTaskProperties( "com/ibm/rdm/template/sdd/SddBuiltIn.properties", props, 1 );
		if( !createTask( props ) )
		{
			return false;
		}
		lBuiltInTaskToid = lTaskObjectID;
		
		//SDD Standard builtin task
		prepareBuiltInTaskProperties( "com/ibm/rdm/template/sdd/SddBuiltIn.properties", props, 2 );
		if( !createTask( props ) )
		{
            RdmDebug.exit("RDMsdd.doFreshInstall()");
			return false;	
		}
		secondBuiltInTaskToid = lTaskObjectID;

		//SDD Secure built in task
		prepareBuiltInTaskProperties( "com/ibm/rdm/template/sdd/SddBuiltIn.properties", props, 3 );
		if( !createTask( props ) )
		{
            RdmDebug.exit("RDMsdd.doFreshInstall()");
			return false;	
		}
		thirdBuiltInTaskToid = lTaskObjectID;

		//SDD UltraSecure built in task
		prepareBuiltInTaskProperties( "com/ibm/rdm/template/sdd/SddBuiltIn.properties", props, 4 );
		if( !createTask( props ) )
		{
            RdmDebug.exit("RDMsdd.doFreshInstall()");
			return false;	
		}
		fourthBuiltInTaskToid = lTaskObjectID;
       
		// The task rows use the four toids saved above, so this must run after all the createTask
		// calls.
		if( !createSddDbRows() )
		{
            RdmDebug.exit("RDMsdd.doFreshInstall()");
			return false;	
		}
		
		if( !createStcDbRows() )
		{
            RdmDebug.exit("RDMsdd.doFreshInstall()");
			return false;	
		}
		
		// Create the CommandList for the parent and the built-in tasks
		String templateDirectory = getTemplateRoot() + File.separator + 11;
		String directory = templateDirectory;

		// make work area for the template
		File tmp = new File(directory);
		// mkdir creates only the last path element, so the template root must already exist. Its
		// result is not checked.
		tmp.mkdir();
		
		// install the files with the template parent
		String preScript = "com/ibm/rdm/template/sdd/scrub.bat";
		String directoryPre = directory + "/scrub.bat";
		installTemplateFile( preScript, directoryPre );

		preScript = "com/ibm/rdm/template/sdd/prescrub.bat"; 
		directoryPre = directory + "/prescrub.bat";
		installTemplateFile( preScript, directoryPre );
		
		// make work area for the template parent
		directory = directory + File.separator + lTemplateToid;
		tmp = new File(directory);
		tmp.mkdir();
		
		// install the commandList, for the template parent			

		String baseDirectory = 
					"com/ibm/rdm/template/sdd/CommandList";
		String commandList = 
			directory + File.separator + "CommandList";
		
		installCommandList( baseDirectory, commandList );

		/****************SDD Quick builtin task***********************************/
		// make work area for the built-in task
		directory = templateDirectory + File.separator + lBuiltInTaskToid;
		tmp = new File(directory);
		tmp.mkdir();

		// Install commandList for builtin task 
		
		baseDirectory = "com/ibm/rdm/template/sdd/CommandList";
		commandList = directory + File.separator + "CommandList";
			
		installCommandList( baseDirectory, commandList );
		
		/****************Standard builtin task***********************************/
		// make work area for the built-in task
		directory = templateDirectory + File.separator + secondBuiltInTaskToid;
		tmp = new File(directory);
		tmp.mkdir();

		// Install commandList for builtin task 
		
		baseDirectory = "com/ibm/rdm/template/sdd/CommandList";
		commandList = directory + File.separator + "CommandList";
			
		installCommandList( baseDirectory, commandList );		

		/****************Secure builtin task***********************************/
		// make work area for the built-in task
		directory = templateDirectory + File.separator + thirdBuiltInTaskToid;
		tmp = new File(directory);
		tmp.mkdir();

		// Install commandList for builtin task 
		
		baseDirectory = "com/ibm/rdm/template/sdd/CommandList";
		commandList = directory + File.separator + "CommandList";
			
		installCommandList( baseDirectory, commandList );

		/****************UltraSecure builtin task***********************************/
		// make work area for the built-in task
		directory = templateDirectory + File.separator + fourthBuiltInTaskToid;
		tmp = new File(directory);
		tmp.mkdir();

		// Install commandList for builtin task 
		
		baseDirectory = "com/ibm/rdm/template/sdd/CommandList";
		commandList = directory + File.separator + "CommandList";
			
		installCommandList( baseDirectory, commandList );
		
		// prepare the data for out-of-box integration with STC client
		createStcClientTaskDataDbRows();
		
		// All SQL queued since createVectorForBatchInstall, including the rows from
		// createSddDbRows, createStcDbRows and createStcClientTaskDataDbRows, runs here. So the
		// directories and files above are written before any database row exists.
		if( !executeVectorForBatchInstall() )
		{
		    RdmDebug.debug("RDMsdd.executeVectorForBatchInstall() failed ");
			RdmDebug.exit("RDMsdd.doFreshInstall()");
		    return false;
		    						
		}
        RdmDebug.exit("RDMsdd.doFreshInstall()");
		return true;	
	}
	
    // STC client data for the built-in tasks: each built-in task is linked
    // to the template and gets its own ScrubMethod and ScrubDrive values.
      private final void createStcClientTaskDataDbRows()
      {    
        //built-in-1
        // Set up the TEMPLATE.
        buildStcClientTaskDataRows(11L, lBuiltInTaskToid);

        //replace builtin task LIST type data
        buildStcClientTaskDataRows(lBuiltInTaskToid, 1001, "/L:1");
        // Parameter 1001 is ScrubMethod, and its "/L:n" value matches the level of the built-in
        // task (1-4). Parameter 1002 is ScrubDrive, with "ALL" for every task.
        buildStcClientTaskDataRows(lBuiltInTaskToid, 1002,"ALL"); 
        
        //builtin-2
		//Set up the TEMPLATE.
	    buildStcClientTaskDataRows(11L, secondBuiltInTaskToid);
	    //replace builtin task LIST type data                               
	    buildStcClientTaskDataRows(secondBuiltInTaskToid, 1001,"/L:2");
	    buildStcClientTaskDataRows(secondBuiltInTaskToid, 1002, "ALL");
	    
	    //builtin task3
	    //Set up the TEMPLATE
	    buildStcClientTaskDataRows(11L, thirdBuiltInTaskToid);	
	    //Set up builtin task
	    buildStcClientTaskDataRows(thirdBuiltInTaskToid, 1001,"/L:3");
	    buildStcClientTaskDataRows(thirdBuiltInTaskToid, 1002, "ALL");

	    //builtin task4
	    //Set up the TEMPLATE
	    buildStcClientTaskDataRows(11L, fourthBuiltInTaskToid);	
	    //Set up builtin task
	    buildStcClientTaskDataRows(fourthBuiltInTaskToid, 1001,"/L:4");
	    buildStcClientTaskDataRows(fourthBuiltInTaskToid, 1002, "ALL");
      }            	                

	// ***********************************************************************
	//	prepareBuiltInTaskProperties
	//	It reads the built in task property file which keeps the default values
	//	to be placed in the built-in task properties. These are use to create the
	//	built-in task. This code also keeps track of the task ids and names
	//	used for the built-in task.
	// ***********************************************************************	
	 private final void prepareBuiltInTaskProperties( String propertiesFileName, Properties props, int builtInTask)
		{
			if( builtInTask == 1)
			{
				sBuiltInTaskID = sBuiltInTaskParentID + "|Level-1: Limited Partition Removal";
				// Get the NLS Message
				sBuiltInTaskName = nlsBundle.getMessage( "SDD_Quick_BuiltIn_tfTaskName" );
			}
			
			if( builtInTask == 2)
			{
				sBuiltInTaskID = sBuiltInTaskParentID + "|Level-2: 1-Overwrite Security";
				sBuiltInTaskName = nlsBundle.getMessage( "SDD_Standard_BuiltIn_tfTaskName" );
			}

			if( builtInTask == 3)
			{
				sBuiltInTaskID = sBuiltInTaskParentID + "|Level-3: 4-Overwrite DOD Security";
				sBuiltInTaskName = nlsBundle.getMessage( "SDD_Secure_BuiltIn_tfTaskName" );
			}			
			
			if( builtInTask == 4)
			{
				sBuiltInTaskID = sBuiltInTaskParentID + "|Level-4: 7-Overwrite DOD Security";
				sBuiltInTaskName = nlsBundle.getMessage( "SDD_UltraSecure_BuiltIn_tfTaskName" );
			}
		 	// Clearing props drops the parent's subtask entries, so they do not carry over into
		 	// the built-in task. If the file cannot be read, only the three keys set below remain.
		 	props.clear();

			InputStream is = null;
		
			try
			{	
				is = TWGEnvironment.getResourceAsStream( propertiesFileName );
				props.load( is );		
			}
			catch( IOException e ) 
			{
				// A failed load is only logged. The built-in task is then created from the three
				// keys set below.
				TWGRas.error(4294967296L, "IOException " + e.getMessage());
			}
			finally
			{
				try
				{
					if( is != null )
					{
						is.close();
					}
				}
				catch( IOException e ) 
				{
					TWGRas.error(4294967296L, "IOException " + e.getMessage());
				}
				finally
				{
					is = null;
				}
			}
			
			// These are set after load so they override any TaskID, ParentTaskID or Title in the
			// properties file.
			props.put( "TaskID", sBuiltInTaskID );
			props.put( "ParentTaskID", sBuiltInTaskParentID );
			props.put( "Title", sBuiltInTaskName );
			
		}

	
	// ***********************************************************************
	//	createSddDbRows
	//	Adds the Template and Tasks for SDD.
	// It is broken into several pieces for readability.
	// ***********************************************************************
	private final boolean createSddDbRows()
	{
		String[] debugData = null;
		
		// Template id 11 and prefix "sdd" must agree with the literal 11 used in every query and
		// path in this class.
		addVectorForBatchInstall( buildTemplateInstallString
			(11, nlsBundle.getMessage("TemplateTitle"), 1000, "", "", "", 
				"com.ibm.rdm.template.base.TemplateDeleteImageBase", lTemplateToid,
				"com.ibm.rdm.template.base.TemplateTaskDriver", "com.ibm.rdm.template.sdd.SddValidation",
				"com.ibm.rdm.template.sdd.SddQualification","",0, "com.ibm.rdm.template.sdd.SddTaskUpdate", 
				"com.ibm.rdm.template.sdd.SddStcHelper",
				"sdd") );
		// The last argument is 1 for the template parent and 2 for the built-in tasks, the same
		// builtIn values that doUpgrade420 sets.
		addVectorForBatchInstall( buildTaskGeneralRow(lTemplateToid,11,
			nlsBundle.getMessage("SDD_TemplateProperty_taTaskDesc"),0,0,0,0,2,1) );

		//SDD quick built-in task
		addVectorForBatchInstall( buildTaskGeneralRow(lBuiltInTaskToid,11,
			nlsBundle.getMessage("SDD_Quick_BuiltIn_taTaskDesc"),0,0,0,0,2,2) );

		//SDD standard built-in task
		addVectorForBatchInstall( buildTaskGeneralRow(secondBuiltInTaskToid,11,
			nlsBundle.getMessage("SDD_Standard_BuiltIn_taTaskDesc"),0,0,0,0,2,2) );

		//SDD secure built-in task
		addVectorForBatchInstall( buildTaskGeneralRow(thirdBuiltInTaskToid,11,
			nlsBundle.getMessage("SDD_Secure_BuiltIn_taTaskDesc"),0,0,0,0,2,2) );
			
		//SDD ultrasecure built-in task
		addVectorForBatchInstall( buildTaskGeneralRow(fourthBuiltInTaskToid,11,
			nlsBundle.getMessage("SDD_UltraSecure_BuiltIn_taTaskDesc"),0,0,0,0,2,2) );

			// User parameters use parmIds from 1000000 to 1999999. The counter starts from the
			// largest id already in that range for template 11, or from 1000000.
			addTableLastKeyUsed( "SddUserParamNextId", 1000000 ,
				RdmUtil.substituteSubstring(
					"SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 1000000 and parmId < 2000000",
				"%1", String.valueOf(11)));
			
			createTemplateParameterRows();

			//ScrubMethod default
			addVectorForBatchInstall(
				"INSERT INTO taskParameter VALUES " +
				"(" + lTemplateToid + sComma + "1001" + sCommaSQ + "/L:1" + sSQComma + "2" + sEndParen );

			//ScrubDrive default
			addVectorForBatchInstall(
				"INSERT INTO taskParameter VALUES " +
				"(" + lTemplateToid + sComma + "1002" + sCommaSQ + "ALL" + sSQComma + "3" + sEndParen );

		
			
		// Each built-in task has a block of 7 rows, chosen by position: rows 0-6 go to the first
		// task, 7-13 to the second, 14-20 to the third and 21-27 to the fourth. Adding or removing
		// a parameter means changing these bounds and both data tables together.
		for( int i = 0; i < builtInIntData.length; i++ )
		{
			int iTmpltToid = 0;
			
			// The long toids are cast to int, so the inserted toid is only correct while it fits
			// in an int.
			if( i < 7 )
			{
				iTmpltToid = (int) lBuiltInTaskToid;
			}							       
			else if( i < 14)
			{
				iTmpltToid = (int)secondBuiltInTaskToid;
			}
			else if(i < 21)
			{
				iTmpltToid = (int)thirdBuiltInTaskToid;
			}
			else if(i < 28)
			{
				iTmpltToid = (int)fourthBuiltInTaskToid;
			}
			
			// Example: row 7 inserts (secondBuiltInTaskToid, 1001, '/L:2', 1).
			addVectorForBatchInstall(
				"INSERT INTO taskParameter VALUES " +
				"(" + iTmpltToid + sComma + builtInIntData[i][1] + sCommaSQ +
				builtInStrData[i][0] + sSQComma + builtInIntData[i][2] + sEndParen
			);
		}		
		
		return true;
	}
	
	
	// ***********************************************************************
	// createTemplateParameterRows
	// Processes the data to create the basic templates parms for SDD.
	// ***********************************************************************		
     private final void createTemplateParameterRows()
     {
        RdmDebug.entry("createTemplateParameterRows() in RDMsdd ");
        int parmPanelOrder = 0;
     
        // ScrubMethod and ScrubDrive take panel orders 0 and 1 here. The parmIds 1001-1003 are the
        // ones referenced by the taskParameter and StcColumn rows.
        addVectorForBatchInstall(TaskUtil.insertToTemplateParam(11, 
                1001, "ScrubMethod", "/L:1", 
                "Scrub method to dispose the disk(quick,standard,secure,ulltraSecure)", 
                3, parmPanelOrder++, 1, 1,
                1,1));
                
        addVectorForBatchInstall(TaskUtil.insertToTemplateParam(11, 
               1002, "ScrubDrive", "ALL", 
                "Scrub drive option (all or specific drive number)", 
                3, parmPanelOrder++, 1, 1,
                1,1));

		addVectorForBatchInstall(TaskUtil.insertToTemplateParam(
				11, 1003, 
				"OverwriteNumber", "", 
				"The number to overwrite for /W method", 
				1, parmPanelOrder++, 1, 1,
				1,1));
					
		addVectorForBatchInstall(
			TaskUtil.insertToTemplateParam(
				11, 2000001,
				"SystemName", "", 
				"The name of the systems used by STC", 
				3,
				parmPanelOrder++, 1, 1,
				1,
				0));
		
		// IgnoreFailure does not take a parmPanelOrder value, so the orders of the later
		// parameters continue without a gap.
		addVectorForBatchInstall(		
			TaskUtil.insertToTemplateParam(
				11, 2000003,
				"IgnoreFailure", "0", "System level flag to ignore qualification failure", 
				1, -1, -1, 0, 
				1, 0
			));

		addVectorForBatchInstall(
						TaskUtil.insertToTemplateParam(
							11, 2001001,
							"ServeRaid", "", 
							"ServeRaid flag for the client", 
							1,
							parmPanelOrder++, 1, 1,
							1,
							0) );
					
		addVectorForBatchInstall(				
					TaskUtil.insertToTemplateParam(
								11, 2001002,
								"LsiRaid", "", 
								"LsiRaid flag for the client", 
								1,
								parmPanelOrder++, 1, 1,
								1,
								0));
		
		addVectorForBatchInstall(				
					TaskUtil.insertToTemplateParam(
							11, 2001003,
							"ChannelScsi", "", 
							"String of channel scsiid pairs connected to raid controller", 
							3,
							parmPanelOrder++, 1, 1,
								1,
								0));
        RdmDebug.entryExit("createTemplateParameterRows() in RDMsdd" );
     }

	//=============================build stcTABLES
	private final boolean createStcDbRows()
	{
		// Make a list of all columns the user can select.
		String[] debugData = null;

		// These StcColumn rows cover SystemName, ScrubMethod and ScrubDrive. Their ids must match
		// the parmIds defined in createTemplateParameterRows.
		addVectorForBatchInstall(
			"INSERT INTO StcColumn VALUES (" + 
				"11" + sComma +
				"2000001" +
				sComma + '1' + sComma + '1' + sComma + sNull + sComma + sNull + sEndParen 
		);

		addVectorForBatchInstall(
			"INSERT INTO StcColumn VALUES (" + 
				"11" + sComma +
				"1001" + sComma + '1' + sComma + '1' + sComma + sNull + sComma + sNull + sEndParen 
		);
		
		addVectorForBatchInstall(
			"INSERT INTO StcColumn VALUES (" + 
				"11" + sComma +
				"1002" + sComma + '1' + sComma + '1' + sComma + sNull + sComma + sNull + sEndParen 
		);

		// Recording the fact that we have one TAB for this templateID
		addVectorForBatchInstall(
			"INSERT INTO StcTabByTemplate VALUES (" + 
				"11" + sComma + '1' + sCommaSQ + "GENERAL" + sSQComma	+ '1' + sEndParen
		);

		// The second tab has id and order 99, so it follows the GENERAL tab (1).
		addVectorForBatchInstall(
			"INSERT INTO StcTabByTemplate VALUES (" + 
				"11" + sComma + "99" + sCommaSQ + "USER_PARAMETERS" + sSQComma + "99" + sEndParen
		);
			
		return true;
	}

	// ***********************************************************************
	// Intialiaze fields for reading in the built in task properties.
	// ***********************************************************************		
	private final void initFields()
	{
		nlsBundle = 
			(RDMResourceBundle)ResourceBundle.getBundle( 
				"com.ibm.rdm.template.sdd.nls.SddNLS" );
		
		// The value for row i of builtInIntData is builtInStrData[i][0]. Both tables must keep the
		// same length and order, 28 rows in blocks of 7 per task.
		builtInStrData = 
			new String[][]{{"/L:1"},{"ALL"},{""},{"0"},{"0"},{"0"},{" "},
							{"/L:2"},{"ALL"},{""},{"0"},{"0"},{"0"},{" "},
							{"/L:3"},{"ALL"},{""},{"0"},{"0"},{"0"},{" "},
							{"/L:4"},{"ALL"},{""},{"0"},{"0"},{"0"},{" "}
							}; //contains the values to be inserted into the taskParameter table

		// Each row holds toid, parmId and a last integer, and lines up by index with
		// builtInStrData. createSddDbRows reads only columns 1 and 2; it takes the toid from the
		// row's position instead.
		builtInIntData = 
			new int[][]{{(int)lBuiltInTaskToid,1001, 1},{(int)lBuiltInTaskToid,1002,2},{(int)lBuiltInTaskToid,2000001,3},{(int)lBuiltInTaskToid,2000003,-1},{(int)lBuiltInTaskToid,2001001,-1},{(int)lBuiltInTaskToid,2001002,-1},{(int)lBuiltInTaskToid,2001003,-1},
							   {(int)secondBuiltInTaskToid,1001, 1},{(int)secondBuiltInTaskToid,1002,2},{(int)secondBuiltInTaskToid,2000001,3},{(int)secondBuiltInTaskToid,2000003,-1},{(int)secondBuiltInTaskToid,2001001,-1},{(int)secondBuiltInTaskToid,2001002,-1},{(int)secondBuiltInTaskToid,2001003,-1},
							   {(int)thirdBuiltInTaskToid,1001, 1},{(int)thirdBuiltInTaskToid, 1002,2},{(int)thirdBuiltInTaskToid, 2000001,3},{(int)thirdBuiltInTaskToid, 2000003,-1},{(int)thirdBuiltInTaskToid, 2001001,-1},{(int)thirdBuiltInTaskToid, 2001002,-1},{(int)thirdBuiltInTaskToid, 2001003,-1}
			                  ,{(int)fourthBuiltInTaskToid, 1001,1},{(int)fourthBuiltInTaskToid, 1002,2},{(int)fourthBuiltInTaskToid, 2000001,3},{(int)fourthBuiltInTaskToid, 2000003,-1},{(int)fourthBuiltInTaskToid, 2001001,-1},{(int)fourthBuiltInTaskToid, 2001002,-1},{(int)fourthBuiltInTaskToid, 2001003,-1}
			                   }; //contains the parmIds (2nd col) to be inserted into the taskParameter table      
		
	// Convenience constants to help build lines.
		 sComma = ", ";
		 sCommaSQ = ", '";
		 sSQComma = "', ";
		 sSQCommaSQ = "', '";
		 sEndParen = ")";
		 sBlankField = "' '";
		 sSQ = "'";
		 sNull = "NULL";	
		
	}
	
	// ***********************************************************************
	//	Constructor
	// 	Allow base class to do a default initialization.
	// 
	// ***********************************************************************	
	public RDMsdd( String installRoot, String tmpDir )
	{
		super( installRoot, tmpDir );
		
		// Fields are set here, before any install method runs, because
		// prepareBuiltInTaskProperties needs nlsBundle and createSddDbRows needs the data tables
		// and the SQL fragments.
		initFields();
	}
}
