/*
 * Builds a change log as a tree of DTOs from a snapshot sync report. The tree runs from root to
 * direction nodes, then components, baselines, change sets and versionables. setChangeLogRequest
 * must supply the inputs before run is called. run first builds the skeleton from items
 * batch-fetched into the complete* caches. While doing so it records delayed resolutions for
 * paths, contributors, work items and OSLC links. It then fills those delayed entries with a few
 * bulk repository calls, and finally prunes, optionally reroots under work items, lets the
 * customizer adjust the tree and sorts it. The caches and delayed collections are filled during
 * tree building, read by the later phases, and never cleared by this class.
 */
package com.ibm.team.filesystem.rcp.core.internal.changelog;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.calm.OslcLinkUtil;
import com.ibm.team.filesystem.client.internal.snapshot.ComponentSyncReportFragment;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReport;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReportFragment;
import com.ibm.team.filesystem.common.changemodel.IComparePathResolver;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogBaselineEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogChangeSetEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogComponentEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogDirectionEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogOslcLinkEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogRootEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogVersionableEntry2DTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogVersionableEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogWorkItemEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.FilesystemRestClientDTOchangelogFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.ContributorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkWrapper;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncViewDTOUtil;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * One instance per request: the fields below collect state across the phases of a single run.
 */
public class GenerateChangeLogOperation {

    /**
     * Pairs a change set with its DTO and flow direction, so that the paths for every change set
     * can be resolved in one batch after the tree is built; setPaths then hangs the resulting
     * versionable entries under the DTO.
     */
    private static class DelayedChangeSetResolution {
        DelayedChangeSetResolution(IChangeSet cs, ChangeLogChangeSetEntryDTO dto, FlowType direction) {
            this.cs = cs;
            this.dto = dto;
            this.direction = direction;
        }

        final IChangeSet cs;

        final ChangeLogChangeSetEntryDTO dto;

        final FlowType direction;

        /**
         * Pairs each change's chosen handle with the change set's component, because paths are
         * keyed by SiloedItemId; changes for which findVersionableFor yields null are skipped.
         */
        public Collection<SiloedItemId<IVersionable>> getVersionables() {
            List<IChange> changes = cs.changes();
            ArrayList<SiloedItemId<IVersionable>> toResolve = new ArrayList<SiloedItemId<IVersionable>>(changes.size());
            IComponentHandle comp = cs.getComponent();
            for (IChange change : changes) {
                IVersionableHandle versionable = findVersionableFor(change);
                if (versionable == null) {
                    continue;
                }
                toResolve.add(SiloedItemId.create(versionable, comp));
            }

            return toResolve;
        }
        
        /**
         * Produces the handles that resolveVersionables turns into versionable entries, one per
         * change that yields a non-null handle.
         */
        public Collection<IVersionableHandle> getVersionableHandles() {
            List<IChange> changes = cs.changes();
            Collection<IVersionableHandle> handles = new ArrayList<IVersionableHandle>(changes.size());
            for (IChange change : changes) {
                IVersionableHandle versionable = findVersionableFor(change);
                // Unlike getVersionables, kind 16 changes contribute change.item() here rather
                // than their before state; this handle is used both for the path lookup key and
                // for the hasStateId test that decides whether version identifiers are fetched.
                if (change.kind() == 16) {
                    versionable = change.item();
                }
                if (versionable == null) {
                    continue;
                }
                handles.add(versionable);
            }

            return handles;
        }

        /**
         * Appends rather than replaces, so the change set DTO keeps any children it already had;
         * resolveVersionables calls this once per registered resolution.
         */
        public void setPaths(Collection<ChangeLogVersionableEntryDTO> entries) {
            dto.getChildEntries().addAll(entries);
        }
    }
    
    /**
     * Picks which handle represents a change: kind 0 gives the item handle, kind 16 the before
     * state, and every other kind the after state; callers skip a null result.
     */
    private static final IVersionableHandle findVersionableFor(IChange change) {
        if (change.kind() == 0) {
            return change.item();
        }
        if (change.kind() == 16) {
            return change.beforeState();
        }
        return change.afterState();
    }

    /**
     * One instance per contributor item id, collecting every ContributorDTO that refers to that
     * contributor so that a single batch fetch can fill all of them.
     */
    private static final class DelayedContributorResolution {
        final IContributorHandle handle;

        final List<ContributorDTO> dtos = new ArrayList<ContributorDTO>();

        DelayedContributorResolution(IContributorHandle handle) {
            this.handle = handle;
        }
    }

    /**
     * Links a change set to its DTO until work items are resolved; resolvedWorkItems stays null
     * unless at least one work item is attached.
     */
    private static final class DelayedWorkItemResolution {
        final IChangeSet changeSet;

        final ChangeLogChangeSetEntryDTO container;

        List<ChangeLogWorkItemEntryDTO> resolvedWorkItems = null;

        DelayedWorkItemResolution(IChangeSet cs, ChangeLogChangeSetEntryDTO container) {
            this.changeSet = cs;
            this.container = container;
        }
    }

    /**
     * Links a change set to its DTO until its OSLC links are resolved and added to the DTO's link
     * list.
     */
    private static final class DelayedOslcLinkResolution {
        final IChangeSet changeSet;

        final ChangeLogChangeSetEntryDTO container;

        DelayedOslcLinkResolution(IChangeSet cs, ChangeLogChangeSetEntryDTO container) {
            this.changeSet = cs;
            this.container = container;
        }
    }

    /**
     * Set by setChangeLogRequest; used for the item fetches, the workspace manager, and the root's
     * id and URI.
     */
    protected ITeamRepository repo;

    /**
     * Provides an incoming and an outgoing fragment for buildTree.
     */
    protected SnapshotSyncReport report;

    /**
     * Consulted only when paths are included; see internalResolvePaths for how the two resolver
     * kinds are handled.
     */
    protected IPathResolver pathResolver;
    
    /**
     * Filled in tree-building order by populateChangeSets and read twice by resolveVersionables,
     * once to gather versionables and once by index to attach paths.
     */
    protected List<DelayedChangeSetResolution> delayedPathResolutions = new LinkedList<DelayedChangeSetResolution>();

    /**
     * Keyed by contributor item id, so repeated references to one contributor share one fetch.
     */
    protected HashMap<UUID, DelayedContributorResolution> delayedContributorResolutions = new HashMap<UUID, DelayedContributorResolution>();

