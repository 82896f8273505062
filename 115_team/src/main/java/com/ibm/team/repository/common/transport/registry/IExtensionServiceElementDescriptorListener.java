package com.ibm.team.repository.common.transport.registry;

/**
 * Is told when the service of an extension service descriptor is activated and deactivated.
 *
 * @param <T> the type of the service
 */
public interface IExtensionServiceElementDescriptorListener<T> {

    /**
     * Both calls pass the descriptor, so one listener can serve several descriptors.
     */
    void activated(IExtensionServiceElementDescriptor<T> descriptor);

    void deactivated(IExtensionServiceElementDescriptor<T> descriptor);
}
