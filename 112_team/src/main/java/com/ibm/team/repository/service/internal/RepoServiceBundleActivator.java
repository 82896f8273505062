/*
 * Starts and stops the repository service bundle under OSGi. start quiets Log4J, defaults the SAT
 * log level, starts two SAT activators, records the bundle context in a static field, installs the
 * message and locale providers, and starts the localizing extension registry and the registry
 * readers. It then opens trackers for the cookie filter and the provision service. stop closes
 * those trackers, stops the readers and the registry, clears the context and stops the SAT
 * activators, in that order. Static getters expose the context, start time, cookie filter and
 * product data, while the tracker callbacks keep the cookie filter field and OsgiServicesManager's
 * provision service current.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.util.oauth.ICookieFilter;
import com.ibm.team.repository.common.internal.InternalCommonMessages;
import com.ibm.team.repository.common.internal.InternalCommonMessages.ICommonMessagesProvider;
import com.ibm.team.repository.common.internal.util.InternalExtensionMessages;
import com.ibm.team.repository.common.internal.util.InternalExtensionMessages.ILocaleProvider;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReader.IExtensionRegistryProvider;
import com.ibm.team.repository.consolidation.internal.registry.RepoConsolidationHandlerRegistry;
import com.ibm.team.repository.migration.internal.textindex.TextIndexerRegistry;
import com.ibm.team.repository.migration.internal.util.DataMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.ItemMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.MigrationStatusChangeListenerRegistry;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.internal.crud.CrudServiceRegistry;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ChangeEventContextResolverRegistry;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ComponentPermissionParticipantRegistry;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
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
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Serves as the customizer for both the cookie filter and provision service trackers, telling them
 * apart in the callbacks by the service's type.
 */
public class RepoServiceBundleActivator implements BundleActivator, ServiceTrackerCustomizer {
    
    /**
     * Set once when the class is loaded, so getStartTime reports class load time, not the moment
     * start ran.
     */
    private static long START_TIME = System.currentTimeMillis();
    
    /**
     * Holds the context from start until stop and is null before and after, which
     * getBundleSymbolicName checks; every service tracker here is built with it.
     */
    private static BundleContext CONTEXT;
    
    /**
     * Static so getCookieFilter works without the activator instance; only the tracker callbacks
     * write it.
     */
    private static ICookieFilter cookieFilter;
    
    private BundleActivator satActivator;
    
    private BundleActivator satCommandProviderActivator;

    private ServiceTracker bundleLocalizationServiceTracker;
    
    private ServiceTracker cookieFilterServiceTracker;
    
    private ServiceTracker provisionServiceTracker;
    
    public static BundleContext getBundleContext() {
        return CONTEXT;
    }
 
    public static String getBuildId() {
        return ProductRegistry.getBuildId();
    }
    
    public static ICookieFilter getCookieFilter() {
        return cookieFilter;
    }
    
    public static String getProductVersion() {
        return ProductRegistry.getProductVersion();
    }
    
    public static String getProductBundleVersion() {
        return ProductRegistry.getProductBundleVersion();
    }
    
    public static String getBundleSymbolicName() {
        if (CONTEXT == null) return null;
        
        return CONTEXT.getBundle().getSymbolicName();
    }
    
    public static final long getStartTime() {
        return START_TIME;
    }
    
    public void start(BundleContext context) throws Exception {
		// Keep Log4J from printing its internal messages.
		LogLog.setQuietMode(true);
        // Default Log Level to WARNING.
        String key = "org.eclipse.soda.sat.core.util.logLevel";
        // An absent or empty property is replaced with WARNING, while any value already set is
        // left alone; this happens before the SAT activators start.
        String value = System.getProperty(key);
        if (value == null || "".equals(value)) {
            System.setProperty(key, "WARNING");
        }
        // CONTEXT is still unset while the SAT activators start, so getBundleContext cannot supply
        // it to them yet.
        startSatActivators(context);
        // Must be set before the trackers below are opened, since each tracker is constructed with
        // CONTEXT.
        CONTEXT = context;
        
        // The locale and message providers are installed before the extension registry and its
        // readers are started.
        initializeExtensionMessagesLocaleProvider();
        initializeCommonMessagesProvider();
        startExtensionRegistry();
        startExtensionRegistryReaders(context);
		openCookieFilterServiceTracker();
        openProvisionServiceTracker();
    }
    
