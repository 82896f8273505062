package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.operations.ResumeOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server side of several SCM service interfaces. Every lookup, access check and time dependency
 * goes through the single transaction context below.
 */
@SuppressWarnings("restriction")
public class ScmServiceInternal implements IScmService, IScmFsService,IScmHistoryGraphNodeService,IScmHistoryValidationService,IScmConfigurationValidationService {

	/**
	 * Shared by all calls on this instance; every fetch, lock and access check uses it.
	 */
	private final ScmTransactionContext rtc;

	@Override
	public
	ChangeHistoryEntry[] getHistoryForVersionable(ServiceHistoryProvider hProvider, IVersionableHandle versionableHandle, int limit,boolean exame, ISynchronizationTimes[] syncTimes,IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(hProvider, rtc);
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		{
			ChangeSet cs= rtc.fetchLatest(hgn.getChangeSetHandle());
			validator.checkManagedItemReadAccess(cs);
			IComponentHandle component= cs.getComponent();
			boolean[] r= validator.validateVersionables(component,  new IVersionableHandle[]{versionableHandle});
			// The versionable must be readable in the component of the history's latest change
			// set, or the call fails before any history is read.
			if(!r[0]) {
				throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmServiceInternal.33"), rtc.getLoggedInContributor().getUserId()), rtc.repositoryItemService().getRepositoryRoot().getItemId(), null, component, versionableHandle);
			}
		}

		List<ChangeHistoryEntry> results= new ArrayList<ChangeHistoryEntry>();
		// change sets already collected, so each one is returned only once
		final Set<UUID> csIds= new HashSet<UUID>();

		// The buffer holds at most 2048 handles, since it is emptied whenever it reaches that
		// size. A negative limit makes this constructor throw; a limit of 0 returns an empty
		// array.
		final List<ChangeSetHandle> toFetch= new ArrayList<ChangeSetHandle>(Math.min(limit, 2048));

		final Merger.ScmIterator<HistoryGraphNode> it= rtc.getGraphNodesAffectingVersionableItemsIterator(hgn.getHashIdentifier(), new IVersionableHandle[] {versionableHandle}, true);
		try {
			int remaining= limit;
			// remaining counts distinct change sets still wanted, not graph nodes. Several nodes
			// can name the same change set, so more than limit nodes may be read. The hasNext
			// argument is capped at the 2048 batch size.
			while(remaining>0 && it.hasNext(remaining>2048 ? 2048 : remaining)) {
				final HistoryGraphNode n = it.next(1);
				final ChangeSetHandle changeSetHandle = n.getChangeSetHandle();
				// A duplicate change set neither enters the batch nor uses up the limit.
				if(csIds.add(changeSetHandle.getItemId()))  {
					toFetch.add(changeSetHandle);
					remaining--;
				}
				// Fetch in batches of 2048 so no single fetchLatest call grows with limit.
				if(toFetch.size()==2048) {
					final List<ChangeSet> csets = rtc.fetchLatest(toFetch);
					toFetch.clear();
					for(final ChangeSet c : csets) {
						final ChangeHistoryEntry e=ScmFactory.eINSTANCE.createChangeHistoryEntry();
						e.setChangeSet((ChangeSetHandle)c.getItemHandle());
						e.setCreatedBy(c.getAuthor());
						// The entry's creation date is the change set's last updated date, not its
						// creation time.
						e.setCreationDate(c.getLastUpdatedDate());
						results.add(e);
					}
				}
			}
		} finally {
			it.close();
		}
		// Flush the final partial batch once the iterator is closed. With limit 5000 this fetches
		// 2048, 2048, then 904.
		if(!toFetch.isEmpty()) {
			final List<ChangeSet> csets = rtc.fetchLatest(toFetch);
			toFetch.clear();
			for(final ChangeSet c : csets) {
				final ChangeHistoryEntry e=ScmFactory.eINSTANCE.createChangeHistoryEntry();
				e.setChangeSet((ChangeSetHandle)c.getItemHandle());
				e.setCreatedBy(c.getAuthor());
				e.setCreationDate(c.getLastUpdatedDate());
				results.add(e);
			}

		}

		return results.toArray(new ChangeHistoryEntry[results.size()]);
	}

