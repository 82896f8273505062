package com.ibm.rdm.ui.tag;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The icons of the tag UI. Every descriptor is built once, when the interface is first touched,
 * from an image path inside the com.ibm.rdm.ui.tag bundle.
 */
public interface Icons {

	/**
	 * A tag.
	 */
	public static final ImageDescriptor TAG_ICON =
		TagUIPlugin.imageDescriptorFromPlugin(TagUIPlugin.PLUGIN_ID, "icons/full/obj16/tag_obj.gif"); //$NON-NLS-1$

	/**
	 * A tag folder.
	 */
	public static final ImageDescriptor FOLDER_ICON =
		TagUIPlugin.imageDescriptorFromPlugin(TagUIPlugin.PLUGIN_ID, "icons/full/obj16/tag_folder_obj.gif"); //$NON-NLS-1$

	/**
	 * Adds or creates a tag.
	 */
	public static final ImageDescriptor ADD_TAG_ICON =
		TagUIPlugin.imageDescriptorFromPlugin(TagUIPlugin.PLUGIN_ID, "icons/full/etool16/add_tag.gif"); //$NON-NLS-1$

	/**
	 * Browses the tags to select some.
	 */
	public static final ImageDescriptor BROWSE_TAG_ICON =
		TagUIPlugin.imageDescriptorFromPlugin(TagUIPlugin.PLUGIN_ID, "icons/full/etool16/browse_tags.gif"); //$NON-NLS-1$
}
