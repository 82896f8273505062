/*
 * Serves REST operations that tie requirement records, found by their calm link URI within a
 * project area, to test cases, test plans, manual script steps and risks, and that report link,
 * validity and modified-time data about them. Most methods follow one path: turn a UUID string
 * into a project area handle, find requirement items through the requirement service, walk
 * auditable links through the link service, fetch items through the repository item service, and
 * fill DTOs made by RestFactory. Validity is read or written only when the settings service
 * reports PLE (multistream) enabled and the planning utility reports validity enabled for the
 * global configuration. The shared tracer and the link service field are set in activate, and the
 * tracer is cleared in deactivate. Several link-posting paths move an archived requirement back to
 * NEW before linking, and they create a missing requirement with "0" risk values.
 */
package com.ibm.rqm.requirement.service.internal.rest;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.StateHandle;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.keyword.common.model.Keyword;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.rest.IValidityConfigurationService;
import com.ibm.rqm.planning.common.service.rest.IValidityRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsPostArtifactRisk;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ValidityUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.requirement.common.IAbstractRequirement;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.rqm.requirement.common.model.CalmRequirementHandle;
import com.ibm.rqm.requirement.common.model.StatusTraceType;
import com.ibm.rqm.requirement.common.service.IRequirementService;
import com.ibm.rqm.requirement.common.service.rest.ICalmRequirementRestService;
import com.ibm.rqm.requirement.common.web.rest.dto.CalmLinkDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.CalmReqtINChildTPsDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.CalmReqtModifiedTimeDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.CalmReqtWithTCsDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.CalmRequirementDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.RestFactory;
import com.ibm.rqm.requirement.common.web.rest.dto.TestCaseItemDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.TestCaseRequirementValidityDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.TestPlanItemDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.TestStepRelatedCalmReqtDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.ValidityDTO;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.validity.IValidityClientService;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A REST service for accessing Item data.
 */

public class CalmRequirementRestService extends TestArtifactRestCommon implements ICalmRequirementRestService
{
    /**
     * Static tracer shared by every instance; activate assigns it and deactivate sets it back to
     * null, so it is null outside the active lifetime, which is why most calls test it before
     * tracing.
     */
    private static ITracer logger;
    /**
     * Class token passed as the source argument of every tracer call in this class.
     */
    private static final Class<CalmRequirementRestService> CLAZZ = CalmRequirementRestService.class;

    /**
     * Link service captured in activate; postCalmRequirementToScriptStep and
     * postDeleteRequirementsFromTestStep use this field, while other methods look the service up
     * again or shadow the field with a local of the same name.
     */
    private ILinkService linkService = null;

    /**
     * Calls the superclass first so that getService works, then fetches the tracer and the link
     * service that later calls depend on.
     */
    @Override
	protected void activate() {
		super.activate();
		logger = RlmTracer.getTracer("com.ibm.rqm.requirement.service");
		linkService = (ILinkService) getService(ILinkService.class);
	}
    /**
     * Clears the shared tracer before the superclass teardown; calls that check for null
     * afterwards skip tracing instead of using a stale tracer.
     */
    @Override
	protected void deactivate() {
		if (logger != null) {
			logger = null;
		}
		super.deactivate();	
	}


    /**
     * Posts one validity value for a list of requirement URLs on one test case, then returns the
     * refreshed requirement list with validity by calling getCalmRequirements. Returns null when
     * multistream is off or validity is not enabled, so callers must handle a null result rather
     * than an empty array.
     */
    public CalmRequirementDTO[] postTestCaseRequirementValidity(ParamPostTestCaseValidity params) throws TeamRepositoryException {

    	// The processArea string goes straight into UUID.valueOf, so it must be a UUID string; the
    	// handle is created without a state id.
    	IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);

