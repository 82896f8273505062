/*
 * Drives the lifecycle of one service implementation in an OSGi bundle for a bundle activation
 * manager. start reads the prerequisites descriptor and passes the required and optional imported
 * service names and filters to the manager. doActivate then gathers the acquired required
 * services, binds them and the configuration properties into the implementation, and registers
 * export records, either as proxies or as the implementation itself. activationStateLock guards
 * the activation state. servicesLock guards the bound service maps and is read-held across calls
 * through the proxy handler, so binding and unbinding wait for calls in flight.
 */
package com.ibm.team.repository.common.transport.internal.registry;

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

/**
 * T is the implementation type that getImplementation returns. Subclasses supply the
 * implementation, its descriptors and the component id, while this class answers the owner
 * callbacks of the manager.
 */
public abstract class AbstractActivationManagerOwner<T extends IService> implements IBundleActivationManagerOwner {

	/**
	 * Message keys looked up through Messages.getServerString before NLS.bind fills in class and
	 * service names.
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

	/**
	 * Printed to standard output by logReflectionProblem when the servlet-bridge reflection in
	 * servletDestroyed fails.
	 */
	private static final String ERROR_READING_CONTEXT_ROOT_MESSAGE = "Error retrieving contextRoot"; //$NON-NLS-1$
	
	/**
	 * doActivate moves DEACTIVATED to ACTIVATING to ACTIVATED, and deactivate moves ACTIVATED to
	 * DEACTIVATING to DEACTIVATED. Any failure falls back to DEACTIVATED, and every transition
	 * happens under the write lock of activationStateLock.
	 */
	private enum ActivationState {
		DEACTIVATING,
		DEACTIVATED,
		ACTIVATING,
		ACTIVATED
		};
		
		private static final Log LOGGER = LogFactory.getLog(AbstractActivationManagerOwner.class);
	
	/**
	 * Nesting count of disableActivation calls. Activation is refused while it is above zero, so
	 * two disables need two enables before activation works again.
	 */
	private static final AtomicInteger ACTIVATION_DISABLED_COUNT = new AtomicInteger(0);
	
	public static void disableActivation() {
		ACTIVATION_DISABLED_COUNT.incrementAndGet();
	}
	
