/*
 * Exercises the server-side repository item service: deleting items and their history, fetching
 * current items and specific states singly or in batches, checking existence, and saving managed
 * items inside and outside transactions. Each test reaches the service through
 * getUnlockedItemService, which looks it up once and caches it, or through repo and
 * getRepoItemService from the base class, and asserts on the returned items, handles or
 * FetchResult objects. Paired public tests call one private internalTest method with a flag or
 * version number, so the deprecated array-returning fetch methods and the permission-aware
 * FetchResult methods run through the same scenarios. setUp builds an EventHelper on the test host
 * service and tearDown releases it before the base teardown. Several tests read the clock around
 * deletions or saves and sleep, so that timestamp windows separate the states cleanly.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.ReferenceUtils;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.IUnmanagedItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.FetchResult;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.repository.common.model.impl.ItemImpl;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.common.model.impl.UnmanagedItemHandleImpl;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.utils.ItemFetchUtils;
import com.ibm.team.repository.internal.tests.DateHolder;
import com.ibm.team.repository.internal.tests.Log;
import com.ibm.team.repository.internal.tests.LogEntry;
import com.ibm.team.repository.internal.tests.LogEvent;
import com.ibm.team.repository.internal.tests.LogHandle;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.internal.tests.configaware.CBook;
import com.ibm.team.repository.internal.tests.primitiveattributes.PrimitiveHelper;
import com.ibm.team.repository.internal.tests.primitiveattributes.PrimitiveItem;
import com.ibm.team.repository.internal.tests.primitiveattributes.PrimitiveattributesFactory;
import com.ibm.team.repository.internal.tests.primitiveattributes.PrimitiveattributesPackage;
import com.ibm.team.repository.internal.tests.primitiveattributes.query.BasePrimitiveItemQueryModel;
import com.ibm.team.repository.internal.tests.readaccess.Address;
import com.ibm.team.repository.internal.tests.readaccess.Person;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer;
import com.ibm.team.repository.service.tests.utils.EventHelper;
import com.ibm.team.repository.tests.common.IFichier;
import com.ibm.team.repository.tests.common.IFichierHandle;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;
import com.ibm.team.repository.tests.common.ITeam;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Deprecation warnings are suppressed because several tests call the deprecated fetchItems and
 * fetchStates on purpose, to compare them with their permission-aware replacements. The base class
 * supplies repo, getRepoItemService, getNewContrib, getNewLogContrib, runInTransaction, now and
 * the other helpers these tests build on. This class adds the item-service scenarios and the
 * private verification helpers at the bottom.
 */
@SuppressWarnings("deprecation")
public class IRepositoryItemServiceTest extends AbstractRepositoryItemServiceTest {

    /**
     * Change event shared by the tests of one instance. getTestChangeEvent creates it on first
     * use, so repeated calls within a test reuse the same saved item instead of creating new ones
     * each time.
     */
    private IChangeEvent fTestChangeEvent;
    /**
     * Helper built on the test host service in setUp and released in tearDown.
     * testDeleteItem_fetchDeleted uses it to create a LogEvent simple item and later delete it by
     * the same route.
     */
    private EventHelper eventHelper;

    public IRepositoryItemServiceTest(String name) {
        super(name);
    }

    /**
     * The base setup runs first so that the test host service exists before the EventHelper is
     * built on it.
     */
    protected void setUp() throws Exception {
        super.setUp();
        eventHelper = new EventHelper(getTestHostService());
    }

    /**
     * The EventHelper is released before the base teardown, the reverse of the order used in
     * setUp.
     */
    protected void tearDown() throws Exception {
        eventHelper.tearDown();
        super.tearDown();
    }

    /**
     * Deletes one simple item (a change event) and one auditable item (a log contributor) through
     * the unlocked service, then lets assertNotExists check that every lookup path treats each
     * handle as gone. The two kinds are covered separately because the file elsewhere tests the
     * simpleItem branch of the fetch methods on its own.
     */
    public void testDeleteItem() throws TeamRepositoryException {
        ISimpleItem testSimpleItem = getNewChangeEvent();

        getUnlockedItemService().deleteItem(toItemHandle(testSimpleItem));
        assertNotExists(toItemHandle(testSimpleItem));

        IAuditable testAuditableItem = getNewLogContrib();
        getUnlockedItemService().deleteItem(toItemHandle(testAuditableItem));
        assertNotExists(toItemHandle(testAuditableItem));
    }

    /**
     * Counts the earlier deletions of each type, deletes one item of each type, then checks
     * fetchDeletedItems over several time windows. The bound arguments are given in the order
     * (deletedAfter, deletedBefore), and a null bound leaves that side open. Example: if 7 simple
     * items had been deleted before deletedBefore, the window (null, deletedAfter) must yield 8,
     * (deletedBefore, null) must yield 1 and (deletedAfter, null) must yield 0.
     */
    public void testDeleteItem_fetchDeleted() throws TeamRepositoryException, InterruptedException {
        LogEvent testSimpleItem = eventHelper.createAndSaveItem();
        IAuditable testAuditableItem = getNewLogContrib();

        // The baseline is read before the first sleep, so any deletion made by this test falls
        // after it.
        Timestamp deletedBefore =  now();
        // Deletions of the same types made earlier, possibly by other tests, make absolute counts
        // unpredictable, so the expected totals below are this baseline plus one.
        int originalSimpleItemDeletions = getOriginalNumberOfDeletedItems(testSimpleItem.getItemType(), null, deletedBefore);
        int originalAuditableDeletions = getOriginalNumberOfDeletedItems(testAuditableItem.getItemType(), null, deletedBefore);

        // Keep the deletions clearly apart from the surrounding timestamps
        Thread.sleep(1100);
        // The simple item is deleted through the helper and the auditable through the item
        // service, so both deletion routes feed the deleted-item records queried below.
        eventHelper.deleteItem(testSimpleItem);
        getUnlockedItemService().deleteItem(toItemHandle(testAuditableItem));

        Thread.sleep(1100);
        // Read after the second sleep, so both deletions fall strictly between deletedBefore and
        // deletedAfter, at least 1.1 seconds from each bound.
        Timestamp deletedAfter = now();
        
        // Deletions up to deletedBefore
        assertCorrectNumberOfDeletedItems(testSimpleItem.getItemType(), null, deletedBefore, originalSimpleItemDeletions);
        assertCorrectNumberOfDeletedItems(testAuditableItem.getItemType(), null, deletedBefore, originalAuditableDeletions);
        
        // Deletions up to deletedAfter
        assertCorrectNumberOfDeletedItems(testSimpleItem.getItemType(), null, deletedAfter, originalSimpleItemDeletions + 1);
        // Baseline plus one holds only while no other deletion of these types happens inside the
        // test window.
        assertCorrectNumberOfDeletedItems(testAuditableItem.getItemType(), null, deletedAfter, originalAuditableDeletions + 1);
        
        // Deletions since deletedBefore
        assertCorrectNumberOfDeletedItems(testSimpleItem.getItemType(), deletedBefore, null, 1);
        // Exactly one per type: the baseline was taken before this window opened, and the window
        // has no upper bound.
        assertCorrectNumberOfDeletedItems(testAuditableItem.getItemType(), deletedBefore, null, 1);

        // Deletions since deletedAfter
        assertCorrectNumberOfDeletedItems(testSimpleItem.getItemType(), deletedAfter, null, 0);
        // No deletion happened after deletedAfter, so the open-ended window starting there is
        // empty.
        assertCorrectNumberOfDeletedItems(testAuditableItem.getItemType(), deletedAfter, null, 0);

        // Deletions between deletedBefore and deletedAfter
        assertCorrectNumberOfDeletedItems(testSimpleItem.getItemType(), deletedBefore, deletedAfter, 1);
        assertCorrectNumberOfDeletedItems(testAuditableItem.getItemType(), deletedBefore, deletedAfter, 1);
    }
    
    /**
     * Only has to be done for one type
     */
    public void testDeletedItem_fetchDeleted_requireTransacation() throws TeamRepositoryException {
        // fetchDeletedItems is called directly, outside any transaction, and must throw
        // IllegalStateException. The two counting helpers at the bottom wrap the same call in
        // ITransactionService.runInTransaction for this reason.
        Timestamp deletedBefore =  now();
        try {
            getRepoItemService().fetchDeletedItems(IContributor.ITEM_TYPE, null, deletedBefore);
            fail("An IllegalStateException should have been thrown");
        } catch (IllegalStateException e) {
            // intentionally empty
        }
    }

    /**
     * Walks an auditable through deleteHistory in three situations: a fresh item (nothing removed,
     * state count unchanged), after one save (history gone, item still fetchable with a null
     * predecessor) and after two more saves (three states, then only the current one).
     * deleteHistory returns an auditable, which the test casts and feeds back into
     * doesAuditableHaveHistory.
     */
    public void testDeleteHistory() throws TeamRepositoryException {
        IRepositoryItemService itemService = getUnlockedItemService();

        // Create item and verify that it doesn't have history
        ILogContributor testAuditable = getNewLogContrib();
        IAuditableHandle testAuditableHandle = (IAuditableHandle) testAuditable.getItemHandle();
        
        assertFalse(doesAuditableHaveHistory(testAuditable));
        
        // Verify deleting the history removes no states
        IAuditableHandle[] states = itemService.fetchAllStates(testAuditableHandle);
        int statesLength = states.length;
        itemService.deleteHistory(testAuditableHandle);
        states = itemService.fetchAllStates(testAuditableHandle);
        assertNotNull("States data is null", states);
        assertEquals("State was deleted when it should not have been", statesLength, states.length);
        
        // Verify it can still be fetched
        testAuditable = (ILogContributor) itemService.fetchItem(testAuditableHandle, IRepositoryItemService.COMPLETE);
        assertNotNull(testAuditable);
        
        // Save a first state
        testAuditable = (ILogContributor) testAuditable.getWorkingCopy();
        testAuditable.setEmailAddress("modified@testing.com");
        testAuditable = (ILogContributor) itemService.saveItem(testAuditable);
        // The save created a new state, so the handle is refreshed to point at it; deleteHistory
        // refuses a handle to a noncurrent state, as testDeleteHistory_PriorState shows.
        testAuditableHandle = (IAuditableHandle)testAuditable.getItemHandle();
        
        // Verify that the item has history now and delete its history
        assertTrue("Auditable should have history but does not", doesAuditableHaveHistory(testAuditable));
        testAuditable = (ILogContributor) itemService.deleteHistory(testAuditableHandle);
        
        // Verify that the item no longer has history
        assertFalse("Auditable has history, but should not",doesAuditableHaveHistory(testAuditable));
        
        // Verify that the item can be fetched
        testAuditable = (ILogContributor) itemService.fetchItem(testAuditableHandle, IRepositoryItemService.COMPLETE);
        assertNotNull(testAuditable);
        
        // Verify the predecessor state is null
        assertNull(testAuditable.getPredecessorState());
        
        // Save two more states
        testAuditable = (ILogContributor) testAuditable.getWorkingCopy();
        testAuditable.setEmailAddress("modified@testing.com");
        testAuditable = (ILogContributor) itemService.saveItem(testAuditable);
        testAuditable = (ILogContributor) testAuditable.getWorkingCopy();
        testAuditable.setEmailAddress("modifiedAgain@testing.com");
        testAuditable = (ILogContributor) itemService.saveItem(testAuditable);
        testAuditableHandle = (IAuditableHandle) testAuditable.getItemHandle();
        
        // Verify that they exist
        IAuditableHandle[] auditableHistory = itemService.fetchAllStates((IAuditableHandle)testAuditable.getItemHandle());
        // Three states: the one that survived the earlier deleteHistory plus the two saves just
        // made.
        assertEquals("Auditable history size incorrect", 3, auditableHistory.length);
        
        // Delete the history and verify it was successful
        testAuditable = (ILogContributor) itemService.deleteHistory(testAuditableHandle);
        assertFalse("Auditable has history, but should not",doesAuditableHaveHistory(testAuditable));
    }
    
    /**
     * fetchMultipleAllStates returns the states of all given handles in one flat array. Two fresh
     * items give 2, one state each. After item1 is saved once the result is 3, two for item1 and
     * one for item2. After both are deleted it is 0 rather than an exception, unlike
     * fetchAllStates on a deleted item in assertNotExists.
     */
    public void testFetchMultipleAllStates() throws TeamRepositoryException {
        IRepositoryItemService is = getUnlockedItemService();
        IInternalRepositoryItemService iis = getInternalRepositoryItemService();
        
        ILogContributor item1 = getNewLogContrib();
        IAuditableHandle handle1 = (IAuditableHandle)item1.getItemHandle();
        ILogContributor item2 = getNewLogContrib();
        IAuditableHandle handle2 = (IAuditableHandle)item2.getItemHandle();
        
        IAuditableHandle[] states = iis.fetchMultipleAllStates(new IAuditableHandle[]{handle1,handle2});
        assertEquals(2, states.length);

        item1 = (ILogContributor) item1.getWorkingCopy();
        item1.setEmailAddress("modified@testing.com");
        item1 = (ILogContributor) is.saveItem(item1);
        handle1 = (IAuditableHandle)item1.getItemHandle();
        
        states = iis.fetchMultipleAllStates(new IAuditableHandle[]{handle1,handle2});
        assertEquals(3, states.length);
        
        is.deleteItem(handle1);
        is.deleteItem(handle2);
        
        states = iis.fetchMultipleAllStates(new IAuditableHandle[]{handle1,handle2});
        assertEquals(0, states.length);

    }

