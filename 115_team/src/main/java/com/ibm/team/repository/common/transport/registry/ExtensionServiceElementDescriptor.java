/*
 * Manages one service whose implementation class and component id come from an extension
 * configuration element, from lifecycle start through lazy creation to teardown. start() builds a
 * bundle activation manager and an owner, registers the owner with OsgiServicesManager, starts the
 * manager and adds a synchronous bundle listener that calls stop() when the declaring bundle is
 * stopping. The owner reports activation changes through the handler from createActivationHandler,
 * which flips the activated flag, notifies listeners and, on deactivation, drops the instance and
 * its service record. getImplementation holds the start read lock, forces activation through the
 * owner, then lazily creates the instance and wraps it in a service record. Locks nest in the
 * order start lock, activation lock, implementation lock.
 */
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.ServiceActivationDisabledException;
import com.ibm.team.repository.common.transport.ServiceNotRegisteredException;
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
 * A descriptor that manages an instance of an extension service defined as an extension in an Equinox registry. The
 * descriptor has some lifecycle management and provides methods to access the underlying instance.
 *
 * @param <T> The type of the interface implemented by the underlying service.
 */
public class ExtensionServiceElementDescriptor<T> extends AbstractElementDescriptor implements IExtensionServiceElementDescriptor<T> {

  /**
   * Keys looked up with Messages.getServerString and formatted with NLS.bind before being thrown
   * or logged.
   */
  private static final String NLS_EXTENSION_SERVICE_HAS_NOT_BEEN_STARTED = "ExtensionServiceElementDescriptor.ExtensionServiceHasNotBeenStarted"; //$NON-NLS-1$
  private static final String NLS_FAILED_TO_CREATE_SERVICE_INSTANCE = "ExtensionServiceElementDescriptor.FailedToCreateServiceInstance"; //$NON-NLS-1$
  private static final String NLS_FAILED_TO_REGISTER_EXTENSION_SERVICE = "ExtensionServiceElementDescriptor.FailedToRegisterExtensionService"; //$NON-NLS-1$
  private static final String NLS_FAILED_TO_START_EXTENSION_SERVICE = "ExtensionServiceElementDescriptor.FailedToStartExtensionService"; //$NON-NLS-1$
  private static final String NLS_FAILED_TO_STOP_EXTENSION_SERVICE = "ExtensionServiceElementDescriptor.FailedToStopExtensionService"; //$NON-NLS-1$
  private static final String NLS_FAILED_TO_STOP_EXTENSION_SERVICE_WHEN_BUNDLE_STOPPING = "ExtensionServiceElementDescriptor.FailedToStopExtensionServiceWhenBundleStopping"; //$NON-NLS-1$
  private static final String NLS_FAILED_TO_UNREGISTER_EXTENSION_SERVICE = "ExtensionServiceElementDescriptor.FailedToUnregisterExtensionService"; //$NON-NLS-1$
  private static final String NLS_IMPLEMENTATION_CLASS_COULD_NOT_BE_LOADED_FROM_BUNDLE = "ExtensionServiceElementDescriptor.ImplementationClassCouldNotBeLoadedFromBundle"; //$NON-NLS-1$
  private static final String NLS_IMPLEMENTATION_CLASS_IS_OF_THE_WRONG_TYPE = "ExtensionServiceElementDescriptor.ImplementationClassIsOfTheWrongType"; //$NON-NLS-1$

  private static Log LOGGER = LogFactory.getLog(ExtensionServiceElementDescriptor.class);

  /**
   * Created and started in startBundleActivationManager and stored only after its start returns;
   * cleared in stopBundleActivationManager even when stopping it throws.
   */
  private IBundleActivationManager bundleActivationManager;
  /**
   * Set by start and cleared by stop through setBundleActivationManagerOwner; getImplementation
   * treats null as "not started".
   */
  private ExtensionServiceActivationManagerOwner<IService> bundleActivationManagerOwner;
  /**
   * Comes from a "prerequisites" child in processChild, or is created empty on first use in
   * getPrerequisitesElementDescriptor.
   */
  private IPrerequisitesElementDescriptor prerequisitesElementDescriptor;
  private Class<T> interfaceClass;

  /**
   * Present only when start managed to register the owner; stop removes it from the bundle
   * context.
   */
  private BundleListener bundleListener;
  /**
   * When null, checkKindOfImplementationClass requires AbstractService as the base of the
   * implementation class instead.
   */
  private Class<? extends T> kindOfImplementationClass;
  /**
   * Guards creation and replacement of implementation; handleServiceDeactivated takes it while
   * holding activationLock, so any code needing both must take activationLock first.
   */
  private final Object implementationLock = new Object();
  /**
   * Guards activated and serviceRecord.
   */
  private final Object activationLock = new Object();
  /**
   * start and stop take the write lock; getImplementation takes the read lock, so many lookups may
   * run together but none overlaps a start or stop.
   */
  private final ReadWriteLock startLock = new ReentrantReadWriteLock();
  private boolean activated;
  /**
   * Created by the owner on the first getImplementation after activation and cleared on
   * deactivation; read and written only under activationLock.
   */
  private IServiceRecord serviceRecord;
  /**
   * Volatile so the unsynchronized first read in getImplementationWithoutActivation sees an
   * instance published under implementationLock.
   */
  private volatile T implementation;