    /**
     * Keyed by change set item id: if the same change set is populated twice, the later put
     * replaces the earlier entry, and only the later DTO receives work items.
     */
    protected HashMap<UUID, DelayedWorkItemResolution> delayedWorkItemResolutions = new HashMap<UUID, DelayedWorkItemResolution>();

    /**
     * Keyed like delayedWorkItemResolutions and overwritten in the same way on a repeated change
     * set.
     */
    protected HashMap<UUID, DelayedOslcLinkResolution> delayedOslcLinkResolutions = new HashMap<UUID, DelayedOslcLinkResolution>();

    private ChangeLogCustomizer customizer;


	/**
	 * Filled by prefetch and read by populateBaselines; a baseline missing here would fail when
	 * its name is read.
	 */
	private final Map<ItemId<IBaseline>, IBaseline> completeBaselines = new HashMap<ItemId<IBaseline>, IBaseline>();

	/**
	 * Filled by prefetch for modified, added and removed components, and read by
	 * populateComponents.
	 */
	private final Map<ItemId<IComponent>, IComponent> completeComponents = new HashMap<ItemId<IComponent>, IComponent>();

	/**
	 * Filled by prefetch from each modified component's net change, and read by
	 * populateChangeSets, which dereferences the result without a null check.
	 */
	private final Map<ItemId<IChangeSet>, IChangeSet> completeChangeSets = new HashMap<ItemId<IChangeSet>, IChangeSet>();

    /**
     * Must be called before run. The customizer and report are required; repo is not checked here
     * but is dereferenced at the start of run, and pathResolver is used whenever paths are
     * included.
     */
    public void setChangeLogRequest(ITeamRepository repo, SnapshotSyncReport syncReport, IPathResolver pathResolver, ChangeLogCustomizer customizer) {
        if (customizer == null || syncReport == null) {
            throw new IllegalArgumentException();
        }

        this.repo = repo;
        this.report = syncReport;
        this.pathResolver = pathResolver;
        this.customizer = customizer;
    }

    /**
     * Requires setChangeLogRequest first. Each phase depends on state left by the one before it,
     * so the order of the steps below matters.
     */
    public ChangeLogEntryDTO run(IProgressMonitor progress) throws TeamRepositoryException {
        if (customizer == null || report == null) {
            throw new IllegalStateException();
        }
        
        // Work units are 1 for tree building, 3 for paths, 1 for contributors, 2 for work items
        // and 1 for version identifiers; for example, with paths and work items on and the rest
        // off, the total is 1 + 3 + 2 = 6.
        SubMonitor mon = SubMonitor.convert(progress, Messages.GenerateChangeLogOperation_INITIAL_STATUS, 1 + (shouldIncludePaths()?3:0) + (shouldIncludeContributors()?1:0) + (shouldIncludeWorkItems()?2:0) + (shouldIncludeVersionIdentifiers()?1:0));
        /*
         * Build the tree without versionables
         */
        ChangeLogRootEntryDTO root = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogRootEntryDTO();
        // The root takes the repository's id and URI, while its item id, like those of the
        // direction nodes, is a fresh random UUID, so these synthetic nodes never share an id with
        // a real item.
        root.setRepositoryId(repo.getId().getUuidValue());
        root.setRepositoryUri(repo.getRepositoryURI());
        root.setEntryType("clentry_root"); //$NON-NLS-1$
        root.setItemId(UUID.generate().getUuidValue());
        
        ChangeLogDirectionEntryDTO outgoing = null;
        // A direction node exists only when its direction is included; buildTree checks the same
        // customizer flags, so it never dereferences a null direction.
        if (customizer.shouldIncludeOutgoing()) {
            outgoing = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogDirectionEntryDTO();
            outgoing.setEntryType("clentry_direction"); //$NON-NLS-1$
            outgoing.setFlowDirection("outgoing"); //$NON-NLS-1$
            outgoing.setItemId(UUID.generate().getUuidValue());
            root.getChildEntries().add(outgoing);
        }
        
        ChangeLogDirectionEntryDTO incoming = null;
        if (customizer.shouldIncludeIncoming()) {
            incoming = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogDirectionEntryDTO();
            incoming.setEntryType("clentry_direction"); //$NON-NLS-1$
            incoming.setFlowDirection("incoming"); //$NON-NLS-1$
            incoming.setItemId(UUID.generate().getUuidValue());
            root.getChildEntries().add(incoming);
        }
        
        // Must run first: besides creating the component, baseline and change set entries, it
        // fills every delayed resolution collection that the following phases consume.
        buildTree(incoming, outgoing, mon.newChild(1));

        // Runs before resolveContributors because populateWorkItemByReflection can register work
        // item resolvers as delayed contributors.
        if (shouldIncludeWorkItems() || shouldIncludeOslcLinks()) {
            resolveWorkItemsOlscLinks(mon.newChild(2));
        }

        // Version identifiers are resolved only inside resolveVersionables, so they are skipped
        // whenever paths are excluded.
        if (shouldIncludePaths()) {
    		int work = 0;
    		if (shouldIncludePaths()) {
    			work += 3;
    		}
    		if (shouldIncludeVersionIdentifiers()) {
    			work += 1;
    		}
            // The work is 3 units, plus 1 when version identifiers are on; for example, with both
            // on it comes to 4, matching what the initial total reserved.
            resolveVersionables(mon.newChild(work));
        }

        // Comes after all other resolution phases so that every ContributorDTO created along the
        // way, including work item resolvers, is filled in by one fetch.
        if (shouldIncludeContributors()) {
            resolveContributors(mon.newChild(1));
        }

        // Pruning runs on the fully resolved tree; rerooting and the customizer's fixup then see
        // only the entries that survived.
        prune(root);
        if (shouldMakeWorkItemsRoots()) {
            root = makeWorkItemsRoots(root);
        }
        this.customizer.postPruneFixup(root);
        
        // Sorting comes last so that the order reflects the final shape after rerooting and fixup.
        ChangeLogItemComparator.sort(root);

        return root;
    }
    

    /**
     * The reroot depth comes from the customizer and is non-null here, because
     * shouldMakeWorkItemsRoots is checked first.
     */
    private ChangeLogRootEntryDTO makeWorkItemsRoots(ChangeLogRootEntryDTO root) {
        return new WorkItemRerootVisitor(root, this.customizer.getWorkItemRerootDepth()).run();
    }

