/*
 * Chosen by ConvertedResource.create when the request's content type resolves to
 * MimeTypeRegistry.FLOW, it supplies a screen-flow viewer handle and image provider, while model
 * loading and image generation come from ConvertedSketchingResource.
 */
package com.ibm.rdm.web.htmlgen.convert;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.sid.ui.screenflow.ScreenFlowImageProvider;
import com.ibm.sid.ui.screenflow.ScreenFlowViewerHandle;

public class ConvertedScreenflow extends ConvertedSketchingResource
{

	public ConvertedScreenflow(LogicalResource resource)
	{
		super(resource);
	}

	GraphicalViewerHandle createGraphicalViewerHandle()
	{
		return new ScreenFlowViewerHandle();
	}

	ImageProvider createImageProvider()
	{
		return new ScreenFlowImageProvider();
	}
}
