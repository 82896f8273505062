/*
 * Checks that item service iterators return fetched items or states in the same order as the input
 * handles, and that a failure on one handle does not end the iteration. Each test builds a handle
 * array, asks ItemServiceIteratorFactory for an iterator and drains it through executeIteration.
 * That helper turns ItemNotFoundException and PermissionDeniedException into recorded indices and
 * null slots, so the assertions can address results by input position. setUp passes true to the
 * read-permission override and tearDown clears it with null, so every test runs under that
 * setting.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.readaccess.tests.util.ReadAccessControlUtil;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Tests for items from the Item Service Iterators.
 * These tests focus on edge cases (eg iterating over lists that require paging).  
 */
public class IItemServiceIteratorTest extends AbstractRepositoryItemServiceTest {

    public IItemServiceIteratorTest(String name){
        super(name);
    }
    
	protected void setUp() throws Exception {
		super.setUp();
		// The override is applied after the base setup, and tearDown resets it after the base
		// teardown, so the setting stays within each test.
		ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(true);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
		ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(null);
	}

	public void testBasicItems() throws TeamRepositoryException {
    	// Positions 1 and 3 get freshly generated UUIDs that match no stored contributor, so they
    	// should fail as not found while positions 0 and 2 resolve.
    	IItemHandle[] testHandles = new IItemHandle[] {
    			toItemHandle(getTestContrib()),
    			IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null),
    			toItemHandle(getTestContrib()),
    			IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null)
    			};
    	IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repo, testHandles, IRepositoryItemService.COMPLETE);
    	List<Integer> notFoundItems = new ArrayList<Integer>(2);
    	// No list is passed for permission errors, so any PermissionDeniedException propagates out
    	// of executeIteration and fails the test.
    	IItem[] test = executeIteration(iterator, notFoundItems, null);

    	verifyCompleteContributor(getTestContrib(), (IContributor) test[0]);
    	assertNull("Should not have found item 1", test[1]);
    	verifyCompleteContributor(getTestContrib(), (IContributor) test[2]);
    	assertNull("Should not have found item 3", test[3]);
	}
 
	public void testBasicStates() throws TeamRepositoryException {
    	IContributor contrib = getTestContrib();
    	// Converting each contributor to a state handle makes the iterator fetch that specific
    	// state, not the current item.
    	IAuditableHandle testHandle = (IAuditableHandle) toStateHandle(contrib);
    	IContributor contrib2 = getTestContrib2();
    	IAuditableHandle testHandle2 = (IAuditableHandle) toStateHandle(contrib2);
    	IAuditableHandle[] testHandles = new IAuditableHandle[] {testHandle, testHandle2};
    	IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchStatesIterator(repo, testHandles, IRepositoryItemService.COMPLETE);
    	// Both lists are null, so any not-found or permission-denied error on either handle fails
    	// the test instead of yielding a null slot.
    	IItem[] test = executeIteration(iterator, null, null);
    	assertTrue("Result should be of length 2", test.length == 2);
    	verifyCompleteContributor(contrib, (IContributor) test[0]);
    	verifyCompleteContributor(contrib2, (IContributor) test[1]);
	}

	/**
	 * The whole test runs as TestJazzUser2, and the expected permission results below depend on
	 * that identity.
	 */
	@Secure(userid="TestJazzUser2")
	public void testPermissionDeniedItems() throws TeamRepositoryException {
    	UUID user1 = getContributorService().fetchContributorByUserId("TestJazzUser1").getItemId();
    	UUID user2 = getContributorService().fetchContributorByUserId("TestJazzUser2").getItemId();
    	IItemHandle protected1 = createTestStruct("protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
    	IItemHandle protected2 = createTestStruct("protected2", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
    	IItemHandle notFound = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);

    	// Each private struct takes a contributor's UUID as its context, one for each test user.
    	IItemHandle private1 = createTestStruct("privateStruct1", user1);
    	IItemHandle private2 = createTestStruct("privateStruct2", user2);
    	IItemHandle pub = createTestStruct("public", IContext.PUBLIC);
    	IItemHandle pubProject = createTestStruct("pubProject", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT_PUB_UUID);
    	
    	// The assertions refer to positions in this array: 0 and 3 are expected to be denied, 2 to
    	// be missing, and the rest to be readable.
    	IItemHandle[] fetchItems = {
    			protected1,
    			protected2,
    			notFound,
    			private1,
    			private2,
    			pub,
    			pubProject
    			};
    	IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repo, fetchItems, IRepositoryItemService.COMPLETE);
    	List<Integer> notFoundItems = new ArrayList<Integer>(1);
    	List<Integer> permDeniedItems = new ArrayList<Integer>(2);
    	// With both lists supplied, executeIteration records the failing indices and leaves nulls
    	// there, so iteration continues past each error.
    	IItem[] test = executeIteration(iterator, notFoundItems, permDeniedItems);

    	assertNotNull("Should have found protected item", test[1]);
    	assertNotNull("Should have found private item", test[4]);
    	assertNotNull("Should have found public item", test[5]);
    	assertNotNull("Should have found item in public project", test[6]);
    	
    	assertTrue("Did not get expected permission denied error", permDeniedItems.contains(0));
    	assertTrue("Did not get expected permission denied error", permDeniedItems.contains(3));
    	// The size checks make sure that no other handle raised the same error, for example a
    	// readable item that was wrongly denied.
    	assertEquals("Too many permission denied errors", 2, permDeniedItems.size());
    	assertTrue("Did not get expected item not found error", notFoundItems.contains(2));
    	assertEquals("Too many item not found errors", 1, notFoundItems.size());
	}

	@Secure(userid="TestJazzUser2")
	public void testPermissionDeniedStates() throws TeamRepositoryException {
    	UUID user1 = getContributorService().fetchContributorByUserId("TestJazzUser1").getItemId();
    	UUID user2 = getContributorService().fetchContributorByUserId("TestJazzUser2").getItemId();

    	IAuditableHandle protected1 = createBook("testPermissionDeniedStates", "protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
    	IAuditableHandle protected2 = createBook("testPermissionDeniedStates", "protected1", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT2_UUID);
    	IAuditableHandle private1 = createBook("testPermissionDeniedStates", "private1", user1);
    	IAuditableHandle private2 = createBook("testPermissionDeniedStates", "private2", user2);
    	IAuditableHandle pub = createBook("testPermissionDeniedStates", "pub", IContext.PUBLIC);
    	IAuditableHandle pubProject = createBook("testPermissionDeniedStates", "pubProject", RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT_PUB_UUID);
    	
    	// The array has no missing handle, so the not-found list at the call below is null and any
    	// ItemNotFoundException fails the test.
    	IAuditableHandle[] fetchStates = {
    			protected1,
    			protected2,
    			private1,
    			private2,
    			pub,
    			pubProject
    			};
    	IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchStatesIterator(repo, fetchStates, IRepositoryItemService.COMPLETE);
    	List<Integer> permDeniedItems = new ArrayList<Integer>(2);
    	IItem[] test = executeIteration(iterator, null, permDeniedItems);

    	assertNotNull("Should have found protected item", test[1]);
    	assertNotNull("Should have found private item", test[3]);
    	assertNotNull("Should have found public item", test[4]);
    	assertNotNull("Should have found item in public project", test[5]);

    	assertTrue("Did not get expected permission denied error", permDeniedItems.contains(0));
    	// Index 2 is private1, so the denied positions here are the first project book and the
    	// other user's private book.
    	assertTrue("Did not get expected permission denied error", permDeniedItems.contains(2));
    	assertEquals("Too many permission denied errors", 2, permDeniedItems.size());
	}

	
	public void testPageOverflowItems() throws TeamRepositoryException {
    	// The array holds 2048 + 3 = 2051 handles. Missing handles sit at index 10, inside the
    	// first 2048, and at index 2049, after them, so a not-found error is checked on each side
    	// of the page split marked below.
    	IItemHandle[] testHandles = new IItemHandle[2048 + 3];
    	for (int i = 0; i < 2048; ++i) {
    		if (i == 10)
    			testHandles[i] = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
    		else
    			testHandles[i] = getTestContrib();
    	}
		// Slots 2048 and 2050 hold real contributors around the missing 2049, which checks that
		// the results stay aligned after the boundary.
		testHandles[2048] = getTestContrib();
    	testHandles[2049] = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
    	testHandles[2050] = getTestContrib();
    	IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repo, testHandles, IRepositoryItemService.COMPLETE);
    	List<Integer> notFoundItems = new ArrayList<Integer>(2);
    	IItem[] test = executeIteration(iterator, notFoundItems, null);

    	// On Page 1
    	verifyCompleteContributor(getTestContrib(), (IContributor) test[9]);
    	assertNull("Should not have found item", test[10]);
    	verifyCompleteContributor(getTestContrib(), (IContributor) test[11]);
    	
    	// On Page 2
    	verifyCompleteContributor(getTestContrib(), (IContributor) test[2048]);
    	assertNull("Should not have found item", test[2049]);
    	verifyCompleteContributor(getTestContrib(), (IContributor) test[2050]);

    	// Exactly two not-found errors means every one of the other 2049 handles resolved.
    	assertEquals("Too many not found items", 2, notFoundItems.size());
	}

	public void testPageOverflowStates() throws TeamRepositoryException {
    	IAuditableHandle[] testHandles = new IAuditableHandle[2048 + 3];
    	// One state handle is reused for every filler slot, so the iterator must cope with the
    	// same state appearing over 2000 times.
    	IAuditableHandle filler = (IAuditableHandle) toStateHandle(getTestContrib());
    	for (int i = 0; i < 2048; ++i) {
    		if (i == 10)
    			testHandles[i] = (IAuditableHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), UUID.generate());
    		else
    			testHandles[i] = filler;
    	}
		testHandles[2048] = filler;
    	testHandles[2049] = (IAuditableHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), UUID.generate());
    	testHandles[2050] = filler;
    	
    	IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchStatesIterator(repo, testHandles, IRepositoryItemService.COMPLETE);
    	List<Integer> notFoundItems = new ArrayList<Integer>(2);
    	IItem[] test = executeIteration(iterator, notFoundItems, null);

    	// On Page 1
    	verifyCompleteContributor(getTestContrib(), (IContributor) test[9]);
    	assertNull("Should not have found item", test[10]);
    	verifyCompleteContributor(getTestContrib(), (IContributor) test[11]);
    	
    	// On Page 2
    	verifyCompleteContributor(getTestContrib(), (IContributor) test[2048]);
    	assertNull("Should not have found item", test[2049]);
    	verifyCompleteContributor(getTestContrib(), (IContributor) test[2050]);

    	assertEquals("Too many not found items", 2, notFoundItems.size());
	}

	
	/**
	 * Calls next once per element and keeps one result slot for each call, so the returned array
	 * is index-aligned with the iterator's input. For example, if the third call throws
	 * ItemNotFoundException, index 2 is added to notFoundItems and results[2] is null. A null list
	 * means that kind of error is not expected, so the exception is rethrown.
	 */
	private IItem[] executeIteration(IItemServiceIterator iterator, List<Integer> notFoundItems, List<Integer> permissionDeniedItems) throws TeamRepositoryException {
		List<IItem> results = new ArrayList<IItem>();
		int index = 0;
		while (iterator.hasNext()) {
			// Starting at null is what leaves a null slot when next throws, since neither catch
			// block assigns item.
			IItem item = null;
			try {
				item = iterator.next();
			} catch (ItemNotFoundException e) {
				if (notFoundItems == null)
					throw e;
				notFoundItems.add(index);
			} catch (PermissionDeniedException e) {
				if (permissionDeniedItems == null)
					throw e;
				permissionDeniedItems.add(index);
			}
			// This add sits outside the try, so it also runs after a caught exception and keeps
			// later results at their input positions.
			results.add(item);
			++index;
		}
		// The array length equals the number of next calls, which the tests use to check that
		// every input handle produced an entry.
		return (IItem[]) results.toArray(new IItem[0]);
	}
	
    
}
