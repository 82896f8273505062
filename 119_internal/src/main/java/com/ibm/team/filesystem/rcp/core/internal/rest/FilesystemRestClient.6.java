package com.ibm.team.filesystem.rcp.core.internal.rest;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.ClientConfigurationChangeFactory;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaEvent;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.util.BaselineUtil;
import com.ibm.team.filesystem.client.internal.rest.util.MoveInRepositoryUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ResourceUtil;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.operations.IMetadataRepairOperation;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAcceptAsPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSummary;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckinPolicy;
import com.ibm.team.filesystem.client.rest.parameters.ParmsContentTransfer;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCorruptionListener;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteFoldersInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMergePatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveFoldersInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveVersionablesInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPendingPatches;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRebuildSandbox;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemovePatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncViewFilters;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateBaselineSet;
import com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.internal.rest.client.corruption.FilesystemRestClientDTOcorruptionFactory;
import com.ibm.team.filesystem.common.internal.rest.client.corruption.RebuildCopyFileAreaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ChangeSummaryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.CheckinPolicyDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ContentTransferDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FilesystemRestClientDTOresourceFactory;
import com.ibm.team.filesystem.common.internal.rest.client.sync.AcceptAsPatchDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSetSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.FilesystemRestClientDTOsyncFactory;
import com.ibm.team.filesystem.common.internal.rest.client.sync.MergePatchDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.PendingPatchesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncViewFiltersDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.CreateBaselineResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.CreateBaselineSetResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.DeleteFoldersInWorkspaceResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.MoveFoldersInWorkspaceResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.operations.AcceptHunksOperation;
import com.ibm.team.filesystem.rcp.core.internal.patches.ParsedPatch;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncViewDTOUtil;
import com.ibm.team.filesystem.rcp.core.patches.Patch;
import com.ibm.team.filesystem.rcp.core.patches.PatchModel;
import com.ibm.team.filesystem.rcp.core.patches.PatchOpHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.util.ItemId;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * REST-facing client that serves patch, baseline, corruption-listener and preference requests by
 * delegating to local models and utilities; most methods return freshly built DTOs.
 */
public class FilesystemRestClient extends JSONReceiver implements IFilesystemRestClient {


    IServerNotificationChannel notifier;
    
    /**
     * Maps each caller-supplied listener key to the listener registered with the sharing manager,
     * so a later remove request can find and unregister the same instance. A second add with the
     * same key replaces the map entry but leaves the earlier listener registered.
     */
    ConcurrentHashMap<String, ICorruptCopyFileAreaListener> corruptionListeners = new ConcurrentHashMap<String, ICorruptCopyFileAreaListener>();
        
    /**
     * Accepts the hunks of the selected pending patches, then discards those patches that had no
     * file operations left. Unknown ids are ignored; a malformed id string fails in UUID.valueOf
     * before anything changes.
     */
    public MergePatchDTO postMergePatch(ParmsMergePatch parms, IProgressMonitor monitor) throws TeamRepositoryException {
        
        Set<UUID> uuids = new HashSet<UUID>();
        for(int i = 0; i < parms.pendingPatchIds.length; ++i) {
            String next = parms.pendingPatchIds[i];
            uuids.add(UUID.valueOf(next));
        }

        PatchModel model = PatchModel.getDefault();
        List<Patch> toDiscard = new ArrayList<Patch>();
        List<PatchOpHandle> toAccept = new ArrayList<PatchOpHandle>();
        for(Patch next : model.getPatches()) {
            if(uuids.contains(next.getId())) {
                Collection<PatchOpHandle> fileOp = next.getOpHandles();
                toAccept.addAll(fileOp);
                // Only patches with an empty handle collection are discarded here; patches with
                // handles stay in the model after their hunks are attempted.
                if(fileOp.isEmpty()) {
                    toDiscard.add(next);
                }
            }
        }
        // Acceptance runs before removal so a failure while accepting leaves the model untouched.
        int accepted = AcceptHunksOperation.acceptHunks(toAccept, monitor);
        model.removeAll(toDiscard, monitor);
        MergePatchDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createMergePatchDTO();
        // Partial success is reported through two flags. For example, 5 handles with 3 accepted
        // gives failed=true and matched=true; with 0 accepted it gives failed=true and
        // matched=false; with no handles at all both flags are false.
        result.setSomeHunksFailed(accepted < toAccept.size());
        result.setSomeHunksMatched(accepted > 0);
        return result;
    }

