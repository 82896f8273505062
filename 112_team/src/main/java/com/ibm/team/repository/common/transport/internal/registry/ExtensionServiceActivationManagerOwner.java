package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.eclipse.soda.sat.core.framework.interfaces.IProxyServiceHandler;
import org.eclipse.soda.sat.core.record.interfaces.IExportServiceRecord;

/**
 * Owns a specific activation manager. Obtains the service implementation from
 * the argument descriptor and notifies an optional handler of activation and
 * deactivation events.
 */
public class ExtensionServiceActivationManagerOwner<T extends IService>
        extends AbstractActivationManagerOwner<T> {

    /**
     * Message key used when the implementation class cannot be loaded; its
     * arguments are the implementation class attribute and the bundle
     * symbolic name of the descriptor.
     */
    private static final String NLS_FAILED_TO_LOAD_IMPLEMENTATION_CLASS = "ExtensionServiceActivationManagerOwner.FailedToLoadImplementationClass"; //$NON-NLS-1$

    /**
     * This static final Log is shared for all ExtensionServiceActivationManagerOwner objects.
     */
    private static final Log LOGGER = LogFactory.getLog(ExtensionServiceActivationManagerOwner.class);

    /**
     * Describes the implementation of this service.
     */
    private ExtensionServiceElementDescriptor<T> descriptor;

    /**
     * Indicates the handler which will be notified of activation, deactivation,
     * and deactivating events. May be <code>null</code>.
     */
    private IExtensionServiceActivationHandler handler;

    /**
     * Construct the ExtensionServiceActivationManagerOwner.
     * 
     * @param bundleActivationManager
     *            the bundle activation manager that must be activated prior to
     *            activation this activation manager; can be <code>null</code>
     * @param descriptor
     *            describes the implementation that will be used when activated;
     *            must not be <code>null</code>
     * @param activationHandler
     *            notified of activations, deactivations, and deactivating
     *            events; can be <code>null</code>
     */
    public ExtensionServiceActivationManagerOwner(
            IBundleActivationManager bundleActivationManager,
            ExtensionServiceElementDescriptor<T> descriptor,
            IExtensionServiceActivationHandler activationHandler) {
        // The descriptor and handler are set after the superclass constructor, so code the
        // superclass runs during construction sees them as null.
        super(bundleActivationManager);
        setDescriptor(descriptor);
        setHandler(activationHandler);
    }

    /**
     * Create the service record. Obtain a proxy implementation and expose this
     * proxy with the service interface and optional service interfaces from the
     * service.
     * 
     * @param service
     *            the service implementation
     * @return the service record
     * @throws TeamServiceRegistryException
     *             if doing a proxy and a problem occurs
     */
    @SuppressWarnings("unchecked")
    public IExportServiceRecord createServiceRecord(T service)
            throws TeamServiceRegistryException {
        List<Class<?>> emptyList = Collections.emptyList();
        return createServiceRecord(service, emptyList);
    }

    /**
     * Create the service record. Obtain a proxy implementation and expose this
     * proxy with the service interface and optional service interfaces from the
     * service.
     * 
     * @param service
     *            the service implementation
     * @param optionalInterfaces
     *            a list of interfaces that the service may implement.
     * @return the service record
     * @throws TeamServiceRegistryException
     *             if doing a proxy and a problem occurs
     */
    @SuppressWarnings("unchecked")
    public IExportServiceRecord createServiceRecord(T service,
            List<Class<?>> optionalInterfaces) throws TeamServiceRegistryException {
        // The descriptor must be set here, or this throws NullPointerException.
        Class<T> providedInterface = getDescriptor().getInterfaceClass();
        /*
         * If the service implements an interface which extends the service
         * interface, then expose that interface instead of the
         * providedInterface.
         */
        Class<T> interfaceToUse = findMostSpecificInterface(providedInterface,
                service);

        /*
         * Given the list of optionalInterfaces, obtain those interfaces which
         * the service implementation actually implements.
         */
        List<Class<?>> implementedOptionals = new ArrayList<Class<?>>(optionalInterfaces.size());
        for (Class<?> optionalInterface : optionalInterfaces) {
            if (optionalInterface.isInstance(service))
                implementedOptionals.add(optionalInterface);
        }

        /*
         * Register a proxy for the service rather than the service itself.
         */
        IProxyServiceHandler proxyServiceHandler = createProxyServiceHandler(
                service, true);
        // Slot 0 holds the most specific main interface and the optional interfaces follow. For
        // example, two of three optionals implemented gives an array of length 3.
        Class<?>[] interfacesToExpose = new Class[implementedOptionals.size() + 1];
        interfacesToExpose[0] = interfaceToUse;
        System.arraycopy(implementedOptionals.toArray(), 0,
                interfacesToExpose, 1, implementedOptionals.size());
        return createExportProxyServiceRecord(interfacesToExpose,
                proxyServiceHandler, null);
    }

    /**
     * Deactivate the activation manager.
     */
    @Override
    public void deactivate() {
        // The handler hears deactivating before the superclass tears down and deactivated after it
        // finishes.
        notifyHandlerOfDeactivating();
        super.deactivate();
        notifyHandlerOfDeactivated();
    }

    /**
     * Notify the handler if this activation manager activated.
     */
    @Override
    protected void doActivate(boolean force) throws TeamServiceRegistryException {
        super.doActivate(force);
        // The handler is notified only after the superclass activation completes without throwing.
        notifyHandlerOfActivation();
    }

    /**
     * Inspect all the interfaces implemented by the service class and any
     * super class that are assignable to the providedInterface. If we find a
     * more derived interface, then use that one instead of the providedInterface
     * in the proxy.
     * 
     * @param providedInterface
     *            the named interface which the descriptor provides
     * @param service
     *            the service implementation that we proxy and may implement
     *            optional interfaces
     * @return the most specific interface found
     */
    private Class<T> findMostSpecificInterface(Class<T> providedInterface,
            T service) {
        Class<T> mostSpecificClass = providedInterface;
        // Walks the class and each superclass, but only the interfaces each class names directly,
        // not interfaces those interfaces extend.
        for (Class<?> implementationClass = service.getClass(); implementationClass != null; 
                implementationClass = implementationClass.getSuperclass()) {
            for (Class<?> implementedInterface : implementationClass.getInterfaces()) {
                // Replaces the current choice only with a strict subtype of it, so the result
                // always extends the provided interface. With two unrelated subtypes, the one
                // found first is kept.
                if (!implementedInterface.equals(mostSpecificClass)
                        && mostSpecificClass.isAssignableFrom(implementedInterface))
                    mostSpecificClass = (Class<T>) implementedInterface;
            }
        }
        return mostSpecificClass;
    }

    /**
     * Perform a forced activation.
     * 
     * @exception TeamServiceRegistryException
     *                if an error occurs
     */
    public void forceActivate() throws TeamServiceRegistryException {
        // Goes through doActivate, so the handler is told of activation here too.
        doActivate(true);
    }

    @Override
    protected String getComponentId() {
        IExtensionServiceElementDescriptor<T> descriptor = getDescriptor();
        return descriptor.getComponentIdAttribute();
    }

    /**
     * Answer the descriptor.
     * 
     * @return the descriptor
     */
    private ExtensionServiceElementDescriptor<T> getDescriptor() {
        return descriptor;
    }
    
    /**
     * Answer the handler.
     * 
     * @return the handler, may be <code>null</code>
     */
    private IExtensionServiceActivationHandler getHandler() {
        return handler;
    }

    /**
     * Obtain the implementation of the service from the descriptor without
     * activating it.
     * 
     * @param activate
     *            passed on to the descriptor as its create flag
     * @return the service implementation
     * @exception TeamServiceRegistryException
     *                if the service cannot be obtained
     * @see com.ibm.team.repository.common.transport.internal.registry.AbstractActivationManagerOwner#getImplementation(boolean)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected T getImplementation(boolean activate)
            throws TeamServiceRegistryException {
        ExtensionServiceElementDescriptor<T> descriptor = getDescriptor();
        // The activate flag passes through unchanged, despite the "without activation" method
        // name.
        return descriptor.getImplemenationWithoutActivation(activate);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<T> getImplementationClass() {
        Class<T> clazz = null;
        IExtensionServiceElementDescriptor<T> descriptor = getDescriptor();
        // On a class load failure the error is logged and null is returned, not thrown.
        try {
            clazz = descriptor.getImplementationClass();
        } catch (ClassNotFoundException classNotFoundException) {
            String implClassAttr = descriptor.getImplementationClassAttribute();
            String bundleSymbolicName = descriptor.getBundleSymbolicName();
            String pattern = Messages.getServerString(
                    NLS_FAILED_TO_LOAD_IMPLEMENTATION_CLASS);
            String msg = NLS.bind(pattern, implClassAttr,
                    new Object[] { bundleSymbolicName });
            LOGGER.error(msg, classNotFoundException);
        }
        return clazz;
    }

    @Override
    public String getImplementationClassName() {
        IExtensionServiceElementDescriptor<T> descriptor = getDescriptor();
        return descriptor.getImplementationClassAttribute();
    }

    @Override
    protected IProvidesElementDescriptor getProvidesElementDescriptor() {
        // Extension services have no provides element, so this is always null.
        return null;
    }

    @Override
    protected IAbstractServiceElementDescriptor getServiceElementDescriptor() {
        return getDescriptor();
    }

    /**
     * Notify the handler of activation.
     */
    private void notifyHandlerOfActivation() {
        IExtensionServiceActivationHandler handler = getHandler();
        if (handler == null)
            return;
        handler.handleServiceActivated();
    }

    /**
     * Notify the handler of deactivation.
     */
    private void notifyHandlerOfDeactivated() {
        IExtensionServiceActivationHandler handler = getHandler();
        if (handler == null)
            return;
        handler.handleServiceDeactivated();
    }

    /**
     * Notify the handler of deactivating.
     */
    private void notifyHandlerOfDeactivating() {
        IExtensionServiceActivationHandler handler = getHandler();
        if (handler == null)
            return;
        handler.handleServiceDeactivating();
    }

    /**
     * Set the descriptor.
     * 
     * @param descriptor
     *            the new descriptor; should not be <code>null</code>
     */
    private void setDescriptor(ExtensionServiceElementDescriptor<T> descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Set the handler.
     * 
     * @param handler
     *            the handler; can be <code>null</code>
     */
    private void setHandler(IExtensionServiceActivationHandler handler) {
        this.handler = handler;
    }
}
