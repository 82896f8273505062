package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.FoldersBaselineMapUtility;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.SeedInfo;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;

@SuppressWarnings("deprecation")
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService,
		                                                IScmConfigurationValidationService {

	private static boolean INCLUDE_HIDDEN_COMPONENTS = false;


	private final ScmTransactionContext rtc;


	public IComponentStateSummary[] getWorkspaceComponentStateSummaries(IWorkspaceHandle workspaceHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Workspace ws = rtc.fetchLatest(workspaceHandle);
		// Denied access throws before any component is read. The message names the logged-in
		// contributor and the stream or workspace.
		if (!ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItem(ws)) {
			String msg;
			if (ws.isStream()) {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
						new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object[0]);
			}
			else {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
						new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object[0]);
			}
			throw new PermissionDeniedException(msg);
		}

		final List<IComponentStateSummary> summaries = new ArrayList<IComponentStateSummary>();
		final IWorkspace workspace = rtc.fetchLatest(workspaceHandle);
		rtc.addWorkspaceTimeDependency(workspace);

		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true /*includeVisibleOnly*/, rtc,
		                                              new WorkspaceUtils.IVisitComponentEntry() {
				                                          public boolean visit(ComponentEntry entry, Component component) throws TeamRepositoryException {
				                                        	  // Components the caller cannot read are left out of
				                                        	  // the result instead of failing the call.
				                                        	  if (!validator.validateManagedItems(new IManagedItem[] { component })[0]) {
				                                        		  return true;
				                                        	  }
				                                        	  rtc.addChangeHistoryTimeDependency(entry);
				                                        	  // May add null for an entry whose configuration
				                                        	  // state is 0.
				                                        	  ComponentStateSummary summary = getComponentStateSummary(entry);
				                                        	  summaries.add(summary);
				                                        	  return true;
				                                          }
		}
		                                             );

		IComponentStateSummary[] result = new IComponentStateSummary[summaries.size()];
		summaries.toArray(result);
		return result;
	}


	public IComponentStateSummary getWorkspaceComponentStateSummary(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Workspace ws = rtc.fetchLatest(workspaceHandle);
		if (!ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItem(ws)) {
			String msg;
			if (ws.isStream()) {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
						new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object[0]);
			}
			else {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
						new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object[0]);
			}
			throw new PermissionDeniedException(msg);
		}

		final IWorkspace workspace = rtc.fetchLatest(workspaceHandle);
		final Component component = rtc.fetchLatest(componentHandle);
		rtc.addWorkspaceTimeDependency(workspace);

		// Get the component entry
		ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, componentHandle, rtc);

		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Returns null both when the component is not in the workspace and when it cannot be read.
		// Callers cannot tell these apart.
		if (entry != null && validator.validateManagedItems(new IManagedItem[] { component })[0]) {
			rtc.addChangeHistoryTimeDependency(entry);
			ComponentStateSummary summary = getComponentStateSummary(entry);
			return summary;
		}

		return null;
	}


	/**
	 * Records the component state summaries before and after an update in the report,
	 * taking the current state of the component entry as the before state.
	 *
	 * All updates are performed within the passed-in transaction.
	 */
	public static void internalUpdateConfigurationStateSummaries(
			                                   final UpdateReport updateReport, ComponentEntry componentEntry,
			                                   boolean preflight, HistoricEntry.OperationKind operationKind,
			                                   ScmTransactionContext rtc)
			                                                          throws TeamRepositoryException {
		// Captured before anything is modified, so it reflects the entry as it stands on entry.
		ComponentStateSummary beforeState = getComponentStateSummary(componentEntry);

		// Passing true means the configuration state is not forced forward. It advances only if
		// the report names this component as affected.
		internalUpdateConfigurationStateSummaries(updateReport, componentEntry, preflight, true /*updateReportHasDetails*/, beforeState, operationKind, rtc);
	}


	public static ComponentStateSummary getComponentStateSummary(ComponentEntry componentEntry) {
		// A configuration state of 0 yields no summary. Callers receive null and must handle it.
		if (componentEntry.getConfigurationState() == 0) {
			return null;
		}
		ComponentStateSummary summaryBefore = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
		summaryBefore.setComponent(componentEntry.getComponent());
		summaryBefore.setChangeHistoryState(componentEntry.getChangeHistoryState());
		summaryBefore.setConfigurationState(componentEntry.getConfigurationState());
		summaryBefore.setCurrentPatchState(componentEntry.getCurrentPatchState());
		summaryBefore.setAcceptQueueState(componentEntry.getAcceptQueueState());
		summaryBefore.setLockState(componentEntry.getLockState());
		return summaryBefore;
	}


	/**
	 * Records the component state summaries before and after an update in the report.
	 *
	 * All updates are performed within the passed-in transaction.
	 *
	 * @param operationKind  The operation for which the configuration is being updated
	 * @param rtc   The shared transaction model.
	 */
	public static void internalUpdateConfigurationStateSummaries(
			                 final UpdateReport updateReport, final ComponentEntry componentEntry,
			                 boolean preflight, boolean updateReportHasDetails,
			                 final ComponentStateSummary beforeStateSummary,
			                 HistoricEntry.OperationKind operationKind, ScmTransactionContext rtc)
			                                                          throws TeamRepositoryException {

		// Update the configuration and change history states; port states stay unchanged
		updateComponentStateSummary(updateReport, componentEntry, beforeStateSummary, preflight, !updateReportHasDetails /*alwaysUpdateConfigurationState*/,
				                            true /*updateChangeHistoryState*/, false /*updateCurrentPortState*/, false /*updatePendingPortsState*/, 0L,
				                            operationKind, rtc);
	}


	/**
	 * Adds the entry's before summary (if any) and an after summary to the report. Outside
	 * preflight, it also advances each selected state on a working copy of the entry. Each new
	 * value is derived from that state's current value.
	 */
	public static void updateComponentStateSummary(
			                 final UpdateReport updateReport, ComponentEntry componentEntry,
			                 ComponentStateSummary beforeStateSummary,
			                 boolean preflight, boolean alwaysUpdateConfigurationState,
			                 boolean updateChangeHistoryState, boolean updateCurrentPortState, boolean updatePendingPortsState, long numPendingPorts,
			                 HistoricEntry.OperationKind operationKind, ScmTransactionContext rtc)
			                                                          throws TeamRepositoryException {

		IComponentHandle handle = componentEntry.getComponent();

		if (beforeStateSummary != null) {
			// A null before summary (configuration state 0) is left out, so the before and after
			// lists can differ in length.
			updateReport.getComponentStateSummariesBefore().add(beforeStateSummary);
		}

		ComponentStateSummary summary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
		summary.setComponent(handle);
		summary.setConfigurationState(componentEntry.getConfigurationState());
		summary.setChangeHistoryState(componentEntry.getChangeHistoryState());
		summary.setCurrentPatchState(componentEntry.getCurrentPatchState());
		summary.setAcceptQueueState(componentEntry.getAcceptQueueState());
		summary.setLockState(componentEntry.getLockState());

		// In preflight nothing is persisted, and the after summary simply repeats the entry's
		// current states.
		if (!preflight) {
			// Make sure we have a working copy for modification
			componentEntry = rtc.getWorkingCopy(componentEntry, operationKind);

			// The configuration state only advances when forced or when the report already lists
			// this component as affected. Callers must therefore record affected components in the
			// report before calling.
			if (alwaysUpdateConfigurationState || hasReportedUpdates(updateReport, handle)) {
				long nextId = ScmTransactionContext.getNextTime(componentEntry.getConfigurationState());
				summary.setConfigurationState(nextId);
				componentEntry.setConfigurationState(nextId);

			}


			if (updateChangeHistoryState) {
				long nextId = ScmTransactionContext.getNextTime(componentEntry.getChangeHistoryState());
				componentEntry.setChangeHistoryState(nextId);
				summary.setChangeHistoryState(nextId);
			}

			if (updateCurrentPortState) {
				long nextId = ScmTransactionContext.getNextTime(componentEntry.getCurrentPatchState());
				summary.setCurrentPatchState(nextId);
				componentEntry.setCurrentPatchState(nextId);
			}

			if (updatePendingPortsState) {
				long nextId = ScmTransactionContext.getNextTime(componentEntry.getAcceptQueueState());
				summary.setAcceptQueueState(nextId);
				componentEntry.setAcceptQueueState(nextId);
				// The queue size is written only together with a new accept queue state, never on
				// its own.
				componentEntry.setAcceptQueueSize(numPendingPorts);
			}
		}

		// The after summary is always added, in preflight too.
		updateReport.getComponentStateSummaries().add(summary);
	}


	/*
	 * Updates the component state summaries after a commit, removing the pending ports
	 * of the committed change sets.
	 */
	public static void updateAfterCommit(
			                 final UpdateReport updateReport, final ComponentEntry workspaceComponentEntry, List<IChangeSetHandle> handles,
			                 boolean preflight, ScmTransactionContext rtc)
			                                                          throws TeamRepositoryException {
		// Worked example: a queue size of 7 with 3 matching records deleted gives a new count of 4
		// and bumps the accept queue state. With 0 deleted, the queue state and size are left as
		// they were.
		long pendingPorts = workspaceComponentEntry.getAcceptQueueSize();
		long portsDeleted = removeAffectedPendingPorts(workspaceComponentEntry, handles, rtc);
		boolean updatePendingPorts = portsDeleted > 0;
		long pendingPortCount = pendingPorts - portsDeleted;

		// Taken after the pending port records are deleted but before any state is bumped, so it
		// reports the entry's states as they were before the commit.
		ComponentStateSummary beforeStateSummary = getComponentStateSummary(workspaceComponentEntry);

		// Call updateComponentStateSummary to actually persist the modified state
		updateComponentStateSummary(updateReport, workspaceComponentEntry,
				beforeStateSummary,
				preflight, false,
				true /*updateChangeHistoryState*/, false /*updateCurrentPortState*/, updatePendingPorts, pendingPortCount,
				HistoricEntry.OperationKind.COMMIT, rtc);
	}


	/**
	 * Remove the pending ports.
	 *
	 * @param workspaceComponentEntry
	 * @param handles
	 * @param rtc
	 * @return the number of pending ports removed
	 * @throws TeamRepositoryException
	 */
	private static long removeAffectedPendingPorts(ComponentEntry workspaceComponentEntry, List<IChangeSetHandle> handles, ScmTransactionContext rtc) throws TeamRepositoryException {

		UUID[] ids = new UUID[handles.size()];
		int count = 0;
		for (IChangeSetHandle changeSetHandle : handles) {
			ids[count++] = changeSetHandle.getItemId();
		}

		UUID workspaceID = workspaceComponentEntry.getWorkspace().getItemId();
		UUID componentID = workspaceComponentEntry.getComponent().getItemId();
		AcceptQueueHelper helper = new AcceptQueueHelper(rtc);
		// Only records that exist for these change sets are deleted. The returned count is the
		// number found, which can be less than the number of handles.
		Set<UUID> portsToDelete = helper.queryForRecords(workspaceID, componentID, ids);
		helper.deletePendingPorts(workspaceID, componentID, portsToDelete.toArray(new UUID[portsToDelete.size()]));
		return portsToDelete.size();
	}


	/**
	 * Determine if the specified component handle was the target of any update in the report
	 * @param updateReport
	 * @param handle
	 * @return true if updates reported.
	 */
	private static boolean hasReportedUpdates(
			                 final UpdateReport updateReport,
			                 IComponentHandle handle) {
		boolean hasUpdates = false;
		// Matches by item id only, so any report entry for the same component counts regardless of
		// its state.
		Iterator iter = updateReport.getAffectedComponents().iterator();
		while (iter.hasNext()) {
			ComponentHandle compHandle = (ComponentHandle) iter.next();
			if (compHandle.sameItemId(handle)) {
				hasUpdates = true;
				break;
			}
		}
		return hasUpdates;
	}


	public static void internalSetUnchangedConfigurationStateSummaries(
			                 ComponentEntry entry, UpdateReport report) {
		// Its the same, add them to both before and after
		report.getComponentStateSummariesBefore().add(getComponentStateSummary(entry));
		report.getComponentStateSummaries().add(getComponentStateSummary(entry));
	}

	/**
	 * Only the after list is filled, since the entry has no earlier state to report.
	 */
	public static void internalSetAddedConfigurationStateSummaries(
			                 ComponentEntry entry, UpdateReport report) {
		ComponentStateSummary summary = getComponentStateSummary(entry);
		report.getComponentStateSummaries().add(summary);
	}




	/**
	 * Fetches the workspace's component entries. Unless allowActiveChanges is set, it throws when
	 * any entry has conflicts or an active change set at the head of its history.
	 */
	private static ComponentEntry[] getComponentEntryInfo(
			                 IWorkspaceHandle sourceWorkspace, boolean allowActiveChanges, boolean visibleOnly,
			                 ScmTransactionContext rtc)
			                                                  throws TeamRepositoryException {

		List<ComponentEntryHandle> entries = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(sourceWorkspace, visibleOnly, rtc));
		List<ComponentEntry> parentComponentEntries = new ArrayList<ComponentEntry>(entries.size());

		// fetch entries in batches of 2048
		int left = entries.size();
		// Fetches in slices of at most 2048 handles. For 5000 entries the slices are [0,2048),
		// [2048,4096) and [4096,5000), the last of size 904. An empty list runs no fetch at all.
		for (int i = 0; left > 0; i++) {
			int from = i * 2048;
			int size = Math.min(2048, left);
			parentComponentEntries.addAll(rtc.fetchLatest(entries.subList(from, from + size)));
			left -= size;
		}


		// Unless active changes are allowed, reject entries with conflicts or whose
		// latest history node holds an active change set.
		Iterator iter = parentComponentEntries.iterator();
		while (iter.hasNext()) {
			ComponentEntry entry = (ComponentEntry) iter.next();
			if (!allowActiveChanges && !entry.getConflicts().isEmpty()) {
				throw new TeamRepositoryException(new UnsupportedOperationException(
						                                  Messages.getString("ScmServiceInternal.35"))); //$NON-NLS-1$
			}

			Merger.ScmIterator<HistoryGraphNode> changeSets =
					rtc.getHistoryGraphNodeIterator(entry.getHistoryGraphNode());
			try {
				// Walks history nodes from the entry's latest node and stops at the first node
				// without an active change set, so only that leading run of nodes is examined.
				// When active changes are allowed, the loop just drains that run without effect.
				while (changeSets.hasNext(5)) {
					HistoryGraphNode cs = changeSets.next(5);
					if (!cs.containsActiveChangeSet()) {
						break;
					}
					if (!allowActiveChanges) {
						throw new TeamRepositoryException(new UnsupportedOperationException(
								                                  Messages.getString("ScmServiceInternal.35"))); //$NON-NLS-1$
					}
				}
			} finally {
				// Closed in finally so the iterator is released even when an active change set
				// causes a throw.
				changeSets.close();
			}
		}

		return parentComponentEntries.toArray(new ComponentEntry[parentComponentEntries.size()]);
	}


	/**
	 * Grab the Baseline array from the BaselineSet.
	 * @param baselineSet
	 * @param visibleOnly - return only the baselines of readable components
	 * @param rtc
	 * @return baseline array
	 * @throws TeamRepositoryException
	 */
	private static Baseline[] getBaselineInfo(IBaselineSet baselineSet, boolean visibleOnly, ScmTransactionContext rtc)
			                                                                                                                                            throws TeamRepositoryException {
		// Get baselines in batches of 2048
		List<IBaselineHandle> baselineHandles = baselineSet.getBaselines();
		List<Baseline> baselines = new ArrayList<Baseline>();

		int left = baselineHandles.size();
		// Same slicing as for component entries: 3000 handles fetch [0,2048) then [2048,3000).
		// Result order follows handle order, which the index-based filtering below depends on.
		for (int i = 0; left > 0; i++) {
			int from = i * 2048;
			int size = Math.min(2048, left);
			baselines.addAll(rtc.fetchLatest(baselineHandles.subList(from, from + size)));
			left -= size;
		}

		// Copy the baselines
		List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(baselines.size());
		List<Baseline> bases = new ArrayList<Baseline>(baselines.size());
		for (Baseline basis : baselines) {
			componentHandles.add(basis.getComponent());
			bases.add(basis);
		}
		// When visibleOnly is set, baselines whose components the caller cannot read are dropped.
		if (visibleOnly) {
			IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
			List<Component> components = FetchUtil.fetchAllLatest(componentHandles, rtc, true);
			IManagedItem[] comps =components.toArray(new IManagedItem[components.size()]);

			// Remove all hidden components
			boolean[] accessible = validator.validateManagedItems(comps);
			// Walk backwards so that removing index i never shifts a later index still to be
			// checked. This relies on accessible[i] and the fetched component i belonging to
			// baseline i, so the fetch must keep handle order and size.
			for (int i = accessible.length - 1; i >= 0; i--) {
				if (!accessible[i]) {
					bases.remove(i);
				}
			}
		}
		return bases.toArray(new Baseline[bases.size()]);
	}

	/**
	 * Creates a new workspace or stream owned by scopeHandle. It copies the peer's flows, visible
	 * component entries and folder baseline map, then returns the refresh result.
	 */
	public WorkspaceRefreshResult copyWorkspace(IAuditableHandle scopeHandle, IWorkspaceHandle peerWorkspaceHandle, RemoteRepoDescriptor remoteDescriptor,
			String workspaceName, String description,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// The peer workspace is locked only for a local copy, before it is read, so it cannot
		// change while being copied.
		if (remoteDescriptor == null) {
			rtc.lock(Collections.singleton(peerWorkspaceHandle), Collections.singletonMap(peerWorkspaceHandle, null), null, Collections.EMPTY_LIST, null, null);
		}
		validateSyncTimes(syncTimes);

		Workspace peerWorkspace = rtc.fetchLatest(peerWorkspaceHandle);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Read access is checked before anything is created, so a denied caller leaves no new
		// workspace behind.
		if (!validator.validateManagedItem(peerWorkspace)) {

			String msg;
			if (peerWorkspace.isStream()) {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
						                                 new Object[] {rtc.getLoggedInContributor().getName(), peerWorkspace.getName()}, new Object[0]);
			}
			else {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
						                                 new Object[] {rtc.getLoggedInContributor().getName(), peerWorkspace.getName()}, new Object[0]);
			}
			throw new PermissionDeniedException(msg);
		}

		// Any scope other than a contributor yields a stream. Workspaces may copy entries with
		// active changes or conflicts; streams reject them.
		boolean isStream = !(scopeHandle instanceof IContributorHandle);
		// visibleOnly is the negation of INCLUDE_HIDDEN_COMPONENTS, so with the flag false only
		// visible components are copied.
		ComponentEntry[] entries = getComponentEntryInfo(peerWorkspace, !isStream, !INCLUDE_HIDDEN_COMPONENTS, rtc);

		Workspace ws = rtc.createWorkspace();
		ws.setRealName(workspaceName);
		ws.setDescription(description);
		ws.setOwner(scopeHandle);
		ws.setStream(isStream);
		ws.setTime(1L);
		if (!isStream) {
			setNewWorkspaceToPrivate(ws);
		}

		for (Iterator iter = peerWorkspace.getFlows().iterator(); iter.hasNext(); ) {
			// Copies are made instead of reusing the peer's objects. An EMF object added to
			// another containment list is removed from its old container, which would strip the
			// peer workspace.
			FlowEntry copy = (FlowEntry) ItemEmfUtils.copyPersistentExceptInternalId((EObject) iter.next());
			ws.getFlows().add(copy);
		}
		ws.setCurrentFlows((CurrentFlows) ItemEmfUtils.copyPersistentExceptInternalId((EObject) peerWorkspace.getCurrentFlows()));

		Map<UUID, CurrentFlows> allComponentFlows = new HashMap<UUID, CurrentFlows>();
		// Keyed by component item id so each copied entry picks up the flows of the same
		// component.
		for (ComponentFlow flow : peerWorkspace.getCurrentComponentFlows()) {
			allComponentFlows.put(flow.getComponent().getItemId(), flow.getCurrentFlows());
		}

		for (ComponentEntry entry: entries) {
			if (isStream && !entry.getConflicts().isEmpty()) {
				throw new TeamRepositoryException(new UnsupportedOperationException(
						                                  Messages.getString("ScmServiceInternal.35"))); //$NON-NLS-1$
			}
			SeedInfo seedInfo = new SeedInfo(entry, rtc);
			CurrentFlows flow = (CurrentFlows) ItemEmfUtils.copyPersistentExceptInternalId((EObject) allComponentFlows.get(entry.getComponent().getItemId()));

			WorkspaceUtils.addComponentEntry(ws, seedInfo, flow, rtc);
		}
		// Runs after all component entries are added to the new workspace.
		FoldersBaselineMapUtility.clone(rtc, this, peerWorkspaceHandle, ws);
		if (ws.isStream()) {
			// Only streams send the creation notice, after their entries and folder map exist and
			// before the refresh.
			ScmChangeEventUtils.notifyPostCreateStream(rtc,ws);
		}
		WorkspaceRefreshResult result = WorkspaceUtils.refresh(ws, null, null, false, rtc);
		return result;
	}

	/**
	 * Retrieves the direct children of the specified folders in the given
	 * configuration.
	 *
	 * @param configuration
	 *            A configuration provider
	 * @param folders
	 *            The folders to query for children
	 * @param syncTimes
	 *            The synchronization times to validate
	 * @return the {@link FolderEntryReport} objects of the children
	 */
	
	public FolderEntryReport[] retrieveChildrenOfItemsFromConfig(
			ServiceConfigurationProvider configuration, IFolderHandle[] folders,
			ISynchronizationTimes[] syncTimes)
			throws TeamRepositoryException {
		
		validateSyncTimes(syncTimes);
		final ConfigurationHandle configurationHandle = ConfigurationUtils.getConfigurationHandle(rtc, configuration);
		
		// Arrays.asList needs a non-null array, so a null folders argument throws here.
		return internalBasicChildEntries(configurationHandle, Arrays.asList(folders));
	}

	
	public FolderEntryReport[] configurationChildEntriesMultiple(
			ServiceConfigurationProvider configProvider,
			IFolderHandle[] folderHandles, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

		ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
		// Same path as retrieveChildrenOfItemsFromConfig. The folder handles array must be
		// non-null.
		return internalBasicChildEntries(configHandle, Arrays.asList(folderHandles));
	}

}