    /**
     * Drops the selected pending patches without applying them. Ids that match no patch are
     * ignored.
     */
    @Override
    public void postRemovePatch(ParmsRemovePatch parms, IProgressMonitor monitor) throws TeamRepositoryException {        
        
        Set<UUID> uuids = new HashSet<UUID>();
        for(int i = 0; i < parms.pendingPatchIds.length; ++i) {
            String next = parms.pendingPatchIds[i];
            uuids.add(UUID.valueOf(next));
        }

        PatchModel model = PatchModel.getDefault();
        List<Patch> toDiscard = new ArrayList<Patch>();
        for(Patch next : model.getPatches()) {
            if(uuids.contains(next.getId())) {
                toDiscard.add(next);
            }
        }
        model.removeAll(toDiscard, monitor);
    }
    
    /**
     * Builds sync-view change-set DTOs for every patch in the model, keyed by patch id, resolved
     * against the repository at parms.repositoryUrl.
     */
    @Override
    public PendingPatchesDTO getPendingPatches(ParmsPendingPatches parms, IProgressMonitor monitor) throws TeamRepositoryException {
        if(parms == null) {
            throw new IllegalArgumentException("missing 'parms'"); //$NON-NLS-1$
        }

        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        PatchModel model = PatchModel.getDefault();
        PendingPatchesDTO nextDTO = FilesystemRestClientDTOsyncFactory.eINSTANCE.createPendingPatchesDTO();
        Collection<Patch> contentChanges = model.getPatches();
        Map<UUID, ParsedPatch> patchMap = new HashMap<UUID, ParsedPatch>();
        for(Patch next : contentChanges) {
            ParsedPatch pp = next.asParsedPatch();
            patchMap.put(next.getId(), pp);
        }
        
        List patches = nextDTO.getPatches();
        try {
            List<ChangeSetSyncDTO> dto = SyncViewDTOUtil.createChangeSetDTOsFromPatches(repo, patchMap, parms.settings, null);
            patches.addAll(dto);
        } catch (CoreException e) {
            throw new TeamRepositoryException(e);
        }
        return nextDTO;
    }
    
    private FlowType getFlowType(boolean incoming) {
        return incoming ? FlowType.Incoming : FlowType.Outgoing;
    }

    public CreateBaselineResultDTO postCreateBaselines(ParmsCreateBaselines parms, IProgressMonitor progress) throws TeamRepositoryException {
        return BaselineUtil.createBaselines(parms, progress);
    }

    @Override
    public void postUpdateBaseline(ParmsUpdateBaseline parms, IProgressMonitor progress) throws TeamRepositoryException {
        BaselineUtil.updateBaseline(parms, progress);
    }

    @Override
    public CreateBaselineSetResultDTO postCreateBaselineSet(ParmsCreateBaselineSet parms, IProgressMonitor progress) throws TeamRepositoryException {
        return BaselineUtil.createBaselineSet(parms, progress);
    }

    @Override
    public DeleteFoldersInWorkspaceResultDTO postDeleteFoldersInWorkspace(ParmsDeleteFoldersInWorkspace parms,
        IProgressMonitor progress) throws TeamRepositoryException {
        return MoveInRepositoryUtil.deleteFoldersInWorkspace(parms, progress);
    }

