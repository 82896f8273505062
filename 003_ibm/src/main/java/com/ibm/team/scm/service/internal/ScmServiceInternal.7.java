package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentizedAncestorReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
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

    private WorkspaceItemListResult createBaselineHierarchy(
            IWorkspaceHandle workspaceHandle, 
            IComponentHandle rootComponent,
            String baselineName, 
            String comment, 
            WorkspaceRefreshParameter currentState, 
            ISynchronizationTimes[] syncTimes, 
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        Map<UUID, IComponentHandle> componentsForBaselines = new HashMap<UUID, IComponentHandle>();

        Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = (Map) Collections.singletonMap(workspaceHandle, null);
        // The workspace is locked before the refresh parameter is built and before any state is
        // read, so the baselines and the refresh below see the same locked state.
        rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked, Collections.EMPTY_LIST, true);

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                workspaceHandle, currentState, null, false, rtc);

        toLock = null;

        // Read access is checked for the root component as well as the workspace. The other entry
        // points pass an empty array and check only the workspace.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[]{rootComponent});
        validateSyncTimes(syncTimes);

        List<IChangeSet> closed = new ArrayList<IChangeSet>();

        Baseline topBaseline = BaselineUtils.createBaselineHierarchy(workspaceHandle, rootComponent, baselineName,
                comment, currentState, monitor, closed, HistoricEntry.OperationKind.CREATE_BASELINE, rtc, componentsForBaselines);

        // Items go in a fixed order: the top baseline first, then the change sets closed while
        // creating the hierarchy.
        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        result.getItems().add(topBaseline);
        result.getItems().addAll(closed);
        List<IComponentHandle> baselineComponentsList = new ArrayList<IComponentHandle>();
        baselineComponentsList.addAll(componentsForBaselines.values());
        // Only the components that got baselines are passed to refresh.
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, baselineComponentsList, true, rtc));
        return result;
    }

    @Override
    public WorkspaceItemListResult createMultipleBaselines(
            IWorkspaceHandle workspaceHandle, 
            IComponentHandle[] componentHandles,
            String baselineName,
            String baselineComment,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        Collection<IComponentHandle> componentList = new ArrayList<IComponentHandle>();
        // A null array throws NullPointerException here, before anything is locked.
        for (IComponentHandle c : componentHandles) {
            componentList.add(c);
        }

        Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = (Map) Collections.singletonMap(workspaceHandle, null);
        rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked, Collections.EMPTY_LIST, true);

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                workspaceHandle, currentState, null, false, rtc);

        toLock = null;

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);
        validateSyncTimes(syncTimes);

        List<IChangeSet> changeSetsClosed = new ArrayList<IChangeSet>();

        Collection<IBaseline> newBaselines;
        // With no sub-components, each given component gets exactly one baseline, and the list
        // passed to refresh is the given list.
        if (!anyComponentHasSubcomponents(workspaceHandle, componentList, rtc)) {
            // simple case where there are no sub-components we don't need to worry about mapping to a root
            newBaselines = new ArrayList<IBaseline>(componentList.size());
            for (IComponentHandle nextComponent : componentList) {
                newBaselines.add(BaselineUtils.createBaseline(
                        workspaceHandle,
                        nextComponent,
                        baselineName,
                        baselineComment,
                        true, false,
                        changeSetsClosed,
                        rtc));
            }
        } else {
            Map<UUID, IComponentHandle> componentsForBaselines = new HashMap<UUID, IComponentHandle>();
            newBaselines = BaselineUtils.createMultipleBaselineHierarchies(
                    workspaceHandle,
                    componentList,
                    baselineName,
                    baselineComment,
                    currentState,
                    monitor,
                    changeSetsClosed,
                    HistoricEntry.OperationKind.CREATE_BASELINE,
                    rtc,
                    componentsForBaselines);
            // With sub-components, the refresh covers the components that actually got baselines,
            // as collected by the hierarchy call, rather than only the ones passed in.
            componentList = componentsForBaselines.values();
        }

        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        result.getItems().addAll(newBaselines);
        result.getItems().addAll(changeSetsClosed);
        List<IComponentHandle> baselineComponentsList = new ArrayList<IComponentHandle>();
        baselineComponentsList.addAll(componentList);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, baselineComponentsList, true, rtc));
        return result;
    }

    /**
     * Stops at the first component that has sub-components. An empty collection gives false.
     */
    private static boolean anyComponentHasSubcomponents(IWorkspaceHandle workspaceHandle, Collection<IComponentHandle> componentHandles, ScmTransactionContext rtc) throws TeamRepositoryException {
        boolean hasSubcomponents = false;
        for (IComponentHandle ch : componentHandles) {
            if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, ch, rtc)) {
                hasSubcomponents = true;
                break;
            }
        }
        return hasSubcomponents;
    }
    
    @Override
    public WorkspaceItemListResult createBaselineSet2(IWorkspaceHandle workspaceHandle,
            IComponentHandle[] excludedComponents, String name, String comment, int flags,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
    throws TeamRepositoryException {
        Set<UUID> toExclude = new HashSet<UUID>();
        // Only item ids are compared, so any handle with the same id excludes the component. A
        // null array throws NullPointerException.
        for (IComponentHandle c : excludedComponents) {
            toExclude.add(c.getItemId());
        }
        
        WorkspaceRefreshParameter parm = null;
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

        // Bit 1 of flags asks for new baselines and bit 2 forces their creation. Either bit takes
        // the locking path. For example, flags 3 sets both and flags 0 takes the read-only path
        // below.
        boolean createNewBaselines = ((flags & 1) != 0);

        boolean forceBaselineCreation = ((flags & 2) != 0);

        Collection<ComponentEntry> entries;
        if (createNewBaselines || forceBaselineCreation) {
            Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
            Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = (Map) Collections.singletonMap(workspaceHandle, null);
            rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked, Collections.EMPTY_LIST, true);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);

            parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, null, false,
                    rtc);
            List<IComponentHandle> components = new ArrayList<IComponentHandle>();
            // The locked map is read here as the components held per workspace, so the lock call
            // above must fill it. Components without read access and excluded components are
            // dropped without an error.
            for (Iterator<Collection<IComponentHandle>> iter = locked.values().iterator(); iter.hasNext();) {
                Collection<IComponentHandle> lockedComponentHandles = iter.next();
                ArrayList<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(lockedComponentHandles);
                List<IComponentHandle> checked = validator.filterForReadAccess(componentHandles);
                for (Iterator<IComponentHandle> iterator = checked.iterator(); iterator.hasNext();) {
                    final IComponentHandle componentHandle = iterator.next();
                    if (!toExclude.contains(componentHandle.getItemId())) {
                        components.add(componentHandle);
                    }
                }
            }
            entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceHandle, components, rtc);
            IItemType type = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());
            // Component entries changed earlier in this same transaction are merged in here, so
            // the baseline set also covers entries the query above did not return. Only entries of
            // this workspace whose component is not excluded are taken, and existing.add returns
            // false for an id already present, so each entry is added once.
            Map<UUID, ? extends IItemHandle> modified = rtc.getModifiedItems(type);
            if (!modified.isEmpty()) {
                Set<UUID> existing = new HashSet<UUID>();
                for (final ComponentEntry e: entries) {
                    existing.add(e.getItemId());
                }
                for (final IItemHandle h: modified.values()) {
                    // TODO: Why do I have to test for null?
                    if (h == null) {
                        continue;
                    }
                    ComponentEntry e = (ComponentEntry) h;
                    // The checks run left to right and existing.add runs last, so an entry from
                    // another workspace or an excluded component is never recorded as seen.
                    if (e.getWorkspace().sameItemId(workspaceHandle) && !toExclude.contains(e.getComponent().getItemId()) && existing.add(e.getItemId())) {
                        entries.add(e);
                    }
                }
            }
        } else {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);
            parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, null, false,
                    rtc);
            // The path without a lock reads the latest entries and records a change-history time
            // dependency for each one. Unreadable or excluded components are skipped rather than
            // rejected.
            List<ComponentEntry> all = rtc.fetchLatest(new ArrayList(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc)));
            entries = new ArrayList<ComponentEntry>(all.size());
            for (final ComponentEntry e : all) {
                rtc.addChangeHistoryTimeDependency(e);
                boolean read = validator.validateManagedItem(rtc.fetchLatest(e.getComponent()));
                if (!toExclude.contains(e.getComponent().getItemId()) && read) {
                    entries.add(e);
                }
            }
        }
        
        // Fail if any of the selected components is locked
        Workspace workspace = rtc.fetchLatest(workspaceHandle);
        // The locked-component check runs on the filtered entries, so excluded or unreadable
        // components never cause this failure.
        ScmService.assertComponentsNotLocked(rtc, workspace, getComponents(entries));
        
        toExclude = null;
        validateSyncTimes(syncTimes);
        List<IChangeSet> closedChangeSets = new ArrayList<IChangeSet>();
        BaselineSet newBaselineSet = BaselineUtils.createBaselineSet(workspaceHandle, name, comment, flags, closedChangeSets,
                entries, rtc, monitor);

        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();

        result.getItems().add(newBaselineSet);
        result.getItems().addAll(closedChangeSets);
        // A null component list is passed here, unlike the other creators, which pass the
        // components they baselined.
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, null, true, rtc));
        
        
        // The post-add notification is sent only when the refreshed workspace is a stream.
        if (result.getRefreshResult().getWorkspace().isStream()) {
            ScmChangeEventUtils.notifyPostAddBaselineSet(rtc, result.getRefreshResult().getWorkspace(), newBaselineSet);
        }
        return result;
    }

    /**
     * Returns one handle per entry, in the entries' iteration order, duplicates included.
     */
    private List<IComponentHandle> getComponents(Collection<ComponentEntry> entries) {
        List<IComponentHandle> result = new ArrayList<IComponentHandle>();
        for (ComponentEntry ce: entries) {
            result.add(ce.getComponent());
        }
        return result;
    }
    
    public WorkspaceItemListResult createBaselineSet(
            IWorkspaceHandle workspaceHandle,
            IComponentHandle[] excludedComponents, String name, String comment,
            boolean createNewBaselines,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        // The boolean maps only to flags 1 or 0, so this entry point never sets the force bit.
        return createBaselineSet2(workspaceHandle, excludedComponents, name, comment, 
                createNewBaselines ? 1 : 0, currentState, syncTimes, monitor); 
    }
    
    @Override
    public IFolderHandle configurationRootFolderHandle(
            ServiceConfigurationProvider configProvider,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle =
            ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        IFolderHandle root = getRootFolderFromConfig(configHandle);
        return root;
    }
    
    @Override
    public IAncestorReport[] configurationFindByName(
            ServiceConfigurationProvider configurationProvider, String exactName,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitorFor)
            throws TeamRepositoryException
    {    
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configurationProvider);
        return ConfigurationUtils.locateAncestorsByName(configHandle, exactName, rtc);
    }
    
    @Override
    public IComponentizedAncestorList[] workspaceFindVersionablesByName(
            IWorkspaceHandle workspace, String exactName,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitorFor)
            throws TeamRepositoryException
    {
        validateSyncTimes(syncTimes);
        
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(workspace, new IComponentHandle[0]);

        final Map<UUID, ConfigurationHandle> componentIdToConfigurationMap = new HashMap<UUID, ConfigurationHandle>();
        
        WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException
            {
                // Components the caller cannot read are left out of the result without an error.
                if (!validator.validateManagedItem(component)) {
                    return true;
                }
                rtc.addConfigurationTimeDependency(wce);
                // The map is keyed by component id, so each component appears at most once in the
                // result.
                componentIdToConfigurationMap.put(wce.getComponent().getItemId(), rtc.getConfigForComponentEntry(wce));
                return true;
            }
        });
        
        // The array length equals the number of readable components. Its order follows HashMap
        // iteration, so callers must not rely on any order.
        int size = componentIdToConfigurationMap.size();
        IComponentizedAncestorList[] result = new IComponentizedAncestorList[size];
        int i = 0;
        for(Map.Entry<UUID,ConfigurationHandle> entry : componentIdToConfigurationMap.entrySet()) {
            ComponentizedAncestorReport perComp = ScmDtoFactory.eINSTANCE.createComponentizedAncestorReport();
            // The handle is built from the component id alone, with no state id.
            perComp.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));
            perComp.getReports().addAll(Arrays.asList(ConfigurationUtils.locateAncestorsByName(entry.getValue(), exactName, rtc)));
            result[i++] = perComp;
        }
        return result;
    }

}
