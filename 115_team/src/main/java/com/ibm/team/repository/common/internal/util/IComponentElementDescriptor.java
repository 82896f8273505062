package com.ibm.team.repository.common.internal.util;

import java.util.List;

/**
 * A <code>component</code> element of the components extension point.
 */
public interface IComponentElementDescriptor {

    /**
     * @return the component id (attribute <code>id</code>)
     */
    String getIdAttribute();

    /**
     * @return the display name (attribute <code>name</code>; the id when not set)
     */
    String getNameAttribute();

    /**
     * @return the id of the component configuration whose version the component follows
     *         (attribute <code>componentConfiguration</code>), or null
     */
    String getComponentConfigurationAttribute();

    /**
     * @return the component's (first) model, or null when it declares none
     */
    IModelElementDescriptor getModelElementDescriptor();

    /**
     * @return the component's model with the given namespace URI, or null
     */
    IModelElementDescriptor getModelElementDescriptor(String modelUri);

    /**
     * @return all models the component declares
     */
    List<IModelElementDescriptor> getModelElementDescriptors();

    /**
     * @return the services the component declares
     */
    List<IServiceElementDescriptor> getServiceElementDescriptors();
}