	public static void enableActivation() {
		// decrementAndGet makes the change and the value checked below a single atomic step. An
		// enable without a matching disable drives the count below zero and is rejected.
		int newValue = ACTIVATION_DISABLED_COUNT.decrementAndGet();
		if (newValue < 0) {
			throw new IllegalStateException("enableActivation() called without preceeding disableActivation()"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Read once when the class loads, defaulting to true. When false,
	 * calculateServiceRegistrations exports every provided service directly as the implementation
	 * object, with no proxy handler and no overloaded-method check.
	 */
	public static final boolean REGISTER_SERVICE_PROXIES = 
					RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.registerServiceProxies", true); //$NON-NLS-1$ 

	static {
		// Log service proxy setting once, when the class is loaded
		logRegisteringServiceProxies();
	}

	/**
	 * Every owner begins DEACTIVATED and not started. Until start runs, getImportedServiceNames
	 * returns NO_SERVICES and an activation would bind an empty required-service map.
	 */
	protected AbstractActivationManagerOwner(IBundleActivationManager manager) {
		setBundleActivationManager(manager);
		this.activationState = ActivationState.DEACTIVATED;
		this.started = false;
	}

	/**
	 * Non-forcing activation entry point. Failures, including a refusal because the owner is
	 * mid-transition or activation is disabled, are logged as errors, and the caller returns
	 * normally either way.
	 */
	public void activate() {
		try {
			doActivate(false);
		} catch (TeamServiceRegistryException exception) {
			String message = Messages.getServerString(NLS_FAILED_TO_ACTIVATE);
			message = NLS.bind(message, getServiceElementDescriptor().getImplementationClassAttribute());

			// If an exception occurs during activation then
			// log an error but do not propagate the exception.
			LOGGER.error(message, exception);
		}
	}

	/**
	 * Registers a filter with the manager for each optional prerequisite that declares one. A
	 * descriptor with no optional list leaves the manager untouched.
	 */
	private void addOptionalImportedServiceFilters(IPrerequisitesElementDescriptor prerequisitesElementDescriptor) {
		List< ? extends IOptionalServiceElementDescriptor> descriptor = prerequisitesElementDescriptor.getOptionalServiceElementDescriptors();
		if (descriptor == null) {
			return;
		}
		Map<String, String> filters = getImportedServiceFilters(descriptor);
		addOptionalImportedServiceFilters(filters);
	}

	/**
	 * Prerequisites without a filter never reach this map, so they get no
	 * addOptionalImportedServiceFilter call at all.
	 */
	private void addOptionalImportedServiceFilters(Map<String, String> filters) {
		IBundleActivationManager manager = getBundleActivationManager();
		Collection<String> names = filters.keySet();
		for (String name : names) {
			String filter = filters.get(name);
			manager.addOptionalImportedServiceFilter(name, filter);
		}
	}

	/**
	 * Required counterpart of the optional variant. buildServicesMap later asks the manager for
	 * these filters through getImportedServiceFilter.
	 */
	private void addRequiredImportedServiceFilters(IPrerequisitesElementDescriptor prerequisitesElementDescriptor) {
		List<? extends IRequiredServiceElementDescriptor> descriptor = prerequisitesElementDescriptor.getRequiredServiceElementDescriptors();
		if (descriptor == null) {
			return;
		}
		Map<String, String> filters = getImportedServiceFilters(descriptor);
		addRequiredImportedServiceFilters(filters);
	}

	private void addRequiredImportedServiceFilters(Map<String, String> filters) {
		IBundleActivationManager manager = getBundleActivationManager();
		Collection<String> names = filters.keySet();
		for (String name : names) {
			String filter = filters.get(name);
			manager.addImportedServiceFilter(name, filter);
		}
	}

	/**
	 * Pushes the configuration properties into the implementation and publishes them in
	 * ServerConfiguration under getComponentId. An empty map returns early, so there is no
	 * validation, update or publication. Validation against the bound dependencies throws before
	 * the implementation sees any value. This method runs during activation and again from
	 * updateConfigurationProperties.
	 */
	private void bindConfigurationProperties(IService implementation, Map<String, Object> dependencies) throws TeamServiceRegistryException {
		ServiceConfiguration configuration = getConfiguration();
		
		Map<String, Object> map = configuration.getPropertiesMap();
		boolean empty = map.isEmpty();
		if (empty) {
			return;
		}
		
		// Validate the configuration properties, if there are any
		configuration.assertValidProperties(map, dependencies);

		// The write lock keeps proxied calls, which hold the read lock, from running while
		// properties change. Inside performActivation the thread already holds this write lock,
		// and the reentrant lock lets it take the lock again.
		Lock writeLock = servicesLock.writeLock();
		writeLock.lock();
		try {
			// Pass the configuration properties to the service
			implementation.updateConfigurationProperties(map);

		} finally {
			writeLock.unlock();
		}
		
		// Add the properties to the server configuration
		String componentId = getComponentId();
		(ServerConfiguration.INSTANCE).addConfiguration(componentId, map);
	}

	/**
	 * Any Throwable from the implementation, errors included, is wrapped with the implementation
	 * class name, stored for getActivationException and rethrown. A successful bind clears a
	 * previously stored failure.
	 */
	private void bindRequiredServices(IService implementation, Map<String, Object> servicesMap) throws TeamServiceRegistryException {
		try {
			implementation.bindRequiredServices(servicesMap);
			setActivationException(null);
		} catch (Throwable exception) {
			String implementationClassName = getImplementationClassName();
			String pattern = Messages.getServerString(NLS_SERVICE_FAILED_DURING_ACTIVATION);
			String message = NLS.bind(pattern, implementationClassName);
			TeamServiceRegistryException registryException = new TeamServiceRegistryException(message, exception);
			setActivationException(registryException);
			// Propagate the exception.
			throw registryException;
		}
	}

	/**
	 * Merges the provides-level properties with those of one provided service. Specific properties
	 * are put second, so a name defined at both levels takes the specific value. For example, two
	 * general properties and one specific property give a capacity of (3*4)/3+1 = 5. With no
	 * properties at either level the estimate is 0 and null is returned.
	 */
	private Dictionary<String, String> buildProperties(IProvidesElementDescriptor provides, IProvidedServiceElementDescriptor providedService) {
		List<IPropertyElementDescriptor> generalProperties = null;
		int generalPropertiesSize = 0;
		List<IPropertyElementDescriptor> specificProperties = null;
		int specificPropertiesSize = 0;

		IPropertiesElementDescriptor generalPropertiesElementDescriptor = provides.getPropertiesElementDescriptor();
		if (generalPropertiesElementDescriptor != null) {
			generalProperties = generalPropertiesElementDescriptor.getPropertyElementDescriptors();
			generalPropertiesSize = generalProperties.size();
		}

		IPropertiesElementDescriptor specificPropertiesElementDescriptor = providedService.getPropertiesElementDescriptor();
		if (specificPropertiesElementDescriptor != null) {
			specificProperties = specificPropertiesElementDescriptor.getPropertyElementDescriptors();
			specificPropertiesSize = specificProperties.size();
		}

		int propertiesSize = estimateHashedCollectionSize(generalPropertiesSize + specificPropertiesSize);
		Dictionary<String, String> properties = (propertiesSize != 0 ? new Hashtable<String, String>(propertiesSize) : null);

		if (generalProperties != null) {
			for (IPropertyElementDescriptor propertyElementDescriptor : generalProperties) {
				String name = propertyElementDescriptor.getNameAttribute();
				String value = propertyElementDescriptor.getValueAttribute();
				properties.put(name, value);
			}
		}

		if (specificProperties != null) {
			for (IPropertyElementDescriptor propertyElementDescriptor : specificProperties) {
				String name = propertyElementDescriptor.getNameAttribute();
				String value = propertyElementDescriptor.getValueAttribute();
				properties.put(name, value);
			}
		}

		return properties;
	}

	/**
	 * Returns a new map from each required imported service name to the object the manager holds
	 * for it. With force set, each unacquired service is acquired, and if the manager has none,
	 * OsgiServicesManager.getService is asked for it before a second acquire; a failure there
	 * names the dependency. Any name still unacquired afterwards throws, so a successful return
	 * has an entry for every required name.
	 */
	protected Map<String, Object> buildServicesMap(boolean force) throws TeamServiceRegistryException {

		// Builds a copy of the acquired required imported services.
		String[] names = getImportedServiceNames();
		int mapSize = estimateHashedCollectionSize(names.length);
		Map<String, Object> map = new HashMap<String, Object>(mapSize);

		IBundleActivationManager manager = getBundleActivationManager();

		String[] unacquiredServiceNames = manager.getUnacquiredImportedServiceNames();
		
		// Try to forcibly acquire unacquired services if necessary
		if (force) {
			// Try to acquire all required imported services
			for (String unaquiredServiceName : unacquiredServiceNames) {
				
				//ensure that the class is loaded
				boolean loaded = ensureClassIsLoaded(unaquiredServiceName);
				
				// A class the bundle cannot load is logged by ensureClassIsLoaded and skipped. It
				// stays unacquired and trips the not-acquired check below.
				if (loaded) {
					// Use the filter of this required imported service
					Filter filter = manager.getImportedServiceFilter(unaquiredServiceName);
					
					// If the manager returns no service here, the name and its filter go through
					// OsgiServicesManager, and acquisition is attempted again.
					Object osgiService = manager.acquireImportedService(unaquiredServiceName);
					if (osgiService==null) {
						//required service does not exist yet. 
						try {
							OsgiServicesManager.INSTANCE.getService(unaquiredServiceName, filter);
						} catch(TeamServiceRegistryException exp) {
							String message = NLS.bind(Messages.getClientString("AbstractActivationManagerOwner.FailedToActivateBecauseOfFailedDependency"), getImplementationClassName(),  //$NON-NLS-1$
									unaquiredServiceName);
							throw new TeamServiceRegistryException(message, exp);
						}
						manager.acquireImportedService(unaquiredServiceName);
					}
				}
			}
			// Refreshed because the forced acquisitions above may have shortened the list.
			unacquiredServiceNames = manager.getUnacquiredImportedServiceNames();
		}

		// Make sure that all required imported services are acquired
		int unacquiredServiceNamesSetSize = estimateHashedCollectionSize(unacquiredServiceNames.length);
		// The set turns the membership test for each required name below into a hash lookup
		// instead of a scan of the array.
		Set<String> unacquiredServiceNamesSet = new HashSet<String>(unacquiredServiceNamesSetSize);
		for (String unacquiredService : unacquiredServiceNames) {
			unacquiredServiceNamesSet.add(unacquiredService);
		}

		for (String name : names) {
			if (unacquiredServiceNamesSet.contains(name)) {
				String pattern = Messages.getServerString(NLS_SERVICE_HAS_NOT_BEEN_ACQUIRED);
				String message = NLS.bind(pattern, getImplementationClassName(), name);
				throw new TeamServiceRegistryException(message);
			}

			Object importedService = manager.getImportedService(name);
			map.put(name, importedService);
		}

		return map;

	}

	/**
	 * Callers hold activationStateLock. Returns true for ACTIVATED and false for DEACTIVATED, and
	 * a transitional state throws. Other threads block on the lock during a transition, so only
	 * the thread performing it can see ACTIVATING or DEACTIVATING here, as when activation
	 * re-enters itself.
	 */
	private boolean checkActivationState() throws TeamServiceRegistryException {
		if (activationState == ActivationState.ACTIVATED) {
			return true;
		}

		if (activationState == ActivationState.ACTIVATING) {
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_MUST_NOT_BE_ACTIVATED_WHILE_ACTIVATING), getImplementationClassName());
			throw new TeamServiceRegistryException(message);
		}

		if (activationState == ActivationState.DEACTIVATING) {
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_MUST_NOT_BE_ACTIVATED_WHILE_DEACTIVATING), getImplementationClassName());
			throw new TeamServiceRegistryException(message);
		}

