/*
 * Hands out data mediators from a bounded pool built on AbstractPool, with a size limit and wait
 * time fixed at construction. Every mediator it creates shares the same two transactional state
 * caches, which are built once in the constructor. Callers borrow with getMediator and hand back
 * with releaseMediator, or with discardMediator to drop the mediator entirely. After deactivate,
 * no new mediators can be created, and mediators returned later are discarded rather than pooled.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.util.PerformanceDataCollector;

/**
 * A pool of data mediators.
 */
public class RdbMediatorPool extends AbstractPool {

    private static final String RDB_MEDIATOR_POOL_NAME = "RDB mediator pool";

    static final String TIME_OUT_MSG = Messages.getServerString("RdbMediatorPool.timeOutOccurred"); //$NON-NLS-1$

    static final String NOT_ACTIVE_MSG = Messages.getServerString("RdbMediatorPool.notActive"); //$NON-NLS-1$

    private TransactionalCurrentStateCache currentCache;

    private TransactionalStateCache stateCache;

    private PerformanceDataCollector pdc;

    private IComponentMetadataProviderManagerService cmpms;

    /**
     * Read without a lock in createEntry and releaseMediator, and written only inside deactivate's
     * synchronized block; volatile makes the write visible to those unlocked readers.
     */
    private volatile boolean active = true;

    public RdbMediatorPool(IComponentMetadataProviderManagerService cmpms, int maxEntires, int maxWaitMs, ICounterService counterService,
            IDistributedOperationService distributedOperationService) throws TeamRepositoryException {
        super(maxEntires, maxWaitMs, RDB_MEDIATOR_POOL_NAME);
        this.cmpms = cmpms;
        currentCache = new TransactionalCurrentStateCache(cmpms, counterService, distributedOperationService);
        stateCache = new TransactionalStateCache(cmpms, counterService);
    }

    /** Deactivate the mediator pool. Existing entries will be discarded when released */
    void deactivate() {
        // The check and the flush run under one lock, so only the first of several concurrent
        // calls flushes the pool; later calls return at once.
        synchronized (this) {
            if (!active) {
                return;
            }
            active = false;
            super.flushAll();
        }
    }

    @Override
    protected Object createEntry() throws TeamRepositoryException {
        // Once the pool is deactivated, no new mediator is built; the exception message names this
        // class.
        if (!active) {
            String name = RdbMediatorPool.class.getCanonicalName();
            String msg = NLS.bind(NOT_ACTIVE_MSG, name);
            throw new TeamRepositoryException(msg);
        }
        // Every mediator gets the same metadata service and the same two caches, so state cached
        // through one mediator is visible through all of them.
        IRdbRepositoryDataMediator m = new RdbRepositoryDataMediator(cmpms, currentCache, stateCache);
        if (pdc != null) {
            m = (IRdbRepositoryDataMediator) pdc.wrapObject(m);
        }
        return m;
    }

    public IRdbRepositoryDataMediator getMediator() throws TeamRepositoryException {
        // A null entry from the pool is reported as a timeout, so callers of this method never
        // receive null.
        IRdbRepositoryDataMediator m = ((IRdbRepositoryDataMediator) super.getEntry());
        if (m == null) {
            throw new TeamRepositoryException(TIME_OUT_MSG);
        }
        return m;
    }

    public void releaseMediator(IRdbRepositoryDataMediator mediator) throws InternalRepositoryException {
        // After deactivation, mediators borrowed earlier are discarded instead of going back into
        // the flushed pool.
        if (active) {
            super.releaseEntry(mediator);
        } else {
            discardMediator(mediator);
        }
    }

    public void discardMediator(IRdbRepositoryDataMediator mediator) throws InternalRepositoryException {
        // Clearing the transaction connection first means the discarded mediator no longer holds
        // it.
        mediator.setTxConnection(null); // Release the connection
        super.discardEntry(mediator);
    }

    public IComponentMetadataProviderManagerService getMetadataProviderManagerService() {
        return cmpms;
    }

}
