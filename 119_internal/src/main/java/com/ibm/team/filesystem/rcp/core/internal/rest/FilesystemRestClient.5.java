package com.ibm.team.filesystem.rcp.core.internal.rest;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.ClientConfigurationChangeFactory;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.util.IgnoresUtil;
import com.ibm.team.filesystem.client.internal.rest.util.Pair;
import com.ibm.team.filesystem.client.internal.rest.util.ResourceUtil;
import com.ibm.team.filesystem.client.internal.snapshot.ComponentSyncReportFragment;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReport;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReportFragment;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetAllStructuralChangesCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetBaselineChangesCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetChangedComponentCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetComponentsCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetStructuralChangesCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsIgnoreRuleList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsInputNameCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveResources;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.internal.rest.client.sync.CEBaselineSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.CEComponentSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.CESyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSetSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.FilesystemRestClientDTOsyncFactory;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ConfigurationChangeFactory;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncViewDTOUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.util.ItemId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

public class FilesystemRestClient extends JSONReceiver implements IFilesystemRestClient {
	@Override
	public void postRemoveIgnorePatterns(ParmsIgnoreRuleList parms, IProgressMonitor progress) throws TeamRepositoryException {
	    SubMonitor monitor = SubMonitor.convert(progress, parms.rules.length + 2);
	    IgnoresUtil.ValidatedIgnoreRuleList val = IgnoresUtil.validateIgnoreRuleList(parms, "postRemoveIgnorePatterns", monitor.newChild(1)); //$NON-NLS-1$

        DefaultIgnoreProvider ip = DefaultIgnoreProvider.getDefault(monitor.newChild(1));
	    ip.removeIgnoreRules(val.rules, monitor.newChild(parms.rules.length));
	}
	