    private BundleLocalization getBundleLocalization() {
        // ServiceTracker.getService returns null when no BundleLocalization service is registered,
        // and that null is passed on to the registry unchanged.
        return (BundleLocalization)bundleLocalizationServiceTracker.getService();
    }
    
    private void startExtensionRegistry() {
        // The tracker has to be open before getBundleLocalization reads from it.
        openBundleLocalizationServiceTracker();
        
        BundleLocalization service = getBundleLocalization();
        ClientLocalizingExtensionRegistry.setBundleLocalization(service);
        ClientLocalizingExtensionRegistry registry = getExtensionRegistry();
        registry.start();

        IExtensionRegistryProvider provider = new IExtensionRegistryProvider() {
            public IExtensionRegistry getRegistry() {
                // Looks up the default registry on each call rather than holding one instance.
                return RepoServiceBundleActivator.this.getExtensionRegistry();
            }
        };
        ExtensionRegistryReader.setExtensionRegistryProvider(provider);
    }

    private ClientLocalizingExtensionRegistry getExtensionRegistry() {
        IExtensionRegistry registry = ClientLocalizingExtensionRegistry.getDefault();
        return (ClientLocalizingExtensionRegistry)registry;
    }
    
    private void initializeExtensionMessagesLocaleProvider() {
        InternalExtensionMessages instance = InternalExtensionMessages.getInstance();
        instance.setLocaleProvider(createExtensionMessagesLocaleProvider());
    }
    
    private ILocaleProvider createExtensionMessagesLocaleProvider() {
        return new ILocaleProvider() {
            public Enumeration<Locale> getLocales() {
                return ClientMessages.getLocales();
            }
        };
    }
    
    private ICommonMessagesProvider createDefaultCommanMessagesProvider() {
    	ICommonMessagesProvider provider = new ICommonMessagesProvider() {
                
            public String getString(Object receiver, String bundleName, String key) {
                return ClientMessages.getString(receiver, bundleName, key);
            }
            
        };
    	return provider;
    }
    
    private void initializeCommonMessagesProvider() {
    	ICommonMessagesProvider provider=createDefaultCommanMessagesProvider();
    	InternalCommonMessages.setServerMessages(provider);
	}
    
    private void startExtensionRegistryReaders(BundleContext context) {
        ServiceProviderRegistry.INSTANCE.start();
        MigrationStatusChangeListenerRegistry.INSTANCE.start();
        ItemMigrationHandlerRegistry.INSTANCE.start();
        DataMigrationHandlerRegistry.INSTANCE.start();
        RepoConsolidationHandlerRegistry.INSTANCE.start();
        CrudServiceRegistry.INSTANCE.start();
        TextIndexerRegistry.INSTANCE.start();
        ComponentPermissionParticipantRegistry.INSTANCE.start();
        ChangeEventContextResolverRegistry.INSTANCE.start();
    }
    
    public void stop(BundleContext context) throws Exception {
        closeProvisionServiceTracker();
    	closeCookieFilterServiceTracker();
        stopExtensionRegistryReaders(context);
        stopExtensionRegistry();
        // CONTEXT is cleared only after the trackers and registry that were built with it are shut
        // down, and the SAT activators, started first, stop last.
        CONTEXT = null;
        stopSatActivators(context);
    }
    
