/*
 * Dispatches adapt and canAdapt to the first factory whose canAdapt accepts the object, and
 * returns null or false when none does. The factory list is built once, lazily: first the
 * extension-point contributions in registry order, then a built-in factory for rich-text Link
 * objects, so contributed factories take precedence. Both public methods are synchronized, so the
 * list is built once even under concurrent calls.
 */
package com.ibm.rdm.linking.adapter;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.ui.RDMLinkingBasePlugin;
import com.ibm.rdm.richtext.model.Link;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

class ILinkAdapterFactoryImpl implements ILinkAdapterFactory {

	private List<ILinkAdapterFactory> adapterFactoryList;

	public synchronized ILink adapt(Object obj) {
		ILinkAdapterFactory adapterFactory = getAdapterFactory(obj);
		if (adapterFactory != null) {
			return adapterFactory.adapt(obj);
		}
		return null;
	}

	public synchronized boolean canAdapt(Object obj) {
		ILinkAdapterFactory adapterFactory = getAdapterFactory(obj);
		return adapterFactory != null;
	}

	private ILinkAdapterFactory getAdapterFactory(Object obj) {
		for (ILinkAdapterFactory adapterFactory : getAdapterFactories()) {
			if (adapterFactory.canAdapt(obj)) {
				return adapterFactory;
			}
		}
		return null;
	}

	/**
	 * A contribution that fails to instantiate is logged and skipped, while the rest are still
	 * loaded.
	 */
	private List<ILinkAdapterFactory> getAdapterFactories() {
		if (adapterFactoryList == null) {
			adapterFactoryList = new ArrayList<ILinkAdapterFactory>();
			IConfigurationElement[] extensions = Platform.getExtensionRegistry()
					.getConfigurationElementsFor(
							"com.ibm.rdm.linking.base", "ilinkAdapterFactory"); //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 0; i < extensions.length; i++) {
				try {
					adapterFactoryList.add((ILinkAdapterFactory) extensions[i]
							.createExecutableExtension("class")); //$NON-NLS-1$
				} catch (Exception e) {
					RDMPlatform.log(RDMLinkingBasePlugin.getPluginId(), e);
				}
			}
			// Because it is added last, this factory is used only when no contribution accepts the
			// object; limiting canAdapt to Link keeps the cast in doAdapt valid.
			adapterFactoryList.add(new EObjectILinkAdapterFactory() {
				@Override
				public EObjectAdapter doAdapt(Object obj) {
					return new LinkAdapter((Link) obj);
				}

				@Override
				public boolean canAdapt(Object obj) {
					return obj instanceof Link;
				}
			});
		}
		return adapterFactoryList;
	}

}
