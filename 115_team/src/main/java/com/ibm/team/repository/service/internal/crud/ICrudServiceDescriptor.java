package com.ibm.team.repository.service.internal.crud;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.ICrudService;

/**
 * A <code>crudService</code> element of the extension point read by {@link CrudServiceRegistry}.
 */
public interface ICrudServiceDescriptor {

    /**
     * @return the id of the component whose items the CRUD service handles
     */
    String getComponentIdAttribute();

    /**
     * @return the descriptor of the extension service that implements the CRUD service, or null
     *         when the element has no <code>extensionService</code> child
     */
    IExtensionServiceElementDescriptor<ICrudService> getExtensionServiceElementDescriptor();

    /**
     * @return whether the CRUD service handles the resource URI (relative to the repository)
     */
    boolean handlesUri(String relativeUri);
}
