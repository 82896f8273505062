package com.ibm.team.repository.service.vvc;

/**
 * Tells whether configuration management is activated on the server (by its activation key).
 */
public interface IConfigurationManagementActivationService {

    /**
     * @return true when configuration management is activated
     */
    boolean isActivated();
}
