package com.ibm.rdm.template.cmos;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;
import com.ibm.rdm.template.stc.ClientMachineFactory;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.stc.ValueMapper;
import com.ibm.rdm.template.validation.AbstractValidator;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Validates CMOS client parameters and maps them to image parameters.
 */

public class CmosValidation extends AbstractValidator implements CmosTemplateConstants {
	
	// class members
	private ValueMapper valMapperCmosImage;
	private ValueMapper valMapperCmosExe;
	private ValueMapper valMapperCmosExeParms;
	private ValueMapper valMapperDepBiosInternalName;
	private CmosImageInfo[] arrCmosImages;
	private TemplateManager templateMgr;
	private RunDbAction runDbAction;

	RDMResourceBundle cmosResourceBundle;
	
/**
 * validateAllClients
 *   - Validate CMOS client parameters
 *   - Map client parameters to image parameters
 * 
 *   <br><ul>
 *   <li>Level:  Public</li>
 *   <li>Memory Access:  N/A</li>
 *   </ul>
 * 
 *   @param  long toid - task obj id
 *   @param  ArrayList alClientMachines - client machines
 *   @return boolean
 */		
	public boolean validateAllClients(long toid, ArrayList alClientMachines) {
		
		super.setTaskId(toid);
		super.setTemplateId(2);
		boolean blnGoodRc = true;		
		ClientMachineFactory clientMachFactory;
		ArrayList alParmsToMap = new ArrayList();	
		ArrayList alMappedCarrierParms = new ArrayList();
		
		RdmDebug.entry("CmosValidation." + "validateAllClients(): " + "Toid = " + toid);
		
		// Prep for parameter value mapping.	
		// should contain mapping to ValueMapper class		
		if (!createValueMapper(toid)) {
			RdmDebug.exit("CmosValidation.validateAllClients()");
			return false;
		}
									
		// alClientMachines must hold only ClientMachine objects; the array cast fails with
		// ArrayStoreException otherwise. An empty list gives no attributes and no mapped
		// parameters.
		ClientMachine[] clientMachines = new ClientMachine[alClientMachines.size()];
		clientMachines = (ClientMachine[]) alClientMachines.toArray(clientMachines);
		
		clientMachFactory = new ClientMachineFactory();
		ClientMachineAttribute cmAttributes[] = clientMachFactory.extractAttributes(clientMachines);
		
		for (int iLoop = 0; iLoop < cmAttributes.length; iLoop++) {
			ClientMachineAttribute cmAtts = cmAttributes[iLoop];
				
			// skip the parameters that are generated below
			if ((cmAtts.getParmId() != 2001003) &&
			(cmAtts.getParmId() != 2001004) &&
			(cmAtts.getParmId() != 2001005) &&
			(cmAtts.getParmId() != 1004)) {
				
				// A 1003 value outside letters, digits, ';' and space is skipped entirely, neither
				// converted to 1004 nor passed on; the error for it is raised in the second loop.
				if (cmAtts.getParmId() == 1003) {
					//	Check to see if validate parms string contains valid character set.
					boolean bValid = (RdmUtil.stringContainsValidCharacterSet(cmAtts.getValue(), "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ; "));
					if (!bValid) {
						continue;
					}
					
					// The converted scan-code string is stored under parameter 1004 for the same
					// machine id.
					String sValue = RdmUtil.stringToScanCodeString(cmAtts.getValue());
					long lMOID = cmAtts.getMoid();
					alParmsToMap.add(new ClientMachineAttribute(lMOID, 1004, sValue));

				}

				// Every kept parameter except 1001 is passed through unchanged, including the
				// original 1003 value.
				if (cmAtts.getParmId() != 1001) {
					alParmsToMap.add(cmAtts);	

				} else {
					// Translate external CMOS image name to internal CMOS image name.
					// Translate executable based on internal image name.
					cmAtts = valMapperCmosImage.getInternalName(cmAtts);
					alParmsToMap.add(cmAtts);			
					
					String sInternalImage = cmAtts.getValue();
					// All three lookups are keyed by the internal image name, so they must follow
					// the external-to-internal translation above.
					String sExe = valMapperCmosExe.getExternalName(sInternalImage);
					String sExeParms = valMapperCmosExeParms.getExternalName(sInternalImage);
					String sDepBios = valMapperDepBiosInternalName.getExternalName(sInternalImage);
						
					// create all mapping parms - let mapping function determine which parm to use
					long lMOID = cmAtts.getMoid();
					ClientMachineAttribute cmaECIFS = new ClientMachineAttribute(lMOID, 2001003, sExe);
					ClientMachineAttribute cmaECIFSParms = new ClientMachineAttribute(lMOID, 2001004, sExeParms);
					ClientMachineAttribute cmaECIMM = new ClientMachineAttribute(lMOID, 2001005, sDepBios);
					alParmsToMap.add(cmaECIFS);
					alParmsToMap.add(cmaECIFSParms);
					alParmsToMap.add(cmaECIMM);
				}

			}	
																										
		}
		
		// This array is built but not read afterwards; the loop below uses the list.
		ClientMachineAttribute[] cmaParmsToMap = new ClientMachineAttribute[alParmsToMap.size()];
		cmaParmsToMap = (ClientMachineAttribute[]) alParmsToMap.toArray(cmaParmsToMap);

		alMappedCarrierParms = alParmsToMap;
		for(int iLoop = 0; iLoop < clientMachines.length; iLoop++) {
			// Indexes the original list by the array length; both have the same size since the
			// array was filled from the list.
			ClientMachine client = (ClientMachine)alClientMachines.get(iLoop);

			//	Validate the character set of the supplemental parameters
			String sSuppParams = client.getParameter(1003);
			if (sSuppParams != null && sSuppParams.length() != 0) {
				// The value is lowercased before the check, so uppercase letters in the allowed
				// set never matter here.
				boolean bValid = (RdmUtil.stringContainsValidCharacterSet(sSuppParams.toLowerCase(), "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ; "));
				if (!bValid) {
					ErrorMessage msg = new ErrorMessage(getTaskName(), cmosResourceBundle.getMessage("CMOS_validateError_invalidCharacters"));
					client.addErrorObject(msg);		
				}
			}
		
			// put the mapped parms of this client into the client
			long lMoid = client.getMoid();
			for(ClientMachineAttribute cma : (ArrayList<ClientMachineAttribute>)alMappedCarrierParms) {
				// Attributes are matched to clients by machine id; a later attribute with the same
				// parameter id overwrites an earlier one.
				if (lMoid == cma.getMoid()) {
					client.putParameter(cma.getParmId(), cma.getValue());							
				}
			}
		}
		
		RdmDebug.exit("CmosValidation.validateAllClients()");
  		
		// True once the mappers are built; invalid input is reported through error objects on each client.
		return blnGoodRc;	
	}
	
