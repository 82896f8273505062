/*
 * Starts and stops the OSGi bundle that hosts the repository server, and keeps the bundle context
 * and the current cookie filter in static fields for the static accessors below. On start it turns
 * log4j internal logging to quiet mode and defaults a logging property. It then starts two
 * embedded activators and stores the context. Next it installs locale and message providers,
 * starts a localizing extension registry and a fixed sequence of registry readers, and finally
 * tracks cookie filter services. Order matters: the trackers are built from CONTEXT, so it must be
 * assigned before them. stop undoes these steps in roughly reverse order.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.config.IDefaultConfigurationLocation;
import com.ibm.team.jfs.app.util.oauth.ICookieFilter;
import com.ibm.team.links.service.internal.AutoArchiveLinksRegistry;
import com.ibm.team.repository.common.internal.InternalCommonMessages;
import com.ibm.team.repository.common.internal.util.InternalExtensionMessages;
import com.ibm.team.repository.common.transport.internal.registry.ExcludeServiceProxyRegistry;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.consolidation.internal.registry.RepoConsolidationHandlerRegistry;
import com.ibm.team.repository.migration.internal.textindex.TextIndexerRegistry;
import com.ibm.team.repository.migration.internal.util.DataMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.FinalizeHybridApplicationMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.ItemMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.MigrationStatusChangeListenerRegistry;
import com.ibm.team.repository.migration.internal.util.NewTypeHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.PreAddTablesMigrationHandlerRegistry;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.internal.crud.CrudServiceRegistry;
import com.ibm.team.repository.service.internal.eTagProvider.ItemETagProviderRegistry;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ChangeEventContextResolverRegistry;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ComponentPermissionParticipantRegistry;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import com.ibm.team.repository.service.mapping.RenameComponentURLExtensionRegistryReader;
import com.ibm.team.repository.service.mapping.internal.GlobalServerRenameHandlerRegistry;
import com.ibm.team.repository.service.mapping.internal.ServerRenameHandlerRegistry;
import com.ibm.team.repository.service.productregistry.ProductRegistry;

import java.util.Enumeration;
import java.util.Locale;

import org.apache.log4j.helpers.LogLog;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.osgi.service.localization.BundleLocalization;
import org.eclipse.soda.sat.core.internal.framework.bundle.Activator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator for Repository Server
 */
public class RepoServiceBundleActivator implements BundleActivator, ServiceTrackerCustomizer {
	/**
	 * The start time of this service.
	 */
	private static long START_TIME = System.currentTimeMillis();
	
    /** the bundle context */
    private static BundleContext CONTEXT;
    /**
     * Set by addingService and reset to null by removedService, so it holds the most recently
     * added tracked filter, or null when none is tracked or the bundle is stopped.
     */
    private static ICookieFilter cookieFilter;
    
    /**
     * Created and started in startSatActivators, then stopped and nulled in stopSatActivators.
     */
    private BundleActivator satActivator;
    private BundleActivator satCommandProviderActivator; 
    
    /**
     * Opened inside startExtensionRegistry and closed inside stopExtensionRegistry, so it is null
     * outside a started bundle.
     */
    private ServiceTracker bundleLocalizationServiceTracker;
    /**
     * Uses this class as its customizer, which is how cookieFilter is kept current.
     */
    private ServiceTracker cookieFilterServiceTracker;
    
    /**
     * Only registerDefaultConfigurationLocationService assigns this, so it stays null unless that
     * method was called; stop unregisters it and clears it.
     */
    private static ServiceRegistration defaultConfigLocationRegistration;

    /**
     * Get the context 
     */
    public static BundleContext getBundleContext() {
    	// Null before start has assigned it and again after stop clears it.
    	return CONTEXT;
    }
    
    /**
     * Convenience method to retrieve the build-id of the this product's build.
     * <p>
     * 
     * @return the build-id in which this bundle was built.
     * 
     * @deprecated use {@link ProductRegistry#getBuildId()}
     */
    @Deprecated
	public static String getBuildId(){
		return ProductRegistry.getBuildId();
	}
    
