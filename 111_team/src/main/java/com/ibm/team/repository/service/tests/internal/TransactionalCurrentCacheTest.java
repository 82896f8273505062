/*
 * Exercises TransactionalCurrentStateCache under concurrency. In the first test, a worker thread
 * keeps saving a contributor and replacing its cache entry, each time in a new transaction.
 * Meanwhile the test thread bulk-fetches 10000 handles to that item in its own transaction. In the
 * second test, a two-party CyclicBarrier orders the steps: the worker replaces inside an open
 * transaction, the test thread calls getIfPresent with no transaction and expects null, and only
 * then may the worker commit. Workers run under a context duplicated from the test thread and
 * restore their previous context afterwards. Their errors go into a one-element array that the
 * test rethrows after join.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.internal.tests.distributed.TestableDistributedOperationService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalCurrentStateCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalStateCache;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionalCurrentCacheTest extends AbstractRepositoryServiceTest {

    public TransactionalCurrentCacheTest(String name) {
        super(name);
    }

    public void testMultiFetchAndUpdateAtSameTime() throws Throwable {
        runMultiFetchAndUpdateAtSameTime();
    }

    /**
     * The worker and the test thread share one currentCache, built over one stateCache, so
     * replacements race with the bulk get on the same instance.
     */
    private void runMultiFetchAndUpdateAtSameTime() throws TeamRepositoryException, InterruptedException, Throwable {
        // Create different services
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        ICounterService counter = getService(ICounterService.class);
        // The distributed-operation service passed to the caches is an in-memory test instance
        // rather than a registered service.
        IDistributedOperationService testableDistributedOperationService = TestableDistributedOperationService.createInMemoryService(false);
        final IContributor contrib = getNewContrib();

        final TransactionalStateCache stateCache = new TransactionalStateCache(cmpms, counter, false);

        final TransactionalCurrentStateCache currentCache =
            new TransactionalCurrentStateCache(cmpms, counter, testableDistributedOperationService, stateCache);

        // Captured on the test thread so the worker can install the same service context before it
        // calls getService or runs transactions.
        final TeamServiceContext context = TeamServiceContext.duplicateContext();

        // Set once the bulk get returns. The worker checks it before each transaction, so it may
        // finish one more iteration after the flag is set.
        final AtomicBoolean done = new AtomicBoolean(false);
        // Runnable.run cannot throw checked exceptions, so the worker records any Throwable here,
        // and the test thread rethrows it after join.
        final Throwable[] throwable = new Throwable[1];

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                TeamServiceContext saved = TeamServiceContext.setCurrent(context);
                try {
                    // Holds the latest saved contributor, so each iteration edits the copy
                    // returned by the previous save.
                    final IContributor[] localContrib = new IContributor[] {contrib};
                    while(!done.get()) {

                        ((IInternalTransactionService)getService(IInternalTransactionService.class)).runInTransaction(false, new IRepositoryRunnable<Object>() {
                            @Override
                            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                                // simulate change descriptions that have an effect on the given object
                                localContrib[0] = (IContributor) localContrib[0].getWorkingCopy();
                                // A fresh UUID name makes every save a real change to the item.
                                localContrib[0].setName(UUID.generate().getUuidValue());
                                // Each iteration runs in its own transaction, which is what makes
                                // the worker race against the bulk get.
                                localContrib[0] = getContributorService().saveContributor(localContrib[0]);

                                // replace the current data of the tx cache (this should evict the state)
                                currentCache.replace((ManagedItem)localContrib[0],
                                    RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());

                                return null;
                            }
                        });
                    }
                } catch (Throwable e) {
                    throwable[0] = e;
                } finally {
                    TeamServiceContext.setCurrent(saved);
                }
            }
        });
        thread.start();

        // 10000 handles to the same contributor make the get run long enough to overlap many
        // worker replacements.
        final Collection<IManagedItemHandle> handles = new ArrayList<IManagedItemHandle>(10000);
        for(int i=0; i<10000; i++) {
            handles.add((IManagedItemHandle)contrib.getItemHandle());
        }

        getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Object>() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ITransactionStatus status = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                currentCache.get(handles, mediator.getConnectionProvider(), status, true);
                return null;
            }
        });

        // The worker may still be inside a transaction, so join waits for it to finish that
        // iteration.
        done.getAndSet(true);

        thread.join();
        // Rethrowing here fails the test with the worker's own error instead of passing silently.
        if (throwable[0] != null) {
            throw throwable[0];
        }
    }

    /**
     * Tests that {@link TransactionalCurrentStateCache#replace(ManagedItem, ITransactionStatus)} interacts properly with
     * {@link TransactionalCurrentStateCache#getIfPresent(com.ibm.team.repository.common.IManagedItemHandle, ITransactionStatus, boolean)}
     * when not in a transaction.
     * <p>
     * {@link TransactionalStateCache#getIfPresent(com.ibm.team.repository.common.IManagedItemHandle, ITransactionStatus, boolean)} and
     * {@link TransactionalStateCache#replace(ManagedItem, ITransactionStatus)}  do not support being called without an active transaction because
     * they rely on the current transaction status. Test that {@link TransactionalCurrentStateCache#getIfPresent} returns null when not in a
     * transaction even when concurrent with {@link TransactionalCurrentStateCache#replace}.
     * </p>
     */
    public void testReplaceAndGetWithoutTxnInParallel() throws Throwable {
        // Create different services
        final IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        final ICounterService counter = getService(ICounterService.class);
        final IDistributedOperationService testableDistributedOperationService = TestableDistributedOperationService.createInMemoryService(false);
        final IContributor contrib = getNewContrib();

        final TeamServiceContext context = TeamServiceContext.duplicateContext();

        // Two parties, worker and test thread. Each side awaits twice: once when replace is done,
        // and once after getIfPresent has returned.
        final CyclicBarrier barrier = new CyclicBarrier(2);
        final Throwable[] throwable = new Throwable[1];

        // Start a thread updating the cache
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                TeamServiceContext saved = TeamServiceContext.setCurrent(context);
                try {
                    ((IInternalTransactionService)getService(IInternalTransactionService.class))
                        .runInTransaction(false, new IRepositoryRunnable(){

                            @Override
                            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                                // These caches live only inside the worker's transaction and are
                                // separate from the ones the test thread builds below.
                                final TransactionalStateCache stateCache = new TransactionalStateCache(cmpms, counter, false);

                                final TransactionalCurrentStateCache currentCache =
                                    new TransactionalCurrentStateCache(cmpms, counter, testableDistributedOperationService,
                                        stateCache);

                                try {
                                    // The await sits in a finally block, so the test thread is
                                    // still released if saving or replacing fails, instead of
                                    // blocking forever.
                                    try {
                                        try {
                                            // simulate change descriptions that have an effect on the given object
                                            IContributor newContrib = (IContributor) contrib.getWorkingCopy();
                                            newContrib.setName(UUID.generate().getUuidValue());
                                            newContrib = getContributorService().saveContributor(newContrib);

                                            // replace the current data of the tx cache (this should evict the state)
                                            currentCache.replace((ManagedItem)newContrib,
                                                RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());
                                        } finally {
                                            // wait for getIfPresent to be called
                                            // outside of a transaction
                                            barrier.await();
                                        }
                                    } finally {
                                        // prevent committing until fetch operation
                                        // has returned
                                        barrier.await();

                                    }
                                    // Reached only after the second await, so the transaction
                                    // commits only after the test thread's getIfPresent has
                                    // returned.
                                    return null;
                                } catch (Throwable t) {
                                    // Wrapping every Throwable, including barrier interruptions,
                                    // lets it leave runInTransaction as a TeamRepositoryException,
                                    // which the catch below records.
                                    throw new TeamRepositoryException(t);
                                }
                            }});
                } catch (Throwable e) {
                    throwable[0] = e;
                } finally {
                    TeamServiceContext.setCurrent(saved);
                }
            }
        });
        // After starting the worker, the test thread waits at the barrier until the worker's
        // replace has run inside its open transaction.
        thread.start();

        // Wait for replace to be called
        barrier.await();

        // Create the "current" cache geting ready to ask it for the contributor
        final TransactionalStateCache stateCache = new TransactionalStateCache(cmpms, counter, false);

        // Built outside any transaction. The getIfPresent call below passes a null status because
        // this thread has no active transaction.
        final TransactionalCurrentStateCache currentCache =
            new TransactionalCurrentStateCache(cmpms, counter, testableDistributedOperationService, stateCache);

        // Get should not find anything, TeamRepositoryTransactionalService
        // should commit the transaction as soon as barrier.await has returned
        IManagedItem managedItem = (IManagedItem)currentCache.getIfPresent(contrib, null, true);

        // let the writing thread commit the transaction
        barrier.await();

        // The assertion runs only after the second await has released the worker, so a failure
        // here cannot leave the worker blocked at the barrier.
        assertNull("Contributor", managedItem);
        thread.join();
        // A worker failure, such as an exception wrapped at the barrier, is rethrown only after
        // the null assertion has passed.
        if (throwable[0] != null) {
            throw throwable[0];
        }
    }
}
