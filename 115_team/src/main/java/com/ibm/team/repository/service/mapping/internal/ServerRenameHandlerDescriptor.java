/*
 * Wraps one serverRenameHandler configuration element. getNameAttribute reads its name attribute.
 * processChild keeps an extensionService child, matched ignoring case, as a descriptor typed to
 * IServerRenameEventHandler, and hands every other child to the superclass.
 */
package com.ibm.team.repository.service.mapping.internal;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.mapping.IServerRenameEventHandler;

/**
 * A "serverRenameHandler" element with its extension service.
 */
public class ServerRenameHandlerDescriptor extends AbstractElementDescriptor {

    private static final String NAME = "serverRenameHandler"; //$NON-NLS-1$

    /**
     * Stays null until an extensionService child is processed; when there are several such
     * children, the last one processed wins.
     */
    private IExtensionServiceElementDescriptor<IServerRenameEventHandler> extensionServiceElementDescriptor;

    public ServerRenameHandlerDescriptor(IConfigurationElement element) {
        super(element, NAME);
    }

    public String getNameAttribute() {
        return getAttribute("name"); //$NON-NLS-1$
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        if (child.getName().equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            extensionServiceElementDescriptor = new ExtensionServiceElementDescriptor<IServerRenameEventHandler>(child, IServerRenameEventHandler.class);
        } else {
            super.processChild(child);
        }
    }

    public IExtensionServiceElementDescriptor<IServerRenameEventHandler> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }
}
