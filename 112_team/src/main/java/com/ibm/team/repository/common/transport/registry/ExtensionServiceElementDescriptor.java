package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.transport.internal.registry.ExtensionServiceActivationManagerOwner;
import com.ibm.team.repository.common.transport.internal.registry.ExtensionServiceRegistry;
import com.ibm.team.repository.common.transport.internal.registry.IExtensionServiceActivationHandler;
import com.ibm.team.repository.common.transport.internal.registry.IOptionalServiceElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IPrerequisitesElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IRequiredServiceElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.PrerequisitesElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.SimplePrerequisitesElementDescriptor;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.eclipse.soda.sat.core.record.interfaces.IServiceRecord;
import org.eclipse.soda.sat.core.util.FactoryUtility;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Instances of this class represent &lt;extensionService&gt; elements.
 * 
 * @param T The service interface type.
 */
public class ExtensionServiceElementDescriptor<T> extends AbstractElementDescriptor implements IExtensionServiceElementDescriptor<T> {

    // NLS messages
    private static final String NLS_EXTENSION_SERVICE_HAS_NOT_BEEN_STARTED = "ExtensionServiceElementDescriptor.ExtensionServiceHasNotBeenStarted"; //$NON-NLS-1$
    private static final String NLS_FAILED_TO_CREATE_SERVICE_INSTANCE = "ExtensionServiceElementDescriptor.FailedToCreateServiceInstance"; //$NON-NLS-1$
    private static final String NLS_FAILED_TO_REGISTER_EXTENSION_SERVICE = "ExtensionServiceElementDescriptor.FailedToRegisterExtensionService"; //$NON-NLS-1$
    private static final String NLS_FAILED_TO_START_EXTENSION_SERVICE = "ExtensionServiceElementDescriptor.FailedToStartExtensionService"; //$NON-NLS-1$
    private static final String NLS_FAILED_TO_STOP_EXTENSION_SERVICE = "ExtensionServiceElementDescriptor.FailedToStopExtensionService"; //$NON-NLS-1$
    private static final String NLS_FAILED_TO_STOP_EXTENSION_SERVICE_WHEN_BUNDLE_STOPPING = "ExtensionServiceElementDescriptor.FailedToStopExtensionServiceWhenBundleStopping"; //$NON-NLS-1$
    private static final String NLS_FAILED_TO_UNREGISTER_EXTENSION_SERVICE = "ExtensionServiceElementDescriptor.FailedToUnregisterExtensionService"; //$NON-NLS-1$
    private static final String NLS_IMPLEMENTATION_CLASS_COULD_NOT_BE_LOADED_FROM_BUNDLE = "ExtensionServiceElementDescriptor.ImplementationClassCouldNotBeLoadedFromBundle"; //$NON-NLS-1$
    private static final String NLS_IMPLEMENTATION_CLASS_IS_OF_THE_WRONG_TYPE = "ExtensionServiceElementDescriptor.ImplementationClassIsOfTheWrongType"; //$NON-NLS-1$

    // Logger
    private static Log LOGGER = LogFactory.getLog(ExtensionServiceElementDescriptor.class);

    /** <code>true</code> if the service is activated */
    private boolean activated;
    /** The activation handler */
    private IExtensionServiceActivationHandler activationHandler;
    /** The bundle activation manager */
    private IBundleActivationManager bundleActivationManager;
    /** The bundle activation manager owner */
    private ExtensionServiceActivationManagerOwner<IService> bundleActivationManagerOwner;
    /** The value of the componentId attribute */
    private String componentIdAttribute;
    /** The interface class for the service */
    private Class<T> interfaceClass;
    /** The value of the implementationClass attribute */
    private String implementationClassAttribute;
    /** The kind of implementation class */
    private Class<? extends T> kindOfImplementationClass;
    /** Service element listeners */
    private List<IExtensionServiceElementDescriptorListener<T>> listeners;
    /** The element descriptor for the prerequisite services */
    private IPrerequisitesElementDescriptor prerequisitesElementDescriptor;
    /** <code>true</code> if the service has been started */
    private volatile boolean started;
    /** The implementation */
    private T implementation;
    /** The service record for the service */
    private IServiceRecord serviceRecord;
    /** The lock for the activation state and service record */
    private final Object activationLock = new Object();
    /** The lock for the implementation */
    private final Object implementationLock = new Object();
    /** The start lock */
    private final ReadWriteLock startLock = new ReentrantReadWriteLock();
    /** The lock for the list of listeners */
    private final ReadWriteLock listenersLock = new ReentrantReadWriteLock();
    /** The bundle listener that is registered on the bundle context */
    private BundleListener bundleListener;
    /** The list of optional interface classes */
    private final List<Class<?>> optionalInterfaces = new ArrayList<Class<?>>(0);