    /**
     * Reserves one unit per direction; a skipped direction's unit is consumed by the final done.
     */
    private void buildTree(ChangeLogDirectionEntryDTO incoming, ChangeLogDirectionEntryDTO outgoing, SubMonitor mon) throws TeamRepositoryException {
        mon.setWorkRemaining(2);

        if (customizer.shouldIncludeIncoming()) {
            populateComponents(FlowType.Incoming, this.report.get(FlowType.Incoming), incoming.getChildEntries(), mon.newChild(1));
        }

        if (customizer.shouldIncludeOutgoing()) {
            populateComponents(FlowType.Outgoing, this.report.get(FlowType.Outgoing), outgoing.getChildEntries(), mon.newChild(1));
        }

        mon.done();
    }

    /**
     * Component pruning runs before direction pruning, so a direction emptied by removing
     * unchanged components is removed too. Only components with change type "none" and no children
     * qualify; added and removed components carry other change types and are kept.
     */
    private void prune(ChangeLogRootEntryDTO root) {
        if (customizer.shouldPruneUnchangedComponents()) {
            for (ChangeLogDirectionEntryDTO dir : root.getChildEntries()) {
                for (Iterator i = dir.getChildEntries().iterator(); i.hasNext();) {
                    ChangeLogComponentEntryDTO component = (ChangeLogComponentEntryDTO) i.next();
                    if ("none".equals(component.getChangeType()) && component.getChildEntries().isEmpty()) { //$NON-NLS-1$
                        i.remove();
                    }
                }
            }
        }
        
        if (customizer.shouldPruneEmptyDirections()) {
            for (Iterator i = root.getChildEntries().iterator(); i.hasNext();) {
                ChangeLogEntryDTO dir = (ChangeLogEntryDTO) i.next();
                if (dir.getChildEntries().isEmpty()) {
                    i.remove();
                }
            }
        }
        pruneByType(root);
    }
    
    /**
     * Post-order walk that returns the nodes that should replace this node in its parent. An
     * included type keeps the node with its pruned children, and an excluded type lifts its
     * children up. A change set, when change sets are off but work items are on, is replaced by
     * its work items carrying its children. For example, component > changeset(work item W) >
     * versionable becomes component > W > versionable. Work items live in getWorkItems, not in the
     * child entries, so the recursion does not visit them.
     */
    private List<ChangeLogEntryDTO> pruneByType(ChangeLogEntryDTO node) {

        Collection<ChangeLogEntryDTO> oldChildren = node.getChildEntries();
        List<ChangeLogEntryDTO> newChildren = new ArrayList<ChangeLogEntryDTO>(oldChildren.size());
        for (ChangeLogEntryDTO item : oldChildren) {
            newChildren.addAll(pruneByType(item));
        }
        // Work items lifted from several change sets can repeat among siblings; merge collapses
        // them by item id into the first occurrence.
        newChildren = merge(newChildren, null);
        if ("clentry_changeset".equals(node.getEntryType()) //$NON-NLS-1$
                && !shouldIncludeChangeSets()
                && shouldIncludeWorkItems()) {
            ChangeLogChangeSetEntryDTO csDto = (ChangeLogChangeSetEntryDTO) node;
            // A change set without work items has its children lifted into the parent instead.
            if (csDto.getWorkItems().isEmpty()) {
                return newChildren;
            }
            for (ChangeLogWorkItemEntryDTO wiDto : csDto.getWorkItems()) {
                // The same child list is added to every work item of this change set, so those
                // entries appear under each of them.
                wiDto.getChildEntries().addAll(newChildren);
            }
            return csDto.getWorkItems();
        } else if (shouldInclude(node.getEntryType())) {
            // The child list is replaced in place, keeping the node's own list object.
            oldChildren.clear();
            oldChildren.addAll(newChildren);
            return Collections.singletonList(node);
        } else {
            return newChildren;
        }
    }
    
    
    /**
     * Concatenates items1 then items2, dropping any entry whose item id repeats an earlier one.
     * When the kept entry is a work item, the dropped entry's children are merged into it
     * recursively; for other types the duplicate's children are lost. Example: [W{a}, C, W{b}]
     * gives [W{a, b}, C].
     */
    private List<ChangeLogEntryDTO> merge(List<ChangeLogEntryDTO> items1, List<ChangeLogEntryDTO> items2) {
        if (items2 == null) {
            items2 = Collections.EMPTY_LIST;
        }
        HashMap<String, Integer> itemLocations = new HashMap<String, Integer>(items1.size()+items2.size());
        ArrayList<ChangeLogEntryDTO> toReturn = new ArrayList<ChangeLogEntryDTO>(items1.size()+items2.size());
        mergeList(toReturn, itemLocations, items1);
        mergeList(toReturn, itemLocations, items2);
                
        return toReturn;
    }
    
    private void mergeList(ArrayList<ChangeLogEntryDTO> toReturn,
            HashMap<String, Integer> itemLocations, List<ChangeLogEntryDTO> items) {
        for (int i = 0; i < items.size(); i++) {
            ChangeLogEntryDTO potentialDupe = items.get(i);
            Integer previousIndex = itemLocations.get(potentialDupe.getItemId());
            // Root and direction entries are always appended, even when an earlier entry shares
            // their item id.
            if (previousIndex == null || isArtificial(potentialDupe)) {
                // Records where the entry sits in toReturn, so that a later duplicate can find the
                // entry to merge into.
                itemLocations.put(potentialDupe.getItemId(), toReturn.size());
                toReturn.add(potentialDupe);
            } else {
                ChangeLogEntryDTO dto = toReturn.get(previousIndex.intValue());
                if ("clentry_workitem".equals(dto.getEntryType())) { //$NON-NLS-1$
                    List<ChangeLogEntryDTO> newChildren = merge(dto.getChildEntries(), potentialDupe.getChildEntries());
                    dto.getChildEntries().clear();
                    dto.getChildEntries().addAll(newChildren);
                }
            }
        }
    }