  /**
   * Extra interfaces handed to createServiceRecord together with the instance when
   * getImplementation first builds the record.
   */
  private final List<Class<?>> optionalInterfaces = new ArrayList<Class<?>>(0);

  /**
   * Filled from the element in initialize; checkElement reports it if not set.
   */
  private String componentIdAttribute;

  /**
   * Class name read from the element in initialize and used both for loading and for the
   * activation manager id.
   */
  private String implementationClassAttribute;

  /**
   * Created in the constructor and handed to each new owner, which reports activation changes
   * through it.
   */
  private IExtensionServiceActivationHandler activationHandler;

  /**
   * The listeners. Access must be guarded by the listeners lock.
   *
   * @see #getListeners()
   */
  private List<IExtensionServiceElementDescriptorListener<T>> listeners;

  /**
   * Write lock for add and remove, read lock while notifying; ReentrantReadWriteLock cannot
   * upgrade, so a listener that adds or removes a listener from its callback on the same thread
   * would block.
   */
  private final ReadWriteLock listenersLock = new ReentrantReadWriteLock();
  /**
   * Volatile so isStarted can read it without a lock; written only while the start write lock is
   * held.
   */
  private volatile boolean started;

  /**
   * Creates an instance of the receiver for the given configuration element and service interface.
   *
   * @param element The element.
   * @param interfaceClass The interface implemented by the service; must be an interface.
   */
  public ExtensionServiceElementDescriptor(IConfigurationElement element, Class<T> interfaceClass) {
    // "extensionService" is the element kind passed to the superclass.
    super(element, "extensionService"); //$NON-NLS-1$
    // The handler exists before any start, since startBundleActivationManager passes it to the
    // owner.
    setActivationHandler(createActivationHandler());
    setListeners(new ArrayList<IExtensionServiceElementDescriptorListener<T>>(3));
    setActivated(false);
    // Throws IllegalArgumentException for null or a non-interface, so a bad interface fails
    // construction.
    setInterfaceClass(interfaceClass);
  }

  /**
   * No null check and no locking; duplicates are kept.
   */
  public void addOptionalInterfaceClass(Class<?> optionalInterface) {
    optionalInterfaces.add(optionalInterface);
  }