	@Override
	public IChangeHistorySyncReport compareWorkspaceToBaseline(IWorkspaceHandle localHandle, IBaselineHandle baselineHandle, ISynchronizationTimes[] syncTimes,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// An empty component array checks access to the workspace itself. The baseline is checked
		// next.
		validator.checkReadAccess(localHandle, new IComponentHandle[0]);
		Baseline baseline=validator.checkReadAccess(baselineHandle);
		final ComponentHandle remoteComponent = (ComponentHandle)baseline.getComponent();
		ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(localHandle, remoteComponent,rtc);
		// Fails when the workspace does not contain the baseline's component. The workspace is
		// retrieved again before the exception is built.
		if(e==null) {
			WorkspaceUtils.retrieve(localHandle, rtc);
			throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ScmServiceInternal.11"),ComponentUtils.nameTag(baseline.getComponent(), rtc)), baseline.getComponent()); //$NON-NLS-1$
		}
		// Records the component entry as a dependency of this transaction before its history is
		// compared.
		rtc.addChangeHistoryTimeDependency(e);
		final ServiceHistoryProvider localHistory = ServiceHistoryProvider.FACTORY.create(e.getHistoryGraphNode());
		final ServiceHistoryProvider remoteHistory = ServiceHistoryProvider.FACTORY.create(baseline.getHistoryGraphNode());
		ChangeHistorySyncReport report = (ChangeHistorySyncReport)compareChangeHistories(localHistory, remoteHistory, null, null, null);
		// set the requested workspace as local
		final Workspace ws= rtc.fetchLatest(localHandle);
		rtc.addWorkspaceTimeDependency(ws);
		// Reports the workspace's state handle and time as the local side, replacing whatever
		// compareChangeHistories set.
		report.setLocal((IWorkspaceHandle)ws.getStateHandle());
		report.setLocalTime(ws.getTime());
		return report;
	}



	private WorkspaceUpdateReportResult createUpdateResult(final UpdateReport r) {
		final WorkspaceUpdateReportResult result= ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(r);
		return result;
	}



	@Override
	public boolean isAvailable(ServiceHistoryProvider history, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		try {
			HistoryGraphUtil.getGraphNode(history, rtc);
			return true;
		} catch(final TeamRepositoryException e) {
			return false;
		}
	}



