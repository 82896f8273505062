package com.ibm.rdm.template.wci;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskUtil;
import com.ibm.rdm.template.base.TemplateDelete;
import com.ibm.rdm.template.base.TemplateInstall;
import com.ibm.rdm.template.datacommon.TaskNicInfo;
import com.ibm.rdm.template.wincommon.WinUpgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Class used to manage the install and uninstall of the windows capture and install tasks 
 * 
 */
public class RDMwci extends TemplateInstall implements WciTemplateConstants {
	
	
    //template id returned from createTask method
    long lTemplateToid;
    //provides access to the package for installing data sets
    private WciInstallDataSet installDataSet;
    private WciNicAccess nicAccess;


	/**
	 * Fixes the template name and id 13 before calling install(). The same id 13 is hard-coded in
	 * the queries and directory paths throughout this class.
	 */
	public boolean initInstall() {
		boolean bRc = false;
		sTemplateName = "Windows Clone Install";
		lTemplateId = 13L;	
		bRc = install();
		return bRc;
    }

	public boolean doUpgradeInstall() {
        RdmDebug.entry("RDMwci.doUpgradeInstall()");

        // For each new version starting with the oldest version 
        //  check if we are still installing an older version
        //  If are then apply the upgrade install (if needed)

        // 4.1.1
        if (!doUpgrade411()) {
            RdmDebug.exit("RDMwci.doUpgradeInstall(failed)");
            return false;
        }

	        // 4.1.1 Patch 3
	        if(!doUpgrade411update3()) {
	           RdmDebug.exit("RDMdonor.doUpgradeInstall update3 (failed)");
	            return false;
	        }
        
        // 4.2.0
        if (!doUpgrade420()) {
            RdmDebug.exit("RDMwci.doUpgradeInstall rdm420(failed)");
            return false;
        }
        
	        // 4.2.0p2 Patch 2
	        if(!doUpgrade420update2()) {
	           RdmDebug.exit("RDMwci.doUpgradeInstall rdm420 update2 (failed)");
	            return false;
	        }
	        
			// 4.2.0 Patch 3
			if (!doUpgrade420Update3()) {
			  RdmDebug.exit("RDMwci.doUpgradeInstall rdm420 update3 (failed)");
			  return false;
			}
        
        RdmDebug.exit("RDMwci.doUpgradeInstall(OK)");
        return true;
    }

    /**
     * Recovery of an upgrade install; nothing needs to be undone here.
     */
    public boolean doRecoverUpgradeInstall() {
        RdmDebug.entry("RDMwci.doRecoverUpgradeInstall()");
        RdmDebug.exit("RDMwci.doRecoverUpgradeInstall()");
        return true;
    }

    /**
     * Recovery of a fresh install: deletes the WCI template.
     */
    public boolean doRecoverFreshInstall() {
        RdmDebug.entry("RDMwci.doRecoverFreshInstall()");
        TemplateDelete deleteObj = new WciTemplateDelete();
        deleteObj.deleteTemplate("Windows Clone Install", 13, "Wci");
        RdmDebug.exit("RDMwci.doRecoverFreshInstall()");        
        return true;
    }
   
    /**
     * implement any upgrade coding needed to bring the template up to Rdm 4.1.1
     * @return true if it successfully handles the 4.1 upgrade needs
     */
    private final boolean doUpgrade411() {
      RdmDebug.entry("RDMwci.doUpgrade411()");
      
      // If the template install version > 4.1.1 then we are done
      // This uses the new Version class to do the comparison by checking to see
      // if this 411 template install version is older than the passed in parameter
      // version.  If it is then "false" is returned, else true.
      //
      	try {
      	   if(rdmVersionTemplateInstall.versionNewerThan411()) {
      	       return true;	
      	   }
      	   
      	} catch (Exception e) {
      		RdmDebug.error("RDMwci.doUpgrade411 - exception with versions", e);
      		return false;
      	}

	    // create database lists if not exists
	    createVectorForBatchInstall();

	    if ( this.installDataSet == null) {
	      this.installDataSet = new WciInstallDataSet( this);
	    }
  
      installDataSet.upgrade411Data();
      
      if (!executeVectorForBatchInstall()) {
          RdmDebug.exit("RDMwci.doUpgrade411().executeVectorForBatchInstall(failed)");
          return false;
      }
      long lWciTaskToid = 0;
      // Only the first row is used. An empty result skips the command list replacement but still
      // reports success.
      ArrayList alWciTaskToids = runDbQuery("SELECT templateToid FROM Template WHERE TemplateId = 13",
				      		  "com.ibm.rdm.base.DbColumnReturnSingleLong");

	    if (alWciTaskToids.size() > 0) {
	      DbColumnReturnSingleLong entry = (DbColumnReturnSingleLong) alWciTaskToids.get(0);
	      lWciTaskToid = entry.getValue();
		  String rootDirectory = "com/ibm/rdm/template/wci";
	      replaceExistingCommandList(rootDirectory + "/" + "CommandList",				
                  lWciTaskToid );
        }
      
      // DONE
      RdmDebug.exit("RDMwci.doUpgrade411(OK)");
      return true;
     }

