/*
 * Tests an external user registry service against a configured provider type by running one test
 * instance per test method, each tagged with that type. suite() collects the no-argument void test
 * methods from this class and its test superclasses and builds each one with the type "LDAP". The
 * two-argument constructor joins method name and type into the JUnit name, and the one-argument
 * constructor splits them apart again. setUp switches the registry type once per type in each JVM,
 * then fills the expected user, name and membership sets from an optional properties file. The
 * fetch, find and membership tests compare the service's answers with those sets.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.model.ExternalUsersDTO;
import com.ibm.team.repository.common.model.FetchUserDTO;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.utest.framework.utils.ListMap;
import com.ibm.team.repository.service.tests.utils.ExternalUserRegistryUtil;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestSuite;

public class LDAPUserRegistryServiceTest extends AbstractRemoteServiceTestCase {

	/**
	 * A JVM System property that points to a properties file containing 
	 * LDAP / local users configuration settings
	 */
	public static String ADDITIONAL_USER_SETTINGS_POROPERTIES = "ldap.properties";

	
	// properties for ldap additional users
	private static final String INTERNAL_USER_LIST = "INTERNAL_USERS";
	private static final String EXTERNAL_USER_LIST = "EXTERNAL_USERS";
	private static final String USER_MEMBERSHIP_LIST = "MEMBERSHIPS";
	private static final String INTERNAL_USER_NAMES_LIST = "INTERNAL_USERS_NAMES";
	private static final String EXTERNAL_USER_NAMES_LIST = "EXTERNAL_USERS_NAMES";
	private static final String LDAP_PROPERTIES_DELIMITER = ";";
	private static final String SPACE = " ";
	
	/**
	 * Holds only the expected user id, full name and email of a user; the password and roles
	 * arguments are accepted but not stored.
	 */
	public static class MockExternalUser {
		private final String name;
		private final String emailAddress;
		private final String userId;
		
		public MockExternalUser(String userId, String password, String name, String emailAddress, String[] roles){
			this.name = name;
			this.emailAddress = emailAddress;
			this.userId = userId;
		}
	}
	
	
	private static String[] JAZZ_USERS_ONLY = {"JazzUsers"};
	private static String[] LDAP_PROVIDER_READONLY_ATTS = {
		IContributor.NAME_PROPERTY,
		IContributor.EMAIL_ADDRESS_PROPERTY,
		IContributor.USERID_PROPERTY
	};
	private static String[] TOMCAT_PROVIDER_READONLY_ATTS = {
		IContributor.NAME_PROPERTY,
		IContributor.USERID_PROPERTY
	};
	private static String[] JETTY_PROVIDER_READONLY_ATTS = {
		IContributor.USERID_PROPERTY
	};
	
	/**
	 * user1 must already be in JazzAdmins for testAddAndRemoveGroups, and user3, user4 and user5
	 * are the expected hits for the "john" search.
	 */
	private static MockExternalUser user1 = new MockExternalUser("hford","hford", "Henry Ford", "hford@somewhere.com", IPermissionService.ALL_GROUPS);
	private static MockExternalUser user3 = new MockExternalUser("jkennedy", "jkennedy", "John F Kennedy", "jkennedy@presidents.gov", JAZZ_USERS_ONLY);
	private static MockExternalUser user4 = new MockExternalUser("jsmith1", "jsmith1", "John A Smith", "jmith1@test.org", JAZZ_USERS_ONLY);
	private static MockExternalUser user5 = new MockExternalUser("ljohnson", "ljohnson", "Lyndon Johnson", "ljohnson@presidents.gove", JAZZ_USERS_ONLY);
	/**
	 * Static, so it is shared by every test instance in the JVM and keeps the registry-type switch
	 * from repeating for a type already set.
	 */
	private static Set<String> oneTimeSetupVisited = new HashSet<String>(5);
	
	private IExternalUserRegistryService service = null;
	private String providerType = null;
	/**
	 * These collections are per instance and are filled again in each setUp from the properties
	 * file.
	 */
	private Set<String> lInternalUsers = new HashSet<String>(10);
	private Set<String> lExternalUsers = new HashSet<String>(10);
	private ListMap<String, String> mMemberships = new ListMap<String, String>(10);
	private Set<String> lInternalUserNames = new HashSet<String>(10);
	private Set<String> lExternalUserNames = new HashSet<String>(10);
	
	/**
	 * Accepts a method only if it has no parameters, its name starts with "test" and it returns
	 * void; visibility is not checked.
	 */
	private static boolean isTestMethod(Method m) {
		String name = m.getName();
		Class[] parameters = m.getParameterTypes();
		Class returnType = m.getReturnType();
		if (parameters.length == 0 && name.startsWith("test") && returnType.equals(Void.TYPE)) {
			return true;
		}
		return false;
	}

	/**
	 * Walks from this class up through each superclass that is still a Test, so inherited test
	 * methods are included too.
	 */
	public static Test suite() {
		String type = "LDAP";
		TestSuite suite = new TestSuite(LDAPUserRegistryServiceTest.class.getName());
		Class superClass = LDAPUserRegistryServiceTest.class;
		Set<String> visited = new HashSet<String>();
		while (Test.class.isAssignableFrom(superClass)) {
			Method[] methods = superClass.getDeclaredMethods();
			for (Method m : methods) {
				String name = m.getName();
				// A name is taken the first time it is seen, so a subclass method hides a
				// superclass method of the same name; the name is marked as seen even when the
				// method is not a test, so that method also hides inherited ones.
				if (!visited.contains(name)) {
					if (isTestMethod(m)) {
						suite.addTest(newTest(name, type));
					}
					visited.add(name);
				}
			}
			superClass = superClass.getSuperclass();
		}
		return suite;
	}
	
		/**
		 * Goes through the two-argument constructor so that the provider type becomes part of the
		 * test's name.
		 */
		private static Test newTest(String name, String type) {
		return new LDAPUserRegistryServiceTest(name, type);
	}

		
		/*
		 * The name holds the test method name and the provider type,
		 * separated by a space.
		 */
		public LDAPUserRegistryServiceTest(String name) {
			// Requires a name holding a space: for "testIsMember LDAP" the superclass gets
			// "testIsMember" and providerType becomes "LDAP".
			super(extractName(name));
			String[] parts = name.split(SPACE);
			providerType = parts[1];
		}
		
		private static String extractName(String name){
			String[] parts = name.split(SPACE);
			return parts[0];
		}
		
		public LDAPUserRegistryServiceTest(String name, String providerType){
			// The superclass receives "name type", which the one-argument constructor can split
			// back into the method name and the provider type.
			super(name + SPACE + providerType);
			this.providerType = providerType;
		}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		service = this.getService(IExternalUserRegistryService.class);
		
		// Runs before the properties file is read, so the registry is on the right type before any
		// user data is used.
		if (!oneTimeSetupVisited.contains(providerType)){
			ExternalUserRegistryUtil.updateRegistryType(providerType);
			oneTimeSetupVisited.add(providerType);
		}
		
		// load user config properties file (name obtained from System properties)
		String ldapProps = System.getProperty(ADDITIONAL_USER_SETTINGS_POROPERTIES);
		if (ldapProps != null){
			FileInputStream in = new FileInputStream(ldapProps);
			Properties props = new Properties();
			props.load(in);
			setupUsers(props);
			in.close();
		}

		assertNotNull(service);
	}

	/**
	 * Each list is a ";"-separated string with entries trimmed; for example INTERNAL_USERS =
	 * "hford; jsmith1" gives the set {hford, jsmith1}, and a missing key leaves its set as it was.
	 */
	private void setupUsers(Properties props) {
		String sInternalUsers = props.getProperty(INTERNAL_USER_LIST);
		String sExternalUsers = props.getProperty(EXTERNAL_USER_LIST);
		String sMemberships = props.getProperty(USER_MEMBERSHIP_LIST);
		String sInternalNames = props.getProperty(INTERNAL_USER_NAMES_LIST);
		String sExternalNames = props.getProperty(EXTERNAL_USER_NAMES_LIST);
		
		if (sInternalUsers != null) {
			String[] internalUsers = sInternalUsers.split(LDAP_PROPERTIES_DELIMITER);
			for (int i = 0; i < internalUsers.length; i++){
				lInternalUsers.add(internalUsers[i].trim());
			}
		}
		
		if (sExternalUsers != null) {
			String[] externalUsers = sExternalUsers.split(LDAP_PROPERTIES_DELIMITER);
			for (int i = 0; i < externalUsers.length; i++){
				lExternalUsers.add(externalUsers[i].trim());
			}
		}
		
		if (sInternalNames != null){
			String[] names = sInternalNames.split(LDAP_PROPERTIES_DELIMITER);
			for (int i = 0; i < names.length; i++){
				lInternalUserNames.add(names[i].trim());
			}
		}
		
		if (sExternalNames != null){
			String[] names = sExternalNames.split(LDAP_PROPERTIES_DELIMITER);
			for (int i = 0; i < names.length; i++){
				lExternalUserNames.add(names[i].trim());
			}
		}
		
		// MEMBERSHIPS entries look like "user=g1,g2"; each entry must contain "=" or nvpairs[1] is
		// out of range.
		if (sMemberships != null) {
			String[] memberships = sMemberships.split(LDAP_PROPERTIES_DELIMITER);
			for( int i = 0; i < memberships.length; i++ ){
				String[] nvpairs = memberships[i].split("=");
				String user = nvpairs[0].trim();
				String[] groups = nvpairs[1].split(",");
				for (int j = 0; j < groups.length; j++){
					// Each group is put under the same user key; the tests later read get(user) as
					// that user's list of groups.
					mMemberships.put(user, groups[j].trim());
				}
			}
		}
	}

	
	/*
	 * test isExternalRegistryQueryable
	 */
	public void testIsExternalRegistryQueryable() throws Exception {
		assertNotNull(service);
		boolean isQueryable = service.isExternalRegistryQueryable();
		assertEquals(isQueryable, shouldBeQueryable());
	}


	/**
	 * Only the type "NOT_CONFIGURED" is expected to be unqueryable; every other type is expected
	 * to be queryable.
	 */
	private boolean shouldBeQueryable() {
		assertNotNull(providerType);
		if (providerType.equals("NOT_CONFIGURED")){
			return false;
		}
		return true;
	}
	
	/*
	 * test listAllReadOnlyAttributes
	 */
	public void testListAllReadOnlyAttributes() throws Exception {
		assertNotNull(service);
		String[] readOnly = service.listAllReadOnlyAttributes();
		verifyExpectedReadOnly(readOnly);
	}

	/**
	 * Types other than LDAP, TOMCAT and JETTY get no check at all.
	 */
	private void verifyExpectedReadOnly(String[] readOnly) {
		assertNotNull(providerType);
		if (providerType.equals("LDAP")) {
			verifyMatches(LDAPUserRegistryServiceTest.LDAP_PROVIDER_READONLY_ATTS, readOnly);
		} else if (providerType.equals("TOMCAT")) {
			verifyMatches(LDAPUserRegistryServiceTest.TOMCAT_PROVIDER_READONLY_ATTS, readOnly);
		} else if (providerType.equals("JETTY")) {
			verifyMatches(LDAPUserRegistryServiceTest.JETTY_PROVIDER_READONLY_ATTS, readOnly);
		}
	}

	/**
	 * Order is ignored: the lengths must be equal and each expected value must occur in actual.
	 * For example, {"a","b"} matches {"b","a"}, but {"a"} fails against {"a","b"} because the
	 * lengths differ.
	 */
	private void verifyMatches(String[] expected, String[] actual) {
		assertEquals(expected.length, actual.length);
		List<String> target = Arrays.asList(actual);
		for ( int i = 0; i < expected.length; i++ ){
			assertTrue(target.contains(expected[i]));
		}
	}
	
	/*
	 * test listApplicationGroups
	 */
	public void testListApplicationGroups() throws Exception {
		assertNotNull(service);
		String[] groupNames = service.listApplicationGroups();
		verifyMatches(IPermissionService.ALL_GROUPS, groupNames);
	}
	
	/*
	 * test listApplicationGroups2
	 */
	public void testListApplicationGroups2() throws Exception {
		assertNotNull(service);
		IExternalGroup[] groups = service.listApplicationGroups2();
		String[] groupNames = getGroupNames(groups);
		verifyMatches(IPermissionService.ALL_GROUPS, groupNames);
	}

	/**
	 * Returns null for a null array; otherwise it keeps the order of groups, one name per group.
	 */
	private String[] getGroupNames(IExternalGroup[] groups) {
		if (groups == null) {
			return null;
		}
		
		int i = 0;
		String[] groupNames = new String[groups.length];
		for (IExternalGroup group : groups ){
			groupNames[i++] = group.getName();
		}
		return groupNames;
	}
	
	/*
	 * test fetchUser
	 */
	public void testFetchInternalUser() throws Exception {
		Iterator<String> iter = lInternalUsers.iterator();
		while (iter.hasNext()) {
			doTestFetchUser(iter.next());
		}
		
	}
	
	private void doTestFetchUser(String userId) throws Exception {
		assertNotNull(service);
		IExternalUser fetched = service.fetchUser(userId);
		
		verifyMatches(fetched, userId);
	}
	
	/**
	 * The user id is compared only when the provider lists USERID_PROPERTY as read-only; names and
	 * emails only need at least one entry each.
	 */
	private void verifyMatches(IExternalUser fetched, String userId) throws Exception {
		assertNotNull(fetched);
		assertNotNull(service);
		String[] supported = service.listAllReadOnlyAttributes();

		if (containsProperty(supported, IContributor.USERID_PROPERTY)){
			String expectedUserId = userId;
			assertEquals(expectedUserId, fetched.getUserId());
		}
		assertNotNull (fetched.getFullNames());
		assertTrue (fetched.getFullNames().size() != 0);

		assertNotNull (fetched.getEmailAddresses());
		assertTrue (fetched.getEmailAddresses().size() != 0);
	}
	
	/*
	 * test fetchUser2
	 */
	public void testFetchExternalUser() throws Exception {
		Iterator<String> iter = lExternalUsers.iterator();
		while (iter.hasNext()) {
			doTestFetchUser2(iter.next());
		}
		
	}
	
	private void doTestFetchUser2(String userId) throws Exception {
		FetchUserDTO fetchedDTO = service.fetchUser2(userId);
		IExternalUser fetched = fetchedDTO.getExternaluser();
		
		verifyMatches(fetched, userId);
	}

	/**
	 * Each field is compared only when its attribute is read-only for the provider, and only the
	 * first full name and first email are checked. For JETTY that leaves just the user id.
	 */
	private void verifyMatches(IExternalUser fetched, MockExternalUser user) throws Exception {
		assertNotNull(fetched);
		assertNotNull(user);
		assertNotNull(service);
		String[] supported = service.listAllReadOnlyAttributes();
		
		if (containsProperty(supported, IContributor.USERID_PROPERTY)){
			assertEquals(user.userId, fetched.getUserId());
		}
		
		if (containsProperty(supported, IContributor.EMAIL_ADDRESS_PROPERTY)){
			assertEquals(user.emailAddress, fetched.getEmailAddresses().get(0));
		}
		
		if (containsProperty(supported, IContributor.NAME_PROPERTY)){
			assertEquals(user.name, fetched.getFullNames().get(0));
		}
		
	}

	/**
	 * Linear scan using equals, so the property argument must not be null, while null entries in
	 * the array are tolerated.
	 */
	private boolean containsProperty(String[] readonlyProps, String property) {
		for (String string : readonlyProps) {
			if (property.equals(string)) return true;
		}
		return false;
	}
	
	
	/*
	 * test fetchGroupsForUser
	 */
	public void testFetchGroupsForUser() throws Exception {
		Iterator<String> iter = mMemberships.keySet().iterator();
		while (iter.hasNext()){
			String user = iter.next();
			List<String> groups = (List<String>)mMemberships.get(user);
			String[] expected = groups.toArray(new String[0]);
			_testFetchGroupsForUser(user, expected);
		}
	}

	private void _testFetchGroupsForUser(String user, String[] expected) throws Exception {
		String[] groups = service.fetchGroupsForUser(user);
		verifyMatches(expected, groups);
	}

	/*
	 * test is member
	 */
	public void testIsMember() throws Exception {
		assertNotNull(service);
		Iterator<String> iter = mMemberships.keySet().iterator();
		while (iter.hasNext()) {
			String user = iter.next();
			List<String> groups = (List<String>)mMemberships.get(user);
			Iterator<String> iter2 = groups.iterator();
			while (iter2.hasNext()) {
				String group = iter2.next();
				assertTrue (service.isMember(user, group));
			}
			// Each user is expected in exactly the groups listed: JazzUsers and JazzAdmins
			// are ruled out unless they are among the user's listed groups.
			if (!groups.contains("JazzUsers")) {
				assertFalse(service.isMember(user, "JazzUsers"));
			}
			if (!groups.contains("JazzAdmins")) {
				assertFalse(service.isMember(user, "JazzAdmins"));
			}
		}
	}

	/*
	 * test find user by name
	 */
	public void testFindInternalUsersByName() throws Exception{
		Iterator<String> iter = lInternalUserNames.iterator();
		while(iter.hasNext()) {
			_testFindUsersByName(iter.next());
		}
	}

	/**
	 * Each configured internal name must match exactly one user, so a name shared by two directory
	 * entries fails.
	 */
	private void _testFindUsersByName(String name) throws Exception {
		assertNotNull(service);
		IExternalUser[] users = service.findUsersByName(name);
		assertNotNull(users);
		assertEquals(1, users.length);
	}

	/*
	 * test find user by name
	 */
	public void testFindExternalUsersByName() throws Exception{
		Iterator<String> iter = lExternalUserNames.iterator();
		while(iter.hasNext()) {
			_testFindUsersByName2(iter.next());
		}
	}
	
	private void _testFindUsersByName2(String name) throws Exception {
		assertNotNull(service);
		assertNotNull(providerType);
		if (providerType.equals("JETTY")){
			// skipped for the JETTY provider
			return;
		}
		
		ExternalUsersDTO usersDTO = service.findUsersByName2(name);
		List<IExternalUser> users = usersDTO.getExternalUsers();
		assertNotNull(users);
		assertEquals(1, users.size());
	}
	
	/**
	 * Looks a user up by id; null means no user with that id was returned, which the callers then
	 * assert against.
	 */
	private IExternalUser findMatch(IExternalUser[] users, MockExternalUser user){
		for (IExternalUser externalUser : users) {
			String id = externalUser.getUserId();
			if ( id.equals(user.userId) ) {
				return externalUser;
			}
		}
		return null;
	}

	private IExternalUser findMatch(List<IExternalUser> users, MockExternalUser user){
		for (IExternalUser externalUser : users) {
			String id = externalUser.getUserId();
			if ( id.equals(user.userId) ) {
				return externalUser;
			}
		}
		return null;
	}

	/*
	 * test find user by any name
	 */
	public void testFindUsersByAnyName() throws Exception {
		assertNotNull(providerType);
		if (providerType.equals("JETTY")){
			// skipped for the JETTY provider
			return;
		}
		
		String name = "john";
		IExternalUser[] users = service.findUsersByAnyName(name);
		assertNotNull(users);
		assertEquals(3, users.length);
		
		IExternalUser match = findMatch(users, user3);
		assertNotNull(match);
		verifyMatches(match, user3);

		match = findMatch(users, user4);
		assertNotNull(match);
		verifyMatches(match, user4);

		match = findMatch(users, user5);
		assertNotNull(match);
		verifyMatches(match, user5);
	}
	
	/*
	 * test find user by any name
	 */
	public void testFindUsersByAnyName2() throws Exception {
		assertNotNull(providerType);
		if (providerType.equals("JETTY")){
			// skipped for the JETTY provider
			return;
		}
		
		String name = "john";
		ExternalUsersDTO usersDTO = service.findUsersByAnyName2(name);
		List<IExternalUser> users = usersDTO.getExternalUsers();
		assertNotNull(users);
		assertEquals(3, users.size());
		
		IExternalUser match = findMatch(users, user3);
		assertNotNull(match);
		verifyMatches(match, user3);

		match = findMatch(users, user4);
		assertNotNull(match);
		verifyMatches(match, user4);

		match = findMatch(users, user5);
		assertNotNull(match);
		verifyMatches(match, user5);
	}
	
	/*
	 * test add/remove group
	 */
	public void testAddAndRemoveGroups() throws Exception {
		assertNotNull(service);
		boolean isMember = service.isMember(user1.userId, "JazzAdmins");
		assertTrue(isMember);
		service.removeFromGroup(user1.userId, "JazzAdmins");
		
		isMember = service.isMember(user1.userId, "JazzAdmins");
		assertFalse(isMember);

		service.addToGroup(user1.userId, "JazzAdmins");
		isMember = service.isMember(user1.userId, "JazzAdmins");
		assertTrue(isMember);
	}
}
