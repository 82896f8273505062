/*
 * Manages test execution results on the server. It creates and saves them, finds them through
 * prebuilt or ad hoc repository queries, builds the filter and text-search predicates used by
 * result searches, and keeps the current-for-build flag and clones consistent. save, save2 and the
 * create methods all reach saveWithUniqueName, which assigns ids, checks name uniqueness inside a
 * bucket-locked transaction, indexes the result and then raises TRS, audit and state-change
 * notification events. The query factories and the clone lookup query are created in activate and
 * cleared in deactivate, so every finder that uses them needs an activated service. The search
 * builders append bound values to a caller-supplied parameter list as they create input arguments,
 * so values must be added in the same order as the arguments they fill.
 */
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
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.notification.event.BaseEvent;
import com.ibm.rqm.common.notification.event.EventTrigger;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.event.EventBus;
import com.ibm.rqm.event.EventService;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.event.TcerExecStateModifiedEvent;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService.DefaultExecutionState;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.Collection;
import java.util.Iterator;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.ibm.rqm.common.service.util.ChildrenQueryItems;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.model.query.BaseExecutionTaskResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseVariableNameQueryModel;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.IDistributedOperationService;
import java.sql.Timestamp;
import java.util.Locale;
import com.ibm.rqm.common.service.rest.MutableBool;
import com.ibm.rqm.execution.common.model.query.BaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.query.BaseTestCaseQueryModel;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IStateExtensions;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.rqm.execution.common.model.StepResultUpdateStatus;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import java.util.Arrays;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.rational.test.lm.common.model.query.BaseLabResourceQueryModel;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.Date;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel.ExecutionResultQueryModel;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.service.IColumnMappingService.ArtifactType;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import org.eclipse.emf.ecore.EObject;

/**
 * Service that combines result persistence with the categorization, custom attribute, id
 * generation and stream-creation roles it implements. Helpers such as getService, computeId,
 * findLinks and the category and custom attribute predicate builders come from TestArtifactCommon.
 * This class supplies the execution-result query models, field maps and save rules that those
 * helpers run against.
 */
public class ExecutionResultService extends TestArtifactCommon implements IExecutionResultService, ICategorizedService, ICustomAttributeService, IIdGeneratorService, 
	ExecutionFrameworkConstants, IStreamCreationParticipant
{
	/**
	 * Builds the named execution result queries. It is assigned in activate and set to null in
	 * deactivate, so a finder called outside that window fails on the null factory.
	 */
	private ExecutionResultQueryFactory queryFactory;
	/**
	 * Query factory for result groups, built with both item and data query factories. Here it is
	 * used only by findAllExecutionResultGroupByExecutionRecord, and it has the same lifecycle as
	 * queryFactory.
	 */
	private ExecutionResultGroupQueryFactory ergQueryFactory;
	
	/**
	 * Prebuilt query that finds snapshot clones by external id. It has a single string argument,
	 * so callers pass exactly one value: the snapshot external id.
	 */
	private IItemQuery clonedResultQueryByOriginState;
	/**
	 * Maps lower-cased column keys to result query fields and is built once when the class loads.
	 * Lookups must use lower-case keys to hit, for example "pointspass" rather than "pointsPass".
	 */
	private static final HashMap<String, IField> QUERY_FIELD_MAP = initQueryFieldMap();
	/**
	 * Category sort field map. It starts empty, and getCategoryQueryFieldMap hands out this same
	 * static instance, so any entry a caller adds is seen by every service instance.
	 */
	private static final HashMap<String, SortingCategoryFields> CATEGORY_QUERY_FIELD_MAP = new HashMap<String, ICategorizedService.SortingCategoryFields>();
	/**
	 * Static query for unarchived in-progress results modified before a given time. Its single
	 * date-time argument is supplied by runFollowupOperation.
	 */
	private static final IItemQuery RESULTS_TO_ARCHIVE_QUERY = createResultsToArchiveQuery(); 

	@Override
	public void activate(){
		super.activate();
    	
    	// The result factory works on the execution result root model and produces item queries
    	// only.
    	queryFactory = new ExecutionResultQueryFactory(BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT,
    																									 IItemQuery.FACTORY);
    	
    	ergQueryFactory = new ExecutionResultGroupQueryFactory(BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT,
    																								IItemQuery.FACTORY,
    																								IDataQuery.FACTORY);
    	// Built at activation rather than statically, so each activation gets its own query
    	// instance.
    	clonedResultQueryByOriginState = createClonedResultQueryByOriginState();
	}
	
	@Override
	public void deactivate(){
		// This class's fields are cleared before the superclass deactivates, which is the reverse
		// of the activation order.
		clonedResultQueryByOriginState = null;
		queryFactory = null;
		ergQueryFactory = null;
		
		super.deactivate();
	}
	
	/**
	 * Filters on the literal flag clonedForSnapshot = true and binds only the external id. The
	 * query therefore returns snapshot clones only, and it is not limited to any project area.
	 */
	private static IItemQuery createClonedResultQueryByOriginState() {
		BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		IItemQuery query= IItemQuery.FACTORY.newInstance(queryModel);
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
		// The query is built on every call because its archived filter depends on includeArchived.
		IItemQuery query = queryFactory.createLatestCompletedExecResultInTER(includeArchived) ;
		
		// Arguments bind in the order project area, then execution record. The first item of the
		// first page is taken as the latest, so this relies on the order the factory query
		// defines.
		IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[] {projectArea, terHandle}, 1) ;
		List<IItem> results = getAllItemsForPages(page);
		// A null or empty list yields null rather than an exception, so callers must handle a
		// missing result.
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
		// The transaction type decides whether results saved earlier in this transaction are
		// examined before the query runs.
		int currentTransactionType = transactionService.currentTransactionType();
		
		IExecutionResult result = null;
		
		// Only the two transaction type values tested here look at items saved in the current
		// transaction. In any other transaction, only the query below decides the answer.
		if (currentTransactionType == 2
				|| currentTransactionType == 4) {
			List<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>();
			List<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>();
			// Fills the two lists with handles of execution results saved or deleted in this
			// transaction. The deleted handles are collected but not consulted.
			repositoryItemService.itemsModifiedInTxn(IExecutionResult.ITEM_TYPE, savedItemHandles, deletedItemHandles);
			
			// Every saved handle is fetched in full. When several of them match, each later one in
			// the list overwrites result, so list order, not end time, decides among them.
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
		
		// Bound as project area, then lab resource. Only the first queried result is compared
		// against the transaction-local one.
		IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[] {projectArea, resourceHandle}, 1) ;
		List<IItem> results = getAllItemsForPages(page);
		if (results != null && results.size() > 0) 
		{
			IExecutionResult er = (IExecutionResult) results.get(0);
			// The saved result replaces the queried one only when its end time is strictly later.
			// If the query finds nothing, the matching saved result, if any, is returned.
			if(result != null && result.getEndTime() > er.getEndTime()) {
				er = result;
			}
			return er;
		}
		return result;
	}
	
	/**
	 * Returns only a handle, taken from the first page. The state id is bound as a string after
	 * the project area and the execution record. The two flags choose whether archived results and
	 * snapshot clones are considered.
	 */
	public IExecutionResultHandle findLastExecutionResultInTCERWithStateId(ITestcaseExecutionRecordHandle testcaseExecutionRecordHandle, boolean includeArchived, boolean includeCloneForSnapshot, IProjectAreaHandle projectAreaHandle, String stateId) throws TeamRepositoryException 
	{
			IItemQuery itemQuery = queryFactory.createLastExecutionResultInTCERWithStateId(includeArchived, includeCloneForSnapshot);
			IItemQueryPage itemQueryPage = getService(IQueryService.class).queryItems(itemQuery, new Object[] {projectAreaHandle, testcaseExecutionRecordHandle, stateId}, 1);
			List<IItemHandle> itemHandles = itemQueryPage.getItemHandles();
		// An empty first page gives null.
		if (!itemHandles.isEmpty())	 
		{
			return (IExecutionResultHandle) itemHandles.get(0);
		}
		return null;
	}
	
	@Override
	public IExecutionResult findNextLatestResultInTER(ITestcaseExecutionRecordHandle executionRecordHandle, IExecutionResultHandle resultHandleToExclude, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		// The result to exclude is the third bound argument. The result being replaced or removed
		// is therefore skipped, and the next one in the factory's order comes back, or null if
		// none.
		IItemQuery query = queryFactory.findNextLatestResultInTER() ;
		IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[] {projectArea, executionRecordHandle, resultHandleToExclude}, 1) ;
		List<IItem> results = getAllItemsForPages(page);
		if (results != null && results.size() > 0) 
		{			
			return (IExecutionResult) results.get(0);
		}
		return null;
	}	
	
	
	/**
	 * Creates a new result in the in-progress state and saves it immediately. The execution record
	 * handle is required, because the record is fetched and its configuration is copied onto the
	 * result.
	 */
	public IExecutionResult createExecutionResult(IVersionedExecutionScriptHandle vScriptHandle, ITestcaseExecutionRecordHandle terHandle, 
												  String name, IProjectAreaHandle projectArea) throws TeamRepositoryException 
	{
		// A fresh item, so the save below takes the new-item branch: the result receives an id and
		// creation events are raised.
		IExecutionResult result = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
		setCreationDate(result) ;
      
		// The in-progress state is looked up by its default id within the given project area, and
		// that project area is also stored as the result's process area.
		result.setState(getExecutionState(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS, projectArea));
		result.setVScript(vScriptHandle);
		result.setProcessArea(projectArea);
		result.setExecutionRecord(terHandle);
		
		// Without a script, the script state stays unset. With one, the script's state id is
		// resolved and stored, so the result keeps the state the script had when execution
		// started.
		if (vScriptHandle != null)
		{
			IExecutionScript script = getService(IExecutionScriptService.class).getExecutionScriptByHandle(vScriptHandle);
			IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
			result.setScriptState(CommonUtils.resolveStateIdValue(script, rSvc));
		}
		
		IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
		
		// Fetched with no property list; only its configuration is used here.
		ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(terHandle,null);
		
		result.setConfiguration(ter.getConfiguration());
		result.setName(name);

		// The owner is the contributor making this call.
		result.setOwner(getAuthenticatedContributor());
		
		// Saved with step result events enabled and indexing on, through save and then
		// saveWithUniqueName without unique-name generation.
		return save(result, true) ;
	}
	
	public IExecutionResult createExecutionResult2(IVersionedExecutionScriptHandle script, ITestcaseExecutionRecordHandle tcer, 
			IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
	  
		String name = null;
	    // The name defaults to the versioned script's name. With no script, the result is created
	    // with a null name.
	    if (script != null)
	    {
	        IVersionedExecutionScript s = (IVersionedExecutionScript)fetchItem(script);
	        name = s.getName();
    	}
	    
		return createExecutionResult(script, tcer, name, projectArea);
	}	
	
	public RestoreHandler<IExecutionResult> getRestoreHandler()
	{
		// A raw cast bridges the handler's own type to the generic return type. Each call creates
		// a new handler bound to this service; getPurgeHandler does the same.
		return (RestoreHandler) new ExecutionResultRestoreHandler(this);
	}
	
	public PurgeHandler<IExecutionResult> getPurgeHandler()

	{
		return (PurgeHandler) new ExecutionResultPurgeHandler(this);
	}

	@Override
	public IExecutionResult save(IExecutionResult workingCopy, 
			boolean isGenerateTrsEvenetForElementResult) throws TeamRepositoryException {

		// Delegates with indexing on and unique-name generation off.
		return save2(workingCopy, isGenerateTrsEvenetForElementResult, true);
	}

	public IExecutionResult save2(IExecutionResult workingCopy, 
			boolean isGenerateTrsEvenetForElementResult, boolean shouldIndexItem) throws TeamRepositoryException {
		
		// Indexes when asked but does not generate a unique name. If the project enforces
		// uniqueness, a name clash then fails in the constraint step with the uniqueness error.
		return saveWithUniqueName(workingCopy, isGenerateTrsEvenetForElementResult, shouldIndexItem, false);
	}
	
	/**
	 * Central save path. Steps run in this order: id and variable setup for new items, the name
	 * checks, the locked save, indexing, and finally events computed from the state before and
	 * after the save. Snapshot clones can only be saved while they are new, and they skip indexing
	 * and all events.
	 */
	@Override
	public IExecutionResult saveWithUniqueName(IExecutionResult workingCopy, 
			boolean isGenerateTrsEvenetForElementResult, boolean shouldIndexItem, boolean buildUniqueName) throws TeamRepositoryException{
		final IRepositoryItemService itemRepSvc = getService(IRepositoryItemService.class);

        final IAuditEventService auditEventSvc  = getService(IAuditEventService.class);

        // A new item gets its id first, so the same save can write that id into the web id
        // variable.
        if (workingCopy.isNewItem())
        {
            // computeId comes from the id generator support this class implements.
            int id = computeId();
            workingCopy.setId(id);

            // set the execution results web ID variable with the id computed for this execution result
            IExecutionResultService resultService = getService(IExecutionResultService.class);
            // Reads the variables the result currently holds; the result service is passed for
            // that lookup.
            Map<String, IVariableValue> variableMap = ExecutionRestServiceUtil.getExecutionVariablesFromResult(workingCopy, itemRepSvc, resultService);

            // The variable is rewritten only when it already exists. For example, a new result
            // given id 42 gets that variable set to the string "42".
            if (variableMap.containsKey("RQM_TESTCASE_RESULT_WEBID")){ //$NON-NLS-1$
                Map<String, IVariableValue> updatedVariableMap = new HashMap<String, IVariableValue>();
                updatedVariableMap.put("RQM_TESTCASE_RESULT_WEBID", //$NON-NLS-1$
                                       ExecutionRestServiceUtil.newVarValue(String.valueOf(id)));

                // Only the web id entry is passed in the update map, so the other variables are
                // not supplied to the update.
                ExecutionRestServiceUtil.updateVariablesInResult(workingCopy, false, 
                                                                 updatedVariableMap, 
                                                                 this, itemRepSvc);
            }   
        } else  if (((ExecutionResult)workingCopy).isClonedForSnapshot()){
            // An existing snapshot clone cannot be saved through this path. New clones pass,
            // because the new-item branch is tested first.
            throw new TeamRepositoryException(com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_GeneralMessage_1")); //$NON-NLS-1$
        }
		
		// The project area is read through the result's process area, which may be a team area. It
		// scopes the uniqueness checks and is passed to the bucket lock below.
		final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(getRepositoryItemService()).readProjectAreaProperty(workingCopy.getProcessArea());

        IExecutionResult itemBeforeSave = null;
        //itemBeforeSave will be null when saving a new item
        if (!workingCopy.isNewItem()){
        	// The handle carries no state id, so the current stored version is fetched to compare
        	// the name and state with it.
        	IExecutionResultHandle handle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(workingCopy.getItemId(), null);
        	itemBeforeSave = (IExecutionResult) itemRepSvc.fetchItem(handle, null);
        }

		// False for new items and when the stored name is null, so in those cases the name checks
		// always run.
		final boolean nameIsSameAsBefore = itemBeforeSave != null && (itemBeforeSave.getName() != null) && itemBeforeSave.getName().equals(workingCopy.getName());
	
		//only build a unique name when the name changed and a unique name was requested
		if (!nameIsSameAsBefore && buildUniqueName){
			// This pre-pass renames before the locked transaction starts. The constraint step
			// still rechecks the name under the lock.
			String newName = nameUniquenessConstraint(projectAreaHandle, workingCopy, workingCopy.getName(), buildUniqueName);
			workingCopy.setName(newName);
		}

		// A result without a test case inherits it from its execution record, when it has one. The
		// record is fully fetched for this.
		if (workingCopy.getTestCase() == null && workingCopy.getExecutionRecord() != null) {
			ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) itemRepSvc.fetchItem(workingCopy.getExecutionRecord(), IRepositoryItemService.COMPLETE);
			workingCopy.setTestCase(tcer.getTestCase());
		}
	
		// The conditional transaction asks shouldConstraint, runs constraint when the answer is
		// yes, and then calls saveItem. The project area, item type name and current name are
		// passed to the lock service after the runnable.
		final IExecutionResult executionResult = getService(IBucketLockService.class).runInConditionalTransactionS(new AbstractBucketLockTransactionRunnable<IExecutionResult>() {

			// Uniqueness is enforced only when the project has it active for this item type, the
			// result is not a snapshot clone, and the name changed or the item is new.
			public boolean shouldConstraint() throws TeamRepositoryException {
				if (!NameUniquenessUtils.activeUniquessNameContraint(getService(IArtifactNameUniquenessConfigService.class), projectAreaHandle, workingCopy.getItemType().getName())){
					return false;
				}
				
				if (workingCopy.isClonedForSnapshot()){
					return false;
				}
				
				return !nameIsSameAsBefore;
			}

			// Runs inside the locked transaction. On a clash it throws the uniqueness error when
			// no unique name was requested; otherwise it renames the working copy to a generated
			// unique name.
			public void constraint() throws TeamRepositoryException {
				if (doesAnotherArtifactExistWithThisName(projectAreaHandle, workingCopy, workingCopy.getName())){
					if (!buildUniqueName){
						throw new TeamRepositoryException(getUniquessNameContraintErrorMessage(workingCopy, workingCopy.getName()));
					}
					
					String newName = nameUniquenessConstraint(projectAreaHandle, workingCopy, workingCopy.getName(), buildUniqueName);
					workingCopy.setName(newName);
				}
			}

			@Override
			public IExecutionResult saveItem() throws TeamRepositoryException {
				// Saves the working copy. The returned item, not workingCopy, is what indexing and
				// the events below use.
				return (IExecutionResult) TransactionUtils.saveItem(itemRepSvc, workingCopy);
			}
		},
		projectAreaHandle, IExecutionResult.ITEM_TYPE.getName(), workingCopy.getName());
		
		// Snapshot clones, and callers that pass shouldIndexItem false, skip full-text indexing.
		// Otherwise an artifact built from the saved result is handed to indexAsync.
		if (!workingCopy.isClonedForSnapshot() && shouldIndexItem){
			IInformationArtifact artifact = new ExecutionResultArtifact(executionResult, 
					getService(IRepositoryItemService.class), getService(IContentService.class), getService(IQualityManagerConfigurationExecutionService.class), false);
			indexAsync(artifact);
		}

		ITrsEventService trsEventService = getService(ITrsEventService.class);
		IProcessAreaHandle processAreaHandle = executionResult.getProcessArea();
		
		// Read from the saved result and used only for the creation events below.
		List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
		
		// Snapshot clones get no TRS, audit or notification events.
		if (!workingCopy.isClonedForSnapshot())
		{
		    // The working copy, not the saved item, decides the branch. A new item gets a created
		    // event, plus one per step result when requested.
		    if (workingCopy.isNewItem())
		    {
		        trsEventService.createItemCreatedEvent(executionResult, processAreaHandle);
		        if (isGenerateTrsEvenetForElementResult && stepResults!=null && !stepResults.isEmpty()){
		            for (IExecutionElementResultHandle stepResult: stepResults){
		                trsEventService.createItemCreatedEvent(stepResult, processAreaHandle);
		            }
		        }
		    }
		    else if (workingCopy.isArchived())
		    {
		        // Archiving writes an audit entry as well as the TRS archived event. Step result
		        // events follow only when requested.
		        auditEventSvc.createItemArchivedEvent(executionResult, executionResult.getName());
                trsEventService.createItemArchivedEvent(executionResult, processAreaHandle);
                if (isGenerateTrsEvenetForElementResult)
                {
                    this.createStepResultsEvent(executionResult, true);
                }
		    }
		    else
		    {
		        // Any other save of an existing, unarchived result counts as a modification.
		        trsEventService.createItemModifiedEvent(executionResult, processAreaHandle);
		        if (isGenerateTrsEvenetForElementResult)
		        {
                    this.createStepResultsEvent(executionResult, false);
		        }
		    }
		    
		    //When state changed, post the system notification
			boolean stateIsSameAsBefore = false;
			// New items have no earlier version, so prevStateHandle is null for them.
			IExecutionResultStateHandle prevStateHandle = itemBeforeSave != null ? itemBeforeSave.getState() : null;

			// Handles are compared with equals when both exist. Otherwise the states count as the
			// same only when both are null. A new result in the in-progress state therefore counts
			// as a change, and the notification goes out with no previous state.
			if (prevStateHandle != null && workingCopy.getState() != null){
				stateIsSameAsBefore = prevStateHandle.equals(workingCopy.getState());
			} else {
				stateIsSameAsBefore = (prevStateHandle == null) == (workingCopy.getState() == null); 
			}
			
			if (!stateIsSameAsBefore){
				// The previous state is fetched only when a notification is about to be posted.
				IExecutionResultState prevState = prevStateHandle != null ? (IExecutionResultState) itemRepSvc.fetchItem(prevStateHandle, null) : null;
				postNotifyExecStateChangedEvent(executionResult, prevState);
			}
        }

		
		return executionResult;
	}
    /**
     * Posts a state-change notification about the result's execution record on the event bus of
     * the result's process area. Archived results post nothing, and a state whose id equals the
     * previous one posts nothing. Repository failures are logged and swallowed, so they do not
     * fail the save that called this.
     */
    private void postNotifyExecStateChangedEvent( IExecutionResult executionResult, IExecutionResultState prevState ) {
        EventBus eventBus = getService( EventService.class ).eventBus( executionResult.getProcessArea() );
        IExecutionRecordHandle erHandle = executionResult.getExecutionRecord();
        if ( !executionResult.isArchived() ) {
            TcerExecStateModifiedEvent event = new TcerExecStateModifiedEvent();
            try {
                IRepositoryItemService repoSvc = (IRepositoryItemService) getService( IRepositoryItemService.class );
                // The event describes the execution record, not the result: the record's id, name,
                // creator and owner are copied below.
                IExecutionRecord eRecord = (IExecutionRecord) repoSvc.fetchItem( erHandle, null );
                IExecutionResultState currState = null;
                if( executionResult.getState() != null ) {
                    currState = (IExecutionResultState) repoSvc.fetchItem( executionResult.getState(), null );
                }
                
                ProcessAreaRepository processRepository = ProcessAreaRepository.make( repoSvc );
                // The project area comes from the record's process area. It scopes the event and
                // the multi-stream setting read later.
                IProjectAreaHandle projectAreaHandle = processRepository.readProjectAreaProperty(eRecord.getProcessArea());
                // Taken from the current service context and used both for the event and for the
                // result URL.
                IConfiguration configuration = getTeamServiceContext().getConfiguration();
                boolean isCompleted = isExecutionCompleted( currState );
                String prevStateName = null;
                prevStateName = prevState != null ? prevState.getName() : null;
                List<EventTrigger> triggers = null;
                // With no current state, the trigger list stays null and the event is posted
                // without triggers.
                if( currState != null ) {
                    triggers = new ArrayList<EventTrigger>();
                    if( prevState != null ) {
                        // The caller compares state handles, while this compares state ids. Equal
                        // ids end the method without posting anything.
                        if ( currState.getId().equals( prevState.getId() ) ) {
                            return;
                        }
                    }

                    // A completed state adds EXECUTION_COMPLETED. A severity above that of PASSED
                    // also adds EXECUTION_FAILED, so such a state produces both triggers.
                    if ( isCompleted ) {
                        triggers.add( EventTrigger.EXECUTION_COMPLETED );
                        if ( currState.getSeverity() > DefaultExecutionState.PASSED.getSeverity() ) {
                            triggers.add( EventTrigger.EXECUTION_FAILED );
                        }
                    } else if ( currState.getSeverity() == DefaultExecutionState.IN_PROGRESS.getSeverity() ) {
                        // An incomplete state is in progress or paused. Each is matched by
                        // severity against the default state, and adds the started or paused
                        // trigger.
                        triggers.add( EventTrigger.EXECUTION_STARTED );
                    } else if ( currState.getSeverity() == DefaultExecutionState.PAUSED.getSeverity() ) {
                        triggers.add( EventTrigger.EXECUTION_PAUSED );
                    }
                }
                // Fills the common event fields; the record-specific fields are set below.
                BaseEvent.initialize( event, this, projectAreaHandle, configuration, eRecord, triggers, getClientLocales() );
    
                event.webId = String.valueOf( eRecord.getId() );
                event.title = eRecord.getName();
                // Creator and owner ids are optional and stay null when the record has none.
                event.creatorItemId = eRecord.getOriginator() != null 
                        ? eRecord.getOriginator().getItemId().getUuidValue() : null;
                event.ownerItemId = eRecord.getOwner() != null
                        ? eRecord.getOwner().getItemId().getUuidValue() : null;
                event.executionState = currState != null ? currState.getName() : null;
                event.previousExecutionState = prevStateName;
                // Sent as the string "true" or "false".
                event.isCompleted = String.valueOf( isCompleted );
                event.setModifiedTimeByItem( executionResult );
                // Only completed executions carry the result URL, the run time and the build name.
                if ( isCompleted ) {
                    ISettingsService setSvc = getService( ISettingsService.class );
                    boolean projectIsPLEEnabled = setSvc.isPLEMultiStreamEnabled( projectAreaHandle );
                    event.executionResultUrl = BaseEvent.getItemUrl( executionResult.getItemHandle(),
                            getPublicRepositoryURL(), configuration, projectIsPLEEnabled );
                    // Run time is the end time minus the start time minus the paused duration. For
                    // example, start 1000, end 61000 and 10000 paused gives "50000".
                    event.totalRunTime = String.valueOf( executionResult.getEndTime() - executionResult.getStartTime() - executionResult.getPausedDuration() );
                    IBuildRecordHandle buildRecordHandle = executionResult.getBuildRecord();
                    String buildRecordName = null;
                    // Only the build record name is fetched. Without a build record, the event's
                    // build name stays null.
                    if(buildRecordHandle != null) {
                        IBuildRecord buildRecord = (IBuildRecord) repoSvc.fetchItem( buildRecordHandle, new String[]{IBuildRecord.NAME_PROPERTY});
                        buildRecordName = buildRecord.getName();
                    }
                    event.buildRecordName = buildRecordName;
                }
                eventBus.post( event );
            } catch ( TeamRepositoryException e ) {
                // Logged and dropped, so this event is simply not posted.
                log.error( "Unable to post a notification event", e );
                return;
            }
    
        }
    }
    
    /**
     * A null state is not complete. Every state whose id is neither the in-progress id nor the
     * paused id counts as completed.
     */
    private boolean isExecutionCompleted( IExecutionResultState state ) {
        return state != null && 
               !state.getId().equals( DefaultExecutionState.IN_PROGRESS.getId() ) &&
               !state.getId().equals( DefaultExecutionState.PAUSED.getId() ) ;
    }
    /**
     * Derives the snapshot external id from the origin's external id and the given item, then
     * looks it up with the prebuilt clone query. The first match is returned, or null if there is
     * none.
     */
    public IExecutionResult findExecutionResultCloneByOriginState( String originExternalId, IItem item ) throws TeamRepositoryException{
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        String externalId = SnapshotUtil.createSnapshotExternalId( originExternalId, item, rSvc );
        IItemQueryPage page = getQueryService()
                .queryItems(clonedResultQueryByOriginState, new Object[] {externalId}, Integer.MAX_VALUE);
        List<IItem> results = getAllItemsForPages(page);
        if (results.size() > 0){
            return (IExecutionResult) results.get(0);
        }
        
        return null;
    }
    /**
     * Resolves a default state to the project area's state item that has the same id.
     */
    private IExecutionResultState getExecutionState( DefaultExecutionState state, IProjectAreaHandle projectArea ) throws TeamRepositoryException{
        return getService( IExecutionResultStateService.class ).findStateById( state.getId(), projectArea );
    }
    
    /**
     * Fetches with no property list; createExecutionResult2 uses it to read the script name.
     */
    private IItem fetchItem( IItemHandle handle ) throws TeamRepositoryException {             
    	return getService(IRepositoryItemService.class).fetchItem(handle, null);
    }

    /**
     * Returns the step results whose outcome equals the given state id. An empty step list, or a
     * state id unknown to DefaultExecutionState, gives an empty array without fetching anything.
     */
    public IExecutionElementResult[] findExecutionElementResultsForState(IExecutionResult result, String stateId) throws TeamRepositoryException {
    	List<IExecutionElementResultHandle> resultElements = result.getStepResults();
 	   	
 	   	final List<IExecutionElementResult> matchElements = new ArrayList<IExecutionElementResult>();
 	   	
 	   	IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
 	   	if ((resultElements != null) && (!resultElements.isEmpty())){
 	   		//get resolved state
 	   		final DefaultExecutionState resolvedState = DefaultExecutionState.getStateById(stateId);
	 	   	// The visitor receives the fetched step results and collects the matching ones into
	 	   	// matchElements, which must be final to be used inside it.
	 	   	ItemsVisitor iv = new ItemsVisitor(){
				public void processItems(IItem[] items) throws TeamRepositoryException {
					for (IItem step : items){
						IExecutionElementResult element = (IExecutionElementResult)step;
						// Compared with the resolved default state's id, so only ids of default
						// states can match.
						if (element.getResult().equals(resolvedState.getId()))
							matchElements.add(element);
					}
				}
	 	   	};
	 	   	
	 	   	// An unknown state id leaves resolvedState null, and the fetch is skipped entirely.
	 	   	if (resolvedState != null)
	 	   		iv.fetchAndProcess(resultElements.toArray(new IExecutionElementResultHandle[resultElements.size()]), rSvc);
 	   	}
 	   	
 	   	return matchElements.toArray(new IExecutionElementResult[matchElements.size()]);
 	}
	
