package com.ibm.rdm.ba.infra.ui.editparts;

import org.eclipse.gef.editparts.ZoomListener;

/**
 * A zoom listener also told when an animated zoom of the diagram starts and ends.
 */
public interface AnimatedZoomListener extends ZoomListener {

	/**
	 * Paired calls around one animated zoom: this one at the start, animatedZoomEnded at the end.
	 */
	void animatedZoomStarted();

	void animatedZoomEnded();
}
