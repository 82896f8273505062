/*
 * Reads one createTablesParticipant element of the create-tables extension point: initialize takes
 * its name attribute, and processChild turns its extensionService child into the descriptor that
 * later provides the ICreateTablesParticipant. Any other child goes to the superclass.
 * checkElement rejects an element that gave no extensionService child.
 */
package com.ibm.team.repository.db.internal.createtables;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Descriptor of a <code>createTablesParticipant</code> element: its <code>name</code> attribute and
 * the <code>extensionService</code> child that provides the {@link ICreateTablesParticipant}.
 */
class CreateTablesParticipantDesciptor extends AbstractElementDescriptor implements ICreateTablesParticipantDescriptor {

    private static final String NAME = "createTablesParticipant"; //$NON-NLS-1$

    private String nameAttribute;

    private IExtensionServiceElementDescriptor<ICreateTablesParticipant> extensionServiceElementDescriptor;

    CreateTablesParticipantDesciptor(IConfigurationElement element) {
        super(element, NAME);
    }

    @Override
    protected void initialize() {
        super.initialize();
        nameAttribute = getAttribute("name"); //$NON-NLS-1$
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        // Null here means processChild saw no extensionService child, so a descriptor that passes
        // this check always has a service descriptor to hand out.
        if (extensionServiceElementDescriptor == null) {
            throw new IllegalArgumentException(getBundleSymbolicName() + ": a <" + NAME + "> element needs an <extensionService> element"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public String getNameAttribute() {
        return nameAttribute;
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        // The name match ignores case, so "ExtensionService" counts too. A second such child
        // replaces the descriptor made from the first.
        if (child.getName().equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            extensionServiceElementDescriptor = new ExtensionServiceElementDescriptor<ICreateTablesParticipant>(child, ICreateTablesParticipant.class);
        } else {
            // Children other than extensionService are left to the superclass's own handling.
            super.processChild(child);
        }
    }

    public IExtensionServiceElementDescriptor<ICreateTablesParticipant> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }
}
