/*
 * Runs the activation lifecycle of one declared service component inside an OSGi bundle, with
 * subclasses supplying the implementation object, descriptors, component id and interface classes.
 * start() reads the prerequisites descriptor and hands the required and optional imported service
 * names and filters to the bundle activation manager. doActivate() collects the required services,
 * binds configuration and services into the implementation, and builds export records, either
 * proxied or plain. Those records are queued in a PendingWorkQueue and registered. Three
 * read/write locks split the shared state: activationStateLock guards activationState,
 * servicesLock guards requiredServices and binding, and optionalServicesLock guards
 * optionalServices. Proxied calls hold both service read locks for their duration, and every lock
 * release retries binding any queued optional services.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.ServiceActivationDisabledException;
import com.ibm.team.repository.common.transport.ServiceNotRegisteredException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.provision.ContextNameCallbackHelper;
import com.ibm.team.repository.service.internal.Adoptions;
import com.ibm.team.repository.service.internal.ServerConfiguration;
import com.ibm.team.repository.service.internal.monitoring.IServiceExecutionMonitorRegistry;
import com.ibm.team.repository.service.internal.monitoring.ServiceExecutionMonitorRegistry;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManagerOwner;
import org.eclipse.soda.sat.core.framework.interfaces.IProxyServiceHandler;
import org.eclipse.soda.sat.core.record.interfaces.IExportProxyServiceRecord;
import org.eclipse.soda.sat.core.record.interfaces.IExportServiceRecord;
import org.eclipse.soda.sat.core.util.FactoryUtility;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

public abstract class AbstractActivationManagerOwner<T extends IService> implements IActivationManagerOwner {

	/**
	 * ACTIVATING and DEACTIVATING are only set while the activationStateLock write lock is held,
	 * so a thread that can take the read lock sees them only if it is the writer itself.
	 */
	private enum ActivationState {
		DEACTIVATING, DEACTIVATED, ACTIVATING, ACTIVATED
	}

	private static final Log LOGGER = LogFactory.getLog(AbstractActivationManagerOwner.class);

	/**
	 * Counter shared by every owner in this class loader; activation counts as disabled while it
	 * is above zero, so disable/enable pairs may nest.
	 */
	private static final AtomicInteger ACTIVATION_DISABLED_COUNT = new AtomicInteger(0);

	/**
	 * Used to control log indentation when nesting activation calls
	 */
	private static final ThreadLocal<AtomicInteger> ACTIVATION_NESTING_LEVEL = new ThreadLocal<AtomicInteger>() {
		@Override
		protected AtomicInteger initialValue() {
            // Each thread starts at depth zero; the depth is raised around nested registration and
            // deactivation so debug lines gain one space of indent per level.
            return new AtomicInteger(0);
        }
	};

	public static void disableActivation() {
		ACTIVATION_DISABLED_COUNT.incrementAndGet();
	}

	public static void enableActivation() {
		// The decrement happens before the check, so a call with no matching disableActivation()
		// is only detected once the count has gone below zero.
		int newValue = ACTIVATION_DISABLED_COUNT.decrementAndGet();
		if (newValue < 0) {
			throw new IllegalStateException("enableActivation() called without preceeding disableActivation()");
		}
	}

	/**
	 * Read once when the class is initialised and defaults to true; when false,
	 * calculateServiceRegistrations exports each implementation directly with no proxy handler.
	 */
	public static final boolean REGISTER_SERVICE_PROXIES = RepositoryServiceProperties.INSTANCE
			.getBooleanProperty("com.ibm.team.repository.service.internal.registerServiceProxies", true); //$NON-NLS-1$

	static {
		// Static initialisers run in textual order, so REGISTER_SERVICE_PROXIES and LOGGER are
		// already set when this runs; nothing is logged when proxies are off.
		logRegisteringServiceProxies();
	}

	private static void logRegisteringServiceProxies() {
		if (!REGISTER_SERVICE_PROXIES) {
			return;
		}
		String pattern = "{0}={1}"; //$NON-NLS-1$
		String message = NLS.bind(pattern, "com.ibm.team.repository.service.internal.registerServiceProxies", Boolean.valueOf(REGISTER_SERVICE_PROXIES)); //$NON-NLS-1$
		LOGGER.debug(message);
		message = "Registering OSGi services as proxies"; //$NON-NLS-1$
		LOGGER.debug(message);
	}

	/**
	 * These are message keys, not message text; each is resolved through Messages.getServerString
	 * and then filled with NLS.bind.
	 */
	private static final String NLS_FAILED_TO_ACTIVATE = "AbstractActivationManagerOwner.ServiceFailedToActivate"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_ACQUIRE_OPTIONALLY_IMPORTED_SERVICE = "AbstractActivationManagerOwner.FailedToAcquireOptionallyImportedService"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_REGISTER_SERVICE = "AbstractActivationManagerOwner.FailedToRegisterService"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_RELEASE_OPTIONALLY_IMPORTED_SERVICE = "AbstractActivationManagerOwner.FailedToReleaseOptionallyImportedService"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_UNBIND_REQUIRED_SERVICES = "AbstractActivationManagerOwner.FailedToUnbindRequiredServices"; //$NON-NLS-1$
	private static final String NLS_METHOD_CANNOT_BE_EXECUTED_IN_CURRENT_STATE = "AbstractActivationManagerOwner.MethodCannotBeExecutedInCurrentState"; //$NON-NLS-1$
	private static final String NLS_SERVICE_CONTAINS_OVERLOADED_METHODS = "AbstractActivationManagerOwner.ServiceContainsOverloadedMethods"; //$NON-NLS-1$
	private static final String NLS_SERVICE_FAILED_DURING_ACTIVATION = "AbstractActivationManagerOwner.ServiceFailedDuringActivation"; //$NON-NLS-1$
	private static final String NLS_SERVICE_HAS_NOT_BEEN_ACQUIRED = "AbstractActivationManagerOwner.ServiceHasNotBeenAcquired"; //$NON-NLS-1$
	private static final String NLS_SERVICE_MUST_NOT_BE_ACTIVATED_WHILE_ACTIVATING = "AbstractActivationManagerOwner.ServiceMustNotBeActivatedWhileActivating"; //$NON-NLS-1$
	private static final String NLS_SERVICE_MUST_NOT_BE_ACTIVATED_WHILE_DEACTIVATING = "AbstractActivationManagerOwner.ServiceMustNotBeActivatedWhileDeactivating"; //$NON-NLS-1$
	private static final String NLS_SERVICE_MUST_NOT_BE_ACTIVATED_WHILE_ACTIVATION_DISABLED = "AbstractActivationManagerOwner.ServiceMustNotBeActivatedWhileActivationDisabled"; //$NON-NLS-1$
	private static final String NLS_SERVICE_WILL_NOT_BE_PROXIED = "AbstractActivationManagerOwner.ServiceWillNotBeProxied"; //$NON-NLS-1$

	private static final String ERROR_READING_CONTEXT_ROOT_MESSAGE = "Error retrieving contextRoot"; //$NON-NLS-1$

	/**
	 * Declared with the concrete type because acquireServicesWriteLock needs getReadHoldCount,
	 * which is not on the ReadWriteLock interface.
	 */
	private ReentrantReadWriteLock servicesLock = new ReentrantReadWriteLock();
	/**
	 * Guards optionalServices; proxied calls take its read lock, and
	 * processPendingOptionalImportedServicesQueue only binds while holding its write lock.
	 */
	private ReadWriteLock optionalServicesLock = new ReentrantReadWriteLock();
	/**
	 * Guards activationState; checkActivationState and the proxy handler both read the state under
	 * this lock.
	 */
	private ReadWriteLock activationStateLock = new ReentrantReadWriteLock();
	private IBundleActivationManager bundleActivationManager;
	private String[] requiredImportedServiceNames;
	private String[] optionalImportedServiceNames;
	/**
	 * Set to DEACTIVATED in the constructor and changed only while the activationStateLock write
	 * lock is held.
	 */
	private ActivationState activationState;
	/**
	 * Holds the last failure from bindRequiredServices, or null after a successful bind;
	 * subclasses read it through getActivationException.
	 */
	private TeamServiceRegistryException activationException;
	/**
	 * Guarded by this object's monitor in start(), stop() and isStarted().
	 */
	private boolean started;
	/**
	 * Replaced on each successful activation; registerPendingExportedServices drains it under the
	 * activationStateLock read lock.
	 */
	private PendingWorkQueue<IExportServiceRecord> pendingServiceRegistrations;
	/**
	 * Copy of the required services map made at activation; null means not activated, and
	 * getPrerequisiteServices throws in that case.
	 */
	private Map<String, Object> requiredServices;
	/**
	 * Created on the first bound optional service; entries are added when a queued service is
	 * bound and removed when the service is released.
	 */
	private Map<String, Object> optionalServices;

	/**
	 * Instances of this class are guarded by the pendingOptionalServices monitor
	 */
	private class PendingOptionalService {
		/**
		 * Holds one acquired optional service until the queue processor can bind it under the
		 * optionalServicesLock write lock.
		 */
		public PendingOptionalService(String serviceName, Object service) {
			this.serviceName = serviceName;
			this.service = service;
		}
		String serviceName;
		Object service;
	}

	/**
	 * Lets processPendingOptionalImportedServicesQueue return without taking the list monitor;
	 * every change to the list under the monitor also updates this flag.
	 */
	private volatile boolean pendingOptionalServicesIsEmpty = true;
	/**
	 * Acts as a FIFO queue: items are appended by handleAcquiredOptionalImportedService and taken
	 * from index 0 by the queue processor.
	 */
	private final List<PendingOptionalService> pendingOptionalServices = new ArrayList<AbstractActivationManagerOwner<T>.PendingOptionalService>(0);

	/**
	 * Filled on first use by getConfiguration under this object's monitor.
	 */
	private ServiceConfiguration config;

	/**
	 * No descriptor is read here; until start() runs, getImportedServiceNames and
	 * getOptionalImportedServiceNames both return NO_SERVICES.
	 */
	protected AbstractActivationManagerOwner(final IBundleActivationManager bundleActivationManager) {
		setBundleActivationManager(bundleActivationManager);
		activationState = ActivationState.DEACTIVATED;
		started = false;
	}

	/**
	 * Public entry point that never forces dependency acquisition; an activation failure is logged
	 * with the implementation class attribute instead of being thrown.
	 */
	public void activate() {
        try
        {
        	doActivate(false);
        }
        catch (TeamServiceRegistryException e)
        {
        	String message = Messages.getServerString(NLS_FAILED_TO_ACTIVATE);
        	message = NLS.bind(message, getServiceElementDescriptor().getImplementationClassAttribute());

            LOGGER.error(message, e);

        }
    }

	/**
	 * Does nothing when the descriptor has no optional-service list; only prerequisites that carry
	 * a filter attribute get a filter (see getImportedServiceFilters).
	 */
	private void addOptionalImportedServiceFilters(final IPrerequisitesElementDescriptor prerequisitesElementDescriptor)
	{
		final List<IOptionalServiceElementDescriptor> descriptor = prerequisitesElementDescriptor
				.getOptionalServiceElementDescriptors();

		if (descriptor == null) {
			return;
		}

		final Map<String, String> filters = getImportedServiceFilters(descriptor);

		addOptionalImportedServiceFilters(filters);
	}

	private void addOptionalImportedServiceFilters(final Map<String, String> filters)
	{
		final IBundleActivationManager manager = getBundleActivationManager();
		final Collection<Map.Entry<String, String>> entries = filters.entrySet();

		// Registers one optional filter per interface name with the bundle activation manager.
		for (final Map.Entry<String, String> entry : entries) {
			final String name = entry.getKey();
			final String filter = entry.getValue();

			manager.addOptionalImportedServiceFilter(name, filter);
		}
	}

	/**
	 * Same as the optional variant, but the filters are registered as required imported-service
	 * filters.
	 */
	private void addRequiredImportedServiceFilters(final IPrerequisitesElementDescriptor prerequisitesElementDescriptor)
	{
		final List<IRequiredServiceElementDescriptor> descriptor = prerequisitesElementDescriptor
				.getRequiredServiceElementDescriptors();

		if (descriptor == null) {
			return;
		}

		final Map<String, String> filters = getImportedServiceFilters(descriptor);

		addRequiredImportedServiceFilters(filters);
	}

	private void addRequiredImportedServiceFilters(final Map<String, String> filters)
	{
		final IBundleActivationManager manager = getBundleActivationManager();
		final Collection<Map.Entry<String, String>> entries = filters.entrySet();

		// Registers one filter per required interface name; entries without a filter were already
		// dropped when the map was built.
		for (final Map.Entry<String, String> entry : entries) {
			final String name = entry.getKey();
			final String filter = entry.getValue();

			manager.addImportedServiceFilter(name, filter);
		}
	}

	/**
	 * Returns at once when the configuration has no properties; otherwise it lets subclasses add
	 * to the dependencies, validates against them, pushes the map into the implementation and
	 * records it under the component id.
	 */
	private void bindConfigurationProperties(final IService implementation, final Map<String, Object> dependencies)
			throws TeamServiceRegistryException {
		final ServiceConfiguration configuration = getConfiguration();
		final Map<String, Object> map = configuration.getPropertiesMap();
		final boolean empty = map.isEmpty();

		if (empty) {
			return;
		}

		// This mutates the caller's map; performActivation copies servicesMap into
		// requiredServices before calling here, so entries added by subclasses do not reach
		// requiredServices.
		addProvidedServices(dependencies);
		configuration.assertValidProperties(map, dependencies);

		// Returns false when this thread already holds a services read lock; the update then runs
		// without the write lock, after a server restart has been flagged.
		boolean servicesWriteLockAcquired = acquireServicesWriteLock();
		try
		{
			implementation.updateConfigurationProperties(map);
		}
		finally
		{
			if (servicesWriteLockAcquired)
			releaseServicesWriteLock();
		}
		final String componentId = getComponentId();
		// Only reached after validation passed and the implementation accepted the map, so
		// ServerConfiguration holds only properties that were applied.
		ServerConfiguration.INSTANCE.addConfiguration(componentId, map);
	}

	/**
	 * Allows subclasses to add to the dependencies before the configuration properties are validated.
	 *
	 * @param dependencies
	 */
	protected void addProvidedServices(final Map<String, Object> dependencies) {
		// nothing to do
	}

	/**
	 * Any Throwable from the implementation, including runtime errors, is wrapped in a
	 * TeamServiceRegistryException that is both stored for getActivationException and thrown.
	 */
	private void bindRequiredServices(final IService implementation, final Map<String, Object> servicesMap)
			throws TeamServiceRegistryException {
	    try
	    {
    		implementation.bindRequiredServices(servicesMap);

    		// A successful bind clears any failure stored by an earlier attempt.
    		setActivationException(null);
	    }
	    catch (final Throwable t)
	    {
            final String implementationClassName = getImplementationClassName();
            String pattern = Messages.getServerString(NLS_SERVICE_FAILED_DURING_ACTIVATION);
            final String message = NLS.bind(pattern, implementationClassName);

            final TeamServiceRegistryException exception = new TeamServiceRegistryException(message,t);

            setActivationException(exception);

            throw exception;
	    }
	}

	/**
	 * Merges the provides element's general properties with the provided service's own properties;
	 * specific ones are put last, so on a shared name the specific value replaces the general one.
	 */
	private Dictionary<String, String> buildProperties(final IProvidesElementDescriptor provides,
			final IProvidedServiceElementDescriptor providedService) {
		List<IPropertyElementDescriptor> generalProperties = null;
		int generalPropertiesSize = 0;
		List<IPropertyElementDescriptor> specificProperties = null;
		int specificPropertiesSize = 0;

		final IPropertiesElementDescriptor generalPropertiesElementDescriptor = provides.getPropertiesElementDescriptor();
		if (generalPropertiesElementDescriptor != null) {
			generalProperties = generalPropertiesElementDescriptor.getPropertyElementDescriptors();
			generalPropertiesSize = generalProperties.size();
		}
		final IPropertiesElementDescriptor specificPropertiesElementDescriptor = providedService.getPropertiesElementDescriptor();
		if (specificPropertiesElementDescriptor != null) {
			specificProperties = specificPropertiesElementDescriptor.getPropertyElementDescriptors();
			specificPropertiesSize = specificProperties.size();
		}

		// For example, two general and one specific property give a capacity of 3 * 4 / 3 + 1 = 5;
		// a total of zero yields null instead of an empty table.
		final int propertiesSize = estimateHashedCollectionSize(generalPropertiesSize + specificPropertiesSize);
		final Dictionary<String, String> properties = (propertiesSize == 0) ? null : new Hashtable<String, String>(
				propertiesSize);
		if (generalProperties != null) {
			for (final IPropertyElementDescriptor propertyElementDescriptor : generalProperties) {
				final String name = propertyElementDescriptor.getNameAttribute();
				final String value = propertyElementDescriptor.getValueAttribute();

				// Hashtable.put throws NullPointerException on a null name or value, so every
				// property descriptor here must supply both.
				properties.put(name, value);
			}
		}
		if (specificProperties != null) {
			for (final IPropertyElementDescriptor propertyElementDescriptor : specificProperties) {
				final String name = propertyElementDescriptor.getNameAttribute();
				final String value = propertyElementDescriptor.getValueAttribute();

				properties.put(name, value);
			}
		}
		return properties;
	}

	/**
	 * Builds a map from each required imported service name to the service object held by the
	 * bundle activation manager, and throws if any required name is still unacquired.
	 */
	protected Map<String, Object> buildServicesMap(boolean force) throws TeamServiceRegistryException {
		/*
		 * Build required services map.
		 */
		final String[] names = getImportedServiceNames();
		final int mapSize = estimateHashedCollectionSize(names.length);
		final Map<String, Object> map = new HashMap<String, Object>(mapSize);
		final IBundleActivationManager manager = getBundleActivationManager();
		// Read before the forced pass and read again after it, because forcing may acquire some of
		// these services.
		String[] unacquiredServiceNames = manager.getUnacquiredImportedServiceNames();

		// When forcing, each unacquired service whose class the bundle can load is acquired; if
		// the manager has no instance yet, OsgiServicesManager is asked to produce it and
		// acquisition is retried.
		if (force)
		{	 for(String unaquiredServiceName : unacquiredServiceNames)
			{
				boolean  res= ensureClassIsLoaded(unaquiredServiceName);
				// A class that fails to load is skipped here; its name stays unacquired and causes
				// the exception in the loop below.
				if(res)
				{
					Filter f = manager.getImportedServiceFilter(unaquiredServiceName);
					Object o=manager.acquireImportedService(unaquiredServiceName);
					if(o==null)
					{
						try {
							OsgiServicesManager.INSTANCE.getService(unaquiredServiceName, f);
						} catch (StackOverflowError exp) {
							// A StackOverflowError during the recursive lookup is reported as a
							// cycle starting at this dependency.
							throw new CyclicDependencyException(unaquiredServiceName);
						} catch (CyclicDependencyException exp) {
							// Each owner adds its own dependency name as the exception unwinds
							// through nested activations, so the exception gathers the chain of
							// the cycle.
							exp.addService(unaquiredServiceName);
							throw exp;
						} catch (ServiceNotRegisteredException exp) {
		    		        final String message = NLS.bind(Messages.getClientString("AbstractActivationManagerOwner.FailedToActivateBecauseDependencyNotRegistered"), //$NON-NLS-1$
		    		        		getImplementationClassName(), new Object[] { unaquiredServiceName });
		    		        // The message names both this implementation and the dependency that
		    		        // was not registered; the original exception is kept as the cause.
		    		        throw new TeamServiceRegistryException(message, exp);
						} catch (TeamServiceRegistryException exp) {
		    		        final String message = NLS.bind(Messages.getClientString("AbstractActivationManagerOwner.FailedToActivateBecauseOfFailedDependency"), //$NON-NLS-1$
		    		        		getImplementationClassName(), new Object[] { unaquiredServiceName });
		    		        throw new TeamServiceRegistryException(message, exp);

						}
						manager.acquireImportedService(unaquiredServiceName);
					}
				}
			}
			// Refreshed so the check below sees what the forced pass actually acquired.
			unacquiredServiceNames = manager.getUnacquiredImportedServiceNames();
		}

		final int unacquiredServiceNamesSetSize = estimateHashedCollectionSize(unacquiredServiceNames.length);
		final Set<String> unacquiredServiceNamesSet = new HashSet<String>(unacquiredServiceNamesSetSize);

		for (final String unacquiredService : unacquiredServiceNames) {
			unacquiredServiceNamesSet.add(unacquiredService);
		}

		// Only required names are checked; optional services never block activation and are bound
		// later through the pending queue.
		for (final String name : names) {
			if (unacquiredServiceNamesSet.contains(name)) {
				String pattern = Messages.getServerString(NLS_SERVICE_HAS_NOT_BEEN_ACQUIRED);
				final String message = NLS.bind(pattern, getImplementationClassName(), new Object[] { name });
				throw new TeamServiceRegistryException(message);
			}
			final Object importedService = manager.getImportedService(name);
			map.put(name, importedService);
		}
		return map;
	}

	/**
	 * This method is public so that ProxyServiceImplementations can query the activation status.
	 */
	public boolean isActivated() {
		// Reported as activated while still ACTIVATING, so code running inside an activation sees
		// the service as active.
		final Lock readLock = activationStateLock.readLock();
		readLock.lock();
		try
		{
			return activationState == ActivationState.ACTIVATED || activationState == ActivationState.ACTIVATING;
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * Asserts that the current thread is not conflicting with concurrent activation or deactivation. At any given time only
	 * one thread is allowed to mutate the activation state. This method returns true when the service is already activated.
	 */
	private boolean checkActivationState() throws TeamServiceRegistryException
	{
		// Callers must hold activationStateLock; with the write lock held, ACTIVATING and
		// DEACTIVATING can only belong to this same thread, for example a nested activation of the
		// same owner, which is rejected.
		if (activationState == ActivationState.ACTIVATED) {
			return true;
		}

		if (activationState == ActivationState.ACTIVATING) {
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_MUST_NOT_BE_ACTIVATED_WHILE_ACTIVATING),
					getImplementationClassName());
			throw new TeamServiceRegistryException(message);
		}

		if (activationState == ActivationState.DEACTIVATING) {
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_MUST_NOT_BE_ACTIVATED_WHILE_DEACTIVATING),
					getImplementationClassName());
			throw new TeamServiceRegistryException(message);
		}

		// Only DEACTIVATED reaches here, meaning the caller may go on to activate.
		return false;
	}

	/**
	 * True while the static disable count is positive, or when the bridge servlet reports it is
	 * being destroyed.
	 */
	private boolean isActivationDisabled() {
		// Check whether activation has been disabled explicitly:
		if(ACTIVATION_DISABLED_COUNT.get() > 0)
			return true;

		// Check whether the servlet is currently being destroyed
		return servletDestroyed();
	}

	/**
	 * Looks up the bridge servlet classes by name; when they are absent the check answers false.
	 * Security and argument errors are printed and also answered false, and any other throwable
	 * propagates.
	 */
	private boolean servletDestroyed() {
		try
		{
			final Class servletClass = Class.forName("com.ibm.team.repository.server.servletbridge.JazzServlet"); //$NON-NLS-1$
			final Class callbackClass = Class.forName("com.ibm.team.repository.server.servletbridge.ContextNameCallback"); //$NON-NLS-1$

			final ContextNameCallbackHelper helper = new ContextNameCallbackHelper(servletClass,callbackClass);
			return helper.hasBridgeServletBeenDestroyed();
		}
		catch(NoClassDefFoundError e)
		{
			// Ignore, the bridge servlet is not available
		}
		catch(ClassNotFoundException e)
		{
			// Ignore, the bridge servlet is not available
		}
		catch(SecurityException e)
		{
			logReflectionProblem(e);
		}
		catch(IllegalArgumentException e)
		{
			logReflectionProblem(e);
		}

		return false;
	}

	/**
	 * Logs a message when activating a service
	 */
	private void logActivation()
	{
	    // The padding, class name and message are only built when debug logging is on.
	    if ( LOGGER.isDebugEnabled() ) {
	        final String padding    = getActivationNestingLevelLogPadding(); 
            final String implName   = getConfiguration().getServiceImplementationClassName();

            LOGGER.debug(NLS.bind("{0}Activating {1}", padding, new Object[] { implName })); //$NON-NLS-1$
		}
	}
	
	/**
	 * Logs a message when deactivating a service
	 */
	private void logDeactivation()
	{
	    if ( LOGGER.isDebugEnabled() ) {
            final String padding    = getActivationNestingLevelLogPadding(); 
            final String implName   = getConfiguration().getServiceImplementationClassName();

            LOGGER.debug(NLS.bind("{0}Deactivated {1}", padding, new Object[] { implName })); //$NON-NLS-1$
	    }
	}
	
	/**
     * Logs a message when starting a service
     */
    private void logStart()
    {
        if ( LOGGER.isDebugEnabled() ) {
            final String padding    = getActivationNestingLevelLogPadding(); 
            final String implName   = getConfiguration().getServiceImplementationClassName();

            LOGGER.debug(NLS.bind("{0}Starting {1}", padding, new Object[] { implName })); //$NON-NLS-1$
        }
    }

    /**
     * Logs a message when stopping a service
     */
    private void logStop()
    {
        if ( LOGGER.isDebugEnabled() ) {
            final String padding    = getActivationNestingLevelLogPadding(); 
            final String implName   = getConfiguration().getServiceImplementationClassName();
            
            LOGGER.debug(NLS.bind("{0}Stopping {1}", padding, new Object[] { implName })); //$NON-NLS-1$
        }
    }

	/**
	 * For example, a nesting level of 2 on this thread yields two spaces.
	 */
	static String getActivationNestingLevelLogPadding() {
		final int nestingLevel = ACTIVATION_NESTING_LEVEL.get().intValue();
		StringBuilder padding = new StringBuilder(nestingLevel);
		for(int i = 0; i < nestingLevel; i++) {
			padding.append(' ');
		}
		return padding.toString();
	}

	/**
	 * Writes the fixed message to standard output and the stack trace to standard error, not to
	 * the class logger.
	 */
	private void logReflectionProblem(final Throwable e)
	{
		System.out.println(ERROR_READING_CONTEXT_ROOT_MESSAGE);
		e.printStackTrace();
	}

	/**
	 * The plain record exports the implementation object itself under the interface name, with the
	 * merged properties, which may be null.
	 */
	private IExportServiceRecord createExportNonProxyServiceRecord(
			final IProvidedServiceElementDescriptor providedServiceElementDescriptor) throws TeamServiceRegistryException {
		final IService implementation = getImplementation();
		final FactoryUtility utility = FactoryUtility.getInstance();
		final IBundleActivationManager manager = getBundleActivationManager();
		final BundleContext bundleContext = manager.getBundleContext();
		final String name = providedServiceElementDescriptor.getInterfaceAttribute();
		final IProvidesElementDescriptor providesElementDescriptor = getProvidesElementDescriptor();
		final Dictionary<String, String> properties = buildProperties(providesElementDescriptor,
				providedServiceElementDescriptor);
		return utility.createExportServiceRecord(bundleContext, name, implementation, properties);
	}

	/**
	 * Creates a proxy service record for the specified interface class with the specified interface handler and specified set
	 * of properties.
	 *
	 * @param interfaceClass
	 * @param handler
	 * @param properties
	 */
	protected IExportProxyServiceRecord createExportProxyServiceRecord(final Class<?> interfaceClass,
			final IProxyServiceHandler handler, final Dictionary<String, String> properties) {
		// Convenience overload that exports a single interface.
		return createExportProxyServiceRecord(new Class[] { interfaceClass }, handler, properties);
	}

	/**
	 * Creates a proxy service record for the specified interface classes with the specified interface handler and specified
	 * set of properties.
	 *
	 * @param interfaceClasses
	 * @param handler
	 * @param properties
	 */
	protected IExportProxyServiceRecord createExportProxyServiceRecord(final Class<?>[] interfaceClasses,
			final IProxyServiceHandler handler, final Dictionary<String, String> properties) {
		// Both proxy overloads register through the bundle context of this owner's bundle
		// activation manager.
		final FactoryUtility utility = FactoryUtility.getInstance();
		final IBundleActivationManager manager = getBundleActivationManager();
		final BundleContext bundleContext = manager.getBundleContext();
		return utility.createExportProxyServiceRecord(bundleContext, interfaceClasses,
				handler, properties);
	}

	/**
	 * Returns the interface class of the provided service; subclasses override this. Returns null by default.
	 */
	protected Class<?> getInterfaceClass(final IProvidedServiceElementDescriptor descriptor) {
		// With this default, createExportProxyServiceRecord yields null and the overload check
		// finds nothing, so in proxy mode a subclass that does not override it exports nothing for
		// that service.
		return null;
	}

	private IExportProxyServiceRecord createExportProxyServiceRecord(
			final IProvidesElementDescriptor providesElementDescriptor,
			final IProvidedServiceElementDescriptor providedServiceElementDescriptor, final IProxyServiceHandler handler) {
		// Stays null when no interface class is known; createExportServiceRecords drops null
		// records.
		IExportProxyServiceRecord record = null;
		Class<?> interfaceClass = null;

		interfaceClass = this.getInterfaceClass(providedServiceElementDescriptor);

		if (interfaceClass != null) {
			final Dictionary<String, String> properties = buildProperties(providesElementDescriptor,
					providedServiceElementDescriptor);

			record = createExportProxyServiceRecord(interfaceClass, handler, properties);
		}

		return record;
	}

	/**
	 * Create all the {@link IExportServiceRecord} records for the specified {@link IProvidesElementDescriptor}.
	 *
	 * @param providesElementDescriptor
	 *            the descriptor for the services that the activation manager is providing.
	 * @return the list of service records for the exported services.
	 */
	private List<IExportServiceRecord> createExportServiceRecords(
			final IProvidesElementDescriptor providesElementDescriptor) throws TeamServiceRegistryException {
		// Walks the provided services: those with overloaded method names are skipped with a
		// warning, names in the non-proxy set are exported directly, and the rest become proxies.
		final T implementation = getImplementation();

		// list contains our declared provided OSGI services
		final List<IProvidedServiceElementDescriptor> list = providesElementDescriptor
				.getProvidedServiceElementDescriptors();

		// just create a list of the correct size
		final List<IExportServiceRecord> records = new ArrayList<IExportServiceRecord>(list.size());

		// One handler serves every proxy this owner exports, and it is bound to the implementation
		// instance current at this point.
		final IProxyServiceHandler handler = createProxyServiceHandler(implementation);
		final Set<String> nonServiceProxies = getNonServiceProxies();

		for (final IProvidedServiceElementDescriptor providedServiceElementDescriptor : list) {
			final boolean overloadedMethods = hasOverloadedMethods(providedServiceElementDescriptor);
			if (overloadedMethods) {
				continue;
			}

			final String serviceClass = providedServiceElementDescriptor.getInterfaceAttribute();
			final IExportServiceRecord record;
			// The set combines ExcludeServiceProxyRegistry with the nonServiceProxies property;
			// see getNonServiceProxies.
			boolean nonServiceProxy = nonServiceProxies.contains(serviceClass);
			if (nonServiceProxy) {
				String pattern = Messages.getServerString(NLS_SERVICE_WILL_NOT_BE_PROXIED);
				String message = NLS.bind(pattern, serviceClass);
				LOGGER.debug(message);
				record = createExportNonProxyServiceRecord(providedServiceElementDescriptor);
			}
			else {
				record = createExportProxyServiceRecord(providesElementDescriptor, providedServiceElementDescriptor, handler);
			}
			// Proxy records can be null when getInterfaceClass has no answer; such services are
			// left out.
			if (record != null) {
				records.add(record);
			}
		}
		return records;
	}

	private String createHasOverloadedMethodsWarningMessage(
			final IProvidedServiceElementDescriptor providedServiceElementDescriptor, final List<String> overloadedMethodNames) {
		String serviceClassName = providedServiceElementDescriptor.getInterfaceAttribute();
		final String pattern = Messages.getServerString(NLS_SERVICE_CONTAINS_OVERLOADED_METHODS);
		final String message = NLS.bind(pattern, serviceClassName);

		// Used only to size the buffer; for example, a 40-character message with 2 names reserves
		// 40 + 2 * 12 = 64 characters.
		final int averageMethodNameLength = 12;
		final int size = message.length() + (overloadedMethodNames.size() * averageMethodNameLength);

		final StringBuffer buffer = new StringBuffer(size);

		buffer.append(message);

		// Each name is followed by a space, so the text ends with a trailing space.
		for (final String name : overloadedMethodNames) {
			buffer.append(name);
			buffer.append(' ');
		}

		return buffer.toString();
	}

	/**
	 * Create a service handler for this owner. This allows interface sniffing hooks.
	 * @param implementation
	 */
	protected IProxyServiceHandler createProxyServiceHandler(IService implementation) {
		// Proxies made through this overload skip the stale-instance check.
		return createProxyServiceHandler(implementation, false);
	}

	/**
	 * Wraps the monitor data returned by preInvoke, so postInvoke can tell that the service read
	 * locks were taken; a plain null from the monitors would carry no such mark.
	 */
	private static class DataRef {
		public final Object data;

		public DataRef(Object data) {
			this.data = data;
		}
	}

	/**
	 * Create a service handler for this owner. This allows interface sniffing hooks.
	 * 
	 * When checkImpl is true, each invocation queries the current service and compares it against the instance associated
	 * with this handler. If it's a different instance, then an exception is thrown.
	 * 
	 * @param implementation
	 * @param checkImpl
	 */
	protected IProxyServiceHandler createProxyServiceHandler(final IService implementation, final boolean checkImpl) {
		// Each proxied call runs preInvoke, which checks the state and takes the locks, then the
		// method, then postInvoke, which releases the locks and notifies the monitors.
		return new IProxyServiceHandler() {

			public Object createService() {
				return implementation;
			}

			public void postInvoke(Object object, final Method method, final Object[] args, final Throwable throwable,
					final Object data) {
				// A DataRef means preInvoke finished and holds both read locks; they are released
				// in the reverse order of acquisition before the monitors see the post-invoke
				// event.
				if (data instanceof DataRef) {
					Object actualData = ((DataRef) data).data;
					// Releasing also retries binding any queued optional services, which may run
					// on this calling thread.
					releaseServicesReadLock();
					releaseOptionalServicesReadLock();
					@SuppressWarnings("unchecked")
					final T service = (T) object;
					handlePostInvoke(service, method, args, throwable, actualData);
				}
				else {
					// Data that is not a DataRef did not come from this handler's preInvoke, so no
					// lock is released for it.
					@SuppressWarnings("unchecked")
					final T service = (T) object;
					handlePostInvoke(service, method, args, throwable, data);
				}
			}

			@SuppressWarnings("unchecked")
			public Object preInvoke(Object object, final Method method, final Object[] args) {
				// Calls are allowed while ACTIVATED or DEACTIVATING, so the implementation can
				// still be used while its services are being unbound.
				final boolean illegalState;
				final Lock readLock = activationStateLock.readLock();
				readLock.lock();
				try
				{
					illegalState = activationState != ActivationState.ACTIVATED
							&& activationState != ActivationState.DEACTIVATING;
				}
				finally
				{
					readLock.unlock();
				}
				// Methods declared by Object, such as equals or toString, are let through in any
				// state.
				if (illegalState && !method.getDeclaringClass().equals(Object.class)) {
					String pattern = Messages.getServerString(NLS_METHOD_CANNOT_BE_EXECUTED_IN_CURRENT_STATE);
					// activationState is read here without the lock and only feeds the message
					// text.
					String message = NLS.bind(pattern, method.getName(), getImplementationClassName(), activationState);
					throw new IllegalArgumentException(message);
				}
				if (checkImpl) {
					try {
						// The false argument asks for the current instance without the
						// activation-path behaviour of getImplementation(); a different instance
						// means this proxy wraps a replaced implementation.
						Object currentImpl = getImplementation(false);
						if (!implementation.equals(currentImpl)) {
							IllegalStateException e = new IllegalStateException(
									"This service proxy does not have a reference to the most current instance in the service manager.  If you hit this problem, your code is most likely holding onto a stale service reference and using it after it has been deactivated."); //$NON-NLS-1$
							LOGGER.warn("An error occurred while trying to execute a service method", e); //$NON-NLS-1$
							throw e;
						}
					} catch (TeamServiceRegistryException e) {
						// The proxy method cannot throw a checked registry exception, so it is
						// wrapped in a RuntimeException.
						throw new RuntimeException(e);
					}
				}
				final T service = (T) object;
				// The monitors are notified before the locks are taken; the DataRef returned below
				// is what tells postInvoke to release the locks.
				Object data = handlePreInvoke(service, method, args);
				// Both read locks are held for the whole proxied call, so binding and unbinding,
				// which need write locks, wait for calls in progress. A write request from inside
				// the call only flags a server restart instead of blocking.
				acquireOptionalServicesReadLock();
				acquireServicesReadLock();
				return new DataRef(data);
			}
		};
	}

	/**
	 * Checks the state first under a read lock because a ReentrantReadWriteLock cannot upgrade
	 * from read to write; the state is checked again once the write lock is held.
	 */
	public void deactivate() {
		final Lock readLock = activationStateLock.readLock();
		readLock.lock();
		try
		{
			// if it has not been activated then there is no benefit in
			// deactivating it.
			if (activationState == ActivationState.DEACTIVATED) {
				return;
			}
		}
		finally
		{
			readLock.unlock();
		}

		final Lock writeLock = activationStateLock.writeLock();
		writeLock.lock();
        // Raised before the try and lowered in the outer finally, so the depth stays balanced even
        // if unbinding throws.
        ACTIVATION_NESTING_LEVEL.get().incrementAndGet();
		try
		{
			try
			{
				/*
				 * Another thread may have deactivated the service while the write lock was being acquired.
				 */
				if (activationState == ActivationState.DEACTIVATED) {
					// On this early return the finally blocks still run, but the deactivation
					// debug line below is not written.
					return;
				}
				activationState = ActivationState.DEACTIVATING;

				// Proxied calls stay legal during DEACTIVATING, but unbinding waits for the
				// services write lock, so calls in progress finish first.
				unbindRequiredServices();
			}
			finally
			{
				// Set in a finally block, so the owner ends DEACTIVATED even if unbinding throws a
				// runtime exception.
				activationState = ActivationState.DEACTIVATED;
			}
		}
		finally
		{
            ACTIVATION_NESTING_LEVEL.get().decrementAndGet();
			writeLock.unlock();
		}
        logDeactivation();
	}

	/**
	 * Called with the activationStateLock write lock held and the state ACTIVATING; it binds under
	 * the services write lock and then builds the export records, which are not yet registered.
	 */
	private Collection<IExportServiceRecord> performActivation(final Map<String, Object> servicesMap)
			throws TeamServiceRegistryException {
		boolean servicesWriteLockAcquired = acquireServicesWriteLock();
		try
		{
			requiredServices = new HashMap<String, Object>(servicesMap);
			final T implementation = getImplementation();
			// With no implementation, binding is skipped but export records are still computed.
			if (implementation != null) {
				bindConfigurationProperties(implementation, servicesMap);
				bindRequiredServices(implementation, servicesMap);
			}
		}
		finally
		{
			if (servicesWriteLockAcquired)
			releaseServicesWriteLock();
		}

		final Collection<IExportServiceRecord> records;
		final IProvidesElementDescriptor providesElementDescriptor = getProvidesElementDescriptor();
		if (providesElementDescriptor != null) {
			try
			{
				records = calculateServiceRegistrations(providesElementDescriptor);
			}
			catch (Throwable t) {
				unbindRequiredServices();
		        final String message = Messages.getServerString(NLS_FAILED_TO_REGISTER_SERVICE);
				final String fmtMessage = NLS.bind(message, getImplementationClassName());

				throw new TeamServiceRegistryException(fmtMessage, t);
		    }
		}
		else {
			// No provides element means nothing to export, so the pending queue starts empty.
			records = Collections.emptyList();
		}
		return records;
	}

	/**
	 * doActivate() performs a three step activation.
	 *
	 * First, checks activation state. If already activated, ensure any pending exports are perfomed and return.
	 *
	 * Second, builds the map of required services, acquiring them first when forceServices is set, and binds them.
	 *
	 * This is done while trying to hold the Restart services read lock; if it can't be acquired and activation is disabled,
	 * activation fails.
	 *
	 * Finally, register the services that are exported.
	 *
	 */
	protected void doActivate(final boolean forceServices) throws TeamServiceRegistryException {
		logActivation();

		// First phase, under the read lock: ACTIVATED only registers exports still pending,
		// ACTIVATING or DEACTIVATING throws, and DEACTIVATED goes on to activate.
		Lock readStateLock = activationStateLock.readLock();

		readStateLock.lock();
		try
		{
			if (checkActivationState())
			{
				LOGGER.debug(NLS.bind("{0}{1} already activated; registering any pending exports", //$NON-NLS-1$
						getActivationNestingLevelLogPadding(), getConfiguration().getServiceImplementationClassName()));
	            ACTIVATION_NESTING_LEVEL.get().incrementAndGet();
				try
				{
					registerPendingExportedServices();
				}
				finally
				{
		            ACTIVATION_NESTING_LEVEL.get().decrementAndGet();
				}
				return;
			}
		}
		finally
		{
			readStateLock.unlock();
		}

		// A non-blocking try; failing to get the restart lock aborts activation only when
		// activation is also disabled, otherwise activation goes on without that lock.
		boolean restartServicesLocked = OsgiServicesManager.INSTANCE.getConfigManager().tryAcquireRestartServicesReadLock();

		if (!restartServicesLocked && isActivationDisabled())
		{
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_MUST_NOT_BE_ACTIVATED_WHILE_ACTIVATION_DISABLED),
					getImplementationClassName());
			throw new ServiceActivationDisabledException(message);
		}

        try
        {
        	// Built before taking the state write lock, so forced activation of dependencies,
        	// which activates other owners, runs without this owner's state lock held.
        	Map<String, Object> servicesMap = buildServicesMap(forceServices);

    		final Lock writeStateLock = activationStateLock.writeLock();

    		writeStateLock.lock();
    		try
    		{
    			// Checked again because another thread may have activated between the read and
    			// write phases; with the write lock held the state can only be ACTIVATED or
    			// DEACTIVATED here.
    			if (!checkActivationState()) {
    				activationState = ActivationState.ACTIVATING;
    				final Collection<IExportServiceRecord> records = performActivation(servicesMap);

    				// The queue's checker treats a record as done once the bundle context resolves
    				// a reference for each of its names.
    				pendingServiceRegistrations = new PendingWorkQueue<IExportServiceRecord>(records, getPendingWorkChecker());

    				activationState = ActivationState.ACTIVATED;
    			}
    		}
    		finally
    		{
    			// Any exception thrown above leaves the state DEACTIVATED rather than stuck at
    			// ACTIVATING.
    			if (activationState != ActivationState.ACTIVATED) {
    				activationState = ActivationState.DEACTIVATED;
    			}
    			writeStateLock.unlock();
    		}
        }
        finally
        {
        	// Released only if the earlier try succeeded; the state write lock is already released
        	// by this point.
        	if (restartServicesLocked)
        		OsgiServicesManager.INSTANCE.getConfigManager().releaseRestartServicesReadLock();
        }

		// While service properties are being updated, the owner stays ACTIVATED but its exports
		// are handed to OsgiServicesManager as a pending activation instead of being registered
		// now.
		if (OsgiServicesManager.servicePropertiesUpdateInProgress()) {
			OsgiServicesManager.addPendingOwnerActivation(this);
			return;
		}

		// register pending exported services, if we are active.
		readStateLock = activationStateLock.readLock();
		readStateLock.lock();
        ACTIVATION_NESTING_LEVEL.get().incrementAndGet();
		try
		{
			if (activationState == ActivationState.ACTIVATED) {
				registerPendingExportedServices();
			}
		}
		finally
		{
            ACTIVATION_NESTING_LEVEL.get().decrementAndGet();
			readStateLock.unlock();
		}

	}

	private PendingWorkQueue.WorkDoneChecker<IExportServiceRecord> getPendingWorkChecker() {

		// Uses the field directly; getServiceReference returns null when no service is registered
		// under that class name.
		final BundleContext context = bundleActivationManager.getBundleContext();

		return new PendingWorkQueue.WorkDoneChecker<IExportServiceRecord>()
		{
			public boolean isWorkDone(IExportServiceRecord work) {
				String[] names = work.getNames();
				for(String name : names) {
					ServiceReference ref = context.getServiceReference(name);
					if (ref == null)
						return false;
				}
				return true;

			}};
	}

	/**
	 * Loads the class through the bundle's class loader; a ClassNotFoundException is logged at
	 * error level and answered false, while other errors propagate.
	 */
	private boolean ensureClassIsLoaded(String serviceName) {
		boolean result=false;
		final IBundleActivationManager manager = getBundleActivationManager();
		Bundle b=manager.getBundle();
		Class<?> clazz=null;

		try {
			clazz=b.loadClass(serviceName);
		} catch (ClassNotFoundException e) {
		      final String message = "The class \"{0}\" failed to load. The bundle \"{1}\" could not find the class."; //$NON-NLS-1$1
		      String name=b.getSymbolicName();
			  final String fmtMessage = NLS.bind(message, serviceName, name);
			  LOGGER.error(fmtMessage, e);
		}

		if(clazz!=null)
		{
			result =true;
		}
		return result;
	}

	/**
	 * Sizes hashed collections for the default 0.75 load factor: a capacity of 3 gives 3 * 4 / 3 +
	 * 1 = 5, and 5 * 0.75 = 3.75 holds 3 entries without rehashing; zero or less gives 0.
	 */
	private int estimateHashedCollectionSize(final int capacity) {
		if (capacity <= 0) {
			return 0;
		}

		return (capacity * 4) / 3 + 1;
	}

	/**
	 * Gets the asynchronous start priority of this activation manager's provider of actual service functionality.
	 *
	 * @return the priority to start this bundle's services with respect to other such bundle's services during asynchronous
	 *         start.
	 * @see IBundleActivationManagerOwner#getAsyncStartPriority()
	 */
	public final int getAsyncStartPriority()
	{
		// Every owner reports the same fixed priority of 5.
		final int roughTime = 5;

		return roughTime;
	}

	/**
	 * Returns the failure stored by the last bindRequiredServices call, or null if it succeeded or
	 * was never called.
	 */
	protected final TeamServiceRegistryException getActivationException() {
		return activationException;
	}

	/**
	 * @return the bundleActivationManager
	 */
	public final IBundleActivationManager getBundleActivationManager()
	{
		return bundleActivationManager;
	}

	protected abstract String getComponentId();

	public ServiceConfiguration getConfiguration() {
		// Uses the same monitor as started; the first call asks OsgiServicesManager for the
		// configuration and later calls reuse it.
		synchronized (this) {
			if (this.config == null) {
				this.config = OsgiServicesManager.INSTANCE.getServiceConfiguration(getServiceElementDescriptor());
			}
			return this.config;
		}
	}

	/**
	 * Activation, binding and unbinding paths use the activating variant; the proxy check and the
	 * release path pass false.
	 */
	private T getImplementation() throws TeamServiceRegistryException {
		return getImplementation(true);
	}

	protected abstract T getImplementation(final boolean isActivating) throws TeamServiceRegistryException;

	protected abstract Class<T> getImplementationClass() throws TeamServiceRegistryException;

	/**
	 * Keeps only prerequisites that have a filter, keyed by interface name; if two share an
	 * interface, the later filter wins.
	 */
	private Map<String, String> getImportedServiceFilters(final List<? extends IPrerequisiteServiceElementDescriptor> prerequisites) {
		final int size = prerequisites.size();
		final int mapSize = estimateHashedCollectionSize(size);
		final Map<String, String> map = new HashMap<String, String>(mapSize);

		for (final IPrerequisiteServiceElementDescriptor prerequisite : prerequisites) {
			final String value = prerequisite.getFilterAttribute();

			if (value == null) {
				continue;
			}

			final String key = prerequisite.getInterfaceAttribute();

			map.put(key, value);
		}

		return map;
	}

	/**
	 * Gets the names of the required imported services.
	 *
	 * @return the names of the required imported services.
	 * @see IBundleActivationManagerOwner#getImportedServiceNames()
	 */
	public final String[] getImportedServiceNames()
	{
		// Null before start(), or when the prerequisites element has no required list, in which
		// case the shared empty constant is returned.
		final String[] names = getRequiredImportedServiceNames();

		if (names == null) {
			return IBundleActivationManagerOwner.NO_SERVICES;
		}

		return names;
	}

	/**
	 * Preserves descriptor order and keeps duplicate interface names.
	 */
	private List<String> getImportedServiceNames(
			final List<? extends IPrerequisiteServiceElementDescriptor> prerequisites) {
		final int size = prerequisites.size();
		final List<String> names = new ArrayList<String>(size);

		for (final IPrerequisiteServiceElementDescriptor prerequisite : prerequisites) {
			final String name = prerequisite.getInterfaceAttribute();

			names.add(name);
		}

		return names;
	}

	/**
	 * Tokens are split on commas and trimmed, so "a.B, c.D" adds "a.B" and "c.D"; StringTokenizer
	 * skips empty tokens, so "a,,b" adds two names.
	 */
	private Set<String> getNonServiceProxies() {
		// get the non service proxies, then add the ones specified in the repository service properties
		Set<String> nonServiceProxies = ExcludeServiceProxyRegistry.INSTANCE.getServices();
		String nonServiceProxyPropString = RepositoryServiceProperties.INSTANCE.getProperty("com.ibm.team.repository.service.internal.nonServiceProxies"); //$NON-NLS-1$
		if(nonServiceProxyPropString == null) {
			return nonServiceProxies;
		}

		StringTokenizer st = new StringTokenizer(nonServiceProxyPropString, ",");
		while(st.hasMoreTokens()) {
			String nextClass = st.nextToken();
			nextClass = nextClass.trim();
			// Additions go into the set returned by the registry.
			nonServiceProxies.add(nextClass);
		}

		return nonServiceProxies;
	}

	/**
	 * Gets the names of the optional imported services.
	 *
	 * @return the names of the optional imported services.
	 * @see IBundleActivationManagerOwner#getOptionalImportedServiceNames()
	 */
	public final String[] getOptionalImportedServiceNames()
	{
		// Null until start() initialises the names, so callers before then get the shared empty
		// constant.
		if (optionalImportedServiceNames == null) {
			return IBundleActivationManagerOwner.NO_SERVICES;
		}

		return optionalImportedServiceNames;
	}

	/**
	 * Detects overloading by name only, over all public methods including inherited ones; a name
	 * declared three times appears twice in the result. Fewer than two methods or no interface
	 * class means none.
	 */
	private List<String> getOverloadedMethodNames(
			final IProvidedServiceElementDescriptor providedServiceElementDescriptor) {
		final List<String> emptyList = new ArrayList<String>(0);
		Class<?> serviceInterfaceClass = null;

		serviceInterfaceClass = this.getInterfaceClass(providedServiceElementDescriptor);

		if (serviceInterfaceClass == null) {
			return emptyList;
		}

		final Method[] methods = serviceInterfaceClass.getMethods();
		final int numberOfMethods = methods.length;

		if (numberOfMethods < 2) {
			return emptyList;
		}

		final int size = estimateHashedCollectionSize(numberOfMethods);
		final Map<String, Method> methodMap = new HashMap<String, Method>(size);
		List<String> overloadedMethodNames = null;

		// find all the overloaded methods based on name
		for (final Method method : methods) {

			final Class<?> declaringClass = method.getDeclaringClass();

			// skip over all methods defined in Object
			if (declaringClass == Object.class) {
				continue;
			}

			final String name = method.getName();
			final boolean exists = methodMap.containsKey(name);

			if (!exists) {
				methodMap.put(name, method);
			}
			else {
				if (overloadedMethodNames == null) {
					overloadedMethodNames = new ArrayList<String>(3);
				}
				overloadedMethodNames.add(name);
			}
		}

		if (overloadedMethodNames == null) {
			overloadedMethodNames = emptyList;
		}

		return overloadedMethodNames;
	}

	private IPrerequisitesElementDescriptor getPrerequisitesElementDescriptor() {
		return getServiceElementDescriptor().getPrerequisitesElementDescriptor();
	}

	/**
	 * Returns a new map of required services with optional ones added on top, so an optional entry
	 * replaces a required one with the same name; callers may change the copy freely.
	 */
	public Map<String, Object> getPrerequisiteServices() {
		acquireServicesReadLock();
		try
		{
			if (requiredServices == null) {
				String message = NLS.bind("The method getPrerequisiteServices() was called on the AbstractActivationManagerOwner for {0} when the service not activated. The method should only be called when the service is activated. If you see this error please report the problem to the Jazz Application Frameworks team, because there is a bug in the Jazz server.", //$NON-NLS-1$
						getImplementationClassName());
				// requiredServices is null before activation and again after unbinding, so this
				// also fires for calls made after deactivation.
				throw new ServiceNotActivatedException(message);
			}
			Map<String, Object> map = new HashMap<String, Object>(requiredServices);
			if (optionalServices != null) {
				map.putAll(optionalServices);
			}
			return map;
		}
		finally
		{
			// Releasing the lock may also bind queued optional services on this thread.
			releaseServicesReadLock();
		}
	}

	public final InputStream getPropertiesInputStream() throws IOException {
		// Always null, so no properties file is read for this owner.
		return null;
	}

	protected abstract IProvidesElementDescriptor getProvidesElementDescriptor();

	private String[] getRequiredImportedServiceNames() {
		return requiredImportedServiceNames;
	}

	protected abstract IAbstractServiceElementDescriptor getServiceElementDescriptor();

	/**
	 * Callbacks for the same name are deduplicated while an entry is queued, keeping the first
	 * object. Binding is attempted at once, and if the optional write lock is busy it is retried
	 * on a later lock release.
	 */
	public final void handleAcquiredOptionalImportedService(final String name, final Object object)
	{
		/*
		 * The optional service is only queued here; it is bound later by processPendingOptionalImportedServicesQueue().
		 */
		synchronized (pendingOptionalServices) {
			for (PendingOptionalService pendingOptionalService : pendingOptionalServices) {
				if (name.equals(pendingOptionalService.serviceName)) {
					// If already in the list then don't add it again.
					return;
				}
			}
			final AbstractActivationManagerOwner<T>.PendingOptionalService pendingOptionalService = new PendingOptionalService(
					name, object);
			pendingOptionalServices.add(pendingOptionalService);
			pendingOptionalServicesIsEmpty = false;
		}
		processPendingOptionalImportedServicesQueue();
	}

	public final boolean handleException(final Exception exception)
	{
		// Always answers false for every exception passed in.
		return false;
	}


	public final void handleFailedToFindProperties(final String filename)
	{
	}

	/**
	 * Passes back the token that sendPreInvoke returned for the same call, so the monitor registry
	 * can pair the two events.
	 */
	private void handlePostInvoke(final IService service, final Method method, final Object[] args, final Throwable t, Object data) {
		final IServiceExecutionMonitorRegistry registry = ServiceExecutionMonitorRegistry.INSTANCE;
		registry.sendPostInvoke(data, service, method, args, t);
	}

	private Object handlePreInvoke(final T service, final Method method, final Object[] args) {
		final IServiceExecutionMonitorRegistry registry = ServiceExecutionMonitorRegistry.INSTANCE;

		return registry.sendPreInvoke(service, method, args);
	}

	/**
	 * Blocks for the optional write lock, so it waits for proxied calls in progress. It drops any
	 * queued entry of that name so it is not bound later, unbinds it from the implementation, and
	 * logs registry failures as warnings.
	 */
	public final void handleReleasedOptionalImportedService(final String name, final Object object)
	{
		acquireOptionalServicesWriteLock();
		try
		{
			synchronized (pendingOptionalServices) {
				for (PendingOptionalService pendingOptionalService : pendingOptionalServices) {
					if (name.equals(pendingOptionalService.serviceName)) {
						// Removing during the for-each is only done just before break, so the
						// iterator is not used again.
						pendingOptionalServices.remove(pendingOptionalService);
						pendingOptionalServicesIsEmpty = pendingOptionalServices.isEmpty();
						break;
					}
				}
			}

			try
			{
				final T implementation = getImplementation(false);
				if (implementation != null)
					implementation.unbindOptionalService(name, object);
			}
			finally
			{
				// In a finally block, so the map entry goes even when getting the implementation
				// or unbinding fails.
				if (optionalServices != null) {
					optionalServices.remove(name);
				}
			}
		}
		catch (final TeamServiceRegistryException e)
		{
	        final String pattern = Messages.getServerString(NLS_FAILED_TO_RELEASE_OPTIONALLY_IMPORTED_SERVICE);
	        final String message = NLS.bind(pattern, name, getImplementationClassName());

			LOGGER.warn(message, e);
		}
		finally
		{
			releaseOptionalServicesWriteLock();
		}
	}

	/**
	 * True means the provided service is skipped for export; the warning lists every overloaded
	 * name found.
	 */
	private boolean hasOverloadedMethods(
			final IProvidedServiceElementDescriptor providedServiceElementDescriptor) {
		final List<String> overloadedMethodNames = getOverloadedMethodNames(providedServiceElementDescriptor);
		boolean ok = overloadedMethodNames.isEmpty();

		if (ok) {
			return false;
		}

		final String message = createHasOverloadedMethodsWarningMessage(providedServiceElementDescriptor, overloadedMethodNames);
		Adoptions.LOGGER.warn(message);

		return true;
	}

	/**
	 * Does nothing when no optional list is declared, leaving the names null.
	 */
	private void initializeOptionalImportedServiceNames(
			final IPrerequisitesElementDescriptor prerequisitesElementDescriptor) {
		final List<IOptionalServiceElementDescriptor> descriptor = prerequisitesElementDescriptor
				.getOptionalServiceElementDescriptors();

		if (descriptor == null) {
			return;
		}

		final List<String> names = getImportedServiceNames(descriptor);

		initializeOptionalImportedServiceNames(names);
	}

	private void initializeOptionalImportedServiceNames(final List<String> names) {
		final String[] values = toStringArray(names);

		setOptionalImportedServiceNames(values);
	}

	/**
	 * Does nothing when no required list is declared, leaving the names null.
	 */
	private void initializeRequiredImportedServiceNames(IPrerequisitesElementDescriptor prerequisitesElementDescriptor)
	{
		final List<IRequiredServiceElementDescriptor> descriptor = prerequisitesElementDescriptor
				.getRequiredServiceElementDescriptors();

		if (descriptor == null) {
			return;
		}

		final List<String> names = getImportedServiceNames(descriptor);

		initializeRequiredImportedServiceNames(names);
	}

	private void initializeRequiredImportedServiceNames(final List<String> names) {
		final String[] values = toStringArray(names);

		setRequiredImportedServiceNames(values);
	}

	public final boolean isStartAsync()
	{
		return false;
	}

	/**
	 * Uses the same monitor as start() and stop(), so the answer reflects a finished transition.
	 */
	public boolean isStarted() {
		synchronized (this) {
			return started;
		}
	}

	public final boolean isTransient()
	{
		return false;
	}

	public final boolean isUninstallable()
	{
		return false;
	}

	/**
	 * Takes records from the shared queue until none are left, registering each one and adding it
	 * to the bundle activation manager; complete is called even when register throws.
	 */
	private void registerPendingExportedServices() throws TeamServiceRegistryException {
		IBundleActivationManager manager = getBundleActivationManager();
		IExportServiceRecord record;
		while ((record = pendingServiceRegistrations.next()) != null) {
			try {
				record.register();
				manager.addExportServiceRecord(record);
			}
			finally {
				pendingServiceRegistrations.complete(record);
			}
		}
		try {
			// Then waits on the queue for records that other threads may still be registering; an
			// interrupt there is reported as a TeamServiceRegistryException.
			pendingServiceRegistrations.waitForComplete();
		}
		catch (InterruptedException e) {
			throw new TeamServiceRegistryException("The thread was interrupted while waiting for service records to be registered.", e); //$NON-NLS-1$
		}
	}

	private Collection<IExportServiceRecord> calculateServiceRegistrations(
			final IProvidesElementDescriptor providesElementDescriptor) throws TeamServiceRegistryException {
		Collection<IExportServiceRecord> records;
		// With proxies off, every provided service is exported directly; the overload check and
		// the non-proxy set are not used.
		if (!REGISTER_SERVICE_PROXIES) {
			Collection<IProvidedServiceElementDescriptor> list = providesElementDescriptor
					.getProvidedServiceElementDescriptors();
			final int size = list.size();
			records = new ArrayList<IExportServiceRecord>(size);

			for (final IProvidedServiceElementDescriptor providedServiceElementDescriptor : list) {
				final IExportServiceRecord record = createExportNonProxyServiceRecord(providedServiceElementDescriptor);
				if (record != null) {
					records.add(record);
				}
			}

		}
		else {
			records = createExportServiceRecords(providesElementDescriptor);
		}
		// Both branches pass through the copying overload, which returns a fresh list.
		return calculateServiceRegistrations(records);
	}

	/**
	 * Copies the records into a new collection.
	 *
	 * @param records
	 */
	private Collection<IExportServiceRecord> calculateServiceRegistrations(
			Collection<IExportServiceRecord> records) {
		// Copies through an array into a new ArrayList, so the queue does not share the list built
		// above.
		final IExportServiceRecord[] array = toExportServiceRecordArray(records);
		final Collection<IExportServiceRecord> pendingServiceRegistrationCollection = new ArrayList<IExportServiceRecord>();

		for (final IExportServiceRecord record : array) {
			pendingServiceRegistrationCollection.add(record);
		}

		return pendingServiceRegistrationCollection;
	}

	private void setActivationException(final TeamServiceRegistryException activationException) {
		this.activationException = activationException;
	}

	private void setBundleActivationManager(final IBundleActivationManager bundleActivationManager) {
		this.bundleActivationManager = bundleActivationManager;
	}

	private void setOptionalImportedServiceNames(final String[] optionalImportedServiceNames) {
		this.optionalImportedServiceNames = optionalImportedServiceNames;
	}

	private void setRequiredImportedServiceNames(final String[] requiredImportedServiceNames) {
		this.requiredImportedServiceNames = requiredImportedServiceNames;
	}

	/**
	 * Idempotent through the started flag. Required names and filters are set before optional
	 * ones; with no prerequisites element, only the flag changes and nothing is logged.
	 */
	public final void start() throws Exception {
		synchronized(this) {
			if(started) {
				return;
			}
			started = true;
		}

		final IPrerequisitesElementDescriptor descriptor = getPrerequisitesElementDescriptor();

		if (descriptor == null) {
			return;
		}

		initializeRequiredImportedServiceNames(descriptor);
		addRequiredImportedServiceFilters(descriptor);

		initializeOptionalImportedServiceNames(descriptor);
		addOptionalImportedServiceFilters(descriptor);

		logStart();
	}

	/**
	 * Only clears the flag and logs; it does not deactivate or unbind the implementation.
	 */
	public final void stop() throws Exception {
		synchronized(this) {
			if(!started) {
				return;
			}
			started = false;
		}

		logStop();
	}

	/**
	 *
	 * @param list
	 * @return array of export records
	 */
	private IExportServiceRecord[] toExportServiceRecordArray(
			final Collection<IExportServiceRecord> list) {
		// Sized exactly, so toArray fills this array instead of allocating another.
		final int size = list.size();
		IExportServiceRecord[] array = new IExportServiceRecord[size];

		list.toArray(array);

		return array;
	}

	private String[] toStringArray(final List<String> list) {
		final int size = list.size();
		final String[] values = new String[size];

		list.toArray(values);

		return values;
	}

	/**
	 * Used by deactivate and by the failure path of performActivation; requiredServices is cleared
	 * in the finally block whatever the unbind does.
	 */
	private void unbindRequiredServices() {
		boolean servicesWriteLockAcquired = acquireServicesWriteLock();
		try
		{
			final T implementation = getImplementation();
			// A registry exception from getImplementation is logged as a warning rather than
			// thrown, so deactivation still completes.
			implementation.unbindRequiredServices();
		}
		catch (TeamServiceRegistryException e) {
	        final String pattern = Messages.getServerString(NLS_FAILED_TO_UNBIND_REQUIRED_SERVICES);
	        final String message = NLS.bind(pattern, getImplementationClassName());

			LOGGER.warn(message, e);
		}
		finally {
			requiredServices = null;
			if (servicesWriteLockAcquired) {
				releaseServicesWriteLock();
			}
		}
	}

	/**
	 * Rebinds configuration only while ACTIVATED; the read lock keeps deactivation out, and
	 * getPrerequisiteServices supplies a copy, so subclass additions do not reach
	 * requiredServices.
	 */
	public void updateConfigurationProperties() throws TeamServiceRegistryException {
		Lock readLock = activationStateLock.readLock();
		readLock.lock();
		try {
			if (activationState == ActivationState.ACTIVATED) {
				bindConfigurationProperties(getImplementation(), getPrerequisiteServices());
			}
		}
		finally {
			readLock.unlock();
		}
	}

	/**
	 * Holds the services read lock for the whole runnable, so required services are not rebound
	 * while it runs; any write request from inside only flags a restart instead of blocking.
	 */
	public <E> E withServiceDependencies(OsgiServicesManager.RunnableWithServiceDependencies<E> runnable) {
		acquireServicesReadLock();
		try {
			// Takes the read lock again, which the reentrant lock allows on the same thread.
			final Map<String, Object> prerequisiteServices = getPrerequisiteServices();
			addProvidedServices(prerequisiteServices);
			return runnable.run(prerequisiteServices);
		} finally {
			releaseServicesReadLock();
		}
	}

	/**
	 * Uses a non-blocking tryLock; if another holder has the optional lock, the queue is left as
	 * it is, and every later release of the services or optional locks calls here again.
	 */
	private void processPendingOptionalImportedServicesQueue() {
		if (pendingOptionalServicesIsEmpty)
			return;
		// The write tryLock also fails while this thread still holds an optional read lock, so
		// items queued during a proxied call wait until that call's locks are released.
		if (optionalServicesLock.writeLock().tryLock()) {
			try {
				for (;;) {
					final AbstractActivationManagerOwner<T>.PendingOptionalService pendingOptionalService;
					synchronized (pendingOptionalServices) {
						if (pendingOptionalServices.isEmpty()) {
							pendingOptionalServicesIsEmpty = true;
							return;
						}
						// The head is only read, not removed, so the dedupe check in
						// handleAcquiredOptionalImportedService still sees it while binding runs
						// outside the monitor.
						pendingOptionalService = pendingOptionalServices.get(0);
					}
					processPendingOptionalImportedService(pendingOptionalService);
					synchronized (pendingOptionalServices) {
						// Removed after binding, whether binding succeeded or was logged as a
						// failure, so one bad entry cannot stall the queue.
						pendingOptionalServices.remove(pendingOptionalService);
						pendingOptionalServicesIsEmpty = pendingOptionalServices.isEmpty();
					}
				}
			}
			finally {
				optionalServicesLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Runs with the optionalServicesLock write lock held; the map entry is added before binding
	 * and is kept if getting the implementation fails.
	 */
	private void processPendingOptionalImportedService(
			final AbstractActivationManagerOwner<T>.PendingOptionalService pendingOptionalService) {
		try {
			/*
			 * Update our service map with this optional service
			 */
			if (optionalServices == null) {
				/*
				 * Allocated lazily with a small initial capacity.
				 */
				optionalServices = new HashMap<String, Object>(2);
			}
			optionalServices.put(pendingOptionalService.serviceName, pendingOptionalService.service);

			final T implementation = getImplementation();

			implementation.bindOptionalService(pendingOptionalService.serviceName, pendingOptionalService.service);
		}
		catch (final TeamServiceRegistryException e) {
			String pattern = Messages.getServerString(NLS_FAILED_TO_ACQUIRE_OPTIONALLY_IMPORTED_SERVICE);
			String message = NLS.bind(pattern, pendingOptionalService.serviceName, getImplementationClassName());
			LOGGER.warn(message, e);
		}
	}

	private void acquireServicesReadLock()
	{
		// Reentrant, so the handler and withServiceDependencies may nest this on one thread.
		servicesLock.readLock().lock();
	}

	private void releaseServicesReadLock()
	{
		servicesLock.readLock().unlock();
		// Each release is also the retry point for optional services queued while locks were held.
		processPendingOptionalImportedServicesQueue();
	}

	/**
	 * ReentrantReadWriteLock cannot upgrade a read hold to a write hold, and waiting would
	 * deadlock. So when this thread holds a read lock, a server restart is flagged and false is
	 * returned, and callers release only when true came back.
	 */
	private boolean acquireServicesWriteLock()
	{
		boolean result;
		if(servicesLock.getReadHoldCount() == 0) {
			servicesLock.writeLock().lock();
			result = true;
		}
		else {
			OsgiServicesManager.INSTANCE.getConfigManager().setServerRestartRequired();
			result = false;
		}
			
		
		return result;
	}

	private void releaseServicesWriteLock()
	{
		servicesLock.writeLock().unlock();
		processPendingOptionalImportedServicesQueue();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.transport.internal.registry.IActivationManagerOwner#acquireOptionalServicesReadLock()
	 */
	public void acquireOptionalServicesReadLock()
	{
		// Taken before the services read lock in preInvoke; postInvoke releases in the reverse
		// order.
		optionalServicesLock.readLock().lock();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.transport.internal.registry.IActivationManagerOwner#releaseOptionalServicesReadLock()
	 */
	public void releaseOptionalServicesReadLock()
	{
		// After this release the write tryLock in the queue processor can succeed, unless this
		// thread still holds further read holds.
		optionalServicesLock.readLock().unlock();
		processPendingOptionalImportedServicesQueue();
	}

	private void acquireOptionalServicesWriteLock()
	{
		// Blocks until every proxied call holding the optional read lock has finished.
		optionalServicesLock.writeLock().lock();
	}

	private void releaseOptionalServicesWriteLock()
	{
		optionalServicesLock.writeLock().unlock();
		// Releasing lets this same thread bind any optional services that were queued while it
		// held the lock.
		processPendingOptionalImportedServicesQueue();
	}
}
