package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.ConflictsProhibitOperationException;
import com.ibm.team.scm.common.DiscardInitialBaselineException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.DiscardOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.BaselineWrapper;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VItemHistory;
import com.ibm.team.scm.service.internal.operations.FinalizeStateSelectionsOperation;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.logging.Log;

public class DiscardImpl {

	
	public static void internalDiscardComponentChangeSets(
			IWorkspaceHandle workspace, boolean preflight,
			List<ChangeSet> changeSetsForComponent,
			UpdateReport updateReport,
			HistoricEntry.OperationKind operationKind,
			ScmTransactionContext rtc) throws TeamRepositoryException,
			InternalRepositoryException {

		// The discard algorithm works as follows:
		// 
		// - find the component entry for the component in the workspace
		//     (throw a not found exception if not found)
		// - walk back through the graph nodes of the change history
		//   - for each graph node, collect the full change set it refers to
		//   - determine which items are affected by the change set
		//   - compute a suffix history for each item, with and without the
		//     discarded changes

		// first find the component entry in the target workspace.
		ComponentHandle component = (ComponentHandle) changeSetsForComponent.get(0).getComponent();
		
		ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);

		// if the component is not in the workspace, then we cannot discard anything
		if (ce == null) {
			throw ChangeSetUtils.NOT_IN_HISTORY_FACTORY.createException(
					Messages.getString("DiscardImpl.0"), changeSetsForComponent.get(0)); //$NON-NLS-1$
		}

		// fetch the configuration for this component entry
		rtc.addChangeHistoryTimeDependency(ce);
		ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(ce);

		// create a mapping from change set ID to the change sets being discarded
		Map<UUID, ChangeSet> changeSetsToDiscard = ConfigUtil.tableForItems(changeSetsForComponent);
		
		IChangeSetHandle currentChangeSet = ce.getCurrentChangeSet();
		boolean currentChangeSetIsDiscarded = ((currentChangeSet != null) && changeSetsToDiscard.containsKey(currentChangeSet.getItemId()));

		// create a mapping from the item ID to the items themselves (internal
		// version)
		Map<UUID, IVersionableHandle> affectedItemHandles =
			ConfigUtil.affectedItemsMap(changeSetsToDiscard.values());

		// gather up any existing conflicts
		Map<UUID, Conflict> existingConflicts =
			ConflictUtils.createConflictMap(ce);
		
		// build up suffix traces for each of the items
		ItemHistoryMap itemHistories = new ItemHistoryMap();
		ItemHistoryMap unchangedItemHistories = new ItemHistoryMap();

		boolean useLca = rtc.service(IInternalScmService.class).isLcaEnabled();
		
		for (Map.Entry<UUID, IVersionableHandle> entry : affectedItemHandles.entrySet()) {

			// initially initialize the suffix with an empty one
			UUID itemId = entry.getKey();
			VItemHistory suffix = VItemHistory.create(useLca);
			itemHistories.put(itemId, suffix);
			unchangedItemHistories.put(itemId, VItemHistory.create(useLca));
		}
		
		// track: the basis, the baseline basis (second time around)
		// keep track of items w/ loose beginnings
		//  (statefully track items that initially had gaps and do not have an end)

		// --- fetch the current basis, we may need to update it
		Baseline basis = rtc.fetchLatest(ce.getBasis());
		
		BaselineHandle nextBaseline = null;
		String nextBaselineNode = null;
		boolean reachedBasis = false;
		boolean reachedNextBaseline = false;

		Map<UUID, Change> activeChanges = new HashMap<UUID,Change>();
		
		// --- initialize the set of items which have loose beginnings
		Map<UUID, IVersionableHandle> affectedItemsWithLooseBeginnings =
			new HashMap<UUID, IVersionableHandle>(affectedItemHandles);
		
		Set<UUID> resolveInNextConfiguration = null;

		// ---- iterate the graph nodes of the change history
		Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(ce.getHistoryGraphNode());

		HistoryGraphNode startNode = null;
		List<ChangeSet> retainedChangeSets = new ArrayList<ChangeSet>();
		
