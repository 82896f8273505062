/*
 * Overlays a badge in the top-right corner of an editor title image to mark a revision or a
 * read-only resource, creating the combined image through the caller's resource manager.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.ui.gef.icons.Icons;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

public class DefaultTitleImageDecorator implements ITitleImageDecorator {

	public static ITitleImageDecorator INSTANCE = new DefaultTitleImageDecorator();
	
	private DefaultTitleImageDecorator() {}
	
	public Image decorateTitleImage(Image titleImage, boolean isRevision,
			boolean isReadOnly, ResourceManager resourceManager) {
		// Revision takes precedence: when both flags are true only the revision overlay is drawn,
		// and with neither flag set the original image is returned unchanged.
		if (isRevision) {
			DecorationOverlayIcon icon = new DecorationOverlayIcon(titleImage, Icons.REVISION_OVERLAY, IDecoration.TOP_RIGHT);
			titleImage = resourceManager.createImage(icon);
		} else if (isReadOnly) {
			DecorationOverlayIcon icon = new DecorationOverlayIcon(titleImage, Icons.READ_ONLY_OVERLAY, IDecoration.TOP_RIGHT);
			titleImage = resourceManager.createImage(icon);
		}
		return titleImage;
	}

}
