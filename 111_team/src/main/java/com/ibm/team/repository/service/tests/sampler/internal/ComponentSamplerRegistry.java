/*
 * Reads the componentsamplers extension point of the service tests plug-in and keeps one
 * ComponentSamplerElementDescriptor per contributed element. Each added element's extension
 * service is started as soon as its descriptor is built, and stopped again when the extension is
 * removed. getSamplers turns the current descriptors into sampler instances: it looks up each
 * component's model URI in ComponentRegistry and logs, rather than throws, for entries it cannot
 * use. getExtensionServiceElementDescriptors hands out the descriptors without loading any
 * implementation class.
 */
package com.ibm.team.repository.service.tests.sampler.internal;

import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.tests.sampler.IComponentSampler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class ComponentSamplerRegistry
	extends ExtensionRegistryReader<IComponentSamplerElementDescriptor> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service.tests";
    private static final String EXTENSION_POINT_ID = "componentsamplers";

    public ComponentSamplerRegistry() {
	super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    public List<IExtensionServiceElementDescriptor<IComponentSampler>> getExtensionServiceElementDescriptors() {
	List<IComponentSamplerElementDescriptor> descriptors = getDescriptors();
	int size = descriptors.size();
	// Sized to the descriptor count; the result holds one entry per descriptor, in the same order,
	// with no filtering.
	List<IExtensionServiceElementDescriptor<IComponentSampler>> list = new ArrayList<>(
		size);
	for (IComponentSamplerElementDescriptor descriptor : descriptors) {
	    IExtensionServiceElementDescriptor<IComponentSampler> extensionServiceElementDescriptor = descriptor
		    .getExtensionServiceElementDescriptor();
	    list.add(extensionServiceElementDescriptor);
	}

	return list;
    }

    /**
     * Returns null when the component has no model element or the component ID is unknown to the
     * registry.
     */
    private String getModelUri(String componentId) {
	IComponentElementDescriptor descriptor = ComponentRegistry.INSTANCE
		.getComponentDescriptorForId(componentId);
	IModelElementDescriptor modelElementDescriptor = descriptor == null ? null
		: descriptor.getModelElementDescriptor();
	return modelElementDescriptor == null ? null
		: modelElementDescriptor.getUriAttribute();
    }

    /**
     * Builds the samplers in descriptor order. Example: take three descriptors where the first
     * component has no model, the second one's implementation lookup throws
     * TeamServiceRegistryException and the third loads. The first two are logged and the returned
     * collection has size 1.
     */
    public Collection<IComponentSampler> getSamplers() {
	List<IComponentSamplerElementDescriptor> descriptors = getDescriptors();
	int size = descriptors.size();
	ArrayList<IComponentSampler> samplers = new ArrayList<>(size);
	for (IComponentSamplerElementDescriptor descriptor : descriptors) {
	    IExtensionServiceElementDescriptor<IComponentSampler> extensionServiceElementDescriptor = descriptor
		    .getExtensionServiceElementDescriptor();
	    String componentId = extensionServiceElementDescriptor.getComponentIdAttribute();
	    String modelUri = getModelUri(componentId);
	    // A component without a model URI is logged and skipped before its implementation class is
	    // ever requested.
	    if (modelUri == null) {
		String implementationClass = extensionServiceElementDescriptor
			.getImplementationClassAttribute();
		String message = String
			.format("The extension service '%s' with the component ID '%s' does not have a model",
				implementationClass, componentId);
		logError(message);
		continue;
	    }
	    try {
		IComponentSampler sampler = extensionServiceElementDescriptor
			.getImplementation();
		// A null implementation is skipped silently, without a log entry.
		if (sampler == null) {
		    continue;
		}
		samplers.add(sampler);
	    } catch (TeamServiceRegistryException exception) {
		String implementationClass = extensionServiceElementDescriptor
			.getImplementationClassAttribute();
		String message = String
			.format("Failed to get '%s' implementation class",
				implementationClass);
		// The exception is logged with its cause and the loop goes on, so one failing sampler does
		// not stop the others from loading.
		logError(message, exception);
	    }

	}
	// Skipped entries leave unused capacity in the list, which trimToSize releases before
	// returning.
	samplers.trimToSize();
	return samplers;
    }
    @Override
    protected IComponentSamplerElementDescriptor handleExtensionAdded(
	    IConfigurationElement element) throws Exception {
	IComponentSamplerElementDescriptor descriptor = new ComponentSamplerElementDescriptor(
		element);
	IExtensionServiceElementDescriptor<IComponentSampler> extensionServiceElementDescriptor = descriptor
		.getExtensionServiceElementDescriptor();
	// The service is started once per added element; handleExtensionRemoved stops the service of
	// the same descriptor.
	extensionServiceElementDescriptor.start();
	return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element,
	    IComponentSamplerElementDescriptor descriptor) throws Exception {
	IExtensionServiceElementDescriptor<IComponentSampler> extensionServiceElementDescriptor = descriptor
		.getExtensionServiceElementDescriptor();
	// Pairs with the start() call in handleExtensionAdded for this element's descriptor.
	extensionServiceElementDescriptor.stop();
    }

}
