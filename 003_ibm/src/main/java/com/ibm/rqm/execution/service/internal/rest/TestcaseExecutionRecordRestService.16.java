package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.datapool.common.web.rest.dto.CellDTO;
import com.ibm.rqm.datapool.common.web.rest.dto.RecordDTO;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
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
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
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

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements 
		ITestcaseExecutionRecordRestService, ExecutionConstants {

	final class KeywordCache {
		public IKeyword keyword;
		public IExecutionScript keywordScript;
		public Map<String, Integer> keyDatapoolMap;
		public List<RecordDTO> keyDatapoolRecords;
	}
	
	private void addKeywordSteps(final IRepositoryItemService rSvc, 
			IExecutionResult resultWorkingCopy, 
			IExecutionElement2 executionElement, 
			KeywordCache keyCache, 
			int iter, 
			String resultStepStateId, 
			final boolean[] datapoolUsedElements,
			final boolean replaceExecutionVars,
			final RecordDTO recordDTO,
			final boolean resolveStepRequirements,
			ILinkService linkService, 
			ILinkServiceLibrary linkServiceLibrary) throws TeamRepositoryException {
		// Adds the steps of the keyword script to the execution result
			String rowNumber = "";
			if(recordDTO != null)
				rowNumber = ((CellDTO) recordDTO.getCells().get(0)).getValue();
				
		if (keyCache.keywordScript instanceof IManualExecutionScript) {		
			IManualExecutionScript manualScript = (IManualExecutionScript)keyCache.keywordScript;
						
			// Process the keyword steps
			IManualExecutionScriptStepLookupService lookupSvc = 
					(IManualExecutionScriptStepLookupService)getService(IManualExecutionScriptStepLookupService.class);
			IExecutionElement2Service elem2Svc = 
					(IExecutionElement2Service)getService(IExecutionElement2Service.class);
			IExecutionResultService erSvc = (IExecutionResultService)getService(IExecutionResultService.class);
			
			IManualExecutionScriptStepLookup lookup = 
					lookupSvc.findScriptStepLookupByScript_StateId(manualScript, CommonUtils.resolveStateId(manualScript, rSvc));
			
			List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
			
			IExecutionElementResult keyStepResult = (IExecutionElementResult)IExecutionElementResult.ITEM_TYPE.createItem();
			keyStepResult.setStepType(executionElement.getElementType());
			keyStepResult.setDescription(createIContent(keyCache.keyword.getName(), "application/xhtml+xml")); 
			keyStepResult.setKeywordType(KeywordStepType.MANUALKEYWORD_LITERAL);
			keyStepResult.setStartTime(0);
			keyStepResult.setEndTime(System.currentTimeMillis());
			if (!resultStepStateId.equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())) {
				keyStepResult.setTestedBy(getAuthenticatedContributor());
			}
			keyStepResult.setResult(resultStepStateId);
			if(!rowNumber.equals(""))
				keyStepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
			keyStepResult = (IExecutionElementResult)TransactionUtils.saveItem(rSvc, keyStepResult);
			resultWorkingCopy.addStepResult(keyStepResult);
						
			int index = 0;
			for (IExecutionElement2Helper helper : helpers) {
				IExecutionElement2 keyElement = elem2Svc.getExecutionElement2State(helper);
				if (keyElement.getElementType() != null && keyElement.getElementType().equals("com.ibm.rqm.execution.common.elementtype.verification")) {
					LogUtils.error("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", 
							new Object[] { manualScript.getName()}); 
					throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", 
							new Object[] { manualScript.getName()}));
				}
				
				IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
				stepResult.setStepType(keyElement.getElementType());		
				stepResult.setComment2(keyElement.getComment());
				stepResult.setCompare(keyElement.getCompare());
				
				stepResult.setStartTime(0);
				stepResult.setEndTime(System.currentTimeMillis());
				if (!resultStepStateId.equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())) {
					stepResult.setTestedBy(getAuthenticatedContributor());
				}
				stepResult.setResult(resultStepStateId);
				stepResult.getAttachments().addAll(keyElement.getAttachments());
				
				// Copy the <id,value> custom attribute pairs to the step result.
				ExecutionResultUtil.setCustomAttributeInStepResult(stepResult, keyElement, rSvc);
				
				List<IExecutionVariableHandle> variables = keyElement.getExecutionVariables();
				boolean hasExecVar = false;
				if (variables != null && variables.size() > 0)
					hasExecVar = true;
				
				// It may be a nested keyword step
				IItemHandle nestedKeyH = keyElement.getKeyword();
				if (nestedKeyH != null) {
					IKeyword nestedKeyword = (IKeyword)rSvc.fetchItem(nestedKeyH, new String [] {IKeyword.NAME_PROPERTY});
					stepResult.setDescription(createIContent(nestedKeyword.getName(), "application/xhtml+xml")); 
					stepResult.setKeywordType(KeywordStepType.NESTEDKEYWORD_LITERAL);
				} else {			
					IContent keyContent = keyElement.getContent();
					if (keyContent != null) {
						String description = fromIContent(keyContent);
						if(hasExecVar) {
							description = CommonUtils.unescape(description);
							description = CommonUtils.unEscapeUnicode(description);
							description = ExecutionVariableUtil.replaceProjectExecutionVariables(description, null, true, rSvc);
						}
						
						boolean isDatapoolUsed = keyCache.keyDatapoolMap != null && datapoolUsedElements[index];							
						if (replaceExecutionVars || isDatapoolUsed) {
							try {
	                            description = ExecutionRestServiceUtil.replaceDatapoolAndVariables(description, keyCache.keyDatapoolMap, 
	                            		isDatapoolUsed ? keyCache.keyDatapoolRecords.get(iter) : null, 
	                            		replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
	                        } catch (IndexOutOfBoundsException e) {
	                            log.warn(MessageFormat.format(Messages.getClientString("TestcaseExecutionRecordRestService.21"), //$NON-NLS-1$
	                                    resultWorkingCopy.getName()));
	                        }
                        } 
						
						stepResult.setDescription(createIContent(description, "application/xhtml+xml")); 
					}		
					
					IContent expectedResult = keyElement.getExpectedResult();
					if (expectedResult != null) {
						String sExpectedResult = fromIContent(expectedResult);
						if(hasExecVar) {
							sExpectedResult = CommonUtils.unescape(sExpectedResult);
							sExpectedResult = CommonUtils.unEscapeUnicode(sExpectedResult);
							sExpectedResult = ExecutionVariableUtil.replaceProjectExecutionVariables(sExpectedResult, null, true, rSvc);
						}
						
						boolean isDatapoolUsed = keyCache.keyDatapoolMap != null && datapoolUsedElements[index];						
						if (replaceExecutionVars || isDatapoolUsed) {
                            try {
                                sExpectedResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(sExpectedResult, keyCache.keyDatapoolMap, 
                                		isDatapoolUsed ? keyCache.keyDatapoolRecords.get(iter) : null, 
	                                    replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
                            } catch (IndexOutOfBoundsException e) {
                                log.warn(MessageFormat.format(Messages.getClientString("TestcaseExecutionRecordRestService.21"), //$NON-NLS-1$
                                        resultWorkingCopy.getName()));
                            }
                        }	
						stepResult.setExpectedResult(createIContent(sExpectedResult, "application/xhtml+xml")); 
					}
					
					stepResult.setKeywordType(KeywordStepType.KEYWORDSTEP_LITERAL);
				}
				
				if(!rowNumber.equals(""))
					stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
				stepResult = (IExecutionElementResult)TransactionUtils.saveItem(rSvc, stepResult);
				resultWorkingCopy.addStepResult(stepResult);
				
				if (resolveStepRequirements) {
					createStepResult2RequirementLink(linkService, linkServiceLibrary, keyElement, stepResult);	
				}
				
				index++;
											
			}
			
		} else {
			// Remotely defined keyword script
			IRemoteExecutionScript remoteScript = (IRemoteExecutionScript)keyCache.keywordScript;
			
			// Create a step result to represent remote script
			IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
			stepResult.setStepType(IManualExecutionScript.KEYWORD_ELEMENT_TYPE);
			stepResult.setStartTime(0);
			stepResult.setEndTime(0);
			if (!resultStepStateId.equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())) {
				stepResult.setTestedBy(getAuthenticatedContributor());
			}
			stepResult.setKeywordType(KeywordStepType.REMOTEKEYWORD_LITERAL);
			stepResult.setResult(resultStepStateId);
			stepResult.setDescription(createIContent(keyCache.keyword.getName(), "application/xhtml+xml")); 
			
			IPropertyEntry propObject = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
			propObject.setKey("scriptId"); //$NON-NLS-1$
			propObject.setValue(String.valueOf(remoteScript.getId()));
			propObject.setPropertyType("keyword"); //$NON-NLS-1$
			
			stepResult.getProperties().add(propObject);
			
			propObject = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
			propObject.setKey("scriptStateId"); //$NON-NLS-1$
			propObject.setValue(CommonUtils.resolveStateIdValue(remoteScript, rSvc));
			propObject.setPropertyType("keyword"); //$NON-NLS-1$
			stepResult.getProperties().add(propObject);
			
			if(!rowNumber.equals(""))
				stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
			stepResult = (IExecutionElementResult)TransactionUtils.saveItem(rSvc, stepResult);
			resultWorkingCopy.getStepResults().add(stepResult);			
		}		
	}
	
	
	private ExecutionResultDTO[] executionResultsToDTO(IExecutionResultHandle[] resultHandles, 
			boolean includeArchived, final boolean resolveMinResult) 			
			throws TeamRepositoryException {
		
		final List<ExecutionResultDTO> resultDTOs = new ArrayList<ExecutionResultDTO>();
		ItemVisitor iv = new ItemVisitor() {
			@Override
			public void processItem(IItem item) throws TeamRepositoryException {
				IExecutionResult executionResult = (IExecutionResult)item;
				if (!executionResult.isArchived() || includeArchived) {
					IExecutionResultRestService errSvc = 
						(IExecutionResultRestService)TestcaseExecutionRecordRestService.this.getService(IExecutionResultRestService.class);
					
					// Use default parameter values
					IExecutionResultRestService.ParamsToExecResultDTO dtoParams = new IExecutionResultRestService.ParamsToExecResultDTO();
					
					ExecutionResultDTO [] rdtos = null;
					if(resolveMinResult)
						rdtos = errSvc.toMinimalDTO(new IExecutionResult[] { executionResult });
					else
						rdtos = errSvc.toDTO(new IExecutionResult[] { executionResult }, dtoParams);
					
					resultDTOs.add(rdtos[0]);
				}
			}
		};
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);	
		iv.fetchAndProcess(resultHandles, rSvc);
		
		return resultDTOs.toArray(new ExecutionResultDTO[resultDTOs.size()]);
	}
	
	@Override
	public ExecutionWorkItemSummaryDTO getExecutionWorkItemByItemId(ParametersGetExecWorkItem params)
	throws TeamRepositoryException {
		if (params.itemId != null) {
			ITestcaseExecutionRecordHandle workItemHandle = 
				(ITestcaseExecutionRecordHandle)ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.itemId, params.ewiStateId);
			if (workItemHandle != null) {
				ITestcaseExecutionRecord executionWorkItem = 
						(ITestcaseExecutionRecord)getItemService().fetchItem(workItemHandle, null);
				
				IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
			
				IProjectAreaHandle ewiProjectArea = 
					ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(executionWorkItem.getProcessArea());
				
				if (!(projectArea.getItemId().getUuidValue().equals(ewiProjectArea.getItemId().getUuidValue())))
					throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_6")); //$NON-NLS-1$
								
				IExecutionResultRestService.ParamsToExecResultDTO paramResults = new IExecutionResultRestService.ParamsToExecResultDTO();
				paramResults.resolveTestPlanSections = params.resolveTestPlanSections;
				ExecutionWorkItemSummaryDTO dto = executionWorkItemToSummaryDTO(executionWorkItem, params.resolveResults, false, paramResults);
				return dto;
			}
		}
		
		return null;
	}

	@Override
	public int postArchiveEWIsForTCs(ParamsArchiveEWIsForTC params) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		int nModified = 0;
		if (params.testCaseItemIds != null) {
			IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
			ITestcaseExecutionRecord[] ewis = getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCases(
					params.testCaseItemIds, false, projectArea);
			for (ITestcaseExecutionRecord ewi : ewis) {
				archiveEWI(ewi, params.archive, rSvc);
			}
		}
		
		return nModified;
	}
	
	@Override
	public int postArchiveEWI(ParamsArchive params) throws TeamRepositoryException {
		boolean multiple = RestUtils.isParameterSet(params.uuid_ewis);
		if (!RestUtils.isParameterSet(params.uuid_ewi) && !multiple) return 0;
		String[] uuids;
		String[] stateIds;
		if (multiple) {
			uuids = params.uuid_ewis;
			stateIds = params.ewiStateIds;
		} else {
			uuids = new String[] { params.uuid_ewi };
			stateIds = new String[] { params.ewiStateId };
		}
		IProjectAreaHandle projectArea = null;
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);	
		IPermissionService pSvc = (IPermissionService)getService(IPermissionService.class);
		int nModified = 0;
		int nUuids = uuids.length;
		List<IItemHandle> handleList = new ArrayList<IItemHandle>();
		if (stateIds == null || stateIds.length < uuids.length) {
			stateIds = null;
		}
		for (int i = 0; i < nUuids; i++) {
			String uuid = uuids[i];
			String stateId = stateIds == null ? null : stateIds[i];
			IItemHandle handle = getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE, uuid, stateId);
			handleList.add(handle);
		}
		int cursor = 0;
		// Fetch the items in chunks of at most 2048 handles
		while (cursor < nUuids) {
			int toIndex = Math.min(cursor + 2048, nUuids);
			IItemHandle[] handleChunk = handleList.subList(cursor, toIndex)
			        .toArray(new IItemHandle[toIndex - cursor]);
			IItem[] items = rSvc.fetchItems(handleChunk, IRepositoryItemService.COMPLETE);
			int nItems = items.length;
			for (int i = 0; i < nItems; i++) {
				ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) items[i];
				if (params.archive != ewi.isArchived()) {
				   nModified++;
				   IProjectAreaHandle p = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(ewi.getProcessArea());
				   if (projectArea == null || !p.getItemId().equals(projectArea.getItemId())) {
				      pSvc.assertPermissionProcessAreaHandle(ewi.getProcessArea(), 
					   "com.ibm.rqm.execution.ewi.save", "archive");  //$NON-NLS-1$//$NON-NLS-2$
				      projectArea = p;
				   }
				   
				   archiveEWI(ewi, params.archive, rSvc);		
				}
			}
			cursor = toIndex;
		}
		return nModified;
	}

}
