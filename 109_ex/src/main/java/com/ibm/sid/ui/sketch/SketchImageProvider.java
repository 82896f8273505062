/*
 * Makes images of sketches by drawing them in a sketch viewer on a white background.
 */
package com.ibm.sid.ui.sketch;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

/**
 * Makes images of sketches.
 */
public class SketchImageProvider extends ImageProvider {

	/**
	 * Each call returns a new handle, so no viewer is shared between images.
	 */
	public GraphicalViewerHandle createViewerHandle() {
		return new SketchViewerHandle();
	}

	/**
	 * The model is ignored, so every image gets the same white background.
	 */
	protected Color getBackgroundColor(Object model) {
		return ColorConstants.white;
	}
}
