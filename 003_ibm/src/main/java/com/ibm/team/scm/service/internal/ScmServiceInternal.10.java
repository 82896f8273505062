package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Suspended;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.RelocateChangesOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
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
import java.util.TreeSet;
import org.eclipse.emf.ecore.EClass;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService,
		IScmConfigurationValidationService {

	private final ScmTransactionContext rtc;
	private static final IExceptionFactory SUSPEND_ACTIVE_FROM_OTHER_WORKSPACE;

	public WorkspaceUpdateReportResult acceptCombined(final IWorkspaceHandle workspaceHandle, final int flags, final IWorkspaceHandle sourceWorkspaceHandle,
			final RemoteRepoDescriptor remoteDescriptor, final IBaselineHandle[] baselineHandles, final IChangeSetHandle[] incomingChangeSetHandles,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Bit 1 of flags means preflight. It takes no locks and builds no refresh parameter, so
		// components stays empty, parm stays null and no refresh result is set.
		final boolean preflight = (flags & 1) != 0;
		WorkspaceRefreshParameter parm = null;
		List<IComponentHandle> components = Collections.EMPTY_LIST;
		if (!preflight) {
			// Locks are taken and the refresh parameter is captured before anything is read. This
			// keeps the later refresh relative to the state under the lock.
			components = lockComponentsForChangesetsAndBaselines(workspaceHandle, false, incomingChangeSetHandles, baselineHandles);
			parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
		}
		validateSyncTimes(syncTimes);
		rtc.checkCancelled(monitor);
		final Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
		// The baseline loop adds to this set, so one read check covers the components of both the
		// change sets and the baselines.
		final Set<IComponentHandle> c = ChangeSetUtils.componentsOfChangeSets(incomingChangeSetHandles, rtc);
		final Baseline[] baselines = new Baseline[baselineHandles.length];
		for (int i = 0; i < baselineHandles.length; i++) {
			baselines[i] = rtc.fetchLatest(baselineHandles[i]);
			c.add(baselines[i].getComponent());
		}
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, c.toArray(new IComponentHandle[c.size()]));

		// Bit 2 of flags skips the port check. In preflight, components is the empty list here.
		if ((flags & 2) == 0) {
			rtc.ensureNoCurrentPorts(workspace, components);
		}
		final AcceptCombinedOperationDescriptor descriptor = ScmDtoFactory.eINSTANCE.createAcceptCombinedOperationDescriptor();
		descriptor.setWorkspace(workspaceHandle);
		AcceptImpl.SourceWorkspace optional = null;
		// A source workspace is only passed on for a local accept. With a remote descriptor it
		// stays null and the report gets the remote repository info instead.
		if (sourceWorkspaceHandle != null && remoteDescriptor == null) {
			optional = new AcceptImpl.SourceWorkspace(WorkspaceUtils.retrieve(sourceWorkspaceHandle, rtc), Collections.EMPTY_LIST, false);
		}
		final AcceptImpl.CombinedAcceptResult faod = AcceptImpl.acceptCombined(workspace, flags, optional, AcceptImpl.createBaselineOrGraphNodes(baselines),
				incomingChangeSetHandles, descriptor, rtc, monitor);
		final UpdateReport report = faod.updateReport;
		if (remoteDescriptor != null) {
			report.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteDescriptor.getRepoURI(), remoteDescriptor.getRepoRoot()));
		}
		final WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(report);
		if (!preflight) {
			result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		}
		return result;
	}

	public WorkspaceUpdateReportResult batchCommit(final IWorkspaceHandle workspaceHandle, final ICommitParameter[] instructions,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public WorkspaceItemListResult relocateChanges(final IWorkspaceHandle workspaceHandle, final IChangeSetHandle[] targetChangeSets, IVersionableHandle[] itemsToMove,
			final IChangeSetHandle[] sourceChangeSets, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Sources are copied first, then targets, into one array so a single call locks every
		// involved component.
		IChangeSetHandle[] toLock = new IChangeSetHandle[targetChangeSets.length + sourceChangeSets.length];
		System.arraycopy(sourceChangeSets, 0, toLock, 0, sourceChangeSets.length);
		System.arraycopy(targetChangeSets, 0, toLock, sourceChangeSets.length, targetChangeSets.length);

		List<IComponentHandle> components = lockComponentsForChangesets(workspaceHandle, true, toLock);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, components.toArray(new IComponentHandle[components.size()]));
		final WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
		toLock = null; // Allow GC if desired ..

		validateSyncTimes(syncTimes);
		// Keyed by item id, so a change set given twice, or named as both source and target, is
		// fetched and checked only once.
		Map<UUID, IChangeSetHandle> toFetch = new HashMap<UUID, IChangeSetHandle>();
		for (IChangeSetHandle source : sourceChangeSets) {
			toFetch.put(source.getItemId(), source);
		}
		for (IChangeSetHandle target : targetChangeSets) {
			toFetch.put(target.getItemId(), target);
		}
		List<IChangeSetHandle> toFetchList = new ArrayList<IChangeSetHandle>(toFetch.values());
		IComponentHandle component = null;
		// Fetch in batches of 2048 and make sure all change sets are in one component
		for (int left = toFetchList.size(), i = 0; left > 0; i++) {
			final int from = i * 2048;
			final int size = Math.min(2048, left);
			final List<ChangeSet> cs = rtc.fetchLatest(toFetchList.subList(from, (from + size)));
			for (ChangeSet changeSet : cs) {
				// The first fetched change set fixes the component. Any later one in another
				// component fails the call before RelocateChangesOperation runs.
				if (component == null) {
					component = changeSet.getComponent();
				} else {
					if (!changeSet.getComponent().sameItemId(component)) {
						throw new TeamRepositoryException(new IllegalArgumentException("Relocate changes does not work across components")); //$NON-NLS-1$
					}
				}
			}
			left -= size;
		}
		final List<IChangeSet> changeSetsChanged = new RelocateChangesOperation(workspaceHandle, targetChangeSets, itemsToMove, sourceChangeSets, rtc).run(null);
		// Only change sets the operation reports as changed are validated and returned.
		ChangeSetUtils.validateChangeSets(rtc.service(IScmHistoryValidationService.class), changeSetsChanged, rtc);
		final WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		result.getItems().addAll(changeSetsChanged);
		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		return result;
	}

	public WorkspaceUpdateReportResult suspend(final IWorkspaceHandle workspaceHandle, final IChangeSetHandle[] changeSets,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		final List<IComponentHandle> components = lockComponentsForChangeSetsAndSuspendedSet(workspaceHandle, changeSets, false);
		final WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, true, rtc);

		// The suspended time is bumped after the locks are taken and before any record changes.
		SuspendUtils.incrementSuspendedTime(rtc);
		validateSyncTimes(syncTimes);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, components.toArray(new IComponentHandle[components.size()]));
		rtc.ensureNoCurrentPorts(workspaceHandle, components);

		final List<IChangeSetHandle> toSuspend = new ArrayList<IChangeSetHandle>();
		final List<IChangeSetHandle> toDiscard = new ArrayList<IChangeSetHandle>();
		final Map<UUID, List<ChangeSet>> cSets = ChangeSetUtils.organizeChangeSetHandles(changeSets, rtc);
		if (!cSets.isEmpty()) {
			// Get the contributor's suspended set
			// Suspended is from the contributor's perspective, so use the currently authenticated user, and not the impersonated user
			Collection suspendedSet = SuspendUtils.getSuspendedSet(rtc.getLoggedInContributor(), rtc);

			for (List<ChangeSet> cSetList : cSets.values()) {

				// The node hash comes from the first change set's component and is used for the
				// whole list. So each list from organizeChangeSetHandles is taken to be non-empty
				// and to hold change sets of one component.
				final String nodeHash = WorkspaceUtils.fetchHistoryGraphNodeHash(workspaceHandle, cSetList.get(0).getComponent(), rtc);
				List<IChangeSetHandle> activeChangeSetHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, nodeHash);

				for (ChangeSet cSet : cSetList) {
					// A change set already in the contributor's suspended set gets no second
					// record, but it is still discarded below.
					if (SuspendUtils.findSuspendedInSet(cSet, suspendedSet) == null) {
						toSuspend.add(cSet);
					}
					toDiscard.add(cSet);
					// An active change set must be among the active change sets of this
					// workspace's history node for its component. This throws before any suspended
					// record is created, because records are only written after the loop.
					if (cSet.isActive() && !ItemUtil.itemInCollection(cSet, activeChangeSetHandles)) {
						throw SUSPEND_ACTIVE_FROM_OTHER_WORKSPACE.createException(Messages.getString("ScmServiceInternal.12"), cSet); //$NON-NLS-1$
					}
				}
			}
		}
		// Create the suspended records before discarding
		for (IChangeSetHandle changeSet : toSuspend) {
			SuspendUtils.createSuspendedRecord(changeSet, rtc);
		}
		final IUpdateReport ur;
		// With nothing to discard, the report holds only the workspace's current time as its state
		// before.
		if (toDiscard.size() > 0) {
			ur = discardChangeSetsInternal(workspaceHandle, false, toDiscard.toArray(new ChangeSetHandle[toDiscard.size()]), false, HistoricEntry.OperationKind.SUSPEND);
		} else {
			final UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
			final long time = rtc.fetchLatest(workspaceHandle).getTime();
			updateReport.setStateBefore(time);
			ur = updateReport;
		}
		final WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(ur);
		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		return result;
	}

	public IChangeSetHandle[] getSuspended(final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		// Get the contributor's suspended set
		// Suspended is from the contributor's perspective, so use the currently
		// authenticated user, and not the impersonated user
		final Collection suspendedSet = SuspendUtils.getSuspendedSet(rtc.getLoggedInContributor(), rtc);
		final int num = suspendedSet.size();
		// Keyed by change set id, so duplicate suspended records yield one handle.
		final Map<UUID, IChangeSetHandle> results = new HashMap<UUID, IChangeSetHandle>(num);
		// Extract the change set handle from each suspended record
		Iterator iter = suspendedSet.iterator();
		// The loop runs exactly size() times on one iterator, so every element is taken to be a
		// Suspended record.
		for (int i = 0; i < num; ++i) {
			ChangeSetHandle changeSet = (ChangeSetHandle) ((Suspended) iter.next()).getChangeSet();
			results.put(changeSet.getItemId(), changeSet);
		}
		final List<ChangeSet> full = rtc.fetchLatest(new ArrayList<IChangeSetHandle>(results.values()));
		// Look for components that are forbidden
		Set<IComponentHandle> components = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
		Map<UUID, IComponentHandle> byComponent = new HashMap<UUID, IComponentHandle>();
		for (ChangeSet c : full) {
			components.add(c.getComponent());
			byComponent.put(c.getItemId(), c.getComponent());
		}
		final List<Component> fetchLatest = rtc.fetchLatest(new ArrayList<IComponentHandle>(components));
		final IComponent[] comps = fetchLatest.toArray(new IComponent[components.size()]);
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// read[i] is indexed like comps, so read[i] gives the result for comps[i].
		boolean[] read = validator.validateManagedItems(comps);
		Set<IComponentHandle> forbidden = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
		for (int i = 0; i < read.length; i++) {
			if (!read[i]) {
				forbidden.add(comps[i]);
			}
		}
		// Remove change sets in forbidden components

		final List<IChangeSetHandle> toReturn = new ArrayList<IChangeSetHandle>(results.size());
		for (final IChangeSetHandle cs : results.values()) {
			final IComponentHandle comp = byComponent.get(cs.getItemId());
			// Change sets in unreadable components are dropped silently rather than raising an
			// error. The returned order follows HashMap iteration, not the suspended set.
			if (!forbidden.contains(comp)) {
				toReturn.add(cs);
			}
		}
		return (IChangeSetHandle[]) toReturn.toArray(new IChangeSetHandle[toReturn.size()]);
	}

	public ContributorRefreshResult removeSuspended(final IChangeSetHandle[] changeSets, final ContributorRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// No workspace is given, and the flag is set, so this locks for the change sets and the
		// contributor's suspended set only.
		lockComponentsForChangeSetsAndSuspendedSet(null, changeSets, true);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(changeSets);
		validateSyncTimes(syncTimes);
		SuspendUtils.incrementSuspendedTime(rtc);
		// Uses the logged-in contributor, as in suspend and getSuspended, not an impersonated one.
		SuspendUtils.removeSuspended(rtc.getLoggedInContributor(), changeSets, rtc, false, monitor);
		return ContributorUtils.getContributorState(currentState, rtc);
	}

	public IAncestorReport[] locateAncestors(final ServiceConfigurationProvider configuration, final IVersionableHandle[] versionableItemHandles)
			throws TeamRepositoryException {
		final ConfigurationHandle configurationHandle = ConfigurationUtils.getConfigurationHandle(rtc, configuration);
		return ConfigurationUtils.basicLocateAncestors(configurationHandle, versionableItemHandles, rtc);
	}

	public ConfigurationHandle retrieveOrBuildConfigHandleFromBaseline(final IBaselineHandle baselineHandle) throws TeamRepositoryException {
		// Read access is checked before the baseline is fetched.
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
		final Baseline b = rtc.fetchLatest(baselineHandle);
		return HistoryGraphUtil.buildConfiguration(false, b.getHistoryGraphNode(), true, rtc);
	}

	@Override
	public Versionable[] retrieveItemsFromConfig(ServiceConfigurationProvider configuration,
			IVersionableHandle[] versionableItemHandles, String[] properties, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configuration);
		IComponentHandle component = VersionablePermissionsProvider.getComponent(rtc, configHandle);
		// A read check on the configuration's component comes before any state is fetched.
		// Per-item permissions are checked afterwards.
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(component);

		Set versionableItemIds = new HashSet();
		for (int i = 0; i < versionableItemHandles.length; ++i) {
			versionableItemIds.add(versionableItemHandles[i].getItemId());
		}
		Map stateSelections = ScmServiceInternal.internalRetrieveStateSelectionsForItems(configHandle, Arrays.asList(versionableItemHandles), rtc);

		Versionable[] result = new Versionable[versionableItemHandles.length];
		List<IVersionableHandle> checkItemPerms = new ArrayList<IVersionableHandle>();
		for (int i = 0; i < versionableItemHandles.length; ++i) {
			UUID itemId = versionableItemHandles[i].getItemId();
			StateSelection sel = (StateSelection) stateSelections.get(itemId);
			// A missing selection or a null state id yields a placeholder. Every slot of result is
			// therefore filled, and result has the same order and length as the input.
			if (sel == null || sel.getState() == null) {
				result[i] = createPlaceholderForMissingItem(itemId, (ItemType) versionableItemHandles[i].getItemType());
			} else {
				UUID itemStateId = sel.getState();
				// A new handle for the same item, set to the selected state id, so the fetch
				// returns that exact state.
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(versionableItemHandles[i], true);
				stateHandle.setStateId(itemStateId);
				try {
					// Only states actually fetched go into checkItemPerms. Placeholders are never
					// passed to the per-item check.
					result[i] = (Versionable) fetchStateTrusted(stateHandle, properties, null);
					checkItemPerms.add(result[i]);
				}
				catch (PermissionDeniedException e) {
					// The component is readable, so return a placeholder (deleted) state for the item.
					result[i] = createPlaceholderForMissingItem(itemId, (ItemType) versionableItemHandles[i].getItemType());
				}
			}
		}

		// With nothing fetched there is nothing to check per item.
		if (checkItemPerms.isEmpty())
			return result;

		// Extra permissions check: replace items the user may not read in this component with placeholders
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
		// accessible[i] refers to checkItemPerms.get(i).
		boolean[] accessible = vpp.validateForRead(rtc, component, (IVersionableHandle[]) checkItemPerms.toArray(new IVersionableHandle[checkItemPerms.size()]));

		Set<UUID> hidden = new HashSet<UUID>();
		for (int i = 0; i < accessible.length; ++i) {
			if (accessible[i] == false) {
				hidden.add(checkItemPerms.get(i).getItemId());
			}
		}
		if (!hidden.isEmpty()) {
			for (int i = 0; i < result.length; ++i) {
				Versionable v = result[i];
				// Matching is by item id, so every slot with a hidden item id is replaced,
				// including repeats of the same handle.
				if (hidden.contains(v.getItemId())) {
					result[i] = createPlaceholderForMissingItem(v.getItemId(), (ItemType) v.getItemType());
				}
			}
		}
		
		return result;
	}

	private IVersionable fetchStateTrusted(VersionableHandle stateHandle, String[] properties, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return rtc.service(IInternalScmItemService.class).fetchStateTrusted(stateHandle, properties);
	}

	/**
	 * Builds an empty instance of the item's EClass carrying only the item id and
	 * ItemUtil.DELETED_UUID as state id. Callers get a deleted-looking state instead of a gap or
	 * an error.
	 */
	private Versionable createPlaceholderForMissingItem(UUID itemId, ItemType itemType) {
		EClass eClass = ItemUtil.getTypeEClass(itemType);
		Versionable versionableState = (Versionable) eClass.getEPackage().getEFactoryInstance().create(eClass);
		versionableState.setItemId(itemId);
		versionableState.setStateId(ItemUtil.DELETED_UUID);
		return versionableState;
	}

}
