/*
 * Models one extension configuration element as a mapping from a list of keys to a list of values,
 * both read once in init through the subclass hooks.
 */
package com.ibm.rdm.ui.gef.extensions;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public abstract class ExtensionBinding<From,To> extends ModeledConfigurationElement {

	List<From> from;
	List<To> to;
	
	protected abstract List<From> bindFrom(IConfigurationElement config);
	protected abstract List<To> bindTo(IConfigurationElement config);

	@Override
	protected void init(IConfigurationElement config) {
		super.init(config);
		from = bindFrom(config);
		to = bindTo(config);
	}
	
	public static abstract class ContextBased<To> extends ExtensionBinding<String,To> {
		
		@Override
		protected List<String> bindFrom(IConfigurationElement config) {
			// Keys are the id attribute of each targetContext child element.
			return multiValuedAttribute("targetContext", "id");  //$NON-NLS-1$//$NON-NLS-2$
		}
	}
	
}
