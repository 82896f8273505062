package com.ibm.team.scm.service.internal;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.internal.operations.ApplyItemLocksOperation;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService,
    IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService
{

    /**
     * Both baseline arrays must be non-null with no null entries. They may be empty, and they may
     * differ in length.
     */
    @Override
    public IUpdateReport compareBaselineConfigurations(final IBaselineHandle[] sourceBaselines, final IBaselineHandle[] targetBaselines, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (sourceBaselines == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < sourceBaselines.length; ++i)
            if (sourceBaselines[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
        if (targetBaselines == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < targetBaselines.length; ++i)
            if (targetBaselines[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);

        Object result = runInTransaction(
                true,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        IUpdateReport result = internal.compareBaselineConfigurations(sourceBaselines, targetBaselines, syncTimes, monitorHandle);
                        // prefetch needed?
                        return result;
                    }
                },
                monitor);
        return (IUpdateReport) result;
    }

    @Override
    public IUpdateReport compareWorkspaceConfigurations(final IWorkspaceHandle sourceWorkspace, 
            final IWorkspaceHandle targetWorkspace,
            final IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (sourceWorkspace == null || targetWorkspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // A null component array is allowed. Only its entries are checked, and only when the array
        // is given.
        if (componentsToConsider != null) {
            for (int i = 0; i < componentsToConsider.length; ++i)
                if (componentsToConsider[i] == null)
                    throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // A read-access license is required before any comparison work starts.
        assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
        IUpdateReport result = (IUpdateReport) runInTransaction(true,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.compareWorkspaceConfigurations(sourceWorkspace, targetWorkspace, componentsToConsider, monitorHandle);
                    }
                },
                monitor);
        return result;
    }

    @Override
    public IUpdateReport compareBaselineSetConfigurations(final IBaselineSetHandle sourceBaselineSet, 
            final IBaselineSetHandle targetBaselineSet,
            final IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (sourceBaselineSet == null || targetBaselineSet == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // As with the workspace comparison, a null component array is allowed, but a given array
        // may not contain null entries.
        if (componentsToConsider != null) {
            for (int i = 0; i < componentsToConsider.length; ++i)
                if (componentsToConsider[i] == null)
                    throw new TeamRepositoryException(new IllegalArgumentException());
        }
        IUpdateReport result = (IUpdateReport) runInTransaction(true,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.compareBaselineSetConfigurations(sourceBaselineSet, targetBaselineSet, componentsToConsider, monitorHandle);
                    }
                },
                monitor);
        return result;
    }
    
    @Override
    public WorkspaceUpdateReportResult resume(final IWorkspaceHandle workspaceHandle,
            final int flags, final IChangeSetHandle[] suspended,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (workspaceHandle == null || suspended == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        // Streams cannot be resumed into, and only the workspace owner or an administrator may
        // resume.
        assertNotStream(workspaceHandle, Messages.getString("ScmService.27")); //$NON-NLS-1$
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);

        // Duplicate change sets are rejected. A suspended change set named twice fails with the
        // ScmService.28 message, and a null entry fails before the duplicate check.
        Set suspendedChangeSetIds = new HashSet();
        for (int i=0; i<suspended.length; i++) {
            if (suspended[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
            if (!suspendedChangeSetIds.add(suspended[i].getItemId()))
                throw new TeamRepositoryException(Messages.getString("ScmService.28")); //$NON-NLS-1$
        }
 
        // bit 0 of the flags selects preflight mode
        final boolean preflight = (flags & 1) != 0;
        WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(preflight,
                new AbstractScmService.ScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        WorkspaceUpdateReportResult result = internal.resume(workspaceHandle, flags, suspended, currentState, syncTimes, monitorHandle);
                        // prefetch needed?
                        return getUpdateReportAfterSave(result, workspaceHandle, preflight);
                    }

                },
                monitor);
        // Subcomponent conflicts are resolved only after the resume transaction has returned, and
        // never in preflight mode.
        if (!preflight)
            resolveSubcomponentConflicts(workspaceHandle, finalResult, monitor);
        return finalResult;
    }

    @Override
    public WorkspaceRefreshResult[] refreshWorkspaces(final WorkspaceRefreshParameter[] parameterArray, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (parameterArray == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // The batch must hold between 1 and 1024 parameters, so an empty array is rejected along
        // with an oversized one, and every entry must name a workspace.
        if (parameterArray.length < 1 || parameterArray.length > 1024)
            throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < parameterArray.length; ++i) {
            if (parameterArray[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
            if (parameterArray[i].getWorkspace() == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
        }
        assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
        // The transaction type is read once, before the loop, so every retry is judged by the
        // state at entry rather than by any transaction opened inside the loop.
        ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
        int txnType = txnSvc.currentTransactionType();
        // A RetryableDatabaseException is retried only when the type read at entry was 1; any
        // other type rethrows it at once. There is no retry limit, so the loop repeats for as long
        // as the failure stays retryable.
        while (true) {
            try {
                Object finalResult = runInTransaction(true, 
                        new AbstractScmService.IScmRunnable() {
                            @Override
                            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                                WorkspaceRefreshResult[] result = internal.refreshWorkspaces(parameterArray, monitorHandle);
                                // prefetch needed?
                                return result;
                            }

                        },
                        monitor);
                return (WorkspaceRefreshResult[]) finalResult;
            } catch (RetryableDatabaseException e) {
                // Don't retry if we're already in a transaction
                if (txnType != 1)
                    throw e;
            }
        }
    }

    @Override
    public IComponentHandle[] getComponentsContainingVersionable(final IWorkspaceHandle workspaceHandle,
            final IVersionableHandle versionableHandle,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null || versionableHandle == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);

        Object finalResult = runInTransaction(true,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        // The internal call gets a null monitor instead of the transaction's
                        // monitor handle, so no progress is reported from this step.
                        IComponentHandle[] result = internal.getComponentsContainingVersionable(workspaceHandle, versionableHandle, syncTimes, null);
                        // prefetch needed?
                        return result;
                    }

                },
                monitor);
        return (IComponentHandle[]) finalResult;
    }

    /**
     * The save runs in a write transaction (false) and passes no progress monitor handle.
     */
    private IRepositoryProgressMonitor doSaveProgress(final IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return runInTransaction(false,
                new AbstractScmService.IScmRunnable<IRepositoryProgressMonitor>() {
                    @Override
                    public IRepositoryProgressMonitor run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.saveProgress(monitor);
                    }

                }, null);
    }

    @Override
    public IRepositoryProgressMonitor saveProgress(final IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Only a working copy of the monitor can be saved. The IllegalArgumentException is thrown
        // unwrapped here, unlike the TeamRepositoryException wrapping used by the other checks.
        if (!monitor.isWorkingCopy())
            throw new IllegalArgumentException();
        
        // The flag is true when the current transaction type is anything other than 1. In that
        // case the save runs in a new, separate transaction, so the progress record is written
        // apart from the caller's transaction.
        final boolean inTxn = getTransactionService().currentTransactionType() != 1;
                
        // A StaleDataException restarts the save with no retry limit, so a record that keeps
        // changing underneath it keeps this loop running.
        while (true) {
            try {
                if (inTxn)
                    return (IRepositoryProgressMonitor) getTransactionService().runInNewTransaction(false, new ITransactionRunnable<IRepositoryProgressMonitor>() {
                        @Override
                        public IRepositoryProgressMonitor run() throws TeamRepositoryException {
                            return doSaveProgress(monitor);
                        }
                    });
                else
                    return doSaveProgress(monitor);
            } catch (StaleDataException e) {
                continue;
            }
        }
    }

    /**
     * The workspace is required, and the sync times are validated before the read transaction is
     * opened.
     */
    @Override
    public IComponentHandle[] getComponentsForWorkspace(final IWorkspaceHandle workspace, final ISynchronizationTimes[] times) throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(times);

        return runInTransaction(true,
                new AbstractScmService.IScmRunnable<IComponentHandle[]>() {
                    @Override
                    public IComponentHandle[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.getComponentsForWorkspace(workspace, times);
                    }
                }, null);
    }

    @Override
    public IBaseline[] getMostRecentBaselinesAffecting(final IWorkspaceHandle workspace,
                                                       final IComponentHandle component,
                                                       IFolderHandle[] folders, 
                                                       IRepositoryProgressMonitorHandle monitor) 
                                                       throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (component == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // A folder listed twice fails with the ScmService.29 message, and a null entry fails
        // first.
        Set folderItemIds = new HashSet();
        for (int i=0; i<folders.length; i++) {
            if (folders[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
            if (!folderItemIds.add(folders[i].getItemId()))
                throw new TeamRepositoryException(Messages.getString("ScmService.29")); //$NON-NLS-1$
        }

        // Unlike the other queries, this runs in a write transaction (false).
        return runInTransaction(false, 
                                new AbstractScmService.IScmRunnable<IBaseline[]>() {
                                    @Override
                                    public IBaseline[] run(IScmService internal, 
                                                           IRepositoryProgressMonitorHandle monitorHandle) 
                                                           throws TeamRepositoryException {
                                        return internal.getMostRecentBaselinesAffecting(workspace, component, folders, monitorHandle);
                                    }
                                }, monitor);
    }

    @Override
    public void initializeMostRecentBaselinesAffecting(final IWorkspaceHandle target, 
            final IComponentHandle component, 
            final IBaselineHandle[] baselines,
            IFolderHandle[] folders,
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException
    {
        // Only the target and the baseline array are checked here. Component and folders are
        // passed through unchecked.
        if (target == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (baselines == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        // Initialization writes, so it runs in a write transaction and returns nothing.
        runInTransaction(false,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        internal.initializeMostRecentBaselinesAffecting(target, component, baselines, folders, monitorHandle);
                        return null;
                    }
                },
                monitor);
    }

    @Override
    public SiloedWorkspaceOperationDescriptor adviseGapScenario(final GapDescription description,
            final ISynchronizationTimes[] syncTimes,
            final ServiceHistoryProvider universe,
            IRepositoryProgressMonitorHandle monitor)
    throws TeamRepositoryException
    {
        // The description is required. The history provider is passed through unchecked.
        if (description == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        return runInTransaction(true,
                new AbstractScmService.IScmRunnable<SiloedWorkspaceOperationDescriptor>() {
                    @Override
                    public SiloedWorkspaceOperationDescriptor run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.adviseGapScenario(description, syncTimes, universe, monitorHandle);
                    }
                },
                monitor);
    }

    /**
     * The order matters. All lock lists are validated and collected first, then permissions are
     * checked for every affected stream, and only after that does anything change. A denied
     * permission therefore fails before any lock is touched.
     */
    public ContributorRefreshResult updateLocks(final LockParameter parm, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException
    {
        if (parm == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        Map<UUID, IWorkspaceHandle> streams = new HashMap<UUID, IWorkspaceHandle>();
        Map<UUID, Collection<IContributorHandle>> transfers = new HashMap<UUID, Collection<IContributorHandle>>();
        Set<UUID> destroyStreams = new HashSet<UUID>();
        // Each call fills only the collections it is given. Acquire, transfer and release fill
        // streams, transfer also fills transfers, and destroy fills only destroyStreams, so
        // destroyed streams are checked under their own permission below.
        checkLocks(parm.getToAcquire(), streams, null, null);
        checkLocks(parm.getToAcquireSubtree(), streams, null, null);
        checkLocks(parm.getToTransfer(), streams, transfers, null);
        checkLocks(parm.getToDestroy(), null, null, destroyStreams);
        checkLocks(parm.getToRelease(), streams, null, null);
        checkLocks(parm.getToReleaseSubtree(), streams, null, null);

        IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
        // An array is used so the flag can be set inside the try block and still be read
        // afterwards. It stays false whenever the JazzAdmins check throws
        // PermissionDeniedException.
        boolean[] isAdmin = new boolean[]{false};
        try {
            permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
            isAdmin[0] = true;
        } catch (PermissionDeniedException e) {
            // ignore
        }

        // Members of JazzAdmins skip the per-stream checks. Everyone else needs the manage
        // permission on each stream being changed and the destroy permission on each stream whose
        // locks are destroyed.
        if (!isAdmin[0]) {
            for (IWorkspaceHandle stream : streams.values())
                assertAllPermissions(stream, new String[] { "modify/stream/locks/manage" }); //$NON-NLS-1$
            for (UUID streamId : destroyStreams) {
                // Only the stream ids are known for destroyed locks, so a handle is built from the
                // id with no state id to run the permission check.
                IWorkspaceHandle stream = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(streamId, null);
                assertAllPermissions(stream, new String[] { "modify/stream/locks/destroy" }); //$NON-NLS-1$
            }
        }

        // The admin flag is passed on so the stream and component lock update can apply the same
        // exemption.
        List<WorkspaceLocks> streamLockResult = updateStreamAndComponentLocks(parm, repoMonitor, isAdmin[0]);

        // Each transfer key is looked up in streams. Transfers are collected by the same
        // checkLocks call that fills streams, so every transfer key has a matching stream entry
        // here.
        for (Map.Entry<UUID, Collection<IContributorHandle>> e: transfers.entrySet()) {
            UUID streamId = e.getKey();
            IWorkspaceHandle stream = streams.get(streamId);
            Collection<IContributorHandle> contributors = e.getValue();
            IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(stream, IRepositoryItemService.COMPLETE);
            for (IContributorHandle cont: contributors) {
                // The ownership override runs the modifyStream advisors once for each contributor
                // receiving locks. The operation's block does nothing, so only the process checks
                // have any effect.
                ProcessOverride override = new WorkspaceOwnershipProcessOverride(this, targetWorkspace, cont);
                RepositoryRunnable processBlock = new RepositoryRunnable() {
                    @Override
                    public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                        return null;
                    }
                };
                
                IProcessServerService processService = getProcessService();
                IRepositoryItemService itemService = getRepositoryItemServiceForScm();
                RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, 
                    (IScmQueryService) getService(IScmQueryService.class), cont, "com.ibm.team.scm.server.modifyStream", null, targetWorkspace); //$NON-NLS-1$

                operation.setBlock(processBlock);
                operation.setAction(new String[] { "modify/stream/locks/manage" }); //$NON-NLS-1$
                operation.setProcessOverride(override);
                // A failing advisor throws out of this method before the item locks below are
                // applied.
                operation.processExec();                
            }
        }

        // Item locks are applied in their own write transaction, after the stream lock update and
        // the ownership checks.
        runInTransaction(false,
                new AbstractScmService.IScmTransactionContextRunnable<Object>() {
                    @Override
                    public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                        ApplyItemLocksOperation op = new ApplyItemLocksOperation(parm, rtc);
                        return op.run(monitor);
                    }

                },
                repoMonitor);
        
        // Contributor state is read in a further transaction so it reflects the locks just
        // applied. The stream lock results gathered earlier are added to it.
        return (ContributorRefreshResult) runInTransaction(false,
                new AbstractScmService.IScmTransactionContextRunnable<ContributorRefreshAfterSave>() {

                    @Override
                    public ContributorRefreshAfterSave run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                        // At most CONTRIBUTOR_DELTA_PER_INVOCATION entries of contributor state
                        // are gathered in one call.
                        ContributorRefreshResult result = ContributorUtils.getContributorState(IScmService.CONTRIBUTOR_DELTA_PER_INVOCATION, rtc);
                        result.getLocks().addAll(streamLockResult);
                        return new AbstractScmService.ContributorRefreshAfterSave(result);
                    }
                },
                repoMonitor);
    }

}