		try {
			while (iterator.hasNext(2048)) {
				HistoryGraphNode node = iterator.next(2048);

				// fetch the full change set for this graph node
				ChangeSet changeSet = rtc.fetchLatest(node.getChangeSetHandle());
				// A node whose change set is not being discarded is kept; while discarded sets are
				// still pending it must be rebuilt above them, once all are found it can serve as
				// the unchanged start of the new history.
				boolean needsToBeRetained = !changeSetsToDiscard.containsKey(node.getChangeSetId());
				if (needsToBeRetained) {
					// Retained sets seen before the last discarded one are collected newest first
					// and replayed later onto the start node, so their order here must be kept.
					if (!changeSetsToDiscard.isEmpty()) {
						// save this change set
						retainedChangeSets.add(changeSet);
					} else if (startNode == null) {
						// this is a node we want to preserve, and if there are no nodes currently
						// being discarded earlier on, then this node becomes the new start for
						// the component's change history
						startNode = node;
					}
				}
				
				// The next baseline is looked up only after every discarded change set has been
				// passed, so it lies below all of them in the history.
				if (nextBaseline == null && changeSetsToDiscard.isEmpty()) {
					// record the next baseline after this one
					Merger.ScmIterator<BaselineWrapper> baselineIter = 
						rtc.getScmMediator().getBaselineIterator(node.getHashIdentifier());
					try {
						if (baselineIter.hasNext(2048)) {
							BaselineWrapper wrapper = baselineIter.next(1);
							nextBaseline = wrapper.getHandle();
							nextBaselineNode = wrapper.getNodeHash();
						}
					} finally {
						baselineIter.close();
					}
				}
				
				// --- check if we reached the basis for the component
				if (!reachedBasis &&
					node.getHashIdentifier().equals(basis.getHistoryGraphNode())) {
					reachedBasis = true;
				}
				
				if (!reachedNextBaseline &&
					nextBaselineNode != null &&
					node.getHashIdentifier().equals(nextBaselineNode)) {
					// --- reached the next baseline
					reachedNextBaseline = true;
				}
				
				// From the next baseline on, items with one clear new start state are resolved
				// against that configuration's state selections instead of walking further back.
				if (reachedNextBaseline) {
					if (resolveInNextConfiguration == null) {
						
						resolveInNextConfiguration = collectItemsToResolve(itemHistories,
							unchangedItemHistories, affectedItemsWithLooseBeginnings);
					}
					
					if (!resolveInNextConfiguration.isEmpty()) {
						// resolve items for current configuration
						resolveItemsInConfiguration(rtc, ce, affectedItemHandles, existingConflicts,
							itemHistories, unchangedItemHistories, affectedItemsWithLooseBeginnings,
							resolveInNextConfiguration, node);
					}
					
					// With every item's beginning resolved, the walk can stop; the following node,
					// if any, becomes the start when none was set yet.
					if (affectedItemsWithLooseBeginnings.isEmpty()) {
						if (startNode == null && iterator.hasNext(2048)) {
							startNode = iterator.next(2048);
						}
						break;
					}
				}

				// prepend the changes of this node to the item histories
				resolveInNextConfiguration = processItemsFromGraphNode(ce, node, changeSetsToDiscard, affectedItemHandles, existingConflicts, itemHistories,
						unchangedItemHistories, activeChanges, affectedItemsWithLooseBeginnings, resolveInNextConfiguration, 
						reachedNextBaseline, rtc);
				
				// end of processing the graph node traversal
				
				if (changeSetsToDiscard.isEmpty() &&
					affectedItemsWithLooseBeginnings.isEmpty()) {
					if (startNode == null && iterator.hasNext(2048)) {
						startNode = iterator.next(2048);
					}

					break;
				}
				// The discarded id is removed only after the node is processed, because
				// processItemsFromGraphNode still needs to see it in the map to strip its changes.
				if (!needsToBeRetained) {
					// don't throw the no longer in history exception until we reach the end of change history.
					changeSetsToDiscard.keySet().remove(node.getChangeSetId());
				}
				
				// At the end of the history any change set never found is reported first;
				// otherwise any item still lacking a start state is reported as a gap.
				if (!iterator.hasNext(1)) {
					// check if we have failed to find all of the change sets
					if (!changeSetsToDiscard.isEmpty()) {
						throw ChangeSetUtils.NOT_IN_HISTORY_FACTORY.createException(
								Messages.getString("DiscardImpl.2"), //$NON-NLS-1$
								changeSetsToDiscard.values().iterator().next());
					}
					
					// iterating after the discard is complete will find a gap if necessary
					throwGapException(ce, changeSetsForComponent,
						affectedItemHandles, itemHistories, affectedItemsWithLooseBeginnings);
				}
			}
		} finally {
			iterator.close();
		}

		// No node survived below the discarded change sets, so discarding would empty the
		// component's history.
		if (startNode == null) {
			// no change set remains in the history after the discard.
			throw new DiscardInitialBaselineException(
					Messages.getString("DiscardImpl.1")); //$NON-NLS-1$
		}