    /**
     * Creates a new instance from an element.
     * 
     * @param element A descriptor for a &lt;extensionService&gt; element.
     * @param interfaceClass The required interface for the service.
     * @throws IllegalArgumentException If <code>interfaceClass</code> is <code>null</code> or not an interface.
     */
    public ExtensionServiceElementDescriptor(IConfigurationElement element, Class<T> interfaceClass) {

        super(element, "extensionService"); //$NON-NLS-1$
        setActivationHandler(createActivationHandler());
        // Listeners are guarded by listenersLock: adding and removing take the write lock,
        // notification takes the read lock.
        setListeners(new ArrayList<IExtensionServiceElementDescriptorListener<T>>(3));
        // activated starts false, so the first getImplementation call forces activation through
        // the owner.
        setActivated(false);
        setInterfaceClass(interfaceClass);
    }

    public void addOptionalInterfaceClass(Class<?> optionalInterface) {
        // This list has no lock and keeps duplicates; it is passed to each new service record, so
        // interfaces added after a record exists only apply from the next record.
        this.optionalInterfaces.add(optionalInterface);
    }

    public void addListener(IExtensionServiceElementDescriptorListener<T> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null"); //$NON-NLS-1$
        }
        List<IExtensionServiceElementDescriptorListener<T>> listeners = getListeners();
        ReadWriteLock readWriteLock = this.listenersLock;
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            // Duplicates are not checked, so the same listener added twice is notified twice.
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    public void addOptionalPrerequisiteService(Class<?> serviceInterfaceClass) {
        addOptionalPrerequisiteService(serviceInterfaceClass, null);
    }

    public void addOptionalPrerequisiteService(Class<?> serviceInterfaceClass, String filter) {
        if (serviceInterfaceClass == null) {
            throw new IllegalArgumentException("serviceInterfaceClass must not be null"); //$NON-NLS-1$
        }
        IOptionalServiceElementDescriptor optionalServiceElementDescriptor = createOptionalServiceElementDescriptor(serviceInterfaceClass, filter);
        IPrerequisitesElementDescriptor prerequisitesElementDescriptor = getPrerequisitesElementDescriptor();
        prerequisitesElementDescriptor.addOptionalService(optionalServiceElementDescriptor);
    }

    public void addRequiredPrerequisiteService(Class<?> serviceInterfaceClass) {
        addRequiredPrerequisiteService(serviceInterfaceClass, null);
    }

    public void addRequiredPrerequisiteService(Class<?> serviceInterfaceClass, String filter) {
        if (serviceInterfaceClass == null) {
            throw new IllegalArgumentException("serviceInterfaceClass must not be null"); //$NON-NLS-1$
        }
        IRequiredServiceElementDescriptor requiredServiceElementDescriptor = createRequiredServiceElementDescriptor(serviceInterfaceClass, filter);
        IPrerequisitesElementDescriptor prerequisitesElementDescriptor = getPrerequisitesElementDescriptor();
        prerequisitesElementDescriptor.addRequiredService(requiredServiceElementDescriptor);
    }

    /**
     * Returns the implementation without any synchronization.
     * 
     * @return The implementation, which may be <code>null</code>.
     */
    private T basicGetImplementation() {
        return this.implementation;
    }

    private void checkComponentIdAttribute() {
        String value = getComponentIdAttribute();
        checkAttributeIsSet(value, "componentId"); //$NON-NLS-1$
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        checkComponentIdAttribute();
        checkImplementationClassAttribute();
    }

    private void checkImplementationClassAttribute() {
        String value = getImplementationClassAttribute();
        checkAttributeIsSet(value, "implementationClass"); //$NON-NLS-1$
    }

    private void checkKindOfImplementationClass() throws TeamServiceRegistryException {
        Class<?> kindOfImplementationClass = getKindOfImplementationClass();
        // With no kind set, the implementation must be a subclass of AbstractService.
        if (kindOfImplementationClass == null) {
            kindOfImplementationClass = AbstractService.class;
        }
        Class<?> implementationClass;
        try {
            implementationClass = getImplementationClass();
        }
        catch (ClassNotFoundException exception) {
            String implementationClassName = getImplementationClassAttribute();
            String bundleSymbolicName = getBundleSymbolicName();
            String pattern = Messages.getServerString(NLS_IMPLEMENTATION_CLASS_COULD_NOT_BE_LOADED_FROM_BUNDLE);
            String message = NLS.bind(pattern, implementationClassName, new Object[] { bundleSymbolicName });
            throw new TeamServiceRegistryException(message, exception);
        }
        // isAssignableFrom accepts the kind itself or any subclass of it, for example a subclass
        // of AbstractService when no kind was set.
        boolean match = kindOfImplementationClass.isAssignableFrom(implementationClass);
        if (match) {
            return;
        }
        String implementationClassName = getImplementationClassAttribute();
        String bundleSymbolicName = getBundleSymbolicName();
        String kindOfImplementationClassName = kindOfImplementationClass.getName();
        String pattern = Messages.getServerString(NLS_IMPLEMENTATION_CLASS_IS_OF_THE_WRONG_TYPE);
        String message = NLS.bind(pattern, implementationClassName, new Object[] { bundleSymbolicName, kindOfImplementationClassName });
        throw new TeamServiceRegistryException(message);
    }

