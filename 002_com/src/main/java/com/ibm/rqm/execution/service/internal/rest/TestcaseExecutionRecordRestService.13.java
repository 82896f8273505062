package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.datapool.common.web.rest.dto.CellDTO;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon 
		implements ITestcaseExecutionRecordRestService, ExecutionConstants {

	final class KeywordCache {
		IKeyword keyword;
		IExecutionScript keywordScript;
		Map<String, Integer> keyDatapoolMap;
		List<com.ibm.rqm.datapool.common.web.rest.dto.RecordDTO> keyDatapoolRecords;
	}

	/**
	 * Copies each requirement link of the "testStep" type found on the script step onto the new
	 * step result as a "testResultStep" link. The target keeps the requirement's comment as its
	 * summary. Targets that are not item references are skipped.
	 */
	private void createStepResult2RequirementLink(ILinkService linkService, ILinkServiceLibrary linkServiceLibrary,
			IExecutionElement2 executionElement, IExecutionElementResult stepResult) throws TeamRepositoryException {
		
		//Look for a requirement backlink
		List<ILink> existingCalmReqLinks = com.ibm.rqm.integration.service.Util.findLinksFrom(
				"com.ibm.rqm.calmrequirement.linkType.testStep", executionElement.getItemHandle(), linkServiceLibrary);
		for (ILink link : existingCalmReqLinks) {
			IReference targetRef = link.getTargetRef();
			if (targetRef.isItemReference()) {
				IItemReference ref = (IItemReference) link.getTargetRef();
				String reqSummary = ref.getComment();
				IItemReference source = IReferenceFactory.INSTANCE
						.createReferenceToItem(stepResult);
				IItemReference target = IReferenceFactory.INSTANCE
						.createReferenceToItem(ref.getReferencedItem(), reqSummary);
				ILink newlink = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testResultStep",
						source, target);
				linkService.saveAuditableLinkInTxn(newlink);
			}
		} 
	}

	/**
	 * Adds the step results for one keyword to the working copy of the result. A manual keyword
	 * script adds one header result named after the keyword, then one result per script step. Any
	 * other script is cast to a remote script and adds a single result that carries the script id
	 * and state id as properties.
	 */
	private void addKeywordSteps(IRepositoryItemService rSvc, IExecutionResult resultWorkingCopy, IExecutionElement2 executionElement, KeywordCache keyCache,
			int iter, String resultStepStateId, boolean datapoolUsedElements[], 
			boolean replaceExecutionVars, com.ibm.rqm.datapool.common.web.rest.dto.RecordDTO recordDTO, boolean resolveStepRequirements, 
			ILinkService linkService, ILinkServiceLibrary linkServiceLibrary) throws TeamRepositoryException {
		// When there is a datapool record, its first cell holds the row number. That number is
		// parsed as an int and set on every step result created here; with no record the string
		// stays empty and no row number is set.
		String rowNumber = "";
		if (recordDTO != null) {
			rowNumber = ((CellDTO) recordDTO.getCells().get(0)).getValue();
		}
		if (keyCache.keywordScript instanceof IManualExecutionScript) {
			//expand steps from keyword and add them
			IManualExecutionScript manualScript = (IManualExecutionScript) keyCache.keywordScript;
			IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
			IExecutionElement2Service elem2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
			IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
			IManualExecutionScriptStepLookup lookup =
			lookupSvc.findScriptStepLookupByScript_StateId(manualScript, CommonUtils.resolveStateId(manualScript, rSvc));
			List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
			// The header result for the keyword gets a start time of 0 and an end time of now, and
			// is saved before the script's steps are added so it comes first among the step
			// results.
			IExecutionElementResult keyStepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE
					.createItem();
			keyStepResult.setStepType(executionElement.getElementType());
			keyStepResult.setDescription(createIContent(keyCache.keyword.getName(), "application/xhtml+xml"));
			keyStepResult.setKeywordType(KeywordStepType.MANUALKEYWORD_LITERAL);
			keyStepResult.setStartTime(0);
			keyStepResult.setEndTime(System.currentTimeMillis());
			keyStepResult.setTestedBy(getAuthenticatedContributor());
			keyStepResult.setResult(resultStepStateId);
			if (!rowNumber.equals("")) {
				keyStepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
			}
			keyStepResult = (IExecutionElementResult) com.ibm.rqm.common.service.util.TransactionUtils
					.saveItem(rSvc, keyStepResult);
			resultWorkingCopy.addStepResult(keyStepResult);
			int index = 0;
			for (IExecutionElement2Helper helper : helpers) {
				IExecutionElement2 keyElement = elem2Svc.getExecutionElement2State(helper);
				// A step of the verification element type aborts the whole expansion with an error
				// naming the script, so no partial set of steps is saved past this point.
				if (keyElement.getElementType() != null
						&& keyElement.getElementType().equals("com.ibm.rqm.execution.common.elementtype.verification")) {
					LogUtils.error("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR",
							new Object[] { manualScript.getName() });
					throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.execution.service",
							"EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", new Object[] { manualScript.getName() }));
				}
				IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE
						.createItem();
				stepResult.setStepType(keyElement.getElementType());
				stepResult.setComment2(keyElement.getComment());
				stepResult.setCompare(keyElement.getCompare());
				stepResult.setStartTime(0);
				stepResult.setEndTime(System.currentTimeMillis());
				stepResult.setTestedBy(getAuthenticatedContributor());
				stepResult.setResult(resultStepStateId);
				stepResult.getAttachments().addAll(keyElement.getAttachments());
				
				List<IExecutionVariableHandle> variables = keyElement.getExecutionVariables();
				// Project execution variables are replaced, after unescaping, only when the step
				// declares execution variables.
				boolean hasExecVar = false;
				if(variables != null && variables.size() > 0) {
					hasExecVar = true;
				}

				// A nested keyword is not expanded here; its step shows only the nested keyword's
				// name.
				IItemHandle nestedKeyH = keyElement.getKeyword();
				if (nestedKeyH != null) {
					IKeyword nestedKeyword = (IKeyword) rSvc.fetchItem(nestedKeyH,
							new String[] { IKeyword.NAME_PROPERTY });
					stepResult.setDescription(createIContent(nestedKeyword.getName(), "application/xhtml+xml")); 
					stepResult.setKeywordType(KeywordStepType.NESTEDKEYWORD_LITERAL);
				} else {
					IContent keyContent = keyElement.getContent();
					if (keyContent != null) {
						String description = fromIContent(keyContent);
						if(hasExecVar) {
							description = CommonUtils.unescape(description);
							description = CommonUtils.unEscapeUnicode(description);
							description = ExecutionVariableUtil.replaceProjectExecutionVariables(description, null,
									true, rSvc);
						}
						// replace with datapool and variables if needed
						boolean isDatapoolUsed = keyCache.keyDatapoolMap != null && datapoolUsedElements[index];
						if (replaceExecutionVars || isDatapoolUsed) {
							try {
								description = ExecutionRestServiceUtil.replaceDatapoolAndVariables(
										description, keyCache.keyDatapoolMap,
										isDatapoolUsed
												? keyCache.keyDatapoolRecords.get(iter)
												: null,
										replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
							} catch (IndexOutOfBoundsException ioobe) {
								getLog().warn(
										MessageFormat.format(Messages
												.getClientString("TestcaseExecutionRecordRestService.21"), //$NON-NLS-1$
												resultWorkingCopy.getName()));
							}
						}
						stepResult.setDescription(createIContent(description, "application/xhtml+xml")); 
					}
					IContent expectedResult = keyElement.getExpectedResult();
					if (expectedResult != null) {
						String sExpectedResult = fromIContent(expectedResult);
						if(hasExecVar) {
							// Replace project execution variables if any
							sExpectedResult = CommonUtils.unescape(sExpectedResult);
							sExpectedResult = CommonUtils.unEscapeUnicode(sExpectedResult);
							sExpectedResult = ExecutionVariableUtil.replaceProjectExecutionVariables(
									sExpectedResult, null, true, rSvc);
						}
						// replace with datapool and variables if needed
						boolean isDatapoolUsed = keyCache.keyDatapoolMap != null && datapoolUsedElements[index];
						if (replaceExecutionVars || isDatapoolUsed) {
							try {
								sExpectedResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(
										sExpectedResult, keyCache.keyDatapoolMap,
										isDatapoolUsed
												? keyCache.keyDatapoolRecords.get(iter)
												: null,
										replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
							} catch (IndexOutOfBoundsException ioobe) {
								getLog().warn(
										MessageFormat.format(Messages
												.getClientString("TestcaseExecutionRecordRestService.21"), //$NON-NLS-1$
												resultWorkingCopy.getName()));
							}
						}
						stepResult.setExpectedResult(createIContent(sExpectedResult, "application/xhtml+xml")); 
					}
					stepResult.setKeywordType(KeywordStepType.KEYWORDSTEP_LITERAL);

				}
				if (!rowNumber.equals("")) {
					stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
				}
				stepResult = (IExecutionElementResult) com.ibm.rqm.common.service.util.TransactionUtils
						.saveItem(rSvc, stepResult);
				resultWorkingCopy.addStepResult(stepResult);

				// Requirement links are copied only after the step result has been saved, because
				// the link's source refers to the saved item.
				if (resolveStepRequirements) {
					// auto-link the results to the requirement links
					createStepResult2RequirementLink(linkService, linkServiceLibrary, keyElement, stepResult);
				}
				// index tracks the step position in helpers and must advance for every step so
				// that datapoolUsedElements stays aligned with the steps.
				index++;
			}
		} else {
			IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) keyCache.keywordScript;

			IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE
					.createItem();
			stepResult.setStepType(IManualExecutionScript.KEYWORD_ELEMENT_TYPE);
			stepResult.setStartTime(0);
			// A remote keyword result has both start and end time set to 0, unlike manual steps,
			// whose end time is set to now.
			stepResult.setEndTime(0);
			stepResult.setTestedBy(getAuthenticatedContributor());
			stepResult.setKeywordType(KeywordStepType.REMOTEKEYWORD_LITERAL);
			stepResult.setResult(resultStepStateId);
			stepResult.setDescription(createIContent(keyCache.keyword.getName(), "application/xhtml+xml")); 

			// Add properties related to the remote script
			IPropertyEntry propObject = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
			propObject.setKey("scriptId");
			propObject.setValue(String.valueOf(remoteScript.getId()));
			propObject.setPropertyType("keyword");
			stepResult.getProperties().add(propObject);

			propObject = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
			propObject.setKey("scriptStateId");
			propObject.setValue(CommonUtils.resolveStateIdValue(remoteScript, rSvc));
			propObject.setPropertyType("keyword");
			stepResult.getProperties().add(propObject);
			if (!rowNumber.equals("")) {
				stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
			}
			stepResult = (IExecutionElementResult) com.ibm.rqm.common.service.util.TransactionUtils
					.saveItem(rSvc, stepResult);
			resultWorkingCopy.getStepResults().add(stepResult);

		}

	}

	/**
	 * Converts the given execution results to DTOs, skipping archived ones
	 * unless includeArchived is set.
	 */
	private ExecutionResultDTO[] executionResultsToDTO(IExecutionResultHandle[] resultHandles, final boolean includeArchived, final boolean resolveMinResult) throws TeamRepositoryException {
		final List<ExecutionResultDTO> resultDTOs = new ArrayList<ExecutionResultDTO>();
		ItemVisitor iv = new ItemVisitor() {
			public void processItem(IItem item) throws TeamRepositoryException {
				IExecutionResult executionResult = (IExecutionResult) item;
				// Archived results are dropped unless includeArchived is set. Each kept result is
				// converted on its own, and only the first DTO of the returned array is used.
				if (!executionResult.isArchived() || includeArchived) {
					IExecutionResultRestService  errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
					IExecutionResultRestService.ParamsToExecResultDTO dtoParams = new IExecutionResultRestService.ParamsToExecResultDTO();
					ExecutionResultDTO[] rdtos = null;
					
					// With resolveMinResult set, the smaller DTO form is built, and dtoParams is
					// not used.
					if(resolveMinResult) {
						rdtos = errSvc.toMinimalDTO(new IExecutionResult[] { executionResult });
					}
					else {
						rdtos = errSvc.toDTO(new IExecutionResult[] { executionResult }, dtoParams);
					}
					
					resultDTOs.add(rdtos[0]);
				}
			}
		};
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		iv.fetchAndProcess(resultHandles, rSvc);
		return (ExecutionResultDTO[]) resultDTOs
				.toArray(new ExecutionResultDTO[resultDTOs.size()]);
	}

	@Override
	public com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO getExecutionWorkItemByItemId(
			com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem params)
			throws TeamRepositoryException {

		if (params.itemId != null) {
			ITestcaseExecutionRecordHandle workItemHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE
					.createItemHandle(params.itemId, params.ewiStateId);
			if (workItemHandle != null) {
				ITestcaseExecutionRecord executionWorkItem = (ITestcaseExecutionRecord) getItemService().fetchItem(workItemHandle,null);
				IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
				IProcessArea ewiProcessArea = (IProcessArea) rSvc.fetchItem(executionWorkItem.getProcessArea(), new String[] { "projectArea" } );
				IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
				// The record must belong to the project area named in the request; a record from
				// another project area is rejected rather than returned. Project areas are
				// compared by UUID value.
				if (!projectArea.getItemId().getUuidValue().equals(ewiProcessArea.getProjectArea().getItemId().getUuidValue())) {
					throw new TeamRepositoryException(
							Messages.getClientString("Execution_RestService_Common_6")); //$NON-NLS-1$
				}
				IExecutionResultRestService.ParamsToExecResultDTO paramResults =
						new IExecutionResultRestService.ParamsToExecResultDTO();
				paramResults.resolveTestPlanSections = params.resolveTestPlanSections;
				ExecutionWorkItemSummaryDTO dto = executionWorkItemToSummaryDTO(executionWorkItem,
						params.resolveResults, false, paramResults);
				return dto;
			}
		}
		// Null is returned when no itemId is given.
		return null;
	}

	@Override
	public int postArchiveEWIsForTCs(final ParamsArchiveEWIsForTC params) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		int nModified = 0;
		if(params.testCaseItemIds != null) {
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IPermissionService pSvc = (IPermissionService) getService(IPermissionService.class);
			IProjectAreaHandle permittedArea = null;
			for(ITestcaseExecutionRecord ewi : getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCases(params.testCaseItemIds, false, projectArea)) {
				// The permission check runs only for records whose archived flag would change, and
				// is repeated only when the project area differs from the last one checked.
				if (params.archive != ewi.isArchived()) {
					IProcessArea processArea = (IProcessArea) rSvc.fetchItem(ewi.getProcessArea(),
							new String[] { "projectArea" });
					if (permittedArea == null || !processArea.getProjectArea().getItemId().equals(permittedArea.getItemId())) {
						pSvc.assertPermissionProcessAreaHandle(processArea, "com.ibm.rqm.execution.ewi.save",
								"archive"); //$NON-NLS-1$
						permittedArea = processArea.getProjectArea();
					}
				}
				// archiveEWI is called for every record found, including those already in the
				// requested state, and nModified is never incremented, so this method always
				// returns 0.
				archiveEWI(ewi, params.archive, rSvc);
			}
		}
		return nModified;
	}
	
	@Override
	public int postArchiveEWI(final ParamsArchive params) throws TeamRepositoryException {
		
		boolean multiple = RestUtils.isParameterSet(params.uuid_ewis);
		if (!(RestUtils.isParameterSet(params.uuid_ewi)) && !multiple) {
			return 0;
		}
		
		String uuids[];
		String stateIds[];
		if (multiple) {
			uuids = params.uuid_ewis;
			stateIds = params.ewiStateIds;
		}
		else {
			uuids = new String[] { params.uuid_ewi };
			stateIds = new String[] { params.ewiStateId };
		}

		IProjectAreaHandle projectArea = null;
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IPermissionService pSvc = (IPermissionService) getService(IPermissionService.class);
		int nModified = 0;

		int nUuids = uuids.length;

		List<IItemHandle> handleList = new ArrayList<IItemHandle>();

		// Ids are used only when there is one per uuid; a missing or short ewiStateIds array drops
		// them all, so every handle then refers to the current state rather than mixing pinned and
		// current states.
		if (stateIds == null || stateIds.length < uuids.length) {
			stateIds = null;
		}

		for (int i = 0; i < nUuids; i++) {
			String uuid = uuids[i];
			String stateId = stateIds == null ? null : stateIds[i];
			IItemHandle handle = getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE, uuid, stateId);
			handleList.add(handle);
		}

		// fetch query results in chunks
		for (int cursor = 0; cursor < nUuids; cursor = cursor + 2048) {

			// The last chunk is cut at nUuids so subList never runs past the end of the list.
			int toIndex = Math.min(cursor + 2048, nUuids);
			IItemHandle[] handleChunk = (IItemHandle[]) handleList.subList(cursor, toIndex).toArray(
					new IItemHandle[toIndex - cursor]);

			IItem[] items = rSvc.fetchItems(handleChunk, IRepositoryItemService.COMPLETE);

			int nItems = items.length;

			for (int i = 0; i < nItems; i++) {
				ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) items[i];
				// Only records whose archived flag differs from the request are counted and
				// changed; records already in the requested state are skipped without a permission
				// check.
				if (params.archive != ewi.isArchived()) {
					nModified++;
				}
				else {
					continue;
				}
				
				IProcessArea processArea = (IProcessArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(ewi.getProcessArea(),
						new String[] { "projectArea" });

				// Permission is checked again only when the project area changes from the last one
				// checked, so a run of records from one project area costs a single check. The
				// first record always triggers a check because projectArea starts as null.
				if (projectArea == null || !processArea.getProjectArea().getItemId().equals(projectArea.getItemId())) {
					pSvc.assertPermissionProcessAreaHandle(processArea, "com.ibm.rqm.execution.ewi.save",
							"archive"); //$NON-NLS-1$
					projectArea = processArea.getProjectArea();
				}

				archiveEWI(ewi, params.archive, rSvc);
			}

		}

		// The count covers only records whose archived flag actually changed, not every uuid
		// given.
		return nModified;
	}
}