    /**
     * If the template install version > 4.1.1 Patch 3 then we are done
     * This uses the new Version class to do the comparison by checking to see
     * if current template install version is older than the passed in parameter
     * version.  If it is then "false" is returned.  (It is true, when 411.3
     * is current)
     *
     * @return true if it successfully handles the 4.1.1 Patch 3 upgrade needs
     */
    private final boolean doUpgrade411update3() {
        RdmDebug.entry("RDMdonor.doUpgrade411update3()");
        ArrayList results = null;
              
        try {
          if(rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion411p3)) {
              return true;   
          }
      
        }catch (Exception e) {
            RdmDebug.error("RDMscan.doUpgrade411patch3 - exception with versions", e);
            return false;
        }
        
		// copy winbom file to target templates
  	  	copyWinbomFile();
        createVectorForBatchInstall();
        
        // InsertToTemplateParam fields:
        // templateId, templateParameterId, parameterName, value, description,
        // followed by the parameter flags
        String dbCommand = TaskUtil.insertToTemplateParam(13,
                                                91004,
                                                "SysprepType",
                                                "1", // value
                                                "The sysprep type of the selected clone file",
                                                1, -1, -1, 1, 1, 1);
        addVectorForBatchInstall(dbCommand);
        if(!executeVectorForBatchInstall()) {
            RdmDebug.debug("RDMwci.executeVectorForBatchInstall() failed ");
            return false;
        }
        
