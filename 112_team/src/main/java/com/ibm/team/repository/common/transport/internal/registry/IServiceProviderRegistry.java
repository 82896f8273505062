package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.util.IExtensionRegistryReader;

import java.util.List;

/**
 * Read service providers from the extension registry and provide access to
 * service provider descriptors.
 */
public interface IServiceProviderRegistry extends
        IExtensionRegistryReader<IServiceProviderElementDescriptor> {

    /**
     * Given a service provider, return the component ID in which this provider
     * is contained. Return null if the provider is not in this registry.
     * 
     * @param provider
     *            the service provider; must not be null
     * @return the component ID, may be null
     */
    public abstract String getComponentId(Object provider);

    /**
     * Obtain a newly constructed list with the service provider element
     * descriptors.
     * 
     * @return a new list of the service provider element descriptors registered
     *         by providers; in no particular order
     */
    public abstract List<IServiceProviderElementDescriptor> getServiceProviderElementDescriptors();

    /**
     * Answer the ServiceProviderElementDescriptor associated with the
     * implementation class name. Answer <code>null</code> if it cannot be
     * found.
     * 
     * @param serviceImplementationClassName
     *            the class name of the service provider to obtain the
     *            configuration for; must not be <code>null</code>
     * 
     * @return the ServiceProviderElementDescriptor, or <code>null</code>
     */
    public abstract IServiceProviderElementDescriptor getServiceProviderElementDescriptor(
            String serviceImplementationClassName);

    /**
     * Obtain the service provider element descriptor that provides the argument
     * interface. If more than one service provider element descriptor provides
     * the interface, then the result will be non-deterministic.
     * 
     * @param serviceInterfaceClassName
     *            the name of an interface class; must not be <code>null</code>
     * @return the service provider element descriptor that provides the
     *         interface, or <code>null</code> if none provide the interface
     */
    public abstract IServiceProviderElementDescriptor getServiceProviderElementDescriptorForInterface(
            String serviceInterfaceClassName);

    /**
     * Indicates whether the service is recognized when this alias is used as a
     * prefix for URL calls.
     * 
     * @param serviceName
     *            the name of the service of interest, cannot be
     *            <code>null</code>
     * @return <code>true</code> if the serviceName is an alias,
     *         <code>false</code> otherwise
     */
    public abstract boolean isAliased(String serviceName);

    /**
     * Answer the name of the service for this alias, if this is an alias.
     * Answers <code>null</code> if this is not an alias.
     * 
     * @param serviceName
     *            the name of the service of interest, cannot be
     *            <code>null</code>
     * @return the name of the service for the alias, or <code>null</code>.
     */
    public abstract String getServiceNameForAlias(String serviceName);

    /**
     * Makes the alias stand for the service of the interface (in URL calls), ahead of the aliases
     * the descriptors declare.
     * 
     * @param aliasPath
     *            the alias; cannot be <code>null</code>
     * @param interfaceName
     *            the name of the service's interface; cannot be <code>null</code>
     */
    public abstract void addAliasForServiceName(String aliasPath, String interfaceName);
}
