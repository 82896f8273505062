/*
 * Qualifies client machines for a firmware update task covering system BIOS, embedded controller
 * and management processor images. setCriteria reads the task's flags and its chosen image types
 * (task parameters 1002 to 1004) from the database and caches the candidate images for each type
 * in htBiosImages. startQualify then handles each type in turn: it reads the client's reported
 * firmware level from its configuration properties, splits it into a product type and a level,
 * filters the cached images to the matching ones, and writes the current level, the image to
 * deploy and its executable parameters into client parameters. prepareForQualification has to run
 * first for each type, because it sets the shared parameter ids, database image type and search
 * strings that the later steps read. A failure adds a message from the BiosNLS bundle and marks
 * the client failed; otherwise the client is marked passed.
 */
package com.ibm.rdm.template.bios;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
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
import com.ibm.rdm.template.stc.IntResult;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.tim.timinput.InputModConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class BiosQualification extends AbstractQualification implements TaskCommonConstants, QualConstants, StcConstants, BiosTemplateConstants {

	/**
	 * Set from task parameter 1001 by CheckForBuiltinTask; when true, getBiosImagesFromDatabase
	 * takes every image with templateId 1 instead of only the images linked to this task.
	 */
	private boolean	bUseLatest;
	/**
	 * Set from task parameter 1010; when true, the newest compatible image is deployed even if the
	 * client already reports that level.
	 */
	private boolean	bApplyAlways;
	/**
	 * Integer task parameter ids 1002, 1003 or 1004 chosen for this task; setCriteria fills it and
	 * startQualify iterates it again, so setCriteria has to run first.
	 */
	private ArrayList arrlImageTypesToInclude;
	
	private ArrayList arrlBiosImages;

	private JobConfiguration jc;

	/**
	 * Client parameter that receives the raw level read from the client, for example 2001002 for
	 * type 1002.
	 */
	private int	iParmId;
	/**
	 * Client parameter (1100, 1101 or 1102) that receives the internal name of the image to
	 * deploy; the final check in startQualify reads all three.
	 */
	private int	iParmIdToDeploy;
	/**
	 * Client parameter for the chosen image's executable parameters, 2001005 to 2001007 by type;
	 * only the two-argument prepareForQualification sets it.
	 */
	private int 	iExeParmParmId;
	/**
	 * Database imageTypeId 1, 2 or 3, matching the current task parameter id 1002, 1003 or 1004.
	 */
	private int 	iImageType;

	private String	sPropertiesKey;
	/**
	 * Lower-cased text searched for in the client's FirmType entries; startQualify has a local of
	 * the same name that holds the one-character type taken from the level string.
	 */
	private	String	sBiosType;
	/**
	 * Alternate texts that are matched only for image type 1004.
	 */
	private String sBiosType_new;
	private String sBiosType_ISMP_2;
	private String sBiosType_General;

	/**
	 * Task id of the job, set by qualify and used in every query and error message.
	 */
	long 	lToid;
	
	/**
	 * Keyed by Integer task parameter id (1002 to 1004); each value is the list of BiosImageInfo
	 * rows that getBiosImagesFromDatabase returned for that type.
	 */
	Hashtable htBiosImages;
	
	RDMResourceBundle biosResourceBundle;

	/**
	 * Constructor
	 */
	public BiosQualification() {
		super();
		init();
	}
	
	/**
	 * The job and its task id are stored first, because the queries in setCriteria and the error
	 * messages in startQualify read lToid. A StcFatalException is logged and rethrown unchanged.
	 */
	public void qualify(JobConfiguration jc) throws StcFatalException {
		this.jc = jc;
		lToid = this.jc.getToid();
		try {			
			populateClientParameters(this.jc.getClientMachines(), this.jc.getTaskParameters());	
			RdmDebug.debug( "*** In BiosQualfication");
			baseQualify(this.jc);
		} catch (StcFatalException sfe){
			RdmDebug.error(sfe.getReason());
			RdmDebug.error(sfe);
			throw sfe;
		}
	}

	/**
	 * The flags are loaded first because the query in getBiosImagesFromDatabase depends on
	 * bUseLatest. prepareForQualification is called here only to set iImageType, which maps 1002
	 * to database type 1. Any exception is logged and not rethrown.
	 */
	public void setCriteria() {
		try {
			// see if task uses "latest & greatest" or only applies if version
			// different:
			// also: see if this task uses "Apply Always" feature
			CheckForBuiltinTask();
			arrlImageTypesToInclude = getBiosImageTypesToInclude();
			// call once for each image type to handle; BIOS, ISMP, Embedded
			// Controller, etc.
			Iterator itTemp = arrlImageTypesToInclude.iterator();
			while( itTemp.hasNext() ){
				int tempInt = ((Integer)itTemp.next()).intValue();
				prepareForQualification( tempInt );
				ArrayList arrlTemp = getBiosImagesFromDatabase( iImageType );
				htBiosImages.put( new Integer(tempInt), arrlTemp);
			}

		} catch (Exception e) {
			RdmDebug.error(e.getMessage());
			RdmDebug.error(e);
		}
	}

	public void setQuerryString(ArrayList sqlCriteriaVector) {
		// Appends the "Bios" criterion after the entries the base class adds.
		super.setQuerryString(sqlCriteriaVector);
		sqlCriteriaVector.add("Bios");
	}

	/**
	 * Runs once for each image type chosen for the task. The shared fields are reset per type by
	 * prepareForQualification, and an error on one type moves on to the next type.
	 */
	public void startQualify(ClientMachine firstclientMachine,
			Properties clientConfigProps) throws StcFatalException {

		ArrayList listBiosImages, vctTemp;
		BiosImageInfo tempbr;
		String sBiosLevelInDB, sBiosType, sType, sBiosProdType;
		boolean btypeFound=false, qualificationRun = false;
		String sErrorKey = null;
		
		sBiosType = null;
		RdmDebug.debug( "*** In startQualify");

		Iterator itImagesToInclude = arrlImageTypesToInclude.iterator();
		int iTemp;
		String sLevelFromClient;
		String sCurrentBios;
		while(itImagesToInclude.hasNext()){
			iTemp = ((Integer)itImagesToInclude.next()).intValue();
			RdmDebug.debug("*** Image to include is "+iTemp);
			// Sets the parameter ids and type texts for this image type and returns the client's
			// reported level for it, or null when no entry matches.
			sCurrentBios = prepareForQualification(iTemp, clientConfigProps);
			RdmDebug.debug("*** Processing client : "+firstclientMachine.getMoid());
			sErrorKey=null;
			// A missing level is not an error: the three parameters are emptied, and the rest of
			// the loop body, including the pass or fail decision, is skipped for this type.
			if ( sCurrentBios == null || sCurrentBios.length() == 0 ){
				// no bios level reported: put empty strings in parm values.
				RdmDebug.debug("*** Didn't find currentBios for moid");
				sLevelFromClient = "";
				firstclientMachine.putParameter(iParmId, (String)sLevelFromClient );
				firstclientMachine.putParameter(iParmIdToDeploy, (String)sLevelFromClient );
				firstclientMachine.putParameter(iExeParmParmId, "" );
				continue;
						
			}else{
	
				sCurrentBios = sCurrentBios.trim();
				// long level string: product type, bios type and level
				if(sCurrentBios.length() >= 6 ){
					firstclientMachine.putParameter(iParmId,(String)sCurrentBios);
					sLevelFromClient = sCurrentBios.substring(0,2);
					sBiosLevelInDB = sCurrentBios.substring(4,6);
					sBiosType = sCurrentBios.substring(2,3);
					String [] allTypes = InputModConstants.BIOS_TYPES_COLLECTION;
					RdmDebug.debug("*** currentBios: "+sCurrentBios+" bios type is " +sBiosType);
					for(int k=0 ; k < allTypes.length; k++){
							sType = allTypes[k];
							RdmDebug.debug("*** CheckingtBiosTypes: "+sCurrentBios+"  sType ="+sType );
							if (sBiosType.compareToIgnoreCase(sType) == 0) {
								RdmDebug.debug("***Found type");
								btypeFound = true;
							}
					}
					qualificationRun=true;
				// product type, '.', level
				}else if(sCurrentBios.indexOf('.') == 1){
					if(sCurrentBios.length() < 4){
						RdmDebug.debug("*** Current bios level is not at least 4 charactor length");
						sErrorKey = "RDBIOS104E";
						firstclientMachine.putParameter(iParmId,"");
						firstclientMachine.putParameter(iParmIdToDeploy,"" );
						firstclientMachine.putParameter(iExeParmParmId, "" );				
						addToQualErrors(biosResourceBundle.getMessage(sErrorKey));
						firstclientMachine.addErrorObject(new ErrorMessage( RdmTaskUtil.getTaskNameByToid( lToid, true) , sQualErrors));
						setClientFailedFlag(jc, firstclientMachine);
						continue;
					}else {
						firstclientMachine.putParameter(iParmId,(String)sCurrentBios);
						sLevelFromClient = sCurrentBios.substring(0,1);
						sBiosLevelInDB = sCurrentBios.substring(2,4);
					}
				}else { //just the level in the base.
					if(sCurrentBios.length() > 4){
						RdmDebug.debug("*** Current bios level does not hav the reqired length");
						sErrorKey = "RDBIOS104E";
						firstclientMachine.putParameter(iParmId,"");
						firstclientMachine.putParameter(iParmIdToDeploy, "");
						firstclientMachine.putParameter(iExeParmParmId, "" );				
						addToQualErrors(biosResourceBundle.getMessage(sErrorKey));
						firstclientMachine.addErrorObject(new ErrorMessage( RdmTaskUtil.getTaskNameByToid( lToid, true) , sQualErrors));
						setClientFailedFlag(jc, firstclientMachine);
						continue;
					}else{
						firstclientMachine.putParameter(iParmId,(String)sCurrentBios);
						sLevelFromClient =  new Character( sCurrentBios.charAt(0)).toString();
						sBiosLevelInDB = sCurrentBios.substring(1);
					}
				}
					// at this point.. sLevelFromClient & sBiosLevelInDB are complete and valid
					listBiosImages=(ArrayList)htBiosImages.get(new Integer( iTemp ) );
					vctTemp = new ArrayList();
					ArrayList listBiosImagesWithTypes=new ArrayList();

					Iterator itImages = listBiosImages.iterator();
					while( itImages.hasNext() ){
						tempbr = (BiosImageInfo)itImages.next();
	
						// only care if is compatible type
						if (tempbr.getBiosProductType().compareToIgnoreCase(sLevelFromClient) == 0) {
							// if a known bios type was found on the client, the image must match it
							if ( (!qualificationRun) || (!btypeFound )){
								// type no specific type, just qualify product
								RdmDebug.debug("qualifying bios... adding image to listBiosIMages");
								vctTemp.add(tempbr);
							}else{
								String sImageLevel = tempbr.getBiosLevel();
								RdmDebug.debug("qualifying bios ===> sBiosLevelInDB: " + sImageLevel
										+ " current sBiosType: "+this.sBiosType );
	
								// An image level shorter than six characters has no type letter,
								// so that image stays out of the typed list.
								if (sBiosType != null) {
									if (sImageLevel.length() >= 6) {
										sBiosProdType = sImageLevel.substring(2,3);
										if (sBiosType.compareToIgnoreCase(sBiosProdType.toLowerCase())== 0) {
											listBiosImagesWithTypes.add(tempbr);
											RdmDebug.debug("qualifying bios ==> bios typefound "
																				+ sImageLevel
																				+ " sBiosType = "
																				+ this.sBiosType);
										} else {
											RdmDebug.debug("qualifying bios ==> bios type Not found "+ sImageLevel+" sBiosType = " + this.sBiosType);
										}
									}
								}
							}
						}else{
							RdmDebug.debug("failed product type compare... "+tempbr.getBiosProductType()+" Current prod type = "+sLevelFromClient);
						}
					} // end for loop over all bios images from database for this bios product type
	
					// With a recognised type letter, the typed list replaces the untyped one even
					// when it is empty; in that case the client then gets empty deploy values.
					if ( btypeFound ){
						RdmDebug.debug("reset listBiosIMages because biostype qualifyer was used.");
						vctTemp.clear();
						vctTemp = listBiosImagesWithTypes;
					}
					// at this point vctTemp has a list of compatible BIOS images.
					if (vctTemp == null) {
						RdmDebug.debug("*** Didn't find matching");
						sErrorKey = "RDBIOS100E";
						firstclientMachine.putParameter( iParmIdToDeploy, "" );
						firstclientMachine.putParameter(iExeParmParmId, "" );				
					}else {
						if( sErrorKey==null ){
							// getLatestBios returns null only for a null or empty list.
							tempbr = getLatestBios(vctTemp);
							if(tempbr==null){
								// no compatible image found
								firstclientMachine.putParameter( iParmIdToDeploy, "" );
								firstclientMachine.putParameter(iExeParmParmId, "" );				
							}else{
								RdmDebug.debug( "*** Latest is : " + tempbr.getBiosASCIILevel() );
								// Apply Always skips the version comparison.
								if (bApplyAlways) {
									RdmDebug.debug("*** Applying always, putting["+iParmIdToDeploy+"] : " + tempbr.getInternalName());
									firstclientMachine.putParameter( iParmIdToDeploy, tempbr.getInternalName() );
									firstclientMachine.putParameter(iExeParmParmId, tempbr.getExecutableParms() );
								} else {
									RdmDebug.debug("*** Not applying always, comparing current of : "+sBiosLevelInDB );
									// The comparison ignores case, so "1a" equals "1A". An equal
									// level means the client is already current: RDBIOS101E is
									// raised and nothing is deployed.
									if (sBiosLevelInDB.equalsIgnoreCase(tempbr.getBiosASCIILevel() )) {
										// Use ASCII comparison. The client level is an ASCII bios string.
										sErrorKey = "RDBIOS101E";
										firstclientMachine.putParameter( iParmIdToDeploy, "" );
										firstclientMachine.putParameter(iExeParmParmId, "" );				
									} else {
										firstclientMachine.putParameter( iParmIdToDeploy, tempbr.getInternalName());
										firstclientMachine.putParameter(iExeParmParmId, tempbr.getExecutableParms() );
									}
								}
							}
						}
					}
		} //end of real else.

			// finish things up; basically have successful value, and no error value
			if(sErrorKey != null){
				addToQualErrors(biosResourceBundle.getMessage(sErrorKey));
				firstclientMachine.addErrorObject(new ErrorMessage( RdmTaskUtil.getTaskNameByToid( lToid, true) , sQualErrors));
				setClientFailedFlag(jc, firstclientMachine);
			}else if((firstclientMachine.getParameter(1100) == null || firstclientMachine.getParameter(1100).length() ==0 )
				&& (firstclientMachine.getParameter(1101) == null || firstclientMachine.getParameter(1101).length() == 0)
			&& (firstclientMachine.getParameter(1102) == null || firstclientMachine.getParameter(1102).length() == 0 )){
				sErrorKey="RDBIOS102E";
				addToQualErrors( biosResourceBundle.getMessage(sErrorKey));
				firstclientMachine.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(
						lToid, true), sQualErrors));
				setClientFailedFlag(jc, firstclientMachine);
			}else{
				// if there are no errors, set the PASSED flag
				firstclientMachine.setPassed(true);
			}
			
			// reset the flags for the next image type
			qualificationRun = false;
			btypeFound = false;
		}// end while loop
	}

	/**
	 * Purpose: Get all of the BIOS Image types to include for deployment to this job From database.
	 * 1002 = BIOS image used
	 * 1003 = EMBEDDED Controller image used
	 * 1004 = ISMP. 
	 * @return ArrayList
	 */
	public ArrayList getBiosImageTypesToInclude() throws SqlExecutorException, InvalidSqlResultException {
	    ArrayList 	GetTaskImagesATIReturn = null;
	 
        // Only types whose task parameter value is '1' are returned, as Integer parameter ids.
        String sSqlStatement = "SELECT ParmId FROM TaskParameter WHERE Toid = " + 
        						String.valueOf(lToid) +
								" AND TaskValue = '1' AND ParmId in (1002,1003,1004)";
         
        String sResultClass = IntResult.class.getName();
        RdmDebug.debug("sSqlStatement"+sSqlStatement); 
        RunDbAction dbAction = new RunDbAction();
        GetTaskImagesATIReturn = dbAction.queryDb(sSqlStatement, sResultClass); 
        
        // 16385 is the success code
        int iErrorCode = dbAction.getErrorCode();
        if (iErrorCode != 16385) {
            throw new SqlExecutorException(iErrorCode);
        }
        // An empty result counts as an error: a task with no image type selected raises
        // InvalidSqlResultException with this method's name appended to the message.
        if (GetTaskImagesATIReturn != null && GetTaskImagesATIReturn.size() != 0 ){
            ArrayList toReturn = new ArrayList();
            Iterator itTemp = GetTaskImagesATIReturn.iterator();
            while(itTemp.hasNext()){
            	IntResult irTemp = (IntResult) itTemp.next();
            	toReturn.add(new Integer(irTemp.getResult() ));
            }
            dbAction.closeConnection();
            dbAction = null;
            return toReturn;
        }
        else {
            String sErrorMsg = biosResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
            
            sErrorMsg = sErrorMsg + "getBiosImageTypesToInclude()";
            
            throw new InvalidSqlResultException(sErrorMsg);
        }
    }

	/**
	 * Without bUseLatest, images come from taskImage rows for this task's toid; with it, every
	 * image of templateId 1 is returned, sorted by externalName. imageType is the database type id
	 * 1 to 3, not the task parameter id. The placeholders %1 and %2 are replaced by
	 * RdmUtil.sqlSubstituteSubstring.
	 */
	public ArrayList getBiosImagesFromDatabase(int imageType) 
	throws SqlExecutorException, InvalidSqlResultException {
		
		Object objReturned = null;
		String sSqlStatement = null;
		String sResultClass = null;
		ArrayList GetBiosImagesFromDatabaseReturn = null;

		if (!bUseLatest) {
			sSqlStatement = RdmUtil.sqlSubstituteSubstring(
					RdmUtil.sqlSubstituteSubstring(
							"SELECT " +
							" rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, rdmimage.templateId, rdmimage.imageTypeId, " +
							" rdmimage.dateCreated, rdmimage.dateLastUse, rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, " +
							"biosImage.biosProductType, biosImage.biosLevel, biosImage.biosASCIIVersion, taskImage.parmId " +
							"FROM rdmImage, biosImage, taskImage " +
							"WHERE (taskImage.toid = %1 and taskImage.imageId = rdmImage.id and biosImage.rdmImageId = rdmImage.id and rdmImage.imageTypeId = %2)",
							"%1", String.valueOf(lToid)),
							"%2", String.valueOf(imageType) );
			sResultClass = BiosImageInfo.class.getName();
		} else {
			sSqlStatement = RdmUtil.sqlSubstituteSubstring(
					"SELECT " +
					" rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, rdmimage.templateId, rdmimage.imageTypeId, " +
					" rdmimage.dateCreated, rdmimage.dateLastUse, rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, " +
					"biosImage.biosProductType, biosImage.biosLevel, biosImage.biosASCIIVersion " +
					"FROM " +
					"rdmImage, biosImage " +
					"WHERE (rdmImage.templateId = 1 and rdmImage.id = biosImage.rdmImageId and rdmImage.imageTypeId = %1) " +
					"ORDER BY rdmImage.externalName",
					"%1", String.valueOf(imageType));
			sResultClass = BiosImageInfo.class.getName();
		}
		RdmDebug.debug("sSqlStatement is "+sSqlStatement);

		RunDbAction dbAction = new RunDbAction();
		GetBiosImagesFromDatabaseReturn = dbAction.queryDb(sSqlStatement, sResultClass);

		int iErrorCode = dbAction.getErrorCode();
		// Any code other than 16385 raises SqlExecutorException; otherwise the list is returned as
		// queryDb gave it, with no check for empty.
		if (iErrorCode != 16385) {
			throw new SqlExecutorException(iErrorCode);
		}
		else {
			dbAction.closeConnection();
			dbAction = null;
			return GetBiosImagesFromDatabaseReturn;
		}
	}

	/**
	 * Sets only the parameter ids, property key and database image type; setCriteria uses just
	 * iImageType from it. An unknown type leaves the values from the previous call.
	 */
	public void prepareForQualification(int imageType) {
		
		switch ( imageType ){
			
			case 1002:
					iParmId = 2001002;
					sPropertiesKey = "CurrentBiosLevel";
					iParmIdToDeploy = 1100;
					iImageType = 1;
				break;
				
			case 1003:
					iParmId = 2001003;
					sPropertiesKey = "CurrentEmbeddedControllerLevel";
					iParmIdToDeploy = 1101;
					iImageType = 2;
				break;
			case 1004:
					iParmId = 2001004;
					sPropertiesKey = "CurrentISMPLevel";
					iParmIdToDeploy = 1102;
					iImageType = 3;
					sBiosType_new = "The Integrated Baseboard Management Controller";
					sBiosType_ISMP_2 = "IBM Remote Supervisor Adapter";
				break;
			default:
		
		}
	}

	/**
	 * Besides the ids, sets iExeParmParmId and the lower-cased type texts. It returns FirmLevel.N
	 * for the first FirmType.N (N from 0 to BiosCount-1) whose lower-cased text contains
	 * sBiosType; for type 1004, any of the three alternate texts also matches.
	 */
	public String prepareForQualification(int imageType, Properties clientConfigProps) {
		int count=0;
		switch ( imageType ){
			
			case 1002:
				iExeParmParmId = 2001005;
				iParmId = 2001002;
				sPropertiesKey = "CurrentBiosLevel";
				iParmIdToDeploy = 1100;
				iImageType = 1;
				sBiosType = "Default System BIOS".toLowerCase();
				break;
				
			case 1003:
				iExeParmParmId = 2001006;
				iParmId = 2001003;
				sPropertiesKey = "CurrentEmbeddedControllerLevel";
				iParmIdToDeploy = 1101;
				iImageType = 2;
				sBiosType = "IBM Embedded Controller Unit".toLowerCase();
				break;
			case 1004:
				iExeParmParmId = 2001007;
				iParmId = 2001004;
				sPropertiesKey = "CurrentISMPLevel";
				iParmIdToDeploy = 1102;
				iImageType = 3;
				sBiosType = "IBM Integrated Systems Management Processor".toLowerCase();
				sBiosType_new = "The Integrated Baseboard Management Controller".toLowerCase();
				sBiosType_ISMP_2 = "IBM Remote Supervisor Adapter".toLowerCase();
				sBiosType_General = "Management Controller".toLowerCase();
				break;
			default:
		}
		
		// look through the client's firmware entries for the requested bios type
		String sBiosCount = clientConfigProps.getProperty("BiosCount");
		if (Integer.parseInt(sBiosCount) != 0) {
			for (count = 0; count < Integer.parseInt(sBiosCount); count++) {
				// Each FirmType.N below the count must exist. Example: "Default System BIOS v2"
				// lower-cased contains "default system bios", so with N = 1, FirmLevel.1 is
				// returned for type 1002.
				String sFirmType1 = clientConfigProps.getProperty("FirmType." + String.valueOf(count)).toLowerCase();
				if(sFirmType1 != "" && (sFirmType1.indexOf(sBiosType) != -1
						|| imageType==1004 && (sFirmType1.indexOf(sBiosType_new) != -1 || sFirmType1.indexOf(sBiosType_ISMP_2) != -1 ||
						sFirmType1.indexOf(sBiosType_General) != -1))){
					return clientConfigProps.getProperty("FirmLevel." + String.valueOf(count));
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Purpose: Set the boolean values for Apply Always and Latest and Greatest Flags
	 */
	void CheckForBuiltinTask() throws SqlExecutorException,
			InvalidSqlResultException {
		// Both flags are read from TaskParameter on one connection. A value of "1" sets a flag;
		// any other value leaves it as init set it. If either query fails or returns no rows, an
		// exception is raised.
		RunDbAction	dbAction = new RunDbAction();
	
		String sSqlStatement =  "SELECT taskValue FROM TaskParameter WHERE toid = "+ lToid +" and parmId = 1001";
		String sSqlStatementApplyAlways =  "SELECT taskValue FROM TaskParameter WHERE toid = "+ lToid + " and parmId = 1010";
		String sResultClass = "com.ibm.rdm.base.DbColumnReturnSingleString";

		ArrayList GetTaskFlagATIReturn = dbAction.queryDb(sSqlStatement, sResultClass);
		int iErrorCode = dbAction.getErrorCode();
		if (iErrorCode != 16385) { dbAction.closeConnection(); throw new SqlExecutorException(iErrorCode);}
	
		ArrayList GetTaskFlagATIApplyAlwaysReturn = dbAction.queryDb(sSqlStatementApplyAlways, sResultClass);
		int iErrorCodeApplyAlways = dbAction.getErrorCode();
		// Both queries are done, so the connection is closed before the results are read.
		dbAction.closeConnection();
		if (iErrorCodeApplyAlways != 16385)
			{throw new SqlExecutorException(iErrorCodeApplyAlways);}
	
		if (    GetTaskFlagATIReturn != null && GetTaskFlagATIReturn.size() != 0 
				&& GetTaskFlagATIApplyAlwaysReturn != null && 
				GetTaskFlagATIApplyAlwaysReturn.size() != 0 ){
		String sLatest_griz = ((DbColumnReturnSingleString) GetTaskFlagATIReturn.get(0)).getValue();
		String sApplyAlways_griz = ((DbColumnReturnSingleString) GetTaskFlagATIApplyAlwaysReturn.get(0)).getValue();
		if (sLatest_griz.compareToIgnoreCase("1") == 0) {
			bUseLatest = true;
		}		
		if (sApplyAlways_griz.compareToIgnoreCase("1") == 0) {
			bApplyAlways = true;
		}
		}
		else {
			String sErrorMsg = biosResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
			sErrorMsg += "CheckForBuiltinTask()";
			throw new InvalidSqlResultException( sErrorMsg );
		}
		
		dbAction = null;
	}

	/**
	 * Purpose: Return Bios Image info with latest BIOS level from an list of Bios Images.
	 */
	BiosImageInfo getLatestBios(List avctInput) {
		
		BiosImageInfo tempbr;
		
		int iResult=0;
		
		if(avctInput == null || avctInput.size() == 0){
			return null;
		}
		// Keeps the index of the largest ASCII level, compared as strings ignoring case; on a tie
		// the earlier image wins. Example: "1A", "2B", "2b" selects index 1. The comparison is
		// lexical, so "9" ranks above "10".
		for (int i=0; i < avctInput.size(); i++)
		{
			tempbr= (BiosImageInfo) avctInput.get(i);
			if(tempbr.getBiosASCIILevel().compareToIgnoreCase(
					((BiosImageInfo)avctInput.get(iResult)).getBiosASCIILevel()) > 0)
			{
				iResult=i;
			}
		}
		return (BiosImageInfo) avctInput.get(iResult);
	}
	
	/**
	 * Called from the constructor. The placeholder texts stay until prepareForQualification
	 * handles type 1004.
	 */
	private final void init(){
		bUseLatest = false;
		bApplyAlways = false;
		jc = null;

		sBiosType_new = "UNKNOWN_BIOS";
		sBiosType_ISMP_2 = "UNKNOWN_BIOS";
		sBiosType_General = "UNKNOWN_BIOS";

		// image type to list of bios images
		htBiosImages = new Hashtable();
		
		// The RDBIOS error keys and the empty-list message used by this class are looked up in
		// this bundle.
		biosResourceBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.bios.nls.BiosNLS");
	}
}
