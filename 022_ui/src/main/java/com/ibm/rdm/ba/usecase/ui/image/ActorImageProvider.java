/*
 * Plugs actor rendering into the rich-text image provider by returning a new
 * ActorGraphicalViewerHandle on each call.
 */
package com.ibm.rdm.ba.usecase.ui.image;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.richtext.ex.image.RichTextImageProvider;

public class ActorImageProvider extends RichTextImageProvider {

	public GraphicalViewerHandle createViewerHandle() {
		return new ActorGraphicalViewerHandle();
	}

}
