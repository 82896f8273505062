package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    /**
     * Splits the requested locks and releases into four groups: streams to lock, streams to
     * unlock, components to lock and components to unlock. Each group is handled in its own write
     * transaction, in that order. Components are grouped per workspace in sets, so a component
     * repeated for the same workspace is locked once. An entry with an empty component list and no
     * stream flag contributes nothing. When isAdmin is false, the manage-locks permission is
     * asserted on every affected stream before that group's transaction runs. The returned list
     * describes only the acquired locks: first the locked streams, then one entry per workspace
     * listing its locked components. Releases add nothing to it.
     */
    private List<WorkspaceLocks> updateStreamAndComponentLocks(LockParameter parm, final IRepositoryProgressMonitorHandle repoMonitor, boolean isAdmin) throws TeamRepositoryException {
        List<IWorkspaceHandle> streamsToLock = new ArrayList<IWorkspaceHandle>();
        List<IWorkspaceHandle> streamsToUnlock = new ArrayList<IWorkspaceHandle>();

        Map<ItemId<IWorkspace>, Set<ItemId<IComponent>> > componentsToLock =  new HashMap<ItemId<IWorkspace>, Set<ItemId<IComponent>> >();
        Map<ItemId<IWorkspace>, Set<ItemId<IComponent>> > componentsToUnlock =  new HashMap<ItemId<IWorkspace>, Set<ItemId<IComponent>> >();
		for (WorkspaceLocks workspaceLock : parm.getToAcquire()) {
            if (workspaceLock.isStreamLock()) {
            	streamsToLock.add(workspaceLock.getWorkspace());
            } else {
            	Collection<IComponentHandle> components = workspaceLock.getComponentsToLock();
            	if (!components.isEmpty()) {
                    // ItemId is used as the map key so that different handle objects for the same
                    // workspace land in the same entry.
                    ItemId<IWorkspace> ws = ItemId.create(workspaceLock.getWorkspace());
            		for (IComponentHandle componentHandle : components) {
            			Set<ItemId<IComponent>> toLock = componentsToLock.get(ws);
            			if (toLock == null) {
            				toLock = new HashSet<ItemId<IComponent>>();
            				componentsToLock.put(ws, toLock);
            			}
            			ItemId<IComponent> comp = ItemId.create(componentHandle);
            			toLock.add(comp);
					}
            	}
            }
		}

		for (WorkspaceLocks workspaceLock : parm.getToRelease()) {
            if (workspaceLock.isStreamLock()) {
            	streamsToUnlock.add(workspaceLock.getWorkspace());
            } else {
            	Collection<IComponentHandle> components = workspaceLock.getComponentsToLock();
            	if (!components.isEmpty()) {
                    ItemId<IWorkspace> ws = ItemId.create(workspaceLock.getWorkspace());
            		for (IComponentHandle componentHandle : components) {
            			Set<ItemId<IComponent>> toUnlock = componentsToUnlock.get(ws);
            			if (toUnlock == null) {
            				toUnlock = new HashSet<ItemId<IComponent>>();
            				componentsToUnlock.put(ws, toUnlock);
            			}
            			ItemId<IComponent> comp = ItemId.create(componentHandle);
            			toUnlock.add(comp);
					}
            	}
            }
		}
		
		List<WorkspaceLocks> lockResults = new ArrayList<WorkspaceLocks>();
		if (!streamsToLock.isEmpty()) {		
			if (!isAdmin) {
				for (IWorkspaceHandle stream : streamsToLock) {
					assertAllPermissions(stream,new String[] { "modify/stream/locks/manageStreamAndComponent" }); //$NON-NLS-1$
			    }	
			}
			// The stream results are built from the array the internal call returns, not from the
			// request.
			IWorkspaceHandle[] lockedStreams = (IWorkspaceHandle[]) runInTransaction(false, new IScmRunnable() {
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
					return ((ScmServiceInternal)internal).internalLockStreams(streamsToLock.toArray(new IWorkspaceHandle[0]), monitorHandle);
				}
			}, repoMonitor);
			
			for (int i = 0; i < lockedStreams.length; i++) {
				WorkspaceLocks lockResult = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
				lockResult.setWorkspace(lockedStreams[i]);
				lockResults.add(lockResult);
			}
		}
		
		if (!streamsToUnlock.isEmpty()) {
			if (!isAdmin) {
				for (IWorkspaceHandle stream : streamsToUnlock) {
					assertAllPermissions(stream,new String[] { "modify/stream/locks/manageStreamAndComponent" }); //$NON-NLS-1$
			    }	
			}
		
			runInTransaction(false, new IScmRunnable() {
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
					((ScmServiceInternal)internal).internalUnlockStreams(streamsToUnlock.toArray(new IWorkspaceHandle[0]), monitorHandle);
					return null;
				}
			}, repoMonitor);
		}
		
		if (!componentsToLock.isEmpty()) {
			if (!isAdmin) {
				for (ItemId<IWorkspace> stream : componentsToLock.keySet()) {
					assertAllPermissions((IWorkspaceHandle) stream.toHandle(),new String[] { "modify/stream/locks/manageStreamAndComponent" }); //$NON-NLS-1$
			    }	
			}
			runInTransaction(false, new IScmRunnable() {
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
					((ScmServiceInternal)internal).internalLockComponents(componentsToLock, monitorHandle);
					return null;
				}
			}, repoMonitor);
			
			// The components reported here are the requested set for each workspace, not a value
			// returned by the lock call.
			for (Map.Entry<ItemId<IWorkspace>, Set<ItemId<IComponent>>> workspaceLock : componentsToLock.entrySet()) {
				WorkspaceLocks lockResult = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
				lockResult.setWorkspace((IWorkspaceHandle) workspaceLock.getKey().toHandle());
				for (ItemId<IComponent> component : workspaceLock.getValue()) {
					ComponentLocks componentLock = ScmDtoFactory.eINSTANCE.createComponentLocks();
					componentLock.setComponent((IComponentHandle)component.toHandle());
					lockResult.getComponentLocks().add(componentLock);
				}
				lockResults.add(lockResult);
			}
		}
		
		if (!componentsToUnlock.isEmpty()) {
			if (!isAdmin) {
				for (ItemId<IWorkspace> stream : componentsToUnlock.keySet()) {
					assertAllPermissions((IWorkspaceHandle) stream.toHandle(), new String[] { "modify/stream/locks/manageStreamAndComponent" }); //$NON-NLS-1$
			    }	
			}
			
			runInTransaction(false, new IScmRunnable() {
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
					((ScmServiceInternal)internal).internalUnlockComponents(componentsToUnlock,true, monitorHandle);
					return null;
				}
			}, repoMonitor);
		}		
		
		return lockResults;
	}

	/**
	 * Validates lock entries and fills whichever of the optional collectors are non-null: streams
	 * by id, the ids of streams to destroy, and, per workspace, the distinct contributors holding
	 * component locks. A null collection, a null entry or an entry without a workspace raises an
	 * IllegalArgumentException wrapped in a TeamRepositoryException.
	 */
	private void checkLocks(Collection<WorkspaceLocks> locks, Map<UUID, IWorkspaceHandle> streams, 
			Map<UUID, Collection<IContributorHandle>> transfers, Set<UUID> destroyStreams) throws TeamRepositoryException {
		if (locks == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (WorkspaceLocks lock : locks) {
			if (lock == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			IWorkspaceHandle workspace = lock.getWorkspace();
			if (workspace == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (lock.isStreamLock()) {
				return;
			}
			UUID wsId = workspace.getItemId();
			if (streams != null) {
				streams.put(wsId, workspace);
			}
			if (destroyStreams != null) {
				destroyStreams.add(wsId);
			}
			if (transfers != null) {
				// Contributors are keyed by item id, so a contributor holding locks on several
				// components appears only once per workspace.
				Map<UUID, IContributorHandle> contribs = new HashMap<UUID, IContributorHandle>();
				for (ComponentLocks cl : lock.getComponentLocks()) {
					for (ContributorLocks cont : cl.getContributorLocks()) {
						IContributorHandle contributor = cont.getContributor();
						contribs.put(contributor.getItemId(), contributor);
					}
				}
				transfers.put(wsId, contribs.values());
			}
		}
	}

	/**
	 * Read-only transaction that delegates to the internal service.
	 */
	public ContributorRefreshResult getContributorState(final ContributorRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		return runInTransaction(true, new IScmRunnable<ContributorRefreshResult>() {
			public ContributorRefreshResult run(IScmService internal,IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getContributorState(refreshParameter, monitorHandle);
			}
		}, monitor);
	}

	/**
	 * Ensure that the logged in user has read access to the workspace and to all of the specified components within it.
	 * @param rtc
	 * @param ws
	 * @param comp
	 * @throws TeamRepositoryException 
	 * @throws PermissionDeniedException 
	 */
	protected void checkReadAccess(ScmTransactionContext rtc, final IWorkspaceHandle ws, final IComponentHandle... comp) throws TeamRepositoryException, PermissionDeniedException {
		// The list holds the workspace first and then the components in argument order, so index 0
		// of every later array refers to the workspace and index i refers to comp[i-1]. Capacity
		// is comp.length + 1, or 1 when no components are given.
		List<IItemHandle> toFetch = new ArrayList<IItemHandle>((comp != null) ? (comp.length + 1) : 1);
		toFetch.add(ws);
		if (comp != null) {
			toFetch.addAll(Arrays.asList(comp));
		}
		int left = toFetch.size();
		List<Item> toCheck = new ArrayList<Item>(toFetch.size());
		int j = 0;
		while (left > 0) {
			// Items are fetched in slices of at most 2048 handles. For example, 5000 handles take
			// three passes of 2048, 2048 and 904, with j advancing the start offset each time.
			int from = j * 2048;
			int size = Math.min(2048, left);
			// The results are appended in slice order, so toCheck keeps the same positions as
			// toFetch as long as each fetch returns its slice in order.
			toCheck.addAll(rtc.fetchLatest(toFetch.subList(from, from + size)));
			left -= size;
			++j;
		}
		// The validator returns one flag per item, matching toCheck by position.
		boolean[] checked = ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItems(toCheck.toArray(new IManagedItem[toCheck.size()]));
		// The workspace is checked before any component, so a denied workspace is always reported
		// even if components are also denied.
		if (!checked[0]) {
			IWorkspace workspace = (IWorkspace)toCheck.get(0);
			// The message names the item as a stream or as a workspace, depending on which kind it
			// is.
			if (workspace.isStream()) {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
						new Object[] { rtc.getLoggedInContributor().getName(), workspace.getName() }));
			} else {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
						new Object[] { rtc.getLoggedInContributor().getName(), workspace.getName() }));
			}
		}
		if (comp != null) {
			// Components start at index 1 because index 0 is the workspace. Only the first denied
			// component is reported.
			for (int i = 1; i < toCheck.size(); ++i) {
				if (!checked[i]) {
					IComponent component = (IComponent)toCheck.get(i);
					throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Component"), //$NON-NLS-1$
							new Object[] { rtc.getLoggedInContributor().getName(), component.getName() }));
				}
			}
		}
	}

	/**
	 * Rejects a null workspace before opening a read transaction.
	 */
	public ComponentEntry[] getComponentEntries(final IWorkspaceHandle wh, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (wh == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ComponentEntry[]>() {
			public ComponentEntry[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentEntries(wh, monitorHandle);
			}
		}, repoMonitor);
	}

	/**
	 * Passes a null monitor, because this method takes no progress monitor.
	 */
	public ComponentOwnerHandle getComponentOwnerRecord(final ComponentHandle component) throws TeamRepositoryException {
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ComponentOwnerHandle>() {
			public ComponentOwnerHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentOwnerRecord(component);
			}
		}, null);
	}

	public ConfigurationHandle historyGetConfiguration(final ChangeHistoryHandle chh) throws TeamRepositoryException {
		if (chh == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.historyGetConfiguration(chh);
			}
		}, null);
	}

	public ConfigurationHandle getConfigurationForComponentEntry(final ComponentEntryHandle entry, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (entry == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		ConfigurationHandle handle = runInTransaction(true, new IScmRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getConfigurationForComponentEntry(entry, monitorHandle);
			}
		}, monitor);
		traceServiceResult("getConfigurationForComponentEntry", handle); //$NON-NLS-1$
		return handle;
	}

	/**
	 * Uses the history graph node service instead of the plain SCM service. The hash must be
	 * non-null.
	 */
	public ConfigurationHandle getConfiguration(final String hash, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (hash == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		ConfigurationHandle handle = runInTransaction(true, new IScmHistoryGraphNodeRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmHistoryGraphNodeService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getConfiguration(hash, monitorHandle);
			}
		}, monitor);
		traceServiceResult("getConfiguration", handle); //$NON-NLS-1$
		return handle;
	}

	/**
	 * Argument checks, instruction checks and the license check all run before the write
	 * transaction starts, so a bad request opens no transaction. The comment and the current state
	 * may be null here and are passed through unchanged.
	 */
	public IChangeSetHandle createChangeSetForStream(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final String changeSetComment, 
			final ICommitParameter commitInstruction, final WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (componentHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (commitInstruction == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// The cast means commitInstruction must be a CommitParameter. Any other implementation
		// fails with a ClassCastException.
		checkInstruction((CommitParameter) commitInstruction);
		assertLicense("com.ibm.team.scm.server.createPersonalWorkspace"); //$NON-NLS-1$
		IChangeSetHandle cs = runInTransaction(false, new ScmRunnable<IChangeSetHandle>() {
			public IChangeSetHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IChangeSetHandle result = internal.createChangeSetForStream(workspaceHandle, componentHandle,
					changeSetComment, commitInstruction, currentState, monitorHandle);
				return result;
			}
		}, defaultValidator, monitor);
		return cs;
	}

	public TransferChangeSetsResult transferChangesFromRemoteRepository(final IChangeSetHandle[] sourceChangeSets, final RemoteRepoDescriptor remoteDescriptor, 
			final ContributorRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (sourceChangeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Every element must be non-null, not only the array itself.
		for (IChangeSetHandle cset : sourceChangeSets) {
			if (cset == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		if (remoteDescriptor == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		LiveDataCollection supplements = null;
		// Replication is negotiated only when the descriptor passes checkDescriptor. Otherwise
		// supplements stays null and the transaction runs without them.
		if (checkDescriptor(remoteDescriptor)) {
			final AcceptOperationDescriptor op = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
			op.getChangeSets().addAll(Arrays.asList(sourceChangeSets));
			// Negotiation runs outside the write transaction, and its result is handed to the
			// transaction as supplementary data.
			supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
		}
		return runInTransaction(false, new IScmRunnable<TransferChangeSetsResult>() {
			public TransferChangeSetsResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.transferChangesFromRemoteRepository(sourceChangeSets, remoteDescriptor, currentState, monitorHandle);
			}
		}, supplements, defaultValidator, monitor);
	}

}
