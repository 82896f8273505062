package com.ibm.team.repository.service.internal.webuiRedirector;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.IWebUIRedirectService;

/**
 * A web UI redirector contributed to the web UI redirector extension point (see
 * {@link WebUIRedirectorRegistry}).
 */
public interface IWebUIRedirectorElementDescriptor {

    /**
     * @return the extension service that does the redirecting
     */
    IExtensionServiceElementDescriptor<IWebUIRedirectService> getExtensionServiceElementDescriptor();

    /**
     * @return whether this redirector's page wins over the others that have one for the same
     *         location
     */
    boolean isOverride();
}
