/*
 * Tests that lazily started services activate only once a reference to them is requested, and that
 * requesting ILazyStartService3 also activates LazyStartService4. They also check that
 * DependentService and LazyStartService2 are active with no request. Each check reads the static
 * flags the service classes set in activate.
 */
package com.ibm.team.repository.service.tests.internal.dependencies;

import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class DependencyStartTests extends AbstractRemoteServiceTestCase {

    public DependencyStartTests(String name) {
        super(name);
    }

    public void testLazyService() {
        // Assumes no earlier test in this run requested ILazyStartService1, since the flag is
        // static.
        assertFalse("LazyStartService1 is active", LazyStartService1.isActive());
        // Getting a service reference forces an activation
        getService(ILazyStartService1.class);
        assertTrue("LazyStartService1 is not active", LazyStartService1.isActive());
    }
    
    public void testLazyServiceDependencyChain() {
        assertFalse("LazyStartService3 is active", LazyStartService3.isActive());
        assertFalse("LazyStartService4 is active", LazyStartService4.isActive());
        getService(ILazyStartService3.class);
        assertTrue("LazyStartService3 is not active", LazyStartService3.isActive());
        // LazyStartService4 is never requested directly; its activation is expected to follow from
        // the request for ILazyStartService3.
        assertTrue("LazyStartService4 is not active", LazyStartService4.isActive());
    }
    
    public void testDependentService() {
        assertTrue("LazyStartService2 is not active", LazyStartService2.isActive());
        assertTrue("DependentService is not active", DependentService.isActive());
    }

    
}