    /**
     * Prefetches everything first, then adds modified components with their baselines and change
     * sets, followed by additions and deletions, which get a bare entry; the final order is set
     * later by the sort in run.
     */
    private void populateComponents(FlowType direction, SnapshotSyncReportFragment frag, List<ChangeLogEntryDTO> comps, SubMonitor mon) throws TeamRepositoryException {
        Map<ItemId<IComponent>, ComponentSyncReportFragment> modifications = frag.getComponentModifications();
        Set<ItemId<IComponent>> additions = frag.getComponentChanges().getAdditions();
        Set<ItemId<IComponent>> deletions = frag.getComponentChanges().getRemovals();
        
        mon.setWorkRemaining(3);
        prefetch(modifications, additions, deletions, mon.newChild(2));
        
        
        for (Map.Entry<ItemId<IComponent>, ComponentSyncReportFragment> comp : modifications.entrySet()) {
            populateComponent(direction, comps, this.completeComponents.get(comp.getKey()), comp.getValue(), mon.newChild(1));
        }

        for (ItemId<IComponent> comp : additions) {
            populateComponentAddition(comps, this.completeComponents.get(comp));
        }

        for (ItemId<IComponent> comp : deletions) {
            populateComponentDeletion(comps, this.completeComponents.get(comp));
        }
    }

	/**
	 * Batch-fetches complete items into the caches so that tree building can look them up without
	 * fetching one item at a time. Components are fetched for all three sets, but baselines and
	 * change sets only for modified components, since additions and deletions need nothing beyond
	 * the component's name.
	 */
	private void prefetch(Map<ItemId<IComponent>, ComponentSyncReportFragment> modifications, 
	        Set<ItemId<IComponent>> additions,
	        Set<ItemId<IComponent>> removals, 
	        SubMonitor mon) throws TeamRepositoryException {
		if (mon.isCanceled()) { throw new OperationCanceledException(); }
		mon.subTask(Messages.GenerateChangeLogOperation_STATUS_PREFETCH);
		mon.setWorkRemaining(3);

        mon.setTaskName(Messages.GenerateChangeLogOperation_PREFETCH_COMPONENTS);
		List<IComponentHandle> compHandles = new ArrayList<IComponentHandle>(modifications.size() + additions.size() + removals.size());
		compHandles.addAll(ItemLists.idsToHandles(modifications.keySet()));
		compHandles.addAll(ItemLists.idsToHandles(additions));
		compHandles.addAll(ItemLists.idsToHandles(removals));
		// A single fetch covers all three component sets; updateIdMap stores the results in
		// completeComponents by item id.
		List<IComponent> components = this.repo.itemManager().fetchCompleteItems(compHandles, 0, mon.newChild(1));
		ItemLists.updateIdMap(this.completeComponents, components);

        List<ItemId<IBaseline>> baselineIds = new ArrayList<ItemId<IBaseline>>();
        List<ItemId<IChangeSet>> csHandles = new ArrayList<ItemId<IChangeSet>>();
        for (ComponentSyncReportFragment frag : modifications.values()) {
            baselineIds.addAll(frag.getBaselines());
            // Computes each modified component's net change to learn which change sets
            // populateChangeSets will later read from completeChangeSets.
            csHandles.addAll(frag.computeNetChange(this.repo, mon.newChild(1)).getChangeSets());
        }
		if (mon.isCanceled()) { throw new OperationCanceledException(); }
        mon.setTaskName(Messages.GenerateChangeLogOperation_PREFETCH_BASELINES);
        // Baselines and change sets are each fetched in one call, with a cancellation check before
        // each fetch.
        List<IBaseline> baselines = this.repo.itemManager().fetchCompleteItems(ItemLists.idsToHandles(baselineIds), 0, mon.newChild(1));
        ItemLists.updateIdMap(this.completeBaselines, baselines);

		if (mon.isCanceled()) { throw new OperationCanceledException(); }
        mon.setTaskName(Messages.GenerateChangeLogOperation_PREFETCH_CHANGESETS);
        List<IChangeSet> changesets = this.repo.itemManager().fetchCompleteItems(ItemLists.idsToHandles(csHandles), 0, mon.newChild(1));
        ItemLists.updateIdMap(this.completeChangeSets, changesets);
	}

    /**
     * Works in four steps. It groups the versionables by direction and gathers the non-folder
     * handles that carry a state. It optionally fetches version identifiers for those handles in
     * one call, then resolves paths for each direction. Finally it builds one versionable entry
     * per handle for each change set and attaches the entries.
     */
    private void resolveVersionables(SubMonitor mon) throws TeamRepositoryException {
    	List<IVersionableHandle> versionableHandlesWithStates;
        mon.subTask(Messages.GenerateChangeLogOperation_RESOLVING_PATHS_IN_CHANGE_SET);

        Map<FlowType, List<SiloedItemId<IVersionable>>> allVersionables = new HashMap<FlowType, List<SiloedItemId<IVersionable>>>();
        // The capacity guesses about ten changes per change set; the list still grows as needed.
        versionableHandlesWithStates = new ArrayList<IVersionableHandle>(delayedPathResolutions.size() * 10);
        for (DelayedChangeSetResolution r : delayedPathResolutions) {
            Collection<SiloedItemId<IVersionable>> v = r.getVersionables();
            List<SiloedItemId<IVersionable>> list = allVersionables.get(r.direction);
            if (list == null) {
                list = new ArrayList<SiloedItemId<IVersionable>>(delayedPathResolutions.size() * 10);
                allVersionables.put(r.direction, list);
            }
            
            list.addAll(v);
            for (IVersionableHandle handle : r.getVersionableHandles()) {
            	// Only handles that carry a state and are not folders get version identifiers; the
            	// same test guards the lookup below, so every lookup uses a state that was
            	// requested.
            	if (handle.hasStateId() && handle.getItemType() != IFolder.ITEM_TYPE) {
            		versionableHandlesWithStates.add(handle);
            	}
            }
        }
        
        Map<UUID, IVersionableIdentifier> versionableToId = null;
        if (shouldIncludeVersionIdentifiers()) {
        	versionableToId = new HashMap<UUID, IVersionableIdentifier>(versionableHandlesWithStates.size());
        	IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(this.repo);
        	// The returned array lines up with the input array, so index i belongs to handle i.
        	IVersionableIdentifier[] versionableIdentifiers = workspaceManager.getVersionableIdentifiers(versionableHandlesWithStates
                    .toArray(new IVersionableHandle[versionableHandlesWithStates.size()]), mon);
            for (int i = 0; i < versionableHandlesWithStates.size(); i++) {
	            // Keyed by state id, so two handles with the same state share one entry.
	            versionableToId.put(versionableHandlesWithStates.get(i).getStateId(), versionableIdentifiers[i]);
            }
        }

        Map<SiloedItemId<IVersionable>, VersionablePath> paths = new HashMap<SiloedItemId<IVersionable>, VersionablePath>();
        // Outgoing is resolved first; resolvePaths skips keys that are already known, so an item
        // seen in both directions keeps its outgoing path.
        resolvePaths(FlowType.Outgoing, allVersionables.get(FlowType.Outgoing), paths, mon);
        resolvePaths(FlowType.Incoming, allVersionables.get(FlowType.Incoming), paths, mon);

        for (int i = 0; i < delayedPathResolutions.size(); i++) {
        	DelayedChangeSetResolution r = delayedPathResolutions.get(i);
            Collection<ChangeLogVersionableEntryDTO> populatedPaths = new ArrayList<ChangeLogVersionableEntryDTO>(paths.size());
            
            for (IVersionableHandle item : r.getVersionableHandles()) {
                // paths.get is dereferenced without a null check, so each key built here must have
                // been resolved in one of the two passes above.
                SiloedItemId<IVersionable> itemId = SiloedItemId.create(item, r.cs.getComponent());
                VersionablePath path = paths.get(itemId);
                ChangeLogVersionableEntryDTO o;
                // The Entry2 subtype carries the version id fields; the cast further down relies
                // on this choice being made under the same condition.
                if (shouldIncludeVersionIdentifiers()) {
                	o = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogVersionableEntry2DTO();
                } else {
                	o = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogVersionableEntryDTO();
                }
                o.setItemId(item.getItemId().getUuidValue());
                o.setEntryType("clentry_versionable"); //$NON-NLS-1$
                // The customizer builds the display name from the segments and the resolved flag,
                // and the raw segments are also kept on the entry.
                o.setEntryName(customizer.makeVersionablePath(path.getStringSegments(), path.isResolved()));
                o.setResolved(path.isResolved());
                for (String segment : path.getStringSegments()) {
                    o.getSegments().add(segment);
                }
                if (shouldIncludeVersionIdentifiers()
                		&& item.hasStateId() 
                		&& item.getItemType() != IFolder.ITEM_TYPE) {
                	((ChangeLogVersionableEntry2DTO)o).setShortVersionId(versionableToId.get(item.getStateId()).getShortVersionId());
                	((ChangeLogVersionableEntry2DTO)o).setLongVersionId(versionableToId.get(item.getStateId()).getLongVersionId());
                }
                populatedPaths.add(o);
            }
            r.setPaths(populatedPaths);
        }
    }