	/**
	 * @return The currently installed cookie filter or null if none.
	 */
	public static ICookieFilter getCookieFilter() {
		return cookieFilter;
	}
	
	/**
	 * Convenience method to retrieve the product version of the this product.
	 * <p>
	 * 
	 * @return the full product version
	 * @deprecated use {@link ProductRegistry#getProductVersion()}
	 */
	@Deprecated
	public static String getProductVersion() {
		return ProductRegistry.getProductVersion();
	}

	/**
	 * Convenience method to retrieve the product version reported by the main bundle of the product.
	 * <p>
	 * 
	 * @return the product bundle version
	 * @deprecated use {@link ProductRegistry#getProductBundleVersion()}
	 */
	@Deprecated
	public static String getProductBundleVersion() {
		return ProductRegistry.getProductBundleVersion();
	}
	
	/**
	 * Convenience method to retrieve the symbolic name of the this bundle.
	 * <p>
	 * 
	 * @return symbolic name of the this bundle, or null if the bundle is not started
	 */
	public static String getBundleSymbolicName() {
		// The guard covers calls made before start or after stop, when CONTEXT is null.
		if (CONTEXT == null) {
			return null;
		}
		return CONTEXT.getBundle().getSymbolicName();
	}
	
	/**
	 * Get the time in milliseconds indicating when this class was loaded.
	 * 
	 * @return the start time of this service
	 */
	public static final long getStartTime() {
		// START_TIME is assigned when the class is initialized, not in start, so stopping and
		// restarting the bundle without reloading the class keeps the first value.
		return START_TIME;
	}

