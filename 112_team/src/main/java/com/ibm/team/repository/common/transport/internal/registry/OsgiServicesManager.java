package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.IServiceProviderWrapperFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.eclipse.soda.sat.core.util.FactoryUtility;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;

/**
 * A singleton class representing a registry for control of OSGi services.
 */
public class OsgiServicesManager {

	/**
	 * Callback run by withServiceDependencies with the owner's prerequisite services, keyed by
	 * service interface class name.
	 */
	interface RunnableWithServiceDependencies<E> {
		/** 
		 * Process in the context of the prerequisite services that this service has.
		 * @param prerequisiteServices map linking serviceInterfaceClassName
		 * to an OSGi service instance
		 * @return the result of the processing
		 */
		E run(Map<String, Object> prerequisiteServices);
	}
	
    private static final String NLS_CLASS_WAS_NOT_REGISTERED = "OsgiServicesManager.ServiceClassWasNotRegistered"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_CREATE_WRAPPER_FACTORY = "OsgiServicesManager.FailedToCreateWrapperFactory"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_FIND_CLASS = "OsgiServicesManager.FailedToFindClass"; //$NON-NLS-1$
	
	private static final String NLS_FAILED_TO_REGISTER_SERVICE_FOR_DESCRIPTOR = "OsgiServicesManager.FailedToRegisterServiceForDescriptor"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_UNREGISTER_SERVICE_FOR_DESCRIPTOR = "OsgiServicesManager.FailedToUnregisterServiceForDescriptor"; //$NON-NLS-1$
    private static final String NLS_REQUIRED_SERVICE_OWNER_COULD_NOT_BE_FOUND = "OsgiServicesManager.RequiredServiceOwnerCouldNotBeFound"; //$NON-NLS-1$

    private static final String COMPONENTS_EXTENSION_POINT_ID = "com.ibm.team.repository.common.components"; //$NON-NLS-1$
    
	//The logger used to report any errors or warnings reported in this service manager registry
	private static final Log LOGGER = LogFactory.getLog(OsgiServicesManager.class);
	
	//The single instance of the OsgiServicesManager
	public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();

	/**
	 * The component id for remote services
	 */
	public static final String REMOTE_ID = "_REMOTE_SERVICE_REQUEST"; //$NON-NLS-1$
	
	//A map of IAbstractServiceElementDescriptor objects to the instance of
	//the AbstractActivationManagerOwner for the service provided by
	//the bundle represented by the descriptor
	//
	//Registration and unregistration lock on this map.
	private ConcurrentMap<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>> bundleActivationOwnerMap;
	
	//A map of the name of the service interface class to the instances of
	//the ServiceProviderActivationManagerOwner for the service provided by
	//the bundle containing the service instance.
	//
	// Since this is HashMap, Access to it and to the map stored in
	// interfaceNameToClass must be protected by locking the serviceProviderBundleActivationManagerOwnerMap
	private Map<String, ServiceProviderActivationManagerOwner> serviceProviderBundleActivationManagerOwnerMap;
	
	//A map of the name of the service interface class for this service to the 
	//class object obtained through this class definition.
	//
	// Since this is HashMap, Access to it must be protected by locking the serviceProviderBundleActivationManagerOwnerMap
	private Map<String, Class<?>> interfaceNameToClass;
	
	//A map of the name of the service interface class for this service to the 
	//wrapper factory registered for that interface
	private Map<String, IServiceProviderWrapperFactory<?>> interfaceNameToWrapperFactory;
	
	private ConfigurationManager configManager;
	
	//Private constructor called once before the instance can be used.
	private OsgiServicesManager() {
		int size;
		
		//Primitive allocation of the various maps in this class

		size = estimateHashedCollectionSize(75);
		
		setBundleActivationOwnerMap(new ConcurrentHashMap(size));
		setServiceProviderBundleActivationManagerOwnerMap(new HashMap(size));
		// The configuration manager is bound to ServiceProviderRegistry.INSTANCE for the lifetime
		// of this singleton.
		setConfigManager(new ConfigurationManager(ServiceProviderRegistry.INSTANCE));
		
		//The maps below can be much smaller than the previously allocated maps
		size = estimateHashedCollectionSize(7);
		setInterfaceNameToWrapperFactory(new HashMap(size));
	    size = estimateHashedCollectionSize(75);
	    setInterfaceNameToClass(new HashMap(size));
	}
	
