package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.ISiloedVersionablePath;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedVersionablePath;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.IChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.LocalChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.RemoteChangeHistoryData;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.SyncReportUtils;
import com.ibm.team.scm.service.internal.utils.VersionableUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server-side SCM operations. Every operation reads through the transaction context held in rtc,
 * and most public calls validate the given synchronization times first.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
                                        IScmHistoryValidationService, IScmConfigurationValidationService {

    private final ScmTransactionContext rtc;

    public ISiloedVersionablePath[] searchWorkspaceForFileByNamePattern(IWorkspaceHandle workspaceLocator,
            IComponentHandle[] components,
            String namePattern, boolean isCaseSensitive, int maxResult,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle progress)
        throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        // Access to the workspace itself is checked before any component is looked at.
        validator.checkReadAccess(workspaceLocator, new IComponentHandle[0]);

        // A null or empty components array means: search all accessible components.
        Map<UUID, ConfigurationHandle> insertionOrderMap = new LinkedHashMap<UUID, ConfigurationHandle>();
        final Map<UUID, ConfigurationHandle> componentIdToConfigurationMap
            = new HashMap<UUID, ConfigurationHandle>();

        if (components == null || (components != null && components.length == 0)) {
            List<Component> componentsList = new ArrayList<Component>();
            
            WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceLocator, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {

                public boolean visit(ComponentEntry ce, Component persistentComponent) throws TeamRepositoryException {
                    // check to make sure this component is managed...
                    if (!validator.validateManagedItem(persistentComponent)) return true;
                    
                    componentsList.add(persistentComponent);
                    
                    rtc.addConfigurationTimeDependency(ce);

                    componentIdToConfigurationMap.put(ce.getComponent().getItemId(), rtc.getConfigForComponentEntry(ce));

                    return true;
                }
                
            });
            
            if (componentIdToConfigurationMap.size() > 1) {
                // With several components, the result follows the order of the visited components
                // rather than the hash order of componentIdToConfigurationMap.
                insertionOrderMap= WorkspaceUtils.reOrderMap(componentsList, componentIdToConfigurationMap);
            } else if (componentIdToConfigurationMap.size() == 1) {
                Map.Entry<UUID, ConfigurationHandle> mapEntry= componentIdToConfigurationMap.entrySet().iterator().next();            
                insertionOrderMap.put(mapEntry.getKey(), mapEntry.getValue());
            }

            componentsList.clear();            
            // Clearing the source map is only correct while insertionOrderMap holds its own
            // entries rather than reading through this map.
            componentIdToConfigurationMap.clear();
        } else {

            List<IComponentHandle> componentHndlList= Arrays.asList(components);
            List<ComponentEntry> componentEntryList= new ArrayList<ComponentEntry>(
                WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceLocator,
                    componentHndlList, rtc));

            if (componentEntryList != null && componentEntryList.size() > 0) {
                for (ComponentEntry ce : componentEntryList) {
                    if (ce != null && ce.getComponent() != null) {
                        componentIdToConfigurationMap.put(ce.getComponent().getItemId(),
                            rtc.getConfigForComponentEntry(ce));
                    }
                }
            }
       
            if (componentHndlList.size() > 1) {
                List<Component> fetchList= rtc.fetchLatest(componentHndlList);
                insertionOrderMap= WorkspaceUtils.reOrderMap(fetchList, componentIdToConfigurationMap);
                fetchList.clear();
            } else if (componentHndlList.size() == 1) {
                Map.Entry<UUID, ConfigurationHandle> mapEntry= componentIdToConfigurationMap.entrySet().iterator().next();            
                insertionOrderMap.put(mapEntry.getKey(), mapEntry.getValue());
            }
        
            componentIdToConfigurationMap.clear();
        }
        
        SearchPattern searchPattern= new SearchPattern(namePattern, isCaseSensitive);
        List<ISiloedVersionablePath> siloedVersionablePathList = new ArrayList<ISiloedVersionablePath>();
        
        int count= maxResult;
        
        for (Map.Entry<UUID, ConfigurationHandle> entry: insertionOrderMap.entrySet()) {
        
            IAncestorReport[] ancestorReportArray= ConfigurationUtils.locateAncestorsByNamePattern(entry.getValue(),
                searchPattern, rtc);
    
            if (ancestorReportArray != null && ancestorReportArray.length > 0) {
                List<ISiloedVersionablePath> compSiloedVersionablePathList= new ArrayList<ISiloedVersionablePath>(
                    ancestorReportArray.length);
            
                for (int i= 0; i < ancestorReportArray.length; i++) {
                    SiloedVersionablePath siloedVersionablePath= VersionableUtils.getSiloedVersionablePathForAncestorReport(ancestorReportArray[i]);
                    // Each path is tagged with the component whose configuration produced it,
                    // built from the map key alone.
                    siloedVersionablePath.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));
                    compSiloedVersionablePathList.add(siloedVersionablePath);
                }
            
                // Sorting must come before truncation and merging: it decides which hits survive
                // the cap, and mergeSortedLists combines two lists already ordered by file name.
                Collections.sort(compSiloedVersionablePathList, new VersionableUtils.SiloedVersionableFileNameComparator());
                // The cap is applied per component in visiting order. An earlier component can
                // fill the result even if a later one has names that sort first. Example: with
                // maxResult 10, a first component with 7 hits leaves count at 3, so a second
                // component with 5 hits adds only its first 3 by file name.
                int minAncestorRptCount= Math.min(ancestorReportArray.length, count);            
                ancestorReportArray= null;
                compSiloedVersionablePathList= compSiloedVersionablePathList.subList(0, minAncestorRptCount);
                if (siloedVersionablePathList.isEmpty()){
                    siloedVersionablePathList.addAll(compSiloedVersionablePathList);
                }
                else {
                    siloedVersionablePathList = VersionableUtils.mergeSortedLists(siloedVersionablePathList, compSiloedVersionablePathList);
                }
                // The count must be reduced before the clear on the next line, because clearing
                // the view empties it and its size would then read as zero.
                count -= compSiloedVersionablePathList.size();
                compSiloedVersionablePathList.clear();

                // Stop once the quota is used up. With maxResult 0 the first component that has
                // hits adds nothing and ends the loop, so an empty array is returned.
                if (!(count > 0 && siloedVersionablePathList.size() < maxResult)) {
                    break;
                }
            }
        }
        
        if (!siloedVersionablePathList.isEmpty()) {
            // Merging can leave more than maxResult entries, so the result is trimmed again here.
            return (siloedVersionablePathList.size() <= maxResult) ? 
                siloedVersionablePathList.toArray(new ISiloedVersionablePath[siloedVersionablePathList.size()]):
                siloedVersionablePathList.subList(0, maxResult)
                    .toArray(new ISiloedVersionablePath[maxResult]);
        } else {
            return new ISiloedVersionablePath[0];
        }
    }

    private IFolderHandle getRootFolderFromConfig(ConfigurationHandle configHandle) throws TeamRepositoryException, InternalRepositoryException {
		IVersionableHandle[] allParentlessItems = internalRetrieveChildHandlesFromConfig( configHandle, null, rtc );
		// The configuration must have exactly one parentless item, and it must be a folder.
		// Anything else is logged and thrown as an internal error.
		if( allParentlessItems.length > 1 || !(allParentlessItems[0].getItemType().equals( IFolder.ITEM_TYPE ))) {
		    InternalRepositoryException ire = new InternalRepositoryException("Multiple or invalid root for component in workspace");
		    rtc.getLog().error(LogMessageUtil.getIREMessage(), ire);
		    throw ire;
		}
		IFolderHandle root = (IFolderHandle) allParentlessItems[0];
		return root;
	}
    
    

    private FolderEntryReport [] internalBasicChildEntries(ConfigurationHandle configHandle,
            List<? extends IFolderHandle> folderHandles) throws TeamRepositoryException {
        final IVersionablePermissionProvider vpp= VersionablePermissionsProvider.createFor(rtc);
        // Step 1: base the result structure on which of the given folders we can read...
        IComponentHandle component = VersionablePermissionsProvider.getComponent(rtc, configHandle);
        boolean [] accessible = vpp.validateForRead(rtc, component, folderHandles.toArray(new IVersionableHandle[folderHandles.size()]));
        // Example: 30 folders give a capacity of 40, which holds 30 entries under the default 0.75
        // load factor.
        Map<UUID, Map<String, IVersionableHandle>> childMap= new HashMap<UUID, Map<String, IVersionableHandle>>((int) (folderHandles.size() / 0.75)); // initial capacity chosen to avoid map resizing
        for (int i = 0; i < folderHandles.size(); ++i) {
            IFolderHandle folder = folderHandles.get(i);
            if (accessible[i])
                childMap.put(folder.getItemId(), new HashMap<String, IVersionableHandle>());
        }
        
        // Step 2: get the state selections of the children of the given folders.
        Collection<StateSelection> selections  = ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig( configHandle, folderHandles, rtc );
        List<IVersionableHandle> children= new ArrayList<IVersionableHandle>(selections.size());
        for (StateSelection selection : selections) {
            // Children of unreadable folders find no map and are never collected or
            // permission-checked.
            Map<String, IVersionableHandle> map = childMap.get(selection.getParent());
            if (map != null) { // selection.getParent() is one of the folders for which we want children
                children.add(selection.getItem());
                VersionableHandle h = SCMItemUtil.newVersionableHandle(selection.getItem(), false);
                h.setStateId(selection.getState());
                // Entries are keyed by name, so two selections with the same name under one folder
                // keep only the last.
                map.put(selection.getName(), h); 
            }
        }

        // Step 3: determine which of the children we can read...
        CompatibilityUtil.checkItems(children.toArray(new IVersionableHandle[children.size()]));
        boolean [] accessibleChildren = vpp.validateForRead(rtc, component, children.toArray(new IVersionableHandle[children.size()]));
        Set<UUID> inaccessible = new HashSet<UUID>();
        // accessibleChildren lines up index for index with the children list built in Step 2.
        for (int i = 0; i < accessibleChildren.length; ++i) {
            boolean isAccessible = accessibleChildren[i];
            if (!isAccessible) 
                inaccessible.add(children.get(i).getItemId());
        }

        // Step 4: compute result for uninitialized folders...
        List toFetch = new ArrayList();
        for (IFolderHandle folder : folderHandles) {
            // Only readable folders with no collected children are checked again. A readable
            // folder that has a state but no children still gets an empty report.
            if (childMap.get(folder.getItemId()) != null && childMap.get(folder.getItemId()).isEmpty()) {
                toFetch.add(folder);
            }
        }
        if(!toFetch.isEmpty()){
            selections = internalRetrieveStateSelectionsForItems( configHandle, toFetch, rtc ).values();
            for (StateSelection selection : selections) {
                // A folder with no state in the configuration gets a null map, so Step 5 leaves
                // its report null.
                if (selection.getState() == null)
                    childMap.put(selection.getItem().getItemId(), null);
            }
        }
        
        // Step 5: build the reports, leaving out inaccessible children. Folders that are
        // not readable or not initialized get no report.
        FolderEntryReport [] result = new FolderEntryReport[folderHandles.size()];
        int i = 0;
        for (IFolderHandle folder : folderHandles) {
            Map<String, IVersionableHandle> folderChildMap = childMap.get(folder.getItemId());
            if (folderChildMap != null) {
                result[i] = ScmDtoFactory.eINSTANCE.createFolderEntryReport();
                final Map<String, IVersionableHandle> accessibleChildMap = new HashMap<String, IVersionableHandle>();
                for (Map.Entry<String, IVersionableHandle> entry : folderChildMap.entrySet()) 
                    if (!inaccessible.contains(entry.getValue().getItemId()))
                        accessibleChildMap.put(entry.getKey(), entry.getValue());
                result[i].getEntries().putAll(accessibleChildMap);
            }
            ++i;
        }
        return result;
    }

	public static final Versionable internalRetrieveItemFromConfig(ConfigurationHandle configHandle, VersionableHandle versionableItemHandle,
			String[] properties, ScmTransactionContext rtc) throws TeamRepositoryException {
		Map stateSelections= internalRetrieveStateSelectionsForItems(configHandle, Collections.singletonList(versionableItemHandle), rtc);
		UUID itemId = versionableItemHandle.getItemId();
		StateSelection sel = (StateSelection) stateSelections.get(itemId);
		// Returns null when the configuration selects no state for the item, including when the
		// item is not in the configuration at all.
		if (sel != null && sel.getState() != null) {
		    UUID itemStateId = sel.getState();
			VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(versionableItemHandle, true);
			stateHandle.setStateId(itemStateId);
			Versionable result = (Versionable)rtc.scmItemService().fetchStateTrusted(stateHandle, properties);
			return result;
		}
		return null;
	}

	public IAncestorReport[] configurationLocateAncestors(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
		// The cast through Object compiles whatever basicLocateAncestors declares. It succeeds at
		// run time only if the returned array really is an IAncestorReport array.
		return (IAncestorReport [])(Object)ConfigurationUtils.basicLocateAncestors(configHandle, versionableItemHandles, rtc);
	}

	@Override
	public IVersionableHandle configurationResolvePath(ServiceConfigurationProvider configurationProvider, IFolderHandle folderHandle, String[] names,
					ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configurationProvider);
		return internalBasicResolvePath(configHandle, folderHandle, names, rtc);
	}

	private static IVersionableHandle internalBasicResolvePath(ConfigurationHandle configHandle,
			IFolderHandle folderHandle, String[] names, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		// Strategy: iteratively descend tree
		IFolderHandle  parentFolderHandle = folderHandle;
		int pIndex = 0;
		while (true) {
			Map parentAndChildTable = internalRetrieveStateSelectionsForItemsAndChildren(configHandle, Collections.singletonList(parentFolderHandle), Collections.EMPTY_LIST, rtc);
			StateSelection parentSel = (StateSelection) parentAndChildTable.get(parentFolderHandle.getItemId());
			// A folder that is absent from the configuration or has no state resolves to null at
			// any depth.
			if (parentSel == null || parentSel.getState() == null)
				return null;
			// An empty names array resolves to the starting folder with its current state.
			if (pIndex == 0 && names.length == 0) {
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(parentFolderHandle, false);
				stateHandle.setStateId(parentSel.getState());
				return stateHandle;
			}
			String childName = names[pIndex];
			VersionableHandle childHandle = null;
			UUID childState = null;
			for (Iterator it = parentAndChildTable.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				StateSelection childSel = (StateSelection) entry.getValue();
				// Matching on the parent id as well keeps the parent's own entry in the table from
				// matching a child name.
				if (childName.equals(childSel.getName()) && parentFolderHandle.getItemId().equals(childSel.getParent())) {
					childHandle = (VersionableHandle) childSel.getItem();
					childState = childSel.getState();
					break;
				}
			}
			if (childHandle == null)
				return null;
			// The last name resolves to the child itself, paired with the state its parent
			// selects. Example: for names {"a", "b"} the first pass finds a and descends, and the
			// second returns b inside a.
			if (pIndex == names.length - 1) {
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(childHandle, false);
				stateHandle.setStateId(childState);
				return stateHandle;
			}
			// Intermediate names may only pass through items of the same type as the starting
			// folder. Any other item ends the walk with null. Only the last name may resolve to
			// another type.
			if (!childHandle.getItemType().equals(folderHandle.getItemType())) // descend only into items of the starting folder's type
				return null;
			parentFolderHandle = (IFolderHandle) childHandle;
			pIndex++;
		}
	}


    public IChangeHistorySyncReport compareBaselines(IBaselineHandle baselineHandle, IBaselineHandle otherBaselineHandle,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle progress) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        IScmReadAccessValidator validator= ReadAccessUtils.getFactory().getValidator(rtc);

        // Read access to both baselines is checked before any history is compared.
        Baseline baseline = validator.checkReadAccess(baselineHandle);
        Baseline otherBaseline = validator.checkReadAccess(otherBaselineHandle);

        return ScmServiceInternal.this.compareChangeHistories(ServiceHistoryProvider.FACTORY.create(baseline),
            ServiceHistoryProvider.FACTORY.create(otherBaseline), null, null, null);
    }
    
    public IChangeHistorySyncReport compareChangeHistories(ServiceHistoryProvider localHistoryProvider,
            ServiceHistoryProvider remoteHistoryProvider, RemoteRepoDescriptor remoteRepoDescriptor,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle progress)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        ChangeHistorySyncReport report= (ChangeHistorySyncReport) ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
        report.setCompareFlags(0);

        String localHistoryHandle = HistoryGraphUtil.getGraphNodeId(localHistoryProvider, rtc);
        LocalChangeHistoryData localData = new LocalChangeHistoryData(localHistoryHandle, null, rtc);
        IChangeHistoryData remoteData;
        // Without a remote repository descriptor, both histories are read locally from this
        // repository.
        if (remoteRepoDescriptor == null) {
            String remoteHistoryHandle = HistoryGraphUtil.getGraphNodeId(remoteHistoryProvider, rtc);
            remoteData = new LocalChangeHistoryData(remoteHistoryHandle, null, rtc);
        } else {
            remoteData = new RemoteChangeHistoryData(remoteHistoryProvider, remoteRepoDescriptor, rtc);
        }
        try {
            ChangeHistoryComparisonResult result = ChangeHistoryUtils.findUniqueEntriesInChangeHistories(localData, remoteData, 0);
            ComponentHandle localComponent = (ComponentHandle) localData.getComponentHandle();
            ComponentHandle remoteComponent = (ComponentHandle) remoteData.getComponentHandle();
            // For the same component, incoming and outgoing change sets go under one entry.
            // Otherwise outgoing sets are reported under the local component and incoming ones
            // under the remote.
            if (localComponent.sameItemId(remoteComponent)) {
                SyncReportUtils.appendToSyncReport(report, localComponent, result.getIncomingChangeSets(), result.getOutgoingChangeSets());
            } else {
                SyncReportUtils.appendToSyncReport(report, localComponent, Collections.EMPTY_LIST, result.getOutgoingChangeSets());
                SyncReportUtils.appendToSyncReport(report, remoteComponent, result.getIncomingChangeSets(), Collections.EMPTY_LIST);
            }
            // Each component is added to its list at most once.
            if (!ItemUtil.itemInCollection(localComponent, report.getLocalComponents()))
                report.getLocalComponents().add(localComponent);
            if (!ItemUtil.itemInCollection(remoteComponent, report.getRemoteComponents()))
                report.getRemoteComponents().add(remoteComponent);
            return report;
        } finally {
            remoteData.dispose();
            localData.dispose();
        }
    }
}
