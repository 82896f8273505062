/*
 * Tests the impersonation service, which runs a task under another contributor's identity: runAs
 * takes an ImpersonationRunnable, and callAs takes a Callable whose result it returns. setUp
 * fetches the services and, for every test except testOnlyAdminsCanImpersonate, asserts the
 * session runs as the admin contributor, since that one test runs under the user named in its
 * Secure annotation. The positive tests impersonate the guest and check the identity or save a
 * contributor. The negative ones expect LoginFailureException for an unknown or archived
 * contributor and PermissionDeniedException for a caller who is not an admin.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LoginFailureException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Tests for impersonating other users through the impersonation service.
 * 
 * See the Secure annotations for more info.
 *
 */
public class IImpersonationServiceTest extends AbstractRepositoryServiceTest {
	
	protected IImpersonationService impersonationSvc;
	protected IContributorService contribSvc;
	protected IRepositoryItemService itemSvc;
	
	public IImpersonationServiceTest(String aName) {
		super(aName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		// The check is skipped by test name, so renaming testOnlyAdminsCanImpersonate would make
		// its setUp fail the admin check.
		if (!getName().equals("testOnlyAdminsCanImpersonate")) {
			// Confirm that we're running under an admin account
			IContributorHandle currUser = getAuthenticatedContributorHandle();
			assertEquals("Expect to be running as ADMIN", 
					Contributor.ADMIN_UUID, 
					currUser.getItemId());
		}
		
		impersonationSvc = getService(IImpersonationService.class);
		contribSvc = getContributorService();
		itemSvc = getService(IUnlockedRepositoryItemService.class);
	}
	
    /**
     * Prefixes the class simple name and an underscore, then defers to the inherited uniqueName;
     * the result serves as the name, user id and email of the new contributor.
     */
    private String uniqueName() {
        String prefix =  getClass().getSimpleName() + "_";
        return super.uniqueName(prefix);
    }
	
	/**
	 * These build handles directly from Contributor's fixed admin and guest UUIDs, without
	 * fetching anything from the repository.
	 */
	protected static ContributorHandle getAdminHandle() {
        IItemType type = IContributor.ITEM_TYPE;
        IItemHandle h = type.createItemHandle(Contributor.ADMIN_UUID, null);
        return (ContributorHandle) h;
    }
	
	protected static ContributorHandle getGuestHandle() {
        IItemType type = IContributor.ITEM_TYPE;
        IItemHandle h = type.createItemHandle(Contributor.GUEST_UUID, null);
        return (ContributorHandle) h;
    }
	
    /**
     * Impersonating the guest user should give us a user identity of guest during the impersonation
     */
    public void testRunAsGuest() throws TeamRepositoryException, ExecutionException {
		ContributorHandle guest = getGuestHandle();
		
		IImpersonationService.ImpersonationRunnable task = new IImpersonationService.ImpersonationRunnable() {
			public void run() throws Exception {
				// Runs inside the impersonation, so the authenticated contributor seen here should
				// be the guest, not the admin from setUp.
				IContributorHandle currentUser = getAuthenticatedContributorHandle();
				assertEquals(Contributor.GUEST_UUID, currentUser.getItemId());
			}
		};
		impersonationSvc.runAs(guest, task);
    }
    
    /**
     * Test that we can only impersonate a user that exists in the database
     */
	public void testCannotImpersonateBogusUser() throws TeamRepositoryException, ExecutionException {
		IItemType type = IContributor.ITEM_TYPE;
		// A freshly generated UUID names no saved contributor, so the service must refuse the
		// login.
		ContributorHandle bogus = (ContributorHandle) type.createItemHandle(UUID.generate(), null);
		
		IImpersonationService.ImpersonationRunnable task = new IImpersonationService.ImpersonationRunnable() {
			public void run() throws Exception {
				fail("Shouldn't be able to impersonate a non-existent user");
			}
		};
		
		// Only LoginFailureException is caught; any other exception propagates and fails the test.
		try {
			impersonationSvc.runAs(bogus, task);
			fail("Should have thrown a LoginFailureException");
		}
		catch (LoginFailureException e) {
			// expected
		}
	}
	
	/**
	 * An impersonated guest should be able to save a new contributor.
	 */
	public void testImpersonatedGuestCanSave() throws TeamRepositoryException, ExecutionException {
		String s = uniqueName();
		// Created locally and not yet saved; the save happens inside the guest task.
		final IContributor newContributor = (IContributor) IContributor.ITEM_TYPE.createItem();
		newContributor.setName(s);
		newContributor.setUserId(s);
		newContributor.setEmailAddress(s);
		
		ContributorHandle guest = getGuestHandle();
		
		Callable<IContributor> task = new Callable<IContributor>() {
			@Override
			public IContributor call() throws Exception {
				IContributor result = contribSvc.saveContributor(newContributor);
				assertNotNull(result);
				return result;
			}
		};
		
		// callAs hands back the Callable's result. The item id must survive the save, and the
		// delete runs after callAs has returned.
		IContributor result = impersonationSvc.callAs(guest, task);
		assertNotNull(result);
		assertEquals(newContributor.getItemId(), result.getItemId());
		contribSvc.deleteContributor(result);
	}
	
	/**
	 * An archived user must not be impersonated.
	 */
	public void testCannotImpersonateArchivedUser() throws TeamRepositoryException, ExecutionException {
		IContributor newContributor = getUnsavedNewContrib();
		// Marked archived before its first save, which runs as the admin from setUp.
		newContributor.setArchived(true);
		IContributor result = contribSvc.saveContributor(newContributor);
		
		IContributorHandle handle = (IContributorHandle) result.getItemHandle();
		
		Callable<Object> task = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				fail("Shouldn't be able to impersonate an archived user");
				return null;
			}
		};
		
		try {
			// Uses callAs, so the archived-user refusal is exercised on the Callable path as well
			// as on runAs.
			impersonationSvc.callAs(handle, task);
			fail("Should have thrown a LoginFailureException");
		}
		catch (LoginFailureException e) {
			// expected
		}
	}
	
	/**
	 * TestJazzGuest1 is NOT an admin, so he gets PermissionDeniedException when he tries to
	 * impersonate guest
	 */
	@Secure(userid="TestJazzGuest1")
	public void testOnlyAdminsCanImpersonate() throws TeamRepositoryException, ExecutionException {
		
		IImpersonationService.ImpersonationRunnable task = new IImpersonationService.ImpersonationRunnable() {
			public void run() throws Exception {
				fail("Only JazzAdmins should be able to impersonate");
			}
		};
		
		// getGuestHandle is inside the try; the expected refusal comes from runAs, because the
		// caller set by the Secure annotation is not an admin.
		try {
			ContributorHandle guest = getGuestHandle();
			impersonationSvc.runAs(guest, task);
			
			fail("Should have thrown PermissionDeniedException");
		}
		catch (PermissionDeniedException e) {
			// expected
		}
	}
}
