/*
 * Activates this bundle inside OSGi and gives tests static access to it. Start keeps the bundle
 * context and opens trackers for the OAuth implicit key and provisioning services; stop closes
 * them and clears the context. Static helpers then find files inside the bundle, lend a named
 * service to a callback, install bundles from bundle-relative paths and register bundle listeners.
 * They all read the shared INSTANCE and CONTEXT fields, so they work only after the constructor
 * and start have run.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.provision.IProvisionService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class RepositoryTestsActivator extends Plugin {
    
    /**
     * Set in the constructor; the static helpers reach the bundle and the trackers through it.
     */
    private static RepositoryTestsActivator INSTANCE;
    private static BundleContext CONTEXT;


    private ServiceTracker oauthServiceTracker;
    private ServiceTracker provisionServiceTracker;

    public RepositoryTestsActivator() {
        INSTANCE = this;
    }
    
    public void start(BundleContext context) throws Exception {
        super.start(context);
        CONTEXT = context;
        oauthServiceTracker = new ServiceTracker(context, IOAuthImplicitKeyService.class.getName(), null);
        oauthServiceTracker.open();
        provisionServiceTracker = new ServiceTracker(context, IProvisionService.class.getName(), null);
        provisionServiceTracker.open();
    }
    
    public void stop(BundleContext context) throws Exception {
        oauthServiceTracker.close();
        provisionServiceTracker.close();
        // Once cleared, the helpers that use CONTEXT fail with a NullPointerException until start
        // runs again.
        CONTEXT = null;
        super.stop(context);
    }
    
    public static File getFile(IPath path) throws IOException {
        Bundle bundle = INSTANCE.getBundle();
        URL url = FileLocator.find(bundle, path, null);
        // Turns the bundle-internal URL into a file: URL, which may extract the entry to disk, so
        // that a java.io.File can point at it.
        URL fileUrl = FileLocator.toFileURL(url);
        return new File(fileUrl.getFile());        
    }
    
    public static IOAuthImplicitKeyService getOAuthService() {
        // ServiceTracker.getService returns null while no matching service is registered, so
        // callers must handle null.
        return (IOAuthImplicitKeyService) INSTANCE.oauthServiceTracker.getService();
    }

    public static IProvisionService getProvisionService() {
        return (IProvisionService) INSTANCE.provisionServiceTracker.getService();
    }
    
    public static <E> void withOsgiService(String serviceName, WithServiceRunnable<E> runnable) throws Exception {
        ServiceReference serviceReference = CONTEXT.getServiceReference(serviceName);
        if (serviceReference == null) {
            throw new IllegalStateException(NLS.bind("No service with the name {0} was registered.", serviceName));
        }
        
        @SuppressWarnings("unchecked")
        E service = (E) CONTEXT.getService(serviceReference);
        if (service == null) {
            throw new IllegalStateException(NLS.bind("The service with the name {0} was unregistered before it could be acquired.", serviceName));
        }
        
        // The finally block ungets the service even when the runnable throws, balancing the
        // getService call above.
        try {
            runnable.run(service);
        }
        finally {
            CONTEXT.ungetService(serviceReference);
        }
    }
        
    public static interface WithServiceRunnable<E> {
        void run(E service) throws Exception;
    }

    public static Bundle installBundle(String filename) throws BundleException {
        @SuppressWarnings("unchecked")
        URL url = FileLocator.find(INSTANCE.getBundle(), new Path(filename), Collections.EMPTY_MAP);
        // Returns null rather than throwing when the file is not found in this bundle.
        if (url != null) {
            return CONTEXT.installBundle(url.toExternalForm());
        }
        
        return null;
    }
    
    public static void addBundleChangeListener(BundleListener listener) {
        CONTEXT.addBundleListener(listener);
    }

    public static void removeBundleChangeListener(BundleListener listener) {
        CONTEXT.removeBundleListener(listener);
    }
}
