package com.ibm.team.repository.service.tests.internal.activate;

/**
 * Readiness is published through service properties rather than returned from a method.
 */
public interface IServiceB {

    /**
     * Updates the service properties to reflect that the service is ready. 
     */
    public void setReady();
    
    /**
     * Updates the service properties so the service is not ready. 
     */
    public void setNotReady();
}
