package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.juno.server.annotation.RestResource;
import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.transport.ServiceNotRegisteredException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.common.util.BasicExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServiceProviderWrapperFactory;
import com.ibm.team.repository.service.internal.IServiceProviderWrapperFactory2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.eclipse.soda.sat.core.util.FactoryUtility;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;

/**
 * This is the root manager of all team repository OSGi services.
 */
public class OsgiServicesManager {

	/**
	 * Shared by all instances. Only the debug and error helpers below write to it, so the logging
	 * level controls the cost of building debug messages.
	 */
	private static final Log LOGGER = LogFactory.getLog(OsgiServicesManager.class);

	/**
	 * The current instance.  It is changed only through the setInstance method; all other code should
	 * access the INSTANCE field directly.
	 */
	public volatile static OsgiServicesManager INSTANCE;
	
	/**
	 * The only way to change INSTANCE. Replacing a non-null instance with another non-null one is
	 * rejected, so a running manager must first be cleared with null. Clearing shuts down the old
	 * instance's configuration manager before the field is reset. Setting null when nothing is
	 * installed, or installing into an empty slot, simply assigns.
	 */
	public static void setInstance(OsgiServicesManager newInstance) {
		// Two live managers would each own a configuration manager, so a second non-null instance
		// is refused.
		if ( newInstance != null && INSTANCE != null ){
			throw new IllegalStateException("The OsgiServicesManager.INSTANCE variable is already initalized.  " +
					"Two OsgiServicesManager instances should never be created at the same time");
		} 
		// Shutdown happens before INSTANCE becomes null, so readers still see the old manager
		// while its configuration manager stops.
		if ( INSTANCE != null && newInstance == null ){
			INSTANCE.serviceProviderRegistry.removeListener(INSTANCE.serviceProviderListener);
			INSTANCE.configManager.shutdown();
		}
		INSTANCE = newInstance;
		// The providers the registry has read, and those it reads later, are registered with the
		// installed manager (and unregistered when their extensions go).
		if ( newInstance != null ){
			newInstance.serviceProviderRegistry.addListener(newInstance.serviceProviderListener);
		}
	}

	private final ExtensionRegistryReaderListener<IServiceProviderElementDescriptor> serviceProviderListener = new BasicExtensionRegistryReaderListener<IServiceProviderElementDescriptor>() {
		public void handleExtensionAdded(IConfigurationElement element, IServiceProviderElementDescriptor descriptor) {
			register(descriptor);
		}

		public void handleExtensionRemoved(IConfigurationElement element, IServiceProviderElementDescriptor descriptor) {
			unregister(descriptor);
		}
	};
	
	/**
	 * Passed as the component id when a service is wrapped for remote access, where no consuming
	 * IService exists.
	 */
	public static final String REMOTE_ID = "_REMOTE_SERVICE_REQUEST"; //$NON-NLS-1$
	private static final String COMPONENTS_EXTENSION_POINT_ID = "com.ibm.team.repository.common.components"; //$NON-NLS-1$

	
	/**
	 * Maps each descriptor to its owner. putIfAbsent on this map is what keeps a descriptor from
	 * being registered twice.
	 */
	private ConcurrentMap<IAbstractServiceElementDescriptor, IActivationManagerOwner> bundleActivationOwnerMap;
	/**
	 * Keyed by service interface class name. It is a plain HashMap, so every read and write of it,
	 * and of interfaceNameToClass, is made while holding this map's monitor.
	 */
	private Map<String, IServiceProviderActivationManagerOwner> serviceProviderBundleActivationManagerOwnerMap;
	/**
	 * Also guarded by the monitor of serviceProviderBundleActivationManagerOwnerMap, not by its
	 * own.
	 */
	private Map<String, Class<?>> interfaceNameToClass;
	/**
	 * Also guarded by the monitor of serviceProviderBundleActivationManagerOwnerMap, under which
	 * addToServiceProviderBundleActivationManagerOwnerMap writes it.
	 */
	private Map<String, IServiceProviderWrapperFactory<?>> interfaceNameToWrapperFactory;
	private final ConfigurationManager configManager;
	private final IServiceProviderRegistry serviceProviderRegistry;
	/**
	 * Interface names that some provider imported but could not acquire. A lazy provider that
	 * offers one of these is started at registration. Access is synchronized on the set itself.
	 */
	private final Set<String> unacquiredServices;

	/**
	 * Creates a new OsgiServicesManager instance.
	 */
	public OsgiServicesManager(IServiceProviderRegistry service, BundleContext context) {
		
		// Sized for about 75 entries without a rehash. See estimateHashedCollectionSize: 75 gives
		// 101.
		int size = estimateHashedCollectionSize(75);
		
		this.serviceProviderRegistry = service;
		configManager = new ConfigurationManager(this, service, context);
		unacquiredServices = new HashSet<>(size);
		setBundleActivationOwnerMap(new ConcurrentHashMap<>(size));
		setServiceProviderBundleActivationManagerOwnerMap(new HashMap<>(size));
		// Far fewer wrapper factories are expected. 7 gives a capacity of 10.
		setInterfaceNameToWrapperFactory(new HashMap<>(estimateHashedCollectionSize(7)));
		setInterfaceNameToClass(new HashMap<>(size));
	}
	
