/*
 * Exposes REST operations that tie test artifacts (test cases, manual script steps, test plans) to
 * requirement items that are stored locally and keyed by their external link URI. Read operations
 * look requirements up by test case, test plan, script or URI and turn them into DTOs that carry
 * risk, status and, when enabled, link validity. Write operations create or restore requirement
 * items, add, replace or delete typed links, record risk ratings, update modified times and edit a
 * rich-text section of test cases. The static tracer and the cached link service are set in
 * activate and cleared in deactivate, so activate must run before any request.
 */
package com.ibm.rqm.requirement.service.internal.rest;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.StateHandle;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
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
import com.ibm.rqm.planning.common.ITestCaseHandle;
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
import com.ibm.team.repository.common.ItemNotFoundException;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Services and helpers such as getService, createProjectAreaHandle, getItemService, fromIContent
 * and createIContent are inherited, and every method reaches the platform through them. The link
 * type strings used below are the contract between steps, test cases, requirements and risks, so a
 * rename here must match the data already stored.
 */
public class CalmRequirementRestService extends TestArtifactRestCommon
		implements ICalmRequirementRestService {

	/**
	 * Static, so one tracer is shared by all instances. It stays null until activate runs and goes
	 * back to null in deactivate, which is why most trace calls first check it for null.
	 */
	private static ITracer logger = null;
	private final static Class<CalmRequirementRestService> CLAZZ = CalmRequirementRestService.class;

	/**
	 * Cached in activate and used directly only by postCalmRequirementToScriptStep and
	 * postDeleteRequirementsFromTestStep. The other methods look the link service up again on each
	 * call, so only those two depend on activate having run.
	 */
	private ILinkService linkService = null;

	@Override
	protected void activate() {
		super.activate();
		logger = RlmTracer.getTracer("com.ibm.rqm.requirement.service");
		this.linkService = (ILinkService) getService(ILinkService.class);
	}

	@Override
	protected void deactivate() {
		// Clearing the static tracer makes later trace calls behind a null check do nothing once
		// the component is shut down.
		if (logger != null) {
			logger = null;
		}
		super.deactivate();
	}

	/**
	 * Writes one validity value for one test case and its requirement URLs, then returns that test
	 * case's requirements as read back by getCalmRequirements. It returns null, and writes
	 * nothing, when the project area does not have PLE multi-stream enabled or when validity is
	 * switched off for the given global configuration.
	 */
	@Override
	public CalmRequirementDTO[] postTestCaseRequirementValidity(ParamPostTestCaseValidity params)
			throws TeamRepositoryException {

		// The project area id arrives as a string. UUID.valueOf turns it into a handle, and no
		// fetch is needed for the settings check.
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.processArea),
				null);

		ISettingsService settingsService = (ISettingsService) this.getService(ISettingsService.class);

		if (settingsService.isPLEMultiStreamEnabled(projectArea)) {
			boolean isValidityEnabled = PlanningRestUtil.isValidityEnabled(
					(IOptionRestService) this.getService(IOptionRestService.class),
					(IValidityConfigurationService) this
							.getService(IValidityConfigurationService.class),
					(IQualityManagerConfigurationExecutionService) this
							.getService(IQualityManagerConfigurationExecutionService.class),
					projectArea.getItemId(),
					params.gcUrl);

			// ONly proceed if Validity is enabled
			if (isValidityEnabled) {

				// Copies the request field by field into the validity service's own parameter
				// type. The comment is copied only when it is set, so an empty comment leaves the
				// default in place.
				IValidityRestService.ParamPostValidity validityParam = new IValidityRestService.ParamPostValidity();
				validityParam.testArtifactVersionableItemId = params.testArtifactVersionableItemId;
				validityParam.gcUrl = params.gcUrl;
				validityParam.processArea = params.processArea;
				validityParam.requirementURLs = params.requirementURLs;
				validityParam.validity = params.validity;
				validityParam.useFunctionalUser = params.useFunctionalUser;
				if(RestUtils.isParameterSet(params.comment)){
					validityParam.comment = params.comment;
				}

				((IValidityRestService) this.getService(IValidityRestService.class)).postTestCaseRequirementValidity(validityParam);

				// Return the updated requirements of the test case
				ICalmRequirementRestService.ParametersGetCalmRequirementsByTestCase testCaseParam = new ICalmRequirementRestService.ParametersGetCalmRequirementsByTestCase();
				// The versionable item id of the test artifact is reused as the test case item id,
				// so the read-back shows the validity that was just written. Note that this
				// read-back is gated by isPLEEnabled, not the multi-stream check used above.
				testCaseParam.processArea = params.processArea;
				testCaseParam.testCaseItemId = params.testArtifactVersionableItemId;
				testCaseParam.gcUrl = params.gcUrl;

				return this.getCalmRequirements(testCaseParam);
			}
		}
		return null;
	}

	/**
	 * Applies one validity value to every requirement linked to each listed test case, in one bulk
	 * call. Nothing is written when PLE multi-stream or validity is off, or when none of the test
	 * cases has a linked requirement.
	 */
	@Override
	public void postTestCasesRequirementValidities(ParamPostBulkTestCaseValidity params)
			throws TeamRepositoryException {

		// The gcUrl and project area are copied before the feature checks, but the object is only
		// sent once the checks pass and at least one requirement exists.
		IValidityRestService.ParamPostBulkValidity validityParams = new IValidityRestService.ParamPostBulkValidity();
		validityParams.gcUrl = params.gcUrl;
		validityParams.processArea = params.processArea;

		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.processArea),
				null);

		ISettingsService settingsService = (ISettingsService) this.getService(ISettingsService.class);

		if (settingsService.isPLEMultiStreamEnabled(projectArea)) {
			boolean isValidityEnabled = PlanningRestUtil.isValidityEnabled(
					(IOptionRestService) this.getService(IOptionRestService.class),
					(IValidityConfigurationService) this
							.getService(IValidityConfigurationService.class),
					(IQualityManagerConfigurationExecutionService) this
							.getService(IQualityManagerConfigurationExecutionService.class),
					projectArea.getItemId(),
					params.gcUrl);
			if (isValidityEnabled) {
				IRequirementService reqSvc = this.getRequirementService();
				IValidityRestService vSvc = (IValidityRestService)this.getService(IValidityRestService.class);
				List<String> testCaseItemIds = new ArrayList<>();
				List<String> requirementUrls = new ArrayList<>();

				// Builds two parallel lists with one entry per (test case, requirement) pair. For
				// example, test case A with requirements r1 and r2 plus test case B with r3 gives
				// ids [A, A, B] and URLs [r1, r2, r3].
				for (String testCaseItemId : params.testArtifactVersionableItemIds) {
					ICalmRequirement[] calmRequirements = reqSvc.findCalmRequirementsByTestCaseItemID(UUID.valueOf(testCaseItemId));

					for (ICalmRequirement calmRequirement : calmRequirements) {
						testCaseItemIds.add(testCaseItemId);
						requirementUrls.add(calmRequirement.getCalmLink());
					}
				}

				if (requirementUrls.size() == 0) {
					// No requirements have been found for the provided test cases, exit immediately
					return;
				}

				// The validities array is sized to the pair count, and every slot gets the single
				// requested value. With three pairs and validity v the array is [v, v, v], so
				// index i matches test case i and URL i.
				int validityCount = testCaseItemIds.size();
				validityParams.testArtifactVersionableItemIds = testCaseItemIds.toArray(new String[testCaseItemIds.size()]);
				validityParams.requirementURLs = requirementUrls.toArray(new String[requirementUrls.size()]);
				validityParams.useFunctionalUser = params.useFunctionalUser;
				validityParams.validities = new int[validityCount];
				for (int i = 0; i < validityCount; i++) {
					validityParams.validities[i] = params.validity;
				}
				if(RestUtils.isParameterSet(params.comment)){
					validityParams.comment = params.comment;
				}

				vSvc.postTestCasesRequirementsValidity(validityParams);
			}
		}
	}

	/**
	 * Returns one DTO per distinct requirement link of a test case, built by requirementToDTO.
	 * When PLE is enabled, validity is enabled and there is at least one requirement, each DTO
	 * also gets validity data from the validity service. If that service fails, every DTO gets a
	 * fallback value instead and the method still returns normally.
	 */
	@Override
	public CalmRequirementDTO[] getCalmRequirements(ParametersGetCalmRequirementsByTestCase params)
			throws TeamRepositoryException {
		if (logger != null) {
			logger.trace(CLAZZ, "getCalmRequirements", //$NON-NLS-1$
					Util.paramsToString(
							new Object[] { params.testCaseItemId, params.processArea }));
		}
		// Test case requirements are looked up by the test case item id. The project area only
		// controls the feature checks further down.
		ICalmRequirement[] calmRequirements = this.getRequirementService().findCalmRequirementsByTestCaseItemID(
				UUID.valueOf(params.testCaseItemId));

		// Get the process area for later use
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.processArea),
				null);
		boolean isValidityEnabled = false;

		// A null result from the requirement service counts as zero requirements, so the validity
		// branch is skipped.
		int length = calmRequirements != null ? calmRequirements.length : 0;

		Map<String, CalmRequirementDTO> requirementMap = new HashMap<>();

		// The map is keyed by the calm link. When two requirement items share a link, the later
		// one overwrites the earlier, and only one DTO per link is returned.
		for (ICalmRequirement requirement : calmRequirements) {
			CalmRequirementDTO dto = this.requirementToDTO(requirement);
			requirementMap.put(dto.getCalmLink(), dto);
		}

		// Only proceed with Validity calculation if PLE and Validity are enabled, and if there are requirements
		if (((ISettingsService) this.getService(ISettingsService.class)).isPLEEnabled(projectArea) &&
				length > 0) {
			isValidityEnabled = PlanningRestUtil.isValidityEnabled(
					(IOptionRestService) this.getService(IOptionRestService.class),
					(IValidityConfigurationService) this
							.getService(IValidityConfigurationService.class),
					(IQualityManagerConfigurationExecutionService) this
							.getService(IQualityManagerConfigurationExecutionService.class),
					projectArea.getItemId(),
					params.gcUrl);

			if (isValidityEnabled) {
				IValidityRestService vSvc = (IValidityRestService) this.getService(IValidityRestService.class);
				IValidityRestService.ParamGetValidity validityParams = new IValidityRestService.ParamGetValidity();
				validityParams.testArtifactVersionableItemId = params.testCaseItemId;
				validityParams.processArea = params.processArea;
				validityParams.gcUrl = params.gcUrl;
				validityParams.useFunctionalUser = params.useFunctionalUser;

				// The URL array follows the service's order of requirements. The fallback loop in
				// the catch block walks the same array, so both paths cover the same set of links.
				validityParams.requirementURLs = new String[length];
				for(int i = 0; i < length; i++) {
					validityParams.requirementURLs[i] = calmRequirements[i].getCalmLink();
				}

				try {
					IValidityClientService.ValidityInfoWithMetadata []validityInfos = vSvc.getTestCaseLinkValidity(validityParams);

					// Iterate over each ValidityInfo and update the corresponding CalmRequirementDTO if the targetConceptId matches
					for (IValidityClientService.ValidityInfoWithMetadata info : validityInfos) {
						// Each returned record is matched back through its targetConceptId. A
						// record whose target is not a known calm link is ignored, and a
						// requirement with no matching record keeps a DTO without validity.
						if (info != null) {
							String calmLink = info.targetConceptId;

							CalmRequirementDTO dto = requirementMap.get(calmLink);

							// If there is something for the provided key, update it with the validity info
							if (dto != null) {
								ValidityDTO validityDto = RestFactory.eINSTANCE.createValidityDTO();
								validityDto.setValidity(info.status);
								if (info.validityDescription != null) {
									validityDto.setComment(info.validityDescription);
								}
								if (info.user != null) {
									validityDto.setUser(info.user);
								}
								if (info.date != null) {
									// The modified time is sent as epoch milliseconds in a string,
									// such as "1700000000000", not as a formatted date.
									validityDto.setModified(Long.toString(info.date.getTime()));
								}

								dto.setValidity(validityDto);
							}
						}
					}
				} catch (Exception e) {
					// Fail gracefully if getting the requirement validities failed, but log a warning
					LogUtils.warning("com.ibm.rqm.integration.service", //$NON-NLS-1$
							e,
							"VALIDITY_CALCULATION_WARNING", //$NON-NLS-1$
							new Object[0]);

					// Instead of leaving the validity out entirely, set a fallback validity.
					for (int i = 0; i < length; i++) {
						CalmRequirementDTO dto = requirementMap.get(validityParams.requirementURLs[i]);

						if (dto != null) {
							ValidityDTO validityDto = RestFactory.eINSTANCE.createValidityDTO();
							validityDto.setValidity(4);
							dto.setValidity(validityDto);
						}
					}
				}
			}
		}

		// The array is sized by the map, so requirements sharing a calm link appear once. The order
		// follows the HashMap, not the service result.
		CalmRequirementDTO[] result = new CalmRequirementDTO[requirementMap.size()];

		// The keys are copied into an array in HashMap iteration order. Clients must not rely on
		// this order matching the order the requirement service returned.
		Set<String> requirementSet = requirementMap.keySet();
		int index = 0;

		for (String req : requirementSet) {
			result[index++] = requirementMap.get(req);
		}

		return result;
	}

	/**
	 * Returns one DTO per requested test case id, in request order, with each requirement's
	 * validity and a combined validity for the test case. When PLE multi-stream or validity is
	 * off, or no ids are given, it returns an empty array instead.
	 */
	@Override
	public TestCaseRequirementValidityDTO[] postGetTestCasesValidity(ParametersTestCasesvalidity params)
			throws TeamRepositoryException {
		if (logger != null) {
			logger.trace(CLAZZ, "getTestCasesValidity", //$NON-NLS-1$
					Util.paramsToString(
							new Object[] { params.testCaseItemIds, params.processArea }));
		}

		List<TestCaseRequirementValidityDTO> dtos = new ArrayList<>();

		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.processArea),
				null);
		boolean isValidityEnabled = false;

		if (((ISettingsService) this.getService(ISettingsService.class)).isPLEMultiStreamEnabled(projectArea)) {
			isValidityEnabled = PlanningRestUtil.isValidityEnabled(
					(IOptionRestService) this.getService(IOptionRestService.class),
					(IValidityConfigurationService) this
							.getService(IValidityConfigurationService.class),
					(IQualityManagerConfigurationExecutionService) this
							.getService(IQualityManagerConfigurationExecutionService.class),
					projectArea.getItemId(),
					params.gcUrl);
		}

		int tcLength = 0;

		// A null id array is treated as empty, so the method returns an empty array without
		// calling any service.
		if (params.testCaseItemIds != null) {
			tcLength = params.testCaseItemIds.length;
		}

		// Only proceed with Validity calculation if PLE and Validity and both enabled, and if there are test cases
		if (isValidityEnabled && tcLength != 0) {
			IRequirementService reqSvc = this.getRequirementService();
			IValidityRestService vSvc = (IValidityRestService)this.getService(IValidityRestService.class);
			IValidityRestService.ParamGetBulkValidity validityParams = new IValidityRestService.ParamGetBulkValidity();
			validityParams.processArea = params.processArea;
			validityParams.gcUrl = params.gcUrl;
			validityParams.useFunctionalUser = params.useFunctionalUser;
			List<String> testCaseItemIds = new ArrayList<>();
			List<String> requirementUrls = new ArrayList<>();

			// Builds the same parallel (test case, requirement URL) lists as the bulk post, so the
			// bulk read returns records for exactly those pairs.
			for (String testCaseItemId : params.testCaseItemIds) {
				ICalmRequirement[] calmRequirements = reqSvc.findCalmRequirementsByTestCaseItemID(UUID.valueOf(testCaseItemId));

				for (ICalmRequirement calmRequirement : calmRequirements) {
					testCaseItemIds.add(testCaseItemId);
					requirementUrls.add(calmRequirement.getCalmLink());
				}
			}

			// Setup a mapping between test case id and Validity status
			Map<String, List<CalmRequirementDTO>> testCaseRequirementvalidityMap = new HashMap<>();

			// When no listed test case has any requirement, the bulk validity call is skipped and
			// the map stays empty.
			if(testCaseItemIds.size() > 0) {
				// Fetch validity for the processed test case item ids and requirement uris
				validityParams.testArtifactVersionableItemIds = testCaseItemIds.toArray(new String[testCaseItemIds.size()]);
				validityParams.requirementURLs = requirementUrls.toArray(new String[requirementUrls.size()]);
				IValidityClientService.ValidityInfoWithMetadata []validityInfos = vSvc.getTestCasesLinkValidities(validityParams);

				for (IValidityClientService.ValidityInfoWithMetadata validityInfo : validityInfos) {
					// The test case id is taken as every character after the position
					// nthOccurrence reports for the eighth '/' in sourceConceptId. This extracted
					// text must equal the requested ids exactly, because the map built below is
					// later read with those ids.
					String tcItemId = validityInfo.sourceConceptId.substring(
							ValidityUtil.nthOccurrence(validityInfo.sourceConceptId, '/', 8) + 1,
							validityInfo.sourceConceptId.length());

					ValidityDTO validityDto = RestFactory.eINSTANCE.createValidityDTO();
					validityDto.setValidity(validityInfo.status);

					if (validityInfo.validityDescription != null) {
						validityDto.setComment(validityInfo.validityDescription);
					}
					if (validityInfo.user != null) {
						validityDto.setUser(validityInfo.user);
					}
					if (validityInfo.date != null) {
						validityDto.setModified(Long.toString(validityInfo.date.getTime()));
					}

					// Groups the validity records by the extracted test case id, creating the list
					// the first time an id is seen. Every record becomes a bare requirement DTO
					// that holds only the link and the validity.
					List<CalmRequirementDTO> reqValidityDtos = testCaseRequirementvalidityMap.get(tcItemId);
					CalmRequirementDTO reqValidityDto = RestFactory.eINSTANCE.createCalmRequirementDTO();
					reqValidityDto.setCalmLink(validityInfo.targetConceptId);
					reqValidityDto.setValidity(validityDto);

					if (reqValidityDtos == null) {
						reqValidityDtos = new ArrayList<CalmRequirementDTO>();
						testCaseRequirementvalidityMap.put(tcItemId, reqValidityDtos);
					}
					reqValidityDtos.add(reqValidityDto);
				}
			}

			// Create the DTOs and populate the test cases with their validity
			for(String tcItemId : params.testCaseItemIds) {
				TestCaseRequirementValidityDTO dto = RestFactory.eINSTANCE.createTestCaseRequirementValidityDTO();
				dto.setTestCaseVersionableItemId(tcItemId);
				List<CalmRequirementDTO> reqValidityDtos = testCaseRequirementvalidityMap.get(tcItemId);

				if(reqValidityDtos != null && reqValidityDtos.size() != 0) {
					// Combines the requirement statuses into one value, starting at 1. A 4 always
					// wins, a 2 replaces anything but 4, and a 3 replaces only 1. So [3, 2, 1]
					// gives 1→3→2→2, [2, 3] stays 2, [4, 2] stays 4, and an empty-looking [1, 1]
					// stays 1.
					int tcValidity = 1;

					for(CalmRequirementDTO reqValidityDto : reqValidityDtos) {
						int validity = reqValidityDto.getValidity().getValidity();

						if(validity == 3 &&
								tcValidity == 1) {
							tcValidity = 3;
						} else if(validity == 2 &&
								tcValidity != 4) {
							tcValidity = 2;
						} else if(validity == 4) {
							tcValidity = 4;
						}

						dto.getRequirementValidities().add(reqValidityDto);
					}
					dto.setValidity(tcValidity);

				} else if(testCaseItemIds.contains(tcItemId)){
					dto.setValidity(3);
				}

				dtos.add(dto);
			}

			// Both return points build the array from the same list. On the disabled path that
			// list is still empty.
			return dtos.toArray(new TestCaseRequirementValidityDTO[dtos.size()]);
		}

		return dtos.toArray(new TestCaseRequirementValidityDTO[dtos.size()]);
	}

	/**
	 * Returns one DTO per requirement the service finds for the test plan, in service order and
	 * without validity data. Unlike getCalmRequirements, requirements that share a calm link are
	 * not merged here.
	 */
	@Override
	public CalmRequirementDTO[] getCalmRequirementsByTestPlan(ParametersGetCalmRequirementsByTestPlan params)
			throws TeamRepositoryException {

		if (logger != null) {
			logger.trace(CLAZZ, "getCalmRequirementsByTestPlan", //$NON-NLS-1$
					Util.paramsToString(
							new Object[] { params.testPlanItemId, params.processArea }));
		}
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);

		ICalmRequirement[] calmRequirements = this.getRequirementService().findCalmRequirementsByTestPlanItemID(
				UUID.valueOf(params.testPlanItemId), projectArea);

		CalmRequirementDTO[] result = new CalmRequirementDTO[calmRequirements.length];

		for (int i = 0; i < calmRequirements.length; i++) {
			result[i] = this.requirementToDTO(calmRequirements[i]);
		}

		return
				result;
	}

	/**
	 * Builds the DTO shared by the read methods: the link, a text summary of the risks, the status
	 * name in lower case, the internal item id and, when a risk item is linked, that risk's UUID.
	 * Locale.ROOT keeps the lower-casing the same whatever the server locale, so a name such as
	 * ARCHIVED always becomes archived.
	 */
	private CalmRequirementDTO requirementToDTO(ICalmRequirement req)
			throws TeamRepositoryException {
		CalmRequirementDTO itemDTO = RestFactory.eINSTANCE.createCalmRequirementDTO();
		itemDTO.setCalmLink(req.getCalmLink());
		itemDTO.setRisk(this.getRiskAssessmentValue(req));
		itemDTO.setStatus(req.getStatusTrace().toString().toLowerCase(Locale.ROOT));
		itemDTO.setInternalId(req.getItemId());

		// add risk item id if any
		IRiskHandle risk = getCalmReqRelatedRisk(req.getItemId());
		if (risk != null) {
			itemDTO.setRiskItemID(risk.getItemId().getUuidValue());
		}

		return itemDTO;
	}

	/**
	 * Links a test case to the requirement with the given URI and ensures there is exactly one
	 * such link from that test case. It reuses the first matching requirement item, restoring it
	 * to NEW if it was archived, or creates one. An existing link from the same test case is
	 * replaced by a fresh link with the same source reference; otherwise a new link from the
	 * versioned test case is added.
	 */
	@Override
	public void postCalmRequirement(ParametersPostCalmReq params)
			throws TeamRepositoryException {
		if (logger != null) {
			logger.trace(CLAZZ, "postCalmRequirement", //$NON-NLS-1$
					Util.paramsToString(
							new Object[] { params.testCaseItemId, params.internalReqURI, params.processArea }));
		}

		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);

		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(params.processArea);
		ICalmRequirement calmRequirement = null;

		// Only the first handle of the lookup is used. If more than one item matches the URI, the
		// others are ignored.
		List<IItemHandle> page = ((IRequirementService) this.getService(IRequirementService.class)).findRequirementsBasedonURI(params.internalReqURI, projectAreaHandle);

		if (page != null && page.size() > 0) {
			IItemHandle handle = page.get(0);
			try{
				// A missing item is swallowed here, so calmRequirement stays null. Execution then
				// reaches the creation branch, and the method creates a new requirement item
				// instead of failing.
				calmRequirement = (ICalmRequirement) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
			}
			catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

			}

			if (calmRequirement == null) {
				// This block only builds a debug message about the missing requirement. A test
				// case id that does not parse as a UUID simply skips the message.
				if (log.isDebugEnabled() && (params.testCaseItemId != null)) {
					UUID itemId = null;
                    try {
                        itemId = UUID.valueOf(params.testCaseItemId);
                    } catch (IllegalArgumentException ex) {
                    	// do nothing for exceptional case
                    }
                    if (itemId != null) {
                		ITestCaseHandle tch = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(itemId, null);

                		ITestCase testcase = null;
                		try{
                			testcase = (ITestCase) rSvc.fetchItem(tch, IRepositoryItemService.COMPLETE);
                		}
                		catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

                		}
    					String s = null;
	    				if (testcase == null) {
	                		s = CommonUtils.getMissingCalmRequirementMessage(tch);
	    				} else {
	                		s = CommonUtils.getMissingCalmRequirementMessage(testcase.getProcessArea(),
	                				testcase.getItemType(),
	                				testcase.getName(),
	                				testcase.getId(),
	                				rSvc);
	    				}
						log.debug(s);
                    }
				}
			}

			else if (StatusTraceType.ARCHIVED_LITERAL.equals(calmRequirement.getStatusTrace())) {
				// Change the requirement status to new if the requirement has been associated with a new test case.
				ICalmRequirement reqCopy = (ICalmRequirement) calmRequirement.getWorkingCopy();
				reqCopy.setStatusTrace(StatusTraceType.NEW_LITERAL);

				((IRepositoryItemService)this.getService(IRepositoryItemService.class)).saveItemInTxn(reqCopy);

				// Fetches again after the save so that the handle used for the links below comes
				// from the saved NEW state, not from the stale archived copy.
				calmRequirement = (ICalmRequirement) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
			}
		}

		boolean found = false;
		ILinkService linkService = (ILinkService) getService(ILinkService.class);

		if (calmRequirement != null) {
			// Links are looked up by target with an empty comment. Only links of the testCase type
			// point at this requirement for this check.
			IReference target = IReferenceFactory.INSTANCE.createReferenceToItem(calmRequirement.getItemHandle(), "");  //$NON-NLS-1$
			ILink[] links = (ILink[]) linkService
					.findAuditableLinksByNamesByTarget(
							new String[] { "com.ibm.rqm.calmrequirement.linkType.testCase" }, target //$NON-NLS-1$
							);

			for (ILink link : links) {
				IReference reference = link.getSourceRef();
				IItemHandle source = (IItemHandle) reference.resolve();

				// If the link points from the given test case, replace it with a new link
				if (source.getItemId().getUuidValue().equals(params.testCaseItemId)) {
					ILink newLink = ILinkFactory.INSTANCE.createLink(
							"com.ibm.rqm.calmrequirement.linkType.testCase", //$NON-NLS-1$
							reference,
							target);

					// The replacement link is saved before the old one is deleted, and the loop
					// stops after the first match. Only one existing link from that test case is
					// replaced.
					linkService.saveAuditableLinkInTxn(newLink);
					((ILinkService) getService(ILinkService.class)).deleteAuditableLink(link);

					found = true;
					break;
				}
			}

		} else {
			// Reached when the URI matched nothing or the first match could not be fetched. The
			// new item is created with the fixed initial arguments shown, so the link below always
			// has a target.
			calmRequirement = this.getRequirementService().createCalmRequirment(params.internalReqURI, "0", "0", "NEW", projectAreaHandle); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		IReference target = IReferenceFactory.INSTANCE.createReferenceToItem(calmRequirement.getItemHandle(), "");  //$NON-NLS-1$

		if (!found) {
			// The source is a handle built from the request id and is not fetched, so an id that
			// names no versioned test case is not detected here.
			IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(IVersionedTestCase.ITEM_TYPE.createItemHandle(
					UUID.valueOf(params.testCaseItemId),
					null));

			ILink link = ILinkFactory.INSTANCE.createLink(
					"com.ibm.rqm.calmrequirement.linkType.testCase", //$NON-NLS-1$
					source,
					target);

			linkService.saveAuditableLinkInTxn(link);
		}

		if (logger!=null) {
			logger.trace(CLAZZ, "postCalmRequirement", //$NON-NLS-1$
					Util.paramsToString(
							new Object[] { params.testCaseItemId, params.internalReqURI, params.processArea }));
		}
	}

	/**
	 * Shared lookup used by postCalmRequirementToScriptStep. It returns the first item that
	 * matches the URI, restoring it from ARCHIVED to NEW and fetching it again, or creates a new
	 * item when nothing matches. Unlike postCalmRequirement, a failed fetch is not caught here and
	 * propagates to the caller.
	 */
	private ICalmRequirement getCalmRequirementByRequirementURI(String reqtURL, String processAreaUUID) throws TeamRepositoryException{
		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(processAreaUUID);
		ICalmRequirement calmRequirement = null;

		List<IItemHandle> page = ((IRequirementService) this.getService(IRequirementService.class)).findRequirementsBasedonURI(reqtURL, projectAreaHandle);

		if (page != null && page.size() > 0) {
			IItemHandle handle = page.get(0);
			calmRequirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);

			if (StatusTraceType.ARCHIVED_LITERAL.equals(calmRequirement.getStatusTrace())) {
				// Change the requirement status to new if the requirement has been associated.
				ICalmRequirement reqCopy = (ICalmRequirement) calmRequirement.getWorkingCopy();
				reqCopy.setStatusTrace(StatusTraceType.NEW_LITERAL);

				((IRepositoryItemService)this.getService(IRepositoryItemService.class)).saveItemInTxn(reqCopy);

				calmRequirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
			}
			return calmRequirement;
		}

		if (calmRequirement == null) {
			calmRequirement = this.getRequirementService().createCalmRequirment(reqtURL, "0", "0", "NEW", projectAreaHandle); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return calmRequirement;
	}

	/**
	 * Adds a testStep link from the given execution step to the requirement, creating or restoring
	 * the requirement first. No check is made for an existing identical link, so repeated calls
	 * add duplicate links.
	 */
	@Override
	public void postCalmRequirementToScriptStep(ParametersPostCalmReqToTestStep params) throws TeamRepositoryException {
		if (logger != null) {
			logger.trace(
					CLAZZ,
					"postCalmRequirementToScriptStep", //$NON-NLS-1$
					Util.paramsToString(new Object[] { params.testStepItemId, params.internalReqURI, params.processArea }));
		}

		// Find the requirement and create if it does not exist
		ICalmRequirement calmRequirement = this.getCalmRequirementByRequirementURI(params.internalReqURI, params.processArea);

		// Link summary, truncated
		String summary = params.summary == null ? "" : params.summary; //$NON-NLS-1$
		// The summary becomes the comment on the target reference. A null summary becomes empty
		// text before truncation, so truncateSmall never receives null.
		summary = StringUtils.truncateSmall(summary);

		IReference target = IReferenceFactory.INSTANCE.createReferenceToItem(calmRequirement.getItemHandle(), summary);

		IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE.createItemHandle(UUID.valueOf(params.testStepItemId), null);
		IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(sourceItem, "dummy comment"); //$NON-NLS-1$

		ILink link = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testStep", source, target); //$NON-NLS-1$
		// Uses the link service cached in activate, not a fresh lookup, so this fails if activate
		// has not run.
		this.linkService.saveAuditableLinkInTxn(link);

		if (logger != null) {
			logger.trace(
					CLAZZ,
					"postCalmRequirementToScriptStep", //$NON-NLS-1$
					Util.paramsToString(new Object[] { params.testStepItemId, params.internalReqURI, params.processArea }));
		}
	}

	/**
	 * Records a community rating for a requirement's risk and copies the resulting risk levels
	 * onto the requirement. The first call creates the risk item and its link; later calls add
	 * ratings to the existing risk.
	 */
	@Override
	public void postCalmRequirementRisk(ParamsPostArtifactRisk params) throws TeamRepositoryException {
		// An unset artifact id is rejected before any lookup, with an exception that has an empty
		// message.
		if (!RestUtils.isParameterSet(params.artifactItemId)) {
			throw new TeamRepositoryException(""); //$NON-NLS-1$
		}

		IRiskService riskSvc = (IRiskService)this.getService(IRiskService.class);
		ILinkService linkService = (ILinkService) this.getService(ILinkService.class);

		// get the current risk
		IItemHandle reqHandle = ICalmRequirement.ITEM_TYPE.createItemHandle(params.artifactItemId, null);
		IReference reqtRef = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);

		// Only the first requirement-to-risk link whose target is a risk item counts. Links to
		// other item types are skipped.
		Object[] linkObjs = linkService.findAuditableLinksByNamesBySource(new String[] { "com.ibm.rqm.risk.linkType.requirementToRisk" }, reqtRef); //$NON-NLS-1$

		IRiskHandle riskHandle = null;
		for (Object linkObj : linkObjs) {
			IReference target = ((ILink) linkObj).getTargetRef();
			if (target.isItemReference()) {
				IItemHandle itemHdl = ((IItemReference) target).getReferencedItem();
				if (IRisk.ITEM_TYPE.equals(itemHdl.getItemType())) {
					riskHandle = (IRiskHandle) itemHdl;
					break;
				}
			}
		}

		boolean isNewRisk = (riskHandle == null);

		// get the requirement object
		ICalmRequirement req = null;
		try {
			// The requirement is fetched as a working copy so it can be changed below. If it is
			// missing, the method returns quietly after a debug message, and no risk is created or
			// rated.
			req = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(reqHandle, null).getWorkingCopy();
		} catch (com.ibm.team.repository.common.ItemNotFoundException ex) {

		}
		if (req == null) {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("postCalmRequirementRisk - missing calmRequirement for item type ").append(params.artifactType).toString()); //$NON-NLS-1$
			}
			return;
		}

		if (!isNewRisk) { 	// add the community rating only if we already have a risk
			IRisk risk = ((IRiskService) this.getService(IRiskService.class)).addCommunityRating(riskHandle, params.ranking,
					params.comment, true);

			boolean isModified = false;

			String riskAttrVal = req.getRiskAssessment();
			// A stored null level is compared as empty text, so any computed level counts as a
			// change. For example, stored "3" against a computed level of 3 gives "3".equals("3"),
			// and no save happens for that field.
			String oldVal = (riskAttrVal != null ? riskAttrVal : new String());
			String newVal = Integer.toString(risk.getCalculatedRisk().getRiskLevel());
			if (!newVal.equals(oldVal)) {
				req.setRiskAssessment(newVal);
				isModified = true;
			}

			String comRiskAttrVal = req.getCommunityRisk();
			String oldCVal = (comRiskAttrVal != null ? comRiskAttrVal : new String());
			String newCVal = Integer.toString(risk.getCommunityRisk().getRiskLevel());
			if (!newCVal.equals(oldCVal)) {
				req.setCommunityRisk(newCVal);
				isModified = true;
			}
			// The requirement is saved only if at least one of the two levels changed. An
			// unchanged rating costs no requirement write.
			if (isModified) {
				((IRequirementService) this.getService(IRequirementService.class)).save(req);
			}
		} else {
			// create a new Risk item
			IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(req);
			// The new risk is created before the rating so that addCommunityRating has a handle to
			// rate. The requirement-to-risk link is saved after that, so later calls take the
			// existing-risk branch.
			riskHandle = riskSvc.createRisk(true);
			IRisk risk = ((IRiskService) this.getService(IRiskService.class)).addCommunityRating(riskHandle, params.ranking, params.comment, true);

			IReference target = IReferenceFactory.INSTANCE.createReferenceToItem(riskHandle, "Requirement Risk Assessment"); //$NON-NLS-1$

			ILink link = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.risk.linkType.requirementToRisk", source, target); //$NON-NLS-1$
			linkService.saveAuditableLinkInTxn(link);

			// update the requirement risk assessment and community risk
			req = (ICalmRequirement) req.getWorkingCopy();
			req.setRiskAssessment(Integer.toString(risk.getCalculatedRisk().getRiskLevel()));
			req.setCommunityRisk(Integer.toString(risk.getCommunityRisk().getRiskLevel()));

			((IRequirementService) this.getService(IRequirementService.class)).save(req);
		}
	}

	/**
	 * Deprecated. Deletes the requirement with the given URI from the project area after the
	 * permission check. The permission check runs before any deletion.
	 */
	@Deprecated
	public void getDeleteRequirementLink(ParametersDeleteCalmReq params)
			throws TeamRepositoryException {
		if (logger != null) {
			logger.trace(CLAZZ, "getDeleteRequirementLink", //$NON-NLS-1$
					Util.paramsToString(
							new Object[] { params.internalReqURI, params.processArea }));
		}
		((IPermissionService) this.getService(IPermissionService.class)).assertPermissionProcessArea(
				params.processArea,
				"com.ibm.rqm.requirement.save", //$NON-NLS-1$
				"archive"); //$NON-NLS-1$

		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(params.processArea);
		this.getRequirementService().deleteCalmRequirement(params.internalReqURI, projectAreaHandle);

		if (logger != null) {
			logger.trace(CLAZZ, "getDeleteRequirementLink", //$NON-NLS-1$
					Util.paramsToString(
							new Object[] { params.internalReqURI, params.processArea }));
		}
	}

	/**
	 * Removes every requirement link of the test case through the requirement service. No
	 * permission check is made in this method.
	 */
	@Override
	public void deleteAllCalmReqFromTestCase(ParametersdeleteAllCalmReqFromTestCase params) throws TeamRepositoryException
	{
		if (logger != null){
			logger.trace(CLAZZ, "deleteAllCalmReqFromTestCase", Util.paramsToString(new Object[] { params.testCaseItemId, params.processArea }));
		}

		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(params.processArea);

		this.getRequirementService().deleteCalmRequirementLinksFromTestCase(UUID.valueOf(params.testCaseItemId), projectAreaHandle);

		if (logger != null){
			logger.trace(CLAZZ, "deleteAllCalmReqFromTestCase", Util.paramsToString(new Object[] { params.testCaseItemId, params.processArea }));
		}

	}

	/**
	 * Removes the link between one requirement URI and one test case through the requirement
	 * service. No permission check is made in this method.
	 */
	@Override
	public void getDeleteRequirementLinkFromTestCase(ParametersDeleteReqFromTestCase params)
			throws TeamRepositoryException {
		if (logger != null){
			logger.trace(CLAZZ, "getDeleteRequirementLinkFromTestCase", //$NON-NLS-1$
					Util.paramsToString(new Object[] { params.testCaseItemId, params.internalReqURI, params.processArea }));
		}

		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(params.processArea);

		this.getRequirementService().
			deleteCalmRequirementLinkFromTestCase(params.internalReqURI, UUID.valueOf(params.testCaseItemId), projectAreaHandle);

		if (logger != null) {
			logger.trace(CLAZZ, "getDeleteRequirementLinkFromTestCase",
					Util.paramsToString(new Object[] { params.testCaseItemId, params.internalReqURI, params.processArea }));
		}
	}

	/**
	 * Sets the trace status of the test case's requirement whose link equals the given URI. The
	 * status match ignores case: "updated" and "removed" map to their literals, and anything else,
	 * including null, maps to NEW.
	 */
	@Override
	public void getSetReqLinksStatus(ParametersSetReqLinksStatus params) throws TeamRepositoryException {

		if (logger != null) {
			logger.trace(CLAZZ, "getSetReqLinksStatus", //$NON-NLS-1$
					Util.paramsToString(new Object[] { params.testCaseItemId, params.internalReqURI, params.processArea }));
		}

		((IPermissionService) this.getService(IPermissionService.class)).assertPermissionProcessArea(
				params.processArea,
				"com.ibm.rqm.requirement.save", //$NON-NLS-1$
				"changestatus"); //$NON-NLS-1$

		ICalmRequirement[] calmRequirements = this.getRequirementService().findCalmRequirementsByTestCaseItemID(
				UUID.valueOf(params.testCaseItemId));

		// A working copy is made for every requirement, but only those whose link matches are
		// saved. If several items share the URI, each of them is updated.
		for (int i = 0; i < calmRequirements.length; i++) {
			ICalmRequirement calmReq = (ICalmRequirement) calmRequirements[i].getWorkingCopy();

			if (calmReq.getCalmLink().equals(params.internalReqURI)) {
				if ("updated".equalsIgnoreCase(params.status)) { //$NON-NLS-1$
					calmReq.setStatusTrace(StatusTraceType.UPDATED_LITERAL);
				} else if ("removed".equalsIgnoreCase(params.status)) { //$NON-NLS-1$
					calmReq.setStatusTrace(StatusTraceType.REMOVED_LITERAL);
				} else {
					calmReq.setStatusTrace(StatusTraceType.NEW_LITERAL);
				}

				((IRepositoryItemService)this.getService(IRepositoryItemService.class)).saveItemInTxn(calmReq);
			}
		}

		if (logger!=null) {
			logger.trace(CLAZZ, "getSetReqLinksStatus", //$NON-NLS-1$
					Util.paramsToString(new Object[] { params.testCaseItemId, params.internalReqURI, params.processArea }));
		}
	}

	/**
	 * Protected, so subclasses can substitute the requirement service. Every requirement lookup in
	 * this class goes through it, except places that call getService directly.
	 */
	protected IRequirementService getRequirementService() {
		if (logger!=null ) {
			logger.trace(CLAZZ, "getRequirementService", null); //$NON-NLS-1$
		}
		IRequirementService requirementService = (IRequirementService) this.getService(IRequirementService.class);
		if (logger!=null ) {
			logger.trace(CLAZZ, "getRequirementService", null); //$NON-NLS-1$
		}
		return requirementService;
	}

	/**
	 * Builds a text such as "communityRisk:2 calculatedRisk:0" from the two stored levels, using 0
	 * for a missing value. The community part always comes first.
	 */
	private String getRiskAssessmentValue(IAbstractRequirement req) throws TeamRepositoryException {
		String systemRiskStr = "calculatedRisk:"; //$NON-NLS-1$
		String communityRiskStr = "communityRisk:"; //$NON-NLS-1$
		String communityrisk = req.getCommunityRisk();
		if (communityrisk != null) {
			communityRiskStr += communityrisk;
		} else {
			communityRiskStr += 0;
		}

		String systemrisk = req.getRiskAssessment();
		if (systemrisk != null) {
			systemRiskStr += systemrisk;
		} else {
			systemRiskStr += 0;
		}
		return communityRiskStr + " " + systemRiskStr; //$NON-NLS-1$
	}

	/**
	 * For each requirement found for the given URIs, lists the test cases that link to it and are
	 * not archived. A requirement appears in the result only if it has at least one such test
	 * case, and results follow the order of the requirement lookup.
	 */
	@Override
	public CalmReqtWithTCsDTO[] postCalmReqtRelatedTestCasesByURIs(ParametersBatchGetCalmReqtInfoByURI params) throws TeamRepositoryException {
		if (logger != null) {
			logger.trace(CLAZZ, "postCalmReqtRelatedTestCasesByURIs", //$NON-NLS-1$
					Util.paramsToString(
							new Object[] { params.reqURIs, params.processArea }));
		}
		// Missing URIs or a missing project area raise an exception. An empty match, by contrast,
		// returns an empty array.
		if ((params.reqURIs == null) || (params.reqURIs.length < 1)) {
			throw new TeamRepositoryException("Requirement URIs can not be empty."); //$NON-NLS-1$
		}

		if (params.processArea == null) {
			throw new TeamRepositoryException("Process area can not be empty."); //$NON-NLS-1$
		}

		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.processArea),
				null);

		List<IItemHandle> itemHandles = this.getRequirementService().findCalmRequirementsByURIs(
				params.reqURIs, projectArea);

		if ((itemHandles == null) || (itemHandles.isEmpty())) {
			return new CalmReqtWithTCsDTO[0];
		}

		List<CalmReqtWithTCsDTO> resultL = new ArrayList<>();
		ICalmRequirement requirement = null;

		for (Iterator<IItemHandle> itemIt = itemHandles.iterator(); itemIt.hasNext();) {
			CalmRequirementHandle reqHandle = (CalmRequirementHandle) itemIt.next();

			if (reqHandle == null) {
				continue;
			}

			IReference reqReference = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
			ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
			ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(
					new String[] { "com.ibm.rqm.calmrequirement.linkType.testCase" }, reqReference); //$NON-NLS-1$

			if (links == null) {
				continue;
			}

			List<TestCaseItemDTO> tcL = new ArrayList<TestCaseItemDTO>();

			for (int i = 0; i < links.length; i++) {
				ILink link = links[i];

				// Only item sources are followed. For each linked versioned test case that is not
				// archived, the current test case item is fetched to get its name and numeric id.
				if (link.getSourceRef().isItemReference()) {
					IItemHandle handle = ((IItemReference) link.getSourceRef()).getReferencedItem();
					IItem item = ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
							handle,
							IRepositoryItemService.COMPLETE);

					String versionedItemID = "";

					if ((item instanceof IVersionedTestCase) &&
							!((IVersionedTestCase) item).isArchived()) {
						
						// The DTO carries the versioned test case id as itemID, not the plain test
						// case id, so clients can address the versioned item directly.
						versionedItemID = ((IVersionedTestCase) item).getItemId().getUuidValue();

						item = ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
								((IVersionedTestCase) item).getTestCase(),
								IRepositoryItemService.COMPLETE);

						if (item instanceof ITestCase) {

							TestCaseItemDTO dto = RestFactory.eINSTANCE.createTestCaseItemDTO();
							ITestCase tc = (ITestCase) item;

							dto.setTestCaseName(tc.getName());
							dto.setItemID(versionedItemID);
							dto.setId(new Integer(tc.getId()).toString());
							tcL.add(dto);
						}
					}
				}
			}

			if (tcL.size() > 0) {
				CalmReqtWithTCsDTO reqtDTO = RestFactory.eINSTANCE.createCalmReqtWithTCsDTO();

				// The requirement is fetched only when it has test cases, and only to read its
				// canonical calm link for the DTO.
				requirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
						reqHandle,
						null);

				reqtDTO.setUri(requirement.getCalmLink());
				reqtDTO.getTestcaseDTO().addAll(tcL);

				resultL.add(reqtDTO);
			}
		}

		CalmReqtWithTCsDTO[] resultArray = new CalmReqtWithTCsDTO[resultL.size()];

		for (int step = 0; step < resultL.size(); step++) {
			resultArray[step] = resultL.get(step);
		}
		return resultArray;
	}

	/**
	 * Returns the first risk item that the requirement links to through the requirement-to-risk
	 * link type, or null. Repository errors are swallowed, so callers treat a failed lookup the
	 * same as having no risk.
	 */
	private IRiskHandle getCalmReqRelatedRisk(UUID itemId) {
		ILinkService linkService = (ILinkService) this.getService(ILinkService.class);

		IItemHandle reqHandle = ICalmRequirement.ITEM_TYPE.createItemHandle(itemId, null);
		IReference reqtRef = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);

		IRiskHandle riskHandle = null;
		try {
			Object[] linkObjs = linkService.findAuditableLinksByNamesBySource(
					new String[] { "com.ibm.rqm.risk.linkType.requirementToRisk" }, reqtRef); //$NON-NLS-1$

			for (Object linkObj : linkObjs) {
				IReference target = ((ILink) linkObj).getTargetRef();
				if (target.isItemReference()) {
					IItemHandle itemHdl = ((IItemReference) target).getReferencedItem();

					if (IRisk.ITEM_TYPE.equals(itemHdl.getItemType())) {
						riskHandle = (IRiskHandle) itemHdl;

						break;
					}
				}
			}
		} catch (TeamRepositoryException e) {

		}

		return riskHandle;
	}

	/**
	 * Deprecated. For a manual script state, returns one DTO per step in lookup order, each
	 * holding that step's linked requirements in the requested project area. It returns null when
	 * either id is missing or the state is not a manual script.
	 */
	@Override
	@Deprecated
	public TestStepRelatedCalmReqtDTO[] getCalmRequirementForTestScript(ParametersGetTestScriptCalmReqs params) throws TeamRepositoryException {
		if (logger != null) {
			logger.traceEntry(CLAZZ, "getCalmRequirementForTestScript"); //$NON-NLS-1$
		}
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		ILinkService linkSvc = (ILinkService) this.getService(ILinkService.class);

		if ((params.execItemUUID != null) && (params.execItemStateUUID != null)) {
			IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(
					UUID.valueOf(params.execItemUUID),
					UUID.valueOf(params.execItemStateUUID));

			// fetchState loads the specific state named by the two ids, so the steps reflect that
			// version of the script, not the current one.
			IExecutionScript script = (IExecutionScript) rSvc.fetchState(scriptStateH, null);

			if (script instanceof IManualExecutionScript) {
				IManualExecutionScript _script = (IManualExecutionScript) script;
				IManualExecutionScriptStepLookup lookup = ((IManualExecutionScriptStepLookupService) this.getService(IManualExecutionScriptStepLookupService.class)).findScriptStepLookupByScript_StateId(
						_script,
						UUID.valueOf(params.execItemStateUUID));

				List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();

				TestStepRelatedCalmReqtDTO[] testRelatedReqDTOs = new TestStepRelatedCalmReqtDTO[elem2helpers.size()];

				for (int i = 0; i < elem2helpers.size(); i++) {
					TestStepRelatedCalmReqtDTO itemDTO = RestFactory.eINSTANCE.createTestStepRelatedCalmReqtDTO();

					IExecutionElement2Handle element = elem2helpers.get(i).getElement2();
					itemDTO.setTestStepItemId(element.getItemId().getUuidValue());

					List<ILink> existingCalmReqLinks = this.findLinksFrom(
							"com.ibm.rqm.calmrequirement.linkType.testStep", //$NON-NLS-1$
							element,
							linkSvc);

					List<ICalmRequirement> results = new ArrayList<>();
					for (ILink link : existingCalmReqLinks) {
						IReference target = link.getTargetRef();
						// URI references are skipped because only item references can be resolved
						// to a requirement item.
						if (target.isURIReference()) {
							continue;
						}
						IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();

						ICalmRequirement requirement = null;
						try{
							requirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
						}
						catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

						}
						if (requirement == null) {
							if (log.isDebugEnabled()) {
		                		String s = CommonUtils.getMissingCalmRequirementMessage(_script.getProcessArea(),
		                				_script.getItemType(),
		                				_script.getName(),
		                				_script.getId(),
		                				rSvc);
								log.debug(s);
							}
							continue;
						}
						// Requirements from other project areas are dropped by comparing the UUID
						// string with the request's processArea.
						if (requirement.getProjectArea().getItemId().getUuidValue().equals(params.processArea)) {
							results.add(requirement);
						}
					}

					itemDTO.getCalmRequirementDTO().clear();

					for (int j = 0; j < results.size(); j++) {
						itemDTO.getCalmRequirementDTO().add(this.requirementToDTO(results.get(j)));
					}

					testRelatedReqDTOs[i] = itemDTO;
				}

				return
						testRelatedReqDTOs;
			}

			if (logger != null) {
				logger.trace(CLAZZ, "getCalmRequirementForTestScript", //$NON-NLS-1$
						Util.paramsToString(new Object[] { params.execItemUUID, params.execItemStateUUID, params.processArea }));
			}

		}

		return null;
	}

	/**
	 * Deletes testStep requirement links from one step. With no URI list, or an empty one, every
	 * link to an existing requirement is deleted; otherwise only links whose requirement link is
	 * in the list are deleted. Links whose target cannot be fetched are kept.
	 */
	@Override
	public void postDeleteRequirementsFromTestStep(ParametersDeleteReqtsFromTestStep params)
			throws TeamRepositoryException {
		if (logger != null) {
			logger.traceEntry(CLAZZ, "postDeleteRequirementsFromTestStep"); //$NON-NLS-1$
		}
		if (params.testStepItemId == null) {
			throw new TeamRepositoryException("Could not create handle from: " + //$NON-NLS-1$
					params.testStepItemId);
		}

		// A set gives constant-time lookups, and duplicate URIs in the request make no difference.
		Set<String> requirements = new HashSet<>();

		if (params.reqtURIArray != null) {
			requirements.addAll(Arrays.asList(params.reqtURIArray));
		}

		IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE.createItemHandle(UUID.valueOf(params.testStepItemId), null);

		if (sourceItem == null) {
			throw new TeamRepositoryException("Could not create handle from: " + //$NON-NLS-1$
					params.testStepItemId);
		}
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		List<ILink> stepCalmReqLinks = this.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", sourceItem, this.linkService); //$NON-NLS-1$


		for (ILink link : stepCalmReqLinks) {
			IReference target = link.getTargetRef();
			if (target.isURIReference()) {
				continue;
			}
			IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();

			ICalmRequirement requirement = null;
			try{
				requirement = (ICalmRequirement) rSvc.fetchItem(requirementHandle, null);
			}
			catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

			}
			// The branch only builds a debug message about the missing requirement, and the link
			// itself is kept.
			if (requirement == null) {
				if (log.isDebugEnabled()) {
					IExecutionElement2 ee2 = (IExecutionElement2) sourceItem;
					IVersionedExecutionScriptHandle vesh = ee2.getVExecutionScript();
					IVersionedExecutionScript ves = null;
					try{
						ves = (IVersionedExecutionScript) rSvc.fetchItem(vesh, IRepositoryItemService.COMPLETE);
					}
					catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

					}
					if(ves != null) {
						IExecutionScript es = null;
						if (ves != null) {
							es = (IExecutionScript) rSvc.fetchItem(ves.getExecutionScript(), IRepositoryItemService.COMPLETE);
						}
						String s = CommonUtils.getMissingCalmRequirementMessage(ves.getProcessArea(),
									ves.getItemType(),
									es.getName(),
									es.getId(),
									rSvc);
						log.debug(s);
					}
					else {
						log.debug("postDeleteRequirementsFromTestStep - cannot fetch vscript"); //$NON-NLS-1$
					}
				}
				continue;
			}
			// An empty set means "delete all", so a request with an empty URI array removes every
			// requirement link of the step.
			if (requirements.size() > 0) {
				if (requirements.contains(requirement.getCalmLink())) {
					((ILinkService) this.getService(ILinkService.class)).deleteAuditableLink(link);
				}
			} else {
				((ILinkService) this.getService(ILinkService.class)).deleteAuditableLink(link);
			}
		}
	}

	/**
	 * Deletes all requirement links from the listed steps and returns the requirement URIs that no
	 * longer link to any other step of the given script state. For example, if steps S1 and S2
	 * both link R1 and S1 also links R2, deleting S1 returns only R2. It returns an empty array
	 * when the script id, project area or step list is missing.
	 */
	@Override
	public String[] postDeleteCalmRequirementFromTestScript(ParametersPostDeleteTestScriptCalmReq params) throws TeamRepositoryException {
		if (logger != null) {
			logger.traceEntry(CLAZZ, "postDeleteCalmRequirementFromTestScript"); //$NON-NLS-1$
		}
		if (params.testScriptUUID == null) {
			if (logger != null) {
				logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript", "testScriptUUID is empty"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return new String[]{};
		}
		if (params.processArea == null) {
			if (logger != null) {
				logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript", "processArea is empty"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return new String[]{};
		}
		if ((params.execItemUUIDs == null) || (params.execItemUUIDs.length <= 0)) {
			if (logger != null) {
				logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript", "params.execItemUUIDs is empty"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return new String[]{};
		}

		IVersionedExecutionScriptHandle vScriptHandle = null;
		IManualExecutionScript manual = null;
		IVersionedExecutionScript vScript = null;
		IExecutionScript stateScript = null;
		IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);

		// Without the versionable script id, links are still deleted, but no audit events are
		// written, because manual stays null.
		if(params.scriptVersionableItemId == null) {
			if (logger != null){
				logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript", "params.scriptVersionableItemId is empty, not able to add additional audit info for requirement associations."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else {
			vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(UUID.valueOf(params.scriptVersionableItemId), null);
			vScript = (IVersionedExecutionScript) itemSvc.fetchItem(vScriptHandle, IRepositoryItemService.COMPLETE);
			stateScript = (IExecutionScript) itemSvc.fetchItem(vScript.getExecutionScript(), IRepositoryItemService.COMPLETE);
			if (stateScript instanceof IManualExecutionScript) {
				manual = (IManualExecutionScript) stateScript;
			}
		}
		HashSet<String> tobeDeletedStepIDSet = new HashSet<>();

		HashSet<String> tobeDeletedLinkURISet = new HashSet<>();
		ArrayList<String> resultL = new ArrayList<>();

		//=========================================
		//first find all the step's req links from its execItemUUID:
		//=========================================
		ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary =
				(ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);


		// Null or repeated step ids are skipped. The set also marks these steps as being deleted,
		// which is how the second phase leaves them out.
		for (int i = 0; i < params.execItemUUIDs.length; i++) {
			if ((params.execItemUUIDs[i] == null) ||
					tobeDeletedStepIDSet.contains(params.execItemUUIDs[i])) {
				continue;
			}
			tobeDeletedStepIDSet.add(params.execItemUUIDs[i]);

			IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE.createItemHandle(UUID.valueOf(params.execItemUUIDs[i]), null);

			List<ILink> stepCalmReqLinks =
					this.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", //$NON-NLS-1$
						sourceItem,
						linkService);

			for (ILink link : stepCalmReqLinks) {
				IReference target = link.getTargetRef();
				if (target.isURIReference()) {
					continue;
				}
				IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();

				ICalmRequirement requirement = null;
				try{
					requirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
				}
				catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

				}
				if (requirement == null) {
					if (log.isDebugEnabled()) {
						String s = null;
						if(vScript != null) {
							s = CommonUtils.getMissingCalmRequirementMessage(vScript.getProcessArea(),
									vScript.getItemType(),
									stateScript.getName(),
									stateScript.getId(),
									rSvc);
						}
						else {
							s = "postDeleteCalmRequirementFromTestScript - cannot fetch CalmRequirement"; //$NON-NLS-1$
						}
						log.debug(s);
					}
					continue;
				}
				// Only requirements in the requested project area are recorded as deleted and
				// audited. The bulk delete below still removes every link found for the step.
				if (requirement.getProjectArea().getItemId().getUuidValue().equals(params.processArea)) {
					if (!tobeDeletedLinkURISet.contains(requirement.getCalmLink())) {
						tobeDeletedLinkURISet.add(requirement.getCalmLink());
					}
					// add an audit event showing removing association
					if(manual != null){
						this.auditAssociation(UUID.valueOf(params.scriptVersionableItemId),
								manual,
								UUID.valueOf(params.execItemUUIDs[i]),
								(IAuditEventService)this.getService(IAuditEventService.class),
								vScriptHandle,
								requirement.getCalmLink(),
								"Requirement_TestStepAssociationAudit_2"); //$NON-NLS-1$
					}
				}
			}

			// deleteLinks removes every link of the step at once, including URI references and
			// links to missing requirements. The step's lastReqLinkCleared time is then set to
			// now.
			if (stepCalmReqLinks.size() > 0) {
				linkServiceLibrary.deleteLinks(stepCalmReqLinks);
				IExecutionElement2 step = (IExecutionElement2) rSvc.fetchItem(
						sourceItem, new String[]{"lastReqLinkCleared"}).getWorkingCopy(); //$NON-NLS-1$
				step.setLastReqLinkCleared(new Timestamp(System.currentTimeMillis()));
				((IExecutionElement2Service) this.getService(IExecutionElement2Service.class)).saveAndUpdateLookup(step, false);
			}

		}

		//=========================================
		//Then, find out all the links from the current state of script:
		//=========================================
		IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.testScriptUUID),
				UUID.valueOf(params.testScriptStateUUID));

		// The second phase reads the given script state and collects the requirement URIs still
		// linked from steps not being deleted. The result stays empty if that state is not a
		// manual script.
		IExecutionScript script = (IExecutionScript) rSvc.fetchState(scriptStateH, null);

		if (script instanceof IManualExecutionScript) {
			HashSet<String> remainLinkURISet = new HashSet<>();
			IManualExecutionScriptStepLookup lookup = ((IManualExecutionScriptStepLookupService) this.getService(IManualExecutionScriptStepLookupService.class)).findScriptStepLookupByScript_StateId(
					(IManualExecutionScript) script,
					UUID.valueOf(params.testScriptStateUUID));

			List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();

			if ((elem2helpers != null) &&
				(elem2helpers.size() > 0)) {

				for (int i = 0; i < elem2helpers.size(); i++) {
					IExecutionElement2Handle elemHandle = elem2helpers.get(i).getElement2();

					if ((elemHandle == null) ||
							tobeDeletedStepIDSet.contains(elemHandle.getItemId().getUuidValue())) {
						continue;
					}

					List<ILink> remainStepCalmReqLinks =
							this.findLinksFrom(
								"com.ibm.rqm.calmrequirement.linkType.testStep", //$NON-NLS-1$
								elemHandle,
								linkService);

					for (ILink link : remainStepCalmReqLinks) {
						IReference target = link.getTargetRef();
						if (target.isURIReference()) {
							continue;
						}
						IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();

						ICalmRequirement requirement = null;
						try{
							requirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
						}
						catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

						}
						if (requirement == null) {
							if (log.isDebugEnabled()) {
								String s = null;
								if(vScript != null) {
				                	s = CommonUtils.getMissingCalmRequirementMessage(vScript.getProcessArea(),
				                			vScript.getItemType(),
				                			stateScript.getName(),
				                			stateScript.getId(),
				                			rSvc);
								}
								else {
									s = "postDeleteCalmRequirementFromTestScript - cannot fetch CalmRequirement from step"; //$NON-NLS-1$
								}
								log.debug(s);
							}
							continue;
						}

						if (requirement.getProjectArea().getItemId().getUuidValue().equals(params.processArea)) {
							if (!remainLinkURISet.contains(requirement.getCalmLink())) {
								remainLinkURISet.add(requirement.getCalmLink());
							}
						}
					}
				}
			}
			// Report the deleted links that no remaining step still uses
			Iterator<String> linkIt = tobeDeletedLinkURISet.iterator();
			// The result is the deleted URIs minus those still in use. With deleted {R1, R2} and
			// remaining {R1}, it is [R2].
			while (linkIt.hasNext()) {
				String uri = linkIt.next();

				if (!remainLinkURISet.contains(uri)) {
					resultL.add(uri);
				}
			}
		}

		if (logger != null) {
			logger.trace(CLAZZ, "postDeleteCalmRequirementFromTestScript", //$NON-NLS-1$
					Util.paramsToString(new Object[] { params.testScriptUUID, params.processArea }));
		}

		return resultL.toArray(new String[resultL.size()]);
	}

	/**
	 * Protected seam around the shared Util lookup, which returns the links of one type whose
	 * source is the given item. The lookup also uses the repository item service.
	 */
	protected List<ILink> findLinksFrom(
			String linkType,
			IItemHandle iItemHandle,
			ILinkService linkService
			) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		return Util.findLinksFrom(rSvc, linkType, iItemHandle, linkService);
	}

	/**
	 * Adds requirement links to script steps from three parallel arrays: step id, requirement URI
	 * and summary. Only step-requirement pairs that are not already linked are created. The result
	 * lists each URI that was not linked from any of the given steps beforehand.
	 */
	@Override
	public CalmLinkDTO[] postCalmRequirementForTestScript(ParametersPostTestScriptCalmReq params)
			throws TeamRepositoryException {
		if (logger != null) {
			logger.traceEntry(CLAZZ, "postCalmRequirementForTestScript"); //$NON-NLS-1$
		}
		if (params.processArea == null) {
			throw new TeamRepositoryException("Process Area for test script can not be empty"); //$NON-NLS-1$
		}
		// These two empty-input checks return an empty array rather than failing. Only a missing
		// project area or mismatched array lengths raise an exception.
		if ((params.execItemUUIDs == null) || (params.execItemUUIDs.length <= 0)) {
			logger.trace(CLAZZ, "postCalmRequirementForTestScript", "params.execItemUUIDs is empty"); //$NON-NLS-1$ //$NON-NLS-2$

			return new CalmLinkDTO[]{};
		}
		if ((params.internalReqURIs == null) || (params.internalReqURIs.length <= 0)) {
			logger.trace(CLAZZ, "postCalmRequirementForTestScript", "params.internalReqURIs is empty");//$NON-NLS-1$ //$NON-NLS-2$

			return new CalmLinkDTO[]{};
		}

		if (params.execItemUUIDs.length != params.internalReqURIs.length) {
			throw new TeamRepositoryException("execItemUUIDs length is not equal to internalReqURIs length");//$NON-NLS-1$
		}

		IVersionedExecutionScriptHandle vScriptHandle = null;
		if(params.scriptVersionableItemId == null) {
			logger.trace(CLAZZ, "postCalmRequirementForTestScript", "params.scriptVersionableItemId is empty, not able to add additional audit info for requirement associations."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(UUID.valueOf(params.scriptVersionableItemId), null);
		}
		IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		ILinkService linkSvc = (ILinkService) this.getService(ILinkService.class);
		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(params.processArea);
		ArrayList<CalmLinkDTO> result = new ArrayList<>();

		//====================
		// first, find out the unique step With its CalmRequirement links for the new link list:
		//====================

		HashMap<String, HashSet<String>> step2Reqts = new HashMap<>();
		HashMap<String, String> allIncomingLinks = new HashMap<>();
		//linkuri summarys incomming
		HashSet<String> allExistingLinks = new HashSet<>();
		//linkuri existing at the very beginning

		for (int i = 0; i < params.execItemUUIDs.length; i++) {
			// Groups URIs by step and removes duplicates. For inputs (A, r1), (B, r1), (A, r2)
			// this gives A→{r1, r2} and B→{r1}.
			if (step2Reqts.containsKey(params.execItemUUIDs[i])) {
				(step2Reqts.get(params.execItemUUIDs[i])).add(params.internalReqURIs[i]);
			} else {
				HashSet<String> reqtLinkSet = new HashSet<>();
				reqtLinkSet.add(params.internalReqURIs[i]);
				step2Reqts.put(params.execItemUUIDs[i], reqtLinkSet);
			}

			// The first summary given for a URI wins. A later entry with the same URI but another
			// summary is ignored.
			if (!allIncomingLinks.containsKey(params.internalReqURIs[i])) {
				allIncomingLinks.put(params.internalReqURIs[i], params.summarys[i]);
			}
		}

		// ==========================
		// for each step, find existed calm link, remove it from
		// newly added calm link map if exist, and add to existing calm
		// link map, delete the map item if all links are existed
		// ==========================
		Iterator<String> stepIdIt = step2Reqts.keySet().iterator();

		HashMap<String, HashSet<String>> addNewStepLinkMap = new HashMap<>();
		//step uuid, with the links needed to be added
		while (stepIdIt.hasNext()) {
			String stepUUIDValue = stepIdIt.next();
			HashSet<String> newAddedLinks = step2Reqts.get(stepUUIDValue);
			IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE.createItemHandle(
					UUID.valueOf(stepUUIDValue), null);
			List<ILink> existingCalmReqLinks = this.findLinksFrom(
					"com.ibm.rqm.calmrequirement.linkType.testStep", //$NON-NLS-1$
					sourceItem,
					linkSvc);

			for (ILink link : existingCalmReqLinks) {
				IReference target = link.getTargetRef();
				if (target.isURIReference()) {
					continue;
				}
				IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();

				ICalmRequirement calmRequirement = null;
				try{
					calmRequirement = (ICalmRequirement) itemSvc.fetchItem(requirementHandle, IRepositoryItemService.COMPLETE);
				}
				catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

				}
				if (calmRequirement == null) {
					if (log.isDebugEnabled()) {
						String s = null;
						if(vScriptHandle != null) {
							IVersionedExecutionScript vScript = (IVersionedExecutionScript) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vScriptHandle, IRepositoryItemService.COMPLETE);
							IExecutionScript stateScript = (IExecutionScript) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vScript.getExecutionScript(), IRepositoryItemService.COMPLETE);
							s = CommonUtils.getMissingCalmRequirementMessage(vScript.getProcessArea(),
									vScript.getItemType(),
									stateScript.getName(),
									stateScript.getId(),
									itemSvc);
						}
						else {
							s = "postCalmRequirementForTestScript - cannot fetch CalmRequirement for step";  //$NON-NLS-1$
						}
						log.debug(s);
					}
					continue;
				}

				// Removes pairs that already exist and notes every URI already linked from any
				// step. If A already links r1, then A's new set becomes {r2} and allExistingLinks
				// becomes {r1}.
				if (newAddedLinks.contains(calmRequirement.getCalmLink())) {
					newAddedLinks.remove(calmRequirement.getCalmLink());
				}
				if (!allExistingLinks.contains(calmRequirement.getCalmLink())) {
					allExistingLinks.add(calmRequirement.getCalmLink());
				}
			}
			// A step whose requested links all exist drops out here, so it is never touched by the
			// creation loop.
			if (!newAddedLinks.isEmpty()) {
				addNewStepLinkMap.put(stepUUIDValue, newAddedLinks);
			}
		}

		// ==========================
		// for the new added link needs to be added, finally created them
		// ==========================

		stepIdIt = addNewStepLinkMap.keySet().iterator();

		while (stepIdIt.hasNext()) {
			String key = stepIdIt.next();
			IItemHandle sourceItem = IExecutionElement2.ITEM_TYPE.createItemHandle(UUID.valueOf(key), null);

			ICalmRequirement calmRequirement = null;

			Iterator<String> newAddedLinksIt = (addNewStepLinkMap.get(key)).iterator();
			while (newAddedLinksIt.hasNext()) {
				calmRequirement = null;
				String linkURI = newAddedLinksIt.next();

				List<IItemHandle> page = ((IRequirementService) this.getService(IRequirementService.class)).findRequirementsBasedonURI(linkURI, projectAreaHandle);

				// Same lookup, restore and create pattern as getCalmRequirementByRequirementURI,
				// repeated for each new link.
				if (page != null && page.size() > 0) {
					IItemHandle handle = page.get(0);
					calmRequirement = (ICalmRequirement) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);

					if (StatusTraceType.ARCHIVED_LITERAL.equals(calmRequirement.getStatusTrace())) {
						// Change the requirement status to new if the requirement has been associated.
						ICalmRequirement reqCopy = (ICalmRequirement) calmRequirement.getWorkingCopy();
						reqCopy.setStatusTrace(StatusTraceType.NEW_LITERAL);

						itemSvc.saveItemInTxn(reqCopy);

						calmRequirement = (ICalmRequirement) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
					}
				}

				if (calmRequirement == null) {
					calmRequirement = this.getRequirementService().createCalmRequirment(linkURI, "0", "0", "NEW", projectAreaHandle);  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}

				// The source reference's comment holds the step id, and the target's comment holds
				// the truncated summary from the first input that named the URI.
				String linkComment = key;
				IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(sourceItem, linkComment);
				IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(calmRequirement.getItemHandle(), StringUtils.truncateSmall(allIncomingLinks.get(linkURI)));

				ILink link = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testStep", source, target); //$NON-NLS-1$
				linkSvc.saveAuditableLinkInTxn(link);
            	IVersionedExecutionScript vScript = null;
            	IExecutionScript stateScript = null;

				// Audit events are written only when the versionable script is known and its
				// current state is a manual script. The script is fetched again for each created
				// link.
				if(vScriptHandle != null) {
					vScript = (IVersionedExecutionScript) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vScriptHandle, IRepositoryItemService.COMPLETE);
					stateScript = (IExecutionScript) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vScript.getExecutionScript(), IRepositoryItemService.COMPLETE);
					if(stateScript instanceof IManualExecutionScript){
						IManualExecutionScript manual = (IManualExecutionScript) stateScript;
						this.auditAssociation(vScript.getVersionStateId(),
								manual,
								UUID.valueOf(key),
								(IAuditEventService)this.getService(IAuditEventService.class),
								vScriptHandle,
								linkURI,
								"Requirement_TestStepAssociationAudit_1"); //$NON-NLS-1$
					}
				}

				((IRequirementService) this.getService(IRequirementService.class))
					.save((IAbstractRequirement)calmRequirement.getWorkingCopy());
				// Each URI is reported at most once. In the example, A gets r2, which is reported,
				// and B gets r1, which is linked but not reported because A already linked r1.
				if (!allExistingLinks.contains(linkURI)) {
					CalmLinkDTO dto = RestFactory.eINSTANCE.createCalmLinkDTO();
					dto.setUri(linkURI);
					dto.setSummary(allIncomingLinks.get(linkURI));
					result.add(dto);
					allExistingLinks.add(linkURI);
				}
			}
		}
		if (logger != null) {
			logger.traceExit(CLAZZ, "postCalmRequirementForTestScript"); //$NON-NLS-1$
		}
		return result.toArray(new CalmLinkDTO[result.size()]);
	}

	/**
	 * Records an audit event on the versioned script, naming the link URI and the 1-based position
	 * of the step in the given script state. If the step is not in that state, no event is
	 * written, and a failure to write the event is only traced.
	 */
	protected void auditAssociation(UUID vScriptStateId,
			IManualExecutionScript script,
			UUID itemId,
			IAuditEventService auditSrv,
			IVersionedExecutionScriptHandle vScriptHandle,
			String linkURI, String msg) throws TeamRepositoryException
	{
		logger.trace(CLAZZ, "auditAssociation", Util.paramsToString(new Object[] {msg, linkURI, itemId.getUuidValue()}));//$NON-NLS-1$
		IManualExecutionScriptStepLookup lookup = ((IManualExecutionScriptStepLookupService) this.getService(IManualExecutionScriptStepLookupService.class)).findScriptStepLookupByScript_StateId(script, vScriptStateId);

		List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();

		if ((elem2helpers == null) || (elem2helpers.size() <= 0)) {
            return;
        }
		// 1-based position of the step within the script
		int i = 1;

		// The counter grows only on steps that do not match. For steps [X, Y, Z] and item Y, X
		// makes it 2, so the event says step 2.
		for(IExecutionElement2Helper elementHelper : elem2helpers) {
			IExecutionElement2Handle e = elementHelper.getElement2();

			if (e.getItemId().getUuidValue().equals(itemId.getUuidValue())){
				try {
					auditSrv.createEvent(vScriptHandle, Messages.getClientString(msg, new Object[]{linkURI, i}));
				} catch (TeamRepositoryException e1) {
					logger.trace(CLAZZ, "auditAssociation", Util.paramsToString(new Object[]{"Failed to add audit event: ", msg, linkURI, itemId.getUuidValue()}));//$NON-NLS-1$
				}
			} else {
				i++;
			}
		}
	}

	/**
	 * Deprecated. Returns the stored last modified time of the active requirement with the given
	 * URI. It throws when either parameter is null or when no active requirement matches.
	 */
	@Override
	@Deprecated
	public Timestamp getCalmRequirementModifiedTime(ParametersgetCalmRequirementModifiedTime params)
			throws TeamRepositoryException {
		logger.trace(CLAZZ, "getCalmRequirementModifiedTime", Util.paramsToString(new Object[]{params.internalReqURI, params.processArea}));//$NON-NLS-1$
		if (params.processArea == null) {
			throw new TeamRepositoryException("Process Area for calmRequirement can not be empty");//$NON-NLS-1$
		}

		if (params.internalReqURI == null) {
			throw new TeamRepositoryException("Requirement URI for calmRequirement can not be empty");//$NON-NLS-1$
		}

		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(params.processArea);
		ICalmRequirement calmRequirement = null;

		List<IItemHandle> page = ((IRequirementService) this.getService(IRequirementService.class)).findActiveRequirementsBasedonURI(
				params.internalReqURI,
				projectAreaHandle);

		if ((page != null) && (page.size() > 0)) {
			IItemHandle handle = page.get(0);

			calmRequirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
					handle,
					IRepositoryItemService.COMPLETE);
		}

		if (calmRequirement == null) {
			throw new TeamRepositoryException("Can't find out the CalmRequirment by requirement uri: "//$NON-NLS-1$
					+ params.internalReqURI + " and requirement URI: "//$NON-NLS-1$
					+ params.internalReqURI);
		}
		logger.trace(CLAZZ, "getCalmRequirementModifiedTime", Util.paramsToString(new Object[]{params.internalReqURI, params.processArea}));//$NON-NLS-1$

		return calmRequirement.getLastModifiedTime();
	}

	/**
	 * Scans the RmLinks section of each versioned test case linked to the requirement and returns
	 * the earliest sync time recorded next to the URI. It returns null when there is no matching
	 * requirement or when no section yields a time.
	 */
	@Override
	public String getLastSyncTimeFromTestCasesByRequirementURI(ParametersGetTestCasesByRequirementURI param)
			throws TeamRepositoryException {
		logger.trace(CLAZZ, "getLastSyncTimeFromTestCasesByRequirementURI", Util.paramsToString(new Object[]{param.internalReqURI, param.processArea}));//$NON-NLS-1$
		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(param.processArea);

		IProjectArea projectArea = (IProjectArea) this.getItemService().fetchItem(projectAreaHandle,IRepositoryItemService.COMPLETE);

		List<IItemHandle> reqs = ((IRequirementService) this.getService(IRequirementService.class)).findRequirementsBasedonURI(param.internalReqURI, projectArea);

		String lastSynTime = null;
		if ((reqs != null) &&
			(reqs.size() > 0)) {
			IReference reqReference = IReferenceFactory.INSTANCE.createReferenceToItem(reqs.get(0));
			ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
			ILink[] links = (ILink[]) linkService.findAuditableLinksByTarget(reqReference);

			if (links == null) {
				links = new ILink[] {};
			}

			for (int step = 0; step < links.length; step++) {
				ILink singleLink = links[step];

				if (singleLink.getSourceRef().isItemReference()) {
					IItemHandle handle = ((IItemReference) singleLink.getSourceRef()).getReferencedItem();

					// Handles of other item types are skipped before any fetch, so only versioned
					// test case sources cost repository reads.
					if (handle.getItemType() != IVersionedTestCase.ITEM_TYPE) {
						continue;
					}
					IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
					IVersionedTestCase vTestcase = (IVersionedTestCase) itemSvc.fetchItem(handle, null);
					ITestCase testcase = (ITestCase) itemSvc.fetchItem(vTestcase.getTestCase(), null);

					for (ISection section : (Collection<ISection>)testcase.getSections()) {
						if (section.getId().equals("com.ibm.rqm.defects.web.RmLinks")) { //$NON-NLS-1$
							IContent content = section.getContent();

							if (content != null) {
								String reqContent = this.fromIContent(content);

								if (reqContent != null) {
									// A time is read only when the URI splits the content into
									// exactly two parts, which is the case when it appears once
									// and is not at the very end.
									String[] rs = reqContent.split(param.internalReqURI);

									if (rs.length == 2) {
										// The text after the URI must split on '"' into exactly
										// six pieces, and the fifth is taken as the time. For
										// example, a"b"c"d"T"e gives [a, b, c, d, T, e], so the
										// time is T.
										String[] s2 = rs[1].split("\"");//$NON-NLS-1$

										if (s2.length == 6) {
											String thetime = s2[4];

											if (lastSynTime == null) {
												lastSynTime = thetime;
											} else {
												lastSynTime = this.compareTime(lastSynTime, thetime);
											}
										}
									}
								}
							}
							// Only the first RmLinks section of each test case is examined,
							// whether or not it yielded a time.
							break;
						}
					}
				}
			}
		}
		logger.trace(CLAZZ, "getLastSyncTimeFromTestCasesByRequirementURI", Util.paramsToString(new Object[]{param.internalReqURI, param.processArea}));//$NON-NLS-1$
		return lastSynTime;
	}

	/**
	 * Returns whichever of the two strings names the earlier time. Equal times return time2,
	 * because before is false. If either string fails to parse, the error is logged and time1, the
	 * current best, is kept.
	 */
	private String compareTime(String time1, String time2)
	{
		try {
			Date date1 = this.parseTime(time1);
			Date date2 = this.parseTime(time2);

			return date1.before(date2) ? time1 : time2;
		} catch (ParseException e) {
			log.error(new StringBuilder("Parsing the date exception").append(e.getMessage()).toString());//$NON-NLS-1$
		}
		return time1;
	}

	/**
	 * Cuts the requirement's entry out of the RmLinks section of each linked versioned test case
	 * and saves the test case in the global configuration. Test cases whose section does not
	 * contain the URI exactly once are left unchanged.
	 */
	@Override
	public void postRemoveLastSyncTimeFromTestCasesByRequirementURI(ParametersGetTestCasesByRequirementURI param)
			throws TeamRepositoryException
	{
		if (logger != null) {
			logger.trace(CLAZZ, "postRemoveLastSyncTimeFromTestCasesByRequirementURI", //$NON-NLS-1$
					Util.paramsToString(new Object[]{param.internalReqURI, param.processArea}));
		}
		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(param.processArea);
		IProjectArea projectArea = (IProjectArea)this.getItemService().fetchItem(projectAreaHandle,IRepositoryItemService.COMPLETE);

		List<IItemHandle> reqs = ((IRequirementService) this.getService(IRequirementService.class)).findRequirementsBasedonURI(param.internalReqURI, projectArea);

		if ((reqs != null) &&
			(reqs.size() > 0)) {
			IReference reqReference = IReferenceFactory.INSTANCE.createReferenceToItem(reqs.get(0));
			ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
			ILink[] links = (ILink[]) linkService.findAuditableLinksByTarget(reqReference);

			if (links == null) {
				links = new ILink[] {};
			}

			for (int step = 0; step < links.length; step++) {
				ILink singleLink = links[step];

				if (singleLink.getSourceRef().isItemReference()) {
					IItemHandle handle = ((IItemReference) singleLink.getSourceRef()).getReferencedItem();

					if (handle.getItemType() != IVersionedTestCase.ITEM_TYPE) {
						continue;
					}
					IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
					IVersionedTestCase vTestcase = (IVersionedTestCase) itemSvc.fetchItem(handle,null).getWorkingCopy();

					ITestCase testcase = (ITestCase) itemSvc.fetchItem(vTestcase.getTestCase(), null).getWorkingCopy();

					for (ISection section : (Collection<ISection>) testcase.getSections()) {
						if (section.getId().equals("com.ibm.rqm.defects.web.RmLinks")) { //$NON-NLS-1$
							IContent content = section.getContent();

							if (content != null) {
								String reqContent = this.fromIContent(content);

								if (reqContent != null) {
									String[] rs = reqContent.split(param.internalReqURI);

									if (rs.length == 2) {
										// Keeps the text before the URI minus its last nine
										// characters and the text after the first '}' that follows
										// it. For example, "abcdefghijklm" and "xx}yy" give "abcd"
										// + "yy". With no '}', indexOf gives -1 and the whole tail
										// is kept. A prefix shorter than nine characters makes
										// substring throw.
										String refinedContent = rs[0].substring(0, rs[0].length() - 9) +
												rs[1].substring(rs[1].indexOf('}') + 1, rs[1].length());

										section.setContent(this.createIContent(refinedContent, "application/xhtml+xml")); //$NON-NLS-1$
										((ITestCaseService) this.getService(ITestCaseService.class)).saveInGlobalConfiguration(vTestcase, null);
									}
								}
							}
							break;
						}
					}
				}
			}
		}
		if (logger != null) {
			logger.trace(CLAZZ, "postRemoveLastSyncTimeFromTestCasesByRequirementURI", //$NON-NLS-1$
					Util.paramsToString(new Object[]{param.internalReqURI, param.processArea}));
		}
	}

	/**
	 * Tries RFC 3339 first and falls back to ISO 8601. A string that matches neither raises the
	 * second parser's ParseException to the caller.
	 */
	private Timestamp parseTime(String timeString) throws ParseException
	{
		try {
			return DateUtils.parseTimeRFC3339(timeString);
		} catch (ParseException e) {
			return DateUtils.parseTimeISO8601(timeString);
		}
	}

	/**
	 * Returns one DTO per requested URI, in request order, carrying that URI's last modified time.
	 * A URI with no active requirement still gets a DTO, with only the URI set.
	 */
	@Override
	public CalmReqtModifiedTimeDTO[] postCalmRequirementsModifiedTimes(ParametersBatchGetCalmRequirementModifiedTime params)
			throws TeamRepositoryException {

		if (logger != null) {
			logger.trace(CLAZZ, "postCalmRequirementsModifiedTimes", //$NON-NLS-1$
					Util.paramsToString(
					new Object[] { params.processArea }));
		}

		if (params.processArea == null) {
			throw new TeamRepositoryException("Process Area for calmRequirement can not be empty"); //$NON-NLS-1$
		}

		if ((params.reqURIs == null) || (params.reqURIs.length <= 0)) {
			throw new TeamRepositoryException("Requirement URIs for calmRequirement can not be empty");//$NON-NLS-1$
		}

		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(params.processArea);
		CalmReqtModifiedTimeDTO[] result = new CalmReqtModifiedTimeDTO[params.reqURIs.length];

		for (int i = 0; i < params.reqURIs.length; i++) {
			result[i] = this.getModifiedTimeDTO(params.reqURIs[i], projectAreaHandle);
		}

		if (logger != null) {
			logger.trace(CLAZZ, "postCalmRequirementsModifiedTimes", //$NON-NLS-1$
					"Exiting method"); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Only the first active match is used. When no match exists, the DTO keeps just the URI, and
	 * the null branch below covers a fetch that returns nothing.
	 */
	private CalmReqtModifiedTimeDTO getModifiedTimeDTO(String uri, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		CalmReqtModifiedTimeDTO dto = RestFactory.eINSTANCE.createCalmReqtModifiedTimeDTO();

		dto.setUri(uri);

		List<IItemHandle> page = ((IRequirementService) this.getService(IRequirementService.class)).findActiveRequirementsBasedonURI(uri, projectArea);

		if ((page != null) &&
			(page.size() > 0)) {
			IItemHandle handle = page.get(0);
			ICalmRequirement calmRequirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);

			if (calmRequirement == null) {
				if (logger!=null) {
					logger.info(CLAZZ, "getModifiedTimeDTO", //$NON-NLS-1$
							"CALM_REQT_FAILED_GET_LAST_MODIFIED_TIME_INFO", //$NON-NLS-1$
							 new Object[] {uri, new StringBuilder("Can't find out the CalmRequirment by project area").append(projectArea.getItemId().getUuidValue()).toString()}); //$NON-NLS-1$
				}
				dto.setLastModifiedTime(null);
			}
			else {
				dto.setLastModifiedTime(calmRequirement.getLastModifiedTime());
			}
		}
		return dto;
	}

	/**
	 * Sets the last modified time of each active requirement from the matching entry in a second
	 * array. A missing requirement or a time that cannot be parsed is logged, and the loop
	 * continues with the next URI.
	 */
	@Override
	public void postUpdateCalmRequirementsModifiedTimes(ParametersBatchPUTCalmRequirementModifiedTime params) throws TeamRepositoryException {
		if (logger != null) {
			logger.trace(CLAZZ, "postUpdateCalmRequirementsModifiedTimes", //$NON-NLS-1$
					Util.paramsToString(
					new Object[] { params.processArea }));
		}

		if (params.processArea == null) {
			throw new TeamRepositoryException("Process Area for calmRequirement can not be empty"); //$NON-NLS-1$
		}

		if ((params.reqURIs == null) || (params.reqURIs.length <= 0)) {
			throw new TeamRepositoryException("Requirement URIs for CalmRequirements can not be empty");//$NON-NLS-1$
		}
		if ((params.lastModifiedTimes == null) || (params.lastModifiedTimes.length <= 0)) {
			throw new TeamRepositoryException("Requirement lastModifiedTimes for CalmRequirements can not be empty");//$NON-NLS-1$
		}
		// Entries are paired by index, so the two arrays must have the same length. A mismatch is
		// rejected before any update.
		if (params.reqURIs.length != params.lastModifiedTimes.length) {
			throw new TeamRepositoryException("LastModifiedTime and Requirement URI number not match");//$NON-NLS-1$
		}
		IProjectAreaHandle projectAreaHandle = this.createProjectAreaHandle(params.processArea);
		ICalmRequirement calmRequirement = null;

		for (int i = 0; i < params.reqURIs.length; i++) {
			calmRequirement = null;
			List<IItemHandle> page = ((IRequirementService) this.getService(IRequirementService.class)).findActiveRequirementsBasedonURI(params.reqURIs[i], projectAreaHandle);

			if ((page != null) &&
				(page.size() > 0)) {
				IItemHandle handle = page.get(0);
				calmRequirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
						handle,
						IRepositoryItemService.COMPLETE)
						.getWorkingCopy();
			}

			if (calmRequirement == null) {
				if (logger!=null) {
					logger.error(CLAZZ, "postUpdateCalmRequirementsModifiedTimes", //$NON-NLS-1$
							"CALM_REQT_FAILED_PUT_LAST_MODIFIED_TIME_ERROR", //$NON-NLS-1$
							 new Object[] { params.reqURIs[i], new StringBuilder("Can't find out the CalmRequirment by project area").append(projectAreaHandle.getItemId().getUuidValue()).toString()});//$NON-NLS-1$
				}
			}
			else {
				// If parsing fails, the error is logged, but the working copy is still saved with
				// its time unchanged.
				try {
					calmRequirement.setLastModifiedTime(this.parseTime(params.lastModifiedTimes[i]));
				} catch (ParseException e) {
					if (logger!=null) {
						logger.error(CLAZZ, "postUpdateCalmRequirementsModifiedTimes", //$NON-NLS-1$
								"CALM_REQT_FAILED_PUT_LAST_MODIFIED_TIME_ERROR", //$NON-NLS-1$
								 new Object[] { params.reqURIs[i], new StringBuilder("Can't parse the last modified Time : ").append(params.lastModifiedTimes[i]).toString() });//$NON-NLS-1$
					}
				}
				((IRequirementService) this.getService(IRequirementService.class)).save(calmRequirement);
			}
		}
		if (logger != null){
			logger.trace(CLAZZ, "postUpdateCalmRequirementsModifiedTimes", //$NON-NLS-1$
					"Exiting method"); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the earliest last modified time among the requirements found for the URIs.
	 * Requirements without a time are skipped, so the result is null only when none has one.
	 * Finding no requirement at all throws.
	 */
	@Override
	public Timestamp postEarliestModifiedTimeForCollection(ParametersBatchGetCalmReqtInfoByURI params)
			throws TeamRepositoryException {
		if (logger != null) {
			logger.trace(CLAZZ, "postEarliestModifiedTimeForCollection", //$NON-NLS-1$
					Util.paramsToString(
							new Object[] { params.reqURIs, params.processArea }));
		}
		if ((params.reqURIs == null) || (params.reqURIs.length < 1)) {
			throw new TeamRepositoryException("Requirement URIs can not be empty."); //$NON-NLS-1$
		}

		if (params.processArea == null) {
			throw new TeamRepositoryException("Process area can not be empty."); //$NON-NLS-1$
		}

		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.processArea),
				null);

		List<IItemHandle> itemHandles = this.getRequirementService().findCalmRequirementsByURIs(
				params.reqURIs, projectArea);

		if ((itemHandles == null) || (itemHandles.isEmpty())) {
			throw new TeamRepositoryException("No requirement found for the given uris."); //$NON-NLS-1$
		}

		Timestamp result = null;
		ICalmRequirement requirement = null;

		for (Iterator<IItemHandle> itemIt = itemHandles.iterator(); itemIt.hasNext();) {
			CalmRequirementHandle reqHandle = (CalmRequirementHandle) itemIt.next();

			if (reqHandle == null) {
				continue;
			}

			requirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
					reqHandle,
					null);
			Timestamp time = requirement.getLastModifiedTime();

			if (time != null) {
				if (result == null) {
					result = time;
				} else {
					// Keeps the running minimum. Times t3, null and t1 with t1 before t3 give t3,
					// then t3, then t1.
					if (time.before(result)) {
						result = time;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collects the unarchived test cases linked to any requirement found for the URIs, keyed by
	 * versioned test case id so each appears once. When a test plan id is given, only test cases
	 * contained in that plan are kept, and the result order follows the HashMap.
	 */
	@Override
	public TestCaseItemDTO[] postTestCasesByRequirementURIs(ParametersBatchGetCalmReqtInfoByURI params) throws TeamRepositoryException {

		if (logger != null) {
			logger.trace(CLAZZ, "postTestCasesByRequirementURIs", //$NON-NLS-1$
					Util.paramsToString(
					new Object[] { params.reqURIs, params.processArea }));
		}
		if ((params.reqURIs == null) || (params.reqURIs.length < 1)) {
			throw new TeamRepositoryException("Requirement URIs can not be empty."); //$NON-NLS-1$
		}

		if (params.processArea == null) {
			throw new TeamRepositoryException("Process area can not be empty."); //$NON-NLS-1$
		}

		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.processArea),
				null);

		List<IItemHandle> itemHandles = this.getRequirementService().findCalmRequirementsByURIs(
				params.reqURIs, projectArea);

		if ((itemHandles == null) || (itemHandles.isEmpty())) {
			return new TestCaseItemDTO[]{};
		}

		//map: key: versioned test case item id, value: testcasedto
		HashMap<String,TestCaseItemDTO> testCaseDTOsMap = new HashMap<>();
		for (Iterator<IItemHandle> itemIt = itemHandles.iterator(); itemIt.hasNext();) {
			CalmRequirementHandle reqHandle = (CalmRequirementHandle) itemIt.next();

			if (reqHandle == null) {
				continue;
			}

			IReference reqReference = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
			ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
			ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(
					new String[] {"com.ibm.rqm.calmrequirement.linkType.testCase"}, reqReference); //$NON-NLS-1$

			if (links == null) {
				continue;
			}

			for (int i = 0; i < links.length; i++) {
				// Errors are handled link by link: a failing link is logged as a warning and
				// skipped, so one bad link does not cancel the whole request.
				try {
					ILink link = links[i];

					if (link.getSourceRef().isItemReference()) {
						IItemHandle handle = ((IItemReference) link.getSourceRef()).getReferencedItem();
						IItem item = ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
								handle,
								IRepositoryItemService.COMPLETE);

						String versionedItemID = "";

						if (item instanceof IVersionedTestCase) {
							versionedItemID = ((IVersionedTestCase) item).getItemId().getUuidValue();

							if(!((IVersionedTestCase) item).isArchived()){
								item = ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
										((IVersionedTestCase) item).getTestCase(),
										IRepositoryItemService.COMPLETE);

								if (item instanceof ITestCase) {
									boolean isInPlan = false;

									// A null or empty plan id disables the plan filter, and every
									// unarchived linked test case counts.
									if ((params.testPlanItemId != null) &&
										!params.testPlanItemId.equals("")) {  //$NON-NLS-1$
										IVersionedTestPlan testplan = ((ITestPlanService) this.getService(ITestPlanService.class)).findContainingTestPlan(
												(IVersionedTestCaseHandle) handle,
												params.testPlanItemId,
												false,
												true);

										if (testplan != null) {
											isInPlan = true;
										}
									} else {
										isInPlan = true;
									}

									if(isInPlan){
										TestCaseItemDTO dto =
												RestFactory.eINSTANCE.createTestCaseItemDTO();
										ITestCase tc = (ITestCase) item;

										dto.setTestCaseName(tc.getName());
										dto.setItemID(versionedItemID);
										dto.setId(new Integer(tc.getId()).toString());

										// The first DTO seen for a versioned test case is kept,
										// even when several requirements link to it.
										if(!testCaseDTOsMap.containsKey(versionedItemID)){
											testCaseDTOsMap.put(versionedItemID, dto);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					if (logger != null) {
						logger.warning(CLAZZ, "postTestCasesByRequirementURIs", e.getMessage(), new Object[0]);
					}
				}
			}
		}
		return testCaseDTOsMap.values().toArray(new TestCaseItemDTO[testCaseDTOsMap.size()]);
	}

	/**
	 * For each requirement found for the URIs, lists the unarchived child plans of the given test
	 * plan that contain a test case linked to that requirement. Requirements with no such plan are
	 * left out of the result.
	 */
	@Override
	public CalmReqtINChildTPsDTO[] postCalmReqtRelatedChildTPsByURIs(ParametersBatchGetCalmReqtInfoByURI params) throws TeamRepositoryException {

		if (logger != null) {
			logger.trace(CLAZZ, "postCalmReqtRelatedChildTPsByURIs", //$NON-NLS-1$
					Util.paramsToString(new Object[] { params.reqURIs, params.processArea }));
		}
		if ((params.reqURIs == null) || (params.reqURIs.length < 1)) {
			throw new TeamRepositoryException("Requirement URIs can not be empty."); //$NON-NLS-1$
		}

		if (params.processArea == null) {
			throw new TeamRepositoryException("Process area can not be empty."); //$NON-NLS-1$
		}

		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.processArea),
				null);

		List<IItemHandle> itemHandles = this.getRequirementService().findCalmRequirementsByURIs(
				params.reqURIs, projectArea);

		if ((itemHandles == null) || (itemHandles.isEmpty())) {
			return new CalmReqtINChildTPsDTO[]{};
		}

		// The test plan id is required here and is parsed without a null check. Its children are
		// read only after the requirement lookup has found something.
		IVersionedTestPlanHandle tpHandel = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.testPlanItemId),
				null);

		IVersionedTestPlan[] childrenTP = ((ITestPlanService) this.getService(ITestPlanService.class)).findChildrenNoArchive(tpHandel);

		//map: key: child test plan item id, value: child test plan
		HashMap<UUID, IVersionedTestPlan> childTPM = new HashMap<>();

		if ((childrenTP == null) ||
				(childrenTP.length < 1)) {
			// This exception is raised only when at least one requirement matched, so a request
			// whose URIs match nothing returns an empty array even for a plan with no children.
			throw new TeamRepositoryException("The current test plan does not have any child test plans.");//$NON-NLS-1$
		}

		for (int tpnum = 0; tpnum < childrenTP.length; tpnum++) {
			childTPM.put(childrenTP[tpnum].getItemId(), (childrenTP[tpnum]));
		}

		List<CalmReqtINChildTPsDTO> resultL = new ArrayList<>();
		ICalmRequirement requirement = null;

		for (Iterator<IItemHandle> itemIt = itemHandles.iterator(); itemIt.hasNext();) {
			CalmRequirementHandle reqHandle = (CalmRequirementHandle) itemIt.next();

			if (reqHandle == null) {
				continue;
			}

			ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
			IReference target = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
			ILink[] links = (ILink[])
					linkService.findAuditableLinksByNamesByTarget(
							new String[] {"com.ibm.rqm.calmrequirement.linkType.testCase"}, //$NON-NLS-1$
							target);

			if (links == null) {
				continue;
			}

			List<TestPlanItemDTO> tpL = new ArrayList<>();
			HashSet<String> tpResults = new HashSet<>();
			String versionedItemID = "";

			for (int i = 0; i < links.length; i++) {
				ILink link = links[i];

				if (link.getSourceRef().isItemReference()) {
					IItemHandle handle =
							((IItemReference) link.getSourceRef()).getReferencedItem();

					IItem tc =
							((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
									handle,
									IRepositoryItemService.COMPLETE);

					if ((tc instanceof IVersionedTestCase) &&
							((IVersionedTestCase) tc).isArchived()) {
						continue;
					}
					// Finds every plan that contains the linked test case, then keeps only those
					// that are children of the given plan, matched by item id through the map
					// built above.
					IVersionedTestPlan[] vtps = ((ITestPlanService) this.getService(ITestPlanService.class)).findContainingTestPlans(
							(IVersionedTestCaseHandle) handle, false, false);

					for (int tpnum = 0; tpnum < vtps.length; tpnum++) {
						if (childTPM.containsKey(vtps[tpnum].getItemId())) {
							versionedItemID = vtps[tpnum].getItemId().getUuidValue();

							IItem item = ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
									vtps[tpnum].getTestPlan(),
									IRepositoryItemService.COMPLETE);

							if (item instanceof ITestPlan) {
								TestPlanItemDTO dto =
										RestFactory.eINSTANCE.createTestPlanItemDTO();
								ITestPlan tp = (ITestPlan) item;

								dto.setItemID(versionedItemID);
								dto.setTestPlanName(tp.getName());
								dto.setId(new Integer(tp.getId()).toString());

								// Removes duplicate plans within one requirement, so a child plan
								// reached through several test cases appears once.
								if (!tpResults.contains(versionedItemID)) {
									tpL.add(dto);
									tpResults.add(versionedItemID);
								}
							}
						}
					}
				}
			}
			tpResults.clear();

			if (tpL.size() > 0) {
				CalmReqtINChildTPsDTO reqtDTO =
						RestFactory.eINSTANCE.createCalmReqtINChildTPsDTO();

				requirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(
						reqHandle,
						null);

				reqtDTO.setUri(requirement.getCalmLink());
				reqtDTO.getTestplanDTO().addAll(tpL);

				resultL.add(reqtDTO);
			}
		}

		CalmReqtINChildTPsDTO[] resultArray = new CalmReqtINChildTPsDTO[resultL.size()];

		for (int step = 0; step < resultL.size(); step++) {
			resultArray[step] = resultL.get(step);
		}
		childTPM.clear();

		return	resultArray;
	}

	/**
	 * Returns each distinct requirement linked from the steps of one manual script state, with the
	 * summary set to a "Loading..." placeholder. It returns an empty array when an id is missing
	 * or the state is not a manual script.
	 */
	@Override
	public CalmLinkDTO[] getCalmRequirementLinksForTestScriptFromSteps(ParametersGetTestScriptCalmReqs params) throws TeamRepositoryException {
		if (logger != null) {
			logger.traceEntry(CLAZZ, "getCalmRequirementLinksForTestScriptFromSteps"); //$NON-NLS-1$
		}
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		ILinkService linkSvc = (ILinkService) this.getService(ILinkService.class);
		IExecutionScriptService scriptService = (IExecutionScriptService)this.getService(IExecutionScriptService.class);

		if ((params.execItemUUID == null) || (params.execItemStateUUID == null) || (params.versionedItemUUID == null)) {
			return new CalmLinkDTO[]{};
		}

		IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.execItemUUID),
				UUID.valueOf(params.execItemStateUUID));

		IExecutionScript script = (IExecutionScript) rSvc.fetchState(scriptStateH, null);

		if (!(script instanceof IManualExecutionScript)) {
			if (logger != null){
				logger.trace(CLAZZ, "getCalmRequirementLinksForTestScriptFromSteps", Util.paramsToString(new Object[] { params.execItemUUID, params.execItemStateUUID, params.processArea }));
			}
			return new CalmLinkDTO[]{};
		}

		IManualExecutionScript _script = (IManualExecutionScript) script;
		IManualExecutionScriptStepLookup lookup = ((IManualExecutionScriptStepLookupService) this.getService(IManualExecutionScriptStepLookupService.class)).findScriptStepLookupByScript_StateId(
				_script,
				UUID.valueOf(params.execItemStateUUID));

		List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();
		HashMap<String,CalmLinkDTO> resultSet = new HashMap<String,CalmLinkDTO>();

		for (int i = 0; i < elem2helpers.size(); i++) {
			IExecutionElement2Helper elem2helper = elem2helpers.get(i);
			IExecutionElement2Handle element = elem2helper.getElement2();
			UUID stepStateId = elem2helper.getElement2StateIdentifier();

			IProjectAreaHandle projAreaHandle = null;
			if(params.processArea != null){
				projAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
					UUID.valueOf(params.processArea),
					null);
			}
			else{
				// Without a processArea, the project area is taken from the script's process area.
				// The filter below still compares with params.processArea, so in that case no
				// requirement is added.
				projAreaHandle = ((IProcessArea) rSvc.fetchItem(script.getProcessArea(), null)).getProjectArea();
			}

			IVersionedExecutionScript vScript = scriptService.findVersionedExecutionScriptByItemIdByExecutionScript(
					params.versionedItemUUID,
					params.execItemUUID,
					params.execItemStateUUID,
					projAreaHandle);

			// A revision above 0 marks a snapshot. Snapshot steps are linked through their state
			// id with the snapshot link type instead of the step's item handle.
			boolean isSnapshot = (vScript.getRevision() > 0);

			List<ILink> existingCalmReqLinks = null;
			if(!isSnapshot){
				existingCalmReqLinks = this.findLinksFrom(
							"com.ibm.rqm.calmrequirement.linkType.testStep", //$NON-NLS-1$
							element,
							linkSvc);
			}
			else{
				// StateHandle builds a handle from the step's state id, so links saved against
				// that specific state can be found.
				IItemHandle fakeHandle = new StateHandle(stepStateId, IExecutionElement2.ITEM_TYPE);

				existingCalmReqLinks = this.findLinksFrom(
						"com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot", //$NON-NLS-1$
						fakeHandle,
						linkSvc);
			}
			for (ILink link : existingCalmReqLinks) {
				IReference target = link.getTargetRef();
				if (target.isURIReference()) {
					continue;
				}
				IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();

				ICalmRequirement requirement = null;
				try{
					requirement = (ICalmRequirement) rSvc.fetchItem(requirementHandle, null);
				}
				catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

				}

				if (requirement == null) {
					if (log.isDebugEnabled()) {
		            	String s = CommonUtils.getMissingCalmRequirementMessage(
		                			vScript.getProcessArea(),
		                			vScript.getItemType(),
		                			script.getName(),
		                			script.getId(),
		                			rSvc);
						log.debug(s);
					}
					continue;
				}
				// Requirements are kept only in the requested project area, and the map keyed by
				// link removes duplicates across steps.
				if (requirement.getProjectArea().getItemId().getUuidValue().equals(params.processArea) && !resultSet.containsKey(requirement.getCalmLink())) {
					CalmLinkDTO dto = RestFactory.eINSTANCE.createCalmLinkDTO();
					dto.setUri(requirement.getCalmLink());
					dto.setSummary("Loading..."); //$NON-NLS-1$
					resultSet.put(requirement.getCalmLink(), dto);
				}
			}
		}
		return resultSet.values().toArray(new CalmLinkDTO[resultSet.size()]);
	}

	/**
	 * Collects the requirements linked to the steps of a script, following keyword scripts if requested.
	 * @param currentReqtMap requirements collected so far, keyed by link URI
	 * @param checkKeywordScript whether to look into the keyword script of steps without requirement links
	 * @return the updated requirement map
	 * @throws TeamRepositoryException
	 */
	private HashMap<String,CalmLinkDTO> getReqtsForScript(
			String versionableItemId,
			String execItemUUID,
			String execItemStateUUID,
			String processArea,
			HashMap<String,CalmLinkDTO> currentReqtMap,
			boolean checkKeywordScript
			) throws TeamRepositoryException {

		// Same per-step scan as getCalmRequirementLinksForTestScriptFromSteps, but it adds to the
		// caller's map and returns that same map instead of building a new array.
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		ILinkService linkSvc = (ILinkService) this.getService(ILinkService.class);
		IExecutionScriptService scriptSvc = (IExecutionScriptService)this.getService(IExecutionScriptService.class);

		IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(
				UUID.valueOf(execItemUUID),
				UUID.valueOf(execItemStateUUID));

		IExecutionScript script = (IExecutionScript) rSvc.fetchState(scriptStateH, null);

		if (!(script instanceof IManualExecutionScript)) {
			return currentReqtMap;
		}

		IManualExecutionScript _script = (IManualExecutionScript) script;
		IManualExecutionScriptStepLookup lookup = ((IManualExecutionScriptStepLookupService) this.getService(IManualExecutionScriptStepLookupService.class)).findScriptStepLookupByScript_StateId(
				_script,
				UUID.valueOf(execItemStateUUID));

		List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();

		for (int i = 0; i < elem2helpers.size(); i++) {
			IExecutionElement2Helper elem2helper = elem2helpers.get(i);
			IExecutionElement2Handle element = elem2helper.getElement2();
			UUID stepStateId = elem2helper.getElement2StateIdentifier();

			IProjectAreaHandle projAreaHandle = null;
			if(processArea != null){
				projAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
					UUID.valueOf(processArea),
					null);
			}
			else{
				projAreaHandle = ((IProcessArea) rSvc.fetchItem(script.getProcessArea(), null)).getProjectArea();
			}

			IVersionedExecutionScript vscript = scriptSvc.findVersionedExecutionScriptByItemIdByExecutionScript(
					versionableItemId,
					execItemUUID,
					execItemStateUUID,
					projAreaHandle);

			boolean isSnapshot = (vscript.getRevision() > 0);

			List<ILink> existingCalmReqLinks = null;
			if(!isSnapshot){
				existingCalmReqLinks = this.findLinksFrom(
							"com.ibm.rqm.calmrequirement.linkType.testStep", //$NON-NLS-1$
							element,
							linkSvc);
			}
			else{
				IItemHandle fakeHandle = new StateHandle(stepStateId, IExecutionElement2.ITEM_TYPE);

				existingCalmReqLinks = this.findLinksFrom(
						"com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot", //$NON-NLS-1$
						fakeHandle,
						linkSvc);
			}
			for (ILink link : existingCalmReqLinks) {
				IReference target = link.getTargetRef();
				if (target.isURIReference()) {
					continue;
				}
				IItemHandle requirementHandle = (IItemHandle) link.getTargetRef().resolve();

				ICalmRequirement requirement = null;
				try{
					requirement = (ICalmRequirement) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(requirementHandle, null);
				}
				catch(com.ibm.team.repository.common.ItemNotFoundException ex) {

				}
				if (requirement == null) {
					if (log.isDebugEnabled()) {
		            	String s = CommonUtils.getMissingCalmRequirementMessage(
		                			vscript.getProcessArea(),
		                			vscript.getItemType(),
		                			script.getName(),
		                			script.getId(),
		                			rSvc);
						log.debug(s);
					}
					continue;
				}

				if (requirement.getProjectArea().getItemId().getUuidValue().equals(processArea) && !currentReqtMap.containsKey(requirement.getCalmLink())) {
					CalmLinkDTO dto = RestFactory.eINSTANCE.createCalmLinkDTO();
					dto.setUri(requirement.getCalmLink());
					dto.setSummary("Loading..."); //$NON-NLS-1$
					currentReqtMap.put(requirement.getCalmLink(), dto);
				}
			}

			// A step with no requirement links, of either kind, makes the method look into that
			// step's keyword, if it has one. It then scans the keyword's manual script with
			// checkKeywordScript false, so keyword scripts are followed only one level deep.
			if((existingCalmReqLinks.size() == 0) && checkKeywordScript){
				IExecutionElement2 element2 = (IExecutionElement2) rSvc.fetchItem(element, null);
				IItemHandle kwHandle = element2.getKeyword();

				if(kwHandle != null){
					Keyword kw = (Keyword) rSvc.fetchItem(kwHandle, null);
					IVersionedExecutionScriptHandle vScriptH = kw.getVManualScript();
					IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
					IExecutionScriptHandle scriptH = vScript.getExecutionScript();
					IExecutionScript exeScript = (IExecutionScript) rSvc.fetchItem(scriptH, null);

					this.getReqtsForScript(vScript.getItemId().getUuidValue(),
							exeScript.getItemId().getUuidValue(),
							exeScript.getStateId().getUuidValue(),
							processArea,
							currentReqtMap,
							false);
				}
			}
		}

		return currentReqtMap;
	}

	/**
	 * Parses a JSON array of objects, each holding execItemUUID, execItemStateUUID and
	 * versionedItemId, and merges the requirements of every listed script into one map keyed by
	 * link. A null or empty string returns an empty array.
	 */
	@Override
	public CalmLinkDTO[] getCalmRequirementLinksForTestScripts(ParametersGetTestScriptsCalmReqs params) throws TeamRepositoryException {
		if (logger != null) {
			logger.traceEntry(CLAZZ, "getCalmRequirementLinksForTestScripts"); //$NON-NLS-1$
		}

		if ((params.execItemJson == null) || params.execItemJson.equals("")) { //$NON-NLS-1$
			return new CalmLinkDTO[]{};
		}
		HashMap<String,CalmLinkDTO> resultMap = new HashMap<String,CalmLinkDTO>();
		try {
			// Each JSON entry identifies one script; keyword scripts of its steps are followed
			JSONArray addedStepArray = (JSONArray) JSONArray.parse(
					new StringReader(params.execItemJson));

			for (Object jsonObj : addedStepArray) {
				JSONObject commandObject = (JSONObject) jsonObj;

				String execItemUUID = RestUtils.getString(commandObject, "execItemUUID"); //$NON-NLS-1$

				String execItemStateUUID =
						RestUtils.getString(commandObject, "execItemStateUUID"); //$NON-NLS-1$
				String versionedItemId = RestUtils.getString(commandObject, "versionedItemId"); //$NON-NLS-1$
				// The same map is passed through each call, so a requirement linked from several
				// scripts appears only once in the result.
				resultMap = this.getReqtsForScript(versionedItemId, execItemUUID, execItemStateUUID, params.processArea, resultMap, true);
			}

		} catch (IOException e) {
			// A JSON read failure is wrapped as a repository exception, so callers see one
			// exception type.
			throw new TeamRepositoryException(e);
		}
		return resultMap.values().toArray(new CalmLinkDTO[resultMap.size()]);
	}


}
