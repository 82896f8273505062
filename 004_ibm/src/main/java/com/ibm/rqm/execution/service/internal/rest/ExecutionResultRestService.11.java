package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExecutionResultRestService extends TestArtifactCountRestCommon
		implements IExecutionResultRestService {

	/**
	 * Copies the id, name and item id of the build record into the summary DTO.
	 */
	private void setExeResultSummaryDTOBuildInfo(IItemHandle buildRecHandle,
			ExecutionResultSummaryDTO dto, IRepositoryItemService itemService) throws TeamRepositoryException {
		// Only the id and name properties are fetched, which keeps the fetch small; the item id is
		// available on any fetched item.
		IBuildRecord buildRecord = (IBuildRecord) itemService.fetchItem(buildRecHandle,
				new String[]{BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(), 
						BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
		dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
		dto.setBuildName(buildRecord.getName());
		dto.setBuildId(buildRecord.getId());
	}

	/**
	 * Returns the position (0-based) of the execution element result in the list of the results of the execution result
	 * or null if the execution element result doesn't belong to the execution result
	 * @param result
	 * @param stepResultItemId
	 * @return element result index or null
	 */
	private Integer getElementResultIndexFromResult(IExecutionResult result, UUID stepResultItemId) {
		int index = 0;
		for (IExecutionElementResultHandle elementH : result.getStepResults()) {
			if (elementH.getItemId().equals(stepResultItemId))
				return index;
			index++;
		}
		return null;
	}

	/**
	 * @return The execution result service
	 */
	private IExecutionResultService getExecutionResultService() {
		return (IExecutionResultService) getService(IExecutionResultService.class);
	}

	@Override
	public ExecutionResultDTO postPauseExecution(ParamsPostStepExecution params)
			throws TeamRepositoryException {
		// The permission check uses the process area of the execution record, not that of the
		// result.
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
		ITestcaseExecutionRecordService executionRecordService =  (ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class);
		//Get the result
		IExecutionResultHandle handle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.executionResult), null);
		IExecutionResult result = (IExecutionResult) rSvc.fetchItem(handle, null);

		//Get the execution record
		ITestcaseExecutionRecord ter =  (ITestcaseExecutionRecord) rSvc.fetchItem(result.getExecutionRecord(), null);
		//Check for permission when getting the result
		permSvc.assertPermissionProcessAreaHandle(
				ter.getProcessArea(),
				"com.ibm.rqm.planning.testcase.execute",
				"execute");

		// The project area comes from the result's process area and is used both to update the
		// request state and to set the current result on the work item.
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(result.getProcessArea(), 
				new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		IProjectAreaHandle projectArea = processArea.getProjectArea();

		IExecutionResultService resultSvc = (IExecutionResultService) getService(IExecutionResultService.class);
		IExecutionResult resultPaused = resultSvc.pauseExecution(result);

		// After pausing, the related request moves to the paused state; the variable JSON from the
		// request goes with it.
		helperUpdateRequest(projectArea, resultPaused, "com.ibm.rqm.executionframework.common.requeststate.paused", params.variableJson);

		// The work item is pointed at this result again after the state change, using the item and
		// state ids from the request.
		ExecutionRestServiceUtil.setEWICurrentResult(rSvc,ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, params.ewiStateId), handle,
			    projectArea,
			    optSvc, trsEventService, executionRecordService);
		

		//Return the result
		return toDTO(new IExecutionResult[] {resultPaused}, new ParamsToExecResultDTO())[0];
	}

	@Override
	public ExecutionResultDTO postResumeExecution(ParamsPostStepExecution params) throws TeamRepositoryException {
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
		ITestcaseExecutionRecordService executionRecordService =  (ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class);
		//Get the result
		IExecutionResultHandle handle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.executionResult), null);
		IExecutionResult result = (IExecutionResult) rSvc.fetchItem(handle, null);
		
		//Get the execution record
		ITestcaseExecutionRecord ter =  (ITestcaseExecutionRecord) rSvc.fetchItem(result.getExecutionRecord(), null);

		//Get the project area of the result's process area
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(result.getProcessArea(), 
				new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		IProjectAreaHandle projectArea = processArea.getProjectArea();
		
		// Unlike pausing, here the record and project area are fetched before the permission
		// check, but the check still comes before any change.
		permSvc.assertPermissionProcessAreaHandle(
				ter.getProcessArea(),
				"com.ibm.rqm.planning.testcase.execute",
				"execute");

		IExecutionResult resultResumed = getExecutionResultService().resumeExecution(result);

		// Resuming moves the request back to the taken state.
		helperUpdateRequest(projectArea, resultResumed, "com.ibm.rqm.executionframework.common.requeststate.taken", params.variableJson);

		ExecutionRestServiceUtil.setEWICurrentResult(rSvc,ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, params.ewiStateId), handle,
				projectArea,
				optSvc, trsEventService, executionRecordService);

		//Return the result
		return toDTO(new IExecutionResult[] {resultResumed}, new ParamsToExecResultDTO())[0];
	}

	/**
	 * Converts each element result with default options and no parent result; every element gets
	 * its own row set, which is discarded, and descriptions, expected results and testers are
	 * always included.
	 */
	public ExecutionElementResultDTO[] elementResultToDTO(final IExecutionElementResult[] element)
			throws TeamRepositoryException {
		List<ExecutionElementResultDTO> dtos = new ArrayList<ExecutionElementResultDTO>();
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IAttachmentRestService attachService = null;
		IQueryService qSvc = (IQueryService) getService(IQueryService.class);
		ParamsToExecResultDTO params = null;
		IExecutionResult result = null;

		attachService = (IAttachmentRestService) getService(IAttachmentRestService.class);

		for (IExecutionElementResult executionElementResult : element) {
			Set<Integer> datapoolRowNumberSet = new HashSet<Integer>();
			dtos.add(executionElementResultToDTO(rSvc, attachService, qSvc, params, result, executionElementResult, datapoolRowNumberSet, true, true, true));
		}
		return dtos.toArray(new ExecutionElementResultDTO[dtos.size()]);
	}

	/**
	 * @param datapoolRowNumberSet - out parameter with datapool rows indices used in external properties
	 * @param includeStepDescription whether to include the description of the step or not
	 * @param includeExpectedResult whether to include the expected result of the step or not
	 * @param includeContributor whether to include the testedBy or not
	 * @throws TeamRepositoryException
	 */
	private ExecutionElementResultDTO executionElementResultToDTO(
			IRepositoryItemService rSvc, IAttachmentRestService attachService,
			IQueryService qSvc, ParamsToExecResultDTO params,
			IExecutionResult result,
			IExecutionElementResultHandle executionElementResultH,
			Set<Integer> datapoolRowNumberSet, 
			final boolean includeStepDescription, final boolean includeExpectedResult, final boolean includeContributor) 
			throws TeamRepositoryException{
		IContentService contentSvc = (IContentService) getService(IContentService.class);
		IMappingContentService mapContentSvc = (IMappingContentService) getService(IMappingContentService.class);

		IExecutionElementResult executionElementResult = null;
		// The handle may already be a full item, in which case no fetch is made; otherwise the
		// whole item is fetched.
		if (executionElementResultH instanceof IExecutionElementResult) {
			executionElementResult = (IExecutionElementResult) executionElementResultH;
		} else {
			executionElementResult = (IExecutionElementResult) rSvc
					.fetchItem(executionElementResultH, null);
		}
		// A null params object means default options, so callers such as elementResultToDTO may
		// pass null.
		if (params == null) {
			params = new ParamsToExecResultDTO();
		}

		ExecutionElementResultDTO dto = RestFactory.eINSTANCE
				.createExecutionElementResultDTO();

		if (RestUtils.isParameterSet(executionElementResult.getItemId())) {
			dto.setInternalId(executionElementResult.getItemId());
		}

		// Row number 0 is treated as no datapool row: it is neither added to the out set nor set
		// on the DTO, so only rows from 1 up are reported.
		if (executionElementResult.getDatapoolRowNumber() != 0) {
			datapoolRowNumberSet
					.add(Integer.valueOf(executionElementResult.getDatapoolRowNumber()));
			dto.setDatapoolRow(executionElementResult.getDatapoolRowNumber());
		}

		IExecutionResultStateService.DefaultExecutionState state = IExecutionResultStateService.DefaultExecutionState
				.getStateById(executionElementResult.getResult());
		if (state != null) {
			SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
					.createSimpleExtensionType();
			stateType.setId(state.getId());
			stateType.setName(state.getName());
			dto.setResult(stateType);
		}
		dto.setStartTime(executionElementResult.getStartTime());
		dto.setEndTime(executionElementResult.getEndTime());
		if (executionElementResult.getScriptStep() != null) {
			dto.setScriptStepItemId(executionElementResult.getScriptStep()
					.getItemId().getUuidValue());
		}
		if (includeContributor) {
			IContributorHandle testedByHandle = executionElementResult.getTestedBy();
			if (testedByHandle != null) {
				IContributor testedBy = (IContributor) getItemService().fetchItem(testedByHandle, null);
				dto.setTestedBy(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
			}
		}
		// The description is read even when it is not put on the DTO, because the inline image
		// scan below still needs it; the expected result is read for the same reason.
		String description = CommonUtils.fromContentDeferred(contentSvc,
				mapContentSvc, executionElementResult.getDescriptionCD());
		if (includeStepDescription) {
			dto.setDescription(description);
		}
		// The newer comment field wins; the older one is used only when the newer is null or blank
		// after trimming.
		String comment = executionElementResult.getComment2();
		if (comment == null || comment.trim().length() == 0) {
			comment = executionElementResult.getComment();
		}
		dto.setComment(comment);
		dto.setCompare(executionElementResult.getCompare());
		dto.setKeywordStepType(executionElementResult.getKeywordType()
				.getValue());
		String expectedResult = CommonUtils.fromContentDeferred(contentSvc,
				mapContentSvc, executionElementResult.getExpectedResultCD());
		if (includeExpectedResult) {
			dto.setExpectedResult(expectedResult);
		}
		String actualResult = CommonUtils.fromContentDeferred(contentSvc,
				mapContentSvc, executionElementResult.getActualResultCD());
		dto.setActualResult(actualResult);

		dto.setStepType(executionElementResult.getStepType());

		List<IPropertyEntry> localProps = new ArrayList<IPropertyEntry>();
		// Properties of the two view types are skipped here because equivalent entries are rebuilt
		// from the live links below; keeping both would list each defect or test item twice.
		for (IPropertyEntry prop : executionElementResult.getProperties()) {
			// defect and test item views are built from the links below
			if (prop.getPropertyType() != null
					&& (prop.getPropertyType().equals(
							"rtcdefectView") || prop
							.getPropertyType()
							.equals("rtctestitemView")))
				continue;
			localProps.add(prop);
		}
		if (params.resolveProperties) {
			dto.getProperties().addAll(toPropertyDTO(localProps));
		}

		List<ExecutionPropertyDTO> props = new ArrayList<ExecutionPropertyDTO>();

		// PLE is enabled in the context and defect link type is global -- defect links will be resolved from the link index
		// otherwise, defect links resolved from the comment, as available
		boolean consultLinkIndex = params.isPLEEnabledInProject && (params.gcConfigValue != null) && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult");
		Collection<ILink> links = 
			getExecutionResultService().findLinks(executionElementResultH,
					LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
					ITestArtifactCommon.EndpointType.TARGET);
		for (ILink link : links) {
			IURIReference sourceRef = (IURIReference) link.getSourceRef();
			if (sourceRef != null) {
				String propertyName = sourceRef.getComment();
				URI defectUri = sourceRef.getURI();
				// A defect link is kept only when it has a URI and either the link index will
				// resolve its name or the link comment can serve as the name; otherwise it is
				// logged and dropped, so a link with a URI but no comment disappears when the
				// index is not consulted.
				if (defectUri != null && (consultLinkIndex || (propertyName != null))) {
					String propertyType = "rtcdefectView";
					String propertyValue = defectUri.toString();
					ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
					// When the link index is consulted the property name is left unset, so the
					// name comes from the index rather than from a possibly stale link comment.
					if (!consultLinkIndex) {
						// We will not resolve this defect link from the link index; set property name from the link
						_dto.setPropertyName(propertyName);
					}
					_dto.setPropertyType(propertyType);
					_dto.setPropertyValue(propertyValue);	
					props.add(_dto);
				} else {
					log.warn(new StringBuilder("Ommitting defect link to step result ") //$NON-NLS-1$
					.append(executionElementResult.getItemId().getUuidValue())
					.append(" with defectUri-> ").append(defectUri==null?"null":defectUri).append(", Defect Comment ->").append(propertyName)
					.toString());
				}
			}
		}

		// PLE is enabled in the context and test item link type is global -- test item links will be resolved from the link index
		// otherwise, test item links resolved from the comment, as available
		boolean consultTestItemLinkIndex = params.isPLEEnabledInProject && (params.gcConfigValue != null) && !LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult");
		Collection<ILink> testItemLinks = 
			getExecutionResultService().findLinks(executionElementResultH,
					LinkEndpoints.LINK_TYPE_TESTITEM_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
					ITestArtifactCommon.EndpointType.TARGET);
		for (ILink link : testItemLinks) {
			IURIReference sourceRef = (IURIReference) link.getSourceRef();
			if (sourceRef != null) {
				String propertyName = sourceRef.getComment();
				URI testItemUri = sourceRef.getURI();
				// Same rule as for defect links: a test item link needs a URI plus either the link
				// index or a comment to name it.
				if (testItemUri != null && (consultTestItemLinkIndex || (propertyName != null))) {
					String propertyType = "rtctestitemView";
					String propertyValue = testItemUri.toString();
					ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
					if (!consultTestItemLinkIndex) {
						// We will not resolve this test item link from the link index; set property name from the link
						_dto.setPropertyName(propertyName);
					}
					_dto.setPropertyType(propertyType);
					_dto.setPropertyValue(propertyValue);	
					props.add(_dto);
				} else {
					log.warn(new StringBuilder("Ommitting test item link to step result ") //$NON-NLS-1$
					.append(executionElementResult.getItemId().getUuidValue()) 
					.append(" with testItemUri-> ").append(testItemUri==null?"null":testItemUri).append(", Test item Comment ->").append(propertyName)
					.toString());
				}
			}
		}

		dto.getProperties().addAll(props);
		// Step attachments and general attachments both land in the step attachment list.
		dto.getStepAttachments().addAll(
				toAttachmentDTO(executionElementResult.getStepAttachments(), params.includeArchivedAttachments));
		dto.getStepAttachments().addAll(
				toAttachmentDTO(executionElementResult.getAttachments(), params.includeArchivedAttachments));
		// TODO: put some attachments under dto.attachments in order to
		// make the difference with elementResultToDTO.
		dto.getAttachments();

		// Both services are fetched here if the caller passed null, so callers need not supply
		// them unless inline images are wanted.
		if (params.resolveInlineImages) {
			if (null == attachService) {
				attachService = (IAttachmentRestService) getService(IAttachmentRestService.class);
			}

			if (null == qSvc) {
				qSvc = (IQueryService) getService(IQueryService.class);
			}

			dto.getInlineImages().addAll(
					ExecutionRestServiceUtil.getInlineAttachments(rSvc,
							attachService, qSvc, description));
			dto.getInlineImages().addAll(
					ExecutionRestServiceUtil.getInlineAttachments(rSvc,
							attachService, qSvc, expectedResult));
			dto.getInlineImages().addAll(
					ExecutionRestServiceUtil.getInlineAttachments(rSvc,
							attachService, qSvc, actualResult));
		}

		if (params.resolveStepRequirements) {
			List<ILink> existingCalmReqLinks = Util.findLinksFrom(rSvc, "com.ibm.rqm.calmrequirement.linkType.testResultStep", executionElementResultH, (ILinkService)getService(ILinkService.class));
			TestArtifactLinkTypeDTO linkTypeDTO = linkTypeToDTO(ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.rqm.calmrequirement.linkType.testResultStep").getTargetEndPointDescriptor());
			for (ILink link : existingCalmReqLinks) {
				IReference target = link.getTargetRef();
				// Item references point to requirement items stored in the repository; other
				// targets are treated as URI references and their URI is used directly.
				if (target.isItemReference()) {
					IItemReference ref = (IItemReference)link.getTargetRef();
					IItemHandle handle = ref.getReferencedItem();
					try {
						ICalmRequirement calmRqmt = (ICalmRequirement) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
						TestArtifactLinkDTO linkDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactLinkDTO();
						linkDTO.setUrl(calmRqmt.getCalmLink());
						linkDTO.setComment(ref.getComment());
						linkTypeDTO.getLinkDTOs().add(linkDTO);
					}
					catch (ItemNotFoundException e) {
						String msg = null;
						// The message names the parent result when one was given, and falls back
						// to the step result itself otherwise.
						if (result != null) {
							msg = CommonUtils.getMissingCalmRequirementMessage(result.getProcessArea(), result.getItemType(), result.getName(), result.getId(), rSvc);
						}
						else {
							msg = CommonUtils.getMissingCalmRequirementMessage(executionElementResult);
						}
						log.debug(msg);
					}
				}
				else {
					TestArtifactLinkDTO linkDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactLinkDTO();
					URI reqUri = ((IURIReference)target).getURI();
					linkDTO.setUrl(reqUri.toString());
					linkDTO.setComment(target.getComment());
					linkTypeDTO.getLinkDTOs().add(linkDTO);
				}
			}
			// The link type DTO is added even when it holds no links, so clients always see the
			// requirement link type once step requirements are asked for.
			dto.getLinkTypeDTOs().add(linkTypeDTO);
		}
		
		List<CustomAttributeValueDTO> customAttributeDtos =  getElementCustomAttributeValueDTOs(executionElementResult);
		// Existing custom attributes are replaced only when a non-empty list comes back; a null or
		// empty list leaves the DTO as built.
		if (customAttributeDtos != null && customAttributeDtos.size() > 0) {
			dto.getCustomAttributes().clear();
			dto.getCustomAttributes().addAll(customAttributeDtos);
		}

		return dto;
	}
}
