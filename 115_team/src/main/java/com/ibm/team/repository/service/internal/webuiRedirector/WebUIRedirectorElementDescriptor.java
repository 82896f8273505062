/*
 * Describes one webUIRedirector element. It wraps the extensionService child as a typed service
 * descriptor for IWebUIRedirectService and reads the optional override flag. The element has no
 * id, so the constructor's error names the contributing bundle instead.
 */
package com.ibm.team.repository.service.internal.webuiRedirector;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.IWebUIRedirectService;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A <code>webUIRedirector</code> element: attribute <code>override</code> ("true" when its page
 * wins over the others) and the child <code>extensionService</code> implementing
 * {@link IWebUIRedirectService}.
 */
public class WebUIRedirectorElementDescriptor extends AbstractElementDescriptor implements IWebUIRedirectorElementDescriptor {

    static final String ELEMENT = "webUIRedirector"; //$NON-NLS-1$

    /**
     * Only processChild sets this field, so the null check after super(...) depends on children
     * being processed during the superclass constructor. A field initializer would wipe the value.
     */
    private IExtensionServiceElementDescriptor<IWebUIRedirectService> extensionServiceElementDescriptor;

    public WebUIRedirectorElementDescriptor(IConfigurationElement element) {
        super(element, ELEMENT);
        if (extensionServiceElementDescriptor == null) {
            throw new IllegalArgumentException("A web UI redirector of " + getBundleSymbolicName() + " has no extensionService"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        // The name is matched without regard to case. With several such children, the last one
        // processed wins.
        if (child.getName().equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            extensionServiceElementDescriptor = new ExtensionServiceElementDescriptor<IWebUIRedirectService>(child, IWebUIRedirectService.class);
        } else {
            super.processChild(child);
        }
    }

    public IExtensionServiceElementDescriptor<IWebUIRedirectService> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }

    public boolean isOverride() {
        // parseBoolean gives true only for "true" in any case: "TRUE" yields true, while "yes",
        // "1" or a missing attribute (null) yield false.
        return Boolean.parseBoolean(getAttribute("override")); //$NON-NLS-1$
    }
}
