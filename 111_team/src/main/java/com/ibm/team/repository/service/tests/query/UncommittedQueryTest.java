package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.primitiveattributes.PrimitiveItem;
import com.ibm.team.repository.internal.tests.primitiveattributes.query.BasePrimitiveItemQueryModel;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import junit.framework.AssertionFailedError;

public class UncommittedQueryTest extends AbstractRemoteServiceTestCase {
	/**
	 * Assigned in setUp before super.setUp runs.
	 */
	protected IUnlockedRepositoryItemService repoService;
	protected IQueryService queryService;

	public UncommittedQueryTest() {
	}

	public UncommittedQueryTest(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		repoService = getService(IUnlockedRepositoryItemService.class);
		queryService = getService(IQueryService.class);
		super.setUp();
	}
	
	/**
	 * idsList holds every added id and forms the query filter. expectedResults holds only handles
	 * that have a state id, so an item without one is queried but expected to be absent from the
	 * results.
	 */
	private static class QueryTask implements Callable<Boolean> {
		private final IQueryService queryService;
		private final boolean dirtyReads;
		private final Map<UUID, UUID> expectedResults = new HashMap<UUID, UUID>();
		private final List<UUID> idsList = new ArrayList<UUID>();
		public QueryTask(IQueryService queryService, boolean dirtyReads) {
			this.queryService = queryService;
			this.dirtyReads = dirtyReads;
		}
		/**
		 * For example, a created but unsaved item with a null state id adds its id to the filter
		 * and no expected entry, so the query must not return it.
		 */
		public void add(IItemHandle handle) {
			idsList.add(handle.getItemId());
			if (handle.getStateId() == null) {
				return;
			}
			expectedResults.put(handle.getItemId(), handle.getStateId());
		}
		/**
		 * Uses the dirty-read or the normal query depending on dirtyReads, with pages of 512 rows.
		 * Returns TRUE only when both assertions pass. Otherwise the assertion error propagates
		 * out of call, and through FutureTask.get as an ExecutionException.
		 */
		public Boolean call() throws Exception {
			UUID[] itemIds = idsList.toArray(new UUID[idsList.size()]);
			BasePrimitiveItemQueryModel.PrimitiveItemQueryModel r = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
			IDataQuery dq = (IDataQuery)IDataQuery.FACTORY.newInstance(r);
			dq.select(r.itemId());
			dq.select(r.stateId());
			IPredicate compare = r.itemId()._in(itemIds);
			dq.filter(compare);
			IDataQueryPage page;
			if (dirtyReads) {
				page = queryService.uncommittedQueryData(dq, IQueryService.EMPTY_PARAMETERS, 512);
			} else {
				page = queryService.queryData(dq, IQueryService.EMPTY_PARAMETERS, 512);
			}
			Map<UUID, UUID> actualResults = reformatResults(queryService, page);
			// The size check comes before the full map comparison and gives a simpler failure
			// message when counts differ.
			assertEquals(expectedResults.size(), actualResults.size());
			assertEquals(expectedResults, actualResults);
			return Boolean.TRUE;
		}
	};
	
	
	/**
	 * Static flag. While it is true, testUncommittedQueryData prints a notice and returns.
	 */
	private static boolean TODO=true;
	public void testUncommittedQueryData() throws Exception {
		if (TODO) {
			System.err.println("Skipping testUncommittedQueryData until modified to work with saveItemInTxn");
			return;
		}
		
		// item1 is saved before the transaction, while item2 is only created. The first
		// validateQueries therefore expects item2, which has no state id yet, to be absent.
		final PrimitiveItem item1 = (PrimitiveItem)repoService.saveItem((IManagedItem)PrimitiveItem.ITEM_TYPE.createItem());
		final PrimitiveItem item2 = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
		try {

			validateQueries(queryService, false, item1, item2);

			final QueryTask committedQueryTask = new QueryTask(queryService, false);
			committedQueryTask.add(item1);
			final FutureTask<Boolean> futureCommittedQuery = new FutureTask<Boolean>(committedQueryTask);

			final QueryTask uncommittedQueryTask = new QueryTask(queryService, true);
			uncommittedQueryTask.add(item1);
			final FutureTask<Boolean> futureUncommittedQuery = new FutureTask<Boolean>(uncommittedQueryTask);

			// Inside the transaction, item2 is saved and checked as visible, and its id is added
			// to both tasks before either task starts.
			ITransactionRunnable block = new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					PrimitiveItem savedItem2 = (PrimitiveItem)repoService.saveItem(item2);

					// Validate that the new item is visible within this transaction
					validateQueries(queryService, false, item1, savedItem2);

					committedQueryTask.add(item2);
					uncommittedQueryTask.add(item2);

					// start the committed query and verify that it is blocked
					// by the uncommitted save above
					new Thread(futureCommittedQuery).start();
					Boolean result = null;
					try {
						// Waits 50 ms. A TimeoutException is the expected outcome and shows that
						// the committed query is still blocked. A returned result fails the test.
						// Any other Throwable, including the failure from fail, reaches assertNull
						// and fails the test.
						result = futureCommittedQuery.get(50, TimeUnit.MILLISECONDS);
						fail("Didn't expect the committed query to succeed; result = "+result);
					} catch (TimeoutException t) {
						// expected: the committed query is still blocked
					} catch (Throwable ex) {
						assertNull(ex);
					}
					// The dirty-read query must complete while the transaction is still open, so
					// get is called with no timeout.
					new Thread(futureUncommittedQuery).start();
					try {
						result = futureUncommittedQuery.get();
						assertEquals(result, Boolean.TRUE);
					} catch (Throwable ex) {
						assertNull(ex);
					}

					// The committed query must still be pending after the uncommitted one has
					// finished.
					assertFalse("Committed query should still be blocked", futureCommittedQuery.isDone());
					
					return null;
				}
			};
			getService(ITransactionService.class).runInTransaction(false, block);
			// Once runInTransaction returns, the committed query can proceed. get blocks until it
			// finishes and rethrows any assertion error as an ExecutionException.
			Boolean result = (Boolean) futureCommittedQuery.get();
			assertEquals(result, Boolean.TRUE);
		} finally {
			repoService.deleteItem(item1);
			repoService.deleteItem(item2);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends IQueryPage> T fetchNextPage(IQueryService queryService, T page) throws TeamRepositoryException {
		if (!page.hasNext()) {
			return null;
		}
		return (T)queryService.fetchPage(page.getToken(), page.getNextStartPosition(), page.getSize());
	}
	
	/**
	 * Column 0 is itemId and column 1 is stateId, matching the order of the select calls in
	 * QueryTask.call. A repeated itemId keeps the last state id read.
	 */
	private static Map<UUID, UUID> reformatResults(IQueryService queryService, IDataQueryPage page) throws TeamRepositoryException {
		Map<UUID, UUID> results = new HashMap<UUID, UUID>();
		for ( ;page!=null; page=fetchNextPage(queryService, page)) {
			for (int i=0; i<page.getSize(); ++i) {
				IDataRow row = page.getRow(i);
				UUID itemId = row.getUUID(0);
				UUID stateId = row.getUUID(1);
				results.put(itemId, stateId);
			}
		}
		return results;
	}
	

    /**
     * Wraps any Throwable from call, including checked exceptions, in an AssertionFailedError with
     * the original as its cause. Callers therefore need no throws clause, and JUnit reports the
     * problem as a failure.
     */
    protected static void validateQueries(IQueryService queryService, boolean dirtyReads, IItemHandle...handles) {
    	QueryTask task = new QueryTask(queryService, dirtyReads);
    	for (IItemHandle handle : handles) {
    		task.add(handle);
    	}
		try {
			Boolean result = task.call();
			assertEquals(result, Boolean.TRUE);
		} catch (Throwable t) {
			AssertionFailedError ex = new AssertionFailedError();
			ex.initCause(t);
			throw ex;
		}
    }
}