	@Override
	public IVersionableHandle historyGetPredecessorState(ServiceHistoryProvider historyProvider, IVersionableHandle state,IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {

		final HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		Merger.ScmPagedIterator changeSetsAffectingVersionableItemsIterator = rtc.getChangeSetsAffectingVersionableItemsIterator(hgn.getHashIdentifier(), new IVersionableHandle[]{state}, true,
			true);
		try {
			// Reads one entry at a time, because the walk stops at the first matching change.
			while(((Merger.ScmIterator)changeSetsAffectingVersionableItemsIterator).hasNext(1)) {
				@SuppressWarnings("unchecked") Map.Entry<HistoryGraphNode, ChangeSet> n= (Map.Entry<HistoryGraphNode, ChangeSet>)((Merger.ScmIterator)changeSetsAffectingVersionableItemsIterator).next(1);
				ChangeSet changeSet= n.getValue();
				Change change= ConfigUtil.findChange(changeSet, state);
				// Only a change whose after state is exactly the given state counts. Its before
				// state is the predecessor.
				if(change!=null)
					if(state.sameStateId(change.afterState()))
						return change.beforeState();
			}
		} finally {
			if(changeSetsAffectingVersionableItemsIterator!=null)
				((Merger.ScmIterator)changeSetsAffectingVersionableItemsIterator).close();
		}
		// Reached when no change set affecting the versionable produced the given state.
		throw new ItemNotFoundException(Messages.getString("ScmServiceInternal.23"), state); //$NON-NLS-1$

	}



	@Override
	public ChangeHistoryEntry[] recentEntries(ServiceHistoryProvider hp, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(hp, rtc);
		ChangeHistory history = ChangeHistoryUtils.createChangeHistory(hgn,((HistoryProvider)hp).getWorkspaceComponentPair(), rtc);
		List entries = history.getRecentEntries();
		return (ChangeHistoryEntry[])entries.toArray(new ChangeHistoryEntry[entries.size()]);
	}



	@Override
	public ChangeHistoryHandle previousHistory(ServiceHistoryProvider hp, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(hp, rtc);
		{
			final long rank = hgn.getRank();
			// A node ranked below 100 has no previous era, so null is returned.
			if(rank<100) {
				return null;
			}

			// Advances one node past the era. For example, an era size of 99 gives 100 reads, and
			// the 100th node read becomes the previous history.
			final int eraSize = HistoryGraphUtil.getEraSize(rank)+1;
			Merger.ScmIterator<HistoryGraphNode> iterator = null;
			try {
				iterator = rtc.getHistoryGraphNodeIterator(hgn.getHashIdentifier());
				if(!iterator.hasNext(eraSize)) {
					throw new IllegalStateException("Should not be possible"); //$NON-NLS-1$
				}
				HistoryGraphNode previous = hgn;
				// Each read asks for only the nodes still needed, eraSize minus i.
				for(int i=0;i<eraSize;i++) {
					int max=eraSize-i;
					final HistoryGraphNode next = iterator.next(max);
					previous=next;
				}

				final ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
				chh.setItemId(previous.getId());
				return chh;

			} finally {
				if(iterator!=null) {
					iterator.close();
				}
			}		}

	}



	@Override
	public EraDescriptor getChangeHistoryDescriptor(ServiceHistoryProvider historyProvider, boolean sha,ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		ChangeHistory history = ChangeHistoryUtils.createChangeHistory(hgn,((HistoryProvider)historyProvider).getWorkspaceComponentPair(), rtc);
		return createEraDescriptor(history, sha, rtc);
	}



	private EraDescriptor createEraDescriptor(final ChangeHistory history, boolean sha,ScmTransactionContext rtc) throws TeamRepositoryException {
		List<ChangeHistoryEntry> entriesList = history.getRecentEntries();

		EraDescriptor result = ScmDtoFactory.eINSTANCE.createEraDescriptor();
		result.setPreviousEra(history.getPrevious());
		// if we don't need the state handles, just return
		if(!sha) {
			result.getRecentEntries().addAll(entriesList);
			return result;
		}

		// otherwise, un-indirect the change set handles
		final int top=entriesList.size();
		// Processed in slices of 2048. For example, 5000 entries give slices [0,2048), [2048,4096)
		// and [4096,5000).
		for(int i=0;i<top;i+=2048) {
			final int max = Math.min(i+2048, top);
			List<ChangeHistoryEntry> subList= entriesList.subList(i, max);
			List<ChangeSetHandle> recentChangeSets = ChangeHistoryUtils.extractChangeSetHandles(subList);
			// The same change set may appear in several entries, so the table must accept
			// duplicate items.
			final Map<UUID, ChangeSet> changeSets = ConfigUtil.tableForItemsTolerateDuplicates(rtc.fetchLatest(recentChangeSets));
			for(ChangeHistoryEntry e: subList) {
				ChangeHistoryEntry newEntry=ScmFactory.eINSTANCE.createChangeHistoryEntry();
				IChangeSet changeSet= changeSets.get(e.getChangeSet().getItemId());
				// Replaces each item handle with the state handle of the latest fetched change
				// set. Creator and date are copied from the original entry.
				IChangeSetHandle csHandle=(IChangeSetHandle)changeSet.getStateHandle();
				newEntry.setChangeSet(csHandle);
				newEntry.setCreatedBy(e.getCreatedBy());
				newEntry.setCreationDate(e.getCreationDate());
				result.getRecentEntries().add(newEntry);
			}
		}
		return result;
	}



	@Override
	public EraDescriptor[] getChangeHistoryDescriptors(ServiceHistoryProvider historyProvider, int max, boolean sha, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final HistoryGraphNode graphNode = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		final WorkspaceComponentPair pair=((HistoryProvider)historyProvider).getWorkspaceComponentPair();
		// Without a workspace/component pair, no component entry is passed on.
		final ComponentEntry ce= pair==null ? null : WorkspaceUtils.findComponentEntryForComponentInWorkspace(pair.getWorkspace(), pair.getComponent(),rtc);
		final List<ChangeHistory> histories = ChangeHistoryUtils.createChangeHistories(graphNode, null, max, ce,rtc);
		final EraDescriptor[] results=new EraDescriptor[histories.size()];
		// Filled from the end, so the histories come back in reverse order. Three histories land
		// at indices 2, 1, 0.
		int idx=histories.size()-1;
		for(ChangeHistory history : histories) {
			results[idx--]=createEraDescriptor(history, sha, rtc);
		}
		return results;
	}

	@Override
	public WorkspaceItemListResult closeChangeSets(IWorkspaceHandle workspaceHandle, IChangeSetHandle[] changeSets, boolean commit, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	@Override
	public WorkspaceUpdateReportResult accept(IWorkspaceHandle workspaceHandle, int commitFlags, IChangeSetHandle[] incoming, RemoteRepoDescriptor repoDescriptor,
			WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// flag bit 1: preflight only, nothing is locked or refreshed
		final boolean preflight = ((commitFlags & 1)!=0);
		WorkspaceRefreshParameter parm=null;
		List<IComponentHandle> components=Collections.EMPTY_LIST;
		if(!preflight) {
			// Components are locked and the refresh parameter captured before sync times are
			// validated and before the accept runs. An invalid sync time therefore fails after
			// locking.
			components = lockComponentsForChangesets(workspaceHandle, false, incoming);
			parm=AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
		}
		validateSyncTimes(syncTimes);
        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        // if no components were locked, compute them from the change sets
        if(components.isEmpty())
        	components=new ArrayList<IComponentHandle>(ChangeSetUtils.componentsOfChangeSets(incoming, rtc));
    	// validate ports (skipped when flag bit 2 is set)
        if((commitFlags & 2)==0) {
        	// Checks ports against either the locked components or, in preflight, those of the
        	// incoming change sets.
        	rtc.ensureNoCurrentPorts(workspace,components);
        }
        // validate access
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, components.toArray(new IComponentHandle[components.size()]));
        // Read access is checked on all affected components before anything is accepted.
        final UpdateReport r=internalAccept(workspace, commitFlags, incoming, monitor);

        // Remote repository info is attached only when a descriptor is given.
        if (repoDescriptor != null) {
            r.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(repoDescriptor.getRepoURI(), repoDescriptor.getRepoRoot()));
        }

		final WorkspaceUpdateReportResult result= ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();

        result.setReport(r);
        // Preflight skips the refresh; parm is null in that case.
        if(!preflight) {
    		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        }
		return result;
	}



