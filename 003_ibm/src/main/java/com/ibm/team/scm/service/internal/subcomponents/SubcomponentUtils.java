package com.ibm.team.scm.service.internal.subcomponents;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.content.ContentProviderRegistry;
import com.ibm.team.scm.service.internal.content.IContentProvider;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.patch.CurrentPatchContext;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Utilities for dealing with subcomponents
 */
public final class SubcomponentUtils {

    private enum UpdateReason {
        CheckIn,
        Merge
    }

    /**
     * Charset name used to load/store the subcomponent info
     */
    private static final String CHARSET_NAME = "US-ASCII";

    /** Component entry cache key */
    public static final String COMPONENT_ENTRY_CACHE_KEY = "com.ibm.team.scm.subcomponent_info";

    /** Controls whether to use caching for subcomponents **/
    public static final boolean IS_SUBCOMPONENT_CACHING_ENABLED = Boolean.valueOf(System.getProperty(
            "com.ibm.team.scm.component.cache.subcomponents", "true"));

    /**
     * Throws even through reflection so the class stays a pure holder of static helpers.
     */
    private SubcomponentUtils() {
        throw new RuntimeException("Do not create instances of " + getClass().getName());
    }

    /**
     * Get the subcomponent hierarchy reachable from the specified components
     * 
     * @param workspace
     *            the workspace containing the components (required)
     * @param parentComponents
     *            the parent components to expand (may be null to query the whole workspace)
     * @param rtc
     *            the transaction context (required)
     * @param repoMonitor
     *            the repository monitor for communicating with the client and for determining if
     *            the operation has been cancelled
     * @return an abstraction of the subcomponent hierarchy
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace,
            Collection<? extends IComponentHandle> parentComponents, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException("workspace is required");
        }
        if (rtc == null) {
            throw new IllegalArgumentException("rtc is required");
        }
        Collection<IComponentHandle> toRead;
        // An empty or null list of parents means the whole workspace: every component the caller
        // may read becomes a starting point.
        if (parentComponents == null || parentComponents.isEmpty()) {
            final long startTime = System.currentTimeMillis();
            toRead = NewCollection.arrayList();

            final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
                public boolean visit(final ComponentEntry wce, final Component component) throws TeamRepositoryException {
                    if (validator.validateManagedItem(component)) {
                        toRead.add(wce.getComponent());
                    }
                    return true;
                }
            });

            if (rtc.isTraceEnabled()) {
                rtc.trace(NLS.bind("Fetching {0} components took {1} ms", toRead.size(), (System.currentTimeMillis() - startTime)));
            }
        } else {
            // Unchecked cast; the collection is only read afterwards, never added to.
            toRead = (Collection<IComponentHandle>) parentComponents;
        }

        Map<UUID, IComponentHandle> componentMap = NewCollection.hashMap();
        Map<UUID, Collection<IComponentHandle>> subcomponentStructure = NewCollection.hashMap();
        readSubcomponents(workspace, toRead, rtc, repoMonitor, componentMap, subcomponentStructure);
        Collection<UUID> roots = internalDetermineRoots(rtc, subcomponentStructure);

        return createComponentHierarchyResult(rtc, workspace, componentMap, subcomponentStructure, roots);
    }

    private static IComponentHierarchyResult createComponentHierarchyResult(ScmTransactionContext rtc, IWorkspaceHandle workspace, Map<UUID, IComponentHandle> componentMap, Map<UUID, Collection<IComponentHandle>> subcomponentStructure, Collection<UUID> roots) {
        final long startTime = System.currentTimeMillis();
        IComponentHierarchyResult result = ScmDtoFactory.eINSTANCE.createComponentHierarchyResult();
        Collection<IComponentHierarchyNode> rootNodes = result.getRoots();
        for (UUID root : roots) {
            Set<UUID> visited = Collections.emptySet();
            List<UUID> ancestorPath = Collections.emptyList();
            // Single-element array used as an out-parameter for the cycle tracking done while
            // building nodes; it starts at the largest int so any real depth is lower.
            int[] topOfCycleResult = new int[] { Integer.MAX_VALUE };
            IComponentHierarchyNode rootNode = SubcomponentCommonUtils.createHierarchyNode(workspace, componentMap.get(root), ancestorPath, subcomponentStructure, visited, topOfCycleResult);
            rootNodes.add(rootNode);
        }
        if (rtc.isTraceEnabled()) {
            rtc.trace(NLS.bind("Calculating hiearchy result took {0} ms", System.currentTimeMillis() - startTime));
        }
        return result;
    }

    private static Collection<UUID> internalDetermineRoots(ScmTransactionContext rtc, Map<UUID, Collection<IComponentHandle>> subcomponentStructure) {
        final long startTime = System.currentTimeMillis();
        Collection<UUID> roots = SubcomponentCommonUtils.determineRoots(subcomponentStructure);
        if (rtc.isTraceEnabled()) {
            rtc.trace(NLS.bind("Calculating hierarchy roots took {0} ms", System.currentTimeMillis() - startTime));
        }
        return roots;
    }

    /**
     * Update the subcomponents of a parent component. Requires WorkspaceOwnership permission.
     * 
     * @param workspace
     *            the workspace containing the parent component
     * @param parentComponent
     *            the parent component
     * @param subcomponentsToAdd
     *            subcomponents to add (may be null)
     * @param subcomponentsToRemove
     *            subcomponents to remove (may be null)
     * @param requestedChangeSet
     *            the change set to commit into (may be null)
     * @param rtc
     *            the transaction context
     * @param repoMonitor
     *            the repository monitor for communicating with the client and for determining if
     *            the operation has been cancelled
     * @return a DTO describing the result of updating, including the resulting subcomponent list
     * @throws TeamRepositoryException
     *             if a general error occurs
     * @throws IllegalArgumentException
     *             if a component to add is also listed as a component to remove
     * @throws ComponentNotInWorkspaceException
     *             if the parentComponent is not a component in the workspace
     */
    public static IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace, IComponentHandle parentComponent, Collection<IComponentHandle> subcomponentsToAdd, Collection<IComponentHandle> subcomponentsToRemove, IChangeSetHandle requestedChangeSet, ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (rtc == null) {
            throw new IllegalArgumentException("rtc is required");
        }
        // Overlap is checked by handle equality on a copy, so the caller's collections are left
        // unmodified.
        if (subcomponentsToAdd != null && subcomponentsToRemove != null) {
            Collection<IComponentHandle> overlapTest = new HashSet<IComponentHandle>(subcomponentsToAdd);
            overlapTest.retainAll(subcomponentsToRemove);
            if (!overlapTest.isEmpty()) {
                throw new IllegalArgumentException("Cannot add and remove same component");
            }
        }

