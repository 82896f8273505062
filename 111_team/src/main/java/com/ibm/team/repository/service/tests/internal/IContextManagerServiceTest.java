/*
 * Exercises the context manager services against a live repository. The internal service adds and
 * removes contributors, toggles public state and maps context URLs, and the public service is then
 * asked whether users are members, which contexts they belong to and who the members are. Each
 * test builds fresh context ids through createContextUUID, which records them so tearDown can
 * remove the five test users from each and set it private again. setUp must obtain the services
 * and force read-permission enforcement before a test runs, and tearDown clears that setting after
 * cleanup. Most membership checks go through isUserInContext, which asks about a given member id
 * rather than the signed-in user.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.tests.common.service.ILibraryService;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.util.ArrayList;
import java.util.List;

public class IContextManagerServiceTest extends AbstractRepositoryServiceTest {

    /**
     * Public API for questions that depend on the signed-in user, such as isUserInContext(UUID),
     * getUserContexts and the URL lookup.
     */
    private IContextManagerService svc;
    /**
     * Internal API that changes membership, public state and URL mappings; cleanup and the
     * member-id check in contextManagerContainsRow also use it.
     */
    private IInternalContextManagerService internalSvc;
    /**
     * Saves change events that carry a context id; only the two private-context-with-no-members
     * tests use it.
     */
    private IChangeEventService changeEventService;
    /**
     * Holds every id handed out by createContextUUID, including ones a test never adds members to.
     * tearDown walks this list, so ids made with UUID.generate directly or returned by
     * createContextWithMembers are not cleaned here.
     */
    private List<UUID> uuidsToClean = new ArrayList<UUID>();

    public IContextManagerServiceTest(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
        // The services are fetched after super.setUp, and the override call below needs
        // internalSvc, so the lookup must come first.
        svc = getService(IContextManagerService.class);
        internalSvc = getService(IInternalContextManagerService.class);
        changeEventService = getService(IChangeEventService.class);
        //Override read permission configuration flag. Enforce read permissions for all the contexts owned by this test
        internalSvc.overrideReadPermissionConfiguration(true);
    }

    protected void tearDown() throws Exception {
        // Cleanup runs after super.tearDown and still uses internalSvc; the override is cleared
        // only after cleanup, so cleanup runs with enforcement still on.
        super.tearDown();
        cleanUpAllContexts();
        //Clear the override configuration
        internalSvc.overrideReadPermissionConfiguration(null);
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testAddUser() throws TeamRepositoryException {
        // The context is just a generated id. Adding a second user must keep the first, and
        // isValidContext must then report the id as a context.
        IContributorHandle contrib = getContributor("TestJazzUser1");
        UUID context = createContextUUID();
        internalSvc.addUserToContext(contrib, context);
        assertTrue(isUserInContext(contrib, context));
        IContributorHandle contrib2 = getContributor("TestJazzUser2");
        internalSvc.addUserToContext(contrib2, context);
        assertTrue(isUserInContext(contrib, context));
        assertTrue(isUserInContext(contrib2, context));
        assertTrue(internalSvc.isValidContext(context));
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testAddUsers() throws TeamRepositoryException {
        IContributorHandle[] contribs = new IContributorHandle[2];
        contribs[0] = getContributor("TestJazzAdmin1");
        contribs[1] = getContributor("TestJazzGuest1");

        UUID context = createContextUUID();
        // Both handles go in one addUsersToContext call, and each must then be found by its item
        // id.
        internalSvc.addUsersToContext(contribs, context);
        assertTrue(isUserInContext(contribs[0], context));
        assertTrue(isUserInContext(contribs[1], context));
        assertTrue(internalSvc.isValidContext(context));
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testAddInvalidUser() throws Exception {
        // A null contributor, a null context or a null array must each be rejected with
        // IllegalArgumentException, for both the single and the array form.
        UUID context = createContextUUID();
        try {
            internalSvc.addUserToContext(null, context);
            fail("Must have thrown a illegal argument exception");
        } catch(IllegalArgumentException e) {}

        IContributorHandle contrib = getContributor("TestJazzUser1");
        try {
            internalSvc.addUserToContext(contrib, null);
            fail("Must have thrown a illegal argument exception");
        } catch(IllegalArgumentException e) {}

        try {
            internalSvc.addUsersToContext(null, context);
            fail("Must have thrown a illegal argument exception");
        } catch(IllegalArgumentException e) {}

        // The second element stays null. The test only checks that an exception is thrown, not
        // which null argument triggered it.
        IContributorHandle[] contribs = new IContributorHandle[2];
        contribs[0] = getContributor("TestJazzAdmin1");
        try {
            internalSvc.addUsersToContext(contribs, null);
            fail("Must have thrown a illegal argument exception");
        } catch(IllegalArgumentException e) {}
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testIsValidContext() throws TeamRepositoryException {
        UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();

        // The context is built from a member list rather than a generated id.
        ContextMember contributor_1 = new ContextMember(contrib_1, ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR);

        // createContextWithMembers returns the new id, which is not in uuidsToClean, so the test
        // removes it itself and then expects isValidContext to report false.
        UUID newContextId = internalSvc.createContextWithMembers(new ContextMember[]{contributor_1});
        assertTrue(internalSvc.isValidContext(newContextId));
        internalSvc.removeContext(newContextId);
        assertFalse(internalSvc.isValidContext(newContextId));

    }

    @TestRunMode(mode=TestMode.JTS)
    public void testRemoveUser() throws TeamRepositoryException {
        IContributorHandle[] contribs = new IContributorHandle[2];
        contribs[0] = getContributor("TestJazzUser2");
        contribs[1] = getContributor("TestJazzGuest1");
        UUID context = createContextUUID();
        internalSvc.addUsersToContext(contribs, context);
        // Removing one of two members must leave the other in place.
        internalSvc.removeUserFromContext(contribs[0], context);
        assertFalse(isUserInContext(contribs[0], context));
        assertTrue(isUserInContext(contribs[1], context));

        // IContext.PUBLIC is reserved: removing even a real user from it must throw
        // IllegalArgumentException.
        try {
            internalSvc.removeUserFromContext(contribs[0], IContext.PUBLIC);
            fail("Should not be allowed to modify the public context table");
        } catch(IllegalArgumentException e) {}
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testRemoveUsers() throws TeamRepositoryException {
        IContributorHandle[] contribs = new IContributorHandle[4];
        contribs[0] = getContributor("TestJazzUser1");
        contribs[1] = getContributor("TestJazzUser2");
        contribs[2] = getContributor("TestJazzGuest1");
        contribs[3] = getContributor("TestJazzGuest2");
        UUID context = createContextUUID();
        internalSvc.addUsersToContext(contribs, context);

        IContributorHandle[] delContribs = new IContributorHandle[2];
        // Fresh handles are fetched for the same user ids. The asserts that follow show that
        // removal matches by item id, so the handles need not be the objects that were added.
        delContribs[0] = getContributor("TestJazzUser1");
        delContribs[1] = getContributor("TestJazzGuest1");
        internalSvc.removeUsersFromContext(delContribs, context);
        assertFalse(isUserInContext(contribs[0], context));
        assertTrue(isUserInContext(contribs[1], context));
        assertFalse(isUserInContext(contribs[2], context));
        assertTrue(isUserInContext(contribs[3], context));

        // The array form is guarded the same way for the public context.
        try {
            internalSvc.removeUsersFromContext(contribs, IContext.PUBLIC);
            fail("Should not be allowed to modify the public context table");
        } catch(IllegalArgumentException e) {}
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testRemoveInvalidUser() throws TeamRepositoryException {
        // This mirrors testAddInvalidUser for removal: a null contributor, null context or null
        // array must each throw IllegalArgumentException.
        UUID context = createContextUUID();
        try {
            internalSvc.removeUserFromContext(null, context);
            fail("Should have thrown a illegal argument exception");
        } catch(IllegalArgumentException e) {}

        IContributorHandle[] contribs = new IContributorHandle[2];
        contribs[0] = getContributor("TestJazzUser2");
        contribs[1] = getContributor("TestJazzGuest1");
        try {
            internalSvc.removeUserFromContext(contribs[0], null);
            fail("Should have thrown a illegal argument exception");
        } catch(IllegalArgumentException e) {}

        try {
            internalSvc.removeUsersFromContext(contribs, null);
            fail("Should have thrown a illegal argument exception");
        } catch(IllegalArgumentException e) {}

        try {
            internalSvc.removeUsersFromContext(null, context);
            fail("Should have thrown a illegal argument exception");
        } catch(IllegalArgumentException e) {}
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testRemoveAbsentUser() throws TeamRepositoryException {
        IContributorHandle contrib = getContributor("TestJazzUser1");
        UUID context = createContextUUID();
        // Removing a user who was never added must not throw. The test has no asserts and passes
        // if all three calls complete; the third runs after a real add.
        internalSvc.removeUserFromContext(contrib, context);
        internalSvc.addUserToContext(contrib, context);
        internalSvc.removeUserFromContext(contrib, context);
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testRemoveAbsentUsers() throws TeamRepositoryException {
        IContributorHandle[] contribs = new IContributorHandle[2];
        contribs[0] = getContributor("TestJazzUser2");
        contribs[1] = getContributor("TestJazzGuest1");
        UUID context = createContextUUID();
        // A bulk removal on a context with no members must also complete without an exception.
        internalSvc.removeUsersFromContext(contribs, context);
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testRemoveUserMix() throws TeamRepositoryException {
        IContributorHandle[] contribs = new IContributorHandle[2];
        contribs[0] = getContributor("TestJazzUser2");
        contribs[1] = getContributor("TestJazzGuest1");
        UUID context = createContextUUID();
        // Only contribs[0] is a member, so the bulk removal below mixes a present user and an
        // absent one and must still complete.
        internalSvc.addUserToContext(contribs[0], context);
        assertTrue(isUserInContext(contribs[0], context));
        internalSvc.removeUsersFromContext(contribs, context);
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testPublic() throws TeamRepositoryException {
        UUID context = createContextUUID();
        IContributorHandle contrib = getContributor("TestJazzUser1");
        IContributorHandle contrib2 = getContributor("TestJazzUser2");
        // A fresh id with no rows reports not public, and adding an ordinary member does not
        // change that.
        assertFalse(svc.isPublic(context));
        internalSvc.addUserToContext(contrib, context);
        assertFalse(svc.isPublic(context));
        internalSvc.setPublic(context, true);
        assertTrue(svc.isPublic(context));

        assertTrue(isUserInContext(contrib, context));

        // After setPublic(true), the member-id check must find a member whose item id is
        // IContext.PUBLIC, built here from a bare UUID.
        IContributorHandle publicMember = createSelfReferenceHandle(IContext.PUBLIC);
        assertTrue(isUserInContext(publicMember, context));

        internalSvc.addUserToContext(contrib2, context);
        assertTrue(isUserInContext(contrib2, context));
        internalSvc.setPublic(context, false);
        assertFalse(svc.isPublic(context));

        assertTrue(isUserInContext(contrib, context));

        // After setPublic(false), the test expects a member whose item id equals the context id
        // itself, while the real member contrib stays in.
        IContributorHandle selfReference = createSelfReferenceHandle(context);
        assertTrue(isUserInContext(selfReference, context));

    }

    /**
     * Builds a contributor handle with only its item id set, so any UUID, such as IContext.PUBLIC
     * or a context id, can be checked as a member through isUserInContext.
     */
    private IContributorHandle createSelfReferenceHandle(UUID itemId) {
        ContributorHandle contribHandle = RepositoryFactory.eINSTANCE.createContributorHandle();
        contribHandle.setItemId(itemId);
        return contribHandle;
    }

    @Secure(userid = "TestJazzUser1")
    @TestRunMode(mode=TestMode.JTS)
    public void testUserInContext() throws TeamRepositoryException {
        UUID context = createContextUUID();
        IContributorHandle contrib = getContributor("TestJazzUser1");
        // The test runs as TestJazzUser1, so svc.isUserInContext answers for that user. It must
        // return false on a fresh id, true while the id is public, and false again once it is
        // private with no membership.
        assertFalse(svc.isUserInContext(context));
        internalSvc.setPublic(context, true);
        assertTrue(svc.isUserInContext(context));
        internalSvc.setPublic(context, false);
        assertFalse(svc.isUserInContext(context));
        internalSvc.addUserToContext(contrib, context);

        // Once the user is an explicit member, a public-then-private toggle must not remove them,
        // so the answer stays true.
        assertTrue(svc.isUserInContext(context));
        internalSvc.setPublic(context, true);
        internalSvc.setPublic(context, false);
        assertTrue(svc.isUserInContext(context));
    }

    @Secure(userid = "TestJazzUser1")
    public void testPrivateContext() throws TeamRepositoryException {
        IContributorHandle contrib = getContributor("TestJazzUser1");
        // A contributor's own item id acts as a context that contains that contributor without any
        // add call. Another user's id does not contain the signed-in user.
        assertTrue(svc.isUserInContext(contrib.getItemId()));

        IContributorHandle otherContrib = getContributor("TestJazzUser2");
        assertFalse(svc.isUserInContext(otherContrib.getItemId()));

    }

    @Secure(userid = "TestJazzUser1")
    public void testPublicContext() throws Exception {
        // IContext.PUBLIC admits the signed-in user. IContext.APPLICATION_MANAGED and a freshly
        // generated id do not.
        assertTrue(svc.isUserInContext(IContext.PUBLIC));
        assertFalse(svc.isUserInContext(IContext.APPLICATION_MANAGED));
        assertFalse(svc.isUserInContext(UUID.generate()));
    }

    @Secure(userid = "TestJazzUser1")
    @TestRunMode(mode=TestMode.JTS)
    public void testGetUserContexts() throws Exception {
        IContributorHandle contrib = getContributor("TestJazzUser1");
        UUID contextId = createContextUUID();
        internalSvc.addUserToContext(contrib, contextId);
        // getUserContexts must include a context the user was added to but leave out the context
        // whose id is the user's own item id. testGetAllUserContexts expects the opposite for that
        // id.
        UUID[] contextIds = svc.getUserContexts();
        assertNotNull("ContextId list must not be null", contextIds);
        boolean contextFound = false;
        boolean userIdContextFound = false;
        for(UUID tempContextId : contextIds) {
            if(tempContextId.equals(contextId)) {
                contextFound = true;
            }

            if(tempContextId.equals(contrib.getItemId())) {
                userIdContextFound = true;
            }
        }

        if(!contextFound) {
            fail("Error retrieving context id for user");
        }

        if(userIdContextFound) {
            fail("User id context must NOT be returned by getAllUserContexts API");
        }

    }

    @Secure(userid = "TestJazzUser1")
    @TestRunMode(mode=TestMode.JTS)
    public void testGetAllUserContexts() throws Exception {
        IContributorHandle contrib = getContributor("TestJazzUser1");
        UUID contextId = createContextUUID();
        internalSvc.addUserToContext(contrib, contextId);
        // getAllUserContexts must return both the added context and the user's own item id as a
        // context.
        UUID[] contextIds = svc.getAllUserContexts();
        assertNotNull("ContextId list must not be null", contextIds);
        boolean contextFound = false;
        boolean userIdContextFound = false;
        for(UUID tempContextId : contextIds) {
            if(tempContextId.equals(contextId)) {
                contextFound = true;
            }

            if(tempContextId.equals(contrib.getItemId())) {
                userIdContextFound = true;
            }
        }

        if(!contextFound) {
            fail("Error retrieving context id for user");
        }

        if(!userIdContextFound) {
            fail("User id context must be returned by getAllUserContexts API");
        }

    }

    @TestRunMode(mode=TestMode.JTS)
    public void testFetchContextMembers() throws Exception {
        IContributorHandle contrib = getContributor("TestJazzUser1");
        UUID contextId = createContextUUID();
        // A public context with no real members returns an empty array, so the IContext.PUBLIC
        // member that isUserInContext2 reports in testPublic is not returned here.
        internalSvc.setPublic(contextId, true);
        IContributorHandle[] handles = svc.fetchMembersInContext(contextId);
        assertNotNull(handles);
        assertEquals("There must be 0 members", 0, handles.length);
        // After switching to private the count is still 0, so no member carrying the context's own
        // id is returned either.
        internalSvc.setPublic(contextId, false);
        handles = svc.fetchMembersInContext(contextId);
        assertNotNull(handles);
        assertEquals("There must be 0 members", 0, handles.length);
        internalSvc.addUserToContext(contrib, contextId);
        handles = svc.fetchMembersInContext(contextId);
        assertNotNull("Members must not be null", handles);
        assertEquals("There must be 1 member of the context", 1, handles.length);
        assertTrue("Error retrieving member", handles[0].getItemId().equals(contrib.getItemId()));

        IContributorHandle contrib2 = getContributor("TestJazzUser2");
        internalSvc.addUserToContext(contrib2, contextId);
        handles = svc.fetchMembersInContext(contextId);
        assertNotNull("Members must not be null", handles);
        assertEquals("There must be 2 members of the context", 2, handles.length);
        // The loop sets the flag on the first handle that matches neither contributor. Together
        // with the length check of 2, this means each returned handle is one of the two.
        boolean bothContribsNotPresent = false;
        for(IContributorHandle handle : handles) {
            if(!handle.getItemId().equals(contrib.getItemId()) && !handle.getItemId().equals(contrib2.getItemId())) {
                bothContribsNotPresent = true;
                break;
            }
        }
        if(bothContribsNotPresent) {
            fail("Error retrieving members of context");
        }

        // After one removal, only contrib2's id may remain.
        internalSvc.removeUserFromContext(contrib, contextId);
        handles = svc.fetchMembersInContext(contextId);
        assertNotNull("Members must not be null", handles);
        assertEquals("There must be 1 member of the context", 1, handles.length);
        assertTrue("Error retrieving member", handles[0].getItemId().equals(contrib2.getItemId()));

        // Making the context public again with one real member must still return exactly that one
        // handle.
        internalSvc.setPublic(contextId, true);
        handles = svc.fetchMembersInContext(contextId);
        assertNotNull(handles);
        assertEquals("There must be 1 member after setting public", 1, handles.length);

        //Check for public default handle
        contextId = createContextUUID();
        // A second fresh id that is public from the start and has no members must also return 0
        // handles.
        internalSvc.setPublic(contextId, true);
        handles = svc.fetchMembersInContext(contextId);
        assertEquals("Must not return public handle", 0, handles.length);

    }

    @TestRunMode(mode=TestMode.JTS)
    public void testGetPublicContexts() throws Exception {
        IContributorHandle contrib = getContributor("TestJazzUser1");
        UUID contextId2 = createContextUUID();
        internalSvc.addUserToContext(contrib, contextId2);
        internalSvc.setPublic(contextId2, false);
        UUID contextId = createContextUUID();
        internalSvc.setPublic(contextId, true);
        // The expected count of 3 covers the id made public here plus two other public contexts,
        // one of them IContext.PUBLIC as the later check shows. contextId2 is private and is not
        // counted.
        UUID[] contextIds = svc.getPublicContexts();
        assertNotNull("ContextId list must not be null", contextIds);
        assertEquals("There must be 3 public contexts", 3, contextIds.length);
        boolean contextIdFound = false;
        for(UUID tempContentId : contextIds) {
            if(tempContentId.equals(contextId)) {
                contextIdFound = true;
                break;
            }
        }

        if(!contextIdFound) {
            fail("Error retrieving public context ids");
        }

        // After contextId turns private the count drops to 2, and IContext.PUBLIC must be one of
        // the two entries.
        internalSvc.setPublic(contextId, false);
        contextIds = svc.getPublicContexts();
        assertNotNull("ContextId list must not be null", contextIds);
        assertEquals("There must be 2 public context", 2, contextIds.length);
        assertTrue("Error retrieving public contexts", contextIds[0].equals(IContext.PUBLIC) || contextIds[1].equals(IContext.PUBLIC));

    }

    public void testWrappedInternalContextManagerService() throws Exception {
        // Calls go through the services of two test components. Any component may read through the
        // public API, but the internal methods are open only to some components.
        ILogService logService = getLogService();
        try {
            logService.getPublicContexts();
        } catch(TeamRepositoryException e) {
            fail("All the components must be able to access context manager service APIs");
        }


        ILibraryService libraryService = getService(ILibraryService.class);
        try {
            // The library component's override call must succeed.
            libraryService.overrideReadPermissionConfiguration(Boolean.TRUE);
        } catch(Exception e) {
            fail("Readaccess test component should be able to access internal context manager APIs");
        }

        try {
            // The same call through the log component must throw; the empty catch accepts any
            // exception.
            logService.overrideReadPermissionConfiguration(Boolean.TRUE);
            fail("Only repo and process components must be able to access internal context manager APIs");
        } catch(Exception e) {
        }


        IContributorHandle contrib = getContributor("TestJazzUser1");
        UUID contextId = createContextUUID();
        try {
            // Adding a user through the log component must fail with TeamRepositoryException.
            logService.addUserToContext(contrib, contextId);
            fail("Only repo and process components must be able to access internal context manager APIs");
        } catch(TeamRepositoryException e) {
        }

    }

    @TestRunMode(mode=TestMode.JTS)
    public void testPrivateContextWithNoMembers() throws Exception {
        // Saves a change event for a context with no members in three states: private, then after
        // switching to public, then private again. The test passes if every save completes.
        UUID contextId = createContextUUID();
        internalSvc.setPublic(contextId, false);
        //Publish notification.
        IChangeEvent changeEvent = IChangeEvent.FACTORY.newInstance(null);
        changeEvent.setContextId(contextId);
        changeEventService.save(changeEvent);
        internalSvc.setPublic(contextId, true);
        //Now publish notification for private to public transition
        changeEvent = IChangeEvent.FACTORY.newInstance(null);
        changeEvent.setContextId(contextId);
        changeEventService.save(changeEvent);
        internalSvc.setPublic(contextId, false);
        changeEvent = IChangeEvent.FACTORY.newInstance(null);
        changeEvent.setContextId(contextId);
        changeEventService.save(changeEvent);
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testPrivateContextWithNoMembers2() throws Exception {
        UUID contextId = createContextUUID();
        // Like the previous test, but private is set twice in a row before going public, so a save
        // after a repeated private state is also covered.
        internalSvc.setPublic(contextId, false);
        IChangeEvent changeEvent = IChangeEvent.FACTORY.newInstance(null);
        changeEvent.setContextId(contextId);
        changeEventService.save(changeEvent);

        internalSvc.setPublic(contextId, false);
        //Publish notification.
        changeEvent = IChangeEvent.FACTORY.newInstance(null);
        changeEvent.setContextId(contextId);
        changeEventService.save(changeEvent);
        internalSvc.setPublic(contextId, true);
        //Now publish notification for private to public transition
        changeEvent = IChangeEvent.FACTORY.newInstance(null);
        changeEvent.setContextId(contextId);
        changeEventService.save(changeEvent);
    }

    @Secure(userid = "TestJazzUser1")
    @TestRunMode(mode=TestMode.JTS)
    public void testIsUserInContextURL() throws TeamRepositoryException {
        UUID context = createContextUUID();
        String contextURL = constructContextURL(context);
        try {
            // The URL grants access only while it is mapped: mapped but private with no members
            // gives false, and public gives true.
            internalSvc.addContextURLMapping(contextURL, context);
            assertFalse(svc.isUserInContextURL(contextURL));
            internalSvc.setPublic(context, true);
            assertTrue(svc.isUserInContextURL(contextURL));
            // Removing the mapping gives false even though the context is still public; mapping it
            // again restores true.
            internalSvc.removeContextURLMapping(contextURL);
            assertFalse(svc.isUserInContextURL(contextURL));
            internalSvc.addContextURLMapping(contextURL, context);
            assertTrue(svc.isUserInContextURL(contextURL));
            internalSvc.setPublic(context, false);
            assertFalse(svc.isUserInContextURL(contextURL));
            // From here the user is an explicit member, which must survive a public-then-private
            // toggle through the URL lookup as well.
            IContributorHandle contrib = getContributor("TestJazzUser1");
            internalSvc.addUserToContext(contrib, context);

            assertTrue(svc.isUserInContextURL(contextURL));
            internalSvc.setPublic(context, true);
            internalSvc.setPublic(context, false);
            assertTrue(svc.isUserInContextURL(contextURL));

        } finally {
            // The finally block removes the mapping even after a failed assert, because
            // cleanUpAllContexts does not touch URL mappings.
            internalSvc.removeContextURLMapping(contextURL);
        }
    }

    public void testContextURLMappingMethodsCallers() throws Exception {
        ILogService logService = getLogService();
        try {
            // Any component may query a URL, even one never mapped such as "test". Only adding or
            // removing mappings must fail for the log component, with TeamRepositoryException.
            logService.isUserInContextURL("test");
        } catch(TeamRepositoryException e) {
            fail("All the components must be able to access context manager service APIs");
        }


        UUID contextId = createContextUUID();
        String contextURL = constructContextURL(contextId);
        try {
            logService.addContextURLMapping(contextURL, contextId);
            fail("Only repo and process components must be able to access internal context manager APIs");
        } catch(TeamRepositoryException e) {
        }

        try {
            logService.removeContextURLMapping(contextURL);
            fail("Only repo and process components must be able to access internal context manager APIs");
        } catch(TeamRepositoryException e) {
        }

    }

    @Secure(userid = "TestJazzUser1")
    public void testPrivateContextURL() throws TeamRepositoryException {
        IContributorHandle contrib = getContributor("TestJazzUser1");
        // The URL embeds the user's own item id. Without a mapping it grants nothing; once mapped
        // to that id, the user is in, because a user's own id is a context containing them.
        String contextURL = constructContextURL(contrib.getItemId());
        assertFalse(svc.isUserInContextURL(contextURL));
        internalSvc.addContextURLMapping(contextURL, contrib.getItemId());
        assertTrue(svc.isUserInContextURL(contextURL));
        internalSvc.removeContextURLMapping(contextURL);
        assertFalse(svc.isUserInContextURL(contextURL));
        IContributorHandle otherContrib = getContributor("TestJazzUser2");
        // Another user's id in a URL that was never mapped gives false.
        assertFalse(svc.isUserInContextURL(constructContextURL(otherContrib.getItemId())));

    }

    @Secure(userid = "TestJazzUser1")
    @TestRunMode(mode=TestMode.JTS)
    public void testAddContextURL() throws TeamRepositoryException {
        try {
            // A null URL, a null id or both must throw IllegalArgumentException.
            internalSvc.addContextURLMapping(null, UUID.generate());
            fail("Should not allow adding a url mappping with null context url");
        } catch(IllegalArgumentException e) {
            //Do nothing
        }

        try {
            internalSvc.addContextURLMapping("test", null);
            fail("Should not allow adding a url mappping with null context id");
        } catch(IllegalArgumentException e) {
            //Do nothing
        }

        try {
            internalSvc.addContextURLMapping(null, null);
            fail("Should not allow adding a url mappping with null context id/url");
        } catch(IllegalArgumentException e) {
        }

        try {
            // IContext.PUBLIC cannot be a mapping target, and "_PUBLIC_CONTEXT" cannot be used as
            // a URL.
            internalSvc.addContextURLMapping("test", IContext.PUBLIC);
            fail("Should not allow adding a url mappping for public context id");
        } catch(IllegalArgumentException e) {
        }

        try {
            internalSvc.addContextURLMapping("_PUBLIC_CONTEXT", UUID.generate());
            fail("Should not allow adding a url mappping for public context id");
        } catch(IllegalArgumentException e) {
        }

        UUID context = createContextUUID();
        String contextURL = constructContextURL(context);
        try {
            IContributorHandle contrib = getContributor("TestJazzUser1");
            // Membership is added before the mapping, so the first false result comes only from
            // the missing mapping.
            internalSvc.addUserToContext(contrib, context);
            assertFalse(svc.isUserInContextURL(contextURL));
            internalSvc.addContextURLMapping(contextURL, context);

            assertTrue(svc.isUserInContextURL(contextURL));
            // Mapping the same URL to the same id again is accepted and leaves the answer true.
            internalSvc.addContextURLMapping(contextURL, context);

            assertTrue(svc.isUserInContextURL(contextURL));
            // Mapping an existing URL to a new id replaces the target. The user is not in the
            // fresh id, so the check turns false, and mapping back restores true.
            internalSvc.addContextURLMapping(contextURL, UUID.generate());

            assertFalse(svc.isUserInContextURL(contextURL));
            internalSvc.addContextURLMapping(contextURL, context);

            assertTrue(svc.isUserInContextURL(contextURL));
            // As in testUserInContext, a public-then-private toggle must not remove the explicit
            // member.
            internalSvc.setPublic(context, true);
            internalSvc.setPublic(context, false);
            assertTrue(svc.isUserInContextURL(contextURL));
        } finally {
            internalSvc.removeContextURLMapping(contextURL);
        }

    }

    @Secure(userid = "TestJazzUser1")
    @TestRunMode(mode=TestMode.JTS)
    public void testRemoveContextURL() throws TeamRepositoryException {
        try {
            // A null URL and the reserved "_PUBLIC_CONTEXT" URL must both be rejected with
            // IllegalArgumentException.
            internalSvc.removeContextURLMapping(null);
            fail("Should not allow removing a url mappping with null context url");
        } catch(IllegalArgumentException e) {
            //Do nothing
        }

        try {
            internalSvc.removeContextURLMapping("_PUBLIC_CONTEXT");
            fail("Should not allow removing a public url mappping");
        } catch(IllegalArgumentException e) {
        }

        // Removing a URL that was never mapped, here a bare UUID string, must not throw.
        internalSvc.removeContextURLMapping(UUID.generate().getUuidValue());
        UUID context = createContextUUID();
        String contextURL = constructContextURL(context);
        IContributorHandle contrib = getContributor("TestJazzUser1");

        internalSvc.addUserToContext(contrib, context);
        assertFalse(svc.isUserInContextURL(contextURL));
        internalSvc.addContextURLMapping(contextURL, context);

        assertTrue(svc.isUserInContextURL(contextURL));
        internalSvc.removeContextURLMapping(contextURL);

        assertFalse(svc.isUserInContextURL(contextURL));
        // Removing the same URL a second time is also accepted, and the answer stays false.
        internalSvc.removeContextURLMapping(contextURL);

        assertFalse(svc.isUserInContextURL(contextURL));
        // A removed URL can be mapped again and gives true until it is removed once more.
        internalSvc.addContextURLMapping(contextURL, context);

        assertTrue(svc.isUserInContextURL(contextURL));
        internalSvc.removeContextURLMapping(contextURL);

        assertFalse(svc.isUserInContextURL(contextURL));
    }

    private String constructContextURL(UUID contextId) {
        // Builds "storage/process/projectarea/" followed by the id's string value, so each
        // generated id gives its own URL.
        return new StringBuilder("storage/process/projectarea/").append(contextId.getUuidValue()).toString();
    }

    /**
     * Fetches the handle again on every call; callers compare handles only through getItemId,
     * never by reference.
     */
    private IContributorHandle getContributor(String userId) throws TeamRepositoryException {
        IContributorService contribSvc = getContributorService();
        return contribSvc.fetchContributorByUserId(userId);
    }

    /**
     * Generates a random id and records it in uuidsToClean; nothing is stored on the server here.
     */
    private UUID createContextUUID() {
        UUID newUUID = UUID.generate();
        uuidsToClean.add(newUUID);
        return newUUID;
    }

    private boolean isUserInContext(IContributorHandle contrib, UUID context) throws TeamRepositoryException {
        // Checks by member id, independent of who is signed in.
        return contextManagerContainsRow(context, contrib.getItemId());
    }

    private boolean contextManagerContainsRow(UUID itemContext, UUID member) throws TeamRepositoryException {
        // The argument order flips here: member first, then context.
        return internalSvc.isUserInContext2(member, itemContext);
    }

    /**
     * For each recorded id, removes all five test users and then sets it private. Failures are
     * swallowed so one bad id does not stop cleanup of the rest, and ids a test never used still
     * get these calls.
     */
    private void cleanUpAllContexts() {
        for(UUID uuid : uuidsToClean) {
            doRemoveUserFromContext("TestJazzUser1", uuid);
            doRemoveUserFromContext("TestJazzUser2", uuid);
            doRemoveUserFromContext("TestJazzGuest1", uuid);
            doRemoveUserFromContext("TestJazzGuest2", uuid);
            doRemoveUserFromContext("TestJazzAdmin1", uuid);
            try {
                // Any exception from setPublic(false) is ignored, so a context a test left public
                // is reset whenever the call succeeds.
                internalSvc.setPublic(uuid, false);
            } catch(Exception e) {

            }
        }
    }

    /**
     * Only TeamRepositoryException is caught. A failed contributor lookup also lands here and
     * simply skips that user.
     */
    private void doRemoveUserFromContext(String contributorName, UUID uuid) {
        try {
            IContributorHandle handle = getContributor(contributorName);
            internalSvc.removeUserFromContext(handle, uuid);
        } catch(TeamRepositoryException e) {
            //Expected occasionally  if the delete was called on a non-existing row.
        }
    }
}
