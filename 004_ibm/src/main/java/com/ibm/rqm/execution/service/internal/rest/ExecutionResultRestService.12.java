package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * REST-side service that turns execution results and their step results into DTOs, adding
 * previous-run step states and filtering link properties against a global configuration when one
 * applies.
 */
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {
		
	@Override
	public ExecutionResultDTO getExecutionResultDTO(IExecutionResultRestService.ParamsGetExecResult params) throws TeamRepositoryException {
		IExecutionResult execResult = null;
		// A result item id takes priority over a numeric id. A numeric id of 0 means no lookup,
		// and null is returned.
		if (params.resultItemId != null) {
			IExecutionResultHandle resultHandle = (IExecutionResultHandle) 
				getItemHandle(IExecutionResult.ITEM_TYPE, params.resultItemId, params.resultStateId);
			if (resultHandle != null) {
				execResult = (IExecutionResult) getItemService().fetchItem(resultHandle, null);
			}
		} else if(params.id != 0) {
			IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
			execResult = getExecutionResultService().findExecutionResultWithId(params.id, params.includeArchived, projectArea);
		}
		if(null != execResult) {
			// Converts through the array form of toDTO and takes the single element.
			ExecutionResultDTO dto = this.toDTO(new IExecutionResult[] {execResult}, params)[0];
			return dto;
		} else {
			return null;
		}
	}

	/**
	 * Falls back to the registered item service when none is passed in.
	 */
	private IItem fetchItem(IItemHandle handle, IRepositoryItemService itemService) throws TeamRepositoryException
	{
		if(null == itemService) {
			itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		}
		IItem item = itemService.fetchItem(handle, null);
		return item;
	}

	@SuppressWarnings("unused")
	private IAuditable fetchState(IAuditableHandle handle) throws TeamRepositoryException
	{
		IAuditable item = getItemService().fetchState(handle, null);
		return item;
	}

	/**
	 * Adds enumerated values, using the value name, and rich text values, converted from content,
	 * after the artifact's common custom attribute values. The artifact must be an
	 * IExecutionElementResult.
	 */
	protected List<CustomAttributeValueDTO> getElementCustomAttributeValueDTOs(ICustomAttributeItem artifact) throws TeamRepositoryException
	{
		List<CustomAttributeValueDTO> dtos = getCustomAttributeValueDTOs(artifact);
		IExecutionElementResult element = (IExecutionElementResult)artifact;
		List<ICustomAttributeValueHandle> values = element.getEnumeratedCustomAttributeValues();
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		for (ICustomAttributeValueHandle handle : values) {
			// One item fetch per enumerated value handle.
			ICustomAttributeValue value = (ICustomAttributeValue)rSvc.fetchItem(handle, null);
			CustomAttributeValueDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createCustomAttributeValueDTO();
			dto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
			dto.setValue(value.getName());
			dtos.add(dto);
		}
		List<IRichTextCustomAttributeValue> rtValues = element.getRichTextCustomAttributeValues();
		for (IRichTextCustomAttributeValue value : rtValues) {
			CustomAttributeValueDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createCustomAttributeValueDTO();
			dto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
			dto.setValue(fromIContent(value.getValue()));
			dtos.add(dto);
		}
		return dtos;
	}

	/**
	 * Deletes defect and test item links on a step result whose source URI is not the value of any
	 * property of the same view type. With an empty property list, every such link is deleted.
	 */
	private void removeStepWorkItemLinkIfNotPartOfProperty(IExecutionElementResult elementResult, List<IPropertyEntry> propertiesStep) throws TeamRepositoryException
	{
		
		Collection<ILink> links = (getExecutionResultService()).findLinks(elementResult, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
		java.util.Collection<ILink> testItemLinks = (getExecutionResultService()).findLinks(elementResult, LinkEndpoints.LINK_TYPE_TESTITEM_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
		// Test item links are appended to the defect link collection returned by the service, so
		// both kinds go through one pass.
		links.addAll(testItemLinks);
		
		ILink link;
		
		for(Iterator<ILink> iterator = links.iterator(); iterator.hasNext();) {
			
			link = iterator.next();
			String linkUri  = link.getSourceRef().createURI().toString();
			boolean foundLink = false;
			for (IPropertyEntry property : propertiesStep) {
				if (property.getPropertyType() != null &&
			        (property.getPropertyType().equals("rtcdefectView") || property.getPropertyType().equals("rtctestitemView")) &&
				    linkUri.equals(property.getValue())) {
					foundLink = true;
					break;
				}
			}
			if (!foundLink) {				
				ILinkService linkService = (ILinkService) getService(ILinkService.class);
				ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
				linkServiceLibrary.deleteLink(link);
			}			
		}		
	}

	/**
	 * Builds one DTO per step result in the order returned by getStepResults. The
	 * isComparableWithScript argument is reassigned locally, so the caller's Boolean is not
	 * changed by this method.
	 */
	private ExecutionElementResultDTO[] executionElementResultDTOs(IExecutionResultRestService.ParamsToExecResultDTO params,
			IExecutionResult executionResult, Set<Integer> datapoolRowNumberSet, Boolean isComparableWithScript, IRepositoryItemService rSvc, IExecutionResultService erSvc) throws TeamRepositoryException {
		
		
		IExecutionElementResultHandle[] elementResults = (IExecutionElementResultHandle[]) executionResult.getStepResults().toArray(new IExecutionElementResultHandle[executionResult.getStepResults().size()]);
		
		List<ExecutionElementResultDTO> workItemDTOs = new ArrayList<ExecutionElementResultDTO>();
		IAttachmentRestService attachService = 
				(IAttachmentRestService)getService(IAttachmentRestService.class);
		IQueryService qSvc = (IQueryService)getService(IQueryService.class);
		
		boolean isDoneComapreValidity = false;
		for (IExecutionElementResultHandle executionElementResultH : elementResults) {
			IExecutionElementResult executionElementResult = (IExecutionElementResult) rSvc.fetchItem(
					executionElementResultH, null);
			
			// Comparability with the script is decided once, by the first step that settles it. A
			// keyword step of type 1 or 2 with no keyword settles it as false; otherwise the first
			// step that has a script step settles it as true.
			if (!isDoneComapreValidity) {
				KeywordStepType keywordType = executionElementResult.getKeywordType();
				if (keywordType != null && (keywordType.getValue() == 1 || keywordType.getValue() == 2)) {
					if(executionElementResult.getKeyword() == null) {
						/*
						 * A keyword step of these types without a keyword makes the
						 * result not comparable with the script.
						 */
						isDoneComapreValidity = true;
						isComparableWithScript = false;						
					}
				}
			}		
			
			if (!isDoneComapreValidity && executionElementResult.getScriptStep() != null) {
				isDoneComapreValidity = true;
				isComparableWithScript = true;
			}
			
				
			ExecutionElementResultDTO workItemDTO = this.executionElementResultToDTO(
					rSvc, attachService, qSvc, params, executionResult, executionElementResult, datapoolRowNumberSet, true, true, true);	
			
			workItemDTOs.add(workItemDTO);	
		}
		
		
		if (params.includePreviousStepResult) {			
			// Only the project area feature is requested, since only the project area handle is
			// needed.
			IProcessArea processArea = (IProcessArea)rSvc.fetchItem(executionResult.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
			IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
						
			int pointOfInterest = 0;
			
			
			List<IExecutionResult> previousResults = new ArrayList<IExecutionResult>();		
			
			int numberOfResultRow = elementResults.length;
			int datapoolRows = datapoolRowNumberSet.size();
			
			// With a datapool, the step list repeats once per datapool row. For example, 15 step
			// results over 3 rows gives 5 steps per row, which is the size a previous result must
			// divide by.
			if (datapoolRows > 0) {
				//if there is datapool, then the number of steps will be (number of datapool row * number of actual steps)
				numberOfResultRow = (numberOfResultRow / datapoolRows);
			}
			ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);
			// Fetches results of this execution record through the result service, passing 4 as a
			// limit argument. The first entry is skipped below, so the loop relies on that entry
			// being the current result.
			IExecutionResult[] ers = erSvc.findExecutionResultOrderById(tcer, false, projectAreaHandle, 4 ,false); 
			IVersionedExecutionScriptHandle vScriptH = executionResult.getVScript();
			
			int count = 0;
			for (IExecutionResult er : ers) {
				count ++;
				if (count == 1) continue;
			
				// Only results run against the same versioned script are compared, since their
				// steps line up by position.
				if (vScriptH.sameItemId(er.getVScript())) {
					int size = er.getStepResults().size();
					// A previous result whose step count is not a multiple of the per-row step
					// count stops the scan, so later results after it are never used either. A
					// zero quotient (fewer steps than rows) would throw here.
					if (size % numberOfResultRow != 0) {
						break;
					}
					previousResults.add(er);
				}
			}
			
			// Keeps a read cursor per previous result, keyed by item UUID. A value of -1 marks a
			// previous result whose steps are used up.
			Map<String, Integer> runningDatapoolMap = new HashMap<String, Integer>();
			
			for (IExecutionResult previousResult : previousResults) {
				runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), pointOfInterest);
			}
			
			// For each current step, every previous result contributes exactly one entry, either
			// its state or NOTRUN, so each DTO's previous-result list has one slot per matched
			// previous result in the same order.
			for (ExecutionElementResultDTO workItemDTO : workItemDTOs) {				
				for (IExecutionResult previousResult : previousResults) {
					int index = runningDatapoolMap.get(previousResult.getItemId().getUuidValue());
					boolean isNotRun = true;
					
					if (index < 0) {
						//The previous results for the respective datapool rows has finished.
					} else {
						List<IExecutionElementResultHandle> steps = previousResult.getStepResults();
						// A cursor equal to the step count means this previous result has no
						// further rows to match. It is marked finished and NOTRUN is reported for
						// this step.
						if (index == steps.size()) {
							//The previous result like the current datapool i.e 3, 4 , 5 has finished its 5, 10, 15 steps but there is no row in the current execution.
							runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), -1);
						} else {				
							IExecutionElementResultHandle elementH = steps.get(index);		
							IExecutionElementResult element = (IExecutionElementResult) rSvc.fetchItem(elementH, null);
							
							// The cursor advances only when the previous step's datapool row
							// matches the current step's row and the state id is known. Otherwise
							// the same previous step is retried against the next current step and
							// NOTRUN is recorded now.
							if (workItemDTO.getDatapoolRow() == element.getDatapoolRowNumber()) {	
								IExecutionResultStateService.DefaultExecutionState state = IExecutionResultStateService.DefaultExecutionState.getStateById(element.getResult());
								if (state != null) {
									isNotRun = false;
									runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), ++index);
									SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSimpleExtensionType();
									stateType.setId(state.getId());
									stateType.setName(state.getName());
									workItemDTO.getPreviousResult().add(stateType);
								}											
							}												
						}
					}
					
					if (isNotRun) {
						SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSimpleExtensionType();
						stateType.setId(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId());
						stateType.setName(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getName());
						workItemDTO.getPreviousResult().add(stateType);
					}
				}																					
			}
		}
		
		// Link filtering runs only for a PLE-enabled project with a configuration value, and only
		// when neither OSLC link type is served locally.
		if (params.isPLEEnabledInProject && params.gcConfigValue != null) {
			/* Only execute this code when neither link type is a local link type. */
			if (!(LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult") || LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult"))) {
				IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
				IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) this.getService(IRQMLinkIndexService.class);
			
				String[] targetURLs = new String[]{URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, executionResult).toString()};
	
				ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs, 
					params.gcConfigValue,
					new String[]{"http://open-services.net/ns/cm#affectsTestResult", "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult"});

				/* If the execution result is associated with a global configuration, filter execution result properties accordingly. */
				IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
				if (qmceSvc.isGlobalConfigurationURL(params.gcConfigValue)) {
					Map<String, ILinkIndexService.LinkTriple> resultsMap = new HashMap<String, ILinkIndexService.LinkTriple>();
					// Indexes remote links by source URL. With duplicate sources the last one
					// wins.
					for (ILinkIndexService.LinkTriple remoteLink : results.links) {
						resultsMap.put(remoteLink.sourceURL, remoteLink);
					}
					for (ExecutionElementResultDTO dto : workItemDTOs) {
						List<ExecutionPropertyDTO> executionPropertyDTOs = dto.getProperties();
						for (Iterator<ExecutionPropertyDTO> executionPropertyDTOsIterator = executionPropertyDTOs.iterator(); executionPropertyDTOsIterator.hasNext();) {
							ExecutionPropertyDTO property = executionPropertyDTOsIterator.next();
							/* Loop through valid local link types. */
							if ("rtcdefectView".equals(property.getPropertyType()) || "rtctestitemView".equals(property.getPropertyType())) {
								ILinkIndexService.LinkTriple remoteLink = resultsMap.get(property.getPropertyValue());
								if (remoteLink == null) {
									/*
									 * If there is no matching remote link result for a
									 * local link type remove it from the DTO list.
									 */
									executionPropertyDTOsIterator.remove();
								} else {
									// A matched property is renamed to the link's source URL.
									property.setPropertyName(remoteLink.sourceURL);
								}
							}
						}
					}
				}
			}
		}
		
		return workItemDTOs.toArray(new ExecutionElementResultDTO[workItemDTOs.size()]);
	}

}