	private void addToServiceProviderBundleActivationManagerOwnerMap(Map<IProvidedServiceElementDescriptor, Class<?>> providedServices, ServiceProviderActivationManagerOwner owner) {
		Map<String, ServiceProviderActivationManagerOwner> map; 

		map = getServiceProviderBundleActivationManagerOwnerMap();
        // Both lookup maps are plain HashMaps. Every read and write of them takes this one lock.
        synchronized (map) {
        	for (Map.Entry<IProvidedServiceElementDescriptor, Class<?>> entry : providedServices.entrySet()) {
        		IProvidedServiceElementDescriptor providedServiceElementDescriptor;
                Class<?> serviceInterfaceClass;
                String serviceInterfaceClassName;
        		
				providedServiceElementDescriptor = entry.getKey();
				serviceInterfaceClass = entry.getValue();
				serviceInterfaceClassName = providedServiceElementDescriptor.getInterfaceAttribute();
				// Entries with a null class are kept out of both lookup maps, but their wrapper
				// factory is still recorded below.
				if (serviceInterfaceClass != null) {
					Map<String, Class<?>> interfaceNameToClass;
					String name;
					
					interfaceNameToClass = getInterfaceNameToClass();
					// The class map is keyed by the descriptor's interface attribute, while the
					// owner map below is keyed by the loaded class's own name.
					interfaceNameToClass.put(serviceInterfaceClassName, serviceInterfaceClass);
					name = serviceInterfaceClass.getName();
					map.put(name, owner);
				}
				
				//If there is a wrapper factory associated with this interface then store a tuple of the interface name to wrapper factory instance 
				try {
					IServiceProviderWrapperFactory wrapperFactory;
					
					wrapperFactory = providedServiceElementDescriptor.getWrapperFactory();
					if (wrapperFactory != null) {
						Map<String, IServiceProviderWrapperFactory<?>> interfaceNameToWrapperFactory;
						
						interfaceNameToWrapperFactory = getInterfaceNameToWrapperFactory();
						interfaceNameToWrapperFactory.put(serviceInterfaceClassName, wrapperFactory);
					}
				} catch (CoreException exception) {
					String factoryClassName;
					String pattern;
					String message;
					
					//An exception occurred while loading the wrapper factory class, log this specific failure
					factoryClassName = providedServiceElementDescriptor.getWrapperFactoryClassAttribute();
					pattern = Messages.getServerString(NLS_FAILED_TO_CREATE_WRAPPER_FACTORY);
					message = NLS.bind(pattern, factoryClassName, new Object[]{serviceInterfaceClassName});
					logError(message, exception);
				}
 			}
        }
	}

	/**
	 * Throws IllegalArgumentException naming the interface and the implementation class when the
	 * component id is null. Otherwise it returns without effect.
	 */
	private void checkComponentIdForWrappedServiceIsNotNull(String serviceInterfaceName, IService forService) {
		String componentId;
		
		componentId = forService.getComponentId();
		if (componentId != null) {
			return;
		}
		
		//Component id is null, report an error
		{
			String pattern;
			Class<?> forServiceClass;
			String forServiceClassName;
			String error;
			
			pattern = "Unable to wrap the service \"{0}\" because the component id of service implementation, \"{1}\", is not known."; //$NON-NLS-1$
			forServiceClass = forService.getClass();
			forServiceClassName = forServiceClass.getName();
			error = NLS.bind(pattern, serviceInterfaceName, new Object[]{forServiceClassName});
			throw new IllegalArgumentException(error);
		}
	}

	/**
	 * Returns false, after logging, when the descriptor's component id has no matching components
	 * extension.
	 */
	private boolean checkComponentIdIsValid(IServiceProviderElementDescriptor descriptor) {
		String componentId;
		boolean componentExists;
		
		componentId = descriptor.getComponentIdAttribute();
		componentExists = ComponentRegistry.INSTANCE.isComponent(componentId);
		if (componentExists) {
			return true;
		}
		
		//There is no registered component for this descriptor
		{
			String bundleSymbolicName;
			String pattern;
			String message;
			
			bundleSymbolicName = descriptor.getBundleSymbolicName();
			pattern = "The bundle \"{0}\" has specified in a <{1}> extension with a component id of \"{2}\" that is unrecognized.  Check for a matching \"{3}\" extension."; //$NON-NLS-1$
			message = NLS.bind(pattern, bundleSymbolicName, new Object[]{"serviceProvider", componentId, COMPONENTS_EXTENSION_POINT_ID}); //$NON-NLS-1$
			logError(message);
			return false;
		}
	}

