/*
 * Exercises the repository item service's read calls against contexts that grant or deny read
 * access, under different signed-in users. Each test creates items in a project context, a user's
 * private context, the public context or the application-managed context, then checks which reads
 * succeed. Single-item reads signal denial by throwing PermissionDeniedException. Array-returning
 * bulk reads leave a null slot in place of each denied item, while permission-aware bulk reads
 * return an IFetchResult that counts retrieved, not-found and denied items. setUp turns the
 * read-permission override on and loads both users' ids; tearDown deletes each tracked
 * application-managed struct and then passes null to the override.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.internal.applicationmanagedtest.ApplicationManagedAuditableStruct;
import com.ibm.team.repository.internal.applicationmanagedtest.ApplicationManagedTestStruct;
import com.ibm.team.repository.internal.applicationmanagedtest2.ApplicationManagedAuditableStruct2;
import com.ibm.team.repository.internal.applicationmanagedtest2.ApplicationManagedTestStruct2;
import com.ibm.team.repository.internal.applicationmanagedtest3.ApplicationManagedTestStruct3;
import com.ibm.team.repository.internal.applicationmanagedtest4.ApplicationManagedTestStruct4;
import com.ibm.team.repository.internal.tests.ReadAccessAuditableStruct;
import com.ibm.team.repository.internal.tests.readaccess.Book;
import com.ibm.team.repository.internal.tests.readaccess.BookHandle;
import com.ibm.team.repository.internal.tests.readaccess.ReadaccessPackage;
import com.ibm.team.repository.readaccess.tests.util.ReadAccessControlUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer;
import com.ibm.team.repository.tests.common.service.IApplicationManagedTestStruct2Service;
import com.ibm.team.repository.tests.common.service.IApplicationManagedTestStruct3Service;
import com.ibm.team.repository.tests.common.service.IApplicationManagedTestStruct4Service;
import com.ibm.team.repository.tests.common.service.IApplicationManagedTestStructService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Unit tests for permission aware read APIs on {@link IRepositoryItemService}.
 */
public class IRepositoryItemServceReadAccessTest extends AbstractRepositoryItemServiceTest {	
	
	private UUID user1, user2;
	/**
	 * Service proxies cached on first use by the matching getter below; they stay null until a
	 * test or tearDown first needs them.
	 */
	private IApplicationManagedTestStructService amtsService;
	private IApplicationManagedTestStruct2Service amts2Service;
	private IApplicationManagedTestStruct3Service amts3Service;
	private IApplicationManagedTestStruct4Service amts4Service;
	
	/**
	 * Add any created test structs to one of these lists to ensure
	 * that they are deleted during tearDown
	 */
	private List<ApplicationManagedTestStruct> delAMTestStructs;
	/**
	 * Each list is filled by the matching createApplicationManaged* helper before the struct is
	 * saved, and tearDown deletes every entry with the service that created it.
	 */
	private List<ApplicationManagedTestStruct2> delAM2TestStructs;
	private List<ApplicationManagedTestStruct3> delAM3TestStructs;
	private List<ApplicationManagedTestStruct4> delAM4TestStructs;
	private List<ApplicationManagedAuditableStruct> delAMAuditableStructs;
	private List<ApplicationManagedAuditableStruct2> delAM2AuditableStructs;
	
	/**
	 * Passes the test name on to the base class, which uses it to select the test method to run.
	 */
	public IRepositoryItemServceReadAccessTest(String name) {
		super(name);
	}
	
	/**
	 * Looks the service up on the first call and caches it, so later calls, including those in
	 * tearDown, reuse the same proxy. The three getters below follow the same pattern for the
	 * struct 2, 3 and 4 services.
	 */
	private IApplicationManagedTestStructService getApplicationManagedTestStructService() {
		if(amtsService == null) {
			amtsService = getService(IApplicationManagedTestStructService.class);
		}
		return amtsService;
	}
	
	private IApplicationManagedTestStruct2Service getApplicationManagedTestStruct2Service() {
		if(amts2Service == null) {
			amts2Service = getService(IApplicationManagedTestStruct2Service.class);
		}
		return amts2Service;
	}
	
	private IApplicationManagedTestStruct3Service getApplicationManagedTestStruct3Service() {
		if(amts3Service == null) {
			amts3Service = getService(IApplicationManagedTestStruct3Service.class);
		}
		return amts3Service;
	}
	
	private IApplicationManagedTestStruct4Service getApplicationManagedTestStruct4Service() {
		if(amts4Service == null) {
			amts4Service = getService(IApplicationManagedTestStruct4Service.class);
		}
		return amts4Service;
	}
	
	/**
	 * Runs before every test, so every test starts with permission checking switched on, with
	 * fresh empty cleanup lists and with both user ids resolved.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Passing true forces read-permission checks on, whatever the server's configured setting
		// is. tearDown passes null to undo this, and testFetchItem temporarily switches it to
		// false.
		ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(true);
		// Both users are resolved by user id on every setUp; if either contributor is missing from
		// the repository, the chained getItemId call fails before any test runs.
		user1 = getContributorService().fetchContributorByUserId("TestJazzUser1").getItemId();
		user2 = getContributorService().fetchContributorByUserId("TestJazzUser2").getItemId();
		
		delAMTestStructs = new ArrayList<ApplicationManagedTestStruct>();
		delAM2TestStructs = new ArrayList<ApplicationManagedTestStruct2>();
		delAM3TestStructs = new ArrayList<ApplicationManagedTestStruct3>();
		delAM4TestStructs = new ArrayList<ApplicationManagedTestStruct4>();
		delAMAuditableStructs = new ArrayList<ApplicationManagedAuditableStruct>();
		delAM2AuditableStructs = new ArrayList<ApplicationManagedAuditableStruct2>();
	}

	/**
	 * Runs after every test, whether it passed or failed, and deletes the application-managed
	 * structs that the helpers recorded.
	 */
	@Override
	protected void tearDown() throws Exception {
		// The base class teardown runs first; the struct deletions below still go through the
		// service proxies cached on this instance.
		super.tearDown();
		// Each list is walked in turn and deleted through the service of its own struct type,
		// because every type has its own delete call.
		for(ApplicationManagedTestStruct deleteMe : delAMTestStructs) {
			getApplicationManagedTestStructService().deleteApplicationManagedStruct(deleteMe);
		}
		delAMTestStructs.clear();
		
		for(ApplicationManagedTestStruct2 deleteMe : delAM2TestStructs) {
			getApplicationManagedTestStruct2Service().deleteApplicationManagedStruct2(deleteMe);
		}
		delAM2TestStructs.clear();
		
		for(ApplicationManagedTestStruct3 deleteMe : delAM3TestStructs) {
			getApplicationManagedTestStruct3Service().deleteApplicationManagedStruct3(deleteMe);
		}
		delAMTestStructs.clear();
		
		for(ApplicationManagedTestStruct4 deleteMe : delAM4TestStructs) {
			getApplicationManagedTestStruct4Service().deleteApplicationManagedStruct4(deleteMe);
		}
		delAM2TestStructs.clear();
		
		for(ApplicationManagedAuditableStruct deleteMe : delAMAuditableStructs) {
			getApplicationManagedTestStructService().deleteApplicationManagedAuditable(deleteMe);
		}
		delAMAuditableStructs.clear();
		
		for(ApplicationManagedAuditableStruct2 deleteMe : delAM2AuditableStructs) {
			getApplicationManagedTestStruct2Service().deleteApplicationManagedAuditable2(deleteMe);
		}
		delAM2AuditableStructs.clear();
		
		// Passing null clears the override that setUp installed, so later test classes see the
		// server's own read-permission setting.
		ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(null);
	}
	
