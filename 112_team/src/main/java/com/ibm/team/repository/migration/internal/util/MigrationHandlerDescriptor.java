/*
 * Reads a migrationHandler configuration element. The name, packageUri and migrateFromVersion
 * attributes are read through the base descriptor on each call. The extensionService child is kept
 * as a typed service descriptor when the base class passes children to processChild.
 */
package com.ibm.team.repository.migration.internal.util;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;

/**
 * A "migrationHandler" element: the handler's name, the package URI of the model whose items it
 * migrates and the model version it migrates from, with its extension service.
 */
public class MigrationHandlerDescriptor extends AbstractElementDescriptor implements IMigrationHandlerDescriptor {

    private static final String NAME = "migrationHandler"; //$NON-NLS-1$

    private IExtensionServiceElementDescriptor<IMigrationHandler> extensionServiceElementDescriptor;

    public MigrationHandlerDescriptor(IConfigurationElement element) {
        super(element, NAME);
    }

    public String getNameAttribute() {
        return getAttribute("name"); //$NON-NLS-1$
    }

    public String getPackageUriAttribute() {
        return getAttribute("packageUri"); //$NON-NLS-1$
    }

    public String getMigrateFromVersionAttribute() {
        return getAttribute("migrateFromVersion"); //$NON-NLS-1$
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        // Child names are matched ignoring case, and a second extensionService child replaces the
        // first. Other children go to the base handling, and with no such child the getter returns
        // null.
        if (child.getName().equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            extensionServiceElementDescriptor = new ExtensionServiceElementDescriptor<IMigrationHandler>(child, IMigrationHandler.class);
        } else {
            super.processChild(child);
        }
    }

    public IExtensionServiceElementDescriptor<IMigrationHandler> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }
}
