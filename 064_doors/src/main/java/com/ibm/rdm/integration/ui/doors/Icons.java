/*
 * Defines the image descriptors for the DOORS integration UI and loads them from files in the
 * plugin's bundle. The static block runs once, on first use of the class, and resolves every path
 * through getImageDescriptor. getErrorImageDescrptor then combines any descriptor with
 * ERROR_OVERLAY to mark a failure.
 */
package com.ibm.rdm.integration.ui.doors;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;

public class Icons {

	
	/**
	 * Declared ahead of the static block, while the other descriptors are declared after it. Java
	 * allows the block to assign a final field by its simple name before the field's declaration,
	 * so the order works either way.
	 */
	public static final ImageDescriptor DOORS_LOGO;
	
	static {
		// Paths are relative to the root of the plugin bundle. A file that is missing does not
		// throw here, because getImageDescriptor substitutes the placeholder image instead.
		DOORS_LOGO = getImageDescriptor("icons/full/elcl16/synchronize-doors.gif"); //$NON-NLS-1$
		DOORS_WIZARD_BANNER = getImageDescriptor("icons/full/wizban/edit_doors_connection.png"); //$NON-NLS-1$
		REPOSITORY_ICON = getImageDescriptor("icons/repository.gif"); //$NON-NLS-1$
		DATABASE_ICON = getImageDescriptor("icons/database.png"); //$NON-NLS-1$
		LOADING_ICON = getImageDescriptor("icons/loading.gif"); //$NON-NLS-1$
		REFRESH_ICON = getImageDescriptor("icons/refresh.gif"); //$NON-NLS-1$
		FOLDER_OPEN_ICON = getImageDescriptor("icons/folder_open.png"); //$NON-NLS-1$
		FOLDER_CLOSED_ICON = getImageDescriptor("icons/folder_closed.png"); //$NON-NLS-1$
		PROJECT_OPEN_ICON = getImageDescriptor("icons/project_open.png"); //$NON-NLS-1$
		PROJECT_CLOSED_ICON = getImageDescriptor("icons/project_closed.png"); //$NON-NLS-1$
		DOCUMENT_ICON = getImageDescriptor("icons/xml.gif"); //$NON-NLS-1$
		MODULE_ICON = getImageDescriptor("icons/module.png"); //$NON-NLS-1$
		// Uses the same file as MODULE_ICON, so the two descriptors render the same picture.
		MODULE_CHANGES_ICON = getImageDescriptor("icons/module.png"); //$NON-NLS-1$
		LINK_ICON = getImageDescriptor("icons/link.gif"); //$NON-NLS-1$
		// Loaded last and used by getErrorImageDescrptor as the decoration drawn over another
		// icon.
		ERROR_OVERLAY = getImageDescriptor("icons/error_ovr.gif"); //$NON-NLS-1$

	}

	public static final ImageDescriptor DOORS_WIZARD_BANNER;
	public static final ImageDescriptor REPOSITORY_ICON;
	public static final ImageDescriptor DATABASE_ICON;
	public static final ImageDescriptor LOADING_ICON;
	public static final ImageDescriptor REFRESH_ICON;
	public static final ImageDescriptor FOLDER_OPEN_ICON;
	public static final ImageDescriptor FOLDER_CLOSED_ICON;
	public static final ImageDescriptor PROJECT_OPEN_ICON;
	public static final ImageDescriptor PROJECT_CLOSED_ICON;
	public static final ImageDescriptor DOCUMENT_ICON;
	public static final ImageDescriptor MODULE_ICON;
	public static final ImageDescriptor MODULE_CHANGES_ICON;
	public static final ImageDescriptor LINK_ICON;
	public static final ImageDescriptor ERROR_OVERLAY;
	
	/**
	 * Looks up the path in this plugin's bundle with FileLocator.find, passing no substitution
	 * map. It never returns null: when the lookup finds no URL, the JFace missing-image descriptor
	 * is returned in its place. For example, a path misspelled as "icons/refesh.gif" yields the
	 * placeholder and no error.
	 */
	public static ImageDescriptor getImageDescriptor(String imagePath) {

		ImageDescriptor imageDescriptor = null;
		URL url = FileLocator.find(DoorsUIPlugin.getDefault().getBundle(),
				new Path(imagePath), null);
		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} else {
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}

		return imageDescriptor;

	}
	
	/**
	 * Obtains the SWT Image for the given descriptor from the shared JFace resource manager, which
	 * reuses one image per descriptor across calls. ERROR_OVERLAY is drawn
	 * over its bottom-right corner.
	 */
	public static DecorationOverlayIcon getErrorImageDescrptor(ImageDescriptor imageDescriptor) {
		// DecorationOverlayIcon is itself an ImageDescriptor, so callers still have to create an
		// SWT image from the result before they can show it.
		return new DecorationOverlayIcon(JFaceResources.getResources().createImage(imageDescriptor), ERROR_OVERLAY, IDecoration.BOTTOM_RIGHT);
	}

}