    private void stopExtensionRegistry() {
        // The reader provider is cleared before the registry stops; the localization is then
        // cleared and its tracker closed, reversing startExtensionRegistry.
        IExtensionRegistryProvider provider = null;
        ExtensionRegistryReader.setExtensionRegistryProvider(provider);

        ClientLocalizingExtensionRegistry registry = getExtensionRegistry();
        registry.stop();

        BundleLocalization bundleLocalization = null;
        ClientLocalizingExtensionRegistry.setBundleLocalization(bundleLocalization);
        
        closeBundleLocalizationServiceTracker();
    }
    
    private void stopExtensionRegistryReaders(BundleContext context) {
        ChangeEventContextResolverRegistry.INSTANCE.stop();
        ComponentPermissionParticipantRegistry.INSTANCE.stop();
        CrudServiceRegistry.INSTANCE.stop();
        RepoConsolidationHandlerRegistry.INSTANCE.stop();
        DataMigrationHandlerRegistry.INSTANCE.stop();
        ItemMigrationHandlerRegistry.INSTANCE.stop();
        MigrationStatusChangeListenerRegistry.INSTANCE.stop();
        ServiceProviderRegistry.INSTANCE.stop();
    }
    
    private void startSatActivators(BundleContext context) throws Exception {
        satActivator = new Activator();
        satActivator.start(context);
        satCommandProviderActivator = new org.eclipse.soda.sat.internal.equinox.console.cmdprov.bundle.Activator();
        satCommandProviderActivator.start(context);
    }
    
    private void stopSatActivators(BundleContext context) throws Exception {
        // The command provider activator, started second, stops first; both fields are nulled so a
        // later start builds new instances.
        satCommandProviderActivator.stop(context);
        satCommandProviderActivator = null;
        satActivator.stop(context);
        satActivator = null;
    }
    
    private void openBundleLocalizationServiceTracker() {
        String name = BundleLocalization.class.getName();
        // No customizer is given, so this tracker only holds the service for
        // getBundleLocalization.
        bundleLocalizationServiceTracker = new ServiceTracker(CONTEXT, name, null);
        bundleLocalizationServiceTracker.open();
    }
    
    private void closeBundleLocalizationServiceTracker() {
        bundleLocalizationServiceTracker.close();
        bundleLocalizationServiceTracker = null;
    }
    
    private void openCookieFilterServiceTracker() {
        String name = ICookieFilter.class.getName();
        // Passing this sends each added or removed cookie filter to addingService and
        // removedService.
        cookieFilterServiceTracker = new ServiceTracker(CONTEXT, name, this);
        cookieFilterServiceTracker.open();
    }
    
    private void closeCookieFilterServiceTracker() {
        cookieFilterServiceTracker.close();
        cookieFilterServiceTracker = null;
    }
    
    private void openProvisionServiceTracker() {
        String name = IProvisionService.class.getName();
        provisionServiceTracker = new ServiceTracker(CONTEXT, name, this);
        provisionServiceTracker.open();
    }
    
    private void closeProvisionServiceTracker() {
        provisionServiceTracker.close();
        provisionServiceTracker = null;
    }
    
    /**
     * The returned object is what the tracker keeps and later passes to removedService. Any
     * service that is not an ICookieFilter is taken to be the provision service, which holds
     * because only these two trackers use this customizer.
     */
    public Object addingService(ServiceReference reference) {
        Object service = CONTEXT.getService(reference);
        
        // This customizer serves both the cookie filter and the provision service trackers.
        if (service instanceof ICookieFilter) {
            cookieFilter = (ICookieFilter) service;
        } else {
            OsgiServicesManager.INSTANCE.setProvisionService((IProvisionService)service);
        } 
        return service;
    }

    /**
     * Property changes need no handling, since the fields hold the service object itself.
     */
    public void modifiedService(ServiceReference reference, Object service) {
    }

    /**
     * Clears whichever reference matches the removed service's type; anything that is not a cookie
     * filter clears the provision service.
     */
    public void removedService(ServiceReference reference, Object service) {
        if (service instanceof ICookieFilter) {
            cookieFilter = null;
        } else {
            OsgiServicesManager.INSTANCE.setProvisionService(null);
        }
    }
}