    /**
     * Does nothing for a null or empty list; otherwise resolves only the keys not yet in
     * knownPaths. Duplicates within the list itself are not filtered.
     */
    private void resolvePaths(FlowType direction, List<SiloedItemId<IVersionable>> versionables, Map<SiloedItemId<IVersionable>, VersionablePath> knownPaths, SubMonitor mon) throws TeamRepositoryException {
        if (versionables == null || versionables.isEmpty()) {
            return;
        }
        List<SiloedItemId<IVersionable>> filteredVersionables;
        if (!knownPaths.isEmpty()) {
            filteredVersionables = new ArrayList<SiloedItemId<IVersionable>>(versionables.size());
            for (SiloedItemId<IVersionable> siloedItemId : versionables) {
                if (!knownPaths.containsKey(siloedItemId)) {
                    filteredVersionables.add(siloedItemId);
                }
            }
        } else {
            filteredVersionables = versionables;
        }
        
        if (filteredVersionables != null && !filteredVersionables.isEmpty()) {
            internalResolvePaths(direction, filteredVersionables, knownPaths, mon);
        }
    }

    private void internalResolvePaths(FlowType direction, List<SiloedItemId<IVersionable>> versionables, Map<SiloedItemId<IVersionable>, VersionablePath> knownPaths, SubMonitor mon) throws TeamRepositoryException {
        // A compare resolver is told the direction, mapped to its own enum, while a plain resolver
        // resolves without one; either way the results are merged into knownPaths.
        if (pathResolver instanceof IComparePathResolver) {
            IComparePathResolver cpp = (IComparePathResolver) pathResolver;
            Map<SiloedItemId<IVersionable>, VersionablePath> paths = cpp.resolve((direction == FlowType.Incoming) ? IComparePathResolver.Direction.Incoming : IComparePathResolver.Direction.Outgoing, versionables, mon);
            knownPaths.putAll(paths);
        } else {
            Map<SiloedItemId<IVersionable>, VersionablePath> paths = pathResolver.resolve(versionables, mon);
            knownPaths.putAll(paths);
        }
    }

    /**
     * Builds two parallel lists in the same iteration order, so index i of the fetch result
     * belongs to dtoLists i. A null result leaves that contributor's DTOs without user data.
     */
    private void resolveContributors(SubMonitor mon) throws TeamRepositoryException {
        mon.subTask(Messages.GenerateChangeLogOperation_RESOLVING_CONTRIBUTORS);
        ArrayList<IContributorHandle> handles = new ArrayList<IContributorHandle>(delayedContributorResolutions.size());
        ArrayList<List<ContributorDTO>> dtoLists = new ArrayList<List<ContributorDTO>>(delayedContributorResolutions.size());
        for (DelayedContributorResolution c : delayedContributorResolutions.values()) {
            handles.add(c.handle);
            dtoLists.add(c.dtos);
        }

        List<IContributor> contributors = repo.itemManager().fetchCompleteItems(handles, 0, mon);
        for (int i = 0; i < contributors.size(); i++) {
            IContributor contrib = contributors.get(i);
            if (contrib != null) {
                for (ContributorDTO dto : dtoLists.get(i)) {
                    dto.setContributorItemId(contrib.getItemId().getUuidValue());
                    dto.setUserId(contrib.getUserId());
                    dto.setFullName(contrib.getName());
                    dto.setEmailAddress(contrib.getEmailAddress());
                }
            }
        }
    }