    /*
     *  (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
    	// Turn of the logging by default unless it's explicitly set
    	LogLog.setQuietMode(true);
    	// The default is applied before startSatActivators runs; an explicitly set non-empty value
    	// is left as is, and only null or "" is replaced with WARNING.
    	String key = "org.eclipse.soda.sat.core.util.logLevel";
    	String value = System.getProperty(key);
    	// If the key value is not set or
    	// we can confirm that value is empty 
    	// default the logging to the warn level    	
    	if(value == null || "".equals(value)) System.setProperty(key,"WARNING");   	
    	// Runs before CONTEXT is assigned; if either embedded activator throws, start fails and
    	// the steps below never run.
    	startSatActivators(context);
    	 
    	// Must come before startExtensionRegistry and openCookieFilterServiceTracker, because both
    	// trackers are constructed from CONTEXT and addingService calls CONTEXT.getService.
    	CONTEXT = context;
    	
    	// Both message providers are installed before the extension registry and readers start.
    	initializeExtensionMessagesLocaleProvider();
    	initializeCommonMessagesProvider();
    	startExtensionRegistry();
    	startExtensionRegistryReaders(context);
		// Opened last. ServiceTracker.open calls addingService for filters already registered, so
		// cookieFilter can be set before start returns.
		openCookieFilterServiceTracker();
    }

	private BundleLocalization getBundleLocalization() {
		// Returns null if no BundleLocalization service is registered at this moment; the caller
		// reads it only once, so a service that appears later is not picked up.
		return (BundleLocalization) bundleLocalizationServiceTracker.getService();
	}

	private void startExtensionRegistry() {
		// The tracker must be open before getBundleLocalization, otherwise getService has nothing
		// to return.
		openBundleLocalizationServiceTracker();
		BundleLocalization bundleLocalization = getBundleLocalization();
		// The localization is set before client.start() so the registry has it from the beginning.
		ClientLocalizingExtensionRegistry.setBundleLocalization(bundleLocalization);
		ClientLocalizingExtensionRegistry client = getExtensionRegistry();
		client.start();

		// The provider looks up the default registry on every call instead of capturing the
		// instance fetched above.
		ExtensionRegistryReader.IExtensionRegistryProvider provider = new ExtensionRegistryReader.IExtensionRegistryProvider() {

			public IExtensionRegistry getRegistry() {
				return getExtensionRegistry();
			}
		};
		ExtensionRegistryReader.setExtensionRegistryProvider(provider);
	}

	public static void registerDefaultConfigurationLocationService() {
		// Reads CONTEXT, so it only works between start and stop; before start or after stop
		// CONTEXT is null and the call throws NullPointerException.
		defaultConfigLocationRegistration = CONTEXT.registerService(IDefaultConfigurationLocation.class.getName(), new DefaultRepoConfigLocation(), null);
	}

	
	private ClientLocalizingExtensionRegistry getExtensionRegistry() {
		return (ClientLocalizingExtensionRegistry) ClientLocalizingExtensionRegistry.getDefault();
	}

	private void initializeExtensionMessagesLocaleProvider() {
		InternalExtensionMessages extensionMessages = InternalExtensionMessages.getInstance();
		extensionMessages.setLocaleProvider(createExtensionMessagesLocaleProvider());
	}

	private InternalExtensionMessages.ILocaleProvider createExtensionMessagesLocaleProvider() {
		return new InternalExtensionMessages.ILocaleProvider() {
			public Enumeration<Locale> getLocales() {
				return ClientMessages.getLocales();
			}
		};
	}

	private InternalCommonMessages.ICommonMessagesProvider createDefaultCommanMessagesProvider() {
		return new InternalCommonMessages.ICommonMessagesProvider() {
			public String getString(Object messages, String bundleName, String key) {
				return ClientMessages.getString(messages, bundleName, key);
			}
		};
	}

	private void initializeCommonMessagesProvider() {
		InternalCommonMessages.ICommonMessagesProvider commonMessages = createDefaultCommanMessagesProvider();
		InternalCommonMessages.setServerMessages(commonMessages);
	}
    
    /**
     * To add new extension registry reader to the system, create instance 
     * for the new reader and starts it here. 
     * 
     * Also the new reader should implement the same stop() method in case
     * the bundle is stopped.
     */
    private void startExtensionRegistryReaders(BundleContext context) {
    	// ServiceProviderRegistry starts first because the OsgiServicesManager created on the next
    	// line is built around it.
    	ServiceProviderRegistry.INSTANCE.start();
    	initalizeOsgiServicesManager(context);
    	ExcludeServiceProxyRegistry.INSTANCE.start();
		MigrationStatusChangeListenerRegistry.INSTANCE.start();   
		ItemMigrationHandlerRegistry.INSTANCE.start();
		PreAddTablesMigrationHandlerRegistry.INSTANCE.start();
		NewTypeHandlerRegistry.INSTANCE.start();
		DataMigrationHandlerRegistry.INSTANCE.start();
		RepoConsolidationHandlerRegistry.INSTANCE.start();
		CrudServiceRegistry.INSTANCE.start();
		TextIndexerRegistry.INSTANCE.start();
		ComponentPermissionParticipantRegistry.INSTANCE.start();
		ChangeEventContextResolverRegistry.INSTANCE.start();
		ItemETagProviderRegistry.INSTANCE.start();
		ServerRenameHandlerRegistry.INSTANCE.start();
		GlobalServerRenameHandlerRegistry.INSTANCE.start();
		FinalizeHybridApplicationMigrationHandlerRegistry.INSTANCE.start();
		RenameComponentURLExtensionRegistryReader.INSTANCE.start();
		AutoArchiveLinksRegistry.INSTANCE.start();
    }
    
    /**
     * Intializes service manager that will be used to manage OSGi services internal services being exported or imported.
     */
	private void initalizeOsgiServicesManager(BundleContext context) {
		// Wraps the started ServiceProviderRegistry and this bundle's context;
		// stopExtensionRegistryReaders clears the shared instance again.
		OsgiServicesManager osgiServicesManager = new OsgiServicesManager(ServiceProviderRegistry.INSTANCE, context);
		OsgiServicesManager.setInstance(osgiServicesManager);
	}

