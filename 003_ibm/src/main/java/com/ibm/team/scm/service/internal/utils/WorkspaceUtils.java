/*
 * Static helpers that find the component entries of a workspace or stream and make component-level
 * changes to them inside an ScmTransactionContext. Entry lookups combine entries the transaction
 * already holds (remote entries and modified items), two transactional caches keyed by workspace
 * id and by workspace-component pair, and fetches of the latest entries in batches of 2048.
 * addComponent, dropComponent and replaceComponent build on these lookups. They handle conflicts,
 * open change sets, backup baselines, stream locks and pending or current ports, and return
 * UpdateReports. refresh compares a client's expected component states and active change sets with
 * the current entries, and deleteWorkspace removes every entry, its configuration and its ports
 * before deleting the workspace.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.scm.common.ActiveChangeSetsException;
import com.ibm.team.scm.common.ConflictsProhibitOperationException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.ItemLockedInStreamException;
import com.ibm.team.scm.common.dto.IComponentDeltaReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ComponentsInWorkspace;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.service.internal.DeltaHelper;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmAtomicityException;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.WorkspaceComponentLockResult;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.db.metadata.patch.CurrentPatchHelper;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.process.LazyReplacementComparisonSource;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;

import java.lang.reflect.UndeclaredThrowableException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;

/**
 * Has only static members. Per-operation state lives in the ScmTransactionContext passed to each
 * method; the class itself holds only exception factories, an item type and the NONE map, which is
 * only compared by identity.
 */
public class WorkspaceUtils {

    /**
     * Callback for forEachWorkspaceComponentEntry. It receives each fetched entry and, only when
     * the caller asked for it, the entry's component (otherwise null). Returning false stops the
     * walk after the current entry.
     */
    public interface IVisitComponentEntry {
        /**
         * @return should continue
         * @throws TeamRepositoryException
         */
        public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException;
    }

    /**
     * Builds a ConflictsProhibitOperationException. handleConflicts throws it when a baseline is
     * requested without force while the entry still has conflicts, and getConflictExceptionFactory
     * hands it out.
     */
    private static final IExceptionFactory CONFLICTS_PROHIBIT = new IExceptionFactory.AbstractExceptionFactory() {

        public TeamRepositoryException createException(String message) {
            return new ConflictsProhibitOperationException(message);
        }

    };
    
    /**
     * Builds an ActiveChangeSetsException. baselineForReplace throws it when not forced and the
     * entry's current history graph node still contains an active change set.
     */
    private static final IExceptionFactory ACTIVE_CHANGESETS_PROHIBIT = new IExceptionFactory.AbstractExceptionFactory() {

        public TeamRepositoryException createException(String message) {
            return new ActiveChangeSetsException(message);
        }

    };

    
    /**
     * Pairs one workspace handle with the component entries found for it. The collection may mix
     * full ComponentEntry objects, taken from the transaction's remote or modified items, with
     * bare handles that carry only an item id built from cached ids, so callers fetch before
     * reading entry fields.
     */
    public static class WorkspaceComponentEntries {
        public WorkspaceComponentEntries(Collection<ComponentEntryHandle> ce,
                IWorkspaceHandle ws) {
            this.ce = ce;
            this.ws = ws;
        }

        public final Collection<ComponentEntryHandle> ce;

        public final IWorkspaceHandle ws;

    }

    /**
     * Flags passed from the public replaceComponent to its private worker; each starts false and
     * is set before the worker runs. The private constructor still lets WorkspaceUtils create
     * instances, since a nested class's private members are accessible to the enclosing class.
     */
    static class ReplaceOptions {

        private ReplaceOptions() {
            
        }
        
        private boolean requireDetails = false;
        private boolean mayFormBasis = false;
        private boolean createBackupBaseline = false;
        private boolean force = false;
        public void setCreateBackupBaseline(boolean createBackupBaseline) {
            this.createBackupBaseline = createBackupBaseline;
        }
        public void setForce(boolean force) {
            this.force = force;
        }
        public void setMayFormBasis(boolean mayFormBasis) {
            this.mayFormBasis = mayFormBasis;
        }
        public void setRequireDetails(boolean requireDetails) {
            this.requireDetails = requireDetails;
        }
        public boolean requireDetails() {
            return requireDetails;
        }
        public boolean mayFormBasis() {
            return mayFormBasis;
        }
        public boolean createBackupBaseline() {
            return createBackupBaseline;
        }
        public boolean force() {
            return force;
        }

    }

    /**
     * Single-workspace form with visibleOnly false. iterator().next() cannot fail, because
     * findComponentEntriesForWorkspaces adds an empty element for any input workspace that has no
     * entries.
     */
    public static Collection<ComponentEntryHandle> findComponentEntriesForWorkspace(
            IWorkspaceHandle ws, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        return findComponentEntriesForWorkspaces(Collections.singleton(ws), false, rtc)
                .iterator().next().ce;
    }
    
    /**
     * As above, but with visibleOnly true the list drops entries whose component the caller may
     * not read.
     */
    public static Collection<ComponentEntryHandle> findComponentEntriesForWorkspace(
            IWorkspaceHandle ws, boolean visibleOnly, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        return findComponentEntriesForWorkspaces(Collections.singleton(ws), visibleOnly, rtc)
                .iterator().next().ce;
    }
    
    