  @Override
  public void addListener(IExtensionServiceElementDescriptorListener<T> listener) {
    if (listener == null) {
      throw new IllegalArgumentException("listener must not be null"); //$NON-NLS-1$
    }

    // The list reference is read outside the lock because the field is only set in the
    // constructor.
    List<IExtensionServiceElementDescriptorListener<T>> listenerList = getListeners();
    Lock lock = listenersLock.writeLock();
    lock.lock();
    try {
      // Duplicates are allowed; a listener added twice is notified twice per event.
      listenerList.add(listener);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void addOptionalPrerequisiteService(Class<?> serviceInterfaceClass) {
    // Delegates with a null filter.
    addOptionalPrerequisiteService(serviceInterfaceClass, null);
  }

  @Override
  public void addOptionalPrerequisiteService(final Class<?> serviceInterfaceClass, final String filter) {
    if (serviceInterfaceClass == null) {
      throw new IllegalArgumentException("serviceInterfaceClass must not be null"); //$NON-NLS-1$
    }
    // The new descriptor reports the class name as its interface attribute and returns the given
    // filter, which may be null.
    IOptionalServiceElementDescriptor optionalServiceElementDescriptor = createOptionalServiceElementDescriptor(serviceInterfaceClass, filter);
    // Creates an empty prerequisites descriptor on first use when none came from the element.
    IPrerequisitesElementDescriptor prerequisitesElementDesc = getPrerequisitesElementDescriptor();
    prerequisitesElementDesc.addOptionalService(optionalServiceElementDescriptor);
  }

  @Override
  public void addRequiredPrerequisiteService(Class<?> serviceInterfaceClass) {
    // Delegates with a null filter.
    addRequiredPrerequisiteService(serviceInterfaceClass, null);
  }

  @Override
  public void addRequiredPrerequisiteService(final Class<?> serviceInterfaceClass, final String filter) {
    if (serviceInterfaceClass == null) {
      throw new IllegalArgumentException("serviceInterfaceClass must not be null"); //$NON-NLS-1$
    }
    // Same shape as the optional case, but added as a required prerequisite.
    IRequiredServiceElementDescriptor requiredServiceElementDescriptor = createRequiredServiceElementDescriptor(serviceInterfaceClass, filter);
    IPrerequisitesElementDescriptor prerequisitesElementDesc = getPrerequisitesElementDescriptor();
    prerequisitesElementDesc.addRequiredService(requiredServiceElementDescriptor);
  }

  /**
   * Plain read of the volatile field, with no locking.
   */
  private T basicGetImplementation() {
    return implementation;
  }

  /**
   * Checks if the {@link #getComponentIdAttribute() componentId attribute} is set.
   */
  private void checkComponentIdAttribute() {
    String value = getComponentIdAttribute();
    // "componentId" names the attribute in the failure report.
    checkAttributeIsSet(value, "componentId"); //$NON-NLS-1$
  }

  /**
   * Performs the inherited checks and then checks that the component id and implementation class attributes are set.
   */
  @Override
  protected void checkElement() {
    // The inherited checks run first, then the two attributes this descriptor requires.
    super.checkElement();
    checkComponentIdAttribute();
    checkImplementationClassAttribute();
  }

  /**
   * Checks if the {@link #getImplementationClassAttribute() implementation class attribute} is set.
   */
  private void checkImplementationClassAttribute() {
    String value = getImplementationClassAttribute();
    checkAttributeIsSet(value, "implementationClass"); //$NON-NLS-1$
  }

  /**
   * Checks that the {@link #getImplementationClass() implementation class} is assignable to the
   * {@link #getKindOfImplementationClass() kind of implementation class} specified via
   * {@link #setKindOfImplementationClass(Class)}, or to {@link AbstractService} if none has been specified.
   *
   * @throws TeamServiceRegistryException Thrown if the implementation class cannot be loaded or is of the wrong type.
   */
  private void checkKindOfImplementationClass() throws TeamServiceRegistryException {
    // Kind set through setKindOfImplementationClass, or null if none was set.
    Class<?> kindOfImplClass = getKindOfImplementationClass();
    if (kindOfImplClass == null) {
      // Fallback base type when no kind was set.
      kindOfImplClass = AbstractService.class;
    }
    Class<?> implementationClass;
    try {
      // Loads the class named by the implementationClass attribute through the inherited
      // loadClass.
      implementationClass = getImplementationClass();
    } catch (ClassNotFoundException exception) {
      String implementationClassName = getImplementationClassAttribute();
      String bundleSymbolicName = getBundleSymbolicName();
      String pattern = Messages.getServerString(NLS_IMPLEMENTATION_CLASS_COULD_NOT_BE_LOADED_FROM_BUNDLE);
      String message = NLS.bind(pattern, implementationClassName, new Object[] { bundleSymbolicName });
      // Keeps the ClassNotFoundException as cause and names both the class and the bundle in the
      // message.
      throw new TeamServiceRegistryException(message, exception);
    }
    // True when the loaded class is the kind itself or a subclass; with the default kind
    // AbstractService, a class extending AbstractService passes and any other class fails.
    boolean match = kindOfImplClass.isAssignableFrom(implementationClass);
    if (match) {
      return;
    }

    String implementationClassName = getImplementationClassAttribute();
    String bundleSymbolicName = getBundleSymbolicName();
    String kindOfImplementationClassName = kindOfImplClass.getName();
    String pattern = Messages.getServerString(NLS_IMPLEMENTATION_CLASS_IS_OF_THE_WRONG_TYPE);
    // Message names the implementation class, its bundle and the required kind.
    String message = NLS.bind(pattern, implementationClassName, new Object[] { bundleSymbolicName, kindOfImplementationClassName });
    throw new TeamServiceRegistryException(message);
  }

  private IExtensionServiceActivationHandler createActivationHandler() {
    // Forwards the three owner callbacks to this descriptor's private handlers, so those handlers
    // need not be public.
    return new IExtensionServiceActivationHandler() {

      @Override
      public void handleServiceActivated() {
        ExtensionServiceElementDescriptor.this.handleServiceActivated();
      }

      @Override
      public void handleServiceDeactivating() {
        ExtensionServiceElementDescriptor.this.handleServiceDeactivating();
      }

      @Override
      public void handleServiceDeactivated() {
        ExtensionServiceElementDescriptor.this.handleServiceDeactivated();
      }

    };
  }

  private IBundleActivationManager createBundleActivationManager() {
    FactoryUtility factory = FactoryUtility.getInstance();
    // Id built from bundle and implementation class, so each extension gets its own manager id.
    String id = createBundleActivationManagerId();
    return factory.createBundleActivationManager(id);
  }

  private String createBundleActivationManagerId() {
    String bundleSymbolicName = getBundleSymbolicName();
    String implClassAttribute = getImplementationClassAttribute();
    // String.valueOf turns a null bundle name into "null"; bundle "a.b" and class "a.b.Impl" give
    // "a.b:a.b.Impl".
    return new StringBuilder(String.valueOf(bundleSymbolicName)).append(':').append(implClassAttribute).toString();
  }

  /**
   * Creates and returns an instance of the implementation class defined by the receiver. The receiver must already be
   * initialized.
   *
   * @return The instance of the implementation class that was created.
   * @throws TeamServiceRegistryException Thrown if there is a problem creating the instance.
   */
  @SuppressWarnings("unchecked")
  private T createImplementation() throws TeamServiceRegistryException {
    // Runs before instantiation so a missing or wrongly typed class fails with its own message
    // rather than a generic creation error.
    checkKindOfImplementationClass();
    T service = null;
    String componentId = getComponentIdAttribute();
    String implementationClassName = getImplementationClassAttribute();
    try {
      // The inherited createInstance builds the object from the implementationClass attribute; the
      // unchecked cast to T is erased, so no type failure can occur here.
      service = (T) createInstance("implementationClass"); //$NON-NLS-1$
      // A null result is turned into the same creation failure as a thrown CoreException.
      if (service == null) {
        String pattern = Messages.getServerString(NLS_FAILED_TO_CREATE_SERVICE_INSTANCE);
        String message = NLS.bind(pattern, componentId, new Object[] { implementationClassName });
        throw new TeamServiceRegistryException(message);
      }
      return service;
    } catch (CoreException exception) {
      IStatus status = exception.getStatus();
      // The status message and exception become an inner exception, so the outer one carries the
      // localized text and the inner one the platform detail.
      TeamServiceRegistryException exp = new TeamServiceRegistryException(status.getMessage(), status.getException());
      String pattern = Messages.getServerString(NLS_FAILED_TO_CREATE_SERVICE_INSTANCE);
      String message = NLS.bind(pattern, componentId, new Object[] { implementationClassName });
      throw new TeamServiceRegistryException(message, exp);
    }
  }

  private IOptionalServiceElementDescriptor createOptionalServiceElementDescriptor(final Class<?> serviceInterfaceClass, final String filter) {
    // Captures class and filter; the filter may be null.
    return new IOptionalServiceElementDescriptor() {

      @Override
      public String getFilterAttribute() {
        return filter;
      }

      @Override
      public String getInterfaceAttribute() {
        return serviceInterfaceClass.getName();
      }
    };
  }

  private IRequiredServiceElementDescriptor createRequiredServiceElementDescriptor(final Class<?> serviceInterfaceClass, final String filter) {
    // Same as the optional descriptor, for required prerequisites.
    return new IRequiredServiceElementDescriptor() {

      @Override
      public String getFilterAttribute() {
        return filter;
      }

      @Override
      public String getInterfaceAttribute() {
        return serviceInterfaceClass.getName();
      }
    };
  }

  private IExtensionServiceActivationHandler getActivationHandler() {
    return activationHandler;
  }

  private Object getActivationLock() {
    return activationLock;
  }

  private Object getImplementationLock() {
    return implementationLock;
  }

  private IBundleActivationManager getBundleActivationManager() {
    return bundleActivationManager;
  }

  private ExtensionServiceActivationManagerOwner<IService> getBundleActivationManagerOwner() {
    return bundleActivationManagerOwner;
  }

  @Override
  public String getComponentIdAttribute() {
    return componentIdAttribute;
  }

  /**
   * Returns the service managed by the receiver. If the service is not created yet it will be created and activated.
   *
   * @throws TeamServiceRegistryException Thrown if a problem occurs creating the service.
   */
  @Override
  public T getImplementation() throws TeamServiceRegistryException {
    // Activation required, so a descriptor that was never started throws IllegalStateException
    // instead of returning null.
    return getImplementation(true);
  }

  @Override
  public T getImplementation(boolean mustActivate) throws TeamServiceRegistryException {
    // Held for the whole call so stop cannot clear the owner or stop the manager in between.
    ReadWriteLock startReadWriteLock = getStartLock();
    Lock readLock = startReadWriteLock.readLock();
    readLock.lock();
    try {
      ExtensionServiceActivationManagerOwner<IService> owner = getBundleActivationManagerOwner();
      // No owner means start was never called or stop has run; mustActivate picks between throwing
      // and returning null.
      if (owner == null) {
        if (mustActivate) {
          throw new IllegalStateException(Messages.getServerString(NLS_EXTENSION_SERVICE_HAS_NOT_BEEN_STARTED));
        } else {
          LOGGER.debug(Messages.getServerString(NLS_EXTENSION_SERVICE_HAS_NOT_BEEN_STARTED));
          return null;
        }
      }
      // When the handler has not yet reported activation, the owner is asked to force it; failures
      // come back as TeamServiceRegistryException.
      if (!isActivated()) {
        try {
          owner.forceActivate();
        } catch (TeamServiceRegistryException e) {
          // Only with mustActivate false do two causes, anywhere in the cause chain, become a null
          // result: a missing required prerequisite or disabled activation; every other failure is
          // rethrown.
          if (!mustActivate) {
            if (isRequiredServiceNotRegistered(e)) {
              LOGGER.debug("Could not activate the service due a prerequisite service not being registered. Returning null", e); //$NON-NLS-1$
              return null;
            } else if (isServiceActivationDisabled(e)) {
              LOGGER.debug("Could not activate the service because service activation has been disabled. Returning null", e); //$NON-NLS-1$
              return null;
            } else {
              throw e;
            }
          } else {
            throw e;
          }
        }
      }
      // Under activationLock so handleServiceDeactivated cannot clear the record while it is being
      // built or read.
      synchronized (getActivationLock()) {
        if (serviceRecord == null) {
          // We created the instance but not yet the service. Create the service.
          IService impl = (IService) getImplementationWithoutActivation(true);
          // First call after each activation builds the record from the instance plus the optional
          // interfaces; later calls reuse it.
          serviceRecord = owner.createServiceRecord(impl, optionalInterfaces);
        }
        // Returns the record's service object, not necessarily the raw instance.
        return (T) serviceRecord.getService();
      }
    } finally {
      readLock.unlock();
    }
  }

  private boolean isRequiredServiceNotRegistered(TeamServiceRegistryException exception) {
    // Starts at the exception itself; a TeamServiceRegistryException wrapping a
    // ServiceNotRegisteredException at any depth gives true.
    for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
      if (cause instanceof ServiceNotRegisteredException) {
        return true;
      }
    }

    return false;
  }

  private boolean isServiceActivationDisabled(TeamServiceRegistryException exception) {
    // Same walk as isRequiredServiceNotRegistered, matching ServiceActivationDisabledException.
    for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
      if (cause instanceof ServiceActivationDisabledException) {
        return true;
      }
    }

    return false;
  }

