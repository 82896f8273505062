/*
 * Exercises the external user registry REST service through its three queries: group membership
 * lookup, user id search and application group listing. Each test gets the service, fills a fresh
 * parameter object and checks the returned result set or the exception thrown. The expected
 * outcomes depend on test users and groups the registry already holds, such as TestJazzAdmin1 and
 * TestJazzGuest1 and their group memberships. Tests annotated with @Secure name a guest user and
 * expect PermissionDeniedException, while tests with missing required parameters expect
 * IllegalArgumentException. A private helper scans a result set for a user id and fails on
 * presence or absence as requested.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.UserRegistryAccess;
import com.ibm.team.repository.service.IExternalUserRegistryInfoRestService;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.ExternalUserDTO;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.util.List;

@UserRegistryAccess
public class ExternalUserRegistryInfoRestServiceTests extends AbstractRepositoryServiceTest {

	public ExternalUserRegistryInfoRestServiceTests(String testName) {
		super(testName);
	}
	
	// ----------
	// getUsersInGroupTests
	// ----------
	
	@SuppressWarnings("restriction")
	public void testUsersInGroupSearch_AdminRole() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);

		IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup parms = new IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup();
		parms.groupName = "JazzAdmins"; //$NON-NLS-1$
		
		ResultSetDTO resultSet = svc.getUsersInGroup(parms);
		List<?> exUsers = resultSet.getElements();
		assertTrue("Expected results", exUsers.size() > 0); //$NON-NLS-1$
		
		// includeArchivedInfo is left unset here, so the first returned user is expected to carry
		// no archived value at all, not false.
		ExternalUserDTO dto = (ExternalUserDTO) exUsers.get(0);
		assertNull("Archived element should be null", dto.getArchived()); //$NON-NLS-1$
		
		// TestJazzAdmin1 should be in JazzAdmins group
		assertUserInList("TestJazzAdmin1", true, resultSet); //$NON-NLS-1$
		
		// TestJazzGuest1 shouldn't be in JazzAdmins group
		assertUserInList("TestJazzGuest1", false, resultSet); //$NON-NLS-1$	
	}
	
	
	public void testUsersInGroupSearch_GuestRole() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);

		IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup parms = new IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup();
		parms.groupName = "JazzGuests"; //$NON-NLS-1$
		
		ResultSetDTO resultSet = svc.getUsersInGroup(parms);
		
		// TestJazzGuest1 should be in JazzGuests group
		assertUserInList("TestJazzGuest1", true, resultSet); //$NON-NLS-1$
	}

	@Secure(userid="TestJazzGuest1")
	public void testUsersInGroupSearch_NonAdminPrivileges() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);

		IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup parms = new IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup();
		parms.groupName = "JazzGuests"; //$NON-NLS-1$
		
		try {
			// The call must throw; reaching the fail line means a guest was allowed to list group
			// members.
			svc.getUsersInGroup(parms);
			fail("Expected permission denied exception"); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// Expected
		}
	}

	public void testUsersInGroupSearch_NoGroupName() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);

		// groupName is deliberately left unset, which the service must reject with
		// IllegalArgumentException before querying.
		IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup parms = new IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup();
		
		try {
			svc.getUsersInGroup(parms);
			fail("Expected to fail because of missing group"); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			// Expected
		}
	}
	
	@SuppressWarnings("restriction")
	public void testUsersInGroupSearch_WithArchivedFlagOn() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);

		IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup parms = new IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup();
		parms.groupName = "JazzUsers"; //$NON-NLS-1$
		// Asking for archived info makes the service fill the archived flag that is otherwise left
		// null.
		parms.includeArchivedInfo = true;
		
		ResultSetDTO resultSet = svc.getUsersInGroup(parms);

		int archiveCnt = 0;
		for (Object element: resultSet.getElements()) {
			ExternalUserDTO dto = (ExternalUserDTO) element;
			Boolean archived = dto.getArchived();
			// The flag is a Boolean that may still be null for some users, so only a non-null true
			// value counts as archived.
			if (archived != null && archived.booleanValue()) {
				archiveCnt++;
			}			
		}
		
		assertTrue("There should be at least one archived user", archiveCnt > 0); //$NON-NLS-1$
	}

	
	@SuppressWarnings("restriction")
	public void testUsersInGroupSearch_Pagination() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);

		IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup parms = new IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup();
		parms.groupName = "JazzAdmins"; //$NON-NLS-1$
		// This unpaged query is the reference list that each one-element page is compared against
		// by index.
		ResultSetDTO resultSet = svc.getUsersInGroup(parms);
		
		int startIdx = 0;
		ResultSetDTO pagedResultSet = null;
		// Pages hold one user each, starting at startIdx; with three members the pages at 0, 1 and
		// 2 must match reference entries 0, 1 and 2, and the loop runs until a page reports a
		// count of zero.
		do {
			parms.pageSize = 1;
			parms.startIdx = startIdx;

			pagedResultSet = svc.getUsersInGroup(parms);

			// Check to make sure paged results has the same user as the first set of results
			List<?> pagedList = pagedResultSet.getElements();
			// A page past the last member comes back empty, so the comparison is skipped for it
			// instead of reading a missing reference entry.
			if (pagedList.size() == 1) {
				ExternalUserDTO initDTO = (ExternalUserDTO) resultSet.getElements().get(startIdx);
				ExternalUserDTO pagedDTO = (ExternalUserDTO) pagedList.get(0);
				
				assertEquals("Expected users to be the same", initDTO.getUserId(), pagedDTO.getUserId()); //$NON-NLS-1$
			}
			
			startIdx++;
		} while (pagedResultSet.getCount() != 0);
	}

	
	@SuppressWarnings("restriction")	 
	 public void testUsersInGroupSearch_PaginationWithInvalidPageValues() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);

		IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup parms = new IExternalUserRegistryInfoRestService.ParmsGetUsersInGroup();
		parms.groupName = "JazzAdmins"; //$NON-NLS-1$
		
		// Get count, expecting some results
		ResultSetDTO resultSet = svc.getUsersInGroup(parms);
		// A non-empty group is confirmed first, so the empty pages below come from the invalid
		// paging values and not from an empty group.
		assertTrue("Expected some results", resultSet.getCount() > 0 ); //$NON-NLS-1$
		
		// Try with 30 as starting index, with a negative size
		parms.startIdx = 30;
		// A start index of 30 with a negative page size must yield an empty page rather than an
		// error.
		parms.pageSize = -1;
		resultSet = svc.getUsersInGroup(parms);
		List<?> elements = resultSet.getElements();
		assertEquals("Expected 0 page results", 0, elements.size()); //$NON-NLS-1$
	
		// Try with negative 2 as starting index, with a page size of 30 
		parms.startIdx = -2;
		// A negative start index with a positive page size must also yield an empty page.
		parms.pageSize = 30;
		resultSet = svc.getUsersInGroup(parms);
		elements = resultSet.getElements();
		assertEquals("Expected 0 page results", 0, elements.size()); //$NON-NLS-1$
	}
	
	// ----------
	// searchUsersTests
	// ----------
	
	@SuppressWarnings("restriction")
	public void testUserSearch() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);
		
		IExternalUserRegistryInfoRestService.ParmsGetUsers parms = new IExternalUserRegistryInfoRestService.ParmsGetUsers();
		
		// An exact user id serves as the search term; at least one contributor must match it.
		parms.userIdSearchTerm = "TestJazzGuest1"; //$NON-NLS-1$
		ResultSetDTO results = svc.getContributors(parms);
		assertTrue("Expected results", results.getCount() > 0 ); //$NON-NLS-1$
	}
	
	@SuppressWarnings("restriction")
	@Secure(userid="TestJazzGuest1")
	public void testUserSearch_NonAdmin() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);
		
		IExternalUserRegistryInfoRestService.ParmsGetUsers parms = new IExternalUserRegistryInfoRestService.ParmsGetUsers();
		
		parms.userIdSearchTerm = "TestJazzGuest1"; //$NON-NLS-1$
		try {
			svc.getContributors(parms);
			fail("Expected to fail because of permissions");
		} catch (PermissionDeniedException e) {
			// Expected
		}
 
	}
	
	@SuppressWarnings("restriction")
	public void testUserSearch_NoSearchTerm() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);
		
		// userIdSearchTerm is left unset, which the service must reject with
		// IllegalArgumentException.
		IExternalUserRegistryInfoRestService.ParmsGetUsers parms = new IExternalUserRegistryInfoRestService.ParmsGetUsers();
		
		try {
			svc.getContributors(parms);
			fail("Expected to fail because of missing search term");
		} catch (IllegalArgumentException e) {
			// Expected
		}
	}
	
	@SuppressWarnings("restriction")
	public void testUserSearch_WithWildCard() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);
		
		IExternalUserRegistryInfoRestService.ParmsGetUsers parms = new IExternalUserRegistryInfoRestService.ParmsGetUsers();
		// The trailing asterisk is a wildcard, so more than one guest id must match.
		parms.userIdSearchTerm = "TestJazzGuest*"; //$NON-NLS-1$
		ResultSetDTO results = svc.getContributors(parms);
		int count = results.getCount();
		assertTrue("Expected results", count > 1); //$NON-NLS-1$
		
		// The broader pattern matches ids containing the text anywhere, so it must return strictly
		// more contributors than the prefix search.
		parms.userIdSearchTerm = "*Jazz*"; //$NON-NLS-1$
		results = svc.getContributors(parms);
		final int count2 = results.getCount();
		assertTrue("Expected more results", count2 > count); //$NON-NLS-1$
	}
	
	@SuppressWarnings("restriction")
	public void testUserSearch_HideArchivedUser() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);
		
		IExternalUserRegistryInfoRestService.ParmsGetUsers parms = new IExternalUserRegistryInfoRestService.ParmsGetUsers();
		// The all-matching pattern gives a baseline count that includes archived users.
		parms.userIdSearchTerm = "*"; //$NON-NLS-1$
		ResultSetDTO results = svc.getContributors(parms);
		int count = results.getCount();
		assertTrue("Expected results", count > 1); //$NON-NLS-1$
		
		// With archived users hidden the same search must return fewer results, which requires at
		// least one archived user in the registry.
		parms.hideArchivedUsers = true;
		results = svc.getContributors(parms);
		int count2 = results.getCount();
		assertTrue("Expected less results", count2 < count); //$NON-NLS-1$
	}
	
	@SuppressWarnings({ "restriction", "deprecation" })
	public void testUserSearch_DescendingSort() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);
		
		IExternalUserRegistryInfoRestService.ParmsGetUsers parms = new IExternalUserRegistryInfoRestService.ParmsGetUsers();
		parms.userIdSearchTerm = "*"; //$NON-NLS-1$
		// sortBy is set on both queries so that only sortOrder differs between them.
		parms.sortBy = "userId"; //$NON-NLS-1$
		ResultSetDTO results = svc.getContributors(parms);
		int count = results.getCount();
		assertTrue("Expected results", count > 1); //$NON-NLS-1$
		
		// The same parameter object is reused, so the second query repeats the first one with only
		// the order reversed.
		parms.sortOrder = "desc"; //$NON-NLS-1$
		ResultSetDTO sorted = svc.getContributors(parms);
		
		ContributorDTO unsortedUser = (ContributorDTO) results.getElements().get(0);
		ContributorDTO sortedUser = (ContributorDTO) sorted.getElements().get(0);
		
		// Reversing the order must put a different user id first; this holds only while the
		// registry holds more than one distinct id, which the count check above ensures.
		assertTrue("Expected list to be in different order", 
						!unsortedUser.getUserId().equals(sortedUser.getUserId())); //$NON-NLS-1$
	}
	
	// ----------
	// getGroupsTests
	// ----------

	@SuppressWarnings("restriction")
	public void testGetGroups() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);
		// An admin caller must see at least one application group.
		String[] groups = svc.getApplicationGroups();
		assertTrue("Expected groups", groups.length > 0);  //$NON-NLS-1$
	}

	@SuppressWarnings("restriction")
	@Secure(userid="TestJazzGuest1")
	public void testGetGroups_NonAdmin() throws Exception {
		IExternalUserRegistryInfoRestService svc = getService(IExternalUserRegistryInfoRestService.class);
		try {
			svc.getApplicationGroups();
			fail("Expected to fail because of permissions");
		} catch (PermissionDeniedException e) {
			// Expected
		}
	}
	
	// ----------
	// Helper methods
	// ----------
	@SuppressWarnings({ "restriction", "deprecation" })
	private void assertUserInList(String userId, boolean shouldBeInList, ResultSetDTO rs) {
		// Linear scan comparing user ids exactly; it returns on the first match, failing there
		// only if the user was meant to be absent.
		for (Object obj: rs.getElements()) {
			ExternalUserDTO dto = (ExternalUserDTO) obj;
			if (dto.getUserId().equals(userId)) {
				// Found user
				if (!shouldBeInList) {
					fail("User was found in list.  Expected user to not be returned in query"); //$NON-NLS-1$
				}
				return;
			}
		}
		
		// User not found
		if (shouldBeInList) {
			// Reached only when no element matched, which is a failure only if the user was
			// expected.
			fail("User was not found in list.  Expected user to be returned in query"); //$NON-NLS-1$
		}
	}
	
}
