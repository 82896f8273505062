package com.ibm.team.repository.common.transport.internal.registry;

/**
 * Something that needs an activated service was asked of a service that is not activated.
 */
public class ServiceNotActivatedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can be thrown from methods that declare no exceptions.
     */
    public ServiceNotActivatedException(String message) {
        super(message);
    }
}
