package com.ibm.rdm.ui.gef.actions;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Actions that implement this interface can provide an alternate icon for when enabled in a mini editor (e.g. an inline popup)
 *
 */
public interface IMiniAction {
	
	/**
	 * Returns a small icon (e.g. 16x16) which is used in mini editor contexts that are constrained to same icon in enabled and disabled states
	 * @return descriptor to a small icon, or null if not available
	 */
	public ImageDescriptor getMiniIcon();
}
