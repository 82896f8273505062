package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.ContextMember.CONTEXT_MEMBER_TYPE;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

/**
 * Runs two context operations concurrently over and over for a fixed time and checks that
 * whichever one fails leaves the context graph consistent with the one that succeeded.
 */
public class CompositeContextConcurrencyTests extends AbstractRepositoryServiceTest {

	private IInternalContextManagerService internalSvc;
	private Thread thread1;
	private Thread thread2;
	/**
	 * Shared by both worker threads and the test thread without synchronization: 0 means neither
	 * failed, 1 means the child-altering side failed, 2 means the root or creating side failed. If
	 * both fail, the later write is the one that stays.
	 */
	private static int winner;
	
	/**
	 * Each test loops for this many milliseconds, so the number of race rounds depends on how fast
	 * the service answers.
	 */
	private static final int TEST_RUN_TIME = 30000; // 30 seconds
	/**
	 * Static so the anonymous Runnable can assign it. It is never reset between rounds, so a
	 * failed round still sees the id left by an earlier successful one.
	 */
	private static UUID testCreatingContextWithChangingSubContextsA;
	
	public CompositeContextConcurrencyTests(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		internalSvc = getService(IInternalContextManagerService.class);
		// Called before any test body runs, because the tests create and check contexts straight
		// through the internal service.
		internalSvc.overrideReadPermissionConfiguration(true);
	}
	
