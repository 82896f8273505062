/*
 * Gathers the bindings contributed to one extension point into a multimap from each key to its
 * values, and answers lookups for several keys at once. A subclass builds a BindingConfig with
 * newBindingConfig and passes it to init, which creates a binding object per configuration element
 * and files every value of that binding under each of its keys.
 */
package com.ibm.rdm.ui.gef.extensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

abstract public class ExtensionPointRegistry<From, To> {

	MultiValueMap<From,To,List<To>> registry = new MultiValueMap<From,To,List<To>>(ArrayList.class);

	
	/**
	 * Values found under several keys appear once because they are merged into a set; keys with no
	 * entry add nothing.
	 */
	public final Collection<To> getBindingsFor(Collection<From> from) {
		HashSet<To> result = new HashSet<To>();
		for (From key : from) {
			List<To> tos = registry.get(key);
			if (tos != null) {
				result.addAll(tos);
			}
		}
		return result;
	}
	
	protected <Binding extends ExtensionBinding<From,To>> void init(BindingConfig<Binding> options) {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		
		List<Binding> bindings = ModeledConfigurationElement.modeledList(options.bindingClass, extensionRegistry.getConfigurationElementsFor(options.extensionPointId));
		
		for (Binding binding : bindings) {
			for (From context : binding.from) {
				registry.addAll(context, binding.to);
			}
		}
	}
	
	protected <Binding extends ExtensionBinding<From,To>> BindingConfig<Binding> newBindingConfig(
			String extensionPointId, Class bindingClass) {
		return new BindingConfig<Binding>(extensionPointId, bindingClass);
	}
	
	public final class BindingConfig<Binding extends ExtensionBinding<From,To>> {
		final String extensionPointId;

		final Class<? extends Binding> bindingClass;
		
		BindingConfig(String extensionPointId, Class bindingClass) {
			this.extensionPointId = extensionPointId;
			this.bindingClass = bindingClass;
		}
	}
}
