package com.ibm.rdm.ui.forms;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Plug-in whose image registry is backed by a thread-safe resource manager.
 */
public class PatchedUIPlugin extends AbstractUIPlugin {

	/**
	 * Synchronized so concurrent first calls do not each create a registry.
	 */
	public synchronized ImageRegistry getImageRegistry() {
		return super.getImageRegistry();
	}

	protected ImageRegistry createImageRegistry() {
		return new ImageRegistry(ThreadSafeResourceManager.instance());
	}
}
