/*
 * Checks that synchronizing users from an LDAP external user registry makes a fixed set of users
 * fetchable, with the expected user ID, name, mail and groups. setUp switches the registry type to
 * LDAP once per JVM, tracked in a static set. testSyncUsers starts synchronization, waits 30
 * seconds, then validates each entry of ExpectedResults.users through the service.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.model.FetchUserDTO;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.service.tests.utils.ExternalUserRegistryUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LDAPActiveDirectorySyncTest extends AbstractRemoteServiceTestCase {
	/**
	 * Holds the expected data. The user list is filled in the instance initializer of an anonymous
	 * LinkedList subclass. It declares serialVersionUID because LinkedList is Serializable.
	 */
	public static class ExpectedResults {
		public int numUsers = 562;
		public List<User> users = new LinkedList<User>() {
			private static final long serialVersionUID = 2617028616269155043L;
			{
				add(new User("Jazz Admin","jazzadmin@foo.com","Jazz Admin","JazzAdmins"));
				add(new User("Jazz_Admin-123","jazzadminspecial@foo.com","Jazz_Admin-123","JazzAdmins"));
				add(new User("Jazz Admin Sub 1","jazzadminsub1@foo.com","Jazz Admin Sub 1","JazzAdmins"));
				add(new User("Jazz Admin Sub 2","jazzadminsub2@foo.com","Jazz Admin Sub 2","JazzAdmins"));
				add(new User("Jazz User","jazzuser@foo.com","Jazz User","JazzUsers"));
				add(new User("Jazz User Sub 1","jazzusersub1@foo.com","Jazz User Sub 1","JazzUsers"));
				add(new User("Jazz User Sub 2","jazzusersub2@foo.com","Jazz User Sub 2","JazzUsers"));
				add(new User("Jazz Guest","jazzguest@foo.com","Jazz Guest","JazzGuests"));
				add(new User("Jazz Guest Sub 1","jazzguestsub1@foo.com","Jazz Guest Sub 1","JazzGuests"));
				add(new User("Jazz Guest Sub 2","jazzguestsub2@foo.com","Jazz Guest Sub 2","JazzGuests"));
				add(new User("Jazz Project Admin","jazzprojectadmin@foo.com","Jazz Project Admin","JazzProjectAdmins"));
				add(new User("Jazz All", "jazzall@foo.com","Jazz All","JazzAdmins,JazzUsers,JazzGuests,JazzProjectAdmins"));
				add(new User("Jazz Admin 1", "jazzadmin1@foo.com","Jazz Admin 1","JazzAdmins"));
				add(new User("Jazz Admin 5", "jazzadmin5@foo.com","Jazz Admin 5","JazzAdmins"));
				add(new User("Jazz Admin 10", "jazzadmin10@foo.com","Jazz Admin 10","JazzAdmins"));
				add(new User("Jazz User 1", "jazzuser1@foo.com","Jazz User 1","JazzUsers"));
				add(new User("Jazz User 20", "jazzuser20@foo.com","Jazz User 20","JazzUsers"));
				add(new User("Jazz User 50", "jazzuser50@foo.com","Jazz User 50","JazzUsers"));
				add(new User("Jazz User 100", "jazzuser100@foo.com","Jazz User 100","JazzUsers"));
				add(new User("Jazz User 500", "jazzuser500@foo.com","Jazz User 500","JazzUsers"));				
			}
		};
	}
	
	/**
	 * Expected values for one user. Groups are passed as one comma-separated string.
	 */
	public static class User {
		public String name;
		public String mail;
		public String userId;
		public Set<String> groups = new HashSet<String>();
		
		public User(String name, String mail, String userId, String groups) {
			this.name = name;
			this.mail = mail;
			this.userId = userId;
			// Replaces the field's initial empty set.
			// "JazzAdmins,JazzUsers,JazzGuests,JazzProjectAdmins" gives a set of 4 names.
			// Splitting on "," does not trim, so a space after a comma would stay part of the next
			// name.
			this.groups = new HashSet<String>(Arrays.asList(groups.split(",")));
		}
	}
	private ExpectedResults expectedResults = new ExpectedResults();
	private String providerType = "LDAP";
	
	/**
	 * Static, so it outlives the separate test instances JUnit creates per test method. Keyed by
	 * provider type, so updateRegistryType runs once per type per JVM.
	 */
	private static Set<String> oneTimeSetupVisited = new HashSet<String>(5);
	private IExternalUserRegistryService service = null;

	public LDAPActiveDirectorySyncTest(String name) {
		super(name);
	}

	/**
	 * The service is looked up before the registry type is switched, and its null check comes
	 * last.
	 */
	protected void setUp() throws Exception {
		super.setUp();
		service = (IExternalUserRegistryService) getService(IExternalUserRegistryService.class);
		if(!oneTimeSetupVisited.contains(providerType)) {
			ExternalUserRegistryUtil.updateRegistryType(providerType);			
			oneTimeSetupVisited.add(providerType);
		}
		assertNotNull(service);
	}

	/**
	 * Must be synchronized because Object.wait requires holding this object's monitor; otherwise
	 * it throws IllegalMonitorStateException. The wait serves as a fixed delay of up to 30 000 ms
	 * for synchronization to finish. It can end early on notify or a spurious wakeup.
	 */
	public synchronized void testSyncUsers() throws Exception {
		System.err.println("Synchronizing users.");
		service.synchronizeUsers();
		this.wait(30*1000); // 30 sec.
		System.err.println("Validating users.");
		for(User user : expectedResults.users) {
			validateUser(user);
		}
	}
	
	/**
	 * Throws a plain Exception, not an assertion failure, when the user or its external user is
	 * missing. Only the first full name and first email address are compared. Group checking
	 * requires the returned count to equal the expected set size and every returned name to be in
	 * that set.
	 */
	private void validateUser(User user) throws Exception {
		System.err.println(new StringBuilder("Fetching user [").append(user.userId).append("].").toString());
		FetchUserDTO fetchedUser = service.fetchUser2(user.userId);
		if(fetchedUser == null || fetchedUser.getExternaluser( )== null) {
			throw new Exception(new StringBuilder("Didn't find user [").append(user.userId).append("] in LDAP user registry.").toString());
		} else {
			IExternalUser fetched = fetchedUser.getExternaluser();
			assertEquals(user.userId,fetched.getUserId());
			assertEquals(user.name,fetched.getFullNames().get(0));
			assertEquals(user.mail,fetched.getEmailAddresses().get(0));
			String[] groups = service.fetchGroupsForUser(user.userId);
			assertEquals(groups.length,user.groups.size());
			for(String g : groups) {
				assertTrue(user.groups.contains(g));
			}
		}
	}
}