   	    // check PLE multistream is enabled
  	    boolean multistreamEnabled = ((ISettingsService) getService(ISettingsService.class)).isPLEMultiStreamEnabled(projectArea);
    	// Both gates must pass: the project-level multistream setting, then the planning validity
    	// option checked against the project id and the global configuration URL.
    	if (multistreamEnabled) {
  	    	boolean valenabled = PlanningRestUtil.isValidityEnabled((IOptionRestService) getService(IOptionRestService.class), (IValidityConfigurationService) getService(IValidityConfigurationService.class), projectArea.getItemId(), params.gcUrl);
  	        if (valenabled) {	    	

  	            // Copies the request fields one to one into the validity service's parameter
  	            // object; the comment is copied only when RestUtils reports it as set.
  	            IValidityRestService.ParamPostValidity validityParam = new IValidityRestService.ParamPostValidity();
  	            validityParam.testArtifactVersionableItemId = params.testArtifactVersionableItemId;
  	            validityParam.gcUrl = params.gcUrl;
  	            validityParam.processArea = params.processArea;
  	            validityParam.requirementURLs = params.requirementURLs;
  	            validityParam.validity = params.validity;
  	            validityParam.useFunctionalUser = params.useFunctionalUser;
  	            // associate comments, when it is set
  	            if (RestUtils.isParameterSet(params.comment))
  	            	validityParam.comment = params.comment;
  	            // post the validity for the requirement on the particular test case
  	            ((IValidityRestService) getService(IValidityRestService.class)).postTestCaseRequirementValidity(validityParam);
  	            // reuse the result from get dispatch
  	            ParametersGetCalmRequirementsByTestCase testCaseParam = new ParametersGetCalmRequirementsByTestCase();
  	            // The test case id reused here is the same versionable item id the validity was
  	            // just posted against, so the read-back reflects the value written above.
  	            testCaseParam.processArea = params.processArea;
  	            testCaseParam.testCaseItemId = params.testArtifactVersionableItemId;
  	            testCaseParam.gcUrl = params.gcUrl;
  	            // Reuses the read path so the response has the same shape as a GET; that read path
  	            // checks isPLEEnabled rather than the multistream setting.
  	            return this.getCalmRequirements(testCaseParam);
  	        }
    	}
        return null;	    	
    }    
    
    /**
     * Applies one validity value to every requirement linked to each listed test case in a single
     * bulk call. It builds parallel lists with one entry per test case and requirement pair; e.g.
     * test case A linked to r1 and r2 and test case B linked to r3 give ids [A, A, B], URLs [r1,
     * r2, r3] and validities [v, v, v].
     */
    public void postTestCasesRequirementValidities(ParamPostBulkTestCaseValidity params) throws TeamRepositoryException 
    {

    	// The parameter object is filled before the gates are checked, but it is sent only when
    	// both gates pass and at least one pair was found.
    	IValidityRestService.ParamPostBulkValidity validityParams = new IValidityRestService.ParamPostBulkValidity();
    	validityParams.gcUrl = params.gcUrl;
    	validityParams.processArea = params.processArea;
    	
    	IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
    	
   	    // check PLE multistream is enabled
  	    boolean multistreamEnabled = ((ISettingsService) getService(ISettingsService.class)).isPLEMultiStreamEnabled(projectArea);
  	    // Nothing is posted unless multistream is enabled for the project area; the method then
  	    // returns silently.
  	    if(multistreamEnabled){
    	
    	boolean valenabled = PlanningRestUtil.isValidityEnabled((IOptionRestService) getService(IOptionRestService.class), (IValidityConfigurationService) getService(IValidityConfigurationService.class), projectArea.getItemId(), params.gcUrl);
        if (valenabled) {
        	IRequirementService reqSvc = getRequirementService();
        	
        	IValidityRestService vSvc = (IValidityRestService) getService(IValidityRestService.class);
            
        	List<String> testCaseItemIds = new ArrayList<String>();
            List<String> requirementUrls = new ArrayList<String>();
        	
	            // Each id must parse as a UUID; a malformed id throws from UUID.valueOf before
	            // anything is posted, so a partial batch is never sent.
	            for (String testCaseItemId : params.testArtifactVersionableItemIds) {
	
		            ICalmRequirement[] calmRequirements = reqSvc.findCalmRequirementsByTestCaseItemID(UUID.valueOf(testCaseItemId));
		            for (ICalmRequirement calmRequirement : calmRequirements) {
	
		           	
		            		// Position i in testCaseItemIds and in requirementUrls always
		            		// describes the same pair, which is how the bulk service matches them
		            		// up.
		            		testCaseItemIds.add(testCaseItemId);
		            		requirementUrls.add(calmRequirement.getCalmLink());
		            	
		            }
	            }
           	
             // Returns without calling the validity service when none of the test cases has a
             // linked requirement.
             if (requirementUrls.size() == 0)
                    return;
             
                int idCount = testCaseItemIds.size();
                
                validityParams.testArtifactVersionableItemIds = (String[]) testCaseItemIds.toArray(new String[testCaseItemIds.size()]);
                validityParams.requirementURLs = (String[]) requirementUrls.toArray(new String[requirementUrls.size()]);
                validityParams.useFunctionalUser = params.useFunctionalUser;
                // One validity slot per pair, every slot holding the same requested value, so the
                // three arrays keep equal lengths.
                validityParams.validities = new int[idCount];
                for (int i = 0 ; i < idCount; i++)
                        validityParams.validities[i] = params.validity;
                
                // associate comments, when it is set
                if (RestUtils.isParameterSet(params.comment))
                        validityParams.comment = params.comment;
                
                // A single call covers every gathered pair.
                vSvc.postTestCasesRequirementsValidity(validityParams);                    
                
            
        }
  	}           	
    }
    
    /**
     * Lists the requirements linked to a test case as DTOs keyed by calm link and, when PLE is
     * enabled and validity is on, attaches the stored validity to each. The output order follows
     * the HashMap key set, not the order returned by the requirement service.
     */
    @Override
	public CalmRequirementDTO[] getCalmRequirements(ParametersGetCalmRequirementsByTestCase params) throws TeamRepositoryException
	{
    	if (logger != null)
    			logger.trace(CLAZZ, "getCalmRequirements", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]
                        { params.testCaseItemId, params.processArea }));
    			
        // The requirement lookup uses only the test case item id; the project area is used for the
        // settings and validity checks, not to filter this lookup.
        ICalmRequirement[] calmRequirements = getRequirementService().findCalmRequirementsByTestCaseItemID(UUID.valueOf(params.testCaseItemId));
        
        IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea),null);
        
        boolean valenabled = false;
        int length = 0;
        
        // length stays 0 when the lookup returns null, and a zero length skips the validity call
        // below.
        if (calmRequirements != null) 
        	length = calmRequirements.length;
        
        // Keyed by calm link so that validity results, which report the link as targetConceptId,
        // can be matched back to their DTO; a later requirement with the same link replaces the
        // earlier DTO.
        Map<String, CalmRequirementDTO> requirementMap = new HashMap<String, CalmRequirementDTO>();

        for (ICalmRequirement requirement : calmRequirements)
		{
            CalmRequirementDTO dto = requirementToDTO(requirement);
           	requirementMap.put(dto.getCalmLink(), dto);
		}

        // This read path checks isPLEEnabled, while the two post methods above check
        // isPLEMultiStreamEnabled.
        boolean isValidityAllowed = ((ISettingsService) getService(ISettingsService.class)).isPLEEnabled(projectArea);
		if (isValidityAllowed)
		{ 
			if (length > 0)  // skip the validity call when no requirements were found
			{
				//	test for enablement
				valenabled = PlanningRestUtil.isValidityEnabled((IOptionRestService) getService(IOptionRestService.class), (IValidityConfigurationService) getService(IValidityConfigurationService.class), projectArea.getItemId(), params.gcUrl);
				if (valenabled)
				{	
					IValidityRestService vSvc = (IValidityRestService) getService(IValidityRestService.class);
					
					IValidityRestService.ParamGetValidity validityParams = new IValidityRestService.ParamGetValidity();
					validityParams.testArtifactVersionableItemId = params.testCaseItemId;
					validityParams.processArea = params.processArea;
					validityParams.gcUrl = params.gcUrl;
					validityParams.useFunctionalUser = params.useFunctionalUser;
								
					// One URL per requirement found, in lookup order, including any repeated
					// links.
					validityParams.requirementURLs = new String[length];
					for (int i = 0 ; i < length; i++)
						validityParams.requirementURLs[i] = calmRequirements[i].getCalmLink();
				
					// The returned array may hold null entries, which are skipped; an info whose
					// target link matches no DTO is ignored.
					IValidityClientService.ValidityInfoWithMetadata[] validityInfos = vSvc.getTestCaseLinkValidity(validityParams);
	                for (IValidityClientService.ValidityInfoWithMetadata info : validityInfos)
	                {
	                	if (info != null)
	                	{
	                		// targetConceptId carries the requirement link, which is the map key
	                		// built above.
	                		String calmLink = info.targetConceptId;
	                		CalmRequirementDTO dto = (CalmRequirementDTO) requirementMap.get(calmLink);
	                		if (dto != null)
	                		{
	                			// Only non-null metadata is copied; the modified time is sent as
	                			// epoch milliseconds in text form, e.g. a date 1500 ms after the
	                			// epoch becomes "1500".
	                			ValidityDTO validityDto = RestFactory.eINSTANCE.createValidityDTO();
	                			validityDto.setValidity(info.status);
	                			if (info.validityDescription != null)
	                				validityDto.setComment(info.validityDescription);
	                			if (info.user != null)
	                				validityDto.setUser(info.user);
	                			if (info.date != null)
	                				validityDto.setModified(Long.toString(info.date.getTime()));
	                			dto.setValidity(validityDto);	                			
	                		}
	                	}	                	
	                }	                		
				}
			}
		}
        
        // The array is sized by the map, so requirements sharing a calm link appear once.
        CalmRequirementDTO[] result = new CalmRequirementDTO[requirementMap.size()];
        
        // index walks the result array in key-set order, so the array is filled exactly once per
        // distinct link.
        int index = 0;
        
        Set<String> requirementSet = requirementMap.keySet();
        
        for(String req: requirementSet) {
        	result[index++] = (CalmRequirementDTO) requirementMap.get(req);
        }

        return result;
    }

    /**
     * Computes for each listed test case a summary validity plus the per-requirement validities,
     * using one bulk call for all test case and requirement pairs. Returns an empty array unless
     * multistream and validity are both enabled and at least one test case id is given.
     */
    @Override
	public TestCaseRequirementValidityDTO[] postGetTestCasesValidity(ParametersTestCasesvalidity params) throws TeamRepositoryException
	{
    	if (logger != null)
    			logger.trace(CLAZZ, "getTestCasesValidity", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]
                        { params.testCaseItemIds, params.processArea}));
    
        
    	List<TestCaseRequirementValidityDTO> dtos = new ArrayList<TestCaseRequirementValidityDTO>();
    	
        IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea),	null);
        
        boolean isValidityAllowed = false;
		
		// Validity is considered only when multistream is enabled; otherwise isValidityAllowed
		// stays false and no DTO is produced at all.
		boolean multistreamEnabled = ((ISettingsService) getService(ISettingsService.class)).isPLEMultiStreamEnabled(projectArea);
		if (multistreamEnabled){
	        isValidityAllowed = PlanningRestUtil.isValidityEnabled((IOptionRestService) getService(IOptionRestService.class), (IValidityConfigurationService) getService(IValidityConfigurationService.class), projectArea.getItemId(), params.gcUrl);
      	}

        int tcLength = 0;
        
        if(params.testCaseItemIds != null)
        	tcLength = params.testCaseItemIds.length;
        
        if (isValidityAllowed) {
			if (tcLength != 0) {
				
				IRequirementService reqSvc = getRequirementService();
				IValidityRestService vSvc = (IValidityRestService) getService(IValidityRestService.class);
		        IValidityRestService.ParamGetBulkValidity validityParams = new IValidityRestService.ParamGetBulkValidity();
		    	validityParams.processArea = params.processArea;
		    	validityParams.gcUrl = params.gcUrl;
		    	validityParams.useFunctionalUser = params.useFunctionalUser;
		    	
		    	List<String> testCaseItemIds = new ArrayList<String>();
		        List<String> requirementUrls = new ArrayList<String>();
		    	String testCaseItemId;
		            
		    	// Builds parallel id and URL lists the same way as
		    	// postTestCasesRequirementValidities, one entry per linked requirement of each
		    	// test case.
		    	for( String tc : params.testCaseItemIds) {
	       			testCaseItemId = tc;
			    	
			        ICalmRequirement[] calmRequirements = reqSvc.findCalmRequirementsByTestCaseItemID(UUID.valueOf(testCaseItemId));
			        
			        for (ICalmRequirement calmRequirement : calmRequirements) {
			                		
			            	testCaseItemIds.add(testCaseItemId);
			                requirementUrls.add(calmRequirement.getCalmLink());
			                		
			                }
			        }
		    

		        // Maps a test case item id, parsed from each validity result, to the requirement
		        // validities reported for it.
		        Map<String,List<CalmRequirementDTO>> testCaseRequirementvalidityMap = new HashMap<String,List<CalmRequirementDTO>>();
		        
		        // The bulk read is skipped when no test case has any linked requirement; the map
		        // then stays empty and every test case keeps its default.
		        if (testCaseItemIds.size() > 0) {
	                validityParams.testArtifactVersionableItemIds = (String[]) testCaseItemIds.toArray(new String[testCaseItemIds.size()]);
	                validityParams.requirementURLs = (String[]) requirementUrls.toArray(new String[requirementUrls.size()]);
	               	IValidityClientService.ValidityInfoWithMetadata[] validityInfos = vSvc.getTestCasesLinkValidities(validityParams);
	               	
	                for (IValidityClientService.ValidityInfoWithMetadata validityInfo : validityInfos) {
                		// The test case id is taken as the text after the eighth '/' in
                		// sourceConceptId, which ties this parse to the URL layout the validity
                		// service reports.
                		String tcItemId = validityInfo.sourceConceptId.substring( ValidityUtil.nthOccurrence(validityInfo.sourceConceptId, '/', 8)+1, validityInfo.sourceConceptId.length());
	                	ValidityDTO validityDto = RestFactory.eINSTANCE.createValidityDTO();
	                	validityDto.setValidity(validityInfo.status);
	                	if(validityInfo.validityDescription != null)
	                		validityDto.setComment( validityInfo.validityDescription );
	                	if (validityInfo.user != null)
	                		validityDto.setUser(validityInfo.user);
	                	if(validityInfo.date != null)
	                		validityDto.setModified(Long.toString(validityInfo.date.getTime()));
	                	
	                	// Groups results per test case, creating the list the first time a test
	                	// case id is seen.
	                	List<CalmRequirementDTO> reqValidityDtos = testCaseRequirementvalidityMap.get(tcItemId);
	                	CalmRequirementDTO reqValidityDto = RestFactory.eINSTANCE.createCalmRequirementDTO();
	                	reqValidityDto.setCalmLink(validityInfo.targetConceptId);
	                	reqValidityDto.setValidity(validityDto);
	                	if(reqValidityDtos == null) {
	                		reqValidityDtos = new ArrayList<CalmRequirementDTO>();
	                		testCaseRequirementvalidityMap.put(tcItemId, reqValidityDtos);
	                	}	                	
	                	reqValidityDtos.add(reqValidityDto);
	                } 
	               	
				}
		        
		        // Iterates the requested ids, not the result map, so every requested test case
		        // gets a DTO in request order even when no validity came back for it.
		        for( String tcItemId: params.testCaseItemIds) {
		        	TestCaseRequirementValidityDTO dto = RestFactory.eINSTANCE.createTestCaseRequirementValidityDTO();
	            	dto.setTestCaseVersionableItemId(tcItemId);
	            	List<CalmRequirementDTO> reqValidityDtos = testCaseRequirementvalidityMap.get(tcItemId);
	            	// Starts at 1; a test case with no linked requirements and no results keeps 1.
	            	int tcValidity = 1;
	            	// With no validity results, the value becomes 3 only if the test case did have
	            	// linked requirements, i.e. it appears in testCaseItemIds; otherwise it stays
	            	// 1.
	            	if(reqValidityDtos == null || reqValidityDtos.size() == 0) {
	            		if(testCaseItemIds.contains(tcItemId))
	            				tcValidity = 3;
	            	} else {
	            		// Folds the per-requirement values: 4 overrides all others, 2 overrides 1
	            		// and 3, and 3 replaces only 1. For inputs 3 then 2 the value goes 1 to 3
	            		// to 2; for 2, 4, 3 it goes 1 to 2 to 4 and stays 4.
	            		for(CalmRequirementDTO reqValidityDto : reqValidityDtos) {
	            			int validity = reqValidityDto.getValidity().getValidity();
	            			if (validity == 3 && tcValidity == 1)
	            				tcValidity = 3;
	            			else if (validity == 2 && tcValidity != 4)
	            				tcValidity = 2;
	            			else if (validity == 4)
	            				tcValidity = 4;
	            			
	            			// Each requirement validity is also returned inside the DTO so the
	            			// caller sees the detail behind the summary value.
	            			dto.getRequirementValidities().add(reqValidityDto);
	            		}
	            	}
	            	dto.setValidity(tcValidity);
	            	dtos.add(dto);
	           	}	            	
	           			            					
			}
		}
		            	
		return dtos.toArray(new TestCaseRequirementValidityDTO[dtos.size()]);
                    
    }            

    /**
     * Converts the requirements linked to a test plan into DTOs in the order the requirement
     * service returns them; no validity data is added on this path.
     */
    @Override
	public CalmRequirementDTO[] getCalmRequirementsByTestPlan(ParametersGetCalmRequirementsByTestPlan params) throws TeamRepositoryException
	{
    	if (logger != null)
    			logger.trace(CLAZZ, "getCalmRequirementsByTestPlan", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]
                        { params.testPlanItemId, params.processArea }));

        IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
        // Unlike the test case lookup, this search is scoped by both the test plan id and the
        // project area.
        ICalmRequirement[] calmRequirements = getRequirementService().findCalmRequirementsByTestPlanItemID(UUID.valueOf(params.testPlanItemId),projectArea);

        // convert to rest objects
        CalmRequirementDTO[] result = new CalmRequirementDTO[calmRequirements.length];
        for (int i = 0 ; i < calmRequirements.length; i++)
                result[i] = requirementToDTO(calmRequirements[i]);

        return result;
    }

    /**
     * Builds the DTO from a requirement: link, combined risk text, lower-cased status name,
     * internal id and, when a risk item is linked, that risk's UUID. Each call performs its own
     * link query through getCalmReqRelatedRisk, so cost grows with the number of requirements.
     */
    private CalmRequirementDTO requirementToDTO(ICalmRequirement req) throws TeamRepositoryException
    {
        CalmRequirementDTO itemDTO = RestFactory.eINSTANCE.createCalmRequirementDTO();
        itemDTO.setCalmLink(req.getCalmLink());
        String riskAssessmentValue = getRiskAssessmentValue(req);
        itemDTO.setRisk(riskAssessmentValue);
        // Locale.ROOT keeps the lower-casing independent of the server locale, so a status name
        // lowers the same way on every host.
        itemDTO.setStatus(req.getStatusTrace().toString().toLowerCase(Locale.ROOT));
        itemDTO.setInternalId(req.getItemId());
        
        // A null handle means no requirement-to-risk link was found or the link query failed; the
        // DTO then has no risk item id.
        IRiskHandle risk = getCalmReqRelatedRisk(req.getItemId());
        if (null != risk) 
        	itemDTO.setRiskItemID(risk.getItemId().getUuidValue());
        return itemDTO;        
    }

    /**
     * Input: See ParametersPostCalmReq. Add link between the specified test case 
     * and the calm requirement specified by URI.
     * 
     * @throws TeamRepositoryException 
     */
    @Override
    public void postCalmRequirement(ParametersPostCalmReq params) throws TeamRepositoryException
    {
    
        // Entry and exit traces log the same three parameters.
        if (logger != null)
                logger.trace(CLAZZ, "postCalmRequirement", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testCaseItemId, params.internalReqURI,params.processArea }));

        // createProjectAreaHandle comes from the superclass and turns the UUID string into a
        // project area handle.
        IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
        IRequirementService requirementSrv =((IRequirementService) getService(IRequirementService.class));

        ICalmRequirement calmRequirement =null;
        // Only the first match for the URI is used; any further matches are ignored.
        List<IItemHandle> page = requirementSrv.findRequirementsBasedonURI(params.internalReqURI, projectAreaHandle);
        if (null != page && page.size() > 0) {
            IItemHandle handle = page.get(0);
            calmRequirement = (ICalmRequirement) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
            // An archived requirement is moved back to NEW through a saved working copy and then
            // fetched again, so the link is made against the saved state.
            if(StatusTraceType.ARCHIVED_LITERAL.equals(calmRequirement.getStatusTrace())) {
                ICalmRequirement reqCopy = (ICalmRequirement) calmRequirement.getWorkingCopy();
                reqCopy.setStatusTrace(StatusTraceType.NEW_LITERAL);
                ((IRepositoryItemService) getService(IRepositoryItemService.class)).saveItemInTxn(reqCopy);
                calmRequirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
            }            
        }

        boolean found = false;
       
        // This local lookup shadows the field of the same name for the rest of the method.
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        
        if (calmRequirement != null) {
	        IReference target = IReferenceFactory.INSTANCE.createReferenceToItem(calmRequirement.getItemHandle(), "");
	        // Looks for an existing test-case link to this requirement whose source is the
	        // requested test case.
	        ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(new String[] {"com.ibm.rqm.calmrequirement.linkType.testCase"}, target);
	        for (ILink link : links) {
	            IReference reference = link.getSourceRef();
	            IItemHandle source = (IItemHandle) reference.resolve();
	
	            // When the test case already has a link, a new link with the same source and
	            // target is saved first and the old one is deleted, so the pair still has exactly
	            // one link afterwards.
	            if (source.getItemId().getUuidValue().equals(params.testCaseItemId)) {
	                ILink newLink = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testCase", reference, target);
	                linkService.saveAuditableLinkInTxn(newLink);
	                
	                ((ILinkService) getService(ILinkService.class)).deleteAuditableLink(link);
	                found = true;
	                break;
	            }
	        }
        } else {
           // When no requirement exists for the URI, one is created with "0" risk values and
           // status NEW; a new requirement has no links to search.
           calmRequirement = getRequirementService().createCalmRequirment(params.internalReqURI, "0", "0", "NEW", projectAreaHandle);
        }
		        
        IReference target = IReferenceFactory.INSTANCE.createReferenceToItem(calmRequirement.getItemHandle(), "");
        // Skipped when an existing link was replaced above, so posting the same pair again does
        // not add a second link.
        if(!found) {	
        	// The source is a versioned test case handle built from the test case id, matching the
        	// id comparison made in the loop above.
        	IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(IVersionedTestCase.ITEM_TYPE.createItemHandle(UUID.valueOf(params.testCaseItemId), null));
           	ILink link = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testCase", source, target);
           	linkService.saveAuditableLinkInTxn(link);
        }
                
        if (logger != null)
            	logger.trace(CLAZZ, "postCalmRequirement", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testCaseItemId, params.internalReqURI,params.processArea }));
    }
    
    /**
     * Returns the first requirement for the URI in the project area, moving an archived one back
     * to NEW as postCalmRequirement does, or creates one with "0" risk values and NEW status when
     * none exists.
     */
    private ICalmRequirement getCalmRequirementByRequirementURI ( String reqtURL , String processAreaUUID) throws TeamRepositoryException {

        
        IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(processAreaUUID);

        
        ICalmRequirement calmRequirement =null;
        List<IItemHandle> page =
        	((IRequirementService)getService(IRequirementService.class)).findRequirementsBasedonURI(reqtURL, projectAreaHandle);
        if (page != null && page.size() > 0) {
            IItemHandle handle = page.get(0);
            calmRequirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
            // The save stores a working copy, so the item is fetched again to return the saved
            // state rather than the archived one.
            if(StatusTraceType.ARCHIVED_LITERAL.equals(calmRequirement.getStatusTrace())) {
                ICalmRequirement reqCopy = (ICalmRequirement) calmRequirement.getWorkingCopy();
                reqCopy.setStatusTrace(StatusTraceType.NEW_LITERAL);
                ((IRepositoryItemService) getService(IRepositoryItemService.class)).saveItemInTxn(reqCopy);
                calmRequirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
            }
            return calmRequirement;
        }

        // Reached only when the page is null or empty, because a found item returns early above.
        if(null ==calmRequirement)
            calmRequirement = getRequirementService().createCalmRequirment(reqtURL, "0", "0", "NEW", projectAreaHandle);
             
        return calmRequirement;
    
    }
    /**
     * Input: See ParametersPostCalmReqToTestStep. Add link between the specified test step 
     * and the calm requirement specified by URI.
     * 
     * @throws TeamRepositoryException 
     */
    
    @Override
	public void postCalmRequirementToScriptStep(ParametersPostCalmReqToTestStep params) throws TeamRepositoryException
    {
    	// Links one test step to one requirement; each call saves a new link and, unlike
    	// postCalmRequirementForTestScript, does not look for an existing link first.
    	if (logger != null)
            logger.trace(CLAZZ, "postCalmRequirementToScriptStep", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testStepItemId, params.internalReqURI,params.processArea }));

    	ICalmRequirement calmRequirement = getCalmRequirementByRequirementURI ( params.internalReqURI ,params.processArea);
    	
    	
        // A null summary becomes empty, and the text is shortened with StringUtils.truncateSmall
        // before it is stored as the target reference comment.
        String summary = params.summary;
        if(summary == null) {
        	summary = "";
        }
        summary = StringUtils.truncateSmall(summary);
       
        IReference target = IReferenceFactory.INSTANCE.createReferenceToItem(calmRequirement.getItemHandle(), summary);
        
        // The step is addressed by item id with no state id, so the link attaches to the step item
        // rather than to one of its states.
        IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE.createItemHandle(UUID.valueOf(params.testStepItemId), null);
        IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(sourceItem, "dummy comment");
        
        ILink link = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testStep", source, target);
        // Uses the field captured in activate, so this method depends on the service having been
        // activated.
        linkService.saveAuditableLinkInTxn(link);
        if (logger != null)
            logger.trace(CLAZZ, "postCalmRequirementToScriptStep", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testStepItemId, params.internalReqURI,params.processArea }));
    
    }
    
    /**
     * Adds a community rating to the risk linked from a requirement, creating and linking a risk
     * on first use, then copies the calculated and community risk levels back onto the
     * requirement. Throws when no artifact id is given.
     */
    @Override
    public void postCalmRequirementRisk(ParamsPostArtifactRisk params) throws TeamRepositoryException
    {
    	if (!RestUtils.isParameterSet(params.artifactItemId))
    		throw new TeamRepositoryException("");
    	IRiskService riskSvc = (IRiskService) getService(IRiskService.class);
    	ILinkService linkService = (ILinkService) getService(ILinkService.class);
    	
    	IItemHandle reqHandle = ICalmRequirement.ITEM_TYPE.createItemHandle(params.artifactItemId, null);
    	IReference reqtRef = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
        
    	// Searches only requirement-to-risk links with the requirement as source; the first target
    	// that is a risk item is taken and the rest are ignored.
    	Object[] linkObjs = linkService.findAuditableLinksByNamesBySource( new String[]{"com.ibm.rqm.risk.linkType.requirementToRisk"}, reqtRef);
    	
    	IRiskHandle riskHandle = null;
    	for(Object linkObj: linkObjs) {
    		IReference target = ((ILink) linkObj).getTargetRef();
    		if( target.isItemReference() ) {
    			IItemHandle itemHdl = ((IItemReference) target).getReferencedItem();
    			if( IRisk.ITEM_TYPE.equals(itemHdl.getItemType()) ) {
    				riskHandle = (IRiskHandle) itemHdl;
    				break;
    			}
    		}
    	}
    	
    	boolean isNewRisk = ( riskHandle == null );
    	
    	// The requirement is fetched once as a working copy and is changed on either branch below.
    	ICalmRequirement req = (ICalmRequirement) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(reqHandle, null).getWorkingCopy();
    	
    	if(!isNewRisk) {
    		IRisk risk = ((IRiskService) getService(IRiskService.class)).addCommunityRating( riskHandle, params.ranking, params.comment, true );
    		
    		// Saves only when a level changed; e.g. a stored "3" and a new calculated level 3 give
    		// equal text, so that field alone causes no save.
    		boolean isModified = false;
    		String riskAttrVal = req.getRiskAssessment();
    		// A missing stored value compares as empty text, so any new level counts as a change
    		// and is written.
    		String oldVal = (riskAttrVal != null) ? riskAttrVal : new String();
    	    // Levels are stored as decimal text, e.g. level 2 becomes "2".
    	    String newVal = "" + risk.getCalculatedRisk().getRiskLevel();
    	    if( !newVal.equals(oldVal) ) {
    	    	req.setRiskAssessment(newVal);
    	    	isModified = true;
    	    }    	    
    	    
    	    String comRiskAttrVal = req.getCommunityRisk();
    		String oldCVal = (comRiskAttrVal != null) ? comRiskAttrVal : new String();
    	    String newCVal = "" + risk.getCommunityRisk().getRiskLevel();
    	    if( !newCVal.equals(oldCVal) ) {
    	    	req.setCommunityRisk(newCVal);
    	    	isModified = true;
    	    }
    	    
    	    if( isModified ) {
    	        ((IRequirementService) getService(IRequirementService.class)).save(req);
    	    }    	    
    	    
    	} else {

    		// Reference to the requirement as the link source, made before the risk exists.
    		IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(req);
           	
        	// A new risk is created and rated first and only then linked; the rating result
        	// supplies the levels written to the requirement.
        	riskHandle = (IRiskHandle) riskSvc.createRisk(true);
        	IRisk risk = ( (IRiskService) getService(IRiskService.class) ).addCommunityRating( riskHandle, params.ranking, params.comment, true );
    		
        	IReference target = IReferenceFactory.INSTANCE.createReferenceToItem((IItemHandle) riskHandle, "Requirement Risk Assessment");
    	    ILink link = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.risk.linkType.requirementToRisk", source, target);
    	    linkService.saveAuditableLinkInTxn(link);
    	    
    	    // Takes a fresh working copy before writing both levels, then saves without comparing
    	    // to the old values.
    	    req = (ICalmRequirement) req.getWorkingCopy();
    	    req.setRiskAssessment(Integer.toString(risk.getCalculatedRisk().getRiskLevel()));
		    req.setCommunityRisk(Integer.toString(risk.getCommunityRisk().getRiskLevel()));
		    ((IRequirementService) getService(IRequirementService.class)).save(req);
    	}
    	
    }    
    
    /**
     * Deletes the requirement for the URI in the project area, after asserting the caller may
     * perform the "archive" action of the requirement save operation in that process area.
     */
    @Deprecated
    public void getDeleteRequirementLink(ParametersDeleteCalmReq params) throws TeamRepositoryException
    {
        if (logger != null)
            logger.trace(CLAZZ, "getDeleteRequirementLink", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.internalReqURI, params.processArea }));

        ((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessArea(params.processArea, "com.ibm.rqm.requirement.save", "archive");

        // Runs only after the permission assertion above; the requirement service performs the
        // delete by URI within the project area.
        IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
        getRequirementService().deleteCalmRequirement(params.internalReqURI, projectAreaHandle);

        if (logger != null)
            logger.trace(CLAZZ, "getDeleteRequirementLink", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.internalReqURI, params.processArea }));
    }

    /**
     * Removes every requirement link from one test case in the project area by delegating to the
     * requirement service; no permission assertion is made here.
     */
    public void deleteAllCalmReqFromTestCase(ParametersdeleteAllCalmReqFromTestCase params) throws TeamRepositoryException
    {
        if (logger != null)
            logger.trace(CLAZZ, "deleteAllCalmReqFromTestCase", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testCaseItemId, params.processArea }));

        IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
        getRequirementService().deleteCalmRequirementLinksFromTestCase(UUID.valueOf(params.testCaseItemId), projectAreaHandle);

        if (logger != null)
            logger.trace(CLAZZ, "deleteAllCalmReqFromTestCase", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testCaseItemId, params.processArea }));
    }

    /**
     * Removes the link between one requirement URI and one test case by delegating to the
     * requirement service; no permission assertion is made here.
     */
    public void getDeleteRequirementLinkFromTestCase(ParametersDeleteReqFromTestCase params) throws TeamRepositoryException
    {
        if (logger != null)
            logger.trace(CLAZZ, "getDeleteRequirementLinkFromTestCase", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testCaseItemId, params.internalReqURI, params.processArea }));

        IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
        getRequirementService().deleteCalmRequirementLinkFromTestCase(params.internalReqURI, UUID.valueOf(params.testCaseItemId), projectAreaHandle);

        if (logger != null)
            logger.trace(CLAZZ, "getDeleteRequirementLinkFromTestCase", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testCaseItemId, params.internalReqURI, params.processArea }));
    }

    /**
     * Sets the trace status of the requirements linked to a test case whose calm link equals the
     * given URI. "updated" and "removed" match regardless of case; any other value, including
     * null, sets NEW.
     */
    public void getSetReqLinksStatus(ParametersSetReqLinksStatus params) throws TeamRepositoryException
    {
        if (logger != null)
            logger.trace(CLAZZ, "getSetReqLinksStatus", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testCaseItemId, params.internalReqURI, params.processArea }));

        ((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessArea(params.processArea, "com.ibm.rqm.requirement.save", "changestatus");

        // Links are compared with equals, so a URI differing only in case or a trailing slash
        // matches nothing and nothing is saved.
        ICalmRequirement[] calmRequirements = getRequirementService().findCalmRequirementsByTestCaseItemID(UUID.valueOf(params.testCaseItemId));
        for (int i = 0; i < calmRequirements.length; i++) {
            // A working copy is made for each requirement, but only matching ones are changed and
            // saved.
            ICalmRequirement calmReq = (ICalmRequirement) calmRequirements[i].getWorkingCopy();
            if (calmReq.getCalmLink().equals(params.internalReqURI)) {
                if ("updated".equalsIgnoreCase(params.status)) {
                    calmReq.setStatusTrace(StatusTraceType.UPDATED_LITERAL);
                } else if ("removed".equalsIgnoreCase(params.status)) {
                    calmReq.setStatusTrace(StatusTraceType.REMOVED_LITERAL);
                } else {
                    calmReq.setStatusTrace(StatusTraceType.NEW_LITERAL);
                }
                ((IRepositoryItemService) getService(IRepositoryItemService.class)).saveItemInTxn(calmReq);
            }
        }

        if (logger != null)
            logger.trace(CLAZZ, "getSetReqLinksStatus", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.testCaseItemId, params.internalReqURI, params.processArea }));
    }

    /**
     * Looks up the requirement service on every call and traces before and after; subclasses may
     * override this lookup, and most methods here obtain the service through it.
     */
    protected IRequirementService getRequirementService() {
    	
    	if (logger != null)
            logger.trace(CLAZZ, "getRequirementService",  null);
    	
        IRequirementService requirementService = (IRequirementService) getService(IRequirementService.class);
        
        if (logger != null)
            logger.trace(CLAZZ, "getRequirementService",  null);
        
        return requirementService;
    }


    /**
     * Builds the combined risk text "communityRisk:<c> calculatedRisk:<s>" with "0" for a missing
     * value; e.g. community null and assessment "5" give "communityRisk:0 calculatedRisk:5".
     */
    private String getRiskAssessmentValue(IAbstractRequirement req) throws TeamRepositoryException {
        String systemRiskStr = "calculatedRisk:";
        String communityRiskStr = "communityRisk:";
        String communityrisk = req.getCommunityRisk();
        if (null != communityrisk) {
            communityRiskStr+=communityrisk;
        }
        else {
            communityRiskStr+="0";
        }
        String systemrisk= req.getRiskAssessment();
        if (null != systemrisk) {
            systemRiskStr+=systemrisk;
        }
        else {
            systemRiskStr+="0";
        }
        return communityRiskStr+" "+systemRiskStr;
    }

	/**
	 * For each requirement URI found in the project area, lists the non-archived test cases linked
	 * to it; requirements with no such test case are left out of the result. Throws when no URIs
	 * or no process area are given, and returns an empty array when no requirement matches.
	 */
	@Override
	public CalmReqtWithTCsDTO[] postCalmReqtRelatedTestCasesByURIs(
			ParametersBatchGetCalmReqtInfoByURI params)	throws TeamRepositoryException 
	{
    	if (logger != null)
            logger.trace(CLAZZ, "postCalmReqtRelatedTestCasesByURIs", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.reqURIs, params.processArea }));

		String tcVItemID;
		String tcID;
		ILinkService linkService;
		
		if((params.reqURIs == null) || (params.reqURIs.length < 1))
			throw new TeamRepositoryException("Requirement URIs can not be empty.");
		
		if(params.processArea == null)
			throw new TeamRepositoryException("Process area can not be empty.");
		
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
		// The requirement service resolves all URIs in one query; the order of its results decides
		// the output order.
		List<IItemHandle> itemHandles = getRequirementService().findCalmRequirementsByURIs(params.reqURIs, projectArea);
		
		if(itemHandles == null || itemHandles.isEmpty())
			return new CalmReqtWithTCsDTO[0];
		
		List<CalmReqtWithTCsDTO> resultL = new ArrayList<CalmReqtWithTCsDTO>();
		ICalmRequirement requirement = null;
		Iterator<IItemHandle> itemIt = itemHandles.iterator();
		
		while(itemIt.hasNext()){
			// Each entry is cast to CalmRequirementHandle, so the service must return only that
			// handle type; null entries are skipped.
			CalmRequirementHandle reqHandle = (CalmRequirementHandle) itemIt.next();
			if(reqHandle == null){
				continue;
			}
			IReference reqReference = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
            linkService = (ILinkService) getService(ILinkService.class);
            // Only links of the test-case link type that target this requirement are considered.
            ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(new String[] {"com.ibm.rqm.calmrequirement.linkType.testCase"}, reqReference);
			
			if(links == null)
				continue;	
		
			List<TestCaseItemDTO> tcL = new ArrayList<TestCaseItemDTO>();
			for (int i = 0; i < links.length; i++) {
				ILink link = links[i];
				
				//Source reference is IItemReference
				if( link.getSourceRef().isItemReference() ) {
					IItemHandle handle = ((IItemReference) link.getSourceRef()).getReferencedItem();
					IItem item = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
					tcVItemID ="";
					
				   	// Archived versioned test cases are left out; the versioned item id goes into
				   	// the DTO while the fetched test case supplies the name and numeric id.
				   	if((item instanceof IVersionedTestCase) && (!(((IVersionedTestCase)item).isArchived()))){									
						tcVItemID = ((IVersionedTestCase)item).getItemId().getUuidValue();
						item =((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(((IVersionedTestCase) item).getTestCase(), IRepositoryItemService.COMPLETE);
						
						if (item instanceof ITestCase) {
							TestCaseItemDTO dto = RestFactory.eINSTANCE.createTestCaseItemDTO();
							ITestCase tc = (ITestCase) item;
							dto.setTestCaseName(tc.getName());
							dto.setItemID(tcVItemID);
							// The numeric id becomes decimal text, e.g. 42 becomes "42".
							Integer id = tc.getId();
							tcID = id.toString();
							dto.setId(tcID);
							tcL.add(dto);
						}
					}
				}
			}
			
			// The requirement itself is fetched only when at least one test case was found, to
			// read its calm link for the DTO.
			if(tcL.size() > 0)
			{
				CalmReqtWithTCsDTO reqtDTO = RestFactory.eINSTANCE.createCalmReqtWithTCsDTO();
				requirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(reqHandle, null);
				reqtDTO.setUri(requirement.getCalmLink());
				reqtDTO.getTestcaseDTO().addAll(tcL);
				resultL.add(reqtDTO);
			}
		}
		
		CalmReqtWithTCsDTO[] resultArray = new CalmReqtWithTCsDTO[resultL.size()];
		
		for(int step = 0; step < resultL.size(); step++)
			resultArray[step] = resultL.get(step);
		
		return resultArray;		
	}
    
    /**
     * Returns the first risk item linked from the requirement through the requirement-to-risk link
     * type, or null when none exists; a repository failure during the link query also yields null
     * instead of propagating.
     */
    private IRiskHandle getCalmReqRelatedRisk(UUID itemId) {
    	ILinkService linkService = (ILinkService) getService(ILinkService.class);
    	
    	IItemHandle reqHandle = ICalmRequirement.ITEM_TYPE.createItemHandle(itemId, null);
    	IReference reqtRef = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
        
    	IRiskHandle riskHandle = null;
    	try {
	    	Object[] linkObjs = linkService.findAuditableLinksByNamesBySource( new String[]{"com.ibm.rqm.risk.linkType.requirementToRisk"}, reqtRef);
	    	for(Object linkObj: linkObjs) {
	    		IReference target = ((ILink) linkObj).getTargetRef();
	    		if( target.isItemReference() ) {
	    			IItemHandle itemHdl = ((IItemReference) target).getReferencedItem();
	    			if( IRisk.ITEM_TYPE.equals(itemHdl.getItemType()) ) {
	    				riskHandle = (IRiskHandle) itemHdl;
	    				break;
	    			}
	    		}
	    	} 
    	} catch ( TeamRepositoryException e) {
    		// no related risk is reported when the links cannot be read
    	}
    	
    	return riskHandle;
    }
    
    /**
     * Input: See ParametersGetTestScriptCalmReqs. get CalmRequirement which is already related to test script;
     * 
     * @throws TeamRepositoryException 
     */
    @Deprecated
    @Override
    public TestStepRelatedCalmReqtDTO[] getCalmRequirementForTestScript (ParametersGetTestScriptCalmReqs params) throws TeamRepositoryException{
    	// Returns, for each step of one manual script state, the requirements in the given project
    	// area linked to that step. Returns null when an id is missing or the fetched state is not
    	// a manual script.
    	if (logger != null)
            logger.traceEntry(CLAZZ, "getCalmRequirementForTestScript");
    	
    	IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
    	ILinkService linkSvc  = (ILinkService)this.getService(ILinkService.class);
    	
    	if (params.execItemUUID == null || params.execItemStateUUID == null) {
    		return null;
    	}
    	
    	// The handle pairs the script item id with a state id so that fetchState reads that exact
    	// state.
    	IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.execItemUUID),
						UUID.valueOf(params.execItemStateUUID));
    	
    	IExecutionScript script = (IExecutionScript) rSvc.fetchState(
    			scriptStateH, null);
    	
    	if (script instanceof IManualExecutionScript) {
    		
    		IManualExecutionScript _script =(IManualExecutionScript) script;
    		
    		IManualExecutionScriptStepLookupService lookService = (IManualExecutionScriptStepLookupService)this.getService(IManualExecutionScriptStepLookupService.class);
    		// The step lookup for that state gives the ordered steps; the result array has one
    		// entry per step in the same order.
    		IManualExecutionScriptStepLookup lookup = lookService
    			.findScriptStepLookupByScript_StateId(
    					_script, UUID.valueOf(params.execItemStateUUID));
    	
    		List<IExecutionElement2Helper> elem2helpers = lookup
    			.getElement2Helpers();
    		
    		
    		TestStepRelatedCalmReqtDTO[] testRelatedReqDTOs = new TestStepRelatedCalmReqtDTO[elem2helpers.size()];
    		
    		// i advances where the DTO is stored, so each slot is filled exactly once.
    		for (int i = 0; i < elem2helpers.size();) {
    			TestStepRelatedCalmReqtDTO itemDTO = RestFactory.eINSTANCE.createTestStepRelatedCalmReqtDTO();
    			
    			IExecutionElement2Handle element = elem2helpers.get(i)
    					.getElement2();
    			itemDTO.setTestStepItemId(element.getItemId().getUuidValue());
    			
    			List<ILink> existingCalmReqLinks = findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", element, linkSvc);
    			
    			List<ICalmRequirement> results = new ArrayList<ICalmRequirement>();
    			
    			for(ILink link : existingCalmReqLinks){
    				IReference target = link.getTargetRef(); 
    				// URI references point outside the repository and are not resolved.
    				if(target.isURIReference()) {
    					continue;
    				}else{
    					IItemHandle requirementHandle = (IItemHandle)(link).getTargetRef().resolve();
    					ICalmRequirement requirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
    					// Requirements from other project areas are dropped by comparing the
    					// project area UUID string with params.processArea.
    					if (requirement.getProjectArea().getItemId().getUuidValue().equals(params.processArea)){
    						results.add(requirement);
    					}
    				}	
    			}
    			// The DTO list is cleared before it is filled from the filtered requirements.
    			itemDTO.getCalmRequirementDTO().clear();
    			for(int j = 0 ; j < results.size(); j++) {
    				itemDTO.getCalmRequirementDTO().add(requirementToDTO(results.get(j)));
    			}
    			testRelatedReqDTOs[i++] = itemDTO;
    		}

    		return testRelatedReqDTOs;
    	}else{
    		if (logger != null)
    	           logger.trace(CLAZZ, "getCalmRequirementForTestScript",  com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
    	                        params.execItemUUID, params.execItemStateUUID, params.processArea }));
    	}
		return null;
    }
    
    //delete requirement in the test step from given requirements
    @Override
    public void postDeleteRequirementsFromTestStep(ParametersDeleteReqtsFromTestStep params) throws TeamRepositoryException {
        // Deletes test-step links from one step: only those whose requirement link is listed in
        // reqtURIArray, or all of them when the array is null or empty.
        if (logger != null)
            logger.traceEntry(CLAZZ, "postDeleteRequirementsFromTestStep");

        if (params.testStepItemId == null) {
            throw new TeamRepositoryException("Could not create handle from: "
                    + params.testStepItemId);
        }

        // A set gives fast membership checks; repeated URIs in the request have no further effect.
        Set<String> requirements = new HashSet<String>();
        if(params.reqtURIArray != null) {
        	requirements.addAll(Arrays.asList(params.reqtURIArray));
        }
        
        IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE
                .createItemHandle(UUID.valueOf(params.testStepItemId), null);
        // Second guard after handle creation; the earlier null check already rejects a missing id.
        if (sourceItem == null) {
            throw new TeamRepositoryException("Could not create handle from: "
                    + params.testStepItemId);
        }

        // Uses the link service field captured in activate.
        List<ILink> stepCalmReqLinks = findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", sourceItem, linkService);

        for(ILink link : stepCalmReqLinks){
            IReference target = link.getTargetRef(); 
            // URI references are never deleted here, even when the array is empty and every other
            // link goes.
            if(target.isURIReference()) {
            	continue;
            }else{
                IItemHandle requirementHandle = (IItemHandle)(link).getTargetRef().resolve();
                ICalmRequirement requirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
                if(requirements.size() > 0) {
                	// delete the given requirements
                    if(requirements.contains(requirement.getCalmLink())) {
                        ((ILinkService) getService(ILinkService.class)).deleteAuditableLink(link);
                    }
                } else {
                	// delete all requirements
	            	((ILinkService) getService(ILinkService.class)).deleteAuditableLink(link);
                }
            }           
        }
    }
    
    /**
     * Input: See ParametersPostDeleteTestScriptCalmReq. delete requirement in the script step.
     * 
     * @return
     * @throws TeamRepositoryException 
     */
    
    @Override
    public String[] postDeleteCalmRequirementFromTestScript(ParametersPostDeleteTestScriptCalmReq params) throws TeamRepositoryException {
	// Removes all test-step requirement links from the listed steps and returns the requirement
	// links that no other step of the script state still references. Audit events are written per
	// removed association when a versioned script id is given and its script is manual.
	if (logger != null)
            logger.traceEntry(CLAZZ, "postDeleteCalmRequirementFromTestScript");
	
	// Each missing required input ends the call with an empty array instead of an exception.
	if(params.testScriptUUID == null){
	    if (logger != null)
		logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript","testScriptUUID is empty");
	    return new String[0];
	}
	
	if(params.processArea == null){
	    if (logger != null)
		logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript","processArea is empty");
	    return new String[0];
	}
	
	if(params.execItemUUIDs == null || params.execItemUUIDs.length <= 0){
	    if (logger != null)
		logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript","params.execItemUUIDs is empty");
	    return new String[0];
	}
	IVersionedExecutionScriptHandle vScriptHandle = null;
	IManualExecutionScript manual = null;
	IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
	// Without a versioned script id, links are still deleted but no audit event is written, since
	// manual stays null.
	if(params.scriptVersionableItemId == null){
	    if (logger != null)
		logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript","params.scriptVersionableItemId is empty, not able to add additional audit info for requirement associations.");
	}else{
	    vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.scriptVersionableItemId), null);
	    IVersionedExecutionScript vScript = (IVersionedExecutionScript)itemSvc.fetchItem(vScriptHandle,IRepositoryItemService.COMPLETE);
	    // The script used for auditing is fetched through the versioned script's execution script
	    // handle, not from testScriptStateUUID.
	    IExecutionScript stateScript = (IExecutionScript)itemSvc.fetchItem(vScript.getExecutionScript(),IRepositoryItemService.COMPLETE);
	    if(stateScript instanceof IManualExecutionScript){
		manual = (IManualExecutionScript) stateScript;
	    }
	}
	
	// Tracks processed step ids so a step listed twice is handled once, and later excludes those
	// steps from the scan for remaining links.
	final HashSet<String> tobeDeletedStepIDSet = new HashSet<String>();
	// Collects the calm links, in the given project area, of requirements that were linked from
	// any processed step.
	final HashSet<String> tobeDeletedLinkURISet = new HashSet<String>();
	
	final ArrayList<String> resultL = new ArrayList<String>();
	
	List<ILink> stepCalmReqLinks = null;
	ILinkService linkService =(ILinkService) this.getService(ILinkService.class); 
	// The service library deletes a whole list of links in one call.
	ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
	IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        for( int i = 0; i < params.execItemUUIDs.length; i++) {
            // Null ids are skipped, as are ids already processed.
            if (params.execItemUUIDs[i] == null || tobeDeletedStepIDSet.contains(params.execItemUUIDs[i]) ) 
            	continue;
            
            tobeDeletedStepIDSet.add(params.execItemUUIDs[i]);
            
            IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE.createItemHandle(UUID.valueOf(params.execItemUUIDs[i]), null);
            
            stepCalmReqLinks = findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", sourceItem, linkService);
            
            for(ILink link : stepCalmReqLinks){
                IReference target = link.getTargetRef(); 
                if(target.isURIReference()) {
                	continue;
                }else{
                    IItemHandle requirementHandle = (IItemHandle)(link).getTargetRef().resolve();
                    ICalmRequirement requirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
                    // Only requirements in the given project area are recorded and audited, but
                    // the deletion below removes every link found from the step, including URI
                    // references and links into other project areas.
                    if(requirement.getProjectArea().getItemId().getUuidValue().equals(params.processArea)){
                        if( !tobeDeletedLinkURISet.contains(requirement.getCalmLink()) )
                        	tobeDeletedLinkURISet.add(requirement.getCalmLink());
                        if(manual != null){
                        	// Writes one audit event per removed association using the _2 message
                        	// key; the step position in the message comes from auditAssociation.
                        	auditAssociation(UUID.valueOf(params.scriptVersionableItemId),manual,UUID.valueOf(params.execItemUUIDs[i]),
                        			(IAuditEventService)this.getService(IAuditEventService.class), vScriptHandle, requirement.getCalmLink(), "Requirement_TestStepAssociationAudit_2");
                        }
                    }                    
                }           
            }

            // Steps with no links are left untouched, including their lastReqLinkCleared value.
            if(stepCalmReqLinks.size () > 0 )  {
            	linkServiceLibrary.deleteLinks(stepCalmReqLinks);
            	
               	// update lastReqLinkCleared on ExecutionElement2 for the currently updated step
               	IExecutionElement2 step = (IExecutionElement2) rSvc.fetchItem(sourceItem, new String[]{ "lastReqLinkCleared" }).getWorkingCopy();                	
               	// Stamps the clear time with the current server time; only the lastReqLinkCleared
               	// property is fetched before this update.
               	step.setLastReqLinkCleared(new java.sql.Timestamp(System.currentTimeMillis()) );
               	((IExecutionElement2Service)this.getService(IExecutionElement2Service.class)).saveAndUpdateLookup(step, false);
            }                     
        }
        
        // The script state named by testScriptUUID and testScriptStateUUID decides which other
        // steps are scanned for links that remain.
        IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE
                                    .createItemHandle(UUID.valueOf(params.testScriptUUID),
                                            UUID.valueOf(params.testScriptStateUUID));
        
        IExecutionScript script = (IExecutionScript) rSvc.fetchState(scriptStateH, null);
        if (script instanceof IManualExecutionScript) {
            final HashSet<String> remainLinkURISet = new HashSet<String>();
            IManualExecutionScriptStepLookupService lookService = (IManualExecutionScriptStepLookupService)this.getService(IManualExecutionScriptStepLookupService.class);
            // This uses the script state fetched above from the script id and state id.
            IManualExecutionScriptStepLookup lookup = lookService
                            .findScriptStepLookupByScript_StateId(
                                            (IManualExecutionScript) script, UUID.valueOf(params.testScriptStateUUID));
                            
            List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();
            if(elem2helpers != null && elem2helpers.size () > 0 )  {
                for (int i = 0; i < elem2helpers.size();i++) {
                    IExecutionElement2Handle elemHandle = elem2helpers.get(i).getElement2();
                    // Steps being cleared are excluded, so only links from other steps count as
                    // remaining.
                    if(null != elemHandle && !tobeDeletedStepIDSet.contains(elemHandle.getItemId().getUuidValue())) {
                        List<ILink> remainStepCalmReqLinks = findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", elemHandle, linkService);
                        for(ILink link : remainStepCalmReqLinks){
                            IReference target = link.getTargetRef(); 
                            if(target.isURIReference()) {
                                    continue;
                            }else{
                                IItemHandle requirementHandle = (IItemHandle)(link).getTargetRef()
                                                .resolve();
                                ICalmRequirement requirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
                                if(requirement.getProjectArea().getItemId().getUuidValue().equals(params.processArea)
                                    && !remainLinkURISet.contains(requirement.getCalmLink()) ){
                                    remainLinkURISet.add(requirement.getCalmLink());
                                }                                   
                            }           
                        }
                    }                       
                }
            }

            
            // The result is a set difference; e.g. deleted {r1, r2} and remaining {r2} return
            // [r1]. When the state is not a manual script, the result stays empty.
            Iterator<String> linkIt = tobeDeletedLinkURISet.iterator();                        
            while( linkIt.hasNext() ) {
                
            	String uri = linkIt.next();
                if( !remainLinkURISet.contains(uri) ) {
                        resultL.add(uri);
                }
                
            } 
        }
        
	if (logger != null)
	    logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript",  com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
			    params.testScriptUUID, params.processArea }));
	
	return resultL.toArray(new String[resultL.size()]);
            
    }

    /**
     * Protected delegate to the shared utility that lists links of one type from an item; every
     * step-link query in this class goes through it.
     */
    protected List<ILink> findLinksFrom(String linkType, IItemHandle iItemHandle, ILinkService linkService) throws TeamRepositoryException {
        return com.ibm.rqm.integration.service.Util.findLinksFrom(linkType,iItemHandle,linkService);
    }

    /**
     * Links each step to its requirement, given as pairs execItemUUIDs[i] and internalReqURIs[i],
     * skipping pairs already linked, and returns one DTO per requirement link that no processed
     * step had before and that was added now.
     */
    @Override
    public CalmLinkDTO[] postCalmRequirementForTestScript(ParametersPostTestScriptCalmReq params) throws TeamRepositoryException{
        if (logger != null)
            logger.traceEntry(CLAZZ, "postCalmRequirementForTestScript");
        if (params.processArea == null) {
            throw new TeamRepositoryException("Process Area for test script can not be empty");
        }
        // Empty step or URI arrays return an empty result without linking anything, while a
        // missing process area or unequal array lengths throw.
        if (null == params.execItemUUIDs || 0 >= params.execItemUUIDs.length) {
            logger.trace(CLAZZ, "postCalmRequirementForTestScript", "params.execItemUUIDs is empty");
            return new CalmLinkDTO[0];
        }
        if (null == params.internalReqURIs || 0 >= params.internalReqURIs.length) {
            logger.trace(CLAZZ, "postCalmRequirementForTestScript", "params.internalReqURIs is empty");
            return new CalmLinkDTO[0];
        }
        // The arrays are read as index-aligned pairs; summarys is indexed with the same i, so it
        // must be at least as long as the other two.
        if (params.execItemUUIDs.length != params.internalReqURIs.length) {
            throw new TeamRepositoryException("execItemUUIDs length is not equal to internalReqURIs length");
        }
        IVersionedExecutionScriptHandle vScriptHandle = null;
        if(params.scriptVersionableItemId == null){
            logger.trace(CLAZZ, "postCalmRequirementForTestScript","params.scriptVersionableItemId is empty, not able to add additional audit info for requirement associations.");
        }else{
            vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
                                        .createItemHandle(UUID.valueOf(params.scriptVersionableItemId), null);
        }
        IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        ILinkService linkSvc  = (ILinkService)this.getService(ILinkService.class);    
        IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
        ICalmRequirement calmRequirement = null;
        ArrayList<CalmLinkDTO> result = new ArrayList<CalmLinkDTO>();
        // Groups the requested links per step; e.g. pairs (s1, r1), (s1, r2), (s2, r1) give s1 to
        // {r1, r2} and s2 to {r1}.
        final HashMap<String,HashSet<String>> step2Reqts = new HashMap<String,HashSet<String>>();
        // Maps each requirement link to the summary of its first pair; later summaries for the
        // same link are ignored.
        final HashMap<String,String> allIncomingLinks = new HashMap<String,String>();
        // Links already attached to any processed step before this call; decides which links are
        // reported back as new.
        final HashSet<String> allExistingLinks = new HashSet<String>();
        for(int i = 0; i < params.execItemUUIDs.length; i++){
            if(step2Reqts.containsKey(params.execItemUUIDs[i])){
                step2Reqts.get(params.execItemUUIDs[i]).add(params.internalReqURIs[i]);
            }
            else{
                HashSet<String> reqtLinkSet = new HashSet<String>();
                reqtLinkSet.add(params.internalReqURIs[i]);
                step2Reqts.put(params.execItemUUIDs[i], reqtLinkSet);
            }
            if(!allIncomingLinks.containsKey(params.internalReqURIs[i])){
                allIncomingLinks.put(params.internalReqURIs[i], params.summarys[i]);
            }
        }
        Iterator<String> stepIdIt = step2Reqts.keySet().iterator();
        final HashMap<String,HashSet<String>> addNewStepLinkMap = new HashMap<String,HashSet<String>>();
        while(stepIdIt.hasNext()){
            String stepUUIDValue = stepIdIt.next();
            HashSet<String> newAddedLinks = step2Reqts.get(stepUUIDValue);
            IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE.createItemHandle(UUID.valueOf(stepUUIDValue), null);
            
            // Existing step links are removed from the requested set, so only missing pairs remain
            // to be added.
            List<ILink> existingCalmReqLinks = findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", sourceItem, linkSvc);
            
            for(ILink link : existingCalmReqLinks){
                final IReference target = link.getTargetRef(); 
                if(target.isURIReference()) {
                        continue;
                }else{
                        IItemHandle requirementHandle = (IItemHandle)(link).getTargetRef().resolve();
                        ICalmRequirement calmRequirement2 = (ICalmRequirement) itemSvc.fetchItem(requirementHandle, IRepositoryItemService.COMPLETE);    
                        if(newAddedLinks.contains(calmRequirement2.getCalmLink())){
                            newAddedLinks.remove(calmRequirement2.getCalmLink());
                        }
                        if(!allExistingLinks.contains(calmRequirement2.getCalmLink())){
                            allExistingLinks.add(calmRequirement2.getCalmLink());
                        }
                }
            }
            
            // Steps whose requested links all exist already are left out of the add phase.
            if(!newAddedLinks.isEmpty()){
                addNewStepLinkMap.put(stepUUIDValue,newAddedLinks);
            }
        }
        
        
        
        // link each step to the requirements it does not have yet
        stepIdIt = addNewStepLinkMap.keySet().iterator();
        while(stepIdIt.hasNext()){
            final String key = stepIdIt.next();
            IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE.createItemHandle(UUID.valueOf(key), null);
            calmRequirement=null;
            final Iterator<String> newAddedLinksIt = addNewStepLinkMap.get(key).iterator();
            while(newAddedLinksIt.hasNext()){
                calmRequirement=null;
                final String linkURI = newAddedLinksIt.next();
                // Lookup and archived-to-NEW reset follow the same pattern as
                // getCalmRequirementByRequirementURI, done inline with the local item service.
                List<IItemHandle> page = ((IRequirementService) getService(IRequirementService.class)).findRequirementsBasedonURI(linkURI, projectAreaHandle);
                if (null != page && page.size() > 0) {
                        IItemHandle handle = page.get(0);
                        calmRequirement = (ICalmRequirement) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                        if(StatusTraceType.ARCHIVED_LITERAL.equals(calmRequirement.getStatusTrace())) {
                            ICalmRequirement reqCopy = (ICalmRequirement) calmRequirement.getWorkingCopy();
                            reqCopy.setStatusTrace(StatusTraceType.NEW_LITERAL);
                            itemSvc.saveItemInTxn(reqCopy);
                            calmRequirement = (ICalmRequirement) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                        }
                }

                if(null ==calmRequirement)
                    calmRequirement = getRequirementService().createCalmRequirment(linkURI, "0", "0", "NEW", projectAreaHandle);             

                    // The source reference comment is the step id text itself.
                    String linkComment = key;
                    IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(sourceItem,  linkComment);
                    // The target reference comment is the truncated summary of the first pair that
                    // named this link.
                    IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem( calmRequirement.getItemHandle(),StringUtils.truncateSmall(allIncomingLinks.get(linkURI)));
                    ILink link = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testStep", source, target);
                    linkSvc.saveAuditableLinkInTxn(link);
                    // The versioned script and its script are fetched again for every added link,
                    // so audit cost grows with the number of new links.
                    if(vScriptHandle != null){
                        IVersionedExecutionScript vScript = (IVersionedExecutionScript)itemSvc.fetchItem(vScriptHandle,IRepositoryItemService.COMPLETE);
                        IExecutionScript stateScript = (IExecutionScript)itemSvc.fetchItem(vScript.getExecutionScript(),IRepositoryItemService.COMPLETE);
                        if(stateScript instanceof IManualExecutionScript){
                            IManualExecutionScript manual = (IManualExecutionScript) stateScript;
                            // Passes the versioned script's version state id, so auditAssociation
                            // resolves the step position within that state.
                            auditAssociation(vScript.getVersionStateId(),manual,UUID.valueOf(key),
                            		(IAuditEventService)this.getService(IAuditEventService.class),vScriptHandle,linkURI,"Requirement_TestStepAssociationAudit_1");
                       }
                    }                        

                ((IRequirementService) getService(IRequirementService.class)).save((IAbstractRequirement)calmRequirement.getWorkingCopy());

                // A link is reported once even when several steps gain it, and not at all when a
                // processed step already had it; e.g. r1 already on s2 and newly added to s1 is
                // not returned.
                if(!allExistingLinks.contains(linkURI)){
                    CalmLinkDTO dto = RestFactory.eINSTANCE.createCalmLinkDTO();
                    dto.setUri(linkURI);
                    dto.setSummary(allIncomingLinks.get(linkURI));
                    result.add(dto); 
                    allExistingLinks.add(linkURI);
               
                }                    
            }
            
        }
          

        if (logger != null)
            logger.traceExit(CLAZZ, "postCalmRequirementForTestScript");

        return result.toArray(new CalmLinkDTO[result.size()]);
    }

    /**
     * Writes an audit event on the versioned script for each step of the script state that matches
     * itemId, passing the link URI and the step's 1-based position to the message. Audit failures
     * are traced and swallowed, so they never undo the link change already saved.
     */
    protected void auditAssociation(UUID vScriptStateId, IManualExecutionScript script, UUID itemId, IAuditEventService auditSrv, 
    		IVersionedExecutionScriptHandle vScriptHandle, String linkURI, String msg) throws TeamRepositoryException {

            logger.trace(CLAZZ, "auditAssociation",  com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
            		msg, linkURI,itemId.getUuidValue() }));

            IManualExecutionScriptStepLookupService lookService = (IManualExecutionScriptStepLookupService)
                    this.getService(IManualExecutionScriptStepLookupService.class);
            // The lookup for the given state id lists the steps in script order.
            IManualExecutionScriptStepLookup lookup = lookService
                            .findScriptStepLookupByScript_StateId(
                                            script, vScriptStateId);

            List<IExecutionElement2Helper> elem2helpers = lookup
                            .getElement2Helpers();
            if(elem2helpers != null && elem2helpers.size() > 0){
            // i counts steps seen before a match, starting at 1, and advances only on non-matching
            // steps; a match in third position reports 3.
            int i = 1;
            for (IExecutionElement2Helper elementHelper : elem2helpers) {
            	IExecutionElement2Handle e = elementHelper.getElement2();
            	if(e.getItemId().getUuidValue().equals(itemId.getUuidValue())){
            		try{
            			auditSrv.createEvent(vScriptHandle, Messages.getClientString(msg, new Object[]{linkURI,i}));
            	    }catch(TeamRepositoryException te){
            			logger.trace(CLAZZ, "auditAssociation",  com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
            					"Failed to add audit event: ",msg,linkURI,itemId.getUuidValue() }));
            	    }
            	}
            	else{
            		i++;
            	}
            }
            }
    }

    /**
     * Returns the last modified time of the first active requirement for the URI in the project
     * area; throws when an input is missing or no active requirement is found.
     */
    @Deprecated
	@Override
	public Timestamp getCalmRequirementModifiedTime(ParametersgetCalmRequirementModifiedTime params)
			throws TeamRepositoryException {
		logger.trace(CLAZZ, "getCalmRequirementModifiedTime", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
	            params.internalReqURI,params.processArea }));

        if (params.processArea == null) {
            throw new TeamRepositoryException("Process Area for calmRequirement can not be empty");
        }
        
        if (params.internalReqURI == null) {
            throw new TeamRepositoryException("Requirement URI for calmRequirement can not be empty");
        }
        
        IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
        ICalmRequirement calmRequirement =null;
        // Uses the active-only lookup, unlike the link-posting paths, which also find archived
        // requirements.
        List<IItemHandle> page =
        	((IRequirementService) getService(IRequirementService.class)).findActiveRequirementsBasedonURI(params.internalReqURI, projectAreaHandle);
        if (null != page && page.size() > 0) {
            IItemHandle handle = page.get(0);
            calmRequirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
        }
        
        if(calmRequirement == null){
        	throw new TeamRepositoryException("Can't find out the CalmRequirment by requirement uri: " + params.internalReqURI +
                    " and requirement URI: "+params.internalReqURI);
        }
        
        logger.trace(CLAZZ, "getCalmRequirementModifiedTime", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
	            params.internalReqURI,params.processArea }));
		
		return calmRequirement.getLastModifiedTime();
	}

	/**
	 * Scans the links section of each versioned test case linked to the requirement and returns
	 * the earliest time text found after the requirement URI, or null when none is found. The
	 * parsing depends on the exact quote layout of that section's content.
	 */
	@Override
	public String getLastSyncTimeFromTestCasesByRequirementURI(
			ParametersGetTestCasesByRequirementURI param)
			throws TeamRepositoryException {
		logger.trace(CLAZZ, "getLastSyncTimeFromTestCasesByRequirementURI", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
	            param.internalReqURI,param.processArea }));
		IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(param.processArea);
        // The project area item is fetched fully and passed to the URI lookup in place of a
        // handle.
        IProjectArea projectArea = (IProjectArea)this.getItemService().fetchItem(projectAreaHandle,  IRepositoryItemService.COMPLETE);
        List<IItemHandle> reqs = (
            (IRequirementService) this.getService(IRequirementService.class))
			.findRequirementsBasedonURI(param.internalReqURI,projectArea);
        String lastSynTime = null;
        if(null != reqs && reqs.size() > 0){
        	IReference reqReference = IReferenceFactory.INSTANCE.createReferenceToItem(reqs.get(0));
        	ILinkService linkService = (ILinkService) getService(ILinkService.class);
        	// Reads all auditable links targeting the requirement, whatever their type; only those
        	// whose source is a versioned test case are used.
        	ILink[] links = (ILink[]) linkService.findAuditableLinksByTarget(reqReference);
        	if (links == null) 
        		links = new ILink[0];
        	for (int step = 0; step < links.length; step++) {
        		ILink singleLink = links[step];
    			//Source reference is IItemReference
    				if(singleLink.getSourceRef().isItemReference()){
    					IItemHandle handle = ((IItemReference) singleLink.getSourceRef()).getReferencedItem();
    					// Item types are compared by reference.
    					if(handle.getItemType() == IVersionedTestCase.ITEM_TYPE){
    						IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
    						IVersionedTestCase vTestcase = (IVersionedTestCase) itemSvc.fetchItem(handle,null);
    						ITestCase testcase = (ITestCase) itemSvc.fetchItem(vTestcase.getTestCase(), null);
    						for(Iterator iterator = testcase.getSections().iterator();iterator.hasNext();){
    						  ISection section = (ISection)iterator.next();
    						  // Only the section with this id is parsed, and the loop stops after
    						  // it.
    						  if(section.getId().equals("com.ibm.rqm.defects.web.RmLinks"))
    						  {
    							  IContent content = section.getContent();
    							  if(content != null){
    								String reqContent = fromIContent(content);
    								if(reqContent != null){
    									// String.split treats the URI as a regular expression, so
    									// characters such as '.' or '?' in it act as pattern
    									// syntax.
    									String[] rs = reqContent.split(param.internalReqURI);
    									// Exactly two parts means the URI occurs once with text
    									// after it; otherwise this test case contributes nothing.
    									if(rs.length == 2){
    										// After the URI the text is split on double quotes and
    										// exactly six pieces are required; the time is the
    										// fifth piece, index 4.
    										String[] s2 = rs[1].split("\"");
        									if(s2.length == 6){
        										String thetime = s2[4];
        										if(lastSynTime == null)
        											lastSynTime = thetime;
        										else{
        											// Keeps the earlier of the two times, still as text.
        											lastSynTime = compareTime(lastSynTime,thetime);
        										}
        									}
    									}
    								}
    							  }
    							  // only the first links section is read
    							  break;
    						    }
    						  }
    					}
    			}
    		}
        }
        logger.trace(CLAZZ, "getLastSyncTimeFromTestCasesByRequirementURI", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
	            param.internalReqURI,param.processArea }));
		return lastSynTime;
	}
	
	/**
	 * Returns whichever string parses to the earlier time, or time2 when they are equal; on a
	 * parse failure it logs and keeps time1.
	 */
	private String compareTime(String time1, String time2){
		try{
			Date date1 = parseTime(time1);
			Date date2 = parseTime(time2);
			if(date1.before(date2))
				return time1;
			else
				return time2;
		}catch (ParseException e) {
		log.error("Parsing the date exception" + e.getMessage());
		return time1;
		}
	}
	
	/**
	 * Removes the requirement's entry from the links section of each linked versioned test case
	 * and saves the test case, using the same split on the URI as the read method above.
	 */
	public void postRemoveLastSyncTimeFromTestCasesByRequirementURI(
			ParametersGetTestCasesByRequirementURI param) throws TeamRepositoryException {
		if (logger != null)
	            logger.trace(CLAZZ, "postRemoveLastSyncTimeFromTestCasesByRequirementURI", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
	                        param.internalReqURI,param.processArea }));

		IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(param.processArea);
	    IProjectArea projectArea = (IProjectArea)this.getItemService().fetchItem(projectAreaHandle,  IRepositoryItemService.COMPLETE);
	    List<IItemHandle> reqs = (
	        (IRequirementService) this.getService(IRequirementService.class))
			.findRequirementsBasedonURI(param.internalReqURI,projectArea);
	    if(null != reqs && reqs.size() > 0){
	    	IReference reqReference = IReferenceFactory.INSTANCE.createReferenceToItem(reqs.get(0));
	    	ILinkService linkService = (ILinkService) getService(ILinkService.class);
	    	ILink[] links = (ILink[]) linkService.findAuditableLinksByTarget(reqReference);
	    	if (links == null) 
	    		links = new ILink[0];
	    	for (int step = 0; step < links.length; step++) {
	    		ILink singleLink = links[step];
				//Source reference is IItemReference
					if(singleLink.getSourceRef().isItemReference()){
						IItemHandle handle = ((IItemReference) singleLink.getSourceRef()).getReferencedItem();
						if(handle.getItemType() == IVersionedTestCase.ITEM_TYPE){
							IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
							// Working copies of both the versioned test case and the test case are
							// fetched so that the section content can be replaced and saved.
							IVersionedTestCase vTestcase = (IVersionedTestCase) itemSvc.fetchItem(handle,null).getWorkingCopy();
							ITestCase testcase = (ITestCase) itemSvc.fetchItem(vTestcase.getTestCase(), null).getWorkingCopy();
							for(Iterator iterator = testcase.getSections().iterator();iterator.hasNext();){
							  ISection section = (ISection)iterator.next();
							  if(section.getId().equals("com.ibm.rqm.defects.web.RmLinks"))
							  {
								  IContent content = section.getContent();
								  if(content != null){
									String reqContent = fromIContent(content);
									if(reqContent != null){
										String[] rs = reqContent.split(param.internalReqURI);
										if(rs.length == 2){
											// Drops the last nine characters before the URI and
											// everything from the URI through the first '}' after
											// it; e.g. content ab123456789<uri>cd}ef becomes abef.
											String refinedContent = rs[0].substring(0,rs[0].length() - 9) + rs[1].substring(rs[1].indexOf('}') + 1, rs[1].length());
											// The new content is stored as application/xhtml+xml
											// text and the versioned test case is saved in the
											// global configuration with a null second argument.
											section.setContent(createIContent(refinedContent,"application/xhtml+xml"));
											((ITestCaseService)getService(ITestCaseService.class)).saveInGlobalConfiguration(vTestcase, null);
										}
									}
								  }
								  // only the first links section is read
								  break;
							    }
							  }
						}
				}
			}
	    }
		if (logger != null)
	            logger.trace(CLAZZ, "postRemoveLastSyncTimeFromTestCasesByRequirementURI", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
	                        param.internalReqURI,param.processArea }));

	}
	
	/**
	 * Tries RFC 3339 first and falls back to ISO 8601; a failure of the second parse propagates as
	 * ParseException.
	 */
	private Timestamp parseTime(String timeString) 
			throws ParseException {
			try {
			return DateUtils.parseTimeRFC3339(timeString);
			} 
			catch (ParseException e) {
				return DateUtils.parseTimeISO8601(timeString);
			}
	}

	/**
	 * Returns one DTO per requested URI in request order, each holding the last modified time of
	 * the first active match, or no time when none is found.
	 */
	@Override
	public CalmReqtModifiedTimeDTO[] postCalmRequirementsModifiedTimes(
			ParametersBatchGetCalmRequirementModifiedTime params)
			throws TeamRepositoryException {
	    
	    if (logger != null)
	        logger.trace(CLAZZ, "postCalmRequirementsModifiedTimes", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
		        params.processArea }));
	    
	    if (params.processArea == null) {
            throw new TeamRepositoryException("Process Area for calmRequirement can not be empty");
        }
	    
	    if(null == params.reqURIs || 0 >= params.reqURIs.length) {
	        throw new TeamRepositoryException("Requirement URIs for calmRequirement can not be empty");
	    }
           
            IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
            // The result has the request's length, so repeated URIs produce repeated entries.
            CalmReqtModifiedTimeDTO[] result = new CalmReqtModifiedTimeDTO[params.reqURIs.length];
            
            for(int i = 0; i < params.reqURIs.length; i++) {
                    
            	    result[i] = getModifiedTimeDTO(params.reqURIs[i], projectAreaHandle);
  
            }

	    if (logger != null)
	        logger.trace(CLAZZ, "postCalmRequirementsModifiedTimes","Exiting method");
	    
        return result;
	}
	
	/**
	 * When the lookup finds nothing, the DTO carries only its URI; when the fetch yields null, an
	 * info message is traced and the time is set to null.
	 */
	private CalmReqtModifiedTimeDTO getModifiedTimeDTO(String uri, IProjectAreaHandle projectArea)  throws TeamRepositoryException{
	    CalmReqtModifiedTimeDTO dto = RestFactory.eINSTANCE.createCalmReqtModifiedTimeDTO();
	    dto.setUri(uri);
	    ICalmRequirement calmRequirement =null;
	    List<IItemHandle> page =
             	((IRequirementService) getService(IRequirementService.class)).findActiveRequirementsBasedonURI(uri, projectArea);
	    if (null != page && page.size() > 0) {
		IItemHandle handle = page.get(0);
		calmRequirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
		if(calmRequirement == null){
		    if (logger != null) {
			logger.info(CLAZZ, "getModifiedTimeDTO", "CALM_REQT_FAILED_GET_LAST_MODIFIED_TIME_INFO", 
					new Object[]{uri,"Can't find out the CalmRequirment by project area"+
		    projectArea.getItemId().getUuidValue()});
		    }
		    dto.setLastModifiedTime(null);
		} else {
		    dto.setLastModifiedTime(calmRequirement.getLastModifiedTime());				    
		}
            }
	    return dto;
	}
	
	/**
	 * Sets the last modified time of the first active requirement for each URI from the
	 * index-aligned lastModifiedTimes array and saves it; URIs with no active match are traced as
	 * errors and skipped.
	 */
	public void postUpdateCalmRequirementsModifiedTimes(
			ParametersBatchPUTCalmRequirementModifiedTime params)
			throws TeamRepositoryException {
	    	if (logger != null)
		   logger.trace(CLAZZ, "postUpdateCalmRequirementsModifiedTimes", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
	                        params.processArea }));

		if (params.processArea == null) {
		    throw new TeamRepositoryException("Process Area for calmRequirement can not be empty");
		}
		
		if(null == params.reqURIs || 0 >= params.reqURIs.length) {
		    throw new TeamRepositoryException("Requirement URIs for CalmRequirements can not be empty");
		}

		if(null == params.lastModifiedTimes || 0 >= params.lastModifiedTimes.length) {
		    throw new TeamRepositoryException("Requirement lastModifiedTimes for CalmRequirements can not be empty");
		}
		
		// The two arrays are paired by index, so their lengths must match.
		if(params.reqURIs.length != params.lastModifiedTimes.length) {
		    throw new TeamRepositoryException("LastModifiedTime and Requirement URI number not match");
		}
		
			            
	    IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
	    ICalmRequirement calmRequirement =null;

	    for(int i = 0; i < params.reqURIs.length; i++) {
		// Reset for each URI so that a requirement found in an earlier iteration is not saved
		// again.
		ICalmRequirement reqCopy = null;
	   	List<IItemHandle> page =
                 	((IRequirementService) getService(IRequirementService.class)).findActiveRequirementsBasedonURI(params.reqURIs[i], projectAreaHandle);
                if (null != page && page.size() > 0) {
                	IItemHandle handle = page.get(0);
			calmRequirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
			reqCopy = (ICalmRequirement) calmRequirement.getWorkingCopy();

                }
               if(reqCopy == null) {
		    if (logger != null) {
			    logger.error(CLAZZ, "postUpdateCalmRequirementsModifiedTimes", "CALM_REQT_FAILED_PUT_LAST_MODIFIED_TIME_ERROR",
					    new Object[]{params.reqURIs[i],
					    "Can't find out the CalmRequirment by project area"+projectAreaHandle.getItemId().getUuidValue()});
		    }
               }    
               else {    
                       	try {
				// If parsing fails, the error is traced and the copy is still saved with its time
				// unchanged.
				reqCopy.setLastModifiedTime(parseTime(params.lastModifiedTimes[i]));
		    	} catch (ParseException e) {
			    	if(logger != null) {
					logger.error(CLAZZ, "postUpdateCalmRequirementsModifiedTimes", "CALM_REQT_FAILED_PUT_LAST_MODIFIED_TIME_ERROR",
							new Object[]{params.reqURIs[i],"Can't parse the last modified Time : "+
					params.lastModifiedTimes[i]});
	    	    		}
		    	}
                
                	((IRequirementService)getService(IRequirementService.class)).save(reqCopy);
               }
	    }

	    if(logger != null) {
		logger.trace(CLAZZ, "postUpdateCalmRequirementsModifiedTimes", "Exiting method");
	    }
	}
	
	/**
	 * Returns the earliest non-null last modified time among requirements matching the URIs, or
	 * null when none of them has a time; throws when nothing matches.
	 */
	@Override
	public Timestamp postEarliestModifiedTimeForCollection(ParametersBatchGetCalmReqtInfoByURI params) throws TeamRepositoryException {

    	if (logger != null)
            logger.trace(CLAZZ, "postEarliestModifiedTimeForCollection", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.reqURIs, params.processArea }));

		Timestamp result = null;
		Timestamp time;
		
		if((params.reqURIs == null) || (params.reqURIs.length < 1))
			throw new TeamRepositoryException("Requirement URIs can not be empty.");
		
		if(params.processArea == null)
			throw new TeamRepositoryException("Process area can not be empty.");
		
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
		List<IItemHandle> itemHandles = getRequirementService().findCalmRequirementsByURIs(params.reqURIs, projectArea);
		
		if(itemHandles == null || itemHandles.isEmpty())
			throw new TeamRepositoryException("No requirement found for the given uris.");
		
		ICalmRequirement requirement = null;
		Iterator<IItemHandle> itemIt = itemHandles.iterator();
		
		while(itemIt.hasNext()){
			CalmRequirementHandle reqHandle = (CalmRequirementHandle) itemIt.next();
			if(reqHandle == null)
				continue;
			
			requirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(reqHandle, null);
			time = requirement.getLastModifiedTime();
			
			// Requirements with no time do not affect the result; e.g. times 10:00, none and 09:30
			// give 09:30.
			if (time != null) {
				if(result == null)
					result = time;
				
				else if(time.before(result))
					result = time;
			}
		}
		
		return result;
	}
	
	/**
	 * Collects distinct non-archived test cases linked to any of the requirement URIs, optionally
	 * limited to those contained in a given test plan; each test case appears once, keyed by
	 * versioned item id, in HashMap order.
	 */
	@Override
	public TestCaseItemDTO[] postTestCasesByRequirementURIs(ParametersBatchGetCalmReqtInfoByURI params)
			throws TeamRepositoryException {
		
		if (logger != null)
			logger.trace(CLAZZ, "postTestCasesByRequirementURIs", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.reqURIs, params.processArea }));

		String tcVItemID;
		String tcName;
		String tcID;
		ILinkService linkService;
		HashMap<String, TestCaseItemDTO> testCaseDTOsMap;
		
		if((params.reqURIs == null) || (params.reqURIs.length < 1))
			throw new TeamRepositoryException("Requirement URIs can not be empty.");
		
		if(params.processArea == null)
			throw new TeamRepositoryException("Process area can not be empty.");
		
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
		
		List<IItemHandle> itemHandles = getRequirementService().findCalmRequirementsByURIs(params.reqURIs, projectArea);
		
		if(itemHandles == null || itemHandles.isEmpty())
			return new TestCaseItemDTO[0];
		
		testCaseDTOsMap = new HashMap<String, TestCaseItemDTO>();
		Iterator<IItemHandle> itemIt = itemHandles.iterator();
		
		while(itemIt.hasNext()){
			
			CalmRequirementHandle reqHandle = (CalmRequirementHandle) itemIt.next();
			
			if(reqHandle == null)
				continue;
			
			IReference reqReference = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
            linkService = (ILinkService) getService(ILinkService.class);
            ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(new String[] {"com.ibm.rqm.calmrequirement.linkType.testCase"}, reqReference);
			
			if(links == null)
				continue;
		
			for (int i = 0; i < links.length; i++) {
				// A failure on one link is traced as a warning and skipped, so one broken link
				// does not fail the whole call.
				try {
					ILink link = links[i];

					//Source reference is IItemReference
					if (link.getSourceRef().isItemReference()) {
						IItemHandle handle = ((IItemReference) link.getSourceRef()).getReferencedItem();
						IItem item = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
						tcVItemID = "";

						if (item instanceof IVersionedTestCase) {
							tcVItemID = ((IVersionedTestCase) item).getItemId().getUuidValue();

							if (!((IVersionedTestCase) item).isArchived()) {
								item = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(((IVersionedTestCase) item).getTestCase(), IRepositoryItemService.COMPLETE);
								
								if (item instanceof ITestCase) {
									boolean isInPlan = false;
									
									// A null or empty test plan id means no plan filter; otherwise
									// the containing-plan lookup must return a plan for the test
									// case to be kept.
									if(params.testPlanItemId != null && !params.testPlanItemId.equals("")) {
										// The cast holds because the fetched item was already
										// checked to be a versioned test case.
										IVersionedTestPlan testplan = ((ITestPlanService) getService(ITestPlanService.class)).findContainingTestPlan(
												(IVersionedTestCaseHandle) handle, params.testPlanItemId, false, true);
										
										if(testplan != null)
											isInPlan = true;
										
									} else
										isInPlan = true;
									
									if (isInPlan) {
										TestCaseItemDTO dto = RestFactory.eINSTANCE.createTestCaseItemDTO();
										ITestCase tc = (ITestCase) item;
										tcName = tc.getName();
										dto.setTestCaseName(tcName);
										dto.setItemID(tcVItemID);
										// Boxes the numeric id to produce its decimal text.
										tcID = new Integer(tc.getId()).toString();
										dto.setId(tcID);
										
										// The first DTO for a versioned id is kept when several
										// requirements link the same test case.
										if(!testCaseDTOsMap.containsKey(tcVItemID))
											testCaseDTOsMap.put(tcVItemID, dto);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					
					if (logger != null)
						logger.warning(CLAZZ, "postTestCasesByRequirementURIs", e.getMessage(), new Object[0]);
					
				}
			}
		}
		
		return testCaseDTOsMap.values().toArray(new TestCaseItemDTO[testCaseDTOsMap.size()]);
		
	}
	
	/**
	 * For each requirement URI, lists the non-archived child test plans of the given plan that
	 * contain a test case linked to the requirement. Throws when inputs are missing or the plan
	 * has no children, and returns an empty array when no requirement matches.
	 */
	public CalmReqtINChildTPsDTO[] postCalmReqtRelatedChildTPsByURIs(
		ParametersBatchGetCalmReqtInfoByURI params)	throws TeamRepositoryException 
	{
	    if (logger != null)
	    	logger.trace(CLAZZ, "postCalmReqtRelatedChildTPsByURIs", com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{ params.reqURIs, params.processArea }));
	
		ILinkService linkService;
		
		if((params.reqURIs == null) || (params.reqURIs.length < 1))
			throw new TeamRepositoryException("Requirement URIs can not be empty.");
		
		if(params.processArea == null)
			throw new TeamRepositoryException("Process area can not be empty.");
		
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
		
		List<IItemHandle> itemHandles = getRequirementService().findCalmRequirementsByURIs(params.reqURIs, projectArea);
		
		if(itemHandles == null || itemHandles.isEmpty())

			return new CalmReqtINChildTPsDTO[0];

		
		// testPlanItemId must be a UUID string; the handle has no state id.
		IVersionedTestPlanHandle tpHandel = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.testPlanItemId), null);
		IVersionedTestPlan[] childrenTP = ((ITestPlanService) getService(ITestPlanService.class)).findChildrenNoArchive(tpHandel);
		
		// Child plans keyed by versioned item id so membership tests below are fast.
		HashMap<UUID,IVersionedTestPlan> childTPM = new HashMap<UUID,IVersionedTestPlan>();
		
		if (childrenTP == null || childrenTP.length < 1 ){
			throw new TeamRepositoryException("The current test plan does not have any child test plans.");
		}
		
		for(int tpnum = 0; tpnum < childrenTP.length; tpnum++) {
			childTPM.put(childrenTP[tpnum].getItemId(), childrenTP[tpnum]);
		}
		
		List<CalmReqtINChildTPsDTO> resultL = new ArrayList<CalmReqtINChildTPsDTO>();
		ICalmRequirement requirement = null;
		Iterator<IItemHandle> itemIt = itemHandles.iterator();
		String versionedItemID = "";
		
		while(itemIt.hasNext()){
			CalmRequirementHandle reqHandle = (CalmRequirementHandle) itemIt.next();
			if(reqHandle == null){
				continue;
			}
			IReference reqReference = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
            linkService = (ILinkService) getService(ILinkService.class);
            // Reads every link type targeting the requirement; each link source is then treated as
            // a versioned test case handle.
            ILink[] links = (ILink[]) linkService.findAuditableLinksByTarget(reqReference);
			
			if(links == null)
				continue;	
		
			List<TestPlanItemDTO> tpL = new ArrayList<TestPlanItemDTO>();
			HashSet<String> tpResults = new HashSet<String>();
			
			for ( int i = 0; i < links.length; i++) {
				ILink link = links[i];
				
				//Source reference is IItemReference
				if( link.getSourceRef().isItemReference() ) {
					IItemHandle handle = ((IItemReference) link.getSourceRef()).getReferencedItem();
					IItem tc = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
					
					// Archived versioned test cases are skipped; other items go on to the
					// containing-plan lookup.
					if((tc instanceof IVersionedTestCase) && ((((IVersionedTestCase)tc).isArchived()))){
							continue;
					}

					// Finds every plan containing the test case and keeps only direct children of
					// the given plan.
					IVersionedTestPlan[] vtps = ((ITestPlanService) getService(ITestPlanService.class)).findContainingTestPlans(
								(IVersionedTestCaseHandle) handle, false, false);
					
					for(int tpnum = 0; tpnum < vtps.length; tpnum++) {
						if(childTPM.containsKey(vtps[tpnum].getItemId())) {
						
							versionedItemID = vtps[tpnum].getItemId().getUuidValue();
										
							IItem item = ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vtps[tpnum].getTestPlan(), IRepositoryItemService.COMPLETE);
							
							if (item instanceof ITestPlan) {
								TestPlanItemDTO dto = RestFactory.eINSTANCE.createTestPlanItemDTO();
								ITestPlan tp = (ITestPlan) item;
								dto.setItemID(versionedItemID );
								dto.setTestPlanName(tp.getName());
								Integer id = tp.getId();
								String tpID = id.toString();
								dto.setId(tpID);

								// tpResults stops a plan from being listed twice for one
								// requirement when several linked test cases share it.
								if(!tpResults.contains(versionedItemID)) {
									tpL.add(dto);
									tpResults.add(versionedItemID);
								}
							}
						}
					}
				}
			}
			// Clears the per-requirement set; a new set is created in each iteration anyway.
			tpResults.clear();
			if(tpL.size() > 0)
			{
				CalmReqtINChildTPsDTO reqtDTO = RestFactory.eINSTANCE.createCalmReqtINChildTPsDTO();
				requirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(reqHandle, null);
				reqtDTO.setUri(requirement.getCalmLink());
				reqtDTO.getTestplanDTO().addAll(tpL);
				resultL.add(reqtDTO);
			}
		}
		
		CalmReqtINChildTPsDTO[] resultArray = new CalmReqtINChildTPsDTO[resultL.size()];
		
		for(int step = 0; step < resultL.size(); step++)
			resultArray[step] = resultL.get(step);

		// Clearing the local map has no effect on the returned array.
		childTPM.clear();
		return resultArray;		
	}

	/**
	 * Collects the distinct requirement links, in the project area, attached to any step of one
	 * manual script state, reading snapshot links when the versioned script's revision is above 0.
	 * Summaries are set to the placeholder "Loading..." for the caller to fill in.
	 */
	@Override
	public CalmLinkDTO[] getCalmRequirementLinksForTestScriptFromSteps(ParametersGetTestScriptCalmReqs params)
			throws TeamRepositoryException {
		if (logger != null)
            logger.traceEntry(CLAZZ, "getCalmRequirementLinksForTestScriptFromSteps");
		
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
	    	ILinkService linkSvc  = (ILinkService)this.getService(ILinkService.class);
	    	IExecutionScriptService scriptService = (IExecutionScriptService) getService(IExecutionScriptService.class);
	    	
	    	// Returns an empty array rather than null, unlike the deprecated per-step method.
	    	if (params.execItemUUID == null || params.execItemStateUUID == null || params.versionedItemUUID == null) {
	    		return new CalmLinkDTO[0];
	    	}
	    	
	    	IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE
					.createItemHandle(UUID.valueOf(params.execItemUUID),
							UUID.valueOf(params.execItemStateUUID));
	    	
	    	IExecutionScript script = (IExecutionScript) rSvc.fetchState(
	    			scriptStateH, null);
	    	
	    	if (script instanceof IManualExecutionScript) {
	    		
	    		IManualExecutionScript _script =(IManualExecutionScript) script;
	    		
	    		IManualExecutionScriptStepLookupService lookService = (IManualExecutionScriptStepLookupService)this.getService(IManualExecutionScriptStepLookupService.class);
	    		IManualExecutionScriptStepLookup lookup = lookService
	    			.findScriptStepLookupByScript_StateId(
	    					_script, UUID.valueOf(params.execItemStateUUID));
	    	
	    		List<IExecutionElement2Helper> elem2helpers = lookup
	    			.getElement2Helpers();
	    		
	    		HashMap<String, CalmLinkDTO> resultSet = new HashMap<String, CalmLinkDTO>(); 

	    		for (int i = 0; i < elem2helpers.size();i++) {
	    			
	    			IExecutionElement2Helper elem2helper = elem2helpers.get(i);
	    			IExecutionElement2Handle element = elem2helper.getElement2();
	    			UUID stepStateId = elem2helper.getElement2StateIdentifier();
	    			
	    			IProjectAreaHandle projAreaHandle = null;
	    			
	    			// A null process area falls back to the project area of the script's own
	    			// process area; the requirement filter below still compares against
	    			// params.processArea.
	    			if( params.processArea != null )
	    				projAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
	    			else {
	    				projAreaHandle = ((IProcessArea)rSvc.fetchItem(script.getProcessArea(), null)).getProjectArea();
	    			}
	    			// Looked up once per step with the same arguments, so every step repeats this
	    			// query.
	    			IVersionedExecutionScript vScript = scriptService.findVersionedExecutionScriptByItemIdByExecutionScript(params.versionedItemUUID,
							params.execItemUUID, params.execItemStateUUID, projAreaHandle);
	    			
	    			// A revision above 0 is treated as a snapshot; revision 0 reads live step
	    			// links.
	    			boolean isSnapshot = vScript.getRevision() > 0;
	    			
	    			List<ILink> existingCalmReqLinks = null;
					if(!isSnapshot) {
		    			
		    			existingCalmReqLinks = findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", element, linkSvc);
		    		} else {
		    			
		    			// For snapshots the step is addressed by its state id through a
		    			// StateHandle, and links of the snapshot link type are read from it.
		    			StateHandle fakeHandle = new StateHandle(stepStateId, IExecutionElement2.ITEM_TYPE);
		    			existingCalmReqLinks = findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot", fakeHandle, linkSvc);
		 
		    		}
	    			
	    			
	    			
	    			for(ILink link : existingCalmReqLinks){
	    				IReference target = link.getTargetRef(); 
	    				if(target.isURIReference()) {
	    					continue;
	    				}else{
	    					IItemHandle requirementHandle = (IItemHandle)(link).getTargetRef().resolve();
	    					ICalmRequirement requirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
	    					// The map removes repeats by calm link, so a requirement linked from
	    					// several steps is returned once.
	    					if (requirement.getProjectArea().getItemId().getUuidValue().equals(params.processArea) && !resultSet.containsKey(requirement.getCalmLink())){
	    						CalmLinkDTO dto = RestFactory.eINSTANCE.createCalmLinkDTO();
	    						dto.setUri(requirement.getCalmLink());	    					
	    						dto.setSummary("Loading...");
	    						resultSet.put(requirement.getCalmLink(), dto);
	    					}
	    				}	
	    			}
	    			
	    		}
	    		return resultSet.values().toArray(new CalmLinkDTO[resultSet.size()]);
	    		
	    	}else{
	    		if (logger != null)
	    	           logger.trace(CLAZZ, "getCalmRequirementLinksForTestScriptFromSteps",  com.ibm.rqm.integration.service.Util.paramsToString(new Object[]{
	    	                        params.execItemUUID, params.execItemStateUUID, params.processArea }));
	    	}
			return new CalmLinkDTO[0];
	}
	
	/**
	 * Adds to currentReqtMap the requirement links of every step in one manual script state, as
	 * getCalmRequirementLinksForTestScriptFromSteps does, and returns that same map. When a step
	 * has no links and checkKeywordScript is true, it recurses into the keyword's manual script
	 * with the flag off, so nesting stops after one level.
	 */
	private HashMap<String, CalmLinkDTO> getReqtsForScript (
			String versionableItemId, String execItemUUID, String execItemStateUUID, String processArea, HashMap<String, CalmLinkDTO> currentReqtMap, boolean checkKeywordScript) throws TeamRepositoryException {
		
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
	    	ILinkService linkSvc  = (ILinkService)this.getService(ILinkService.class);
	    	IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
	    	
	    	IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE
					.createItemHandle(UUID.valueOf(execItemUUID),
							UUID.valueOf(execItemStateUUID));
	    	
	    	IExecutionScript script = (IExecutionScript) rSvc.fetchState(
	    			scriptStateH, null);
	    	
	    	// A script state that is not manual leaves the map unchanged.
	    	if (script instanceof IManualExecutionScript) {
	    		
	    		IManualExecutionScript _script = (IManualExecutionScript) script;
	    		
	    		IManualExecutionScriptStepLookupService lookService = (IManualExecutionScriptStepLookupService)this.getService(IManualExecutionScriptStepLookupService.class);
	    		IManualExecutionScriptStepLookup lookup = lookService
	    			.findScriptStepLookupByScript_StateId(
	    					_script, UUID.valueOf(execItemStateUUID));
	    	
	    		List<IExecutionElement2Helper> elem2helpers = lookup
	    			.getElement2Helpers();
	    		
	    		for (int i = 0; i < elem2helpers.size();i++) {
	    			
	    			IExecutionElement2Helper elem2helper = elem2helpers.get(i);
	    			IExecutionElement2Handle element = elem2helper.getElement2();
	    			UUID stepStateId = elem2helper.getElement2StateIdentifier();
	    			
	    			IProjectAreaHandle projAreaHandle = null;
	    			
	    			if( processArea != null )
	    				projAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processArea), null);
	    			else {
	    				projAreaHandle = ((IProcessArea)rSvc.fetchItem(script.getProcessArea(), null)).getProjectArea();
	    			}
	    			IVersionedExecutionScript vscript = scriptSvc.findVersionedExecutionScriptByItemIdByExecutionScript(versionableItemId,
							execItemUUID, execItemStateUUID, projAreaHandle);
	    			
	    			boolean isSnapshot = vscript.getRevision() > 0;
	    			
	    			List<ILink> existingCalmReqLinks = null;
					if(!isSnapshot) {
		    			
		    			existingCalmReqLinks = findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", element, linkSvc);
		    		} else {
		    			
		    			StateHandle fakeHandle = new StateHandle(stepStateId, IExecutionElement2.ITEM_TYPE);
		    			existingCalmReqLinks = findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot", fakeHandle, linkSvc);
		 
		    		}

	    			for(ILink link : existingCalmReqLinks){
	    				IReference target = link.getTargetRef(); 
	    				if(target.isURIReference()) {
	    					continue;
	    				}else{
	    					IItemHandle requirementHandle = (IItemHandle)(link).getTargetRef().resolve();
	    					ICalmRequirement requirement = (ICalmRequirement) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
	    					// Entries already in the shared map are kept, so the first script that
	    					// reports a link supplies its DTO.
	    					if (requirement.getProjectArea().getItemId().getUuidValue().equals(processArea) && !currentReqtMap.containsKey(requirement.getCalmLink())){
	    						CalmLinkDTO dto = RestFactory.eINSTANCE.createCalmLinkDTO();
	    						dto.setUri(requirement.getCalmLink());
	    						dto.setSummary("Loading...");
	    						currentReqtMap.put(requirement.getCalmLink(), dto);
	    					}
	    				}	
	    			}
	    			
	    			// couldn't find any references, so lets check if there is any keyword underneath
	    			// this only goes one more level 'deep' just to be safe / no infinite loops
	    			if( existingCalmReqLinks.size() == 0 && checkKeywordScript ) {
	    				
	    			    // The step item is fetched only when its keyword has to be followed.
	    			    IExecutionElement2 element2 = (IExecutionElement2) rSvc.fetchItem(element, null);	    			    
	    			    IItemHandle kwHandle = element2.getKeyword();
	    			    if( kwHandle != null ) {
	    			        Keyword kw = (Keyword) rSvc.fetchItem(kwHandle, null);
	    			        IVersionedExecutionScriptHandle vScriptH = kw.getVManualScript();	    			        
	    			        IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
	    			        IExecutionScriptHandle scriptH = vScript.getExecutionScript();
	    			        IExecutionScript exeScript = (IExecutionScript) rSvc.fetchItem(scriptH, null);
	    			        // Reads the keyword script's state fetched through its versioned
	    			        // script's execution script handle, not a particular snapshot state.
	    			        this.getReqtsForScript(vScript.getItemId().getUuidValue(), exeScript.getItemId().getUuidValue(), exeScript.getStateId().getUuidValue(), processArea, currentReqtMap, false);
	    			    }
	    			   
	    			}
	    			
	    		}
	    		return currentReqtMap;
	    		
	    	}

	    return currentReqtMap;
	}
	
	/**
	 * Parses a JSON array of script identifiers and merges the requirement links of all listed
	 * scripts into one result without repeats, following keyword scripts one level deep.
	 */
	@Override
	public CalmLinkDTO[] getCalmRequirementLinksForTestScripts(ParametersGetTestScriptsCalmReqs params)
			throws TeamRepositoryException {
		if (logger != null)
            logger.traceEntry(CLAZZ, "getCalmRequirementLinksForTestScripts");

	    	// Null or empty JSON returns an empty array.
	    	if (params.execItemJson == null || params.execItemJson.equals("")) {
	    		return new CalmLinkDTO[0];
	    	}
	    	
	    	HashMap<String, CalmLinkDTO> resultMap = new HashMap<String, CalmLinkDTO>();
	    	
	    	try {
	    		
	    		// Each array element must be a JSON object; an I/O failure while parsing is
	    		// rethrown wrapped in TeamRepositoryException.
	    		JSONArray addedStepArray = JSONArray.parse(new StringReader(params.execItemJson));
	    		
	    		
	    		for (Object jsonObj : addedStepArray) {
	    			JSONObject commandObject = (JSONObject) jsonObj;
	    			
	    			// Each object supplies the execItemUUID, execItemStateUUID and versionedItemId
	    			// keys.
	    			String execItemUUID=RestUtils.getString(commandObject, "execItemUUID");
	    			String execItemStateUUID=RestUtils.getString(commandObject, "execItemStateUUID");
	    			String versionedItemId = RestUtils.getString(commandObject, "versionedItemId");
	    			// The same map passes through every call, so links found for earlier scripts
	    			// are not added again.
	    			resultMap = getReqtsForScript(versionedItemId, execItemUUID, execItemStateUUID, params.processArea, resultMap, true);
	    			
	    		}
	    		
	    	} catch (IOException e) {
	    	    throw new TeamRepositoryException(e);
	    	} 
	    	
		   	return resultMap.values().toArray(new CalmLinkDTO[resultMap.size()]);
	    	
	}
	
}
