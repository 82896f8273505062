package com.ibm.team.repository.common.transport.internal.registry;

import org.osgi.framework.Filter;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

/**
 * A service is registered, but its exported properties don't match the filter it was requested
 * with (a service the server's configuration does not provide).
 */
public class ServiceNotFoundCheckedException extends TeamServiceRegistryException {

    private static final long serialVersionUID = 1L;

    private final String serviceName;
    /**
     * Transient, so the filter is not serialized. After deserialization getFilter returns null,
     * while getServiceName still works.
     */
    private final transient Filter filter;

    public ServiceNotFoundCheckedException(String message, String serviceName, Filter filter) {
        super(message);
        this.serviceName = serviceName;
        this.filter = filter;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Filter getFilter() {
        return filter;
    }
}
