/*
 * Renders screen flow images through a new ScreenFlowViewerHandle on each call, always on a white
 * background whatever the model.
 */
package com.ibm.sid.ui.screenflow;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

/**
 * Makes images of screen flows.
 */
public class ScreenFlowImageProvider extends ImageProvider {

	public GraphicalViewerHandle createViewerHandle() {
		return new ScreenFlowViewerHandle();
	}

	protected Color getBackgroundColor(Object model) {
		return ColorConstants.white;
	}
}
