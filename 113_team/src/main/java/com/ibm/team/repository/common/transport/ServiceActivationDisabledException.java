package com.ibm.team.repository.common.transport;

/**
 * A service could not be activated because service activation is disabled (e.g. while services
 * are restarted or the server shuts down).
 */
public class ServiceActivationDisabledException extends TeamServiceRegistryException {

    /**
     * Kept fixed so serialized instances stay compatible with this class as long as its fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is a TeamServiceRegistryException subtype, so handlers of registry failures also catch
     * it.
     */
    public ServiceActivationDisabledException(String message) {
        super(message);
    }
}