    /**
     * Create the activation handler for this service.
     * 
     * @return The activation handler.
     */
    private IExtensionServiceActivationHandler createActivationHandler() {
        return new IExtensionServiceActivationHandler() {
            public void handleServiceActivated() {
                ExtensionServiceElementDescriptor.this.handleServiceActivated();
            }

            public void handleServiceDeactivating() {
                ExtensionServiceElementDescriptor.this.handleServiceDeactivating();
            }

            public void handleServiceDeactivated() {
                ExtensionServiceElementDescriptor.this.handleServiceDeactivated();
            }
        };
    }

    private IBundleActivationManager createBundleActivationManager() {
        FactoryUtility factory = FactoryUtility.getInstance();
        String id = createBundleActivationManagerId();
        return factory.createBundleActivationManager(id);
    }

    private String createBundleActivationManagerId() {
        String bundleSymbolicName = getBundleSymbolicName();
        String implementationClassAttribute = getImplementationClassAttribute();
        // The id is the bundle symbolic name, a colon, then the implementationClass attribute; a
        // null bundle name becomes the text "null" through String.valueOf.
        return new StringBuilder(String.valueOf(bundleSymbolicName)).append(':').append(implementationClassAttribute).toString();
    }

    /**
     * Create the implementation of the service.
     * 
     * @return The service implementation.
     */
    private T createImplementation() throws TeamServiceRegistryException {
        checkKindOfImplementationClass();
        T service = null;
        String componentId = getComponentIdAttribute();
        String implementationClassName = getImplementationClassAttribute();
        try {
            // The unchecked cast does not check the type at run time;
            // checkKindOfImplementationClass has already checked the loaded class against the
            // required kind.
            service = (T)createInstance("implementationClass"); //$NON-NLS-1$
            if (service == null) {
                String pattern = Messages.getServerString(NLS_FAILED_TO_CREATE_SERVICE_INSTANCE);
                String message = NLS.bind(pattern, componentId, new Object[] { implementationClassName });
                throw new TeamServiceRegistryException(message);
            }
            return service;
        }
        catch (CoreException exception) {
            IStatus status = exception.getStatus();
            // The CoreException status is wrapped once so its message and cause stay attached as
            // the cause of the final exception.
            TeamServiceRegistryException exp = new TeamServiceRegistryException(status.getMessage(), status.getException());
            String pattern = Messages.getServerString(NLS_FAILED_TO_CREATE_SERVICE_INSTANCE);
            String message = NLS.bind(pattern, componentId, new Object[] { implementationClassName });
            throw new TeamServiceRegistryException(message, exp);
        }
    }

    private IOptionalServiceElementDescriptor createOptionalServiceElementDescriptor(final Class<?> serviceInterfaceClass, final String filter) {
        return new IOptionalServiceElementDescriptor() {
            public String getFilterAttribute() {
                return filter;
            }

            public String getInterfaceAttribute() {
                return serviceInterfaceClass.getName();
            }
        };
    }

    private IRequiredServiceElementDescriptor createRequiredServiceElementDescriptor(final Class<?> serviceInterfaceClass, final String filter) {
        return new IRequiredServiceElementDescriptor() {
            public String getFilterAttribute() {
                return filter;
            }

            public String getInterfaceAttribute() {
                return serviceInterfaceClass.getName();
            }
        };
    }

    /**
     * Returns the activation handler.
     * 
     * @return The activation handler for this service.
     */
    private IExtensionServiceActivationHandler getActivationHandler() {
        return this.activationHandler;
    }

    /**
     * Returns the activation lock.
     * 
     * @return The lock that protects the activation state of the extension service.
     */
    private Object getActivationLock() {
        return this.activationLock;
    }

    /**
     * Returns the implementation lock.
     * 
     * @return The lock that protects the implementation.
     */
    private Object getImplementationLock() {
        return this.implementationLock;
    }

    /**
     * Returns the bundle activation manager for this service.
     * 
     * @return The bundle activation manager for this service.
     */
    private IBundleActivationManager getBundleActivationManager() {
        return this.bundleActivationManager;
    }
    
