/*
 * Tests the transaction-scoped repository data mediator: saving and deleting items inside one
 * transaction, the pending-change lists it keeps, dropping items from its cache, storing, claiming
 * and cleaning up content, querying deleted items by time range, and listener callbacks on commit
 * and rollback. Each check is wrapped in an IRepositoryRunnable and passed to runInTransaction,
 * which forwards to the database captured in setUp, so setUp must run before any test body. Most
 * scenarios are written once as a generic doTest method and run twice, once with logHelper and
 * once with eventHelper, through a TypeHelper that creates, modifies, saves and checks items. The
 * content tests use small helpers that each run in their own committed transaction, so every step
 * sees the results of the steps before it.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.ContributorDetailsHandle;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.utils.HashComputingOutputStream;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediatorListener;
import com.ibm.team.repository.service.internal.IRepositoryDatabase;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.db.filestorage.CompressionMethod;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
import com.ibm.team.repository.service.internal.permission.read.content.IContentReadPermissionChecker;
import com.ibm.team.repository.service.internal.permission.read.content.RepoContentReadAccessChecker;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.utils.EventHelper;
import com.ibm.team.repository.service.tests.utils.LogHelper;
import com.ibm.team.repository.service.tests.utils.TypeHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tests various parts of RdbRepositoryDataMediator
 */
public class IRepositoryDataMediatorTest extends AbstractRepositoryServiceTest {

    /**
     * Set by setUp from the current repository database. Every runInTransaction, runExclusive and
     * runInUncommittedTransaction call, and every check that passes getRepoDb(), goes through this
     * instance.
     */
    private IRepositoryDatabase db;
    /**
     * Created in setUp and released in tearDown. The test methods whose names end in Auditable
     * pass this helper to the generic doTest methods.
     */
    private LogHelper           logHelper;
    /**
     * Created in setUp and released in tearDown. The test methods whose names end in SimpleItem
     * pass this helper to the generic doTest methods.
     */
    private EventHelper         eventHelper;

    /**
     * JUnit 3 style constructor; the name selects which test method the runner calls.
     */
    public IRepositoryDataMediatorTest(String name) {
        super(name);
    }

