/*
 * Holds image descriptors for the link and requirement actions, loaded from the linking plugin's
 * bundle when the class is first initialised. Several constants share one image file.
 * getImageDescriptor never returns null: a file that cannot be found gives the missing-image
 * descriptor instead.
 */
package com.ibm.rdm.linking.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

/*
 * This class is responsible for the providing the icon descriptors
 * used by Link actions.
 */
public class Icons {
	

	public static final ImageDescriptor COLLAPSE = getImageDescriptor("icons/obj16/collapsed.gif");  
	public static final ImageDescriptor EXPAND = getImageDescriptor("icons/obj16/expanded.gif");  
	
	public static final ImageDescriptor CREATE_LINK = getImageDescriptor("/icons/etool16/hyperlink.gif");
	public static final ImageDescriptor CREATE_ARTIFACT_LINK = getImageDescriptor("/icons/etool16/hyperlink.gif");
	public static final ImageDescriptor CREATE_ELEMENT_LINK = getImageDescriptor("/icons/etool16/hyperlink.gif");
	public static final ImageDescriptor MANAGE_ARTIFACT_LINKS = getImageDescriptor("/icons/etool16/hyperlink.gif");
	
	public static final ImageDescriptor CREATE_REQ = getImageDescriptor("icons/obj16/createRequirement.gif");
	public static final ImageDescriptor CREATE_ARTIFACT_REQ = getImageDescriptor("icons/obj16/createRequirement.gif");
	public static final ImageDescriptor CREATE_ELEMENT_REQ = getImageDescriptor("icons/obj16/createRequirement.gif");
	public static final ImageDescriptor MANAGE_ARTIFACT_REQS = getImageDescriptor("icons/obj16/createRequirement.gif");
	
	public static final ImageDescriptor SORT = getImageDescriptor("/icons/etool16/sort.gif");	
	public static final ImageDescriptor HIGHLIGHT_LINKS = getImageDescriptor("/icons/etool16/show-links.gif");	
	
	/*
	 * @param imagePath The path to the icon image
	 * @return ImageDescriptor The image descriptor to the selected image 
	 */
	static ImageDescriptor getImageDescriptor(String imagePath) {
		ImageDescriptor imageDescriptor = null;
		// Resolves the path inside the linking plugin's bundle, so the plugin instance must exist
		// when the class is initialised.
		URL url = FileLocator.find(RDMLinkingPlugin.getDefault().getBundle(), new Path(imagePath), null);
		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} 
		else
		{
			// Falls back to the platform's placeholder image, so every constant is non-null and
			// callers need no null check.
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		return imageDescriptor;
	}
}
