package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;

import java.util.List;

/**
 * The components known to the repository: read from the extension point
 * <code>com.ibm.team.repository.common.components</code>, one <code>component</code> element each
 * (see {@link ComponentRegistry} for the elements and attributes).
 */
public interface IComponentRegistry {

    /**
     * Starts reading the extension point; the registry is empty until then.
     */
    void start();

    /**
     * Stops reading the extension point and lets go of the components.
     */
    void stop();

    /**
     * @return the descriptors of all known components, in the order they were read
     */
    List<IComponentElementDescriptor> getComponentDescriptors();

    /**
     * @return the component with the given id, or null
     */
    IComponentElementDescriptor getComponentDescriptorForId(String componentId);

    /**
     * @return the component that declares a model with the given namespace URI, or null
     */
    IComponentElementDescriptor getComponentDescriptorForModelUri(String modelUri);

    /**
     * @return whether a component with the given id is known
     */
    boolean isComponent(String componentId);

    /**
     * @return whether a known component declares a model with the given namespace URI
     */
    boolean isValidComponent(String modelUri);

    /**
     * @return the id of the component whose model holds the item type, or null
     */
    String getComponentId(IItemType itemType);

    /**
     * @return the id of the component whose model has the given namespace URI, or null
     */
    String getComponentId(String modelUri);

    /**
     * @return the version declared for the model with the given namespace URI, or null when no
     *         component declares that model
     */
    String getModelVersion(String modelUri);

    /**
     * @return the version declared for the service with the given URI (the service interface's
     *         name), or null when no component declares that service
     */
    String getServiceVersion(String serviceUri);

    /**
     * On the shared ComponentRegistry, this also starts reading the extension point before the
     * listener is registered.
     */
    void addListener(ExtensionRegistryReaderListener<IComponentElementDescriptor> listener);

    /**
     * Takes off a listener that was given to addListener.
     */
    void removeListener(ExtensionRegistryReaderListener<IComponentElementDescriptor> listener);
}
