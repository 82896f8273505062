/*
 * Describes one globalServerRenameHandler element by wrapping its extensionService child as a
 * typed service descriptor for IGlobalServerRenameHandler.
 */
package com.ibm.team.repository.service.mapping.internal;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

/**
 * A "globalServerRenameHandler" element with its extension service.
 */
public class GlobalServerRenameHandlerDescriptor extends AbstractElementDescriptor {

    private static final String NAME = "globalServerRenameHandler"; //$NON-NLS-1$

    /**
     * This stays null when the element has no extensionService child, because the constructor does
     * not check for one. Callers of the getter must allow for a null result.
     */
    private IExtensionServiceElementDescriptor<IGlobalServerRenameHandler> extensionServiceElementDescriptor;

    public GlobalServerRenameHandlerDescriptor(IConfigurationElement element) {
        super(element, NAME);
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        // The name is matched without regard to case. With several such children, the last one
        // processed wins.
        if (child.getName().equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            extensionServiceElementDescriptor = new ExtensionServiceElementDescriptor<IGlobalServerRenameHandler>(child, IGlobalServerRenameHandler.class);
        } else {
            super.processChild(child);
        }
    }

    public IExtensionServiceElementDescriptor<IGlobalServerRenameHandler> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }
}
