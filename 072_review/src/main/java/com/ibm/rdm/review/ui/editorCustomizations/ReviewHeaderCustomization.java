/*
 * Adjusts the editor header for review mode. The main image gets the review header overlay at the
 * top left, and the two restore-version actions are filtered out. shouldConvertLinksForCopyToRPC
 * returns true. Instances come only from create, because the constructor is private.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.ui.header.customizations.DefaultHeaderCustomization;
import com.ibm.rdm.ui.versioning.RestoreVersionAction;
import com.ibm.rdm.ui.versioning.RestoreWrapperVersionAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

public class ReviewHeaderCustomization extends DefaultHeaderCustomization {

	private ReviewHeaderCustomization() {
	}
	
	public static Object create(){
		return new ReviewHeaderCustomization();
	}
	
	@Override
	public Image decorateMainImage(Image retImage,
			ResourceManager resourceManager) {
		DecorationOverlayIcon headerDesc = new DecorationOverlayIcon(retImage, Icons.HEADER_REVIEW_OVERLAY, IDecoration.TOP_LEFT);
		// The overlaid image is allocated through the caller's resource manager, so its lifetime
		// follows that manager.
		retImage = resourceManager.createImage(headerDesc);
		return retImage;
	}
	
	@Override
	public boolean filterOutAction(IAction action) {
		// The classes are compared exactly, so subclasses of these actions are not filtered out.
		if(RestoreVersionAction.class==action.getClass() ||
				RestoreWrapperVersionAction.class ==action.getClass())
			return true;
		return false;
	}

	@Override
	public boolean shouldConvertLinksForCopyToRPC() {
		return true;
	}
}