    /**
     * Collects the distinct registered change sets and fetches their link summaries and complete
     * links. It splits the links into work item links, found by link type id, and SCM OSLC links.
     * The work items are then batch-fetched by reflection-free handles, and work item and link
     * DTOs are attached to the change set entries.
     */
    private void resolveWorkItemsOlscLinks(SubMonitor mon) throws TeamRepositoryException {
        boolean resolveWorkItems = shouldIncludeWorkItems();
        boolean resolveOslcLinks = shouldIncludeOslcLinks();

        assert (shouldIncludeWorkItems() || shouldIncludeOslcLinks());
        if (mon.isCanceled()) {
            throw new OperationCanceledException();
        }

        mon.subTask(Messages.GenerateChangeLogOperation_RESOLVING_WORKITEMS);
        // The 3 units are shared among the summary fetch, the per-change-set link fetches and the
        // work item fetch.
        mon.setWorkRemaining(3);

        int length = 0;
        if (resolveWorkItems) {
            length += delayedWorkItemResolutions.size();
        }
        if (resolveOslcLinks) {
            length += delayedOslcLinkResolutions.size();
        }
        ArrayList<IChangeSet> cses = new ArrayList<IChangeSet>(length);
        Map<UUID, IChangeSet> allCs = new java.util.HashMap<UUID, IChangeSet>();

        for (DelayedWorkItemResolution wiRes : delayedWorkItemResolutions.values()) {
            IChangeSet changeSet = wiRes.changeSet;
            UUID csId = changeSet.getItemId();
            // A change set registered in both maps is requested only once.
            if (allCs.get(csId) == null) {
                allCs.put(csId, wiRes.changeSet);
            }
        }
        for (DelayedOslcLinkResolution oslcRes : delayedOslcLinkResolutions.values()) {
            IChangeSet changeSet = oslcRes.changeSet;
            UUID csId = changeSet.getItemId();
            if (allCs.get(csId) == null) {
                allCs.put(csId, changeSet);
            }
        }
        cses = new ArrayList<IChangeSet>(allCs.values());

        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
        List<IChangeSetLinkSummary> summaries =
                (cses.isEmpty()) ? Collections.<IChangeSetLinkSummary> emptyList() : wm.getChangeSetLinkSummary(cses, mon.newChild(1));

        Map<String, List<ILink>> csIdToLinks = new java.util.HashMap<String, List<ILink>>();
        for (IChangeSetLinkSummary summary : summaries) {
            List<ILinkHandle> links = summary.getLinks();
            // Links are keyed by the change set's UUID string; the OSLC loop below parses the key
            // back into a UUID.
            csIdToLinks.put(summary.getChangeSet().getItemId().getUuidValue(), repo.itemManager().fetchCompleteItems(
                    links, 0, mon.newChild(1)));
        }

        Map<UUID, List<UUID>> workItem2changeSet = new HashMap<UUID, List<UUID>>();
        Map<String, List<ILink>> csIdToOslcLinks = new HashMap<String, List<ILink>>();
        List<IManagedItemHandle> wiHandles = new ArrayList<IManagedItemHandle>(delayedWorkItemResolutions.size());
        for (Map.Entry<String, List<ILink>> entry : csIdToLinks.entrySet()) {
            List<ILink> oslcLinks = null;
            for (ILink link : entry.getValue()) {
                // When work items are off, links of this type fall through to the OSLC branch and
                // are kept only if isScmOslcLink accepts them. When work items are on, such a link
                // is dropped if either end is not an item reference.
                if (resolveWorkItems && link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set")) { //$NON-NLS-1$
                    IReference targetRef = link.getTargetRef();
                    if (targetRef.isItemReference()) {
                        if (link.getSourceRef().isItemReference()) {
                            // The target is the work item and the source is the change set. Each
                            // work item handle enters wiHandles once, while workItem2changeSet
                            // gathers every change set linked to it.
                            IManagedItemHandle wiHandle = (IManagedItemHandle) ((IItemReference) targetRef).getReferencedItem();
                            List<UUID> changes = workItem2changeSet.get(wiHandle.getItemId());
                            if (changes == null) {
                                changes = new ArrayList<UUID>(2);
                                workItem2changeSet.put(wiHandle.getItemId(), changes);
                                wiHandles.add(wiHandle);
                            }
                            changes.add(((IItemReference) link.getSourceRef()).getReferencedItem().getItemId());
                        }
                    }
                } else if (resolveOslcLinks) {
                    if (OslcLinkUtil.isScmOslcLink(link)) {
                        if (oslcLinks == null) {
                            oslcLinks = new ArrayList<ILink>();
                            csIdToOslcLinks.put(entry.getKey(), oslcLinks);
                        }
                        oslcLinks.add(link);
                    }
                }
            }
        }
        if (resolveWorkItems) {
            // The fetched list lines up with wiHandles; null entries, meaning items that were not
            // retrieved, are skipped.
            List<IManagedItem> wis = repo.itemManager().fetchCompleteItems(wiHandles, 0, mon.newChild(1));
            for (int i = 0; i < wis.size(); i++) {
                IManagedItem imi = wis.get(i);
                if (imi != null) {
	                for (UUID csUuid : workItem2changeSet.get(imi.getItemId())) {
	                    // A source change set with no registered resolution is logged as an error
	                    // and skipped, rather than failing the whole change log.
	                    DelayedWorkItemResolution res = delayedWorkItemResolutions.get(csUuid);
	                    if (res == null) {
	                        StatusUtil.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.GenerateChangeLogOperation_MISSING_CHANGESET, null));
	                        continue;
	                    }
	                    
	                    ChangeLogWorkItemEntryDTO wiDto = populateWorkItemByReflection(res, imi);
	                    // A new DTO is created for every linked change set, so a work item shared
	                    // by two change sets appears under each of them; pruneByType later merges
	                    // these duplicates.
	                    res.container.getWorkItems().add(wiDto);
	                    if (res.resolvedWorkItems == null) {
	                        res.resolvedWorkItems = new ArrayList<ChangeLogWorkItemEntryDTO>(2);
	                    }
	                    res.resolvedWorkItems.add(wiDto);
	                }
                }
            }
        }
        
        for (Map.Entry<String, List<ILink>> entry : csIdToOslcLinks.entrySet()) {
            // Only filled when OSLC links are on, in which case every change set in the links map
            // was registered in delayedOslcLinkResolutions.
            DelayedOslcLinkResolution res = delayedOslcLinkResolutions.get(UUID.valueOf(entry.getKey()));
            for (ILink link : entry.getValue()) {
                ChangeLogOslcLinkEntryDTO linkDto = populate(res, repo, link);
                res.container.getOslcLinks().add(linkDto);
            }
        }
    }



	/**
	 * Reads getId, getHTMLSummary and, when contributors are included, getResolver by name from
	 * the item's runtime class. Any failure, including a null id on unboxing, is logged, and the
	 * DTO is returned with whatever was set before it; the entry type and item id are always set.
	 * The resolver is registered as a delayed contributor, which is why run resolves contributors
	 * after work items.
	 */
	private ChangeLogWorkItemEntryDTO populateWorkItemByReflection(DelayedWorkItemResolution res, IManagedItem managedItem){
		ChangeLogWorkItemEntryDTO wiDto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogWorkItemEntryDTO();
        wiDto.setEntryType("clentry_workitem"); //$NON-NLS-1$
        wiDto.setItemId(managedItem.getItemId().getUuidValue());

        try {
            Class<?> type = managedItem.getClass();

        	Method idMethod;
			idMethod = type.getMethod("getId");
        	int id = (Integer) idMethod.invoke(managedItem);
        	wiDto.setWorkItemNumber(id);
        	
    		Method summaryMethod = type.getMethod("getHTMLSummary");
    		String summary = ((XMLString) summaryMethod.invoke(managedItem)).getPlainText();
    		wiDto.setEntryName(summary);
    		
    		if (shouldIncludeContributors()) {
	    		Method resolverMethod = type.getMethod("getResolver");
	    		IContributorHandle resolver = (IContributorHandle) resolverMethod.invoke(managedItem);
	    		wiDto.setResolver(populateContributor(resolver));
    		}
        }catch(Exception e){
        	StatusUtil.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.GenerateChangeLogOperation_REFLECTION_FAILED, e));
        }
        
		return wiDto;
	}


    /**
     * Prefers the resolved description over the local one for the name. A target that is not a URI
     * reference yields a DTO with only its entry type set.
     */
    private ChangeLogOslcLinkEntryDTO populate(DelayedOslcLinkResolution res, ITeamRepository repo, ILink link) {
        ChangeLogOslcLinkEntryDTO result = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogOslcLinkEntryDTO();
        result.setEntryType("clentry_oslc"); //$NON-NLS-1$
        OslcLinkWrapper wrapper = new OslcLinkWrapper(repo, link);
        if (wrapper.getTargetRef().isURIReference()) {
            IURIReference targetRef = (IURIReference) wrapper.getTargetRef();
            String localDescription = wrapper.getLocalDescription();
            String resolvedDescription = wrapper.getResolvedDescription();
            String targetURI = targetRef.getURI().toString();

            if (resolvedDescription != null) {
                result.setEntryName(resolvedDescription);
            } else {
                result.setEntryName(localDescription);
            }

            result.setTargetUri(targetURI);
        }
        return result;
    }

    /**
     * Uses 7 units, 4 for baselines and 3 for component-level change sets. Change type "none"
     * marks a modified component, and prune drops it if nothing ends up beneath it.
     */
    private void populateComponent(FlowType direction, List<ChangeLogEntryDTO> container, IComponent comp, ComponentSyncReportFragment componentSyncReportFragment, SubMonitor mon) throws TeamRepositoryException {
        if (mon.isCanceled()) { throw new OperationCanceledException(); }
        
        mon.setWorkRemaining(7);
        ChangeLogComponentEntryDTO compEntry = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogComponentEntryDTO();
        compEntry.setEntryName(comp.getName());
        compEntry.setItemId(comp.getItemId().getUuidValue());
        compEntry.setEntryType("clentry_component"); //$NON-NLS-1$
        compEntry.setChangeType("none"); //$NON-NLS-1$
        container.add(compEntry);

        // From here on, entries are added as children of the component, with baselines added
        // before the component-level change sets.
        container = compEntry.getChildEntries();
        populateBaselines(direction, container, comp, componentSyncReportFragment, mon.newChild(4));
        populateChangeSets(direction, container, componentSyncReportFragment.getChangeSets().getChangeSets(), mon.newChild(3));
    }

    /**
     * Added components get no children; the "addComponent" change type keeps them from being
     * removed by unchanged-component pruning.
     */
    private void populateComponentAddition(Collection<ChangeLogEntryDTO> comps, IComponent comp) throws TeamRepositoryException {
        ChangeLogComponentEntryDTO compEntry = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogComponentEntryDTO();
        compEntry.setEntryName(comp.getName());
        compEntry.setItemId(comp.getItemId().getUuidValue());
        compEntry.setEntryType("clentry_component"); //$NON-NLS-1$
        compEntry.setChangeType("addComponent"); //$NON-NLS-1$
        comps.add(compEntry);
    }

    /**
     * Same as an addition, but with the "removeComponent" change type.
     */
    private void populateComponentDeletion(Collection<ChangeLogEntryDTO> comps, IComponent comp) throws TeamRepositoryException {
        ChangeLogComponentEntryDTO compEntry = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogComponentEntryDTO();
        compEntry.setEntryName(comp.getName());
        compEntry.setItemId(comp.getItemId().getUuidValue());
        compEntry.setEntryType("clentry_component"); //$NON-NLS-1$
        compEntry.setChangeType("removeComponent"); //$NON-NLS-1$
        comps.add(compEntry);
    }

    /**
     * Each change set id must be in completeChangeSets, because the result is dereferenced. Paths
     * are registered when either paths or version identifiers are on, since both are produced by
     * resolveVersionables.
     */
    private void populateChangeSets(FlowType direction, List<ChangeLogEntryDTO> container, List<ItemId<IChangeSet>> changeSets, SubMonitor mon) throws TeamRepositoryException {
        if (mon.isCanceled()) { throw new OperationCanceledException(); }
        
		mon.setWorkRemaining(changeSets.size() * 2);
        for (int i = 0; i < changeSets.size(); i++) {
        	IChangeSet cs = this.completeChangeSets.get(changeSets.get(i));
			ChangeLogChangeSetEntryDTO dto = populateChangeSet(cs, mon.newChild(1));
			if (shouldIncludeWorkItems()) {
				this.delayedWorkItemResolutions.put(cs.getItemId(), new DelayedWorkItemResolution(cs, dto));
			}
			if (shouldIncludeOslcLinks()) {
				this.delayedOslcLinkResolutions.put(cs.getItemId(), new DelayedOslcLinkResolution(cs, dto));
			}
			if (shouldIncludePaths() || shouldIncludeVersionIdentifiers()) {
				this.delayedPathResolutions.add(new DelayedChangeSetResolution(cs, dto, direction));
			}
			container.add(dto);
        }
    }

    /**
     * The creator is requested only when change sets are included, and populateContributor returns
     * null unless contributors are included as well. The name is the change set comment, and the
     * date is the last change date in milliseconds.
     */
    private ChangeLogChangeSetEntryDTO populateChangeSet(IChangeSet cs, SubMonitor mon) {
        ChangeLogChangeSetEntryDTO dto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogChangeSetEntryDTO();
        dto.setEntryType("clentry_changeset"); //$NON-NLS-1$
        dto.setItemId(cs.getItemId().getUuidValue());
        dto.setEntryName(cs.getComment());
        if (shouldIncludeChangeSets()) {
            dto.setCreator(populateContributor(cs.getAuthor()));
        }
        dto.setCreationDate(cs.getLastChangeDate().getTime());
        return dto;
    }

    /**
     * Walks the baselines from the last index to the first, comparing each with the one after it,
     * or with the common ancestor for the last index. For example, with [B0, B1, B2]: B2 is
     * compared with the ancestor, B1 with B2, and B0 with B1. The change sets that differ are
     * nested under that baseline's entry. Each baseline reserves 5 units, with 1 extra unit
     * overall.
     */
    private void populateBaselines(FlowType direction, List<ChangeLogEntryDTO> container, IComponent comp, ComponentSyncReportFragment mods, SubMonitor mon) throws TeamRepositoryException {
        if (mon.isCanceled()) { throw new OperationCanceledException(); }
        
        mon = SubMonitor.convert(mon, mods.getBaselines().size() * 5 + 1);
        List<ItemId<IBaseline>> blIds = mods.getBaselines();
        for (int i = mods.getBaselines().size() - 1; i >= 0; i--) {

        	IBaseline baseline = this.completeBaselines.get(blIds.get(i));
            ChangeLogBaselineEntryDTO dto = FilesystemRestClientDTOchangelogFactory.eINSTANCE.createChangeLogBaselineEntryDTO();
            dto.setEntryName(baseline.getName());
            dto.setItemId(baseline.getItemId().getUuidValue());
            dto.setBaselineId(baseline.getId());
            dto.setEntryType("clentry_baseline"); //$NON-NLS-1$
            // The creator is recorded only when baselines are included; populateContributor may
            // still return null.
            if (shouldIncludeBaselines()) {
                dto.setCreator(populateContributor(baseline.getCreator()));
            }
            dto.setCreationDate(baseline.getCreationDate().getTime());
            container.add(dto);

            ItemId<IBaseline> current = mods.getBaselines().get(i);
            ItemId<IBaseline> prev;
            if (i + 1 == mods.getBaselines().size()) {
                prev = mods.commonAncestor();
            } else {
                prev = mods.getBaselines().get(i + 1);
            }

            HashSet<ItemId<IChangeSet>> allChangeSets = new HashSet<ItemId<IChangeSet>>();
            // The net change is computed again on each iteration with the same inputs; it bounds
            // the change sets that fetchDifferentChangeSets can return.
            allChangeSets.addAll(mods.computeNetChange(repo, mon.newChild(1)).getChangeSets());

            List<ItemId<IChangeSet>> differentChangeSets = SyncViewDTOUtil.fetchDifferentChangeSets(this.repo, current, prev, allChangeSets, mon.newChild(1));

            populateChangeSets(direction, dto.getChildEntries(), differentChangeSets, mon.newChild(3));
        }        
    }


    /**
     * Returns null when contributors are excluded. Otherwise it returns an empty DTO registered
     * under the contributor's item id, which resolveContributors fills in later; contrib must not
     * be null.
     */
    private ContributorDTO populateContributor(IContributorHandle contrib) {
        if (!customizer.shouldIncludeContributors()) {
            return null;
        }

        ContributorDTO dto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createContributorDTO();
        DelayedContributorResolution res = delayedContributorResolutions.get(contrib.getItemId());
        if (res == null) {
            res = new DelayedContributorResolution(contrib);
            delayedContributorResolutions.put(contrib.getItemId(), res);
        }
        res.dtos.add(dto);
        return dto;
    }

    /**
     * Root and direction entries are treated as artificial, so merge never collapses them.
     */
    private boolean isArtificial(ChangeLogEntryDTO dto) {
        if ("clentry_direction".equals(dto.getEntryType()) || "clentry_root".equals(dto.getEntryType())) { //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        }
        return false;
    }

    /**
     * The root is always kept; every other known type defers to the customizer, and an
     * unrecognised type throws, so any new entry type placed in child lists must be added here.
     */
    private boolean shouldInclude(String type) {
        if ("clentry_root".equals(type)) { //$NON-NLS-1$
            return true;
        } else if ("clentry_direction".equals(type)) { //$NON-NLS-1$
            return customizer.shouldIncludeDirection();
        } else if ("clentry_component".equals(type)) { //$NON-NLS-1$
            return customizer.shouldIncludeComponents();
        } else if ("clentry_baseline".equals(type)) { //$NON-NLS-1$
            return customizer.shouldIncludeBaselines();
        } else if ("clentry_workitem".equals(type)) { //$NON-NLS-1$
            return customizer.shouldIncludeWorkItems();
        } else if ("clentry_oslc".equals(type)) { //$NON-NLS-1$
            return customizer.shouldIncludeOslcLinks();
        } else if ("clentry_changeset".equals(type)) { //$NON-NLS-1$
            return customizer.shouldIncludeChangeSets();
        } else if ("clentry_versionable".equals(type)) { //$NON-NLS-1$
            return customizer.shouldIncludePaths();
        } else {
            throw new IllegalArgumentException();
        }
    }

    private boolean shouldIncludePaths() {
        return customizer.shouldIncludePaths();
    }

    private boolean shouldIncludeChangeSets() {
        return customizer.shouldIncludeChangeSets();
    }

    private boolean shouldIncludeWorkItems() {
        return customizer.shouldIncludeWorkItems();
    }

    private boolean shouldIncludeOslcLinks() {
        return customizer.shouldIncludeOslcLinks();
    }

    private boolean shouldIncludeBaselines() {
        return customizer.shouldIncludeBaselines();
    }

    private boolean shouldIncludeContributors() {
        return customizer.shouldIncludeContributors();
    }

    /**
     * Rerooting happens exactly when the customizer supplies a depth, including a depth of zero.
     */
    private boolean shouldMakeWorkItemsRoots() {
        if (customizer.getWorkItemRerootDepth() == null) {
            return false;
        }
        return true;
    }
    private boolean shouldIncludeVersionIdentifiers() {
    	return customizer.shouldIncludeVersionIdentifiers();
    }
}
