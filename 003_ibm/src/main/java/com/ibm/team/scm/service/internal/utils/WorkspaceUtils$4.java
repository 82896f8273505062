/*
 * Collects, inside a repository transaction, the component entry handles that tie one workspace to
 * each given component. A visitor over the pending changes runs first and receives the shared
 * deletions map, the component id set and the result list. Each id is then looked up through the
 * two SCM caches. Any ids still unresolved are fetched in batches from the workspace-component
 * cache until every pair yields an answer. This class never adds an entry id found in deletions,
 * so entries removed earlier in the same transaction are left out.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.WorkspaceComponentPair;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class WorkspaceUtils$4 implements IRepositoryRunnable<ArrayList<ComponentEntryHandle>> {
    
    /**
     * Raw collection that run casts to IComponentHandle elements; it is only read, never changed.
     */
    private final Collection components;
    private final IWorkspaceHandle ws;
    private final IServerQueryService svc;
    private final IInternalTransactionService internalTxSvc;
    private final IComponentMetadataProviderManagerService cmpms;
    private final ITransactionService txnSvc;
    
    WorkspaceUtils$4(Collection components, IComponentMetadataProviderManagerService cmpms, IWorkspaceHandle ws, IInternalTransactionService internalTxSvc, IServerQueryService svc,
            ITransactionService txnSvc) {
        this.components = components;
        this.cmpms = cmpms;
        this.ws = ws;
        this.internalTxSvc = internalTxSvc;
        this.svc = svc;
        this.txnSvc = txnSvc;
    }

    @Override
    public ArrayList<ComponentEntryHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        final ArrayList<ComponentEntryHandle> result = new ArrayList<ComponentEntryHandle>(components.size());
        final Map<UUID, ComponentEntry> deletions = new HashMap<UUID, ComponentEntry>();
        // A capacity of four thirds of the count keeps the default load factor from forcing a
        // rehash. For 6 components the capacity is 8 and the resize threshold is 6, so all ids
        // fit.
        final HashSet<UUID> compIds = new HashSet<UUID>(components.size() * 4 / 3);
        // Duplicate components collapse into one id, so each component is looked up once however
        // often it appears.
        for (IComponentHandle ch : (Collection<IComponentHandle>) components) {
            compIds.add(ch.getItemId());
        }

        // Account for component entries removed in the pending transaction
        txMediator.visitPendingChanges(new WorkspaceUtils$4$1(this, deletions, ws, compIds, result));

        ScmVerticalMetadataProvider2 scmProvider =
                (ScmVerticalMetadataProvider2) cmpms.getProviderForPackage("com.ibm.team.scm");
        ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> workspaceToComponentEntriesCache =
                scmProvider.getWorkspaceToComponentEntriesCache();
        ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> workspaceComponentToComponentEntryCache =
                scmProvider.getWorkspaceComponentToComponentEntryCache();
        UUID wsId = ws.getItemId();
        // The mediator must be the relational implementation; any other mediator makes this cast
        // throw ClassCastException.
        RdbRepositoryDataMediator rdb = (RdbRepositoryDataMediator) txMediator;
        ScmFactory factory = ScmFactory.eINSTANCE;
        ITransactionStatus txnStatus = internalTxSvc.getCurrentTransactionStatus();
        
        // An explicit iterator lets resolved ids be removed during the loop, leaving in compIds
        // only those the lookup could not resolve.
        for (Iterator<UUID> it = compIds.iterator(); it.hasNext();) {
            UUID cmpId = it.next();
            UUID componentEntryHandleId =
                    WorkspaceUtils.lookupComponentEntryHandle(wsId, cmpId, workspaceToComponentEntriesCache,
                            workspaceComponentToComponentEntryCache, txnStatus, rdb);
            if (componentEntryHandleId != null) {
                it.remove();
                // A resolved entry still counts as absent when the pending transaction deleted it.
                if (!deletions.containsKey(componentEntryHandleId)) {
                    ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                    ceh.setItemId(componentEntryHandleId);
                    result.add(ceh);
                }
            }
        }
        // Only unresolved components reach the batch query. If every lookup succeeded, the set is
        // empty and the loop below never runs.
        HashSet<WorkspaceComponentPair> missing = new HashSet<WorkspaceComponentPair>(compIds.size() * 4 / 3);
        for (UUID cmpId : compIds) {
            missing.add(new WorkspaceComponentPair(wsId, cmpId));
        }
        // A pair leaves the set only when its future completes. A cancelled future keeps its pair,
        // and the next pass asks the cache for it again.
        while (!missing.isEmpty()) {
            List<Future<UUID>> cmps =
                    workspaceComponentToComponentEntryCache.get(missing, new CacheQueryContext(svc, txnSvc), txnStatus);
            // Futures are matched to pairs by position, so this relies on the cache returning one
            // future per pair, in the set's iteration order.
            Iterator<WorkspaceComponentPair> pairIt = missing.iterator();
            for (Future<UUID> f : cmps) {
                pairIt.next();
                try {
                    UUID id = f.get();
                    // A completed future removes its pair even when it yields null, which means
                    // the workspace has no entry for that component and nothing is added.
                    pairIt.remove();
                    if ((id != null) && !deletions.containsKey(id)) {
                        ComponentEntryHandle ceh = factory.createComponentEntryHandle();
                        ceh.setItemId(id);
                        result.add(ceh);
                    }
                } catch (CancellationException e) {// ignore and retry
                } catch (InterruptedException e) {
                    // An interrupt ends the whole lookup rather than retrying.
                    throw new TeamRepositoryException(e);
                } catch (ExecutionException e) {
                    // The cause is rethrown by type. TeamRepositoryException and unchecked
                    // throwables reach the caller unchanged, while any other checked cause, which
                    // run cannot declare, is wrapped in UndeclaredThrowableException.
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
        return result;
    }
}
