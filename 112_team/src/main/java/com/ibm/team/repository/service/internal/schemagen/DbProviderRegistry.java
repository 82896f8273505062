/*
 * Keeps a registry of database providers contributed through the repository service bundle's
 * dbProvider extension point, keyed by lower-case vendor name. The reader's add and remove
 * callbacks keep the vendorToService map up to date. Lookups turn a vendor name into a descriptor
 * and, unless told not to, start it and fetch its IDbProvider. A shared instance is created when
 * the class loads, and its constructor stops reading extensions once the repository bundle stops.
 * Map updates and lookups synchronize on the map, so starting a descriptor happens under the same
 * lock as reads and writes.
 */
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class DbProviderRegistry extends ExtensionRegistryReader<String> {
    /**
     * Created during class initialization, so the listener is registered and start() is run as
     * soon as the class is first used.
     */
    public static DbProviderRegistry INSTANCE = new DbProviderRegistry();
    
    private static final String REPO_PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "dbProvider"; //$NON-NLS-1$

    // XML elements
    private static final String ELEMENT_PROVIDER = "provider";
    
    // XML attributes
    private static final String ATTRIBUTE_VENDOR = "vendor"; //$NON-NLS-1$
    
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService";
    
    /**
     * Keys are vendor names lowercased with Locale.ENGLISH, so "DB2" and "db2" find the same entry
     * whatever the default locale.
     */
    private Map<String, ExtensionServiceElementDescriptor<IDbProvider>> vendorToService = 
        new ConcurrentHashMap<String, ExtensionServiceElementDescriptor<IDbProvider>>();
    
    public DbProviderRegistry() {
        super(REPO_PLUGIN_ID, EXTENSION_POINT_ID);
        
        // If the bundle is not installed, no listener is added, but start() still runs.
        Bundle bundle = Platform.getBundle(REPO_PLUGIN_ID);
        if (bundle != null) {
            final Bundle finalBundle = bundle;
            bundle.getBundleContext().addBundleListener(
                new BundleListener() {
                    @Override
                    public void bundleChanged(BundleEvent event) {
                        // stop reading extensions once the repository bundle has stopped
                        if (finalBundle.equals(event.getBundle()) && (event.getType() == BundleEvent.STOPPED)) {
                            stop();
                        }
                    }
                }
            );
        }
        
        start();
    }

    @Override
    protected String handleExtensionAdded(final IConfigurationElement element) {
        // The checks run in order (element name, vendor attribute, exactly one extensionService
        // child), and each failure throws IllegalArgumentException, so nothing is registered for a
        // malformed contribution.
        if (!element.getName().equals(ELEMENT_PROVIDER)) {
            throw new IllegalArgumentException(NLS.bind(
                "The configuration element was not named \"{0}\" as expected", ELEMENT_PROVIDER));
        }
        String vendor = element.getAttribute(ATTRIBUTE_VENDOR);
        if (vendor == null) {
            throw new IllegalArgumentException(NLS.bind(
                "The configuration element was missing the \"{0}\" attribute", ATTRIBUTE_VENDOR));
        }
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        if (children.length != 1) {
            String message = NLS.bind("The configuration element should have exactly 1 {0}, but it had {1}", 
                    ELEMENT_EXTENSION_SERVICE, children.length);
            throw new IllegalArgumentException(message);
        }
        
        ExtensionServiceElementDescriptor<IDbProvider> provider =
            new ExtensionServiceElementDescriptor<IDbProvider>(children[0], IDbProvider.class);
        
        // A second contribution for the same vendor replaces the earlier descriptor.
        String lowerCaseVendor = vendor.toLowerCase(Locale.ENGLISH);
        synchronized (vendorToService) {
            vendorToService.put(lowerCaseVendor, provider);
        }
        
        // The lower-case key is returned as the value the reader keeps for this element.
        return lowerCaseVendor;
    }

    @Override
    protected void handleExtensionRemoved(final IConfigurationElement element, final String vendor) throws Exception {
        // Lowercasing again makes removal find the entry whether it receives the original or the
        // already lower-case vendor.
        String lowerCaseVendor = vendor.toLowerCase(Locale.ENGLISH);
        synchronized (vendorToService) {
            vendorToService.remove(lowerCaseVendor);
        }
    }
    
    /**
     * The descriptor lookup starts the descriptor and names the provider before getImplementation
     * is called here; a load failure is rethrown with a localized message.
     */
    public IDbProvider getProvider(String vendor) throws InternalRepositoryException {
        IExtensionServiceElementDescriptor<IDbProvider> desc = getProviderServiceDescriptor(vendor);
        
        try {
            return desc.getImplementation();
        } catch (TeamServiceRegistryException e) {
            String message = NLS.bind(Messages.getServerString("DbProviderRegistry.VendorFailedToLoad"), vendor); //$NON-NLS-1$
            throw new InternalRepositoryException(message, e);
        }
    }
    
    public IExtensionServiceElementDescriptor<IDbProvider> getProviderServiceDescriptor(String vendor) throws InternalRepositoryException {
        return getProviderServiceDescriptor(vendor, true);
    }
    
    public IExtensionServiceElementDescriptor<IDbProvider> getProviderServiceDescriptorWithoutInstantiatingService(String vendor) throws InternalRepositoryException {
        return getProviderServiceDescriptor(vendor, false);
    }
    
    /**
     * An unknown vendor throws IllegalArgumentException rather than InternalRepositoryException,
     * and the message keeps the caller's original spelling. With instantiate true, the descriptor
     * is started if needed and its implementation fetched; with false, it is returned as found,
     * possibly unstarted.
     */
    private IExtensionServiceElementDescriptor<IDbProvider> getProviderServiceDescriptor(String vendor, boolean instantiate) 
    throws InternalRepositoryException {
        String lowerCaseVendor = vendor.toLowerCase(Locale.ENGLISH);
        
        ExtensionServiceElementDescriptor<IDbProvider> serviceDescriptor;
        synchronized (vendorToService) {
            serviceDescriptor = vendorToService.get(lowerCaseVendor);
            if (serviceDescriptor == null) {
                String message = NLS.bind(Messages.getServerString("DbProviderRegistry.UnsupportedVendor"), vendor); //$NON-NLS-1$
                throw new IllegalArgumentException(message);
            }
            try {
                if (instantiate) {
                    if (!serviceDescriptor.isStarted()) {
                        serviceDescriptor.start();
                    }
                    IDbProvider provider = serviceDescriptor.getImplementation();
                    // The vendor key is only a default, so a provider that already reports a name
                    // keeps it.
                    if (provider.getName() == null) {
                        provider.setName(lowerCaseVendor);
                    }
                }
            } catch (TeamServiceRegistryException e) {
                String message = NLS.bind("The DDL provider for vendor ({0}) failed to load", vendor); //$NON-NLS-1$
                throw new InternalRepositoryException(message, e);
            }
        }
        
        return serviceDescriptor;
    }
}
