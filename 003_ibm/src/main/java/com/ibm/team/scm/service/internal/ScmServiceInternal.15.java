package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntry;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.RepositoryProgressMonitor;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.operations.SnapshotCompareCommonCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.SnapshotCompareCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.WsCompareCommonCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.WsCompareCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.FoldersBaselineMapUtility;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every call works through the transaction context rtc, which supplies fetches, locks, the cache
 * and time dependencies.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

	private final ScmTransactionContext rtc;

	/**
	 * Request locks and load components for the provided change sets and baselines. After this
	 * the cache contains up-to-date versions of the provided change sets and the components.
	 * Note that caller must make sure that the change sets and the baselines passed as arguments
	 * do not get updated to stay constant. If change sets or baselines could change then you
	 * would need to reload them from the cache.
	 * 
	 * @param ws Target workspace. Error if null.
	 * @param lockActiveChangeSets true if active change sets should be locked. Otherwise lock neither active nor inactive changes 
	 * @param changeSets Array of change sets to lock. Error if null.
	 * @param baselines Array of baselines to lock. Error if null.
	 * @return List of components of the provided change sets and baselines.
	 * @throws TeamRepositoryException Thrown if failed anything or otherwise erroneous situation has happened.
	 */
	private List<IComponentHandle> lockComponentsForChangesetsAndBaselines(IWorkspaceHandle ws, boolean lockActiveChangeSets,
			IChangeSetHandle[] changeSets, IBaselineHandle... baselines) throws TeamRepositoryException {
		// A null source workspace means only the target workspace is locked.
		return lockComponentsForChangesetsBaselines(ws, null, lockActiveChangeSets, changeSets, baselines);
	}

	/**
	 * Request locks and load components for the provided change sets and baselines. After this
	 * the cache contains up-to-date versions of the provided change sets and the components.
	 * Note that caller must make sure that the change sets and the baselines passed as arguments
	 * do not get updated to stay constant. If change sets or baselines could change then you
	 * would need to reload them from the cache.
	 * 
	 * @param ws Target workspace. Error if null.
	 * @param optionalSourceWorkspace Optional source workspace from which items are copied.
	 * @param lockActiveChangeSets true if active change sets should be locked. Otherwise lock neither active nor inactive changes 
	 * @param changeSets Array of change sets to lock. Error if null.
	 * @param baselines Array of baselines to lock. Error if null.
	 * @return List of components of the provided change sets and baselines.
	 * @throws TeamRepositoryException Thrown if failed anything or otherwise erroneous situation has happened.
	 */
	private List<IComponentHandle> lockComponentsForChangesetsBaselines(IWorkspaceHandle ws, IWorkspaceHandle optionalSourceWorkspace,
			boolean lockActiveChangeSets, IChangeSetHandle[] changeSets, IBaselineHandle... baselines)
				throws TeamRepositoryException {
		return lockComponentsForChangesetsBaselines(rtc, ws, optionalSourceWorkspace, lockActiveChangeSets, changeSets, baselines);
	}
	
	/**
	 * Request locks and load components for the provided change sets and baselines. After this
	 * the cache contains up-to-date versions of the provided change sets and the components.
	 * Note that caller must make sure that the change sets and the baselines passed as arguments
	 * do not get updated to stay constant. If change sets or baselines could change then you
	 * would need to reload them from the cache.
	 * 
	 * @param rtc context for server side operation
	 * @param ws Target workspace. Error if null.
	 * @param optionalSourceWorkspace Optional source workspace from which items are copied.
	 * @param lockActiveChangeSets true if active change sets should be locked. Otherwise lock neither active nor inactive changes 
	 * @param changeSets Array of change sets to lock. Error if null.
	 * @param baselines Array of baselines to lock. Error if null.
	 * @return List of components of the provided change sets and baselines.
	 * @throws TeamRepositoryException Thrown if failed anything or otherwise erroneous situation has happened.
	 */
	public static List<IComponentHandle> lockComponentsForChangesetsBaselines(ScmTransactionContext rtc, IWorkspaceHandle ws, IWorkspaceHandle optionalSourceWorkspace,
			boolean lockActiveChangeSets, IChangeSetHandle[] changeSets, IBaselineHandle... baselines)
				throws TeamRepositoryException {
        
		// Null arguments are rejected before any fetch or lock happens.
		if (ws == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (changeSets == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (baselines == null) throw new TeamRepositoryException(new IllegalArgumentException());
		
		// the lists and arrays are copied to prevent getting modified during our processing
		List<IItemHandle> items = new ArrayList<IItemHandle>(changeSets.length + baselines.length);
		items.addAll(Arrays.asList(changeSets));
		items.addAll(Arrays.asList(baselines));
		
		// collect the different components
		Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
		List<IChangeSetHandle> csToLock = null;

		// fetch in batches of 2048 items
        int left = items.size();
        int i = 0;
        while (left > 0) {
			// Fetches at most 2048 items per call. For example, 5000 items give the sublists
			// 0-2047, 2048-4095 and 4096-4999, the last of size 904. Empty inputs skip the loop,
			// so lock still runs, with no components.
			int from = i * 2048;
        	int size = Math.min(2048, left);
        	List<Item> fetched = rtc.fetchLatest(items.subList(from, from+size));
			for (Item item : fetched) {
        		// Anything fetched that is not a change set is cast to IBaseline, so the inputs
        		// must be only change sets or baselines. Components are keyed by item id, so ten
        		// change sets in one component yield one entry.
        		if (item instanceof IChangeSetHandle) {
        			IChangeSet c = (IChangeSet) item;
        			components.put(c.getComponent().getItemId(), c.getComponent());
        			// csToLock stays null when locking is off or no active change set was found,
        			// and null is what lock then receives.
        			if (lockActiveChangeSets && c.isActive()) {
            			if (csToLock == null) {
            				csToLock = new ArrayList<IChangeSetHandle>();
            			}
            			csToLock.add(c);
            		}
        		} else {
        			IBaseline b = (IBaseline) item;
        			components.put(b.getComponent().getItemId(), b.getComponent());
        		}
        	}
        	left -= size;
       		i++;
        }
        
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        toLock.put(ws, components.values());
		if (optionalSourceWorkspace != null) {
        	// The source workspace is locked on the same components as the target.
        	toLock.put(optionalSourceWorkspace, components.values());
		}
        rtc.lock(null, toLock, null, csToLock, null, null);
        
        // remove supplied items from the cache
        for (IItemHandle h : items) {
        	// Evicts the copies fetched above, which were read before the locks were taken.
        	rtc.removeFromCache(h);
        }

        return new ArrayList<IComponentHandle>(components.values());
    }

    public IComponentHandle[] getComponentsContainingVersionable(IWorkspaceHandle workspaceHandle, IVersionableHandle versionableItemHandle,
    	ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

		// An empty component array checks read access to the workspace only. Components the caller
		// cannot read are skipped below rather than reported as errors.
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[] {});

		List<IComponentHandle> result = new ArrayList<IComponentHandle>();
		// The workspace, and below each component entry that is read, become time dependencies of
		// this result.
		rtc.addWorkspaceTimeDependency(rtc.fetchLatest(workspaceHandle));
		List<ComponentEntryHandle> entryHandles = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc));
		List<ComponentEntry> entries = rtc.fetchLatest(entryHandles);

		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		for (ComponentEntry entry: entries) {
			if (!validator.validateManagedItems(new IManagedItem[] {rtc.fetchLatest(entry.getComponent())})[0]) {
				continue;
			}
			rtc.addChangeHistoryTimeDependency(entry);
			ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(entry);
        	Map stateSelections = internalRetrieveStateSelectionsForItems(
        		configHandle, Collections.singletonList(versionableItemHandle), rtc);

        	UUID itemId = versionableItemHandle.getItemId();
        	StateSelection sel = (StateSelection) stateSelections.get(itemId);			
			// A component counts only when the versionable has a selected state in that
			// component's configuration.
			if (sel != null && sel.getState() != null) {
				result.add(entry.getComponent());
			}
		}
		
		return result.toArray(new IComponentHandle[result.size()]);
    }

	public IRepositoryProgressMonitor saveProgress(IRepositoryProgressMonitor monitor)
		throws TeamRepositoryException {
		
		RepositoryProgressMonitor progressMonitor = null;
        try {
            RepositoryProgressMonitor oldMonitor = (RepositoryProgressMonitor) rtc.repositoryItemService().fetchItem(monitor, IRepositoryItemService.COMPLETE);
			
			RepositoryProgressMonitor newMonitor = ScmFactory.eINSTANCE.createRepositoryProgressMonitor();
            newMonitor.setWorkingCopy(true);
            newMonitor.setItemId(monitor.getItemId());
            // Chains the new state to the stored one. The created time is carried over, so it
            // keeps the value from the first save.
            newMonitor.setPredecessor(oldMonitor.getStateId());
            
            // Cancellation sticks. A caller that has cancelled keeps the stored message. A caller
            // that has not cancelled sets its own message but keeps the stored cancelled flag, so
            // a later save cannot clear an earlier cancel.
            if(monitor.isCancelled()) {
                newMonitor.setCancelled(true);
                newMonitor.setMessage(oldMonitor.getMessage());
            } else {
                newMonitor.setMessage(monitor.getMessage());
                newMonitor.setCancelled(oldMonitor.isCancelled());
            }
            newMonitor.setCreated(oldMonitor.getCreated());

			progressMonitor = newMonitor;
        } catch (ItemNotFoundException e) {
        	// A monitor known to be deleted is not recreated, and the caller gets null.
        	if (rtc.getScmMediator().isProgressMonitorDeleted(monitor)) {
        		return null;
        	}

			// With no stored monitor, a fresh one is built without a predecessor.
			RepositoryProgressMonitor newMonitor = ScmFactory.eINSTANCE.createRepositoryProgressMonitor();
            newMonitor.setWorkingCopy(true);
            newMonitor.setItemId(monitor.getItemId());
            
            if(monitor.isCancelled()) {
                newMonitor.setCancelled(true);
                newMonitor.setMessage(newMonitor.getMessage());
            } else {
                newMonitor.setMessage(monitor.getMessage());
                newMonitor.setCancelled(false);
            }

			progressMonitor = newMonitor;
        }

		return doSaveProgress(progressMonitor);		
	}

    private IRepositoryProgressMonitor doSaveProgress(IRepositoryProgressMonitor monitor)
		throws TeamRepositoryException {
	
        RepositoryProgressMonitor mon = (RepositoryProgressMonitor)monitor;
        // Only a monitor in its initial state gets the application-managed context and the
        // transaction time as its creation time.
        if(mon.isInitialState()) {
            mon.setContextId(IContext.APPLICATION_MANAGED);
            mon.setCreated(rtc.getTransactionTime());
        }
        
        IRepositoryProgressMonitorHandle monitorHandle = (IRepositoryProgressMonitorHandle)rtc.repositoryItemService().saveItemInTxn(monitor);
        
        // Fetches the saved item back, so the caller gets the complete stored state rather than
        // the working copy.
        return (IRepositoryProgressMonitor)rtc.repositoryItemService().fetchItem(monitorHandle, IRepositoryItemService.COMPLETE);
	}

	public IUpdateReport compareWorkspaceConfigurations(IWorkspaceHandle sourceWorkspace, IWorkspaceHandle targetWorkspace,
			IComponentHandle[] componentsToConsider, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(sourceWorkspace, new IComponentHandle[] {});
		validator.checkReadAccess(targetWorkspace, new IComponentHandle[] {});
		Workspace local = WorkspaceUtils.retrieve(sourceWorkspace, rtc);
		Workspace remote = WorkspaceUtils.retrieve(targetWorkspace, rtc);
		rtc.addWorkspaceTimeDependency(local);
		rtc.addWorkspaceTimeDependency(remote);
		// Only null selects the comparison of common components. An empty array goes to the
		// per-component operation with an empty list.
		if (componentsToConsider == null) {
			ScmServiceOperation op = new WsCompareCommonCompConfigurationsOperation(sourceWorkspace, targetWorkspace, rtc);
			return (IUpdateReport) op.run(monitor);
		}
		ScmServiceOperation op = new WsCompareCompConfigurationsOperation(sourceWorkspace, targetWorkspace, Arrays.asList(componentsToConsider), rtc);
		return (IUpdateReport) op.run(monitor);
	}

	public IUpdateReport compareBaselineSetConfigurations(IBaselineSetHandle sourceBaselineSet, IBaselineSetHandle targetBaselineSet,
			IComponentHandle[] componentsToConsider, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(sourceBaselineSet);
		validator.checkReadAccess(targetBaselineSet);
		// Here both null and an empty array compare the components common to both baseline sets.
		if (componentsToConsider == null || componentsToConsider.length == 0) {
			ScmServiceOperation op = new SnapshotCompareCommonCompConfigurationsOperation(sourceBaselineSet, targetBaselineSet, rtc);
			return (IUpdateReport) op.run(monitor);
		}
		ScmServiceOperation op = new SnapshotCompareCompConfigurationsOperation(sourceBaselineSet, targetBaselineSet, Arrays.asList(componentsToConsider), rtc);
		return (IUpdateReport) op.run(monitor);
	}

	public IComponentHandle[] getComponentsForWorkspace(IWorkspaceHandle workspace, ISynchronizationTimes[] times)
			throws TeamRepositoryException {
		validateSyncTimes(times);
		Workspace local = WorkspaceUtils.retrieve(workspace, rtc);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(local, new IComponentHandle[] {});
		rtc.addWorkspaceTimeDependency(local);
		List<IComponentHandle> components = new ArrayList<IComponentHandle>(WorkspaceUtils.findComponentsInWorkspace(local, rtc));
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Components the caller cannot read are left out instead of failing the call.
		components = validator.filterForReadAccess(components);
        return components.toArray(new IComponentHandle[components.size()]);
	}
	
	public IBaseline[] getMostRecentBaselinesAffecting(IWorkspaceHandle workspace, IComponentHandle component, IFolderHandle[] folders,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.addWorkspaceTimeDependency(rtc.fetchLatest(workspace));
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[] {component});
        
    	ComponentEntry currentComponentEntry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
    	if (currentComponentEntry == null) {
    		ComponentUtils.throwNotInWorkspaceException(component, rtc);
    		return null;
    	}
    	rtc.addChangeHistoryTimeDependency(currentComponentEntry);
    	
    	IBaselineHandle latestBaseline = currentComponentEntry.getBasis();
    	
    	HistoricEntry currentBasisEntry = rtc.fetchHistoricBasisEntry(currentComponentEntry, currentComponentEntry.getIndex());
    	// if currentBasisEntry is null, then currentComponentEntry is the current basis and the latest index is currentComponentEntry's history index
    	long currentBasisIndex = (currentBasisEntry != null) ? currentBasisEntry.getIndex() : currentComponentEntry.getHistoricEntryIndex();
    	
    	ConfigurationHandle configForChangeHistory = rtc.getConfigForComponentEntry(currentComponentEntry);
    	Map stateSelections = internalRetrieveStateSelectionsForItems(configForChangeHistory, Arrays.asList(folders), rtc);
    	
    	FoldersBaselineMapUtility.cleanupPhantoms(rtc, configForChangeHistory, workspace, component, folders);

    	// keep tracks of the folders whose changesets have potentially changed
    	Map<UUID, FolderLastModifiedInWorkspaceEntry> potentiallyChangedFolders = new HashMap<UUID, FolderLastModifiedInWorkspaceEntry>();
    	// baselines to fetch, by item id
    	Map<UUID, IBaselineHandle> baselinesToFetch = new HashMap<UUID, IBaselineHandle>();
    	// entities in the current component entry's basis history that we need to fetch in order to determine whether a change affected the given folder
    	Set<Long> historicEntriesToFetch = new HashSet<Long>();
    	// get the baseline handles for the entities that we need to fetch
    	Map<Long, IBaselineHandle> indexToHistoricBases = new HashMap<Long, IBaselineHandle>();
    	
    	// Seeded with the current basis, so folders without a tracked entry, and folders that
    	// changed, resolve against it.
    	baselinesToFetch.put(latestBaseline.getItemId(), latestBaseline);
    	    	
    	for (int i = 0; i < folders.length; i++) {
    		IFolderHandle folderHandle = folders[i];
    		UUID itemId = folderHandle.getItemId();
        	StateSelection sel = (StateSelection) stateSelections.get(itemId);			
			// A folder with no state in the current configuration fails the whole call. The
			// message names its path when one can be found; otherwise the unresolved path is
			// logged before throwing.
			if (sel == null || sel.getState() == null) {
				String pathOrNull = ConfigurationUtils.getPathOrNull(configForChangeHistory, folderHandle, rtc);
				if (pathOrNull != null) {
					throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmServiceInternal.14"), pathOrNull, new Object[0])); //$NON-NLS-1$
				}
				ItemNotFoundException tre = new ItemNotFoundException(Messages.getString("ScmServiceInternal.31"), folderHandle); //$NON-NLS-1$
				ConfigurationUtils.logUnknownPath(tre, configForChangeHistory, folderHandle, rtc);
				throw tre;
			}
    		// fetch the currently associated entry for the folder from the db
    		FolderLastModifiedInWorkspaceEntry entry = FoldersBaselineMapUtility.fetchPreviousBaseline(rtc, workspace, component, folderHandle);
			// With no entry for the folder itself, the parent's entry is used and stored for this
			// folder with the same indices, so later calls find it directly.
			if (entry == null) {
				// try parent folder
				entry = FoldersBaselineMapUtility.fetchParentPreviousBaseline(rtc, ServiceConfigurationProvider.FACTORY.create(configForChangeHistory), this, workspace, component, folderHandle);
				if (entry != null) {
					FoldersBaselineMapUtility.addEntry(rtc, workspace, component, folderHandle, entry.getHistoricBasisIndex(), entry.getLastComparedHistoricBasisIndex());
				}
			}
    		// Still no entry: the current basis index is recorded as both the basis and the
    		// last-compared index, and the answer is the current basis.
    		if (entry == null) {
           	    FoldersBaselineMapUtility.addEntry(rtc, workspace, component, folderHandle, currentBasisIndex, currentBasisIndex);
        	   	baselinesToFetch.put(latestBaseline.getItemId(), latestBaseline);
    		} else {
    			potentiallyChangedFolders.put(itemId, entry);
    			// Every tracked entry queues its basis index, so the later lookups by
    			// getHistoricBasisIndex can find a baseline for it.
    			historicEntriesToFetch.add(entry.getHistoricBasisIndex());
    			// The folder was already compared against the current basis, so no comparison
    			// baseline is needed, only the one at its basis index.
    			if (entry.getHistoricBasisId() == null && entry.getLastComparedHistoricBasisIndex() == currentBasisIndex) {
    				continue;
    			} else if (entry.getHistoricBasisId() != null) {
    				IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(entry.getHistoricBasisId(), null);
    				baselinesToFetch.put(entry.getHistoricBasisId(), bh);
    			} else {
    				// Baseline of the last-compared history index. It is kept by index so it is
    				// not looked up again below.
    				HistoricEntry historicEntry = rtc.fetchHistoricEntry(currentComponentEntry, entry.getLastComparedHistoricBasisIndex());
    				IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(historicEntry.getBasisId(), null);
    				indexToHistoricBases.put(historicEntry.getIndex(), bh);
    				baselinesToFetch.put(bh.getItemId(), bh);
    			}
    		}
    	}
    	if (historicEntriesToFetch.size() > 0) {
    		// Indexes already resolved are dropped, and the rest are read from the change history
    		// in one call.
    		historicEntriesToFetch.removeAll(indexToHistoricBases.keySet());
    		if (historicEntriesToFetch.size() > 0) {
    			indexToHistoricBases.putAll(ChangeHistoryUtils.getBaselinesFromHistory(currentComponentEntry, historicEntriesToFetch, rtc));
    		}
    		for (IBaselineHandle baselineHandle : indexToHistoricBases.values()) {
    			baselinesToFetch.put(baselineHandle.getItemId(), baselineHandle); 			
    		}
    	}
       	Map<UUID, Baseline> baselineMap = Collections.emptyMap();
    	if (baselinesToFetch.size() > 0) {
        	List<IBaselineHandle> toFetch = new ArrayList<IBaselineHandle>(baselinesToFetch.values());
        	baselinesToFetch.clear();
        	List<Baseline> baselines = rtc.fetchLatest(toFetch);
        	baselineMap = new HashMap<UUID, Baseline>();
        	for (Baseline b : baselines) {
        		baselineMap.put(b.getItemId(), b);
        	}
        }
    	IBaseline[] result = new IBaseline[folders.length];
	   	for (int folderIndex = 0; folderIndex < folders.length; folderIndex++) {
    		IFolderHandle currentFolder = folders[folderIndex];
    		UUID itemId = currentFolder.getItemId();
    		FolderLastModifiedInWorkspaceEntry entry = potentiallyChangedFolders.get(itemId);
    		// Three cases follow: no tracked entry, an entry already compared against the current
    		// basis, and an entry that must be compared again.
    		if (entry == null) {
    			// same basis as the workspace component
    			result[folderIndex] = baselineMap.get(latestBaseline.getItemId());
    		} else if (entry.getHistoricBasisId() == null && entry.getLastComparedHistoricBasisIndex() == currentBasisIndex) {
    			// For example, with an entry basis index of 7 and a current basis index of 9, the
    			// answer is the baseline recorded at history index 7.
    			if (entry.getHistoricBasisIndex() == currentBasisIndex) {
    				result[folderIndex] = baselineMap.get(latestBaseline.getItemId());
    			} else {
    				IBaselineHandle handle = indexToHistoricBases.get(entry.getHistoricBasisIndex());
    				result[folderIndex] = baselineMap.get(handle.getItemId());
    			}
    		} else {
    			UUID baselineId = null;
    			if (entry.getHistoricBasisId() != null) {
    				baselineId = entry.getHistoricBasisId();
    			} else {
    				baselineId = indexToHistoricBases.get(entry.getLastComparedHistoricBasisIndex()).getItemId();
    			}
    			Baseline lastComparedBaseline = baselineMap.get(baselineId);
    			// Compares the folder against the last-compared baseline to decide whether it
    			// changed since that baseline.
    			boolean changed = FoldersBaselineMapUtility.hasFolderChanged(rtc, this, workspace, component, currentComponentEntry, lastComparedBaseline, entry.getFolder(), monitor);
    			if (!changed) {
    				// Unchanged with no basis id: the answer stays the entry's basis, and the
    				// last-compared index moves to the current one, so the next call takes the
    				// short path above. An entry with a basis id is answered from that baseline
    				// and left as it is.
    				if (entry.getHistoricBasisId() == null) {
    					baselineId = indexToHistoricBases.get(entry.getHistoricBasisIndex()).getItemId();
    					result[folderIndex] = baselineMap.get(baselineId);
    					FoldersBaselineMapUtility.updateEntry(rtc, entry, entry.getHistoricBasisIndex(), currentBasisIndex);
    				} else {
	    				result[folderIndex] = lastComparedBaseline;
    				}
    			} else {
    				// Changed: the answer is the current basis, and the entry is reset to the
    				// current index for both values.
    				result[folderIndex] = baselineMap.get(currentComponentEntry.getBasis().getItemId());
    				FoldersBaselineMapUtility.updateEntry(rtc, entry, currentBasisIndex, currentBasisIndex);
    			}
    		}
    	}
    	return result;
	}
}