    /**
     * Returns the bundle activation manager owner for this service.
     * 
     * @return The bundle activation manager owner for this service.
     */
    private ExtensionServiceActivationManagerOwner<IService> getBundleActivationManagerOwner() {
        return this.bundleActivationManagerOwner;
    }

    public String getComponentIdAttribute() {
        return this.componentIdAttribute;
    }

    /**
     * Returns the service object for this extension service. If no service record exists yet, the service is
     * activated if needed (outside the activation lock), then the implementation is created if needed and a
     * service record is created from it while holding the activation lock.
     * 
     * @return The service object from the service record.
     * @throws IllegalStateException If this extension service has not been started.
     */
    public T getImplementation() throws TeamServiceRegistryException {
        // The read lock lets many callers fetch the implementation at once, while start and stop
        // take the write lock, so the owner cannot be replaced or cleared while a service record
        // is being built.
        ReadWriteLock startLock = getStartLock();
        Lock readLock = startLock.readLock();
        readLock.lock();
        try {
            ExtensionServiceActivationManagerOwner<IService> owner = getBundleActivationManagerOwner();
            // No owner means start() has not run, or stop() has cleared it.
            if (owner == null) {
                String message = Messages.getServerString(NLS_EXTENSION_SERVICE_HAS_NOT_BEEN_STARTED);
                throw new IllegalStateException(message);
            } else {
                Object lock = getActivationLock();
                boolean needToActivate = false;
                synchronized (lock) {
                    if (this.serviceRecord == null) {
                        boolean activated = isActivated();
                        if (!activated) {
                            // The service is not activated. We will take care of that without
                            // holding the activation lock, which could result in a dead lock.
                            needToActivate = true;
                        }
                    }
                }
                if (needToActivate) {
                    // forceActivate runs outside the activation lock because activation calls back
                    // into handleServiceActivated, which takes that same lock; holding it here
                    // across the call could deadlock with the thread doing the activation.
                    owner.forceActivate();
                }
                synchronized (lock) {
                    // The record is checked again because another caller may have built it, or a
                    // deactivation may have cleared it, while the activation lock was released for
                    // forceActivate.
                    if (this.serviceRecord == null) {
                        // Get the implementation
                        @SuppressWarnings("unchecked")
                        IService implementation = (IService)getImplemenationWithoutActivation(true);
                        // Set the implementation and create the service record
                        this.serviceRecord = owner.createServiceRecord(implementation, this.optionalInterfaces);
                    }
                    // The caller gets the object held by the service record, not necessarily the
                    // raw implementation instance.
                    Object service = this.serviceRecord.getService();
                    @SuppressWarnings("unchecked")
                    T result = (T)service;
                    return result;
                }
            }
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * The implementation lock alone guards the cached instance, so this method never triggers
     * activation. With create false it returns null when no instance exists yet.
     */
    public T getImplemenationWithoutActivation(boolean create) throws TeamServiceRegistryException {
        Object lock = getImplementationLock();
        synchronized (lock) {
            T object = basicGetImplementation();
            if (object == null && create) {
                // Create the implementation and set it
                object = createImplementation();
                setImplementation(object);
            }
            return object;
        }
    }

    public Class<T> getImplementationClass() throws ClassNotFoundException {
        String implementationClass = getImplementationClassAttribute();
        return loadClass(implementationClass);
    }

    public String getImplementationClassAttribute() {
        return this.implementationClassAttribute;
    }

    /**
     * Returns the kind of implementation.
     * 
     * @return The kind of implementation, which may be <code>null</code>.
     */
    private Class<? extends T> getKindOfImplementationClass() {
        return this.kindOfImplementationClass;
    }

    /**
     * Returns the list of listeners.
     * 
     * @return The list of service listeners.
     */
    private List<IExtensionServiceElementDescriptorListener<T>> getListeners() {
        return this.listeners;
    }

    public IPrerequisitesElementDescriptor getPrerequisitesElementDescriptor() {
        synchronized (this) {
            // The prerequisites descriptor is created lazily under this object's monitor, so
            // concurrent callers share one instance; a prerequisites child element replaces it
            // through processChild.
            if (this.prerequisitesElementDescriptor == null) {
                setPrerequisitesElementDescriptor(new SimplePrerequisitesElementDescriptor());
            }
            IPrerequisitesElementDescriptor prerequisitesElementDescriptor = this.prerequisitesElementDescriptor;
            return prerequisitesElementDescriptor;
        }
    }

    /**
     * Returns the lock used to protect the start state. The attributes associated with the start state
     * are protected using the write lock. These attributes include {@link #started},
     * {@link #bundleActivationManager}, and
     * {@link #bundleActivationManagerOwner}.
     * 
     * @return The start lock.
     */
    private ReadWriteLock getStartLock() {
        return this.startLock;
    }

    /**
     * The service has been activated. If the service is not activated
     * currently, then do the following while holding the activation lock:
     * 
     * <ol>
     * <li>Set the activated state to true.</li>
     * <li>Notify the listeners.</li>
     * </ol>
     */
    private void handleServiceActivated() {
        Object lock = getActivationLock();
        synchronized (lock) {
            boolean activated = isActivated();
            if (activated) {
                return;
            }
            // Set activated to true and notify the listeners, all while holding the lock.
            setActivated(true);
            notifyListenersOfServiceActivation();
        }
    }

    /**
     * The service is being deactivated. As long as the service is activated then notify the service
     * listeners that the service is being deactivated. This method does not alter the
     * "activated" state; only the {@link #handleServiceDeactivated()} method does. The activation lock is held
     * while notifying the listeners so that the "activated" state cannot change meanwhile.
     */
    private void handleServiceDeactivating() {
        Object lock = getActivationLock();
        synchronized (lock) {
            boolean activated = isActivated();
            if (!activated) {
                return;
            }
            notifyListenersOfServiceDeactivation();
        }
    }

    /**
     * The service has been deactivated. If the service is currently activated then set the "activated" state to false. While
     * holding the activation lock, also set the implementation
     * and service record attributes to <code>null</code>. This releases the service instance.
     */
    private void handleServiceDeactivated() {
        Object lock = getActivationLock();
        synchronized (lock) {
            boolean activated = isActivated();
            if (!activated) {
                return;
            }
            setActivated(false);
            // The implementation lock is taken inside the activation lock. getImplementation takes
            // them in the same order, activation then implementation, which keeps the lock order
            // consistent.
            Object implLock = getImplementationLock();
            synchronized (implLock) {
                // Setting null unregisters the old instance from the extension service registry,
                // so a later activation registers a fresh one.
                setImplementation(null);
            }
            this.serviceRecord = null;
        }
    }

    /**
     * Initializes this object from the element descriptor, reading the componentId and
     * implementationClass attributes.
     */
    @Override
    protected void initialize() {
        super.initialize();
        setComponentIdAttribute(getAttribute("componentId")); //$NON-NLS-1$
        setImplementationClassAttribute(getAttribute("implementationClass")); //$NON-NLS-1$
    }

    /**
     * Tests whether this service is activated.
     * 
     * @return <code>true</code> if this service is activated; <code>false</code> otherwise.
     */
    private boolean isActivated() {
        Object lock = getActivationLock();
        synchronized (lock) {
            boolean activated = this.activated;
            return activated;
        }
    }

    /**
     * Test whether this extension service has been started.
     * 
     * @return <code>true</code> if this extension service has been started; <code>false</code> otherwise.
     */
    public boolean isStarted() {
        // started is volatile, so this read needs no lock; start and stop change it only while
        // holding the start write lock.
        return this.started;
    }

    private void notifyListenersOfServiceActivation() {
        List<IExtensionServiceElementDescriptorListener<T>> listeners = getListeners();
        ReadWriteLock readWriteLock = this.listenersLock;
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            for (IExtensionServiceElementDescriptorListener<T> listener : listeners) {
                listener.activated(this);
            }
        } finally {
            lock.unlock();
        }
    }

    private void notifyListenersOfServiceDeactivation() {
        List<IExtensionServiceElementDescriptorListener<T>> listeners = getListeners();
        ReadWriteLock readWriteLock = this.listenersLock;
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            for (IExtensionServiceElementDescriptorListener<T> listener : listeners) {
                listener.deactivated(this);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends to a buffer the value of the componentId attribute.
     * 
     * @param buffer The buffer to append to.
     */
    private void printComponentIdOn(StringBuffer buffer) {
        String value = getComponentIdAttribute();
        printOn(buffer, "componentId", value); //$NON-NLS-1$
    }

    /**
     * Appends the value of the implementationClass attribute to a buffer.
     * 
     * @param buffer The buffer to append to.
     */
    private void printImplementationClassAttributeOn(StringBuffer buffer) {
        String value = getImplementationClassAttribute();
        printOn(buffer, "implementationClass", value); //$NON-NLS-1$
    }

    /**
     * This override of AbstractElementDescriptor.printOn(StringBuffer) also appends the values of the componentId
     * and implementationClass attributes.
     * 
     * @param buffer The buffer to print to.
     */
    @Override
    protected void printOn(StringBuffer buffer) {
        super.printOn(buffer);
        printComponentIdOn(buffer);
        printImplementationClassAttributeOn(buffer);
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        String name = child.getName();
        // The element name is matched ignoring case, so any capitalisation of "prerequisites" is
        // accepted; other children go to the superclass.
        if (name.equalsIgnoreCase("prerequisites")) {
            IPrerequisitesElementDescriptor prerequisitesElementDescriptor = new PrerequisitesElementDescriptor(child);
            setPrerequisitesElementDescriptor(prerequisitesElementDescriptor);
        } else {
            super.processChild(child);
        }
    }

    public void registerService(Class<T> clazz) throws TeamServiceRegistryException {
        // Registering is done by starting the service.
        start();
    }

    private void registerWithExtensionServiceRegistry(Object service) {
        // A failed registration is only logged; the implementation is still stored and handed out.
        boolean registered = ExtensionServiceRegistry.INSTANCE.register(service, this);
        if (registered) {
            return;
        }
        String pattern = Messages.getServerString(NLS_FAILED_TO_REGISTER_EXTENSION_SERVICE);
        String message = NLS.bind(pattern, this, new Object[] {});
        LOGGER.error(message);
    }

    public void removeListener(IExtensionServiceElementDescriptorListener<T> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null"); //$NON-NLS-1$
        }
        List<IExtensionServiceElementDescriptorListener<T>> listeners = getListeners();
        ReadWriteLock readWriteLock = this.listenersLock;
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            // remove takes out only the first equal entry, so a listener added twice must be
            // removed twice.
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    public void removeOptionalPrerequisiteService(Class<?> serviceInterfaceClass) {
        if (serviceInterfaceClass == null) {
            throw new IllegalArgumentException("serviceInterfaceClass must not be null"); //$NON-NLS-1$
        }
        IPrerequisitesElementDescriptor prerequisitesElementDescriptor = getPrerequisitesElementDescriptor();
        String serviceInterfaceClassName = serviceInterfaceClass.getName();
        // The descriptor is looked up by interface class name only; when nothing matches, removal
        // is a no-op.
        IOptionalServiceElementDescriptor optionalServiceElementDescriptor = prerequisitesElementDescriptor.getOptionalServiceElementDescriptors(serviceInterfaceClassName);
        if (optionalServiceElementDescriptor == null) {
            return;
        }
        prerequisitesElementDescriptor.removeOptionalServiceElementDescriptor(optionalServiceElementDescriptor);
    }

    public void removeRequiredPrerequisiteService(Class<?> serviceInterfaceClass) {
        if (serviceInterfaceClass == null) {
            throw new IllegalArgumentException("serviceInterfaceClass must not be null"); //$NON-NLS-1$
        }
        IPrerequisitesElementDescriptor prerequisitesElementDescriptor = getPrerequisitesElementDescriptor();
        String serviceInterfaceClassName = serviceInterfaceClass.getName();
        // The descriptor is looked up by interface class name only; when nothing matches, removal
        // is a no-op.
        IRequiredServiceElementDescriptor requiredServiceElementDescriptor = prerequisitesElementDescriptor.getRequiredServiceElementDescriptors(serviceInterfaceClassName);
        if (requiredServiceElementDescriptor == null) {
            return;
        }
        prerequisitesElementDescriptor.removeRequiredServiceElementDescriptor(requiredServiceElementDescriptor);
    }

    /**
     * Sets the activated state of this service.
     * 
     * @param activated Pass <code>true</code> to mark this service as activated, <code>false</code> as not activated.
     */
    private void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * Sets the activation handler for this service.
     * 
     * @param activationHandler The activation handler for this service.
     */
    private void setActivationHandler(IExtensionServiceActivationHandler activationHandler) {
        this.activationHandler = activationHandler;
    }

    /**
     * Set the bundle activation manager for this service.
     * 
     * @param bundleActivationManager The bundle activation manager for this service.
     */
    private void setBundleActivationManager(IBundleActivationManager bundleActivationManager) {
        this.bundleActivationManager = bundleActivationManager;
    }

    /**
     * Set the bundle activation manager owner for this service. A previously set owner is unregistered from the
     * {@link OsgiServicesManager}, and a new non-<code>null</code> owner is registered with it.
     * 
     * @param bundleActivationManagerOwner The bundle activation manager owner for this service, or <code>null</code>.
     * @return The result of registering the new owner, or <code>true</code> if the new owner is <code>null</code>.
     */
    private boolean setBundleActivationManagerOwner(ExtensionServiceActivationManagerOwner<IService> bundleActivationManagerOwner) {
        // The previous owner is always unregistered first, so the OsgiServicesManager never holds
        // two owners for this descriptor.
        if (this.bundleActivationManagerOwner != null) {
            OsgiServicesManager.INSTANCE.unregisterOwner(this);
        }
        this.bundleActivationManagerOwner = bundleActivationManagerOwner;
        if (this.bundleActivationManagerOwner != null) {
            // A false result from registering means start() skips starting the manager and adding
            // the bundle listener, yet started stays true.
            return OsgiServicesManager.INSTANCE.registerOwner(this, this.bundleActivationManagerOwner);
        }
        return true;
    }

    /**
     * Sets the value of the componentId attribute.
     * 
     * @param componentIdAttribute The value of the componentId attribute.
     */
    private void setComponentIdAttribute(String componentIdAttribute) {
        this.componentIdAttribute = componentIdAttribute;
    }

    /**
     * Sets the implementation instance. First, if the implementation is not <code>null</code> then it is
     * unregistered from the extension service registry. Then, the new implementation is set. Finally,
     * if the implementation is not <code>null</code> then it is registered with the extension service
     * registry.
     * 
     * @param implementation The implementation instance or <code>null</code>.
     */
    private void setImplementation(T implementation) {
        // The old instance is always unregistered before the new one is stored, so at most one
        // instance of this descriptor stays registered at any time.
        if (this.implementation != null) {
            unregisterWithExtensionServiceRegistry(this.implementation);
        }
        this.implementation = implementation;
        if (this.implementation != null) {
            registerWithExtensionServiceRegistry(this.implementation);
        }
    }

    /**
     * Set the implementationClass attribute. This should not be confused with the
     * {@link #setImplementation(Object)} method.
     * 
     * @param implementationClassAttribute The value of the implementationClass attribute.
     */
    private void setImplementationClassAttribute(String implementationClassAttribute) {
        this.implementationClassAttribute = implementationClassAttribute;
    }

    /**
     * Sets the kind of implementation.
     * 
     * @param kindOfImplementationClass The kind of implementation object returned by the extension service.
     * @throws IllegalArgumentException if kindOfImplementationClass is an interface.
     */
    public <K extends T> void setKindOfImplementationClass(Class<K> kindOfImplementationClass) {
        // Only a concrete or abstract class is accepted here; interfaces are rejected because the
        // kind is checked with isAssignableFrom against the implementation class.
        boolean legal = !kindOfImplementationClass.isInterface();
        if (!legal) {
            throw new IllegalArgumentException("kindOfImplementationClass must be a class"); //$NON-NLS-1$
        }
        this.kindOfImplementationClass = kindOfImplementationClass;
    }

    /**
     * Sets the list of listeners.
     * 
     * @param listeners The list of listeners of this extension service.
     */
    private void setListeners(List<IExtensionServiceElementDescriptorListener<T>> listeners) {
        this.listeners = listeners;
    }

    /**
     * Sets the prerequisites for this service.
     * 
     * @param prerequisitesElementDescriptor The prerequisites element descriptor for this service.
     */
    private void setPrerequisitesElementDescriptor(IPrerequisitesElementDescriptor prerequisitesElementDescriptor) {
        this.prerequisitesElementDescriptor = prerequisitesElementDescriptor;
    }

    /**
     * Set the started state of this service.
     * 
     * @param started Pass <code>true</code> if this service is started.
     */
    private void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Start this service. The service is stopped when its bundle is stopping.
     * If an extension service is already started then this method does nothing.
     * 
     * @throws TeamServiceRegistryException If the extension service fails to be started.
     */
    public void start() throws TeamServiceRegistryException {
        ReadWriteLock lock = getStartLock();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            boolean started = isStarted();
            if (started) {
                return;
            }
            try {
                // started is set before the manager starts; if startup throws, started stays true
                // and the wrapped exception is rethrown, so a second start() call returns at once.
                setStarted(true);
                if (startBundleActivationManager()) {
                    BundleListener listener = createBundleListener();
                    // The listener is added only when the owner was registered and the manager
                    // started, so stop() must allow a null listener.
                    getBundleContext().addBundleListener(listener);
                    setBundleListener(listener);
                }
            }
            catch (Exception exception) {
                String pattern = Messages.getServerString(NLS_FAILED_TO_START_EXTENSION_SERVICE);
                String message = NLS.bind(pattern, this, new Object[] {});
                throw new TeamServiceRegistryException(message, exception);
            }
        }
        finally {
            writeLock.unlock();
        }
    }

    private BundleListener createBundleListener() {
        return new SynchronousBundleListener() {
            public void bundleChanged(BundleEvent event) {
                // Only STOPPING events for this descriptor's own bundle stop the service. Because
                // the listener is synchronous, stop runs before the bundle finishes stopping.
                if (event.getBundle() == getBundle()) {
                    if (event.getType() == BundleEvent.STOPPING) {
                        try {
                            // stop takes the start write lock; failures are logged, not rethrown,
                            // so the bundle still stops.
                            stop();
                        }
                        catch (TeamServiceRegistryException e) {
                            String pattern = Messages.getServerString(NLS_FAILED_TO_STOP_EXTENSION_SERVICE_WHEN_BUNDLE_STOPPING);
                            LOGGER.error(pattern, e);
                        }
                    }
                }
            }
        };
    }

    private boolean startBundleActivationManager() throws Exception {
        // We expect the bundle activation manager and bundle activation manager owner
        // to be consistent. When the bundle activation manager is set the bundle
        // activation manager owner is also set.
        IBundleActivationManager manager = createBundleActivationManager();
        IExtensionServiceActivationHandler handler = getActivationHandler();
        // The owner ties the new manager to this descriptor's activation handler, so activation
        // events from the manager reach handleServiceActivated, handleServiceDeactivating and
        // handleServiceDeactivated.
        ExtensionServiceActivationManagerOwner<IService> owner = new ExtensionServiceActivationManagerOwner<IService>(manager, this, handler);
        // Set the owner of the manager
        if (setBundleActivationManagerOwner(owner)) {
            // The owner has been set. Now start the manager.
            BundleContext context = getBundleContext();
            // The manager is only started after its owner is registered, and it is stored only
            // after start returns, so stop() never sees a manager that failed to start.
            manager.start(context, owner);
            // Set the bundle activation manager for later use in the stop method.
            setBundleActivationManager(manager);
            return true;
        }
        return false;
    }

    /**
     * Stop this extension service, if it is started.
     * 
     * @throws TeamServiceRegistryException If the extension service fails to be stopped.
     */
    public void stop() throws TeamServiceRegistryException {
        ReadWriteLock lock = getStartLock();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            boolean started = isStarted();
            if (!started) {
                return;
            }
            try {
                // The manager is stopped before started is cleared, so if stopping throws, started
                // stays true while the manager and owner fields have already been cleared by
                // stopBundleActivationManager.
                stopBundleActivationManager();
                setStarted(false);
                BundleListener listener = getBundleListener();
                if (listener != null) {
                    getBundleContext().removeBundleListener(listener);
                    setBundleListener(null);
                }
            }
            catch (Exception exception) {
                String pattern = Messages.getServerString(NLS_FAILED_TO_STOP_EXTENSION_SERVICE);
                String message = NLS.bind(pattern, this, new Object[] {});
                throw new TeamServiceRegistryException(message, exception);
            }
        }
        finally {
            writeLock.unlock();
        }
    }

    private void stopBundleActivationManager() throws Exception {
        IBundleActivationManager manager = getBundleActivationManager();
        try {
            // The finally clears the manager and owner even if stop throws, so getImplementation
            // afterwards reports that the service has not been started.
            manager.stop();
        }
        finally {
            setBundleActivationManager(null);
            // Passing null unregisters the current owner from the OsgiServicesManager and returns
            // true without registering a new one.
            setBundleActivationManagerOwner(null);
        }
    }

    public void unregisterService() throws TeamServiceRegistryException {
        // Unregistering is done by stopping the service.
        stop();
    }

    private void unregisterWithExtensionServiceRegistry(Object service) {
        // A failed unregistration is only logged, so the old implementation is still replaced.
        boolean unregistered = ExtensionServiceRegistry.INSTANCE.unregister(service);
        if (unregistered) {
            return;
        }
        String pattern = Messages.getServerString(NLS_FAILED_TO_UNREGISTER_EXTENSION_SERVICE);
        String message = NLS.bind(pattern, this, new Object[] {});
        LOGGER.error(message);
    }

    public Class<T> getInterfaceClass() {
        return this.interfaceClass;
    }

    private void setInterfaceClass(Class<T> interfaceClass) {
        if (interfaceClass == null) {
            throw new IllegalArgumentException("interfaceClass must not be null"); //$NON-NLS-1$
        }
        // The service type must be an interface; a concrete class is rejected here, in the
        // constructor.
        if (!interfaceClass.isInterface()) {
            String pattern = "interfaceClass \"{0}\" is not an interface"; //$NON-NLS-1$
            String message = NLS.bind(pattern, interfaceClass, new Object[] {});
            throw new IllegalArgumentException(message);
        }
        this.interfaceClass = interfaceClass;
    }

    /**
     * Returns the bundle listener for this descriptor, which may be <code>null</code>.
     * 
     * @return The bundle listener for this descriptor.
     */
    private BundleListener getBundleListener() {
        return this.bundleListener;
    }

    /**
     * Sets the bundle listener for this descriptor.
     * 
     * @param bundleListener The bundle listener for this descriptor.
     */
    private void setBundleListener(BundleListener bundleListener) {
        this.bundleListener = bundleListener;
    }
}