        // Ownership is checked before anything is read or created, so an unauthorized caller
        // causes no side effects.
        assertWorkspaceOwnershipOrAdmin(workspace, rtc);

        // get the provider & read the current information
        ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
        IContentProvider provider = registry.getContentProvider();
        IVersionable infoFile = getDataFile(workspace, parentComponent, rtc, repoMonitor);
        Collection<IComponentHandle> originalSubcomponents;
        Map<UUID, IComponentHandle> updatedComponents;
        // No data file yet: a new file is created at the component root and its id is forced to
        // the component's well-known data file id, so later lookups by id find it.
        if (infoFile == null) {
            originalSubcomponents = Collections.emptySet();

            IComponent component = rtc.fetchLatest(parentComponent);
            IFolderHandle rootFolder = component.getRootFolder();
            updatedComponents = updateComponents(Collections.<IComponentHandle> emptySet(), subcomponentsToAdd, subcomponentsToRemove);
            byte[] updatedValue = createContentValue(updatedComponents.keySet());
            infoFile = provider.createFile(SubcomponentCommonUtils.infoFileName(), rootFolder, CHARSET_NAME, SubcomponentCommonUtils.contentType(), updatedValue);
            // use the component's well-known data file id
            UUID fileId = SubcomponentCommonUtils.getDataFileID(parentComponent);
            ((ItemHandle) infoFile).setItemId(fileId);
        } else {
            originalSubcomponents = readSubcomponents(workspace, parentComponent, rtc, repoMonitor);
            updatedComponents = updateComponents(originalSubcomponents, subcomponentsToAdd, subcomponentsToRemove);
            byte[] updatedValue = createContentValue(updatedComponents.keySet());
            infoFile = provider.updateContent(infoFile, CHARSET_NAME, updatedValue);
        }

        // if anything changed...
        IChangeSetHandle changeSet = null;
        UpdateReport commitReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
        // Comparison is by item id only, so a request that changes nothing creates no change set
        // and no commit, and the result carries an empty update report.
        if (!sameComponents(originalSubcomponents, updatedComponents.values())) {

            rtc.checkCancelled(repoMonitor);

            changeSet = getBestChangeSet(workspace, parentComponent, requestedChangeSet, UpdateReason.CheckIn, rtc, repoMonitor);

            // commit the new infoFile value to the workspace
            commitReport = doCommit(workspace, infoFile, changeSet, rtc, repoMonitor);
        }

        ComponentHierarchyUpdateResult result = ScmDtoFactory.eINSTANCE.createComponentHierarchyUpdateResult();
        if (changeSet != null) {
            result.setAffectedChangeSet(changeSet);
        }
        result.getUpdatedChildren().addAll(updatedComponents.values());
        result.setReport(commitReport);