	private IBundleActivationManager createBundleActivationManager(IServiceProviderElementDescriptor descriptor) throws Exception {
		boolean valid;
        FactoryUtility factory;
        String id;
        IBundleActivationManager manager;

        // An unknown component id is logged here, and null is returned so that register logs a
        // failure and stops.
        valid = checkComponentIdIsValid(descriptor);
		if (!valid) {
			return null;
		}
		
		factory = FactoryUtility.getInstance();
		id = createBundleActivationManagerId(descriptor);
		manager = factory.createBundleActivationManager(id);
		return manager;
	}
	
	private String createBundleActivationManagerId(IServiceProviderElementDescriptor descriptor) {
		String bundleSymbolicName;
		String implementationClassAttribute;
		String id;

		bundleSymbolicName = descriptor.getBundleSymbolicName();
		implementationClassAttribute = descriptor.getImplementationClassAttribute();
		// The id has the form "bundleSymbolicName:implementationClass". String.valueOf turns a
		// null symbolic name into the text "null" instead of throwing.
		id = new StringBuilder(String.valueOf(bundleSymbolicName)).append(':').append(implementationClassAttribute).toString();
		return id;
	}
	
	public ServiceConfigurationUpdate createConfigurationUpdate(boolean persistChanges) {
		return new ServiceConfigurationUpdate(this, configManager, persistChanges, configManager.getContextConfigurationUrl());
	}

	private IPropertyElementDescriptor createPropertyElementDescriptor(final String name, final String value) {
		IPropertyElementDescriptor descriptor;
		
		descriptor = new IPropertyElementDescriptor() {
			
			public String getNameAttribute() {
				return name;
			}

			public String getValueAttribute() {
				return value;
			}
			
		};
		
		return descriptor;
	}
	
	private int estimateHashedCollectionSize(int capacity) {
		int size;
		
		if (capacity <= 0) {
			return 0;
		}
		
		// Sized so the map stays under the default 0.75 load factor without rehashing. For
		// example, 75 gives 75*4/3+1 = 101 and 7 gives 10. Zero or a negative capacity returns 0.
		size = (capacity * 4) / 3 + 1;
		return size;
	}
	
    AbstractActivationManagerOwner<?> getBundleActivationOwner(
	    IAbstractServiceElementDescriptor descriptor) {
		return (AbstractActivationManagerOwner<?>) getBundleActivationOwnerMap().get(descriptor);
	}

    private ConcurrentMap<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>> getBundleActivationOwnerMap() {
		return bundleActivationOwnerMap;
	}

	public Class<?> getClassForInterface(String interfaceName) throws TeamServiceRegistryException {
		Map<String, ServiceProviderActivationManagerOwner> map; 

		map = getServiceProviderBundleActivationManagerOwnerMap();
        synchronized (map) {
        	Map<String, Class<?>> interfaceNameToClass;
        	Class<?> clazz;
        	
        	interfaceNameToClass = getInterfaceNameToClass();
        	clazz = interfaceNameToClass.get(interfaceName);
        	// An unregistered interface name is reported as a checked TeamServiceRegistryException
        	// rather than a null result.
        	if (clazz == null) {
        		String pattern;
        		String message;
        		TeamServiceRegistryException error;
        		
        		pattern = Messages.getServerString(NLS_CLASS_WAS_NOT_REGISTERED);
        		message = NLS.bind(pattern, interfaceName, new Object[0]);
        		error = new TeamServiceRegistryException(message);
        		throw error;
        	}
            return clazz;
        }
	}
	
	private ConfigurationManager getConfigManager() {
		return this.configManager;
	}

	private Map<String, Class<?>> getInterfaceNameToClass() {
		return this.interfaceNameToClass;
	}

	private Map<String, IServiceProviderWrapperFactory<?>> getInterfaceNameToWrapperFactory() {
		return interfaceNameToWrapperFactory;
	}

	private Map<String, Object> getPrerequisiteServices(String serviceInterfaceName) {
		Map<String, Object> prerequisiteServices;
		AbstractActivationManagerOwner<?> owner;
		
		owner = getServiceProviderBundleActivationManagerOwner(serviceInterfaceName);
		if (owner == null) {
			return Collections.emptyMap();
		}
		prerequisiteServices = owner.getPrerequisiteServices();
		return prerequisiteServices;
	}

