package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.HierarchicalComponentsDisabledException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSourcesPage;
import com.ibm.team.scm.common.internal.dto2.CustomAttributeList;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.patch.AbortCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.ApplyAsCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.CompleteCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.FetchCurrentPatchesOperation;
import com.ibm.team.scm.service.internal.patch.ProcessAcceptQueueOperation;
import com.ibm.team.scm.service.internal.patch.RemoveChangeSetLinksOperation;
import com.ibm.team.scm.service.internal.patch.UpdateCurrentPatchOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.AcceptQueueServiceHelper;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import com.ibm.team.scm.service.internal.validation.HistoryValidator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * This class is a single server entry point for several SCM service interfaces. Most methods build
 * an operation or helper around the shared transaction context and delegate to it.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
        IScmHistoryValidationService,
        IScmConfigurationValidationService {

    /**
     * This is the transaction context handed to every operation, helper and item provider this
     * service creates.
     */
    private final ScmTransactionContext rtc;

    public WorkspaceUpdateReportResult createCurrentPatch(IWorkspaceHandle workspaceHandle,
            IComponentHandle component, ICurrentPatchInput input, int flags, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Each patch request builds a fresh operation bound to this service's transaction context
        // and runs it under the caller's monitor.
        ApplyAsCurrentPatchOperation op = new ApplyAsCurrentPatchOperation(rtc, workspaceHandle, component, input,
                flags, currentState, syncTimes);
        // run returns a general result. Each patch operation's result is cast to the type its
        // method declares.
        return (WorkspaceUpdateReportResult) op.run(monitor);
    }

    public ICurrentPatch[] getCurrentPatches(IWorkspaceHandle workspace, IComponentHandle[] components,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        FetchCurrentPatchesOperation op = new FetchCurrentPatchesOperation(rtc, workspace, components);
        return op.run(monitor);
    }

    public WorkspaceUpdateReportResult applyCurrentPatchOperations(IWorkspaceHandle workspaceHandle,
            IComponentHandle component, ICurrentPatchOperationDescriptor[] operations,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        UpdateCurrentPatchOperation op = new UpdateCurrentPatchOperation(rtc, workspaceHandle, component, operations,
                currentState, syncTimes);
        return (WorkspaceUpdateReportResult) op.run(monitor);
    }

    public WorkspaceUpdateReportResult abortCurrentPatches(IWorkspaceHandle workspaceHandle,
            IComponentHandle[] componentHandles, int flags, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        AbortCurrentPatchOperation op = new AbortCurrentPatchOperation(rtc, workspaceHandle, componentHandles, flags,
                currentState, syncTimes);
        return (WorkspaceUpdateReportResult) op.run(monitor);
    }

    public WorkspaceItemListResult completeCurrentPatch(IWorkspaceHandle workspaceHandle,
            IComponentHandle component, int flags, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        CompleteCurrentPatchOperation op = new CompleteCurrentPatchOperation(rtc, workspaceHandle, component, flags,
                currentState, syncTimes);
        return (WorkspaceItemListResult) op.run(monitor);
    }

    public WorkspaceItemListResult removeChangeSetLinks(IChangeSetHandle[] changeSets,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Sync times are accepted but not passed on; only the change sets reach the operation.
        RemoveChangeSetLinksOperation op = new RemoveChangeSetLinksOperation(rtc, changeSets);
        return (WorkspaceItemListResult) op.run(monitor);
    }

    public WorkspaceUpdateReportResult processAcceptQueue(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        ProcessAcceptQueueOperation op = new ProcessAcceptQueueOperation(rtc, workspaceHandle, component, flags,
                currentState, syncTimes);
        return (WorkspaceUpdateReportResult) op.run(monitor);
    }

    public IChangeSetSourcesPage fetchAcceptQueue(IPageDescriptor pageDescriptor,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The descriptor must be a PageDescriptorImpl or the cast throws ClassCastException. Its
        // workspace, component, sync time and paging fields all drive this fetch.
        PageDescriptorImpl pageDescriptorImpl = (PageDescriptorImpl) pageDescriptor;
        IWorkspaceHandle workspace = pageDescriptorImpl.getWorkspace();
        IComponentHandle component = pageDescriptorImpl.getComponent();
        // get the current accept queue state
        long currentSyncTime = getComponentEntry(workspace, component, monitor).getAcceptQueueState();
        // A sync time of zero marks a first fetch: the descriptor is stamped with the component's
        // current accept queue state. Any later page whose stamp differs from the current state is
        // rejected, so one descriptor never mixes pages from two versions of the queue.
        if (pageDescriptorImpl.getSyncTime() == 0) {
            pageDescriptorImpl.setSyncTime(currentSyncTime);
        } else if (pageDescriptorImpl.getSyncTime() != currentSyncTime) {
            throw new StaleDataException(
                    "The pending change sets list for the component has changed since the last fetch.  Perform a fetch with a new IPageDescriptor."); //$NON-NLS-0$
        }
        AcceptQueueHelper helper = new AcceptQueueHelper(rtc);
        // Paging is by start index and maximum page size. Ids are taken from the descriptor, not
        // from separate arguments.
        AcceptQueueHelper.PendingPortFetchResult fetchResult = helper.fetchPendingPorts(workspace.getItemId(),
                component.getItemId(), pageDescriptorImpl.getStartIndex(), pageDescriptorImpl.getMaxPageSize());
        List<IChangeSetSource> pendingPorts = fetchResult.getSources();

        ChangeSetSourcesPage result = ScmDto2Factory.eINSTANCE.createChangeSetSourcesPage();
        result.getChangeSetSources().addAll(pendingPorts);
        // The start index moves past what this page actually returned, not by the maximum page
        // size. For example, start 20 with 7 entries returned gives 27 for the next call.
        pageDescriptorImpl.setStartIndex(pageDescriptorImpl.getStartIndex() + pendingPorts.size());
        // The total size is recorded only on the first page. Later pages keep that count even
        // though the fetch result carries a fresh one.
        if (!pageDescriptorImpl.isSetTotalSize()) {
            pageDescriptorImpl.setTotalSize(fetchResult.getTotalSize());
        }
        // The same descriptor object the caller passed in is mutated and handed back. The caller
        // passes it to the next fetch to continue paging.
        result.setPageDescriptor(pageDescriptorImpl);
        return result;
    }

    public WorkspaceOperationResult removeAcceptQueueEntries(IWorkspaceHandle workspace, IComponentHandle component,
            UUID[] itemIds, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState,
                syncTimes);
        // The component is locked before any pending-port rows are touched. The state update runs
        // only after the rows have changed.
        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        serviceHelper.getDatabaseHelper().deletePendingPorts(workspace.getItemId(), component.getItemId(), itemIds);
        // The state delta is the negated number of ids passed in. For example, three ids give -3.
        serviceHelper.updateComponentState(itemIds.length * -1);

        return serviceHelper.getWorkspaceOperationResult();
    }

    public WorkspaceOperationResult reorderAcceptQueueEntries(
            IWorkspaceHandle workspace,
            IComponentHandle component,
            UUID[] sourceIds,
            UUID targetId, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor
    ) throws TeamRepositoryException {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState,
                syncTimes);
        // Same order as removal: lock, change the rows, then update the component state.
        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        serviceHelper.getDatabaseHelper().movePendingPorts(workspace.getItemId(), component.getItemId(), sourceIds,
                targetId);
        // Reordering leaves the number of pending entries unchanged, so the delta is zero.
        serviceHelper.updateComponentState(0L);
        return serviceHelper.getWorkspaceOperationResult();
    }

    public WorkspaceOperationResult addChangeSetsToAcceptQueueAfter(IWorkspaceHandle workspace,
            IComponentHandle component,
            IChangeSetHandle[] changeSets, UUID targetId, int flags, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState,
                syncTimes);
        // Same order as removal: lock, change the rows, then update the component state.
        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        // The queue stores change set item ids, so each handle is reduced to its id. The array
        // keeps the caller's order.
        UUID[] uuids = new UUID[changeSets.length];
        for (int i = 0; i < changeSets.length; i++) {
            uuids[i] = changeSets[i].getItemId();
        }
        int count = serviceHelper.getDatabaseHelper()
                .addPendingPortsAfter(workspace.getItemId(), component.getItemId(), uuids, targetId, 1);
        // Unlike removal, the delta here is the count reported back by the database helper.
        serviceHelper.updateComponentState(count);
        return serviceHelper.getWorkspaceOperationResult();
    }

    public LineDelimiterHandling getLineDelimiterHandling(IComponentHandle component,
            IRepositoryProgressMonitorHandle monitor) {
        throw new UnsupportedOperationException();
    }

    public String validateChangeSet(IChangeSet cs, IComponent component, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Cancellation is checked once here. Validation itself runs with a NullProgressMonitor, so
        // it cannot be cancelled or report progress once started.
        rtc.checkCancelled(monitor);
        return HistoryValidator.validateChangeSet(cs, component, new STCItemProvider(rtc), new NullProgressMonitor());
    }

    public String validateModifiedChangesets(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        StringBuilder errors = new StringBuilder();
        // Errors are appended to the builder. An empty string means nothing was reported.
        HistoryValidator.validateModifiedChangesets(errors, new STCItemProvider(rtc));
        return errors.toString();
    }

    public String validateWorkspace(IWorkspaceHandle workspace, String owner, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // The caller's monitor is not used. Validation runs under a NullProgressMonitor and is not
        // checked for cancellation first.
        return HistoryValidator.validateWorkspace(this, new STCItemProvider(rtc), workspace, owner,
                new NullProgressMonitor());
    }

    public String validateHistory(IWorkspaceHandle workspace, String owner, IComponent component,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // This is the same validation as validateWorkspace, narrowed to one component.
        return HistoryValidator.validateWorkspace(this, new STCItemProvider(rtc), workspace, component, owner,
                new NullProgressMonitor());
    }

    @Override
    public IVersionableHandle determineVersionableState(IVersionableHandle versionable, IVersionableIdentifier identifier,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        UUID state = rtc.getState(versionable.getItemId(), identifier.getShortVersionId(),
                VersionableIdentifierUtil.getRepositoryId(identifier));
        // Null means no state matched the short version id in that repository. The caller gets
        // null rather than a handle.
        if (state == null)
            return null;
        // The handle keeps the versionable's item type and item id and gets the resolved state.
        return (IVersionableHandle) versionable.getItemType().createItemHandle(versionable.getItemId(), state);
    }

    @Override
    public IVersionableHandle[] determineVersionableStates(IVersionableHandle versionable, String versionId,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        IItemType itemType = versionable.getItemType();
        UUID itemId = versionable.getItemId();
        UUID[] states = rtc.getStates(itemId, versionId);
        // One handle per state returned, in the same order. No matching states gives an empty
        // array.
        IVersionableHandle[] versionables = new IVersionableHandle[states.length];
        for (int i = 0; i < versionables.length; i++) {
            versionables[i] = (IVersionableHandle) itemType.createItemHandle(itemId, states[i]);
        }
        return versionables;
    }

    public IVersionableIdentifier[] getVersionableIdentifiers(IVersionableHandle[] states,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        // Each handle contributes its state id, so handles without a state id yield null entries
        // in the lookup.
        UUID[] uuids = new UUID[states.length];
        for (int i = 0; i < uuids.length; i++) {
            uuids[i] = states[i].getStateId();
        }
        return rtc.getVersionableIdentifiers(uuids);
    }

    @Override
    public ICustomAttributeList[] fetchCustomAttributesForVersionable(
            IVersionableHandle[] versionableStates, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        // first check the states, they should not be null and none of them should be null
        if (versionableStates == null || versionableStates.length < 1)
            throw new TeamRepositoryException(Messages
                    .getString("ExtendedAttributes.createattribute.error5"));
        // Authorize read
        boolean[] result = ReadAccessUtils.getFactory().getValidator(rtc).validateStates(versionableStates);
        // One unreadable state rejects the whole request, and nothing is returned for the readable
        // ones.
        for (int i = 0; i < result.length; i++) {
            if (!result[i]) {
                throw new TeamRepositoryException(
                        Messages
                                .getString("ExtendedAttributes.createattribute.error6")); //$NON-NLS-0$
            }
        }
        // Every handle must be non-null and carry a state ID. Attributes belong to a specific
        // state, not to the item as a whole.
        for (IVersionableHandle handle : versionableStates) {
            if (handle == null)
                throw new TeamRepositoryException(Messages
                        .getString("ExtendedAttributes.createattribute.error1"));
            if (!handle.hasStateId()) {
                throw new TeamRepositoryException(Messages
                        .getString("ExtendedAttributes.createattribute.error7"));
            }
        }
        return ExtendAttributesOperationsUtil.getExtendedAttributes(versionableStates, rtc);
    }

    @Override
    public ICustomAttributeList saveCustomAttributesForVersionable(IVersionableHandle versionableState,
            ICustomAttributeList customAttributes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        // The state ID of the attribute list chooses between creation (absent) and update (present).
        if (versionableState == null)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error1"));
        // Authorize read
        boolean[] readable = ReadAccessUtils.getFactory().getValidator(rtc)
                .validateStates(new IVersionableHandle[] { versionableState });
        // The validator is given a single state, so this loop checks exactly one flag.
        for (int i = 0; i < readable.length; i++) {
            if (!readable[i]) {
                throw new TeamRepositoryException(
                        Messages
                                .getString("ExtendedAttributes.createattribute.error6")); //$NON-NLS-0$
            }
        }
        if (customAttributes == null || customAttributes.getCustomAttributes() == null)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error2"));
        ICustomAttribute ca = null;
        CustomAttributeList extAttrDTO = (CustomAttributeList) customAttributes;
        boolean isNewAttr = true;
        UUID currentState = extAttrDTO.getStateID();
        if (currentState != null)
            isNewAttr = false;
        // An existing attribute is reused; one is created only when none is found. A null result
        // from creation is reported as error3.
        CustomAttribute customAttribute = rtc
                .getCustomAttribute((VersionableHandle) versionableState);
        if (customAttribute == null) {
            customAttribute = rtc.createCustomAttribute((VersionableHandle) versionableState);
            if (customAttribute == null)
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error3"));
        }
        // A list that carries a state ID is an update and must match the stored attribute's state,
        // otherwise error4 is thrown. A list without a state ID is written without that check,
        // even when an attribute already exists.
        if (!isNewAttr && (!((ICustomAttribute) customAttribute).getStateId().equals(currentState)))
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error4"));
        else {
            ExtendAttributesOperationsUtil.setCustomAttributes(versionableState, extAttrDTO.getCustomAttributes(), rtc);
        }
        // The saved values are read back through the fetch method. That repeats the cancellation
        // check and the read authorization for this one state.
        return fetchCustomAttributesForVersionable(new IVersionableHandle[] { versionableState }, monitor)[0];
    }

    @Override
    public IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace,
            IComponentHandle[] parentComponents,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {

        // A null array is passed on as null, not as an empty list. updateSubcomponentData instead
        // turns null arrays into empty lists.
        return SubcomponentUtils.getComponentHierarchy(workspace,
                parentComponents == null ? null : Arrays.asList(parentComponents),
                rtc,
                repoMonitor);
    }

    @Override
    public IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace,
            IComponentHandle parentComponent,
            IComponentHandle[] subcomponentsToAdd,
            IComponentHandle[] subcomponentsToRemove,
            IChangeSetHandle changeSet,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {

        // Only adding subcomponents needs the feature. Removal still works when hierarchical
        // components are disabled.
        if (subcomponentsToAdd != null && subcomponentsToAdd.length > 0) {
            // adding subcomponents is only possible if the feature is enabled
            assertHierarchicalComponentsEnabled();
        }

        // Sync times are validated before the refresh parameter is built or any subcomponent data
        // changes.
        validateSync(syncTimes, rtc);
        // sync deltas for the parent component only
        WorkspaceRefreshParameter deltaParameter = AbstractScmService.initializeRefreshParameter(workspace,
                currentState, Collections.singletonList(parentComponent), false, rtc);

        IComponentHierarchyUpdateResult result = SubcomponentUtils.updateSubcomponentData(workspace,
                parentComponent,
                subcomponentsToAdd == null ? Collections.<IComponentHandle>emptyList() : Arrays.asList(subcomponentsToAdd),
                subcomponentsToRemove == null ? Collections.<IComponentHandle>emptyList() : Arrays.asList(subcomponentsToRemove),
                changeSet,
                rtc,
                repoMonitor);

        // The refresh is limited to the parent component, matching the refresh parameter built
        // above.
        WorkspaceRefreshResult refreshResult = WorkspaceUtils.refresh(workspace, deltaParameter, Collections.singletonList(parentComponent), true, rtc);
        ((ComponentHierarchyUpdateResult) result).setRefreshResult(refreshResult);
        return result;
    }

    @Override
    public IBaselineHierarchyResult getBaselineHierarchy(IBaselineHandle baselineHandle,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {

        IBaselineHierarchyResult baselineHierarchy = BaselineUtils.getBaselineHierarchy(rtc, baselineHandle, repoMonitor);

        return baselineHierarchy;
    }

    public INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle seedStream,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor) {
        // The flag comes from the internal SCM service, so this class holds no copy of the
        // setting.
        return rtc.service(IInternalScmService.class).isHierarchicalComponentsEnabled();
    }

    private void assertHierarchicalComponentsEnabled() throws HierarchicalComponentsDisabledException {
        // A null monitor is passed because the enabled check does not use it.
        if (!isHierarchicalComponentsEnabled(null)) {
            throw new HierarchicalComponentsDisabledException(
                    Messages.getString("ScmServiceInternal.HierarchicalComponentsDisabled"));
        }
    }
}