		return false;
	}

	/**
	 * Activation is refused while any disableActivation call is unmatched or while the servlet
	 * bridge reports that it has been destroyed.
	 */
	private boolean isActivationDisabled() {
		if (ACTIVATION_DISABLED_COUNT.get() > 0) {
			return true;
		}
		return servletDestroyed();
	}


	/*
	 * Asks the JazzServlet whether the bridge servlet has been destroyed.
	 * If so, activation is disabled.
	 */
	private boolean servletDestroyed() {
		// The classes are loaded by name, so this code runs without the servlet bridge present.
		// Missing classes fall through to false, while security or argument failures are printed
		// and also yield false.
		try {
			@SuppressWarnings("rawtypes")
			Class servletClass = Class.forName("com.ibm.team.repository.server.servletbridge.JazzServlet"); //$NON-NLS-1$

			@SuppressWarnings("rawtypes")
			Class callbackClass = Class.forName("com.ibm.team.repository.server.servletbridge.ContextNameCallback"); //$NON-NLS-1$
			
			ContextNameCallbackHelper helper = new ContextNameCallbackHelper(servletClass, callbackClass);
			return helper.hasBridgeServletBeenDestroyed();
		} catch (NoClassDefFoundError e) {
			// The servlet bridge classes are not available
		} catch (ClassNotFoundException e) {
			// The servlet bridge classes are not available
		} catch (SecurityException e) {
			logReflectionProblem(e);
		} catch (IllegalArgumentException e) {
			logReflectionProblem(e);
		}
		
		return false;
	}
	
	/**
	 * Writes the fixed message to standard output and the stack trace to standard error instead of
	 * going through LOGGER.
	 */
	private void logReflectionProblem(Throwable e) {
		System.out.println(ERROR_READING_CONTEXT_ROOT_MESSAGE);
		e.printStackTrace();
	}
	
	/**
	 * Exports the implementation object itself, created if needed, under the interface name with
	 * the merged properties. No handler sits in front of it, so calls get no state check, no lock
	 * and no execution monitoring.
	 */
	private IExportServiceRecord createExportNonProxyServiceRecord(IProvidedServiceElementDescriptor providedServiceElementDescriptor) throws TeamServiceRegistryException {
		IService implementation = getImplementation();
		FactoryUtility utility = FactoryUtility.getInstance();
		IBundleActivationManager manager = getBundleActivationManager();
		BundleContext bundleContext = manager.getBundleContext();
		String name = providedServiceElementDescriptor.getInterfaceAttribute();
		IProvidesElementDescriptor providesElementDescriptor = getProvidesElementDescriptor();
		Dictionary<String, String> properties = buildProperties(providesElementDescriptor, providedServiceElementDescriptor);
		return utility.createExportServiceRecord(bundleContext, name, implementation, properties);

	}

	protected IExportProxyServiceRecord createExportProxyServiceRecord(Class<?> interfaceClass, IProxyServiceHandler handler, Dictionary<String, String> properties) {
		return createExportProxyServiceRecord(new Class<?>[] {interfaceClass}, handler, properties);
	}
	
	/**
	 * Builds a record over the given interfaces whose calls are routed through handler. The record
	 * is only created here, and activation registers it later through the pending queue.
	 */
	protected IExportProxyServiceRecord createExportProxyServiceRecord(Class<?>[] interfaceClasses, IProxyServiceHandler handler, Dictionary<String, String> properties) {
		FactoryUtility utility = FactoryUtility.getInstance();
		IBundleActivationManager manager = getBundleActivationManager();
		BundleContext bundleContext = manager.getBundleContext();
		
		return utility.createExportProxyServiceRecord(bundleContext, interfaceClasses, handler, properties);
	}


	/**
	 * This method can be overridden to return the Class instance for a specific interface for a specified
	 * <code>IProvidedServiceDescriptor</code>. 
	 * @param descriptor the <code>IProvidedServiceDescriptor</code>
	 * @return the interface Class instance defined in the specified <code>IProvidedServiceDescriptor</code> instance
	 */
	protected Class<?> getInterfaceClass(IProvidedServiceElementDescriptor descriptor) {
		// The default null means no interface class is known. The proxied export for the
		// descriptor is then skipped, and the overloaded-method check finds nothing.
		return null;
	}
	
	/**
	 * Returns null when getInterfaceClass gives no class. createExportServiceRecords drops null
	 * records, so such a service is not exported at all.
	 */
	private IExportProxyServiceRecord createExportProxyServiceRecord(IProvidesElementDescriptor providesElementDescriptor, 
			IProvidedServiceElementDescriptor providedServiceElementDescriptor,
			IProxyServiceHandler handler) {

		IExportProxyServiceRecord record = null;
		Class<?> interfaceClass = null;

		interfaceClass = getInterfaceClass(providedServiceElementDescriptor);

		if (interfaceClass != null) {
			Dictionary<String, String> properties = buildProperties(providesElementDescriptor, providedServiceElementDescriptor);
			record = createExportProxyServiceRecord(interfaceClass, handler, properties);
		}

		return record;
	}

	/**
	 * Builds records for proxying mode, with one handler over the same implementation shared by
	 * all proxied records. A service whose interface has overloaded methods is skipped entirely,
	 * neither proxied nor exported directly. One named in the nonServiceProxies property is
	 * exported directly with a warning, and the rest take the proxy path, whose null results are
	 * dropped.
	 */
	private List<IExportServiceRecord> createExportServiceRecords(IProvidesElementDescriptor providesElementDescriptor) throws TeamServiceRegistryException {
		T implementation = getImplementation();
		List<IProvidedServiceElementDescriptor> list = providesElementDescriptor.getProvidedServiceElementDescriptors();
		List<IExportServiceRecord> records = new ArrayList<IExportServiceRecord>(list.size());

		IProxyServiceHandler handler = createProxyServiceHandler(implementation);

		Set<String> nonServiceProxies = getNonServiceProxies();
		for (IProvidedServiceElementDescriptor providedServiceElementDescriptor : list) {
			boolean overloadedMethods = hasOverloadedMethods(providedServiceElementDescriptor);
			if (overloadedMethods) {
				continue;
			}

			String serviceClass = providedServiceElementDescriptor.getInterfaceAttribute();
			boolean nonServiceProxy = nonServiceProxies.contains(serviceClass);
			IExportServiceRecord record;
			if (nonServiceProxy) {
				String pattern = Messages.getServerString(NLS_SERVICE_WILL_NOT_BE_PROXIED);
				String message = NLS.bind(pattern, serviceClass);
				LOGGER.warn(message);
				
				record = createExportNonProxyServiceRecord(providedServiceElementDescriptor);
			} else {
				record = createExportProxyServiceRecord(providesElementDescriptor, providedServiceElementDescriptor, handler);
			}


			if (record != null) {
				records.add(record);
			}
		}
		
		return records;
	}

	/**
	 * Appends each overloaded name, followed by a space, to the bound pattern. The buffer is sized
	 * at 12 characters per name: a 40-character message with names [get, get] starts with capacity
	 * 40 + 2*12 = 64.
	 */
	private String createHasOverloadedMethodsWarningMessage(IProvidedServiceElementDescriptor providedServiceElementDescriptor, List<String> overloadedMethodNames) {
		String serviceClassName = providedServiceElementDescriptor.getInterfaceAttribute();
		String pattern = Messages.getServerString(NLS_SERVICE_CONTAINS_OVERLOADED_METHODS);
		String message = NLS.bind(pattern, serviceClassName);

		int averageMethodNameLength = 12;
		int size = message.length() + overloadedMethodNames.size() * averageMethodNameLength;
		StringBuffer buffer = new StringBuffer(size);
		buffer.append(message);
		for (String name : overloadedMethodNames) {
			buffer.append(name);
			buffer.append(' ');
		}
		return buffer.toString();
	}

	/**
	 * Creates an <code>IProxyServiceHandler</code> an interface implementation
	 * that is used to control the creation and access of the proxy.
	 * @param implementation the service implementation
	 * @return the proxy service handler
	 */
	protected IProxyServiceHandler createProxyServiceHandler(final IService implementation) {
		return createProxyServiceHandler(implementation, false);
	}
	
	/**
	 * Creates an <code>IProxyServiceHandler</code> which is used to control 
	 * the creation and access of the proxy underlying a proxy service record.
	 * @param implementation the service implementation
	 * @param checkImpl indicates whether the preInvoke method should check whether the specified <code>implementation</code>
	 * is the same as the one returned by getImplementation(false).  If they are not the same, then an exception is
	 * thrown.
	 * @return the proxy service handler
	 */
	protected IProxyServiceHandler createProxyServiceHandler(final IService implementation, final boolean checkImpl) {
		// The handler returns the captured implementation and brackets each proxied call.
		// preInvoke checks the state and takes the read lock of servicesLock; postInvoke releases
		// that lock and reports to the monitor registry. The two must therefore run once each per
		// call to keep the lock count balanced.
		return new IProxyServiceHandler() {
			public Object createService() {
				return implementation;
			}
			@SuppressWarnings("unchecked")
			public void postInvoke(Object object, Method method, Object[] args, Throwable throwable, Object data) {
				// Releases the read lock taken at the end of preInvoke. Binding and unbinding need
				// the write lock, so they are held off until every call in flight reaches this
				// point.
				servicesLock.readLock().unlock();

				T service = (T) object;
				handlePostInvoke(service, method, args, throwable, data);
			}
			@SuppressWarnings("unchecked")
			public Object preInvoke(Object object, Method method, Object[] args) {
				boolean illegalState;
				
				Lock readLock = activationStateLock.readLock();
				readLock.lock();
				try {
					// Only the thread running deactivate can observe DEACTIVATING here, since
					// other threads block on this lock until it finishes. That thread may
					// therefore still call through the proxy while it unbinds.
					illegalState = activationState != ActivationState.ACTIVATED && activationState != ActivationState.DEACTIVATING;
				} finally {
					readLock.unlock();
				}
				
				// Methods declared by Object, such as toString or hashCode, pass in any state.
				if (illegalState && (!method.getDeclaringClass().equals(Object.class))) {
					String pattern = Messages.getServerString(NLS_METHOD_CANNOT_BE_EXECUTED_IN_CURRENT_STATE);
					String message = NLS.bind(pattern, method.getName(), getImplementationClassName(), activationState);
					throw new IllegalArgumentException(message);
				}
				
				// With checkImpl set, a proxy whose captured implementation differs from what
				// getImplementation(false) now returns is refused, which catches proxies kept from
				// an earlier activation. Registry failures are rethrown unchecked because
				// preInvoke declares no checked exceptions.
				if ( checkImpl ) {
					try {
						Object currentImpl = getImplementation(false);
						if ( ! implementation.equals(currentImpl) ) {
							IllegalStateException exception = new IllegalStateException("This service proxy does not have a reference to the most current instance in the service manager.  If you hit this problem, your code is most likely holding onto a stale service reference and using it after it has been deactivated.");
							LOGGER.warn("An error occurred while trying to execute a service method", exception);
							throw exception;
						}
					} catch (TeamServiceRegistryException exp) {
						throw new RuntimeException(exp);
					}
				}
				T service = (T) object;
				Object data = handlePreInvoke(service, method, args);
				servicesLock.readLock().lock();

				return data;
			}
		};
	}

	/**
	 * The read-locked check lets an already deactivated owner return without waiting for the write
	 * lock. The check repeats under the write lock because another thread may have deactivated in
	 * between. The finally block sets DEACTIVATED even if unbinding throws, so the owner never
	 * stays in DEACTIVATING.
	 */
	public void deactivate() {
		Lock readLock = activationStateLock.readLock();
		readLock.lock();
		try {
			if (activationState == ActivationState.DEACTIVATED) {
				return;
			}
		} finally {
			readLock.unlock();
		}
	
		Lock writeLock = activationStateLock.writeLock();
		writeLock.lock();
		try {
			if(activationState == ActivationState.DEACTIVATED) {
				return;
			}
			
			activationState = ActivationState.DEACTIVATING;
			unbindRequiredServices();
		} finally {
			activationState = ActivationState.DEACTIVATED;
			writeLock.unlock();
		}
		
	}

	/**
	 * Runs while doActivate holds the state write lock in ACTIVATING. The required-service copy is
	 * stored before binding, so getPrerequisiteServices works during the binds, and configuration
	 * is bound before required services. With no implementation nothing is bound, but records are
	 * still calculated. A failure while calculating records unbinds again and is wrapped. No
	 * provides descriptor means an empty list and no exports.
	 */
	private Collection<IExportServiceRecord> performActivation(Map<String, Object> servicesMap) throws TeamServiceRegistryException {
		Lock writeLock = servicesLock.writeLock();
		writeLock.lock();
		try {
			requiredServices = new HashMap<String, Object>(servicesMap);
			T implementation = getImplementation();
			if (implementation != null) {
				bindConfigurationProperties(implementation, servicesMap);
				bindRequiredServices(implementation, servicesMap);
			}
		} finally {
			writeLock.unlock();
		}

		Collection<IExportServiceRecord> records;
		
		IProvidesElementDescriptor providesElementDescriptor = getProvidesElementDescriptor();
		if (providesElementDescriptor != null) {
			try {
				records = calculateServiceRegistrations(providesElementDescriptor);
			} catch (Throwable t) {
				unbindRequiredServices();
				
				String pattern = Messages.getServerString(NLS_FAILED_TO_REGISTER_SERVICE);
				String message = NLS.bind(pattern, getImplementationClassName());
				throw new TeamServiceRegistryException(message, t);
			}
		} else {
			records = Collections.emptyList();
		}
		
		return records;
		
	}
	
	/**
	 * The first read-locked check returns early for an active owner after finishing any pending
	 * registrations. The service map is built with no state lock held, and the write-locked
	 * recheck activates only if no other thread got there first. The finally block resets any
	 * state other than ACTIVATED, so a failed activation can be retried. Registration runs
	 * afterwards, and only if still ACTIVATED, because a deactivate can slip in once the write
	 * lock is released.
	 */
	protected void doActivate(boolean forceServices) throws TeamServiceRegistryException {
		
		// First check current activation state
		Lock readStateLock = activationStateLock.readLock();
		// This read lock is released before the write lock is requested below.
		// ReentrantReadWriteLock cannot upgrade a read lock, so the thread would otherwise block
		// on itself.
		readStateLock.lock();
		try {
			if (checkActivationState()) {
				// If the service has already been activated
				// then register pending services.
				registerPendingExportedServices();
				return;
			}
		} finally {
			readStateLock.unlock();
		}
		
		if (isActivationDisabled()) {
			String message = NLS.bind(Messages.getServerString(NLS_SERVICE_MUST_NOT_BE_ACTIVATED_WHILE_ACTIVATION_DISABLED), getImplementationClassName());
			throw new TeamServiceRegistryException(message);
		}
		
		// Now, build the map that holds the acquired services
		Map<String, Object> servicesMap = buildServicesMap(forceServices);
		
		Lock writeStateLock = activationStateLock.writeLock();
		writeStateLock.lock();
		try {
			// Assert that wasn't activated between the check and now that
			// we have the write lock.
			if (!checkActivationState()) {
				activationState = ActivationState.ACTIVATING;

				Collection<IExportServiceRecord> records = performActivation(servicesMap);
				
				// A fresh queue replaces any earlier one and holds this activation's records for
				// registerPendingExportedServices.
				pendingServiceRegistrations = new PendingWorkQueue<IExportServiceRecord>(records, getPendingWorkChecker());
				activationState = ActivationState.ACTIVATED;
			}
		} finally {
			if (activationState != ActivationState.ACTIVATED) {
				activationState = ActivationState.DEACTIVATED;
			}
			writeStateLock.unlock();
		}
		
		readStateLock = activationStateLock.readLock();
		readStateLock.lock();
		try {
			if (activationState == ActivationState.ACTIVATED) {
				// Register the pending exported services.
				registerPendingExportedServices();
			}
		} finally {
			readStateLock.unlock();
		}
	}
	
	/**
	 * A record counts as done once the bundle context has a service reference for every name it
	 * exports. A record with no names is done at once.
	 */
	private PendingWorkQueue.WorkDoneChecker<IExportServiceRecord> getPendingWorkChecker() {
		final BundleContext context = bundleActivationManager.getBundleContext();
		return new PendingWorkQueue.WorkDoneChecker<IExportServiceRecord>() {
			public boolean isWorkDone(IExportServiceRecord work) {
				for (String exportedName : work.getNames()) {
					ServiceReference reference = context.getServiceReference(exportedName);
					if(reference == null)
						return false;
				}
				return true;
			}
		};
	}
	
	/*
	 * Makes sure that the given class can be loaded by the classloader of the 
	 * bundle. Logs an error and returns false if it cannot.
	 */
	private boolean ensureClassIsLoaded(String serviceName) {
		IBundleActivationManager manager = getBundleActivationManager();
		Bundle bundle = manager.getBundle();
		
		Class<?> clazz = null;
		
		try {
			// Only ClassNotFoundException is caught here; other errors from loadClass propagate to
			// the caller of buildServicesMap.
			clazz = bundle.loadClass(serviceName);
		} catch (ClassNotFoundException e) {
			String symbolicName = bundle.getSymbolicName();
			
			String pattern = "The class \"{0}\" failed to load. The bundle \"{1}\" could not find the class."; //$NON-NLS-1$
			String message = NLS.bind(pattern, serviceName, symbolicName);
			LOGGER.error(message, e);
		}
		return ((clazz!=null)? true : false);
	}

	/**
	 * Returns a capacity at which a hash collection with the default 0.75 load factor holds
	 * capacity entries without resizing, or 0 for none. For example, 5 gives (20/3)+1 = 7, and
	 * 7*0.75 = 5.25 covers 5 entries.
	 */
	private int estimateHashedCollectionSize(int capacity) {
		if (capacity <= 0) {
			return 0;
		}
		return ((capacity * 4) / 3) + 1;
	}

	/**
	 * Holds the failure from the latest bindRequiredServices call, or null after a successful bind
	 * or before any attempt.
	 */
	protected final TeamServiceRegistryException getActivationException() {
		return activationException;
	}

	public final int getAsyncStartPriority() {
		return 5;
	}

	protected final IBundleActivationManager getBundleActivationManager() {
		return bundleActivationManager;
	}
	
		
	protected abstract String getComponentId();

	/**
	 * Fetched from OsgiServicesManager on first use and then kept. The monitor on this ensures
	 * that concurrent first calls fetch it only once.
	 */
	ServiceConfiguration getConfiguration() {
		synchronized (this) {
			if (this.config == null) {
				this.config = OsgiServicesManager.INSTANCE.getServiceConfiguration(getServiceElementDescriptor());
			}
			
			return this.config;
		}
	}
	
	/**
	 * Always allows the implementation to be created, unlike the release and proxy-check paths,
	 * which pass false.
	 */
	private T getImplementation() throws TeamServiceRegistryException {
		return getImplementation(true);
	}

	protected abstract T getImplementation(boolean create) throws TeamServiceRegistryException;

	protected abstract Class<T> getImplementationClass() throws TeamServiceRegistryException;

	protected abstract String getImplementationClassName();

	/**
	 * Maps each prerequisite's interface name to its filter and leaves out prerequisites without
	 * one. When two prerequisites share an interface, the later filter wins.
	 */
	private Map<String, String> getImportedServiceFilters(List< ? extends IPrerequisiteServiceElementDescriptor> prerequisites) {
		int size = prerequisites.size();
		int mapSize = estimateHashedCollectionSize(size);
		Map<String, String> map = new HashMap<String, String>(mapSize);

		for (IPrerequisiteServiceElementDescriptor prerequisite : prerequisites) {
			String value = prerequisite.getFilterAttribute();
			if (value == null) {
				continue;
			}
			String key = prerequisite.getInterfaceAttribute();
			map.put(key, value);
		}

		return map;
	}

	/**
	 * Falls back to NO_SERVICES until start has read a prerequisites descriptor with a required
	 * list.
	 */
	public final String[] getImportedServiceNames() {
		String[] names = getRequiredImportedServiceNames();
		if (names == null) {
			return IBundleActivationManagerOwner.NO_SERVICES;
		}
		return names;
	}

	private List<String> getImportedServiceNames( List< ? extends IPrerequisiteServiceElementDescriptor> prerequisites ) {
		int size = prerequisites.size();
		List<String> names = new ArrayList<String>(size);

		for (IPrerequisiteServiceElementDescriptor prerequisite : prerequisites) {
			String name = prerequisite.getInterfaceAttribute();
			names.add(name);
		}

		return names;
	}

	/**
	 * Splits the comma-separated property into trimmed interface names, so " p.IFoo , p.IBar"
	 * yields {p.IFoo, p.IBar}. An unset property yields an empty set, and the property is read
	 * again on every call.
	 */
	private Set<String> getNonServiceProxies() {
		int size = estimateHashedCollectionSize(5);
		Set<String> nonServiceProxies = new HashSet<String>(size);
		
		String value = RepositoryServiceProperties.INSTANCE.getProperty("com.ibm.team.repository.service.internal.nonServiceProxies"); //$NON-NLS-1$
		
		if (value == null) {
			return nonServiceProxies;
		}
		
		StringTokenizer services = new StringTokenizer(value, ","); //$NON-NLS-1$
		
		while (services.hasMoreTokens()) {
			String service = services.nextToken();
			
			//trim the service name
			service = service.trim();
			nonServiceProxies.add(service);
		}
		
		return nonServiceProxies;
	}
	
	public final String[] getOptionalImportedServiceNames() {
		if (optionalImportedServiceNames == null) {
			return IBundleActivationManagerOwner.NO_SERVICES;
		}
		return optionalImportedServiceNames;
	}

	/**
	 * Adds a public method name of the service interface once for each extra occurrence, skipping
	 * methods declared by Object. For example, foo(), foo(int) and foo(String) yield [foo, foo].
	 * With no interface class or fewer than two methods the list is empty.
	 */
	private List<String> getOverloadedMethodNames(IProvidedServiceElementDescriptor providedServiceElementDescriptor) {
		List<String> emptyList = new ArrayList<String>(0);

		Class<?> serviceInterfaceClass = null;

		serviceInterfaceClass = getInterfaceClass(providedServiceElementDescriptor);

		if (serviceInterfaceClass == null) {
			return emptyList;
		}

		Method[] methods = serviceInterfaceClass.getMethods();
		int numberOfMethods = methods.length;
		if (numberOfMethods < 2) {
			return emptyList;
		}

		int size = estimateHashedCollectionSize(numberOfMethods);
		Map<String, Method> methodMap = new HashMap<String, Method>(size);
		List<String> overloadedMethodNames = null;
		for (Method method : methods) {
			Class<?> declaringClass = method.getDeclaringClass();
			if (declaringClass == Object.class) {
				continue;
			}
			String name = method.getName();
			boolean exists = methodMap.containsKey(name);
			if (!exists) {
				methodMap.put(name, method);
			} else {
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
	 * Returns a new map of the required services merged with the optional ones, where an optional
	 * entry replaces a required one of the same name. requiredServices is null before
	 * performActivation and after unbindRequiredServices, and a call in that window throws.
	 */
	public Map<String, Object> getPrerequisiteServices() {
		Lock readLock = servicesLock.readLock();
		readLock.lock();
		try {
			if (requiredServices == null) {
				String message = NLS.bind("The method getPrerequisiteServices() was called on the AbstractActivationManagerOwner for {0} when the service not actiavted. The method should only be called when the service is activated.", getImplementationClassName()); //$NON-NLS-1$
				throw new IllegalStateException(message);
			}
			
			Map<String, Object> map = new HashMap<String, Object>(requiredServices);
			if (optionalServices != null) {
				map.putAll(optionalServices);
			}
			return map;
		} finally { 
			readLock.unlock();
		}		
	}

	public final InputStream getPropertiesInputStream() throws IOException {
		return null;
	}

	protected abstract IProvidesElementDescriptor getProvidesElementDescriptor();

	private String[] getRequiredImportedServiceNames() {
		return requiredImportedServiceNames;
	}

	protected abstract IAbstractServiceElementDescriptor getServiceElementDescriptor();

	/**
	 * Records the optional service, then binds it, creating the implementation if needed; the
	 * write lock keeps proxied calls out during the bind. A registry failure is logged as a
	 * warning, and the service stays recorded.
	 */
	public final void handleAcquiredOptionalImportedService(String name, Object object) {
		Lock writeLock = servicesLock.writeLock();
		writeLock.lock();
		try {
			if (optionalServices == null) {
				optionalServices = new HashMap<String, Object>(2);
			}
			optionalServices.put(name, object);
			IService implementation = getImplementation();
			implementation.bindOptionalService(name, object);
		} catch (TeamServiceRegistryException e) {
			String pattern = Messages.getServerString(NLS_FAILED_TO_ACQUIRE_OPTIONALLY_IMPORTED_SERVICE);
			String message = NLS.bind(pattern, name, getImplementationClassName());
			LOGGER.warn(message, e);
		} finally {
			writeLock.unlock();
		}
	}

	public final boolean handleException(Exception exception) {
		return false;
	}

	public final void handleFailedToFindProperties(String filename) {
		// Deliberately do nothing
	}

	private void handlePostInvoke(IService service, Method method, Object[] args, Throwable throwable, Object data) {
		IServiceExecutionMonitorRegistry registry = ServiceExecutionMonitorRegistry.INSTANCE;
		registry.sendPostInvoke(data, service, method, args, throwable);
	}

	/**
	 * Its result becomes the data that preInvoke returns for the call, and handlePostInvoke passes
	 * its data argument back to the same registry.
	 */
	private Object handlePreInvoke(T service, Method method, Object[] args) {
		IServiceExecutionMonitorRegistry registry = ServiceExecutionMonitorRegistry.INSTANCE;
		return registry.sendPreInvoke(service, method, args);
	}

	/**
	 * Unbinds only an implementation that already exists, without creating one. The entry is
	 * removed from optionalServices even when unbinding fails, so getPrerequisiteServices stops
	 * reporting the released service.
	 */
	public final void handleReleasedOptionalImportedService(String name, Object object) {
		Lock writeLock = servicesLock.writeLock();
		writeLock.lock();
		try {
			try {
				T implementation = getImplementation(false);
				if (implementation != null) {
					implementation.unbindOptionalService(name, object);
				}
			} finally {
				if (optionalServices != null) {
					optionalServices.remove(name);
				}
			}
		} catch (TeamServiceRegistryException e) {
			String pattern = Messages.getServerString(NLS_FAILED_TO_RELEASE_OPTIONALLY_IMPORTED_SERVICE);
			String message = NLS.bind(pattern, name, getImplementationClassName());
			LOGGER.warn(message, e);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Logs a warning that lists the names on Adoptions.LOGGER and returns true when the interface
	 * has overloaded methods, which keeps the service out of the proxied exports.
	 */
	private boolean hasOverloadedMethods(IProvidedServiceElementDescriptor providedServiceElementDescriptor) {
		List<String> overloadedMethodNames = getOverloadedMethodNames(providedServiceElementDescriptor);
		boolean ok = overloadedMethodNames.isEmpty();
		if (ok) {
			return false;
		}
		String message = createHasOverloadedMethodsWarningMessage(providedServiceElementDescriptor, overloadedMethodNames);
		Adoptions.LOGGER.warn(message);
		return true;
	}

	/**
	 * Without an optional list, the stored names keep their current value.
	 */
	private void initializeOptionalImportedServiceNames(IPrerequisitesElementDescriptor prerequisitesElementDescriptor) {
		List< ? extends IOptionalServiceElementDescriptor> descriptor = prerequisitesElementDescriptor.getOptionalServiceElementDescriptors();
		if (descriptor == null) {
			return;
		}
		List<String> names = getImportedServiceNames(descriptor);
		initializeOptionalImportedServiceNames(names);
	}

	private void initializeOptionalImportedServiceNames(List<String> names) {
		String[] values = toStringArray(names);
		setOptionalImportedServiceNames( values);
	}

	private void initializeRequiredImportedServiceNames(IPrerequisitesElementDescriptor prerequisitesElementDescriptor) {
		List< ? extends IRequiredServiceElementDescriptor> descriptor = prerequisitesElementDescriptor.getRequiredServiceElementDescriptors();
		if (descriptor == null) {
			return;
		}
		List<String> names = getImportedServiceNames(descriptor);
		initializeRequiredImportedServiceNames(names);
	}

	private void initializeRequiredImportedServiceNames(List<String> names) {
		String[] values = toStringArray(names);
		setRequiredImportedServiceNames(values);
	}

	public final boolean isStartAsync() {
		return false;
	}

	/**
	 * Read under the same monitor that start and stop use to change the flag.
	 */
	protected boolean isStarted() {
		synchronized (this) {
			return started;
		}
	}

	public final boolean isTransient() {
		return false;
	}

	public final boolean isUninstallable() {
		return false;
	}

	/**
	 * Takes records from the shared queue until next returns null, registers each one and hands it
	 * to the manager. complete runs in finally, so a record that fails still counts as handled
	 * while its exception propagates. The wait matters because every thread that reaches this
	 * point on an active owner works on the same queue under a shared read lock.
	 */
	private void registerPendingExportedServices() throws TeamServiceRegistryException {
		IBundleActivationManager manager = getBundleActivationManager();
		IExportServiceRecord record;
		while ((record = pendingServiceRegistrations.next()) != null) {
			try {
				record.register();
				manager.addExportServiceRecord(record);
			} finally {
				pendingServiceRegistrations.complete(record);
			}
		}
		try {
			pendingServiceRegistrations.waitForComplete();
		} catch (InterruptedException e) {
			throw new TeamServiceRegistryException("The thread was interrupted while waiting for service records to be registered.", e); //$NON-NLS-1$
		}
	}

	/**
	 * With proxies turned off, every provided service is exported directly, with no overload check
	 * and no nonServiceProxies list. Otherwise createExportServiceRecords decides per service.
	 */
	private Collection<IExportServiceRecord> calculateServiceRegistrations(IProvidesElementDescriptor providesElementDescriptor) throws TeamServiceRegistryException {
		Collection<IExportServiceRecord> records;
		if(! REGISTER_SERVICE_PROXIES) {
			Collection<IProvidedServiceElementDescriptor> list = providesElementDescriptor.getProvidedServiceElementDescriptors();
			int size = list.size();
			records = new ArrayList<IExportServiceRecord>(size);
			for (IProvidedServiceElementDescriptor providedServiceElementDescriptor : list) {
				IExportServiceRecord record = createExportNonProxyServiceRecord(providedServiceElementDescriptor);
				if (record != null) {
					records.add(record);
				}
			}	
		} else {
			records = createExportServiceRecords(providesElementDescriptor);
		}
		return calculateServiceRegistrations(records);
	}
	
	/**
	 * The local list shadows the field of the same name. It is only returned, and doActivate wraps
	 * it in a new queue.
	 */
	private Collection<IExportServiceRecord> calculateServiceRegistrations(Collection<IExportServiceRecord> records) {
		IExportServiceRecord[] array = toExportServiceRecordArray(records);
		Collection<IExportServiceRecord> pendingServiceRegistrations = new ArrayList<IExportServiceRecord>();
		for (IExportServiceRecord record : array)
		{
			pendingServiceRegistrations.add(record);
		}
		
		return pendingServiceRegistrations;
	}

	private void setActivationException(TeamServiceRegistryException activationException) {
		this.activationException = activationException;
	}

	private void setBundleActivationManager(IBundleActivationManager bundleActivationManager) {
		this.bundleActivationManager = bundleActivationManager;
	}

	private void setOptionalImportedServiceNames(String[] optionalImportedServiceNames) {
		this.optionalImportedServiceNames = optionalImportedServiceNames;
	}

	private void setRequiredImportedServiceNames(String[] requiredImportedServiceNames) {
		this.requiredImportedServiceNames = requiredImportedServiceNames;
	}

	/**
	 * Only the first call after construction or after stop does any work. The flag is set under
	 * the monitor, but the descriptor work runs outside it. Names are stored before filters, first
	 * for the required and then for the optional prerequisites. On a first start with no
	 * prerequisites descriptor, both name getters keep returning NO_SERVICES.
	 */
	public final void start() throws Exception {
		synchronized (this) {
			if (started) {
				return;
			}
			started = true;
		}

		IPrerequisitesElementDescriptor descriptor = getPrerequisitesElementDescriptor();
		if (descriptor == null) {
			return;
		}

		initializeRequiredImportedServiceNames(descriptor);
		addRequiredImportedServiceFilters(descriptor);

		initializeOptionalImportedServiceNames(descriptor);
		addOptionalImportedServiceFilters(descriptor);

	}

	/**
	 * Only clears the flag. Names, filters, activation state and bound services are left as they
	 * are, so a later start reads the descriptor again.
	 */
	public final void stop() throws Exception {
		synchronized (this) {
			if (!started) {
				return;
			}
			started = false;
		}
	}

	private IExportServiceRecord[] toExportServiceRecordArray(Collection<IExportServiceRecord> list) {
		int size = list.size();
		IExportServiceRecord[] array = new IExportServiceRecord[size];
		list.toArray(array);
		return array;
	}

	/**
	 * toArray fills the exactly sized array in place, so its return value can be ignored.
	 */
	private String[] toStringArray(List<String> list) {
		int size = list.size();
		String[] values = new String[size];
		list.toArray(values);
		return values;
	}

	/**
	 * Takes the write lock, so unbinding waits for proxied calls in flight, and an implementation
	 * is created if none exists. requiredServices is cleared in finally even if unbinding fails,
	 * so getPrerequisiteServices throws afterwards. Registry failures are logged as warnings,
	 * while other exceptions reach the caller.
	 */
	private void unbindRequiredServices() {
		Lock writeLock = servicesLock.writeLock();
		writeLock.lock();
		try {
			try {
				IService implementation = getImplementation();
				implementation.unbindRequiredServices();
			} finally {
				requiredServices = null;
			}
		} catch (TeamServiceRegistryException e) {
			String pattern = Messages.getServerString(NLS_FAILED_TO_UNBIND_REQUIRED_SERVICES);
			String message = NLS.bind(pattern, getImplementationClassName());
			LOGGER.warn(message, e);
		} finally {
			writeLock.unlock();
		}
	}
		
	/**
	 * Rebinds configuration only on an active owner, validated against the current prerequisites.
	 * The read lock keeps deactivate, which needs the write lock, from running in the middle.
	 */
	void updateConfigurationProperties() throws TeamServiceRegistryException {
		Lock readLock = activationStateLock.readLock();
		readLock.lock();
		try {
			if(activationState == ActivationState.ACTIVATED) {
				bindConfigurationProperties(getImplementation(), getPrerequisiteServices());
			}
		} finally {
			readLock.unlock();
		}
	}
	
	<E> E withServiceDependencies(OsgiServicesManager.RunnableWithServiceDependencies<E> runnable) {
		// Holding the read lock across the runnable keeps bound services from being unbound or
		// replaced until it returns. getPrerequisiteServices takes the same read lock again, which
		// the reentrant lock allows.
		Lock readLock = servicesLock.readLock();
		readLock.lock();
		try {
			Map<String, Object> prerequisiteServices = getPrerequisiteServices();
			return runnable.run(prerequisiteServices);
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Called from the static initializer, which follows the LOGGER and REGISTER_SERVICE_PROXIES
	 * initializers, so both are set by then. It logs at debug level only when proxies are enabled.
	 */
	private static void logRegisteringServiceProxies() {
		if (!REGISTER_SERVICE_PROXIES) {
			return;
		}
		String pattern = "{0}={1}"; //$NON-NLS-1$
		String message = NLS.bind(pattern, "com.ibm.team.repository.service.internal.registerServiceProxies", REGISTER_SERVICE_PROXIES); //$NON-NLS-1$
		LOGGER.debug(message);
		
		LOGGER.debug("Registering OSGi services as proxies"); //$NON-NLS-1$
	}


	/**
	 * Guards requiredServices, optionalServices and the implementation's bind and unbind calls.
	 * Proxied calls hold its read lock for their whole duration.
	 */
	private ReadWriteLock servicesLock = new ReentrantReadWriteLock();
	
	/**
	 * Guards activationState. Transitions take the write lock, and state checks take the read
	 * lock.
	 */
	private ReadWriteLock activationStateLock = new ReentrantReadWriteLock();
	private ActivationState activationState;

	private IBundleActivationManager bundleActivationManager;

	private String[] requiredImportedServiceNames;

	private String[] optionalImportedServiceNames;
	
	private TeamServiceRegistryException activationException;
	private boolean started;

	/**
	 * Null until the first successful activation sets it. Each later activation replaces it.
	 */
	private PendingWorkQueue<IExportServiceRecord> pendingServiceRegistrations;
	
	/**
	 * Copy of the required services bound at activation, or null when not bound, which
	 * getPrerequisiteServices checks.
	 */
	private Map<String, Object> requiredServices;
	/**
	 * Created on the first acquired optional service and never cleared, only emptied one entry at
	 * a time.
	 */
	private Map<String, Object> optionalServices; 
	
	private ServiceConfiguration config;

}
