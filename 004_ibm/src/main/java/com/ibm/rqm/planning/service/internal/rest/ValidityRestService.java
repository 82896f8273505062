package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.configmanagement.service.rest.IConfigurationManagementRawService;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.IValidityRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.utils.ValidityUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.validity.IContentHashProvider;
import com.ibm.team.repository.service.validity.IValidityClientService;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidityRestService extends AbstractService implements IValidityRestService {

    /**
     * Get the validity state of a test case to requirement links.
     * 
     * @param params The parameter for the REST API call.
     *        IValidityRestService.ParamGetValidity.testArtifactVersionableItemId
     *            The test case to which the link is made.
     *        IValidityRestService.ParamGetValidity.requirementURLs
     *            The requirements' URLs.
     *        IValidityRestService.ParamGetValidity.gcUrl
     *            The globalConfigurations URL of the target configuration to get validity.
     *        IValidityRestService.ParamGetValidity.processArea
     *            The URL of project area that the test case belongs to.
     *        IValidityRestService.ParamGetValidity.useFunctionalUser
     *            If true, use the functional user session. If false, use current user's session.
     *            
     * @see IValidityRestService.ParamGetValidity
     * @see com.ibm.team.repository.service.validity.IValidityClientService.ValidityInfoWithMetadata
     * @return The test case validity state to requirement.
     */
    @Override
    public IValidityClientService.ValidityInfoWithMetadata[] getTestCaseLinkValidity(ParamGetValidity params)
            throws TeamRepositoryException {
        ITestCaseService testCaseSvc = (ITestCaseService)getService(ITestCaseService.class);
        IConfigurationManagementRawService configSvc = getService(IConfigurationManagementRawService.class);
        IValidityClientService validitySvc = getService(IValidityClientService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        
        // The per-request ValidityUtil call receives the services it needs. This class does no
        // validation of the parameters itself.
        return ValidityUtil.getTestCaseLinkValidity(params.testArtifactVersionableItemId, params.requirementURLs, params.gcUrl, 
                params.processArea, params.useFunctionalUser, testCaseSvc, configSvc, validitySvc, itemService);
    }
    
    /**
     * Set the validity state to test case to requirement  links.
     * 
     * @param params The parameter for the REST API call.
     *        IValidityRestService.ParamPostValidity.testArtifactVersionableItemId
     *            The test case to which the link is made.
     *        IValidityRestService.ParamPostValidity.requirementURLs
     *            The requirements' URLs.
     *        IValidityRestService.ParamPostValidity.gcUrl
     *            The globalConfigurations URL of the target configuration to set validity.
     *        IValidityRestService.ParamPostValidity.processArea
     *            The URL of project area that the test case belongs to.
     *        IValidityRestService.ParamPostValidity.validity
     *            The validity state to set.
     *        IValidityRestService.ParamPostValidity.useFunctionalUser
     *            If true, use the functional user session. If false, use current user's session.
     *        IValidityRestService.ParamPostValidity.comment
     *            The comment for the validity change.
     * @throws TeamRepositoryException Any kinds of error of service
     * @return true if success to post validity state 
     */
    @Override
    public boolean postTestCaseRequirementValidity(ParamPostValidity params)
            throws TeamRepositoryException {
        IPermissionService permSvc = (IPermissionService)getService(IPermissionService.class);
        ITestCaseService testCaseSvc = (ITestCaseService)getService(ITestCaseService.class);
        IConfigurationManagementRawService configSvc = getService(IConfigurationManagementRawService.class);
        IValidityClientService validitySvc = getService(IValidityClientService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        
        return ValidityUtil.postTestCaseRequirementValidity(params.testArtifactVersionableItemId, params.requirementURLs, params.gcUrl, 
                params.processArea, params.validity, params.useFunctionalUser, params.comment, testCaseSvc, configSvc, validitySvc, permSvc, itemService);
    }
    
    /**
     * Set the validity state to requirement links of test cases.
     * 
     * @param params The parameter for the REST API call.
     *        IValidityRestService.ParamPostBulkValidity.testArtifactVersionableItemIds
     *            The test cases to which the links are made.
     *        IValidityRestService.ParamPostBulkValidity.requirementURLs
     *            The requirements' URLs.
     *        IValidityRestService.ParamPostBulkValidity.gcUrl
     *            The globalConfigurations URL of the target configuration to set validity.
     *        IValidityRestService.ParamPostBulkValidity.processArea
     *            The URL of project area that the test case belongs to.
     *        IValidityRestService.ParamPostBulkValidity.validities
     *            The validity states to set.
     *        IValidityRestService.ParamPostBulkValidity.useFunctionalUser
     *            If true, use the functional user session. If false, use current user's session.
     *        IValidityRestService.ParamPostBulkValidity.comment
     *            The comment for the validity change.
     * @throws TeamRepositoryException Any kinds of error of service
     * @return true if successful set validity for test cases to requirements.
     */
    @Override
    public boolean postTestCasesRequirementsValidity(ParamPostBulkValidity params)
            throws TeamRepositoryException {
        IPermissionService permSvc = (IPermissionService)getService(IPermissionService.class);
        ITestCaseService testCaseSvc = (ITestCaseService)getService(ITestCaseService.class);
        IConfigurationManagementRawService configSvc = getService(IConfigurationManagementRawService.class);
        IValidityClientService validitySvc = getService(IValidityClientService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        
        // Null is passed for the argument between validities and useFunctionalUser.
        return ValidityUtil.postTestCasesRequirementsValidity(params.testArtifactVersionableItemIds, params.requirementURLs, params.gcUrl, params.processArea, 
                params.validities, null, params.useFunctionalUser, params.comment, testCaseSvc, configSvc, validitySvc, permSvc, itemService);
    }
    
    /**
     * Get the validity state of multiple test case to requirement links.
     * 
     * The requirements are processed in chunks of 500.
     * 
     * @param params The parameter for the REST API call.
     *        IValidityRestService.ParamGetBulkValidity.testArtifactVersionableItemIds
     *            Mandatory parameter. The test cases to which the links are made.
     *        IValidityRestService.ParamGetBulkValidity.requirementURLs
     *            Mandatory parameter. The requirements' URLs.
     *        IValidityRestService.ParamGetBulkValidity.gcUrl
     *            Mandatory parameter. The globalConfigurations URL of the target configuration to get validity.
     *        IValidityRestService.ParamGetBulkValidity.processArea
     *            Mandatory parameter. The URL of project area that the test cases and requirement belongs to. 
     *        IValidityRestService.ParamGetBulkValidity.linkType
     *            The link type; defaults to the validates requirement link type.
     *        IValidityRestService.ParamGetBulkValidity.useFunctionalUser
     *            If true, use the functional user session. If false, use current user's session.
     * 
     * Links for which no validity state is returned are reported with validity 3,
     * links whose requirement could not be read are reported with validity 4 and an error description.
     * 
     * @see IValidityRestService.ParamGetBulkValidity
     * @see com.ibm.team.repository.service.validity.IValidityClientService.ValidityInfoWithMetadata
     * @return The validity states of the test case to requirement links.
     */
    @Override
    public IValidityClientService.ValidityInfoWithMetadata[] getTestCasesLinkValidities(ParamGetBulkValidity params)
            throws TeamRepositoryException {
        // The four mandatory parameters are checked before any service is used. A missing one
        // fails the whole call with a TeamRepositoryException.
        if (! RestUtils.isParameterSet(params.processArea)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Planning_TestCaseRestService_4"));
        }
        
        if (! RestUtils.isParameterSet(params.gcUrl)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Planning_MissingParameter", new Object[] {"gcUrl"}));
        }
        
        // Ids and URLs are read pairwise by the same index, so testArtifactVersionableItemIds
        // needs at least as many entries as requirementURLs.
        if (! RestUtils.isParameterSet(params.testArtifactVersionableItemIds)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Planning_MissingParameter", new Object[] {"testArtifactVersionableItemId"}));
        }
        
        if (! RestUtils.isParameterSet(params.requirementURLs)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Planning_MissingParameter", new Object[] {"requirementURL"}));
        }
        
        if (! RestUtils.isParameterSet(params.linkType)) {
            // The link type defaults to the validates-requirement link. It is stored back into
            // params so every query and constructed entry uses the same value.
            params.linkType = "http://open-services.net/ns/qm#validatesRequirement";
        }
        
        ITestCaseService testCaseSvc = (ITestCaseService)getService(ITestCaseService.class);
        IConfigurationManagementRawService configSvc = getService(IConfigurationManagementRawService.class);
        IValidityClientService validitySvc = getService(IValidityClientService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        
        IProcessAreaHandle processAreaHandle = ProjectAreas.makeHandle(params.processArea);
        IProjectAreaHandle projectArea = ProcessAreaRepository.make(itemService).readProjectAreaProperty(processAreaHandle);
        // Source URIs and content hashes for the test cases are computed in the configuration of
        // the current request context. gcUrl is used only for the requirement side.
        IConfigurationHandle configuration = TeamServiceContext.getCurrent().getConfiguration();
        
        // Requirements are processed in batches of at most 500. The first batch's buffers are
        // sized min(length, 500).
        int length = params.requirementURLs.length;
        int validityLength = 500;
        if (length < 500) {
            validityLength = length;
        }
        
        IValidityClientService.QueryContentHash[] queryHashes = new IValidityClientService.QueryContentHash[validityLength];
        String[] sourceConceptIds = new String[validityLength];
        String[] sourceVersionIds = new String[validityLength];
        String[] sourceHashes = new String[validityLength];
        
        List<IValidityClientService.ValidityInfoWithMetadata> validityInfos = new ArrayList<IValidityClientService.ValidityInfoWithMetadata>();
        int index = 0;
        int lastLoopIndex = 0;
        Map<String, IContentHashProvider.HashAndVersions> errorMap = new HashMap<String, IContentHashProvider.HashAndVersions>();

        for (int i = 0; i < length; i++) {
            String requirementUrl = params.requirementURLs[i];
            String testArtifactVersionableItemId = params.testArtifactVersionableItemIds[i];

            IValidityClientService.QueryContentHash query = new IValidityClientService.QueryContentHash(requirementUrl, params.gcUrl);
            // index is the position inside the current batch, and i is the position in the whole
            // input.
            queryHashes[index] = query;
            
            // The concept URI comes from the false flag and the version URI from the true flag.
            // Both are derived from the same test case id.
            sourceConceptIds[index] = testCaseSvc.createResourceUri(projectArea, testArtifactVersionableItemId, configuration, false);
            sourceVersionIds[index] = testCaseSvc.createResourceUri(projectArea, testArtifactVersionableItemId, configuration, true);
            sourceHashes[index] = testCaseSvc.getContentHashOfTestCase(testArtifactVersionableItemId, configuration, projectArea);
            
            index++;

            // try to get validity results when index reaches certain count, or reaches end of requirementURLs input.
            if (  !( (index != 500) &&  i != (length - 1)) ) {
                // Only this batch's slice of requirementURLs, lastLoopIndex to
                // lastLoopIndex+index, is fetched, so result[j] lines up with the per-batch arrays
                // at the same j.
                IContentHashProvider.HashAndVersions[] result = ValidityUtil.getBulkContentHashAndVersion(Arrays.copyOfRange(params.requirementURLs, lastLoopIndex, lastLoopIndex+index), params.gcUrl, params.useFunctionalUser, validitySvc);
                
                List<IValidityClientService.IsValidQuery> queries = new ArrayList<IValidityClientService.IsValidQuery>();
                for (int j = 0; j < index; j++) {
                    // A link is queried for validity only when its requirement returned a content
                    // hash. Every other link gets an errorMap entry and is reported below without
                    // being queried.
                    if (result != null && result[j] != null && result[j].getContentHash() != null) {
                        IValidityClientService.IsValidQuery validityQuery = new IValidityClientService.IsValidQuery(params.linkType, sourceConceptIds[j], sourceHashes[j], 
                                result[j].getConceptId(), result[j].getContentHash(), "DEFAULT_CONTEXT", 
                                new String[] {sourceVersionIds[j]}, result[j].getVersionIds());
                        queries.add(validityQuery);
                    } else {
                        if (result != null && result[j] != null) {
                            // if this requirement has error when fetching versionids, conceptid, content hash, put to map
                            errorMap.put(result[j].getConceptId(), result[j]);
                        } else {
                            // if result is null, use the query conceptid to store the error map
                            errorMap.put(queryHashes[j].conceptId,  null);
                        }
                    }
                }
                
                IValidityClientService.ValidityInfoWithMetadata[] infos = null;
                // The session used for the validity lookup follows useFunctionalUser, the same way
                // as the content hash fetch above.
                if (!params.useFunctionalUser) {
                    infos = validitySvc.getValidityInfo(queries.toArray(new IValidityClientService.IsValidQuery[queries.size()]));
                } else {
                    infos = validitySvc.functionalUserGetValidityInfo(queries.toArray(new IValidityClientService.IsValidQuery[queries.size()]));
                }
                int returnInfoLength = 0;
                if (infos != null) {
                    returnInfoLength = infos.length;
                }
                // Each link in the batch yields exactly one output entry, either a returned info
                // or a constructed one. The output therefore has one entry per input link, in
                // input order.
                for (int k = 0; k < index; k++) {
                    boolean found = false;
                    /* the orders of the returned infos could be different
                     * so loop the checking
                     */
                    for (int j = 0; j < returnInfoLength; j++) {
                        // Matching is by source and target concept id and not by position, because
                        // infos can arrive in a different order or be missing entries. result[k]
                        // being null means no match is possible, so the link falls through to the
                        // constructed entry. If result is null while infos is non-empty, this line
                        // throws.
                        if (result[k] != null && infos[j].sourceConceptId.equals(sourceConceptIds[k])
                            && infos[j].targetConceptId.equals(result[k].getConceptId())) {
                            // check source/target ID to see if this is the correct item
                            validityInfos.add(infos[j]);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // construct a ValidityInfoWithMetadata for the case that no validity status was returned, 
                        // or the content hash and versions could not be read from global configuration
                        String validityDescription = "";
                        // Validity 3 is reported for a link that was queried but got no matching
                        // info back.
                        int validity = 3;
                        String reqHash = "";
                        String conceptId = "";
                        // first to use result[k] to retrieve conceptID
                        if (result != null && result[k] != null) {
                            reqHash = result[k].getContentHash();
                            conceptId = result[k].getConceptId();
                        } else {
                            // use the query conceptId to look up the error 
                            conceptId = queryHashes[k].conceptId;
                        }

                        // if this conceptID has some error
                        if(errorMap.containsKey(conceptId)) {
                            Object o = errorMap.get(conceptId);
                            // another possibility is that errorMap contains the conceptID, but no error messages exists
                            // validity is stored as error, and targetHash is empty
                            if (o == null) {
                                // A null map value becomes an error entry with code -1 and an
                                // empty message. That keeps the description format the same for
                                // every error.
                                o = new IContentHashProvider.HashAndVersionsWithError("", null, conceptId, params.gcUrl, -1, "");
                            }
                            // reset reqHash for the error
                            reqHash = "";
                            // Validity 4 marks a requirement whose hash and versions could not be
                            // read. Its target hash is always empty.
                            validity = 4;
                            if (o instanceof IContentHashProvider.HashAndVersionsWithError) {
                                IContentHashProvider.HashAndVersionsWithError hashError = (IContentHashProvider.HashAndVersionsWithError) o;
                                validityDescription = Messages.getClientString("Validity_Error_Message",
                                            new Object[] {hashError.getErrorCode(),
                                            hashError.getErrorMessage() });
                            }
                        }

                        IValidityClientService.ValidityInfoWithMetadata info = new IValidityClientService.ValidityInfoWithMetadata(params.linkType, validityDescription, sourceConceptIds[k], sourceHashes[k], conceptId, reqHash, validity, "DEFAULT_CONTEXT", 
                                "", null, null, null, null, null);
                        validityInfos.add(info);
                    }
                }
                
                // Buffers for the next batch are sized to what is left, capped at 500. Example:
                // length 1200, after i = 999 this gives 200. After the final batch it gives 0 and
                // no arrays are allocated.
                validityLength = 500;
                if ((length - i - 1) < 500) {
                    validityLength = length - (i + 1);
                }
                if (validityLength > 0) {
                    queryHashes = new IValidityClientService.QueryContentHash[validityLength];
                    sourceConceptIds = new String[validityLength];
                    sourceVersionIds = new String[validityLength];
                    sourceHashes = new String[validityLength];
                }

                // lastLoopIndex captures how far list of requirement URLs is looped. 
                lastLoopIndex += index;
                index = 0;
            }
        }
        
        return validityInfos.toArray(new IValidityClientService.ValidityInfoWithMetadata[validityInfos.size()]);
    }
    
    /**
     * Get the deleted state of multiple requirements used by test cases.
     * 
     * @param params The parameter for the REST API call.
     *        IValidityRestService.ParamGetBulkDeletedRequirement.processArea
     *            Mandatory parameter. The URL of project area that the test cases and requirement belongs to. 
     *        IValidityRestService.ParamGetBulkDeletedRequirement.gcUrl
     *            Mandatory parameter. The globalConfigurations URL of the target configuration to get deleted requirement.
     *        IValidityRestService.ParamGetBulkDeletedRequirement.requirementURLs
     *            Mandatory parameter. The requirements' URLs.
     *            
     * @see IValidityRestService.ParamGetBulkDeletedRequirement
     * @return The list of deleted requirement URLs.
     */
    @Override
    public List<String> getDeletedRequirements(ParamGetBulkDeletedRequirement params)
            throws TeamRepositoryException {
        if (! RestUtils.isParameterSet(params.processArea)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Planning_TestCaseRestService_4"));
        }
        
        if (! RestUtils.isParameterSet(params.gcUrl)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Planning_MissingParameter", new Object[] {"gcUrl"}));
        }
        
        if (! RestUtils.isParameterSet(params.requirementURLs)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Planning_MissingParameter", new Object[] {"requirementURL"}));
        }
        
        
        int length = params.requirementURLs.length;
        
       
        IValidityClientService validitySvc = getService(IValidityClientService.class);
        
        List<String> deletedRequirements = new ArrayList<String>();
        
        int loopLength = length;
        int lastLoopIndex = 0;
        // Each pass handles at most 500 URLs until none remain. Example: 1200 URLs give passes of
        // 500, 500 and 200. An empty array never reaches this loop, because the parameter check
        // above rejects it.
        while (loopLength != 0) {
            if (loopLength > 500) {
                loopLength = 500;
            }
            // Deleted-state lookup always uses the current user's session, never the functional
            // user.
            IContentHashProvider.HashAndVersions[] result = ValidityUtil.getBulkContentHashAndVersion(Arrays.copyOfRange(params.requirementURLs, lastLoopIndex, lastLoopIndex+loopLength), params.gcUrl, false, validitySvc);
            for (int j = 0; j < loopLength; j++) {
                // A requirement counts as deleted only when its content hash is null. A non-null
                // hash means it exists. result and its elements are dereferenced without a null
                // check.
                if (result[j].getContentHash() == null) {
                    // check if the result carries an error code
                    if ((Object) result[j] instanceof IContentHashProvider.HashAndVersionsWithError) {
                        // error code 0, 404 or 410 means the requirement is deleted
                        int errorCode = ((IContentHashProvider.HashAndVersionsWithError) (Object) result[j]).getErrorCode();
                        // Of the error results, only codes 0, 404 and 410 count as deleted. Any
                        // other error code leaves the requirement out of the list.
                        if (errorCode == 0 || errorCode == 404 || errorCode == 410) {
                            deletedRequirements.add(result[j].getConceptId());
                        }
                    } else  {
                        // a result without error but with no content hash is treated as deleted
                        deletedRequirements.add(result[j].getConceptId());
                    }
                }
            }
            lastLoopIndex += loopLength;
            // The remaining count drops by the batch just handled. It becomes the next pass size
            // and is capped again at the top of the loop.
            length -= loopLength;
            loopLength = length;
        }
        
        return deletedRequirements;
    }
}
