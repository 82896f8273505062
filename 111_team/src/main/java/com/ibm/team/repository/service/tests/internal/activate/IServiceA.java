package com.ibm.team.repository.service.tests.internal.activate;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IServiceA {
   
    
    /**
     * Throws IllegalArgumentException while ServiceC is unavailable.
     */
    public void useOptionalServiceC() ;
    
    /**
     * Marks ServiceB as ready and reports if the availability of optional services changed during the invocation.
     * @return true if the availability of ServiceC did not change
     */
    public boolean markBReady();

    /**
     * Marks ServiceB as not ready and reports whether ServiceC is unavailable afterwards.
     * @return true if ServiceC is no longer available
     */
    public boolean markBNotReady() throws TeamRepositoryException;
}
