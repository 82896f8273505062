package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon implements IExecutionResultGroupRestService  {

    /**
     * Returns the element whose getIndex() equals index, or null if none does. The list position
     * is tried first as a fast path; if that position is out of range or holds a different index,
     * the whole list is scanned.
     */
    private ITestExecutionSuiteElement helperFindElementForIndex(List<ITestExecutionSuiteElement> elements,
            int index)
    {
        ITestExecutionSuiteElement element = null;
        try
        {
            element = elements.get(index);
        }
        catch(IndexOutOfBoundsException e)
        {
            //ignored
        }
        if(element != null && element.getIndex() == index)
        {
            return element;
        }
        else
        {
            Iterator iterator = elements.iterator();
            ITestExecutionSuiteElement lookElement;
            while(iterator.hasNext())
            {
                lookElement = (ITestExecutionSuiteElement)iterator.next();
                if(lookElement.getIndex() == index)
                {
                    return lookElement;
                }
            }
        }
        return null;
    }

    @Override
    public ExecutionResultGroupDTO postCancelExecution(ParamsPostExecResultGroup params) throws TeamRepositoryException {
        IPermissionService permSvc = (IPermissionService)getService( IPermissionService.class );
        IRepositoryItemService rSvc = (IRepositoryItemService)getService( IRepositoryItemService.class );
        IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);

        ParamsGetExecResultGroup paramsGet = new ParamsGetExecResultGroup();

        paramsGet.id = params.id;
        paramsGet.externalId = params.externalId;
        paramsGet.itemId = params.itemId;
        paramsGet.stateId = params.stateId;
        paramsGet.projectArea = params.projectArea;
        paramsGet.teamArea = params.teamArea;

        IExecutionResultGroup[] ergs = getExecutionResultGroup(paramsGet);

        if(ergs.length == 0){
            throw new ItemNotFoundException(Messages.getClientString("Execution_ExecutionResultGroupRestService_1")); //$NON-NLS-1$
        }

        // Only the first match is used when the lookup returns several groups.
        IExecutionResultGroup executionResultGroup = ergs[0];

        // A caller that supplies a stateId must match the group's current state. This rejects
        // updates based on an older copy, and a null stateId skips the check.
        if (params.stateId != null && !params.stateId.equals(CommonUtils.resolveStateId(executionResultGroup, rSvc))) {
            throw new StaleDataException();
        }

        ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord)rSvc.fetchItem(executionResultGroup.getExecutionRecord(), null);
        // The execute permission is checked against the process area of the suite execution
        // record, not the area of the group itself.
        permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(),
                "com.ibm.rqm.planning.testsuite.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$

        List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

        IExecutionRequest request = null;
        int progress = 0;
        // Only the first element that has a request, is below 100% progress and is not already
        // cancelled gets cancelled; the loop stops after that one cancel.
        for (ITestExecutionSuiteElement element : elements) {
            IExecutionRequestHandle reqH = element.getRequest();
            if(reqH == null)
            {
                continue;
            }
            request = (IExecutionRequest) rSvc.fetchItem(reqH, null)
                    .getWorkingCopy();
            progress = request.getProgress();
            if(progress == 100)
            {
                continue;
            }

            // The state is compared ignoring case, and a null state counts as not cancelled.
            boolean isCancelledRequest = request.getState() == null ? false
                    : request.getState().equalsIgnoreCase(
                            "com.ibm.rqm.executionframework.common.requeststate.cancelled"); //$NON-NLS-1$

            if(isCancelledRequest)
            {
            	continue;
            }
            ITestcaseExecutionRecordRestService.ParametersCancelExecution  cancelParam = new ITestcaseExecutionRecordRestService.ParametersCancelExecution();
            cancelParam.requestId = request.getId();
            cancelParam.projectArea = params.projectArea;
            cancelParam.teamArea = params.teamArea;
            errSvc.postCancelExecution(cancelParam);
            break;
        }



        ToDTOParams dtoParam = new ToDTOParams();
        dtoParam.includeElements = params.includeElements;
        return executionResultGroupToDTO(executionResultGroup, dtoParam);
    }

    @Override
    public ExecutionResultGroupDTO postPauseExecution(
            ParamsPostExecResultGroup params) throws TeamRepositoryException
    {       
    	IPermissionService permSvc = (IPermissionService)getService( IPermissionService.class );
        IRepositoryItemService rSvc = (IRepositoryItemService)getService( IRepositoryItemService.class );
        IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
        IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
        ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
        ParamsGetExecResultGroup paramsGet = new ParamsGetExecResultGroup();
        paramsGet.id = params.id;
        paramsGet.externalId = params.externalId;
        paramsGet.itemId = params.itemId;
        paramsGet.stateId = params.stateId;
        paramsGet.projectArea = params.projectArea;
        paramsGet.teamArea = params.teamArea;
        IExecutionResultGroup[] ergs = getExecutionResultGroup(paramsGet);
        if(ergs.length == 0){
            throw new ItemNotFoundException(Messages.getClientString("Execution_ExecutionResultGroupRestService_1")); //$NON-NLS-1$
        }
        
        final IExecutionResultGroup executionResultGroup = ergs[0];
        if (params.stateId != null && !params.stateId.equals(CommonUtils.resolveStateId(executionResultGroup, rSvc))) {
            throw new StaleDataException();
        }
        
        ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord)rSvc.fetchItem(executionResultGroup.getExecutionRecord(), null);
        permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(),
                "com.ibm.rqm.planning.testsuite.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$
        IExecutionResultGroup erg = null;
        int exceptionCount = 0;
        boolean isStaleDataException = false;
        // If a concurrent change causes a StaleDataException, the whole transaction is retried.
        // After the 10th failure the exception is rethrown instead of looping forever.
        do {
            try {
                isStaleDataException = false;
                // The runnable reads from the group fetched before the loop, so a retry works on
                // the same snapshot rather than a refreshed one.
                erg = (IExecutionResultGroup) txnSvc.runInTransaction(false, new ITransactionRunnable<Object>() {
            
                    public Object run() throws TeamRepositoryException {
                        //Initiating pause
                        IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
                        // The audit event is created inside the transaction, so it is written
                        // again on each stale-data retry.
                        auditSvc.createEvent(executionResultGroup, Messages.getClientString("TestSuitePauseInitiated"));
                        
                        boolean pausing = false;
                        List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();
                        IExecutionRequest request = null;
                        int progress = 0;
                        for (ITestExecutionSuiteElement element : elements) {
                            IExecutionRequestHandle reqH = element.getRequest();
                            IExecutionResult er = null;
                            if (reqH != null) {
                                request = (IExecutionRequest) rSvc.fetchItem(reqH, null).getWorkingCopy();
                                progress = request.getProgress();
                                if (progress == 100)
                                    continue;
                                
                                //find content item script
                                IExecutionResultHandle resultH = request.getTerResult();
                                if (resultH != null)
                                    er = (IExecutionResult)rSvc.fetchItem(resultH, null);
                                IVersionedExecutionScriptHandle scripthandle = element.getVScript();
                                if (scripthandle != null) {
                                    IVersionedExecutionScript test = (IVersionedExecutionScript)rSvc.fetchItem(scripthandle, null);
                                    IExecutionScript script = scriptSvc.getExecutionScript(test);
                                    if (script != null) {
                                        if (script instanceof IManualExecutionScript) {
                                            if (er != null)  {
                                                //pause manual execution
                                                IExecutionResultRestService.ParamsPostStepExecution params = new IExecutionResultRestService.ParamsPostStepExecution();
                                                params.executionResult = er.getItemId().getUuidValue();
                                                params.ewiItemId = element.getExecutionRecord().getItemId().getUuidValue();
                                                errSvc.postPauseExecution(params);
                                                continue;
                                            }
                                        } else if (script instanceof IRemoteExecutionScript) {
                                            // A remote request that a machine has already taken
                                            // cannot be paused directly here. It is left as it is,
                                            // and the group stays in the "pausing" state instead
                                            // of being marked paused.
                                            if (request.isTaken()) {
                                                //if request is taken
                                                pausing = true;
                                                continue;
                                            }
                                        }                        
                                    }
                                    
                                }
                                // Requests with no resolvable script, an unknown script type, a
                                // manual script with no result, or a remote request not yet taken
                                // are paused directly by changing their state.
                                request.setState("com.ibm.rqm.executionframework.common.requeststate.paused"); //$NON-NLS-1$
                                TransactionUtils.saveItem(rSvc, request);
                                continue;    
                            }
                        }
                        
                        IExecutionResultGroup retResult = (IExecutionResultGroup)executionResultGroup.getWorkingCopy();
                        // The group is marked paused and given a pause start time only when no
                        // taken remote request is still running. Otherwise only the pausing flag
                        // is set, and the paused state is left to be completed later.
                        if (!pausing) {
                            //all requests are paused, we can complete the pause of test suite
                            retResult.setState(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId());
                            // This time is what postResumeExecution uses to add to the total
                            // paused duration.
                            retResult.setPausedAtTime(System.currentTimeMillis());
                        } else {
                            //not all requests are paused, pause cannot be completed until all remote requests are paused.
                            retResult.setPausing(pausing);
                        }
                        return TransactionUtils.saveItem(rSvc, retResult);
                    }
                });
            } catch (StaleDataException e) {
                isStaleDataException = true;
                exceptionCount++;
                if (exceptionCount >= 10) {
                    throw e;
                }
            } catch (TeamOperationCanceledException e) {
                // A process advisor that vetoes the operation is reported as a
                // TeamRepositoryException carrying the advisor's detailed message.
                IOperationReport report = e.getReport();
                String message = ProcessUtil
                        .getDetailedErrorMessageFromOperationReport(report);
                throw new TeamRepositoryException(message, e);
            }
        } while (isStaleDataException);
       
        ToDTOParams dtoParam = new ToDTOParams();
        dtoParam.includeElements = params.includeElements;
        return executionResultGroupToDTO(erg, dtoParam);
    }
    
    @Override
    public ExecutionResultGroupDTO postResumeExecution(
            ParamsPostExecResultGroup params) throws TeamRepositoryException
    {
        IPermissionService permSvc = (IPermissionService)getService( IPermissionService.class );
        IRepositoryItemService rSvc = (IRepositoryItemService)getService( IRepositoryItemService.class );
        IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
        IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
        ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
        
        ParamsGetExecResultGroup paramsGet = new ParamsGetExecResultGroup();
        paramsGet.id = params.id;
        paramsGet.externalId = params.externalId;
        paramsGet.itemId = params.itemId;
        paramsGet.projectArea = params.projectArea;
        paramsGet.teamArea = params.teamArea;
        // Unlike pause and cancel, stateId is not passed to the lookup here; it is checked only
        // against the resolved group below.
        IExecutionResultGroup[] ergs = getExecutionResultGroup(paramsGet);
        if(ergs.length == 0){
            throw new ItemNotFoundException(Messages.getClientString("Execution_ExecutionResultGroupRestService_1")); //$NON-NLS-1$
        }
        
        final IExecutionResultGroup executionResultGroup = ergs[0];        
        if (params.stateId != null && !params.stateId.equals(CommonUtils.resolveStateId(executionResultGroup, rSvc))) {
            throw new StaleDataException();
        }
        
        ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord)rSvc.fetchItem(executionResultGroup.getExecutionRecord(), null);
        permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(),
                "com.ibm.rqm.planning.testsuite.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$
        // The project area is resolved once, outside the retry loop, and reused by every attempt.
        IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(tser.getProcessArea());
        final IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
        final IReservationRestService reserSvc = (IReservationRestService) getService(IReservationRestService.class);
        IExecutionResultGroup erg = null;
        int exceptionCount = 0;
        boolean isStaleDataException = false;
        do {
            try {
                isStaleDataException = false;
                erg = (IExecutionResultGroup) txnSvc.runInTransaction(false, new ITransactionRunnable<Object>() {
            
                    public Object run() throws TeamRepositoryException {
                        IExecutionResultGroup retResult = (IExecutionResultGroup)executionResultGroup.getWorkingCopy();
                        List<ITestExecutionSuiteElement> elements = retResult.getElements();
                        IExecutionRequest request = null;
                        int progress = 0;
                        boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectAreaHandle.getItemId());
                        for (ITestExecutionSuiteElement element : elements) {
                            IExecutionTaskResult er = null;
                            IExecutionRequestHandle reqH = element.getRequest();
                            if (reqH != null) {
                                request = (IExecutionRequest) rSvc.fetchItem(reqH, null);
                                progress = request.getProgress();
                                if (progress == 100)
                                { 
                                    continue;
                                }
                                
                                //find content item script
                                IExecutionResultHandle resultH = request.getTerResult();
                                if (resultH != null)
                                    er = (IExecutionResult)rSvc.fetchItem(resultH, null);
                                IVersionedExecutionScriptHandle scripthandle = element.getVScript();
                                IExecutionScript script = null;
                                if (scripthandle != null) {
                                    IVersionedExecutionScript test = (IVersionedExecutionScript)rSvc.fetchItem(scripthandle, null);
                                    script = scriptSvc.getExecutionScript(test);
                                    if (script != null) {
                                        if (script instanceof IManualExecutionScript) {
                                            if (er != null)  {
                                                // resume manual execution
                                                IExecutionResultRestService.ParamsPostStepExecution params = new IExecutionResultRestService.ParamsPostStepExecution();
                                                params.executionResult = er.getItemId().getUuidValue();
                                                params.ewiItemId = element.getExecutionRecord().getItemId().getUuidValue();
                                                errSvc.postResumeExecution(params);
                                                continue;
                                            }
                                        } else if (script instanceof IRemoteExecutionScript) {
                                            if (request.isTaken()) {
                                                //if request is taken
                                                continue;
                                            }
                                        }                        
                                    }
                                    
                                }
                                //if we cannot resolve the associated content item or script
                                //then we will set the request state as not taken
                                //if script exists and is not a remote one then request is not taken
                                //if paused it means it was taken by some execution machine before pausing                               
                                boolean setRequestState = false;
                                // Only paused requests are moved back to a queue state; requests
                                // in any other state are left as they are. getState() is not
                                // null-checked here, unlike in postCancelExecution, so a request
                                // with no state would throw inside the transaction.
                                if (request.getState().equals("com.ibm.rqm.executionframework.common.requeststate.paused")) { //$NON-NLS-1$
                                    // The request was fetched read-only above, so a working copy
                                    // is taken only now, just before it is changed and saved.
                                    request = (IExecutionRequest) request.getWorkingCopy();
                                    
                                    boolean doReserveByArtifactCheck = ExecutionRestServiceUtil.isReservedByArtifactEnabled(request, optSvc);
                                    UUID reservedByArtifact = ExecutionRestServiceUtil.getReservedByArtifactId(request, rSvc);
                                    
                                    // The reservation check applies only to remote scripts in
                                    // projects that allow queueing on any machine; manual scripts,
                                    // unresolved scripts and other projects always go back to "not
                                    // taken".
                                    if (script != null && script instanceof IRemoteExecutionScript && isAllowTestQueueAnyMachine) {
                                        IToolAdapterHandle adapterH = request.getSelectedAdapter();
                                        if (adapterH != null) {
                                            IToolAdapter adapter = (IToolAdapter)rSvc.fetchItem(adapterH, null);
                                            UUID machine = adapter.getMachine().getItemId();
                                            // The lookup is for the machine of the selected
                                            // adapter and for the request owner, with a window
                                            // argument of 30; when the reservation-by-artifact
                                            // check is on, the reservation must also match the
                                            // artifact read above.
                                            ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, machine, 
                                                    30,
                                                    request.getOwner().getItemId(), doReserveByArtifactCheck, reservedByArtifact);
                                            // No matching reservation means the request cannot run
                                            // yet, so it waits for one instead of becoming
                                            // available to machines.
                                            if (reservation == null) {
                                                //if test queue from any machine is allowed, we should check reservation for current user
                                                request.setState("com.ibm.rqm.executionframework.common.requeststate.awaitingreservation"); //$NON-NLS-1$
                                                setRequestState = true;
                                            }
                                        }
                                    }                                    
                                    // This is the default outcome for a paused request when no
                                    // reservation wait was set.
                                    if(!setRequestState) { 
                                        request.setState("com.ibm.rqm.executionframework.common.requeststate.nottaken"); //$NON-NLS-1$
                                    }                                   
                                    TransactionUtils.saveItem(rSvc, request);
                                }
                            }
                        }

                        // The group returns to in progress and its pausing flag is cleared even
                        // when some remote requests were skipped above because a machine had
                        // already taken them.
                        retResult.setState(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId());
                        retResult.setPausing(false);
                        long lastPaused = retResult.getPausedAtTime();
                        long curTime = System.currentTimeMillis();
                        // Paused time is added only when a pause start was recorded and the clock
                        // has moved past it. Example: pausedDuration 5000, pausedAtTime 10000, now
                        // 12500 gives a new duration of 5000 + 2500 = 7500. The start is then
                        // reset to 0, so a second resume cannot count the same interval twice.
                        if (lastPaused > 0 && curTime > lastPaused) {
                            long totalPausedTime = retResult.getPausedDuration() + ( curTime - lastPaused);
                            retResult.setPausedDuration(totalPausedTime);
                            retResult.setPausedAtTime(0);
                        }
                        return TransactionUtils.saveItem(rSvc, retResult);
                    }
                });
            } catch (StaleDataException e) {
                isStaleDataException = true;
                exceptionCount++;
                if (exceptionCount >= 10) {
                    throw e;
                }
            } catch (TeamOperationCanceledException e) {
                IOperationReport report = e.getReport();
                String message = ProcessUtil
                        .getDetailedErrorMessageFromOperationReport(report);
                throw new TeamRepositoryException(message, e);
            }
        } while (isStaleDataException);
        
        ToDTOParams dtoParam = new ToDTOParams();
        dtoParam.includeElements = params.includeElements;
        return executionResultGroupToDTO(erg, dtoParam);
    }
    
    /**
     * Returns the first element whose request id matches, or null. Every element is expected to
     * have a request, because the handle is fetched without a null check.
     */
    private ITestExecutionSuiteElement helperFindElementForRequest(List<ITestExecutionSuiteElement> elements,
            int requestId) throws TeamRepositoryException
    {
        IRepositoryItemService rSvc = getItemService();
        Iterator iterator = elements.iterator();
        ITestExecutionSuiteElement element;
        IExecutionRequest request;
        while(iterator.hasNext())
        {
            element = (ITestExecutionSuiteElement)iterator.next();
            request = (IExecutionRequest) rSvc.fetchItem(element.getRequest(), null);
            if(request.getId() == requestId)
            {
                return element;
            }
        }
        return null;
    }

	/**
	 * Links all execution results in the group to the given build record, or removes their build
	 * link when the handle is null. Task results that are not execution results are skipped, and
	 * nothing is sent when none remain.
	 */
	private void updateBuildRecordInER(IExecutionResultGroup erg,
			IBuildRecordHandle buildRecordHandle) throws TeamRepositoryException {
		List<ITestExecutionSuiteElement> elements = erg.getElements();
		IExecutionResultRestService execResultRestSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
		ArrayList<UUID> resultItemIds = new ArrayList<UUID>();
		for (ITestExecutionSuiteElement suiteElement : elements) {
			IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
			if(taskResultHandle != null && taskResultHandle instanceof IExecutionResultHandle){
				resultItemIds.add(taskResultHandle.getItemId());
			}
		}
		if(resultItemIds.size()>0){
			IExecutionResultRestService.ParamsPostBulkChangeExecResult params = new IExecutionResultRestService.ParamsPostBulkChangeExecResult();
			params.resultIds = resultItemIds.toArray(new UUID[resultItemIds.size()]);
			if(buildRecordHandle!=null){
				params.buildRecordItemId = buildRecordHandle.getItemId();
			}else{
				params.removeBuildLink = true;
			}
			IProcessAreaHandle processAreaHandle = erg.getProcessArea();
			// The team area is sent only when the group's process area is a team area; the project
			// area is always sent.
			if (ProcessUtil.isTeamArea(getItemService(), processAreaHandle.getItemId())) {
				params.teamArea = processAreaHandle.getItemId().getUuidValue();
			}
			params.projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle).getItemId().getUuidValue();
			execResultRestSvc.postBulkChangeExecutionResultSummaryDTO(params);
		}
		
	}

	/**
	 * Sends a scrap request for each element's execution request that still exists. Elements with
	 * no request, or whose request has been deleted, are skipped.
	 */
	private void prepareRequestsforScrap(IExecutionResultGroup erg)
			throws TeamRepositoryException {
		List<ITestExecutionSuiteElement> elements = erg.getElements();
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IAdapterRequestRestService execRequestRestSvc = (IAdapterRequestRestService) getService(IAdapterRequestRestService.class);
		for (ITestExecutionSuiteElement suiteElement : elements) {
			IExecutionRequestHandle requestH = suiteElement.getRequest();
			if (requestH != null && rSvc.itemExists(requestH)) {
				IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();
				requestParam.itemId = requestH.getItemId();
				requestParam.projectAreaItemId = erg
						.getProcessArea().getItemId().getUuidValue();
				requestParam.scrap = true;
				execRequestRestSvc.postCreateRequest(requestParam);
			}
		}

	}

}
