/*
 * Builds ConfigurationChange values, which are lists of FileChange before/after pairs, from local
 * sandbox changes, pending merge conflicts or remote change summaries, and builds
 * ChangeDescription values from change sets. Each path groups its inputs by team repository and
 * collects the StateIds it will need into a set. It then fetches them with one RepoFetcher call
 * per repository and builds every FileChange from the fetched map. Each prefetch method must add
 * every state its matching createFileChange later looks up, or the map lookup returns null for
 * that state. FileChangeFactory reuses the package-private summary prefetch/create pair.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.ClientFileStateFactory;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.common.internal.util.ChangeSummaryUtil;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.patches.FileStateFactory;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.client.internal.ClientProviderFactory;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.ItemProviderUtil;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class ConfigurationChangeFactory {

	/**
	 * Local changes with no share add a WARNING to problems and are skipped, and repository lookup
	 * failures are added to problems instead of thrown. FileSystemException from share lookup or
	 * local content still propagates. With includeFolders false, only file and symbolic link
	 * targets become FileChanges. Results come grouped by repository; within one repository they
	 * follow the iteration order of the map normalizeChanges returns, not the caller's order.
	 */
	public static ConfigurationChange createChange(final Collection<ILocalChange> unorderedLocalChanges, boolean includeFolders, List<IStatus> problems, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		// Normalizing first collapses changes for the same target item. For example, two changes
		// on one item id leave only the later one, so that item is resolved and fetched once.
		final Collection<ILocalChange> localChanges = normalizeChanges(unorderedLocalChanges);
		final List<FileChange> fileChanges = NewCollection.arrayList();
		final Map<ITeamRepository, List<ILocalChange>> groupByRepo = NewCollection.hashMap();
	
		// The first half of the work covers share lookup, one tick per normalized change.
		SubMonitor subProgress = progress.newChild(50).setWorkRemaining(localChanges.size());

		for (ILocalChange next : localChanges) {
			ISharingDescriptor desc = getSharingDescriptor(next, subProgress.newChild(1));
			// Null when the change has no shareable or the shareable has no share.
			if (desc == null) {
				problems.add(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.ConfigurationChangeFactory_0, next.getPath())));
				continue;
			}
			ITeamRepository repo = null;
			try {
				repo = RepositoryUtils.getTeamRepository(desc);
				// Grouping lets each repository fetch all its before states in a single call
				// instead of one call per change.
				CollectionUtil.addToMapOfLists(groupByRepo, repo, next);
			} catch (TeamRepositoryException e) {
				problems.add(FileSystemStatusUtil.getStatusFor(e));
			}
		}
		ItemId<IComponent> componentId;
 	    boolean componentFound = false;
		// Ends as the component shared by every kept change, or the null item once two kept
		// changes differ or when none was kept.
		componentId = ItemId.getNullItem(IComponent.ITEM_TYPE);
		
		// This set is shared across repositories and cleared for each one, so each repository
		// requests only its own before states.
		final Set<StateId<IItem>> toFetch = NewCollection.hashSet();
		// The remaining work is re-split with one tick per repository; each tick gives half to the
		// fetch and the rest one unit per change.
		progress.setWorkRemaining(groupByRepo.size());
	
		for (ITeamRepository repo : groupByRepo.keySet()) {
			SubMonitor iterationProgress = progress.newChild(1).setWorkRemaining(100);
			final List<ILocalChange> localChanges2 = groupByRepo.get(repo);
			toFetch.clear();
			for (ILocalChange next : localChanges2) {
				// Before states are collected for every change, including folders the next loop
				// may skip.
				prefetchCreateFileChange(next, toFetch);
			}
			final Map<StateId<IItem>, IItem> fetched = RepoFetcher.fetchItems(repo, toFetch, iterationProgress.newChild(50));
			iterationProgress.setWorkRemaining(localChanges2.size());
			for (ILocalChange next : localChanges2) {
				if (!includeFolders && !(next.getTarget() instanceof IFileItemHandle) && !(next.getTarget() instanceof ISymbolicLinkHandle))
					continue;
				
				ItemId<IComponent> nextComponentId = CoreShareablesUtil.getComponent(next);
				if (!componentFound) {
					componentId = nextComponentId;
					componentFound = true;
				} else if (!componentId.equals(nextComponentId)) {
					componentId = ItemId.getNullItem(IComponent.ITEM_TYPE);
				}
				fileChanges.add(createFileChange(repo, next, fetched, iterationProgress.newChild(1)));
			}
			
		}
		return new ConfigurationChange(fileChanges);
	}
	
	/**
	 * Returns null when either the shareable or its share is missing, which createChange reports
	 * as a warning.
	 */
	private static ISharingDescriptor getSharingDescriptor(ILocalChange next, SubMonitor subProgress) throws FileSystemException {
		IShareable shareable = next.getShareable();
		if (shareable == null) {
			return null;
		}
		IShare share = shareable.getShare(subProgress);
		if (share == null) {
			return null;
		}
		return share.getSharingDescriptor();
	}

	/**
	 * Each change is first replaced by getFromChange, then keyed by its target's item id, so a
	 * later change for the same item overwrites an earlier one in the HashMap.
	 */
	private static Collection<ILocalChange> normalizeChanges(Collection<ILocalChange> changes) {
		HashMap<UUID, ILocalChange> map = NewCollection.hashMap();
		for (ILocalChange next : changes) {
			next = getFromChange(next);
			map.put(next.getTarget().getItemId(), next);
		}
		return map.values();
	}

	/**
	 * A change of type 8 is swapped for its counterpart, or kept when it has none.
	 * normalizeChanges, the local prefetch and the local createFileChange all apply this, so the
	 * StateId each one derives comes from the same change.
	 */
	private static ILocalChange getFromChange(ILocalChange nextChange) {
		if(nextChange.isType(8)){
			ILocalChange result = nextChange.getCounterpart();
			if(result == null)
				result = nextChange;
			return result;
		}
		return nextChange;
	}
	
	/**
	 * fetchedItems must hold the entries added by prefetchCreateFileChange for the same summary
	 * and change, because both sides derive their StateIds through the same
	 * getBeforeState/getAfterState helpers.
	 */
	static FileChange createFileChange(ITeamRepository repo, IChangeSummary changeSummary,
			IChange change, Map<StateId<IItem>, IItem> fetchedItems) {
		
		FileState beforeState = getBeforeState(repo, changeSummary, change, fetchedItems);
		FileState afterState = getAfterState(repo, changeSummary, change, fetchedItems);
		return new FileChange(beforeState, afterState, ChangeSummaryUtil.getSiloedItem(changeSummary));
	}

	/**
	 * The before state comes from the repository item fetched earlier. The after state is either a
	 * deleted state or is built from the current local content of the shareable.
	 */
	private static FileChange createFileChange(ITeamRepository repo, ILocalChange next,
			final Map<StateId<IItem>, IItem> fetched, IProgressMonitor monitor) throws FileSystemException {
		
		next = getFromChange(next);
		
		// This is the same StateId the local prefetchCreateFileChange added, so the lookup finds
		// the item whenever the fetch returned it.
		StateId beforeStateId = CoreShareablesUtil.getBeforeState(next);
		IItem item = fetched.get(beforeStateId);
		FileState beforeState = ClientFileStateFactory.create(repo, beforeStateId.getItemType(), (IVersionable)item);
		
		FileState afterState;
		
		if (next.isType(4)) {
			// The deleted after state keeps the before state's item type, so the pair stays
			// comparable.
			afterState = FileState.getDeletedState(beforeStateId.getItemType(), null);
		} else {
			IShareable shareable = next.getShareable();
			afterState = FileStateFactory.create(shareable, monitor);
		}
		
		return new FileChange(beforeState, afterState, CoreShareablesUtil.getSiloedItem(next));
	}
	
	/**
	 * Resolves the after StateId, then builds the state from whatever the fetch returned for it.
	 */
	private static FileState getAfterState(ITeamRepository repo, IChangeSummary changeSummary, IChange change,
			Map<StateId<IItem>, IItem> fetchedItems) {
		StateId afterState = getAfterState(changeSummary, change);
		IVersionable item = (IVersionable) fetchedItems.get(afterState);
		return ClientFileStateFactory.create(repo, afterState.getItemType(), item);
	}
	
	/**
	 * Same as getAfterState, for the before side.
	 */
	private static FileState getBeforeState(ITeamRepository repo, IChangeSummary changeSummary, IChange change,
			Map<StateId<IItem>, IItem> fetchedItems) {
		StateId beforeState = getBeforeState(changeSummary, change);
		IVersionable item = (IVersionable) fetchedItems.get(beforeState);
		return ClientFileStateFactory.create(repo, beforeState.getItemType(), item);
	}

	/**
	 * With a change from a change set, the last entry of its before states is used; for example,
	 * with before states [s1, s2] the result is s2. That list must be non-empty, since get(size-1)
	 * on an empty list throws IndexOutOfBoundsException. Without a change, the summary's own
	 * before state is used.
	 */
	private static StateId getBeforeState(IChangeSummary changeSummary, IChange appropriateChange) {
		StateId beforeState;
		if (appropriateChange != null) {
			List<StateId<IVersionable>> beforeStates = ChangeSetUtil.getBeforeStates(appropriateChange);
			beforeState = beforeStates.get(beforeStates.size()-1);
		} else {
			beforeState = ChangeSummaryUtil.getBeforeState(changeSummary);
		}
		return beforeState;
	}

	/**
	 * Prefers the change set's change over the summary, as getBeforeState does.
	 */
	private static StateId getAfterState(IChangeSummary changeSummary, IChange appropriateChange) {
		StateId afterState;
		if (appropriateChange != null) {
			afterState = ChangeSetUtil.getAfterState(appropriateChange);
		} else {
			afterState = ChangeSummaryUtil.getAfterState(changeSummary);
		}
		return afterState;
	}
	
	/**
	 * Only the before state is fetched for a local change; its after state is read from local
	 * content, not from the repository.
	 */
	private static void prefetchCreateFileChange(ILocalChange next, Set<StateId<IItem>> toFetch) {
		next = getFromChange(next);
		toFetch.add(CoreShareablesUtil.getBeforeState(next));
	}

	/**
	 * Adds both states so createFileChange can build the two sides from one fetch.
	 */
	static void prefetchCreateFileChange(IChangeSummary next, IChange changeSet, Set<StateId<IItem>> toFetch) {
		toFetch.add(getAfterState(next, changeSet));
		toFetch.add(getBeforeState(next, changeSet));
	}


	/**
	 * Maps each activity to its change set. Unless refresh is set, an activity that already holds
	 * a loaded change set reuses it; the rest are fetched with one fetchCurrents call per
	 * repository. An activity with no change set handle is looked up under the null item id.
	 */
	static Map<IRemoteActivity, IChangeSet> getChangeSets(
			Collection<IRemoteActivity> unsortedActivities, boolean refresh,
			IProgressMonitor monitor) throws TeamRepositoryException {

		final Map<IRemoteActivity, IChangeSet> result = NewCollection.hashMap();
		
		Map<ITeamRepository, List<IRemoteActivity>> byRepository = groupActivitiesByRepository(unsortedActivities);
		for (ITeamRepository nextRepository : byRepository.keySet()) {
			List<IRemoteActivity> activities = byRepository.get(nextRepository);
			final Map<ItemId<IChangeSet>, IChangeSet> fetchedChangeSets = NewCollection.hashMap();
			final Set<ItemId<IChangeSet>> neededChangeSets = NewCollection.hashSet();


			for (IRemoteActivity next : activities) {
				ItemId<IChangeSet> nextChangeSet = getChangeSet(next);
				if (!refresh) {
					IChangeSet changeSet = next.getChangeSet();
					if (changeSet != null) {
						fetchedChangeSets.put(ItemId.forItem(changeSet), changeSet);
						continue;
					}
				}
				neededChangeSets.add(nextChangeSet);
			}
			// Fetched entries are added after the reused ones, so a fetched change set replaces a
			// reused one with the same id.
			fetchedChangeSets.putAll(RepoFetcher.fetchCurrents(nextRepository, neededChangeSets, refresh, monitor));
			
			for (IRemoteActivity next : activities) {
				ItemId<IChangeSet> nextChangeSet = getChangeSet(next);
				// The value is null when neither the reused nor the fetched change sets hold this
				// id.
				result.put(next, fetchedChangeSets.get(nextChangeSet));
			}
		}
		return result;
	}

	private static ItemId<IChangeSet> getChangeSet(IRemoteActivity remoteActivity) {
		IChangeSetHandle cs = remoteActivity.getChangeSetHandle();
		if (cs == null) {
			return ItemId.getNullItem(IChangeSet.ITEM_TYPE);
		}
		return new ItemId(cs);
	}

	/**
	 * Activities are keyed by the local team repository of their activity source's model.
	 */
	private static Map<ITeamRepository, List<IRemoteActivity>> groupActivitiesByRepository(Collection<IRemoteActivity> activities) {
		Map<ITeamRepository, List<IRemoteActivity>> resultMap = NewCollection.hashMap();
		for (IRemoteActivity next : activities) {
			ITeamRepository nextRepository = next.getActivitySource().getModel().localTeamRepository();
			CollectionUtil.addToMapOfLists(resultMap, nextRepository, next);
		}
		return resultMap;
	}

	/**
	 * Only conflicts on file items are kept. These are grouped by the local repository of their
	 * outgoing source, and per repository the common ancestor and proposed contributor states are
	 * fetched together. They then become each FileChange's before and after states, with the
	 * siloed id taken from the outgoing model's component.
	 */
	public static ConfigurationChange createChangeFromConflicts(Collection<IConflictItem> pendingMerges, IProgressMonitor monitor) throws TeamRepositoryException {

		// Only file items are taken from the conflicts
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		final Map<ITeamRepository, List<IConflictItem>> itemsByRepository = NewCollection.hashMap();
		ItemId<IComponent> componentId = ItemId.getNullItem(IComponent.ITEM_TYPE);
		boolean isFirst = true;
		for (IConflictItem next : pendingMerges) {
			if (next.getItem() instanceof IFileItemHandle) {
				IItemConflictReport report = next.getItemConflictReport();
				ItemId<IComponent> nextComponent = new ItemId(report.getComponent());
				if (isFirst) {
					componentId = nextComponent;
					isFirst = false;
				} else if (!componentId.equals(nextComponent)) {
					nextComponent = ItemId.getNullItem(IComponent.ITEM_TYPE);
				}
				CollectionUtil.addToMapOfLists(itemsByRepository, next.getOutgoingActivitySource().getModel().localTeamRepository(), next);
			}
		}
		final List<FileChange> fileChanges = NewCollection.arrayList();
		// All of the work is split evenly across repositories, and each repository's fetch
		// receives its whole tick.
		SubMonitor loopProgress = progress.newChild(100).setWorkRemaining(itemsByRepository.size());
		for (Map.Entry<ITeamRepository, List<IConflictItem>> next : itemsByRepository.entrySet()) {
			ITeamRepository repo = next.getKey();
			SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100);
			Set<StateId<IItem>> toFetch = NewCollection.hashSet();
			for (IConflictItem nextItem : next.getValue()) {
				IItemConflictReport report = nextItem.getItemConflictReport();
				StateId<IItem> before = new StateId(report.getCommonAncestorState());
				StateId<IItem> after = new StateId(report.getProposedContributorState());
				toFetch.add(before);
				toFetch.add(after);
			}
			// The second loop rebuilds the same StateIds from each report so that it can look up
			// what this single fetch returned.
			Map<StateId<IItem>, IItem> fetched = RepoFetcher.fetchItems(repo, toFetch, iterationProgress);

			for (IConflictItem nextItem : next.getValue()) {
				IItemConflictReport report = nextItem.getItemConflictReport();
					StateId<IItem> before = new StateId(report.getCommonAncestorState());
					StateId<IItem> after = new StateId(report.getProposedContributorState());
					IItem beforeItem = fetched.get(before);
					IItem afterItem = fetched.get(after);

					FileState beforeState = ClientFileStateFactory.create(repo, before.getItemType(), (IVersionable)beforeItem);
					FileState afterState = ClientFileStateFactory.create(repo, after.getItemType(), (IVersionable)afterItem);
					
					IComponentHandle component = nextItem.getOutgoingActivitySource().getModel().getComponent();
					fileChanges.add(new FileChange(beforeState, afterState, SiloedItemId.create(nextItem.getItem(), component)));
			}
		}		
		return new ConfigurationChange(fileChanges);
	}

	/**
	 * Always refreshes the change sets, spending 10 units. It then restores the caller's handle
	 * order before merging, because the fetched map carries no order.
	 */
	public static ChangeDescription getDescriptionForHandles(ITeamRepository repo, List<ItemId<IChangeSet>> changeSetHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Map<ItemId<IChangeSet>, IChangeSet> fetched = RepoFetcher.fetchCurrents(repo, changeSetHandle, true, progress.newChild(10));
		List<IChangeSet> ordered = CollectionUtil.reorderValues(fetched, changeSetHandle);
		return getDescription(repo, ordered, progress);
	}

	/**
	 * Work item links for all change sets are resolved in one call using the link type string.
	 * Each change set then gets one description holding its comment, its linked items (empty when
	 * none), its component, its id, its last change date and its author. Port data is attached
	 * only when an original change set is present.
	 */
	public static Map<ItemId<IChangeSet>, ChangeDescription> getDescriptions(ITeamRepository repo, Collection<IChangeSet> changeSet, IProgressMonitor newChild) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(newChild, 100);
		
		Map<ItemId<IChangeSet>, List<ItemId<IAuditable>>> workItems = ItemProviderUtil.resolveLinks(new ClientProviderFactory(repo), ItemLists.itemsToIds(changeSet), "com.ibm.team.filesystem.workitems.change_set", progress.newChild(100));
		
		Map<ItemId<IChangeSet>, ChangeDescription> result = new HashMap<ItemId<IChangeSet>, ChangeDescription>();
		for (IChangeSet next : changeSet) {
			ItemId<IChangeSet> nextId = ItemId.forItem(next);
			List<ItemId<IAuditable>> wiList = workItems.get(nextId);
			if (wiList == null) {
				wiList = Collections.emptyList();
			}
			ChangeDescription nextDescription = new ChangeDescription(next.getComment(), wiList, ChangeSetUtil.getComponent(next), Collections.singleton(nextId), next.getLastChangeDate(), Collections.singleton(ChangeSetUtil.getAuthor(next))); 
			if (next.getOriginalChangeSet() != null) {
				nextDescription.setPortData(new ItemId(next.getSourceChangeSet()), new ItemId(next.getOriginalChangeSet()));
			}
			result.put(nextId, nextDescription);
		}
		return result;
	}
	
	/**
	 * Descriptions are merged in the order of the input list, not the map's order.
	 */
	public static ChangeDescription getDescription(ITeamRepository repo, List<IChangeSet> changeSet, IProgressMonitor newChild) throws TeamRepositoryException {
		Map<ItemId<IChangeSet>, ChangeDescription> descriptions = getDescriptions(repo, changeSet, newChild);
		
		List<ChangeDescription> orderedDescriptions = CollectionUtil.reorderValues(descriptions, ItemLists.handlesToIds(changeSet));
		
		return ChangeDescription.merge(orderedDescriptions);
	}

	/**
	 * Summaries whose activity has no change set get no FileChange, so the result can hold fewer
	 * changes than there are summaries.
	 */
	public static ConfigurationChange createChangeForSummaries(List<IRemoteChangeSummary> summaries, boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<IRemoteChangeSummary, FileChange> fileChanges = FileChangeFactory.createFromRemoteSummaries(summaries, shouldRefresh, monitor);
		return new ConfigurationChange(fileChanges.values());
	}
}
