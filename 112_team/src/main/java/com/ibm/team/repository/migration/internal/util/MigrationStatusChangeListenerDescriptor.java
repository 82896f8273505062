package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.impl.IMigrationStatusChangeListener;
import com.ibm.team.repository.migration.internal.nls.Messages;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Describes one migrationStatusChangeListener extension element. Construction validates it and
 * throws IllegalArgumentException on a bad declaration.
 */
class MigrationStatusChangeListenerDescriptor extends AbstractElementDescriptor implements IMigrationStatusChangeListenerDescriptor {

    private IExtensionServiceElementDescriptor<IMigrationStatusChangeListener> extensionServiceElementDescriptor;

    /**
     * Constructor for migrationStatusChangeListenerDescriptor
     * @param element
     * @throws IllegalArgumentException if the <code>IConfigurationElement</code> is not a valid declaration.
     */
    MigrationStatusChangeListenerDescriptor(IConfigurationElement element) {
        // The element name passed here is the one the base class expects to describe.
        super(element, "migrationStatusChangeListener"); //$NON-NLS-1$
    }

    /**
     * Check to ensure that a nested element is declared in this
     * extension, that being the 'extensionService'
     *
     * @throws IllegalArgumentException - if no nested element is declared in this extension
     **/
    private void checkChildren() {
        // Any nested element passes this check; which child it is gets decided in processChild.
        boolean children = hasChildren();
        if (children)
            return; // OK: The nested extensionService was specified
        final String bundleSymbolicName = getBundleSymbolicName();
        final String elementName = getElementName();
        // Fallback so the error message still reads when the element has no name attribute.
        String unspecified = "<unspecified>"; //$NON-NLS-1$
        String name = getNameAttribute();
        name = name == null ? unspecified : name ;
        final String pattern = Messages.getServerString("MigrationStatusChangeListenerDescriptor.NoNestedElementInExtensionError"); //$NON-NLS-1$
        // Binds the bundle, the element name, the required child name and the listener name into
        // the message.
        final String message = NLS.bind(pattern, bundleSymbolicName, new Object[] { elementName, "extensionService", name }); //$NON-NLS-1$
        throw new IllegalArgumentException(message);
    }

    /**
     * @see com.ibm.team.repository.common.transport.AbstractElementDescriptor#checkElement()
     */
    protected void checkElement() {
        // Order matters: base checks first, then id, then children. The first failure throws, and
        // the registry catches that as an illegal extension.
        super.checkElement();
        checkIdAttribute();
        checkChildren();
    }

    private void checkIdAttribute() {
        String value = getIdAttribute();
        checkAttributeIsSet(value, "name"); //$NON-NLS-1$
    }

    /**
     *
     * @return the extensionService element descriptor associated with this element descriptor, never <code>null</code> for a properly set-up plugin.xml file
     */
    public IExtensionServiceElementDescriptor<IMigrationStatusChangeListener> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }

    public String getNameAttribute() {
        return getAttribute("name"); //$NON-NLS-1$
    }

    public String getIdAttribute() {
    	return getAttribute("id"); //$NON-NLS-1$
    }
    
    public String getApplicationIdAttribute() {
    	String applicationId = getAttribute("applicationId"); //$NON-NLS-1$
    	// A blank or whitespace-only applicationId becomes "*", the global listener key. Any other
    	// value is trimmed, so " app " is stored as "app".
    	// A missing applicationId gives null, so the registry ignores the extension.
    	if (applicationId == null) {
    		return null;
    	}
    	if (applicationId.trim().length() == 0) {
    		return "*"; //$NON-NLS-1$
    	}
    	return applicationId.trim();
    }
    
    protected void initialize() {
    	super.initialize();
    }
    
    /**
     * @param buffer
     */
    private void printExtensionServiceElementDescriptorOn(StringBuffer buffer) {
    	final Object value = getExtensionServiceElementDescriptor();
    	printOn(buffer, "extensionService", value); //$NON-NLS-1$
    }

    /**
     * @param buffer
     */
    private void printNameAttributeOn(StringBuffer buffer) {
    	final String value = getNameAttribute();
    	printOn(buffer, "name", value); //$NON-NLS-1$
    }

    protected void printOn(StringBuffer buffer) {
    	super.printOn(buffer);
    	printNameAttributeOn(buffer);
    	printExtensionServiceElementDescriptorOn(buffer);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.common.transport.AbstractElementDescriptor#processChild(org.eclipse.core.runtime.IConfigurationElement)
     */
    protected void processChild(IConfigurationElement child) {
        String name = child.getName();
        // Matched case-insensitively. If several extensionService children exist, the last one
        // processed is kept.
        if (name.equalsIgnoreCase("extensionService")) //$NON-NLS-1$
        {
            IExtensionServiceElementDescriptor<IMigrationStatusChangeListener> descriptor = new ExtensionServiceElementDescriptor<IMigrationStatusChangeListener>(child, IMigrationStatusChangeListener.class);
            setExtensionServiceElementDescriptor(descriptor);
        }
        else
        {
            // Other children go to the base class.
            super.processChild(child);
        }
    }

    /**
     * @param extensionServiceElementDescriptor The extensionServiceElementDescriptor to set.
     */
    private void setExtensionServiceElementDescriptor(IExtensionServiceElementDescriptor<IMigrationStatusChangeListener> extensionServiceElementDescriptor) {
        this.extensionServiceElementDescriptor = extensionServiceElementDescriptor;
    }
}