/**
 * Pausing is a switch to the paused default state through setState; resumeExecution switches back
 * to in-progress the same way.
 */
public IExecutionResult pauseExecution( IExecutionResult executionResult ) throws TeamRepositoryException {
    return setState( executionResult, DefaultExecutionState.PAUSED.getId() );
}

public IExecutionResult resumeExecution( IExecutionResult executionResult ) throws TeamRepositoryException {
    return setState( executionResult, DefaultExecutionState.IN_PROGRESS.getId() );
}

/**
 * Moves a result to the project area's state with the given id and saves it through the
 * current-for-build path. That path leaves the flag alone when there is no build record or the
 * result is already current.
 */
private IExecutionResult setState( IExecutionResult executionResult, String execResultTypeId ) 
																				throws TeamRepositoryException {
	IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class) ;
	IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
	// Only the project area property is fetched. The result's process area may be a team area, and
	// the state is looked up in its project area.
	IProcessArea processArea = (IProcessArea) rSvc.fetchItem( executionResult.getProcessArea(),
										new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() } );
	IProjectAreaHandle projectArea = processArea.getProjectArea();
	IExecutionResultStateHandle resultStateHandle = resultStateSvc.findStateById( execResultTypeId, projectArea ) ;
	// The working copy is taken here, so callers pass a stored result.
	IExecutionResult result = (IExecutionResult) executionResult.getWorkingCopy();
	result.setState( resultStateHandle );
	// No step result TRS events are generated for a pause or resume.
	return setCurrentForBuildAndSaveResult( result, false );
}

/**
 * Data query that selects the largest id among all execution results, with no project or archived
 * filter.
 */
protected IDataQuery getMaxIdQuery() {
    BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
    IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
    query.select( query.max(model.id()) );
    return query;
}

/**
 * Links the work item with the given id to the result as a related defect, or does nothing if that
 * defect is already linked. Each new link is recorded in an audit entry.
 */
public void linkDefect(IExecutionResultHandle handle, int defectId) throws TeamRepositoryException {
	IExecutionResult execResult = 
		(IExecutionResult)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
	
	IWorkItemServer workItemServer = (IWorkItemServer)this.getService(IWorkItemServer.class);
	// Only the small profile of the work item is loaded; only its item id and numeric id are used.
	IWorkItem wi = workItemServer.findWorkItemById(defectId, IWorkItem.SMALL_PROFILE, new NullProgressMonitor());
	// Looks at links where the result is the target end; the defect sits at the source end of
	// these links.
	Collection<ILink> links = findLinks(handle, LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET); 
	for (Iterator<ILink> iterator = links.iterator(); iterator.hasNext();) {
		ILink link = iterator.next();
		Object resolved = link.getSourceRef().resolve();
		if (resolved instanceof IItemHandle) {
			IItemHandle _handle = (IItemHandle)resolved;
			// A defect already linked to this result ends the method, so repeated calls add no
			// second link or audit entry.
			if (_handle.getItemId().equals(wi.getItemId()))
				return;
		}
	}
	// The link runs from the fully fetched result to the work item and carries the localized
	// result label.
	createLink("com.ibm.rqm.execution.linktype.eresultrelatedtodefect", execResult, wi, com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("Execution_Execution_Result")); 
	IAuditEventService auditEventService = (IAuditEventService)this.getService(IAuditEventService.class);
	// The audit text is built from the work item's id, for example "Defect 123 added."
	auditEventService.createEvent(execResult, new StringBuilder("Defect ").append(wi.getId()).append(" added.").toString());
}

/**
 * Deletes the related-defect link between the work item with this id and the result, if one
 * exists, and audits the removal.
 */
