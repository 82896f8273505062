/*
 * Makes images of parts by drawing them in a component viewer.
 */
package com.ibm.sid.ui.sketch;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;

/**
 * Makes images of parts.
 */
public class PartImageProvider extends SketchImageProvider {

	/**
	 * Swaps the sketch viewer for one whose edit part factory is meant for parts.
	 */
	public GraphicalViewerHandle createViewerHandle() {
		return new ComponentViewerHandle();
	}
}
