/*
 * Service whose activate and deactivate record its state in a static flag, so DependencyStartTests
 * can check activation without obtaining a service reference.
 */
package com.ibm.team.repository.service.tests.internal.dependencies;

import com.ibm.team.repository.service.AbstractService;

public class DependentService extends AbstractService implements IDependentService {

    /**
     * Static, so it is shared by every instance and persists between tests in one run.
     */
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
