/*
 * Overlays the baseline icon at the top-left of editor title images.
 */
package com.ibm.rdm.baseline.ui.editorCustomizations;

import com.ibm.rdm.baseline.ui.Icons;
import com.ibm.rdm.ui.utils.ITitleImageDecorator;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

public class BaselineTitleImageDecorator implements ITitleImageDecorator {

	/**
	 * A single shared instance; the private constructor stops any others.
	 */
	public static ITitleImageDecorator INSTANCE = new BaselineTitleImageDecorator();

	private BaselineTitleImageDecorator() {
	}

	/**
	 * isRevision and isReadOnly are ignored, so every title image gets the same overlay.
	 */
	public Image decorateTitleImage(Image titleImage, boolean isRevision, boolean isReadOnly, ResourceManager resourceManager) {
		DecorationOverlayIcon icon = new DecorationOverlayIcon(
				titleImage, // base image
				Icons.BASELINE_OVERLAY, // overlay image
				IDecoration.TOP_LEFT // quadrant
		);

		titleImage = resourceManager.createImage(icon);
		return titleImage;
	}
}
