/*
 * Declares shared ImageDescriptor constants for icon files in the search UI plugin's bundle. Each
 * constant is built once, in declaration order, when the class is first initialized, by
 * getImageDescriptor looking its path up in that bundle. The plugin must therefore already be
 * available from RDMSearchUIPlugin.getDefault() before any constant is first read. A path that
 * cannot be found gives the missing-image descriptor instead of null, so callers need no null
 * checks.
 */
package com.ibm.rdm.ui.search.icons;

import com.ibm.rdm.ui.search.RDMSearchUIPlugin;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class contains references to all the different icon images we use
 * throughout the UI.  This makes the images easy to find and update if
 * required and prevents the same icon image from being loaded multiple times.
 * 
 */
public class Icons {
	/**
	 * Paths are resolved relative to the root of the plugin bundle.
	 */
	public static final ImageDescriptor EXPLORER_FOLDER = getImageDescriptor("icons/full/obj16/folder.gif");
	public static final ImageDescriptor EXPLORER_PROJECT = getImageDescriptor("icons/full/obj16/project-folder.gif");
	public static final ImageDescriptor EXPLORER_REPO = getImageDescriptor("icons/full/obj16/repository.gif");
	public static final ImageDescriptor MENU_ARROW = getImageDescriptor("icons/menuArrow.gif");
	public static final ImageDescriptor TOGGLE_SIDEBAR_PANEL = getImageDescriptor("icons/full/etools16/tog_panl.gif");
	public static final ImageDescriptor REFRESH = getImageDescriptor("icons/full/etools16/refresh.gif");
	/**
	 * The etools16 and dtools16 folders hold files of the same name, here and for REPORTING, used
	 * as the enabled and disabled forms of a tool icon.
	 */
	public static final ImageDescriptor REFRESH_DISABLED = getImageDescriptor("icons/full/dtools16/refresh.gif");
	public static final ImageDescriptor NEW_MENU = getImageDescriptor("icons/full/etools16/new_wiz.gif");
	public static final ImageDescriptor DROP_DOWN_ARROW = getImageDescriptor("icons/full/etools16/down_arrow.gif");
	public static final ImageDescriptor TOOLBAR_SEPERATOR = getImageDescriptor("icons/toolbar-seperator.gif");
	public static final ImageDescriptor USER = getImageDescriptor("icons/full/etools16/user.gif");
	public static final ImageDescriptor NEW_FOLDER_WIZ = getImageDescriptor("icons/full/etools16/newfolder_wiz.gif");
	public static final ImageDescriptor FOLDER_HEADER = getImageDescriptor("icons/full/header/folder_ed.png");
	public static final ImageDescriptor COLLAPSED_ARROW = getImageDescriptor("icons/collapsed.gif");
	public static final ImageDescriptor EXPANDED_ARROW = getImageDescriptor("icons/expanded.gif");
	public static final ImageDescriptor SORT = getImageDescriptor("icons/full/etools16/sort.gif");
	public static final ImageDescriptor DOWN = getImageDescriptor("icons/full/etools16/downarrow.gif");
	public static final ImageDescriptor UP = getImageDescriptor("icons/full/etools16/uparrow.gif");
	public static final ImageDescriptor CUSTOMIZE_COLUMNS = getImageDescriptor("icons/full/etools16/display-columns.gif");
	public static final ImageDescriptor DISPLAY_TABLE = getImageDescriptor("icons/full/etools16/toggle-list-view.gif");
	public static final ImageDescriptor DISPLAY_THUMBNAIL_LIST = getImageDescriptor("icons/full/etools16/toggle-table-view.gif");
	public static final ImageDescriptor DISPLAY_THUMBNAILS = getImageDescriptor("icons/full/etools16/display_thumbnails.gif");
	public static final ImageDescriptor HIGHLIGHT_MODIFIED = getImageDescriptor("icons/full/etools16/highlight_modified.gif");
	public static final ImageDescriptor HIGHLIGHT_COMMENTED = getImageDescriptor("icons/full/etools16/highlight_commented.gif");
	public static final ImageDescriptor REPORTING_ENABLED = getImageDescriptor("icons/full/etools16/reporting.png");
	public static final ImageDescriptor REPORTING_DISABLED = getImageDescriptor("icons/full/dtools16/reporting.png");
	
	// 24 x 24
	public static final ImageDescriptor ACTOR = getImageDescriptor("icons/full/obj24/actor.gif");
	/**
	 * A wrong or moved path does not fail class loading; it only makes that constant show the
	 * missing-image icon, so changing a file needs only its path here updated.
	 */
	public static final ImageDescriptor USECASE_RESOURCE = getImageDescriptor("icons/full/obj24/usecase.gif");
	public static final ImageDescriptor COLLECTION_24 = getImageDescriptor("icons/full/obj24/collection_24.gif");
	public static final ImageDescriptor DOCUMENT_24 = getImageDescriptor("icons/full/obj24/document_24.gif");
	public static final ImageDescriptor GLOSSARY_24 = getImageDescriptor("icons/full/obj24/glossary_24.gif");
	public static final ImageDescriptor TERM_24 = getImageDescriptor("icons/full/obj24/glossary-term_24.gif");
	public static final ImageDescriptor PART_24 = getImageDescriptor("icons/full/obj24/part_24.gif");
	public static final ImageDescriptor PROCESS_24 = getImageDescriptor("icons/full/obj24/process_24.gif");
	public static final ImageDescriptor REQUIREMENT_24 = getImageDescriptor("icons/full/obj24/requirement_24.gif");
	public static final ImageDescriptor SCREENFLOW_24 = getImageDescriptor("icons/full/obj24/screenflow_24.gif");
	public static final ImageDescriptor SKETCH_24 = getImageDescriptor("icons/full/obj24/sketch_24.gif");
	public static final ImageDescriptor STORYBOARD_24 = getImageDescriptor("icons/full/obj24/storyboard_24.gif");
	public static final ImageDescriptor USECASE_DIAGRAM_24 = getImageDescriptor("icons/full/obj24/usecase_24.gif");
	public static final ImageDescriptor RICHTEXT_24 = getImageDescriptor("icons/full/obj24/richtext_24.gif");
	
	public static final ImageDescriptor CREATE_COPY = getImageDescriptor("icons/full/etools16/create-copy.gif");

	public static final ImageDescriptor DELETE = getImageDescriptor("icons/full/etools16/delete.gif");

	/**
	 * Loads and returns the image descriptor for the given plugin relative
	 * image path.
	 *
	 * @param imagePath
	 * 		The plugin relative path to the image
	 * @return
	 * 		The image descriptor for the image.  Will return a missing icon image
	 * 		if the image could not be found.
	 */
	static ImageDescriptor getImageDescriptor(String imagePath) {
		// Assigned on both branches below, so the method never returns null.
		ImageDescriptor imageDescriptor = null;
		// FileLocator.find returns null when the path is not found in the bundle; none of these
		// paths use the $nl$, $os$ or $ws$ segments the null override map would apply to.
		URL url = FileLocator.find(RDMSearchUIPlugin.getDefault().getBundle(), new Path(imagePath), null);
		if (url != null) {
			// createFromURL only keeps the URL; the file is read later, when an image is made from
			// the descriptor, so a damaged file is not detected here.
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} else {
			// Every path that is not found gets this same shared descriptor.
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		return imageDescriptor;
	}
}