    @Override
    public void postRemoveBaselineSet(ParmsRemoveBaselineSet parms, IProgressMonitor progress) throws TeamRepositoryException {
        BaselineUtil.removeBaselineSet(parms, progress);
    }

    @Override
    public void postUpdateBaselineSet(ParmsUpdateBaselineSet parms, IProgressMonitor progress) throws TeamRepositoryException {
        BaselineUtil.updateBaselineSet(parms, progress);
    }

    @Override
    public MoveFoldersInWorkspaceResultDTO postMoveFoldersInWorkspace(ParmsMoveFoldersInWorkspace parms,
        IProgressMonitor progress) throws TeamRepositoryException {
        return MoveInRepositoryUtil.moveFoldersInWorkspace(parms, progress);
    }

    @Override
    public MoveFoldersInWorkspaceResultDTO postMoveVersionablesInWorkspace(ParmsMoveVersionablesInWorkspace parms,
        IProgressMonitor progress) throws TeamRepositoryException {
        return MoveInRepositoryUtil.moveVersionablesInWorkspace(parms, progress);
    }

    @Override
    public void postCorruptionListener(ParmsCorruptionListener parms, IProgressMonitor monitor) throws TeamRepositoryException {
        final String key = parms.listenerKey;
        if (parms.addListener) {
            ICorruptCopyFileAreaListener listener = new ICorruptCopyFileAreaListener() {
				@Override
				public void corrupt(ICorruptCopyFileAreaEvent event) {
					// Forwards each corruption event to the notification channel under the
					// caller's key, carrying the root path, the corrupt flag and whether that root
					// requires migration.
					notifier.queueNotification(key, RestCorruptCopyFileAreaEvent.TYPE,
						new RestCorruptCopyFileAreaEvent(event.getRoot().toString(), event.isCorrupt(),
							CopyFileAreaManager.instance.requiresMigration(event.getRoot())));
				}
			};
			((SharingManager)FileSystemCore.getSharingManager()).addListener(listener);
			// Stored only after registration succeeds, so the map never holds a listener the
			// sharing manager does not know about.
			corruptionListeners.put(key, listener);
        } else {
        	// Removing from the map first means a repeated remove with the same key fails with the
        	// exception below instead of unregistering twice.
        	ICorruptCopyFileAreaListener listener = corruptionListeners.remove(key);
        	if (listener == null) {
        		throw new IllegalStateException("No corruption listener with key " + key);
        	}
			((SharingManager)FileSystemCore.getSharingManager()).removeListener(listener);
        }
    }

	/**
	 * Runs metadata repair on the sandbox and reports through the DTO whether any descriptors were
	 * found and whether errors were ignored. Both flags start false and are only ever set to true
	 * by the handler callbacks below.
	 */
	@Override
	public RebuildCopyFileAreaDTO postRebuildCopyFileArea(ParmsRebuildSandbox parms, IProgressMonitor monitor)
			throws TeamRepositoryException {
		
		final RebuildCopyFileAreaDTO dto = FilesystemRestClientDTOcorruptionFactory.eINSTANCE.createRebuildCopyFileAreaDTO();
		dto.setNoDescriptorsFound(false);
		dto.setIgnoredErrors(false);
		
		MetadataRepairDilemmaHandler rop = new MetadataRepairDilemmaHandler() {
			
			@Override
			public void noDescriptorsFound() {
				dto.setNoDescriptorsFound(true);
				
			}

			// Records that an error occurred and returns 0 for every status, so every error is
			// handled the same way and the DTO flag is the only record of it.
			public int ignoredErrors(IStatus status) throws FileSystemException {
				dto.setIgnoredErrors(true);
				return 0;
			}
		};
		
		IMetadataRepairOperation rebuildOperation = IOperationFactory.instance.getMetadataRepairOperation(
				new PathLocation(new Path(parms.sandboxPath)), rop, IRepositoryResolver.EXISTING_SHARED);
		// Runs synchronously, so the flags are final when the DTO is returned.
		rebuildOperation.run(monitor);
	
		return dto;
	}
	
