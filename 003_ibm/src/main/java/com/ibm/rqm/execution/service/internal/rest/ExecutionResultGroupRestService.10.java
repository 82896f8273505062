package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupExecutionStatusDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon implements IExecutionResultGroupRestService {

    /**
     * Counts the task results of a result group by execution state, adds the elements that have no
     * result as not started, and sets the total to the element count.
     */
    public ExecutionStatusCountsDTO computeTestCaseResultCounts(IExecutionResultGroup executionResultGroup) throws TeamRepositoryException {
        // 1) build query on DTO model
        ExecutionStatusCountsDTO countsDTO = RestFactory.eINSTANCE.createExecutionStatusCountsDTO();
        IQueryService queryService = (IQueryService) getService(IQueryService.class);

        BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel model = BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT;

        // Query for the state of test case results
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        final IField stateIdField = model.elements().taskResult()._target(BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT).state().id();
        query.select(stateIdField);
        // number of results per state
        query.select(query.count(stateIdField));
        // Grouping by state id gives one row per distinct state, with the number of task results
        // in that state.
        query.groupBy(stateIdField);

        // where clause
        IPredicate filterPredicate = model.itemId()._eq(query.newUUIDArg());

        query.filter(filterPredicate);
        Object[] paramArray = new Object[]{executionResultGroup.getItemId()};
        // Results are read 512 rows at a time. The loop below keeps fetching pages until hasNext
        // reports none remain.
        IDataQueryPage countPage = queryService.queryData(query, paramArray, 512);

        // Pages are consumed in order. The not-started and total values are written only after the
        // final page, and then the loop ends.
        while (true) {
            for (int rowPosition = 0; rowPosition < countPage.getSize(); rowPosition++) {
                IDataRow dataRow = countPage.getRow(rowPosition);

                // Column 0 is the state id and column 1 is its count, in the order of the two
                // select calls above.
                String stateId = dataRow.getString(0);
                int count = dataRow.getInt(1);
                // Counts are added rather than set, so a state id that appears on more than one
                // page still sums correctly.
                if (IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(stateId)) {
                    countsDTO.setPassed(countsDTO.getPassed() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.FAILED.getId().equals(stateId)) {
                    countsDTO.setFailed(countsDTO.getFailed() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId().equals(stateId)) {
                    countsDTO.setBlocked(countsDTO.getBlocked() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId().equals(stateId)) {
                    countsDTO.setPartiallyBlocked(countsDTO.getPartiallyBlocked() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId().equals(stateId)) {
                    countsDTO.setIncomplete(countsDTO.getIncomplete() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId().equals(stateId)) {
                    countsDTO.setPermFailed(countsDTO.getPermFailed() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId().equals(stateId)) {
                    countsDTO.setDeferred(countsDTO.getDeferred() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId().equals(stateId)) {
                    countsDTO.setInconclusive(countsDTO.getInconclusive() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.ERROR.getId().equals(stateId)) {
                    countsDTO.setError(countsDTO.getError() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(stateId)) {
                    countsDTO.setInProgress(countsDTO.getInProgress() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(stateId)) {
                    countsDTO.setPaused(countsDTO.getPaused() + count);
                }
            }
            if (countPage.hasNext()) {
                // fetch the next page of objects in the query result set
                countPage = (IDataQueryPage) queryService.fetchPage(countPage.getToken(), countPage.getNextStartPosition(), 512);
            }
            else {
                // the query does not hold elements without results, so they are counted here
                int notStarted = 0;
                for (ITestExecutionSuiteElement element : executionResultGroup.getElements()) {
                    if (element.getTaskResult() == null) {
                        notStarted += 1;
                    }
                }

                countsDTO.setNotStarted(notStarted);
                // Total
                countsDTO.setTotal(executionResultGroup.getElements().size());
                break;
            }
        }

        return countsDTO;
    }

    private IApprovalRestService.ParamsPostBatchUpdate getApprovalParams(String itemId, String approvalJson, String approvalGeneralComment, String artifactPackageUri, String artifactItemTypeName) {

        // With no approval JSON there is nothing to batch update, so null is returned and callers
        // must allow for that.
        if (!RestUtils.isParameterSet(approvalJson)) {
            return null;
        }

        final IApprovalRestService.ParamsPostBatchUpdate approveParams = new IApprovalRestService.ParamsPostBatchUpdate();
        approveParams.artifactItemId = itemId;
        approveParams.operationJson = approvalJson;
        approveParams.artifactItemTypeName = artifactItemTypeName;
        approveParams.artifactPackageUri = artifactPackageUri;
        approveParams.comment = approvalGeneralComment;

        return approveParams;
    }

    @Override
    public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException {
        return (IApprovalItem) item;
    }

    @Override
    public IItem getItem(UUID itemId) throws TeamRepositoryException {
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IExecutionResultGroupHandle ergH = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(itemId, null);
        IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergH, null);
        return erg;
    }

    @Override
    public String getLinkTypeId() {
        return "com.ibm.rqm.process.linktype.suiteResultApproval";
    }

    @Override
    public StateInfo getWorkflowStateInfo(IProjectAreaHandle projectAreaHandle, IApprovalItem approvalItem) throws TeamRepositoryException {
        IWorkflowService service = (IWorkflowService) getService(IWorkflowService.class);
        String stateId = ((IExecutionTaskResult) approvalItem).getWorkflowState();
        StateInfo stateInfo = service.getStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT.name(), stateId);

        // An unknown state id for the test suite result workflow is reported as an error instead
        // of returning null.
        if (stateInfo == null) {
            // Unknown workflow state on test suite result
            final String message = com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_WorkflowService_3", new Object[]{stateId});
            throw new TeamRepositoryException(message);
        }

        return stateInfo;
    }

    @Override
    public boolean isArchived(IItemHandle itemH) throws TeamRepositoryException {
        // The cached full state is used when the handle carries it. Otherwise only the archived
        // property is fetched.
        IExecutionTaskResult taskResult = (IExecutionTaskResult) itemH.getFullState();
        if (taskResult == null) {
            final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            // The fetched item is cast to a result group, so the handle must refer to an execution
            // result group.
            taskResult = (IExecutionResultGroup) rSvc.fetchItem(itemH, new String[]{IExecutionTaskResult.ARCHIVED_PROPERTY});
        }
        return taskResult.isArchived();
    }

    @Override
    public boolean isVersionable() throws TeamRepositoryException {
        // ExecutionResultGroup is not versionable
        return false;
    }

    @Override
    public IItem dummySave(IItem item, String gcConfigValue) throws TeamRepositoryException {

        assert (!item.isWorkingCopy());
        assert (item instanceof IExecutionResultGroup);

        // A working copy is saved, so the item passed in must be a saved, non-working-copy result
        // group, as the asserts state.
        return getExecutionResultGroupService().save((IExecutionResultGroup) item.getWorkingCopy());
    }

    @Override
    public IItem dummySaveWithSignatureRecord(IItem item, String esignAction, String esignComment, String esignInfo, long signed, String gcConfigValue) throws TeamRepositoryException {

        assert (!item.isWorkingCopy());
        assert (item instanceof IExecutionResultGroup);

        // The signature record is added to a working copy, and the saved result is returned, not
        // the item passed in.
        IExecutionResultGroup executionResultGroup = (IExecutionResultGroup) getApprovalItem(item);
        executionResultGroup = (IExecutionResultGroup) executionResultGroup.getWorkingCopy();
        // Note that we do not check here if executionResultGroup has changed.
        executionResultGroup.addESignatureRecord(createESignatureRecord(esignAction, esignComment, esignInfo, signed));

        IExecutionResultGroup newExecutionResultGroup = getExecutionResultGroupService().save(executionResultGroup);
        return newExecutionResultGroup;
    }

    @Override
    public String getWorkflowType() {
        return IWorkflowService.WorkflowType.TESTSUITERESULT.name();
    }

    @Override
    public ExecutionResultGroupExecutionStatusDTO getExecutionResultGroupStatusDTO(IExecutionResultGroupRestService.ParamsGetERGExecutionStatus statusParam) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), statusParam);

        IExecutionResultGroup erg = null;
        // itemId takes precedence over id when both are set. If neither is set, the request is
        // rejected.
        if (RestUtils.isParameterSet(statusParam.itemId)) {
            final IExecutionResultGroupHandle ergHandle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(statusParam.itemId, null);
            // Only the element profile is fetched, which is enough to read the elements below.
            erg = (IExecutionResultGroup) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ergHandle, IExecutionResultGroup.ELEMENT_PROFILE);
        }
        else if (RestUtils.isParameterSet(statusParam.id)) {
            erg = getExecutionResultGroupService().findExecutionResultGroupById(statusParam.id, false, projectArea);
        }
        else {
            throw new TeamRepositoryException("Missing required parameter itemId or id of Test suite result");
        }

        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        int notRun = 0;
        int running = 0;
        int completed = 0;
        int canceled = 0;
        int progress = 0;

        final ExecutionResultGroupExecutionStatusDTO ergStatusDto = RestFactory.eINSTANCE.createExecutionResultGroupExecutionStatusDTO();
        for (ITestExecutionSuiteElement element : erg.getElements()) {
            final IExecutionRequestHandle requestHandle = element.getRequest();
            // itemExists is checked first so that a request that has been deleted does not make
            // fetchItem fail.
            if (requestHandle != null && rSvc.itemExists(requestHandle)) {
                final IExecutionRequest request = (IExecutionRequest) rSvc.fetchItem(requestHandle, IRepositoryItemService.COMPLETE);
                final int reqProgress = request.getProgress();
                progress += reqProgress;
                if ("com.ibm.rqm.executionframework.common.requeststate.cancelled".equalsIgnoreCase(request.getState())) { //$NON-NLS-1$
                    canceled++;
                }
                else if (reqProgress == 100) {
                    completed++;
                }
                else if (reqProgress < 100 && reqProgress > 0) {
                    running++;
                }
                else {
                    notRun++;
                }
            }
            else {
                if (element.getTaskResult() != null) {
                    completed++;
                    progress += 100;
                }
                else {
                    notRun++;
                }
            }
        }

        ergStatusDto.setCompleted(completed);
        ergStatusDto.setRunning(running);
        ergStatusDto.setNotrun(notRun);
        ergStatusDto.setCanceled(canceled);

        if (erg.getElements().size() > 0) {
            if (progress > 0) {
                // Integer division truncates the average; for example, three elements at 100, 50
                // and 0 give 150 / 3 = 50. The size check above keeps an empty group from dividing
                // by zero, and a progress of 0 also skips the division.
                progress = progress / erg.getElements().size();
            }
        }

        ergStatusDto.setProgress(progress);
        return ergStatusDto;
    }

    /**
     * Adds each channel id in the array to the group's channel list unless it is already there.
     */
    private void addChannels(IExecutionResultGroup erg, String[] channelItemIds) throws TeamRepositoryException {
        List<ChannelHandle> channels = erg.getChannels();
        for (int i = 0; i < channelItemIds.length; i++) {
            boolean exists = false;
            // UUID.valueOf runs before the duplicate check, so every id must be a parsable UUID
            // even when it is already present.
            final ChannelHandle channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(UUID.valueOf(channelItemIds[i]), null);

            for (ChannelHandle ch : channels) {
                // Duplicates are detected by comparing UUID string values. An id already on the
                // group, or one repeated earlier in the same array, is not added twice, because
                // the list is read live.
                if (ch.getItemId().getUuidValue().equals(channelItemIds[i])) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                erg.getChannels().add(channelH);
            }
        }
    }

    /**
     * Removes from the group's channel list every channel whose id is in the given array, using
     * the iterator so the list can be changed while walking it.
     */
    private void removeChannels(IExecutionResultGroup erg, String[] channelItemIds) throws TeamRepositoryException {
        List<ChannelHandle> channels = erg.getChannels();

        for (Iterator<ChannelHandle> iterator = channels.iterator(); iterator.hasNext();) {
            final ChannelHandle channelH = (ChannelHandle) iterator.next();
            // The ids are sorted before each search, because binarySearch needs sorted input. The
            // sort reorders the caller's array in place.
            Arrays.sort(channelItemIds);
            // Matching uses the UUID string value, so the ids must be in the same string form as
            // getUuidValue returns.
            if (Arrays.binarySearch(channelItemIds, channelH.getItemId().getUuidValue()) > -1) {
                iterator.remove();
            }
        }
    }

    public void linkAdded(IReference source) throws TeamRepositoryException {
        // Nothing to be done here
    }

    @Override
    public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
        // Not supported for test suite results
        throw new TeamRepositoryException("archiveFollowUp Not Supported");
    }

    @Override
    public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
        BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel model = BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT;

        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);

        IProjectAreaHandle pa = null;
        if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
            pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
        }

        ICountSearchService svc = getCountSearchService();
        // The count field depends on the process area, and is null when none applies. In that case
        // the query is returned with no select, filter or grouping.
        IField countField = svc.getCountField(pagingParams.countField, pa);

        if (countField != null) {
            query.select(countField);
            // Each step-count column is summed per value of the count field, following its select.
            // Callers read the columns in this order.
            query.select(query.sum(model.scriptStepCountPassed()));
            query.select(query.sum(model.scriptStepCountFailed()));
            query.select(query.sum(model.scriptStepCountBlocked()));
            query.select(query.sum(model.scriptStepCountInconclusive()));
            query.select(query.sum(model.scriptStepCountAttempted()));
            query.select(query.sum(model.scriptStepCount()));
            query.select(query.sum(model.scriptStepCountPermFailed()));
            query.select(query.sum(model.scriptStepCountDeferred()));
            // The last column is the number of distinct result groups per group-by value, so
            // groups joined more than once are counted only once.
            query.select(query.countDistinct(model.itemId()));
            query.filter(filterPredicate);
            query.groupBy(countField);
        }

        return query;
    }

    @Override
    public IDataQuery getStepCountSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
        //Not applicable for test result
        return null;
    }
}
