/*
 * Shared image descriptors for the tag plugin, each created once when the class loads, from a file
 * path resolved relative to this class, so the icon files must be on its classpath.
 */
package com.ibm.rdm.tag;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Holder of images for common usage
 */
public class Icons {
	
	public static ImageDescriptor TAG_ICON = ImageDescriptor
			.createFromFile(Icons.class, "/icons/obj16/tag.gif"); //$NON-NLS-1$
	
	public static ImageDescriptor ADD_TAG_ICON = ImageDescriptor
			.createFromFile(Icons.class, "/icons/etool16/add_tag.gif"); //$NON-NLS-1$
	
	public static ImageDescriptor BROWSE_TAG_ICON = ImageDescriptor
			.createFromFile(Icons.class, "/icons/etool16/browse-tags.gif"); //$NON-NLS-1$	
	
}
