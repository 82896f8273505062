/*
 * Parses one componentsampler configuration element into an extension service descriptor for
 * IComponentSampler. The base AbstractElementDescriptor drives the checkElement and processChild
 * callbacks. The descriptor field stays null until an extensionService child has been processed.
 */
package com.ibm.team.repository.service.tests.sampler.internal;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.tests.sampler.IComponentSampler;

import org.eclipse.core.runtime.IConfigurationElement;

class ComponentSamplerElementDescriptor extends AbstractElementDescriptor implements IComponentSamplerElementDescriptor {

    private IExtensionServiceElementDescriptor<IComponentSampler> extensionServiceElementDescriptor;

    ComponentSamplerElementDescriptor(IConfigurationElement element) {
	super(element, ELEMENT);
    }

    @Override
    protected void checkElement() {
	super.checkElement();
	// Adds a check that the element has child elements on top of the base checks, since the
	// sampler service is only ever read from a child.
	checkHasChildren();
    }

    @Override
    public IExtensionServiceElementDescriptor<IComponentSampler> getExtensionServiceElementDescriptor() {
	return extensionServiceElementDescriptor;
    }

    @Override
    protected void processChild(IConfigurationElement child) {
	String name = child.getName();
	// The child name is matched ignoring case; if several extensionService children exist, each
	// one replaces the previous descriptor, so the last one wins.
	if (name.equalsIgnoreCase("extensionService")) {
	    IExtensionServiceElementDescriptor<IComponentSampler> descriptor = new ExtensionServiceElementDescriptor(
		    child, IComponentSampler.class);
	    setExtensionServiceElementDescriptor(descriptor);
	} else {
	    // Any other child is left to the base class handling.
	    super.processChild(child);
	}
    }

    private void setExtensionServiceElementDescriptor(
	    IExtensionServiceElementDescriptor<IComponentSampler> extensionServiceElementDescriptor) {
	this.extensionServiceElementDescriptor = extensionServiceElementDescriptor;
    }
}