    /**
     * Item type used to ask the transaction for the component entries it has modified; the
     * resulting map is keyed by entry id and may map an id to null.
     */
    private final static IItemType cmpEntryType = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());

    /**
     * Wraps an UnsupportedOperationException; addComponent and replaceComponent use it to reject a
     * seed with conflicts when the target is a stream.
     */
    private static final IExceptionFactory UNSUPPORTED = new IExceptionFactory.AbstractExceptionFactory() {

        public TeamRepositoryException createException(String message) {
            return new TeamRepositoryException(new UnsupportedOperationException(message));
        }

    };

    /**
     * Convenience overload that returns every entry without read-access filtering.
     */
    public static Collection<WorkspaceComponentEntries> findComponentEntriesForWorkspaces(
            Collection<? extends IWorkspaceHandle> ws, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        return findComponentEntriesForWorkspaces(ws, false, rtc);
    }
    
    /**
     * Resolves entries from three sources in turn. Workspaces that appear among the transaction's
     * remote entries take their entries only from there. For the rest, entries modified in this
     * transaction are added first. The workspace-to-entries cache then supplies ids that are not
     * keys of the modified map, so nothing is added twice. Every input workspace gets an element:
     * an empty list when no source has entries for it.
     */
    public static Collection<WorkspaceComponentEntries> findComponentEntriesForWorkspaces(
            Collection<? extends IWorkspaceHandle> ws, boolean visibleOnly, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        
        // Capacities of size*4/3 keep the maps under the default 0.75 load factor; three
        // workspaces give a capacity of 4, which holds three keys without a resize.
        HashMap<UUID, IWorkspaceHandle> wsHandles = new HashMap(ws.size()* 4 / 3);
        
        HashMap<UUID, ArrayList<ComponentEntryHandle>> result = new HashMap(
                ws.size() * 4 / 3);

        Set<UUID> wsIds = new HashSet(ws.size() * 4 / 3);
        
        for (IWorkspaceHandle wsh : ws) {
            UUID id = wsh.getItemId();
            wsIds.add(id);
            wsHandles.put(id, wsh);
        }

        // Values are ComponentEntry objects that the transaction holds for remote workspaces; each
        // one whose workspace is among the requested ids is added directly.
        Map remoteWorkspaceEntries = rtc.getRemoteEntries();

        for (Iterator iterator = remoteWorkspaceEntries.values().iterator(); 
             iterator.hasNext();) {

            ComponentEntry ce = (ComponentEntry) iterator.next();
            if (wsIds.contains(ce.getWorkspace().getItemId())) {
                ArrayList<ComponentEntryHandle> cehs = result.get(ce
                        .getWorkspace().getItemId());
                if (cehs == null) {
                    cehs = new ArrayList<ComponentEntryHandle>();
                    result.put(ce.getWorkspace().getItemId(), cehs);
                }

                cehs.add(ce);
            }
        }
        
        // Workspaces answered by remote entries are dropped here, so neither the modified items
        // nor the cache are consulted for them.
        wsIds.removeAll(result.keySet());
        
        // Entries created or changed in this transaction. Null values are skipped in the loop
        // below, but their keys still keep the cache loop from adding those ids.
        Map modified = rtc.getModifiedItems(cmpEntryType);
        for (Iterator iterator = modified.values().iterator(); iterator
                .hasNext();) {
            Object o = iterator.next();
            if (o == null)
                continue;

            ComponentEntry ce = (ComponentEntry) o;

            if (wsIds.contains(ce.getWorkspace().getItemId())) {
                ArrayList<ComponentEntryHandle> cehs = result.get(ce
                        .getWorkspace().getItemId());
                if (cehs == null) {
                    cehs = new ArrayList<ComponentEntryHandle>();
                    result.put(ce.getWorkspace().getItemId(), cehs);
                }

                cehs.add(ce);
            }
        }


        ScmFactory factory = ScmFactory.eINSTANCE;

        // The SCM metadata provider owns the transactional caches; this one maps a workspace id to
        // the ids of its component entries.
        ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) rtc.service(IComponentMetadataProviderManagerService.class)
                .getProviderForPackage("com.ibm.team.scm");

        ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> workspaceToComponentEntriesCache = 
                scmProvider.getWorkspaceToComponentEntriesCache();

        IServerQueryService qSvc = (IServerQueryService)rtc.service(IServerQueryService.class);
        ITransactionService txnSvc =  (ITransactionService)rtc.service(ITransactionService.class);
        ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class).getCurrentTransactionStatus();
        // Repeats until every remaining workspace id has a resolved future. Futures are paired
        // with ids by walking cmps and wsIds side by side, so the cache must return them in wsIds'
        // iteration order. During the walk, wsIds may only shrink through wsIterator.remove().
        while (!wsIds.isEmpty()) {
            List<Future<TransactionalCollection<UUID>>> cmps = workspaceToComponentEntriesCache.get(wsIds, new CacheQueryContext(qSvc, txnSvc), txnStatus);
            
            Iterator wsIterator = wsIds.iterator();
            for (Iterator iterator = cmps.iterator(); iterator.hasNext();) {
                Future<TransactionalCollection<UUID>> f = (Future) iterator.next();
                UUID wsId = (UUID) wsIterator.next();
                try {
                    TransactionalCollection<UUID> c = f.get();
                    // Removed only after get() succeeds. A cancelled future skips this and keeps
                    // its id in wsIds, so the next pass asks the cache again.
                    wsIterator.remove();

                    for (Iterator cIterator = c.elements().iterator(); cIterator.hasNext();) {
                        UUID ceId = (UUID) cIterator.next();
                        // Ids that are keys of the modified map were already handled from that
                        // map, or map to null there, so they are not added a second time here.
                        if (!modified.containsKey(ceId)) {
                            ArrayList<ComponentEntryHandle> cehs = result.get(wsId);
                            if (cehs == null) {
                                cehs = new ArrayList();
                                result.put(wsId, cehs);
                            }
                            // A bare handle that carries only the id; callers must fetch it before
                            // reading its workspace or component.
                            ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                            ceh.setItemId(ceId);
                            cehs.add(ceh);
                        }
                    }
                } catch (CancellationException e) {
                } catch (InterruptedException e) {
                    // An interrupted wait aborts the whole lookup, wrapped in the checked
                    // repository exception.
                    throw new TeamRepositoryException(e);
                } catch (ExecutionException e) {
                    // Unwraps the cache's failure. A TeamRepositoryException, RuntimeException or
                    // Error is rethrown with its own type; any other checked throwable is wrapped
                    // in UndeclaredThrowableException, because the method does not declare it.
                    Throwable cause = e.getCause();
                    try {
                        throw cause;
                    } catch (TeamRepositoryException ex) {
                        throw ex;
                    } catch (RuntimeException ex) {
                        throw ex;
                    } catch (Error ex) {
                        throw ex;
                    } catch (Throwable ex) {
                        throw new UndeclaredThrowableException(ex);
                    }
                    
                }
            }
        }
        
        // Converts the id-keyed map back into WorkspaceComponentEntries, using the original handle
        // objects saved in wsHandles.
        ArrayList<WorkspaceComponentEntries> finalResult = new ArrayList(
                result.size());
        for (Iterator iterator = result.entrySet().iterator(); iterator.hasNext();) {
            Entry<UUID,ArrayList<ComponentEntryHandle>> e = (Entry) iterator.next();
            UUID wsId = e.getKey();
            IWorkspaceHandle wh = wsHandles.get(wsId);
            // Read filtering works per workspace: fetch the entries, fetch their components, and
            // validate all of them in one call. The boolean array is indexed like e.getValue(), so
            // this relies on both fetchAllLatest calls returning one item per handle in the same
            // order. For example, entries [E1,E2,E3] with access [true,false,true] keep E1 and E3.
            if (visibleOnly) {
                IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
                List<ComponentEntry> componentEntries = FetchUtil.fetchAllLatest(e.getValue(), rtc, true);
                List<IComponentHandle> componentHandles = new ArrayList(componentEntries.size());
                for (int i = 0; i < componentEntries.size(); i++) {
                    componentHandles.add(componentEntries.get(i).getComponent());
                }
                List<Component> components = FetchUtil.fetchAllLatest(componentHandles, rtc, true);
                boolean[] accessible = validator.validateManagedItems(components.toArray(new IManagedItem[components.size()]));
                List<ComponentEntryHandle> accessibleResults = new ArrayList(accessible.length);
                for (int i = 0; i < accessible.length; i++) {
                    if (accessible[i]) {
                        accessibleResults.add(e.getValue().get(i));
                    }
                }
                finalResult.add(new WorkspaceComponentEntries(
                        accessibleResults, wh));
            } else {
                finalResult.add(new WorkspaceComponentEntries(
                        e.getValue(), wh));
            }
        }
        
        // Appends an empty element for each input workspace that no source had entries for. The
        // size check only skips this loop when the counts already match. A workspace whose entries
        // were all filtered out by visibleOnly keeps its own empty element from above.
        if (finalResult.size() != ws.size()) {
            for (IWorkspaceHandle wh : ws) {
                if (!result.containsKey(wh.getItemId())) {
                    finalResult.add(new WorkspaceComponentEntries(Collections
                            .<ComponentEntryHandle> emptyList(), wh));
                }
            }
            // Both returns give the same list; padded elements come after the hash-ordered ones.
            return finalResult;
        }
        
        
        return finalResult;
    }

    /**
     * Single-workspace form; the padding in findComponentsInWorkspaces guarantees that an element
     * exists for ws.
     */
    public static Collection<IComponentHandle> findComponentsInWorkspace(
            IWorkspaceHandle ws, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        return findComponentsInWorkspaces(Collections.singleton(ws), rtc)
                .iterator().next().getComponents();
    }

    /**
     * Collects every workspace's entry handles into one list, fetches them in batches, and groups
     * each entry's component under the entry's workspace id. A workspace without entries gets an
     * empty ComponentsInWorkspace. The returned values come in hash order, not input order.
     */
    private static Collection<ComponentsInWorkspace> findComponentsInWorkspaces(
            Collection<? extends IWorkspaceHandle> ws,
            ScmTransactionContext rtc) throws TeamRepositoryException {

        Collection<WorkspaceComponentEntries> wce = findComponentEntriesForWorkspaces(
                ws, rtc);

        ArrayList<ComponentEntryHandle> toFetch = new ArrayList<ComponentEntryHandle>();

        for (Iterator<WorkspaceComponentEntries> iter = wce.iterator(); iter
                .hasNext();) {
            WorkspaceComponentEntries w = (WorkspaceComponentEntries) iter
                    .next();
            toFetch.addAll(w.ce);
        }

        Map<UUID, ComponentsInWorkspace> result = new HashMap(
                ws.size() * 4 / 3);
        ScmDtoFactory factory = ScmDtoFactory.eINSTANCE;

        // Fetches at most 2048 handles per call; 5000 handles are fetched as 2048, 2048 and 904.
        // An empty list skips the loop.
        final int MAX = 2048;
        int left = toFetch.size();
        int start = 0;
        while (left != 0) {
            int size = Math.min(MAX, left);
            // Fetched items are cast to ComponentEntry with no null check, so this expects every
            // handle to still resolve.
            List fetched = rtc.fetchLatest(toFetch.subList(start, start + size));
            left -= size;
            start += size;
            for (Iterator iter = fetched.iterator(); iter.hasNext();) {

                ComponentEntry e = (ComponentEntry) iter.next();
                // Grouping uses the fetched entry's own workspace reference, not the input list
                // the handle came from.
                ComponentsInWorkspace ciw = (ComponentsInWorkspace) result
                        .get(e.getWorkspace().getItemId());
                if (ciw == null) {
                    ciw = factory.createComponentsInWorkspace();
                    ciw.setWorkspace(e.getWorkspace());
                    result.put(e.getWorkspace().getItemId(), ciw);
                }

                ciw.getComponents().add(e.getComponent());

            }
        }

        // Pads workspaces that had no fetched entries, in the same way
        // findComponentEntriesForWorkspaces does.
        if (result.size() != ws.size()) {
            for (IWorkspaceHandle wh : ws) {
                if (!result.containsKey(wh.getItemId())) {
                    ComponentsInWorkspace ciw = factory
                            .createComponentsInWorkspace();
                    ciw.setWorkspace(wh);
                    result.put(wh.getItemId(), ciw);
                }
            }
        }
        return result.values();
    }

    /**
     * Returns the entry for one component, or null when the component is not in the workspace, by
     * delegating to the multi-component lookup.
     */
    public static ComponentEntry findComponentEntryForComponentInWorkspace(
            IWorkspaceHandle ws, IComponentHandle c, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        Collection<ComponentEntry> entries = findComponentEntriesForComponentsInWorkspace(
                ws, Collections.singleton(c), rtc);

        if (entries.isEmpty())
            return null;

        return entries.iterator().next();
    }
    
    
    
    /**
     * Answers from caches alone and never queries. A value cached for the workspace-component pair
     * is returned directly. Otherwise, if the workspace-to-entries cache holds the workspace, each
     * of its entries that the mediator already has cached is recorded in the pair cache for this
     * transaction, and the id matching cmpId is returned if one is seen. Null means the caches
     * could not answer, and callers then fall back to a cache query. A cancelled pair future
     * restarts the outer loop.
     */
    static UUID lookupComponentEntryHandle(UUID wsId, UUID cmpId, ITransactionalCache<UUID,TransactionalCollection<UUID>,CacheQueryContext> workspaceToComponentEntriesCache, ITransactionalCache<WorkspaceComponentPair,UUID,CacheQueryContext> workspaceComponentToComponentEntryCache, ITransactionStatus txnStatus, RdbRepositoryDataMediator rdbMediator) throws TeamRepositoryException {
        while (true) {
            IFutureValue<UUID> f = workspaceComponentToComponentEntryCache.getIfPresent(new WorkspaceComponentPair(wsId, cmpId), txnStatus);
            if (f == null) {
                // Every path leaves this loop except a cancelled future, which falls through and
                // reads the workspace cache again.
                while (true) {
                    IFutureValue<TransactionalCollection<UUID>> f1 = workspaceToComponentEntriesCache.getIfPresent(wsId, txnStatus);
                    if (f1 != null) {
                        try {
                            UUID result = null;
                            TransactionalCollection<UUID> entries = f1.get();
                            ScmFactory factory = ScmFactory.eINSTANCE;
                            for (Iterator cIterator =  entries.elements().iterator(); cIterator.hasNext();) {
                                UUID ceId = (UUID) cIterator.next();
                                ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                                ceh.setItemId(ceId);
                                // Only entries already held in the mediator's cache are
                                // considered, so no database read happens here. Uncached entries
                                // are skipped and may leave the result null.
                                ComponentEntry e = (ComponentEntry) rdbMediator.fetchItemIfCached(ceh);

                                if (e != null) {
                                    // Every entry listed for wsId must belong to wsId; anything
                                    // else stops the lookup instead of caching a wrong pair.
                                    if (!e.getWorkspace().getItemId().equals(wsId)) {
                                        throw new IllegalStateException();
                                    }
                                    UUID componentIdToConsider = e.getComponent().getItemId();

                                      // Fills the pair cache for every cached entry, not only the
                                      // one for cmpId, so later lookups for the workspace's other
                                      // components hit the first cache.
                                      workspaceComponentToComponentEntryCache.replaceInTxn(
                                              new WorkspaceComponentPair(wsId, componentIdToConsider),
                                              e.getItemId(),
                                              txnStatus);
                                      if (componentIdToConsider.equals(cmpId)) {
                                          result = e.getItemId();
                                      }
                                }
                            }
                            return result;
                        } catch (CancellationException ex1) {
                            
                        } catch (InterruptedException ex) {
                            throw new InternalRepositoryException(ex);
                        }
                    } else {
                        // The workspace is not cached either; null tells the caller to query.
                        return null;
                    }
                }
            } else {
                try {
                    // The cached value may itself be null and is returned as is. A cancelled
                    // future falls through, and the outer loop tries the pair cache again.
                    return f.get();
                } catch (CancellationException ex1) {
                    
                } catch (InterruptedException ex) {
                    throw new InternalRepositoryException(ex);
                }
            }
        }
    }
    
    /**
     * Variant that needs no ScmTransactionContext. It runs inside runInTransaction and resolves
     * every workspace-component pair through the pair cache alone, without looking at modified or
     * remote entries. Pairs whose cached id is null contribute nothing, so the result may be
     * shorter than components. Its order follows the HashSet, not the input.
     */
    public static List<ComponentEntryHandle> findComponentEntriesForComponentsInWorkspace(
            final IWorkspaceHandle ws,
            final Collection<? extends IComponentHandle> components, final IInternalTransactionService internalTxSvc, final IServerQueryService svc, final ITransactionService txnSvc, final IComponentMetadataProviderManagerService cmpms)
            throws TeamRepositoryException {
        return (List<ComponentEntryHandle>) internalTxSvc.runInTransaction(true, new ITransactionService.ITransactionRunnable() {

            public Object run() throws TeamRepositoryException {

                ArrayList<ComponentEntryHandle> result = new ArrayList(components.size());

                ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm");
                ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> workspaceComponentToComponentEntryCache = scmProvider.getWorkspaceComponentToComponentEntryCache();
                
                UUID wsId = ws.getItemId();
                ScmFactory factory = ScmFactory.eINSTANCE;

                ITransactionStatus txnStatus = internalTxSvc.getCurrentTransactionStatus();
                // Duplicate component ids collapse into one pair, so they yield at most one
                // handle.
                HashSet<WorkspaceComponentPair> missing = new HashSet<WorkspaceComponentPair>(components.size() * 4 / 3);
                for (IComponentHandle ch : components)
                    missing.add(new WorkspaceComponentPair(wsId, ch.getItemId()));

                while (!missing.isEmpty()) {
                    // As in findComponentEntriesForWorkspaces, futures are matched to pairs by
                    // walking both in step, so the cache must answer in the set's iteration order.
                    List<Future<UUID>> cmps = workspaceComponentToComponentEntryCache.get(missing, new CacheQueryContext(svc, txnSvc), txnStatus);
                    Iterator wsIterator = missing.iterator();

                    for (Iterator iterator = cmps.iterator(); iterator.hasNext();) {
                        Future<UUID> f = (Future) iterator.next();
                        wsIterator.next();
                        try {
                            UUID id = (UUID) f.get();
                            // A resolved pair leaves the set even when its id is null, which ends
                            // the retries for it.
                            wsIterator.remove();
                            if (id != null) {
                                ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                                ceh.setItemId(id);
                                result.add(ceh);
                            }
                        } catch (CancellationException ex) {
                            // left in missing, retried on the next pass
                        } catch (InterruptedException ex) {
                            throw new TeamRepositoryException(ex);
                        } catch (ExecutionException ex) {
                            // Same unwrapping as above: the cause keeps its type when it is
                            // unchecked or a TeamRepositoryException.
                            Throwable cause = ex.getCause();
                            try {
                                throw cause;
                            } catch (TeamRepositoryException ex1) {
                                throw ex1;
                            } catch (RuntimeException ex1) {
                                throw ex1;
                            } catch (Error ex1) {
                                throw ex1;
                            } catch (Throwable t) {
                                throw new UndeclaredThrowableException(t);
                            }
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Looks up entries for the given components of one workspace in four steps, each working only
     * on components still in compIds. The steps are: entries modified in this transaction, remote
     * entries the transaction holds, the cache-only lookupComponentEntryHandle, and a cache query
     * for whatever is left. Handles are then fetched as full entries in batches. A component not
     * in the workspace simply has no element, and the result follows the order of the steps, not
     * the input.
     */
    public static Collection<ComponentEntry> findComponentEntriesForComponentsInWorkspace(
            IWorkspaceHandle ws, Collection<? extends IComponentHandle> components,
            ScmTransactionContext rtc) throws TeamRepositoryException {

        ArrayList<ComponentEntryHandle> result = new ArrayList(components.size());
        
        // Modified entries are keyed by entry id; the keys are used again later to keep cached ids
        // from being added twice.
        Map ent = rtc.getModifiedItems(cmpEntryType);
        HashSet<UUID> compIds = new HashSet(components.size() * 4 / 3);

        for (IComponentHandle ch : components) {
            compIds.add(ch.getItemId());
        }
       
        for (Iterator iterator = ent.values().iterator(); iterator.hasNext();) {
            Object e = iterator.next();
            if (e == null) {
                continue;
            }
            ComponentEntry ce = (ComponentEntry) e;
            if (ce.getWorkspace().sameItemId(ws)) {
                // remove() returns true only the first time, so each component contributes at most
                // one entry and later steps skip it.
                if (compIds.remove(ce.getComponent().getItemId())) {
                    result.add(ce);
                }
            }
        }

        // Remote entries are checked only for components that the modified items did not supply.
        Map remoteWorkspaceEntries = rtc.getRemoteEntries();
        for (Iterator iterator2 = remoteWorkspaceEntries.values().iterator(); iterator2
                .hasNext();) {
            ComponentEntry ce = (ComponentEntry) iterator2.next();
            if (ws.sameItemId(ce.getWorkspace())) {
                if (compIds.remove(ce.getComponent().getItemId())) {
                    result.add(ce);
                }
            }
        }
        
        ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) rtc.service(IComponentMetadataProviderManagerService.class)
              .getProviderForPackage("com.ibm.team.scm");

        ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> workspaceToComponentEntriesCache = 
                scmProvider.getWorkspaceToComponentEntriesCache();
        
        ITransactionalCache<WorkspaceComponentPair, UUID,CacheQueryContext>
           workspaceComponentToComponentEntryCache =
                   scmProvider.getWorkspaceComponentToComponentEntryCache();
        
        UUID wsId = ws.getItemId();
        RdbRepositoryDataMediator rdb = (RdbRepositoryDataMediator) rtc.getMediator();
        
        ScmFactory factory = ScmFactory.eINSTANCE; 
        ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class).getCurrentTransactionStatus();
        // Cache-only pass. Components resolved here leave compIds, so the query below covers only
        // the rest.
        for (Iterator subIterator = compIds.iterator(); subIterator.hasNext();) {
            UUID cmpId = (UUID) subIterator.next();

            UUID cmpEntryId = lookupComponentEntryHandle(wsId, cmpId, workspaceToComponentEntriesCache, workspaceComponentToComponentEntryCache, txnStatus, rdb);
            if (cmpEntryId != null) {
                subIterator.remove();
                // The component counts as found even when its entry id is a modified-map key. The
                // entry is not added again, so an entry mapped to null in this transaction gives
                // no result for its component.
                if (!ent.containsKey(cmpEntryId)) {
                    ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                    ceh.setItemId(cmpEntryId);
                    result.add(ceh);
                }
            }
        }        
       
        // Builds the pairs for the query path; an empty compIds skips the loop entirely.
        HashSet<WorkspaceComponentPair> missing = new HashSet<WorkspaceComponentPair>(compIds.size()*4/3);
        for (UUID cmpId : compIds)
           missing.add(new WorkspaceComponentPair(wsId, cmpId));
        
        IServerQueryService qSvc = (IServerQueryService)rtc.service(IServerQueryService.class);
        ITransactionService txnSvc =  (ITransactionService)rtc.service(ITransactionService.class);


        
        while (!missing.isEmpty()) {
            List<Future<UUID>> cmps = workspaceComponentToComponentEntryCache.get(missing, new CacheQueryContext(qSvc, txnSvc), txnStatus);

            // Pairs and futures are walked in step; a cancelled future leaves its pair in missing
            // for the next pass.
            for (Iterator wsIterator = missing.iterator(),
                    iterator = cmps.iterator(); iterator.hasNext();) {
                Future f = (Future) iterator.next();
                wsIterator.next();
                try {
                    UUID id = (UUID) f.get();
                    wsIterator.remove();
                    if (id != null) {
                        // Same duplicate guard as in the cache-only pass.
                        if (!ent.containsKey(id)) {
                            ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                            ceh.setItemId(id);
                            result.add(ceh);
                        }
                    }

                } catch (CancellationException e) {
                    // left in missing, retried on the next pass
                } catch (InterruptedException e) {
                    throw new TeamRepositoryException(e);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    try {
                        throw cause;
                    } catch (TeamRepositoryException ex) {
                        throw ex;
                    } catch (RuntimeException ex) {
                        throw ex;
                    } catch (Error ex) {
                        throw ex;
                    } catch (Throwable t) {
                        throw new UndeclaredThrowableException(t);
                    }
                }
            }
        }
        
        // Entries taken whole from the transaction are fetched again through fetchLatest along
        // with the handles, in batches of up to 2048; three results make a single fetch of three.
        final int MAX = 2048;

        int left = result.size();
        ArrayList<ComponentEntry> finalResult = new ArrayList(left);
        int start = 0;
        while (left != 0) {
            int size = Math.min(MAX, left);
            finalResult.addAll(rtc.fetchLatest(result.subList(start, start + size)));
            left -= size;
            start += size;
        }
        return finalResult;

    }
    
    /**
     * Visits each entry of the workspace in the order its handles were found. All handles are
     * fetched in batches before the first visit, so the visitor sees entries as they were at fetch
     * time. A component is fetched, one at a time, only when fetchComponent is true.
     */
    public static void forEachWorkspaceComponentEntry(IWorkspaceHandle workspace,
            boolean fetchComponent, 
            ScmTransactionContext rtc, IVisitComponentEntry visitor)
            throws TeamRepositoryException {
        boolean keepGoing = true;

        // Copied into an ArrayList so that subList can be taken from it.
        List ce = new ArrayList(findComponentEntriesForWorkspace(workspace, rtc));
        final int MAX = 2048;

        List<ComponentEntry> ceL = new ArrayList(ce.size());
        {
            int left = ce.size();
            int i = 0;
            while (left > 0) {
                // The offset comes from the batch number: with 3000 handles, batch 0 covers 0 to
                // 2048 and batch 1 covers 2048 to 3000.
                int from = i * MAX;
                int size = Math.min(MAX, left);
                List ceLSegment = rtc.fetchLatest(ce.subList(from, from + size));
                ceL.addAll(ceLSegment);
                left -= size;
                i++;
            }
        }
        Iterator<ComponentEntry> iter = ceL.iterator();
        while (keepGoing && iter.hasNext()) {
            ComponentEntry wce = iter.next();
            // A handle that fetched to null is skipped in a writable transaction but treated as an
            // atomicity failure in a read-only one.
            if (wce == null) {
                if (!rtc.isReadOnly()) {
                    continue;
                }
                else {
                    throw new ScmAtomicityException("Unexpected that entry has been deleted"); //$NON-NLS-1$                  
                }        
            }
            Component component = null;
            if (fetchComponent) {
                component = rtc.fetchLatest(wce.getComponent());
            }
            // The visitor's answer decides whether the walk goes on; false leaves the remaining
            // entries unvisited.
            keepGoing = visitor.visit(wce, component);
        }
    }

    /**
     * Returns the latest workspace; any failure of the fetch reaches the caller.
     */
    public static Workspace retrieve(IWorkspaceHandle workspaceHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        return rtc.fetchLatest(workspaceHandle);
    }

    /**
     * Adds a new component entry for the seed to the workspace, linking it with the seed's
     * history graph node, basis, configuration and conflicts.
     */
    public static ComponentEntry addComponentEntry(Workspace workspace,
            SeedInfo seed, CurrentFlows flows, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // The workspace must be a working copy, because its current component flows list is
        // changed below.
        if (!workspace.isWorkingCopy()) {
            workspace = getWorkingCopy(workspace, rtc);
        }

        ComponentEntry componentEntry = ScmFactory.eINSTANCE.createComponentEntry();
        // The new entry is registered with the transaction before any of its fields are set.
        rtc.initAndAddNewItem(componentEntry);
        componentEntry.setComponent(seed.getComponentHandle());
        componentEntry.setWorkspace((IWorkspaceHandle)workspace.getItemHandle());
        componentEntry.setBasis(seed.getBasis());
        componentEntry.setHistoryGraphNode(seed.getGraphNode());

        // The entry's change history handle reuses the id of the seed's history graph node.
        HistoryGraphNode hgnNode = rtc.fetchHistoryGraphNode(seed.getGraphNode());

        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(hgnNode.getId());
        componentEntry.setChangehistory(chh);
        // Draws one random non-zero value and uses it for both the configuration state and the
        // change-history state; refresh later compares these with a client's
        // ComponentStateSummary. The loop repeats only if nextLong() returns 0.
        Random r = new Random();
        long syncTime = 0;
        do {
            syncTime = r.nextLong();
        } while (syncTime == 0);
        componentEntry.setConfigurationState(syncTime);
        componentEntry.setChangeHistoryState(syncTime);
        componentEntry.setDeliveredBy(rtc.getLoggedInContributorHandle());
        componentEntry.setDeliveryDate(rtc.getTransactionTime());
        // Asks for the newest historic entry of this workspace-component pair, using
        // Long.MAX_VALUE as the upper bound, so the numbering continues. With none, the entry
        // starts at index 1 and historic index 0. With one whose basis count is 3 and index is 7,
        // they become 4 and 8.
        HistoricEntry he = rtc.getScmMediator()
                .fetchHistoricEntry(workspace.getItemId(), seed
                        .getComponentHandle().getItemId(), Long.MAX_VALUE);
        if (he == null) {
            componentEntry.setIndex(1);
            componentEntry.setHistoricEntryIndex(0);
        } else {
            componentEntry.setIndex(he.getBasisCount() + 1);
            componentEntry.setHistoricEntryIndex(he.getIndex() + 1);
        }
        componentEntry.setLastOperation(HistoricEntry.OperationKind.ADD_COMPONENT.ordinal());

        // Records the seed's source workspace and its component state as the origin of this add.
        componentEntry.setOperationSource(seed.getSourceWorkspace());
        rtc.setOperationSource(componentEntry, seed.getWorkspaceComponentState());

        // Each added component gets its own ComponentFlow holding the caller's flows;
        // dropComponent removes it again.
        ComponentFlow currentFlow = ScmFactory.eINSTANCE.createComponentFlow();
        currentFlow.setComponent(seed.getComponentHandle());
        currentFlow.setCurrentFlows(flows);
        workspace.getCurrentComponentFlows().add(currentFlow);

        ConfigurationHandle basisConfiguration = seed.getConfiguration();

        // Without a seed configuration, the configuration is built from the entry's history graph.
        // Otherwise it is created from the basis configuration, using the seed's mayFormBasis
        // flag.
        if (basisConfiguration == null) {
            HistoryGraphUtil.buildConfiguration(componentEntry, true, rtc);
        } else {
            rtc.createConfiguration(componentEntry, basisConfiguration, seed
                    .mayFormBasis(), true);
        }        
        
        // apply the seed's conflicts to the new configuration
        adjustConfigurationForConflicts(rtc, componentEntry, seed.getConflicts());
        
        // update the cache used for subcomponent support
        if (basisConfiguration == null) {
            // A built configuration has no basis to read from, so the cache is updated with no
            // state selection.
            SubcomponentUtils.updateSubcomponentInfoCacheForStateSelection(rtc, componentEntry, null);
        } else {
            // With a basis configuration, the component's subcomponent file is looked up; if it
            // exists, its selection in that configuration is passed to the cache update.
            IVersionableHandle subcomponentFile = SubcomponentUtils.getSubcomponentFileHandle(componentEntry.getComponent());
            if (subcomponentFile == null) {
                // no subcomponent file for this component
                SubcomponentUtils.updateSubcomponentInfoCacheForStateSelection(rtc, componentEntry, null);
            } else {
                // the state selection is read from the basis configuration
                Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(basisConfiguration,
                        Collections.singletonList(subcomponentFile), null, 2);
                // The map is keyed by item id; if it lacks the file, get() yields null and null is
                // passed on.
                StateSelection stateSelection = selections.get(subcomponentFile.getItemId());
                SubcomponentUtils.updateSubcomponentInfoCacheForStateSelection(rtc, componentEntry, stateSelection);
            }
        }
        
        return componentEntry;
    }

    
    /**
     * Returns the argument itself when it is already a working copy; otherwise returns a working
     * copy obtained from the transaction.
     */
    public static Workspace getWorkingCopy(Workspace workspace,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        if (workspace.isWorkingCopy()) {
            return workspace;
        }
        return (Workspace) rtc.getWorkingCopy(workspace);
    }

    /**
     * Fetches the latest state first, so the working copy starts from the current version.
     */
    public static Workspace getWorkingCopy(WorkspaceHandle workspaceHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        Workspace current = rtc.fetchLatest(workspaceHandle);
        return getWorkingCopy(current, rtc);
    }

    /**
     * Resolves the change history of one component in the workspace. On success, the entry is
     * registered as a change-history time dependency. When the component is missing, the
     * not-in-workspace helper is called, and null is returned only if that call returns normally.
     */
    public static ChangeHistoryHandle getHistory(IWorkspaceHandle workspace,
            IComponentHandle componentHandle, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        Collection<ComponentEntry> ce = findComponentEntriesForComponentsInWorkspace(
                workspace, Collections.singleton(componentHandle), rtc);
        Iterator<ComponentEntry> iter = ce.iterator();
        if (iter.hasNext()) {
            ComponentEntry entry = iter.next();
            rtc.addChangeHistoryTimeDependency(entry); // Operation has succeeded
            return entry.getChangehistory();
        } else {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
            return null;
        }
    }

    /**
     * Like getHistory, but yields the entry's history graph node hash and throws the
     * not-in-workspace exception directly.
     */
    public static String getHistoryGraphNode(IWorkspaceHandle workspace, IComponentHandle componentHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException
    {
        Collection<ComponentEntry> ce = findComponentEntriesForComponentsInWorkspace(workspace, Collections.singleton(componentHandle), rtc);
        Iterator<ComponentEntry> iter = ce.iterator();
        if (iter.hasNext())
        {
            ComponentEntry entry = iter.next();
            rtc.addChangeHistoryTimeDependency(entry); // Operation has succeeded
            return entry.getHistoryGraphNode();
        }
        else
        {
            throw ComponentUtils.newComponentNotInWorkspaceException(componentHandle, rtc);
        }
    }

    /**
     * Both handles are required. After fetching the history, it checks that the history belongs to
     * the requested component. A mismatch is reported as a TeamRepositoryException with an
     * IllegalStateException cause and the fetched component attached as data.
     */
    public static ChangeHistory fetchChangeHistory(IWorkspaceHandle workspace,
            IComponentHandle componentHandle, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException();
        }
        if (componentHandle == null) {
            throw new IllegalArgumentException();
        }
        ChangeHistoryHandle chh = WorkspaceUtils.getHistory(workspace, componentHandle, rtc);
        ChangeHistory history = rtc.fetchLatest(chh);
        if (!ItemUtil.equivItemRef(history.getComponent(), componentHandle)) {
            Component component = rtc.fetchLatest(componentHandle);
            TeamRepositoryException tre = new TeamRepositoryException("fetchChangeHistory", new IllegalStateException("Incorrect "+ComponentUtils.nameTag(component, rtc))); //$NON-NLS-1$ 
            tre.setData(component);
            throw tre;
        }
        return history;
    }
    
    /**
     * Argument-checked wrapper around getHistoryGraphNode; it throws rather than returning null
     * when the component is absent.
     */
    public static String fetchHistoryGraphNodeHash(
            IWorkspaceHandle workspace,
            IComponentHandle componentHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException
    {
        if (workspace == null)
        {
            throw new IllegalArgumentException();
        }
        if (componentHandle == null)
        {
            throw new IllegalArgumentException();
        }
         
        String nodeHash = WorkspaceUtils.getHistoryGraphNode(workspace, componentHandle, rtc);
            
        return nodeHash;
    }

    /**
     * Like fetchChangeHistory, but returns null instead of throwing when the component has no
     * entry in the workspace. Unlike getHistory, it registers no change-history time dependency.
     */
    public static ChangeHistory fetchOptionalChangeHistory(
            IWorkspaceHandle workspace, ComponentHandle componentHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException();
        }
        if (componentHandle == null) {
            throw new IllegalArgumentException();
        }
        ComponentEntry wce = findComponentEntryForComponentInWorkspace(
                workspace, componentHandle, rtc);
        if (wce == null) {
            return null;
        }
        ChangeHistoryHandle chHandle = wce.getChangehistory();
        ChangeHistory history = rtc.fetchLatest(chHandle);
        if (!ItemUtil.equivItemRef(history.getComponent(), componentHandle)) {
            Component component = rtc.fetchLatest(componentHandle);
            TeamRepositoryException tre = new TeamRepositoryException("fetchOptionalChangeHistory", new IllegalStateException("Incorrect "+ComponentUtils.nameTag(component, rtc))); //$NON-NLS-1$ 
            tre.setData(component);
            throw tre;
        }
        return history;
    }
    
    /**
     * Walks the history graph from graphNode and collects the change set of each node that
     * contains an active change set, stopping at the first node that does not; that node becomes
     * the base. Clones of the collected change sets are stacked on the base in reverse order, so
     * the first-collected one ends on top. Collecting [A, B] creates a node for B's clone on the
     * base, then one for A's clone, and returns A's node. With nothing collected, the base itself
     * is returned; if the walk ends before finding a base, the base is null.
     */
    static HistoryGraphNode cloneActiveChangesets(
        String graphNode, boolean useStates, ScmTransactionContext rtc)
    throws TeamRepositoryException
    {
        HistoryGraphNode start = null;
        ArrayList<ChangeSetHandle> activeChangeSetHandles = new ArrayList<ChangeSetHandle>();
        Merger.ScmIterator<HistoryGraphNode> it = rtc.getHistoryGraphNodeIterator(graphNode);
        try
        {
            while (it.hasNext(5))
            {
                HistoryGraphNode next = it.next(5);
                if (!next.containsActiveChangeSet())
                {
                    start = next;
                    break;
                }
                activeChangeSetHandles.add(next.getChangeSetHandle());
            }
        }
        finally
        {
            // The graph iterator is closed even when the walk fails.
            it.close();
        }
        if (!activeChangeSetHandles.isEmpty())
        {
            List changesets = useStates ?
                rtc.fetchStates(activeChangeSetHandles) : rtc.fetchLatest(activeChangeSetHandles);
            // Counts down from the end of the list; each createGraphNode call receives the node
            // made by the previous call, starting from the base.
            for (int i = changesets.size(); i != 0;)
            { 
                ChangeSet cs = (ChangeSet)(changesets.get(--i));
                ChangeSet copyChangeSet = ChangeSetUtils.cloneActiveChangeSet(cs, rtc);
                start = rtc.createGraphNode(copyChangeSet, start);
            }
        }
        return start;
    }

    /**
     * Adds the cloned conflicts to the entry, then makes its configuration show each conflict's
     * selected state. For each conflicted item, the configuration's current state is compared with
     * the selected one. A null selection with a current state gives a deletion, a selection with
     * no current state gives an addition, a different state gives a modification, and equal states
     * give nothing. Added and modified selections take name and parent from the selected state's
     * properties. All three lists go to one addConfigurationChanges call, even when they are
     * empty.
     */
    static void adjustConfigurationForConflicts(ScmTransactionContext rtc, ComponentEntry newEntry,
            List<Conflict> clonedConflicts) throws TeamRepositoryException {
        newEntry.getConflicts().addAll(clonedConflicts);
        ConfigurationHandle sourceConfig = rtc.getConfigForComponentEntry(newEntry);
        ArrayList<IVersionableHandle> items = new ArrayList<IVersionableHandle>(clonedConflicts.size());
        for (Conflict c : clonedConflicts) {
            items.add(c.getVersionable());
        }
        Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(sourceConfig, items, null, 2);
        final ArrayList<StateSelection> modifications = new ArrayList<StateSelection>();
        final ArrayList<StateSelection> additions = new ArrayList<StateSelection>();
        final ArrayList<StateSelection> deletions = new ArrayList<StateSelection>();
        for (Conflict c : clonedConflicts) {
            IVersionableHandle item = c.getVersionable();
            // Every conflicted item is expected to have a selection in the map, because sel is
            // used without a null check.
            StateSelection sel = selections.get(item.getItemId());
            UUID selectedState = c.getSelectedContributorStateId();
            if (selectedState == null) {
                // the conflict resolves to a deletion
                if (sel.getState() != null) {
                    StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                    newSel.setItem(item);
                    deletions.add(newSel);
                }
            } else if (sel.getState() == null) {
                // Builds a handle for the selected state of the same item, so its name and parent
                // can be read into a versionable property cache.
                IVersionableHandle stateHandle = (IVersionableHandle) item.getItemType()
                        .createItemHandle(item.getItemId(), selectedState);
                IVersionablePropertyCache stateCache = StateUtils.createVersionableMapping();
                StateUtils.fetchVersionableProperties(Collections.singleton(stateHandle), rtc, stateCache);
                StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                newSel.setItem(item);
                newSel.setName(stateCache.getName(selectedState));
                newSel.setParent(stateCache.getParent(selectedState));
                newSel.setState(selectedState);
                additions.add(newSel);
            } else if (!sel.getState().equals(selectedState)) {
                IVersionableHandle stateHandle = (IVersionableHandle) item.getItemType()
                        .createItemHandle(item.getItemId(), selectedState);
                IVersionablePropertyCache stateCache = StateUtils.createVersionableMapping();
                StateUtils.fetchVersionableProperties(Collections.singleton(stateHandle), rtc, stateCache);
                StateSelection newSel = ScmFactory.eINSTANCE.createStateSelection();
                newSel.setItem(item);
                newSel.setName(stateCache.getName(selectedState));
                newSel.setParent(stateCache.getParent(selectedState));
                newSel.setState(selectedState);
                modifications.add(newSel);
            }
        }
        rtc.addConfigurationChanges(sourceConfig, new IFinalizedStateSelections() {

            public Collection<StateSelection> getModifications() {
                return modifications;
            }

            public Collection<StateSelection> getDeletions() {
                return deletions;
            }

            public Collection<StateSelection> getAdditions() {
                return additions;
            }
        });
    }

    /**
     * Adds the seed's component to the workspace. It rejects a component that already has an entry
     * and a seed baseline that belongs to a different component. For a stream, it also rejects a
     * seed with an active change set or any conflict. The report's state before is the workspace
     * time read before the add.
     */
    public static UpdateReport addComponent(IWorkspaceHandle workspaceHandle,
            SeedInfo seedInfo, boolean requiresDetails, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        Workspace workspace = retrieve(workspaceHandle, rtc);
        IComponentHandle componentHandle = seedInfo.getComponentHandle();
        if (findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc) != null) {
            throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("WorkspaceUtils.3"), ComponentUtils.nameTag(componentHandle, rtc)), componentHandle); //$NON-NLS-1$
        }
        // Read before addComponentEntry turns the workspace into a working copy and changes it.
        long workspaceState = workspace.getTime();
        Baseline baseline = seedInfo.getBaseline();
        if (baseline != null) {
            IComponentHandle baselineComponentHandle = baseline.getComponent();
            // Only the component of a given baseline is checked; a seed without a baseline passes.
            if (!componentHandle.sameItemId(baselineComponentHandle)) {
                Component baselineComponent = rtc.fetchLatest(baselineComponentHandle);
                throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("WorkspaceUtils.4"), ComponentUtils.nameTag(baselineComponent, rtc)), baselineComponent); //$NON-NLS-1$
            }
        }
        // A stream accepts no seed with active change sets and no seed with conflicts.
        if (workspace.isStream()) {
            seedInfo.throwExceptionOnActiveChangeSet();
            if (!seedInfo.getConflicts().isEmpty()) {
                throw UNSUPPORTED.createException(NLS.bind(Messages.getString("WorkspaceUtils.11"), ComponentUtils.nameTag(componentHandle, rtc)), componentHandle); //$NON-NLS-1$
            }
        }
        // A new component starts with an empty CurrentFlows.
        ComponentEntry componentEntry = addComponentEntry(workspace, seedInfo,
                ScmFactory.eINSTANCE.createCurrentFlows(), rtc);
        UpdateReport report = createUpdateReport(componentEntry, requiresDetails, rtc);
        report.setStateBefore(workspaceState);
        return report;
    }

    /**
     * A detailed report is computed from the entry's configuration only when requested. In both
     * cases, the component's state summary and a component delta are added.
     */
    private static UpdateReport createUpdateReport(ComponentEntry componentEntry,
            boolean requiresDetails, ScmTransactionContext rtc) throws TeamRepositoryException {
        IComponentHandle component = componentEntry.getComponent();
        UpdateReport report;
        if (requiresDetails) {
            report = ConfigurationUtils.createUpdateReport(rtc.getConfigForComponentEntry(componentEntry),
                    component, false, rtc);
        } else {
            report = ScmDtoFactory.eINSTANCE.createUpdateReport();
        }
        ComponentStateSummary summary = ScmServiceInternal.getComponentStateSummary(componentEntry);
        report.getComponentStateSummaries().add(summary);
        report.getComponentDeltas().add(IComponentDeltaReport.FACTORY.create(1, component));
        return report;
    }

    /**
     * Removes a component from a workspace, and the order of steps matters. Ports are cleared
     * first. Then either a backup baseline is made, or conflicts and open change sets are handled.
     * The entry is then fetched again and made a working copy, and stream locks are checked. Only
     * after that are the entry, its flow and its configuration deleted. A missing component goes
     * to the not-in-workspace helper, and null is returned only if that call returns normally.
     */
    public static UpdateReport dropComponent(IWorkspaceHandle workspaceHandle,
            IComponentHandle componentHandle, boolean requireDetailedUpdates,
            boolean createBackupBaseline, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        Workspace workspace = retrieve(workspaceHandle, rtc);
        ComponentEntry wce = findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        if (wce == null) {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
            return null;
        }
        // Pending ports for this workspace-component pair are always deleted. A current port is
        // deleted only when one exists, and its cached value is cleared as well.
        AcceptQueueHelper pendingPortHelper = new AcceptQueueHelper(rtc);
        pendingPortHelper.deletePendingPorts(workspaceHandle.getItemId(), componentHandle.getItemId());
        CurrentPatchHelper currentPortHelper = new CurrentPatchHelper(rtc);
        CurrentPatchHelper.CurrentPortData currentPort =
                currentPortHelper.fetchCurrentPort(workspaceHandle.getItemId(), wce.getComponent().getItemId());
        if (currentPort != null) {
            currentPortHelper.deleteCurrentPort(workspaceHandle.getItemId(), wce.getComponent().getItemId());
            rtc.cacheCurrentPort(workspaceHandle, wce.getComponent(), null);
        }
        // Components with subcomponents never get a backup baseline. When baselineForReplace
        // reports that it made one, a CREATE_BASELINE historic entry records the entry's latest
        // state.
        if (createBackupBaseline && !SubcomponentUtils.componentHasSubcomponents(workspaceHandle, componentHandle, rtc)) {
            if (baselineForReplace(wce, true, HistoricEntry.OperationKind.REMOVE_COMPONENT, false, rtc)) {
                rtc.createHistoricBasisEntry(rtc.fetchLatest(wce), HistoricEntry.OperationKind.CREATE_BASELINE);
            }
        } else {
            // handleConflicts returns true when conflicts existed and then closes active change
            // sets itself; otherwise open change sets are closed here.
            if (!handleConflicts(wce, true, false, HistoricEntry.OperationKind.REMOVE_COMPONENT, rtc)) {
                closeOpenChangeSets(wce, HistoricEntry.OperationKind.REMOVE_COMPONENT, rtc);
            }
        }
        // The steps above may have changed the entry, so the latest version is fetched before
        // taking the working copy used for removal.
        wce = rtc.getWorkingCopy(rtc.fetchLatest(wce), HistoricEntry.OperationKind.REMOVE_COMPONENT);
        ConfigurationHandle cachedToDelete = rtc.getConfigForComponentEntry(wce);
        // For a stream, any locked item in the component's configuration blocks the removal, and
        // the exception carries the locks as data.
        if (workspace.isStream()) {
            // a component with locked items cannot be removed from a stream
            Map<UUID, StateSelection> lockedItems = rtc.retrieveStateSelectionsForLockedItems(cachedToDelete);
            if (!lockedItems.isEmpty()) {
                WorkspaceLocks streamLock = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
                streamLock.setWorkspace((IWorkspaceHandle) workspace.getItemHandle());
                ComponentLocks compLock = ScmDtoFactory.eINSTANCE.createComponentLocks();
                compLock.setComponent(componentHandle);
                streamLock.getComponentLocks().add(compLock);
                // One ContributorLocks per locker id, created on first use. Two items locked by
                // one user and one item locked by another give two ContributorLocks, holding two
                // versionables and one.
                Map<UUID, ContributorLocks> contributorLocks = new HashMap<UUID, ContributorLocks>();
                for (StateSelection ss : lockedItems.values()) {
                    UUID lockedBy = ss.getLockedBy();
                    ContributorLocks clock = contributorLocks.get(lockedBy);
                    if (clock == null) {
                        clock = ScmDtoFactory.eINSTANCE.createContributorLocks();
                        clock.setContributor((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(lockedBy, null));
                        contributorLocks.put(lockedBy, clock);
                    }
                    clock.getVersionables().add(ss.getItem());
                }
                compLock.getContributorLocks().addAll(contributorLocks.values());
                Object componentName = rtc.fetchLatest(componentHandle).getName();
                String message = NLS.bind(Messages.getString("FinalizeStateSelectionsOperation.1"),  //$NON-NLS-1$
                        new Object[]{ workspace.getName(), componentName});
                ItemLockedInStreamException exception = new ItemLockedInStreamException(message);
                exception.setData(streamLock);
                throw exception;
            }
        }
        // The workspace time is read before the workspace becomes a working copy and before the
        // entry is deleted.
        long stateBefore = workspace.getTime();
        workspace = getWorkingCopy(workspace, rtc);
        rtc.delete(wce);
        // Only the first flow for this component is removed; the break stops the loop after it.
        List<ComponentFlow> componentFlows = workspace.getCurrentComponentFlows();
        Iterator<ComponentFlow> iter = componentFlows.iterator();
        while (iter.hasNext()) {
            ComponentFlow flow = iter.next();
            if (componentHandle.getItemId().equals(flow.getComponent().getItemId())) {
                iter.remove();
                break;
            }
        }
        // The detailed report reads the configuration, so it must be built before cachedToDelete
        // is deleted below.
        UpdateReport report = null;
        if (requireDetailedUpdates) {
            report = ConfigurationUtils.createUpdateReport(cachedToDelete, componentHandle, true, rtc);
        } else {
            report = ScmDtoFactory.eINSTANCE.createUpdateReport();
        }
        rtc.delete(cachedToDelete);
        // The summary comes from the working copy taken before deletion, so it describes the
        // component as it was.
        report.getComponentStateSummariesBefore().add(ScmServiceInternal.getComponentStateSummary(wce));
        report.setStateBefore(stateBefore);
        report.getComponentDeltas().add(IComponentDeltaReport.FACTORY.create(2, componentHandle));
        return report;
    }
    
    /**
     * Replaces the basis, history graph node and change history of the component entry
     * in a working copy.
     */
    public static void replaceComponentEntry(ComponentEntry ce,
            String hash, BaselineHandle basis, boolean isReplace, IWorkspaceHandle optionalSource, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // The parameter is rebound to a REPLACE_COMPONENT working copy, and all of the edits below
        // go to that copy.
        ce = rtc.getWorkingCopy(ce, HistoricEntry.OperationKind.REPLACE_COMPONENT);
        ce.setBasis(basis);
        ce.setHistoryGraphNode(hash);
        ce.setDeliveredBy(rtc.getLoggedInContributorHandle());
        ce.setDeliveryDate(rtc.getTransactionTime());
        // Each replace raises the entry's index by one; addComponentInfoToRefreshResult later
        // reports the index minus one.
        ce.setIndex(ce.getIndex() + 1);
        // Without a source workspace, the previous operation source is kept.
        if (optionalSource != null) {
            ce.setOperationSource(optionalSource);
        }
        HistoryGraphNode hgnNode = rtc.fetchHistoryGraphNode(hash);
        
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(hgnNode.getId());
        ce.setChangehistory(chh);
        
        // IMPORTANT: notice that we do not update the cache for subcomponent support here
        // callers should arrange to update it
    }

    /**
     * Records a new basis without touching the history graph node or the change history. The index
     * rises by one, as in a replace, and kind tags the working copy.
     */
    public static void replaceComponentBasis(ComponentEntry wce,
            IBaselineHandle basis, boolean isReplace, ScmTransactionContext rtc, HistoricEntry.OperationKind kind)
            throws TeamRepositoryException {
        wce = rtc.getWorkingCopy(wce, kind);

        wce.setBasis(basis);
        wce.setDeliveredBy(rtc.getLoggedInContributorHandle());
        wce.setDeliveryDate(rtc.getTransactionTime());
        wce.setIndex(wce.getIndex() + 1);
    }

    /**
     * Returns the configuration for the component's entry. When there is no entry, the workspace
     * is retrieved first, so an inaccessible workspace fails with its own error before the
     * not-in-workspace error.
     */
    public static ConfigurationHandle retrieveConfigHandle(
            IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        ComponentEntry entry = findComponentEntryForComponentInWorkspace(
                workspaceHandle, componentHandle, rtc);
        if (entry == null) {
            WorkspaceUtils.retrieve(workspaceHandle, rtc); //side effect of throwing exception if not accessible
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }

        return rtc.getConfigForComponentEntry(entry);
    }
    
    /**
     * Builds a display name for messages and never throws. A handle that is already a full
     * Workspace is used as is, a failed fetch is ignored, and the workspace's UUID string is the
     * fallback. Streams and workspaces use different message patterns.
     */
    public static String nameTag(IWorkspaceHandle workspaceHandle, ScmTransactionContext rtc)  {
        IWorkspace workspace = null;
        if (workspaceHandle instanceof Workspace) {
            workspace = (Workspace)workspaceHandle;
        } else {
            try {
                workspace = (Workspace)rtc.fetchLatest(workspaceHandle);
            } catch (Exception ex) {
                //ignore
            }
        }
        if (workspace != null) {
            if (workspace.isStream()) {
                return NLS.bind(Messages.getString("WorkspaceUtils.StreamName"), workspace.getName()); //$NON-NLS-1$
            }
            return NLS.bind(Messages.getString("WorkspaceUtils.WorkspaceName"),workspace.getName()); //$NON-NLS-1$
        }
        return workspaceHandle.getItemId().getUuidValue();
    }

    /**
     * Compares the workspace's history of the component with the given baseline or graph node.
     * @return the outgoing and incoming change sets
     * @throws TeamRepositoryException
     */
    
    public static LightWeightCompareReport compareToBaselineOrEraAsEntries(
            IWorkspaceHandle workspace,
            AcceptImpl.BaselineOrComponentEntry baselineOrGraphNode,
            ScmTransactionContext rtc) throws TeamRepositoryException
    {
        // The component comes from the baseline or entry being compared against, and the workspace
        // must have an entry for it.
        IComponentHandle component = baselineOrGraphNode.getComponent(rtc);
        ComponentEntry wce = findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        
        if (wce == null)
        {
            throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("WorkspaceUtils.6"),ComponentUtils.nameTag(component,rtc)), component);                        //$NON-NLS-1$
        }
        
        String localHash = wce.getHistoryGraphNode();

        String remoteHash = baselineOrGraphNode.getGraphNode(rtc);

        // Both change set lists from the graph comparison are copied before they are placed in the
        // report.
        ChangeHistoryComparisonResult result = HistoryGraphUtil.compareGraphNodes(localHash, remoteHash, rtc);
        
        return new LightWeightCompareReport(cloneLessParent(result.getOutgoingChangeSets()), cloneLessParent(result.getIncomingChangeSets()));
        
    }

    /**
     * Copies each handle's persistent features except its internal id, so the report holds new
     * handle objects instead of the ones in the comparison result.
     */
    private static List<IChangeSetHandle> cloneLessParent(List<IChangeSetHandle> toBeCloned) {
        List<IChangeSetHandle> out = new ArrayList<IChangeSetHandle>(toBeCloned.size());
        for (IChangeSetHandle e : toBeCloned) {
            out.add((IChangeSetHandle)ItemEmfUtils.copyPersistentExceptInternalId((EObject) e));
        }
        return out;
    }

    /**
     * Public entry point for replacing a component's contents with a seed. A stream rejects seeds
     * with active change sets or conflicts before anything changes. A lazy comparison source is
     * built from the seed's baseline and source workspace plus the old and new history graph
     * nodes. The flags are packed into ReplaceOptions for the worker.
     */
    public static UpdateReport replaceComponent(IWorkspaceHandle workspace,
            IComponentHandle component, SeedInfo seedInfo, boolean requireDetails, boolean force,
            boolean createBackupBaseline, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        
        Workspace target = rtc.fetchLatest(workspace);
        
        // Same stream restrictions as in addComponent.
        if (target.isStream()) {
            seedInfo.throwExceptionOnActiveChangeSet();
            if (!seedInfo.getConflicts().isEmpty()) {
                throw UNSUPPORTED.createException(NLS.bind(Messages.getString("WorkspaceUtils.11"), ComponentUtils.nameTag(component, rtc))  ,component); //$NON-NLS-1$
            }
        }
        
        // A missing component is reported through the not-in-workspace helper.
        ComponentEntry componentEntry = findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        if (componentEntry == null) {
            ComponentUtils.throwNotInWorkspaceException(component, rtc);
        }
        String historyGraphNode = componentEntry.getHistoryGraphNode();
        String graphNode = seedInfo.getGraphNode();
        
        LazyReplacementComparisonSource deltaSrc = new LazyReplacementComparisonSource(
                seedInfo.getBaseline(), seedInfo.getSourceWorkspace(), component,
                historyGraphNode, graphNode, rtc);
        ReplaceOptions options = new ReplaceOptions();

        options.setRequireDetails(requireDetails);
        options.setCreateBackupBaseline(createBackupBaseline);
        options.setForce(force);
        options.setMayFormBasis(seedInfo.mayFormBasis());
        
        return replaceComponent(target, component, componentEntry, seedInfo, options, rtc, deltaSrc);
    }
    
    /**
     * Performs the replace, starting with preparation. Current and pending ports are cleared, the
     * new configuration is taken from the seed or built from its graph node, and the before
     * summary is captured. Then a backup baseline or conflict handling runs, and for streams the
     * locks are checked. The change itself lives in doReplace; outerRunnable computes the delta
     * when there is a delta source and then runs doReplace. Streams run outerRunnable through
     * ProcessUtils.runAdvisorsFor, while workspaces run it directly.
     */
    private static UpdateReport replaceComponent(
            final Workspace workspace,
            final IComponentHandle component, ComponentEntry componentEntry,
            final SeedInfo seed, 
            final ReplaceOptions options, final ScmTransactionContext rtc, LazyReplacementComparisonSource deltaSrc)
            throws TeamRepositoryException, InternalRepositoryException {

        if (seed == null) {
            throw new IllegalArgumentException();
        }

        // One-element arrays hold flags that are set here and read later inside doReplace.
        final boolean[] shouldUpdateCurrentPortState = new boolean[1];
        CurrentPatchHelper currentPortHelper = new CurrentPatchHelper(rtc);
        if (currentPortHelper.hasCurrentPort(workspace, Collections.singletonList(component))) {
            currentPortHelper.deleteCurrentPort(workspace.getItemId(), component.getItemId());
            rtc.cacheCurrentPort(workspace, component, null);
            shouldUpdateCurrentPortState[0] = true;
        }
        final boolean[] shouldUpdatePendingPortState = new boolean[1];
        AcceptQueueHelper pendingPortHelper = new AcceptQueueHelper(rtc);
        // Only checks whether any pending port source comes back. If one does, all pending ports
        // for the pair are deleted, and the report later lists the component among the removed
        // pending ports.
        if (!pendingPortHelper.fetchPendingPorts(workspace.getItemId(), component.getItemId(), 0, 1)
                .getSources().isEmpty()) {
            pendingPortHelper.deletePendingPorts(workspace.getItemId(), component.getItemId());
            shouldUpdatePendingPortState[0] = true;
        }
        // new configuration
        ConfigurationHandle config = seed.getConfiguration();
        final String seedGN = seed.getGraphNode();
        if (config == null) {
            // Without a seed configuration, one is built from the seed's graph node.
            config = HistoryGraphUtil.buildConfiguration(true, seedGN, true, rtc);                      
        }
        final ConfigurationHandle seedConfiguration = config;
        
        final List<Conflict> existingConflicts = seed.getConflicts();

        final IBaselineHandle seedBasis = seed.getBasis();

        // Captured before any change, so the report can describe the component as it was.
        final ComponentStateSummary beforeState = ScmServiceInternal.getComponentStateSummary(componentEntry);
       
        if (options.createBackupBaseline() && !SubcomponentUtils.componentHasSubcomponents(workspace, component, rtc)) {
            // Do not check subcomponents for now. This is likely to require
            // that the baseline explicitly include all subcomponents if
            // they need to be restored.
            
            if (baselineForReplace(componentEntry, options.force(), HistoricEntry.OperationKind.REPLACE_COMPONENT, true, rtc)) {
                rtc.createHistoricBasisEntry(rtc.fetchLatest(componentEntry), HistoricEntry.OperationKind.CREATE_BASELINE);
            }
        } else {
            if (!handleConflicts(componentEntry, options.force(), false, HistoricEntry.OperationKind.REPLACE_COMPONENT, rtc)) {
                closeOpenChangeSets(componentEntry, HistoricEntry.OperationKind.REPLACE_COMPONENT, rtc);
            }            
        }

        // Fetched again after the baseline or change-set closing steps, which may have produced a
        // newer version.
        final ComponentEntry wce = rtc.fetchLatest(componentEntry);
        final UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
        final List<StateSelection> deletions = new ArrayList<StateSelection>();        
        final List<StateSelection> additions = new ArrayList<StateSelection>();
        final List<StateSelection> updates = new ArrayList<StateSelection>();
        // For a stream, each item locked in the old configuration is checked against the seed
        // configuration. A lock survives when the item's state is unchanged (both null, the same
        // object, or equal), or when the logged-in contributor holds it. Surviving locks are
        // queued as additions or updates for the new configuration. Any other lock is grouped
        // under its holder, and if any remain, the replace is refused with an
        // ItemLockedInStreamException that carries them.
        if (workspace.isStream()) {
            ConfigurationHandle oldConfigHandle = rtc.getConfigForComponentEntry(componentEntry);
            Map<UUID, StateSelection> oldSelections = rtc.retrieveStateSelectionsForLockedItems(oldConfigHandle);
            List<IVersionableHandle> toCheck = new ArrayList(oldSelections.size());
            for (StateSelection ss : oldSelections.values()) {
                toCheck.add(ss.getItem());
            }
            Map<UUID, StateSelection> newSelections = rtc.retrieveStateSelections(
                    seedConfiguration, toCheck, null, 2);
            UUID loggedInId = rtc.getLoggedInContributor().getItemId();
            Map <UUID, ContributorLocks> cl = new HashMap<UUID, ContributorLocks>();
           
            for (Entry<UUID, StateSelection> e : oldSelections.entrySet()) {
                UUID itemId = e.getKey();
                StateSelection oldSS = e.getValue();
                UUID locker = oldSS.getLockedBy();
                // newSS is used without a null check, so every locked item is expected to have a
                // selection in the seed configuration.
                StateSelection newSS = newSelections.get(itemId);
                // The reference comparison also covers the case where both states are null.
                if (oldSS.getState() == newSS.getState()) {
                    determineAddOrUpdate(additions, updates, locker, newSS);
                } else if ((oldSS.getState() != null) && 
                            (oldSS.getState().equals(newSS.getState()))) {
                    determineAddOrUpdate(additions, updates, locker, newSS);
                } else if (loggedInId.equals(locker)) {
                    determineAddOrUpdate(additions, updates, locker, newSS);
                }  else {
                    ContributorLocks locks = cl.get(locker);
                    if (locks == null) {
                        locks = ScmDtoFactory.eINSTANCE.createContributorLocks();
                        locks.setContributor((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(locker, null));
                        cl.put(locker, locks);
                    }
                    locks.getVersionables().add(oldSS.getItem());
                }
            }
            if (!cl.isEmpty()) {
                Object componentName = rtc.fetchLatest(component).getName();
                String message = NLS.bind(Messages.getString("FinalizeStateSelectionsOperation.1"),  //$NON-NLS-1$
                        new Object[]{ workspace.getName(),componentName});
                ItemLockedInStreamException exception = new ItemLockedInStreamException(message);
                ComponentLocks compl = ScmDtoFactory.eINSTANCE.createComponentLocks();
                compl.setComponent(component);
                compl.getContributorLocks().addAll(cl.values());
                WorkspaceLocks wl = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
                wl.getComponentLocks().add(compl);
                wl.setWorkspace(workspace);
                exception.setData(wl);
                throw exception;
            }
            
        }
        // Captured before doReplace swaps the configuration, because updateConfiguration is given
        // the old one.
        final ConfigurationHandle oldConfig = rtc.getConfigForComponentEntry(componentEntry);
        
        
        final RepositoryRunnable doReplace = new RepositoryRunnable() {
            
            @Override
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException  { 
                // The historic entry is written from the entry as it was before the replace.
                rtc.createHistoricBasisEntry(wce, HistoricEntry.OperationKind.REPLACE_COMPONENT);

                if (!options.requireDetails()) {
                    // Without details, configuration delta computation is switched off on the
                    // context.
                    rtc.setComputeConfigurationDelta(false);
                }

                // sets index for the component entry
                replaceComponentEntry((ComponentEntry)wce, seedGN, BaselineUtils
                        .getBaseline(seedBasis, rtc),
                        true, seed.getSourceWorkspace(), rtc);

                IComponentHandle componentHandle = wce.getComponent();

                // Report entries for the ports cleared during preparation.
                if (shouldUpdateCurrentPortState[0]) {
                    result.getCurrentPatches().add(
                            IScmService.REMOVED_CURRENT_PATCH);
                }
                if (shouldUpdatePendingPortState[0]) {
                    result.getPendingPortChanges().getRemoved().add(componentHandle);
                }
                result.setOperationSource(seed.getSourceWorkspace());

                // Swaps the entry's configuration for the seed configuration and records the
                // changes in result.
                rtc.updateConfiguration(wce, seedConfiguration, oldConfig, options.mayFormBasis(), result, null);

                // Conflicts are reapplied on a fresh working copy, since updateConfiguration may
                // have produced a newer version of the entry.
                if (!existingConflicts.isEmpty()) {
                    ComponentEntry newEntry = rtc.getWorkingCopy(rtc.fetchLatest(wce),
                            HistoricEntry.OperationKind.REPLACE_COMPONENT);
                    adjustConfigurationForConflicts(rtc, newEntry, existingConflicts);
                }

                if (workspace.isStream()) {
                    // keep the locks held in the stream on the new configuration
                    ConfigurationHandle newConfig = rtc.getConfigForComponentEntry(rtc.fetchLatest(wce));
                    // The surviving locks gathered earlier are applied on top of the new
                    // configuration; deletions stays empty on this path.
                    rtc.addConfigurationChanges(newConfig, new IFinalizedStateSelections() {

                        public Collection<StateSelection> getModifications() {
                            return updates;
                        }

                        public Collection<StateSelection> getDeletions() {
                            return deletions;
                        }

                        public Collection<StateSelection> getAdditions() {
                            return additions;
                        }
                    });
                }
                
                // Every component delta in the report is stamped with the requested component
                // handle.
                for (Iterator iterator = result.getComponentDeltas().iterator(); iterator
                        .hasNext();) {
                    IComponentDeltaReport deltaReport = (IComponentDeltaReport) iterator
                            .next();
                    deltaReport.setComponent(component);
                }

                // workspace is the object fetched before the replace, so its time is the state
                // before.
                result.setStateBefore(workspace.getTime());
                result.getComponentStateSummariesBefore().add(beforeState);
                return null;
            }
        };

        // Set only for streams, before the advisors run outerRunnable.
        final IScmDeltaSource[] operands = new IScmDeltaSource[1];
        
        RepositoryRunnable outerRunnable = new RepositoryRunnable() {
            @Override
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                if (operands[0] != null) {
                    // only calculate the result delta if there is a delta source
                    OperationReportHelper.calculateDelta(operands[0], result, rtc);
                }
                // The delta is calculated before the replace itself executes.
                rtc.execute(doReplace, null);
                return null;
            }
        };
        
        if (workspace.isStream()) {
            // Streams compute a conditional delta for the replace-components operation id and pass
            // it, together with outerRunnable, to ProcessUtils.runAdvisorsFor under the deliver
            // operation id.
            operands[0] = DeltaHelper.getConditionalDeltaForReplace(workspace, component, deltaSrc,
                           Collections.
                              singleton("com.ibm.team.scm.server.modifyStream/modify/stream/components/replace"), rtc); //$NON-NLS-1$
            ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.deliver", workspace, operands[0], outerRunnable, rtc); //$NON-NLS-1$
        } else {
            // Workspaces skip the advisors; operands stays null, so no delta is calculated.
            outerRunnable.run(null);
        }
        return result;
    }

    /**
     * Carries a lock into the new configuration. The new selection is cloned with the old locker;
     * a null new state goes to additions and any other state goes to updates.
     */
    private static void determineAddOrUpdate(List<StateSelection> additions,
            List<StateSelection> updates, UUID locker, StateSelection newSS) {
        StateSelection ss = cloneSelection(newSS);
        ss.setLockedBy(locker);
        if (newSS.getState() == null) {
            additions.add(ss);
        } else {  
            updates.add(ss);
        }
    }

    /**
     * Copies item, lock, name, parent and state into a new selection that is marked as an
     * override.
     */
    private static StateSelection cloneSelection(StateSelection ss) {
        StateSelection clone = ScmFactory.eINSTANCE.createStateSelection();
        clone.setItem(ss.getItem());
        clone.setLockedBy(ss.getLockedBy());
        clone.setName(ss.getName());
        clone.setParent(ss.getParent());
        clone.setState(ss.getState());
        clone.setOverride(true);
        return clone;
    }

    /**
     * Returns false when the entry has no conflicts. Otherwise, a baseline request without force
     * is refused. In every other case, active change sets in the current node are closed and a
     * CLOSE_CHANGE_SET historic entry is written. true is returned so callers skip further
     * baseline or closing work.
     */
    private static boolean handleConflicts(
            ComponentEntry wce, boolean force, boolean isCreateBaseline,
            HistoricEntry.OperationKind kind, ScmTransactionContext stc )
            throws TeamRepositoryException {
        if (wce.getConflicts().isEmpty()) {
            return false;
        }
        if (!force && isCreateBaseline) {
            throw CONFLICTS_PROHIBIT.createException(NLS.bind(Messages.getString("WorkspaceUtils.7"), ComponentUtils.nameTag(wce.getComponent(), stc)), wce.getComponent()); //$NON-NLS-1$
        }
        
        String nodeHash = wce.getHistoryGraphNode();
        HistoryGraphNode node = stc.fetchHistoryGraphNode(nodeHash);
        if (node.containsActiveChangeSet()) {
            List<IChangeSetHandle> handles = stc.activeChangeSetHandles(nodeHash);
            List<ChangeSet> changeSets = stc.fetchLatest(handles);
            CloseChangeSetsOperation op = new CloseChangeSetsOperation(
                    wce.getWorkspace(), changeSets, stc, true, true, false, kind);
            op.run(null);
            stc.createHistoricBasisEntry(stc.fetchLatest(wce), HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
        }
        
        return true;
    }

    /**
     * Closes every active change set in the entry's current node and records a CLOSE_CHANGE_SET
     * historic entry; it does nothing when the node has none.
     */
    private static void closeOpenChangeSets(ComponentEntry wce, HistoricEntry.OperationKind kind, ScmTransactionContext stc) throws TeamRepositoryException {
        String currentNodeHash = wce.getHistoryGraphNode();
        HistoryGraphNode gn = stc.fetchHistoryGraphNode(currentNodeHash);
        if (gn.containsActiveChangeSet()) {
            List<IChangeSetHandle> handles = stc.activeChangeSetHandles(currentNodeHash);
            List<ChangeSet> changeSets = stc.fetchLatest(handles);
            CloseChangeSetsOperation op = new CloseChangeSetsOperation(
                    wce.getWorkspace(), changeSets, stc, true, true, false, kind);
            op.run(null);
            stc.createHistoricBasisEntry(stc.fetchLatest(wce), HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
        }     
    }

    /**
     * Makes a backup baseline before a replace or removal. It returns false without a baseline
     * when conflicts exist, or when the current node is already the basis's node. Unforced, an
     * active change set blocks it. Otherwise the baseline is created, named for replace or removal
     * and including the current node's active change sets, and true is returned.
     */
    private static boolean baselineForReplace(
            ComponentEntry wce, boolean force, HistoricEntry.OperationKind kind, boolean replace, ScmTransactionContext stc)
            throws TeamRepositoryException {
        if (handleConflicts(wce, force, true, kind, stc)) {
            return false;
        }
        
        String currentNodeHash = wce.getHistoryGraphNode();
        // The entry's basis is fetched, so a basis must be set.
        String baseHash = stc.fetchLatest(wce.getBasis()).getHistoryGraphNode();
        // Check if the current HGN is the current basis before making a
        // baseline
        if (baseHash.equals(currentNodeHash)) {
            return false;
        }
        
        if (!force) {
            HistoryGraphNode gn = stc.fetchHistoryGraphNode(currentNodeHash);
            if (gn.containsActiveChangeSet()) {
                throw ACTIVE_CHANGESETS_PROHIBIT.createException(NLS.bind(Messages.getString("WorkspaceUtils.8"), ComponentUtils.nameTag(wce.getComponent(), stc)), wce.getComponent()); //$NON-NLS-1$
            }
        }

        String baselineName = replace ? Messages.getString("WorkspaceUtils.9") : Messages //$NON-NLS-1$
                .getString("WorkspaceUtils.10"); //$NON-NLS-1$
        BaselineUtils.createBaseline(wce, baselineName, "", //$NON-NLS-1$
                true, false, false, stc.fetchLatest(stc.activeChangeSetHandles(currentNodeHash)), kind, stc);
        return true;
    }

    /**
     * Clears the entry's current change set when one is set, taking a working copy first if
     * needed; a missing entry is ignored.
     */
    public static void unsetCurrentChangeSets(Workspace workspace, IComponentHandle component, ScmTransactionContext rtc) throws TeamRepositoryException {
        ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        if (e != null && e.isSetCurrentChangeSet()) {
            if (!e.isWorkingCopy()) {
                // Obtains a working copy of the entry itself.
                e = (ComponentEntry)rtc.getWorkingCopy(e, HistoricEntry.OperationKind.UNSET_CURRENT);
            }
            e.setCurrentChangeSet(null);
        }
    }
    
    
    /**
     * Sentinel for no expected state. updateRefreshDataForComponent compares against it by
     * identity, and nothing is ever put into it.
     */
    private final static Map<UUID, ComponentStateSummary> NONE = new HashMap<UUID, ComponentStateSummary>();
    
    /**
     * Builds what a client needs to update its view of the workspace, or returns null when the
     * workspace no longer exists. Each readable entry adds component info unless the client's
     * expected summary for it still matches. Components the client knew but that were not visited
     * are reported as removed, and unreadable ones are tracked against the client's known list.
     * Active change sets are always gathered. With DELTA_PER_INVOCATION they are returned in full;
     * otherwise only the delta against the client's expected set is returned.
     */
    public static WorkspaceRefreshResult refresh(IWorkspaceHandle workspaceHandle,
            WorkspaceRefreshParameter expectedState,
            List<IComponentHandle> componentFilter,
            boolean calculateContributorState,
            final ScmTransactionContext rtc) throws TeamRepositoryException {
        
        if (rtc == null) {
            throw new IllegalArgumentException();
        }
        
        final WorkspaceRefreshResult result = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshResult();

        final Workspace workspace;
        try {
            workspace = rtc.fetchLatest(workspaceHandle);
        } catch (ItemNotFoundException ex) {
            return null;
        }
        
        rtc.addWorkspaceTimeDependency(workspace);
        
        final List<IChangeSetHandle> activeToFetch = new ArrayList<IChangeSetHandle>();
        final List<IComponentHandle> deletedComponents = new ArrayList<IComponentHandle>();
        final List<IComponentHandle> unreadableComponents = new ArrayList<IComponentHandle>();
        final Set<UUID> componentsVisited = new HashSet<UUID>();
        final Map<UUID, ComponentStateSummary> currentStates; 
        // Without an expected state, the NONE sentinel makes every entry report full info.
        if (expectedState == null) {
            currentStates = NONE;
        } else {
            currentStates = new HashMap<UUID, ComponentStateSummary>();
        }
        Set<UUID> componentsKnown = new HashSet<UUID>();
        // TreeSets ordered by item id, so handles match by id regardless of object identity.
        final Set<IComponentHandle> unreadableKnown = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
        final Set<IComponentHandle> unreadableRemoved = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
        if (expectedState != null) {
            List<ComponentStateSummary> s = expectedState.getCurrentComponents();
            for (ComponentStateSummary css : s) {
                currentStates.put(css.getComponent().getItemId(), css);
                componentsKnown.add(css.getComponent().getItemId());
            }
            unreadableKnown.addAll(expectedState.getUnreachableComponents());
        }

        if (componentFilter == null) {
            // not filtering on component
            final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            forEachWorkspaceComponentEntry(workspace, true, rtc, new IVisitComponentEntry() {

                public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
                    // A readable component that the client listed as unreachable is reported as
                    // reachable again.
                    if (validator.validateManagedItem(component)) {
                        updateRefreshDataForComponent(rtc, result, activeToFetch, wce, currentStates, componentsVisited);
                        if (unreadableKnown.contains(component)) {
                            unreadableRemoved.add(component);
                        }
                    } else {
                        // remove() returning true means the client already knew the component was
                        // unreadable; otherwise it is reported as newly unreachable.
                        if (!unreadableKnown.remove(component)) {
                            unreadableComponents.add(component);
                        }
                    }
                    return true;
                }
            });
            // Only readable components are marked visited, so a known component that has become
            // unreadable is listed as removed here too.
            componentsKnown.removeAll(componentsVisited);
            for (UUID left : componentsKnown) {
                deletedComponents.add((IComponentHandle) IComponent.ITEM_TYPE
                        .createItemHandle(left, null));
            }

        } else { // filtering on component
            // Fetch all the component entries for the componentFilter
            Collection<ComponentEntry> entries = findComponentEntriesForComponentsInWorkspace(
                    workspace, componentFilter, rtc);
            // With a filter, every filtered component that has no entry counts as removed, whether
            // or not the client knew it.
            Map<UUID, IComponentHandle> components = ConfigUtil
                    .tableForItems(componentFilter);
            final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            for (ComponentEntry e : entries) {
                IComponentHandle component = e.getComponent();
                if (!validator.validateManagedItem(rtc.fetchLatest(component))) {
                    if (!unreadableKnown.remove(component)) {
                        unreadableComponents.add(component);
                    }
                } else {
                    if (unreadableKnown.contains(component)) {
                        unreadableRemoved.add(component);
                    }
                    updateRefreshDataForComponent(rtc, result, activeToFetch, e, currentStates, componentsVisited);
                }
                // Unreadable components are taken out of the table as well, so they are not
                // counted as removed.
                components.remove(component.getItemId());
    
            }
            deletedComponents.addAll(components.values());
        }
        // components that were unreachable but no longer appear in the workspace -- remove from unreachable list
        for (IComponentHandle deleted : deletedComponents) {
            // unreadableKnown has already lost the components seen as unreadable again, so only
            // the ones still marked come through here.
            if (unreadableKnown.contains(deleted)) {
                unreadableRemoved.add(deleted);
            }
        }
        
        // Fetches all collected active change sets and keys them by id; the active state is
        // computed from this table.
        Map<UUID, IChangeSet> activeChangeSets = ConfigUtil
                .tableForItems(FetchUtil.fetchAllLatest(activeToFetch, rtc));

        result.setWorkspaceItemId(workspace.getItemId());
        result.setWorkspace(workspace); 
        result.getRemovedComponents().addAll(deletedComponents);
        result.getNewUnreachableComponents().addAll(unreadableComponents);
        result.getUnreachableComponentsRemoved().addAll(unreadableRemoved);
        // Compute active State
        long activeState = ConfigUtil.calculateActiveState(activeChangeSets
                .values());
        result.setActiveState(activeState);

        // Identity check against the constant: this mode returns all active change sets and no
        // delta.
        if (expectedState == IScmService.DELTA_PER_INVOCATION) {
            // Clients not below the CLIENT_CONFIG_403 level receive state handles; older clients
            // receive full change sets.
            if (!CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_403)) {
                for (IChangeSet cs : activeChangeSets.values()) {
                    result.getActiveChangeSetHandles().add(
                            (IChangeSetHandle) cs.getStateHandle());
                }
            } else {
                result.getActiveChangeSets().addAll(activeChangeSets.values());
            }
            if (calculateContributorState) {
                result.setContributorState(ContributorUtils.getContributorState(expectedState, rtc));
            }            
            return result;
        }

        // A delta is sent when the client's active state is 0 or differs from the current one.
        // When the two match, no active change set data is returned.
        if (expectedState.getActiveState() == 0
            || expectedState.getActiveState() != activeState) {
            Map<UUID, IChangeSetHandle> expectedActiveChangeSets = ConfigUtil
                .tableForItems(expectedState.getActiveChangeSets());
            createDeltasForChangeSets(activeChangeSets, expectedActiveChangeSets,
                    result.getActiveRemoved(), result.getActiveChangeSets(), result.getActiveChangeSetHandles());
        }

        if (calculateContributorState) {
            result.setContributorState(ContributorUtils.getContributorState(expectedState, rtc));
        }
        
        return result;
    }
    
    
    /*
     * Computes the delta between the active change sets the caller expects and the actual ones.
     * The removed change sets are provided directly in the removed list, whereas the updated change
     * sets (including added change sets) are given as full change sets, or as state handles when
     * they have more than one change and the client is not in compatibility mode.
     */
    private static void createDeltasForChangeSets(Map<UUID, IChangeSet> actualChangeSets,
            Map<UUID, IChangeSetHandle> expectedChangeSets, List<IChangeSetHandle> removed,
            List<IChangeSet> updates, List<IChangeSetHandle> activeHandles) {
        // Compatibility mode applies to clients below CLIENT_CONFIG_403, and they always receive
        // full change sets.
        boolean compatibilityMode = CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_403);
        
        // Expected change sets that are no longer active go to removed. Those still active go to
        // updates or handles when the client's handle has no state id or a different one. For
        // example, if the client expects A and B and A is now at another state with 3 changes, B
        // is removed and A's state handle is sent.
        for (Entry<UUID, IChangeSetHandle> e : expectedChangeSets.entrySet()) {
            UUID changeSetId = e.getKey();
            IChangeSetHandle expected = e.getValue();
            IChangeSet actual = actualChangeSets.get(changeSetId);
            if (actual == null) {
                removed.add(expected);
            } else {
                if (!expected.hasStateId() || !expected.sameStateId(actual)) {
                    if (!compatibilityMode && actual.changes().size() > 1) {
                        activeHandles.add((IChangeSetHandle)actual.getStateHandle());
                    } else {
                        updates.add(actual);
                    }
                }
            }
        }       
        // Drops the ids the client already knew, leaving only new active change sets; this changes
        // the caller's map.
        actualChangeSets.keySet().removeAll(expectedChangeSets.keySet());
        
        // New change sets with at most one change are sent whole and larger ones as state handles;
        // a new set with 1 change goes to updates, and one with 4 changes goes to activeHandles.
        if (!compatibilityMode) {
            for (IChangeSet cs : actualChangeSets.values()) {
                if (cs.changes().size() <= 1) {
                    updates.add(cs);
                } else {
                    activeHandles.add((IChangeSetHandle)cs.getStateHandle());
                }
            }
        } else {
            // just add them all
            updates.addAll(actualChangeSets.values());
        }
        
    }
    
    /**
     * Returns the first flow for the component, or null if the workspace has none for it.
     */
    public static ComponentFlow getComponentFlow(Workspace workspace, IComponentHandle component) {
        if (workspace == null) {
            throw new IllegalArgumentException();
        }
        if (component == null) {
            throw new IllegalArgumentException();
        }
        for (Iterator iterator = workspace.getCurrentComponentFlows().iterator(); iterator
                .hasNext();) {
            ComponentFlow f = (ComponentFlow) iterator.next();
            if (f.getComponent().sameItemId(component))
                return f;
        }            
        return null;
    }


    /**
     * Marks the component visited and adds its active change set handles to the fetch list. When
     * the client sent an expected summary for the component, full info and the current port are
     * added only if any of the five states differ; otherwise only a time dependency is recorded. A
     * component with no expected summary, or a refresh with no expected state, always gets full
     * info.
     */
    private static void updateRefreshDataForComponent(ScmTransactionContext rtc,
            final WorkspaceRefreshResult result, final List<IChangeSetHandle> activeToFetch,
            ComponentEntry wce, Map<UUID, ComponentStateSummary> expectedStateMapping,
            Set<UUID> componentsVisited) throws TeamRepositoryException {
        
        componentsVisited.add(wce.getComponent().getItemId());
        
        // Add the component change sets to the change set info
        activeToFetch.addAll(HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode()));
        
        if (expectedStateMapping != NONE) {
            // The expected state is provided. First, find the matching
            // componentState summary for the component
            ComponentStateSummary s = expectedStateMapping.get(wce.getComponent().getItemId());
            
            // Does the mapping exist ?
            if (s != null) {
                // Since the mapping exists then we can use the component's states
                // to determine if this component needs to be updated or not
                if (
                        wce.getChangeHistoryState() != s.getChangeHistoryState() ||
                        wce.getConfigurationState() != s.getConfigurationState() || 
                        wce.getLockState() != s.getLockState() ||
                        wce.getCurrentPatchState() != s.getCurrentPatchState() ||
                        wce.getAcceptQueueState() != s.getAcceptQueueState()) {

                    // The states differ, so the refresh result must include a full
                    // state report for this component
                    addComponentInfoToRefreshResult(result, wce, rtc);
                    
                    // The current port is included next to the info when one exists.
                    ICurrentPatch currentPort = (ICurrentPatch)rtc.fetchCurrentPort(wce.getWorkspace(), wce.getComponent());
                    if (currentPort != null)
                        result.getCurrentPatches().add(currentPort);
                } else {
                    // An unchanged component still registers a time dependency.
                    rtc.addChangeHistoryTimeDependency(wce);
                    // The sync has not changed for this component so no state for this component will be included
                    // in the result
                }
                
                return;
            } 
        }
        
        addComponentInfoToRefreshResult(result, wce, rtc);
        
        ICurrentPatch currentPort = (ICurrentPatch)rtc.fetchCurrentPort(wce.getWorkspace(), wce.getComponent());
        if (currentPort != null)
            result.getCurrentPatches().add(currentPort);
    }

    /**
     * Copies the entry's states and delivery data into a ComponentInfo, adds conflict reports when
     * conflicts exist, and records the entry as a time dependency.
     */
    private static void addComponentInfoToRefreshResult(
            WorkspaceRefreshResult result, ComponentEntry wce,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        ComponentInfo info = ScmDtoFactory.eINSTANCE.createComponentInfo();

        // Populate the current state for this component

        info.setBasis(wce.getBasis());
        info.setChangehistory(wce.getChangehistory());
        info.setChangeHistoryState(wce.getChangeHistoryState());
        info.setLockState(wce.getLockState());
        info.setComponent(wce.getComponent());
        info.setConfigurationState(wce.getConfigurationState());
        info.setDeliveredBy(wce.getDeliveredBy());
        info.setDeliveryDate(wce.getDeliveryDate());
        // The info carries the index minus one, so an entry added at index 1 reports 0.
        info.setIndex(wce.getIndex() - 1);
        info.setCurrentChangeSet(wce.getCurrentChangeSet());
        info.setCurrentPatchState(wce.getCurrentPatchState());
        info.setAcceptQueueState(wce.getAcceptQueueState());
        info.setAcceptQueueSize(wce.getAcceptQueueSize());
        
        if (!wce.getConflicts().isEmpty()) {
            // compute item conflict reports for last calculated divergent file
            // states
            Collection<IItemConflictReport> itemConflictReports = ConflictUtils.createItemConflictReports(wce.getConflicts(), wce.getComponent());
            info.getConflicts().addAll(itemConflictReports);
        }
        result.getComponents().add(info);
        rtc.addChangeHistoryTimeDependency(wce);
    }

    /**
     * Deletes the workspace and everything attached to it. If the caller cannot read the
     * workspace, a PermissionDeniedException is thrown, with the message chosen by whether it is a
     * stream. Each entry then has its active change sets closed and is deleted along with its
     * pending ports, current port and configuration. After that, folder baseline map entries are
     * deleted, stream listeners are notified, and the workspace item itself is deleted.
     */
    public static void deleteWorkspace(final IWorkspaceHandle workspaceHandle,
            final ScmTransactionContext rtc) throws TeamRepositoryException, PermissionDeniedException {

        final Workspace ws = rtc.fetchLatest(workspaceHandle);
        
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        if (!validator.validateManagedItem(ws)) {
            if (ws.isStream()) {
                throw new PermissionDeniedException(NLS.bind(
                        Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
                        new Object[]{ rtc.getLoggedInContributor().getName(), ws.getName()}));
            }
            throw new PermissionDeniedException(NLS.bind(
                    Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
                    new Object[]{ rtc.getLoggedInContributor().getName(), ws.getName()}));

        }
        forEachWorkspaceComponentEntry(ws, false, rtc,
                new IVisitComponentEntry() {

            public boolean visit(ComponentEntry wce, Component component)
                    throws TeamRepositoryException {
                // Active change sets of the entry's current node are closed before the entry is
                // removed.
                List<IChangeSetHandle> actives = HistoryGraphUtil
                        .activeChangeSetHandles(rtc, wce
                                .getHistoryGraphNode());
                if (!actives.isEmpty()) {
                    int size = actives.size();
                    // More than 2048 active sets are fetched in slices of 2048 plus a tail. 5000
                    // gives 0-2048, 2048-4096 and 4096-5000, while exactly 4096 gives two slices
                    // and no tail.
                    if (size > 2048) {
                        List<ChangeSet> allElements = new ArrayList(size);
                        int fromIndex = 0;
                        int toIndex = 2048;
                        while (toIndex <= size) {
                            List<ChangeSet> a = rtc.fetchLatest(
                                    actives.subList(fromIndex, toIndex));
                            allElements.addAll(a);
                            fromIndex = toIndex;
                            toIndex = fromIndex + 2048;
                        }
                        if (fromIndex < size) {
                            List<ChangeSet> a = rtc.fetchLatest(
                                    actives.subList(fromIndex, size));
                            allElements.addAll(a);
                        }
                        CloseChangeSetsOperation op = new CloseChangeSetsOperation(
                                workspaceHandle, allElements, rtc, true,
                                true, false, HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
                        op.run(null);
                    } else {
                        // Up to 2048 sets are fetched at once, and this operation runs with port
                        // checks turned off.
                        List<ChangeSet> a = rtc.fetchLatest(actives);
                        CloseChangeSetsOperation op = new CloseChangeSetsOperation(
                                workspaceHandle, a, rtc, true,
                                true, false, HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
                        op.setCheckPorts(false);
                        op.run(null);
                    }
                }

                // A REMOVE_COMPONENT working copy is taken before deletion.
                wce = rtc.getWorkingCopy(wce, HistoricEntry.OperationKind.REMOVE_COMPONENT);
                    
                // The configuration handle is read while the entry still exists and is deleted
                // last.
                ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(wce);
                rtc.delete(wce);
                AcceptQueueHelper helper = new AcceptQueueHelper(rtc);
                // After deletion, wce is only read for its component.
                helper.deletePendingPorts(workspaceHandle.getItemId(), wce.getComponent().getItemId());
                CurrentPatchHelper currentPortHelper = new CurrentPatchHelper(rtc);
                CurrentPatchHelper.CurrentPortData currentPort =
                        currentPortHelper.fetchCurrentPort(workspaceHandle.getItemId(), wce.getComponent().getItemId());
                if (currentPort != null) {
                    currentPortHelper.deleteCurrentPort(workspaceHandle.getItemId(), wce.getComponent().getItemId());
                    rtc.cacheCurrentPort(workspaceHandle, wce.getComponent(), null);
                }
                
                rtc.delete(configHandle);
                return true;
            }
        });
        
        // delete foldersBaseLineMap
        FoldersBaselineMapUtility.deleteAllEntries(rtc, ws);
        if (ws.isStream()) {
            // notify listeners that the stream is deleted
            ScmChangeEventUtils.notifyPostDeleteStream(rtc, ws);
        }
        rtc.delete(ws);
    }

    /**
     * Hands the conflicts exception factory to other classes.
     */
    public static IExceptionFactory getConflictExceptionFactory() {
        return CONFLICTS_PROHIBIT;
    }

    /**
     * Brings the workspace-component pair cache in line with the entry ids in the lock result.
     * Only keys that are already cached are touched. A cached null or a different id is replaced
     * within the transaction, absent keys stay unpopulated, and a cancelled future is retried.
     */
    public static void validateCachedComponentEntries(ScmTransactionContext rtc,
            WorkspaceComponentLockResult workspaceComponentLockResult) throws TeamRepositoryException {

        ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) rtc
                .service(IComponentMetadataProviderManagerService.class)
                .getProviderForPackage("com.ibm.team.scm");

        ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> workspaceComponentToComponentEntryCache = 
                scmProvider.getWorkspaceComponentToComponentEntryCache();
        

        ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class).getCurrentTransactionStatus();

        for (ItemId<IWorkspace> workspaceId : workspaceComponentLockResult.getAffectedWorkspaces()) {

            for (ItemId<IComponent> componentId : workspaceComponentLockResult.getAffectedComponents(workspaceId)) {

                ItemId<ComponentEntry> componentEntryId = workspaceComponentLockResult
                        .getComponentEntryId(workspaceId, componentId);

                if (componentEntryId != null) {
                    while (true) {
                        WorkspaceComponentPair key = new WorkspaceComponentPair(workspaceId
                                .getItemUUID(), componentId.getItemUUID());
                        IFutureValue<UUID> f = workspaceComponentToComponentEntryCache
                                .getIfPresent(key, txnStatus);
                        if (f == null) {
                            break; // nothing cached for this key
                        } else {
                            try {
                                UUID componentEntryUUID = f.get();
                                if ((componentEntryUUID == null)
                                        || !componentEntryUUID.equals(componentEntryId.getItemUUID())) {
                                    workspaceComponentToComponentEntryCache.replaceInTxn(
                                            key, componentEntryId.getItemUUID(), txnStatus);
                                }
                                break;
                            } catch (CancellationException ex) {
                                continue;
                            } catch (InterruptedException ex) {
                                throw new InternalRepositoryException(ex);
                            }
                        }
                    }
                }
            }
        }
    }
    
    // orders the map's entries by component name
    public static LinkedHashMap<UUID, ConfigurationHandle> reOrderMap(List<Component> componentsList, Map<UUID, ConfigurationHandle> componentIdToConfigurationMap) {
        // Sorts componentsList in place by name using a Collator for the default locale, so the
        // caller's list order changes.
        LinkedHashMap<UUID, ConfigurationHandle> insertionOrderMap = new LinkedHashMap<UUID, ConfigurationHandle>();
        Comparator<Component> comparator = new Comparator<Component>() {
            Collator fCollator = Collator.getInstance();

            @Override
            public int compare(Component c1, Component c2) {
                return fCollator.compare(c1.getName(), c2.getName());
            }
        };
        Collections.sort(componentsList, comparator);
        // Keeps only components that have a configuration in the map. Map entries whose ids are
        // not in the list are dropped, and the LinkedHashMap keeps the sorted order.
        for (Component c : componentsList) {
            if (componentIdToConfigurationMap.containsKey(c.getItemId())) {
                insertionOrderMap.put(c.getItemId(), componentIdToConfigurationMap.get(c.getItemId()));
            }
        }
        
        return insertionOrderMap;
    }
    
}
