/*
 * Manages execution result items on the server: creating them, saving them with id assignment and
 * name checks, changing their execution and workflow state, linking defects, and finding them
 * through stored or factory-built queries. activate builds the two query factories that most
 * finders depend on, and deactivate drops them, so those finders only work while the service is
 * active. createExecutionResult, setState, dummySave, dummySaveWithSignatureRecord and
 * invokeTriggers all end in save, which indexes the item and emits a created or modified event.
 * The search-predicate builders grow one AND chain and append each bound value to a parameter list
 * in the same order the query arguments are created. A repair routine and a follow-up archiving
 * job update machine references and stale in-progress results.
 */
package com.ibm.rqm.execution.service.internal;

import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.query.BaseLabResourceQueryModel;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.model.ExecutionResult;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionTaskResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseVariableNameQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.internal.query.ExecutionResultArtifact;
import com.ibm.rqm.execution.service.util.ExecutionResultPurgeHandler;
import com.ibm.rqm.execution.service.util.ExecutionResultRestoreHandler;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.Messages;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.service.util.PurgeHandler;
import com.ibm.rqm.service.util.RestoreHandler;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStateExtensions;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Service combining result persistence with the search, category, custom-attribute, id-generation
 * and stream-creation roles named by its interfaces; methods called here but not defined in this
 * class, such as computeId, indexAsync, findLinks and createLink, are inherited.
 */
