/*
 * Static helpers that record and read validity links between test cases and requirements, plus
 * small URI, hash, configuration and string utilities. Both post methods and the read method
 * resolve the project area from a process area id. Each then builds the test case's concept URI,
 * version URI and content hash through ITestCaseService, using the configuration of the current
 * TeamServiceContext. The requirements' content hashes and version ids come from
 * getBulkContentHashAndVersion, unless the batch post method is given them already. The post
 * methods assert the setValidity permission before anything else and send ValidityInfo records;
 * the read method sends IsValidQuery records and returns one ValidityInfoWithMetadata per
 * requirement URL. The useFunctionalUser flag picks the functionalUser variant of every
 * IValidityClientService call.
 */
package com.ibm.rqm.planning.service.utils;

import com.ibm.rqm.configmanagement.service.rest.IConfigurationManagementRawService;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.Messages;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.validity.IContentHashProvider.HashAndVersions;
import com.ibm.team.repository.service.validity.IContentHashProvider.HashAndVersionsWithError;
import com.ibm.team.repository.service.validity.IValidityClientService;
import com.ibm.team.repository.service.validity.IValidityClientService.IsValidQuery;
import com.ibm.team.repository.service.validity.IValidityClientService.QueryContentHash;
import com.ibm.team.repository.service.validity.IValidityClientService.ValidityInfo;
import com.ibm.team.repository.service.validity.IValidityClientService.ValidityInfoWithMetadata;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidityUtil {

	/**
	 * Hex-encodes the MD5 digest of the string's bytes, taken in the platform default charset, so
	 * the result is always 32 lowercase hex characters; a missing MD5 provider is rethrown as
	 * TeamRepositoryException.
	 */
	public static String calculateMD5Hash(String artifact) throws TeamRepositoryException {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new TeamRepositoryException(e);
		}
		md.update(artifact.getBytes());

		byte[] digest = md.digest();
		StringBuffer sb = new StringBuffer();
		for (byte b : digest) {
		    // Masking widens the signed byte to an int from 0 to 255 so each byte prints as
		    // exactly two digits, for example -1 becomes ff and 10 becomes 0a.
		    sb.append(String.format("%02x", b & 0xff));
		}
        return sb.toString();
	}
	
	/**
	 * Builds serviceUrl + oslc_qm/contexts/<project uuid>/resources/<namespace>.<type
	 * name>/<itemId>[/<state uuid>]; no slash is added after serviceUrl, so the caller must pass
	 * it with its trailing slash.
	 */
	public static String getResourceUri(String serviceUrl, IProjectAreaHandle projectArea, IItemType itemType, String itemId, UUID stateId, boolean isVersionedUri) {

		StringBuffer path = new StringBuffer();
		
		path.append(serviceUrl);
		path.append("oslc_qm"); //$NON-NLS-1$
		path.append("/contexts/"); //$NON-NLS-1$
		path.append(projectArea.getItemId().getUuidValue());
		path.append("/resources/"); //$NON-NLS-1$
		
		path.append(itemType.getNamespaceURI());
		path.append("."); //$NON-NLS-1$
		path.append(itemType.getName());
		path.append("/"); //$NON-NLS-1$
		
		// A null itemId leaves the URI ending in the slash after the type name.
		if(null != itemId){
			path.append(itemId);
		}
		
		// The state segment is added only when both a stateId is given and a versioned URI was
		// asked for; otherwise the concept URI is returned.
		if(null != stateId && isVersionedUri){
			path.append("/"); //$NON-NLS-1$
			path.append(stateId.getUuidValue());
		}
		
		return path.toString();
	}
	
	public static IConfigurationHandle getConfiguration(String globalConfigurationUri, IItemType itemType, 
			String itemId, IConfigurationManagementRawService configurationManagementRawService) throws TeamRepositoryException {
		
		// Bad input yields null instead of an exception, so callers must handle a null
		// configuration.
		if(!URLUtil.isValidUrl(globalConfigurationUri) || itemType == null || !RestUtils.isValidUUID(itemId) || configurationManagementRawService == null){
			return null;
		}
		
		// The handle is built with a null state id, so the lookup is by item rather than by a
		// particular state.
		IItemHandle itemHandle = itemType.createItemHandle(UUID.valueOf(itemId), null);
		// Items that are not configuration aware have no local configuration and also yield null.
		if(itemHandle.isConfigurationAware()){
			List<IConfigurationHandle> configurationHandles = configurationManagementRawService.getLocalConfigurationHandlesContainingItem(globalConfigurationUri, (IConfigurationAwareItemHandle) itemHandle);
			if(configurationHandles == null || configurationHandles.isEmpty()){
				return null;
			}
			// When several local configurations of the global configuration contain the item, only
			// the first one in the list returned by the service is used.
			return configurationHandles.get(0);
		}
		return null;
	}
	
	public static int nthOccurrence(String url, char c, int n) {
	    int pos = url.indexOf(c, 0);
	    while (n-- > 0 && pos != -1) {
	        pos = url.indexOf(c, pos+1);
	    }
	    return pos;		
	}
	
	/**
	 * Posts one validity value for the link from one test case to each requirement URL and returns
	 * true unless an exception is thrown; requirements with no hash result are skipped silently.
	 */
	public static boolean postTestCaseRequirementValidity(String testArtifactVersionableItemId, String[] requirementURLs, String gcUrl, String processAreaItemId, int validity, 
			boolean useFunctionalUser, String comment, ITestCaseService tcSvc, IConfigurationManagementRawService configSvc, IValidityClientService validitySvc,
			IPermissionService permSvc, IRepositoryItemService itemService) throws TeamRepositoryException {
		
		if(!RestUtils.isParameterSet(testArtifactVersionableItemId)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"testArtifactVersionableItemId"}));
		}
		if(!RestUtils.isParameterSet(requirementURLs)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"requirementURLs"}));
		}
		
		String linkType = "http://open-services.net/ns/qm#validatesRequirement";
		
		IProcessAreaHandle processAreaHandle = ProjectAreas.makeHandle(processAreaItemId);	
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(itemService).readProjectAreaProperty(processAreaHandle);
		// The permission is asserted before any test case or requirement data is read, so a caller
		// without it fails with no side effects.
		permSvc.assertPermissionProcessAreaHandle(projectArea, "com.ibm.rqm.validity.setValidity", "assertValidity"); 
		
		IConfigurationHandle configuration = TeamServiceContext.getCurrent().getConfiguration();
        // The last argument selects the URI form: false gives the concept URI and true the version
        // URI, matching getResourceUri's isVersionedUri flag.
        String sourceConceptId = tcSvc.createResourceUri(projectArea, testArtifactVersionableItemId, configuration, false);

        String sourceVersionId = tcSvc.createResourceUri(projectArea, testArtifactVersionableItemId, configuration, true);        
		String sourceHash = tcSvc.getContentHashOfTestCase(testArtifactVersionableItemId, configuration, projectArea);
		
		String[] sourceVersionIds = new String[]{sourceVersionId};
		
		int length = requirementURLs.length;	
		List<ValidityInfo> validities = new  ArrayList<ValidityInfo>();
		// Entries of result are read by requirement position, relying on
		// getBulkContentHashAndVersion returning them in the same order as requirementURLs.
		HashAndVersions[] result = getBulkContentHashAndVersion(requirementURLs, gcUrl, useFunctionalUser, validitySvc);
		if(result != null){
	        for(int i = 0 ; i < length; i++){
	        	// An entry without version ids cannot form a ValidityInfo and is left out rather
	        	// than failing the whole call.
	        	if(result[i] != null && result[i].getVersionIds() != null){
	        		ValidityInfo info = new ValidityInfo(linkType, comment,
	        				sourceConceptId, 
	        				sourceHash,
	        				result[i].getConceptId(), 
	        				result[i].getContentHash(),
	        				validity,
	        				"DEFAULT_CONTEXT",
	        				"",
	        				sourceVersionIds,
	        				result[i].getVersionIds());
	        		validities.add(info);
	        	}
	        }
	        // The service is called only when at least one requirement produced an entry.
	        if(validities.size() > 0){
	        	if(!useFunctionalUser){
	        		validitySvc.addValidityInfo(validities.toArray(new ValidityInfo[validities.size()]));
	        	}else{
	        		validitySvc.functionalUserAddValidityInfo(validities.toArray(new ValidityInfo[validities.size()]));
	        	}
	        }
		}
        return true;		
	}
	
	/**
	 * Returns one ValidityInfoWithMetadata per requirement URL, in requirement order, for links
	 * from the given test case; it reads validity only and asserts no permission.
	 */
	public static ValidityInfoWithMetadata[] getTestCaseLinkValidity(String testArtifactVersionableItemId, String[] requirementURLs, String gcUrl, String processAreaItemId, 
			boolean useFunctionalUser, ITestCaseService tcSvc, IConfigurationManagementRawService configSvc, IValidityClientService validitySvc, 
			IRepositoryItemService itemService) throws TeamRepositoryException {
		
		if(!RestUtils.isParameterSet(processAreaItemId)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_TestCaseRestService_4"));
		}
		if(!RestUtils.isParameterSet(gcUrl)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"gcUrl"}));
		}
		if(!RestUtils.isParameterSet(testArtifactVersionableItemId)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"testArtifactVersionableItemId"}));
		}
		if(!RestUtils.isParameterSet(requirementURLs)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"requirementURL"}));
		}
		
		String linkType = "http://open-services.net/ns/qm#validatesRequirement";
		
		IProcessAreaHandle processAreaHandle = ProjectAreas.makeHandle(processAreaItemId);	
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(itemService).readProjectAreaProperty(processAreaHandle);
		
		IConfigurationHandle configuration = TeamServiceContext.getCurrent().getConfiguration();
        String sourceConceptId = tcSvc.createResourceUri(projectArea, testArtifactVersionableItemId, configuration, false);
		
        String sourceVersionId = tcSvc.createResourceUri(projectArea, testArtifactVersionableItemId, configuration, true);
        String sourceHash = tcSvc.getContentHashOfTestCase(testArtifactVersionableItemId, configuration, projectArea);
        
		int length = requirementURLs.length;

		HashAndVersions[] result = getBulkContentHashAndVersion(requirementURLs, gcUrl, useFunctionalUser, validitySvc);
		
		// Requirements that cannot be queried are remembered here so that an error entry can be
		// produced for them later.
		Map<String, HashAndVersions> errorMap = new HashMap<String, HashAndVersions>();
		List<IsValidQuery> queries = new  ArrayList<IsValidQuery>();
        for(int i = 0 ; i < length; i++){
        	
        	// Results with a content hash become queries; results without one are stored under
        	// their concept id, and positions with no result at all under the requirement URL with
        	// a null value.
        	if(result != null && result[i] != null && result[i].getContentHash() != null){
        		IsValidQuery query = new IsValidQuery(
        				linkType,
        				sourceConceptId, 
        				sourceHash,
        				result[i].getConceptId(), 
        				result[i].getContentHash(),
        				"DEFAULT_CONTEXT",
        				new String[]{sourceVersionId},
        				result[i].getVersionIds());
        		queries.add(query);
        	}else if(result != null && result[i] != null){
        		errorMap.put(result[i].getConceptId(), result[i]);
        	}else{
        		errorMap.put(requirementURLs[i], null);
        	}
        }       
        
        ValidityInfoWithMetadata[] infos = null;
        if(queries.size() > 0){
        	if(!useFunctionalUser){
        		infos = validitySvc.getValidityInfo(queries.toArray(new IsValidQuery[queries.size()]));
        	}else{
        		infos = validitySvc.functionalUserGetValidityInfo(queries.toArray(new IsValidQuery[queries.size()]));
        	}
        }
        
        // If the service answered exactly one info per requirement, its array is returned as is,
        // in whatever order the service produced.
        int returnInfoLength = 0;
        if(infos != null){
	        returnInfoLength = infos.length;
	        if(length == returnInfoLength){
	        	return infos;
	        }
        }

        ValidityInfoWithMetadata[] validityInfos = new ValidityInfoWithMetadata[length];
        for(int i = 0; i < length; i++){
        	boolean found = false;
	        for(int j = 0; j < returnInfoLength; j ++){        	
	        	// Otherwise each requirement is matched to a returned info by source concept URI
	        	// and by target concept equal to the requirement URL.
	        	if(infos[j].sourceConceptId.equals(sourceConceptId) && infos[j].targetConceptId.equals(requirementURLs[i])){
	        		validityInfos[i] = infos[j]; 
	        		found = true;
	        		break;
	        	}
	        }
	        
	        if(!found){
				String validityDescription = "";
				// Unmatched requirements default to validity 3 with an empty description and hash.
				int validity = 3;
				String reqHash = "";

				// The error map is looked up by requirement URL, so an entry stored under its
				// concept id is found only when that id equals the URL.
				if (errorMap.containsKey(requirementURLs[i])) {
					HashAndVersions o = errorMap.get(requirementURLs[i]);
					if (o == null) {
						// Handling cases where no content hash was returned
						o = new HashAndVersionsWithError("", null, requirementURLs[i],
								gcUrl, -1, "");
					}

					reqHash = "";
					// Requirements found in the error map get validity 4 in place of the default.
					validity = 4;

					// Only results carrying error details produce a description; a plain
					// HashAndVersions keeps the empty one.
					if (o instanceof HashAndVersionsWithError) {
						HashAndVersionsWithError hashError = (HashAndVersionsWithError) o;
						validityDescription = Messages.getClientString("Validity_Error_Message",
								new Object[]{hashError.getErrorCode(),hashError.getErrorMessage()});
						
					}
				}

	        	ValidityInfoWithMetadata info = new ValidityInfoWithMetadata(linkType, validityDescription,
	    				sourceConceptId, 
	    				sourceHash,
	    				requirementURLs[i], 
	    				reqHash,
	    				validity,
	    				"DEFAULT_CONTEXT",
	    				"",
	    				null,
	    				null,
	    				null,
	    				null,
	    				null);
	    		validityInfos[i] = info;
	        }
        }
        return validityInfos;		
	}
	
	/**
	 * Posts validities for parallel arrays of test case ids and requirement URLs, pairing entries
	 * by index; linkValidities and, when given, requirementHashes must hold at least as many
	 * entries as there are pairs.
	 */
	public static boolean postTestCasesRequirementsValidity(String[] testArtifactVersionableItemIds, String[] requirementURLs, String gcUrl, String processAreaItemId, 
			int[] linkValidities, HashAndVersions[] requirementHashes, boolean useFunctionalUser,
			String comment, ITestCaseService tcSvc, IConfigurationManagementRawService configSvc, IValidityClientService validitySvc, 
			IPermissionService permSvc, IRepositoryItemService itemService) throws TeamRepositoryException {
		
		if(!RestUtils.isParameterSet(processAreaItemId)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_TestCaseRestService_4"));
		}
		if(!RestUtils.isParameterSet(gcUrl)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"gcUrl"}));
		}
		if(!RestUtils.isParameterSet(testArtifactVersionableItemIds)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"testArtifactVersionableItemIds"}));
		}
		if(!RestUtils.isParameterSet(requirementURLs)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"requirementURLs"}));
		}
		// Unequal lengths are rejected because the loop pairs the i-th test case with the i-th
		// requirement.
		if(testArtifactVersionableItemIds.length != requirementURLs.length){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"testArtifactVersionableItemIds", "requirementURLs"}));
		}
		
		String linkType = "http://open-services.net/ns/qm#validatesRequirement";
		
		IProcessAreaHandle processAreaHandle = ProjectAreas.makeHandle(processAreaItemId);	
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(itemService).readProjectAreaProperty(processAreaHandle);
		permSvc.assertPermissionProcessAreaHandle(projectArea, "com.ibm.rqm.validity.setValidity", "assertValidity"); 
		
		IConfigurationHandle configuration = TeamServiceContext.getCurrent().getConfiguration();
        
		int length = testArtifactVersionableItemIds.length;
		// The per-batch arrays hold the smaller of the pair count and 500, so 120 pairs give
		// arrays of 120.
		int validityLength = 500;
		//validities are sent in batches of at most 500
		validityLength = (length < 500) ? length : 500;

		List<ValidityInfo> validities = new  ArrayList<ValidityInfo>();
		String[] sourceConceptIds = new String[validityLength];
        String[] sourceVersionIds = new String[validityLength];
		String[] sourceHashes = new String[validityLength];
		int[] validityValues = new int[validityLength];
		int index = 0;
		int lastLoopIndex = 0;
        for(int i = 0 ; i < length; i++){
        	final String testArtifactVersionableItemId = testArtifactVersionableItemIds[i];
        	sourceConceptIds[index] = tcSvc.createResourceUri(projectArea, testArtifactVersionableItemId, configuration, false);
        	sourceVersionIds[index] = tcSvc.createResourceUri(projectArea, testArtifactVersionableItemId, configuration, true);
        	sourceHashes[index] = tcSvc.getContentHashOfTestCase(testArtifactVersionableItemId, configuration, projectArea);
        	validityValues[index] = linkValidities[i];
        	
        	// A batch is flushed when it reaches 500 entries or at the last pair; for 1200 pairs
        	// this happens at i = 499, 999 and 1199, giving batches of 500, 500 and 200.
        	if((++index == 500) || (i == (length -1))){
        		//calculate content hash and version id in bulk.
        		HashAndVersions[] result = null;
        		// Precomputed requirement hashes are read at the same offset as the batch, so
        		// requirementHashes[lastLoopIndex + k] pairs with requirementURLs[lastLoopIndex +
        		// k].
        		if(requirementHashes != null && requirementHashes.length != 0){
        			result = new HashAndVersions[index];
        			for(int k = 0; k < index; k++){
        				result[k] = requirementHashes[lastLoopIndex + k];
        			}
        		}else{
        			// Without precomputed hashes only this batch's slice of requirementURLs is
        			// fetched, keeping each bulk request at most 500 URLs.
        			result = getBulkContentHashAndVersion(Arrays.copyOfRange(requirementURLs, lastLoopIndex, lastLoopIndex + index), gcUrl, useFunctionalUser, validitySvc);
        		}
        		if(result != null){
	        		for(int j = 0; j < index; j ++){
	        			if(result[j] != null && result[j].getVersionIds() != null){
	        				ValidityInfo info = new ValidityInfo(
	    	        				linkType,
	    	        				comment,
	    		        			sourceConceptIds[j], 
	    		        			sourceHashes[j],
	    		        			result[j].getConceptId(), 
	    		        			result[j].getContentHash(),
	    		        			validityValues[j],
	    		        			"DEFAULT_CONTEXT",
	    		        			"",
	    		        			new String[]{sourceVersionIds[j]},
	    		        			result[j].getVersionIds());
	    		        	validities.add(info);
	        			}
	        		}
	        		// The add call runs whenever the batch produced a result, even if no entry
	        		// qualified, and sends only this batch because the list is cleared below.
	        		if(!useFunctionalUser){
	            		validitySvc.addValidityInfo(validities.toArray(new ValidityInfo[validities.size()]));
	            	}else{
	            		validitySvc.functionalUserAddValidityInfo(validities.toArray(new ValidityInfo[validities.size()]));
	            	}
        		}
        		validityLength = 500;
        		//the next batch holds the remaining items, at most 500
        		validityLength = (length - (i + 1) < 500) ? (length - (i + 1)) : 500;
		        validities.clear();
        		sourceConceptIds = new String[validityLength];
    			sourceVersionIds = new String[validityLength];
    			sourceHashes = new String[validityLength];
    			validityValues = new int[validityLength];
        		// lastLoopIndex advances by the flushed batch size so the next slice and hash
        		// offset start where this batch ended.
        		lastLoopIndex += index;
        		index = 0;
        	}        	
        }       
        
        return true;		
	}
	
	/***
	 * Get Content hash and version id of requirements from external resource in bulk, 
	 * and return an array with the same order of requirements urls which match.
	 * @param requirementURLs
	 * @param gcUrl
	 * @param useFunctionalUser
	 * @param validitySvc
	 * @return array of HashAndVersions, will return null if no content hashes were returned.
	 * @throws TeamRepositoryException
	 */
	public static HashAndVersions[] getBulkContentHashAndVersion(String[] requirementURLs, String gcUrl, boolean useFunctionalUser, IValidityClientService validitySvc) throws TeamRepositoryException{
		// Stays null when no application returned any entry, which callers treat as having no
		// hashes at all.
		HashAndVersions[] result = null; 

		//Group all requirement urls by their application url to make one bulk call per application.
		HashMap<String, List<QueryContentHash>> appUrlQueryHashMap = new HashMap<String, List<QueryContentHash>>();
		for (String requirementUrl : requirementURLs) {
			String appUrl = requirementUrl.substring(0, nthOccurrence(requirementUrl, '/', 3));
			QueryContentHash query = new QueryContentHash(requirementUrl, gcUrl);
			// Duplicate URLs are not merged; each adds its own query to its application's list.
			List<QueryContentHash> queryHashList = appUrlQueryHashMap.get(appUrl);
			if (queryHashList == null) {
				queryHashList = new ArrayList<QueryContentHash>();
				appUrlQueryHashMap.put(appUrl, queryHashList);
			}
			queryHashList.add(query);
		}
		
		List<HashAndVersions> hashAndVersions = new ArrayList<HashAndVersions>();
		Set<String> appUrls = appUrlQueryHashMap.keySet();
		// One bulk service call is made per application; HashMap iteration order is unspecified,
		// so results from different applications arrive in no set order.
		for(String appUrl : appUrls){
			List<QueryContentHash> queryHashList = appUrlQueryHashMap.get(appUrl);
			if(null != queryHashList && queryHashList.size() > 0){
				HashAndVersions[] appResults = null;
					if(!useFunctionalUser){
					appResults = validitySvc.getBulkExternalContentHashAndVersion(appUrl, queryHashList.toArray(new QueryContentHash[queryHashList.size()]));
				}else{
					appResults = validitySvc.functionalUserGetBulkExternalContentHashAndVersion(appUrl, queryHashList.toArray(new QueryContentHash[queryHashList.size()]));
				}
				if(null != appResults){
					for(HashAndVersions appResult: appResults){
						hashAndVersions.add(appResult);
					}
				}
			}
		}
		
		if(hashAndVersions.size() > 0){
			// With several applications the results are put back in requirement order by matching
			// each concept id to a requirement URL; URLs with no match stay null, and duplicate
			// URLs all take the first match.
			if(appUrls.size() > 1){
				int requirementCount = requirementURLs.length;
				result = new HashAndVersions[requirementCount];
				for(int reqCount = 0; reqCount < requirementCount; reqCount ++){
					for(HashAndVersions hashAndVersion: hashAndVersions){
						if(null != hashAndVersion && 
								requirementURLs[reqCount].equals(hashAndVersion.getConceptId())){
							result[reqCount] = hashAndVersion;
							break;
						}
					}
				}
			}else{
				// With a single application the service's array is used as returned, so its order
				// and length are whatever that one call produced.
				result = hashAndVersions.toArray(new HashAndVersions[hashAndVersions.size()]);
			}		
		}
		return result;
	}
}