        // DONE
        RdmDebug.exit("RDMwci.doUpgrade411update3(OK)");
        return true;
    }
    
    /**
     * implement any upgrade coding needed to bring the template up to released 4.2.0
     * @return true if it successfully handles the 4.2.0 upgrade needs
     */
    private final boolean doUpgrade420() {
      RdmDebug.entry("RDMwci.doUpgrade420()");
      RdmDebug.debug("rdmVersionTemplateInstall is " + rdmVersionTemplateInstall.toString());
      RdmDebug.debug("rdmVersionVersionCurrentlyInstalled is " +  rdmVersionCurrentlyInstalled.toString());
      RdmDebug.debug("rdmVersion420 is " + RDMConstants.rdmVersion420.toString());
      ArrayList results = null;
      
      // If the template install version > 4.2.0 then we are done
      // This uses the new Version class to do the comparison by checking to see
      // if this 420 template install version is older than the passed in parameter
      // version.  If it is then "false" is returned, else true.
      //
      	try {
      	   if(rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420)) {
      	       return true;	
      	   }
      	   
	    } catch (Exception e) {
		    RdmDebug.error("RDMwci.doUpgrade420 - exception with versions", e);
		    return false;
	    }


	    // create database lists if not exists
	    createVectorForBatchInstall();
    
    // This task is now builtin set it so
    String actionTaskName = "ibm|rdm|Windows Clone Install";
	    long builtInTemplateToid = RdmTaskUtil.findBuiltInToid(actionTaskName);
    
    if (builtInTemplateToid == 0) {
      RdmDebug.debug("RDMwci.doUpgrade420(builtInTemplateToid 0)" + actionTaskName);
      RdmDebug.exit("RDMwci.doUpgrade420(failed)");
      return false;
    }
    
    String dbCommand = "UPDATE taskGeneral SET builtIn = 1 WHERE toid = " + builtInTemplateToid;
    
    addVectorForBatchInstall(dbCommand);  	

	    if ( this.installDataSet == null) {
	      this.installDataSet = new WciInstallDataSet( this);
	    }

	    // The builtIn UPDATE queued above runs only in the batch executed here. If update420Work
	    // fails, the queued commands are not executed by this method.
	    if ( this.installDataSet.update420Work() ) {

	      if (!executeVectorForBatchInstall()) {
	        RdmDebug.exit("RDMwci.doUpgrade420().executeVectorForBatchInstall() failed ");
	        return false;
	      }
		
		    //replace commandList for all tasks
		    ArrayList allTasks = runDbQuery("SELECT toid FROM taskGeneral WHERE templateId = 13 ORDER BY toid",
		    		"com.ibm.rdm.base.DbColumnReturnSingleLong");
		    String rootDirectory = "com/ibm/rdm/template/wci";
		    for (int c=0;c<allTasks.size();c++){
		      DbColumnReturnSingleLong obj = (DbColumnReturnSingleLong)allTasks.get(c);
		      replaceExistingCommandList(rootDirectory + "/" + "CommandList",				
                                        obj.getValue() );
		    }
        
	    } else {
	      RdmDebug.exit("RDMwci.doUpgrade420().update420Work() failed ");
	         return false;
	    }
	      
	    // DONE
        RdmDebug.exit("RDMwci.doUpgrade420(OK)");
        return true;
    }
    
    /**
       * implement any upgrade coding needed to bring the template up to released 4.2.0 patch 2
       * @return true if it successfully handles the 4.2.0 upgrade needs
       */
      private final boolean doUpgrade420update2() {
        RdmDebug.entry("RDMwci.doUpgrade420update2()");
        RdmDebug.debug("rdmVersionTemplateInstall is " + rdmVersionTemplateInstall.toString());
        RdmDebug.debug("rdmVersionVersionCurrentlyInstalled is " +  rdmVersionCurrentlyInstalled.toString());
        RdmDebug.debug("rdmVersion420 is " + RDMConstants.rdmVersion420p2.toString());
        
        // If the template install version > 4.2.0 patch 2 then we are done
        // This uses the new Version class to do the comparison by checking to see
        // if this 420 patch2 template install version is older than the passed in parameter
        // version.  If it is then "false" is returned, else true.
        //
          try {
               if(rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420p2)) {
                return true;
              }
                
        } catch (Exception e) {
              RdmDebug.error("RDMwci.doUpgrade420update2 - exception with versions", e);
              return false;
        }

          // create database lists if not exists
          createVectorForBatchInstall();

          String[][] supportedOS = null;
      String [] one = {"Windows Server 2003 Standard x64 Edition"  ,
                                  "WCI_NLSKey_OsName_WNET_X64"},
                             two = {"Windows Server 2003 Enterprise x64 Edition",
			       		 "WCI_NLSKey_OsName_WNET_ADVSRV_X64"}, 
                            three = {"Windows XP Professional x64 Edition",
			    		"WCI_NLSKey_OsName_WXP_X64"};
	    	 
      supportedOS = new String[3][2];
      supportedOS[0] = one;
      supportedOS[1] = two;
      supportedOS[2] = three;
      
      // Row c here pairs with supportedOS[c]. Both arrays must keep the same length and order, or
      // a name is stored with another row's values, or the loop indexes past the end.
      int[][] supportedOSProps = { {8,1},
			{9,1},
			{10,0} };
	  
	  String dbCommand = null;
	    	 
      for(byte c=0;c < supportedOS.length; c++ ) {
		  	 
		  	dbCommand = "INSERT INTO WciSupportedOS VALUES (" + supportedOSProps[c][0] + ", '" +
		  				supportedOS[c][0] + "', '" + supportedOS[c][1] +"', " + supportedOSProps[c][1] + ")";
		  	RdmDebug.debug("Running addVectorForBatchInstall(dbCommand)");
		  	addVectorForBatchInstall(dbCommand);
		  	 
      }
      
      // create the custom data
		 if(!executeVectorForBatchInstall()) {
		   RdmDebug.exit("RDMwci.doUpgrade420update2().executeVectorForBatchInstall() failed ");
		   return false;
		 }
		 
		 // DONE
		 return true;
	}      
      
      /**
      	 * implement any upgrade coding needed to bring the template up to released 4.2.0 patch 3
      	 * @return true if it successfully handles the 4.2.0 upgrade needs
      	 */
  	private final boolean doUpgrade420Update3() {
  		RdmDebug.entry("RDMwci.doUpgrade420Update3()");
		RdmDebug.debug("rdmVersionTemplateInstall is " + rdmVersionTemplateInstall.toString());
		RdmDebug.debug("rdmVersionVersionCurrentlyInstalled is " +  rdmVersionCurrentlyInstalled.toString());
		long templateToid = 0;
		ArrayList results = null;
		ArrayList templateToidList = null;
		String templateDir = null;

		// If the template install version > 4.2.0 patch 3 then we are done
		// This uses the new Version class to do the comparison by checking to see
		// if this 420 patch3 template install version is older than the passed in parameter
		// version.  If it is then "false" is returned, else true.
		//
		try {
			if(rdmVersionTemplateInstall.versionNewerThanPassedIn(RDMConstants.rdmVersion420p3)) {
				return true;
			}

		} catch (Exception e) {
			RdmDebug.error("RDMwci.doUpgrade420Update3 - exception with versions", e);
			return false;
		}
		
   	  // get the template toid of the installed template	
	    
	    results = runDbQuery("SELECT templateToid FROM Template WHERE TemplateId = 13",
				      		  "com.ibm.rdm.base.DbColumnReturnSingleLong");
		
		// only one
		if (results.size() > 0) {
			DbColumnReturnSingleLong newRecord = (DbColumnReturnSingleLong) results.get(0);
			templateToid = newRecord.getValue();
		    // path where the answer files saved in the installation directory
			templateDir = getTemplateRoot() + File.separator + String.valueOf(13) + File.separator + String.valueOf(templateToid);	
	 
			// upgrade the answer files
			WinUpgrade winUpgrade= new WinUpgrade(13);
			
			winUpgrade.changeAnswerFileFor420p3(templateToid, "w2kAnswerFile");
			winUpgrade.changeAnswerFileFor420p3(templateToid, "wxpAnswerFile");
			winUpgrade.changeAnswerFileFor420p3(templateToid, "wnetAnswerFile");
		}

		// DONE
		RdmDebug.exit("RDMwci.doUpgrade420Update3(ok)");
		return true;
		}
	
  	
  	/**
  	 * Creates the WCI task, which only has a single create task (wizard) and a
  	 * template properties subtask, together with its database rows and files.
  	 * 
     * @return true if it is able to create and activate the task and false if it is not successful
     */	
    public boolean doFreshInstall() {
		  
        RdmDebug.entry("RDMwci.doFreshInstall()");
        boolean bRc = false;
		Properties tmpltPropertyObj = new Properties();
		int subTaskCounter = 0;
		
		// create database lists if not exists
   	    createVectorForBatchInstall();
   	    
   	    // order of parameter used     
		//tmpltPropertyObj, directory, templateName, 
		//builtIn, nlsFile, className, helpFile
   	    setTaskPropDefaults(	tmpltPropertyObj, "ibm|rdm","Windows Clone Install",
   	    					    true, "com.ibm.rdm.template.wci.nls.WciNLS", 
								"com.ibm.rdm.template.wci.WciTemplateManager",
								"/com/ibm/rdm/template/wci/WciHelp");
									
        // subtask for new task wizard	
		addTaskPropSubtask( tmpltPropertyObj, 							
							//order of parameter used: 	
							//subTaskName, sequenceNumber, displayNumber
							//bootTypeImage, targetPropertiesString, sParameters	
							"WizardNewTask", subTaskCounter++, "TmpltCreateWizard,50",
							"TaskIcon","interactive:true | server:false | client:ignore | targeted:none",	
							"");
		
		// subtask for template properties
		addTaskPropSubtask( tmpltPropertyObj,												
							//order of parameter used:
							//subTaskName, sequenceNumber, displayNumber
							//bootTypeImage, targetPropertiesString, sParameters							
							"TemplateProperties", subTaskCounter++, "TmpltProperties,52", 
							"TaskIcon","interactive:true | server:false | client:ignore | targeted:none",
							"");							
		
		// create the task
		bRc = createTask(tmpltPropertyObj);
						
		if(!bRc) {   		
			RdmDebug.entry("RDMwci.doFreshInstall()");
			return false;
		}
    	
		// get the task toid created for this template
		// which is actually the template toid
		lTemplateToid = lTaskObjectID;		

		// create the entire rows with respect to this templateId 	
		// dataset and tables for wci  
		WciInstallDataSet installDataSetPackage = new WciInstallDataSet(this);
		installDataSetPackage.createWciTables();
		installDataSetPackage.createWciSupportedOSDbRows();
		installDataSetPackage.createTemplateGeneralDataSet(lTemplateToid);
		installDataSetPackage.createWciImageTypeDbRows();
		installDataSetPackage.createTemplateParameterRows();
		installDataSetPackage.createTemplateTaskParamRows(lTemplateToid);
		installDataSetPackage.createStcDbRows();
		
		// also places the commandlist file and answer files in the correct
		// task directory
		String templateDir = getTemplateRoot() + File.separator + String.valueOf(13);	
		(new File(templateDir)).mkdir();
		templateDir += File.separator + String.valueOf(lTemplateToid);		
		(new File(templateDir)).mkdir();
		
		// Task access files with the install jar as if it were unzipped in a directory package
		String rootDirectory = "com/ibm/rdm/template/wci"; 	

		// commandList		
		installCommandList( rootDirectory + "/" + "CommandList",				
						     templateDir + File.separator + "CommandList" );
		
		// copy the answer files from install to this location
		
		RdmUtil.copyFileFromJar( "com/ibm/rdm/template/wci/w2kAnswerFile",
								 templateDir + File.separator + "w2kAnswerFile"); 
	
		RdmUtil.copyFileFromJar( "com/ibm/rdm/template/wci/wxpAnswerFile",
								 templateDir + File.separator + "wxpAnswerFile"); 
		
		RdmUtil.copyFileFromJar( "com/ibm/rdm/template/wci/wnetAnswerFile",
								  templateDir + File.separator + "wnetAnswerFile"); 

		RdmUtil.copyFileFromJar( "com/ibm/rdm/template/wci/winbomAnswerFile",
								  templateDir + File.separator + "winbomAnswerFile");		

        // set up the parameters and task nic data for the first nic
		WinUpgrade winCommon = new WinUpgrade(13);
		winCommon.setupCommonDataForFreshInstall(this.nicAccess, this);
		winCommon.createTemplateParameterForNicOne();
		// NIC data is created for the first NIC only, using a TaskNicInfo built as (1, 1).
		TaskNicInfo nineNine = 
			new TaskNicInfo(1, 1);		
		winCommon.createTaskNicForNicOne(lTemplateToid, nineNine );
		winCommon.createDHCPTaskParamForNicOne(lTemplateToid, nineNine);
		winCommon.createPciTaskParamForNicOne(lTemplateToid, nineNine);

		
		if(!executeVectorForBatchInstall()){					
			RdmDebug.exit("RDMwci.executeVectorForBatchInstall(multipleNic) failed ");
			return false;
		}

		// Runs only after the batch succeeded, so a failed batch leaves the data set unfinished.
		installDataSetPackage.installDataSetDone();
		
		RdmDebug.entry("RDMwci.doFreshInstall()");
		
		return true;
    }
	

    /**
     * Copies the winbom answer file from the install jar into the task
     * directory of the first WCI task.
     */
	private final void copyWinbomFile() {
        String dbCommand = "SELECT Toid FROM TaskGeneral WHERE TemplateID =13";
        String templateRoot = getTemplateRoot();
        String answerFilename = null;
        
        DbColumnReturnSingleString entryAnswerFile = null;
        ArrayList answerFiles = runDbQuery(dbCommand,
                					  "com.ibm.rdm.base.DbColumnReturnSingleString");	
        
        // Only the first row is used. If no task with template id 13 exists, get(0) throws instead
        // of returning false, so this step assumes a task was created by an earlier install.
        entryAnswerFile = (DbColumnReturnSingleString) answerFiles.get(0);
        //Cast the Answer File Task To-id into a string
	    String answerFileTaskToid = entryAnswerFile.getValue();
        //Now we want to create the full file name
        answerFilename = templateRoot + File.separator +
                        "13" + File.separator + answerFileTaskToid;
        //And finally copy the file to the correct location
        RdmUtil.copyFileFromJar( "com/ibm/rdm/template/wci/winbomAnswerFile",
        						  answerFilename + File.separator + 
								  "winbomAnswerFile");
	
		return;
	}

	
    /**
     * initialize the important data needed for this object to function.
     * Called from the constructor.
     */
    private final void initFields() {
        lTemplateToid = 0;
        installDataSet = null;
        this.nicAccess = WciNicAccess.getObject();
        return;
    }
    
    /**
     * Constructor which calls parents class passed parameters
     */
	public RDMwci(String inputFileName, String tempDir) {
		super(inputFileName, tempDir);
        initFields();
	}
}
