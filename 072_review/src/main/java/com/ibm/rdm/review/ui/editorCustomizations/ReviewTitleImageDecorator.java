/*
 * Overlays the review icon at the top left of the editor title image for every title, whatever the
 * revision and read-only flags say. One stateless INSTANCE is shared, and the decorated image is
 * allocated through the caller's resource manager.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.ui.utils.ITitleImageDecorator;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

public class ReviewTitleImageDecorator implements ITitleImageDecorator {
	
	public static ITitleImageDecorator INSTANCE = new ReviewTitleImageDecorator();
	
	private ReviewTitleImageDecorator() {}

	public Image decorateTitleImage(Image titleImage, boolean isRevision,
			boolean isReadOnly, ResourceManager resourceManager) {
		DecorationOverlayIcon icon = new DecorationOverlayIcon(titleImage, Icons.REVIEW_OVERLAY, IDecoration.TOP_LEFT);
		titleImage = resourceManager.createImage(icon);

		return titleImage;
		
	}

}