	@Override
	public WorkspaceUpdateReportResult resume(IWorkspaceHandle workspaceHandle, int commitFlags,
			IChangeSetHandle[] suspended, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		WorkspaceRefreshParameter parm=null;
		List<IComponentHandle> components=Collections.EMPTY_LIST;
		// flag bit 1: preflight only, nothing is locked or refreshed
		final boolean forReal = ((commitFlags & 1)==0);
		if(forReal) {
			// In resume, locking also covers the workspace's suspended set. The suspended time is
			// bumped only when the resume is for real.
			components = lockComponentsForChangeSetsAndSuspendedSet(workspaceHandle, suspended,true);
			parm=AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, true, rtc);
			SuspendUtils.incrementSuspendedTime(rtc);
		}
		validateSyncTimes(syncTimes);
        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        // if no components were locked, compute them from the change sets
        if(components.isEmpty())
        	components=new ArrayList<IComponentHandle>(ChangeSetUtils.componentsOfChangeSets(suspended, rtc));
    	// validate access
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, components.toArray(new IComponentHandle[components.size()]));
        // validate ports (skipped when flag bit 2 is set)
        if((commitFlags & 2)==0) {
        	rtc.ensureNoCurrentPorts(workspace,components);
        }

        // The operation runs with no progress monitor, so the one passed in is not used.
        ResumeOperation resumeOp = new ResumeOperation(workspace,commitFlags,suspended,rtc,null);
        final IUpdateReport r = resumeOp.run(null);

		final WorkspaceUpdateReportResult result= ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(r);
        // Refresh only for a real resume, since parm is null in preflight.
        if(forReal)
        	result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		return result;
	}
}
