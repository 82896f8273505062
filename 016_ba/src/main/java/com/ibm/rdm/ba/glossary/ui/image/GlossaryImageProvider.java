/*
 * Supplies a fresh glossary viewer handle each time the image framework asks for one.
 */
package com.ibm.rdm.ba.glossary.ui.image;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

public class GlossaryImageProvider extends ImageProvider {

	@Override
	public GraphicalViewerHandle createViewerHandle() {
		return new GlossaryGraphicalViewerHandle();
	}
	
}