public class ExecutionResultService extends TestArtifactCommon implements IExecutionResultService, ICategorizedService,
        ICustomAttributeService, IIdGeneratorService, ExecutionFrameworkConstants, IStreamCreationParticipant {

    /**
     * Builds the execution result queries used by most finders; it is set in activate and reset to
     * null in deactivate, so any finder that uses it fails with a NullPointerException outside
     * that window.
     */
    private ExecutionResultQueryFactory queryFactory;

    /**
     * Builds result group queries from both an item query factory and a data query factory; its
     * only user in this class is findAllExecutionResultGroupByExecutionRecord, and it shares the
     * activate/deactivate lifetime of queryFactory.
     */
    private ExecutionResultGroupQueryFactory ergQueryFactory;

    /**
     * Built once when the class loads and reused by every call of
     * findExecutionResultCloneByOriginState; it takes a single string argument, the snapshot
     * external id.
     */
    private static IItemQuery CLONED_RESULT_QUERY_BY_ORIGIN_STATE = createClonedResultQueryByOriginState();

    /**
     * Column key to query field lookup returned by getQueryFieldMap; every key is stored
     * lower-cased with Locale.ROOT, so a caller must lower-case the column name the same way
     * before looking it up.
     */
    private static final HashMap<String, IField> QUERY_FIELD_MAP = initQueryFieldMap();

    /**
     * Not filled anywhere in this class; getCategoryQueryFieldMap returns this same instance on
     * every call.
     */
    private static final HashMap<String, IField> CATEGORY_QUERY_FIELD_MAP = new HashMap<String, IField>();

    @Override
    public void activate() {
        // The inherited activation runs first so the base service is ready before the factories
        // are created; finders that use the factories are only usable after this method returns.
        super.activate();
        queryFactory =
                new ExecutionResultQueryFactory(BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT,
                        IItemQuery.FACTORY);
        ergQueryFactory =
                new ExecutionResultGroupQueryFactory(
                        BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT, IItemQuery.FACTORY,
                        IDataQuery.FACTORY);
    }

    @Override
    public void deactivate() {
        // The factories are dropped before the inherited deactivation runs, so this service holds
        // no query factory once it stops.
        queryFactory = null;
        ergQueryFactory = null;
        super.deactivate();
    }

    /**
     * The filter requires clonedForSnapshot to be true and the external id to equal the single
     * bound string argument; no archived or project area condition is applied, so a matching clone
     * from any project area can be returned.
     */
    private static IItemQuery createClonedResultQueryByOriginState() {

        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel =
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        query.filter(queryModel.clonedForSnapshot()._eq(Boolean.TRUE)._and(
                queryModel.externalId()._eq(query.newStringArg())));

        return query;
    }

    /**
     * Runs the factory's latest-completed query with the project area and record handle bound in
     * that order and returns the first item found, or null when there is none; which result counts
     * as latest is decided by the factory query, and includeArchived is passed straight into it.
     */
    public IExecutionResult findLatestCompletedExecResultInTER(ITestcaseExecutionRecordHandle terHandle,
            boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        IItemQuery query = queryFactory.createLatestCompletedExecResultInTER(includeArchived);
        IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[] {projectArea, terHandle},
                1);
        List<IItem> results = getAllItemsForPages(page);
        if (results != null && results.size() > 0) {
            return (IExecutionResult) results.get(0);
        }
        return null;

    }

    /**
     * Returns a handle without fetching the item, taken from the first query page only; the
     * arguments are bound as project area, execution record and state id, which must match the
     * argument order of the factory query. Null is returned when the page holds no handles.
     */
    @Override
    public IExecutionResultHandle findLastExecutionResultInTCERWithStateId(
            ITestcaseExecutionRecordHandle testcaseExecutionRecordHandle, boolean includeArchived,
            boolean includeCloneForSnapshot, IProjectAreaHandle projectAreaHandle, String stateId)
            throws TeamRepositoryException {
        IItemQuery itemQuery =
                queryFactory.createLastExecutionResultInTCERWithStateId(includeArchived, includeCloneForSnapshot);
        IItemQueryPage itemQueryPage =
                ((IQueryService) getService(IQueryService.class)).queryItems(itemQuery, new Object[] {
                        projectAreaHandle, testcaseExecutionRecordHandle, stateId }, 1);
        List<IItemHandle> itemHandles = itemQueryPage.getItemHandles();
        if (!itemHandles.isEmpty()) {
            return (IExecutionResultHandle) itemHandles.get(0);
        }
        return null;
    }

    /**
     * Binds project area, execution record and the handle to leave out, in that order, and returns
     * the first item the factory query yields or null; the ordering that makes it the next latest
     * lives in the factory query.
     */
    @Override
    public IExecutionResult findNextLatestResultInTER(ITestcaseExecutionRecordHandle executionRecordHandle,
            IExecutionResultHandle resultHandleToExclude, IProjectAreaHandle projectArea)
            throws TeamRepositoryException {
        IItemQuery query = queryFactory.findNextLatestResultInTER();
        IItemQueryPage page =
                getService(IQueryService.class).queryItems(query,
                        new Object[] { projectArea, executionRecordHandle, resultHandleToExclude }, 1);
        List<IItem> results = getAllItemsForPages(page);
        if (results != null && results.size() > 0) {
            return (IExecutionResult) results.get(0);
        }
        return null;
    }

    /**
     * Creates and saves a new result in the project area's in-progress state, owned by the
     * authenticated contributor and tied to the given record and versioned script. The returned
     * value is the item stored by save, which assigns the numeric id, so the unsaved item built
     * here never leaves the method.
     */
    public IExecutionResult createExecutionResult(IVersionedExecutionScriptHandle vScriptHandle,
            ITestcaseExecutionRecordHandle terHandle, String name, IProjectAreaHandle projectArea)
            throws TeamRepositoryException {

        IExecutionResult result = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();

        // The creation date is stamped on the new item before its other attributes; it is
        // persisted by the save at the end.
        setCreationDate(result);

        // The in-progress state is looked up per project area, so the project area must define a
        // state carrying the default in-progress id.
        result.setState(getExecutionState(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS, projectArea));
        result.setVScript(vScriptHandle);
        result.setProcessArea(projectArea);
        result.setExecutionRecord(terHandle);

        // With no script handle the script state stays unset; otherwise the script's state id, as
        // resolved by CommonUtils.resolveStateIdValue, is stored on the result.
        if (vScriptHandle != null) {
            IExecutionScript script =
                    getService(IExecutionScriptService.class).getExecutionScriptByHandle(vScriptHandle);
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            result.setScriptState(CommonUtils.resolveStateIdValue(script, rSvc));
        }

        result.setName(name);
        result.setOwner(getAuthenticatedContributor());

        return save(result);
    }

    /**
     * Uses the versioned script's own name as the result name, or null when no script is given,
     * then delegates to createExecutionResult.
     */
    public IExecutionResult createExecutionResult2(IVersionedExecutionScriptHandle script,
            ITestcaseExecutionRecordHandle terHandle, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        String name = null;
        if (script != null) {
            IVersionedExecutionScript scriptItem = (IVersionedExecutionScript) fetchItem(script);
            name = scriptItem.getName();
        }
        return createExecutionResult(script, terHandle, name, projectArea);
    }

    /**
     * Each call returns a new restore handler bound to this service.
     */
    @Override
    public RestoreHandler<IExecutionResult> getRestoreHandler() {
        return new ExecutionResultRestoreHandler(this);
    }

    /**
     * Each call returns a new purge handler bound to this service.
     */
    @Override
    public PurgeHandler<IExecutionResult> getPurgeHandler() {
        return new ExecutionResultPurgeHandler(this);
    }

    /**
     * Central persistence path: new items get an id, stored snapshot clones are refused, a new or
     * renamed item is saved through the bucket lock service with the name check, non-clones are
     * queued for full-text indexing and a created or modified event is emitted. Both save branches
     * store the working copy through TransactionUtils.saveItem and the stored item is returned.
     */
    @Override
    public IExecutionResult save(final IExecutionResult workingCopy) throws TeamRepositoryException {

        final IRepositoryItemService itemRepSvc =
                (IRepositoryItemService) getService(IRepositoryItemService.class);

        if (workingCopy.isNewItem()) {
            // Update ID
            final int id = computeId();
            // A new item receives its numeric id before anything else reads it, because the
            // execution variables handled next are updated to carry that same id.
            workingCopy.setId(id);

            IExecutionResultService resultService =
                    (IExecutionResultService) getService(IExecutionResultService.class);
            Map<String, IVariableValue> variableMap =
                    ExecutionRestServiceUtil.getExecutionVariablesFromResult(workingCopy, itemRepSvc, resultService);

            // If the result's execution variables already contain the web id key, its value is
            // replaced with the new id as text; for example id 1042 becomes the variable value
            // "1042". Results without that key keep their variables unchanged.
            if (variableMap.containsKey("RQM_TESTCASE_RESULT_WEBID")) { //$NON-NLS-1$
                Map<String, IVariableValue> updatedVariableMap = new HashMap<String, IVariableValue>();
                updatedVariableMap.put("RQM_TESTCASE_RESULT_WEBID", //$NON-NLS-1$
                        ExecutionRestServiceUtil.newVarValue(String.valueOf(id)));

                ExecutionRestServiceUtil.updateVariablesInResult(workingCopy, false, updatedVariableMap, this,
                        itemRepSvc);
            }
        } else if (((ExecutionResult) workingCopy).isClonedForSnapshot()) {
            // An already stored item that was cloned for a snapshot cannot be saved again; the
            // check casts to the ExecutionResult model class, so the working copy must be of that
            // class.
            throw new TeamRepositoryException(Messages.getClientString("Planning_GeneralMessage_1")); //$NON-NLS-1$
        }

        // Only the projectArea property of the owning process area is fetched; the item may belong
        // to a team area, and this resolves the project area that scopes the name check and the
        // lock.
        IProcessArea processArea = (IProcessArea) itemRepSvc.fetchItem(workingCopy.getProcessArea(),
                new String[] {
                    "projectArea" //$NON-NLS-1$
                });

        final IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();

        // Stays false for new items, so every new item goes through the locked path with the name
        // check below.
        boolean nameIsSameAsBefore = false;

        // For an existing item, the stored copy is re-read with only its name property to tell
        // whether this save changes the name.
        if (!workingCopy.isNewItem()) {
            IExecutionResultHandle handle =
                    (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(
                            workingCopy.getItemId(), null);

            IExecutionResult itemBeforeSave =
                    (IExecutionResult) itemRepSvc.fetchItem(handle,
                            new String[] {
                                IExecutionResult.NAME_PROPERTY
                            });
            // A null stored name counts as the same only when the new name is null too.
            nameIsSameAsBefore = Objects.equals(itemBeforeSave.getName(), workingCopy.getName());
        }

        IExecutionResult executionResult;

        // An unchanged name needs no uniqueness check, so the item is saved directly without going
        // through the bucket lock service.
        if (nameIsSameAsBefore) {
            executionResult = (IExecutionResult) TransactionUtils.saveItem(itemRepSvc, workingCopy);
        } else {
            // A new or renamed item is saved through the bucket lock service with project area,
            // item type name and new name as arguments, so the inherited nameUniquenessConstraint
            // call and the save run in one transaction for that key.
            executionResult =
                    (IExecutionResult) getService(IBucketLockService.class).runInTransactionS(new ITransactionRunnable<IExecutionResult>() {
                        public IExecutionResult run() throws TeamRepositoryException {
                            // Items cloned for a snapshot still take the locked path but skip the
                            // uniqueness call.
                            if (!workingCopy.isClonedForSnapshot()) {
                                nameUniquenessConstraint(projectAreaHandle, workingCopy, workingCopy.getName(), false);
                            }
                            return (IExecutionResult) TransactionUtils.saveItem(itemRepSvc, workingCopy);
                        }
                    }, projectAreaHandle, IExecutionResult.ITEM_TYPE.getName(), workingCopy.getName());
        }

        // Snapshot clones are kept out of the full-text index; other results are wrapped as an
        // information artifact built from the saved item and handed to indexAsync.
        if (!workingCopy.isClonedForSnapshot()) {
            IInformationArtifact artifact =
                    new ExecutionResultArtifact(executionResult,
                            (IRepositoryItemService) getService(IRepositoryItemService.class),
                            (IContentService) getService(IContentService.class), false);
            indexAsync(artifact);

        }

        // The event kind follows the working copy's new-item flag, while the event itself is
        // raised against the saved item and its process area.
        if (workingCopy.isNewItem())
            getService(ITrsEventService.class).createItemCreatedEvent(executionResult,
                    executionResult.getProcessArea());
        else
            getService(ITrsEventService.class).createItemModifiedEvent(executionResult,
                    executionResult.getProcessArea());

        return executionResult;
    }

    /**
     * Derives the clone's external id from the origin's external id and the given item through
     * SnapshotUtil, then runs the stored clone query; the first match is returned, or null when no
     * clone exists.
     */
    public IExecutionResult findExecutionResultCloneByOriginState(String originExternalId, IItem item)
            throws TeamRepositoryException {

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        String externalId = SnapshotUtil.createSnapshotExternalId(originExternalId, item, rSvc);

        IItemQueryPage page =
                getQueryService().queryItems(CLONED_RESULT_QUERY_BY_ORIGIN_STATE, new Object[] {
                    externalId
                }, Integer.MAX_VALUE);

        List<IItem> results = getAllItemsForPages(page);
        if (results.size() > 0) {
            return (IExecutionResult) results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Looks up a default execution state by its fixed id within the given project area.
     */
    private IExecutionResultState getExecutionState(IExecutionResultStateService.DefaultExecutionState state,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {

        return getService(IExecutionResultStateService.class).findStateById(state.getId(), projectArea);
    }

    /**
     * Fetches the item through the repository service with a null property list.
     */
    private IItem fetchItem(IItemHandle handle) throws TeamRepositoryException {

        return getService(IRepositoryItemService.class).fetchItem(handle, null);
    }

    /**
     * Collects the step results whose outcome equals the given state id. The id is first resolved
     * through DefaultExecutionState.getStateById; an unknown id or a result without steps yields
     * an empty array, never null. Matching compares each step's result string with the resolved
     * state's id, so only default states can be matched.
     */
    public IExecutionElementResult[] findExecutionElementResultsForState(IExecutionResult result,
            final String stateId) throws TeamRepositoryException {

        List<IExecutionElementResultHandle> resultElements = result.getStepResults();
        final List<IExecutionElementResult> matchElements = new ArrayList<IExecutionElementResult>();
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        if (resultElements != null && !resultElements.isEmpty()) {
            final IExecutionResultStateService.DefaultExecutionState resolvedState =
                    IExecutionResultStateService.DefaultExecutionState.getStateById(stateId);
            ItemsVisitor iv = new ItemsVisitor() {

                @Override
                public void processItems(IItem[] items) throws TeamRepositoryException {

                    for (IItem step : items) {
                        IExecutionElementResult element = (IExecutionElementResult) step;
                        if (element.getResult().equals(resolvedState.getId())) {
                            matchElements.add(element);
                        }
                    }
                }
            };
            // The visitor runs only when the state resolved, because its processItems reads
            // resolvedState.getId() for every step and would throw on null; fetchAndProcess is
            // handed all step handles together with the repository service.
            if (resolvedState != null) {
                iv.fetchAndProcess(resultElements.toArray(new IExecutionElementResultHandle[resultElements.size()]),
                        rSvc);
            }
        }
        return matchElements.toArray(new IExecutionElementResult[matchElements.size()]);

    }

    /**
     * Moves the result to the project area's default paused state through setState, which saves
     * it.
     */
    public IExecutionResult pauseExecution(IExecutionResult executionResult) throws TeamRepositoryException {
        return setState(executionResult, IExecutionResultStateService.DefaultExecutionState.PAUSED.getId());
    }

    /**
     * Moves the result back to the default in-progress state through setState, which saves it.
     */
    public IExecutionResult resumeExecution(IExecutionResult executionResult) throws TeamRepositoryException {
        return setState(executionResult, IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId());
    }

    /**
     * Resolves the project area from the result's process area, finds the state with the given id
     * there, sets it on the result's working copy and stores it through save, so the id, naming
     * and event rules of save apply to state changes too.
     */
    private IExecutionResult setState(IExecutionResult executionResult, String execResultTypeId)
            throws TeamRepositoryException {
        IExecutionResultStateService resultStateSvc =
                (IExecutionResultStateService) getService(IExecutionResultStateService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessArea processArea =
                (IProcessArea) rSvc.fetchItem(executionResult.getProcessArea(), new String[] {
                    ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()
                });
        IProjectAreaHandle projectArea = processArea.getProjectArea();
        IExecutionResultStateHandle resultStateHandle =
                resultStateSvc.findStateById(execResultTypeId, projectArea);
        IExecutionResult result = (IExecutionResult) executionResult.getWorkingCopy();
        result.setState(resultStateHandle);
        return save(result);
    }

    /**
     * Selects the largest id over all execution results, with no project area or archived
     * condition; it overrides the inherited hook of the same name.
     */
    @Override
    protected IDataQuery getMaxIdQuery() {

        BaseExecutionResultQueryModel.ExecutionResultQueryModel model =
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        query.select(query.max(model.id()));
        return query;
    }

    /**
     * Links a result to a defect work item once. Existing related-to-defect links that have the
     * result as target are scanned, and if one already has this work item as its source the method
     * returns without creating a link or an audit event. Otherwise a link is created with the
     * result and the work item passed in that order, and an audit event records the defect number,
     * e.g. "Defect 57 added.".
     */
    public void linkDefect(IExecutionResultHandle handle, int defectId) throws TeamRepositoryException {

        IExecutionResult execResult =
                (IExecutionResult) getService(IRepositoryItemService.class).fetchItem(handle,
                        IRepositoryItemService.COMPLETE);

        IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
        IWorkItem wi =
                workItemServer.findWorkItemById(defectId, IWorkItem.SMALL_PROFILE, new NullProgressMonitor());

        Collection<ILink> links =
                findLinks(handle, LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(),
                        ITestArtifactCommon.EndpointType.TARGET);
        Iterator<ILink> iterator = links.iterator();
        while (iterator.hasNext()) {
            ILink link = iterator.next();
            // Links whose source does not resolve to an item handle are ignored by the duplicate
            // check.
            Object resolved = link.getSourceRef().resolve();
            if (resolved instanceof IItemHandle) {
                IItemHandle _handle = (IItemHandle) resolved;
                // Duplicates are detected by comparing the resolved source's item id with the
                // fetched work item's item id.
                if (_handle.getItemId().equals(wi.getItemId())) {
                    return;
                }
            }
        }
        createLink("com.ibm.rqm.execution.linktype.eresultrelatedtodefect", execResult, wi, //$NON-NLS-1$
                com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("Execution_Execution_Result")); //$NON-NLS-1$
        getService(IAuditEventService.class).createEvent(execResult,
                "Defect " + wi.getId() + " added."); //$NON-NLS-1$//$NON-NLS-2$

    }

    /**
     * Removes the related-to-defect link between a work item and this result. Links are looked up
     * with the work item as source; targets that do not resolve to a result handle are skipped,
     * and the first link whose target has the same UUID value as handle is deleted with an audit
     * event such as "Defect 57 removed."; nothing happens when none match.
     */
    public void removeDefect(IExecutionResultHandle handle, int defectId) throws TeamRepositoryException {

        IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
        IWorkItem wi =
                workItemServer.findWorkItemById(defectId, IWorkItem.SMALL_PROFILE, new NullProgressMonitor());

        Collection<ILink> links =
                findLinks(wi.getItemHandle(), LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(),
                        ITestArtifactCommon.EndpointType.SOURCE);
        Iterator<ILink> iterator = links.iterator();
        while (iterator.hasNext()) {
            ILink link = iterator.next();
            Object item = link.getTargetRef().resolve();
            if (!(item instanceof IExecutionResultHandle)) {
                continue;
            }
            IExecutionResultHandle result = (IExecutionResultHandle) item;
            if (result.getItemId().getUuidValue().equals(handle.getItemId().getUuidValue())) {
                getService(ILinkService.class).deleteAuditableLink(link);
                getService(IAuditEventService.class).createEvent(result,
                        "Defect " + wi.getId() + " removed."); //$NON-NLS-1$//$NON-NLS-2$
                break;
            }
        }

    }

    /**
     * Returns every result item of the project area that the factory query matches, with the
     * archived flag passed into the factory.
     */
    public IExecutionResult[] findAllExecutionResults(boolean archived, IProjectAreaHandle projectArea)
            throws TeamRepositoryException {

        IItemQueryPage page =
                getQueryService().queryItems(queryFactory.createAllExecResultQuery(archived),
                        new Object[] {
                            projectArea
                        }, Integer.MAX_VALUE);
        List<IItem> results = getAllItemsForPages(page);
        return results.toArray(new IExecutionResult[results.size()]);
    }

    /**
     * Find all the handles of execution results in project area sorted by modified desc
     */
    public IExecutionResultHandle[] findAllExecutionResultHandlesSortDesc(final boolean shouldIncludeArchived,
            final IProjectAreaHandle projectArea) throws TeamRepositoryException {
        // Builds its query inline rather than through queryFactory: results of the project area
        // ordered by modification time, newest first, collected as handles only with 512 per page.
        BaseExecutionResultQueryModel.ExecutionResultQueryModel model =
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.processArea().projectArea()._eq(query.newItemHandleArg());
        // Archived results are excluded unless the caller asks for them; with
        // shouldIncludeArchived true there is no archived condition at all.
        if (!shouldIncludeArchived) {
            predicate = predicate._and(model.archived()._eq(false));
        }
        query.orderByDsc(model.modified());
        query.filter(predicate);

        IItemQueryPage queryPage = getQueryService().queryItems(query, new Object[] {
            projectArea
        }, 512);

        List<IItemHandle> handleList = getAllItemHandlesForPages(queryPage);
        return handleList.toArray(new IExecutionResultHandle[handleList.size()]);
    }

    /**
     * Same as findAllExecutionResults but using the factory's descending-sort query variant.
     */
    public IExecutionResult[] findAllExecutionResultsSortDesc(boolean archived, IProjectAreaHandle projectArea)
            throws TeamRepositoryException {

        IItemQueryPage page =
                getQueryService().queryItems(queryFactory.createAllExecResultQuerySortDesc(archived),
                        new Object[] {
                            projectArea
                        }, Integer.MAX_VALUE);
        List<IItem> results = getAllItemsForPages(page);
        return results.toArray(new IExecutionResult[results.size()]);
    }

    /**
     * Returns results matched by the factory's by-name query, bound as project area then name; a
     * null name is refused with IllegalArgumentException before any query runs.
     */
    public IExecutionResult[] findAllExecutionResultsByName(String name, boolean archived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (name != null) {
            IItemQueryPage page =
                    getQueryService().queryItems(queryFactory.createAllExecResultQueryByName(archived),
                            new Object[] {
                                projectArea, name
                            }, 1000);
            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResult[results.size()]);
        }
        throw new IllegalArgumentException("Name must not be null"); //$NON-NLS-1$
    }

    /**
     * Returns handles of results tied to the given lab resource; unlike the owner, name and state
     * finders, a null handle raises TeamRepositoryException rather than IllegalArgumentException.
     */
    public IExecutionResultHandle[] findAllExecutionResultHandlesByMachine(LabResourceHandle adapterHandle,
            boolean archived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (adapterHandle != null) {
            IItemQueryPage page =
                    getQueryService().queryItems(queryFactory.createAllExecResultQueryByMachine(archived),
                            new Object[] {
                                projectArea, adapterHandle
                            }, 1000);
            List<IItemHandle> results = getAllItemHandlesForPages(page);
            return results.toArray(new IExecutionResultHandle[results.size()]);
        } else {
            throw new TeamRepositoryException("query for all results on specific adapter has failed");
        }
    }

    /**
     * Owner finder; the owner is bound after the project area, and a null owner is refused with
     * IllegalArgumentException.
     */
    public IExecutionResult[] findAllExecutionResultsByOwner(IContributorHandle owner, boolean archived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (owner != null) {
            Object[] parmValues = new Object[] {
                projectArea, owner
            };
            IItemQueryPage page =
                    getQueryService().queryItems(queryFactory.createAllExecResultQueryByOwner(archived), parmValues,
                            1000);
            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResult[results.size()]);
        }
        throw new IllegalArgumentException("Owner must not be null"); //$NON-NLS-1$
    }

    /**
     * State finder; the state is bound as a string after the project area, and a null state is
     * refused.
     */
    public IExecutionResult[] findAllExecutionResultsByState(String state, boolean archived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (state != null) {
            IItemQueryPage page =
                    getQueryService().queryItems(queryFactory.createAllExecResultQueryByState(archived),
                            new Object[] {
                                projectArea, state
                            }, 1000);
            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResult[results.size()]);
        }
        throw new IllegalArgumentException("State must not be null"); //$NON-NLS-1$
    }

    /**
     * Rejects a start after the end while equal times are accepted, so start 5000 with end 5000
     * runs the query and start 6000 with end 5000 throws. The times are bound after the project
     * area as boxed longs; how the bounds are compared is defined by the factory query.
     */
    public IExecutionResult[] findAllExecutionResultsByTime(long startTime, long endTime, boolean archived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (startTime > endTime) {
            throw new TeamRepositoryException(
                    "Start time should not be greater than the end time for the query to find Test Results in a given time period"); //$NON-NLS-1$
        }
        IItemQueryPage page =
                getQueryService().queryItems(queryFactory.createAllExecResultQueryByTime(archived),
                        new Object[] {
                                projectArea, startTime, endTime
                        }, 1000);
        List<IItem> results = getAllItemsForPages(page);
        return results.toArray(new IExecutionResult[results.size()]);
    }

    /**
     * A null external id returns null without querying; otherwise the first match is returned, or
     * null when nothing matches.
     */
    public IExecutionResult findExecutionResultWithExternalId(String externalId, boolean archived,
            boolean includeCloneForSnapshot, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (externalId != null) {
            IItemQueryPage page =
                    getQueryService().queryItems(
                            queryFactory.createExecResultByExternalIdQuery(archived, includeCloneForSnapshot),
                            new Object[] {
                                    projectArea, externalId
                            }, 1000);
            List<IItem> results = getAllItemsForPages(page);
            if (results.size() > 0) {
                return (IExecutionResult) results.get(0);
            }
        }
        return null;
    }

    /**
     * Id 0 is treated as no id and returns null without querying; any other value, negative ones
     * included, is queried and the first match returned.
     */
    public IExecutionResult findExecutionResultWithId(int id, boolean archived, IProjectAreaHandle projectArea)
            throws TeamRepositoryException {

        if (id != 0) {
            IItemQueryPage page =
                    getQueryService().queryItems(queryFactory.createExecResultByIdQuesry(archived),
                            new Object[] {
                                    projectArea, id
                            }, 1000);
            List<IItem> results = getAllItemsForPages(page);
            if (results.size() > 0) {
                return (IExecutionResult) results.get(0);
            }
        }
        return null;

    }

    /**
     * Returns null, not an empty array, for a null record handle, so callers must check for null;
     * otherwise all matching handles are collected.
     */
    public IExecutionResultHandle[] findExecutionResultWithTestcaseExecutionRecord(
            ITestcaseExecutionRecordHandle terHandle, boolean includeArchived, IProjectAreaHandle projectArea)
            throws TeamRepositoryException {
        if (terHandle != null) {
            IItemQueryPage page =
                    getQueryService().queryItems(
                            queryFactory.createAllExecResultQueryByTestcaseExecutionRecord(includeArchived),
                            new Object[] {
                                    projectArea, terHandle
                            }, 1000);
            List<IItemHandle> results = getAllItemHandlesForPages(page);
            return results.toArray(new IExecutionResultHandle[results.size()]);
        }
        return null;
    }

    /**
     * Like the record finder but with lastModified bound as the third argument of the factory's
     * restore query; a null record handle also returns null.
     */
    @Override
    public IExecutionResultHandle[] findExecutionResultsWithExecutionRecordRestore(
            ITestcaseExecutionRecordHandle terHandle, IProjectAreaHandle projectArea, Timestamp lastModified)
            throws TeamRepositoryException {
        if (terHandle != null) {
            IItemQueryPage page =
                    getQueryService().queryItems(
                            queryFactory.createAllExecResultQueryByTestcaseExecutionRecordRestore(),
                            new Object[] {
                                    projectArea, terHandle, lastModified
                            }, 1000);
            List<IItemHandle> results = getAllItemHandlesForPages(page);
            return results.toArray(new IExecutionResultHandle[results.size()]);
        }
        return null;
    }

    /**
     * Looks up a variable name by exact name across the repository, with no project area
     * condition. If nothing stored matches and the current transaction type is 2 or 4, the
     * variable names saved in the current transaction are fetched and compared one by one, so a
     * name created earlier in the same transaction is still found; in every other case null is
     * returned.
     */
    @Override
    public IVariableName findVariableName(String name) throws TeamRepositoryException {
        BaseVariableNameQueryModel.VariableNameQueryModel evQueryModel =
                BaseVariableNameQueryModel.VariableNameQueryModel.ROOT;

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(evQueryModel);
        IPredicate predicate = evQueryModel.name()._eq(query.newStringArg());

        query.filter(predicate);

        IItemQueryPage page =
                getService(IQueryService.class).queryItems(query, new Object[] {
                    name
                }, 1);
        List<IItem> results = getAllItemsForPages(page);
        if (results != null && results.size() > 0 && results.size() > 0) {
            return (IVariableName) results.get(0);
        }

        ITransactionService transactionService = getService(ITransactionService.class);
        IRepositoryItemService repositoryItemService =
                (IRepositoryItemService) getService(IRepositoryItemService.class);
        int currentTransactionType = transactionService.currentTransactionType();
        // look among the variable names saved in the current transaction
        if (currentTransactionType == 2 || currentTransactionType == 4) {
            List<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>();
            List<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>();
            // itemsModifiedInTxn fills the handle lists for variable names touched in this
            // transaction; each saved handle is fetched with the complete profile before its name
            // is compared.
            repositoryItemService.itemsModifiedInTxn(IVariableName.ITEM_TYPE, savedItemHandles, deletedItemHandles);
            for (IItemHandle savedItemHandle : savedItemHandles) {
                IVariableName newVariableName =
                        (IVariableName) repositoryItemService.fetchItem(savedItemHandle, IRepositoryItemService.COMPLETE);
                if (newVariableName.getName().equals(name)) {
                    return newVariableName;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Builds the column-to-field map once for QUERY_FIELD_MAP. Keys come either from literals or
     * from model feature names, and all are lower-cased with Locale.ROOT so keys do not depend on
     * the server's default locale, where rules such as Turkish dotted and dotless i would change
     * them. Several keys point at a related item's name rather than its id.
     */
    private static HashMap<String, IField> initQueryFieldMap() {

        HashMap<String, IField> queryFields = new HashMap<String, IField>();
        queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Name().getName().toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.name());
        queryFields.put("testPhases".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.phase().iteration().name());
        queryFields.put("testplan", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.vTestPlan() //$NON-NLS-1$
                .testPlan().name());
        queryFields.put("completed", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.endTime()); //$NON-NLS-1$
        queryFields.put("testcase", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase() //$NON-NLS-1$
                .testCase().name());
        queryFields.put("testscript", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT //$NON-NLS-1$
                .vScript().executionScript().name());
        queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Id().getName().toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.id());
        queryFields.put("stateids", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.state().id());//$NON-NLS-1$
        queryFields.put("buildRecordName".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.buildRecord().name());
        queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsAttempted().getName().toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsAttempted());
        queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsBlocked().getName().toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsBlocked());

        queryFields.put("pointsfail".toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsFailed());
        queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsInconclusive().getName().toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsInconclusive());
        queryFields.put("pointspass".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsPassed());
        queryFields.put("permFailedPoints".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsPermFailed());
        queryFields.put("deferredPoints".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsDeferred());
        queryFields.put("documentStateIds".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.workflowState());
        // Stored as "owneruuids" but mapped to the owner's name; getCountField swaps in the
        // owner's item id when counting.
        queryFields.put("ownerUUIDs".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.owner().name());
        // The key becomes "ter" after lower-casing and maps to the execution record's name.
        queryFields.put("TER".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executionRecord().name());
        queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Configuration().getName().toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executionRecord().configuration().name());
        queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Weight().getName().toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executionRecord().weight());
        queryFields.put("modified".toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.modified());
        queryFields.put("modifiedBy".toLowerCase(Locale.ROOT),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.modifiedBy().name());
        queryFields.put("teamArea".toLowerCase(Locale.ROOT), BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.processArea()//$NON-NLS-1$
                .name());
        queryFields.put("testCaseAtExecutionDocumentStateIds".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.historicalTestCase().workflowStateId());
        queryFields.put("testPlanAtExecutionDocumentStateIds".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.historicalTestPlan().workflowStateId());
        queryFields.put("testScriptAtExecutionDocumentStateIds".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.historicalTestScript().workflowStateId());
        queryFields.put("originator".toLowerCase(Locale.ROOT),//$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.originator().name());
        queryFields.put("locked".toLowerCase(Locale.ROOT), //$NON-NLS-1$
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.locked());

        return queryFields;
    }

    /**
     * Starts from the inherited count field and, for three columns compared without regard to
     * case, counts by item id instead of display name: originator and ownerUUIDs by contributor id
     * and testPhases by iteration id. For example "OwnerUUIDs" yields owner().itemId(), so two
     * owners with the same name are counted apart. Other columns keep the inherited field.
     */
    @Override
    public IField getCountField(String countColumn, IProjectAreaHandle projectArea) throws TeamRepositoryException {

        IField countField = super.getCountField(countColumn, projectArea);

        BaseExecutionResultQueryModel.ExecutionResultQueryModel model =
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;

        // get count based on uuid not name
        if (countColumn.toLowerCase(Locale.ROOT).equals("originator".toLowerCase(Locale.ROOT))) {
            countField = model.originator().itemId();
        } else if (countColumn.toLowerCase(Locale.ROOT).equals("ownerUUIDs".toLowerCase(Locale.ROOT))) {
            countField = model.owner().itemId();
        } else if (countColumn.toLowerCase(Locale.ROOT).equals("testPhases".toLowerCase(Locale.ROOT))) {
            countField = model.phase().iteration().itemId();
        }

        return countField;
    }

    /**
     * Returns the shared static map itself, not a copy, so a caller that changes it changes it for
     * every later caller.
     */
    @Override
    public HashMap<String, IField> getQueryFieldMap() {
        return QUERY_FIELD_MAP;
    }

    /**
     * Returns the same static map instance on each call.
     */
    @Override
    public HashMap<String, IField> getCategoryQueryFieldMap() {
        return CATEGORY_QUERY_FIELD_MAP;
    }

    /**
     * Category queries run against the execution result query model root.
     */
    @Override
    public ISingleItemQueryModel getCateogryQueryModel() {

        return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
    }

    @Override
    public IColumnMappingService.ArtifactType getCategoryArtifactType() {
        return IColumnMappingService.ArtifactType.EXECUTIONRESULT;
    }

    @Override
    public IItemQueryModel getQueryModel() {
        return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
    }

    @Override
    protected IStringField getQueryModelNameField() {
        return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.name();
    }

    @Override
    protected ISingleItemQueryModel getProjectAreaQueryModel() {
        return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.processArea().projectArea();
    }

    /**
     * Returns the execution task result model root, whereas getQueryModel and
     * getCateogryQueryModel return the execution result root.
     */
    @Override
    public ISingleItemQueryModel getISingleItemQueryModel() {
        return BaseExecutionTaskResultQueryModel.ExecutionTaskResultQueryModel.ROOT;
    }

    /**
     * Looked up from the service registry on each call.
     */
    @Override
    public IDistributedOperationService getCacheService() {
        return (IDistributedOperationService) getService(IDistributedOperationService.class);
    }

    @Override
    public ItemScope getItemScope() {
        return ItemScope.TESTCASE_RESULT_LITERAL;
    }

    /**
     * Chooses the extension table for a custom attribute type from its numeric value: 0 string, 1
     * medium string, 2 integer, 3 timestamp. Any other value returns null, so callers need a null
     * check before using the model.
     */
    @Override
    public IStateExtensions getStateExtensionsQueryModel(CustomAttributeType type) {

        switch (type.getValue()) {
            case 0:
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
     * Builds the free-text search predicate as one OR chain over names, user ids, states,
     * referenced artifacts, categories, ids and custom attributes. textArg is one caller-supplied
     * argument reused by every like clause; every other argument created here is followed by a
     * queryParams.add, and the order of creation must match the order of the parameters. '!' is
     * the escape character, matching CommonUtils.escapeSearchText(..., '!') used elsewhere in this
     * class.
     */
    @Override
    public IPredicate createTextPredicate(IQuery query, List<Object> queryParams, IProjectAreaHandle projectArea,
            IStringInputArg textArg, String textFilter, Integer intVal, Float floatVal, Boolean boolVal)
            throws TeamRepositoryException {
        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel =
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        // Result name, test phase iteration name, and the owner's and modifier's names and user
        // ids are all matched without regard to case.
        IPredicate textPredicate = queryModel.name()._ignoreCaseLike(textArg, '!');

        textPredicate =
                textPredicate._or(queryModel.phase().iteration().name()
                        ._ignoreCaseLike(textArg, '!'));
        textPredicate =
                textPredicate._or(queryModel.owner().name()._ignoreCaseLike(textArg,
                        '!'));
        textPredicate =
                textPredicate._or(queryModel.owner().userId()._ignoreCaseLike(textArg,
                        '!'));
        textPredicate =
                textPredicate._or(queryModel.modifiedBy().name()._ignoreCaseLike(textArg,
                        '!'));
        textPredicate =
                textPredicate._or(queryModel.modifiedBy().userId()._ignoreCaseLike(textArg,
                        '!'));

        // Each execution state whose display name matches the filter adds an OR on state id with
        // its own bound argument, so two matching states add two clauses and two parameters. A
        // lookup failure is swallowed so the rest of the text search still runs without state
        // matches.
        try {
            List<IExecutionResultState> rStateList =
                    ExecutionResultUtil.getResultStatesByDisplayName(textFilter,
                            getService(IExecutionResultStateService.class), projectArea);
            for (IExecutionResultState rState : rStateList) {
                IPredicate statePredicate = queryModel.state().id()._eq(query.newStringArg());
                queryParams.add(rState.getId());
                textPredicate = textPredicate._or(statePredicate);
            }
        } catch (TeamRepositoryException e) {
            // ignore
        }

        // Each workflow, for results, test plans, test cases and test scripts, whose localized
        // state name matches the filter contributes one equality clause; the plan, case and script
        // clauses use the historical link fields.
        IWorkflowService wSvc = (IWorkflowService) getService(IWorkflowService.class);
        String stateId =
                getStateKeyByLocalizedValuePart(projectArea, wSvc, IWorkflowService.WorkflowType.TESTCASERESULT,
                        textFilter);
        if (stateId != null) {
            IPredicate workflowStatePredicate = queryModel.workflowState()._eq(query.newStringArg());
            queryParams.add(stateId);
            textPredicate = textPredicate._or(workflowStatePredicate);
        }
        String testPlanStateId =
                getStateKeyByLocalizedValuePart(projectArea, wSvc, IWorkflowService.WorkflowType.TESTPLAN, textFilter);
        if (testPlanStateId != null) {
            textPredicate =
                    textPredicate._or(queryModel.historicalTestPlan().workflowStateId()._eq(query.newStringArg()));
            queryParams.add(testPlanStateId);
        }
        String testCaseStateId =
                getStateKeyByLocalizedValuePart(projectArea, wSvc, IWorkflowService.WorkflowType.TESTCASE, textFilter);
        if (testCaseStateId != null) {
            textPredicate =
                    textPredicate._or(queryModel.historicalTestCase().workflowStateId()._eq(query.newStringArg()));
            queryParams.add(testCaseStateId);
        }
        String testScriptStateId =
                getStateKeyByLocalizedValuePart(projectArea, wSvc, IWorkflowService.WorkflowType.TESTSCRIPT,
                        textFilter);
        if (testScriptStateId != null) {
            textPredicate =
                    textPredicate._or(queryModel.historicalTestScript().workflowStateId()._eq(query.newStringArg()));
            queryParams.add(testScriptStateId);
        }

        // search referenced testcase name
        IPredicate testCasePredicate =
                queryModel.testCase().testCase().name()._ignoreCaseLike(textArg, '!');
        // Referenced test cases match only while not archived; the same guard applies to scripts,
        // plans and build records, while channels must not be deleted.
        testCasePredicate = testCasePredicate._and(queryModel.testCase().archived()._isFalse());

        textPredicate = textPredicate._or(testCasePredicate);

        // search referenced test script name
        IPredicate testScriptPredicate =
                queryModel.vScript().executionScript().name()._ignoreCaseLike(textArg, '!');
        testScriptPredicate = testScriptPredicate._and(queryModel.vScript().executionScript().archived()._isFalse());

        textPredicate = textPredicate._or(testScriptPredicate);

        // search referenced vtestplan's testplan name
        IPredicate testPlanPredicate =
                queryModel.vTestPlan().testPlan().name()._ignoreCaseLike(textArg, '!');
        testPlanPredicate = testPlanPredicate._and(queryModel.vTestPlan().archived()._isFalse());

        textPredicate = textPredicate._or(testPlanPredicate);

        // search referenced build record
        IPredicate buildRecPredicate =
                queryModel.buildRecord().name()._ignoreCaseLike(textArg, '!');
        buildRecPredicate = buildRecPredicate._and(queryModel.buildRecord().archived()._isFalse());

        textPredicate = textPredicate._or(buildRecPredicate);

        // search referenced channels
        IPredicate channelPredicate =
                queryModel.channels().name()._ignoreCaseLike(textArg, '!');
        channelPredicate = channelPredicate._and(queryModel.channels().deleted()._isFalse());

        textPredicate = textPredicate._or(channelPredicate);

        // search referenced configuration name
        IPredicate configurationPredicate =
                queryModel.executionRecord().configuration().name()
                        ._ignoreCaseLike(textArg, '!');
        // The configuration name is matched with no archived condition.
        textPredicate = textPredicate._or(configurationPredicate);

        IPredicate categoryPredicate =
                queryModel.collections().name()._ignoreCaseLike(textArg, '!');
        categoryPredicate = categoryPredicate._and(queryModel.collections().archived()._isFalse());
        // A category matches only when both it and its category type are unarchived.
        categoryPredicate =
                categoryPredicate._and(queryModel.collections().categoryType().archived()._isFalse());

        textPredicate = textPredicate._or(categoryPredicate);

        // One integer argument is shared by the id and weight clauses, so a single parameter is
        // added; with intVal 12, results with id 12 or weight 12 match.
        if (intVal != null) {
            INumericInputArg numberArg = query.newIntegerArg();
            queryParams.add(intVal);
            textPredicate = textPredicate._or(queryModel.id()._eq(numberArg));
            textPredicate = textPredicate._or(queryModel.weight()._eq(numberArg));
        }

        // Custom attribute clauses are appended by the inherited helper, which adds its own
        // parameters; comments on related-to-defect links, with the result as target, are matched
        // last.
        textPredicate =
                appendCustomAttributeTextPredicate(query, queryParams, projectArea, textPredicate, textArg, textFilter,
                        intVal, floatVal, boolVal);
        textPredicate = textPredicate._or(createLinkCommentTextPredicate("com.ibm.rqm.execution.linktype.eresultrelatedtodefect", //$NON-NLS-1$
                (BaseItemHandleQueryModel.ItemHandleQueryModel) queryModel, ITestArtifactCommon.EndpointType.TARGET, textArg));

        return textPredicate;
    }

    /**
     * Public entry point that passes every argument unchanged to the private builder below and
     * returns its predicate; queryParamList receives the bound values in the order the arguments
     * were created.
     */
    @Override
    public IPredicate getExecutionResultFilterPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            IProjectAreaHandle projectAreaHandle, IProcessAreaHandle[] teamAreas, boolean includeArchived,
            boolean isArchived, boolean isPurged, int id, String name, UUID[] owners, UUID[] originators,
            String[] testedBy, String[] categories, String[] stateIds, String testCaseName, UUID[] vTestCaseUUIDs,
            String testScriptName, boolean isForNoneScript, UUID[] vScriptUUIDs, boolean includeNoneScriptUUID,
            String testPlanName, UUID[] vTestPlanUUIDs, boolean includeUnassignedTestPlan, String[] testPhases,
            String buildRecordName, String configuration, Long startFrom, Long startTo, String isCurrent,
            Boolean isCompleted, Long completedFrom, Long completedTo, Long modifiedFrom, Long modifiedTo,
            String modifiedBy, String[] documentStateIds, String weightComparator, int weightValue,
            ParamsCustomAttributes customAttrParams, String[] channelIds, UUID terItemId,
            String[] testCaseAtExecutionDocumentStateIds, String[] testPlanAtExecutionDocumentStateIds,
            String[] testScriptAtExecutionDocumentStateIds, String approval, String locked, String defects)
            throws TeamRepositoryException {
        IPredicate searchPredicate =
                getExecutionResultSearchPredicate(searchQuery, queryParamList, projectAreaHandle, teamAreas,
                        includeArchived, isArchived, isPurged, id, name, owners, originators, testedBy, categories,
                        stateIds, testCaseName, vTestCaseUUIDs, testScriptName, isForNoneScript, vScriptUUIDs,
                        includeNoneScriptUUID, testPlanName, vTestPlanUUIDs, includeUnassignedTestPlan, testPhases,
                        buildRecordName, configuration, startFrom, startTo, isCurrent, isCompleted, completedFrom,
                        completedTo, modifiedFrom, modifiedTo, modifiedBy, documentStateIds, weightComparator,
                        weightValue, customAttrParams, channelIds, terItemId, testCaseAtExecutionDocumentStateIds,
                        testPlanAtExecutionDocumentStateIds, testScriptAtExecutionDocumentStateIds, approval, locked,
                        defects);

        return searchPredicate;
    }

    /**
     * Extends the common predicate with filters only execution results have: tested-by,
     * categories, execution and workflow states, lock, test case and script, configuration,
     * record, historical states, pending approvals, current-result status and defects. Each filter
     * is ANDed in only when its argument is set, and every bound argument is matched by a
     * queryParamList entry added in the same order.
     */
    private IPredicate getExecutionResultSearchPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            IProjectAreaHandle projectAreaHandle, IProcessAreaHandle[] teamAreas, boolean includeArchived,
            boolean isArchived, boolean isPurged, int id, String name, UUID[] owners, UUID[] originators,
            String[] testedBy, String[] categories, String[] stateIds, String testCaseName, UUID[] vTestCaseUUIDs,
            String testScriptName, boolean isForNoneScript, UUID[] vScriptUUIDs, boolean includeNoneScriptUUID,
            String testPlanName, UUID[] vTestPlanUUIDs, boolean includeUnassignedTestPlan, String[] testPhases,
            String buildRecordName, String configuration, Long startFrom, Long startTo, String isCurrent,
            Boolean isCompleted, Long completedFrom, Long completedTo, Long modifiedFrom, Long modifiedTo,
            String modifiedBy, String[] documentStateIds, String weightComparator, int weightValue,
            ParamsCustomAttributes customAttrParams, String[] channelIds, UUID terItemId,
            String[] testCaseAtExecutionDocumentStateIds, String[] testPlanAtExecutionDocumentStateIds,
            String[] testScriptAtExecutionDocumentStateIds, String approval, String locked, String defects)
            throws TeamRepositoryException {
        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel =
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;

        IPredicate searchPredicate =
                getExecutionResultCommonPredicate(searchQuery, queryParamList, queryModel, projectAreaHandle,
                        teamAreas, includeArchived, isArchived, isPurged, id, name, owners, originators, testPlanName,
                        vTestPlanUUIDs, includeUnassignedTestPlan, testPhases, buildRecordName, startFrom, startTo,
                        isCompleted, completedFrom, completedTo, modifiedFrom, modifiedTo, modifiedBy, weightComparator,
                        weightValue, customAttrParams, channelIds);

        if (testedBy != null) {
            IPredicate appendTestedByPred = null;
            List<UUID> testedByIdList = new ArrayList<UUID>();
            for (String testerByUuid : testedBy) {
                // Entries accepted by RestUtils.isUnassignedValue add a testedBy-is-empty clause,
                // one fixed UUID string is replaced by the authenticated contributor's id, and any
                // other entry is parsed as a UUID. All alternatives are ORed, so an unassigned
                // entry plus U1 matches results with no tester or with tester U1, and the group is
                // ANDed once.
                if (RestUtils.isUnassignedValue(testerByUuid, true)) {
                    // handle "Unassigned" condition
                    IPredicate emptyPredicate = queryModel.testedBy()._isEmpty();
                    appendTestedByPred =
                            (appendTestedByPred == null) ? emptyPredicate : appendTestedByPred._or(emptyPredicate);
                } else if (testerByUuid.equalsIgnoreCase("_vjrTcMKqEeCaV-WrJug03Q")) { //$NON-NLS-1$
                    testedByIdList.add(getAuthenticatedContributor().getItemId());
                } else {
                    testedByIdList.add(UUID.valueOf(testerByUuid));
                }
            }
            if (testedByIdList.size() > 0) {
                IPredicate testedByPred =
                        CommonUtils.getBoundInListUUIDPredicate(queryModel.testedBy().itemId(),
                                testedByIdList.toArray(new UUID[testedByIdList.size()]), queryParamList, searchQuery);
                appendTestedByPred =
                        (appendTestedByPred == null) ? testedByPred : appendTestedByPred._or(testedByPred);
            }
            if (appendTestedByPred != null) {
                searchPredicate = searchPredicate._and(appendTestedByPred);
            }
        }

        // Category matching is delegated to the inherited appendCategoryPredicate with the result
        // artifact type and the result's collections.
        if (categories != null) {
            searchPredicate =
                    appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList,
                            queryModel, queryModel.collections(), IColumnMappingService.ArtifactType.EXECUTIONRESULT,
                            categories);
        }

        // Execution states are matched by id through a bound in-list.
        if (stateIds != null) {
            // Search with execution state
            IPredicate inListPredicate =
                    CommonUtils.getBoundInListStringPredicate(queryModel.state().id(), stateIds, queryParamList,
                            searchQuery);

            searchPredicate = searchPredicate._and(inListPredicate);

        }

        // Search by workflow state if applicable
        if (documentStateIds != null && documentStateIds.length > 0) {
            // The first workflow state starts the OR chain and each further id adds one clause and
            // one parameter, so ["s1", "s2"] gives workflowState = ? OR workflowState = ? with
            // parameters s1 then s2. An empty array adds no condition.
            IPredicate documentStatePredicate = queryModel.workflowState()._eq(searchQuery.newStringArg());
            queryParamList.add(documentStateIds[0]);
            for (int i = 1; i < documentStateIds.length; i++) {
                documentStatePredicate =
                        documentStatePredicate._or(queryModel.workflowState()._eq(searchQuery.newStringArg()));
                queryParamList.add(documentStateIds[i]);
            }
            searchPredicate = searchPredicate._and(documentStatePredicate);
        }

        // Search by locked if applicable
        if (locked != null) {
            // "locked" in any letter case keeps only locked results; every other non-null value
            // keeps only unlocked ones.
            IBooleanField lockedField = queryModel.locked();
            IPredicate lockedPredicate;
            if (locked.equalsIgnoreCase("locked")) { //$NON-NLS-1$
                lockedPredicate = lockedField._isTrue();
            } else {
                lockedPredicate = lockedField._isFalse();
            }
            searchPredicate = searchPredicate._and(lockedPredicate);
        }

        if (testCaseName != null) {
            searchPredicate =
                    searchPredicate._and(queryModel.testCase().testCase().name()._ignoreCaseLike(
                            searchQuery.newStringArg(), '!'));
            // Name filters are contains-matches: the escaped text is wrapped in percent signs, so
            // "login" becomes "%login%".
            queryParamList.add("%" + CommonUtils.escapeSearchText(testCaseName, '!') + "%"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (vTestCaseUUIDs != null && vTestCaseUUIDs.length > 0) {
            // Search by vtestcase
            IPredicate inListPredicate =
                    CommonUtils.getBoundInListUUIDPredicate(queryModel.testCase().itemId(),
                            vTestCaseUUIDs, queryParamList, searchQuery);
            searchPredicate = searchPredicate._and(inListPredicate);
        }

        // When isForNoneScript is set, the script name is ignored and only results without a
        // versioned script are kept.
        if (!isForNoneScript) {
            if ((testScriptName != null) && (testScriptName.trim().length() > 0)) {
                searchPredicate =
                        searchPredicate._and(queryModel.vScript().executionScript().name()._ignoreCaseLike(
                                searchQuery.newStringArg(), '!'));
                queryParamList.add("%" + CommonUtils.escapeSearchText(testScriptName, '!') + "%"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            // Search when None script is selected.
            searchPredicate =
                    searchPredicate._and(queryModel.vScript()._isNull());
        }
        // Script UUIDs and the no-script option are ORed into one clause, which is ANDed with any
        // script condition added above.
        IPredicate scriptUUIDPred = null;
        if (vScriptUUIDs != null && vScriptUUIDs.length > 0) {
            scriptUUIDPred =
                    CommonUtils.getBoundInListUUIDPredicate(queryModel.vScript().itemId(),
                            vScriptUUIDs, queryParamList, searchQuery);
        }
        if (includeNoneScriptUUID) {
            IPredicate p = queryModel.vScript()._isNull();
            scriptUUIDPred = (scriptUUIDPred != null) ? scriptUUIDPred._or(p) : p;
        }

        if (scriptUUIDPred != null) {
            searchPredicate = searchPredicate._and(scriptUUIDPred);
        }

        if (configuration != null) {
            searchPredicate =
                    searchPredicate._and(queryModel.executionRecord().configuration().name()._ignoreCaseLike(
                            searchQuery.newStringArg(), '!'));
            queryParamList.add("%" + CommonUtils.escapeSearchText(configuration, '!') + "%"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Restricts to one execution record by its item id.
        if (terItemId != null) {
            searchPredicate =
                    searchPredicate._and(queryModel.executionRecord().itemId()._eq(searchQuery.newUUIDArg()));
            queryParamList.add(terItemId);
        }

        // Historical test case, plan and script states are each matched through a bound in-list on
        // the workflow state id of the historical link.
        if (testCaseAtExecutionDocumentStateIds != null && testCaseAtExecutionDocumentStateIds.length > 0) {
            // search for linkedHistoricalTestCases
            IPredicate statePredicate =
                    CommonUtils.getBoundInListStringPredicate(
                            queryModel.historicalTestCase().workflowStateId(), testCaseAtExecutionDocumentStateIds,
                            queryParamList, searchQuery);
            searchPredicate = searchPredicate._and(statePredicate);
        }

        if (testPlanAtExecutionDocumentStateIds != null && testPlanAtExecutionDocumentStateIds.length > 0) {
            // search for linkedHistoricalTestplans
            IPredicate statePredicate =
                    CommonUtils.getBoundInListStringPredicate(
                            queryModel.historicalTestPlan().workflowStateId(),
                            testPlanAtExecutionDocumentStateIds, queryParamList, searchQuery);
            searchPredicate = searchPredicate._and(statePredicate);
        }

        if (testScriptAtExecutionDocumentStateIds != null && testScriptAtExecutionDocumentStateIds.length > 0) {
            // search for linkedHistoricalTestscripts
            IPredicate statePredicate =
                    CommonUtils.getBoundInListStringPredicate(
                            queryModel.historicalTestScript().workflowStateId(),
                            testScriptAtExecutionDocumentStateIds, queryParamList, searchQuery);
            searchPredicate = searchPredicate._and(statePredicate);
        }

        // Only the value "mypendings", in any letter case, is acted on; other approval values add
        // nothing. The results kept are those linked to the caller's pending approvals.
        if (approval != null && approval.equalsIgnoreCase("mypendings")) { //$NON-NLS-1$
            List<IItemHandle> referencedPlans =
                    getMyPendingApprovalLinkedItems(IExecutionResult.ITEM_TYPE, projectAreaHandle);

            if (referencedPlans.isEmpty()) {
                // With no pending approvals the method returns at once with an itemId-is-null
                // predicate in place of everything built so far; parameters already added stay in
                // queryParamList, and the isCurrent and defects filters are not applied.
                return queryModel.itemId()._isNull();
            } else {
                IPredicate myPendings =
                        CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), referencedPlans,
                                queryParamList, searchQuery);
                searchPredicate = searchPredicate._and(myPendings);
            }
        }

        if (isCurrent != null) {
            // Compares the result's own id with the current result recorded on its execution
            // record, reaching the record model through _target.
            IPredicate currentPredicate =
                    ((BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) queryModel.executionRecord()
                            ._target(BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT))
                            .currentResult().itemId()._eq(queryModel.itemId());

            // "NotCurrent" negates the comparison, "Current" keeps it, and any other value,
            // including other letter cases, throws IllegalArgumentException.
            if (isCurrent.equals("NotCurrent")) { //$NON-NLS-1$
                currentPredicate = currentPredicate._not();
            } else if (!isCurrent.equals("Current")) { //$NON-NLS-1$
                throw new IllegalArgumentException("value for isCurrent must be Current or NotCurrent"); //$NON-NLS-1$
            }

            searchPredicate = searchPredicate._and(currentPredicate);
        }
        
        if (defects != null) {
        	// Defect filtering is delegated to the inherited OSLC link helper with the
        	// related-to-defect link type and the result as link target.
        	searchPredicate = createOSLCLinkPredicate(defects, queryModel, queryModel, searchPredicate, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", ITestArtifactCommon.EndpointType.TARGET); //$NON-NLS-1$
        }

        return searchPredicate;
    }

    /**
     * Builds the filters shared by result-like items; it accepts any
     * BaseExecutionTaskResultQueryModel, so the same code can serve models other than the
     * execution result root. The project area clause is always first and its handle always the
     * first parameter, and each later filter is ANDed only when its argument is set.
     */
    public IPredicate getExecutionResultCommonPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            BaseExecutionTaskResultQueryModel queryModel, IProjectAreaHandle projectAreaHandle,
            IProcessAreaHandle[] teamAreas, boolean includeArchived, boolean isArchived, boolean isPurged, int id,
            String name, UUID[] owners, UUID[] originators, String testPlanName, UUID[] vTestPlanUUIDs,
            boolean includeUnassignedTestPlan, String[] testPhases, String buildRecordName, Long startFrom,
            Long startTo, Boolean isCompleted, Long completedFrom, Long completedTo, Long modifiedFrom,
            Long modifiedTo, String modifiedBy, String weightComparator, int weightValue,
            ParamsCustomAttributes customAttrParams, String[] channelIds) throws TeamRepositoryException {
        IPredicate searchPredicate = queryModel.processArea().projectArea()._eq(searchQuery.newItemHandleArg());
        queryParamList.add(projectAreaHandle);

        // The helper may return null, in which case no team area condition is added.
        if (teamAreas != null) {
            IPredicate teamAreasPredicate =
                    getTeamAreasPredicate(queryModel.processArea(), searchQuery, teamAreas, queryParamList);
            if (teamAreasPredicate != null) {
                searchPredicate = searchPredicate._and(teamAreasPredicate);
            }
        }

        // The flags are checked in order: isPurged keeps only purged results whatever their
        // archived flag; otherwise isArchived keeps archived results that are not purged;
        // otherwise archived results are dropped unless includeArchived is set, in which case
        // nothing is added.
        if (isPurged) {
            searchPredicate = searchPredicate._and(queryModel.purged()._isTrue());
        } else if (isArchived) {
            searchPredicate =
                    searchPredicate._and(queryModel.archived()._isTrue())._and(queryModel.purged()._isFalse());
        } else {
            if (!includeArchived) {
                searchPredicate = searchPredicate._and(queryModel.archived()._isFalse());
            }
        }
        // Only positive ids filter; 0 or a negative id means no id condition.
        if (id > 0) {
            searchPredicate = searchPredicate._and(queryModel.id()._eq(searchQuery.newIntegerArg()));
            queryParamList.add(id);
        }
        if (name != null) {
            searchPredicate =
                    searchPredicate._and(queryModel.name()._ignoreCaseLike(searchQuery.newStringArg(),
                            '!'));
            queryParamList.add("%" + CommonUtils.escapeSearchText(name, '!') + "%"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (owners != null && owners.length > 0) {
            IPredicate inListPredicate =
                    CommonUtils.getBoundInListUUIDPredicate(queryModel.owner().itemId(), owners, queryParamList,
                            searchQuery);
            searchPredicate = searchPredicate._and(inListPredicate);
        }
        if (originators != null && originators.length > 0) {
            IPredicate inListPredicate =
                    CommonUtils.getBoundInListUUIDPredicate(queryModel.originator().itemId(), originators,
                            queryParamList, searchQuery);
            searchPredicate = searchPredicate._and(inListPredicate);
        }

        // The test plan clause is built from the name or the version UUIDs, and
        // includeUnassignedTestPlan ORs in results with no plan, or stands alone when neither is
        // given; the clause is ANDed once at the end.
        IPredicate testPlanPredicate = null;
        if (testPlanName != null) {
            testPlanPredicate =
                    queryModel.vTestPlan().testPlan().name()
                            ._ignoreCaseLike(searchQuery.newStringArg(), '!');
            queryParamList.add("%" + CommonUtils.escapeSearchText(testPlanName, '!') + "%"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (vTestPlanUUIDs != null && vTestPlanUUIDs.length > 0) {
            testPlanPredicate =
                    CommonUtils.getBoundInListUUIDPredicate(queryModel.vTestPlan().itemId(), vTestPlanUUIDs,
                            queryParamList, searchQuery);
        }

        if (includeUnassignedTestPlan) {
            IPredicate p = queryModel.vTestPlan()._isNull();
            testPlanPredicate = (testPlanPredicate != null) ? testPlanPredicate._or(p) : p;
        }

        if (testPlanPredicate != null) {
            searchPredicate = searchPredicate._and(testPlanPredicate);
        }

        if (testPhases != null && testPhases.length > 0) {
            int length = testPhases.length;
            ArrayList<UUID> testPhasesList = new ArrayList<UUID>();
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            // The project area is fetched here only so current iterations can be resolved.
            IProjectArea projectArea = (IProjectArea) rSvc.fetchItem(projectAreaHandle, null);
            // if Unassigned filter is selected
            IPredicate testPhaseNullPred = null;

            // "Unassigned" adds results with no iteration, "currentIteration" expands to the
            // current iteration ids of every timeline in the project area, and any other entry is
            // parsed as an iteration UUID; both keywords are compared without case. For
            // ["Unassigned", U1] the clause is iteration in (U1) OR iteration is null.
            for (int i = 0; i < length; i++) {
                String testPhase = testPhases[i];
                if (testPhase.equalsIgnoreCase("Unassigned")) { //$NON-NLS-1$
                    testPhaseNullPred = queryModel.phase().iteration()._isNull();
                } else if (testPhase.equalsIgnoreCase("currentIteration")) { //$NON-NLS-1$
                    List<UUID> currentIterationIds = getAllTimeLinesCurrentIterationIds(projectArea, rSvc);
                    testPhasesList.addAll(currentIterationIds);
                } else {
                    testPhasesList.add(UUID.valueOf(testPhases[i]));
                }
            }
            IPredicate testPhasePred = null;
            if (testPhasesList.size() > 0) {
                testPhasePred =
                        CommonUtils.getBoundInListUUIDPredicate(
                                queryModel.phase().iteration().itemId(),
                                testPhasesList.toArray(new UUID[testPhasesList.size()]), queryParamList, searchQuery);

            }
            if (testPhaseNullPred != null && testPhasePred != null) {
                testPhasePred = testPhasePred._or(testPhaseNullPred);
            } else if (testPhasePred == null) {
                testPhasePred = testPhaseNullPred;
            }
            if (testPhasePred != null) {
                searchPredicate = searchPredicate._and(testPhasePred);
            }
        }

        if (channelIds != null && channelIds.length > 0) {
            ArrayList<UUID> channelIdList = new ArrayList<UUID>();
            boolean includeNoUnassignedChannel = false;
            for (String channelId : channelIds) {
                // "-1" means results with no channel also match; it is ORed with the in-list built
                // from the other channel UUIDs.
                if (channelId.equals("-1")) { //$NON-NLS-1$
                    includeNoUnassignedChannel = true;
                } else {
                    channelIdList.add(UUID.valueOf(channelId));
                }
            }
            IPredicate channelPred =
                    CommonUtils.getBoundInListUUIDPredicate(queryModel.channels().itemId(),
                            channelIdList.toArray(new UUID[channelIdList.size()]), queryParamList, searchQuery);
            if (includeNoUnassignedChannel) {
                channelPred = channelPred._or(queryModel.channels()._isEmpty());
            }
            searchPredicate = searchPredicate._and(channelPred);
        }
        if (buildRecordName != null) {
            IPredicate buildRecordPred =
                    queryModel.buildRecord().name()._ignoreCaseLike(searchQuery.newStringArg(),
                            '!');
            queryParamList.add("%" + CommonUtils.escapeSearchText(buildRecordName, '!') + "%"); //$NON-NLS-1$ //$NON-NLS-2$

            // When the build record name is an unassigned value, results without a build record
            // also match, alongside the name match.
            if (RestUtils.isUnassignedValue(buildRecordName, false)) {
                buildRecordPred = buildRecordPred._or(queryModel.buildRecord()._isNull());
            }

            searchPredicate = searchPredicate._and(buildRecordPred);
        }
        // Start time forms a half-open range: with startFrom 1000 and startTo 2000, a start of
        // 1000 matches and 2000 does not.
        if (startFrom != null) {
            searchPredicate = searchPredicate._and(queryModel.startTime()._gtOrEq(searchQuery.newLongArg()));
            queryParamList.add(startFrom);
        }
        if (startTo != null) {
            searchPredicate = searchPredicate._and(queryModel.startTime()._lt(searchQuery.newLongArg()));
            queryParamList.add(startTo);
        }
        // An end time of 0 marks a result as not completed here: isCompleted true requires an end
        // time above 0, false requires exactly 0, and the completed range is half-open like the
        // start range.
        if (isCompleted != null) {
            if (isCompleted) {
                searchPredicate = searchPredicate._and(queryModel.endTime()._gt(searchQuery.newLongArg()));
                queryParamList.add(0L);
                if (completedFrom != null) {
                    searchPredicate = searchPredicate._and(queryModel.endTime()._gtOrEq(searchQuery.newLongArg()));
                    queryParamList.add(completedFrom);
                }
                if (completedTo != null) {
                    searchPredicate = searchPredicate._and(queryModel.endTime()._lt(searchQuery.newLongArg()));
                    queryParamList.add(completedTo);
                }
            } else {
                searchPredicate = searchPredicate._and(queryModel.endTime()._eq(searchQuery.newLongArg()));
                queryParamList.add(0L);
            }
        } else {
            // Without isCompleted, a completedTo bound also adds end time above 0 so results
            // without an end time do not count as completed before the bound; a completedFrom of 1
            // or more already excludes 0.
            if (completedFrom != null) {
                searchPredicate = searchPredicate._and(queryModel.endTime()._gtOrEq(searchQuery.newLongArg()));
                queryParamList.add(completedFrom);
            }
            if (completedTo != null) {
                searchPredicate = searchPredicate._and(queryModel.endTime()._lt(searchQuery.newLongArg()));
                queryParamList.add(completedTo);
                // to ensure result with end time "Unassigned" are not included.
                searchPredicate = searchPredicate._and(queryModel.endTime()._gt(searchQuery.newLongArg()));
                queryParamList.add(0L);
            }
        }
        if (modifiedFrom != null) {
            // Modified bounds are milliseconds converted to Timestamp and form a half-open range.
            searchPredicate = searchPredicate._and(queryModel.modified()._gtOrEq(searchQuery.newDateTimeArg()));
            queryParamList.add(new Timestamp(modifiedFrom));
        }
        if (modifiedTo != null) {
            searchPredicate = searchPredicate._and(queryModel.modified()._lt(searchQuery.newDateTimeArg()));
            queryParamList.add(new Timestamp(modifiedTo));
        }
        if (modifiedBy != null) {
            searchPredicate =
                    searchPredicate._and(queryModel.modifiedBy().name()._ignoreCaseLike(searchQuery.newStringArg(),
                            '!'));
            queryParamList.add("%" + CommonUtils.escapeSearchText(modifiedBy, '!') + "%"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Weight filtering needs a comparator and a weight of 0 or more; -1 or lower disables it.
        // The comparator string is converted by NumericComparator.fromOperator, and an unhandled
        // comparator throws a TeamRepositoryException naming the weightComparator parameter.
        if (weightComparator != null && weightValue > -1) {
            TestArtifactCommon.NumericComparator comparator = TestArtifactCommon.NumericComparator.fromOperator(weightComparator);
            switch (comparator) {
                case EQUAL:
                    searchPredicate = searchPredicate._and(queryModel.weight()._eq(searchQuery.newIntegerArg()));
                    queryParamList.add(weightValue);
                    break;
                case GREATER_THAN:
                    searchPredicate = searchPredicate._and(queryModel.weight()._gt(searchQuery.newIntegerArg()));
                    queryParamList.add(weightValue);
                    break;
                case GREATER_THAN_OR_EQUAL_TO:
                    searchPredicate = searchPredicate._and(queryModel.weight()._gtOrEq(searchQuery.newIntegerArg()));
                    queryParamList.add(weightValue);
                    break;
                case LESS_THAN:
                    searchPredicate = searchPredicate._and(queryModel.weight()._lt(searchQuery.newIntegerArg()));
                    queryParamList.add(weightValue);
                    break;
                case LESS_THAN_OR_EQUAL_TO:
                    searchPredicate = searchPredicate._and(queryModel.weight()._ltOrEq(searchQuery.newIntegerArg()));
                    queryParamList.add(weightValue);
                    break;
                default:
                    // should not reach here
                    throw new TeamRepositoryException(
                            com.ibm.rqm.planning.service.internal.rest.Messages.getClientString(
                                    "Planning_InvalidNumericComparator", new Object[] { weightComparator, //$NON-NLS-1$
                                            "weightComparator" })); //$NON-NLS-1$
            }
        }

        if (customAttrParams != null) {
            // The extension models must be set before appendCustomAttributePredicate runs, so the
            // custom attribute conditions are built on this query model's extension tables.
            customAttrParams.setExtensionQueryModels(queryModel.intExtensions(), queryModel.mediumStringExtensions(),
                    queryModel.stringExtensions(), queryModel.timestampExtensions());
            searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams);
        }

        return searchPredicate;
    }

    /**
     * Finds the result groups for the given result, binding the result first and the project area
     * second, the reverse of the finders above; a null result throws IllegalArgumentException.
     */
    public IExecutionResultGroup[] findAllExecutionResultGroupByExecutionRecord(IExecutionResult er,
            boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (er != null) {
            IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(
                    ergQueryFactory.createAllExecResultGroupQueryByExecutionRecord(includeArchived),
                    new Object[] {
                        er, projectArea
                    }, 1000);
            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResultGroup[results.size()]);
        }
        throw new IllegalArgumentException("Execution Result must not be null"); //$NON-NLS-1$

    }
    
    /**
     * A result counts as locked when its own flag is set or a group found for it, archived groups
     * included, is locked. No group gives false, one group gives its flag, and several groups log
     * a warning and return true at the first locked one.
     */
    public boolean isLocked(IExecutionResult er, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		if (er.isLocked()) {
			return true;
		}
		IExecutionResultGroup[] parent = findAllExecutionResultGroupByExecutionRecord(er, true, projectArea);
		if (parent.length == 0) {
			return false;
		} else if (parent.length == 1) {
			return parent[0].isLocked();
		} else {
			LogFactory.getLog("com.ibm.rqm.execution").warn(com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("ExecutionResultRestService.40")); //$NON-NLS-1$
			for (IExecutionResultGroup erg : parent) {
				if (erg.isLocked()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Ignores the result's own lock flag: the result is unlockable when no group found for it is
	 * locked. No group gives true, one gives the inverse of its flag, and several log a warning
	 * and return false at the first locked one.
	 */
	@Override
	public boolean isUnlockable(IExecutionResult er, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IExecutionResultGroup[] parent = findAllExecutionResultGroupByExecutionRecord(er, true, projectArea);
		if (parent.length == 0) {
			return true;
		} else if (parent.length == 1) {
			return !parent[0].isLocked();
		} else {
			LogFactory.getLog("com.ibm.rqm.execution").warn(com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("ExecutionResultRestService.40")); //$NON-NLS-1$
			for (IExecutionResultGroup erg : parent) {
				if (erg.isLocked()) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Moves machine information on results from legacy data to lab resource references and returns
	 * how many results were changed. The first pass turns each unregistered result-to-machine link
	 * into an executedOn reference when the machine still exists; the second pass matches
	 * non-archived results' machine text to a lab resource of that name in their project area. In
	 * both passes a changed result gets executedOn set, its machine text cleared, and is saved
	 * with saveItemInTxn.
	 */
	@Deprecated
    public int internalRepairResultHostnameLink() throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ILinkServiceLibrary linkSvc =
                (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
        // statisticsList.get(0) holds the number of updated results
        final List<Integer> statisticsList = new ArrayList<Integer>(1);
        // The counter lives in a final list so the anonymous visitor can update it; each update
        // inserts the new total at index 0, so index 0 always holds the latest count and after two
        // updates the list is [2, 1, 0].
        statisticsList.add(0);
        ILinkCollection links =
                linkSvc.findUnregisteredLinks("com.ibm.rqm.execution.linktype.resultmachine"); //$NON-NLS-1$
        getLog().info(links.size() + " Legacy links found from Result to machine"); //$NON-NLS-1$
        for (ILink link : links) {
            // A failure on one link is logged and skipped so the remaining links are still
            // processed.
            try {
                IItemHandle erH = (IItemHandle) link.getSourceRef().resolve();
                LabResourceHandle machineH = (LabResourceHandle) link.getTargetRef().resolve();
                if (rSvc.itemExists(machineH)) {
                    IExecutionResult result = (IExecutionResult) rSvc.fetchItem(erH, null);
                    result = (IExecutionResult) result.getWorkingCopy();

                    result.setExecutedOn(machineH);
                    result.setMachine(null);
                    rSvc.saveItemInTxn(result);
                    statisticsList.add(0, statisticsList.get(0) + 1);
                }
            } catch (Exception e) {
                getLog().warn(e.getMessage());
            }
            // The link is deleted whether or not the result was updated, including when the
            // machine no longer exists or the update failed.
            linkSvc.deleteLink(link);
        }
        links.clear();

        // repair the remaining
        BaseLabResourceQueryModel.LabResourceQueryModel machineModel = BaseLabResourceQueryModel.LabResourceQueryModel.ROOT;

        IItemQuery machineQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(machineModel);
        // Machines are matched by their family's project area and a case-insensitive like on name,
        // with the hostname bound as the pattern.
        machineQuery.filter(machineModel.family().projectArea()
                ._eq(machineQuery.newItemHandleArg())
                ._and(
                        machineModel.name()
                                ._ignoreCaseLike(machineQuery.newStringArg())));

        IQueryService qSvc = getService(IQueryService.class);

        BaseExecutionResultQueryModel.ExecutionResultQueryModel resultModel =
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IItemQuery resultQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(resultModel);
        // Finds non-archived results in every project area that still carry machine text; handles
        // are read from the returned page, requested at 512 per page.
        resultQuery.filter(resultModel.machine()
                ._isNull()
                ._not()
                ._and(resultModel.archived()
                        ._isFalse()));

        IItemQueryPage resultPage = qSvc.queryItems(resultQuery, new Object[0], 512);
        List<IItemHandle> results = resultPage.getItemHandles();
        final Map<String, LabResourceHandle> labResourceMap = new HashMap<String, LabResourceHandle>(100);
        ItemsVisitor resultsVisitor = new ItemsVisitor() {

            @Override
            public void processItems(IItem[] items) throws TeamRepositoryException {
                for (IItem item : items) {
                    IExecutionResult result = (IExecutionResult) item;
                    // Blank machine text is skipped and the rest is trimmed before matching.
                    String hostname = result.getMachine();
                    if (hostname == null || hostname.trim().length() == 0) {
                        continue;
                    }
                    hostname = hostname.trim();
                    // if the run host is "localhost", clear the machine attribute
                    if (hostname.equals("localhost")) { //$NON-NLS-1$
                        // "localhost" machine text is simply cleared and counted, without looking
                        // up a lab resource.
                        result = (IExecutionResult) result.getWorkingCopy();
                        result.setMachine(null);
                        rSvc.saveItemInTxn(result);
                        statisticsList.add(0, statisticsList.get(0) + 1);
                        continue;
                    }
                    IProcessAreaHandle projectArea = null;
                    IProcessAreaHandle processAreaH = result.getProcessArea();
                    // A result in a team area has its project area fetched; a project area handle
                    // is used directly.
                    if (!(processAreaH instanceof IProjectAreaHandle)) {
                        IProcessArea processArea =
                                (IProcessArea) rSvc.fetchItem(processAreaH, new String[] {
                                    "projectArea"
                                });
                        projectArea = processArea.getProjectArea();
                    } else {
                        projectArea = processAreaH;
                    }
                    // The cache is keyed by project area and hostname.
                    String cacheKey = projectArea.getItemId().getUuidValue() + "/" + hostname; //$NON-NLS-1$
                    // The cache key joins the project area UUID and the hostname, e.g.
                    // "<uuid>/host1"; only found machines are cached, so a hostname without a
                    // matching machine is queried again for each result.
                    LabResourceHandle machineH = labResourceMap.get(cacheKey);
                    if (machineH == null) {
                        IItemQueryPage machinePage =
                                qSvc.queryItems(machineQuery, new Object[] {
                                        projectArea, hostname
                                }, 1);
                        List<IItemHandle> machines = machinePage.getItemHandles();
                        if (machines.size() > 0) {
                            machineH = (LabResourceHandle) machines.get(0);
                            labResourceMap.put(cacheKey, machineH);
                        }
                    }
                    if (machineH == null) {
                        continue;
                    }

                    result = (IExecutionResult) result.getWorkingCopy();
                    result.setExecutedOn(machineH);
                    result.setMachine(null);
                    rSvc.saveItemInTxn(result);
                    statisticsList.add(0, statisticsList.get(0) + 1);
                }
            }
        };
        labResourceMap.clear();
        // The visitor receives the fetched result items for the collected handles in processItems.
        resultsVisitor.fetchAndProcess(results.toArray(new IItemHandle[results.size()]), rSvc);
        return statisticsList.get(0);
    }

    /**
     * Every execution result is used directly as its approval item; other items fail the cast.
     */
    @Override
    public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException {
        return (IApprovalItem) item;
    }

    /**
     * Builds a result handle from the UUID with no state id and fetches it with a null property
     * list.
     */
    @Override
    public IItem getItem(UUID itemId) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IExecutionResultHandle erH =
                (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(itemId, null);
        return rSvc.fetchItem(erH, null);
    }

    /**
     * Link type id used for approvals on results.
     */
    @Override
    public String getLinkTypeId() {
        return "com.ibm.rqm.process.linktype.testcaseResultApproval"; //$NON-NLS-1$
    }

    /**
     * Reads the item's workflow state and resolves it in the result workflow of the project area;
     * an unknown state id raises a TeamRepositoryException whose message includes the id.
     */
    @Override
    public StateInfo getWorkflowStateInfo(IProjectAreaHandle projectAreaHandle, IApprovalItem approvalItem)
            throws TeamRepositoryException {
        IWorkflowService service = (IWorkflowService) getService(IWorkflowService.class);

        String stateId = ((IExecutionTaskResult) approvalItem).getWorkflowState();
        StateInfo stateInfo =
                service.getStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTCASERESULT.name(), stateId);
        if (stateInfo == null) {
            String message = Messages.getClientString("Planning_WorkflowService_3", new Object[] { stateId }); //$NON-NLS-1$
            throw new TeamRepositoryException(message);
        }
        return stateInfo;
    }

    /**
     * Uses the item state already carried by the handle when present and otherwise fetches only
     * the archived property.
     */
    @Override
    public boolean isArchived(IItemHandle itemH) throws TeamRepositoryException {
        IExecutionTaskResult taskResult = (IExecutionTaskResult) itemH.getFullState();
        if (taskResult == null) {
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            taskResult =
                    (IExecutionTaskResult) rSvc.fetchItem(itemH, new String[] {
                        IExecutionTaskResult.ARCHIVED_PROPERTY
                    });
        }
        return taskResult.isArchived();
    }

    /**
     * Results are not versioned items.
     */
    @Override
    public boolean isVersionable() throws TeamRepositoryException {
        return false;
    }

    /**
     * Saves an unchanged working copy of a stored result so the steps in save run for it; the
     * assertions, active only when Java assertions are enabled, require a stored result that is
     * not itself a working copy.
     */
    @Override
    public IItem dummySave(IItem item) throws TeamRepositoryException {
        assert (!item.isWorkingCopy());
        assert (item instanceof IExecutionResult);

        return save((IExecutionResult) item.getWorkingCopy());
    }

    /**
     * Adds an e-signature record built from the action, comment, info and signing time to a
     * working copy of the result and stores it through save.
     */
    @Override
    public IItem dummySaveWithSignatureRecord(IItem item, String esignAction,
            String esignComment, String esignInfo, long signed, final String gcConfigValue)
            throws TeamRepositoryException {
        assert (!item.isWorkingCopy());
        assert (item instanceof IExecutionResult);

        IExecutionResult executionResult = (IExecutionResult) getApprovalItem(item);
        executionResult = (IExecutionResult) executionResult.getWorkingCopy();
        executionResult.addESignatureRecord(createESignatureRecord(esignAction, esignComment, esignInfo, signed));

        return save(executionResult);
    }

    /**
     * Results use the test case result workflow.
     */
    @Override
    public String getWorkflowType() {
        return IWorkflowService.WorkflowType.TESTCASERESULT.name();
    }

    /**
     * Invokes triggers by calling adviseAndExecute.
     */
    @Override
    public IItem invokeTriggers(IItem item, final String workflowAction, final String targetState)
            throws TeamRepositoryException {

        // Moves a result to a workflow target state through the process framework. It returns null
        // when the result is already in that state or when the operation is canceled, and
        // otherwise the item saved inside the operation; saveParams carries the current state,
        // action and workflow type to the operation and carries the saved item back out.
        IExecutionResult result = (IExecutionResult) getItem(item.getItemId()).getWorkingCopy();
        String state = result.getWorkflowState();

        if (state.equals(targetState)) {
            return null;
        } else {
            SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>();
            saveParams.setItem(result);
            saveParams.addAttribute("state", state); //$NON-NLS-1$
            saveParams.addAttribute("workflowAction", workflowAction); //$NON-NLS-1$
            saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name()); //$NON-NLS-1$
            saveParams.setOperationTrigger(true);

            // Final copies are needed because the anonymous operation reads them.
            final IExecutionResult execResult = result;
            final IProcessServerService processServerService = getService(IProcessServerService.class);
            IProcessArea processArea =
                    (IProcessArea) getService(IRepositoryItemService.class).fetchItem(result.getProcessArea(),
                            IRepositoryItemService.COMPLETE);

            final IProcessArea finalInternalProcessArea = processArea;
            IServerProcess serverProcess = processServerService.getServerProcess(processArea);
            try {
                serverProcess.adviseAndExecute(new AdvisableOperation(
                        "com.ibm.rqm.execution.result.save", saveParams, processArea) { //$NON-NLS-1$

                    @Override
                    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                            throws TeamRepositoryException {
                        // Inside the operation the target state is set, then the auto-lock rule
                        // for that state may lock or unlock the result, required categories are
                        // checked against the project area, and the result is stored through save.
                        execResult.setWorkflowState(targetState);

                        AutoLockUtil autoLockUtil =
                                new AutoLockUtil(finalInternalProcessArea, processServerService);
                        AutoLockUtil.AutoLockAction lockAction =
                                autoLockUtil.getAutoLockAction(IWorkflowService.WorkflowType.TESTCASERESULT.name(),
                                        targetState);
                        switch (lockAction) {
                            case LOCK:
                                execResult.setLocked(true);
                                break;
                            case UNLOCK:
                                execResult.setLocked(false);
                                break;
                            case NO_OP:
                                // do nothing.
                                break;
                        }

                        IColumnMappingService columnMapper =
                                (IColumnMappingService) getService(IColumnMappingService.class);
                        columnMapper.assertRequiredCategoriesAreSet(execResult,
                                IColumnMappingService.ArtifactType.EXECUTIONRESULT,
                                finalInternalProcessArea.getProjectArea());

                        IExecutionResult _result = save(execResult);
                        // The saved item replaces the working copy in saveParams, which is what
                        // the method returns after adviseAndExecute.
                        saveParams.setItem(_result);
                        return null;
                    }
                });

            } catch (TeamOperationCanceledException e) {
                // A canceled operation returns null, the same value as when no transition was
                // needed.
                return null;
            }
            return saveParams.getItem();
        }
    }

    /**
     * Checks for another non-archived result named newName in the project area. It returns false
     * as soon as the item itself is among the matches, true when at least one match was seen and
     * the item itself was not, and false when nothing matches.
     */
    @Override
    protected boolean doesAnotherArtifactExistWithThisName(IProjectAreaHandle projectAreaHandle, IItem item, String newName)
            throws TeamRepositoryException {
        IExecutionResult itemresult = (IExecutionResult) item;
        IExecutionResult[] executionResults = findAllExecutionResultsByName(newName, false, projectAreaHandle);
        boolean duplicatedFound = false;
        for (IExecutionResult executionResult : executionResults) {
            if (itemresult.getItemId().equals(executionResult.getItemId())) {
                return false;
            }
            /**
             * consider that there is a duplicate
             */
            duplicatedFound = true;
        }

        return duplicatedFound;
    }

    /**
     * Returns results of the project area modified since the given date, binding the date as a
     * Timestamp before the project area; whether the bound is inclusive is set by the factory
     * query.
     */
    @Override
    public IExecutionResultHandle[] findAllExecutionResultsByModifiedSince(IProjectAreaHandle projectArea, Date date,
            boolean includeArchived) throws TeamRepositoryException {

        IItemQuery itemQuery =
                queryFactory.createExecutionResultsByModifiedSinceQuery(includeArchived);

        IItemQueryPage pg =
                getQueryService().queryItems(itemQuery,
                        new Object[] {
                                new Timestamp(date.getTime()), projectArea
                        }, Integer.MAX_VALUE);

        List<IItem> results = getAllItemsForPages(pg);
        return results.toArray(new IExecutionResultHandle[results.size()]);
    }

    /**
     * Built once at class load; selects non-archived results still in the default in-progress
     * state and modified before the bound time, in every project area.
     */
    private static final IItemQuery RESULTS_TO_ARCHIVE_QUERY = createResultsToArchiveQuery();

    private static IItemQuery createResultsToArchiveQuery() {

        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel =
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate predicate = queryModel.modified()._lt(query.newDateTimeArg());

        predicate = predicate._and(queryModel.archived()._isFalse());
        // The in-progress id is a literal in the predicate, not a bound argument, so the modified
        // bound is the only parameter.
        predicate =
                predicate._and(queryModel.state()
                        .id()
                        ._eq(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()));
        query.filter(predicate);
        return query;
    }

    /**
     * Archives each non-archived in-progress result modified before the configuration's creation
     * time. Matching handles are read 1000 at a time; each batch is fetched with the complete
     * profile and then archived inside its own transaction, and null entries from the fetch are
     * skipped.
     */
    @Override
    public void runFollowupOperation(IConfiguration configuration, IProgressMonitor monitor)
            throws TeamRepositoryException {

        IItemQueryResult result =
                getService(IServerQueryService.class).queryItems(RESULTS_TO_ARCHIVE_QUERY,
                        new Object[] {
                            configuration.getCreationTime()
                        });
        while (result.hasNext()) {
            IItemHandle[] handles = result.nextHandles(1000);
            IItem[] fetchedItems =
                    getService(IRepositoryItemService.class).fetchItems(handles,
                            IRepositoryItemService.COMPLETE);
            runInTransaction(false, new ITransactionRunnable<Object>() {
                public Object run() throws TeamRepositoryException {
                    for (IItem item : fetchedItems) {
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

    /**
     * Fetches a variable name, falling back to a configuration containing it when the plain fetch
     * reports it missing. Only the first configuration returned is used, and the fetch is repeated
     * with that configuration active; when no configuration contains the item an
     * ItemNotFoundException naming its UUID is raised.
     */
    @Override
    public IVariableName fetchVariableName(IVariableNameHandle varNameHandle) throws TeamRepositoryException {
        IVariableName varName = null;
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        try {
            // Only ItemNotFoundException is caught so the fallback can run; other failures
            // propagate to the caller.
            varName = (IVariableName) rSvc.fetchItem(varNameHandle, null);
        } catch (ItemNotFoundException e) {
            // fall back to the configurations containing the item
        }

        if (varName != null) {
            return varName;
        } else {
            // Query config adapter for configuration
            List<IConfigurationHandle> configs =
                    (List<IConfigurationHandle>) getService(IConfigurationAwareRepositoryItemService.class).getConfigurationsContainingItem(
                            (IConfigurationAwareItemHandle) varNameHandle, false);

            if (configs == null || configs.size() == 0) {
                throw new ItemNotFoundException(
                        "Configuration for Variable Name itemId not found: " + varNameHandle.getItemId().getUuidValue()); //$NON-NLS-1$
            } else {
                // The configuration is fetched with the complete profile before
                // runWithActiveConfiguration repeats the same fetch under it.
                IConfiguration configuration = (IConfiguration) rSvc.fetchItem(configs.get(0),
                        IRepositoryItemService.COMPLETE);

                return (IVariableName) runWithActiveConfiguration(new Callable<IVariableName>() {

                    @Override
                    public IVariableName call() throws Exception {
                        return (IVariableName) rSvc.fetchItem(varNameHandle, null);
                    }

                }, configuration);

            }
        }
    }
}
