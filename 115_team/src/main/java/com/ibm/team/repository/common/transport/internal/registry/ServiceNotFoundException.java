package com.ibm.team.repository.common.transport.internal.registry;

/**
 * A requested service could not be found (unchecked, for lookups that don't declare the registry's
 * checked exceptions).
 */
public class ServiceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException(String message) {
        super(message);
    }

    /**
     * Keeps the lower failure as the cause, so its stack trace is not lost.
     */
    public ServiceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
