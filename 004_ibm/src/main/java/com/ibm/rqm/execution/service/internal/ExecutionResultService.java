package com.ibm.rqm.execution.service.internal;

import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.internal.AbstractBucketLockTransactionRunnable;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.ExecutionResult;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.internal.query.ExecutionResultArtifact;
import com.ibm.rqm.execution.service.util.ExecutionResultPurgeHandler;
import com.ibm.rqm.execution.service.util.ExecutionResultRestoreHandler;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IArtifactNameUniquenessConfigService;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.NameUniquenessUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.PurgeHandler;
import com.ibm.rqm.service.util.RestoreHandler;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutionResultService extends TestArtifactCommon implements IExecutionResultService, ICategorizedService, ICustomAttributeService, IIdGeneratorService, 
	ExecutionFrameworkConstants, IStreamCreationParticipant
{
	private ExecutionResultQueryFactory queryFactory;
	private ExecutionResultGroupQueryFactory ergQueryFactory;
	
	private IItemQuery clonedResultQueryByOriginState;
	private static final HashMap<String, IField> QUERY_FIELD_MAP = initQueryFieldMap();
	private static final HashMap<String, SortingCategoryFields> CATEGORY_QUERY_FIELD_MAP = new HashMap<String, ICategorizedService.SortingCategoryFields>();
	private static final IItemQuery RESULTS_TO_ARCHIVE_QUERY = createResultsToArchiveQuery(); 

	/**
	 * Query factories and the cached query are built on activation and dropped on deactivation, so
	 * the lookups must not be called outside that window.
	 */
	@Override
	public void activate(){
		super.activate();
    	
    	queryFactory = new ExecutionResultQueryFactory(BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT,
    																									 IItemQuery.FACTORY);
    	
    	ergQueryFactory = new ExecutionResultGroupQueryFactory(BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT,
    																								IItemQuery.FACTORY,
    																								IDataQuery.FACTORY);
    	clonedResultQueryByOriginState = createClonedResultQueryByOriginState();
	}
	
	@Override
	public void deactivate(){
		clonedResultQueryByOriginState = null;
		queryFactory = null;
		ergQueryFactory = null;
		
		super.deactivate();
	}
	
	private static IItemQuery createClonedResultQueryByOriginState() {
		BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		IItemQuery query= IItemQuery.FACTORY.newInstance(queryModel);
		// Finds results cloned for a snapshot by external id; the id is the single string argument
		// passed when the query runs.
		query.filter(queryModel.clonedForSnapshot()._eq(true)._and(
				queryModel.externalId()._eq(query.newStringArg())));
		return query;
	}
	
	private IRepositoryItemService getRepositoryItemService(){
		return getService(IRepositoryItemService.class);
	}
	
	/**
	 * Retrieves the latest Complete execution result.  Complete includes all statuses other than
	 * "In Progress".
	 */
	public IExecutionResult findLatestCompletedExecResultInTER(ITestcaseExecutionRecordHandle terHandle, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		IItemQuery query = queryFactory.createLatestCompletedExecResultInTER(includeArchived) ;
		
		// Only one result is fetched, so the query's ordering decides which result counts as the
		// latest.
		IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[] {projectArea, terHandle}, 1) ;
		List<IItem> results = getAllItemsForPages(page);
		if (results != null && results.size() > 0) 
		{			
			return (IExecutionResult) results.get(0);
		}
		return null;
	}
	
	/**
	 * Retrieves the latest complete execution result for test cases assigned to a lab resource.
	 * Complete includes all statuses other than "In Progress".
     * 
     * Results saved in the current read-write transaction are taken into account together with
     * the queried result, and the one with the later end time is returned.
     * 
     * @param resourceHandle
     * @param includeArchived
     * @param projectArea
	 */
	public IExecutionResult findLatestCompletedExecResultInLabResource(LabResourceHandle resourceHandle, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
		ITransactionService transactionService = getService(ITransactionService.class);
		int currentTransactionType = transactionService.currentTransactionType();
		
		IExecutionResult result = null;
		
		// Transaction types 2 and 4 are read-write transactions, whose saved results the query
		// below may not yet see, so they are scanned here first.
		if (currentTransactionType == 2
				|| currentTransactionType == 4) {
			List<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>();
			List<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>();
			repositoryItemService.itemsModifiedInTxn(IExecutionResult.ITEM_TYPE, savedItemHandles, deletedItemHandles);
			
			// When several saved results match, the last one in the list wins, not the one with
			// the latest end time.
			for (IItemHandle savedItemHandle : savedItemHandles) {
				IExecutionResult er = (IExecutionResult) repositoryItemService.fetchItem(savedItemHandle, IRepositoryItemService.COMPLETE);
				
				// Check if the result is archived or not and test against the resource
				if (!er.isArchived() && resourceHandle.sameItemId(er.getExecutedOn())) {
					IExecutionResultStateHandle stateHandle = er.getState();
					IExecutionResultState state = (IExecutionResultState) repositoryItemService.fetchItem(stateHandle, null);
					
					// Finally check if the state is not In Progress and save it
					if (!state.equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS)) {
						result = er;
					}
				}
			}
		}
		
		IItemQuery query = queryFactory.createLatestCompletedExecResultInLabResource(includeArchived) ;
		
		IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[] {projectArea, resourceHandle}, 1) ;
		List<IItem> results = getAllItemsForPages(page);
		if (results != null && results.size() > 0) 
		{
			IExecutionResult er = (IExecutionResult) results.get(0);
			// The saved result replaces the queried one only when its end time is strictly later.
			// If the query finds nothing, null is returned even when a saved result matched.
			if(result != null && result.getEndTime() > er.getEndTime()) {
				er = result;
			}
			return er;
		}
		return null;
	}
	
	public IExecutionResultHandle findLastExecutionResultInTCERWithStateId(ITestcaseExecutionRecordHandle testcaseExecutionRecordHandle, boolean includeArchived, boolean includeCloneForSnapshot, IProjectAreaHandle projectAreaHandle, String stateId) throws TeamRepositoryException 
	{
			IItemQuery itemQuery = queryFactory.createLastExecutionResultInTCERWithStateId(includeArchived, includeCloneForSnapshot);
			IItemQueryPage itemQueryPage = getService(IQueryService.class).queryItems(itemQuery, new Object[] {projectAreaHandle, testcaseExecutionRecordHandle, stateId}, 1);
			List<IItemHandle> itemHandles = itemQueryPage.getItemHandles();
		if (!itemHandles.isEmpty())	 
		{
			return (IExecutionResultHandle) itemHandles.get(0);
		}
		return null;
	}
	
	@Override
	public IExecutionResult findNextLatestResultInTER(ITestcaseExecutionRecordHandle executionRecordHandle, IExecutionResultHandle resultHandleToExclude, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		IItemQuery query = queryFactory.findNextLatestResultInTER() ;
		IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[] {projectArea, executionRecordHandle, resultHandleToExclude}, 1) ;
		List<IItem> results = getAllItemsForPages(page);
		if (results != null && results.size() > 0) 
		{			
			return (IExecutionResult) results.get(0);
		}
		return null;
	}	
	
	
	public IExecutionResult createExecutionResult(IVersionedExecutionScriptHandle vScriptHandle, ITestcaseExecutionRecordHandle terHandle, 
												  String name, IProjectAreaHandle projectArea) throws TeamRepositoryException 
	{
		IExecutionResult result = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
		setCreationDate(result) ;
      
		// A new result always starts In Progress, whatever state the caller wants later.
		result.setState(getExecutionState(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS, projectArea));
		result.setVScript(vScriptHandle);
		result.setProcessArea(projectArea);
		result.setExecutionRecord(terHandle);
		
		// The script state is resolved only when a script is given; the execution record is always
		// fetched, so terHandle must not be null.
		if (vScriptHandle != null)
		{
			IExecutionScript script = getService(IExecutionScriptService.class).getExecutionScriptByHandle(vScriptHandle);
			IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
			result.setScriptState(CommonUtils.resolveStateIdValue(script, rSvc));
		}
		
		IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
		
		ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(terHandle,null);
		
		result.setConfiguration(ter.getConfiguration());
		result.setName(name);

		result.setOwner(getAuthenticatedContributor());
		
		// Step result events are requested, but a new result has no step results yet.
		return save(result, true) ;
	}
	
	public IExecutionResult createExecutionResult2(IVersionedExecutionScriptHandle script, ITestcaseExecutionRecordHandle tcer, 
			IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
	  
		// With no script the result is created with a null name.
		String name = null;
	    if (script != null)
	    {
	        IVersionedExecutionScript s = (IVersionedExecutionScript)fetchItem(script);
	        name = s.getName();
    	}
	    
		return createExecutionResult(script, tcer, name, projectArea);
	}	
	
	public RestoreHandler<IExecutionResult> getRestoreHandler()
	{
		return (RestoreHandler) new ExecutionResultRestoreHandler(this);
	}
	
	public PurgeHandler<IExecutionResult> getPurgeHandler()

	{
		return (PurgeHandler) new ExecutionResultPurgeHandler(this);
	}

	@Override
	public IExecutionResult save(IExecutionResult workingCopy, 
			boolean isGenerateTrsEvenetForElementResult) throws TeamRepositoryException {

		// The default save indexes the item and never builds a unique name, so a name clash fails
		// the save when uniqueness is active.
		return save2(workingCopy, isGenerateTrsEvenetForElementResult, true);
	}

	public IExecutionResult save2(IExecutionResult workingCopy, 
			boolean isGenerateTrsEvenetForElementResult, boolean shouldIndexItem) throws TeamRepositoryException {
		
		return saveWithUniqueName(workingCopy, isGenerateTrsEvenetForElementResult, shouldIndexItem, false);
	}
	
	@Override
	public IExecutionResult saveWithUniqueName(IExecutionResult workingCopy, 
			boolean isGenerateTrsEvenetForElementResult, boolean shouldIndexItem, boolean buildUniqueName) throws TeamRepositoryException{
		final IRepositoryItemService itemRepSvc = getService(IRepositoryItemService.class);

        final IAuditEventService auditEventSvc  = getService(IAuditEventService.class);

        // Only a new item gets a fresh id, and the id is assigned before the name check, the save
        // and the web ID variable update, so all of them see the final id.
        if (workingCopy.isNewItem())
        {
            int id = computeId();
            workingCopy.setId(id);

            // set the execution results web ID variable with the id computed for this execution result
            IExecutionResultService resultService = getService(IExecutionResultService.class);
            Map<String, IVariableValue> variableMap = ExecutionRestServiceUtil.getExecutionVariablesFromResult(workingCopy, itemRepSvc, resultService);

            // The web ID variable is rewritten only when the result already carries it; otherwise
            // the variables are left untouched.
            if (variableMap.containsKey("RQM_TESTCASE_RESULT_WEBID")){ //$NON-NLS-1$
                Map<String, IVariableValue> updatedVariableMap = new HashMap<String, IVariableValue>();
                updatedVariableMap.put("RQM_TESTCASE_RESULT_WEBID", //$NON-NLS-1$
                                       ExecutionRestServiceUtil.newVarValue(String.valueOf(id)));

                ExecutionRestServiceUtil.updateVariablesInResult(workingCopy, false, 
                                                                 updatedVariableMap, 
                                                                 this, itemRepSvc);
            }   
        } else  if (((ExecutionResult)workingCopy).isClonedForSnapshot()){
            throw new TeamRepositoryException(com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_GeneralMessage_1")); //$NON-NLS-1$
        }
		
		final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(getRepositoryItemService()).readProjectAreaProperty(workingCopy.getProcessArea());

        IExecutionResult itemBeforeSave = null;
        //itemBeforeSave will be null when saving a new item
        if (!workingCopy.isNewItem()){
        	IExecutionResultHandle handle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(workingCopy.getItemId(), null);
        	itemBeforeSave = (IExecutionResult) itemRepSvc.fetchItem(handle, null);
        }

		// A new item never counts as having the same name, so a new item always takes part in the
		// uniqueness check.
		final boolean nameIsSameAsBefore = itemBeforeSave != null && (itemBeforeSave.getName() != null) && itemBeforeSave.getName().equals(workingCopy.getName());
	
		//only build a unique name when the name changed and a unique name was requested
		if (!nameIsSameAsBefore && buildUniqueName){
			String newName = nameUniquenessConstraint(projectAreaHandle, workingCopy, workingCopy.getName(), buildUniqueName);
			workingCopy.setName(newName);
		}

		// The test case is copied from the execution record only when it is not already set, which
		// needs a complete fetch of the record.
		if (workingCopy.getTestCase() == null && workingCopy.getExecutionRecord() != null) {
			ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) itemRepSvc.fetchItem(workingCopy.getExecutionRecord(), IRepositoryItemService.COMPLETE);
			workingCopy.setTestCase(tcer.getTestCase());
		}
	
		// The name check and the save run under a bucket lock keyed by project area, item type and
		// name, so two saves of the same name cannot both pass the check.
		final IExecutionResult executionResult = getService(IBucketLockService.class).runInConditionalTransactionS(new AbstractBucketLockTransactionRunnable<IExecutionResult>() {

			// The check is skipped when name uniqueness is not active for this item type, for
			// snapshot clones, and when the name did not change.
			public boolean shouldConstraint() throws TeamRepositoryException {
				if (!NameUniquenessUtils.activeUniquessNameContraint(getService(IArtifactNameUniquenessConfigService.class), projectAreaHandle, workingCopy.getItemType().getName())){
					return false;
				}
				
				if (workingCopy.isClonedForSnapshot()){
					return false;
				}
				
				return !nameIsSameAsBefore;
			}

			public void constraint() throws TeamRepositoryException {
				if (doesAnotherArtifactExistWithThisName(projectAreaHandle, workingCopy, workingCopy.getName())){
					// Without a request for a unique name, a clash fails the save; with one, the
					// name is changed again inside the lock.
					if (!buildUniqueName){
						throw new TeamRepositoryException(getUniquessNameContraintErrorMessage(workingCopy, workingCopy.getName()));
					}
					
					String newName = nameUniquenessConstraint(projectAreaHandle, workingCopy, workingCopy.getName(), buildUniqueName);
					workingCopy.setName(newName);
				}
			}

			@Override
			public IExecutionResult saveItem() throws TeamRepositoryException {
				return (IExecutionResult) TransactionUtils.saveItem(itemRepSvc, workingCopy);
			}
		},
		projectAreaHandle, IExecutionResult.ITEM_TYPE.getName(), workingCopy.getName());
		
		// Snapshot clones are never indexed or reported as events; indexing runs asynchronously
		// after the save.
		if (!workingCopy.isClonedForSnapshot() && shouldIndexItem){
			IInformationArtifact artifact = new ExecutionResultArtifact(executionResult, 
					getService(IRepositoryItemService.class), getService(IContentService.class), getService(IQualityManagerConfigurationExecutionService.class), false);
			indexAsync(artifact);
		}

		ITrsEventService trsEventService = getService(ITrsEventService.class);
		IProcessAreaHandle processAreaHandle = executionResult.getProcessArea();
		
		List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
		
		if (!workingCopy.isClonedForSnapshot())
		{
		    // isNewItem() is read from the working copy, which still reflects its state before the
		    // save, so a first save counts as a creation.
		    if (workingCopy.isNewItem())
		    {
		        trsEventService.createItemCreatedEvent(executionResult, processAreaHandle);
		        // Step result events are created one by one only for a new item; archive and
		        // modify delegate them to createStepResultsEvent.
		        if (isGenerateTrsEvenetForElementResult && stepResults!=null && !stepResults.isEmpty()){
		            for (IExecutionElementResultHandle stepResult: stepResults){
		                trsEventService.createItemCreatedEvent(stepResult, processAreaHandle);
		            }
		        }
		    }
		    else if (workingCopy.isArchived())
		    {
		        auditEventSvc.createItemArchivedEvent(executionResult, executionResult.getName());
                trsEventService.createItemArchivedEvent(executionResult, processAreaHandle);
                if (isGenerateTrsEvenetForElementResult)
                {
                    this.createStepResultsEvent(executionResult, true);
                }
		    }
		    else
		    {
		        trsEventService.createItemModifiedEvent(executionResult, processAreaHandle);
		        if (isGenerateTrsEvenetForElementResult)
		        {
                    this.createStepResultsEvent(executionResult, false);
		        }
		    }
		    
		    //When state changed, post the system notification
			boolean stateIsSameAsBefore = false;
			IExecutionResultStateHandle prevStateHandle = itemBeforeSave != null ? itemBeforeSave.getState() : null;

			// The states are equal when both handles are equal or both are null; a change from or
			// to null counts as a change.
			if (prevStateHandle != null && workingCopy.getState() != null){
				stateIsSameAsBefore = prevStateHandle.equals(workingCopy.getState());
			} else {
				stateIsSameAsBefore = (prevStateHandle == null) == (workingCopy.getState() == null); 
			}
			
			if (!stateIsSameAsBefore){
				// The previous state is fetched only when there was one, so the notification gets
				// null for a new item.
				IExecutionResultState prevState = prevStateHandle != null ? (IExecutionResultState) itemRepSvc.fetchItem(prevStateHandle, null) : null;
				postNotifyExecStateChangedEvent(executionResult, prevState);
			}
        }

		
		return executionResult;
	}
}
