/*
 * Wraps an extension configuration element in a typed object and offers helpers that read its
 * attributes, child elements and bundle resources. modeledList creates one instance per element
 * through the no-argument constructor and then calls init, which is how a subclass receives its
 * config before any helper runs.
 */
package com.ibm.rdm.ui.gef.extensions;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class ModeledConfigurationElement {

	protected IConfigurationElement config;

	public static <T extends ModeledConfigurationElement> List<T> modeledList(Class<? extends T> type, IConfigurationElement... configurationElements) {
		try {
			ArrayList result = new ArrayList();
			for (IConfigurationElement child : configurationElements) {
				T t = type.newInstance();
				t.init(child);
				result.add(t);
			}
			return result;
		} catch (Exception e) {
			// Any failure to instantiate or initialise an element is rethrown unchecked, so no
			// list is returned.
			throw new RuntimeException(e);
		}
	}

	protected void init(IConfigurationElement config) {
		this.config = config;
	}
	
	protected URL getResourceFromAttribute(String attributeName) {
		String path = config.getAttribute(attributeName);
		// The path is resolved inside the bundle that declared the extension.
		String bundleID = config.getDeclaringExtension().getNamespace();
		Bundle bundle = Platform.getBundle(bundleID);
		return Platform.find(bundle, new Path(path));
	}
	
	protected List<String> multiValuedAttribute(String element, String attribute) {
		ArrayList result = new ArrayList();
		for (IConfigurationElement child : config.getChildren(element)) {
			result.add(child.getAttribute(attribute));
		}
		return result;
	}
	
	protected <T extends ModeledConfigurationElement> List<T> multiValuedElement(String element, Class<? extends T> type) {
		return modeledList(type, config.getChildren(element));
	}
}
