/*
 * Exercises updates to the collections of config-aware items and checks both what queries find and
 * how many database rows each collection table holds. The items are a library (books, contact-info
 * websites, and events that each hold people and ratings) and an office with furniture. Each test
 * builds a model in a test stream and snapshots the total row count of eight tables. It then
 * optionally takes a baseline, applies one change through an updater or a saved working copy, and
 * snapshots again. assertExpectedTableGrowth compares the difference with one of two expected
 * values, chosen by whether the server is single-configuration-only. Per-collection counts read a
 * collection id from the parent row and count the rows whose JZ_PARENT_ID matches it, while query
 * checks run an item query inside the stream's configuration.
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.configaware.CAddress;
import com.ibm.team.repository.internal.tests.configaware.CBook;
import com.ibm.team.repository.internal.tests.configaware.CBookHandle;
import com.ibm.team.repository.internal.tests.configaware.CEvent;
import com.ibm.team.repository.internal.tests.configaware.CFurniture;
import com.ibm.team.repository.internal.tests.configaware.CLibrary;
import com.ibm.team.repository.internal.tests.configaware.COffice;
import com.ibm.team.repository.internal.tests.configaware.CPerson;
import com.ibm.team.repository.internal.tests.configaware.Rating;
import com.ibm.team.repository.internal.tests.configaware.Website;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCLibraryQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCOfficeQueryModel;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Tests updating config-aware collections in many different ways.
 * 
 * The assertions are whitebox: they verify both the item state and the
 * number of rows in the collection tables before and after each update,
 * with separate expectations for single- and multi-configuration servers.
 */
@OkForSingleConfig
public class CollectionUpdateTests extends AbstractConfigurationAwareTest {

    /**
     * Logical table names, written inside braces in SQL so that getQueryRewriter() can map them to
     * database names. Each one is also a key in the maps built by getTotalRowCounts, which
     * assertExpectedTableGrowth reads.
     */
    private static final String T_LIBRARY = "CONFIGAWARE.CLIBRARY";

    /**
     * Book rows belong to one library state's collection through JZ_PARENT_ID, which equals the id
     * stored in that library row's BOOKS column.
     */
    private static final String T_BOOKS = "CONFIGAWARE.CLIBRARY.BOOKS";

    /**
     * Website rows belong to the collection whose id is stored in the library row's
     * ContactInfo.WEBSITES column, nested under the contact info rather than directly on the
     * library.
     */
    private static final String T_WEBSITES = "CONFIGAWARE.CLIBRARY.CONTACTINFO.WEBSITES";

    /**
     * Event rows are themselves parents: each one stores the ids of its own PEOPLE and RATINGS
     * collections, which assertNumEventPersonRows and assertNumEventRatingsRows read.
     */
    private static final String T_EVENTS = "CONFIGAWARE.CLIBRARY.EVENTS";

    /**
     * Person rows point through JZ_PARENT_ID at the collection id stored in an event row's
     * EVENTS.PEOPLE column.
     */
    private static final String T_PEOPLE = "CONFIGAWARE.CLIBRARY.EVENTS.PEOPLE";

    /**
     * Rating rows point through JZ_PARENT_ID at the collection id stored in an event row's
     * EVENTS.RATINGS column.
     */
    private static final String T_RATINGS = "CONFIGAWARE.CLIBRARY.EVENTS.RATINGS";

    /**
     * The office tests measure an office update by the growth of this table, with the same 0/1
     * pattern that library updates show in T_LIBRARY.
     */
    private static final String T_CAPITAL = "CONFIGAWARE.CCAPITAL";

    /**
     * Furniture collection rows of an office, counted only as table totals; no per-office count
     * helper exists for them.
     */
    private static final String T_FURNITURE = "CONFIGAWARE.COFFICE.FURNITURE";

    public CollectionUpdateTests(String name) {
        super(name);
    }

    /**
     * Checks the tree from createLibraryTree before any update: 2 books, 2 events and 2 websites
     * on the library state, 2 people and 2 ratings on each event, and one sample value from each
     * collection reachable by query.
     */
    public void testInitialModel() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        // The map exposes the built objects under string keys such as library, event1, event2,
        // book1, website2, person12 and rating21, and the casts below must match the types stored
        // under those keys.
        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");
        final CEvent initialEvent1 = (CEvent) library.get("event1");
        final CEvent initialEvent2 = (CEvent) library.get("event2");

