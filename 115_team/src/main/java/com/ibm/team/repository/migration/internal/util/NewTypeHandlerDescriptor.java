package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.MessageBundle;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Default implementation for {@link INewTypeHandlerDescriptor}
 */
class NewTypeHandlerDescriptor extends AbstractElementDescriptor implements INewTypeHandlerDescriptor {

	/**
	 * This field is set only when a child named "extensionService" (case-insensitive) is
	 * processed; otherwise it stays null.
	 */
	private IExtensionServiceElementDescriptor<INewTypeHandler> extensionServiceElementDescriptor;
	
	MessageBundle messages = MessageBundle.findBundle(NewTypeHandlerDescriptor.class);

    private static final String NLS_noNestedElementInExtension = "NewTypeHandlerDescriptor.noNestedElementInExtension"; //$NON-NLS-1$
	
    /**
     * The creator.
     * @param element The extension element which contains the 'extensionService' sub-element.
     */
    NewTypeHandlerDescriptor(IConfigurationElement element) {
        super(element, ELEMENT);
    }

    /**
     * Override to add a test verifying a child element is present.
     */
    @Override
	protected void checkElement() {
		super.checkElement();
		// Only the presence of some child is checked here, not that it is named
		// "extensionService". A descriptor whose children all have other names therefore passes,
		// and its service descriptor stays null.
		if (!hasChildren()) {
			// The message arguments are the bundle name, the element name and the expected child
			// name.
			throw new IllegalArgumentException(messages.getString(NLS_noNestedElementInExtension, new Object[]{getBundleSymbolicName(), getElementName(), "extensionService"})); //$NON-NLS-1$
		}
	}
    
	/**
	 * @return the extension service element descriptor
	 */
	public IExtensionServiceElementDescriptor<INewTypeHandler> getExtensionServiceElementDescriptor() {
		return this.extensionServiceElementDescriptor;
	}
    
	/**
     * @see com.ibm.team.repository.common.transport.AbstractElementDescriptor#initialize()
     */
    @Override
    protected void initialize() {
        super.initialize();
        // nothing to do.
    }

    /**
     * Override to add the extension service element descriptor, if it is present.
     * @see com.ibm.team.repository.common.transport.AbstractElementDescriptor#printOn(java.lang.StringBuffer)
     */
    @Override
    protected void printOn(StringBuffer buffer) {
    	super.printOn(buffer);
    	printOn(buffer, "extensionService", getExtensionServiceElementDescriptor()); //$NON-NLS-1$
    }

    /**
     * Override to process the 'extensionService' sub-element. 
     * @see com.ibm.team.repository.common.transport.AbstractElementDescriptor#processChild(org.eclipse.core.runtime.IConfigurationElement)
     */
    @Override
    protected void processChild(IConfigurationElement child) {
    	String name = child.getName();
    	// Children with any other name go to the superclass handling.
    	if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
    		extensionServiceElementDescriptor = new ExtensionServiceElementDescriptor<INewTypeHandler>(child, INewTypeHandler.class);
    	}
    	else {
    		super.processChild(child);
    	}
    }

    /**
     * @return the value of the name attribute.
     */
    public String getNameAttribute() {
		return getAttribute(ATTR_name);
	}
    
    public String getPackageUriAttribute() {
		return getAttribute(ATTR_packageURI);
	}
    
    public String getAddedInVersion() {
		return getAttribute(ATTR_addedInVersion);
	}
}
