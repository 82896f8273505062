package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.InvalidWorkspaceOperationException;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.SynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.SeedInfo;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

	private final ScmTransactionContext rtc;
	private static boolean INCLUDE_HIDDEN_COMPONENTS;

	public WorkspaceRefreshResult createWorkspaceFromBaselineSet(IContributorHandle scopeHandle, String workspaceName, String description, IBaselineSetHandle sourceBaselineSet, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Read access to the baseline set is checked before it is fetched.
		validator.checkReadAccess(sourceBaselineSet);
		IBaselineSet source = rtc.fetchLatest(sourceBaselineSet);
		Workspace ws = rtc.createWorkspace();
		ws.setRealName(workspaceName);
		ws.setDescription(description);

		ws.setOwner(scopeHandle);
		ws.setStream(false);
		ws.setTime(1);

		setNewWorkspaceToPrivate(ws);

		Baseline[] bases = getBaselineInfo(source, true, rtc);
		for (Baseline baseline : bases) {
			SeedInfo seedInfo = new SeedInfo(baseline, rtc);
			// Each seeded component entry gets its own new CurrentFlows, separate from the
			// workspace-level one set below.
			WorkspaceUtils.addComponentEntry(ws, seedInfo, ScmFactory.eINSTANCE.createCurrentFlows(), rtc);
		}

		CurrentFlows currentFlows = ScmFactory.eINSTANCE.createCurrentFlows();
		ws.setCurrentFlows(currentFlows);

		// Cancellation is checked once, after all components are seeded and before the refresh.
		rtc.checkCancelled(monitor);

		WorkspaceRefreshResult result = WorkspaceUtils.refresh(ws, null, null, false, rtc);

		return result;
	}

	public WorkspaceRefreshResult createWorkspaceFromHistory(IContributorHandle scopeHandle, String workspaceName, String description, RemoteRepoDescriptor remoteDescriptor,
			IHistoryReference history, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Only a WorkspaceComponentState is accepted as the history reference. Any other kind
		// throws IllegalArgumentException.
		if (history instanceof WorkspaceComponentState) {
			WorkspaceComponentState seed = (WorkspaceComponentState) history;
			IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

			Workspace sourceWorkspace = rtc.fetchLatest(seed.getWorkspace());
			// First check read access to the source workspace
			if (!validator.validateManagedItem(sourceWorkspace)) {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object[] { //$NON-NLS-1$
								rtc.getLoggedInContributor().getName(), sourceWorkspace.getName() }, new Object[0]));
			}

			validateSyncTimes(syncTimes);

			Workspace ws = rtc.createWorkspace();
			ws.setRealName(workspaceName);
			ws.setDescription(description);

			ws.setOwner(scopeHandle);
			ws.setStream(false);
			ws.setTime(1);

			setNewWorkspaceToPrivate(ws);

			for (HistoricEntry entry : HistoricEntryUtils.getComponentsInWorkspace(seed, null, rtc).values()) {
				// Need to fetch the component to know it is readable
				ComponentHandle componentHandle = ScmFactory.eINSTANCE.createComponentHandle();
				componentHandle.setItemId(entry.getComponentId());

				Component component = rtc.fetchLatest(componentHandle);
				// Components the caller cannot read are skipped silently. The new workspace may
				// therefore hold fewer components than the seed, and no error is raised.
				if (!validator.validateManagedItem(component)) {
					// User is missing read access on that component
					continue;
				}
				SeedInfo seedInfo = new SeedInfo(entry, rtc);
				WorkspaceUtils.addComponentEntry(ws, seedInfo, ScmFactory.eINSTANCE.createCurrentFlows(), rtc);
			}

			ws.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());

			rtc.checkCancelled(monitor);

			WorkspaceRefreshResult result = WorkspaceUtils.refresh(ws, null, null, false, rtc);
			return result;
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Creates a private workspace, assigning it the specified owner.
	 *
	 * @param scopeHandle
	 *            the owner of the workspace.
	 * @param workspaceName
	 *            the name of the workspace.
	 * @param description
	 *            the description of the workspace.
	 * @param defaultFlow
	 *            may be {@code null} , otherwise it must point to a workspace
	 * @param remoteDescriptorForDefaultFlow
	 * @param sourceChangeHistory
	 *            the parent workspace to clone, or null if no parent is used.
	 * @param remoteDescriptorForSeed
	 * @param syncTimes
	 * @param monitor
	 *            a progress monitor, may be null
	 *
	 * @return the result of refreshing the newly created workspace.
	 * @throws TeamRepositoryException
	 * @throws PermissionDeniedException
	 *             if the logged-in user cannot read the default flow or the source workspace.
	 */
	public WorkspaceRefreshResult createWorkspace(IContributorHandle scopeHandle, String workspaceName, String description, IWorkspaceHandle defaultFlow, RemoteRepoDescriptor remoteDescriptorForDefaultFlow, IWorkspaceHandle sourceChangeHistory,
			RemoteRepoDescriptor remoteDescriptorForSeed, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		/*
		 * Lock the source workspace when it lives in this repository (no remote descriptor), so its history cannot change while it is used as the seed.
		 */
		if (sourceChangeHistory != null && remoteDescriptorForSeed == null) {
			// When the source workspace lives in this repository, it is locked before it is read,
			// so its history cannot change between the read-access check, the copy of its
			// component entries and the refresh. A remote source is not locked here.
			rtc.lock(Collections.singleton(sourceChangeHistory), Collections.singletonMap(sourceChangeHistory, null), null, Collections.EMPTY_LIST, null, null);
		}

		List<IWorkspaceHandle> toFetch = new ArrayList<IWorkspaceHandle>();
		if (remoteDescriptorForDefaultFlow == null && defaultFlow != null) {
			toFetch.add(defaultFlow);
		}
		if (sourceChangeHistory != null) {
			toFetch.add(sourceChangeHistory);
		}

		if (!toFetch.isEmpty()) {
			List<Item> toCheck = rtc.fetchLatest(toFetch);
			// The flags in checked line up with toFetch by position. With a local default flow and
			// a source, toFetch is [defaultFlow, source] and the source result is at index 1. With
			// a remote or null default flow, the source result is at index 0. Keep this index
			// logic in step with the order of the adds above.
			boolean[] checked = ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItems(toCheck.toArray(new IManagedItem[toCheck.size()]));
			int next = 0;
			// A default flow with a remote descriptor is not fetched or read-checked here. Only
			// local handles are validated.
			if (remoteDescriptorForDefaultFlow == null && defaultFlow != null) {
				next = 1;
				if (!checked[0]) {
					throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object[] { //$NON-NLS-1$
									rtc.getLoggedInContributor().getName(), rtc.fetchLatest(defaultFlow).getName() }, new Object[0]));
				}
			}
			if (sourceChangeHistory != null) {
				if (!checked[next]) {
					throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object[] { //$NON-NLS-1$
									rtc.getLoggedInContributor().getName(), rtc.fetchLatest(sourceChangeHistory).getName() }, new Object[0]));
				}
			}
		}

		// Sync times are checked only after the lock and the read checks. A stale-data failure
		// therefore still leaves the source locked for the rest of the transaction.
		validateSyncTimes(syncTimes);

		Workspace ws = rtc.createWorkspace();
		ws.setRealName(workspaceName);
		ws.setDescription(description);
		ws.setOwner(scopeHandle);
		ws.setStream(false);
		ws.setTime(1);

		setNewWorkspaceToPrivate(ws);

		if (sourceChangeHistory != null) {
			// Hidden components in the source are left out unless INCLUDE_HIDDEN_COMPONENTS is
			// true.
			ComponentEntry[] entries = getComponentEntryInfo(sourceChangeHistory, true, !INCLUDE_HIDDEN_COMPONENTS, rtc);
			for (ComponentEntry entry : entries) {
				SeedInfo seedInfo = new SeedInfo(entry, rtc);
				ComponentEntry addedEntry = WorkspaceUtils.addComponentEntry(ws, seedInfo, ScmFactory.eINSTANCE.createCurrentFlows(), rtc);
				// Set source as operation source
				addedEntry.setOperationSource(sourceChangeHistory);
			}
		}

		CurrentFlows currentFlows = ScmFactory.eINSTANCE.createCurrentFlows();
		ws.setCurrentFlows(currentFlows);
		if (defaultFlow != null) {
			UUID itemId = defaultFlow.getItemId();
			FlowEntry acceptFlow = ScmFactory.eINSTANCE.createFlowEntry();
			acceptFlow.setTargetWorkspace(defaultFlow);
			acceptFlow.setFlags(1);
			if (remoteDescriptorForDefaultFlow != null) {
				// Each flow entry gets its own RemoteDescriptor rather than sharing one instance
				// between the accept and deliver entries.
				RemoteDescriptor descriptor = ScmFactory.eINSTANCE.createRemoteDescriptor();
				descriptor.setRepoRoot(remoteDescriptorForDefaultFlow.getRepoRoot());
				descriptor.setRepoURI(remoteDescriptorForDefaultFlow.getRepoURI());
				acceptFlow.setRemoteDescriptor(descriptor);
			}
			FlowEntry deliverFlow = ScmFactory.eINSTANCE.createFlowEntry();
			deliverFlow.setTargetWorkspace(defaultFlow);
			deliverFlow.setFlags(2);
			if (remoteDescriptorForDefaultFlow != null) {
				RemoteDescriptor descriptor = ScmFactory.eINSTANCE.createRemoteDescriptor();
				descriptor.setRepoRoot(remoteDescriptorForDefaultFlow.getRepoRoot());
				descriptor.setRepoURI(remoteDescriptorForDefaultFlow.getRepoURI());
				deliverFlow.setRemoteDescriptor(descriptor);
			}

			// The deliver flow is added before the accept flow. The current and default accept and
			// deliver targets all point at the same defaultFlow item id.
			ws.getFlows().add(deliverFlow);
			ws.getFlows().add(acceptFlow);
			currentFlows.setCurrentAcceptFlow(itemId);
			currentFlows.setDefaultAcceptFlow(itemId);
			currentFlows.setCurrentDeliverFlow(itemId);
			currentFlows.setDefaultDeliverFlow(itemId);
		}

		rtc.checkCancelled(monitor);

		WorkspaceRefreshResult result = WorkspaceUtils.refresh(ws, null, null, false, rtc);
		return result;
	}

	public WorkspaceRefreshResult createStream(IProcessAreaHandle scopeHandle, String streamName, String description, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);

		Workspace ws = rtc.createWorkspace();
		ws.setRealName(streamName);
		ws.setDescription(description);
		// A stream is owned by a process area, not a contributor, and unlike a workspace it is not
		// made private.
		ws.setOwner(scopeHandle);
		ws.setStream(true);
		ws.setTime(1);
		ws.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());

		// Listeners are notified before the refresh, while the stream is still only in this
		// transaction.
		ScmChangeEventUtils.notifyPostCreateStream(rtc, ws);

		WorkspaceRefreshResult result = WorkspaceUtils.refresh(ws, null, null, false, rtc);

		return result;
	}

	/**
	 * Locks and deletes the workspace.
	 *
	 * @param workspaceHandle
	 *            the handle of the workspace to delete.
	 * @param syncTimes
	 * @param monitor
	 *            a progress monitor, may be null
	 *
	 * @throws TeamRepositoryException
	 */
	public void deleteWorkspace(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, null);
		// The workspace is locked before the sync times are compared, so the checked times cannot
		// change before the delete. The same map is passed for both component-lock arguments.
		rtc.lock(Collections.singleton(workspaceHandle), toLock, toLock, Collections.EMPTY_LIST, null, null);
		toLock = null;

		validateSyncTimes(syncTimes);

		WorkspaceUtils.deleteWorkspace(workspaceHandle, rtc);
	}

	public IBaselineSet backupAndDeleteStream(IWorkspaceHandle workspaceHandle, IWorkspaceHandle peerWorkspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, null);
		rtc.lock(Collections.singleton(workspaceHandle), toLock, toLock, Collections.EMPTY_LIST, null, null, Collections.EMPTY_LIST, true);
		toLock = null;

		IWorkspace stream = rtc.fetchLatest(workspaceHandle);
		// Only streams may be backed up and deleted. A plain workspace is rejected after it has
		// already been locked.
		if (!stream.isStream()) {
			throw new InvalidWorkspaceOperationException(Messages.getString("ScmServiceInternal.19")); //$NON-NLS-1$
		}

		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Both the stream and the peer that receives the backup must be readable. An empty
		// component array checks the workspaces themselves.
		validator.checkReadAccess(workspaceHandle, new IComponentHandle[0]);
		validator.checkReadAccess(peerWorkspaceHandle, new IComponentHandle[0]);

		String backupLabel = NLS.bind(Messages.getString("ScmServiceInternal.22"), stream.getName(), new Object[0]); //$NON-NLS-1$

		List<ComponentEntry> entries = getComponentEntries(workspaceHandle);
		IBaselineSet bs = null;
		// A stream with no component entries still produces a backup, as an empty baseline set.
		// That means a baseline set is always added to the peer.
		if (entries.size() > 0) {
			bs = BaselineUtils.createBaselineSet(workspaceHandle, backupLabel, backupLabel, 1, new ArrayList<>(), entries, rtc, null);

			/*
			 * Record a basis history entry for each working-copy entry whose last operation created the baseline set.
			 */
			for (ComponentEntry ce : entries) {
				// Each entry is fetched again because creating the baseline set may have updated
				// it. The reassignment changes only the loop variable.
				ce = rtc.fetchLatest(ce);
				if (ce.isWorkingCopy() && ce.getLastOperation() == HistoricEntry.OperationKind.CREATE_BASELINE_SET.ordinal()) {
					rtc.createHistoricBasisEntry(ce, HistoricEntry.OperationKind.CREATE_BASELINE_SET);
				}
			}
		} else {
			// Create a completely empty baseline set.
			bs = BaselineUtils.createEmptyBaselineSet(workspaceHandle, backupLabel, backupLabel, rtc);
		}
		// The backup is attached to the peer before the stream is deleted. The returned set is the
		// one produced by addBaselineSet, not the one created above.
		bs = addBaselineSet(peerWorkspaceHandle, bs, null, null);
		WorkspaceUtils.deleteWorkspace(workspaceHandle, rtc);
		return bs;
	}

	public void validateSyncTimes(ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
		validateSync(syncTimes, rtc);
	}

	public static void validateSync(ISynchronizationTimes[] syncTimes, ScmTransactionContext rtc) throws TeamRepositoryException, StaleDataException {
		if (syncTimes == null)
			return;

		List<IItemHandle> toFetch = new ArrayList<IItemHandle>();
		Map<UUID, List<IComponentHandle>> componentEntriesToFind = new HashMap<UUID, List<IComponentHandle>>();
		for (ISynchronizationTimes times : syncTimes) {
			SynchronizationTimes sTimes = (SynchronizationTimes) times;
			// A zero workspace time or component state means the caller does not want that value
			// checked. Only nonzero values cause a fetch or a comparison. A null array skips
			// validation entirely.
			if (sTimes.getWorkspaceTime() != 0L) {
				toFetch.add(sTimes.getWorkspace());
			}
			// The handle lists are keyed by workspace id. When the same workspace appears in
			// several entries, its components are gathered into one list and looked up together.
			List<IComponentHandle> componentHandles = componentEntriesToFind.get(sTimes.getWorkspace().getItemId());
			for (ComponentStateSummary t : sTimes.getComponentTimes()) {
				if (t.getChangeHistoryState() != 0 || t.getConfigurationState() != 0) {
					if (componentHandles == null) {
						componentHandles = new ArrayList<IComponentHandle>();
						componentEntriesToFind.put(sTimes.getWorkspace().getItemId(), componentHandles);
					}
					componentHandles.add(t.getComponent());
				}
			}
		}

		for (Map.Entry<UUID, List<IComponentHandle>> mapEntry : componentEntriesToFind.entrySet()) {
			WorkspaceHandle handle = (WorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(mapEntry.getKey(), null);
			Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(handle, mapEntry.getValue(), rtc);
			toFetch.addAll(entries);
		}
		// Workspaces and component entries are fetched in one batch. The results are told apart by
		// type below, so their order does not matter.
		List<Item> fetched = rtc.fetchLatest(toFetch);
		toFetch = null;

		Map<UUID, Map<UUID, Long>> configurationTimes = new HashMap<UUID, Map<UUID, Long>>();
		Map<UUID, Map<UUID, Long>> changeHistoryTimes = new HashMap<UUID, Map<UUID, Long>>();
		Map<UUID, Long> workspaceTimes = new HashMap<UUID, Long>();

		// Stored states are indexed as workspace id to component id to value, so the second pass
		// can look up each requested value directly.
		for (Item i : fetched) {
			if (i instanceof IWorkspace) {
				workspaceTimes.put(i.getItemId(), ((Workspace) i).getTime());
			} else {
				ComponentEntry e = (ComponentEntry) i;
				Map<UUID, Long> componentConfTimes = configurationTimes.get(e.getWorkspace().getItemId());
				if (componentConfTimes == null) {
					componentConfTimes = new HashMap<UUID, Long>();
					configurationTimes.put(e.getWorkspace().getItemId(), componentConfTimes);
				}
				componentConfTimes.put(e.getComponent().getItemId(), e.getConfigurationState());

				Map<UUID, Long> componentCHTimes = changeHistoryTimes.get(e.getWorkspace().getItemId());
				if (componentCHTimes == null) {
					componentCHTimes = new HashMap<UUID, Long>();
					changeHistoryTimes.put(e.getWorkspace().getItemId(), componentCHTimes);
				}
				componentCHTimes.put(e.getComponent().getItemId(), e.getChangeHistoryState());
			}
		}

		for (ISynchronizationTimes times : syncTimes) {
			SynchronizationTimes sTimes = (SynchronizationTimes) times;
			if (sTimes.getWorkspaceTime() != 0L) {
				// A requested time fails when it differs from the stored one or when no stored
				// value was found. For example, a caller holding workspace time 5 against a stored
				// time of 6 gets a StaleDataException. So does a component that no longer has an
				// entry in the workspace.
				if (!workspaceTimes.containsKey(sTimes.getWorkspace().getItemId()) || sTimes.getWorkspaceTime() != workspaceTimes.get(sTimes.getWorkspace().getItemId())) {
					throw new StaleDataException(NLS.bind(Messages.getString("ScmServiceInternal.2"), WorkspaceUtils.nameTag(sTimes.getWorkspace(), rtc), new Object[0])); //$NON-NLS-1$
				}
			}
			// A workspace with no matching component entries gets an empty map. Every nonzero
			// component state for it then fails as stale.
			Map<UUID, Long> componentCHTimes = changeHistoryTimes.get(sTimes.getWorkspace().getItemId());
			if (componentCHTimes == null) {
				componentCHTimes = Collections.emptyMap();
			}
			Map<UUID, Long> componentConfTimes = configurationTimes.get(sTimes.getWorkspace().getItemId());
			if (componentConfTimes == null) {
				componentConfTimes = Collections.emptyMap();
			}

			for (ComponentStateSummary t : sTimes.getComponentTimes()) {
				if (t.getChangeHistoryState() != 0L) {
					if (!componentCHTimes.containsKey(t.getComponent().getItemId()) || t.getChangeHistoryState() != componentCHTimes.get(t.getComponent().getItemId())) {
						throw new StaleDataException(NLS.bind(Messages.getString("ScmServiceInternal.3"), new Object[] { WorkspaceUtils.nameTag(sTimes.getWorkspace(), rtc), ComponentUtils.nameTag(t.getComponent(), rtc) }, new Object[0])); //$NON-NLS-1$
					}
				}
				if (t.getConfigurationState() != 0L) {
					if (!componentConfTimes.containsKey(t.getComponent().getItemId()) || t.getConfigurationState() != componentConfTimes.get(t.getComponent().getItemId())) {
						throw new StaleDataException(NLS.bind(Messages.getString("ScmServiceInternal.4"), new Object[] { WorkspaceUtils.nameTag(sTimes.getWorkspace(), rtc), ComponentUtils.nameTag(t.getComponent(), rtc) }, new Object[0])); //$NON-NLS-1$
					}
				}
			}
		}
	}

	public void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> components) throws TeamRepositoryException {
		// The same component map is passed for both component-lock arguments.
		rtc.lock(workspaces, components, components, Collections.EMPTY_LIST, null, null);
	}

}
