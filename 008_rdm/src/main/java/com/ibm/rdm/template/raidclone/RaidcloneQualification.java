/*
 * Checks whether a client machine can take a RAID clone restore. It reads the image's internal
 * name and type from the database for the task's toid, then parses the image's command file line
 * by line into arrays of logical drives and a list of hot spare drives. It then compares those
 * against the RAID controllers and physical drives the system reports for the machine. setCriteria
 * fills the shared fields that startQualify and level2Qualification later read (the two lists,
 * sRaidLevel, newArray, channel, bContinueToQual, sFailureReason), so parsing must finish before
 * startQualify runs. Failures become qualification errors and a failed flag on the client; success
 * marks the client passed, and for some image types also stores controller numbers as client
 * parameters.
 */
package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RepositoryAccessBase;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.qualification.AbstractQualification;
import com.ibm.rdm.template.qualification.QualConstants;
import com.ibm.rdm.template.raidcommon.ChannelFormatException;
import com.ibm.rdm.template.raidcommon.ControllerDoesNotExistException;
import com.ibm.rdm.template.raidcommon.ControllerFormatException;
import com.ibm.rdm.template.raidcommon.InvalidRaidLevelException;
import com.ibm.rdm.template.raidcommon.NoDriveMatchException;
import com.ibm.rdm.template.raidcommon.RaidController;
import com.ibm.rdm.template.raidcommon.RaidPhysicalDrive;
import com.ibm.rdm.template.raidcommon.RaidSystemControllerInfo;
import com.ibm.rdm.template.raidcommon.RaidTemplateConstants;
import com.ibm.rdm.template.raidcommon.SizeFormatException;
import com.ibm.rdm.template.raidcommon.UnsupportedControllerException;
import com.ibm.rdm.template.raidcommon.UnsupportedNumDrivesException;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/****************************************************************************
*  The Qualification for the RaidClone Restore Template is used to 
*  check the correctness of the available physical drives and
*  the information supplied in the command files.
*
******************************************************************************/

