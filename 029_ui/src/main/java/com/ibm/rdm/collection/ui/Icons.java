/*
 * Builds image descriptors for the collection UI icons once, as static fields, when the class is
 * first used, by looking up each path in the collection plug-in's bundle; three descriptors come
 * from the search icons class. Because each lookup calls CollectionUIPlugin.getDefault(), this
 * class must first be touched only after that plug-in has started; otherwise getBundle is called
 * on null and class initialization fails.
 */
package com.ibm.rdm.collection.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public class Icons {	
	/**
	 * Paths are relative to the bundle root; a misspelled path gives the missing-image descriptor
	 * instead of an error.
	 */
	public static final ImageDescriptor ADD_ARTIFACT_BUTTON = getImageDescriptor("icons/full/etools/add-artifact.gif");
	public static final ImageDescriptor MANAGE_COLLECTION_BUTTON = getImageDescriptor("icons/full/etools/manage-collection.gif");
    public static final ImageDescriptor COLLECTION_COMPARE = getImageDescriptor("icons/full/etools/collection-compare.gif");
    public static final ImageDescriptor SET_VERSION = getImageDescriptor("icons/full/etools/set-version.gif");
    public static final ImageDescriptor COLLECTION_COPY = getImageDescriptor("icons/full/etools/copy-collections.gif");
    public static final ImageDescriptor NEW_COLLECTION = getImageDescriptor("icons/full/etools/new-collection.gif");    
    public static final ImageDescriptor WARNING = getImageDescriptor("icons/full/obj16/warning_obj.gif");
    public static final ImageDescriptor CALENDAR = getImageDescriptor("icons/full/obj16/calendar.gif");
    public static final ImageDescriptor COLLECTION = getImageDescriptor("icons/full/obj16/collection_obj.gif");  
    public static final ImageDescriptor LIVE_VERSION = getImageDescriptor("icons/full/obj16/live-version.gif");
    
    public static final ImageDescriptor COLLECTION_HEADER = getImageDescriptor("icons/header/collection_ed.png");
    
    public static final ImageDescriptor COLLECTION_WIZARD = getImageDescriptor("icons/full/wizard/collection_wizard.png");
    
    /**
     * Reuses the descriptors defined by the search icons class, so both classes share the same
     * instances.
     */
    public static final ImageDescriptor DROP_DOWN_ARROW = com.ibm.rdm.ui.search.icons.Icons.DROP_DOWN_ARROW;
    public static final ImageDescriptor REFRESH = com.ibm.rdm.ui.search.icons.Icons.REFRESH;
    public static final ImageDescriptor REFRESH_DISABLED = com.ibm.rdm.ui.search.icons.Icons.REFRESH_DISABLED;
    
	
	/**
	 * FileLocator.find returns null when the path is not in the bundle; the fallback to the
	 * missing-image descriptor means callers never receive null.
	 */
	static ImageDescriptor getImageDescriptor(String imagePath){
		ImageDescriptor imageDescriptor = null;		
		URL url = FileLocator.find(CollectionUIPlugin.getDefault().getBundle(), new Path(imagePath), null);
		if (url != null) {			
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} 
		else {
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		return imageDescriptor;
	}
	
}
