/*
 * Singleton registry for the com.ibm.rdm.ui.gef.droptarget extension point. It binds entries
 * through DropTargetBinding into DropTargetContribution values keyed by String.
 */
package com.ibm.rdm.ui.gef.dnd;

import com.ibm.rdm.ui.gef.extensions.ExtensionPointRegistry;

public final class DropTargetRegistry extends ExtensionPointRegistry<String, DropTargetContribution> {

	static final DropTargetRegistry INSTANCE = new DropTargetRegistry();

	private DropTargetRegistry() {
		init(newBindingConfig("com.ibm.rdm.ui.gef.droptarget", //$NON-NLS-1$
				DropTargetBinding.class));
	}

	public static DropTargetRegistry instance() {
		return INSTANCE;
	}

}
