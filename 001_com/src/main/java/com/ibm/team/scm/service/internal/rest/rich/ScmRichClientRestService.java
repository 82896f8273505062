/*
 * Serves the rich-client SCM REST calls. Each public method turns string request fields (UUIDs,
 * item type names and namespaces) into item handles, then passes an IScmTransactionContextRunnable
 * to runInTransaction. That runnable checks read access, queries or fetches repository items, and
 * copies the answers into RichRestDTOFactory DTOs. Item and component history go through
 * ItemHistoryRunnable and ComponentHistoryRunnable. These start from a history graph node hash
 * resolved from a workspace, baseline set, baseline or change history context, or without a
 * context they search change sets. HashPlus carries that hash, with the component entry or
 * baseline it came from, into getConfiguration and createHistoryTriple, which pick the matching
 * configuration source.
 */
package com.ibm.team.scm.service.internal.rest.rich;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmItemHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import com.ibm.team.scm.service.internal.utils.history.MergeGraphUtil;
import com.ibm.team.scm.service.internal.utils.history.VersionableHistoryImpl;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.dto.IChangeSetFlowReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmLocateChangeSetResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessArea;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaResult;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IChangeSetCopyData;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry3;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2List;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributor;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributorList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPortInfo;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.AuditableLinkHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChange;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSet;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmOslcLink;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPath;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPathList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmReason;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePath;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePathList;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.service.internal.operations.DetermineAncestorHintsOperation;
import com.ibm.team.scm.service.internal.utils.ChangeSetLinkUtils;
import java.util.Collections;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.changenodes.ChangeSetStatesUtil;
import com.ibm.team.scm.common.changenodes.IChangeNode;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateChangeNode;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateChangeNode2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsResult;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;
import com.ibm.team.scm.service.internal.rest.search.SearchRestUtil;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;
import java.sql.Timestamp;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangesReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReportList;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.ScmConsolidatedChangesUtil;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionable;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifierList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspaceList;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.operations.FindGapFillingChangeSetsOperation;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.dto2.NewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmNewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmServerInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshot;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshotList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspace;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspace2;
import java.util.Date;
import com.ibm.team.scm.common.dto.ISiloedVersionablePath;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspaceHistoryDTO;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroup;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroupList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentFolderEntryReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentFolderEntryReportList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentsContainingVersionable;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentsContainingVersionablesReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspaceHistory;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.rest.operations.RestWorkspaceHistoryOperation;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Requests share no mutable state: every method builds its handles and DTOs from its own
 * parameters, and the only class field is a constant. In many entry points, malformed input is
 * rejected before the transaction starts, as a TeamRepositoryException wrapping an
 * IllegalArgumentException.
 */
