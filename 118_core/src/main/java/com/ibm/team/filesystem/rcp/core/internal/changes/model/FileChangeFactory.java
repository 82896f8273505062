/*
 * Builds FileChange values from change summaries by finding the matching change in each summary's
 * change set. It fetches the needed states, then hands off to ConfigurationChangeFactory's summary
 * prefetch/create pair. The batch method groups summaries by repository, so each repository costs
 * one change set fetch and one state fetch.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class FileChangeFactory {

	/**
	 * The repository is always the local team repository of the activity source's model. All
	 * states come from one fetch of exactly what the prefetch asked for.
	 */
	public static FileChange createFromRemoteSummary(IRemoteChangeSummary summary, boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
		ITeamRepository repo = summary.getActivity().getActivitySource().getModel().localTeamRepository();
		IChange appropriateChange = getChange(summary);
		
		Set<StateId<IItem>> toPrefetch = NewCollection.hashSet();
		ConfigurationChangeFactory.prefetchCreateFileChange(summary.getChangeSummary(), appropriateChange, toPrefetch);
		Map<StateId<IItem>, IItem> fetched = RepoFetcher.fetchItems(repo, toPrefetch, monitor);
		return ConfigurationChangeFactory.createFileChange(repo, summary.getChangeSummary(), appropriateChange, fetched);
	}

	/**
	 * Returns null when the activity holds no loaded change set, in which case both prefetch and
	 * create fall back to the summary's own states.
	 */
	static IChange getChange(IRemoteChangeSummary summary) {
		IChangeSet changeSet = summary.getActivity().getChangeSet();
		if (changeSet == null) {
			return null;
		}
		ItemId itemId = new ItemId(summary.getItem());
		return ChangeSetUtil.getChangeFor(changeSet, itemId);
	}

	/**
	 * The caller supplies the repository and change, so no activity or change set lookup happens.
	 */
	public static FileChange createFromSummary(ITeamRepository repo, final IChangeSummary changeSummary, final IChange change, IProgressMonitor monitor) throws TeamRepositoryException {
		Set<StateId<IItem>> toFetch = NewCollection.hashSet();
		ConfigurationChangeFactory.prefetchCreateFileChange(changeSummary, change, toFetch);
		Map<StateId<IItem>, IItem> fetched = RepoFetcher.fetchItems(repo, toFetch, monitor);
		return ConfigurationChangeFactory.createFileChange(repo, changeSummary, change, fetched);
	}

	/**
	 * Summaries from incoming activity sources are grouped under the remote team repository and
	 * all others under the local one. Summaries whose activity maps to no change set are left out
	 * of the returned map.
	 */
	public static Map<IRemoteChangeSummary, FileChange> createFromRemoteSummaries(Collection<IRemoteChangeSummary> summaries, boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		final Map<ITeamRepository, List<IRemoteChangeSummary>> summariesByRepo = NewCollection.hashMap();
		for (IRemoteChangeSummary next : summaries) {
			IActivitySource activitySource = next.getActivity().getActivitySource();
			if (activitySource instanceof IIncomingActivitySource) {
				CollectionUtil.addToMapOfLists(summariesByRepo, activitySource.getModel().remoteTeamRepository(), next);
			} else {
				CollectionUtil.addToMapOfLists(summariesByRepo, activitySource.getModel().localTeamRepository(), next);
			}
		}

		Map<IRemoteChangeSummary, FileChange> fileChanges = NewCollection.hashMap();
		for (ITeamRepository repo : summariesByRepo.keySet()) {
			List<IRemoteChangeSummary> filteredSummaries = summariesByRepo.get(repo);
			
			// A set, so an activity shared by several summaries is passed to getChangeSets once.
			Set<IRemoteActivity> remoteActivities = NewCollection.hashSet();
			for (IRemoteChangeSummary next : filteredSummaries) {
				remoteActivities.add(next.getActivity());
			}

			Map<IRemoteActivity, IChangeSet> changeSets = ConfigurationChangeFactory.getChangeSets(remoteActivities, shouldRefresh, progress.newChild(50));
			Set<StateId<IItem>> toPrefetch = NewCollection.hashSet();
			
			for (IRemoteChangeSummary next : filteredSummaries) {
				IChangeSet changeSet = changeSets.get(next.getActivity());
				// This uses the same change-set filter as the build loop below, so every state
				// looked up there was requested here.
				if (changeSet != null) {
					ConfigurationChangeFactory.prefetchCreateFileChange(next.getChangeSummary(), getChange(next), toPrefetch);
				}
			}
			Map<StateId<IItem>, IItem> fetched = RepoFetcher.fetchItems(repo, toPrefetch, progress.newChild(50));
			for (IRemoteChangeSummary next : filteredSummaries) {
				IChangeSet changeSet = changeSets.get(next.getActivity());
				if (changeSet != null) {
					fileChanges.put(next, ConfigurationChangeFactory.createFileChange(repo, next.getChangeSummary(), getChange(next), fetched));
				}
			}
		}
		return fileChanges;
	}
	
}