public class RaidcloneQualification extends AbstractQualification implements TaskCommonConstants, QualConstants,
			   StcConstants, RaidcloneTemplateConstants, RaidTemplateConstants {
		   
		/**
		 * Job configuration of the current qualify call; startQualify passes it to
		 * setClientFailedFlag, so qualify has to set it before any client is checked.
		 */
		private JobConfiguration jc;
		/**
		 * One LogicalDiskInfo per array built from the command file, in the order the lines are
		 * accepted. An array's position here is the letter that LOGICALDRIVE lines and failure
		 * messages use, with index 0 as A.
		 */
		ArrayList arrlArrayOfLogicalDrives;
		/**
		 * RaidDiskInfo entries from SETSTATE lines; level2Qualification checks that each one on
		 * the controller under test exists and records its size.
		 */
		ArrayList arrlArrayOfHotSpace;
		/**
		 * Level of the array being parsed; RAID_MODE, <RAIDTYPE and TYPE=RAID lines set it so that
		 * later DRIVE_ID, DRVIDS> or DRIVES lines build their array with it.
		 */
		String sRaidLevel;
		/**
		 * File name of the image's command file under the image root, read by getInfoFromToid.
		 */
		String sInternalName;
		/**
		 * Text of the last failure found by parsing or by level2Qualification; startQualify
		 * reports it, or a default message when it is still null.
		 */
		String sFailureReason;
		String sFailureReason2;
		int numArrays;
		/**
		 * Channel carried between lines: a <BUSNO line sets it for the following DRVIDS> line, and
		 * NEWARRAY and -L parsing also write it while reading drive entries.
		 */
		int channel; 
		/**
		 * Drive count from a TOTAL_PHYSICAL_DRIVES line; the array is built once the DRIVE_ID
		 * count reaches it.
		 */
		int numHyperDrives;
		/**
		 * Number of DRIVE_ID lines read; only initFields resets it, so it counts across the whole
		 * file rather than per array.
		 */
		int iHyperDrives;
		/**
		 * Turns false when the command file cannot be read or a line is rejected; reading stops
		 * then, and startQualify reports sFailureReason instead of querying hardware.
		 */
		private boolean bContinueToQual;
		/**
		 * Image type id from the database; it decides whether the command file is parsed and which
		 * controllers and checks apply.
		 */
		long lImageType;
		/**
		 * Task object id from the job configuration, spliced into the SQL in getInfoFromToid and
		 * used to look up the task name for error messages.
		 */
		long lToid;
		/**
		 * Drive list shared by the array-building commands. HYPERCFG, DRIVE_ID, -L, DRVIDS> and
		 * DRIVES lines append to it and hand that same list to their LogicalDiskInfo. Only
		 * NEWARRAY and TOTAL_PHYSICAL_DRIVES replace it with a fresh list.
		 */
		ArrayList newArray;
		
		/**
		 * Source of every failure message text, looked up by key through getMessage.
		 */
		RDMResourceBundle raidcloneResourceBundle;
		
		
		/**
		 * Requirements of one array parsed from the command file: its controller, its drives, its
		 * level and the space its logical drives need.
		 */
		class LogicalDiskInfo {
			// this array will hold the information for each RaidDiskInfo class
			ArrayList arrlDisks;
			String sRaidLevel;
			/**
			 * Controller number from the command line; level2Qualification compares it with the
			 * 1-based controller number it is checking.
			 */
			int nController;
			/**
			 * Sum of the sizes its logical drives ask for, with each MAX drive counted as 1.
			 */
			int iRequiredSpace;
			/**
			 * Sum of the raw disk space those sizes need once the level's redundancy is added, as
			 * returned by computeRaidDiskSpaceRequired; level2Qualification compares it with
			 * smallest drive size times drive count.
			 */
			int raidSpaceRequired;
			/**
			 * Starts at 1 for the array's own logical drive and grows by one for each LOGICALDRIVE
			 * line naming the array.
			 */
			int numLogicalDrives;
			/**
			 * Set once a MAX logical drive is added; any later LOGICALDRIVE line for the same
			 * array is then rejected.
			 */
			boolean maxSpecified;
			
			public int getController() { return nController; }
			public int getNumLogicalDrives() { return numLogicalDrives; }
			public ArrayList getDiskArray() { return arrlDisks; }
			public String getRaidLevel() { return sRaidLevel; }
			public int getRequiredSpace() { return iRequiredSpace; }
			public boolean getMaxSpecified() { return maxSpecified; }
			public int getRaidSpaceRequired() { return raidSpaceRequired; }
			
			public void incrementNumLogicalDrives() { numLogicalDrives++; }
			public void setRaidSpaceRequired(int raidSpaceRequired) { this.raidSpaceRequired = raidSpaceRequired; }
			public void setMaxSpecified(boolean maxSpecified) { this.maxSpecified = maxSpecified; }
			public void setDiskArray(ArrayList arrlDisks) { this.arrlDisks = arrlDisks; }
			public void setController(int nController) { this.nController = nController; }
			public void setRaidLevel(String sRaidLevel) { this.sRaidLevel= sRaidLevel; }
			public void setRequiredSpace(int iRequiredSpace) { this.iRequiredSpace = iRequiredSpace; }
			
			/**
			 * Defaults for a new array: nothing requested yet and one logical drive.
			 */
			private final void initFields() {
				iRequiredSpace = 0; 
				raidSpaceRequired = 0;
				numLogicalDrives = 1;
				maxSpecified = false;
			}
			
			LogicalDiskInfo() { initFields(); }
		} // end LogicalDiskInfo class
		
		/**
		 * Location of one physical drive as named in the command file; level2Qualification fills
		 * in the disk size from the system query.
		 */
		class RaidDiskInfo {
	  		/**
	  		 * Kept as text because some formats give letters such as C to F rather than digits.
	  		 */
	  		private String sScsiId;
	  		private int nController;
	  		private int nChannelNum, nDiskSize;		  		
	  		
			public void setController(int nController) { this.nController = nController; }
			public void setChannel(int nChannelNum) { this.nChannelNum = nChannelNum; }
			public void setScsiId(String sScsiId) { this.sScsiId = sScsiId; }
			public void setDiskSize(int nDiskSize) { this.nDiskSize = nDiskSize; }
	  		public int getController() { return nController; }
	  		public int getChannel() { return nChannelNum; }
	  		public String getScsiId() { return sScsiId; }
	  		public int getDiskSize() { return nDiskSize; }
		} // end RaidDiskInfo class
		  

		/**
		 * Entry point for a job: stores the job configuration and toid, reads the image data,
		 * gives every client machine the image type as parameter 1001, then hands off to the
		 * inherited populateClientParameters and baseQualify.
		 */
		public void qualify(JobConfiguration jc) throws com.ibm.rdm.template.stc.StcFatalException {
		   RdmDebug.entry("RaidcloneQualification.qualify()");
		   int i;
		   this.jc = jc;
		   String sImageType;
		   
		   // Get the array of client machines from the job configuration
		   ArrayList clientMachines = this.jc.getClientMachines();
		   lToid = this.jc.getToid();

		   // A database failure is only logged; lImageType then keeps its earlier value, which the
		   // loop below still copies to every client.
		   try {
			   getInfoFromToid();
		   } // end try
		   catch (Exception e) {RdmDebug.error(e.getMessage());RdmDebug.error(e);}

		   sImageType = Long.toString(lImageType);
		   try {
			 
			   for(i = 0; i < clientMachines.size(); i++) {
				   ClientMachine cm = (ClientMachine) clientMachines.get(i);
				   cm.putParameter(1001, sImageType);
			   }
			   populateClientParameters(this.jc.getClientMachines(), this.jc.getTaskParameters());
			   baseQualify(this.jc);
		   } // end try
		   catch (StcFatalException e) {
			   // Only StcFatalException is caught, so it can be logged before being passed on
			   // unchanged.
			   RdmDebug.error("StcFatalException in RaidcloneQualification.qualify");
			   throw e;
		   }
		   // end catch
		   RdmDebug.exit("RaidcloneQualification.qualify()");
	   
	  } // end qualify   
	   

	  /**
	   * Runs two queries that join rdmImage and taskImage on the task's toid, one for the internal
	   * name and one for the image type id, and keeps the first row of each. A null or empty
	   * result from either query raises InvalidSqlResultException and leaves both fields
	   * unchanged. The connection is closed in the finally block on every path.
	   */
	  public void getInfoFromToid() throws com.ibm.rdm.template.stc.SqlExecutorException, InvalidSqlResultException {
		   RdmDebug.entry("RaidcloneQualification.getInfoFromToid()");
			// Build up the sql queries
		    String sDbName = "SELECT rdmImage.internalName FROM rdmImage, taskImage WHERE toid = " + lToid +
	  			     " and rdmImage.id = taskImage.imageId";
	  	    // lToid is a long, so the text spliced into both queries is always a plain number.
	  	    String sTypeId = "SELECT rdmImage.imageTypeId FROM rdmImage, taskImage WHERE toid = " + lToid +
	  			      " and rdmImage.id = taskImage.imageId";
	  	    RunDbAction rda = new RunDbAction();
		    
		    // Resolved once per JVM through the static cache; the array descriptor with flag false
		    // makes classForName return the element class TaskImageInfo.
		    if (taskImageInfoClass == null) {
	    		taskImageInfoClass = classForName("[Lcom.ibm.rdm.template.datacommon.TaskImageInfo;", false);
	    	}
	    	taskImageInfoClass.getName(); // loads the TaskImageInfo class
			
		    try {
			   List strl = rda.queryDb(sDbName, "com.ibm.rdm.base.DbColumnReturnSingleString");
			   List lngl = rda.queryDb(sTypeId, "com.ibm.rdm.base.DbColumnReturnSingleLong");

			   // Both lists need at least one row; any further rows are ignored.
			   if (!(strl == null || strl.size() == 0 || lngl == null || lngl.size() == 0)) {
				   DbColumnReturnSingleLong s2 = (DbColumnReturnSingleLong) lngl.get(0);
				   lImageType = s2.getValue();
				   DbColumnReturnSingleString s1 = (DbColumnReturnSingleString) strl.get(0);
				   sInternalName =  s1.getValue();
			   }   
			   else {
				// The method name is appended so the message shows where the empty result came
				// from.
				String exceptionMsg = raidcloneResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList") +
					    				      "getInfoFromToid()";
        		throw new InvalidSqlResultException(exceptionMsg);
			   }
		    } // have to close the connection to the database
		    finally {
			   // Runs on success and on failure, so the connection does not stay open after this
			   // method.
			   rda.closeConnection();
			   rda = null;
			   RdmDebug.exit("RaidcloneQualification.getInfoFromToid()");
		    }
	    } // end getInfoFromToid

		/**
		 * Decides pass or fail for one client. Without a parsed command file it reports the parse
		 * failure. Otherwise the first reported RAID model must belong to one of three known
		 * families, and each RaidModel.N property is matched against controllers whose command or
		 * backup file type equals the image type. Image types outside a fixed list then only
		 * locate a controller with drives and store its absolute and relative numbers. Types in
		 * the list run level2Qualification for each matched model and pass if any one succeeds.
		 */
		public void startQualify(ClientMachine cm, Properties props) throws StcFatalException {
		   RdmDebug.entry("RaidcloneQualification.startQualify()");

	  	   // iModel is the RaidModel.N index being read; iRelativeNum stays 1 when
	  	   // computeRelativeControllerId fails.
	  	   int i, nController, iModel = 0, iRelativeNum = 1;
	  	   String s;
		   boolean bLevelSupported = false, bModelFound = false, bErrorFound = false;
		   boolean bFoundOne = false, bControllerFound = false;
		   
		   // Check on Raid Controller Support
		   s = props.getProperty("RaidModel.0");
		   
		   //used for storing the model indexes of the valid raid controllers
		   int iTemp = 0;
		   // Holds the positions of the RaidModel.N entries whose controller matches the image
		   // type. Unused slots stay 0 and are not looped over below.
		   int [] supportedModels  = new int[20];

		   for (i = 0; i < 20; i++) { supportedModels[i] = 0; }
		   
		   // False when setCriteria could not read or parse the command file; the else at the
		   // bottom then reports sFailureReason.
		   if (bContinueToQual) {
			   // No RaidModel.0 property means no RAID controller was reported for this client.
			   if (s == null) {
			  	   addToQualErrors(raidcloneResourceBundle.getMessage("RDRCLN000E"));
			  	   cm.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid,true),this.sQualErrors));
			  	   setClientFailedFlag(jc, cm);
		   	} 
		   	else {
				   // Lowercased so the family test and modelSupported both see one case.
				   s = s.toLowerCase();
		   		// Only the first model decides whether the client has a usable RAID family; later
		   		// models are not tested against these names.
		   		if (s.indexOf("serveraid") != -1 || s.indexOf("lsi") != -1 || s.indexOf("ideal raid") != -1) {
				   
					   // see if controller support matches the image type. (Using image models to
					   // determine support)
					   nController = new Long(lImageType).intValue();
					   RaidController raidController[] = RaidController.getSupportedControllers();

					   // Walks RaidModel.0, RaidModel.1 and so on until a number is missing. For
					   // example, with three models where only RaidModel.1 matches,
					   // supportedModels holds 1 and iTemp ends at 1. A model matched by two
					   // controllers is recorded twice, and more than 20 records would raise
					   // ArrayIndexOutOfBoundsException.
					   while(s != null) { // for each controller model
						   for (i = 0; i < raidController.length; i++) {
							   
							   if(raidController[i].modelSupported(s)) {
								   if ((raidController[i].getCommandFileType() == nController) ||
									   (raidController[i].getBackupFileType() == nController)) {
										   bModelFound = true;   
										   supportedModels[iTemp] = iModel;
										   iTemp++;
								   }
							   }
						   } // end for (i = 0; i < raidController.length; i++)
						   // The property name is built from the counter, so the first gap in the
						   // numbering ends the scan.
						   iModel++;
						   s = props.getProperty("RaidModel." + new Integer(iModel).toString());
						   if (s != null) { s = s.toLowerCase(); }
				   	} // end while
				   	
					   // Image supports the controller
					   if (!bModelFound) { 
						   // None of the models fits the image type, so the client fails before
						   // any system query.
						   addToQualErrors(raidcloneResourceBundle.getMessage("RDRCLN002E"));
						   cm.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid,
													   true),this.sQualErrors));
						   setClientFailedFlag(jc,cm);
						   RdmDebug.exit("RaidcloneQualification.startQualify()");		
						   return;
					   } else {
						   
				   			// Check to see that we can restore the image
				   			if (nController != 1 &&
				   				nController != 3 &&
				   				nController != 5 &&
				   				nController != 7 &&
				   				nController != 8 &&
				   				nController != 9 &&
								nController != 10 &&
				   				nController != 12 &&
				   				nController != 6 &&
				   				nController != 11) {
														   
					   				// Image types outside the list above skip the per-array checks
					   				// and only choose the controller to restore to. Controllers
					   				// are numbered from 1 here, and the first init failure ends
					   				// the search at that number.
					   				i = 1; // base 1 for controller numbering
					   				bFoundOne = false;

					   				while(true) { // for each controller and check its model
								
					   					RaidSystemControllerInfo raidsci = new RaidSystemControllerInfo(cm.getMoid(),i);
										   // System Query
					   					try {
						   					raidsci.init();
											} // end try
										catch (ControllerDoesNotExistException e2) {
											break;
											} // end catch (ControllerDoesNotExistException e2)
									   catch (UnsupportedControllerException e2) {
											   break;
										   } // end catch (UnsupportedControllerException e2)
									   catch (ControllerFormatException e2) {
										   break;
									   } // end catch (ControllerFormatException e2)
									   catch (ChannelFormatException e2) {
										   break;
									   } // end catch (ChannelFormatException e2)
									   catch (SizeFormatException e2) {
										   break;
									   } // end catch (SizeFormatException e2)
									  
									   // Once bControllerFound is set it stays set, so later
									   // controllers are accepted whatever their model. A
									   // controller with no physical drives is passed over and the
									   // next number is tried.
									   s = raidsci.getControllerModel();
									   if (s.indexOf("serveraid") > 0 && nController == 2) { bControllerFound = true; }
									   if (s.indexOf("lsi") > 0 && nController == 4) { bControllerFound = true; }
									   if (bControllerFound) {
										   if (raidsci.getNumPhysicalDrives() == 0) { i++; continue; }
										   else {
											   // Converts the absolute number to the controller's
											   // relative number. A failure adds an error and marks
											   // the client failed, but both parameters are still
											   // stored, with the relative number left at 1.
											   try {
													iRelativeNum = RaidController.computeRelativeControllerId(cm.getMoid(),i);
											   } // end try
										    catch (ControllerDoesNotExistException e) {
				   								addToQualErrors(raidcloneResourceBundle.getMessage("Softwarebug_SystemControllerException1_computeRelativeControllerId"));
												setClientFailedFlag(jc,cm);
												bErrorFound = true;
		
				   							} // end catch (ControllerDoesNotExistException e)
											catch (UnsupportedControllerException e) {
				   								addToQualErrors(raidcloneResourceBundle.getMessage("Softwarebug_SystemControllerException2_computeRelativeControllerId"));
												setClientFailedFlag(jc,cm);
												bErrorFound = true;
											} // end catch (UnsupportedControllerException e)
											catch (ControllerFormatException e) {
				   								addToQualErrors(raidcloneResourceBundle.getMessage("Controller field not numeric"));
												setClientFailedFlag(jc,cm);
												bErrorFound = true;
		
				   							} // end catch (ControllerFormatException e)
											catch (ChannelFormatException e) {
				   								addToQualErrors(raidcloneResourceBundle.getMessage("Channel field not numeric"));
												setClientFailedFlag(jc,cm);
												bErrorFound = true;
		
				   							} // end catch (ChannelFormatException e)
											catch (SizeFormatException	e) {
				   								addToQualErrors(raidcloneResourceBundle.getMessage("size field not numeric"));
												setClientFailedFlag(jc,cm);
												bErrorFound = true;
		
				   							} // end catch (SizeFormatException e)

											   // store the absolute and the relative controller id
											   cm.putParameter(1003, (new Integer(i)).toString());
											   cm.putParameter(1004, (new Integer(iRelativeNum)).toString());
											   bFoundOne = true;
											   break;
										   } // end else
									   } // end if (bControllerFound)
									   else { i++; }
								   } // end while

								   // When no controller with drives was found, both parameters
								   // default to 1.
								   if (!bFoundOne) { 
									   cm.putParameter(1003, new String("1")); 
									   cm.putParameter(1004, new String("1"));
									} // end if (!bFoundOne)
								   // Passed only when computeRelativeControllerId raised nothing.
								   if(!bErrorFound) { cm.setPassed(true); }
								   RdmDebug.exit("RaidcloneQualification.startQualify()");		
								   return;
							   } // end if (nController != 1 &&
					   else {
						   // now we know which controllers are really supported in the image we are about to
						   // restore

						   int iTemp2 = 0;
						   // nSupported keeps the match count because iTemp is reused as the loop
						   // index; model index 1, for example, is checked as controller 2.
						   int nSupported = iTemp;

						   // loop through the valid controller ids for this image.
						   for(iTemp = 0; iTemp < nSupported; iTemp++) {
							   
							   // +1 for compensating for the base 0 array design
							   iTemp2 = supportedModels[iTemp] + 1;
							  
							   // Any one model passing is enough; the first format or
							   // missing-controller exception ends the loop and keeps the results
							   // found so far.
							   try {
								   if (level2Qualification(cm, props, s, iTemp2)) { 
								   bLevelSupported = true; 
								   }
							   }
							   catch (ControllerDoesNotExistException e) { break; }
							   catch (ControllerFormatException e) { break; }
							   catch (ChannelFormatException e) { break; }
							   catch (SizeFormatException e) { break; }

							}
					   
						   // sFailureReason holds the reason from the last failing check, whether
						   // from parsing or from level2Qualification.
						   if (!bLevelSupported) { 
							   
							   if (sFailureReason == null) {
								   addToQualErrors(raidcloneResourceBundle.getMessage("RDRCLN015E"));
							   } // end if (sFailureReason == null)
							   else {
								   addToQualErrors(sFailureReason);
							   } // end else {
					   	   
								cm.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid,
															true),this.sQualErrors));
								setClientFailedFlag(jc,cm);
								RdmDebug.exit("RaidcloneQualification.startQualify()");		
								return;
					   	} // end if 
					   	else { cm.setPassed(true); }
					   	RdmDebug.exit("RaidcloneQualification.startQualify()");		
					   	return;
					   	} // end else
				   	} // end else
				   } // end if model supported
			   	else {
			   		// the first controller model is not a supported RAID controller
			   		addToQualErrors(raidcloneResourceBundle.getMessage("RDRCLN001E"));
			   		cm.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid,
			   					   true),this.sQualErrors));
			   		setClientFailedFlag(jc,cm);
			   	} 
		   	} // end else
		   } // end if 
		   else {
			   // Parse failure from setCriteria; the controller checks are not run.
			   addToQualErrors(sFailureReason);
			   cm.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid,
					   true),this.sQualErrors));
			   setClientFailedFlag(jc,cm);
		   } // end else
	   
	   RdmDebug.exit("RaidcloneQualification.startQualify()");		
	   } // end start
	
	

	/**
	 * Checks one controller, numbered from 1, against the parsed arrays and hot spares that name
	 * it. For each such array the level must be supported, every listed drive must exist at its
	 * channel and SCSI id, and the smallest drive times the drive count must reach the array's
	 * raidSpaceRequired. Hot spares on this controller must also exist. Any of these failures sets
	 * sFailureReason and returns false, while other init exceptions propagate to the caller. Drive
	 * sizes are written back into the RaidDiskInfo entries.
	 */
	boolean level2Qualification(ClientMachine cm, Properties props, String model, int nController)
	throws ControllerDoesNotExistException, ControllerFormatException,
		   ChannelFormatException, SizeFormatException{
	
	
		RdmDebug.entry("RaidcloneQualification.level2Qualification()");
		
		LogicalDiskInfo temp = null;
		RaidDiskInfo tempDiskInfo = null;
		int i = 0;
		int diskSize;

		int iCtr = 0;	// indexes for traversing the lists
		int iCtr2 = 0;	// indexes for traversing the lists
		
		ArrayList arrlDriveInfo;

		RaidSystemControllerInfo raidsci = new RaidSystemControllerInfo(cm.getMoid(),nController);
		
		// Only an unsupported controller becomes a false result; the other init exceptions reach
		// startQualify, which stops its loop.
		try {
			// System Query
			raidsci.init();
		}//end try
		catch (UnsupportedControllerException e2) {
			// The controller is not supported
			sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN001E");
		
			RdmDebug.exit("RaidcloneQualification.level2Qualification()7");
			
			return false;
		} // end catch (UnsupportedControllerException e2)
							
		
		// The model and firmware read by init are copied onto the controller object before
		// raidLevelSupported is asked about each array.
		RaidController controller = raidsci.getController(); // This queries the System

		// controller structure
		
		controller.setControllerModel(raidsci.getControllerModel());
		controller.setFirmwareVersion(raidsci.getFirmwareVersion());

		if (arrlArrayOfLogicalDrives.size() != 0) {  // RAID arrays to create
		
			for (iCtr = 0; iCtr < arrlArrayOfLogicalDrives.size(); iCtr++){
			
				temp = (LogicalDiskInfo) arrlArrayOfLogicalDrives.get(iCtr);
			
				// Arrays on other controllers are skipped here; they are checked when their own
				// controller number is passed in.
				if (temp.getController() == nController) { // exists raid arrays on this controller

					// check to see if the raid is supported

					i = controller.raidLevelSupported(temp.getRaidLevel());

					// raidLevelSupported results 1 and 2 each fail with their own message; any
					// other value lets the check go on.
					if (i == 1) {
						sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN012E");
					
						RdmDebug.exit("RaidcloneQualification.level2Qualification()8");
					
						return false;
					} // end if (i == 1)
					else if (i == 2) {
						sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN013E");
					
						RdmDebug.exit("RaidcloneQualification.level2Qualification()9");
					
						return false;
					} // end if (i == 2)
				
					else {
				
						// i now holds the raw space this array needs.
						i = temp.getRaidSpaceRequired();
						
						arrlDriveInfo = temp.getDiskArray();	// get the channels for this raid controller
				
			
						// A listed drive that the system does not report at that channel and SCSI
						// id fails the whole controller at once.
						for (iCtr2 = 0; iCtr2 < arrlDriveInfo.size(); iCtr2++) {
					
							tempDiskInfo = (RaidDiskInfo)arrlDriveInfo.get(iCtr2);
							RaidPhysicalDrive rpd = null;
							// System Query
							try {
								rpd = raidsci.getPhysicalDrive(tempDiskInfo.getChannel(),
															tempDiskInfo.getScsiId());
							} // end try
							catch (NoDriveMatchException e2) {
				   				sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN005E");		
				   					  
								RdmDebug.exit("RaidcloneQualification.level2Qualification()5");
 		
								return false;
							} // end catch (NoDriveMatchException e2)
							tempDiskInfo.setDiskSize(rpd.getSize());
					
						} // end for (iCtr2 = 0.........
				
					  // array of drives ok, check to see if the space is available
					  // get smallest disk size
					
						diskSize = ((RaidDiskInfo)arrlDriveInfo.get(0)).getDiskSize();
				
						// Finds the smallest drive, since each drive in the array contributes only
						// that much. For example, drives of 100, 80 and 120 give 80 × 3 = 240, so
						// a requirement of 250 fails.
						for (iCtr2 = 0; iCtr2 < arrlDriveInfo.size(); iCtr2++)
							if (diskSize > ((RaidDiskInfo)arrlDriveInfo.get(iCtr2)).getDiskSize())
								diskSize = ((RaidDiskInfo)arrlDriveInfo.get(iCtr2)).getDiskSize();
					
						// The message ends with the letter for the array's position in the whole
						// list, so the third array gives C even when earlier arrays are on other
						// controllers.
						if ((diskSize * arrlDriveInfo.size()) < i) {
							sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN003E") +
				   convertArrayNumToLetter(iCtr);
					
							RdmDebug.exit("RaidcloneQualification.level2Qualification()1");
					
							return false;
					
						} // end if ((diskSize * arrlDriveInfo.size())...	
		
					} // end else
				} // end if (temp.getController())
		 
			} // end for iCtr = 0...
		} // end if arrlArrayOfLogicalDrives.size() != 0
		
		// Hot spares are only checked for presence; their sizes are stored but not compared.
		if (arrlArrayOfHotSpace.size() != 0) {  
		
		  for (iCtr = 0; iCtr < arrlArrayOfHotSpace.size(); iCtr++){
			
			tempDiskInfo = (RaidDiskInfo) arrlArrayOfHotSpace.get(iCtr);
			RaidPhysicalDrive rpd = null;
			
			if (tempDiskInfo.getController() == nController) {
				try {
					rpd = raidsci.getPhysicalDrive(tempDiskInfo.getChannel(),
														 tempDiskInfo.getScsiId());
				} // end try
				catch (NoDriveMatchException e2) {
					sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN005E");		
						  
					RdmDebug.exit("RaidcloneQualification.level2Qualification()4");
	
					return false;
				} // end catch (NoDriveMatchException e2)
				int tempInt = rpd.getSize();
				tempDiskInfo.setDiskSize(tempInt);
			} // end if (tempDiskInfo.getController())
			} // end for (iCtr...
		} // end if (arrlArrayOfHotSpace...
		
		RdmDebug.exit("RaidcloneQualification.level2Qualification()3"); 
		
		// Reached only when every array and hot spare naming this controller passed.
		return true;
		
	} // end level2Qualification
		 
	/**
	 * Returns the raw disk space needed to hold nSize of data at the given level on numPhysDrives
	 * drives, after checking the drive count the level allows. Level 0 gives nSize; 1 and 1E
	 * double it; 10 needs exactly 4 drives and doubles it; 5 scales by n/(n-1); and 5E, 5EE, 6, 50
	 * and 60 scale by n/(n-2). Level names match ignoring case. Unknown levels raise
	 * InvalidRaidLevelException, and a disallowed count raises UnsupportedNumDrivesException.
	 */
	int computeRaidDiskSpaceRequired(int nSize, String level, int numPhysDrives)
		 throws UnsupportedNumDrivesException, InvalidRaidLevelException {
	   
	   RdmDebug.entry("RaidcloneQualification.computeRaidDiskSpaceRequired()"); 
		
	   if (level.equalsIgnoreCase("0")) {
		   RdmDebug.exit("RaidcloneQualification.computeRaidDiskSpaceRequired()1"); 
		   if (numPhysDrives < 1) throw new UnsupportedNumDrivesException();
		   else return nSize;
	   }
	   else {
		   if (level.equalsIgnoreCase("1")) {
		  		RdmDebug.exit("RaidcloneQualification.computeRaidDiskSpaceRequired()2");
		  		// Level 1 takes exactly two drives.
		  		if (numPhysDrives != 2) throw new UnsupportedNumDrivesException();
		  		else return nSize * 2;
		   }
		   else {
		  		if (level.equalsIgnoreCase("10")) {
			 			RdmDebug.exit("RaidcloneQualification.computeRaidDiskSpaceRequired()3");
			 			if (numPhysDrives != 4) throw new UnsupportedNumDrivesException();
			 			else return nSize * (numPhysDrives / 2);
		  		}
		  		else {
			 			if (level.equalsIgnoreCase("1E")) {
				   		RdmDebug.exit("RaidcloneQualification.computeRaidDiskSpaceRequired()4"); 
				   		if (numPhysDrives < 3) throw new UnsupportedNumDrivesException();
				   		else return nSize * 2;
			 			}
			 			else {
				      		// Level 5 needs at least 3 drives. Multiplying before dividing keeps
				      		// whole units: 100 on 4 drives gives 400 / 3 = 133, and 90 on 3 drives
				      		// gives 270 / 2 = 135.
				      		if (level.equalsIgnoreCase("5")) {
			    				RdmDebug.exit("RaidcloneQualification.computeRaidDiskSpaceRequired()5");
								if (numPhysDrives < 3) throw new UnsupportedNumDrivesException();
								else return (nSize * numPhysDrives / (numPhysDrives - 1));
				      		}
				      		else {
								if ((level.equalsIgnoreCase("5E")) || (level.equalsIgnoreCase("5EE")) ||
									(level.equalsIgnoreCase("6"))) {
									RdmDebug.exit("RaidcloneQualification.computeRaidDiskSpaceRequired()6");
									// 5E, 5EE and 6 share a rule of at least 4 drives with two
									// drives' worth of overhead; for example, level 6 with 90 on 5
									// drives gives 450 / 3 = 150.
									if (numPhysDrives < 4) throw new UnsupportedNumDrivesException();
									else return (nSize * numPhysDrives / (numPhysDrives - 2));
								}
								else {
								  // 50 needs at least 6 drives and 60 at least 8, both with the
								  // same n/(n-2) scaling.
								  if (level.equalsIgnoreCase("50")) {
									RdmDebug.exit("RaidcloneQualification.computeRaidDiskSpaceRequired()7");
									if (numPhysDrives < 6) throw new UnsupportedNumDrivesException();
									else return (nSize * numPhysDrives / (numPhysDrives - 2));
								  }
								  else {
									if (level.equalsIgnoreCase("60")) {
										RdmDebug.exit("RaidcloneQualification.computeRaidDiskSpaceRequired()7");
										if (numPhysDrives < 8) throw new UnsupportedNumDrivesException();
										else return (nSize * numPhysDrives / (numPhysDrives - 2));
									} 
									else {	
										// Any other level text ends here.
										RdmDebug.exit("RaidcloneQualification.computeRaidDiskSpaceRequired()7");
										throw new InvalidRaidLevelException();
									}
								  } // end else
								} // end else
							} // end else if ((level.equalsIgnoreCase("5E")) .... 
						} // end else 
					} // end else
			} // end else
		}

	 } // computeRaidDiskSpaceRequired

	 /**
	  * Parses one command file line, after uppercasing it, and adds what it describes to the
	  * shared lists. Keywords are tried in a fixed order (CREATE, SETSTATE, HYPERCFG,
	  * TOTAL_PHYSICAL_DRIVES, RAID_MODE, DRIVE_ID, -L, <RAIDTYPE, <BUSNO, DRVIDS>, TYPE=RAID,
	  * DRIVES=), and the first one found anywhere in the line wins. Lines with none of them are
	  * accepted and ignored. A rejected line returns false with sFailureReason set. Several
	  * formats span many lines and pass state through sRaidLevel, channel, newArray and the drive
	  * counters, so lines must arrive in file order.
	  */
	 boolean parseCommandLine(String sInCommand) {
	   RdmDebug.entry("RaidcloneQualification.parseCommandLine()"); 
	   String sCommand, sTempString;
	   int nCtr, i = 0, nController, nSizeRequested;
	   sCommand = sInCommand.toUpperCase();
	   // Only REM at the very start makes a comment line; REM later in a line does not.
	   i = sCommand.indexOf("REM");
	   // comment lines and empty lines are skipped
	   if ((sCommand.indexOf("REM") == 0) || (sCommand.length() == 0)) {
		   RdmDebug.exit("RaidcloneQualification.parseCommandLine()2"); 
		   return true;
	   }
	   String sCreateTest= "CREATE";
	   // The first word after CREATE is the controller number; a non-numeric word rejects the line
	   // with RDRCLN017E.
	   if (sCommand.indexOf(sCreateTest) != -1) { // mri sps command
		   String sParams = sCommand.substring(sCommand.indexOf(sCreateTest) + sCreateTest.length() + 1);
		   StringTokenizer st = new StringTokenizer(sParams);
		   try {
			   nController = (new Integer(st.nextToken()));
		   }
		   catch (NumberFormatException e) {
		   	sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN017E");
		   	RdmDebug.exit("RaidcloneQualification.parseCommandLine()10"); 
		  		return false;           
		   }
		   
		   String sNewArray = "NEWARRAY";
		   // Without NEWARRAY the line adds a logical drive to an array defined earlier. The words
		   // after LOGICALDRIVE, up to NOPROMPT if present, are the array letter, the size and the
		   // level.
		   if (sCommand.indexOf(sNewArray) == -1) {
			   sTempString = "LOGICALDRIVE";
			   String sTempString2 = "NOPROMPT";
			   int nStartIndex = sCommand.indexOf(sTempString) + sTempString.length() + 1;
			   // nEndIndex stops one character before NOPROMPT to drop the separating space; with
			   // no NOPROMPT it is -2, so the rest of the line is taken.
			   int nEndIndex = sCommand.indexOf(sTempString2) - 1;
			   if (nEndIndex > 0) sCommand = sCommand.substring(nStartIndex, nEndIndex);
			   else sCommand = sCommand.substring(nStartIndex);
			   
			   // using the logical drive syntax
			   
			   StringTokenizer stk = new StringTokenizer(sCommand);
			   String sLogicalDrive = stk.nextToken();
			   String sSize = stk.nextToken();
			   sRaidLevel = stk.nextToken();
			   i = convertArrayLetterToIndex(sLogicalDrive);
			   if (i == -1) {
				   sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN006E");
				   RdmDebug.exit("RaidcloneQualification.parseCommandLine()3"); 
				   return false;
			   }
			   // The letter must name an array that is already in the list, so a NEWARRAY line has
			   // to come before its LOGICALDRIVE lines; B with only one array fails with
			   // RDRCLN016E.
			   if (arrlArrayOfLogicalDrives.size() <= i ) {
			   	sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN016E");
			   	RdmDebug.exit("RaidcloneQualification.parseCommandLine()9"); 
			   	return false;
			   }
			   LogicalDiskInfo logicalDI = (LogicalDiskInfo) arrlArrayOfLogicalDrives.get(i);
			   logicalDI.incrementNumLogicalDrives();
			   nSizeRequested = logicalDI.getRaidSpaceRequired();
			   boolean bTemp = logicalDI.getMaxSpecified();
			   
			   try{
			   	// A MAX drive takes the rest of the array, so it has to be the last logical drive
			   	// added to it.
			   	if (bTemp) {
			   		sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN007E");
			   		RdmDebug.exit("RaidcloneQualification.parseCommandLine()1"); 
			   		return false;
			   	}
			   	else 
			   		if (sSize.equalsIgnoreCase("MAX")) {
			   			logicalDI.setMaxSpecified(true);
			   			// MAX adds 1 to both totals, sized with the array's drive count and the
			   			// level given on this line.
			   			logicalDI.setRaidSpaceRequired (nSizeRequested + computeRaidDiskSpaceRequired(1, sRaidLevel, ((logicalDI.getDiskArray()).size())));
			   			int tempint = logicalDI.getRequiredSpace();
			   			logicalDI.setRequiredSpace(tempint + 1);
			   		} // end if (sSize.equalsIgnoreCase("MAX"))
			   		else {
			    			// A fixed size adds to both totals. For example, array A of 3 drives
			    			// holding 0 so far, given LOGICALDRIVE A 200 5, gets requiredSpace 200
			    			// and raidSpaceRequired 200 × 3 / 2 = 300. A non-numeric size raises
			    			// NumberFormatException, which is not caught here.
			    			Integer intConverter = new Integer(sSize);
			    			int newsize = intConverter.intValue();
			   			int temptester = nSizeRequested + computeRaidDiskSpaceRequired(newsize, sRaidLevel, ((logicalDI.getDiskArray()).size()));
			    			int tempint2 = logicalDI.getRequiredSpace();
			    			logicalDI.setRequiredSpace(tempint2 + newsize);
			   			logicalDI.setRaidSpaceRequired (temptester);
			   		} // end else
			   	} // end try
			   	catch (UnsupportedNumDrivesException e1) {
					 sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN011E");
					 RdmDebug.exit("RaidcloneQualification.parseCommandLine()6"); 
					 return false;
			   } // end catch (UnsupportNumDrivesException e1)
		   
			   catch (InvalidRaidLevelException e1){
					 sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN010E");
					RdmDebug.exit("RaidcloneQualification.parseCommandLine()7"); 
					return false;
			   } // end catch (InvalidRaidLevelException e1)
		   } // end if (sCommand.indexOf(...
		   
		   else {  // creating a new array
		   
			   sTempString = "NOPROMPT";
			   // NEWARRAY is followed by the array size, the level, then channel and SCSI id
			   // pairs, up to NOPROMPT if present.
			   int nStartIndex = sCommand.indexOf(sNewArray) + sNewArray.length() + 1;
			   int nEndIndex = sCommand.indexOf(sTempString) - 1;
			   
			   if (nEndIndex > 0) sCommand = sCommand.substring(nStartIndex, nEndIndex);
			   else sCommand = sCommand.substring(nStartIndex);
			   numArrays++;
			   StringTokenizer stk = new StringTokenizer(sCommand);
			   String sSizeOfArray = stk.nextToken();
			   sRaidLevel = stk.nextToken();
			   nCtr = 0;
			   LogicalDiskInfo LDI = null;
			   RaidDiskInfo rdInfo;
			   channel = 0;
			   newArray = new ArrayList();
			   
			   try {
				   // Words alternate between channel and SCSI id. Given 1 0 1 1 after the size and
				   // level, the drives are channel 1 id 0 and channel 1 id 1. A non-numeric
				   // channel word ends the list quietly and keeps the drives read so far.
				   while (stk.hasMoreElements()) {
				   
					   if ((nCtr % 2) == 0) {
						   channel =  new Integer(stk.nextToken());
					   } // end if
					   else {
						   
						   sTempString = stk.nextToken();
						   rdInfo = new RaidDiskInfo();
						   rdInfo.setController(nController);
						   rdInfo.setChannel(channel);
						   rdInfo.setScsiId(sTempString);
						   // newArray is replaced with a fresh list for each new array, so drives
						   // added here belong to this array only.
						   newArray.add(rdInfo);
					   } 
					   nCtr++;
				   } 
			   } // end while (stk.hasMoreElements()) 
			   catch (NumberFormatException e1) {
				   
			   }
			   
			   LDI = new LogicalDiskInfo();
			   LDI.setController(nController);
			   LDI.setDiskArray(newArray);
			   LDI.setRaidLevel(sRaidLevel);
			   try {
				   // The drive count used for the level check is the number of drives listed
				   // on this line.
				   if (sSizeOfArray.equalsIgnoreCase("MAX")) {
					   // A MAX array asks for 1 unit, so only the drive count and level are
					   // checked; the two drives above at level 1 give raid space 2.
					   LDI.setMaxSpecified(true);
					   LDI.setRequiredSpace(1);
					   LDI.setRaidSpaceRequired(computeRaidDiskSpaceRequired(1, sRaidLevel, ((LDI.getDiskArray()).size())));
				   }
			   	else {
				    // A numeric size is converted to raw space at once; for example, 100 at level
				    // 5 on 4 drives gives 133.
				    Integer intConverter = new Integer(sSizeOfArray);
				    LDI.setRequiredSpace(intConverter.intValue());
			    		LDI.setRaidSpaceRequired(computeRaidDiskSpaceRequired(intConverter.intValue(), sRaidLevel, ((LDI.getDiskArray()).size())));			   
				} // end else
			   } // end try
			   catch (UnsupportedNumDrivesException e1) {
					RdmDebug.exit("RaidcloneQualification.parseCommandLine()4"); 
					 sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN011E");
					return false;
			   } // end catch (UnsupportNumDrivesException e1)
			   catch (InvalidRaidLevelException e1){
			   		sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN010E");
			   		RdmDebug.exit("RaidcloneQualification.parseCommandLine()5"); 
			   		return false;
			   	} // end catch (InvalidRaidLevelException e1)
			   // Added only after the level and drive count pass, so array letters follow the
			   // order of accepted arrays.
			   arrlArrayOfLogicalDrives.add(LDI); 
		   } // end else {
	   } // end if (sCommand.indexOf(sCreateTest) != -1) {
	   
	   else {
		   // A SETSTATE line gives a hot spare as controller, channel and SCSI id words.
		   sCreateTest = "SETSTATE";
		   if (sCommand.indexOf(sCreateTest) != -1) { 
		   	sCommand = sCommand.substring(sCommand.indexOf(sCreateTest) + sCreateTest.length() + 1);
		   	StringTokenizer st = new StringTokenizer(sCommand);
		   	try {
			   	nController = (new Integer(st.nextToken()));    
		   	}
		    	catch (NumberFormatException e) {
				   sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN017E");
				   RdmDebug.exit("RaidcloneQualification.parseCommandLine()11"); 
				   return false;
		   	}
		   	RaidDiskInfo rdi = new RaidDiskInfo();
		   	rdi.setController(nController);
		   	rdi.setChannel(new Integer(st.nextToken()));
		   	rdi.setScsiId(st.nextToken());
		   	// Hot spares keep their controller number, so level2Qualification checks each one only
		   	// on that controller.
		   	arrlArrayOfHotSpace.add(rdi);
	   	}
		   else {
		   	sCreateTest = "HYPERCFG";
		   	// HYPERCFG builds one array on controller 1 whose level comes from the letter right
		   	// after /A: S is 0, M is 1 and R is 10.
		   	if (sCommand.indexOf(sCreateTest) != -1) { // plog master script command.raid level support only
		   		numArrays++;
		   		LogicalDiskInfo LDI = null;
		   		RaidDiskInfo rdInfo;
		   		LDI = new LogicalDiskInfo();
		   		int index = sCommand.indexOf("/A") + 2;
		   		if (index == -1) {
					sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN018E");
					RdmDebug.exit("RaidcloneQualification.parseCommandLine()11"); 
					return false;
		   		}
			   
				String stemp = sCommand.substring(index);
				String stemp2 = stemp.substring(0,1);
				
				if(stemp2.equalsIgnoreCase("S")) {
				sRaidLevel = "0";
		   		}//end if(stemp2.equalsIgnoreCase("S"))
		   		else if (stemp2.equalsIgnoreCase("M")) {
					sRaidLevel = "1";
		   		}//end else if (stemp2.equalsIgnoreCase("M"))
		   		else if (stemp2.equalsIgnoreCase("R")) {
					sRaidLevel = "10";
		   		}//end if(stemp2.equalsIgnoreCase("R"))
		   		else{
					sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN018E");
					RdmDebug.exit("RaidcloneQualification.parseCommandLine()10"); 
					return false;
		   		}//end else
		   
				// The text from the level letter to the end of the line must be 7 characters or
				// fewer.
				if((stemp.length()) > 7)
				{
					sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN018E");
					RdmDebug.exit("RaidcloneQualification.parseCommandLine()11"); 
					return false;
				}//end if stemp.length() > 7
			   	
		   
				// Two fixed drives, channels 0 and 1 with SCSI id 0, go into the shared newArray,
				// so any drives already in it stay part of this array. With just these two, R
				// fails the level 10 four-drive rule with RDRCLN011E.
				rdInfo = new RaidDiskInfo();
				rdInfo.setController(1);
				rdInfo.setChannel(0);
				rdInfo.setScsiId("0");
				newArray.add(rdInfo);
		   
				rdInfo = new RaidDiskInfo();
				rdInfo.setController(1);
				rdInfo.setChannel(1);
				rdInfo.setScsiId("0");
				newArray.add(rdInfo);
	   
				LDI.setController(1);
				LDI.setDiskArray(newArray);
				LDI.setRaidLevel(sRaidLevel);
			
				try{
					LDI.setMaxSpecified(true);
					LDI.setRequiredSpace(1);
					LDI.setRaidSpaceRequired(computeRaidDiskSpaceRequired(1, sRaidLevel, ((LDI.getDiskArray()).size())));
				} 
				catch (UnsupportedNumDrivesException e1) {
					sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN011E");
					RdmDebug.exit("RaidcloneQualification.parseCommandLine()12"); 
					return false;
				} // end catch (UnsupportNumDrivesException e1)
				catch (InvalidRaidLevelException e1){
					sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN010E");
					RdmDebug.exit("RaidcloneQualification.parseCommandLine()13"); 
					return false;
				} // end catch (InvalidRaidLevelException e1)
				arrlArrayOfLogicalDrives.add(LDI);
		   	} // end if (sCommand.indexOf(sCreateTest) != -1) {
		   		
		   else {
				sCreateTest = "TOTAL_PHYSICAL_DRIVES";
				// TOTAL_PHYSICAL_DRIVES starts a multi-line array: it gives a fresh drive list and
				// the count of DRIVE_ID lines that will complete it.
				if (sCommand.indexOf(sCreateTest) != -1) { // compaq commands
					numArrays++;
					newArray = new ArrayList();
					new LogicalDiskInfo();
					
					//getting the total physical drives for your array
					int nPosition = sCommand.indexOf(":");
					// All the text after the colon, spaces trimmed, is the count. A count that is
					// missing or not numeric rejects the line.
					try {
						Integer iTemp = new Integer(sCommand.substring(nPosition+1).trim());
						numHyperDrives = iTemp.intValue();
					}
					catch (NumberFormatException e) {
						sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN018E");
						RdmDebug.exit("RaidcloneQualification.parseCommandLine()11"); 
						return false;
					}
				} // end if (sCommand.indexOf(sCreateTest) != -1) {
		   		
		   	else {
		   		sCreateTest ="RAID_MODE";
		   		// RAID_MODE sets the level for the array the DRIVE_ID lines build. The letter has
		   		// to follow the colon directly, since a leading space matches none of S, M and R.
		   		if(sCommand.indexOf(sCreateTest) !=-1) {// compaq command
		   			String stemp = sCommand.substring(sCommand.indexOf(":")+1);
		   			if(stemp.substring(0,1).equalsIgnoreCase("S")) {
						sRaidLevel = "0";
		   			} // end if(stemp.substring(0,1).equalsIgnoreCase("S"))
		   			else if(stemp.substring(0,1).equalsIgnoreCase("M")) {
						sRaidLevel = "1";
		   			} // end else if(stemp.substring(0,1).equalsIgnoreCase("M"))
		   			else if(stemp.substring(0,1).equalsIgnoreCase("R")) {
						sRaidLevel = "10";
		   			} // end if(stemp.substring(0,1).equalsIgnoreCase("R"))
		   			else {
						sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN018E");
						RdmDebug.exit("RaidcloneQualification.parseCommandLine()10"); 
						return false;
		   			} // end else {
		   			// More than 7 characters after the colon rejects the line.
		   			if(stemp.length() > 7) {
						sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN018E");
						RdmDebug.exit("RaidcloneQualification.parseCommandLine()11"); 
						return false;
		   			} // end if(stemp.length() > 7)
		   		} // end if(sCommand.indexOf(sCreateTest) !=-1) {
		   		else {
					sCreateTest = "DRIVE_ID";
					// Each DRIVE_ID line adds one drive on controller 1. After the colon and at
					// most one space come exactly two characters, the channel digit then the SCSI
					// id, so 10 means channel 1, id 0.
					if(sCommand.indexOf(sCreateTest) !=-1) {// compaq command
			   		
						iHyperDrives++;
			   		
				   		RaidDiskInfo rdInfo;
				   		rdInfo = new RaidDiskInfo();
				   		rdInfo.setController(1);
			   			//gets the string of drive id's
						int nstart = (sCommand.indexOf(":") + 1);
						String stemp = sCommand.substring(nstart);
			   			//check for the space after the first :
						if (stemp.substring(0,1).equals(" ")) 
					 		stemp = sCommand.substring(nstart+1);

				   		if(stemp.length() != 2) {
				   			sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN018E");
				   			RdmDebug.exit("RaidcloneQualification.parseCommandLine()11");
				   			return false;
			   			} // end if(stemp.length() != 2)
				   		else {
				   			rdInfo.setChannel(new Integer(stemp.substring(0,1)));
				   			rdInfo.setScsiId(stemp.substring(1));
				   			newArray.add(rdInfo);
						} // end else {

						if(iHyperDrives == numHyperDrives) {
							LogicalDiskInfo LDI = new LogicalDiskInfo();
							LDI.setController(1);
							LDI.setDiskArray(newArray);
							LDI.setRaidLevel(sRaidLevel);
				
							try{
								LDI.setMaxSpecified(true);
								LDI.setRequiredSpace(1);
								LDI.setRaidSpaceRequired(computeRaidDiskSpaceRequired(1, sRaidLevel, ((LDI.getDiskArray()).size())));
							} 
							catch (UnsupportedNumDrivesException e1) {
								sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN011E");
								RdmDebug.exit("RaidcloneQualification.parseCommandLine()12"); 
								return false;
							} // end catch (UnsupportNumDrivesException e1)
							catch (InvalidRaidLevelException e1){
								sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN010E");
								RdmDebug.exit("RaidcloneQualification.parseCommandLine()13"); 
								return false;
							} // end catch (InvalidRaidLevelException e1)
							arrlArrayOfLogicalDrives.add(LDI);
						} // end if(iHyperDrives == numHyperDrives)
					} // end if(sCommand.indexOf(sCreateTest) !=-1)
					else {  
						sCreateTest = "-L";
						// A -L line gives the level between -L and -G, then drive entries after -G
						// that each start with D.
						if (sCommand.indexOf(sCreateTest) != -1) { // compaq command
					   		numArrays++;
					   		//check for -L raid level
				   			int nStartIndex = sCommand.indexOf(sCreateTest) + sCreateTest.length() + 1;
				   			int nEndIndex = sCommand.indexOf("-G") - 1;
				   			sRaidLevel = sCommand.substring(nStartIndex, nEndIndex);
				   			nStartIndex = sCommand.indexOf("-G");
				   			// Skips -G and the character after it.
				   			sCommand = sCommand.substring(nStartIndex + 3);
				   		
							i = 0;
							boolean bLoop = true;
							RaidDiskInfo rdInfo;
							try {
								while (bLoop){
									// look for the next disk entry
									for (; i < sCommand.length(); i++) {
										if (sCommand.substring(i, i+1).compareTo("D") == 0) {
											break;
										} // end if (sCommand.substring(i, i+1).compareTo("D") == 0)
									} // end for (; i < sCommand.length(); i++) {
									// When the scan runs off the end, no D remains and the loop
									// ends; otherwise the text is cut so that it starts at the D.
									if (i >= sCommand.length())
										bLoop = false;
									else
										sCommand = sCommand.substring(i);
									// no checks for multiple channels.
									if (bLoop){
										// Within an entry, character 1 is the disk number, 3 the
										// channel and 5 the SCSI id, so an entry D0,2,3 gives
										// channel 2 and id 3. The disk number is parsed but not
										// stored, so a non-digit there still rejects the line.
										rdInfo = new RaidDiskInfo();
										String stemp = sCommand.substring(1,2);
										int iDiskNum = new Integer(stemp).intValue();
										iDiskNum++;
										rdInfo.setController(1);
										channel = new Integer(sCommand.substring(3,4)).intValue();			
										rdInfo.setChannel(channel);
										stemp = sCommand.substring(5,6);
										// A SCSI id of 1 is accepted only when character 6 is L.
										if(stemp.equals("1") && !sCommand.startsWith("L", 6)) {
											sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN020E");
											RdmDebug.exit("RaidcloneQualification.parseCommandLine()020"); 
											return false;
										} // end if (stemp == "1"
										rdInfo.setScsiId(stemp);
										newArray.add(rdInfo);
										// The next scan starts at position 8 of the remaining
										// text, past this entry.
										i = 8;
									} // end if (bLoop)
								} // end while (bLoop)	
							} // end try {
							catch (Exception e) {   
								RdmDebug.exit("RaidcloneQualification.parseCommandLine()3.5");
								// Any parse or index error in the drive entries rejects the line.
								sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN014E");
								return false;
							} // end catch (Exception e)	
							LogicalDiskInfo LDI = new LogicalDiskInfo();
							LDI.setController(1);
							LDI.setDiskArray(newArray);
							LDI.setRaidLevel(sRaidLevel);
							try{
								LDI.setMaxSpecified(true);
								LDI.setRequiredSpace(1);
								LDI.setRaidSpaceRequired(computeRaidDiskSpaceRequired(1, sRaidLevel, ((LDI.getDiskArray()).size())));
							} // end try
							catch (UnsupportedNumDrivesException e1) {
								sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN011E");
								RdmDebug.exit("RaidcloneQualification.parseCommandLine()4"); 
								return false;
							} // end catch (UnsupportNumDrivesException e1)
							catch (InvalidRaidLevelException e1){
								sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN010E");
								RdmDebug.exit("RaidcloneQualification.parseCommandLine()5"); 
								return false;
							} // end catch (InvalidRaidLevelException e1)
							arrlArrayOfLogicalDrives.add(LDI);
						} // end if (sCommand.indexOf(sCreateTest) != -1)
						else { 
							// <RAIDTYPE takes the level from after ID- up to, but not including,
							// the character before the first /; for <RAIDTYPE ID-5 /> that is 5.
							sCreateTest = "<RAIDTYPE";
							if(sCommand.indexOf(sCreateTest) != -1) {// compaq command
								try {
						  			numArrays++;
						  			sCreateTest = "ID-";
						  			int nStartIndex = sCommand.indexOf(sCreateTest) + sCreateTest.length();
						  			int nEndIndex = sCommand.indexOf("/") -1;
						  			sCommand = sCommand.substring(nStartIndex, nEndIndex);
						  			sRaidLevel = sCommand;
						  			i = 1;
						   		} // end try
								catch (Exception e) {   
									RdmDebug.exit("RaidcloneQualification.parseCommandLine()884");
									sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN022E");
									return false;
								} // end catch (Exception e)	
							} // end if(sCommand.indexOf(sCreateTest) != -1)
							else {
								sCreateTest = "<BUSNO";
								// <BUSNO sets the channel for the next DRVIDS> line from the
								// single digit two characters before the first /; <BUSNO 2 />
								// gives channel 2.
								if(sCommand.indexOf(sCreateTest) != -1) {// compaq command
									try {
						   				i = sCommand.indexOf("/") - 2;
						   				Integer iChannel = new Integer(sCommand.substring(i, i+1));
						   				channel = iChannel.intValue();
						   			}// end try
						   			catch (Exception e) {   
										RdmDebug.exit("RaidcloneQualification.parseCommandLine()884");
										sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN022E");
										return false;
						   			} // end catch (Exception e)	
								} // end if(sCommand.indexOf(sCreateTest) != -1)
								else { 
									sCreateTest = "DRVIDS>";
									if(sCommand.indexOf(sCreateTest) != -1) {// compaq command
										//creating a new array
										int counter = 0;
										try {
											// Searches back from two characters before the first /
											// for the > that opens the id list, testing positions
											// down to 1. When no > is found, the line is accepted
											// and adds nothing.
											i = sCommand.indexOf("/") - 2;
											//search backwards for the '>' in front of the first drive id
											do {
												if(sCommand.substring(i, i+1).compareTo(">") == 0){
													counter = 1;
													break;
												}
												i--;
											}
											while( i > 0);
										} // end try
										catch (Exception e) {   
											RdmDebug.exit("RaidcloneQualification.parseCommandLine()884");
											sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN022E");
											return false;
										} // end catch (Exception e)
										if(counter != 0)
										{
											// The ids run from after > to the next <, split at
											// commas. An id whose first character is C, D, E or F
											// is rejected, and ids 12 to 15 are stored as C to F.
											// For <DRVIDS>0,1,12</DRVIDS> the drives get ids 0, 1
											// and C, all on controller 1 and the channel from the
											// last <BUSNO line.
											try {
												i++; // move beyond the > sign
												String sDriveId = null;
												String stemp = sCommand.substring(i, i+1);
												sCommand = sCommand.substring(i);
												do {
													if(stemp.compareTo("C") == 0 ||
												   	stemp.compareTo("D") == 0 ||
												   	stemp.compareTo("E") == 0 ||
												   	stemp.compareTo("F") == 0) {
														sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN021E");
														RdmDebug.exit("RaidcloneQualification.parseCommandLine()21"); 
														return false;
													} 

													// A comma ends this id; the first character of the
													// next id is taken for the letter check.
													if ((i = sCommand.indexOf(",")) > 0) {
														sDriveId = sCommand.substring(0, i);
														stemp = sCommand.substring(i + 1, i + 2);
														sCommand = sCommand.substring(i + 1);
													}
													else{
														if((i = sCommand.indexOf("<")) > 0){
															sDriveId = sCommand.substring(0, i);
															// Sets i to the value the loop condition tests for,
															// so this id is the last one.
															i = 539;		// last drive id reached
														}
														else {
															// Text with neither a comma nor a later < is
															// rejected.
															RdmDebug.exit("RaidcloneQualification.parseCommandLine()3.5");
															sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN014E");
															return false;
														}
													}
				
													RaidDiskInfo rdInfo = new RaidDiskInfo();
													rdInfo.setController(1);
													rdInfo.setChannel(channel);
												
													if(sDriveId.compareTo("12") == 0)
														sDriveId = "C";
													if(sDriveId.compareTo("13") == 0)
														sDriveId = "D";
													if(sDriveId.compareTo("14") == 0)
														sDriveId = "E";
													if(sDriveId.compareTo("15") == 0)
														sDriveId = "F";
													rdInfo.setScsiId(sDriveId);
													newArray.add(rdInfo);
												}while(i != 539);
											} // end try {
											catch (Exception e) {   
												RdmDebug.exit("RaidcloneQualification.parseCommandLine()3.5");
												sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN014E");
												return false;							
											} // end catch (Exception e)	

											// The DRVIDS> array uses the level from the last
											// <RAIDTYPE line and is sized as MAX.
											LogicalDiskInfo LDI = new LogicalDiskInfo();
											LDI.setController(1);
											LDI.setDiskArray(newArray);
											LDI.setRaidLevel(sRaidLevel);
											try {
												LDI.setMaxSpecified(true);
												LDI.setRequiredSpace(1);
												LDI.setRaidSpaceRequired(computeRaidDiskSpaceRequired(1, sRaidLevel, ((LDI.getDiskArray()).size())));
											} // end try
											catch (UnsupportedNumDrivesException e1) {
												sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN011E");
												RdmDebug.exit("RaidcloneQualification.parseCommandLine()4"); 
												return false;
											} // end catch (UnsupportNumDrivesException e1)
											catch (InvalidRaidLevelException e1) {
												sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN010E");
												RdmDebug.exit("RaidcloneQualification.parseCommandLine()5"); 
												return false;
											} // end catch (InvalidRaidLevelException e1)
					   			
											arrlArrayOfLogicalDrives.add(LDI);					   
										} // end if(counter != 0)
									} // end if(sCommand.indexOf(sCreateTest) != -1) {
								
									else {
										sCreateTest = "TYPE=RAID";
										// TYPE=RAID, with or without spaces around =, sets the
										// level to the rest of the line after RAID and one
										// optional space, so TYPE = RAID 5 gives 5.
										if (sCommand.indexOf(sCreateTest) != -1 || sCommand.indexOf("TYPE = RAID") != -1) { // No RAID configuration Mergefile
											numArrays++;
											int nstart = sCommand.indexOf("AID") + 3;
											String stemp = sCommand.substring(nstart, (nstart+1));
											if(stemp.compareTo(" ") == 0) 
												sCommand = sCommand.substring(nstart+1);
											else sCommand = sCommand.substring(nstart);
											sRaidLevel = sCommand;
										} // end if (sCommand.indexOf(sCreateTest) != -1){ 
										else {
						  	   				sCreateTest = "DRIVES = ";
											String sCreateTest2 = "DRIVES=";
											// DRIVES lines list the drives of one array on
											// controller 1; lines that also mention SPARE are
											// accepted but add no array.
											if ((sCommand.indexOf(sCreateTest) != -1) || (sCommand.indexOf(sCreateTest2) != -1)) {
											// compaq command
												if(sCommand.indexOf("SPARE") == -1) {
													i = sCommand.indexOf("=") + 1;
													int nstart;
													// With a colon, each entry gives the channel digit,
													// then after one character the SCSI id, and the next
													// entry must follow a comma five characters past the
													// channel digit. DRIVES=1:0:0,1:1:0 gives channel 1
													// with ids 0 and 1.
													if(sCommand.indexOf(":") != -1) {
											         do {
														 RaidDiskInfo rdi = new RaidDiskInfo();
														 rdi.setController(1);
														 sTempString = sCommand.substring(i, i+1);

														 // One space before a channel digit is skipped.
														 if (sTempString.compareTo(" ") == 0) {
															 	i++;
															 	sTempString = sCommand.substring(i, i+1);
														 } // end if (sTempString.compareTo(" ") == 0)
														 channel = new Integer(sTempString).intValue();
														 rdi.setChannel(channel);
													  
													  
														 sTempString = sCommand.substring(i+2, i+3);
														 rdi.setScsiId(sTempString);
														 newArray.add(rdi);
												  
														 nstart = i + 5;
												
														 if (nstart >= sCommand.length() ||
															 !((sCommand.substring(nstart,nstart+1)).compareTo(",") == 0)) break;
													  
														 i = nstart + 1;
											 		 } while (true);
												  
												  	} // end if(sCommand.indexOf(":") != -1) {
					    							else { 
					    								// this is the case of all scsi id's set to 0
														do {
															// Without a colon, each comma-separated entry is a
															// single channel digit and the SCSI id is 0, so
															// DRIVES=0,1 gives channels 0 and 1.
															RaidDiskInfo rdi = new RaidDiskInfo();
															rdi.setController(1);
															rdi.setScsiId("0"); // hard coding it to 0
															sTempString = sCommand.substring(i, i+1);
												 	
															if (sTempString.compareTo(" ") == 0) {
																i++;
																sTempString = sCommand.substring(i, i+1);
															} // end if (sTempString.compareTo(" ") == 0)
															rdi.setChannel(new Integer(sTempString));
													  
															newArray.add(rdi);
															// if ok, append another channel, if not process it as an array
											 	 
															nstart = i + 1;
											 	 
															if (nstart < sCommand.length() &&
																(sCommand.substring(nstart, nstart+1).compareTo(",") == 0)) 
																i = nstart + 1;   
															else 
																break;
											 			} // end do {
											 			while (true);
										 			} // end else {

											 		// The array takes the level from the last TYPE=RAID
											 		// line and is sized as MAX.
											 		LogicalDiskInfo LDI = new LogicalDiskInfo();
											 		LDI.setController(1);
											 		LDI.setDiskArray(newArray);
											 		LDI.setRaidLevel(sRaidLevel);
											 		try {
														LDI.setMaxSpecified(true);
														LDI.setRequiredSpace(1);
														LDI.setRaidSpaceRequired(computeRaidDiskSpaceRequired(1, sRaidLevel, ((LDI.getDiskArray()).size())));
													} // end try 
											 		catch (UnsupportedNumDrivesException e1) {
										  	 			sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN011E");
										  	 			RdmDebug.exit("RaidcloneQualification.parseCommandLine()4"); 
										  	 			return false;
										  	 		} // end catch (UnsupportNumDrivesException e1)
										  	 		catch (InvalidRaidLevelException e1){
											 			sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN010E");
											 			RdmDebug.exit("RaidcloneQualification.parseCommandLine()5");		 				
											 			return false;
											 		} // end catch (InvalidRaidLevelException e1)
				   
											 		arrlArrayOfLogicalDrives.add(LDI);
					 							} // end if(sCommand.indexOf("SPARE") == -1){
								
						   					} // end if ((sCommand.indexOf(sCreateTest) != -1) || (sCommand.indexOf(sCreateTest2) != -1)){
			   
						    				// other commands will fly by
							
					   					} // end else
				   					} // end else {
								} // end else
							} // end else
						} // end else
					} // end else
				} // end else
			} // end else
		}
		   } // end else
	   } // end else
	   
	   // Lines that match no keyword, and all accepted lines, end here.
	   RdmDebug.exit("RaidcloneQualification.parseCommandLine()2"); 
	   return true;
	 } // parseCommandLine
   
   

	 /**
	  * Maps the first character, A to H, onto 0 to 7 and anything else onto -1; parseCommandLine
	  * has already uppercased the text.
	  */
	 private final int convertArrayLetterToIndex(String sLetter) {
	   	RdmDebug.entry("RaidcloneQualification.convertArrayLetterToIndex()");
		int index = 0;
		char chTemp = sLetter.charAt(0);
	   
		switch (chTemp) {
			case 'A': index = 0; break;
			case 'B': index = 1; break;
			case 'C': index = 2; break;
			case 'D': index = 3; break;
			case 'E': index = 4; break;
			case 'F': index = 5; break;
			case 'G': index = 6; break;
			case 'H': index = 7; break;
			default: index = -1;
		}
		RdmDebug.exit("RaidcloneQualification.convertArrayLetterToIndex()"); 
		return index;
	} // end convertArrayLetterToIndex

	/**
	 * Inverse of convertArrayLetterToIndex for 0 to 7; any other number gives null.
	 */
	private final String convertArrayNumToLetter(int num) {
		RdmDebug.entry("RaidcloneQualification.convertArrayNumToLetter()");
		String s = null;
		switch (num) {
        			case 0: s = new String("A"); break;
        			case 1: s = new String("B"); break;
        			case 2: s = new String("C"); break;
        			case 3: s = new String("D"); break;
        			case 4: s = new String("E"); break;
        			case 5: s = new String("F"); break;
        			case 6: s = new String("G"); break;
        			case 7: s = new String("H"); break;
	  } //end switch
	  RdmDebug.exit("RaidcloneQualification.convertArrayNumToLetter()");
	  return s;
	  
      } //convertArrayNumToLetter
      
    
	/**
	 * Loads the image data and, unless the image type is 2, parses the command file found at the
	 * image root, a separator and the internal name, one line at a time. Reading stops at the
	 * first rejected line, leaving bContinueToQual false and sFailureReason set for startQualify.
	 * A missing file or a read error sets its own message the same way. Database errors are
	 * dropped here, so the type and name from any earlier lookup are used.
	 */
	public void setCriteria() {
		RdmDebug.entry("RaidcloneQualification.setCriteria()");
		
		try {
			getInfoFromToid();
		} // end try
		catch (Exception e) {}
		
		// Now based on the internal name, parse the command file
		// (command files are not parsed for image type 2)
		
		if (new Long(lImageType).intValue() != 2) {
			// Get the directory where all the images reside
			RepositoryAccessBase rab = new RepositoryAccessBase();
		  	String sImageRoot = rab.getImageRoot();
			sImageRoot += File.separator + sInternalName;
		  	
			// read the command file
			try {
				FileReader fr = new FileReader(sImageRoot);
				BufferedReader br = new BufferedReader(fr);
		   	  
				String sInCommand;
				
				// bContinueToQual is tested before each read, so lines after a rejected one are
				// never parsed.
				while (((sInCommand = br.readLine()) != null) && (bContinueToQual)) {
					bContinueToQual = parseCommandLine(sInCommand);
	  			}
			} // end try
			catch (FileNotFoundException e){
				bContinueToQual = false;
				sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN008E");
			}
			catch (IOException e) {
				bContinueToQual = false;
				sFailureReason = raidcloneResourceBundle.getMessage("RDRCLN009E");
			} // end catch (IOException e) {}
		}

		RdmDebug.exit("RaidcloneQualification.setCriteria()");	
	  } // end setCriteria
	  
	   
	  // adds the RAID tables to the client query
	  public void setQuerryString(ArrayList arrlTables) {
		   RdmDebug.entry("RaidcloneQualification.setQuerryString()");
		  // The parent's tables are added first, then the RAID controller and disk tables.
		  super.setQuerryString(arrlTables);
		  arrlTables.add("RaidCtrl");
		  arrlTables.add("RaidDisk");
		  RdmDebug.exit("RaidcloneQualification.setQuerryString()");	
	  }
	  
	  /**
	   * Cache for the TaskImageInfo class, filled on first use by getInfoFromToid.
	   */
	  static Class taskImageInfoClass;
	  
	  /**
	   * Looks up a class by name; with flag false it returns the component type, so an array
	   * descriptor yields its element class. ClassNotFoundException is rethrown as
	   * NoClassDefFoundError with the same message.
	   */
	  static Class classForName(String s, boolean flag) {
			try {
				Class class1 = Class.forName(s);
				if (!flag)
					class1 = class1.getComponentType();
				return class1;
			}
			catch (ClassNotFoundException classnotfoundexception) {
				String s1 = classnotfoundexception.getMessage();
				throw new NoClassDefFoundError(s1);
			}
		}
	  

	  
	  /**
	   * Every parse starts from empty lists and bContinueToQual true. newArray is the one drive
	   * list shared by the array-building commands until TOTAL_PHYSICAL_DRIVES or NEWARRAY
	   * replaces it.
	   */
	  private final void initFields() {
	  	arrlArrayOfLogicalDrives = new ArrayList();
	  	arrlArrayOfHotSpace = new ArrayList();
	  	bContinueToQual = true;
	  	jc = null;
	  	numArrays = 0;
	  	numHyperDrives = 0;
	  	iHyperDrives = 0;
	  	channel = 0;
	  	sRaidLevel = null;
		sInternalName = null;
	  	sFailureReason = null;
	  	sFailureReason2 = null;
	  	newArray = new ArrayList();
	  	// The bundle is looked up by base name and cast to RDMResourceBundle so that getMessage
	  	// can be used for every failure text.
	  	raidcloneResourceBundle = (RDMResourceBundle) (Object) ResourceBundle.getBundle(
					"com.ibm.rdm.template.raidclone.nls.RaidcloneNLS");
	  } // initFields
	  
	  /**
	   * initFields runs only from this constructor.
	   */
	  public RaidcloneQualification() { initFields(); }

} // end RaidcloneQualification
