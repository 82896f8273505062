package com.ibm.team.repository.common.transport;

/**
 * No service is registered under the requested interface.
 */
public class ServiceNotRegisteredException extends TeamServiceRegistryException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; unlike its parent it offers no constructor with a cause.
     */
    public ServiceNotRegisteredException(String message) {
        super(message);
    }
}
