/*
 * Describes one webUIInitializer element of the plug-in registry. It reads the element's id
 * attribute and wraps its extensionService child as a typed service descriptor for
 * IWebUIInitializer. The constructor throws for an element without an extensionService, so every
 * descriptor it builds returns a non-null service descriptor.
 */
package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.IWebUIInitializer;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A <code>webUIInitializer</code> element: attribute <code>id</code> and the child
 * <code>extensionService</code> implementing {@link IWebUIInitializer}.
 */
public class WebUIInitializerElementDescriptor extends AbstractElementDescriptor implements IWebUIInitializerElementDescriptor {

    static final String ELEMENT = "webUIInitializer"; //$NON-NLS-1$

    /**
     * Only processChild sets this field. The null check in the constructor therefore relies on the
     * children reaching processChild while the superclass constructor runs. A field initializer
     * would run after that and reset the value to null.
     */
    private IExtensionServiceElementDescriptor<IWebUIInitializer> extensionServiceElementDescriptor;

    public WebUIInitializerElementDescriptor(IConfigurationElement element) {
        super(element, ELEMENT);
        // The id check runs first, and the exception below puts the id into its message.
        checkAttributeIsSet(getIdAttribute(), "id"); //$NON-NLS-1$
        if (extensionServiceElementDescriptor == null) {
            throw new IllegalArgumentException("The web UI initializer " + getIdAttribute() + " has no extensionService"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        // The name is matched without regard to case, so "ExtensionService" also counts. With two
        // such children, the later one replaces the earlier.
        if (child.getName().equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            extensionServiceElementDescriptor = new ExtensionServiceElementDescriptor<IWebUIInitializer>(child, IWebUIInitializer.class);
        } else {
            super.processChild(child);
        }
    }

    public String getIdAttribute() {
        return getAttribute("id"); //$NON-NLS-1$
    }

    public IExtensionServiceElementDescriptor<IWebUIInitializer> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }
}
