package com.ibm.team.repository.common.transport.internal.registry;

import java.util.Map;

import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManagerOwner;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

/**
 * The owner of the bundle activation manager of one service: it activates and deactivates the
 * service as its prerequisite services come and go.
 */
public interface IActivationManagerOwner extends IBundleActivationManagerOwner {

    /**
     * The manager whose callbacks to this owner activate and deactivate the service.
     */
    IBundleActivationManager getBundleActivationManager();

    /**
     * @return the name of the class that implements the service
     */
    String getImplementationClassName();

    /**
     * @return whether the activation manager has started the owner
     */
    boolean isStarted();

    /**
     * @return the configuration of the service
     */
    ServiceConfiguration getConfiguration();

    /**
     * @return the services the activated service depends on, by interface name
     */
    Map<String, Object> getPrerequisiteServices();

    /**
     * Binds the current configuration properties to the service again when it is activated.
     */
    void updateConfigurationProperties() throws TeamServiceRegistryException;

    /**
     * Runs the runnable with the service's dependencies, which can't be unbound while it runs.
     */
    <E> E withServiceDependencies(OsgiServicesManager.RunnableWithServiceDependencies<E> runnable);

    /**
     * Keeps the optional services of the service from being unbound until the matching release.
     */
    void acquireOptionalServicesReadLock();

    /**
     * Call once for each acquireOptionalServicesReadLock, after the work that relied on the
     * optional services. Until then they stay bound.
     */
    void releaseOptionalServicesReadLock();
}
