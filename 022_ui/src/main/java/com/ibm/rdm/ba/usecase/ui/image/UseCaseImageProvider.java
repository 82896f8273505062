/*
 * Plugs use case rendering into the rich-text image provider by returning a new
 * UseCaseGraphicalViewerHandle on each call.
 */
package com.ibm.rdm.ba.usecase.ui.image;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.richtext.ex.image.RichTextImageProvider;

public class UseCaseImageProvider extends RichTextImageProvider {

	public GraphicalViewerHandle createViewerHandle() {
		return new UseCaseGraphicalViewerHandle();
	}

}
