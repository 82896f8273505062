package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestCaseLogsModifiedEventHandler;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.internal.TestCaseLogsModifiedRegistry;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.model.impl.PropertyEntryImpl;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.repo.TeamAreaRepository;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements
		IExecutionResultRestService {
    /**
     * Mutable static shared by every instance; getIsActualStepResultMust reports its current
     * value.
     */
    public static boolean IS_ACTUALSTEPRESULT_MUST = false;


    /**
     * Builds the DTO options from the search parameters. A traceability view turns on defect
     * resolution alone, without the configuration and multi-stream fields that the plain
     * resolveDefects branch fills in.
     */
    public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {
        IExecutionResultRestService.ParamsToExecResultDTO dtoParams = new IExecutionResultRestService.ParamsToExecResultDTO();
        
    	if(params!=null && params.traceabilityViewType){
            dtoParams.resolveDefects = true;    		
    	}else if(params!=null && params.resolveDefects){
            dtoParams.resolveDefects=params.resolveDefects;    		
    		dtoParams.gcConfigValue = params.gcConfigValue;
    		dtoParams.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(params.processArea);
    		dtoParams.processArea=params.processArea;
    	}
    	// params is dereferenced from here on, so callers must pass non-null params despite the
    	// null checks above.
    	if(params.resolveAttributes){
    		dtoParams.resolveCustomAttributes = params.resolveAttributes;
    	}
        dtoParams.resolveLinkedFiles = params.resolveLinkedFiles;
        dtoParams.resolveParentCustomAttributes = params.resolveParentAttributes;
        dtoParams.resolveRequirements = params.resolveRequirements;
        dtoParams.isPrintCmd = params.isPrintCmd;
        dtoParams.resolveCategories = params.resolveCategories;
        // This assignment overrides the one made under resolveAttributes, so the final value
        // always comes from params.resolveCustomAttributes.
        dtoParams.resolveCustomAttributes = params.resolveCustomAttributes;
        return Arrays.asList(toSummaryDTO(results.toArray(new IExecutionResult[results.size()]), dtoParams));
    }

    /**
     * Adds the given attachment ids to the step attachments of eer, skipping any id already
     * attached either to the step or to eer's own attachment list, so re-adding an id never
     * duplicates it. Ids must be valid UUID strings; duplicates inside attachmentItemIds itself
     * are not filtered.
     */
    private void addStepAttachments(IExecutionResult result, IExecutionElementResult eer, String[] attachmentItemIds) throws TeamRepositoryException
    {
        List<IAttachmentHandle> attachments = eer.getStepAttachments();
        Set<String> existingIds = new HashSet<String>();
        for (int i = 0; i < attachments.size(); i++)
            existingIds.add((attachments.get(i)).getItemId().getUuidValue());
        
        for (IAttachmentHandle attachmentH : eer.getAttachments()) 
            existingIds.add(attachmentH.getItemId().getUuidValue());
        
        for (int i = 0; i < attachmentItemIds.length; i++)
        {
            if (!existingIds.contains(attachmentItemIds[i]))
            {
                IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachmentItemIds[i]), null);
                attachments.add(attachmentH);
            }
        }
    }

    /**
     * Removes the given ids from the step attachments first and only searches eer's other
     * attachments when fewer ids were removed than requested. The array is sorted in place, which
     * binary search requires; the caller's array order changes.
     */
    private void removeStepAttachments(IExecutionResult result, IExecutionElementResult eer, String[] attachmentItemIds) throws TeamRepositoryException
    {
        Arrays.sort(attachmentItemIds);
        int removed = 0;
        List<IAttachmentHandle> attachments = eer.getStepAttachments();
        for (Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();)
        {
            IAttachmentHandle attachmentH = (IAttachmentHandle) iterator.next();
            if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1)
            {
                iterator.remove();
                removed++;
            }
        }
        
        // Example: three ids requested, two found among step attachments; removed is 2 < 3, so the
        // general attachment list is searched too.
        if (removed < attachmentItemIds.length)
        {
            attachments = eer.getAttachments();
            
            for (Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();)
            {
                IAttachmentHandle attachmentH = (IAttachmentHandle) iterator.next();
                if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1)
                {
                    iterator.remove();
                    removed++;
                }
            }
        }
    }
    
    /**
     * Appends one handle per id to the result's attachments with no duplicate check, unlike the
     * step variant above.
     */
    private void addAttachments(IExecutionResult result, String[] attachmentItemIds) throws TeamRepositoryException
    {
        for (int i = 0; i < attachmentItemIds.length; i++)
        {
            IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachmentItemIds[i]), null);
            result.getAttachments().add(attachmentH);
        }
    }   
    
    /**
     * Removes every attachment whose id is in the given array; ids not attached are ignored. The
     * array is sorted in place before each binary search.
     */
    private void removeAttachments(IExecutionResult result, String[] attachmentItemIds) throws TeamRepositoryException
    {
        List<IAttachmentHandle> attachments = result.getAttachments();
        for (Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();)
        {
            IAttachmentHandle attachmentH = (IAttachmentHandle) iterator.next();
            Arrays.sort(attachmentItemIds);
            if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1)
            {
                iterator.remove();
            }
        }
    }
    
    /**
     * Adds a channel handle for each id not already on the result, comparing by UUID string, so
     * repeating an existing id has no effect.
     */
    private void addChannels(IExecutionResult result, String[] channelItemIds) throws TeamRepositoryException
    {
        List<ChannelHandle> channels = result.getChannels();
        boolean exists = false;
        for (int i = 0; i < channelItemIds.length; i++)
        {
            exists = false;
            ChannelHandle channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(UUID.valueOf(channelItemIds[i]), null);
            for (ChannelHandle ch : channels) {
            	if (ch.getItemId().getUuidValue().equals(channelItemIds[i])) {
            		exists = true;
            		break;
            	}
            }
            if (!exists) {
            	 result.getChannels().add(channelH);
            }
           
        }
    } 
    
    /**
     * Removes channels whose id is in the given array; the array is sorted in place, as binary
     * search needs.
     */
    private void removeChannels(IExecutionResult result, String[] channelItemIds) throws TeamRepositoryException
    {
    	List<ChannelHandle> channels = result.getChannels();
        for (Iterator<ChannelHandle> iterator = channels.iterator(); iterator.hasNext();)
        {
        	ChannelHandle channelH = (ChannelHandle) iterator.next();
            Arrays.sort(channelItemIds);
            if (Arrays.binarySearch(channelItemIds, channelH.getItemId().getUuidValue()) > -1)
            {
                iterator.remove();
            }
        }
    } 
    /**
     * Converts property entries to DTOs, keeping name, type and value. Entries that are not
     * PropertyEntryImpl instances are skipped, so the output can be shorter than the input; an
     * empty input gives an empty list.
     */
    private List<ExecutionPropertyDTO> toPropertyDTO(List<IPropertyEntry> properties)  {
    	List<ExecutionPropertyDTO> propertyItems = new ArrayList<ExecutionPropertyDTO>();
    	for (Iterator iterator = (Iterator)properties.iterator(); iterator.hasNext();)
		{
			Object mapValue = iterator.next();
			
			if (mapValue instanceof PropertyEntryImpl) {
				PropertyEntryImpl entry = (PropertyEntryImpl) mapValue;
				
				String propertyName = entry.getKey();
				String propertyType = entry.getPropertyType();
				String propertyValue = entry.getValue();
				
				ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
				_dto.setPropertyName(propertyName);
				_dto.setPropertyType(propertyType);
				_dto.setPropertyValue(propertyValue);
				
				propertyItems.add(_dto);
			}
		}
		
		return propertyItems;
	}



	@Override
	public ExecutionResultSummaryDTO[] postBulkChangeExecutionResultSummaryDTO(
			final ParamsPostBulkChangeExecResult params)
			throws TeamRepositoryException {
		final IColumnMappingService columnMapper = getService(IColumnMappingService.class);
		final IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
		final IInternalOslcService internalOslcSvc = getService(IInternalOslcService.class);
		final ILinkService linkService = getService(ILinkService.class);
		final IAuditEventService auditService = getService(IAuditEventService.class);
		final IExecutionResultService executionResultSvc = getExecutionResultService();
		final IExecutionResultStateService resultStateSvc = getService(IExecutionResultStateService.class);
		final IBuildDefinitionService buildDefSvc = getService(IBuildDefinitionService.class);

		// The whole bulk change runs in one transaction, so an exception thrown for any id
		// (missing item, lock, stale data, cancelled advice) aborts the batch rather than saving a
		// prefix of it.
		IExecutionResult[] results = runInTransaction(false, new ITransactionRunnable<IExecutionResult[]>() {
	
			public IExecutionResult[] run() throws TeamRepositoryException {
				List<IExecutionResult> lstExecResult = new ArrayList<IExecutionResult>();
				IPermissionService permSvc = getService(IPermissionService.class);
				IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.projectArea);
	
				IProcessArea processArea = teamAreaHandle != null ? TeamAreaRepository.make(getItemService()).read(teamAreaHandle) : null;
				
				for (UUID resultId : params.resultIds) {
					IExecutionResultHandle handle = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, resultId.getUuidValue(), null);
					
					IExecutionResult executionResult = (IExecutionResult) fetchItem(handle, null);
					
					if (executionResult == null) {
						throw new ItemNotFoundException(Messages.getClientString("Execution_Internal_Error"));
					}
					
					// Edits are made on a working copy; the fetched item itself is left unchanged.
					executionResult = (IExecutionResult) executionResult.getWorkingCopy();
	
					// When no team area was given, the area is taken from the first result and
					// then reused for every later id in the loop, since processArea is no longer
					// null after this.
					if (processArea == null) {
						processArea = (IProcessArea) getItemService().fetchItem(executionResult.getProcessArea(),
								new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
					}
					final IProjectAreaHandle projectArea = processArea.getProjectArea();
					
					assertArtifactLock(projectArea, executionResult, params.state, params.isWorkflowStateOnlyModified);
					final List<String> actions = new ArrayList<String>();
					final List<String> secondaryActions = new ArrayList<String>();
					final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
			        IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
			        final SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>(executionResult);
			        actions.add("edit");
			        
	
	
					fixupInvalidState(executionResult, projectArea,
							IWorkflowService.WorkflowType.TESTCASERESULT.name());
	
					final String workflowAction = findWorkflowAction(projectArea, executionResult, params.workflowState,
							IWorkflowService.WorkflowType.TESTCASERESULT);
					if (workflowAction != null) {
						actions.add(IWorkflowService.WorkflowType.TESTCASERESULT.actionPath(workflowAction));
						saveParams.addAttribute("workflowAction", workflowAction);
					}
	
					// If the result belongs to a different area than the one the operation runs
					// in, "edit" is also requested as a secondary action against the result's own
					// area, so both areas' advice applies.
					if (!RestUtils.sameUUID(processArea.getItemId(), executionResult.getProcessArea().getItemId())) {
						secondaryActions.add("edit");
						secondaryAreas.add(ProcessAreaRepository.make(getItemService()).read(executionResult.getProcessArea()));
					}
					
					// The "state" attribute records the workflow state as it was before the run
					// method changes it, letting advisors compare old and new.
					saveParams.addAttribute("ParamsAdvisor", new ParamsAdvisor());
					saveParams.addAttribute("state",
							executionResult.getWorkflowState());
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name());
					saveParams.setBulkChange(true);
					try {
						// Each result is saved through process advice under the save operation id,
						// so preconditions configured for that operation can veto the change; a
						// veto arrives as TeamOperationCanceledException and is rethrown below
						// with the report's detailed message.
						serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.result.save", saveParams, processArea) {
	
							public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
								IExecutionResult er = saveParams.getItem();
								
								// teamAreaHandle comes from the request parameters; when it is
								// null the result keeps its current process area.
								if(teamAreaHandle != null) {
									er.setProcessArea(teamAreaHandle);
								}
								
								if(params.categories != null && params.categoryTypeIds != null) {
									columnMapper.updateCategoriesCollection(er, IColumnMappingService.ArtifactType.EXECUTIONRESULT, projectArea,
						                			params.categoryTypeIds, params.categories, params.sortableCategories);
								}
								
								if ( params.customAttributesJson != null) {
									updateCustomAttributes(er, params.customAttributesJson);
								}
								
								// A build record id replaces the build link; removeBuildLink only
								// takes effect when no id is given, so setting both keeps the new
								// link.
								if (RestUtils.isParameterSet(params.buildRecordItemId)) {
									IBuildRecordHandle buildRecordH = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(params.buildRecordItemId, null);
						            ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, buildRecordH, er, auditService, internalOslcSvc, linkService, buildDefSvc, false);
								} else if (params.removeBuildLink) {
									ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, null, er, auditService, internalOslcSvc, linkService, buildDefSvc, true);
								}
								
								// Auto-locking is evaluated with the current workflow state and
								// the requested one before setState runs, so er.getWorkflowState()
								// here is still the old state.
								autoLockIfNecessary(getProcessArea(), er,
										er.getWorkflowState(), params.workflowState,
										ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());
								
								
								if (RestUtils.isParameterSet(params.workflowState)){
									setState(projectArea, er, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT, params.isWebUI);
								}
	
								if (RestUtils.isParameterSet(params.weight))
									er.setWeight(params.weight);
								
								if (RestUtils.isParameterSet(params.ownerId)) {
									er.setOwner( (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
								}
								
								// The state parameter may be either a state id or a state name;
								// the id lookup is tried first. If neither matches, the state is
								// silently left as it was. Setting it also needs the
								// "editActualResult" permission on the result's area.
								if(RestUtils.isParameterSet(params.state)){
									IExecutionResultState resultState = resultStateSvc.findStateById(params.state, projectArea);
									if(resultState == null)
										resultState = resultStateSvc.findStateByName(params.state, projectArea);
									if(resultState != null) {
										permSvc.assertPermissionProcessAreaHandle(er.getProcessArea(), "com.ibm.rqm.execution.result.save", "editActualResult");
										er.setState(resultState);
									}
						        }
	
								try {
									// Only results that saved successfully are collected; a
									// stale-data failure is turned into an exception by
									// processAndThrowStaleDataException, which ends the
									// transaction.
									er = executionResultSvc.save(er, false);
									
									
									lstExecResult.add(er);								
								} catch (StaleDataException e) {
										processAndThrowStaleDataException(er, e);
								}
								return null;
							}
	
							public String[] getActions() throws TeamRepositoryException {
								return actions.toArray(new String[actions.size()]);
							}
	
							public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
								return secondaryActions.toArray(new String[secondaryActions.size()]);
							} 
	
							public IProcessArea[] getSecondaryProcessAreas() {
								return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
							}
	
						});
					} catch (TeamOperationCanceledException e) {
						IOperationReport report = e.getReport();
			  			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			  			throw new TeamRepositoryException(message, e);
					} 
				}
	
				return lstExecResult.toArray(new IExecutionResult[lstExecResult.size()]);			
			}
	
		});
		
		return toSummaryDTO(results, params);
	}

	
	
	/**
	 * Updates the execution request of the given result with the given state, if that
	 * request is neither complete nor cancelled.
	 * 
	 * @param projectArea
	 * @param result
	 * @param state
	 * @return the updated request, or null if there was none to update
	 * @throws TeamRepositoryException
	 */
	private IExecutionRequest helperUpdateRequest(
			IProjectAreaHandle projectArea, IExecutionResult result,
			String state) throws TeamRepositoryException {
		IAdapterRequestService requestSvc = getService(IAdapterRequestService.class);
		
		IExecutionRequest request = requestSvc.findExecutionRequestByTerResult(projectArea, result);
		
		//only if the request is not yet 100% completed and not cancelled
		if(request != null && request.getProgress() < 100 && !request.getState().equals("com.ibm.rqm.executionframework.common.requeststate.cancelled")){
			IAdapterRequestRestService requestRestSvc = getService(IAdapterRequestRestService.class);

	    	IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();
	    	requestParam.id = request.getId();
	    	// isNew false makes postCreateRequest update the existing request with this id instead
	    	// of creating one.
	    	requestParam.isNew = false;
	    	requestParam.projectAreaItemId = projectArea.getItemId().getUuidValue();
	    	// Moving to the complete state also forces progress to 100, so the request will not be
	    	// updated by later calls.
	    	if(state.equals("com.ibm.rqm.executionframework.common.requeststate.complete")){
	    		requestParam.progress = 100;
	    	}
	    	requestParam.state = state;
	    	request = requestRestSvc.postCreateRequest(requestParam);
	    	return request;
		}
		return null;
	}

	public Boolean getIsActualStepResultMust() {
		return IS_ACTUALSTEPRESULT_MUST;
	}
		


	
	/**
	 * Notifies the registered handlers with a one-element array holding this result, tagged with
	 * its project area.
	 */
	private void notifyPointOrStateUpdated(IProjectAreaHandle projectArea, IExecutionResultHandle resultH) throws TeamRepositoryException {
		// Fire an event whenever a TCP or state are modified		
		ITestCaseLogsModifiedEventHandler.ParamsTestCaseLogsModified notifyParam = new ITestCaseLogsModifiedEventHandler.ParamsTestCaseLogsModified();
		notifyParam.projectAreaH = projectArea;
		notifyParam.testCaseLogs = new IExecutionResultHandle[1];
		notifyParam.testCaseLogs[0] = resultH;
		TestCaseLogsModifiedRegistry.getInstance().notifyHandlers(notifyParam);			
	}

}
