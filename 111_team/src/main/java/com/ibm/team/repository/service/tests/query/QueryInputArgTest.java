/*
 * Exercises how the server query service checks input arguments and handles very large in-list
 * filters against a remote repository. The gap tests build contributor queries with string
 * arguments and clear the query's recorded argument list. Each then checks whether queryItems
 * throws IllegalArgumentException, depending on whether the arguments the filter references leave
 * a hole in the index sequence. The in-list tests first seed data: 1000 URL links, or 1000 Log
 * items with numericIds 1 to 1000. They then stream values from stateful IInListValueSource
 * objects into _inLargeList filters and assert the total result count, and most also assert that
 * every returned handle is one of the created items. Services are looked up in setUp and shared by
 * all tests and helpers.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.Log;
import com.ibm.team.repository.internal.tests.query.BaseLogQueryModel;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class QueryInputArgTest extends AbstractRemoteServiceTestCase {

    protected static final Object[] NO_PARAMS = new Object[0];
    private IQueryService queryService;
    private ILinkService linkService;
    private ILinkServiceLibrary linkSvcLibrary;
    private ILogService logService;
    /**
     * Server-side query service used by the tests that read a whole IItemQueryResult through
     * toList instead of paging with fetchPage.
     */
    private IServerQueryService fNoCachingQueryService;

    public QueryInputArgTest() {
    }

    public QueryInputArgTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // The services are resolved before super.setUp runs; linkSvcLibrary is obtained from
        // linkService, so it must be fetched after linkService is assigned.
        queryService = getService(IQueryService.class);
        linkService = getService(ILinkService.class);
        logService = getService(ILogService.class);
        fNoCachingQueryService = getService(IServerQueryService.class);
        linkSvcLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
        super.setUp();
    }

    // assert that the internal consistency checks on an exec query
    // are in place
    public void testGapsInInputArg() throws Exception {
        // Only the second of two arguments (index 1) is referenced by the filter, so with one
        // value supplied the used indexes start at 1 and the test expects a rejection.
        BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        query.newStringArg();
        IStringInputArg stringInputArg2 = query.newStringArg();
        query.filter(c.name()._eq(stringInputArg2));

        // fake corrupting this query
        ((AstQuery) query).getInputArgs().clear();

        try {
            // Reaching fail means the server accepted a query whose used arguments do not start at
            // the first index.
            queryService.queryItems(query, new Object[] { "ADMIN" }, 1);
            fail("should have thrown a IAException..gaps in input args");
        } catch (IllegalArgumentException e) {
            // ok
        }
    }

    public void testGapsInInputArg2() throws Exception {
        // Arguments at indexes 0 and 2 are used while index 1 is not, so the used indexes have a
        // hole in the middle and the call must throw.
        BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        IStringInputArg stringInputArg = query.newStringArg();
        query.newStringArg();
        IStringInputArg stringInputArg3 = query.newStringArg();
        query.filter(c.name()._eq(stringInputArg)._or(c.name()._eq(stringInputArg3)));
        // fake corrupting this query
        ((AstQuery) query).getInputArgs().clear();

        try {
            queryService.queryItems(query, new Object[] { "ADMIN", "ADMIN" }, 1);
            fail("should have thrown a IAException..gaps in input args");
        } catch (IllegalArgumentException e) {
            // ok
        }
    }

    // two filters in the query, no gaps
    public void testGapsInInputArg3() throws Exception {
        // Both arguments are referenced in creation order, so the used indexes 0 and 1 are
        // contiguous and the call must complete without an exception.
        BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        IStringInputArg stringInputArg = query.newStringArg();
        IStringInputArg stringInputArg2 = query.newStringArg();
        query.filter(c.name()._eq(stringInputArg)._or(c.name()._eq(stringInputArg2)));

        // fake corrupting this query
        ((AstQuery) query).getInputArgs().clear();

        queryService.queryItems(query, new Object[] { "ADMIN", "ADMIN" }, 1);
    }

    // OK: two uses of the same inputarg as a value will count as 2
    public void testGapsInInputArg4() throws Exception {
        // The one argument is referenced twice but only one value is passed; the test passes only
        // if the server accepts this without throwing.
        BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        IStringInputArg stringInputArg = query.newStringArg();
        query.filter(c.name()._eq(stringInputArg)._or(c.name()._eq(stringInputArg)));

        // fake corrupting this query
        ((AstQuery) query).getInputArgs().clear();

        queryService.queryItems(query, new Object[] { "ADMIN" }, 1);
    }

    // an unused trailing input arg is not rejected
    public void testGapsInInputArg5() throws Exception {
        // Index 0 is referenced twice and index 1 is never referenced; because the unused argument
        // is the last one there is no hole, so one value suffices.
        BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        IStringInputArg stringInputArg = query.newStringArg();
        query.newStringArg();
        query.filter(c.name()._eq(stringInputArg)._or(c.name()._eq(stringInputArg)));

        // fake corrupting this query
        ((AstQuery) query).getInputArgs().clear();

        queryService.queryItems(query, new Object[] { "ADMIN" }, 1);
    }

    // fail: number of used args, unused args, etc. matches, but there
    // are holes in the list
    public void testGapsInInputArg6() throws Exception {
        // Index 0 is unused and index 1 is referenced twice, so the used indexes start at 1 and
        // leave index 0 as a gap.
        BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        query.newStringArg();
        IStringInputArg stringInputArg2 = query.newStringArg();
        query.filter(c.name()._eq(stringInputArg2)._or(c.name()._eq(stringInputArg2)));
        // fake corrupting this query
        ((AstQuery) query).getInputArgs().clear();

        try {
            queryService.queryItems(query, new Object[] { "ADMIN" }, 1);
            fail("should have thrown a IAException..gaps in input args");
        } catch (IllegalArgumentException e) {
            // ok
        }
    }

    /**
     * Generated once per instance of this class and built into every URL, so the links saved by
     * createURLLinksToQuery and the values streamed by the sources of the same instance match each
     * other and differ from URLs built with any other UUID.
     */
    private UUID segment = UUID.generate();

    /**
     * Single-use stream of LARGE_IN_LIST_SIZE URLs. hasNext tests the counter before next
     * increments it, so the first value ends in "/1" and the last in "/1000". This is the same
     * sequence createURLLinksToQuery saves, so each value matches exactly one saved link.
     */
    private IInListValueSource<String> getIncrementingStringInputValueSource() {
        return new IInListValueSource<String>() {
            int counter = 0;

            @Override
            public boolean hasNext() {
                if (counter < LARGE_IN_LIST_SIZE)
                    return true;
                return false;
            }

            @Override
            public String next() {
                counter++;
                return "http://org.example/values/" + segment.getUuidValue() + '/' + counter;
            }
        };
    }

    /**
     * Same length as the plain URL source, but the counter modulo 3 picks the value: 0 gives null,
     * 1 gives an empty string and 2 gives a URL. Over counters 1 to 1000, the values 2, 5, ...,
     * 998 are URLs, which is (998 - 2) / 3 + 1 = 333 entries.
     */
    private IInListValueSource<String> getIncrementingStringInputValueSourceWithNullsAndEmptyStrings() {
        return new IInListValueSource<String>() {
            int counter = 0;

            @Override
            public boolean hasNext() {
                if (counter < LARGE_IN_LIST_SIZE)
                    return true;
                return false;
            }

            @Override
            public String next() {
                counter++;
                if (counter % 3 == 0)
                    return null;
                else if (counter % 3 == 1)
                    return "";
                return "http://org.example/values/" + segment.getUuidValue() + '/' + counter;
            }
        };
    }

    /**
     * Stores the URL built on the first call (suffix "/1") and returns that same string for all
     * 1000 calls, so the list holds one distinct value repeated.
     */
    private IInListValueSource<String> getIncrementingStringInputValueSourceWithDups() {
        return new IInListValueSource<String>() {
            int counter = 0;
            String firstOne = null;

            @Override
            public boolean hasNext() {
                if (counter < LARGE_IN_LIST_SIZE)
                    return true;
                return false;
            }

            @Override
            public String next() {
                counter++;
                if (firstOne == null) {
                    firstOne = "http://org.example/values/" + segment.getUuidValue() + '/' + counter;
                }
                return firstOne;
            }
        };
    }

    /**
     * Yields 1 to 1000 in order, the same numericIds that createLogItems assigns, so every created
     * log matches exactly one entry.
     */
    private IInListValueSource<Integer> getIncrementingIntInputValueSource() {
        return new IInListValueSource<Integer>() {
            int counter = 0;

            @Override
            public boolean hasNext() {
                if (counter < LARGE_IN_LIST_SIZE)
                    return true;
                return false;
            }

            @Override
            public Integer next() {
                counter++;
                return counter;
            }
        };
    }

    /**
     * Walks the given array in order and stops at its length, not at LARGE_IN_LIST_SIZE; an empty
     * array yields nothing. The counter never resets, so each query needs a fresh source.
     */
    private IInListValueSource<UUID> getUUIDInputValueSource(final UUID[] uuids) {
        return new IInListValueSource<UUID>() {
            int counter = 0;

            @Override
            public boolean hasNext() throws TeamRepositoryException {
                if (counter < uuids.length)
                    return true;
                return false;
            }

            @Override
            public UUID next() throws TeamRepositoryException {
                UUID result = uuids[counter];
                counter++;
                return result;
            }
        };
    }

    /**
     * Seeds 1000 links and filters on their target URIs; the assertion expects getResultSize to
     * report all 1000 matches even though the requested page size is 512.
     */
    public void testLargeInListString() throws Exception {
        createURLLinksToQuery();
        IInListValueSource<String> streamOfUrls = getIncrementingStringInputValueSource();
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel link = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(link);
        query.select(link.sourceRef().referencedItem().itemId(), link.targetRef().uri());
        query.filter(link.targetRef().uri()._inLargeList(streamOfUrls));

        IDataQueryPage page = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 512);
        assertEquals(LARGE_IN_LIST_SIZE, page.getResultSize());
    }

    public void testLargeInListStringWithNulls() throws Exception {
        createURLLinksToQuery();
        IInListValueSource<String> streamOfUrls = getIncrementingStringInputValueSourceWithNullsAndEmptyStrings();
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel link = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(link);
        query.select(link.sourceRef().referencedItem().itemId(), link.targetRef().uri());
        query.filter(link.targetRef().uri()._inLargeList(streamOfUrls));

        IDataQueryPage page = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 512);
        // Nulls and empty strings contribute no matches here; the expected 333 counts only the URL
        // entries worked out for the source above. It is tied to a list size of 1000.
        assertEquals(333, page.getResultSize());
    }

    public void testLargeInListStringWithAllDuplicates() throws Exception {
        createURLLinksToQuery();
        IInListValueSource<String> streamOfUrls = getIncrementingStringInputValueSourceWithDups();
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel link = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(link);
        query.select(link.sourceRef().referencedItem().itemId(), link.targetRef().uri());
        query.filter(link.targetRef().uri()._inLargeList(streamOfUrls));

        IDataQueryPage page = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 512);
        // All 1000 list entries are the same URL, so only the link whose URL ends in "/1" is
        // expected, not 1000 rows.
        assertEquals(1, page.getResultSize());
    }

    // query logs whose numericId is in a large list of ints
    public void testLargeInListInt() throws Exception {
        // Old logs are deleted first because any earlier log with a numericId from 1 to 1000 would
        // also match the filter and break the count and the id check.
        removeOldLogItems();
        List<UUID> logIds = createLogItems();
        // query by ids
        IInListValueSource<Integer> streamOfInt = getIncrementingIntInputValueSource();
        BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(l);
        itemQuery.filter(l.numericId()._inLargeList(streamOfInt));

        // The first page is requested at 512 rows, and further pages are fetched by token until
        // hasNext is false. checkResults removes each returned id from logIds, so a foreign or
        // repeated handle fails the test.
        IItemQueryPage page = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, 512);
        assertEquals(LARGE_IN_LIST_SIZE, page.getResultSize());
        checkResults(logIds, page.getItemHandles());
        while (page.hasNext()) {
            page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
            checkResults(logIds, page.getItemHandles());
        }
    }

    public void testLargeInListUUID() throws Exception {
        removeOldLogItems();
        List<UUID> logIds = createLogItems();
        // query by ids
        UUID[] uuids = logIds.toArray(new UUID[logIds.size()]);
        IInListValueSource<UUID> streamOfUUID = getUUIDInputValueSource(uuids);
        BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(l);
        itemQuery.filter(l.itemId()._inLargeList(streamOfUUID));

        IItemQueryPage page = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, 512);
        assertEquals(LARGE_IN_LIST_SIZE, page.getResultSize());
        checkResults(logIds, page.getItemHandles());
        while (page.hasNext()) {
            page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
            checkResults(logIds, page.getItemHandles());
        }
    }

    public void testLargeInListTwoUsers() throws Exception {
        removeOldLogItems();
        List<UUID> logIds = createLogItems();
        // query by ids
        UUID[] uuids = logIds.toArray(new UUID[logIds.size()]);

        // Each runnable gets its own copy of logIds, because checkResults removes entries; with a
        // shared list the second thread's removals would not find the ids and would fail.
        InLargeListLogQuery q1 = new InLargeListLogQuery(uuids, logIds);
        InLargeListLogQuery q2 = new InLargeListLogQuery(uuids, logIds);

        Thread t1 = new Thread(q1);
        Thread t2 = new Thread(q2);
        t1.start();
        t2.start();

        // Polls once a second until both threads end. Failures inside the threads are not reported
        // by JUnit, so they are captured in the runnables and checked afterwards.
        while (t1.isAlive() || t2.isAlive()) {
            Thread.sleep(1000);
        }

        // assertFalse with a constant true always fails, so any exception recorded by a worker
        // fails the test with that message.
        if (q1.getException() != null)
            assertFalse("exception in query one", true);
        if (q2.getException() != null)
            assertFalse("exception in query two", true);
    }

    /**
     * Runs the UUID in-list query and page walk on a worker thread. fFailure is written by that
     * thread and read by the test thread only after isAlive returns false; per the Java memory
     * model, seeing a thread as terminated makes its writes visible.
     */
    class InLargeListLogQuery implements Runnable {
        UUID[] uuids;
        List<UUID> logIds;
        Exception fFailure;

        /**
         * The uuids array is kept as given and is only read, while the id list is copied because
         * this runnable's checkResults calls consume it.
         */
        public InLargeListLogQuery(UUID[] in1, List<UUID> in2) {
            this.uuids = in1;
            List<UUID> aList = new ArrayList<UUID>();
            aList.addAll(in2);
            this.logIds = aList;
        }

        public Exception getException() {
            return fFailure;
        }

        public void run() {
            try {
                IInListValueSource<UUID> streamOfUUID = getUUIDInputValueSource(uuids);
                BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
                IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(l);
                itemQuery.filter(l.itemId()._inLargeList(streamOfUUID));
                IItemQueryPage page = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, 512);
                assertEquals(LARGE_IN_LIST_SIZE, page.getResultSize());

                checkResults(logIds, page.getItemHandles());
                while (page.hasNext()) {
                    page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
                    checkResults(logIds, page.getItemHandles());
                }
            } catch (Throwable e) {
                // assertion failures are errors, so catch them too
                fFailure = new RuntimeException(e);
            }
        }
    }

    /**
     * Runs both the argument-gap query and a large in-list query inside one read-only transaction,
     * to check that the first does not disturb the second.
     */
    public void testLargeInListAfterReadQueryInReadOnlyTx() throws Exception {
        removeOldLogItems();
        List<UUID> logIds = createLogItems();
        // query by ids
        UUID[] uuids = logIds.toArray(new UUID[logIds.size()]);
        readUUIDSinReadOnlyTx(uuids);
    }

    /**
     * The UUID list and the numeric list each cover all 1000 created logs, so the AND of the two
     * filters still matches every one of them.
     */
    public void testInLargeListUUIDAndInt() throws Exception {
        removeOldLogItems();
        List<UUID> logIds = createLogItems();
        // query by ids
        UUID[] uuids = logIds.toArray(new UUID[logIds.size()]);
        IInListValueSource<Integer> streamOfInt = getIncrementingIntInputValueSource();
        IInListValueSource<UUID> streamOfUUID = getUUIDInputValueSource(uuids);
        BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(l);
        itemQuery.filter(l.itemId()._inLargeList(streamOfUUID)._and(l.numericId()._inLargeList(streamOfInt)));

        IItemQueryPage page = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, 512);
        assertEquals(LARGE_IN_LIST_SIZE, page.getResultSize());
        checkResults(logIds, page.getItemHandles());
        while (page.hasNext()) {
            page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
            checkResults(logIds, page.getItemHandles());
        }

    }

    /**
     * Same filter run through the server query service. toList collects all results at once, so no
     * paging loop is needed, and the raw list is passed to checkResults as handles.
     */
    public void testInLargeListUUIDAndIntAsServerQuery() throws Exception {
        removeOldLogItems();
        List<UUID> logIds = createLogItems();
        // query by ids
        UUID[] uuids = logIds.toArray(new UUID[logIds.size()]);
        IInListValueSource<Integer> streamOfInt = getIncrementingIntInputValueSource();
        IInListValueSource<UUID> streamOfUUID = getUUIDInputValueSource(uuids);
        BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(l);
        itemQuery.filter(l.itemId()._inLargeList(streamOfUUID)._and(l.numericId()._inLargeList(streamOfInt)));

        IItemQueryResult aResult = noCachingQueryService().queryItems(itemQuery,
                IQueryService.EMPTY_PARAMETERS);
        List aList = aResult.toList();

        assertEquals(LARGE_IN_LIST_SIZE, aList.size());
        checkResults(logIds, aList);
    }

    /**
     * Repeats the server-side query inside a read-only transaction; logIds is final so the
     * anonymous runnable can read it.
     */
    public void testInLargeListUUIDAndIntAsServerQueryInTxn() throws Exception {
        removeOldLogItems();
        final List<UUID> logIds = createLogItems();
        runInTransaction(true, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                UUID[] uuids = logIds.toArray(new UUID[logIds.size()]);
                IInListValueSource<Integer> streamOfInt = getIncrementingIntInputValueSource();
                IInListValueSource<UUID> streamOfUUID = getUUIDInputValueSource(uuids);
                BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
                IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(l);
                itemQuery.filter(l.itemId()._inLargeList(streamOfUUID)._and(l.numericId()._inLargeList(streamOfInt)));

                IItemQueryResult aResult = noCachingQueryService().queryItems(itemQuery,
                        IQueryService.EMPTY_PARAMETERS);
                List aList = aResult.toList();

                assertEquals(LARGE_IN_LIST_SIZE, aList.size());
                checkResults(logIds, aList);
                return null;
            }
        });
    }

    /**
     * Runs with the read-only flag set. Inside the transaction it first runs the query shape from
     * testGapsInInputArg4, which must succeed, then a UUID in-list query. It checks only the total
     * count, not the ids.
     */
    private void readUUIDSinReadOnlyTx(final UUID[] uuids) throws TeamRepositoryException {
        runInTransaction(true, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
                IItemQuery query = IItemQuery.FACTORY.newInstance(c);
                IStringInputArg stringInputArg = query.newStringArg();
                query.filter(c.name()._eq(stringInputArg)._or(c.name()._eq(stringInputArg)));
                // fake corrupting this query
                ((AstQuery) query).getInputArgs().clear();

                queryService.queryItems(query, new Object[] { "ADMIN" }, 1);

                IInListValueSource<UUID> streamOfUUID = getUUIDInputValueSource(uuids);
                BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
                IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(l);
                itemQuery.filter(l.itemId()._inLargeList(streamOfUUID));

                IItemQueryPage page1 = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, 512);
                assertEquals(LARGE_IN_LIST_SIZE, page1.getResultSize());

                return null;
            }
        });
    }

    /**
     * List.remove(Object) returns false when the id is absent, so each handle must match a
     * distinct remaining id. The caller's list is changed, and ids left over at the end are not
     * checked.
     */
    private void checkResults(List<UUID> logIds, List<IItemHandle> handles) {
        for (IItemHandle itemHandle : handles) {
            boolean found = logIds.remove(itemHandle.getItemId());
            assertTrue("should have found element in large list query", found);
        }
    }

    /**
     * Selects every log with a non-null numericId and deletes the results page by page. Each
     * page's deletions run in their own write transaction through removeLogs.
     */
    private void removeOldLogItems() throws TeamRepositoryException {
        BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(l);
        q.filter(l.numericId()._isNull()._not());
        IItemQueryPage page = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 512);
        removeLogs(page.getItemHandles());
        while (page.hasNext()) {
            page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
            removeLogs(page.getItemHandles());
        }
    }

    /**
     * Passes false as the flag that the read-only tests set to true, so the deletions run in a
     * writable transaction. Each handle is deleted by the log service.
     */
    private void removeLogs(final List<IItemHandle> itemHandles) throws TeamRepositoryException {
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                for (IItemHandle itemHandle : itemHandles) {
                    logService.delete(itemHandle);
                }
                return null;
            }
        });
    }

    /**
     * The source is a handle to a contributor under a new random UUID that is never saved; the
     * target is built from the URL. The link is only created here and is saved later in bulk. new
     * URI throws on a malformed string.
     */
    private ILink createLink(String linkTypeId, String targetURL) throws Exception {
        IItemHandle h = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IReference ref1 = IReferenceFactory.INSTANCE.createReferenceToItem(h);
        IReference ref2 = IReferenceFactory.INSTANCE.createReferenceFromURI(new URI(targetURL));
        return linkSvcLibrary.createLink(linkTypeId, ref1, ref2);
    }

    /**
     * Sets the length of every counter-driven source and the expected totals. The 333 expected for
     * the null and empty-string test assumes this value is 1000.
     */
    private static final int LARGE_IN_LIST_SIZE = 1000;

    /**
     * Builds the links from the same generator the string in-list tests use, so the saved target
     * URLs equal the streamed values for this instance's segment, then saves all 1000 in one
     * saveLinks call.
     */
    private void createURLLinksToQuery() throws Exception {
        IInListValueSource<String> streamOfURLs = getIncrementingStringInputValueSource();
        List<ILink> links = new ArrayList<ILink>(LARGE_IN_LIST_SIZE);
        while (streamOfURLs.hasNext()) {
            links.add(createLink("org.example.blocks", streamOfURLs.next()));
        }
        linkSvcLibrary.saveLinks(links);
    }

    /**
     * Saves 1000 logs in one write transaction and records the item id of each saved copy returned
     * by save, in creation order, so index i holds the log with numericId i + 1. result is final
     * so the runnable can add to it.
     */
    private List<UUID> createLogItems() throws Exception {
        final List<UUID> result = new ArrayList<UUID>();
        runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                IInListValueSource<Integer> source = getIncrementingIntInputValueSource();
                while (source.hasNext()) {
                    Integer next = source.next();
                    Log aLog = createLog(next);
                    aLog = (Log) logService.save(aLog);
                    result.add(aLog.getItemId());
                }
                return null;
            }
        });
        return result;
    }

    /**
     * A fresh UUID in the name keeps the names distinct; the numericId is the value the int
     * in-list queries match on.
     */
    private Log createLog(Integer next) {
        Log log = (Log) ILogVerticalFactory.LOG_ITEM_TYPE.createItem();
        log.setName("Test Log" + UUID.generate());
        log.setContextId(IContext.PUBLIC);
        log.setNumericId(next);
        return log;
    }

    /**
     * Convenience overload that passes the empty NO_PARAMS array to the server-side service.
     */
    protected IItemQueryResult queryItemsNoCaching(IItemQuery query) throws TeamRepositoryException {
        return queryItemsNoCaching(query, NO_PARAMS);
    }

    protected IItemQueryResult queryItemsNoCaching(IItemQuery query, Object... parameters) throws TeamRepositoryException {
        return noCachingQueryService().queryItems(query, parameters);
    }

    /**
     * Data-query counterpart of the item helpers, sending the query to the same server-side
     * service with no parameters.
     */
    protected IDataQueryResult queryDataNoCaching(AstQuery astQuery) throws TeamRepositoryException {
        return queryDataNoCaching(astQuery, NO_PARAMS);
    }

    protected IDataQueryResult queryDataNoCaching(AstQuery astQuery, Object[] parameters) throws TeamRepositoryException {
        return noCachingQueryService().queryData(astQuery, parameters);
    }

    /**
     * Returns the service resolved in setUp; it is null if called before setUp runs.
     */
    public IServerQueryService noCachingQueryService() {
        return fNoCachingQueryService;
    }

    /**
     * Looks the transaction service up on each call instead of keeping it in a field like the
     * other services.
     */
    protected ITransactionService getTxService() {
        return getService(ITransactionService.class);
    }

}
