package com.ibm.rdm.ui.gef.extensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * ExtentionPointRegistrys facilitate the use of extension points that associate one {@link Object} with a set of
 * others. Extend this class to define your own types of registry
 * 
 */
@SuppressWarnings("unchecked")
public abstract class ExtensionPointRegistry<From, To> {

	/**
	 * An entity used to store initialization information for an extension config
	 * 
	 */
	public final class BindingConfig<Binding extends ExtensionBinding<From, To>> {
		final Class<? extends Binding> bindingClass;
		final String extensionPointId;

		BindingConfig(String extensionPointId, Class bindingClass) {
			this.extensionPointId = extensionPointId;
			this.bindingClass = bindingClass;
		}
	}

	/** the internal registry */
	MultiValueMap<From, To, List<To>> registry = new MultiValueMap<From, To, List<To>>(ArrayList.class);

	/**
	 * Return the set of objects that are associated with any of the given keys
	 * 
	 * @param from
	 * @return
	 */
	public final Collection<To> getBindingsFor(Collection<From> from) {

		// A set, so a value bound under several of the given keys appears once; an empty key
		// collection gives an empty result.
		HashSet<To> result = new HashSet<To>();
		for (From key : from) {
			List<To> tos = registry.get(key);
			// Keys with no bindings return null from the registry and are skipped.
			if (tos != null) {
				result.addAll(tos);
			}

		}

		return result;
	}

	/**
	 * Creates an initialization option for the extension point.
	 * <br>
	 * For example:
	 * 
	 * init(newBindingConfig("foo.extension.point", Foos.class))
	 * 
	 * 
	 * @param extensionPointId
	 */

	protected <Binding extends ExtensionBinding<From, To>> BindingConfig<Binding> newBindingConfig(
			String extensionPointId, Class bindingClass) {
		return new BindingConfig(extensionPointId, bindingClass);
	}

	/**
	 * Fills the registry from the extension point described by the given options, which can be created using
	 * {@link ExtensionPointRegistry#newBindingConfig(String, Class)}
	 * 
	 */
	protected <Binding extends ExtensionBinding<From, To>> void init(BindingConfig<Binding> options) {

		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();

		// Each configuration element of the extension point is modeled as an instance of the
		// configured binding class.
		List<Binding> bindings = ModeledConfigurationElement.modeledList(options.bindingClass, extensionRegistry
				.getConfigurationElementsFor(options.extensionPointId));
		for (Binding binding : bindings) {
			// Every "from" key of a binding receives all of its "to" values; repeated calls to
			// init add to the existing entries.
			for (From context : binding.from) {

				registry.addAll(context, binding.to);
			}
		}
	}

}
