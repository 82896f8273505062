package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.AcceptSuspendedChangeSetException;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.NWayConflictUnsupportedException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.service.internal.compare.BaselineSetData;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.compare.HistoricWorkspaceData;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalComponentData;
import com.ibm.team.scm.service.internal.compare.LocalWorkspaceData;
import com.ibm.team.scm.service.internal.compare.RemoteWorkspaceData;
import com.ibm.team.scm.service.internal.patch.AcceptChangeSetsWithGapsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConflictUtils;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.SyncReportUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

	private final ScmTransactionContext rtc;
	
	/**
	 * Compares two baseline sets component by component; excluded or unreadable baselines are
	 * dropped, and components present on only one side are listed but not compared.
	 */
	public IChangeHistorySyncReport compareBaselineSets(IBaselineSetHandle localBaselineSetHandle, IBaselineSetHandle removeBaselineSetHandle, IComponentHandle[] excludedComponents, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {		
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		BaselineSet local = (BaselineSet)rtc.fetchLatest(localBaselineSetHandle);
		validator.checkReadAccess(local);
		BaselineSet remote = (BaselineSet)rtc.fetchLatest(removeBaselineSetHandle);
		validator.checkReadAccess(remote);
		Set<UUID> toExcludeIds = ConfigUtil.getItemIds(Arrays.asList(excludedComponents));
		ChangeHistorySyncReport report = ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
		Map<UUID, Baseline> localByComponent = new HashMap<UUID, Baseline>();
		Map<UUID, Baseline> remoteByComponent = new HashMap<UUID, Baseline>();
		// Both sides share this map, keyed by baseline item id, so a baseline present in both sets
		// maps to a single history node.
		Map<UUID, String> historyByBaseline = new HashMap<UUID, String>();
		List<BaselineHandle> bh = local.getBaselines();
		List<Baseline> b = rtc.fetchLatest(bh);
		List<Baseline> localBaselines = validator.filterForReadAccess(b);
		bh = remote.getBaselines();
		b = rtc.fetchLatest(bh);
		List<Baseline> remoteBaselines = validator.filterForReadAccess(b);
		for (Baseline bb : localBaselines) {
			UUID compId = bb.getComponent().getItemId();
			if (!toExcludeIds.contains(compId)) {
				// If a baseline set holds two baselines for one component, the last one read wins.
				localByComponent.put(compId, bb);
				historyByBaseline.put(bb.getItemId(), bb.getHistoryGraphNode());
			}
		}
		for (Baseline bb : remoteBaselines) {
			UUID compId = bb.getComponent().getItemId();
			if (!toExcludeIds.contains(compId)) {
				remoteByComponent.put(compId, bb);
				historyByBaseline.put(bb.getItemId(), bb.getHistoryGraphNode());
			}
		}
		Set<UUID> commonComponentIds = new HashSet<>(localByComponent.keySet());
		commonComponentIds.retainAll(remoteByComponent.keySet());
		for (UUID compId : localByComponent.keySet()) {
			IComponentHandle comp = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(compId, null);
			report.getLocalComponents().add(comp);
		}
		for (UUID compId : remoteByComponent.keySet()) {
			IComponentHandle comp = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(compId, null);
			report.getRemoteComponents().add(comp);
		}
		for (UUID componentId : commonComponentIds) {
			ComponentHandle component = (ComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
			BaselineHandle localBasisHandle = localByComponent.get(componentId);
			BaselineHandle remoteBasisHandle = remoteByComponent.get(componentId);
			String localNodeHash = historyByBaseline.get(localBasisHandle.getItemId());
			String remoteNodeHash = historyByBaseline.get(remoteBasisHandle.getItemId());
			ChangeHistoryComparisonResult result = ChangeHistoryUtils.findUniqueEntriesInChangeHistories(new LocalComponentData(localNodeHash, localBasisHandle, rtc),
					new LocalComponentData(remoteNodeHash, remoteBasisHandle, rtc), 0);
			SyncReportUtils.appendToSyncReport(report, component, result.getIncomingChangeSets(), result.getIncomingBaselines(), Collections.emptyList(), result.getOutgoingChangeSets(), result.getOutgoingBaselines(), Collections.emptyList(), result.getCommonBaseline(), false, false);
		}
		return report;
	}

	public IChangeHistorySyncReport compareHistories(
			IHistoryReference localReference, IHistoryReference remoteReference,
			RemoteRepoDescriptor remoteRepoDescriptor, int flags,
			IComponentHandle[] excludedComponents,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		// The component list is treated as an inclusion list only when bit 0x80 is set and the
		// list is non-empty; otherwise it is passed as an exclusion list.
		boolean inclusion = (flags & 0x80) != 0 && excludedComponents.length > 0;
		ComponentFilter filter = new ComponentFilter(excludedComponents, inclusion);
		IWorkspaceData localData = null;
		//determine the local source
		if (localReference instanceof WorkspaceComponentState) {
			// The local side is always built with 0 and the remote side with 1; keep the two
			// apart.
			localData = new HistoricWorkspaceData(0, (WorkspaceComponentState)localReference, filter, rtc);
		} else if (localReference instanceof IWorkspaceHandle) {
			localData = new LocalWorkspaceData(0, rtc, (IWorkspaceHandle)localReference, filter);
		} else if (localReference instanceof IBaselineSetHandle) {
			localData = new BaselineSetData(0, (IBaselineSetHandle)localReference, filter, rtc);
		} else {
			throw new IllegalArgumentException();
		}
		//determine the remote source
		IWorkspaceData remoteData = null;
		if (remoteReference instanceof WorkspaceComponentState) {
			remoteData = new HistoricWorkspaceData(1, (WorkspaceComponentState)remoteReference, filter, rtc);
		} else if (remoteReference instanceof IWorkspaceHandle && remoteRepoDescriptor == null) {
			remoteData = new LocalWorkspaceData(1, rtc, (IWorkspaceHandle)remoteReference, filter);
		} else if (remoteReference instanceof IWorkspaceHandle && remoteRepoDescriptor != null) {
			remoteData = new RemoteWorkspaceData((IWorkspaceHandle)remoteReference, remoteRepoDescriptor, filter, false, rtc);
		} else if (remoteReference ==  IScmService.COMPARE_WITH_PREVIOUS_STATE) {
			WorkspaceComponentState previous = HistoricEntryUtils.getPreviousState(localReference, rtc);
			if (previous != null) {
				remoteData = new HistoricWorkspaceData(1, previous, filter, rtc);
			} else {
				// This branch needs localReference to be a workspace handle or a
				// WorkspaceComponentState; any other type fails the cast.
				IWorkspaceHandle workspace = (localReference instanceof IWorkspaceHandle)? (IWorkspaceHandle) localReference : ((WorkspaceComponentState)localReference).getWorkspace();
				remoteData = new HistoricWorkspaceData(1, workspace);
			}
		} else if (remoteReference instanceof IBaselineSetHandle) {
			remoteData = new BaselineSetData(1, (IBaselineSetHandle)remoteReference, filter, rtc);
		} else {
			throw new IllegalArgumentException();
		}
		if ((localReference instanceof IBaselineSet) || (remoteReference instanceof IBaselineSet)) {
			flags  &= ~0;
		}
		AcceptCombinedUpdateReport updateReport = HistoryGraphUtil.compareWorkspaces(localData, remoteData, remoteRepoDescriptor, flags, false, rtc, monitor);
		return updateReport.getSyncReport();
	}

	public IUpdateReport conflictReport(IWorkspaceHandle workspaceHandle,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		List<ComponentEntryHandle> entryHandles = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc));
		Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);
		rtc.addWorkspaceTimeDependency(workspace);
		List<ComponentEntry> entries = rtc.fetchLatest(entryHandles);
		
		UpdateReport conflictReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			ComponentEntry e = (ComponentEntry) iterator.next();
			IComponent comp = (IComponent) rtc.fetchLatest(e.getComponent());
			// Components the caller cannot read are skipped silently, so their conflicts are left
			// out of the report.
			if (!validator.validateManagedItem((IManagedItem) comp)) {
				continue;
			}
			rtc.addChangeHistoryTimeDependency(e);
			Iterator i = e.getConflicts().iterator();

			while (i.hasNext()) {
				Conflict conflict = (Conflict) i.next();				
				conflictReport.conflicts().add(ConflictUtils.createItemConflictReport(conflict, e.getComponent()));
			}
			internalSetUnchangedConfigurationStateSummaries(e, conflictReport);
		}
		// Nothing is changed here, so the before and after states are the same workspace time.
		conflictReport.setStateAfter(workspace.getTime());
		conflictReport.setStateBefore(workspace.getTime());
		return conflictReport;
	}

	private UpdateReport internalAccept(Workspace workspace,
			final int flags, final IChangeSetHandle[] handles,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		// The before state is taken before any change set is accepted, so the report can span the
		// whole accept.
		updateReport.setStateBefore(workspace.getTime());
		rtc.addWorkspaceTimeDependency(workspace);
		
		Set<UUID> unseenComponentIds = new HashSet<UUID>();
		List<IComponentHandle> components = new ArrayList<IComponentHandle>();
		
		Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
		List<ChangeSet> fetchedItems = rtc.fetchLatest(Arrays.asList(handles));
		for (ChangeSet changeSet : fetchedItems) {
			changeSets.put(changeSet.getItemId(), changeSet);
			// Each component is added once, in the order its first change set was fetched.
			if (unseenComponentIds.add(changeSet.getComponent().getItemId())) {
				components.add(changeSet.getComponent());
			}
		}
		Map<UUID, IChangeSetHandle> suspendedChangeSets = SuspendUtils.getSuspendedChangeSets(rtc.getLoggedInContributor(), rtc);
		// This set holds the requested ids minus any suspended ones, so it differs from the
		// requested ids only when at least one requested change set is suspended.
		Set<UUID> union = new HashSet<UUID>(changeSets.keySet());
		union.removeAll(suspendedChangeSets.keySet());
		if (!union.equals(changeSets.keySet())) {
			Set<UUID> difference = new HashSet<UUID>(changeSets.keySet());
			difference.removeAll(union);
			// HashSet order decides which suspended change set is attached to the exception, so
			// callers must not rely on it being the first one requested.
			UUID first = difference.iterator().next();
			TeamRepositoryException tre = new AcceptSuspendedChangeSetException(Messages.getString("ScmServiceInternal.6")); //$NON-NLS-1$
			tre.setData(changeSets.get(first));
			throw tre;
		}
		// Every component touched by the requested change sets must already be in the workspace;
		// the first missing one found is named in the exception.
		Collection<ComponentEntry> componentEntries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspace, components, rtc);
		for (ComponentEntry e : componentEntries) {
			unseenComponentIds.remove(e.getComponent().getItemId());
		}
		if (!unseenComponentIds.isEmpty()) {
			UUID componentId = unseenComponentIds.iterator().next();
			IComponentHandle comp = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentId, null);
			throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ScmServiceInternal.7"), ComponentUtils.nameTag(comp, rtc)), comp); //$NON-NLS-1$
		}

		AcceptChangeSetsWithGapsOperation portOperation = null;

		for (Iterator iter = componentEntries.iterator(); iter.hasNext();) {
			
			// Cancellation is checked once per component, so a component that has started is
			// finished before the next check.
			rtc.checkCancelled(monitor);
			
			ComponentEntry workspaceComponentEntry = (ComponentEntry) iter.next();
			rtc.addChangeHistoryTimeDependency(workspaceComponentEntry);

			List<IChangeSetHandle> perComponentEntries = new ArrayList<IChangeSetHandle>();

			for (ChangeSet changeSet : fetchedItems) {

				ComponentHandle entryComponent = null;

				entryComponent = (ComponentHandle) changeSet.getComponent();
				if (entryComponent.sameItemId(workspaceComponentEntry.getComponent())) {
					perComponentEntries.add((IChangeSetHandle)changeSet.getItemHandle());
				}
			}
			
			// Bit 1 makes this a preflight; it is passed to the accept, and a preflight never
			// ports gaps.
			final boolean preflight = (flags & 1) != 0;
			if (perComponentEntries.isEmpty()) {
				continue;
			}
			AcceptOperationDescriptor operation = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
			operation.setWorkspace(workspaceComponentEntry.getWorkspace());
			operation.setComponents(workspaceComponentEntry.getComponent());
			List<IChangeSetHandle> changeSetHandles = perComponentEntries;
			operation.getChangeSets().addAll(changeSetHandles);
			
			final List<ChangeSet> csets= rtc.fetchLatest(changeSetHandles);
			boolean acceptSuccessful = false;
			// Bit 0x10 limits the attempt to ORIGINAL ordering; otherwise every ordering is tried
			// in turn and the first that accepts ends the loop.
			HistoryGraphUtil.Ordering[] orderings = (flags & 0x10) != 0  ?  new HistoryGraphUtil.Ordering[] { HistoryGraphUtil.Ordering.ORIGINAL } : HistoryGraphUtil.Ordering.values();
			List<TeamRepositoryException> exceptionsfromOrderings = new ArrayList<TeamRepositoryException>(orderings.length);
			List <List<IChangeSetHandle>> triedEntries = new ArrayList<List<IChangeSetHandle>>();
			for (HistoryGraphUtil.Ordering ordering : orderings) {
				try {
					perComponentEntries = HistoryGraphUtil.determineOrReorderEntries(ordering, perComponentEntries, rtc, csets, workspaceComponentEntry.getItemId().getUuidValue());
					boolean alreadyTried = false;
					// An ordering that yields the same sequence as one already tried is skipped,
					// so the same failing accept is never run twice for one component.
					for (List<IChangeSetHandle> tried : triedEntries) {
						if (HistoryGraphUtil.sameOrdering(tried, perComponentEntries)) {
							alreadyTried = true;
							break;
						}
					}
					if (alreadyTried) {
						continue;
					}
					triedEntries.add(perComponentEntries);
					if (perComponentEntries.isEmpty()) {
						continue;
					}
					// Bit 0x40 is passed straight through to the accept.
					ItemReportStore itemUpdateReports = AcceptImpl.acceptIntoComponentSilo(workspaceComponentEntry, perComponentEntries, 
							null, Collections.EMPTY_LIST, preflight, true, (flags & 0x40) != 0, 
							null, rtc, operation);
					itemUpdateReports.addToUpdateReport(updateReport);
					updateAfterCommit(updateReport, workspaceComponentEntry, perComponentEntries, preflight, rtc);
					acceptSuccessful = true;
					break;
				} catch (TeamRepositoryException e) {
					// Failures are only collected here; a component fails only after every
					// ordering has failed, and then one exception is chosen from all of them.
					exceptionsfromOrderings.add(e);
				}
			}
			TeamRepositoryException exceptionToReport = getAcceptExceptionToReport(exceptionsfromOrderings);
			// If every ordering was skipped as a duplicate or was empty, no exception was recorded
			// and the component is passed over without error.
			if (acceptSuccessful || exceptionToReport == null) {
				continue;
			}
			// Gaps are ported only when bit 2 is set, this is not a preflight and the target is
			// not a stream; any other chosen exception aborts the whole accept.
			if (exceptionToReport instanceof GapException && !preflight && !workspace.isStream() && (flags & 2) != 0) {
				List<IChangeSetHandle> dateOrdering = HistoryGraphUtil.determineOrReorderEntries(HistoryGraphUtil.Ordering.BY_DATE, perComponentEntries, rtc, csets, workspaceComponentEntry.getHistoryGraphNode());
				// One port operation is shared by all components and created on the first gap, so
				// it runs once after every component has been processed.
				if (portOperation == null) {
					portOperation =
						new AcceptChangeSetsWithGapsOperation(rtc, (IWorkspaceHandle)workspace.getItemHandle(),
								operation, updateReport, AcceptFlags.getCurrentPatchHandlingDirective(flags));
				}
				portOperation.portChangeSets(workspaceComponentEntry.getComponent(), dateOrdering, (GapException)exceptionToReport);
			} else {
				throw exceptionToReport;
			}

		}
		// Ported change sets are applied only after all components have been processed, so the
		// update report already holds the direct accepts.
		if (portOperation != null) {
			portOperation.run(monitor);
		}
		return updateReport;
	}

	/**
	 * The priority is overlap, then n-way conflict, then gap, then anything else; only the first
	 * exception of each kind is kept, and an empty list gives null.
	 */
	private TeamRepositoryException getAcceptExceptionToReport(
			List<TeamRepositoryException> exeptions) {
			
			TeamRepositoryException toReport = null;
			NWayConflictUnsupportedException nway = null;
			GapException gap = null;
			ActiveChangeSetsOverlapException overlap = null;
			TeamRepositoryException otherTRE = null;
			for (TeamRepositoryException e : exeptions) {
				if (e instanceof ActiveChangeSetsOverlapException && overlap == null) {
					overlap = (ActiveChangeSetsOverlapException) e;
					continue;
				}
				if (e instanceof NWayConflictUnsupportedException && nway == null) {
					nway = (NWayConflictUnsupportedException) e;
					continue;
				}
				if (e instanceof GapException && gap == null) {
					gap = (GapException) e;
					continue;
				}
				if (otherTRE == null) {
					otherTRE = e;
				}
			}
			if (overlap != null) { //overlap takes precedence over nway
				toReport = overlap;
			} else if (nway != null) {   //nway takes precedence over gap
				toReport = nway;
			} else if (gap != null) {
				toReport = gap;
			} else {
				toReport = otherTRE;
			}
			return toReport;
		}

	/**
	 * The first change to an item copies its current selection into the modified map; later calls
	 * overwrite state, parent and name on that same entry.
	 */
	public static void updateConfiguration(Map<UUID, ModifiedStateSelection> modifiedStateSelections, VersionableHandle itemHandle, UUID stateId, UUID parentId, String nameInParent, Map<UUID, StateSelection> currentStateSelections) {
		UUID itemId = itemHandle.getItemId();
		ModifiedStateSelection xsel = modifiedStateSelections.get(itemId);
		if (xsel == null) {
			StateSelection sel2 = currentStateSelections.get(itemId);
			xsel = new ModifiedStateSelection(sel2);
			modifiedStateSelections.put(itemId, xsel);
		}
		xsel.setState(stateId);
		xsel.setParent(parentId);
		xsel.setName(nameInParent);													
	}
	
}