    /**
     * Runs the save-and-delete-history sequence inside one transaction, then checks after the
     * transaction has ended that the returned auditable has no history and that its item can still
     * be fetched complete.
     */
    public void testDeleteHistoryWithinTransaction() throws TeamRepositoryException {
        ILogContributor testAuditable = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return runMultipleDeleteHistories();
            }
        });
        
        IRepositoryItemService itemService = getUnlockedItemService();
        assertFalse("Auditable has history, but should not",doesAuditableHaveHistory(testAuditable));
        
        testAuditable = (ILogContributor) itemService.fetchItem(testAuditable.getItemHandle(), IRepositoryItemService.COMPLETE);
        assertNotNull(testAuditable);
}
    
    /**
     * Saves a working copy with saveItemInTxn, which returns only a handle, fetches the item
     * inside the same transaction to confirm it has history, and deletes that history. Afterwards
     * the saved email change survives while the predecessor is null, so deleteHistory removed the
     * creation state and kept the current one.
     */
    public void testDeleteHistoryUsingSaveInTxn() throws TeamRepositoryException {
        final IRepositoryItemService itemService = getUnlockedItemService();
        ILogContributor testAuditable = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                ILogContributor testAuditableContrib = getNewLogContrib();
                testAuditableContrib = (ILogContributor) testAuditableContrib.getWorkingCopy();
                testAuditableContrib.setEmailAddress("modified@testing.com");
                // saveItemInTxn returns a handle rather than an item, hence the cast and the fetch
                // that follows.
                IAuditableHandle testAuditableHandle = (IAuditableHandle) itemService.saveItemInTxn(testAuditableContrib);
                testAuditableContrib = (ILogContributor) itemService.fetchItem(testAuditableHandle, IRepositoryItemService.COMPLETE);
                assertTrue("Auditable should have history but does not", doesAuditableHaveHistory(testAuditableContrib));
                itemService.deleteHistory(testAuditableHandle);
                return testAuditableContrib;
            }
        });
        
        ILogContributor fetchedItem = (ILogContributor)itemService.fetchItem(testAuditable.getItemHandle(), IRepositoryItemService.COMPLETE);
        assertNotNull("Item is null!", fetchedItem);
        assertEquals("modified@testing.com", fetchedItem.getEmailAddress());
        assertNull(fetchedItem.getPredecessorState());
    }
    
    public void testNestedDeleteHistoryWithinTransaction() throws TeamRepositoryException {
        // Demonstrates that we can call the actions within the transaction multiple times and still have them properly applied
        // And that the internal transactions can occur completely within the user started transaction and minimally impact it
        
        final IRepositoryItemService itemService = getUnlockedItemService();
        
        // outerAuditable is created before the transaction, so its creation state already exists
        // when the save inside the transaction adds a second one.
        final ILogContributor outerAuditable = getNewLogContrib();
        assertFalse(doesAuditableHaveHistory(outerAuditable));        
        
        // Inside one transaction the test saves a state of the outer item, runs the multi-save
        // sequence, runs it again in a nested runInTransaction and then deletes the outer item's
        // history. The assertions after the call check that both the nested work and the outer
        // deleteHistory took effect.
        ILogContributor testAuditable = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                // Create a dummy new state to delete in the outer transaction
                ILogContributor outerAuditableWorkingCopy = (ILogContributor) outerAuditable.getWorkingCopy();
                outerAuditableWorkingCopy.setEmailAddress("modified@testing.com");
                outerAuditableWorkingCopy = (ILogContributor) itemService.saveItem(outerAuditableWorkingCopy);
                
                IAuditable returnAuditable = runMultipleDeleteHistories();
                
                // Run another transaction
                runInTransaction(false, new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        return runMultipleDeleteHistories();
                    }
                });
                
                // And delete the history in the outer transaction too
                itemService.deleteHistory((IAuditableHandle) outerAuditableWorkingCopy.getItemHandle());
                
                // Only the auditable from the first sequence is returned; the nested call's result
                // is discarded.
                return returnAuditable;
            }
        });
        
        assertFalse("Auditable has history, but should not",doesAuditableHaveHistory(testAuditable));
        
        testAuditable = (ILogContributor) itemService.fetchItem(testAuditable.getItemHandle(), IRepositoryItemService.COMPLETE);
        assertNotNull(testAuditable);
        
        // Fetching by item handle gives the latest state, and its history check confirms that the
        // outer deleteHistory removed both the creation state and the state saved inside the
        // transaction.
        ILogContributor fetchLatestOuterAuditable = (ILogContributor) itemService.fetchItem(outerAuditable.getItemHandle(), IRepositoryItemService.COMPLETE);
        assertNotNull(fetchLatestOuterAuditable);
        assertFalse("Outer Auditable has history, but should not",doesAuditableHaveHistory(fetchLatestOuterAuditable));
    }

    /**
     * Shared body for the transaction tests. It creates a log contributor, saves it once, deletes
     * its history, saves twice more and deletes the history again, returning the auditable
     * produced by the last deleteHistory. A TeamRepositoryException from deleteHistory becomes a
     * test failure with a message instead of propagating to the caller.
     */
    private IAuditable runMultipleDeleteHistories() throws TeamRepositoryException {
        IRepositoryItemService itemService = getUnlockedItemService();
        
        // Create item and verify that it doesn't have history
        ILogContributor testAuditable = getNewLogContrib();
        IAuditableHandle testAuditableHandle = (IAuditableHandle) testAuditable.getItemHandle();
        
        assertFalse(doesAuditableHaveHistory(testAuditable));
        
        // Save a first state
        testAuditable = (ILogContributor) testAuditable.getWorkingCopy();
        testAuditable.setEmailAddress("modified@testing.com");
        testAuditable = (ILogContributor) itemService.saveItem(testAuditable);
        testAuditableHandle = (IAuditableHandle)testAuditable.getItemHandle();
        
        // Verify that the item has history now and delete its history
        assertTrue("Auditable should have history but does not", doesAuditableHaveHistory(testAuditable));
        try {
            testAuditable = (ILogContributor) itemService.deleteHistory(testAuditableHandle);
        } catch (TeamRepositoryException e) {
            fail("Should not have failed trying to delete history of valid auditable");
        }
        // The working copy comes from the item that deleteHistory returned, so the next save
        // builds on the state that survived the history deletion.
        testAuditable = (ILogContributor)testAuditable.getWorkingCopy();
        testAuditable.setEmailAddress("modified@testing.com");
        
        // Save two more states
        testAuditable = (ILogContributor) itemService.saveItem(testAuditable);
        testAuditable = (ILogContributor)testAuditable.getWorkingCopy();
        testAuditable.setEmailAddress("modifiedAgain@testing.com");
        testAuditable = (ILogContributor) itemService.saveItem(testAuditable);
        testAuditableHandle = (IAuditableHandle) testAuditable.getItemHandle();
        
        // Delete the history and verify it was successful
        try {
            testAuditable = (ILogContributor) itemService.deleteHistory(testAuditableHandle);
        } catch (TeamRepositoryException e) {
            fail("Should not have failed trying to delete history of valid auditable");
        }
        return testAuditable;
    }
    
    /**
     * After one save, the predecessor handle names the creation state, which is no longer current.
     * deleteHistory on that handle must throw IllegalArgumentException, so history can be deleted
     * only through the current state.
     */
    public void testDeleteHistory_PriorState() throws TeamRepositoryException {
        IRepositoryItemService itemService = getUnlockedItemService();
        
        // Create item and verify that it doesn't have history
        ILogContributor testAuditable = getNewLogContrib();
        
        assertFalse(doesAuditableHaveHistory(testAuditable));
        
        // Save a first state
        testAuditable = (ILogContributor)testAuditable.getWorkingCopy();
        testAuditable.setEmailAddress("modified@testing.com");
        testAuditable = (ILogContributor) itemService.saveItem(testAuditable);
        // The predecessor is read from the saved item, so it points at the state that
        // getNewLogContrib created.
        IAuditableHandle previousAuditableItem = testAuditable.getPredecessorState();
        
        assertNotNull("Previous state null", previousAuditableItem);
        assertFalse("Previous state is current", previousAuditableItem.sameStateId(testAuditable));
        
        // Delete the history of a noncurrent state and verify that deletion throws an IllegalArgumentException
        try {
            itemService.deleteHistory(previousAuditableItem);
            fail("Should have failed trying to delete historical states when given a noncurrent item");
        } catch (IllegalArgumentException e) {}
    }
    
    /**
     * The contributor record is never saved, so its handle names no stored item; deleteHistory
     * must complete on it without an exception, and that is the whole check.
     */
    public void testDeleteHistory_ItemDoesntExist() throws TeamRepositoryException {
        IRepositoryItemService itemService = getUnlockedItemService();
        
        IContributorRecord contrib = getUnsavedNewContribRecord();
        
        // verify that deleting the history does not fail
        itemService.deleteHistory((IAuditableHandle) contrib.getItemHandle());
    }
    
    /**
     * Checks how deleteHistory treats content referenced by a person's photo. Content referenced
     * by the current state must stay retrievable, while content referenced only by removed
     * historical states must stop being retrievable. The five-second sleeps give the content
     * service time to act, as the inline comments describe, before each retrieval.
     */
    public void testDeleteHistory_DeleteContent() throws TeamRepositoryException, InterruptedException {
        String contentString = "This is not the greatest content in the world, this is just a tribute";
        
        IContent content = getContentService().storeText("text/plain",contentString,null);
        
        Person person = createPerson("Steve","123-4567",IContext.PUBLIC);
        
        // Create a person object and verify that it doesn't have history
        assertFalse("Item has history but should not", doesAuditableHaveHistory(person));
        person = (Person) person.getWorkingCopy();
        person.setPhoto(content);
        IRepositoryItemService itemService = getUnlockedItemService();
        person = (Person) itemService.saveItem(person);
        
        // Verify that the content can be fetched
        String retrievedContent = null;
        try {
            retrievedContent = retrieveStringContent(content);
            assertNotNull(retrievedContent);
            assertTrue("Retrieved content does not match", retrievedContent.equals(contentString));
        } catch (TeamRepositoryException e) {
            fail("Should not have failed trying to retrieve valid content");
        }
        
        // Delete the history of the person
        person = (Person) itemService.deleteHistory(person);
        
        // And wait to verify that the contentservice doesn't delete the content when we don't have history
        Thread.sleep(5000);
        
        // Verify that the person can be fetched and that the content can still be retrieved
        try {
            // Both the current state and the stored photo still hold the first content, so
            // retrieval must still succeed.
            person = (Person) itemService.fetchItem(person, IRepositoryItemService.COMPLETE);
            retrievedContent = retrieveStringContent(content);
            assertNotNull(retrievedContent);
            assertTrue("Retrieved content does not match", retrievedContent.equals(contentString));
        } catch (TeamRepositoryException e) {
            fail("Should not have failed trying to fetch item or content");
        }
        
        // Modify the person object, save changes, verify history exists
        person = (Person) person.getWorkingCopy();
        person.setName("Joe");
        person = (Person) itemService.saveItem(person);
        // The rename adds a state that still points at the first content, so two states now
        // reference it.
        assertTrue("Item does not have history, but should", doesAuditableHaveHistory(person));
        
        // Delete the item history and wait to verify that the second item object does not cause the contentservice to delete the content
        person = (Person) itemService.deleteHistory(person);
        // After this deleteHistory the first content is still referenced by the current state, so
        // the check below expects it to stay retrievable.
        Thread.sleep(5000);
        assertFalse("Item has history but should not", doesAuditableHaveHistory(person));
        
        // Verify the person can still be fetched and that the content can still be fetched
        try {
            person = (Person) itemService.fetchItem(person, IRepositoryItemService.COMPLETE);
            retrievedContent = retrieveStringContent(content);
            assertNotNull(retrievedContent);
            assertTrue("Retrieved content does not match", retrievedContent.equals(contentString));
        } catch (TeamRepositoryException e) {
            fail("Should not have failed trying to fetch item or content");
        }
        
        // Set a new photo for this person object
        String secondContentString = "Just a tribute";
        IContent secondContent = getContentService().storeText("text/plain",secondContentString,null);
        person = (Person)person.getWorkingCopy();
        // Replacing the photo leaves the first content referenced only by the state being
        // superseded, which the next deleteHistory removes.
        person.setPhoto(secondContent);
        person = (Person)itemService.saveItem(person);
        
        // Delete Item history and wait to verify that the content can't be found
        person = (Person) itemService.deleteHistory(person);
        Thread.sleep(5000);
        assertFalse("Item has history but should not", doesAuditableHaveHistory(person));
        
        // Verify that the first content object isn't found and that the second one is
        try {
            // Expected to throw, because every state that referenced the first content was removed
            // by the deleteHistory above.
            retrievedContent = retrieveStringContent(content);
            fail("Should have failed trying to fetch content associated with deleted state "+retrievedContent);
        } catch (TeamRepositoryException e) {
            // This is the expected failure path
        }
        
        try {
            retrievedContent = retrieveStringContent(secondContent);
            assertNotNull(retrievedContent);
            assertTrue("Retrieved content does not match", retrievedContent.equals(secondContentString));
        } catch (TeamRepositoryException e) {
            fail("Should not have failed trying to retrieve new content");
        }
        
        // New content is stored for all three strings; the first two variables are reassigned
        // because retrieving their previous content now throws.
        content = getContentService().storeText("text/plain",contentString,null);
        secondContent = getContentService().storeText("text/plain",secondContentString,null);
        String thirdContentString = "also another tribute";
        IContent thirdContent = getContentService().storeText("text/plain",thirdContentString,null);
        
        // Save 3 new states, each with its own content
        person = (Person)person.getWorkingCopy();
        // Three saves create three states, each pointing at a different content; only the last
        // save's content belongs to the current state.
        person.setPhoto(content);
        person = (Person)itemService.saveItem(person);
        person = (Person)person.getWorkingCopy();
        person.setPhoto(secondContent);
        person = (Person)itemService.saveItem(person);
        person = (Person)person.getWorkingCopy();
        person.setPhoto(thirdContent);
        person = (Person)itemService.saveItem(person);
        
        // Verify that all 3 content objects can be found
        try {
            retrievedContent = retrieveStringContent(content);
            assertNotNull(retrievedContent);
            assertTrue("Retrieved content does not match", retrievedContent.equals(contentString));        
            retrievedContent = retrieveStringContent(secondContent);
            assertNotNull(retrievedContent);
            assertTrue("Retrieved content does not match", retrievedContent.equals(secondContentString));        
            retrievedContent = retrieveStringContent(thirdContent);
            assertNotNull(retrievedContent);
            assertTrue("Retrieved content does not match", retrievedContent.equals(thirdContentString));
        } catch (TeamRepositoryException e) {
            fail("Should not have failed trying to retrieve new content");
        }

        // Delete the history of the person and verify that the current state's content still exists, but the other two are no longer found
        person = (Person) itemService.deleteHistory(person);
        // After this deleteHistory only thirdContent is referenced by a surviving state, so the
        // next three blocks expect one success and two failures.
        Thread.sleep(5000);

        try {
            retrievedContent = retrieveStringContent(thirdContent);
            assertNotNull(retrievedContent);
            assertTrue("Retrieved content does not match", retrievedContent.equals(thirdContentString));
        } catch (TeamRepositoryException e) {
            fail("Should not have failed trying to retrieve new content");
        }
        
        try {
            retrievedContent = retrieveStringContent(secondContent);
            fail("Should have failed trying to retrieve content associated with historical state");
        } catch (TeamRepositoryException e) {
            //This is the expected failure path
        }
        
        try {
            retrievedContent = retrieveStringContent(content);
            fail("Should have failed trying to retrieve content associated with historical state");
        } catch (TeamRepositoryException e) {
            //This is the expected failure path
        }
        
        // Clean up test
        person = (Person)person.getWorkingCopy();
        // The photo is cleared and saved, so the current state holds no content before the history
        // and the item are deleted.
        person.setPhoto(null);
        person = (Person) itemService.saveItem(person);
        try {
            // Any failure while cleaning up is turned into a test failure with a message rather
            // than an exception.
            person = (Person) itemService.deleteHistory(person);
            itemService.deleteItem(person);
        } catch (TeamRepositoryException e) {
            fail("error trying to clean up test");
        }
    }

    /**
     * Streams the content into an in-memory buffer and decodes the bytes as UTF-8 for comparison
     * with the stored string. When the content can no longer be retrieved, the
     * TeamRepositoryException from retrieveContent propagates, and the callers treat it as the
     * sign that the content is gone.
     */
    private String retrieveStringContent(IContent content) throws TeamRepositoryException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        getContentService().retrieveContent(content, outStream);
        return new String(outStream.toByteArray(),Charset.forName("UTF-8"));
    }

    /**
     * Creates an address in the public context, then a person referring to it in the given
     * context, both through the library service; name and number pass through unchanged.
     */
    private Person createPerson(String name, String number, UUID context) throws TeamRepositoryException {
        Address a = getLibraryService().createAddress("1 Reader Road", "Durham", "NC", "27709", IContext.PUBLIC);
        return getLibraryService().createPerson(name, number, a, context);
    }

    /**
     * Reports history when fetchAllStates returns more than one state, or when its single state
     * differs from the given auditable's state id. Example: a fresh item yields one handle equal
     * to its own state, giving false; after one save the same call yields two handles, giving
     * true. An empty result would fail on index 0, so callers must pass items that exist.
     */
    private boolean doesAuditableHaveHistory(IAuditable auditable) throws TeamRepositoryException {
        IRepositoryItemService itemService = getUnlockedItemService();
        IAuditableHandle[] auditableHistory = itemService.fetchAllStates((IAuditableHandle)auditable.getItemHandle());
        
        if (auditableHistory.length > 1) return true;
        else if (!auditableHistory[0].getStateId().equals(auditable.getStateId())) return true;
        else return false;        
    }

    /**
     * Asks the log service to log the given text; the test passes as long as the call returns
     * without an exception.
     */
    public void testLogging() throws TeamRepositoryException {
        getLogService().testLogging("Expected error text being logged...");
    }

    /**
     * Shorthand for createNewLog(true), which places the log in the public context.
     */
    private Log createNewLog() throws TeamRepositoryException {
        return createNewLog(true);
    }

    /**
     * Builds an unsaved log working copy with a time-based name and one entry written by a
     * contributor from getNewContrib. Passing false leaves the context unset so the caller can
     * choose it, as testSaveItem_readPermissions and
     * testFetchStatePermissionAwareOnItemThatHasChangedContext do.
     */
    private Log createNewLog(boolean setContextId) throws TeamRepositoryException {
        Log log = (Log) ILogVerticalFactory.LOG_ITEM_TYPE.createItem();
        
        assertTrue("Log created is not a working copy", log.isWorkingCopy());
        assertTrue("Log created is not a new item", log.isNewItem());
        
        // The current time in milliseconds makes names differ between runs; two logs built within
        // the same millisecond would share a name.
        log.setName("Test Log" + System.currentTimeMillis());
        if (setContextId) {
            log.setContextId(IContext.PUBLIC);
        }

        LogEntry logEntry = TestsFactory.eINSTANCE.createLogEntry();
        logEntry.setText("first log entry");
        logEntry.setWho((IContributorHandle) getNewContrib().getItemHandle());
        logEntry.setTime(now());
        log.getLogEntries().add(logEntry);
        return log;
    }

    /**
     * Shorthand for createNewContributor(true), which sets the public context.
     */
    private Contributor createNewContributor() {
        return createNewContributor(true);
    }

    /**
     * Builds an unsaved Contributor working copy with a fixed name, user id and email and, when
     * asked, the public context. testRepoServiceSafeguards uses it to try saving a
     * repository-component item through the wrong service.
     */
    private Contributor createNewContributor(boolean setContextId) {
        Contributor contributor = (Contributor) IContributor.ITEM_TYPE.createItem();

        contributor.setEmailAddress("bogus@galbenia.net");
        contributor.setName("bogus");
        contributor.setUserId("bbogus");
        if (setContextId) {
            contributor.setContextId(IContext.PUBLIC);
        }
        return contributor;
    }

    /**
     * Checks the component boundary around saves: the item service cannot be obtained through
     * getService, the service from getRepoItemService refuses a Contributor built here, the log
     * service saves its own Log, and neither service saves a contributor working copy that belongs
     * to another component. The refused lookup shows up as IllegalArgumentException and each
     * refused save as InternalRepositoryException.
     */
    public void testRepoServiceSafeguards() throws TeamRepositoryException {
        // backdoor access to the repo item service
        try {
            getService(IRepositoryItemService.class);
            fail("Should not be able to get backdoor access to the repo item service");
        } catch (IllegalArgumentException iae) {
            // expected
        }

        // ensure that we can't save an item that isn't part of this component
        Contributor aContributor = createNewContributor();
        try {
            getRepoItemService().saveItem(aContributor);
            fail("Should not be able to save items not from the tests component");
        } catch (InternalRepositoryException ire) {
            // expected
        }

        Log aLog = createNewLog();
        try {
            getRepoItemService().saveItem(aLog);
        } catch (InternalRepositoryException ire) {
            // expected
        }
        // but ensure that we can save our own items
        getLogService().save(aLog);

        // ensure that if we get an item from a different service it can't be saved
        IContributor contributor = getNewContrib();
        contributor = (IContributor) contributor.getWorkingCopy();
        contributor.setName("New Name");

        // this should fail
        try {
            getLogService().save(contributor);
            fail("Should not have been allowed to save a contributor from a service in another component");
        } catch (InternalRepositoryException e) {
            // expected
        }

        // this should fail
        try {
            getRepoItemService().saveItem(contributor);
            fail("Should fail to save item with item service");
        } catch (InternalRepositoryException ire) {
            // expected
        }
    }

    /**
     * deleteItem must throw for a null handle and for handles whose overridden item type names a
     * made-up type; every catch accepts any Exception.
     */
    public void testDeleteItem_parm_checking() {
        try {
            getUnlockedItemService().deleteItem(null);
            fail("deleteItem() should fail with a null handle");
        } catch (Exception e) {
            // intentionally empty
        }
        try {
            getUnlockedItemService().deleteItem(bogusAuditableHandle());
            fail("deleteItem() should fail with a bogus handle");
            getUnlockedItemService().deleteItem(bogusSimpleItemHandle());
            fail("deleteItem() should fail with a bogus handle");
        } catch (Exception e) {
            // intentionally empty
        }
        try {
            getUnlockedItemService().deleteItem(bogusAuditableHandle());
            fail("deleteItem() should fail with a bogus handle");
        } catch (Exception e) {
            // intentionally empty
        }
    }

    /**
     * fetchAllStates rejects null and bogus handles, returns a single state for the unchanged test
     * contributor, and for a contributor saved twice returns two states newest first: index 0
     * matches the state saved last and index 1 the creation state.
     */
    public void testFetchAllStates() throws TeamRepositoryException {
        try {
            repo.fetchAllStates(null);
            fail("fetchAllStates() should fail with null item handle");
        } catch (Exception e) {
            // intentionally empty
        }
        try {
            repo.fetchAllStates(bogusAuditableHandle());
            fail("fetchAllStates() should fail with bogus item handle");
        } catch (Exception e) {
            // intentionally empty
        }

        // Test A: an item which only exists in a single state
        IAuditableHandle testHandle = (IAuditableHandle) toItemHandle(getTestContrib());
        IItemHandle[] states = repo.fetchAllStates(testHandle);
        // Only one state
        assertTrue("Test contributor should only have one state", states.length == 1);
        // The test contributor doesn't change, so should be at state0
        IContributorHandle current = (IContributorHandle) states[0];
        assertEquals("Current state should match fetched state", testHandle.getItemId(), current.getItemId());
        assertEquals("Current state should match fetched state", getTestContrib().getStateId(), current.getStateId());

        // Test B: an item which only exists in two states
        // get a good basis
        ILogContributor newContrib = getNewLogContrib();
        // toStateHandle captures the creation state before the save, so its ids can be matched
        // against the older entry of the result.
        IItemHandle state0 = toStateHandle(newContrib);
        states = repo.fetchAllStates((IAuditableHandle) toItemHandle(newContrib));
        assertTrue("New contributor should only have one state", states.length == 1);
        // now create a 2nd state
        ILogContributor workingCopy1 = (ILogContributor)newContrib.getWorkingCopy();
        workingCopy1.setEmailAddress("modified@testing.com");
        ILogContributor newState = (ILogContributor) getUnlockedItemService().saveItem(workingCopy1);
        IItemHandle state1 = toStateHandle(newState);
        
        // Check that both states are returned and that it is in the proper order
        states = repo.fetchAllStates((IAuditableHandle) toItemHandle(newContrib));
        assertTrue("New contributor should have two states", states.length == 2);
        assertEquals("Current state should match fetched state", state1.getItemId(), states[0].getItemId());
        assertEquals("Current state should match fetched state", state1.getStateId(), states[0].getStateId());
        assertEquals("n-1 state should match fetched state", state0.getItemId(), states[1].getItemId());
        assertEquals("n-1 state should match fetched state", state0.getStateId(), states[1].getStateId());
    }

    /**
     * Fetches the test contributor with COMPLETE, with null properties and with a property list,
     * and uses verifyFetchItemProperties to check which properties each result reports as fetched.
     * Null properties give a complete item just like COMPLETE. A list naming the email property
     * three times gives the same partial item as naming it once, so duplicate names are merged.
     */
    public void testFetchItem_auditable() throws TeamRepositoryException {
        // fetch an auditable via each of the supported options and
        // check the values returned

        IContributor newContrib = getTestContrib();
        // The held test contributor is expected to be complete, so the check runs with no expected
        // properties.
        verifyFetchItemProperties(newContrib);

        IContributor fetched = (IContributor) repo.fetchItem(toItemHandle(newContrib), IRepositoryItemService.COMPLETE);
        verifyCompleteContributor(newContrib, fetched);
        verifyFetchItemProperties(fetched);

        // check a null property arg
        fetched = (IContributor) repo.fetchItem(newContrib, null);
        verifyCompleteContributor(newContrib, fetched);
        verifyFetchItemProperties(fetched);

        // pick a supported attribute
        fetched = (IContributor) repo.fetchItem(toItemHandle(newContrib), new String[] { IContributor.EMAIL_ADDRESS_PROPERTY });
        verifyContributorEmailOnly(fetched, newContrib.getEmailAddress());
        verifyFetchItemProperties(fetched, IContributor.EMAIL_ADDRESS_PROPERTY);
        // ensure duplicate property names are supported

        fetched = (IContributor) repo.fetchItem(toItemHandle(newContrib), new String[] { IContributor.EMAIL_ADDRESS_PROPERTY,
        IContributor.EMAIL_ADDRESS_PROPERTY, IContributor.EMAIL_ADDRESS_PROPERTY});
        verifyContributorEmailOnly(fetched, newContrib.getEmailAddress());
        verifyFetchItemProperties(fetched, IContributor.EMAIL_ADDRESS_PROPERTY);
    }

    /**
     * Every invalid input to fetchItem must throw: an unmanaged Fichier handle, null, handles with
     * a made-up type, handles with a null item id, and an unknown property name, each tried for
     * both auditable and simple handle kinds. A randomly generated item id must produce
     * ItemNotFoundException specifically, which keeps "not found" apart from bad arguments.
     */
    public void testFetchItem_parm_checking() throws TeamRepositoryException {
        // versionable item handle
        try {
            IFichierHandle badHandle = nonExistentVersionableHandle();
            repo.fetchItem(badHandle, IRepositoryItemService.COMPLETE);
            fail("fetchItem with Versionable handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // null item handle
        try {
            repo.fetchItem(null, IRepositoryItemService.COMPLETE);
            fail("fetchItem with null handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // bogus item handle
        try {
            repo.fetchItem(bogusAuditableHandle(), IRepositoryItemService.COMPLETE);
            fail("fetchItem with bogus handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        try {
            repo.fetchItem(bogusSimpleItemHandle(), IRepositoryItemService.COMPLETE);
            fail("fetchItem with bogus handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // bad item handle - null itemId
        try {
            IItemHandle badItemHandle = IContributor.ITEM_TYPE.createItemHandle(null, null);
            repo.fetchItem(badItemHandle, IRepositoryItemService.COMPLETE);
            fail("fetchItem with null item id should fail");
        } catch (Exception e) {
            // intentionally empty
        }
        try {
            ISimpleItemHandle badSimpleItemHandle = (ISimpleItemHandle) IChangeEvent.ITEM_TYPE.createItemHandle(null, null);
            repo.fetchItem(badSimpleItemHandle, IRepositoryItemService.COMPLETE);
            fail("fetchItem with null item id should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // bad property arg
        try {
            IItemHandle okItemHandle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
            repo.fetchItem(okItemHandle, new String[] { "_property_name_that_does_not_exist" });
            fail("fetchItem with invalid property name should fail");
        } catch (Exception e) {
            // intentionally empty
        }
        try {
            ISimpleItemHandle okSimpleItemHandle = (ISimpleItemHandle) IChangeEvent.ITEM_TYPE.createItemHandle(UUID.generate(), null);
            repo.fetchItem(okSimpleItemHandle, new String[] { "_property_name_that_does_not_exist" });
            fail("fetchItem with invalid property name should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // pick an id that is probably not currently in the database...
        try {
            // A freshly generated UUID is all but certain to name no stored item, so fetchItem
            // gets as far as the lookup and must report ItemNotFoundException instead of an
            // argument error.
            IItemHandle badItemHandle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
            repo.fetchItem(badItemHandle, IRepositoryItemService.COMPLETE);
            fail("fetchItem with null item id should fail");
        } catch (ItemNotFoundException e) {
            // intentionally empty
        }
        try {
            ISimpleItemHandle badSimpleItemHandle = (ISimpleItemHandle) IChangeEvent.ITEM_TYPE.createItemHandle(UUID.generate(), null);
            repo.fetchItem(badSimpleItemHandle, IRepositoryItemService.COMPLETE);
            fail("fetchItem with null item id should fail");
        } catch (ItemNotFoundException e) {
            // intentionally empty
        }
    }

    /**
     * Fetches the shared change event with COMPLETE and with null, both giving a complete item,
     * and with only ITEM_PROPERTY, which must give an incomplete item with the item attribute set
     * and the checked event attributes unset.
     */
    public void testFetchItem_simple() throws TeamRepositoryException {
        // fetch a simple item via each of the supported options and
        // check the values returned

        IChangeEvent change = getTestChangeEvent();
        IChangeEvent fetched = (IChangeEvent) repo.fetchItem(change, IRepositoryItemService.COMPLETE);
        verifyCompleteChangeEvent(fetched);

        fetched = (IChangeEvent) repo.fetchItem(change, null);
        verifyCompleteChangeEvent(fetched);

        fetched = (IChangeEvent) repo.fetchItem(change, new String[] { IChangeEvent.ITEM_PROPERTY });
        assertNotNull("change event should have been returned", fetched);
        verifyChangeEventItemOnly(fetched);
    }

    /**
     * First fetches the change event with its own type so that it is in the server cache, then
     * asks for the same item and state ids under the log contributor type. That fetch must still
     * return an item and not throw ItemNotFoundException.
     */
    public void testFetchCachedItemWrongItemType() throws TeamRepositoryException {
        IChangeEvent change = getTestChangeEvent();

        // get item of the right type into the server cache
        try {
            IItem item = repo.fetchItem(change, IRepositoryItemService.COMPLETE);
            assertNotNull(item);
        } catch (ItemNotFoundException e) {
            fail("Did not find uncached change event");
        }

        // now, make sure that the cache is properly handling a fetch of the
        // wrong item type
        try {
            IItemHandle badHandle = ILogContributor.ITEM_TYPE.createItemHandle(change.getItemId(), change.getStateId());
            IItem item = repo.fetchItem(badHandle, IRepositoryItemService.COMPLETE);
            assertNotNull(item);
        } catch (ItemNotFoundException e) {
            fail("ItemNotFoundException thrown");
        }
    }

    /**
     * Starts with the mismatched-type fetch before any correctly typed fetch in this test and
     * repeats it, then does the correct fetch and the mismatch once more, so the mismatch is tried
     * both before and after a correctly typed fetch.
     */
    public void testFetchUncachedItemWrongItemType() throws TeamRepositoryException {
        IChangeEvent change = getTestChangeEvent();

        // now, make sure that the cache is properly handling a fetch of the
        // wrong item type
        try {
            IItemHandle badHandle = ILogContributor.ITEM_TYPE.createItemHandle(change.getItemId(), change.getStateId());
            IItem item = repo.fetchItem(badHandle, IRepositoryItemService.COMPLETE);
            assertNotNull(item);
        } catch (ItemNotFoundException e) {
            fail("ItemNotFoundException thrown");
        }

        // second one for good measure
        try {
            IItemHandle badHandle = ILogContributor.ITEM_TYPE.createItemHandle(change.getItemId(), change.getStateId());
            IItem item = repo.fetchItem(badHandle, IRepositoryItemService.COMPLETE);
            assertNotNull(item);
        } catch (ItemNotFoundException e) {
            fail("ItemNotFoundException thrown");
        }

        // make sure doing things the other way about is handled
        try {
            IItem item = repo.fetchItem(change, IRepositoryItemService.COMPLETE);
            assertNotNull(item);
        } catch (ItemNotFoundException e) {
            fail("Did not find uncached change event");
        }

        // Now, make sure that the cache is properly handling a fetch of the
        // wrong item type
        try {
            IItemHandle badHandle = ILogContributor.ITEM_TYPE.createItemHandle(change.getItemId(), change.getStateId());
            IItem item = repo.fetchItem(badHandle, IRepositoryItemService.COMPLETE);
            assertNotNull(item);
        } catch (ItemNotFoundException e) {
            fail("ItemNotFoundException thrown");
        }
    }

    /**
     * Calls either the deprecated fetchItems() method or the new
     * fetchItemsPermissionAware() method, depending on value of callDeprecated.
     * If the old method was called then the returned value is cast to
     * IItemHandle[] and returned, and if the new method is called then the
     * returned value is cast to FetchResult.
     * 
     * @param itemHandles
     * @param properties
     * @param callDeprecated
     * @return the IItemHandle[] or FetchResult depending on the type of method
     *         called
     * @throws TeamRepositoryException
     */
    private Object callFetchItems(IItemHandle[] itemHandles, String[] properties, boolean callDeprecated) throws TeamRepositoryException {
        // The return stays Object so one call site can serve both APIs; each caller casts the
        // result using the same flag it passed in.
        if (callDeprecated) {
            return repo.fetchItems(itemHandles, properties);
        } else {
            return repo.fetchItemsPermissionAware(itemHandles, properties);
        }
    }

    /**
     * Dispatches by number: 1 is fetchStates, 2 fetchStates2, 3 fetchStatesPermissionAware.
     * Versions 1 and 3 need the array as IAuditableHandle[], so callers build IAuditableHandle
     * arrays even though the parameter type is IItemHandle[]; an array created as IItemHandle[]
     * would fail the cast with ClassCastException. Any other number throws
     * IllegalArgumentException.
     */
    private Object callFetchStates(IItemHandle[] itemHandles, String[] propertyArray, int version) throws TeamRepositoryException {
        if (version == 1) {
            return repo.fetchStates((IAuditableHandle[]) itemHandles, propertyArray);
        } else if (version == 2) {
            return repo.fetchStates2(itemHandles, propertyArray);
        } else if (version ==3 ) {
            return repo.fetchStatesPermissionAware((IAuditableHandle[]) itemHandles, propertyArray);
        } else {
            throw new IllegalArgumentException("bad version number"); //$NON-NLS-1$
        }
    }

    /**
     * Runs fetchItems or fetchItemsPermissionAware over bad inputs that must throw (unmanaged
     * handle, null list, an array of 2049 null slots, made-up types, null item ids), then over
     * random ids of valid types that must not throw. For a missing item the deprecated API returns
     * a one-element array holding null, while the permission-aware API returns a FetchResult with
     * zero retrieved, one not-found and zero permission-denied entries.
     */
    private void internalTestGetCurrent_parm_checking(boolean testDeprecated) {
        // versionable item handle
        try {
            IFichierHandle badHandle = nonExistentVersionableHandle();
            callFetchItems(new IItemHandle[] { badHandle }, new String[0], testDeprecated);
            fail("fetchItems with Versionable handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // null item handle list
        try {
            callFetchItems(null, new String[0], testDeprecated);
            fail("fetchItems with null handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // oversized handle list
        try {
            callFetchItems(new IItemHandle[2049], new String[0], testDeprecated);
            fail("fetchItems with large handle list should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // bogus item handle
        try {
            callFetchItems(new IItemHandle[] { bogusAuditableHandle() }, new String[0], testDeprecated);
            fail("fetchItems with bogus handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        try {
            callFetchItems(new IItemHandle[] { bogusSimpleItemHandle() }, new String[0], testDeprecated);
            fail("fetchItems with bogus handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // bad item handle - null itemId
        try {
            IItemHandle badItemHandle = IContributor.ITEM_TYPE.createItemHandle(null, null);
            callFetchItems(new IItemHandle[] { badItemHandle }, new String[0], testDeprecated);
            fail("fetchItems with null item id should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        try {
            ISimpleItemHandle badSimpleItemHandle = (ISimpleItemHandle) IChangeEvent.ITEM_TYPE.createItemHandle(null, null);
            callFetchItems(new IItemHandle[] { badSimpleItemHandle }, new String[0], testDeprecated);
            fail("fetchItems with null item id should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // pick an id that is probably not currently in the database...
        Object uncastResult;
        {
            IItemHandle badItemHandle = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
            uncastResult = null;
            // A TeamRepositoryException here becomes a failure, because a missing item must be
            // reported in the result, not thrown.
            try {
                uncastResult = callFetchItems(new IItemHandle[] { badItemHandle }, new String[0], testDeprecated);
            } catch (TeamRepositoryException e) {
                fail(e.getMessage());
            }
        }
        // The result is cast by the same flag that chose the method, since each API has its own
        // result shape.
        if (testDeprecated) {
            IItemHandle[] result = (IItemHandle[]) uncastResult;
            if (result.length != 1 || result[0] != null) {
                fail("fetchItems with null item id should return null");
            }
        } else {
            FetchResult result = (FetchResult) uncastResult;
            assertEquals("fetchItems with null item id should return null", 0, result.getRetrievedItems().size());
            assertEquals("fetchItems with null item id should return null", 1, result.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, result.getPermissionDeniedItems().size());
        }
        {
            ISimpleItemHandle badSimpleItemHandle = (ISimpleItemHandle) IChangeEvent.ITEM_TYPE.createItemHandle(UUID.generate(), null);
            try {
                uncastResult = callFetchItems(new IItemHandle[] { badSimpleItemHandle }, new String[0], testDeprecated);
            } catch (TeamRepositoryException e) {
                fail(e.getMessage());
            }
        }
        if (testDeprecated) {
            IItemHandle[] result = (IItemHandle[]) uncastResult;
            if (result.length != 1 || result[0] != null) {
                fail("fetchItems with null item id should return null");
            }
        } else {
            FetchResult result = (FetchResult) uncastResult;
            assertEquals("fetchItems with null item id should return null", 0, result.getRetrievedItems().size());
            assertEquals("fetchItems with null item id should return null", 1, result.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, result.getPermissionDeniedItems().size());
        }
    }

    /**
     * Runs the parameter checks against the deprecated array-returning fetchItems.
     */
    public void testGetCurrent_parm_checking() {
        internalTestGetCurrent_parm_checking(true);
    }

    /**
     * Runs the same parameter checks against fetchItemsPermissionAware.
     */
    public void testGetCurrent2_parm_checking() {
        internalTestGetCurrent_parm_checking(false);
    }

    /**
     * Fetches the shared change event in a batch and checks its state id, then creates a change
     * event, saves a modified copy and fetches both the old and the new objects. For these simple
     * items, fetching by either object returns the newest state. The deprecated API returns one
     * entry per input, both equal to the new state; the permission-aware API returns a single
     * retrieved item, so two handles to one item are merged there.
     */
    private void internalTestGetCurrentItems_simple(boolean testDeprecated) throws TeamRepositoryException {
        // fetch an item via each of the supported options and
        // check the values returned
        IChangeEvent change = getTestChangeEvent();
        // An empty property array is passed; only the state id is compared.
        Object uncastFetched = callFetchItems(new IItemHandle[] { change }, new String[0], testDeprecated);
        if (testDeprecated) {
            IItemHandle[] fetched = (IItemHandle[]) uncastFetched;
            if (fetched.length == 1 && fetched[0] != null) {
                if (!((ChangeEvent) change).getStateId().equals(((SimpleItem) fetched[0]).getStateId())) {
                    fail("State Ids should match");
                }
            } else {
                fail("Handle should be returned");
            }
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("Handle should be returned", 1, fetched.getRetrievedItems().size());
            assertEquals("Handle should be returned", 0, fetched.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, fetched.getPermissionDeniedItems().size());
            assertTrue("State Ids should match", change.getStateId().equals(((SimpleItem) fetched.getRetrievedItems().get(0)).getStateId()));
        }

        // create a change event
        IChangeEvent oldChange = getNewChangeEvent();
        // save a modified version
        IChangeEvent newChange = saveChangeEvent((IChangeEvent) oldChange.getWorkingCopy());

        // fetchItem should return the newest state
        IItemHandle fetchedSingle = repo.fetchItem(oldChange, IRepositoryItemService.COMPLETE);
        // fetchItem given the old object still returns the newest state, since it resolves the
        // item rather than the state the object carries.
        assertTrue("Wrong item from fetchItem", newChange.sameItemId(fetchedSingle));
        assertTrue("Wrong state from fetchItem (expecting newest state)", newChange.sameStateId(fetchedSingle));

        uncastFetched = callFetchItems(new IItemHandle[] { oldChange, newChange }, IRepositoryItemService.COMPLETE, testDeprecated);
        if (testDeprecated) {
            IItemHandle[] fetched = (IItemHandle[]) uncastFetched;
            assertEquals("wrong array size from fetchItems", 2, fetched.length);
            assertNotNull("unexpected null from fetchItems", fetched[0]);
            // getting the current state of the simple item, so should be
            // equal to the newer (modified) change event
            assertTrue("Wrong item from fetchItem", fetched[0].sameItemId(newChange));
            assertTrue("Wrong state from fetchItem (expecting newest state)", fetched[0].sameStateId(newChange));
            assertNotNull("unexpected null from fetchItems", fetched[1]);
            assertTrue("Wrong item from fetchItem", fetched[1].sameItemId(newChange));
            assertTrue("Wrong state from fetchItem (expecting newest state)", fetched[1].sameStateId(newChange));
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("wrong return size from fetchItemsPermissionsAware", 1, fetched.getRetrievedItems().size());
            assertEquals("wrong return size from fetchItemsPermissionsAware", 0, fetched.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, fetched.getPermissionDeniedItems().size());
            assertTrue("Wrong item from fetchItem2", ((IItemHandle) fetched.getRetrievedItems().get(0)).sameItemId(newChange));
            assertTrue("Wrong state from fetchItem2 (expecting newest state)", ((IItemHandle) fetched.getRetrievedItems().get(0))
                    .sameStateId(newChange));
        }
    }

    public void testGetCurrentItems_simple() throws TeamRepositoryException {
        internalTestGetCurrentItems_simple(true);
    }

    public void testGetCurrentItems2_simple() throws TeamRepositoryException {
        internalTestGetCurrentItems_simple(false);
    }

    /**
     * @param testApiVersion 1,2,or 3
     * @throws TeamRepositoryException
     */
    private void internalTestGetCurrentStates_simple(int testApiVersion) throws TeamRepositoryException {
        // obtain a contributor
        IContributor oldContrib = getNewContrib();
        // saveContributor writes a second state, so oldContrib and newContrib now name two states
        // of one item.
        IContributor newContrib = getContributorService().saveContributor((IContributor) oldContrib.getWorkingCopy());
        // fetchState should return the arg state
        IItemHandle fetchedSingle = repo.fetchState(oldContrib, IRepositoryItemService.COMPLETE);
        assertTrue("Wrong item from fetchState", fetchedSingle.sameItemId(oldContrib));
        // getting one of the old states, so should not match the newer state
        assertTrue("Wrong state from fetchState (expecting state matching request)", fetchedSingle.sameStateId(oldContrib));
        //fetch both states
        Object uncastFetched = callFetchStates(new IAuditableHandle[]{oldContrib,newContrib}, IRepositoryItemService.COMPLETE, testApiVersion);
        if (testApiVersion == 1 || testApiVersion ==2) {
            IItemHandle[] fetched = (IItemHandle[]) uncastFetched;
            assertEquals("wrong array size from fetchStates", 2, fetched.length);
            assertNotNull("unexpected null from fetchStates2", fetched[0]);
            assertTrue("Wrong item from fetchStates", fetched[0].sameItemId(oldContrib));
            assertTrue("Wrong state from fetchStates (expecting state matching request)", fetched[0].sameStateId(oldContrib));
            assertNotNull("unexpected null from fetchStates2", fetched[1]);
            assertTrue("Wrong item from fetchStates", fetched[1].sameItemId(newContrib));
            assertTrue("Wrong state from fetchStates (expecting state matching request)", fetched[1].sameStateId(newContrib));
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("wrong array size from fetchStatesPermissionAware", 2, fetched.getRetrievedItems().size());
            assertEquals("did not expect any missing items from fetchStatesPermissionAware", 0, fetched.getMissingItems().size());
            assertTrue("Wrong item from fetchStatesPermissionAware", ((IItemHandle) fetched.getRetrievedItems().get(0)).sameItemId(oldContrib));
            assertTrue("Wrong state from fetchStatesPermissionAware (expecting state matching request)", ((IItemHandle) fetched.getRetrievedItems().get(0)).sameStateId(oldContrib));
            assertTrue("Wrong item from fetchStatesPermissionAware", ((IItemHandle) fetched.getRetrievedItems().get(1)).sameItemId(newContrib));
            assertTrue("Wrong state from fetchStatesPermissionAware (expecting state matching request)", ((IItemHandle) fetched.getRetrievedItems().get(1)).sameStateId(newContrib));
        }
    }

    /**
     * Version 1 is fetchStates; the two tests below run fetchStates2 and
     * fetchStatesPermissionAware through the same scenario.
     */
    public void testGetCurrentStates_simple() throws TeamRepositoryException {
        internalTestGetCurrentStates_simple(1);
    }
    
    public void testGetCurrentStates2_simple() throws TeamRepositoryException {
        internalTestGetCurrentStates_simple(2);
    }
    
    public void testGetCurrentStates3_simple() throws TeamRepositoryException {
        internalTestGetCurrentStates_simple(3);
    }

    /**
     * Fetches the unchanged test contributor by item handle with no properties and checks that the
     * returned state id matches the one the test holds, either in the one-element array or as the
     * single retrieved entry of a FetchResult.
     */
    private void internalTestGetCurrent_auditable(boolean testDeprecated) throws TeamRepositoryException {
        // fetch an item via each of the supported options and
        // check the values returned
        IContributor newContrib = getTestContrib();
        Object uncastFetched = callFetchItems(new IItemHandle[] { toItemHandle(newContrib) }, new String[0], testDeprecated);
        if (testDeprecated) {
            IItemHandle[] fetched = (IItemHandle[]) uncastFetched;
            if (fetched.length == 1 && fetched[0] != null) {
                if (!((Contributor) newContrib).getStateId().equals(((Auditable) fetched[0]).getStateId())) {
                    fail("State ids should match");
                }
            } else {
                fail("Handle should be returned");
            }
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("Handle should be returned", 1, fetched.getRetrievedItems().size());
            assertEquals("Handle should be returned", 0, fetched.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, fetched.getPermissionDeniedItems().size());
            assertTrue("State ids should match", newContrib.getStateId().equals(((IItemHandle) fetched.getRetrievedItems().get(0)).getStateId()));
        }
    }

    /**
     * The deprecated form returns the contributor in a one-element array; the variant below gets a
     * FetchResult.
     */
    public void testGetCurrent_auditable() throws TeamRepositoryException {
        internalTestGetCurrent_auditable(true);
    }

    public void testGetCurrent2_auditable() throws TeamRepositoryException {
        internalTestGetCurrent_auditable(false);
    }

    /**
     * Deletes the test log contributor, then fetches it by item handle. The deprecated API must
     * return a one-element array holding null and the permission-aware API must report one
     * not-found item; neither may throw.
     */
    private void internalTestGetCurrent_deleted(boolean testDeprecated) throws TeamRepositoryException {
        // fetch an item via each of the supported options and
        // check the values returned
        ILogContributor newContrib = getTestLogContrib();
        getUnlockedItemService().deleteItem(toItemHandle(newContrib));
        Object uncastFetched = callFetchItems(new IItemHandle[] { toItemHandle(newContrib) }, new String[0], testDeprecated);
        if (testDeprecated) {
            IItemHandle[] fetched = (IItemHandle[]) uncastFetched;
            if (fetched.length != 1 || fetched[0] != null) {
                fail("Handle should be null, because item was deleted");
            }
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("Handle should not be returned, because item was deleted", 0, fetched.getRetrievedItems().size());
            assertEquals("Handle should not be returned, because item was deleted", 1, fetched.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, fetched.getPermissionDeniedItems().size());
        }
    }

    /**
     * Deprecated form; the variant below checks the same deletion through a FetchResult.
     */
    public void testGetCurrent_deleted() throws TeamRepositoryException {
        internalTestGetCurrent_deleted(true);
    }

    public void testGetCurrent2_deleted() throws TeamRepositoryException {
        internalTestGetCurrent_deleted(false);
    }

    /**
     * Covers fetchItems on mixed inputs. Null lists and null entries throw. A complete fetch
     * tolerates a missing item of another type, returning null in its slot or counting it as not
     * found. A partial fetch, one that names properties, must throw when the handles span more
     * than one type, even types of the same hierarchy. Unmanaged handles and unknown property
     * names throw. Last come duplicate handles mixed with missing ones.
     */
    private void internalTestFetchItems(boolean testDeprecated) throws TeamRepositoryException {
        IItemHandle testContribHandle = getTestContrib().getItemHandle();
        // Random ids give handles that name no stored log or repository root, used as missing
        // items of other types.
        IItemHandle fakeLogHandle = ILogVerticalFactory.LOG_ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IItemHandle fakeRepoRootHandle = IRepositoryRoot.ITEM_TYPE.createItemHandle(UUID.generate(), null);

        // null item handle list
        try {
            callFetchItems(null, IRepositoryItemService.COMPLETE, testDeprecated);
            fail("fetchItems should fail with a null item handle list");
        } catch (Exception e) {
            // intentionally empty
        }

        // null item handle in the list
        try {
            callFetchItems(new IItemHandle[1], IRepositoryItemService.COMPLETE, testDeprecated);
            fail("fetchItems should fail with a null item handle in the list");
        } catch (Exception e) {
            // intentionally empty
        }

        // valid handles list
        // Test A
        // single type of handle AND one non-existent item
        {
            IItemHandle[] testHandles = new IItemHandle[] { testContribHandle, fakeLogHandle };
            Object uncastResults = callFetchItems(testHandles, IRepositoryItemService.COMPLETE, testDeprecated);
            assertNotNull("Should have results", uncastResults);
            if (testDeprecated) {
                IItem[] results = (IItem[]) uncastResults;
                assertEquals(testHandles.length, results.length);
                assertNotNull("Should have fetched contributor", results[0]);
                assertNull("Should not have fetched fake log", results[1]);
                verifyCompleteContributor(getTestContrib(), (IContributor) results[0]);
            } else {
                FetchResult results = (FetchResult) uncastResults;
                assertEquals("Should have fetched contributor", 1, results.getRetrievedItems().size());
                assertEquals("Should not have fetched fake log", 1, results.getNotFoundItems().size());
                assertEquals("Unexpected permission denied error", 0, results.getPermissionDeniedItems().size());
                verifyCompleteContributor(getTestContrib(), (IContributor) results.getRetrievedItems().get(0));
            }
        }
        // and another with 2 non-existent items
        try {
            IItemHandle[] testHandles = new IItemHandle[] { testContribHandle, fakeLogHandle, fakeRepoRootHandle };
            // Naming only the item id property makes this a partial fetch across three types,
            // which must be rejected.
            callFetchItems(testHandles, new String[] { RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName() }, testDeprecated);
            fail("fetchItems (incomplete) should fail with mixed handle list");
        } catch (Exception e) {
            // intentionally empty
        }

        // Test B
        // Multiple types of handle AND one non-existent items
        // Test C
        // Multiple types of handle AND mix of missing/found items
        IItemHandle[] testHandles = new IItemHandle[] { toItemHandle(getTestLogContrib()), ITeam.ITEM_TYPE.createItemHandle(UUID.generate(), null) };
        // A complete fetch of a log contributor together with a missing team must succeed; no
        // assertion is made beyond the absence of an exception.
        callFetchItems(testHandles, IRepositoryItemService.COMPLETE, testDeprecated);
        try {
            testHandles = new IItemHandle[] { toItemHandle(getTestContrib()), ITeam.ITEM_TYPE.createItemHandle(UUID.generate(), null) };
            callFetchItems(testHandles, new String[] { IContributor.EMAIL_ADDRESS_PROPERTY }, testDeprecated);
            fail("parial fetchItems should fail with mixed Auditable handle list, from the same hierarchy");
        } catch (Exception e) {
            System.out.println();
        }

        // Test C
        // unmanaged item handle in the list
        try {
            testHandles = new IItemHandle[] { toItemHandle(getTestContrib()), IFichier.ITEM_TYPE.createItemHandle(UUID.generate(), null) };
            callFetchItems(testHandles, IRepositoryItemService.COMPLETE, testDeprecated);
            fail("fetchItems should fail with a Versionable item handle in the list");
        } catch (Exception e) {
            // intentionally empty
        }

        // Test G
        // bogus property name
        try {
            testHandles = new IItemHandle[] { toItemHandle(getTestContrib()) };
            callFetchItems(testHandles, new String[] { "_property_name_that_does_not_exist" }, testDeprecated);
            fail("fetchItems should fail with bogus property name");
        } catch (Exception e) {
            // intentionally empty
        }

        // Test H
        // Multiple handles only some of which exist
        testHandles = new IItemHandle[] { toItemHandle(getTestContrib()), IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null),
        toItemHandle(getTestContrib()), IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null) };
        // Handles 0 and 2 are the same contributor and handles 1 and 3 are random ids. The
        // deprecated array keeps one slot per input, so slots 0 and 2 both hold the contributor;
        // the FetchResult lists the contributor once and both random ids as not found.
        Object uncastResults = callFetchItems(testHandles, IRepositoryItemService.COMPLETE, testDeprecated);
        if (testDeprecated) {
            IItem[] results = (IItem[]) uncastResults;
            verifyCompleteContributor(getTestContrib(), (IContributor) results[0]);
            assertNull("Should not have found item 1", results[1]);
            verifyCompleteContributor(getTestContrib(), (IContributor) results[2]);
            assertNull("Should not have found item 3", results[3]);
        } else {
            FetchResult results = (FetchResult) uncastResults;
            assertEquals("Should have found one item", 1, results.getRetrievedItems().size());
            assertEquals("Should not have found items 1 and 3", 2, results.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, results.getPermissionDeniedItems().size());
            verifyCompleteContributor(getTestContrib(), (IContributor) results.getRetrievedItems().get(0));
        }

        // Now repeat on the simpleItem branch of fetchItems
        testHandles = new IItemHandle[] { toItemHandle(getTestChangeEvent()), IChangeEvent.ITEM_TYPE.createItemHandle(UUID.generate(), null),
        toItemHandle(getTestChangeEvent()), IChangeEvent.ITEM_TYPE.createItemHandle(UUID.generate(), null) };
        // The same four-handle layout with change events, exercising the simpleItem branch.
        uncastResults = callFetchItems(testHandles, IRepositoryItemService.COMPLETE, testDeprecated);
        if (testDeprecated) {
            IItem[] results = (IItem[]) uncastResults;
            verifyCompleteChangeEvent((IChangeEvent) results[0]);
            assertNull("Should not have found item 1", results[1]);
            verifyCompleteChangeEvent((IChangeEvent) results[2]);
            assertNull("Should not have found item 3", results[3]);
        } else {
            FetchResult results = (FetchResult) uncastResults;
            assertEquals("Should have found one item", 1, results.getRetrievedItems().size());
            assertEquals("Should not have found items 1 and 3", 2, results.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, results.getPermissionDeniedItems().size());
            verifyCompleteChangeEvent((IChangeEvent) results.getRetrievedItems().get(0));
        }
    }

    /**
     * Runs the mixed-input scenarios against the deprecated array-returning fetchItems.
     */
    public void testFetchItems() throws TeamRepositoryException {
        internalTestFetchItems(true);
    }

    /**
     * Runs them against fetchItemsPermissionAware, which reports missing items in a FetchResult
     * instead of null slots.
     */
    public void testFetchItems2() throws TeamRepositoryException {
        internalTestFetchItems(false);
    }

    /**
     * Fetches the test contributor's current state by state handle with COMPLETE, with null (also
     * complete) and with only the email property, for which the name must be unset and the email
     * equal to the held item's.
     */
    public void testFetchState() throws TeamRepositoryException {
        // fetch an state via each of the supported options and
        // check the values returned
        IContributor contrib = getTestContrib();
        IContributorHandle testHandle = (IContributorHandle) toStateHandle(getTestContrib());
        IContributor fetched = (IContributor) repo.fetchState(testHandle, IRepositoryItemService.COMPLETE);
        verifyCompleteContributor(contrib, fetched);
        // check a null property arg
        fetched = (IContributor) repo.fetchState(testHandle, null);
        verifyCompleteContributor(contrib, fetched);
        fetched = (IContributor) repo.fetchState(testHandle, new String[] { IContributor.EMAIL_ADDRESS_PROPERTY });
        verifyContributorEmailOnly(fetched, contrib.getEmailAddress());
    }

    /**
     * fetchState must throw for a null handle, a handle with no state id, a made-up type and an
     * unknown property name; every catch accepts any exception.
     */
    public void testFetchState_parm_checking() {
        // null item handle
        try {
            repo.fetchState(null, IRepositoryItemService.COMPLETE);
            fail("fetchState with null handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }
        // null stateId
        try {
            // A null state id gives only an item handle, which fetchState cannot resolve to a
            // particular state.
            IAuditableHandle badStateHandle = (IAuditableHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
            repo.fetchState(badStateHandle, IRepositoryItemService.COMPLETE);
            fail("fetchState with null stateId should fail");
        } catch (Exception e) {
            // intentionally empty
        }
        // bogus item handle
        try {
            repo.fetchState(bogusAuditableHandle(), IRepositoryItemService.COMPLETE);
            fail("fetchState with bogus handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }
        // bad property arg
        try {
            IAuditableHandle okItemHandle = (IAuditableHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
            repo.fetchState(okItemHandle, new String[] { "_property_name_that_does_not_exist" });
            fail("fetchItem with invalid property name should fail");
        } catch (Exception e) {
            // intentionally empty
        }
    }

    /**
     * Runs the fetchStates scenarios for API version 1, 2 or 3. Empty input gives an empty result;
     * two states come back in input order; null properties mean complete; one property, even
     * listed three times, gives email-only items. The same state listed twice yields two array
     * slots in versions 1 and 2 but one retrieved item in version 3, and a handle without a state
     * id makes the whole call throw IllegalArgumentException.
     */
    private void internalTestFetchStates(int testVersion) throws TeamRepositoryException {
        // versions 1 and 2 return arrays, version 3 returns a FetchResult
        if (testVersion < 1 || testVersion > 3) {
            throw new IllegalArgumentException("bad test version"); //$NON-NLS-1$
        }
        // empty
        {
            // IAuditableHandle[0] keeps the runtime array type castable for versions 1 and 3.
            Object uncastResult = callFetchStates(new IAuditableHandle[0], IRepositoryItemService.COMPLETE, testVersion);
            if (testVersion == 1 || testVersion == 2) {
                IItem[] result = (IItem[]) uncastResult;
                assertTrue("fetchStates with empty list should return empty list", result.length == 0);
            } else {
                FetchResult result = (FetchResult) uncastResult;
                assertEquals("fetchStates with empty list should return empty list", 0, result.getRetrievedItems().size());
                assertEquals("fetchStates with empty list should return empty list", 0, result.getNotFoundItems().size());
                assertEquals("Unexpected permission denied error", 0, result.getPermissionDeniedItems().size());
            }
        }
        // two non-null items
        IContributor contrib = getTestContrib();
        IAuditableHandle testHandle = (IAuditableHandle) toStateHandle(contrib);
        IContributor contrib2 = getTestContrib2();
        IAuditableHandle testHandle2 = (IAuditableHandle) toStateHandle(contrib2);
        Object uncastFetched = callFetchStates(new IAuditableHandle[] { testHandle, testHandle2 }, IRepositoryItemService.COMPLETE, testVersion);
        if (testVersion == 1 || testVersion == 2) {
            IItem[] fetched = (IItem[]) uncastFetched;
            assertTrue("Result should be of length 2", fetched.length == 2);
            verifyCompleteContributor(contrib, (IContributor) fetched[0]);
            verifyCompleteContributor(contrib2, (IContributor) fetched[1]);
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("Result should be of length 2", 2, fetched.getRetrievedItems().size());
            assertEquals("Result should be of length 2", 0, fetched.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, fetched.getPermissionDeniedItems().size());
            verifyCompleteContributor(contrib, (IContributor) fetched.getRetrievedItems().get(0));
            verifyCompleteContributor(contrib2, (IContributor) fetched.getRetrievedItems().get(1));
        }
        // one of the items twice
        uncastFetched = callFetchStates(new IAuditableHandle[] { testHandle, testHandle }, IRepositoryItemService.COMPLETE, testVersion);
        if (testVersion == 1 || testVersion == 2) {
            IItem[] fetched = (IItem[]) uncastFetched;
            assertTrue("Result should be of length 2", fetched.length == 2);
            verifyCompleteContributor(contrib, (IContributor) fetched[0]);
            verifyCompleteContributor(contrib, (IContributor) fetched[1]);
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("Result should be of length 1", 1, fetched.getRetrievedItems().size());
            assertEquals("Result should be of length 1", 0, fetched.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, fetched.getPermissionDeniedItems().size());
            verifyCompleteContributor(contrib, (IContributor) fetched.getRetrievedItems().get(0));
        }
        // null property list
        uncastFetched = callFetchStates(new IAuditableHandle[] { testHandle, testHandle2 }, null, testVersion);
        if (testVersion == 1 || testVersion == 2) {
            IItem[] fetched = (IItem[]) uncastFetched;
            assertTrue("Result should be of length 2", fetched.length == 2);
            verifyCompleteContributor(contrib, (IContributor) fetched[0]);
            verifyCompleteContributor(contrib2, (IContributor) fetched[1]);
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("Result should be of length 2", 2, fetched.getRetrievedItems().size());
            assertEquals("Result should be of length 2", 0, fetched.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, fetched.getPermissionDeniedItems().size());
            verifyCompleteContributor(contrib, (IContributor) fetched.getRetrievedItems().get(0));
            verifyCompleteContributor(contrib2, (IContributor) fetched.getRetrievedItems().get(1));
        }
        // one property
        uncastFetched = callFetchStates(new IAuditableHandle[] { testHandle, testHandle2 }, new String[] { IContributor.EMAIL_ADDRESS_PROPERTY },
                testVersion);
        if (testVersion == 1 || testVersion == 2) {
            IItem[] fetched = (IItem[]) uncastFetched;
            assertTrue("Result should be of length 2", fetched.length == 2);
            verifyContributorEmailOnly((IContributor) fetched[0], contrib.getEmailAddress());
            verifyContributorEmailOnly((IContributor) fetched[1], contrib2.getEmailAddress());
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("Result should be of length 2", 2, fetched.getRetrievedItems().size());
            assertEquals("Result should be of length 2", 0, fetched.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, fetched.getPermissionDeniedItems().size());
            verifyContributorEmailOnly((IContributor) fetched.getRetrievedItems().get(0), contrib.getEmailAddress());
            verifyContributorEmailOnly((IContributor) fetched.getRetrievedItems().get(1), contrib2.getEmailAddress());
        }
        // one property more than once
        uncastFetched = callFetchStates(new IAuditableHandle[] { testHandle, testHandle2 }, new String[] { IContributor.EMAIL_ADDRESS_PROPERTY,
        IContributor.EMAIL_ADDRESS_PROPERTY, IContributor.EMAIL_ADDRESS_PROPERTY }, testVersion);
        if (testVersion == 1 || testVersion == 2) {
            IItem[] fetched = (IItem[]) uncastFetched;
            assertTrue("Result should be of length 2", fetched.length == 2);
            verifyContributorEmailOnly((IContributor) fetched[0], contrib.getEmailAddress());
            verifyContributorEmailOnly((IContributor) fetched[1], contrib2.getEmailAddress());
        } else {
            FetchResult fetched = (FetchResult) uncastFetched;
            assertEquals("Result should be of length 2", 2, fetched.getRetrievedItems().size());
            assertEquals("Result should be of length 2", 0, fetched.getNotFoundItems().size());
            assertEquals("Unexpected permission denied error", 0, fetched.getPermissionDeniedItems().size());
            verifyContributorEmailOnly((IContributor) fetched.getRetrievedItems().get(0), contrib.getEmailAddress());
            verifyContributorEmailOnly((IContributor) fetched.getRetrievedItems().get(1), contrib2.getEmailAddress());
        }
        // missing stateid
        // handle without a state id
        IContributorHandle missing1 = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        // existing item id with a state id that does not exist
        IContributorHandle missing2 = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(testHandle.getItemId(), UUID.generate());
        // The whole batch must fail with IllegalArgumentException, even though it also holds two
        // valid handles and missing2, a real item id paired with a random state id.
        try {
            callFetchStates(new IAuditableHandle[] { testHandle, missing1, testHandle2, missing2 }, IRepositoryItemService.COMPLETE, testVersion);
            fail("should have failed with state id = null");
        } catch (IllegalArgumentException e) {
            // expecting to fail with null stateid
        }
    }

    /**
     * Versions 1 to 3 map to fetchStates, fetchStates2 and fetchStatesPermissionAware through
     * callFetchStates.
     */
    public void testFetchStates() throws TeamRepositoryException {
        internalTestFetchStates(1);
    }

    public void testFetchStates2() throws TeamRepositoryException {
        internalTestFetchStates(2);
    }

    public void testFetchStates3() throws TeamRepositoryException {
        internalTestFetchStates(3);
    }

    /**
     * First shows that a batch pairing an existing log contributor with a team handle whose item
     * and state ids are both random is accepted without an exception. Then each bad input must
     * throw: a null list, an array of 2049 null slots, a single null entry, a handle without a
     * state id, a made-up type and an unknown property name.
     */
    public void internalTestFetchStates_parm_checking(int testVersion) throws TeamRepositoryException {
        // fetchStates() should tolerate mixed input
        IAuditableHandle existingAuditableHandle = getTestLogContrib();
        IAuditableHandle noStateidAuditableHandle = (IAuditableHandle) ILogContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IAuditableHandle nonexistentTeamHandle = (IAuditableHandle) ITeam.ITEM_TYPE.createItemHandle(UUID.generate(), UUID.generate());
        callFetchStates(new IAuditableHandle[] { existingAuditableHandle, nonexistentTeamHandle }, IRepositoryItemService.COMPLETE, testVersion);

        // null item handle list
        try {
            callFetchStates(null, IRepositoryItemService.COMPLETE, testVersion);
            fail("fetchStates with null handle list should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // oversized handle list
        try {
            callFetchStates(new IAuditableHandle[2049], IRepositoryItemService.COMPLETE, testVersion);
            fail("fetchStates with too large handle list should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // null item handle in the list
        try {
            callFetchStates(new IAuditableHandle[1], IRepositoryItemService.COMPLETE, testVersion);
            fail("fetchStates with null handle in list should fail");
        } catch (Exception e) {
            // intentionally empty
        }
        // handle without a state id
        try {
            callFetchStates(new IAuditableHandle[] { noStateidAuditableHandle }, IRepositoryItemService.COMPLETE, testVersion);
            fail("fetchState with null stateId should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // bogus item handle
        try {
            callFetchStates(new IAuditableHandle[] { bogusAuditableHandle() }, IRepositoryItemService.COMPLETE, testVersion);
            fail("fetchState with bogus handle should fail");
        } catch (Exception e) {
            // intentionally empty
        }

        // bogus property name
        try {
            callFetchStates(new IAuditableHandle[] { existingAuditableHandle }, new String[] { "_property_name_that_does_not_exist" },
                    testVersion);
            fail("fetchState with invalid property names");
        } catch (Exception e) {
            // intentionally empty
        }
    }

    /**
     * Parameter checks for version 1; the two tests below repeat them for versions 2 and 3.
     */
    public void testFetchStates_parm_checking() throws TeamRepositoryException {
        internalTestFetchStates_parm_checking(1);
    }
    
    public void testFetchStates2_parm_checking() throws TeamRepositoryException {
        internalTestFetchStates_parm_checking(2);
    }
    
    public void testFetchStates3_parm_checking() throws TeamRepositoryException {
        internalTestFetchStates_parm_checking(3);
    }

    /**
     * itemExists throws for null and for made-up auditable, simple and unmanaged handles, and
     * otherwise answers true or false. For each of the three kinds it checks a stored item (true)
     * and a random id of the same type (false), so absence is reported by the return value rather
     * than by an exception.
     */
    public void testItemExists() throws TeamRepositoryException {
        // null item handle
        try {
            repo.itemExists(null);
            fail("itemExists should fail with a null item handle");
        } catch (Exception e) {
            // intentionally empty
        }

        // bogus Auditable handle
        try {
            repo.itemExists(bogusAuditableHandle());
            fail("itemExists should fail with a bogus Auditable handle");
        } catch (Exception e) {
            // intentionally empty
        }

        // bogus SimpleItem handle
        try {
            repo.itemExists(bogusSimpleItemHandle());
            fail("itemExists should fail with a bogus SimpleItem handle");
        } catch (Exception e) {
            // intentionally empty
        }

        // bogus UnmanagedItem handle
        try {
            repo.itemExists(bogusUnmanagedItemHandle());
            fail("itemExists should fail with a bogus Unmanaged handle");
        } catch (Exception e) {
            // intentionally empty
        }

        // missing simple item handle
        ISimpleItem testSimpleItem = getTestChangeEvent();
        assertTrue("Simple Item should have been found", repo.itemExists(testSimpleItem));
        // pick the wrong one (missing)
        ISimpleItemHandle brokenHandle = (ISimpleItemHandle) IChangeEvent.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        assertFalse("Simple Item should not have been found", repo.itemExists(brokenHandle));

        // missing auditable
        IContributor testContrib = getTestContrib();
        assertTrue("Auditable Item should have been found", repo.itemExists(testContrib));
        // pick the wrong one (missing)
        IAuditableHandle brokenAuditableHandle = (IAuditableHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        assertFalse("Auditable Item should not have been found", repo.itemExists(brokenAuditableHandle));

        // missing unmanaged item
        IFichierHandle handle = createNewFichier();
        // createNewFichier saves through the log service's multiSaveDelete, giving a stored
        // unmanaged item to look up.
        assertTrue("UnmanagedItem should have been found", repo.itemExists(handle));
        // pick the wrong one (missing)
        IUnmanagedItemHandle brokenUnmanagedItemHandle = (IUnmanagedItemHandle) IFichier.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        assertFalse("UnmanagedItem should not have been found", repo.itemExists(brokenUnmanagedItemHandle));
    }

    /**
     * Creates a log contributor and updates its user id within one transaction; the value returned
     * from the transaction must carry the second user id, showing that the second save built on
     * the first.
     */
    public void testCreateUpdateInTxn() throws TeamRepositoryException {
        final String newName = uniqueName("NewContributor"); //$NON-NLS-1$
        final String newName2 = uniqueName("NewContributor2"); //$NON-NLS-1$
        ILogContributor newContrib = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                ILogContributor newContributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
                assertNotNull(newContributor);

                assertTrue("new contributor must be a working copy", newContributor.isWorkingCopy());
                newContributor.setName(newName);
                newContributor.setUserId(newName);
                newContributor.setEmailAddress("NewContributor@hotmail.com");

                // Each new contributor in these transaction tests is placed in the public context
                // before its first save.
                newContributor.setContextId(IContext.PUBLIC);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                // now update the contributor - change the userid field
                newContributor = (ILogContributor) newContributor.getWorkingCopy();
                // The working copy was taken from the item saveItem returned, so this update
                // applies to the state just written in the same transaction.
                newContributor.setUserId(newName2);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                return newContributor;
            }
        });
        assertEquals(newName2, newContrib.getUserId());
    }

    /**
     * Creates a log contributor in one transaction, then saves two successive user id changes in a
     * second transaction; the final item must carry the third name.
     */
    public void testUpdateUpdateInTxn() throws TeamRepositoryException {
        final String newName = uniqueName("NewContributor"); //$NON-NLS-1$
        final String newName2 = uniqueName("NewContributor2"); //$NON-NLS-1$
        final String newName3 = uniqueName("NewContributor3"); //$NON-NLS-1$
        ILogContributor newContrib = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                ILogContributor newContributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
                assertNotNull(newContributor);

                assertTrue("new contributor must be a working copy", newContributor.isWorkingCopy());
                newContributor.setName(newName);
                newContributor.setUserId(newName);
                newContributor.setEmailAddress("NewContributor@hotmail.com");

                newContributor.setContextId(IContext.PUBLIC);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                return newContributor;
            }
        });

        // A final local lets the anonymous runnable use the item returned by the first
        // transaction.
        final ILogContributor existingContrib = newContrib;
        newContrib = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                // now update the contributor - change the userid field
                ILogContributor newContributor = (ILogContributor) existingContrib.getWorkingCopy();
                newContributor.setUserId(newName2);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                // now update the contributor - change the userid field
                newContributor = (ILogContributor) newContributor.getWorkingCopy();
                newContributor.setUserId(newName3);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);
                return newContributor;
            }
        });
        assertEquals(newName3, newContrib.getUserId());
    }

    /**
     * Creates a contributor in one transaction, then updates and deletes it in a second; once that
     * has finished, fetching by its item handle must throw ItemNotFoundException.
     */
    public void testUpdateDeleteInTxn() throws TeamRepositoryException {
        final String newName = uniqueName("NewContributor"); //$NON-NLS-1$
        final String newName2 = uniqueName("NewContributor2"); //$NON-NLS-1$

        // create a new contributor within a transaction
        ILogContributor newContrib = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                ILogContributor newContributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
                assertNotNull(newContributor);

                assertTrue("new contributor must be a working copy", newContributor.isWorkingCopy());
                newContributor.setName(newName);
                newContributor.setUserId(newName);
                newContributor.setEmailAddress("NewContributor@hotmail.com");

                newContributor.setContextId(IContext.PUBLIC);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                return newContributor;
            }
        });

        final ILogContributor existingContrib = newContrib;
        // update and save the contributor inside a transaction and then delete it
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                // now update the contributor - change the userid field
                ILogContributor newContributor = (ILogContributor) existingContrib.getWorkingCopy();
                newContributor.setUserId(newName2);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                // now delete the contributor
                getUnlockedItemService().deleteItem(newContributor);
                return null;
            }
        });

        // now try to fetch the deleted item
        try {
            getUnlockedItemService().fetchItem(existingContrib.getItemHandle(), IRepositoryItemService.COMPLETE);
            fail("Item should have been deleted");
        } catch (ItemNotFoundException e) {
            // expected exception.
        }
    }

    /**
     * Same update-then-delete sequence, but the fetch happens inside the transaction that deleted
     * the item, so the deletion must already be visible to later reads in that transaction.
     */
    public void testUpdateDeleteReadInTxn() throws TeamRepositoryException {
        final String newName = uniqueName("NewContributor"); //$NON-NLS-1$
        final String newName2 = uniqueName("NewContributor2"); //$NON-NLS-1$

        // create a new contributor within a transaction
        ILogContributor newContrib = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                ILogContributor newContributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
                assertNotNull(newContributor);

                assertTrue("new contributor must be a working copy", newContributor.isWorkingCopy());
                newContributor.setUserId(newName);
                newContributor.setName(newName);
                newContributor.setEmailAddress("NewContributor@hotmail.com");

                newContributor.setContextId(IContext.PUBLIC);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                return newContributor;
            }
        });

        final ILogContributor existingContrib = newContrib;
        // update and save the contributor inside a transaction and then delete it
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                // now update the contributor - change the userid field
                ILogContributor newContributor = (ILogContributor) existingContrib.getWorkingCopy();
                newContributor.setUserId(newName2);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                // now delete the contributor
                getUnlockedItemService().deleteItem(newContributor);
                // now try and fetch the item.
                try {
                    getUnlockedItemService().fetchItem(existingContrib.getItemHandle(), IRepositoryItemService.COMPLETE);
                    fail("Item should have been deleted");
                } catch (ItemNotFoundException e) {
                    // expected exception.
                }
                return null;
            }
        });
    }

    /**
     * After an update and a delete in one transaction, saving a working copy of the deleted state
     * inside that same transaction must throw ItemNotFoundException.
     */
    public void testUpdateDeleteUpdateInTxn() throws TeamRepositoryException {
        final String newName = uniqueName("NewContributor"); //$NON-NLS-1$
        final String newName2 = uniqueName("NewContributor2"); //$NON-NLS-1$
        final String newName3 = uniqueName("NewContributor3"); //$NON-NLS-1$

        // create a new contributor within a transaction
        ILogContributor newContrib = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                ILogContributor newContributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
                assertNotNull(newContributor);

                assertTrue("new contributor must be a working copy", newContributor.isWorkingCopy());
                newContributor.setUserId(newName);
                newContributor.setName(newName);
                newContributor.setEmailAddress("NewContributor@hotmail.com");

                newContributor.setContextId(IContext.PUBLIC);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                return newContributor;
            }
        });

        final ILogContributor existingContrib = newContrib;
        // update and save the contributor inside a transaction and then delete it
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                // now update the contributor - change the userid field
                ILogContributor newContributor = (ILogContributor) existingContrib.getWorkingCopy();
                newContributor.setUserId(newName2);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                // now delete the contributor
                getUnlockedItemService().deleteItem(newContributor);
                // now try to update the deleted item
                try {
                    // update the deleted version
                    newContributor = (ILogContributor) newContributor.getWorkingCopy();
                    newContributor.setUserId(newName3);
                    newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);
                    fail("Item should have been deleted");
                } catch (ItemNotFoundException e) {
                    // expected exception.
                }
                return null;
            }
        });
    }

    /**
     * Creates, updates and deletes a contributor in one transaction and returns the last saved
     * state; fetching it afterwards through the repository item service must throw
     * ItemNotFoundException.
     */
    public void testCreateUpdateDeleteInTxn() throws TeamRepositoryException {
        final String newName = uniqueName("NewContributor"); //$NON-NLS-1$
        final String newName2 = uniqueName("NewContributor2"); //$NON-NLS-1$

        ILogContributor newContrib = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                ILogContributor newContributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
                assertNotNull(newContributor);

                assertTrue("new contributor must be a working copy", newContributor.isWorkingCopy());
                newContributor.setUserId(newName);
                newContributor.setName(newName);
                newContributor.setEmailAddress("NewContributor@hotmail.com");

                newContributor.setContextId(IContext.PUBLIC);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                // now update the contributor - change the userid field
                newContributor = (ILogContributor) newContributor.getWorkingCopy();
                newContributor.setUserId(newName2);
                newContributor = (ILogContributor) getUnlockedItemService().saveItem(newContributor);

                // now delete the contributor
                getUnlockedItemService().deleteItem(newContributor);

                return newContributor;
            }
        });

        // now try and fetch the item.
        try {
            // The returned object serves as its own handle; the fetch resolves its item and finds
            // it deleted.
            getRepoItemService().fetchItem(newContrib, IRepositoryItemService.COMPLETE);
            fail("Item should be deleted");
        } catch (ItemNotFoundException e) {
            // expected exception.
        }
    }

    /**
     * Saves a new log contributor inside a transaction, checks that the result is no longer a
     * working copy and exists, then saves an email change outside a transaction, fetches the item
     * to confirm the change and deletes it at the end.
     */
    public void testSaveItem_auditable() throws TeamRepositoryException {
        final String newName = uniqueName("NewContributor");

        ILogContributor newContrib = (ILogContributor) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {                
                ILogContributor newContributor = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
                assertNotNull(newContributor);

                assertTrue("new contributor must be a working copy", newContributor.isWorkingCopy());
                newContributor.setUserId(newName);
                newContributor.setName(newName);
                newContributor.setEmailAddress("NewContributor@hotmail.com");

                newContributor.setContextId(IContext.PUBLIC);
                return getUnlockedItemService().saveItem(newContributor);
            }
        });
        assertFalse("New Auditable state should not be a working copy", newContrib.isWorkingCopy());
        assertTrue("New Auditable item should exist in the repo", repo.itemExists(toItemHandle(newContrib)));

        // modify the contributor event a bit
        ILogContributor workingCopy1 = (ILogContributor) newContrib.getWorkingCopy();
        workingCopy1.setEmailAddress("modified@testing.com");
        // The returned state is not kept; the fetch by item handle below reads back the newest
        // state instead.
        getUnlockedItemService().saveItem(workingCopy1);

        ILogContributor fetchMod1 = (ILogContributor) repo.fetchItem(toItemHandle(newContrib), IRepositoryItemService.COMPLETE);
        assertTrue("modified contributor should have new e-mail address", fetchMod1.getEmailAddress().equals("modified@testing.com"));
        getUnlockedItemService().deleteItem(newContrib);
    }

    /**
     * saveItem must throw for null and for items that are not working copies, both the shared
     * change event and the test contributor.
     */
    public void testSaveItem_parm_checking() {
        try {
            getUnlockedItemService().saveItem(null);
            fail("saveItem should fail with a null item handle");
        } catch (Exception e) {
            // intentionally empty
        }

        // saveItem() should fail with a non-working copy SimpleItem
        try {
            getUnlockedItemService().saveItem(getTestChangeEvent());
            fail("saveItem should fail with a non-working copy SimplItem");
        } catch (Exception e) {
            // intentionally empty
        }

        // saveItem() should fail with a non-working copy Auditable
        try {
            getUnlockedItemService().saveItem(getTestContrib());
            fail("saveItem should fail with a non-working copy Auditable");
        } catch (Exception e) {
            // intentionally empty
        }
    }

    /**
     * Walks a change event through saving: creation, a full update, an update from a partially
     * fetched copy that must keep the earlier category while changing the description, a duplicate
     * item id that must fail, a replaced item id, and two working copies of one state where the
     * later save must hit StaleDataException.
     */
    public void testSaveItem_simpleItem() throws Exception {
        // create a simple item
        ISimpleItem testSimpleItem = (IChangeEvent) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                IContributor aContrib = getTestContrib();
                IChangeEvent newChange = IChangeEvent.FACTORY.newInstance(aContrib);
                newChange.setContextId(IContext.PUBLIC);
                return getUnlockedItemService().saveItem(newChange);
            }
        });

        assertFalse("New Simple item should not be a working copy", testSimpleItem.isWorkingCopy());
        assertTrue("New Simple item should exist in the repo", repo.itemExists(toItemHandle(testSimpleItem)));

        // update the change event a bit
        final IChangeEvent modTestSimpleItem = (IChangeEvent) testSimpleItem.getWorkingCopy();
        modTestSimpleItem.setCategory("testing, testing, testing");
        ISimpleItem updatedSimpleItem = (IChangeEvent) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return getUnlockedItemService().saveItem(modTestSimpleItem);
            }
        });
        // Null properties fetch the whole item, so the category saved above can be read back.
        IChangeEvent foundChangeEvent = (IChangeEvent) repo.fetchItem(toItemHandle(testSimpleItem), null);
        assertNotNull("Updated Simple Item not found", foundChangeEvent);
        assertEquals("testing, testing, testing", foundChangeEvent.getCategory());
        assertFalse("modified Simple item should not be a working copy", updatedSimpleItem.isWorkingCopy());
        // Only the description is fetched; saving a working copy of this partial item changes the
        // description, and the check below shows that the category keeps its earlier value.
        IChangeEvent partialChangeEvent = (IChangeEvent) repo.fetchItem(toItemHandle(testSimpleItem),
                new String[] { IChangeEvent.DESCRIPTION_PROPERTY });
        assertNotNull("Updated Simple Item not found", partialChangeEvent);
        final IChangeEvent modPartialChangeEvent = (IChangeEvent) partialChangeEvent.getWorkingCopy();
        modPartialChangeEvent.setDescription("This is the new description");
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return getUnlockedItemService().saveItem(modPartialChangeEvent);
            }
        });
        IChangeEvent foundUpdatedPartialChangeEvent = (IChangeEvent) repo.fetchItem(toItemHandle(testSimpleItem), IRepositoryItemService.COMPLETE);
        assertNotNull("Updated Simple Item not found", foundUpdatedPartialChangeEvent);
        assertEquals("testing, testing, testing", foundUpdatedPartialChangeEvent.getCategory());
        assertEquals("This is the new description", foundUpdatedPartialChangeEvent.getDescription());

        // try to create a simple item with a duplicate itemId
        try {
            // A new change event given the existing item id must not save; failToSaveChangeEvent
            // runs the save with the expected error logs filtered out.
            IChangeEvent newChange = IChangeEvent.FACTORY.newInstance(getTestContrib());
            ((ItemImpl) newChange).setItemId(testSimpleItem.getItemId());
            failToSaveChangeEvent(newChange, "Save of duplicate SimpleItem should have failed");
        } catch (TeamRepositoryException e) {
            // this is the exception path we want
        }
        // try to save the same item with a different item id
        try {
            // Either outcome of this save, success or TeamRepositoryException, lets the test
            // continue.
            final IChangeEvent modTestSimpleItem2 = (IChangeEvent) testSimpleItem.getWorkingCopy();
            modTestSimpleItem2.setCategory("testing, testing, testing");
            runInTransaction(false, new ITransactionRunnable() {
                public Object run() throws TeamRepositoryException {
                    ((ItemImpl) modTestSimpleItem2).setItemId(UUID.generate());
                    return getUnlockedItemService().saveItem(modTestSimpleItem2);
                }
            });
        } catch (TeamRepositoryException e) {
            // intentionally empty
        }

        // modify the simple item and save (+1 to change count) in its own
        // transaction
        IChangeEvent modTestSimpleItem1 = (IChangeEvent) getUnlockedItemService().fetchItem(testSimpleItem, IRepositoryItemService.COMPLETE)
        .getWorkingCopy();
        // modTestSimpleItem1 comes from a fresh fetch, so it carries the current state and its
        // save succeeds.
        modTestSimpleItem1.setDescription("first one wins...");
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return getUnlockedItemService().saveItem(modTestSimpleItem1);
            }
        });

        // save of a modified item, fail with an out of date change number
        // (changeNumber is out of date).
        final IChangeEvent modTestSimpleItem2 = (IChangeEvent) testSimpleItem.getWorkingCopy();
        // modTestSimpleItem2 is built from testSimpleItem, whose state was superseded by the saves
        // above, so saving it must be rejected as stale.
        modTestSimpleItem2.setDescription("you snooze you lose...");

        try {
            runInTransaction(false, new ITransactionRunnable() {
                public Object run() throws TeamRepositoryException {
                    return getUnlockedItemService().saveItem(modTestSimpleItem2);
                }
            });
            fail("Should have caught a Simple Item update collision");
        } catch (StaleDataException e) {
            // this is the exception path we want
        }
    }

    /**
     * Saves a new log with one entry through saveItemInTxn, which returns a LogHandle. The handle
     * keeps the item id the log was created with and carries a state id, and fetchState by that
     * handle returns a log with the same state id. The entry's internal id is null before the
     * save; afterwards the local log object still has its name and single entry.
     */
    public void testSaveItemInTxn() throws TeamRepositoryException {
        IContributorHandle ac = getAuthenticatedContributorHandle();
        Log log = (Log) ILogVerticalFactory.LOG_ITEM_TYPE.createItem();
        log.setName("Test Log" + System.currentTimeMillis());
        log.setContextId(IContext.PUBLIC);

        LogEntry logEntry = TestsFactory.eINSTANCE.createLogEntry();
        logEntry.setText("first log entry");
        logEntry.setWho(ac);
        logEntry.setTime(now());
        log.getLogEntries().add(logEntry);
        assertNull(logEntry.getInternalId());

        LogHandle lh = (LogHandle) getUnlockedItemService().saveItemInTxn(log);

        assertNotNull(lh);
        assertEquals(lh.getItemId(), log.getItemId());
        assertNotNull(lh.getStateId());

        // Fetching by the returned state handle shows that the state was written and can be read
        // back.
        Log log2 = (Log) getUnlockedItemService().fetchState(lh, IRepositoryItemService.COMPLETE);
        assertNotNull(log2);
        assertEquals(lh.getStateId(), log2.getStateId());

        assertTrue(log.getName().startsWith("Test Log"));
        assertEquals(1, log.getLogEntries().size());
    }

    /**
     * Builds an unsaved AuditableLink with the given name, pointing from the first test
     * contributor to the second; its context is left unset, which testSaveItem_readPermissions
     * relies on.
     */
    private AuditableLink getAuditableLink(String name) throws TeamRepositoryException {

        AuditableLink result = (AuditableLink) ILink.ITEM_TYPE.createItem();
        result.setName(name);
        IReference src = IReferenceFactory.INSTANCE.createReferenceToItem(getTestContrib());
        IReference trg = IReferenceFactory.INSTANCE.createReferenceToItem(getTestContrib2());

        result.setSourceRef(src);
        result.setTargetRef(trg);
        return result;
    }

    /**
     * Saves a link, checks that its source reference is valid and has no URI set, evicts the link
     * from the server cache and fetches it again, so the reference is rebuilt from storage and
     * must still be valid with no URI.
     */
    public void testFetchUncachedDocument() throws TeamRepositoryException {
        AuditableLink link = getAuditableLink("testFetchUncachedDocument");
        link = (AuditableLink) getUnlockedItemService().saveItem(link);
        ReferenceUtils.INSTANCE.checkValidity(link.getSourceRef());
        assertFalse(((Reference) link.getSourceRef()).isSetUri());
        // Without this eviction the fetch below could be served from the cache and would not read
        // the link back from storage.
        invalidateInCache(link.getItemHandle());

        link = (AuditableLink) getUnlockedItemService().fetchItem(link.getItemHandle(), null);
        ReferenceUtils.INSTANCE.checkValidity(link.getSourceRef());
        assertFalse(((Reference) link.getSourceRef()).isSetUri());
    }

    /**
     * Runs a repository runnable in an internal transaction whose mediator, cast to
     * RdbRepositoryDataMediator, drops the cached entry for the handle. The cast holds only when
     * that class backs the transaction; any other mediator would raise ClassCastException.
     */
    private void invalidateInCache(final IItemHandle itemHandle) throws TeamRepositoryException {
        IInternalTransactionService itxn = getService(IInternalTransactionService.class);
        IRepositoryRunnable runnable = new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ((RdbRepositoryDataMediator) txMediator).invalidateCachedItem(itemHandle);
                return null;
            }
        };
        itxn.runInTransaction(true, runnable);
    }

    /**
     * Only checks that removeContentFromItem rejects null arguments with IllegalArgumentException.
     */
    public void testRemoveContentFromItemHappensSomewhereElse() throws TeamRepositoryException {
        try {
            getUnlockedItemService().removeContentFromItem(null, null);
            fail("Should not accept null argument");
        } catch (IllegalArgumentException iae) {
            // expected
        }
    }

    /**
     * A link saved with no context comes back in the public context. Saving a link with a
     * read-access test project's context must throw. Logs saved to the public context and to the
     * current contributor's own context succeed, and each is deleted in a finally block, so
     * cleanup runs even if the save throws.
     */
    public void testSaveItem_readPermissions() throws TeamRepositoryException {
        AuditableLink link = getAuditableLink("Unset context link test");
        assertNull(link.getContextId());

        link = (AuditableLink) getUnlockedItemService().saveItem(link);
        assertEquals("Saving a public item did not set its context to public", IContext.PUBLIC, link.getContextId());

        getService(ILinkService.class).deleteAuditableLink(link);

        // A bad context should fail
        link = getAuditableLink("Bad context");
        link.setContextId(RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);

        try {
            link = (AuditableLink) getUnlockedItemService().saveItem(link);
            fail("Should have thrown exception for bad contextId on save");
        } catch (TeamRepositoryException e) {
            // Expected
        }

        getService(ILinkService.class).deleteAuditableLink(link);

        // save a new item to the Public context
        Log log = createNewLog(false);
        try {
            // createNewLog(false) left the context unset, so this line decides it.
            log.setContextId(IContext.PUBLIC);
            getUnlockedItemService().saveItem(log);
        } finally {
            getLogService().delete(log);
        }

        // save a new item to the Current contributor's context
        log = createNewLog(false);
        try {
            log.setContextId(currentContributorUUID());
            getUnlockedItemService().saveItem(log);
        } finally {
            getLogService().delete(log);
        }
    }

    /**
     * Saves a log in the public context, then saves a new state in the current contributor's
     * context, and fetches the older state with fetchStatesPermissionAware; that state must not be
     * reported as permission denied, even though the item has since moved to another context.
     */
    public void testFetchStatePermissionAwareOnItemThatHasChangedContext() throws TeamRepositoryException {
        Log log = createNewLog(false);
        log.setContextId(IContext.PUBLIC);
        Log oldLog = (Log) getUnlockedItemService().saveItem(log);

        log = (Log) oldLog.getWorkingCopy();
        log.setContextId(currentContributorUUID());
        getUnlockedItemService().saveItem(log);

        IFetchResult result = getRepoItemService().fetchStatesPermissionAware(new IAuditableHandle[] { oldLog }, IRepositoryItemService.COMPLETE);
        assertFalse(result.hasPermissionDeniedItems());
    }

    /**
     * Saves an item whose helper leaves optionalIntAttr unset, then reads that attribute back
     * through a data query; the stored value must equal the default declared on the model
     * attribute. The item is deleted in finally.
     */
    public void testSaveItem_unsetOptionalHelperAttributeWithNonNullDefault() throws TeamRepositoryException {
        IRepositoryItemService itemService = getUnlockedItemService();

        PrimitiveHelper helper =  PrimitiveattributesFactory.eINSTANCE.createPrimitiveHelper();
        assertFalse("Helper attribute unset", helper.isSetOptionalIntAttr());
        PrimitiveItem newItem = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
        newItem.setHelper(helper);
        PrimitiveItem savedItem = (PrimitiveItem) itemService.saveItem(newItem);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel r = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            // The query selects the helper's optionalIntAttr and filters on a single item handle
            // argument, so the one row returned belongs to the saved item.
            IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);
            IItemHandleInputArg itemHandleArg = query.newItemHandleArg();
            query.select(r.helper().optionalIntAttr());
            query.filter(r._eq(itemHandleArg));

            IDataQueryPage queryData = getQueryService().queryData(query, new Object[] {savedItem}, 1);
            int result = queryData.getRow(0).getInt(0);
            // Integer.valueOf boxes the int so that it compares equal to the model default, which
            // is returned as an object.
            assertEquals("Default value used on unset helper attribute", PrimitiveattributesPackage.eINSTANCE.getPrimitiveHelper_OptionalIntAttr().getDefaultValue(), Integer.valueOf(result));
        } finally {
            itemService.deleteItem(savedItem);
        }
    }

    /**
     * Same check on update: the helper is first saved with optionalIntAttr set to 2, then a
     * working copy unsets it and is saved, and the query must return the model default rather than
     * 2.
     */
    public void testSaveItem_update_unsetOptionalHelperAttributeWithNonNullDefault() throws TeamRepositoryException {
        IRepositoryItemService itemService = getUnlockedItemService();

        PrimitiveHelper helper =  PrimitiveattributesFactory.eINSTANCE.createPrimitiveHelper();
        helper.setOptionalIntAttr(2);
        PrimitiveItem newItem = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
        newItem.setHelper(helper);
        PrimitiveItem savedItem = (PrimitiveItem) itemService.saveItem(newItem);
        try {
            PrimitiveItem workingCopy = (PrimitiveItem) savedItem.getWorkingCopy();
            workingCopy.getHelper().unsetOptionalIntAttr();
            assertFalse("Helper attribute unset", workingCopy.getHelper().isSetOptionalIntAttr());
            itemService.saveItem(workingCopy);

            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel r = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);
            IItemHandleInputArg itemHandleArg = query.newItemHandleArg();
            query.select(r.helper().optionalIntAttr());
            query.filter(r._eq(itemHandleArg));

            IDataQueryPage queryData = getQueryService().queryData(query, new Object[] {savedItem}, 1);
            int result = queryData.getRow(0).getInt(0);
            assertEquals("Default value used on unset helper attribute", PrimitiveattributesPackage.eINSTANCE.getPrimitiveHelper_OptionalIntAttr().getDefaultValue(), Integer.valueOf(result));
        } finally {
            itemService.deleteItem(savedItem);
        }
    }

    /**
     * Runs the requested state id and modified checks on a new change event, then asks a working
     * copy to reuse the saved state's own id; that save must throw.
     */
    public void testSetRequestedStateIdForSimpleItem() throws TeamRepositoryException {
        IChangeEvent newChange = IChangeEvent.FACTORY.newInstance(getTestContrib());
        final IChangeEvent savedChange = (IChangeEvent) doTestSetRequestedStateIdAndModified(newChange);

        // try to save with an existing state id
        IChangeEvent workingCopy = (IChangeEvent) savedChange.getWorkingCopy();
        workingCopy.setRequestedStateId(savedChange.getStateId());

        try {
            getUnlockedItemService().saveItem(workingCopy);
            fail("Did not throw expected exception when saving an item with a duplicate state id");
        } catch (TeamRepositoryException e) {
            // expected
        }
    }

    /**
     * Runs the same checks on a log, then requests for it the state id already held by a different
     * saved log; that save must throw too, so a requested state id must not collide with another
     * item's state.
     */
    public void testSetRequestedStateIdAndModifiedForAuditable() throws TeamRepositoryException {
        Log log = createNewLog();
        Log savedLog = (Log) doTestSetRequestedStateIdAndModified(log);

        // try to save with an existing state id
        Log existingLog = createNewLog();
        Log savedExistingLog = (Log) getUnlockedItemService().saveItem(existingLog);
        UUID existingStateId = savedExistingLog.getStateId();

        Log workingCopy = (Log) savedLog.getWorkingCopy();
        workingCopy.setRequestedStateId(existingStateId);

        try {
            getUnlockedItemService().saveItem(workingCopy);
            fail("Did not throw expected exception when saving an item with a duplicate state id");
        } catch (TeamRepositoryException e) {
            // expected
        }
    }

    /**
     * Saves the item three times with a requested state id and modified time: as a new item, as an
     * update and through saveItemInTxn. Each saved state must carry exactly those values and come
     * back with the request fields cleared, and setting them on a saved, non-working item must
     * throw IllegalStateException. Returns the last saved state, fetched complete.
     */
    private IManagedItem doTestSetRequestedStateIdAndModified(IManagedItem item) throws TeamRepositoryException {
        // The public context is set so that the save is not refused because of its context.
        item.setContextId(IContext.PUBLIC);

        UUID newStateId = UUID.generate();
        Timestamp modified = new Timestamp(System.currentTimeMillis());

        item.setRequestedStateId(newStateId);
        item.setRequestedModified(modified);

        IRepositoryItemService itemService = getUnlockedItemService();
        IManagedItem savedItem = (IManagedItem) itemService.saveItem(item);

        assertEquals(newStateId, savedItem.getStateId());
        assertEquals(modified, savedItem.modified());
        assertNull(savedItem.getRequestedStateId());
        assertNull(savedItem.getRequestedModified());

        // setting on non-working copies is not allowed
        try {
            savedItem.setRequestedStateId(newStateId);
            fail("Did not throw expected exception when requesting stateid on non-working copy");
        } catch (IllegalStateException e) {
            // expected
        }
        try {
            savedItem.setRequestedModified(modified);
            fail("Did not throw expected exception when requesting modified on non-working copy");
        } catch (IllegalStateException e) {
            // expected
        }

        // update again with a newly requested stateid and modified
        // timestamp
        item = (IManagedItem) savedItem.getWorkingCopy();

        newStateId = UUID.generate();
        modified = new Timestamp(System.currentTimeMillis());

        item.setRequestedStateId(newStateId);
        item.setRequestedModified(modified);
        savedItem = (IManagedItem) itemService.saveItem(item);

        assertEquals(newStateId, savedItem.getStateId());
        assertEquals(modified, savedItem.modified());
        assertNull(savedItem.getRequestedStateId());
        assertNull(savedItem.getRequestedModified());

        // and once more with a save in txn
        item = (IManagedItem) savedItem.getWorkingCopy();

        newStateId = UUID.generate();
        modified = new Timestamp(System.currentTimeMillis());

        item.setRequestedStateId(newStateId);
        item.setRequestedModified(modified);
        IManagedItemHandle savedItemHandle = (IManagedItemHandle) itemService.saveItemInTxn(item);

        // saveItemInTxn returns only a handle, so the modified time is checked after a fetch.
        assertEquals(newStateId, savedItemHandle.getStateId());

        // fetch the item and check the timestamp
        savedItem = (IManagedItem) itemService.fetchItem(savedItemHandle, IRepositoryItemService.COMPLETE);
        assertEquals(modified, savedItem.modified());
        assertNull(savedItem.getRequestedStateId());
        assertNull(savedItem.getRequestedModified());

        return savedItem;
    }

    /**
     * Looks up the DateHolder item type by name in the registry, saves one with a date, then saves
     * a working copy with the date cleared; the test passes if clearing a stored timestamp to null
     * saves without an exception.
     */
    public void testUpdateDateToNull() throws TeamRepositoryException {
        DateHolder dateHolder = (DateHolder) IItemType.IRegistry.INSTANCE.getItemType(
                TestsPackage.eINSTANCE.getDateHolder().getName(),
                "com.ibm.team.repository.tests").createItem();
        dateHolder.setDate(new Timestamp(System.currentTimeMillis()));
        dateHolder = (DateHolder) getUnlockedItemService().saveItem(dateHolder);
        dateHolder = (DateHolder) dateHolder.getWorkingCopy();
        dateHolder.setDate(null);
        // this should not throw any exceptions
        getUnlockedItemService().saveItem(dateHolder);
    }

    /**
     * Test IInternalRepositoryItemService fetchStatesModifiedSince method
     */
    public void testFetchStatesModifiedSince() throws TeamRepositoryException, InterruptedException {
        // Five states are written: the creation and two updates, then, after a timestamp bracketed
        // by 100 ms sleeps, two more updates. fetchStatesModifiedSince from that timestamp must
        // return only the last two; the sleeps keep the earlier modified times below it and the
        // later ones above.
        ILogContributor testAuditable = getNewLogContrib();

        testAuditable = (ILogContributor) testAuditable.getWorkingCopy();
        testAuditable = saveLogContrib(testAuditable);

        testAuditable = (ILogContributor) testAuditable.getWorkingCopy();
        testAuditable = saveLogContrib(testAuditable);

        Thread.sleep(100);
        Timestamp beforeLastTwoStates = new Timestamp(System.currentTimeMillis());
        Thread.sleep(100);

        testAuditable = (ILogContributor) testAuditable.getWorkingCopy();
        testAuditable = saveLogContrib(testAuditable);

        testAuditable = (ILogContributor) testAuditable.getWorkingCopy();
        testAuditable = saveLogContrib(testAuditable);

        // now ask for all item states that are modified since
        // beforeLastTwoStates
        IAuditableHandle[] result = getService(IInternalRepositoryItemService.class).fetchStatesModifiedSince(
                (IAuditableHandle) testAuditable.getItemHandle(), beforeLastTwoStates);

        // should only return two results
        assertEquals(2, result.length);
    }

    /**
     * Saves a CBook with random title and author, then deletes it with deleteItemInTxn; the test
     * passes if neither call throws.
     */
    public void testDeleteConfigAwareItemInTxn() throws TeamRepositoryException {
         CBook book = (CBook)CBook.ITEM_TYPE.createItem();
         book.setTitle(UUID.generate().getUuidValue());
         book.setAuthor(UUID.generate().getUuidValue());
         getUnlockedItemService().saveItem(book);
         getUnlockedItemService().deleteItemInTxn(book);
    }

    /**
     * Reads the contributor id from the current team service context, used as a per-contributor
     * context id for saves.
     */
    private UUID currentContributorUUID() {
        ITeamServiceContext context = TeamServiceContext.getCurrent();
        return context.getContributorUUID();
    }

    /**
     * Checks every lookup path for an item that should not exist: itemExists is false, fetchItem
     * throws ItemNotFoundException, fetchAllStates throws it for auditable handles, the deprecated
     * fetchItems returns null in the slot, and fetchItemsPermissionAware reports one not-found
     * item with nothing retrieved or denied.
     */
    private void assertNotExists(IItemHandle itemHandle) throws TeamRepositoryException {

        // check that we receive a null item from the non-permission aware fetch
        // methods

        assertFalse("repo.itemExists() should not find the item", repo.itemExists(itemHandle));

        try {
            repo.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            fail("repo.fetchItem() should not have found the item");
        } catch (ItemNotFoundException e) {
            // expected
        }

        if (itemHandle instanceof IAuditableHandle) {
            IAuditableHandle historiedHandle = (IAuditableHandle)itemHandle;
            try {
                repo.fetchAllStates(historiedHandle);
                fail("repo.fetchAllStates() should not have found the item");
            } catch (ItemNotFoundException e) {
                // expected
            }
        }

        try {
            repo.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            fail("repo.fetchItem() should not have found the item");
        } catch (ItemNotFoundException e) {
            // expected
        }

        IItem[] foundItems = repo.fetchItems(new IItemHandle[] { itemHandle }, IRepositoryItemService.COMPLETE);
        // check for null not exception.
        assertNull("repo.fetchItems() should not have found the item", foundItems[0]);

        IFetchResult results = repo.fetchItemsPermissionAware(new IItemHandle[] { itemHandle }, IRepositoryItemService.COMPLETE);
        assertEquals("Should not have found the item", 0, results.getRetrievedItems().size());
        assertEquals("Should not have found the item", 1, results.getNotFoundItems().size());
        assertEquals("Unexpected permission denied error", 0, results.getPermissionDeniedItems().size());
    }

    /**
     * Returns a handle whose item type is a fresh ItemType with a made-up name and namespace, and
     * whose hashCode throws UnsupportedOperationException, so any code that puts it in a
     * hash-based collection fails at once. Tests use it to check that services reject an unknown
     * type.
     */
    private IAuditableHandle bogusAuditableHandle() {
        return new AuditableHandleImpl() {
            public IItemType getItemType() {
                ItemType result = RepositoryFactory.eINSTANCE.createItemType();
                result.setName("bogusName");
                result.setNamespaceURI("bogusURI");
                return result;
            }

            public int hashCode() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Simple-item counterpart of bogusAuditableHandle, with the same made-up type and throwing
     * hashCode.
     */
    private ISimpleItemHandle bogusSimpleItemHandle() {
        return new SimpleItemHandleImpl() {
            public IItemType getItemType() {
                ItemType result = RepositoryFactory.eINSTANCE.createItemType();
                result.setName("bogusName");
                result.setNamespaceURI("bogusURI");
                return result;
            }

            public int hashCode() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Unmanaged-item counterpart of bogusAuditableHandle, with the same made-up type and throwing
     * hashCode.
     */
    private IUnmanagedItemHandle bogusUnmanagedItemHandle() {
        return new UnmanagedItemHandleImpl() {
            public IItemType getItemType() {
                ItemType result = RepositoryFactory.eINSTANCE.createItemType();
                result.setName("bogusName");
                result.setNamespaceURI("bogusURI");
                return result;
            }

            public int hashCode() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Looks up the internal service interface, needed here for fetchMultipleAllStates.
     */
    protected IInternalRepositoryItemService getInternalRepositoryItemService() {
        return (IInternalRepositoryItemService) getService(IInternalRepositoryItemService.class);
    }

    /**
     * Saves the change event, expecting the save to fail, while filtering
     * the errors that the failed save logs.
     * 
     * @param newChange
     * @param failMessage
     * @throws Exception
     */
    private void failToSaveChangeEvent(final IChangeEvent newChange, final String failMessage) throws Exception {
        // fail is reached only when saveItem returns normally; the expected
        // TeamRepositoryException leaves call before it.
        final Callable<Object> filteredBlock = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // this should fail
                getUnlockedItemService().saveItem(newChange);
                fail(failMessage);
                return null;
            }
        };
        EliminateExpectedLogs.runWithFilter(filteredBlock, EliminateExpectedLogs.filterByThread(null));
    }

    /**
     * Returns the change event cached in fTestChangeEvent, creating it on the first call; within
     * one test instance every caller gets the same item.
     */
    private IChangeEvent getTestChangeEvent() throws TeamRepositoryException {
        if (fTestChangeEvent == null) {
            fTestChangeEvent = getNewChangeEvent();
        }
        return fTestChangeEvent;
    }

    /**
     * A Fichier handle with a random id and no state, used where tests need an unmanaged handle
     * that the fetch methods must refuse.
     */
    private IFichierHandle nonExistentVersionableHandle() {
        return (IFichierHandle) IFichier.ITEM_TYPE.createItemHandle(UUID.generate(), null);
    }

    /**
     * Stores text content on the server side, attaches it with the current time to a new public
     * Fichier, and saves it through multiSaveDelete with no deletions; the first returned handle
     * is the saved item.
     */
    private IFichierHandle createNewFichier() throws TeamRepositoryException {
        ILogService logSvc = getLogService();
        IContent content = logSvc.storeContentServerSide("my test content");
        IFichier item = (IFichier) IFichier.ITEM_TYPE.createItem();
        item.setContent(content);
        item.setFileTimestamp(now());
        item.setContextId(IContext.PUBLIC);

        IItemHandle[] results = getLogService().multiSaveDelete(new IItem[] { item }, null);
        return (IFichierHandle) results[0];
    }

    /**
     * Asserts that the event is incomplete, that its item attribute is set, and that each listed
     * event attribute is unset, taking the attribute names from the repository package.
     */
    private void verifyChangeEventItemOnly(IChangeEvent fetched) {
        assertTrue("incomplete change event should have been returned", !fetched.isComplete());
        assertTrue("Missing expected property", fetched.isPropertySet(RepositoryPackage.eINSTANCE.getChangeEvent_Item().getName()));
        assertTrue("Found unexpected property", !fetched.isPropertySet(RepositoryPackage.eINSTANCE.getChangeEvent_EventAuthor().getName()));
        assertTrue("Found unexpected property", !fetched.isPropertySet(RepositoryPackage.eINSTANCE.getChangeEvent_EventCategory().getName()));
        assertTrue("Found unexpected property", !fetched.isPropertySet(RepositoryPackage.eINSTANCE.getChangeEvent_EventContributors().getName()));
        assertTrue("Found unexpected property", !fetched.isPropertySet(RepositoryPackage.eINSTANCE.getChangeEvent_EventDescription().getName()));
        assertTrue("Found unexpected property", !fetched.isPropertySet(RepositoryPackage.eINSTANCE.getChangeEvent_EventOwnerNS().getName()));
        assertTrue("Found unexpected property", !fetched.isPropertySet(RepositoryPackage.eINSTANCE.getChangeEvent_EventPriority().getName()));
        assertTrue("Found unexpected property", !fetched.isPropertySet(RepositoryPackage.eINSTANCE.getChangeEvent_EventTime().getName()));
        assertTrue("Found unexpected property", !fetched.isPropertySet(RepositoryPackage.eINSTANCE.getChangeEvent_EventTitle().getName()));
    }

    /**
     * Asserts a non-null, complete event whose author, category, description, item, item type,
     * owner namespace, time and title are all non-null.
     */
    private void verifyCompleteChangeEvent(IChangeEvent fetched) {
        assertNotNull("change event should have been returned", fetched);
        assertTrue("complete change event should have been returned", fetched.isComplete());
        assertNotNull("Missing expected property", fetched.getAuthor());
        assertNotNull("Missing expected property", fetched.getCategory());
        assertNotNull("Missing expected property", fetched.getDescription());
        assertNotNull("Missing expected property", fetched.getItem());
        assertNotNull("Missing expected property", fetched.getItemType());
        assertNotNull("Missing expected property", fetched.getOwnerNamespace());
        assertNotNull("Missing expected property", fetched.getTime());
        assertNotNull("Missing expected property", fetched.getTitle());
    }

    /**
     * Asserts a partial contributor: name not set, email set and equal to the expected address.
     */
    private void verifyContributorEmailOnly(IContributor fetched, String emailAddress) {
        assertNotNull("contributor should have been returned", fetched);
        assertTrue("contributor name returned", !fetched.isPropertySet(IContributor.NAME_PROPERTY));
        assertTrue("contributor e-mail should be returned", fetched.isPropertySet(IContributor.EMAIL_ADDRESS_PROPERTY));
        assertEquals("Incorrect contributor e-mail returned", emailAddress,
                fetched.getEmailAddress());
    }

    /**
     * Compares the properties the item reports as fetched with the expected set. With no expected
     * names the item must be complete and report null. Otherwise the expected set is the given
     * names plus item id, state id and context id. Each actual name is removed from the set;
     * unexpected ones and leftovers are noted, and all notes fail in one message. Example:
     * expecting email gives four names, and a result of exactly those four empties the set and
     * writes nothing.
     */
    private void verifyFetchItemProperties(IContributor contrib, String... expectedPropertiesArray) {
        String[] actualProperties = ItemFetchUtils.getFetchItemProperties(contrib);
        if (expectedPropertiesArray == null || expectedPropertiesArray.length == 0) {
            assertNull("Contributor should be complete (a)", actualProperties);
            assertTrue("Contributor should be complete (b)", contrib.isComplete());
        } else {
            RepositoryPackage pkg = RepositoryPackage.eINSTANCE;
            Set<String> expectedProperties = new HashSet<String>();
            expectedProperties.add(pkg.getItemHandle_ItemId().getName());
            expectedProperties.add(pkg.getItemHandle_StateId().getName());
            expectedProperties.add(pkg.getItem_ContextId().getName());
            for (String s: expectedPropertiesArray) {
                expectedProperties.add(s);
            }
            StringWriter w = new StringWriter();
            PrintWriter pw = new PrintWriter(w);
            for (String s: actualProperties) {
                // remove returns false for a name not in the set, so a name appearing twice in
                // actualProperties is reported from its second occurrence on.
                if (!expectedProperties.remove(s)) {
                    pw.println("Did not expect this property to be set: " + s);
                }
            }
            for (String s: expectedProperties) {
                pw.println("Property not set when expected: " + s);
            }
            pw.close();
            String msg = w.toString();
            // An empty message means every actual name was expected and every expected name
            // appeared.
            if (!msg.isEmpty()) {
                fail(msg);
            }
        }
    }

    /**
     * Looks the unlocked service up on first use and keeps it in fUnlockedItemService;
     * getService(IRepositoryItemService.class) itself is refused, as testRepoServiceSafeguards
     * shows.
     */
    protected IRepositoryItemService getUnlockedItemService() {
        if (fUnlockedItemService == null) {
            fUnlockedItemService = (IRepositoryItemService) getService(IUnlockedRepositoryItemService.class);
        }
        return fUnlockedItemService;
    }

    /**
     * Cache for getUnlockedItemService; null until its first call.
     */
    private IRepositoryItemService fUnlockedItemService;

    /**
     * Looks up the content service on every call; the history tests use it to store text and
     * stream it back.
     */
    protected IContentService getContentService() {
        return (IContentService) getService(IContentService.class);
    }

    /**
     * Runs fetchDeletedItems for the type and bounds inside a transaction, since the call throws
     * IllegalStateException outside one, counts the handles by iterating to the end and asserts
     * the count. The result is closed in finally, so it is released even when the assertion fails.
     */
    private void assertCorrectNumberOfDeletedItems(final IItemType itemType, final Timestamp deletedAfter, final Timestamp deletedBefore, final int expectedCount) throws TeamRepositoryException {
        getService(ITransactionService.class).runInTransaction(true, new ITransactionRunnable<Object>() {  
            public Object run() throws TeamRepositoryException {
                IItemQueryResult result = getRepoItemService().fetchDeletedItems(itemType, deletedAfter, deletedBefore);
                assertNotNull(result);
                try {
                    int count = 0;
                    while (result.hasNext()) {
                        // nextHandle advances the result; only the count is needed, not the
                        // handle.
                        result.nextHandle();
                        count++;
                    }
                    assertEquals(expectedCount, count);
                } finally {
                    result.close();
                }
                
                return null;
            }
        });
    }
    
    /**
     * Same transaction and counting loop as assertCorrectNumberOfDeletedItems, but returns the
     * count so a test can use it as a baseline; the Integer returned through runInTransaction is
     * unboxed at the end.
     */
    private int getOriginalNumberOfDeletedItems(final IItemType itemType, final Timestamp deletedAfter, final Timestamp deletedBefore) throws TeamRepositoryException {
        Integer returnValue = (Integer) getService(ITransactionService.class).runInTransaction(true, new ITransactionRunnable<Integer>() {  
            public Integer run() throws TeamRepositoryException {
                IItemQueryResult result = getRepoItemService().fetchDeletedItems(itemType, deletedAfter, deletedBefore);
                assertNotNull(result);
                int count = 0;
                try {
                    while (result.hasNext()) {
                        result.nextHandle();
                        count++;
                    }
                } finally {
                    result.close();
                }
                return count;
            }
        });
        return returnValue.intValue();
    }
}
