/*
 * Describes a configuration element that holds an extensionService child, builds the service
 * descriptor for that child through a subclass factory, and tracks whether that service is
 * activated. Children are routed by name: an extensionService child (matched case-insensitively)
 * becomes the stored descriptor and gets a listener that sets the activated flag on activation and
 * clears it on deactivation. Any other child goes to doProcessChild, which by default hands it to
 * the superclass.
 */
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * @param <T> the service class that this container contains
 */
public abstract class ExtensionServiceContainerElementDescriptor<T> extends AbstractElementDescriptor {

    private IExtensionServiceElementDescriptor<T> serviceDescriptor;

    /**
     * Starts false and is changed only by the listener added in processExtensionServiceElement.
     */
    private boolean activated;
    
    protected ExtensionServiceContainerElementDescriptor(IConfigurationElement element, String type) {
        super(element, type);
        this.activated = false;        
    }

    protected final void processChild(IConfigurationElement child) {
        String childType = child.getName();
        if (childType.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            processExtensionServiceElement(child);
        } else {
            //We do not know what this child is. Let the subclass handle it.
            doProcessChild(child);
        }
    }
    
    /**
     * Override to handle other child types, since processChild itself is final.
     */
    protected void doProcessChild(IConfigurationElement child) {
        super.processChild(child);
    }

    private void processExtensionServiceElement(IConfigurationElement child) {
        this.serviceDescriptor = createExtensionServiceElementDescriptor(child);
        this.serviceDescriptor.addListener(new IExtensionServiceElementDescriptorListener() {
            public void activated(IExtensionServiceElementDescriptor descriptor) {
                activated = true;
            }
            public void deactivated(IExtensionServiceElementDescriptor descriptor) {
                activated = false;
            }
        });        
    }

    protected abstract IExtensionServiceElementDescriptor<T> createExtensionServiceElementDescriptor(IConfigurationElement child);

    public boolean isActivated() {
        return this.activated;
    }
        
    /**
     * Null until an extensionService child has been processed.
     */
    public IExtensionServiceElementDescriptor<T> getExtensionServiceElementDescriptor() {
        return this.serviceDescriptor;
    }    
}