	/**
	 * Reparent root context C under a new context D, while concurrently removing child context A from context B.
	 */
	public void testReparentingRoot() throws TeamRepositoryException, InterruptedException {
		// D's id is fixed here and reused every round; each round deletes D afterwards so the next
		// addMembersToContext has to bring it into being again.
		UUID newContextIdD = UUID.generate();
		UUID contrib_1 = getContributor("TestJazzAdmin1").getItemId();
		UUID contrib_2 = getContributor("TestJazzAdmin2").getItemId();
		UUID contrib_3 = getContributor("TestJazzUser1").getItemId();
		
		ContextMember contributor_1 = new ContextMember(contrib_1, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
		ContextMember[] contextA = new ContextMember[]{contributor_1};
		UUID newContextIdA = internalSvc.createContextWithMembers(contextA);
		ContextMember contextMemberA = new ContextMember(newContextIdA, CONTEXT_MEMBER_TYPE.CONTEXT);
		
		ContextMember contributor_2 = new ContextMember(contrib_2, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
		ContextMember[] contextB = new ContextMember[]{contributor_2, contextMemberA};
		UUID newContextIdB = internalSvc.createContextWithMembers(contextB);
		ContextMember contextMemberB = new ContextMember(newContextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
		
		ContextMember contributor_3 = new ContextMember(contrib_3, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
		ContextMember[] contextC = new ContextMember[]{contributor_3, contextMemberB};
		UUID newContextIdC = internalSvc.createContextWithMembers(contextC);
		ContextMember contextMemberC = new ContextMember(newContextIdC, CONTEXT_MEMBER_TYPE.CONTEXT);
		
		// Final copies so the anonymous Runnables below can capture them.
		final ContextMember finalContextMemberA = contextMemberA;		
		final ContextMember finalContextMemberC = contextMemberC;	
		
		final UUID finalNode_b = newContextIdB;
		final UUID finalNode_d = newContextIdD;
		
		/* 
		 * Thread A: create context D containing Contributor_4 and context C,
		 * making D the new root of the tree D -> C -> B -> A.
		 */	
		    Runnable reparentRoot = new Runnable(){
				public void run() {
			    	try{				   			    		
			    		// The lookup happens inside the thread, so its cost is part of the race
			    		// window.
			    		UUID contrib_4 = getContributor("TestJazzUser2").getItemId();
			    		
			    		ContextMember contributor_4 = new ContextMember(contrib_4, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
			    		ContextMember[] contextD = new ContextMember[]{contributor_4, finalContextMemberC};    
			    		internalSvc.addMembersToContext(contextD, finalNode_d);
			    		
		    		} catch(TeamRepositoryException e){
			    		// Only a TeamRepositoryException counts as losing; any other exception
			    		// ends the thread and leaves winner unchanged.
			    		winner = 2; // Reparenting root failed, altering child contexts won
			    	}			    	
		    	}
		    };
		    
		/* 
		 * Thread B: remove child context A from context B.
		 */
		
			Runnable alterChildContexts = new Runnable(){
				public void run(){
		    		try {
						internalSvc.removeMembersFromContext(new ContextMember[]{finalContextMemberA}, finalNode_b);
		    		} catch (TeamRepositoryException e) {
		    			winner = 1; // Altering child contexts failed, reparenting root won
					}			    	
	    		}  	
			};
		
		// Each round does start, wait, assert and restore, so every round begins from the same
		// graph C -> B -> A with no D.
		long endTime = System.currentTimeMillis() + TEST_RUN_TIME;
		while (System.currentTimeMillis() < endTime) {
			// create threads and assign tasks
			thread1 = new Thread(reparentRoot);
			thread2 = new Thread(alterChildContexts);						
			
			// start threads
			thread1.start();
			thread2.start();	
		
			// wait for both threads to finish
			while(thread2.isAlive() || thread1.isAlive()) {
				Thread.sleep(100);
			}
			
			// check test results
			// Removing node A failed
			if (winner == 1){
				// Node A should still be a member of context B
				assertTrue(internalSvc.isMemberInContext(finalContextMemberA, finalNode_b, true));
			}
			// Reparenting under context D failed
			else if (winner == 2){
				// Removing node A should have succeeded.
				assertFalse(internalSvc.isMemberInContext(finalContextMemberA, finalNode_b, true));
				
				// Node D should not exist
				assertFalse(internalSvc.isValidContext(finalNode_d));	
				
			}
				//Add node A back to context B
				internalSvc.addMembersToContext(new ContextMember[]{finalContextMemberA}, finalNode_b);
				
				//Delete node D
				internalSvc.removeContext(finalNode_d);
			
			// Reset so a round in which neither operation fails skips the checks instead of
			// reusing the last result.
			winner = 0;
		}
	}
	
	/**
	 * Creating a new context containing context B while concurrently adding a child context to B.
	 */
	public void testCreatingContextWithChangingSubContexts() throws TeamRepositoryException, InterruptedException {		
		UUID contribA = getContributor("TestJazzUser1").getItemId();
		UUID contribD = getContributor("TestJazzAdmin2").getItemId();
		
		ContextMember contributorA = new ContextMember(contribA, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
		ContextMember contributorD = new ContextMember(contribD, CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
		
		// Contexts C, B and D come into being through addUserToContext on freshly generated ids
		// rather than through createContextWithMembers.
		UUID contextIdC = UUID.generate();				
		ContextMember memberC = new ContextMember(contextIdC, CONTEXT_MEMBER_TYPE.CONTEXT);
		
		UUID contextIdB = UUID.generate();				
		ContextMember memberB = new ContextMember(contextIdB, CONTEXT_MEMBER_TYPE.CONTEXT);
		
		UUID contextIdD = UUID.generate();					
		ContextMember memberD = new ContextMember(contextIdD, CONTEXT_MEMBER_TYPE.CONTEXT);	
		
		// Context D with a single contributor
		internalSvc.addUserToContext(getContributor("TestJazzAdmin2"), contextIdD);
		
		// Context C with a single contributor
		internalSvc.addUserToContext(getContributor("TestJazzAdmin1"), contextIdC);
		
		// Context B with a contributor and child context C
		internalSvc.addUserToContext(getContributor("TestJazzUser2"), contextIdB);
		// Builds B -> C before the race, so the context created in thread A gets a nested child.
		internalSvc.addMembersToContext(new ContextMember[]{memberC}, contextIdB);
		
		final ContextMember finalContributorA = contributorA;
		final ContextMember finalMemberB = memberB;
        final ContextMember finalMemberD = memberD;        
		final UUID finalNode_b = contextIdB;      

		  /* 
		   * Thread A: create a new context containing Contributor_A and context B.
		   */
	    Runnable createContext = new Runnable(){
			public void run() {
		    	try{				   			    		
		    		// Static field assignment from the worker thread; the test thread reads it
		    		// only after both workers have finished.
		    		testCreatingContextWithChangingSubContextsA = internalSvc.createContextWithMembers(new ContextMember[]{finalContributorA, finalMemberB});	    		
	    		} catch(TeamRepositoryException e){
	    			winner = 2; // Creating new context failed, adding child node won
	    		}			    	
	    	}
	    };
	    
	   /*
	    * Thread B: add context D as a child of context B.
	    */
	    
		Runnable addChild = new Runnable(){
			public void run() {
		  		try{
		   	    	internalSvc.addMembersToContext(new ContextMember[]{finalMemberD}, finalNode_b);
		  		}
		  		catch(TeamRepositoryException e){
		  			winner = 1; // Adding child node failed, creating new context won
		  		}
				}
			};
	    
	    long endTime = System.currentTimeMillis() + TEST_RUN_TIME;
		while (System.currentTimeMillis() < endTime) {
			// create threads and assign tasks
			thread1 = new Thread(createContext);
			thread2 = new Thread(addChild);						
			
			// start threads
			thread1.start();
			thread2.start();
			
			// wait for both threads to finish
			while(thread2.isAlive() || thread1.isAlive()) {
				Thread.sleep(100);
			}
			
			// check test results
			// Adding child node D failed
			if (winner == 1){
				// Node D should not be a member of context B
				assertFalse(internalSvc.isMemberInContext(contributorD, finalNode_b, true));
				assertFalse(internalSvc.isMemberInContext(memberD, finalNode_b, true));
			}
			// Creating a context failed
			else if (winner == 2){
				// Null only until some round succeeds in creating the context.
				if(testCreatingContextWithChangingSubContextsA != null){
				// New context should not exist.
				assertFalse(internalSvc.isValidContext(testCreatingContextWithChangingSubContextsA));
				}
			}
			// Remove the added members from context B.
			internalSvc.removeMembersFromContext(new ContextMember[]{memberD}, finalNode_b);	
			if(testCreatingContextWithChangingSubContextsA != null){
				internalSvc.removeContext(testCreatingContextWithChangingSubContextsA);
			}
			winner = 0;
		}
	}
	
	

	private IContributorHandle getContributor(String userId) throws TeamRepositoryException {
		IContributorService contribSvc = getContributorService();
		return contribSvc.fetchContributorByUserId(userId);
	}

}
