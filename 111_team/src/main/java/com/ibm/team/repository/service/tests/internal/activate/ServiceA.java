/*
 * Probes how the availability of the optional IServiceC changes as IServiceB's ready property is
 * toggled. Each method treats C as unavailable when getService throws IllegalArgumentException for
 * it. markBReady compares C's availability before and after B is made ready. markBNotReady makes B
 * not ready inside runAllowingReleaseOfOptionalServices, then checks that C can no longer be
 * obtained.
 */
package com.ibm.team.repository.service.tests.internal.activate;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.util.concurrent.Callable;

public class ServiceA extends AbstractService implements IServiceA {

    @Override
    protected void activate() {
       
        super.activate();
       
    }

    
    @Override
    public boolean markBReady() {
        boolean isServiceCAvailableBefore = true;
        try {
            getServiceC();
        }
        catch(IllegalArgumentException e) {
            isServiceCAvailableBefore = false;
        }
        
        getServiceB().setReady();
        
        boolean isServiceCAvailableAfter = true;
        try {
            getServiceC();
        }
        catch(IllegalArgumentException e) {
            isServiceCAvailableAfter = false;
        }
        
        // The result is true only when availability stayed the same. For example, unavailable
        // before and after gives true, while unavailable before and available after gives false.
        if(isServiceCAvailableBefore == isServiceCAvailableAfter) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Marks ServiceB as not ready while allowing the optional services used in the
     * current request scope to be released, in order to simulate obsoleting a service.
     */
    @Override
    public boolean markBNotReady() throws TeamRepositoryException {
        Callable c = new Callable() {

            @Override
            public Object call() throws Exception {
                ServiceA.this.getServiceB().setNotReady();
                return null;
            }};
        
            // C is probed only after this call returns, so the probe sees the state left once B's
            // change and any release have finished.
            runAllowingReleaseOfOptionalServices(c);
            
            try {
                // Obtaining C here means it is still available after B went not ready, so the
                // check reports false.
                getServiceC();
                return false;
            }
            catch(IllegalArgumentException e) {
                return true;
            }
    }

    @Override
    public void useOptionalServiceC() {
        getServiceC();
    }
    
    private IServiceB getServiceB() {
        return getService(IServiceB.class);
    }
    
    private IServiceC getServiceC() {
        return getService(IServiceC.class);
    }

}