  public T getImplemenationWithoutActivation(boolean create) throws TeamServiceRegistryException {
    // Delegates unchanged to getImplementationWithoutActivation.
    return getImplementationWithoutActivation(create);
  }

  /**
   * Takes no start lock and forces no activation; with create false it returns the current
   * instance or null.
   */
  public T getImplementationWithoutActivation(boolean create) throws TeamServiceRegistryException {
    T object = basicGetImplementation();
    // Double-checked locking: the unlocked read skips the monitor once an instance exists, and the
    // second read inside the lock stops two threads creating two instances.
    if (object == null && create) {
      Object lock = getImplementationLock();
      synchronized (lock) {
        object = basicGetImplementation();
        if (object == null) {
          object = createImplementation();
          // setImplementation also registers the new instance with ExtensionServiceRegistry.
          setImplementation(object);
        }
      }
    }
    return object;
  }

  @Override
  public Class<T> getImplementationClass() throws ClassNotFoundException {
    String implementationClass = getImplementationClassAttribute();
    // Loaded anew on each call, with no caching.
    return loadClass(implementationClass);
  }

  @Override
  public String getImplementationClassAttribute() {
    return implementationClassAttribute;
  }

  /**
   * Returns the kind of implementation class defined using {@link #setKindOfImplementationClass(Class)}, or
   * <code>null</code> if it is not defined.
   *
   * @return the kind of implementation class defined using {@link #setKindOfImplementationClass(Class)}, or
   *         <code>null</code> if it is not defined.
   */
  private Class<? extends T> getKindOfImplementationClass() {
    return kindOfImplementationClass;
  }