		// Preflight computes and reports the outcome without taking the working copy or writing
		// anything.
		if (!preflight) {
            // write lock here
            ce = rtc.getWorkingCopy(ce, operationKind);
            if (currentChangeSetIsDiscarded) {
                ce.setCurrentChangeSet(null);
            }
            
			// create the new historical trace from the list of traversed nodes.
			for (int i = retainedChangeSets.size(); i-- != 0; ) {
				ChangeSet changeSet = retainedChangeSets.get(i);
				startNode = rtc.createGraphNode(changeSet, startNode);
			}
			
			// set the history graph node to the start node
			ce.setHistoryGraphNode(startNode.getHashIdentifier());

			// set the change history for the component 
			ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
            chh.setItemId(startNode.getId());
			ce.setChangehistory(chh);

			// Only move the basis when the walk passed it and a later baseline was found whose
			// graph node differs from the current basis node; nextBaselineNode is non-null
			// whenever nextBaseline is, since both are set together.
			if (reachedBasis && nextBaseline != null && !nextBaselineNode.equals(basis.getHistoryGraphNode())) {
				nextBaseline = getNextBaseline(workspace, component, nextBaseline, nextBaselineNode, rtc);
				
				// the basis was reached, so set the new basis
				ce.setLastOperation(HistoricEntry.OperationKind.DISCARD_BASIS.ordinal());	
				WorkspaceUtils.replaceComponentBasis(ce, nextBaseline, false, rtc,  HistoricEntry.OperationKind.DISCARD_BASIS);
			}
		}
		
		// this map is a property cache for the new states, including their parent item ids
		//
		IVersionablePropertyCache stateMap =
			StateUtils.createVersionableMapping((int) (itemHistories.size() / .75));
		
		// build the mapping for the new states we need to pre-fetch
		//
		buildNewStateAndChildMaps(rtc, affectedItemHandles, itemHistories, stateMap); 

		SelectionTable currentStateSelections = new SelectionTable();
		rtc.retrieveStateSelections(configHandle, affectedItemHandles.values(),
			currentStateSelections, 14);

