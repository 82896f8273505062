/*
 * Test service implementing ILazyStartService3 with a static activation flag; DependencyStartTests
 * requests it and expects LazyStartService4 to become active along with it.
 */
package com.ibm.team.repository.service.tests.internal.dependencies;

import com.ibm.team.repository.service.AbstractService;

public class LazyStartService3 extends AbstractService implements
        ILazyStartService3 {

    private static boolean ACTIVE = false;
    
    public static boolean isActive() {
        return ACTIVE;
    }
    
    protected static void activated(boolean isActive) {
        ACTIVE = isActive;
    }
    
    @Override
    protected void activate() {
        super.activate();
        activated(true);
    }

    @Override
    protected void deactivate() {
        activated(false);
        super.deactivate();
    }

}
