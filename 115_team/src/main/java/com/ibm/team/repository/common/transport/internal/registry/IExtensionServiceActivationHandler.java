package com.ibm.team.repository.common.transport.internal.registry;

/**
 * Hears of the activation and deactivation of an extension service.
 */
public interface IExtensionServiceActivationHandler {

    /**
     * The service has been activated.
     */
    void handleServiceActivated();

    /**
     * The service is about to be deactivated.
     */
    void handleServiceDeactivating();

    /**
     * The service has been deactivated.
     */
    void handleServiceDeactivated();
}