        return result;
    }

    private static boolean sameComponents(Collection<IComponentHandle> before, Collection<IComponentHandle> after) {
        return ConfigUtil.getItemIds(before).equals(ConfigUtil.getItemIds(after));
    }

    /**
     * Returns the change set the data file change should go into, in order of preference: the
     * caller's change set, the first active change set that already touches the data file, the
     * component entry's current change set, or a newly created one. The workspace component and
     * the chosen change set are locked before a new change set is created, so a newly created one
     * is never part of the locked set.
     */
    private static IChangeSetHandle getBestChangeSet(IWorkspaceHandle workspace, IComponentHandle parentComponent, IChangeSetHandle preferredChangeSet, UpdateReason reason, ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        // check if the parent component is even in the workspace
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, parentComponent, rtc);
        // The throwing helper is expected to leave this method; entry is dereferenced below
        // without a further null check.
        if (entry == null) {
            ComponentUtils.throwNotInWorkspaceException(parentComponent, rtc);
        }

        // find the best change set
        IChangeSetHandle selected = preferredChangeSet;
        if (selected == null) {
            UUID dataFileId = SubcomponentCommonUtils.getDataFileID(parentComponent);
            String node = WorkspaceUtils.getHistoryGraphNode(workspace, parentComponent, rtc);
            ChangeSet[] activeChangeSets = ScmServiceInternal.internalRetrieveActiveChangeSets(node, rtc);
            // Reusing a change set that already contains the data file keeps all edits to that
            // file together instead of spreading them across change sets.
            search: for (ChangeSet cs : activeChangeSets) {
                for (IChange c : (Collection<IChange>) cs.changes()) {
                    if (c.item().getItemId().equals(dataFileId)) {
                        selected = cs;
                        break search; // takes the first active change set found among those which include the data file
                    }
                }
            }
        }
        // when no active change set includes the data file, take the current one from the component entry
        if (selected == null) {
            selected = entry.getCurrentChangeSet();
        }

        // lock the workspace component and the selected change set
        acquireLocks(workspace, parentComponent, selected, rtc);

        // Creation happens after locking so concurrent updates of the same component entry cannot
        // both decide to create a change set.
        if (selected == null) {
            CreateChangeSetOperation createCsOp = new CreateChangeSetOperation(entry.getWorkspace(), entry.getComponent(), getNewChangeSetComment(reason), true, HistoricEntry.OperationKind.COMMIT_SUBCOMPONENT_DATA,
                    rtc);
            selected = (IChangeSetHandle) ((WorkspaceItemResult) createCsOp.run(repoMonitor)).getItem();
        }
        return selected;
    }

    private static String getNewChangeSetComment(UpdateReason reason) {
        switch (reason) {
        case CheckIn:
            return Messages.SubcomponentUtils_SubcomponentChangeComment;
        case Merge:
            return Messages.SubcomponentUtils_DefaultMergeComment;
        default:
            throw new RuntimeException("Unexpected update reason: " + reason);
        }
    }

    /**
     * Merges possible subcomponent data file conflicts
     * 
     * @param versionable
     *            the item being merged (may be null)
     * @param versionablePortingData
     *            the versionable's porting data (required)
     * @param componentHandle
     *            the component owning the data file
     * @param rtc
     *            the transaction context (required)
     * @param repoMonitor
     *            the repository monitor for communicating with the client and for determining if
     *            the operation has been cancelled
     * @return a new first merge parent state to use or null if not handling this merge
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static IVersionable mergeSubcomponentInfoConflict(IVersionableHandle versionable, CurrentPatchContext versionablePortingData, IComponentHandle componentHandle, ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (versionable == null) {
            return null;
        }

        UUID uuid = SubcomponentCommonUtils.getDataFileID(componentHandle);
        if (uuid == null) {
            return null;
        }
        if (!versionable.getItemId().equals(uuid)) {
            return null;
        }

        IVersionableHandle caVh = versionablePortingData.getBeforeState(versionable);
        IVersionableHandle selectedVh = versionablePortingData.getConfigurationState(versionable);
        IVersionableHandle proposedVh = versionablePortingData.getAfterState(versionable);

        return mergeSubcomponentData(caVh, selectedVh, proposedVh, rtc, repoMonitor);
    }

    /**
     * Three-way merge of subcomponent sets. Result = (selected ∪ proposed) minus anything either
     * side removed relative to the common ancestor. Example: ancestor {A,B}, selected {A,C},
     * proposed {B,D}: union {A,B,C,D}, selected removed B, proposed removed A, result {C,D}. With
     * no common ancestor the result is just the union, so nothing is ever removed.
     */
    private static IVersionable mergeSubcomponentData(IVersionableHandle commonAncestorStateHandle, IVersionableHandle selectedStateHandle, IVersionableHandle proposedStateHandle, ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
        IContentProvider provider = registry.getContentProvider();

        IVersionable selectedState = rtc.scmItemService().fetchStateTrusted(selectedStateHandle, IScmItemService.COMPLETE);
        IVersionedContent selectedContent = provider.getContent(selectedState);
        byte[] data = readContent(selectedStateHandle, selectedContent, rtc);
        Collection<IComponentHandle> selectedComponentData = SubcomponentCommonUtils.readSubcomponentData(data);
        Collection<UUID> selectedComponents = asIds(selectedComponentData);

        IVersionable proposedState = rtc.scmItemService().fetchStateTrusted(proposedStateHandle, IScmItemService.COMPLETE);
        IVersionedContent proposedContent = provider.getContent(proposedState);
        data = readContent(proposedStateHandle, proposedContent, rtc);
        Collection<IComponentHandle> proposedComponentData = SubcomponentCommonUtils.readSubcomponentData(data);
        Collection<UUID> proposedComponents = asIds(proposedComponentData);

        //Add components from proposedComponentData, unless they are in the common ancestor and not in the selected
        Collection<UUID> mergedComponents = new HashSet<UUID>(selectedComponents);
        mergedComponents.addAll(proposedComponents);

        if (commonAncestorStateHandle != null) {
            IVersionable commonAncestorState = rtc.scmItemService().fetchStateTrusted(commonAncestorStateHandle, IScmItemService.COMPLETE);
            IVersionedContent commonAncestorContent = provider.getContent(commonAncestorState);
            data = readContent(commonAncestorStateHandle, commonAncestorContent, rtc);
            Collection<IComponentHandle> commonAncestorComponentData = SubcomponentCommonUtils.readSubcomponentData(data);
            Collection<UUID> commonAncestorComponents = asIds(commonAncestorComponentData);

            Collection<UUID> removedSelected = new HashSet<UUID>(commonAncestorComponents);
            Collection<UUID> removedProposed = new HashSet<UUID>(commonAncestorComponents);

            //compute the removed elements by removing the unmodified from the common ancestor set
            removedSelected.removeAll(selectedComponents);
            removedProposed.removeAll(proposedComponents);

            mergedComponents.removeAll(removedSelected);
            mergedComponents.removeAll(removedProposed);
        }

        byte[] updatedValue = createContentValue(mergedComponents);
        // The merged content is written as a new working copy derived from the selected state, so
        // the selected state supplies the name and parent of the merged file.
        return provider.updateContent(selectedState, CHARSET_NAME, updatedValue);
    }

    /**
     * <p>
     * This method reads the subcomponent hierarchy of the provided rootComponent, returning a map
     * that, for each component mapped it's own subcomponents. The subcomponents are mapped, even if
     * without any subcomponent (empty)
     * </p>
     * 
     * @param workspace
     *            the workspace containing the components (required)
     * @param rootComponent
     *            the root component
     * @param rtc
     *            the transaction context
     * @return an abstraction of the subcomponent hierarchy
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static Map<UUID, Collection<IComponentHandle>> readSubcomponentHierarchyOf(IWorkspaceHandle workspace, IComponentHandle rootComponent, ScmTransactionContext rtc) throws TeamRepositoryException {
        // Breadth-first walk from the root; the result map doubles as the visited set, so cycles
        // terminate and each component's data is read at most once.
        Queue<UUID> componentsToRead = new ArrayDeque<UUID>(); //queue of components still to read
        componentsToRead.add(rootComponent.getItemId()); //put root in the queue

        Map<UUID, Collection<IComponentHandle>> result = new HashMap<UUID, Collection<IComponentHandle>>(); //keep track of components already in result map, see below

        Map<UUID, IComponentHandle> componentsById = new HashMap<UUID, IComponentHandle>(); //map from component ids to components

        while (!componentsToRead.isEmpty()) { //while there are components still to examine
            UUID component = componentsToRead.remove();

            if (result.containsKey(component)) {
                continue; //already in result so there is no need to read it (content) again
            }

            // read the subcomponents
            Collection<IComponentHandle> subcomponents = readSubcomponents(workspace, (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(component, null), rtc, null); //create a component handle from the id
            addToComponentsById(componentsById, subcomponents);

            //Retrieve component by id and put them to the result
            Collection<UUID> subcomponentIds = asIds(subcomponents);
            // componentsForIds cannot fail here because every id in subcomponentIds was just added
            // to componentsById from the same collection.
            result.put(component, componentsForIds(componentsById, subcomponentIds));
            //add subcomponents to queue for further expansions
            componentsToRead.addAll(subcomponentIds);
        }

        return result;
    }

    /**
     * Merges possible subcomponent data file conflicts
     * 
     * @param workspace
     *            the workspace containing the components (required)
     * @param conflict
     *            the conflict being merged (required)
     * @param acceptUpdateReport
     *            the accept update report being modified (required)
     * @param rtc
     *            the transaction context (required)
     * @return a runnable to execute within a separate transaction to create the appropriate commit
     *         or null if the conflict is not about the subcomponent data file
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static AbstractScmService.IScmTransactionContextRunnable resolveIfSubcomponentDataFile(final IWorkspaceHandle workspace, final IItemConflictReport conflict,
            final UpdateReport acceptUpdateReport, final ScmTransactionContext rtc) throws TeamRepositoryException {
        final UUID subcomponentID = SubcomponentCommonUtils.getDataFileID(conflict.getComponent());

        final IVersionableHandle commonAncestorStateHandle = conflict.getCommonAncestorState();
        final IVersionableHandle selectedStateHandle = conflict.getSelectedContributorState();
        final IVersionableHandle proposedStateHandle = conflict.getProposedContributorState();
        IVersionableHandle handle = proposedStateHandle == null ? selectedStateHandle : proposedStateHandle;
        if (handle == null) {
            return null;
        }
        // A conflicting item with a different id is still treated as the data file when it has the
        // info file name at the component root, which happens when the file was created
        // independently on both sides and so got different ids.
        if (!handle.getItemId().equals(subcomponentID)) {
            // a different id may still be the data file, so check by name
            IVersionable item = rtc.scmItemService().fetchStateTrusted(handle, IScmItemService.COMPLETE);
            String itemName = item.getName();
            if (!itemName.equals(SubcomponentCommonUtils.infoFileName())) {
                return null;
            }
        }

        // The returned runnable takes its own transaction context and monitor; it is run later in
        // a separate transaction, so locking and commit happen there, not in the caller's
        // transaction.
        return new AbstractScmService.IScmTransactionContextRunnable<Object>() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                IChangeSetHandle cset = getBestChangeSet(workspace, conflict.getComponent(), null, UpdateReason.Merge, rtc, monitorHandle);

                IVersionable resolutionItem;
                ICommitParameter instruction = ICommitParameter.FACTORY.create(cset);
                // Only when both sides have a state can their contents be merged; otherwise there
                // is nothing to save and the commit just records the merge.
                if (selectedStateHandle != null && proposedStateHandle != null) {
                    resolutionItem = mergeSubcomponentData(commonAncestorStateHandle, selectedStateHandle, proposedStateHandle, rtc, monitorHandle);
                } else {
                    resolutionItem = null;
                    // A proposed data file with a foreign id is marked as merged and linked to the
                    // selected state as predecessor, so the conflict is resolved without saving
                    // new content; the misnamed file itself is deleted by doCommit's by-name
                    // check.
                    if (proposedStateHandle != null && !subcomponentID.equals(proposedStateHandle.getItemId())) {
                        instruction.addItemToMarkAsMerged(proposedStateHandle);
                        PredecessorInfo info = ScmDtoFactory.eINSTANCE.createPredecessorInfo();
                        info.setItemId(conflict.item().getItemId());
                        info.setPredecessor(selectedStateHandle);
                        info.setMergePredecessor(proposedStateHandle);
                        instruction.addPredecessorInformation(info);
                    }
                }

                doCommit(instruction, workspace, resolutionItem, conflict, cset, acceptUpdateReport, rtc, monitorHandle);
                return null;
            }
        };
    }

    /**
     * Determine if the component in the workspace has subcomponents. This function may return false
     * if the file for a subcomponent is not accessible.
     * 
     * @param workspaceHandle
     *            the workspace handle (required)
     * @param component
     *            the component to check
     * @param rtc
     *            the transaction context
     * @return true if the component has associated subcomponents
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static boolean componentHasSubcomponents(IWorkspaceHandle workspaceHandle, IComponentHandle component, ScmTransactionContext rtc) throws TeamRepositoryException {
        boolean result;
        try {
            Collection<IComponentHandle> subcomponents = readSubcomponents(workspaceHandle, component, rtc, null);
            result = !subcomponents.isEmpty();
        } catch (ComponentNotInWorkspaceException e) {
            // not in this workspace
            result = false;
        }
        return result;
    }

    /**
     * Checks if the provided handles have a subcomponent file
     * 
     * @param workspace
     *            the workspace
     * @param component
     *            the component
     * @param toCheck
     *            the handles to check
     * @param rtc
     *            the transaction context
     * @return true if toCheck has a subcomponent file
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static boolean hasSubcomponentFile(IWorkspaceHandle workspace, IComponentHandle component, List<? extends IVersionableHandle> toCheck, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        UUID dataFileID = SubcomponentCommonUtils.getDataFileID(component);
        for (IVersionableHandle v : toCheck) {
            if (v.getItemId().equals(dataFileID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops subcomponents whose component cannot be fetched; any TeamRepositoryException from the
     * fetch, not only a missing item, causes the entry to be skipped.
     */
    private static Collection<IComponentHandle> readSubcomponents(IWorkspaceHandle workspace, IComponentHandle parentComponent, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        // filter out missing components
        Collection<IComponentHandle> unverifiedResult = readSubcomponentsUnverified(workspace, parentComponent, rtc, repoMonitor);
        Collection<IComponentHandle> result = NewCollection.arrayList(unverifiedResult.size());
        for (IComponentHandle c : unverifiedResult) {
            try {
                // we're assuming this call will throw if the component doesn't exist
                rtc.fetchLatest(c);
                result.add(c);
            } catch (TeamRepositoryException e) {
                // missing subcomponents are ignored
            }
        }
        return result;
    }

    /**
     * A missing component entry, missing data file or denied read permission all yield an empty
     * collection, so callers cannot tell "no subcomponents" from "not readable".
     */
    private static Collection<IComponentHandle> readSubcomponentsUnverified(IWorkspaceHandle workspace, IComponentHandle parentComponent, ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        try {
            byte[] data = fetchSubcomponentData(workspace, parentComponent, rtc, repoMonitor);
            if (data == null) {
                return Collections.emptySet();
            }
            return SubcomponentCommonUtils.readSubcomponentData(data);
        } catch (PermissionDeniedException e) {
            // cannot read the subcomponent data file
            return Collections.emptySet();
        }
    }

    private static byte[] fetchSubcomponentData(IWorkspaceHandle workspace, IComponentHandle parentComponent, ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, parentComponent, rtc);
        if (entry == null) {
            return null;
        }
        // The cache lives in the component entry's properties and only holds data under 250
        // characters; a hit skips reading the data file entirely.
        if (IS_SUBCOMPONENT_CACHING_ENABLED) {
            String cachedContent = (String) entry.getProperties().get(COMPONENT_ENTRY_CACHE_KEY);
            if (cachedContent != null) {
                //this makes sure that we do not return cached subcomponent data if the user does not want it
                final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
                validator.checkReadAccess(parentComponent);

                if (rtc.getTraceLog().isTraceEnabled()) {
                    rtc.getTraceLog().trace(
                            NLS.bind("Cached subcomponent data for component with id {0} returned: {1}.",
                                    entry.getComponent().getItemId().getUuidValue(), cachedContent));
                }
                // The content was stored from bytes produced by createContentValue, which hold
                // only US-ASCII UUID strings and newlines, so the default charset decodes and
                // re-encodes them unchanged.
                return cachedContent.getBytes();
            }
        }

        IVersionable infoFile = internalGetDataFile(rtc, entry);
        if (infoFile == null) {
            return null;
        }
        IVersionedContent infoContent = getContent(infoFile);
        return readContent(infoFile, infoContent, rtc);
    }

    /**
     * Read the infoFile's content
     * 
     * @param infoFile
     *            the data file (may be null)
     * @param rtc
     *            the transaction context
     * @return the contents or null
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static byte[] readContent(IVersionable infoFile, ScmTransactionContext rtc) throws TeamRepositoryException {
        if (infoFile == null) {
            return null;
        }
        IVersionedContent infoContent = getContent(infoFile);
        if (infoContent == null) {
            return null;
        }
        return readContent(infoFile, infoContent, rtc);
    }

    private static IVersionable getDataFile(IWorkspaceHandle workspace, IComponentHandle parentComponent, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, parentComponent, rtc);
        if (entry == null) {
            return null;
        }

        return internalGetDataFile(rtc, entry);
    }

    /**
     * Resolves the data file's current state in the entry's configuration; returns null when the
     * component has no data file id, no selection or no state for it.
     */
    private static IVersionable internalGetDataFile(ScmTransactionContext rtc, ComponentEntry entry) throws TeamRepositoryException {
        ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
        IContentProvider provider = registry.getContentProvider();

        UUID fileId = SubcomponentCommonUtils.getDataFileID(entry.getComponent());
        if (fileId == null) {
            return null;
        }
        IVersionableHandle handle = provider.createHandle(fileId, null);
        if (handle == null) {
            return null;
        }
        Map<UUID, StateSelection> stateSelections = rtc.retrieveStateSelections(rtc.getConfigForComponentEntry(entry), Collections.singleton(handle), null, 2);
        StateSelection selection = stateSelections.get(handle.getItemId());
        if (selection == null) {
            return null;
        }
        UUID state = selection.getState();
        if (state == null) {
            return null;
        }
        handle = provider.createHandle(handle.getItemId(), state);

        IScmItemService itemService = rtc.service(IScmItemService.class);
        return itemService.fetchState(handle, IScmItemService.COMPLETE);
    }

    private static void acquireLocks(IWorkspaceHandle workspace, IComponentHandle parentComponent, IChangeSetHandle changeSet, ScmTransactionContext rtc) throws TeamRepositoryException {
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = NewCollection.hashMap();
        toLock.put(workspace, Collections.singleton(parentComponent));
        rtc.lock(Collections.singleton(workspace), toLock, null, (changeSet == null ? null : Collections.singleton(changeSet)), null, null);
    }

    private static UpdateReport doCommit(IWorkspaceHandle workspace, IVersionable infoFile, IChangeSetHandle changeSet, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        return doCommit(workspace, infoFile, null, changeSet, null, rtc, repoMonitor);
    }

    private static UpdateReport doCommit(IWorkspaceHandle workspace, IVersionable infoFile, IItemConflictReport conflict, IChangeSetHandle changeSet, UpdateReport originalUpdateReport, ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        ICommitParameter instruction = ICommitParameter.FACTORY.create(changeSet);
        return doCommit(instruction, workspace, infoFile, conflict, changeSet, originalUpdateReport, rtc, repoMonitor);
    }

    /**
     * Besides saving the data file, any file with the info file name at the component root whose
     * id differs from the well-known id is deleted in the same commit, so only one data file
     * survives.
     */
    private static UpdateReport doCommit(ICommitParameter instruction, IWorkspaceHandle workspace, IVersionable infoFile, IItemConflictReport conflict, IChangeSetHandle changeSet, UpdateReport originalUpdateReport, ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repoMonitor)
                    throws TeamRepositoryException {
        ICommitParameter[] instructions = new ICommitParameter[] { instruction };
        if (infoFile != null) {
            instruction.addItemToSave(infoFile);
            if (conflict != null) {
                // include the selected and proposed states as predecessors
                IVersionableHandle selectedStateHandle = conflict.getOriginalSelectedContributorState();
                IVersionableHandle proposedStateHandle = conflict.getProposedContributorState();
                PredecessorInfo info = ScmDtoFactory.eINSTANCE.createPredecessorInfo();
                info.setItemId(conflict.item().getItemId());
                info.setPredecessor(selectedStateHandle);
                info.setMergePredecessor(proposedStateHandle);
                instruction.addPredecessorInformation(info);
            }
        }

        IVersionableHandle infoFileByName = getSubcomponentFileByName(workspace, changeSet, rtc, repoMonitor);
        UUID infoFileId = SubcomponentCommonUtils.getDataFileID(rtc.fetchLatest(changeSet).getComponent());
        if (infoFileByName != null && !infoFileByName.getItemId().equals(infoFileId)) {
            instruction.addItemToDelete(infoFileByName);
        }

        return performCommit(workspace, conflict, originalUpdateReport, rtc, instructions, repoMonitor);
    }

    /**
     * Without an original report the commit's own report is returned. With one, the commit leaves
     * the configuration state summaries untouched and its item changes are folded into the
     * caller's accept report, with proposed, merge and common ancestor states cleared so the items
     * no longer appear in conflict.
     */
    private static UpdateReport performCommit(IWorkspaceHandle workspace, IItemConflictReport conflict, UpdateReport originalUpdateReport, ScmTransactionContext rtc, ICommitParameter[] instructions,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (originalUpdateReport == null) {
            CommitOperation op = new CommitOperation(workspace, instructions, rtc, EnumSet.of(CommitOperation.Option.AllowSubcomponentChanges));
            CommitOperation.Result commitResult = op.run(repoMonitor);
            return commitResult.getReport();
        } else {
            CommitOperation op = new CommitOperation(workspace, instructions, rtc, EnumSet.of(CommitOperation.Option.AllowSubcomponentChanges)) {
                @Override
                protected void updateConfigurationStateSummaries(UpdateReport report, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                    // intentionally leaves the configuration state summaries untouched
                }
            };
            CommitOperation.Result commitResult = op.run(repoMonitor);
            UpdateReport commitUpdateReport = commitResult.getReport();

            IComponentHandle component = conflict.getComponent();
            ItemReportStore itemReportStore = new ItemReportStore(component, Collections.EMPTY_MAP); //no state selections

            for (Object obj : commitUpdateReport.getUpdates()) {
                IItemUpdateReport commitItemUpdateReport = (IItemUpdateReport) obj;

                UUID commitItemId = commitItemUpdateReport.item().getItemId();
                itemReportStore.addNewItem((VersionableHandle) commitItemUpdateReport.item(), component);
                if (commitItemUpdateReport.getPreviousState() == null) {
                    itemReportStore.setOldCurrent(commitItemId, null);
                } else {
                    itemReportStore.setOldCurrent(commitItemId, commitItemUpdateReport.getPreviousState().getStateId());
                }
                if (commitItemUpdateReport.getNewCurrentState() == null) {
                    itemReportStore.setNewCurrent(commitItemId, null);
                } else {
                    itemReportStore.setNewCurrent(commitItemId, commitItemUpdateReport.getNewCurrentState().getStateId());
                }
                //clear the remaining states
                itemReportStore.setProposedCurrent(commitItemId, null);
                itemReportStore.setMergeState(commitItemId, null);
                itemReportStore.setCommonAncestor(commitItemId, null);
            }
            itemReportStore.addToUpdateReport(originalUpdateReport);
            return originalUpdateReport;
        }
    }

    private static IVersionableHandle getSubcomponentFileByName(IWorkspaceHandle workspace, IChangeSetHandle changeSet, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        IChangeSet fullChangeSet = rtc.fetchLatest(changeSet);
        IComponent component = rtc.fetchLatest(fullChangeSet.getComponent());
        IFolderHandle rootFolder = component.getRootFolder();
        ServiceConfigurationProvider provider = ServiceConfigurationProvider.FACTORY.create(workspace, component);
        IScmService scm = rtc.service(IScmService.class);
        return scm.configurationResolvePath(provider, rootFolder, new String[] { SubcomponentCommonUtils.infoFileName() }, null, repoMonitor);
    }

    /**
     * Validates that the authenticated contributor owns the workspace or is an administrator.
     * 
     * @param workspaceHandle
     *            the workspace
     * @param rtc
     *            the transaction context
     * @throws TeamRepositoryException
     *             if the validation fails
     */
    private static void assertWorkspaceOwnershipOrAdmin(IWorkspaceHandle workspaceHandle, ScmTransactionContext rtc) throws TeamRepositoryException {
        WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride((AbstractScmService) rtc.getServiceCalled(), workspaceHandle, rtc.getServiceCalled().getAuthenticatedContributor());
        override.validateAndThrow();
    }

    private static Map<UUID, IComponentHandle> createComponentMap(Collection<IComponentHandle> components) {
        Map<UUID, IComponentHandle> result = NewCollection.hashMap(components.size() * 2);
        for (IComponentHandle c : components) {
            result.put(c.getItemId(), c);
        }
        return result;
    }

    /**
     * Breadth-first expansion from the parents; visited ids stop cycles and shared subcomponents
     * from being read twice. Every visited component gets an entry in the structure map, even when
     * it has no subcomponents.
     */
    private static void readSubcomponents(IWorkspaceHandle workspace, Collection<IComponentHandle> parentComponents, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor,
            Map<UUID, IComponentHandle> componentMapResult, Map<UUID, Collection<IComponentHandle>> subcomponentStructureResult) throws TeamRepositoryException {
        long startTime = System.currentTimeMillis();

        // The starting components are added to the id map too, so roots that are never anyone's
        // subcomponent can still be resolved when building the hierarchy.
        componentMapResult.putAll(createComponentMap(parentComponents));

        Set<UUID> visited = NewCollection.hashSet();
        Queue<IComponentHandle> toVisit = NewCollection.arrayQueue();
        toVisit.addAll(parentComponents);
        while (!toVisit.isEmpty()) {
            IComponentHandle parent = toVisit.remove();
            if (visited.add(parent.getItemId())) {
                // read the subcomponents
                Collection<IComponentHandle> subcomponents = readSubcomponents(workspace, parent, rtc, repoMonitor);
                toVisit.addAll(subcomponents);

                componentMapResult.putAll(createComponentMap(subcomponents));

                // add to the result
                subcomponentStructureResult.put(parent.getItemId(), subcomponents);
            }
        }

        if (rtc.isTraceEnabled()) {
            rtc.trace(NLS.bind("Reading component hierarchy data for {0} components took {1} ms", parentComponents.size(), System.currentTimeMillis() - startTime));
        }

    }

    private static Map<UUID, IComponentHandle> makeComponentMap(Collection<? extends IComponentHandle> components) {
        Map<UUID, IComponentHandle> result = NewCollection.hashMap();
        for (IComponentHandle c : components) {
            result.put(c.getItemId(), c);
        }
        return result;
    }

    private static Map<UUID, IComponentHandle> updateComponents(Collection<? extends IComponentHandle> originalSubcomponents, Collection<? extends IComponentHandle> subcomponentsToAdd,
            Collection<? extends IComponentHandle> subcomponentsToRemove) {
        Map<UUID, IComponentHandle> result = makeComponentMap(originalSubcomponents);
        if (subcomponentsToAdd != null) {
            result.putAll(makeComponentMap(subcomponentsToAdd));
        }
        if (subcomponentsToRemove != null) {
            for (IComponentHandle c : subcomponentsToRemove) {
                result.remove(c.getItemId());
            }
        }
        return result;
    }

    /**
     * Produces the on-disk format: sorted unique UUID strings separated by single newlines, with
     * no trailing newline. An empty collection yields zero bytes. Sorting makes the bytes depend
     * only on the set of ids, not on the order they were supplied.
     */
    private static byte[] createContentValue(Collection<UUID> componentIds) {
        StringBuilder result = new StringBuilder();
        String delimiter = ""; //$NON-NLS-1$
        for (String id : toOrderedUUIDList(componentIds)) {
            result.append(delimiter);
            result.append(id);
            delimiter = "\n"; //$NON-NLS-1$
        }
        try {
            return result.toString().getBytes(CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            // basic API
            throw new RuntimeException("Missing required charset", e);
        }
    }

    /**
     * Convert a collection of UUIDs to a sorted list of unique UUID values.
     */
    private static List<String> toOrderedUUIDList(Collection<UUID> handles) {
        //convert and make unique
        Set<String> ids = new HashSet<String>(handles.size() * 2);
        for (UUID id : handles) {
            ids.add(id.getUuidValue());
        }

        //sort the result list
        List<String> result = new ArrayList<String>(ids);
        // A fixed locale keeps the order, and so the file bytes, identical on every server
        // regardless of its default locale.
        Collections.sort(result, Collator.getInstance(Locale.US)); // UUID's are independent of locale but just in case...
        return result;
    }

    private static byte[] readContent(IVersionableHandle versionable, IVersionedContent content, ScmTransactionContext rtc) throws TeamRepositoryException {
        IScmInternalServerSideContentService cs = rtc.service(IScmInternalServerSideContentService.class);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cs.fetchContentTrusted(versionable, content.getHash(), out);
        return out.toByteArray();
    }

    private static IVersionedContent getContent(IVersionable owner) throws TeamRepositoryException {
        ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
        IContentProvider provider = registry.getContentProvider();
        return provider.getContent(owner);
    }

    private static Collection<IComponentHandle> componentsForIds(Map<UUID, IComponentHandle> componentsById, Collection<UUID> ids) {
        Collection<IComponentHandle> result = new ArrayList<IComponentHandle>(ids.size());
        for (UUID id : ids) {
            IComponentHandle component = componentsById.get(id);
            if (component == null) {
                throw new IllegalArgumentException("No component for " + id);
            }
            result.add(component);
        }
        return result;

    }

    private static void addToComponentsById(Map<UUID, IComponentHandle> componentsById, Collection<? extends IComponentHandle> components) {
        for (IComponentHandle c : components) {
            componentsById.put(c.getItemId(), c);
        }
    }

    private static Collection<UUID> asIds(Collection<? extends IItemHandle> handles) {
        Collection<UUID> result = new HashSet<UUID>(handles.size() * 2);
        for (IItemHandle h : handles) {
            result.add(h.getItemId());
        }
        return result;
    }

    /**
     * Update the cached subcomponents {@link #COMPONENT_ENTRY_CACHE_KEY} 
     * 
     * @param rtc
     *            the transaction context
     * @param componentEntry
     *            the component entry where the cached subcomponents are stored
     * @param versionable
     *            the versionable data file
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static void updateCachedSubcomponents(ScmTransactionContext rtc, ComponentEntry componentEntry, IVersionable versionable) throws TeamRepositoryException {
        try {
            if (versionable == null) {
                cacheSubcomponentData(rtc, componentEntry, null);
            } else {
                byte[] content = readContent(versionable, rtc);
                cacheSubcomponentData(rtc, componentEntry, content);
            }
        } catch (TeamRepositoryException e) {
            String message = NLS.bind("An error occurred trying to read the subcomponent data for component with id {0}.",
                    componentEntry.getComponent().getItemId().getUuidValue());
            rtc.getLog().error(message, e);
            rtc.getTraceLog().error(message, e);
            // Remove the property if caching fails because we cannot be sure if it can be read or not
            cacheSubcomponentData(rtc, componentEntry, null);
        }
    }

    /**
     * Keeps the cached copy of a component's data file in step with its content: small content is
     * cached, large or null content removes any cached entry, and the entry is left untouched when
     * nothing is cached and there is nothing to store.
     */
    private static void cacheSubcomponentData(ScmTransactionContext rtc, ComponentEntry componentEntryWC, byte[] content) {
        if (content != null && IS_SUBCOMPONENT_CACHING_ENABLED) {
            String stringContent = new String(content);
            // Only cache if the file is small enough, otherwise purge
            if (stringContent.length() < 250) {
                if (rtc.getTraceLog().isTraceEnabled()) {
                    rtc.getTraceLog().trace(
                            NLS.bind("Caching subcomponent data for component with id {0}: {1}.",
                                    componentEntryWC.getComponent().getItemId().getUuidValue(), stringContent));
                }
                componentEntryWC.getProperties().put(COMPONENT_ENTRY_CACHE_KEY, stringContent);
            } else {
                if (rtc.getTraceLog().isTraceEnabled()) {
                    rtc.getTraceLog().trace(
                            NLS.bind("Clearing cached subcomponent data for component with id {0} because data is too long: {1}.",
                                    componentEntryWC.getComponent().getItemId().getUuidValue(), stringContent));
                }
                componentEntryWC.getProperties().remove(COMPONENT_ENTRY_CACHE_KEY);
            }
        } else if (componentEntryWC.getProperties().containsKey(COMPONENT_ENTRY_CACHE_KEY)) {
            if (rtc.getTraceLog().isTraceEnabled()) {
                rtc.getTraceLog().trace(
                        NLS.bind("Clearing cached subcomponent data for component with id {0}.",
                                componentEntryWC.getComponent().getItemId().getUuidValue()));
            }

            componentEntryWC.getProperties().remove(COMPONENT_ENTRY_CACHE_KEY);
        }
    }

    /**
     * Update the cache for the subcomponent info file for a component entry if the subcomponent is
     * affected by the changes
     * @param rtc
     *            the transaction context
     * @param componentEntry
     *            the component entry holding the cache
     * @param finalizedSelections
     *            the finalized state selections
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static void updateSubcomponentInfoCache(ScmTransactionContext rtc, ComponentEntry componentEntry, IFinalizedStateSelections finalizedSelections) throws TeamRepositoryException {
        // Deletion wins over additions and modifications: once the data file is seen as deleted
        // the cache is cleared and the remaining checks are skipped.
        bail: {
            UUID dataFileID = SubcomponentCommonUtils.getDataFileID(componentEntry.getComponent());
            // check for deletions
            for (StateSelection ss : (Collection<StateSelection>) (Collection) finalizedSelections.getDeletions()) {
                if (ss.getItem().getItemId().equals(dataFileID)) {
                    updateCachedSubcomponents(rtc, componentEntry, null);
                    break bail;
                }
            }
            // check for additions
            StateSelection stateSelectionForSubcomponentInfoFile = null;
            for (StateSelection ss : (Collection<StateSelection>) (Collection) finalizedSelections.getAdditions()) {
                if (ss.getItem().getItemId().equals(dataFileID)) {
                    stateSelectionForSubcomponentInfoFile = ss;
                    break;
                }
            }
            // An addition is preferred over a modification for the same data file; modifications
            // are only scanned when no addition was found.
            if (stateSelectionForSubcomponentInfoFile == null) {
                //keep looking... 
                // check for modifications
                for (StateSelection ss : (Collection<StateSelection>) (Collection) finalizedSelections.getModifications()) {
                    if (ss.getItem().getItemId().equals(dataFileID)) {
                        stateSelectionForSubcomponentInfoFile = ss;
                        break;
                    }
                }
            }
            // When the data file appears in none of the finalized selections the cache is left as
            // it is, since its content did not change.
            if (stateSelectionForSubcomponentInfoFile != null) {
                updateSubcomponentInfoCacheForStateSelection(rtc, componentEntry, stateSelectionForSubcomponentInfoFile);
            }
        }
    }

    /**
     * Update the cache for the subcomponent info file for a component entry if the subcomponent is
     * affected by the changes
     * @param rtc
     *            the transaction context
     * @param componentEntry
     *            the component entry holding the cache
     * @param stateSelection
     *            the state selection of the data file
     * @throws TeamRepositoryException
     *             if a general error occurs
     */
    public static void updateSubcomponentInfoCacheForStateSelection(ScmTransactionContext rtc, ComponentEntry componentEntry, StateSelection stateSelection)
            throws TeamRepositoryException {
        IVersionable fullState = fetchItem(rtc, stateSelection);
        updateCachedSubcomponents(rtc, componentEntry, fullState);
    }

    private static IVersionable fetchItem(ScmTransactionContext rtc, StateSelection stateSelection) throws TeamRepositoryException {
        // A selection without a state leads to a null versionable, which updateCachedSubcomponents
        // treats as clearing the cache.
        if (stateSelection == null || stateSelection.getState() == null) {
            return null;
        }

        IVersionableHandle versionableHandle = asStateHandle(stateSelection);
        if (versionableHandle == null) {
            return null;
        }
        IScmItemService itemService = rtc.service(IScmItemService.class);
        return itemService.fetchState(versionableHandle, IScmItemService.COMPLETE);
    }

    private static IVersionableHandle asStateHandle(StateSelection sel) {
        ItemType itemType = (ItemType) sel.getItem().getItemType();
        UUID stateId = sel.getState();
        if (stateId != null) {
            return SCMItemUtil.createVersionableHandle(itemType, sel.getItem().getItemId(), stateId);
        }
        return null;
    }

    /**
     * Get the subcomponent file handle for a component
     * 
     * @param component
     *            (required)
     * @return a handle for the subcomponent file data
     */
    public static IVersionableHandle getSubcomponentFileHandle(IComponentHandle component) throws TeamRepositoryException {
        ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
        IContentProvider provider = registry.getContentProvider();
        UUID fileId = SubcomponentCommonUtils.getDataFileID(component);

        // The handle carries no state, so it identifies the data file item only, not any
        // particular version.
        return provider.createHandle(fileId, null);
    }

}