		// build a map of the parent ids to retrieve their state selection bindings for this configuration
		//
		Map<UUID, IVersionableHandle> toFetch = new HashMap<UUID, IVersionableHandle>(stateMap.size());
		for (UUID stateId : stateMap.stateIds()) {
			UUID parent = stateMap.getParent(stateId);
			if (parent != null) {
				toFetch.put(parent, (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(parent, null));
			}
		}

		// fetch the parent bindings ..
		//
		if (!toFetch.isEmpty()) {
			rtc.retrieveStateSelections(configHandle, toFetch.values(),
				currentStateSelections, 6);
		}
		
		// ----- now generate the item trace for stored component entries
		
		ItemReportStore itemReportPieces = new ItemReportStore(component, affectedItemHandles);

		// compute the change report and the tree bridge
		Component fullComponent = rtc.fetchLatest(component);

        Map<UUID, ModifiedStateSelection> modifiedStateSelections =
			new HashMap<UUID, ModifiedStateSelection>();

		HistoryGraphUtil.ConflictHandler conflictHandler = new HistoryGraphUtil.ConflictHandler(
			existingConflicts);
		HistoryGraphUtil.processItemByItem(affectedItemHandles, itemHistories,
			itemReportPieces, currentStateSelections, fullComponent.getRootFolder().getItemId(), activeChanges,
			modifiedStateSelections, stateMap, conflictHandler, true, new HistoryGraphUtil.ExceptionHandler(rtc,
					workspace, fullComponent, configHandle), null); 

		// Copied so the conflict analysis and the permission check below can change it without
		// touching the handler's set.
		Set<UUID> groupConflictedItemIds = new HashSet<UUID>(conflictHandler.getMarkedAsConflicted());

		List<IVersionableHandle> resolutions = existingConflicts.isEmpty() ? Collections
				.<IVersionableHandle> emptyList()
				: ConflictUtils.analyzeIncidentalConflictsForResolution(
						rtc,
						configHandle,
						existingConflicts,
						HistoryGraphUtil.createEndStateMap(itemHistories,
								itemReportPieces, currentStateSelections,
								existingConflicts), stateMap,
						currentStateSelections, groupConflictedItemIds,
                        fullComponent, modifiedStateSelections, itemReportPieces); 		
		
		// do all of the conflict permission validation in one go
		{
			// Items that were already in conflict need no new write check; only newly conflicted
			// items are validated.
			Set<UUID> existingItems = new HashSet<UUID>(existingConflicts.keySet());
			groupConflictedItemIds.removeAll(existingItems);
	
			if (!groupConflictedItemIds.isEmpty()) {
				IVersionableHandle [] versionables = new IVersionableHandle[groupConflictedItemIds.size()];
				int count = 0;
				for (UUID uuid : groupConflictedItemIds) {
					versionables[count++] = affectedItemHandles.get(uuid);
				}
				try {
					rtc.validateWriteAccess(component, versionables);
				} catch (VersionablePermissionDeniedException e) {
					// Creating new conflicts needs write access to those items, so a denial
					// becomes a refusal of the whole operation.
					throw new ConflictsProhibitOperationException(
							NLS.bind(Messages.getString("AcceptImpl.8"), //$NON-NLS-1$
									rtc.getLoggedInContributor().getUserId()), e);
				}
			}
		}
		
		itemReportPieces.addToUpdateReport(updateReport);
		
		ScmServiceInternal.internalUpdateConfigurationStateSummaries(updateReport, ce, preflight, operationKind, rtc);
			
		if (!preflight) {
		
			ConflictUtils.updateConflicts(ce, itemReportPieces, resolutions, rtc, HistoricEntry.OperationKind.DISCARD); 
			
			// --- update the state selections of the configuration

			FinalizeStateSelectionsOperation op =
				new FinalizeStateSelectionsOperation(fullComponent, modifiedStateSelections,
					configHandle, currentStateSelections, workspace, rtc);

			IFinalizedStateSelections finalizedSelections = op.run(null);
			
			rtc.addConfigurationChanges(configHandle, finalizedSelections);

			SubcomponentUtils.updateSubcomponentInfoCache(rtc, ce, finalizedSelections);
		}
	}

	
	/**
	 * Walks up to 100 nodes from the next baseline's node and returns the basis recorded by the
	 * most recent baseline operation on the nearest node that has one, if it differs; otherwise
	 * the given baseline is kept.
	 */
	private static BaselineHandle getNextBaseline(
			IWorkspaceHandle workspace, IComponentHandle component,
			BaselineHandle nextBaseline, String nextBaselineNode, ScmTransactionContext rtc) throws TeamRepositoryException {
		Merger.ScmIterator<HistoryGraphNode> graphNodeIterator =
			rtc.getScmMediator().getHistoryGraphNodeIterator(nextBaselineNode);

		try {
			List<String> hashes = new ArrayList<String>();
			while (graphNodeIterator.hasNext(100) && hashes.size() < 100) {
				HistoryGraphNode next = graphNodeIterator.next(100);
				hashes.add(next.getHashIdentifier());
			}
			WorkspaceComponentPair pair = ScmDtoFactory.eINSTANCE
					.createWorkspaceComponentPair();
			pair.setWorkspace(workspace);
			pair.setComponent(component);
			List<HistoricEntry.OperationKind> operations = new ArrayList<HistoricEntry.OperationKind>(HistoricEntry.getBaselineOperations());
			// Component removal entries are left out so that they never supply the new basis.
			operations.remove(HistoricEntry.OperationKind.REMOVE_COMPONENT);
			
			Map<String, SortedSet<HistoricEntry>> historicEntries = rtc
					.getScmMediator().fetchHistoricEntries(hashes, pair,
							operations);

			for(String hash : hashes) {
				SortedSet<HistoricEntry> set = historicEntries.get(hash);
				if (set != null && !set.isEmpty()) {
					// most recent entry
					UUID id = set.last().getBasisId();
					if (id != null && !id.equals(nextBaseline.getItemId())) {
						nextBaseline = ScmFactory.eINSTANCE.createBaselineHandle();
						nextBaseline.setItemId(id);
						return nextBaseline;
					}
					// Only the nearest node that has entries is considered; a matching basis ends
					// the search with the original baseline.
					break;
				}
			}
		} finally {
			graphNodeIterator.close();
		}
		return nextBaseline;
	}

	
	/**
	 * Adds this node's changes to the item histories, rejects forks of more than two ways, and,
	 * after the next baseline, updates which items have a single new start state and can be
	 * resolved from a configuration.
	 */
	private static Set<UUID> processItemsFromGraphNode(ComponentEntry ce,
			HistoryGraphNode graphNode, Map<UUID, ChangeSet> changeSetsToDiscard,
			Map<UUID, IVersionableHandle> affectedItemHandles,
			Map<UUID, Conflict> existingConflicts, ItemHistoryMap itemHistories,
			ItemHistoryMap unchangedItemHistories, Map<UUID, Change> activeChanges,
			Map<UUID, IVersionableHandle> affectedItemsWithLooseBeginnings, Set<UUID> resolveInNextConfiguration,
			boolean reachedBaseline, ScmTransactionContext rtc) throws TeamRepositoryException {
		
		ChangeSet changeSet = rtc.fetchLatest(graphNode.getChangeSetHandle());
		Map<UUID, IVersionableHandle> additionalItems = Collections.emptyMap();

		// At the head of the history, items already in conflict are also tracked so that their
		// active changes are recorded.
		if (ce.getHistoryGraphNode().equals(graphNode.getHashIdentifier())) {
			additionalItems = ConflictUtils.getConflictedItems(ce);
		}


		boolean needsToBeRetained = !changeSetsToDiscard.containsKey(changeSet.getItemId());
		Set<UUID> itemsUpdated = internalComputeItemHistorySuffixesForDiscard(affectedItemsWithLooseBeginnings, additionalItems,
			itemHistories, unchangedItemHistories, changeSet, !needsToBeRetained, activeChanges, rtc);

		validateNoForks(itemsUpdated, itemHistories, affectedItemHandles, existingConflicts.keySet(), ce, rtc);

		if (reachedBaseline) {
			if (resolveInNextConfiguration == null) {
				resolveInNextConfiguration = new HashSet<UUID>();
			}
			for (UUID itemId : itemsUpdated) {
				VItemHistory changedSuffix = itemHistories.get(itemId);
				VItemHistory unchangedSuffix = unchangedItemHistories.get(itemId);
				Set<IVState> oldStartStates = new HashSet<IVState>(unchangedSuffix.startStates());
				Set<IVState> newStartStates = new HashSet<IVState>(changedSuffix.startStates());
				// A new start state is one the discard introduced and that the unchanged history
				// lacks.
				newStartStates.removeAll(oldStartStates);
				// the NULL_STATE is not considered a new start state
				newStartStates.remove(UUState.NULL_STATE);
				
				if (newStartStates.isEmpty()) {
					// --- we reached the beginning of the item
					List<IVState> endStates = changedSuffix.endStates();
					// Two end states are accepted only when they share a common ancestor, meaning
					// the fork can still be merged.
					if (endStates.size() == 1
							|| changedSuffix.commonAncestor(endStates.get(0), endStates.get(1)) != null) {
						affectedItemsWithLooseBeginnings.remove(itemId);
					}
					resolveInNextConfiguration.remove(itemId);
				} else if (newStartStates.size() == 1) {
					List<IVState> endStates = changedSuffix.endStates();
					if (endStates.size() == 1 || changedSuffix.commonAncestor(endStates.get(0), endStates.get(1)) != null) {
						resolveInNextConfiguration.add(itemId);
					} else {
						resolveInNextConfiguration.remove(itemId);
					}
				} else {
					// several start states - not a good candidate yet
					resolveInNextConfiguration.remove(itemId);
				}
			}
		}
		return resolveInNextConfiguration;
	}
	