	@Override
	public CheckinPolicyDTO getCheckinPolicy() {
		CheckinPolicyDTO dto = FilesystemRestClientDTOresourceFactory.eINSTANCE.createCheckinPolicyDTO();
		// Reads the same preference node and key that postCheckinPolicy writes, defaulting to off.
		dto.setAutoCheckin(new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").getBoolean("auto commit", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dto.setAutoCheckinDefault(false);
		return dto;
	}
	
	@Override
	public void postCheckinPolicy(ParmsCheckinPolicy parms) {
        parms.validate("postCheckInPolicy"); //$NON-NLS-1$
		// The live sync manager is updated as well as the stored preference, so the change takes
		// effect without a restart.
		ComponentSyncModel.getInstance().getLocalSynchronizationManager().setAutoSave(parms.autoCheckin);
		new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").putBoolean("auto commit", parms.autoCheckin); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public SyncViewFiltersDTO getSyncViewFilters() {
		SyncViewFiltersDTO dto = FilesystemRestClientDTOsyncFactory.eINSTANCE.createSyncViewFiltersDTO();
		Preferences preferences = FileSystemResourcesPlugin.getDefault().getPluginPreferences();
		dto.setAllFlowTargets(preferences.getBoolean("show_all_flow_targets")); //$NON-NLS-1$
		dto.setAllFlowTargetsDefault(false);
		dto.setShowAllBaselines(preferences.getBoolean("show_all_baselines")); //$NON-NLS-1$
		dto.setShowAllBaselinesDefault(true);
		dto.setMaxNumberChangesShownInChangeSet(preferences.getInt("max_changes_per_change_set")); //$NON-NLS-1$
		// These defaults are reported to the caller only; the preference reads above do not fall
		// back to them.
		dto.setMaxNumberChangesShownInChangeSetDefault(1000);
		return dto;
	}
	
	@Override
	public void postSyncViewFilters(ParmsSyncViewFilters parms) {
        // Values are set on the plugin preferences but not explicitly saved here.
        Preferences preferences = FileSystemResourcesPlugin.getDefault().getPluginPreferences();        
        preferences.setValue("show_all_flow_targets", parms.allFlowTargets); //$NON-NLS-1$
        preferences.setValue("show_all_baselines", parms.showAllBaselines); //$NON-NLS-1$
        preferences.setValue("max_changes_per_change_set", parms.maxNumberChangesShownInChangeSet); //$NON-NLS-1$
    }
	
	@Override
    public ChangeSummaryDTO getChangeSummary(ParmsChangeSummary parms, IProgressMonitor monitor) throws TeamRepositoryException {
        return ResourceUtil.getChangeSummary(parms, monitor);
    }

	/**
	 * Converts the given change sets into pending patches and returns the ids of the patches
	 * added. Progress is split 20 fetch, 20 changes, 20 descriptions, 20 patch creation and 10
	 * model update, out of 100.
	 */
	@Override
    public AcceptAsPatchDTO postAcceptAsPatch(ParmsAcceptAsPatch parms, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        // A null reverse or merge flag means false.
        boolean reverse = (parms.reverse == null) ? false : (parms.reverse.booleanValue());
        boolean merge = (parms.merge == null) ? false : (parms.merge.booleanValue());
        SnapshotId context = SyncViewDTOUtil.getSnapshotId(repo, parms.context);
        // Without a snapshot context no path resolver is used.
        IPathResolver pathResolver = (context == null) ? null : SnapshotPathResolver.create(context);
    
        List<ItemId<IChangeSet>> itemIds = ScmRestServiceUtil.createItemIds(parms.changeSetItemIds, IChangeSet.ITEM_TYPE);
        Map<ItemId<IChangeSet>, IChangeSet> changeSets = RepoFetcher.fetchCurrents(repo, itemIds, progress.newChild(20));
        Map<ItemId<IChangeSet>, com.ibm.team.filesystem.common.changemodel.ConfigurationChange> changes = ClientConfigurationChangeFactory.createChanges(repo, changeSets.values(), progress.newChild(20));
        Map<ItemId<IChangeSet>, com.ibm.team.filesystem.common.changemodel.ChangeDescription> descriptions = com.ibm.team.filesystem.rcp.core.internal.changes.model.ConfigurationChangeFactory.getDescriptions(repo, changeSets.values(), progress.newChild(20));
        List<ParsedPatch> toConvert = new ArrayList<ParsedPatch>();
        try {
            if(merge) {
                com.ibm.team.filesystem.common.changemodel.ConfigurationChange netChange = com.ibm.team.filesystem.common.changemodel.ConfigurationChange.merge(changes.values());                
                // With reverse set, both the change and its description are reversed, so the patch
                // undoes the change sets instead of applying them.
                if(reverse) netChange = netChange.reverse();
                // Descriptions are put back into the requested change-set order before merging,
                // since the map from getDescriptions does not guarantee order.
                com.ibm.team.filesystem.common.changemodel.ChangeDescription netDescription = com.ibm.team.filesystem.common.changemodel.ChangeDescription.merge(CollectionUtil.reorderValues(descriptions, itemIds));
                if(reverse) netDescription = netDescription.reverse();
                ParsedPatch netPatch = ParsedPatch.createFromConfigurationChange(netDescription, netChange, pathResolver, progress.newChild(20));
                toConvert.add(netPatch);
            } else {
                // One unit of work per change set, each split into 100 for patch creation. For
                // example, with 4 change sets each one gets a quarter of the 20-unit slice.
                SubMonitor loopProgress = progress.newChild(20).setWorkRemaining(itemIds.size());
                for(ItemId<IChangeSet> next : itemIds) {
                    SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100);
                    // Assumes every requested id was fetched; an id missing from the map would
                    // give null here and fail on reverse or patch creation.
                    com.ibm.team.filesystem.common.changemodel.ConfigurationChange change = changes.get(next);
                    if(reverse) change = change.reverse();
                    com.ibm.team.filesystem.common.changemodel.ChangeDescription description = descriptions.get(next);
                    if(reverse) description = description.reverse();
                    ParsedPatch nextPatch = ParsedPatch.createFromConfigurationChange(description, change, pathResolver, iterationProgress.newChild(100));
                    toConvert.add(nextPatch);    
                }
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    
        PatchModel model = PatchModel.getDefault();
        // The returned ids come from the patches the model actually added, not from toConvert.
        List<Patch> contentChanges = model.addPatches(toConvert, progress.newChild(10));
        List<String> ids = new ArrayList<String>();
        for (Patch next : contentChanges) {
            ids.add(next.getId().getUuidValue());
        }
                
        AcceptAsPatchDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createAcceptAsPatchDTO();
        result.getPendingPatchIds().addAll(ids);
        return result;
    }

	@Override
	public ContentTransferDTO getContentTransfer() {
		ContentTransferDTO dto = FilesystemRestClientDTOresourceFactory.eINSTANCE.createContentTransferDTO();
		// The platform's current thread count serves as the fallback when no value is stored, and
		// is also reported as the default.
		int maxThreadsDefault = SCMPlatform.getMaxContentThreads();
		dto.setMaxThreads(new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").getInt("content_threads", maxThreadsDefault)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dto.setMaxThreadsDefault(maxThreadsDefault);
		// 50 is only reported as a limit; postContentTransfer does not check maxThreads against
		// it.
		dto.setMaxThreadsLimit(50);
		return dto;
	}

	@Override
	public void postContentTransfer(ParmsContentTransfer parms) {
		// The platform is updated immediately, and the value is stored under the key that
		// getContentTransfer reads.
		SCMPlatform.setMaxContentThreads(parms.maxThreads);
		new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").putInt("content_threads", parms.maxThreads); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
}
