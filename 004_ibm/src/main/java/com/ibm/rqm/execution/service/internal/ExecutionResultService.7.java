package com.ibm.rqm.execution.service.internal;

import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.query.BaseLabResourceQueryModel;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.service.IArtifactNameUniquenessConfigService;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.NameUniquenessUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class contains an implementation of {@link IExecutionResultService}
 */
public class ExecutionResultService extends TestArtifactCommon implements
        IExecutionResultService, ICategorizedService,
        ICustomAttributeService, IIdGeneratorService,
        ExecutionFrameworkConstants, IStreamCreationParticipant {

    private ExecutionResultQueryFactory queryFactory;

    private static final IItemQuery RESULTS_TO_ARCHIVE_QUERY = createResultsToArchiveQuery();
    
    @Deprecated
    public int internalRepairResultHostnameLink()
		    throws TeamRepositoryException {
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
				.getServiceLibrary(ILinkServiceLibrary.class);
		final List<Integer> statisticsList = new ArrayList<Integer>(1);
		statisticsList.add(0);

		ILinkCollection links = (ILinkCollection) linkSvc
						.findUnregisteredLinks("com.ibm.rqm.execution.linktype.resultmachine");
		
		log.info(links.size() + " Legacy links found from Result to machine");
		
		Iterator iterator = links.iterator();
		while (iterator.hasNext()) {
		      ILink link = (ILink) iterator.next();
		      // Each legacy result-to-machine link is deleted whether or not the repair worked, so
		      // a failed resolve or save only logs a warning and the link is still removed.
		      try {
		        IItemHandle erH = (IItemHandle)link.getSourceRef().resolve();
		        LabResourceHandle machineH = (LabResourceHandle)link.getTargetRef().resolve();
		        // A result is moved over only when the target machine item still exists. A link
		        // whose machine has been deleted is dropped without touching the result.
		        if (rSvc.itemExists(machineH))
		        {
		          IExecutionResult result = (IExecutionResult) rSvc.fetchItem(
		        		  erH, null);
		          result = (IExecutionResult) result.getWorkingCopy();
		          result.setExecutedOn(machineH);
		          result.setMachine(null);
		          rSvc.saveItemInTxn(result);
		          // The running count lives in a one-element list so the anonymous visitor below
		          // can update it. add(0, ...) inserts a new head instead of replacing the old
		          // one, and only index 0 is ever read, which is why the returned value is the
		          // latest count.
		          statisticsList.add(0, Integer.valueOf(((Integer) statisticsList.get(0)).intValue() + 1));
		        }
		    } catch (Exception e) {
		        log.warn(e.getMessage());
		      }
		    	linkSvc.deleteLink(link);
		}

		links.clear();

		BaseLabResourceQueryModel.LabResourceQueryModel machineModel = BaseLabResourceQueryModel.LabResourceQueryModel.ROOT;
		IItemQuery machineQuery = IItemQuery.FACTORY.newInstance(machineModel);
		// The machine lookup takes two arguments, the project area handle and the hostname. The
		// name is matched with a case-insensitive like.
		machineQuery.filter(machineModel.family().projectArea()._eq(machineQuery.newItemHandleArg())._and(
		        machineModel.name()._ignoreCaseLike(machineQuery.newStringArg())));

		final IQueryService qSvc = getService(IQueryService.class);
		
	    BaseExecutionResultQueryModel.ExecutionResultQueryModel resultModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
	    IItemQuery resultQuery = IItemQuery.FACTORY.newInstance(resultModel);
	    // Only unarchived results that still carry a hostname string are repaired. The query asks
	    // for a page size of 512, and only that first page's handles are processed below.
	    resultQuery.filter(resultModel.machine()._isNull()._not()._and(resultModel.archived()._isFalse()));
		IItemQueryPage resultPage = qSvc.queryItems(resultQuery, new Object[] {}, 512);
		
		List<IItemHandle> results = resultPage.getItemHandles();
		final Map<String, LabResourceHandle> labResourceMap = new HashMap<String, LabResourceHandle>(100);
		ItemsVisitor resultsVisitor = new ItemsVisitor() {

			public void processItems(IItem[] items)
					throws TeamRepositoryException {
				for (IItem item : items) {
					// process the results in the batch
					IExecutionResult result = (IExecutionResult) item;
					String hostname = result.getMachine();
					if (hostname == null || hostname.trim().length() == 0)
						continue;

					hostname = hostname.trim();
					// The name "localhost" never points at a real lab resource, so its hostname is
					// cleared and the result is counted without a machine lookup.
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
					// The machine query filters on project area, so a result owned by a team area
					// is mapped to its project area before the lookup.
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
					// every result that carries it. The cache is keyed by hostname alone and
					// ignores the project area.
					LabResourceHandle machineH = labResourceMap.get(hostname);
					if (machineH == null) {
						IItemQueryPage machinePage = qSvc.queryItems(
								machineQuery,
								new Object[] { projectArea, hostname }, 1);
						
						List<IItemHandle> machines = machinePage.getItemHandles();
						if (machines.size() > 0) {
							machineH = (LabResourceHandle) machines.get(0);
							labResourceMap.put(hostname, machineH);
						}
					}

					// A result whose hostname matches no machine is left unchanged and is not
					// counted.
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
		
		// The map is cleared before the visitor runs, so every call begins with an empty hostname
		// cache.
		labResourceMap.clear();
		resultsVisitor.fetchAndProcess(results.toArray(new IItemHandle[results.size()]),rSvc);
		return statisticsList.get(0);
	}

    public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException {
        return (IApprovalItem) item;
    }

    public IItem getItem(UUID itemId, UUID stateId)
            throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IExecutionResultHandle erH = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(itemId, stateId);
        // A null state id fetches the current state. Any other value fetches that exact historical
        // state.
        return stateId == null ?
                rSvc.fetchItem(erH, null) : (IItem) rSvc.fetchState(erH, null);
    }

    public String getLinkTypeId() {
        return "com.ibm.rqm.process.linktype.testcaseResultApproval";
    }

    public StateInfo getWorkflowStateInfo(IProjectAreaHandle projectAreaHandle,
            IApprovalItem approvalItem) throws TeamRepositoryException {

        IWorkflowService service = getService(IWorkflowService.class);

        String stateId = ((IExecutionTaskResult)approvalItem).getWorkflowState();
        StateInfo stateInfo = service.getStateInfo(projectAreaHandle,
                IWorkflowService.WorkflowType.TESTCASERESULT.name(), stateId);

        // An unknown workflow state id is reported as an error rather than returned as null.
        if (stateInfo == null) {
            String message = com.ibm.rqm.planning.service.internal.Messages.getClientString(
                    "Planning_WorkflowService_3",//$NON-NLS-1$
                    new Object[] {stateId});
            throw new TeamRepositoryException(message);
        }

        return stateInfo;
    }

    public boolean isArchived(IItemHandle itemH)
            throws TeamRepositoryException {
        // If the handle already carries its full state, no fetch is made. Otherwise only the
        // archived property is fetched.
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
     * The item must not be a working copy. Saving a fresh working copy with no changes stores a
     * new state.
     */
    public IItem dummySave(IItem item, String gcConfigValue) throws TeamRepositoryException {
        assert !item.isWorkingCopy();
        assert item instanceof IExecutionResult;
        return save((IExecutionResult)item.getWorkingCopy(), false);
    }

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

    public IItem invokeTriggers(IItem item, final String workflowAction, final String targetState, String gcConfigValue)
            throws TeamRepositoryException {

        // The state to move from is read from the current stored item, not from the passed-in
        // copy.
        final IExecutionResult result = (IExecutionResult)getItem(item.getItemId(), item.getStateId()).getWorkingCopy();
        String state = result.getWorkflowState();

        // Asking for the state the result is already in does nothing and returns null.
        if (state.equals(targetState)) {
            return null;
        }

        SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>();

        saveParams.setItem(result);
        // These attributes carry the state before the transition, so process advisors and
        // participants can see both the old state and the action.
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
            serverProcess.adviseAndExecute(
                new AdvisableOperation(
                    "com.ibm.rqm.execution.result.save", saveParams, processArea) { //$NON-NLS-1$
                    public IOperationReport run(IBehaviorConfiguration configuration,
                            IProgressMonitor monitor) throws TeamRepositoryException {

                        // this cannot run the trigger again. it's the save. set the state directly
                        result.setWorkflowState(targetState);

                        AutoLockUtil autoLockUtil = new AutoLockUtil(processArea, processServerService);
                        AutoLockUtil.AutoLockAction lockAction = autoLockUtil.getAutoLockAction(
                                IWorkflowService.WorkflowType.TESTCASERESULT.name(), targetState);

                        // Auto-lock is configured per target state. LOCK and UNLOCK set the flag,
                        // and any other action leaves the current lock state as it was.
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
                        // Required categories are checked before saving, so the transition fails
                        // if they are not set.
                        columnMapper.assertRequiredCategoriesAreSet(result, IColumnMappingService.ArtifactType.EXECUTIONRESULT,
                        		processArea.getProjectArea());


                        // The "edit" action is recorded only once run() is reached, so
                        // getActions() returns no actions for the advice that runs before it.
                        actions.add("edit");

                        IExecutionResult _result = ExecutionResultService.this.save(result, false);
                        // The saved item replaces the working copy in the parameters, and it is
                        // what the method returns.
                        saveParams.setItem(_result);
                        return null;
                    }
                    public String[] getActions() throws TeamRepositoryException
                    {
                        return actions.toArray(new String[actions.size()]);
                    }
                });
        } catch (TeamOperationCanceledException tpe) {
            IOperationReport report = tpe.getReport();
            // A cancellation that comes with a report is passed on to the caller. One with no
            // report counts as a silent veto and returns null.
            if (report != null) {
                throw tpe;
            }
            // else the trigger vetoed the op and it has no report
            return null;
        }

        return saveParams.getItem();
    }

    /**
     * During an update of an execution result name by a user,
     * this method is called to find whether another artifact has the same name.
     */
    protected boolean doesAnotherArtifactExistWithThisName(
            IProjectAreaHandle projectAreaHandle, IItem item, String newName)
            throws TeamRepositoryException {

        IExecutionResult itemresult = (IExecutionResult) item;
        IExecutionResult[] executionResults = findAllExecutionResultsByName(
                newName, false, projectAreaHandle);

        boolean duplicatedFound = false;
        // When the item's own id comes back from the name search, the method reports no duplicate
        // and returns at once, even if other results share the name. A duplicate is reported only
        // when the item itself is not among the matches.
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

        // A null name is passed straight back. Uniqueness is enforced only when the project has
        // the constraint turned on and the name is already taken.
        if (newName == null) {
            return null;
        }

        String generatedName = newName;

        IArtifactNameUniquenessConfigService nameUService = (IArtifactNameUniquenessConfigService) getService(IArtifactNameUniquenessConfigService.class);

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
        List<Object> params = new ArrayList<Object>(5);
        // The factory fills params in the same order as the arguments the query expects, so the
        // list must be passed through exactly as it was built.
        IItemQuery itemQuery = queryFactory.createExecutionResultsByModifiedSinceQuery(projectArea, notInConfig, date, includeArchived, params);
        // Every page is collected with no size limit, so the returned array holds all matching
        // handles.
        IItemQueryPage pg = getQueryService().queryItems(itemQuery, params.toArray(), Integer.MAX_VALUE);
        List<IItemHandle> results = getAllItemHandlesForPages(pg);
        return results.toArray(new IExecutionResultHandle[results.size()]);
    }

    /**
     * The query is built once and kept as a static. Its one date-time argument is bound at each
     * run.
     */
    private static IItemQuery createResultsToArchiveQuery() {
        // Query for unarchived in-progress results last modified before a given time
        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate predicate = queryModel.modified()._lt(query.newDateTimeArg());
        predicate = predicate._and(queryModel.archived()._isFalse());
        predicate = predicate._and(queryModel.state().id()._eq(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()));
        query.filter(predicate);
        return query;
    }

	public void runFollowupOperation(IConfiguration conf, IProgressMonitor monitor) throws TeamRepositoryException {

		IServerQueryService queryService = getService(IServerQueryService.class);
        // In-progress results not modified since the configuration was created are archived.
        IItemQueryResult result = queryService.queryItems(RESULTS_TO_ARCHIVE_QUERY, new Object[] { conf.getCreationTime() });
        
        while(result.hasNext()){
            
            // Handles are fetched and saved in batches of 1000, one transaction per batch. A
            // failed batch does not undo batches already committed.
            IItemHandle[] handles = result.nextHandles(1000);
            final IItem[] fetchedItems = getService(IRepositoryItemService.class).fetchItems(handles, IRepositoryItemService.COMPLETE);
            getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
                @Override
                public Object run() throws TeamRepositoryException {
                    for (IItem item : fetchedItems) {
                        // Items that no longer exist come back as null and are skipped.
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

}