	/**
	 * @param implClassName the full classname of the service
	 * @param name the name of the configuration propety
	 * @param value the string representation of the value to set, or null to remove the property
	 * @param persistChanges true to make the chanages persist, false for only in-memory changes 
	 * @return a future that always returns true, or a execution exception.
	 */
	private final ExecutorService configPropertyExecutor = Executors.newFixedThreadPool(1);
	/**
	 * Returns at once. Failures, such as an unknown implementation class, show up only as an
	 * ExecutionException from the Future.
	 */
	public Future<Boolean> setConfigurationProperty(final String implClassName, final String name, 
			final Object value, final boolean persistChanges){
		return configPropertyExecutor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				ServiceConfiguration config = getServiceConfigurationForImplementation(implClassName);
				// A null value means remove the property. Any other value is stored by its
				// toString form.
				if (value == null){
					config.removeProperty(name);
				} else {
					ServiceConfigurationUpdate configUpdate = createConfigurationUpdate(persistChanges);
					config.addUpdate(configUpdate, name, value.toString());
					// The update is applied only after the property has been added to it. Applying
					// it earlier would publish nothing.
					configUpdate.apply();
				}
				return Boolean.TRUE;
			}			
		});
	}
	
	
	/**
	 * Records, for each declared interface whose class loaded, the interface class and its owner.
	 * It also records any wrapper factory. The whole loop runs under the owner map's lock, so
	 * readers never see an interface class without its owner.
	 */
	private void addToServiceProviderBundleActivationManagerOwnerMap(Map<IProvidedServiceElementDescriptor, Class<?>> declaredServices, IServiceProviderActivationManagerOwner owner) {
		Map<String, IServiceProviderActivationManagerOwner> map = getServiceProviderBundleActivationManagerOwnerMap();
		synchronized (map) {
			for (Iterator<Map.Entry<IProvidedServiceElementDescriptor, Class<?>>> i = declaredServices.entrySet().iterator(); i.hasNext();) {
				Map.Entry<IProvidedServiceElementDescriptor, Class<?>> entry = i.next();
				IProvidedServiceElementDescriptor providedServiceElementDescriptor = entry.getKey();
				Class<?> declaredServiceInterfaceClass = entry.getValue();
				String serviceInterfaceClassName = providedServiceElementDescriptor.getInterfaceAttribute();
				// A null class means the interface was declared but not resolved. No class or
				// owner entry is made, but a wrapper factory may still be recorded.
				if (declaredServiceInterfaceClass != null) {
					Map<String, Class<?>> interfaceNameToClassMap = getInterfaceNameToClass();
					// This map is keyed by the declared interface attribute, while the owner map
					// below is keyed by the loaded class's name.
					interfaceNameToClassMap.put(serviceInterfaceClassName, declaredServiceInterfaceClass);
					
					String key = declaredServiceInterfaceClass.getName();
					IServiceProviderActivationManagerOwner existingOwner = map.get(key);
					// When a second provider declares the same interface, both owners are kept
					// together in a composite rather than the first being overwritten. A third
					// provider is added to the existing composite.
					if (existingOwner != null){
						if (existingOwner instanceof CompositeServiceProviderActivationManagerOwner){
							((CompositeServiceProviderActivationManagerOwner)existingOwner).addOwner(owner);
						} else {
							existingOwner = new CompositeServiceProviderActivationManagerOwner(existingOwner, owner);
						}
						
					} else {
						existingOwner = owner;
					}
					
					// Stored again even for an existing composite. This is harmless and keeps one
					// code path for all three cases.
					map.put(key, existingOwner);
				}

				// A failing wrapper factory is logged and skipped. The services stay registered,
				// just unwrapped.
				try {
					IServiceProviderWrapperFactory wrapperFactory = providedServiceElementDescriptor.getWrapperFactory();
					if (wrapperFactory != null) {
						Map<String, IServiceProviderWrapperFactory<?>> interfaceNameToWrapperFactoryMap = getInterfaceNameToWrapperFactory();
						interfaceNameToWrapperFactoryMap.put(serviceInterfaceClassName, wrapperFactory);
					}
				} catch (CoreException e) {
					String factoryClassName = providedServiceElementDescriptor.getWrapperFactoryClassAttribute();
	
					String messagePattern = Messages.getServerString("OsgiServicesManager.FailedToCreateWrapperFactory"); //$NON-NLS-1$
					String message = NLS.bind(messagePattern, factoryClassName, new Object[] { serviceInterfaceClassName });
					logError(message, e); 
				}
			}
		}
	}

	/**
	 * Wrapping needs the consumer's component id. A null id is rejected with the consumer's class
	 * name in the message.
	 */
	private void checkComponentIdForWrappedServiceIsNotNull(String serviceInterfaceName, IService forService) {
		String callerComponentId = forService.getComponentId();
		if (callerComponentId != null){
			return;
		}
		
		final String pattern = "Unable to wrap the service \"{0}\" because the component id of service implementation, \"{1}\", is not known."; //$NON-NLS-1$
		Class<?> callerClass = forService.getClass();
		String className = callerClass.getName();
		String message = NLS.bind(pattern, serviceInterfaceName, new Object[]{className});
		throw new IllegalArgumentException(message);
	}

	/**
	 * True if a component is defined with the component id of the serviceProvider.
	 * 
	 * This method log an error message when false is returned.
	 * 
	 * @param serviceProviderElementDescriptor the service provide
	 * @return true if the checking was a success (the componentId of the service provider has been passed out an extension point).  False otherwise.
	 */
	private boolean checkComponentIdIsValid(IServiceProviderElementDescriptor serviceProviderElementDescriptor) {
		
		// The componentId of the serviceProvider should be one of the ids parsed out of the extensions that declare components: 
		String componentId = serviceProviderElementDescriptor.getComponentIdAttribute();
		// An unknown component id is logged and reported as false. The provider is then not
		// registered, instead of registration failing with an exception.
		boolean componentExists = ComponentRegistry.INSTANCE.isComponent(componentId);
		if (componentExists){
			return true;
		}
		
		final String pattern = "The bundle \"{0}\" has specified in a <{1}> extension with a component id of \"{2}\" that is unrecognized.  Check for a matching \"{3}\" extension."; //$NON-NLS-1$
		String bundleName = serviceProviderElementDescriptor.getBundleSymbolicName();
		String message = NLS.bind(pattern, 
				bundleName, 
				new Object[] { 
						"serviceProvider", //$NON-NLS-1$
						componentId, 
						COMPONENTS_EXTENSION_POINT_ID});
		logError(message);
		return false;
	}

	/**
	 * Returns null when the provider's component is not defined. register treats null as a failed
	 * registration.
	 */
	private IBundleActivationManager createBundleActivationManager(IServiceProviderElementDescriptor serviceProviderElementDescriptor) throws Exception {
		boolean componentIsDefined = checkComponentIdIsValid(serviceProviderElementDescriptor);
		if (!componentIsDefined){
			return null;
		}
		
		FactoryUtility factoryUtility = FactoryUtility.getInstance();
		String id = createBundleActivationManagerId(serviceProviderElementDescriptor);
		return factoryUtility.createBundleActivationManager(id);
	}

	/**
	 * The id has the form "bundle:implClass". A null bundle name becomes the text "null" through
	 * String.valueOf.
	 */
	private String createBundleActivationManagerId(IServiceProviderElementDescriptor serviceProviderElementDescriptor) {
		String bundleSymbolicName = serviceProviderElementDescriptor.getBundleSymbolicName();
		String implementationClassAttribute = serviceProviderElementDescriptor.getImplementationClassAttribute();
		return new StringBuilder(String.valueOf(bundleSymbolicName)).append(':').append(implementationClassAttribute).toString();
	}

	public ServiceConfigurationUpdate createConfigurationUpdate(boolean persistChanges) {
		return configManager.createConfigurationUpdate(persistChanges);
	}

	private IPropertyElementDescriptor createPropertyElementDescriptor(final String name, final String value) {
		return new IPropertyElementDescriptor() {
			public String getNameAttribute() {
				return name;
			}

			public String getValueAttribute() {
				return value;
			}
		};
	}
	
	/**
	 * Returns a HashMap capacity that holds collectionSize entries under the default 0.75 load
	 * factor without resizing. The integer math is done left to right, so 75 gives 300/3+1 = 101
	 * and 7 gives 28/3+1 = 10. Zero or negative sizes give 0.
	 */
	private int estimateHashedCollectionSize(int collectionSize) {
		if ( collectionSize <= 0 ){
			return 0;
		}
		return (collectionSize * 4/3) + 1;
	}

	IActivationManagerOwner getBundleActivationOwner(IAbstractServiceElementDescriptor serviceProviderElementDescriptor) {
		Object result = getBundleActivationOwnerMap().get(serviceProviderElementDescriptor);
		return (IActivationManagerOwner)result;
	}

	private ConcurrentMap<IAbstractServiceElementDescriptor, IActivationManagerOwner> getBundleActivationOwnerMap() {
		return bundleActivationOwnerMap;
	}

	/**
	 * Returns the java class for the specified interface class name.
	 * 
	 * @param interfaceClassName
	 * @return the registered interface class
	 * @throws TeamServiceRegistryException if no class was registered for the interface name
	 */
	public Class<?> getClassForInterface(String interfaceClassName) throws TeamServiceRegistryException {
		// The lock is the owner map's monitor, because interfaceNameToClass is only written while
		// holding that lock.
		Class<?> result = null;
		final Map<String, IServiceProviderActivationManagerOwner> map = getServiceProviderBundleActivationManagerOwnerMap();
		synchronized (map) {
			Map<String, Class<?>> interfaceNameToClassMap = getInterfaceNameToClass();
			result = interfaceNameToClassMap.get(interfaceClassName);
			if (result == null) {
				final String pattern = Messages.getServerString("OsgiServicesManager.ServiceClassWasNotRegistered"); //$NON-NLS-1$
				String message = NLS.bind(pattern, interfaceClassName, new Object[0]);
				// An unknown interface name is an exception here, never a null return.
				throw new ServiceNotRegisteredException(message);
			}
		}
		return result;
	}

	ConfigurationManager getConfigManager() {
		return configManager;
	}

	private Map<String, Class<?>> getInterfaceNameToClass() {
		return interfaceNameToClass;
	}

	private Map<String, IServiceProviderWrapperFactory<?>> getInterfaceNameToWrapperFactory() {
		return interfaceNameToWrapperFactory;
	}

	/**
	 * Throws ServiceInterfaceNotManaged when no owner is mapped for the interface.
	 * collectAllDependentServices relies on this to skip interfaces it does not manage.
	 */
	private Map<String, Object> getPrerequisiteServices(String serviceInterfaceName) {
		Map<String, IServiceProviderActivationManagerOwner> map = getServiceProviderBundleActivationManagerOwnerMap();
		IServiceProviderActivationManagerOwner owner;
		synchronized (map) {
			owner = map.get(serviceInterfaceName);
		}
		if (owner == null){
			throw new ServiceInterfaceNotManaged(NLS.bind("The service interface \"{0}\" is not managed " +
					"by this OsgiServiceManager, so it's dependencies cannot be found", serviceInterfaceName, new Object[0])); 
		}
		return owner.getPrerequisiteServices();
	}

	/**
	 * Returns a snapshot copy taken under the lock. Later registrations do not change the returned
	 * list.
	 */
	public List<Class<?>> getRegisteredServiceInterfaceClasses() {
		List<Class<?>> result;
		final Map<String, IServiceProviderActivationManagerOwner> map = getServiceProviderBundleActivationManagerOwnerMap();
		synchronized (map) {
			Map<String, Class<?>> interfaceNameToClassMap = getInterfaceNameToClass();
			Collection<Class<?>> values = interfaceNameToClassMap.values();
			result = new ArrayList<>(values.size());
			result.addAll(values);
		}
		return result;
	}

	/**
	 * Return an instance of the service Class.
	 * @param <T> The class of the service
	 * @param serviceClass the service class
	 * @param serviceProperties process attributes to filter results.
	 * @return the service instance
	 * @throws TeamServiceRegistryException
	 */
	public <T> T getService(Class<T> serviceClass, Filter serviceProperties) throws TeamServiceRegistryException {
		// A null class fails fast instead of causing a NullPointerException inside the name
		// lookup.
		if ( serviceClass == null ){
			throw new IllegalArgumentException("serviceClass must not be null"); //$NON-NLS-1$
		}
		String serviceClassName = serviceClass.getName();
		IServiceProviderActivationManagerOwner owner = getServiceProviderBundleActivationManagerOwner(serviceClassName);
		// No owner means no provider declared this interface, or it was unregistered.
		if (owner == null) { 
			final String pattern = Messages.getServerString("OsgiServicesManager.RequiredServiceOwnerCouldNotBeFound"); //$NON-NLS-1$
			String message = NLS.bind(pattern, serviceClass.getName(), new Object[0]);
			throw new TeamServiceRegistryException(message);
		}
		
		return owner.getService(serviceClass, serviceProperties);
	}
	
	/**
	 * 
	 * Returns the service instance for the given serviceClassName
	 * 
	 * @param serviceClassName
	 * @return object that is an instance of serviceClassName
	 * @throws TeamServiceRegistryException
	 */
	public Object getService(String serviceClassName) throws TeamServiceRegistryException {
		return getService(serviceClassName, null);
	}

	/**
	 * 
	 * Returns the service instance for the given serviceClassName
	 * 
	 * @param serviceClassName
	 * @param serviceProperties process attributes to filter results.
	 * @return object that is an instance of serviceClassName
	 * @throws TeamServiceRegistryException
	 */
	public Object getService(String serviceClassName, Filter serviceProperties) throws TeamServiceRegistryException {
		// Resolves the name to a class first, so an unregistered name fails in
		// getClassForInterface.
		Class<?> serviceInterface = getClassForInterface(serviceClassName);
		return getService(serviceInterface, serviceProperties);
	}

	/**
	 * 
	 * Returns the service instance for the given interface Class.  Does not wrap the service.
	 * 
	 * @param serviceInterface
	 * @return object that is an instance of serviceInterface
	 * @throws TeamServiceRegistryException
	 */
	public<T> T getServiceByClass(Class<T> serviceInterface) throws TeamServiceRegistryException {
		return getService(serviceInterface, null);
	}

	public ServiceConfiguration getServiceConfiguration(Class<?> serviceInterface) {
		String serviceName = serviceInterface.getName();
		return getServiceConfiguration(serviceName);
	}

	ServiceConfiguration getServiceConfiguration(IAbstractServiceElementDescriptor serviceDescriptor) {
		ConfigurationManager configurationManager = getConfigManager();
		return configurationManager.getConfiguration(serviceDescriptor);
	}

	/**
	 * Prefers a configuration registered for the interface name itself. Otherwise it falls back to
	 * the configuration of the owner providing that interface.
	 */
	public ServiceConfiguration getServiceConfiguration(String serviceClassName) {
		ConfigurationManager configurationManager = getConfigManager();
		ServiceConfiguration result = configurationManager.getConfigurationForInterface(serviceClassName);
		if (result == null){
			IServiceProviderActivationManagerOwner owner = getServiceProviderBundleActivationManagerOwner(serviceClassName);
			if (owner != null){
				result = owner.getConfiguration();
			}
		}
		return result;
	}

	public ServiceConfiguration getServiceConfigurationForImplementation(String implClassName){
		ConfigurationManager configurationManager = getConfigManager();
		return configurationManager.getConfiguration(implClassName);
	}
	
	/**
	 * Reads under the owner map's lock because the map is a plain HashMap.
	 */
	private IServiceProviderActivationManagerOwner getServiceProviderBundleActivationManagerOwner(String serviceInterfaceClassName) {
		if ( serviceInterfaceClassName == null ){
			throw new IllegalArgumentException("serviceInterfaceClassName must not be null"); //$NON-NLS-1$
		}
		IServiceProviderActivationManagerOwner result = null;
		final Map<String, IServiceProviderActivationManagerOwner> map = getServiceProviderBundleActivationManagerOwnerMap();
		synchronized (map) {
			result = map.get(serviceInterfaceClassName);
		}
		return result;
	}
	
	private Map<String, IServiceProviderActivationManagerOwner> getServiceProviderBundleActivationManagerOwnerMap() {
		return serviceProviderBundleActivationManagerOwnerMap;
	}

	/**
	 * The message is only formatted when debug logging is enabled, so callers pay nothing
	 * otherwise.
	 */
	private void logDebug(String message, String... params) {
		if ( LOGGER.isDebugEnabled() ){
			String nlsMessage = NLS.bind(message, params, new Object[0]);
			LOGGER.debug(nlsMessage);
		}
	}

	private void logError(String message) {
		LOGGER.error(message);
	}

	private void logError(String message, Exception error) {
		LOGGER.error(message, error);
	}

	/**
	 * This is the consistent method used to log errors when services are not registered.  Every method that call this
	 * method should ensure that they clean up any partial registration of the service.
	 * 
	 * @param serviceProviderElementDescriptor
	 */
	private void logFailedToRegisterServices(IServiceProviderElementDescriptor serviceProviderElementDescriptor) {
		logFailedToRegisterServices(serviceProviderElementDescriptor, null);
	}

	/**
	 * This is the consistent method used to log errors when services are not registered.  Every method that call this
	 * method should ensure that they clean up any partial registration of the service.
	 * 
	 * @param serviceProviderElementDescriptor
	 * @param error the error that caused this
	 */
	private void logFailedToRegisterServices(IServiceProviderElementDescriptor serviceProviderElementDescriptor, Exception error) {
		final String pattern = Messages.getServerString("OsgiServicesManager.FailedToRegisterServiceForDescriptor"); //$NON-NLS-1$
		String message = NLS.bind(pattern, serviceProviderElementDescriptor, new Object[0]);
		if (error == null) {
			logError(message); 
		} else {
			logError(message, error); 
		}
	}

	/**
	 * This is the consistent method used to log errors when services cannot be stopped.
	 * 
	 * @param serviceProviderElementDescriptor
	 */
	private void logFailedToUnregisterServices(IServiceProviderElementDescriptor serviceProviderElementDescriptor, Exception error) {
		final String pattern = Messages.getServerString("OsgiServicesManager.FailedToUnregisterServiceForDescriptor"); //$NON-NLS-1$
		String message = NLS.bind(pattern, serviceProviderElementDescriptor, new Object[0]);
		logError(message, error); 
		
	}
	/**
	 * @throws IOException
	 */
	public void loadProperties(String configurationURL) throws IOException  {
		ConfigurationManager configurationManager = getConfigManager();
		configurationManager.loadProperties(configurationURL);
	}

	/**
	 * If it is determined that the given descriptor has a RestResource annotation 
	 * the descriptor's service interface will be registered in a manner that makes 
	 * it addressible via the path of the resource
	 * @param descriptor
	 */
	public void register(IServiceProviderElementDescriptor descriptor) {
		// Registration order matters. Interface classes are resolved first, then the owner is
		// registered, then the owner is indexed by interface, and only then is the provider
		// started. Starting triggers callbacks that need the owner to be findable.
		if ( descriptor == null ){
			throw new IllegalArgumentException("descriptor must not be null"); //$NON-NLS-1$
		}
		logDebug("registering {0}", descriptor.getImplementationClassAttribute());		 //$NON-NLS-1$
		String resPath = null;
		// A missing implementation class is not fatal here. It only means no REST alias is
		// registered.
		try {
			Class<?> implClass = descriptor.getImplementationClass();
			if ((implClass != null) && implClass.isAnnotationPresent(RestResource.class)) {
				RestResource res = implClass.getAnnotation(RestResource.class);
				String path = res.path();
				// An empty path gives no alias. A leading slash is dropped, so "/foo" becomes the
				// alias "foo".
				if (!path.isEmpty()) {
					if (path.startsWith("/")) { //$NON-NLS-1$
						// Remove the leading slash from the path.
						path = path.substring(1);
					}
					resPath = path;
				}
			}
		} catch (ClassNotFoundException ex) {
			LOGGER.debug("Error getting implementation class " + descriptor.getImplementationClassAttribute(), ex); //$NON-NLS-1$
		}
		
		
		IProvidesElementDescriptor providesElementDescriptor = descriptor.getProvidesElementDescriptor();
		final Map<IProvidedServiceElementDescriptor, Class<?>> declaredServices;
		if (providesElementDescriptor != null){
			List<IProvidedServiceElementDescriptor> providedServiceElementDescriptors = providesElementDescriptor.getProvidedServiceElementDescriptors();
			// Sized from the number of declared services, for example 3 services give a capacity
			// of 5.
			final int size = estimateHashedCollectionSize(providedServiceElementDescriptors.size());
			declaredServices = new HashMap<>(size);
			for (Iterator<IProvidedServiceElementDescriptor> i = providedServiceElementDescriptors.iterator(); i.hasNext();) {
				IProvidedServiceElementDescriptor providedServiceElementDescriptor = i.next();
				String declaredServiceInterfaceClassName = providedServiceElementDescriptor.getInterfaceAttribute();
				Class<?> declaredServiceInterfaceClass;
					try {
						// An interface whose class cannot be loaded is logged and left out of
						// declaredServices. The provider still registers its other interfaces.
						declaredServiceInterfaceClass = providedServiceElementDescriptor.getInterfaceClass();
						declaredServices.put(providedServiceElementDescriptor, declaredServiceInterfaceClass);
						if (resPath != null) {
							// Every interface of a REST-annotated provider becomes reachable under
							// the same resource path.
							ServiceProviderRegistry.INSTANCE.addAliasForServiceName(resPath, declaredServiceInterfaceClass.getName());
						}
					} catch (ClassNotFoundException e) {
						final String pattern = Messages.getServerString("OsgiServicesManager.FailedToFindClass"); //$NON-NLS-1$
						String message = NLS.bind(pattern, declaredServiceInterfaceClassName, new Object[0]);
						logError(message, e);
					}
			}
		} else {
			// A provider with no provides element registers with no declared services.
			declaredServices = Collections.EMPTY_MAP;
		}
		try {
			// Registering an already registered descriptor returns silently. registerOwner repeats
			// the check atomically in case of a race.
			if ( getBundleActivationOwnerMap().containsKey(descriptor) ){
				return;
			}
			IBundleActivationManager bundleActivationManager = createBundleActivationManager(descriptor);
			if ( bundleActivationManager == null ){
				logFailedToRegisterServices(descriptor);
				return ;
			}
			// creating the owner is a pre-req to calling start
			// since the callback sequence is initated in start
			
			ServiceProviderActivationManagerOwner bundleActivationManagerOwner = 
				new ServiceProviderActivationManagerOwner(bundleActivationManager, descriptor, declaredServices);
			// A false return means another thread registered this descriptor first. Nothing else
			// is indexed or started in that case.
			boolean registered = registerOwner(descriptor, bundleActivationManagerOwner);
			if (registered) {
				try {
					addToServiceProviderBundleActivationManagerOwnerMap(declaredServices, bundleActivationManagerOwner);
					startServiceProvider(descriptor, bundleActivationManager, bundleActivationManagerOwner);
				} catch (Exception e) {
					unregisterOwner(descriptor);
					removeFromServiceProviderBundleActivationManagerOwnerMap(descriptor);
					throw e;
				}
			}
		} catch (Exception e) {
			logFailedToRegisterServices(descriptor, e);
			// Any failure is logged and ends registration. The exception is never passed to the
			// caller.
			return;
		}
	}
	/**
	 * Starts the provider when its start policy is early, or when it is lazy and one of its provided
	 * services was requested before, then records the imported services that could still not be acquired.
	 * 
	 * @param descriptor
	 * @param bundleActivationManager
	 * @param bundleActivationManagerOwner
	 * @throws Exception
	 */
	private void startServiceProvider(IServiceProviderElementDescriptor descriptor, IBundleActivationManager bundleActivationManager,
			ServiceProviderActivationManagerOwner bundleActivationManagerOwner) throws Exception {
		// An EARLY provider always starts. A LAZY provider starts only when one of its interfaces
		// is already listed as wanted but unacquired by another provider. A lazy provider that
		// nobody is waiting for stays stopped.
		boolean lazy = false;
		IServiceProviderElementDescriptor.StartPolicy sp = descriptor.getStartPolicy();
		if (sp == IServiceProviderElementDescriptor.StartPolicy.LAZY) {
			IProvidesElementDescriptor d = descriptor.getProvidesElementDescriptor();
			if (d != null) {
				synchronized (unacquiredServices) {
					for (IProvidedServiceElementDescriptor p : d.getProvidedServiceElementDescriptors()) {
						if (unacquiredServices.contains(p.getInterfaceAttribute())) {
							lazy = true;
							break;
						}
					}
				}
			} 
		}
		if (lazy || (sp==IServiceProviderElementDescriptor.StartPolicy.EARLY)) {
			BundleContext bundleContext = descriptor.getBundleContext();
			bundleActivationManager.start(bundleContext, bundleActivationManagerOwner);
		}
		
		// try acquiring any unacquiredServices that become available now that we've been started
		for (String unacquired : bundleActivationManager.getUnacquiredImportedServiceNames()) {
			try {
				getService(unacquired, bundleActivationManager.getImportedServiceFilter(unacquired));
			} catch (TeamServiceRegistryException ex) {
				// not available
			}
		}
		synchronized (unacquiredServices) {
			// The list is read again after the retries above, so only names that are still missing
			// are recorded.
			for (String unacquired : bundleActivationManager.getUnacquiredImportedServiceNames()) {
				unacquiredServices.add(unacquired);
			}
		}
	}
	/**
	 * @param descriptor
	 * @param bundleActivationManagerOwner 
	 * @return false if an owner was already registered for the descriptor
	 */
	public boolean registerOwner(IAbstractServiceElementDescriptor descriptor, IActivationManagerOwner bundleActivationManagerOwner) {
		// Returns false, and changes nothing, when an owner is already present for the descriptor.
		logDebug("registering owner {0}, {1}", descriptor.getImplementationClassAttribute(),  //$NON-NLS-1$
				bundleActivationManagerOwner.getImplementationClassName());		
		boolean results = true;
		
		final ConcurrentMap<IAbstractServiceElementDescriptor, IActivationManagerOwner> map = getBundleActivationOwnerMap();
		// putIfAbsent alone is atomic. The lock also makes adding the configuration part of the
		// same step, which pairs with unregisterOwner removing both together.
		synchronized (map) {
			IActivationManagerOwner oldValue = map.putIfAbsent(descriptor, bundleActivationManagerOwner);
			
			if (oldValue != null){
				results = false;
			} else {
				ConfigurationManager configManager = getConfigManager();
				configManager.addConfiguration(descriptor);
	
			}
		}
		
		return results;
	}

	/**
	 * Drops the class and owner entries for every interface the provider declared, by interface
	 * attribute. A provider without a provides element changes nothing.
	 */
	private void removeFromServiceProviderBundleActivationManagerOwnerMap(IServiceProviderElementDescriptor serviceProviderElementDescriptor) {
		IProvidesElementDescriptor providesElementDescriptor = serviceProviderElementDescriptor.getProvidesElementDescriptor();
		if (providesElementDescriptor == null){
			return;
		}
		List<IProvidedServiceElementDescriptor> providedServiceElementDescriptors = providesElementDescriptor.getProvidedServiceElementDescriptors();
		Map<String, IServiceProviderActivationManagerOwner> map = getServiceProviderBundleActivationManagerOwnerMap();
		synchronized (map) {
			for (Iterator<IProvidedServiceElementDescriptor> i = providedServiceElementDescriptors.iterator(); i.hasNext();) {
				IProvidedServiceElementDescriptor providedServiceElementDescriptor = i.next();
				Map<String, Class<?>> interfaceNameToClassMap = getInterfaceNameToClass();
				String serviceInterfaceClassName = providedServiceElementDescriptor.getInterfaceAttribute();
				interfaceNameToClassMap.remove(serviceInterfaceClassName);
				map.remove(serviceInterfaceClassName);
			}
		}
	}

	private void setBundleActivationOwnerMap(ConcurrentMap<IAbstractServiceElementDescriptor, IActivationManagerOwner> bundleActivationOwnerMap) {
		this.bundleActivationOwnerMap = bundleActivationOwnerMap;
	}

	private void setInterfaceNameToClass(Map<String, Class<?>> interfaceNameToClass) {
		this.interfaceNameToClass = interfaceNameToClass;
	}

	private void setInterfaceNameToWrapperFactory(Map<String, IServiceProviderWrapperFactory<?>> interfaceNameToWrapperFactory) {
		this.interfaceNameToWrapperFactory = interfaceNameToWrapperFactory;
	}

	/**
	 * Adds the string valued properties to the properties of the provided service.
	 * 
	 * @param providedServiceElementDescriptor
	 * @param properties
	 */
	private void setRegisteredServiceProperties(IProvidedServiceElementDescriptor providedServiceElementDescriptor, Dictionary<String, String> properties) {
			// Only String values are copied into the descriptor. Entries whose values are other
			// types are skipped.
			IPropertiesElementDescriptor propertiesElementDescriptor = providedServiceElementDescriptor.getPropertiesElementDescriptor();
			Enumeration<String> propertyNames = properties.keys();
			while(propertyNames.hasMoreElements())
			{
				final String name = propertyNames.nextElement();
				Object object = properties.get(name);
				boolean isString = object instanceof String;
				if (!isString) continue;
				final String value = (String)object;
				final IPropertyElementDescriptor propertyElementDescriptor = 
					createPropertyElementDescriptor(name, value);
				propertiesElementDescriptor.add(propertyElementDescriptor);
			}
	}

	/**
	 * Updates the exported properties of a service interface so that they may be changed
	 * after the bundle activation occurs.
	 * 
	 * @param interfaceClassName the service interface
	 * @param implementationClassName the implementation class of the service provider
	 * @param properties the properties to set
	 */
	public void setRegisteredServiceProperties(String interfaceClassName, String implementationClassName, Dictionary<String, String> properties ) {
		// While the properties are updated, owners that activate leave the registration of their
		// exports to endServicePropertiesUpdate.
		SERVICE_PROPERTIES_UPDATES.incrementAndGet();
		try {
		
		// the implementation class name may not belong to a service provider, so exit early in that case
		IServiceProviderElementDescriptor serviceProviderElementDescriptor = serviceProviderRegistry.getServiceProviderElementDescriptor(implementationClassName);
		// An implementation class that is not a service provider is ignored.
		if (serviceProviderElementDescriptor == null) {
			return;
		}

		IActivationManagerOwner bundleActivationManagerOwner = getBundleActivationOwnerMap().get(serviceProviderElementDescriptor);
		// A running provider gets its exported properties updated. The descriptor is updated below
		// in either case.
		if (bundleActivationManagerOwner != null) {
			// an owner exists so update its exported service properties
			IBundleActivationManager bundleActivationManager = bundleActivationManagerOwner.getBundleActivationManager();
			bundleActivationManager.setExportedServiceProperties(interfaceClassName, properties);
		}


		IProvidesElementDescriptor providesElementDescriptor = serviceProviderElementDescriptor.getProvidesElementDescriptor();
		IProvidedServiceElementDescriptor providedServiceElementDescriptor = providesElementDescriptor.getProvidedServiceElementDescriptors(interfaceClassName);
		// An interface not provided by this provider leaves the descriptor untouched.
		if (providedServiceElementDescriptor == null) {
			return;
		}

		setRegisteredServiceProperties(providedServiceElementDescriptor, properties);
		} finally {
			endServicePropertiesUpdate();
		}
	}

	private static final java.util.concurrent.atomic.AtomicInteger SERVICE_PROPERTIES_UPDATES = new java.util.concurrent.atomic.AtomicInteger();

	private static final List<AbstractActivationManagerOwner<?>> PENDING_OWNER_ACTIVATIONS = new ArrayList<AbstractActivationManagerOwner<?>>();

	/**
	 * @return whether service properties are being updated; owners activated meanwhile register
	 *         their exports when the update is over
	 */
	static boolean servicePropertiesUpdateInProgress() {
		return SERVICE_PROPERTIES_UPDATES.get() > 0;
	}

	/**
	 * Has the owner's exports registered once no update of service properties is in progress.
	 */
	static void addPendingOwnerActivation(AbstractActivationManagerOwner<?> owner) {
		synchronized (PENDING_OWNER_ACTIVATIONS) {
			if (!PENDING_OWNER_ACTIVATIONS.contains(owner)) {
				PENDING_OWNER_ACTIVATIONS.add(owner);
			}
		}
		if (!servicePropertiesUpdateInProgress()) {
			activatePendingOwners();
		}
	}

	private static void endServicePropertiesUpdate() {
		if (SERVICE_PROPERTIES_UPDATES.decrementAndGet() == 0) {
			activatePendingOwners();
		}
	}

	// An activated owner registers its pending exports when it is activated again.
	private static void activatePendingOwners() {
		List<AbstractActivationManagerOwner<?>> owners;
		synchronized (PENDING_OWNER_ACTIVATIONS) {
			owners = new ArrayList<AbstractActivationManagerOwner<?>>(PENDING_OWNER_ACTIVATIONS);
			PENDING_OWNER_ACTIVATIONS.clear();
		}
		for (AbstractActivationManagerOwner<?> owner : owners) {
			owner.activate();
		}
	}

	private void setServiceProviderBundleActivationManagerOwnerMap(Map<String, IServiceProviderActivationManagerOwner> serviceProviderBundleActivationManagerOwnerMap) {
		this.serviceProviderBundleActivationManagerOwnerMap = serviceProviderBundleActivationManagerOwnerMap;
	}

	public void unregister(IServiceProviderElementDescriptor serviceProviderElementDescriptor) {
		if ( serviceProviderElementDescriptor == null ){
			throw new IllegalArgumentException("descriptor must not be null"); //$NON-NLS-1$
		}
		// The owner is removed even when stop throws. The failure is then logged, and interface
		// entries are removed afterwards either way.
		try {
			IActivationManagerOwner bundleActivationOwner = getBundleActivationOwner(serviceProviderElementDescriptor);
			// Unregistering twice, or never having registered, is a no-op.
			if ( bundleActivationOwner == null ){
				// not registered, or already unregistered
				return ;
			}
			// This try finally is important in the case that the IBundleActivationManager.stop method fails
			// 1) try stopping the bundle
			// 2) Ensure that the bundle is removed from this registry.
			try {
				IBundleActivationManager bundleActivationManager = bundleActivationOwner.getBundleActivationManager();
				bundleActivationManager.stop();
			} finally {
				unregisterOwner(serviceProviderElementDescriptor);
			}
			
		} catch (Exception e) {
			logFailedToUnregisterServices(serviceProviderElementDescriptor, e);
		}
		// Runs after the catch, so interface mappings are cleared even when stopping failed.
		removeFromServiceProviderBundleActivationManagerOwnerMap(serviceProviderElementDescriptor);

		logDebug("unregistered {0}", serviceProviderElementDescriptor.getImplementationClassAttribute());		 //$NON-NLS-1$
	}

	/**
	 * Removes the owner registered for the descriptor together with its configuration.
	 * 
	 * @param descriptor that points to request an activated service
	 */
	public void unregisterOwner(IAbstractServiceElementDescriptor descriptor) {
		// Removing the owner and its configuration share one lock, so registerOwner never sees one
		// without the other.
		final Map<IAbstractServiceElementDescriptor, IActivationManagerOwner> map = getBundleActivationOwnerMap();
		synchronized (map) {
			Object value = map.remove(descriptor);
			if (value == null){
				return;
			}
			
			ConfigurationManager configManager = getConfigManager();
			configManager.removeConfiguration(descriptor);
		}
		logDebug("unregistered owner {0}", descriptor.getImplementationClassAttribute());		 //$NON-NLS-1$
	}

	/**
	 * No consuming service exists for remote calls, so REMOTE_ID stands in as the component id.
	 */
	public Object getServiceForRemoteAccess(String interfaceClassName) throws TeamServiceRegistryException {
		Object service = getService(interfaceClassName, null);
        return doWrapService(interfaceClassName, service, null, REMOTE_ID);
	}

	/**
	 * 
	 * This method wraps the serviceInstance with a Service Provider wrapper.  The wrapper can be configured
	 * in the serviceProvider extension point entry.
	 * 
	 * @param serviceInterfaceName
	 * @param serviceInstance
	 * @param forService the service that consumes the wrapped service; its component id must be known.
	 * @return the wrapped service, or serviceInstance if no wrapper factory is registered
	 */
	public Object wrapService(String serviceInterfaceName, Object serviceInstance, IService forService) {
		// All three arguments are required, and the consumer must have a component id before any
		// factory is consulted.
		if ( serviceInterfaceName == null ){
			throw new IllegalArgumentException("serviceInterfaceName must not be null"); //$NON-NLS-1$
		}
		if ( serviceInstance == null ){
			throw new IllegalArgumentException(NLS.bind("serviceInstance for interface name \"{0}\" must not be null", //$NON-NLS-1$
					serviceInterfaceName, new Object[0]));
		}
		if ( forService == null ){
			throw new IllegalArgumentException("forService must not be null"); //$NON-NLS-1$
		}
		checkComponentIdForWrappedServiceIsNotNull(serviceInterfaceName, forService);
		String serviceComponentId = forService.getComponentId();
		return doWrapService(serviceInterfaceName, serviceInstance, forService, serviceComponentId);
	}

	/**
	 * Collects the dependent services in the given target map.  The dependent services are those
	 * used by forService which are managed by this service.
	 * @param forService
	 * @param allDependencies where allDependencies are collected
	 */
	private void collectAllDependentServices(IService forService, Map<String, Object> allDependencies) {
		// Shared across all of the consumer's interfaces, so a dependency reached through two
		// interfaces is only walked once.
		Set<String> processedInterfaces = new HashSet<>();
		Class<?>[] interfaces = forService.getClass().getInterfaces();
		for (Class<?> interf : interfaces) {
			String interfaceClassName = interf.getName();
			collectAllDependentServices(interfaceClassName, processedInterfaces, allDependencies);
		}
	}

	
	/**
	 * Collects the dependant services for the given source interface
	 * 
	 * dependancies should not be null
	 * @param interfaceClassName
	 * @param processedInterfaces
	 */
	private void collectAllDependentServices(String interfaceClassName, Set<String> processedInterfaces, Map<String, Object> allDependencies) {
		// Recursive walk over prerequisite services. An interface is marked processed only after
		// its dependencies are found, which also stops cycles. Unmanaged or not yet activated
		// interfaces are skipped without being marked.
		if ( processedInterfaces.contains(interfaceClassName)){
			return;
		}
		final Map<String, Object> interfaceDependencies;
		try {
			interfaceDependencies = getPrerequisiteServices(interfaceClassName);
		} catch (ServiceInterfaceNotManaged e){
			// consumers of a service might not be managed by this service
			return ;
		} catch (ServiceNotActivatedException e) {
			// it is not an error if the requested service is not activated at this point
			return ;
		}
		allDependencies.putAll(interfaceDependencies);
		processedInterfaces.add(interfaceClassName);
		
		Set<String> keySet = interfaceDependencies.keySet();
		for (Iterator<String> i = keySet.iterator(); i.hasNext();) {
			String dependentInterface = i.next();
			collectAllDependentServices(dependentInterface, processedInterfaces, allDependencies);
		}
	}

	/**
	 * Without a registered factory the instance is returned unchanged. With one, the interface
	 * must have an owner, or ServiceInterfaceNotManaged is thrown.
	 */
	private Object doWrapService(String serviceInterfaceName, Object serviceInstance, IService forService, String serviceComponentId) {
		final Map<String, IServiceProviderWrapperFactory<?>> map = getInterfaceNameToWrapperFactory();
		final IServiceProviderWrapperFactory serviceProviderWrapperFactory;
		synchronized (getServiceProviderBundleActivationManagerOwnerMap()) {
			serviceProviderWrapperFactory = map.get(serviceInterfaceName);
		}
		if ( serviceProviderWrapperFactory == null ){
			return serviceInstance;
		}
		
		final Map<String, Object> prerequisiteServices = getPrerequisiteServices(serviceInterfaceName);
		final Object result;
		// The richer factory form also receives the consumer and its whole dependency tree. Remote
		// access has no consumer, so it always uses the simpler form.
		if(forService != null && serviceProviderWrapperFactory instanceof IServiceProviderWrapperFactory2) {
			Map<String, Object> targetPrerequisiteServices = new HashMap<>();
			collectAllDependentServices(forService, targetPrerequisiteServices);
			result = ((IServiceProviderWrapperFactory2)serviceProviderWrapperFactory).createWrappedService(serviceInstance, 
					prerequisiteServices, 
					forService, 
					targetPrerequisiteServices);
		} else {
			result = serviceProviderWrapperFactory.createWrappedService(serviceInstance, prerequisiteServices, serviceComponentId);
		}
		return result;
	}

	/**
	 * Runs the given runnable with the given dependancies
	 * 
	 * @param <E> the return value
	 * @param descriptor help find the correct bundle activation owner
	 * @param action the action to run
	 * @return any value returned by the runnable.run method.
	 */
	<E> E withServiceDependencies(IAbstractServiceElementDescriptor descriptor, RunnableWithServiceDependencies<E> action){
		// Fails with IllegalStateException when the descriptor has no registered owner.
		final IActivationManagerOwner abstractActivationManagerOwner = getBundleActivationOwner(descriptor);
		if (abstractActivationManagerOwner == null){
			throw new IllegalStateException(NLS.bind("The AbstractActivationManagerOwner for the IAbstractServiceElementDescriptor with implementation class {0} could not be found", //$NON-NLS-1$
					descriptor.getImplementationClassAttribute(), new Object[0]));
		}
		return abstractActivationManagerOwner.withServiceDependencies(action);
	}

	/**
	 * This method does not check to see if a lock is already held.
	 * 
	 * @param implementationClassName of the service that thet dependent services should be fetched for
	 */
	public void releaseOptionalSerivcesReadLock(String implementationClassName) {
		// Silently ignored for implementations that are not service providers. Callers must pair
		// this with acquireOptionalSerivcesReadLock.
		IServiceProviderElementDescriptor serviceProviderElementDescriptor = serviceProviderRegistry.getServiceProviderElementDescriptor(implementationClassName);
		if (serviceProviderElementDescriptor == null) {
			return;
		}
		
		final IActivationManagerOwner activationManagerOwner = getBundleActivationOwnerMap().get(serviceProviderElementDescriptor);
		activationManagerOwner.releaseOptionalServicesReadLock();
		
	}
	
	/**
	 * This method does not check to see if a lock is already held.
	 * 
	 * @param implementationClassName of the service that thet dependent services should be fetched for
	 */
	public void acquireOptionalSerivcesReadLock(String implementationClassName) {
		// Silently ignored for implementations that are not service providers. Each acquire must
		// be matched by a release for the same implementation class.
		IServiceProviderElementDescriptor serviceProviderElementDescriptor = serviceProviderRegistry.getServiceProviderElementDescriptor(implementationClassName);
		if (serviceProviderElementDescriptor == null) {
			return;
		}
		
		final IActivationManagerOwner activationManagerOwner = getBundleActivationOwnerMap().get(serviceProviderElementDescriptor);
		activationManagerOwner.acquireOptionalServicesReadLock();
		
	}
	
	/**
	 * Brings the service configuration up to date.
	 * 
	 * @throws TeamServiceRegistryException if a configuration property fails
	 */
	public void ensureConfigIsUpToDate() throws TeamServiceRegistryException{
		// Configuration failures are rethrown as TeamServiceRegistryException, so callers handle a
		// single exception type.
		try {
			configManager.ensureUpToDate();
		} catch (ConfigurationPropertyException e) {
			throw new TeamServiceRegistryException(e);
		}
	}
	
	/**
	 * Receives the dependencies mapped by service name.
	 */
	interface RunnableWithServiceDependencies<E> {
		E run(Map<String, Object> serviceName2Service);
	}

	/**
	 * Thrown when a service interface is not managed by this manager.
	 */
	class ServiceInterfaceNotManaged extends IllegalArgumentException {
		private static final long serialVersionUID = 8224721634234794289L;

		public ServiceInterfaceNotManaged(String s) {
			super(s);
		}
	}
	
	/**
	 * These hold the same message keys as the literals used in the methods above.
	 */
	private static final String NLS_CLASS_WAS_NOT_REGISTERED = "OsgiServicesManager.ServiceClassWasNotRegistered";
	private static final String NLS_FAILED_TO_CREATE_WRAPPER_FACTORY = "OsgiServicesManager.FailedToCreateWrapperFactory";
	private static final String NLS_FAILED_TO_FIND_CLASS = "OsgiServicesManager.FailedToFindClass";
	private static final String NLS_FAILED_TO_REGISTER_SERVICE_FOR_DESCRIPTOR = "OsgiServicesManager.FailedToRegisterServiceForDescriptor";
	private static final String NLS_FAILED_TO_UNREGISTER_SERVICE_FOR_DESCRIPTOR = "OsgiServicesManager.FailedToUnregisterServiceForDescriptor";
	private static final String NLS_REQUIRED_SERVICE_OWNER_COULD_NOT_BE_FOUND = "OsgiServicesManager.RequiredServiceOwnerCouldNotBeFound";
	
}
