package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.common.util.NLS;

import java.util.Dictionary;
import java.util.Map;

import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;

/**
 * This class is the {@link IActivationManagerOwner} for use in a Team Service.
 */
public class ServiceProviderActivationManagerOwner extends AbstractActivationManagerOwner
        implements IServiceProviderActivationManagerOwner, IActivationManagerOwner {

    // ===================================================================
    // Message Bundle Keys
    // ===================================================================

    private static final String NLS_FAILED_TO_FIND_SERVICE_WITH_MATCHING_FILTER =
        "ServiceProviderActivationManagerOwner.FailedToFindServiceWithMatchingFilter";

    private static final String NLS_FAILED_TO_LOAD_SERVICE_CLASS_FROM_BUNDLE =
            "ServiceProviderActivationManagerOwner.FailedToLoadServiceClassFromBundle";

    private static final String NLS_FAILED_TO_START_START =
        "ServiceProviderActivationManagerOwner.FailedToStartService";

    // ===================================================================
    // Fields
    // ===================================================================

    private IServiceProviderElementDescriptor serviceProviderElementDescriptor;
    /**
     * Maps each provided service descriptor to its interface class, which getInterfaceClass looks
     * up; a descriptor missing from the map yields null.
     */
    private Map<IProvidedServiceElementDescriptor, Class<?>> serviceClasses;

    // ===================================================================
    // Constructors
    // ===================================================================

    /**
     * This constructor is used internally to construct a {@link ServiceProviderActivationManagerOwner} so
     * that it can later be started using a {@link IBundleActivationManager}.
     * @param manager the non-null {@link IBundleActivationManager} for the {@link BundleContext} to which this
     *        {@link ServiceProviderActivationManagerOwner} is being activated.
     * @param serviceProviderElementDescriptor the descriptor of the service provider.
     * @param serviceClasses the interface classes of the provided services.
     */
    public ServiceProviderActivationManagerOwner(
            IBundleActivationManager manager,
            IServiceProviderElementDescriptor serviceProviderElementDescriptor,
            Map<IProvidedServiceElementDescriptor, Class<?>> serviceClasses) {
        // The manager must be non-null; it is later used to start this owner against the
        // provider's bundle context.
        super(manager);
        this.serviceClasses = serviceClasses;
        setServiceProviderElementDescriptor(serviceProviderElementDescriptor);
    }

    // ===================================================================
    // Methods
    // ===================================================================

    /**
     * This method gets the {@link BundleContext} of the bundle associated with the service provider
     * descriptor.
     * @return the {@link BundleContext} of the bundle associated with the service provider descriptor.
     */
    private BundleContext getBundleContext() {
        return getServiceProviderElementDescriptor().getBundleContext();
    }

    /**
     * This method get the interface class for the specified provided service element descriptor.
     * @param descriptor the non-null provided service element descriptor.
     * @return the interface class for the specified provided service element descriptor.
     */
    @Override
    protected Class<?> getInterfaceClass(IProvidedServiceElementDescriptor descriptor) {
        return serviceClasses.get(descriptor);
    }

    /**
     * This method gets the component ID attribute from the {@link IServiceProviderElementDescriptor}.
     * @return the non-null component ID attribute from the {@link IServiceProviderElementDescriptor}.
     * @see com.ibm.team.repository.common.transport.internal.registry.AbstractActivationManagerOwner#getComponentId()
     */
    @Override
    protected String getComponentId() {
        IServiceProviderElementDescriptor descriptor = getServiceProviderElementDescriptor();
        return descriptor.getComponentIdAttribute();
    }

    /**
     * A method to obtain the {@link IService} for the {@link IServiceProviderElementDescriptor}.
     * @param create a Boolean which may result in an instance of the service being created.
     * @return the {@link IService} for the {@link IServiceProviderElementDescriptor}.
     * @throws TeamServiceRegistryException if an error occurs.
     */
    @Override
    protected IService getImplementation(boolean create) throws TeamServiceRegistryException {
        IServiceProviderElementDescriptor descriptor = getServiceProviderElementDescriptor();
        return descriptor.getImplementation(create);
    }

    /**
     * This method get the class of the implementation for this framework extension.
     * @return the non-null {@link Class} for the implementation for this framework
     * @throws TeamServiceRegistryException if an exception occurs.
     */
    @Override
    protected Class<?> getImplementationClass() throws TeamServiceRegistryException {
        Class<?> clazz = null;
        IServiceProviderElementDescriptor descriptor = getServiceProviderElementDescriptor();

        try {
            clazz = descriptor.getImplementationClass();
        }

        catch (ClassNotFoundException exception) {
            String implementationClass = descriptor.getImplementationClassAttribute();
            String bundleSymbolicName = descriptor.getBundleSymbolicName();
            String pattern =
                    Messages.getServerString(NLS_FAILED_TO_LOAD_SERVICE_CLASS_FROM_BUNDLE);
            // The implementation class name and the bundle symbolic name fill the message pattern.
            String message = NLS.bind(pattern, implementationClass, new Object[]{bundleSymbolicName});
            throw new TeamServiceRegistryException(message, exception);
        }

        return clazz;
    }

    /**
     * This method gets the implementation class name for this framework extension.
     * @return the non-null implementation class name for this framework extension.
     */
    @Override
    public String getImplementationClassName() {
        IServiceProviderElementDescriptor descriptor = getServiceProviderElementDescriptor();
        return descriptor.getImplementationClassAttribute();
    }

    /**
     * This method get the provides element descriptor.
     * @return the non-null provides element descriptor.
     */
    @Override
    protected IProvidesElementDescriptor getProvidesElementDescriptor() {
        IServiceProviderElementDescriptor descriptor = getServiceProviderElementDescriptor();
        IProvidesElementDescriptor providesElementDescriptor =
                descriptor.getProvidesElementDescriptor();
        return providesElementDescriptor;
    }

    /**
     * This method gets the service of the requested interface.
     * @param <T> the interface {@link Class} of the service being requested.
     * @param serviceClass the {@link Class} representing the service requested.
     * @return the non-null service of the requested interface.
     * @throws TeamServiceRegistryException if an error occurs.
     */
    public <T> T getService(Class<T> serviceClass) throws TeamServiceRegistryException {
        return getService(serviceClass, null);
    }

    /**
     * This method get the service start dependency for the requested filter. The filter parameter specifies the
     * dependency criteria. Filters are LDAP expressions.
     * @param <T>           the interface {@link Class} of the service being requested.
     * @param serviceClass  the non-null {@link Class} object for the service.
     * @param filter        the optional {@link Filter} object for the service.
     * @return              the non-null service of the specified interface and filter.
     * @throws TeamServiceRegistryException if an error occurs.
     */
    @Override
    public <T> T getService(Class<T> serviceClass, Filter filter) throws TeamServiceRegistryException {
        String serviceName = serviceClass.getName();
        // First get the activation exception.
        // If the activation exception is present throw it.
        TeamServiceRegistryException activationException = getActivationException();
        // An earlier activation failure is rethrown on every request, so a failed provider is
        // never started again here.
        if (activationException != null){
            throw activationException;
        }

        IBundleActivationManager manager = getBundleActivationManager();

        // If this activation is not started, then start it.
        if (!isStarted()){
            try {
                manager.start(getBundleContext(),this);
            }
            catch (Exception exception) {
                // Any exception from starting is wrapped, and the message names the implementation
                // class.
                String pattern = Messages.getServerString(NLS_FAILED_TO_START_START);
                String message = NLS.bind(pattern, getImplementationClassName(), new Object[0]);
                throw new TeamServiceRegistryException(message, exception);
            }
        }
        // Now activate the service provider
        doActivate(true);

        // Perform filter check for dependency resolution.
        if (filter != null){
            Dictionary<?, ?> properties = manager.getExportedServiceProperties(serviceName);
            @SuppressWarnings("unchecked")
            boolean match = filter.match((Dictionary<String, ?>) properties);
            if (!match){
                String pattern =
                        Messages.getServerString(NLS_FAILED_TO_FIND_SERVICE_WITH_MATCHING_FILTER);
                String message = NLS.bind(pattern, serviceName, new Object[]{filter});
                throw new ServiceNotFoundCheckedException(message, serviceName, filter);
            }
        }
        // Return the service from the bundle activation manager.
        return (T) manager.getExportedService(serviceName);
    }

    /**
     * This method get the service element descriptor for this framework extension.
     * @return the non-null service element descriptor for this framework extension.
     */
    @Override
    protected IAbstractServiceElementDescriptor getServiceElementDescriptor() {
        return getServiceProviderElementDescriptor();
    }

    // ===================================================================
    // Accessors
    // ===================================================================

    /**
     * This method get the descriptor for this framework extension.
     * @return the non-null descriptor for this framework extension.
     */
    private IServiceProviderElementDescriptor getServiceProviderElementDescriptor() {
        return serviceProviderElementDescriptor;
    }

    /**
     * This method sets the descriptor for this framework extension.
     * @param serviceProviderElementDescriptor the non-null descriptor for this framework extension.
     */
    private void setServiceProviderElementDescriptor(
            IServiceProviderElementDescriptor serviceProviderElementDescriptor) {
        this.serviceProviderElementDescriptor = serviceProviderElementDescriptor;
    }

    /**
     * This method adds the implementation of this service provider under the name of each provided interface.
     * @param dependencies the non-null map of the service name and service which will be updated.
     * @see com.ibm.team.repository.common.transport.internal.registry.AbstractActivationManagerOwner#addProvidedServices(java.util.Map)
     */
    @Override
    protected void addProvidedServices(Map dependencies) {
        // The base class entries are added first, so the puts below overwrite any entry under the
        // same interface name.
        super.addProvidedServices(dependencies);
        IServiceProviderElementDescriptor providerDesc = getServiceProviderElementDescriptor();
        try {
			// Asks for the implementation without a create flag; a null result adds nothing.
			IService service = providerDesc.getImplementation();
			if (service != null) {
			    IProvidesElementDescriptor providesDesc = getProvidesElementDescriptor();
			    for (IProvidedServiceElementDescriptor providedService : providesDesc.getProvidedServiceElementDescriptors()) {
			        // The same implementation instance is registered under the interface name of
			        // every provided service.
			        dependencies.put(providedService.getInterfaceAttribute(),service);
			    }
			}
		} catch (TeamServiceRegistryException e) {
			// if implementation cannot be instantiated, don't add it
		}
    }
}
