/*
 * Exposes a parsed componentsampler element: ELEMENT is the configuration element name it is built
 * from, and the getter returns the element's extension service descriptor.
 */
package com.ibm.team.repository.service.tests.sampler.internal;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.tests.sampler.IComponentSampler;

public interface IComponentSamplerElementDescriptor {

    String ELEMENT = "componentsampler";

    IExtensionServiceElementDescriptor<IComponentSampler> getExtensionServiceElementDescriptor();
}
