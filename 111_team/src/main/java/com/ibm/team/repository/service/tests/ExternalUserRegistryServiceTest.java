/*
 * Runs the same JUnit 3 tests of the external user registry service once for each provider type,
 * switching the server's registry to that type before the first test of that type runs. suite()
 * builds one test per test method and type, putting the type into the test's name. setUp() then
 * switches the registry and adds five fixture users, once per type for the whole JVM. The fetch,
 * search and group tests check results against those fixtures and the provider's read-only
 * attributes. The @Secure tests expect each call made as that user to be refused.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ExternalUsersDTO;
import com.ibm.team.repository.common.model.FetchUserDTO;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.tests.utils.ExternalUserRegistryUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestSuite;

public class ExternalUserRegistryServiceTest extends AbstractRemoteServiceTestCase {

    /**
     * Separates the method name from the provider type in a test name, e.g. "testFetchUser JETTY".
     */
    private static final String SPACE = " ";

    /**
     * Holds the values passed to addExternalUser when creating a fixture user; roles are the group
     * names the user is put into.
     */
    public static class MockExternalUser {
        private final String name;
        private final String emailAddress;
        private final String userId;
        private final String password;
        private final String[] roles;

        public MockExternalUser(String userId, String password, String name, String emailAddress, String[] roles) {
            this.name = name;
            this.emailAddress = emailAddress;
            this.userId = userId;
            this.password = password;
            this.roles = roles;
        } 
    }

    /**
     * Group sets for fixture users; fetchGroupsForUser must return exactly these for the user.
     */
    private static String[] JAZZ_GUESTS_ONLY = { "JazzGuests" };
    private static String[] JAZZ_USERS_ONLY = { "JazzUsers" };

    /**
     * Expected results of listAllReadOnlyAttributes for each provider type, compared ignoring
     * order.
     */
    private static String[] TEST_PROVIDER_READONLY_ATTS = { IContributor.NAME_PROPERTY, IContributor.EMAIL_ADDRESS_PROPERTY, IContributor.USERID_PROPERTY };
    private static String[] TOMCAT_PROVIDER_READONLY_ATTS = { IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY };
    private static String[] JETTY_PROVIDER_READONLY_ATTS = { IContributor.USERID_PROPERTY };

    /**
     * Fixture users created in every registry. The password always equals the userId. Three full
     * names contain "John" (user3, user4, user5) and only user1 has every group, which the search
     * and membership tests rely on.
     */
    private static MockExternalUser user1 = new MockExternalUser("hford", "hford", "Henry Ford", "hford@somewhere.com", IPermissionService.ALL_GROUPS);
    private static MockExternalUser user2 = new MockExternalUser("externalu", "externalu", "External User", "externalu@test.org", JAZZ_GUESTS_ONLY);
    private static MockExternalUser user3 = new MockExternalUser("jkennedy", "jkennedy", "John F Kennedy", "jkennedy@presidents.gov", JAZZ_USERS_ONLY);
    private static MockExternalUser user4 = new MockExternalUser("jsmith1", "jsmith1", "John A Smith", "jmith1@test.org", JAZZ_USERS_ONLY);
    private static MockExternalUser user5 = new MockExternalUser("ljohnson", "ljohnson", "Lyndon Johnson", "ljohnson@presidents.gove", JAZZ_USERS_ONLY);

    /**
     * Static, so it outlives each test instance: it records the provider types whose registry has
     * already been switched and filled with fixture users.
     */
    private static Set<String> oneTimeSetupVisited = new HashSet<String>(5);

    private IExternalUserRegistryService service = null;

    /**
     * Provider type this instance tests; it is fixed by either constructor and is never null when
     * suite() creates the test.
     */
    private String providerType = null;

    /**
     * Applies the JUnit 3 test convention: name starts with "test", no parameters, void return.
     * doTestFetchGroupsForUser is public but takes a parameter, so it is not picked.
     */
    private static boolean isTestMethod(Method m) {
        String name = m.getName();
        Class[] parameters = m.getParameterTypes();
        Class returnType = m.getReturnType();
        if (parameters.length == 0 && name.startsWith("test") && returnType.equals(Void.TYPE))
            return true;
        return false;
    }

    /**
     * Adds every test method once per type, all TEST tests before all JETTY tests. setUp switches
     * the registry only on a type's first test, so tests must run grouped by type, in the order
     * added.
     */
    public static Test suite() {
        String[] types = new String[]{"TEST", "JETTY"};

        TestSuite suite = new TestSuite(ExternalUserRegistryServiceTest.class.getName());
        Set<String> visited = new HashSet<String>();
        for (String type : types) {
            // Walks up from this class while the class still implements Test, so inherited test
            // methods are included too.
            for (Class superClass = ExternalUserRegistryServiceTest.class; Test.class.isAssignableFrom(superClass); superClass = superClass.getSuperclass()) {
                Method[] methods = superClass.getDeclaredMethods();
                for (Method m : methods) {
                    String name = m.getName();
                    if (!visited.contains(name)) {
                        if (isTestMethod(m)) {
                            suite.addTest(newTest(name, type));
                        }
                    }
                }
            }
        }
        return suite;
    }

    private static Test newTest(String name, String type) {
        return new ExternalUserRegistryServiceTest(name, type);
    }

    /**
     * Expects a name of the form "method type". The part before the space becomes the test name
     * and the part after becomes the provider type. A name without a space makes parts[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public ExternalUserRegistryServiceTest(String name) {
        super(extractName(name));
        String[] parts = name.split(SPACE);
        providerType = parts[1];
    }

    private static String extractName(String name) {
        String[] parts = name.split(SPACE);
        return parts[0];
    }

    /**
     * The test name passed up includes the provider type, so results for the same method under
     * TEST and JETTY can be told apart.
     */
    public ExternalUserRegistryServiceTest(String name, String providerType) {
        super(name + SPACE + providerType);
        this.providerType = providerType;
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        service = getService(IExternalUserRegistryService.class);

        // Switch the registry type before adding users, so the fixtures go into the newly chosen
        // registry. The type is marked done only after all five adds succeed, so if an add fails,
        // the next test of that type repeats the setup.
        if (!oneTimeSetupVisited.contains(providerType)) {
            ExternalUserRegistryUtil.updateRegistryType(providerType);
            createTestUsers();
            oneTimeSetupVisited.add(providerType);
        }
    }

    private void createTestUsers() throws TeamRepositoryException {
        addExternaluser(user1);
        addExternaluser(user2);
        addExternaluser(user3);
        addExternaluser(user4);
        addExternaluser(user5);
    }

    private void addExternaluser(MockExternalUser user) throws TeamRepositoryException {
        service.addExternalUser(user.userId, user.password, user.name, user.emailAddress, user.roles);
    }

    public void testIsExternalRegistryQueryable() throws Exception {
        boolean isQueryable = service.isExternalRegistryQueryable();
        assertEquals(isQueryable, shouldBeQueryable());
    }

    /**
     * Only "NOT_CONFIGURED" is expected to be non-queryable. Both types that suite() creates give
     * true.
     */
    private boolean shouldBeQueryable() {
        if (providerType.equals("NOT_CONFIGURED"))
            return false;
        return true;
    }

    public void testListAllReadOnlyAttributes() throws Exception {
        String[] readOnly = service.listAllReadOnlyAttributes();
        verifyExpectedReadOnly(readOnly);
    }

    /**
     * Any other provider type asserts nothing.
     */
    private void verifyExpectedReadOnly(String[] readOnly) {
        if (providerType.equals("TEST")) {
            verifyMatches(TEST_PROVIDER_READONLY_ATTS, readOnly);
        } else if (providerType.equals("TOMCAT")) {
            verifyMatches(TOMCAT_PROVIDER_READONLY_ATTS, readOnly);
        } else if (providerType.equals("JETTY")) {
            verifyMatches(JETTY_PROVIDER_READONLY_ATTS, readOnly);
        }
    }

    /**
     * Compares two arrays ignoring order: the lengths must be equal and each expected entry must
     * appear in actual.
     */
    private void verifyMatches(String[] expected, String[] actual) {
        assertEquals(expected.length, actual.length);
        List<String> target = Arrays.asList(actual);
        for (int i = 0; i < expected.length; i++) {
            assertTrue(target.contains(expected[i]));
        }
    }

    public void testListApplicationGroups() throws Exception {
        String[] groupNames = service.listApplicationGroups();
        verifyMatches(IPermissionService.ALL_GROUPS, groupNames);
    }

    public void testListApplicationGroups2() throws Exception {
        IExternalGroup[] groups = service.listApplicationGroups2();
        String[] groupNames = getGroupNames(groups);
        verifyMatches(IPermissionService.ALL_GROUPS, groupNames);
    }

    /**
     * Keeps the order of the groups. A null array gives null.
     */
    private String[] getGroupNames(IExternalGroup[] groups) {
        if (groups == null)
            return null;
        int i = 0;
        String[] groupNames = new String[groups.length];
        for (IExternalGroup group : groups) {
            groupNames[i++] = group.getName();
        }
        return groupNames;
    }

    public void testFetchUser() throws Exception {
        doTestFetchUser(user1);
        doTestFetchUser(user2);
        doTestFetchUser(user3);
    }

    private void doTestFetchUser(MockExternalUser user) throws Exception {
        IExternalUser fetched = service.fetchUser(user.userId);
        verifyMatches(fetched, user);
    }

    public void testFetchUser2() throws Exception {
        doTestFetchUser2(user1);
        doTestFetchUser2(user2);
        doTestFetchUser2(user3);
    }

    private void doTestFetchUser2(MockExternalUser user) throws Exception {
        FetchUserDTO fetchedDTO = service.fetchUser2(user.userId);
        IExternalUser fetched = fetchedDTO.getExternaluser();
        verifyMatches(fetched, user);
    }

    /**
     * Compares only the attributes the provider reports as read-only, since those come from the
     * registry itself. For TEST, all three are checked; for JETTY, only the userId.
     */
    private void verifyMatches(IExternalUser fetched, MockExternalUser user) throws Exception {
        assertNotNull(fetched);
        assertNotNull(user);
        String[] supported = service.listAllReadOnlyAttributes();
        if (containsProperty(supported, IContributor.USERID_PROPERTY)) {
            assertEquals(user.userId, fetched.getUserId());
        }
        if (containsProperty(supported, IContributor.EMAIL_ADDRESS_PROPERTY)) {
            // The fixture has a single address, so only the first returned one is compared.
            assertEquals(user.emailAddress, fetched.getEmailAddresses().get(0));
        }
        if (containsProperty(supported, IContributor.NAME_PROPERTY)) {
            assertEquals(user.name, fetched.getFullNames().get(0));
        }
    }

    /**
     * Linear search with equals; false when the array is empty.
     */
    private boolean containsProperty(String[] readonlyProps, String property) {
        for (String candidate : readonlyProps) {
            if (property.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    public void testFetchGroupsForUser() throws Exception {
        doTestFetchGroupsForUser(user1);
        doTestFetchGroupsForUser(user2);
        doTestFetchGroupsForUser(user3);

    }

    /**
     * Expects the user's groups to be exactly its fixture roles, e.g. user2 gives only
     * "JazzGuests".
     */
    public void doTestFetchGroupsForUser(MockExternalUser user) throws Exception {
        String[] groupNames = service.fetchGroupsForUser(user.userId);
        verifyMatches(user.roles, groupNames);
    }

    /**
     * user1 was created with every group, while user5 has only JazzUsers, so both admin checks
     * must be false.
     */
    public void testIsMember() throws Exception {
        for (String groupName : IPermissionService.ALL_GROUPS) {
            assertTrue(service.isMember(user1.userId, groupName));
        }
        assertFalse(service.isMember(user5.userId, "JazzAdmins"));
        assertFalse(service.isMember(user5.userId, "JazzProjectAdmins"));
    }

    public void testFindUsersByName() throws Exception {
        // Name searches are not checked for the JETTY provider.
        if (providerType.equals("JETTY"))
            return;
        String name = "John";
        IExternalUser[] users = service.findUsersByName(name);
        assertNotNull(users);
        // "John" must find exactly user3 and user4; Lyndon Johnson is expected not to match a
        // search by name.
        assertEquals(2, users.length);

        IExternalUser match = findMatch(users, user3);
        assertNotNull(match);
        verifyMatches(match, user3);

        match = findMatch(users, user4);
        assertNotNull(match);
        verifyMatches(match, user4);
    }

    public void testFindUsersByName2() throws Exception {
        if (providerType.equals("JETTY"))
            return;
        String name = "John";
        ExternalUsersDTO usersDTO = service.findUsersByName2(name);
        List<IExternalUser> users = usersDTO.getExternalUsers();
        assertNotNull(users);
        assertEquals(2, users.size());

        IExternalUser match = findMatch(users, user3);
        assertNotNull(match);
        verifyMatches(match, user3);

        match = findMatch(users, user4);
        assertNotNull(match);
        verifyMatches(match, user4);
    }

    /**
     * Matches on userId alone and returns null when absent; the List overload below does the same
     * for the DTO results.
     */
    private IExternalUser findMatch(IExternalUser[] users, MockExternalUser user) {
        for (IExternalUser externalUser : users) {
            if (externalUser.getUserId().equals(user.userId))
                return externalUser;
        }
        return null;
    }

    private IExternalUser findMatch(List<IExternalUser> users, MockExternalUser user) {
        for (IExternalUser externalUser : users) {
            if (externalUser.getUserId().equals(user.userId))
                return externalUser;
        }
        return null;
    }

    public void testFindUsersByAnyName() throws Exception {
        if (providerType.equals("JETTY"))
            return;
        String name = "john";
        IExternalUser[] users = service.findUsersByAnyName(name);
        assertNotNull(users);
        // A search on any name for "john" must also find ljohnson, giving three: user3, user4 and
        // user5.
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

    public void testFindUsersByAnyName2() throws Exception {
        if (providerType.equals("JETTY"))
            return;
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

    /**
     * Changes shared fixture state. user1 must end up back in JazzAdmins, or later tests for this
     * type, such as testIsMember and testFetchGroupsForUser, would fail.
     */
    public void testAddAndRemoveGroups() throws Exception {
        boolean isMember = service.isMember(user1.userId, "JazzAdmins");
        assertTrue(isMember);

        service.removeFromGroup(user1.userId, "JazzAdmins");
        isMember = service.isMember(user1.userId, "JazzAdmins");
        assertFalse(isMember);

        service.addToGroup(user1.userId, "JazzAdmins");
        isMember = service.isMember(user1.userId, "JazzAdmins");
        assertTrue(isMember);
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_AddUser() throws Exception {
        try {
            // If the call were allowed, a user with these values would be added to the registry.
            addExternaluser(new MockExternalUser("userId", "password", "name", "emailAddress", new String[] { "JazzGuests" }));
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_FetchGroups() throws Exception {
        try {
            service.fetchGroupsForUser("TestJazzAdmin1");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_UpdateUser() throws Exception {
        try {
            service.updateExternalUser("userId", "name", "emailAddress", new String[] { "JazzGuests" });
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_UpdateUser2() throws Exception {
        try {
            service.updateExternalUser2("userId", "name", "emailAddress");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_AddToGroup() throws Exception {
        try {
            service.addToGroup("TestJazzAdmin1", "JazzUsers");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_FetchUser() throws Exception {
        try {
            service.fetchUser("TestJazzAdmin1");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_FetchUser2() throws Exception {
        try {
            service.fetchUser2("TestJazzAdmin1");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_FindUsers() throws Exception {
        try {
            service.findUsersByAnyName("TestJazzAdmin1");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
        try {
            service.findUsersByAnyName2("TestJazzAdmin1");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
        try {
            service.findUsersByName("TestJazzAdmin1");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
        try {
            service.findUsersByName2("TestJazzAdmin1");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_IsMember() throws Exception {
        try {
            service.isMember("TestJazzAdmin1", "JazzAdmins");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_RemoveExternalUser() throws Exception {
        try {
            service.removeExternalUser("TestJazzAdmin1");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }

    @Secure(userid = "TestJazzUser1")
    public void testPermissions_RemoveFromGroup() throws Exception {
        try {
            service.removeFromGroup("TestJazzAdmin1", "JazzAdmins");
            fail("Should have received a PermissionDeniedException");
        } catch (PermissionDeniedException e) {
        }
    }
}