	/**
	 * Gathers items whose history still begins with a present state or with several states, gives
	 * histories with no end a null point state, empties the loose-beginning map, and throws only
	 * when a gap exists.
	 */
	private static void throwGapException(ComponentEntry ce,
			List<ChangeSet> changeSets, Map<UUID, IVersionableHandle> affectedItemHandles, 
			ItemHistoryMap itemHistories, Map<UUID, IVersionableHandle> affectedItemsWithLooseBeginnings)
		throws GapException {
		
		Collection<IVersionableHandle> itemsWithGaps = new ArrayList<IVersionableHandle>();
		Iterator<Map.Entry<UUID, IVersionableHandle>> it = affectedItemsWithLooseBeginnings.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, IVersionableHandle> entry = it.next();
			UUID itemId = entry.getKey();
			VItemHistory suffix = itemHistories.get(itemId);
			
			List<IVState> startStates = suffix.startStates();
			if (startStates.size() > 1 ||
					(startStates.size() == 1 && !startStates.get(0).isAbsent())) {
				itemsWithGaps.add(affectedItemHandles.get(itemId));
			}

			List<IVState> endStates = suffix.endStates();
			if (endStates.isEmpty()) {
				suffix.setPointState(UUState.NULL_STATE);
			}
			it.remove();
		}
		