	/**
	 * Signed in as user 2, who may read the project 2 context, its own private context, the public
	 * context and the public project context, but not project 1 or user 1's private context.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchItem() throws TeamRepositoryException {
		IItemHandle protected2 = createTestStruct("protected2", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		IItemHandle private2 = createTestStruct("privateStruct2", user2);
		IItemHandle pub = createTestStruct("public", IContext.PUBLIC);
		IItemHandle pubProject = createTestStruct("pubProject", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT_PUB_UUID);
		
		// All four of these reads must return without throwing; any PermissionDeniedException here
		// fails the test.
		repo.fetchItem(protected2, IRepositoryItemService.COMPLETE);
		repo.fetchItem(private2, IRepositoryItemService.COMPLETE);
		repo.fetchItem(pub, IRepositoryItemService.COMPLETE);
		repo.fetchItem(pubProject, IRepositoryItemService.COMPLETE);
		
		// Project 1 is outside user 2's reach, so fetchItem must throw; reaching the fail call
		// means the read wrongly succeeded.
		IItemHandle protected1 = createTestStruct("protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		
		// A struct in user 1's private context is also denied to user 2, even though user 2 is
		// signed in and the item exists.
		IItemHandle private1 = createTestStruct("privateStruct1", user1);
		try {
			repo.fetchItem(private1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		
		// validate the behaviour when read permission awareness is disabled
		Boolean oldPerm = null;
		// The override returns the previous setting, which is kept so the finally block can put it
		// back. With checks off, all six items, including the ones denied above, must be readable.
		try {
			oldPerm = ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(false);
			repo.fetchItem(protected2, IRepositoryItemService.COMPLETE);
			repo.fetchItem(private2, IRepositoryItemService.COMPLETE);
			repo.fetchItem(pub, IRepositoryItemService.COMPLETE);
			repo.fetchItem(pubProject, IRepositoryItemService.COMPLETE);
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
			repo.fetchItem(private1, IRepositoryItemService.COMPLETE);
		} finally {
			// oldPerm stays null if the override call itself threw, and in that case nothing is
			// restored.
			if(oldPerm != null) {
				ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(oldPerm);
			}
		}
	}
	
	/**
	 * Builds nested contexts to show that membership is resolved through contained contexts.
	 * itemContext contains context A, and A at first contains only user 1, so user 2 starts out
	 * without access.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchItemWithCompositeContext() throws TeamRepositoryException {
		IInternalContextManagerService contextService = getService(IInternalContextManagerService.class);
		ContextMember contributor_1 = new ContextMember(user1, ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
		// Context A holds user 1 as a contributor member, and the struct's context below only
		// holds A as a context member.
		UUID newContextIdA = contextService.createContextWithMembers(new ContextMember[]{contributor_1});
		ContextMember contextA = new ContextMember(newContextIdA, ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT);
		// itemContext is the context the struct is saved into. Its only member is context A, so
		// any access user 2 gets must come through A.
		UUID itemContext = contextService.createContextWithMembers(new ContextMember[]{contextA});
		IItemHandle protected1 = createTestStruct("composite_context_protected1", itemContext);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		// Adding user 2 to A, the inner context, is enough for the read to succeed, since A is a
		// member of the item's context.
		ContextMember contributor_2 = new ContextMember(user2, ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
		contextService.addMembersToContext(new ContextMember[]{contributor_2}, newContextIdA);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
		} catch(PermissionDeniedException e) {
			fail("Permission should not be denied as User is in subcontext");
		}
		// Taking user 2 back out of A must deny access again, which shows the membership is
		// rechecked on each read and not cached.
		contextService.removeMembersFromContext(new ContextMember[]{contributor_2}, newContextIdA);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		
		// User 2 now belongs to both A and itemContext. Removing it from A next must still leave
		// access, because the direct membership in itemContext remains.
		contextService.addMembersToContext(new ContextMember[]{contributor_2}, newContextIdA);
		contextService.addMembersToContext(new ContextMember[]{contributor_2}, itemContext);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
		} catch(PermissionDeniedException e) {
			fail("Permission should not be denied as User is in subcontext");
		}
		contextService.removeMembersFromContext(new ContextMember[]{contributor_2}, newContextIdA);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
		} catch(PermissionDeniedException e) {
			fail("Permission should not be denied as User is in subcontext");
		}
		// With user 2 gone from both contexts, the read is denied once more.
		contextService.removeMembersFromContext(new ContextMember[]{contributor_2}, itemContext);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		
		// Context B holds user 2 and is added as a member of A, giving the chain itemContext, then
		// A, then B, then user 2. The read below must succeed across two levels of nesting.
		UUID newContextIdB = contextService.createContextWithMembers(new ContextMember[]{contributor_2});
		ContextMember contextB = new ContextMember(newContextIdB, ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT);
		contextService.addMembersToContext(new ContextMember[]{contextB}, newContextIdA);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
		} catch(PermissionDeniedException e) {
			fail("Permission should not be denied as User is in subcontext");
		}
		// Removing B from A breaks the chain, so the read must be denied again.
		contextService.removeMembersFromContext(new ContextMember[]{contextB}, newContextIdA);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
	}
	
	/**
	 * Adding user 2 to project 1 must not open up user 1's private struct. Access to a private
	 * context does not come from sharing a project.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchItemPrivateSame() throws TeamRepositoryException {
		IItemHandle private1 = createTestStruct("privateStruct1", user1);
		IContributorHandle privateDataUserHandle = getContributorService().fetchContributorByUserId("TestJazzUser2");
		assertNotNull(privateDataUserHandle);
		try {
			// Membership is added inside try so that the finally block removes it even when the
			// fetch throws the expected exception or fail raises an error.
			ReadAccessControlUtil.getInstance().addUserToContext(privateDataUserHandle, RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
			repo.fetchItem(private1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		} finally {
			// Undoes the membership so that later tests run as user 2 still see project 1 as out
			// of reach.
			ReadAccessControlUtil.getInstance().removeUserFromContext(privateDataUserHandle, RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		}
	}
	
	/**
	 * Runs as user 1, who can read project 1, and checks that a fetch naming one property fills
	 * that property only.
	 */
	@Secure(userid="TestJazzUser1")
	public void testFetchItemPartial() throws TeamRepositoryException {
		Book b = createBook("1984", "George Orwell", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		
		// validate that partial reads operate as expected for reading a single item
		String titleProperty = ReadaccessPackage.eINSTANCE.getBook_Title().getName(); 
		String authorProperty = ReadaccessPackage.eINSTANCE.getBook_Author().getName();
		
		// Only the title property is requested, so the returned item must report title as set and
		// author as unset.
		IItem fetchedBook = repo.fetchItem(b, new String[] { titleProperty });
		assertTrue("should have returned title", fetchedBook.isPropertySet(titleProperty));
		assertFalse("should not have returned author", fetchedBook.isPropertySet(authorProperty));
	}
	
	/**
	 * Runs as an administrator. All three reads below must succeed: the project struct, user 1's
	 * private struct and the application-managed "_private" struct that user 2 is denied
	 * elsewhere.
	 */
	@Secure(userid="TestJazzAdmin2")
	public void testFetchItemSuperAdmin() throws TeamRepositoryException {
		// test that a struct in a protected context can be read
		IItemHandle protected1 = createTestStruct("protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		// test that a struct in a private context can be read
		IItemHandle private1 = createTestStruct("privateStruct1", user1);
		// test that an application managed item can be read
		IItemHandle privateAM = createApplicationManagedTestStruct("_private");
		
		repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
		repo.fetchItem(private1, IRepositoryItemService.COMPLETE);
		repo.fetchItem(privateAM, IRepositoryItemService.COMPLETE);
	}
	
	/**
	 * The application-managed service decides access by the struct's data: "public" is readable
	 * through the repository, while "_private" is denied to user 2.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchItemApplicationManaged() throws TeamRepositoryException {	
		IItemHandle pub = createApplicationManagedTestStruct("public");
		IItemHandle priv = createApplicationManagedTestStruct("_private");
		
		// The "public" struct must be readable through the general repository service.
		repo.fetchItem(pub, IRepositoryItemService.COMPLETE);
		
		try {
			repo.fetchItem(priv, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		
		// The service's own test-only fetch reads both structs without error, including the one
		// the repository denied just above.
		getApplicationManagedTestStructService().testFetchItem(pub);
		getApplicationManagedTestStructService().testFetchItem(priv);
	}

	/**
	 * Runs the shared bulk-read checks through the array-returning fetchItems call.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchItems() throws TeamRepositoryException {
		internalTestFetchItems(true);
	}
	
	/**
	 * Runs the same checks through fetchItemsPermissionAware, which reports results as counts in
	 * an IFetchResult.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchItemsPermissionAware() throws TeamRepositoryException {
		internalTestFetchItems(false);
	}
	
	/**
	 * Covers both bulk-read calls with one set of cases. With testDeprecated true the result is an
	 * IItem[] the same length as the request, holding null for each denied item; with it false,
	 * the counts are checked with verifyFetchResult as retrieved, not found and denied.
	 */
	private void internalTestFetchItems(boolean testDeprecated) throws TeamRepositoryException {
		IItemHandle protected2 = createTestStruct("protected2", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		IItemHandle[] fetchItems = new IItemHandle[] { protected2 };
		// The result is typed Object because its class depends on testDeprecated, and each branch
		// below casts it to the type it expects.
		Object uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testDeprecated);
		if(testDeprecated) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNotNull("Should have fetch item successfully", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}

		IItemHandle private2 = createTestStruct("privateStruct2", user2);
		fetchItems = new IItemHandle[] { private2 };
		uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testDeprecated);
		if(testDeprecated) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNotNull("Should have fetch item successfully", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}
		
		IItemHandle pub = createTestStruct("public", IContext.PUBLIC);
		fetchItems = new IItemHandle[] { pub };
		uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testDeprecated);
		if(testDeprecated) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNotNull("Should have fetch item successfully", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}

		IItemHandle pubProj = createTestStruct("publicProject", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT_PUB_UUID);
		fetchItems = new IItemHandle[] { pubProj };
		uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testDeprecated);
		if(testDeprecated) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNotNull("Should have fetch item successfully", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}

