package com.ibm.team.repository.service.tests.internal.activate;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class ActivationTests extends AbstractRemoteServiceTestCase {

    public ActivationTests(String name) {
        super(name);
    }

    /*
     * Tests if the availability of an optional service changes during service execution,
     * which could lead to activation deadlocks.
     */
    public void testActivationDeadlock() throws TeamRepositoryException {
      //This service has indirect access to an optional service
        IServiceA serviceA = getService(IServiceA.class);
     
        //Since ServiceB is not yet ready, ServiceC should not be available
        try {
          // Before B is marked ready, C is unavailable and the lookup throws
          // IllegalArgumentException.
          serviceA.useOptionalServiceC();
          fail("ServiceC should not be available yet");
        } catch (IllegalArgumentException e) {
          //expected, since ServiceB is not yet ready
        }
        
        
        // Marking B ready inside a service call must not change whether C is visible to that same
        // call.
        assertTrue("The availability of an optional service changed during service execution", serviceA.markBReady());
        
        try {
          // The finally block resets B even if this call throws, so later tests see B not ready.
          serviceA.useOptionalServiceC();
        } finally {
          //reset ready state and verify that ServiceC is no longer available
          assertTrue("An optional service was availabe after it was deactivated", serviceA.markBNotReady());
        }
        
      }
}