		throwGapException(ce.getWorkspace(), changeSets,
			(ComponentHandle) ce.getComponent(), itemsWithGaps);
	}

	
	/**
	 * Pins each item's start to its state in the configuration recorded at this node; the item set
	 * is always cleared afterwards, so the next call starts empty.
	 */
	private static void resolveItemsInConfiguration(ScmTransactionContext rtc, ComponentEntry ce,
			Map<UUID, IVersionableHandle> affectedItemHandles, Map<UUID, Conflict> existingConflicts,
			ItemHistoryMap itemHistories, ItemHistoryMap unchangedItemHistories, Map<UUID, IVersionableHandle>
			affectedItemsWithLooseBeginnings, Set<UUID> itemsToResolve, HistoryGraphNode node) throws TeamRepositoryException {
		
		// A node without a stored configuration leaves the items to be retried at a later baseline
		// node.
		ConfigurationHandle cfg = rtc.getConfigForHistoryGraphNode(node.getHashIdentifier());
		if (cfg == null) {
			return;
		}
		rtc.getConfigForComponentEntry(ce);
		ArrayList<IVersionableHandle> itemHandles = new ArrayList<IVersionableHandle>(itemsToResolve.size());
		for (UUID itemId : itemsToResolve) {
			itemHandles.add(affectedItemHandles.get(itemId));
		}
		Map<UUID, StateSelection> selections = 
			rtc.retrieveStateSelections(cfg, itemHandles, null, 2);
		for (StateSelection sel : selections.values()) {
			UUID itemId = sel.getItem().getItemId();
			UUID stateId = sel.getState();
			IVState state = (stateId == null) ? UUState.NULL_STATE : new UUState(stateId);

			VItemHistory changedSuffix = itemHistories.get(itemId);
			VItemHistory unchangedSuffix = unchangedItemHistories.get(itemId);
			List<IVState> endStates = changedSuffix.endStates();
			// Only zero end states, one end state, or two with a common ancestor are valid at this
			// point.
			if (!endStates.isEmpty() && endStates.size() != 1 && (endStates.size() != 2 ||
					changedSuffix.commonAncestor(endStates.get(0), endStates.get(1)) == null)) {
				throw new IllegalStateException();
			}
			Set<IVState> oldStartStates = new HashSet<IVState>(unchangedSuffix.startStates());
			List<IVState> startStates = changedSuffix.startStates();
			Set<IVState> newStartStates = new HashSet<IVState>(startStates);
			newStartStates.removeAll(oldStartStates);
			newStartStates.remove(UUState.NULL_STATE);
			// The state selected in the configuration counts as a known start.
			newStartStates.remove(state);
			if (newStartStates.isEmpty()) {
				// --- one start state if item has not been updated yet
				if (endStates.isEmpty()) {
					changedSuffix.setPointState(state);
					affectedItemsWithLooseBeginnings.remove(itemId);
				} else {
					// An item with changes is anchored once the configured state already appears
					// before or at its end.
					if (changedSuffix.containsBeforeState(state) || endStates.contains(state)) {
						affectedItemsWithLooseBeginnings.remove(itemId);
					}
				}
			}
		}
		itemsToResolve.clear();
	}


	/**
	 * Initial candidates: items with at most one new start state and a mergeable end, capacity
	 * sized as size * 4 / 3.
	 */
	private static HashSet<UUID> collectItemsToResolve(ItemHistoryMap itemHistories,
			ItemHistoryMap unchangedItemHistories, Map<UUID, IVersionableHandle> looseBeginnings) {
		
		HashSet<UUID> itemsThatCanBeResolvedInNextConfiguration = new HashSet<UUID>(looseBeginnings.size() * 4 / 3);
		for (UUID itemId : looseBeginnings.keySet()) {
			VItemHistory changedSuffix = itemHistories.get(itemId);
			VItemHistory unchangedSuffix = unchangedItemHistories.get(itemId);

			Set<IVState> oldStartStates = new HashSet<IVState>(unchangedSuffix.startStates());
			Set<IVState> newStartStates = new HashSet<IVState>(changedSuffix.startStates());
			newStartStates.removeAll(oldStartStates);
			// the NULL_STATE is not considered a new start state
			newStartStates.remove(UUState.NULL_STATE);
			if (newStartStates.size() <= 1) {
				// --- a unique start state (due to single lineage) or NULL_STATE
				List<IVState> endStates = changedSuffix.endStates();
				if (endStates.size() <= 1 ||
						changedSuffix.commonAncestor(endStates.get(0), endStates.get(1)) != null) {
					itemsThatCanBeResolvedInNextConfiguration.add(itemId);
				}
			}
		}
		return itemsThatCanBeResolvedInNextConfiguration;
	}

	
	/**
	 * Does nothing when no item has a gap.
	 */
	private static void throwGapException(IWorkspaceHandle workspace,
			List<ChangeSet> changeSets, ComponentHandle component,
			Collection<IVersionableHandle> itemsWithGaps) throws GapException {
		
		if (!itemsWithGaps.isEmpty()) {
            DiscardOperationDescriptor operation = ScmDtoFactory.eINSTANCE.createDiscardOperationDescriptor();
            operation.setWorkspace(workspace);
            operation.setComponents(component);
            operation.getChangeSets().addAll(changeSets);
			GapException gu = GapUtil.createGapException(itemsWithGaps,
                component, operation);
			throw gu;
		}
	}
	
	/**
	 * Prepends the changes of a change set to the history suffixes of the given items.
	 * If the change set is to be discarded, its changes are then removed from the
	 * changed item histories.
	 * 
	 * @param itemHandleTable the table of items: maps itemIds to the resource (as VersionableHandles)
	 * equivalent 
	 * @param additionalItems table of item handles keyed by item Id of additional items to consider
	 * @param itemHistoryTable a table of item histories - this will have additional item traces added to each item that is updated
	 * @return set of items that were present in the table of affected items.
	 */
	private static Set<UUID> internalComputeItemHistorySuffixesForDiscard(
			Map<UUID, IVersionableHandle> itemHandleTable, Map<UUID, IVersionableHandle> additionalItems,
			Map<UUID, VItemHistory> itemHistoryTable, Map<UUID, VItemHistory> unchangedItemHistoryTable,
			ChangeSet changeSet, boolean toBeDiscarded, Map<UUID, Change> activeChanges, ScmTransactionContext rtc) throws TeamRepositoryException {
		
		// Once nothing is left to track, the change set is not examined at all.
		if (itemHandleTable.isEmpty() && additionalItems.isEmpty()) {
			return Collections.emptySet();
		}

		Set<UUID> result = internalPrependEraToHistorySuffixForDiscard(
			changeSet, itemHistoryTable, unchangedItemHistoryTable, activeChanges, itemHandleTable, additionalItems, rtc);
		
		// The discarded set is added first and then removed from only the changed histories, so
		// the unchanged histories still hold it for comparison.
		if (toBeDiscarded) {
			removeChangeSetChangesFromItemHistories(itemHistoryTable, changeSet);
		}
		
		return result;
	}

	/**
	 * Fetches the properties of the non-absent end states of the affected items into the state map.
	 */
	private static void buildNewStateAndChildMaps(ScmTransactionContext rtc,
			Map<UUID, IVersionableHandle> affectedItemHandles,
			Map<UUID, VItemHistory> itemHistories,
			IVersionablePropertyCache stateMap) throws TeamRepositoryException {
		
		Map<UUID, IVersionableHandle> toFetchMap = new HashMap<UUID, IVersionableHandle>();
		for (Map.Entry<UUID, IVersionableHandle> e : affectedItemHandles.entrySet()) {
			UUID itemId = e.getKey();
			IVersionableHandle sh = e.getValue();
			
			VItemHistory itemHistory = itemHistories.get(itemId);
			// Only non-absent end states have properties to fetch; keying by state id removes
			// duplicates.
			if (itemHistory.endStates().size() == 1) {
				UUState endState = (UUState) itemHistory.endState();
				if (!endState.isAbsent()) {
					VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(((VersionableHandle) sh), true);
					stateHandle.setStateId(endState.getStateUUID());
					toFetchMap.put(endState.getStateUUID(), stateHandle);
				}
			} else {
				for (Iterator i = itemHistory.endStates().iterator(); i.hasNext(); ) {
					UUState endState = (UUState) i.next();
					if (!endState.isAbsent()) {
						VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(((VersionableHandle) sh), true);
						stateHandle.setStateId(endState.getStateUUID());
						toFetchMap.put(endState.getStateUUID(), stateHandle);
					}
				}
			}
		}
		StateUtils.fetchVersionableProperties(toFetchMap.values(), rtc, stateMap);
	}


	/**
	 * Three or more end states cannot be reconciled, so the discard fails, naming the path when
	 * one is known.
	 */
	private static void validateNoForks(Set<UUID> affectedItemIds,
			Map<UUID, VItemHistory> itemHistories,
			Map<UUID, IVersionableHandle> affectedItemHandles,
			Set<UUID> allowedConflicts, ComponentEntry ce,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		
		for (Iterator<UUID> k = affectedItemIds.iterator(); k.hasNext(); ) {
			UUID itemId = k.next();
			VItemHistory itemHistory = itemHistories.get(itemId);
			List<IVState> endStates = itemHistory.endStates();
			if (endStates.size() > 2) {
				IVersionableHandle item = affectedItemHandles.get(itemId);
				ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(ce);
				String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, item, rtc);
				IItemInfoData data = IItemInfoData.FACTORY.create(ce.getWorkspace(), ce.getComponent(), item, pathOrNull);
				Log log = rtc.getLog();
				if (log.isDebugEnabled()) {
					rtc.getLog().debug(NLS.bind("Discard failed for {0} (id: {1}) due to {2}-way fork.", //$NON-NLS-1$
                        (pathOrNull == null) ? "<unknown>" : pathOrNull, itemId.getUuidValue(), Integer.valueOf(endStates.size()))); //$NON-NLS-1$
					for (int i = 0; i < endStates.size(); ++i) {
						IVState state = endStates.get(i);
						rtc.getLog().debug(NLS.bind("End State {0}: {1}", Integer.valueOf(i), state.getStateUUID().getUuidValue())); //$NON-NLS-1$
					}
				}
                if (pathOrNull != null) {
                    throw HistoryGraphUtil.getNWayForkFactory().createException(
                        NLS.bind(Messages.getString("DiscardImpl.3"), pathOrNull, Integer.valueOf(endStates.size())),  //$NON-NLS-1$
                        data);
    			} else {
                    throw HistoryGraphUtil.getNWayForkFactory().createException(
                        Messages.getString("DiscardImpl.5"),  //$NON-NLS-1$
                        data);
                } 
			}
		}
	}

	
	private static void removeChangeSetChangesFromItemHistories(
			Map<UUID, VItemHistory> itemHistoryTable,
			ChangeSet changeSetToDiscard) {
		
		List<Change> changes = changeSetToDiscard.changes();
		for (Change change : changes) {
			UUID itemID = change.getItem().getItemId();
			VItemHistory itemHistory = itemHistoryTable.get(itemID);
			// Items that are not being tracked have no history and are skipped.
			if (itemHistory != null) {
				itemHistory.removeChange(ScmServiceInternal.convertChange(
					changeSetToDiscard, change));
			}
		}
	}


	
	/**
	 * Adds the changes of a change set to the changed and unchanged history suffixes
	 * of the unresolved items. Changes of an active change set are appended, others
	 * are prepended. Changes of active change sets to any of the given items are
	 * recorded in the table of active changes.
	 * @param changeSet
	 * @param itemHistoryTable
	 * @return the ids of the unresolved items that the change set changes
	 */
	private static Set<UUID> internalPrependEraToHistorySuffixForDiscard(ChangeSet changeSet,
			Map<UUID, VItemHistory> itemHistoryTable,
			Map<UUID, VItemHistory> unchangedItemHistoryTable,
			Map<UUID, Change> activeChanges,
			Map<UUID, IVersionableHandle> unresolvedItemHandleTable,
			Map<UUID, IVersionableHandle> additionalItems, ScmTransactionContext rtc) throws TeamRepositoryException {

		Map<UUID, IVersionableHandle> allItems = null;
		// When one of the maps is empty the other is used as it is, with no merge.
		if (additionalItems.isEmpty()) {
			allItems = unresolvedItemHandleTable;
		} else if (unresolvedItemHandleTable.isEmpty()) {
			allItems = additionalItems;
		} else {
			allItems = new HashMap<UUID, IVersionableHandle>(
					(int) ((unresolvedItemHandleTable.size() + additionalItems.size()) / 0.75));
			allItems.putAll(unresolvedItemHandleTable);
			allItems.putAll(additionalItems);
		}
		
		Set<UUID> itemsFound = new HashSet<UUID>();
		
		List<Change> changes = changeSet.changes();
		for (Change change : changes) {
			UUID itemId = change.getItem().getItemId();
			if (!allItems.containsKey(itemId)) {
				continue; // skip changes to other items
			}
			// Active changes are appended after the existing history, while completed sets are
			// prepended, matching the newest-first walk.
			boolean isActive = changeSet.isActive();
			if (isActive) {
				activeChanges.put(itemId, change);
			}
			// Items present only in additionalItems record their active change but get no history.
			if (unresolvedItemHandleTable.containsKey(itemId)) {
				VItemHistory suffixHistory = itemHistoryTable.get(itemId);
				
				if (isActive) {
					suffixHistory.appendActiveChange(ScmServiceInternal
							.convertChange(changeSet, change));
				} else {
					suffixHistory.prependChange(ScmServiceInternal
							.convertChange(changeSet, change));
				}
				
				suffixHistory = unchangedItemHistoryTable.get(itemId);
				if (isActive) {
					suffixHistory.appendActiveChange(ScmServiceInternal
							.convertChange(changeSet, change));
				} else {
					suffixHistory.prependChange(ScmServiceInternal
							.convertChange(changeSet, change));
				}
					itemsFound.add(itemId);
			}
		}
		return itemsFound;
	}
	
}
