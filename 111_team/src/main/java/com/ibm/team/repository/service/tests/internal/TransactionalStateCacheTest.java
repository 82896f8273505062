/*
 * Tests the transactional state cache and the current-state cache that wraps it against a live
 * repository database. Each test builds its own cache instances from the component metadata and
 * counter services, then drives them inside a transaction or deferred-connection callback that
 * supplies the connection provider a cache get reads through. Most tests pass a
 * FakeTransactionStatus as the transaction status and some call txnDone(true) on it once their
 * work is done. The tests cover eviction on delete, lookups through two separate cache pairs,
 * rollback after a read-uncommitted fetch, status-dependent visibility and copy mutability.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionProvider;
import com.ibm.team.repository.service.internal.rdb.IDeferredConnectionProvider;
import com.ibm.team.repository.service.internal.rdb.IDeferredConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalCurrentStateCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalStateCache;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.tests.internal.cache.FakeTransactionStatus;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.sql.Timestamp;
import java.util.concurrent.CountDownLatch;

public class TransactionalStateCacheTest extends AbstractRepositoryServiceTest {

	public TransactionalStateCacheTest(String name) {
		super(name);
	}
	
	/**
	 * Fetches through the cache and checks the cached state matches the contributor, then deletes
	 * the cache entry and the stored contributor, so the second get must return null instead of
	 * the earlier cached state.
	 */
	public void testDelete() throws TeamRepositoryException {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		ICounterService counter = getService(ICounterService.class);
		final ILogContributor contrib = createContributor();
		// A private cache instance means only this test's own gets can have filled it.
		final TransactionalStateCache stateCache = new TransactionalStateCache(cmpms, counter, false);

		// The deferred connection provider handed to run is the one the cache's get uses when it
		// has to load a state.
		getService(IConnectionPoolService.class).withCurrentDeferredConnection(new IDeferredConnectionRunnable<Object>() {
			@Override
			public Object run(IDeferredConnectionProvider connProvider) throws TeamRepositoryException {
				FakeTransactionStatus status = new FakeTransactionStatus();
				IItemHandle handle = ILogContributor.ITEM_TYPE.createItemHandle(contrib.getItemId(), contrib.getStateId());
				ILogContributor fetched = (ILogContributor) stateCache.get(handle, connProvider, status, true);
				assertEquals("Correct contrib", contrib.getStateId(), fetched.getStateId());
				// The cache entry is removed before the stored contributor is deleted; if the
				// entry survived, the following get could return the deleted state.
				stateCache.delete(handle, status);
				getService(ILogService.class).delete(contrib);
				fetched = (ILogContributor) stateCache.get(handle, connProvider, status, true);
				assertNull("Fetch after delete", fetched);
				return null;
			}
		});

	}
	
	/**
	 * Two independent state/current cache pairs act as two nodes. All four caches are queried
	 * while the item does not exist, then the item is created and placed only in currentCache1.
	 * The last transaction requires all four to find it, so a failed get must not leave anything
	 * behind that hides the later state from cache pair 2.
	 */
	public void testStateCreationAfterFailedGet_differentNodes() throws TeamRepositoryException {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		ICounterService counter = getService(ICounterService.class);
		IDistributedOperationService distributedService = getService(IDistributedOperationService.class);

		final TransactionalStateCache stateCache1 = new TransactionalStateCache(cmpms, counter, true);
		// Each current-state cache is built over its own state cache, so the two pairs share no
		// entries.
		final TransactionalCurrentStateCache currentCache1 = new TransactionalCurrentStateCache(cmpms, counter, distributedService, stateCache1);

		final TransactionalStateCache stateCache2 = new TransactionalStateCache(cmpms, counter, true);
		final TransactionalCurrentStateCache currentCache2 = new TransactionalCurrentStateCache(cmpms, counter, distributedService, stateCache2);

		final UUID itemId = UUID.generate();
		final UUID stateId = UUID.generate();
		
		final IManagedItemHandle itemHandle = (IManagedItemHandle) ILogContributor.ITEM_TYPE.createItemHandle(itemId, stateId);

		// First check that the item isn't present
		getService(IInternalTransactionService.class).runInTransaction(false,
			new ConnectionProviderRunnable<Object>() {
				// Passes a null status and makeCopy false; every get here must miss because
				// nothing with these ids exists yet.
				protected Object run(IConnectionProvider connProvider) throws TeamRepositoryException {
					ManagedItem beforeSaveCurrent1 = (ManagedItem) currentCache1.get(itemHandle, connProvider, null, false);
					assertNull("Before save current cache 1", beforeSaveCurrent1);
					Item beforeSaveState1 = stateCache1.get(itemHandle, connProvider, null, false);
					assertNull("Before save state cache 1", beforeSaveState1);
					ManagedItem beforeSaveCurrent2 = (ManagedItem) currentCache2.get(itemHandle, connProvider, null, false);
					assertNull("Before save current cache 2", beforeSaveCurrent2);
					Item beforeSaveState2 = stateCache2.get(itemHandle, connProvider, null, false);
					assertNull("Before save state cache 2", beforeSaveState2);
				
					return null;
				}
			}
		);

		// Put item into the database
		getService(IInternalTransactionService.class).runInTransaction(false,
			new IRepositoryRunnable<Object>() {
				@Override
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					// The cast gives access to createAuditable, which writes the new contributor
					// within this transaction.
					IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator)txMediator;
					ILogContributor newContrib = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
					((ItemHandle)newContrib).setItemId(itemId);
					((ItemHandle)newContrib).setStateId(stateId);
					((Item)newContrib).setModified(new Timestamp(System.currentTimeMillis()));
					((Item)newContrib).setModifiedBy(getAuthenticatedContributorHandle());
					// Random name and user id keep the contributor unique across runs.
					newContrib.setName(UUID.generate().getUuidValue());
					newContrib.setUserId(UUID.generate().getUuidValue());
					newContrib.setEmailAddress("NewContributor@hotmail.com"); 
					newContrib.setContextId(IContext.PUBLIC);

					// The item ids were fixed in advance, so the row written here matches
					// itemHandle built above.
					mediator.createAuditable((Auditable)newContrib);
					
					// Get the item into currentCache1 so the get below succeeds 
					currentCache1.replace((ManagedItem) newContrib, RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());
					
					return null;
				}
			}
		);
		
		// Runs after the creating transaction has finished; both pairs must now return the item,
		// including cache pair 2, which only ever saw misses.
		getService(IInternalTransactionService.class).runInTransaction(false,
			new ConnectionProviderRunnable<Object>() {
				protected Object run(IConnectionProvider connProvider) throws TeamRepositoryException {
					ManagedItem afterSaveCurrent1 = (ManagedItem) currentCache1.get(itemHandle, connProvider, null, false);
					assertNotNull("After save current cache 1", afterSaveCurrent1);
					Item afterSaveState1 = stateCache1.get(itemHandle, connProvider, null, false);
					assertNotNull("After save state cache 1", afterSaveState1);
					ManagedItem afterSaveCurrent2 = (ManagedItem) currentCache2.get(itemHandle, connProvider, null, false);
					assertNotNull("After save current cache 2", afterSaveCurrent2);
					Item afterSaveState2 = stateCache2.get(itemHandle, connProvider, null, false);
					assertNotNull("After save state cache 2", afterSaveState2);
				
					return null;
			}
			}
		);
	}
	
	/**
	 * Deletes through one transaction's status and then looks up through a fresh status in a
	 * second transaction on the same cache instance; the null result shows the delete still
	 * applies after the first status finished with txnDone(true).
	 */
	public void testDeleteDoesEffectOtherTransaction() throws TeamRepositoryException {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		ICounterService counter = getService(ICounterService.class);
		final ILogContributor contrib = createContributor();
		final TransactionalStateCache stateCache = new TransactionalStateCache(cmpms, counter, false);
		final IItemHandle handle = ILogContributor.ITEM_TYPE.createItemHandle(contrib.getItemId(), contrib.getStateId());

		getService(IInternalTransactionService.class).runInTransaction(false,
			new ConnectionProviderRunnable<Object>() {
				public Object run(IConnectionProvider connProvider) throws TeamRepositoryException {
					FakeTransactionStatus status = new FakeTransactionStatus();
					Item fetched = stateCache.get(handle, connProvider, status, true);
					assertNotNull("Fetch before delete", fetched);
					stateCache.delete(handle, status);
					getService(ILogService.class).delete(contrib);
					// Marks the first fake transaction done, with true, before the second
					// transaction starts.
					status.txnDone(true);
					return null;
				}
			}
		);
		getService(IInternalTransactionService.class).runInTransaction(false,
			new ConnectionProviderRunnable<Object>() {
				public Object run(IConnectionProvider connProvider) throws TeamRepositoryException {
					FakeTransactionStatus status = new FakeTransactionStatus();
					Item fetched2 = stateCache.get(handle, connProvider, status, true);
					assertNull("Fetch after delete", fetched2);
					status.txnDone(true);
					return null;
				}
			}
	    );
	}
	
	/**
	 * Thrown only to make the writing transaction fail; because the catch below takes only this
	 * type, any other exception from the transaction still fails the test.
	 */
	private static class FailException extends RuntimeException {
		private static final long serialVersionUID = -8856007533728225809L;
		
		public FailException() {
		}
	}
	
	/**
	 * A writer thread saves an item and, before its transaction fails, a reader thread fetches it
	 * in a read-uncommitted transaction; afterwards the item must not be fetchable through any
	 * cache.
	 */
	public void testReadUncommittedTransactionCachePollution() throws Throwable {
	    IConnectionPoolService cmpms = getService(IConnectionPoolService.class);
	    IDbProvider provider = cmpms.getProvider();
	    // Returns early, skipping the scenario, unless the database provider reports 1 here.
	    if (provider.readUncommitted() != 1) {
	        // only runs where read uncommitted is available
	        return;
	    }
	    
	    IUnlockedRepositoryItemService repoItemService = (IUnlockedRepositoryItemService) getService(IUnlockedRepositoryItemService.class);
	    // The scenario:
	    // 1. Save an item in a transaction (THD A) - the item isn't yet committed to the database
	    // 2. During the same transaction a read uncommitted transaction (THD B) fetches the item just saved
	    // 3. THD A throws an exception as if something went wrong in the transaction
	    // Afterwards the rolled back item must not be fetchable.
	    final ITransactionService txn = (ITransactionService) getService(ITransactionService.class);
	    final IInternalTransactionService itxn = getService(IInternalTransactionService.class);
	    final ILogContributor contrib = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
	    final String name = uniqueName("NewContributor");
	    contrib.setName(name);
	    contrib.setUserId(name);
	    contrib.setContextId(IContext.PUBLIC);
	    contrib.setEmailAddress("NewContributor@hotmail.com"); 
	    // Exceptions thrown inside the reader thread cannot reach the test thread, so they are
	    // stored here and rethrown after the writer is done.
	    final Throwable[] t = new Throwable[1];
	    // Count of one: the reader blocks until the writer has saved the item.
	    final CountDownLatch sync = new CountDownLatch(1);
	    
	    final Thread th = new Thread() {
	        
	        public void run() {
	            try {
		            // Reading in a read-uncommitted transaction lets this fetch see the writer's
		            // unsaved row, which is what could put a later rolled-back state into a cache.
		            itxn.runReadUncommittedTransaction(new IRepositoryRunnable<Object>() {
		                public Object run(IRepositoryDataMediator mediator) throws TeamRepositoryException {
		                    try {
		                        sync.await();
		                        final ItemHandle handle = (ItemHandle) contrib;
			                    // A null result means the uncommitted save was not visible to the
			                    // reader.
			                    if (mediator.fetchItem(handle, IRepositoryItemService.COMPLETE) == null) {
			                        fail("Must exist by now");
		                        } 
                                return null;
		                    } catch (TeamRepositoryException e) {
		                        throw e;
		                    } catch (RuntimeException e) {
		                        throw e;
		                    } catch (Exception e) {
		                        throw new TeamRepositoryException(e.getMessage(), e);
		                    }
		                }
		            });
	            } catch (Throwable e) {
	                t[0] = e;
	            }
	        }
	    };
	    th.start();
	    try {
		    txn.runInTransaction(false, new ITransactionRunnable<Object>() {
		        public Object run() throws TeamRepositoryException {
		            try {
		                repoItemService.saveItem(contrib);
		                // Releases the reader, and join keeps this transaction open until the
		                // reader's fetch has finished, so the uncommitted read happens before the
		                // failure.
		                sync.countDown();
		                th.join();
		            } catch (TeamRepositoryException e) {
		                throw e;
		            } catch (RuntimeException e) {
		                throw e;
		            } catch (Exception e) {
		                throw new TeamRepositoryException(e.getMessage(), e);
		            }
		            // Thrown after the save so the whole transaction, including the save, fails.
		            throw new FailException();
		        }
		    });
		    // Reached only if runInTransaction returned normally.
		    fail("Transaction should have failed");
	    } catch (FailException e)  {
	        // ignore
	    } finally {
	        // Counting down in finally frees the reader even when saveItem throws before the
	        // countDown above; otherwise it would wait forever.
	        sync.countDown();
	    }
	    // Rethrows a reader-side failure, such as the "Must exist by now" assertion, on the test
	    // thread.
	    if (t[0] != null) {
	        throw t[0];
	    }
	    
	    try {
		    // The save was never committed, so this must throw ItemNotFoundException; a successful
		    // fetch means a cache kept the rolled-back state.
		    repoItemService.fetchItem(contrib, IRepositoryItemService.COMPLETE);
		    fail("Should not be possible to fetch");
	    } catch (ItemNotFoundException e) {
	        // ok
	    }
	}
	
	/**
	 * Loads a contributor through a new current-state cache inside a read-uncommitted transaction
	 * with a status built from byte 8. Afterwards getIfPresent with a status built from byte 2
	 * must return null, so an entry loaded under the first status must not be returned under the
	 * second.
	 */
	public void testReadUncommittedTransactionCachePollution2() throws Throwable {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		ICounterService counter = getService(ICounterService.class);
		final IInternalTransactionService itxn = getService(IInternalTransactionService.class);
		
		final ILogContributor contrib = createContributor();
		
		final IManagedItemHandle handle = (IManagedItemHandle)ILogContributor.ITEM_TYPE.createItemHandle(this, contrib.getItemId(), contrib.getStateId());
		
		final TransactionalStateCache stateCache = new TransactionalStateCache(cmpms, counter, false);
		// No distributed operation service is supplied to this cache.
		final TransactionalCurrentStateCache cache = new TransactionalCurrentStateCache(cmpms, counter, null, stateCache);
	
		itxn.runReadUncommittedTransaction(new ConnectionProviderRunnable<Object>() {

			@Override
			protected Object run(IConnectionProvider connProvider) throws TeamRepositoryException {
				FakeTransactionStatus status = new FakeTransactionStatus((byte) 8);
				ManagedItem item = (ManagedItem) cache.get(handle, connProvider, status, false);
				assertNotNull(item);
				
				return null;
			}
		
		});

		FakeTransactionStatus status = new FakeTransactionStatus((byte) 2);
		// getIfPresent takes no connection provider, so it can only report what the cache already
		// holds.
		ManagedItem cached = (ManagedItem) cache.getIfPresent(handle, status, false);
		assertNull(cached);
	}
	
	/**
	 * Each call returns a new contributor from getNewLogContrib, which the tests then look up by
	 * its item and state ids.
	 */
	private ILogContributor createContributor() throws TeamRepositoryException {
		return getNewLogContrib();
	}

	/**
	 * Fetches a change event through a cache that has never held it, with makeCopy true; the
	 * returned item must be mutable.
	 */
	public void testFetchUncachedSimpleItem() throws TeamRepositoryException {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		ICounterService counter = getService(ICounterService.class);
		final TransactionalStateCache stateCache = new TransactionalStateCache(cmpms, counter, false);
		final TransactionalCurrentStateCache cache = new TransactionalCurrentStateCache(cmpms, counter, null, stateCache);
		// The change event object itself is passed to get as the handle.
		final IChangeEvent handle = getNewChangeEvent();
		
		getService(IInternalTransactionService.class).runInTransaction(false,
			new ConnectionProviderRunnable<Object>() {

				public Object run(IConnectionProvider connProvider) throws TeamRepositoryException {
					FakeTransactionStatus status = new FakeTransactionStatus();
					Item item = cache.get(handle, connProvider, status, /* makeCopy */true);
					assertNotNull(item);
					assertFalse("item should be mutable when makeCopy=true", item.isImmutable());
					status.txnDone(true);
					return null;
				}
			}
		);
	}
}