	public List<Class<?>> getRegisteredServiceInterfaceClasses() {
		Map<String, ServiceProviderActivationManagerOwner> map;
		List<Class<?>> names;

		map = getServiceProviderBundleActivationManagerOwnerMap();
        synchronized (map) {
        	Map<String, Class<?>> interfaceNameToClass;
        	Collection<Class<?>> values;
        		        
        	interfaceNameToClass = getInterfaceNameToClass();
        	values = interfaceNameToClass.values();
        	// The values are copied inside the lock, so the caller can iterate the returned list
        	// without holding it.
        	names = new ArrayList<Class<?>>(values.size());
        	names.addAll(values);
	        return names;
        }
	}
	
	public <T> T getService(Class<T> serviceClass, Filter filter) throws TeamServiceRegistryException {
		String serviceClassName;
		ServiceProviderActivationManagerOwner owner;
		
		// A null class is rejected up front, before any lookup takes place.
		if (serviceClass == null) {
			throw new IllegalArgumentException("serviceClass must not be null"); //$NON-NLS-1$
		}
		
		serviceClassName = serviceClass.getName();
		owner = getServiceProviderBundleActivationManagerOwner(serviceClassName);
		// No owner for the class name means no provider registered that interface. This throws
		// TeamServiceRegistryException rather than returning null.
		if (owner == null) {
			String pattern;
			String name;
			String message;
			TeamServiceRegistryException error;
			
			pattern = Messages.getServerString(NLS_REQUIRED_SERVICE_OWNER_COULD_NOT_BE_FOUND);
			name = serviceClass.getName();
			message = NLS.bind(pattern, name, new Object[0]);
			error = new TeamServiceRegistryException(message);
			throw error;
		}

		return owner.getService(serviceClass, filter);
	}
	
	public Object getService(String name) throws TeamServiceRegistryException {
		return getService(name, null);
	}

	public Object getService(String name, Filter filter) throws TeamServiceRegistryException {
		Class<?> serviceClass;
		
		// Throws before lookup if the name was never registered as an interface class.
		serviceClass = getClassForInterface(name);
		return getService(serviceClass, filter);
	}
	
	public <T> T getServiceByClass(Class<T> serviceClass) throws TeamServiceRegistryException {
		return getService(serviceClass, null);
	}
	
	public ServiceConfiguration getServiceConfiguration(Class<?> serviceInterfaceClass) {
		String name;
		ServiceConfiguration configuration;
		
		name = serviceInterfaceClass.getName();
		configuration = getServiceConfiguration(name);
		return configuration;
	}
	
	ServiceConfiguration getServiceConfiguration(
		    IAbstractServiceElementDescriptor serviceElementDescriptor) {
		ConfigurationManager manager;
        ServiceConfiguration configuration;
		
		manager = getConfigManager();
		configuration = manager.getConfiguration(serviceElementDescriptor);
		return configuration;
	}
	
	public ServiceConfiguration getServiceConfiguration(String serviceInterfaceClassName) {
		ConfigurationManager manager;
        ServiceConfiguration configuration;
		
		manager = getConfigManager();
		configuration = manager.getConfigurationForInterface(serviceInterfaceClassName);
		// Falls back to the providing owner's configuration when the configuration manager has
		// none for the interface.
		if (configuration == null) {
			ServiceProviderActivationManagerOwner owner;
			
			owner = getServiceProviderBundleActivationManagerOwner(serviceInterfaceClassName);
			if (owner != null) {
				configuration = owner.getConfiguration();
			}
		}
		return configuration;
	}
	
	public ServiceConfiguration getServiceConfigurationForImplementation(String serviceImplementationClassName) {
		ConfigurationManager manager;
        ServiceConfiguration configuration;
		
		manager = getConfigManager();
		configuration = manager.getConfiguration(serviceImplementationClassName);
		return configuration;
	}
	
	private ServiceProviderActivationManagerOwner getServiceProviderBundleActivationManagerOwner(String serviceInterfaceClassName) {
	    Map<String, ServiceProviderActivationManagerOwner> map;
	    ServiceProviderActivationManagerOwner owner; 
    
		// Null keys are rejected before the map is touched.
		if (serviceInterfaceClassName == null) {
	        throw new IllegalArgumentException("serviceInterfaceClassName must not be null"); //$NON-NLS-1$
	    }

		map = getServiceProviderBundleActivationManagerOwnerMap();
	    synchronized (map) {
	        owner = map.get(serviceInterfaceClassName);
			return owner;
	    }
    }

