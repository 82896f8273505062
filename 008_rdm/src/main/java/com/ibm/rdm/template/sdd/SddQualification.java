/*
 * Decides, client by client, whether a machine can run a disk-scrub task, and records the
 * per-client parameters that task needs. qualify stores the job configuration and its task id,
 * hands the clients and task parameters to the superclass, and then runs baseQualify. setCriteria
 * reads the chosen drive from the taskParameter table into sDiskToBeScrubbed, and startQualify
 * checks one client's inventory properties against that value. Each client either receives the
 * three RAID and channel parameters and is marked passed, or receives a localized error and is
 * flagged failed. The drive query is built from lToid, so it finds the task's row only after
 * qualify has stored the task id.
 */
package com.ibm.rdm.template.sdd;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.qualification.AbstractQualification;
import com.ibm.rdm.template.qualification.QualConstants;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

public class SddQualification extends AbstractQualification implements TaskCommonConstants, QualConstants, StcConstants, SddTemplateConstants {
	/**
	 * Task id of the job being qualified; qualify sets it, and it is used in the drive query and
	 * to name the task in error messages.
	 */
	long lToid;	
	/**
	 * Drive choice read from the task parameters: "0" until a value is read, "ALL" in any case for
	 * every drive, and anything else is parsed as a 1-based disk number.
	 */
	String sDiskToBeScrubbed;
	private JobConfiguration jc = null;
	RDMResourceBundle sddResourceBundle;

	//***************************************************************************
	//	qualify
	//		Entry method from RDM.
	//***************************************************************************
	public void qualify(JobConfiguration jobConfig) throws StcFatalException {
		// Both fields are set before the superclass work starts, because startQualify and
		// getDiskToBeScrubbed read jc and lToid.
		jc = jobConfig;
		lToid = jc.getToid();
		try {			
			super.populateClientParameters(jc.getClientMachines(), jc.getTaskParameters());
			baseQualify(jc);
		}
		catch (StcFatalException sfe) {
			// Logs the reason and the exception, then rethrows so the caller still sees the fatal
			// failure.
			RdmDebug.error(sfe.getReason());
			RdmDebug.error(sfe);			
			throw sfe;
		}
	}
	
