package com.ibm.team.repository.common.transport.services;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The entry point to the services of the server (kept by {@link OsgiServicesManager}): the
 * servlet and command line tools start it, code without a service of its own looks services up
 * through it.
 */
public final class TeamServiceRegistry {

    public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

    private static final Log LOG = LogFactory.getLog(TeamServiceRegistry.class);

    /**
     * Volatile, so that stop() on one thread is seen by getService on others.
     */
    private volatile boolean stopped;

    private TeamServiceRegistry() {
    }

    /**
     * Starts the registry.
     */
    public void start() {
        // Only clears the stopped flag; nothing is activated.
        start(new String[0]);
    }

    /**
     * Starts the registry and activates the named services (interface names) at once, so that
     * they are ready before the first request.
     */
    public void start(String[] servicesToActivate) {
        // Activation goes to the manager directly, so it does not depend on this flag.
        stopped = false;
        for (String name : servicesToActivate) {
            try {
                // A service that fails is logged and the rest are still activated. With no
                // manager, every name logs a warning.
                getServicesManager().getService(name);
            } catch (TeamServiceRegistryException e) {
                LOG.warn("The service " + name + " could not be activated", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Stops the registry: services are no longer handed out until it is started again.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * The service implementing the interface, or null when the registry was stopped or the
     * service is not available.
     */
    public <T> T getService(Class<T> serviceInterface) {
        // Read once into a local, so the null check and the call see the same manager.
        OsgiServicesManager manager = OsgiServicesManager.INSTANCE;
        if (stopped || manager == null) {
            return null;
        }
        try {
            return manager.getServiceByClass(serviceInterface);
        } catch (TeamServiceRegistryException e) {
            LOG.debug("The service " + serviceInterface.getName() + " is not available", e); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
    }

    /**
     * Whether clients may call the service remotely: the service interface must be one the
     * server provides.
     */
    public boolean isServiceRemoteable(String interfaceClassName) {
        // Ignores the stopped flag. The name must match a registered interface exactly.
        OsgiServicesManager manager = OsgiServicesManager.INSTANCE;
        if (manager == null) {
            return false;
        }
        for (Class<?> serviceInterface : manager.getRegisteredServiceInterfaceClasses()) {
            if (serviceInterface.getName().equals(interfaceClassName)) {
                return true;
            }
        }
        return false;
    }

    private static OsgiServicesManager getServicesManager() throws TeamServiceRegistryException {
        OsgiServicesManager manager = OsgiServicesManager.INSTANCE;
        if (manager == null) {
            throw new TeamServiceRegistryException("The service registry has not been set up"); //$NON-NLS-1$
        }
        return manager;
    }
}
