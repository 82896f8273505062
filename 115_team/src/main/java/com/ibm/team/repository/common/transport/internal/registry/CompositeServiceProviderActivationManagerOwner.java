/*
 * Wraps an ordered list of activation manager owners behind the single owner interface. The list
 * starts with the two owners given to the constructor and grows at its end through addOwner, so
 * index 0 stays the first constructor argument. getService walks the list in order and returns the
 * first answer that doesn't throw ServiceNotFoundCheckedException. Query, lock and exception
 * methods delegate to index 0, while start, stop, activate, deactivate, configuration updates and
 * optional-service notifications loop over every owner in list order.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.osgi.framework.Filter;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

/**
 * The owners of several service providers that provide the same service interface. A service is
 * taken from the first provider whose exported properties match the requested filter; everything
 * else is answered by the first provider (lifecycle calls go to all of them).
 */
public class CompositeServiceProviderActivationManagerOwner implements IServiceProviderActivationManagerOwner {

    /**
     * CopyOnWriteArrayList lets addOwner run while other threads iterate; each loop sees the list
     * as it was when the loop began, so an owner added meanwhile is skipped by that loop.
     */
    private final List<IServiceProviderActivationManagerOwner> owners = new CopyOnWriteArrayList<IServiceProviderActivationManagerOwner>();

    /**
     * Seeds two owners, so first() and the loop in getService never see an empty list; a null
     * argument is stored as given and fails only when used.
     */
    public CompositeServiceProviderActivationManagerOwner(IServiceProviderActivationManagerOwner first, IServiceProviderActivationManagerOwner second) {
        owners.add(first);
        owners.add(second);
    }

    /**
     * Appends after the existing owners, so getService asks it last and first() never returns it.
     */
    public void addOwner(IServiceProviderActivationManagerOwner owner) {
        owners.add(owner);
    }

    private IServiceProviderActivationManagerOwner first() {
        return owners.get(0);
    }

    /**
     * A null filter is passed on to each owner unchanged; how it matches is the owner's concern.
     */
    public <T> T getService(Class<T> serviceClass) throws TeamServiceRegistryException {
        return getService(serviceClass, null);
    }

    /**
     * @throws ServiceNotFoundCheckedException when no provider's properties match the filter
     */
    public <T> T getService(Class<T> serviceClass, Filter filter) throws TeamServiceRegistryException {
        // Keeps only the last not-found exception: when owners A and B both fail, the caller
        // receives B's exception.
        ServiceNotFoundCheckedException notFound = null;
        for (IServiceProviderActivationManagerOwner owner : owners) {
            try {
                // Any exception other than ServiceNotFoundCheckedException leaves the loop at once
                // without asking later owners.
                return owner.getService(serviceClass, filter);
            } catch (ServiceNotFoundCheckedException e) {
                notFound = e;
            }
        }
        // Reached only when every owner threw not-found; with at least two owners, notFound is
        // non-null here.
        throw notFound;
    }

    public IBundleActivationManager getBundleActivationManager() {
        return first().getBundleActivationManager();
    }

    public String getImplementationClassName() {
        return first().getImplementationClassName();
    }

    public boolean isStarted() {
        return first().isStarted();
    }

    public ServiceConfiguration getConfiguration() {
        return first().getConfiguration();
    }

    public Map<String, Object> getPrerequisiteServices() {
        return first().getPrerequisiteServices();
    }

    /**
     * Stops at the first owner that throws; later owners are not updated, and earlier ones keep
     * their new properties.
     */
    public void updateConfigurationProperties() throws TeamServiceRegistryException {
        for (IServiceProviderActivationManagerOwner owner : owners) {
            owner.updateConfigurationProperties();
        }
    }

    public <E> E withServiceDependencies(OsgiServicesManager.RunnableWithServiceDependencies<E> runnable) {
        return first().withServiceDependencies(runnable);
    }

    /**
     * Locks only the first owner's optional services, so callers pair it with
     * releaseOptionalServicesReadLock on this same composite.
     */
    public void acquireOptionalServicesReadLock() {
        first().acquireOptionalServicesReadLock();
    }

    public void releaseOptionalServicesReadLock() {
        first().releaseOptionalServicesReadLock();
    }

    /**
     * Starts owners in list order and stops at the first exception, leaving later owners
     * unstarted.
     */
    public void start() throws Exception {
        for (IServiceProviderActivationManagerOwner owner : owners) {
            owner.start();
        }
    }

    /**
     * Stops owners in the same order as start, not reversed; an exception leaves later owners
     * unstopped.
     */
    public void stop() throws Exception {
        for (IServiceProviderActivationManagerOwner owner : owners) {
            owner.stop();
        }
    }

    public void activate() {
        for (IServiceProviderActivationManagerOwner owner : owners) {
            owner.activate();
        }
    }

    public void deactivate() {
        for (IServiceProviderActivationManagerOwner owner : owners) {
            owner.deactivate();
        }
    }

    public String[] getImportedServiceNames() {
        return first().getImportedServiceNames();
    }

    public String[] getOptionalImportedServiceNames() {
        return first().getOptionalImportedServiceNames();
    }

    /**
     * Every owner is told of the acquired service, matching handleReleasedOptionalImportedService
     * below.
     */
    public void handleAcquiredOptionalImportedService(String name, Object service) {
        for (IServiceProviderActivationManagerOwner owner : owners) {
            owner.handleAcquiredOptionalImportedService(name, service);
        }
    }

    public void handleReleasedOptionalImportedService(String name, Object service) {
        for (IServiceProviderActivationManagerOwner owner : owners) {
            owner.handleReleasedOptionalImportedService(name, service);
        }
    }

    /**
     * Only the first owner decides how an exception is handled, and the boolean comes from it
     * alone.
     */
    public boolean handleException(Exception exception) {
        return first().handleException(exception);
    }

    public InputStream getPropertiesInputStream() throws IOException {
        return first().getPropertiesInputStream();
    }

    /**
     * Only the first owner learns of the missing properties file, the same owner that
     * getPropertiesInputStream reads from.
     */
    public void handleFailedToFindProperties(String filename) {
        first().handleFailedToFindProperties(filename);
    }

    public int getAsyncStartPriority() {
        return first().getAsyncStartPriority();
    }

    public boolean isStartAsync() {
        return first().isStartAsync();
    }

    public boolean isTransient() {
        return first().isTransient();
    }

    public boolean isUninstallable() {
        return first().isUninstallable();
    }
}
