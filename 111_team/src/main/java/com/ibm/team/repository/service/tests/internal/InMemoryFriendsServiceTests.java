/*
 * Tests the internal friends service and the pending friends service using friends built by two
 * factories with random UUID ids and titles. New friends are added through one of the two services
 * and recorded in friendsToRemove, which tearDown drains by removing each by title and asserting
 * it is gone by id. setUp first clears any leftover friend registered for the shared root services
 * location before base setup runs. Persistence tests call restoreDb() and then look the services
 * up again, since the instance fetched afterwards is expected to differ from the field's instance.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.internal.FriendFactory;
import com.ibm.team.jfs.app.friendsconfig.internal.IFriendEx;
import com.ibm.team.jfs.app.friendsconfig.internal.IFriendFactoryEx;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.IPendingFriendsService;
import com.ibm.team.repository.service.tests.AbstractDisabledDatabaseServiceTest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class InMemoryFriendsServiceTests extends AbstractDisabledDatabaseServiceTest {

	private IInternalFriendsService internalFriendsService = null;
	private IPendingFriendsService pendingFriendsService = null;
	/**
	 * Filled by newFriend and newPendingFriend; tearDown removes every friend listed here through
	 * the internal friends service.
	 */
	private List<IFriend> friendsToRemove = new ArrayList<IFriend>();
	public static final String FRIEND_ROOT_SERVICES_URL = "https://some.url.com:9444/jazz/rootservices";
    public static final String FRIEND_NORMALIZED_SCR_URL= "https://some.url.com:9444/jazz/scr";
	
	
	public InMemoryFriendsServiceTests(String name) {
		super(name);
	}
	
	@Override
	protected void setUp() throws Exception {
		internalFriendsService = getService(IInternalFriendsService.class);
		
		// Remove any friend left over for the test root services location
		FriendsConfig config = internalFriendsService.getFriendsConfig();
		// Friends are matched here by root services location, not by id, so a friend left by an
		// earlier run with the same location is found and removed before it can clash with new
		// ones.
		IFriend friend = config.getFriendMatchForRootServicesLocation(URI.create(FRIEND_ROOT_SERVICES_URL));
		if (friend != null) {
			config.removeFriend(friend);
		}
		super.setUp();
		// The service is looked up again after super.setUp() so the tests use the instance
		// available after base setup, not the one used for the cleanup above.
		internalFriendsService = getService(IInternalFriendsService.class);
		pendingFriendsService = getService(IPendingFriendsService.class);
	}
	
	@Override
	protected void tearDown() throws Exception {
		// Looked up fresh because a test may have called restoreDb(), after which the field can
		// refer to an older service instance.
		internalFriendsService = getService(IInternalFriendsService.class);

		for (IFriend friend: friendsToRemove) {
			internalFriendsService.removeFriend(friend.getTitle());
			assertNull(internalFriendsService.getFriendsConfig().getFriendById(friend.getId()));
		}
		
		super.tearDown();
	}
	
	/**
	 * Friend should automatically normalize and convert an input scr url like https://localhost:9443/jazz//scr
	 * into https://localhost:9443/jazz/scr
	 */
	public void testFriendNormalizedUri() throws Exception {
		String title = UUID.generate().getUuidValue();
		// replaceAll doubles the slash before the final segment, turning the normalized URL ending
		// in /jazz/scr into one ending in /jazz//scr.
		String unnormalizedUri = FRIEND_NORMALIZED_SCR_URL.replaceAll("/scr", "//scr");
		IFriendEx f = createFriend(title, FRIEND_ROOT_SERVICES_URL, unnormalizedUri);
		assertEquals(FRIEND_NORMALIZED_SCR_URL, f.getScrLocation().toString());
	}

	/**
	 * Simple test case to add and remove a friend.
	 */
	public void testRemoveFriend() throws Exception {
		String title = UUID.generate().getUuidValue();
		IFriend friend = newFriend(title);
		internalFriendsService.removeFriend(title);
		assertNull(internalFriendsService.getFriendsConfig().getFriendById(friend.getId()));
	}
	
	/**
	 * A root services uri with a doubled slash should be normalized.
	 */
	public void testUnnormalizedFriend() {
		String path = FRIEND_ROOT_SERVICES_URL;
		int last = path.lastIndexOf('/');
		String badUri = path.substring(0, last);
		// lastIndexOf finds the slash before the last path segment; substring drops that segment,
		// and re-appending "/" plus the segment with its slash gives a doubled slash, e.g.
		// /jazz/rootservices becomes /jazz//rootservices.
		badUri = badUri + "/" + path.substring(last);
		IFriend f = createFriend(UUID.generate().getUuidValue(), badUri);
		assertEquals(FRIEND_ROOT_SERVICES_URL, f.getRootServicesLocation().toString());
	}
	
	/**
	 * Simple test to ensure no duplicate friends
	 */
	public void testAddDuplicate() throws Exception {
		String title = UUID.generate().getUuidValue();
		IFriend friend = newFriend(title);
		try {
			// The same friend object, with the same id and title, is added a second time and must
			// be refused with TeamRepositoryException.
			internalFriendsService.addNewFriend(friend);
			fail("Expected a duplicate friend to fail");	
		} catch (TeamRepositoryException e) {
			// Expected result for adding duplicate
		}
	}
	
	/**
	 * Creating a new friend should add it to permanent storage.
	 */
	public void testFriendAddedToStorage() throws Exception {
		String title = UUID.generate().getUuidValue();
		IFriend friend = newFriend(title);

		// restoreDb() replaces the services, so finding the friend through a newly fetched service
		// shows it was persisted and not only held in memory.
		restoreDb();
		
		IInternalFriendsService newInternalFriendSvc = getService(IInternalFriendsService.class);
		assertNotEquals("Expected a different internal friend service", newInternalFriendSvc, this.internalFriendsService);
		
		assertNotNull("Expected a friend to be created in permanent storage", 
				newInternalFriendSvc.getFriendsConfig().getFriendById(friend.getId()));
		
		final IPendingFriendsService pendingFriendsSvc = getService(IPendingFriendsService.class);
		// The friend is also removed through the pending service, and the test checks that it is
		// absent from the pending list afterwards.
		pendingFriendsSvc.removeFriend(title);
		assertNull("Friend not removed from the pending list", 
				pendingFriendsSvc.getFriendsConfig().getFriendById(friend.getId()));
	}
	
	/**
	 * Pending friends should still be in the friends service.
	 */
	public void testFriendAddedToPendingListIsCreatedInFriendsService() throws Exception {
		String title = UUID.generate().getUuidValue();
		IFriend friend = newPendingFriend(title);
		assertNotNull("Expected a pending friend to be found in friends service", internalFriendsService.getFriendsConfig().getFriendById(friend.getId()));
		
		// After the restore the pending friend must still be reachable through a newly fetched
		// internal friends service.
		restoreDb();
		
		IInternalFriendsService newInternalFriendSvc = getService(IInternalFriendsService.class);
		assertNotNull("Expected a pending friend to be found in friends service after db is restored", 
						newInternalFriendSvc.getFriendsConfig().getFriendById(friend.getId()));
	}
	
	/**
	 * Creates a friend for a basic test case
	 */
	private IFriend newFriend(String title) throws Exception {
		IFriend f = createFriend(title);
		internalFriendsService.addNewFriend(f);
		// The id assigned in createFriend is used to confirm the add before the friend is queued
		// for removal in tearDown.
		assertNotNull(internalFriendsService.getFriendsConfig().getFriendById(f.getId()));
		friendsToRemove.add(f);
		return f;
	}
	
	private IFriend createFriend(String title) {
		return createFriend(title, FRIEND_ROOT_SERVICES_URL);
	}

	private IFriend createFriend(String title, String uriString) {
		String id = UUID.generate().getUuidValue();
		// Each call produces a fresh UUID as the friend id, so two friends built with the same
		// title still have different ids.
		return FriendFactory.INSTANCE.createFriend(id, title, new ArrayList<>(), URI
				.create(uriString), "key", "secret", false);
	}
	
	private IFriendEx createFriend(String title, String uriString, String scrUriString) {
		String id = UUID.generate().getUuidValue();
		// This factory overload also takes an scr location, and its result is cast to IFriendEx so
		// callers can read that location back.
		return (IFriendEx) IFriendFactoryEx.FACTORY.createFriend(id, title, new ArrayList<>(), URI
				.create(uriString), URI.create(scrUriString), "key", "secret", false, "hostkey", true);
	}
	
	/**
	 * Creates a pending friend for a basic test case
	 */
	private IFriend newPendingFriend(String title) throws Exception {
		IFriend f = createFriend(title);
		// Added only through the pending service; the test that uses this helper then expects the
		// friend to appear in the internal friends service as well.
		pendingFriendsService.addNewFriend(f);
		assertNotNull(pendingFriendsService.getFriendsConfig().getFriendById(f.getId()));
		friendsToRemove.add(f);
		return f;
	}
}