		IItemHandle protected1 = createTestStruct("protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		fetchItems = new IItemHandle[] { protected1 };
		uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testDeprecated);
		if(testDeprecated) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Should not have fetched item due to permission denied", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 0, 0, 1);
		}
		
		IItemHandle private1 = createTestStruct("privateStruct1", user1);
		fetchItems = new IItemHandle[] { private1 };
		uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testDeprecated);
		if(testDeprecated) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Should not have fetched item due to permission denied", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 0, 0, 1);
		}

		// Readable and denied items are mixed in one request. Slots 0 and 2, which hold project 1
		// and user 1's private struct, must be null, and the other four must be filled. In the
		// count form this is 4 retrieved, 0 not found and 2 denied.
		fetchItems = new IItemHandle[] { protected1, protected2, private1, private2, pub, pubProj };
		uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testDeprecated);
		if(testDeprecated) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Should not have fetched item due to permission denied", result[0]);
			assertNotNull("Should have fetched item successfully", result[1]);
			assertNull("Should not have fetched item due to permission denied", result[2]);
			assertNotNull("Should have fetched item successfully", result[3]);
			assertNotNull("Should have fetched item successfully", result[4]);
			assertNotNull("Should have fetched item successfully", result[5]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 4, 0, 2);
		}
	}
	
	@Secure(userid="TestJazzUser2")
	@TestRunMode(mode=TestMode.JTS)
	public void testFetchItemsPrivateSame() throws TeamRepositoryException {
		internalTestFetchItemsPrivateSame(true);
	}
	
	@Secure(userid="TestJazzUser2")
	@TestRunMode(mode=TestMode.JTS)
	public void testFetchItemsPermissionAwarePrivateSame() throws TeamRepositoryException {
		internalTestFetchItemsPrivateSame(false);
	}
	
	/**
	 * Adds user 2 to project 1, reads user 1's private struct in bulk and expects it to be denied
	 * anyway.
	 */
	private void internalTestFetchItemsPrivateSame(boolean testDeprecated) throws TeamRepositoryException {
		IContributorHandle privateDataUserHandle = getContributorService().fetchContributorByUserId("TestJazzUser2");
		assertNotNull(privateDataUserHandle);			
		IItemHandle private1 = createTestStruct("privateStruct1", user1);
		
		IItemHandle[] fetchItems = new IItemHandle[] { private1 };
		
		// Left unassigned here; if callFetchItems throws, the exception escapes the method, so the
		// code after the finally block only runs once a result has been assigned.
		Object uncastResult;
		try {
			ReadAccessControlUtil.getInstance().addUserToContext(privateDataUserHandle, RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
			uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testDeprecated);
		} finally {
			ReadAccessControlUtil.getInstance().removeUserFromContext(privateDataUserHandle, RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		}
		// The assertions run after the membership has already been removed, so a failed assertion
		// cannot leave user 2 in project 1.
		if(testDeprecated) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Should not have fetched item due to permission denied", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 0, 0, 1);
		}
	}
	
	/**
	 * An administrator reading in bulk through the array-returning call; the next test repeats
	 * this through the permission-aware call.
	 */
	@Secure(userid="TestJazzAdmin2")
	public void testFetchItemsSuperAdmin() throws TeamRepositoryException {
		internalTestFetchItemsSuperAdmin(true);
	}
	
	@Secure(userid="TestJazzAdmin2")
	public void testFetchItemsPermissionAwareSuperAdmin() throws TeamRepositoryException {
		internalTestFetchItemsSuperAdmin(false);
	}
	
	/**
	 * Expects every one of the three items to be readable by the administrator: 3 retrieved and no
	 * denials, including the application-managed "_private" struct.
	 */
	private void internalTestFetchItemsSuperAdmin(boolean testDeprecated) throws TeamRepositoryException {
		IItemHandle protected1 = createTestStruct("protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		IItemHandle private1 = createTestStruct("privateStruct1", user1);
		IItemHandle privateAM = createApplicationManagedTestStruct("_private");
		
		IItemHandle[] fetchItems = new IItemHandle[] { protected1, private1, privateAM };
		Object uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testDeprecated);
		if(testDeprecated) {
			IItem[] result = (IItem[]) uncastResult;
			assertNotNull("Admin should have permission to fetch protected item", result[0]);
			assertNotNull("Admin should have permission to fetch private item", result[1]);
			assertNotNull("Admin should have permission to fetch app managed item", result[2]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 3, 0, 0);
		}
	}
	
	/**
	 * Bulk partial-read check through the array-returning call, run as user 1, who can read
	 * project 1.
	 */
	@Secure(userid="TestJazzUser1")
	public void testFetchItemsPartial() throws TeamRepositoryException {
		internalTestFetchItemsPartial(true);
	}
	
	@Secure(userid="TestJazzUser1")
	public void testFetchItemsPermissionAwarePartial() throws TeamRepositoryException {
		internalTestFetchItemsPartial(false);
	}
	
	/**
	 * Both books sit in project 1. Asking for the title only must leave author unset on every
	 * returned book in both result forms.
	 */
	private void internalTestFetchItemsPartial(boolean testDeprecated) throws TeamRepositoryException {
		Book b1 = createBook("1984", "George Orwell", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		Book b2 = createBook("Animal Farm", "George Orwell", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		
		// validate that partial reads operate as expected for reading multiple items
		IItemHandle[] fetchItems = new IItemHandle[] { b1, b2 };
		String titleProperty = ReadaccessPackage.eINSTANCE.getBook_Title().getName(); 
		String authorProperty = ReadaccessPackage.eINSTANCE.getBook_Author().getName();
		// The properties array is passed to both calls the same way, so the partial read is
		// checked on each call.
		Object uncastFetchedBooks = callFetchItems(fetchItems, new String[] { titleProperty }, testDeprecated);
		if(testDeprecated) {
			IItem[] fetchedBooks = (IItem[]) uncastFetchedBooks;
			assertTrue("should have returned title", fetchedBooks[0].isPropertySet(titleProperty));
			assertFalse("should not have returned author", fetchedBooks[0].isPropertySet(authorProperty));
			assertTrue("should have returned title", fetchedBooks[1].isPropertySet(titleProperty));
			assertFalse("should not have returned author", fetchedBooks[1].isPropertySet(authorProperty));
		} else {
			IFetchResult result = (IFetchResult) uncastFetchedBooks;
			List<IItem> fetchedBooks = result.getRetrievedItems();
			assertTrue("should have returned title", fetchedBooks.get(0).isPropertySet(titleProperty));
			assertFalse("should not have returned author", fetchedBooks.get(0).isPropertySet(authorProperty));
			assertTrue("should have returned title", fetchedBooks.get(1).isPropertySet(titleProperty));
			assertFalse("should not have returned author", fetchedBooks.get(1).isPropertySet(authorProperty));
		}
	}
	
	/**
	 * Sends the request to the array-returning fetchItems when callDeprecated is true, and
	 * otherwise to fetchItemsPermissionAware, whose IFetchResult the caller casts back.
	 */
	private Object callFetchItems(IItemHandle[] itemHandles, String[] properties, boolean callDeprecated) throws TeamRepositoryException {
		if(callDeprecated) {
			return repo.fetchItems(itemHandles, properties);
		}
		return repo.fetchItemsPermissionAware(itemHandles, properties);
	}

	@Secure(userid="TestJazzUser1")
	public void testFetchItemsApplicationManaged() throws TeamRepositoryException {	
		internalTestFetchItemsApplicationManaged(true);
	}	
	
	@Secure(userid="TestJazzUser1")
	public void testFetchItemsPermissionAwareApplicationManaged() throws TeamRepositoryException {	
		internalTestFetchItemsApplicationManaged(false);
	}	
	
	/**
	 * Runs as user 1, who is also denied "_private" structs. The first three requests go through
	 * the repository; the last uses the struct service's own test-only bulk calls.
	 */
	private void internalTestFetchItemsApplicationManaged(boolean testOldApi) throws TeamRepositoryException {	
		IItemHandle pub = createApplicationManagedTestStruct("public");
		IItemHandle priv = createApplicationManagedTestStruct("_private");
		
		IItemHandle[] fetchItems = new IItemHandle[] { pub };
		Object uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testOldApi);
		if(testOldApi) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNotNull("Fetch should have succeeded", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}
		
		// A request holding only the private struct gives a single null slot, or 0 retrieved and 1
		// denied.
		fetchItems = new IItemHandle[] { priv };
		uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testOldApi);
		if(testOldApi) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Fetch should have failed due to permission denied", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 0, 0, 1);
		}
		
		// The denied item comes first in the request. The readable item behind it must still come
		// back in slot 1, so a denial does not stop the rest of the request.
		fetchItems = new IItemHandle[] { priv, pub };
		uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testOldApi);
		if(testOldApi) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Fetch should have failed due to permission denied", result[0]);
			assertNotNull("Fetch should have succeeded", result[1]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 1);
		}
		
		// test multiple application managed types in request
		IItemHandle pub2 = createApplicationManagedTestStruct2("public");
		// Struct 2 uses "#private" as its denied data value, not "_private". Its struct service
		// decides access on its own terms.
		IItemHandle priv2 = createApplicationManagedTestStruct2("#private");
		// Mixes two application-managed types in one request: slots 0 and 2 are denied and slots 1
		// and 3 are read, which is 2 retrieved and 2 denied.
		fetchItems = new IItemHandle[] { priv, pub, priv2, pub2 };
		uncastResult = callFetchItems(fetchItems, IRepositoryItemService.COMPLETE, testOldApi);
		if(testOldApi) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Fetch should have failed due to permission denied", result[0]);
			assertNotNull("Fetch should have succeeded", result[1]);
			assertNull("Fetch should have failed due to permission denied", result[2]);
			assertNotNull("Fetch should have succeeded", result[3]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 2, 0, 2);
		}
		
		// test mix of protected items and private items using the test only apis
		fetchItems = new IItemHandle[] { pub, priv, pub2, priv2 };
		// Through the first struct service's test-only calls its own "_private" struct is
		// readable, but struct 2's "#private" one, in slot 3, is still denied. The grant only
		// covers the service's own type, giving 3 retrieved and 1 denied.
		if(testOldApi) {
			IItem[] result = getApplicationManagedTestStructService().testFetchItems(fetchItems);
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNotNull("Fetch should have succeeded", result[0]);
			assertNotNull("Fetch should have succeeded", result[1]);	
			assertNotNull("Fetch should have succeeded", result[2]);
			assertNull("Fetch should have failed due to permission denied", result[3]);
		} else {
			IFetchResult result = getApplicationManagedTestStructService().testFetchItemsPermissionAware(fetchItems);
			verifyFetchResult(result, 3, 0, 1);
		}
	}
	
	/**
	 * Single-state reads follow the same context rules as fetchItem. The last case moves a
	 * readable struct into project 1 and checks that reading the old state then fails.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchState() throws TeamRepositoryException {
		IAuditableHandle protected1 = createAuditableTestStruct("aud1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		IAuditableHandle protected2 = createAuditableTestStruct("aud2", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		IAuditableHandle private2 = createAuditableTestStruct("privateAud2", user2);
		IAuditableHandle pub = createAuditableTestStruct("audPub", IContext.PUBLIC);
		IAuditableHandle pubProj = createAuditableTestStruct("audPubProj", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT_PUB_UUID);
		
		// The state reads for project 2, user 2's private, public and public-project structs must
		// all return without throwing.
		repo.fetchState(protected2, IRepositoryItemService.COMPLETE);
		repo.fetchState(private2, IRepositoryItemService.COMPLETE);
		repo.fetchState(pub, IRepositoryItemService.COMPLETE);
		repo.fetchState(pubProj, IRepositoryItemService.COMPLETE);
		
		try {
			repo.fetchState(protected1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		
		IAuditableHandle private1 = createAuditableTestStruct("privateAud1", user1);
		try {
			repo.fetchState(private1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		
		// Takes a working copy of the project 2 struct and saves it into project 1, the context
		// user 2 cannot read.
		IAuditableHandle protected2New = (IAuditableHandle) ((IItem) protected2).getWorkingCopy();
		// move the struct to a context the user does not have access to
		((IItem) protected2New).setContextId(RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		// The save result is not used; the read that follows goes back to the original handle,
		// which points at the state saved in project 2.
		toStateHandle(getReadAccessTestStructService().saveAuditableStruct((ReadAccessAuditableStruct) protected2New));
		try {
			// The old state was saved while the struct sat in project 2, yet the read is denied,
			// so the check uses the item's current context and not the context that old state was
			// saved in.
			repo.fetchState(protected2, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
	}

	/**
	 * An administrator's single-state reads must succeed for the project 2 struct, user 1's
	 * private struct and the application-managed "_private" auditable.
	 */
	@Secure(userid="TestJazzAdmin2")
	public void testFetchStateSuperAdmin() throws TeamRepositoryException {
		IAuditableHandle protected1 = createAuditableTestStruct("aud1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		IAuditableHandle private1 = createAuditableTestStruct("privateAud2", user1);
		IAuditableHandle privateAM = createApplicationManagedAuditableStruct("_private");
		
		repo.fetchState(protected1, IRepositoryItemService.COMPLETE);
		repo.fetchState(private1, IRepositoryItemService.COMPLETE);
		repo.fetchState(privateAM, IRepositoryItemService.COMPLETE);
	}
	
	/**
	 * Runs as user 1: the "_private" auditable's state is denied through the repository, but the
	 * struct service's own testFetchState reads both states.
	 */
	@Secure(userid="TestJazzUser1")
	public void testFetchStateApplicationManaged() throws TeamRepositoryException {
		IAuditableHandle pub = createApplicationManagedAuditableStruct("public");
		IAuditableHandle priv = createApplicationManagedAuditableStruct("_private");
		repo.fetchState(pub, IRepositoryItemService.COMPLETE);
		try {
			repo.fetchState(priv, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		
		// Both calls must return without throwing; the "_private" state denied just above is
		// readable through this service.
		getApplicationManagedTestStructService().testFetchState(pub);
		getApplicationManagedTestStructService().testFetchState(priv);
	}

	@Secure(userid="TestJazzUser2")
	public void testFetchStates() throws TeamRepositoryException {	
		internalTestFetchStates(1);
	}

	@Secure(userid="TestJazzUser2")
	public void testFetchStates2() throws TeamRepositoryException {
		internalTestFetchStates(2);
	}
	
	@Secure(userid="TestJazzUser2")
	public void testFetchStatesPermissionAware() throws TeamRepositoryException {
		internalTestFetchStates(3);
	}	
	
	/**
	 * testVersion picks the call: 1 is fetchStates, 2 is fetchStates2, and both return IItem[]
	 * with null slots; 3 is fetchStatesPermissionAware, which returns an IFetchResult. The six
	 * single-item and mixed cases match internalTestFetchItems, using books as the auditable
	 * items.
	 */
	private void internalTestFetchStates(int testVersion) throws TeamRepositoryException {
		IAuditableHandle protected2 = createBook("testFetchStates_readPermissions", "protected2", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		IAuditableHandle[] auditableItems = new IAuditableHandle[] { protected2 };
		// The IAuditableHandle[] array is what lets the cast in callFetchStates succeed for
		// versions 1 and 3.
		Object uncastResult = callFetchStates(auditableItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", auditableItems.length, result.length);
			assertNotNull("Should have fetched state successfully", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}

		IAuditableHandle private2 = createBook("testFetchStates_readPermissions", "private2", user2);
		auditableItems = new IAuditableHandle[] { private2 };
		uncastResult = callFetchStates(auditableItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", auditableItems.length, result.length);
			assertNotNull("Should have fetched state successfully", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}
		
		IAuditableHandle pub = createBook("testFetchStates_readPermissions", "pub", IContext.PUBLIC);
		auditableItems = new IAuditableHandle[] { pub };
		uncastResult = callFetchStates(auditableItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", auditableItems.length, result.length);
			assertNotNull("Should have fetched state successfully", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}
		
		IAuditableHandle pubProj = createBook("testFetchStates_readPermissions", "pubProj", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT_PUB_UUID);
		auditableItems = new IAuditableHandle[] { pubProj };
		uncastResult = callFetchStates(auditableItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", auditableItems.length, result.length);
			assertNotNull("Should have fetched state successfully", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}

		IAuditableHandle protected1 = createBook("testFetchStates_readPermissions", "protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		auditableItems = new IAuditableHandle[] { protected1 };
		uncastResult = callFetchStates(auditableItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", auditableItems.length, result.length);
			assertNull("Should not have fetched state due to permission denied", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 0, 0, 1);
		}
		
		IAuditableHandle private1 = createBook("testFetchStates_readPermissions", "private1", user1);
		auditableItems = new IAuditableHandle[] { private1 };
		uncastResult = callFetchStates(auditableItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", auditableItems.length, result.length);
			assertNull("Should not have fetched state due to permission denied", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 0, 0, 1);
		}

		// Six mixed handles: slots 0 and 2, project 1 and user 1's private book, are null, and the
		// rest are filled, which is 4 retrieved and 2 denied.
		auditableItems = new IAuditableHandle[] { protected1, protected2, private1, private2, pub, pubProj };
		uncastResult = callFetchStates(auditableItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", auditableItems.length, result.length);
			assertNull("Should not have fetched state due to permission denied", result[0]);
			assertNotNull("Should have fetched state successfully", result[1]);
			assertNull("Should not have fetched state due to permission denied", result[2]);
			assertNotNull("Should have fetched state successfully", result[3]);
			assertNotNull("Should have fetched state successfully", result[4]);
			assertNotNull("Should have fetched state successfully", result[5]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 4, 0, 2);
		}
		
		// now test permission failures due to save
		BookHandle protected1New = (BookHandle) ((IItem) protected1).getWorkingCopy();
		// Saving an unchanged working copy of the project 1 book makes a new state. Both the old
		// and new state handles must be denied, 0 retrieved and 2 denied, because the book stays
		// in project 1.
		protected1New = (BookHandle)toStateHandle(getLibraryService().save((Book) protected1New));
		auditableItems = new IAuditableHandle[] { protected1, protected1New };
		uncastResult = callFetchStates(auditableItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", auditableItems.length, result.length);
			assertNull("Should not have fetched state due to permission denied", result[0]);
			assertNull("Should not have fetched state due to permission denied", result[1]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 0, 0, 2);
		}
		
		// The project 2 book is moved to project 1 and saved. The next request must deny both its
		// old state from project 2 and its new state.
		BookHandle protected2New = (BookHandle) ((IItem) protected2).getWorkingCopy();
		((Book)protected2New).setContextId(RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		// The new state handle replaces protected2New, so the request below holds the state saved
		// before the move and the one saved after it.
		protected2New = (BookHandle)toStateHandle(getLibraryService().save((Book) protected2New));
		auditableItems = new IAuditableHandle[] { protected2, protected2New };
		uncastResult = callFetchStates(auditableItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", auditableItems.length, result.length);
			assertNull("Should not have fetched state due to permission denied", result[0]);
			assertNull("Should not have fetched state due to permission denied", result[1]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 0, 0, 2);
		}
	}
	
	@Secure(userid="TestJazzUser1")
	public void testFetchStatesApplicationManaged() throws TeamRepositoryException {	
		internalTestFetchStatesApplicationManaged(1);
	}
	
	@Secure(userid="TestJazzUser1")
	public void testFetchStates2ApplicationManaged() throws TeamRepositoryException {	
		internalTestFetchStatesApplicationManaged(2);
	}
	
	@Secure(userid="TestJazzUser1")
	public void testFetchStatesPermissionAwareApplicationManaged() throws TeamRepositoryException {	
		internalTestFetchStatesApplicationManaged(3);
	}
	
	/**
	 * Shares the application-managed cases across the three state-read versions. Only version 2
	 * also mixes two struct types, and the final block uses the struct service's test-only state
	 * reads that match the version.
	 */
	private void internalTestFetchStatesApplicationManaged(int testVersion) throws TeamRepositoryException {	
		IAuditableHandle pub = createApplicationManagedAuditableStruct("public");
		IAuditableHandle priv = createApplicationManagedAuditableStruct("_private");
		
		IAuditableHandle[] fetchItems = new IAuditableHandle[] { pub };
		Object uncastResult = callFetchStates(fetchItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNotNull("Fetch should have succeeded", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}
		
		fetchItems = new IAuditableHandle[] { priv };
		uncastResult = callFetchStates(fetchItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Fetch should have failed due to permission denied", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 0, 0, 1);
		}
		
		fetchItems = new IAuditableHandle[] { priv, pub };
		uncastResult = callFetchStates(fetchItems, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Fetch should have failed due to permission denied", result[0]);
			assertNotNull("Fetch should have succeeded", result[1]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 1);
		}
		
		// test multiple application managed types in request
		if(testVersion == 2) {
			// Only fetchStates2 is given the mixed-type request, and only the array form is
			// checked here: slots 0 and 2, the two private structs, are null.
			IAuditableHandle pub2 = createApplicationManagedAuditableStruct2("public");
			IAuditableHandle priv2 = createApplicationManagedAuditableStruct2("#private");
			fetchItems = new IAuditableHandle[] { priv, pub, priv2, pub2 };
			uncastResult = callFetchStates(fetchItems, IRepositoryItemService.COMPLETE, testVersion);
			IItem[] result = (IItem[]) uncastResult;
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNull("Fetch should have failed due to permission denied", result[0]);
			assertNotNull("Fetch should have succeeded", result[1]);
			assertNull("Fetch should have failed due to permission denied", result[2]);
			assertNotNull("Fetch should have succeeded", result[3]);
		}
		
		// test mix of protected items and private items using the test only apis
		fetchItems = new IAuditableHandle[] { pub, priv };
		// The test-only calls must return both the "public" and "_private" states, which in the
		// count form is 2 retrieved and none denied.
		if(testVersion == 1) {
			IItem[] result = getApplicationManagedTestStructService().testFetchStates(fetchItems);
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNotNull("Fetch should have succeeded", result[0]);
			assertNotNull("Fetch should have succeeded", result[1]);	
		} else if(testVersion == 2) {
			IItem[] result = getApplicationManagedTestStructService().testFetchStates2(fetchItems);
			assertEquals("Result should be same length as request", fetchItems.length, result.length);
			assertNotNull("Fetch should have succeeded", result[0]);
			assertNotNull("Fetch should have succeeded", result[1]);	
		} else {
			IFetchResult result = getApplicationManagedTestStructService().testFetchStatesPermissionAware(fetchItems);
			verifyFetchResult(result, 2, 0, 0);
		}
	}
	
	/**
	 * Administrator checks for state reads through version 1; the two tests below repeat them for
	 * versions 2 and 3.
	 */
	@Secure(userid="TestJazzAdmin2")
	public void testFetchStatesSuperAdmin() throws TeamRepositoryException {
		internalTestFetchStatesSuperAdmin(1);
	}
	
	@Secure(userid="TestJazzAdmin2")
	public void testFetchStates2SuperAdmin() throws TeamRepositoryException {
		internalTestFetchStatesSuperAdmin(2);
	}
	
	@Secure(userid="TestJazzAdmin2")
	public void testFetchStatesPermissionAwareSuperAdmin() throws TeamRepositoryException {
		internalTestFetchStatesSuperAdmin(3);
	}
	
	/**
	 * The administrator must read the project 2 book and user 1's private book, then the
	 * application-managed "_private" auditable, in every version.
	 */
	private void internalTestFetchStatesSuperAdmin(int testVersion) throws TeamRepositoryException {
		IAuditableHandle protected1 = createBook("testFetchStates3_readPermissions", "protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		IAuditableHandle private1 = createBook("testFetchStates3_readPermissions", "private1", user1);
		IAuditableHandle[] fetchStates = new IAuditableHandle[] { protected1, private1 };
		Object uncastResult = callFetchStates(fetchStates, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertNotNull("Admin should have permission to fetch protected item", result[0]);
			assertNotNull("Admin should have permission to fetch private item", result[1]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 2, 0, 0);
		}
		
		// The application-managed auditable is requested alone, so the result holds one slot, or 1
		// retrieved and 0 denied.
		IAuditableHandle privateAM = createApplicationManagedAuditableStruct("_private");
		fetchStates = new IAuditableHandle[] { privateAM };
		uncastResult = callFetchStates(fetchStates, IRepositoryItemService.COMPLETE, testVersion);
		if(testVersion == 1 || testVersion == 2) {
			IItem[] result = (IItem[]) uncastResult;
			assertNotNull("Admin should have permission to fetch protected item", result[0]);
		} else {
			verifyFetchResult((IFetchResult) uncastResult, 1, 0, 0);
		}
	}
	
	/**
	 * Runs as an administrator against struct types 3 and 4, which use only the permission-aware
	 * call. Struct 3 "OnlyAdminsHaveAccess" must come back retrieved, while struct 4
	 * "NoOneHasAccess" must be denied, so admin rights do not open every type.
	 */
	@Secure(userid="TestJazzAdmin2")
	public void testShortCircuitAdmins1() throws Exception {
		// test admin short circuit - runs as admin
		IItemHandle am1 = createApplicationManagedTestStruct3("OnlyAdminsHaveAccess");
		IItemHandle[] toFetch = new IItemHandle[] { am1 };
		IFetchResult fetchResult = (IFetchResult) callFetchItems(toFetch, IRepositoryItemService.COMPLETE, false);
		assertNotNull(fetchResult);
		assertTrue(fetchResult.getRetrievedItems().size() == 1);
		assertTrue(fetchResult.getPermissionDeniedItems().size() == 0);
		
		// now test it works for both reads and failures - still runs as admin
		IItemHandle am4 = createApplicationManagedTestStruct4("NoOneHasAccess");
		// The second request checks the denied side: 1 item denied and 0 retrieved, even for the
		// administrator.
		toFetch = new IItemHandle[] { am4 };
		fetchResult = (IFetchResult) callFetchItems(toFetch, IRepositoryItemService.COMPLETE, false);
		assertNotNull(fetchResult);
		assertTrue(fetchResult.getPermissionDeniedItems().size() == 1);
		assertTrue(fetchResult.getRetrievedItems().size() == 0);
	}
	
	/**
	 * The same struct 3 type read by user 1, who is not an administrator, must come back as
	 * denied.
	 */
	@Secure(userid="TestJazzUser1")
	public void testShortCircuitAdmins2() throws Exception {
		// test no permission even with short circuit for admin == runs as non admin
		IItemHandle am2 = createApplicationManagedTestStruct3("UsersDontHaveAccess");
		IItemHandle[] toFetch = new IItemHandle[] { am2 };
		IFetchResult fetchResult = (IFetchResult) callFetchItems(toFetch, IRepositoryItemService.COMPLETE, false);
		assertNotNull(fetchResult);
		assertTrue(fetchResult.getPermissionDeniedItems().size() == 1);
	}
	
	/**
	 * Same nesting as testFetchItemWithCompositeContext, but access comes from marking contexts
	 * public instead of adding user 2 as a member.
	 */
	@Secure(userid="TestJazzUser2")
	public void testFetchItemWithPublicCompositeContext() throws TeamRepositoryException {
		IInternalContextManagerService contextService = getService(IInternalContextManagerService.class);
		ContextMember contributor_1 = new ContextMember(user1, ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
		UUID newContextIdA = contextService.createContextWithMembers(new ContextMember[]{contributor_1});
		ContextMember contextA = new ContextMember(newContextIdA, ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT);
		UUID itemContext = contextService.createContextWithMembers(new ContextMember[]{contextA});
		IItemHandle protected1 = createTestStruct("composite_context_protected1", itemContext);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
		// Making A, the inner context, public is enough for user 2 to read the struct, though user
		// 2 belongs to no context in the chain.
		contextService.setPublic(newContextIdA, true);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
		} catch(PermissionDeniedException e) {
			fail("Permission should not be denied as subcontext is public");
		}
		// Turning A private again must restore the denial.
		contextService.setPublic(newContextIdA, false);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
			
		// A new public context holding only user 1 is nested inside A. Its public flag must carry
		// through A and itemContext, so user 2's read succeeds.
		ContextMember publicContextMember = new ContextMember(user1, ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
		UUID publicContextId = contextService.createContextWithMembers(new ContextMember[]{publicContextMember});
		ContextMember publicContext = new ContextMember(publicContextId, ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT);
		contextService.setPublic(publicContextId, true);
		contextService.addMembersToContext(new ContextMember[]{publicContext}, newContextIdA);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
		} catch(PermissionDeniedException e) {
			fail("Permission should not be denied as subcontext is public");
		}
		
		// The struct's own context becomes public while the nested one turns private, and the read
		// must still succeed because of itemContext alone.
		contextService.setPublic(itemContext, true);
		contextService.setPublic(publicContextId, false);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);

		} catch(PermissionDeniedException e) {
			fail("Permission should not be denied as subcontext is public");
		}
		// With itemContext, A and the nested context all private and user 2 in none of them, the
		// read must be denied.
		contextService.setPublic(itemContext, false);
		try {
			repo.fetchItem(protected1, IRepositoryItemService.COMPLETE);
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			// expected
		}
	}
	
	/**
	 * Reads states modified since time zero through the internal item service. The project 2
	 * struct must be readable, and the project 1 struct must throw PermissionDeniedException.
	 */
	@Secure(userid="TestJazzUser2")
	public void _testFetchStatesModifiedSince() throws TeamRepositoryException {
		IAuditableHandle protected2 = createAuditableTestStruct("protected2", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
		getService(IInternalRepositoryItemService.class).fetchStatesModifiedSince(
				protected2, new Timestamp(0));
		
		IAuditableHandle protected1 = createAuditableTestStruct("protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
		try {
			getService(IInternalRepositoryItemService.class).fetchStatesModifiedSince(
					protected1, new Timestamp(0));
			fail("Should have failed with PermissionDeniedException");
		} catch(PermissionDeniedException e) {
			//expected
		}	
	}
	
	/**
	 * Picks the state-read call by version: 1 is fetchStates, 2 is fetchStates2 and 3 is
	 * fetchStatesPermissionAware. Versions 1 and 3 cast the array to IAuditableHandle[], so
	 * callers must pass an array created as IAuditableHandle[] or the cast throws
	 * ClassCastException.
	 */
	private Object callFetchStates(IItemHandle[] itemHandles, String[] properties, int version) throws TeamRepositoryException {
		if(version == 1) {
			// Version 2 takes the array as given, which is why fetchStates2 can receive any item
			// handle array.
			return repo.fetchStates((IAuditableHandle[]) itemHandles, properties);
		} else if(version == 2) {
			return repo.fetchStates2(itemHandles, properties);
		} else if(version == 3) {
			return repo.fetchStatesPermissionAware((IAuditableHandle[]) itemHandles, properties);
		} 
		// Any version other than 1, 2 or 3 is rejected.
		throw new IllegalArgumentException("bad version number");
			
	}
	
	/**
	 * Checks the three counts and that each has-flag matches them. For example 4, 0, 2 needs
	 * hasMissingItems true, since denied items count as missing, hasNotFoundItems false and
	 * hasPermissionDeniedItems true.
	 */
	private void verifyFetchResult(IFetchResult result, int retrievedCount, int missingCount, int deniedCount) {
		assertEquals("Unexpected number of retrievedItems", retrievedCount, result.getRetrievedItems().size());
		assertEquals("Unexpected number of missing items", missingCount, result.getNotFoundItems().size());
		assertEquals("Unexpected number of permission denied items", deniedCount, result.getPermissionDeniedItems().size());
		// The flag must be true whenever items were either not found or denied, so a denied-only
		// result such as 0, 0, 1 must still report missing items.
		assertEquals("Unexpected result from hasMissingItems", (missingCount + deniedCount) > 0, result.hasMissingItems());
		assertEquals("Unexpected result from hasNotFoundItems", (missingCount) > 0, result.hasNotFoundItems());
		assertEquals("Unexpected result from hasPermissionDeniedItems", (deniedCount) > 0, result.hasPermissionDeniedItems());
	}
	
	/**
	 * Like the other helpers, this one places each struct in IContext.APPLICATION_MANAGED.
	 */
	private IItemHandle createApplicationManagedTestStruct(String data) throws TeamRepositoryException {
		// The service creates the struct, and a working copy of it is moved into
		// IContext.APPLICATION_MANAGED before the save.
		ApplicationManagedTestStruct am = (ApplicationManagedTestStruct) getApplicationManagedTestStructService().createApplicationManagedStruct(data).getWorkingCopy();
		am.setContextId(IContext.APPLICATION_MANAGED);
		// keep track of item so that it is removed during tear down
		delAMTestStructs.add(am);
		// The struct is recorded for teardown before this save, so even a struct whose save throws
		// is still passed to the delete call.
		return getApplicationManagedTestStructService().saveApplicationManagedStruct(am);
	}
	
	/**
	 * Auditable version of the helper above; the state-read tests use the handle it returns, and
	 * tearDown deletes it through deleteApplicationManagedAuditable.
	 */
	private IAuditableHandle createApplicationManagedAuditableStruct(String data) throws TeamRepositoryException {
		ApplicationManagedAuditableStruct am = (ApplicationManagedAuditableStruct) getApplicationManagedTestStructService().createApplicationManagedAuditable(data).getWorkingCopy();
		am.setContextId(IContext.APPLICATION_MANAGED);
		// keep track of item so that it is removed during tear down
		delAMAuditableStructs.add(am);
		return getApplicationManagedTestStructService().saveApplicationManagedAuditable(am);
	}
	
	/**
	 * Same steps through the struct 2 service. The recorded struct goes into its own list, so
	 * tearDown deletes it through that same service.
	 */
	private IAuditableHandle createApplicationManagedAuditableStruct2(String data) throws TeamRepositoryException {
		ApplicationManagedAuditableStruct2 am = (ApplicationManagedAuditableStruct2) getApplicationManagedTestStruct2Service().createApplicationManagedAuditable2(data).getWorkingCopy();
		am.setContextId(IContext.APPLICATION_MANAGED);
		// keep track of item so that it is removed during tear down
		delAM2AuditableStructs.add(am);
		return getApplicationManagedTestStruct2Service().saveApplicationManagedAuditable2(am);
	}
	
	/**
	 * Creates struct 2 items for the mixed-type bulk reads, where "#private" is the data value
	 * that service denies.
	 */
	private IItemHandle createApplicationManagedTestStruct2(String data) throws TeamRepositoryException {
		ApplicationManagedTestStruct2 am = (ApplicationManagedTestStruct2) getApplicationManagedTestStruct2Service().createApplicationManagedStruct2(data).getWorkingCopy();
		am.setContextId(IContext.APPLICATION_MANAGED);
		// keep track of item so that it is removed during tear down
		delAM2TestStructs.add(am);
		return getApplicationManagedTestStruct2Service().saveApplicationManagedStruct2(am);
	}
	
	/**
	 * Creates struct 3 items for the administrator tests; the data string passed in is what
	 * testShortCircuitAdmins1 and testShortCircuitAdmins2 rely on.
	 */
	private IItemHandle createApplicationManagedTestStruct3(String data) throws TeamRepositoryException {
		ApplicationManagedTestStruct3 am = (ApplicationManagedTestStruct3) getApplicationManagedTestStruct3Service().createApplicationManagedStruct3(data).getWorkingCopy();
		am.setContextId(IContext.APPLICATION_MANAGED);
		// keep track of item so that it is removed during tear down
		delAM3TestStructs.add(am);
		return getApplicationManagedTestStruct3Service().saveApplicationManagedStruct3(am);
	}
	
	/**
	 * Creates struct 4 items, which testShortCircuitAdmins1 expects to be denied even to an
	 * administrator.
	 */
	private IItemHandle createApplicationManagedTestStruct4(String data) throws TeamRepositoryException {
		ApplicationManagedTestStruct4 am = (ApplicationManagedTestStruct4) getApplicationManagedTestStruct4Service().createApplicationManagedStruct4(data).getWorkingCopy();
		am.setContextId(IContext.APPLICATION_MANAGED);
		// keep track of item so that it is removed during tear down
		delAM4TestStructs.add(am);
		return getApplicationManagedTestStruct4Service().saveApplicationManagedStruct4(am);
	}
}
