package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.readaccess.Address;
import com.ibm.team.repository.internal.tests.readaccess.Book;
import com.ibm.team.repository.internal.tests.readaccess.ContactInfo;
import com.ibm.team.repository.internal.tests.readaccess.Library;
import com.ibm.team.repository.internal.tests.readaccess.Person;
import com.ibm.team.repository.internal.tests.readaccess.ReadaccessFactory;
import com.ibm.team.repository.internal.tests.readaccess.query.BaseBookQueryModel.BookQueryModel;
import com.ibm.team.repository.internal.tests.readaccess.query.BaseLibraryQueryModel.LibraryQueryModel;
import com.ibm.team.repository.readaccess.tests.util.ReadAccessControlUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.ContextMember.CONTEXT_MEMBER_TYPE;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer;
import com.ibm.team.repository.tests.common.service.ILibraryService;
import com.ibm.team.repository.tests.common.service.IReadAccessTestStructService;

import java.util.ArrayList;
import java.util.List;

/**
 * Test cases for querying using the read permissions enabled
 */
public class QueryWithReadPermissionsTest extends AbstractQueryPrimitiveTest {
    private List<IItemHandle> deleteList;
    private ILibraryService libraryService;

    public QueryWithReadPermissionsTest(String name){
        super(name);
    }

    private static String BOOK_TM = "The Three Musketeers"; //$NON-NLS-1$
    private static String BOOK_TYA = "Twenty Years After"; //$NON-NLS-1$
    private static String BOOK_TVDB = "The Vicomte de Bragelonne"; //$NON-NLS-1$
    private static String BOOK_MD = "Moby Dick"; //$NON-NLS-1$
    private static String BOOK_CMC = "The Count of Monte Cristo"; //$NON-NLS-1$
    private static String BOOK_WL = "The Wolf-Leader"; //$NON-NLS-1$
    private static String BOOK_MIM = "The Man in the Iron Mask"; //$NON-NLS-1$

    private static String LIB_ADDR_1 = "1 Library Lane"; //$NON-NLS-1$
    private static String LIB_ADDR_2 = "2 Library Lane"; //$NON-NLS-1$


