package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.jfs.app.config.AbstractConfigurationPropertyChangeListener;
import com.ibm.team.jfs.app.config.ConfigurationOutOfSyncException;
import com.ibm.team.jfs.app.config.ConfigurationPropertyChangeFactory;
import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.IConfigurationPropertyChange;
import com.ibm.team.jfs.app.config.IConfigurationPropertyChangeListener;
import com.ibm.team.jfs.app.config.IDefaultConfigurationLocation;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.BasicExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.ExtensionServiceLocatorExtensionRegistry;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ConfigurationManager {

    private static final Log LOG = LogFactory
            .getLog(ConfigurationManager.class);

    private static final String NLS_FAILED_TO_UPDATE_CONFIGURATION_PROPERTIES = "ConfigurationManager.FailedToUpdateConfigurationProperties"; //$NON-NLS-1$
    private static final String NLS_SERVER_RESTART_REQUIRED_LOG_MESSAGE = "ConfigurationManager.ServerRestartRequired"; //$NON-NLS-1$
    private static final String NLS_SERVER_RESTART_REQUIRED_RESPONSE_MESSAGE = "ConfigurationManager.UpdateSucceededButRestartRequired"; //$NON-NLS-1$
    private static final String NLS_EXPLANATION_SUFFIX = ".explanation";
    private static final String NLS_USERACTION_SUFFIX = ".useraction";
    
    // This system property can be used to change the timeout of
    // the read lock when a service is waiting for service restarts
    // (ConfigurationManager.restartServicesLock) to complete.
    // The default value for this timeout is 3000 milliseconds.
    // N.B., unit in milliseconds.
    private static final String RESTART_SERVICES_READ_LOCK_TIMEOUT_PROPERTY = "com.ibm.team.repository.service.internal.restartServicesReadLockTimeout"; //$NON-NLS-1$
    private static final int RESTART_SERVICES_READ_LOCK_TIMEOUT = Integer.getInteger(
            RESTART_SERVICES_READ_LOCK_TIMEOUT_PROPERTY, 3000);

    // Restart services cannot be performed while any service is executing.
    // This is achieved by all services using a shared read lock, and only allowing a service
    // restart to execute when it holds a write lock.
    // A thread that already holds the read lock does not try to acquire the write lock.
    private ReentrantReadWriteLock restartServicesLock = new ReentrantReadWriteLock();

    public ConfigurationManager(OsgiServicesManager manager,
            IServiceProviderRegistry registry, BundleContext context) {
        if (registry == null)
            throw new IllegalArgumentException(
                    "registry must not be null"); //$NON-NLS-1$
        this.manager = manager;
        this.registry = registry;
        this.configs = new HashMap<IAbstractServiceElementDescriptor, ServiceConfiguration>();
        this.context = context;
        registry.addListener(createServiceRegistryListener());
    }

    /**
     * The service is looked up lazily and cached under this object's monitor. A default
     * configuration location is registered first if none exists. The first successful call also
     * adds the change listener, and shutdown removes it again.
     */
    private IConfigurationPropertiesService getConfigPropertyService() {
        synchronized (this) {
            if (configProperties == null) {
                ServiceReference ref = context
                        .getServiceReference(IDefaultConfigurationLocation.class
                                .getName());
                if (ref == null) {
                    // no default configuration location is registered, so register one.
                    RepoServiceBundleActivator
                            .registerDefaultConfigurationLocationService();
                }
                configPropertyServiceReference = context
                        .getServiceReference(IConfigurationPropertiesService.class
                                .getName());
                if (configPropertyServiceReference == null)
                    throw new IllegalStateException(NLS
                            .bind("No OSGi service was found with the registered name {0}", //$NON-NLS-1$
                                    IConfigurationPropertiesService.class
                                            .getName()));

                configProperties = (IConfigurationPropertiesService) context
                        .getService(configPropertyServiceReference);
                // The reference is cleared so that a later call looks it up again. getService was
                // never successful, so no ungetService is owed for it.
                if (configProperties == null) {
                    // this may occur because the service was unregistered
                    // after we acquired the service reference above
                    configPropertyServiceReference = null;
                    throw new IllegalStateException(
                            NLS.bind(
                                    "The service {0} was found but was unregistered before it could be acquired.", //$NON-NLS-1$
                                    IConfigurationPropertiesService.class
                                            .getName()));
                }
                propertyChangeListener = createConfigurationPropertyChangeListener();
                configProperties
                        .addPropertyChangeListener(propertyChangeListener);
            }
            return configProperties;
        }
    }

    /**
     * Reverses getConfigPropertyService. The listener is removed before the service is released,
     * and clearing the fields lets a later call acquire the service again.
     */
    void shutdown() {
        if (configProperties != null) {
            if (propertyChangeListener != null) {
                configProperties
                        .removePropertyChangeListener(propertyChangeListener);
            }
            configProperties = null;
        }

        if (configPropertyServiceReference != null) {
            context.ungetService(configPropertyServiceReference);
            configPropertyServiceReference = null;
        }
    }

    private IConfigurationPropertyChangeListener createConfigurationPropertyChangeListener() {
        return new AbstractConfigurationPropertyChangeListener() {
            ThreadLocal<List<String>> tlKeysNoRestartRequired =
                    new ThreadLocal<List<String>>() {
                        @Override
                        protected List<String> initialValue() {
                            return new ArrayList<String>();
                        }
                    };

            public void configurationChanged(
                    Collection<IConfigurationPropertyChange> changes)
                    throws ConfigurationPropertyException {
                List<ConfigurationPropertyException> failures = null;

                boolean needsFrameworkRestart = false;
                Set<IAbstractServiceElementDescriptor> needsServiceRestart = new HashSet<IAbstractServiceElementDescriptor>();
                Set<IAbstractServiceElementDescriptor> needsNoRestart = new HashSet<IAbstractServiceElementDescriptor>();

                Map<String, Set<ServicePropertyPair>> configurationProperties = getAllKnownConfigurationProperties();
                /*
                 * Build up the set of interested services based on the changed
                 * properties and the update policies
                 */
                for (Map.Entry<String, Set<ServicePropertyPair>> entry : configurationProperties
                        .entrySet()) {
                    String qualifiedKey = entry.getKey();
                    if (keyChanged(qualifiedKey, changes)) {
                        IConfigurationPropertyElementDescriptor config;
                        IConfigurationPropertyElementDescriptor.UpdatePolicy updatePolicy;
                        IAbstractServiceElementDescriptor serviceDescriptor;

                        for (ServicePropertyPair pair : entry.getValue()) {
                            serviceDescriptor = pair.service;

                            // Keys put on this list by getUnencodedSensitiveProperties on the same
                            // thread are handled as NO_RESTART_REQUIRED, whatever policy is
                            // declared for them. The rewrite only encodes a value that has not
                            // changed, so no service restart should follow from it.
                            if (tlKeysNoRestartRequired.get().contains(
                                    qualifiedKey)) {
                                /*
                                 * This change has been marked, for this thread,
                                 * as a no-restart required change.
                                 */
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug(new StringBuilder(
                                            "Overriding policy for \"")
                                            .append(qualifiedKey)
                                            .append("\": UpdatePolicy.NO_RESTART_REQUIRED")
                                            .toString());
                                }
                                updatePolicy = IConfigurationPropertyElementDescriptor.UpdatePolicy.NO_RESTART_REQUIRED;
                            } else {
                                config = pair.config;
                                updatePolicy = config.getUpdatePolicy();
                            }

                            switch (updatePolicy) {
                            case FRAMEWORK_RESTART_REQUIRED:
                                needsFrameworkRestart = true;
                                break;
                            case SERVICE_RESTART_REQUIRED:
                                needsServiceRestart.add(serviceDescriptor);
                                break;
                            case NO_RESTART_REQUIRED:
                                needsNoRestart.add(serviceDescriptor);
                                break;
                            default:
                                String pattern2 = "Unknown update policy \"{0}\"."; //$NON-NLS-1$
                                String message2 = NLS.bind(pattern2, updatePolicy);
                                throw new UnsupportedOperationException(message2);
                            }
                        }
                    }
                }
                // The thread-local list is cleared here, before any restart or update is
                // attempted. If it were left in place, a later batch on the same pooled thread
                // would skip restarts for those keys. An exception thrown in the loop above leaves
                // the list as it is.
                tlKeysNoRestartRequired.remove();
                /*
                 * Perform the interested restarts based on policy.
                 */
                if (needsFrameworkRestart) {
                    // A framework restart is not performed; only the message is logged.
                    String message = Messages
                            .getServerString(NLS_SERVER_RESTART_REQUIRED_LOG_MESSAGE);
                    LOG.warn(message);
                }

                // initialize its tl state to false, we will set it to true only when needed.
                serverRestartRequired.set(Boolean.FALSE);

                // A service that needs a restart can also appear in needsNoRestart when another of
                // its keys has that policy. In that case the service is restarted first and then
                // has its properties updated as well.
                if (!needsServiceRestart.isEmpty()) {
                    restartServices(needsServiceRestart);
                }

                for (IAbstractServiceElementDescriptor descriptor : needsNoRestart) {
                    IActivationManagerOwner activationOwner = manager
                            .getBundleActivationOwner(descriptor);
                    if (activationOwner != null) {
                        // A failure in one service does not stop the others. Every failure is
                        // collected and reported once the whole batch has been applied.
                        try {
                            activationOwner.updateConfigurationProperties();
                        } catch (Throwable e) {
                            String serverPattern = Messages
                                    .getServerString(NLS_FAILED_TO_UPDATE_CONFIGURATION_PROPERTIES);
                            String serverMessage = NLS.bind(serverPattern,
                                    activationOwner.getImplementationClassName());
                            LOG.warn(serverMessage, e);
                            if (failures == null) {
                                failures = new ArrayList<ConfigurationPropertyException>();
                            }
                            // XXX: Here we probably want to return a more
                            // information client message than a general string
                            String clientPattern = Messages
                                    .getServerString(NLS_FAILED_TO_UPDATE_CONFIGURATION_PROPERTIES);
                            String clientMessage = NLS.bind(clientPattern,
                                    activationOwner.getImplementationClassName());
                            failures.add(new ConfigurationPropertyException(
                                    clientMessage, e));
                        }
                    }
                }

                // An exception is thrown at the end of the batch property update
                if (failures != null) {
                    // A single failure is rethrown as it is. Two or more are reduced to one
                    // generic message, and their causes appear only in the server log.
                    if (failures.size() == 1) {
                        throw failures.get(0);
                    }
                    throw new ConfigurationPropertyException(
                            Messages.getClientString("ServiceConfigurationUpdate.MultipleConfigurationUpdateErrors")); //$NON-NLS-1$
                }

                // This check comes after the failure check, so a batch with update failures
                // reports those failures and not the restart warning.
                if (serverRestartRequired.get()) {
                    // a service or UI needs a restart, throw exception
                    String summary = Messages.getClientString(NLS_SERVER_RESTART_REQUIRED_RESPONSE_MESSAGE);
                    LOG.warn(summary);
                    String explanation = Messages.getClientString(NLS_SERVER_RESTART_REQUIRED_RESPONSE_MESSAGE + NLS_EXPLANATION_SUFFIX);
                    String useraction = Messages.getClientString(NLS_SERVER_RESTART_REQUIRED_RESPONSE_MESSAGE + NLS_USERACTION_SUFFIX);
                    ThreePartRepositoryException tpe = new ThreePartRepositoryException(
                            ThreePartRepositoryException.Type.WARNING, summary);
                    tpe.setExplanation(explanation);
                    tpe.setUserAction(useraction);
                    throw new ConfigurationPropertyException(tpe);
                }
            }

            // The services are released and re-acquired in two phases. Every affected service is
            // first brought to the unregistered state while activation is disabled, and only after
            // that is anything re-acquired. This avoids re-binding one service while another that
            // it depends on is still down.
            private void restartServices(Set<IAbstractServiceElementDescriptor> needsServiceRestart) {
                LOG.debug(String
                        .format("Services are being restarted. The following services need a service restart: %s",
                                needsServiceRestart));
                /*
                 * First determine what services we actually should restart
                 */

                Set<IBundleActivationManager> managersToRestart = new HashSet<IBundleActivationManager>(
                        needsServiceRestart.size() * 2);
                // This acquires the write lock for execution of this code.
                acquireRestartServicesWriteLock();
                // acquireRestartServicesWriteLock does nothing when this thread already holds the
                // read lock. In that case the restart runs alongside other services, which is how
                // a deadlock against this thread's own read lock is avoided.
                try {
                    // This disables publication of service events to avoid
                    // concurrent issues with other threads while the services
                    // are in the unregistered state.
                    AbstractActivationManagerOwner.disableActivation();
                    try {
                        for (IAbstractServiceElementDescriptor descriptor : needsServiceRestart) {
                            IActivationManagerOwner activationOwner = manager
                                    .getBundleActivationOwner(descriptor);
                            if (activationOwner != null
                                    && activationOwner.isStarted()) {
                                // only restart started services
                                IBundleActivationManager activationManager = activationOwner
                                        .getBundleActivationManager();
                                // Optional imports are released before required ones. On the way
                                // back up, required imports are acquired first, so the two orders
                                // mirror each other.
                                activationManager
                                        .releaseOptionalImportedServices();
                                activationManager.releaseImportedServices();
                                managersToRestart.add(activationManager);
                            }
                        }
                    } finally {
                        // enable publication of service events once all
                        // of the affected services are in the unregistered
                        // state.
                        AbstractActivationManagerOwner.enableActivation();
                    }
                    for (IBundleActivationManager activationManager : managersToRestart) {
                        /*
                         * Re-import the services
                         */
                        activationManager.acquireImportedServices();
                        /*
                         * Re-bind the property values to the service and 
                         * re-register the service(s)
                         */
                        activationManager.acquireOptionalImportedServices();
                    }
                } finally {
                    releaseRestartServicesWriteLock();
                }
            }

            // Two groups of changes are returned: the caller's changes, and no-op updates that
            // rewrite stored sensitive values which are still unencoded. Both groups then go
            // through convertToEncodingChanges, so every sensitive value is stored in encoded
            // form.
            public Collection<IConfigurationPropertyChange> prePersistHook(
                    Map<String, String> currentValues,
                    Collection<IConfigurationPropertyChange> changes)
                    throws ConfigurationPropertyException {
                /*
                 * Convert all sensitive properties from the unencoded state to
                 * encoded state.
                 */
                ConfigurationPropsRegistry configPropRegistry = new ConfigurationPropsRegistry(
                        registry);
                // This call also records keys in the thread-local no-restart list.
                // configurationChanged reads that list later on the same thread.
                Collection<IConfigurationPropertyChange> encodingChanges = getUnencodedSensitiveProperties(
                        currentValues, changes, configPropRegistry);

                // All changes plus the changes to the sensitive properties
                Collection<IConfigurationPropertyChange> allChanges =
                        new ArrayList<IConfigurationPropertyChange>(changes.size()
                                + encodingChanges.size());
                allChanges.addAll(changes);
                allChanges.addAll(encodingChanges);

                return convertToEncodingChanges(
                        currentValues, allChanges, configPropRegistry);
            }

            private Collection<IConfigurationPropertyChange> getUnencodedSensitiveProperties(
                    Map<String, String> allProps,
                    Collection<IConfigurationPropertyChange> changes,
                    ConfigurationPropsRegistry configPropRegistry) {
                /*
                 * Collect all of the properties that are not part of an upcoming change.
                 * If they are properties that are sensitive and they have an
                 * unencoded value, then we will need to convert them to the
                 * encoded state.
                 */
                Collection<IConfigurationPropertyChange> encodingChanges = new ArrayList<IConfigurationPropertyChange>();
                for (Map.Entry<String, String> entry : allProps.entrySet()) {
                    String propName = entry.getKey();

                    // Keys that the batch already changes are skipped. The change itself encodes
                    // their new value, and adding an update here would touch the key twice.
                    if (keyChanged(propName, changes)) {
                        continue;
                    }

                    String propValue = entry.getValue();
                    if (configPropRegistry.isSensitive(propName)
                            && !ServiceConfiguration.isEncoded(propValue)) {
                        /*
                         * The value is unencoded and needs to be encoded.
                         * Because the value hasn't changed, then there should
                         * be no restart required.
                         */
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(new StringBuilder(
                                    "The property \"").append(propName) //$NON-NLS-1$
                                    .append("\" is being encoded but the value hasn't changed. This should not cause a service restart") //$NON-NLS-1$
                                    .toString());
                        }

                        /*
                         * Mark this property key as a no-restart required
                         * change for this thread.
                         */
                        tlKeysNoRestartRequired.get().add(propName);
                        // The update uses the same value as both the old and new value. The value
                        // is therefore only encoded by convertToEncodingChanges, and its meaning
                        // stays the same.
                        encodingChanges
                                .add(ConfigurationPropertyChangeFactory
                                        .createPropertyUpdate(propName,
                                                propValue, propValue));
                    }
                }
                return encodingChanges;
            }
        };
    }

    /**
     * Links a service to one of its property declarations. The set for a key can hold several
     * pairs, one for each service that declares that key.
     */
    static class ServicePropertyPair {
        final IAbstractServiceElementDescriptor service;
        final IConfigurationPropertyElementDescriptor config;

        ServicePropertyPair(IAbstractServiceElementDescriptor service,
                IConfigurationPropertyElementDescriptor config) {
            if (service == null)
                throw new IllegalArgumentException(
                        "The service cannot be null"); //$NON-NLS-1$
            if (config == null)
                throw new IllegalArgumentException("The config cannot be null"); //$NON-NLS-1$
            this.service = service;
            this.config = config;
        }
    }

    /**
     * Returns a map of all known property keys being used by the
     * known services. The map contains the property key as the map's key and
     * the interested services as the map's value set.
     * 
     * @return Map<String,Set<ServicePropertyPair>>
     */
    Map<String, Set<ServicePropertyPair>> getAllKnownConfigurationProperties() {
        // Properties are gathered only from services that already have a configuration in configs,
        // not from every service in the registry.
        final Map<String, Set<ServicePropertyPair>> allProps = new HashMap<String, Set<ServicePropertyPair>>();

        Set<IAbstractServiceElementDescriptor> configKeys;
        // The keys are copied while the lock is held, and the descriptors are walked after it is
        // released, so configs is not locked during descriptor lookups.
        synchronized (configs) {
            configKeys = new HashSet<IAbstractServiceElementDescriptor>(configs.keySet());
        }
        for (IAbstractServiceElementDescriptor serviceElement : configKeys) {
            IPrerequisitesElementDescriptor prerequisitesElementDescriptor = serviceElement
                    .getPrerequisitesElementDescriptor();
            if (prerequisitesElementDescriptor == null) {
                continue;
            }
            IConfigurationPropertiesElementDescriptor configurationPropertiesElementDescriptor = prerequisitesElementDescriptor
                    .getConfigurationPropertiesElementDescriptor();
            if (configurationPropertiesElementDescriptor == null) {
                continue;
            }
            List<IConfigurationPropertyElementDescriptor> descriptors = configurationPropertiesElementDescriptor
                    .getConfigurationPropertyElementDescriptors();
            if (descriptors == null) {
                continue;
            }
            for (IConfigurationPropertyElementDescriptor descriptor : descriptors) {
                final String qualifiedName = descriptor.getQualifiedName();
                Set<ServicePropertyPair> services = allProps.get(qualifiedName);
                if (services == null) {
                    services = new HashSet<ServicePropertyPair>(2);
                    allProps.put(qualifiedName, services);
                }
                services.add(new ServicePropertyPair(serviceElement, descriptor));
            }
        }
        return allProps;
    }

    /**
     * Once an extension is removed, its cached configuration is dropped. A later lookup then
     * builds a fresh one from the registry.
     */
    private ExtensionRegistryReaderListener<IServiceProviderElementDescriptor> createServiceRegistryListener() {
        return new BasicExtensionRegistryReaderListener<IServiceProviderElementDescriptor>() {
            @Override
            public void handleExtensionRemoved(IConfigurationElement element,
                    IServiceProviderElementDescriptor descriptor)
                    throws Exception {
                removeConfiguration(descriptor);
            }
        };
    }

    void addConfiguration(IAbstractServiceElementDescriptor descriptor) {
        getConfiguration(descriptor);
    }

    ServiceConfiguration getConfiguration(
            IAbstractServiceElementDescriptor descriptor) {
        if (descriptor == null)
            throw new IllegalArgumentException(
                    "descriptor must not be null"); //$NON-NLS-1$

        // Get and create happen under one lock, so two threads cannot create two configurations
        // for the same descriptor.
        synchronized (configs) {
            ServiceConfiguration config = configs.get(descriptor);
            if (config == null) {
                config = new ServiceConfiguration(descriptor, this);
                configs.put(descriptor, config);
            }
            return config;
        }
    }

    /**
     * Get the configuration associated with the provider element descriptor
     * <code>IServiceProviderElementDescriptor</code> that contains the
     * specified interface. If more than one is found, null will be returned.
     * After going through the known configurations, if no config is found,
     * the descriptor for the interface is looked up in the registry and a
     * configuration is created for it.
     * 
     * @param serviceInterfaceClassName
     * @return configuration
     */
    ServiceConfiguration getConfigurationForInterface(
            String serviceInterfaceClassName) {
        if (serviceInterfaceClassName == null) {
            throw new IllegalArgumentException(
                    "serviceInterfaceClassName must not be null"); //$NON-NLS-1$
        }
        IAbstractServiceElementDescriptor foundDescriptor = null;
        ServiceConfiguration foundConfig = null;

        // The lock is held across the scan and the registry fallback. getConfiguration locks
        // configs again, which is allowed because Java monitors are reentrant.
        synchronized (configs) {
            for (Map.Entry<IAbstractServiceElementDescriptor, ServiceConfiguration> entry : configs
                    .entrySet()) {
                IAbstractServiceElementDescriptor descriptor = entry.getKey();
                if (descriptor instanceof IServiceProviderElementDescriptor) {
                    IServiceProviderElementDescriptor serviceDescriptor = (IServiceProviderElementDescriptor) descriptor;
                    if (serviceDescriptor
                            .providesInterface(serviceInterfaceClassName)) {
                        if (foundDescriptor == null) {
                            foundDescriptor = descriptor;
                            foundConfig = entry.getValue();
                        } else {
                            // When more than one cached provider offers the interface, null is
                            // returned and the registry is not consulted.
                            return null;
                        }
                    }
                }
            }
            if (foundConfig != null) {
                return foundConfig;
            }
            IServiceProviderElementDescriptor descriptor = registry
                    .getServiceProviderElementDescriptorForInterface(serviceInterfaceClassName);
            return getConfiguration(descriptor);
        }
    }

    ServiceConfiguration getConfiguration(String serviceImplementationClassName) {
        if (serviceImplementationClassName == null) {
            throw new IllegalArgumentException(
                    "serviceImplementationClassName must not be null"); //$NON-NLS-1$
        }
        synchronized (configs) {
            for (Map.Entry<IAbstractServiceElementDescriptor, ServiceConfiguration> entry : configs
                    .entrySet()) {
                // Only the first match is returned. If several descriptors share an implementation
                // class, which one comes back depends on HashMap iteration order.
                if (entry.getKey().getImplementationClassAttribute()
                        .equals(serviceImplementationClassName)) {
                    return entry.getValue();
                }
            }
            IAbstractServiceElementDescriptor descriptor = getServiceElementDescriptor(serviceImplementationClassName);
            return getConfiguration(descriptor);
        }
    }

    private IAbstractServiceElementDescriptor getServiceElementDescriptor(
            String serviceImplementationClassName) {
        IAbstractServiceElementDescriptor descriptor = registry
                .getServiceProviderElementDescriptor(serviceImplementationClassName);

        if (descriptor == null) {
            // see if it is an extension service
            ExtensionServiceLocatorExtensionRegistry extensionServiceLocatorRegistry = new ExtensionServiceLocatorExtensionRegistry();
            try {
                extensionServiceLocatorRegistry.start();
                descriptor = extensionServiceLocatorRegistry
                        .getExtensionServiceDescriptor(serviceImplementationClassName);
            } finally {
                extensionServiceLocatorRegistry.stop();
            }
        }

        if (descriptor == null) {
            String message = String
                    .format("Internal Error: The service configuration for %s could not be found. "
                            + "If the service is an extension service, consider using "
                            + "/com.ibm.team.repository.service/schema/extensionServiceLocator.exsd "
                            + "for a quick and easy fix to this problem.",
                            serviceImplementationClassName);
            LOG.error(message);
            throw new IllegalArgumentException(message);
        }
        return descriptor;
    }

    String getOverrideString(String key) {
        return getConfigPropertyService().getString(key);
    }

    void loadProperties(String url) throws IOException {
        getConfigPropertyService().loadProperties(url);
    }

    void removeConfiguration(IAbstractServiceElementDescriptor descriptor) {
        synchronized (configs) {
            configs.remove(descriptor);
        }
    }

    private final IServiceProviderRegistry registry;
    private final OsgiServicesManager manager;
    private Map<IAbstractServiceElementDescriptor, ServiceConfiguration> configs;
    private IConfigurationPropertiesService configProperties;
    private IConfigurationPropertyChangeListener propertyChangeListener;
    private ServiceReference configPropertyServiceReference;
    private final BundleContext context;

    /**
     * For a map of properties that may contain unencoded sensitive properties,
     * return a collection of changes in which the values of sensitive
     * properties are encoded.
     * 
     * @param allProperties
     * @param changes
     * @param configPropRegistry
     * @return Collection<IConfigurationPropertyChange>
     * @throws ConfigurationOutOfSyncException
     */
    private Collection<IConfigurationPropertyChange> convertToEncodingChanges(
            Map<String, String> allProperties,
            Collection<IConfigurationPropertyChange> changes,
            final ConfigurationPropsRegistry configPropRegistry) throws ConfigurationOutOfSyncException {

        // start with a mutable copy of the snapshot of properties
        // to which the changes are applied
        final Map<String, String> temp = new HashMap<String, String>(allProperties);

        /*
         * We will need to return a *new collection* of changes because the
         * current changes may contain unencoded values. In order to gain access
         * to the replacement values while each change is applied via
         * applyChange(Map<String,String>), we use a map wrapper that records
         * a replacement change for every property with a registered access policy.
         */
        final IConfigurationPropertyChange[] replacedChange = new IConfigurationPropertyChange[1];
        /*
         * This map watcher is used for one change at a time, since the changes
         * of the batch are applied one after another.
         */
        Map<String, String> mapWatcher = new Map<String, String>() {
            public void clear() {
                throw new UnsupportedOperationException();
            }

            // Changes read and return plain values. Sensitive values stored in temp are encoded,
            // so they are decoded here before a change sees them.
            private String toUnencodedValue(String key, String value) {
                IConfigurationPropertyElementDescriptor.AccessPolicy accessPolicy = configPropRegistry.getAccessPolicy(key);
                if (accessPolicy != null &&
                        accessPolicy == IConfigurationPropertyElementDescriptor.AccessPolicy.SENSITIVE &&
                        value != null) {
                    value = ServiceConfiguration.decodeValue(key, value);
                }
                return value;
            }

            public boolean containsKey(Object key) {
                return temp.containsKey(key);
            }

            public boolean containsValue(Object value) {
                return temp.containsValue(value);
            }

            public Set<Entry<String, String>> entrySet() {
                throw new UnsupportedOperationException();
            }

            public String get(Object key) {
                return toUnencodedValue((String) key, temp.get(key));
            }

            public boolean isEmpty() {
                return temp.isEmpty();
            }

            public Set<String> keySet() {
                throw new UnsupportedOperationException();
            }

            // A value stored for a key that has an access policy is recorded as a replacement
            // change. A sensitive value is encoded first, so the persisted change never holds the
            // plain value. A key without a registered policy keeps the original change.
            public String put(String key, String value) {
                IConfigurationPropertyElementDescriptor.AccessPolicy accessPolicy = configPropRegistry.getAccessPolicy(key);
                if (accessPolicy != null) {
                    if (accessPolicy == IConfigurationPropertyElementDescriptor.AccessPolicy.SENSITIVE &&
                            value != null) {
                        value = ServiceConfiguration.encodeValue(key, value);
                    }
                    replacedChange[0] = ConfigurationPropertyChangeFactory
                            .createPropertyReplacement(key, value);
                } else {
                    LOG.debug(String
                            .format(
                                    "No access policy registered for the property named \"%s\", so the server will assume that it is not a sensitive property",
                                    key));
                }
                return toUnencodedValue(key, temp.put(key, value));
            }

            public String remove(Object key) {
                return toUnencodedValue((String) key, temp.remove(key));
            }

            public int size() {
                return temp.size();
            }

            public Collection<String> values() {
                throw new UnsupportedOperationException();
            }

            public void putAll(Map<? extends String, ? extends String> t) {
                throw new UnsupportedOperationException();
            }
        };

        Collection<IConfigurationPropertyChange> newChanges = new ArrayList<IConfigurationPropertyChange>();

        // the changes are iterated in the order of the collection
        for (IConfigurationPropertyChange change : changes) {
            // reset the replacement so that no value from a previous
            // change is reused
            replacedChange[0] = null;
            // A change that calls entrySet, keySet, values, putAll or clear gets an
            // UnsupportedOperationException. Changes may only use single-key access.
            change.applyChange(mapWatcher);

            if (replacedChange[0] != null) {
                // use the replacement change that carries the encoded value
                newChanges.add(replacedChange[0]);
            } else {
                // the change does not impact the encoding of the property
                newChanges.add(change);
            }
        }
        return newChanges;
    }

    static boolean keyChanged(String key,
            Collection<IConfigurationPropertyChange> changes) {
        for (IConfigurationPropertyChange change : changes) {
            if (change.affectsKey(key)) {
                return true;
            }
        }
        return false;
    }

    ServiceConfigurationUpdate createConfigurationUpdate(boolean persistChanges) {
        return new ServiceConfigurationUpdate(getConfigPropertyService(),
                persistChanges);
    }

    void ensureUpToDate() throws ConfigurationPropertyException {
        getConfigPropertyService().ensureUpToDate();
    }
    
    /**
     * Attempts to acquire the read lock of ConfigurationManager.restartServicesLock for the current thread.  
     * The <code>ConfigurationManager.RESTART_SERVICES_READ_LOCK_TIMEOUT</code> gives the
     * number of milliseconds of timeout.
     * 
     * Services call this.
     * 
     * @return true if the lock is obtained successfully.
     *         false if the lock is not obtained
     *         
     * @see releaseRestartServicesReadLock()
     */
    public boolean tryAcquireRestartServicesReadLock() {
        try {
            // The default timeout is 3000 ms, and the system property above can override it. A
            // caller that gets false should not go on as if it held the lock.
            return restartServicesLock.readLock().tryLock
                    (RESTART_SERVICES_READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // reassert interrupt
            Thread.currentThread().interrupt();
            return false;
        }
    }
    
    /**
     * Releases the read lock (if held).
     * 
     * Must be balanced with <code>ConfigurationManager.tryAcquireRestartServicesReadLock()</code>.
     * 
     * @see ConfigurationManager.tryAcquireRestartServicesReadLock()
     */
    public void releaseRestartServicesReadLock() {
        // Guarded so that a caller whose tryAcquire failed can still call this without an
        // IllegalMonitorStateException.
        if (restartServicesLock.getReadHoldCount() > 0) {
            // must unlock the read lock
            restartServicesLock.readLock().unlock();
        }
    }
    
    /**
     * Acquisition of <code>ConfigurationManager.restartServicesLock</code> blocks waiting on all
     * the service threads to release the read lock. Then exclusive access is held during the restart.
     * 
     * Avoid deadlock by insuring that if the current thread is already a service thread (holds
     * the restartServicesLock read lock), this does not try to acquire the write lock.
     */
    void acquireRestartServicesWriteLock() {
        // A service thread that already holds the read lock skips the write lock. Trying to
        // upgrade a ReentrantReadWriteLock would block forever.
        if (restartServicesLock.getReadHoldCount() == 0) {
            restartServicesLock.writeLock().lock();
        }
    }

    void releaseRestartServicesWriteLock() {
        // This pairs with the acquire method above, which may have taken no lock at all. Unlocking
        // only when this thread holds the write lock keeps the two balanced.
        if (restartServicesLock.isWriteLockedByCurrentThread()) {
            restartServicesLock.writeLock().unlock();
        }
    }
    
    void setServerRestartRequired() {
        serverRestartRequired.set(Boolean.TRUE);
    }
    
    /**
     * There is no initial value, so get returns null until configurationChanged sets it on the
     * thread. That method sets it to FALSE before any reads.
     */
    private ThreadLocal<Boolean> serverRestartRequired = new ThreadLocal<Boolean>();
    
    /**
     * Indexes every declared property by qualified name, covering both service providers and
     * extension services. When two services declare the same name, the one processed last wins.
     */
    private static class ConfigurationPropsRegistry {
        static class PropDescriptor {
            final IConfigurationPropertyElementDescriptor _configPropDesc;

            PropDescriptor(
                    IConfigurationPropertyElementDescriptor configPropDesc) {
                _configPropDesc = configPropDesc;
            }
        }

        private final Map<String, PropDescriptor> _propTable;
        ConfigurationPropsRegistry(final IServiceProviderRegistry registry) {
            final List<IServiceProviderElementDescriptor> descriptors = registry
                    .getServiceProviderElementDescriptors();

            List<IExtensionServiceElementDescriptor<?>> extensionServiceDescriptors = ExtensionServiceRegistry.INSTANCE
                    .getServiceProviderElementDescriptors();

            _propTable = new HashMap<String, PropDescriptor>(
                    (descriptors.size() + extensionServiceDescriptors.size()) / 2 * 4 / 3 + 1);

            for (IServiceProviderElementDescriptor serviceDesc : descriptors) {
                IPrerequisitesElementDescriptor preReqDesc = serviceDesc
                        .getPrerequisitesElementDescriptor();
                if (preReqDesc == null) {
                    continue;
                }

                IConfigurationPropertiesElementDescriptor configPropsDesc = preReqDesc
                        .getConfigurationPropertiesElementDescriptor();
                if (configPropsDesc == null) {
                    continue;
                }
                for (IConfigurationPropertyElementDescriptor configPropDesc : configPropsDesc
                        .getConfigurationPropertyElementDescriptors()) {
                    PropDescriptor propDescriptor = new PropDescriptor(
                            configPropDesc);
                    _propTable
                            .put(configPropDesc.getQualifiedName(), propDescriptor);
                }
            }

            for (IExtensionServiceElementDescriptor extensionServiceDesc : extensionServiceDescriptors) {
                IPrerequisitesElementDescriptor preReqDesc = extensionServiceDesc
                        .getPrerequisitesElementDescriptor();
                if (preReqDesc == null) {
                    continue;
                }

                IConfigurationPropertiesElementDescriptor configPropsDesc = preReqDesc
                        .getConfigurationPropertiesElementDescriptor();
                if (configPropsDesc == null) {
                    continue;
                }
                for (IConfigurationPropertyElementDescriptor configPropDesc : configPropsDesc
                        .getConfigurationPropertyElementDescriptors()) {
                    PropDescriptor propDescriptor = new PropDescriptor(
                            configPropDesc);
                    _propTable
                            .put(configPropDesc.getQualifiedName(), propDescriptor);
                }
            }

        }
        boolean isSensitive(String propName) {
            if (getAccessPolicy(propName) == IConfigurationPropertyElementDescriptor.AccessPolicy.SENSITIVE) {
                return true;
            }
            return false;
        }

        /**
         * Returns null for names that no service declares. Callers treat that as not sensitive.
         */
        IConfigurationPropertyElementDescriptor.AccessPolicy getAccessPolicy(String propName) {
            PropDescriptor desc = getDescriptor(propName);
            if (desc == null) {
                return null;
            }
            return desc._configPropDesc.getAccessPolicy();
        }
        
        PropDescriptor getDescriptor(String propName) {
            return _propTable.get(propName);
        }
    }
}
