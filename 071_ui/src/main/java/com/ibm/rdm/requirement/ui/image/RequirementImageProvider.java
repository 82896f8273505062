/*
 * Plugs the requirement viewer handle into the rich-text image provider, so each created handle
 * reads requirement bodies.
 */
package com.ibm.rdm.requirement.ui.image;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.richtext.ex.image.RichTextImageProvider;

public class RequirementImageProvider extends RichTextImageProvider {
	public GraphicalViewerHandle createViewerHandle() {
		return new RequirementGraphicalViewerHandle();
	}
}
