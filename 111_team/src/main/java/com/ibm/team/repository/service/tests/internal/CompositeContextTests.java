/*
 * Exercises the internal context manager service on nested contexts, where a context can hold both
 * contributors and other contexts as members, and membership can be checked either directly or
 * through every nested level. Each test builds fresh contexts with createContextWithMembers or
 * addMembersToContext. It links them by wrapping a context id in a ContextMember of type CONTEXT,
 * then asserts membership, member counts and public visibility before and after removals. Two
 * service handles come from setUp: the public IContextManagerService for current-user checks,
 * public flags and contributor lists, and the internal service for every change and for detailed
 * queries.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.internal.permission.read.CircularContextException;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.ContextMember.CONTEXT_MEMBER_TYPE;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

/**
 * Contributors are found by fixed user ids through getContributor. Contexts are known only by the
 * UUIDs the service returns or that a test generates itself, and each test keeps those ids in
 * local variables.
 */
public class CompositeContextTests extends AbstractRepositoryServiceTest
{
    public CompositeContextTests(String name)
    {
        super(name);
    }
    
    /**
     * Public-side service. It answers isUserInContext with no user argument, isPublic,
     * isPubliclyVisible, getPublicContexts and fetchMembersInContext.
     */
    private IContextManagerService svc;
    
    /**
     * Internal service that makes every create, add, remove, setPublic and removeContext call in
     * these tests. It also answers membership queries that take an explicit member and a flag for
     * following nested contexts.
     */
    private IInternalContextManagerService internalSvc;
    
    @Override
    protected void setUp() throws Exception
    {
        super.setUp();        
        // Both handles are fetched again for each test after super.setUp has run, so no test
        // reuses a handle from an earlier one.
        svc = (IContextManagerService)getService(IContextManagerService.class);
        internalSvc = (IInternalContextManagerService)getService(IInternalContextManagerService.class);
        // Switches the read-permission configuration override on before any test body runs, so
        // every membership answer asserted below is made under this setting.
        internalSvc.overrideReadPermissionConfiguration(true);
    }
    
    @Override
    protected void tearDown() throws Exception
    {
        super.tearDown();        
        // Passes null in place of the true given in setUp, so the override set for one test is
        // replaced when that test ends.
        internalSvc.overrideReadPermissionConfiguration(null);
    }
    
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_createContextWithUsers() throws TeamRepositoryException{
    	// ContextMember wraps the contributor's item id, not the handle; contexts are wrapped by
    	// the same UUID type further down.
    	UUID contrib1 = getContributor("TestJazzAdmin1").getItemId();
    	UUID contrib2 = getContributor("TestJazzAdmin2").getItemId();
    	
    	ContextMember[] members = new ContextMember[2];
    	// Both entries use type CONTRIBUTOR, so the new context holds two users and no nested
    	// contexts.
    	members[0] = new ContextMember(contrib1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	members[1] = new ContextMember(contrib2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	
    	
    	// createContextWithMembers returns the id of the new context, and every later call reaches
    	// the context only through that id.
    	UUID newContextId = internalSvc.createContextWithMembers(members);
    	// The private helper passes through to isUserInContext2 with the arguments swapped, so the
    	// first two checks go by user id. The next two go by ContextMember plus a flag: false asks
    	// only for direct membership, and true also follows nested contexts.
    	assertTrue(isMemberInContext(contrib1, newContextId));
    	assertTrue(isMemberInContext(contrib2, newContextId));
    	assertTrue(internalSvc.isMemberInContext(members[0], newContextId, false));
    	assertTrue(internalSvc.isMemberInContext(members[1], newContextId, true));
    	
    	// One call with the same two-element array must clear all four kinds of check, for both
    	// the direct and the nested query.
    	internalSvc.removeMembersFromContext(members, newContextId);
    	assertFalse(isMemberInContext(contrib1, newContextId));
    	assertFalse(isMemberInContext(contrib2, newContextId));
    	assertFalse(internalSvc.isMemberInContext(members[0], newContextId, false));
    	assertFalse(internalSvc.isMemberInContext(members[1], newContextId, true));

    }
   
    /**
     * Runs as user TestJazzUser1, the same account fetched as contrib_3 below. svc.isUserInContext
     * takes no user argument, and its answers in this test track whether contrib_3 can reach each
     * context.
     */
    @Secure(userid="TestJazzUser1")
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_testIsCurrentUserInContext() throws TeamRepositoryException{


    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();
    	UUID contrib_2 = getContributor("TestJazzAdmin2").getItemId();
    	UUID contrib_3 = getContributor("TestJazzUser1").getItemId();	
    	ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextA = new ContextMember[1];
    	contextA[0] = contributor_1;
    	
    	ContextMember contributor_2 = new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextB = new ContextMember[1];
    	contextB[0] = contributor_2;
    	
    	// A and B each start with one admin, and neither holds contrib_3 directly.
    	UUID newContextIdA = internalSvc.createContextWithMembers(contextA);
    	UUID newContextIdB = internalSvc.createContextWithMembers(contextB);

    	// Wraps B's id as a CONTEXT member so that B can later be placed inside A.
    	ContextMember contextMemberB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember contributor_3 = new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextC = new ContextMember[1];
    	contextC[0] = contributor_3;
    	
    
    	UUID newContextIdC = internalSvc.createContextWithMembers(contextC);
    	// C holds contrib_3 directly and is wrapped as a CONTEXT member so that it can go inside
    	// B.
    	ContextMember contextMemberC = new ContextMember(newContextIdC, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	
    	// The chain is built from the bottom: C goes into B, then B into A, giving A contains B
    	// contains C contains contrib_3. The only way contrib_3 reaches A or B is through nesting.
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberC}, newContextIdB);
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberB}, newContextIdA);

    	
    	
    	// isUserInContext2 takes the user id first and the context id second, and is expected to
    	// follow the whole chain down to C.
    	assertTrue(internalSvc.isUserInContext2(contrib_3, newContextIdA));
    	assertTrue(internalSvc.isUserInContext2(contrib_3, newContextIdB));
    	assertTrue(internalSvc.isUserInContext2(contrib_3, newContextIdC));

    	assertTrue(svc.isUserInContext(newContextIdA));
    	assertTrue(svc.isUserInContext(newContextIdB));
    	assertTrue(svc.isUserInContext(newContextIdC));
    	
    	// Cutting the top link removes only the path into A; B and C still reach contrib_3 through
    	// the C link and the direct entry.
    	internalSvc.removeMembersFromContext(new ContextMember[]{contextMemberB}, newContextIdA);
    	
    	assertFalse(svc.isUserInContext(newContextIdA));
    	assertTrue(svc.isUserInContext(newContextIdB));
    	assertTrue(svc.isUserInContext(newContextIdC));
    	
    	// With both links cut, only C, which holds contrib_3 directly, still answers true.
    	internalSvc.removeMembersFromContext(new ContextMember[]{contextMemberC}, newContextIdB);
    	
    	assertFalse(svc.isUserInContext(newContextIdA));
    	assertFalse(svc.isUserInContext(newContextIdB));
    	assertTrue(svc.isUserInContext(newContextIdC));
    	
