/*
 * Adapts arbitrary objects to ILink by handing each one to the first registered factory whose
 * canAdapt accepts it. The factory list is built lazily on first use from the
 * "ilinkAdapterFactory" extension point, and a built-in factory for Link objects is appended after
 * the contributed ones. Contributed factories are therefore checked first. Both public methods are
 * synchronized, which serialises the one-time list construction and the lookups.
 */
package com.ibm.rdm.linking.adapter;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;
import com.ibm.rdm.richtext.model.Link;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

class ILinkAdapterFactoryImpl implements ILinkAdapterFactory {

	private List<ILinkAdapterFactory> adapterFactoryList;

	/**
	 * Adapt the object, if possible, to one of the registered implementation of
	 * ILink
	 */
	public synchronized ILink adapt(Object obj) {
		// Returns null when no factory accepts the object, so callers must check the result or
		// call canAdapt first.
		ILinkAdapterFactory adapterFactory = getAdapterFactory(obj);
		if (adapterFactory != null) {
			return adapterFactory.adapt(obj);
		}
		return null;
	}

	/**
	 * Determine if this object can be adapted to ILink
	 */
	public synchronized boolean canAdapt(Object obj) {
		if (getAdapterFactory(obj) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Scans factories in list order and returns the first match, or null when none accepts the
	 * object.
	 */
	private ILinkAdapterFactory getAdapterFactory(Object obj) {
		for (Iterator iterator = getAdapterFactories().iterator(); iterator
				.hasNext();) {
			ILinkAdapterFactory factory = (ILinkAdapterFactory) iterator
					.next();
			if (factory.canAdapt(obj)) {
				return factory;
			}
		}
		return null;
	}

	@SuppressWarnings("restriction")
	private List<ILinkAdapterFactory> getAdapterFactories() {
		// The list is filled only once; an extension that fails to instantiate or cast is logged
		// and skipped, so the remaining factories still load.
		if (adapterFactoryList == null) {
			adapterFactoryList = new ArrayList<ILinkAdapterFactory>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IConfigurationElement[] configurationElementsFor = registry
					.getConfigurationElementsFor("com.ibm.rdm.linking", //$NON-NLS-1$
							"ilinkAdapterFactory"); //$NON-NLS-1$

			for (int i = 0; i < configurationElementsFor.length; i++) {
				try {
					adapterFactoryList
							.add((ILinkAdapterFactory) configurationElementsFor[i]
									.createExecutableExtension("class")); //$NON-NLS-1$
				} catch (Exception ex) {
					// not much we can do
					RDMPlatform.log(RDMLinkingPlugin.getPluginId(), ex);
				}
			}

			// This fallback is added last, so a contributed factory that also accepts Link objects
			// takes precedence.
			adapterFactoryList.add(new EObjectILinkAdapterFactory() {
				public EObjectAdapter doAdapt(Object obj) {
					return new LinkAdapter((Link) obj);
				}
				public boolean canAdapt(Object obj) {
					return obj instanceof Link;
				}
			});
		}
		return adapterFactoryList;
	}

}