	private Map<String, ServiceProviderActivationManagerOwner> getServiceProviderBundleActivationManagerOwnerMap() {
		return this.serviceProviderBundleActivationManagerOwnerMap;
	}

	private void logError(String message) {
		LOGGER.error(message);
	}
	
	private void logError(String message, Exception exception) {
		LOGGER.error(message, exception);
	}
	
	private void logFailedToRegisterServices(IServiceProviderElementDescriptor descriptor) {
		logFailedToRegisterServices(descriptor, null);
	}

	private void logFailedToRegisterServices(IServiceProviderElementDescriptor descriptor, Exception exception) {
		String pattern;
		String message;
		
		//Construct a message notifying the logger that a particular bundle failed to load its
		//services
		pattern = Messages.getServerString(NLS_FAILED_TO_REGISTER_SERVICE_FOR_DESCRIPTOR);
		message = NLS.bind(pattern, descriptor, new Object[0]);
		// A failure detected without an exception, such as an invalid component id, is logged
		// without a stack trace.
		if (exception == null) {
			logError(message);
		} else {
			logError(message, exception);
		}
	}
	
	private void logFailedToUnregisterServices(IServiceProviderElementDescriptor descriptor, Exception exception) {
		String pattern;
		String message;
		
		//Construct a message notifying the logger that a particular bundle failed to stop its 
		//services
		pattern = Messages.getServerString(NLS_FAILED_TO_UNREGISTER_SERVICE_FOR_DESCRIPTOR);
		message = NLS.bind(pattern, descriptor, new Object[0]);
		logError(message, exception);
	}
		
	public void loadProperties(String url) throws IOException {
		ConfigurationManager manager;
	
		manager = getConfigManager();
		manager.loadProperties(url);
	}

	/**
	 * Register the service as described in descriptor.  This involves creating a new owner for the bundle
	 * containing the service instance, creating the service bundle activation manager, and add the details of
	 * the service to the registry's maps.
	 * @param descriptor the service descriptor to be registered
	 */
	public void register(IServiceProviderElementDescriptor descriptor) {
		if (descriptor == null) {
			throw new IllegalArgumentException("descriptor must not be null"); //$NON-NLS-1$
		}
		
		//Load the service interface classes.  When a class is not found, log the error and
		//continue with the next one.  Results are kept in a map
		//that maps the IProvidedServiceElementDescriptor to the interface classes.
		{
			IProvidesElementDescriptor providesElementDescriptor;
			ServiceProviderActivationManagerOwner owner;
			Map<IProvidedServiceElementDescriptor, Class<?>> providedServices;

			owner = null;
			providesElementDescriptor = descriptor.getProvidesElementDescriptor();
			if (providesElementDescriptor != null) {
				List<IProvidedServiceElementDescriptor> list;
				int size;
				
				list = providesElementDescriptor.getProvidedServiceElementDescriptors();
				// The map is sized to the number of provided services, which keeps it below the
				// load factor.
				size = estimateHashedCollectionSize(list.size());
				providedServices = new HashMap<IProvidedServiceElementDescriptor, Class<?>>(size);
				for (IProvidedServiceElementDescriptor providedServiceElementDescriptor : list) {
					String serviceInterfaceClassName;
					String pattern;
					String message;

					//Convert a single service interface class name into a class
					serviceInterfaceClassName = providedServiceElementDescriptor.getInterfaceAttribute();
					try {
						Class<?> interfaceClass;
						
						// A class that cannot be loaded is logged and left out of the map. The
						// other services of the same provider still register.
						interfaceClass = providedServiceElementDescriptor.getInterfaceClass();
						providedServices.put(providedServiceElementDescriptor, interfaceClass);
					} catch (ClassNotFoundException exception) {
						//Log the failure to find a class by class name
						pattern = Messages.getServerString(NLS_FAILED_TO_FIND_CLASS);
						message = NLS.bind(pattern, serviceInterfaceClassName, new Object[0]);
						logError(message, exception);
					}
					
				}
			} else {
				// This empty map is immutable. It is only read from afterwards, so a provider with
				// no provides element registers with no interfaces.
				providedServices = Collections.emptyMap();
			}
			
			//In case the descriptor has already been registered, just return
			try {
				boolean exists;
				
				// This quick check skips the activation manager work for known descriptors. It is
				// not the real guard: two concurrent registrations can both pass it, and
				// registerOwner then lets only one win.
				exists = getBundleActivationOwnerMap().containsKey(descriptor);
				if (exists) {
					return;
				}
			
				//Create the activation manager, initialize the owner with the manager, add it to the descriptor map for stopping
				//and add the provided interfaces to the interface map for other providers to lookup services
				{
					IBundleActivationManager manager;
					
					manager = createBundleActivationManager(descriptor);
					if (manager == null) {
						//There was some sort of configuration error.
						logFailedToRegisterServices(descriptor);
						return;
					}
					
					owner = new ServiceProviderActivationManagerOwner(manager, descriptor, providedServices);
					// Only the owner that won registration publishes its interfaces and may be
					// started, so a losing duplicate never reaches the interface lookups.
					if (registerOwner(descriptor, owner)) {
						try {
							addToServiceProviderBundleActivationManagerOwnerMap(providedServices, owner);
							
							// Only EARLY providers are started here. Other start policies leave the
							// manager unstarted at registration.
							if (descriptor.getStartPolicy() == IServiceProviderElementDescriptor.StartPolicy.EARLY) {
								BundleContext context;
								
								context = descriptor.getBundleContext();
								manager.start(context, owner);
							}
						} catch (Exception e) {
							unregisterOwner(descriptor);
							removeFromServiceProviderBundleActivationManagerOwnerMap(descriptor);
							throw e;
						}
					}
				}
			} catch (Exception exception) {
				logFailedToRegisterServices(descriptor, exception);
			}
		}
	}

