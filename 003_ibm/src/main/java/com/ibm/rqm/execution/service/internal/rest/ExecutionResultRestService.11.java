package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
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
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

	public static boolean IS_ACTUALSTEPRESULT_MUST = false;

	private ExecutionElementResultDTO[] executionElementResultDTOs(ParamsToExecResultDTO params,
			IExecutionResult executionResult,
			Set<Integer> datapoolRowNumberSet, IRepositoryItemService rSvc,
			IExecutionResultService erSvc) throws TeamRepositoryException {

		IExecutionElementResultHandle[] elementResults = (IExecutionElementResultHandle[]) executionResult.getStepResults().
				toArray(new IExecutionElementResultHandle[executionResult.getStepResults().size()]);

		List<ExecutionElementResultDTO> workItemDTOs = new ArrayList<ExecutionElementResultDTO>();

		IAttachmentRestService aSvc = (IAttachmentRestService) getService(IAttachmentRestService.class);
		IQueryService qSvc = (IQueryService) getService(IQueryService.class);

		for (IExecutionElementResultHandle executionElementResultH : elementResults) {
			workItemDTOs.add(executionElementResultToDTO(rSvc, aSvc, qSvc, params, executionElementResultH,
					datapoolRowNumberSet,true,true,true));
		}
		if(params.includePreviousStepResult) {
			IProcessArea processArea = (IProcessArea) rSvc.fetchItem(executionResult.getProcessArea(),
					new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
			IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();

			List<IExecutionResult> previousResults = new ArrayList<IExecutionResult>();

			int numberOfResultRow = elementResults.length;
			int datapoolRows = datapoolRowNumberSet.size();
			if(datapoolRows > 0) {
				// Steps per data pool row. For example, 12 step results over 3 distinct rows gives
				// 4. This assumes every row ran the same steps.
				numberOfResultRow = numberOfResultRow / datapoolRows;
			}

			ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);

			// Asks for at most 4 results, so after skipping the first, at most three earlier runs
			// appear as previous results.
			IExecutionResult[] ers = erSvc.findExecutionResultOrderById((ITestcaseExecutionRecord)tcer,
					false,
					projectAreaHandle,
					4,
					false);

			IVersionedExecutionScriptHandle vScriptH = executionResult.getVScript();
			int count = 0;
			for(IExecutionResult er :ers){
				count++;
				// Runs are ordered by id, and the first entry is taken to be the current run, so
				// it is left out of the previous results.
				if(count == 1) { //skip the first result
					continue;
				}
				// Only runs of the same versioned script are compared, because step positions from
				// another script would not line up.
				if(!vScriptH.sameItemId(er.getVScript())) {
					continue;
				}
				//stop at the first run whose step count is not a multiple of the steps per data pool row
				int resultSize = er.getStepResults().size();
				// Dividing by numberOfResultRow assumes the current result has at least one step.
				// With no steps it is zero and this modulo throws ArithmeticException.
				if((resultSize % numberOfResultRow) != 0) {
					break;
				}
				previousResults.add(er);
			}

			// Tracks a cursor into each previous run's step list, keyed by that run's UUID. A
			// value of -1 means the run's steps are used up.
			Map<String, Integer> runningDatapoolMap = new HashMap<String, Integer>();
			for(IExecutionResult previousResult: previousResults){
				runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), Integer.valueOf(0));
			}

			// Walks the current steps in order and advances each previous run's cursor only when
			// the row numbers match. Each DTO therefore gets exactly one previous-result entry per
			// previous run, and its order follows the previousResults list.
			for(ExecutionElementResultDTO workItemDTO :workItemDTOs){
				for(IExecutionResult previousResult: previousResults){
					int index = runningDatapoolMap.get(previousResult.getItemId().getUuidValue());
					boolean isNotRun = true;
					if(index >= 0) {
						List<IExecutionElementResultHandle> steps = previousResult.getStepResults();
						// When the cursor reaches the end of the list, it is parked at -1 so later
						// steps skip that run and report NOTRUN.
						if(index == steps.size()) {
							runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), -1);
						} else {
							IExecutionElementResultHandle elementH = steps.get(index);
							IExecutionElementResult element = (IExecutionElementResult)
									rSvc.fetchItem(elementH, null);
							// A mismatched data pool row leaves the cursor in place, so that step
							// can still match a later DTO.
							if(workItemDTO.getDatapoolRow() == element.getDatapoolRowNumber()) {
								IExecutionResultStateService.DefaultExecutionState state = IExecutionResultStateService.DefaultExecutionState
										.getStateById(element.getResult());
								// An unknown state id does not advance the cursor and is reported
								// as NOTRUN.
								if(state != null) {
									isNotRun = false;
									runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), ++index);
									SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.
											RestFactory.eINSTANCE.createSimpleExtensionType();
									stateType.setId(state.getId());
									stateType.setName(state.getName());
									workItemDTO.getPreviousResult().add(stateType);
								}
							}
						}
					}
					// Any step that gets no match reports NOTRUN, so every previous-result list
					// keeps the same length as previousResults.
					if(isNotRun){
						// add notRun
						SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.
								RestFactory.eINSTANCE.createSimpleExtensionType();
						stateType.setId(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId());
						stateType.setName(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getName());
						workItemDTO.getPreviousResult().add(stateType);
					}
				}
			}
		}


		// Remote defect links are resolved through the link index only when global configuration
		// is active and the affectsTestResult type is not stored locally.
		if(params.isPLEEnabledInProject && params.gcConfigValue != null &&
				!LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
			IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
			IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
			String[] targetURLs =  {URLUtil.toOslcURI(getPublicRepositoryURL(),
					projectAreaHandle, executionResult).toString()};
			ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(
					targetURLs, params.gcConfigValue,
					new String[] {"http://open-services.net/ns/cm#affectsTestResult"});

			// Keyed by source URL. If two links share a source, the later one wins.
			Map<String, ILinkIndexService.LinkTriple> resultsMap = new HashMap<String, ILinkIndexService.LinkTriple>();
			for (ILinkIndexService.LinkTriple remoteLink : results.links) {
				resultsMap.put(remoteLink.sourceURL, remoteLink);
			}

			for (ExecutionElementResultDTO dto : workItemDTOs) {
				List<ExecutionPropertyDTO> executionPropertyDTOs = dto.getProperties();
				Iterator<ExecutionPropertyDTO> iterator = executionPropertyDTOs.iterator();
				while(iterator.hasNext()) {
					ExecutionPropertyDTO property = iterator.next();
					if (!"rtcdefectView".equals(property.getPropertyType())) {
						continue;
					}
					// A defect property with no indexed link in this configuration is dropped from
					// the DTO. A match takes the link's source URL as its name.
					ILinkIndexService.LinkTriple remoteLink = resultsMap.get(property.getPropertyValue());
					if(remoteLink == null) {
						iterator.remove();
						continue;
					}
					property.setPropertyName(remoteLink.sourceURL);
				}
			}
		}

		return workItemDTOs.toArray(new ExecutionElementResultDTO[workItemDTOs.size()]);
	}

	/**
	 * Looks the result up by item id and optional state id when given, otherwise by numeric id
	 * within the project area. Returns null when neither finds a result.
	 */
	public ExecutionResultDTO getExecutionResultDTO(ParamsGetExecResult params) throws TeamRepositoryException {
		IExecutionResult execResult = null;
		if (params.resultItemId != null) {
			IExecutionResultHandle resultHandle =
					(IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, params.resultItemId, params.resultStateId);
			if (resultHandle != null) {
				execResult = (IExecutionResult) getItemService().fetchItem(resultHandle, null);
			}
		} else if (params.id != 0) {
			IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(),params);
			execResult =  getExecutionResultService().findExecutionResultWithId(params.id, params.includeArchived, projectArea);
		}

		if (execResult != null) {
			ExecutionResultDTO dto =toDTO(new IExecutionResult[]{execResult}, params)[0];
			return dto;
		}
		return null;
	}





	/**
	 * Falls back to the registered item service when none is passed in.
	 */
	private IItem fetchItem(IItemHandle handle, IRepositoryItemService itemService) throws TeamRepositoryException{
		if(itemService == null){
			itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		}
		IItem item = itemService.fetchItem(handle, null);
		return item;
	}

	private IAuditable fetchState(IAuditableHandle handle) throws TeamRepositoryException{
		IAuditable item = getItemService().fetchState(handle, null);
		return item;
	}





	/**
	 * Builds or updates one step result from its JSON form. An elementID that parses but names no
	 * item still goes through fetchItem. An elementID that fails to parse is ignored and a new
	 * item is created instead.
	 */
	private IExecutionElementResult fromJSONObject(IRepositoryItemService rSvc, JSONObject asJSON, boolean saveElement, IExecutionResult executionResult) throws TeamRepositoryException {
	    IProcessAreaHandle processAreaHandle = executionResult.getProcessArea();
        ((IProcessArea)rSvc.fetchItem(processAreaHandle, null)).getProjectArea();
		
	    String result = (String) asJSON.get("result");
	    String startTime = null;
	    if (asJSON.get("startTime") != null) {
	    	startTime = asJSON.get("startTime").toString();
	    }

	    String endTime = null;
	    if (asJSON.get("endTime") != null) {
	    	endTime = asJSON.get("endTime").toString();
	    }
	    String actualResult = (String) asJSON.get("actualResult");
	    String expectedResult = (String) asJSON.get("expectedResult");
	    String description = (String) asJSON.get("description");
	    String comment = (String) asJSON.get("comment");
	    String compare = (String) asJSON.get("compare");
	    String stepType = (String) asJSON.get("stepType");
	    JSONArray customAttributesArray =(JSONArray) asJSON.get("customAttributes");
    	 String customAttributes=null;
    	 if(customAttributesArray!=null)
    		 customAttributes= customAttributesArray.toString();
	    String keyworsStepType = null;

		if(asJSON.get("keywordStepType")!= null){
			keyworsStepType = asJSON.get("keywordStepType").toString();
		}
	    // Keyword steps may omit result. Every other step type must carry a non-empty one.
	    if ((result == null || result.length() == 0) && !IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepType)) {
	    	throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[]{"result"}));
	    }

		// Missing or empty times default to "0". Any other non-numeric value makes the Long
		// constructor throw NumberFormatException.
		if(startTime == null || startTime.length() == 0) {
			startTime = "0";
		}

		if(endTime == null || endTime.length() == 0) {
			endTime = "0";
		}

		String elementId = (String) asJSON.get("elementID");
		IExecutionElementResult element = null;
		IExecutionElementResultHandle existingElementH = null;
		if (elementId != null) {
			try {
				existingElementH = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(UUID.valueOf(elementId), null);
				element =  (IExecutionElementResult)rSvc.fetchItem(existingElementH, null).getWorkingCopy();
			} catch (IllegalArgumentException e) {
				//elementID is invalid
			}
		}

		if (element == null) {
			element = (IExecutionElementResult)IExecutionElementResult.ITEM_TYPE.createItem();
		}

		IExecutionResultStateService.DefaultExecutionState resolvedType = IExecutionResultStateService.DefaultExecutionState.getStateById(result);
		// An unrecognised result id leaves the element's existing result unchanged.
		if (resolvedType != null) {
			element.setResult(resolvedType.getId());
		}

		element.setStartTime(new Long(startTime));
		element.setEndTime(new Long(endTime));

		if (expectedResult != null) {
			if (RestUtils.isParameterSet(expectedResult)) {
				element.setExpectedResult(createIContent(expectedResult,"application/xhtml+xml"));
			} else {
				element.setExpectedResult(null);
			}
		}
		// This reads the step type already stored on the element, before stepType from the JSON is
		// applied below. For a new element it is therefore not yet the incoming type.
		boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(element.getStepType());
		if (actualResult != null) {
		  // When IS_ACTUALSTEPRESULT_MUST is set, non-keyword steps of results without a remote
		  // script must supply a non-empty actual result. For the absent-field case this applies
		  // only to new elements.
		  if(ExecutionResultRestService.IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && !RestUtils.isParameterSet(actualResult) && !isKeywordStep) {
			  throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{""}));
		  }
		  if (RestUtils.isParameterSet(actualResult)) {
			  // The text is unescaped and then Unicode-unescaped before it is stored as XHTML
			  // content.
			  String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
			  element.setActualResult(createIContent(unescapedActualResult,"application/xhtml+xml"));
		  } else {
			  element.setActualResult(null);
		  }
		} else if(ExecutionResultRestService.IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && element.isNewItem()
				&& !isKeywordStep ) {
			throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{""}));
		}
		if (description != null) {
			element.setDescription(createIContent(description,"application/xhtml+xml"));
		}
		if (comment != null) {
			element.setComment2(comment);
		}
		if (compare != null) {
			element.setCompare(compare);
		}
		if (stepType != null) {
		    element.setStepType(stepType);
		}
        if (keyworsStepType != null) {
            element.setKeywordType(KeywordStepType.get(keyworsStepType));
        }
		if(customAttributes!=null ){
			PlanningRestUtil.processCustomAttributesWithEnumeration(element,customAttributes,rSvc,
					(ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class));
		}


		extractAttachmentsfromJsonArray((JSONArray) asJSON.get("stepAttachments"), element.getStepAttachments());
		extractAttachmentsfromJsonArray((JSONArray) asJSON.get("attachments"), element.getAttachments());

		// The first save gives a new element a persisted handle, so the link reference and defect
		// links created below point at a stored item.
		if(saveElement) {
			element = (IExecutionElementResult) ((IExecutionElementResult) TransactionUtils.saveItem(rSvc, element)).getWorkingCopy();
			((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(element, executionResult.getProcessArea());
		}

		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory factory = linkServiceLibrary.referenceFactory();
		// For a new element this handle must come after the save above so links target the saved
		// item.
		IItemReference target = factory.createReferenceToItem(element.getItemHandle());

		String internalId = (String) asJSON.get("internalId");
		IExecutionElementResultHandle previousElementH = null;
		if(internalId != null) {
			// internalId names the element whose defect links are carried over. A malformed value
			// throws IllegalArgumentException, which is not caught here.
			previousElementH = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(UUID.valueOf(internalId), null);
		}


		JSONArray properties = (JSONArray)asJSON.get("properties");
		// A non-empty properties array replaces all existing properties. An absent or empty array
		// leaves them untouched.
		if(properties != null && properties.size() > 0) {
			 List<IPropertyEntry> propertyMap = element.getProperties();
			 propertyMap.clear();
			 for (int i = 0; i < properties.size(); i++ ) {
				   String name = (String) ((JSONObject)properties.get(i)).get("propertyName");
				   String value = (String) ((JSONObject)properties.get(i)).get("propertyValue");
				   String pType = (String) ((JSONObject)properties.get(i)).get("propertyType");
				   if (name == null || name.length() == 0) {
				    	throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[]{"propertyName"}));
				   }
				   if (value == null || value.length() == 0) {
				    	throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[]{"propertyValue"}));
				   }
				   // Defect properties are not stored as entries. Instead the link whose source
				   // URI equals the value is recreated on this element and removed from the
				   // previous one, and only the first match is moved.
				   if( pType!=null && pType.equals("rtcdefectView")) {
					// Move a matching defect link from the previous element to this element.
					   Collection<ILink> prevLinks =
							   getExecutionResultService().findLinks(previousElementH, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
					   for (ILink link : prevLinks) {
						   IReference sourceReference = link.getSourceRef();
						   IURIReference defectUri = null;
						   if(sourceReference != null && sourceReference.isURIReference()) {
							   defectUri = (IURIReference) sourceReference;
							   if( defectUri!=null  && value != null &&
									   (defectUri.getURI()).toString().equals(value)) {
								   ILink newLink = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult", sourceReference, (IItemReference)target);
								   linkService.saveAuditableLinkInTxn(newLink);
								   linkServiceLibrary.deleteLink(link);
								   break;
							   }
						   }

					   }
				   }
				   if (pType == null || !pType.equals("rtcdefectView")) {
				  	   IPropertyEntry propertyEntry = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
					   propertyEntry.setKey(name);
					   propertyEntry.setValue(value);
					   propertyEntry.setPropertyType(pType);
					   propertyMap.add(propertyEntry);
				   }
			   }
		}

		// The second save persists the property changes made after the first save.
		if(saveElement) {
			 element = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, element);
			((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(element, executionResult.getProcessArea());
		}

		return element;
	}

	/**
	 * Each non-blank entry must be a string item id. Ids that fail to parse are logged and
	 * skipped, and valid ones are appended without clearing or de-duplicating the list.
	 */
	private void extractAttachmentsfromJsonArray(JSONArray jsonStepAttachments, List<IAttachmentHandle> attachmentList) {
		if(jsonStepAttachments == null) {
			return;
		}
		for(Object jsonObject: jsonStepAttachments){
			if(jsonObject == null) continue;
			// A non-string entry throws ClassCastException here.
			String attachItemId = (String) jsonObject ;
			if(RestUtils.isParameterSet(attachItemId)) {
				try {
					IAttachmentHandle attachH  = (IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachItemId), null);
					attachmentList.add(attachH);
				} catch (IllegalArgumentException e) {
					log.warn(Messages.getClientString("ExecutionResultRestService.29", new Object[]{attachItemId}), e);
				}
			}
		}
	}
}
