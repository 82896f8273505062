/*
 * Loads this plug-in's image files into static descriptors when the class is first initialized.
 * Each field is resolved by getImageDescriptor, so Activator.getDefault() must already return the
 * running plug-in the first time any Icons field is read.
 */
package com.ibm.rdm.baseline.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public class Icons {

	public static final ImageDescriptor BASELINE = getImageDescriptor("icons/full/obj16/baseline_obj.gif"); //$NON-NLS-1$
	public static final ImageDescriptor BASELINE_EDITOR_HEADER = getImageDescriptor("icons/full/obj16/baseline-hdr.png");	 //$NON-NLS-1$
	public static final ImageDescriptor NEW_BASELINE = getImageDescriptor("icons/full/obj16/new_baseline_wiz.gif"); //$NON-NLS-1$
	public static final ImageDescriptor RESTORE_BASELINE = getImageDescriptor("icons/restore-baseline.png"); //$NON-NLS-1$
	public static final ImageDescriptor HEADER_BASELINE_OVERLAY = getImageDescriptor("icons/full/ovr16/baseline-ovr-hdr.gif"); //$NON-NLS-1$
	public static final ImageDescriptor BASELINE_OVERLAY = getImageDescriptor("icons/full/ovr16/baseline_ovr.gif"); //$NON-NLS-1$
	public static final ImageDescriptor BASELINE_WIZARD_BANNER = getImageDescriptor("icons/full/wizban/new-project-snapshot.png");  //$NON-NLS-1$
	
	/**
	 * Looks the path up relative to this plug-in's bundle; FileLocator.find returns null when no
	 * such file is in the bundle.
	 */
	static ImageDescriptor getImageDescriptor(String imagePath) {
		ImageDescriptor imageDescriptor = null;
		URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(imagePath), null);
		
		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} else {
			// A missing file yields the platform's missing-image descriptor rather than null, so
			// callers can use every field without a null check.
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}

		return imageDescriptor;
	}
	
}