    /**
     * super.setUp runs first so the transaction support and test host service used below are
     * ready.
     */
    protected void setUp() throws Exception {
        super.setUp();

        // remember the current repository database, obtained inside a transaction
        ITransactionRunnable block = new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                // The callback assigns the enclosing field directly. Its return value is ignored,
                // so this side effect is all the transaction is for.
                db = RepositoryDatabase.getCurrentDatabase();
                return null;
            }
        };
        // The block only reads the current database, so no write is needed. The field is assigned
        // before setUp returns because the call runs the block before returning.
        super.runReadUncommittedTransaction(true, block);

        // Both helpers are built from the test host service after db is known, so tests can use
        // them together with getRepoDb().
        logHelper = new LogHelper(getTestHostService());
        eventHelper = new EventHelper(getTestHostService());
    }

    /**
     * Helpers are released in the reverse of the order they were created in, and before
     * super.tearDown, so their cleanup still has the base test's services available.
     */
    protected void tearDown() throws Exception {
        eventHelper.tearDown();
        logHelper.tearDown();
        super.tearDown();
    }

    /**
     * Each pair of public tests runs the same generic scenario against both helpers, so a
     * behaviour difference between the two item kinds shows up as one variant failing.
     */
    public void testSaveItemInTxn_CreateAuditable() throws Exception {
        doTestSaveItemInTxn_Create(logHelper);
    }

    public void testSaveItemInTxn_CreateSimpleItem() throws Exception {
        doTestSaveItemInTxn_Create(eventHelper);
    }

    /**
     * Creates an unsaved item and saves it once inside a single transaction. Inside the block, the
     * new state must be readable through the mediator and be the only entry in statesSavedInTxn,
     * with no deletions. It must stay invisible to committed and uncommitted database reads until
     * the block returns. After commit, the returned state's handle and state id must be current.
     */
    private <T extends ManagedItem> void doTestSaveItemInTxn_Create(final TypeHelper<T> helper) throws Exception {
        final T itemInitState = helper.createAndInitializeItem();

        IRepositoryRunnable block = new IRepositoryRunnable() {
            // Returns itemState0 so the code after the transaction can check the committed state
            // by the same handle and state id.
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // confirm item did not previously exist
                helper.confirmItemNotFound(txMediator, itemInitState);

                // save initial state
                UUID stateId = txMediator.saveItemInTxn(itemInitState, getAuthenticatedContributorHandle(), helper.getContentService(), false);
                // confirmCurrentState returns the state the mediator now reports for the item. Its
                // item id is compared with the pending-list entry below.
                T itemState0 = helper.confirmCurrentState(txMediator, itemInitState, stateId);

                // confirm state was properly saved
                List<IItemHandle> tmp;
                // One save of one new item must give exactly one pending-state handle, carrying
                // the id returned by saveItemInTxn.
                tmp = txMediator.statesSavedInTxn();
                assertEquals(1, tmp.size());
                IItemHandle h1 = tmp.get(0);
                assertEquals(itemState0.getItemId(), h1.getItemId());
                assertEquals(stateId, h1.getStateId());
                tmp = txMediator.itemsDeletedInTxn();
                assertEquals(0, tmp.size());
                // The helper's own pending-change check is given the full saved state, not just a
                // handle.
                helper.validatePendingChanges(txMediator, itemState0);

                // confirm item not committed
                assertNull(helper.selectCurrentStateId(itemInitState, false, false));

                // confirm item also not found in the un-committed transaction
                helper.confirmItemNotFound(getRepoDb(), itemInitState, true);
                // The selectCurrentStateId check is repeated with both flags set. It still must
                // find nothing, because the save so far exists only as a pending change in the
                // mediator.
                assertNull(helper.selectCurrentStateId(itemInitState, true, true));

                return itemState0;
            }
        };

        // readOnly is false because the block saves an item. The unchecked cast holds because the
        // block returns a T.
        T itemState0 = (T) runInTransaction(false, block);

        // confirm item committed
        helper.confirmCurrentState(itemState0.getItemHandle(), itemState0.getStateId(), true);
    }

    public void testSaveItemInTxnDeleteItemInTxn_Auditable() throws Exception {
        doTestSaveItemInTxnDeleteItemInTxn(logHelper);
    }

    public void testSaveItemInTxnDeleteItemInTxn_SimpleItem() throws Exception {
        doTestSaveItemInTxnDeleteItemInTxn(eventHelper);
    }

    /**
     * Saves a new item and then deletes it in the same transaction. The delete must remove the
     * pending state from statesSavedInTxn and add one deleted-item entry with a null state id.
     * After commit, the item must not be found at all.
     */
    private <T extends ManagedItem> void doTestSaveItemInTxnDeleteItemInTxn(final TypeHelper<T> helper) throws Exception {
        final T itemInitState = helper.createAndInitializeItem();

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // Called with no items, this confirms the mediator starts the block with no
                // pending changes.
                helper.validatePendingChanges(txMediator);

                // save initial state
                UUID stateId = txMediator.saveItemInTxn(itemInitState, getAuthenticatedContributorHandle(), helper.getContentService(), false);
                // itemState0 is kept for its item handle, which the pending-change check after the
                // delete uses.
                T itemState0 = helper.confirmCurrentState(txMediator, itemInitState, stateId);

                // confirm state was properly saved
                List<IItemHandle> tmp;
                tmp = txMediator.statesSavedInTxn();
                assertEquals(1, tmp.size());
                IItemHandle h1 = tmp.get(0);
                assertEquals(itemInitState.getItemId(), h1.getItemId());
                assertEquals(stateId, h1.getStateId());
                tmp = txMediator.itemsDeletedInTxn();
                assertEquals(0, tmp.size());

                // now try deleting the item in the same txn
                txMediator.deleteItemInTxn(itemInitState, getAuthenticatedContributorHandle());

                // there should now be no states and one deleted item
                tmp = txMediator.statesSavedInTxn();
                assertEquals(0, tmp.size());
                tmp = txMediator.itemsDeletedInTxn();
                assertEquals(1, tmp.size());
                h1 = tmp.get(0);
                assertEquals(itemInitState.getItemId(), h1.getItemId());
                // A deleted-item entry carries only the item id; its state id is null.
                assertNull(h1.getStateId());

                // Pending changes are now described by the deleted item's handle alone, since no
                // saved state remains.
                helper.validatePendingChanges(txMediator, itemState0.getItemHandle());

                return itemState0;
            }
        };

        // The block's return value is not used here; the outcome is checked against the database
        // after commit.
        runInTransaction(false, block);

        helper.confirmItemNotFound(getRepoDb(), itemInitState, true);
    }

    public void testDeleteItemInTxn_Auditable() throws Exception {
        doTestDeleteItemInTxn(logHelper);
    }

    public void testDeleteItemInTxn_SimpleItem() throws Exception {
        doTestDeleteItemInTxn(eventHelper);
    }

    /**
     * Starts from two committed items. It deletes item2, then modifies and saves item1, then
     * deletes item1 as well. Deleting item1 must drop its pending new state, leaving two
     * deletions, no saved states, and neither item present after commit.
     */
    private <T extends ManagedItem> void doTestDeleteItemInTxn(final TypeHelper<T> helper) throws Exception {
        final T item1State0 = helper.createAndSaveItem();
        final T item2State0 = helper.createAndSaveItem();

        // try deleting a couple of items
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // delete item
                txMediator.deleteItemInTxn(item2State0.getWorkingCopy(), getAuthenticatedContributorHandle());

                // confirm pending change
                List<IItemHandle> tmp;
                tmp = txMediator.itemsDeletedInTxn();
                assertEquals(1, tmp.size());
                IItemHandle h1 = tmp.get(0);
                assertEquals(item2State0.getItemId(), h1.getItemId());
                assertNull(h1.getStateId());
                // At this point the only pending change is item2's deletion.
                helper.validatePendingChanges(txMediator, item2State0.getItemHandle());

                // modify other item and save
                T item1WC = (T) txMediator.fetchItem(item1State0, IRepositoryDataMediator.COMPLETE).getWorkingCopy();
                helper.modifyItem(item1WC);
                UUID item1StateId1 = txMediator.saveItemInTxn(item1WC, getAuthenticatedContributorHandle(), helper.getContentService(), false);
                T item1State1 = helper.confirmCurrentState(txMediator, item1State0, item1StateId1);

                // confirm pending changes
                tmp = txMediator.statesSavedInTxn();
                assertEquals(1, tmp.size());
                h1 = tmp.get(0);
                assertEquals(item1State0.getItemId(), h1.getItemId());
                assertEquals(item1StateId1, h1.getStateId());
                // Pending changes now include both item2's deletion and item1's new state id.
                helper.validatePendingChanges(txMediator, item2State0.getItemHandle(), item1StateId1);
                tmp = txMediator.itemsDeletedInTxn();
                assertEquals(1, tmp.size());

                // delete item1State0
                txMediator.deleteItemInTxn(item1State0, getAuthenticatedContributorHandle());

                // confirm pending changes
                tmp = txMediator.statesSavedInTxn();
                assertEquals(0, tmp.size());
                tmp = txMediator.itemsDeletedInTxn();
                assertEquals(2, tmp.size());
                h1 = tmp.get(0);
                IItemHandle h2 = tmp.get(1);
                // The order of itemsDeletedInTxn is not asserted, so the two handles are swapped
                // when needed to make h1 item1 and h2 item2. For example, a list [item2, item1] is
                // swapped to h1 = item1, h2 = item2; a list [item1, item2] is left as it is.
                if (h1.getItemId().equals(item2State0.getItemId())) {
                    IItemHandle h3 = h1;
                    h1 = h2;
                    h2 = h3;
                }
                assertEquals(item1State0.getItemId(), h1.getItemId());
                assertNull(h1.getStateId());
                assertEquals(item2State0.getItemId(), h2.getItemId());
                assertNull(h2.getStateId());
                // The final check is given item2's handle and item1's latest state handle,
                // covering both deletions.
                helper.validatePendingChanges(txMediator, item2State0.getItemHandle(), item1State1.getItemHandle());

                return null;
            }
        };

        runInTransaction(false, block);

        helper.confirmItemNotFound(getRepoDb(), item1State0, true);
        helper.confirmItemNotFound(getRepoDb(), item2State0, true);
    }

    public void testSaveAndUpdateItemInTxn_CreateAuditable() throws Exception {
        doTestSaveAndUpdateItemInTxn_Create(logHelper);
    }

    public void testSaveAndUpdateItemInTxn_CreateSimpleItem() throws Exception {
        doTestSaveAndUpdateItemInTxn_Create(eventHelper);
    }

    /**
     * Saves a new item three times in one transaction, modifying a working copy of the latest
     * state before each later save. How many pending states remain depends on the item kind: a
     * simple item keeps one and other items keep all three. The state committed must be the one
     * with state3Id.
     */
    private <T extends ManagedItem> void doTestSaveAndUpdateItemInTxn_Create(final TypeHelper<T> helper) throws Exception {
        final T itemInitState = helper.createAndInitializeItem();

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // confirm item did not previously exist
                helper.confirmItemNotFound(txMediator, itemInitState);

                // save initial state
                txMediator.saveItemInTxn(itemInitState, getAuthenticatedContributorHandle(), helper.getContentService(), false);
                // The state id of this first save is not kept. The state fetched back through the
                // mediator is the base for the second save.
                T itemState1 = (T) txMediator.fetchItem(itemInitState, IRepositoryDataMediator.COMPLETE);

                // update and save again
                T itemState1WC = (T) itemState1.getWorkingCopy();
                helper.modifyItem(itemState1WC);
                UUID state2Id = txMediator.saveItemInTxn(itemState1WC, getAuthenticatedContributorHandle(), helper.getContentService(), false);
                // itemState2 is confirmed against the working copy that was saved, and it becomes
                // the base for the third save.
                T itemState2 = helper.confirmCurrentState(txMediator, itemState1WC, state2Id);

                // update and save one more time
                T itemState2WC = (T) itemState2.getWorkingCopy();
                helper.modifyItem(itemState2WC);
                UUID state3Id = txMediator.saveItemInTxn(itemState2WC, getAuthenticatedContributorHandle(), helper.getContentService(), false);

                // confirm state was properly saved
                List<IItemHandle> tmp;
                tmp = txMediator.statesSavedInTxn();
                // Worked case: after three saves of one item, statesSavedInTxn has 1 entry if the
                // item is simple and 3 otherwise, so a simple item's later saves take the place of
                // its earlier pending state.
                if (itemInitState.isSimple()) {
                    assertEquals(1, tmp.size());
                } else {
                    assertEquals(3, tmp.size());
                }
                tmp = txMediator.itemsDeletedInTxn();
                assertEquals(0, tmp.size());

                // confirm item not committed
                assertNull(helper.selectCurrentStateId(itemInitState, false, false));

                // confirm item also not found in the un-committed transaction
                helper.confirmItemNotFound(getRepoDb(), itemInitState, true);
                assertNull(helper.selectCurrentStateId(itemInitState, true, true));

                // The third state is not checked until here, after the lists are checked. The
                // state returned is the one whose id and handle are checked after commit.
                return (T) helper.confirmCurrentState(txMediator, itemInitState, state3Id);
            }
        };

        // readOnly is false because the block saves states. The unchecked cast holds because the
        // block returns a T.
        T itemCurrentState = (T) runInTransaction(false, block);

        // confirm item committed
        helper.confirmCurrentState(itemCurrentState.getItemHandle(), itemCurrentState.getStateId(), true);
    }

    public void testInvalidateCachedItem_Auditable() throws Exception {
        doTestInvalidateCachedItem(logHelper);
    }

    public void testInvalidateCachedItem_SimpleItem() throws Exception {
        doTestInvalidateCachedItem(eventHelper);
    }

    /**
     * Uses assertSame and assertNotSame on the id objects to tell a cached instance from a fresh
     * read. The same UUID objects as item1State0 mean the cached item came back; equal but
     * distinct UUID objects mean it was read again. The test checks that invalidateCachedItem
     * drops the entry at once inside the transaction, that an aborted transaction leaves the
     * shared cache as it was, and that a committed one replaces the entry.
     */
    public <T extends ManagedItem> void doTestInvalidateCachedItem(final TypeHelper<T> helper) throws Exception {
        final T item1State0 = helper.createAndSaveItem();

        // Drop cached item in transaction that aborts.
        // Try to re-fetch the item from the un-committed database txn to confirm that the
        // replacement item was not cached.
        final RuntimeException abortTxn = new RuntimeException();

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                T currentState;
                // initially gets cached item
                currentState = (T) txMediator.fetchItem(item1State0, IRepositoryDataMediator.COMPLETE);
                // Identity, not equality, is checked: the fetch must hand back the very instance
                // cached when item1State0 was saved.
                assertSame(item1State0.getItemId(), currentState.getItemId());
                assertSame(item1State0.getStateId(), currentState.getStateId());
                RdbRepositoryDataMediator realDataMediator = (RdbRepositoryDataMediator) txMediator;
                // invalidateCachedItem exists only on the concrete mediator, so the cast is
                // needed, and it would throw ClassCastException for any other implementation.
                realDataMediator.invalidateCachedItem(item1State0);
                // after invalidation, gets a different item
                currentState = (T) txMediator.fetchItem(item1State0, IRepositoryDataMediator.COMPLETE);
                // Not the same objects but equal values: the item was reread with the same item id
                // and state id.
                assertNotSame(item1State0.getItemId(), currentState.getItemId());
                assertNotSame(item1State0.getStateId(), currentState.getStateId());
                assertEquals(item1State0.getItemId(), currentState.getItemId());
                assertEquals(item1State0.getStateId(), currentState.getStateId());

                // now throw an exception to abort the transaction
                throw abortTxn;
            }
        };

        try {
            runInTransaction(false, block);
            // fail raises an assertion error, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail("Transaction should have failed");
        } catch (RuntimeException ex) {
            // suppress only the expected abort exception
            if (ex != abortTxn) {
                // Any runtime exception other than the planned abort is passed on, so it fails the
                // test.
                throw ex;
            }
        }
        // should still get the item that was initially cached
        IItem currentState = getRepoItemService().fetchItem(item1State0.getItemHandle(), IRepositoryItemService.COMPLETE);
        assertSame(item1State0.getItemId(), currentState.getItemId());
        assertSame(item1State0.getStateId(), currentState.getStateId());

        // now run a similar transaction but do not throw the abort exception;
        // at the end of the transaction, we should get a different item instance
        // that has the same state id as the item that initially was cached
        block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator realDataMediator = (RdbRepositoryDataMediator) txMediator;
                realDataMediator.invalidateCachedItem(item1State0);
                return null;
            }
        };
        // This time the block returns normally, so the transaction commits and the invalidation
        // reaches the shared cache.
        runInTransaction(false, block);
        // after transaction, gets a different item
        currentState = getRepoItemService().fetchItem(item1State0.getItemHandle(), IRepositoryItemService.COMPLETE);
        // After commit, a fresh instance with equal ids replaces the cached one.
        assertNotSame(item1State0.getItemId(), currentState.getItemId());
        assertNotSame(item1State0.getStateId(), currentState.getStateId());
        assertEquals(item1State0.getItemId(), currentState.getItemId());
        assertEquals(item1State0.getStateId(), currentState.getStateId());

    }

    public void testInvalidateCachedItemAfterTxn_Auditable() throws Exception {
        doTestInvalidateCachedItemAfterTxn(logHelper);
    }

    public void testInvalidateCachedItemAfterTxn_SimpleItem() throws Exception {
        doTestInvalidateCachedItemAfterTxn(eventHelper);
    }

    /**
     * invalidateCachedItemAfterTxn defers the drop. Inside the transaction the cached instance is
     * still returned, after an abort it is still returned, and only after a commit does a fetch
     * yield a fresh instance with equal ids.
     */
    public <T extends ManagedItem> void doTestInvalidateCachedItemAfterTxn(final TypeHelper<T> helper) throws Exception {
        final T item1State0 = helper.createAndSaveItem();

        // Mark item as needing invalidation in transaction that aborts.
        // Re-fetch item from the un-committed database txn and confirm that the same item is obtained.
        final RuntimeException abortTxn = new RuntimeException();

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                T currentState;
                RdbRepositoryDataMediator realDataMediator = (RdbRepositoryDataMediator) txMediator;
                // Only marks the item; the cached entry stays in place for the rest of this
                // transaction.
                realDataMediator.invalidateCachedItemAfterTxn(item1State0);
                // because the commit doesn't take place, the item doesn't get invalidated
                currentState = (T) txMediator.fetchItem(item1State0, IRepositoryDataMediator.COMPLETE);
                // assertSame on the ids confirms the same cached instance was returned despite the
                // mark.
                assertSame(item1State0.getItemId(), currentState.getItemId());
                assertSame(item1State0.getStateId(), currentState.getStateId());

                // now throw an exception to abort the transaction
                throw abortTxn;
            }
        };

        try {
            runInTransaction(false, block);
            // fail raises an assertion error, not a RuntimeException, so it is not swallowed by
            // the catch below.
            fail("Transaction should have failed");
        } catch (RuntimeException ex) {
            // suppress only the expected abort exception
            if (ex != abortTxn) {
                // Only the planned abort is suppressed; any other runtime exception fails the
                // test.
                throw ex;
            }
        }
        // should get the same item as the one initially returned in the txn
        IItem currentState = getRepoItemService().fetchItem(item1State0.getItemHandle(), IRepositoryItemService.COMPLETE);
        assertSame(item1State0.getItemId(), currentState.getItemId());
        assertSame(item1State0.getStateId(), currentState.getStateId());

        // now run a similar transaction but do not throw the abort exception;
        // at the end of the transaction, we should get a different item instance
        // that has the same state id as the item that initially was cached
        block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator realDataMediator = (RdbRepositoryDataMediator) txMediator;
                realDataMediator.invalidateCachedItemAfterTxn(item1State0);
                return null;
            }
        };
        // This commit is what makes the deferred invalidation take effect.
        runInTransaction(false, block);
        // after transaction, gets a different item
        currentState = getRepoItemService().fetchItem(item1State0.getItemHandle(), IRepositoryItemService.COMPLETE);
        // After commit, distinct but equal ids show the item was reread rather than served from
        // the cache.
        assertNotSame(item1State0.getItemId(), currentState.getItemId());
        assertNotSame(item1State0.getStateId(), currentState.getStateId());
        assertEquals(item1State0.getItemId(), currentState.getItemId());
        assertEquals(item1State0.getStateId(), currentState.getStateId());

    }

    /**
     * Builds a content description under a freshly generated id that was never stored. Saving
     * contributor details that reference it must fail with TeamRepositoryException, so an item
     * cannot claim content that does not exist.
     */
    public void testClaimAbsentContent() throws Exception {
        Content content = RepositoryFactory.eINSTANCE.createContent();
        // A new random id guarantees that no stored content matches, whatever the other fields
        // hold.
        content.setContentId(UUID.generate());
        content.setCharacterEncoding("binary");
        content.setContentType("raw");
        content.setContentLength(1L);
        content.setChecksum(123L);
        content.setDeltaPredecessor(null);

        // make sure content is really gone
        validateMissing(content);

        try {
            // saveNewContributorDetails sets the content as the photo and saves in its own
            // transaction; the exception must come out of that save.
            saveNewContributorDetails(content);
            fail("Content doesn't exist, so shouldn't be able to claim it");
        } catch (TeamRepositoryException ex) {
            // expected
        }
    }

    /**
     * Verifies that unclaimed content can be cleaned up properly, and items that do
     * have claimed content can still access the content after the cleanup phase.
     */
    public void testCleanupUnclaimedContent() throws Exception {
        // store test content A, but never claim it
        Content contentA = storeContentString("AAAAAAAAAAAAAAAA");
        // confirm test content is retrievable
        validateContent("AAAAAAAAAAAAAAAA", contentA);

        // store test content B and claim it by persisting new contributor details
        Content contentB = storeContentString("BBBBBBBBBBBBBBBB");
        // confirm test content is retrievable
        validateContent("BBBBBBBBBBBBBBBB", contentB);
        // Saving an item that references contentB claims it, which is what protects it from the
        // cleanup below.
        ContributorDetailsHandle hB = saveNewContributorDetails(contentB);
        // confirm test content B is still retrievable
        validateContent("BBBBBBBBBBBBBBBB", contentB);

        // now cleanup the unclaimed content older than the elapsed time (at least a millisecond)
        long start = System.currentTimeMillis();
        // The loop waits until the clock moves forward, so now - start is at least 1. For example,
        // with start = 1000 and a first reading of 1002 after the sleep, the cleanup age is 2 ms.
        long now;
        do {
            Thread.sleep(1);
            now = System.currentTimeMillis();
        } while (now <= start);

        // contentA was stored before start, so by the time this runs it is older than now - start
        // milliseconds and unclaimed, and must be removed. contentB is claimed and must survive.
        cleanupUnclaimedContent(now - start);

        // confirm unclaimed test content is no longer retrievable
        validateMissing(contentA);
        // confirm test content B is still retrievable
        validateContent("BBBBBBBBBBBBBBBB", contentB);

        // now delete the contributor details
        deleteItemInTxn(hB);

        // confirm test content B is no longer retrievable
        validateMissing(contentB);

    }

    public void testSaveManyStates_Auditable() throws Exception {
        doTestSaveManyStates(logHelper);
    }

    public void testSaveManyStates_SimpleItem() throws Exception {
        doTestSaveManyStates(eventHelper);
    }

    /**
     * Keeps modifying and saving one item for about ten seconds, passing a growing counter to
     * modifyAndSaveItem. Each call's returned state is the base for the next call. There is no
     * assertion here beyond whatever the helper checks; the test passes if none of the saves fail.
     */
    private <T extends ManagedItem> void doTestSaveManyStates(TypeHelper<T> helper) throws Exception {
        T savedState = helper.createAndSaveItem();
        int numTimesModified = 0;

        // Milliseconds: 10 * 1000 = 10 seconds.
        long desiredDuration = 10 * 1000;
        // keep modifying and saving for the next few seconds
        long startTime = System.currentTimeMillis();
        long desiredEndTime = startTime + desiredDuration;
        // The end time is checked before each round, so the number of saves depends on how fast
        // each round runs. The last save may end a little after the ten seconds.
        while (desiredEndTime > System.currentTimeMillis()) {
            savedState = helper.modifyAndSaveItem(savedState, numTimesModified);
            numTimesModified++;
        }

    }

    /**
     * Encodes the string with DataOutputStream.writeUTF, which writes a two-byte length followed
     * by the modified UTF-8 bytes, and hashes the bytes while they are written. It then describes
     * the bytes as raw binary content under a new id and stores them with rememberFutureContent.
     * For "AAAAAAAAAAAAAAAA" (16 ASCII chars) that is 2 + 16 = 18 bytes. The content is stored but
     * not claimed by any item.
     */
    private Content storeContentString(String s) throws TeamRepositoryException, IOException {
        // prepare formatted test content
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        HashComputingOutputStream hos = new HashComputingOutputStream(baos);
        DataOutputStream dos = new DataOutputStream(hos);
        dos.writeUTF(s);
        // Closing pushes all written bytes through the hashing stream into baos before the byte
        // array and checksum are read.
        dos.close();
        byte[] bytes = baos.toByteArray();

        // create the description of the test content
        Content content = RepositoryFactory.eINSTANCE.createContent();
        content.setContentId(UUID.generate());
        content.setCharacterEncoding("binary");
        content.setContentType("raw");
        // The length is the encoded byte count, which includes the length prefix: 18 for a
        // 16-character ASCII string.
        content.setContentLength(bytes.length);
        content.setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE);
        // The checksum comes from the hashing stream, which saw exactly the bytes in the array.
        content.setChecksum(hos.getChecksum().getValue());

        // save the test content 
        rememberFutureContent(content, bytes);

        return content;
    }

    /**
     * Reads stored content back through the mediator's fetchContent and decodes it with readUTF,
     * reversing storeContentString. If the receiver is never called, the one-element array keeps
     * its initial null and that null is returned, which validateMissing relies on.
     */
    private String fetchContentString(final Content content) throws TeamRepositoryException {
        // declare as a one element array so that it can be declared final
        // and still receive the result of the receiver callback
        final String result[] = new String[1];
        IRepositoryDataMediator.IContentReceiver rcvr = new IRepositoryDataMediator.IContentReceiver() {
            @SuppressWarnings("synthetic-access")
            public void receiveContent(StoredContent storedContent) throws InternalRepositoryException {
                // readUTF reads back the length prefix and string written by writeUTF, so the
                // decoded text must equal what was stored.
                DataInputStream dis = new DataInputStream(storedContent.contentStream());
                String s;
                try {
                    s = dis.readUTF();
                } catch (IOException e) {
                    // receiveContent may throw only InternalRepositoryException, so the
                    // IOException is wrapped rather than passed on.
                    throw new InternalRepositoryException(e);
                }
                result[0] = s;
            }
        };

        // confirm we can retrieve the test content
        IContextManagerService service = getService(IContextManagerService.class);
        // The read permission checker is built from the context manager and primitive transaction
        // services and is passed to fetchContent, which takes a checker on every read.
        IContentReadPermissionChecker readPermissionChecker = new RepoContentReadAccessChecker(service, getService(IInternalPrimitiveTransactionService.class));
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // For validateMissing to pass, this call must return normally without calling the
                // receiver when the content is gone; an exception here fails the test instead.
                txMediator.fetchContent(content.getContentId(), rcvr, readPermissionChecker);
                return null;
            }
        };
        // readOnly is false even though the block only reads content.
        runInTransaction(false, block);
        // Null when no content was delivered; otherwise the decoded string.
        return result[0];
    }

    /**
     * Reading the content runs in its own transaction, so it sees whatever earlier helper calls
     * have committed.
     */
    private void validateContent(String expected, Content content) throws TeamRepositoryException {
        String actual = fetchContentString(content);
        assertEquals(expected, actual);
    }

    /**
     * Passes only when fetchContentString returns null, meaning the receiver was never called.
     */
    private void validateMissing(Content content) throws TeamRepositoryException {
        String actual = fetchContentString(content);
        assertNull("Should not have been able to fetch the content", actual);
    }

    /**
     * Stores the bytes under the content's id with CompressionMethod.RAW in a separate committed
     * transaction. Content stored this way stays unclaimed until an item that references it is
     * saved.
     */
    private void rememberFutureContent(final Content content, final byte[] bytes) throws TeamRepositoryException {
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The content length is passed for two parameters, and the other arguments are
                // taken from the description built in storeContentString.
                txMediator.rememberFutureContent(content.getContentType(), content.getLineDelimiter(),
                                                content.getContentId(), null, new ByteArrayInputStream(bytes),
                                                content.getContentLength(), content.getContentLength(),
                                                CompressionMethod.RAW, content.getRawHashCode(),
                                                content.getCharacterEncoding());
                return null;
            }
        };
        runInTransaction(false, block);
    }

    /**
     * Creates a contributor details item whose photo is the given content, in the public context,
     * and saves it in its own transaction. Saving is what claims the content. The returned handle
     * carries the new state id, so deleteItemInTxn can later delete exactly this item.
     */
    private ContributorDetailsHandle saveNewContributorDetails(final Content c) throws TeamRepositoryException {
        final ContributorDetails cd = (ContributorDetails) ContributorDetails.ITEM_TYPE.createItem();
        cd.setPhoto(c);
        cd.setContextId(IContext.PUBLIC);

        // The user and content service are fetched before the block runs, so the block only uses
        // the final locals it captures.
        final IContributorHandle user = super.getAuthenticatedContributorHandle();
        final IInternalContentService svc = super.getService(IInternalContentService.class);

        // now save the contributor details (thereby claiming the content)
        IRepositoryRunnable<UUID> block = new IRepositoryRunnable<UUID>() {
            public UUID run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // Passing the content service to saveItemInTxn is what makes the save look at the
                // photo content; for absent content this call throws, which testClaimAbsentContent
                // expects.
                return txMediator.saveItemInTxn(cd, user, svc, false);
            }
        };
        UUID newStateId = runInTransaction(false, block);
        // The state id returned by the save is set on the handle before it is returned, since only
        // the return value of saveItemInTxn reports the new state.
        ContributorDetailsHandle h = (ContributorDetailsHandle) cd.getItemHandle();
        h.setStateId(newStateId);
        return h;
    }

    /**
     * Runs the mediator's cleanup with the given age limit in one committed transaction. In
     * testCleanupUnclaimedContent, content that is unclaimed and older than the limit must be gone
     * afterwards.
     */
    private void cleanupUnclaimedContent(final long maxUnclaimedAgeMs) throws TeamRepositoryException {
        IRepositoryRunnable<UUID> block = new IRepositoryRunnable<UUID>() {
            public UUID run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txMediator.cleanupUnclaimedContent(maxUnclaimedAgeMs);
                return null;
            }
        };
        runInTransaction(false, block);
    }

    /**
     * Deletes the item behind the handle in its own committed transaction, acting as the
     * authenticated contributor.
     */
    private void deleteItemInTxn(final IItemHandle handle) throws TeamRepositoryException {
        IRepositoryRunnable<UUID> block = new IRepositoryRunnable<UUID>() {
            public UUID run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txMediator.deleteItemInTxn(handle, getAuthenticatedContributorHandle());
                return null;
            }
        };
        runInTransaction(false, block);
    }

    /**
     * Returns the database captured in setUp; null if setUp has not run.
     */
    private IRepositoryDatabase getRepoDb() {
        return db;
    }

    public Object runExclusive(IRepositoryRunnable block) throws TeamRepositoryException {
        // Forwards to the database's exclusive runner with the block unchanged.
        return getRepoDb().runExclusive(block);
    }

    @SuppressWarnings("unchecked")
    public <T> T runInTransaction(boolean readOnly, IRepositoryRunnable<T> block) throws TeamRepositoryException {
        return (T) getRepoDb().runInTransaction(readOnly, block);
    }

    public Object runInUncommittedTransaction(IRepositoryRunnable block) throws TeamRepositoryException {
        // Forwards to the database's read-uncommitted runner.
        return getRepoDb().runInReadUncommittedTransaction(block);
    }

    /**
     * The first run reads deleted handles one at a time over 10 items; the second run reads them
     * in bulk with nextHandles over 100 items.
     */
    public void testDeleteRetrieveManyItems_SimpleItem() throws Exception {
        doTestDeleteRetrieveManyItems(eventHelper, 10, false);
        doTestDeleteRetrieveManyItems(eventHelper, 100, true);
    }

    public void testDeleteRetrieveManyItems_Auditable() throws Exception {
        doTestDeleteRetrieveManyItems(logHelper, 10, false);
        doTestDeleteRetrieveManyItems(logHelper, 100, true);
    }

    /**
     * Creates numItems items and records a timestamp and the number of this type's items already
     * deleted by then. It waits over a second, deletes all the items, waits over a second again,
     * and takes a second timestamp. A read-only transaction then queries fetchDeletedItems with
     * five combinations of bounds. The two waits keep each timestamp in a different second from
     * the deletions, so every bound falls clearly on one side of them.
     */
    private <T extends ManagedItem> void doTestDeleteRetrieveManyItems(TypeHelper<T> helper, int numItems, final boolean useBulkNextHandles) throws Exception {
        final List<T> items = new ArrayList<T>();
        for (int i = 0; i < numItems; ++i) {
            T item = helper.createAndSaveItem();
            items.add(item);
        }

        // save the current time, before items get deleted
        final Timestamp timeBeforeDeletion = now();
        // get the original number of items before deleting
        final int originalCountBeforeDeletion = getOriginalNumberOfDeletedItems(items.get(0).getItemType(), null, timeBeforeDeletion);
        // wait so that items will get deleted in a later second
        Thread.sleep(1100);

        // now delete them
        for (T item : items) {
            // Each item is deleted through the helper, one by one.
            helper.deleteItem(item);
        }

        // wait so that the following timestamp falls in a later second
        Thread.sleep(1100);

        // Taken more than a second after the last deletion, so every test deletion falls before
        // it.
        final Timestamp timeAfterDeletion = now();

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The item type comes from the first item, and all items share it since one helper
                // created them.
                IItemType itemType = null;
                for (T item : items) {
                    helper.confirmItemNotFound(txMediator, item);
                    if (itemType == null) {
                        itemType = item.getItemType();
                    }
                }

                // Worked expectations with numItems = 10 and 3 earlier deletions: (null, before)
                // gives 3, (null, after) gives 13, (before, null) gives 10, (after, null) gives 0,
                // and (before, after) gives 10. The second argument is the lower bound and the
                // third the upper bound, and null leaves that side open.
                if (!useBulkNextHandles) {
                    // check with one handle at a time,
                    // and check all permutations

                    // return only the items deleted before the test
                    IItemQueryResult result = txMediator.fetchDeletedItems(itemType, null, timeBeforeDeletion);
                    assertNotNull(result);
                    int count = 0;
                    try {
                        while (result.hasNext()) {
                            IItemHandle itemHandle = result.nextHandle();
                            // Every handle must carry an item id and an item type, not just be
                            // non-null.
                            assertResultIsNotNull(itemHandle);
                            count++;
                        }
                        assertEquals(originalCountBeforeDeletion, count);
                    } finally {
                        // Closing in finally releases the result even when an assertion above
                        // fails.
                        result.close();
                    }

                    // return all test items plus the items deleted before the test
                    result = txMediator.fetchDeletedItems(itemType, null, timeAfterDeletion);
                    assertNotNull(result);
                    count = 0;
                    try {
                        while (result.hasNext()) {
                            IItemHandle itemHandle = result.nextHandle();
                            assertResultIsNotNull(itemHandle);
                            count++;
                        }
                        assertEquals(numItems + originalCountBeforeDeletion, count);
                    } finally {
                        result.close();
                    }

                    // return all test items
                    result = txMediator.fetchDeletedItems(itemType, timeBeforeDeletion, null);
                    assertNotNull(result);
                    count = 0;
                    try {
                        while (result.hasNext()) {
                            IItemHandle itemHandle = result.nextHandle();
                            assertResultIsNotNull(itemHandle);
                            count++;
                        }
                        assertEquals(numItems, count);
                    } finally {
                        result.close();
                    }

                    // return nothing
                    result = txMediator.fetchDeletedItems(itemType, timeAfterDeletion, null);
                    assertNotNull(result);
                    count = 0;
                    try {
                        while (result.hasNext()) {
                            IItemHandle itemHandle = result.nextHandle();
                            assertResultIsNotNull(itemHandle);
                            count++;
                        }
                        assertEquals(0, count);
                    } finally {
                        result.close();
                    }

                    // return all test items within the time range
                    result = txMediator.fetchDeletedItems(itemType, timeBeforeDeletion, timeAfterDeletion);
                    assertNotNull(result);
                    count = 0;
                    try {
                        while (result.hasNext()) {
                            IItemHandle itemHandle = result.nextHandle();
                            assertResultIsNotNull(itemHandle);
                            count++;
                        }
                        assertEquals(numItems, count);
                    } finally {
                        result.close();
                    }
                } else {
                    // check with multiple handles at a time,
                    // and check all permutations

                    int maxHandleCount = numItems + originalCountBeforeDeletion + 100;

                    // return only the items deleted before the test
                    IItemQueryResult result = txMediator.fetchDeletedItems(itemType, null, timeBeforeDeletion);
                    assertNotNull(result);
                    try {
                        // Whether the result has anything depends on earlier tests. When nothing
                        // was deleted before, hasNext is false and nextHandles must still return
                        // an empty array, not null.
                        if (originalCountBeforeDeletion > 0){
                            assertTrue(result.hasNext());
                            IItemHandle[] itemHandles = result.nextHandles(maxHandleCount);
                            assertNotNull(itemHandles);
                            assertEquals(originalCountBeforeDeletion, itemHandles.length);
                        } else {
                            assertFalse(result.hasNext());
                            IItemHandle[] itemHandles = result.nextHandles(maxHandleCount);
                            assertNotNull(itemHandles);
                            assertEquals(0, itemHandles.length);
                        }
                    } finally {
                        result.close();
                    }

                    // return all test items plus the items deleted before the test
                    result = txMediator.fetchDeletedItems(itemType, null, timeAfterDeletion);
                    assertNotNull(result);
                    try {
                        // The open lower bound must return all earlier deletions plus this test's
                        // 100 in a single batch.
                        assertTrue(result.hasNext());
                        IItemHandle[] itemHandles = result.nextHandles(maxHandleCount);
                        assertNotNull(itemHandles);
                        assertEquals(numItems + originalCountBeforeDeletion, itemHandles.length);
                    } finally {
                        result.close();
                    }

                    // return all test items
                    result = txMediator.fetchDeletedItems(itemType, timeBeforeDeletion, null);
                    assertNotNull(result);
                    try {
                        assertTrue(result.hasNext());
                        IItemHandle[] itemHandles = result.nextHandles(maxHandleCount);
                        assertNotNull(itemHandles);
                        assertEquals(numItems, itemHandles.length);
                    } finally {
                        result.close();
                    }

                    // return nothing
                    result = txMediator.fetchDeletedItems(itemType, timeAfterDeletion, null);
                    assertNotNull(result);
                    try {
                        // Nothing was deleted after timeAfterDeletion, so the result is empty from
                        // the start.
                        assertFalse(result.hasNext());
                        IItemHandle[] itemHandles = result.nextHandles(maxHandleCount);
                        assertNotNull(itemHandles);
                        assertEquals(0, itemHandles.length);
                    } finally {
                        result.close();
                    }

                    // return all test items within the time range
                    result = txMediator.fetchDeletedItems(itemType, timeBeforeDeletion, timeAfterDeletion);
                    assertNotNull(result);
                    try {
                        assertTrue(result.hasNext());
                        IItemHandle[] itemHandles = result.nextHandles(maxHandleCount);
                        assertNotNull(itemHandles);
                        assertEquals(numItems, itemHandles.length);
                    } finally {
                        result.close();
                    }
                }

                return null;
            }
        };

        // readOnly is true because the block only queries.
        runInTransaction(true, block);
    }

    /**
     * Checks that a returned handle is non-null and carries both an item id and an item type.
     */
    private void assertResultIsNotNull(IItemHandle itemHandle) {
        assertNotNull(itemHandle);
        assertNotNull(itemHandle.getItemId());
        assertNotNull(itemHandle.getItemType());
    }

    /**
     * Counts this type's deleted items within the bounds through the item service, in its own
     * read-only transaction run by ITransactionService rather than through the mediator. The
     * result is closed in finally, and the returned Integer is unboxed to int.
     */
    @SuppressWarnings({"unchecked", "synthetic-access"})
    private int getOriginalNumberOfDeletedItems(final IItemType itemType,
                                                final Timestamp deletedAfter,
                                                final Timestamp deletedBefore) throws TeamRepositoryException {
        return (Integer) getService(ITransactionService.class).runInTransaction(true,
                                                                                new ITransactionRunnable<Integer>() {
                                                                                    public Integer run() throws TeamRepositoryException {
                                                                                        IItemQueryResult result = getRepoItemService().fetchDeletedItems(itemType,
                                                                                                                                                         deletedAfter,
                                                                                                                                                         deletedBefore);
                                                                                        assertNotNull(result);
                                                                                        int count = 0;
                                                                                        try {
                                                                                            while (result.hasNext()) {
                                                                                                result.nextHandle();
                                                                                                count++;
                                                                                            }
                                                                                            return count;
                                                                                        } finally {
                                                                                            result.close();
                                                                                        }
                                                                                    }
                                                                                });
    }

    /**
     * A {@link IRepositoryDataMediatorListener} that maintains call counts
     */
    private static class CounterMediatorListener implements IRepositoryDataMediatorListener {
        /**
         * All counters start at zero, and each listener callback adds one to its own counter.
         */
        int preTransactionCommitCount     = 0;
        int writtenPendingChangesCount    = 0;
        int transactionCommittedCount     = 0;
        int transactionRolledBackCount    = 0;

        /**
         * Called before commit; the commit test expects exactly one call and the rollback test
         * none.
         */
        public void preTransactionCommit() throws TeamRepositoryException {
            preTransactionCommitCount += 1;
        }

        public void writtenPendingChanges() throws TeamRepositoryException {
            writtenPendingChangesCount += 1;
        }

        public void transactionCommitted() {
            transactionCommittedCount += 1;
        }

        /**
         * The rollback test expects exactly one call, with all three commit-path counters left at
         * zero.
         */
        public void transactionRolledBack() {
            transactionRolledBackCount += 1;
        }

        public int getPreTransactionCommitCount() {
            return preTransactionCommitCount;
        }

        public int getWrittenPendingChangesCount() {
            return writtenPendingChangesCount;
        }

        public int getTransactionCommittedCount() {
            return transactionCommittedCount;
        }

        public int getTransactionRolledBackCount() {
            return transactionRolledBackCount;
        }

    }

    /**
     * The listener is added from inside the block, yet it must still get this transaction's commit
     * callbacks. After one committed transaction that saves nothing, preTransactionCommit,
     * writtenPendingChanges and transactionCommitted must each fire once and transactionRolledBack
     * never.
     */
    public void testMediatorListener() throws TeamRepositoryException {
        final CounterMediatorListener l = new CounterMediatorListener();
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator realDataMediator = (RdbRepositoryDataMediator) txMediator;
                realDataMediator.addListener(l);
                return null;
            }
        };
        // ensure counts are initially zero
        assertEquals(0, l.getPreTransactionCommitCount());
        // Counts are checked before the run, so the later values can only come from this one
        // transaction.
        assertEquals(0, l.getWrittenPendingChangesCount());
        assertEquals(0, l.getTransactionCommittedCount());
        assertEquals(0, l.getTransactionRolledBackCount());

        // run a transaction with the new listener
        runInTransaction(false, block);
        // ensure commit counts were set properly
        assertEquals(1, l.getPreTransactionCommitCount());
        assertEquals(1, l.getWrittenPendingChangesCount());
        assertEquals(1, l.getTransactionCommittedCount());
        assertEquals(0, l.getTransactionRolledBackCount());
    }

    /**
     * Adds the listener and then throws TeamRepositoryException from the block, forcing a
     * rollback. Only transactionRolledBack may fire, exactly once.
     */
    public void testMediatorListenerRollback() {
        final CounterMediatorListener l = new CounterMediatorListener();
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator realDataMediator = (RdbRepositoryDataMediator) txMediator;
                realDataMediator.addListener(l);
                throw new TeamRepositoryException("rollback"); //$NON-NLS-1$
            }
        };

        // run transaction with the new mediator listener
        try {
            runInTransaction(false, block);
            // Reached only if the block's exception did not come out of runInTransaction.
            fail("Should have thrown exception"); //$NON-NLS-1$
        } catch (TeamRepositoryException e1) {
        }

        // ensure commit/rollback counts were set properly
        assertEquals(0, l.getPreTransactionCommitCount());
        assertEquals(0, l.getWrittenPendingChangesCount());
        assertEquals(0, l.getTransactionCommittedCount());
        assertEquals(1, l.getTransactionRolledBackCount());
    }
}