public void removeDefect(IExecutionResultHandle handle, int defectId) throws TeamRepositoryException {		
	IWorkItemServer workItemServer = (IWorkItemServer)this.getService(IWorkItemServer.class);
	IWorkItem wi = workItemServer.findWorkItemById(defectId, IWorkItem.SMALL_PROFILE, new NullProgressMonitor());
	
	// Searches from the work item's side, where the work item is the source end of the link.
	Collection<ILink> links = findLinks(wi.getItemHandle(), LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.SOURCE);
	
	for (Iterator<ILink> iterator = links.iterator(); iterator.hasNext();) {
		ILink link = iterator.next();
		Object item = link.getTargetRef().resolve();
		// Targets that do not resolve to a result handle are skipped.
		if (!(item instanceof IExecutionResultHandle))
			continue;
		IExecutionResultHandle result = (IExecutionResultHandle)item;
		// Item ids are compared by their UUID strings.
		if (result.getItemId().getUuidValue().equals(handle.getItemId().getUuidValue())) {
			ILinkService linkService = (ILinkService)this.getService(ILinkService.class);
			linkService.deleteAuditableLink(link);
			IAuditEventService auditEventService = (IAuditEventService)this.getService(IAuditEventService.class);
			auditEventService.createEvent(result, new StringBuilder("Defect ").append(wi.getId()).append(" removed.").toString());	
			// Only the first matching link is deleted; any later duplicates are left in place.
			break;
		}
	}
}

    /**
     * All results of the project area as full items. The archived flag is passed straight to the
     * factory query.
     */
    public IExecutionResult[] findAllExecutionResults(boolean archived, IProjectAreaHandle projectArea)
                                                                            throws TeamRepositoryException {

        IItemQueryPage page = getQueryService().queryItems(
                                                           queryFactory
                                                           .createAllExecResultQuery(archived),
                                                           new Object[] { projectArea },
                                                           Integer.MAX_VALUE);

        List<IItem> results = getAllItemsForPages(page);
        return results.toArray(new IExecutionResult[results.size()]);
    }

    /**
     * Builds its query inline. It always filters by project area, keeps only unarchived results
     * unless shouldIncludeArchived is set, and sorts by most recent modification first.
     */
    public IExecutionResultHandle[] findAllExecutionResultHandlesSortDesc(boolean shouldIncludeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {

        BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate predicate = model.processArea().projectArea()._eq(query.newItemHandleArg());
        if ( !shouldIncludeArchived ) {
            predicate = predicate._and(model.archived()._eq(false));
        }
        query.orderByDsc(model.modified());
        query.filter(predicate);
        // 512 is the page size of the first request.
        IItemQueryPage queryPage = getQueryService().queryItems(query, new Object[]{projectArea}, 512);

        List<IItemHandle> handleList = getAllItemHandlesForPages(queryPage);
        IExecutionResultHandle[] results =  handleList.toArray(new IExecutionResultHandle[handleList.size()]);

        return results;
    }

    public IExecutionResult[] findAllExecutionResultsSortDesc(boolean archived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {

        IItemQueryPage page = getQueryService().queryItems(
                queryFactory
                .createAllExecResultQuerySortDesc(archived),
                new Object[] { projectArea },
                Integer.MAX_VALUE);

        List<IItem> results = getAllItemsForPages(page);
        return results.toArray(new IExecutionResult[results.size()]);
    }

    /**
     * A null name throws IllegalArgumentException instead of querying. The name and the project
     * area are the bound arguments. The uniqueness checks further down use this method.
     */
    public IExecutionResult[] findAllExecutionResultsByName( String name, boolean archived, IProjectAreaHandle projectArea )
            throws TeamRepositoryException {

        if (name != null) {
            IItemQueryPage page = getQueryService().queryItems( queryFactory
                                                                .createAllExecResultQueryByName(archived),
                                                                new Object[] { projectArea, name },
                                                                1000);

            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResult[results.size()]);
        }

        throw new IllegalArgumentException("Name must not be null");
    }
    
    /**
     * Unlike the other finders, a null adapter raises TeamRepositoryException rather than
     * IllegalArgumentException.
     */
    public IExecutionResultHandle[] findAllExecutionResultHandlesByMachine( LabResourceHandle adapterHandle, boolean archived, IProjectAreaHandle projectArea ) throws TeamRepositoryException {

        if (adapterHandle != null){
            IItemQueryPage page = getQueryService().queryItems( 
                    queryFactory.createAllExecResultQueryByMachine( archived ),
                    new Object[] { projectArea, adapterHandle },
                    1000
            );
            
            List<IItemHandle> results = getAllItemHandlesForPages(page);
            return results.toArray(new IExecutionResultHandle[results.size()]);                        
        }
        
        throw new TeamRepositoryException("query for all results on specific adapter has failed" );
    }

    /**
     * A null owner throws IllegalArgumentException; otherwise the project area and the owner are
     * bound in that order.
     */
    public IExecutionResult[] findAllExecutionResultsByOwner( IContributorHandle owner, boolean archived, IProjectAreaHandle projectArea )
            throws TeamRepositoryException {

        if (owner != null) {
            Object[] parmValues = new Object[] { projectArea, owner };

            IItemQueryPage page = getQueryService()
                    .queryItems(
                                queryFactory.createAllExecResultQueryByOwner(archived),
                                parmValues,
                                1000);

            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResult[results.size()]);
        }

        throw new IllegalArgumentException("Owner must not be null");
    }

    /**
     * The state is bound as a string after the project area; a null state throws
     * IllegalArgumentException.
     */
    public IExecutionResult[] findAllExecutionResultsByState( String state, boolean archived, IProjectAreaHandle projectArea )
            throws TeamRepositoryException {

        if (state != null) {
            IItemQueryPage page = getQueryService()
                    .queryItems(
                                queryFactory.createAllExecResultQueryByState(archived),
                                new Object[] { projectArea, state },
                                1000);

            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResult[results.size()]);
        }

        throw new IllegalArgumentException("State must not be null");
    }

    /**
     * Start and end times are bound in that order after the project area. Equal times pass the
     * check, while a start after the end throws.
     */
    public IExecutionResult[] findAllExecutionResultsByTime(long startTime, long endTime, boolean archived, IProjectAreaHandle projectArea )
                                                                                                throws TeamRepositoryException {

        if (startTime > endTime)
            throw new TeamRepositoryException("Start time should not be greater than the end time for the query to find Test Results in a given time period");

        IItemQueryPage page = getQueryService().queryItems( 
                                                           queryFactory.createAllExecResultQueryByTime(archived),
                                                           new Object[] { projectArea, startTime, endTime },
                                                           1000);

        List<IItem> results = getAllItemsForPages(page);
        return results.toArray(new IExecutionResult[results.size()]);
    }

    /**
     * A null external id returns null without querying. Otherwise the first match is returned, or
     * null.
     */
    public IExecutionResult findExecutionResultWithExternalId( String externalId, boolean archived, boolean includeCloneForSnapshot,
            IProjectAreaHandle projectArea ) throws TeamRepositoryException {

        if (externalId != null) {
            IItemQueryPage page = getQueryService()
                    .queryItems(
                                queryFactory.createExecResultByExternalIdQuery(archived, includeCloneForSnapshot),
                                new Object[] { projectArea, externalId },
                                1000);

            List<IItem> results = getAllItemsForPages(page);

            if (results.size() > 0)
                return (IExecutionResult) results.get(0);
        }
        return null;
    }

    /**
     * Returns handles of results that share the external id but have a different item id.
     * Arguments bind as project area, external id, then the excluded item id.
     */
    public IItemHandle[] findDuplicateExecutionResultsWithExternalIdInAllConfigurations( IProjectAreaHandle projectArea, UUID excludeItemId, String externalId, boolean includeArchived )
                                                                                                                            throws TeamRepositoryException {
        Object[] parmValues = new Object[] { projectArea, externalId, excludeItemId };
        IItemQueryPage page = getQueryService().queryItems( queryFactory.createDuplicateExecutionResultsByExternalIdQuery_allConfigurations( includeArchived ),
                                                                                                                                parmValues, 512);

        List<IItemHandle> results = getAllItemHandlesForPages(page);

        return results.toArray(new IItemHandle[results.size()]);
    }

    /**
     * An id of 0 is treated as absent and returns null without a query. Otherwise the first match
     * is returned.
     */
    public IExecutionResult findExecutionResultWithId( int id, boolean archived, IProjectAreaHandle projectArea ) throws TeamRepositoryException {

        if (id != 0) {
            IItemQueryPage page = getQueryService()
                    .queryItems(
                                queryFactory.createExecResultByIdQuesry(archived),
                                new Object[] { projectArea, id },
                                1000);

            List<IItem> results = getAllItemsForPages(page);

            if (results.size() > 0) 
                return (IExecutionResult) results.get(0);
        }

        return null;
    }

	/**
	 * Singleton constants and constraints
	 */
	private static class HelperSingletons {
		/**
		 * Holder for the constraints on the script, copied-from and copied-root references. The
		 * JVM initializes the holder on first use of one of its fields, so the constraints are
		 * built once, lazily.
		 */
		private static ChildrenQueryItems inListTestScriptConstraint = new ChildrenQueryItems(
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.vScript(),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.vScript().itemId());

		private static ChildrenQueryItems inListCopiedFromConstraint = new ChildrenQueryItems(
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedFrom(),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedFrom().itemId());

		private static ChildrenQueryItems inListCopiedRootConstraint = new ChildrenQueryItems(
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedRoot(),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedRoot().itemId());
	}

	/**
	 * Results of one execution record ordered by id, optionally excluding in-progress ones.
	 * maxItems caps the count, except that Integer.MAX_VALUE means no limit.
	 */
	@Override
	public IExecutionResult[] findExecutionResultOrderById(final ITestcaseExecutionRecordHandle tcerHandle,
			boolean includeArchived, IProjectAreaHandle projectArea, int maxItems, boolean excludeInProgressResult)
			throws TeamRepositoryException {
		
		IItemQuery query = this.queryFactory.createAllExecResultQueryByTestcaseExecutionRecordOrderById(
				includeArchived, excludeInProgressResult);
		if (maxItems != Integer.MAX_VALUE) {
			query.setResultLimit(maxItems);
		}	
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		// The page size is unbounded here, so the cap comes only from setResultLimit.
		IItemQueryPage page = querySvc.queryItems(query, new Object[] { projectArea, tcerHandle }, Integer.MAX_VALUE);
		List<IItem> results = getAllItemsForPages(page);
		return results.toArray(new IExecutionResult[results.size()]);
	}
	/**
	 * Returns null, not an empty array, when the record handle is null.
	 */
	@Override
	public IExecutionResultHandle[] findExecutionResultWithTestcaseExecutionRecord(
			ITestcaseExecutionRecordHandle terHandle, boolean includeArchived, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {

		if (terHandle != null) {
			IItemQueryPage page = getQueryService().queryItems(
					this.queryFactory.createAllExecResultQueryByTestcaseExecutionRecord(includeArchived),
					new Object[] { projectArea, terHandle }, 1000);
			List<IItemHandle> results = getAllItemHandlesForPages(page);
			return results.toArray(new IExecutionResultHandle[results.size()]);
		}

		return null;
	}

	
	/**
	 * Finds results of an execution record for restore, with lastModified bound as the third
	 * argument. A null record handle returns null.
	 */
	public IExecutionResultHandle[] findExecutionResultsWithExecutionRecordRestore(
			ITestcaseExecutionRecordHandle terHandle, IProjectAreaHandle projectArea, Timestamp lastModified)
			throws TeamRepositoryException {
		if (terHandle != null) {
			IItemQueryPage page = getQueryService().queryItems(
					this.queryFactory.createAllExecResultQueryByTestcaseExecutionRecordRestore(),
					new Object[] { projectArea, terHandle, lastModified }, 1000);
			List<IItemHandle> results = getAllItemHandlesForPages(page);
			return results.toArray(new IExecutionResultHandle[results.size()]);
		}

		return null;
	}

	/**
	 * Finds the unarchived result with the latest end time for a given test case and script whose
	 * state severity equals that of PASSED.
	 */
	@Override
	public IExecutionResult findLastPassedResultForTestCaseAndTestScript(IVersionedTestCaseHandle tch,
			IVersionedExecutionScriptHandle tsh) throws TeamRepositoryException {

		IQueryService querySvc = (IQueryService) getService(IQueryService.class);

		BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		query.distinct();
		ArrayList<Object> paramList = new ArrayList<Object>();
		// Each handle value is added to paramList right after its argument is created, which keeps
		// the values in argument order.
		IPredicate predicate = queryModel.testCase()._eq(query.newItemHandleArg());
		paramList.add(tch);
		predicate = predicate._and(queryModel.vScript()._eq(query.newItemHandleArg()));
		paramList.add(tsh);
		predicate = predicate._and(queryModel.archived()._isFalse());
		// The severity value is embedded as a literal, not bound, so only the two handles are
		// passed as parameters.
		predicate = predicate._and(queryModel.state().severity()
				._eq(Integer.valueOf(IExecutionResultStateService.DefaultExecutionState.PASSED.getSeverity())));
		query.filter(predicate);

		// Latest end time first with a page size of 1, so the first item is the most recent passed
		// result.
		query.orderByDsc(queryModel.endTime());
		IItemQueryPage page = querySvc.queryItems(query, paramList.toArray(new Object[paramList.size()]), 1);
		List<IItem> results = getAllItemsForPages(page);
		if (results != null && results.size() > 0) {
			return (IExecutionResult) results.get(0);
		}

		return null;
	}

	/**
	 * Looks a variable name up first in the query results. Failing that, it searches the variable
	 * names saved in the current transaction, and returns null when neither has it.
	 */
	public IVariableName findVariableName(String name) throws TeamRepositoryException {
		BaseVariableNameQueryModel.VariableNameQueryModel evQueryModel = 
				BaseVariableNameQueryModel.VariableNameQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(evQueryModel);
		IPredicate predicate = evQueryModel.name()._eq(query.newStringArg());
		query.filter(predicate);

		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IItemQueryPage page = queryService.queryItems(query, new Object[] { name }, 1);
		List<IItem> results = getAllItemsForPages(page);

		if (results != null && results.size() > 0) {
			return (IVariableName) results.get(0);
		}

		ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(
				IRepositoryItemService.class);

		int currentTransactionType = transactionService.currentTransactionType();
		// The same two transaction type values as in findLatestCompletedExecResultInLabResource
		// gate the transaction-local search.
		if (currentTransactionType == 2 || currentTransactionType == 4) {
			// look among the variable names saved in the current transaction
			ArrayList<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>();
			ArrayList<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>();
			repositoryItemService.itemsModifiedInTxn(IVariableName.ITEM_TYPE, savedItemHandles, deletedItemHandles);
			for (Iterator iterator = savedItemHandles.iterator(); iterator.hasNext();) {
				IItemHandle savedItemHandle = (IItemHandle) iterator.next();
				IVariableName newVariableName = (IVariableName) repositoryItemService.fetchItem(savedItemHandle,
						IRepositoryItemService.COMPLETE);
				// Compared with equals, so the match is case sensitive, and the first saved match
				// in list order wins.
				if (newVariableName.getName().equals(name)) {
					return newVariableName;
				}
			}
		}

		return null;
	}

	/**
	 * Builds the map from column keys to query fields. Keys come either from model feature names
	 * or from fixed literals, and all are lower-cased with Locale.ROOT, so they stay the same
	 * under any default locale.
	 */
	private static HashMap<String, IField> initQueryFieldMap() {
		HashMap<String, IField> queryFields = new HashMap<String, IField>();

		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Name().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.name());
		// "testPhases" becomes "testphases" and maps to the iteration name of the result's phase.
		queryFields.put("testPhases".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.phase().iteration().name());

		queryFields.put("testplan", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.vTestPlan().testPlan().name());
		// "completed" refers to the result's end time.
		queryFields.put("completed", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.endTime());

		queryFields.put("testcase", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().name());
		queryFields.put("testscript", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.vScript().executionScript().name());
		
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Id().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.id());

		// "stateids" is already lower case and maps to the result state's id.
		queryFields.put("stateids", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.state().id());

		queryFields.put("buildRecordName".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.buildRecord().name());

		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsAttempted().getName()
				.toLowerCase(Locale.ROOT), BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsAttempted());
		queryFields.put(
				ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsBlocked().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsBlocked());
		queryFields.put("pointsfail".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsFailed());
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsInconclusive().getName()
				.toLowerCase(Locale.ROOT), BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsInconclusive());
		queryFields.put("pointspass".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsPassed());
		queryFields.put("permFailedPoints".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsPermFailed());
		queryFields.put("deferredPoints".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsDeferred());
		queryFields.put("skippedPoints".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsSkipped());
		
		queryFields.put("documentStateIds".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.workflowState());

		// The owner column maps to the owner's name, while getCountField swaps in the owner's item
		// id for counting.
		queryFields.put("ownerUUIDs".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.owner().name());

		// "TER" becomes "ter" and maps to the execution record name.
		queryFields.put("TER".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executionRecord().name());
		queryFields.put(
				ExecutionPackage.eINSTANCE.getExecutionRecord_Configuration().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executionRecord().configuration().name());
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Weight().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executionRecord().weight());

		queryFields.put("modified".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.modified());
		queryFields.put("modifiedBy".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.modifiedBy().name());

		queryFields.put("teamArea".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.processArea().name());
		
		queryFields.put("testCaseAtExecutionDocumentStateIds".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.historicalTestCase().workflowStateId());
		queryFields.put("testPlanAtExecutionDocumentStateIds".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.historicalTestPlan().workflowStateId());
		queryFields.put("testScriptAtExecutionDocumentStateIds".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.historicalTestScript().workflowStateId());

		queryFields.put("originator".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.originator().name());
		queryFields.put("locked".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.locked());
		queryFields.put("hostName".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executedOn().name());
		
		queryFields.put("scriptStepCount".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCount());
		queryFields.put("scriptStepCountPassed".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountPassed());
		queryFields.put("scriptStepCountFailed".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountFailed());
		queryFields.put("scriptStepCountBlocked".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountBlocked());
		queryFields.put("scriptStepCountInconclusive".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountInconclusive());
		queryFields.put("scriptStepCountDeferred".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountDeferred());
		queryFields.put("scriptStepCountSkipped".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountSkipped());
		queryFields.put("scriptStepCountPermFailed".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountPermFailed());
		queryFields.put("scriptStepCountAttempted".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountAttempted());

		queryFields.put("rollupResult".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.rollupResult());
		queryFields.put("currentForBuild".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.currentForBuild());

		// The copied root and copied from keys map to the numeric id of the referenced result.
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_CopiedRoot().getName()
				.toLowerCase(Locale.ROOT), BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedRoot().id());
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_CopiedFrom().getName()
				.toLowerCase(Locale.ROOT), BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedFrom().id());

		return queryFields;
	}
	
	/**
	 * Starts from the superclass's count field and replaces it for three columns, so those columns
	 * count by item id rather than by display name. Column matching ignores case.
	 */
	@Override
	public IField getCountField(String countColumn, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IField countField = super.getCountField(countColumn, projectArea);
		BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		if(countColumn.toLowerCase(Locale.ROOT).equals("originator".toLowerCase(Locale.ROOT))){
			countField = model.originator().itemId();
		} else if(countColumn.toLowerCase(Locale.ROOT).equals("ownerUUIDs".toLowerCase(Locale.ROOT))){
			countField = model.owner().itemId();
			
		} else if(countColumn.toLowerCase(Locale.ROOT).equals("testPhases".toLowerCase(Locale.ROOT))){
			countField = model.phase().iteration().itemId();
		}
		return countField;
	}

	/**
	 * These three getters hand out the shared constraints from the holder class.
	 */
	protected ChildrenQueryItems getInListTestScriptConstraint() {
		return HelperSingletons.inListTestScriptConstraint;
	}

	protected ChildrenQueryItems getInListCopiedRootConstraint() {
		return HelperSingletons.inListCopiedRootConstraint;
	}

	protected ChildrenQueryItems getInListCopiedFromConstraint() {
		return HelperSingletons.inListCopiedFromConstraint;
	}

	/**
	 * Built on every call because the query model varies: result and result group searches each
	 * pass their own.
	 */
	protected ChildrenQueryItems getInListTestPlanConstraint(BaseExecutionTaskResultQueryModel queryModel) {
		return new ChildrenQueryItems(queryModel.vTestPlan(), queryModel.vTestPlan().itemId());
	}

	/**
	 * Returns the shared static map itself, so changes made by a caller affect every instance.
	 */
	public HashMap<String, IField> getQueryFieldMap() {
		return QUERY_FIELD_MAP;
	}

	public HashMap<String, ICategorizedService.SortingCategoryFields> getCategoryQueryFieldMap() {
		return CATEGORY_QUERY_FIELD_MAP;
	}

	/**
	 * Category, plain query, name and project area lookups all start from the execution result
	 * root model.
	 */
	public ISingleItemQueryModel getCateogryQueryModel() {
		return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
	}

	public IColumnMappingService.ArtifactType getCategoryArtifactType() {
		return IColumnMappingService.ArtifactType.EXECUTIONRESULT;
	}

	public IItemQueryModel getQueryModel() {
		return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
	}
	
	protected IStringField getQueryModelNameField() {
		return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.name();
	}

	/**
	 * The project area is reached through the result's process area.
	 */
	protected ISingleItemQueryModel getProjectAreaQueryModel() {
		return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.processArea().projectArea();
	}

	/**
	 * Returns the execution task result root model, not the execution result model used by the
	 * other getters.
	 */
	public ISingleItemQueryModel getISingleItemQueryModel() {
		return BaseExecutionTaskResultQueryModel.ExecutionTaskResultQueryModel.ROOT;
	}

	/**
	 * Looked up on each call.
	 */
	public IDistributedOperationService getCacheService() {
		return (IDistributedOperationService) getService(IDistributedOperationService.class);
	}

	public ItemScope getItemScope() {
		return ItemScope.TESTCASE_RESULT_LITERAL;
	}

    /**
     * Chooses the extension set by the custom attribute type's value. Values 0 and 7 use string
     * extensions, 1 uses medium strings, 2 uses integers and 3 uses timestamps. Any other value
     * has no extension set and gives null.
     */
    public IStateExtensions getStateExtensionsQueryModel(CustomAttributeType type) {
        switch (type.getValue()) {
        case 0:
        case 7:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.stringExtensions();
        case 1:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.mediumStringExtensions();
        case 2:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.intExtensions();
        case 3:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.timestampExtensions();
        default:
            return null;
        }
    }

    /**
     * Scope value 0 selects the test case's extension sets, reached through the result's test
     * case. Every other scope uses the result's own sets.
     */
    public IStateExtensions getCrossArtifactStateExtensions(ItemScope itemScope, CustomAttributeType type) {
        switch (itemScope.getValue()) {
        case 0:
            return getTestCaseExtensions(type);
        default:
            return getStateExtensionsQueryModel(type);
        }
    }

    /**
     * Same value mapping as getStateExtensionsQueryModel, applied to the result's test case.
     */
    private IStateExtensions getTestCaseExtensions(CustomAttributeType type) {
        switch (type.getValue()) {
        case 0:
        case 7:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().stringExtensions();
        case 1:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().mediumStringExtensions();
        case 2:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().intExtensions();
        case 3:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().timestampExtensions();
        default:
            return null;
        }
    }

    /**
     * Generates a text search predicate spanning several other artifacts for
     * execution results.
     */
    public IPredicate createTextPredicate(final IQuery query, final List<Object> queryParams, IProjectAreaHandle projectArea,
            IStringInputArg textArg, final String textFilter, Integer intVal, Float floatVal, Boolean boolVal)
            throws TeamRepositoryException {
        // Builds one OR of all the matchers, so a result is found if any of them matches. Each
        // argument created from query is immediately followed by adding its value to queryParams,
        // which keeps bound values in argument order. textArg is shared by the name matchers, and
        // its value is not added here.
        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        // '!' is the escape character for the like pattern, the same escape character the search
        // text helpers use elsewhere in this class.
        IPredicate textPredicate = queryModel.name()._ignoreCaseLike(textArg, '!');
        textPredicate = textPredicate._or(queryModel.phase().iteration().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.owner().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.owner().userId()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.modifiedBy().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.modifiedBy().userId()._ignoreCaseLike(textArg, '!'));
        // A failure while looking up states by display name only skips those state matchers; the
        // other matchers still apply.
        try {
            // Search for results that have states with names that match
            List<IExecutionResultState> rStateList = ExecutionResultUtil.getResultStatesByDisplayName(textFilter,
                    (IExecutionResultStateService) getService(IExecutionResultStateService.class), projectArea);
            // Each state whose display name matches adds its own string argument and value, so
            // three matching states add three bound ids.
            for (IExecutionResultState rState : rStateList) {
                IPredicate statePredicate = queryModel.state().id()
                        ._eq(query.newStringArg());
                queryParams.add(rState.getId());
                textPredicate = textPredicate._or(statePredicate);
            }
        } catch (TeamRepositoryException e) {
            // If something went wrong, skip the name search
        }
        IWorkflowService wSvc = (IWorkflowService) getService(IWorkflowService.class);

        // Search for results that have states with localized names that match
        String stateId = getStateKeyByLocalizedValuePart(projectArea, wSvc,IWorkflowService.WorkflowType.TESTCASERESULT, textFilter);
        // The localized workflow state lookup returns a key or null. Only a key adds a matcher and
        // a bound value.
        if (stateId != null) {
            IPredicate workflowStatePredicate = queryModel.workflowState()._eq(query.newStringArg());
            queryParams.add(stateId);
            textPredicate = textPredicate._or(workflowStatePredicate);
        }

        // Search for results whose test plans have states with localized
        // names that match
        String testPlanStateId = getStateKeyByLocalizedValuePart(projectArea,
                wSvc, IWorkflowService.WorkflowType.TESTPLAN, textFilter);
        if(testPlanStateId != null) {
        	// Matches the test plan's workflow state recorded at execution time. The argument and
        	// its value are added together; the test case and script blocks below work the same
        	// way.
        	textPredicate = textPredicate
        			._or(queryModel.historicalTestPlan().workflowStateId()._eq(query.newStringArg()));
        	queryParams.add(testPlanStateId);
        }

        // Search for results whose test cases have states with localized
        // names that match
        String testCaseStateId = getStateKeyByLocalizedValuePart(projectArea,
                wSvc, IWorkflowService.WorkflowType.TESTCASE, textFilter);
        if(testCaseStateId != null) {
        	textPredicate = textPredicate
        			._or(queryModel.historicalTestCase().workflowStateId()._eq(query.newStringArg()));
        	queryParams.add(testCaseStateId);
        }

        // Search for results whose test scripts have states with localized
        // names that match
        String testScriptStateId = getStateKeyByLocalizedValuePart(projectArea,
                wSvc, IWorkflowService.WorkflowType.TESTSCRIPT, textFilter);
        if(testScriptStateId != null) {
        	textPredicate = textPredicate
        			._or(queryModel.historicalTestScript().workflowStateId()._eq(query.newStringArg()));
        	queryParams.add(testScriptStateId);
        }

        // Search for results whose test cases have names that match
        IPredicate testCasePredicate = queryModel.testCase().testCase().name()
                ._ignoreCaseLike(textArg, '!');
        // Archived test cases are not searched by name. Scripts, plans, build records and
        // categories below follow the same rule, and deleted channels are excluded.
        testCasePredicate = testCasePredicate._and(queryModel.testCase().archived()._isFalse());
        textPredicate = textPredicate._or(testCasePredicate);

        // Search for results whose test scripts have names that match
        IPredicate testScriptPredicate = queryModel.vScript().executionScript().name()
                ._ignoreCaseLike(textArg, '!');
        testScriptPredicate = testScriptPredicate._and(queryModel.vScript().executionScript()
                .archived()._isFalse());
        textPredicate = textPredicate._or(testScriptPredicate);

        // Search for results whose test plans have names that match
        IPredicate testPlanPredicate = queryModel.vTestPlan().testPlan().name()
                ._ignoreCaseLike(textArg, '!');
        testPlanPredicate = testPlanPredicate
                ._and(queryModel.vTestPlan().archived()._isFalse());
        textPredicate = textPredicate._or(testPlanPredicate);

        // Search for results whose build records have names that match
        IPredicate buildRecPredicate = queryModel.buildRecord().name()
                ._ignoreCaseLike(textArg, '!');
        buildRecPredicate = buildRecPredicate
                ._and(queryModel.buildRecord().archived()._isFalse());
        textPredicate = textPredicate._or(buildRecPredicate);

        // Search for results whose channels have names that match
        IPredicate channelPredicate = queryModel.channels().name()
                ._ignoreCaseLike(textArg, '!');
        channelPredicate = channelPredicate
                ._and(queryModel.channels().deleted()._isFalse());
        textPredicate = textPredicate._or(channelPredicate);

        /*
         * if the configuration is null, match the execution record's
         * configuration instead
         */
        IPredicate configurationPredicate = queryModel.configuration().name()._ignoreCaseLike(textArg, '!')
                ._or(queryModel.configuration()._isNull()
                        ._and(queryModel.executionRecord().configuration()
                                .name()._ignoreCaseLike(textArg, '!')));
        // Matches the result's own configuration name or, when the result has no configuration,
        // the configuration name of its execution record.
        textPredicate = textPredicate._or(configurationPredicate);

        // Adds a second matcher on the result's own configuration name.
        IPredicate resultConfigPredicate = queryModel.configuration().name()
                ._ignoreCaseLike(textArg, '!');
        textPredicate = textPredicate._or(resultConfigPredicate);

        // Search categories/test suites for names that match
        IPredicate categoryPredicate = queryModel.collections()
                .name()
                ._ignoreCaseLike(textArg, '!');
        // A category matches only when both the category and its category type are unarchived.
        categoryPredicate = categoryPredicate
                ._and(queryModel.collections().archived()._isFalse());
        categoryPredicate = categoryPredicate
                ._and(queryModel.collections().categoryType().archived()._isFalse());
        textPredicate = textPredicate._or(categoryPredicate);

        // Search categories for test cases for names that match
        BaseTestCaseQueryModel.TestCaseQueryModel testcaseQueryModel = queryModel.testCase().testCase();
        // The same category rule is applied to the categories of the result's test case.
        IPredicate parentCategoryPredicate = testcaseQueryModel.collections()
                .name()
                ._ignoreCaseLike(textArg, '!');
        parentCategoryPredicate = parentCategoryPredicate._and(testcaseQueryModel.collections()
                .archived()._isFalse());
        parentCategoryPredicate = parentCategoryPredicate._and(testcaseQueryModel.collections()
                .categoryType().archived()._isFalse());
        textPredicate = textPredicate._or(parentCategoryPredicate);

        // Search categories for test execution records for names that match
        BaseExecutionRecordQueryModel.ExecutionRecordQueryModel tcerQueryModel = queryModel.executionRecord();
        // The same rule again for the categories of the result's execution record.
        IPredicate parentTcerCategoryPredicate = tcerQueryModel.collections()
                .name()
                ._ignoreCaseLike(textArg, '!');
        parentTcerCategoryPredicate = parentTcerCategoryPredicate._and(tcerQueryModel
                .collections().archived()._isFalse());
        parentTcerCategoryPredicate = parentTcerCategoryPredicate._and(tcerQueryModel
                .collections().categoryType().archived()._isFalse());
        textPredicate = textPredicate._or(parentTcerCategoryPredicate);

        // If there is an integer filter then use it here
        if (intVal != null) {
            // One integer argument and one value serve both the id matcher and the weight matcher,
            // so entering 5 finds result 5 and results with weight 5.
            INumericInputArg numberArg = query.newIntegerArg();
            queryParams.add(intVal);
            textPredicate = textPredicate._or(queryModel.id()._eq(numberArg));
            textPredicate = textPredicate._or(queryModel.weight()._eq(numberArg));
        }

        // Add custom attribute based filtering
        textPredicate = appendCustomAttributeTextPredicate(query, queryParams, projectArea, textPredicate,
                textArg, textFilter, intVal, floatVal, boolVal);

        // Also matches comments on related-defect links where the result is the target end.
        textPredicate = textPredicate._or(createLinkCommentTextPredicate("com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
                (BaseItemHandleQueryModel.ItemHandleQueryModel) queryModel, ITestArtifactCommon.EndpointType.TARGET, textArg));

        return textPredicate;
    }

    /**
     * Public entry point for result searches. It passes every parameter unchanged to the private
     * builder.
     */
    @Override
    public IPredicate getExecutionResultFilterPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            IProjectAreaHandle projectAreaHandle, IProcessAreaHandle[] teamAreas, boolean includeArchived,
            boolean isArchived, boolean isPurged, int id, String name, UUID[] owners, UUID[] originators,
            String[] testedBy, String[] categories, String[] parentArtifactCategories, String[] stateIds,
            String testCaseName, UUID[] vTestCaseUUIDs, String testScriptName, boolean isForNoneScript,
            String[] vScriptUUIDs, String testPlanName, String[] vTestPlanUUIDs, boolean includeUnassignedTestPlan,
            String[] testPhases, String buildRecordNameText, String buildRecordNameComparator,
            String configurationNameText, String configurationNameComparator, Long startFrom, Long startTo,
            String isCurrent, Boolean isCompleted, Long completedFrom, Long completedTo, Long modifiedFrom,
            Long modifiedTo, String modifiedBy, String[] documentStateIds, String weightComparator, int weightValue,
            ParamsCustomAttributes customAttrParams, String[] channelIds, UUID terItemId,
            String[] testCaseAtExecutionDocumentStateIds, String[] testPlanAtExecutionDocumentStateIds,
            String[] testScriptAtExecutionDocumentStateIds, String approval, String locked, String defects,
            String reqTCLink, String testItems, String hostNameText, String hostNameComparator, String rollupResult,
            int scriptStepCountValue, String scriptStepCountComparator, int scriptStepCountPassedValue,
            String scriptStepCountPassedComparator, int scriptStepCountFailedValue,
            String scriptStepCountFailedComparator, int scriptStepCountBlockedValue,
            String scriptStepCountBlockedComparator, int scriptStepCountInconclusiveValue,
            String scriptStepCountInconclusiveComparator, int scriptStepCountDeferredValue,
            String scriptStepCountDeferredComparator, int scriptStepCountSkippedValue,
            String scriptStepCountSkippedComparator, int scriptStepCountPermFailedValue,
            String scriptStepCountPermFailedComparator, int scriptStepCountAttemptedValue,
            String scriptStepCountAttemptedComparator, Integer[] stepsStatus, String currentForBuild,
            String[] copiedRoot, String[] copiedFrom, MutableBool requiresDistinct) throws TeamRepositoryException {

        return getExecutionResultSearchPredicate(searchQuery, queryParamList,
                projectAreaHandle, teamAreas, includeArchived, isArchived, isPurged, id, name, owners, originators,
                testedBy, categories, parentArtifactCategories, stateIds, testCaseName, vTestCaseUUIDs,
                testScriptName, isForNoneScript, vScriptUUIDs, testPlanName, vTestPlanUUIDs,
                includeUnassignedTestPlan, testPhases, buildRecordNameText, buildRecordNameComparator,
                configurationNameText, configurationNameComparator, startFrom, startTo, isCurrent, isCompleted,
                completedFrom, completedTo, modifiedFrom, modifiedTo, modifiedBy, documentStateIds,
                weightComparator, weightValue, customAttrParams, channelIds, terItemId,
                testCaseAtExecutionDocumentStateIds, testPlanAtExecutionDocumentStateIds,
                testScriptAtExecutionDocumentStateIds, approval, locked, defects, reqTCLink, testItems,
                hostNameText, hostNameComparator, rollupResult, scriptStepCountValue, scriptStepCountComparator,
                scriptStepCountPassedValue, scriptStepCountPassedComparator, scriptStepCountFailedValue,
                scriptStepCountFailedComparator, scriptStepCountBlockedValue, scriptStepCountBlockedComparator,
                scriptStepCountInconclusiveValue, scriptStepCountInconclusiveComparator,
                scriptStepCountDeferredValue, scriptStepCountDeferredComparator, scriptStepCountSkippedValue,
                scriptStepCountSkippedComparator, scriptStepCountPermFailedValue,
                scriptStepCountPermFailedComparator, scriptStepCountAttemptedValue,
                scriptStepCountAttemptedComparator, stepsStatus, currentForBuild, copiedRoot, copiedFrom,
                requiresDistinct);
    }

	// Builds the search predicate for execution results from the given filter parameters,
	// binding each argument into queryParamList in the order of the predicate's arguments.
	private IPredicate getExecutionResultSearchPredicate(final IQuery searchQuery, final ArrayList<Object> queryParamList,
			final IProjectAreaHandle projectAreaHandle, final IProcessAreaHandle[] teamAreas, final boolean includeArchived,
			final boolean isArchived, final boolean isPurged, final int id, final String name, final UUID[] owners,
			final UUID[] originators, final String[] testedBy, final String[] categories, final String[] parentArtifactCategories,
			final String[] stateIds, final String testCaseName, final UUID[] vTestCaseUUIDs, final String testScriptName,
			boolean isForNoneScript, String[] vScriptUUIDs, final String testPlanName, final String[] vTestPlanUUIDs,
			final boolean includeUnassignedTestPlan, final String[] testPhases, final String buildRecordNameText,
			final String buildRecordNameComparator, final String configurationNameText, final String configurationNameComparator,
			final Long startFrom, final Long startTo, final String isCurrent, final Boolean isCompleted, final Long completedFrom,
			final Long completedTo, final Long modifiedFrom, final Long modifiedTo, final String modifiedBy,
			final String[] documentStateIds, final String weightComparator, final int weightValue,
			final ParamsCustomAttributes customAttrParams, final String[] channelIds,
			final UUID terItemId, final String[] testCaseAtExecutionDocumentStateIds,
			final String[] testPlanAtExecutionDocumentStateIds, final String[] testScriptAtExecutionDocumentStateIds,
			final String approval, final String locked, final String defects, final String reqTCLink, final String testItems,
			final String hostNameText, final String hostNameComparator, final String rollupResult,
			final int scriptStepCountValue, final String scriptStepCountComparator, final int scriptStepCountPassedValue,
			final String scriptStepCountPassedComparator, final int scriptStepCountFailedValue,
			final String scriptStepCountFailedComparator, final int scriptStepCountBlockedValue,
			final String scriptStepCountBlockedComparator, final int scriptStepCountInconclusiveValue,
			final String scriptStepCountInconclusiveComparator, final int scriptStepCountDeferredValue,
			final String scriptStepCountDeferredComparator, final int scriptStepCountSkippedValue,
			final String scriptStepCountSkippedComparator, final int scriptStepCountPermFailedValue,
			final String scriptStepCountPermFailedComparator, final int scriptStepCountAttemptedValue,
			final String scriptStepCountAttemptedComparator, Integer[] stepsStatus, final String currentForBuild,
			final String[] copiedRoot, final String[] copiedFrom, final MutableBool requiresDistinct) throws TeamRepositoryException {

		BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		// The shared filters come first and add their values to queryParamList first; everything
		// below appends after them.
		IPredicate searchPredicate = getExecutionResultCommonPredicate(searchQuery, queryParamList, queryModel, projectAreaHandle,
				teamAreas, includeArchived, isArchived, isPurged, id, name, owners, originators, testPlanName, vTestPlanUUIDs,
				includeUnassignedTestPlan, testPhases, buildRecordNameText, buildRecordNameComparator, startFrom, startTo,
				isCompleted, completedFrom, completedTo, modifiedFrom, modifiedTo, modifiedBy, weightComparator, weightValue,
				customAttrParams, channelIds, currentForBuild);

		// 2. Process 'testedBy'
		if (testedBy != null) {
			// A testedBy entry may be the unassigned marker, a fixed token standing for the
			// caller, or a contributor UUID. Unassigned matches results with no testers, and it is
			// ORed with the id list.
			IPredicate appendTestedByPred = null;
			List<UUID> testedByIdList = new ArrayList<UUID>();
			for (String testerByUuid : testedBy) {
				if (RestUtils.isUnassignedValue(testerByUuid, true)) {
					IPredicate emptyPredicate = queryModel.testedBy()._isEmpty();
					appendTestedByPred = (appendTestedByPred == null) ? emptyPredicate : appendTestedByPred._or(emptyPredicate);
				} else if (testerByUuid.equalsIgnoreCase("_vjrTcMKqEeCaV-WrJug03Q")) {
					testedByIdList.add(getAuthenticatedContributor().getItemId());
				} else {
					// Any other entry is parsed with UUID.valueOf.
					testedByIdList.add(UUID.valueOf(testerByUuid));
				}
			}

			if (testedByIdList.size() > 0) {
				IPredicate testedByPred = CommonUtils.getBoundInListUUIDPredicate(queryModel.testedBy().itemId(),
						testedByIdList.toArray(new UUID[testedByIdList.size()]), queryParamList, searchQuery);
				appendTestedByPred = (appendTestedByPred == null) ? testedByPred : appendTestedByPred._or(testedByPred);
			}
			if (appendTestedByPred != null) {
				searchPredicate = searchPredicate._and(appendTestedByPred);
				// With more than one tester id, the caller is told through requiresDistinct to
				// make the query distinct. One id, or unassigned alone, leaves the flag as it was.
				if (testedByIdList.size() > 1) /* More than one user given */{
					requiresDistinct.setValue(true);
				}
			}
		}

		// 3. Categorized
		if (categories != null) {
			searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList, queryModel,
					queryModel.collections(), IColumnMappingService.ArtifactType.EXECUTIONRESULT, categories);
		}
		if (parentArtifactCategories != null) {
			// A parent category may carry a scope prefix separated by '|'. A prefix equal to the
			// execution record artifact type's ccName sends the value to the record's categories.
			// No prefix, or any other prefix, sends it to the test case's categories.
			List<String> caseCategories = new ArrayList<String>();
			List<String> tcerCategories = new ArrayList<String>();
			for (String category : parentArtifactCategories) {
				String parentScope = ""; //$NON-NLS-1$
				String catValue = category;
				// Only the first '|' splits the entry, so the value itself may contain further
				// bars.
				int scopeIndex = category.indexOf("|"); //$NON-NLS-1$
				if (scopeIndex > -1) {
					parentScope = category.substring(0, scopeIndex);
					catValue = category.substring(scopeIndex + 1);
				}
				if (IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD.ccName().equals(parentScope)) {
					tcerCategories.add(catValue);
				} else {
					caseCategories.add(catValue);
				}
			}
			// Categories attached to Test Cases
			if (caseCategories.size() > 0) {
				BaseTestCaseQueryModel.TestCaseQueryModel testCaseQueryModel = queryModel.testCase().testCase();
				searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList,
						testCaseQueryModel, testCaseQueryModel.collections(), IColumnMappingService.ArtifactType.TESTCASE,
						caseCategories.toArray(new String[caseCategories.size()]));
			}
			// Categories attached to Test Case Execution Records
			if (tcerCategories.size() > 0) {
				BaseExecutionRecordQueryModel.ExecutionRecordQueryModel tcerQueryModel = queryModel.executionRecord();
				searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList,
						tcerQueryModel, tcerQueryModel.collections(), IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD,
						tcerCategories.toArray(new String[tcerCategories.size()]));
			}
		}

		// 4. dcterms:state
		if (stateIds != null) {
			// The state ids are bound through the in-list helper, which adds its own values to
			// queryParamList.
			IPredicate inListPredicate = CommonUtils.getBoundInListStringPredicate(queryModel.state().id(), stateIds,
					queryParamList, searchQuery);

			searchPredicate = searchPredicate._and(inListPredicate);
		}
		// Process workflow State (also known as Document State)
		if ((documentStateIds != null) && (documentStateIds.length > 0)) {
			// Builds an OR of equality tests with one bound argument per id, adding each value
			// right after its argument. For ["a","b"], the values "a" and "b" are appended in that
			// order.
			IPredicate documentStatePredicate = queryModel.workflowState()._eq(searchQuery.newStringArg());
			queryParamList.add(documentStateIds[0]);
			for (int i = 1; i < documentStateIds.length; i++) {
				documentStatePredicate = documentStatePredicate
						._or(queryModel.workflowState()._eq(searchQuery.newStringArg()));
				queryParamList.add(documentStateIds[i]);
			}
			searchPredicate = searchPredicate._and(documentStatePredicate);
		}

		// 5. Locked
		if (locked != null) {
			IBooleanField lockedField = queryModel.locked();
			// Any value other than "locked", ignoring case, selects unlocked results.
			IPredicate lockedPredicate = locked.equalsIgnoreCase("locked") ? lockedField._isTrue() : lockedField._isFalse(); //$NON-NLS-1$

			searchPredicate = searchPredicate._and(lockedPredicate);
		}

		// Search for test case name
		if (testCaseName != null) {
			// Contains match: the name is escaped with '!' and wrapped in %, so "log in" becomes
			// "%log in%".
			IPredicate testCaseNamePredicate = queryModel.testCase().testCase().name()
					._ignoreCaseLike(searchQuery.newStringArg(), '!');
			searchPredicate = searchPredicate._and(testCaseNamePredicate);
			queryParamList.add("%" + CommonUtils.escapeSearchText(testCaseName, '!') + "%");
		}
		// 6. Search for test case
		if ((vTestCaseUUIDs != null) && (vTestCaseUUIDs.length > 0)) {
			// Test case UUIDs are matched against the versioned test case reference.
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.testCase().itemId(), vTestCaseUUIDs,
					queryParamList, searchQuery);
			searchPredicate = searchPredicate._and(inListPredicate);
		}

		// Search for test script name
		if ((testScriptName != null) && (testScriptName.trim().length() > 0)) {
			// The literal "Unassigned", in any case, adds no name filter. It only switches on
			// isForNoneScript for the script UUID filter below.
			if (testScriptName.equalsIgnoreCase("Unassigned")) {
				isForNoneScript = true;
			} else {
				IPredicate testScriptNamePredicate = queryModel.vScript().executionScript().name()
						._ignoreCaseLike(searchQuery.newStringArg());
				searchPredicate = searchPredicate._and(testScriptNamePredicate);
				// The value is wrapped in % for a contains match.
				queryParamList.add("%" + testScriptName + "%");
			}
		}

		// 7. Search for virtual bindings execution scripts
		if ((vScriptUUIDs != null) && (vScriptUUIDs.length > 0)) {
			// Also match results without a script when the unassigned script was requested
			if (isForNoneScript) {
				// Arrays.asList returns a fixed-size list, so it is copied before "Unassigned" is
				// appended. isForNoneScript has an effect only when some script UUIDs were also
				// given.
				List<String> tempList = new ArrayList<String>(Arrays.asList(vScriptUUIDs));

				tempList.add("Unassigned");
				vScriptUUIDs = tempList.toArray(new String[tempList.size()]);
			}

			// The constraint may return null, in which case no script filter is added.
			IPredicate scriptUUIDPred = getInListTestScriptConstraint().getPredicate(vScriptUUIDs, queryParamList, searchQuery,
					false, includeArchived);

			if (scriptUUIDPred != null) {
				searchPredicate = searchPredicate._and(scriptUUIDPred);
			}
		}

		// 10. Searching for stepresults update status
		if (RestUtils.isParameterSet(stepsStatus)) {
			// Each status number becomes an enum value bound to its own argument, and the tests
			// are ORed. For [1,2], two enum values are appended.
			IPredicate stepStatusPredicate = null;
			for (Integer status : stepsStatus) {
				if (stepStatusPredicate == null) {
					stepStatusPredicate = queryModel.stepResultsUpdateStatus()._eq(searchQuery.newEnumArg());
					queryParamList.add(StepResultUpdateStatus.get(status.intValue()));
				} else {
					stepStatusPredicate = stepStatusPredicate
							._or(queryModel.stepResultsUpdateStatus()._eq(searchQuery.newEnumArg()));
					queryParamList.add(StepResultUpdateStatus.get(status.intValue()));
				}
			}
			if (stepStatusPredicate != null) {
				searchPredicate = searchPredicate._and(stepStatusPredicate);
			}
		}

		// 11. custom attributes
		if (customAttrParams != null) {
			// These custom attributes are evaluated against the result's test case, unlike the
			// result-level ones handled in the common predicate.
			customAttrParams.setExtensionQueryModels(queryModel.testCase().testCase().intExtensions(),
					queryModel.testCase().testCase().mediumStringExtensions(),
					queryModel.testCase().testCase().stringExtensions(), queryModel.testCase().testCase().timestampExtensions());
			searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams,
					ItemScope.TEST_CASE_LITERAL);
		}

		/**
		 * Process configurationName parameter: an unassigned value filters for results without a configuration;
		 * otherwise the comparator is one of 'equalto', 'like' or contains (default), and 'notContains' negates
		 * the match.
		 */
		if (RestUtils.isParameterSet(configurationNameText)) {
			// Applied only when the configuration text is set.
			IPredicate configurationPredicate = null;
			// The unassigned marker matches results with no configuration and binds nothing.
			if (RestUtils.isUnassignedValue(configurationNameText, false)) {
				configurationPredicate = queryModel.configuration()._isNull();
			} else if ((configurationNameComparator != null) && (configurationNameComparator.equals("equalto"))) {
				// Equality that ignores case: both sides are upper-cased, the bound value with
				// Locale.ROOT.
				configurationPredicate = queryModel.configuration().name()._upper()._eq(searchQuery.newStringArg());
				queryParamList.add(configurationNameText.toUpperCase(Locale.ROOT));
			} else if ((configurationNameComparator != null) && (configurationNameComparator.equals("like"))) {
				configurationPredicate = queryModel.configuration().name()._like(searchQuery.newStringArg());
				// The like comparator passes the text through replaceWildCardCharacter and does
				// not ignore case.
				queryParamList.add(replaceWildCardCharacter(configurationNameText));
			} else {
				// Default branch: a case-insensitive contains match with '!' escaping, so "win"
				// becomes "%win%".
				configurationPredicate = queryModel.configuration().name()
						._ignoreCaseLike(searchQuery.newStringArg(), '!');
				queryParamList
						.add("%" + CommonUtils.escapeSearchText(configurationNameText, '!') + "%");
			}

			// notContains negates the match built above. For named text, results that have no
			// configuration at all are explicitly added back.
			if ((configurationNameComparator != null) && (configurationNameComparator.equals("notContains"))) {
				configurationPredicate = configurationPredicate._not();

				if (!RestUtils.isUnassignedValue(configurationNameText, false)) {
					configurationPredicate = configurationPredicate._or(queryModel.configuration()._isNull());
				}
			}
			searchPredicate = searchPredicate._and(configurationPredicate);
		}

		/**
		 * Process paramter terId 'terId' filters results based on a specific TestCaseExecutionRecord id
		 */
		if (terItemId != null) {
			// Restricts the search to one execution record by item id.
			searchPredicate = searchPredicate
					._and(queryModel.executionRecord().itemId()._eq(searchQuery.newUUIDArg()));
			queryParamList.add(terItemId);
		}

		/**
		 * 12. Process testCaseAtExecutionDocumentStatusId parameter
		 */
		if ((testCaseAtExecutionDocumentStateIds != null) && (testCaseAtExecutionDocumentStateIds.length > 0)) {
			// Filters on the test case workflow state captured at execution time; the next two
			// blocks do the same for the test plan and test script.
			IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(
					queryModel.historicalTestCase().workflowStateId(),
					testCaseAtExecutionDocumentStateIds, queryParamList, searchQuery);
			searchPredicate = searchPredicate._and(statePredicate);
		}

		/**
		 * 13. Process testPlanAtExecutionDocumentStatusId parameter
		 */
		if ((testPlanAtExecutionDocumentStateIds != null) && (testPlanAtExecutionDocumentStateIds.length > 0)) {
			IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(
					queryModel.historicalTestPlan().workflowStateId(), testPlanAtExecutionDocumentStateIds, queryParamList,
					searchQuery);
			searchPredicate = searchPredicate._and(statePredicate);
		}

		/**
		 * 13. Process testScriptAtExecutionDocumentStatusId parameter
		 */
		if ((testScriptAtExecutionDocumentStateIds != null) && (testScriptAtExecutionDocumentStateIds.length > 0)) {
			IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(
					queryModel.historicalTestScript().workflowStateId(), testScriptAtExecutionDocumentStateIds, queryParamList,
					searchQuery);
			searchPredicate = searchPredicate._and(statePredicate);
		}

		if ((approval != null) && approval.equalsIgnoreCase("mypendings")) {
			// Only results with an approval pending for the caller can pass. With none pending,
			// the method returns at once and skips every later filter, leaving in queryParamList
			// the values already added.
			List<IItemHandle> referencedPlans = getMyPendingApprovalLinkedItems(IExecutionResult.ITEM_TYPE, projectAreaHandle);
			if (referencedPlans.isEmpty()) {
				// no approval, then nothing can match
				return queryModel.itemId()._isNull();
			} else {
				IPredicate myPendings = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), referencedPlans,
						queryParamList, searchQuery);
				searchPredicate = searchPredicate._and(myPendings);
			}
		}
		/**
		 * 14. Support for the current parameter - 'isCurrent'
		 */
		if ((isCurrent != null)) {
			// Current means the result is its execution record's current result, and NotCurrent
			// negates that. Any other value throws.
			IPredicate currentPredicate = ((BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) queryModel.executionRecord()
					._target(BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT))
					.currentResult().itemId()._eq(queryModel.itemId());

			if (isCurrent.equals("NotCurrent")) {
				currentPredicate = currentPredicate._not();

			} else if (!isCurrent.equals("Current")) {
				throw new IllegalArgumentException("value for isCurrent must be Current or NotCurrent");
			}
			searchPredicate = searchPredicate._and(currentPredicate);
		}

		/**
		 * 15. rollup@rqm:rollupResult
		 */
		if ((rollupResult != null)) {

			// Uses one boolean argument. Rollup binds true and NoRollup binds false. LastRollup
			// binds true and also requires the result to be its record's last rollup result. Other
			// values throw.
			IPredicate rollupPredicate = queryModel.rollupResult()._eq(searchQuery.newBooleanArg());
			if (rollupResult.equals("LastRollup")) {
				queryParamList.add(true);
				rollupPredicate = rollupPredicate._and(((BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) queryModel.executionRecord()
						._target(BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT))
						.lastRollupResult().itemId()._eq(queryModel.itemId()));
			} else if (rollupResult.equals("Rollup")) {
				queryParamList.add(true);
			} else if (rollupResult.equals("NoRollup")) {
				queryParamList.add(false);
			} else {
				throw new IllegalArgumentException("value for rollupResult must be Rollup or LatestRollup");
			}
			searchPredicate = searchPredicate._and(rollupPredicate);
		}
		// 17. links
		if (defects != null) {
			// The defect, requirement and test item filters each add a link predicate. The
			// requirement filter is evaluated on the result's test case as the link source.
			searchPredicate = createOSLCLinkPredicate(defects, queryModel, queryModel, searchPredicate,
					"com.ibm.rqm.execution.linktype.eresultrelatedtodefect", ITestArtifactCommon.EndpointType.TARGET);
		}
		if (reqTCLink != null) {
			searchPredicate = createOSLCLinkPredicate(reqTCLink, queryModel.testCase(), queryModel.testCase(),
					searchPredicate, "com.ibm.rqm.planning.linktype.testcase.validatesRequirement", ITestArtifactCommon.EndpointType.SOURCE);
		}
		if (testItems != null) {
			searchPredicate = createOSLCLinkPredicate(testItems, queryModel, queryModel, searchPredicate,
					"com.ibm.rqm.execution.linktype.relatedtestresult", ITestArtifactCommon.EndpointType.TARGET);
		}

		if (RestUtils.isParameterSet(hostNameText)) {
			IPredicate hostPredicate = null;
			IPredicate legacyHostNamePredicate = null;
			// check what the comparator is
			if ((hostNameComparator != null) && (hostNameComparator.equals("equalto"))) {
				// Each comparator tests both the executed-on machine name and the older plain
				// machine field, with a separate bound value for each, so every branch appends two
				// values.
				hostPredicate = queryModel.executedOn().name()._upper()._eq(searchQuery.newStringArg());
				queryParamList.add(hostNameText.toUpperCase(Locale.ROOT));

				// Same comparison against the legacy machine field
				legacyHostNamePredicate = queryModel.machine()._upper()._eq(searchQuery.newStringArg());
				queryParamList.add(hostNameText.toUpperCase(Locale.ROOT));
			} else if ((hostNameComparator != null) && (hostNameComparator.equals("like"))) {
				hostPredicate = queryModel.executedOn().name()._like(searchQuery.newStringArg());
				queryParamList.add(replaceWildCardCharacter(hostNameText));

				// Same comparison against the legacy machine field
				legacyHostNamePredicate = queryModel.machine()._like(searchQuery.newStringArg());
				queryParamList.add(replaceWildCardCharacter(hostNameText));
			} else {
				hostPredicate = queryModel.executedOn().name()
						._ignoreCaseLike(searchQuery.newStringArg(), '!');
				queryParamList
						.add("%" + CommonUtils.escapeSearchText(hostNameText, '!') + "%");

				// Same comparison against the legacy machine field
				legacyHostNamePredicate = queryModel.machine()._ignoreCaseLike(searchQuery.newStringArg());
				queryParamList
						.add("%" + CommonUtils.escapeSearchText(hostNameText, '!') + "%");
			}
			// notContains negates both tests before they are ORed together.
			if ((hostNameComparator != null) && (hostNameComparator.equals("notContains"))) {
				hostPredicate = hostPredicate._not();

				legacyHostNamePredicate = legacyHostNamePredicate._not();
			}

			// Match either the executed-on host or the legacy machine field
			hostPredicate = hostPredicate._or(legacyHostNamePredicate);
			searchPredicate = searchPredicate._and(hostPredicate);
		}

		// Each step-count filter applies only when a comparator is given and the value is 0 or
		// more, so -1 turns it off. addPredicateWithComparator also receives the parameter name.
		if ((scriptStepCountComparator != null) && (scriptStepCountValue > -1)) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList,
					queryModel.scriptStepCount(), scriptStepCountComparator, scriptStepCountValue, "scriptStepCountComparator"));
		}

		if ((scriptStepCountPassedComparator != null) && (scriptStepCountPassedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountPassed(),
							scriptStepCountPassedComparator, scriptStepCountPassedValue, "scriptStepCountPassedComparator"));
		}

		if ((scriptStepCountFailedComparator != null) && (scriptStepCountFailedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountFailed(),
							scriptStepCountFailedComparator, scriptStepCountFailedValue, "scriptStepCountFailedComparator"));
		}

		if ((scriptStepCountBlockedComparator != null) && (scriptStepCountBlockedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountBlocked(),
							scriptStepCountBlockedComparator, scriptStepCountBlockedValue, "scriptStepCountBlockedComparator"));
		}

		if ((scriptStepCountInconclusiveComparator != null) && (scriptStepCountInconclusiveValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountInconclusive(),
							scriptStepCountInconclusiveComparator, scriptStepCountInconclusiveValue,
							"scriptStepCountInconclusiveComparator"));
		}

		if ((scriptStepCountDeferredComparator != null) && (scriptStepCountDeferredValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountDeferred(),
							scriptStepCountDeferredComparator, scriptStepCountDeferredValue, "scriptStepCountDeferredComparator"));
		}

		if ((scriptStepCountSkippedComparator != null) && (scriptStepCountSkippedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountSkipped(),
							scriptStepCountSkippedComparator, scriptStepCountSkippedValue, "scriptStepCountSkippedComparator"));
		}

		if ((scriptStepCountPermFailedComparator != null) && (scriptStepCountPermFailedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountPermFailed(),
							scriptStepCountPermFailedComparator, scriptStepCountPermFailedValue, "scriptStepCountPermFailedComparator"));
		}

		if ((scriptStepCountAttemptedComparator != null) && (scriptStepCountAttemptedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountAttempted(),
							scriptStepCountAttemptedComparator, scriptStepCountAttemptedValue, "scriptStepCountAttemptedComparator"));
		}

		// The copied root and copied from constraints can return null, and then no filter is
		// added.
		if (copiedRoot != null) {
			IPredicate copiedRootPredicate = getInListCopiedRootConstraint().getPredicate(copiedRoot, queryParamList, searchQuery,
					false, includeArchived);

			if (copiedRootPredicate != null) {
				searchPredicate = searchPredicate._and(copiedRootPredicate);
			}
		}

		if (copiedFrom != null) {
			IPredicate copiedFromPredicate = getInListCopiedFromConstraint().getPredicate(copiedFrom, queryParamList, searchQuery,
					false, includeArchived);

			if (copiedFromPredicate != null) {
				searchPredicate = searchPredicate._and(copiedFromPredicate);
			}
		}
		return searchPredicate;
	}
    
    /**
     * Filters shared by result searches and result group searches, applied to whichever query
     * model is passed in. The project area comes first and is always the first bound value. Every
     * later filter appends its values in the order its arguments are created.
     */
    public IPredicate getExecutionResultCommonPredicate(
        IQuery searchQuery, 
        ArrayList<Object> queryParamList,
        BaseExecutionTaskResultQueryModel queryModel,
        IProjectAreaHandle projectAreaHandle,
        IProcessAreaHandle[] teamAreas,
        boolean includeArchived,
        boolean isArchived, boolean isPurged, int id, String name, UUID[] owners,
        UUID[] originators, String testPlanName, String[] vTestPlanUUIDs, boolean includeUnassignedTestPlan,
        String[] testPhases, String buildRecordNameText,
        String buildRecordNameComparator, Long startFrom, Long startTo, Boolean isCompleted, Long completedFrom, Long completedTo, Long modifiedFrom, Long modifiedTo, String modifiedBy,
        String weightComparatorType, int weightComparatorValue, final ParamsCustomAttributes customAttrParams,
        String[] channelIds,
        String currentForBuild) throws TeamRepositoryException
    { 
        IPredicate searchPredicate = queryModel.processArea().projectArea()._eq(searchQuery.newItemHandleArg());
        queryParamList.add(projectAreaHandle);
        
        // 1. Team Areas
        if (teamAreas != null)
        {
            // A null team area predicate leaves the team scope unfiltered.
            IPredicate teamAreasPredicate = getTeamAreasPredicate(queryModel.processArea(), searchQuery, teamAreas,
                queryParamList);

            if (teamAreasPredicate != null)
            {
                searchPredicate = searchPredicate._and(teamAreasPredicate);
            }
        }
        
        // Uses one boolean argument: Current binds true and NotCurrent binds false. Any other
        // value throws after the argument was already added to the predicate.
        if (RestUtils.isParameterSet(currentForBuild)) {
            searchPredicate = searchPredicate._and(queryModel.currentForBuild()._eq(searchQuery.newBooleanArg()));
            if (currentForBuild.equals("NotCurrent")) {
                queryParamList.add(false);
            }
            else if (currentForBuild.equals("Current")) {
                queryParamList.add(true);
            }
            else {
                throw new IllegalArgumentException("value for currentForBuild must be Current or NotCurrent");
            }
        }
        
        // Purged takes precedence over archived, which takes precedence over includeArchived.
        // Purged selects only purged items, and archived selects archived items that are not
        // purged. Otherwise archived items are dropped unless includeArchived is set.
        if (isPurged)
        {
            searchPredicate = searchPredicate._and(queryModel.purged()._isTrue());
        }
        else if (isArchived)
        {
            searchPredicate = searchPredicate._and(queryModel.archived()._isTrue())._and(queryModel.purged()._isFalse());
        }
        else if (!includeArchived)
        {
            searchPredicate = searchPredicate._and(queryModel.archived()._isFalse());
        }
        
        // 2. IDs 
        if (id > 0)
        {
            // Only positive ids filter; 0 or a negative id means no id filter.
            searchPredicate = searchPredicate._and(queryModel.id()._eq(searchQuery.newIntegerArg()));
            queryParamList.add(id);
        }
        
        // 3. Name
        if (name != null)
        {
            // Case-insensitive contains on the name, escaped with '!'.
            searchPredicate = searchPredicate._and(queryModel.name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
            queryParamList.add("%" + CommonUtils.escapeSearchText(name, '!') + "%");
        }
        
        // 4. Owner Ids
        if (owners != null && owners.length > 0)
        {
            // The owner and originator lists are each skipped when null or empty.
            IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.owner().itemId(), owners,
                queryParamList, searchQuery);
            
            searchPredicate = searchPredicate._and(inListPredicate);
            
        }
        
        // Originator Ids
        if (originators != null && originators.length > 0)
        {
            IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.originator().itemId(), originators,
                queryParamList, searchQuery);
            
            searchPredicate = searchPredicate._and(inListPredicate);
            
        }        
        
        // 5. TestPlan Name
        if (testPlanName != null)
        {
            // "Unassigned", ignoring case, adds no name filter. It turns on
            // includeUnassignedTestPlan for the UUID filter below.
            if (testPlanName.equalsIgnoreCase("Unassigned")) {
               includeUnassignedTestPlan = true;
            }
            else {
                IPredicate testPlanNamePredicate = queryModel.vTestPlan().testPlan().name()._ignoreCaseLike(searchQuery.newStringArg(), '!');
                
                if (testPlanNamePredicate != null)
                {
                    searchPredicate = searchPredicate._and(testPlanNamePredicate);
                    
                    queryParamList.add("%" + CommonUtils.escapeSearchText(testPlanName, '!') + "%");
                }
            }
        }
        
        // 6. TestPlan UUIDs
        if ((vTestPlanUUIDs != null&& vTestPlanUUIDs.length > 0) || includeUnassignedTestPlan)
        { 
            IPredicate testPlanPredicate = null;
            // The given UUIDs are copied into a growable list and "Unassigned" is appended. For
            // ["p1"] the constraint receives ["p1","Unassigned"]; with no UUIDs it receives just
            // ["Unassigned"].
            if (includeUnassignedTestPlan) {
                List<String> tempList = new ArrayList<String>();
                if (vTestPlanUUIDs != null) {
                    tempList.addAll(Arrays.asList(vTestPlanUUIDs));
                }
                tempList.add( "Unassigned");
                vTestPlanUUIDs= tempList.toArray(new String[tempList.size()]);
            }
            // The constraint is built per call for the passed query model and may return null.
            testPlanPredicate = this.getInListTestPlanConstraint(queryModel).getPredicate(vTestPlanUUIDs, queryParamList, searchQuery, false,includeArchived);

            if (testPlanPredicate != null)
            {
                searchPredicate = searchPredicate._and(testPlanPredicate);
            }
         
        }
        
        // 7. Test Phases
        if (testPhases != null && testPhases.length > 0) {
            // Token meanings: "Unassigned" matches results with no iteration, "currentIteration"
            // expands to the current iteration of each timeline, and "exclude" negates the whole
            // phase filter. Every other token is an iteration UUID.
            int length = testPhases.length;
            ArrayList<UUID>testPhasesList = new ArrayList<UUID>();
            
            IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
            // Fetched in full; used only to find the current iterations.
            IProjectArea projectArea = (IProjectArea) rSvc.fetchItem(projectAreaHandle, null);
            IPredicate testPhaseNullPred = null;
            boolean isExculde = false;
            for (int i = 0; i<length; i++) {
                String testPhase = testPhases[i];
                if (testPhase.equalsIgnoreCase("Unassigned")) {
                    testPhaseNullPred = queryModel.phase().iteration()._isNull();
                } 
                else if (testPhase.equalsIgnoreCase("currentIteration")) {
                    List<UUID> currentIterationIds = getAllTimeLinesCurrentIterationIds(projectArea, rSvc);
                    testPhasesList.addAll(currentIterationIds);
                }
                else if (testPhase.equalsIgnoreCase("exclude")) {
                    isExculde = true;
                }
                else {
                    testPhasesList.add(UUID.valueOf(testPhases[i]));
                }
            }
            // The in-list predicate is built only when at least one iteration id was collected.
            IPredicate testPhasePred = null;
            if (testPhasesList.size() >0) {
                testPhasePred = CommonUtils.getBoundInListUUIDPredicate(queryModel.phase().iteration().itemId(), testPhasesList.toArray(new UUID[testPhasesList.size()]), queryParamList, searchQuery);
            }
            
            // Iteration ids and "Unassigned" together are ORed. With only "Unassigned", the null
            // test is used alone.
            if (testPhaseNullPred != null && testPhasePred != null) {
                testPhasePred= testPhasePred._or(testPhaseNullPred);
            }
            else if (testPhasePred == null) {
                testPhasePred = testPhaseNullPred;
            }
            
            // Negates the phase filter. If "exclude" is the only token, testPhasePred is still
            // null here and nothing is negated. A plain negation would also drop results
            // with no iteration, so unless "Unassigned" was itself excluded, those results are
            // added back.
            if (isExculde && testPhasePred != null) {
                testPhasePred = testPhasePred._not();
                // Example: ["A","exclude"] gives NOT(iteration in [A]) OR iteration is null.
                // ["A","Unassigned","exclude"] gives NOT(iteration in [A] OR iteration is null).
                if (testPhaseNullPred == null) {
                    testPhasePred = testPhasePred._or(queryModel.phase().iteration()._isNull());
                }

            }
            
            
            if (testPhasePred != null) {
                searchPredicate = searchPredicate._and(testPhasePred);
            }
        }
        
        //8. Channels
        if (channelIds != null && channelIds.length > 0) {
            // "-1" selects results with no channel; every other entry is a channel UUID.
            ArrayList<UUID> channelIdList = new ArrayList<UUID>();
            
            boolean includeNoUnassignedChannel = false;
            
            for (String channelId : channelIds) {
                if (channelId.equals("-1")) {
                   includeNoUnassignedChannel = true;
                }
                else {
                    channelIdList.add(UUID.valueOf(channelId));
                }
            }
            // The in-list predicate is built even when "-1" was the only entry, in which case the
            // id array is empty.
            IPredicate channelPred =  CommonUtils.getBoundInListUUIDPredicate(queryModel.channels().itemId(), channelIdList.toArray(new UUID[channelIdList.size()]), queryParamList, searchQuery);
            if (includeNoUnassignedChannel) {
                channelPred = channelPred._or(queryModel.channels()._isEmpty());
            }
            searchPredicate = searchPredicate._and(channelPred);
        }
        
        //9. Build Records
        if (buildRecordNameText != null) {
            // Contains match on the build record name. The value is bound even when the text is
            // the unassigned marker.
            IPredicate buildRecordPred = queryModel.buildRecord().name()._ignoreCaseLike(searchQuery.newStringArg(), '!');
            queryParamList.add("%" + CommonUtils.escapeSearchText(buildRecordNameText, '!') + "%");
            // The unassigned marker also matches results that have no build record.
            if (RestUtils.isUnassignedValue(buildRecordNameText, false)) {
                buildRecordPred= buildRecordPred._or(queryModel.buildRecord()._isNull());
            }
            // notContains negates the match. For named text, results without a build record are
            // added back.
            if (buildRecordNameComparator != null && buildRecordNameComparator.equals("notContains")) {
                buildRecordPred = buildRecordPred._not();
                if (!RestUtils.isUnassignedValue(buildRecordNameText, false)) {
                    buildRecordPred = buildRecordPred._or(queryModel.buildRecord()._isNull());
                }
            }
            searchPredicate = searchPredicate._and(buildRecordPred);
        }
        
        //10. Started
        if (startFrom != null) {
            // The start range is half open: startFrom is inclusive and startTo is exclusive.
            searchPredicate = searchPredicate._and(queryModel.startTime()._gtOrEq(searchQuery.newLongArg()));
            queryParamList.add(startFrom);
        }
        
        if (startTo != null) {
            searchPredicate = searchPredicate._and(queryModel.startTime()._lt(searchQuery.newLongArg()));
            queryParamList.add(startTo);
        }
        
        //11. Completed
        if (isCompleted != null) {
            // An end time of 0 marks an unfinished result. Completed means an end time above 0,
            // and not completed means exactly 0. With isCompleted true, completedFrom 100 and
            // completedTo 200, end times 100 to 199 pass.
            if (isCompleted == true) {
                //get completed only
                searchPredicate = searchPredicate._and(queryModel.endTime()._gt(searchQuery.newLongArg()));
                queryParamList.add(0L);
                //look for any endTime in range
                if (completedFrom != null) {
                    searchPredicate = searchPredicate._and(queryModel.endTime()._gtOrEq(searchQuery.newLongArg()));
                    queryParamList.add(completedFrom);
                }
                
                if (completedTo != null) {
                    searchPredicate = searchPredicate._and(queryModel.endTime()._lt(searchQuery.newLongArg()));
                    queryParamList.add(completedTo);
                }
            }
            else {
                //get not completed
                searchPredicate = searchPredicate._and(queryModel.endTime()._eq(searchQuery.newLongArg()));
                queryParamList.add(0L);
            }
        }
        else {

            // Without isCompleted, a completedTo bound also requires an end time above 0, so
            // unfinished results do not pass as finished before the bound. A lone completedFrom
            // adds no such test.
            if (completedFrom != null) {
                searchPredicate = searchPredicate._and(queryModel.endTime()._gtOrEq(searchQuery.newLongArg()));
                queryParamList.add(completedFrom);
            }
            
            if (completedTo != null) {
                searchPredicate = searchPredicate._and(queryModel.endTime()._lt(searchQuery.newLongArg()));
                queryParamList.add(completedTo);
                //only get completed (ie in range not live)
                searchPredicate = searchPredicate._and(queryModel.endTime()._gt(searchQuery.newLongArg()));
                queryParamList.add(0L);
            }
            
        }
        //12. Modified
        if (modifiedFrom != null) {
            // Millisecond values are wrapped in Timestamp for the date-time arguments; the range
            // includes modifiedFrom and excludes modifiedTo.
            searchPredicate = searchPredicate._and(queryModel.modified()._gtOrEq(searchQuery.newDateTimeArg()));
            queryParamList.add(new Timestamp(modifiedFrom));
        }
        
        if (modifiedTo != null) {
            searchPredicate = searchPredicate._and(queryModel.modified()._lt(searchQuery.newDateTimeArg()));
            queryParamList.add(new Timestamp(modifiedTo));
        }
        
        //13. ModifiedBy

        if (modifiedBy != null)
        {
            searchPredicate = searchPredicate._and(queryModel.modifiedBy().name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
            queryParamList.add("%" + CommonUtils.escapeSearchText(modifiedBy, '!') + "%");
        }
        //14. Weight
        if (weightComparatorType != null && weightComparatorValue > -1) {
            // The comparator string is mapped to an operator. Any unmapped operator raises a
            // localized error that names the weightComparator parameter.
            switch (NumericComparator.fromOperator(weightComparatorType)) {
            case EQUAL:
                searchPredicate = searchPredicate._and(queryModel.weight()._eq(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;
            case GREATER_THAN:
                searchPredicate = searchPredicate._and(queryModel.weight()._gt(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;
            case GREATER_THAN_OR_EQUAL:
                searchPredicate = searchPredicate._and(queryModel.weight()._gtOrEq(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;
            case LESS_THAN:
                searchPredicate = searchPredicate._and(queryModel.weight()._lt(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;
            case LESS_THAN_OR_EQUAL:
                searchPredicate = searchPredicate._and(queryModel.weight()._ltOrEq(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;

            default:
                throw new TeamRepositoryException(com.ibm.rqm.planning.service.internal.rest.Messages
                    .getClientString("Planning_InvalidNumericComparator", new Object[] { weightComparatorType, "weightComparator" }));
            }
            
        }
        
        //15. Custom attributes
        if (customAttrParams != null) {
            // Result-level extension models are set before the predicate is appended, and the item
            // scope follows the model type. Any other model type sets the models but adds no
            // custom attribute filter.
            customAttrParams.setExtensionQueryModels(queryModel.intExtensions(), queryModel.mediumStringExtensions(), queryModel.stringExtensions(), queryModel.timestampExtensions());
            
            if (queryModel instanceof BaseExecutionResultQueryModel.ExecutionResultQueryModel) { 
                searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams, getItemScope());
            } else if (queryModel instanceof BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel) {
                searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams, ItemScope.TESTSUITE_RESULT_LITERAL);
            }
        }
        
        return searchPredicate;
    }

    /**
     * Finds the result groups that the group factory query relates to the given result, binding
     * the result and then the project area. A null result throws IllegalArgumentException.
     */
    public IExecutionResultGroup[] findAllExecutionResultGroupByExecutionRecord(IExecutionResult er, 
        boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        if (er != null)
        {
            IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(
                ergQueryFactory.createAllExecResultGroupQueryByExecutionRecord(includeArchived),
                new Object[] { er, projectArea }, 1000);

            List<IItem> results = getAllItemsForPages(page);
            
            return results.toArray(new IExecutionResultGroup[results.size()]);
        }
        else
        {
            throw new IllegalArgumentException("Execution Result must not be null");
        }
    }
    
    /**
     * A result counts as locked when its own flag is set, or when any result group found for it is
     * locked. With no groups, only its own flag counts.
     */
    @Override
    public boolean isLocked(IExecutionResult er,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (er.isLocked()) {
            return true;
        }
        
        // Archived groups are included in this lookup.
        IExecutionResultGroup[] parent = findAllExecutionResultGroupByExecutionRecord(er, true, projectArea);
        
        if (parent.length == 0) {
            //parentless er we don't care
            return false;
        } else if (parent.length == 1) {
            return parent[0].isLocked();
        }
        
        //multiple parents: locked if any of them is locked
        log.warn(com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("ExecutionResultRestService.40"));
        for (IExecutionResultGroup erg:parent) {
            if (erg.isLocked()) {
               return true;
            }
        }
        
        //by this time we should have checked all parents and they and the result are unlocked
        //so we will say the result is not locked.
        return false;
    }

    /**
     * Answers from the groups' side: a result can be unlocked only when no group found for it is
     * locked. Its own lock flag is not consulted.
     */
    @Override
    public boolean isUnlockable(IExecutionResult er,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        
        IExecutionResultGroup[] parent = findAllExecutionResultGroupByExecutionRecord(er, true, projectArea);
        
        if (parent.length == 0) {
            //parentless er we don't care
            return true;
        } else if (parent.length == 1) {
            return !parent[0].isLocked();
        }
        
        //multiple parents: not unlockable if any of them is locked
        log.warn(com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("ExecutionResultRestService.40"));
        for (IExecutionResultGroup erg:parent) {
            if (erg.isLocked()) {
               return false;
            }
        }
        
        //by this time we should have checked all parents and they are unlocked
        //so we will say the result is unlockable.
        return true;
    }
    /**
     * Counts the unarchived results of a versioned script in a project area whose step-result
     * update status equals the enum value bound below, and reports whether any exist.
     */
    public boolean isStepMergePendingForScript(UUID versionedScriptItemId,  UUID projectAreaItemId) throws TeamRepositoryException {

        //count the execution results of the script whose step merge is pending
        List<Object> queryParamList = new ArrayList<Object>();
        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY .newInstance(queryModel);
        // Selects only a count, so at most one row is read.
        query.select(query.count(queryModel.itemId()));
        
        IPredicate predicate = queryModel.vScript().itemId()._eq(query.newUUIDArg());
        queryParamList.add(versionedScriptItemId);
        predicate = predicate._and(queryModel.processArea().projectArea().itemId()._eq(query.newUUIDArg()));
        queryParamList.add(projectAreaItemId);
        predicate = predicate._and(queryModel.stepResultsUpdateStatus()._eq(query.newEnumArg()));
        // The status is bound as Integer 1 for the enum argument.
        queryParamList.add(Integer.valueOf(1));
        predicate = predicate._and(queryModel.archived()._eq(query.newBooleanArg()));
        queryParamList.add(false);
        
        query.filter(predicate);
        IQueryService qsvc = (IQueryService) this.getService(IQueryService.class);
        IDataQueryPage page = qsvc.queryData(query, queryParamList.toArray(new Object[queryParamList.size()]), 1);
        
        // An empty page and a count of 0 both mean nothing is pending.
        if (page.getResultSize() > 0) {
            IDataRow  row = page.getRow(0);
            int count = row.getInt(0);
            if (count > 0) {
                return true;
            }
            else
                return false;

        } else
            return false;
    }
    
    /**
     * Resolves the script by id through the script REST service. Only a single match is checked,
     * so no match or several matches both answer false.
     */
    public boolean isStepMergePendingForScriptId(String id,  UUID projectAreaItemId) throws TeamRepositoryException {
        IManualExecutionScriptRestService.ParamsGetExecutionScripts params = new IManualExecutionScriptRestService.ParamsGetExecutionScripts();
        params.projectAreaItemId = projectAreaItemId.getUuidValue();
        params.id = id;
        IManualExecutionScriptRestService service = (IManualExecutionScriptRestService) this.getService(IManualExecutionScriptRestService.class);
        IVersionedExecutionScript[] scripts= service.getExecutionScripts(params);

        if (scripts != null && scripts.length == 1) {
            return isStepMergePendingForScript(scripts[0].getItemId(), projectAreaItemId);
        } else
            return false;
    }
    
    /**
     * One-off repair that moves result-to-machine associations onto executed-on lab resource
     * references. It takes them from legacy links and from the plain machine text field, and
     * returns how many results were changed.
     */
    @Deprecated
    public int internalRepairResultHostnameLink()
		    throws TeamRepositoryException {
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
				.getServiceLibrary(ILinkServiceLibrary.class);
		// The running count is kept at index 0. Each increment inserts a new count at the front
		// instead of replacing the old one, so get(0) reads the latest value while the list grows
		// by one entry per change.
		final List<Integer> statisticsList = new ArrayList<Integer>(1);
		statisticsList.add(0);

		ILinkCollection links = (ILinkCollection) linkSvc
						.findUnregisteredLinks("com.ibm.rqm.execution.linktype.resultmachine");
		
		log.info(links.size() + " Legacy links found from Result to machine");
		
		Iterator iterator = links.iterator();
		while (iterator.hasNext()) {
		      ILink link = (ILink) iterator.next();
		      try {
		        // Any exception, including a cast or fetch error, is logged as a warning, and the
		        // loop continues with the next link.
		        IItemHandle erH = (IItemHandle)link.getSourceRef().resolve();
		        LabResourceHandle machineH = (LabResourceHandle)link.getTargetRef().resolve();
		        // A result is updated only when the linked machine still exists.
		        if (rSvc.itemExists(machineH))
		        {
		          IExecutionResult result = (IExecutionResult) rSvc.fetchItem(
		        		  erH, null);
		          result = (IExecutionResult) result.getWorkingCopy();
		          result.setExecutedOn(machineH);
		          result.setMachine(null);
		          rSvc.saveItemInTxn(result);
		          statisticsList.add(0, Integer.valueOf(((Integer) statisticsList.get(0)).intValue() + 1));
		        }
		    } catch (Exception e) {
		        log.warn(e.getMessage());
		      }
		    	// The link is deleted whether or not the result was updated.
		    	linkSvc.deleteLink(link);
		}

		links.clear();

		// Machines are matched by project area and by case-insensitive name.
		BaseLabResourceQueryModel.LabResourceQueryModel machineModel = BaseLabResourceQueryModel.LabResourceQueryModel.ROOT;
		IItemQuery machineQuery = IItemQuery.FACTORY.newInstance(machineModel);
		machineQuery.filter(machineModel.family().projectArea()._eq(machineQuery.newItemHandleArg())._and(
		        machineModel.name()._ignoreCaseLike(machineQuery.newStringArg())));

		final IQueryService qSvc = getService(IQueryService.class);
		
	    BaseExecutionResultQueryModel.ExecutionResultQueryModel resultModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
	    IItemQuery resultQuery = IItemQuery.FACTORY.newInstance(resultModel);
	    // Selects unarchived results that still have a machine text value.
	    resultQuery.filter(resultModel.machine()._isNull()._not()._and(resultModel.archived()._isFalse()));
		IItemQueryPage resultPage = qSvc.queryItems(resultQuery, new Object[] {}, 512);
		
		List<IItemHandle> results = resultPage.getItemHandles();
		// Cache of machine handles keyed by project area UUID and hostname; the visitor fills it.
		final Map<String, LabResourceHandle> labResourceMap = new HashMap<String, LabResourceHandle>(100);
		ItemsVisitor resultsVisitor = new ItemsVisitor() {

			public void processItems(IItem[] items)
					throws TeamRepositoryException {
				for (IItem item : items) {
					// process the results in the batch
					IExecutionResult result = (IExecutionResult) item;
					// Blank machine text is skipped.
					String hostname = result.getMachine();
					if (hostname == null || hostname.trim().length() == 0)
						continue;

					hostname = hostname.trim();
					// The trimmed value "localhost" is cleared and counted without any machine
					// lookup.
					if (hostname.equals("localhost")) {
						result = (IExecutionResult) result.getWorkingCopy();
						result.setMachine(null);
						rSvc.saveItemInTxn(result);
						statisticsList.add(0, ((Integer) statisticsList.get(0)) + 1);
						continue;
					}
					
					//Try to match with the name
					IProcessAreaHandle projectArea = null;
					IProcessAreaHandle processAreaH = result.getProcessArea();
					// The machine query is scoped by project area, so a team area is first
					// resolved to its project area.
					if (! (processAreaH instanceof IProjectAreaHandle)) {
						projectArea = ProcessAreaRepository
						.make(
								getRepositoryItemService())
						.read(
								processAreaH,
								new String[] { ProcessAreas.Properties
										.projectArea() });
					} else {
						projectArea = processAreaH;
					}
					
					// Hostnames are cached per run so that each distinct name is queried once.
					// Only hits are cached, so a hostname with no machine is queried again for
					// every result that carries it. The cache is keyed by project area and
					// hostname.
					String cacheKey = projectArea.getItemId().getUuidValue() + "/" + hostname; //$NON-NLS-1$
					LabResourceHandle machineH = labResourceMap.get(cacheKey);
					if (machineH == null) {
						// Page size 1: the first machine with a matching name is used.
						IItemQueryPage machinePage = qSvc.queryItems(
								machineQuery,
								new Object[] { projectArea, hostname }, 1);
						
						List<IItemHandle> machines = machinePage.getItemHandles();
						if (machines.size() > 0) {
							machineH = (LabResourceHandle) machines.get(0);
							labResourceMap.put(cacheKey, machineH);
						}
					}

					// A matched result is saved with the machine reference set and its machine
					// text cleared. Unmatched results are left as they were.
					if (machineH != null) {
						result = (IExecutionResult) result.getWorkingCopy();
						result.setExecutedOn(machineH);
						result.setMachine(null);
						rSvc.saveItemInTxn(result);
						statisticsList
								.add(0, ((Integer) statisticsList.get(0)) + 1);
						continue;
					}
					
				}
			}

		};
		
		labResourceMap.clear();
		// The visitor runs only here, after the cache was cleared.
		resultsVisitor.fetchAndProcess(results.toArray(new IItemHandle[results.size()]),rSvc);
		return statisticsList.get(0);
	}

    public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException {
        return (IApprovalItem) item;
    }

    /**
     * Fetches the current item when no state id is given, and the exact state identified by
     * stateId otherwise.
     */
    public IItem getItem(UUID itemId, UUID stateId)
            throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IExecutionResultHandle erH = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(itemId, stateId);
        return stateId == null ?
                rSvc.fetchItem(erH, null) : (IItem) rSvc.fetchState(erH, null);
    }

    public String getLinkTypeId() {
        return "com.ibm.rqm.process.linktype.testcaseResultApproval";
    }

    /**
     * Looks up the workflow state info for the result's workflow state. An unknown state raises a
     * localized error that names the state id.
     */
    public StateInfo getWorkflowStateInfo(IProjectAreaHandle projectAreaHandle,
            IApprovalItem approvalItem) throws TeamRepositoryException {

        IWorkflowService service = getService(IWorkflowService.class);

        String stateId = ((IExecutionTaskResult)approvalItem).getWorkflowState();
        StateInfo stateInfo = service.getStateInfo(projectAreaHandle,
                IWorkflowService.WorkflowType.TESTCASERESULT.name(), stateId);

        if (stateInfo == null) {
            String message = com.ibm.rqm.planning.service.internal.Messages.getClientString(
                    "Planning_WorkflowService_3",//$NON-NLS-1$
                    new Object[] {stateId});
            throw new TeamRepositoryException(message);
        }

        return stateInfo;
    }

    /**
     * Uses the full state already carried by the handle when there is one; otherwise it fetches
     * just the archived property.
     */
    public boolean isArchived(IItemHandle itemH)
            throws TeamRepositoryException {
        IExecutionTaskResult taskResult = (IExecutionTaskResult)itemH.getFullState();
        if (taskResult == null) {
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            taskResult = (IExecutionTaskResult) rSvc.fetchItem(itemH,
                    new String[] {IExecutionTaskResult.ARCHIVED_PROPERTY});
        }
        return taskResult.isArchived();
    }

    /**
     * ExecutionResults are not versionable.
     * @return false
     */
    public boolean isVersionable() throws TeamRepositoryException {
        return false;
    }

    /**
     * Saves a stored result again, without changes, through the normal save path. The asserts only
     * run when assertions are enabled, and gcConfigValue is not used.
     */
    public IItem dummySave(IItem item, String gcConfigValue) throws TeamRepositoryException {
        assert !item.isWorkingCopy();
        assert item instanceof IExecutionResult;
        return save((IExecutionResult)item.getWorkingCopy(), false);
    }

    /**
     * Same as dummySave, except that an e-signature record is added to the working copy before
     * saving.
     */
    public IItem dummySaveWithSignatureRecord(IItem item, String esignAction, String esignComment, String esignInfo, long signed, String gcConfigValue) throws TeamRepositoryException {
        assert !item.isWorkingCopy();
        assert item instanceof IExecutionResult;
        IExecutionResult executionResult = (IExecutionResult) getApprovalItem(item);
        executionResult = (IExecutionResult) executionResult.getWorkingCopy();
        executionResult.addESignatureRecord(createESignatureRecord(esignAction, esignComment, esignInfo, signed));
        return save(executionResult, false);
    }

    public String getWorkflowType() {
        return IWorkflowService.WorkflowType.TESTCASERESULT.name();
    }

    /**
     * Moves a result to a target workflow state through the process advisors of the result save
     * operation. It returns null when the result is already in that state, or when the operation
     * is vetoed without a report. Otherwise it returns the saved result.
     */
    public IItem invokeTriggers(IItem item, final String workflowAction, final String targetState, String gcConfigValue)
            throws TeamRepositoryException {

        // The item is read again by its id and state id, and a working copy is taken.
        final IExecutionResult result = (IExecutionResult)getItem(item.getItemId(), item.getStateId()).getWorkingCopy();
        String state = result.getWorkflowState();

        // Nothing to do when the result is already in the target state.
        if (state.equals(targetState)) {
            return null;
        }

        SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>();

        saveParams.setItem(result);
        // The attributes give the advisors the current state, the action and the workflow type,
        // and the operation is marked as a trigger.
        saveParams.addAttribute("state", state);
        saveParams.addAttribute("workflowAction", workflowAction);
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name());
        saveParams.setOperationTrigger(true);

        IProcessServerService processServerService = (IProcessServerService)getService(IProcessServerService.class);
        IProcessArea processArea = ProcessAreaRepository.make(
                getRepositoryItemService()).read(
                        result.getProcessArea(), new String[]{});
        IServerProcess serverProcess = processServerService.getServerProcess(processArea);
        final List<String> actions = new ArrayList<String>();

        try {
            // adviseAndExecute runs the advisors and then run. saveParams is shared, so run can
            // replace its item with the saved result.
            serverProcess.adviseAndExecute(
                new AdvisableOperation(
                    "com.ibm.rqm.execution.result.save", saveParams, processArea) { //$NON-NLS-1$
                    public IOperationReport run(IBehaviorConfiguration configuration,
                            IProgressMonitor monitor) throws TeamRepositoryException {

                        // this cannot run the trigger again. it's the save. set the state directly
                        result.setWorkflowState(targetState);

                        // The auto-lock setting for the target state may lock or unlock the
                        // result; any other action leaves the flag unchanged.
                        AutoLockUtil autoLockUtil = new AutoLockUtil(processArea, processServerService);
                        AutoLockUtil.AutoLockAction lockAction = autoLockUtil.getAutoLockAction(
                                IWorkflowService.WorkflowType.TESTCASERESULT.name(), targetState);

                        switch (lockAction) {
                        case LOCK:
                            result.setLocked(true);
                            break;
                        case UNLOCK:
                            result.setLocked(false);
                            break;
                        default:
                            break;
                        }

                        IColumnMappingService columnMapper =
                            (IColumnMappingService)getService(IColumnMappingService.class);
                        // Required categories are checked before the save.
                        columnMapper.assertRequiredCategoriesAreSet(result, IColumnMappingService.ArtifactType.EXECUTIONRESULT,
                        		processArea.getProjectArea());


                        // The "edit" action is recorded inside run, so getActions reports it only
                        // after run has executed.
                        actions.add("edit");

                        // Saved with the plain save of the enclosing service, so no workflow
                        // triggers run again.
                        IExecutionResult _result = ExecutionResultService.this.save(result, false);
                        saveParams.setItem(_result);
                        return null;
                    }
                    public String[] getActions() throws TeamRepositoryException
                    {
                        return actions.toArray(new String[actions.size()]);
                    }
                });
        } catch (TeamOperationCanceledException tpe) {
            // A canceled operation that has a report is rethrown to the caller.
            IOperationReport report = tpe.getReport();
            if (report != null) {
                throw tpe;
            }
            // else the trigger vetoed the op and it has no report
            return null;
        }

        // The saved result that run placed into saveParams.
        return saveParams.getItem();
    }

    /**
     * During an update of an execution result name by a user,
     * this method is called to find whether another artifact has the same name.
     */
    protected boolean doesAnotherArtifactExistWithThisName(
            IProjectAreaHandle projectAreaHandle, IItem item, String newName)
            throws TeamRepositoryException {

        // Searches results with the same name. The loop returns false on reaching the item's own
        // id, and returns true if it ends after seeing at least one other match.
        IExecutionResult itemresult = (IExecutionResult) item;
        IExecutionResult[] executionResults = findAllExecutionResultsByName(
                newName, false, projectAreaHandle);

        boolean duplicatedFound = false;
        for (IExecutionResult executionResult : executionResults) {
            if (itemresult.getItemId().equals(executionResult.getItemId())) {
                return false;
            }
            duplicatedFound = true;
        }
        return duplicatedFound;
    }

    /**
     * During creation or update of this execution result,
     * this method is called to generate a unique name based on the given name.
     */
    @Override
    public java.lang.String nameUniquenessConstraintForNewResult(
            com.ibm.team.process.common.IProjectAreaHandle projectAreaHandle,
            java.lang.String newName) throws TeamRepositoryException {

        // A null name stays null.
        if (newName == null) {
            return null;
        }

        String generatedName = newName;

        IArtifactNameUniquenessConfigService nameUService = (IArtifactNameUniquenessConfigService) getService(IArtifactNameUniquenessConfigService.class);

        // A new name is generated only when uniqueness is active for results and the name is
        // already in use.
        if (NameUniquenessUtils.activeUniquessNameContraint(nameUService,
                                                            projectAreaHandle,
                                                            IExecutionResult.ITEM_TYPE.getName())) {

            IExecutionResult[] executionResults = findAllExecutionResultsByName(newName, false, projectAreaHandle);

            if (executionResults != null && executionResults.length > 0) {

                IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
                IServerQueryService sqSvc = (IServerQueryService) getService(IServerQueryService.class);

                IItemQueryModel model = getQueryModel();
                ISingleItemQueryModel projectAreaModel = getProjectAreaQueryModel();
                IStringField nameField = getQueryModelNameField();


                generatedName = NameUniquenessUtils.generateUniqueName(model, projectAreaModel, nameField, sqSvc,
                        rSvc, projectAreaHandle, newName, IExecutionResult.ITEM_TYPE);

                // Conservative trim on the generated name again
                if (!(Util.isSmallString(generatedName))) {
                    // If the generated name is not a small string, the base name is cut to 240
                    // characters and a unique name is generated again from it.
                    String tempNewName = Util.trim(generatedName, 240);
                    generatedName = NameUniquenessUtils.generateUniqueName(model, projectAreaModel, nameField, sqSvc,
                            rSvc, projectAreaHandle, tempNewName, IExecutionResult.ITEM_TYPE);
                }
            }
        }
        return generatedName;
    }


    /**
     * Returns handles of the execution results modified since the given date
     * @param includeArchived - whether to include archived items or not
     */
    public IExecutionResultHandle[] findAllExecutionResultHandlesByModifiedSince(IProjectAreaHandle projectArea,
            IConfiguration notInConfig, Date date, boolean includeArchived) throws TeamRepositoryException {
        // The factory fills params while it builds the query, so their order matches its
        // arguments.
        List<Object> params = new ArrayList<Object>(5);
        IItemQuery itemQuery = queryFactory.createExecutionResultsByModifiedSinceQuery(projectArea, notInConfig, date, includeArchived, params);
        IItemQueryPage pg = getQueryService().queryItems(itemQuery, params.toArray(), Integer.MAX_VALUE);
        List<IItemHandle> results = getAllItemHandlesForPages(pg);
        return results.toArray(new IExecutionResultHandle[results.size()]);
    }

    private static IItemQuery createResultsToArchiveQuery() {
        // Query for unarchived in-progress results last modified before a given time
        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate predicate = queryModel.modified()._lt(query.newDateTimeArg());
        predicate = predicate._and(queryModel.archived()._isFalse());
        // The in-progress id is a literal in the query, which leaves the modified time as the only
        // argument.
        predicate = predicate._and(queryModel.state().id()._eq(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()));
        query.filter(predicate);
        return query;
    }

	/**
	 * Archives results still in progress that were last modified before the configuration was
	 * created. It works in batches of up to 1000 handles, and each batch is saved in its own
	 * transaction.
	 */
	public void runFollowupOperation(IConfiguration conf, IProgressMonitor monitor) throws TeamRepositoryException {

		IServerQueryService queryService = getService(IServerQueryService.class);
        IItemQueryResult result = queryService.queryItems(RESULTS_TO_ARCHIVE_QUERY, new Object[] { conf.getCreationTime() });
        
        while(result.hasNext()){
            
            IItemHandle[] handles = result.nextHandles(1000);
            final IItem[] fetchedItems = getService(IRepositoryItemService.class).fetchItems(handles, IRepositoryItemService.COMPLETE);
            getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
                @Override
                public Object run() throws TeamRepositoryException {
                    for (IItem item : fetchedItems) {
                        // Handles that fetch as null are skipped.
                        if (item != null) {
                            IExecutionResult er = (IExecutionResult) item.getWorkingCopy();
                            er.setArchived(true);
                            getService(IRepositoryItemService.class).saveItem(er);
                        }
                    }
                    return null;
                }
            });
        }
	}

	
	@Override
	public IVariableName fetchVariableName(IVariableNameHandle varNameHandle) throws TeamRepositoryException {
		// Fetched from any configuration, not only the current one.
		return (IVariableName)((IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class)).fetchItemFromAnyConfiguration(varNameHandle);
	}
		
	/**
	 * Raises an archived or modified TRS event for each step result of a result. When archiving,
	 * nothing is raised if the result's previous state also belongs to another configuration.
	 */
	@Override
	public void createStepResultsEvent(IExecutionResult result, boolean isArchived) throws TeamRepositoryException {
		if (result != null) {
			IConfiguration configuration = TeamServiceContext.getCurrent().getConfiguration();
			IExecutionResult resultItem = (IExecutionResult) getRepositoryItemService().fetchItem(result, IRepositoryItemService.COMPLETE);
			// The predecessor state of the fully fetched result is checked against configurations
			// other than the current one.
			boolean previousStateInOtherConfigurations = isPreviousStateInOtherConfigurations(result, resultItem.getPredecessorState().getStateId(), configuration);
			
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			ITrsEventService trsEventService = (ITrsEventService)getService(ITrsEventService.class);

			if (!previousStateInOtherConfigurations || !isArchived) {
				IProcessAreaHandle processAreaHandle = result.getProcessArea();

				List<IExecutionElementResultHandle> stepResults = result.getStepResults();
				if (stepResults != null && !stepResults.isEmpty()) {
					for (IExecutionElementResultHandle stepResultH : stepResults) {
						IExecutionElementResult stepResult = (IExecutionElementResult) rSvc.fetchItem(stepResultH, IRepositoryItemService.COMPLETE);
						// Each step result is saved again in the transaction, and the event uses
						// the handle that save returns.
						IItemHandle handle = rSvc.saveItemInTxn(stepResult.getWorkingCopy());
						if (isArchived) {
							trsEventService.createItemArchivedEvent(handle, processAreaHandle);
						} else {
							trsEventService.createItemModifiedEvent(handle, processAreaHandle);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Marks the result as current for its build, clears the flag on the other results of the same
	 * execution record and build, and saves it. Without a build record, or when the result is
	 * already current, a working copy is only saved and a stored result is returned unchanged.
	 */
	@Override
	public IExecutionResult setCurrentForBuildAndSaveResult(IExecutionResult executionResult, final boolean isGenerateTrsEvenetForElementResult) 
			throws TeamRepositoryException {
		final IBuildRecordHandle buildRecH = executionResult.getBuildRecord();
		
		//If there is no build record or executionResult is already current in build
		if (buildRecH == null || executionResult.isCurrentForBuild()) {
			if (!executionResult.isWorkingCopy()) {
				return executionResult;
			}  else {
				return save(executionResult, isGenerateTrsEvenetForElementResult);
			}
		}
		
		// If there is a build record and it's not current
		// we have to look for other execution results current for the build record
		// and unset them.
		// The bucket lock on the execution record and build record serializes these updates.
		
		final IRepositoryItemService rSvc = getRepositoryItemService();
		final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(executionResult.getProcessArea());
		// The lock key is the execution record UUID followed directly by the build record UUID, so
		// updates for the same pair share one lock bucket.
		final String bucketLockString = new StringBuilder().append(executionResult.getExecutionRecord().getItemId().getUuidValue()).append(buildRecH.getItemId().getUuidValue()).toString();
		return ((IBucketLockService)getService(IBucketLockService.class)).runInTransactionSWithRetry(new ITransactionRunnable<IExecutionResult>() {
			@Override
			public IExecutionResult run() throws TeamRepositoryException {
				// Asks for results of the same record and build that are flagged current for the
				// build, skipping this result, with no size limit.
				List<IItem> results = getExecutionResultsByBuildRecordAndTCEROrderByEndTime(projectAreaHandle, (ITestcaseExecutionRecordHandle) executionResult.getExecutionRecord(),
						buildRecH, executionResult, true, true, false, Integer.MAX_VALUE);

				if (results != null && results.size() > 0) {

					// More than one current result is logged as an error, but all of them are
					// still cleared.
					if (results.size() > 1) {
						IBuildRecord rec = (IBuildRecord)rSvc.fetchItem(buildRecH, null); 
						ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);
						log.error(new StringBuilder().append("More than 1 result is current for build for tcer ").append(tcer.getId()).append(" : ").append(tcer.getName()).append(" for build ").append(rec.getName()).toString());
					}
					
					for (IItem item : results) {
						IExecutionResult er = (IExecutionResult) item.getWorkingCopy();
						er.setCurrentForBuild(false);
						save(er, false);
					}
				}
				IExecutionResult result = executionResult;
				// A stored result is turned into a working copy before the flag is set.
				if (!executionResult.isWorkingCopy()) {
					result = (IExecutionResult) executionResult.getWorkingCopy();
				}
				result.setCurrentForBuild(true);
				result = save(result, isGenerateTrsEvenetForElementResult);
				
				return result;
			}
		}, projectAreaHandle, IExecutionResult.ITEM_TYPE.getName(), bucketLockString); //$NON-NLS-1$
	}

	/**
	 * Recomputes which result is current for a record and build: the latest completed result,
	 * unless an in-progress result started after it ended. A missing record or build handle
	 * returns at once.
	 */
	@Override
	public void findAndUpdateCurrentForBuildAndTCER(final ITestcaseExecutionRecordHandle tcerH, final IBuildRecordHandle buildRecH, final IExecutionResult skipResult) throws TeamRepositoryException {
		if (buildRecH == null || tcerH == null) {
			return;
		}
		final IRepositoryItemService rSvc = getRepositoryItemService();
		
		ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(tcerH, null);
		final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(tcer.getProcessArea());
		
		final String bucketLockString = new StringBuilder().append(tcer.getItemId().getUuidValue()).append(buildRecH.getItemId().getUuidValue()).toString();
		((IBucketLockService)getService(IBucketLockService.class)).runInTransactionS(new ITransactionRunnable<Boolean>() {
			@Override
			public Boolean run() throws TeamRepositoryException {
				// Results currently flagged for the build, excluding skipResult.
				List<IItem> currentResults = getExecutionResultsByBuildRecordAndTCEROrderByEndTime(projectAreaHandle, tcerH, buildRecH, skipResult,
						true, true, false, Integer.MAX_VALUE);
				
				// The single latest result by end time, with the current-for-build filter turned
				// off.
				List<IItem> results = getExecutionResultsByBuildRecordAndTCEROrderByEndTime(projectAreaHandle, tcerH, buildRecH, skipResult,
						false, false, false, 1);
	

				// The single in-progress result, excluding skipResult.
				List<IItem> inProgressResults = getInProgressExecutionResultsByBuildRecordAndTCEROrderByStartTime(projectAreaHandle, tcerH, buildRecH, skipResult,
						false, 1);

				IExecutionResult inProgressResult = null;
				if (inProgressResults != null && inProgressResults.size() > 0) {
					inProgressResult = (IExecutionResult) inProgressResults.get(0);
				}
				IExecutionResult completedResult = null;
				if (results != null && results.size() > 0) {
					completedResult = (IExecutionResult) results.get(0);
				}
				
				// Example: a completed result ending at 5000 and an in-progress one starting at
				// 6000 selects the in-progress one. Had it started at 4000, the completed one
				// would stay.
				IExecutionResult er = completedResult;
				if (er == null) {
					er = inProgressResult;
				} else if (inProgressResult != null) {
					if (er.getEndTime() < inProgressResult.getStartTime()) {
						er = inProgressResult; //the inprogressResult should be chosen
					}
				}
				
				if (er != null) {
					
					IExecutionResult currentEr = null;
					if (currentResults != null && currentResults.size() > 0) {

						if (currentResults.size() > 1) {
							IBuildRecord rec = (IBuildRecord)rSvc.fetchItem(buildRecH, null);
							log.error(new StringBuilder().append("More than 1 result is current for build for tcer ").append(tcer.getId()).append(" : ").append(tcer.getName()).append(" for build ").append(rec.getName()).toString());
						}
						
						currentEr = (IExecutionResult) currentResults.get(0);
					}
					
					// Nothing changes when the first current result is already the chosen one.
					if (currentEr == null || !currentEr.sameItemId(er)) {

						IAuditEventService auditEventService = (IAuditEventService) getService(IAuditEventService.class);
						String auditMessage = CommonUtils.getAutomaticallyUpdatedMessage();
						
						if (currentResults != null && currentResults.size() > 0) {
							for (IItem currentResult : currentResults) {
								// Every other current result is unflagged before the chosen one is
								// flagged.
								if (!currentResult.sameItemId(er)) {
									doSaveAndCreateAuditEvent((IExecutionResult)currentResult, false, auditMessage, auditEventService);
								}
							}
						}
						
						doSaveAndCreateAuditEvent(er, true, auditMessage, auditEventService);
					}
				}
				return true;
			}
		}, projectAreaHandle, IExecutionResult.ITEM_TYPE.getName(), bucketLockString); //$NON-NLS-1$
	}
	
	/**
	 * Saves the flag change and writes an audit entry. The requested modified time is one
	 * millisecond after the stored one, so 1000 becomes 1001.
	 */
	private void doSaveAndCreateAuditEvent(IExecutionResult er, boolean currentForBuild, String auditMessage, IAuditEventService auditEventService) throws TeamRepositoryException {
		
		//update modified date 1 millisecond later
		Timestamp oneMillisecondLater = new Timestamp(er.modified().getTime() + 1);
		
		IExecutionResult working = (IExecutionResult) er.getWorkingCopy();
		working.setRequestedModified(oneMillisecondLater);
		working.setCurrentForBuild(currentForBuild);
		IExecutionResult newResult = save(working, false);
		auditEventService.createEvent(newResult, auditMessage);		
	}

	/**
	 * The factory fills params while it builds the query. maxSize is passed to the factory and
	 * also used as the page size.
	 */
	@Override
	public List<IItem> getExecutionResultsByBuildRecordAndTCEROrderByEndTime(IProjectAreaHandle projectAreaHandle, 
			ITestcaseExecutionRecordHandle terH, IBuildRecordHandle buildRecH, IExecutionResult skipResult,
			boolean includeCurrentInBuildQuery,
			boolean isCurrentInBuild,
			boolean includeArchived,
			int maxSize) throws TeamRepositoryException {
		List<Object> params = new ArrayList();
		IItemQuery itemQuery  = queryFactory.createExecutionResultsByBuildRecordQuery(projectAreaHandle, terH, buildRecH, skipResult, includeCurrentInBuildQuery, isCurrentInBuild, includeArchived, maxSize, params);
		IItemQueryPage pg = getQueryService().queryItems(itemQuery, params.toArray(), maxSize);	
		return getAllItemsForPages(pg);
	}
	
	/**
	 * Package-private helper. The in-progress factory query is built with its flag fixed to false,
	 * and maxSize is also used as the page size.
	 */
	List<IItem> getInProgressExecutionResultsByBuildRecordAndTCEROrderByStartTime(IProjectAreaHandle projectAreaHandle, 
			ITestcaseExecutionRecordHandle terH, IBuildRecordHandle buildRecH, IExecutionResult skipResult,
			boolean includeArchived,
			int maxSize) throws TeamRepositoryException {
		
		List<Object> params = new ArrayList();
		IItemQuery itemQuery  = queryFactory.createInprogressExecutionResultsByBuildRecordQuery(projectAreaHandle, terH, buildRecH, skipResult,  
				false, 
				maxSize, params);
		
		IItemQueryPage pg = getQueryService().queryItems(itemQuery, params.toArray(), maxSize);	
		return getAllItemsForPages(pg);
	}
	
	/**
	 * Copies a result as a new result with its own step results, references and variable ids,
	 * saves it, and then copies its related-defect links.
	 */
	public IExecutionResult cloneResult(IExecutionResult er) throws TeamRepositoryException {

		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		// The clone starts as a copy of the result, and its references are set back explicitly
		// below.
		IExecutionResult clonedResult = (IExecutionResult) SnapshotUtil.clone(er, false, rSvc, false);
		clonedResult.setVTestPlan(er.getVTestPlan());
		ExecutionRestServiceUtil.setPhaseStateReference(clonedResult, rSvc);
		clonedResult.setTestCase(er.getTestCase());
		clonedResult.setExecutionRecord(er.getExecutionRecord());

		// The quality approval data is carried over from the original to the clone.
		snapshotQualityApproval(er, clonedResult);
				
		// give the variable values new internal ids
		for (IVariableValue varVal : clonedResult.getVariableMap().values()) {
			((Helper) varVal).setInternalId(UUID.generate());
		}
		
		// Variable values and property entries get fresh internal ids, so they are not shared with
		// the original.
		for (IPropertyEntry propEntry : clonedResult.getProperties()) {
			propEntry.setInternalId(UUID.generate());
		}
		clonedResult.setVScript(er.getVScript()); // reuses the original test script

		// The content of the result itself and of each of its sections is cloned.
		cloneAllContent((EObject) clonedResult);
		List<ISection> sections = clonedResult.getSections();
		for (ISection section : sections) {
			cloneAllContent((EObject) section);
		}

		IExecutionElementResult clonedResultElement = null;
		
		// Step result handles copied from the original are dropped before the clones are added.
		if (clonedResult.getStepResults() != null && !clonedResult.getStepResults().isEmpty()) {
			clonedResult.getStepResults().clear();
		}
		
		//clone step result
		for (IExecutionElementResultHandle elrh : er.getStepResults()) {
			// Each original step result is fetched in full, cloned and saved separately, and the
			// saved clone is added.
			IExecutionElementResult resultElement = (IExecutionElementResult) rSvc.fetchItem(elrh, IRepositoryItemService.COMPLETE);
			clonedResultElement = cloneExecutionElementResult(resultElement);
			clonedResult.getStepResults().add(clonedResultElement);
		}
		// Saved with step result creation events enabled; the links are cloned after this save.
		save(clonedResult, true);
		
		// copy the links
		cloneLinks(er, clonedResult, LinkEndpoints.RESULT_RELATEDTO_DEFECT, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect"); 

		return clonedResult;
	}
	
	/**
	 * Copies a step result, gives its properties fresh internal ids, saves it, and then copies
	 * both kinds of defect links from the original to the saved copy.
	 */
	@Override
	public IExecutionElementResult cloneExecutionElementResult(
			IExecutionElementResult resultElement) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		IExecutionElementResult clonedResultElement = (IExecutionElementResult) SnapshotUtil.clone(resultElement, false, rSvc, false);
		cloneAllContent((EObject) clonedResultElement);

		for (IPropertyEntry propEntry : clonedResultElement.getProperties()) {
			propEntry.setInternalId(UUID.generate());
		}
		
		clonedResultElement = (IExecutionElementResult)TransactionUtils.saveItem(rSvc, clonedResultElement);
		cloneLinks(resultElement, clonedResultElement, LinkEndpoints.RESULT_RELATEDTO_DEFECT, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect"); 
		cloneLinks(resultElement, clonedResultElement, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT, "com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult"); 

		return clonedResultElement;
	}
	
	/**
	 * Any scope other than the execution record artifact type's ccName, including null, means test
	 * case; getParentCategoryQueryModel uses the same rule.
	 */
	public ArtifactType getParentCategoryArtifactType(String parentScope) {
		if (ArtifactType.TESTCASEEXECUTIONECORD.ccName().equals(parentScope)) {
			return ArtifactType.TESTCASEEXECUTIONECORD;
		}
		
		return ArtifactType.TESTCASE;
	}

	public ISingleItemQueryModel getParentCategoryQueryModel(String parentScope) {
		if (ArtifactType.TESTCASEEXECUTIONECORD.ccName().equals(parentScope)) {
			return ExecutionResultQueryModel.ROOT.executionRecord();
		}
		
		return ExecutionResultQueryModel.ROOT.testCase().testCase();
	}

	/**
	 * True when the given state is held by more than one configuration, or by exactly one that is
	 * not the current configuration. For example, [A] while A is current gives false, [B] gives
	 * true and [A,B] gives true. Handles that are not configuration aware give false.
	 */
	private boolean isPreviousStateInOtherConfigurations(IItemHandle itemHandle, UUID previousStateId, IConfiguration configuration) throws TeamRepositoryException {
		if (itemHandle instanceof IConfigurationAwareItemHandle) {
			IConfigurationAwareItemHandle previousConfigItemHandle = (IConfigurationAwareItemHandle) itemHandle.getItemType().createItemHandle(itemHandle.getItemId(), previousStateId);
			IConfigurationAwareRepositoryItemService configItemService = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);
			List<IConfigurationHandle> configurations = configItemService.getConfigurationsContainingState(previousConfigItemHandle, true);
			if (configurations.size() > 1 || (configurations.size() == 1 && !configurations.get(0).getItemId().equals(configuration.getItemId()))) {
				return true;
			}
		}
		return false;
	}
}