    	// The links are re-added from the top down and must give the same result as the bottom-up
    	// build above, so the order of linking does not matter.
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberB}, newContextIdA);
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberC}, newContextIdB);
    	
    	assertTrue(svc.isUserInContext(newContextIdA));
    	assertTrue(svc.isUserInContext(newContextIdB));
    	assertTrue(svc.isUserInContext(newContextIdC));
    	
    	// Removing the leaf contributor breaks every path at once, so all three contexts turn
    	// false even though both context links are still in place.
    	internalSvc.removeMembersFromContext(new ContextMember[]{contributor_3}, newContextIdC);
    	assertFalse(svc.isUserInContext(newContextIdC));
    	assertFalse(svc.isUserInContext(newContextIdB));
    	assertFalse(svc.isUserInContext(newContextIdA));
    	
    	// Adding the contributor back to C restores all three answers without touching the links.
    	internalSvc.addMembersToContext(new ContextMember[]{contributor_3}, newContextIdC);
    	assertTrue(svc.isUserInContext(newContextIdA));
    	assertTrue(svc.isUserInContext(newContextIdB));
    	assertTrue(svc.isUserInContext(newContextIdC));
    	
    	// removeUserFromContext takes a contributor handle instead of a ContextMember array, and
    	// the assertions expect the same effect as the array removal above.
    	internalSvc.removeUserFromContext(getContributor("TestJazzUser1"), newContextIdC);
    	assertFalse(svc.isUserInContext(newContextIdC));
    	assertFalse(svc.isUserInContext(newContextIdB));
    	assertFalse(svc.isUserInContext(newContextIdA));
    }
    
    /**
     * Runs the shared scenario with each context made by createContextWithMembers.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_createContextWithMembers() throws TeamRepositoryException{
    	testCompositeContext_createContextWithSubContextGeneric(true);
    }
    
    /**
     * Runs the same scenario with each context made by adding members to a freshly generated id.
     * The scenario expects addMembersToContext alone to make that id a valid context.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_addMembersToContext() throws TeamRepositoryException{
    	testCompositeContext_createContextWithSubContextGeneric(false);
    }
    
    /**
     * Builds the three-level chain C contains B contains A, then adds contributors at the bottom
     * and middle levels. Direct counts must change only where a member was added, while nested
     * counts rise in that context and every context above it. With includeSubContexts true,
     * getContextMembers counts each nested context member as one entry on top of the contributors
     * found inside it.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_addMemberToSubContext()throws TeamRepositoryException{
    	

    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();
    	UUID contrib_2 = getContributor("TestJazzAdmin2").getItemId();
    	UUID contrib_3 = getContributor("TestJazzUser1").getItemId();
    	UUID contrib_4 = getContributor("TestJazzUser2").getItemId();
    	UUID contrib_5 = getContributor("TestJazzGuest1").getItemId();

    	ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextA = new ContextMember[1];
    	contextA[0] = contributor_1;
    	// A holds only admin 1, so its direct count, nested count and contributor count are all 1.
    	UUID newContextIdA = internalSvc.createContextWithMembers(contextA);
    	    	
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, false));
    	assertTrue(internalSvc.isUserInContext2(contrib_1, newContextIdA));
    	assertCorrectNumberOfMembers(newContextIdA, true, 1);
    	assertCorrectNumberOfMembers(newContextIdA, false, 1);
    	assertCorrectNumberOfContributors(newContextIdA, 1);
    	
    	// Wrapping A's id with type CONTEXT turns the whole context into a single member that
    	// another context can hold.
    	ContextMember contextMemberA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember contributor_2 = new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextB = new ContextMember[2];
    	contextB[0] = contributor_2;
    	contextB[1] = contextMemberA;
    	// B holds admin 2 and context A directly.
    	UUID newContextIdB = internalSvc.createContextWithMembers(contextB);
    	
    	// Placing A inside B must leave A's own answers and counts as they were.
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertCorrectNumberOfMembers(newContextIdA, true, 1);
    	assertCorrectNumberOfMembers(newContextIdA, false, 1);
    	assertCorrectNumberOfContributors(newContextIdA, 1);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertTrue(internalSvc.isUserInContext2(contrib_1, newContextIdB));
    	// The nested count for B is 3: admin 2 and context A directly, plus admin 1 through A. The
    	// direct count is 2. fetchMembersInContext returns only contributors, here admin 1 and
    	// admin 2, so it gives 2.
    	assertCorrectNumberOfMembers(newContextIdB, true, 3);
    	assertCorrectNumberOfMembers(newContextIdB, false, 2);
    	assertCorrectNumberOfContributors(newContextIdB, 2);
    	
    	ContextMember contextMemberB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember contributor_3 = new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextC = new ContextMember[2];
    	contextC[0] = contributor_3;
    	contextC[1] = contextMemberB;
    	// C holds user 1 and context B, completing a three-level chain.
    	UUID newContextIdC = internalSvc.createContextWithMembers(contextC);
    	
    	// Re-checking A and B shows that nesting B inside C leaves their own membership results
    	// unchanged.
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertCorrectNumberOfMembers(newContextIdA, true, 1);
    	assertCorrectNumberOfMembers(newContextIdA, false, 1);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertTrue(internalSvc.isUserInContext2(contrib_2, newContextIdB));
    	assertCorrectNumberOfMembers(newContextIdB, true, 3);
    	assertCorrectNumberOfMembers(newContextIdB, false, 2);
    	
    	// C reaches admin 2, context A and admin 1 only through B, so each of those is true for
    	// the nested query and false for the direct one.
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	// The nested count for C is 5: user 1 and B directly, then admin 2 and A inside B, then
    	// admin 1 inside A. The direct count is 2. The contributors are user 1, admin 2 and admin
    	// 1, so 3.
    	assertCorrectNumberOfMembers(newContextIdC, true, 5);
    	assertCorrectNumberOfMembers(newContextIdC, false, 2);
    	assertCorrectNumberOfContributors(newContextIdC, 3);
    	
    	
    	ContextMember contributor_4 = new ContextMember(contrib_4, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] newMemberA = new ContextMember[1];
    	newMemberA[0] = contributor_4;
    	// Adding to the innermost context must show up in every context that holds it, directly or
    	// not.
    	internalSvc.addMembersToContext(newMemberA, newContextIdA);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdA, true));
    	assertTrue(internalSvc.isUserInContext2(contrib_4, newContextIdA));
    	assertTrue(internalSvc.isUserInContext2(contrib_1, newContextIdA));

    	// A now has two direct contributors and no nested contexts, so all three counts for A are
    	// 2.
    	assertCorrectNumberOfMembers(newContextIdA, true, 2);
    	assertCorrectNumberOfMembers(newContextIdA, false, 2);
    	assertCorrectNumberOfContributors(newContextIdA, 2);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdB, false));
    	assertTrue(internalSvc.isUserInContext2(contrib_1, newContextIdB));
    	assertTrue(internalSvc.isUserInContext2(contrib_4, newContextIdA));
    	// B's nested count goes from 3 to 4 with user 2 reached through A. Its direct count stays
    	// 2, and its contributors go from 2 to 3.
    	assertCorrectNumberOfMembers(newContextIdB, true, 4);
    	assertCorrectNumberOfMembers(newContextIdB, false, 2);
    	assertCorrectNumberOfContributors(newContextIdB, 3);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdC, false));
    	// C goes from 5 to 6 nested entries and from 3 to 4 contributors, while its direct count
    	// stays 2.
    	assertCorrectNumberOfMembers(newContextIdC, true, 6);
    	assertCorrectNumberOfMembers(newContextIdC, false, 2);
    	assertCorrectNumberOfContributors(newContextIdC, 4);
    	
    	
    	ContextMember contributor_5 = new ContextMember(contrib_5, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] newMemberB = new ContextMember[1];
    	newMemberB[0] = contributor_5;
    	// Adding to the middle context must change B and C but leave A, which sits below B, as it
    	// was.
    	internalSvc.addMembersToContext(newMemberB, newContextIdB);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdA, true));
    	// Guest 1 was added to B, not A, so A reports it neither directly nor through nesting.
    	// Membership passes only upward, from a nested context to those that contain it.
    	assertFalse(internalSvc.isMemberInContext(contributor_5, newContextIdA, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_5, newContextIdA, false));
    	assertCorrectNumberOfMembers(newContextIdA, true, 2);
    	assertCorrectNumberOfMembers(newContextIdA, false, 2);
    	assertCorrectNumberOfContributors(newContextIdA, 2);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdB, false));
    	assertTrue(internalSvc.isUserInContext2(contrib_4, newContextIdB));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdB, true));
    	assertTrue(internalSvc.isUserInContext2(contrib_5, newContextIdB));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdB, false));
    	// B now has 5 nested entries (admin 2, A, guest 1, admin 1, user 2), 3 direct members and
    	// 4 contributors.
    	assertCorrectNumberOfMembers(newContextIdB, true, 5);
    	assertCorrectNumberOfMembers(newContextIdB, false, 3);
    	assertCorrectNumberOfContributors(newContextIdB, 4);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_5, newContextIdC, false));
    	assertTrue(internalSvc.isUserInContext2(contrib_5, newContextIdC));
    	assertTrue(internalSvc.isUserInContext2(contrib_4, newContextIdC));
    	assertTrue(internalSvc.isUserInContext2(contrib_1, newContextIdC));
    	assertTrue(internalSvc.isUserInContext2(contrib_2, newContextIdC));
    	// C now has 7 nested entries and still 2 direct members. It has 5 contributors, one for
    	// each distinct user fetched at the top of the test.
    	assertCorrectNumberOfMembers(newContextIdC, true, 7);
    	assertCorrectNumberOfMembers(newContextIdC, false, 2);
    	assertCorrectNumberOfContributors(newContextIdC, 5);
    	
    	// Cutting both links leaves three separate contexts: C keeps only user 1, B keeps admin 2
    	// and guest 1, and A keeps admin 1 and user 2. The contributor counts 2, 2 and 1 that
    	// follow check this.
    	internalSvc.removeMembersFromContext(new ContextMember[]{contextMemberB},newContextIdC);
    	internalSvc.removeMembersFromContext(new ContextMember[]{contextMemberA},newContextIdB);
    	
    	assertCorrectNumberOfContributors(newContextIdA, 2);
    	assertCorrectNumberOfContributors(newContextIdB, 2);
    	assertCorrectNumberOfContributors(newContextIdC, 1);
    	
    	// TearDown
    	
    	internalSvc.removeContext(newContextIdA);
    	internalSvc.removeContext(newContextIdB);
    	internalSvc.removeContext(newContextIdC);
    	
    	// After removeContext, each of the three ids must list no members even with nesting
    	// included, so a removed id reads back as empty instead of making getContextMembers fail.
    	assertContextIsEmpty(newContextIdA);
    	assertContextIsEmpty(newContextIdB);
    	assertContextIsEmpty(newContextIdC);
   }
    
    /**
     * Shared body for the two tests above; useCreate picks whether each context is built by
     * createContextWithMembers or by addMembersToContext on an id from UUID.generate. The checks
     * that follow are the same either way, so both paths must give the same membership results.
     * Before returning it removes every member it added, but it does not call removeContext on the
     * two ids.
     */
    public void testCompositeContext_createContextWithSubContextGeneric(boolean useCreate) throws TeamRepositoryException{
    	
    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();
    	UUID contrib_2 = getContributor("TestJazzAdmin2").getItemId();
    	UUID contrib_3 = getContributor("TestJazzUser1").getItemId();	
    	UUID contrib_4 = getContributor("TestJazzUser2").getItemId();
    	
    	ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_2 = new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	
    	ContextMember[] contextA = new ContextMember[2];
    	contextA[0] = contributor_1;
    	contextA[1] = contributor_2;
    	
    	
    	UUID newContextIdA;
    	if(useCreate){
    		newContextIdA = internalSvc.createContextWithMembers(contextA);
	    	// isValidContext must already be true when the creating call returns.
	    	assertTrue(internalSvc.isValidContext(newContextIdA));
    	}
    	else{
    		// A locally generated id has no context behind it yet, and the assertion below expects
    		// addMembersToContext to make it a valid context.
    		newContextIdA = UUID.generate();
    		internalSvc.addMembersToContext(contextA, newContextIdA);
	    	assertTrue(internalSvc.isValidContext(newContextIdA));    		
    	}
    	
    	// Direct checks are enough here because A holds no nested contexts yet.
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdA, false));
    	
    	ContextMember contextMemberA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember contributor_3 = new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_4 = new ContextMember(contrib_4, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	
    	ContextMember[] contextB = new ContextMember[3];
    	contextB[0] = contributor_3;
    	contextB[1] = contributor_4;
    	// B holds two users and context A, so A's admins reach B only through nesting.
    	contextB[2] = contextMemberA;
    	
    	
    	UUID newContextIdB;
    	if(useCreate){
    		newContextIdB = internalSvc.createContextWithMembers(contextB);
    	}
    	else{
    		newContextIdB = UUID.generate();
    		internalSvc.addMembersToContext(contextB, newContextIdB);
    	}

    	// The nested and direct answers for the admins in B differ, which shows that the flag
    	// separates direct from nested membership.
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, false));

    	//Now,  test remove
    	ContextMember[] contextsToRemove = new ContextMember[1];
    	contextsToRemove[0] = contextMemberA;
    	// Removing the context member A from B must cut the nested path while A keeps its own
    	// members.
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdB);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	// After the removal even the nested query reports no admins in B, and the context member A
    	// itself is gone from B.
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, false));

    	
    	
    	// Empties both contexts so that the last four checks find no members at either level.
    	contextsToRemove = new ContextMember[2];
    	contextsToRemove[0] = contributor_1;
    	contextsToRemove[1] = contributor_2;
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdA);
    	
    	contextsToRemove = new ContextMember[2];
    	contextsToRemove[0] = contributor_3;
    	contextsToRemove[1] = contributor_4;
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdB);
    	
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));	
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    }

    /**
     * Places one context C under two parents, A and B. Removing one link must leave the other in
     * force. A context D that reaches C through both parents keeps C's users as long as one path
     * remains.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_testSubContextTwoParents() throws TeamRepositoryException{

    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();
    	UUID contrib_2 = getContributor("TestJazzAdmin2").getItemId();
    	UUID contrib_3 = getContributor("TestJazzUser1").getItemId();
    	UUID contrib_4 = getContributor("TestJazzUser2").getItemId();
    	UUID contrib_5 = getContributor("TestJazzGuest1").getItemId();
    	UUID contrib_6 = getContributor("TestJazzGuest2").getItemId();
    	
    	ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_2 = new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	
    	ContextMember[] contextA = new ContextMember[2];
    	contextA[0] = contributor_1;
    	contextA[1] = contributor_2;
   	
    	UUID newContextIdA = internalSvc.createContextWithMembers(contextA);
    	  
    	ContextMember contributor_3 = new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_4 = new ContextMember(contrib_4, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextB = new ContextMember[2];
    	contextB[0] = contributor_3;
    	contextB[1] = contributor_4;
   	
    	UUID newContextIdB = internalSvc.createContextWithMembers(contextB);

    	
    	ContextMember contributor_5 = new ContextMember(contrib_5, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_6 = new ContextMember(contrib_6, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextC = new ContextMember[2];
    	contextC[0] = contributor_5;
    	contextC[1] = contributor_6;
   	
    	UUID newContextIdC = internalSvc.createContextWithMembers(contextC);
    	
    	ContextMember contextMemberC = new ContextMember(newContextIdC, CONTEXT_MEMBER_TYPE.CONTEXT);
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberC}, newContextIdA);
    	// C now sits inside A and inside B at the same time.
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberC}, newContextIdB);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdB, true));
    	
    	
    	// Only A's link is cut, so guest 1 and guest 2 leave A but stay in B.
    	internalSvc.removeMembersFromContext(new ContextMember[]{contextMemberC}, newContextIdA);
    	
    	assertFalse(internalSvc.isMemberInContext(contributor_5, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_6, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdB, true));
    	
    	// The link from A to C is restored before D is built, so D reaches C through both A and B.
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberC}, newContextIdA);
    	
    	ContextMember contextMemberA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);
     	ContextMember contextMemberB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
     	
     	// D holds only the two context members A and B; each of its six users is reached through
     	// nesting.
     	UUID newContextIdD = internalSvc.createContextWithMembers(new ContextMember[]{contextMemberA, contextMemberB});

    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdD, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdD, true));	
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdD, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdD, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdD, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdD, true));
    	
	

		// With A's link to C cut again, D still reaches both guests through B.
		internalSvc.removeMembersFromContext(new ContextMember[]{contextMemberC}, newContextIdA);
	
	    assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdD, true));
	    assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdD, true));
	
		// C is not a direct member of D; the test only checks that B still reaches the guests
		// after this call.
		internalSvc.removeMembersFromContext(new ContextMember[]{contextMemberC}, newContextIdD);
	
	    assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdB, true));
	    assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdB, true));
    }
    
    
    /**
     * Chains A contains B contains C. Removing the middle link must drop everything below it from
     * A, while a second, direct link from A to C keeps C's users in A.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_testRemoveIntermediateContext() throws TeamRepositoryException{

    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();
    	UUID contrib_2 = getContributor("TestJazzAdmin2").getItemId();
    	UUID contrib_3 = getContributor("TestJazzUser1").getItemId();
    	UUID contrib_4 = getContributor("TestJazzUser2").getItemId();
    	UUID contrib_5 = getContributor("TestJazzGuest1").getItemId();
    	UUID contrib_6 = getContributor("TestJazzGuest2").getItemId();
    	
    	ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_2 = new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	
    	ContextMember[] contextA = new ContextMember[2];
    	contextA[0] = contributor_1;
    	contextA[1] = contributor_2;
   	
    	UUID newContextIdA = internalSvc.createContextWithMembers(contextA);
    	  
    	ContextMember contributor_3 = new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_4 = new ContextMember(contrib_4, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextB = new ContextMember[2];
    	contextB[0] = contributor_3;
    	contextB[1] = contributor_4;
   	
    	UUID newContextIdB = internalSvc.createContextWithMembers(contextB);
    	ContextMember contextMemberB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember contributor_5 = new ContextMember(contrib_5, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_6 = new ContextMember(contrib_6, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextC = new ContextMember[2];
    	contextC[0] = contributor_5;
    	contextC[1] = contributor_6;
   	
    	UUID newContextIdC = internalSvc.createContextWithMembers(contextC);
    	ContextMember contextMemberC = new ContextMember(newContextIdC, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberB}, newContextIdA);
    	// After these two links A reaches guest 1 through B and then C, and user 1 through B.
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberC}, newContextIdB);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdA, true));
    	

    	// One removal of B cuts both paths, since A reached C only through B.
    	internalSvc.removeMembersFromContext(new ContextMember[]{contextMemberB}, newContextIdA);
    	

    	assertFalse(internalSvc.isMemberInContext(contributor_5, newContextIdA, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdA, true));


    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberB}, newContextIdA);
    	// A now holds B and C directly, while B still holds C, so guest 1 has two paths into A.
    	internalSvc.addMembersToContext(new ContextMember[]{contextMemberC}, newContextIdA);
    	

    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdA, true));

    	// Removing B leaves the direct link to C, so guest 1 stays in A while user 1, reached only
    	// through B, drops out.
    	internalSvc.removeMembersFromContext(new ContextMember[]{contextMemberB},newContextIdA);

    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdA, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdA, true));

    }
    
    /**
     * Builds C contains B contains A and expects adding C into A to be refused with
     * CircularContextException, since that link would let A reach itself through C and B.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_testCircularContext() throws TeamRepositoryException{
    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();

    	ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	
   
    	UUID newContextIdA = internalSvc.createContextWithMembers(new ContextMember[]{contributor_1});
    	ContextMember contextA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);
     	

    	UUID newContextIdB = internalSvc.createContextWithMembers(new ContextMember[]{contextA});
    	ContextMember contextB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
    	

    	UUID newContextIdC = internalSvc.createContextWithMembers(new ContextMember[]{contextB});
    	ContextMember contextC = new ContextMember(newContextIdC, CONTEXT_MEMBER_TYPE.CONTEXT);
 
    
    	try{
    		// Any normal return from this call reaches fail, so the test passes only if the
    		// exception is thrown.
    		internalSvc.addMembersToContext(new ContextMember[]{contextC}, newContextIdA);
    		
    		fail("Test did not fail trying to add circular context");
    	}
    	catch(CircularContextException e){
    		//should be here
    	}
    	
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_testAddSubContextRoot() throws TeamRepositoryException{
    	
    	// Four contexts are made, each holding one of these users: admin 1 in A, admin 2 in B,
    	// user 1 in C and user 2 in D.
    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();
    	UUID contrib_2 = getContributor("TestJazzAdmin2").getItemId();
    	UUID contrib_3 = getContributor("TestJazzUser1").getItemId();
    	UUID contrib_4 = getContributor("TestJazzUser2").getItemId();
    	
    	ContextMember contextContrib2 = new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contextContrib3 = new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contextContrib4 = new ContextMember(contrib_4, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
   	
    	
    	// The ContextMember objects here are built inline, separate from the ones used in the
    	// checks below, so the membership checks expect matching by id and type, not by the same
    	// object.
    	UUID newContextIdA = internalSvc.createContextWithMembers(new ContextMember[]{new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR)});
    	UUID newContextIdB = internalSvc.createContextWithMembers(new ContextMember[]{new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR)});
    	UUID newContextIdC = internalSvc.createContextWithMembers(new ContextMember[]{new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR)});
    	UUID newContextIdD = internalSvc.createContextWithMembers(new ContextMember[]{new ContextMember(contrib_4, CONTEXT_MEMBER_TYPE.CONTRIBUTOR)});
    	
    	
    	internalSvc.addMembersToContext(new ContextMember[]{new ContextMember(newContextIdC, CONTEXT_MEMBER_TYPE.CONTEXT)}, newContextIdB);    	
    	internalSvc.addMembersToContext(new ContextMember[]{new ContextMember(newContextIdD, CONTEXT_MEMBER_TYPE.CONTEXT)}, newContextIdB);
    	
    	// B holds C and D, so user 1 and user 2 reach B through one level of nesting.
    	assertTrue(internalSvc.isMemberInContext(contextContrib3, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextContrib4, newContextIdB, true));
    	
    	
    	// A now reaches admin 2, user 1 and user 2 through B.
    	internalSvc.addMembersToContext(new ContextMember[]{new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT)}, newContextIdA);
    	
    	
    	assertTrue(internalSvc.isMemberInContext(contextContrib2, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contextContrib3, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contextContrib4, newContextIdA, true));
    	
    	
    	// D is not a direct member of A, and the next assertion expects user 2 to still reach A
    	// through B.
    	internalSvc.removeMembersFromContext(new ContextMember[]{new ContextMember(newContextIdD, CONTEXT_MEMBER_TYPE.CONTEXT)}, newContextIdA);
    	
    	assertTrue(internalSvc.isMemberInContext(contextContrib4, newContextIdA, true));

    	// Removing D from its direct parent B drops user 2 from both B and A.
    	internalSvc.removeMembersFromContext(new ContextMember[]{new ContextMember(newContextIdD, CONTEXT_MEMBER_TYPE.CONTEXT)}, newContextIdB);
    	
    	assertFalse(internalSvc.isMemberInContext(contextContrib4, newContextIdA, true));
    	assertFalse(internalSvc.isMemberInContext(contextContrib4, newContextIdB, true));

    }
    
    /**
     * Builds C contains B contains A with two users at each level, then removes members one at a
     * time. Each removal must change results only in the context it targets and in the contexts
     * that hold that one.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_removeMembersFromContext()throws TeamRepositoryException{
    	

    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();
    	UUID contrib_2 = getContributor("TestJazzAdmin2").getItemId();
    	UUID contrib_3 = getContributor("TestJazzUser1").getItemId();
    	UUID contrib_4 = getContributor("TestJazzUser2").getItemId();
    	UUID contrib_5 = getContributor("TestJazzGuest1").getItemId();
    	UUID contrib_6 = getContributor("TestJazzGuest2").getItemId();

    	ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_2 = new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextA = new ContextMember[2];
    	contextA[0] = contributor_1;
    	contextA[1] = contributor_2;
    	UUID newContextIdA = internalSvc.createContextWithMembers(contextA);
    	    	
    	ContextMember contextMemberA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember contributor_3 = new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_4 = new ContextMember(contrib_4, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextB = new ContextMember[3];
    	contextB[0] = contributor_3;
    	contextB[1] = contributor_4;
    	contextB[2] = contextMemberA;
    	UUID newContextIdB = internalSvc.createContextWithMembers(contextB);
    	
    	ContextMember contextMemberB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember contributor_5 = new ContextMember(contrib_5, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_6 = new ContextMember(contrib_6, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextC = new ContextMember[3];
    	contextC[0] = contributor_5;
    	contextC[1] = contributor_6;
    	contextC[2] = contextMemberB;
    	UUID newContextIdC = internalSvc.createContextWithMembers(contextC);

    	
    	// Baseline: each context holds its own two users directly and reaches the users of every
    	// lower level only through nesting.
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, false));
    	
    	
    	
    	ContextMember[] contextsToRemove = new ContextMember[1];
    	contextsToRemove[0] = contributor_1;
    	// Removing admin 1 from A also removes it from the nested view of B and C, while admin 2
    	// stays everywhere.
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdA);
    	
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, false));
    	
    	
    	contextsToRemove = new ContextMember[1];
    	contextsToRemove[0] = contextMemberB;
    	// Cutting B out of C takes every lower-level user and the context member A out of C, while
    	// A and B keep their own members.
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdC);
    	
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, false));
    	
    	contextsToRemove = new ContextMember[1];
    	contextsToRemove[0] = contributor_2;
    	// A is now empty but stays a member of B: the check for context member A in B still holds
    	// even though A brings no users with it.
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdA);
    	
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, false));

    	contextsToRemove = new ContextMember[3];
    	contextsToRemove[0] = contextMemberA;
    	contextsToRemove[1] = contributor_3;
    	contextsToRemove[2] = contributor_4;
    	// Removes the remaining direct members of B and C, mixing a context member and
    	// contributors in one array.
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdB);

    	contextsToRemove = new ContextMember[2];
    	contextsToRemove[0] = contributor_5;
    	contextsToRemove[1] = contributor_6;
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdC);
    	
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_5, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_6, newContextIdC, true));
    	

    }

    /**
     * Builds the same three-level chain and calls removeContext on the middle context. The
     * assertions expect B to be cleared, B's entry inside C to go with it, and A, which B held, to
     * keep its own users.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_removeContext()throws TeamRepositoryException{
    	

    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();
    	UUID contrib_2 = getContributor("TestJazzAdmin2").getItemId();
    	UUID contrib_3 = getContributor("TestJazzUser1").getItemId();
    	UUID contrib_4 = getContributor("TestJazzUser2").getItemId();
    	UUID contrib_5 = getContributor("TestJazzGuest1").getItemId();
    	UUID contrib_6 = getContributor("TestJazzGuest2").getItemId();

    	ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_2 = new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextA = new ContextMember[2];
    	contextA[0] = contributor_1;
    	contextA[1] = contributor_2;
    	UUID newContextIdA = internalSvc.createContextWithMembers(contextA);
    	    	
    	ContextMember contextMemberA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember contributor_3 = new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_4 = new ContextMember(contrib_4, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextB = new ContextMember[3];
    	contextB[0] = contributor_3;
    	contextB[1] = contributor_4;
    	contextB[2] = contextMemberA;
    	UUID newContextIdB = internalSvc.createContextWithMembers(contextB);
    	
    	ContextMember contextMemberB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember contributor_5 = new ContextMember(contrib_5, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_6 = new ContextMember(contrib_6, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextC = new ContextMember[3];
    	contextC[0] = contributor_5;
    	contextC[1] = contributor_6;
    	contextC[2] = contextMemberB;
    	UUID newContextIdC = internalSvc.createContextWithMembers(contextC);

    	
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_3, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_4, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, false));
    	

    	// Only B is removed. A is untouched, while C loses context member B and everything reached
    	// through it but keeps its two guests.
    	internalSvc.removeContext(newContextIdB);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contributor_5, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_6, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_3, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_4, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdC, false));
    	

    	// Removing the remaining two contexts leaves no users in either.
    	internalSvc.removeContext(newContextIdA);
    	internalSvc.removeContext(newContextIdC);

    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_2, newContextIdA, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_5, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_6, newContextIdC, true));
    	
    }
    
    /**
     * Removes a context twice and expects the second call, on an id that isValidContext already
     * reports as invalid, to return without a TeamRepositoryException.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_removeContextDoesNotExist() throws TeamRepositoryException{
    	UUID contributor = getContributor("TestJazzAdmin1").getItemId();
    	ContextMember conMember = new ContextMember(contributor, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	UUID newContextId = internalSvc.createContextWithMembers(new ContextMember[]{conMember});
    	assertTrue(internalSvc.isValidContext(newContextId));
    	
    	internalSvc.removeContext(newContextId);
    	assertFalse(internalSvc.isValidContext(newContextId));
    	
    	try{
	    	internalSvc.removeContext(newContextId);
    	}
    	catch(TeamRepositoryException e)
    	{
    		// Only TeamRepositoryException is caught here; any other exception from the second
    		// removal would leave the test method and end it with an error.
    		fail("Removing an invalid context threw an error; it should not throw an error.");
    	}
    }
    /**
     * Puts admin 1 directly in A, B and C while also nesting A in B and B in C. Removing the
     * direct entry at one level must leave admin 1 reachable through the other paths.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_sameContributorNestedContext() throws TeamRepositoryException{

    	UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();

    	ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextA = new ContextMember[1];
    	contextA[0] = contributor_1;
    	UUID newContextIdA = internalSvc.createContextWithMembers(contextA);
    	    	
    	ContextMember contextMemberA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember[] contextB = new ContextMember[2];
    	contextB[0] = contributor_1;
    	contextB[1] = contextMemberA;
    	UUID newContextIdB = internalSvc.createContextWithMembers(contextB);
    	
    	ContextMember contextMemberB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	ContextMember[] contextC = new ContextMember[2];
    	contextC[0] = contributor_1;
    	contextC[1] = contextMemberB;
    	UUID newContextIdC = internalSvc.createContextWithMembers(contextC);

    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	
    	ContextMember[] contextsToRemove = new ContextMember[1];
    	contextsToRemove[0] = contributor_1;
    	// Removing admin 1 from A leaves its direct entries in B and C, so every answer for B and
    	// C stays the same.
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdA);
    	
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
    	
    	contextsToRemove = new ContextMember[1];
    	contextsToRemove[0] = contributor_1;
    	// After the direct entry in C goes, the nested check on C stays true through B while the
    	// direct check turns false.
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdC);
    	
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdA, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdB, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdB, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_1, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contributor_1, newContextIdC, false));
    	assertTrue(internalSvc.isMemberInContext(contextMemberB, newContextIdC, true));
    	assertTrue(internalSvc.isMemberInContext(contextMemberA, newContextIdC, true));
    	assertFalse(internalSvc.isMemberInContext(contextMemberA, newContextIdC, false));
   
    	

    	// Empties C and B; contextMemberA is only a nested member of C, as the direct check above
    	// shows, while contextMemberB is a direct one.
    	contextsToRemove = new ContextMember[2];
    	contextsToRemove[0] = contextMemberA;
    	contextsToRemove[1] = contextMemberB;
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdC);
    	
    	contextsToRemove = new ContextMember[2];
    	contextsToRemove[0] = contextMemberA;
    	contextsToRemove[1] = contributor_1;
    	internalSvc.removeMembersFromContext(contextsToRemove, newContextIdB);
    }

    /**
     * Checks argument handling on the internal service: every call here gets a null array, a null
     * element, a member with a null id or a null context id, and each must throw a
     * RuntimeException before fail is reached.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_invalidContexts() throws TeamRepositoryException{
    	// The good context id and the good member both come from UUID.generate, so each failing
    	// call differs from a well-formed one only in the single null it is given.
    	UUID contextIdGood = UUID.generate();
    	ContextMember contextMemberGood = new ContextMember(UUID.generate(), CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextMembersGood = new ContextMember[]{contextMemberGood};
    	ContextMember[] nullContext = new ContextMember[1];
    	// An array of length one whose only slot is null, as opposed to passing a null array.
    	nullContext[0] = null;
    	
    	// The member type is given but the id is null.
    	ContextMember contextMemberNoId = new ContextMember(null, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember[] contextMembersNoId = new ContextMember[1];
    	contextMembersNoId[0] = contextMemberNoId;
    	
    	try{
    		// A null array, a null element and a member without an id are each tried on
    		// createContextWithMembers first.
    		internalSvc.createContextWithMembers(null);
    		fail("Null context members are not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.createContextWithMembers(nullContext);
    		fail("Null context members are not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.createContextWithMembers(contextMembersNoId);
    		fail("context members must have a UUID");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	try{
    		// The same three kinds of bad member input, plus a null context id, are tried on
    		// remove, then on add, each paired with otherwise good arguments.
    		internalSvc.removeMembersFromContext(null, contextIdGood);
    		fail("Null context members are not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.removeMembersFromContext(contextMembersGood, null);
    		fail("Null contextId is not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.removeMembersFromContext(nullContext, contextIdGood);
    		fail("Null context members are not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.removeMembersFromContext(contextMembersNoId, contextIdGood);
    		fail("context members must have a UUID");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	try{
    		internalSvc.addMembersToContext(null, contextIdGood);
    		fail("Null context members are not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.addMembersToContext(contextMembersGood, null);
    		fail("Null contextId is not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.addMembersToContext(nullContext, contextIdGood);
    		fail("Null context members are not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.addMembersToContext(contextMembersNoId, contextIdGood);
    		fail("context members must have a UUID");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		// The membership query is tried with a null member, a null context id and a member
    		// without an id, with the nested flag set to true.
    		internalSvc.isMemberInContext(null, contextIdGood, true);
    		fail("Null context members are not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.isMemberInContext(contextMemberGood, null, true);
    		fail("Null contextId is not allowed");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	try{
    		internalSvc.isMemberInContext(contextMemberNoId, contextIdGood, true);
    		fail("context members must have a UUID");
    	}
    	catch (RuntimeException e){ 
    		//OK, expected
    	}
    	
    	
    }

    /**
     * Checks how setPublic interacts with nesting. Making a context public is expected to let
     * users from unrelated contexts count as its members. It also lets IContext.PUBLIC count as a
     * member of any context that holds the public one, and makes every context above it publicly
     * visible without making those public themselves.
     */
    @TestRunMode(mode=TestMode.JTS)
    public void testCompositeContext_publicContextTests() throws TeamRepositoryException{
    	UUID contrib_superContext = getContributor("TestJazzUser1").getItemId();
    	UUID contrib_subContext = getContributor("TestJazzUser2").getItemId();
    	
    	ContextMember contributor_superContext = new ContextMember(contrib_superContext, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	ContextMember contributor_subContext = new ContextMember(contrib_subContext, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
    	

    	ContextMember[] superContextMembers = new ContextMember[1];
    	superContextMembers[0] = contributor_superContext;
    	// superContext holds user 1 and subContext holds user 2, and at first neither reaches the
    	// other's user.
    	UUID superContext = internalSvc.createContextWithMembers(superContextMembers);
    	
    	ContextMember[] subContextMembers = new ContextMember[1];
    	subContextMembers[0] = contributor_subContext;
    	UUID subContext = internalSvc.createContextWithMembers(subContextMembers);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_superContext, superContext, true));
     	assertFalse(internalSvc.isMemberInContext(contributor_subContext, superContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_subContext, subContext, true));
     	assertFalse(internalSvc.isMemberInContext(contributor_superContext, subContext, true));
     	
     	ContextMember subContextMember = new ContextMember(subContext, CONTEXT_MEMBER_TYPE.CONTEXT);
     	// Nesting subContext inside superContext lets user 2 reach the outer context, but not user
     	// 1 the inner one.
     	internalSvc.addMembersToContext(new ContextMember[]{subContextMember}, superContext);
    	
    	assertTrue(internalSvc.isMemberInContext(contributor_subContext, superContext, true));
     	assertFalse(internalSvc.isMemberInContext(contributor_superContext, subContext, true));
    	
     	
     	// Once subContext is public, user 1, who has no link into it, is still reported as its
     	// member. IContext.PUBLIC, wrapped as a contributor, is reported as a nested member of
     	// superContext.
     	internalSvc.setPublic(subContext, true);
     	
     	assertTrue(internalSvc.isMemberInContext(contributor_superContext, superContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_subContext, superContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_subContext, subContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_superContext, subContext, true));
     	assertTrue(svc.isPublic(subContext));
     	assertFalse(svc.isPublic(superContext)); // Note: superContext is not directly public.
     	// isPubliclyVisible differs from isPublic here: superContext counts as visible because it
     	// holds a public context.
     	assertTrue(svc.isPubliclyVisible(subContext));
     	assertTrue(svc.isPubliclyVisible(superContext));
     	assertTrue(internalSvc.isMemberInContext(new ContextMember(IContext.PUBLIC, CONTEXT_MEMBER_TYPE.CONTRIBUTOR), superContext, true));
     	
     	
     	// With both contexts public, IContext.PUBLIC becomes a direct member of superContext,
     	// which is checked with the flag false.
     	internalSvc.setPublic(superContext, true);
     	
     	assertTrue(internalSvc.isMemberInContext(contributor_superContext, superContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_subContext, superContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_subContext, subContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_superContext, subContext, true));
     	assertTrue(svc.isPublic(subContext));
      	assertTrue(svc.isPublic(superContext));
      	assertTrue(svc.isPubliclyVisible(subContext));
      	assertTrue(svc.isPubliclyVisible(superContext));
      	assertTrue(internalSvc.isMemberInContext(new ContextMember(IContext.PUBLIC, CONTEXT_MEMBER_TYPE.CONTRIBUTOR), superContext, false));

     	// Turning subContext private again removes user 1 from it, while superContext, public in
     	// its own right, stays visible.
     	internalSvc.setPublic(subContext, false);
     	
     	assertTrue(internalSvc.isMemberInContext(contributor_superContext, superContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_subContext, superContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_subContext, subContext, true));
     	assertFalse(internalSvc.isMemberInContext(contributor_superContext, subContext, true));
     	assertFalse(svc.isPublic(subContext)); 
     	assertTrue(svc.isPublic(superContext));
     	assertFalse(svc.isPubliclyVisible(subContext));
     	assertTrue(internalSvc.isMemberInContext(new ContextMember(IContext.PUBLIC, CONTEXT_MEMBER_TYPE.CONTRIBUTOR), superContext, false));
      	assertTrue(svc.isPubliclyVisible(superContext));

     	
     	// With both private, the results match the state right after nesting, before any setPublic
     	// call.
     	internalSvc.setPublic(superContext, false);
     	
     	assertTrue(internalSvc.isMemberInContext(contributor_superContext, superContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_subContext, superContext, true));
     	assertTrue(internalSvc.isMemberInContext(contributor_subContext, subContext, true));
     	assertFalse(internalSvc.isMemberInContext(contributor_superContext, subContext, true));
     	assertFalse(svc.isPublic(subContext)); 
     	assertFalse(svc.isPublic(superContext));
     	assertFalse(svc.isPubliclyVisible(subContext));
     	assertFalse(svc.isPubliclyVisible(superContext));
     	
     	
     	//Now set up test with two sub contexts 
     	UUID contrib_publicSubContext = getContributor("TestJazzGuest1").getItemId();
     	ContextMember contributor_publicSubContext = new ContextMember(contrib_publicSubContext, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
     	
     	// publicSubContext holds guest 1 and is made public at once, so the users of the other two
     	// contexts already count as its members before any link is made.
     	UUID publicSubContext = internalSvc.createContextWithMembers(new ContextMember[]{contributor_publicSubContext});
    	internalSvc.setPublic(publicSubContext, true);
     	
    	assertTrue(internalSvc.isMemberInContext(contributor_superContext, publicSubContext, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_subContext, publicSubContext, true));
    	assertTrue(internalSvc.isMemberInContext(contributor_publicSubContext, publicSubContext, true));


     	ContextMember publicSubContextMember = new ContextMember(publicSubContext, CONTEXT_MEMBER_TYPE.CONTEXT);
    	// Placing the public context under subContext makes both subContext and superContext
    	// publicly visible, through one and two levels, while neither is public itself.
    	internalSvc.addMembersToContext(new ContextMember[]{publicSubContextMember}, subContext);

    	assertFalse(svc.isPublic(subContext)); 
     	assertFalse(svc.isPublic(superContext));
     	assertTrue(svc.isPublic(publicSubContext));
     	assertTrue(svc.isPubliclyVisible(subContext));
     	assertTrue(svc.isPubliclyVisible(superContext));
     	assertTrue(svc.isPubliclyVisible(publicSubContext));
     	
    	
     	// Clears the public flag first, then removes all three contexts.
     	internalSvc.setPublic(publicSubContext, false);
    	internalSvc.removeContext(subContext);
    	internalSvc.removeContext(superContext);
    	internalSvc.removeContext(publicSubContext);

    }
    
    @TestRunMode(mode=TestMode.JTS)
    public void testPubliclyVisibleContexts() throws TeamRepositoryException{
    	// Compares the lengths of getPublicContexts and getPubliclyVisibleContexts with the
    	// lengths read here, so the expected offsets hold whatever public contexts already exist
    	// before the test.
    	int currentPublicContexts = svc.getPublicContexts().length;
		int currentVisibleContexts = internalSvc.getPubliclyVisibleContexts().length;
    	UUID contrib = getContributor("TestJazzUser1").getItemId();
    	ContextMember contributor_member = new ContextMember(contrib, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);

    	
    	
    	UUID subContext = internalSvc.createContextWithMembers(new ContextMember[]{contributor_member});
    	
    	ContextMember subContextMember = new ContextMember(subContext, CONTEXT_MEMBER_TYPE.CONTEXT);
    	
    	
    	// superContext holds subContext, which holds user 1; publicSubContext also holds user 1
    	// but is not linked to either.
    	UUID superContext = internalSvc.createContextWithMembers(new ContextMember[]{subContextMember});
    	
    
    	UUID publicSubContext = internalSvc.createContextWithMembers(new ContextMember[]{contributor_member});
    	
    	// Only publicSubContext is public, so both lists grow by 1 and contain just that one of
    	// the three new ids.
    	internalSvc.setPublic(publicSubContext, true);
    	
    	UUID[] publicContexts = svc.getPublicContexts();
    	UUID[] publiclyVisibleContexts = internalSvc.getPubliclyVisibleContexts();
    	assertEquals(publicContexts.length, currentPublicContexts + 1);
    	assertEquals(publiclyVisibleContexts.length, currentVisibleContexts + 1);
    	assertContains(publicContexts, publicSubContext);
    	assertContains(publiclyVisibleContexts, publicSubContext);
    	assertDoesNotContain(publicContexts, subContext);
    	assertDoesNotContain(publicContexts, superContext);
    	assertDoesNotContain(publiclyVisibleContexts, subContext);
    	assertDoesNotContain(publiclyVisibleContexts, superContext);
    	
    	
    	// Making subContext public adds it to the public list (offset 2) and makes superContext
    	// visible through it. The visible list therefore grows by 3: publicSubContext, subContext
    	// and superContext.
    	internalSvc.setPublic(subContext, true);
    	publicContexts = svc.getPublicContexts();
    	publiclyVisibleContexts = internalSvc.getPubliclyVisibleContexts();
    	assertEquals(publicContexts.length, currentPublicContexts + 2);
    	assertEquals(publiclyVisibleContexts.length, currentVisibleContexts + 3);
    	assertContains(publicContexts, publicSubContext);
    	assertContains(publiclyVisibleContexts, publicSubContext);
    	assertContains(publicContexts, subContext);
    	assertDoesNotContain(publicContexts, superContext);
    	assertContains(publiclyVisibleContexts, subContext);
    	assertContains(publiclyVisibleContexts, superContext);
    	
    	// superContext was already visible, so making it public raises the public offset to 3 but
    	// leaves the visible offset at 3.
    	internalSvc.setPublic(superContext, true);
    	publicContexts = svc.getPublicContexts();
    	publiclyVisibleContexts = internalSvc.getPubliclyVisibleContexts();
    	assertEquals(publicContexts.length, currentPublicContexts + 3);
    	assertEquals(publiclyVisibleContexts.length, currentVisibleContexts + 3);
    	assertContains(publicContexts, publicSubContext);
    	assertContains(publiclyVisibleContexts, publicSubContext);
    	assertContains(publicContexts, subContext);
    	assertContains(publicContexts, superContext);
    	assertContains(publiclyVisibleContexts, subContext);
    	assertContains(publiclyVisibleContexts, superContext);
    	
    	// With subContext private, the public list holds publicSubContext and superContext (offset
    	// 2). Visibility now comes only from those two, so subContext leaves the visible list as
    	// well.
    	internalSvc.setPublic(subContext, false);
    	publicContexts = svc.getPublicContexts();
    	publiclyVisibleContexts = internalSvc.getPubliclyVisibleContexts();
    	assertEquals(publicContexts.length, currentPublicContexts + 2);
    	assertEquals(publiclyVisibleContexts.length, currentVisibleContexts + 2);
    	assertContains(publicContexts, publicSubContext);
    	assertContains(publiclyVisibleContexts, publicSubContext);
    	assertDoesNotContain(publicContexts, subContext);
    	assertContains(publicContexts, superContext);
    	assertDoesNotContain(publiclyVisibleContexts, subContext);
    	assertContains(publiclyVisibleContexts, superContext);
    	
    	// With only publicSubContext public again, both offsets return to 1.
    	internalSvc.setPublic(superContext, false);
    	publicContexts = svc.getPublicContexts();
    	publiclyVisibleContexts = internalSvc.getPubliclyVisibleContexts();
    	assertEquals(publicContexts.length, currentPublicContexts + 1);
    	assertEquals(publiclyVisibleContexts.length, currentVisibleContexts + 1);
    	assertContains(publicContexts, publicSubContext);
    	assertContains(publiclyVisibleContexts, publicSubContext);
    	assertDoesNotContain(publicContexts, subContext);
    	assertDoesNotContain(publicContexts, superContext);
    	assertDoesNotContain(publiclyVisibleContexts, subContext);
    	assertDoesNotContain(publiclyVisibleContexts, superContext);
    	
    	ContextMember publicSubContextMember = new ContextMember(publicSubContext, CONTEXT_MEMBER_TYPE.CONTEXT);
    	// Linking the public context under subContext makes subContext, and through it
    	// superContext, visible, so the visible offset is 3 while the public offset stays 1.
    	internalSvc.addMembersToContext(new ContextMember[]{publicSubContextMember}, subContext);
    	publicContexts = svc.getPublicContexts();
    	publiclyVisibleContexts = internalSvc.getPubliclyVisibleContexts();
    	assertEquals(publicContexts.length, currentPublicContexts + 1);
    	assertEquals(publiclyVisibleContexts.length, currentVisibleContexts + 3);
    	assertContains(publicContexts, publicSubContext);
    	assertContains(publiclyVisibleContexts, publicSubContext);
    	assertDoesNotContain(publicContexts, subContext);
    	assertDoesNotContain(publicContexts, superContext);
    	assertContains(publiclyVisibleContexts, subContext);
    	assertContains(publiclyVisibleContexts, superContext);
    	
    	// Clearing the last public flag returns both lists to their starting lengths, with none of
    	// the three new ids in either.
    	internalSvc.setPublic(publicSubContext, false);
    	publicContexts = svc.getPublicContexts();
    	publiclyVisibleContexts = internalSvc.getPubliclyVisibleContexts();
    	assertEquals(publicContexts.length, currentPublicContexts);
    	assertEquals(publiclyVisibleContexts.length, currentVisibleContexts);
    	assertDoesNotContain(publicContexts, publicSubContext);
    	assertDoesNotContain(publiclyVisibleContexts, publicSubContext);
    	assertDoesNotContain(publicContexts, subContext);
    	assertDoesNotContain(publicContexts, superContext);
    	assertDoesNotContain(publiclyVisibleContexts, subContext);
    	assertDoesNotContain(publiclyVisibleContexts, superContext);
    	
    	internalSvc.removeContext(subContext);
    	internalSvc.removeContext(superContext);
    	internalSvc.removeContext(publicSubContext);
    }
    
    /**
     * Compares by getUuidValue instead of by object, and returns at the first match; an empty
     * array or no match reaches fail.
     */
    private void assertContains(UUID[] contexts, UUID context){
    	for(UUID curr : contexts){
    		if(curr.getUuidValue().equals(context.getUuidValue())){
    			return;
    		}
    	}
    	fail("List did not contain context.");
    }
    
    /**
     * Scans the whole array and fails at the first entry whose value matches; an empty array
     * passes.
     */
    private void assertDoesNotContain(UUID[] contexts, UUID context){
    	for(UUID curr : contexts){
    		if(curr.getUuidValue().equals(context.getUuidValue())){
    			fail("List contained context which should not have appeared.");
    		}
    	}
    }
    
    /**
     * Counts only the contributor handles returned by the public service. Nested context members
     * are not counted, but contributors reached through them are, as the counts asserted in the
     * tests show.
     */
    private void assertCorrectNumberOfContributors(UUID contextId, int memberCount) throws TeamRepositoryException{
    	IContributorHandle[] members = svc.fetchMembersInContext(contextId);

    	assertEquals(memberCount, members.length);	
    }
    
    
    /**
     * With includeSubContexts true the listing has direct members, nested context members and the
     * contributors inside them; with false it has direct members only.
     */
    private void assertCorrectNumberOfMembers(UUID contextId, boolean includeSubContexts, int memberCount) throws TeamRepositoryException{
    	ContextMember[] members = internalSvc.getContextMembers(contextId, includeSubContexts);
      
    	assertEquals(memberCount, members.length);	
    }
    
    /**
     * Uses the nested listing, so a context that still held a sub-context or any user at any depth
     * would fail this check.
     */
    private void assertContextIsEmpty(UUID contextId) throws TeamRepositoryException{
    	ContextMember[] members = internalSvc.getContextMembers(contextId, true);
     	assertEquals(0, members.length);	
    }
    
    /**
     * Takes the member id first and the context second, and passes them on in the opposite order
     * to match contextManagerContainsRow.
     */
    private boolean isMemberInContext(UUID memberId, UUID context) throws TeamRepositoryException{
		return contextManagerContainsRow(context, memberId);
    }
    
    /**
     * isUserInContext2 takes the user id before the context id.
     */
    private boolean contextManagerContainsRow(UUID itemContext, UUID member) throws TeamRepositoryException{
		return internalSvc.isUserInContext2(member, itemContext) ;
    }
    
    /**
     * Fetches the contributor handle by user id through the contributor service. Most tests read
     * getItemId from it to build ContextMember objects, and the current-user test passes the
     * handle itself to removeUserFromContext.
     */
    private IContributorHandle getContributor(String userId) throws TeamRepositoryException{
    	IContributorService contribSvc = (IContributorService)getContributorService();
    	return contribSvc.fetchContributorByUserId(userId);
    }
}