  private List<IExtensionServiceElementDescriptorListener<T>> getListeners() {
    return listeners;
  }

  @Override
  public IPrerequisitesElementDescriptor getPrerequisitesElementDescriptor() {
    // Synchronized on this so two first callers cannot create two separate empty descriptors.
    synchronized (this) {
      if (prerequisitesElementDescriptor == null) {
        setPrerequisitesElementDescriptor(new SimplePrerequisitesElementDescriptor());
      }
      return prerequisitesElementDescriptor;
    }
  }

  private ReadWriteLock getStartLock() {
    return startLock;
  }

  /**
   * Repeat activation reports are ignored, so listeners hear of each activation once; they are
   * notified while activationLock is held.
   */
  private void handleServiceActivated() {
    Object lock = getActivationLock();
    synchronized (lock) {
      boolean isActivated = isActivated();
      if (isActivated) {
        return;
      }
      setActivated(true);
      notifyListenersOfServiceActivation();
    }
  }

  /**
   * Notifies while activated is still true and the instance still exists; the state is cleared
   * later in handleServiceDeactivated.
   */
  private void handleServiceDeactivating() {
    Object lock = getActivationLock();
    synchronized (lock) {
      boolean isActivated = isActivated();
      if (!isActivated) {
        return;
      }
      notifyListenersOfServiceDeactivation();
    }
  }

