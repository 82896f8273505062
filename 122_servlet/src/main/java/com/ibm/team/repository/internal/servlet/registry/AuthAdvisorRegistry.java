package com.ibm.team.repository.internal.servlet.registry;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.auth.IAuthAdvisor;
import com.ibm.team.repository.service.auth.IAuthHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The auth advisors of the team server servlet: pairs of an advisor, which tells whether it takes
 * on a request, and the auth handler that then authenticates it. They are the
 * <code>authAdvisor</code> elements of the extension point
 * <code>com.ibm.team.repository.servlet.authAdvisors</code>, each with an <code>advisor</code>
 * and a <code>handler</code> child holding the <code>extensionService</code> of the advisor
 * (an IAuthAdvisor) and of the handler (an IAuthHandler).
 */
public class AuthAdvisorRegistry extends ExtensionRegistryReader<AuthAdvisorRegistry.AuthAdvisorDescriptor> {

    public static final String PLUGIN_ID = "com.ibm.team.repository.servlet"; //$NON-NLS-1$
    public static final String EXTENSION_POINT_ID = "authAdvisors"; //$NON-NLS-1$

    private final List<AuthAdvisorDescriptor> advisors = new ArrayList<AuthAdvisorDescriptor>();

    public AuthAdvisorRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    /**
     * @return the handler of the first advisor (in the order they were read) that takes on the
     *         request, or null when none does
     */
    public IAuthHandler getAuthHandler(javax.servlet.http.HttpServletRequest request) throws TeamServiceRegistryException {
        // The loop runs over a copy taken under the lock, so extensions added or removed meanwhile
        // don't disturb it, and advisors are asked without holding the lock.
        List<AuthAdvisorDescriptor> current;
        synchronized (advisors) {
            current = new ArrayList<AuthAdvisorDescriptor>(advisors);
        }
        for (AuthAdvisorDescriptor descriptor : current) {
            IAuthAdvisor advisor = descriptor.advisor.getImplementation();
            // An advisor whose implementation is null is skipped, and a later advisor can then
            // take the request.
            if (advisor != null && advisor.shouldHandleRequest(request)) {
                return descriptor.handler.getImplementation();
            }
        }
        return null;
    }

    @Override
    protected AuthAdvisorDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        // Other elements of the extension point are ignored; returning null records nothing for
        // them.
        if (!AuthAdvisorDescriptor.ELEMENT.equals(element.getName())) {
            return null;
        }
        AuthAdvisorDescriptor descriptor = new AuthAdvisorDescriptor(element);
        // The advisor starts before the handler. If the handler's start throws a
        // TeamServiceRegistryException, the advisor is stopped again and the descriptor is never
        // listed.
        descriptor.advisor.start();
        try {
            descriptor.handler.start();
        } catch (TeamServiceRegistryException e) {
            descriptor.advisor.stop();
            throw e;
        }
        synchronized (advisors) {
            advisors.add(descriptor);
        }
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, AuthAdvisorDescriptor descriptor) throws Exception {
        // Unlisted before stopping, so getAuthHandler no longer picks it. The advisor is stopped
        // even when stopping the handler throws.
        synchronized (advisors) {
            advisors.remove(descriptor);
        }
        try {
            descriptor.handler.stop();
        } finally {
            descriptor.advisor.stop();
        }
    }

    /**
     * An authAdvisor element.
     */
    static final class AuthAdvisorDescriptor extends AbstractElementDescriptor {

        static final String ELEMENT = "authAdvisor"; //$NON-NLS-1$
        private static final String ADVISOR = "advisor"; //$NON-NLS-1$
        private static final String HANDLER = "handler"; //$NON-NLS-1$
        private static final String EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

        private IExtensionServiceElementDescriptor<IAuthAdvisor> advisor;
        private IExtensionServiceElementDescriptor<IAuthHandler> handler;

        AuthAdvisorDescriptor(IConfigurationElement element) {
            super(element, ELEMENT);
        }

        @Override
        protected void processChild(IConfigurationElement child) {
            // Only the first extensionService of an advisor or handler child counts; a child
            // without one goes to the superclass.
            IConfigurationElement[] services = child.getChildren(EXTENSION_SERVICE);
            if (ADVISOR.equals(child.getName()) && services.length > 0) {
                advisor = new ExtensionServiceElementDescriptor<IAuthAdvisor>(services[0], IAuthAdvisor.class);
            } else if (HANDLER.equals(child.getName()) && services.length > 0) {
                handler = new ExtensionServiceElementDescriptor<IAuthHandler>(services[0], IAuthHandler.class);
            } else {
                super.processChild(child);
            }
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            // An element lacking either service is rejected.
            if (advisor == null || handler == null) {
                throw new IllegalArgumentException("The authAdvisor element of bundle " + getBundleSymbolicName() //$NON-NLS-1$
                        + " needs an advisor and a handler extension service"); //$NON-NLS-1$
            }
        }
    }
}
