/*
 * Tests RepositoryTransactionContext for fetching, working copies, creation, deletion and stale
 * updates, running each scenario once for auditable items through logHelper and once for simple
 * items through eventHelper. Each public test hands a TypeHelper to a generic doTest method, which
 * builds an RTCTestRunnable and passes it to runInTransaction. That method calls run inside a
 * transaction on a fresh context and saves unless the transaction is read-only. Afterwards it
 * calls validate with the same context, or saveFailed if a TeamRepositoryException escaped. Both
 * helpers are rebuilt in setUp and released in tearDown for every test.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.RepositoryTransactionContext;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.tests.utils.EventHelper;
import com.ibm.team.repository.service.tests.utils.LogHelper;
import com.ibm.team.repository.service.tests.utils.TypeHelper;

import java.util.ArrayList;
import java.util.List;

public class RepositoryTransactionContextTest extends AbstractRemoteServiceTestCase {

	/**
	 * Helper passed to every Auditable variant; a new one is made in setUp for each test.
	 */
	private LogHelper logHelper;
	private EventHelper eventHelper;

	public RepositoryTransactionContextTest(String name) {
		super(name);
	}
	
	/**
	 * The helpers are rebuilt for each test from the test host service, after super.setUp has run.
	 */
	protected void setUp() throws Exception {
		super.setUp();
		
		logHelper = new LogHelper(getTestHostService());
		eventHelper = new EventHelper(getTestHostService());
	}
	
	private IPermissionService getPermissionService() {
		return getService(IPermissionService.class);
	}

	/**
	 * Releases both helpers after every test, the event helper first.
	 */
	public void tearDown() {
		eventHelper.tearDown();
		logHelper.tearDown();
	}
	
	public void testRepeatedFetchOfAuditable() throws TeamRepositoryException {
		doTestRepeatedFetch(logHelper);
	}
	
	public void testRepeatedFetchOfSimpleItem() throws TeamRepositoryException {
		doTestRepeatedFetch(eventHelper);
	}
	
	/**
	 * A writable transaction that only fetches must return the state already saved, with the same
	 * state id as state0. The closing modifyAndSaveItem starts from state0, so it depends on that
	 * transaction not having left a newer state behind.
	 */
	private <T extends ManagedItem> void doTestRepeatedFetch(final TypeHelper<T> helper) throws TeamRepositoryException {
		final T state0 = helper.createAndSaveItem();
		RTCTestRunnable rtcRunnable = new RTCTestRunnable() {
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				T rtcState0 = rtc.fetchLatest(state0.getItemHandle());
				helper.validateItem(state0, 0, false);
				assertEquals(state0.getStateId(), rtcState0.getStateId());
				helper.testFetch(rtc, state0, rtcState0);
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				ex.printStackTrace();
				fail("Should have succeeded");
			}
		};
		
		runInTransaction(false, rtcRunnable);

		helper.modifyAndSaveItem(state0, 0);
	}

	public void testReadOnlyTxnAuditable() throws TeamRepositoryException {
		doTestReadOnlyTxn(logHelper);
	}
	
	public void testReadOnlyTxnSimpleItem() throws TeamRepositoryException {
		doTestReadOnlyTxn(eventHelper);
	}
	
	/**
	 * Gets a working copy in a read-only transaction, which runInTransaction never saves. The
	 * workingCopy field carries it from run to validate, so the same checks run once inside the
	 * transaction and again after it has ended. The closing save from state0 relies on nothing
	 * having been written.
	 */
	private <T extends ManagedItem> void doTestReadOnlyTxn(final TypeHelper<T> helper) throws TeamRepositoryException {
		final T state0 = helper.createAndSaveItem();
		RTCTestRunnable rtcRunnable = new RTCTestRunnable() {
			private T workingCopy;
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				workingCopy = rtc.getWorkingCopy(state0);
				validate(rtc);
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				helper.validateItem(workingCopy, 0, true);
				helper.testFetch(rtc, state0, workingCopy);
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				ex.printStackTrace();
				fail("Should have succeeded");
			}
		};
		
		runInTransaction(true, rtcRunnable);

		helper.modifyAndSaveItem(state0, 0);
	}

	public void testFetchNonExistentAuditable() throws TeamRepositoryException {
		doTestFetchNonExistent(logHelper);
	}
	
	public void testFetchNonExistentSimpleItem() throws TeamRepositoryException {
		doTestFetchNonExistent(eventHelper);
	}
	
	/**
	 * The item is only initialized, never saved, so fetchLatest inside the transaction must throw
	 * ItemNotFoundException, which leaves the transaction and arrives in saveFailed. The fail
	 * calls in run and validate report a fetch or a transaction that completes normally.
	 */
	private <T extends ManagedItem> void doTestFetchNonExistent(final TypeHelper<T> helper) throws TeamRepositoryException {
		final T unsavedItem = helper.createAndInitializeItem();
		assertTrue(unsavedItem.isNewItem());
		
		final RTCTestRunnable rtcRunnable = new RTCTestRunnable() {
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				rtc.fetchLatest(unsavedItem.getItemHandle());
				fail("Should have thrown ItemNotFoundException");
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				fail("Should have thrown ItemNotFoundException");
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				assertTrue(ex instanceof ItemNotFoundException);
			}
		};
		
		runInTransaction(false, rtcRunnable);
	}
	
	public void testUpdateRecentlyModifiedAuditable() throws TeamRepositoryException {
		doTestUpdateRecentlyModified(logHelper);
	}
	
	public void testUpdateRecentlyModifiedSimpleItem() throws TeamRepositoryException {
		doTestUpdateRecentlyModified(eventHelper);
	}
	
	/**
	 * A background save after state0 produces state1 while the transaction is open, and
	 * fetchLatest in the context must already see it as version 1. The working copy of state1 is
	 * modified and saved at commit, so validate expects version 2 with a state id different from
	 * both earlier states. The state1 field keeps the background state for that comparison.
	 */
	private <T extends ManagedItem> void doTestUpdateRecentlyModified(final TypeHelper<T> helper) throws TeamRepositoryException {
		final T state0 = helper.createAndSaveItem();
		
		RTCTestRunnable rtcRunnable = new RTCTestRunnable() {
			T state1;
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				state1 = helper.modifyAndSaveItemInBackground(state0, 0);
				T rtcState1 = rtc.fetchLatest(state0);
				assertEquals(state1.getStateId(), rtcState1.getStateId());
				helper.validateItem(rtcState1, 1, false);
				T workingCopy = rtc.getWorkingCopy(rtcState1);
				helper.validateItem(workingCopy, 1, true);
				helper.modifyItem(workingCopy);
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				T state2 = rtc.fetchLatest(state0);
				helper.validateItem(state2, 2, false);
				helper.testFetch(rtc, state0, state2);
				assertNotEquals(state0.getStateId(), state2.getStateId());
				assertNotEquals(state1.getStateId(), state2.getStateId());
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				ex.printStackTrace();
				fail("Should not have failed with " + ex.toString());
			}
		};
		
		runInTransaction(false, rtcRunnable);
	}
	
	public void testUpdateStaleAuditable() throws TeamRepositoryException {
		doTestUpdateStaleState(logHelper);
	}
	
	public void testUpdateStaleSimpleItem() throws TeamRepositoryException {
		doTestUpdateStaleState(eventHelper);
	}
	
	/**
	 * The context fetches state0 before a background save creates state1, so the working copy
	 * built from the fetched state0 is stale. Saving it at commit must fail with
	 * StaleDataException. validate fails if the save went through, and saveFailed fails on any
	 * other exception type.
	 */
	private <T extends ManagedItem> void doTestUpdateStaleState(final TypeHelper<T> helper) throws TeamRepositoryException {
		final T itemState0 = helper.createAndSaveItem();

		RTCTestRunnable rtcRunnable = new RTCTestRunnable() {
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				T rtcState0 = rtc.fetchLatest(itemState0.getItemHandle());
				assertEquals(itemState0.getStateId(), rtcState0.getStateId());
				
				T itemState1 = helper.modifyAndSaveItemInBackground(itemState0, 0);
				assertEquals(itemState0.getItemId(), itemState1.getItemId());
				assertNotEquals(itemState0.getStateId(), itemState1.getStateId());

				T workingCopy = rtc.getWorkingCopy(rtcState0);
				helper.modifyItem(workingCopy);
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				fail("Should not have succeeded");
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				if (ex instanceof StaleDataException) {
					StaleDataException sde = (StaleDataException)ex;
					// Force data deserialization
					sde.getData();
				} else {
					ex.printStackTrace();
					fail("Expected StaleDataException, not " + ex);
				}
			}
		};
		
		runInTransaction(false, rtcRunnable);
	}
	
	public void testCreateAuditable() throws TeamRepositoryException {
		doTestCreate(logHelper);
	}
	
	public void testCreateSimpleItem() throws TeamRepositoryException {
		doTestCreate(eventHelper);
	}

	/**
	 * Covers both ways of creating an item: a raw item registered with initAndAddNewItem, and an
	 * item made by createNewItem from the same item type. After commit, a background fetch and a
	 * context fetch of each must both give version 0 with equal state ids.
	 */
	private <T extends ManagedItem> void doTestCreate(final TypeHelper<T> helper) throws TeamRepositoryException {
		RTCTestRunnable rtc = new RTCTestRunnable() {
			T rawNewState;
			T properNewState;
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				rawNewState = helper.createRawItem();
				rtc.initAndAddNewItem(rawNewState);
				helper.initializeItem(rawNewState);

				properNewState = rtc.createNewItem(rawNewState.getItemType());
				helper.initializeItem(properNewState);
				
				helper.testFetch(rtc, rawNewState, rawNewState);
				helper.testFetch(rtc, properNewState, properNewState);
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				T t1 = helper.fetchInBackground(rawNewState);
				helper.validateItem(t1, 0, false);
				T t2 = rtc.fetchLatest(rawNewState);
				helper.validateItem(t2, 0, false);
				assertEquals(t1.getStateId(), t2.getStateId());

				t1 = helper.fetchInBackground(properNewState);
				helper.validateItem(t1, 0, false);
				t2 = rtc.fetchLatest(properNewState);
				helper.validateItem(t2, 0, false);
				assertEquals(t1.getStateId(), t2.getStateId());
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				ex.printStackTrace();
				fail("Expected success, not " + ex);
			}
		};
		
		runInTransaction(false, rtc);
	}
	
	public void testCreateAndDeleteAuditable() throws TeamRepositoryException {
		doTestCreateAndDelete(logHelper);
	}
	
	public void testCreateAndDeleteSimpleItem() throws TeamRepositoryException {
		doTestCreateAndDelete(eventHelper);
	}
	
	/**
	 * Creates items the same two ways as doTestCreate and deletes both before commit. They must be
	 * unfound through the context both inside the transaction and after the save.
	 */
	private <T extends ManagedItem> void doTestCreateAndDelete(final TypeHelper<T> helper) throws TeamRepositoryException {
		RTCTestRunnable rtc = new RTCTestRunnable() {
			T rawNewState;
			T properNewState;
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				rawNewState = helper.createRawItem();
				rtc.initAndAddNewItem(rawNewState);
				helper.initializeItem(rawNewState);

				properNewState = rtc.createNewItem(rawNewState.getItemType());
				helper.initializeItem(properNewState);
				
				helper.testFetch(rtc, rawNewState, rawNewState);
				helper.testFetch(rtc, properNewState, properNewState);
				
				rtc.delete(rawNewState);
				rtc.delete(properNewState);
				helper.confirmItemNotFound(rtc, rawNewState);
				helper.confirmItemNotFound(rtc, properNewState);
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				helper.confirmItemNotFound(rtc, rawNewState);
				helper.confirmItemNotFound(rtc, properNewState);
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				ex.printStackTrace();
				fail("Expected success, not " + ex);
			}
		};
		
		runInTransaction(false, rtc);
	}
	
	public void testDeleteAuditable() throws TeamRepositoryException {
		doTestDelete(logHelper);
	}
	
	public void testDeleteSimpleItem() throws TeamRepositoryException {
		doTestDelete(eventHelper);
	}
	
	/**
	 * Deletes four saved items through different references: the saved state of an item whose
	 * working copy was modified, a modified working copy, a freshly fetched state, and a state the
	 * context never touched. validate runs before commit and again after it, so each item must be
	 * unfound in both places.
	 */
	private <T extends ManagedItem> void doTestDelete(final TypeHelper<T> helper) throws TeamRepositoryException {
		final T item1State0 = helper.createAndSaveItem();
		final T item2State0 = helper.createAndSaveItem();
		final T item3State0 = helper.createAndSaveItem();
		final T item4State0 = helper.createAndSaveItem();
		
		RTCTestRunnable rtcRunnable = new RTCTestRunnable() {
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				T item1 = rtc.fetchLatest(item1State0);
				T item1WorkingCopy = rtc.getWorkingCopy(item1);
				helper.modifyItem(item1WorkingCopy);
				T item2WorkingCopy = rtc.getWorkingCopy(item2State0);
				helper.modifyItem(item2WorkingCopy);
				T item3 = rtc.fetchLatest(item3State0);
				
				rtc.delete(item1State0);
				rtc.delete(item2WorkingCopy);
				rtc.delete(item3);
				rtc.delete(item4State0);
				
				validate(rtc);
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				helper.confirmItemNotFound(rtc, item1State0);
				helper.confirmItemNotFound(rtc, item2State0);
				helper.confirmItemNotFound(rtc, item3State0);
				helper.confirmItemNotFound(rtc, item4State0);
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				ex.printStackTrace();
				fail("Expected success, not " + ex);
			}
		};
		
		runInTransaction(false, rtcRunnable);
	}

	public void testFetchLatestMultiple() throws TeamRepositoryException {
		doTestFetchLatestMultiple(logHelper, eventHelper);
	}
	
	/**
	 * The first, writable transaction adds new auditable and simple items in alternating order and
	 * bulk-fetches them by handle. Inside that transaction the context must return the very
	 * working-copy instances, in handle order. After commit, validate checks the saved states and
	 * swaps them into expectedStates. A second, read-only transaction on a new context then
	 * compares fresh fetches against those saved states.
	 */
	private <A extends Auditable, S extends SimpleItem> void doTestFetchLatestMultiple(
			final TypeHelper<A> auditableHelper, final TypeHelper<S> simpleItemHelper) throws TeamRepositoryException {
		final List<A> auditableWorkingCopies = new ArrayList<A>();
		final List<S> simpleItemWorkingCopies = new ArrayList<S>();
		
		final List<IItemHandle> itemHandles = new ArrayList<IItemHandle>();
		final List<Item> expectedStates = new ArrayList<Item>();
		
		// Each iteration creates one auditable and one simple item
		int numItems = 512 * 2;
		
		RTCTestRunnable rtcRunnable = new RTCTestRunnable() {
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {

				// numItems is 1024, so the loop adds 2048 items, and each index of itemHandles
				// lines up with the same index of expectedStates.
				for (int i = 0; i < numItems; i++) {
					A rawAuditable = auditableHelper.createRawItem();
					rtc.initAndAddNewItem(rawAuditable);
					auditableHelper.initializeItem(rawAuditable);
					auditableWorkingCopies.add(rawAuditable);
					itemHandles.add(rawAuditable.getItemHandle());
					expectedStates.add(rawAuditable);
					
					S rawSimpleItem = simpleItemHelper.createRawItem();
					rtc.initAndAddNewItem(rawSimpleItem);
					simpleItemHelper.initializeItem(rawSimpleItem);
					simpleItemWorkingCopies.add(rawSimpleItem);
					itemHandles.add(rawSimpleItem.getItemHandle());
					expectedStates.add(rawSimpleItem);
				}
				
				List<Item> fetchedStates = rtc.fetchLatest(itemHandles);
				assertNotNull(fetchedStates);
				assertEquals(itemHandles.size(), fetchedStates.size());
				
				for (int ndx = 0; ndx < expectedStates.size(); ndx++) {
					// Before save, the context must hand back its own working copies, not other
					// objects with equal content.
					assertSame(expectedStates.get(ndx), fetchedStates.get(ndx));
				}
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				List<Item> fetchedStates = rtc.fetchLatest(itemHandles);
				assertNotNull(fetchedStates);
				assertEquals(itemHandles.size(), fetchedStates.size());
				
				for (int ndx = 0; ndx < expectedStates.size(); ndx++) {
					Item wc = expectedStates.get(ndx);
					Item saved = fetchedStates.get(ndx);
					assertTrue(saved.isImmutable());
					assertTrue(ItemUtil.isProtected(saved));
					assertEquals(wc.getItemId(), saved.getItemId());
					assertNotNull(saved.getStateId());
					// The second transaction compares against these saved states, so the
					// replacement has to happen here, before that transaction starts.
					expectedStates.set(ndx, saved);
				}				
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				ex.printStackTrace();
				fail("Expected success, not " + ex);
			}
		};
		
		runInTransaction(false, rtcRunnable);
		
		rtcRunnable = new RTCTestRunnable() {
			public void run(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				validate(rtc);
				rtc.flushCache();
			}
			
			public void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException {
				List<Item> fetchedStates = rtc.fetchLatest(itemHandles);
				assertNotNull(fetchedStates);
				assertEquals(itemHandles.size(), fetchedStates.size());

				for (int ndx = 0; ndx < expectedStates.size(); ndx++) {
					Item saved = expectedStates.get(ndx);
					Item fetched = fetchedStates.get(ndx);
					// A new context must return objects distinct from those the first context
					// returned, yet with the same item and state ids.
					assertNotSame(saved, fetched);
					assertTrue(fetched.isImmutable());
					assertTrue(ItemUtil.isProtected(fetched));
					assertEquals(saved.getItemId(), fetched.getItemId());
					assertEquals(saved.getStateId(), fetched.getStateId());
				}				
			}
			
			public void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException {
				ex.printStackTrace();
				fail("Expected success, not " + ex);
			}
		};
		
		// Read-only, so the context is not saved, and validate repeats the same checks after the
		// transaction ends.
		runInTransaction(true, rtcRunnable);
	}
	
	/**
	 * Wraps the callback in an ITransactionRunnable for the inherited runInTransaction overload.
	 * The block builds the context from the authenticated contributor, the unlocked item service
	 * and the permission service. It returns that context so validate works on the same one after
	 * commit. A TeamRepositoryException from run, from save or from the transaction goes to
	 * saveFailed, and validate is then skipped.
	 */
	private void runInTransaction(boolean readOnly, final RTCTestRunnable testRunnable) throws TeamRepositoryException {
		final ContributorHandle user = (ContributorHandle)getAuthenticatedContributorHandle();
		final IRepositoryItemService itemService = getService(IUnlockedRepositoryItemService.class);
		final IPermissionService permissionService = getPermissionService();
		ITransactionRunnable block = new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				RepositoryTransactionContext rtc = new RepositoryTransactionContext(user, itemService, permissionService, readOnly);
				testRunnable.run(rtc);
				if (!readOnly) {
					rtc.save();
				}
				return rtc;
			}
		};
		
		Object result = null;
		try {
			result = runInTransaction(readOnly, block);
			assertNotNull(result);
		} catch(TeamRepositoryException ex) {
			testRunnable.saveFailed(ex);
			return;
		}
		
		RepositoryTransactionContext rtc = (RepositoryTransactionContext)result;
		testRunnable.validate(rtc);
	}

	/**
	 * Callbacks for one scenario: run executes inside the transaction, validate runs only after
	 * the transaction succeeded, and saveFailed runs only when a TeamRepositoryException stopped
	 * it.
	 */
	private interface RTCTestRunnable {
		void run(RepositoryTransactionContext rtc) throws TeamRepositoryException;
		void validate(RepositoryTransactionContext rtc) throws TeamRepositoryException;
		void saveFailed(TeamRepositoryException ex) throws TeamRepositoryException;
	}
	
	/**
	 * Passes when the values differ, and fails when both are null or expected.equals(actual)
	 * holds. For example, expected "a" with actual "b" returns quietly, while two nulls fail with
	 * "not desired:<null> but was:<null>". A null message leaves out the prefix.
	 */
	public static void assertNotEquals(String message, Object expected,
			Object actual) {
		if (expected == null && actual != null)
			return;
		if (expected != null && !expected.equals(actual))
			return;
		String formatted = "";
		if (message != null)
			formatted = message + " ";
		formatted = formatted + "not desired:<" + expected + "> but was:<" + actual + ">";
		fail(formatted);
	}

	public static void assertNotEquals(Object expected, Object actual) {
		assertNotEquals(null, expected, actual);
	}

	/**
	 * Shared by all instances and never reset, so generated names keep counting across tests.
	 */
	static private int counter = 0;

	/**
	 * Increments before formatting, so the first call genName("x") gives "x (#1)" and the next
	 * gives "x (#2)".
	 */
	protected static String genName(String prefix) {
		counter++;
		return prefix +" (#"+counter+")";
	}

}
