package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.SeedInfo;
import com.ibm.team.scm.service.internal.utils.UpdateReportUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Assert;

/**
 * Server-side SCM operations. They run against one transaction context, check read access, and
 * validate synchronization times before returning working copies or reports.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    /**
     * All fetches, locks, working copies and traces go through this transaction context.
     */
    private final ScmTransactionContext rtc;

    // Looks up the historic entry of a component, caching the components of each history reference
    private HistoricEntry findHistoricEntryForComponentInHistory(IHistoryReference historyReference,
            IComponentHandle componentHandle,
            Map<IHistoryReference,Map<UUID,HistoricEntry>> componentsInHistory,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // Only WorkspaceComponentState references can be resolved to historic entries. Any other
        // reference, including null, yields null.
        if (!(historyReference instanceof WorkspaceComponentState)) {
            return null;
        }

        WorkspaceComponentState history = (WorkspaceComponentState)historyReference;
        Map<UUID,HistoricEntry> components;
        // Each history reference is loaded at most once per update, however many operations share
        // it.
        if (componentsInHistory.containsKey(history)) {
            components = componentsInHistory.get(history);
            return components.get(componentHandle.getItemId());
        }

        components = HistoricEntryUtils.getComponentsInWorkspace(history, null, rtc);
        componentsInHistory.put(history, components);
        return components.get(componentHandle.getItemId());
    }

    @Override
    public IChangeSet setComment(IChangeSetHandle changeSetHandle, String comment, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        ChangeSet changeSet = (ChangeSet) rtc.fetchLatest(changeSetHandle);
        // Read access is checked against the change set's component, not the change set itself.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(rtc.fetchLatest(changeSet.getComponent()));

        // An active change set is re-read under the lock, so the working copy is built from the
        // state the lock protects and not from a cached copy.
        if(changeSet.isActive()) {
            // an active changeset is locked before its comment is changed
            rtc.lock(null, null, null, java.util.Collections.singleton(changeSetHandle), null, null);
            // make sure we get the fresh representation from the repository
            rtc.removeFromCache(changeSetHandle);
            changeSet = (ChangeSet) rtc.fetchLatest(changeSetHandle);
        }
        // Sync times are validated only after the lock is taken and the change set is re-read.
        validateSyncTimes(syncTimes);
        // The returned change set is the modified working copy.
        changeSet = (ChangeSet) rtc.getWorkingCopy(changeSet);
        changeSet.setComment(comment);
        return changeSet;
    }

    @Override
    public IBaseline setBaselineName(IBaselineHandle baselineHandle, String name, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        baseline = (Baseline) rtc.getWorkingCopy(baseline);
        baseline.setRealName(name);
        // Property constraints are checked on the working copy after the new name is set.
        ValidationUtils.checkPropertyConstraints(baseline);
        return baseline;
    }

    @Override
    public IBaseline setBaselineComment(IBaselineHandle baselineHandle, String comment,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        baseline = (Baseline) rtc.getWorkingCopy(baseline);
        baseline.setComment(comment);
        // Property constraints are checked on the working copy after the new comment is set.
        ValidationUtils.checkPropertyConstraints(baseline);
        return baseline;
    }

    @Override
    public IBaseline setBaselineCustomAttributes(IBaselineHandle baseline, IGenericAttributes attributesToAdd,
            String[] attributesToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

        Assert.isNotNull(baseline);
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baseline);
        // A null attributesToAdd is passed on as null rather than as an empty set.
        ExtendAttributesOperationsUtil.setBaselineCustomAttributes(baseline, attributesToAdd == null ? null : attributesToAdd.getAttributes(),
                attributesToRemove, rtc);
        // The baseline is fetched again so the caller sees the attributes as written by the
        // utility.
        return (IBaseline) rtc.fetchLatest(baseline);
    }

    @Override
    public IBaselineSet setBaselineSetCustomAttributes(IBaselineSetHandle snapshot, IGenericAttributes attributesToAdd,
            String[] attributesToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

        Assert.isNotNull(snapshot);
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(snapshot);
        ExtendAttributesOperationsUtil.setBaselineSetCustomAttributes(snapshot, attributesToAdd == null ? null : attributesToAdd.getAttributes(),
                attributesToRemove, rtc);
        // The snapshot is fetched again so the caller sees the attributes as written by the
        // utility.
        return (IBaselineSet) rtc.fetchLatest(snapshot);
    }

    @Override
    public IBaselineSet setBaselineSetName(IBaselineSetHandle baselineSetHandle, String name,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        BaselineSet baselineSet = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
        baselineSet = (BaselineSet) rtc.getWorkingCopy(baselineSet);
        baselineSet.setRealName(name);
        // Property constraints are checked on the working copy after the new name is set.
        ValidationUtils.checkPropertyConstraints(baselineSet);
        return baselineSet;
    }

    @Override
    public IBaselineSet setBaselineSetComment(IBaselineSetHandle baselineSetHandle, String comment,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        BaselineSet baselineSet = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
        baselineSet = (BaselineSet) rtc.getWorkingCopy(baselineSet);
        baselineSet.setComment(comment);
        // Property constraints are checked on the working copy after the new comment is set.
        ValidationUtils.checkPropertyConstraints(baselineSet);
        return baselineSet;
    }

    @Override
    public ChangeHistoryEntry[] getRelatedChangeEntries(ServiceHistoryProvider historyProvider, IChangeSetHandle cs,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // The result is never null. Unsupported providers and providers without a
        // workspace/component pair both give an empty array.
        if( historyProvider instanceof HistoryProvider ) {
            WorkspaceComponentPair wcComp = ((HistoryProvider) historyProvider).getWorkspaceComponentPair();
            if (wcComp == null) {
                return new ChangeHistoryEntry[0];
            }

            HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);

            List<ChangeHistoryEntry> entries = ChangeHistoryUtils.getRelatedChangeEntries(wcComp.getWorkspace(),
                    wcComp.getComponent(), hgn, cs, rtc);
            return entries.toArray(new ChangeHistoryEntry[entries.size()]);

        } else {
            // other history providers are not supported
            return new ChangeHistoryEntry[0];
        }
    }

    @Override
    public IComponent setComponentCustomAttributes(IComponentHandle componentHandle, IGenericAttributes attributesToAdd,
            String[] attributesToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

        Assert.isNotNull(componentHandle);
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
        ExtendAttributesOperationsUtil.setComponentCustomAttributes(
                componentHandle, attributesToAdd == null ? null : attributesToAdd.getAttributes(), attributesToRemove, rtc);
        // The component is fetched again so the caller sees the attributes as written by the
        // utility.
        return (IComponent) rtc.fetchLatest(componentHandle);
    }

    @Override
    public WorkspaceUpdateReportResult updateComponents(IWorkspaceHandle workspaceHandle,
            RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations,
            boolean force, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        // This delegates to updateComponents2 and always creates backup baselines.
        return updateComponents2(workspaceHandle, remoteDescriptor, componentOperations,
                true, force, currentState, syncTimes, monitor);
    }

    @Override
    public WorkspaceUpdateReportResult addComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceUpdateReportResult addComponentFromWorkspace(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            IWorkspaceHandle sourceWorkspace, boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceUpdateReportResult addComponentFromBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            IBaselineHandle baseline, boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceUpdateReportResult replaceComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            IContextHandle seed, boolean produceDetailedReports, boolean force, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceUpdateReportResult dropComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    private void updateComponentsToLock(RemoteRepoDescriptor remoteDescriptor,
            IComponentOpDescriptor descriptor,
            Map<IWorkspaceHandle, Collection<IComponentHandle>> toLockCmp) throws TeamRepositoryException {
        // With a remote descriptor, no source workspace components are recorded for locking. The
        // target workspace itself is still locked by the caller.
        if (remoteDescriptor != null) {
            // components of a remote repository are not locked here
            return;
        }
        IWorkspaceHandle workspaceHandle = null;
        // A seed that is a workspace is preferred. The history reference is consulted only when
        // the seed is not a workspace.
        IContextHandle context = descriptor.getReplaceOrAddSeed();
        if(context instanceof IWorkspaceHandle) {
            workspaceHandle = (IWorkspaceHandle) context;
        }
        if(workspaceHandle == null) {
            IHistoryReference history = descriptor.getHistoryReference();
            workspaceHandle = history instanceof IWorkspaceHandle ? (IWorkspaceHandle) history : null;
        }
        // Components are grouped per source workspace, so each source is locked together with the
        // components taken from it. When neither the seed nor the history is a workspace, nothing
        // is added.
        if (workspaceHandle != null) {
            Collection<IComponentHandle> cmp = toLockCmp.get(workspaceHandle);
            if (cmp == null) {
                cmp = new ArrayList<IComponentHandle>();
                toLockCmp.put(workspaceHandle, cmp);
            }
            cmp.add(descriptor.getComponent());
        }
    }

    @Override
    public WorkspaceUpdateReportResult updateComponents2(IWorkspaceHandle workspaceHandle,
            RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations,
            boolean createBackupBaselines, boolean force, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        // This measures the whole update, including locking, for the final trace line.
        long outerStartTime = System.currentTimeMillis();
        List<IComponentHandle> toLock = new ArrayList<IComponentHandle>(componentOperations.length);
        List<IComponentHandle> toRefresh = new ArrayList<IComponentHandle>(componentOperations.length);
        // Keys are compared by reference, not by item id, so two handle objects for the same
        // workspace get separate lock entries.
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLockCmp = new IdentityHashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        List<IComponentHandle> drops = new ArrayList<IComponentHandle>(componentOperations.length);

        Map<IHistoryReference,Map<UUID,HistoricEntry>> componentsInHistory = new HashMap<IHistoryReference, Map<UUID,HistoricEntry>>();
        List<IComponentOpDescriptor> filteredOperations = new ArrayList<IComponentOpDescriptor>();

        boolean hasReplace = false;
        // First pass: collect lock sets and filter operations without changing anything. All
        // operations are applied only after locking and validation.
        for (IComponentOpDescriptor descriptor: componentOperations) {
            IComponentHandle component = descriptor.getComponent();
            toRefresh.add(component);

            ComponentEntry componentEntry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
            HistoricEntry historicEntry = findHistoricEntryForComponentInHistory(descriptor.getHistoryReference(), component, componentsInHistory, rtc);

            int kind = descriptor.getKind();
            // Kinds are 1 = add, 2 = drop and 3 = replace.
            if (kind == 1) { // add
                updateComponentsToLock(remoteDescriptor, descriptor, toLockCmp);
            }
            else if (kind == 3) { // replace
                // A replace is skipped when it is not forced and the workspace already holds the
                // same historic entry index as the requested history, for example both at index 7.
                // The skipped operation is neither locked nor applied, but its component stays in
                // toRefresh and in the read-access check.
                if( !force && historicEntry != null && componentEntry != null ) {
                    int lastIndex = historicEntry.getIndex();
                    int currentIndex = componentEntry.getHistoricEntryIndex();
                    if (lastIndex == currentIndex) {
                        continue;
                    }
                }
                // A replace of a component that is not in the workspace goes to
                // throwNotInWorkspaceException.
                hasReplace = true;
                toLock.add(component);
                if ( componentEntry == null) {
                    ComponentUtils.throwNotInWorkspaceException(component, rtc);
                }

                updateComponentsToLock(remoteDescriptor, descriptor, toLockCmp);
            }
            else if (kind == 2) { // drop
                toLock.add(component);
                drops.add(component);
            }
            filteredOperations.add(descriptor);
        }
        // This is stored after the loop, so the target workspace's lock list replaces any entry
        // that updateComponentsToLock made under the same handle instance.
        toLockCmp.put(workspaceHandle, toLock);

        // The decision uses the unfiltered operation count, so the workspace is locked even when
        // every replace was skipped. An empty operation array locks no workspace.
        boolean lockWorkspace = componentOperations.length > 0;
        boolean lockContributor = !drops.isEmpty();

        // The final lock argument is always true when there is a drop. Otherwise it is true only
        // when a replace survived the filter.
        if( lockContributor ) {
            // if there is a drop component operation, the current user is locked as a contributor too
            ContributorHandle currentUser = rtc.getLoggedInContributorHandle();
            rtc.lock(lockWorkspace ? Collections.singleton(workspaceHandle) : null, toLockCmp, Collections.singletonMap(workspaceHandle, toLock), Collections.EMPTY_LIST,
                null, null, Collections.singletonList(currentUser), true);
        } else {
            rtc.lock(lockWorkspace ? Collections.singleton(workspaceHandle) : null, toLockCmp, Collections.singletonMap(workspaceHandle, toLock), Collections.EMPTY_LIST,
                null, null, Collections.EMPTY_LIST, hasReplace);
        }

        // Components are compared by item id, so duplicate handles are checked once. Dropped
        // components are left out of the read-access check.
        Set<IComponentHandle> toCheck = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
        toCheck.addAll(toRefresh);
        toCheck.removeAll(drops);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle,
                toCheck.toArray(new IComponentHandle[toCheck.size()]));

        // the refresh parameter is initialized after the affected components are locked
        WorkspaceRefreshParameter parm =
                AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, toRefresh, false, rtc);

        // Sync times are validated only after locking and the refresh parameter are in place.
        validateSyncTimes(syncTimes);

        List<UpdateReport> reports = new ArrayList<UpdateReport>();
        // The workspace time is read before any operation runs, so the merged report records the
        // state from before the update.
        Workspace w = (Workspace) rtc.fetchLatest(workspaceHandle);
        long time = w.getTime();

        for (IComponentOpDescriptor descriptor: filteredOperations) {
            // Cancellation is checked before each operation, so operations that already ran remain
            // applied in this transaction.
            rtc.checkCancelled(monitor);

            IComponentHandle componentHandle = descriptor.getComponent();
            boolean requireDetails = descriptor.requiresDetailedReport();
            IContextHandle seed = descriptor.getReplaceOrAddSeed();
            IWorkspaceHandle source = descriptor.getOperationSource();
            IHistoryReference historyReference = descriptor.getHistoryReference();
            // This is null when the history reference was not a WorkspaceComponentState, or when
            // there was none. SeedInfo then gets a null historic entry.
            Map<UUID,HistoricEntry> componentIdsToHistoricEntry = componentsInHistory.get(historyReference);
            long startTime = System.currentTimeMillis();
            SeedInfo seedInfo = null;
            UpdateReport report = null;
            switch (descriptor.getKind()) {
            case 1: // add
                // A history reference takes precedence over the add or replace seed. The seed and
                // source are used only when there is no history reference.
                if (historyReference != null) {
                    HistoricEntry historicEntry =
                            (componentIdsToHistoricEntry != null ? componentIdsToHistoricEntry.get(componentHandle.getItemId()) : null);
                    seedInfo = new SeedInfo(historyReference, componentHandle, historicEntry, rtc);
                } else {
                    seedInfo = new SeedInfo(seed, componentHandle, source, rtc);
                }
                report = WorkspaceUtils.addComponent(workspaceHandle, seedInfo, requireDetails, rtc);
                break;
            case 2: // drop
                report = WorkspaceUtils.dropComponent(workspaceHandle, componentHandle, requireDetails, createBackupBaselines, rtc);
                break;
            case 3: // replace
                if (historyReference != null) {
                    HistoricEntry historicEntry =
                            (componentIdsToHistoricEntry != null ? componentIdsToHistoricEntry.get(componentHandle.getItemId()) : null);
                    seedInfo = new SeedInfo(historyReference, componentHandle, historicEntry, rtc);
                } else {
                    seedInfo = new SeedInfo(seed, componentHandle, source, rtc);
                }
                report = WorkspaceUtils.replaceComponent(w, componentHandle, seedInfo, requireDetails, force, createBackupBaselines, rtc);
                break;
            }
            reports.add(report);

            if (rtc.isTraceEnabled()) {
                String kind = (descriptor.getKind() == 1 ? "ADD" :
                            (descriptor.getKind() == 3 ? "REPLACE" : "DROP"));
                long endTime = System.currentTimeMillis();
                rtc.trace(NLS.bind("{0} of component {1} took {2} ms", kind,
                    new Object[] { componentHandle.getItemId().getUuidValue(), Long.valueOf(endTime - startTime) }));
            }
        }

        // The locks on dropped components are released only after every operation has run.
        internalUnlockComponents(workspaceHandle, drops, monitor);

        UpdateReport finalReport = UpdateReportUtil.mergeUpdates(reports);
        finalReport.setStateBefore(time);

        if (remoteDescriptor != null) {
            finalReport.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteDescriptor.getRepoURI(),
                    remoteDescriptor.getRepoRoot()));
        }

        WorkspaceUpdateReportResult result = createUpdateResult(finalReport);
        // The refresh covers every requested component, skipped replaces included.
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, toRefresh, true, rtc));

        // Change listeners are notified only for streams, and they receive the full, unfiltered
        // operation list.
        if( w.isStream() ) {
           ScmChangeEventUtils.notifyPostUpdateComponents(rtc, w, componentOperations);
        }

        if (rtc.isTraceEnabled()) {
            rtc.trace(NLS.bind("Update of {0} components took {1} ms",
                    Integer.valueOf(componentOperations.length),
                    new Object[] { Long.valueOf(System.currentTimeMillis() - outerStartTime) }));
        }

        return result;
    }

}
