package com.ibm.rdm.ui.header;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Every descriptor is built once, when the interface is first touched, from an image path inside
 * the com.ibm.rdm.ui.header bundle.
 */
public interface Icons {
	
	/**
	 * The read-only overlay icon.
	 */
	public static final ImageDescriptor HEADER_READ_ONLY_OVERLAY	= 
		HeaderUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.header", "icons/ovr16/readonly-hdr.gif"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * The Header revision overlay icon.
	 */
	public static final ImageDescriptor HEADER_REVISION_OVERLAY	= 
		HeaderUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.header", "icons/ovr16/version-ovr-hdr.gif"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Save icon 
	 */
	public static final ImageDescriptor SAVE = HeaderUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.header", "icons/full/etools16/save.gif"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Refresh icon 
	 */	
	public static final ImageDescriptor REFRESH = HeaderUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.header", "icons/full/etools16/refresh.gif"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Refresh icon for revision case
	 */	
	public static final ImageDescriptor REFRESH_RED = HeaderUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.header", "icons/full/etools16/refresh_ready.gif"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Save icon for revision case 
	 */
	public static final ImageDescriptor SAVE_RED = HeaderUIPlugin.imageDescriptorFromPlugin("com.ibm.rdm.ui.header", "icons/full/etools16/save_warning.gif"); //$NON-NLS-1$ //$NON-NLS-2$

}