	public boolean registerOwner(IAbstractServiceElementDescriptor descriptor, AbstractActivationManagerOwner<?> owner) {
		ConcurrentMap<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>> map = getBundleActivationOwnerMap();
		synchronized (map) {
			// putIfAbsent and addConfiguration run under the same lock, so a descriptor's
			// configuration is added exactly once, and only by the caller whose owner entered the
			// map.
			AbstractActivationManagerOwner<?> oldValue = map.putIfAbsent(descriptor, owner);
			if (oldValue != null) {
				// A descriptor that is already registered keeps its first owner. The caller learns
				// this from the false result and must not publish or start its own owner.
				return false;
			}
			ConfigurationManager manager = getConfigManager();
			manager.addConfiguration(descriptor);
			return true;
		}
	}
	
	private void removeFromServiceProviderBundleActivationManagerOwnerMap(IServiceProviderElementDescriptor descriptor) {
		IProvidesElementDescriptor providesElementDescriptor;

		providesElementDescriptor = descriptor.getProvidesElementDescriptor();
		// A provider with no provides element published no interfaces, so there is nothing to
		// remove.
		if (providesElementDescriptor == null) {
			return;
		}

		{
			List<IProvidedServiceElementDescriptor> list;
			Map<String, ServiceProviderActivationManagerOwner> map;
	
			list = providesElementDescriptor.getProvidedServiceElementDescriptors();
			map = getServiceProviderBundleActivationManagerOwnerMap();
			synchronized (map) {
				for (IProvidedServiceElementDescriptor providedServiceElementDescriptor : list) {
					String serviceInterfaceClassName;
					Map<String, Class<?>> interfaceNameToClass;
					
					interfaceNameToClass = getInterfaceNameToClass();
					serviceInterfaceClassName = providedServiceElementDescriptor.getInterfaceAttribute();
					// Both maps are cleared under the owner map's lock, which keeps the class
					// lookup and the owner lookup consistent with each other.
					interfaceNameToClass.remove(serviceInterfaceClassName);
					map.remove(serviceInterfaceClassName);
				}
			}
		}
	}

	private void setBundleActivationOwnerMap(ConcurrentMap<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>> bundleActivationOwnerMap) {
		this.bundleActivationOwnerMap = bundleActivationOwnerMap;
	}
	
	private void setConfigManager(ConfigurationManager configManager) {
		this.configManager = configManager;
	}

	private void setInterfaceNameToClass(Map<String, Class<?>> interfaceNameToClass) {
		this.interfaceNameToClass = interfaceNameToClass;
	}

	private void setInterfaceNameToWrapperFactory(Map<String, IServiceProviderWrapperFactory<?>> interfaceNameToWrapperFactory) {
		this.interfaceNameToWrapperFactory = interfaceNameToWrapperFactory;
	}
	