public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {

    /* ---------------------------------------------------------------------- */
    /* HELPER CLASSES */
    /* ---------------------------------------------------------------------- */
    /**
     * Holds a hash that describes a given history state, together with the
     * component entry (for the live state of a component in a workspace) or the
     * baseline (for the state of a component in a baseline set) it was obtained
     * from, if any.
     */
    /**
     * A history graph hash together with the live component entry or the baseline it was taken from.
     */
    protected static class HashPlus {
        /**
         * History graph node hash. getHistoryHash takes it from the workspace component entry,
         * from the component's baseline in a baseline set, from a baseline context, or from the
         * node behind a change history context.
         */
        private final String hash;
        /**
         * Non-null only for a workspace context. getConfiguration then asks the transaction for
         * this entry's configuration and never rebuilds one from the hash.
         */
        private final ComponentEntry entry;
        /**
         * Non-null only for a baseline-set context, where it holds the baseline chosen for the
         * component. Baseline and change-history contexts leave both this field and the entry
         * null.
         */
        private final IBaselineHandle baseline;

        public String getHash() {
            return hash;
        }

        protected ComponentEntry getEntry() {
            return entry;
        }

        protected IBaselineHandle getBaseline() {
            return baseline;
        }

        /**
         * True exactly when an entry is present. getConfiguration returns early in that case, so
         * the isLive value it forwards to HistoryGraphUtil.buildConfiguration is always false.
         */
        public boolean isLive() {
            if (getEntry() != null)
                return true;
            return false;
        }

        /**
         * False only when neither an entry nor a baseline is held. In getHistoryHash that happens
         * for a baseline context and for a change history context, and the flag is then forwarded
         * to buildConfiguration.
         */
        public boolean isSane() {
            if (getEntry() == null && getBaseline() == null)
                return false;
            return true;
        }

        public HashPlus(String h, ComponentEntry e, IBaselineHandle b) {
            hash = h;
            entry = e;
            baseline = b;
        }
    }

    /**
     * Builds the history of one versionable item in one component. With a context it walks history
     * graph nodes from the context's hash, stopping at pageSize. Without a context it asks
     * IScmQueryService for every change set that touches the item. Both paths end in a
     * processResult overload that can add merge-graph predecessors, before, after and merge state
     * ids, and version identifiers.
     */
    private static final class ItemHistoryRunnable implements IScmTransactionContextRunnable<ScmItemHistory> {
        /**
         * The component id string as the caller sent it; it is copied into the result unchanged.
         */
        private final String componentId;
        /**
         * Handle used for the history graph walk. Both callers pass the same handle here and as
         * item.
         */
        private final IVersionableHandle vh;
        /**
         * When true, change sets are fetched and MergeGraphUtil fills in predecessor change set
         * ids for each entry.
         */
        private final boolean calculateGraph;
        private final boolean includeStateData;
        private final IComponentHandle componentHandle;
        /**
         * Limits only the context path, through internalGetHistoryGraphNodes. The repository-wide
         * search asks for Integer.MAX_VALUE results and never reads this value.
         */
        private final int pageSize;
        private final IVersionableHandle item;
        /**
         * Workspace, baseline set, baseline or change history handle. When null, the runnable
         * searches change sets across the repository.
         */
        private final IManagedItemHandle context;
        /**
         * Read only on the no-context path, where it sets searchIntermediatesForItem on the change
         * set search.
         */
        private final boolean showUndone;
        private final boolean includeVersionIdentifiers;

        /**
         * Shorter form used when version identifiers are not wanted; it passes false for
         * includeVersionIdentifiers.
         */
        private ItemHistoryRunnable(String componentId, IVersionableHandle vh, boolean calculateGraph,
                boolean includeStateData, boolean showUndone, IComponentHandle componentHandle, int pageSize,
                IVersionableHandle item, IManagedItemHandle context) {
            this(componentId, vh, calculateGraph, includeStateData, showUndone, false, componentHandle, pageSize, item,
                    context);
        }

        private ItemHistoryRunnable(String componentId, IVersionableHandle vh, boolean calculateGraph,
                boolean includeStateData, boolean showUndone, boolean includeVersionIdentifiers,
                IComponentHandle componentHandle, int pageSize, IVersionableHandle item, IManagedItemHandle context) {
            this.componentId = componentId;
            this.vh = vh;
            this.calculateGraph = calculateGraph;
            this.includeStateData = includeStateData;
            this.componentHandle = componentHandle;
            this.pageSize = pageSize;
            this.item = item;
            this.context = context;
            this.showUndone = showUndone;
            this.includeVersionIdentifiers = includeVersionIdentifiers;
        }

        /**
         * Picks the context path or the repository search. Either way it hands the raw handles or
         * graph nodes to processResult, which builds the DTO.
         */
        public ScmItemHistory run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            if (context != null) {
                // Checks read access on the context and resolves the hash the graph walk starts
                // from. It throws when the component is not in the workspace.
                HashPlus history = getHistoryHash(rtc, context, componentHandle);
                Conflict conflict = null;
                // A conflict is looked up only when state data is asked for and the context is a
                // workspace. Baseline contexts leave it null, so no entry is marked as a conflict
                // point.
                if (includeStateData) {
                    if (context instanceof IWorkspaceHandle) {
                        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(
                                (IWorkspaceHandle) context, componentHandle, rtc);
                        // The workspace is retrieved before throwing so that a missing or
                        // unreadable workspace raises its own error first. Only after that is the
                        // component reported as not in the workspace.
                        if (ce == null) {
                            WorkspaceUtils.retrieve((IWorkspaceHandle) context, rtc);
                            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
                        }
                        // The loop does not break, so if several conflicts name the item, the last
                        // one in the entry's list is used.
                        for (Object o : ce.getConflicts()) {
                            Conflict c = (Conflict) o;
                            if (c.getVersionable().sameItemId(item))
                                conflict = c;
                        }
                    }
                }
                // internalGetHistoryGraphNodes fills this list with at most pageSize nodes,
                // starting from the hash. A fresh empty hash set is passed each call.
                List<HistoryGraphNode> result = NewCollection.<HistoryGraphNode> arrayList();
                VersionableHistoryImpl.internalGetHistoryGraphNodes(history.getHash(), vh, pageSize, result,
                        NewCollection.hashSet(), rtc);
                return processResult(history, result, conflict, rtc);
            } else {
                // No context: every change set of the component that touches the item is searched,
                // with no page limit.
                IScmQueryService queryService = rtc.service(IScmQueryService.class);
                IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
                criteria.setItem(item);
                criteria.setComponent(componentHandle);
                criteria.setSearchIntermediatesForItem(showUndone);
                IChangeSetHandle[] queryResult = queryService.findChangeSets(criteria, Integer.MAX_VALUE, null, monitor);
                // Handles are narrowed to ChangeSetHandle because processResult and
                // FetchUtil.fetchAllLatest work on that concrete type. A handle of any other class
                // would fail this cast.
                ChangeSetHandle[] converted = new ChangeSetHandle[queryResult.length];
                int i = 0;
                for (IChangeSetHandle cs : queryResult) {
                    converted[i++] = (ChangeSetHandle) cs;
                }
                return processResult(converted, rtc);
            }
        }

        /**
         * Builds history for the no-context search. setConstData gets a null context and null
         * HashPlus, so the result has no context handle and no current path.
         */
        private ScmItemHistory processResult(ChangeSetHandle[] handles, ScmTransactionContext rtc)
                throws TeamRepositoryException {
            ScmItemHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmItemHistory();
            setConstData(null, componentId, item, null, rtc, methodResult);
            // Stays empty unless calculateGraph is set. MergeGraphUtil then maps each change set
            // id to its predecessor change set ids.
            Map<UUID, Set<UUID>> predecessors = NewCollection.hashMap();
            List<ChangeSet> csets = null;
            if (calculateGraph) {
                List<ChangeSetHandle> changeSetHandles = Arrays.asList(handles);
                // The fetched change sets are kept in csets so the state-data step below can reuse
                // them instead of fetching a second time.
                csets = FetchUtil.fetchAllLatest(changeSetHandles, rtc);
                MergeGraphUtil.calculateGraph(item, csets, predecessors, rtc);
            }
            Map<UUID, ChangeSet> changeSetMap = null;
            Map<UUID, IVersionableIdentifier> identifierStatesMap = null;
            List<UUID> itemStates = null;
            // State ids and version identifiers both need the full change sets. Version
            // identifiers also need the list of after states to resolve in one batch.
            if (includeStateData || includeVersionIdentifiers) {
                if (includeVersionIdentifiers) {
                    identifierStatesMap = NewCollection.hashMap();
                    itemStates = NewCollection.arrayList();
                }
                if (csets == null) {
                    List<ChangeSetHandle> changeSetHandles = Arrays.asList(handles);
                    csets = FetchUtil.fetchAllLatest(changeSetHandles, rtc);
                }
                changeSetMap = NewCollection.hashMap();
                for (ChangeSet changeSet : csets) {
                    changeSetMap.put(changeSet.getItemId(), changeSet);
                    if (includeVersionIdentifiers) {
                        Change change = ConfigUtil.findChange(changeSet, item);
                        // Change sets with no change to this item, or whose change has no after
                        // state, add nothing to the batch. Their entries then carry no version
                        // identifier.
                        if (change != null && change.afterState() != null) {
                            itemStates.add(change.getAfter());
                        }
                    }
                }
                if (includeVersionIdentifiers) {
                    // The state array and the identifier array are matched by index. For states
                    // [s1, s2] returning [v1, v2], the map gets s1→v1 and s2→v2. Two change sets
                    // with the same after state share one key.
                    UUID[] itemStatesArray = itemStates.toArray(new UUID[itemStates.size()]);
                    IVersionableIdentifier[] versionableIdentifiers = rtc.getVersionableIdentifiers(itemStatesArray);
                    for (int i = 0; i < versionableIdentifiers.length; i++) {
                        IVersionableIdentifier vi = versionableIdentifiers[i];
                        identifierStatesMap.put(itemStatesArray[i], vi);
                    }
                }
            }
            // One entry per found change set, in the order the query returned them.
            for (ChangeSetHandle cs : handles) {
                UUID csId = cs.getItemId();
                Set<UUID> pred = predecessors.get(csId);
                ScmHistoryEntry entry;
                if (includeStateData || includeVersionIdentifiers) {
                    // ScmHistoryEntry2 is made only when extra data is asked for. The casts below
                    // depend on that same condition.
                    entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry2();
                    ChangeSet changeSet = changeSetMap.get(csId);
                    if (changeSet != null) {
                        Change change = ConfigUtil.findChange(changeSet, item);
                        if (change != null) {
                            UUID before = change.getBefore();
                            if (before != null) {
                                ((ScmHistoryEntry2) entry).setBeforeStateId(before.getUuidValue());
                            }
                            Collection<MergeState> merges = change.getMerges();
                            for (MergeState merge : merges) {
                                UUID ms = merge.getState();
                                // A null merge state is not added to the id list. The entry is
                                // flagged with includesNullMergeStateId instead, so clients can
                                // tell that a null source took part in the merge.
                                if (ms == null) {
                                    ((ScmHistoryEntry2) entry).setIncludesNullMergeStateId(true);
                                } else {
                                    ((ScmHistoryEntry2) entry).getMergeStateIds().add(ms.getUuidValue());
                                }
                            }
                            UUID after = change.getAfter();
                            if (after != null) {
                                if (includeVersionIdentifiers) {
                                    IVersionableIdentifier versionableIdentifier = identifierStatesMap.get(after);
                                    // When no identifier was found for the after state, the entry
                                    // still gets afterStateId but no versionIdentifier.
                                    if (versionableIdentifier != null) {
                                        ScmVersionableIdentifier scmVersionableIdentifier = RichRestDTOFactory.eINSTANCE
                                                .createScmVersionableIdentifier();
                                        scmVersionableIdentifier.setShortVersionId(versionableIdentifier
                                                .getShortVersionId());
                                        scmVersionableIdentifier.setStateId(after.getUuidValue());
                                        scmVersionableIdentifier
                                                .setLongVersionId(versionableIdentifier.getLongVersionId());
                                        ((ScmHistoryEntry2) entry).setVersionIdentifier(scmVersionableIdentifier);
                                    }
                                }
                                ((ScmHistoryEntry2) entry).setAfterStateId(after.getUuidValue());
                            }
                        }
                    }
                } else {
                    entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
                }
                entry.setChangeSetItemId(csId.getUuidValue());
                // pred is null whenever calculateGraph was off or the change set had no
                // predecessors recorded. Null ids inside the set are skipped.
                if (pred != null) {
                    for (UUID predecessor : pred) {
                        if (predecessor != null) {
                            entry.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
                        }
                    }
                }
                methodResult.getHistoryEntries().add(entry);
            }

            return methodResult;
        }

        /**
         * Context form of the history builder. It adds the author and last-updated date of each
         * change set, and marks an entry as a conflict point when its after state matches a state
         * of the workspace conflict.
         */
        private ScmItemHistory processResult(HashPlus hashPlus, Collection<HistoryGraphNode> result, Conflict conflict,
                ScmTransactionContext rtc) throws TeamRepositoryException
        {
            ScmItemHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmItemHistory();
            setConstData(this.context, this.componentId, this.item, hashPlus, rtc, methodResult);
            Map<UUID, Set<UUID>> predecessors = NewCollection.hashMap();
            // The list stays empty unless the graph, state data or version identifiers need the
            // change sets. In that case no batch fetch is done.
            List<ChangeSetHandle> handles = NewCollection.arrayList(result.size());
            // Handles are collected only when the graph, state data or version identifiers are
            // needed.
            if (this.calculateGraph || this.includeStateData || this.includeVersionIdentifiers)
            {
                for (HistoryGraphNode e : result)
                {
                    handles.add(e.getChangeSetHandle());
                }
            }
            List<ChangeSet> csets = null;
            if (this.calculateGraph)
            {
                // The batch fetch happens once. Below, csets is reused when state data or version
                // identifiers are also wanted.
                csets = FetchUtil.fetchAllLatest(handles, rtc);
                MergeGraphUtil.calculateGraph(this.item, csets, predecessors, rtc);
            }
            Map<UUID, ChangeSet> changeSetMap = null;
            Map<UUID, IVersionableIdentifier> identifierStatesMap = null;
            List<UUID> itemStates = null;
            if (this.includeStateData || this.includeVersionIdentifiers)
            {
                if (this.includeVersionIdentifiers)
                {
                    identifierStatesMap = NewCollection.hashMap();
                    itemStates = NewCollection.arrayList();
                }

                // Fetches here only when the merge graph was not requested, because otherwise
                // csets already holds the same change sets.
                if (csets == null)
                {
                    csets = FetchUtil.fetchAllLatest(handles, rtc);
                }
                changeSetMap = NewCollection.hashMap();
                for (ChangeSet changeSet : csets)
                {
                    changeSetMap.put(changeSet.getItemId(), changeSet);
                    
                    if (this.includeVersionIdentifiers)
                    {
                        Change change = ConfigUtil.findChange(changeSet, this.item);
                        if (change.afterState() != null)
                        {
                            itemStates.add(change.getAfter());
                        }
                    }
                }
                
                if (this.includeVersionIdentifiers)
                {
                    // Same index pairing as in the no-context builder. The identifier returned at
                    // position i belongs to the after state at position i.
                    UUID[] itemStatesArray = itemStates.toArray(new UUID[itemStates.size()]);
                    IVersionableIdentifier[] versionableIdentifiers = rtc.getVersionableIdentifiers(itemStatesArray);
                    for (int i = 0; i < versionableIdentifiers.length; i++)
                    {
                        IVersionableIdentifier vi = versionableIdentifiers[i];
                        identifierStatesMap.put(itemStatesArray[i], vi);
                    }
                }
            }

            // Entries follow the order of the graph nodes as internalGetHistoryGraphNodes produced
            // them.
            for (HistoryGraphNode e : result)
            {
                IChangeSetHandle cs = e.getChangeSetHandle();
                UUID csId = cs.getItemId();
                // Each node's change set is fetched here, whatever was batch-fetched above,
                // because the author and last-updated date are always written to the entry.
                ChangeSet cset = rtc.fetchLatest(cs);
                Set<UUID> pred = predecessors.get(csId);
                ScmHistoryEntry o;
                // The plain entry type is used only when neither state ids nor version identifiers
                // were asked for; the ScmHistoryEntry2 casts below assume the opposite.
                if (!this.includeStateData && ! this.includeVersionIdentifiers) {
                    o = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
                } else {
                    o = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry2();
                    ChangeSet changeSet = changeSetMap.get(csId);
                    if (changeSet != null) {
                        Change change = ConfigUtil.findChange(changeSet, this.item);
                        UUID before = change.getBefore();
                        if (before != null) {
                            ((ScmHistoryEntry2)o).setBeforeStateId(before.getUuidValue());
                        }
                        Collection<MergeState> merges = change.getMerges();
                        for (MergeState merge : merges) {
                            UUID ms = merge.getState();
                            // A null merge state sets the flag and is skipped, so only real state
                            // ids reach the list.
                            if (ms == null)
                            {
                                ((ScmHistoryEntry2)o).setIncludesNullMergeStateId(true);
                                continue;
                            }
                            ((ScmHistoryEntry2)o).getMergeStateIds().add(ms.getUuidValue());
                        }
                        UUID after = change.getAfter();
                        if (after != null) {
                            if (includeVersionIdentifiers) {
                                IVersionableIdentifier versionableIdentifier = identifierStatesMap.get(after);
                                if (versionableIdentifier != null) {
                                    ScmVersionableIdentifier scmVersionableIdentifier = RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
                                    scmVersionableIdentifier.setShortVersionId(versionableIdentifier.getShortVersionId());
                                    scmVersionableIdentifier.setStateId(after.getUuidValue());
                                    scmVersionableIdentifier.setLongVersionId(versionableIdentifier.getLongVersionId());
                                    ((ScmHistoryEntry2)o).setVersionIdentifier(scmVersionableIdentifier);
                                }
                            }
                            ((ScmHistoryEntry2)o).setAfterStateId(after.getUuidValue());
                            // The entry is a conflict point when its after state equals the
                            // conflict's common ancestor, proposed contributor or selected
                            // contributor state. Each comparison is guarded against a null
                            // conflict id. For example, if the proposed state is S and this change
                            // set produced S, the flag is true.
                            if (conflict != null) {
                                ((ScmHistoryEntry2)o).setConflictPoint((conflict.getCommonAncestorStateId() != null
                                        && conflict.getCommonAncestorStateId().equals(after)) ||
                                		( conflict.getProposedContributorStateId() != null &&
                                        		conflict.getProposedContributorStateId().equals(after)) ||
                                		(conflict.getSelectedContributorStateId() != null &&
                                        		conflict.getSelectedContributorStateId().equals(after)));
                            }

                        }
                    }
                }

                o.setChangeSetItemId(csId.getUuidValue());
                // Added-by and date come from the change set's author and last-updated date, not
                // from the history graph node.
                o.setAddedById(cset.getAuthor().getItemId().getUuidValue());
                o.setDateAdded(cset.getLastUpdatedDate());
                if (pred != null)
                {
                    for (UUID predecessor : pred)
                    {
                        if (predecessor != null)
                        {
                            o.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
                        }
                    }
                }
                methodResult.getHistoryEntries().add(o);
            }

            return methodResult;
        }

        /**
         * Fills the fields that every entry shares. The context handle is set only when there is a
         * context. The current path is set only when a HashPlus is given, which is the context
         * path.
         */
        private void setConstData(IManagedItemHandle context, String componentId, IItemHandle item, HashPlus hashPlus,
                ScmTransactionContext rtc, ScmItemHistory methodResult) throws TeamRepositoryException
        {

            if (context != null) {
                methodResult.setContext(createHandle(context));
            }
            methodResult.setComponentItemId(componentId);
            methodResult.setVersionableItem(createHandle(item));

            if (hashPlus != null)
            {
                // The configuration comes from the same HashPlus that started the walk, so the
                // path reflects the item's location in that context.
                ConfigurationHandle configHandle = getConfiguration(rtc, hashPlus);
                // basicLocateAncestors is called for a single item, so its one report is taken at
                // index 0.
                AncestorReport ancestors = ConfigurationUtils.basicLocateAncestors(configHandle,
                        new IVersionableHandle[] { (IVersionableHandle) item }, rtc)[0];

                for (INameItemPair pair : ancestors.getNameItemPairs()) {
                    // Pairs without a name are left out, so currentPath holds only the named
                    // segments of the located ancestor chain.
                    if (pair.getName() == null)
                        continue;
                    methodResult.getCurrentPath().add(pair.getName());
                }

            }

        }
    }

    /**
     * Builds the change set history of a component. With a context it reads recent entries from
     * the change histories under the context's history graph node. Without one it searches every
     * change set in the component.
     */
    private static final class ComponentHistoryRunnable
            implements
                IScmTransactionContextRunnable<ScmComponentHistory> {
        private final String componentId;
        private final IComponentHandle componentHandle;
        private final int pageSize;
        private final IManagedItemHandle context;
        /**
         * Used only on the no-context path. getComponentHistory always passes false here.
         */
        private final boolean showUndone;

        private ComponentHistoryRunnable(String componentId, IComponentHandle componentHandle, boolean showUndone,
                int pageSize, IManagedItemHandle context) {
            this.componentId = componentId;
            this.componentHandle = componentHandle;
            this.showUndone = showUndone;
            this.pageSize = pageSize;
            this.context = context;
        }

        public ScmComponentHistory run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            // Each context kind resolves the history graph node hash its own way and checks read
            // access first. A change history context matches none of the three branches and ends
            // in the IllegalStateException below.
            if (context != null) {
                ComponentEntry ce = null;
                IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
                String hgnHash = null;
                if (context instanceof IWorkspaceHandle) {
                    IWorkspaceHandle handle = (IWorkspaceHandle) context;
                    validator.checkReadAccess(handle, new IComponentHandle[]{componentHandle});
                    Workspace ws = rtc.fetchLatest(handle);
                    // For a workspace the hash comes from the workspace itself. The component
                    // entry is also kept so that createChangeHistories can use it.
                    hgnHash = WorkspaceUtils.getHistoryGraphNode(ws, componentHandle, rtc);
                    ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, componentHandle, rtc);
                }
                if (context instanceof IBaselineSetHandle) {
                    IBaselineSetHandle handle = (IBaselineSetHandle) context;
                    validator.checkReadAccess(handle);
                    BaselineSet baselineSet = rtc.fetchLatest(handle);
                    Collection<IBaselineHandle> baselines = baselineSet.getBaselines();
                    Iterator<IBaselineHandle> iter = baselines.iterator();
                    // Baselines are fetched one at a time, and the loop stops at the first
                    // baseline whose component matches. If none matches, hgnHash stays null.
                    while (hgnHash == null && iter.hasNext()) {
                        IBaselineHandle baselineHandle = iter.next();
                        Baseline baseline = rtc.fetchLatest(baselineHandle);
                        if (componentHandle.sameItemId(baseline.getComponent())) {
                            hgnHash = baseline.getHistoryGraphNode();
                        }
                    }
                }
                if (context instanceof IBaselineHandle) {
                    IBaselineHandle handle = (IBaselineHandle) context;
                    validator.checkReadAccess(handle);
                    Baseline contextBaseline = rtc.fetchLatest(handle);
                    hgnHash = contextBaseline.getHistoryGraphNode();
                }
                if (hgnHash == null) {
                    throw new IllegalStateException("Unknown context");
                }
                HistoryGraphNode graphNode = rtc.fetchHistoryGraphNode(hgnHash);
                // ce is null for baseline-set and baseline contexts. The change histories are then
                // built from the graph node alone.
                Collection<ChangeHistory> changeHistories = ChangeHistoryUtils.createChangeHistories(graphNode, null,
                        pageSize, ce, rtc);
                List<ChangeHistoryEntry> entries = NewCollection.arrayList();
                for (ChangeHistory ch : changeHistories) {
                    List<ChangeHistoryEntry> current = ch.getRecentEntries();
                    // Each history's recent entries are read from the end backwards, and
                    // collection stops at pageSize across all histories. With pageSize 3 and
                    // histories [a, b] and [c, d], the result is b, a, d.
                    ListIterator<ChangeHistoryEntry> iterator = current.listIterator(current.size());
                    while (iterator.hasPrevious() && entries.size() < pageSize) {
                        entries.add(iterator.previous());
                    }
                    // Stops taking further histories once the page is full. A short history just
                    // lets the next one continue filling.
                    if (entries.size() == pageSize)
                        break;
                }
                return processResult(entries, rtc);
            } else {
                // No context: the component's change sets are searched with no limit, and
                // showUndone is passed through as searchIntermediatesForItem.
                IScmQueryService queryService = rtc.service(IScmQueryService.class);
                IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
                criteria.setComponent(componentHandle);
                criteria.setSearchIntermediatesForItem(showUndone);
                IChangeSetHandle[] queryResult = queryService.findChangeSets(criteria, Integer.MAX_VALUE, null, monitor);
                ChangeSetHandle[] converted = new ChangeSetHandle[queryResult.length];
                int i = 0;
                for (IChangeSetHandle cs : queryResult) {
                    converted[i++] = (ChangeSetHandle) cs;
                }
                return processResult(converted, rtc);
            }
        }

        /**
         * predecessors is never filled here, so pred is always null. Entries carry only change set
         * ids, in query order, with no author or date.
         */
        private ScmComponentHistory processResult(ChangeSetHandle[] handles, ScmTransactionContext rtc)
                throws TeamRepositoryException {
            ScmComponentHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmComponentHistory();
            setConstData(context, componentId, rtc, methodResult);
            Map<UUID, Set<UUID>> predecessors = NewCollection.hashMap();
            for (ChangeSetHandle cs : handles) {
                UUID csId = cs.getItemId();
                Set<UUID> pred = predecessors.get(csId);
                ScmHistoryEntry entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
                entry.setChangeSetItemId(csId.getUuidValue());
                if (pred != null) {
                    for (UUID predecessor : pred) {
                        if (predecessor != null) {
                            entry.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
                        }
                    }
                }
                methodResult.getHistoryEntries().add(entry);
            }

            return methodResult;
        }

        /**
         * Entries keep the newest-first order built in run. Added-by and date come from the
         * history entry's creator and creation date.
         */
        private ScmComponentHistory processResult(List<ChangeHistoryEntry> result, ScmTransactionContext rtc)
                throws TeamRepositoryException {
            ScmComponentHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmComponentHistory();
            setConstData(context, componentId, rtc, methodResult);
            Map<UUID, Set<UUID>> predecessors = NewCollection.hashMap();
            for (ChangeHistoryEntry e : result) {
                IChangeSetHandle cs = e.getChangeSet();
                UUID csId = cs.getItemId();
                Set<UUID> pred = predecessors.get(csId);
                ScmHistoryEntry entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
                entry.setChangeSetItemId(csId.getUuidValue());
                entry.setAddedById(e.getCreatedBy().getItemId().getUuidValue());
                entry.setDateAdded(e.getCreationDate());
                if (pred != null) {
                    for (UUID predecessor : pred) {
                        if (predecessor != null) {
                            entry.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
                        }
                    }
                }
                methodResult.getHistoryEntries().add(entry);
            }

            return methodResult;
        }

        /**
         * The context handle is written only when a context exists. The component id is written as
         * the caller sent it.
         */
        private void setConstData(IManagedItemHandle context, String componentId, ScmTransactionContext rtc,
                ScmComponentHistory methodResult) throws TeamRepositoryException {
            if (context != null) {
                methodResult.setContext(createHandle(context));
            }
            methodResult.setComponentItemId(componentId);
        }
    }

    /**
     * Same value as the 512-item cap that several methods below write as a literal.
     */
    private static final int FIVE_TWELVE = 512;

	/**
	 * Unlike getProcessAreas, this version tolerates areas the caller may not read. The ids of
	 * those areas are returned in unreadableProcessAreas, so the result never holds null entries.
	 */
	@Override
	public ScmProcessAreaResult getProcessAreas2(final ParmsGetProcessAreas parms) throws TeamRepositoryException {
		// Validation happens outside the transaction. Bad array shapes or more than 512 ids fail
		// before any fetch.
		final int length = checkGetProcessAreaParms(parms);
		final List<UUID> ordered = NewCollection.arrayList(length);
		final Map<ItemType, List<ProcessAreaHandle>> byType = NewCollection.hashMap();

		// Fills ordered with request ids in request order, and byType with handles grouped by item
		// type.
		createProcessAreaMaps(parms, length, ordered, byType);
		
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmProcessAreaResult>() {

			public ScmProcessAreaResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				Map<UUID, ScmProcessArea> areas = NewCollection.hashMap();
				// Areas are fetched per type group. Results go into a map keyed by item id, so the
				// final loop can restore request order.
				for (Map.Entry<ItemType, List<ProcessAreaHandle>> entry : byType.entrySet()) {
					List<ProcessAreaHandle> value = entry.getValue();
					for (ProcessAreaHandle areaHandle: value) {
						ProcessArea area = null;
						try {
							// A PermissionDeniedException leaves area null. The id then ends up in
							// the unreadable list instead of failing the whole request.
							area = (ProcessArea) rtc.fetchLatest(areaHandle);
						} catch (PermissionDeniedException e) {
							// ignore
						}
						if (area != null) {
							ScmProcessArea a = RichRestDTOFactory.eINSTANCE
									.createScmProcessArea();
							a.setItemId(area.getItemId().getUuidValue());
							a.setItemNamespace(area.getItemType().getNamespaceURI());
							a.setItemType(area.getItemType().getName());

							a.setName(area.getName());
							a.setDateModified(area.getModified());
							a.setProjectAreaId(area.getProjectArea().getItemId().getUuidValue());
							areas.put(area.getItemId(), a);
						}
					}
				}
				ScmProcessAreaResult result = RichRestDTOFactory.eINSTANCE.createScmProcessAreaResult();
				// Output follows request order. An id requested twice is looked up twice and
				// appears twice in the result.
				for (UUID id: ordered) {
					ScmProcessArea processArea = areas.get(id);
					if (processArea == null) {
						result.getUnreadableProcessAreas().add(id.getUuidValue());
					} else {
						result.getProcessAreas().add(processArea);
					}
				}
				return result;
			}}, null);
	}
	
	/**
	 * Older form: fetchLatest is not wrapped, so any fetch error ends the request. Absent areas
	 * are added as null to keep positions aligned with the request.
	 */
	public ScmProcessAreaList getProcessAreas(final ParmsGetProcessAreas parms) throws TeamRepositoryException {
		final int length = checkGetProcessAreaParms(parms);
		final List<UUID> ordered = NewCollection.arrayList(length);
		final Map<ItemType, List<ProcessAreaHandle>> byType = NewCollection.hashMap();

		createProcessAreaMaps(parms, length, ordered, byType);
		
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmProcessAreaList>() {

			public ScmProcessAreaList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				Map<UUID, ScmProcessArea> areas = NewCollection.hashMap();
				for (Map.Entry<ItemType, List<ProcessAreaHandle>> entry : byType.entrySet()) {
					Collection<ProcessAreaHandle> value = entry.getValue();
					for (ProcessAreaHandle areaHandle: value) {
						ProcessArea area = null;
						area = (ProcessArea) rtc.fetchLatest(areaHandle);
						if (area != null) {
							ScmProcessArea a = RichRestDTOFactory.eINSTANCE
									.createScmProcessArea();
							a.setItemId(area.getItemId().getUuidValue());
							a.setItemNamespace(area.getItemType().getNamespaceURI());
							a.setItemType(area.getItemType().getName());
							a.setName(area.getName());
							a.setDateModified(area.getModified());
							a.setProjectAreaId(area.getProjectArea().getItemId().getUuidValue());
							areas.put(area.getItemId(), a);
						}
					}
				}
				ScmProcessAreaList result = RichRestDTOFactory.eINSTANCE.createScmProcessAreaList();
				for (UUID id: ordered) {
					final ScmProcessArea processArea = areas.get(id);
					// areas.get yields null for an id that produced no area, and that null is
					// added as is. This keeps the list the same length and order as the request.
					result.getProcessAreas().add(processArea);
				}
				return result;
			}}, null);
	}

	/**
	 * Index i of the three parallel arrays describes one process area. A null id, name or
	 * namespace, or an unknown type, rejects the whole request.
	 */
	private void createProcessAreaMaps(final ParmsGetProcessAreas parms, final int length, final List<UUID> ordered,
			final Map<ItemType, List<ProcessAreaHandle>> byType) throws TeamRepositoryException {
		for (int i = 0; i < length; i++) {
			String id = parms.processAreaItemIds[i];
			String type = parms.processAreaItemName[i];
			String namespace = parms.processAreaItemNamespace[i];
			if (id == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (type == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (namespace == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			UUID itemId = extractUuid(id);
			// Looks the type up by name and namespace. A pair that names no registered type
			// returns null and is rejected below.
			ItemType itemType = ItemUtil.itemTypeFor(type, namespace);
			if (itemType == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			// Handles carry no state id. The cast assumes the named type is a process area type.
			IProcessAreaHandle handle = (IProcessAreaHandle) itemType.createItemHandle(itemId, null);
			ordered.add(itemId);

			// Groups handles by item type, creating each type's list the first time that type is
			// seen.
			List<ProcessAreaHandle> typed = byType.get(itemType);
			if (typed == null) {
				typed = NewCollection.arrayList();
				byType.put(itemType, typed);
			}
			typed.add((ProcessAreaHandle) handle);
		}
	}

	/**
	 * Checks that parms and its id array are non-null, that there are at most 512 ids, and that
	 * the name and namespace arrays exist with the same length. Three ids with two names is
	 * rejected. An empty id array passes and returns length 0.
	 */
	private int checkGetProcessAreaParms(final ParmsGetProcessAreas parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.processAreaItemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		int length = parms.processAreaItemIds.length;
		if (length > 512) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.processAreaItemName == null || parms.processAreaItemNamespace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (length != parms.processAreaItemName.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());

		}
		if (length != parms.processAreaItemNamespace.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return length;
	}

	/**
	 * Answers whether one change set is in a workspace, baseline set or baseline. For a workspace
	 * it can instead report the workspaces the change set has flowed to. Any other context type,
	 * or asking for flows without a workspace context, is rejected up front.
	 */
	@Override
	@Deprecated
	public ScmLocateChangeSetResult getLocateChangeSet(final ParmsGetLocateChangeSet parms)
			throws TeamRepositoryException {
		if (parms == null)
    	{
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	if (parms.changeSetItemId == null)
    	{
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}		
    	final IChangeSetHandle cs = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(
    			extractUuid(parms.changeSetItemId), null);
    	// A bad type, namespace or id becomes a TeamRepositoryException here, before the context
    	// type checks.
    	final IItemHandle contextHandle = extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
    	boolean workspace = false;
    	if (contextHandle instanceof IWorkspaceHandle) {
    		workspace = true;
    	} else if ( !( contextHandle instanceof IBaselineSetHandle || contextHandle instanceof IBaselineHandle)) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	final boolean inFlows = parms.findInWorkspaceFlows;
    	if (inFlows && !workspace) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmLocateChangeSetResult>() { 
			public ScmLocateChangeSetResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
				ScmLocateChangeSetResult result = RichRestDTOFactory.eINSTANCE.createScmLocateChangeSetResult();
				IChangeSetHandle[] csetArray = new IChangeSetHandle[]{cs};
				// Read access to the change set itself is checked before any context lookup.
				validator.checkReadAccess(csetArray);
				if (inFlows) {
					IWorkspaceHandle ws = (IWorkspaceHandle) contextHandle;
					validator.checkReadAccess(ws, new IComponentHandle[0]);
					IScmQueryService query = rtc.service(IScmQueryService.class);
					// Only one change set is asked about, so the single flow report is taken at
					// index 0.
					IChangeSetFlowReport response = query.findWhereChangeSetsHaveFlowed(ws, 3, csetArray, null, null)[0];
					Collection<IWorkspaceHandle> workspaces = response.getWorkspaces();
					// With no flow workspaces the method falls through with contains left false
					// and an empty workspace id list.
					if (!workspaces.isEmpty()) {
						result.setContains(true);
						for (IWorkspaceHandle w: workspaces) {
							result.getFoundInFlowWorkspaceItemIds().add(w.getItemId().getUuidValue());
						}
						return result;
					}
				} else {
					IScmService scm = rtc.service(IScmService.class);
					IChangeSetHandle[] found = null;
					if (contextHandle instanceof IWorkspaceHandle) {
						IWorkspaceHandle workspace = (IWorkspaceHandle) contextHandle;
						validator.checkReadAccess(workspace, new IComponentHandle[0]);
						found = scm.changeSetsInWorkspace(workspace, csetArray, null, null);
					} else if (contextHandle instanceof IBaselineSetHandle) {
						IBaselineSetHandle bsetHandle = (IBaselineSetHandle) contextHandle;
						validator.checkReadAccess(bsetHandle);
						IBaselineSet bset = rtc.fetchLatest(bsetHandle);
						List<IBaselineHandle> baselines = bset.getBaselines();
						int size = baselines.size();
						int left = size;
						int from = 0;
			            IBaselineHandle finalBaseline = null;
			            // The change set's component selects which baseline in the set to search,
			            // since a baseline set holds one baseline per component.
			            IComponentHandle component = rtc.fetchLatest(cs).getComponent();
						// Baselines are fetched in slices of at most 2048 and scanning stops once
						// one matches. With 5000 baselines the slices are 0–2047, 2048–4095 and
						// 4096–4999.
						while (left !=0) {
							int toFetch = Math.min(2048, left);
							List<Baseline> bl = rtc.fetchLatest(baselines.subList(from, from + toFetch));
			                for (Baseline b : bl)
			                {
			                    if (b.getComponent().sameItemId(component))
			                    {
			                        finalBaseline = (IBaselineHandle) b.getItemHandle();
			                        break;
			                    }
			                }
			                left -=toFetch;
			                from += toFetch;
			                if (finalBaseline != null) {
			                	break;
			                }
						}
						baselines = null;
						// If the set has no baseline for the change set's component, found stays
						// null and the answer is false.
						if (finalBaseline != null) {
							found = scm.changeSetsInBaseline(finalBaseline, csetArray, null);
						}
					} else {
						if (contextHandle instanceof IBaselineHandle) {
							IBaselineHandle baseline = (IBaselineHandle) contextHandle;
							validator.checkReadAccess(baseline);
							found = scm.changeSetsInBaseline(baseline, csetArray, null);
						} else {
							throw new TeamRepositoryException(new IllegalStateException());
						}
					}
					// The change set counts as contained when the service returned it as present
					// in the chosen workspace or baseline.
					if (found != null && found.length > 0) {
						result.setContains(true);
					}
				}
				return result;
			}
		}, null);
	}

    /**
     * Determine the workspaces or snapshot each of a given set of change sets is included in or is visible to.
     */
    public ScmChangeSetLocationsResult getChangeSetLocations(final ParmsGetChangeSetLocations parms)
    throws TeamRepositoryException {
        // Change set ids are required. At least one of the workspace, snapshot or baseline id
        // arrays must be given, and the missing ones are treated as empty lists.
        if (parms==null){
            throw new TeamRepositoryException(new IllegalArgumentException("Null parms"));
        }
        if (parms.changeSetItemIds==null){
            throw new TeamRepositoryException(new IllegalArgumentException("Null parms.changeSetItemIds"));
        }
        if (parms.workspaceItemIds==null && parms.snapshotItemIds==null && parms.baselineItemIds==null) {
            throw new TeamRepositoryException(new IllegalArgumentException("The following parms were null: parms.workspaceItemIds, parms.snapshotItemIds, parms.baselineItemIds"));
        }

        // Build the list of change set handles
        final List<IChangeSetHandle> changeSetHandles =NewCollection.arrayList();
        // Each id goes through extractUuid, so one malformed id rejects the whole request with a
        // TeamRepositoryException.
        for (String changeSetItemId : parms.changeSetItemIds) {
            IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(extractUuid(changeSetItemId), null);
            changeSetHandles.add(changeSetHandle);
        }

        // Build the list of workspace handles
        final List<IWorkspaceHandle> workspaceHandles = NewCollection.arrayList();
        if (parms.workspaceItemIds != null) {
            for (String workspaceItemId : parms.workspaceItemIds) {
                IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(extractUuid(workspaceItemId), null);
                workspaceHandles.add(workspaceHandle);
            }
        }


        // Build the list of snapshot handles
        final List<IBaselineSetHandle> snapshotHandles = NewCollection.arrayList();
        if (parms.snapshotItemIds != null) {
             for (String snapshotItemId : parms.snapshotItemIds) {
                 IBaselineSetHandle snapshotHandle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(extractUuid(snapshotItemId), null);
                 snapshotHandles.add(snapshotHandle);
             }
        }

        //Build the list of baseline handles
        final List<IBaselineHandle> baselineHandles = NewCollection.arrayList();
        if (parms.baselineItemIds != null) {
            for (String baselineItemId : parms.baselineItemIds) {
                IBaselineHandle baselineHandle = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(extractUuid(baselineItemId), null);
                baselineHandles.add(baselineHandle);
            }
        }

        final boolean includePorts = parms.includePorts;
        return runInTransaction(true,new IScmTransactionContextRunnable<ScmChangeSetLocationsResult>() {
            public ScmChangeSetLocationsResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
            throws TeamRepositoryException {
                ILocateChangeSetsSearchCriteria scope = ILocateChangeSetsSearchCriteria.FACTORY.create(changeSetHandles, workspaceHandles, snapshotHandles, baselineHandles, includePorts);
                // Read access is checked for every change set and every scope item before the
                // query runs. One unreadable item fails the request.
                IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
                    validator.checkReadAccess(changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]));
                    for (IWorkspaceHandle workspaceHandle : workspaceHandles) {
                    validator.checkReadAccess(workspaceHandle, new IComponentHandle[]{});
                }
                for (IBaselineSetHandle baselineSetHandle : snapshotHandles) {
                    validator.checkReadAccess(baselineSetHandle);
                }
                 for (IBaselineHandle baselineHandle : baselineHandles) {
                    validator.checkReadAccess(baselineHandle);
                }
                IScmQueryService query = rtc.service(IScmQueryService.class);
                ILocateChangeSetsSearchResult[] responses = query.findLocateChangeSets(scope, monitorHandle);
                ScmChangeSetLocationsResult result = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsResult();
                for (ILocateChangeSetsSearchResult response : responses) {
                    ScmChangeSetLocationsEntry entry;
                    // The entry subtype is chosen once per response: Entry3 when baseline ids were
                    // sent, otherwise Entry2 when ports are wanted, otherwise the plain entry. The
                    // casts below use the same conditions.
                    if (parms.baselineItemIds != null && parms.baselineItemIds.length > 0) {
                        entry = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsEntry3();
                    } else if (includePorts) {
                        entry = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsEntry2();
                    } else {
                        entry = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsEntry();
                    }
                    entry.setChangeSetItemId(response.getChangeSet().getItemId().getUuidValue());
                    for (IWorkspaceHandle workspaceHandle : response.getWorkspaces()) {
                        entry.getWorkspaceItemIds().add(workspaceHandle.getItemId().getUuidValue());
                    }
                    for (IBaselineSetHandle baselineSetHandle : response.getSnapshots()) {
                        entry.getSnapshotItemIds().add(baselineSetHandle.getItemId().getUuidValue());
                    }
                    if (parms.baselineItemIds != null && parms.baselineItemIds.length > 0) {
                        for (IBaselineHandle baselineHandle : response.getBaselines()) {
                            ((ScmChangeSetLocationsEntry3) entry).getBaselineItemIds().add(baselineHandle.getItemId().getUuidValue());
                        }
                    }
                    if (includePorts) {
                        IChangeSetCopyData portData = response.getCopyData();
                        // Change sets with no copy data get no port info even when ports were
                        // requested.
                        if (portData != null) {
                            ScmPortInfo portInfo = RichRestDTOFactory.eINSTANCE.createScmPortInfo();
                            portInfo.setSourcePortId(portData.getSourceChangeSet().getItemId().getUuidValue());
                            portInfo.setOriginalPortId(portData.getOriginalChangeSet().getItemId().getUuidValue());
                            // The port type id is the change set item type's name.
                            portInfo.setPortTypeId(IChangeSet.ITEM_TYPE.getName());
                            ((ScmChangeSetLocationsEntry2) entry).setPortInfo(portInfo);
                        }
                    }
                    result.getEntries().add(entry);
                }

                return result;
            }
        }, null);
    }

    /**
     * Turns the IllegalArgumentException from UUID.valueOf into a TeamRepositoryException, so bad
     * ids reach the caller as a repository error.
     */
    private UUID extractUuid(String id) throws TeamRepositoryException {
        UUID itemId = null;
        try {
            itemId = UUID.valueOf(id);
        }
        catch (IllegalArgumentException iae) {
            throw new TeamRepositoryException(iae);
        }
        return itemId;
    }

    /**
     * Allows at most 512 component ids. Each id is parsed into a state-less component handle, and
     * one malformed id fails the whole call.
     */
    private List<IComponentHandle> validateParmsGetComponents(final ParmsGetComponents parms) throws TeamRepositoryException {
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (parms.componentItemIds == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (parms.componentItemIds.length > 512)
            throw new TeamRepositoryException(new IllegalArgumentException());
        final List<IComponentHandle> handles = NewCollection.arrayList();
        for (String s : parms.componentItemIds) {
            final UUID itemId;
            try {
                itemId = UUID.valueOf(s);
            }
            catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
            final IComponentHandle handle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(itemId, null);
            handles.add(handle);
        }
        return handles;
    }

    /**
     * Returns ScmComponent DTOs in the order of the requested ids. getComponentListFromHandles
     * checks read access on every component.
     */
    public ScmComponentList getComponents(final ParmsGetComponents parms) throws TeamRepositoryException {
        final List<IComponentHandle> handles = validateParmsGetComponents(parms);
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponentList>() {
            public ScmComponentList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return getComponentListFromHandles(handles, rtc);
            }
        }, null);
    }

    /**
     * Same as getComponents but returns ScmComponent2 DTOs, which also carry the read scope.
     */
    public ScmComponent2List getComponents2(final ParmsGetComponents parms) throws TeamRepositoryException {
        final List<IComponentHandle> handles = validateParmsGetComponents(parms);
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponent2List>() {
            public ScmComponent2List run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return getComponentListFromHandles2(handles, rtc);
            }
        }, null);
    }

    /**
     * Allows at most 512 contributor ids. Each id is parsed outside the transaction, and one
     * malformed id rejects the request.
     */
    public ScmContributorList getContributors(final ParmsGetContributors parms) throws TeamRepositoryException {
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (parms.contributorItemIds == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (parms.contributorItemIds.length > 512)
            throw new TeamRepositoryException(new IllegalArgumentException());
        final List<ContributorHandle> handles = NewCollection.arrayList();
        for (String s : parms.contributorItemIds) {
            final UUID itemId;
            try {
                itemId = UUID.valueOf(s);
            }
            catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
            final ContributorHandle handle = (ContributorHandle)IContributor.ITEM_TYPE.createItemHandle(itemId, null);
            handles.add(handle);
        }
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmContributorList>() {
            public ScmContributorList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                final ScmContributorList result = RichRestDTOFactory.eINSTANCE.createScmContributorList();
                // Contributors are fetched in one batch and converted in the order fetchLatest
                // returns them.
                final Collection<Contributor> items = rtc.fetchLatest(handles);
                for (Contributor c : items) {
                    result.getContributors().add(createContributor(c));
                }
                return result;
            }
        }, null);
    }

    /**
     * Copies email, id, name, user id and modification date into a new DTO. It is shared by
     * getContributors, getVersionable and createScmSnapshot.
     */
    private ScmContributor createContributor(Contributor c) {
        final ScmContributor contrib = RichRestDTOFactory.eINSTANCE.createScmContributor();
        contrib.setEmailAddress(c.getEmailAddress());
        contrib.setItemId(c.getItemId().getUuidValue());
        contrib.setName(c.getName());
        contrib.setUserId(c.getUserId());
        contrib.setDateModified(c.getModified());
        return contrib;
    }

    /**
     * Item history across the whole repository, with no context. The item must be an unmanaged
     * versionable handle, and a negative page size is rejected.
     */
    public ScmItemHistory getAllInRepositoryItemHistory(final ParmsGetAllInRepositoryItemHistory parms) throws TeamRepositoryException {
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // resolve component handle
        final String componentId = parms.componentItemId;
        final IComponentHandle componentHandle = asComponentHandle(componentId);

        // get versionable item handle and type
        final IItemHandle item = extractHandle(parms.versionableItemType, parms.versionableItemNamespace, parms.versionableItemId);
        // do some checks on item
        if (!item.isUnmanaged())
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (!(item instanceof IVersionableHandle))
            throw new TeamRepositoryException(new IllegalArgumentException());
        final IVersionableHandle vh = (IVersionableHandle)item;

        if (parms.desiredPageSize < 0)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // 0 selects 100, and larger values are capped at 100: 250 gives 100 and 40 stays 40. The
        // no-context path of ItemHistoryRunnable does not read this value.
        final int pageSize = (parms.desiredPageSize == 0) ? 100 : Math.min(parms.desiredPageSize, 100);
        final boolean calculateGraph = parms.requireMergeGraph;

        final boolean includeStateData = parms.includeVersionableStateIds;
        final boolean showUndone = parms.showUndoneChanges;
        final boolean includeVersionableIdentifiers = parms.includeVersionableIdentifiers;
        // no context: history across the whole repository
        return runInTransaction(true,
                new ItemHistoryRunnable(componentId, vh, calculateGraph, includeStateData, showUndone, includeVersionableIdentifiers, componentHandle, pageSize, vh, null),
                null);

    }

    /**
     * Item history within a context. The context must suit the component according to
     * isValidContext. Undone changes are never shown on this path.
     */
    public ScmItemHistory getItemHistory(final ParmsGetItemHistory parms) throws TeamRepositoryException {
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // resolve context handle
        final IManagedItemHandle context = (IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        // resolve component handle
        final String componentId = parms.componentItemId;
        final IComponentHandle componentHandle = asComponentHandle(componentId);
        // check that component and context are compatible
        if (!(isValidContext(context, componentHandle)))
            throw new TeamRepositoryException(new IllegalArgumentException());
        // get versionable item handle and type
        final IItemHandle item = extractHandle(parms.versionableItemType, parms.versionableItemNamespace, parms.versionableItemId);
        // do some checks on item
        if (!item.isUnmanaged())
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (!(item instanceof IVersionableHandle))
            throw new TeamRepositoryException(new IllegalArgumentException());
        final IVersionableHandle vh = (IVersionableHandle)item;
        if (parms.desiredPageSize < 0)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // Zero or less selects 100, and the result is capped at 1024: 0 gives 100, 2000 gives 1024
        // and 300 stays 300. Negative values are already rejected above.
        final int pageSize = Math.min((parms.desiredPageSize <= 0) ? 100 : parms.desiredPageSize, 1024);

        final boolean calculateGraph = parms.requireMergeGraph;
        final boolean includeStateData = parms.includeVersionableStateIds;
        final boolean includeVersionableIdentifiers = parms.includeVersionableIdentifiers;
        return runInTransaction(true,
                new ItemHistoryRunnable(componentId, vh, calculateGraph, includeStateData, false, includeVersionableIdentifiers, componentHandle, pageSize, vh, context),
                null);

    }

    /**
     * A baseline context is valid even without a component. Workspace, baseline set and change
     * history contexts need one. Item types are compared by identity, so for example a workspace
     * context with no component id returns false.
     */
    private boolean isValidContext(IItemHandle context, IComponentHandle component) {
        IItemType type = context.getItemType();
        // workspace context
        if (type == IWorkspace.ITEM_TYPE && component != null)
            return true;
        // baseline context
        if (type == IBaseline.ITEM_TYPE)
            return true;
        // baseline set context
        if (type == IBaselineSet.ITEM_TYPE && component != null)
            return true;
        // change history context
        if (type == IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getChangeHistory().getName(),"com.ibm.team.scm")
                && component != null)
            return true;

        return false;
    }

    /**
     * Maps a missing state to null so change DTOs can express a missing before or after state.
     */
    private static String getState(UUID s) {
        return (s == null) ? null : s.getUuidValue();
    }


    /**
     * Requires a non-null type name and namespace that name a registered type, and a parseable id.
     * Each failure becomes a TeamRepositoryException. The handle is created with no state id.
     */
    private static IItemHandle extractHandle(String itemType, String itemNamespace, String itemId) throws TeamRepositoryException {
        if (itemType == null || itemNamespace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // get item handle and type
        ItemType type = ItemUtil.itemTypeFor(itemType, itemNamespace);
        if (type == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (itemId == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        UUID id;
        try {
            id = UUID.valueOf(itemId);
        } catch (IllegalArgumentException iae) {
            throw new TeamRepositoryException(iae);
        }
        return type.createItemHandle(id, null);
    }

    /**
     * Records the item id and the item type's name and namespace; the handle's state id is not
     * copied.
     */
    private static ScmHandle createHandle(IItemHandle input) {
        final ScmHandle result = RichRestDTOFactory.eINSTANCE.createScmHandle();
        result.setItemId(input.getItemId().getUuidValue());
        IItemType itemType = input.getItemType();
        result.setItemType(itemType.getName());
        result.setItemNamespace(itemType.getNamespaceURI());
        return result;
    }



    /**
     * Allows at most 512 ids. Each change set becomes a DTO, with its changes unless
     * excludeChanges is set, and work item reasons or OSLC links are added when asked for.
     */
    public ScmChangeSetList getChangeSets(ParmsGetChangeSets parms) throws TeamRepositoryException {
        if (parms == null ) throw new TeamRepositoryException(new IllegalArgumentException());
        if (parms.changeSetItemIds == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (parms.changeSetItemIds.length > 512) throw new TeamRepositoryException(new IllegalArgumentException());

        List<ChangeSetHandle> handles = NewCollection.arrayList();
        for (String idString : parms.changeSetItemIds) {
            try {
                UUID itemId = UUID.valueOf(idString);
                handles.add((ChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(itemId, null));
            } catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
        }
        final boolean excludeChanges = parms.excludeChanges;
        final boolean includeReasons = parms.includeReasons;
        final boolean includeOslcLinks = parms.includeOslcLinks;
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmChangeSetList>() {

            @Override
            public ScmChangeSetList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                ScmChangeSetList result = RichRestDTOFactory.eINSTANCE.createScmChangeSetList();
                IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
                // Read access is checked on the fetched change sets. One unreadable change set
                // fails the whole request.
                List<ChangeSet> items = rtc.fetchLatest(handles);
                validator.checkReadAccess(items.toArray(new IChangeSetHandle[items.size()]));
                Map<UUID, ScmChangeSet> changeSets = NewCollection.hashMap();
                // items[i] is assumed to match handles[i]. DTOs are keyed by the requested id so
                // that addLinkInformation can find them.
                for (int i = 0; i < items.size(); i++) {
                    UUID id = handles.get(i).getItemId();
                    ChangeSet c = items.get(i);
                    ScmChangeSet cs = createScmChangeSet(rtc, c, excludeChanges);
                    changeSets.put(id, cs);
                }
                if (includeReasons || includeOslcLinks) {
                    addLinkInformation(handles, changeSets, rtc, includeReasons, includeOslcLinks);
                }
                // Output order follows the fetched list, and each DTO is found again through the
                // change set's own item id.
                for (ChangeSet c : items) {
                    result.getChangeSets().add(changeSets.get(c.getItemId()));
                }
                return result;
            }

            // Collects link handles per change set, fetches the links and, for reasons, the linked
            // target items in batches. It then attaches a reason for each work item link and an
            // OSLC entry for each change request link.
            private void addLinkInformation(Collection<ChangeSetHandle> handles,
                                            Map<UUID, ScmChangeSet> changeSets,
                                            ScmTransactionContext rtc, boolean includeReasons, boolean includeOslcLinks) throws TeamRepositoryException {
                IChangeSetLinkSummary[] linkSummaries = ChangeSetLinkUtils.getLinkSummaries(rtc, handles.toArray(new IChangeSetHandle[handles.size()]));
                List<AuditableLinkHandle> linkHandles = NewCollection.arrayList();
                Map<UUID,Set<UUID>> csToLink = NewCollection.hashMap();
                for (IChangeSetLinkSummary summary : linkSummaries) {
                    UUID csId = summary.getChangeSet().getItemId();
                    for (ILinkHandle lh : summary.getLinks()) {
                        // csToLink remembers which link ids belong to which change set, so links
                        // fetched in one batch can be matched back to their DTOs.
                        linkHandles.add((AuditableLinkHandle)lh);
                        Set<UUID> set = csToLink.get(csId);
                        if (set == null) {
                            set = NewCollection.hashSet();
                            csToLink.put(csId, set);
                        }
                        set.add(lh.getItemId());
                    }
                }

                Collection<AuditableLink> links = FetchUtil.fetchAllLatest(linkHandles, rtc);
                List<IManagedItemHandle> targetHandles = NewCollection.arrayList();
                Map<UUID, UUID> linkToTarget = NewCollection.hashMap();
                Map<UUID, ILink> linkUUID2Link = NewCollection.hashMap();
                for (ILink link : links) {
                    // Null entries from the batch fetch are skipped. A link that could not be
                    // fetched adds nothing.
                    if (link != null) {
                        linkUUID2Link.put(link.getItemId(), link);
                        // Only work item change set links whose target is an item reference are
                        // resolved. Their target ids are kept so the targets can be fetched
                        // together below.
                        if (includeReasons && link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set") && link.getTargetRef().isItemReference()) {
                            IManagedItemHandle h = (IManagedItemHandle)link.getTargetRef().resolve();
                            linkToTarget.put(link.getItemId(), h.getItemId());
                            targetHandles.add(h);
                        }
                    }
                }

                List<ManagedItem> targets = FetchUtil.fetchAllLatest(targetHandles, rtc, false, true);
                Map<UUID, IManagedItem> targetMap = NewCollection.hashMap();
                // Targets that could not be fetched come back null and are left out of the map.
                // Their links then add no reason.
                for (IManagedItem target : targets) {
                    if (target != null) {
                        targetMap.put(target.getItemId(), target);
                    }
                }
                // Walking the requested handles means each DTO gets exactly the links its summary
                // listed.
                for (ChangeSetHandle cs : handles) {
                    UUID csId = cs.getItemId();
                    Set<UUID> linkIds = csToLink.get(csId);
                    if (linkIds == null) continue;
                    ScmChangeSet dto = changeSets.get(csId);
                    for (UUID linkId : linkIds) {
                        ILink link = linkUUID2Link.get(linkId);
                        if (link == null) continue;
                        if (includeReasons && link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set")) {
                            UUID targetId = linkToTarget.get(linkId);
                            if (targetId == null) continue;
                            IItem target = targetMap.get(targetId);
                            if (target == null)  continue;
                            // The reason's label is the work item description from
                            // ChangeSetLinks.describe, and its location comes from
                            // getLocationString.
                            String description = ChangeSetLinks.describe(target);
                            String location = getLocationString(target);

                            ScmReason reason = RichRestDTOFactory.eINSTANCE.createScmReason();
                            reason.setLabel(description);
                            reason.setLocation(location);
                            dto.getReasons().add(reason);
                        }
                        // For OSLC change request links, the target reference is read as a URI
                        // reference, and its comment, URI, extra info and content type are copied.
                        if (includeOslcLinks && link.getLinkTypeId().equals("com.ibm.team.filesystem.oslc_cm.change_request.change_set")) {
                            IURIReference targetReference = (IURIReference) link.getTargetRef();

                            ScmOslcLink oslcLink = RichRestDTOFactory.eINSTANCE.createScmOslcLink();
                            oslcLink.setLinkTypeId(link.getLinkTypeId());
                            oslcLink.setTargetComment(targetReference.getComment());
                            oslcLink.setTargetUri(targetReference.getURI().toString());
                            oslcLink.setTargetExtraInfo(targetReference.getExtraInfo());
                            oslcLink.setTargetContentType(targetReference.getContentType());
                            dto.getOslcLinks().add(oslcLink);
                        }
                    }
                }
            }
        }, null);
    }

    /**
     * Prefers the named location of the item. If building it throws IllegalArgumentException or
     * IllegalStateException, the plain item location is used instead.
     */
    private static String getLocationString(IItem item) {
        try {
            return Location.namedLocation(item, null).toString();
        } catch  (IllegalArgumentException | IllegalStateException e) {
            return Location.itemLocation(item, null).toString();
        }
    }

    /**
     * Turns one gap report into a DTO. It holds the report's single component, taken from a
     * one-element list with read access checked, and the change sets without their changes.
     */
    private ScmGapFillingChangeSetsReport createScmGapFillingChangeSetsReport(ScmTransactionContext rtc,
                                                                              IGapFillingChangeSetsReport report) throws TeamRepositoryException {
        ScmGapFillingChangeSetsReport result = RichRestDTOFactory.eINSTANCE.createScmGapFillingChangeSetsReport();
        ScmComponentList list = getComponentListFromHandles(Collections.singletonList(report.getComponent()), rtc);
        result.setComponent((ScmComponent) list.getComponents().get(0));
        result.setChanges(createScmChangeSetList(rtc, report.getChangeSets()));
        return result;
    }

    /**
     * Change sets are read-checked as a batch and converted without their individual changes.
     */
    private static ScmChangeSetList createScmChangeSetList(ScmTransactionContext rtc,
                                                         List<IChangeSetHandle> changes) throws TeamRepositoryException {
        ScmChangeSetList result = RichRestDTOFactory.eINSTANCE.createScmChangeSetList();
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        Collection<ChangeSet> items = rtc.fetchLatest(changes);
        validator.checkReadAccess(items.toArray(new IChangeSetHandle[items.size()]));
        for (ChangeSet c : items) {
            result.getChangeSets().add(createScmChangeSet(rtc, c, true));
        }
        return result;
    }

    /**
     * The header fields are always filled. With excludeChanges the method returns before walking
     * changes, which keeps reports that list many change sets small.
     */
    private static ScmChangeSet createScmChangeSet(ScmTransactionContext rtc,
                                                   ChangeSet changeSet, boolean excludeChanges) throws TeamRepositoryException {
        ScmChangeSet scmCS = RichRestDTOFactory.eINSTANCE.createScmChangeSet();
        scmCS.setAuthorId(changeSet.getAuthor().getItemId().getUuidValue());
        scmCS.setComment(changeSet.getComment());
        scmCS.setComponentItemId(changeSet.getComponent().getItemId().getUuidValue());
        scmCS.setDateModified(changeSet.getLastUpdatedDate());
        scmCS.setItemId(changeSet.getItemId().getUuidValue());
        if (excludeChanges) {
            return scmCS;
        }
        // Each change becomes a DTO with the item handle, before and after state ids (null when
        // absent) and the change kind.
        for (Change change : changeSet.changes()) {
            ScmChange scmChange = RichRestDTOFactory.eINSTANCE.createScmChange();
            scmChange.setItem(createHandle(change.item()));
            scmChange.setBeforeStateId(getState(change.getBefore()));
            scmChange.setAfterStateId(getState(change.getAfter()));
            scmChange.setChangeType(change.getKind());
            scmCS.getChanges().add(scmChange);
        }
        return scmCS;
    }

    /**
     * Resolves, for each requested versionable, its path segments in the context's configuration,
     * using DetermineAncestorHintsOperation with the history triple built from the context's hash.
     */
    public ScmPathList getPaths(ParmsGetPaths parms) throws TeamRepositoryException {
        final IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        final IComponentHandle componentHandle = asComponentHandle(parms.componentItemId);
        if (!isValidContext(context, componentHandle)) throw new TeamRepositoryException(new IllegalArgumentException());

        final IVersionableHandle[] versionHandles = processVersionableItems(parms.versionableItemTypes,
                parms.versionableItemNamespaces,
                parms.versionableItemIds);

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmPathList>() {
            @Override
            public ScmPathList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                ScmPathList result = RichRestDTOFactory.eINSTANCE.createScmPathList();
                HashPlus hashPlus = getHistoryHash(rtc, context, componentHandle);
                ConfigurationHandle config = getConfiguration(rtc, hashPlus);
                DetermineAncestorHintsOperation.HistoryTriple triple = createHistoryTriple(rtc, hashPlus);
                DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, config, triple, versionHandles);
                // Reports come back in the same order as versionHandles, so index lets the loop
                // pair each report with its handle.
                IAncestorReport[] ancestors = op.run(null);
                for (int index = 0; index < ancestors.length; index++) {
                    IAncestorReport ar = ancestors[index];
                    List<INameItemPair> nameItemPairs = ar.getNameItemPairs();
                    int pairSize = nameItemPairs.size();
                    // The first name/item pair is dropped from the path. With pairs [root, "src",
                    // "a.txt"] the path is ["src", "a.txt"]. No pairs gives an empty path and no
                    // segments are added.
                    String path[] = (pairSize == 0) ? new String[0] : new String[pairSize - 1];
                    for (int i = 1; i < pairSize; i++) {
                        INameItemPair pair = (INameItemPair) nameItemPairs.get(i);
                        path[i - 1] = pair.getName();
                    }
                    IVersionableHandle vh = versionHandles[index];
                    ScmPath scmPath = RichRestDTOFactory.eINSTANCE.createScmPath();
                    ScmHandle handle = RichRestDTOFactory.eINSTANCE.createScmHandle();
                    handle.setItemId(vh.getItemId().getUuidValue());
                    handle.setItemNamespace(vh.getItemType().getNamespaceURI());
                    handle.setItemType(vh.getItemType().getName());
                    scmPath.setVersionable(handle);
                    if (pairSize > 0) {
                        scmPath.getSegments().addAll(Arrays.asList(path));
                    }
                    result.getPaths().add(scmPath);
                }

                return result;
            }
        }, null, null);
    }

    /**
     * Same ancestor walk as getPaths, but each result holds the versionable together with the
     * state selected for it in the configuration.
     */
    public ScmVersionablePathList getVersionablePaths(ParmsGetPaths parms) throws TeamRepositoryException {
        final IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        final IComponentHandle componentHandle = asComponentHandle(parms.componentItemId);
        if (!isValidContext(context, componentHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        final IVersionableHandle[] versionHandles = processVersionableItems(parms.versionableItemTypes,
                parms.versionableItemNamespaces,
                parms.versionableItemIds);

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionablePathList>() {
            @Override
            public ScmVersionablePathList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                ScmVersionablePathList result = RichRestDTOFactory.eINSTANCE.createScmVersionablePathList();
                HashPlus hashPlus = getHistoryHash(rtc, context, componentHandle);
                ConfigurationHandle config = getConfiguration(rtc, hashPlus);
                DetermineAncestorHintsOperation.HistoryTriple triple = createHistoryTriple(rtc, hashPlus);
                DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, config, triple, versionHandles);
                IAncestorReport[] ancestors = op.run(null);
                // State selections are fetched for all requested items at once, keyed by item id.
                Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(config, Arrays.asList(versionHandles), null, 2);

                for (int index = 0; index < ancestors.length; index++) {
                    IAncestorReport ar = ancestors[index];
                    List nameItemPairs = ar.getNameItemPairs();
                    int pairSize = nameItemPairs.size();
                    String path[] = (pairSize == 0) ? new String[0] : new String[pairSize - 1];
                    for (int i = 1; i < pairSize; i++) {
                        INameItemPair pair = (INameItemPair) nameItemPairs.get(i);
                        path[i - 1] = pair.getName();
                    }
                    IVersionableHandle orig = versionHandles[index];
                    StateSelection ss = selections.get(orig.getItemId());
                    IVersionableHandle vh = null;
                    // The returned handle carries the selected state. When the configuration has
                    // no selection or no state for the item, the path entry's versionable stays
                    // null.
                    if (ss != null && ss.getState() != null) {
                        vh = (IVersionableHandle) ss.getItem().getItemType().createItemHandle(ss.getItem().getItemId(), ss.getState());
                    }
                    ScmVersionablePath scmPath = RichRestDTOFactory.eINSTANCE.createScmVersionablePath();
                    scmPath.setVersionable(vh);
                    if (pairSize > 0) {
                        scmPath.getSegments().addAll(Arrays.asList(path));
                    }
                    result.getPaths().add(scmPath);
                }

                return result;
            }
        }, null, null);
    }

    /**
     * A null id gives a null component handle. Callers such as isValidContext treat that as "no
     * component".
     */
    private IComponentHandle asComponentHandle(String componentItemId)
            throws TeamRepositoryException {

        IComponentHandle ch = null;
        String componentId = componentItemId;
        if (componentId != null) {
            try {
                UUID id = UUID.valueOf(componentId);
                ch = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(id, null);
            } catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
        }
        return ch;
    }

    /**
     * The three arrays are parallel and must have equal length. Each position must describe an
     * unmanaged versionable item, otherwise the whole call is rejected.
     */
    private IVersionableHandle[] processVersionableItems(String[] itemTypes,
                                                         String[] itemNamespaces,
                                                         String[] itemIds)
            throws TeamRepositoryException {

        if (itemIds == null || itemNamespaces == null || itemTypes == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        int length = itemIds.length;

        if (length != itemNamespaces.length) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        if (length != itemTypes.length) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        IVersionableHandle[] versionHandles = new IVersionableHandle[length];

        for (int i = 0; i < length; i++) {
            IItemHandle item = extractHandle(itemTypes[i], itemNamespaces[i], itemIds[i]);
            if (!item.isUnmanaged()) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }

            if (!(item instanceof IVersionableHandle)) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }

            versionHandles[i] = (IVersionableHandle)item;
        }
        return versionHandles;
    }

    /**
     * A missing owner type means no owner filter. A modified date of 0 means no date limit. A page
     * size of 0 selects 512 and larger values are capped at 512: 1000 gives 512 and 75 stays 75.
     */
    public ScmComponentList getSearchComponents(ParmsGetComponentsByOwner parms) throws TeamRepositoryException {
        final IAuditableHandle owner = (IAuditableHandle) (parms.ownerItemType == null ? null : extractHandle(parms.ownerItemType,
                parms.ownerItemNamespace, parms.ownerItemId));
        final Timestamp lastModified = parms.lastComponentModifiedDate == 0L ? null : new Timestamp(parms.lastComponentModifiedDate);
        final int pageSize = Math.min(512, (parms.pageSize == 0 ? 512 : parms.pageSize));
        final String searchText = parms.namePattern;
        final String readScopeType = parms.readScopeType;
        final String readScopeContext = parms.readScopeContextId;
        final boolean exact = parms.exact;
        final boolean ignoreCase = parms.ignoreCase;

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponentList>() {
            public ScmComponentList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                List<IComponentHandle> componentHandles = searchTheComponents(owner, lastModified, readScopeType,
                        readScopeContext, pageSize, searchText, exact, ignoreCase, rtc);
                return getComponentListFromHandles(componentHandles, rtc);
            }
        }, null);
    }

    /**
     * Same search as getSearchComponents, returning ScmComponent2 DTOs that carry read scope
     * information.
     */
    public ScmComponent2List getSearchComponents2(ParmsGetComponentsByOwner parms) throws TeamRepositoryException {
        final IAuditableHandle owner = (IAuditableHandle) (parms.ownerItemType == null ? null : extractHandle(parms.ownerItemType,
                parms.ownerItemNamespace, parms.ownerItemId));
        final Timestamp lastModified = parms.lastComponentModifiedDate == 0L ? null : new Timestamp(parms.lastComponentModifiedDate);
        final int pageSize = Math.min(512, (parms.pageSize == 0 ? 512 : parms.pageSize));
        final String searchText = parms.namePattern;
        final boolean exact = parms.exact;
        final boolean ignoreCase = parms.ignoreCase;
        final String readScopeType = parms.readScopeType;
        final String readScopeContext = parms.readScopeContextId;

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponent2List>() {
            public ScmComponent2List run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                List<IComponentHandle> componentHandles = searchTheComponents(owner, lastModified, readScopeType,
                        readScopeContext, pageSize, searchText, exact, ignoreCase, rtc);
                return getComponentListFromHandles2(componentHandles, rtc);
            }
        }, null);
    }

    /**
     * Copies the component fields and the owner handle. Both the component and its owner must
     * already be fetched.
     */
    private void copyComponentInfo(Component c, ComponentOwner owner, ScmComponent component) {
        component.setInitialBaselineId(c.getInitialBaseline().getItemId().getUuidValue());
        component.setItemId(c.getItemId().getUuidValue());
        component.setName(c.getName());
        component.setRootFolderId(c.getRootFolder().getItemId().getUuidValue());
        component.setDateModified(c.getModified());
        component.setOwner(createHandle(owner.getOwner()));
    }

    /**
     * Read permission mode 1 gives team_area_private_scope. Mode 2 gives access_group_scope with
     * the access group handle, except for clients older than the 6.0.1 level. Other modes depend
     * on the owner's custom context.
     */
    private void copyComponentInfo2(Component c, ComponentOwner owner, ScmComponent2 component) {
        copyComponentInfo(c, owner, component);

        int readPermMode = owner.getReadPermissionMode();
        if (readPermMode == 1) {
            component.setReadScope("team_area_private_scope");
        } else if (readPermMode == 2) {
            // Older clients get unknown_scope and no read-defers-to handle.
            if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)) {
                component.setReadScope("unknown_scope");
            } else {
                component.setReadScope("access_group_scope");
                ScmHandle accessHandle = createHandle(IAccessGroup.ITEM_TYPE.createItemHandle(owner.getCustomContext(),
                        null));
                component.setReadDefersTo(accessHandle);
            }
        } else {
            // Figure out what scope
            UUID customContext = owner.getCustomContext();
            // CUSTOM_PRIVATE marks a private component. A process area owner gives process area
            // scope. No custom context means public. Any other context is treated as a project
            // area the read access defers to.
            if (ReadAccessUtils.CUSTOM_PRIVATE.equals(customContext)) {
                component.setReadScope("private_scope");
            } else if (owner.getOwner() instanceof IProcessAreaHandle) {
                component.setReadScope("process_area_scope");
            } else if (customContext == null) {
                component.setReadScope("public_scope");
            } else { // defers to project area.
                component.setReadScope("contributor_deferring_scope");
                ScmHandle projectAreaHandle = createHandle(IProjectArea.ITEM_TYPE.createItemHandle(customContext, null));
                component.setReadDefersTo(projectAreaHandle);
            }
        }
    }

    /**
     * The owners list comes from findOwners over the same handles, so owners[i] belongs to
     * items[i].
     */
    private ScmComponentList getComponentListFromHandles(List<IComponentHandle> handles, ScmTransactionContext rtc) throws TeamRepositoryException {
        ScmComponentList result = RichRestDTOFactory.eINSTANCE.createScmComponentList();

        // Retrieve the component owners to get the read permission modes
        List<ComponentOwnerHandle> componentOwners = ComponentUtils.findOwners(handles.toArray(new IComponentHandle[handles.size()]), rtc);
        List<ComponentOwner> owners = rtc.fetchLatest(componentOwners);

        // load the components
        List<Component> items = rtc.fetchLatest(handles);

        // check that the user can read the components.
        {
            IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            for(Component c : items) {
                validator.checkReadAccess(c);
            }
        }

        // Read access was checked for all components before any DTO was built, so an unreadable
        // component fails before the list is partly filled.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ComponentOwner owner = owners.get(i);
            Component c = items.get(i);
            ScmComponent component = RichRestDTOFactory.eINSTANCE.createScmComponent();
            copyComponentInfo(c, owner, component);
            result.getComponents().add(component);
        }
        return result;
    }

    private ScmComponent2List getComponentListFromHandles2(List<IComponentHandle> handles, ScmTransactionContext rtc) throws TeamRepositoryException {
        ScmComponent2List result = RichRestDTOFactory.eINSTANCE.createScmComponent2List();
        populateComponentList2(handles, result.getComponents(), rtc);
        return result;
    }

    /**
     * Adds ScmComponent2 DTOs to the given collection. Each component's read access is checked
     * right before its DTO, and a failure propagates to the caller.
     */
    private void populateComponentList2(List<IComponentHandle> handles, Collection<? super ScmComponent2> components, ScmTransactionContext rtc) throws TeamRepositoryException {
        // Retrieve the component owners to get the read permission modes
        List<ComponentOwnerHandle> componentOwners = ComponentUtils.findOwners(handles.toArray(new IComponentHandle[handles.size()]), rtc);
        List<ComponentOwner> owners = rtc.fetchLatest(componentOwners);

        // load the components
        List<Component> items = rtc.fetchLatest(handles);

        // Get validator
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

        int size = items.size();
        for (int i = 0; i < size; i++) {
            Component c = items.get(i);
            validator.checkReadAccess(c); // will throw if not readable

            ScmComponent2 component = RichRestDTOFactory.eINSTANCE.createScmComponent2();
            ComponentOwner owner = owners.get(i);
            copyComponentInfo2(c, owner, component);
            components.add(component);
        }
    }

    /**
     * Name matching precedence is exact first, then partial ignoring case, then partial. A null or
     * empty pattern adds no name filter at all.
     */
    private IComponentSearchCriteria createCompSearchCriteria(IAuditableHandle owner,
            Timestamp lastModified, String readScopeType, String readScopeContext, String namePattern, boolean exact, boolean ignoreCase)
            throws TeamRepositoryException {
        IComponentSearchCriteria criteria = IComponentSearchCriteria.FACTORY.newInstance();
        if (owner != null)
            criteria.getFilterByOwnerOptional().add(owner);
        if (lastModified != null)
            criteria.setModifiedBeforeOptional(lastModified);

        if (readScopeType != null) {
            ServiceHelperForScm helperForScm= new ServiceHelperForScm(this, getClientLocale());
            List<IReadScope> readScope = SearchRestUtil.getReadScopes(new String[] { readScopeType },
                    new String[] { readScopeContext }, helperForScm);
            criteria.getFilterByReadScopeOptional().addAll(readScope);
        }
        if (namePattern != null && namePattern.length() > 0) {
            if (exact) {
                criteria.setExactName(namePattern);
            } else if (ignoreCase) {
                criteria.setPartialNameIgnoreCase(namePattern);
            } else {
                criteria.setPartialName(namePattern);
            }
        }

        return criteria;
    }

    /**
     * Gathers up to pageSize component handles. Each time a batch fits, the next query goes
     * further back using the batch's last timestamp as the modified-before limit. With pageSize
     * 512 and batches of 300 and 300, all of the first batch and 212 of the second are kept.
     */
    private List<IComponentHandle> searchTheComponents(IAuditableHandle owner, Timestamp lastModified, String readScopeType,
            String readScopeContext, int pageSize, String searchText, boolean exact, boolean ignoreCase, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // fetch owner
        if (owner != null) {
            // The owner is fetched before the query, and the fetched item itself is not used.
            rtc.fetchLatest(owner);
        }

        IComponentSearchCriteria criteria = createCompSearchCriteria(owner, lastModified, readScopeType,
                readScopeContext, searchText, exact, ignoreCase);
        IScmQueryService scmQuery= (IScmQueryService)getService(IScmQueryService.class);
        List<IComponentHandle> componentHandles = NewCollection.arrayList();
        ItemQueryResult result = scmQuery.findComponents(criteria, Integer.MAX_VALUE, null);
        do  {
            int free = pageSize - componentHandles.size();
            List<IComponentHandle> handles = result.getItemHandles();
            // When the batch holds more than the free slots, only its head is kept and paging
            // stops.
            if (handles.size() > free) {
                componentHandles.addAll(handles.subList(0, free));
                break;
            }
            componentHandles.addAll(handles);
            // A null last timestamp marks the final batch. The loop ends after adding it.
            if (result.getLastTimestamp() != null) {
                criteria.setModifiedBeforeOptional(result.getLastTimestamp());
                result = scmQuery.findComponents(criteria, Integer.MAX_VALUE, null);
                continue;
            }
            break;
        } while (true);
        return componentHandles;
    }

    /**
     * Builds the intermediate change node history of one versionable within one change set, with
     * integer node ids linking predecessors and successors. Version identifiers are added per node
     * when asked for.
     */
    public ScmIntermediateHistory getChangeSetHistory(ParmsGetIntermediateHistory parms)
            throws TeamRepositoryException {
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (parms.changeSetItemId == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        final IChangeSetHandle cs= (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(
                UUID.valueOf(parms.changeSetItemId), null);
        final IVersionableHandle versionedItem = (IVersionableHandle)extractHandle(
                parms.versionableItemType, parms.versionableItemNamespace, parms.versionableItemId);
        final boolean includeVersionIdentifiers = parms.includeVersionableIdentifiers;

        return (ScmIntermediateHistory) runInTransaction(true, new IScmTransactionContextRunnable(){

            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                ItemProvider provider = new STCItemProvider(rtc);
                List<IChangeNode> nodes =
                    ChangeSetStatesUtil.getChangeNodes(cs, versionedItem, provider, null);
                List<UUID> states = NewCollection.arrayList();
                // Every node gets an integer id, so links between nodes can be sent as ids rather
                // than nested objects.
                Map<IChangeNode, Integer> idMap = RestServiceUtil.createChangeNodeIdMap(nodes);
                ScmIntermediateHistory r = RichRestDTOFactory.eINSTANCE.createScmIntermediateHistory();
                Map<UUID, IVersionableIdentifier> versionIdMap = NewCollection.hashMap();
                // States are collected only when identifiers are wanted. Otherwise the lookup
                // below is called with an empty array.
                if (includeVersionIdentifiers) {
                    for (IChangeNode node : nodes) {
                        IVersionableHandle stateHandle = node.getState();
                        if (stateHandle != null) {
                            states.add(stateHandle.getStateId());
                        }
                    }
                }
                // Identifiers are matched to states by index. A null result leaves that state out
                // of the map.
                IVersionableIdentifier[] versionableIdentifiers = rtc.getVersionableIdentifiers(states.toArray(new UUID[states.size()]));
                for (int i = 0; i < versionableIdentifiers.length; i++) {
                    if (versionableIdentifiers[i] != null) {
                        versionIdMap.put(states.get(i), versionableIdentifiers[i]);
                    }
                }
                for (IChangeNode node : nodes) {
                    ScmIntermediateChangeNode o;
                    // ScmIntermediateChangeNode2 is used only with version identifiers, matching
                    // the cast further down.
                    if (includeVersionIdentifiers) {
                        o = RichRestDTOFactory.eINSTANCE.createScmIntermediateChangeNode2();
                    } else {
                        o = RichRestDTOFactory.eINSTANCE.createScmIntermediateChangeNode();
                    }
                    // The change set id sent to the client is the state id of the node's change
                    // set handle.
                    o.setChangeSetId(node.getChangeSet().getStateId().getUuidValue());
                    o.setDate(node.getDate());
                    IVersionableHandle stateHandle = node.getState();
                    if (stateHandle == null) {
                        o.setStateId(null);
                    } else {
                        o.setStateId(stateHandle.getStateId().getUuidValue());
                        if (includeVersionIdentifiers) {
                            IVersionableIdentifier identifier = versionIdMap.get(stateHandle.getStateId());
                            // An identifier DTO is attached to every node that has a state. When
                            // no identifier was found it stays empty.
                            ScmVersionableIdentifier scmIdentifier = RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
                            if (identifier != null) {
                                scmIdentifier.setShortVersionId(identifier.getShortVersionId());
                                scmIdentifier.setStateId(stateHandle.getStateId().getUuidValue());
                                scmIdentifier.setLongVersionId(identifier.getLongVersionId());
                            }
                            ((ScmIntermediateChangeNode2) o).setVersionIdentifier(scmIdentifier);
                        }
                    }
                    // The node type is sent as its enum ordinal.
                    o.setType(node.getType().ordinal());

                    List predecessors = o.getPredecessors();
                    for (IChangeNode pred : node.getPredecessors()) {
                        predecessors.add(RestServiceUtil.getChangeNodeId(pred, idMap));
                    }
                    Collection<Integer> successors = o.getSuccessors();
                    for (IChangeNode succ : node.getSuccessors()) {
                        successors.add(RestServiceUtil.getChangeNodeId(succ, idMap));
                    }
                    r.getHistory().add(o);
                }
                return r;
            }
        }, null);
    }

    /**
     * Builds versionable handles from the parallel id, type and namespace arrays, then reports the
     * read permissions of those versionables in the component.
     */
    public ScmVersionablePermissionsResult getVersionablePermissions(ParmsGetVersionablePermissions parms) throws TeamRepositoryException {
        final IComponentHandle component= asComponentHandle(parms.componentId);
        final Collection<IVersionableHandle> handles= NewCollection.arrayList();
        for (int i= 0; i < parms.versionableItemId.length; i++)
            handles.add((IVersionableHandle)ScmRestServiceUtil.createHandle(
                    parms.versionableItemId[i], parms.versionableItemType[i], parms.versionableItemTypeNamespace[i]));
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionablePermissionsResult>() {
            public ScmVersionablePermissionsResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                return getVersionablePermissions(component, handles.toArray(new IVersionableHandle[handles.size()]), rtc);
            }
        }, null);
    }

    /**
     * One report per permission result, in the service's order. Accessible reports also get a
     * label naming their read context.
     */
    private ScmVersionablePermissionsResult getVersionablePermissions(IComponentHandle componentHandle, IVersionableHandle[] versionables,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        ScmVersionablePermissionsResult result = RichRestDTOFactory.eINSTANCE.createScmVersionablePermissionsResult();
        IScmService scm = rtc.service(IScmService.class);
        IAccessGroupService accessGroupService = rtc.service(IAccessGroupService.class);
        IVersionablePermissionsReport[] permissions = scm.getPermissions(versionables, componentHandle, null);
        List<IItemHandle> contexts = NewCollection.arrayList();
        List<ScmVersionablePermissionsReport> contextReports = NewCollection.arrayList();
        for (IVersionablePermissionsReport vpr : permissions) {
            ScmVersionablePermissionsReport scmReport = asScmVersionablePermissionsReport(vpr);
            result.getReports().add(scmReport);
            // Only reports of accessible items have a read context. contexts and contextReports
            // grow together, so index i links a fetched context to its report.
            if (!vpr.isReportOfInaccessible()) {
                contexts.add(vpr.getContext().getReadContext());
                contextReports.add(scmReport);
            }
        }
        if (!contexts.isEmpty()) {
            List<Item> items = rtc.fetchLatest(contexts, true /* allow missing */, false);
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                // A context that could not be fetched is allowed only when it is an access group
                // handle. That group is looked up by its group context id, and any other missing
                // context raises ItemNotFoundException.
                if (item == null) {
                    // it's an access group. Get the access group for its group ID
                    if (!(contexts.get(i) instanceof IAccessGroupHandle)) {
                        throw new ItemNotFoundException(contexts.get(i));
                    }
                    IAccessGroupHandle handle = (IAccessGroupHandle) contexts.get(i);
                    item = (Item) accessGroupService.getAccessGroupForGroupContextId(handle.getItemId());
                }
                // Reports whose context yields no label keep no label. getLabel handles process
                // areas, contributors and access groups.
                String label = getLabel(item);
                if (label != null) {
                    ScmVersionablePermissionsReport report = contextReports.get(i);
                    report.setReadContextLabel(label);
                }
            }
            return result;
        }
        return result;
    }

    /**
     * A process area gives its name, a contributor its user id and an access group its name. Any
     * other item gives null.
     */
    private String getLabel(Item item) {
        if (item instanceof IProcessArea) {
            IProcessArea pa= (IProcessArea)item;
            return pa.getName();
        } else if (item instanceof IContributor) {
            IContributor c= (IContributor)item;
            return c.getUserId();
        } else if (item instanceof IAccessGroup) {
            IAccessGroup group= (IAccessGroup)item;
            return group.getName();
        }
        return null;
    }

    /**
     * Inaccessible reports carry the string "true" and no read context. Others carry the read
     * context handle. Both carry the affected item ids.
     */
    private ScmVersionablePermissionsReport asScmVersionablePermissionsReport(IVersionablePermissionsReport vpr) {
        ScmVersionablePermissionsReport report = RichRestDTOFactory.eINSTANCE.createScmVersionablePermissionsReport();
        if (vpr.isReportOfInaccessible()) {
            report.setIsReportOfInaccessible(Boolean.toString(true));
        } else {
            ScmHandle readContext= createHandle(vpr.getContext().getReadContext());
            report.setReadContext(readContext);
        }

        for (Object o : vpr.getItemsIds()) {
            UUID uuid= (UUID)o;
            report.getItems().add(uuid.getUuidValue());
        }
        return report;
    }
    
	/**
	 * Lists, for each requested versionable, its children in the context's configuration,
	 * optionally filtering file names by a wildcard pattern. Non-folders get an empty report.
	 */
	public ScmFolderEntryReportList getVersionableChildren(final ParmsGetVersionableChildren parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new IllegalArgumentException();
		}
		IComponentHandle ch = null;
		if (parms.componentItemId != null) {
			try {
				ch = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		final IComponentHandle componentHandle = ch;
		final IManagedItemHandle context = (IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
		if (!isValidContext(context, componentHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		final IVersionableHandle[] versionableItems = processVersionableItems(parms.versionableItemTypes, parms.versionableItemNamespaces, parms.versionableItemIds);
		final String fileNameOrPattern = parms.fileNameOrPattern;
		final boolean isNameCaseSensitive = parms.isNameCaseSensitive;
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmFolderEntryReportList>() {
			public ScmFolderEntryReportList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				// The configuration provider is built inside the transaction because a
				// baseline-set context needs the set's baselines fetched.
				ServiceConfigurationProvider scp = createSCP(context, componentHandle, rtc);
				return getVersionableChildren(scp, componentHandle, versionableItems, fileNameOrPattern, isNameCaseSensitive, rtc);
			}
		}, null);
	}
	
	/**
	 * Each path must be non-empty and start with "/". It is then resolved against the component's
	 * root folder in the context's configuration.
	 */
	public ScmVersionablePathList getVersionables(final ParmsGetVersionables parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < parms.paths.length; i++) {
			if (parms.paths[i].isEmpty()) {
				throw new IllegalArgumentException("path must not be empty");
			}
			if (!parms.paths[i].startsWith("/")) {
				throw new IllegalArgumentException("path must have a leading slash");
			}
		}
		IComponentHandle ch = null;
		if (parms.componentItemId != null) {
			try {
				ch = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		final IComponentHandle componentHandle = ch;
		final IManagedItemHandle context = (IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
		if (!isValidContext(context, componentHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionablePathList>() {
			public ScmVersionablePathList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				ServiceConfigurationProvider scp = createSCP(context, componentHandle, rtc);
				return getVersionables(scp, componentHandle, parms.paths, rtc);
			}
		}, null);
	}
	
	/**
	 * A baseline set context resolves to the baseline for the component. If no baseline matches,
	 * the code falls through to the IllegalStateException. Baseline, workspace and change history
	 * contexts map directly to providers.
	 */
	private ServiceConfigurationProvider createSCP(IManagedItemHandle context, IComponentHandle component, ScmTransactionContext rtc) throws TeamRepositoryException {
		if (context.getItemType().equals(IBaselineSet.ITEM_TYPE)) {
			IBaselineSet baselineSet = (IBaselineSet)rtc.fetchLatest(context);
			IRepositoryItemService repoItemService = rtc.service(IRepositoryItemService.class);
			Collection<IBaselineHandle> baselines = baselineSet.getBaselines();
			// All baselines of the set are fetched in one call and scanned in order until one
			// belongs to the component.
			IItem[] items = repoItemService.fetchItems(baselines.toArray(new IBaselineHandle[baselines.size()]), null);
			IBaseline baseline = null;
			for (int i = 0; i < items.length; i++) {
				baseline = (IBaseline)items[i];
				if (baseline.getComponent().sameItemId(component)) {
					return ServiceConfigurationProvider.FACTORY.create(baseline);
				}
			}
		} else if (context.getItemType().equals(IBaseline.ITEM_TYPE)) {
			return ServiceConfigurationProvider.FACTORY.create((IBaselineHandle)context);
		} else if(context.getItemType().equals(IWorkspace.ITEM_TYPE)) {
			return ServiceConfigurationProvider.FACTORY.create((IWorkspaceHandle)context, component);
		} else if (context.getItemType().equals(ScmFactory.eINSTANCE.createChangeHistoryHandle().getItemType())) {
			return ServiceConfigurationProvider.FACTORY.create((ChangeHistoryHandle)context);
		}
		throw new IllegalStateException();
	}
	
	/**
	 * Fetches the requested versionables, asks for child entries only of the existing folders, and
	 * then writes one report per request position.
	 */
	private ScmFolderEntryReportList getVersionableChildren(ServiceConfigurationProvider scp, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles, String fileNameOrPattern, boolean isNameCaseSensitive, ScmTransactionContext rtc) throws TeamRepositoryException {
		IScmService scmService = rtc.service(IScmService.class);
		IVersionable[] items = scmService.configurationFetch(scp, versionableHandles, null, null, null);
		Map<Integer, Integer> indexMap = NewCollection.hashMap();
		Collection<IFolder> folders = NewCollection.arrayList();
		// indexMap maps a request position to a position in the folders array. With items [file,
		// folderA, null, folderB] the map is {1→0, 3→1}. Null, non-folder and deleted items get no
		// children.
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i] instanceof IFolder 
					&& !items[i].getStateId().equals(ItemUtil.DELETED_UUID)) {
				indexMap.put(i, folders.size());
				folders.add((IFolder)items[i]);
			}
		}
		String regExStr = null;
		if (fileNameOrPattern != null) {
			regExStr = getRegEx(fileNameOrPattern, isNameCaseSensitive);
		}
		// Only the first client locale is used to turn folder entries into versionables.
		Locale locale = (Locale)getClientLocales().nextElement();
		FolderEntryReport[] entryReport = scmService.configurationChildEntriesMultiple(scp, folders.toArray(new IFolder[folders.size()]), null, null);
		ScmFolderEntryReportList result = RichRestDTOFactory.eINSTANCE.createScmFolderEntryReportList();
		// One report per requested item keeps the result aligned with the request, including empty
		// reports for non-folders.
		for (int i = 0; i < items.length; i++) {
			ScmFolderEntryReport resultEntry = RichRestDTOFactory.eINSTANCE.createScmFolderEntryReport();
			result.getFolderEntryReports().add(resultEntry);
			if (indexMap.containsKey(i)) {
				int resultIndex = indexMap.get(i);
				List<IVersionable> children = RestServiceUtil.getChildrenFromFolderEntryReport(entryReport[resultIndex], scmService, locale);
				Map<String, IVersionable> entryMap = resultEntry.getEntries();
				for (Iterator iterator = children.iterator(); iterator.hasNext();) {
					IVersionable versionable = (IVersionable)iterator.next();
					// The name pattern filters only non-folder children, so subfolders are always
					// listed. Entries are keyed by name, so a later child with the same name
					// replaces an earlier one.
					if (fileNameOrPattern != null && !(versionable instanceof IFolderHandle)) {
						filterFileName(regExStr, isNameCaseSensitive, entryMap, versionable);
					} else {
						entryMap.put(versionable.getName(), versionable);
					}
				}
			}
		}
		return result;
	}
	
	private void filterFileName(String regExStr, boolean isNameCaseSensitive,
			Map<String, IVersionable> entryMap, IVersionable versionable) {
		if (isFilePatternMatching(regExStr, isNameCaseSensitive, versionable.getName())) {
			entryMap.put(versionable.getName(), versionable);
		}
	}
	
	/**
	 * Case-insensitive matching lowercases the name. getRegEx lowercased the pattern in the same
	 * case, so both sides compare in lowercase.
	 */
	private boolean isFilePatternMatching(String regExStr,
			boolean isNameCaseSensitive, String versionableName) {
		if (isNameCaseSensitive) {
			return versionableName.matches(regExStr);
		}
		return versionableName.toLowerCase().matches(regExStr);
	}
	
	/**
	 * Turns a glob into a regex. "*" becomes ".*", "?" becomes ".", and every literal run is
	 * quoted with \Q…\E. For a case-insensitive "Read?e*.txt" the result is
	 * "\Qread\E.\Qe\E.*\Q.txt\E", which matches "readme.txt".
	 */
	private String getRegEx(String fileNameOrPattern, boolean isNameCaseSensitive) {
		Pattern regex = Pattern.compile("[^*?]+|(\\*)|(\\?)");
		// The lowercased matcher is the default, and it is replaced by one over the original text
		// when matching is case-sensitive.
		Matcher m = regex.matcher(fileNameOrPattern.toLowerCase());
		if (isNameCaseSensitive) {
			m = regex.matcher(fileNameOrPattern);
		}
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			if (m.group(1) != null) m.appendReplacement(b, ".*");
			else if (m.group(2) != null) m.appendReplacement(b, ".");
			else m.appendReplacement(b, Matcher.quoteReplacement("\\Q" + m.group(0) + "\\E"));
		}
		m.appendTail(b);
		return b.toString();
	}
	
	/**
	 * Each path is split into segments, each segment is URL-decoded, and the path is resolved from
	 * the component's root folder. Unresolved paths keep their segments with no versionable.
	 */
	private ScmVersionablePathList getVersionables(ServiceConfigurationProvider scp, IComponentHandle componentHandle, String[] paths, ScmTransactionContext rtc) throws TeamRepositoryException {
		IScmService scmService = rtc.service(IScmService.class);
		IRepositoryItemService repoItemService = rtc.service(IRepositoryItemService.class);
		IComponent component = (IComponent)repoItemService.fetchItem(componentHandle, null);
		ScmVersionablePathList result = RichRestDTOFactory.eINSTANCE.createScmVersionablePathList();
		IFolderHandle rootFolderHandle = component.getRootFolder();
		for (int i = 0; i < paths.length; i++) {
			IPath path = new Path(paths[i]);
			String[] segments = path.segments();
			// url decode each segment
			for (int j = 0; j < segments.length; j++) {
				String s = segments[j];
				segments[j] = RestServiceUtil.urlDecodeUtf8(s);
			}
			IVersionableHandle vh = scmService.configurationResolvePath(scp, rootFolderHandle, segments, null, null);
			ScmVersionablePath scmPath = RichRestDTOFactory.eINSTANCE.createScmVersionablePath();
			if (vh != null) {
				scmPath.setVersionable(vh);
			}
			scmPath.getSegments().addAll(Arrays.asList(segments));
			result.getPaths().add(scmPath);
		}
		return result;
	}
	
	/**
	 * Change set ids are parsed inside the transaction. pageSize and nextPageDescriptor become the
	 * paging descriptor, so clients can page through consolidated changes.
	 */
	public ScmConsolidatedChangesReport postGetConsolidatedChanges(final ParmsGetConsolidatedChanges parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmConsolidatedChangesReport>() {
			public ScmConsolidatedChangesReport run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IScmService scmService = rtc.service(IScmService.class);
				IChangeSetHandle[] changeSets = asChangeSetHandles(parms.changeSetIds);
				IPagedFetchDescriptor pageDescriptor = ScmConsolidatedChangesUtil.createPagedFetchDescriptor(parms.pageSize, parms.nextPageDescriptor);
				IConsolidatedChangesReport componentReport = scmService.getConsolidatedChanges(changeSets, pageDescriptor, monitorHandle);
				return ScmConsolidatedChangesUtil.fillConsolidatedResults(componentReport);
			}
		}, null);
	}
	
	/**
	 * The context is optional, but when given it must be an IContextHandle type. Parent ids are
	 * plain UUIDs. Changed parents become folder handles. All parsing happens before the
	 * transaction.
	 */
	public ScmConsolidatedChangeSetsPathReport postGetConsolidatedParentPaths(final ParmsConsolidatedParentPaths parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.parentIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final IContextHandle contextHandle;
		if (parms.contextItemId != null) {
			IItemHandle extractedHandle = extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
			if (!(extractedHandle instanceof IContextHandle)) {
				throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("Unsupported context type provided: {0}.{1}", parms.contextItemNamespace, parms.contextItemType)));
			}
			contextHandle = (IContextHandle)extractedHandle;
		} else {
			contextHandle = null;
		}
		final UUID[] parentIds = new UUID[parms.parentIds.length];
		for (int i = 0; i < parms.parentIds.length; i++) {
			parentIds[i] = extractUuid(parms.parentIds[i]);
		}
		final IVersionableHandle[] changedParents = new IVersionableHandle[parms.changedParentIds != null ? parms.changedParentIds.length : 0];
		for (int i = 0; i < changedParents.length; i++) {
			changedParents[i] = (IVersionableHandle)IFolder.ITEM_TYPE.createItemHandle(extractUuid(parms.changedParentIds[i]), null);
		}
		final IChangeSetHandle[] changeSets = asChangeSetHandles(parms.changeSetIds);
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmConsolidatedChangeSetsPathReport>() {
			public ScmConsolidatedChangeSetsPathReport run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IScmService scmService = rtc.service(IScmService.class);
				IConsolidatedChangeSetsPathReport pathReport = scmService.calculateParentPaths(contextHandle, changeSets, parentIds, changedParents, monitorHandle);
				return ScmConsolidatedChangesUtil.fillConsolidatedPathReport(pathReport);
			}
		}, null);
	}
	
	/**
	 * A null id array gives null rather than an empty array. A malformed id becomes a
	 * TeamRepositoryException.
	 */
	private IChangeSetHandle[] asChangeSetHandles(String[] changeSetIds) throws TeamRepositoryException {
		IChangeSetHandle[] handles = null;
		if (changeSetIds != null)
			try {
				handles = new IChangeSetHandle[changeSetIds.length];
				for (int i = 0; i < handles.length; i++) {
					UUID id = UUID.valueOf(changeSetIds[i]);
					handles[i] = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(id, null);
				}
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		return handles;
	}
	
	/**
	 * Component history in a context, with a page size that 0 sets to 100. Values above 1024 are
	 * capped by the MaxHistorySize system property, or by 1024 when it is missing or not a number.
	 */
	public ScmComponentHistory getComponentHistory(ParmsGetComponentHistory parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final IManagedItemHandle context = (IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
		final String componentId = parms.componentItemId;
		final IComponentHandle componentHandle = asComponentHandle(componentId);
		if (!isValidContext(context, componentHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// desiredPageSize cannot be less than 0 (0 selects the default page size)
		if (parms.desiredPageSize < 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// enforce page size ceiling
		
		int MAX = Integer.MAX_VALUE;
		String prop = System.getProperty("com.ibm.team.scm.service.internal.utils.MaxHistorySize");
		// The ceiling is applied only when more than 1024 is asked. With 5000 and the property set
		// to "3000" the page is 3000. With no property it is 1024. A request of 800 stays 800.
		if (parms.desiredPageSize > 1024) {
			if (prop != null && !prop.isEmpty()) {
				try {
					 MAX = Integer.parseInt(prop);
				} catch (NumberFormatException e) {
					MAX = 1024;
				}
			} else {
				MAX = 1024;
			}
		}
		
		final int pageSize = Math.min((parms.desiredPageSize <= 0) ? 100 : parms.desiredPageSize, MAX);
		
		// Passed as showUndone. The context path of ComponentHistoryRunnable does not read it.
		final boolean useModel = false;
		
		return runInTransaction(true, new ComponentHistoryRunnable(componentId, componentHandle, useModel, pageSize, context), null);
	}
	
	/**
	 * A workspace component entry gives its configuration directly. Otherwise the configuration is
	 * built from the history graph node hash and the HashPlus flags.
	 */
	protected static ConfigurationHandle getConfiguration(ScmTransactionContext rtc, HashPlus hashPlus) throws TeamRepositoryException {
		if (hashPlus.getEntry() != null) return rtc.getConfigForComponentEntry(hashPlus.getEntry());
		return HistoryGraphUtil.buildConfiguration(hashPlus.isLive(), hashPlus.getHash(), hashPlus.isSane(), rtc);
	}
	
	/**
	 * Bundles the hash, its source and the configuration for DetermineAncestorHintsOperation. The
	 * source is COMPONENT_ENTRY for a workspace context and HISTORY_GRAPH_NODE otherwise.
	 */
	private DetermineAncestorHintsOperation.HistoryTriple createHistoryTriple(ScmTransactionContext rtc, HashPlus hashPlus) throws TeamRepositoryException {
		ConfigurationHandle config = getConfiguration(rtc, hashPlus);
		return new DetermineAncestorHintsOperation.HistoryTriple(hashPlus.getHash(), getHistorySource(hashPlus), config);
	}
	
	

	private DetermineAncestorHintsOperation.HistorySource getHistorySource(HashPlus hashPlus) {
		if (hashPlus.getEntry() != null) return DetermineAncestorHintsOperation.HistorySource.COMPONENT_ENTRY;
		return DetermineAncestorHintsOperation.HistorySource.HISTORY_GRAPH_NODE;
	}
    /* ---------------------------------------------------------------------- */
    /* API METHODS */
    /* exposed methods */
    /* ---------------------------------------------------------------------- */
    /** {@inheritDoc} */
	public ScmGapFillingChangeSetsReportList getChangeSetsFillingGap(
			ParmsFillGapChangeSets parms) throws TeamRepositoryException {
		// A workspace id and a change set id array are required, and each change set id must be
		// non-null.
		if (parms==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("null argument is illegal"));
		} else if (parms.workspaceItemId==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("no workspace item id specified"));
		} else if (parms.changeSetItemIds==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("no change set item ids specified"));
		}
		IChangeSetHandle[] changeSetHandles=new IChangeSetHandle[parms.changeSetItemIds.length];
		int index=0;
		for (String changeSetItemId : parms.changeSetItemIds) {
			if (changeSetItemId==null) {
				throw new TeamRepositoryException(new IllegalArgumentException("invalid change set item id"));
			}
			changeSetHandles[index++]=(IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(changeSetItemId), null);
		}
		final IWorkspaceHandle workspaceHandle=(IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null);
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmGapFillingChangeSetsReportList>() {
			public ScmGapFillingChangeSetsReportList run(
					ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ScmGapFillingChangeSetsReportList result=RichRestDTOFactory.eINSTANCE.createScmGapFillingChangeSetsReportList();
				// The operation returns a list of gap reports. Each report is turned into a DTO
				// with its component and change sets.
				final IGapFillingChangeSetsReportList reports=new FindGapFillingChangeSetsOperation(rtc, workspaceHandle, changeSetHandles, false).run(monitor);
				for (IGapFillingChangeSetsReport report : reports.getReports()) {
					result.getReports().add(createScmGapFillingChangeSetsReport(rtc, report));
				}
				return result;
			}			
		}, null);
	}

    /** {@inheritDoc} */
	public ScmVersionableIdentifierList postGetVersionableIdentifiers(
			ParmsGetVersionableIdentifiers parms) throws TeamRepositoryException {
		// State ids must be non-null. Identifiers come back in the same order, and states without
		// an identifier keep only their state id in the result.
		if (parms==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("parms cannot be null"));
		} else if (parms.versionableStateIds==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("state ids cannot be null"));
		}
		final UUID[] states=new UUID[parms.versionableStateIds.length];
		for (int i=0; i<states.length; i++) {
			if (parms.versionableStateIds[i]==null) {
				throw new TeamRepositoryException(new IllegalArgumentException("states array cannot contain null elements"));
			}
			states[i]=UUID.valueOf(parms.versionableStateIds[i]);
		}
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionableIdentifierList>() {
			public ScmVersionableIdentifierList run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				final IVersionableIdentifier[] identifiers=rtc.getVersionableIdentifiers(states);
				ScmVersionableIdentifierList result=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifierList();
				Collection<ScmVersionableIdentifier> versionableIdentifiers=result.getVersionableIdentifiers();
				for (int i=0; i<identifiers.length; i++) {
					ScmVersionableIdentifier svi=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
					svi.setStateId(states[i].getUuidValue());
					if (identifiers[i]!=null) {
						svi.setShortVersionId(identifiers[i].getShortVersionId());
						svi.setLongVersionId(identifiers[i].getLongVersionId());
					}
					versionableIdentifiers.add(svi);
				}
				return result;
			}			
		}, null);
	}

	/** {@inheritDoc} */
	public ScmVersionableIdentifier getVersionableIdentifierState(
			ParmsVersionableIdentifierState parms)
			throws TeamRepositoryException {
		// Maps a version number of an item to a state. Without a repository id every matching
		// state is returned and the first is used. With one, a single state is looked up and the
		// long version id is built from the version number and repository id.
		if (parms==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("parms cannot be null"));
		} else if (parms.versionableItemId==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("item id cannot be null"));
		} else if (parms.versionNumber==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("version number cannot be null"));
		}
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionableIdentifier>() {
			public ScmVersionableIdentifier run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				UUID[] states=null;
				UUID versionItemId=UUID.valueOf(parms.versionableItemId);
				ScmVersionableIdentifier result=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
				if (parms.repositoryId==null) {
					states=rtc.getStates(versionItemId, parms.versionNumber);
				} else {
					UUID repoId=UUID.valueOf(parms.repositoryId);
					states=new UUID[] {rtc.getState(versionItemId, parms.versionNumber, repoId)};
					VersionableIdentifier versionIdentifier=VersionableIdentifierUtil.createVersionIdentifier(parms.versionNumber, repoId);
					result.setLongVersionId(versionIdentifier.getLongVersionId());
				}
				// When no state is found the result has no state id and no short id, though the
				// long id may already be set.
				if (states.length>0 && states[0]!=null) {
					result.setStateId(states[0].getUuidValue());
					// the requested version number serves as the short version id
					result.setShortVersionId(parms.versionNumber);
				}
				return result;
			}			
		}, null);
		
	}

	/** {@inheritDoc} */
	public ScmVersionable getVersionable(ParmsGetVersionable parms)
			throws TeamRepositoryException {
		// Fetches one versionable in a context either by path or by item id and type. A path must
		// be non-empty and start with "/". The result holds the versionable, its creator, the
		// context and component handles and, for folders, the sorted children.
		if (parms==null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} else if (parms.contextItemId==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace id cannot be null"));
		} else if (parms.componentItemId==null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component id cannot be null"));
		} else if (parms.path==null && (parms.itemId==null || parms.itemType==null)) {
			throw new TeamRepositoryException(new IllegalArgumentException("must specify either path or the item's id and its item type"));
		} else if (parms.path!=null && parms.path.equals("")) {
			throw new TeamRepositoryException(new IllegalArgumentException("path must not be empty"));
		} else if (parms.path!=null && !parms.path.startsWith("/")) {
			throw new TeamRepositoryException(new IllegalArgumentException("path must have a leading slash"));
		}
		return (ScmVersionable)runInTransaction(true, new AbstractScmService.IScmTransactionContextRunnable<Object> () {
			public Object run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				// Handles are parsed inside the transaction here, so malformed ids fail only when
				// the runnable runs.
				IManagedItemHandle contextHandle=(IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
				IComponentHandle componentHandle=(IComponentHandle)extractHandle(IComponent.ITEM_TYPE.getName(), IComponent.ITEM_TYPE.getNamespaceURI(), parms.componentItemId);
				IScmService scm=rtc.service(IScmService.class);
				ServiceConfigurationProvider scp=createSCP(contextHandle, componentHandle, rtc);
				IVersionableHandle versionableHandle;
				if (parms.path!=null) {
					IPath path = new Path(parms.path);
					// url-decode each path segment before resolving it
					String[] segments = path.segments();
					for (int i=0; i<segments.length ; i++) {
						String s = segments[i];
						segments[i] = RestServiceUtil.urlDecodeUtf8(s);
					}
					IComponent component = (IComponent)rtc.fetchLatest(componentHandle);
					versionableHandle=scm.configurationResolvePath(
							scp, 
							component.getRootFolder(), 
							segments, 
							null, 
							monitorHandle);
					// A path that does not resolve in the configuration raises
					// ItemNotFoundException with the path in the message.
					if (versionableHandle==null) {
						throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmRichClientRestService.VersionableItemNotFoundPath"), path)); //$NON-NLS-1$
					}
				} else {
					ItemType itemType = ItemUtil.itemTypeFor(parms.itemType, parms.itemNamespace);
					versionableHandle=(IVersionableHandle)ItemUtil.createItemHandle(
							itemType, 
							UUID.valueOf(parms.itemId), 
							parms.stateId==null?null:UUID.valueOf(parms.stateId));					
				}
				
				ScmVersionable result=RichRestDTOFactory.eINSTANCE.createScmVersionable();
				IVersionable versionable;
				if (parms.path!=null) {
					result.setPath(parms.path);
					versionable=scm.fetchState(versionableHandle, IScmService.COMPLETE, monitorHandle);
				} else {
					// Without a state id the item is fetched from the configuration, and a deleted
					// state means the item is not found. With a state id that exact state is
					// fetched.
					if (versionableHandle.getStateId() == null) {
						versionable=scm.configurationFetch(scp, new IVersionableHandle[] {versionableHandle}, IScmService.COMPLETE, null, null)[0];
						if (versionable.getStateId().equals(ItemUtil.DELETED_UUID)) {
							throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmRichClientRestService.VersionableItemNotFound"), versionableHandle)); //$NON-NLS-1$
						}
					} else {
						versionable=scm.fetchState(versionableHandle, IScmService.COMPLETE, monitorHandle);
					}
					result.setPath(RestServiceUtil.computePathname(versionable, scp, scm));
				}
				// The creator shown is the contributor who modified this state.
				Contributor contributor=(Contributor)rtc.repositoryItemService().fetchItem(versionable.getModifiedBy(), IRepositoryItemService.COMPLETE);
				ScmContributor contributorDTO=createContributor(contributor);
				result.setCreator(contributorDTO);
				result.setLabel(NLS.bind(Messages.getString("ScmRichClientRestService.VersionableCreator"), contributor.getUserId(), contributor.getModified()));
				ScmHandle componentScmHandle=createHandle(componentHandle);
				result.setComponent(componentScmHandle);
				ScmHandle contextScmHandle=createHandle(contextHandle);
				result.setContext(contextScmHandle);
				result.setVersionable(versionable);
				if (versionable instanceof IFolder) {
					// Child entries of the one folder are fetched, converted with the client's
					// first locale, and sorted before the identifiers are matched by index.
					FolderEntryReport folderEntryReport=scm.configurationChildEntriesMultiple(
							scp, 
							new IFolderHandle[] {(IFolderHandle)versionable}, 
							null, 
							monitorHandle)[0];
					if (folderEntryReport==null) {
						throw new IllegalArgumentException("folder is missing");
					}
					Locale locale=(Locale)getClientLocales().nextElement();
					List<IVersionable> children=RestServiceUtil.getChildrenFromFolderEntryReport(folderEntryReport, scm, locale);
					RestServiceUtil.sortVersionables(children, locale);
					result.getChildren().addAll(children);
					if (parms.includeVersionIdentifier) {
						IVersionableIdentifier[] identifiers=scm.getVersionableIdentifiers(children.toArray(new IVersionableHandle[children.size()]), monitorHandle);
						for (int i=0; i<identifiers.length; i++) {
							IVersionable child=children.get(i);
							ScmVersionableIdentifier identifier=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
							identifier.setStateId(child.getStateId().getUuidValue());
							// Folders get only their state id. Files also get long and short
							// version ids when an identifier was found.
							if (!(child instanceof IFolderHandle) && identifiers[i]!=null) {
								identifier.setLongVersionId(identifiers[i].getLongVersionId());
								identifier.setShortVersionId(identifiers[i].getShortVersionId());
							}
							result.getChildrenVersionIdentifiers().add(identifier);
						}
					}
				} else if (parms.includeVersionIdentifier) {
					IVersionableIdentifier[] identifierResults=scm.getVersionableIdentifiers(new IVersionableHandle[]{versionable}, monitorHandle);
					if (identifierResults[0]!=null) {
						ScmVersionableIdentifier identifier=RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
						identifier.setLongVersionId(identifierResults[0].getLongVersionId());
						identifier.setShortVersionId(identifierResults[0].getShortVersionId());
						identifier.setStateId(versionable.getStateId().getUuidValue());
						result.setVersionIdentifier(identifier);
					}
				}
				return result;
			}			
		}, null);
	}

	/** {@inheritDoc} */
	public ScmWorkspaceList getSearchWorkspaces(ParmsSearchWorkspaces parms)
			throws TeamRepositoryException {
		// Runs the workspace search inside a transaction. The search itself uses services from
		// this class, not the transaction context.
		return runInTransaction(true, new AbstractScmService.IScmTransactionContextRunnable<ScmWorkspaceList> () {
			public ScmWorkspaceList run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return ScmRichClientRestService.this.doGetSearchWorkspaces(parms);
			}}, null);
	}

	/** {@inheritDoc} */
	public ScmWorkspaceList postSearchWorkspaces(ParmsSearchWorkspaces parms)
			throws TeamRepositoryException {
		// POST form of getSearchWorkspaces with the same behaviour.
		return runInTransaction(true, new AbstractScmService.IScmTransactionContextRunnable<ScmWorkspaceList> () {
			public ScmWorkspaceList run(ScmTransactionContext rtc,
					IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return ScmRichClientRestService.this.doGetSearchWorkspaces(parms);
			}}, null);
	}
    
    /* ---------------------------------------------------------------------- */
    /* HELPER METHODS */
    /* ---------------------------------------------------------------------- */
    private static HashPlus getHistoryHash(ScmTransactionContext rtc, IManagedItemHandle context, IComponentHandle componentHandle)
    throws TeamRepositoryException {
        // Resolves a context to a HashPlus, checking read access first. A workspace gives its
        // component entry's node, a baseline set the component's baseline node, a baseline its own
        // node, and a change history the node with that id, whose change set must be readable.
        IScmReadAccessValidator validator=ReadAccessUtils.getFactory().getValidator(rtc);
        HashPlus hash=null;
        if (context instanceof IWorkspaceHandle) {
            validator.checkReadAccess((IWorkspaceHandle)context, new IComponentHandle[] {componentHandle});
            ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace((IWorkspaceHandle)context, componentHandle, rtc);
            // Retrieving the workspace first makes a missing or unreadable workspace fail with its
            // own error before the component is reported as not in the workspace.
            if (entry==null) {
                // trigger a sane generic exception
                WorkspaceUtils.retrieve((IWorkspaceHandle)context, rtc);
                ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
            }
            hash = new HashPlus(entry.getHistoryGraphNode(), entry, null);
        } else if (context instanceof IBaselineSetHandle) {
            validator.checkReadAccess((IBaselineSetHandle)context);
            IBaselineHandle baseline=BaselineUtils.getBaselineForComponent((IBaselineSetHandle)context, componentHandle, rtc);
            hash = new HashPlus(HistoryGraphUtil.getHistoryGraphNodeHash(baseline, rtc), null, baseline);
        } else if (context instanceof IBaselineHandle) {
            validator.checkReadAccess((IBaselineHandle)context);
            hash=new HashPlus(HistoryGraphUtil.getHistoryGraphNodeHash((IBaselineHandle)context, rtc), null, null);
        } else if (context instanceof ChangeHistoryHandle) {
        	HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(context.getItemId());
        	validator.checkReadAccess(new IChangeSetHandle[] {hgn.getChangeSetHandle()});
        	hash = new HashPlus(hgn.getHashIdentifier(), null, null);
        } else {
            throw new IllegalStateException("Unknown context");
        }
        return hash;
    }

	/**
	 * Extract the search parameters from the request and use it to create the search
	 * criteria. Then perform the query and convert the results to DTO.
	 */
	private ScmWorkspaceList doGetSearchWorkspaces(ParmsSearchWorkspaces parms) throws TeamRepositoryException {
		// Workspace kind "both" or null selects 3, "streams" 1 and "workspaces" 2. Any other value
		// leaves the kind unset.
		IWorkspaceSearchCriteria crit = IWorkspaceSearchCriteria.FACTORY.newInstance();
		if (parms.workspaceKind == null) {
			// default is both
			crit.setKind(3);
		} else {
			if (parms.workspaceKind.equals("both")) {
				crit.setKind(3);
			} else if (parms.workspaceKind.equals("streams")) {
				crit.setKind(1);
			} else if (parms.workspaceKind.equals("workspaces")) {
				crit.setKind(2);
			}
		}

		// determine owner name filters
		if (parms.ownerName != null) {
			// For owner and workspace names, each kind string matches at most one of the three
			// branches. A name with an unrecognized kind adds no filter.
			if (parms.ownerNameKind.equals("partial ignorecase")) {
				crit.setPartialOwnerNameIgnoreCase(parms.ownerName);
			}
			if (parms.ownerNameKind.equals("partial")) {
				crit.setPartialOwnerName(parms.ownerName);
			}
			if (parms.ownerNameKind.equals("exact")) {
				crit.setExactOwnerName(parms.ownerName);
			}
		}

		// determine workspace name filters
		if (parms.workspaceName != null) {
			if (parms.workspaceNameKind.equals("partial ignorecase")) {
				crit.setPartialNameIgnoreCase(parms.workspaceName);
			}
			if (parms.workspaceNameKind.equals("partial")) {
				crit.setPartialName(parms.workspaceName);
			}
			if (parms.workspaceNameKind.equals("exact")) {
				crit.setExactName(parms.workspaceName);
			}
		}

		if (parms.unionOwnerAndWorkspaceName) {
			crit.setRequireNameFilterUnion(true);
		}

		if (parms.ownerItemId != null) {
			for (int i = 0; i < parms.ownerItemId.length; i += 1) {
				// Each owner id is paired by index with a type name, which must be contributor,
				// projectarea or teamarea.
				IItemType type = itemTypeFor(parms.ownerType[i]);
				// create the owner handle
				IAuditableHandle ownerHandle = (IAuditableHandle) type.createItemHandle(
						UUID.valueOf(parms.ownerItemId[i]), null);
				crit.getFilterByOwnerOptional().add(ownerHandle);
			}
		}

		// process Filter by Read Scope
		if (parms.readScopeType != null) {
			List<IReadScope> readScope = SearchRestUtil.getReadScopes(parms.readScopeType,
					parms.readScopeContextId, new ServiceHelperForScm(this, getClientLocale()));
			crit.getFilterByReadScopeOptional().addAll(readScope);
		}

		if (parms.flowFilterItemId != null) {
			IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
					UUID.valueOf(parms.flowFilterItemId), null);
			int flowType = 0;
			// Flow type "accept" gives 1, "deliver" gives 2, and anything else leaves 0.
			if (parms.flowType.equals("accept")) {
				flowType = 1;
			} else if (parms.flowType.equals("deliver")) {
				flowType = 2;
			}
			crit.setFlowFilter(ws, flowType);
		}

		// populate modified before and after
		if (parms.modifiedAfter > 0L) {
			crit.setModifiedAfterOptional(new Date(parms.modifiedAfter));
		}

		if (parms.modifiedBefore > 0L) {
			crit.setModifiedBeforeOptional(new Date(parms.modifiedBefore));
		}

		// default max result size
		int maxResultSize = parms.maxResultSize;
		// A zero or negative maximum selects 512 results.
		if (maxResultSize <= 0) {
			maxResultSize = 512;
		}

		IScmQueryService queryService = (IScmQueryService) this.getService(IScmQueryService.class);
		ItemQueryResult queryResult = queryService.findWorkspaces(crit, maxResultSize, null);

		IRepositoryItemService itemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		List handleList = queryResult.getItemHandles();
		IItemHandle[] itemHandles = (IItemHandle[]) handleList.toArray(new IItemHandle[handleList.size()]);
		IItem[] workspaces = itemService.fetchItems(itemHandles, IRepositoryItemService.COMPLETE);

		ScmWorkspaceList list = RichRestDTOFactory.eINSTANCE.createScmWorkspaceList();
		for (IItem workspaceAsItem : workspaces) {
			IWorkspace ws = (IWorkspace) workspaceAsItem;

			// now package up the answer
			if (!(parms.includeReadScope || parms.includeLockOwner)) {
				ScmWorkspace out = asScmWorkspaceDTO(ws);
				list.getWorkspaces().add(out);
			} else {
				// more information is desired. Read Scope or Lock held by
				ScmWorkspace2 out = asScmWorkspace2DTO(ws);
				list.getWorkspaces().add(out);
			}
		}

		// all done.
		return list;
	}

	private ScmWorkspace asScmWorkspaceDTO(IWorkspace ws) {
		ScmWorkspace out = RichRestDTOFactory.eINSTANCE.createScmWorkspace();
		populateScmWorkspace(ws, out);
		return out;
	}

	/**
	 * Adds the read scope and the lock owner name to the fields that the plain workspace DTO
	 * already carries.
	 */
	private ScmWorkspace2 asScmWorkspace2DTO(IWorkspace ws) {
		ScmWorkspace2 out = RichRestDTOFactory.eINSTANCE.createScmWorkspace2();
		populateScmWorkspace(ws, out);
		populateReadScope(ws, out);
		out.setLockOwner(ws.getLockOwnerName());
		return out;
	}

	/**
	 * Uses the same read-scope mapping as copyComponentInfo2, here read from the workspace's
	 * permission mode, custom context and owner.
	 */
	private void populateReadScope(IWorkspace ws, ScmWorkspace2 out) {
		int readPermMode = ((Workspace) ws).getReadPermissionMode();
		if (readPermMode == 1) {
			out.setReadScope("team_area_private_scope");
		} else if (readPermMode == 2) {
			// we need to know if we can process this...
			if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)){
				// pre 601 did not have this
				// TODO I18N this.
				out.setReadScope("unknown_scope");
			} else {
			// An access group so is this
			out.setReadScope("access_group_scope");
			
			// populate the access group
			// we use the item type rather than create handle from context id
			// so we don't have to know the namespace
			ScmHandle accessHandle = createHandle(IAccessGroup.ITEM_TYPE.createItemHandle(((Workspace) ws).getCustomContext(), null));
			out.setReadDefersTo(accessHandle);
			}

		} else {
			UUID customContext = ((Workspace) ws).getCustomContext();
			if (ReadAccessUtils.CUSTOM_PRIVATE.equals(customContext)) {
				// a personal workspace
				out.setReadScope("private_scope");
			} else {
				if (((Workspace) ws).getOwner() instanceof IProcessAreaHandle) {
					// a Team area workspace
					out.setReadScope("process_area_scope");
				} else {
					if (customContext == null) {
						out.setReadScope("public_scope");
					} else {
						// a project area workspace
						out.setReadScope("contributor_deferring_scope");
						// we use the item type rather than create handle from context id
						// so we don't have to know the namespace
						ScmHandle projectAreaHandle = createHandle(IProjectArea.ITEM_TYPE.createItemHandle(customContext, null));
						out.setReadDefersTo(projectAreaHandle);
					}
				}
			}
		}
	}

	private void populateScmWorkspace(IWorkspace ws, ScmWorkspace out) {
		out.setName(ws.getName());
		out.setDescription(ws.getDescription());
		out.setItemId(ws.getItemId().getUuidValue());
		out.setOwner(createHandle(ws.getOwner()));
		// The modified date is copied into a new Timestamp.
		out.setDateModified(new Timestamp(ws.modified().getTime()));
		out.setStream(ws.isStream());
	}

	/**
	 * Maps an owner type name to its item type. Any other name raises IllegalArgumentException.
	 */
	private IItemType itemTypeFor(String ownerType) {
		if ("contributor".equals(ownerType)) {
			return IContributor.ITEM_TYPE;
		} else if ("projectarea".equals(ownerType)) {
			return IProjectArea.ITEM_TYPE;
		} else if ("teamarea".equals(ownerType)) {
			return ITeamArea.ITEM_TYPE;
		}

		throw new IllegalArgumentException("Unknown owner type: " + ownerType);
	}

	/**
	 * Computes, for a stream, the proposed name and read scope for a new workspace.
	 */
	public ScmNewWorkspaceConfigurationData getNewWorkspaceConfigurationData(
			ParmsNewWorkspaceConfigurationData parms) throws TeamRepositoryException {
		final IWorkspaceHandle stream = parms.getStreamHandle();
		ScmNewWorkspaceConfigurationData data = runInTransaction(true,
				new IScmTransactionContextRunnable<ScmNewWorkspaceConfigurationData>() {
					public ScmNewWorkspaceConfigurationData run(ScmTransactionContext rtc,
							IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
						return getNewWorkspaceConfigurationData(stream, rtc);
					}
				}, null);
		return data;

	}

	/**
	 * A null stream gives an empty DTO. Otherwise the read scope is set only when bit 1 is set in
	 * the flags. Flags 5 give 4, which is contributor_deferring_scope. Flags 3 give public_scope.
	 * Flags 7 give 6, which sets no scope.
	 */
	protected ScmNewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle stream,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		ScmNewWorkspaceConfigurationData result = RichRestDTOFactory.eINSTANCE
				.createScmNewWorkspaceConfigurationData();
		if (stream != null) {
			IScmService scm = rtc.service(IScmService.class);
			NewWorkspaceConfigurationData configData = (NewWorkspaceConfigurationData) scm
					.getNewWorkspaceConfigurationData(stream, null);

			result.setProposedName(configData.getProposedName());
			// bit 1 marks a read context; bits 2 and 4 hold the read scope
			if ((configData.getFlags() & 1) != 0) {
				int readScope = configData.getFlags() & 6;
				switch (readScope) {
				case 0:
					result.setReadScope("private_scope");
					break;
				case 2:
					result.setReadScope("public_scope");
					break;
				case 4: {
					result.setReadScope("contributor_deferring_scope");
					ScmHandle projectAreaHandle = createHandle(configData.getReadContext());
					result.setReadDefersTo(projectAreaHandle);
				}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Rejects an unparseable UUID string without keeping the parse error as the cause.
	 */
	private void checkUuid(String uuid) throws TeamRepositoryException {
		try {
			UUID.valueOf(uuid);
		} catch (IllegalArgumentException e) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
	}

	/**
	 * A kind is required only when a name is given, and it must be one of the three known kinds.
	 */
	private void checkNameAndKind(String name, String kind) throws TeamRepositoryException {
		if (name != null) {
			if (kind == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			checkNameKind(kind);
		}
	}

	private void checkNameKind(String kind) throws TeamRepositoryException {
		if (kind.equals("partial ignorecase")) {
			return;
		}
		if (kind.equals("partial")) {
			return;
		}
		if (kind.equals("exact")) {
			return;
		}
		throw new TeamRepositoryException(new IllegalArgumentException());
	}

	/**
	 * Besides checking, this replaces parms.maxResultSize with the value SearchRestUtil returns,
	 * so the search helper receives the capped or defaulted size.
	 */
	private void validate(final ParmsSearchSnapshots parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		// optional fields...
		// if specified, then validate.
		checkNameAndKind(parms.baselineSetName, parms.baselineSetNameKind);
		if (parms.workspaceItemId != null) {
			checkUuid(parms.workspaceItemId);
		}
		if (parms.processAreaItemItemId != null) {
			checkUuid(parms.processAreaItemItemId);
		}

		// cap and or default the max result size
		parms.maxResultSize = SearchRestUtil.getMaxResultSize(parms.maxResultSize);
	}

	public ScmSnapshotList getSearchSnapshots(final ParmsSearchSnapshots parms) throws TeamRepositoryException {
		validate(parms);
		ScmSnapshotList data = runInTransaction(true, new IScmTransactionContextRunnable<ScmSnapshotList>() {
			@Override
			public ScmSnapshotList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return getSearchSnapshotsHelper(parms);
			}
		}, null);
		return data;
	}

	/**
	 * Runs the baseline set query, fetches the found sets in full and converts each to a snapshot
	 * DTO.
	 */
	private ScmSnapshotList getSearchSnapshotsHelper(ParmsSearchSnapshots parms) throws TeamRepositoryException {
		IBaselineSetSearchCriteria criteria = getSnapshotSearchCriteria(parms);

		// now call existing service
		ServiceHelperForScm serviceHelper = new ServiceHelperForScm(this, getClientLocale());
		IScmQueryService querySvc = serviceHelper.getScmQueryService();
		ItemQueryResult queryResult = querySvc.findBaselineSets(criteria, parms.maxResultSize, null);

		IItemHandle[] snapshotItemHandles = (IItemHandle[]) queryResult.getItemHandles().toArray(
				new IItemHandle[queryResult.getItemHandles().size()]);
		IRepositoryItemService itemService = (IRepositoryItemService) this
				.getService(IRepositoryItemService.class);
		IItem[] snapshotItems = itemService.fetchItems(snapshotItemHandles, IRepositoryItemService.COMPLETE);
		ScmSnapshotList snapshotList = RichRestDTOFactory.eINSTANCE.createScmSnapshotList();

		for (IItem snapshotItem : snapshotItems) {
			snapshotList.getSnapshots().add(createScmSnapshot((IBaselineSet) snapshotItem));
		}
		return snapshotList;
	}

	/**
	 * Name filters follow the same kind strings as workspace search. The process area handle is
	 * rebuilt from its type name and namespace.
	 */
	private IBaselineSetSearchCriteria getSnapshotSearchCriteria(ParmsSearchSnapshots parms) {
		IBaselineSetSearchCriteria criteria = IBaselineSetSearchCriteria.FACTORY.newInstance();

		if (parms.workspaceItemId != null) {
			criteria.setOwnerWorkspaceOptional((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
					UUID.valueOf(parms.workspaceItemId), null));
		}

		if (parms.baselineSetName != null) {
			if (parms.baselineSetNameKind.equals("partial ignorecase")) {
				criteria.setPartialNameIgnoreCase(parms.baselineSetName);
			}
			if (parms.baselineSetNameKind.equals("partial")) {
				criteria.setPartialName(parms.baselineSetName);
			}
			if (parms.baselineSetNameKind.equals("exact")) {
				criteria.setExactName(parms.baselineSetName);
			}
		}

		// recreate the process area item handle
		if (parms.processAreaItemItemId != null) {
			IItemType itemType = ItemUtil.itemTypeFor(parms.processAreaItemType, parms.processAreaItemTypeNamespace);

			IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) itemType.createItemHandle(UUID
					.valueOf(parms.processAreaItemItemId), null);

			criteria.setProcessArea(processAreaHandle);
		}

		// populate modified before and after
		if (parms.modifiedAfter > 0L) {
			criteria.setModifiedAfterOptional(new Date(parms.modifiedAfter));
		}
		if (parms.modifiedBefore > 0L) {
			criteria.setModifiedBeforeOptional(new Date(parms.modifiedBefore));
		}

		return criteria;
	}

	/**
	 * At least one snapshot id is required.
	 */
	private void validate(final ParmsGetSnapshot parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if ((parms.snapshotItemIds == null) || (parms.snapshotItemIds.length <= 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
	}

	public ScmSnapshotList getSnapshots(final ParmsGetSnapshot parms) throws TeamRepositoryException {
		validate(parms);

		ScmSnapshotList data = runInTransaction(true, new IScmTransactionContextRunnable<ScmSnapshotList>() {
			@Override
			public ScmSnapshotList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return getSnapshot0(parms);
			}
		}, null);
		return data;
	}

	/**
	 * Fetches the requested baseline sets in one call and converts them in returned order. A
	 * malformed id raises IllegalArgumentException from UUID.valueOf.
	 */
	private ScmSnapshotList getSnapshot0(ParmsGetSnapshot parms) throws TeamRepositoryException {
		List<IBaselineSetHandle> toFetch = NewCollection.arrayList();
		for (int i = 0; i < parms.snapshotItemIds.length; i += 1) {
			String itemID = parms.snapshotItemIds[i];
			IBaselineSetHandle handle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(
					UUID.valueOf(itemID), null);
			toFetch.add(handle);
		}
		IRepositoryItemService itemService = (IRepositoryItemService) this
				.getService(IRepositoryItemService.class);

		IItem[] baselineSets = itemService.fetchItems(toFetch.toArray(new IBaselineSetHandle[toFetch.size()]),
				IRepositoryItemService.COMPLETE);

		ScmSnapshotList result = RichRestDTOFactory.eINSTANCE.createScmSnapshotList();
		for (IItem baselineSet : baselineSets) {
			result.getSnapshots().add(createScmSnapshot((IBaselineSet) baselineSet));
		}
		return result;
	}

	/**
	 * Returns the first of the client's locales.
	 */
	protected Locale getClientLocale() {
		// Returns the first element of the client locale enumeration.
		return (Locale) getClientLocales().nextElement();
	}

	/**
	 * The owning workspace is fetched in full when possible. If it no longer exists, a placeholder
	 * DTO with a generated name and the bare id takes its place.
	 */
	private ScmSnapshot createScmSnapshot(IBaselineSet baselineSet) throws TeamRepositoryException {
		ScmSnapshot result = RichRestDTOFactory.eINSTANCE.createScmSnapshot();
		result.setName(baselineSet.getName());
		result.setComment(baselineSet.getComment());

		IRepositoryItemService repoItemService = (IRepositoryItemService) this
				.getService(IRepositoryItemService.class);
		Contributor creator = (Contributor) repoItemService.fetchItem(baselineSet.getCreator(),
				IRepositoryItemService.COMPLETE);
		ScmContributor contributorDTO = createContributor(creator);

		result.setCreator(contributorDTO);
		result.setCreationDate(new Timestamp(baselineSet.getCreationDate().getTime()));
		result.setModificationDate(new Timestamp(baselineSet.modified().getTime()));
		for (IBaselineHandle baselineHandle : baselineSet.getBaselines()) {
			result.getBaselineItemIds().add(baselineHandle.getItemId().getUuidValue());
		}
		IWorkspaceHandle workspaceHandle = baselineSet.getOwner();
		try {
			// attempt to fetch the workspace and if it is not found, we fall back to returning just the handle
			IWorkspace workspace = (IWorkspace) repoItemService.fetchItem(workspaceHandle,
					IRepositoryItemService.COMPLETE);

			ScmWorkspace wDTO = asScmWorkspaceDTO(workspace);

			result.setOwner(wDTO);
		} catch (ItemNotFoundException e) {
			final ScmWorkspace out = RichRestDTOFactory.eINSTANCE.createScmWorkspace();

			// set a placeholder name since we don't know what it was
			out.setName(NLS.bind(Messages.getString("ScmRichClientRestService.1"), workspaceHandle
					.getItemId().getUuidValue()));
			out.setItemId(workspaceHandle.getItemId().getUuidValue());
			result.setOwner(out);
		}
		result.setItemId(baselineSet.getItemId().getUuidValue());
		return result;
	}

	/**
	 * Reports whether hierarchical components are enabled on this server.
	 */
	public ScmServerInfo getServerInfo() throws TeamRepositoryException {
		ScmServerInfo info = RichRestDTOFactory.eINSTANCE.createScmServerInfo();
		info.setComponentHierarchiesEnabled(getScmService().isHierarchicalComponentsEnabled(null));
		return info;
	}

    /**
     * With group context ids, at most 512, each non-empty, each group is looked up and missing
     * ones are listed as unreadable. Without ids, up to 512 available groups matching nameFilter
     * are returned.
     */
    @Override
    public ScmAccessGroupList getAccessGroups(final ParmsGetAccessGroups parms) throws TeamRepositoryException {
        if (parms == null) {
            throw new IllegalArgumentException();
        }
        if (parms.groupContextIds != null && parms.groupContextIds.length > 0) {
            if (parms.groupContextIds.length > 512) {
                throw new IllegalArgumentException();
            }
            for (String id : parms.groupContextIds) {
                if (id == null || id.isEmpty()) {
                    throw new IllegalArgumentException();
                }
            }
        }
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmAccessGroupList>() {
            @Override
            public ScmAccessGroupList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                IAccessGroupService accessGroupService = getService(IAccessGroupService.class);
                ScmAccessGroupList list = RichRestDTOFactory.eINSTANCE.createScmAccessGroupList();
                if (parms.groupContextIds != null && parms.groupContextIds.length> 0) {
                    for (String groupId : parms.groupContextIds) {
                        IAccessGroup accessGroup = accessGroupService.getAccessGroupForGroupContextId(UUID.valueOf(groupId));
                        if (accessGroup != null) {
                            list.getAccessGroups().add(createScmAccessGroup(accessGroup));
                        } else {
                            list.getUnreadableAccessGroups().add(groupId);
                        }
                    }
                    return list;
                }
                IAccessGroup[] accessGroups = accessGroupService.getAvailableAccessGroups(null, parms.nameFilter, 512);
                for (IAccessGroup accessGroup : accessGroups) {
                    list.getAccessGroups().add(createScmAccessGroup(accessGroup));
                }
                return list;
            }
        }, null);
    }

    /**
     * Copies name, description and group context id.
     */
    private ScmAccessGroup createScmAccessGroup(IAccessGroup accessGroup) throws TeamRepositoryException {
        ScmAccessGroup result = RichRestDTOFactory.eINSTANCE.createScmAccessGroup();
        result.setName(accessGroup.getName());
        result.setDescription(accessGroup.getDescription());
        result.setGroupContextId(accessGroup.getGroupContextId().getUuidValue());
        return result;
    }

    /**
     * Returns a parallel list of containing components for provided versionables.
     * Resulting list is 1:1 with the list of versionables by list position.
     */
    @Override
    public ScmComponentsContainingVersionablesReport postGetComponentsContainingVersionables(
            final ParmsGetComponentsContainingVersionables parms) throws TeamRepositoryException {
        final IWorkspaceHandle workspaceHandle;
        // The context must be a workspace. The versionables are parsed outside the transaction.
        IManagedItemHandle contextHandle = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        if (!(contextHandle instanceof IWorkspaceHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        workspaceHandle = (IWorkspaceHandle)contextHandle;
        final IVersionableHandle[] versionableItems = processVersionableItems(parms.versionableItemTypes, parms.versionableItemNamespaces, parms.versionableItemIds);
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponentsContainingVersionablesReport>() {
            @Override
            public ScmComponentsContainingVersionablesReport run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                ScmComponentsContainingVersionablesReport result = RichRestDTOFactory.eINSTANCE.createScmComponentsContainingVersionablesReport();
                IScmService scm = (IScmService)rtc.service(IScmService.class);

                // holder for the components to include.
                Map<UUID, IComponentHandle> componentsToInclude = NewCollection.hashMap();

                // loop over the versionables to compute the report details.
                for (IVersionableHandle versionableHandle : versionableItems) {
                    ScmComponentsContainingVersionable report = RichRestDTOFactory.eINSTANCE.createScmComponentsContainingVersionable();
                    ScmHandle handle = RichRestDTOFactory.eINSTANCE.createScmHandle();
                    handle.setItemId(versionableHandle.getItemId().getUuidValue());
                    handle.setItemNamespace(versionableHandle.getItemType().getNamespaceURI());
                    handle.setItemType(versionableHandle.getItemType().getName());
                    report.setVersionable(handle);
                    IComponentHandle[] components = scm.getComponentsContainingVersionable(workspaceHandle, versionableHandle, null, null);
                    for (final IComponentHandle component : components) {
                        report.getComponentItemIds().add(component.getItemId().getUuidValue());
                        componentsToInclude.put(component.getItemId(), component);
                    }
                    result.getVersionableReports().add(report);
                }

                // add the components to the response.
                populateComponentList2(NewCollection.arrayList(componentsToInclude.values()), result.getComponents(), rtc);

                // return the result.
                return result;
            }
        }, null);
    }

    @Override
    public ScmWorkspaceHistory getWorkspaceHistory(final ParmsGetWorkspaceHistory parms) throws TeamRepositoryException {

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmWorkspaceHistory>() {
            @Override
            public ScmWorkspaceHistory run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                // Builds the paging direction, component filter and user filter, then asks
                // RestWorkspaceHistoryOperation for the history.
                IScmDataMediator.Direction direction = parms.isPagingDirectionAscending() ? IScmDataMediator.Direction.ASCENDING : IScmDataMediator.Direction.DESCENDING;

                List<UUID> components = null;
                if (parms.componentFilter != null && parms.componentFilter.length > 0) {
                    components = new ArrayList<UUID>();
                    for (String s : parms.componentFilter) {
                        components.add(UUID.valueOf(s));
                    }
                }
                RestWorkspaceHistoryOperation historyOperation = new RestWorkspaceHistoryOperation(parms.pageToken, parms.maxResultSize,
                        direction, components, rtc);
                historyOperation.setTimes(parms.startTime, parms.endTime);
                historyOperation.setIncludeCheckins(parms.includeCheckins);
               List<UUID> users=null;
                if (parms.userFilter != null && parms.userFilter.length > 0) {
                    users = new ArrayList<UUID>(parms.userFilter.length);
                    for (String u : parms.userFilter) {
                        // The literal "current" stands for the authenticated contributor. Other
                        // entries are parsed as UUIDs.
                        if (u.equals("current"))
                            users.add(getAuthenticatedContributor().getItemId());
                        else
                        users.add(UUID.valueOf(u));
                    }
                }
                historyOperation.setUserFilter(users);
                historyOperation.setDetailLimit(parms.maxDetailSize);

                WorkspaceHistoryDTO workspaceHistoryDTO;
                // A history reference id, when given, is used instead of the workspace id to pick
                // the history.
                if (parms.historyReferenceId == null) {
                    workspaceHistoryDTO = historyOperation.getWorkspaceHistoryDTO(UUID.valueOf(parms.workspaceId), parms.includeDetails);
                } else {
                    workspaceHistoryDTO = historyOperation.getWorkspaceHistoryDTO(parms.historyReferenceId, parms.includeDetails);
                }

                return DTOConverter.convert(workspaceHistoryDTO);
            }
        }, null);
    }

    @Override
    public ScmComponentFolderEntryReportList getWorkspaceFindVersionablesByNamePattern(
            ParmsGetWorkspaceFindVersionablesByNamePattern parms) throws TeamRepositoryException {
        final IWorkspaceHandle workspaceHandle;
         // validation
        IManagedItemHandle contextHandle = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        // The context must be a workspace. At most 512 component ids are allowed.
        if (!(contextHandle instanceof IWorkspaceHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        workspaceHandle = (IWorkspaceHandle)contextHandle;
        final IComponentHandle[] componentHandleList = validateParmsGetWorkspaceFindVersionablesByNamePattern(parms);
        final String fileNameOrPattern= parms.namePattern;
        final boolean isNameCaseSensitive = parms.isNamePatternCaseSensitive;
        final int maxResults = parms.maxResult;

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponentFolderEntryReportList>() {
            public ScmComponentFolderEntryReportList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                IScmService scm = (IScmService)rtc.service(IScmService.class);

                // Get the siloed versionable path list
                ISiloedVersionablePath[] siloedVersionablePathList = scm.searchWorkspaceForFileByNamePattern(workspaceHandle, componentHandleList, fileNameOrPattern,
                        isNameCaseSensitive, maxResults, null, null);

                //Creating component item id to siloed versionable path list map
                Map<UUID, List<ISiloedVersionablePath>> componentViseSiloedVersionablePathMap= new HashMap<UUID, List<ISiloedVersionablePath>>();
                // Search hits are grouped by component id, keeping their order within each
                // component.
                for (ISiloedVersionablePath siloedVersionablePath: siloedVersionablePathList) {
                    if (componentViseSiloedVersionablePathMap.containsKey(siloedVersionablePath.getComponent().getItemId())) {
                        componentViseSiloedVersionablePathMap.get(siloedVersionablePath.getComponent().getItemId()).add(siloedVersionablePath);
                    } else {
                        List<ISiloedVersionablePath> compSiloedVersionablePathList = new ArrayList<ISiloedVersionablePath>();
                        compSiloedVersionablePathList.add(siloedVersionablePath);
                        componentViseSiloedVersionablePathMap.put(
                                siloedVersionablePath.getComponent().getItemId(), compSiloedVersionablePathList);
                    }
                }

                //Creating result DTO
                ScmComponentFolderEntryReportList result = RichRestDTOFactory.eINSTANCE.createScmComponentFolderEntryReportList();
                for (Map.Entry<UUID, List<ISiloedVersionablePath>> componentViseEntry: componentViseSiloedVersionablePathMap.entrySet()) {
                    ScmComponentFolderEntryReport resultEntry = RichRestDTOFactory.eINSTANCE.createScmComponentFolderEntryReport();
                    resultEntry.setComponentItemId(componentViseEntry.getKey().getUuidValue());
                    List<ISiloedVersionablePath> compViseSiloedPathList = componentViseEntry.getValue();
                    Map<String, IVersionableHandle> entryMap = resultEntry.getEntries();
                    // Entries are keyed by versionable path, so a repeated path within one
                    // component keeps the last item.
                    for (ISiloedVersionablePath siloedPath: compViseSiloedPathList) {
                        entryMap.put(siloedPath.getVersionablePath(), siloedPath.getItem());
                    }
                    result.getFolderEntryReports().add(resultEntry);
                }
                componentViseSiloedVersionablePathMap.clear();
                componentViseSiloedVersionablePathMap= null;
                return result;
            }
        }, null);
    }

    private IComponentHandle[] validateParmsGetWorkspaceFindVersionablesByNamePattern(ParmsGetWorkspaceFindVersionablesByNamePattern parms) throws TeamRepositoryException {
        // Rejects null parameters, a null component id array and more than 512 ids. A malformed id
        // becomes a TeamRepositoryException.
        if (parms == null || parms.componentItemIds == null || parms.componentItemIds.length > 512) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        IComponentHandle[] handles = new IComponentHandle[parms.componentItemIds.length];
        int idx = 0;
        for (String s : parms.componentItemIds) {
            try {
                UUID itemId = UUID.valueOf(s);
                handles[idx] = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(itemId, null);
                idx++;
            } catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
        }
        return handles;
    }

}