	@Override
	public void postMoveResources(ParmsMoveResources parms, IProgressMonitor progress) throws TeamRepositoryException {
	    if (parms.moves == null || parms.moves.length == 0) {
	        // nothing to do
	        return;
	    }
	    
	    IShareable[] sources = new IShareable[parms.moves.length];
	    IShareable[] dests = new IShareable[parms.moves.length];
	    
	    // Each move is budgeted 25 ticks: 5 to resolve the source, 2 for the two exists checks, 2
	    // for the share lookups, 11 for the file move, 2 for the refreshes, and 3 for the sync,
	    // change lookup and combine. The extra 1 covers acquiring the scheduling rule. Example: 3
	    // moves give 3 * 25 + 1 = 76 ticks.
	    SubMonitor monitor = SubMonitor.convert(progress, parms.moves.length * 25 + 1);
	    for (int i = 0; i < parms.moves.length; i++) {
	        sources[i] = ResourceUtil.findShareableFor(parms.moves[i].sandboxPath, parms.moves[i].source, monitor.newChild(5));
	        IRelativeLocation dest = new RelativeLocation(new Path(parms.moves[i].dest).segments());
	        // The destination is resolved in the source's sandbox with the source's resource type,
	        // so a move never crosses sandboxes and a file stays a file.
	        dests[i] = SharingManager.getInstance().findShareable(sources[i].getSandbox(), dest, sources[i].getResourceType(progress));
	    }
	    
	    LocalChangeManager lcm = LocalChangeManager.getInstance();
	    ISchedulingRule rule = SharingManager.getInstance().makeSchedulingRuleForIDE();
	    // All moves run under one IDE scheduling rule, held until the finally block, so other jobs
	    // cannot change the sandbox between validation and the moves.
	    try {
	        Job.getJobManager().beginRule(rule, monitor.newChild(1));
	        // Check for errors
	        for (int i = 0; i < sources.length; i++) {
	            if (dests[i].exists(monitor.newChild(1))) {
	                // Case renames of files with case insensitive sandboxes are allowed.
	                boolean isCaseInsensitiveRename = false;
	                // On a case-insensitive sandbox, a destination differing from the source only
	                // in case resolves to the same shareable and reports that it exists. That case
	                // is let through only when the names differ, so moving a file onto itself is
	                // still rejected.
	                if (dests[i].equals(sources[i]) && !dests[i].getSandbox().isCaseSensitive()) {
	                    String sourceFile = sources[i].getLocalPath().getName();
	                    String destFile = dests[i].getLocalPath().getName();
	                    isCaseInsensitiveRename = !sourceFile.equals(destFile) && sourceFile.equalsIgnoreCase(destFile);
	                }
	                if (!isCaseInsensitiveRename) {
	                    throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_4, dests[i].getFullPath().toString()));
	                }
	            }
	            // The sandbox root cannot be moved.
	            if (sources[i].getFullPath().equals(sources[i].getSandbox().getRoot())) {
	                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_7, sources[i].getFullPath().toString()));
	            }
	            // The cast assumes findShareable returns a Shareable. A null parent means the
	            // destination has no parent inside the sandbox.
	            IShareable parent = ((Shareable) dests[i]).getParent();
	            if (parent == null) {
	                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_5, dests[i].getFullPath().getParent().toString()));
	            }
	            if (!parent.exists(monitor.newChild(1))) {
	                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_6, dests[i].getFullPath().getParent().toString()));
	            }
	        }
	        
	        // Do the move
	        for (int i = 0; i < sources.length; i++) {
	            // Shares can be null if moving into or out of a non-shared directory.
	            IShare sourceShare = sources[i].getShare(monitor.newChild(1));
	            IShare destShare = dests[i].getShare(monitor.newChild(1));
	            ((Shareable) sources[i]).getFileStorage().move(dests[i].getSandbox(), dests[i].getLocalPath(), monitor.newChild(11));
	            // A null share means that side of the move is outside any shared directory, so it
	            // has no local changes to refresh.
	            if (sourceShare != null) {
	                lcm.refreshChanges(sources[i], monitor.newChild(1));
	            }
	            if (destShare != null) {
	                lcm.refreshChanges(dests[i], monitor.newChild(1));
	            }
	            
	            // Only when both sides are shared can the delete and the add be found and combined
	            // into one move. Moving into or out of a non-shared directory leaves a plain add
	            // or a plain delete.
	            if (sourceShare != null && destShare != null) {
	                // Sync the pending changes of the source before combining the delete and the add.
	                lcm.syncPendingChanges(sourceShare.getSharingDescriptor().getConnectionHandle(), sourceShare.getSharingDescriptor().getComponent(),
	                        sourceShare.getSandbox(), monitor.newChild(1));
	                
	                ILocalChange add = dests[i].getChange(monitor.newChild(1));
	                ILocalChange del = null;
	                
	                // Find the pending delete left at the source path
	                IRelativeLocation delPath = sources[i].getLocalPath();
	                boolean isCaseSensitive = dests[i].getSandbox().isCaseSensitive();
	                // Only the destination share's pending changes are searched for the delete.
	                // Paths are compared with the destination sandbox's case sensitivity, which is
	                // also the source's, since both share one sandbox.
	                for (ILocalChange change : LocalChangeManager.getInstance().getPendingChanges(new IShare[]{destShare})) {
	                    // Type 4 is the delete kind checked again below, and type 2 is the add
	                    // kind.
	                    if (change.isType(4)) {
	                        if (PathUtils.sameRelativePath(delPath, isCaseSensitive, change.getOriginalPath(), isCaseSensitive)) {
	                            del = change;
	                            break;
	                        }
	                    }
	                }
	                
	                // If no add was recorded at the destination, or no matching delete was found,
	                // the changes stay separate.
	                if (add != null && add.isType(2)) {
	                    if (del != null && del.isType(4)) {
	                        // Combine adds and deletes, which will match the end state
	                        SharingManager.getInstance().getLocalChangeManager().combineDeleteAdd(
	                                        IRepositoryResolver.EXISTING_SHARED, del, add, monitor.newChild(1));
	                    }
	                }
	            }
	        }
	    } finally {
	        // The rule is released even when validation or a move throws. beginRule is called
	        // inside the try, so endRule also runs if beginRule itself fails.
	        Job.getJobManager().endRule(rule);
	    }
	}

    // ------------------------ Change Sets Explorer ---------------------------
	
    @Override
    public ChangeSetSyncDTO[] getChangeSets(ParmsGetChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        List<ItemId<IChangeSet>> itemIds = ScmRestServiceUtil.createItemIds(parms.changeSetItemIds, IChangeSet.ITEM_TYPE);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);

        List<ChangeSetSyncDTO> result = SyncViewDTOUtil.createChangeSetDTOsFromChangeSets(repo, itemIds, parms.settings, parms.includeLinked, progress.newChild(100));

        return result.toArray(new ChangeSetSyncDTO[result.size()]);
    }

    // ------------------------ Change Explorer --------------
    
    @Override
    public String getInputNameCE(ParmsInputNameCE parms, IProgressMonitor monitor) throws TeamRepositoryException {
        
        // The input id selects Change Explorer state held by ChangeExplorerRestState. The state is
        // used here without a null check.
        UUID inputId = UUID.valueOf(parms.inputID);
        
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(inputId);
        
        return state.getInputName();
    }
    
    @Override
    public CESyncDTO getComponentsCE(ParmsGetComponentsCE parms, IProgressMonitor monitor) throws TeamRepositoryException {
        
        UUID inputId = UUID.valueOf(parms.inputId);
        
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(inputId);
        
        CESyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createCESyncDTO();
        
        boolean incoming = parms.incoming;
        SnapshotSyncReport syncReport = state.getSyncReport();
        
        // The flow direction, incoming or outgoing, decides which half of the snapshot sync report
        // is read.
        SnapshotSyncReportFragment incomingStuff = syncReport.get(getFlowType(incoming));
        
        Set<ItemId<IComponent>> additions = incomingStuff.getComponentChanges().getAdditions();
        Set<ItemId<IComponent>> removals = incomingStuff.getComponentChanges().getRemovals();
        
        // populate the result with all the changed components...
        result.getAddedComponents().addAll(ScmRestServiceUtil.getItemIdsAsStrings(additions));
        result.getRemovedComponents().addAll(ScmRestServiceUtil.getItemIdsAsStrings(removals));
        // Changed components are those with modifications recorded in the report, and are listed
        // apart from added and removed components.
        result.getChangedComponents().addAll(ScmRestServiceUtil.getItemIdsAsStrings(incomingStuff.getComponentModifications().keySet()));
        
        return result;
    }

    @Override
    public CEComponentSyncDTO getChangedComponentCE(ParmsGetChangedComponentCE parms, IProgressMonitor monitor) throws TeamRepositoryException {
        
        if (parms == null) {
            throw new IllegalArgumentException("missing 'parms' argument"); //$NON-NLS-1$
        }
        
        CEComponentSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createCEComponentSyncDTO();
        
        boolean incoming = parms.incoming;
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(UUID.valueOf(parms.inputId));
        
        SnapshotSyncReportFragment syncReport = state.getSyncReport().get(getFlowType(incoming));
        
        ItemId<IComponent> componentId = new ItemId<IComponent>(IComponent.ITEM_TYPE, UUID.valueOf(parms.componentItemId));
        // A component with no modifications in this direction gives an empty DTO rather than an
        // error.
        ComponentSyncReportFragment componentReport = syncReport.getComponentModifications().get(componentId);
        
        if (componentReport != null) {
            
            result.getChangeSets().addAll(ScmRestServiceUtil.getItemIdsAsStrings(componentReport.getChangeSets().getChangeSets()));
            result.getBaselines().addAll(ScmRestServiceUtil.getItemIdsAsStrings(componentReport.getBaselines()));
        }
        
        return result;
    }

    @Override
    public CEBaselineSyncDTO getBaselineChangesCE(ParmsGetBaselineChangesCE parms, IProgressMonitor monitor)
                    throws TeamRepositoryException {
        
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        if (parms == null) {
            throw new IllegalArgumentException("missing 'parms' argument"); //$NON-NLS-1$
        }
        
        CEBaselineSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createCEBaselineSyncDTO();
        
        boolean incoming = parms.incoming;
        // State is looked up from the client-supplied id. An unknown id is rejected so the failure
        // names that id.
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(UUID.valueOf(parms.inputId));
        
        if (state == null) {
            throw new IllegalArgumentException("unknown change explorer state: " + parms.inputId);  //$NON-NLS-1$
        }
        
        SnapshotSyncReportFragment syncReport = state.getSyncReport().get(getFlowType(incoming));
        
        ItemId<IBaseline> baselineId = new ItemId<IBaseline>(IBaseline.ITEM_TYPE, UUID.valueOf(parms.baselineItemId));
        
        // fetch baseline
        ITeamRepository repo = state.getRepository();
        // The baseline is fetched only to find its component. That component keys the modification
        // lookup, since the request carries no component id.
        IBaseline fetchedBaseline = (IBaseline)RepoFetcher.fetchCurrent(repo, baselineId, progress.newChild(50));
        
        ItemId<IComponent> component = ItemUtil.getComponent(fetchedBaseline);
        ComponentSyncReportFragment mods = syncReport.getComponentModifications().get(component);
        
        if (mods != null) {
            // The baselines list is searched by index, and the next entry is treated as the
            // previous baseline.
            int index = mods.getBaselines().indexOf(baselineId);

            // If the baseline is the last in the list, or is absent (index -1 with an empty list),
            // the comparison falls back to the common ancestor. Example: with 3 baselines and
            // index 2, the common ancestor is used; with index 0, the entry at index 1 is used.
            ItemId<IBaseline> previousBaseline = mods.commonAncestor();
            if (index < mods.getBaselines().size()-1) {
                previousBaseline = mods.getBaselines().get(index+1);
            }

            HashSet<ItemId<IChangeSet>> allChangeSets = new HashSet<ItemId<IChangeSet>>();

            // The net change restricts the set of change sets that can be reported as differing
            // between the two baselines.
            allChangeSets.addAll(mods.computeNetChange(repo, progress.newChild(10)).getChangeSets());

            List<ItemId<IChangeSet>> differentChangeSets = SyncViewDTOUtil.fetchDifferentChangeSets(
                            repo, baselineId, previousBaseline, allChangeSets, progress.newChild(40));
            
            result.getChangeSets().addAll(ScmRestServiceUtil.getItemIdsAsStrings(differentChangeSets));
        }
        
        return result;
    }

    @Override
    public ChangeSetSyncDTO[] getAllStructuralChangesCE(ParmsGetAllStructuralChangesCE parms, IProgressMonitor monitor)
                    throws TeamRepositoryException {
        
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        if (parms == null) {
            throw new IllegalArgumentException("missing 'parms' argument"); //$NON-NLS-1$
        }
        
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(UUID.valueOf(parms.inputId));
        
        if (state == null) {
            throw new IllegalArgumentException("unknown change explorer state: "+ parms.inputId);  //$NON-NLS-1$
        }
        
        SnapshotSyncReportFragment syncReport = state.getSyncReport().get(getFlowType(parms.incoming.booleanValue()));
        
        // The report's own repository is preferred, and the state's repository is the fallback.
        ITeamRepository repo = syncReport.getRepository();
        if (repo == null) {
            repo = state.getRepository();
        }
        
        List<ChangeSetSyncDTO> result = new ArrayList<ChangeSetSyncDTO>();
        
        for (ItemId<IComponent> componentId : syncReport.getAffectedComponents()) {
            ComponentSyncReportFragment componentSyncReport = syncReport.getComponentModifications().get(componentId);
            if (componentSyncReport == null) {
                // A component listed as affected but missing modifications ends the whole call
                // with an empty array, and drops DTOs already collected for earlier components.
                return new ChangeSetSyncDTO[0];
            }
            
            List<IChangeSet> orderedChangeSets = SyncViewDTOUtil.getChangeSets(repo, componentSyncReport, false, progress.newChild(20));
            if(orderedChangeSets.isEmpty()){
                // Likewise, a component with no ordered change sets returns an empty array for the
                // whole call.
                return new ChangeSetSyncDTO[0];
            }
            // The remaining progress is reset to 40 on each pass, so each component's fetch draws
            // 20 of those 40 ticks.
            progress.setWorkRemaining(40);

            List<ItemId<IChangeSet>> input = new ArrayList<ItemId<IChangeSet>>();
            for(IChangeSet cs : orderedChangeSets){
                input.add(new ItemId<IChangeSet>(cs));
            }
            // DTO creation is passed the raw monitor rather than a SubMonitor child, so its work
            // is not counted against this method's 100 ticks. Linked items are always included.
            List<ChangeSetSyncDTO> dtos = SyncViewDTOUtil.createChangeSetDTOsFromChangeSets(repo, input, parms.settings, true, monitor);
            if (dtos.size() < 1) {
                throw new IllegalStateException("SyncViewDTOUtil.createChangeSetDTOs didn't return anything in its result"); //$NON-NLS-1$
            }
            result.addAll(dtos);
        }
        return result.toArray(new ChangeSetSyncDTO[result.size()]);
    }

    @Override
    public ChangeSetSyncDTO getStructuralChangesCE(ParmsGetStructuralChangesCE parms, IProgressMonitor monitor)
                    throws TeamRepositoryException {
        
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        if (parms == null) {
            throw new IllegalArgumentException("missing 'parms' argument"); //$NON-NLS-1$
        }
        
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(UUID.valueOf(parms.inputId));
        
        if (state == null) {
            throw new IllegalArgumentException("unknown change explorer state: " + parms.inputId);  //$NON-NLS-1$
        }
        
        SnapshotSyncReportFragment syncReport = state.getSyncReport().get(getFlowType(parms.incoming.booleanValue()));
        
        ITeamRepository repo = syncReport.getRepository();
        if(repo == null){
            repo = state.getRepository();
        }
        
        ItemId<IComponent> componentId = new ItemId<IComponent>(IComponent.ITEM_TYPE, UUID.valueOf(parms.componentItemId));
        ComponentSyncReportFragment componentSyncReport = syncReport.getComponentModifications().get(componentId);
        ConfigurationChange change;
        ChangeDescription description;
        // A component with no modifications in this direction still yields one DTO, built from an
        // empty change and an empty description.
        if (componentSyncReport == null) {
            change = new ConfigurationChange();
            description = new ChangeDescription();
        } else {
            List<IChangeSet> orderedChangeSets = SyncViewDTOUtil.getChangeSets(repo, componentSyncReport, false, progress.newChild(20));
            change = ClientConfigurationChangeFactory.createChange(repo, orderedChangeSets, progress.newChild(20));
            description = ConfigurationChangeFactory.getDescription(repo, orderedChangeSets, progress.newChild(20));
        }
        // Remaining work is reset to 40 so DTO creation gets the same share whether or not the 60
        // ticks for change and description building were used.
        progress.setWorkRemaining(40);
        // A single change and description pair is passed in, so only the first DTO is returned. An
        // empty result is treated as an internal error.
        List<ChangeSetSyncDTO> dtos = SyncViewDTOUtil.createChangeSetDTOs(repo, Collections.singletonList(Pair.create(change, description)), parms.settings, progress.newChild(40));
        if (dtos.size() < 1) {
            throw new IllegalStateException("SyncViewDTOUtil.createChangeSetDTOs didn't return anything in its result"); //$NON-NLS-1$
        }
        
        return dtos.iterator().next();
    }
}
