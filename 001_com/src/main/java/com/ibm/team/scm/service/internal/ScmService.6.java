package com.ibm.team.scm.service.internal;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.BaselineSetFlags;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.StreamLockedException;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.dto.ISiloedVersionablePath;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.internal.util.ComponentLockData;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    private void assertStreamNotLocked(IWorkspaceHandle streamHandle) throws TeamRepositoryException {
        IWorkspace stream = (IWorkspace)getRepositoryItemServiceForScm().fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        assertStreamNotLocked(stream);
    }

    private void assertStreamNotLocked(IWorkspace stream) throws StreamLockedException {
        // A locked stream blocks everyone except the contributor whose item ID matches the
        // recorded lock owner. The lock owner may still proceed.
        if (stream.isLocked() && !getAuthenticatedContributor().getItemId().getUuidValue().equals(stream.getLockOwnerItemID())) {
            String message = NLS.bind(Messages.getString("ScmService.streamLocked"), new Object[]{stream.getName(), stream.getLockOwnerName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        }
    }

    /**
     * The stream is fetched once and reused for both the stream and the component lock checks.
     */
    private void assertStreamAndComponentNotLocked(IWorkspaceHandle streamHandle, IComponentHandle componentHandle) throws TeamRepositoryException {
        IWorkspace stream = (IWorkspace)getRepositoryItemServiceForScm().fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        assertStreamNotLocked(stream);
        assertComponentsNotLocked(stream, Collections.singletonList(componentHandle));
    }

    /**
     * The stream is checked first, so a locked stream is reported even if components are also
     * locked.
     */
    private void assertStreamAndComponentsNotLocked(IWorkspace stream, Collection<UUID> components) throws TeamRepositoryException {
        assertStreamNotLocked(stream);
        List<IComponentHandle> handles = new ArrayList<IComponentHandle>();
        for (UUID uuid : components) {
            // Only the item IDs are known here, so bare handles with no state ID are built. The
            // lock lookup matches them by item ID.
            handles.add((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(uuid, null));
        }
        assertComponentsNotLocked(stream, handles);
    }

    private void assertComponentsNotLocked(IWorkspace stream, Collection<IComponentHandle> componentHandles) throws TeamRepositoryException {
        // Component locks are held only on streams, so a plain workspace always passes this check.
        if (!stream.isStream()) { return; }
        Map<IComponentHandle, ComponentLockData.ILockOwner> locked = new HashMap<IComponentHandle, ComponentLockData.ILockOwner>();
        for (IComponentHandle componentHandle : componentHandles) {
            ComponentLockData.ILockOwner lockedBy = ComponentLockData.getLockedBy(stream, componentHandle);
            // A lock held by the caller does not block the caller. Only components locked by
            // someone else are collected.
            if (lockedBy != null && !lockedBy.isLockedBy(getAuthenticatedContributor())) {
                locked.put(componentHandle, lockedBy);
            }
        }
        // With exactly one blocking component, the message names it, which costs an extra fetch of
        // the component. With several, the message gives only the count and the stream, so no
        // components are fetched.
        if (locked.size() == 1) {
            Map.Entry<IComponentHandle, ComponentLockData.ILockOwner> entry = locked.entrySet().iterator().next();
            IComponentHandle componentHandle = entry.getKey();
            IComponent component = (IComponent)getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
            String message = NLS.bind(Messages.getString("ScmService.46"), new Object[]{component.getName(), stream.getName(), entry.getValue().getName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        } else if (locked.size() > 1) {
            String message = NLS.bind(Messages.getString("ScmService.47"), new Object[]{locked.size(), stream.getName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        }
    }

    /**
     * This static variant does the same check inside an existing transaction context. It takes the
     * caller and the component from that context instead of the service. Keep its rules in step
     * with the instance version above.
     */
    protected static void assertComponentsNotLocked(ScmTransactionContext rtc, IWorkspace stream, List<IComponentHandle> components) throws TeamRepositoryException {
        if (!stream.isStream()) { return; }
        Map<IComponentHandle, ComponentLockData.ILockOwner> locked = new HashMap<IComponentHandle, ComponentLockData.ILockOwner>();
        for (IComponentHandle componentHandle : components) {
            ComponentLockData.ILockOwner lockedBy = ComponentLockData.getLockedBy(stream, componentHandle);
            if (lockedBy != null && !lockedBy.isLockedBy(rtc.getLoggedInContributor())) {
                locked.put(componentHandle, lockedBy);
            }
        }
        if (locked.size() == 1) {
            Map.Entry<IComponentHandle, ComponentLockData.ILockOwner> entry = locked.entrySet().iterator().next();
            IComponentHandle componentHandle = entry.getKey();
            IComponent component = rtc.fetchLatest(componentHandle);
            String message = NLS.bind(Messages.getString("ScmService.46"), new Object[]{component.getName(), stream.getName(), entry.getValue().getName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        } else if (locked.size() > 1) {
            String message = NLS.bind(Messages.getString("ScmService.47"), new Object[]{locked.size(), stream.getName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        }
    }


    @SuppressWarnings("unchecked")
	public WorkspaceItemListResult createBaseline(
            final IWorkspaceHandle stream, final IComponentHandle component, final String name,
            final String  comment, final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTime,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (stream == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (component == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // Sync times are validated before the permission checks.
        checkSyncTimes(syncTime);
        WorkspaceOwnershipProcessOverride override =
            new WorkspaceOwnershipProcessOverride(this, stream, getAuthenticatedContributor());
        // Permission is checked before the lock checks. A caller who lacks permission gets a
        // permission failure even on a locked stream.
        assertAllPermissions(stream, null, "com.ibm.team.scm.server.modifyStream", new String[]{"modify/stream/components"}, new String[0], null, override); //$NON-NLS-1$ //$NON-NLS-2$
        // The lock checks run outside the transaction, before any write begins.
        assertStreamAndComponentNotLocked(stream, component);
        // Passing false starts a writable transaction. The internal result is wrapped so that
        // current item states are captured after the save.
        Object finalResult = runInTransaction(false,
                new ScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceItemListResult result =
                            internal.createBaseline(stream, component, name, comment, currentState, syncTime, monitor);
                        // The wrapper is returned instead of the raw result so that the
                        // transaction runner can fill in item states after saving. The cast below
                        // relies on that unwrapping.
                        return new ItemListCurrentsResultAfterSave(result);
                    }
                },
                monitor
        );
        return (WorkspaceItemListResult)finalResult;
    }


    @SuppressWarnings("unchecked")
	public WorkspaceItemListResult createMultipleBaselines(
            final IWorkspaceHandle stream, final IComponentHandle[] components,
            final String baselineName, final String baselineComment,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTime,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (stream == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (components == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // Check valid components
        for (int i=0; i<components.length; i++) {
            if (components[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTime);
        WorkspaceOwnershipProcessOverride override =
            new WorkspaceOwnershipProcessOverride(this, stream, getAuthenticatedContributor());
        assertAllPermissions(stream, null, "com.ibm.team.scm.server.modifyStream", new String[]{"modify/stream/components"}, new String[0], null, override); //$NON-NLS-1$ //$NON-NLS-2$
        // The stream is fetched once, then used for both the stream and the component lock checks.
        IWorkspace streamItem = (IWorkspace)getRepositoryItemServiceForScm().fetchItem(stream, IRepositoryItemService.COMPLETE);
        assertStreamNotLocked(streamItem);
        assertComponentsNotLocked(streamItem, Arrays.asList(components));
        Object finalResult = runInTransaction(false,
                new ScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceItemListResult result =
                            internal.createMultipleBaselines(stream, components, baselineName, baselineComment, currentState, syncTime, monitor);
                        return new ItemListCurrentsResultAfterSave(result);
                    }
                },
                monitor
        );
        return (WorkspaceItemListResult)finalResult;
    }


    public WorkspaceItemListResult createBaselineSet2(final IWorkspaceHandle stream,
            final IComponentHandle[] excludedComponents, final String name,
            final String comment, final int flags, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTime,
            final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (stream == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (excludedComponents == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (name == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (comment == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // An empty exclusion array is valid and means no components are excluded. Null entries are
        // rejected.
        for (int i=0; i<excludedComponents.length; i++) {
            if (excludedComponents[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }
        BaselineSetFlags.isValid(flags);
        checkSyncTimes(syncTime);
        // This check applies only to the stream lock. Component locks are not checked on this
        // path, unlike the baseline methods.
        assertStreamNotLocked(stream);

        // A one-element array lets the anonymous block hand its result back. If process execution
        // never runs the block, this method returns null.
        final WorkspaceItemListResult[] finalResult = new WorkspaceItemListResult[1];
        RepositoryRunnable block = new RepositoryRunnable() {
            @Override
            public Object run(IProgressMonitor ignored) throws TeamRepositoryException {
                // The transaction runs inside the process block, so it commits only if the
                // governed operation lets the block run. The result is written into the
                // one-element array because the block's own return value is discarded.
                finalResult[0] = (WorkspaceItemListResult)runInTransaction(false,
                        new IScmRunnable() {
                            @Override
                            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                                    throws TeamRepositoryException {
                                WorkspaceItemListResult result =
                                    internal.createBaselineSet2(stream, excludedComponents, name, comment, flags, currentState, syncTime, monitor);
                                return new ItemListCurrentsResultAfterSave(result);
                            }
                        },
                        repoMonitor
                );
                return null;
            }
        };
        // Run the operation using the processes server so that the 
        // creation of the baseline set can be governed by the owning 
        // process administrator.
        IProcessServerService psvc = (IProcessServerService)getService(IProcessServerService.class);
        IRepositoryItemService  itemService = getRepositoryItemServiceForScm();
        IContributorHandle contributor = getAuthenticatedContributor();
        IWorkspace targetWorkspace = (IWorkspace)itemService.fetchItem(stream, IRepositoryItemService.COMPLETE);
        ModifyStreamOperationData opData = null;
        if (targetWorkspace.isStream()) {
            // The stream-modification data is built only when the target is a stream, so for a
            // plain workspace the operation runs with null data. The baseline set name is recorded
            // so that process advisors can see which snapshot is being added.
            opData = new ModifyStreamOperationData(targetWorkspace, 8);
            opData.setAddedBaselineSetName(name);
        }
        RunnableAdvisableOperation oper = new ServerAdvisableOperation(this, psvc, itemService, (IScmQueryService) getService(IScmQueryService.class), 
            contributor, "com.ibm.team.scm.server.modifyStream", opData, targetWorkspace); //$NON-NLS-1$
        oper.setAction(new String[]{"modify/stream/snapshots"}); //$NON-NLS-1$
       	oper.setBlock(block);
        // This override, scoped to the fetched workspace and the caller, is also applied to the
        // permission checks in the baseline methods.
        oper.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, targetWorkspace, contributor));
        // Permission and advisor checks happen here, before the block runs. A rejection stops the
        // work before any transaction is started.
        oper.processExec(false, null);
        return finalResult[0];
    }


    public WorkspaceItemListResult createBaselineSet(final IWorkspaceHandle stream,
            final IComponentHandle[] excludedComponents, final String name,
            final String comment, final boolean createNewBaselines, final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTime,
            final IRepositoryProgressMonitorHandle repoMonitor)
    throws TeamRepositoryException
    {
        // True maps to flag value 1 and false maps to 0, so the old boolean API goes through the
        // flag-based method.
        return createBaselineSet2(stream, excludedComponents, name, comment,
                createNewBaselines ? 1 : 0,
                        currentState, syncTime, repoMonitor);
    }


    @SuppressWarnings("unchecked")
	public IFolderHandle configurationRootFolderHandle(
            final ServiceConfigurationProvider configProvider,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The provider must be non-null and must also pass the validity check before any
        // transaction opens.
        if ((configProvider == null) || !checkValidity(configProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        // Passing true runs the query in a read-only transaction.
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        IFolderHandle result = internal.configurationRootFolderHandle(configProvider, syncTimes, monitor);
                        return result;
                    }
                },
                monitor
        );
        return (IFolderHandle)finalResult;
    }


    @SuppressWarnings("unchecked")
	public IAncestorReport[] configurationLocateAncestors(
            final ServiceConfigurationProvider configProvider,
            final IVersionableHandle[] items,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if ((configProvider == null) || !checkValidity(configProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (items == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // Check valid items
        for (int i=0; i<items.length; i++) {
            if (items[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        IAncestorReport[] result =
                            internal.configurationLocateAncestors(configProvider, items, syncTimes, monitor);
                        return result;
                    }
                },
                monitor
        );
        return (IAncestorReport[])finalResult;
    }
    

	@SuppressWarnings("unchecked")
	public IAncestorReport[] configurationFindByName(
            final ServiceConfigurationProvider configProvider,
            final String exactName,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (configProvider == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // Both a null name and an empty name are rejected, because only exact, non-empty matches
        // are searched.
        if ((exactName == null) || exactName.equals(""))
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                        IAncestorReport[] result = internal.configurationFindByName(configProvider, exactName, syncTimes, monitor);
                        return result;
                    }
                },
                monitor);
        return (IAncestorReport[]) finalResult;
    }


	@SuppressWarnings("unchecked")
	public IComponentizedAncestorList[] workspaceFindVersionablesByName(
            final IWorkspaceHandle workspace, final String exactName, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if ((exactName == null) || exactName.equals(""))
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        IComponentizedAncestorList[] result = internal.workspaceFindVersionablesByName(workspace, exactName, syncTimes, monitor);
                        return result;
                    }
                },
                monitor);
        return (IComponentizedAncestorList[]) finalResult;
    }


	@SuppressWarnings("unchecked")
	public ISiloedVersionablePath[] searchWorkspaceForFileByNamePattern(
			final IWorkspaceHandle workspace, final IComponentHandle[] componentList,
			final String namePattern, final boolean caseSensitive,
			final int maxResult, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException("Workspace cannot be null"));
		// This check rejects both a null pattern and an empty one.
		if (StringUtils.isEmpty(namePattern))
			throw new TeamRepositoryException(new IllegalArgumentException("namePattern cannot be null"));
		// The result cap must be from 1 to 2048 inclusive. For example, 0 or 2049 is rejected
		// before the search runs.
		if (maxResult < 1 || maxResult > 2048)
			throw new TeamRepositoryException(new IllegalArgumentException("maxResult must be an integer between 1 and 2048"));
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        ISiloedVersionablePath[] result = internal.searchWorkspaceForFileByNamePattern(workspace, componentList, namePattern, caseSensitive, maxResult, syncTimes, monitor);
                        return result;
                    }
                },
                monitor);
        return (ISiloedVersionablePath[]) finalResult;
	}
	
	
    @SuppressWarnings("unchecked")
	public IVersionableHandle configurationResolvePath(
            final ServiceConfigurationProvider configProvider,
            final IFolderHandle folder,
            final String[] pathToResolve,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if ((configProvider == null) || !checkValidity(configProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (folder == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (pathToResolve == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i=0; i<pathToResolve.length; i++) {
            String segment = pathToResolve[i];
            // Each path segment must be 1 to 250 characters long. A 251-character name or an empty
            // segment fails the whole path. An empty array passes this loop.
            if (segment == null || segment.length() < 1 || segment.length() > 250)
                throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        IVersionableHandle result =
                            internal.configurationResolvePath(configProvider, folder, pathToResolve, syncTimes, monitor);
                        return result;
                    }
                },
                monitor
        );
        return (IVersionableHandle)finalResult;
    }
    
    
    public boolean isAvailable(
            final ServiceHistoryProvider historyProvider,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor)
    throws TeamRepositoryException
    {
        // History queries require a provider that is non-null and passes the validity check.
        if (historyProvider == null || !checkValidity(historyProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                            boolean result =
                                internal.isAvailable(historyProvider, syncTimes, monitor);
                        return result;
                    }
                },
                monitor
        );
        // The boolean is boxed by the runnable, so it is unboxed here. The runnable always returns
        // a non-null Boolean.
        return ((Boolean)finalResult).booleanValue();
    }


}
