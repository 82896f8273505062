/*
 * Reads the extensionServiceTest extensions of com.ibm.team.repository.service.tests and wraps
 * each one as a descriptor for an IExtensionServiceTestExtension service. The extension service
 * test searches these descriptors by implementation class.
 */
package com.ibm.team.repository.service.tests.internal.extensionservices;

import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

class ExtensionServiceTestRegistryReader extends ExtensionRegistryReader<IExtensionServiceElementDescriptor<IExtensionServiceTestExtension>> {
	
	protected ExtensionServiceTestRegistryReader() {
		super("com.ibm.team.repository.service.tests", "extensionServiceTest");
	}

	@Override
	protected IExtensionServiceElementDescriptor<IExtensionServiceTestExtension> handleExtensionAdded(IConfigurationElement element) throws Exception {
		IConfigurationElement[] children = element.getChildren("extensionService"); 
		// An extension may contain at most one extensionService child, and two or more cause an
		// IllegalStateException.
		if (children.length > 1) {
			throw new IllegalStateException("more than one child extension service found"); 
		} else if (children.length == 1) {
			return
				new ExtensionServiceElementDescriptor<IExtensionServiceTestExtension>(children[0], IExtensionServiceTestExtension.class);
		}
		// An extension without an extensionService child yields null instead of a descriptor.
		return null;
	}
}