    /**
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
    	// ServiceTracker.close calls removedService for each tracked filter, which resets
    	// cookieFilter to null before anything else stops.
    	closeCookieFilterServiceTracker();
		stopExtensionRegistryReaders();
		stopExtensionRegistry();
        // Cleared only after every tracker is closed; from here on getBundleContext and
        // getBundleSymbolicName return null.
        CONTEXT = null;
        // The embedded activators receive the context parameter, because the CONTEXT field is
        // already null at this point.
        stopSatActivators(context);
        // The null check covers a run in which registerDefaultConfigurationLocationService was
        // never called.
        if (defaultConfigLocationRegistration != null) {
        	defaultConfigLocationRegistration.unregister();
        	defaultConfigLocationRegistration = null;
        }
    }

	private void stopExtensionRegistry() {
		// The provider is cleared before the registry stops, so ExtensionRegistryReader no longer
		// gets the registry through it.
		ExtensionRegistryReader.setExtensionRegistryProvider(null);
		ClientLocalizingExtensionRegistry client = getExtensionRegistry();
		client.stop();
		ClientLocalizingExtensionRegistry.setBundleLocalization(null);
		closeBundleLocalizationServiceTracker();
	}
	
    private void stopExtensionRegistryReaders() {
		FinalizeHybridApplicationMigrationHandlerRegistry.INSTANCE.stop();
    	GlobalServerRenameHandlerRegistry.INSTANCE.stop();
    	ServerRenameHandlerRegistry.INSTANCE.stop();
    	ItemETagProviderRegistry.INSTANCE.stop();
    	ChangeEventContextResolverRegistry.INSTANCE.stop();
    	ComponentPermissionParticipantRegistry.INSTANCE.stop();
    	CrudServiceRegistry.INSTANCE.stop();
		RepoConsolidationHandlerRegistry.INSTANCE.stop();
		DataMigrationHandlerRegistry.INSTANCE.stop();
		ItemMigrationHandlerRegistry.INSTANCE.stop();
		MigrationStatusChangeListenerRegistry.INSTANCE.stop();
		RenameComponentURLExtensionRegistryReader.INSTANCE.stop();
		ExcludeServiceProxyRegistry.INSTANCE.stop();
    	ServiceProviderRegistry.INSTANCE.stop();
    	// Cleared after ServiceProviderRegistry stops, mirroring start, where the manager is
    	// created right after that registry starts.
    	OsgiServicesManager.setInstance(null);
    }
    
    private void startSatActivators(BundleContext context) throws Exception {
    	satActivator = new Activator();
    	satActivator.start(context);
    	satCommandProviderActivator = new org.eclipse.soda.sat.internal.equinox.console.cmdprov.bundle.Activator();
    	satCommandProviderActivator.start(context);
    }
    
    private void stopSatActivators(BundleContext context) throws Exception {
    	// Stops the two embedded activators in reverse of the order startSatActivators started
    	// them.
    	satCommandProviderActivator.stop(context);
    	satCommandProviderActivator = null;
    	satActivator.stop(context);
    	satActivator = null;
    }
    
    private void openBundleLocalizationServiceTracker() {
		String name = BundleLocalization.class.getName();
    	// With a null customizer the tracker uses its default handling; it is only queried once,
    	// through getBundleLocalization.
    	bundleLocalizationServiceTracker = new ServiceTracker(CONTEXT, name, null);
    	bundleLocalizationServiceTracker.open();
    }
    
    private void closeBundleLocalizationServiceTracker() {
    	bundleLocalizationServiceTracker.close();
    	bundleLocalizationServiceTracker = null;
    }
    
	private void openCookieFilterServiceTracker() {
		String name = ICookieFilter.class.getName();
    	// Passing this routes tracking events for ICookieFilter services to addingService and
    	// removedService below.
    	cookieFilterServiceTracker = new ServiceTracker(CONTEXT, name, this);
    	cookieFilterServiceTracker.open();
	}

	private void closeCookieFilterServiceTracker() {
		cookieFilterServiceTracker.close();
		cookieFilterServiceTracker = null;
	}

	public Object addingService(ServiceReference reference) {
		// Returning the service object tells the tracker to keep tracking it; the instanceof check
		// guards the cast.
		Object service = CONTEXT.getService(reference);
		if (service instanceof ICookieFilter)
			cookieFilter = (ICookieFilter) service;
		return service;
	}

	/**
	 * Property changes on a filter's registration do not change which filter is held.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}

	/**
	 * Any removed ICookieFilter clears the field, even if it is not the one currently held.
	 */
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof ICookieFilter)
			cookieFilter = null;
	}
}