	private void setRegisteredServiceProperties(IProvidedServiceElementDescriptor descriptor, Dictionary<String, String> properties) {
		IPropertiesElementDescriptor propertiesElementDescriptor;
	    
		propertiesElementDescriptor = descriptor.getPropertiesElementDescriptor();
	    {
	        Enumeration<String> keys;

			keys = properties.keys();
			while (keys.hasMoreElements()) {
	            String name;
				String value;
				
				name = keys.nextElement();
	            {
		            Object object;
	            	
	            	object = properties.get(name);
	            	// Values that are not Strings are skipped, even though the dictionary's type
	            	// claims String values.
	            	if (!(object instanceof String)) {
	            		continue;
	            	}
	            	
	            	value = (String) object;
	            }
				
				{
		            IPropertyElementDescriptor propertyElementDescriptor;
		            
					propertyElementDescriptor = createPropertyElementDescriptor(name, value);
		            propertiesElementDescriptor.add(propertyElementDescriptor);
				}
	        }
	    }
	}
	
	public void setRegisteredServiceProperties(String interfaceClassName, String implementationClassName, Dictionary<String, String> properties) {
		IServiceProviderElementDescriptor serviceProviderElementDescriptor;
		AbstractActivationManagerOwner<?> owner;

		serviceProviderElementDescriptor = ServiceProviderRegistry.INSTANCE.getServiceProviderElementDescriptor(implementationClassName);
		// An implementation class unknown to ServiceProviderRegistry is ignored silently.
		if (serviceProviderElementDescriptor == null) {
			return;
		}
		
		owner = getBundleActivationOwnerMap().get(serviceProviderElementDescriptor);
		// Exported properties on the activation manager are changed only for a registered owner.
		// The descriptor's property list below is updated either way.
		if (owner != null) {
		    IBundleActivationManager manager;
			
			manager = owner.getBundleActivationManager();
		    manager.setExportedServiceProperties(interfaceClassName, properties);
		}
		{
			IProvidesElementDescriptor providesElementDescriptor;
			IProvidedServiceElementDescriptor providedServiceElementDescriptor;
			
			providesElementDescriptor = serviceProviderElementDescriptor.getProvidesElementDescriptor();
			providedServiceElementDescriptor = providesElementDescriptor.getProvidedServiceElementDescriptors(interfaceClassName);
			// No provided service matches the interface name, so there is nothing to record on the
			// descriptor.
			if (providedServiceElementDescriptor == null) {
				return;
			}
			
			setRegisteredServiceProperties(providedServiceElementDescriptor, properties);
		}
	}
	
	private void setServiceProviderBundleActivationManagerOwnerMap(Map<String, ServiceProviderActivationManagerOwner> serviceProviderBundleActivationManagerOwnerMap) {
		this.serviceProviderBundleActivationManagerOwnerMap = serviceProviderBundleActivationManagerOwnerMap;
	}

	public void unregister(IServiceProviderElementDescriptor descriptor) {
		AbstractActivationManagerOwner<?> owner;
		
		if (descriptor == null) {
			throw new IllegalArgumentException("descriptor must not be null"); //$NON-NLS-1$
		}
		
		try {
			owner = getBundleActivationOwner(descriptor);
			// Unregistering a descriptor that was never registered, or was already unregistered,
			// is a no-op.
			if (owner == null) {
				return;
			}
			
			try {
				IBundleActivationManager manager;
				
				manager = owner.getBundleActivationManager();
				manager.stop();
			} finally {
				// The owner and its configuration are removed even if stop() throws. The exception
				// is then logged by the outer catch.
				unregisterOwner(descriptor);
			}
		} catch (Exception exception) {
			logFailedToUnregisterServices(descriptor, exception);
		}
		
		// This runs after a logged failure as well. It is skipped only when no owner was
		// registered for the descriptor.
		removeFromServiceProviderBundleActivationManagerOwnerMap(descriptor);
	}
	
	public void unregisterOwner(IAbstractServiceElementDescriptor descriptor) {
		ConcurrentMap<IAbstractServiceElementDescriptor, AbstractActivationManagerOwner<?>> map;
		
		map = getBundleActivationOwnerMap();
		synchronized (map) {
			Object value;
			
			value = map.remove(descriptor);
			if (value == null) {
				// Configuration is removed only when this call actually removed the owner, which
				// mirrors registerOwner.
				return;
			}
			ConfigurationManager manager = getConfigManager();
			manager.removeConfiguration(descriptor);
		}
	}

