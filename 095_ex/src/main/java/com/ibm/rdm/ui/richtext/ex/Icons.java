package com.ibm.rdm.ui.richtext.ex;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The icons of the rich-text editor extensions. Every descriptor is built once, when the
 * interface is first touched, from an image path inside the com.ibm.rdm.ui.richtext.ex bundle.
 */
public interface Icons {

	/**
	 * The "Save Selection As" submenu of the editor's context menu.
	 */
	public static final ImageDescriptor SAVE_SELECTION_AS =
		RichTextExPlugin.imageDescriptorFromPlugin(RichTextExPlugin.PLUGIN_ID, "icons/full/etool16/save_selection_as.gif"); //$NON-NLS-1$
}
