/*
 * Supplies the image provider with a storyboard viewer handle to render from, and with a white
 * background whatever the model is.
 */
package com.ibm.sid.ui.storyboard;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

/**
 * Makes images of storyboard frames.
 */
public class StoryboardImageProvider extends ImageProvider {

	public GraphicalViewerHandle createViewerHandle() {
		return new StoryboardViewerHandle();
	}

	protected Color getBackgroundColor(Object model) {
		return ColorConstants.white;
	}
}