	//***************************************************************************
	//	startQualify
	//***************************************************************************	
	public void startQualify(ClientMachine client, Properties params) throws StcFatalException {
		String sRaidModel, sRaidModel_lowercase;
		int bRemoveServeRaid = 0;
		int bRemoveLsiRaid = 0;
		String sCompositeChannelScsi = new String("");
		int iControllerId = 1;
		int iDiskDriveCount;
		int iDiskToScrub = 0;
		int iTotalDiskDrive;
		// Sum of plain and RAID disks; a missing or non-numeric count makes new Integer throw
		// NumberFormatException, which is not caught at this point.
		iTotalDiskDrive = new Integer(params.getProperty("DiskCount")).intValue() + new Integer(params.getProperty("RaidDiskCount")).intValue();
    	if(iTotalDiskDrive == 0 ) {
			// RDMSDD003E = No disks attached to this machine
			super.addToQualErrors(sddResourceBundle.getMessage("RDMSDD003E"));
			client.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid, true),this.sQualErrors));
			setClientFailedFlag(jc, client);
		} else {
			// Only the first controller's model, under key "RaidModel.0", sets the RAID flags.
			sRaidModel = params.getProperty("RaidModel." + '0');				
			if ((sRaidModel != null) && (sRaidModel.length() != 0)) {						
				sRaidModel_lowercase = sRaidModel.toLowerCase();
				// Matched case-insensitively as a substring, so a model containing "LSI" sets the
				// LSI flag to 1.
				if(sRaidModel_lowercase.indexOf("lsi") != -1) {
					bRemoveLsiRaid = 1;
				}					
				// A ServeRAID model counts only if it contains none of hostraid, 7t or 8i; both
				// flags can be 1 when the model text passes both tests.
				if((sRaidModel_lowercase.indexOf("serveraid") >= 0) && (sRaidModel_lowercase.indexOf("hostraid") == -1) && 
                 		(sRaidModel_lowercase.indexOf( "7t") ==-1) && (sRaidModel_lowercase.indexOf("8i") == -1)){							
					bRemoveServeRaid = 1; 
				    // Walks RaidChannelID.0, .1, ... up to the first missing index, keeping only
				    // entries whose RaidControllerID is 1.
				    for (int iRaidCtroller=0; (params.getProperty("RaidChannelID."+iRaidCtroller)) != null; iRaidCtroller++) {
						if (( Integer.parseInt(params.getProperty("RaidControllerID."+iRaidCtroller))) == iControllerId) {
							String sScsi = params.getProperty("RaidScsiID."+iRaidCtroller);
							// Cuts channel and drive numbers out of the SCSI text. For
							// "ChannelID:1:DiskDriveID:2:Disk0" the channel is indexes 10 to 11,
							// giving "1". The drive runs from 24 up to one before the last "Disk"
							// at 26, giving "2". So "1 2 " is appended.
							int iTmpPositionBegin = sScsi.indexOf("ChannelID:") + 10;
							int iTmpPositionEnd = sScsi.indexOf(":DiskDriveID:");
							int iBeginIndex = sScsi.indexOf("DiskDrive")+ 12;
							int iLastIndex = sScsi.lastIndexOf("Disk")-1;
							sCompositeChannelScsi += sScsi.substring(iTmpPositionBegin,iTmpPositionEnd)+ ' ' + sScsi.substring(iBeginIndex,iLastIndex) + ' ';
						}
				   }	
				}					
			}	
			// "0" is the value init leaves when no drive has been read, so a client that reaches
			// this point without a read drive fails here.
			if ("0".equals(sDiskToBeScrubbed)) {						
				// RDMSDD000E = No disk specified to be scrubbed	
				super.addToQualErrors(sddResourceBundle.getMessage("RDMSDD000E"));
				client.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid, true), this.sQualErrors));       
				setClientFailedFlag(jc, client);
			} else {
				// "ALL", matched in any case, skips the per-disk checks and passes the client with
				// the flags and channel string computed above.
				if (sDiskToBeScrubbed.compareToIgnoreCase(ALL_DRIVES) == 0) {
					client.putParameter(STC_ONLY_SERVERAID_PARAMID, String.valueOf(bRemoveServeRaid));
					client.putParameter(STC_ONLY_LSIRAID_PARAMID, String.valueOf(bRemoveLsiRaid));
					client.putParameter(STC_ONLY_CHANNELSCSI_PARAMID, String.valueOf(sCompositeChannelScsi));
					client.setPassed(true);										
				} else {									
					// Check to see if there is actually anything to scrub.
					try {
						// The drive number is 1-based but HDDType keys are 0-based, so drive 3 is
						// looked up as HDDType.2.
						iDiskToScrub = new Integer(sDiskToBeScrubbed);
						// Only DiskCount bounds the number, not RaidDiskCount; for example, with
						// DiskCount 2 and no HDDType.2, drive 3 fails with RDMSDD001E.
						iDiskDriveCount = new Integer(params.getProperty("DiskCount"));
						String sRte = params.getProperty("HDDType."+ (iDiskToScrub - 1));
						// A disk with a known type passes no further check; only SANDISK fails.
						// The range check runs only when no type is recorded for that disk.
						if (sRte != null && sRte.compareToIgnoreCase("SANDISK") == 0) {
							// RDMSDD002E = Can't scrub SANDISK
							super.addToQualErrors(sddResourceBundle.getMessage("RDMSDD002E"));
							client.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid, true), this.sQualErrors));       
							setClientFailedFlag(jc, client);
						} else if (sRte == null && iDiskToScrub > iDiskDriveCount) {
							// RDMSDD001E = The disk specified to be scrubbed is non-existent or is unable to be determined
							super.addToQualErrors(sddResourceBundle.getMessage("RDMSDD001E"));
							client.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid, true), this.sQualErrors));       
							setClientFailedFlag(jc, client);
						} else {
							client.putParameter(STC_ONLY_SERVERAID_PARAMID, String.valueOf(bRemoveServeRaid));
							client.putParameter(STC_ONLY_LSIRAID_PARAMID, String.valueOf(bRemoveLsiRaid));
							client.putParameter(STC_ONLY_CHANNELSCSI_PARAMID, String.valueOf(sCompositeChannelScsi));
							client.setPassed(true);
						}
					} catch (NumberFormatException nfe) {
						// A drive value that is not a number, or a missing DiskCount, lands here
						// and is reported as a non-existent disk; unlike the other failure
						// branches, this one also stores the error text on the client.
						addToQualErrors(sddResourceBundle.getMessage("RDMSDD001E"));
						// parameter holding all qualification errors
						client.putParameter(50001, sQualErrors);       
						client.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid, true), this.sQualErrors));       
						setClientFailedFlag(jc, client);
					}
				}					
			}
		}
	 	
	}
	
	//***************************************************************************
	//	setQuerryString
	//***************************************************************************	
	public void setQuerryString(ArrayList arrlClientParameterCriteria) {
		// Adds the four disk and RAID criteria names after whatever the superclass put in the
		// list.
		super.setQuerryString(arrlClientParameterCriteria);		
		arrlClientParameterCriteria.add("AllDisk");		
		arrlClientParameterCriteria.add("Disk");
		arrlClientParameterCriteria.add("RaidCtrl");
		arrlClientParameterCriteria.add("RaidDisk");
	}

	//***************************************************************************
	//	setCriteria
	//***************************************************************************	
	public void setCriteria() {
		// Exceptions are logged and swallowed, so sDiskToBeScrubbed keeps its earlier value ("0"
		// after construction), and startQualify then rejects the client with RDMSDD000E.
		try {			
			getDiskToBeScrubbed();			
		} catch (Exception e) {
			RdmDebug.error(e.getMessage());
			RdmDebug.error(e);
		}	
	}
	
	//***************************************************************************
	//	getDiskToBeScrubbed
	//		Reads the disk to be scrubbed from the task parameters.
	//*****************************************************************************	
	public void getDiskToBeScrubbed() throws SqlExecutorException, InvalidSqlResultException {		
		String sErrorMessage;
		int iErrCode;
		ArrayList arrDiskToScrub= null;
		RunDbAction rda = new RunDbAction();
		// Selects this task's drive value, parameter id 1002, with each row wrapped as a
		// DbColumnReturnSingleString.
		arrDiskToScrub = rda.queryDb("SELECT taskValue FROM taskParameter WHERE toid = " + lToid + " and parmId = " + SDD_SCRUB_DRIVE_PARAMID, "com.ibm.rdm.base.DbColumnReturnSingleString");   
		iErrCode = rda.getErrorCode();
		// Any code other than 16385 throws SqlExecutorException carrying that code.
		switch (iErrCode) {
			// SQL succeeded
			case 16385:
				if ((arrDiskToScrub != null) && (arrDiskToScrub.size() != 0)) {					
					// Only the first row is used; a null or empty result throws
					// InvalidSqlResultException whose message ends with the method name.
					DbColumnReturnSingleString dc = (DbColumnReturnSingleString) arrDiskToScrub.get(0);
					sDiskToBeScrubbed = dc.getValue();
					rda.closeConnection();		
					break;
				} else {
					sErrorMessage = sddResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
					sErrorMessage += "getDiskTobeScrubbed()";
					throw new InvalidSqlResultException(sErrorMessage);					
				}
			default:
				throw new SqlExecutorException(iErrCode);									
		}
	} 
	
	//***************************************************************************
	//	init
	//***************************************************************************		
	private final void init() {
		jc = null;			
		// "0" marks that no drive has been read yet.
		sDiskToBeScrubbed = "0";	
		// The NLS bundle must be an RDMResourceBundle, or the cast throws ClassCastException when
		// the object is built.
		sddResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle(TEMPLATE_BUNDLE);
	}

	//***************************************************************************
	//	SddQualification
	//***************************************************************************		
	public SddQualification() {
		super();
		init();
	}
}
