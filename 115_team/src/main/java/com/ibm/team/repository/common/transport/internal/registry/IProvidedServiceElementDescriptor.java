/*
 * Describes one service a provider offers: its interface by name and as a loaded class, its
 * declared URI alias and wrapper factory, and its registration properties.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.service.IServiceProviderWrapperFactory;
import org.eclipse.core.runtime.CoreException;
public interface IProvidedServiceElementDescriptor {

    IPropertiesElementDescriptor getPropertiesElementDescriptor();

    String getInterfaceAttribute();

    IServiceProviderWrapperFactory getWrapperFactory() throws CoreException;

    String getWrapperFactoryClassAttribute();

    Class<?> getInterfaceClass() throws ClassNotFoundException;

    String getUriAliasAttribute();
}
