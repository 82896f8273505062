/*
 * An abstract OSGi bundle activator that registers services, tracks them and hands them out to the
 * rest of the server. On start it opens a ServiceTracker, then runs the subclass hooks
 * registerServices, registerServiceInfo and registerValidators. Every lookup goes through
 * getService. For IConfig, IServiceInfoRegistry, ICommandRunnerService and IValidatorRegistry,
 * getService registers a default implementation the first time none is found. The tracker must be
 * open before any hook or lookup runs, because every lookup reads from it. getCacheService builds
 * the shared cache once, wiring local and optional memcached providers from IConfig.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.bootstrap.RRSAppInitializer;
import com.ibm.rdm.fronting.server.cache.BasicObjectSerializer;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventDispatcher;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.async.internal.CommandRunnerService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.internal.RRSServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.validation.internal.RRSValidatorRegistry;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.cache.CommonCache;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.app.cache.ICacheProvider;
import com.ibm.team.jfs.app.cache.provider.local.LocalMemcacheProvider;
import com.ibm.team.jfs.app.cache.provider.memcached.DefaultMemcachedKeyDigest;
import com.ibm.team.jfs.app.cache.provider.memcached.MemcachedProvider;
import com.ibm.team.jfs.app.cache.provider.memcached.MemcachedProviderConfig;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public abstract class RRSActivator implements BundleActivator, ServiceTrackerCustomizer, IInternalServiceProvider {

	/**
	 * Every service registered through registerService carries this key with the value true, which
	 * is what makes the tracker filter in start match it.
	 */
	private static String RSS_SERVICE_SERVICE_PROPERTY_KEY = "isRRSService";
	private static Log logger = LogFactory.getLog(RRSActivator.class);
	
	/**
	 * Called by start after the tracker is open, so services registered here are tracked and
	 * reachable through getService.
	 */
	public void registerServices() {
		// default implementation does nothing
	}
	
	/**
	 * Called by start only when an IServiceInfoRegistry could be resolved, either found or
	 * registered as the default.
	 */
	public void registerServiceInfo(IServiceInfoRegistry serviceInfoRegistry) {
		// default implementation does nothing
	}
	
	public void registerValidators(IValidatorRegistry validatorRegistry) {
        // default implementation does nothing
	}
	
	public Log getLogger() {
		return logger;
	}

	/**
	 * The key goes into a static map, so getServicesRequiringInitialization sees keys recorded by
	 * any instance of this class in the same class loader.
	 */
	protected void registerInitializableService(String serviceKey, IInitializableService service) {
		serviceRequiredInitialization.put(serviceKey, true);
		registerService(serviceKey, service);
	}
	
	/**
	 * The current reference for each recorded key is looked up at call time, and keys whose
	 * service is no longer registered are skipped. ungetService releases the use count that
	 * getService just took. Results go into a set, so one object registered under two keys appears
	 * once.
	 */
	public Set<IInitializableService> getServicesRequiringInitialization() {
		Set<IInitializableService> initializableServices = new HashSet<IInitializableService>();
		for(String serviceKey : serviceRequiredInitialization.keySet()) {
			ServiceReference reference = context.getServiceReference(serviceKey);
			if (reference == null) {
				continue;
			}
			initializableServices.add((IInitializableService)context.getService(reference));
			context.ungetService(reference);
		}
		return initializableServices;
	}
	
	protected void registerService(String serviceKey, Object service) {
		@SuppressWarnings("unchecked")
		Dictionary<String, Object> props = new Hashtable();
        props.put(RSS_SERVICE_SERVICE_PROPERTY_KEY, true);
		
		context.registerService(serviceKey, service, props);
        if (getLogger().isInfoEnabled()) {
        	getLogger().info("CRRRS4101I Registered Service " + serviceKey);
        }
	}
	
	
    // utilities to get shared services
    private BundleContext context;
	/**
	 * Stays null until start runs, and getService depends on it.
	 */
	private ServiceTracker rrsServicesTracker;
	/**
	 * volatile so the double-checked locking in getCacheService publishes a fully configured cache
	 * to other threads.
	 */
	private volatile ICache cacheService;
	private Object cacheServiceLock = new Object();
	
    /**
     * Filled by addingService and emptied by removedService as tracked services come and go.
     */
    private final Map<ServiceReference, Object> serviceReferences = new HashMap<ServiceReference, Object>();
    private static final Map<String, Boolean> serviceRequiredInitialization = new ConcurrentHashMap<String, Boolean>();

	
	/**
	 * The context is stored and the tracker opened before registerServices, so services registered
	 * by the subclass are tracked at once. The registry lookups below register defaults when none
	 * exist.
	 */
	public void start(BundleContext context) throws Exception {
		logger.debug("CRRRS4120I  RRC Fronting Service bundle started");
		this.context = context;
		// The filter matches any service registered with isRRSService=true, plus any
		// IHttpClientService or ICache, even one registered by another bundle without the marker.
		String filter = 
		      "(|(" + RSS_SERVICE_SERVICE_PROPERTY_KEY + "=true) " + 
		        "(" + Constants.OBJECTCLASS + "=" + IHttpClientService.class.getName() + ") " +
		        "(" + Constants.OBJECTCLASS + "=" + ICache.class.getName() + ")" +
		      ")";
		Filter genericFilter = context.createFilter(filter);
		rrsServicesTracker = new ServiceTracker(context, genericFilter, this);
		rrsServicesTracker.open();
		registerServices();
		IServiceInfoRegistry serviceInfoRegistry = getService(IServiceInfoRegistry.class);
		if (serviceInfoRegistry != null) {
			registerServiceInfo(serviceInfoRegistry);
		} else if (getLogger().isWarnEnabled()) {
			getLogger().warn("CRRRS4111W Could not get IServiceInfoRegistry from the service provider. JFS Storage namespace mapping will not work.");
		}

        IValidatorRegistry validatorRegistry = getService(IValidatorRegistry.class);
        if (validatorRegistry != null) {
            registerValidators(validatorRegistry);
        } else if (getLogger().isWarnEnabled()) {
            getLogger().warn("CRRRS4111W Could not get IValidatorRegistry from the service provider.");
        }
	}

	/**
	 * Closing the tracker first calls removedService for each tracked service. Any exception from
	 * shutting down the executors is logged rather than rethrown, so the stop message is still
	 * written.
	 */
	public void stop(BundleContext context) throws Exception {
		rrsServicesTracker.close();
		try {
			logger.debug("Shutting down the threadpool executors");
			ChangeEventDispatcher.shutDownChangeEventDispatcher();
			RRSConcurrency.shutdownAll();
		} catch (Exception ex) {
			logger.error("Exception occurred while stoping the threadpool executors" + ex);
		}
		context = null;
		logger.debug("CRRRS4120I  RRC Fronting Service bundle halted");
	}
	
	/**
	 * IConfig is resolved outside the lock, and a null result throws
	 * RRSInternalServiceNotFoundException. If no ICache is registered, null is stored and
	 * returned, and the next call tries the whole lookup again.
	 */
	public ICache getCacheService() {
		if (cacheService == null) {
			IConfig serverConfig = getService(IConfig.class);
			
			if (serverConfig == null) {
				throw new RRSInternalServiceNotFoundException(IConfig.class);
			}

			synchronized(cacheServiceLock) {
				if(cacheService == null) {

					ICache cache = getService(ICache.class);
					
					// Make sure we have a LocalMemcacheProvider even if affinity == REMOTE_ONLY
					if (cache instanceof CommonCache) {
						// The local provider is sized by the configured max item count and
						// expiration. It is installed on every CommonCache, whatever the affinity.
						LocalMemcacheProvider localMemcacheProvider = 
								new LocalMemcacheProvider(
										serverConfig.getRDMCacheMaxItems(), 
										serverConfig.getRDMCacheExpiration());

						((CommonCache)cache).setLocalCacheProvider(localMemcacheProvider);
					}

					// A remote provider is added only for REMOTE_ONLY affinity and a non-empty
					// server list. An empty list leaves the cache with just the local provider.
					if (cache instanceof CommonCache && serverConfig.getRDMCacheAffinity() == ICache.CacheAffinity.REMOTE_ONLY) {
						// Create and configure a MemcachedProvider
						MemcachedProviderConfig config = new MemcachedProviderConfig();
						ArrayList<String> servers = new ArrayList<String>();
						servers.addAll(serverConfig.getRDMMemcachedServers());
						if (!servers.isEmpty()) {
							config.setServers(servers);
							config.setSerializer(new BasicObjectSerializer());
							config.setKeyDigest(new DefaultMemcachedKeyDigest());
							ICacheProvider remoteCache = new MemcachedProvider(config);

							((CommonCache)cache).setDistributedCacheProvider(remoteCache);
						}
					}
					// Assigned only after all providers are attached, so a thread that reads a
					// non-null cacheService gets the finished cache.
					cacheService = cache;
				}
			}
		}
		return cacheService;
	}
	
	public IHttpClientService getHttpClientService() {
		return getService(IHttpClientService.class);
	}
	
	/**
	 * A tracker callback: the object stored here is what rrsServicesTracker.getService later
	 * returns for this reference.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = context.getService(reference);
		serviceReferences.put(reference, service);
		return service;
	}
	
    /**
     * The four default-backed types are each checked and registered inside synchronized(this), so
     * two callers cannot both find no reference and register two defaults.
     */
    @SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz) {
    	
    	T service = null;
    	if (clazz.getName().equals(IConfig.class.getName())) {
    		/*
    		 * It's possible that no config service has been registered for this application.
    		 * There is a static RRS configuration class that plugs in here.
    		 * If there is no IConfig supplied for the application, a default one will be 
    		 * constructed from the static configuration with this activator as a configuration
    		 * provider.
    		 */
    		synchronized(this) {
				ServiceReference reference = context.getServiceReference(clazz.getName());
				if (reference == null) {
					// With no registered IConfig, the static application config is used, with this
					// activator set as its provider, and registered so later calls find it.
					IConfig config = RRSAppInitializer.getConfig();
					config.setProvider(this);
					registerService(clazz.getName(), config);
					reference = context.getServiceReference(clazz.getName());
				}
				// Returns the object captured by addingService, or null if the tracker is not
				// tracking this reference.
				service = (T)rrsServicesTracker.getService(reference);
    		}
    	} else if (clazz.getName().equals(IServiceInfoRegistry.class.getName())) {
    		/*
    		 * The RRS service info registry is registered as the default.
    		 */
    		synchronized(this) {
				ServiceReference reference = context.getServiceReference(clazz.getName());
				if (reference == null) {
					registerService(clazz.getName(), new RRSServiceInfoRegistry(this));
					reference = context.getServiceReference(clazz.getName());
				}
				service = (T)rrsServicesTracker.getService(reference);
    		}
    	} else if (clazz.getName().equals(ICommandRunnerService.class.getName())) {
    		synchronized(this) {
				ServiceReference reference = context.getServiceReference(clazz.getName());
				if (reference == null) {
					registerService(clazz.getName(), new CommandRunnerService(this));
					reference = context.getServiceReference(clazz.getName());
				}
				service = (T)rrsServicesTracker.getService(reference);
    		}    		
    	} else if (clazz.getName().equals(IValidatorRegistry.class.getName())) {
        	/*
        	 * The RRS validator registry is registered as the default.
        	 */
            synchronized (this) {
                ServiceReference reference = context.getServiceReference(clazz.getName());
                if (reference == null) {
                    registerService(clazz.getName(), new RRSValidatorRegistry());
                    reference = context.getServiceReference(clazz.getName());
                }
                service = (T) rrsServicesTracker.getService(reference);
            }
    	} else {
	    	// Other types get no lock and no default, so an unregistered type yields null.
	    	ServiceReference reference = context.getServiceReference(clazz.getName());
	    	if (reference == null) return null;
	    	service = (T)rrsServicesTracker.getService(reference);
    	}
    	return service;
    }
    
    public void configurationLoaded() {
    	
    }
    
	public void modifiedService(ServiceReference reference, Object service) {
		
	}

	/**
	 * Keeps serviceReferences in step with the tracker when a service is unregistered or the
	 * tracker closes.
	 */
	public void removedService(ServiceReference reference, Object service) {
		serviceReferences.remove(reference);
	}

	protected BundleContext getContext() {
		return this.context;
	}

}