	/**
	 * createValueMapper
	 *   - get ALL cmos image objects and create 
	 *		object value mapper for later use
	 * 
	 *   <br><ul>
	 *   <li>Level:  Private</li>
	 *   <li>Memory Access:  N/A</li>
	 *   </ul>
	 * 
	 *   @param  long lToid
	 *   @return boolean - true when the mappers were built
	 */		
	private final boolean createValueMapper(long lToid) {
		// Fills the four mappers with one entry per CMOS image, all keyed by the internal image
		// name.
		RdmDebug.entry("CmosValidation.createValueMapper()");
		boolean blnMapperError = false;
		
		try {
			ArrayList arrlCmosImages = this.getCmosImageInfo();

			if (arrlCmosImages != null && arrlCmosImages.size() > 0) {
					
				// Reached only with a non-empty list, since getCmosImageInfo throws on an empty
				// result.
				arrCmosImages  = new CmosImageInfo[arrlCmosImages.size()];			
				arrCmosImages = (CmosImageInfo[])arrlCmosImages.toArray(arrCmosImages);
	
				for (int i=0; i < arrCmosImages.length; i++) {
	
					String sInternalImageName = String.valueOf(arrCmosImages[i].getInternalName());
					String sExternalImageName = arrCmosImages[i].getExternalName();
					String sExecutableName = arrCmosImages[i].getExecutableName();
					String sExecutableParms = arrCmosImages[i].getExecutableParms();
					int iDependingBiosImageId = arrCmosImages[i].getDependingBiosImageId();
						
					// use depending bios image id to get BiosImageInfo object for get internal bios image name
					ArrayList arrlistBiosImageInfo = getBiosImageInfoById(iDependingBiosImageId);
					RdmImageInfo rdm = (RdmImageInfo)arrlistBiosImageInfo.get(0);			
					String sInternalBiosImageName = rdm.getInternalName();
					
					valMapperCmosImage.addMapping(sInternalImageName, sExternalImageName);
					valMapperCmosExe.addMapping(sInternalImageName, sExecutableName);
					valMapperCmosExeParms.addMapping(sInternalImageName, sExecutableParms);
					valMapperDepBiosInternalName.addMapping(sInternalImageName, sInternalBiosImageName);
				}				
			
			}		
		} catch (Exception e) {
			blnMapperError = true;
			RdmDebug.error(e.getMessage());
		} finally {
			RdmDebug.exit("CmosStcHelper.createValueMapper()");
		}
		
		return !blnMapperError;
	}
/**
 * getCmosImageInfo
 *   - get CMOS image info 
 *   
 *   <br><ul>
 *   <li>Level:  Private</li>
 *   <li>Memory Access:  N/A</li>
 *   </ul>
 * 
 *   @param  Nothing
 *   @return ArrayList
 *   @throws SqlExecutorException, InvalidSqlResultException, StcFatalException
 * 
 */	
	private final ArrayList getCmosImageInfo() throws SqlExecutorException, InvalidSqlResultException, StcFatalException{
		
		RdmDebug.entry("CmosValidation.getCmosImageInfo()");

		ArrayList arrlistCmosImageInfo = null;
		
		// Template id 2 is the value also set by validateAllClients through setTemplateId.
		String sQuery = "SELECT " +
						" rdmimage.id," +
					    " rdmimage.externalName," +
					    " rdmimage.internalName," + 
					    " rdmimage.description,"+
					    " rdmimage.templateId,"+
					    " rdmimage.imageTypeId, " + 
					    " rdmimage.dateCreated," + 
					    " rdmimage.dateLastUse," +
					    " rdmimage.executableName," +
					    " rdmimage.executableParms," +
					    " rdmimage.sizeInMegs," +
					    " cmosImage.biosProductType," +
					    " cmosImage.biosLevel," +
					    " cmosImage.bIgnoreBiosLevel," +
					    " cmosImage.dependingBiosImageId" +
					    " FROM rdmImage, cmosImage" +
					    " WHERE (rdmImage.templateId = " + 2 + 
					    " and rdmImage.id = cmosImage.rdmImageId)" ;

		// On the server the database is queried directly; otherwise the query goes through the
		// template manager.
		if(isRunningOnServer()) {
			RunDbAction runDbAction = new RunDbAction();
			arrlistCmosImageInfo = runDbAction.queryDb(sQuery, "com.ibm.rdm.template.cmos.CmosImageInfo");
			
			int iReturnCode  = runDbAction.getErrorCode();
			// 16385 is the only return code treated as success; any other throws before the
			// connection is closed.
			if (iReturnCode != 16385) {
				throw new SqlExecutorException(iReturnCode);
			}
			runDbAction.closeConnection();
			runDbAction = null;
		} else {
			TemplateManager templateMgr = getTemplateManager();
			
			if(templateMgr == null){
				 String sTmp = cmosResourceBundle.getMessage("RDM_BaseQualStcFatalExc_NoTemplateMgr"); 
				 String sExceptionMessage = sTmp +  "getCmosImageInfo()"; 
	 			 StcFatalException sfe = new 
	 			 		StcFatalException(sExceptionMessage);
	 			 	throw sfe;

			}  
			
			arrlistCmosImageInfo = templateMgr.queryDb(sQuery, "com.ibm.rdm.template.cmos.CmosImageInfo");
		}
		
		// An empty or null result is treated as an error, so callers never receive an empty list.
		if ( arrlistCmosImageInfo == null || arrlistCmosImageInfo.size() == 0) { 
			String sTmp = cmosResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
			String sExceptionMessage = sTmp +  "getCmosImageInfo()"; 
 			throw new InvalidSqlResultException(sExceptionMessage);
		}
		
		return arrlistCmosImageInfo;
		
	}
	
/**
 * getBiosImageInfoById
 *   - get the bios image info of the given bios image id
 *   
 *   <br><ul>
 *   <li>Level:  Private</li>
 *   <li>Memory Access:  N/A</li>
 *   </ul>
 * 
 *   @param  int iImageId - bios image id
 *   @return ArrayList
 *   @throws SqlExecutorException, InvalidSqlResultException, StcFatalException
 * 
 */	
	private final ArrayList getBiosImageInfoById(int iImageId) throws SqlExecutorException, InvalidSqlResultException, StcFatalException {
		
	    // This local is not used; the query selects by BIOS image id alone.
	    int iBiosTemplateId = 1;

		RdmDebug.entry("CmosValidation.getBiosImageInfo()");

		ArrayList arrlBiosImageInfo = null;
		
		String sQuery = "SELECT " +
						" rdmimage.id, "+
						" rdmimage.externalName, "+
						" rdmimage.internalName, " + 
						" rdmimage.description, "+
						" rdmimage.templateId, " + 
						" rdmimage.imageTypeId, " + 
						" rdmimage.dateCreated, "+
						" rdmimage.dateLastUse, " +
						" rdmimage.executableName, " +
						" rdmimage.executableParms, " +
						" rdmimage.sizeInMegs, " +
						" biosImage.biosProductType, " +
						" biosImage.biosLevel," +
						" biosImage.biosASCIIVersion"+
						" FROM rdmImage, biosImage" +
						" WHERE (rdmImage.id = biosImage.rdmImageId " +
						" and biosImage.id = " + iImageId + 
						")";
						
						
		if(isRunningOnServer()) {
			RunDbAction runDbAction = new RunDbAction();
			arrlBiosImageInfo = runDbAction.queryDb(sQuery, "com.ibm.rdm.template.bios.BiosImageInfo");
			
			int iReturnCode  = runDbAction.getErrorCode();
			// Same success code as in getCmosImageInfo; on failure the connection is left open.
			if (iReturnCode != 16385) {
				throw new SqlExecutorException(iReturnCode);
			}
			runDbAction.closeConnection();
			runDbAction = null;
		} else {
			TemplateManager templateMgr = getTemplateManager();
			
			if(templateMgr == null){
				 String sTmp = cmosResourceBundle.getMessage("RDM_BaseQualStcFatalExc_NoTemplateMgr"); 
				 String sExceptionMessage = sTmp +  "getBiosImageInfoById()"; 
	 			 StcFatalException sfe = new 
	 			 		StcFatalException(sExceptionMessage);
	 			 	throw sfe;
			}  
			
			arrlBiosImageInfo = templateMgr.queryDb(sQuery, "com.ibm.rdm.template.bios.BiosImageInfo");
		}
		
		// Throws on no match, which guarantees that get(0) in createValueMapper succeeds.
		if ( arrlBiosImageInfo == null || arrlBiosImageInfo.size() <= 0) { 
			String sTmp = cmosResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
			String sExceptionMessage = sTmp +  "getBiosImageInfoById()"; 
 			throw new InvalidSqlResultException(sExceptionMessage);
		} else {
			RdmDebug.debug("Size of arrlBiosImageInfo is " + arrlBiosImageInfo.size());
		}
		
		RdmDebug.exit("CmosValidation.getBiosImageInfoById()");
		
		return arrlBiosImageInfo;	
		
	}
	
 
	/**
	 * 
	 *   - initial class fields
	 * This method is called by constructor
	 * 
	 *   <br><ul>
	 *   <li>Level: Private </li>
	 * 	 <li>Memory Access:  N/A</li>
	 *   </ul>
	 *   @return void
	 * 
	 */	
	private final void initFields() {
		// Each mapper's id is the parameter id whose values it produces, matching the attributes
		// built in validateAllClients.
		valMapperCmosImage = new ValueMapper(1001);
		valMapperCmosExe = new ValueMapper(2001003);
		valMapperCmosExeParms = new ValueMapper(2001004);
		valMapperDepBiosInternalName = new ValueMapper(2001005);
		templateMgr = null;
		runDbAction = null;
		// The cast requires the CmosNLS bundle to be an RDMResourceBundle, or construction fails
		// with ClassCastException.
		cmosResourceBundle = 
			(RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.cmos.nls.CmosNLS");

	}
	
	/**
	 * 
	 *   - default constructor 
	 * 
	 *   <br><ul>
	 *   <li>Level: Public </li>
	 * 	 <li>Memory Access:  N/A</li>
	 *   </ul>
	 * 
	 */	
	public CmosValidation () {
		initFields();
	}
	
	
}
