package com.ibm.rdm.ui.explorer.dashboard.common;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Input object to be passed to the folder filter tree.
 */

public interface FilterByFolderInput {
	/**
	 * Get the URL used to fetch the folder data.
	 * 
	 * @return the URL
	 */
	public String getURL();

	/**
	 * Cover element for the folders for this tree.
	 * 
	 * @return the root text
	 */
	public String getRootText();

	/**
	 * Method for adapters in order to ask specific questions of the input object.
	 * 
	 * @param key
	 *            the class for the adapter
	 * @return the adapter, null if not supported
	 */
	public Object getAdapter(Class key);

	/**
	 * Get the image to be displayed for the root element of the tree.
	 * 
	 * @return the image descriptor
	 */
	public ImageDescriptor getImage();
}