    protected void setUp() throws Exception {
        super.setUp();
        deleteList  = new ArrayList<IItemHandle>();
        UUID user1 = getService(IContributorService.class).fetchContributorByUserId("TestJazzUser1").getItemId();
        UUID user2 = getService(IContributorService.class).fetchContributorByUserId("TestJazzUser2").getItemId();

        // Forces read-permission checks on for every test; tearDown passes null to drop the
        // override, so the override must not outlive the test.
        ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(true);
        // create a bunch of books so that we can query them.
        Book tm = createBook(BOOK_TM,
                "Alexandre Dumas",
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID
                );
        Book tya = createBook(BOOK_TYA,
                "Alexandre Dumas",
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID
                );
        Book tvdb = createBook(BOOK_TVDB,
                "Alexandre Dumas",
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID
                );
        Book md = createBook(BOOK_MD,
                "Herman Melville",
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID
                );

        Book cmc = createBook(BOOK_CMC,
                "Alexandre Dumas",
                user1
        );
        Book wl = createBook(BOOK_WL,
                "Alexandre Dumas",
                IContext.PUBLIC
        );

        Book mim = createBook(BOOK_MIM,
                "Alexandre Dumas",
                user2
        );

        Address addr = createAddress("1 Reader Road",
                "Durham",
                "NC",
                "27709",
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
        Person alice = createPerson("Alice",
                "919-555-0001",
                addr,
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID
                );
        addr = createAddress("2 Reader Road",
                "Durham",
                "NC",
                "27709",
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
        createPerson("Bob",
                "919-555-0002",
                addr,
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID
                );

        // Only the Book handles returned by createBook are kept. The saved copies returned here
        // are dropped, and later steps still use the original handles.
        setBookCheckedOutBy(tm, alice);
        setBookCheckedOutBy(tya, alice);
        setBookCheckedOutBy(md, alice);

        addr = createAddress(LIB_ADDR_1, "Cary", "NC", "27502",
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
        ContactInfo info = createContactInfo("919-555-1001", "lib1@wake.gov");
        Library lib = createLibrary(addr, info,
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
        // Library 1 holds only tya, which sits in project 2. Library 2 holds the other six books,
        // and test_070 relies on that split.
        lib = addBookToLibrary(tya, lib);

        addr = createAddress(LIB_ADDR_2, "Cary", "NC", "27502",
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
        info = createContactInfo("919-555-1002", "lib2@wake.gov");
        lib = createLibrary(addr, info,
                RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
        // Each save returns a new state of the library, so lib must be reassigned before the next
        // add. Otherwise the next working copy would be taken from a stale state.
        lib = addBookToLibrary(tm, lib);
        lib = addBookToLibrary(tvdb, lib);
        lib = addBookToLibrary(md, lib);
        lib = addBookToLibrary(cmc, lib);
        lib = addBookToLibrary(wl, lib);
        lib = addBookToLibrary(mim, lib);

    }

    /**
     * super.tearDown runs before the created items are deleted. Deletes go through the library
     * service in creation order: books, then addresses and persons, then libraries.
     */
    protected void tearDown() throws Exception {
        super.tearDown();
        for (IItemHandle deleteItem : deleteList) {
            getLibraryService().delete(deleteItem);
        }
        ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(null);

    }

    private ILibraryService getLibraryService() {
        if (libraryService == null) {
            libraryService = getService(ILibraryService.class);
        }
        return libraryService;
    }

    private IRepositoryItemService getRepoItemSvc(){
        return getTestHostService().getRepoItemService();
    }

    private Book createBook(String title, String author, UUID context ) throws TeamRepositoryException{
        Book book = getLibraryService().createBook(title,  author, context);
        deleteList.add(book);
        return book;
    }

    private Address createAddress(String street, String city, String state, String zip, UUID context) throws TeamRepositoryException{
        Address address = getLibraryService().createAddress(street, city, state, zip, context);
        deleteList.add(address);
        return address;
    }

    private Person createPerson(String name, String phone, Address addr, UUID context) throws TeamRepositoryException {
        Person person = getLibraryService().createPerson(name, phone, addr, context);
        deleteList.add(person);
        return person;
    }

    private Library createLibrary(Address addr, ContactInfo contactInfo, UUID context) throws TeamRepositoryException {
        Library library = getLibraryService().createLibrary(addr, contactInfo, context);
        deleteList.add(library);
        return library;
    }

    private ContactInfo createContactInfo(String phone, String email) {
        ContactInfo info = ReadaccessFactory.eINSTANCE.createContactInfo();
        info.setPhone(phone);
        info.setEmail(email);
        return info;
    }

    /**
     * Items are edited through a working copy and saved. The return value is the saved state, not
     * the argument.
     */
    private Book setBookCheckedOutBy(Book book, Person person) throws TeamRepositoryException {
        book = (Book) book.getWorkingCopy();
        book.setCheckedOutBy(person);
        return (Book) getLibraryService().save(book);
    }

    /**
     * Same working-copy pattern as setBookCheckedOutBy. Callers must use the returned Library for
     * any further change.
     */
    private Library addBookToLibrary(Book book, Library lib) throws TeamRepositoryException {
        lib = (Library) lib.getWorkingCopy();
        lib.getBooks().add(book);
        return (Library) getLibraryService().save(lib);
    }

    /********** Item Query tests **********/
    /**
     * Basic test that ensures a query for all books returns only the books
     * in contexts the current user is allowed to read.
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzUser1")
    public void test_010_basicProtectedQuery() throws TeamRepositoryException{
        // Create a query for all books
        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        IItemQueryPage results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);

        assertTrue("missing protected book", itemBookQueryContainsString(results, BOOK_TM)); //$NON-NLS-1$
        assertTrue("missing protected book", itemBookQueryContainsString(results, BOOK_TVDB)); //$NON-NLS-1$
        assertTrue("missing protected book", itemBookQueryContainsString(results, BOOK_MD)); //$NON-NLS-1$
        assertTrue("missing private book", itemBookQueryContainsString(results, BOOK_CMC)); //$NON-NLS-1$
        assertTrue("missing public book", itemBookQueryContainsString(results, BOOK_WL)); //$NON-NLS-1$

        // Seven books exist. TestJazzUser1 sees 5 of them: TM, TVDB and MD in project 1, CMC in
        // its own user1 context, and WL which is public. TYA in project 2 and MIM in user2's
        // context are hidden.
        assertEquals("wrong result size", 5, results.getResultSize()); //$NON-NLS-1$
        // The result size and a permission-aware fetch of the same handles must agree. A row that
        // is counted but not readable would fail here.
        assertEquals("wrong amount of readable results", 5, getReadableResultCount(results)); //$NON-NLS-1$
    }
    /**
     * Basic test that ensures that a relatively random query does not return
     * books which do not match the filter set independent of the results not
     * matching due to permissions reasons.
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzUser1")
    public void test_020_basicProtectedQuery2() throws TeamRepositoryException{
        // Create a query filtered for all books by author Alexandre Dumas
        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.author()._like("Alexandre Dumas"));  //$NON-NLS-1$

        IItemQueryPage results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);

        // Of the 4 readable Dumas books, MD is excluded by its author. TYA and MIM are excluded by
        // permission, so the count stays 4 and not 6.
        assertEquals("wrong result size", 4, results.getResultSize()); //$NON-NLS-1$
        assertEquals("wrong amount of readable results", 4, getReadableResultCount(results)); //$NON-NLS-1$
        assertTrue("missing protected book", itemBookQueryContainsString(results, BOOK_TM)); //$NON-NLS-1$
        assertTrue("missing protected book", itemBookQueryContainsString(results, BOOK_TVDB)); //$NON-NLS-1$
        assertTrue("missing private book", itemBookQueryContainsString(results, BOOK_CMC)); //$NON-NLS-1$
        assertTrue("missing public book", itemBookQueryContainsString(results, BOOK_WL)); //$NON-NLS-1$
    }

    private IContributorHandle getContributor(String userId) throws TeamRepositoryException{
        IContributorService contribSvc = getContributorService();
        return contribSvc.fetchContributorByUserId(userId);
    }

    /**
     * This tests a composite permission context on the item (the item's context contains a context that
     * contains the reader) and how changing the membership of those contexts affects whether the reader
     * can see the item.
     *
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzUser2")
    public void test_180_compositeContextProtectedQuery() throws TeamRepositoryException{
        IInternalContextManagerService contextService = (IInternalContextManagerService)getService(IInternalContextManagerService.class);
        UUID newContextIdA;
        UUID itemContext;

        ContextMember contributor_1 = new ContextMember(getContributor("TestJazzUser2").getItemId(), CONTEXT_MEMBER_TYPE.CONTRIBUTOR); //$NON-NLS-1$

        newContextIdA = contextService.createContextWithMembers(new ContextMember[] {contributor_1});
        ContextMember contextA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);

        //create item
        itemContext = contextService.createContextWithMembers(new ContextMember[] {contextA});
        String testBookTitle = "test_180_compositeContextProtectedQuery"; //$NON-NLS-1$
        createBook(testBookTitle, testBookTitle, itemContext);

        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.title()._eq(testBookTitle));

        // This point, we should be able to see the item because of how the permissions are defining the context intersection.
        IItemQueryPage results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        // Membership is transitive here. The reader is in context A, and A is a member of the
        // item's context.
        assertEquals("Test user should see protected item, but did not", 1, results.getResultSize()); //$NON-NLS-1$

        // The new query built here is discarded. The later steps reuse q, which now carries the
        // title filter twice; that is the same condition, so the results do not change.
        IItemQuery.FACTORY.newInstance(m);
        q.filter(m.title()._eq(testBookTitle));

        // Here we remove the contributor from context A.
        // We should not be able to see item
        contextService.removeMembersFromContext(new ContextMember[] {contributor_1}, newContextIdA);

        results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("Test User should not see protected item, but did", 0, results.getResultSize()); //$NON-NLS-1$

        // Here we add the contributor directly to the item context, so we should be able to see the item again
        contextService.addMembersToContext(new ContextMember[] {contributor_1}, itemContext);
        results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("Test User should see protected item, but did not", 1, results.getResultSize()); //$NON-NLS-1$

        // Here, we remove the contributor from the item context again and create a separate context listing the item context and the contributor
        contextService.removeMembersFromContext(new ContextMember[] {contributor_1}, itemContext);
        // The item context appears here as a CONTRIBUTOR member inside a new context. This does
        // not grant the reader access to the item's own context.
        contextService.createContextWithMembers(new ContextMember[] {new ContextMember(itemContext, CONTEXT_MEMBER_TYPE.CONTRIBUTOR), contributor_1});

        // Due to permissioning, we shouldn't be able to see the item now
        results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("Test User should not see protected item, but did", 0, results.getResultSize()); //$NON-NLS-1$

    }

    /**
     * This tests whether query with a composite context for the item and permitted access through a subcontext/subscontext combination.  Basically, one should be able to
     * access an item that will exist in context1, but is also in subcontext2, and the current user is also a member of subcontext2.
     *
     *
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzUser1")
    public void test_190_compositeContextsQueryItemsInContext() throws TeamRepositoryException {
        IInternalContextManagerService contextService = (IInternalContextManagerService)getService(IInternalContextManagerService.class);
        UUID newContextIdA;
        UUID newContextIdB;
        UUID itemContext;

        ContextMember contributor_1 = new ContextMember(getContributor("TestJazzUser1").getItemId(), CONTEXT_MEMBER_TYPE.CONTRIBUTOR); //$NON-NLS-1$

        ContextMember contributor_2 = new ContextMember(getContributor("TestJazzUser2").getItemId(), CONTEXT_MEMBER_TYPE.CONTRIBUTOR); //$NON-NLS-1$

        // create private context only to member2
        newContextIdA = contextService.createContextWithMembers(new ContextMember[] {contributor_2});
        ContextMember contextA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);

        //create item
        itemContext = contextService.createContextWithMembers(new ContextMember[] {contextA, contributor_1});
        String testBookTitle = "test_190_compositeContextsQueryItemsInContext"; //$NON-NLS-1$
        // The book is stored in context A (only user2 at this point), not in itemContext. Asking
        // through itemContext, which contains A, must return nothing.
        createBook(testBookTitle, testBookTitle, newContextIdA);

        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.title()._eq(testBookTitle));

        // We should not be able to see anything, as the items in itemContext are the subcontexts of the items in newContextIdA, which we are not a member of
        IItemQueryPage results = getQueryService().queryItemsInContext(q, IQueryService.EMPTY_PARAMETERS, 10, new UUID[] {itemContext});
        assertEquals("Supercontext can see subcontext item", 0, results.getResultSize()); //$NON-NLS-1$


        // Here, we make ourselves a member of the context for which the items we want to see are materialized.
        contextService.addMembersToContext(new ContextMember[] {contributor_1}, newContextIdA);
        results = getQueryService().queryItemsInContext(q, IQueryService.EMPTY_PARAMETERS, 10, new UUID[] {newContextIdA});
        assertEquals("Context cannot see context item", 1, results.getResultSize()); //$NON-NLS-1$

        // Make is so we see a subcontext context and we are member of newContextIdB, and query again, supercontext context should be query result
        contextService.removeMembersFromContext(new ContextMember[] {contributor_1}, newContextIdA);

        newContextIdB = contextService.createContextWithMembers(new ContextMember[] {contributor_2});
        ContextMember contextB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
        // This links B as a member of A, and user1 joins B. Access to A's book then comes from A ⊇
        // B ∋ user1.
        contextService.addMembersToContext(new ContextMember[] {contextB}, newContextIdA);
        contextService.addMembersToContext(new ContextMember[] {contributor_1}, newContextIdB);
        results = getQueryService().queryItemsInContext(q, IQueryService.EMPTY_PARAMETERS, 10, new UUID[] {newContextIdB});
        assertEquals("Subcontext cannot see supercontext item", 1, results.getResultSize()); //$NON-NLS-1$

        // Remove supercontext from subcontext graph, and query, it should no longer be able to see supercontext item
        contextService.removeMembersFromContext(new ContextMember[] {contextB}, newContextIdA);
        results = getQueryService().queryItemsInContext(q, IQueryService.EMPTY_PARAMETERS, 10, new UUID[] {newContextIdB});
        assertEquals("context should no longer see context items when no longer subcontexts", 0, results.getResultSize()); //$NON-NLS-1$

    }

    /**
     * This tests whether query sees a permitted public subcontext
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzUser1")
    public void test_180_compositeContextPublicContextQuery() throws TeamRepositoryException{
        IInternalContextManagerService contextService = (IInternalContextManagerService)getService(IInternalContextManagerService.class);
        UUID newContextIdA;
        UUID itemContext;

        // The member is TestJazzUser2 while the test runs as TestJazzUser1, so the reader has no
        // membership path to the item.
        ContextMember contributor_1 = new ContextMember(getContributor("TestJazzUser2").getItemId(), CONTEXT_MEMBER_TYPE.CONTRIBUTOR); //$NON-NLS-1$

        newContextIdA = contextService.createContextWithMembers(new ContextMember[] {contributor_1});
        ContextMember contextA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);

        //create item
        itemContext = contextService.createContextWithMembers(new ContextMember[] {contextA});
        // Reuses the title from test_180_compositeContextProtectedQuery. Each setUp/tearDown
        // deletes its own books, so the two tests' items do not coexist.
        String testBookTitle = "test_180_compositeContextProtectedQuery"; //$NON-NLS-1$
        createBook(testBookTitle, testBookTitle, itemContext);

        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.title()._eq(testBookTitle));

        // This point, we should not be able to see the item and the context is not public, so the context doesn't leak access.
        IItemQueryPage results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("Test User should not see protected item, but did", 0, results.getResultSize()); //$NON-NLS-1$

        // Now, set context to public, should be able to see the item, as the context is public
        contextService.setPublic(newContextIdA, true);
        results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("Test User should be able to see the context, but could not", 1, results.getResultSize()); //$NON-NLS-1$

        // Now, take context off of public, should not be able to see the item, return to initial state
        contextService.setPublic(newContextIdA, false);
        results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("Test User should not be able to see the context, but could", 0, results.getResultSize()); //$NON-NLS-1$

        // Now, create a context with only TestJazzUser2
        ContextMember publicContextMember = new ContextMember(getContributor("TestJazzUser2").getItemId(), CONTEXT_MEMBER_TYPE.CONTRIBUTOR); //$NON-NLS-1$
        UUID publicContextId = contextService.createContextWithMembers(new ContextMember[] {publicContextMember});
        ContextMember publicContext = new ContextMember(publicContextId, CONTEXT_MEMBER_TYPE.CONTEXT);

        // Now, set the context to public, and make it a subcontext of context A
        // Our test user should be able to see this now by extension;
        contextService.setPublic(publicContextId, true);
        contextService.addMembersToContext(new ContextMember[] {publicContext}, newContextIdA);
        results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("Test User should be able to see the context, but could not", 1, results.getResultSize()); //$NON-NLS-1$

        // The item context is made public before the nested context is made non-public, so
        // visibility holds through both changes.
        contextService.setPublic(itemContext, true);
        contextService.setPublic(publicContextId, false);
        // Our test user should be able to see this now because the item context is public
        results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("Test User should be able to see the context, but could not", 1, results.getResultSize()); //$NON-NLS-1$

        contextService.setPublic(itemContext, false);
        // Now, we won't be able to see item, this was our initial state.
        results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("Test User should not be able to see the context, but could", 0, results.getResultSize()); //$NON-NLS-1$

    }

    /**
     * Fixed identity id for the second identity on TestJazzUser2. test_030 adds it and test_050
     * removes it by this same value, so the two must stay equal.
     */
    private final static UUID SECOND_IDENTITY = UUID.valueOf("_JYodoKVmEd-_3_tS0PdIQw"); //$NON-NLS-1$
    /**
     * Runs as an admin because it edits another contributor's record. test_050 undoes this change,
     * so the tests depend on running in numeric order.
     */
    @Secure(userid = "TestJazzAdmin1")
    public void test_030_addIdentityToUser2() throws TeamRepositoryException{
        IContributorRecord contrib = fetchTestJazzUser2();
        ContributorIdentity id = RepositoryFactory.eINSTANCE.createContributorIdentity();
        id.setId(SECOND_IDENTITY);
        id.setStateId(UUID.generate());

        contrib = addIdentityToContributor(contrib, id);
    }

    @Secure(userid = "TestJazzUser2")
    public void test_040_basicProtectedQuery3() throws TeamRepositoryException{
        // TestJazzUser2 should not see BOOK_MD, even with a second identity
        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.author()._like("Herman Melville"));  //$NON-NLS-1$

        IItemQueryPage results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);

        // MD is in project 1, and the added identity does not give TestJazzUser2 membership there.
        assertEquals("wrong result size", 0, results.getResultSize()); //$NON-NLS-1$
        assertEquals("wrong amount of readable results", 0, getReadableResultCount(results)); //$NON-NLS-1$
    }

    @Secure(userid = "TestJazzAdmin1")
    public void test_050_removeIdentityFromUser2() throws TeamRepositoryException{
        IContributorRecord contrib = fetchTestJazzUser2();

        removeIdentityFromContributor(contrib, SECOND_IDENTITY);
    }

    /**
     * This tests a basic filter that checks via an attribute that is generally readable (the book's
     * checkedOutBy field), but applies to an unreadable entity.
     *
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzUser1")
    public void test_060_readableFiterUnreadableResult() throws TeamRepositoryException{
      // Create a query filtered for all books checked out by Alice
        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.checkedOutBy().name()._eq("Alice"));  //$NON-NLS-1$

        IItemQueryPage results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);

        // Alice checked out TM, TYA and MD. TYA is in project 2, so only 2 readable books match
        // even though the filter path goes through a person.
        assertEquals("wrong result size", 2, results.getResultSize()); //$NON-NLS-1$
        assertEquals("wrong amount of readable results", 2, getReadableResultCount(results)); //$NON-NLS-1$
        assertTrue("wrong book", itemBookQueryContainsString(results,BOOK_TM)); //$NON-NLS-1$
        assertTrue("wrong book", itemBookQueryContainsString(results,BOOK_MD)); //$NON-NLS-1$
    }

    /**
     * This tests a basic filter that checks via a nested field that is not readable in the filter itself.
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzUser1")
    public void test_070_queryThroughUnreadable() throws TeamRepositoryException{
        // Filter on a nested field that is unreadable (ie checkedOutBy).  We should only see Library2
        LibraryQueryModel m = LibraryQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.books().checkedOutBy().name()._like("Alice"));  //$NON-NLS-1$
        // The join through books repeats library 2 once per matching book, so distinct is needed.
        // Library 1 matches only through the unreadable TYA and must not appear.
        q.distinct();

        IItemQueryPage results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);

        assertEquals("wrong result size", 1, results.getResultSize()); //$NON-NLS-1$
        assertEquals("wrong amount of readable results", 1, getReadableResultCount(results)); //$NON-NLS-1$
        assertTrue("wrong library returned", pageContainsLibAtStreet(results, LIB_ADDR_2)); //$NON-NLS-1$
    }

    @Secure(userid = "TestJazzUser1")
    public void test_080_queryItemsInContext() throws TeamRepositoryException{
//      Create a query filtered for all books by author Alexandre Dumas
        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.author()._like("Alexandre Dumas"));  //$NON-NLS-1$

        // Four readable Dumas books are expected here. CMC (user1 context) and WL (public) are
        // counted although they are not in project 1, so the count is 4 and not 2.
        IItemQueryPage results = getQueryService().queryItemsInContext(q, IQueryService.EMPTY_PARAMETERS, 10, new UUID[] {RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID});

        assertEquals("wrong result size", 4, results.getResultSize()); //$NON-NLS-1$
        assertEquals("wrong amount of readable results", 4, getReadableResultCount(results)); //$NON-NLS-1$

        assertTrue("wrong book", itemBookQueryContainsString(results, BOOK_TM)); //$NON-NLS-1$
        assertTrue("wrong book", itemBookQueryContainsString(results, BOOK_TVDB)); //$NON-NLS-1$
        assertTrue("wrong book", itemBookQueryContainsString(results, BOOK_WL)); //$NON-NLS-1$
        assertTrue("wrong book", itemBookQueryContainsString(results, BOOK_CMC)); //$NON-NLS-1$

        // Naming a context the user cannot read must throw, not quietly return an empty page.
        try {
            getQueryService().queryItemsInContext(q, IQueryService.EMPTY_PARAMETERS, 10, new UUID[] {RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID});
            fail("Expected permission denied when asking for illegal context"); //$NON-NLS-1$
        } catch (PermissionDeniedException e) {
            // worked, expected
        }
    }

    public void test_090_queryItemsInContextForAdmins() throws Exception {
        //      Create a query filtered for all books by author Alexandre Dumas
        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.author()._like("Alexandre Dumas"));  //$NON-NLS-1$

        try {
            getQueryService().queryItemsInContext(q, IQueryService.EMPTY_PARAMETERS, 10, new UUID[] {RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID});
        } catch (PermissionDeniedException e) {
            fail("Admins should be able to perform all the queries");
        }
    }


    /********** Data Query tests **********/
    @Secure(userid = "TestJazzUser2")
    public void test_100_countDataQuery() throws TeamRepositoryException{
        LibraryQueryModel m = LibraryQueryModel.ROOT;
        IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.select(q.count());

        IDataQueryPage results = queryService.queryData(q, IQueryService.EMPTY_PARAMETERS, 10);
        // A count query always returns one row. The value in it is 0 because TestJazzUser2 can
        // read neither library, both of which are in project 1.
        assertEquals("wrong result size", 1, results.getResultSize()); //$NON-NLS-1$

        IDataRow row = results.getRow(0);
        int countValue = row.getInt(0);
        assertEquals("Wrong count value", 0, countValue); //$NON-NLS-1$
    }
    @Secure(userid = "TestJazzUser1")
    public void test_110_dataQuery() throws TeamRepositoryException{
        LibraryQueryModel m = LibraryQueryModel.ROOT;
        IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.select(m.books().title());

        IDataQueryPage results = queryService.queryData(q, IQueryService.EMPTY_PARAMETERS, 10);
        // The book titles in readable libraries form 5 rows: TM, TVDB, MD, CMC and WL from library
        // 2. MIM is dropped per row, and library 1 yields nothing readable because its only book
        // is TYA.
        assertEquals("wrong result size", 5, results.getResultSize()); //$NON-NLS-1$

        assertTrue("protected book not found", dataBookQueryContainsString(results, BOOK_TM, "books.title")); //$NON-NLS-1$//$NON-NLS-2$
        assertTrue("protected book not found", dataBookQueryContainsString(results, BOOK_TVDB, "books.title")); //$NON-NLS-1$//$NON-NLS-2$
        assertTrue("protected book not found", dataBookQueryContainsString(results, BOOK_MD, "books.title")); //$NON-NLS-1$//$NON-NLS-2$
        assertTrue("private book not found", dataBookQueryContainsString(results, BOOK_CMC, "books.title")); //$NON-NLS-1$//$NON-NLS-2$
        assertTrue("public book not found", dataBookQueryContainsString(results, BOOK_WL, "books.title")); //$NON-NLS-1$//$NON-NLS-2$

    }
    /**
     * This tests that we can't query on an object that we can't see in the results.
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzUser2")
    public void test_120_dataQuery2() throws TeamRepositoryException{
        LibraryQueryModel m = LibraryQueryModel.ROOT;
        IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.select(m.books().title());

        IDataQueryPage results = queryService.queryData(q, IQueryService.EMPTY_PARAMETERS, 10);
        // Both libraries are in project 1, so TestJazzUser2 gets no rows, even for books it could
        // otherwise read.
        assertEquals("wrong result size", 0, results.getResultSize()); //$NON-NLS-1$
    }
    /**
     * This tests a data query with a string parameter used in the filter.
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzUser1")
    public void test_130_dataQueryWithParameters() throws TeamRepositoryException{
        LibraryQueryModel m = LibraryQueryModel.ROOT;
        IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.select(m.books().title());

        IStringInputArg stringInputArg = q.newStringArg();
        q.filter(m.books().author()._like(stringInputArg));

        // The single positional argument binds to stringInputArg, the only argument created on
        // this query.
        IDataQueryPage results = queryService.queryData(q, new Object[] {"Alexandre Dumas"}, 10);  //$NON-NLS-1$
        assertEquals("wrong result size", 4, results.getResultSize()); //$NON-NLS-1$

        assertTrue("protected book not found", dataBookQueryContainsString(results, BOOK_TM, "books.title")); //$NON-NLS-1$//$NON-NLS-2$
        assertTrue("protected book not found", dataBookQueryContainsString(results, BOOK_TVDB, "books.title")); //$NON-NLS-1$//$NON-NLS-2$
        assertTrue("private book not found", dataBookQueryContainsString(results, BOOK_CMC, "books.title")); //$NON-NLS-1$//$NON-NLS-2$
        assertTrue("public book not found", dataBookQueryContainsString(results, BOOK_WL, "books.title")); //$NON-NLS-1$//$NON-NLS-2$

    }


    @Secure(userid = "TestJazzUser1")
    public void test_140_queryDataInContext() throws TeamRepositoryException{
        //      Create a query filtered for all books by author Alexandre Dumas
        BookQueryModel m = BookQueryModel.ROOT;
        IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.select(m.title());
        q.filter(m.author()._like("Alexandre Dumas"));  //$NON-NLS-1$

        IDataQueryPage results = getQueryService().queryDataInContext(q, IQueryService.EMPTY_PARAMETERS, 10, new UUID[] {RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID});

        assertEquals("wrong result size", 4, results.getResultSize()); //$NON-NLS-1$

        assertTrue("wrong book", dataBookQueryContainsString(results, BOOK_TM, "title")); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue("wrong book", dataBookQueryContainsString(results, BOOK_TVDB, "title")); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue("wrong book", dataBookQueryContainsString(results, BOOK_WL, "title")); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue("wrong book", dataBookQueryContainsString(results, BOOK_CMC, "title")); //$NON-NLS-1$ //$NON-NLS-2$

        try {
            getQueryService().queryDataInContext(q, IQueryService.EMPTY_PARAMETERS, 10, new UUID[] {RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID});
            fail("Expected permission denied when asking for illegal context"); //$NON-NLS-1$
        } catch (PermissionDeniedException e) {
            // worked, expected
        }
    }

    /**
     * Basic test that ensures that an admin can retrieve all books
     * regardless of context protection.
     * @throws TeamRepositoryException
     */
    @Secure(userid = "TestJazzAdmin1")
    public void test_150_basicProtectedQueryAdmin() throws TeamRepositoryException{
        // Create a query for all books
        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        IItemQueryPage results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);

        // The admin sees all 7 books created in setUp. Any extra Book items in the repository
        // would change this count.
        assertEquals("wrong result size", 7, results.getResultSize()); //$NON-NLS-1$
        assertEquals("wrong amount of readable results", 7, getReadableResultCount(results)); //$NON-NLS-1$
        assertTrue("missing protected book", itemBookQueryContainsString(results, BOOK_TM)); //$NON-NLS-1$
        assertTrue("missing protected book", itemBookQueryContainsString(results, BOOK_TYA)); //$NON-NLS-1$
        assertTrue("missing protected book", itemBookQueryContainsString(results, BOOK_TVDB)); //$NON-NLS-1$
        assertTrue("missing protected book", itemBookQueryContainsString(results, BOOK_MD)); //$NON-NLS-1$
        assertTrue("missing private book", itemBookQueryContainsString(results, BOOK_CMC)); //$NON-NLS-1$
        assertTrue("missing public book", itemBookQueryContainsString(results, BOOK_WL)); //$NON-NLS-1$
        assertTrue("missing private book", itemBookQueryContainsString(results, BOOK_MIM)); //$NON-NLS-1$
    }

    public void test_160_queryItemsPermissionsUnAware() throws Exception {
        //Create an item query that gets all the contributors;
        IItemQuery query = IItemQuery.FACTORY.newInstance(ContributorQueryModel.ROOT);
        IReadAccessTestStructService readAccessTestStructService =
            getService(IReadAccessTestStructService.class);
        try {
          // The repository service is asked to query without permission checks. Any
          // TeamRepositoryException counts as the expected result.
          readAccessTestStructService.queryItemsPermissionsUnAware(query, new Object[0], 1);
          // expected permissions violation
          fail("Should have thrown access violation");
        } catch (TeamRepositoryException e) {
          // expected
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void test_170_basicQueryOnPublicContext() throws Exception {
      // The finally block resets project 3 to not public even if an assertion fails, so later
      // tests do not see its books.
      try {
        createBook("The Cat in the Hat", "Dr. Seuss",  //$NON-NLS-1$//$NON-NLS-2$
            RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT3_UUID);
        BookQueryModel m = BookQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        IItemQueryPage results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        //should just see 5 books (not the Cat in the Hat).
        assertEquals("wrong result size", 5, results.getResultSize()); //$NON-NLS-1$

        ReadAccessControlUtil.getInstance().setPublic(RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT3_UUID, true);
        results = queryService.queryItems(q, IQueryService.EMPTY_PARAMETERS, 10);
        //now should see 6 books because project3 is read public
        assertEquals("wrong result size", 6, results.getResultSize()); //$NON-NLS-1$
      } finally {
        ReadAccessControlUtil.getInstance().setPublic(RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT3_UUID, false);
      }
    }

    private int getReadableResultCount(IItemQueryPage results) throws TeamRepositoryException {
      // Counts only the items the current user may read, in contrast to getResultSize, which
      // counts handles.
      return  (fetchResults(results)).getRetrievedItems().size();
    }

    private boolean dataBookQueryContainsString(IDataQueryPage page, String check, String position) {
        // Scans only the rows of this page. Matches on later pages are not found; with a page size
        // of 10 every result here fits on one page.
        for (int i = 0; i < page.getSize(); i++){
            IDataRow row = page.getRow(i);
            if (row.getString(position).equals(check)){
                return true;
            }
        }
        return false;
    }

    private boolean itemBookQueryContainsString(IItemQueryPage page, String check) throws TeamRepositoryException {
        for (int i = 0; i < page.getSize(); i++){
            IItemHandle result = (IItemHandle)page.getItemHandles().get(i);
            // Fetches without a permission check, so titles can be read for every handle on the
            // page.
            Book b = (Book)getRepoItemSvc().fetchItem(result, IRepositoryItemService.COMPLETE);
            if (b.getTitle().equals(check)){
                return true;
            }
        }
        return false;
    }
    private boolean pageContainsLibAtStreet(IItemQueryPage results, String street) throws TeamRepositoryException {
        List<Library> libs = fetchResults(results).getRetrievedItems();
        for (Library lib : libs) {
            if (libAtStreet(lib,street)) {
                return true;
            }
        }
        return false;
    }

    private boolean libAtStreet(Library lib, String street) throws TeamRepositoryException {
        Address addr = (Address) getRepoItemSvc().fetchItem(lib.getAddress(), IRepositoryItemService.COMPLETE);
        return addr.getStreet().equals(street);
    }

    private IFetchResult fetchResults(IItemQueryPage results) throws TeamRepositoryException
    {
      // The permission-aware fetch leaves unreadable items out of getRetrievedItems, which is why
      // its size can be lower than the handle count.
      return
        getRepoItemSvc().fetchItemsPermissionAware(results.getItemHandles().toArray(new IItemHandle[results.getItemHandles().size()]),
        IRepositoryItemService.COMPLETE);
    }

    private IContributorRecord fetchTestJazzUser2() throws TeamRepositoryException {
        ContributorUserId id = RepositoryFactory.eINSTANCE.createContributorUserId();
        id.setUserId("TestJazzUser2"); //$NON-NLS-1$
        IContributorRecordHandle contribHandle = getContributorService().fetchContributorRecordByUserId(id);
        return (IContributorRecord)getRepoItemService().fetchItem(contribHandle, IRepositoryItemService.COMPLETE);
    }

    private IContributorRecord addIdentityToContributor(IContributorRecord contrib, IContributorIdentity ident ) throws TeamRepositoryException {
        // Expects exactly one identity before the add and two after, so running this twice without
        // test_050 fails.
        assertNumberOfIdentities(contrib, 1);


        contrib = (IContributorRecord)contrib.getWorkingCopy();
        contrib.getIdentities().add(ident);
        // The null second argument is passed through as given. Exactly one updated record is
        // expected back, in the same order as the input.
        IContributorRecord[] updates = getContributorService().updateContributorRecords(new IContributorRecord[] {contrib}, null);

        assertEquals("Unexpected number of updates returned", 1, updates.length); //$NON-NLS-1$

        IContributorRecord updatedContrib = updates[0];

        assertNumberOfIdentities(updatedContrib, 2);

        return updatedContrib;
    }

    private IContributorRecord removeIdentityFromContributor(IContributorRecord contrib, UUID identID) throws TeamRepositoryException {
        // The mirror of addIdentityToContributor: it expects two identities going in and one
        // after.
        assertNumberOfIdentities(contrib, 2);

        contrib = (IContributorRecord)contrib.getWorkingCopy();
        List<IContributorIdentity> identities = contrib.getIdentities();
        IContributorIdentity deleteMe = null;
        for (IContributorIdentity identity : identities) {
            if (identity.getId().equals(identID)) {
                deleteMe = identity;
                break;
            }
        }

        assertNotNull("Did not find identity to delete", deleteMe); //$NON-NLS-1$

        // The match is removed by object reference from the working copy's list, so the loop must
        // keep the found instance rather than a copy of it.
        boolean wasRemoved = identities.remove(deleteMe);
        assertTrue("Problem removing identity", wasRemoved); //$NON-NLS-1$

        IContributorRecord[] updates = getContributorService().updateContributorRecords(new IContributorRecord[] {contrib}, null);

        assertEquals("Unexpected number of updates returned", 1, updates.length); //$NON-NLS-1$

        IContributorRecord updatedContrib = updates[0];
        assertNumberOfIdentities(updatedContrib, 1);

        return updatedContrib;
    }


    private void assertNumberOfIdentities(IContributorRecord contrib, int expectedCount) {
        List<IContributorIdentity> identities = contrib.getIdentities();
        assertEquals("Unexpected number of identities", expectedCount, identities.size()); //$NON-NLS-1$
    }

}
