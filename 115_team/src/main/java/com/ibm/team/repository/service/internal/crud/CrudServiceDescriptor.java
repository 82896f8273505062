/*
 * Reads a crudService extension element into a descriptor: initialize stores the componentId
 * attribute, processChild turns extensionService and uriPrefix children into nested descriptors,
 * and checkElement validates the stored attribute and the child count. handlesUri delegates URI
 * matching to the uriPrefix descriptor, and printOn appends componentId and the extension service
 * descriptor to the superclass output.
 */
package com.ibm.team.repository.service.internal.crud;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.ICrudService;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * crudService extension descriptor
 */
class CrudServiceDescriptor extends AbstractElementDescriptor implements ICrudServiceDescriptor {

    private String idAttribute;
    private IExtensionServiceElementDescriptor<ICrudService> extensionServiceElementDescriptor;
    private IUriPrefixDescriptor uriPrefixDescriptor;

    public CrudServiceDescriptor(IConfigurationElement element) {
        super(element, "crudService"); //$NON-NLS-1$
    }

    private void checkChildren() {
        int num = getNumberOfChildren();
        // Only one or two child elements pass; for example zero or three children throw, naming
        // the bundle and element in the message.
        if (num <= 0 || num >= 3) {
            String pattern = "The bundle '%s' has a <%s> element that is ill-formed"; //$NON-NLS-1$
            String bnsn = getBundleSymbolicName();
            String name = getElementName();
            String msg = String.format(pattern, bnsn, name);
            throw new IllegalArgumentException(msg);
        }
    }

    private void checkComponentIdAttribute() {
        String attrVal = getComponentIdAttribute();
        // Reads the value stored by initialize, so initialize must run before this check or the
        // attribute is still null.
        checkAttributeIsSet(attrVal, "componentId"); //$NON-NLS-1$
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        checkComponentIdAttribute();
        checkChildren();
    }

    @Override
    public String getComponentIdAttribute() {
        return idAttribute;
    }

    @Override
    public IExtensionServiceElementDescriptor<ICrudService> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }

    @Override
    public boolean handlesUri(String relativeUri) {
        // Null is rejected before the prefix check, so even a descriptor without a uriPrefix child
        // throws on null.
        if (relativeUri == null) {
            throw new IllegalArgumentException("relativeUri must not be null"); //$NON-NLS-1$
        }

        // Without a uriPrefix child this descriptor matches no URI.
        if (uriPrefixDescriptor == null) {
            return false;
        }

        return uriPrefixDescriptor.matchesUri(relativeUri);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // This setter is the only place idAttribute is assigned, so getComponentIdAttribute
        // returns null until initialize runs.
        setComponentIdAttribute(getAttribute("componentId")); //$NON-NLS-1$
    }

    private void printComponentIdAttributeOn(StringBuffer sb) {
        String attrVal = getComponentIdAttribute();
        printOn(sb, "componentId", attrVal); //$NON-NLS-1$
    }

    private void printExtensionServiceElementDescriptorOn(StringBuffer sb) {
        Object child = getExtensionServiceElementDescriptor();
        printOn(sb, "extensionService", child); //$NON-NLS-1$
    }

    @Override
    protected void printOn(StringBuffer sb) {
        super.printOn(sb);
        printComponentIdAttributeOn(sb);
        printExtensionServiceElementDescriptorOn(sb);
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        String name = child.getName();
        // Child names match case-insensitively, and a repeated extensionService or uriPrefix child
        // replaces the earlier descriptor because the setter overwrites the field.
        if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            IExtensionServiceElementDescriptor<ICrudService> child2 = new ExtensionServiceElementDescriptor<ICrudService>(child, ICrudService.class);
            setExtensionServiceElementDescriptor(child2);
        }
        else if (name.equalsIgnoreCase("uriPrefix")) { //$NON-NLS-1$
            setUriPrefixDescriptor(new UriPrefixDescriptor(child));
        }
        else {
            // Any other child name falls through to the superclass handling.
            super.processChild(child);
        }
    }

    private void setComponentIdAttribute(String idAttribute) {
        this.idAttribute = idAttribute;
    }

    private void setExtensionServiceElementDescriptor(IExtensionServiceElementDescriptor<ICrudService> extensionServiceElementDescriptor) {
        this.extensionServiceElementDescriptor = extensionServiceElementDescriptor;
    }

    private void setUriPrefixDescriptor(IUriPrefixDescriptor uriPrefixDescriptor) {
        this.uriPrefixDescriptor = uriPrefixDescriptor;
    }

}