	/**
	 * Obtains the registered service and wraps it for use by remote clients
	 * @param serviceInterfaceName the name of the service interface
	 * @return service instance wrapped with the remote component id
	 * @throws TeamServiceRegistryException if there was a problem accessing the service instance
	 */
	public Object getServiceForRemoteAccess(String serviceInterfaceName) throws TeamServiceRegistryException {
		Object serviceInstance;
		
		serviceInstance = getService(serviceInterfaceName, null);
		// Remote callers are wrapped with REMOTE_ID as their component id, since they have no
		// IService of their own.
		return doWrapService(serviceInterfaceName, serviceInstance, REMOTE_ID);
	}
	
	/**
	 * Wrap the serviceInstance in a wrapped service instance that notifies the service of its component and 
	 * prerequisite services.
	 * @param serviceInterfaceName the name of the interface
	 * @param serviceInstance the service instance to be wrapped
	 * @param forService the service whose component id is used for the wrapping
	 * @return the unwrapped service instance if there is no wrapper factory for serviceInterfaceName,
	 * or the service instance created by the wrapper factory
	 */
	public Object wrapService(String serviceInterfaceName, Object serviceInstance, IService forService) {
		String componentId;

		// All three arguments are checked before the component id, so each null gets its own
		// message.
		if (serviceInterfaceName == null) {
		    throw new IllegalArgumentException("serviceInterfaceName must not be null"); //$NON-NLS-1$
		}
		
		if (serviceInstance == null) {
			String pattern;
			String error;
			
		    pattern = "serviceInstance for interface name \"{0}\" must not be null"; //$NON-NLS-1$
		    error = NLS.bind(pattern, serviceInterfaceName, new Object[0]);
		    throw new IllegalArgumentException(error);
		}
		
		if (forService == null) {
			throw new IllegalArgumentException("forService must not be null"); //$NON-NLS-1$
		}
		
		// Throws IllegalArgumentException when the component id is null, so a factory never
		// receives a null id from this path.
		checkComponentIdForWrappedServiceIsNotNull(serviceInterfaceName, forService);
		componentId = forService.getComponentId();
		return doWrapService(serviceInterfaceName, serviceInstance, componentId);
	}

	private Object doWrapService(String serviceInterfaceName, Object serviceInstance, String componentId) {
		Map<String, IServiceProviderWrapperFactory<?>> map;
		IServiceProviderWrapperFactory factory;
		
		map = getInterfaceNameToWrapperFactory();
		// The wrapper factory map is guarded by the owner map's lock, like its writer.
		synchronized (getServiceProviderBundleActivationManagerOwnerMap()) {
			factory = map.get(serviceInterfaceName);
		}
		
		// Interfaces without a wrapper factory get back the same instance that was passed in.
		if (factory == null) {
		    //No wrapped factory for serviceInterfaceName.  Return the original service instance
			return serviceInstance;
		}

		//The service interface name has a wrapped factory, use it to create the wrapped service instance
		{
			Map<String, Object> prerequisiteServices;
			
			prerequisiteServices = getPrerequisiteServices(serviceInterfaceName);
			{
				Object wrapped;
			
				// The factory receives the providing owner's prerequisite services and the
				// component id of the requesting service.
				wrapped = factory.createWrappedService(serviceInstance, prerequisiteServices, componentId);
				return wrapped;
			}
		}
	}
	
	public void setProvisionService(IProvisionService service) {
		getConfigManager().setProvisionService(service);
	}

	/**
	 *
	 * @param <E> the result type
	 * @param descriptor descriptor describing dependent services
	 * @param runnable performed with the prerequisite services
	 * @return the result of the execution
	 */
	<E> E withServiceDependencies(IAbstractServiceElementDescriptor descriptor, RunnableWithServiceDependencies<E> runnable) {
		AbstractActivationManagerOwner<?> abstractActivationManagerOwner;
		E result;

		abstractActivationManagerOwner = getBundleActivationOwnerMap().get(descriptor);
		// Calling this for a descriptor with no registered owner is a programming error and throws
		// IllegalStateException.
		if (abstractActivationManagerOwner == null) {
			String pattern;
			String message;
			IllegalStateException error;

			pattern = "The AbstractActivationManagerOwner for the IAbstractServiceElementDescriptor with implementation class {0} could not be found"; //$NON-NLS-1$
			message = NLS.bind(pattern, descriptor.getImplementationClassAttribute(), new Object[0]);
			error = new IllegalStateException(message);
			throw error;

		}

		result = abstractActivationManagerOwner.withServiceDependencies(runnable);
		return result;
	}

}
