package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.IWebUIInitializer;

/**
 * A web UI initializer contributed to the web UI initializer extension point (see
 * {@link WebUIInitializerRegistry}).
 */
public interface IWebUIInitializerElementDescriptor {

    /**
     * @return the id under which the initializer's data is handed to the web UI
     */
    String getIdAttribute();

    /**
     * @return the extension service that gives the data
     */
    IExtensionServiceElementDescriptor<IWebUIInitializer> getExtensionServiceElementDescriptor();
}
