/*
 * Builds the image descriptors for the Word and CSV export actions, in enabled and disabled forms,
 * and for their wizard banners, resolving each path inside this plugin's bundle.
 */
package com.ibm.rdm.ui.export.word;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public class Icons {
	public static final ImageDescriptor WORD_ACTION_ENABLED = getImageDescriptor("icons/etool16/export-msword.gif"); //$NON-NLS-1$
	public static final ImageDescriptor WORD_ACTION_DISABLED = getImageDescriptor("icons/dtool16/export-msword.gif"); //$NON-NLS-1$
	public static final ImageDescriptor WORD_WIZBAN = getImageDescriptor("icons/wizban/export-MSword.png"); //$NON-NLS-1$
	
	public static final ImageDescriptor CSV_ACTION_ENABLED = getImageDescriptor("icons/etool16/export-CSV.gif"); //$NON-NLS-1$
	public static final ImageDescriptor CSV_ACTION_DISABLED = getImageDescriptor("icons/dtool16/export-CSV.gif"); //$NON-NLS-1$
	public static final ImageDescriptor CSV_WIZBAN = getImageDescriptor("icons/wizban/export-CSV.png"); //$NON-NLS-1$

	
	/**
	 * Looks the path up with FileLocator in the bundle from Activator.getDefault(), so that plugin
	 * must already be active when Icons first loads, because the static fields call this during
	 * class initialization.
	 */
	static ImageDescriptor getImageDescriptor(String imagePath) {
		ImageDescriptor imageDescriptor = null;
		URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(imagePath), null);
		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} else {
			// A file that is not found yields the missing-image placeholder instead of null, so
			// callers can use the fields without null checks.
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		return imageDescriptor;
	}

}