  /**
   * Clears the flag, the instance and the record, so the next getImplementation creates a fresh
   * instance and record; a second report is ignored.
   */
  private void handleServiceDeactivated() {
    Object lock = getActivationLock();
    synchronized (lock) {
      boolean isActivated = isActivated();
      if (!isActivated) {
        return;
      }
      setActivated(false);
      Object implLock = getImplementationLock();
      synchronized (implLock) {
        // Under implementationLock so it cannot race getImplementationWithoutActivation;
        // setImplementation also unregisters the old instance.
        setImplementation(null);
      }
      serviceRecord = null;
    }
  }

  @Override
  protected void initialize() {
    super.initialize();
    // Values may be null here if the element lacks them; checkElement reports that.
    setComponentIdAttribute(getAttribute("componentId")); //$NON-NLS-1$
    setImplementationClassAttribute(getAttribute("implementationClass")); //$NON-NLS-1$
  }

  private boolean isActivated() {
    Object lock = getActivationLock();
    // Java monitors are reentrant, so callers already holding activationLock may call this.
    synchronized (lock) {
      return activated;
    }
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  private void notifyListenersOfServiceActivation() {
    List<IExtensionServiceElementDescriptorListener<T>> listenerList = getListeners();
    Lock lock = listenersLock.readLock();
    lock.lock();
    // The read lock stops add or remove from changing the ArrayList during iteration, which would
    // throw ConcurrentModificationException.
    try {
      for (IExtensionServiceElementDescriptorListener<T> listener : listenerList) {
        listener.activated(this);
      }
    } finally {
      lock.unlock();
    }
  }

  private void notifyListenersOfServiceDeactivation() {
    List<IExtensionServiceElementDescriptorListener<T>> listenerList = getListeners();
    Lock lock = listenersLock.readLock();
    lock.lock();
    // Same guard as for activation notices.
    try {
      for (IExtensionServiceElementDescriptorListener<T> listener : listenerList) {
        listener.deactivated(this);
      }
    } finally {
      lock.unlock();
    }
  }

  private void printComponentIdOn(StringBuffer buffer) {
    String value = getComponentIdAttribute();
    // Appends the attribute to the printed description under the name "componentId".
    printOn(buffer, "componentId", value); //$NON-NLS-1$
  }

  private void printImplementationClassAttributeOn(StringBuffer buffer) {
    String value = getImplementationClassAttribute();
    // Appends the class attribute under the name "implementationClass".
    printOn(buffer, "implementationClass", value); //$NON-NLS-1$
  }

  @Override
  protected void printOn(StringBuffer buffer) {
    // Inherited fields first, then this descriptor's two attributes.
    super.printOn(buffer);
    printComponentIdOn(buffer);
    printImplementationClassAttributeOn(buffer);
  }

  @Override
  protected void processChild(IConfigurationElement child) {
    String name = child.getName();
    // Case-insensitive match; a later "prerequisites" child replaces an earlier one, and every
    // other child goes to the superclass.
    if (name.equalsIgnoreCase("prerequisites")) { //$NON-NLS-1$
      IPrerequisitesElementDescriptor prerequisitesElementDesc = new PrerequisitesElementDescriptor(child);
      setPrerequisitesElementDescriptor(prerequisitesElementDesc);
    } else {
      super.processChild(child);
    }
  }

  @Override
  public void registerService(Class<T> clazz) throws TeamServiceRegistryException {
    // The class argument is ignored; this is the same as start.
    start();
  }

  private void registerWithExtensionServiceRegistry(Object service) {
    // Registry keyed by the instance, with this descriptor as value.
    boolean registered = ExtensionServiceRegistry.INSTANCE.register(service, this);
    if (registered) {
      return;
    }

    // A refused registration is only logged, so creation still succeeds.
    String pattern = Messages.getServerString(NLS_FAILED_TO_REGISTER_EXTENSION_SERVICE);
    String message = NLS.bind(pattern, this, new Object[] { });
    LOGGER.error(message);
  }

  @Override
  public void removeListener(IExtensionServiceElementDescriptorListener<T> listener) {
    if (listener == null) {
      throw new IllegalArgumentException("listener must not be null"); //$NON-NLS-1$
    }

    List<IExtensionServiceElementDescriptorListener<T>> listenerList = getListeners();
    // Write lock excludes notification, which iterates under the read lock.
    Lock lock = listenersLock.writeLock();
    lock.lock();
    try {
      // Removes only the first equal entry; an unknown listener is a no-op.
      listenerList.remove(listener);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void removeOptionalPrerequisiteService(Class<?> serviceInterfaceClass) {
    if (serviceInterfaceClass == null) {
      throw new IllegalArgumentException("serviceInterfaceClass must not be null"); //$NON-NLS-1$
    }
    // May create an empty prerequisites descriptor just to look up the name.
    IPrerequisitesElementDescriptor prerequisitesElementDesc = getPrerequisitesElementDescriptor();
    String serviceInterfaceClassName = serviceInterfaceClass.getName();
    IOptionalServiceElementDescriptor optionalServiceElementDescriptor = prerequisitesElementDesc
        .getOptionalServiceElementDescriptors(serviceInterfaceClassName);
    if (optionalServiceElementDescriptor == null) {
      // Nothing registered under that name: no-op.
      return;
    }
    prerequisitesElementDesc.removeOptionalServiceElementDescriptor(optionalServiceElementDescriptor);
  }

  @Override
  public void removeRequiredPrerequisiteService(Class<?> serviceInterfaceClass) {
    if (serviceInterfaceClass == null) {
      throw new IllegalArgumentException("serviceInterfaceClass must not be null"); //$NON-NLS-1$
    }
    // As in the optional case, may create an empty descriptor first.
    IPrerequisitesElementDescriptor prerequisitesElementDesc = getPrerequisitesElementDescriptor();
    String serviceInterfaceClassName = serviceInterfaceClass.getName();
    IRequiredServiceElementDescriptor requiredServiceElementDescriptor = prerequisitesElementDesc
        .getRequiredServiceElementDescriptors(serviceInterfaceClassName);
    if (requiredServiceElementDescriptor == null) {
      // Nothing registered under that name: no-op.
      return;
    }
    prerequisitesElementDesc.removeRequiredServiceElementDescriptor(requiredServiceElementDescriptor);
  }

  private void setActivated(boolean activated) {
    this.activated = activated;
  }

  private void setActivationHandler(IExtensionServiceActivationHandler activationHandler) {
    this.activationHandler = activationHandler;
  }

  private void setBundleActivationManager(IBundleActivationManager bundleActivationManager) {
    this.bundleActivationManager = bundleActivationManager;
  }

  private boolean setBundleActivationManagerOwner(ExtensionServiceActivationManagerOwner<IService> bundleActivationManagerOwner) {
    // The previous owner is unregistered before the field changes, so OsgiServicesManager never
    // keeps a replaced owner.
    if (this.bundleActivationManagerOwner != null) {
      OsgiServicesManager.INSTANCE.unregisterOwner(this);
    }

    // Assigned before registration, so the field holds the new owner even when registerOwner
    // refuses it.
    this.bundleActivationManagerOwner = bundleActivationManagerOwner;

    if (this.bundleActivationManagerOwner != null) {
      return OsgiServicesManager.INSTANCE.registerOwner(this, this.bundleActivationManagerOwner);
    }

    // Clearing to null always reports success.
    return true;
  }

  private void setComponentIdAttribute(String componentIdAttribute) {
    this.componentIdAttribute = componentIdAttribute;
  }

  /**
   * Sets the implementation for the receiver.
   *
   * @param implementation The implementation for the receiver.
   */
  private void setImplementation(T implementation) {
    // The replaced instance is removed from the registry before the new one is stored and
    // registered, including when the new value is null.
    if( this.implementation != null ) {
      unregisterWithExtensionServiceRegistry(this.implementation);
    }
    this.implementation = implementation;
    if (this.implementation != null) {
      registerWithExtensionServiceRegistry(this.implementation);
    }
  }

  private void setImplementationClassAttribute(String implementationClassAttribute) {
    this.implementationClassAttribute = implementationClassAttribute;
  }

  @Override
  public <K extends T> void setKindOfImplementationClass(Class<K> kindOfImplementationClass) {
    // Rejects interfaces; a null argument throws NullPointerException here; whether the
    // implementation class matches is checked only at creation.
    boolean legal = !kindOfImplementationClass.isInterface();
    if (!legal) {
      throw new IllegalArgumentException("kindOfImplementationClass must be a class"); //$NON-NLS-1$
    }
    this.kindOfImplementationClass = kindOfImplementationClass;
  }

  private void setListeners(List<IExtensionServiceElementDescriptorListener<T>> listeners) {
    this.listeners = listeners;
  }

  private void setPrerequisitesElementDescriptor(IPrerequisitesElementDescriptor prerequisitesElementDescriptor) {
    this.prerequisitesElementDescriptor = prerequisitesElementDescriptor;
  }

  private void setStarted(boolean started) {
    this.started = started;
  }

  @Override
  public void start() throws TeamServiceRegistryException {
    // The write lock excludes getImplementation and other start or stop calls.
    ReadWriteLock lock = getStartLock();
    Lock writeLock = lock.writeLock();
    writeLock.lock();
    try {
      boolean isStarted = isStarted();
      // Idempotent: a second start returns at once.
      if (isStarted) {
        return;
      }

      try {
        setStarted(true);

        // The bundle listener is added only when the owner was registered; otherwise start ends
        // with no listener.
        if (startBundleActivationManager()) {
          BundleListener listener = createBundleListener();
          getBundleContext().addBundleListener(listener);
          setBundleListener(listener);
        }
      } catch (Exception exception) {
        // Any failure, checked or not, is wrapped with a localized message naming this descriptor.
        String pattern = Messages.getServerString(NLS_FAILED_TO_START_EXTENSION_SERVICE);
        String message = NLS.bind(pattern, this, new Object[0]);
        throw new TeamServiceRegistryException(message, exception);
      }
    } finally {
      writeLock.unlock();
    }
  }

  private BundleListener createBundleListener() {
    // Synchronous because OSGi delivers STOPPING events only to synchronous listeners, so stop
    // runs while the bundle is still stopping.
    return new SynchronousBundleListener() {

      public void bundleChanged(BundleEvent event) {
        // Compares bundles by identity; events for other bundles, or of other types, are ignored.
        if (event.getBundle() == getBundle() && event.getType() == BundleEvent.STOPPING) {
          try {
            stop();
          } catch (TeamServiceRegistryException e) {
            // bundleChanged cannot throw checked exceptions, so a failed stop is only logged.
            String pattern = Messages.getServerString(NLS_FAILED_TO_STOP_EXTENSION_SERVICE_WHEN_BUNDLE_STOPPING);
            LOGGER.error(pattern, e);
          }
        }
      }
    };
  }

  private boolean startBundleActivationManager() throws Exception {
    IBundleActivationManager manager = createBundleActivationManager();
    IExtensionServiceActivationHandler handler = getActivationHandler();
    // The raw cast lets this descriptor pass where the owner expects a descriptor typed for
    // IService.
    ExtensionServiceActivationManagerOwner<IService> owner = new ExtensionServiceActivationManagerOwner<IService>(manager, (ExtensionServiceElementDescriptor) this, handler);
    // The manager starts only when OsgiServicesManager accepted the owner; if refused, the manager
    // is neither started nor stored.
    if (setBundleActivationManagerOwner(owner)) {
      BundleContext context = getBundleContext();
      manager.start(context, owner);
      setBundleActivationManager(manager);
      return true;
    }

    return false;
  }

  @Override
  public void stop() throws TeamServiceRegistryException {
    // Logged at debug before taking the lock, so the message appears even when stop turns out to
    // be a no-op.
    LOGGER.debug(NLS.bind("stop called on {0}", getImplementationClassAttribute(), new Object[0])); //$NON-NLS-1$
    ReadWriteLock lock = getStartLock();
    Lock writeLock = lock.writeLock();
    writeLock.lock();
    try {
      boolean isStarted = isStarted();
      // Idempotent: stopping a stopped descriptor returns at once.
      if (!isStarted) {
        return;
      }

      try {
        // The manager is stopped first, so activation callbacks can still reach the handler while
        // it shuts down.
        stopBundleActivationManager();
        setStarted(false);
        BundleListener listener = getBundleListener();
        if (listener != null) {
          // Removed so a later STOPPING event for the bundle no longer calls stop.
          getBundleContext().removeBundleListener(listener);
          setBundleListener(null);
        }
      } catch (Exception exception) {
        // Failures are wrapped with a localized message naming this descriptor.
        String pattern = Messages.getServerString(NLS_FAILED_TO_STOP_EXTENSION_SERVICE);
        String message = NLS.bind(pattern, this, new Object[0]);
        throw new TeamServiceRegistryException(message, exception);
      }
    } finally {
      writeLock.unlock();
    }
  }

  private void stopBundleActivationManager() throws Exception {
    IBundleActivationManager manager = getBundleActivationManager();
    try {
      manager.stop();
    } finally {
      setBundleActivationManager(null);
      setBundleActivationManagerOwner(null);
    }
  }

  @Override
  public void unregisterService() throws TeamServiceRegistryException {
    // Same as stop.
    stop();
  }

  private void unregisterWithExtensionServiceRegistry(Object service) {
    // Removes by instance; a refusal is only logged.
    boolean unregistered = ExtensionServiceRegistry.INSTANCE.unregister(service);
    if (unregistered) {
      return;
    }

    String pattern = Messages.getServerString(NLS_FAILED_TO_UNREGISTER_EXTENSION_SERVICE);
    String message = NLS.bind(pattern, this, new Object[0]);
    LOGGER.error(message);
  }

  @Override
  public Class<T> getInterfaceClass() {
    return interfaceClass;
  }

  private void setInterfaceClass(Class<T> interfaceClass) {
    // Null is rejected first, then non-interfaces: Runnable.class is accepted, while String.class
    // fails with a message naming the class.
    if (interfaceClass == null) {
      throw new IllegalArgumentException("interfaceClass must not be null"); //$NON-NLS-1$
    }

    if (!interfaceClass.isInterface()) {
      String pattern = "interfaceClass \"{0}\" is not an interface"; //$NON-NLS-1$
      String message = NLS.bind(pattern, interfaceClass, new Object[0]);
      throw new IllegalArgumentException(message);
    }
    this.interfaceClass = interfaceClass;
  }

  private BundleListener getBundleListener() {
    return bundleListener;
  }

  private void setBundleListener(BundleListener bundleListener) {
    this.bundleListener = bundleListener;
  }
}
