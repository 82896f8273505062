/*
 * Builds one ImageDescriptor for each icon the commenting UI uses, each resolved once when the
 * class is first loaded. Every constant goes through getImageDescriptor, which looks up the path
 * inside the commenting plug-in's bundle. Because of that lookup, the class can only be loaded
 * after RDMCommentsPlugin's shared instance has been set. When a file is not found, the platform's
 * missing-image descriptor is used instead, so callers get a placeholder image rather than null.
 */
package com.ibm.rdm.commenting.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public class Icons {

	/**
	 * The collapsed/expanded pair supplies the toggle images, and most of the remaining constants
	 * are toolbar or object icons. Each one is initialised in declaration order during class
	 * loading.
	 */
	public static final ImageDescriptor COLLAPSE = getImageDescriptor("icons/obj16/collapsed.gif"); //$NON-NLS-1$
	public static final ImageDescriptor EXPAND = getImageDescriptor("icons/obj16/expanded.gif"); //$NON-NLS-1$
	public static final ImageDescriptor COMMENT = getImageDescriptor("icons/obj16/comment.png"); //$NON-NLS-1$
	public static final ImageDescriptor HIGHLIGH_COMMENT = getImageDescriptor("/icons/etool16/show-comment.gif"); //$NON-NLS-1$
	public static final ImageDescriptor ADD_COMMENT = getImageDescriptor("icons/etool16/add_comment.gif"); //$NON-NLS-1$
	public static final ImageDescriptor ADD_COMMENT_ELEMENT = getImageDescriptor("icons/etool16/add_comment-element.gif"); //$NON-NLS-1$
	public static final ImageDescriptor EDIT_COMMENT = getImageDescriptor("icons/etool16/edit-comment.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DELETE_COMMENT = getImageDescriptor("icons/etool16/delete-comment.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REPLY_COMMENT = getImageDescriptor("icons/etool16/reply-comment.gif"); //$NON-NLS-1$
	/**
	 * The three priority icons at 21-23 have resolved counterparts at 24-26. Those counterparts
	 * load the res-prefixed files, so each priority has two images to choose from.
	 */
	public static final ImageDescriptor LOW_PRIORITY = getImageDescriptor("icons/obj16/priority-low.gif");
	public static final ImageDescriptor MEDIUM_PRIORITY = getImageDescriptor("icons/obj16/priority-medium.gif");
	public static final ImageDescriptor HIGH_PRIORITY = getImageDescriptor("icons/obj16/priority-high.gif");
	public static final ImageDescriptor LOW_PRIORITY_RES = getImageDescriptor("icons/obj16/res-priority-low.gif");
	public static final ImageDescriptor MEDIUM_PRIORITY_RES = getImageDescriptor("icons/obj16/res-priority-medium.gif");
	public static final ImageDescriptor HIGH_PRIORITY_RES = getImageDescriptor("icons/obj16/res-priority-high.gif");
	public static final ImageDescriptor RESOLVE_COMMENT = getImageDescriptor("icons/etool16/resolve-comment.gif");
	public static final ImageDescriptor REOPEN_COMMENT = getImageDescriptor("icons/etool16/reopen-comment.gif");
	public static final ImageDescriptor FROM_REVIEW = getImageDescriptor("icons/obj16/review-comment.gif");
	public static final ImageDescriptor SORT = getImageDescriptor("icons/etool16/sort.gif"); //$NON-NLS-1$
	

	/*
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param imagePath the path
	 * @return the image descriptor
	 */
	static ImageDescriptor getImageDescriptor(String imagePath) {
		// Holds whichever descriptor the branch below picks. Both branches always assign it, so
		// the null initialiser is never returned.
		ImageDescriptor imageDescriptor = null;
		// With a null override map, FileLocator.find returns null rather than throwing when no
		// bundle entry matches the path, and the branch below handles that case.
		URL url = FileLocator.find(RDMCommentsPlugin.getDefault()
				.getBundle(), new Path(imagePath), null);
		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} else {
			// A missing file degrades to the shared missing-image descriptor, so a mistyped path
			// shows up as a placeholder image in the UI, not as an exception at class load.
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		return imageDescriptor;
	}

}
