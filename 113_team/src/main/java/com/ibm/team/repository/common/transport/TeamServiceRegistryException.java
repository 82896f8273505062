package com.ibm.team.repository.common.transport;

/**
 * Thrown when the registry of team services cannot find, create or start a service or one of
 * the elements that describe it.
 */
public class TeamServiceRegistryException extends Exception {

    /**
     * Kept fixed so serialized instances, including those of the subclasses, stay compatible as
     * long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public TeamServiceRegistryException(String message) {
        super(message);
    }

    public TeamServiceRegistryException(String message, Throwable cause) {
        super(message, cause);
    }

    public TeamServiceRegistryException(Throwable cause) {
        super(cause);
    }
}