        // Counts are read through the library's own state id, so they cover only the collections
        // this state points to, not rows left by other states.
        assertInitialLibraryRowCounts(initialLibrary);
        assertInitialEventRowCounts(initialLibrary, initialEvent1);
        assertInitialEventRowCounts(initialLibrary, initialEvent2);
        // Each query must return exactly this library's item id, showing that the value is
        // reachable through its collection path in the stream.
        assertFindLibraryWithBookQuery(stream, initialLibrary.getItemId(),
                ((CBook) library.get("book1")).getTitle(), true);
        assertFindLibraryWithContactInfoWebsiteQuery(stream, initialLibrary.getItemId(),
                ((Website) library.get("website2")).getUrl(), true);
        assertFindLibraryWithEventQuery(stream, initialLibrary.getItemId(),
                initialEvent1.getName(), true);
        assertFindLibraryWithEventPersonQuery(stream, initialLibrary.getItemId(),
                ((CPerson) library.get("person12")).getPhone(), true);
        assertFindLibraryWithEventRatingQuery(stream, initialLibrary.getItemId(),
                ((Rating) library.get("rating21")).getUserid(), true);
    }

    /**
     * Creates an initial library configuration and then makes a non-collection
     * update to the library and verifies that no new collection rows are added
     * to the database.
     */
    public void testNonCollectionUpdateToLibrary() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");
        final CEvent initialEvent1 = (CEvent) library.get("event1");
        final CEvent initialEvent2 = (CEvent) library.get("event2");

        // Totals span whole tables, so they include rows of every configuration and state; only
        // the difference between the two snapshots is asserted.
        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        // The returned configuration is not kept. In the single-configuration case the override
        // below returns null without calling the superclass.
        getTestBaseline(stream);
        // Replacing the address changes only a non-collection attribute of the library.
        final CAddress newAddress = getModelUtils().addressBuilder().buildIt(stream);
        final CLibrary updatedLibrary = getModelUtils().libraryUpdater(initialLibrary).address(
                newAddress).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        // Multi-configuration expects one new library row and single-configuration none, while
        // every collection table must stay unchanged in both modes.
        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // Read through the updated state id, the counts must still be 2, 2, 2 and 2 per event, so
        // the new state sees the same collection rows without any being written.
        assertInitialLibraryRowCounts(updatedLibrary);
        assertInitialEventRowCounts(updatedLibrary, initialEvent1);
        assertInitialEventRowCounts(updatedLibrary, initialEvent2);
        // Every sample value from the original tree is still found under the same library item id
        // after the update.
        assertFindLibraryWithBookQuery(stream, initialLibrary.getItemId(),
                ((CBook) library.get("book1")).getTitle(), true);
        assertFindLibraryWithContactInfoWebsiteQuery(stream, initialLibrary.getItemId(),
                ((Website) library.get("website2")).getUrl(), true);
        assertFindLibraryWithEventQuery(stream, initialLibrary.getItemId(),
                initialEvent1.getName(), true);
        assertFindLibraryWithEventPersonQuery(stream, initialLibrary.getItemId(),
                ((CPerson) library.get("person12")).getPhone(), true);
        assertFindLibraryWithEventRatingQuery(stream, initialLibrary.getItemId(),
                ((Rating) library.get("rating21")).getUserid(), true);
    }

    /**
     * Creates an initial library configuration and then adds another book to an
     * existing reference collection and verifies that new rows are added.
     * 
     * In the multi-configuration case three new rows are expected in the books
     * table, in the single-configuration case one.
     */
    public void testAddToReferenceCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");
        final CEvent initialEvent1 = (CEvent) library.get("event1");
        final CEvent initialEvent2 = (CEvent) library.get("event2");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // The book is created as an item in the stream first, so the library holds a reference to
        // it rather than the book itself.
        final CBook newBook = getModelUtils().bookBuilder().buildIt(stream);
        final CLibrary updatedLibrary = getModelUtils().libraryUpdater(initialLibrary)
                .addBook(newBook).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        // Worked numbers: the updated state ends with 3 books. Single-configuration grows by 1,
        // meaning the 2 old rows are kept and the new book is added. Multi-configuration grows by
        // 3, meaning all 3 entries are written for the new state while the previous state's 2 rows
        // remain.
        assertExpectedTableGrowth(1, 3, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // Argument order is books, events, websites, so this expects 3 books with events and
        // websites unchanged at 2.
        assertLibraryRowCounts(updatedLibrary, 3, 2, 2);
        assertInitialEventRowCounts(updatedLibrary, initialEvent1);
        assertInitialEventRowCounts(updatedLibrary, initialEvent2);
        // Finding the new title proves the added reference is queryable through the books path.
        assertFindLibraryWithBookQuery(stream, initialLibrary.getItemId(), newBook.getTitle(),
                true);
    }

    /**
     * Like testAddToReferenceCollection, but without creating a test baseline
     * before the update, so no new library row is expected.
     */
    public void testAddToReferenceCollectionCleanupCollectionRows()
            throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");
        final CEvent initialEvent1 = (CEvent) library.get("event1");
        final CEvent initialEvent2 = (CEvent) library.get("event2");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        // No getTestBaseline call precedes this update; that absence is the only difference from
        // testAddToReferenceCollection.
        final CBook newBook = getModelUtils().bookBuilder().buildIt(stream);
        final CLibrary updatedLibrary = getModelUtils().libraryUpdater(initialLibrary)
                .addBook(newBook).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        // Without a baseline, even the multi-configuration case expects no new library row. The
        // books table still grows by 3 there and by 1 in the single-configuration case.
        assertExpectedTableGrowth(0, 0, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(1, 3, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // The state saved without a baseline still exposes 3 books, 2 events and 2 websites.
        assertLibraryRowCounts(updatedLibrary, 3, 2, 2);
        assertInitialEventRowCounts(updatedLibrary, initialEvent1);
        assertInitialEventRowCounts(updatedLibrary, initialEvent2);
        assertFindLibraryWithBookQuery(stream, initialLibrary.getItemId(), newBook.getTitle(),
                true);
    }

    /**
     * Creates an initial library configuration and then removes a book from an
     * existing reference collection and verifies that a removal happens.
     */
    public void testRemoveFromReferenceCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // Edits go through a working copy whose lists are changed in place.
        // saveItemInConfiguration returns the saved item, and it replaces the local reference so
        // the state id used below is the new one.
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        // Index 0 is expected to hold book1, which the final query asserts is no longer found.
        updatedLibrary.getBooks().remove(0);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        // Single-configuration drops from 2 book rows to 1 (−1). Multi-configuration writes a
        // one-entry collection for the new state and keeps the old 2 rows (+1).
        assertExpectedTableGrowth(-1, 1, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // 1 book is left, with events and websites still at 2.
        assertLibraryRowCounts(updatedLibrary, 1, 2, 2);
        assertFindLibraryWithBookQuery(stream, initialLibrary.getItemId(),
                ((CBook) library.get("book1")).getTitle(), false);
    }

    /**
     * Creates an initial library configuration and then removes all books from an
     * existing multi-valued reference collection and verifies that a removal
     * happens.
     */
    public void testRemoveAllFromReferenceCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");
        final CEvent initialEvent1 = (CEvent) library.get("event1");
        final CEvent initialEvent2 = (CEvent) library.get("event2");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // The updater gathers changes, and nothing is saved until updateIt is called with the
        // stream.
        final LibraryModelUtilities.LibraryUpdater updater = getModelUtils().libraryUpdater(
                initialLibrary);
        // Walks the initial library's raw book list, casting each element to CBookHandle and
        // recording its removal on the updater.
        for (Object unchecked : initialLibrary.getBooks()) {
            final CBookHandle book = (CBookHandle) unchecked;
            updater.removeBook(book);
        }
        final CLibrary updatedLibrary = updater.updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        // Single-configuration deletes both book rows (−2). Multi-configuration adds nothing,
        // because the new state's books collection is empty, and the earlier 2 rows remain.
        assertExpectedTableGrowth(-2, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // The updated state has 0 books while its events and each event's people and ratings keep
        // their initial counts.
        assertLibraryRowCounts(updatedLibrary, 0, 2, 2);
        assertInitialEventRowCounts(updatedLibrary, initialEvent1);
        assertInitialEventRowCounts(updatedLibrary, initialEvent2);
        // book1 must not be found once every book is gone.
        assertFindLibraryWithBookQuery(stream, initialLibrary.getItemId(),
                ((CBook) library.get("book1")).getTitle(), false);
    }

    /**
     * Creates an initial library configuration without books and then adds a
     * book, creating the books collection on update.
     */
    public void testCreateReferenceCollectionOnUpdate() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        // Intentionally create the library without any books.
        final Map<String, Object> library = getModelUtils()
                .createLibraryTree(stream, false, true, true);

        final CLibrary initialLibrary = (CLibrary) library.get("library");
        final CEvent initialEvent1 = (CEvent) library.get("event1");
        final CEvent initialEvent2 = (CEvent) library.get("event2");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        final CBook newBook = getModelUtils().bookBuilder().buildIt(stream);
        final CLibrary updatedLibrary = getModelUtils().libraryUpdater(initialLibrary)
                .addBook(newBook).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        // Both modes add exactly 1 row, since there are no earlier book rows to copy.
        assertExpectedTableGrowth(1, 1, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // 1 book, while events and websites keep their initial 2.
        assertLibraryRowCounts(updatedLibrary, 1, 2, 2);
        assertInitialEventRowCounts(updatedLibrary, initialEvent1);
        assertInitialEventRowCounts(updatedLibrary, initialEvent2);
        assertFindLibraryWithBookQuery(stream, initialLibrary.getItemId(), newBook.getTitle(),
                true);
    }

    /**
     * Creates an initial library configuration and then adds another event to an
     * existing multi-valued helper collection and verifies that new rows are
     * added.
     */
    public void testAddToHelperCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");
        final CEvent initialEvent1 = (CEvent) library.get("event1");
        final CEvent initialEvent2 = (CEvent) library.get("event2");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // The event is built without a stream and with no people or ratings, as the zero
        // single-configuration growth of those tables confirms.
        final CEvent newEvent = getModelUtils().eventBuilder().buildIt();
        final CLibrary updatedLibrary = getModelUtils().libraryUpdater(initialLibrary)
                .addEvent(newEvent).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        // Events: single-configuration +1; multi-configuration +3, a full 3-entry collection for
        // the new state.
        assertExpectedTableGrowth(1, 3, T_EVENTS, beforeCounts, afterCounts);
        // People and ratings stay unchanged in single-configuration because the new event has
        // none. In multi-configuration the 2 existing events' people and ratings are written again
        // with their copied event rows: 2 events × 2 = 4 rows per table.
        assertExpectedTableGrowth(0, 4, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 3 events, 2 websites.
        assertLibraryRowCounts(updatedLibrary, 2, 3, 2);
        // Each original event, looked up by internal id under the updated state's events
        // collection, still has 2 people and 2 ratings.
        assertInitialEventRowCounts(updatedLibrary, initialEvent1);
        assertInitialEventRowCounts(updatedLibrary, initialEvent2);
        assertFindLibraryWithEventQuery(stream, initialLibrary.getItemId(), newEvent.getName(),
                true);
    }

    /**
     * Creates an initial library configuration and then removes an event from an
     * existing multi-valued helper collection and verifies that a removal
     * happens. Also removes two people and two ratings from the event.
     */
    public void testRemoveFromHelperCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        // Removes the first event, expected to be event1, which the final query must then not
        // find.
        updatedLibrary.getEvents().remove(0);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        // Events: single-configuration 2→1; multi-configuration writes the 1 remaining event for
        // the new state.
        assertExpectedTableGrowth(-1, 1, T_EVENTS, beforeCounts, afterCounts);
        // Single-configuration deletes the removed event's 2 people and 2 ratings (−2 each).
        // Multi-configuration writes only the remaining event's 2 of each (+2).
        assertExpectedTableGrowth(-2, 2, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(-2, 2, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 1 event, 2 websites.
        assertLibraryRowCounts(updatedLibrary, 2, 1, 2);
        assertFindLibraryWithEventQuery(stream, initialLibrary.getItemId(),
                ((CEvent) library.get("event1")).getName(), false);
    }

    /**
     * Creates an initial library configuration and then makes a modification
     * to an existing event inside an existing helper collection and verifies
     * that the correct values are updated.
     */
    public void testUpdateHelperCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        // The event comes from the working copy's list, so renaming it is enough for the save of
        // the library to include the change.
        final CEvent eventToUpdate = (CEvent) updatedLibrary.getEvents().get(0);
        final String oldName = eventToUpdate.getName();
        // A fresh UUID string gives a name unlikely to match any other test data, so finding it
        // points only at this update.
        final String newName = UUID.generate().getUuidValue();
        eventToUpdate.setName(newName);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        // No counts change in single-configuration, so the rename is stored in the existing event
        // row. Multi-configuration writes both events and all 4 people and 4 ratings again for the
        // new state.
        assertExpectedTableGrowth(0, 2, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_RATINGS, beforeCounts, afterCounts);

        // The rename leaves every collection of the updated state at its initial size.
        assertInitialLibraryRowCounts(updatedLibrary);
        // In the same stream the new name must be found and the old one must not.
        assertFindLibraryWithEventQuery(stream, initialLibrary.getItemId(), newName, true);
        assertFindLibraryWithEventQuery(stream, initialLibrary.getItemId(), oldName, false);
    }

    /**
     * Creates an initial library configuration and then removes all the events from an
     * existing multi-valued helper collection and verifies that a removal
     * happens.
     */
    public void testRemoveAllFromHelperCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // removeAllEvents empties the events list on the updater before the single save.
        final CLibrary updatedLibrary = getModelUtils().libraryUpdater(initialLibrary)
                .removeAllEvents().updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        // Single-configuration deletes both events (−2) along with their 4 people and 4 ratings
        // (−4 each). Multi-configuration writes no event, person or rating rows, because the new
        // state's events collection is empty.
        assertExpectedTableGrowth(-2, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(-4, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(-4, 0, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 0 events, 2 websites.
        assertLibraryRowCounts(updatedLibrary, 2, 0, 2);
        // event2 can no longer be found, so no event of the original tree remains reachable.
        assertFindLibraryWithEventQuery(stream, initialLibrary.getItemId(),
                ((CEvent) library.get("event2")).getName(), false);
    }

    /**
     * Creates an initial library configuration without events and then adds an
     * event, creating the events collection on update.
     */
    public void testCreateHelperCollectionOnUpdate() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        // Intentionally create the library without any events.
        final Map<String, Object> library = getModelUtils().createLibraryTree(stream, true, false,
                true);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        final CEvent newEvent = getModelUtils().eventBuilder().buildIt();
        final CLibrary updatedLibrary = getModelUtils().libraryUpdater(initialLibrary)
                .addEvent(newEvent).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        // 1 row in both modes, since there are no earlier events to copy. The new event has no
        // people or ratings, so those tables do not change.
        assertExpectedTableGrowth(1, 1, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 1 event, 2 websites.
        assertLibraryRowCounts(updatedLibrary, 2, 1, 2);
        assertFindLibraryWithEventQuery(stream, initialLibrary.getItemId(), newEvent.getName(),
                true);
    }

    /**
     * Creates an initial library configuration and then adds another website to
     * the contact info's websites collection and verifies that new rows are
     * added.
     * 
     * In the multi-configuration case three new rows are expected in the
     * websites table, in the single-configuration case one.
     */
    public void testAddToNestedReferenceCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // The website is built without a stream and is added through the contact info, a nested
        // part of the working copy, rather than a list directly on the library.
        final Website newWebsite = getModelUtils().websiteBuilder().buildIt();
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        updatedLibrary.getContactInfo().getWebsites().add(newWebsite);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        // Single-configuration +1; multi-configuration +3, the 2 existing websites plus the new
        // one written for the new state.
        assertExpectedTableGrowth(1, 3, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 2 events, 3 websites.
        assertLibraryRowCounts(updatedLibrary, 2, 2, 3);
        assertFindLibraryWithContactInfoWebsiteQuery(stream, initialLibrary.getItemId(),
                newWebsite.getUrl(), true);
    }

    /**
     * Creates an initial library configuration and then removes one website from
     * the contact info's websites collection and verifies that a removal
     * happens.
     */
    public void testRemoveFromNestedReferenceCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        // Removes index 1, expected to be website2, which the query then must not find.
        updatedLibrary.getContactInfo().getWebsites().remove(1);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        // Single-configuration 2→1; multi-configuration writes the 1 remaining website for the new
        // state.
        assertExpectedTableGrowth(-1, 1, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 2 events, 1 website.
        assertLibraryRowCounts(updatedLibrary, 2, 2, 1);
        assertFindLibraryWithContactInfoWebsiteQuery(stream, initialLibrary.getItemId(),
                ((Website) library.get("website2")).getUrl(), false);
    }

    /**
     * Creates an initial library configuration and then removes all websites from
     * the contact info's websites collection and verifies that a removal
     * happens.
     */
    public void testRemoveAllFromNestedReferenceCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        // Clearing the nested list leaves the contact info in place with an empty websites
        // collection.
        updatedLibrary.getContactInfo().getWebsites().clear();
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        // Single-configuration deletes both website rows (−2). Multi-configuration writes none,
        // because the collection is empty.
        assertExpectedTableGrowth(-2, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 2 events, 0 websites.
        assertLibraryRowCounts(updatedLibrary, 2, 2, 0);
        assertFindLibraryWithContactInfoWebsiteQuery(stream, initialLibrary.getItemId(),
                ((Website) library.get("website1")).getUrl(), false);
    }

    /**
     * Creates an initial library configuration without websites and then adds a
     * website, creating the contact info's websites collection on update.
     */
    public void testCreateNestedReferenceCollectionOnUpdate() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        // The third flag false builds the library without websites, which is why the updated state
        // ends with exactly 1.
        final Map<String, Object> library = getModelUtils().createLibraryTree(stream, true, true,
                false);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        final Website newWebsite = getModelUtils().websiteBuilder().buildIt();
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        updatedLibrary.getContactInfo().getWebsites().add(newWebsite);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        // 1 row in both modes, since there are no earlier website rows to copy.
        assertExpectedTableGrowth(1, 1, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 2 events and the single new website.
        assertLibraryRowCounts(updatedLibrary, 2, 2, 1);
        assertFindLibraryWithContactInfoWebsiteQuery(stream, initialLibrary.getItemId(),
                newWebsite.getUrl(), true);
    }

    /**
     * Creates an initial library configuration and then adds a person to the
     * people collection of an existing event and verifies that new rows are
     * added.
     */
    public void testAddToMultiNestedReferenceCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // The person is an item created in the stream and referenced from the event's people list.
        final CPerson newPerson = getModelUtils().personBuilder().buildIt(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        // Index 0 is the first event of the working copy, so this change sits two levels deep:
        // library, then event, then people.
        final CEvent eventToChange = (CEvent) updatedLibrary.getEvents().get(0);
        eventToChange.getPeople().add(newPerson);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        // In multi-configuration both events are written again for the new state even though only
        // one of them changed.
        assertExpectedTableGrowth(0, 2, T_EVENTS, beforeCounts, afterCounts);
        // People: single-configuration +1; multi-configuration +5, the 4 existing people of both
        // events plus the new one.
        assertExpectedTableGrowth(1, 5, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_RATINGS, beforeCounts, afterCounts);

        assertInitialLibraryRowCounts(updatedLibrary);
        final CEvent eventToCheck = (CEvent) updatedLibrary.getEvents().get(0);
        // The event is taken from the saved library, so its row is located under the new state's
        // events collection: 3 people, 2 ratings.
        assertEventRowCounts(updatedLibrary, eventToCheck, 3, 2);
        assertFindLibraryWithEventPersonQuery(stream, initialLibrary.getItemId(),
                newPerson.getPhone(), true);
    }

    /**
     * Creates an initial library configuration and then removes one person from
     * the people collection of an existing event and verifies that a removal
     * happens.
     */
    public void testRemoveFromMultiNestedReferenceCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        final CEvent eventToChange = (CEvent) updatedLibrary.getEvents().get(0);
        // Removes the first person of the first event, expected to be person11.
        eventToChange.getPeople().remove(0);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 2, T_EVENTS, beforeCounts, afterCounts);
        // Single-configuration −1. Multi-configuration writes 1 + 2 = 3 people: the changed
        // event's remaining person and the other event's two.
        assertExpectedTableGrowth(-1, 3, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_RATINGS, beforeCounts, afterCounts);

        assertInitialLibraryRowCounts(updatedLibrary);
        final CEvent eventToCheck = (CEvent) updatedLibrary.getEvents().get(0);
        // 1 person remains, and ratings are untouched at 2.
        assertEventRowCounts(updatedLibrary, eventToCheck, 1, 2);
        assertFindLibraryWithEventPersonQuery(stream, initialLibrary.getItemId(),
                ((CPerson) library.get("person11")).getPhone(), false);
    }

    /**
     * Creates an initial library configuration and then removes all people from
     * the people collection of an existing event and verifies that the people
     * collection is emptied.
     */
    public void testRemoveAllFromMultiNestedReferenceCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        final CEvent eventToChange = (CEvent) updatedLibrary.getEvents().get(0);
        // Clearing leaves the event in place with an empty people collection.
        eventToChange.getPeople().clear();
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 2, T_EVENTS, beforeCounts, afterCounts);
        // Single-configuration −2; multi-configuration writes only the other event's 2 people.
        assertExpectedTableGrowth(-2, 2, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_RATINGS, beforeCounts, afterCounts);

        assertInitialLibraryRowCounts(updatedLibrary);
        final CEvent eventToCheck = (CEvent) updatedLibrary.getEvents().get(0);
        // 0 people, with ratings still at 2.
        assertEventRowCounts(updatedLibrary, eventToCheck, 0, 2);
        assertFindLibraryWithEventPersonQuery(stream, initialLibrary.getItemId(),
                ((CPerson) library.get("person12")).getPhone(), false);
    }

    /**
     * Creates an initial library configuration, adds a new event without
     * people, and then in a later update adds a person to that event, creating
     * its "people" collection.
     */
    public void testCreateMultiNestedReferenceCollectionOnUpdate() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");
        // A first update adds a third event with no people or ratings. It runs before the
        // snapshot, so its rows are not part of the measured growth.
        final CEvent newEvent = getModelUtils().eventBuilder().buildIt();
        final CLibrary updatedLibrary1 = getModelUtils().libraryUpdater(initialLibrary).addEvent(
                newEvent).updateIt(stream);
        // The person is created before the snapshot too, so any rows it writes fall outside the
        // measurement.
        final CPerson newPerson = getModelUtils().personBuilder().buildIt(stream);

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary2 = (CLibrary) updatedLibrary1.getWorkingCopy();
        // Index 2 assumes the added event is last in the list, and the assertTrue checks that the
        // event there has no people yet.
        final CEvent eventFromAbove = (CEvent) updatedLibrary2.getEvents().get(2);
        assertTrue("New event is not last in list?", eventFromAbove.getPeople().isEmpty());
        eventFromAbove.getPeople().add(newPerson);
        updatedLibrary2 = saveItemInConfiguration(updatedLibrary2, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        // Multi-configuration writes all 3 events for the new state.
        assertExpectedTableGrowth(0, 3, T_EVENTS, beforeCounts, afterCounts);
        // People: single-configuration +1; multi-configuration +5, made up of event1's 2, event2's
        // 2 and the new person.
        assertExpectedTableGrowth(1, 5, T_PEOPLE, beforeCounts, afterCounts);
        // Ratings: single-configuration 0; multi-configuration 4, because the third event has
        // none.
        assertExpectedTableGrowth(0, 4, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 3 events, 2 websites.
        assertLibraryRowCounts(updatedLibrary2, 2, 3, 2);
        final CEvent eventToCheck = (CEvent) updatedLibrary2.getEvents().get(2);
        // The third event now has 1 person and 0 ratings.
        assertEventRowCounts(updatedLibrary2, eventToCheck, 1, 0);
        assertFindLibraryWithEventPersonQuery(stream, initialLibrary.getItemId(),
                newPerson.getPhone(), true);
    }

    /**
     * Creates an initial library configuration and then adds a rating to the
     * ratings helper collection of an existing event and verifies that new
     * rows are added.
     */
    public void testAddToNestedHelperCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // A rating is built without a stream and is stored inside the event as a helper value.
        final Rating newRating = getModelUtils().ratingBuilder().buildIt();
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        final CEvent eventToChange = (CEvent) updatedLibrary.getEvents().get(0);
        eventToChange.getRatings().add(newRating);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 2, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_PEOPLE, beforeCounts, afterCounts);
        // Ratings: single-configuration +1; multi-configuration +5, the 4 existing ratings plus
        // the new one.
        assertExpectedTableGrowth(1, 5, T_RATINGS, beforeCounts, afterCounts);

        assertInitialLibraryRowCounts(updatedLibrary);
        final CEvent eventToCheck = (CEvent) updatedLibrary.getEvents().get(0);
        // 2 people, 3 ratings on the changed event.
        assertEventRowCounts(updatedLibrary, eventToCheck, 2, 3);
        assertFindLibraryWithEventRatingQuery(stream, initialLibrary.getItemId(),
                newRating.getUserid(), true);
    }

    /**
     * Creates an initial library configuration and then removes one rating from
     * the ratings helper collection of an existing event and verifies that a
     * removal happens.
     */
    public void testRemoveFromNestedHelperCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        final CEvent eventToChange = (CEvent) updatedLibrary.getEvents().get(0);
        // Removes the first rating of the first event, expected to be rating11.
        eventToChange.getRatings().remove(0);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 2, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_PEOPLE, beforeCounts, afterCounts);
        // Single-configuration −1. Multi-configuration writes 3: the 1 remaining rating on the
        // changed event plus the other event's 2.
        assertExpectedTableGrowth(-1, 3, T_RATINGS, beforeCounts, afterCounts);

        assertInitialLibraryRowCounts(updatedLibrary);
        final CEvent eventToCheck = (CEvent) updatedLibrary.getEvents().get(0);
        // 2 people, 1 rating.
        assertEventRowCounts(updatedLibrary, eventToCheck, 2, 1);
        assertFindLibraryWithEventRatingQuery(stream, initialLibrary.getItemId(),
                ((Rating) library.get("rating11")).getUserid(), false);
    }

    /**
     * Creates an initial library configuration and then updates one rating in
     * the ratings helper collection of an existing event and verifies that the
     * new userid is found and the old one is not.
     */
    public void testUpdateNestedHelperCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        final CEvent eventToChange = (CEvent) updatedLibrary.getEvents().get(0);
        // The rating is reached through the working copy's first event, and changing its userid is
        // saved together with the library.
        final Rating ratingToChange = (Rating) eventToChange.getRatings().get(0);
        final String oldUserid = ratingToChange.getUserid();
        // A fresh UUID string keeps the new userid distinct from the old one, so both query checks
        // below are meaningful.
        final String newUserId = UUID.generate().getUuidValue();
        ratingToChange.setUserid(newUserId);
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 2, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_PEOPLE, beforeCounts, afterCounts);
        // Ratings do not change in single-configuration, so the userid is stored in the existing
        // row. Multi-configuration writes all 4 ratings again.
        assertExpectedTableGrowth(0, 4, T_RATINGS, beforeCounts, afterCounts);

        assertInitialLibraryRowCounts(updatedLibrary);
        // The old userid must be gone and the new one found in the same stream.
        assertFindLibraryWithEventRatingQuery(stream, initialLibrary.getItemId(), oldUserid, false);
        assertFindLibraryWithEventRatingQuery(stream, initialLibrary.getItemId(), newUserId, true);
    }

    /**
     * Creates an initial library configuration and then removes all ratings from
     * the ratings helper collection of an existing event and verifies that the
     * ratings collection is emptied.
     */
    public void testRemoveAllFromNestedHelperCollection() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary = (CLibrary) initialLibrary.getWorkingCopy();
        final CEvent eventToChange = (CEvent) updatedLibrary.getEvents().get(0);
        // Clearing leaves the event with an empty ratings collection while its people stay.
        eventToChange.getRatings().clear();
        updatedLibrary = saveItemInConfiguration(updatedLibrary, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 2, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_PEOPLE, beforeCounts, afterCounts);
        // Single-configuration −2; multi-configuration writes only the other event's 2 ratings.
        assertExpectedTableGrowth(-2, 2, T_RATINGS, beforeCounts, afterCounts);

        assertInitialLibraryRowCounts(updatedLibrary);
        final CEvent eventToCheck = (CEvent) updatedLibrary.getEvents().get(0);
        // 2 people, 0 ratings.
        assertEventRowCounts(updatedLibrary, eventToCheck, 2, 0);
        assertFindLibraryWithEventRatingQuery(stream, initialLibrary.getItemId(),
                ((Rating) library.get("rating11")).getUserid(), false);
    }

    /**
     * Creates an initial library configuration, adds a new event without
     * ratings, and then in a later update adds a rating to that event, creating
     * its "ratings" collection.
     */
    public void testCreateNestedHelperCollectionOnUpdate() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final Map<String, Object> library = getModelUtils().createLibraryTree(stream);

        final CLibrary initialLibrary = (CLibrary) library.get("library");
        // As in testCreateMultiNestedReferenceCollectionOnUpdate, the third event is added before
        // the snapshot and has no ratings yet.
        final CEvent newEvent = getModelUtils().eventBuilder().buildIt();
        final CLibrary updatedLibrary1 = getModelUtils().libraryUpdater(initialLibrary).addEvent(
                newEvent).updateIt(stream);
        final Rating newRating = getModelUtils().ratingBuilder().buildIt();

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        CLibrary updatedLibrary2 = (CLibrary) updatedLibrary1.getWorkingCopy();
        final CEvent eventFromAbove = (CEvent) updatedLibrary2.getEvents().get(2);
        // Guards that index 2 holds the event added above, which was built without people.
        assertTrue("New event is not last in list?", eventFromAbove.getPeople().isEmpty());
        eventFromAbove.getRatings().add(newRating);
        updatedLibrary2 = saveItemInConfiguration(updatedLibrary2, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 3, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 4, T_PEOPLE, beforeCounts, afterCounts);
        // Ratings: single-configuration +1; multi-configuration +5, the two original events' 4
        // ratings plus the new one.
        assertExpectedTableGrowth(1, 5, T_RATINGS, beforeCounts, afterCounts);

        // 2 books, 3 events, 2 websites.
        assertLibraryRowCounts(updatedLibrary2, 2, 3, 2);
        final CEvent eventToCheck = (CEvent) updatedLibrary2.getEvents().get(2);
        // The third event now has 0 people and 1 rating.
        assertEventRowCounts(updatedLibrary2, eventToCheck, 0, 1);
        assertFindLibraryWithEventRatingQuery(stream, initialLibrary.getItemId(),
                newRating.getUserid(), true);
    }

    /**
     * Creates an initial library configuration with no initial collection
     * values and then asserts that collection values are created for the
     * initial state.
     */
    public void testCreateAllCollections() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        // A library built with no additions, whose books, events and websites collections all
        // start empty.
        CLibrary library = getModelUtils().libraryBuilder().buildIt(stream);

        final CBook newBook = getModelUtils().bookBuilder().buildIt(stream);
        final Website newWebsite = getModelUtils().websiteBuilder().buildIt();
        final CPerson newPerson = getModelUtils().personBuilder().buildIt(stream);
        final Rating newRating = getModelUtils().ratingBuilder().buildIt();
        // The event is built with one person and one rating, so the single update below fills all
        // five collection tables at once.
        final CEvent newEvent = getModelUtils().eventBuilder().addPerson(newPerson).addRating(
                newRating).buildIt();

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // All three additions are applied to the library in one updateIt call with the stream.
        library = getModelUtils().libraryUpdater(library).addBook(newBook).addEvent(newEvent)
                .addContactInfoWebsite(newWebsite).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_LIBRARY, beforeCounts, afterCounts);
        // Every collection table grows by exactly 1 in both modes, because there are no earlier
        // rows to copy.
        assertExpectedTableGrowth(1, 1, T_BOOKS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(1, 1, T_WEBSITES, beforeCounts, afterCounts);
        assertExpectedTableGrowth(1, 1, T_EVENTS, beforeCounts, afterCounts);
        assertExpectedTableGrowth(1, 1, T_PEOPLE, beforeCounts, afterCounts);
        assertExpectedTableGrowth(1, 1, T_RATINGS, beforeCounts, afterCounts);

        // 1 book, 1 event, 1 website.
        assertLibraryRowCounts(library, 1, 1, 1);
        // Each new value, down to the event's person and rating, must be reachable by query under
        // this library's item id.
        assertFindLibraryWithBookQuery(stream, library.getItemId(), newBook.getTitle(), true);
        assertFindLibraryWithContactInfoWebsiteQuery(stream, library.getItemId(),
                newWebsite.getUrl(), true);
        assertFindLibraryWithEventQuery(stream, library.getItemId(), newEvent.getName(), true);
        assertFindLibraryWithEventPersonQuery(stream, library.getItemId(), newPerson.getPhone(),
                true);
        assertFindLibraryWithEventRatingQuery(stream, library.getItemId(), newRating.getUserid(),
                true);
    }

    /**
     * Makes a non-collection update to the office and verifies that no new
     * furniture rows are added.
     */
    public void testNonCollectionUpdateToOffice() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        // The furniture is an item created in the stream and then referenced from the office.
        final CFurniture furnitureToAdd = getModelUtils().furnitureBuilder().buildIt(stream);

        final COffice office = getModelUtils().officeBuilder().addFurniture(furnitureToAdd)
                .buildIt(stream);

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        // Sets the category to a fresh UUID string, so only a non-collection attribute changes.
        final COffice updatedOffice = getModelUtils().officeUpdater(office).category(
                UUID.generate().getUuidValue()).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        // The office update shows as 0/1 in T_CAPITAL, and the furniture table must not change in
        // either mode.
        assertExpectedTableGrowth(0, 1, T_CAPITAL, beforeCounts, afterCounts);
        assertExpectedTableGrowth(0, 0, T_FURNITURE, beforeCounts, afterCounts);

        // The furniture is matched by its capital id through the office's furniture path.
        assertFindOfficeWithFurnitureQuery(stream, updatedOffice.getItemId(),
                furnitureToAdd.getCapitalId(), true);
    }

    /**
     * Adds another piece of furniture via the COffice's Furniture reference collection.
     */
    public void testAddToReferenceCollectionWithAbstractSuper() throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final CFurniture origFurniture = getModelUtils().furnitureBuilder().buildIt(stream);

        final COffice office = getModelUtils().officeBuilder().addFurniture(origFurniture)
                .buildIt(stream);

        final CFurniture newFurniture = getModelUtils().furnitureBuilder().buildIt(stream);

        // Unlike the other tests, the baseline is taken before the first snapshot, yet the
        // expected T_CAPITAL growth is still 0/1.
        getTestBaseline(stream);
        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        final COffice updatedOffice = getModelUtils().officeUpdater(office).addFurniture(
                newFurniture).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_CAPITAL, beforeCounts, afterCounts);
        // Single-configuration +1; multi-configuration +2, the original piece and the new one
        // written for the new state.
        assertExpectedTableGrowth(1, 2, T_FURNITURE, beforeCounts, afterCounts);

        assertFindOfficeWithFurnitureQuery(stream, updatedOffice.getItemId(),
                newFurniture.getCapitalId(), true);
    }

    /**
     * Removes a piece of furniture via the COffice's Furniture reference collection.
     */
    public void testRemoveFromReferenceCollectionWithAbstractSuper()
            throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final CFurniture furnitureToRemove = getModelUtils().furnitureBuilder().buildIt(stream);
        final CFurniture furnitureToKeep = getModelUtils().furnitureBuilder().buildIt(stream);

        final COffice originalOffice = getModelUtils().officeBuilder().addFurniture(
                furnitureToRemove).addFurniture(furnitureToKeep).buildIt(stream);

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);

        COffice updatedOffice = (COffice) originalOffice.getWorkingCopy();
        // Removes index 0, which holds furnitureToRemove because it was added first.
        updatedOffice.getFurniture().remove(0);
        updatedOffice = saveItemInConfiguration(updatedOffice, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_CAPITAL, beforeCounts, afterCounts);
        // Single-configuration 2→1; multi-configuration writes the 1 remaining piece.
        assertExpectedTableGrowth(-1, 1, T_FURNITURE, beforeCounts, afterCounts);

        assertFindOfficeWithFurnitureQuery(stream, updatedOffice.getItemId(),
                furnitureToRemove.getCapitalId(), false);
    }

    /**
     * Removes all furniture via the COffice's Furniture reference collection.
     */
    public void testRemoveAllFromReferenceCollectionWithAbstractSuper()
            throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        final CFurniture furnitureToRemove = getModelUtils().furnitureBuilder().buildIt(stream);
        final CFurniture furnitureToKeep = getModelUtils().furnitureBuilder().buildIt(stream);

        final COffice originalOffice = getModelUtils().officeBuilder().addFurniture(
                furnitureToRemove).addFurniture(furnitureToKeep).buildIt(stream);

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);

        COffice updatedOffice = (COffice) originalOffice.getWorkingCopy();
        // Clearing removes both pieces from the working copy's furniture list.
        updatedOffice.getFurniture().clear();
        updatedOffice = saveItemInConfiguration(updatedOffice, stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_CAPITAL, beforeCounts, afterCounts);
        // Single-configuration deletes both rows (−2). Multi-configuration writes none, because
        // the collection is empty.
        assertExpectedTableGrowth(-2, 0, T_FURNITURE, beforeCounts, afterCounts);

        // After clear(), furnitureToKeep must not be found either.
        assertFindOfficeWithFurnitureQuery(stream, updatedOffice.getItemId(),
                furnitureToKeep.getCapitalId(), false);
    }

    /**
     * Updates an office to add a furniture where the original office had no
     * pre-existing furniture.
     */
    public void testCreateReferenceCollectionWithAbstractSuperOnUpdate()
            throws TeamRepositoryException {
        final IConfiguration stream = getTestStream(null);

        // Intentionally create the office without any furniture.
        final COffice originalOffice = getModelUtils().officeBuilder().buildIt(stream);
        // The furniture is created after the office, so the office's initial save writes no
        // furniture rows.
        final CFurniture furnitureToAdd = getModelUtils().furnitureBuilder().buildIt(stream);

        final Map<String, Integer> beforeCounts = getTotalRowCounts();

        getTestBaseline(stream);
        final COffice updatedOffice = getModelUtils().officeUpdater(originalOffice).addFurniture(
                furnitureToAdd).updateIt(stream);

        final Map<String, Integer> afterCounts = getTotalRowCounts();

        assertExpectedTableGrowth(0, 1, T_CAPITAL, beforeCounts, afterCounts);
        // 1 row in both modes, since no earlier furniture rows exist.
        assertExpectedTableGrowth(1, 1, T_FURNITURE, beforeCounts, afterCounts);

        assertFindOfficeWithFurnitureQuery(stream, updatedOffice.getItemId(),
                furnitureToAdd.getCapitalId(), true);

    }

    /**
     * Returns a baseline configuration in the multi-configuration case and
     * null (no baseline) in the single-configuration case.
     */
    @Override
    protected IConfiguration getTestBaseline(IConfiguration parent) throws TeamRepositoryException {
        // When SimpleServerDescription.INSTANCE reports single-configuration-only, no baseline is
        // requested at all.
        if (SimpleServerDescription.INSTANCE.isSingleConfigurationOnly()) {
            return null;
        }
        return super.getTestBaseline(parent);
    }

    /**
     * Asserts that a table's total row count changed by the amount expected for the server's mode.
     * For example, for T_BOOKS with (1, 3), a before count of 10 and an after count of 13 pass on
     * a multi-configuration server and fail on a single one. tableName must be one of
     * INTERESTING_TABLES_LOGICAL_NAMES, otherwise a map lookup returns null and intValue() throws.
     */
    private void assertExpectedTableGrowth(int expectedSingleConfig, int expectedMultiConfig,
            String tableName, Map<String, Integer> beforeCounts, Map<String, Integer> afterCounts) {
        final int expectedGrowth = SimpleServerDescription.INSTANCE.isSingleConfigurationOnly() ? expectedSingleConfig
                : expectedMultiConfig;
        final int before = beforeCounts.get(tableName).intValue();
        final int after = afterCounts.get(tableName).intValue();

        // Growth is after minus before, so a negative expectation means rows were deleted.
        assertEquals(expectedGrowth, after - before);
    }

    /**
     * Counts for a library straight from createLibraryTree with all collections filled: 2 books, 2
     * events, 2 websites.
     */
    private void assertInitialLibraryRowCounts(CLibrary library) throws TeamRepositoryException {
        assertLibraryRowCounts(library, 2, 2, 2);
    }

    /**
     * Every count goes through this library object's getStateId(), so passing a library from
     * before a save would check the older state's collections.
     */
    private void assertLibraryRowCounts(CLibrary library, int bookCount, int eventCount,
            int websiteCount) throws TeamRepositoryException {
        assertNumBookRows(library.getStateId(), bookCount);
        assertNumEventRows(library.getStateId(), eventCount);
        assertNumWebsitesRows(library.getStateId(), websiteCount);
    }

    /**
     * Counts for an event straight from createLibraryTree: 2 people and 2 ratings.
     */
    private void assertInitialEventRowCounts(CLibrary library, CEvent event)
            throws TeamRepositoryException {
        assertEventRowCounts(library, event, 2, 2);
    }

    /**
     * Locates the event by internal id inside the library state's events collection, then counts
     * its people and ratings collections.
     */
    private void assertEventRowCounts(CLibrary library, CEvent event, int personCount,
            int ratingsCount) throws TeamRepositoryException {
        assertNumEventPersonRows(library.getStateId(), event.getInternalId(), personCount);
        assertNumEventRatingsRows(library.getStateId(), event.getInternalId(), ratingsCount);
    }

    /**
     * Reads the BOOKS collection id from this state's library row, then counts the book rows that
     * point at it.
     */
    private void assertNumBookRows(UUID parentItemStateId, int expected)
            throws TeamRepositoryException {
        // Braced names are logical; rewriteQuery maps them to database names, and the single '?'
        // is bound to the state id string.
        String findCollectionIdSql = getQueryRewriter().rewriteQuery(
                "select {BOOKS} from {CONFIGAWARE.CLIBRARY} where {stateId}=?");
        String collectionId = getCollectionId(findCollectionIdSql, parentItemStateId
                .getUuidValue());
        assertNumRowsInCollection(collectionId, T_BOOKS, expected);
    }

    private void assertNumEventRows(UUID parentItemStateId, int expected)
            throws TeamRepositoryException {
        // Same lookup as for books, but reading the EVENTS column of the library row.
        String findCollectionIdSql = getQueryRewriter().rewriteQuery(
                "select {EVENTS} from {CONFIGAWARE.CLIBRARY} where {stateId}=?");
        String collectionId = getCollectionId(findCollectionIdSql, parentItemStateId
                .getUuidValue());
        assertNumRowsInCollection(collectionId, T_EVENTS, expected);
    }

    private void assertNumWebsitesRows(UUID parentItemStateId, int expected)
            throws TeamRepositoryException {
        // The websites collection id lives in the ContactInfo.WEBSITES column of the library row,
        // which reflects the nested contact info.
        String findCollectionIdSql = getQueryRewriter().rewriteQuery(
                "select {ContactInfo.WEBSITES} from {CONFIGAWARE.CLIBRARY} where {stateId}=?");
        String collectionId = getCollectionId(findCollectionIdSql, parentItemStateId
                .getUuidValue());
        assertNumRowsInCollection(collectionId, T_WEBSITES, expected);
    }

    /**
     * Uses two lookups: first the library state's events collection id, then the event row with
     * this internal id whose JZ_PARENT_ID is that collection. The parent filter is needed because
     * the multi-configuration tests write event rows again for each new library state, so one
     * internal id can appear in several rows, and getCollectionId fails if more than one matches.
     */
    private void assertNumEventPersonRows(UUID libraryStateId, UUID eventInternalId, int expected)
            throws TeamRepositoryException {
        String findEventCollectionIdSql = getQueryRewriter().rewriteQuery(
                "select {EVENTS} from {CONFIGAWARE.CLIBRARY} where {stateId}=?");
        String eventCollectionId = getCollectionId(findEventCollectionIdSql, libraryStateId
                .getUuidValue());

        String findCollectionIdSql = getQueryRewriter()
                .rewriteQuery(
                        "select {EVENTS.PEOPLE} from {CONFIGAWARE.CLIBRARY.EVENTS} where {internalId}=? and {JZ_PARENT_ID}=?");
        // Parameters bind in order: the internal id to the first '?', the events collection id to
        // the second.
        String collectionId = getCollectionId(findCollectionIdSql, eventInternalId
                .getUuidValue(), eventCollectionId);
        assertNumRowsInCollection(collectionId, T_PEOPLE, expected);
    }

    private void assertNumEventRatingsRows(UUID libraryStateId, UUID eventInternalId, int expected)
            throws TeamRepositoryException {
        String findEventCollectionIdSql = getQueryRewriter().rewriteQuery(
                "select {EVENTS} from {CONFIGAWARE.CLIBRARY} where {stateId}=?");
        String eventCollectionId = getCollectionId(findEventCollectionIdSql, libraryStateId
                .getUuidValue());

        // Same two-step lookup as for people, reading the EVENTS.RATINGS column of the matched
        // event row.
        String findCollectionIdSql = getQueryRewriter()
                .rewriteQuery(
                        "select {EVENTS.RATINGS} from {CONFIGAWARE.CLIBRARY.EVENTS} where {internalId}=? and {JZ_PARENT_ID}=?");
        String collectionId = getCollectionId(findCollectionIdSql, eventInternalId
                .getUuidValue(), eventCollectionId);
        assertNumRowsInCollection(collectionId, T_RATINGS, expected);
    }

    /**
     * Runs one query in a transaction and returns column 1 of its single row. Each vararg is bound
     * as a string to placeholders 1 to n in order, so their count and order must match the '?'
     * marks in sql. Zero rows or more than one row fail the test.
     */
    private String getCollectionId(final String sql, final String... parameters)
            throws TeamRepositoryException {
        final IRepositoryRunnable<String> block = new IRepositoryRunnable<String>() {
            public String run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The cast assumes a relational mediator, which gives access to the transaction's
                // JDBC connection.
                final IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    ps = mediator.getTxConnection().prepareStatement(sql);
                    // JDBC parameter indexes start at 1.
                    int i = 1;
                    for (String parameter : parameters) {
                        ps.setString(i, parameter);
                        i++;
                    }
                    rs = ps.executeQuery();
                    // The value is read before a second next() call, which proves the row was
                    // unique.
                    assertTrue("No rows found when looking for parent item", rs.next());
                    final String collectionId = rs.getString(1);
                    assertFalse("More than one row found when looking for parent item", rs.next());
                    return collectionId;
                } catch (SQLException e) {
                    // SQL errors are wrapped in a TeamRepositoryException so they can leave run(),
                    // whose signature throws only that type.
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                } finally {
                    // The result set is closed before its statement, and the connection is not
                    // closed here.
                    DbUtil.close(rs);
                    DbUtil.close(ps);
                }
            }
        };
        // Runs the block through the internal transaction service and casts its result back to
        // String.
        return (String) getService(IInternalTransactionService.class).runInTransaction(true, block);
    }

    /**
     * Counts the rows of collectionTableName whose JZ_PARENT_ID equals collectionId and asserts
     * that count inside a transaction.
     */
    private void assertNumRowsInCollection(final String collectionId,
            final String collectionTableName, final int expected) throws TeamRepositoryException {
        final IRepositoryRunnable<Object> block = new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                final IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;

                // Only the table name is concatenated, taken from this class's constants, while
                // the collection id is bound as a parameter.
                String rowCountSql = "select count(*) from {" + collectionTableName
                        + "} where {JZ_PARENT_ID}=?";
                rowCountSql = getQueryRewriter().rewriteQuery(rowCountSql);

                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    ps = mediator.getTxConnection().prepareStatement(rowCountSql);
                    ps.setString(1, collectionId);
                    rs = ps.executeQuery();
                    // count(*) yields exactly one row, and the surrounding asserts check that
                    // shape before and after reading it.
                    assertTrue(rs.next());
                    final int rowCount = rs.getInt(1);
                    assertEquals(expected, rowCount);
                    assertFalse(rs.next());
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                } finally {
                    DbUtil.close(rs);
                    DbUtil.close(ps);
                }

                // The block exists only for its assertions, so it returns nothing useful.
                return null;
            }
        };
        getService(IInternalTransactionService.class).runInTransaction(true, block);
    }

    /**
     * The eight tables snapshotted before and after each update, and the only names
     * assertExpectedTableGrowth can look up.
     */
    private static final String[] INTERESTING_TABLES_LOGICAL_NAMES = new String[] { T_LIBRARY,
            T_BOOKS, T_WEBSITES, T_EVENTS, T_PEOPLE, T_RATINGS, T_CAPITAL, T_FURNITURE };

    /**
     * Maps each logical table name to its total row count, using one transaction per table.
     */
    private Map<String, Integer> getTotalRowCounts() throws TeamRepositoryException {
        final Map<String, Integer> counts = new HashMap<String, Integer>();

        for (String tableName : INTERESTING_TABLES_LOGICAL_NAMES) {
            counts.put(tableName, getTotalRowCount(tableName));
        }

        return counts;
    }

    /**
     * Counts every row of a table with no filter on configuration, state or parent, which is why
     * tests compare differences rather than absolute values.
     */
    private int getTotalRowCount(final String logicalTableName) throws TeamRepositoryException {
        final IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>() {
            public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                final IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                String rowCountSql = "select count(*) from {" + logicalTableName + "}";
                rowCountSql = getQueryRewriter().rewriteQuery(rowCountSql);

                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    ps = mediator.getTxConnection().prepareStatement(rowCountSql);
                    rs = ps.executeQuery();
                    assertTrue(rs.next());
                    final int rowCount = rs.getInt(1);
                    assertFalse(rs.next());
                    return rowCount;
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                } finally {
                    DbUtil.close(rs);
                    DbUtil.close(ps);
                }
            }
        };
        // The transaction result is cast back to Integer and unboxed to the int returned.
        return (Integer) getService(IInternalTransactionService.class).runInTransaction(true, block);
    }

    /**
     * Given a configuration, query, and title, asserts that the title was or
     * was not found in that configuration.
     */
    private void assertFindLibraryWithBookQuery(IConfiguration stream, UUID itemId, String title,
            boolean shouldFind) throws TeamRepositoryException {
        // ROOT is the library query model. The filter compares the title of books in a library's
        // books collection with the query's one string argument, supplied later.
        final BaseCLibraryQueryModel.CLibraryQueryModel m = BaseCLibraryQueryModel.CLibraryQueryModel.ROOT;
        final IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        q.filter(m.books().title()._eq(q.newStringArg()));
        assertUsingOneArgQuery(stream, q, itemId, title, shouldFind);
    }

    /**
     * Given a configuration, query, and url, asserts that the url was or was
     * not found in that configuration.
     */
    private void assertFindLibraryWithContactInfoWebsiteQuery(IConfiguration stream, UUID itemId,
            String url, boolean shouldFind) throws TeamRepositoryException {
        // The path runs through the contact info into its websites and compares the url with the
        // string argument.
        final BaseCLibraryQueryModel.CLibraryQueryModel m = BaseCLibraryQueryModel.CLibraryQueryModel.ROOT;
        final IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        q.filter(m.contactInfo().websites().url()._eq(q.newStringArg()));
        assertUsingOneArgQuery(stream, q, itemId, url, shouldFind);
    }

    /**
     * Given a configuration, query, and event name, asserts that the event name
     * was or was not found in that configuration.
     */
    private void assertFindLibraryWithEventQuery(IConfiguration stream, UUID itemId,
            String eventName, boolean shouldFind) throws TeamRepositoryException {
        // The path runs into the library's events and compares each event name with the string
        // argument.
        final BaseCLibraryQueryModel.CLibraryQueryModel m = BaseCLibraryQueryModel.CLibraryQueryModel.ROOT;
        final IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        q.filter(m.events().name()._eq(q.newStringArg()));
        assertUsingOneArgQuery(stream, q, itemId, eventName, shouldFind);
    }

    /**
     * Given a configuration, query, and event phone, asserts that the event
     * phone was or was not found in that configuration.
     */
    private void assertFindLibraryWithEventPersonQuery(IConfiguration stream, UUID itemId,
            String phone, boolean shouldFind) throws TeamRepositoryException {
        // The path runs two levels down, through events into each event's people, and compares the
        // phone.
        final BaseCLibraryQueryModel.CLibraryQueryModel m = BaseCLibraryQueryModel.CLibraryQueryModel.ROOT;
        final IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        q.filter(m.events().people().phone()._eq(q.newStringArg()));
        assertUsingOneArgQuery(stream, q, itemId, phone, shouldFind);
    }

    /**
     * Given a configuration, query, and event userid, asserts that the event
     * userid was or was not found in that configuration.
     */
    private void assertFindLibraryWithEventRatingQuery(IConfiguration stream, UUID itemId,
            String userId, boolean shouldFind) throws TeamRepositoryException {
        // The path runs through events into each event's ratings and compares the userid.
        final BaseCLibraryQueryModel.CLibraryQueryModel m = BaseCLibraryQueryModel.CLibraryQueryModel.ROOT;
        final IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        q.filter(m.events().ratings().userid()._eq(q.newStringArg()));
        assertUsingOneArgQuery(stream, q, itemId, userId, shouldFind);
    }

    /**
     * Given a configuration, query, and furniture id, asserts that the furniture
     * id was or was not found in that configuration.
     */
    private void assertFindOfficeWithFurnitureQuery(IConfiguration stream, UUID itemId,
            String furnitureCapitalId, boolean shouldFind) throws TeamRepositoryException {
        // Uses the office query model and compares the capital id of each piece in the office's
        // furniture collection.
        final BaseCOfficeQueryModel.COfficeQueryModel m = BaseCOfficeQueryModel.COfficeQueryModel.ROOT;
        final IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        q.filter(m.furniture().capitalId()._eq(q.newStringArg()));
        assertUsingOneArgQuery(stream, q, itemId, furnitureCapitalId, shouldFind);
    }

    /**
     * Runs the query in the given configuration with arg as its only argument. If shouldFind is
     * true, exactly one handle must come back and it must carry resultItemId; otherwise the result
     * must be empty.
     */
    private void assertUsingOneArgQuery(final IConfiguration stream, final IItemQuery q,
            final UUID resultItemId, final String arg, final boolean shouldFind)
            throws TeamRepositoryException {
        final IRepositoryRunnable<Object> block = new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The mediator parameter is unused; the query goes through getServerQueryService()
                // while executeBlockInConfiguration runs the block in stream.
                final IItemQueryResult r = getServerQueryService().queryItems(q,
                        new Object[] { arg });
                try {
                    if (shouldFind) {
                        assertTrue(r.hasNext());
                        final IItemHandle foundHandle = r.nextHandle();
                        // A second result would mean the filter also matched another item, which
                        // fails the test.
                        assertFalse(r.hasNext());
                        assertEquals(resultItemId, foundHandle.getItemId());
                    } else {
                        assertFalse(r.hasNext());
                    }
                } finally {
                    // The result is closed even when an assertion above throws.
                    r.close();
                }
                return null;
            }
        };
        // The block runs with stream as its configuration, so each check sees only what that
        // configuration contains.
        executeBlockInConfiguration(block, stream);
    }
}
